/*
 * Walks the help menu: the story page starts a demo round that fires lasers and then returns to
 * the story's second page. The keys and how-to-play pages show their own labels, and how-to-play
 * scrolls while a key is held. The test ends by leaving the story page with the right soft key,
 * then starting and leaving a game, to check that a save is still made.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
    @Test
    public void storyRunsTheDemoThenItsSecondPageKeysAndHowToPlayOpenAndScroll() throws Exception {
        Phone p = new Phone().toMenu();
        p.press('8', '8', '8', '5');
        assertEquals(3, p.g("menuIndex"));
        p.press('5');
        assertEquals("the story's first page", 1, p.g("state"));
        Object first = Phone.get(p.game, "currentLabel");
        p.press('5');
        assertTrue("the demo round", p.until(2, 5));
        boolean fired = false;
        // Runs for as long as the demo round, state 2, lasts, at most 200 ticks, and records
        // whether any laser bit was ever set.
        for (int t = 0; t < 200 && p.g("state") == 2; t++) {
            p.tick(1);
            fired |= p.g("activeLasers") != 0;
        }
        assertTrue(fired);
        assertEquals("back to the story's second page", 1, p.g("state"));
        assertNotSame(first, Phone.get(p.game, "currentLabel"));
        p.press('5');
        assertEquals(0, p.g("state"));

        p.press('8', '8', '8', '5', '8', '5');
        assertEquals("the keys page", 3, p.g("state"));
        assertSame(Phone.get(p.game, "keysLabel"), Phone.get(p.game, "currentLabel"));
        p.press('5');
        assertEquals(0, p.g("state"));
        p.press('8', '8', '5');
        assertEquals("how to play", 4, p.g("state"));
        assertSame(Phone.get(p.game, "helpLabel"), Phone.get(p.game, "currentLabel"));
        p.press('8', '8');
        // Two presses of 8 give -16 and one press of 2 takes back 8, so each press moves the text
        // by 8.
        assertEquals("4 pixels a tick while held", -16, p.g("scrollY"));
        p.press('2');
        assertEquals(-8, p.g("scrollY"));

        // the demo again, then back from the story's second page: a game after it still saves on exit
        p.press('5', '5', '5');
        assertTrue(p.until(2, 5));
        assertTrue(p.until(1, 200));
        // The first right soft key goes from the story page back to the help menu, and the second
        // goes from there to the main menu.
        p.press(Phone.RIGHT_SOFT);
        assertEquals("the help menu", 3, p.g("menuIndex"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(0, p.g("menuIndex"));
        p.startOnePlayer('1');
        p.press(Phone.RIGHT_SOFT);
        assertEquals("back in the main menu", 0, p.g("state"));
        assertTrue((Boolean) Phone.get(p.game, "hasSave"));
    }
}
