package game;

import static org.junit.Assert.*;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bonus round refills the lost lives by the share of the sequence repeated right. */
public class BonusShareTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = new Phone().toMenu().startOnePlayer('1');
    }

    private int livesAfter(int lives, int right) {
        p.call(p.game, "startBonusRound", 1);
        Array.setByte(Phone.get(p.game, "lives"), 0, (byte) lives);
        p.put("phase", 2);
        p.put("index", 5);
        p.put("hitsCount", right);
        for (int t = 0; t < 60 && p.g("state") != 12; t++) p.tick(1);
        assertEquals("a comment follows", 12, p.g("state"));
        p.put("state", 5);
        return p.g("lives", 0);
    }

    @Test
    public void nothingRightRefillsNothing() {
        assertEquals(4, livesAfter(4, 0));
    }

    @Test
    public void allRightRefillsEveryLostLife() {
        assertEquals(11, livesAfter(1, 5));
    }
}
