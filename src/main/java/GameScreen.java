/*
 * Runs one level of a tile-matching game drawn 240 pixels wide. The constructor reads the
 * per-level goal tables, startGame loads the assets and calls resetGame, and the caller then
 * passes keys to handleKey and calls update once per frame, reading its return value (exitCode, -1
 * after resetGame while the level runs). update drives a state machine in screenState (0 intro, 1
 * play, 2 and 3 end, 4 pause, 5 results, 7 leave). It moves tiles from the two lanes to the queue
 * and from the queue to the three reels, and scores each filled set of reels through resolveRound.
 * Timing rests on absolute millisecond stamps in which -1 means off, and resumeGame shifts the
 * running ones by the length of the pause. update gathers changed screen regions in redrawFlags
 * and hands them to paint as one bit mask.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implementing GameConstants brings tables such as tileLayouts, comboWindows and swarmPositions
 * into scope without qualification.
 */
public final class GameScreen implements GameConstants {
	/**
	 * Zero-based difficulty. It selects the goal tables through levelSlot, multiplies combo
	 * bonuses by difficulty + 1 and sets how many landings a reel tile survives (9 - difficulty).
	 * It also picks the stage, unless hardMode is set.
	 */
	public int difficulty;

	/**
	 * Level 0 to 4. Levels 0 and 1 use three columns and levels 0 and 2 use three rows. It also
	 * picks the music key, the cheat pattern, the main actor, the deck weights and the combo
	 * window.
	 */
	public int levelIndex;

	public int levelSlot;

	/**
	 * Goal kind per slot: 0 is three tiles in column colorParam, 1 is three tiles in row
	 * kindParam, 2 is a set whose rows and columns all differ, 3 is a best-combo target and 4 is a
	 * score target. The array is the tileLayouts row itself, not a copy.
	 */
	public int[] slotKinds;

	/**
	 * Target per goal slot, also taken straight from tileSpecs. A count at or above it completes
	 * the goal.
	 */
	public int[] slotLimits;

	/**
	 * Progress per goal. resolveRound counts up kinds 0 to 2, while kinds 3 and 4 are overwritten
	 * on each play frame with bestCombo and scoreValue.
	 */
	public int[] slotCounts;

	/**
	 * Top edge of each goal's bottom panel. Values of 300 or more keep the panel off screen, and
	 * 302 is the hidden rest position.
	 */
	public int[] goalPanelY;

	/**
	 * goalPanelY eases toward this value in the panel loop of update.
	 */
	public int[] goalPanelTargetY;

	/**
	 * Frames left in the current panel slide. 0 means the panel is at rest.
	 */
	public int[] goalPanelSteps;

	/**
	 * Row, the high nibble of a tile code, that kind-1 goals require. It is read from
	 * tileOffsets[levelSlot][0].
	 */
	public int kindParam;

	/**
	 * Column, the low nibble of a tile code, that kind-0 goals require. It is read from
	 * tileOffsets[levelSlot][1].
	 */
	public int colorParam;

	/**
	 * Number of goal slots in use: 3 in normal play, and 4 once boss phase 1 begins, which adds
	 * slot 3.
	 */
	public int slotTotal;

	/**
	 * Next reel to stop while reelsSpinning is set. It runs from 0 to 3, and reaching 3 ends the
	 * spin.
	 */
	public int stopIndex;

	/**
	 * Starts at 3 and drops by one for every round resolved with an empty reel. Once it reaches 0,
	 * each such round also costs 2 progress and fills a side gauge.
	 */
	public int lives;

	public int scoreValue;

	/**
	 * Points not yet shown. update moves at most 3357 of them into scoreValue per frame, so the
	 * counter rolls up.
	 */
	public int pendingScore;

	/**
	 * Reel chosen by the last throw key, 0 to 2.
	 */
	public int targetReel;

	/**
	 * Number of full-gauge attempts left before a side attack fires. trySideAttack counts it down,
	 * and several paths reset it to 3.
	 */
	public int attackCharge;

	/**
	 * Whole seconds left of the 150 s round in normal play, but seconds elapsed in hard mode. It
	 * is clamped at 0 and drives the clock, the last-ten-seconds digits and the boss score bonus.
	 */
	public int secondsLeft;

	/**
	 * Elapsed time of a hard-mode run, kept for the summary screen.
	 */
	public int elapsedSeconds;

	public int pendingProgress;

	/**
	 * Crowd meter from 0 to 100, starting at 60. It sets tier and rank. Reaching 0 loses the
	 * round, and reaching 90 with all goals done starts the boss.
	 */
	public int progress;

	/**
	 * Main gauge, filled by 6 per scoring set. At 100 it sets up the special tile, or wins the
	 * level in boss mode.
	 */
	public int gaugeA;

	/**
	 * Left side gauge spent by trySideAttack. In boss mode, kind 6 amounts also land here.
	 */
	public int gaugeB;

	/**
	 * Right side gauge spent by trySideAttack.
	 */
	public int gaugeC;

	public int sideGaugeKind;

	/**
	 * Crowd tier from 0 to 9, derived from progress in applyGauge. It picks the stage drawing and
	 * how lively the crowd is.
	 */
	public int tier;

	/**
	 * Consecutive discards. Key 8 allows at most three, and when the third discarded tile lands
	 * the reels start spinning. A throw resets the count.
	 */
	public int discards;

	/**
	 * How many tiles may be queued at once. queueTile deals only while queued.size + 1 fits within
	 * it, and never leaves it below 1.
	 */
	public int spawnBudget;

	/**
	 * Board width used for tile faces. resetGame sets 4, then narrows it to 3 for levels 0 and 1.
	 */
	public int columns = 4;

	/**
	 * Board height used for tile faces. resetGame sets 4, then narrows it to 3 for levels 0 and 2.
	 */
	public int rows = 4;

	/**
	 * Pixel offset of the left lane's slide, counting down from 27 to 0 over 800 ms after a deal
	 * from that lane.
	 */
	public int leftSlide;

	public int rightSlide;

	/**
	 * Goal slot whose tile row and count badge flash at the bottom of the screen, or -1 for none.
	 */
	public int flashSlot;

	/**
	 * Ring highlighted around a special queued tile. paint steps it through 0 to 4, and 4
	 * highlights no ring.
	 */
	public int highlightRing = 0;

	/**
	 * Width of the sliding message box: the text width plus 4.
	 */
	public int messageWidth;

	/**
	 * Top of the message box. As with goalPanelY, a value of 300 or more hides it.
	 */
	public int messageY;

	public int messageTargetY;

	public int messageSteps;

	/**
	 * Top of the hard-mode bonus meter, slid from 0 to 30 the first time bonusLevel changes.
	 */
	public int meterY;

	public int meterTargetY;

	public int meterSteps;

	public int bonusLevel;

	/**
	 * Frame counter. paint uses it to pulse the bonus meter and to alternate the spark sides.
	 */
	public int tick;

	/**
	 * End state waiting to be shown: -1 during normal play, 2 for a win and 3 for a loss. While it
	 * is set, the play logic halts, and after 4000 ms it becomes screenState.
	 */
	public int overlayState;

	/**
	 * Bit mask of the regions paint must redraw. update ORs bits in during the frame and clears
	 * the mask after painting.
	 */
	public int redrawFlags;

	/**
	 * Screen state: 0 intro, 1 play, 2 won, 3 lost, 4 paused, 5 results, 7 leave. resetGame sets
	 * it to -1.
	 */
	public int screenState = -1;

	/**
	 * Boss sequence: -1 not started, 0 triggered and waiting for the toasts to clear, 1 converting
	 * seconds to points, 2 gauge sweep, 3 boss play.
	 */
	public int bossPhase;

	/**
	 * Meaning depends on screenState. In the intro it is an advance counter, during tutorial play
	 * it is the tutorial step, and while paused it is the menu page (0 main, 1 and 2 confirm
	 * pages, 4 instructions).
	 */
	public int subState;

	/**
	 * Code of the latest game event, read by the tutorial script. 0 to 2 is a landing on that
	 * reel, 4 a discard, 5 spin over, 6 attack blocked, 7 attack hit, 9 celebration over, 10 full
	 * reels resolved, 11 missed tile, 12 progress empty, 13 time out, 14 combo lapsed and 17 to 19
	 * scoring sets. -1 means none.
	 */
	public int lastEvent;

	/**
	 * screenState and subState are saved here by pauseGame and restored by resumeGame.
	 */
	public int prevState;

	public int prevSub;

	/**
	 * Selected menu row. It wraps within the option count of the current page.
	 */
	public int cursor;

	/**
	 * Value returned by update. It is -1 after resetGame while the level runs, 0 after a normal
	 * win, 2 after a loss or any hard run, 3 after quitting from the pause menu, and 4 after
	 * leaving the intro or finishing the tutorial.
	 */
	public int exitCode;

	/**
	 * Index into strings of the rank label: 16 at progress 100, 17 at 90 or above or in the won
	 * state, 19 from 50, 18 from 25, and 20 below that.
	 */
	public int rankIndex;

	/**
	 * Scoring sets in a row. It resets when the combo window lapses, a tile is missed or the round
	 * ends.
	 */
	public int comboCount;

	public int bestCombo;

	/**
	 * Time of the current frame. update leaves it unchanged while paused, so every comparison
	 * against it stalls.
	 */
	public long nowMillis;

	/**
	 * Round start used by the clock. Each pause moves it forward, and each tutorial step resets
	 * it.
	 */
	public long startMillis;

	public long pauseMillis;

	/**
	 * Moment the end state began, or -1 during play. Once it is set, paint switches to the
	 * end-of-round layout.
	 */
	public long endMillis;

	/**
	 * Earliest time the tutorial runner may lay out the next step or judge the current one.
	 */
	public long nextStepAt;

	/**
	 * Time the goal flash ends, or -1 when none is running.
	 */
	public long flashEnd;

	/**
	 * Start of the left lane slide, or -1 when idle. queueTile will not deal from the left lane
	 * while the slide runs.
	 */
	public long leftSlideStart;

	public long rightSlideStart;

	/**
	 * Start of boss phase 1 or 2, or -1 otherwise.
	 */
	public long bossStart;

	/**
	 * Start of the 2000 ms window opened by a tenth combo, or -1 otherwise. The time-out waits
	 * while the window is open.
	 */
	public long tenComboStart;

	/**
	 * Time the last reel stopped during a spin, or the time a tile was still queued. The next reel
	 * stops 500 ms after it.
	 */
	public long lastMoveAt;

	/**
	 * Start of the end overlay, or -1 otherwise.
	 */
	public long overlayStart;

	/**
	 * Time the combo ends, or -1 when no combo is running.
	 */
	public long comboDeadline;

	/**
	 * Combo time left. It is held while bossWait is set or bossPhase is 0, so the window cannot
	 * run out then.
	 */
	public long comboRemaining;

	/**
	 * gaugeA cannot fire again until this time, which is set 2500 ms after a side attack.
	 */
	public long attackCooldown;

	/**
	 * Until this time, paint shows the attack-blocked message.
	 */
	public long blockedUntil;

	/**
	 * Time of the short vibration that follows a screen shake, or -1 when none is due.
	 */
	public long pulseUntil;

	/**
	 * Set while a tutorial step's instruction panel is shown on the pause screen.
	 */
	public boolean instructionsOpen;

	public boolean newRecord;

	/**
	 * True once every active goal is complete. It switches the briefing title and unlocks the boss
	 * at progress 90.
	 */
	public boolean goalsDone;

	/**
	 * Toggled every second in the last 30 s of a normal round. It picks between the two clock
	 * prefixes.
	 */
	public boolean blinkColor;

	/**
	 * Set while the pause menu shows the goal screen from option 1. The footer label follows it.
	 */
	public boolean retryFlag;

	/**
	 * Request to restart the count badge animation on the next flash update.
	 */
	public boolean slotFlash;

	/**
	 * Completion flag per goal slot. Counting skips done goals, and they are drawn with a filled
	 * box.
	 */
	public boolean[] slotDone;

	/**
	 * True while the reels spin after the third discard.
	 */
	public boolean reelsSpinning;

	/**
	 * Blocks dealing and freezes the combo timer until the drop card finishes and the special tile
	 * is queued.
	 */
	public boolean bossWait;

	/**
	 * Set when gaugeA fires outside boss mode. Once the queue is empty, update flies pieces to the
	 * center and starts the drop card.
	 */
	public boolean dropReady;

	/**
	 * Set by each throw and cleared when a side attack fires, so two attacks need a throw between
	 * them.
	 */
	public boolean attackArmed;

	/**
	 * Set while a side attack's sparks are in flight. A scoring set clears it, which blocks the
	 * attack.
	 */
	public boolean attackPending;

	/**
	 * Set when gaugeA fires and cleared as soon as either side actor leaves action 4. While it
	 * holds, paint shows a message.
	 */
	public boolean comboLatch;

	/**
	 * Shows a ! over leftActor after a discarded tile lands. A throw clears it.
	 */
	public boolean leftAlert;

	public boolean rightAlert;

	/**
	 * Hard mode has no goals. The clock counts up, stage 3 is loaded, records use their own slots
	 * and the score earns bonus levels.
	 */
	public boolean hardMode;

	/**
	 * False after a failed or repeated tutorial step, which swaps the step title for a retry
	 * title.
	 */
	public boolean firstTry;

	/**
	 * Copied from MainCanvas.tutorialOn when the screen is built. It turns play into a scripted
	 * tutorial.
	 */
	public boolean tutorialMode = MainCanvas.tutorialOn;

	/**
	 * Whether menu keys act. In pause it also decides whether the music is stopped and restarted.
	 */
	public boolean inputReady;

	/**
	 * Boss play changes how gauges are routed and stops the clock. In boss play, gaugeA reaching
	 * 100 with slot 3 done wins the level.
	 */
	public boolean bossMode;

	/**
	 * Asks queueTile for a deal. The tutorial deals only while it is set, and update makes the
	 * first deal 3000 ms after the start.
	 */
	public boolean dealRequested;

	public boolean topRowOnly;

	/**
	 * Set after the hard-mode bonus meter first slides in. It keeps the meter drawn.
	 */
	public boolean bonusShown;

	/**
	 * Lane the next tile comes from: true for left, false for right. Each deal flips it.
	 */
	public boolean leftTurn;

	public String messageText;

	public String bannerTop;

	public String bannerBottom;

	public String phaseText;

	public String phaseSub;

	public String overlayText;

	/**
	 * Goal descriptions built in the constructor. Tutorial and hard mode blank slots 0 to 2.
	 */
	public String[] slotTexts;

	public String summaryText;

	public String rankText;

	/**
	 * Sound key for the level's music, taken from a fixed string by levelIndex.
	 */
	public char musicKey;

	/**
	 * Off-screen graphics taken from MainCanvas. paint does nothing while it is null.
	 */
	public Graphics canvasGraphics = MainCanvas.backGraphics;

	public Sprite sparkLeft;

	public Sprite sparkRight;

	public Animation countBadge;

	public Animation menuCursor;

	public Animation cursorFrame;

	public Animation smallTile;

	public Animation gaugeLeft;

	public Animation gaugeRight;

	/**
	 * The three reels, at x 91, 118 and 145. id holds the tile code (row in the high nibble,
	 * column in the low nibble) or -1 when empty. frame is the shown face and state is the tile's
	 * age.
	 */
	public Animation[] reelTiles = new Animation[3];

	public Animation barSprite;

	/**
	 * Tiles in flight after a throw or discard. id is the target reel, or -1 for a discard.
	 */
	public ObjectList dropping;

	/**
	 * Weighted pool of faces for randomTile. Each board cell appears rowPatterns[levelIndex][cell]
	 * times.
	 */
	public ObjectList shuffleDeck;

	/**
	 * Short-lived animations drawn over the play area. update removes each one once it has stopped
	 * both moving and looping.
	 */
	public ObjectList effects;

	/**
	 * Dealt tile waiting to be thrown. It normally holds one tile at most.
	 */
	public ObjectList queued;

	/**
	 * Three tiles shown in each lane. The head is dealt next, and a fresh tile is appended after
	 * each deal.
	 */
	public ObjectList leftLane;

	public ObjectList rightLane;

	/**
	 * Tutorial queue of the lastEvent codes the current step expects, head first.
	 */
	public ObjectList script;

	/**
	 * Score popups stored as {text, x, y}. Each paint draws them and raises them by 2 px.
	 */
	public ObjectList popups;

	/**
	 * Message queue stored as {text, shownAt, duration, x, y, burst}. Only the head is shown.
	 */
	public ObjectList toasts;

	public Image dialImage;

	public Image badgeImage;

	public Image selectionBar;

	/**
	 * One small tile strip per board row, each decoded with its own colors.
	 */
	public Image[] smallTileImages;

	/**
	 * Goal panels prerendered in startGame: a black box, a white border and the small tile row.
	 */
	public Image[] slotImages;

	/**
	 * A 240 by 6 strip of two vertical gradients, drawn above and below the play panel.
	 */
	public Image panelImage;

	public Image greenBar;

	public Image yellowBar;

	public Image redBar;

	public Image swapIcon;

	public Image flashIcon;

	public Image tileSheet;

	public Image laneFrame;

	/**
	 * Five recolored piece sheets used for bursts and flying pieces.
	 */
	public Image[] pieceImages;

	public Image sparkSheet;

	public Image ghostIcon;

	public Image tileCard;

	public Image burstIcon;

	public Animator mainActor = MainCanvas.mainActor;

	public Animator leftActor = MainCanvas.leftSprite;

	public Animator rightActor = MainCanvas.rightSprite;

	public BitmapFont smallFont;

	public BitmapFont bodyFont;

	public BitmapFont titleFont;

	public BitmapFont symbolFont;

	/**
	 * Shared string table from MainCanvas, indexed by number throughout.
	 */
	public String[] strings = MainCanvas.summaryText;

	/**
	 * Offsets from a crowd member's sprite to its shadow and effect, indexed by member kind 0 to
	 * 3.
	 */
	public static final int[] crowdOffsetX = {
		31, 24, 23, 23
	};

	public static final int[] crowdOffsetY = {
		-16, -8, -7, -9
	};

	public int[] crowdFrames;

	/**
	 * Crowd members 0 to swarmLimit - 1 bob on each frame, and the rest settle at their rest
	 * height. applyGauge recomputes it from tier.
	 */
	public int swarmLimit = 12;

	/**
	 * Members whose index is at most swarmCount draw a shadow, and at tier 9 they may also spark.
	 */
	public int swarmCount;

	public Image crowdSheet;

	public Image mascotSheet;

	public Slot[] swarm;

	/**
	 * Scratch reference to the member built or updated last.
	 */
	public Slot swarmCurrent;

	/**
	 * A single figure that jumps out of the crowd at low tiers.
	 */
	public Slot mascot = new Slot();

	/**
	 * Position reached in the level's key pattern by checkPattern.
	 */
	private int patternIndex = 0;

	public GameScreen() {
	}

