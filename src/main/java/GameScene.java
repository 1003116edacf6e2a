/*
 * Runs the screens of a menu-driven game with a match screen, behind a set of public callbacks
 * keyed by an integer screen id. loadStep loads resources for a group of pages one step per call.
 * changeState sets up and tears down per-screen data, and runFrame advances timers and animations
 * each tick. paintState, paintWithForm, handleInput, onAction and filterText draw, route keys, run
 * menu commands and adjust item text. Campaign progress lives in shared fields that applyLevelWin,
 * onAction and the load and save methods all touch, and it is stored in the "SumJack" record. The
 * chosen language and sound level go to "JackSet". Background music is picked again by applyLayer
 * whenever the state or sound setting changes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns one RaceScreen for the whole session, so match results, random numbers for the wave effect
 * and sound state all pass through that single instance.
 */
public final class GameScene {
	private DCJack host;

	/**
	 * Pages loaded together as the first group; loadStep adds extra steps to this group for the
	 * board sprites and the shared sprite resources.
	 */
	private static final int[] primaryIds = { 14, 15, 8, 0, 7, 12, 3, 5, 4,
			13, 6, 25, 30, 32 };
	private static final int[] secondaryIds = { 2, 10, 1, 11 };
	private static final int[] tutorialIds = { 129, 16, 27, 28 };
	private static final int[] rankIds = { 17 };
	private static final int[] bonusIds = { 18 };
	private static final int[] endIds = { 22 };
	private static final int[] extraIds = { 9, 20, 21, 23, 24 };

	/**
	 * Lookup table for groupOf, which returns the first group containing a page id; no id appears
	 * in more than one of these arrays, so the answer is unique.
	 */
	private static final int[][] groupIds = { primaryIds, secondaryIds,
			tutorialIds, rankIds, bonusIds, endIds, extraIds };

	/**
	 * One flag per group, set when loadStep has finished every step of that group and cleared when
	 * another group replaces it.
	 */
	private boolean[] groupDone = new boolean[groupIds.length];
	/**
	 * Index of the next step within the group being loaded; loadStep resets it to 0 only after the
	 * group finishes.
	 */
	private int groupStep = 0;

	private int progressPercent;
	private boolean firstRun = true;
	private RaceScreen match;

	private Image splashImage;
	/**
	 * Counted down by the dt values passed to runFrame; pressing action 53 on the splash sets the
	 * timer to 0 to skip it.
	 */
	private static final int SPLASH_TICKS = 3000;
	/**
	 * Remaining splash time; runFrame returns -2 once it drops below zero.
	 */
	private int splashTimer;

	private String messageText;
	/**
	 * Countdown for the message screen, handled the same way as the splash timer.
	 */
	private static final int MESSAGE_TICKS = 5000;
	private int messageTimer;

	private Sprite messageBox;
	private int selectedGroup = 0;

	private Sprite[] sprites;
	private short[][] spriteOffsetsA;
	private short[][] spriteOffsetsB;
	private Image backBuffer;
	private Sprite boardImage;

	private Sprite[] cloudLayers;
	private Sprite[] handSprites;
	private FormList activeScreen;
	/**
	 * Maps selectedGroup 0..3 to the handSprites index, so groups 0 and 3 share sprite 0 and
	 * groups 1 and 2 share sprite 1.
	 */
	private static final int[] bodyIndex = { 0, 1, 1, 0 };
	private Sprite spinner;

	/**
	 * Screen position of the spinner; the pair (-1, -1) means no spot has been picked yet, and
	 * runFrame then picks a new one.
	 */
	private int pickX;
	private int pickY;
	/**
	 * Time left before the next spinner spot is picked, set to 2000 each time the spinner finishes
	 * or a timed form is set up.
	 */
	private int spawnDelay;

	/**
	 * One rectangle (x, y, width, height) per cloud layer, in screen coordinates, from which
	 * runFrame picks random spinner positions.
	 */
	private short[][] spriteSpots;

	private Sprite cursorSprite;

	/**
	 * Centre offset of the cursor orbit, read from the board image frame data in loadBoards.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Radius estimated by approxMagnitude from two board data values; it scales the sine values
	 * that move the cursor.
	 */
	private int orbitRadius;
	/**
	 * Grows by dt in every timed state and drives the cursor angle in paintGame.
	 */
	private int spinTime;
	/**
	 * True when the group that loadStep last finished had a board-loading step; it stops the next
	 * group from adding that step again.
	 */
	private boolean timedGroup;

	/**
	 * Group that was selected before the last group switch; together with selectedGroup it picks
	 * the transition animation.
	 */
	private int savedGroup = 0;
	/**
	 * Lazily filled cache of transition sprites indexed [from group][to group]; clearBoards drops
	 * the whole cache.
	 */
	private Sprite[][] transitions;
	private Sprite transition;
	private FormList currentForm;
	private int currentState;
	/**
	 * Win count of the selected level at the moment the match state is entered; filterText uses it
	 * in state 18 to keep one entry out of three per group.
	 */
	private int starIndex;

	/**
	 * Set when the game pauses during the match; the next match tick returns 68 instead of
	 * updating the match.
	 */
	private boolean pausePending;

	/**
	 * Set on pause so that applyLayer keeps the music off; a press of action 53 or an event of
	 * type 3 in any state other than -1 clears it.
	 */
	private boolean musicPaused;

	/**
	 * True only while changeState forces a repaint, so paintState adds the progress indicator for
	 * that one frame.
	 */
	private boolean showBusy;

	private Sprite centerSign;
	private Sprite waveFast;
	private Sprite waveSlow;

	private Sprite[] signSprites;

	/**
	 * Music layer currently playing, or -1 for none; it is static and reset to -1 on pause and
	 * construction so that applyLayer starts the music again.
	 */
	public static int lastLayer = -1;
	private static final int[] layerIds = { 65545, 65546, 65547, 65548, 65549 };

	private Sprite[] digitSprites;

	/**
	 * Total wins needed before level i unlocks; for example, after 4 wins in total level 2 becomes
	 * eligible, and after 7 wins level 3 does.
	 */
	private static final int[] levelThresholds = { 0, 1, 4, 7 };

	/**
	 * Wins per level, capped at 3 by applyLevelWin; a level with 3 wins counts as completed in the
	 * menus.
	 */
	private int[] levelCounts = new int[4];
	/**
	 * Campaign unlock flags (1 means unlocked); level 0 starts unlocked and resetLevels keeps it
	 * unlocked.
	 */
	private int[] levelUnlocked = { 1, 0, 0, 0 };
	/**
	 * Flags used instead of levelUnlocked outside mode 0; the key sequence sets all four, and
	 * resetLevels leaves them unchanged.
	 */
	private int[] levelPlayable = { 1, 0, 0, 0 };
	private int campaignSide;
	private int previousSide;
	private boolean resumeFlag;
	private boolean matchPlayed;
	private int savedLanguage;
	private boolean soundOn;

	/**
	 * Play mode set by onAction (75 sets 0, 76 sets 1, 101 sets 2, 115 sets 3); startLevel and the
	 * score submission branch on it.
	 */
	public static int mode;

	/**
	 * Index of the level unlocked by the last applyLevelWin call, used to choose the sign sprite
	 * and the text shown on screen 22.
	 */
	private int unlockedLevel;
	private boolean unlockedNow = false;
	/**
	 * Copy of the first four match scores; index 0 against index 1 decides a win, and index 2 is
	 * the value that goes into the high-score list.
	 */
	private int[] results = new int[4];

	private int sideChoice;

	// key sequence that unlocks every level
	private static final int[] pattern = { 2, 4, 2, 6, 7, 4, 6, 6 };
	/**
	 * Once set, scores are no longer submitted or ranked and saveSumProgress stops writing, so
	 * nothing unlocked this way is stored.
	 */
	private boolean cheatActive;
	/**
	 * Ring buffer of the low four bits of the last pattern.length key presses on screen 0, written
	 * at inputIndex modulo the length.
	 */
	private int[] inputHistory = new int[pattern.length];
	private int inputIndex;

	private FormList overlay;
	private int overlayX;
	private int overlayY;

	/**
	 * Time left to show the overlay on screen 0 after the sequence matches.
	 */
	private int cheatTimer;

	private Sprite barSprite;
	/**
	 * Total time since construction; drawFrame derives the bar positions and frames from it.
	 */
	private int backgroundTime;

	private static final int[] levelNameIds = { 101, 102, 103, 104 };
	private static final int[] opponentNameIds = { 166, 167, 168, 169 };
	private static final int[] firstTraitIds = { 162, 163, 164, 165 };
	private static final int[] secondTraitIds = { 107, 108, 109, 110 };
	private static final int[] rankTextIds = { 111, 112, 113 };
	private static final int[] playerNameIds = { 99, 100 };

	private boolean hasSessionMenu;
	private boolean hasAchievements;
	private boolean hasLeaderboard;
	private boolean hasPlayerName;

	private Netsession netSession;

	private MenuState menuState;

	/**
	 * Top five scores in descending order, used and saved only when there is no session menu.
	 */
	private int[] highScores = new int[5];

	/**
	 * Transition resource ids indexed [savedGroup][selectedGroup]; the diagonal holds -1 because
	 * runFrame ends state 134 at once when the group has not changed.
	 */
	private static final int[][] transitionIds = {
			{ -1, 196677, 196678, 196669 }, { 196675, -1, 196672, 196676 },
			{ 196675, 196674, -1, 196676 }, { 196671, 196677, 196678, -1 } };

	private FormList languageForm;
	private FormList optionsLanguageForm;

