/*
 * Plays a two-player game with the second character. The second player, index 1, plays first, then
 * player 0 plays the same level, and the test checks that the lanes and a ship's x, at the start
 * and 40 ticks later, match between the two turns. The result screen then offers next level or
 * main menu, and next level starts level 1 with player 1 again.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class TwoPlayerTest {
    @Test
    public void bothPlayTheSameLevelInTurnThenTheResultOffersNextLevelOrMenu() throws Exception {
        Phone p = new Phone().toMenu();
        // A score left over from before must be reset to 0 when the new game starts.
        p.put("scores", 0, 84); // left from an earlier game
        p.press('5', '8', '5', '8', '5'); // new game, two players, second character
        assertEquals("a new game starts from nothing", 0, p.g("scores", 0));
        assertEquals(1, p.g("twoPlayer"));
        assertEquals(1, p.g("player"));
        p.tick(1);
        assertEquals(10, p.g("state"));
        p.press('5', '5');
        assertTrue(p.until(5, 20));
        int ship = p.g("shipX", 0), lanes = p.g("lanes");
        p.tick(40);
        int later = p.g("shipX", 0);
        p.put("roundLength", 0);
        assertTrue(p.until(6, 60));
        // A 5 on the result screen counts the bars at once instead of tick by tick.
        p.press('5'); // count the bars at once

        assertTrue("the other player's turn", p.until(10, 40));
        assertEquals(0, p.g("player"));
        assertEquals(0, p.g("level"));
        p.press('5', '5');
        assertTrue(p.until(5, 20));
        assertEquals("the same level", lanes, p.g("lanes"));
        assertEquals(ship, p.g("shipX", 0));
        p.tick(40);
        assertEquals("the same ships", later, p.g("shipX", 0));
        p.put("roundLength", 0);
        assertTrue(p.until(6, 60));
        p.press('5');

        assertTrue("the result screen", p.until(11, 40));
        assertEquals(0, p.g("menuCursor"));
        p.press('8');
        assertEquals("main menu", 1, p.g("menuCursor"));
        // The 8 moved the cursor to main menu, so 2 moves it back to next level before it is
        // selected.
        p.press('2');
        p.press('5');
        assertEquals("next level, the first player again", 10, p.g("state"));
        assertEquals(1, p.g("level"));
        assertEquals(1, p.g("player"));
    }
}
