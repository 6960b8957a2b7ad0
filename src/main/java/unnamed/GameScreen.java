/*
 * Runs the game one frame at a time. update reads the key flags in midlet.keyStates and advances a
 * state machine held in gameState, subState and tick; paint draws whatever gameState selects from
 * the same fields. In the main round, ships blend between eight path points and fire coloured
 * lasers toward the player point (64, 67); holding the key mapped to a laser's origin at its exact
 * travel count deflects or absorbs it. In the bonus round the player repeats a flashed sequence of
 * ships. Text, images and sounds are loaded from packed resources and freed as play starts and
 * ends, and settings and a running game go to two record stores. initGame has to run before update
 * or paint, because it allocates the laser and ship arrays.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import sample.SampleMIDlet;

/**
 * Game logic and drawing for menus, a demo, the main shooting round and the bonus memory round.
 * gameState picks which update and paint branch runs, and tables used without a declaration here,
 * such as waypointCoords and roundTable, come from GameData.
 */
public class GameScreen implements GameData {

    /**
     * Four decimal digits of the active player's score, most significant first. updateScoreDigits
     * fills it and drawScoreDigits uses each value to pick an 11-pixel-wide cell of digitSheet.
     */
    public byte[] scoreDigits;
    /**
     * True while the demo is running. update only saves on exit while it is false, so a demo round
     * is never written to the save store.
     */
    public boolean started;
    /**
     * Bitmask over the 16 laser slots; bit i set means slot i is in flight. fireLaser switches on
     * the first clear bit, and updateLasers switches it off when a laser is absorbed, reaches the
     * player or ends its return leg.
     */
    public int activeLasers;
    /**
     * Current head of each laser in whole pixels. It is taken from laserFixedX each update, and
     * paint draws from it back to laserPrevX.
     */
    public int[] laserStartX;
    /**
     * Head position from the previous update. paint draws the trail from laserStartX back to this
     * point.
     */
    public int[] laserPrevX;
    /**
     * Pixel start of the laser's current leg. It is the origin point on the way in, and the head
     * position where a deflection began on the way back.
     */
    public int[] laserFromX;
    /**
     * Pixel end of the current leg. (64, 67) marks a laser still heading for the player, and
     * updateLasers uses that pair to tell inbound shots from deflected ones.
     */
    public int[] laserTargetX;
    /**
     * Head position in 8.8 fixed point, blended from laserFromX to laserTargetX by laserProgress.
     */
    public int[] laserFixedX;
    public int[] laserStartY;
    public int[] laserPrevY;
    public int[] laserFromY;
    public int[] laserTargetY;
    public int[] laserFixedY;
    /**
     * Number of updates since the laser was fired. Only a value exactly equal to its deflectTicks
     * entry counts as a hit.
     */
    public int[] laserTravel;
    /**
     * Fraction of the current leg covered, in 1/256 steps. Once it reaches 256, updateLasers runs
     * the end-of-leg handling instead of moving the laser.
     */
    public int[] laserProgress;
    public byte[] laserOrigin;  // position index the laser was fired from
    public byte[] laserColor; // color of laser - index to colors.
    /**
     * Set when a hit sends the laser back to its origin point. paint skips the pipe images for
     * such lasers, and a deflected laser's end point is tested against ships.
     */
    public boolean[] laserDeflected;
    public byte targetIndex; // currently targetted position - which key is pressed
    /**
     * Drawn over scoreFrame with a clip that depends on the active player's ammo, so the visible
     * part of the fill tracks lost ammo.
     */
    public Image scoreFill;
    public Image[] playerPortraits;
    /**
     * Frame counter. update increments it except in state 8, and most states use it as a timer
     * they compare against and reset.
     */
    public int tick;
    /**
     * Tick value to restore when a round start or bonus transition screen hands over to play.
     * loadGame keeps the saved tick here only for state 5.
     */
    public int savedTick;
    public Image backdropImage;
    public Image smallExplosion;
    public Image largeExplosion;
    public Image digitSheet;
    /**
     * One bit per image set; loadImageSet sets a bit on load and clears it on unload.
     * loadShipImages checks bit 0.
     */
    public byte loadedSets;
    /**
     * Points at shipImagesA for player 0 or shipImagesB for player 1. paint indexes it with
     * targetIndex 0..10.
     */
    public Image[] shipImages;
    public Image[] shipImagesA;
    public Image[] shipImagesB;
    public Image footerImage;
    public Image statsPanel;
    public Image[] laserImagesA;
    public Image[] laserImagesB;
    public Image sliderNarrow;
    public Image sliderWide;
    public Image digitPanel;
    public Image[] barFills;
    public Image[] barCaps;
    public Image edgeBar;
    public SampleMIDlet midlet;
    /**
     * Step through the intro. At 0, a select key starts the demo and moves it to 1. The demo's end
     * moves it to 2, and a select key at 2 returns to the main menu.
     */
    public byte introStep;
    /**
     * gameState picks the update and paint branches. subState is the bonus round phase: 0 wait, 1
     * flash the sequence, 2 wait for input, 3 laser in flight, 5 award ammo, 6 done.
     */
    public byte gameState, subState;
    public Image scoreFrame;
    public Image titleImage;
    public byte roundType; // 0 = main play, 1 = bonus round
    public byte playerMode; // 0 = single player 1 = two player
    public byte activePlayer; // Which player is currently shooting (0 or 1)
    public byte turnPlayer; // Which player shot first
    /**
     * Also the vertical scroll of the long text screens. It moves in steps of 4 and never goes
     * above 0.
     */
    public int offset; // scrolling offset of menu
    public int selectedIndex; // selected item index
    public static byte currentPage; // menu page index
    public Image headerImage;
    // ships position, interpolated between path points
    public int[] shipX;
    public int[] shipY;
    /**
     * Set to 4 each time the ships reach their slots. Ship movement pauses until it counts back to
     * 0, and paint uses 4 - shotCountdown as the firing frame.
     */
    public byte shotCountdown; // counts down when ships are firing
    public byte[] hitFlash; // counts down 'flash' of a ship in the bonus round sequence
    /**
     * Target path point of each ship in 8.8 fixed point, set by setShip and blended toward by
     * moveShip.
     */
    public int[] shipFixedX;
    public int[] shipFixedY;
    /**
     * Path point index the ship is heading to. findFreeSlot and the realign step compare it
     * against other ships to avoid two ships sharing a destination.
     */
    public byte[] shipSlot;
    /**
     * Path point the ship started its current move from. It is also the origin passed to
     * fireLaser, and allowedMask is tested against it.
     */
    public byte[] shipType;
    /**
     * Explosion frame 0..7. paint draws the intact sprite only when it is 0, and respawning resets
     * it.
     */
    public byte[] shipExplodeFrame;
    /**
     * 0 moves along the path, 1 is exploding and drifting off screen, 2 stays on its point (bonus
     * round), 3 waits for respawn in updatePlay.
     */
    public byte[] shipState;
    /**
     * 0 for no shot, otherwise colour + 1 of the laser the ship fires when shotCountdown reaches
     * 0. It is cleared for all ships when new slots are assigned.
     */
    public byte[] shipPendingColor;
    public WrappedText noContinueLabel;
    public Image[] leftPanels;
    public Image[] rightPanels;
    /**
     * Runs from 0 toward 256 during one move. moveShip blends from the start point at 0 to the
     * target at 256, and updatePlay starts a new move once it passes 256.
     */
    public int moveAccumulator; // ship movement accumulator
    public int moveStep; // ship movments per turn
    /**
     * Set to 256 / roundSpeed by startRound and to 12 by startBonusRound; setShip copies it into
     * moveStep.
     */
    public int moveScale; // ship movement scale per round
    /**
     * Bit i enables ship slot i for moving, firing, collisions and drawing.
     */
    public byte shipMask; // enable/disable flags for ship slots
    public byte moveDirection; // current movement direction of ships
    /**
     * selectTarget resets it when a new position is chosen, and updatePlay and updateBonus add one
     * per update while targetIndex is below 8. Below 2 at a hit counts as a perfect deflection.
     */
    public short idleTimer; // counts up while the current target key is held
    public byte roundStep; // used for bonus round when shooting or hit ships
    public byte[] sequence; // used for bonus round sequence of ships to shoot
    public int[] scores;  // current score of player 1 and 2
    public int hitCount;  // count of recieved shot commands
    /**
     * One entry per sequence step. -1 marks a step with no key input yet, and selectTarget fills
     * entries in order.
     */
    public byte[] recordedInputs; // used for bonus round
    /**
     * Set when the score tally finishes or is skipped. updatePlay then waits for a key or a delay
     * before leaving the summary.
     */
    public boolean roundOver;
    public byte roundNumber; // incremented every new round
    public boolean hasSavedGame;
    public Image sparkImage;
    /**
     * sparkSlots[0] holds a 5-bit mask of active sparks. Spark s uses index 1 + 2s for its spark
     * position and 2 + 2s for its animation frame.
     */
    public byte[] sparkSlots; // spark sprites shown when a laser is deflected
    public byte activeMask; // Mask of which ships will be used on the round
    public byte allowedMask; // Mask of which positions may fire
    public byte roundLength; // used to modify lengthof round, higher = longer
    /**
     * Used as a bitmask of the three laser colours that may fire this round; 7 allows all three.
     */
    public byte speedIndex;
    /**
     * Value of tick / 10 at which one extra ship joins the round. 127 means the extra ship has
     * already been added, or none is due.
     */
    public byte bonusTimer;
    public byte missChance; // percent chance that a ship fires
    public byte[] ammo; // ammo remaining left by each player
    public Random random;
    public boolean musicOn;
    public boolean soundOn;
    public WrappedText menus[][]; // MENU
    public WrappedText sideMenus[]; // first and second intro screens
    /**
     * Larger values mean slower ships, since moveScale = 256 / roundSpeed. Past the last table row
     * it is lowered but kept at 5 or more.
     */
    public byte roundSpeed;
    public int lastShotTick;
    public WrappedText helpMenu;
    public WrappedText optionsMenu;
    /**
     * shotsFired, totalHits and perfectHits are counted per round, cleared by resetState, and
     * turned into summary bar lengths by endRound.
     */
    public byte shotsFired;
    public byte totalHits;
    public byte perfectHits;
    /**
     * Colour bitmask, cleared at the start of each main round update. The firing choice only gives
     * a ship a colour whose bit is still clear.
     */
    public byte usedColors;
    public boolean bonusFlag;
    /**
     * State to enter after the loading state 7. 99 means show the round start screen (state 10);
     * loadGame sets 6, 9 or 11 to resume those screens.
     */
    public byte resumeState;

    //Fonts and strings
    public static char[] textChars;
    /**
     * All 80 strings from the text resource are packed into textChars; string i occupies
     * textChars[textOffsets[i]] up to textOffsets[i + 1]. Both are freed during play.
     */
    public static short[] textOffsets;
    public int fontHeight;
    /**
     * Raised by key 13 and handled at the start of the next update, which saves and returns to the
     * menu when a game is running.
     */
    public static boolean exitRequested;

    public WrappedText pauseLabel;
    public WrappedText[] fireButtons;
    public WrappedText roundEndLabel;
    public WrappedText lostLabel;
    public WrappedText introLabel;
    public WrappedText bigLabel;
    public WrappedText overLabel;
    public WrappedText continueLabel;
    public WrappedText playerLabel, opponentLabel;
    public WrappedText currentMenu;
    /**
     * Resource offset that resourceBuffer[0] corresponds to. loadImage converts absolute offsets
     * with it.
     */
    public int loadOffset;
    /**
     * 16 KB window of the "/d" resource, read by loadResourceChunk and cut into images by
     * loadImage. It is freed as soon as a batch of images has been built.
     */
    public byte[] resourceBuffer;
    /**
     * streak counts consecutive hits and is cleared when a laser reaches the player; bestStreak
     * keeps the highest streak. missCount counts ships hit by returned lasers and is capped at 10
     * in endRound.
     */
    public byte bestStreak, streak, missCount;
    public byte keyLayout; // Guide button layout
    public int highScore0;
    public int highScore1;
    /**
     * State that follows the loading state 7 or the label screen 8. 5 is play and 2 is the demo.
     */
    public byte pendingState;
    /**
     * Three (shown, target) byte pairs for the summary bars. The first of each pair counts up to
     * the second while updatePlay credits the score.
     */
    public byte[] scoreBreakdown;
    /**
     * True while loadImageSet loads a set, so paint draws warningLabel during the repaint it
     * requests.
     */
    public boolean loadingSet;
    public WrappedText warningLabel;
    /**
     * Index of the last sound started, or -1. playSound stops it before starting another.
     */
    public int currentSound;
    public static Player[] soundPlayers;
    /**
     * Ammo value the bonus award counts up to in subState 5.
     */
    public int targetHits;

    /**
     * Only stores the midlet; initGame does the loading and allocation.
     */
    public GameScreen(SampleMIDlet midlet) {
        this.midlet = midlet;
    }


    /**
     * Loads settings before the menus, because loadMenus reads hasSavedGame, musicOn and soundOn.
     * It then sizes the arrays for 16 lasers and 8 ships and builds the fixed labels while the
     * packed text is still loaded. Finally it loads the two large images and the seven sounds.
     * Every label has to be created here or in loadMenus, since loadMenus(false) and
     * loadSummaryLabel free textChars.
     */
    public void initGame() {

        // paint sets the same font, so the scroll limits use its height.
        fontHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();

        // A missing settings store falls back to defaults inside loadSettings.
        loadSettings();
        loadMenus(true); // loadMenu also sets midlet.canvas.keyLayout

        if (musicOn == false)
            menus[1][1] = loadLabel(8, true);
        else
            menus[1][1] = loadLabel(7, true);

        menus[1][2] = loadLabel(10, true);
        scoreDigits = new byte[4];
        tick = 0;

        random = new Random(); // initialise random object to random seed
        laserStartX = new int[16];  // 16 = max number of lasers possible
        laserStartY = new int[16];
        laserPrevX = new int[16];
        laserPrevY = new int[16];
        laserOrigin = new byte[16];
        laserColor = new byte[16];
        laserTravel = new int[16];
        laserDeflected = new boolean[16];
        laserFixedX = new int[16];
        laserFixedY = new int[16];
        laserProgress = new int[16];
        laserFromX = new int[16];
        laserFromY = new int[16];
        laserTargetX = new int[16];
        laserTargetY = new int[16];
        shipX = new int[8];
        shipY = new int[8];
        shipFixedX = new int[8];
        shipFixedY = new int[8];
        shipSlot = new byte[8];
        shipType = new byte[8];
        shipExplodeFrame = new byte[8];
        shipState = new byte[8];
        shipPendingColor = new byte[8];
        keyLayout = 1;
        hitFlash = new byte[8];
        // The title and backdrop images are decoded from byte ranges that midlet.readResource
        // returns.
        titleImage = Image.createImage(midlet.readResource(44364, 2516), 0, 2516);
        backdropImage = Image.createImage(midlet.readResource(12719, 11298), 0, 11298);

        playerLabel = loadLabel(40, false);
        opponentLabel = loadLabel(41, false);
        // Text ids for the two choices of the replay screen. fireButtons[0] continues with the
        // next round and fireButtons[1] starts a new game.
        byte[] neat = new byte[]{43, 44};
        warningLabel = loadLabel(71, false);
        fireButtons = WrappedText.createBlocks(2, textChars, textOffsets, neat, 0xff, (short) 0);
        pauseLabel = loadLabel(37, false);
        roundEndLabel = loadLabel(38, false);
        lostLabel = loadLabel(42, false);
        introLabel = loadLabel(39, false);
        noContinueLabel = loadLabel(74, false);
        overLabel = loadLabel(77, false);
        loadLabel(78, false);
        continueLabel = loadLabel(79, false);
        playerPortraits = new Image[2];
        scores = new int[2];
        ammo = new byte[2];
        loadSounds();

    }