	/**
	 * Reseeded from the clock before each spinner spot is picked in runFrame.
	 */
	private static final Random random = new Random();

	/**
	 * One full sine period in 256 entries, scaled so the peak is close to 65536; loadBoards builds
	 * it once.
	 */
	private int[] sineTable;

	/**
	 * Group that loadStep handled last, or -1 before the first call; it tells loadStep when to
	 * unload the previous group.
	 */
	private int lastGroup = -1;

	/**
	 * Set by onResume; the next runFrame call returns 129 whatever the current screen is.
	 */
	private boolean resumeRequested;

	private boolean menuUnlocked;

	/**
	 * Four particle bursts of 20 particles each; even slots hold positions with 8 fraction bits,
	 * and odd slots hold the matching velocities.
	 */
	private int[][] waveX;
	private int[][] waveY;
	private boolean[] waveActive;
	/**
	 * Time left for each burst; when it reaches zero updateWaves respawns the burst, and drawWaves
	 * uses it to choose the sprite and frame.
	 */
	private int[] waveTimer;
	private int[] waveColor;

	public GameScene(DCJack host, BitmapFont textFont, BitmapFont titleFont, BitmapFont hudFont) {
		// The match is created first because initWaves draws random numbers from it.
		match = new RaceScreen(textFont, titleFont, hudFont);
		this.host = host;

		// The optional features are decided before loadSumProgress, because hasSessionMenu decides
		// whether the high scores are part of the saved record.
		hasSessionMenu = KeyInput.getSetting(3) != null;
		hasAchievements = KeyInput.getSetting(6) != null;
		hasLeaderboard = KeyInput.getSetting(5) != null;

		if (hasSessionMenu)
			netSession = KeyInput.getNetSession();
		menuState = KeyInput.getMenuState();
		hasPlayerName = menuState.getPlayerName() != null;

		if (hasAchievements)
			AchievementsView.setText(KeyInput.getText(96));

		loadSumProgress();
		lastLayer = -1;

		waveX = new int[4][40];
		waveY = new int[4][40];
		waveActive = new boolean[4];
		waveTimer = new int[4];
		waveColor = new int[4];
		// Gives each burst a staggered start delay of 300 plus nextRandom(65535) % 300, so the
		// four bursts do not fire at the same moment.
		initWaves();

		// A saved language wins; without one, a default language is applied only when setting 7
		// exists, and the later first-run language prompt (condition 203) is then skipped.
		loadProgress();
		if (savedLanguage >= 0)
			host.reset(savedLanguage);
		else {
			if (KeyInput.getSetting(7) != null) {
				savedLanguage = KeyInput.defaultLanguage();
				host.reset(savedLanguage);
			}
		}
	}

	/**
	 * Inserts the score into the descending list and saves at once; for example, 35 into
	 * {50,40,30,20,10} shifts 30 and 20 down to give {50,40,35,30,20}. The test is strictly
	 * greater, so a tie goes below the equal score, and a score not above any entry leaves the
	 * list unchanged and unsaved.
	 */
	private void addHighScore(int score) {
		for (int i = 0; i < 5; i++) {
			if (score > highScores[i]) {
				for (int j = 4; j >= i + 1; j--)
					highScores[j] = highScores[j - 1];
				highScores[i] = score;
				saveSumProgress();
				return;
			}
		}
	}

	/**
	 * Centres a single-item scrollable list sized to three quarters of the screen; on a 240x320
	 * screen with 20-pixel soft keys it measures 180x220 at (30, 50).
	 */
	private void buildOverlay() {
		int w = KeyInput.screenWidth() - (KeyInput.screenWidth() >> 2);
		int h = KeyInput.screenHeight() - (KeyInput.screenHeight() >> 2)
				- KeyInput.softKeyHeight();

		overlayX = (KeyInput.screenWidth() >> 1) - (w >> 1);
		overlayY = (KeyInput.screenHeight() >> 1) - (h >> 1);

		overlay = new FormList();
		overlay.reset(FormList.MODE_SCROLLABLE, 1, 3);
		overlay.setItem(0, 1, KeyInput.getText(203), null, -1);
		overlay.setKeyCode(1, 0);

		overlay.layout(w, h);
		overlay.setForeColor(16777215, 16777215);
		overlay.normalColor = 0;

		overlay.setFrameStyle(FormList.FRAME_BORDERED);
	}

	/**
	 * A pause during the match is turned into a pending exit that runFrame reports, and the music
	 * is stopped on the next applyLayer because lastLayer is forgotten.
	 */
	public final void onPause() {
		if (currentState == 129)
			pausePending = true;

		musicPaused = true;
		lastLayer = -1;
		FormList.requestScrollReset();
	}

	/**
	 * Advances the state given by id by dt and returns -1 to stay in it. Other values come from
	 * the per-state timers and views: -2 when a timer, transition or menu ends, -3 when an online
	 * view finishes, and 68 or 129 for the pause and resume cases.
	 */
	public final int runFrame(int id, int dt) {
		if (resumeRequested) {
			resumeRequested = false;
			return 129;
		}

		switch (id) {
		case 4:
			if (mode == 0) {
				int g = screenGroup(id);

				// Digit sprite index: 0 for a locked level, otherwise 1 plus its wins, so an
				// unlocked level with 2 wins uses sprite 3 and a completed one uses sprite 4.
				int n = levelUnlocked[g] == 0 ? 0 : 1 + levelCounts[g];
				digitSprites[n].setTime(dt);
			}
			break;
		case 30:
			updateWaves(dt);
			break;
		case 128:
			splashTimer -= dt;
			if (splashTimer < 0)
				return -2;
			break;
		case 129: {
			if (pausePending) {
				pausePending = false;
				return 68;
			}
			int r;
			// Match result codes: 1 leaves through 68, 3 refreshes the music because the match has
			// started, and 2 or 4 deliver final scores, with 2 also ending the screen.
			if ((r = match.update(dt)) == 1)
				return 68;
			if (r == 3)
				applyLayer(currentState);
			else if (r == 2 || r == 4) {
				int[] s = match.getScores();
				results[0] = s[0];
				results[1] = s[1];
				results[2] = s[2];
				results[3] = s[3];
				// Only mode 0 affects campaign progress; the other modes submit or rank scores
				// without changing levelCounts.
				if (mode == 0)
					applyLevelWin();
				if (mode == 0 || mode == 2) {
					if (!cheatActive) {
						if (hasSessionMenu)
							netSession.submit(-1,
									new int[] { (s[2] + s[3] / 8) / 10 },
									null);
						if (hasSessionMenu)
							netSession.submit(0, new int[] { results[2] }, null);
						else
							addHighScore(results[2]);
					}
				} else if (mode == 1) {
					if (!cheatActive && hasSessionMenu) {
						netSession.submit(-1, new int[] { (s[2] + s[3]) / 10 },
								null);
					}
				} else if (mode == 3) {
					if (!cheatActive) {
						if (hasSessionMenu)
							netSession.submit(-1,
									new int[] { (s[2] + s[3] / 8) / 10 },
									null);
					}
				}
				if (r == 2) {
					// Sprites are released only when the match ends with result 2; with result 4
					// the match stays in place.
					match.releaseSprites();
					return -2;
				}
			}
			break;
		}
		case 130:
			messageTimer -= dt;
			if (messageTimer < 0)
				return -2;
			break;
		case 131:
			if (hasSessionMenu)
				if (netSession.update(dt) != 0)
					return -3;
			break;
		case 132:
			if (hasAchievements)
				if (AchievementsView.update(dt) != 0)
					return -3;
			break;
		case 133:
			if (hasLeaderboard)
				if (LeaderboardView.update(dt) != 0)
					return -3;
			break;
		case 134:
			// The same group means no transition to play, so the screen ends without drawing one.
			if (savedGroup == selectedGroup)
				return -2;
			transition.setTime(dt);
			if (transition.isDone())
				return -2;
			break;
		case 135:
		case 136:
			if (menuState.update(dt) != 0)
				return -2;
			break;
		case 137:
			if (menuState.update(dt) == 4)
				return -2;
			break;
		default:
		}

		// The shared timers below run after every state handler that did not return early.
		if (cheatTimer > 0)
			cheatTimer -= dt;
		backgroundTime += dt;
		if (isTimedState(id)) {
			if (id != 134) {
				int idx = screenGroup(id);
				// State 134 draws no group sprite, so its animation is not advanced there either.
				sprites[idx].setTime(dt);
			}
			if (spawnDelay > 0)
				spawnDelay -= dt;
			else {
				// Picks a random cloud rectangle and a point inside it using 16-bit fractions:
				// with two rectangles, ri = 40000 gives 40000 * 2 >> 16 = 1, the second one.
				if (pickX == -1 && pickY == -1) {
					random.setSeed(System.currentTimeMillis());
					int ri = random.nextInt() & 0xFFFF;
					int idx = ri * spriteSpots.length >> 16;
					short[] c = spriteSpots[idx];
					int randX = random.nextInt() & 0xFFFF;
					pickX = c[0] + (randX * c[2] >> 16);
					int randY = random.nextInt() & 0xFFFF;
					pickY = c[1] + (randY * c[3] >> 16);
					spinner.setFrame(0);
				}
				// When the spinner animation ends, the spot is cleared and a new one is picked
				// after 2000 more time units.
				if (spinner.isDone()) {
					spawnDelay = 2000;
					pickX = -1;
					pickY = -1;
				} else {
					spinner.setTime(dt);
				}
			}
			cursorSprite.setTime(dt);
			spinTime += dt;
		}
		return -1;
	}

