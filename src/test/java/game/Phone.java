package game;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts sample.SampleMIDlet in MicroEmulator, headless and in this JVM, as a phone would, then stops
 * its timer so that a test drives the game tick by tick. The game's classes come from the emulator's
 * MIDlet class loader, so they are reached by reflection.
 */
public class Phone {
    public static final int RIGHT_SOFT = -7;
    public final Object midlet, game, canvas;
    private final Graphics screen;

    public Phone() throws Exception {
        Headless.main(new String[] {"--quiet", "--resizableDevice", "128", "128", "sample.SampleMIDlet"});
        Object m = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 100 && (m == null || !m.getClass().getName().equals("sample.SampleMIDlet")); i++) {
            Thread.sleep(50);
            m = MIDletBridge.getCurrentMIDlet();
        }
        midlet = m;
        ((java.util.Timer) get(midlet, "timer")).cancel();
        Thread.sleep(200);
        game = get(midlet, "game");
        canvas = get(midlet, "gameCanvas");
        screen = Image.createImage(128, 128).getGraphics();
    }

    public static Object get(Object o, String name) {
        try {
            return o.getClass().getField(name).get(o);
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    /** A game field as an int. */
    public int g(String name) {
        return ((Number) get(game, name)).intValue();
    }

    /** One element of a game array field as an int. */
    public int g(String name, int index) {
        return ((Number) Array.get(get(game, name), index)).intValue();
    }

    public void put(String name, Object value) {
        try {
            Field f = game.getClass().getField(name);
            f.set(game, f.getType() == byte.class ? (Object) ((Number) value).byteValue() : value);
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    /** Sets one element of a game array field. */
    public void put(String name, int index, int value) {
        Object a = get(game, name);
        if (a instanceof byte[]) Array.setByte(a, index, (byte) value);
        else Array.setInt(a, index, value);
    }

    public Object call(Object o, String name, Object... args) {
        try {
            for (Method m : o.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(name, e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    /** Runs the game's ticks as its timer would, painting each frame. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            try {
                call(midlet, "update");
            } catch (RuntimeException e) {
                // MicroEmulator's EventDispatcher can race its own paint thread in the repaint that ends update
                Throwable c = e.getCause();
                String trace = c instanceof NullPointerException ? java.util.Arrays.toString(c.getStackTrace()) : "";
                if (!trace.contains("EventDispatcher.put") || !trace.contains("clearReleasedKeys")) throw e;
            }
            call(midlet, "render", screen);
        }
    }

    /** Presses and releases a key, one tick each. */
    public void press(int keyCode) {
        call(canvas, "keyPressed", keyCode);
        tick(1);
        call(canvas, "keyReleased", keyCode);
        tick(1);
    }

    public void press(char... keys) {
        for (char k : keys) press((int) k);
    }

    /** Ticks until the game reaches the state, at most max ticks. */
    public boolean until(int state, int max) {
        for (int i = 0; i < max && g("state") != state; i++) tick(1);
        return g("state") == state;
    }

    /** From the main menu: a one-player game with the given character (1 or 2), up to the round. */
    public Phone startOnePlayer(char character) {
        press('5', '5');
        if (character == '2') press('8');
        press('5');
        tick(1);
        press('5', '5');
        until(5, 20);
        ((java.util.Random) get(game, "random")).setSeed(1);
        return this;
    }

    /** Ticks until a laser that has not been deflected flies with the given hit count; its index. */
    public int laserAt(int laserTravel, int max) {
        for (int t = 0; t < max; t++) {
            for (int i = 0; i < 16; i++) {
                if ((g("activeLasers") & 1 << i) != 0 && !(Boolean) Array.get(get(game, "laserDeflected"), i)
                        && g("laserTravel", i) == laserTravel) return i;
            }
            tick(1);
        }
        throw new AssertionError("no laser");
    }

    /** The tick at which laser i can be deflected. */
    public int hitTick(int i) {
        return Array.getByte(Array.get(get(game, "deflectTicks"), g("laserColor", i)), g("laserOrigin", i));
    }

    /** The phone key of a ring position in key layout 0 (1 2 3 6 9 8 7 4 are positions 0 to 7). */
    public static char key(int position) {
        return "12369874".charAt(position);
    }

    /** From the start: past the splash and the title to the main menu. */
    public Phone toMenu() {
        tick(22);
        return this;
    }
}