    /**
     * Advances one frame. The order is: exit request, reseeding, tick, then the branch for the
     * current state. Several branches return early, so later checks only run for the states that
     * reach them. Keys: 2 and 8 scroll or move the selection, 5 and 12 select, and 13 goes back or
     * exits. States used: 0 menu, 1 intro text, 2 demo, 3 options text, 4 help text, 5 play, 6
     * summary, 7 loading, 8 label screen, 9 bonus transition, 10 round start, 11 replay choice, 12
     * bonus result text, 13 get ready.
     */
    public void update() {
        // Key 13 also reaches the state branches below in the same update, where it leaves text
        // screens and the demo.
        if (midlet.keyStates[13])
            exitRequested = true;

        if (exitRequested) {
            // started is set when the demo is launched and cleared by resetGame or on the way back
            // to the menu, so the demo is never saved.
            if ((gameState != 0) && (started == false)) {
                // saveGame ignores states below 5 and lost single-player games; resetGame then
                // frees the play images and shows the main menu.
                saveGame();
                resetGame();
            }
            exitRequested = false;
        }

        // reseed from the tick in demo mode and in two player mode
        if ((gameState == 2) || (playerMode == 1)) {
            // Reseeding every update with tick means the random draws within one update depend
            // only on the frame count.
            random.setSeed(tick);
        }
        // tick stands still on the label screen, so timers in a paused round carry on from where
        // they stopped.
        if (gameState != 8) {
            tick++;
        }
        // On the bonus result text, any key other than the scroll keys, or 51 ticks, goes to state
        // 7 with pendingState 5, which reloads the play images and shows the round start.
        // consumeKeys is only called when neither scroll key is held.
        if ((gameState == 12) && (midlet.keyStates[2] == false) && (midlet.keyStates[8] == false) && (midlet.consumeKeys() || (tick > 50))) {

            pendingState = 5;
            gameState = 7;
        }
        // Select or back on a text screen. currentPage 3 with item 1 is where the menu resumes
        // afterwards. In the intro, the select key steps through introStep instead.
        if (((gameState == 1) || (gameState == 3) || (gameState == 4)) && ((midlet.keyStates[5] == true) || (midlet.keyStates[12] == true) || (midlet.keyStates[13] == true))) {
            currentPage = 3;
            selectedIndex = 1;

            boolean increment = true;
            // introStep 0 loads the demo round through state 7 with pendingState 2, and increment
            // stays false so the menu reset below is skipped. At introStep 2, after the demo,
            // resetGame runs and then the menu reset below.
            if ((gameState == 1) && (midlet.keyStates[13] == false)) {
                switch (introStep) {

                    case 0:
                        loadMenus(false);
                        started = true;
                        pendingState = 2;
                        // Round number 2000 makes startRound use roundTable row 20 and skip the
                        // extra-difficulty adjustment.
                        startRound(2000);
                        savedTick = 0;
                        gameState = 7;
                        increment = false;
                        introStep++;
                        break;
                    case 2:
                        resetGame();
                        break;
                }
            }
            if (increment) {
                gameState = 0;
                menus[currentPage][selectedIndex].setHighlighted(true);
                offset = 0;
                started = false;
            }
            midlet.consumeKeys();
            return;

        } else if (((gameState == 1) || (gameState == 3) || (gameState == 4) || (gameState == 12))) {
            if (midlet.keyStates[2] == true) {
                if (offset < 0) {
                    // Scrolling up stops at offset 0, the top of the text.
                    offset += 4;
                }
            }
            if (((midlet.keyStates[8] == true)) && ((gameState == 1) || (gameState == 4) || (gameState == 3) || (gameState == 12))) {
                // the following determines if text fits in window without scrolling.
                WrappedText activeLabel = (gameState == 12) ? bigLabel : currentMenu;
                // The bonus result text has a 93-pixel window; the full-screen text screens use
                // 208.
                int maxHeight = (gameState == 12) ? 93 : 208;
                // Scrolls only while the text is taller than the window and the overflow is not
                // yet used up. Example: 20 lines of 12 pixels give 240 against 208, so offset
                // falls by 4 until it reaches -32, where 32 > 32 fails.
                if ((activeLabel.lineCount * fontHeight >= maxHeight) && (Math.abs(fontHeight * activeLabel.lineCount - maxHeight) > Math.abs(offset))) {
                    offset -= 4;
                }
            }

        }
        // On the label screen a key resumes pendingState. A brand new main round (tick still 0)
        // goes to the get ready state 13 instead, with targetIndex 10 picking that frame of
        // shipImages.
        if (gameState == 8) {
            if (midlet.consumeKeys()) {
                if ((pendingState == 5) && (roundType == 0) && (tick == 0))// new game? then show get ready screen!
                {
                    gameState = 13;
                    targetIndex = 10;
                } else
                    gameState = pendingState;
            }
        }
        if (gameState == 11) // What to do if asked to replay. Note: this can get selected even if one player lost.
        {
            // Scroll keys swap the highlighted choice only when both players still have ammo.
            // Otherwise the new game choice set by openConfirmMenu stays selected.
            if (((midlet.keyStates[8] == true) || (midlet.keyStates[2] == true)) && ((ammo[0] > 0) && (ammo[1] > 0))) {
                if (selectedIndex == 0) {
                    selectedIndex = 1;
                    fireButtons[0].setHighlighted(false);
                } else {
                    selectedIndex = 0;
                    fireButtons[1].setHighlighted(false);
                }
                fireButtons[selectedIndex].setHighlighted(true);
            } else if ((midlet.keyStates[5] == true) || (midlet.keyStates[12] == true)) {
                if ((selectedIndex == 0) && ((ammo[0] > 0) && (ammo[1] > 0))) // RESTART GAME WITH SAME SCORE / WAVE
                {

                    // roundNumber is raised before startRound, and setScoreText shows it
                    // one-based. Scores are kept, and the player who shot first in the previous
                    // round shoots first again.
                    startRound(++roundNumber);
                    setScoreText(roundNumber + 1);
                    activePlayer = turnPlayer; //reset active player to first player if replay selected
                    // Repoints shipImages to the active player's images; unload frees the resource
                    // window afterwards.
                    loadShipImages(true);
                    gameState = 10;
                    pendingState = 5;
                    tick = 0;
                }
                // START ENTIRELY NEW GAME
                else {
                    resetGame();
                }
            } else if (midlet.keyStates[13] == true)
                resetGame();
            midlet.consumeKeys();
            return;
        }

        // Play, summary and demo are handled by the round updaters and then return, so none of the
        // checks below run for them.
        if ((gameState == 5) || (gameState == 6) || (gameState == 2)) {
            if (roundType == 0) {
                updatePlay();
            } else {
                updateBonus();
            }
            // Check for quit from demo
            if ((gameState == 2) && (midlet.keyStates[13]))
                resetGame();
            return;

        } else if (gameState == 0) {
            // Only one key is handled per update, taking the first held key in this order.
            if (midlet.keyStates[5])
                navigate(5);
            else if (midlet.keyStates[8])
                navigate(8);
            else if (midlet.keyStates[2])
                navigate(2);
            else if (midlet.keyStates[12])
                navigate(12);
            else if (midlet.keyStates[13])
                navigate(13);
            // navigate can leave the menu through selectMenuItem, so items only animate while
            // state 0 remains.
            if (gameState == 0) {
                for (int i = 0; i < menuLengths[currentPage]; i++)
                    menus[currentPage][i].animate();
            }
        } else if ((gameState == 7)) // NEED TO INITIALISE ROUND DATA BEFORE GETTING READY SCREEN
        {
            loadImageSet((byte) 0, true);  // Preload Guide images
            loadImageSet((byte) 2, true);  // preload round images

            // The demo starts right after loading, with no round start screen.
            if (pendingState == 2) {
                gameState = pendingState;
                return;
            }
            // Also sets currentMenu to introLabel carrying the one-based round number.
            setScoreText(roundNumber + 1);

            // 99 comes from resetState, called by startRound, or from loadGame for states that
            // restart at the round start screen. Other saved states reopen their own screens.
            if (resumeState == 99) {
                gameState = 10;
                tick = 0;
                // flag to get ready screen that it is new round
            } else {
                gameState = resumeState;
                if (gameState == 9) {
                    currentMenu = roundEndLabel;
                    tick = 0;
                } else if (gameState == 11) {
                    openConfirmMenu();
                }
            }
        } else if (gameState == 10) {
            // Round start screen: after 16 ticks or a key, the round's label appears in state 8
            // and the round's saved tick is restored. pendingState then picks what follows.
            if ((tick > 15) || (midlet.consumeKeys())) {
                currentMenu = pauseLabel;
                gameState = 8;
                tick = savedTick;
            }
        } else if ((gameState == 9)) {
            // Bonus transition: builds the bonus round and then shows overLabel on the label
            // screen.
            if ((tick > 15) || (midlet.consumeKeys())) {
                startBonusRound(roundNumber);
                currentMenu = overLabel;
                gameState = 8;
                tick = savedTick;
            }
        } else if (gameState == 13) {
            // Get ready lasts until tick passes 15. A key sets tick to 12, which ends the screen
            // on the fourth update after, because tick is raised before this test.
            if (tick > 15) {
                gameState = 5;
                tick = 0;
                targetIndex = 8;
            }
            // a key press shortens the get ready screen
            if (midlet.consumeKeys()) tick = 12;
        }

        if ((gameState == 2) && (midlet.keyStates[13]))
            resetGame();
    }

    /**
     * Places ship shipIndex so it travels from path point type to path point slot. waypointCoords
     * holds x, y pairs, so point n sits at n << 1 and (n << 1) + 1. The start is kept in whole
     * pixels and the target shifted left 8 for moveShip's blend. Every call also resets moveStep
     * to moveScale, and dying goes straight into shipState: 0 moves, 2 stays in place.
     */
    private void setShip(byte shipIndex, byte type, byte slot, byte dying) {
        shipSlot[shipIndex] = slot;
        shipType[shipIndex] = type;
        shipX[shipIndex] = waypointCoords[(type << 1)];
        shipY[shipIndex] = waypointCoords[(type << 1) + 1];
        shipFixedX[shipIndex] = waypointCoords[(slot << 1)] << 8;
        shipFixedY[shipIndex] = waypointCoords[(slot << 1) + 1] << 8;
        shipExplodeFrame[shipIndex] = 0;
        moveStep = moveScale;
        shipState[shipIndex] = dying;
    }

    /**
     * Handles one menu key. Select goes to selectMenuItem, which may leave the menu state, and the
     * method returns if it did. Back exits the midlet on the main page; elsewhere it moves to
     * parentMenus and highlights item 1, or item 2 on the main page. Keys 8 and 2 step the
     * selection forward or backward with wraparound, skipping items whose bit is clear in
     * menuItemMasks. A page with mask 0 keeps its selection.
     */
    public void navigate(int dir) {
        if ((dir == 5) || (dir == 12)) {
            selectMenuItem();
        }
        if (gameState != 0) return;
        if (dir == 13) {
            if (currentPage == 0) {
                midlet.exit();

            } else {
                menus[currentPage][selectedIndex].setHighlighted(false);
                currentPage = parentMenus[currentPage];
                // paint lists items from index 1. On the main page item 1 is the continue entry,
                // so item 2 is chosen there.
                selectedIndex = 1 + (currentPage == 0 ? 1 : 0);
                menus[currentPage][selectedIndex].setHighlighted(true);
                midlet.keyStates[13] = false;
            }
        }

        if (!((dir == 8) || (dir == 2))) return;

        menus[currentPage][selectedIndex].setHighlighted(false);
        // Example with seven items and mask 0xfc (no saved game): down from item 6 gives 7 % 7 =
        // 0, whose bit is clear, then 1, also clear, and stops at 2.
        if (menuItemMasks[currentPage] != 0) {
            do {
                // moves to next index in cycle. Works forwards if dir = 8, backwards otherwise
                selectedIndex += (dir == 8 ? 1 : -1);

                if (selectedIndex < 0)
                    selectedIndex = menuLengths[currentPage] - 1;
                else
                    selectedIndex = selectedIndex % menuLengths[currentPage];
            } while ((menuItemMasks[currentPage] & (1 << selectedIndex)) == 0);
            menus[currentPage][selectedIndex].setHighlighted(true);
        }

        midlet.consumeKeys();
        try {
            Thread.sleep(20);
        } catch (Exception e) {
        }
    }

    /**
     * Maps key k to a position through keyToPosition. In the bonus round each press records one
     * input, up to sequence[1], and the key flag is cleared so a held key does not record again.
     * In the main round a new target plays one of the first two sounds, chosen by tick parity, and
     * restarts idleTimer. Pressing the position already targeted changes nothing, so idleTimer
     * keeps counting.
     */
    public void selectTarget(int k) {
        byte shipNo = keyToPosition[k];
        // If in bonus round, store hit and return.
        if (roundType == 1) {
            if (hitCount < sequence[1])
                recordedInputs[hitCount++] = shipNo;
            midlet.keyStates[k] = false;
        } else if (roundType == 0) {
            if (targetIndex == shipNo) return;
            playSound(tick % 2, false);
            targetIndex = shipNo;
            idleTimer = 0;
        }
    }