	/**
	 * Builds the per-level state. levelSlot = levelIndex + 5*difficulty indexes the per-difficulty
	 * tables, so level 2 at difficulty 1 reads entry 7. Chunks of the other levels are released
	 * first.
	 */
	public GameScreen(int levelIndex, int difficulty, boolean hardMode) throws Exception {
		this.hardMode = hardMode;
		this.levelIndex = levelIndex;
		this.difficulty = difficulty;
		this.levelSlot = levelIndex + 5 * difficulty;

		// Chunk 12 + i is tied to level i here. Every level's chunk but this one's is released,
		// along with chunks 0 to 6 and chunk 31.
		for (int i = 0; i < 5; ++i) {
			if (i != levelIndex) {
				GameScreen2.releaseChunk(12 + i);
			}
		}

		for (int i = 0; i < 7; ++i) {
			GameScreen2.releaseChunk(i);
		}

		GameScreen2.releaseChunk(31);
		// Level 0 ends up on a 3 by 3 board, levels 1 and 2 on 3 by 4 boards in opposite
		// directions, and levels 3 and 4 on the full 4 by 4 board.
		if (levelIndex == 0 || levelIndex == 1) {
			this.columns = 3;
		}

		if (levelIndex == 0 || levelIndex == 2) {
			this.rows = 3;
		}

		this.slotCounts = new int[4];
		this.slotDone = new boolean[4];
		this.slotTexts = new String[4];
		this.slotKinds = tileLayouts[this.levelSlot];
		this.slotLimits = tileSpecs[this.levelSlot];
		// The tutorial has no goals, so slots 0 to 2 stay blank and the lower banner shows the
		// first instruction.
		if (this.tutorialMode) {
			for (int i = 0; i < 3; ++i) {
				this.slotDone[i] = true;
				this.slotTexts[i] = "";
			}

			this.bannerBottom = this.strings[73];
		} else {
			this.goalsDone = false;
			this.kindParam = tileOffsets[this.levelSlot][0];
			this.colorParam = tileOffsets[this.levelSlot][1];

			for (int i = 0; i < 4; ++i) {
				// Kinds 0 and 1 share strings[42]. Kinds 3, 2 and 4 use strings 43, 44 and 45.
				int textIndex = 0;
				if (this.slotKinds[i] != 1 && this.slotKinds[i] != 0) {
					if (this.slotKinds[i] == 3) {
						textIndex = 43;
					} else if (this.slotKinds[i] == 2) {
						textIndex = 44;
					} else if (this.slotKinds[i] == 4) {
						textIndex = 45;
					}
				} else {
					textIndex = 42;
				}

				// The placeholder receives the limit, or nothing when the limit is 0 or less.
				this.slotTexts[i] = MainCanvas.replacePlaceholder(
						this.strings[textIndex], this.slotLimits[i] > 0 ? "" + this.slotLimits[i] : "");
				// Color goals append the name strings[38 + colorParam], and kind goals append
				// strings[34 + kindParam]. For example, colorParam 2 appends strings[40].
				if (this.slotKinds[i] == 0) {
					this.slotTexts[i] = this.slotTexts[i] + " " + this.strings[38 + this.colorParam];
				} else if (this.slotKinds[i] == 1) {
					this.slotTexts[i] = this.slotTexts[i] + " " + this.strings[34 + this.kindParam];
				}
			}
		}

		this.panelImage = Image.createImage(240, 6);
		Graphics graphics = this.panelImage.getGraphics();
		MainCanvas.setClipRect(0, 0, 240, 3);
		MainCanvas.fillGradientVertical(graphics, 673707, 12247039);
		MainCanvas.setClipRect(0, 2, 240, 4);
		MainCanvas.fillGradientVertical(graphics, 12247039, 1274832);
		// tileSheet is loaded here because resetGame builds the lane and reel tiles from it.
		this.tileSheet = GameScreen2.loadImage(9);
	}

	/**
	 * Loads the actors, the stage and the assets, releases the loading data, then resets and
	 * prerenders the goal rows. resetGame must follow loadAssets, because it uses crowdSheet.
	 */
	public final void startGame() throws Exception {
		this.slotTotal = 3;
		// One character of a fixed string, picked by levelIndex. Level 2 gives 'k'.
		this.musicKey = "pfkgadsw".charAt(this.levelIndex);
		MainCanvas.advanceProgress();
		// Actors handed over by MainCanvas are reused, and only missing ones are built. Both side
		// actors sit 8 px lower, with offsets on, idling in action 0.
		if (this.rightActor == null) {
			this.rightActor = new Animator(6, 0, 0, 0);
		}

		this.rightActor.baseX = 0;
		this.rightActor.baseY = 8;
		this.rightActor.useOffsets = true;
		this.rightActor.setAction(0, true);
		this.rightActor.defaultAction = 0;
		MainCanvas.advanceProgress();
		if (this.leftActor == null) {
			this.leftActor = new Animator(7, 0, 0, 0);
		}

		this.leftActor.baseX = 0;
		this.leftActor.baseY = 8;
		this.leftActor.useOffsets = true;
		this.leftActor.setAction(0, true);
		this.leftActor.defaultAction = 0;
		MainCanvas.advanceProgress();
		// On level 4 the main actor gets a second animator as its overlay. A reused actor is
		// expected to carry one already.
		if (this.mainActor == null) {
			this.mainActor = new Animator(this.levelIndex, MainCanvas.selectedVariant, 0, 0);
			this.mainActor.currentAction = 0;
			if (this.levelIndex == 4) {
				this.mainActor.overlay = new Animator(5, MainCanvas.selectedVariant, 120, 172);
				this.mainActor.overlay.useOffsets = true;
				this.mainActor.overlay.baseX = 0;
				this.mainActor.overlay.baseY = actorBaseY[5];
			}
		} else if (this.levelIndex == 4) {
			this.mainActor.overlay.useOffsets = true;
			this.mainActor.overlay.baseX = 0;
			this.mainActor.overlay.baseY = actorBaseY[5];
		}

		// Once the actors exist, chunk 17 and the level's own chunk 12 + levelIndex are released.
		GameScreen2.releaseChunk(17);
		GameScreen2.releaseChunk(12 + this.levelIndex);
		this.mainActor.useOffsets = true;
		this.mainActor.baseX = 0;
		this.mainActor.baseY = actorBaseY[this.levelIndex];
		MainCanvas.advanceProgress();
		int stageToLoad;
		// Hard mode always loads stage 3.
		if (this.hardMode) {
			stageToLoad = 3;
		} else {
			stageToLoad = this.difficulty;
		}

		GameScreen2.initStage(this.levelIndex, stageToLoad);
		MainCanvas.advanceProgress();
		this.loadAssets();
		MainCanvas.advanceProgress();
		// The loading data is released between two collections, freeing memory before the goal
		// panels are drawn.
		System.gc();
		GameScreen2.releaseScreenImages();
		MainCanvas.releaseData();
		System.gc();
		if (this.tutorialMode) {
			this.script = new ObjectList();
		}

		this.resetGame();
		// The panels are drawn after loadAssets because drawSlotRow needs smallTileImages.
		this.slotImages = new Image[4];

		// Each panel is goalPanelWidths[i] by 21 px: a black fill, a white border and the goal's
		// small tile row at (2, 10).
		for (int i = 0; i < 4; ++i) {
			this.slotImages[i] = Image.createImage(goalPanelWidths[i], 21);
			Graphics graphics = this.slotImages[i].getGraphics();
			graphics.setClip(0, 0, goalPanelWidths[i], 21);
			graphics.setColor(0);
			graphics.fillRect(0, 0, goalPanelWidths[i], 21);
			graphics.setColor(16777215);
			graphics.drawRect(0, 0, goalPanelWidths[i] - 1, 21);
			this.drawSlotRow(graphics, 2, 10, i, true);
		}

		MainCanvas.finishLoading();
	}

	/**
	 * Puts every per-round value back to its start. It also rebuilds the deck, lanes, reels and
	 * crowd, and sets goal panels 0 to 2 to slide in. startGame calls it once, and the retry
	 * choices in the pause and results menus call it again. It leaves screenState at -1.
	 */
	public final void resetGame() {
		this.screenState = -1;
		this.subState = -1;
		this.progress = 60;
		this.lives = 3;
		this.secondsLeft = 0;
		this.elapsedSeconds = 0;
		this.gaugeA = 0;
		this.gaugeB = 0;
		this.gaugeC = 0;
		this.kindParam = tileOffsets[this.levelSlot][0];
		this.colorParam = tileOffsets[this.levelSlot][1];
		this.slotTotal = 3;
		this.pendingScore = 0;
		this.scoreValue = 0;
		this.targetReel = 1;
		this.attackCharge = 3;
		this.pendingProgress = 0;
		this.sideGaugeKind = 7;
		this.tier = 4;
		this.discards = 0;
		this.spawnBudget = 1;
		// The shake timer lives on GameScreen2 and is switched off together with the rest.
		GameScreen2.shakeTimer = -1L;
		// columns and rows go back to 4 here and are narrowed again below, so a retry keeps the
		// level's board size.
		this.columns = 4;
		this.rows = 4;
		this.leftSlide = 0;
		this.rightSlide = 0;
		this.tick = 0;
		this.overlayState = -1;
		this.redrawFlags = 0;
		this.screenState = -1;
		this.lastEvent = -1;
		this.exitCode = -1;
		this.bossPhase = -1;
		this.comboCount = 0;
		this.bestCombo = 0;
		this.flashSlot = -1;
		this.messageY = 302;
		this.messageTargetY = 0;
		this.messageSteps = 0;
		this.meterY = 0;
		this.meterTargetY = 0;
		this.meterSteps = -1;
		this.bonusShown = false;
		this.bonusLevel = 0;
		this.flashEnd = -1L;
		this.endMillis = -1L;
		this.nextStepAt = 0L;
		this.leftSlideStart = -1L;
		this.rightSlideStart = -1L;
		this.bossStart = -1L;
		this.tenComboStart = -1L;
		this.lastMoveAt = -1L;
		this.overlayStart = -1L;
		this.comboDeadline = -1L;
		this.comboRemaining = 0L;
		this.attackCooldown = 0L;
		this.blockedUntil = 0L;
		this.pulseUntil = -1L;
		this.newRecord = false;
		this.reelsSpinning = false;
		this.bossWait = false;
		this.dropReady = false;
		this.attackArmed = false;
		this.attackPending = false;
		this.leftAlert = false;
		this.rightAlert = false;
		this.inputReady = true;
		this.bossMode = false;
		this.dealRequested = true;
		this.comboLatch = false;
		this.blinkColor = true;
		this.leftTurn = false;
		this.firstTry = true;
		// New lists drop anything left in flight from the previous round.
		this.queued = new ObjectList();
		this.dropping = new ObjectList();
		this.toasts = new ObjectList();
		this.popups = new ObjectList();
		this.effects = new ObjectList();
		if (this.tutorialMode) {
			this.script = new ObjectList();
		}

		System.gc();
		if (this.levelIndex == 0 || this.levelIndex == 1) {
			this.columns = 3;
		}

		if (this.levelIndex == 0 || this.levelIndex == 2) {
			this.rows = 3;
		}

		this.goalPanelY = new int[4];
		this.goalPanelTargetY = new int[4];
		this.goalPanelSteps = new int[4];
		// Normal play counts goals from zero with hidden panels at 302. Tutorial and hard mode mark
		// goals 0 to 2 done at their limits.
		if (!this.tutorialMode && !this.hardMode) {
			this.goalsDone = false;

			for (int i = 0; i < 4; ++i) {
				this.slotDone[i] = false;
				this.slotCounts[i] = 0;
				this.goalPanelY[i] = 302;
				this.goalPanelSteps[i] = 0;
			}
		} else {
			for (int i = 0; i < 3; ++i) {
				this.slotCounts[i] = this.slotLimits[i];
				this.slotDone[i] = true;
				this.slotTexts[i] = "";
				this.goalPanelY[i] = 302;
				this.goalPanelSteps[i] = 0;
			}

			if (this.tutorialMode) {
				this.bannerBottom = this.strings[73];
			} else {
				this.bannerBottom = "";
			}
		}

		// Each cell of the board adds rowPatterns copies of its face, row*4 + column. For example,
		// on a 3 by 3 board, row 1 column 2 is face 6; a pattern entry of 2 puts two 6s in the
		// deck, and a cell with 0 never appears.
		this.shuffleDeck = new ObjectList();

		for (int column = 0; column < this.columns; ++column) {
			for (int row = 0; row < this.rows; ++row) {
				int cell = row * 4 + column;
				Integer cellValue = new Integer(cell);

				for (int copy = 0; copy < rowPatterns[this.levelIndex][cell]; ++copy) {
					this.shuffleDeck.add(cellValue);
				}
			}
		}

		// The deck is mixed before the first deal.
		this.shuffle(this.shuffleDeck);
		this.leftLane = new ObjectList();
		this.rightLane = new ObjectList();

		// Six tiles alternate between the lanes, giving each lane three.
		for (int i = 0; i < 6; ++i) {
			Animation tile = new Animation(this.tileSheet, 16);
			this.setTileFace(tile, this.randomTile());
			if (i % 2 == 0) {
				this.leftLane.add(tile);
			} else {
				this.rightLane.add(tile);
			}
		}

		// The reels start on face 0 with type and state cleared. update hides them when play
		// begins.
		for (int i = 0; i < 3; ++i) {
			Animation tile = new Animation(this.tileSheet, 16);
			this.setTileFace(tile, 0);
			tile.x = 91 + i * tile.frameWidth;
			this.reelTiles[i] = tile;
		}

		this.mainActor.defaultAction = 0;
		this.mainActor.setAction(0, true);
		this.mainActor.pending.clear();
		this.leftActor.defaultAction = 0;
		this.leftActor.setAction(0, true);
		this.leftActor.pending.clear();
		this.rightActor.defaultAction = 0;
		this.rightActor.setAction(0, true);
		this.rightActor.pending.clear();
		// crowdFrames gives each crowd member its sprite frame and its offset pair, 0 to 3.
		this.crowdFrames = new int[]{3, 0, 3, 2, 2, 3, 1, 3, 0, 0, 2, 1};
		this.swarm = new Slot[12];
		this.mascot.active = false;
		Graphics graphics = GameScreen2.buffer.getGraphics();
		graphics.setClip(0, 0, 240, 300);

		for (int i = 0; i < 12; ++i) {
			this.swarmCurrent = new Slot();
			this.swarmCurrent.kind = this.crowdFrames[i];
			this.swarmCurrent.sprite = new Animation(38, this.crowdSheet);
			this.swarmCurrent.sprite.frame = this.swarmCurrent.kind;
			this.swarmCurrent.sprite.setPosition(swarmPositions[i][0], swarmPositions[i][1]);
			// Each member starts lowered and moving down (dir 1), with its countdown at its
			// period.
			this.swarmCurrent.speed = swarmSpeeds[i];
			this.swarmCurrent.dir = 1;
			this.swarmCurrent.period = swarmPeriods[i];
			this.swarmCurrent.lowered = true;
			this.swarmCurrent.countdown = this.swarmCurrent.period;
			this.swarmCurrent.shadow = new Animation(38, this.crowdSheet);
			this.swarmCurrent.shadow.frame = 4;
			this.swarmCurrent.effect = null;
			// The first six members are painted once into GameScreen2.buffer, which paint draws as
			// the background. During play, paint draws only members 6 to 11 on top.
			if (i < 6) {
				this.swarmCurrent.sprite.paint(graphics, 0);
			}

			this.swarm[i] = this.swarmCurrent;
		}

		this.nowMillis = System.currentTimeMillis();

		// Goal panels 0 to 2 slide from 302 to 279 over 6, 9 and 12 frames, so they arrive one
		// after another. update moves them only outside hard mode and the tutorial.
		for (int i = 0; i < 3; ++i) {
			this.goalPanelTargetY[i] = 279;
			this.goalPanelSteps[i] = 6 + i * 3;
		}
	}

	/**
	 * Moves a random element to the end size*2 + 1 times, so a list of 10 gets 21 moves. The list
	 * must hold at least one element, because the index is taken modulo its size.
	 */
	public final void shuffle(ObjectList list) {
		int size = list.size;
		for (int i = size << 1; i >= 0; --i) {
			// >>> 1 clears the sign bit so the remainder is never negative. The same idiom recurs
			// throughout.
			int index = (MainCanvas.rng.nextInt() >>> 1) % size;
			Object item = list.get(index);
			list.remove(index);
			list.add(item);
		}
	}

	/**
	 * Adds points to the pending total and starts a popup at y 123. x is 120 plus nextInt() % 5, a
	 * jitter of -4 to 4 px. Zero and positive amounts get a + sign.
	 */
	public final void addScore(int amount) {
		this.pendingScore += amount;
		String text = Integer.toString(amount);
		if (amount >= 0) {
			text = '+' + text;
		}

		this.popups.add(new Object[]{text, new Integer(120 + MainCanvas.rng.nextInt() % 5), new Integer(123)});
	}

	/**
	 * Queues a message in the toast list. Toasts are dropped while bossPhase is 0, because update
	 * waits for the list to empty before starting the boss.
	 */
	public final void addToast(String text, int x, int y, int duration, boolean burst) {
		if (this.bossPhase != 0) {
			this.toasts.add(new Object[]{text,
					new Long(this.nowMillis),
					new Integer(duration),
					new Integer(x),
					new Integer(y),
					new Boolean(burst)
			});
		}
	}

	/**
	 * Creates and registers an effect animation. plays 0 keeps the Animation's own loop setting.
	 * The animation is returned so callers can set its timer, type, id or target.
	 */
	public final Animation addEffect(Image image, int frames, int x, int y, int loopMode, int plays) {
		Animation sprite = new Animation(image, frames);
		sprite.mode = loopMode;
		sprite.setPosition(x, y);
		if (plays != 0) {
			sprite.setLoops(plays);
		}

		this.effects.add(sprite);
		return sprite;
	}

	/**
	 * Loads fonts, images and sprites for play. Each font falls back to MainCanvas.font when its
	 * table fails. Any other throw ends loading at that point, leaving later fields unset.
	 */
	public final void loadAssets() {
		try {
			this.bodyFont = MainCanvas.comboFont;

			try {
				this.symbolFont = new BitmapFont(MainCanvas.danceFontTable[0], MainCanvas.danceFontTable[1]);
			} catch (Exception e) {
				this.symbolFont = MainCanvas.font;
			}

			this.dialImage = GameScreen2.loadImage(27);
			this.smallTileImages = new Image[4];
			// smallTileImages[0] keeps the chunk's own colors. Images 1 to 3 are decoded after the
			// four-argument createImage call has applied boxColors[i - 1] to the same bytes.
			byte[] smallTileData = GameScreen2.readChunk(29, true);
			this.smallTileImages[0] = MainCanvas.createImage(smallTileData);

			for (int i = 1; i < 4; ++i) {
				MainCanvas.createImage(smallTileData, boxColors[i - 1], 0, boxColors[i - 1].length);
				this.smallTileImages[i] = MainCanvas.createImage(smallTileData);
			}

			this.smallTile = new Animation(this.smallTileImages[0], 4);
			this.badgeImage = GameScreen2.loadImage(30);
			this.countBadge = new Animation(this.badgeImage, 4);
			// Both badge animations loop over frames 1 to 3.
			this.countBadge.firstFrame = 1;
			this.countBadge.lastFrame = 3;
			this.countBadge.startLoop();
			this.menuCursor = new Animation(this.badgeImage, 4);
			this.menuCursor.firstFrame = 1;
			this.menuCursor.lastFrame = 3;
			this.menuCursor.startLoop();
			this.cursorFrame = new Animation(MenuController.highlightBarImage);
			// The selection bar is a 130 by 18 horizontal gradient with a second gradient over its
			// middle rows.
			this.selectionBar = Image.createImage(130, 18);
			Graphics bannerGraphics = this.selectionBar.getGraphics();
			MainCanvas.setClipRect(0, 0, 130, 18);
			MainCanvas.fillGradientHorizontal(bannerGraphics, 3771647, 108);
			MainCanvas.setClipRect(0, 2, 130, 13);
			MainCanvas.fillGradientHorizontal(bannerGraphics, 139, 108);
			// The left preview is a snapshot of the main actor in its preview pose. The actor's
			// normal placement is restored right after drawing.
			Image leftPreview = Image.createImage(65, 24);
			Graphics leftGraphics = leftPreview.getGraphics();
			leftGraphics.setClip(0, 0, 65, 24);
			leftGraphics.setColor(0);
			leftGraphics.fillRect(0, 0, 65, 24);
			this.mainActor.useOffsets = false;
			this.mainActor.baseX = previewX[this.levelIndex];
			this.mainActor.baseY = previewY[this.levelIndex];
			this.mainActor.currentAction = previewAction[this.levelIndex];
			this.mainActor.frameCounter = previewFrameCounter[this.levelIndex];
			this.mainActor.draw(leftGraphics);
			this.mainActor.useOffsets = true;
			this.mainActor.currentAction = 0;
			this.mainActor.frameCounter = 0;
			this.mainActor.baseX = 0;
			this.mainActor.baseY = actorBaseY[this.levelIndex];
			// The right preview shows both side actors in one 65 by 24 image.
			Image rightPreview = Image.createImage(65, 24);
			Graphics rightGraphics = rightPreview.getGraphics();
			rightGraphics.setClip(0, 0, 65, 24);
			rightGraphics.setColor(0);
			rightGraphics.fillRect(0, 0, 65, 24);
			this.leftActor.useOffsets = false;
			this.leftActor.baseX = previewX[5];
			this.leftActor.baseY = previewY[5];
			this.leftActor.draw(rightGraphics);
			this.leftActor.useOffsets = true;
			this.leftActor.baseX = 0;
			this.leftActor.baseY = 8;
			this.rightActor.useOffsets = false;
			this.rightActor.baseX = previewX[6];
			this.rightActor.baseY = previewY[6];
			this.rightActor.draw(rightGraphics);
			this.rightActor.useOffsets = true;
			this.rightActor.baseX = 0;
			this.rightActor.baseY = 8;
			// Both previews start just past the screen edges, and boss phase 1 slides them in.
			this.gaugeLeft = new Animation(leftPreview, 1);
			this.gaugeLeft.setPosition(-this.gaugeLeft.frameWidth, 1);
			this.gaugeRight = new Animation(rightPreview, 1);
			this.gaugeRight.setPosition(240, 1);
			this.pieceImages = new Image[5];
			byte[] pieceData = GameScreen2.readChunk(21, false);

			// The same piece bytes are recolored with colorPairs[i] before each of the five
			// decodes.
			for (int i = 0; i < 5; ++i) {
				MainCanvas.createImage(pieceData, colorPairs[i], 0, colorPairs[i].length);
				this.pieceImages[i] = MainCanvas.createImage(pieceData);
			}

			// The bar sheet is decoded three times: plain for green, then after shadeColorsAlt for
			// yellow, then after shadeColors for red.
			byte[] barData = GameScreen2.readChunk(24, true);
			this.greenBar = MainCanvas.createImage(barData);
			MainCanvas.createImage(barData, shadeColorsAlt, 0, shadeColorsAlt.length);
			this.yellowBar = MainCanvas.createImage(barData);
			MainCanvas.createImage(barData, shadeColors, 0, shadeColors.length);
			this.redBar = MainCanvas.createImage(barData);
			this.barSprite = new Animation(this.yellowBar, 2);
			// burstIcon is the card decoded again after adjustPaletteBrightness.
			byte[] cardData = GameScreen2.readChunk(11, true);
			this.tileCard = MainCanvas.createImage(cardData);
			MainCanvas.adjustPaletteBrightness(cardData, 255);
			this.burstIcon = MainCanvas.createImage(cardData);
			this.sparkSheet = GameScreen2.loadImage(25);
			// Both sparks take their reference pixel at the top center of the sheet. The right one
			// is mirrored, since transform 2 is Sprite.TRANS_MIRROR.
			this.sparkLeft = new Sprite(this.sparkSheet);
			this.sparkLeft.defineReferencePixel(this.sparkSheet.getWidth() >> 1, 0);
			this.sparkRight = new Sprite(this.sparkSheet);
			this.sparkRight.setTransform(2);
			this.sparkRight.defineReferencePixel(this.sparkSheet.getWidth() >> 1, 0);
			this.crowdSheet = GameScreen2.decodeImage(7, true);
			this.mascotSheet = GameScreen2.decodeImage(8, true);
			MainCanvas.advanceProgress();

			try {
				this.smallFont = new BitmapFont(MainCanvas.numberFontTable[0], MainCanvas.numberFontTable[1]);
			} catch (Exception e) {
				this.smallFont = MainCanvas.font;
			}

			try {
				this.titleFont = new BitmapFont(MainCanvas.pointsFontTable[0], MainCanvas.pointsFontTable[1]);
			} catch (Exception e) {
				this.titleFont = MainCanvas.font;
			}

			// flashIcon is swapIcon decoded again after palette entry 1 has been replaced.
			byte[] iconData = GameScreen2.readChunk(10, true);
			this.swapIcon = MainCanvas.createImage(iconData);
			MainCanvas.setPaletteEntry(iconData, 1, 16776960);
			this.flashIcon = MainCanvas.createImage(iconData);
			MainCanvas.advanceProgress();
			this.ghostIcon = GameScreen2.loadImage(26);
			this.laneFrame = GameScreen2.loadImage(23);
		} catch (Throwable e) {
			// Loading failures are ignored.
		}
	}

