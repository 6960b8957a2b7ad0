/*
 * Plays one bonus round end to end. It cuts the first round short and waits for the bonus round,
 * then watches the first ship of the pattern flash. It answers two of the four positions right and
 * two wrong, then checks the refilled lives, the comment label and the move to the next level.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class BonusTest {
    @Test
    public void theSequenceFlashesRepeatingItRefillsLivesThenACommentAndTheNextLevel() throws Exception {
        Phone p = new Phone().toMenu().startOnePlayer('1');
        p.put("roundLength", 0);
        assertTrue(p.until(6, 60));
        assertTrue("the bonus round is next", p.until(9, 300));
        p.press('5');
        assertEquals(8, p.g("state"));
        assertEquals(1, p.g("mode"));
        p.press('5');
        assertEquals(5, p.g("state"));
        p.put("lives", 0, 5);

        // As read here, pattern[1] holds how many ships to repeat, and the ship indexes follow
        // from pattern[2].
        byte[] pattern = (byte[]) Phone.get(p.game, "pattern");
        assertEquals("four to repeat at the first level", 4, pattern[1]);
        boolean flashed = false;
        for (int t = 0; t < 200 && p.g("phase") != 2; t++) {
            p.tick(1);
            flashed |= p.g("shipFlash", pattern[2]) > 0;
        }
        assertTrue("the first ship of the sequence flashes", flashed);
        assertEquals(2, p.g("phase"));

        // A wrong answer presses the next ring position, (side + 1) % 8, which wraps position 7
        // round to 0.
        for (int k = 0; k < 4; k++) { // two right, then two wrong
            int side = p.g("shipOrigin", pattern[2 + k]);
            p.press(Phone.key(k < 2 ? side : (side + 1) % 8));
        }
        for (int t = 0; t < 400 && p.g("phase") != 5; t++) p.tick(1);
        assertEquals(2, p.g("hitsCount"));
        assertTrue(p.until(12, 100));
        // Lives were 5 of a full 11, so 6 were lost; two right of four gives back 6 / 2 = 3, for 8
        // in all.
        assertEquals("half right fills half the lost lives", 5 + 6 / 2, p.g("lives", 0));
        assertNotNull("a comment", Phone.get(p.game, "commentLabel"));
        p.press('5');
        assertTrue(p.until(10, 5));
        assertEquals("the next level", 1, p.g("level"));
    }
}
