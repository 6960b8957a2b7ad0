package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import sample.SampleMIDlet;

public class GameCanvas extends FullCanvas implements GameData {
    public final SampleMIDlet midlet;
    public byte keyMode;
    public static int screenWidth;
    public static int screenHeight;
    public boolean[] keyHeld;

    public GameCanvas(SampleMIDlet midlet) {
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        keyHeld = new boolean[14];
        for (int k = 0; k < 14; k++) {
            keyHeld[k] = true;
        }

    }

    public void paint(Graphics g) {
        try {
            midlet.render(g);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void releaseHeldKeys() {
        for (int k = 0; k < 14; k++) {
            if (keyHeld[k]) {
                midlet.keyStates[k] = false;
            }
        }

        repaint();
    }

    // Maps a key code to one of the 14 logical keys, depending on the key mode.
    public void handleKey(int keyCode, boolean isPress) {
        int mappedKey = -1;
        if (keyMode == 0) {
            if (keyCode >= 48 && keyCode <= 57) {
                mappedKey = keyCode - 48;
            } else if (keyCode == 35) {
                mappedKey = 11;
            } else if (keyCode == 42) {
                mappedKey = 10;
            }
        } else if (keyMode == 1) {
            byte mapping[] = {8, 1, 2, 3, 1, 2, 3, 4, 5, 6};
            if (keyCode >= 48 && keyCode <= 57) {
                mappedKey = mapping[keyCode - 48];
            } else if (keyCode == 35) {
                mappedKey = 9;
            } else if (keyCode == 42) {
                mappedKey = 7;
            }
        }
        if (keyCode == -6) {
            mappedKey = 12;
        } else if (keyCode == -7) {
            mappedKey = 13;
        }
        if (mappedKey == -1) {
            switch (getGameAction(keyCode)) {
            case 1: // '\001'
                mappedKey = 2;
                break;

            case 6: // '\006'
                mappedKey = 8;
                break;

            case 2: // '\002'
                mappedKey = 4;
                break;

            case 5: // '\005'
                mappedKey = 6;
                break;

            case 8: // '\b'
                mappedKey = 5;
                break;
            }
        }
        if (mappedKey != -1) {
            if (isPress) {
                midlet.keyStates[mappedKey] = true;
            }
            keyHeld[mappedKey] = !isPress;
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