	/**
	 * Adds amount to one gauge, then recomputes tier and the crowd size from progress. Kind 7, and
	 * kind 6 in boss mode, go to gaugeB, halved in boss mode so that 10 becomes 5. Other kind 6
	 * calls go to gaugeC, and anything else goes to gaugeA. A side gauge that fills tops up an
	 * empty attackCharge to 3. Nothing happens while an end overlay is set, and update calls it
	 * with amount 0 only to refresh tier.
	 */
	public final void applyGauge(int amount, int kind) {
		if (this.overlayState < 0) {
			if (kind == 7 || this.bossMode && kind == 6) {
				if (this.bossMode) {
					amount >>= 1;
				}

				this.gaugeB += amount;
				if (this.gaugeB >= 100) {
					this.gaugeB = 100;
					if (this.attackCharge == 0) {
						this.attackCharge = 3;
					}
				}
			} else if (kind == 6) {
				this.gaugeC += amount;
				if (this.gaugeC >= 100) {
					this.gaugeC = 100;
					if (this.attackCharge == 0) {
						this.attackCharge = 3;
					}
				}
			} else {
				this.gaugeA += amount;
				if (this.gaugeA > 100) {
					this.gaugeA = 100;
				}

				// A full gaugeA fires only when no spin is running and the side attack cooldown
				// has passed. It also needs boss slot 3 done, or at least 10 seconds left outside
				// boss mode. Otherwise it stays at 100 and may fire on a later call.
				if (this.gaugeA == 100
						&& !this.reelsSpinning
						&& this.attackCooldown < this.nowMillis
						&& (this.bossMode && this.slotDone[3] || !this.bossMode && this.secondsLeft >= 10)) {
					// Firing adds 10 progress and puts both side actors into action 4, with five
					// more plays queued.
					this.spawnBudget = 1;
					this.gaugeA = 100;
					this.pendingProgress += 10;
					this.gaugeA = 0;
					this.comboLatch = true;
					this.leftActor.setAction(4, true);
					this.rightActor.setAction(4, true);

					for (int i = 0; i < 5; ++i) {
						this.leftActor.enqueueAction(4);
						this.rightActor.enqueueAction(4);
					}

					// In boss mode this is the win: overlay 2 with strings[67]. Otherwise the drop
					// sequence is armed and the combo time left is frozen.
					if (this.bossMode) {
						this.gaugeA = 100;
						this.mainActor.currentAction = 7;
						this.mainActor.frameCounter = 0;
						this.overlayState = 2;
						this.overlayStart = this.nowMillis;
						this.overlayText = this.strings[67];
						this.comboDeadline = -1L;
						this.comboCount = 0;
						this.drop();
					} else {
						this.dropReady = true;
						this.bossWait = true;
						this.comboRemaining = this.comboDeadline - this.nowMillis;
					}
				}
			}

			// tier = progress*9/100. Progress 60 gives tier 5, swarmLimit 60/9 = 6 and swarmCount
			// (6 >> 2)*3 = 3. Progress 100 gives tier 9, with all 12 members moving and 9 shadows.
			// Below tier 4 the crowd stands still.
			this.tier = this.progress * 9 / 100;
			if (this.tier >= 4) {
				this.swarmLimit = this.tier * 12 / 9;
			} else {
				this.swarmLimit = 0;
			}

			if (this.tier >= 5) {
				this.swarmCount = (this.swarmLimit >> 2) * 3;
			} else {
				this.swarmCount = 0;
			}
		}
	}

	/**
	 * Spends a full side gauge: the left uses gaugeB and leftActor, the right gaugeC and
	 * rightActor. Each call with a full gauge lowers attackCharge. The attack fires when the charge
	 * reaches 0, or at once in boss mode. It needs a throw since the last attack (attackArmed)
	 * and, outside boss mode, more than 10 seconds left.
	 */
	public final boolean trySideAttack(boolean useLeft) {
		if ((this.bossMode || this.secondsLeft > 10)
				&& this.attackArmed
				&& !this.reelsSpinning
				&& this.mainActor.currentAction != 5
				&& this.mainActor.currentAction != 5
				&& this.overlayState < 0
				&& (!useLeft || this.gaugeB >= 100)
				&& (useLeft || this.gaugeC >= 100)) {
			// Each qualifying call spends one charge, so with attackCharge at 3 the third
			// full-gauge call fires.
			if (useLeft && this.gaugeB >= 100 || !useLeft && this.gaugeC >= 100) {
				--this.attackCharge;
			}

			if (this.attackCharge <= 0 || this.bossMode) {
				this.attackArmed = false;
				// The 2500 ms cooldown also holds back gaugeA in applyGauge.
				this.attackCooldown = this.nowMillis + 2500L;
				this.attackPending = true;
				this.attackCharge = 3;
				Animator actor;
				if (useLeft) {
					this.gaugeB = 0;
					actor = this.leftActor;
				} else {
					this.gaugeC = 0;
					actor = this.rightActor;
				}

				// mainActor plays action 6, and the attacking side actor plays action 1.
				this.mainActor.setAction(6, true);
				actor.setAction(1, false);

				// Six sparks, two per reel, leave the actor with delays of 2, 6, ... 22 frames.
				// Each sets its reel's state (its age) to 3, bringing that tile closer to expiring.
				for (int i = 0; i < 6; ++i) {
					Animation spark = this.addEffect(this.flashIcon, 3, actor.drawX, actor.drawY, 1, 6);
					spark.type = -1;
					spark.moveTo(91 + 27 * (i % 3), 54, 6);
					spark.timer = 2 + i * 4;
					spark.id = i % 3;
					this.reelTiles[spark.id].state = 3;
				}

				GameScreen2.vibrate(1200);
				return true;
			}
		}

		return false;
	}

	/**
	 * Faces 0 to 15 are laid out as row*4 + column. Example: face 6 gives code 0x12 (row 1, column
	 * 2). Any other face hides the tile with code -1. type and state are reset too, so a
	 * re-faced reel starts a fresh age.
	 */
	public final void setTileFace(Animation tile, int face) {
		if (face < 16 && face >= 0) {
			// Row in the high nibble, column in the low nibble.
			tile.id = face / 4 << 4 | face % 4;
			tile.frame = face;
			tile.visible = true;
		} else {
			tile.id = -1;
			tile.frame = 0;
			tile.visible = false;
		}

		tile.type = 0;
		tile.state = 0;
	}

	/**
	 * Stops what the queue and effects were doing. It clears the drop request, effects and toasts,
	 * bursts a queued tile into six pieces aimed at the main actor, and slides the message box
	 * out. A round end, the boss start, the boss win and the cheat pattern all call it.
	 */
	public final void drop() {
		this.dropReady = false;
		this.bossWait = false;
		this.effects.clear();
		this.toasts.clear();
		if (this.queued.size > 0) {
			Animation tile = (Animation) this.queued.get(0);
			this.addEffect(this.tileCard, 2, tile.x, tile.y, 1, 1);

			for (int i = 0; i < 6; ++i) {
				int random = MainCanvas.rng.nextInt() >>> 1;
				int speed = 6 + random % 6;
				// offset is (3 - i)*8, so the six pieces land from 24 px left to 16 px right of
				// the actor, at speeds of 6 to 11.
				int offset = 3 - i << 3;
				Animation piece = this.addEffect(this.pieceImages[random % this.pieceImages.length], 4, tile.x, tile.y, 0, 0);
				piece.frame = random % piece.frameCount;
				piece.moveTo(this.mainActor.drawX - offset, this.mainActor.drawY, speed);
			}

			this.queued.clear();
		}

		if (this.messageY < 300) {
			this.messageTargetY = 302;
			this.messageSteps = 10;
		}
	}

	/**
	 * Deals a face from the front half of shuffleDeck and moves that entry to the back. A copy
	 * just dealt therefore waits at least size - size/2 draws before it can come up again. For
	 * example, with 20 entries the index is 0 to 9, and the moved entry reaches index 9 after 10
	 * more draws. The deck needs at least two entries.
	 */
	public final int randomTile() {
		int index = (MainCanvas.rng.nextInt() >>> 1) % (this.shuffleDeck.size >> 1);
		Integer value = (Integer) this.shuffleDeck.get(index);
		this.shuffleDeck.remove(index);
		int tile = value.intValue();
		this.shuffleDeck.add(value);
		// In the tutorial's combo step the deck is bypassed and only faces 0 to columns-1, the top
		// row, are dealt.
		if (this.tutorialMode && this.topRowOnly) {
			tile = (MainCanvas.rng.nextInt() >>> 1) % this.columns;
		}

		return tile;
	}

	/**
	 * Returns a face that completes a scoring set with two reel codes. A shared column or row is
	 * kept, and otherwise a column or row that neither code uses is chosen. The result always
	 * gives same column, same row or all different, so resolveRound scores it. A negative code
	 * gives a random face instead.
	 */
	public final int pickCell(int first, int second, int unused) {
		int column = -1;
		int row = -1;
		boolean[] usedColumns = new boolean[this.columns];
		boolean[] usedRows = new boolean[this.rows];
		int firstRow = (first & 240) >> 4;
		int firstColumn = first & 15;
		int secondRow = (second & 240) >> 4;
		int secondColumn = second & 15;
		if (first >= 0 && second >= 0) {
			usedColumns[firstColumn] = true;
			usedColumns[secondColumn] = true;
			usedRows[firstRow] = true;
			usedRows[secondRow] = true;
			if (firstColumn == secondColumn) {
				column = firstColumn;
			}

			if (firstRow == secondRow) {
				row = firstRow;
			}

			int candidate = (MainCanvas.rng.nextInt() >>> 1) % this.columns;

			// The search starts at a random index and wraps. It ends because, with at least three
			// columns and rows, two codes always leave one free.
			while (column < 0) {
				if (!usedColumns[candidate]) {
					column = candidate;
					break;
				}

				++candidate;
				if (candidate >= this.columns) {
					candidate = 0;
				}
			}

			candidate = (MainCanvas.rng.nextInt() >>> 1) % this.rows;

			while (row < 0) {
				if (!usedRows[candidate]) {
					row = candidate;
					break;
				}

				++candidate;
				if (candidate >= this.rows) {
					candidate = 0;
				}
			}

			// Example: codes 0x01 and 0x21 (column 1, rows 0 and 2) share column 1. With 3
			// rows the only free row is 1, so the face is 1 + 1*4 = 5.
			return column + row * 4;
		}

		return (MainCanvas.rng.nextInt() >>> 1) % this.columns + (MainCanvas.rng.nextInt() >>> 1) % this.rows * 4;
	}

	/**
	 * Scores the three reels once none is empty. The low nibble of a code (column) is compared as
	 * color and the high nibble (row) as kind, over the pairs 2-0, 0-1 and 1-2. Because equality
	 * is transitive, each match count is 0, 1 or 3: 3 means all alike and 0 means all different.
	 * For example, 0x01, 0x11, 0x21 share column 1 for 393 points, 0x00, 0x11, 0x22 differ
	 * everywhere for 786, and 0x00, 0x01, 0x12 match only partly and fail.
	 */
	public final void resolveRound() {
		boolean allSet = true;
		boolean sameColor = false;
		boolean sameKind = false;
		boolean allColorsDiffer = true;
		boolean allKindsDiffer = true;

		for (int i = 0; i < 3; ++i) {
			if (this.reelTiles[i].id < 0) {
				allSet = false;
			}
		}

		if (allSet) {
			this.lastEvent = 10;
			int colorMatches = 0;
			int kindMatches = 0;
			if ((this.reelTiles[2].id & 15) == (this.reelTiles[0].id & 15)) {
				++colorMatches;
				allColorsDiffer = false;
			}

			if ((this.reelTiles[2].id & 240) == (this.reelTiles[0].id & 240)) {
				++kindMatches;
				allKindsDiffer = false;
			}

			for (int i = 0; i < 2; ++i) {
				if ((this.reelTiles[i].id & 15) == (this.reelTiles[i + 1].id & 15)) {
					++colorMatches;
					allColorsDiffer = false;
				}

				if ((this.reelTiles[i].id & 240) == (this.reelTiles[i + 1].id & 240)) {
					++kindMatches;
					allKindsDiffer = false;
				}
			}

			if (colorMatches == 3) {
				sameColor = true;
			}

			if (kindMatches == 3) {
				sameKind = true;
			}

			// A set that is neither all alike nor all different in both attributes fails, costing
			// 2 progress and showing strings[28].
			if (!sameColor && !sameKind && (!allColorsDiffer || !allKindsDiffer)) {
				this.pendingProgress -= 2;
				this.addToast(this.strings[28], 201, 51, 500, false);
				// sideGaugeKind alternates between 7 and 6 in queueTile, so failed sets fill gaugeB
				// and gaugeC in turn. trySideAttack then tries the left side first.
				this.applyGauge(10, this.sideGaugeKind);
				if (!this.trySideAttack(true)) {
					this.trySideAttack(false);
				}
			} else {
				int roundPoints = 0;
				// Goal slots count only when the shared column is colorParam (kind 0) or the
				// shared row is kindParam (kind 1). An all-different set counts toward every open
				// kind-2 goal.
				if (sameColor) {
					this.lastEvent = 18;
					roundPoints = 393;

					for (int i = 0; i < this.slotTotal; ++i) {
						if (!this.slotDone[i] && this.slotKinds[i] == 0 && (this.reelTiles[0].id & 15) == this.colorParam) {
							++this.slotCounts[i];
							this.flashEnd = this.nowMillis + 3000L;
							this.flashSlot = i;
							this.slotFlash = true;
						}
					}

					this.addToast(this.strings[23], 201, 51, 500, false);
				}

				if (sameKind) {
					this.lastEvent = 17;
					// Three identical tiles are both same color and same kind, and earn 786.
					roundPoints += 393;

					for (int i = 0; i < this.slotTotal; ++i) {
						if (!this.slotDone[i] && this.slotKinds[i] == 1 && (this.reelTiles[0].id & 240) >> 4 == this.kindParam) {
							++this.slotCounts[i];
							this.flashEnd = this.nowMillis + 3000L;
							this.flashSlot = i;
							this.slotFlash = true;
						}
					}

					this.addToast(this.strings[23], 201, 51, 500, false);
				}

				if (allColorsDiffer && allKindsDiffer) {
					this.lastEvent = 19;
					roundPoints += 786;

					for (int i = 0; i < this.slotTotal; ++i) {
						if (!this.slotDone[i] && this.slotKinds[i] == 2) {
							++this.slotCounts[i];
							this.flashEnd = this.nowMillis + 3000L;
							this.flashSlot = i;
							this.slotFlash = true;
						}
					}

					this.addToast(this.strings[24], 201, 51, 500, false);
				}

				++this.comboCount;
				// Each scoring set restarts the combo window at comboWindows[levelIndex] ms. update
				// resets the combo when the window lapses.
				this.comboDeadline = this.nowMillis + comboWindows[this.levelIndex];
				if (this.hardMode) {
					this.slotFlash = true;
				}

				if (this.comboCount > this.bestCombo) {
					this.bestCombo = this.comboCount;
				}

				// Every scoring set adds 4 progress and 6 to gaugeA.
				this.pendingProgress += 4;
				if (this.comboCount > 1) {
					int bonus = roundPoints * this.comboCount * (this.difficulty + 1);
					// Example: 393 points at combo 3 on difficulty 1 gives 393*3*2 = 2358. The 25000
					// cap applies before the doubling on every tenth combo, so one round adds at
					// most 50000.
					if (bonus > 25000) {
						bonus = 25000;
					}

					if (this.comboCount % 10 == 0) {
						bonus <<= 1;
					}

					this.addScore(bonus);
				} else {
					this.addScore(roundPoints);
				}

				this.applyGauge(6, 0);

				for (int i = 0; i < 3; ++i) {
					this.addEffect(this.tileCard, 2, 91 + i * 27, 54, 1, 3);
				}

				// A set that lands while trySideAttack's attack is pending cancels the attack. Both
				// side gauges empty, and the effects loop in update no longer clears reels or
				// charges its penalty.
				if (this.attackPending) {
					this.gaugeC = 0;
					this.gaugeB = 0;
					this.attackPending = false;
					this.blockedUntil = this.nowMillis + 2500L;
					this.lastEvent = 6;
				}
			}
		} else {
			// An empty reel at resolve time costs a life. With no lives left, it is also charged
			// like a failed set, but no side attack is tried.
			if (this.lives > 0) {
				--this.lives;
			}

			if (this.lives <= 0) {
				this.pendingProgress -= 2;
				this.applyGauge(10, this.sideGaugeKind);
			}
		}

		// Every tenth combo opens a 2000 ms window (tenComboStart) during which running out of time
		// does not end the round. Outside boss mode it also empties both side gauges.
		if (this.comboCount > 0 && this.comboCount % 10 == 0 && this.tenComboStart < 0L) {
			if (!this.bossMode) {
				this.gaugeC = 0;
				this.gaugeB = 0;
			}

			this.tenComboStart = this.nowMillis;
			if (this.comboCount % 10 == 0) {
				this.mainActor.setAction(5, true);
				this.mainActor.enqueueAction(5);
			} else {
				this.mainActor.setAction(5, true);
				this.mainActor.enqueueAction(5);
			}

			// In the tutorial the tenth set also ends the combo.
			if (this.tutorialMode) {
				this.comboDeadline = -1L;
				this.comboCount = 0;
			}
		}
	}