	/**
	 * On screen 4 the focused list item chooses the group, so the preview follows focus before any
	 * selection is made.
	 */
	private int screenGroup(int id) {
		if (id == 4)
			return activeScreen.focusIndex;
		return selectedGroup;
	}

	public final void paintState(int id, Graphics g) {
		switch (id) {
		// Loading screen: shows the progress that loadStep computes, with firstRun passed on until
		// screen 0 is first entered.
		case -1:
			((DCJack) DCJack.getInstance()).drawProgress(g, null, progressPercent,
					firstRun);
			break;
		case 0:
			// The overlay is drawn only while cheatTimer runs, with a rectangle outline around it.
			if (overlay != null && cheatTimer > 0) {
				overlay.paint(g, overlayX, overlayY);
				g.setColor(0);
				g.drawRect(overlayX, overlayY, overlay.width, overlay.height);
			}
			break;
		case 128:
			g.setColor(16777215);
			g.fillRect(0, 0, KeyInput.screenWidth(), KeyInput.screenHeight());
			// Anchor 3 is HCENTER|VCENTER in MIDP Graphics, so the splash is centred on the
			// screen.
			g.drawImage(splashImage, KeyInput.screenWidth() >> 1,
					KeyInput.screenHeight() >> 1, 3);
			break;
		case 129:
			match.paint(g);
			break;
		case 130:
			g.setColor(2401492);
			g.fillRect(0, 0, KeyInput.screenWidth(), KeyInput.screenHeight());
			// Without a message sprite, the text is wrapped to 90% of the screen width and centred
			// as a block, one font height plus one pixel per line.
			if (messageBox == null) {
				g.setColor(0);
				String[] lines = FormList.wrapTextWithFont(messageText, g
						.getFont(), (9 * KeyInput.screenWidth()) / 10);
				for (int i = 0; i < lines.length; ++i)
					g.drawString(lines[i], KeyInput.screenWidth() / 2,
							KeyInput.screenHeight() / 2
							- lines.length * g.getFont().getHeight() / 2
							+ i * (g.getFont().getHeight() + 1), 17);

				break;
			}
			messageBox.draw(g, KeyInput.screenWidth() >> 1,
					KeyInput.screenHeight() >> 1);
			break;
		case 131:
			if (hasSessionMenu) {
				drawFrame(g, KeyInput.screenWidth(), KeyInput.screenHeight(), false);
				netSession.paint(g);
			}
			break;
		case 132:
			if (hasAchievements) {
				drawFrame(g, KeyInput.screenWidth(), KeyInput.screenHeight(), false);
				AchievementsView.paint(g);
			}
			break;
		case 133:
			if (hasLeaderboard) {
				drawFrame(g, KeyInput.screenWidth(), KeyInput.screenHeight(), false);
				LeaderboardView.paint(g);
			}
			break;
		case 134: {
			paintGame(g, id);
			// The board is drawn first so the transition animation plays on top of it.
			transition.draw(g, KeyInput.screenWidth() >> 1, KeyInput.screenHeight() >> 1);
			break;
		}
		case 135:
		case 136:
			g.setColor(16777215);
			g.fillRect(0, 0, KeyInput.screenWidth(), KeyInput.screenHeight());
			menuState.paint(g);
			break;
		case 137:
			drawFrame(g, KeyInput.screenWidth(), KeyInput.screenHeight(), false);
			menuState.paint(g);
			break;
		default:
			break;
		}

		// Drawn after the state so the busy indicator appears above whatever the state painted.
		if (showBusy) {
			((DCJack) DCJack.getInstance()).drawProgress(g, null, 50, false);
		}
	}

	/**
	 * Runs the leave and enter set-up for a screen change; the music is chosen for the new state
	 * before currentState and currentForm are updated.
	 */
	public final void changeState(int from, int to, FormList form) {

		// These pages are unloaded by the host when entered.
		if (to == 4 || to == 6 || to == 3 || to == 25)
			host.unloadPage(to);

		// The language form reference is dropped on leaving screen 26 so that its handlers no
		// longer read a stale form.
		if (from == 26)
			languageForm = null;

		if (to == 128) {
			KeyInput.clearKeys();
			splashImage = Sprite.loadImage(65556, 0, 1);
			splashTimer = SPLASH_TICKS;
		}
		if (from == 128) {
			splashImage = null;
		}
		if (to == 130) {
			KeyInput.clearKeys();
			messageText = KeyInput.getText(2);
			messageTimer = MESSAGE_TICKS;

			messageBox = new Sprite(Sprite.loadData(65558), false);
		}
		if (from == 130) {
			messageText = null;
			messageBox = null;
		}
		if (to == 0) {
			firstRun = false;
			// Settings are saved when screen 0 is reached from screen 8.
			if (from == 8)
				saveProgress();
		}
		if (to == 134) {
			// Builds the transition for this group pair on first use and restarts it from frame 0
			// each time it is entered.
			if (transitions[savedGroup][selectedGroup] == null)
				transitions[savedGroup][selectedGroup] = new Sprite(Sprite
						.loadData(transitionIds[savedGroup][selectedGroup]), false);
			transition = transitions[savedGroup][selectedGroup];
			transition.setAnimation(0, 1, true);

			KeyInput.clearKeys();
		}
		// Freezes the level's win count before the match, since applyLevelWin may change
		// levelCounts before the result screens read it.
		if (to == 129)
			starIndex = levelCounts[selectedGroup];
		if (to == 131) {
			if (hasSessionMenu) {
				// paint the busy indicator while the session menu opens
				showBusy = true;
				KeyInput.repaintNow();
				showBusy = false;
				netSession.open(0);
			}
		}
		if (to == 132) {
			if (hasAchievements) {
				int hi;
				if (hasSessionMenu) {
					// With a session menu, the best score comes from the first entry that
					// netSession.getScores returns; otherwise it comes from the local list.
					int[] s = netSession.getScores(0, 1);
					hi = s[0];
				} else
					hi = highScores[0];
				String[] args = { "" + hi };
				String txt = KeyInput.getText(96);
				txt = KeyInput.format(txt, args);
				AchievementsView.setText(txt);
			}
		}

		if (to == 137)
			menuState.open(4);

		// Puts focus on the current group so returning to these lists keeps the selection.
		if (to == 4 || to == 29) {
			form.focusItem(selectedGroup);
			form.resetScroll();
		}
		applyLayer(to);
		currentForm = form;
		currentState = to;
	}

	/**
	 * Loads the shared sprites once; each sprite group is created only when missing, but the
	 * overlay is rebuilt on every call.
	 */
	private void loadResources() {

		((DCJack) DCJack.getInstance()).loadSprites();

		if (signSprites == null)
			signSprites = new Sprite[] { new Sprite(Sprite.loadData(327700), false),
					new Sprite(Sprite.loadData(327704), false),
					new Sprite(Sprite.loadData(327712), false),
					new Sprite(Sprite.loadData(327708), false),
					new Sprite(Sprite.loadData(327691), false),
					new Sprite(Sprite.loadData(327696), false), };
		if (centerSign == null) {

			centerSign = new Sprite(Sprite.loadData(131089), false);
			waveFast = new Sprite(Sprite.loadData(327804), false);
			waveSlow = new Sprite(Sprite.loadData(327802), false);
		}

		if (barSprite == null)
			barSprite = new Sprite(Sprite.loadData(131093), false);

		buildOverlay();
	}

	/**
	 * Frees what loadResources created when loadStep leaves the first group.
	 */
	private void releaseSigns() {
		centerSign = null;
		waveFast = null;
		waveSlow = null;
		overlay = null;
		barSprite = null;
	}

	/**
	 * Frees everything loadBoards built, including the transition cache and the sine table.
	 */
	private void clearBoards() {
		boardImage = null;
		spinner = null;
		cloudLayers = null;
		spriteSpots = null;
		cursorSprite = null;
		sineTable = null;
		handSprites = null;
		sprites = null;
		spriteOffsetsA = null;
		spriteOffsetsB = null;
		backBuffer = null;
		transitions = null;
		digitSprites = null;
	}

	/**
	 * Builds the match arguments for the current mode. gi is 0, so mode 0 and mode 2 pass flags {0
	 * or 1 by side, 2}, mode 1 passes {0, 1} and any other mode passes {0, 2}. The count argument
	 * is the level's wins in mode 0, 2 in modes 1 and 2, and 0 otherwise.
	 */
	private void startLevel() {
		String[] names = null;
		int[] flags = new int[2];
		int gi = 0;
		int cc = 0;
		unlockedNow = false;
		boolean practice = false;
		int bg = selectedGroup;
		if (mode == 0) {
			flags[0] = campaignSide == 0 ? flags[0] : flags[0] + gi + 1;
			flags[1] += gi + 2;
			names = new String[2];
			names[0] = KeyInput.getText(playerNameIds[campaignSide]);

			names[1] = KeyInput.getText(opponentNameIds[selectedGroup]);
			cc = levelCounts[selectedGroup];
		} else if (mode == 2) {
			flags[0] = sideChoice == 0 ? flags[0] : flags[0] + gi + 1;
			flags[1] += gi + 2;
			names = new String[2];
			names[0] = KeyInput.getText(playerNameIds[sideChoice]);

			names[1] = KeyInput.getText(opponentNameIds[selectedGroup]);
			cc = 2;
		} else if (mode == 1) {
			flags[0] = flags[0] + gi;
			flags[1] += gi + 1;
			names = new String[2];
			names[0] = KeyInput.getText(playerNameIds[0]);

			names[1] = KeyInput.getText(playerNameIds[1]);
			cc = 2;
		} else {
			flags[0] = flags[0] + gi;
			flags[1] += gi + 2;
			names = new String[2];
			names[0] = KeyInput.getText(playerNameIds[0]);

			names[1] = KeyInput.getText(opponentNameIds[0]);
			practice = true;
			bg = 0;
			cc = 0;
		}

		// The first match ever played is saved at once and tells the match to show its first-time
		// content, except in mode 3.
		boolean firstMatch = !matchPlayed;
		matchPlayed = true;
		if (firstMatch)
			saveSumProgress();
		match.start(bg, flags[0], flags[1], cc, names[0], names[1], practice,
				mode != 3 && firstMatch);

		match.soundOn = soundOn;
	}

