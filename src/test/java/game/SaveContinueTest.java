/*
 * Saves a round with the right soft key and overwrites the level, lives and score. It then picks
 * continue and checks that the saved values come back and that play resumes one tick after the
 * saved tickCount.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveContinueTest {
    @Test
    public void rightSoftKeySavesTheRoundAndContinueResumesIt() throws Exception {
        Phone p = new Phone().toMenu().startOnePlayer('1');
        p.tick(30);
        p.put("level", 2);
        p.put("lives", 0, 7);
        p.put("scores", 0, 123);
        int tick = p.g("tickCount");

        p.press(Phone.RIGHT_SOFT);
        assertEquals("back in the main menu", 0, p.g("state"));
        assertTrue((Boolean) Phone.get(p.game, "hasSave"));
        assertEquals("continue is selected", 1, p.g("menuCursor"));

        // Overwriting these values means the checks below can pass only if continue loads them
        // from the save.
        p.put("lives", 0, 11);
        p.put("scores", 0, 0);
        p.put("level", 0);
        p.press('5');
        // Choosing continue clears hasSave.
        assertFalse((Boolean) Phone.get(p.game, "hasSave"));
        assertTrue(p.until(10, 5));
        p.press('5', '5');
        assertEquals("the round goes on", 5, p.g("state"));
        assertEquals(2, p.g("level"));
        assertEquals(7, p.g("lives", 0));
        assertEquals(123, p.g("scores", 0));
        assertEquals("from the saved tick", tick + 1, p.g("tickCount"));
    }
}
