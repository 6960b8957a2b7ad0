/*
 * Runs the MIDlet's life cycle and top-level screen flow: a splash image, then a title image read
 * from the packed data file, then the game itself. A timer calls update every 100 ms through
 * GameTicker, while GameCanvas calls render from paint. Both switch on state: 0 is the splash and
 * title screen, and 1 or 2 hand the work to JediGame. Key input arrives through keyStates, which
 * GameCanvas sets on presses and clears after releases, and which this class drains on the title
 * screen.
 */
package sample;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameData;
import unnamed.GameTicker;
import unnamed.JediGame;

public class SampleMIDlet extends MIDlet implements CommandListener, GameData {
    public Display display;
    public GameCanvas gameCanvas;
    public JediGame game;
    public GameTicker ticker;
    public Timer timer;
    /**
     * Indexed by logical key 0 to NUM_KEYS-1; GameCanvas writes these entries directly.
     */
    public boolean[] keyStates;
    /**
     * Stays -1 until the first startApp, so a later startApp does not create a second game or
     * schedule the ticker again.
     */
    public int state;
    public Image splashImage;
    public Image titleImage;
    /**
     * Counts updates in state 0. Up to 12 the splash is shown, after that the title, and above 20
     * the game starts without a key.
     */
    public int splashTicks;

    public SampleMIDlet() {
        state = -1;
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this);
        timer = new Timer();
        ticker = new GameTicker(this);
        try {
            splashImage = Image.createImage("/nokiasplash.png");
        } catch (Exception e) {
        }
        keyStates = new boolean[NUM_KEYS];
        splashTicks = 0;
    }

    /**
     * Returns true if any logical key is set, and clears all of them so that one press is consumed
     * only once.
     */
    public boolean consumeKeyPresses() {
        boolean anyPressed = false;
        for (int k = 0; k < NUM_KEYS; k++) {
            anyPressed |= keyStates[k];
            keyStates[k] = false;
        }

        return anyPressed;
    }

    public void startApp() {
        if (state == -1) {
            game = new JediGame(this);
            // The first tick runs at once and then every 100 ms, so the 12 splash ticks last about
            // 1.2 seconds.
            timer.schedule(ticker, 0L, 100L);
        }
        setState((byte) 0);
        display.setCurrent(gameCanvas);
    }

    public void destroyApp(boolean unconditional) {
        timer.cancel();
        if (game.state != 0) {
            game.saveGame();
        }
        notifyDestroyed();
    }

    public void pauseApp() {
    }

    public void saveAndExit() {
        game.saveSettings();
        destroyApp(false);
    }

    public void setState(byte newState) {
        switch (newState) {
            case 0:
                // The title image is decoded from the first 2316 bytes of the packed data file.
                titleImage = Image.createImage(readResource(0, 2316), 0, 2316);
                break;
            case 1:
                game.initGame();
                display.setCurrent(gameCanvas);
                // The game state first, so that no paint finds the title state without its image
                state = newState;
                titleImage = null;
                splashImage = null;
                break;
        }
        state = newState;
    }

    public void commandAction(Command c, Displayable s) {
    }

    public void render(Graphics g) {
        switch (state) {
            case 0:
                g.setColor(0x000000);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (splashTicks <= 12) {
                    // Subtraction binds tighter than >>, so this centres the image: a 128-wide
                    // screen and a 100-wide image give x 14.
                    g.drawImage(splashImage, GameCanvas.screenWidth - splashImage.getWidth() >> 1, GameCanvas.screenHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(titleImage, GameCanvas.screenWidth - titleImage.getWidth() >> 1, GameCanvas.screenHeight - titleImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 1:
            case 2:
                game.paint(g);
                break;
        }
    }

    public void update() {
        switch (state) {
            case 0:
                splashTicks++;
                // A key during the splash only skips to the title: ticks jump to 12, and the next
                // update makes them 13. A key on the title starts the game, and with no key tick
                // 21 starts it.
                if (consumeKeyPresses()) {
                    if (splashTicks > 12) {
                        setState((byte) 1);
                    } else {
                        splashTicks = 12;
                    }
                } else if (splashTicks > 20) {
                    setState((byte) 1);
                }
                break;
            case 1:
            case 2:
                game.update();
                break;
        }
        // This runs after the update, so a key pressed and released between two ticks is still
        // seen by that update before it is cleared.
        if (display.getCurrent() == gameCanvas) {
            gameCanvas.clearReleasedKeys();
        }
    }

    // Reads a slice of the packed data file "/d".
    public byte[] readResource(int offset, int length) {
        DataInputStream inputStream = null;
        byte data[] = new byte[length];
        try
        {
            // A fresh stream is opened on each call, so offset always counts from the start of the
            // file.
            inputStream = new DataInputStream(this.getClass().getResourceAsStream("/d"));
            if(offset != 0) {
                inputStream.skipBytes(offset);
           }
            // If reading throws an IOException, the bytes not yet read stay zero and the array is
            // still returned.
            inputStream.readFully(data);
        
            inputStream.close();
        }catch(IOException ex) {
            
        }
        inputStream = null;
        System.gc();

        return data;
    }


}
