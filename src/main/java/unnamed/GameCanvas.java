/*
 * Full-screen canvas that turns device keys into the logical key indices shared with SampleMIDlet
 * and passes painting on to it. handleKey sets midlet.keyStates on a press and records for each
 * key whether it is released. clearReleasedKeys runs after each update, clears the states of
 * released keys and requests a repaint, and that repaint calls SampleMIDlet.render.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import sample.SampleMIDlet;

public class GameCanvas extends FullCanvas implements GameData {
    public final SampleMIDlet midlet;
    public byte keyLayout;
    /**
     * Static so that SampleMIDlet.render can read the size; both values are set when the canvas is
     * built.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Every entry starts true, meaning no key is held.
     */
    public boolean[] keysReleased;

    public GameCanvas(SampleMIDlet midlet) {
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        keysReleased = new boolean[NUM_KEYS];
        for (int k = 0; k < NUM_KEYS; k++) {
            keysReleased[k] = true;
        }

    }

    public void paint(Graphics g) {
        try {
            midlet.render(g);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void clearReleasedKeys() {
        for (int k = 0; k < NUM_KEYS; k++) {
            if (keysReleased[k]) {
                midlet.keyStates[k] = false;
            }
        }

        repaint();
    }

    // Maps a key code to one of the 14 logical keys, depending on the key layout.
    public void handleKey(int keyCode, boolean isPress) {
        int mappedKey = -1;
        // keyLayout is not assigned in this class, so it stays 0 unless it is set from outside.
        if (keyLayout == 0) {
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                mappedKey = keyCode - KEY_NUM0;
            } else if (keyCode == KEY_POUND) {
                mappedKey = 11;
            } else if (keyCode == KEY_STAR) {
                mappedKey = 10;
            }
        } else if (keyLayout == 1) {
            // Example: KEY_NUM4 reads mapping[4] and gives logical key 1.
            byte mapping[] = {8, 1, 2, 3, 1, 2, 3, 4, 5, 6};
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                mappedKey = mapping[keyCode - KEY_NUM0];
            } else if (keyCode == KEY_POUND) {
                mappedKey = 9;
            } else if (keyCode == KEY_STAR) {
                mappedKey = 7;
            }
        }
        // These two codes give 12 and 13 in either layout and replace any mapping found above.
        if (keyCode == -6) {
            mappedKey = 12;
        } else if (keyCode == -7) {
            mappedKey = 13;
        }
        // Game actions are used only when no key matched above. They give the same indices that
        // digits 2, 8, 4, 6 and 5 give in layout 0.
        if (mappedKey == -1) {
            switch (getGameAction(keyCode)) {
            case UP:
                mappedKey = 2;
                break;

            case DOWN:
                mappedKey = 8;
                break;

            case LEFT:
                mappedKey = 4;
                break;

            case RIGHT:
                mappedKey = 6;
                break;

            case FIRE:
                mappedKey = 5;
                break;
            }
        }
        if (mappedKey != -1) {
            if (isPress) {
                midlet.keyStates[mappedKey] = true;
            }
            // A release leaves keyStates set, so a quick tap still reaches the next update before
            // clearReleasedKeys clears it.
            keysReleased[mappedKey] = !isPress;
        }
    }

    public void keyPressed(int keyCode) {
        handleKey(keyCode, true);
    }

    public void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    public void hideNotify() {
        JediGame.saveRequested = true;
    }

}