	/**
	 * Counts a win when the player's score beats the opponent's, caps the level at 3 wins, then
	 * unlocks at most one level per call: the lowest locked one whose threshold the total meets.
	 * For example, counts {3,1,0,0} total 4, which unlocks level 2 if level 1 is already open.
	 */
	private void applyLevelWin() {
		if (results[0] > results[1])
			++levelCounts[selectedGroup];
		if (levelCounts[selectedGroup] > 3)
			levelCounts[selectedGroup] = 3;
		int total = totalLevels();
		for (int i = 1; i < 4; i++) {
			if (levelUnlocked[i] == 0 && total >= levelThresholds[i]) {
				levelUnlocked[i] = 1;
				levelPlayable[i] = 1;
				unlockedNow = true;
				unlockedLevel = i;
				break;
			}
		}
		saveSumProgress();
	}

	/**
	 * Clears campaign wins and unlocks back to level 0 only; levelPlayable and the high scores are
	 * kept.
	 */
	private void resetLevels() {
		for (int i = 0; i < 4; i++) {
			levelCounts[i] = 0;
			levelUnlocked[i] = 0;
		}

		levelUnlocked[0] = 1;
		campaignSide = 0;
		resumeFlag = false;
		saveSumProgress();
	}

	public final void handleInput(int id, int key, int type) {
		int code = KeyInput.getGameAction(key);
		// Any press of action 53, or an event of type 3, ends the music pause so that the next
		// applyLayer can restart the music.
		if (musicPaused && id != -1)
			if ((type == 0 && code == 53) || type == 3)
				musicPaused = false;

		switch (id) {
		case 0:
			if (type != 0)
				break;
			// Stores the newest key press, then compares the buffer from its oldest entry
			// (inputIndex + 1) onward with the pattern, so the last eight key presses must match
			// in order.
			inputHistory[inputIndex % pattern.length] = key & 0x0F;
			boolean mismatch = false;
			int j = 0;
			while (j < pattern.length && !mismatch) {
				int v = inputHistory[(inputIndex + j + 1) % pattern.length];
				if (v != pattern[j])
					mismatch = true;
				j++;
			}
			if (!mismatch) {
				cheatActive = true;
				match.enableDebugKeys();

				cheatTimer = 2000;
				for (int i = 0; i < 4; i++)
					levelPlayable[i] = 1;
			}
			inputIndex++;
			break;
		case 26: {
			String[][] languages = KeyInput.getLanguages();
			// Previews the focused language as the user moves through the list; the choice is
			// saved only by action 88.
			KeyInput.setLanguage(0, languages[languageForm.focusIndex][1]);
			return;
		}
		case 128:
			// Action 53 skips the splash by forcing the timer below zero on the next tick.
			if (type == 0 && code == 53) {
				splashTimer = 0;
				return;
			}
			break;
		case 129:
			// Match keys are queued rather than handled at once, and the other handlers are
			// skipped.
			match.queueKey(key, type);
			return;
		case 130:
			if (type == 0 && code == 53) {
				messageTimer = 0;
				return;
			}
			break;
		case 131:
			if (hasSessionMenu) {
				netSession.keyEvent(key, type);
				return;
			}
			break;
		case 132:
			if (hasAchievements) {
				AchievementsView.keyEvent(key, type);
				return;
			}
			break;
		case 133:
			if (hasLeaderboard) {
				LeaderboardView.keyEvent(key, type);
				return;
			}
			break;
		case 135:
		case 136:
			menuState.keyEvent(key, type);
			return;
		case 137:
			menuState.keyEvent(key, type);
			return;
		}

	}

	private int totalLevels() {
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += levelCounts[i];
		return sum;
	}

	/**
	 * Answers the numbered conditions asked for by screen flow; any unlisted id gives false.
	 */
	public final boolean checkCondition(int cond) {
		boolean allWon;
		switch (cond) {
		case 192:
			allWon = true;
			for (int i = 0; i < 4; i++)
				if (levelCounts[i] < 3)
					allWon = false;
			return allWon;
		case 193:
			// True until a side has been chosen with action 73 or 74 in mode 0.
			if (!resumeFlag)
				return true;
			break;
		case 194:
			if (results[0] > results[1])
				return true;
			break;
		case 195:
		case 196:
			if (mode == 1)
				return true;
			break;
		case 197:
		case 198:
			if (mode == 2)
				return true;
			break;
		case 199:
		case 200:
			return true;
		case 201:
			return unlockedNow;
		case 202:
			if (mode == 3)
				return true;
			break;
		case 203:
			// Asks for a language only when several exist, none is forced by setting 7 and none
			// has been saved.
			if (KeyInput.getLanguages().length > 1)
				if (KeyInput.getSetting(7) == null)
					if (savedLanguage < 0)
						return true;
			break;
		case 204:
			return menuUnlocked;

		case 205:
			return true;
		}
		return false;
	}

	/**
	 * Always draws the gradient; the two bars are added only when barSprite is loaded and showHud
	 * is set. The first bar moves from right to left every 10000 time units, for example x = 240 -
	 * 5000 * (240 + 40) / 10000 = 100 halfway across with a 40-pixel sprite. Its frame steps
	 * through 0..3 each period, and frame 4 moves left to right over 50000.
	 */
	private void drawFrame(Graphics g, int w, int h, boolean showHud) {
		FormList.fillGradient(g, 0, 0, w, h, 310514, 16711679, 4);
		if (barSprite != null) {
			if (!showHud)
				return;

			int elapsed = backgroundTime % 10000;
			int tier = backgroundTime / 10000 & 3;
			barSprite.setFrame(tier);
			int x = w - (elapsed * (w + barSprite.getWidth()) / 10000);
			barSprite.draw(g, x, h);

			int cycle = backgroundTime % 50000;
			barSprite.setFrame(4);
			int x2 = (cycle * (w + barSprite.getWidth()) / 50000);
			barSprite.draw(g, x2, h);
		}
	}

	public final void paintWithForm(int id, Graphics g, FormList form) {

		// Timed states share the board as background, and others get the gradient frame, without
		// bars on screen 30.
		if (isTimedState(id)) {
			paintGame(g, id);
		} else {
			drawFrame(g, form.width, form.height, id != 30);
		}

		int x = 0;
		int y = 0;
		// Panel forms sit one sixteenth of the width from the left, ending 2 pixels above the soft
		// keys.
		if (hasPanel(id)) {
			x = KeyInput.screenWidth() >> 4;
			y = KeyInput.screenHeight() - KeyInput.softKeyHeight() - 2 - form.height;
		}

		// Screen 30 draws the particle bursts and centre sign under the form.
		if (id == 30) {
			drawWaves(g, 0);
			if (centerSign != null)
				centerSign.draw(g, KeyInput.screenWidth() >> 1,
						KeyInput.screenHeight() >> 1);
		}

		form.paint(g, x, y);

		int right = form.width;
		// Sign sprites are centred on the top corners of the form; mode 1 on screen 25 puts one on
		// each corner.
		if (mode == 1 && id == 25) {

			signSprites[4].draw(g, x + (signSprites[4].getWidth() >> 1), y
					- (signSprites[4].getHeight() >> 1));
			signSprites[5].draw(g, x + right - (signSprites[5].getWidth() >> 1), y
					- (signSprites[5].getHeight() >> 1));
		} else if (id == 22) {
			signSprites[unlockedLevel].draw(g,
					x + right - (signSprites[unlockedLevel].getWidth() >> 1), y
							- (signSprites[unlockedLevel].getHeight() >> 1));
		} else if (id == 20) {

			signSprites[0].draw(g, x + right - (signSprites[0].getWidth() >> 1), y
					- (signSprites[0].getHeight() >> 1));
		} else if (id == 21) {
			signSprites[1].draw(g, x + right - (signSprites[1].getWidth() >> 1), y
					- (signSprites[1].getHeight() >> 1));
		} else if (id == 23) {
			signSprites[2].draw(g, x + right - (signSprites[2].getWidth() >> 1), y
					- (signSprites[2].getHeight() >> 1));
		} else if (id == 24) {
			signSprites[3].draw(g, x + right - (signSprites[3].getWidth() >> 1), y
					- (signSprites[3].getHeight() >> 1));
		} else if (hasPanel(id)) {
			signSprites[selectedGroup].draw(g, x + right
					- (signSprites[selectedGroup].getWidth() >> 1), y
					- (signSprites[selectedGroup].getHeight() >> 1));
		}
	}

