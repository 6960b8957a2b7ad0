/*
 * Runs a keypad game in which ships move around eight positions on a ring and fire lasers toward
 * the centre. The player holds the key for a laser's position at the right moment to deflect it; a
 * bonus round then asks the player to repeat a flashed sequence of ships. The host calls initGame
 * once, then update and paint on each frame, and both dispatch on the byte state, which subState,
 * nextState, phase and mode refine, so screens change by writing these fields. Lasers live in
 * sixteen parallel arrays and ships in eight, each slot gated by a bit in activeLasers or
 * activeMask. Images are cut from one packed resource through a 10000-byte window, and settings,
 * high scores and a running game persist in two record stores.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import sample.SampleMIDlet;

public class JediGame implements GameData {
	/**
	 * Six clips filled by loadSounds; playSound indexes them directly and swallows any exception,
	 * so a missing array only silences the game.
	 */
	public Sound[] sounds;
	public SampleMIDlet midlet;
	/**
	 * State to enter once the loading screen (state 7) finishes: 99 shows the level intro (state
	 * 10), and any other value is entered directly, as chosen by loadGame.
	 */
	public byte savedState;
	public int fontHeight;
	/**
	 * Lives count the bonus round fills up to in phase 5, computed in updateBonus from the share
	 * of the pattern the player hit.
	 */
	public int bonusTarget;
	// Highscores
	public int bestScoreA;
	public int bestScoreB;
	/**
	 * Static request flag, set when key 13 is down; update consumes it on the same tick, saving
	 * only outside the menu and outside the tutorial.
	 */
	public static boolean saveRequested;
	// Offset of the resource buffer inside the data file
	public int dataOffset;
	/**
	 * Window of up to 10000 bytes over the "/d" resource, filled by loadResourceAt; it is set to
	 * null between loads so the memory can be reclaimed.
	 */
	public byte[] resourceBuffer;
	/**
	 * Tick of the last vibration; vibrate uses it to keep vibrations at least 5 ticks apart.
	 */
	public int lastVibraTick;
	public boolean hasSave;
	/**
	 * All 80 strings from "/text" concatenated; string i spans textOffsets[i] up to textOffsets[i
	 * + 1]. Both arrays are static and are dropped during play by setupMenus(false) and
	 * loadComment, so loadText must run again before any label is built.
	 */
	public static char[] textChars;
	public static short[] textOffsets;
	/**
	 * One bit per image group, set while that group is loaded; loadImageGroup checks and toggles
	 * it so a group is never loaded or freed twice.
	 */
	public byte loadedImageFlags;
	public boolean loading;
	/**
	 * Indexed by menuIndex and item. Item 0 of each row is never painted by the menu loop in
	 * paint, which starts at item 1.
	 */
	public WrappedText[][] menus;
	public WrappedText[] titles;
	public WrappedText keysLabel;
	public WrappedText helpLabel;
	public WrappedText[] choiceLabels;
	public WrappedText startLabel;
	public WrappedText continueLabel;
	public WrappedText currentLabel;
	public WrappedText pauseLabel;
	public WrappedText hintLabel;
	public WrappedText gameOverLabel;
	public WrappedText retryLabel;
	public WrappedText exitLabel;
	public WrappedText levelLabel;
	public WrappedText commentLabel;
	public WrappedText pressLabel;
	public WrappedText quitLabel;
	/**
	 * Item under the cursor in the current menu; on the result screen (state 11) it is 0 or 1 and
	 * indexes choiceLabels.
	 */
	public int menuCursor;
	/**
	 * Vertical text offset, always zero or negative, moved in steps of 4 while up or down is held
	 * on a text screen.
	 */
	public int scrollY;
	// Settings
	public boolean soundOn;
	public boolean vibraOn;
	/**
	 * The current player's score as four decimal digits with leading zeros, refreshed by
	 * updateScoreDigits and drawn by drawPanel.
	 */
	public byte[] digits;
	public static byte menuIndex;
	public Random random;
	public Image livesBarBg;
	public Image livesBarFg;
	public Image[] numberImages;
	public Image playfield;
	public Image shipSprite;
	public Image blastSprite;
	public Image digitSheet;
	public Image panelBg;
	public Image[] targetImages;
	public Image rulerImage;
	public Image[] barSegments;
	public Image[] barCaps;
	public Image symbolSheetA;
	public Image symbolSheetB;
	public Image pointerImage;
	public Image background;
	public Image[] sideImagesA;
	public Image[] sideImagesB;
	public Image[] pipeTops;
	public Image[] pipeBottoms;
	public Image sparkImage;
	// Timer
	public int tickCount;
	/**
	 * Value tickCount takes when an intro screen gives way to the pause box; loadGame sets it to
	 * the saved tick when the save was taken mid-round.
	 */
	public int resumeTick;
	public boolean started;
	public byte subState;
	public byte state;
	public byte mode;
	public byte twoPlayer;
	public byte phase;
	public byte nextState;
	public byte index;
	public byte player;
	public byte lastPlayer;
	public int recordCount;
	/**
	 * Positions entered during the bonus round, one per pattern entry; -1 marks an entry not yet
	 * typed.
	 */
	public byte[] playerRecord;
	/**
	 * Three pairs for the result bars: the even byte is the width shown so far and the odd byte
	 * the target width it counts up to.
	 */
	public byte[] scoreBreakdown;
	// Lasers
	public int[] startX;
	public int[] startY;
	/**
	 * Ticks since the laser was fired; it is compared with deflectTicks to find the single tick on
	 * which a deflection counts.
	 */
	public int[] laserTravel;
	/**
	 * Position of the laser head on the previous tick; paint draws the laser as the segment from
	 * here to startX/startY.
	 */
	public int[] endXPrev;
	public int[] endYPrev;
	public byte[] laserOrigin;
	public byte[] laserColor;
	public boolean[] laserDeflected;
	/**
	 * Start and end of the current leg in pixels. A fresh laser runs from its ring position to the
	 * centre at (64, 67), and a deflected one runs from where it was hit back to its ring
	 * position.
	 */
	public int[] origX;
	public int[] origY;
	public int[] targetX;
	public int[] targetY;
	// Laser move positions * 256
	public int[] posXFixed;
	public int[] posYFixed;
	/**
	 * Progress along the current leg from 0 to 256; once it reaches 256 the laser has arrived and
	 * checkHits resolves it.
	 */
	public int[] progress;
	public int activeLasers;
	/**
	 * One bit per laser colour already fired this step, so each volley holds at most one laser of
	 * each colour; updateRound clears it every tick.
	 */
	public byte usedLaserMask;
	/**
	 * Byte 0 is a mask of five spark slots; slot k stores its ring position at 1 + 2k and its
	 * animation frame at 2 + 2k.
	 */
	public byte[] sparkSlots;
	/**
	 * Ring position 0 to 7 the player is holding; 8, 9 and 10 select no position but still index
	 * targetImages, which has 11 entries.
	 */
	public byte selectedTarget;
	/**
	 * Ticks the current position has been held; a hit with a value below 2 counts as perfect and
	 * deflects the laser.
	 */
	public short holdTicks;
	// Ships
	public int[] shipX;
	public int[] shipY;
	public byte[] shipFlash;
	public int[] shipDestX;
	public int[] shipDestY;
	public byte[] shipTarget;
	public byte[] shipOrigin;
	public byte[] shipAnim;
	/**
	 * Ship states used here: 0 moving on the ring, 1 hit and flying off, 2 parked in the bonus
	 * round, 3 off screen and waiting to re-enter.
	 */
	public byte[] shipState;
	/**
	 * Colour plus one of the laser this ship fires when shotCountdown reaches zero; 0 means no
	 * shot.
	 */
	public byte[] shipPendingColor;
	/**
	 * Ticks left before the pending lasers fire; while it runs, speedAccum is frozen and ship
	 * sprites show their firing frames.
	 */
	public byte shotCountdown;
	/**
	 * Shared interpolation factor for all ships from 0 to 256; updateShip places each ship at this
	 * fraction between its origin and destination.
	 */
	public int speedAccum;
	public int speedStep;
	public int roundSpeed;
	public byte activeMask;
	/**
	 * 0 sends each ship from its position p to p + 1 and 1 sends it to p - 1, both wrapping within
	 * 0 to 7.
	 */
	public byte direction;
	/**
	 * Byte 0 is a mask of ring positions holding ships, byte 1 the sequence length, and the bytes
	 * from 2 on the ship slots to repeat.
	 */
	public byte[] pattern;
	/**
	 * True once the result tally is complete, whether counted out or skipped with a key.
	 */
	public boolean roundOver;
	// Level properties (valid for one round)
	public byte level;
	/**
	 * Mask of ring positions that hold a ship at round start.
	 */
	public byte lanes;
	/**
	 * Mask of ring positions from which a ship may fire.
	 */
	public byte fireMask;
	/**
	 * 127 = Skip spawning level
	 */
	public byte roundLength;
	/**
	 * Mask of laser colours that may be chosen; bits 0 to 2 are used.
	 */
	public byte allowedMask;
	/**
	 * Spawning threshold in tens of ticks for the one extra ship; it is set to 127 after that ship
	 * spawns.
	 */
	public byte spawnRate;
	/**
	 * Percentage chance that an eligible ship fires at each step; it is set to 0 when the round
	 * time runs out.
	 */
	public byte fireChance;
	/**
	 * Divisor for the ship speed: roundSpeed is 256 / shipLimit, so a larger value gives slower
	 * steps.
	 */
	public byte shipLimit;
	public byte shotsFired;
	public boolean flagC;
	// Score and lives
	public byte[] lives;
	public int[] scores;
	public byte hitsCount;
	public byte perfectHits;
	public byte bestCombo;
	public byte combo;
	public byte shipKills;
	/**
	 * 0 uses the primary keypad mapping and 1 the alternate one; it is copied to the canvas while
	 * playing and reset to 0 in menus.
	 */
	public byte keyLayout;

	/**
	 * Only stores the host; initGame must run before update or paint, since they rely on the
	 * arrays and labels it creates.
	 */
	public JediGame(SampleMIDlet midlet) {
		this.midlet = midlet;
	}

	public void initGame() {
		fontHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		// Runs before setupMenus because setupMenus reads hasSave, soundOn, vibraOn and keyLayout
		// to build the menus.
		loadSettings();

		// Init menu values
		setupMenus(true);
		if(!soundOn)
			menus[1][1] = createLabel(8, true);
		else
			menus[1][1] = createLabel(7, true);
		if(!vibraOn)
			menus[1][2] = createLabel(10, true);
		else
			menus[1][2] = createLabel(9, true);
		if(keyLayout == 0)
			menus[1][3] = createLabel(72, true);
		else
			menus[1][3] = createLabel(73, true);
		digits = new byte[4];
		
		// General values
		tickCount = 0;
		random = new Random();
		
		// Sixteen laser slots match the bits of the int activeLasers, and eight ship slots match
		// the bits of the byte activeMask.
		startX = new int[16];
		startY = new int[16];
		endXPrev = new int[16];
		endYPrev = new int[16];
		laserOrigin = new byte[16];
		laserColor = new byte[16];
		laserTravel = new int[16];
		laserDeflected = new boolean[16];
		posXFixed = new int[16];
		posYFixed = new int[16];
		progress = new int[16];
		origX = new int[16];
		origY = new int[16];
		targetX = new int[16];
		targetY = new int[16];
		shipX = new int[8];
		shipY = new int[8];
		shipDestX = new int[8];
		shipDestY = new int[8];
		shipTarget = new byte[8];
		shipOrigin = new byte[8];
		shipAnim = new byte[8];
		shipState = new byte[8];
		shipPendingColor = new byte[8];
		shipFlash = new byte[8];
		
		playfield = Image.createImage(midlet.readResource(13895, 6404), 0, 6404);
		
		// These labels are built while setupMenus(true) still holds the text, and they stay in
		// memory after the text is freed for play.
		startLabel = createLabel(40, false);
		continueLabel = createLabel(41, false);
		byte[] cList = { 43, 44 };
		hintLabel = createLabel(71, false);
		choiceLabels = WrappedText.createTextBlocks(2, textChars, textOffsets, cList, 255, (short)0);
		pauseLabel = createLabel(37, false);
		gameOverLabel = createLabel(38, false);
		exitLabel = createLabel(42, false);
		levelLabel = createLabel(39, false);
		retryLabel = createLabel(74, false);
		pressLabel = createLabel(77, false);
		createLabel(78, false);
		quitLabel = createLabel(79, false);
		numberImages = new Image[2];
		scores = new int[2];
		lives = new byte[2];
	}

	// Method to keep track of each game object
	public void update() {
		// Check save request
		if(midlet.keyStates[13]) 
			saveRequested = true;
		if(saveRequested) {
			// Saving is skipped in the menu (state 0) and while started is set, which only the
			// tutorial sets.
			if(state != 0 && !started) {
				saveGame();
				returnToMenu();
			}
			saveRequested = false;
		}
		
		// Reseeding with the tick makes every random choice depend only on the tick, so in a
		// two-player game the second player faces the same volleys as the first on the same level.
		if (state == 2 || twoPlayer == 1) {
			random.setSeed(tickCount);
		}
		
		if (state != 8) {
			tickCount++;
		}

		// The comment screen closes once scrolling keys are up and a key was pressed or 50 ticks
		// passed; it then goes through loading (state 7) into play (state 5).
		if (state == 12
			&& !midlet.keyStates[2]
			&& !midlet.keyStates[8]
			&& (midlet.consumeKeyPresses() || tickCount > 50)) {
			nextState = 5;
			state = 7;
		}

		// Skips into the text-screen exit below only when a text screen (state 1, 3 or 4) sees
		// select (5 or 12) or back (13).
		if (state != 1 && state != 3 && state != 4
			|| !midlet.keyStates[5] && !midlet.keyStates[12] && !midlet.keyStates[13]) {
			// Scrolling text
			if(state == 1 || state == 3 || state == 4 || state == 12) {
				if(midlet.keyStates[2] && scrollY < 0)
					scrollY += 4;
				if(midlet.keyStates[8]
				&& (state == 1 || state == 4 || state == 3 || state == 12))
				{
					WrappedText text = state == 12 ? commentLabel : currentLabel;
					// The comment text has 93 pixels of room and other texts 128. For example, 12
					// lines of 13 pixels give 156, so scrollY steps 0, -4 up to -28 and stops
					// there, since 28 is no longer more than 28.
					int space = state == 12 ? 93 : 128;
					if(text.lineCount * fontHeight >= space
					&& Math.abs(fontHeight * text.lineCount - space) > Math.abs(scrollY)) 
					{
						scrollY -= 4;
					}
				}
			}
			if(state == 8 && midlet.consumeKeyPresses()) {
				// A fresh single round (tickCount still 0) plays the focus animation (state 13)
				// before play starts.
				if(nextState == 5 && mode == 0 && tickCount == 0) {
					state = 13;
					selectedTarget = 10;
				}
				else
					state = nextState;
			}
			// Result screen with continue / exit choice
			if(state == 11) {
				// Up or down only toggles the cursor while both players have lives left; otherwise
				// the keys fall through to select and back.
				if(!midlet.keyStates[8] && !midlet.keyStates[2] || lives[0] <= 0 || lives[1] <= 0) {
					if(!midlet.keyStates[5] && !midlet.keyStates[12]) {
						if(midlet.keyStates[13])
							returnToMenu();
					}
					else if(menuCursor == 0 && lives[0] > 0 && lives[1] > 0) {
						// Level is zero-based, so the label shows level + 1.
						startRound(++level);
						setLevelNumber(level + 1);
						player = lastPlayer;
						loadBackgroundImages(true);
						state = 10;
						nextState = 5;
						tickCount = 0;
					}
					else
						returnToMenu();
				}
				else {
					if(menuCursor == 0) {
						menuCursor = 1;
						choiceLabels[0].setExpanded(false);
					}
					else {
						menuCursor = 0;
						choiceLabels[1].setExpanded(false);
					}
					choiceLabels[menuCursor].setExpanded(true);
				}
				// Returns here so that no other state handling runs on the result screen.
				midlet.consumeKeyPresses();
				return;
			}
			if(state != 5 && state != 6 && state != 2) {
				if(state == 0) {
					if(midlet.keyStates[5])
						pressKey(5);
					else if(midlet.keyStates[8])
						pressKey(8);
					else if(midlet.keyStates[2])
						pressKey(2);
					else if(midlet.keyStates[12])
						pressKey(12);
					else if(midlet.keyStates[13])
						pressKey(13);
					// pressKey may have left the menu, and the slide animation only applies while
					// still in it.
					if(state == 0) {
						for(int i = 0; i < menuLengths[menuIndex]; i++)
							menus[menuIndex][i].animateSlide();
					}
				}
				else if(state == 7) {
					// Group 0 also loads the pipe images through its fallthrough, and group 2
					// holds the result screen images.
					loadImageGroup((byte)0, true);
					loadImageGroup((byte)2, true);
					// The tutorial (nextState 2) skips the level intro.
					if(nextState == 2) {
						state = nextState;
						return;
					}
					setLevelNumber(level + 1);
					if(savedState == 99) {
						state = 10;
						tickCount = 0;
					}
					else {
						state = savedState;
						if(state == 9) {
							currentLabel = gameOverLabel;
							tickCount = 0;
						}
						else if(state == 11) {
							enterResult();
						}
					}
				}
				else if(state == 10) {
					if(tickCount > 15 || midlet.consumeKeyPresses()) {
						currentLabel = pauseLabel;
						state = 8;
						tickCount = resumeTick;
					}
				}
				else if(state == 9) {
					// Moves from the bonus intro into the bonus round and shows the pause box with
					// the press label.
					if(tickCount > 15 || midlet.consumeKeyPresses()) {
						startBonusRound(level);
						currentLabel = pressLabel;
						state = 8;
						tickCount = resumeTick;
					}
				}
				else if(state == 13) {
					if(tickCount > 15) {
						state = 5;
						tickCount = 0;
						selectedTarget = 8;
					}
					// Instant continue
					if(midlet.consumeKeyPresses())
						tickCount = 12;
				}
			}
			else if(mode == 0)
				updateRound();
			else
				updateBonus();
			if(state == 2 && midlet.keyStates[13])
				returnToMenu();
			return;
		}
		// Leave a text screen
		boolean resume = true;
		// Text screens return to menu 3 with its first item selected.
		menuIndex = 3;
		menuCursor = 1;
		if(state == 1 && !midlet.keyStates[13]) {
			// From the first title (subState 0), select starts the tutorial round at level 2000
			// instead of returning; after the tutorial, subState 2 leads back to the main menu.
			switch(subState) {
				case 0:
					setupMenus(false);
					started = true;
					nextState = 2;
					startRound(2000);
					resumeTick = 0;
					state = 7;
					subState++;
					resume = false;
					break;
				case 2:
					returnToMenu();
					break;
				default:
					break;
			}
		}
		if(resume) {
			// Reached on every text-screen exit except the tutorial start.
			state = 0;
			menus[menuIndex][menuCursor].setExpanded(true);
			scrollY = 0;
			// Back in the menu, the demo is over
			started = false;
		}
		midlet.consumeKeyPresses();
	}
	
	// Method to render a complete frame
	public void paint(Graphics g) {
		if(state == 12) {
			drawBackground(g, true);
			// Shows the number image opposite to player, above the bonus comment.
			g.drawImage(numberImages[(player == 0 ? 1 : 0)], 
			64 - numberImages[(player == 0 ? 1 : 0)].getWidth() / 2 + 6, 5 + scrollY,
			Graphics.TOP | Graphics.LEFT);
			commentLabel.paintText(g, 6, 35 + scrollY);
		}
		else if(state == 11) {
			drawBackground(g, true);
			g.drawImage(numberImages[0], 10, 15,
			Graphics.TOP | Graphics.LEFT);
			g.drawImage(numberImages[1], 10, 55,
			Graphics.TOP | Graphics.LEFT);
			// Draw score
			g.setColor(16777215);
			// The player who started the level is listed first.
			g.drawString(Integer.toString(scores[lastPlayer]), 40, 25, Graphics.TOP | Graphics.LEFT);
			g.drawString(Integer.toString(scores[(lastPlayer == 0 ? 1 : 0)]), 40, 65, Graphics.TOP | Graphics.LEFT);
			// Paint option
			currentLabel.paintText(g, 19, 5);
			// The continue choice is drawn only while both players have lives.
			if(lives[0] > 0 && lives[1] > 0) {
				choiceLabels[0].animateSlide();
				choiceLabels[0].paintText(g, 19, 90);
			}
			choiceLabels[1].paintText(g, 19, 110);
			choiceLabels[1].animateSlide();
			return;
		}
		else if(state == 1 || state == 3 || state == 4) {
			drawBackground(g, true);
			g.translate(0, 2);
			currentLabel.paintText(g, 5, scrollY);
			g.translate(0, -2);
		}

		if(state == 0) {
			int localY = 0;
			drawBackground(g, true);
			
			// Draw text lines
			for(int i = 1; i < menuLengths[menuIndex]; i++) {
				// Menus 8 and 2 show two pictures instead of a list, and the loop ends after one
				// pass; in menu 2 the matching best score is printed, and in menu 8 the character
				// text.
				if((menuIndex == 8 || menuIndex == 2) && i != 0) {
					// Pictures menu
					g.setColor(16777215);
					int top = scrollY + 10 + 100;
					int offset = 71;
					if(menuCursor == 2) {
						g.drawImage(sideImagesA[1], 128 - offset, 35,
						Graphics.TOP | Graphics.LEFT);
						g.drawImage(sideImagesB[0], 0, 60,
						Graphics.TOP | Graphics.LEFT);
						if(menuIndex == 8) {
							if(twoPlayer == 0)
								menus[menuIndex][4].paintText(g, 19, top);
							else
								startLabel.paintText(g, 19, top);
						}
						else
							g.drawString(Integer.toString(bestScoreB), 54, top, Graphics.TOP | Graphics.LEFT);
					}
					else {
						g.drawImage(sideImagesB[1], 0, 60,
						Graphics.TOP | Graphics.LEFT);
						g.drawImage(sideImagesA[0], 128 - offset, 35,
						Graphics.TOP | Graphics.LEFT);
						if(menuIndex == 8) {
							if(twoPlayer == 0)
								menus[menuIndex][3].paintText(g, 19, top);
							else
								startLabel.paintText(g, 19, top);
						}
						else
							g.drawString(Integer.toString(bestScoreA), 54, top, Graphics.TOP | Graphics.LEFT);
					}
					break;
				}
				// Items longer than one unit of lineStarts add 3 pixels per extra unit to the
				// spacing; for example a value of 3 advances localY by 17 + 6 = 23.
				int itemHeight = menus[menuIndex][i].lineStarts.length - 2;
				// The continue item is only shown with a saved game
				if(menuIndex != 0 || i != 1 || hasSave) {
					menus[menuIndex][i].paintText(g, 19, scrollY + 30 + localY);
					localY += 17;
					if(itemHeight > 1) {
						localY += (itemHeight - 1) * 3;
					}
				}
			}
			// The header is drawn after the list so scrolled items never show over it.
			g.setColor(0);
			g.fillRect(0, 0, 128, 20);
			g.drawImage(background, 0, 0, 
			Graphics.TOP | Graphics.LEFT);
		}
		// Game field
		else if(state == 5
				|| state == 8
				|| state == 2
				|| state == 13)
		{
			g.drawImage(playfield, 0, 0,
			Graphics.TOP | Graphics.LEFT);
			
			// Key labels for the positions on the circle
			char[] keyListPrimary = { '1', '2', '3', '6', '9', '8', '7', '4' };
			char[] keyListSecondary = { '4', '5', '6', '9', '#', '0', '*', '7' };
			char[] keyList = keyLayout == 0 ? keyListPrimary : keyListSecondary;
	
			// Pairs of x, y for each position's key box in the tutorial overlay.
			int[] positions = { 27, 40, 60, 31, 90, 40, 105, 70, 92, 101, 60, 109, 24, 98, 20, 70 };
			
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			for (int i = 0; i < 16; i++) {
				if ((activeLasers & (1 << i)) != 0 && !laserDeflected[i]) {
					// The pipe top is drawn once the laser is within three ticks of its deflection
					// tick or past it.
					byte limit = deflectTicks[laserColor[i]][laserOrigin[i]];

					// Bottom part of pipes
					g.drawImage(pipeBottoms[laserOrigin[i]], 
					pipeBottomX[laserOrigin[i]],
					pipeBottomY[laserOrigin[i]],
					Graphics.TOP | Graphics.LEFT);

					// Top part of pipes
					if(limit - laserTravel[i] < 3) {
						g.drawImage(pipeTops[laserOrigin[i]], 
						pipeTopX[laserOrigin[i]],
						pipeTopY[laserOrigin[i]],
						Graphics.TOP | Graphics.LEFT);
					}
				}
			}
	
			if(state == 2) {
				// Render keypad selection
				for (int i = 0; i < 8; i++) {
					if (selectedTarget == i) {
						g.setColor(16776960);
					} else {
						g.setColor(0);
					}
					g.fillRect(positions[i * 2], positions[i * 2 + 1], 13, 13);
					
					if (selectedTarget == i) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					
					g.drawChar(keyList[i], positions[i * 2] + 2, positions[i * 2 + 1] + 2, Graphics.TOP | Graphics.LEFT);
				}
			}
	
			// Blinking pipes in the bonus round
			if (mode == 1 && phase == 1) {
				for (int i = 0; i < 8; i++) {
					if ((activeMask & (1 << i)) != 0 && shipFlash[i] > 0) {
						g.drawImage(pipeBottoms[shipOrigin[i]], pipeBottomX[shipOrigin[i]], 
							pipeBottomY[shipOrigin[i]],
							Graphics.TOP | Graphics.LEFT);
						g.drawImage(pipeTops[shipOrigin[i]], pipeTopX[shipOrigin[i]], 
							pipeTopY[shipOrigin[i]],
							Graphics.TOP | Graphics.LEFT);
					}
				}
			}
	
			if (state != 6) {
				// Render scoreboard top left
				g.drawImage(numberImages[player], 0, 0, 
				Graphics.TOP | Graphics.LEFT);
				g.drawImage(livesBarBg, 24, 0, 
				Graphics.TOP | Graphics.LEFT);
				// Only the foreground right of the clip start shows; with 3 lives the clip starts
				// at x = 44, so the background alone shows in the first 20 pixels after x = 24.
				g.setClip(24 + 10 * (lives[player] - 1), 0, 128, 20);
				g.drawImage(livesBarFg, 24, 0, 
				Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 128, 128);
		
				// Render current target zoom		
				g.drawImage(targetImages[selectedTarget], 
				39 + targetOffsets[player][selectedTarget * 2],
				39 + targetOffsets[player][1 + selectedTarget * 2],  
				Graphics.TOP | Graphics.LEFT);
	
				if(state == 13) {
					// Focus animation
					int[] blueCol = { 4546439, 16777215, 4489423 }; 
					int[] redCol = { 4511308, 16777215, 8386603 }; 
					int[][] colorLists = { redCol, blueCol };
					int top;
					// The focus line grows by 2 pixels a tick up to 20 pixels.
					if(tickCount < 10)
						top = tickCount * 2;
					else
						top = 20;
					int x = 39 + targetOffsets[player][selectedTarget * 2];
					int y = 39 + targetOffsets[player][1 + selectedTarget * 2] + 8;
					for(byte i = 0; i < 3; i++) {
						g.setColor(colorLists[player][i]);
						g.drawLine(x + i, y, x + i,
						y - top + (i != 1 ? 1 : 0));
					}
				}
			}
	
			// Render ships
			for (int i = 0; i < 8; i++) {
				if ((activeMask & (1 << i)) != 0) {
					if(shipAnim[i] == 0) {
						// While the countdown runs for a ship about to fire, its frame is 4 -
						// shotCountdown (1 to 3), else frame 0; frames are 9 pixels wide in one
						// strip.
						int timer = shotCountdown > 0 && shipPendingColor[i] > 0 ? 4 - shotCountdown : 0;
						g.setClip(shipX[i], shipY[i], 9, 9);
						g.drawImage(shipSprite, shipX[i] - 9 * timer, shipY[i], 
						Graphics.TOP | Graphics.LEFT);
						g.setClip(-50, -50, 350, 350);
					}
					else {
						// Draw explosion overlay
						g.setClip(shipX[i], shipY[i], 16, 16);
						// Explosion frames are 16 pixels wide, and shipAnim picks the frame.
						g.drawImage(blastSprite, 
						shipX[i] - shipAnim[i] * 16 - 2, shipY[i] - 2,
						Graphics.TOP | Graphics.LEFT);
						g.setClip(-50, -50, 350, 350);						
					}
				}
			}
			// Draw current lasers on top
			for (int i = 0; i < 16; i++) {
				if ((activeLasers & (1 << i)) != 0) {
					g.setColor(laserColors[laserColor[i]]);
					// A second line one pixel down and right makes each laser two pixels thick.
					g.drawLine(startX[i], startY[i], endXPrev[i],
						endYPrev[i]);
					g.drawLine(startX[i] + 1, startY[i] + 1, endXPrev[i] + 1,
						endYPrev[i] + 1);
					
					// Draw end highlights
					g.fillRect(startX[i], startY[i], 2, 2);
					g.fillRect(endXPrev[i], endYPrev[i], 2, 2);
				}
			}
			
			// Render the first active spark
			for(byte i = 0; i < 5; i++) { 
				if((sparkSlots[0] & (1 << i)) != 0) {
					int x = sparkPositions[sparkSlots[1 + 2 * i] * 2];
					int y = sparkPositions[sparkSlots[1 + 2 * i] * 2 + 1];
					byte subAnim = sparkSlots[1 + 2 * i + 1];
					
					g.setClip(x, y, 5, 5);
					g.drawImage(sparkImage, x - 5 * subAnim, y, 
					Graphics.TOP | Graphics.LEFT);
					
					// Next frame of current spark
					if(++sparkSlots[1 + 2 * i + 1] > 3) {
						sparkSlots[0] ^= 1 << i;
					}
					
					g.setClip(0, 0, 200, 208);
					break;
				}
			}
		}
		// Round results
		else if(state == 6)
		{
			drawResult(g);
		}
		
		// In two-player games the intro shows the start label when the current player began the
		// level, else the continue label.
		if(state == 9 || state == 10)
		{
			drawRing(g);
			g.drawImage(numberImages[player], 53, 42, 
			Graphics.TOP | Graphics.LEFT);
			WrappedText[] ws = { startLabel, continueLabel };
			if(twoPlayer == 1) {
				ws[lastPlayer == player ? 0 : 1].paintText(g, 19, 30);
			}
			if(state == 9)
				pressLabel.paintText(g, 19, 113);
		}
				
		if(state == 7) {
			drawRing(g);
		}
		
		// The message box is shared by the pause, bonus intro and level intro screens.
		if(state == 8
			|| state == 9
			|| state == 10)
		{
			g.setColor(0);
			g.fillRect(19, 74, 90, 20);
			g.setColor(9013641);
			g.drawRect(19, 74, 90, 20);
			currentLabel.paintText(g, 19, 79);
		}
		
		// Scroll indicators
		if(state == 1
			|| state == 4
			|| state == 3
			|| state == 12)
		{
			WrappedText text = state == 12 ? commentLabel : currentLabel;
			int space = state == 12 ? 93 : 128;
			// Uses the same limits as the scrolling in update, so the arrows appear exactly when
			// scrolling is possible.
			if(text.lineCount * fontHeight >= space
			&& Math.abs(fontHeight * text.lineCount - space) > Math.abs(scrollY)) {
				drawScrollArrow(g, false);
			}
			if(scrollY < 0)
				drawScrollArrow(g, true);
		}
		
		// Loading hint
		if(loading) {
			hintLabel.paintText(g, 19, 108);
		}
	}

	/** Method to set up one ship */
	private void setShip(byte ship, byte origin, byte target, byte type) {
		// Positions 0 to 7 are on the ring and 8 and 9 are entry points off it; the destination is
		// stored times 256 while shipX/shipY stay in pixels. Setting speedStep here affects every
		// ship, since the step is shared.
		this.shipTarget[ship] = target;
		this.shipOrigin[ship] = origin;
		this.shipX[ship] = waypointCoords[origin << 1];
		this.shipY[ship] = waypointCoords[(origin << 1) + 1];
		this.shipDestX[ship] = waypointCoords[target << 1] << 8;
		this.shipDestY[ship] = waypointCoords[(target << 1) + 1] << 8;
		this.shipAnim[ship] = 0;
		this.speedStep = roundSpeed;
		this.shipState[ship] = type;
	}

	public void pressKey(int keyCode) {
		// Select is handled first in every state; the checks below only apply in the menu.
		if(keyCode == 5
		|| keyCode == 12)
		{
			handleMenuSelect();
		}
		
		// Menu processing only reacts in menu state
		if (state != 0) {
			return;
		}
		
		if (keyCode == 13) {
			// Back at the main menu exits the app; elsewhere it opens the parent menu with its
			// first item, which is item 2 in the main menu and item 1 in the others.
			if(menuIndex == 0) {
				midlet.saveAndExit();
			}
			else {
				menus[menuIndex][menuCursor].setExpanded(false);
				menuIndex = parentMenus[menuIndex];
				menuCursor = 1 + (menuIndex == 0 ? 1 : 0);
				menus[menuIndex][menuCursor].setExpanded(true);
				midlet.keyStates[13] = false;
			}
		}
		
		// Up and down control
		if (keyCode != 8 && keyCode != 2) {
			return;
		}
		menus[menuIndex][menuCursor].setExpanded(false);
		// Steps past items whose mask bit is clear. For example, at the main menu without a save
		// the mask is -4, so up from item 2 skips items 1 and 0 and wraps to item 6.
		if(menuItemMasks[menuIndex] != 0) {
			do {
				menuCursor += (keyCode == 8 ? 1 : -1);
				if(menuCursor < 0)
					menuCursor = menuLengths[menuIndex] - 1;
				else
					menuCursor = menuCursor % menuLengths[menuIndex];
			}
			while((menuItemMasks[menuIndex] & (1 << menuCursor)) == 0);
			menus[menuIndex][menuCursor].setExpanded(true);
		}
		midlet.consumeKeyPresses();
		// The short pause spreads out repeated menu moves while a key stays down.
		try{
			Thread.sleep(20L);
		}
		catch(Exception e) { }
	}

	public void selectTarget(int keyCode) {
		// keyToPosition turns a key code into a ring position.
		byte targetTag = keyToPosition[keyCode];
		
		if (mode == 1) {
			// In the bonus round each press is recorded once, up to the pattern length, and the
			// key is cleared so holding it does not repeat.
			if (recordCount < pattern[1]) {
				playerRecord[recordCount++] = targetTag;
			}
			midlet.keyStates[keyCode] = false;
		} 
		else if(mode == 0
		&& selectedTarget != targetTag) {
			// Changing the held position restarts holdTicks, so a fresh press can score a perfect
			// hit.
			selectedTarget = targetTag;
			holdTicks = 0;
		}
	}

	public void updateRound() {
		if (state != 6 && state != 9) {
			usedLaserMask = 0;
			// The tutorial ignores the keys; its selection is scripted at the end of this method.
			if(state != 2) {
				pollKeys();
			}
			
			if (shotCountdown != 0) {
				shotCountdown--;
				// Fires the lasers chosen at the last step, using the colour stored plus one.
				if (shotCountdown == 0) {
					// Fire the lasers prepared by the ships
					for (byte i = 0; i < 8; i++) {
						if ((activeMask & (1 << i)) != 0
						&& shipPendingColor[i] != 0) {
							fireLaser(shipOrigin[i], (byte)(shipPendingColor[i] - 1));
						}
					} 
				}
			} else {
				speedAccum += speedStep;
			}

			for (byte i = 0; i < 8; i++) {
				if((activeMask & (1 << i)) != 0) {
					updateShip(i);
				}
			}
			
			// Fetch new ship targets every time speedAccum passes 256
			if (speedAccum > 256) {
				speedAccum = 0;
				shotCountdown = 4;
				boolean possibleIntersect = false;
		
				if (state != 2) {
					// Each step has about a one in ten chance of reversing the direction of
					// travel.
					if (random.nextInt() % 10 == 0) {
						direction = direction == 1 ? (byte)0 : (byte)1;
					}
					// A stop is only possible when not every slot is in use and the signed mask is
					// above 1, which rules out a lone slot 0 and any mask with bit 7.
					if (random.nextInt() % 4 == 0
						&& activeMask != -1
						&& activeMask > 1) {
						possibleIntersect = true;
					}
				}
				
				// Each moving ship starts a new leg from the position it just reached to its
				// neighbour in the current direction.
				for (byte i = 0; i < 8; i++) {
					shipPendingColor[i] = 0;
					if ((activeMask & (1 << i)) != 0 && shipState[i] == 0) {
						byte targetBuf = shipTarget[i];
						byte org;
						if (direction == 0) {
							org = (byte) ((targetBuf + 1) % 8);
						} else {
							org = (byte) (targetBuf - 1);
							if (org < 0) {
								org = 7;
							}
						}
						setShip(i, targetBuf, org, (byte)0);
					}
				}
				
				// Starts at a random slot and walks all eight in a random direction, so no slot is
				// always the first to get a colour.
				byte l = (byte) Math.abs(random.nextInt() % 8);
				int step = (random.nextInt() > 0 ? 1 : -1);
				for (byte length = 0; length < 8; length++) {
					if((activeMask & (1 << l)) != 0
					&& ((1 << shipOrigin[l]) & fireMask) != 0
					&& shipOrigin[l] < 8
					&& shipState[l] == 0)
					{
						// First allowed hit type
						byte hitTypePre = (byte) ((random.nextInt() & 0xFFFF) % 3);
						// Rotates to the next allowed colour; for example, with allowedMask 5 a
						// draw of 1 becomes 2. allowedMask needs one of its low three bits set for
						// this loop to end.
						while((allowedMask & (1 << hitTypePre)) == 0) {
							hitTypePre = (byte) ((byte)(hitTypePre + 1) % 3);
						}
						if(random.nextInt() % 100 < fireChance
						&& (usedLaserMask & (1 << hitTypePre)) == 0)
						{
							shipPendingColor[l] = (byte)(hitTypePre + 1);
							usedLaserMask |= (1 << hitTypePre);
						}
					}
					// Wraps -1 to 7 and 8 to 0.
					byte next = (byte)(l + step);
					if(next < 0)
						next = 7;
					l = (byte)(next % 8);
				}
			    
				// Holds the first moving ship whose position no ship is heading to in place for
				// this step, by giving it the same origin and target.
				if(possibleIntersect) {
					for (byte i = 0; i < 8; i++) {		
						if ((activeMask & (1 << i)) != 0
							&& shipState[i] == 0) {
							// Stop only if no other active ship targets this one's position
							boolean positionFree = true;
							byte bt = shipOrigin[i];
							for (byte k = 0; k < 8; k++) {
								if ((activeMask & (1 << k)) != 0 &&
									(shipTarget[k] == bt)) {
									positionFree = false;
									break;
								}
							}
							if (positionFree) {
								setShip(i, shipOrigin[i], shipOrigin[i], (byte)0);
								break;
							}
						}
					}
				}
				
				for (byte i = 0; i < 8; i++) {
					if ((activeMask & (1 << i)) != 0
						&& shipState[i] == 3) {
						shipAnim[i] = 0;
						byte t = findFreeSlot();
						// Ships that flew off re-enter from entry point 8 or 9, chosen by whether
						// waypoint i lies left of x = 64, and head to the first position no ship
						// targets.
						setShip(i, (byte)(waypointCoords[i << 1] < 64 ? 8 : 9), t, (byte)0);
					}
				}
				
				// Spawn one new ship
				if (tickCount / 10 >= spawnRate && spawnRate != 127) {
					byte t = findFreeSlot();
					for (byte i = 0; i < 8; i++) {		
						if ((activeMask & (1 << i)) == 0) {
							setShip(i, (byte)8, t, (byte)0);
							activeMask |= (1 << i);
							spawnRate = 127;
							break;
						}
					}
				}
			}
			
			checkHits();
		
			// After roundLength tens of ticks no new shots are chosen, and the round ends once
			// every laser in flight is resolved.
			if (mode == 0 && tickCount / 10 > roundLength) {
				// Disallow further shots
				fireChance = 0;
				if(activeLasers == 0) {
					endRound();
				}
			}
		}
		else if (state == 6) {
			// A lost single-player game leaves the result screen for the menu after 9 ticks.
			if (tickCount >= 9 && twoPlayer == 0 && lives[player] <= 0) {
				returnToMenu();
			}
			if(midlet.keyStates[5]
			|| midlet.keyStates[12])
			{
				for (byte i = 0; i < 3; i++) {
					// Pays out the rest of each bar at once; for example, a bar shown at 10 of 42
					// adds barPoints[i] * 32.
					scores[player] += barPoints[i] * (scoreBreakdown[i * 2 + 1] - scoreBreakdown[i * 2]);
					scoreBreakdown[i * 2] = scoreBreakdown[i * 2 + 1];
				}
				updateScoreDigits();
				tickCount = 17;
				roundOver = true;
				midlet.consumeKeyPresses();
			}
			// From tick 10, each tick moves the first unfinished bar by one unit and adds its
			// points; once all are done the tick jumps to 200, and past 220 the tally is marked
			// complete.
			if (tickCount >= 10 && !roundOver) {
				boolean calculating = false;
				for (byte i = 0; i < 3; i++) {
					if (scoreBreakdown[i * 2] < scoreBreakdown[i * 2 + 1]) {
						scoreBreakdown[i * 2]++;
						scores[player] += barPoints[i];
						calculating = true;
						break;
					}
				}
				updateScoreDigits();
				if (!calculating && tickCount < 200) {
					tickCount = 200;
				}
				if (tickCount > 220) {
					roundOver = true;
					tickCount = 0;
				}
			}
			
			// After the tally the screen closes after 20 ticks, or after 10 ticks on a key press.
			if (roundOver
					&& (tickCount > 20 || (tickCount > 10 && midlet
							.consumeKeyPresses()))) {
				// Update highscore if necessary, once the round's points are counted
				if(player == 0 && scores[0] > bestScoreA)
					bestScoreA = scores[0];
				else if(player == 1 && scores[1] > bestScoreB)
					bestScoreB = scores[1];
				if (twoPlayer == 0) {
					if (lives[player] <= 0) {
						returnToMenu();
					}
					else {
						// A single player with lives left goes to the bonus intro (state 9).
						currentLabel = gameOverLabel;
						state = 9;
						tickCount = 0;
					}
				}
				else if(player == lastPlayer
					&& (player == lastPlayer || lives[0] > 0 && lives[1] > 0)) 
				{
					// Same round again with the other player
					player = (byte)((lastPlayer + 1) % 2);
					loadBackgroundImages(true);
					startRound(level);
					state = 10;
					nextState = 5;
					tickCount = 0;
				}
				else
					enterResult();
				return;
			}
		}

		// Program cursor
		if(selectedTarget < 8)
			holdTicks++;
		
		// Tutorial round
		if (state == 2) {
			// From tick 20 the tutorial selects the origin of the first laser that has travelled
			// more than 11 ticks, so the deflection is shown; a laser from position 0 also stops
			// further shots and resets holdTicks, so that hit is perfect.
			if(tickCount >= 20) {
				for(byte i = 0; i < 16; i++) {
					if ((activeLasers & (1 << i)) != 0
					&& laserTravel[i] > 11
					&& !laserDeflected[i]) {
						selectedTarget = laserOrigin[i];
						if(laserOrigin[i] == 0) {
							holdTicks = 0;
							fireChance = 0;
						}
						break;
					}
				}
			}
			// After 130 ticks the tutorial frees the game images, reloads the menus and shows the
			// second title.
			if(tickCount > 130) {
				state = 1;
				subState++;
				loadImageGroup((byte)0, false);
				setupMenus(true);
				currentLabel = titles[1];
			}
		}
	}
	
	public void updateBonus() {
		// Phases are 0 wait, 1 flash the sequence, 2 replay, 3 laser in flight, 5 refill lives and
		// 6 done; keys are read only while replaying.
		if (phase == 2 || phase == 3) {
			pollKeys();
		}
		if (phase != 5 && phase != 6) {
			for (byte i = 0; i < 8; i++) {
				if((activeMask & (1 << i)) != 0) {
					updateShip(i);
				}
			}
			speedAccum += speedStep;
			checkHits();
		}

		if (phase == 0) {
			// After a 20-tick pause the first ship of the sequence flashes for 8 ticks.
			if(tickCount >= 20) {
				tickCount = 0;
				phase = 1;
				index = 0;
				shipFlash[pattern[2 + index]] = 8;
			}
		} else if (phase == 1) {
			// updateShip resets tickCount when a flash ends in phase 1, so each next flash follows
			// a gap of three ticks.
			if(tickCount > 2 && shipFlash[pattern[2 + index]] == 0) {
				if(index < pattern[1] - 1) {	
					// Show the next one
					index++;
					shipFlash[pattern[2 + index]] = 8;
				}
				else { 
					index = 0;
					phase = 2;
				}
			}
		} else if (phase == 5) {
			selectedTarget = 9;
			// Adds one life every third tick until bonusTarget is reached, then moves to phase 6.
			if (lives[player] < bonusTarget && tickCount % 3 == 0) {
				lives[player]++;
			} else if (lives[player] >= bonusTarget) {
				phase = 6;
				tickCount = 0;
				selectedTarget = 8;
			}
		} else if (phase == 6) {
			if(twoPlayer == 0) {
				// The comment's tier comes from the share of the sequence hit, as a percentage.
				loadComment((byte)(hitsCount * 100 / (pattern.length - 2)));
				state = 12;
				tickCount = 0;
				level++;
				startRound(level);
			}
		} else if (phase == 2) {
			// Replays entry index once the player has typed it: the player's choice becomes the
			// selection and a laser of colour 2 fires from that entry's ship, so a matching choice
			// deflects it in checkHits.
			if (recordCount >= index && index < pattern[1]
			&& playerRecord[index] != -1) {
				selectedTarget = playerRecord[index];
				fireLaser(shipOrigin[pattern[2 + index]], (byte)2);
				phase = 3;
			} else {
				selectedTarget = 8;
				holdTicks = 0;
			}
			if (index >= pattern[1]) {
				byte percent = (byte)(hitsCount * 100 / (pattern.length - 2));
				// For example, with 5 lives and 6 of 8 hits the share is 75, so (11 - 5) * 75 /
				// 100 = 4 and the target is 9 lives.
				bonusTarget = (11 - lives[player]) * percent / 100;
				bonusTarget += lives[player];
				phase = 5;
				tickCount = 0;
			}
			else if(recordCount < index) {
				recordCount = index;
				phase = 2;
				selectedTarget = 8;
			}
		} else if (phase == 3 && activeLasers == 0) {
			// Waits for the laser to resolve before replaying the next entry.
			phase = 2;
		}
	
		// Program cursor
		if(selectedTarget < 8)
			holdTicks++;
	}

	public void checkHits() {
		for (int i = 0; i < 16; i++) {
			if ((activeLasers & (1 << i)) != 0) {
				// Below 256 the laser is still in flight; at 256 or more it has arrived.
				if (progress[i] < 256) {
					if (laserOrigin[i] >= 8) {
						System.out.println("Invalid laser!! - org = " + laserOrigin[i]);
					}
					// A deflection only counts on the exact tick laserTravel equals the limit for
					// this colour and position, while that position is held.
					if (selectedTarget == laserOrigin[i] && !laserDeflected[i]) {
						byte limit = deflectTicks[laserColor[i]][laserOrigin[i]];
						if (laserTravel[i] == limit) {
							playSound(2);
							hitsCount++;
							combo++;
							if (bestCombo < combo) {
								bestCombo = combo;
							}
							// A fresh press deflects the laser; a longer hold in a normal round
							// absorbs it with a spark and removes it.
							if (holdTicks < 2) {
								laserDeflected[i] = true;
								perfectHits++;
							} else if (mode == 0) {
								laserDeflected[i] = false;
								// Queue a spark
								for (byte k = 0; k < 5; k++) {
									if ((sparkSlots[0] & (1 << k)) == 0) {
										sparkSlots[1 + 2 * k] = selectedTarget;
										sparkSlots[1 + 2 * k + 1] = 0;
										sparkSlots[0] ^= 1 << k;
										break;
									}
								}
							}
							// In the bonus round every hit deflects and advances the sequence.
							if (mode == 1) {
								laserDeflected[i] = true;
								index++;
							}
							if (laserDeflected[i]) {
								// Reflect the laser back to its origin
								origX[i] = startX[i];
								origY[i] = startY[i];
								targetX[i] = waypointCoords[laserOrigin[i] << 1];
								targetY[i] = waypointCoords[(laserOrigin[i] << 1) + 1];
								progress[i] = 0;
							} else {
								activeLasers ^= 1 << i;
							}
						}
					}
					// Linear blend in fixed point with 8 fraction bits. For example, from x = 20
					// to x = 64 at progress 128 this gives 2560 + 8192 = 10752, which is 42
					// pixels.
					posXFixed[i] = ((256 - progress[i]) * (origX[i] << 8) >> 8) + (progress[i] * (targetX[i] << 8) >> 8);
					posYFixed[i] = ((256 - progress[i]) * (origY[i] << 8) >> 8) + (progress[i] * (targetY[i] << 8) >> 8);
					laserTravel[i]++;
					progress[i] += laserSpeeds[laserColor[i]];
					endXPrev[i] = startX[i];
					endYPrev[i] = startY[i];
					startX[i] = posXFixed[i] >> 8;
					startY[i] = posYFixed[i] >> 8;
				} 
				else {
					// A leg that ends away from the centre is a deflected laser; it destroys any
					// ship within 10 pixels on both axes in a normal round.
					if (targetX[i] != 64 || targetY[i] != 67) {
						for (byte k = 0; k < 8; k++) {
							if ((activeMask & (1 << k)) != 0) {
								int xD = Math.abs(shipX[k] - targetX[i]);
								int yD = Math.abs(shipY[k] - targetY[i]);
								if (xD < 10 && yD < 10 && mode == 0) {
									// Take down target
									shipState[k] = 1;
									shipAnim[k] = 10;
									shipKills++;
									playSound(1);
								}
							}
						}
					} else if (mode == 0) {
						// Center hit
						vibrate(100);
						lives[player]--;
						if(lives[player] > 0)
							playSound(5);
						else
							playSound(4);
						combo = 0;
						if(lives[player] <= 0)
							endRound();
					}
					else {
						// In the bonus round a laser reaching the centre is a miss, and the
						// sequence still advances.
						index++;
					}
					activeLasers ^= 1 << i;
					if(mode == 1 && phase == 6) {
						activeMask = 0;
					}
				}
			}		
		}
	}

	public void updateShip(byte i) {
		if(shipFlash[i] > 0) {
			shipFlash[i]--;
			// The end of a flash in phase 1 restarts the timer used for the gap to the next flash.
			if(shipFlash[i] == 0 && phase == 1) {
				tickCount = 0;
			}
		}
		
		// Interpolate position between origin and target
		if(speedAccum < 256 && shipState[i] == 0) {
			this.shipX[i] = (((256 - speedAccum) * (waypointCoords[shipOrigin[i] << 1] << 8) >> 8)
				+ (speedAccum * shipDestX[i] >> 8)) >> 8;
			this.shipY[i] = (((256 - speedAccum) * (waypointCoords[(shipOrigin[i] << 1) + 1] << 8) >> 8)
				+ (speedAccum * shipDestY[i] >> 8)) >> 8;
		}
		
		// Hit ships fly off the screen
		if(shipState[i] == 1) {
			shipAnim[i] = (byte)((shipAnim[i] + 1) % 8);
			if(shipX[i] < 64) {
				if(shipX[i] > -10)
					shipX[i] -= 2;
				else
					shipState[i] = 3;
			}
			else if(shipX[i] < 138)
				shipX[i] += 2;
			else
				shipState[i] = 3;
		}
	}

	public void resetState() {
		twoPlayer = 0;
		mode = 0;
		tickCount = 0;
		scores[0] = 0;
		scores[1] = 0;
	}

	public void startRound(int level) {
		direction = (byte) (level % 2);
		shotCountdown = 0;
		int extra = 0;
		mode = 0;
		// Rows: single-player games use level, plus 8 when the second character plays; two-player
		// games use level plus 4; rows above 19 are capped and the excess becomes extra. For
		// example, level 14 with the second character gives row 22, extra 3 and row 19.
		int row = level;
		if(twoPlayer == 0) {
			if(lastPlayer == 1)
				row += 8;
		}
		else {
			row += 4;
		}
		if(row >= 20) {
			extra = row + 1 - 20;
			row = 19;
		}
		// Tutorial level
		if(level == 2000) {
			// The tutorial uses its own row 20.
			row = 20;
		} 
		fireMask = roundTable[row][0];
		lanes = roundTable[row][1];
		roundLength = roundTable[row][2];
		allowedMask = roundTable[row][3];
		spawnRate = roundTable[row][4];
		fireChance = roundTable[row][5];
		shipLimit = roundTable[row][6];
		
		// Beyond the table the rounds get faster and longer
		if(extra > 0 && level != 2000) {
			// The excess shortens the step time down to a shipLimit of 5 and lengthens the round
			// to 100 + extra; when extra is 28 or more the byte wraps below 100, and 127 is used
			// instead.
			shipLimit -= extra / 2;
			if(shipLimit < 5)
				shipLimit = 5;
			roundLength = (byte)(100 + extra);
			if(roundLength < 100)
				roundLength = 127;
			System.out.println("New roundlength = " + roundLength);
			if(extra > 3)
				allowedMask = 7;
		}
		// shipLimit must be nonzero here.
		roundSpeed = 256 / shipLimit;        
		byte index = 0;
		activeMask = 0;
		// Ships are packed into the lowest slots in position order; even levels head to p + 1 and
		// odd levels to p - 1, matching direction.
		for(byte i = 0; i < 8; i++) {
			if((lanes & (1 << i)) != 0) {
				activeMask |= 1 << index;
				if(level % 2 == 0) {
					setShip(index++, i, (byte)((i + 1) % 8), (byte)0);
				}
				else {
					byte org = (byte)(i - 1);
					if(org < 0)
						org = 7;
					setShip(index++, i, org, (byte)0);
				}
			}
		}
		// Clears the counters for the new round and reseeds random from the clock.
		resetRound();
		
		System.gc();
	}

	public void startBonusRound(int level) {
		roundSpeed = 12;
		mode = 1;
		resetRound();
		
		// The sequence grows by one entry per level, starting at four.
		int length = 4 + level;
		pattern = new byte[length + 2];
		pattern[0] = -86;
		pattern[1] = (byte) (length);
		activeMask = 0;
		byte index = 0;
		// One parked ship is placed at each position set in pattern[0], and index ends as the
		// number of ships.
		for (byte i = 0; i < 8; i++) {
			if ((pattern[0] & (1 << i)) != 0) {
				activeMask |= 1 << index;
				setShip(index++, i, i, (byte)2);
			}
		}
		// Random sequence of ships to repeat
		for (byte i = 0; i < length; i++) {
			// The absolute remainder keeps each entry a valid slot from 0 to index - 1.
			pattern[i + 2] = (byte) Math.abs(random.nextInt() % index);
		}
		playerRecord = null;
		playerRecord = new byte[pattern[1]];
		for(byte i = 0; i < pattern[1]; i++) {
			playerRecord[i] = -1;
		}
		recordCount = 0;
		phase = 0;
		System.gc();
	}

	public void handleMenuSelect() {
		for(int i = 0; i < menuLengths[menuIndex]; i++)
			menus[menuIndex][i].setExpanded(false);
		byte newCursor = 1;
		// Without a save, item 1 of the main menu is hidden, so a return to it lands on item 2
		// instead of 1.
		int hiddenItems = (hasSave ? 0 : 1);
		switch(menuIndex) {
			case 0:
				// Resuming clears hasSave and stores that, so a saved game can be resumed only
				// once.
				if(menuCursor == 1 && hasSave) {
					loadGame();
					setupMenus(false);
					hasSave = false;
					saveSettings();
					state = 7;
					return;
				}
				if(menuCursor == 2)
					menuIndex = 7;
				else if(menuCursor == 3)
					menuIndex = 1;
				else if(menuCursor == 4)
					menuIndex = 2;
				else if(menuCursor == 5)
					menuIndex = 3;
				else if(menuCursor == 6)
					midlet.saveAndExit();
				break;
			case 1:
				// Settings
				if(menuCursor == 1) {
					// The label is swapped to the opposite setting's text before the flag flips.
					if(soundOn)
						menus[menuIndex][1] = createLabel(8, true);
					else
						menus[menuIndex][1] = createLabel(7, true);
					soundOn = !soundOn;
				}
				else if(menuCursor == 2) {
					if(vibraOn)
						menus[menuIndex][2] = createLabel(10, true);
					else
						menus[menuIndex][2] = createLabel(9, true);
					vibraOn = !vibraOn;
					newCursor = 2;
				}
				else if(menuCursor == 3) {
					if(keyLayout == 0)
						menus[menuIndex][3] = createLabel(73, true);
					else
						menus[menuIndex][3] = createLabel(72, true);
					newCursor = 3;
					keyLayout = (byte)(keyLayout == 0 ? 1 : 0);
					if(keyLayout == 0)
						keysLabel = createLabelFromText((byte)70, true);
					else
						keysLabel = createLabelFromText((byte)75, true);
				}
				else if(menuCursor == 4) {
					menuIndex = parentMenus[menuIndex];
					newCursor += hiddenItems; 
				}
				// Each settings change is stored at once.
				saveSettings();
				System.gc();
				break;
			case 2:
				menuIndex = parentMenus[menuIndex];
				newCursor += hiddenItems; 
				break;
			case 3:
				if(menuCursor == 1) {
					subState = 0;
					state = 1;
					currentLabel = titles[0];
				}
				else if(menuCursor == 2) {
					state = 3;
					currentLabel = keysLabel;
				}
				else if(menuCursor == 3) {
					state = 4;
					currentLabel = helpLabel;
				}
				else if(menuCursor == 4) {
					menuIndex = parentMenus[menuIndex];
					newCursor += hiddenItems;
				}
				break;
			case 4:
				menuIndex = parentMenus[menuIndex];
				break;
			case 7:
				// Both game types start at level 0 with 11 lives per player, then show the
				// character menu (8).
				if(menuCursor == 1) {
					resetState();
					menuIndex = 8;
					lives[0] = 11;
					lives[1] = 11;
					level = 0;
					resumeTick = 0;
					savedState = 99;
				}
				else if(menuCursor == 2) {
					resetState();
					level = 0;
					twoPlayer = 1;
					lives[0] = 11;
					lives[1] = 11;
					menuIndex = 8;
					resumeTick = 0;
					savedState = 99;
				}
				else if(menuCursor == 3) {
					menuIndex = 0;
					newCursor += hiddenItems; 
				}
				break;
			case 8: case 9:
				// Items 1 and 2 pick the first or second character, and any other item returns to
				// the parent menu.
				if(menuCursor != 1 && menuCursor != 2) {
					menuIndex = parentMenus[menuIndex];
					break;
				}
				// Start game with the selected character and disable saved game
				hasSave = false;
				saveSettings();
				player = (byte)(menuCursor - 1);
				lastPlayer = player;
				startRound(level);
				setupMenus(false);
				state = 7;
				nextState = 5;
				tickCount = 0;
				return;
			default:
				break;
		}
		// Clears the select keys so the choice is not repeated on the next tick.
		midlet.keyStates[5] = false;
		midlet.keyStates[12] = false;
		
		try{
			Thread.sleep(20L);
		}
		catch(Exception e) { }
		
		// Reset cursor
		menuCursor = newCursor;
		menus[menuIndex][menuCursor].setExpanded(true);
	}

	public void pollKeys() {
		// Poll for buttons currently pressed
		for(byte keyCode = 1; keyCode <= 9; keyCode++) {
			// Key 5 is skipped, since it is a select key rather than a position.
			if(keyCode == 5)
				continue;
			if (midlet.keyStates[keyCode]) {
				selectTarget(keyCode);
			} else if (selectedTarget == keyToPosition[keyCode] && mode != 1) {
				selectedTarget = 8;
			}
		}
	}

	public void fireLaser(byte targetTag, byte index) {
		playSound(3);
		
		// Create laser and add to list of active
		for (int i = 0; i < 16; i++) {
			// Uses the first free slot; when all 16 are in use the sound still plays but no laser
			// is created.
			if ((activeLasers & (1 << i)) == 0) {
				startX[i] = waypointCoords[targetTag << 1];
				// Lasers start 4 pixels below the ring point and head for the centre at (64, 67).
				startY[i] = waypointCoords[(targetTag << 1) + 1] + 4;
				endXPrev[i] = startX[i];
				endYPrev[i] = startY[i];
				origX[i] = startX[i];
				origY[i] = startY[i];
				targetX[i] = 64;
				targetY[i] = 67;
				laserColor[i] = index;
				if (laserColor[i] < 0) {
					laserColor[i] = (byte) -laserColor[i];
				}
				posXFixed[i] = startX[i] << 8;
				posYFixed[i] = startY[i] << 8;
				progress[i] = 0;
				laserOrigin[i] = targetTag;
				laserTravel[i] = 0;
				laserDeflected[i] = false;
				activeLasers ^= 1 << i;
				
				shotsFired++;
				usedLaserMask |= 1 << index;
				return;
			}
		}
	}

	// Method to return to main menu and reset game
	public void returnToMenu() {
		// Frees the play and result images before the menu images load, so both sets are never
		// held together.
		loadImageGroup((byte)2, false);
		loadImageGroup((byte)0, false);
		setupMenus(true);
		
		state = 0;
		menuIndex = 0;
		// Menus always use the default key mapping.
		midlet.gameCanvas.keyLayout = 0;
		started = false;
		saveSettings();
		midlet.consumeKeyPresses();
	}

	public void drawClipped(Graphics g, Image img, int dx, int dy, int cx, int cy, int cWidth, int cHeight) {
		// Store old clip
		int preX, preY, preW, preH;
		preX = g.getClipX();
		preY = g.getClipY();
		preW = g.getClipWidth();
		preH = g.getClipHeight();
		// Intersects with the current clip, so only the cWidth by cHeight area at (dx, dy) shows
		// the image from (cx, cy); the old clip is restored after drawing.
		g.clipRect(dx, dy, cWidth, cHeight);
		g.drawImage(img, dx - cx, dy - cy,
			Graphics.TOP | Graphics.LEFT);
		g.setClip(preX, preY, preW, preH);
	}

	public void updateScoreDigits() {
		int temp = 0;
		String score = Integer.toString(scores[player]);
		// For example, score 57 gives two leading zeros, then digits 5 and 7; reading past the end
		// of the string ends the loop. Scores over 9999 keep only their first four digits.
		if (score.length() < 4) {
			for (byte index = 0; index < 4 - score.length(); index++) {
				digits[index] = 0;
				temp++;
			}
		}
		if (temp < 4) {
			byte index = 0;
			for (; index < 4; index++) {
				try {
					digits[temp++] = (byte) (score.charAt(index) - '0');
				} catch (Exception e) {
					break;
				}
			}
		}
	}

	public void vibrate(int duration) {
		// Vibrations are skipped when disabled or within 5 ticks of the last one.
		if(vibraOn
			&& Math.abs(tickCount - lastVibraTick) >= 5) 
		{
			try {
				DeviceControl.startVibra(100, duration);
			}
			catch(Exception e) {
			
			}
			lastVibraTick = tickCount;
		}
	}

	public void loadText() {
		try {
			// The buffers are reused when they already exist; 5000 characters and 81 offsets hold
			// the 80 strings.
			if(textChars == null) {
				textChars = new char[5000];
				textOffsets = new short[81]; 
			}
			InputStream raw = getClass().getResourceAsStream("/text");
			DataInputStream data = new DataInputStream(raw);
			char[] temp;
			for(int i = 0; i < 80; i++)
			{
				temp = data.readUTF().toCharArray();
				System.arraycopy(temp, 0, textChars, textOffsets[i], temp.length);
				textOffsets[i+1] = (short)(textOffsets[i] + temp.length);
			}
			raw.close();
		}
		catch (Exception e) {}
	}

	private WrappedText createLabel(int labelId, boolean bordered) {
		// Builds a centred label 90 pixels wide from string labelId; the text must be loaded.
		int length = textOffsets[labelId + 1] - textOffsets[labelId];
		char[] temp = new char[length];
		System.arraycopy(textChars, textOffsets[labelId], temp, 0, temp.length); 
		return WrappedText.createLayout(temp, 0, length, 0, 90, 0, Graphics.HCENTER, bordered, false);
	}
	
	private void drawPanel(Graphics g, int x, int y) {
		// The score panel is drawn only after a normal round.
		if(mode == 0) {
			// Draw board background
			g.drawImage(panelBg, x, y, Graphics.TOP | Graphics.LEFT);
			// Draw scoring on top
			for (byte i = 0; i < 4; i++) {
				drawClipped(g, digitSheet, x + 10 + 11 * i, y + 4, digits[i] * 11, 0, 11, 12);
			}
		}
	}
	
	// Loads or frees an image group if the requested state differs from the current one
	public void loadImageGroup(byte group, boolean load) {
		System.gc();
		if((loadedImageFlags & (1 << group)) != 0 && load)
			return;
		if((loadedImageFlags & (1 << group)) == 0 && !load)
			return;
		// Setting loading and repainting shows the hint while the images load.
		loading = load;
		if(load)
			midlet.gameCanvas.repaint();
		switch(group) {
			// Groups 0 and 4 share the loading code: group 4 stops after the target images, while
			// group 0 falls through to also load the pipes.
			case 0: 
			case 4: 
				if(!load) {
					numberImages[0] = null;
					numberImages[1] = null;
					for(int i = 0; i < 11; i++) {
						targetImages[i] = null;
						if(i < 8) {
							pipeTops[i] = null;
							pipeBottoms[i] = null;
						}
					}
					shipSprite = null;
					blastSprite = null;
					livesBarBg = null;
					livesBarFg = null;
					sparkImage = null;
					sparkSlots = null;
					resourceBuffer = null;
					System.gc();
					loadedImageFlags ^= (1 << group);
					return;
				}
				// Loading starts at the first image's offset; a later image that ends past the
				// window, such as a pipe at 30593 ending at 30866 beyond 30299, moves the window
				// there inside loadImage.
				loadResourceAt(20299);
				shipSprite = loadImage(20299, 374);
				blastSprite = loadImage(20673, 837);
				livesBarBg = loadImage(21510, 353);
				livesBarFg = loadImage(21863, 303);
				// Load number images
				numberImages[0] = loadImage(22166, 514);
				numberImages[1] = loadImage(22680, 502);
				
				loadBackgroundImages(false);

				if(group == 4) {
					resourceBuffer = null;
					System.gc();
					return;
				}
			// Group 3 loads only the pipes and marks group 0 as loaded below.
			case 3: 
			{
				if(group == 3)
					loadResourceAt(30593);
				// Load pipesets
				pipeTops = new Image[8];
				pipeBottoms = new Image[8];
				int[] topStart = { 30593, 31103, 31525, 32019, 32529, 33162, 33698, 34325 };
				int[] bottomStart = { 30866, 31339, 31799, 32300, 32878, 33454, 34036, 34589 };
				int[] topLength = { 273, 236, 274, 281, 349, 292, 338, 264 };
				int[] bottomLength = { 237, 186, 220, 229, 284, 244, 289, 230 };
				for(int i = 0; i < 8; i++) {
					pipeTops[i] = loadImage(topStart[i], topLength[i]);
					pipeBottoms[i] = loadImage(bottomStart[i], bottomLength[i]);
				}
				
				sparkImage = loadImage(34819, 269);
				
				if(sounds == null) 
					loadSounds();
	 		
				// A new array starts with every spark slot empty.
				sparkSlots = new byte[11];
				break;
			}
			// Group 2 holds the result screen images: panel, digits, icons, ruler and bars.
			case 2:
				if(load) {
					loadResourceAt(7428);
					panelBg = loadImage(7428, 288);
					digitSheet = loadImage(7716, 370);
					symbolSheetA = loadImage(8086, 221);
					symbolSheetB = loadImage(8307, 192);
					rulerImage = loadImage(8499, 949);
					barSegments = new Image[4];
					barCaps = new Image[4];
					int[] segStart = { 9448, 10559, 11671, 12783 };
					int[] segLength = { 215, 216, 216, 216 };
					int[] capStart = { 9663, 10775, 11887, 12999 };
					int[] capLength = { 896, 896, 896, 896 };
					for(byte c = 0; c < 4; c++) {
						barSegments[c] = loadImage(segStart[c], segLength[c]);
						barCaps[c] = loadImage(capStart[c], capLength[c]);
					}
					break;
				}
				digitSheet = null;
				panelBg = null;
				rulerImage = null;
				barSegments = null;
				barCaps = null;
				symbolSheetB = null;
				symbolSheetA = null;
				break;
			default:
				break;
		}
		// The window is dropped once the group is done.
		resourceBuffer = null;
		System.gc();
		if(group != 3 && group != 4)
			loadedImageFlags ^= (1 << group);
		else if(group == 3)
			loadedImageFlags |= 1;
		this.loading = false;
	}

	private void endRound() {
		roundOver = false;
		setLevelNumber(level + 1);
		// Bars start at width 0 and count up to the targets set below.
		scoreBreakdown = new byte[6];
		
		// Score bars from hits, quick hits and destroyed ships
		if(shotsFired != 0) {
			// Hit and perfect ratios are scaled to 56 pixels; for example, 6 hits of 8 shots give
			// 75 * 56 / 100 = 42. Kills are capped at 10, so that bar is at most 100.
			scoreBreakdown[1] = (byte)(hitsCount * 100 / shotsFired * 56 / 100); 
			scoreBreakdown[3] = (byte)(perfectHits * 100 / shotsFired * 56 / 100);
			if(shipKills > 10)
				shipKills = 10;
			scoreBreakdown[5] = (byte)(shipKills * 10);
		}
		activeLasers = 0;
		activeMask = 0;
		tickCount = 0;
		// Last, so that the result screen is painted only once its bars are set
		state = 6;
	}

	private void setupMenus(boolean load) {
		if(load) {
			midlet.gameCanvas.keyLayout = 0;
			loadText();
			scrollY = 0;
			// Each row lists the text ids of one menu's items.
			byte[] m1 = { 0, 35, 1, 2, 3, 4, 5 };
			byte[] m2 = { 6, 7, 9, 72, 30 };
			byte[] m3 = { 11, 12, 13, 30 };
			byte[] m4 = { 14, 15, 16, 17, 30 };
			byte[] m5 = { 18, 19, 30 };
			byte[] m6 = { 20, 21, 30 };
			byte[] m7 = { 22, 23, 30 };
			byte[] m8 = { 24, 25, 26, 30 };
			byte[] m9 = { 27, 28, 29, 31, 32 };
			byte[][] menulines = { m1, m2, m3, m4, m5, m6, m7, m8, m9 };
			// Disallow menu cursor from moving to item 1 if no saved game is found
			if(hasSave)
				menuItemMasks[0] = -2;
			else
				menuItemMasks[0] = -4;
			
			menus = new WrappedText[9][];
			for(byte j = 0; j < 9; j++)
				menus[j] = WrappedText.createTextBlocks(menuLengths[j], textChars, textOffsets, menulines[j], menuItemMasks[j], (short)1);
						
			menuIndex = 0;
			
			if(hasSave) {
				menus[0][1].setExpanded(true);
				menuCursor = 1;
			}
			else {
				menuCursor = 2;
				menus[0][2].setExpanded(true);
			}
			
			if(!soundOn)
				menus[1][1] = createLabel(8, true);
			else
				menus[1][1] = createLabel(7, true);
			if(!vibraOn)
				menus[1][2] = createLabel(10, true);
			else
				menus[1][2] = createLabel(9, true);
			if(keyLayout == 0)
				menus[1][3] = createLabel(72, true);
			else
				menus[1][3] = createLabel(73, true);
			titles = new WrappedText[2];
			titles[0] = createLabelFromText((byte)33, false);
			titles[1] = createLabelFromText((byte)34, false);
			
			helpLabel = createLabelFromText((byte)69, false);
			if(keyLayout == 0)
				keysLabel = createLabelFromText((byte)70, true);
			else
				keysLabel = createLabelFromText((byte)75, true);
			
			// The window starts at the menu background, and the side pictures follow within it.
			loadResourceAt(2316);
			background = loadImage(2316, 1879);
			
			sideImagesA = new Image[2];
			sideImagesB = new Image[2];
			sideImagesA[0] = loadImage(4195, 839);
			sideImagesB[0] = loadImage(5034, 872);
			sideImagesA[1] = loadImage(5906, 648);
			sideImagesB[1] = loadImage(6554, 649);
			if(pointerImage == null)
				pointerImage = loadImage(7203, 225);
			resourceBuffer = null;
		}
		else {
			// Frees the menu data and the static text for play, and hands the player's key layout
			// to the canvas.
			menus = null;
			background = null;
			sideImagesA = null;
			sideImagesB = null;
			titles = null;
			helpLabel = null;
			keysLabel = null;
			textChars = null;
			textOffsets = null;
			midlet.gameCanvas.keyLayout = keyLayout;
		}
		System.gc();
	}

	public void loadSounds() {
		try {
			DataInputStream raw = new DataInputStream(getClass().getResourceAsStream("/jedi.nok"));
			sounds = new Sound[6];
			for(int i = 0; i < sounds.length; i++) {
				// Little-endian length prefix
				byte[] temp = new byte[(short)(raw.read() | (raw.read() & 0xFF) << 8)];
				raw.readFully(temp);
				sounds[i] = new Sound(temp, 1);
				sounds[i].init(temp, 1);
				sounds[i].setGain(100);
			}
			raw.close();
		} 
		catch (Exception e) {}
	}
	
	public void playSound(int id) {
		if(!soundOn)
			return;
		try {
			// Clips reporting state 0 are stopped before the requested one plays once.
			for(byte c = 0; c < sounds.length; c++)
				if(sounds[c].getState() == 0)
					sounds[c].stop();
			sounds[id].play(1);
		} 
		catch (Exception e) {
		}
	}
	
	private void loadResourceAt(int fragmentStart) {
		resourceBuffer = null;
		System.gc();
		resourceBuffer = new byte[10000];
		DataInputStream raw = new DataInputStream("".getClass().getResourceAsStream("/d"));
		try {
			// A stream may skip or read fewer bytes than asked in one call
			raw.skipBytes(fragmentStart);
			int got = 0, n;
			while(got < resourceBuffer.length && (n = raw.read(resourceBuffer, got, resourceBuffer.length - got)) > 0)
				got += n;
			raw.close();
		} 
		catch (Exception e) {
		}
		dataOffset = fragmentStart;
		System.gc();
	}
	
	/**
	 * Returns null for data before the window start, so loads between window moves must go in
	 * ascending offsets.
	 */
	private Image loadImage(int start, int length) {
		// Before the buffered part
		if(dataOffset > start)
			return null;
		// Reload buffer if the image is not fully inside
		if(start + length > dataOffset + 10000)
			loadResourceAt(start);
		// Creates the image from the window at the start position relative to the window.
		Image img = Image.createImage(resourceBuffer, start - dataOffset, length);
		System.gc();
		return img;
	}

	/**
	 * Stores the running game to persistent memory
	 */
	public void saveGame() {
		// Dont save in these phases
		if(state < 5)
			return;
		if (tickCount >= 9 && twoPlayer == 0 && lives[player] <= 0)
			return;
		
		boolean success = true;
		// Remove old game
		try {
			// The store is recreated so it holds a single record.
			RecordStore.deleteRecordStore("jedi.sav");
		}
		catch(Exception e) {}
		RecordStore RS = null;
		try {
			RS = RecordStore.openRecordStore("jedi.sav", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);
			
			// The field order here must match loadGame exactly, as the record has no tags.
			daos.writeInt(tickCount);
			daos.writeByte(state);
			daos.writeByte(mode);
			daos.writeByte(twoPlayer);
			daos.writeByte(phase);
			daos.writeByte(nextState);
			daos.writeByte(index);
			daos.writeByte(player);
			daos.writeByte(lastPlayer);
			daos.writeInt(recordCount);
			if(playerRecord != null) {
				daos.writeInt(playerRecord.length);
				daos.write(playerRecord);
			}
			else
				daos.writeInt(0);
			if(scoreBreakdown != null) {
				daos.writeInt(scoreBreakdown.length);
				daos.write(scoreBreakdown);
			}
			else
				daos.writeInt(0);
			// Lasers
			for(int i = 0; i < 16; i++) {
				daos.writeInt(startX[i]);
				daos.writeInt(startY[i]);
				daos.writeInt(laserTravel[i]);
				daos.writeInt(endXPrev[i]);
				daos.writeInt(endYPrev[i]);
				daos.writeByte(laserOrigin[i]);
				daos.writeByte(laserColor[i]);
				daos.writeBoolean(laserDeflected[i]);
				daos.writeInt(origX[i]);
				daos.writeInt(origY[i]);
				daos.writeInt(targetX[i]);
				daos.writeInt(targetY[i]);
				daos.writeInt(posXFixed[i]);
				daos.writeInt(posYFixed[i]);
				daos.writeInt(progress[i]);
			}
			daos.writeInt(activeLasers);
			daos.writeByte(usedLaserMask);
			daos.writeByte(shotsFired);
			daos.writeBoolean(flagC);
			daos.writeByte(selectedTarget);
			daos.writeShort(holdTicks);
			// Ships
			for(int i = 0; i < 8; i++) {
				daos.writeInt(shipX[i]);
				daos.writeInt(shipY[i]);
				daos.writeByte(shipFlash[i]);
				daos.writeInt(shipDestX[i]);
				daos.writeInt(shipDestY[i]);
				daos.writeByte(shipTarget[i]);
				daos.writeByte(shipOrigin[i]);
				daos.writeByte(shipAnim[i]);
				daos.writeByte(shipState[i]);
				daos.writeByte(shipPendingColor[i]);
			}
			// Other
			daos.writeByte(shotCountdown);
			daos.writeInt(speedAccum);
			daos.writeInt(speedStep);
			daos.writeInt(roundSpeed);
			daos.writeByte(activeMask);
			if(pattern != null) {
				daos.writeInt(pattern.length);
				daos.write(pattern);
			}
			else
				daos.writeInt(0);
			daos.writeBoolean(roundOver);
			daos.writeByte(level);
			daos.writeByte(lanes);
			daos.writeByte(fireMask);
			daos.writeByte(roundLength);
			daos.writeByte(allowedMask);
			daos.writeByte(spawnRate);
			daos.writeByte(fireChance);
			daos.writeByte(shipLimit);
			daos.writeByte(lives[0]);
			daos.writeByte(lives[1]);
			daos.writeInt(scores[0]);
			daos.writeInt(scores[1]);
			daos.writeByte(hitsCount);
			daos.writeByte(bestCombo);
			daos.writeByte(combo);
			daos.writeByte(shipKills);
			daos.writeByte(perfectHits);
			daos.writeByte(direction);
			byte barr[] = baos.toByteArray();
			RS.addRecord(barr, 0, barr.length);
		}	
		catch (Exception e) {
			success = false;
		}
		finally {
			try {
				if(RS != null) {
					RS.closeRecordStore();
				}
			} catch(Exception e) {
				success = false;
			}
		}
		// Only a complete save sets hasSave and stores that flag.
		if(success) {
			hasSave = true;
			saveSettings();
		}
	}
	
	private void loadGame() {
		RecordStore RS = null;
		try {
			RS = RecordStore.openRecordStore("jedi.sav", false);
			if (RS.getNumRecords() > 0) {      
				byte barr[] = RS.getRecord(1);
				if(barr != null) {
					DataInputStream daos = new DataInputStream(new ByteArrayInputStream(barr));
					tickCount = daos.readInt();
					state = daos.readByte();
					// A save taken mid-round resumes with its tick, which the level intro restores
					// through resumeTick.
					if(state == 5)
						resumeTick = tickCount;
					else
						resumeTick = 0;
					mode = daos.readByte();
					twoPlayer = daos.readByte();
					phase = daos.readByte();
					nextState = daos.readByte();
					index = daos.readByte();
					player = daos.readByte();
					lastPlayer = daos.readByte();
					recordCount = daos.readInt();
					int recordLen = daos.readInt();
					if(recordLen > 0) {
						playerRecord = new byte[recordLen];
						daos.read(playerRecord);
					}
					recordLen = daos.readInt();
					if(recordLen > 0) {
						scoreBreakdown = new byte[recordLen];
						daos.read(scoreBreakdown);
					}
					for(int i = 0; i < 16; i++) {
						startX[i] = daos.readInt();
						startY[i] = daos.readInt();
						laserTravel[i] = daos.readInt();
						endXPrev[i] = daos.readInt();
						endYPrev[i] = daos.readInt();
						laserOrigin[i] = daos.readByte();
						laserColor[i] = daos.readByte();
						laserDeflected[i] = daos.readBoolean();
						origX[i] = daos.readInt();
						origY[i] = daos.readInt();
						targetX[i] = daos.readInt();
						targetY[i] = daos.readInt();
						posXFixed[i] = daos.readInt();
						posYFixed[i] = daos.readInt();
						progress[i] = daos.readInt();
					} 
					activeLasers = daos.readInt();
					usedLaserMask = daos.readByte();
					shotsFired = daos.readByte();
					flagC = daos.readBoolean();
					selectedTarget = daos.readByte();
					holdTicks = daos.readShort();
					// Ships
					for(int i = 0; i < 8; i++) {
						shipX[i] = daos.readInt();
						shipY[i] = daos.readInt();
						shipFlash[i] = daos.readByte();
						shipDestX[i] = daos.readInt();
						shipDestY[i] = daos.readInt();
						shipTarget[i] = daos.readByte();
						shipOrigin[i] = daos.readByte();
						shipAnim[i] = daos.readByte();
						shipState[i] = daos.readByte();
						shipPendingColor[i] = daos.readByte();
					}
					// Other
					shotCountdown = daos.readByte();
					speedAccum = daos.readInt();
					speedStep = daos.readInt();
					roundSpeed = daos.readInt();
					activeMask = daos.readByte();
					int patternLen = daos.readInt();
					if(patternLen > 0) {
						pattern = new byte[patternLen];
						daos.read(pattern);
					}
					roundOver = daos.readBoolean();
					level = daos.readByte();
					lanes = daos.readByte();
					fireMask = daos.readByte();
					roundLength = daos.readByte();
					allowedMask = daos.readByte();
					spawnRate = daos.readByte();
					fireChance = daos.readByte();
					shipLimit = daos.readByte();
					lives[0] = daos.readByte();
					lives[1] = daos.readByte();
					scores[0] = daos.readInt();
					scores[1] = daos.readInt();
					hitsCount = daos.readByte();
					bestCombo = daos.readByte();
					combo = daos.readByte();
					shipKills = daos.readByte();
					perfectHits = daos.readByte();
					direction = daos.readByte();
				}
			}
		}
		catch (Exception e) {
		}
		finally {
			if(RS != null) {
				try {
					RS.closeRecordStore();
				} catch(Exception e) {}
			}
		}
		// State to resume in
		if(state != 6
		&& state != 9
		&& state != 11) {
			if(state == 5 && mode == 1) {
				savedState = 9;
				System.out.println("Game should resume in STATE_TRANSITION_TO_BONUS and restart bonus round");
			}
			else
				savedState = 99;
		}
		else
			savedState = state;
	}
	
	public void saveSettings() {
		try {
			// One record holds the settings, rebuilt on each save.
			RecordStore.deleteRecordStore("settings");
		}
		catch(Exception e) {}
		RecordStore RS = null;
		try {
			RS = RecordStore.openRecordStore("settings", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);
			daos.writeBoolean(soundOn);
			daos.writeBoolean(vibraOn);
			daos.writeBoolean(hasSave);
			daos.writeInt(bestScoreA);
			daos.writeInt(bestScoreB);
			daos.writeByte(keyLayout);
			byte barr[] = baos.toByteArray();
			RS.addRecord(barr, 0, barr.length);
		}	
		catch (Exception e) {
		}
		finally {
			try {
				if(RS != null) {
					RS.closeRecordStore();
				}
			} catch(Exception e) {}
		}
	}
	
	private void loadSettings() {
		RecordStore RS = null;
		try {
			RS = RecordStore.openRecordStore("settings", false);
			if (RS.getNumRecords() > 0) {
				byte barr[] = RS.getRecord(1);
				if(barr != null) {
					DataInputStream daos = new DataInputStream(new ByteArrayInputStream(barr));
					soundOn = daos.readBoolean();
					vibraOn = daos.readBoolean();
					hasSave = daos.readBoolean();
					bestScoreA = daos.readInt();
					bestScoreB = daos.readInt();
					keyLayout = daos.readByte();
				}
			}
		}
		catch (Exception e) {
			soundOn = true;
			vibraOn = true;
			hasSave = false;
			keyLayout = 0;
		}
		finally {
			if(RS != null) {
				try {
					RS.closeRecordStore();
				} catch(Exception e) {}
			}
		}
	}

	public void drawBackground(Graphics g, boolean clear) {
		int width = 128;
		if(clear) {
			g.setColor(0);
			g.fillRect(0, 0, width, 128);
		}
		// Side bars
		g.setColor(9013641);
		g.fillRect(0, 0, 4, 128);
		g.fillRect(width - 4, 0, 4, 128);
		g.setColor(3157036);
		g.drawLine(4, 0, 4, 128);
		g.drawLine(width - 5, 0, width - 5, 128);
	}

	// Writes the level number into the last characters of the level label
	public void setLevelNumber(int number) {
		// Changes the shared level label's characters in place, so currentLabel shows the new
		// number.
		currentLabel = levelLabel;
		String text = Integer.toString(number);
		byte pos = 0;
		// A one-digit number leaves the last character blank
		currentLabel.textChars[currentLabel.textChars.length - 1] = ' ';
		for(int i = currentLabel.textChars.length - 2; i < currentLabel.textChars.length - 2 + text.length(); i++) {
			currentLabel.textChars[i] = text.charAt(pos++);
		}
		System.gc();
	}

	// Picks a random comment text depending on the bonus round result
	public void loadComment(byte percent) {
		// The text was freed for play and is loaded again, then freed below once the comment is
		// copied.
		loadText();
		byte[] lowA = { 45, 46, 47, 48 };
		byte[] midA = { 49, 50, 51, 52 };
		byte[] highA = { 53, 54, 55, 56 };
		byte[][] textsA = { lowA, midA, highA };
		byte[] lowB = { 57, 58, 59, 60 };
		byte[] midB = { 61, 62, 63, 64 };
		byte[] highB = { 65, 66, 67, 68 };
		byte[][] textsB = { lowB, midB, highB };
		// Shares 0 to 39 give tier 0, 40 to 79 tier 1, and 80 or more tier 2; one of four texts is
		// then picked per character.
		int tier = percent / 40;
		if(tier < 0)
			tier = 0;
		else if(tier > 2)
			tier = 2;
		int pick = random.nextInt() % 4;
		if(pick < 0)
			pick = -pick;
		byte textId;
		if(player == 0)
			textId = textsA[tier][pick];
		else
			textId = textsB[tier][pick];
		int length = textOffsets[textId + 1] - textOffsets[textId];
		char[] temp = new char[length];
		System.arraycopy(textChars, textOffsets[textId], temp, 0, temp.length);
		commentLabel = WrappedText.createLayout(temp, 0, length, 0, 118, 0, Graphics.LEFT, false, false);
		textOffsets = null;
		textChars = null;
		System.gc();
	}

	public void loadBackgroundImages(boolean reload) {
		targetImages = null;
		// A reload points the window at the player's image set: 26934 for the first character and
		// 23182 for the second.
		if(reload)
			loadResourceAt(player == 0 ? 26934 : 23182);
		int[] startB = { 23182, 23528, 23875, 24213, 24587, 24960, 25305, 25648, 26002, 26340, 26639 };
		int[] lengthB = { 346, 347, 338, 374, 373, 345, 343, 354, 338, 299, 295 };
		int[] startA = { 26934, 27280, 27621, 27956, 28323, 28689, 29015, 29341, 29679, 29994, 30307 };
		int[] lengthA = { 346, 341, 335, 367, 366, 326, 326, 338, 315, 313, 286 };
		targetImages = new Image[11];
		for(int i = 0; i < 11; i++) {
			if(player == 0)
				targetImages[i] = loadImage(startA[i], lengthA[i]);
			else
				targetImages[i] = loadImage(startB[i], lengthB[i]);
		}
		if(reload)
			resourceBuffer = null;
		System.gc();
	}

	public WrappedText createLabelFromText(byte labelId, boolean doubleSpaced) {
		int length = textOffsets[labelId + 1] - textOffsets[labelId];
		char[] temp = new char[length];
		System.arraycopy(textChars, textOffsets[labelId], temp, 0, temp.length);
		return WrappedText.createLayout(temp, 0, length, 0, 118, 0, Graphics.LEFT, false, doubleSpaced);
	}

	// Returns the first waypoint no active ship is heading to, or -1
	private byte findFreeSlot() {
		for(byte target = 0; target < 8; target++) {
			boolean taken = false;
			for(byte k = 0; k < 8; k++) {
				if((activeMask & (1 << k)) != 0 && shipTarget[k] == target) {
					taken = true;
					break;
				}
			}
			if(!taken)
				return target;
		}
		return -1;
	}

	private void drawRing(Graphics g) {
		// Clears the screen and draws three circles, eight spokes and ten bracket lines.
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.setColor(7820332);
		g.drawArc(48, 40, 32, 32, 0, 360);
		g.drawArc(15, 7, 98, 98, 0, 360);
		g.drawArc(24, 16, 80, 80, 0, 360);
		byte[] spokes = { 48, 49, 18, 37, 57, 40, 47, 9, 69, 39, 81, 9, 79, 49, 110, 37, 79, 62, 109, 74, 69, 71, 80, 102,
				58, 71, 47, 102, 48, 62, 17, 74 };
		for(byte i = 0; i < 8; i++) {
			g.drawLine(spokes[i * 4], spokes[i * 4 + 1], spokes[i * 4 + 2], spokes[i * 4 + 3]);
		}
		byte[] brackets = { 40, 23, 46, 31, 46, 31, 53, 28, 74, 28, 81, 31, 81, 31, 87, 23, 103, 49, 93, 51, 93, 51, 93, 60,
				93, 60, 103, 62, 24, 49, 34, 51, 34, 51, 34, 60, 34, 60, 24, 62 };
		for(byte i = 0; i < 10; i++) {
			g.drawLine(brackets[i * 4], brackets[i * 4 + 1], brackets[i * 4 + 2], brackets[i * 4 + 3]);
		}
		g.setColor(0);
		g.drawLine(104, 50, 104, 61);
		g.drawLine(24, 50, 24, 61);
	}

	private void resetRound() {
		// Clears the per-round counters and lasers; the selection starts at 10 in a normal round
		// and at 8 in the tutorial or bonus round.
		savedState = 99;
		activeLasers = 0;
		resumeTick = 0;
		scrollY = 0;
		if(sparkSlots != null)
			sparkSlots[0] = 0;
		if(nextState != 2 && mode == 0)
			selectedTarget = 10;
		else
			selectedTarget = 8;
		holdTicks = 0;
		shotsFired = 0;
		hitsCount = 0;
		perfectHits = 0;
		bestCombo = 0;
		combo = 0;
		shipKills = 0;
		tickCount = 0;
		speedAccum = 0;
		// Seeding from the clock varies single-player rounds, though update reseeds from the tick
		// where it applies.
		random.setSeed(System.currentTimeMillis());
	}

	// Draws the scroll indicator at the top or bottom
	private void drawScrollArrow(Graphics g, boolean top) {
		g.setColor(0);
		int width = 128;
		int height = 128;
		if(top) {
			g.fillRect(0, 0, width, 6);
			g.setClip(width / 2 - 4, 0, 8, 5);
			g.drawImage(pointerImage, width / 2 - 4, 0, Graphics.TOP | Graphics.LEFT);
		}
		else {
			g.fillRect(0, height - 6, width, 6);
			g.setClip(width / 2 - 4, height - 5, 8, 5);
			// The bottom arrow shifts the pointer image 8 pixels left, so the clip shows its
			// second frame.
			g.drawImage(pointerImage, width / 2 - 4 - 8, height - 5, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(-50, -50, 300, 300);
	}

	private void enterResult() {
		// The continue choice is preselected only while both players have lives.
		if(lives[0] > 0 && lives[1] > 0)
			menuCursor = 0;
		else
			menuCursor = 1;
		choiceLabels[menuCursor].setExpanded(true);
		choiceLabels[(menuCursor + 1) % 2].setExpanded(false);
		state = 11;
		currentLabel = exitLabel;
	}

	private void drawResult(Graphics g) {
		// Without the result images (group 2), only the loading hint shows.
		if((loadedImageFlags & 4) == 0) {
			loading = true;
		}
		else if(tickCount >= 10 || roundOver) {
			drawBackground(g, true);
			currentLabel.paintText(g, 19, 5);
			for(byte i = 0; i < 3; i++) {
				switch(i) {
					case 0:
					case 1:
					{
						g.setClip(6, 21 + 20 * i, 24, 8);
						byte[] seq = i == 0 ? hitIconFrames : quickHitIconFrames;
						// Icons cycle through their frame lists by tickCount.
						g.drawImage(symbolSheetB, 6 - seq[tickCount % seq.length] * 24, 21 + 20 * i, Graphics.TOP | Graphics.LEFT);
						break;
					}
					case 2:
						g.setClip(16, 21 + 20 * i, 8, 8);
						g.drawImage(symbolSheetA, 16 - shipIconFrames[tickCount % shipIconFrames.length] * 8, 21 + 20 * i, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
				}
				g.setClip(-50, -50, 300, 300);
				g.drawImage(rulerImage, 35, 21 + 20 * i, Graphics.TOP | Graphics.LEFT);
				// Score bar
				g.setClip(60, 21 + 20 * i, scoreBreakdown[i * 2], 25);
				g.drawImage(barSegments[i], 60, 19 + 20 * i, Graphics.TOP | Graphics.LEFT);
				g.drawImage(barSegments[i], 80, 19 + 20 * i, Graphics.TOP | Graphics.LEFT);
				g.drawImage(barSegments[i], 100, 19 + 20 * i, Graphics.TOP | Graphics.LEFT);
				g.setClip(-50, -50, 300, 300);
				g.drawImage(barCaps[i], 60 + scoreBreakdown[i * 2], 21 + 20 * i - 2, Graphics.TOP | Graphics.LEFT);
			}
			drawPanel(g, 32, 83);
		}
		else {
			g.setColor(0);
			g.fillRect(19, 74, 90, 20);
			g.setColor(9013641);
			g.drawRect(19, 74, 90, 20);
			// Before the tally starts, the box reads quit when the game is lost and retry
			// otherwise.
			if(twoPlayer == 0 && lives[player] <= 0 || twoPlayer == 1 && lives[0] <= 0 && lives[1] <= 0)
				quitLabel.paintText(g, 19, 79);
			else
				retryLabel.paintText(g, 19, 79);
		}
	}
}