    /**
     * Main round and demo update. In state 6 it credits the summary bars to the score, then
     * chooses what comes next: a single-player game goes on to the bonus transition or back to the
     * menu when out of ammo; in two-player mode the second player plays the same round, after
     * which the replay choice opens. In play states it reads keys, runs the ship move and fire
     * cycle, respawns ships, moves lasers, and ends the round once its time is up and no laser is
     * in flight.
     */
    public void updatePlay() {
        int j;

        if ((gameState == 6) || (gameState == 9)) {
            if (gameState == 6) {

                // A lost single-player game goes back to the menu once the summary has run for 9
                // ticks.
                if ((tick >= 9) && (playerMode == 0) && (ammo[activePlayer] <= 0))
                    resetGame();

                if ((midlet.keyStates[5] == true) || (midlet.keyStates[12] == true)) {
                    // add the remaining bonus at once
                    for (j = 0; j < 3; j++) {
                        // Skipping credits every remaining unit of each bar at once. barPoints[j]
                        // is the points per unit, and scoreBreakdown holds (shown, target) pairs
                        // at 2j and 2j + 1.
                        scores[activePlayer] += barPoints[j] * (scoreBreakdown[(j << 1) + 1] - scoreBreakdown[j << 1]);
                        scoreBreakdown[j << 1] = scoreBreakdown[(j << 1) + 1];
                    }
                    updateScoreDigits();
                    // tick 17 with roundOver set lets the exit check below pass four updates
                    // later, or sooner on a key press.
                    tick = 17;
                    roundOver = true;
                    midlet.consumeKeys();
                }
                // From tick 10, each update moves one unit into the first unfinished bar and adds
                // that bar's barPoints. When all bars are full, tick jumps to 200, so roundOver
                // follows at tick 221 and tick restarts for the exit delay.
                if ((tick >= 10) && (!roundOver)) {
                    byte calculating = 0;
                    for (byte i = 0; (i < 3); i++) {
                        if (scoreBreakdown[(i << 1)] < scoreBreakdown[(i << 1) + 1]) {
                            scoreBreakdown[(i << 1)]++;
                            scores[activePlayer] += barPoints[i];
                            calculating = 1;
                            break;
                        }
                    }
                    updateScoreDigits();
                    if ((calculating == 0) && (tick < 200)) tick = 200;
                    if (tick > 220) {
                        roundOver = true;
                        tick = 0;
                    }
                }

                if ((roundOver) && ((tick > 20) || ((tick > 10) && (midlet.consumeKeys())))) {
                    // High scores are kept per player index, not per game mode, once the round's
                    // points are counted.
                    if ((activePlayer == 0) && (scores[0] > highScore0))
                        highScore0 = scores[0];
                    else if ((activePlayer == 1) && (scores[1] > highScore1))
                        highScore1 = scores[1];

                    if (playerMode == 0) // Game is over!
                    {
                        if (ammo[activePlayer] <= 0) {
                            resetGame();
                        } else {
                            currentMenu = roundEndLabel;
                            gameState = 9;
                            tick = 0;
                        }
                    }
                    // The first player finished, now the other player plays the round
                    else if ((activePlayer == turnPlayer) && ((activePlayer == turnPlayer) || ((ammo[0] > 0) && (ammo[1] > 0)))) {

                        // (turnPlayer + 1) % 2 is the other player. startRound gets the same round
                        // number, so both players use the same roundTable row.
                        activePlayer = (byte) ((turnPlayer + 1) % 2);
                        loadShipImages(true);
                        startRound(roundNumber);
                        // flag to get ready screen that it is new round
                        gameState = 10;
                        pendingState = 5;
                        tick = 0;
                    }
                    else {
                        openConfirmMenu();
                    }
                    return;
                }
            }
        } else {
            // Cleared each update. Combined with the colour test in the firing choice, each choice
            // of shooters gives at most one pending shot per colour.
            usedColors = 0;


            // The demo sets targetIndex itself further down, so keys are only read in play.
            if (gameState != 2) readKeys();
            // Move the ships across the screen (if not when firing)
            if (shotCountdown != 0) {
                // When the accumulator passes 256, shotCountdown becomes 4 and movement pauses. On
                // the fourth update every enabled ship with a pending colour fires, and movement
                // resumes on the next update.
                shotCountdown--;

                if (shotCountdown == 0) {
                    for (byte i = 0; i < 8; i++) {
                        if (((shipMask & (1 << i)) != 0) && (shipPendingColor[i] != 0)) {
                            fireLaser(shipType[i], (byte) (shipPendingColor[i] - 1));
                        }
                    }
                }
            } else
                moveAccumulator += moveStep;
            for (byte i = 0; i < 8; i++) {
                if ((shipMask & (1 << i)) != 0) {
                    moveShip(i);
                }
            }
            // With moveStep 32 (roundSpeed 8), eight steps reach exactly 256, which is not enough;
            // the ninth gives 288 and starts the next cycle.
            if (moveAccumulator > 256) {
                moveAccumulator = 0;
                shotCountdown = 4;

                boolean realign = false;
                if (gameState != 2) {
                    // nextInt() % 10 is zero for one value in ten, including negative multiples,
                    // so direction flips about once in ten cycles. Realignment is considered one
                    // time in four.
                    if (random.nextInt() % 10 == 0)
                        moveDirection = (moveDirection == 1) ? (byte) 0 : (byte) 1;
                    if ((random.nextInt() % 4 == 0) && (shipMask != -1) && (shipMask > 1))
                        realign = true;
                }

                // Move all ships to next slot if they aren't exploding or blocked
                for (byte i = 0; i < 8; i++) {
                    // Pending colours from the previous cycle are dropped before new shooters are
                    // chosen.
                    shipPendingColor[i] = 0;
                    // Each enabled moving ship advances one slot around the ring of eight in
                    // moveDirection, and its old target becomes its new start. Example: slot 7
                    // forward becomes 0, slot 0 backward becomes 7.
                    if (((shipMask & (1 << i)) != 0) && (shipState[i] == 0)) {
                        byte slot = shipSlot[i];
                        if (moveDirection == 0)
                            slot = (byte) ((slot + 1) % 8);
                        else {
                            slot = (byte) (slot - 1);
                            if (slot < 0)
                                slot = 7;
                        }
                        setShip(i, shipSlot[i], slot, (byte) 0);
                    }
                }
                // Choose ships that fire next
                byte i = (byte) (Math.abs(random.nextInt() % 8));

                // Positive values walk forward, zero and negative walk backward. Starting at a
                // random ship and direction changes which ship gets the first free colour.
                int dir = (random.nextInt() > 0) ? 1 : -1;
                for (byte x = 0; x < 8; x++) {
                    // A ship may shoot only if it is enabled, its start point is allowed by
                    // allowedMask, that point is below 8 (8 and 9 are the respawn start points),
                    // and it is not exploding.
                    if (((shipMask & (1 << i)) != 0) && ((1 << shipType[i] & allowedMask) != 0) && (shipType[i] < 8) && (shipState[i] == 0))    // 0 is not destroyed
                    {
                        // Draws a colour 0..2 from the low 16 bits, then steps forward to the next
                        // colour allowed by speedIndex. Example: speedIndex 5 allows colours 0 and
                        // 2, so a draw of 1 becomes 2.
                        byte cl = (byte) ((random.nextInt() & 0xffff) % 3);
                        while ((speedIndex & (1 << cl)) == 0)// only colors allowed in this round
                            cl = (byte) ((byte) (cl + 1) % 3);
                        if ((random.nextInt() % 100) < missChance) {
                            if ((usedColors & (1 << cl)) == 0) // one shot per color at a time
                            {
                                // Stored as colour + 1 so that 0 can mean no shot.
                                shipPendingColor[i] = (byte) (cl + 1);
                                usedColors |= (1 << cl);
                            }
                        }
                    }
                    j = i + dir;
                    if (j < 0)
                        j = 7;
                    i = (byte) (j % 8);
                }
                // Move one ship back onto its own path point if no other ship is heading there
                if (realign) {
                    // The labelled break stops after the first ship moved back, so at most one
                    // ship realigns per cycle.
                    outer:
                    for (byte shipNum = 0; shipNum < 8; shipNum++) {
                        // find enabled ship that is in correct state
                        if (((shipMask & (1 << shipNum)) != 0) && (shipState[shipNum] == 0)) {
                            // This local shadows the field: the ship's start point becomes both
                            // its start and its target in setShip, so it stays put for this move.
                            byte shipType = this.shipType[shipNum];
                            // check no other ship is using that slot already
                            boolean positionFree = true;
                            for (byte shipNum2 = 0; shipNum2 < 8; shipNum2++) {
                                if (((shipMask & (1 << shipNum2)) != 0) && (shipSlot[shipNum2] == shipType)) {
                                    positionFree = false;
                                    break;
                                }
                            }
                            if (positionFree) {

                                setShip(shipNum, shipType, shipType, (byte) 0);
                                break outer;
                            }
                        }
                    }
                }

                // *** CHECK FOR DEAD AND DYING SHIPS SO THAT THEY CAN BE REPLACED

                for (i = 0; i < 8; i++) {
                    // State 3 ships are respawned at once. They start from type 8 or 9, chosen by
                    // the waypointCoords x of index i against 64, and head for the first slot no
                    // enabled ship targets.
                    if (((shipMask & (1 << i)) != 0) && (shipState[i] == 3)) {
                        shipExplodeFrame[i] = 0;
                        byte newShip = findFreeSlot();
                        setShip(i, (byte) (waypointCoords[i << 1] < 64 ? 8 : 9), newShip, (byte) 0);    // free path #
                    }
                }
                // Once tick / 10 reaches bonusTimer, the first disabled slot is enabled, entering
                // at point 8 and heading for a free slot. Setting bonusTimer to 127 allows only
                // one such ship per round; with no disabled slot, the test repeats next cycle.
                if (((tick / 10) >= bonusTimer) && (bonusTimer != 127)) {
                    byte freeSlot = findFreeSlot();
                    int type = 8;
                    for (i = 0; i < 8; i++) {
                        if ((shipMask & (1 << i)) == 0) {
                            setShip(i, (byte) type, freeSlot, (byte) 0);
                            shipMask |= (1 << i);
                            bonusTimer = 127;
                            break;
                        }
                    }
                }

            }

            updateLasers();

            // Example: roundLength 30 ends the round at tick 310 or later, on the first update
            // with no lasers in flight.
            if ((roundType == 0) && ((tick / 10) > roundLength)) {
                missChance = 0;
                if (activeLasers == 0) {
                    endRound();
                }

            }
        }
        // Positions 8 and above mean no key is held, so idleTimer only runs while a real position
        // is targeted.
        if (targetIndex < 8)
            idleTimer++;
        if (gameState == 2) {
            // demo: target the first laser that has travelled far enough
            if (tick >= 20) {
                for (byte i = 0; i < 16; i++) {
                    // The demo targets the first laser in flight that has travelled more than 11
                    // updates and has not been deflected.
                    if (((activeLasers & (1 << i)) != 0) && (laserTravel[i] > 11) && (!laserDeflected[i])) {
                        targetIndex = laserOrigin[i];
                        if (laserOrigin[i] == 0) {
                            idleTimer = 0;
                            missChance = 0;
                        }
                        break;
                    }
                }
            }
            // After 130 ticks the demo frees the play images, reloads the menu text and shows the
            // second intro screen.
            if (tick > 130) {
                gameState = 1;
                introStep++;
                loadImageSet((byte) 0, false);
                loadMenus(true);
                currentMenu = sideMenus[1];
            }
        }
    }

    /**
     * Bonus round update. Ships stay on their own points (state 2) while subState runs the phases:
     * wait 20 ticks, flash each sequence entry, wait for the player's inputs and fire one laser
     * per step from that step's ship, wait for the laser to finish, count ammo up, then go on. A
     * step scores when the recorded input equals the laser's origin at its hit count.
     */
    public void updateBonus() {
        // Keys are read only in the input and laser phases.
        if ((subState == 2) || (subState == 3)) readKeys();
        // During the award and end phases ships and lasers stand still.
        if ((subState != 5) && (subState != 6)) {
            // Moves all ships that exist
            for (byte i = 0; i < 8; i++) {
                if ((shipMask & (1 << i)) != 0)
                    moveShip(i);
            }
            moveAccumulator += moveStep;
            updateLasers();
        }

        if (subState == 0) {
            if (tick >= 20) {
                tick = 0;
                subState = 1;
                roundStep = 0;
                // starts by flashing first ship
                hitFlash[sequence[2 + roundStep]] = 8;
            }
        }
        // displaying sequence...
        else if (subState == 1) {
            // The next flash starts once the current one has counted down and tick has passed 2.
            // moveShip resets tick when a flash ends, so there is a pause of three updates between
            // flashes.
            if ((tick > 2) && (hitFlash[sequence[2 + roundStep]] == 0)) {
                if (roundStep < sequence[1] - 1) {
                    roundStep++;
                    hitFlash[sequence[2 + roundStep]] = 8;
                } else {
                    roundStep = 0;
                    subState = 2;
                }
            }
        } else if (subState == 5) {
            targetIndex = 9;
            // slowly add on ammo for each correct shots.
            if ((ammo[activePlayer] < targetHits) && ((tick % 3) == 0)) ammo[activePlayer]++;
            else if (ammo[activePlayer] >= targetHits) {
                subState = 6;
                tick = 0;
                targetIndex = 8;
            }

        } else if (subState == 6) {
            if (playerMode == 0) {
                // Percent of correct steps, since sequence.length - 2 equals sequence[1]. Only the
                // single-player path leaves the bonus round here.
                loadSummaryLabel((byte) ((totalHits * 100) / ((sequence.length - 2))));
                gameState = 12;
                tick = 0;
                roundNumber++;
                startRound(roundNumber);
            }
        }
        // in shooting phase, must press correct number...
        else if (subState == 2) {
            // The laser for a step fires once an input for that step exists, and targetIndex is
            // set to the recorded input so updateLasers can test it.
            if ((hitCount >= roundStep) && (roundStep < sequence[1]) && (recordedInputs[roundStep] != -1)) {
                targetIndex = recordedInputs[roundStep];
                fireLaser(shipType[sequence[2 + roundStep]], (byte) 2);
                subState = 3;

            } else {
                targetIndex = 8;
                idleTimer = 0;
            }
            if (roundStep >= sequence[1]) {
                // Ammo is refilled toward 11 by the share of correct steps. Example: ammo 5 and
                // 50% gives (6 × 50) / 100 + 5 = 8, counted up one unit every third tick.
                byte percent = (byte) ((totalHits * 100) / ((sequence.length - 2)));
                targetHits = ((11 - ammo[activePlayer]) * percent) / 100;
                targetHits += ammo[activePlayer];
                subState = 5;
                tick = 0;
            } else if (hitCount < roundStep) {
                hitCount = roundStep;
                subState = 2;
                targetIndex = 8;
            }
        } else if (subState == 3) {
            // The next step waits until the current laser has finished.
            if (activeLasers == 0) subState = 2;
        }
        if (targetIndex < 8)
            idleTimer++;
    }