	/**
	 * Draws the prerendered board, then the spinner, the hand sprite for the group, the group
	 * sprite (except during transitions) and the orbiting cursor, in that order.
	 */
	private void paintGame(Graphics g, int state) {
		int sw = KeyInput.screenWidth();
		int sh = KeyInput.screenHeight();
		int hx = sw >> 1;
		int hy = sh >> 1;
		int g0 = screenGroup(state);

		g.drawImage(backBuffer, 0, 0, 20);

		if (pickX != -1 && pickY != -1)
			spinner.draw(g, pickX, pickY);

		handSprites[bodyIndex[g0]].draw(g, hx, hy);

		if (state != 134)
			sprites[g0].draw(g, hx, hy);

		// cursor moves along an ellipse around the board centre
		int angle = (spinTime << 8) / 5000;
		// sineValue is near ±65536 at its peaks, so shifting right by 16 after multiplying leaves
		// a distance of up to orbitRadius.
		int curX = offsetX + ((sineValue(angle) * orbitRadius) >> 16);
		int curY = offsetY - ((sineValue(angle + 1024) * orbitRadius) >> 16);
		cursorSprite.draw(g, hx + curX, hy + curY);

		if (state == 4 && mode == 0 && levelUnlocked[g0] != 0) {
			int n = levelUnlocked[g0] == 0 ? 0 : 1 + levelCounts[g0];
			g.setColor(0xFF00FF);
			// Digit sprites 0..3 use the first offset set and the completed-level sprite 4 uses
			// the second; both are read from the group sprite's frame data.
			short[][] src = n < 4 ? spriteOffsetsA : spriteOffsetsB;
			short ox = src[g0][0];
			short oy = src[g0][1];
			int drawX = hx + ox + digitSprites[n].getOffsetX();
			int drawY = hy + oy + digitSprites[n].getOffsetY();
			digitSprites[n].draw(g, drawX, drawY);
		}
	}

	/**
	 * Runs menu command ids; commands that only change a field return at once, while 20 and 21
	 * reset the campaign.
	 */
	public final void onAction(int state, int action) {
		switch (action) {
		case 21:
			resetLevels();
			break;
		case 20:
			// Remembers the side before the reset so that applyTitle can change the titles of
			// screens 30 and 31.
			previousSide = campaignSide;
			resetLevels();
			break;
		case 42:
			setSound(true);
			return;
		case 43:
			setSound(false);
			return;
		case 44:
			DCJack.getInstance().quitRequested = true;
			return;
		case 77:
		case 102:
			startLevel();
			return;
		case 89:
			return;
		case 90:
			return;
		case 78:
			pausePending = false;
			match.resume();

			match.soundOn = soundOn;
			return;
		case 75:
			// Chooses the highest unlocked level that has fewer than 3 wins; if none qualifies,
			// selectedGroup is left unchanged.
			mode = 0;
			for (int k = 0; k < 4; k++)
				if (levelUnlocked[k] == 1 && levelCounts[k] != 3)
					selectedGroup = k;
			return;
		case 76:
			mode = 1;
			selectedGroup = 0;
			return;
		case 101:
			mode = 2;
			selectedGroup = 0;
			return;
		case 69:
			return;
		case 70:
			return;
		case 73:
			if (mode == 0) {
				campaignSide = 0;
				resumeFlag = true;
				saveSumProgress();
				return;
			} else if (mode == 2) {
				sideChoice = 0;
				return;
			}
			break;
		case 74:
			if (mode == 0) {
				campaignSide = 1;
				resumeFlag = true;
				saveSumProgress();
				return;
			} else if (mode == 2) {
				sideChoice = 1;
				return;
			}
			break;
		case 88:
			// On first start the language picked in the list is applied and saved under the same
			// conditions as condition 203; the menu state then opens either way.
			if (KeyInput.getLanguages().length > 1)
				if (KeyInput.getSetting(7) == null)
					if (savedLanguage < 0) {
						host.reset(languageForm.focusIndex);
						savedLanguage = languageForm.focusIndex;
						saveProgress();
					}
			menuUnlocked = menuState.open(2);
			return;
		case 111:
			selectedGroup = 0;
			return;
		case 115:
			mode = 3;
			startLevel();
			return;
		case 85:
			// Group switches keep the previous group so that state 134 can play the matching
			// transition.
			savedGroup = selectedGroup;
			selectedGroup = 1;
			return;
		case 81:
			savedGroup = selectedGroup;
			selectedGroup = 0;
			return;
		case 86:
			savedGroup = selectedGroup;
			selectedGroup = 2;
			return;
		case 87:
			savedGroup = selectedGroup;
			selectedGroup = 3;
			return;
		case 117:
			menuUnlocked = menuState.open(2);
			return;
		case 132:
			savedLanguage = optionsLanguageForm.focusIndex;
			host.reset(optionsLanguageForm.focusIndex);

			saveProgress();

			// The options language form is dropped only when the command comes from screen 34.
			if (state == 34)
				optionsLanguageForm = null;
			return;
		case 119: {
			// The choice index is both the sound level and the on/off flag, 0 meaning off; a test
			// sound plays for non-zero levels.
			int v = currentForm.getChoiceIndex(1);
			soundOn = v != 0;
			KeyInput.setSoundLevel(v);
			KeyInput.applyVolume(v);
			if (v != 0)
				KeyInput.playSound(65551, 1);
			return;
		}
		case 121: {
			int v2 = currentForm.getChoiceIndex(3);
			soundOn = v2 != 0;
			KeyInput.setSoundLevel(v2);
			KeyInput.applyVolume(v2);
			if (v2 != 0)
				KeyInput.playSound(65551, 1);
			return;
		}
		}
	}

	/**
	 * Replaces or formats item text for the given screen and key; returning null instead of text
	 * is how keys that do not fit the current group, level or progress are left out.
	 */
	public final String filterText(int state, int key, String text) {
		switch (state) {
		case 3:
			if (key == 97) {
				if (resumeFlag)
					text = KeyInput.getText(97);
				else
					text = KeyInput.getText(98);
			}
			break;
		case 4:
			// Locked levels show text 105, using levelUnlocked in mode 0 and levelPlayable in
			// other modes, and completed levels in mode 0 then show text 106.
			if (mode == 0) {
				if ((key == 101 && levelUnlocked[0] == 0)
						|| (key == 102 && levelUnlocked[1] == 0)
						|| (key == 103 && levelUnlocked[2] == 0)
						|| (key == 104 && levelUnlocked[3] == 0)) {
					text = KeyInput.getText(105);
				}
			} else {
				if ((key == 101 && levelPlayable[0] == 0)
						|| (key == 102 && levelPlayable[1] == 0)
						|| (key == 103 && levelPlayable[2] == 0)
						|| (key == 104 && levelPlayable[3] == 0)) {
					text = KeyInput.getText(105);
				}
			}
			if (mode == 0) {
				if ((key == 101 && levelCounts[0] >= 3)
						|| (key == 102 && levelCounts[1] >= 3)
						|| (key == 103 && levelCounts[2] >= 3)
						|| (key == 104 && levelCounts[3] >= 3)) {
					text = KeyInput.getText(106);
				}
			}
			// In mode 0 an unfinished unlocked level also gets its rank text, chosen by its win
			// count (0..2); for the "fr" language a space comes before it.
			if (mode == 0) {
				if (KeyInput.getLanguageCode().equals("fr"))
					text = text + " ";
				if (key == 101 && levelUnlocked[0] == 1 && levelCounts[0] < 3) {
					text = text
							+ KeyInput.format(KeyInput.getText(230),
									new String[] { KeyInput
											.getText(rankTextIds[levelCounts[0]]) });
				}
				if (key == 102 && levelUnlocked[1] == 1 && levelCounts[1] < 3) {
					text = text
							+ KeyInput.format(KeyInput.getText(230),
									new String[] { KeyInput
											.getText(rankTextIds[levelCounts[1]]) });
				}
				if (key == 103 && levelUnlocked[2] == 1 && levelCounts[2] < 3) {
					text = text
							+ KeyInput.format(KeyInput.getText(230),
									new String[] { KeyInput
											.getText(rankTextIds[levelCounts[2]]) });
				}
				if (key == 104 && levelUnlocked[3] == 1 && levelCounts[3] < 3) {
					text = text
							+ KeyInput.format(KeyInput.getText(230),
									new String[] { KeyInput
											.getText(rankTextIds[levelCounts[3]]) });
				}
			}
			break;
		case 6:
			if (key == 115) {
				text = KeyInput.format(text, new String[] {
						KeyInput.getText(opponentNameIds[selectedGroup]),
						"" + match.winTargets[selectedGroup],
						"" + (match.ballCounts[selectedGroup] / 2),
						KeyInput.getText(firstTraitIds[selectedGroup]),
						KeyInput.getText(secondTraitIds[selectedGroup]), });
			}
			// Finds how many more wins the lowest locked level needs: with total 2 and level 2
			// locked, the gap is 4 - 2 = 2, so key 139 shows "2" and key 138 is left out. Key 138
			// is kept only for a gap of exactly 1 in mode 0, and both are left out once everything
			// is unlocked.
			if (key == 138 || key == 139) {
				// wins still missing until the next level unlocks
				int idx = 0;
				for (int i = 0; i < 4; i++) {
					if (levelUnlocked[i] != 1) {
						idx = levelThresholds[i] - totalLevels();
						break;
					}
				}
				if (key == 138 && (idx != 1 || mode != 0))
					return null;
				if (key == 139)
					if (idx > 1 && mode == 0)
						text = KeyInput.format(text, new String[] { "" + idx });
					else
						return null;
			}
			break;
		case 17:
			// Keeps only the entry that belongs to the selected group.
			if ((selectedGroup != 0 && key == 116)
					|| (selectedGroup != 1 && key == 121)
					|| (selectedGroup != 2 && key == 126)
					|| (selectedGroup != 3 && key == 131))
				return null;
			break;
		case 18:
			// Twelve entries, three per group; only the one that matches the group and the win
			// count frozen in starIndex is kept.
			if (key == 117 || key == 118 || key == 119 || key == 122
					|| key == 123 || key == 124 || key == 127 || key == 128
					|| key == 129 || key == 132 || key == 133 || key == 134) {
				if (!(selectedGroup == 0 && starIndex == 0) && key == 117)
					return null;
				if (!(selectedGroup == 0 && starIndex == 1) && key == 118)
					return null;
				if (!(selectedGroup == 0 && starIndex == 2) && key == 119)
					return null;
				if (!(selectedGroup == 1 && starIndex == 0) && key == 122)
					return null;
				if (!(selectedGroup == 1 && starIndex == 1) && key == 123)
					return null;
				if (!(selectedGroup == 1 && starIndex == 2) && key == 124)
					return null;
				if (!(selectedGroup == 2 && starIndex == 0) && key == 127)
					return null;
				if (!(selectedGroup == 2 && starIndex == 1) && key == 128)
					return null;
				if (!(selectedGroup == 2 && starIndex == 2) && key == 129)
					return null;
				if (!(selectedGroup == 3 && starIndex == 0) && key == 132)
					return null;
				if (!(selectedGroup == 3 && starIndex == 1) && key == 133)
					return null;
				if (!(selectedGroup == 3 && starIndex == 2) && key == 134)
					return null;
			}
			break;
		case 22: {
			int idx = unlockedLevel;
			// Keeps only the entry for the level that was just unlocked.
			if ((key == 120 && idx != 1) || (key == 125 && idx != 2)
					|| (key == 130 && idx != 3))
				return null;
			break;
		}
		}

		if (key == 114) {
			text = KeyInput.format(text, new String[] {
					"" + match.winTargets[selectedGroup],
					"" + (match.ballCounts[selectedGroup] / 2),
					KeyInput.getText(firstTraitIds[selectedGroup]),
					KeyInput.getText(secondTraitIds[selectedGroup]), });
		}
		if (key == 172) {
			text = KeyInput.format(text,
					new String[] { KeyInput.getText(levelNameIds[selectedGroup]) });
		}
		// Without a session menu the local top five fill the five placeholders.
		if (key == 202 && !hasSessionMenu) {
			text = KeyInput.format(text, new String[] { "" + highScores[0],
					"" + highScores[1], "" + highScores[2],
					"" + highScores[3], "" + highScores[4], });
		}
		if (key == 158 && hasPlayerName)
			text = KeyInput.getText(159);
		return text;
	}

