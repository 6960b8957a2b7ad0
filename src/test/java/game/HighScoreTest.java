/*
 * Checks the per-character best scores. A round played with the second character puts its score
 * into bestScoreB as soon as its bars are counted. That score is still there after the game is
 * lost, while bestScoreA stays 0.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class HighScoreTest {
    @Test
    public void aCountedRoundIsThatCharactersBestAndAFinishedGamesScoreStays() throws Exception {
        Phone p = new Phone().toMenu().startOnePlayer('2');
        assertEquals(1, p.g("player"));
        // Four shots with two hits give the round a score above zero once its bars count.
        p.put("shotsFired", 4);
        p.put("hitsCount", 2);
        p.put("roundLength", 0);
        assertTrue(p.until(6, 60));
        assertTrue("the bars are counted, then the bonus round is next", p.until(9, 300));
        int score = p.g("scores", 1);
        assertTrue(score > 0);
        assertEquals("the round's points count at once", score, p.g("bestScoreB"));

        p.press('5', '5'); // through the bonus round to the next level
        // Phase 2 with index 5 sends the bonus round on to its comment, state 12, without the
        // sequence being repeated.
        p.put("phase", 2);
        p.put("index", 5);
        assertTrue(p.until(12, 60));
        p.press('5');
        assertTrue(p.until(10, 5));
        p.press('5', '5');
        assertTrue(p.until(5, 20));
        // Leaves one life for player index 1, the second character, so the next miss ends the
        // game.
        p.put("lives", 1, 1);
        assertTrue("the last life is lost and the game is over", p.until(0, 400));
        p.press('8', '8', '5');
        assertEquals("high scores", 2, p.g("menuIndex"));
        p.press('8');
        assertEquals("the second character's score", 2, p.g("menuCursor"));
        assertEquals(score, p.g("bestScoreB"));
        assertEquals(0, p.g("bestScoreA"));
    }
}
