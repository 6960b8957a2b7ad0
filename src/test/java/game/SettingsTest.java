/*
 * Toggles sound, vibration and key layout in the settings menu, then checks that loadSettings
 * reads them back from the record store. It also checks their effect in play: key 4 picks position
 * 0 in layout 1, and a sound plays when a laser is at travel 1 only while sound is on. Last, it
 * builds a KeyCanvas in the MIDlet's class loader and checks that it maps key 4 by its own
 * keyLayout.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Array;

import org.junit.Test;

public class SettingsTest {
    /**
     * Returns true if any of the game's sounds reports state 0, the PLAYING value of the Sound
     * class.
     */
    private static boolean playing(Phone p) {
        Object sounds = Phone.get(p.game, "sounds");
        for (int i = 0; i < Array.getLength(sounds); i++) {
            if ((Integer) p.call(Array.get(sounds, i), "getState") == 0) return true;
        }
        return false;
    }

    @Test
    public void soundVibrationAndKeyLayoutToggleAreStoredAndTakeEffect() throws Exception {
        Phone p = new Phone().toMenu();
        assertTrue((Boolean) Phone.get(p.game, "soundOn"));
        p.press('8', '5'); // settings
        // Each 5 flips the setting under the cursor and each 8 moves down, ending with the cursor
        // on 3.
        p.press('5', '8', '5', '8', '5'); // sound, vibration, key layout
        assertEquals(3, p.g("menuCursor"));
        assertFalse((Boolean) Phone.get(p.game, "soundOn"));
        assertFalse((Boolean) Phone.get(p.game, "vibraOn"));
        assertEquals(1, p.g("keyLayout"));

        // Setting the other values first means the checks below pass only if loadSettings reads
        // the stored ones.
        p.put("soundOn", true);
        p.put("vibraOn", true);
        p.put("keyLayout", 0);
        p.call(p.game, "loadSettings");
        assertFalse("read back from the record store", (Boolean) Phone.get(p.game, "soundOn"));
        assertFalse((Boolean) Phone.get(p.game, "vibraOn"));
        assertEquals(1, p.g("keyLayout"));

        p.press(Phone.RIGHT_SOFT);
        p.startOnePlayer('1');
        p.call(p.canvas, "keyPressed", (int) '4');
        p.tick(1);
        assertEquals("in layout 1, 4 is the top left position", 0, p.g("selectedTarget"));
        p.call(p.canvas, "keyReleased", (int) '4');
        p.tick(1);

        p.laserAt(1, 300);
        assertFalse("no sound plays with sound off", playing(p));
        p.put("soundOn", true);
        // Sound is turned on directly; after 30 more ticks, the next laser at travel 1 is expected
        // to start one.
        p.tick(30);
        p.laserAt(1, 300);
        assertTrue(playing(p));

        // KeyCanvas, the other version's canvas, maps the digits by its key layout too
        Object keyCanvas = p.midlet.getClass().getClassLoader().loadClass("unnamed.KeyCanvas")
                .getConstructor(p.midlet.getClass()).newInstance(p.midlet);
        // keyStates is the MIDlet's array that a KeyCanvas press sets: slot 4 under layout 0 and
        // slot 1 under layout 1, as checked below.
        boolean[] keys = (boolean[]) Phone.get(p.midlet, "keyStates");
        p.call(p.midlet, "consumeKeyPresses");
        p.call(keyCanvas, "keyPressed", (int) '4');
        assertTrue("layout 0: 4 is the left position", keys[4]);
        // keyLayout is a byte field here, so it is set with setByte.
        keyCanvas.getClass().getField("keyLayout").setByte(keyCanvas, (byte) 1);
        p.call(p.midlet, "consumeKeyPresses");
        p.call(keyCanvas, "keyPressed", (int) '4');
        assertTrue("layout 1: 4 is the top left position", keys[1]);
    }
}