	/**
	 * Panel forms leave a top margin of three eighths of the screen width; on a 240-wide screen
	 * that is 60 + 30 = 90, giving a width of 210. Other screens return null.
	 */
	public final int[] formBounds(int id) {
		if (hasPanel(id)) {
			int top = (KeyInput.screenWidth() >> 2) + (KeyInput.screenWidth() >> 3);
			int width = KeyInput.screenWidth() - (KeyInput.screenWidth() >> 3);
			int height = KeyInput.screenHeight() - KeyInput.softKeyHeight() - top;
			return new int[] { width, height };
		}
		return null;
	}

	/**
	 * Phase 1 sets up items and styles, phase 2 loads the sound choices and phase 3 runs when the
	 * form becomes active.
	 */
	public final void setupForm(int id, FormList form, int phase) {
		if (phase == 1) {
			switch (id) {
			case 4:
				for (int i = 0; i < 4; i++) {
					int u;
					int bg;
					int fg;
					if (mode == 0) {
						// Item state is 1 for locked or completed levels and 0 for playable ones,
						// and each case gets its own colour pair.
						u = levelUnlocked[i] != 0 && levelCounts[i] < 3 ? 0 : 1;
						if (levelUnlocked[i] == 0)
							fg = bg = 6787023;
						else if (levelUnlocked[i] == 1 && levelCounts[i] >= 3) {
							bg = 16226048;
							fg = 16236296;
						} else {
							bg = 15413597;
							fg = 16733816;
						}
					} else {
						u = levelPlayable[i] == 0 ? 1 : 0;
						if (levelPlayable[i] == 0)
							fg = bg = 6787023;
						else {
							bg = 15413597;
							fg = 16733816;
						}
					}
					form.setItemColors(i, bg, fg);
					form.setItemState(i, u);
				}
				break;
			case 26: {
				languageForm = form;
				String[][] languages = KeyInput.getLanguages();
				form.reset(FormList.MODE_NORMAL, languages.length, 3);
				for (int i = 0; i < languages.length; i++) {
					form.setItem(i, FormList.TYPE_BUTTON, languages[i][0], null, 88);
				}

				form.setKeyCode(0, 0);

				// Applies the first language at once so that the list starts in a known language
				// before any preview.
				KeyInput.setLanguage(0, languages[0][1]);
			}
				// falls through to the font setup of case 19
			case 19:
				try {
					form.setFrameStyle(FormList.FRAME_BORDERED);
					Font f = Font.getFont(Font.FACE_SYSTEM,
							Font.STYLE_PLAIN, Font.SIZE_SMALL);
					BitmapFont ft = new BitmapFont(null, null, f, 0, -1);
					form.setFonts(null, ft, ft);
				} catch (IOException ie) {
				}
				break;
			case 34: {
				optionsLanguageForm = form;
				String[][] languages = KeyInput.getLanguages();
				form.reset(FormList.MODE_NORMAL, languages.length, 3);
				form.setTitle(KeyInput.getText(78), null, 1);

				for (int i = 0; i < languages.length; i++) {
					form.setItem(i, FormList.TYPE_BUTTON, languages[i][0], null, 132);
				}

				form.setKeyCode(0, 0);
				form.setKeyCode(5, 1);
				try {
					form.setFrameStyle(FormList.FRAME_NONE);
					Font f = Font.getFont(Font.FACE_SYSTEM,
							Font.STYLE_PLAIN, Font.SIZE_SMALL);
					BitmapFont ft = new BitmapFont(null, null, f, 0, -1);
					form.setFonts(null, ft, ft);
				} catch (IOException ie) {
				}
				break;
			}
			default:
				break;
			}
			if (id == 4) {
				form.setFrameStyle(FormList.FRAME_IMAGE);
			} else if (isTimedState(id)) {
				form.setFrameStyle(FormList.FRAME_IMAGE_HOLLOW);
				form.normalColor = 0;
				form.setForeColor(16777215, 16777215);
			}
		}
		if (phase == 2) {
			switch (id) {
			case 8:
				form.setChoiceIndex(1, KeyInput.getSoundLevel());
				break;
			case 16:
				form.setChoiceIndex(3, KeyInput.getSoundLevel());
				break;
			default:
				break;
			}
		}
		if (phase == 3) {
			if (id == 4)
				activeScreen = form;
			else
				activeScreen = null;
			// Restarts the spinner cycle each time a timed form becomes active.
			if (isTimedState(id)) {
				spawnDelay = 2000;
				pickX = -1;
				pickY = -1;
			}
		}
	}

	/**
	 * Performs one load step for the group that holds the page and returns false while more steps
	 * remain, true when done or when the page has no group. Steps are the group's pages, then a
	 * board step if any page is a timed state and timedGroup is false, then a resource step for
	 * the first group. For the first group that is 14 + 1 + 1 = 16 steps, step 4 reporting 25%.
	 */
	public final boolean loadStep(int page) {
		try {
			int gi = groupOf(page);
			if (gi == -1)
				return true;
			int[] ids = groupIds[gi];
			if (lastGroup != -1 && lastGroup != gi) {
				int[] prev = groupIds[lastGroup];
				// Moving from the first group to the second keeps the first group loaded; any
				// other group change unloads the previous pages first.
				boolean merged = prev == primaryIds && ids == secondaryIds;
				if (!merged) {
					for (int j = 0; j < prev.length; j++)
						host.unloadPage(prev[j]);
					// Leaving the first group also frees the boards and sprite resources that its
					// extra steps created.
					if (prev == primaryIds) {
						clearBoards();
						releaseSigns();

						timedGroup = false;
					}
					groupDone[lastGroup] = false;
				}
			}
			lastGroup = gi;
			if (groupDone[gi])
				return true;
			int total = ids.length;
			boolean hasTimed = false;
			if (!timedGroup) {
				for (int j = 0; j < ids.length; j++)
					hasTimed |= isTimedState(ids[j]);
			}
			int boardSlot = -1;
			int musicSlot = -1;
			if (hasTimed)
				boardSlot = total++;
			if (ids == primaryIds)
				musicSlot = total++;
			if (groupStep < total) {
				// Music is stopped while loading.
				applyLayer(-1);
				if (hasTimed && groupStep == boardSlot) {
					loadBoards();
				} else if (ids == primaryIds && groupStep == musicSlot) {
					loadResources();
				} else {
					int id = ids[groupStep];
					if (needsLoad(id))
						host.onKeyPage(id);
				}
				groupStep++;
				progressPercent = groupStep * 100 / total;
				if (ids == tutorialIds)
					progressPercent = 0;
				return false;
			} else {
				groupDone[gi] = true;
				groupStep = 0;
				timedGroup = hasTimed;
			}
		} catch (Exception e) {
		}
		return true;
	}