    /**
     * Moves each laser in flight and settles its end. While inbound, a laser whose origin equals
     * targetIndex is caught only when laserTravel equals its deflectTicks entry. If idleTimer is
     * under 2 the laser turns back to its origin point; otherwise, in the main round, it is
     * absorbed with a spark. At the end of its leg, a returned laser explodes any main round ship
     * within 10 pixels on both axes. An inbound laser that reaches the player costs one ammo in
     * the main round and advances roundStep in the bonus round.
     */
    public void updateLasers() {
        for (byte i = 0; i < 16; i++) {
            if ((activeLasers & (1 << i)) != 0) {
                if (laserProgress[i] < 256) {
                    if (laserOrigin[i] >= 8)
                        System.out.println("Invalid laser!! - org = " + laserOrigin[i]);
                    if ((targetIndex == laserOrigin[i]) && (laserDeflected[i] == false)) {
                        byte size = deflectTicks[laserColor[i]][laserOrigin[i]];
                        // The hit window is a single update. laserTravel grows by one each update
                        // and must equal deflectTicks for this colour and origin exactly while the
                        // target key is already held.
                        if (laserTravel[i] == size) {
                            // If in a timely fashion
                            playSound(2, false); //hit
                            totalHits++;
                            streak++;
                            if (bestStreak < streak)
                                bestStreak = streak;
                            // idleTimer is 0 or 1 only when the key went down in this update or
                            // the one before, since it is reset on the press and raised at the end
                            // of each update.
                            if (idleTimer < 2) {
                                laserDeflected[i] = true;
                                perfectHits++;
                            } else if (roundType == 0) {
                                // A late but held key absorbs the laser and starts a spark at the
                                // target position in the first of five free spark slots.
                                laserDeflected[i] = false;
                                for (byte s = 0; s < 5; s++) {
                                    if ((sparkSlots[0] & (1 << s)) == 0) {
                                        sparkSlots[1 + (s << 1)] = targetIndex;
                                        sparkSlots[1 + (s << 1) + 1] = 0; // 1st frame
                                        sparkSlots[0] ^= 1 << s;
                                        break;
                                    }
                                }
                            }
                            // In the bonus round every hit sends the laser back and completes the
                            // step.
                            if (roundType == 1) {
                                laserDeflected[i] = true;
                                roundStep++;
                            }
                            // The return leg starts at the current head and ends at the origin
                            // path point, with progress starting again from 0.
                            if (laserDeflected[i] == true) {
                                laserFromX[i] = laserStartX[i];
                                laserFromY[i] = laserStartY[i];
                                laserTargetX[i] = waypointCoords[laserOrigin[i] << 1];
                                laserTargetY[i] = waypointCoords[(laserOrigin[i] << 1) + 1];
                                laserProgress[i] = 0;
                            } else
                                activeLasers ^= (1 << i);
                        }
                    }
                    // Moving laser
                    int targetValue = laserFromX[i] << 8;
                    // Linear blend in 8.8 fixed point. Example: from x 20 to 64 at progress 128
                    // gives 8192 + 2560 = 10752, and 10752 >> 8 = 42, the midpoint.
                    laserFixedX[i] = (((laserTargetX[i] << 8) * laserProgress[i]) >> 8) + ((256 - laserProgress[i]) * targetValue >> 8);
                    targetValue = laserFromY[i] << 8;
                    laserFixedY[i] = (((laserTargetY[i] << 8) * laserProgress[i]) >> 8) + ((256 - laserProgress[i]) * targetValue >> 8);
                    laserTravel[i]++;
                    // The step per update depends on colour, so laserSpeeds sets how many updates
                    // a path takes. For example, a step of 16 arrives after 16 updates.
                    laserProgress[i] += laserSpeeds[laserColor[i]];
                    // The old head is kept so paint can draw a short trail.
                    laserPrevX[i] = laserStartX[i];
                    laserPrevY[i] = laserStartY[i];
                    laserStartX[i] = (laserFixedX[i] >> 8);
                    laserStartY[i] = (laserFixedY[i] >> 8);
                } else {
                    // Collision checker
                    if ((laserTargetX[i] != 64) || (laserTargetY[i] != 67))  // target is not the player position
                    {
                        // Only returned lasers get here, since inbound ones end at (64, 67).
                        for (byte shipNum = 0; shipNum < 8; shipNum++) {
                            if ((shipMask & (1 << shipNum)) != 0) {
                                int diffX = Math.abs(shipX[shipNum] - laserTargetX[i]);
                                int diffY = Math.abs(shipY[shipNum] - laserTargetY[i]);
                                if ((diffX < 10) && (diffY < 10) && (roundType == 0)) {
                                    // State 1 makes moveShip play the explosion and drift the ship
                                    // off screen, after which updatePlay respawns it.
                                    shipState[shipNum] = 1;
                                    shipExplodeFrame[shipNum] = 10;
                                    missCount++;
                                    playSound(6, false); //enemy hit
                                }
                            }
                        }
                    } else if (roundType == 0) {
                        checkCooldown(100);

                        // The last unit of ammo plays a different sound and ends the round at
                        // once.
                        ammo[activePlayer]--;
                        if (ammo[activePlayer] > 0)
                            playSound(4, false); //drop
                        else
                            playSound(5, false); //drop_last

                        streak = 0;
                        if (ammo[activePlayer] <= 0) {
                            endRound();
                        }
                    } else {
                        roundStep++;
                    }
                    // Frees the slot whatever the outcome.
                    activeLasers ^= (1 << i);
                    if ((roundType == 1) && (subState == 6))
                        shipMask = 0; // gets rid of spacecraft when all shots are fired!
                }
            }
        }
    }

    /**
     * Moves one ship for the current accumulator and runs its effects. hitFlash counts down; a
     * moving ship blends from its start point (shipType) toward shipFixedX/Y while the accumulator
     * is below 256; an exploding ship animates and drifts off screen. Example: start x 20, target
     * x 100, accumulator 64 gives (3840 + 6400) >> 8 = 40, a quarter of the way.
     */
    public void moveShip(byte shipNum) {
        if (hitFlash[shipNum] > 0) {
            hitFlash[shipNum]--;
            // In the flash phase, the end of a flash restarts tick, so updateBonus waits a few
            // updates before flashing the next ship.
            if ((hitFlash[shipNum] == 0) && (subState == 1))
                tick = 0;
        }
        // At 256 and above the ship holds its last position until setShip gives it a new move.
        if (moveAccumulator < 256) {
            // change shipX / Y values if not exploding. Otherwise, don't.
            if (shipState[shipNum] == 0) {
                int targetValue = waypointCoords[shipType[shipNum] << 1] << 8;
                shipX[shipNum] = ((((256 - moveAccumulator) * targetValue) >> 8) + ((moveAccumulator * shipFixedX[shipNum]) >> 8)) >> 8;
                targetValue = waypointCoords[(shipType[shipNum] << 1) + 1] << 8;
                shipY[shipNum] = ((((256 - moveAccumulator) * targetValue) >> 8) + ((moveAccumulator * shipFixedY[shipNum]) >> 8)) >> 8;
            }
        }

        if (shipState[shipNum] == 1) // destruction cycle
        {
            // Eight explosion frames repeat. The ship moves 2 pixels per update toward the nearer
            // side: left of x 64 until it passes -10, otherwise right until it reaches 138. It
            // then enters state 3 to wait for respawn.
            shipExplodeFrame[shipNum] = (byte) ((shipExplodeFrame[shipNum] + 1) % 8);
            if (shipX[shipNum] < 64) // left side
            {
                if (shipX[shipNum] > -10)
                    shipX[shipNum] -= 2;
                else
                    shipState[shipNum] = 3;
            } else if (shipX[shipNum] < 138) // right side
                shipX[shipNum] += 2;
            else
                shipState[shipNum] = 3;
        }
    }

    /**
     * Prepares a single-player game from scratch; the two-player branch of the menu sets
     * playerMode itself.
     */
    public void resetRoundStats() {

        playerMode = 0;
        roundType = 0;
        tick = 0;
        scores[0] = 0;
        scores[1] = 0;

    }

    /**
     * Sets up a main round from one roundTable row. It then enables one ship per set bit of
     * activeMask, packing them into ship slots 0 upward. Each ship starts on the path point of its
     * bit and heads one point forward on even rounds or back on odd ones, matching moveDirection =
     * number % 2. resetState then clears the round counters.
     */
    public void startRound(int number) {
        moveDirection = (byte) (number % 2);
        shotCountdown = 0;
        int bonus = 0;
        roundType = 0;


        // rSpeed picks the roundTable row: the round number, plus 8 for player 2 starting a
        // single-player game, or plus 4 in two-player mode. Rows stop at 19 and the excess becomes
        // bonus. Example: round 17 in two-player gives 21, so row 19 with bonus 2.
        int rSpeed = number;

        if (playerMode == 0) // Single player mode
        {
            if (turnPlayer == 1) rSpeed += 8;
        } else {
            rSpeed += 4;
        }
        if (rSpeed >= 20) {
            bonus = rSpeed + 1 - 20;
            rSpeed = 19;

        }
        // The demo uses its own row.
        if (number == 2000) rSpeed = 20;
        allowedMask = roundTable[rSpeed][0];
        activeMask = roundTable[rSpeed][1];
        roundLength = roundTable[rSpeed][2];
        speedIndex = roundTable[rSpeed][3];
        bonusTimer = roundTable[rSpeed][4];
        missChance = roundTable[rSpeed][5];
        roundSpeed = roundTable[rSpeed][6];

        // Rows past the table get harder instead: roundSpeed falls by half the excess, with a
        // floor of 5, the round lasts 100 + excess, and an excess above 3 allows all three
        // colours. Example: excess 2 gives roundSpeed one lower and roundLength 102.
        if ((bonus > 0) && (number != 2000)) {
            roundSpeed -= bonus / 2;
            if (roundSpeed < 5) roundSpeed = 5;

            roundLength = (byte) (100 + bonus);
            // From an excess of 28, 100 + excess no longer fits in a byte and wraps negative, so
            // 127 is used.
            if (roundLength < 100) roundLength = 127; // cap at 127
            System.out.println("New roundlength = " + roundLength);
            if (bonus > 3) speedIndex = 7;
        }

        // Integer division. Example: roundSpeed 8 gives 32 per update, and roundSpeed 5 gives 51.
        moveScale = 256 / roundSpeed;
        byte index = 0;
        shipMask = 0;
        for (byte i = 0; i < 8; i++) {
            if ((activeMask & (1 << i)) != 0) {
                shipMask |= (1 << index);
                if (number % 2 == 0)
                    setShip(index++, i, (byte) ((i + 1) % 8), (byte) 0);
                else {
                    int j = i - 1;
                    if (j < 0) j = 7;
                    setShip(index++, i, (byte) j, (byte) 0);
                }
            }
        }
        // Also sets resumeState to 99 and reseeds the generator from the clock.
        resetState();
        System.gc();
    }

    /**
     * Builds a bonus round. sequence[0] is a position mask; with 0xAA the bits for points 1, 3, 5
     * and 7 put four stationary ships on their own points. sequence[1] is the length, round number
     * + 4, and entries from index 2 are random indexes of those ships. roundType is set before
     * resetState so that targetIndex starts at 8.
     */
    public void startBonusRound(int number) {
        moveScale = 12;
        roundType = 1;
        resetState();
        // Example: after round 0 the sequence has 4 flashes, after round 3 it has 7.
        number += 4;
        sequence = new byte[2 + number];
        sequence[0] = (byte) 0xAA;
        sequence[1] = (byte) number;
        shipMask = 0;
        byte count = 0;
        for (byte i = 0; i < 8; i++) {
            if ((sequence[0] & (1 << i)) != 0) {
                shipMask |= (1 << count);
                setShip(count++, i, i, (byte) 2);
            }
        }
        for (byte i = 0; i < number; i++) {
            // generates random sequence of spacecraft
            byte v = (byte) Math.abs(random.nextInt() % count);
            // Math.abs of a remainder by count gives a ship index from 0 to count - 1.
            sequence[i + 2] = v;
        }

        for (byte i = 0; i < number; i++) {
        }
        recordedInputs = null;
        // Every step starts unanswered.
        recordedInputs = new byte[sequence[1]];
        for (byte i = 0; i < sequence[1]; i++)
            recordedInputs[i] = -1;
        hitCount = 0;
        subState = 0;
        System.gc();
    }

    // draws laser and key sprites
    public void drawClipped(Graphics g, Image image, int x, int y, int sX, int sY, int w, int h) {
        // Saves the clip, narrows it to w x h at (x, y), and draws the sheet shifted by (sX, sY)
        // so only that cell shows. It then restores the clip.
        int cX = g.getClipX(), cY = g.getClipY();
        int cW = g.getClipWidth(), cH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(image, x - sX, y - sY, Graphics.TOP | Graphics.LEFT);
        g.setClip(cX, cY, cW, cH);
    }

