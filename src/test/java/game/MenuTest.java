/*
 * Checks main menu navigation: 8 moves the cursor down and 2 moves it up, wrapping between 6 and
 * 2. Continue, cursor 1, is skipped while there is no save. Selecting opens a submenu, and the
 * right soft key goes back.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void upDownSkipItemsThatCannotBeChosenSelectOpensBackReturns() throws Exception {
        Phone p = new Phone().toMenu();
        // Without a save, going down from 2 runs through 3 to 6 and then wraps to 2.
        int[] down = {3, 4, 5, 6, 2};
        for (int cursor : down) {
            p.press('8');
            assertEquals(cursor, p.g("menuCursor"));
        }
        p.press('2');
        assertEquals("continue is skipped without a saved game", 6, p.g("menuCursor"));
        p.press('2', '2', '2');
        assertEquals(3, p.g("menuCursor"));
        p.press('5');
        assertEquals("settings open", 1, p.g("menuIndex"));
        assertEquals(1, p.g("menuCursor"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(0, p.g("state"));
        assertEquals(0, p.g("menuIndex"));
        p.press('8', '8', '8', '5');
        assertEquals("help opens", 3, p.g("menuIndex"));

        // With hasSave set, returnToMenu puts the cursor on 1, and the wrap in both directions now
        // takes it in.
        p.put("hasSave", true);
        p.call(p.game, "returnToMenu");
        assertEquals("with a save, continue comes first", 1, p.g("menuCursor"));
        p.press('2');
        assertEquals(6, p.g("menuCursor"));
        p.press('8');
        assertEquals(1, p.g("menuCursor"));
    }
}
