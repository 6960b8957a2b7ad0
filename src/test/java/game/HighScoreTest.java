package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class HighScoreTest {
    @Test
    public void aFinishedGamesScoreIsThatCharactersBest() throws Exception {
        Phone p = new Phone().toMenu().startOnePlayer('2');
        assertEquals(1, p.g("player"));
        p.put("scores", 1, 150);
        p.put("lives", 1, 1);
        assertTrue("the last life is lost and the game is over", p.until(0, 400));
        p.press('8', '8', '5');
        assertEquals("high scores", 2, p.g("menuIndex"));
        p.press('8');
        assertEquals("the second character's score", 2, p.g("menuCursor"));
        assertEquals(150, p.g("bestScoreB"));
        assertEquals(0, p.g("bestScoreA"));
    }
}