    /**
     * Acts on the selected item of currentPage. Clears all highlights, then either changes page
     * and highlights newIndex, or starts play and returns. newIndex defaults to 1; going back to
     * the main page adds newPage, giving item 2 when there is no saved game, because item 1 is
     * hidden then.
     */
    public void selectMenuItem() {
        for (int i = 0; i < menuLengths[currentPage]; i++)
            menus[currentPage][i].setHighlighted(false);
        byte newIndex = 1;
        int newPage = hasSavedGame ? 0 : 1;

        switch (currentPage) {
            // Main menu
            case 0: {
                // Continue: loads the save, frees the menu text and marks the save as used before
                // loading. State 7 then resumes through resumeState.
                if ((selectedIndex == 1) && (hasSavedGame)) {
                    loadGame();
                    loadMenus(false);
                    hasSavedGame = false;
                    saveSettings();
                    gameState = 7;
                    return;
                }
                else if (selectedIndex == 2) {
                    currentPage = 7;
                }
                else if (selectedIndex == 3) {
                    currentPage = 1;
                }
                else if (selectedIndex == 4) {
                    currentPage = 2;
                }
                else if (selectedIndex == 5) {
                    currentPage = 3;
                } else if (selectedIndex == 6) //Exit
                {
                    midlet.exit();
                }
                break;
            }

            //settings
            case 1: {
                // The label is replaced before musicOn flips, and the new setting is stored right
                // away.
                if (selectedIndex == 1) {
                    if (musicOn)
                        menus[currentPage][1] = loadLabel(8, true);
                    else
                        menus[currentPage][1] = loadLabel(7, true);
                    musicOn = !musicOn;
                } else if (selectedIndex == 2) {
                    newIndex = 2;
                } else if (selectedIndex == 3) {
                    currentPage = parentMenus[currentPage];
                    newIndex += newPage;
                }
                saveSettings();
                System.gc();

                break;
            }


            case 2:
                currentPage = parentMenus[currentPage];
                newIndex += newPage;
                break;
            case 3:

                if (selectedIndex == 1) {
                    introStep = 0;
                    gameState = 1;
                    currentMenu = sideMenus[0];
                }
                else if (selectedIndex == 2) {
                    gameState = 3;
                    currentMenu = optionsMenu;
                }
                else if (selectedIndex == 3) {
                    gameState = 4;
                    currentMenu = helpMenu;
                }
                else if (selectedIndex == 4) {
                    currentPage = parentMenus[currentPage];
                    newIndex += newPage;
                }

                break;
            case 4:
                currentPage = parentMenus[currentPage];
                break;
            case 7: {
                // one player game
                if (selectedIndex == 1) {
                    // Both players start with 11 ammo, the number the score bar is laid out for.
                    // resumeState 99 makes state 7 show the round start.
                    resetRoundStats();
                    currentPage = 8;
                    ammo[0] = 11;
                    ammo[1] = 11;
                    roundNumber = 0;
                    savedTick = 0;
                    resumeState = 99;
                }

                // two player game
                else if (selectedIndex == 2) {
                    // Scores are not cleared on this path.
                    roundNumber = 0;
                    playerMode = 1;
                    ammo[0] = 11;
                    ammo[1] = 11;
                    currentPage = 8;
                    savedTick = 0;
                    resumeState = 99;
                }
                else if (selectedIndex == 3) {
                    currentPage = 0;
                    newIndex += newPage;
                }
                break;
            }
            case 8:
            case 9:
                // Items other than 1 and 2 go back to the parent page.
                if ((selectedIndex != 1) && (selectedIndex != 2)) {
                    currentPage = parentMenus[currentPage];
                    break;
                }
                hasSavedGame = false;
                saveSettings();
                // Item 1 starts with player 0 and item 2 with player 1. The starting player is
                // kept as turnPlayer for two-player turns and replays.
                activePlayer = (byte) (selectedIndex - 1);
                turnPlayer = activePlayer;
                startRound(roundNumber);
                loadMenus(false);
                gameState = 7;
                pendingState = 5;
                tick = 0;
                return;
            default:
                break;
        }
        // Clears the select keys so the next update does not select again.
        midlet.keyStates[5] = false;
        midlet.keyStates[12] = false;
        try {
            Thread.sleep(20);
        } catch (Exception e) {
        }
        selectedIndex = newIndex;
        menus[currentPage][selectedIndex].setHighlighted(true);
    }

    public void readKeys() {
        // Keys 1..9 except 5 map through keyToPosition. Releasing the current target's key drops
        // targetIndex to 8 in the main round; in bonus rounds updateBonus controls it.
        for (byte i = 1; i <= 9; i++) {
            if (i != 5) {
                if (midlet.keyStates[i] == true)
                    selectTarget(i);
                else if ((targetIndex == keyToPosition[i]) && (roundType != 1)) {
                    targetIndex = 8;
                }
            }
        }
    }

    /**
     * Takes the first free of 16 slots and aims it from 4 pixels below the origin path point
     * toward the player at (64, 67). If all slots are busy only the sound plays. The colour bit is
     * added to usedColors.
     */
    public void fireLaser(byte oShip, byte color) {
        playSound(3, false); //fire
        for (byte i = 0; i < 16; i++)
            if ((activeLasers & (1 << i)) == 0) {
                // The origin point index doubles as the waypointCoords pair index, as in setShip.
                laserStartX[i] = waypointCoords[oShip << 1];
                laserStartY[i] = waypointCoords[(oShip << 1) + 1] + 4;
                laserPrevX[i] = laserStartX[i];
                laserPrevY[i] = laserStartY[i];
                laserFromX[i] = laserStartX[i];
                laserFromY[i] = laserStartY[i];
                laserTargetX[i] = 64;
                laserTargetY[i] = 67;
                laserColor[i] = color;
                if (laserColor[i] < 0) laserColor[i] = (byte) -laserColor[i];
                laserFixedX[i] = (laserStartX[i] << 8);
                laserFixedY[i] = (laserStartY[i] << 8);
                laserProgress[i] = 0;
                laserOrigin[i] = oShip;
                laserTravel[i] = 0;
                laserDeflected[i] = false;
                activeLasers ^= (1 << i);
                shotsFired++;
                usedColors |= 1 << color;
                return;
            }
    }

    /**
     * Frees both play image sets, reloads the menu text and images, returns to the main page and
     * stores the settings, including any new high score.
     */
    public void resetGame() {
        loadImageSet((byte) 2, false);
        loadImageSet((byte) 0, false);
        loadMenus(true);
        gameState = 0;
        currentPage = 0;
        midlet.canvas.keyLayout = 0;
        started = false;
        saveSettings();
        midlet.consumeKeys();
    }

    /**
     * Left-pads with zeros to four digits. Example: 75 writes 0, 0 at indexes 0 and 1, then copies
     * characters 0 and 1 into indexes 2 and 3; reading character 2 throws, and the catch ends the
     * copy, leaving 0075.
     */
    public void updateScoreDigits() {
        String num = Integer.toString(scores[activePlayer]);
        int ptr = 0;
        if (num.length() < 4) {
            for (byte i = 0; i < 4 - num.length(); i++) {
                scoreDigits[i] = 0;
                ++ptr;
            }
        }
        if (ptr < 4) {
            try {
                for (byte i = 0; i < 4; i++)
                    scoreDigits[ptr++] = (byte) (num.charAt(i) - '0');
            } catch (Exception e) {
            }
        }
    }

    public void checkCooldown(int cooldown) {
        if (soundOn && (Math.abs(tick - lastShotTick) >= 5)) {
            return;
        }
    }

