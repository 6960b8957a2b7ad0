/*
 * Starts a one-player game with the first character using the menu keys, then steps through the
 * level screen and the start prompt into the round. It checks that a ship moves and fires, and
 * that its laser's start point changes a few ticks later.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class OnePlayerTest {
    @Test
    public void newGameOnePlayerStartsALevelAndTheRoundPlays() throws Exception {
        Phone p = new Phone().toMenu();
        p.press('5', '5', '5'); // new game, one player, first character
        assertEquals(0, p.g("player"));
        // One tick takes the selection on to the level screen, state 10.
        p.tick(1);
        assertEquals("the level screen", 10, p.g("state"));
        p.press('5');
        assertEquals("press a key to start", 8, p.g("state"));
        p.press('5');
        assertEquals(13, p.g("state"));
        assertTrue(p.until(5, 20));
        int x = p.g("shipX", 0), y = p.g("shipY", 0);
        boolean fired = false;
        for (int i = 0; i < 200 && !fired; i++) {
            p.tick(1);
            fired = p.g("activeLasers") != 0;
        }
        assertTrue("a ship fires", fired);
        assertTrue("the ship moves", x != p.g("shipX", 0) || y != p.g("shipY", 0));
        // The lowest set bit of activeLasers gives the index of the first laser in flight.
        int laser = Integer.numberOfTrailingZeros(p.g("activeLasers"));
        int sx = p.g("startX", laser), sy = p.g("startY", laser);
        p.tick(3);
        assertTrue("the laser travels", sx != p.g("startX", laser) || sy != p.g("startY", laser));
    }
}