	/**
	 * Deals the head tile of the lane whose turn it is toward (120, 68) and refills that lane. It
	 * does nothing unless the queue has room and no spin, drop or overlay is active. Fewer than
	 * three discards must have been made, the dealing lane must have finished sliding, and in boss
	 * mode boss play (phase 3) must have begun. The tutorial also needs dealRequested. A tile that
	 * reaches the center unthrown is treated as a miss in update.
	 */
	public final void queueTile() {
		if (this.tutorialMode && !this.dealRequested) {
			return;
		}

		if (this.queued.size + 1 <= this.spawnBudget
				&& !this.reelsSpinning
				&& this.discards < 3
				&& this.overlayState < 0
				&& (!this.leftTurn || this.leftSlideStart < 0L)
				&& (this.leftTurn || this.rightSlideStart < 0L)
				&& !this.bossWait
				&& !this.dropReady
				&& (!this.bossMode || this.bossPhase == 3)) {
			// Each deal consumes the request and one unit of spawnBudget, but the budget never
			// drops below 1.
			this.dealRequested = false;
			--this.spawnBudget;
			if (this.spawnBudget < 1) {
				this.spawnBudget = 1;
			}

			if (this.overlayState < 0) {
				Animation fresh = new Animation(this.tileSheet, 16);
				this.setTileFace(fresh, this.randomTile());
				Animation next;
				ObjectList lane;
				// A deal from the left lane makes rightActor play action 1, and the reverse. The
				// lane then slides 27 px over 800 ms.
				if (this.leftTurn) {
					this.rightActor.setAction(1, false);
					next = (Animation) this.leftLane.get(0);
					next.setPosition(61, 152);
					lane = this.leftLane;
					this.leftSlideStart = this.nowMillis;
					this.leftSlide = 27;
				} else {
					this.leftActor.setAction(1, false);
					next = (Animation) this.rightLane.get(0);
					next.setPosition(178, 152);
					lane = this.rightLane;
					this.rightSlideStart = this.nowMillis;
					this.rightSlide = 27;
				}

				next.moveTo(120, 68, this.tutorialMode ? 40 : 20);
				this.queued.add(next);
				if (lane.size > 0) {
					lane.remove(0);
				}

				lane.add(fresh);
				this.leftTurn = !this.leftTurn;
				// sideGaugeKind flips between 6 and 7 with each deal. It is passed to applyGauge as
				// the gauge kind, so penalties alternate between gaugeC and gaugeB.
				if (this.sideGaugeKind == 6) {
					this.sideGaugeKind = 7;
					return;
				}

				this.sideGaugeKind = 6;
			}
		}
	}

	/**
	 * Enters the pause screen from any state except intro, pause and results. It saves screenState
	 * and subState and stops the music if input is live. Calling it again from a pause sub-page
	 * returns to the main page. time becomes pauseMillis, which resumeGame subtracts from.
	 */
	public final void pauseGame(long time) {
		if (this.screenState != 4 && this.screenState != 0 && this.screenState != 5) {
			if (this.inputReady) {
				GameScreen2.stopSound();
			}

			this.prevState = this.screenState;
			this.prevSub = this.subState;
			this.screenState = 4;
			this.subState = 0;
			this.cursor = 0;
			this.pauseMillis = time;
			if (this.bossPhase < 0 && !this.hardMode) {
				// The round lasts 150000 ms. Example: 30000 ms in, this gives 120 seconds left.
				// Hard mode counts elapsed seconds up instead.
				this.secondsLeft = (int) (150000L - (time - this.startMillis)) / 1000;
			} else if (this.hardMode) {
				this.secondsLeft = (int) (this.nowMillis - this.startMillis) / 1000;
				this.elapsedSeconds = this.secondsLeft;
			}
		} else if (this.screenState == 4 && this.subState != 0) {
			this.subState = 0;
			this.inputReady = true;
		}

		// 38711 includes bit 32768 for the pause panel, along with the background, header, footer,
		// goal and play-layer bits.
		this.redrawFlags |= 38711;
	}

	/**
	 * Leaves the pause screen by restoring the saved states and restarting the music, unless it
	 * returns to the results screen. It then shifts every running timestamp by the pause length,
	 * so nothing expires during the pause. For example, a combo with 2000 ms left when paused
	 * still has 2000 ms left after a 5000 ms pause. Only the head toast is extended, through its
	 * duration.
	 */
	public final void resumeGame() {
		if (this.screenState == 4) {
			this.screenState = this.prevState;
			this.subState = this.prevSub;
			this.redrawFlags = 5943;
			if (this.inputReady) {
				if (this.screenState != 5) {
					GameScreen2.startKeySound(this.musicKey, true);
				} else {
					this.redrawFlags |= 8192;
				}
			}

			this.nowMillis = System.currentTimeMillis();
			int paused = (int) (this.nowMillis - this.pauseMillis);
			// startMillis stays put in boss phases 1 to 3, where the clock does not run.
			if (this.bossPhase <= 0) {
				this.startMillis += paused;
			}

			if (this.endMillis >= 0L) {
				this.endMillis += paused;
			}

			if (this.leftSlideStart >= 0L) {
				this.leftSlideStart += paused;
			}

			if (this.rightSlideStart >= 0L) {
				this.rightSlideStart += paused;
			}

			if (this.comboDeadline >= 0L) {
				this.comboDeadline += paused;
			}

			if (GameScreen2.shakeTimer >= 0L) {
				GameScreen2.shakeTimer += paused;
			}

			if (this.pulseUntil >= 0L) {
				this.pulseUntil += paused;
			}

			if (this.overlayStart >= 0L) {
				this.overlayStart += paused;
			}

			if (this.bossStart >= 0L) {
				this.bossStart += paused;
			}

			if (this.toasts.size > 0) {
				Object[] toast = (Object[]) this.toasts.get(0);
				toast[2] = new Integer(((Integer) toast[2]).intValue() + paused);
			}

			// After a tutorial instruction panel, play resumes with a deal and a fresh left slide.
			if (this.tutorialMode) {
				this.queueTile();
				this.leftSlideStart = this.nowMillis;
			}
		}
	}

	/**
	 * Routes one key by screenState. In the intro, 8 or -7 starts and -6 leaves. In play, the
	 * cheat pattern is checked first, then -6 pauses, 2, 1 and 5 throw the queued tile, and 8
	 * stops a reel or discards. Pause and results share the menu handling: 1 and 6 move the
	 * cursor, and 8, -6 and -7 select or go back.
	 */
	public final void handleKey(int key) throws Exception {
		if (this.screenState == 0) {
			if (key == 8 || key == -7) {
				++this.subState;
				return;
			}

			if (key == -6) {
				this.screenState = 7;
				this.exitCode = 4;
				return;
			}
		} else if (this.screenState != 4 && this.screenState != 5) {
			if (this.screenState == 1) {
				// A key that does not complete the pattern is still handled below.
				if (this.checkPattern(key)) {
					return;
				}

				if (key == -6) {
					this.inputReady = true;
					this.pauseGame(System.currentTimeMillis());
					return;
				}

				// Keys 2, 1 and 5 throw the queued tile at reels 0, 1 and 2. tile.id carries the
				// target reel until the tile lands.
				if (this.queued.size > 0 && (key == 2 || key == 1 || key == 5)) {
					if (key == 2) {
						this.targetReel = 0;
						if (this.mainActor.currentAction != 5 && this.mainActor.currentAction != 5) {
							this.mainActor.setAction(1, true);
						}
					} else if (key == 1) {
						this.targetReel = 1;
						if (this.mainActor.currentAction != 5 && this.mainActor.currentAction != 5) {
							this.mainActor.setAction(3, true);
						}
					} else if (key == 5) {
						this.targetReel = 2;
						if (this.mainActor.currentAction != 5 && this.mainActor.currentAction != 5) {
							this.mainActor.setAction(2, true);
						}
					}

					// A throw clears the discard streak and both alerts, and arms the next side
					// attack.
					this.discards = 0;
					this.attackArmed = true;
					this.leftAlert = false;
					this.rightAlert = false;
					Animation tile = (Animation) this.queued.get(0);
					tile.id = this.targetReel;
					// The tile flies to its reel's x (91 + 27*reel) at y 41, where update lands
					// it.
					tile.moveTo(91 + this.targetReel * 27, 41, 3);
					this.dropping.add(tile);
					this.queued.remove(0);
					this.addEffect(this.tileCard, 2, tile.x, tile.y, 1, 1);
				}

				// Key 8 has two roles. While the reels spin with nothing queued it stops the next
				// spinning reel. Otherwise it discards the queued tile, at most three times in a
				// row.
				if (key == 8 && this.screenState == 1) {
					if (this.reelsSpinning && this.queued.size == 0) {
						this.setTileFace(this.reelTiles[this.stopIndex], this.reelTiles[this.stopIndex].frame);
						this.lastMoveAt = this.nowMillis;
						++this.stopIndex;
						if (this.stopIndex >= 3) {
							this.reelsSpinning = false;
							this.discards = 0;
							this.attackCharge = 3;
							this.resolveRound();
							this.lastEvent = 5;
							this.queueTile();
							return;
						}
					} else if (this.queued.size > 0 && this.discards < 3) {
						this.lastEvent = 4;
						++this.discards;
						this.spawnBudget = 1;
						if (this.mainActor.currentAction != 5 && this.mainActor.currentAction != 5) {
							this.mainActor.setAction(4, true);
						}

						Animation tile = (Animation) this.queued.get(0);
						tile.id = -1;
						// A discarded tile still right of center flies to leftActor, otherwise to
						// rightActor. On landing, update sets rightAlert if the tile is left of
						// 120 and leftAlert otherwise.
						if (tile.x > 120) {
							tile.moveTo(this.leftActor.drawX, this.leftActor.drawY - 32, 4);
						} else {
							tile.moveTo(this.rightActor.drawX, this.rightActor.drawY - 38, 4);
						}

						this.dropping.add(tile);
						this.queued.remove(0);
						this.addEffect(this.tileCard, 2, tile.x, tile.y, 1, 1);
						// No tile is dealt after the third discard, because the reels spin when
						// that tile lands.
						if (this.discards < 3) {
							this.queueTile();
						}
					}
				}
			}
		} else {
			int optionCount = 0;
			boolean redraw = false;
			// The confirm pages and the results screen have two options, and the main pause page
			// has four.
			if (this.screenState != 5 && this.subState != 1 && this.subState != 2) {
				if (this.subState == 0) {
					optionCount = 4;
				}
			} else {
				optionCount = 2;
			}

			if (key == 1 && this.inputReady) {
				--this.cursor;
				if (this.cursor < 0) {
					this.cursor = optionCount - 1;
				}

				return;
			}

			if (key == 6 && this.inputReady) {
				++this.cursor;
				if (this.cursor >= optionCount) {
					this.cursor = 0;
				}

				return;
			}

			if (key == 8 || key == -6 || key == -7) {
				if (this.screenState == 5 && key != -6 && key != -7) {
					// On the results screen, cursor 0 after a loss or a hard run retries. Any
					// other choice leaves.
					if (this.exitCode > 1 && this.cursor == 0) {
						this.resetGame();
					} else {
						GameScreen2.stopSound();
						this.screenState = 7;
					}
				} else if (this.subState == 4) {
					if (key != 8 && key != -7) {
						if (key == -6) {
							this.subState = 0;
							this.inputReady = true;
							redraw = true;
							GameScreen2.stopSound();
						}
					} else {
						this.resumeGame();
						this.instructionsOpen = false;
					}
				} else if (this.subState == 0) {
					// -6 on the main pause page closes the goal screen opened by option 1 and
					// turns input back on.
					if (key == -6) {
						this.retryFlag = true;
						this.inputReady = true;
						this.retryFlag = false;
						redraw = true;
					} else if (this.cursor != 0 && this.inputReady) {
						// Option 1 paints the briefing (goal list or hard/tutorial panel) with the
						// footer over the pause, and locks menu input until -6.
						if (this.cursor == 1) {
							this.retryFlag = true;
							this.inputReady = false;
							if (!this.hardMode && !this.tutorialMode) {
								this.paint(1088);
								return;
							}

							this.paint(1152);
							return;
						}

						if (this.cursor == 2) {
							this.subState = 1;
							this.cursor = 0;
							redraw = true;
						} else if (this.cursor == 3) {
							this.subState = 2;
							this.cursor = 0;
							redraw = true;
						}
					} else if (this.inputReady) {
						// Option 0 resumes, or first shows the tutorial instructions when a step's
						// panel is pending.
						if (this.instructionsOpen) {
							this.inputReady = false;
							this.subState = 4;
							redraw = true;
							GameScreen2.startKeySound(this.musicKey, true);
						} else {
							this.resumeGame();
						}
					}
				} else if (this.subState == 1) {
					// On a confirm page, cursor 0 returns to the main page with the cursor on the
					// option that opened it. Cursor 1 retries on page 1, or quits with exitCode 3
					// on page 2.
					if (this.cursor == 0) {
						this.subState = 0;
						this.cursor = 2;
					} else {
						this.resetGame();
					}
				} else if (this.subState == 2) {
					if (this.cursor == 0) {
						this.subState = 0;
						this.cursor = 3;
					} else {
						this.screenState = 7;
						this.exitCode = 3;
					}
				}

				if (redraw && this.screenState == 4) {
					this.redrawFlags = 38711;
					return;
				}

				if (redraw && this.screenState == 5) {
					this.redrawFlags |= 8192;
					return;
				}
			}
		}
	}

