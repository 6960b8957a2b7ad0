/*
 * Checks the values startRound sets from the round table for levels at and past its last row. It
 * runs on one shared game, with the round helper choosing one or two players and the character.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rounds past the last row of the round table: faster ships, longer rounds, then every colour. */
public class RoundTableTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = new Phone().toMenu();
    }

    /**
     * twoPlayer and lastPlayer choose where in the table a level starts; startRound is called
     * directly, without going through the menu.
     */
    private void round(int twoPlayer, int lastPlayer, int level) {
        p.put("twoPlayer", twoPlayer);
        p.put("lastPlayer", lastPlayer);
        p.call(p.game, "startRound", level);
    }

    @Test
    public void theLastRowItself() {
        round(0, 0, 19);
        assertEquals(99, p.g("roundLength"));
        assertEquals(7, p.g("shipLimit"));
        assertEquals(3, p.g("allowedMask"));
        // roundSpeed comes out as 256 divided by shipLimit, here 256 / 7 = 36.
        assertEquals(256 / 7, p.g("roundSpeed"));
    }

    @Test
    public void pastTheTableRoundsGetLongerThenFasterWithAllColours() {
        round(0, 0, 20);
        // Level 20 gives 101 and level 25 gives 106, one more for each level after 20.
        assertEquals(101, p.g("roundLength"));
        assertEquals(3, p.g("allowedMask"));
        round(0, 0, 25);
        assertEquals(106, p.g("roundLength"));
        assertEquals("ship time shrinks to its floor", 5, p.g("shipLimit"));
        assertEquals(256 / 5, p.g("roundSpeed"));
        assertEquals("all three colours", 7, p.g("allowedMask"));
        round(0, 0, 60);
        // At level 60 the length would pass the largest byte value, and 127, the largest byte, is
        // expected instead.
        assertEquals("a length past a byte stays the longest", 127, p.g("roundLength"));
    }

    @Test
    public void theSecondCharacterAndTwoPlayersStartFurtherDownTheTable() {
        // Level 12 for the second character and level 16 with two players both give level 20's
        // length, so they start 8 and 4 rows further down.
        round(0, 1, 12);
        assertEquals("row 20 for the second character", 101, p.g("roundLength"));
        round(1, 0, 16);
        assertEquals("row 20 with two players", 101, p.g("roundLength"));
        // Level 2000 is expected to give the demo's length of 90 rather than a length grown past
        // the table.
        round(0, 1, 2000);
        assertEquals("the demo keeps its own row", 90, p.g("roundLength"));
    }
}