	private void loadBoards() {

		digitSprites = new Sprite[] { new Sprite(Sprite.loadData(196667), true),
				new Sprite(Sprite.loadData(196668), true),
				new Sprite(Sprite.loadData(196662), true),
				new Sprite(Sprite.loadData(196660), true),
				new Sprite(Sprite.loadData(196664), true), };

		boardImage = new Sprite(Sprite.loadData(196642), true);

		spinner = new Sprite(Sprite.loadData(196644), false);

		cloudLayers = new Sprite[] { new Sprite(Sprite.loadData(196656), true),
				new Sprite(Sprite.loadData(196658), true), };

		// Each cloud frame holds a rectangle after two leading values; it is shifted by the same
		// amounts drawBoard uses when placing layer 0 at the bottom-left and layer 1 at the right
		// edge.
		spriteSpots = new short[cloudLayers.length][];
		int k;
		for (k = 0; k < cloudLayers.length; ++k) {
			Sprite cloud = cloudLayers[k];
			cloud.setFrame(0);
			int co = cloud.getDataOffset();
			short[] cs = cloud.getData();
			co += 2;
			short[] rect = new short[] { cs[co++], cs[co++], cs[co++], cs[co] };
			rect[0] += cloud.getOffsetX();
			rect[1] += cloud.getOffsetY();
			rect[1] += KeyInput.screenHeight() - cloud.getHeight();
			boolean right = (k == 1);
			if (right)
				rect[0] += KeyInput.screenWidth() - cloud.getWidth();
			spriteSpots[k] = rect;
		}
		cursorSprite = new Sprite(Sprite.loadData(196721), true);
		boardImage.setFrame(0);
		// Board data after two leading values: orbit centre x and y, three skipped values, then
		// two values that approxMagnitude turns into the radius.
		int o = boardImage.getDataOffset();
		short[] d = boardImage.getData();
		o += 2;
		offsetX = d[o++];
		offsetY = d[o++];
		o++;
		o++;
		o++;
		orbitRadius = approxMagnitude(d[o++], d[o]);

		if (sineTable == null) {
			// first half of the sine wave by rotation recurrence, second half mirrored
			sineTable = new int[256];
			int s = 0;
			int c = 32768;
			for (k = 0; k < 128; k++) {
				sineTable[k] = s << 1;
				// Rotates (c, s) by 804/32768 radians per step, about one 256th of a turn, with s
				// in Q15; shifting left by one stores it on a scale close to 65536.
				c -= s * 804 >> 15;
				s += c * 804 >> 15;
			}

			// Entries 128..255 are set to the negation of entries 0..127.
			for (; k < 256; k++) {
				if (k < 128)
					sineTable[k] = sineTable[63 - (k - 64)];
				else
					sineTable[k] = -sineTable[k - 128];
			}
		}

		Sprite mouth = new Sprite(Sprite.loadData(196686), true);
		Sprite chest = new Sprite(Sprite.loadData(196702), true);
		handSprites = new Sprite[] { mouth, chest };

		sprites = new Sprite[] { new Sprite(Sprite.loadData(196645), true),
				new Sprite(Sprite.loadData(196650), true),
				new Sprite(Sprite.loadData(196652), true),
				new Sprite(Sprite.loadData(196654), true), };
		spriteOffsetsA = new short[sprites.length][];
		spriteOffsetsB = new short[sprites.length][];
		// Each group sprite frame holds, after two leading values, four values for the first
		// offset set, one skipped value, then four for the second.
		for (int g1 = 0; g1 < sprites.length; ++g1) {
			Sprite sprite = sprites[g1];
			sprite.setFrame(0);
			int p = sprite.getDataOffset();
			short[] f = sprite.getData();
			p += 2;
			spriteOffsetsA[g1] = new short[] { f[p++], f[p++], f[p++], f[p++] };
			p++;
			spriteOffsetsB[g1] = new short[] { f[p++], f[p++], f[p++], f[p] };
		}

		// The board is drawn once into a screen-sized image, so paintGame can copy it each frame
		// instead of drawing it again.
		backBuffer = Image.createImage(KeyInput.screenWidth(), KeyInput.screenHeight());
		drawBoard(backBuffer.getGraphics());
		transitions = new Sprite[4][4];
	}

	private void drawBoard(Graphics g) {
		int ww = KeyInput.screenWidth();
		int hh = KeyInput.screenHeight();
		int cx = ww >> 1;
		int cy = hh >> 1;
		g.setColor(3562644);
		g.fillRect(0, 0, ww, hh);
		cloudLayers[0].draw(g, 0, hh);
		cloudLayers[1].draw(g, ww, hh);
		boardImage.draw(g, cx, cy);

	}

	/**
	 * States drawn over the animated board; runFrame advances the board animations only in these.
	 */
	private static boolean isTimedState(int id) {
		return id == 4 || id == 13 || id == 6 || id == 17
				|| id == 18 || id == 9 || id == 134 || id == 20
				|| id == 21 || id == 23 || id == 24 || id == 25
				|| id == 22;
	}

	private boolean hasPanel(int id) {
		// Every timed state except the level list 4 uses the panel layout.
		return isTimedState(id) && id != 4;
	}

	/**
	 * Turning sound on restores level 3 only when the stored level is 0, and turning it off stores
	 * 0; either way the music is chosen again.
	 */
	private void setSound(boolean on) {
		soundOn = on;
		if (on) {
			int v = KeyInput.getSoundLevel();
			if (v == 0) {
				KeyInput.applyVolume(3);
				KeyInput.setSoundLevel(3);
			}
		} else {
			KeyInput.applyVolume(0);
			KeyInput.setSoundLevel(0);
		}
		applyLayer(currentState);
	}

	/**
	 * Chooses the music layer for a state: one shared layer for the menu states, and during a
	 * started match a layer per group. Sound off, a music pause or state 8 mean silence, and
	 * playback changes only when the layer differs from lastLayer.
	 */
	private void applyLayer(int id) {
		int layer = -1;

		switch (id) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 13:
		case 17:
		case 18:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 30:
		case 31:
		case 33:
		case 192:
		case 193:
		case 194:
		case 195:
		case 199:
		case 201:
		case 205:
			layer = layerIds[0];
			break;
		case 129:
			if (match.started) {
				switch (selectedGroup) {
				case 0:
					layer = layerIds[1];
					break;
				case 1:
					layer = layerIds[2];
					break;
				case 2:
					layer = layerIds[3];
					break;
				case 3:
					layer = layerIds[4];
					break;
				}
			} else {
				layer = -1;
			}
			break;
		default:
		}

		if (!soundOn || musicPaused)
			layer = -1;

		if (id == 8)
			layer = -1;

