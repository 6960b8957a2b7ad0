package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void splashThenTitleThenMainMenu() throws Exception {
        Phone p = new Phone();
        assertEquals(0, Phone.get(p.midlet, "state"));
        assertEquals("sample.SampleMIDlet", p.midlet.getClass().getName());
        assertNotSame("the game runs in the emulator's class loader", getClass().getClassLoader(), p.midlet.getClass().getClassLoader());
        p.tick(3);
        p.press('5'); // a key during the splash skips to the title
        assertEquals(0, Phone.get(p.midlet, "state"));
        assertTrue((Integer) Phone.get(p.midlet, "splashTicks") > 12);
        p.press('5'); // and a key on the title opens the main menu
        assertEquals(1, Phone.get(p.midlet, "state"));
        assertEquals(0, p.g("state"));
        assertEquals(0, p.g("menuIndex"));
        assertEquals("new game is selected without a saved game", 2, p.g("menuCursor"));

        // the platform pauses the MIDlet and resumes it: its ticker stays scheduled once, the title, then the menu
        MIDletBridge.getMIDletAccess((MIDlet) p.midlet).pauseApp();
        MIDletBridge.getMIDletAccess((MIDlet) p.midlet).startApp();
        Field tasks = Phone.get(p.midlet, "timer").getClass().getDeclaredField("tasks"); // the emulator's Timer
        tasks.setAccessible(true);
        assertEquals(1, Collections.frequency((List<?>) tasks.get(Phone.get(p.midlet, "timer")), Phone.get(p.midlet, "ticker")));
        assertEquals(0, Phone.get(p.midlet, "state"));
        p.press('5');
        assertEquals(1, Phone.get(p.midlet, "state"));
        assertEquals(0, p.g("state"));
    }
}