	/**
	 * Advances one frame and returns exitCode. The intro waits for the start key. Play deals,
	 * lands and scores tiles, checks goals, and runs the boss and tutorial sequences, the clock
	 * and the overlays. The end states lead to results after 5000 ms. Everything that changed is
	 * painted once at the end.
	 */
	public final int update() throws Exception {
		if (this.screenState != 4) {
			this.nowMillis = System.currentTimeMillis();
		}

		// On the intro's first frame the briefing is requested: bit 128 in hard mode or 64
		// otherwise, plus the footer. Once subState passes 0, play starts, and the tutorial
		// advances it by itself. startMillis follows the intro, so the round clock starts with
		// play.
		if (this.screenState == 0) {
			if (this.subState < 0) {
				if (!this.tutorialMode) {
					if (this.hardMode) {
						this.redrawFlags = 128;
					} else {
						this.redrawFlags = 64;
					}

					this.redrawFlags |= 1024;
				}

				this.subState = 0;
			} else if (this.subState > 0) {
				GameScreen2.startKeySound(this.musicKey, true);
				this.subState = 0;
				// applyGauge(0, 0) only refreshes tier and the crowd size.
				this.applyGauge(0, 0);
				this.screenState = 1;

				for (int i = 0; i < 3; ++i) {
					this.reelTiles[i].id = -1;
					this.reelTiles[i].frame = 0;
					this.reelTiles[i].visible = false;
				}

				if (this.tutorialMode) {
					this.subState = 0;
					this.nextStepAt = this.nowMillis + 2000L;
				}

				this.redrawFlags |= 5951;
			} else if (this.tutorialMode) {
				++this.subState;
			}

			this.startMillis = this.nowMillis;
		} else if (this.screenState == 1) {
			// The first deal waits 3000 ms after play starts. Later deals come from slides,
			// landings, misses and discards.
			if (this.dealRequested && this.nowMillis - this.startMillis >= 3000L) {
				this.queueTile();
			}

			if (this.overlayState < 0) {
				if (!this.hardMode && !this.tutorialMode) {
					boolean allDone = true;

					// Goals are checked on each frame. Kinds 4 and 3 copy scoreValue and bestCombo
					// into their count, and a count at its limit completes the goal with a toast,
					// a flash and the panel sliding out.
					for (int i = 0; i < this.slotTotal; ++i) {
						if (!this.slotDone[i]) {
							int textIndex = 0;
							if (this.slotKinds[i] == 4) {
								textIndex = 29;
								this.slotCounts[i] = this.scoreValue;
							} else if (this.slotKinds[i] == 3) {
								textIndex = 11;
								this.slotCounts[i] = this.bestCombo;
							}

							if (this.slotCounts[i] >= this.slotLimits[i]) {
								this.slotCounts[i] = this.slotLimits[i];
								if (this.slotKinds[i] == 1) {
									textIndex = 30;
								} else if (this.slotKinds[i] == 0) {
									textIndex = 31;
								} else if (this.slotKinds[i] == 2) {
									textIndex = 32;
								}

								this.addToast(this.strings[textIndex] + this.strings[52], 201, 65, 2500, true);
								this.slotDone[i] = true;
								this.flashSlot = i;
								this.flashEnd = this.nowMillis + 3000L;
								this.slotFlash = true;
								this.goalPanelTargetY[i] = 302;
								this.goalPanelSteps[i] = 10;
							} else if (this.slotCounts[i] < this.slotLimits[i]) {
								allDone = false;
							}
						}
					}

					if (allDone && !this.goalsDone) {
						this.goalsDone = true;
						// The message appears only if the boss cannot start yet (progress under
						// 90, or gaugeA under 100 in boss mode) and the box is hidden.
						if ((!this.bossMode && this.progress < 90 || this.bossMode && this.gaugeA < 100) && this.messageY > 300) {
							if (this.bossMode) {
								this.messageText = this.strings[50];
							} else {
								this.messageText = this.strings[49];
							}

							this.messageWidth = MainCanvas.font.stringWidth(this.messageText) + 4;
							this.messageY = 302;
							this.messageTargetY = 279;
							this.messageSteps = 10;
						}

						if (this.bossMode && this.slotDone[3] && this.gaugeA >= 100) {
							this.applyGauge(0, 0);
						}
					} else if (!allDone) {
						this.goalsDone = false;
					}
				}

				// This reminder is added again on every frame of each tenth second. Clearing the
				// list first keeps a single copy.
				if (!this.hardMode
						&& !this.tutorialMode
						&& this.goalsDone
						&& this.bossPhase < 0
						&& this.progress < 90
						&& this.secondsLeft > 10
						&& this.secondsLeft % 10 == 0) {
					this.toasts.clear();
					this.addToast(this.strings[13], 122, 107, 1000, false);
				}

				// The boss trigger freezes the combo time left and empties the gauges. The
				// sequence itself starts once no toasts remain.
				if (!this.hardMode
						&& !this.tutorialMode
						&& this.goalsDone
						&& this.bossPhase < 0
						&& this.progress >= 90) {
					this.bossPhase = 0;
					this.comboRemaining = this.comboDeadline - this.nowMillis;
					this.gaugeA = 0;
					this.gaugeB = 0;
					this.gaugeC = 0;
					this.bossMode = true;
					this.bossWait = false;
				}

				if (this.leftSlideStart > 0L) {
					// For example, 400 ms into a slide gives 27 - 400*27/800 = 14 px. When the
					// slide ends and nothing is queued, the lane now in turn deals.
					this.leftSlide = 27 - (int) (this.nowMillis - this.leftSlideStart) * 27 / 800;
					if (this.nowMillis - this.leftSlideStart >= 800L) {
						this.leftSlideStart = -1L;
						this.leftSlide = 0;
						if (this.leftTurn && this.queued.size == 0) {
							this.queueTile();
						}
					}
				}

				if (this.rightSlideStart > 0L) {
					this.rightSlide = 27 - (int) (this.nowMillis - this.rightSlideStart) * 27 / 800;
					if (this.nowMillis - this.rightSlideStart >= 800L) {
						this.rightSlideStart = -1L;
						this.rightSlide = 0;
						if (!this.leftTurn && this.queued.size == 0) {
							this.queueTile();
						}
					}
				}

				if (this.bossMode) {
					// Phase 0 becomes phase 1 once the toasts are gone. The side previews slide
					// in, slot 3 joins the goals and the combo is cleared.
					if (this.bossPhase == 0 && this.toasts.size == 0) {
						this.bossMode = true;
						this.goalsDone = false;
						this.bossPhase = 1;
						this.phaseText = this.strings[58] + this.secondsLeft * 1250 + " " + this.strings[21];
						this.phaseSub = this.strings[57];
						this.bossStart = this.nowMillis;
						this.slotTotal = 4;
						this.flashSlot = -1;
						this.flashEnd = -1L;
						this.gaugeLeft.moveTo(0, this.gaugeLeft.y, 10);
						this.gaugeRight.moveTo(240 - this.gaugeRight.frameWidth, this.gaugeRight.y, 10);
						this.comboCount = 0;
						this.comboDeadline = -1L;
						this.comboRemaining = -1L;
						this.gaugeA = 100;
						this.gaugeB = 100;
						this.gaugeC = 0;
						this.attackArmed = true;
						this.drop();
						this.redrawFlags = 5951;
					} else if (this.bossPhase == 1) {
						// Each frame turns 2 seconds into 2500 points, the 1250 per second
						// promised in phaseText, so 40 seconds take 20 frames and give 50000. An
						// odd count ends at -1, which ends the phase at once. Otherwise the panel
						// stays until 3000 ms after bossStart.
						if (this.secondsLeft > 0) {
							this.secondsLeft -= 2;
							this.pendingScore += 2500;
							this.redrawFlags |= 256;
						} else if (this.nowMillis - this.bossStart >= 3000L || this.secondsLeft < 0) {
							this.secondsLeft = 0;
							this.bossPhase = 2;
							this.bossStart = this.nowMillis;
							this.redrawFlags |= 5951;
							this.goalPanelY[3] = 302;
							this.goalPanelTargetY[3] = 279;
							this.goalPanelSteps[3] = 10;
						}
					} else if (this.bossPhase == 2) {
						// Gauges A and B sweep up, down, up and down in 1250 ms quarters. For
						// example, at 1500 ms the fill is 20 on the way down, giving 80. After
						// 5000 ms boss play starts with cleared gauges and a deal.
						int elapsed = (int) (this.nowMillis - this.bossStart);
						int fill = elapsed % 1250 * 100 / 1250;
						if (elapsed <= 1250 || elapsed >= 2500 && elapsed <= 3750) {
							this.gaugeA = fill;
						} else {
							this.gaugeA = 100 - fill;
						}

						this.gaugeB = this.gaugeA;
						if (this.nowMillis - this.bossStart > 5000L) {
							this.gaugeA = 0;
							this.gaugeB = 0;
							this.gaugeC = 0;
							this.discards = 0;
							this.flashSlot = -1;
							this.flashEnd = -1L;
							this.bossStart = -1L;
							this.bossPhase = 3;
							this.queueTile();
						}
					}
				}

				// Tutorial step runner. When the script of expected lastEvent codes is empty and
				// nextStepAt has passed, the board for step subState is laid out from cellRules and
				// the step's script is filled. The instruction panel is then shown through
				// pauseGame with subState 4.
				if (this.tutorialMode) {
					if (this.script.size == 0 && this.nowMillis >= this.nextStepAt) {
						this.progress = 60;
						this.gaugeC = 0;
						this.gaugeB = 0;
						this.gaugeA = 0;
						this.spawnBudget = 1;
						this.discards = 0;
						this.startMillis = this.nowMillis;
						this.topRowOnly = false;
						this.dealRequested = false;
						this.discards = 0;
						this.comboCount = 0;
						this.comboDeadline = -1L;
						this.comboRemaining = -1L;
						GameScreen2.shakeTimer = -1L;
						this.pulseUntil = -1L;
						this.leftTurn = true;
						this.mainActor.setAction(0, true);
						this.leftLane.clear();
						this.rightLane.clear();
						this.effects.clear();
						this.queued.clear();

						// cellRules[step] lists the left and right lane faces alternately in
						// entries 0 to 5 and the reel faces in entries 6 to 8. A reel entry of -2
						// leaves that reel as it is.
						for (int i = 0; i < 3; ++i) {
							Animation leftTile = new Animation(this.tileSheet, 16);
							this.setTileFace(leftTile, cellRules[this.subState][i * 2]);
							this.leftLane.add(leftTile);
							Animation rightTile = new Animation(this.tileSheet, 16);
							this.setTileFace(rightTile, cellRules[this.subState][i * 2 + 1]);
							this.rightLane.add(rightTile);
							if (cellRules[this.subState][6 + i] != -2) {
								this.setTileFace(this.reelTiles[i], cellRules[this.subState][6 + i]);
							}
						}

						int titleIndex = 0;
						int textIndex = 0;
						if (this.subState == 0) {
							titleIndex = 73;
							textIndex = 74;
							this.script.add(new Integer(3));
							this.script.add(new Integer(3));
							this.script.add(new Integer(10));
						} else if (this.subState == 4) {
							titleIndex = 86;
							textIndex = 75;
							this.script.add(new Integer(4));
						} else if (this.subState == 5) {
							titleIndex = 87;
							textIndex = 76;
							this.script.add(new Integer(4));
							this.script.add(new Integer(4));
							this.script.add(new Integer(4));
							this.script.add(new Integer(5));
						} else if (this.subState == 1) {
							titleIndex = 88;
							textIndex = 77;
							this.script.add(new Integer(17));
						} else if (this.subState == 2) {
							titleIndex = 89;
							textIndex = 78;
							this.script.add(new Integer(18));
						} else if (this.subState == 3) {
							titleIndex = 90;
							textIndex = 79;
							this.script.add(new Integer(19));
						} else if (this.subState == 6) {
							titleIndex = 91;
							textIndex = 80;
							this.script.add(new Integer(15));
							this.script.add(new Integer(15));
							this.script.add(new Integer(15));
							this.script.add(new Integer(15));
							this.script.add(new Integer(15));
							this.script.add(new Integer(15));
							this.script.add(new Integer(15));
							this.script.add(new Integer(15));
							this.script.add(new Integer(15));
						} else if (this.subState == 7) {
							this.topRowOnly = true;
							titleIndex = 92;
							textIndex = 81;

							for (int i = 0; i < 10; ++i) {
								this.script.add(new Integer(16));
							}

							this.script.add(new Integer(9));
						} else if (this.subState == 8) {
							titleIndex = 93;
							textIndex = 82;
							// Steps 8 and 9 start a right-side attack at once by filling gaugeC
							// with no charge left. Step 8 waits for the hit (7), and step 9 waits
							// for a blocking set (6).
							this.attackArmed = true;
							this.gaugeC = 100;
							this.attackCharge = 0;
							this.trySideAttack(false);
							this.script.add(new Integer(7));
						} else if (this.subState == 9) {
							titleIndex = 94;
							textIndex = 83;
							this.attackArmed = true;
							this.gaugeC = 100;
							this.attackCharge = 0;
							this.trySideAttack(false);
							this.script.add(new Integer(6));
						} else if (this.subState == 10) {
							// Step 10 arms the drop sequence and waits for a scoring set.
							this.dropReady = true;
							this.bossWait = true;
							titleIndex = 95;
							textIndex = 84;
							this.script.add(new Integer(16));
						} else if (this.subState == 11) {
							// Step 11 leaves the tutorial with exitCode 4.
							titleIndex = 96;
							textIndex = 85;
							this.screenState = 7;
							this.scoreValue = 0;
							this.exitCode = 4;
						}

						if (titleIndex != 0) {
							// A repeated step (firstTry false) shows strings[72] as its title
							// instead of the step's own.
							if (!this.firstTry) {
								this.bannerTop = this.strings[72];
							} else {
								this.bannerTop = this.strings[titleIndex];
							}

							this.bannerBottom = this.strings[textIndex];
						}

						this.inputReady = false;
						this.firstTry = false;
						this.lastEvent = -1;
						// Steps 8, 10 and 11 deal nothing themselves.
						if (this.subState != 11 && this.subState != 8 && this.subState != 10) {
							this.dealRequested = true;
							this.queueTile();
						}

						// pauseGame stores the step in prevSub. subState 4 then shows the
						// instruction panel, and resuming restores the step.
						this.pauseGame(this.nowMillis);
						this.subState = 4;
						this.instructionsOpen = true;
					} else if (this.nowMillis >= this.nextStepAt) {
						int expected;
						// The head of the script is the lastEvent the step waits for. A landing
						// (0 to 2) or a discard (4) counts as 3 when 3 is expected. For 10 and 16,
						// any scoring set (17 and above) counts, and for 15 any event counts. For
						// other expectations above 4, a landing or discard is dropped and a new
						// tile is dealt.
						if ((expected = ((Integer) this.script.get(0)).intValue()) == 3 && this.lastEvent >= 0 && this.lastEvent <= 4) {
							this.lastEvent = 3;
						} else if (expected != 16 && expected != 10 || this.lastEvent < 17) {
							if (this.subState != 10 && expected > 4 && expected != 10 && this.lastEvent >= 0 && this.lastEvent <= 4) {
								this.lastEvent = -1;
								if (expected != 5 && this.discards < 3) {
									this.dealRequested = true;
									this.queueTile();
								}
							} else if (expected == 15 && this.lastEvent >= 0) {
								this.lastEvent = expected;
							}
						} else {
							this.lastEvent = expected;
						}

						// A match pops the script. It then either finishes the step, moving to the
						// next one after 2000 ms, or deals for the next expected event; events 5
						// and 9 need no tile. A mismatch restarts the same step after 2000 ms.
						if (this.lastEvent >= 0) {
							if (this.lastEvent == expected) {
								this.toasts.clear();
								this.addToast(this.strings[23], 201, 51, 500, false);
								this.script.remove(0);
								if (this.script.size == 0) {
									this.nextStepAt = this.nowMillis + 2000L;
									++this.subState;
									this.firstTry = true;
								} else {
									int next;
									if (!this.dropReady
											&& (next = ((Integer) this.script.get(0)).intValue()) != 5
											&& next != 9) {
										this.dealRequested = true;
										this.queueTile();
									}
								}
							} else {
								this.nextStepAt = this.nowMillis + 2000L;
								this.firstTry = false;
								this.script.clear();
							}

							this.lastEvent = -1;
						}
					}
				}
			} else if (this.nowMillis - this.overlayStart >= 4000L) {
				this.overlayStart = -1L;
				this.screenState = this.overlayState;
				this.endMillis = this.nowMillis;
				if (this.pendingScore > 0) {
					this.scoreValue += this.pendingScore;
				}

				this.redrawFlags |= 1024;

				for (int i = 0; i < 4; ++i) {
					if (this.goalPanelY[i] < 300) {
						this.goalPanelTargetY[i] = 302;
						this.goalPanelSteps[i] = 6;
					}
				}

				if (this.messageY < 300) {
					this.messageTargetY = 302;
					this.messageSteps = 6;
				}
			}
		} else if (this.screenState == 2 || this.screenState == 3) {
			// The main actor idles in action 7 after a win and action 8 after a loss.
			this.mainActor.defaultAction = this.screenState == 2 ? 7 : 8;
			this.comboDeadline = -1L;
			// Five seconds after the end, the results are compared with the stored records. Hard
			// runs use slot 5 + levelIndex. Progress is saved only when a record improves.
			if (this.nowMillis - this.endMillis >= 5000L) {
				GameScreen2.stopSound();
				if (this.screenState == 2) {
					this.exitCode = 0;
				} else {
					this.exitCode = 2;
					GameScreen2.vibrate(2000);
				}

				this.newRecord = false;
				int recordSlot;
				if (this.hardMode) {
					recordSlot = 5 + this.levelIndex;
					this.exitCode = 2;
				} else {
					recordSlot = this.levelIndex;
				}

				// bestScores and bestCombos are compared separately, and a new record in either
				// one saves progress.
				if (this.scoreValue > MainCanvas.bestScores[recordSlot]) {
					MainCanvas.bestScores[recordSlot] = this.scoreValue;
					this.newRecord = true;
				}

				if (this.bestCombo > MainCanvas.bestCombos[recordSlot]) {
					MainCanvas.bestCombos[recordSlot] = this.bestCombo;
					this.newRecord = true;
				}

				if (this.newRecord) {
					MainCanvas.saveProgress();
				}

				this.redrawFlags |= 9216;
				this.cursor = 0;
				this.screenState = 5;
				GameScreen2.startKeySound('s', false);
			}
		}

		// The clock runs only during normal play with no overlay and no boss. For example, 90500
		// ms into a normal round gives (150000 - 90500)/1000 = 59 s.
		if (this.overlayState < 0 && this.bossPhase < 0 && this.screenState > 0 && this.screenState < 4) {
			int previousSeconds = this.secondsLeft;
			if (this.hardMode) {
				this.secondsLeft = (int) (this.nowMillis - this.startMillis) / 1000;
				this.elapsedSeconds = this.secondsLeft;
			} else {
				this.secondsLeft = (int) (150000L - (this.nowMillis - this.startMillis)) / 1000;
			}

			if (this.secondsLeft < 0) {
				this.secondsLeft = 0;
			}

			if (previousSeconds != this.secondsLeft && !this.bossMode) {
				if (!this.hardMode && this.secondsLeft <= 30) {
					this.blinkColor = !this.blinkColor;
				}

				this.redrawFlags |= 256;
			}

			// Time-out ends the round only outside a reel spin and the ten-combo window. In the
			// tutorial it only reports event 13.
			if (this.secondsLeft <= 0 && this.tutorialMode) {
				this.lastEvent = 13;
			} else if (this.secondsLeft <= 0
					&& !this.hardMode
					&& !this.bossMode
					&& !this.reelsSpinning
					&& this.tenComboStart < 0L) {
				this.mainActor.currentAction = 8;
				this.mainActor.frameCounter = 0;
				this.overlayState = 3;
				this.bossMode = false;
				this.overlayStart = this.nowMillis;
				this.overlayText = this.strings[66] + "|" + this.strings[68];
				this.comboDeadline = -1L;
				this.comboCount = 0;
				this.drop();
				this.redrawFlags |= 1280;
			}
		}

		++this.tick;
		// Animation, scoring and effects run in play and in both end states.
		if (this.screenState > 0 && this.screenState < 4) {
			if (!this.hardMode && !this.tutorialMode) {
				for (int i = 0; i < 4; ++i) {
					if (this.goalPanelSteps[i] > 0) {
						// Each step covers 1/goalPanelSteps of the remaining distance while
						// goalPanelSteps counts down, so the last step (goalPanelSteps 1) lands
						// exactly on the target.
						// Example: 302 to 279 over 10 steps moves -2 first and ends at 279.
						this.goalPanelY[i] += (this.goalPanelTargetY[i] - this.goalPanelY[i]) / this.goalPanelSteps[i];
						--this.goalPanelSteps[i];
					}
				}

				if (this.messageSteps > 0) {
					this.messageY += (this.messageTargetY - this.messageY) / this.messageSteps;
					--this.messageSteps;
				}

				this.redrawFlags |= 4096;
			}

			// The count badge animates while a goal flash runs, and always in hard mode, where it
			// shows bestCombo.
			if (this.flashEnd > 0L || this.hardMode) {
				this.countBadge.update();
				if (this.slotFlash) {
					this.countBadge.frame = 0;
					this.countBadge.timer = 2;
					this.slotFlash = false;
				}

				if (this.flashEnd < this.nowMillis) {
					this.flashEnd = -1L;
					this.flashSlot = -1;
				}

				if (!this.hardMode) {
					this.redrawFlags |= 2048;
				}
			}

			// The head toast expires after its duration. The next head gets a new shownAt, so its
			// duration counts from when it appears, and a burst toast spawns four burst icons at
			// (201 ± 13, 65 ± 13).
			if (this.toasts.size > 0) {
				Object[] toast = (Object[]) this.toasts.get(0);
				long shownAt = ((Long) toast[1]).longValue();
				int duration = ((Integer) toast[2]).intValue();
				if ((int) (this.nowMillis - shownAt) > duration) {
					this.toasts.remove(0);
					if (this.toasts.size > 0) {
						Object[] nextToast = (Object[]) this.toasts.get(0);
						if (((Boolean) nextToast[5]).booleanValue()) {
							for (int i = 0; i < 4; ++i) {
								int dx = 13;
								int dy = 13;
								if (i % 2 == 0) {
									dx = -13;
								}

								if (i <= 1) {
									dy = -13;
								}

								this.addEffect(this.burstIcon, 2, 201 + dx, 65 + dy, 1, 10);
							}
						}

						nextToast[1] = new Long(this.nowMillis);
					}
				}
			}

			// While the combo is frozen, its deadline is rebuilt each frame from comboRemaining,
			// so it stays the same distance ahead.
			if ((this.bossWait || this.bossPhase == 0) && !this.tutorialMode) {
				this.comboDeadline = this.nowMillis + this.comboRemaining;
			}

			// A lapse zeroes the combo, starts a 1200 ms shake and schedules a vibration 400 ms
			// later.
			if (this.comboDeadline >= 0L && this.comboDeadline - this.nowMillis <= 0L) {
				this.comboDeadline = -1L;
				this.comboCount = 0;
				GameScreen2.shakeTimer = this.nowMillis + 1200L;
				this.pulseUntil = this.nowMillis + 400L;
				this.lastEvent = 14;
			}

			if (this.pulseUntil >= 0L && this.pulseUntil - this.nowMillis <= 0L) {
				GameScreen2.vibrate(400);
				this.pulseUntil = -1L;
			}

			this.updateSwarm();
			this.redrawFlags |= 32;
			if (this.tenComboStart > 0L && this.nowMillis - this.tenComboStart >= 2000L) {
				this.tenComboStart = -1L;
			}

			if (this.tick % 1 == 0) {
				boolean wasCelebrating = false;
				if (this.mainActor.currentAction == 5 || this.mainActor.currentAction == 5) {
					wasCelebrating = true;
				}

				this.mainActor.advance();
				// The end of the action 5 animation is reported as event 9.
				if (wasCelebrating && this.mainActor.currentAction != 5 && this.mainActor.currentAction != 5) {
					this.lastEvent = 9;
				}

				this.leftActor.advance();
				this.rightActor.advance();
				// comboLatch drops as soon as either side actor has left action 4.
				if (this.comboLatch && (this.leftActor.currentAction != 4 || this.rightActor.currentAction != 4)) {
					this.comboLatch = false;
				}
			}

			// pendingProgress is a signed backlog that update moves into progress one point per
			// frame, so the bar animates. Example: -8 lowers progress by 1 over eight frames. Boss
			// mode leaves the backlog untouched.
			if (this.pendingProgress != 0 && !this.bossMode) {
				if (this.pendingProgress > 0) {
					if (this.pendingProgress - 1 < 0) {
						this.progress += this.pendingProgress;
						this.pendingProgress = 0;
					} else {
						++this.progress;
						--this.pendingProgress;
					}
				} else if (this.pendingProgress + 1 > 0) {
					this.progress += this.pendingProgress;
					this.pendingProgress = 0;
				} else {
					--this.progress;
					++this.pendingProgress;
				}

				// Progress is clamped to 0..100. Reaching 0 outside the tutorial starts the loss
				// overlay, with a message that depends on the mode and the rank.
				if (this.progress > 100) {
					this.progress = 100;
				} else if (this.progress <= 0) {
					this.progress = 0;
					if (this.tutorialMode) {
						this.lastEvent = 12;
					} else {
						this.pendingProgress = 0;
						this.mainActor.currentAction = 8;
						this.mainActor.frameCounter = 0;
						this.overlayState = 3;
						this.overlayStart = this.nowMillis;
						if (this.hardMode) {
							this.overlayText = this.strings[65];
						} else if (this.rankIndex == 20) {
							this.overlayText = this.strings[15] + "|" + this.strings[68];
						} else {
							this.overlayText = this.rankText + this.strings[14] + "|" + this.strings[68];
						}

						this.comboDeadline = -1L;
						this.comboCount = 0;
						this.drop();
					}
				}
			}

			// For example, progress 60 gives rank 19 and progress 30 gives rank 18.
			if (this.progress == 100) {
				this.rankIndex = 16;
			} else if (this.progress >= 90 || this.screenState == 2) {
				this.rankIndex = 17;
			} else if (this.progress >= 50) {
				this.rankIndex = 19;
			} else if (this.progress >= 25) {
				this.rankIndex = 18;
			} else {
				this.rankIndex = 20;
			}

			this.rankText = this.strings[this.rankIndex];
			if (GameScreen2.shakeTimer >= 0L) {
				this.redrawFlags |= 768;
			}

			if (this.meterSteps > 0) {
				this.meterY += (this.meterTargetY - this.meterY) / this.meterSteps;
				--this.meterSteps;
			}

			// For example, 5000 pending points show as 3357 on one frame and 1643 on the next.
			if (this.pendingScore > 0) {
				if (this.pendingScore - 3357 < 0) {
					this.scoreValue += this.pendingScore;
					this.pendingScore = 0;
				} else {
					this.pendingScore -= 3357;
					this.scoreValue += 3357;
				}

				if (this.hardMode) {
					int previousLevel = this.bonusLevel;
					// In hard mode every 10,000,000 points raises bonusLevel by 2. The meter in
					// paint shows at most 21.
					this.bonusLevel = this.scoreValue / 10000000 << 1;
					if (this.bonusLevel != previousLevel) {
						if (!this.bonusShown) {
							this.meterY = 0;
							this.meterTargetY = 30;
							this.meterSteps = 10;
							this.bonusShown = true;
						}

						this.toasts.clear();
						// The toast shows the score in millions.
						this.addToast(this.scoreValue / 1000000 + this.strings[22], 201, 58, 4000, true);
					}
				}

				this.redrawFlags |= 512;
			}

			// Each tile in flight leaves a trail effect. A thrown tile that stops on its reel
			// reports event 0 to 2, and in play it triggers resolveRound and a new deal.
			for (int i = 0; i < this.dropping.size; ++i) {
				Animation tile = (Animation) this.dropping.get(i);
				this.addEffect(this.swapIcon, 3, tile.x, tile.y, 1, 1);
				tile.update();
				// A tile with code 0 to 2 lands on that reel. A type 1 tile gets its face from
				// pickCell, so the three reels complete a set.
				if (!tile.moving) {
					if (tile.id >= 0) {
						int face = tile.frame;
						if (this.screenState == 1) {
							if (tile.id == 0) {
								this.lastEvent = 0;
							} else if (tile.id == 1) {
								this.lastEvent = 1;
							} else {
								this.lastEvent = 2;
							}

							if (tile.type == 1) {
								face = this.pickCell(this.reelTiles[tile.id == 0 ? 1 : 0].id, this.reelTiles[tile.id == 2 ? 1 : 2].id, 0);
								tile.type = 0;
							}
						}

						// setTileFace also resets the landed reel's age.
						this.setTileFace(this.reelTiles[tile.id], face);
						this.reelTiles[tile.id].y = 41;
						if (this.screenState == 1) {
							this.resolveRound();
							this.queueTile();
						}

						// Every landing ages the other occupied reels. Once a reel's state
						// exceeds 9 - difficulty, its tile is lost for 8 progress. Example: on
						// difficulty 0 a tile survives nine landings elsewhere and goes on the tenth.
						// difficulty must stay below 9, both here and for the shake divisor in paint.
						for (int reel = 0; reel < 3; ++reel) {
							if (reel != tile.id && this.reelTiles[reel].id >= 0) {
								++this.reelTiles[reel].state;
								if (this.reelTiles[reel].state > 9 - this.difficulty) {
									this.pendingProgress -= 8;
									this.addEffect(this.tileCard, 2, 91 + 27 * reel, 54, 1, 1);
									this.setTileFace(this.reelTiles[reel], -1);
								}
							}
						}
					} else if (this.screenState == 1) {
						if (this.ghostIcon != null) {
							this.addEffect(this.ghostIcon, 3, tile.x, tile.y, 0, 4);
						}

						this.addEffect(this.tileCard, 2, tile.x, tile.y, 1, 1);
						Animation lost = this.addEffect(this.tileSheet, 16, tile.x, tile.y, 0, 0);
						this.setTileFace(lost, tile.frame);
						if (tile.x < 120) {
							lost.moveTo(-20, 0, 4);
							this.rightAlert = true;
							this.rightActor.setAction(3, false);
						} else {
							lost.moveTo(260, 0, 4);
							this.leftAlert = true;
							this.leftActor.setAction(3, false);
						}

						// After the third discard lands, the reels spin. Reels whose code is 0 or
						// less get a random face first, and they stop one by one from reel 0.
						if (this.discards >= 3) {
							this.leftAlert = false;
							this.rightAlert = false;
							this.reelsSpinning = true;

							for (int reel = 0; reel < 3; ++reel) {
								if (this.reelTiles[reel].id <= 0) {
									int column = (MainCanvas.rng.nextInt() >>> 1) % this.columns;
									int row = (MainCanvas.rng.nextInt() >>> 1) % this.rows;
									this.setTileFace(this.reelTiles[reel], column + row * 4);
								}
							}

							this.leftActor.setAction(2, false);
							this.rightActor.setAction(2, false);
							this.stopIndex = 0;
							this.lastMoveAt = this.nowMillis;
						}
					}

					this.dropping.remove(i);
					--i;
				}
			}

			if (this.screenState == 1) {
				this.gaugeLeft.update();
				this.gaugeRight.update();
				// Once the queue is empty, a pending drop flies four pieces from each actor into
				// (120, 84) at staggered delays. The card (state 2) and the hidden blank
				// (state 5) serve as markers for the effects loop below.
				if (this.dropReady && this.queued.size == 0) {
					this.dropReady = false;

					for (int i = 0; i < 4; ++i) {
						int offset = (2 - i) * (this.pieceImages[0].getHeight() >> 1);
						Animation piece = this.addEffect(this.pieceImages[(MainCanvas.rng.nextInt() >>> 1) % this.pieceImages.length], 4, this.leftActor.drawX, this.leftActor.drawY - offset, 0, 0);
						piece.frame = (MainCanvas.rng.nextInt() >>> 1) % piece.frameCount;
						piece.moveTo(120, 84, 6);
						piece.timer = 3 + 3 * i;
						Animation otherPiece = this.addEffect(this.pieceImages[(MainCanvas.rng.nextInt() >>> 1) % this.pieceImages.length], 4, this.rightActor.drawX, this.rightActor.drawY - offset, 0, 0);
						otherPiece.frame = (MainCanvas.rng.nextInt() >>> 1) % otherPiece.frameCount;
						otherPiece.moveTo(120, 84, 6);
						otherPiece.timer = 3 * i;
					}

					Animation card = this.addEffect(this.tileCard, 2, 120, 84, 0, 4);
					card.state = 2;
					card.timer = 8;
					card.visible = false;
					Animation blank = this.addEffect(this.tileSheet, 16, 120, 84, 0, -255);
					blank.visible = false;
					blank.timer = 8;
					blank.firstFrame = 4;
					blank.state = 5;
				}

				// Reel spin: unstopped reels reshuffle every frame, and after each 500 ms without
				// a queued tile one more reel stops. When the third stops, the set is scored and
				// reported as event 5.
				if (this.reelsSpinning) {
					if (this.queued.size > 0) {
						this.lastMoveAt = this.nowMillis;
					} else {
						// While a reel spins only its frame changes. Stopping it applies
						// setTileFace, so its code matches the face shown.
						for (int reel = this.stopIndex; reel < 3; ++reel) {
							this.reelTiles[reel].frame = (MainCanvas.rng.nextInt() >>> 1) % this.rows * 4 + (MainCanvas.rng.nextInt() >>> 1) % this.columns;
						}

						if (this.nowMillis - this.lastMoveAt >= 500L) {
							this.setTileFace(this.reelTiles[this.stopIndex], this.reelTiles[this.stopIndex].frame);
							this.lastMoveAt = this.nowMillis;
							++this.stopIndex;
							if (this.stopIndex >= 3) {
								this.reelsSpinning = false;
								this.discards = 0;
								this.attackCharge = 3;
								this.resolveRound();
								this.lastEvent = 5;
								this.queueTile();
							}
						}
					}
				}
			}

			boolean attackInFlight = false;

			for (int i = 0; i < this.effects.size; ++i) {
				Animation effect = (Animation) this.effects.get(i);
				effect.update();
				// type -1 marks the sparks launched by trySideAttack. While any remain, the attack
				// counts as in flight.
				if (effect.type == -1) {
					attackInFlight = true;
				}

				if (!effect.looping && !effect.moving) {
					// A spark that arrives while the attack is still pending clears its reel if
					// the combo is below 2, with pieces, a shake and a vibration. It then deals if
					// the queue is empty. type is cleared either way.
					if (effect.type == -1 && this.attackPending) {
						int reel = effect.id;
						this.reelTiles[reel].type = 0;
						if (this.reelTiles[reel].id >= 0 && this.comboCount < 2) {
							this.addEffect(this.tileCard, 2, effect.x, effect.y, 1, 1).timer = 1;

							for (int j = 0; j < 4; ++j) {
								int random = MainCanvas.rng.nextInt() >>> 1;
								int dx = 20;
								int dy = 20;
								if (j % 2 == 0) {
									dx = -20;
								}

								if (j <= 1) {
									dy = -20;
								}

								Animation piece = this.addEffect(this.pieceImages[random % this.pieceImages.length], 4, effect.x, effect.y, 0, 0);
								piece.frame = random % piece.frameCount;
								piece.moveTo(effect.x + dx, effect.y + dy, 6);
							}

							this.reelTiles[reel].id = -1;
							this.reelTiles[reel].frame = 0;
							this.reelTiles[reel].type = 0;
							this.reelTiles[reel].visible = false;
							GameScreen2.shakeTimer = this.nowMillis + 1200L;
							this.pulseUntil = this.nowMillis + 400L;
							if (this.queued.size == 0) {
								this.queueTile();
							}
						}
					} else if (effect.state == 2) {
						for (int j = 0; j < this.effects.size; ++j) {
							Animation other = (Animation) this.effects.get(j);
							if (other.state == 5) {
								this.effects.remove(j);
								break;
							}
						}

						if (this.bossWait) {
							this.bossWait = false;
							Animation special = new Animation(this.tileSheet, 16);
							this.setTileFace(special, 0);
							special.type = 1;
							special.state = 0;
							special.setPosition(120, 84);
							special.moveTo(118, 68, 20);
							this.queued.add(special);
						}
					}

					if (this.effects.size > 0) {
						this.effects.remove(i);
					}

					--i;
				}
			}

			// Once no spark remains, a still-pending attack hits: event 7 and 10 progress lost. In
			// boss play the hit is a loss.
			if (!attackInFlight) {
				if (this.attackPending) {
					this.lastEvent = 7;
					this.pendingProgress -= 10;
					if (this.bossPhase == 3) {
						this.gaugeB = 100;
						this.mainActor.currentAction = 8;
						this.mainActor.frameCounter = 0;
						this.overlayState = 3;
						this.overlayStart = this.nowMillis;
						this.overlayText = this.strings[68];
						this.comboDeadline = -1L;
						this.drop();
					}
				}

				this.attackPending = false;
			}

			// A queued tile that reaches the center unthrown is a miss. It breaks the combo,
			// shakes the screen, costs 25 gaugeA and 8 progress, fills a side gauge by 20 and
			// tries the right-side attack first.
			for (int i = 0; i < this.queued.size; ++i) {
				Animation tile = (Animation) this.queued.get(i);
				tile.update();
				if (!tile.moving) {
					this.addToast(this.strings[25 + (MainCanvas.rng.nextInt() >>> 1) % 3], 201, 51, 500, false);
					this.addEffect(this.tileCard, 2, tile.x, tile.y, 1, 1);

					for (int j = 0; j < 6; ++j) {
						int random = MainCanvas.rng.nextInt() >>> 1;
						int speed = 6 + random % 6;
						int offset = 3 - j << 3;
						Animation piece = this.addEffect(this.pieceImages[random % this.pieceImages.length], 4, tile.x, tile.y, 0, 0);
						piece.frame = random % piece.frameCount;
						piece.moveTo(this.mainActor.drawX - offset, this.mainActor.drawY, speed);
					}

					this.lastEvent = 11;
					this.comboCount = 0;
					this.discards = 0;
					this.leftAlert = false;
					this.rightAlert = false;
					GameScreen2.shakeTimer = this.nowMillis + 1200L;
					this.pulseUntil = this.nowMillis + 400L;
					this.gaugeA -= 25;
					if (this.gaugeA < 0) {
						this.gaugeA = 0;
					}

					this.pendingProgress -= 8;
					this.applyGauge(20, this.sideGaugeKind);
					if (!this.trySideAttack(false)) {
						this.trySideAttack(true);
					}

					if (this.queued.size > 0) {
						this.queued.remove(i);
					}

					if (this.mainActor.currentAction != 5 && this.mainActor.currentAction != 5) {
						this.mainActor.setAction(6, true);
					}

					this.queueTile();
				}
			}

			// The reels and lanes are drawn during play, and the end states redraw the background
			// and header bits instead.
			if (this.screenState != 2 && this.screenState != 3) {
				this.redrawFlags |= 8;
			} else if (this.screenState == 2 || this.screenState == 3) {
				this.redrawFlags |= 770;
			}

			this.redrawFlags |= 22;
		} else if (this.screenState == 4) {
			// While paused, the cursor animates only when menu input is live.
			if (this.inputReady) {
				this.menuCursor.update();
				this.redrawFlags |= 32768;
			}
		} else if (this.screenState == 5) {
			this.menuCursor.update();
			this.redrawFlags |= 16384;
		}

		// paint runs once per frame with the collected bits, except in state 7.
		if (this.screenState != 7 && this.redrawFlags > 0) {
			this.paint(this.redrawFlags);
			this.redrawFlags = 0;
		}

		return this.exitCode;
	}