		if (layer != lastLayer) {
			if (layer == -1)
				KeyInput.stopSound();
			else
				KeyInput.playSound(layer, -1);
			lastLayer = layer;
		}
	}

	/**
	 * Stores the language and sound level as two ints; when setting 10 exists, save mode is
	 * switched on around the write.
	 */
	private void saveProgress() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeInt(savedLanguage);
			dos.writeInt(KeyInput.getSoundLevel());
		} catch (IOException ignored) {
		}

		if (KeyInput.getSetting(10) != null)
			KeyInput.setSaveMode(true);

		KeyInput.saveRecord("JackSet", bos.toByteArray());
		if (KeyInput.getSetting(10) != null)
			KeyInput.setSaveMode(false);
	}

	/**
	 * savedLanguage stays -1 when no record exists, which condition 203 and the constructor read
	 * as no choice made.
	 */
	private void loadProgress() {
		byte[] data = KeyInput.loadRecord("JackSet");
		savedLanguage = -1;
		if (data != null) {
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);
				savedLanguage = dis.readInt();
				int soundLevel = dis.readInt();
				KeyInput.setSoundLevel(soundLevel);
				KeyInput.applyVolume(soundLevel);
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Record layout: four win counts, four unlock flags, side, resume flag, four playable flags,
	 * played flag, then five high scores only without a session menu. loadSumProgress reads the
	 * same order, so both must change together.
	 */
	private void saveSumProgress() {
		KeyInput.setSaveMode(true);

		if (cheatActive)
			return;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			for (int i = 0; i < 4; i++)
				dos.writeInt(levelCounts[i]);
			for (int i = 0; i < 4; i++)
				dos.writeInt(levelUnlocked[i]);
			dos.writeInt(campaignSide);
			dos.writeInt(resumeFlag ? 1 : 0);
			for (int i = 0; i < 4; i++)
				dos.writeInt(levelPlayable[i]);
			dos.writeInt(matchPlayed ? 1 : 0);
			if (!hasSessionMenu) {
				for (int j = 0; j < 5; j++)
					dos.writeInt(highScores[j]);
			}
			KeyInput.saveRecord("SumJack", bos.toByteArray());
		} catch (IOException ignored) {
		}
	}

	/**
	 * Sets campaign defaults first; a short record ends with an exception, which keeps the values
	 * read so far and leaves the rest at their defaults.
	 */
	private void loadSumProgress() {
		byte[] data = KeyInput.loadRecord("SumJack");
		for (int i = 0; i < 4; i++) {
			levelCounts[i] = 0;
			levelUnlocked[i] = 0;
		}

		levelUnlocked[0] = 1;
		campaignSide = 0;
		resumeFlag = false;
		if (data != null) {
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);
				for (int i = 0; i < 4; i++)
					levelCounts[i] = dis.readInt();
				for (int i = 0; i < 4; i++)
					levelUnlocked[i] = dis.readInt();
				campaignSide = dis.readInt();
				resumeFlag = dis.readInt() == 1;
				for (int i = 0; i < 4; i++)
					levelPlayable[i] = dis.readInt();
				matchPlayed = dis.readInt() == 1;
				if (!hasSessionMenu) {
					for (int j = 0; j < 5; j++)
						highScores[j] = dis.readInt();
				}
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Scans groups in order and returns the first whose array contains the id, or -1.
	 */
	private static int groupOf(int id) {
		for (int g = 0; g < groupIds.length; g++) {
			for (int j = 0; j < groupIds[g].length; j++) {
				if (groupIds[g][j] == id)
					return g;
			}
		}
		return -1;
	}

	/**
	 * Pages listed here are skipped by loadStep's host.onKeyPage call but still count as steps.
	 */
	private static boolean needsLoad(int id) {
		return !(id == 4 || id == 6 || id == 3 || id == 25
				|| id == 22 || id == 32 || id == 30 || id == 31);
	}

	/**
	 * Approximates the length of (a, b) as the larger value plus 53/128 of the smaller; for (3, 4)
	 * that gives 4 + (159 >> 7) = 5.
	 */
	private static int approxMagnitude(int a, int b) {
		int y = Math.abs(b);
		int x = Math.abs(a);
		return Math.max(x, y) + (Math.min(x, y) * 53 >> 7);
	}

	/**
	 * Masks to 8 bits so that any angle wraps into the 256-entry table, negative ones included.
	 */
	private int sineAt(int i) {
		return sineTable[i & 0xFF];
	}

	// interpolates between table entries; the low 4 bits are the fraction
	private int sineValue(int a) {
		int low = a & 0x0F;
		// For a = 0x25, idx is 2 and low is 5, giving (t[3] * 5 + t[2] * 11) >> 4.
		int idx = a >> 4;
		return (sineAt(idx + 1) * low + sineAt(idx) * (16 - low)) >> 4;
	}

	public final void setupPage(FormList form, int mode, int itemCount, int layoutFlags) {
		form.reset(mode, itemCount, layoutFlags);
	}

	public final void applyTitle(int id, FormList list, String text,
			Sprite img, int align) {
		// After a side reset from side 1, screens 30 and 31 show text 199 as their title.
		if ((id == 30 || id == 31) && previousSide == 1)
			text = KeyInput.getText(199);
		list.setTitleView(img == null ? text : null, img, align);
	}

	public final void applyTitle(int id, FormList list, String text, Image img,
			int align) {
		if ((id == 30 || id == 31) && previousSide == 1)
			text = KeyInput.getText(199);
		list.setTitle(img == null ? text : null, img, align);
	}

	public final void setSoftKey(FormList form, int key, int side) {
		form.setKeyCode(key, side);
	}

	/**
	 * Returns false for items that must not appear on a screen, such as online entries without a
	 * session menu or the language entry when only one language exists.
	 */
	private boolean allowItem(int id, int index) {
		boolean remove = (id == 8 && index == 2)
				|| (id == 16 && index == 4)
				|| (KeyInput.getLanguages().length <= 1 && id == 8 && index == 4)
				|| (!hasAchievements && id == 0 && index == 6)
				|| (!hasLeaderboard && id == 0 && index == 5)
				|| (!hasSessionMenu && id == 0 && index == 3)
				|| (hasSessionMenu && id == 0 && index == 2)
				|| (id == 8 && index == 0) || (id == 16 && index == 2)
				|| (!hasPlayerName && id == 0 && index == 0);
		return !remove;
	}

	public final void setItemView(int id, FormList form, int index, int commandId, String text,
			Sprite image, int next) {
		if (!allowItem(id, index))
			return;
		// With a player name available, the first item of screen 0 shows that name instead of its
		// text.
		if (id == 0 && index == 0 && hasPlayerName)
			text = menuState.getPlayerName();
		form.setItemWithView(index, commandId, text, image, next);
	}

	public final void setItemImages(int id, FormList form, int index, int commandId,
			String text, Image[] images, int next) {
		if (!allowItem(id, index))
			return;
		if (id == 0 && index == 0 && hasPlayerName)
			text = menuState.getPlayerName();
		form.setItem(index, commandId, text, images, next);
	}

	public final void setChoiceItemView(int id, FormList form, int index, String text,
			Sprite image, String[] labels, Sprite marker, int target) {
		if (!allowItem(id, index))
			return;
		form.setChoiceItemWithView(index, text, image, labels, marker, target);
	}

	public final void setChoiceItems(int id, FormList form, int index, String text,
			Image[] images, String[] labels, Image[] markers, int target) {
		if (!allowItem(id, index))
			return;
		form.setChoiceItem(index, text, images, labels, markers, target);
	}

	public final void setSpinnerItemView(int id, FormList form, int index, String text,
			Sprite image, int min, int max, int target) {
		if (!allowItem(id, index))
			return;
		form.setSpinnerItemWithView(index, text, image, min, max, target);
	}

	public final void setSpinnerItems(int id, FormList form, int index, String text,
			Image[] images, int min, int max, int target) {
		if (!allowItem(id, index))
			return;
		form.setSpinnerItem(index, text, images, min, max, target);
	}

	public final void setTextItemView(FormList form, int index, int charMode, String initialText,
			String text, Sprite image, int maxLength, int target) {
		form.setTextItemWithView(index, charMode, initialText, text, image, maxLength, target);
	}

	public final void setTextItems(FormList form, int index, int charMode, String initialText,
			String text, Image[] images, int maxLength, int target) {
		form.setTextItem(index, charMode, initialText, text, images, maxLength, target);
	}

	/**
	 * Only sets a flag; the next runFrame returns 129 to the caller.
	 */
	public final void onResume() {
		resumeRequested = true;
	}

	private void initWaves() {
		for (int w = 0; w < 4; w++) {
			waveActive[w] = false;
			waveTimer[w] = 300 + (match.nextRandom(65535) % 300);
		}
	}

	/**
	 * Resets the burst timer to 1400 plus nextRandom(65535) % 900 in absolute value and fills 20
	 * particles at (x, y). Type 0 spreads directions evenly with a separate random speed for each
	 * particle, type 1 spreads them evenly with nearly equal speeds, and type 2 picks random
	 * directions.
	 */
	private void spawnWave(int w, int x, int y) {
		waveTimer[w] = 1400 + Math.abs((match.nextRandom(65535) % 900));
		int type = Math.abs(match.nextRandom(65535) % 3);
		if (type == 0) {

			for (int p = 0; p < 20; p++) {
				int idx = p << 1;
				// Particle p points 256 * p / 20 table entries around the circle; the shift left
				// by 4 converts that to sineValue units.
				int base = 256 * p / 20;
				int size = 1024 + (match.nextRandom(65535) % 700);

				// sineValue * 16 >> 16 gives roughly -16..16, which the size scales into a
				// velocity.
				int s = (sineValue(base << 4) * 16 >> 16) * size;
				int c = (sineValue((base + 64) << 4) * 16 >> 16)
						* size;
				waveX[w][idx] = x << 8;
				waveY[w][idx] = y << 8;
				waveX[w][idx + 1] = s;

				waveY[w][idx + 1] = c;
			}
			waveColor[w] = 16711680;
		}
		if (type == 1) {

			int size = 1500 + (match.nextRandom(65535) % 200);
			for (int p = 0; p < 20; p++) {
				int idx = p << 1;
				int base = 256 * p / 20;
				int s = size + (match.nextRandom(65535) % 100);
				int si = (sineValue(base << 4) * 16 >> 16) * s;
				int co = (sineValue((base + 64) << 4) * 16 >> 16)
						* s;
				waveX[w][idx] = x << 8;
				waveY[w][idx] = y << 8;
				waveX[w][idx + 1] = si;

				waveY[w][idx + 1] = co;
			}
			waveColor[w] = 65280;
		}
		if (type == 2) {
			for (int p = 0; p < 20; p++) {
				int idx = p << 1;
				int base = match.nextRandom(65535) % 256;
				int size = 1024 + (match.nextRandom(65535) % 700);

				int s = (sineValue(base << 4) * 16 >> 16) * size;
				int c = (sineValue((base + 64) << 4) * 16 >> 16)
						* size;
				waveX[w][idx] = x << 8;
				waveY[w][idx] = y << 8;
				waveX[w][idx + 1] = s;

				waveY[w][idx + 1] = c;
			}
			waveColor[w] = 255;
		}
		waveActive[w] = true;
	}

	/**
	 * Respawns a burst when its timer runs out, at a random x and a y in the upper half, then
	 * moves each particle by velocity * dt >> 16 << 4. For velocity 24000 and dt 50 that is 288, a
	 * little over one pixel.
	 */
	private void updateWaves(int dt) {
		int w = KeyInput.screenWidth();
		int h = KeyInput.screenHeight();
		for (int i = 0; i < 4; i++) {

			waveTimer[i] -= dt;
			if (waveTimer[i] <= 0)
				spawnWave(i, match.nextRandom(65536) % w, (h >> 1)
						- Math.abs(match.nextRandom(65535) % (h >> 1)));
			if (waveActive[i]) {
				for (int j = 0; j < 20; j++) {
					int idx = j << 1;
					waveX[i][idx] += (waveX[i][idx + 1] * dt) >> 16 << 4;
					// particles also fall by a fixed amount each frame
					waveY[i][idx] += ((waveY[i][idx + 1] * dt) >> 16 << 4) + 150;
				}
			}
		}
	}

	private void drawWaves(Graphics g, int time) {
		int w = KeyInput.screenWidth();
		for (int i = 0; i < 4; i++) {
			if (waveActive[i]) {
				Sprite s;
				// After a spawn the timer counts down from at least 1400: at 1050 or more waveFast
				// frame 0 shows, down to 700 frame 1, then waveSlow frame 0 down to 350 and frame
				// 1 after that.
				if (waveTimer[i] >= 700) {
					s = waveFast;
					if (waveTimer[i] >= 1050)
						s.setFrame(0);
					else
						s.setFrame(1);
				} else {
					s = waveSlow;
					if (waveTimer[i] >= 350)
						s.setFrame(0);
					else
						s.setFrame(1);
				}
				for (int j = 0; j < 20; j++) {
					int idx = j << 1;
					int x = (waveX[i][idx] >> 8);
					int y = (waveY[i][idx] >> 8);

					// x is wrapped modulo the screen width.
					s.draw(g, (x + time) % w, y);
				}
			}
		}
	}

}
