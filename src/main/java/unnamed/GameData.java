/*
 * Shared constant tables for the game, usable without qualification in every class that implements
 * GameData. Most are lookup arrays for animation frames, menus, round settings and screen
 * coordinates. NUM_KEYS sizes the key arrays in SampleMIDlet and GameCanvas.
 */
package unnamed;

public interface GameData {
    final static byte hitIconFrames[] = {
        0, 0, 1, 2, 3, 4, 0, 0
     };
    static final byte quickHitIconFrames[] = {
        0, 0, 0, 0, 1, 2, 5, 6,
        7, 8
    };
    static final byte shipIconFrames[] = {
        0, 0, 1, 1, 2, 2, 3, 3,
        4, 4
    };
    /**
     * parentMenus has 9 entries, while menuLengths and menuItemMasks have 11 each.
     */
    static final byte parentMenus[] = {
        0, 0, 0, 0, 3, 0, 0, 0,
        7
    };
    final static byte menuLengths[] = {
        7, 5, 4, 5, 3, 3, 3, 4, 5, 4,
        3
    };
    /**
     * As 8-bit patterns, -4 is 11111100, -2 is 11111110 and 6 is 00000110.
     */
    final static byte menuItemMasks[] = {
        -4, -2, 6, -2, -4, -4, -4, -2, 6, 6,
        -2
    };
    /**
     * Built by the nested Levels class when the interface is initialized; it is the last row of
     * roundTable.
     */
    static final byte demoRound[] = Levels.buildDemoRound();
    static final byte roundA[] = {
        -86, 1, 60, 1, 127, 50, 11
    };
    static final byte roundB[] = {
        85, 1, 65, 1, 127, 50, 11
    };
    static final byte roundC[] = {
        -86, 68, 70, 1, 127, 50, 11
    };
    static final byte roundD[] = {
        85, 73, 70, 1, 127, 50, 10
    };
    static final byte roundE[] = {
        -1, -86, 70, 1, 127, 50, 10
    };
    static final byte roundF[] = {
        -1, -86, 75, 1, 30, 50, 8
    };
    static final byte roundG[] = {
        -1, 73, 75, 1, 25, 50, 8
    };
    static final byte roundH[] = {
        -1, -75, 75, 1, 20, 50, 8
    };
    static final byte roundI[] = {
        -86, 68, 75, 2, 127, 50, 13
    };
    static final byte roundJ[] = {
        -1, -86, 75, 2, 127, 50, 13
    };
    static final byte roundK[] = {
        -1, 73, 75, 2, 127, 50, 10
    };
    static final byte roundL[] = {
        -1, -75, 75, 2, 60, 50, 10
    };
    static final byte roundM[] = {
        -86, 68, 75, 3, 50, 50, 14
    };
    static final byte roundN[] = {
        -1, -86, 75, 3, 40, 50, 13
    };
    static final byte roundO[] = {
        -1, 85, 80, 3, 40, 50, 12
    };
    static final byte roundP[] = {
        -1, 87, 80, 3, 40, 50, 11
    };
    static final byte roundQ[] = {
        -1, 63, 80, 3, 40, 50, 10
    };
    static final byte roundR[] = {
        -1, 95, 80, 3, 40, 50, 9
    };
    static final byte roundS[] = {
        -1, -1, 99, 3, 127, 50, 8
    };
    static final byte roundT[] = {
        -1, -1, 99, 3, 127, 50, 7
    };
    /**
     * The twenty fixed rounds sit at indices 0 to 19 and the demo round at 20; every row has 7
     * bytes.
     */
    static final byte roundTable[][] = {
        roundA, roundB, roundC, roundD, roundE, roundF, roundG, roundH, roundI, roundJ,
        roundK, roundL, roundM, roundN, roundO, roundP, roundQ, roundR, roundS, roundT,
        demoRound
    };
    /**
     * Ten entries, one for each digit. Digits 0 and 5 give -1, and the other eight digits give
     * each value from 0 to 7 exactly once.
     */
    static final byte keyToPosition[] = {
        -1, 0, 1, 2, 7, -1, 3, 6, 5, 4
    };
    /**
     * Three entries, the same count as laserSpeeds and as the rows of deflectTicks.
     */
    static final int laserColors[] = {
        65322, 53990, 16711935
    };
    static final byte deflectTicksA[] = {
        15, 15, 15, 15, 15, 16, 15, 15
    };
    static final byte deflectTicksB[] = {
        10, 10, 10, 10, 10, 10, 10, 10
    };
    static final byte deflectTicksC[] = {
        8, 8, 8, 8, 8, 8, 8, 8
    };
    /**
     * Three rows of eight values each; only row A varies, with a 16 at index 5.
     */
    static final byte deflectTicks[][] = {
        deflectTicksA, deflectTicksB, deflectTicksC
    };
    static final int laserSpeeds[] = {
        12, 18, 24
    };
    final static int waypointCoords[] = {
        22, 25, 64, 9, 106, 25, 121, 65, 103, 102,
        64, 115, 25, 101, 7, 65, -10, 64, 128, 64
    };
    /**
     * Each of the four pipe tables has eight entries.
     */
    final static int pipeBottomX[] = {
        36, 56, 71, 81, 71, 52, 30, 29
    };
    final static int pipeBottomY[] = {
        62, 57, 62, 70, 84, 91, 84, 71
    };
    final static int pipeTopX[] = {
        23, 52, 79, 105, 84, 47, 16, 15
    };
    final static int pipeTopY[] = {
        50, 48, 50, 67, 93, 117, 93, 68
    };
    static final byte targetOffsetsA[] = {
        2, 9, 12, 0, 16, 2, 14, 16, 18, 20,
        15, 23, 10, 18, 0, 20, 19, 4, 18, 10,
        18, 10
    };
    static final byte targetOffsetsB[] = {
        2, 9, 12, 0, 16, 2, 14, 16, 17, 20,
        15, 23, 10, 18, 0, 20, 19, 4, 18, 10,
        18, 10
    };
    /**
     * Both rows have 22 entries and match everywhere except index 8, which is 18 in A and 17 in B.
     */
    static final byte targetOffsets[][] = {
        targetOffsetsA, targetOffsetsB
    };
    final static int sparkPositions[] = {
        49, 52, 64, 44, 79, 52, 83, 66, 75, 76,
        64, 77, 54, 76, 45, 66
    };
    static final short barPoints[] = {
        1, 2, 5
    };
    // The 14 logical keys, and KeyCanvas's two key layouts (GameCanvas's layouts 0 and 1)
    static final int NUM_KEYS = 14;
    static final byte KEYLAYOUT_1234456789 = 0;
    static final byte KEYLAYOUT_123123789456 = 1;

    // Java 7 has no static interface methods: the builder lives in a nested class.
    static class Levels {
    /**
     * Returns a new 7-byte array on each call, the same length as the fixed rounds.
     */
    static byte[] buildDemoRound() {
        byte round[] = {
            -1, 1, 90, 1, 127, 100, 8
        };
       return round;
    }
    }
}