	// Each bit of regions selects one part of the screen to redraw.
	public final void paint(int regions) throws Exception {
		if (this.canvasGraphics == null) {
			return;
		}

		// Bit 64 redraws the background with the goal list. Bit 128 redraws it with the hard-mode or
		// tutorial panel.
		if ((regions & 64) != 0 || (regions & 128) != 0) {
			this.canvasGraphics.setClip(0, 0, 240, 300);
			this.canvasGraphics.setColor(108);
			this.canvasGraphics.fillRect(0, 0, 240, 300);
			this.canvasGraphics.setColor(0);
			if (!this.tutorialMode) {
				this.canvasGraphics.fillRect(0, 57, 240, 172);
				this.canvasGraphics.drawImage(this.panelImage, 0, 57, 20);
				this.canvasGraphics.drawImage(this.panelImage, 0, 229, 20);
			} else {
				this.canvasGraphics.fillRect(0, 47, 240, 182);
				this.canvasGraphics.drawImage(this.panelImage, 0, 47, 20);
				this.canvasGraphics.drawImage(this.panelImage, 0, 229, 20);
			}

			if ((regions & 64) != 0 && !this.tutorialMode) {
				int titleIndex;
				if (this.goalsDone) {
					titleIndex = 47;
				} else {
					titleIndex = 48;
				}

				if ((regions & 64) != 0) {
					MainCanvas.font.drawText(this.canvasGraphics, this.strings[titleIndex], 120, 24, 3);
				}

				int first;
				if (this.bossMode) {
					first = 3;
				} else {
					first = 0;
				}

				for (int i = first; i < this.slotTotal; ++i) {
					int row;
					if (this.bossMode) {
						row = 1;
					} else {
						row = i;
					}

					MainCanvas.font.drawText(this.canvasGraphics, this.slotTexts[i], 32, goalRowY[row], 4);
					if (this.slotKinds[i] != 3 && this.slotKinds[i] != 4) {
						this.drawSlotRow(this.canvasGraphics, 166, goalRowY[row] + 32, i, false);
					}

					this.canvasGraphics.setColor(16777215);
					this.canvasGraphics.drawRect(12, goalRowY[row] + 3, 10, 10);
					if (this.slotCounts[i] >= this.slotLimits[i]) {
						this.canvasGraphics.fillRect(14, goalRowY[row] + 5, 7, 7);
					}
				}

				MainCanvas.font.drawText(this.canvasGraphics, this.strings[56], 32, goalRowY[this.bossMode ? 2 : this.slotTotal], 4);
				this.canvasGraphics.setColor(16777215);
				this.canvasGraphics.drawRect(12, goalRowY[this.bossMode ? 2 : this.slotTotal] + 3, 10, 10);
			} else if ((regions & 128) != 0 && !this.tutorialMode) {
				MainCanvas.font.drawText(this.canvasGraphics, this.strings[46], 120, 150, 3);
			} else if (this.tutorialMode) {
				int wrapWidth = BitmapFont.wrapWidth;
				BitmapFont.wrapWidth = 217;
				MainCanvas.font.drawText(this.canvasGraphics, this.bannerBottom, 120, 160, 19);
				BitmapFont.wrapWidth = wrapWidth;
			}
		}

		// Bits 1 and 2 paint the background. During play this is the shaken background buffer and
		// the stage for the current tier, and bit 2 alone leaves the header row untouched. After
		// the round ends it is a black screen with the header.
		if ((regions & 1) != 0 || (regions & 2) != 0) {
			if (this.endMillis < 0L
					&& this.screenState != 2
					&& this.screenState != 3
					&& this.screenState != 5) {
				if ((regions & 1) != 0) {
					this.canvasGraphics.setClip(0, 0, 240, 300);
				} else {
					this.canvasGraphics.setClip(0, 24, 240, 276);
				}

				GameScreen2.drawShakenBuffer(this.canvasGraphics);
				this.canvasGraphics.setClip(0, 24, 240, 276);
				GameScreen2.drawStage(this.tier, this.canvasGraphics);
			} else {
				this.canvasGraphics.setClip(0, 0, 240, 300);
				this.canvasGraphics.setColor(0);
				this.canvasGraphics.fillRect(0, 0, 240, 300);
				GameScreen2.drawHeader(this.canvasGraphics, !this.bossMode);
			}
		}

		// Bits 2 or 16 paint the play layer: actors, meter, combo bar, effects, sparks, popups,
		// alerts and overlay text.
		if ((regions & 18) != 0) {
			this.canvasGraphics.setClip(0, 24, 240, 276);
			if (this.endMillis >= 0L
					|| this.screenState == 2
					|| this.screenState == 3
					|| this.screenState == 5) {
				GameScreen2.drawLines(this.canvasGraphics);
			}

			this.mainActor.draw(this.canvasGraphics);
			if (this.endMillis < 0L
					&& this.screenState != 2
					&& this.screenState != 3
					&& this.screenState != 5) {
				this.leftActor.draw(this.canvasGraphics);
				this.rightActor.draw(this.canvasGraphics);
				// Hard-mode bonus meter: 21 cells of 2 px, filled from the right. A red layer runs
				// pulse cells ahead of the green one, where pulse = |3 - tick % 5| cycles 3, 2, 1,
				// 0, 1. For example, bonusLevel 4 at tick % 5 = 0 shows 8 px of green with 6 px of
				// red beyond it.
				if (this.hardMode && (this.meterSteps > 0 || this.bonusShown)) {
					this.canvasGraphics.setClip(0, 28, 240, this.barSprite.frameHeight + 4);
					this.canvasGraphics.setColor(11392726);
					this.canvasGraphics.fillRect(183, this.meterY - 2, 46, this.barSprite.frameHeight + 4);
					this.canvasGraphics.setColor(0);
					this.canvasGraphics.fillRect(184, this.meterY - 1, 44, this.barSprite.frameHeight + 2);
					this.barSprite.image = this.greenBar;
					this.barSprite.frame = 1;
					this.canvasGraphics.setClip(0, 28, 240, this.barSprite.frameHeight + 4);
					this.canvasGraphics.clipRect(185, this.meterY, 42, this.barSprite.frameHeight);
					this.barSprite.paintAt(this.canvasGraphics, 185, this.meterY, 0);
					int filled = this.bonusLevel;
					if (filled > 21) {
						filled = 21;
					}

					this.barSprite.frame = 0;
					this.barSprite.image = this.redBar;
					int pulse = 3 - this.tick % 5;
					if (pulse < 0) {
						pulse = -pulse;
					}

					int pulsed = filled + pulse;
					if (pulsed > 21) {
						pulsed = 21;
					}

					this.canvasGraphics.setClip(0, 28, 240, this.barSprite.frameHeight + 4);
					this.canvasGraphics.clipRect(185 + (21 - pulsed) * 2, this.meterY, pulsed * 2, this.barSprite.frameHeight);
					this.barSprite.paintAt(this.canvasGraphics, 185, this.meterY, 0);
					this.barSprite.image = this.greenBar;
					this.canvasGraphics.setClip(0, 28, 240, this.barSprite.frameHeight + 4);
					this.canvasGraphics.clipRect(185 + (21 - filled) * 2, this.meterY, filled * 2, this.barSprite.frameHeight);
					this.barSprite.paintAt(this.canvasGraphics, 185, this.meterY, 0);
				}

				this.canvasGraphics.setClip(0, 24, 240, 276);
				if (this.comboCount >= 1) {
					if (this.comboDeadline >= 0L) {
						this.canvasGraphics.setColor(0);
						this.canvasGraphics.fillRoundRect(2, 51, 61, 8, 4, 4);
						this.canvasGraphics.setColor(1061194);
						this.canvasGraphics.fillRoundRect(3, 52, 59, 6, 4, 4);
						this.canvasGraphics.setColor(16776960);
						// The width scales the combo time left to 61 px, so a full comboWindows
						// interval gives 61.
						int width = (int) (this.comboDeadline - this.nowMillis) * 61 / comboWindows[this.levelIndex];
						this.canvasGraphics.fillRect(3, 52, width - 3, 5);
						this.canvasGraphics.setColor(16711680);
						this.canvasGraphics.drawRect(3, 52, width - 3, 5);
					}

					this.bodyFont.drawText(this.canvasGraphics, this.strings[11], 32, 51 - this.bodyFont.lineHeight, 1);
					this.bodyFont.drawText(this.canvasGraphics, "x" + this.comboCount, 32, 59, 1);
				}

				for (int i = 0; i < this.effects.size; ++i) {
					((Animation) this.effects.get(i)).paint(this.canvasGraphics, 3);
				}

				// While a side actor is in action 4, the two sparks swap sides every frame.
				if (this.rightActor.currentAction == 4 || this.leftActor.currentAction == 4) {
					if (this.tick % 2 == 0) {
						this.sparkLeft.setRefPixelPosition(23, 57);
						this.sparkLeft.paint(this.canvasGraphics);
						this.sparkRight.setRefPixelPosition(216, 57);
						this.sparkRight.paint(this.canvasGraphics);
					} else {
						this.sparkLeft.setRefPixelPosition(216, 57);
						this.sparkLeft.paint(this.canvasGraphics);
						this.sparkRight.setRefPixelPosition(23, 57);
						this.sparkRight.paint(this.canvasGraphics);
					}
				}
			}

			// The last ten seconds of a normal round are shown large at the center.
			if (!this.hardMode && !this.bossMode && this.secondsLeft > 0 && this.secondsLeft <= 10) {
				this.bodyFont.drawText(this.canvasGraphics, "" + this.secondsLeft, 122, 107, 3);
			}

			// A popup starting at y 123 is drawn 14 times, from 123 down to 97, and is dropped
			// once it would pass above 96.
			for (int i = 0; i < this.popups.size; ++i) {
				Object[] popup = (Object[]) this.popups.get(i);
				String text = (String) popup[0];
				int x = ((Integer) popup[1]).intValue();
				int y = ((Integer) popup[2]).intValue();
				this.titleFont.drawText(this.canvasGraphics, text, x, y, 3);
				y -= 2;
				if (y < 96) {
					this.popups.remove(i);
				} else {
					popup[2] = new Integer(y);
				}
			}

			if (this.endMillis < 0L
					&& this.screenState != 2
					&& this.screenState != 3
					&& this.screenState != 5) {
				// nextInt() % 2 gives -1, 0 or 1, so the marks tremble slightly.
				int leftDx = MainCanvas.rng.nextInt() % 2;
				int leftDy = MainCanvas.rng.nextInt() % 2;
				if (this.leftAlert || this.reelsSpinning) {
					this.symbolFont.drawText(this.canvasGraphics, "!", this.leftActor.drawX + leftDx, this.leftActor.drawY - 32 + leftDy, 3);
				}

				int rightDx = MainCanvas.rng.nextInt() % 2;
				int rightDy = MainCanvas.rng.nextInt() % 2;
				if (this.rightAlert || this.reelsSpinning) {
					rightDx += 10;
					rightDy -= 10;
					this.symbolFont.drawText(this.canvasGraphics, "!", this.rightActor.drawX + rightDx, this.rightActor.drawY - 38 + rightDy, 3);
				}
			}

			this.canvasGraphics.setClip(0, 0, 240, 300);
			// The overlay text shows while an end overlay runs and in both end states.
			if (this.overlayStart >= 0L || this.screenState == 2 || this.screenState == 3) {
				this.bodyFont.drawText(this.canvasGraphics, this.overlayText, 122, 107, 3);
			}
		}

		// For example, 125 seconds reads 02:05 after the prefix.
		if ((regions & 256) != 0) {
			if (this.secondsLeft < 0 || this.endMillis >= 0L) {
				this.secondsLeft = 0;
			}

			int minutes = this.secondsLeft / 60;
			int seconds = this.secondsLeft % 60;
			String clock = (this.blinkColor ? "C " : "c ") + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds <= 9 ? "0" : "") + seconds;
			this.canvasGraphics.setClip(0, 1, 84, 24);
			GameScreen2.drawHeader(this.canvasGraphics, !this.bossMode);
			this.smallFont.drawText(this.canvasGraphics, clock, 1, 12, 6);
		}

