package game;

import static org.junit.Assert.*;

import org.junit.Test;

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
    }
}
