/*
 * Moves the main menu cursor down to exit and selects it, then checks the MIDlet is gone. It also
 * checks that loadSettings reads back the vibration setting turned off beforehand.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitSavesTheSettingsAndDestroysTheMIDlet() throws Exception {
        Phone p = new Phone().toMenu();
        p.put("vibraOn", false);
        p.press('8', '8', '8', '8');
        assertEquals(6, p.g("menuCursor"));
        p.press('5');
        assertNotSame("destroyed", p.midlet, MIDletBridge.getCurrentMIDlet());
        p.put("vibraOn", true);
        p.call(p.game, "loadSettings");
        assertFalse("the settings were saved", (Boolean) Phone.get(p.game, "vibraOn"));
    }
}