		// The score is capped at 9999999 and padded with _ to seven characters, so 4200 reads
		// ___4200.
		if ((regions & 512) != 0) {
			String score;
			if (this.scoreValue < 9999999) {
				score = "" + (this.scoreValue > 9999999 ? this.scoreValue % 9999999 : this.scoreValue);
			} else {
				score = "9999999";
			}

			while (score.length() < 7) {
				score = "_" + score;
			}

			this.canvasGraphics.setClip(164, 1, 76, 24);
			GameScreen2.drawHeader(this.canvasGraphics, !this.bossMode);
			this.smallFont.drawText(this.canvasGraphics, score, 240, 12, 10);
		}

		// Outside boss phases 2 and 3, the dial shows progress as a needle at 73 + angle degrees.
		// Progress 100 gives angle 0, 90 gives 12, 60 gives 12 + (3000/89)*24/100 = 19, and 0
		// gives 36.
		if ((regions & 4) != 0) {
			if (this.bossPhase != 3 && this.bossPhase != 2) {
				this.canvasGraphics.setClip(120 - (this.dialImage.getWidth() >> 1), 0, this.dialImage.getWidth(), this.dialImage.getHeight());
				GameScreen2.drawHeader(this.canvasGraphics, true);
				int angle;
				if (this.progress >= 90) {
					angle = (100 - (this.progress - 90) * 100 / 10) * 12 / 100;
				} else {
					angle = 12 + (90 - this.progress) * 100 / 89 * 24 / 100;
				}

				this.canvasGraphics.setClip(120 - (this.dialImage.getWidth() >> 1), 0, this.dialImage.getWidth(), 21);
				this.canvasGraphics.setColor(0);
				this.canvasGraphics.fillArc(0, -9, 240, 240, 73 + angle, 2);
				this.canvasGraphics.setColor(5000268);
				this.canvasGraphics.fillArc(0, -9, 240, 240, 73 + angle, 1);
				this.canvasGraphics.setClip(120 - (this.dialImage.getWidth() >> 1), 0, this.dialImage.getWidth(), this.dialImage.getHeight());
				this.canvasGraphics.drawImage(this.dialImage, 120, 0, 17);
				this.titleFont.drawText(this.canvasGraphics, this.rankText, 120, 21, 1);
			} else {
				// In boss phases 2 and 3, the header shows gaugeA on the left and the larger side
				// gauge on the right as three-row bars. Each bar is green from 75, yellow from 50
				// and red below, with its width scaled by the gauge percent.
				this.canvasGraphics.setClip(0, 1, 65, 24);
				GameScreen2.drawHeader(this.canvasGraphics, false);
				this.gaugeLeft.paint(this.canvasGraphics, 0);
				this.titleFont.drawText(this.canvasGraphics, this.gaugeA + "%", 65, 1, 8);
				int otherGauge;
				if (this.gaugeB > this.gaugeC) {
					otherGauge = this.gaugeB;
				} else {
					otherGauge = this.gaugeC;
				}

				this.canvasGraphics.setClip(175, 1, 65, 24);
				GameScreen2.drawShakenBuffer(this.canvasGraphics);
				this.gaugeRight.paint(this.canvasGraphics, 0);
				this.titleFont.drawText(this.canvasGraphics, otherGauge + "%", 175, 1, 4);

				for (int i = 0; i < 3; ++i) {
					this.canvasGraphics.setClip(65, 4, 110, 15);
					this.barSprite.frame = 1;
					this.barSprite.paintAt(this.canvasGraphics, 65, 4 + i * this.barSprite.frameHeight, 0);
					this.barSprite.paintAt(this.canvasGraphics, 120, 4 + i * this.barSprite.frameHeight, 0);
					this.barSprite.frame = 0;
					if (this.gaugeA >= 75) {
						this.barSprite.image = this.greenBar;
					} else if (this.gaugeA >= 50) {
						this.barSprite.image = this.yellowBar;
					} else {
						this.barSprite.image = this.redBar;
					}

					int leftWidth = this.barSprite.frameWidth * this.gaugeA / 100;
					this.canvasGraphics.setClip(65, 4, leftWidth, 15);
					this.barSprite.paintAt(this.canvasGraphics, 65, 4 + i * this.barSprite.frameHeight, 0);
					if (otherGauge >= 75) {
						this.barSprite.image = this.greenBar;
					} else if (otherGauge >= 50) {
						this.barSprite.image = this.yellowBar;
					} else {
						this.barSprite.image = this.redBar;
					}

					int rightWidth = this.barSprite.frameWidth * otherGauge / 100;
					this.canvasGraphics.setClip(175 - rightWidth, 4, rightWidth, 15);
					this.barSprite.paintAt(this.canvasGraphics, 120, 4 + i * this.barSprite.frameHeight, 0);
				}
			}
		}

		if ((regions & 8) != 0) {
			this.canvasGraphics.setClip(0, 24, 240, 276);

			for (int i = 0; i < 3; ++i) {
				int x = 91 + i * 27;
				int dx = 0;
				int dy = 0;
				int range;
				// The shake grows as a tile ages: range = state*3/(9 - difficulty).
				// Example: difficulty 0 with state 6 gives 2, a jitter of -1 to 1 px.
				if (this.reelTiles[i].state > 0 && (range = this.reelTiles[i].state * 3 / (9 - this.difficulty)) > 0) {
					dx = MainCanvas.rng.nextInt() % range;
					dy = MainCanvas.rng.nextInt() % range;
				}

				this.reelTiles[i].visible = this.reelTiles[i].id != -1;
				this.reelTiles[i].x = x + dx;
				this.reelTiles[i].y = 41 + dy;
				this.reelTiles[i].paint(this.canvasGraphics, 1);
			}

			this.canvasGraphics.setClip(0, 0, 240, 182);

			// Lane tiles stack 27 px apart from y 152, pushed down by the current slide offset.
			for (int i = 0; i < this.leftLane.size; ++i) {
				((Animation) this.leftLane.get(i)).paintAt(this.canvasGraphics, 61, this.leftSlide + 152 + 27 * i, 3);
			}

			for (int i = 0; i < this.rightLane.size; ++i) {
				((Animation) this.rightLane.get(i)).paintAt(this.canvasGraphics, 178, this.rightSlide + 152 + 27 * i, 3);
			}

			this.canvasGraphics.setClip(167, 142, 23, 40);
			this.canvasGraphics.drawImage(this.laneFrame, 144, 142, 20);
			this.canvasGraphics.setClip(49, 142, 23, 40);
			this.canvasGraphics.drawImage(this.laneFrame, 49, 142, 20);
			this.canvasGraphics.setClip(0, 24, 240, 276);

			for (int i = 0; i < this.queued.size; ++i) {
				Animation tile = (Animation) this.queued.get(i);
				// A type 1 tile cycles faces 1 to 15 inside four circles. Example: width 24 gives
				// ringWidth 9 and diameters 45, 36, 27 and 18. highlightRing 0 to 3 picks the
				// highlighted ring, and 4 highlights none.
				if (tile.type == 1) {
					++tile.frame;
					if (tile.frame >= 16) {
						tile.frame = 1;
					}

					int ringWidth = (tile.frameWidth + (tile.frameWidth >> 1)) / 4;
					int ringHeight = ringWidth;
					++this.highlightRing;
					if (this.highlightRing > 4) {
						this.highlightRing = 0;
					}

					for (int ring = 0; ring < 4; ++ring) {
						if (ring == this.highlightRing) {
							this.canvasGraphics.setColor(16514999);
						} else {
							this.canvasGraphics.setColor(15531560 + 16384 * ring);
						}

						int width = ringWidth + (4 - ring) * ringWidth;
						int height = ringHeight + (4 - ring) * ringHeight;
						this.canvasGraphics.fillArc(tile.x - (width >> 1), tile.y - (height >> 1), width, height, 0, 360);
					}
				}

				tile.paint(this.canvasGraphics, 3);
			}

			// x is the left edge of the 27 px slot around the target reel's center, so reel 1
			// gives 105.
			for (int i = 0; i < this.dropping.size; ++i) {
				Animation tile = (Animation) this.dropping.get(i);
				if (tile.id >= 0) {
					int x = 91 + tile.id * 27 - 13;
					this.canvasGraphics.setColor(16722689);
					this.canvasGraphics.drawRoundRect(x + 1, 41, 25, 25, 4, 4);
					this.canvasGraphics.drawRoundRect(x + 3, 43, 21, 21, 4, 4);
					this.canvasGraphics.setColor(16245637);
					this.canvasGraphics.drawRoundRect(x + 2, 42, 23, 23, 4, 4);
				}

				if (tile.type == 1) {
					++tile.frame;
					if (tile.frame >= 16) {
						tile.frame = 1;
					}
				}

				tile.paint(this.canvasGraphics, 3);
			}
		}

		// The toast is kept on screen. For example, text 100 px wide at x 201 would reach 253, so
		// x becomes 188.
		if ((regions & 18) != 0 && this.toasts.size > 0) {
			Object[] toast = (Object[]) this.toasts.get(0);
			String text = (String) toast[0];
			int x = ((Integer) toast[3]).intValue();
			int y = ((Integer) toast[4]).intValue();
			int width = this.bodyFont.stringWidth(text);
			if (x - width / 2 <= 0) {
				x = width / 2;
			}

			if (240 <= x + (width / 2 + 2)) {
				x = 240 - (width / 2 + 2);
			}

			this.bodyFont.drawText(this.canvasGraphics, text, x, y, 3);
		}

		if ((regions & 32) != 0) {
			this.canvasGraphics.setClip(0, 24, 240, 276);
			// The mascot is drawn first. Kind 2 flips between frames 6 and 7 on each paint.
			if (this.mascot.active) {
				this.mascot.sprite.paint(this.canvasGraphics, 0);
				if (this.mascot.kind == 2) {
					if (this.mascot.sprite.frame == 6) {
						this.mascot.sprite.frame = 7;
					} else {
						this.mascot.sprite.frame = 6;
					}
				}
			}

			// During play only members 6 to 11 are drawn live, because the first six are in the
			// background buffer. The end states draw all twelve.
			for (int i = this.screenState != 2 && this.screenState != 3 ? 6 : 0; i < 12; ++i) {
				Slot member = this.swarm[i];
				int x = member.sprite.x + crowdOffsetX[member.kind];
				int y = member.sprite.y + crowdOffsetY[member.kind];
				if (member.effect != null) {
					if (member.effect.type == 0) {
						member.effect.setPosition(x + 7, y + 2);
						member.effect.paint(this.canvasGraphics, 0);
					} else {
						member.effect.paint(this.canvasGraphics, 3);
					}
				}

				if (this.swarmCount > 0 && i <= this.swarmCount) {
					member.shadow.paintAt(this.canvasGraphics, x, y, 0);
				}

				member.sprite.paint(this.canvasGraphics, 0);
			}
		}

		// The flashing goal row is drawn at the bottom with a count badge, but only for goal kinds
		// that draw tiles.
		if ((regions & 2048) != 0 && this.flashSlot >= 0) {
			this.canvasGraphics.setClip(0, 0, 240, 300);
			boolean drawn = this.drawSlotRow(this.canvasGraphics, 81, 227, this.flashSlot, true);
			int x = 81 + (this.smallTile.frameWidth << 2);
			if (drawn) {
				this.countBadge.paintAt(this.canvasGraphics, x, 227, 2);
				this.titleFont.drawText(this.canvasGraphics, "x", x, 227, 3);
				this.titleFont.drawText(this.canvasGraphics, "" + this.slotCounts[this.flashSlot], x + (this.countBadge.frameWidth >> 1), 227, 3);
			}
		}

		// Status messages share the point (117, 235), so later draws cover earlier ones.
		if ((regions & 18) != 0) {
			if (this.reelsSpinning && this.queued.size == 0) {
				this.symbolFont.drawText(this.canvasGraphics, this.strings[60], 117, 235, 3);
			}

			if (this.attackPending) {
				this.symbolFont.drawText(this.canvasGraphics, this.strings[61], 117, 235, 3);
			}

			if (this.comboLatch) {
				this.symbolFont.drawText(this.canvasGraphics, this.strings[62], 117, 235, 3);
			} else if (this.mainActor.currentAction != 5 && this.mainActor.currentAction != 5) {
				if (this.nowMillis <= this.blockedUntil) {
					this.symbolFont.drawText(this.canvasGraphics, this.strings[64], 117, 235, 3);
				} else if (this.bossMode && (this.bossPhase == 1 || this.bossPhase == 2)) {
					this.symbolFont.drawText(this.canvasGraphics, this.strings[59], 117, 235, 3);
				}
			} else {
				this.symbolFont.drawText(this.canvasGraphics, this.strings[63], 117, 235, 3);
			}

			if (this.hardMode) {
				MainCanvas.font.drawText(this.canvasGraphics, this.strings[69], 141, 223, 10);
				this.countBadge.paintAt(this.canvasGraphics, 141, 223, 2);
				this.titleFont.drawText(this.canvasGraphics, "" + this.bestCombo, 141 + (this.countBadge.frameWidth >> 1), 223, 3);
			}
		}

		// Bit 4096 paints the sliding message box and the goal panels, clipped so that any part
		// below y 300 stays hidden.
		if ((regions & 4096) != 0 && !this.hardMode && !this.tutorialMode) {
			this.titleFont.charSpacing = -1;
			if ((this.goalsDone || this.messageSteps > 0) && this.messageY < 300) {
				int height = 300 - this.messageY;
				if (height < 0) {
					height = 0;
				}

				int x = 120 - (this.messageWidth >> 1);
				this.canvasGraphics.setClip(x, this.messageY, this.messageWidth, height);
				this.canvasGraphics.setColor(0);
				this.canvasGraphics.fillRect(x, this.messageY, this.messageWidth, 21);
				this.canvasGraphics.setColor(16777215);
				this.canvasGraphics.drawRect(x, this.messageY, this.messageWidth - 1, 21);
				MainCanvas.font.drawText(this.canvasGraphics, this.messageText, x + (this.messageWidth >> 1), this.messageY + 10, 3);
			}

			int first;
			if (this.bossMode) {
				first = 3;
			} else {
				first = 0;
			}

			for (int i = first; i < this.slotTotal; ++i) {
				if (this.goalPanelY[i] < 300) {
					this.canvasGraphics.setClip(goalPanelX[i], this.goalPanelY[i], goalPanelWidths[i], 300 - this.goalPanelY[i]);
					this.canvasGraphics.drawImage(this.slotImages[i], goalPanelX[i], this.goalPanelY[i], 20);
					int x = goalPanelX[i] + goalPanelWidths[i] - 3;
					int y = this.goalPanelY[i] + 10;
					String text;
					// Score goals show only the target, and the other goals show count/limit.
					if (this.slotKinds[i] == 4) {
						text = this.slotLimits[i] + this.strings[21];
					} else {
						text = this.slotCounts[i] + "/" + this.slotLimits[i];
					}

					this.titleFont.drawText(this.canvasGraphics, text, x, y, 10);
				}
			}

			this.titleFont.charSpacing = 0;
		}

		// Boss phases 1 and 2 cover the play area with a framed panel: the time bonus in phase 1
		// and the boss goal in phase 2.
		if ((regions & 18) != 0 && this.screenState != 4 && (this.bossPhase == 1 || this.bossPhase == 2)) {
			this.canvasGraphics.setClip(11, 134, 218, 87);
			this.canvasGraphics.setColor(108);
			this.canvasGraphics.fillRect(11, 134, 218, 87);
			this.canvasGraphics.setClip(0, 0, 240, 300);
			this.canvasGraphics.setColor(16777215);
			this.canvasGraphics.drawRect(11, 134, 217, 86);
			this.canvasGraphics.setColor(9211020);
			this.canvasGraphics.drawRect(12, 135, 216, 85);
			if (this.bossPhase == 1) {
				this.bodyFont.drawText(this.canvasGraphics, this.phaseText, 120, 114, 3);
				MainCanvas.font.drawText(this.canvasGraphics, this.phaseSub, 120, 177, 3);
			} else if (this.bossPhase == 2) {
				// Phase 2 sets flashSlot to the boss goal, so its row is drawn.
				this.flashSlot = 3;
				String text = this.strings[59] + " " + this.strings[12] + this.slotTexts[3];
				MainCanvas.font.drawText(this.canvasGraphics, text, 120, 163, 3);
				this.drawSlotRow(this.canvasGraphics, 93, 194, this.flashSlot, false);
			}
		}

		// Footer labels depend on the state: play, the instructions page, the pause goal screen or
		// the intro.
		if ((regions & 1024) != 0) {
			GameScreen2.drawFooter(this.canvasGraphics);
			String rightLabel = "";
			String leftLabel = "";
			if (this.screenState == 1) {
				rightLabel = this.strings[0];
			} else if (this.subState == 4) {
				rightLabel = this.strings[0];
				leftLabel = this.strings[7];
			} else if (this.screenState == 4) {
				if (this.retryFlag) {
					rightLabel = this.strings[1];
				} else {
					leftLabel = this.strings[6];
				}
			} else if (this.screenState == 0) {
				rightLabel = this.strings[1];
				leftLabel = this.strings[7];
			}

			MainCanvas.font.drawText(this.canvasGraphics, leftLabel, 4, 305, 4);
			MainCanvas.font.drawText(this.canvasGraphics, rightLabel, 236, 305, 8);
		}

