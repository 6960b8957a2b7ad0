package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class DeflectTest {
    @Test
    public void quickPressReflectsHeldKeyBlocksMissCostsLifeAndTheResultCountsTheBars() throws Exception {
        Phone p = new Phone().toMenu().startOnePlayer('1');

        // the key pressed as the laser reaches its hit tick sends it back
        int i = p.laserAt(p.hitTick(p.laserAt(1, 300)) - 1, 100);
        p.press(Phone.key(p.g("laserOrigin", i)));
        assertTrue((Boolean) java.lang.reflect.Array.get(Phone.get(p.game, "laserDeflected"), i));
        assertEquals(1, p.g("perfectHits"));
        assertEquals(1, p.g("hitsCount"));
        int lives = p.g("lives", 0);

        // a key held since before the hit tick blocks the laser with a spark
        i = p.laserAt(p.hitTick(p.laserAt(1, 300)) - 3, 100);
        int key = Phone.key(p.g("laserOrigin", i));
        p.call(p.canvas, "keyPressed", key);
        p.tick(4);
        p.call(p.canvas, "keyReleased", key);
        assertEquals(0, p.g("activeLasers") & 1 << i);
        assertNotEquals("a spark", 0, p.g("sparkSlots", 0));
        assertEquals(1, p.g("perfectHits"));
        assertEquals(2, p.g("hitsCount"));
        assertEquals(lives, p.g("lives", 0));

        // a laser that reaches the centre costs a life
        i = p.laserAt(1, 300);
        p.tick(30);
        assertEquals(0, p.g("activeLasers") & 1 << i);
        assertEquals(lives - 1, p.g("lives", 0));

        // the round ends when its time is up and no laser flies; the bars count into the score
        p.put("roundLength", 0);
        assertTrue(p.until(6, 60));
        int hits = p.g("scoreBreakdown", 1), perfect = p.g("scoreBreakdown", 3), kills = p.g("scoreBreakdown", 5);
        int total = p.g("shotsFired");
        assertEquals(2 * 100 / total * 56 / 100, hits);
        assertEquals(100 / total * 56 / 100, perfect);
        assertEquals(0, p.g("scores", 0));
        p.tick(10 + hits + perfect + kills / 10 * 10);
        assertEquals(hits + 2 * perfect + 5 * kills, p.g("scores", 0));
        assertTrue("then the bonus round is next", p.until(9, 300));
    }
}
