/*
 * Checks saveGame and loadGame on one shared game started with the second character. A snapshot
 * renders each listed field as text, so one string comparison covers them all. The tests save,
 * change the fields, load and compare, and they also check which state loadGame resumes into and
 * when nothing is saved.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** loadGame reads back what saveGame wrote, and resumes in the right state. */
public class SavedGameTest {
    /**
     * These are the fields compared before saving and after loading; a field added here is
     * compared as well.
     */
    private static final String[] FIELDS = {"tickCount", "state", "mode", "player", "level", "lives", "scores",
        "activeLasers", "startX", "laserTravel", "laserOrigin", "progress", "shipX", "shipOrigin", "speedAccum",
        "activeMask", "roundLength", "hitsCount", "shotsFired", "perfectHits", "direction"};
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = new Phone().toMenu().startOnePlayer('2');
    }

    private static String snapshot() {
        StringBuilder s = new StringBuilder();
        for (String f : FIELDS) {
            Object v = Phone.get(p.game, f);
            // An array's own toString shows its type and hash, not its contents, so its elements
            // are boxed into a list that prints each one.
            if (v != null && v.getClass().isArray()) {
                Object[] boxed = new Object[Array.getLength(v)];
                for (int i = 0; i < boxed.length; i++) boxed[i] = Array.get(v, i);
                v = Arrays.asList(boxed);
            }
            s.append(f).append('=').append(v).append('\n');
        }
        return s.toString();
    }

    @Test
    public void aRoundInPlayComesBackAsItWasAndResumesAfterTheLevelScreen() {
        // Waits for a laser at travel 3, so that the save holds a laser in flight.
        p.laserAt(3, 300);
        p.put("scores", 1, 321);
        p.put("perfectHits", 3);
        p.put("direction", 1);
        String saved = snapshot();
        p.call(p.game, "saveGame");
        assertTrue((Boolean) Phone.get(p.game, "hasSave"));

        // Starting a bonus round and changing these fields makes the current values differ from
        // the saved ones, so the comparison can pass only through loadGame.
        p.call(p.game, "startBonusRound", 3);
        p.put("level", 9);
        p.put("scores", 1, 0);
        p.put("perfectHits", 0);
        p.put("direction", 0);
        p.call(p.game, "loadGame");
        assertEquals(saved, snapshot());
        // A round in play is expected to load with savedState 99 and a resumeTick equal to the
        // restored tickCount.
        assertEquals(99, p.g("savedState"));
        assertEquals(p.g("tickCount"), p.g("resumeTick"));
    }

    @Test
    public void aBonusRoundRestartsAndAResultScreenComesBack() {
        p.call(p.game, "startBonusRound", 0);
        p.put("state", 5);
        p.call(p.game, "saveGame");
        p.call(p.game, "loadGame");
        // A bonus round saved during play loads with savedState 9, so it starts again rather than
        // resuming.
        assertEquals("the bonus round starts again", 9, p.g("savedState"));

        p.put("mode", 0);
        p.put("state", 6);
        p.call(p.game, "saveGame");
        p.put("state", 5);
        p.call(p.game, "loadGame");
        // The state is changed to 5 after saving, so the 6 read here can only come from the save.
        assertEquals(6, p.g("savedState"));
    }

    @Test
    public void nothingIsSavedOutsideAGameOrOnceItIsLost() {
        // hasSave is cleared first, so it can become true only through this saveGame call.
        p.put("hasSave", false);
        p.put("state", 3);
        p.call(p.game, "saveGame");
        assertFalse((Boolean) Phone.get(p.game, "hasSave"));
        p.put("state", 5);
        p.put("tickCount", 9);
        // The second player's lives at 0 are expected to prevent a save, and they are set back to
        // 11 afterwards because the other tests share this game.
        p.put("lives", 1, 0);
        p.call(p.game, "saveGame");
        assertFalse((Boolean) Phone.get(p.game, "hasSave"));
        p.put("lives", 1, 11);
    }
}