		// Pause panel: a large box for the instructions and a smaller one for the menus. Menu rows
		// sit at y 91, 112, 133 and 154, and the confirm pages put their question at 91 and their
		// options at 133 and 154.
		if ((regions & 32768) != 0) {
			int panelLeft;
			int panelTop;
			int panelWidth;
			int panelHeight;
			if (this.subState == 4) {
				panelLeft = 9;
				panelTop = 49;
				panelWidth = 221;
				panelHeight = 163;
			} else {
				panelLeft = 17;
				panelTop = 70;
				panelWidth = 218;
				panelHeight = 106;
			}

			this.canvasGraphics.setClip(panelLeft, panelTop, panelWidth, panelHeight);
			this.canvasGraphics.setColor(108);
			this.canvasGraphics.fillRect(panelLeft, panelTop, panelWidth, panelHeight);
			this.canvasGraphics.setColor(16777215);
			this.canvasGraphics.drawRect(panelLeft, panelTop, panelWidth - 1, panelHeight - 1);
			this.canvasGraphics.setColor(9211020);
			this.canvasGraphics.drawRect(panelLeft + 1, panelTop + 1, panelWidth - 2, panelHeight - 2);
			if (this.inputReady && this.subState != 4) {
				this.menuCursor.x = 71 - this.menuCursor.frameWidth - 5;
				if (this.cursor == 0) {
					if (this.subState != 1 && this.subState != 2) {
						this.menuCursor.y = 91;
					} else {
						this.menuCursor.y = 133;
					}
				} else if (this.cursor == 1) {
					if (this.subState != 1 && this.subState != 2) {
						this.menuCursor.y = 112;
					} else {
						this.menuCursor.y = 154;
					}
				} else if (this.cursor == 2) {
					this.menuCursor.y = 133;
				} else {
					this.menuCursor.y = 154;
				}

				this.canvasGraphics.drawImage(this.selectionBar, this.menuCursor.x + (this.menuCursor.frameWidth >> 1), this.menuCursor.y, 6);
				this.menuCursor.paint(this.canvasGraphics, 2);
				this.cursorFrame.paintAt(this.canvasGraphics, this.menuCursor.x + (this.menuCursor.frameWidth >> 1), this.menuCursor.y, 3);
				if (this.subState == 0) {
					MainCanvas.font.drawText(this.canvasGraphics, this.strings[7], 71, 91, 6);
					MainCanvas.font.drawText(this.canvasGraphics, this.strings[9], 71, 112, 6);
					MainCanvas.font.drawText(this.canvasGraphics, this.strings[10], 71, 133, 6);
					MainCanvas.font.drawText(this.canvasGraphics, this.strings[8], 71, 154, 6);
				} else if (this.subState == 1 || this.subState == 2) {
					if (this.subState == 1) {
						MainCanvas.font.drawText(this.canvasGraphics, this.strings[2], panelLeft + (panelWidth >> 1), 91, 3);
					} else {
						MainCanvas.font.drawText(this.canvasGraphics, this.strings[3], panelLeft + (panelWidth >> 1), 91, 3);
					}

					MainCanvas.font.drawText(this.canvasGraphics, this.strings[4], 71, 133, 6);
					MainCanvas.font.drawText(this.canvasGraphics, this.strings[5], 71, 154, 6);
				}
			} else if (this.subState == 4) {
				int wrapWidth = BitmapFont.wrapWidth;
				BitmapFont.wrapWidth = panelWidth - 4;
				MainCanvas.font.drawText(this.canvasGraphics, this.bannerTop + "||" + this.bannerBottom + "||" + this.strings[53],
						panelLeft + (panelWidth >> 1), panelTop + (panelHeight >> 1), 19);
				BitmapFont.wrapWidth = wrapWidth;
			}
		}

		// The summary screen lists the goals ticked for a normal run, or time, best combo and
		// score for a hard run.
		if ((regions & 8192) != 0) {
			this.canvasGraphics.setClip(0, 0, 240, 320);
			this.canvasGraphics.setColor(108);
			this.canvasGraphics.fillRect(0, 0, 240, 320);
			if (!this.tutorialMode && !this.hardMode) {
				this.canvasGraphics.setColor(0);
				this.canvasGraphics.fillRect(0, 47, 240, 153);
				this.canvasGraphics.drawImage(this.panelImage, 0, 47, 20);
				this.canvasGraphics.drawImage(this.panelImage, 0, 200, 20);
				String result;
				// An exitCode of 0 or 1 reads as a win. Otherwise the text reports how many goals
				// were done, with separate strings for none and for one.
				if (this.exitCode <= 1) {
					result = this.strings[67] + "|" + this.strings[47];
				} else {
					int done = 0;

					for (int i = 0; i < this.slotTotal; ++i) {
						if (this.slotDone[i]) {
							++done;
						}
					}

					if (done <= 0) {
						result = this.strings[68] + "|" + this.strings[51];
					} else if (1 == done) {
						result = this.strings[68] + "|" + this.strings[55];
					} else {
						result = MainCanvas.replacePlaceholder(this.strings[68] + "|" + this.strings[54], "" + done);
					}
				}

				MainCanvas.font.drawText(this.canvasGraphics, result, 120, 24, 3);
				MainCanvas.font.drawText(this.canvasGraphics, this.strings[29] + ": " + this.scoreValue, 238, 174, 8);

				for (int i = 0; i < this.slotTotal; ++i) {
					// The boss goal row appears only if it was completed.
					if (3 != i || this.slotDone[i]) {
						MainCanvas.font.drawText(this.canvasGraphics, this.slotTexts[i], 32, summaryGoalRowY[i], 4);
						this.canvasGraphics.setColor(16777215);
						this.canvasGraphics.drawRect(12, summaryGoalRowY[i] + 3, 10, 10);
						if (this.slotDone[i]) {
							this.canvasGraphics.fillRect(14, summaryGoalRowY[i] + 5, 7, 7);
						}
					}
				}

				MainCanvas.font.drawText(this.canvasGraphics, this.strings[56], 32, summaryGoalRowY[this.slotTotal], 4);
				this.canvasGraphics.setColor(16777215);
				this.canvasGraphics.drawRect(12, summaryGoalRowY[this.slotTotal] + 3, 10, 10);
				if (this.exitCode <= 1) {
					this.canvasGraphics.fillRect(14, summaryGoalRowY[this.slotTotal] + 5, 7, 7);
				}
			} else if (this.hardMode) {
				this.canvasGraphics.setColor(0);
				this.canvasGraphics.fillRect(0, 47, 240, 153);
				this.canvasGraphics.drawImage(this.panelImage, 0, 47, 20);
				this.canvasGraphics.drawImage(this.panelImage, 0, 200, 20);
				int minutes = this.elapsedSeconds / 60;
				int seconds = this.elapsedSeconds % 60;
				String time = (minutes < 10 ? "0" : "") + minutes + ":" + (seconds <= 9 ? "0" : "") + seconds;
				this.summaryText = this.strings[70]
						+ "|"
						+ time
						+ "|"
						+ this.strings[69]
						+ "|"
						+ this.bestCombo
						+ "|"
						+ this.strings[29]
						+ ":|"
						+ this.scoreValue;
				if (this.newRecord) {
					MainCanvas.font.drawText(this.canvasGraphics, this.strings[71], 120, 19, 3);
				} else {
					MainCanvas.font.drawText(this.canvasGraphics, this.strings[65] + "!", 120, 19, 3);
				}

				MainCanvas.font.drawText(this.canvasGraphics, this.summaryText, 120, 71, 1);
			}
		}

		// After a loss or a hard run the results screen offers two choices. Otherwise it shows a
		// single prompt.
		if ((regions & 16384) != 0) {
			if (this.exitCode > 1) {
				this.canvasGraphics.setColor(108);
				this.canvasGraphics.fillRect(11, 207, 218, 68);
				this.menuCursor.x = 65 - this.menuCursor.frameWidth;
				if (this.cursor == 0) {
					this.menuCursor.y = 229;
				} else if (this.cursor == 1) {
					this.menuCursor.y = 251;
				}

				this.canvasGraphics.drawImage(this.selectionBar, this.menuCursor.x + (this.menuCursor.frameWidth >> 1), this.menuCursor.y, 6);
				this.menuCursor.paint(this.canvasGraphics, 2);
				this.cursorFrame.paintAt(this.canvasGraphics, this.menuCursor.x + (this.menuCursor.frameWidth >> 1), this.menuCursor.y, 3);
				MainCanvas.font.drawText(this.canvasGraphics, this.strings[10], 65, 229, 6);
				MainCanvas.font.drawText(this.canvasGraphics, this.strings[7], 65, 251, 6);
			} else {
				MainCanvas.font.drawText(this.canvasGraphics, this.strings[53], 120, 245, 1);
			}
		}
	}

	/**
	 * Draws the three example tiles for goal kinds 0 to 2 and returns true. Kind 3 draws the combo
	 * label and returns false, and kind 4 draws nothing. Kind 0 fixes column colorParam over rows
	 * 0 to 2, kind 1 fixes row kindParam over columns 0 to 2, and kind 2 walks the diagonal. With
	 * small set, the small strips step frameWidth - 1 px apart. Otherwise full tiles are drawn 27
	 * px apart on canvasGraphics.
	 */
	public final boolean drawSlotRow(Graphics graphics, int x, int y, int slot, boolean small) throws Exception {
		boolean drawn = false;
		int kind = this.slotKinds[slot];
		if (kind == 0 || kind == 1 || kind == 2) {
			int row = 0;
			int column = 0;
			if (kind == 0) {
				column = this.colorParam;
			} else if (kind == 1) {
				row = this.kindParam;
			}

			Animation tile = new Animation(this.tileSheet, 16);

			for (int i = 0; i < 3; ++i) {
				if (kind == 0 || kind == 2) {
					row = i;
				}

				if (kind == 1 || kind == 2) {
					column = i;
				}

				if (small) {
					this.smallTile.image = this.smallTileImages[row];
					this.smallTile.frame = column;
					this.smallTile.paintAt(graphics, x, y, 2);
					x += this.smallTile.frameWidth - 1;
				} else {
					this.setTileFace(tile, column + 4 * row);
					tile.paintAt(this.canvasGraphics, x, y, 3);
					x += 27;
				}
			}

			drawn = true;
		} else if (kind == 3) {
			this.titleFont.charSpacing = -1;
			this.titleFont.drawText(graphics, this.strings[11], x, y, 2);
			this.titleFont.charSpacing = 0;
		}

		return drawn;
	}

	/**
	 * The first swarmLimit members bob around their rest height swarmPositions[i][1]. Speed changes by dir
	 * every period + 1 frames, and dir flips at the rest height. The remaining members creep back
	 * to it at 1 px per frame.
	 */
	public final void updateSwarm() {
		int i;
		for (i = 0; i < this.swarmLimit; ++i) {
			this.swarmCurrent = this.swarm[i];
			// countdown runs from period down to -1, so speed changes once every period + 1
			// frames.
			if (--this.swarmCurrent.countdown < 0) {
				this.swarmCurrent.speed += this.swarmCurrent.dir;
				this.swarmCurrent.countdown = this.swarmCurrent.period;
			}

			this.swarmCurrent.sprite.y += this.swarmCurrent.speed;
			if (!this.swarmCurrent.lowered && this.swarmCurrent.sprite.y >= swarmPositions[i][1] && this.swarmCurrent.speed > 0) {
				this.swarmCurrent.lowered = true;
				this.swarmCurrent.dir = -1;
			} else if (this.swarmCurrent.lowered && this.swarmCurrent.sprite.y <= swarmPositions[i][1] && this.swarmCurrent.speed < 0) {
				this.swarmCurrent.lowered = false;
				this.swarmCurrent.dir = 1;
			}

			// At tier 9, a shadowed member with no effect sparks with a chance of 1 in 200 per
			// frame. The spark is a swapIcon flash (type 0), then a burstIcon (type 1), then three
			// more frames with shadow frame 5.
			if (this.tier == 9 && this.swarmCurrent.effect == null && this.swarmCount > 0 && i <= this.swarmCount && (MainCanvas.rng.nextInt() >>> 1) % 200 == 0) {
				this.swarmCurrent.effect = new Animation(this.swapIcon, 3);
				this.swarmCurrent.effect.mode = 1;
				this.swarmCurrent.effect.id = i;
				this.swarmCurrent.effect.type = 0;
				this.swarmCurrent.effect.frameDelay = 1;
				this.swarmCurrent.effect.setLoops(4);
				this.swarmCurrent.shadow.frame = 5;
			} else if (this.tier < 9) {
				this.swarmCurrent.effect = null;
				this.swarmCurrent.shadow.frame = 4;
			} else if (this.swarmCurrent.shadow.frame != 5) {
				this.swarmCurrent.effect = null;
			}

			if (this.swarmCurrent.effect != null) {
				this.swarmCurrent.effect.update();
				if (!this.swarmCurrent.effect.looping) {
					if (this.swarmCurrent.effect.type == 0) {
						int x = this.swarmCurrent.effect.x + (this.swarmCurrent.effect.frameWidth >> 1);
						int y = this.swarmCurrent.effect.y + (this.swarmCurrent.effect.frameHeight >> 1);
						this.swarmCurrent.effect = new Animation(this.burstIcon, 2);
						this.swarmCurrent.effect.setPosition(x, y);
						this.swarmCurrent.effect.mode = 1;
						this.swarmCurrent.effect.setLoops(1);
						this.swarmCurrent.effect.type = 1;
					} else if (this.swarmCurrent.effect.type == 1 && this.swarmCurrent.effect != null) {
						this.swarmCurrent.effect = null;
						this.swarmCurrent.holdTicks = 4;
					}
				}
			}

			if (this.swarmCurrent.holdTicks > 0) {
				if (--this.swarmCurrent.holdTicks == 0) {
					this.swarmCurrent.shadow.frame = 4;
				} else {
					this.swarmCurrent.shadow.frame = 5;
				}
			}
		}

		for (; i < 12; ++i) {
			if (this.swarm[i].sprite.y != swarmPositions[i][1]) {
				if (this.swarm[i].sprite.y > swarmPositions[i][1]) {
					--this.swarm[i].sprite.y;
				}

				if (this.swarm[i].sprite.y < swarmPositions[i][1]) {
					++this.swarm[i].sprite.y;
				}
			}
		}

		// At tier 3 or less, an idle mascot launches on about one frame in three from a random
		// member's rest spot. Tier 3 always picks kind 1, tier 2 picks kind 0 or 1, and tiers 1
		// and 0 pick any kind from 0 to 2.
		if (this.tier <= 3 && !this.mascot.active && MainCanvas.rng.nextInt() % 3 == 0) {
			int memberIndex = (MainCanvas.rng.nextInt() >>> 1) % 12;
			int kind = 1;
			if (this.tier == 3) {
				kind = 1;
			} else if (this.tier == 2) {
				kind = (MainCanvas.rng.nextInt() >>> 1) % 2;
			} else if (this.tier <= 1) {
				kind = (MainCanvas.rng.nextInt() >>> 1) % 3;
			}

			this.mascot.kind = kind;
			this.mascot.memberIndex = memberIndex;
			this.mascot.active = true;
			// Kind 0 starts faster, at -10, and the others start at -9.
			this.mascot.speed = -9;
			this.mascot.period = 1;
			this.mascot.countdown = 1;
			this.mascot.dir = 1;
			if (this.mascot.kind == 0) {
				this.mascot.sprite = new Animation(this.mascotSheet, 36, 3, 5);
				this.mascot.speed = -10;
			} else if (this.mascot.kind >= 2) {
				this.mascot.sprite = new Animation(this.mascotSheet, 36, 7, 8);
			} else {
				this.mascot.kind = 1;
				this.mascot.sprite = new Animation(this.mascotSheet, 36, 0, 2);
			}

			this.mascot.sprite.setPosition(swarmPositions[memberIndex][0], swarmPositions[memberIndex][1]);
		}

		// Flight: speed starts negative (upward) and grows by 1 every two frames. Kinds 0 and 1
		// choose a frame from their speed and end once they fall back within 30 px of the rest
		// height. Kind 2 drifts 2 px right per frame and ends below the rest height.
		if (this.mascot.active) {
			if (--this.mascot.countdown < 0) {
				this.mascot.countdown = this.mascot.period;
				this.mascot.speed += this.mascot.dir;
			}

			this.mascot.sprite.y += this.mascot.speed;
			if (this.mascot.kind <= 1) {
				if (this.mascot.speed >= -5) {
					if (this.mascot.speed < 5) {
						this.mascot.sprite.frame = this.mascot.sprite.firstFrame + 1;
					} else {
						this.mascot.sprite.frame = this.mascot.sprite.firstFrame + 2;
						// A kind-1 mascot falling fast near the crowd moves 4 px sideways per
						// frame, in a direction set by its x range, and not at all between x 58
						// and 127.
						if (this.mascot.kind == 1 && this.mascot.sprite.y > swarmPositions[this.mascot.memberIndex][1] - 70) {
							if (this.mascot.sprite.x < 27) {
								this.mascot.sprite.x -= 4;
							} else if (this.mascot.sprite.x >= 27 && this.mascot.sprite.x <= 57) {
								this.mascot.sprite.x += 4;
							} else if (this.mascot.sprite.x >= 128 && this.mascot.sprite.x <= 162) {
								this.mascot.sprite.x -= 4;
							} else if (this.mascot.sprite.x > 162) {
								this.mascot.sprite.x += 4;
							}
						}
					}

					if (this.mascot.sprite.y > swarmPositions[this.mascot.memberIndex][1] - 30) {
						this.mascot.active = false;
						return;
					}
				}
			} else {
				this.mascot.sprite.x += 2;
				if (this.mascot.sprite.y > swarmPositions[this.mascot.memberIndex][1]) {
					this.mascot.active = false;
				}
			}
		}
	}

	// Key sequence per level that completes every goal at once.
	private final boolean checkPattern(int key) {
		int[][] patterns = new int[][]{
				{6, 6, 6, 6, 2, 5, 6},
				{6, 6, 6, 6, 2, 2, 5, 5, 6},
				{6, 6, 6, 6, 2, 5, 2, 5, 6},
				{6, 6, 6, 6, 2, 5, 2, 2, 2, 6},
				{6, 6, 6, 6, 2, 2, 5, 5, 2, 5, 6}
		};
		if (!this.tutorialMode && !this.hardMode) {
			// Any mismatching key restarts the sequence. Tutorial and hard mode never advance it.
			if (key == patterns[this.levelIndex][this.patternIndex]) {
				++this.patternIndex;
				// Completing the pattern marks every goal done and starts the win overlay, the
				// same way a full gaugeA does in boss mode.
				if (this.patternIndex >= patterns[this.levelIndex].length) {
					this.bossMode = true;

					for (int i = 0; i < this.slotDone.length; ++i) {
						this.slotCounts[i] = this.slotLimits[i];
						this.slotDone[i] = true;
					}

					this.slotFlash = true;
					this.goalsDone = true;
					this.gaugeA = 100;
					this.mainActor.currentAction = 7;
					this.mainActor.frameCounter = 0;
					this.overlayState = 2;
					this.overlayStart = this.nowMillis;
					this.overlayText = this.strings[67];
					this.comboDeadline = -1L;
					this.comboCount = 0;
					this.drop();
					this.patternIndex = 0;
					return true;
				}
			} else {
				this.patternIndex = 0;
			}
		}

		return false;
	}

	// Motion state of one crowd member or of the mascot.
	static final class Slot {
		/**
		 * For a crowd member, its kind 0 to 3 (sprite frame and offsets). For the mascot, its jump
		 * kind 0 to 2.
		 */
		public int kind;

		/**
		 * Crowd member whose rest spot the mascot jumped from.
		 */
		public int memberIndex;

		public Animation sprite;

		public Animation shadow;

		/**
		 * Current spark effect, or null when there is none.
		 */
		public Animation effect;

		/**
		 * Frames left with shadow frame 5 after a spark.
		 */
		public int holdTicks;

		/**
		 * Frames until the next speed change.
		 */
		public int countdown;

		public int dir;

		public int speed;

		public int period;

		/**
		 * Set after passing the rest height on the way down, and cleared after passing it on the
		 * way up. It turns dir around.
		 */
		public boolean lowered;

		/**
		 * Whether the mascot is in flight.
		 */
		public boolean active;
	}
}
