/*
 * Checks how many lives the bonus round gives back. Each case starts a bonus round on one shared
 * game and forces the phase, index and right count to the end of the sequence. It then ticks to
 * the comment state, 12, and reads the first player's lives.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bonus round refills the lost lives by the share of the sequence repeated right. */
public class BonusShareTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = new Phone().toMenu().startOnePlayer('1');
    }

    /**
     * Sets state back to 5 after the comment is reached, so the next case on the shared game
     * starts its bonus round from a round.
     */
    private int livesAfter(int lives, int right) {
        p.call(p.game, "startBonusRound", 1);
        p.put("lives", 0, lives);
        p.put("phase", 2);
        p.put("index", 5);
        p.put("hitsCount", right);
        assertTrue("a comment follows", p.until(12, 60));
        p.put("state", 5);
        return p.g("lives", 0);
    }

    @Test
    public void nothingRightRefillsNothing() {
        assertEquals(4, livesAfter(4, 0));
    }

    @Test
    public void allRightRefillsEveryLostLife() {
        // With 11 as the full count, one life left means ten were lost, and five right gives all
        // ten back.
        assertEquals(11, livesAfter(1, 5));
    }
}