    /**
     * Draws the frame for gameState. More than one block can apply in a frame: the play scene for
     * states 5, 8, 2 and 13, then a boxed label for 8, 9 and 10, the logo for 7, 9 and 10, scroll
     * bars for the text states, and the loading warning last. Menus and text use a 176 by 208
     * area, the play scene 128 by 128.
     */
    public void paint(Graphics g) {

        if (gameState == 12) {
            drawClearBackground(g, true);
            // Shows the portrait at index 1 - activePlayer, centred on x 70, moving with the text
            // scroll.
            g.drawImage(playerPortraits[(activePlayer == 0 ? 1 : 0)], (64 - (playerPortraits[(activePlayer == 0 ? 1 : 0)].getWidth() / 2)) + 6, offset + 5, Graphics.TOP | Graphics.LEFT);
            bigLabel.paint(g, 6, 35 + offset);
        } else if (gameState == 11) {
            drawClearBackground(g, true);
            g.drawImage(playerPortraits[0], (int) 10, (int) 15, Graphics.TOP | Graphics.LEFT);
            g.drawImage(playerPortraits[1], (int) 10, (int) 55, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString(Integer.toString(scores[turnPlayer]), 40, 25, Graphics.TOP | Graphics.LEFT);
            g.drawString(Integer.toString(scores[(turnPlayer == 0 ? 1 : 0)]), 40, 65, Graphics.TOP | Graphics.LEFT);
            currentMenu.paint(g, 4, 5);
            // The continue choice is drawn only when both players have ammo, matching the rule in
            // update.
            if ((ammo[0] > 0) && (ammo[1] > 0)) {
                fireButtons[0].animate();
                fireButtons[0].paint(g, 4, 90);
            }
            fireButtons[1].paint(g, 4, 110);
            fireButtons[1].animate();
            return;
        } else if ((gameState == 1) || (gameState == 3) || (gameState == 4)) {
            drawBackground(g, true);
            // The text is shifted down 2 pixels and scrolled by offset.
            g.translate(0, 2);
            currentMenu.paint(g, 12, offset);
            g.translate(0, -2);
        }
        if (gameState == 0) {
            int offsetY = 0;

            drawBackground(g, true);

            g.translate(25, 20);
            // DRAWS MENU
            for (int j = 1; j < menuLengths[currentPage]; j++) {
                // Pages 8 and 2 draw two side panels instead of a list, swapped by the selection.
                // Page 8 shows a mode label; page 2 shows the selected player's high score. The
                // loop stops after this, so no other items are drawn.
                if (((currentPage == 8) || (currentPage == 2)) && (j != 0)) {
                    g.translate(-25, 0);
                    g.setColor(0xffffff);
                    int y3 = offset + 10 + 100;
                    int xOffset = 51;
                    // draw left and right scorepanels
                    if (selectedIndex == 2) {
                        g.drawImage(leftPanels[1], 128 - xOffset, 35, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(rightPanels[0], 0, 60, Graphics.TOP | Graphics.LEFT);
                        g.translate(20, 20);
                        if (currentPage == 8) {
                            if (playerMode == 0)
                                menus[currentPage][4].paint(g, 4, y3);
                            else
                                playerLabel.paint(g, 4, y3);
                        } else
                            g.drawString(Integer.toString(highScore1), 54, y3, Graphics.TOP | Graphics.LEFT);

                        g.translate(-20, -20);
                    } else {
                        g.drawImage(rightPanels[1], 0, 60, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(leftPanels[0], 128 - xOffset, 35, Graphics.TOP | Graphics.LEFT);
                        g.translate(20, 20);
                        if (currentPage == 8) {
                            if (playerMode == 0)
                                menus[currentPage][3].paint(g, 4, y3);
                            else
                                playerLabel.paint(g, 4, y3);
                        } else
                            g.drawString(Integer.toString(highScore0), 54, y3, Graphics.TOP | Graphics.LEFT);
                        g.translate(-20, -20);

                    }
                    g.translate(25, 0);
                    break;
                } else {
                    // Each item takes 20 pixels, plus 3 for each unit by which lineStarts.length -
                    // 2 exceeds 1.
                    int endLines = menus[currentPage][j].lineStarts.length - 2;

                    // Without a saved game the main page hides item 1, and the items after it move
                    // up.
                    if ((currentPage != 0) || (j != 1) || (hasSavedGame)) {
                        menus[currentPage][j].paint(g, 4, offset + 30 + offsetY);
                        offsetY += 20;
                        if (endLines > 1)
                            offsetY += (endLines - 1) * 3;
                    }
                }
            }

            g.translate(-25, -20);
            g.setColor(0x000000);
            // Clears a black strip under the header so scrolled items do not show through.
            g.fillRect(0, 0, 128, 20);

            g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(footerImage, 0, 208 - footerImage.getHeight(), Graphics.TOP | Graphics.LEFT);

        } else if ((gameState == 5) || (gameState == 8) || (gameState == 2) || (gameState == 13)) {

            // x, y pairs of the eight key boxes shown in the demo; digitNums gives the character
            // drawn in each box.
            int[] keyPositions = {27, 40, 60, 31, 90, 40, 105, 70, 92, 101, 60, 109, 24, 98, 20, 70};
            g.drawImage(backdropImage, -24, -33, Graphics.TOP | Graphics.LEFT);
            g.translate(-1, 12);
            byte i;

            char[] digitNums = {'1', 'D', '0', '9', '7', '5', '4', '2'};

            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            // While a laser is inbound, its origin's lower pipe image is drawn. The upper one
            // appears from 2 updates before the hit count onward. Example: hit count 14 shows it
            // from travel 12.
            for (i = 0; i < 16; i++) {
                if (((activeLasers & (1 << i)) != 0) && (!laserDeflected[i])) {
                    byte lSize = deflectTicks[laserColor[i]][laserOrigin[i]];
                    g.drawImage(laserImagesB[laserOrigin[i]], pipeBottomX[laserOrigin[i]], pipeBottomY[laserOrigin[i]], Graphics.TOP | Graphics.LEFT);
                    int diff = lSize - laserTravel[i];
                    if (diff < 3)
                        g.drawImage(laserImagesA[laserOrigin[i]], pipeTopX[laserOrigin[i]], pipeTopY[laserOrigin[i]], Graphics.TOP | Graphics.LEFT);
                }
            }

            // Draw Keys
            if (gameState == 2) {
                for (i = 0; i < 8; i++) {
                    if (targetIndex == i)
                        g.setColor(0xffff00);
                    else
                        g.setColor(0x000000);
                    g.fillRect(keyPositions[2 * i], keyPositions[1 + (2 * i)], 13, 13);
                    if (targetIndex == i)
                        g.setColor(0x000000);
                    else
                        g.setColor(0xffffff);
                    g.drawChar(digitNums[i], keyPositions[2 * i] + 2, keyPositions[1 + (2 * i)] + 2, Graphics.TOP | Graphics.LEFT);

                }
            }
            // BONUS ROUND: light up the ships of the sequence while it is shown
            if ((roundType == 1) && (subState == 1)) {
                for (i = 0; i < 8; i++) {
                    if (((shipMask & (1 << i)) != 0) && (hitFlash[i] > 0)) {
                        g.drawImage(laserImagesB[shipType[i]], pipeBottomX[shipType[i]], pipeBottomY[shipType[i]], Graphics.TOP | Graphics.LEFT);
                        g.drawImage(laserImagesA[shipType[i]], pipeTopX[shipType[i]], pipeTopY[shipType[i]], Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            if (gameState != 6) {
                g.translate(0, -20);
                g.drawImage(playerPortraits[activePlayer], 0, 0, Graphics.TOP | Graphics.LEFT);

                g.drawImage(scoreFrame, 24, 0, Graphics.TOP | Graphics.LEFT);
                // The fill is visible only right of 24 + 10 × (ammo - 1): at 11 ammo from x 124,
                // at 1 ammo from x 24, so it grows as ammo is lost.
                g.setClip(24 + (10 * (ammo[activePlayer] - 1)), 0, 128, 20);
                g.drawImage(scoreFill, 24, 0, Graphics.TOP | Graphics.LEFT);

                g.translate(0, 20);
                // Resets the clip to the play area for the sprites that follow.
                g.setClip(0, 0, 128, 128);
                // shipImages has 11 entries indexed by targetIndex 0..10, and targetOffsets holds an x,
                // y offset pair per index for each player.
                g.drawImage(shipImages[targetIndex], 39 + targetOffsets[activePlayer][targetIndex * 2], 39 + targetOffsets[activePlayer][1 + (targetIndex * 2)], Graphics.TOP | Graphics.LEFT);
                // Get ready: three vertical lines grow 2 pixels per tick up to 20, in the active
                // player's colours (player 0 uses colors2). The outer lines end one pixel short.
                if (gameState == 13) {
                    int[] colors1 = {0x455F87, 0xffffff, 0x4480CF};
                    int[] colors2 = {0x44D64C, 0xffffff, 0x7FF82B};
                    int[][] colors = {colors2, colors1};
                    int height;
                    if (tick < 10)
                        height = tick * 2;
                    else
                        height = 20;
                    int x2 = 39 + targetOffsets[activePlayer][targetIndex * 2];
                    int y2 = 39 + targetOffsets[activePlayer][1 + (targetIndex * 2)] + 8;
                    for (byte index = 0; index < 3; index++) {
                        g.setColor(colors[activePlayer][index]);
                        g.drawLine(x2 + index, y2, x2 + index, y2 - height + (index != 1 ? 1 : 0));
                    }

                }
            }
            for (i = 0; i < 8; i++) {
                if ((shipMask & (1 << i)) != 0) {
                    // An intact ship draws a 9 × 9 cell of smallExplosion. When it has a shot
                    // pending, the cell steps through frames 0 to 3 as shotCountdown goes from 4
                    // to 1. An exploding ship draws 16 × 16 frames of largeExplosion, 2 pixels up
                    // and left.
                    if (shipExplodeFrame[i] == 0) {
                        int xOffset = 0;
                        if ((shotCountdown > 0) && (shipPendingColor[i] > 0))
                            xOffset = 4 - shotCountdown;
                        g.setClip(shipX[i], shipY[i], 9, 9);
                        g.drawImage(smallExplosion, shipX[i] - (9 * xOffset), shipY[i], Graphics.TOP | Graphics.LEFT);
                        g.setClip(-50, -50, 350, 350);
                    } else {
                        g.setClip(shipX[i], shipY[i], 16, 16);
                        g.drawImage(largeExplosion, shipX[i] - (shipExplodeFrame[i] * 16) - 2, shipY[i] - 2, Graphics.TOP | Graphics.LEFT);
                        g.setClip(-50, -50, 350, 350);
                    }

                }
            }
            for (i = 0; i < 16; i++) {
                if ((activeLasers & (1 << i)) != 0) {
                    // Each laser is two parallel one-pixel lines from head to previous head, with
                    // 2 × 2 dots at both ends.
                    g.setColor(laserColors[laserColor[i]]);
                    g.drawLine(laserStartX[i], laserStartY[i], laserPrevX[i], laserPrevY[i]);
                    g.drawLine(laserStartX[i] + 1, laserStartY[i] + 1, laserPrevX[i] + 1, laserPrevY[i] + 1);

                    g.fillRect(laserStartX[i], laserStartY[i], 2, 2);
                    g.fillRect(laserPrevX[i], laserPrevY[i], 2, 2);
                }
            }

            // draws the first active spark and advances its frame
            byte step = 0;
            while (step < 5) {
                if ((sparkSlots[0] & (1 << step)) != 0) {
                    int x = sparkPositions[sparkSlots[1 + (step << 1)] << 1];
                    int y = sparkPositions[(sparkSlots[1 + (step << 1)] << 1) + 1];
                    byte frame = sparkSlots[1 + (step << 1) + 1];
                    g.setClip(x, y, 5, 5);
                    g.drawImage(sparkImage, x - (frame * 5), y, Graphics.TOP | Graphics.LEFT);
                    // A spark shows frames 0 to 3 across four paints, then frees its slot. Only
                    // the first active spark is drawn and advanced per paint.
                    if (++(sparkSlots[1 + (step << 1) + 1]) > 3) {
                        sparkSlots[0] ^= (1 << step);
                    }
                    g.setClip(0, 0, 200, 208);
                    break;
                }
                step++;
            }

            g.translate(1, -12);
        } else if (gameState == 6) {
            drawSummary(g);
        }

        // round start and bonus transition screens
        if ((gameState == 9) || (gameState == 10)) {
            drawLogo(g);
            g.drawImage(playerPortraits[activePlayer], 53, 42, Graphics.TOP | Graphics.LEFT);
            WrappedText labels[] = {playerLabel, opponentLabel};
            // In two-player mode playerLabel marks the player who shot first and opponentLabel the
            // other.
            if (playerMode == 1)
                labels[(turnPlayer == activePlayer ? 0 : 1)].paint(g, 4, 30);

            if (gameState == 9) {
                overLabel.paint(g, 4, 113);
            }
        }
        if ((gameState == 7)) drawLogo(g);

        // The label box sits over the middle of the screen, 120 × 20 at (4, 74).
        if ((gameState == 8) || (gameState == 9) || (gameState == 10)) {
            g.setColor(0x000000);
            g.fillRect(4, 74, 120, 20);
            g.setColor(0x898989);
            g.drawRect(4, 74, 120, 20);
            currentMenu.paint(g, 4, 79);

        }

        if ((gameState == 1) || (gameState == 4) || (gameState == 3) || (gameState == 12)) {
            WrappedText activeLabel = (gameState == 12) ? bigLabel : currentMenu;
            int maxHeight = (gameState == 12) ? 93 : 208;
            // Same fit test as the scrolling in update: the bottom bar shows while more text lies
            // below, and the top bar whenever the text has been scrolled.
            if ((activeLabel.lineCount * fontHeight >= maxHeight) && (Math.abs(fontHeight * activeLabel.lineCount - maxHeight) > Math.abs(offset))) {
                drawScanBar(g, false);

            }
            if (offset < 0) drawScanBar(g, true);
        }
        // Shown during the repaint that loadImageSet requests before loading.
        if (loadingSet) warningLabel.paint(g, 4, 108);

    }

    /**
     * With load true, reads all text, builds the nine menu pages from text id lists, sets the main
     * page mask and highlight according to the saved game, and builds the setting, intro, help and
     * options labels. It also loads the menu images from one resource window, but only those still
     * null, so they stay loaded across games. With load false it frees all text and switches the
     * canvas to the play key layout; no label can be built until text is loaded again.
     */
    private void loadMenus(boolean load) {
        if (load) {
            midlet.canvas.keyLayout = 0;
            loadText();
            offset = 0;

            // Each list gives the text id of every item on a page, item 0 first.
            byte mainMenu[] = {0, 35, 1, 2, 3, 4, 5};
            byte settingsMenu[] = {6, 7, 9, 30};
            byte statsMenu[] = {11, 12, 13, 30};
            byte helpPage[] = {14, 15, 16, 17, 30};
            byte readyMenu[] = {18, 19, 30};
            byte replayMenu[] = {20, 21, 30};
            byte pauseMenu[] = {22, 23, 30};
            byte modeMenu[] = {24, 25, 26, 30};
            byte demoMenu[] = {27, 28, 29, 31, 32};

            byte mainSel;
            byte menuLabels[][] = {mainMenu, settingsMenu, statsMenu, helpPage, readyMenu, replayMenu, pauseMenu, modeMenu, demoMenu};

            // the continue item is only selectable with a saved game
            if (hasSavedGame) mainSel = (byte) (0xfe);

            else mainSel = (byte) (0xfc);

            // Writes the mask back into the shared menuItemMasks table that navigate reads.
            menuItemMasks[0] = mainSel;

            // Page order matches currentPage, parentMenus, menuLengths and menuItemMasks.
            menus = new WrappedText[9][];

            for (byte i = 0; i < 9; i++)
                menus[i] = WrappedText.createBlocks(menuLengths[i], textChars, textOffsets, menuLabels[i], menuItemMasks[i], (short) 1);

            currentPage = 0;

            // The continue item is highlighted when a save exists, otherwise item 2.
            if (hasSavedGame) {
                menus[0][1].setHighlighted(true);
                selectedIndex = 1;
            } else {
                selectedIndex = 2;
                menus[0][selectedIndex].setHighlighted(true);
            }
            if (musicOn == false)
                menus[1][1] = loadLabel(8, true);
            else
                menus[1][1] = loadLabel(7, true);
            if (soundOn == false)
                menus[1][2] = loadLabel(10, true);
            else
                menus[1][2] = loadLabel(9, true);

            sideMenus = new WrappedText[2];
            sideMenus[0] = loadTextLabel((byte) 33, false);
            sideMenus[1] = loadTextLabel((byte) 34, false);

            helpMenu = loadTextLabel((byte) 69, false);
            optionsMenu = loadTextLabel((byte) 76, true);

            // One 16 KB window from this offset serves the images below; loadImage reads a new
            // window when an image does not fit.
            loadResourceChunk(4543);

            if (headerImage == null) {
                headerImage = loadImage(4543, 1583);
                footerImage = loadImage(6126, 628);

            }
            if (leftPanels == null) {
                leftPanels = new Image[2];
                rightPanels = new Image[2];
                leftPanels[0] = loadImage(6754, 1296);
                rightPanels[0] = loadImage(8050, 1371);
                leftPanels[1] = loadImage(0x24CD, 944);
                rightPanels[1] = loadImage(0x287D, 1058);
            }
            if (edgeBar == null) edgeBar = loadImage(0x2C9F, 225);
            // The window is released once the menu images are built.
            resourceBuffer = null;

        } else {
            // Frees every text structure before play. Labels built earlier, such as pauseLabel,
            // keep their own copies of the text.
            menus = null;
            sideMenus = null;
            helpMenu = null;
            optionsMenu = null;
            textChars = null;
            textOffsets = null;
            // During play the text is freed and the key layout switches to the one stored as
            // keyLayout.
            midlet.canvas.keyLayout = keyLayout;

        }
        System.gc();
    }

    /**
     * Replaces the settings store with a single record: music, sound, saved game flag, the two
     * high scores and keyLayout, in that order. loadSettings reads the same order, so the two must
     * change together. Errors are ignored.
     */
    public void saveSettings() {
        try {
            // Deleting first keeps exactly one record, so loadSettings can always read record 1.
            RecordStore.deleteRecordStore("settings");
        } catch (Exception e) {
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("settings", true);
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream das = new DataOutputStream(bas);
            das.writeBoolean(musicOn);
            das.writeBoolean(soundOn);
            das.writeBoolean(hasSavedGame);
            das.writeInt(highScore0);
            das.writeInt(highScore1);
            das.writeByte(keyLayout);

            byte[] settings = bas.toByteArray();
            rs.addRecord(settings, 0, settings.length);
            settings = null;
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Reads record 1 in the order saveSettings writes it. If the store is missing or a read fails,
     * defaults are used; a store with no records leaves the fields unchanged.
     */
    private void loadSettings() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("settings", false);
            if (rs.getNumRecords() > 0) {
                byte[] bytes = rs.getRecord(1);
                if (bytes != null) {
                    DataInputStream das = new DataInputStream(new ByteArrayInputStream(bytes));
                    musicOn = das.readBoolean();
                    soundOn = das.readBoolean();
                    hasSavedGame = das.readBoolean();
                    highScore0 = das.readInt();
                    highScore1 = das.readInt();
                    keyLayout = das.readByte();
                    bytes = null;
                }
            }
        } catch (Exception e) {
            musicOn = true;
            soundOn = false;
            hasSavedGame = false;
            keyLayout = 1;
        }
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
        }

    }


    /**
     * Reads 80 strings from the "/text" resource into one 5000-character buffer. String i ends
     * where string i + 1 begins, and textOffsets[0] stays 0. Arrays left from an earlier call are
     * reused. Read errors are ignored and leave whatever was copied so far.
     */
    public void loadText() {
        try {
            if (textChars == null) {
                textChars = new char[5000];
                textOffsets = new short[81];
            }
            InputStream is = this.getClass().getResourceAsStream("/text");
            DataInputStream das = new DataInputStream(is);
            for (int i = 0; i < 80; i++) {
                String s = das.readUTF();
                char[] sChars = s.toCharArray();
                System.arraycopy(sChars, 0, textChars, textOffsets[i], sChars.length);
                // Running sum of string lengths. Example: lengths 5 and 7 give offsets 0, 5, 12.
                textOffsets[i + 1] = (short) (textOffsets[i] + sChars.length);
            }
            is.close();

        } catch (Exception e) {
        }
    }

    /**
     * Clears the 176 × 208 screen when asked, then draws grey side borders 9 pixels wide with two
     * shading lines inside each.
     */
    public void drawBackground(Graphics g, boolean clear) {
        if (clear) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 208);
        }

        g.setColor(0x898989);
        g.fillRect(0, 0, 9, 208);
        g.fillRect(168, 0, 9, 208);

        g.setColor(0x767671);
        g.drawLine(9, 0, 9, 208);
        g.drawLine(167, 0, 167, 208);

        g.setColor(0x333333);
        g.drawLine(10, 0, 10, 208);
        g.drawLine(166, 0, 166, 208);

    }

    /**
     * Clears only the 128 × 128 play area.
     */
    public void drawClearBackground(Graphics g, boolean clear) {
        if (clear) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 128);
        }


    }


    /**
     * Per-round reset used by startRound and startBonusRound.
     */
    private void resetState() {
        resumeState = 99;
        activeLasers = 0;
        savedTick = 0;
        offset = 0;
        if (sparkSlots != null) sparkSlots[0] = 0;
        // A new main round starts on target 10, the frame shown before play begins; the demo and
        // the bonus round start on 8, no key.
        if ((pendingState != 2) && (roundType == 0))
            targetIndex = 10;
        else
            targetIndex = 8;
        idleTimer = 0;
        shotsFired = 0;
        totalHits = 0;
        perfectHits = 0;
        bestStreak = 0;
        streak = 0;
        missCount = 0;
        tick = 0;
        moveAccumulator = 0;
        // Reseeding from the clock makes each round differ, except where update reseeds from tick.
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Example: round 3 writes '3' into the second-to-last character and a blank into the last;
     * round 12 fills both with "12".
     */
    public void setScoreText(int round) {
        currentMenu = introLabel;
        String num = Integer.toString(round);
        byte ptr = 0;
        // Writes the round number over the last two characters of the intro label, which leaves
        // room for two digits. A one-digit number leaves the last one blank.
        currentMenu.text[currentMenu.text.length - 1] = ' ';
        for (int i = currentMenu.text.length - 2; i < currentMenu.text.length - 2 + num.length(); i++)
            currentMenu.text[i] = num.charAt(ptr++);
        num = null;
        System.gc();

    }

    /**
     * Frees the old window before allocating a new one, so only one 16 KB buffer is held at a
     * time. loadOffset records the window start even if the read failed.
     */
    private void loadResourceChunk(int offset) {
        resourceBuffer = null;
        System.gc();
        resourceBuffer = new byte[0x4000];
        DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/d"));
        try {
            // A stream may skip or read fewer bytes than asked in one call.
            is.skipBytes(offset);
            int got = 0, n;
            while ((got < resourceBuffer.length) && ((n = is.read(resourceBuffer, got, resourceBuffer.length - got)) > 0))
                got += n;
            is.close();

        } catch (Exception e) {
        }

        loadOffset = offset;
        System.gc();
    }

    /**
     * Cuts an image out of the current window. Offsets before the window start return null; an
     * image running past the window end first reloads the window from its own offset. Example:
     * with the window at 4543, an image at 12000 starts at buffer index 7457.
     */
    private Image loadImage(int offset, int length) {
        if (loadOffset > offset) return null;
        if (offset + length > loadOffset + 0x4000)
            loadResourceChunk(offset);
        Image img = Image.createImage(resourceBuffer, offset - loadOffset, length);
        System.gc();
        return img;
    }

    /**
     * Reads the save record in exactly the order saveGame writes it, so a change to one must be
     * mirrored in the other. It then chooses resumeState: summary, bonus transition and replay
     * choice reopen directly; a bonus round in progress restarts from its transition screen;
     * everything else restarts at the round start screen. A failed read leaves the fields read so
     * far.
     */
    private void loadGame() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("jedi.sav", false);
            if (rs.getNumRecords() > 0) {
                byte[] bytes = rs.getRecord(1);
                if (bytes != null) {
                    DataInputStream das = new DataInputStream(new ByteArrayInputStream(bytes));
                    tick = das.readInt();
                    gameState = das.readByte();
                    // Only a game saved during play keeps its tick, which the round start screen
                    // restores.
                    if (gameState == 5)
                        savedTick = tick;
                    else
                        savedTick = 0;
                    roundType = das.readByte();
                    playerMode = das.readByte();
                    subState = das.readByte();
                    pendingState = das.readByte();
                    roundStep = das.readByte();
                    activePlayer = das.readByte();
                    turnPlayer = das.readByte();
                    hitCount = das.readInt();
                    // Byte arrays carry an int length first. A length of 0 stands for null and
                    // leaves the current array in place.
                    int isize = das.readInt();
                    if (isize > 0) {
                        recordedInputs = new byte[isize];
                        das.read(recordedInputs);
                    }
                    int isize2 = das.readInt();
                    if (isize2 > 0) {
                        scoreBreakdown = new byte[isize2];
                        das.read(scoreBreakdown);
                    }

                    // Always 16 laser records followed by 8 ship records, matching the array sizes
                    // from initGame.
                    for (byte i = 0; i < 16; i++) {
                        laserStartX[i] = das.readInt();
                        laserStartY[i] = das.readInt();
                        laserTravel[i] = das.readInt();
                        laserPrevX[i] = das.readInt();
                        laserPrevY[i] = das.readInt();
                        laserOrigin[i] = das.readByte();
                        laserColor[i] = das.readByte();
                        laserDeflected[i] = das.readBoolean();
                        laserFromX[i] = das.readInt();
                        laserFromY[i] = das.readInt();
                        laserTargetX[i] = das.readInt();
                        laserTargetY[i] = das.readInt();
                        laserFixedX[i] = das.readInt();
                        laserFixedY[i] = das.readInt();
                        laserProgress[i] = das.readInt();
                    }

                    activeLasers = das.readInt();
                    usedColors = das.readByte();
                    shotsFired = das.readByte();
                    bonusFlag = das.readBoolean();
                    targetIndex = das.readByte();
                    idleTimer = das.readShort();
                    for (byte i = 0; i < 8; i++) {
                        shipX[i] = das.readInt();
                        shipY[i] = das.readInt();
                        hitFlash[i] = das.readByte();
                        shipFixedX[i] = das.readInt();
                        shipFixedY[i] = das.readInt();
                        shipSlot[i] = das.readByte();
                        shipType[i] = das.readByte();
                        shipExplodeFrame[i] = das.readByte();
                        shipState[i] = das.readByte();
                        shipPendingColor[i] = das.readByte();
                    }

                    shotCountdown = das.readByte();
                    moveAccumulator = das.readInt();
                    moveStep = das.readInt();
                    moveScale = das.readInt();
                    shipMask = das.readByte();
                    isize = das.readInt();
                    if (isize > 0) {
                        sequence = new byte[isize];
                        das.read(sequence);
                    }
                    roundOver = das.readBoolean();

                    roundNumber = das.readByte();
                    activeMask = das.readByte();
                    allowedMask = das.readByte();
                    roundLength = das.readByte();
                    speedIndex = das.readByte();
                    bonusTimer = das.readByte();
                    missChance = das.readByte();
                    roundSpeed = das.readByte();
                    ammo[0] = das.readByte();
                    ammo[1] = das.readByte();
                    scores[0] = das.readInt();
                    scores[1] = das.readInt();
                    totalHits = das.readByte();
                    bestStreak = das.readByte();
                    streak = das.readByte();
                    missCount = das.readByte();
                    perfectHits = das.readByte();
                    moveDirection = das.readByte();

                    bytes = null;
                }
            }
        } catch (Exception e) {
        } finally {
            if (rs != null)
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
        }
        // Chooses where state 7 goes after the images are loaded.
        if ((gameState == 6) || (gameState == 9) || (gameState == 11))
            resumeState = gameState;
        else if ((gameState == 5) && (roundType == 1))  // bonus round restarts from its transition screen
        {
            resumeState = 9;
            System.out.println("Game should resume in STATE_TRANSITION_TO_BONUS and restart bonus round");
        } else
            resumeState = 99;
    }

    /**
     * Writes the whole round state to the save store, then sets hasSavedGame and stores the
     * settings so the main menu offers continue. The write order must match loadGame field for
     * field.
     */
    public void saveGame() {
        // States below 5 are the menu, text screens and the demo, which have nothing to save.
        if ((gameState < 5))
            return;
        // Don't save a single player game that is already lost
        if ((tick >= 9) && (playerMode == 0) && (ammo[activePlayer] <= 0))
            return;
        boolean saveFlag = true;
        RecordStore rs = null;
        try {
            // Deleting first leaves a single record, so loadGame can read record 1.
            RecordStore.deleteRecordStore("jedi.sav");
        } catch (Exception e) {
        }

        try {
            rs = RecordStore.openRecordStore("jedi.sav", true);
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream das = new DataOutputStream(bas);

            das.writeInt(tick);
            das.writeByte(gameState);
            das.writeByte(roundType);
            das.writeByte(playerMode);
            das.writeByte(subState);
            das.writeByte(pendingState);
            das.writeByte(roundStep);
            das.writeByte(activePlayer);
            das.writeByte(turnPlayer);
            das.writeInt(hitCount);
            if (recordedInputs != null) {
                das.writeInt(recordedInputs.length);
                das.write(recordedInputs);
            } else
                das.writeInt(0);
            if (scoreBreakdown != null) {
                das.writeInt(scoreBreakdown.length);
                das.write(scoreBreakdown);
            } else
                das.writeInt(0);
            for (int i = 0; i < 16; i++) {
                das.writeInt(laserStartX[i]);
                das.writeInt(laserStartY[i]);
                das.writeInt(laserTravel[i]);
                das.writeInt(laserPrevX[i]);
                das.writeInt(laserPrevY[i]);
                das.writeByte(laserOrigin[i]);
                das.writeByte(laserColor[i]);
                das.writeBoolean(laserDeflected[i]);
                das.writeInt(laserFromX[i]);
                das.writeInt(laserFromY[i]);
                das.writeInt(laserTargetX[i]);
                das.writeInt(laserTargetY[i]);
                das.writeInt(laserFixedX[i]);
                das.writeInt(laserFixedY[i]);
                das.writeInt(laserProgress[i]);
            }
            das.writeInt(activeLasers);
            das.writeByte(usedColors);
            das.writeByte(shotsFired);
            das.writeBoolean(bonusFlag);
            das.writeByte(targetIndex);
            das.writeShort(idleTimer);
            for (int i = 0; i < 8; i++) {
                das.writeInt(shipX[i]);
                das.writeInt(shipY[i]);
                das.writeByte(hitFlash[i]);
                das.writeInt(shipFixedX[i]);
                das.writeInt(shipFixedY[i]);
                das.writeByte(shipSlot[i]);
                das.writeByte(shipType[i]);
                das.writeByte(shipExplodeFrame[i]);
                das.writeByte(shipState[i]);
                das.writeByte(shipPendingColor[i]);
            }
            das.writeByte(shotCountdown);
            das.writeInt(moveAccumulator);
            das.writeInt(moveStep);
            das.writeInt(moveScale);
            das.writeByte(shipMask);
            if (sequence != null) {
                das.writeInt(sequence.length);
                das.write(sequence);
            } else
                das.writeInt(0);
            das.writeBoolean(roundOver);

            das.writeByte(roundNumber);
            das.writeByte(activeMask);
            das.writeByte(allowedMask);
            das.writeByte(roundLength);
            das.writeByte(speedIndex);
            das.writeByte(bonusTimer);
            das.writeByte(missChance);
            das.writeByte(roundSpeed);
            das.writeByte(ammo[0]);
            das.writeByte(ammo[1]);
            das.writeInt(scores[0]);
            das.writeInt(scores[1]);
            das.writeByte(totalHits);
            das.writeByte(bestStreak);
            das.writeByte(streak);
            das.writeByte(missCount);
            das.writeByte(perfectHits);
            das.writeByte(moveDirection);

            byte[] bytes = bas.toByteArray();
            rs.addRecord(bytes, 0, bytes.length);
            bytes = null;
        } catch (Exception e) {
            saveFlag = false;
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {
                saveFlag = false;
            }
        }

        // The saved game flag is set only if writing and closing both succeeded.
        if (saveFlag) {
            hasSavedGame = true;
            saveSettings();
        }
    }

    /**
     * Copies text string index into its own array and wraps it 120 pixels wide, with or without a
     * border. textChars must be loaded.
     */
    private WrappedText loadLabel(int index, boolean border) {
        int offset1 = textOffsets[index + 1] - textOffsets[index];
        char[] chars = new char[offset1];
        System.arraycopy(textChars, textOffsets[index], chars, 0, chars.length);
        return WrappedText.createBlock(chars, 0, offset1, 0, 120, 0, 1, border, false);
    }

    /**
     * Only main rounds show the panel. Each of the four digits is an 11 × 12 cell of digitSheet at
     * x = digit × 11.
     */
    private void drawScoreDigits(Graphics g, int x, int y) {
        if (roundType == 0) {
            g.drawImage(digitPanel, x, y, Graphics.TOP | Graphics.LEFT);
            for (byte i = 0; i < 4; i++) {
                drawClipped(g, digitSheet, x + 10 + (i * 11), y + 4, scoreDigits[i] * 11, 0, 11, 12);
            }
        }
    }

    /**
     * Loads or frees a group of images. Set 0 loads explosions, the score frame and fill,
     * portraits and ship images, then runs the code under case 3 to load the 16 pipe images and
     * the spark image. Set 2 loads the summary and digit images. Unloading set 0 clears the same
     * fields and returns on its own path.
     */
    public void loadImageSet(byte setID, boolean load) {
        System.gc();
        // Sets 3 and 4 are treated as set 0 from here on.
        if ((setID == 4) || (setID == 3)) setID = 0;

        // loadedSets has one bit per set. The XOR at the end sets the bit on a load and clears it
        // on an unload, because an already loaded set, or one not loaded, returns here.
        if (((loadedSets & (1 << setID)) != 0) && (load)) return;
        if (((loadedSets & (1 << setID)) == 0) && (!load)) return;
        // The repaint lets paint draw warningLabel while loading.
        loadingSet = load;
        if (load) midlet.canvas.repaint();

        switch (setID) {
            case 0:
            case 4:
                if (!load) {
                    playerPortraits[0] = null;
                    playerPortraits[1] = null;
                    for (int i = 0; i < 11; i++) {
                        shipImages[i] = null;
                        if (i < 8) {
                            laserImagesA[i] = null;
                            laserImagesB[i] = null;
                        }
                    }
                    smallExplosion = null;
                    largeExplosion = null;
                    scoreFrame = null;
                    scoreFill = null;
                    sparkImage = null;
                    sparkSlots = null;
                    resourceBuffer = null;
                    System.gc();
                    // The unload path returns early, so it toggles its own bit.
                    loadedSets ^= (1 << setID);
                    return;
                }

                loadResourceChunk(0x5DD1);

                smallExplosion = loadImage(0x5DD1, 374);
                largeExplosion = loadImage(0x5F47, 837);
                scoreFrame = loadImage(25228, 353);
                scoreFill = loadImage(25581, 303);
                playerPortraits[0] = loadImage(25884, 514);
                playerPortraits[1] = loadImage(0x671E, 502);

                // The bit for set 0 is still clear during this load, so loadShipImages really
                // loads the images.
                loadShipImages(false);

                if (setID == 4) {
                    resourceBuffer = null;
                    System.gc();
                    return;
                }
            // No break above, so a set 0 load continues here.
            case 3: {
                if (setID == 3) loadResourceChunk(34311);

                laserImagesA = new Image[8];
                laserImagesB = new Image[8];
                int[] offsetValues = {34311, 34784, 35238, 35767, 36278, 36948, 37496, 38200};
                int[] offsetValues2 = {34565, 35033, 35519, 36044, 36604, 37208, 37852, 38447};
                int[] lengthValues = {0xfe, 0xf9, 0x119, 0x115, 0x146, 0x104, 0x164, 0xf7};
                int[] lengthValues2 = {0xdb, 0xCd, 0xf8, 0xea, 0x158, 0x120, 0x15c, 0xfc};
                for (int i = 0; i < 8; i++) {
                    laserImagesA[i] = loadImage(offsetValues[i], lengthValues[i]);
                    laserImagesB[i] = loadImage(offsetValues2[i], lengthValues2[i]);
                }
                sparkImage = loadImage(38699, 269);
                // A mask byte plus five two-byte spark records.
                sparkSlots = new byte[11];
                break;
            }
            case 2:
                if (load) {
                    loadResourceChunk(0x2d80);
                    digitPanel = loadImage(0x2d80, 288);
                    digitSheet = loadImage(11936, 0x172);
                    sliderNarrow = loadImage(0x30d2, 221);
                    sliderWide = loadImage(0x3012, 192);
                    statsPanel = loadImage(38968, 949);
                    barFills = new Image[4];
                    barCaps = new Image[4];
                    int[] fillOffset = {39917, 41028, 42140, 43252};
                    int[] fillLength = {215, 216, 216, 216};
                    int[] offsets = {40132, 41244, 42356, 43468};
                    int[] lengths = {896, 896, 896, 896};
                    for (byte z = 0; z < 4; z++) {
                        barFills[z] = loadImage(fillOffset[z], fillLength[z]);
                        barCaps[z] = loadImage(offsets[z], lengths[z]);
                    }
                } else {
                    digitSheet = null;
                    digitPanel = null;
                    statsPanel = null;
                    barFills = null;
                    barCaps = null;
                    sliderWide = null;
                    sliderNarrow = null;
                }
                break;
        }
        // Shared tail: frees the window and toggles the set's bit.
        resourceBuffer = null;
        System.gc();
        loadedSets ^= (1 << setID);
        loadingSet = false;
    }

    /**
     * Starts the summary (state 6) and sets the three bar targets. Hits and perfect hits are
     * scaled as a percentage of shots fired onto 56 pixels; the third bar is 10 per returned-laser
     * ship hit, up to 100. Example: 20 shots with 15 hits gives 75%, then 75 × 56 / 100 = 42.
     */
    private void endRound() {
        gameState = 6;

        roundOver = false;
        setScoreText(roundNumber + 1);
        scoreBreakdown = new byte[6];
        // With no shots fired all targets stay 0, so the division is skipped.
        if (shotsFired != 0) {
            scoreBreakdown[1] = (byte) ((((totalHits * 100) / shotsFired) * 56) / 100);
            scoreBreakdown[3] = (byte) ((((perfectHits * 100) / shotsFired) * 56) / 100);

            if (missCount > 10) missCount = 10;
            scoreBreakdown[5] = (byte) ((missCount * 10));
        }
        activeLasers = 0;
        shipMask = 0;
        tick = 0;

    }

    /**
     * From tick 10 on, or once the tally is done, draws the summary page: header and footer, the
     * round label, three rows each with an animated icon, a panel, a bar clipped to its shown
     * value and a cap at its end, then the score. Before that it shows a box with continueLabel
     * when the game is out of ammo (single player, or both players), and noContinueLabel
     * otherwise.
     */
    private void drawSummary(Graphics g) {
        if ((tick >= 10) || (roundOver)) {
            drawBackground(g, true);
            g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(footerImage, 0, 208 - footerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.translate(30, 20);
            currentMenu.paint(g, 4, 25);
            for (byte i = 0; i < 3; i++) {
                if (i <= 1) {
                    // Rows 0 and 1 take 24 × 8 cells of sliderWide; row 2 takes 8 × 8 cells of
                    // sliderNarrow. The frame tables are cycled by tick.
                    g.setClip(6, 50 + (i * 20), 24, 8);
                    byte[] RLE = (i == 0) ? hitIconFrames : quickHitIconFrames;
                    // The hitIconFrames, B and C tables give frame numbers, cycled by tick.
                    g.drawImage(sliderWide, 6 - (int) (RLE[tick % RLE.length] * 24), 50 + (i * 20), Graphics.TOP | Graphics.LEFT);
                } else if (i == 2) {
                    g.setClip(16, 50 + (i * 20), 8, 8);
                    g.drawImage(sliderNarrow, 16 - (int) (shipIconFrames[tick % shipIconFrames.length] * 8), 50 + (i * 20), Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(-50, -50, 300, 300);

                g.drawImage(statsPanel, 35, 50 + (i * 20), Graphics.TOP | Graphics.LEFT);
                // The clip width is the shown bar value, so the bar grows as updatePlay credits
                // the score.
                g.setClip(60, 50 + (i * 20), scoreBreakdown[(i << 1)], 25);
                g.drawImage(barFills[i], 60, 48 + (i * 20), Graphics.TOP | Graphics.LEFT);
                g.drawImage(barFills[i], 80, 48 + (i * 20), Graphics.TOP | Graphics.LEFT);
                g.drawImage(barFills[i], 100, 48 + (i * 20), Graphics.TOP | Graphics.LEFT);
                g.setClip(-50, -50, 300, 300);
                g.drawImage(barCaps[i], 60 + scoreBreakdown[i << 1], 50 + (i * 20) - 2, Graphics.TOP | Graphics.LEFT);

            }
            // Drawn inside the translated area, so the panel appears at (57, 130).
            drawScoreDigits(g, 27, 110);
            g.translate(-30, -20);
            return;
        } else {
            g.translate(30, 20);
            g.setColor(0x000000);
            g.fillRect(4, 74, 120, 20);
            g.setColor(0x898989);
            g.drawRect(4, 74, 120, 20);
            // Out of ammo means the active player in single-player mode, or both players in
            // two-player mode.
            if (((playerMode == 0) && (ammo[activePlayer] <= 0)) || ((playerMode == 1) && ((ammo[0] <= 0) && (ammo[1] <= 0))))
                continueLabel.paint(g, 4, 79);
            else
                noContinueLabel.paint(g, 4, 79);
            g.translate(-30, -20);
        }

    }

    /**
     * Reloads the text, picks a tier from factor / 40 (0 to 39, 40 to 79, 80 and above) and one of
     * four random variants, using separate tables for each player. It wraps the chosen text 118
     * pixels wide, then frees the text again. Example: 85% gives tier 2.
     */
    public void loadSummaryLabel(byte factor) {
        loadText();
        byte[] opener1ID = {45, 46, 47, 48};
        byte[] opener2ID = {49, 50, 51, 52};
        byte[] opener3ID = {53, 54, 55, 56};
        byte[][] openerIDs1 = {opener1ID, opener2ID, opener3ID};
        byte[] opener4ID = {57, 58, 59, 60};
        byte[] opener5ID = {61, 62, 63, 64};
        byte[] opener6ID = {65, 66, 67, 68};
        byte[][] openerIDs2 = {opener4ID, opener5ID, opener6ID};
        byte textID;
        int i2 = factor / 40;

        if (i2 < 0) i2 = 0;
        else if (i2 > 2) i2 = 2;
        // nextInt() % 4 lies in -3..3; negating negatives gives 0..3.
        int i = random.nextInt() % 4;
        if (i < 0) i = -i;
        if (activePlayer == 0)
            textID = openerIDs1[i2][i];
        else
            textID = openerIDs2[i2][i];
        int length = textOffsets[textID + 1] - textOffsets[textID];
        char[] labelChars = new char[length];
        System.arraycopy(textChars, textOffsets[textID], labelChars, 0, labelChars.length);
        bigLabel = WrappedText.createBlock(labelChars, 0, length, 0, 118, 0, 4, false, false);
        // Play resumes next, so the text buffers are released here.
        textOffsets = null;
        textChars = null;
        System.gc();
    }

    /**
     * Preselects continue only when both players have ammo; otherwise new game, which the toggle
     * in update then keeps.
     */
    private void openConfirmMenu() {
        if ((ammo[0] > 0) && (ammo[1] > 0))
            selectedIndex = 0;
        else selectedIndex = 1;
        fireButtons[selectedIndex].setHighlighted(true);
        fireButtons[(selectedIndex + 1) % 2].setHighlighted(false);
        gameState = 11;
        currentMenu = lostLabel;
    }

    /**
     * Makes shipImages point at the active player's 11 images. If set 0 is already loaded it only
     * repoints. Otherwise it loads both players' images from the window at 26900; the first offset
     * table fills shipImagesB and the second fills shipImagesA.
     */
    public void loadShipImages(boolean unload) {
        shipImages = null;
        int[] offsetsA = {26900, 27246, 27593, 27931, 28305, 28678, 29023, 29366, 29720, 30058, 30357};
        int[] lengthsA = {346, 347, 338, 374, 373, 345, 343, 354, 338, 299, 295};
        int[] offsetsB = {30652, 30998, 31339, 31674, 32041, 32407, 32733, 33059, 33397, 33712, 34025};
        int[] lengthsB = {346, 341, 335, 367, 366, 326, 326, 338, 315, 313, 286};
        // Bit 0 is set only after a full set 0 load, which includes both ship arrays.
        if ((loadedSets & 1) != 0) {
            if (activePlayer == 0)
                shipImages = shipImagesA;
            else
                shipImages = shipImagesB;
            return;
        }
        shipImagesA = new Image[11];
        shipImagesB = new Image[11];
        loadResourceChunk(26900);

        for (int j = 0; j < 11; j++) {
            shipImagesB[j] = loadImage(offsetsA[j], lengthsA[j]);
        }

        for (int j = 0; j < 11; j++) {
            shipImagesA[j] = loadImage(offsetsB[j], lengthsB[j]);
        }

        if (activePlayer == 0)
            shipImages = shipImagesA;
        else
            shipImages = shipImagesB;
        // Callers outside loadImageSet pass true so the window is freed; loadImageSet passes false
        // because the laser images come next.
        if (unload) resourceBuffer = null;
        System.gc();

    }

    /**
     * Marks that more text lies above (reverse) or below: a black 6-pixel strip across the
     * 176-pixel width, with an 8 × 5 cell of edgeBar centred on it. The bottom uses the sheet's
     * second cell.
     */
    private void drawScanBar(Graphics g, boolean reverse) {
        g.setColor(0x000000);
        int x = 176;
        int y = 208;
        if (reverse == true) {
            g.fillRect(0, 0, x, 6);
            g.setClip((x / 2) - 4, 0, 8, 5);
            g.drawImage(edgeBar, (x / 2) - 4, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.fillRect(0, y - 6, x, 6);
            g.setClip((x / 2) - 4, y - 5, 8, 5);
            g.drawImage(edgeBar, (x / 2) - 4 - 8, y - 5, Graphics.TOP | Graphics.LEFT);

        }
        g.setClip(-50, -50, 300, 300);


    }

    /**
     * Like loadLabel, but 152 pixels wide, with no border and an optional highlight.
     */
    public WrappedText loadTextLabel(byte textID, boolean highlighted) {
        int offset = textOffsets[textID + 1] - textOffsets[textID];
        char[] labelChars = new char[offset];
        System.arraycopy(textChars, textOffsets[textID], labelChars, 0, labelChars.length);
        return WrappedText.createBlock(labelChars, 0, offset, 0, 152, 0, 4, false, highlighted);
    }

    /**
     * Creates a player for a resource, MIDI for format 0 and WAV otherwise, and prefetches it. If
     * creation fails the error is printed and null is returned.
     */
    public static Player loadSound(String name, byte format) {
        Player midiPlayer = null;
        try {
            InputStream is = new Object().getClass().getResourceAsStream(name);
            if (format == 0)
                midiPlayer = Manager.createPlayer(is, "audio/midi");
            else
                midiPlayer = Manager.createPlayer(is, "audio/x-wav");
            midiPlayer.prefetch();
            is.close();
        } catch (MediaException eb) {
            System.out.println("Media Exception in " + name + " " + eb.toString());
        } catch (Exception ea) {
            System.out.println("Midi sound load failure " + name + " " + ea.toString());
        }
        return midiPlayer;
    }

    /**
     * Index use in this code: 0 and 1 for a target change, 2 for a hit, 3 for a shot, 4 for lost
     * ammo, 5 for the last ammo, 6 for a ship hit.
     */
    public void loadSounds() {
        currentSound = -1;
        soundPlayers = new Player[7];
        soundPlayers[0] = loadSound("/sabre3.wav", (byte) 1);
        soundPlayers[1] = loadSound("/sabre4.wav", (byte) 1);
        soundPlayers[2] = loadSound("/defend2.wav", (byte) 1);
        soundPlayers[3] = loadSound("/droidfire2.wav", (byte) 1);
        soundPlayers[4] = loadSound("/playerhit2.wav", (byte) 1);
        soundPlayers[5] = loadSound("/gameover2.wav", (byte) 1);
        soundPlayers[6] = loadSound("/droiddestroyed2.wav", (byte) 1);
    }

    /**
     * Plays one sound at a time: the last one started is stopped, and the new one is rewound and
     * started. It is skipped when musicOn is false or the index is out of range. Failures, such as
     * a player that failed to load, are caught.
     */
    public void playSound(int index, boolean loop) {
        if ((index < 0) || (index > 6) || (!musicOn)) return;
        if (currentSound != -1) {
            try {
                soundPlayers[currentSound].stop();
            } catch (Exception e) {
            }
        }
        try {
            soundPlayers[index].setMediaTime(0);
            if (loop)
                soundPlayers[index].setLoopCount(-1);
            soundPlayers[index].start();
            currentSound = index;
        } catch (Exception e) {
        }
    }

    /**
     * Returns the lowest path point that no enabled ship is heading to, or -1 when all eight are
     * taken.
     */
    private byte findFreeSlot() {
        byte freeSlot = -1;
        for (byte i = 0; i < 8; i++) {
            boolean flag = false;
            for (byte j = 0; j < 8; j++) {
                if (((shipMask & (1 << j)) != 0) && (shipSlot[j] == i)) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                freeSlot = i;
                break;
            }
        }
        return freeSlot;
    }

    /**
     * Clears the play area and draws the logo in vector form: three circles, then eight segments
     * and ten segments read as x1, y1, x2, y2 groups from the two tables, and finally two black
     * lines.
     */
    private void drawLogo(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0x77542C);
        g.drawArc(48, 40, 32, 32, 0, 360);
        g.drawArc(15, 7, 98, 98, 0, 360);
        g.drawArc(24, 16, 80, 80, 0, 360);
        byte[] logoblue = {48, 0x31, 18, 0x25, 0x39, 0x28, 0x2F, 0x09, 0x45, 0x27, 0x51, 0x09, 0x4F, 0x31, 0x6E, 0x25, 0x4F, 0x3E, 0x6D, 0x4A, 0x45, 0x47, 0x50, 0x66, 0x3a, 0x47, 0x2F, 0x66, 0x30, 0x3E, 0x11, 0x4A};
        byte i = 0;
        while (i < 8) {
            g.drawLine(logoblue[i * 4], logoblue[i * 4 + 1], logoblue[i * 4 + 2], logoblue[i * 4 + 3]);
            ++i;
        }
        byte[] logoWhite = {
                0x28, 0x17, 0x2e, 0x1f, 0x2e, 0x1f, 0x35, 0x1c, 0x4a, 0x1c, 0x51, 0x1f, 0x51, 0x1f, 0x57, 0x17, 0x67, 0x31, 0x5d, 0x33, 0x5d, 0x33, 0x5d, 0x3c, 0x5d, 0x3c, 0x67, 0x3e, 0x18, 0x31, 0x22, 0x33, 0x22, 0x33, 0x22, 0x3c, 0x22, 0x3c, 0x18, 0x3e
        };
        byte j = 0;
        while (j < 10) {
            g.drawLine(logoWhite[j * 4], logoWhite[j * 4 + 1], logoWhite[j * 4 + 2], logoWhite[j * 4 + 3]);
            ++j;
        }
        g.setColor(0x000000);
        g.drawLine(0x68, 0x32, 0x68, 0x3d);
        g.drawLine(0x18, 0x32, 0x18, 0x3d);
    }

}
