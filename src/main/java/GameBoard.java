/*
 * Runs one round of a tile-matching game on a 128-pixel-wide screen. Tiles are drawn from a
 * weighted deck, queued on two sides and launched toward the centre, and the player sends each one
 * into one of three slots; each full set of three is scored by whether its tiles share a grid row
 * or column or differ in both. update() is the per-tick driver: it advances the clock, goals,
 * mood, meters, the tutorial script and every animation list, then passes the dirtyFlags mask it
 * built up to paint(), which redraws only the regions whose bits are set. keyPressed() changes
 * state between ticks, and gameState (0 intro, 1 play, 2 and 3 ending, 4 paused, 5 result, 7 exit)
 * selects which branch of both runs. The constructor reads the level tables, and start() loads
 * actors and images and then calls reset(), which creates the lists and slot sprites the other
 * methods read. Timestamps such as roundStart or comboDeadline hold -1 while not running, and
 * resume() shifts the running ones forward by the paused time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard implements Tables
{

	// ========== Field Declarations ==========

	// Level selection
	public int level;
	/**
	 * Chooses grid size, deck weights, combo time, actor sprite, music key and the high-score
	 * slot; the constructor's release loop treats it as one of four values, 0 to 3.
	 */
	public int playerType;
	/**
	 * Row into the per-level tables, set to playerType + 4 * level, so player 2 on level 1 reads
	 * row 6.
	 */
	public int levelIndex;

	// Goal slots
	public int[] slotTypes;
	/**
	 * These per-goal arrays share one index. slotTypes values mean 0 a same-column set in column
	 * colType, 1 a same-row set in row rowType, 2 a set that differs in both, 3 the best combo and
	 * 4 the total score; slotLimits holds each goal's target.
	 */
	public int[] slotLimits;
	/**
	 * Progress per goal; update() copies maxCombo or totalScore into it for types 3 and 4 and
	 * clamps it at the limit once the goal is met.
	 */
	public int[] slotCounts;
	/**
	 * Goal panels slide between y 119, which is below the 117-pixel play area and so hidden, and
	 * 105, where they show; slotPanelSteps counts the easing ticks left.
	 */
	public int[] slotPanelY;
	public int[] slotPanelTargetY;
	public int[] slotPanelSteps;
	/**
	 * A goal stops counting once filled; in the tutorial and in versus the first three start
	 * filled so that only scoring and mood matter.
	 */
	public boolean[] slotFilled;
	public String[] slotLabels;

	// Counters and indices
	public int rowType;
	/**
	 * Grid column and row that goals of type 0 and type 1 require, read from Tables.offsets for
	 * this level.
	 */
	public int colType;
	/**
	 * Number of goals in play: 3 normally and 4 once the final phase begins, where index 3 is the
	 * extra goal.
	 */
	public int slotCount;
	/**
	 * Next slot that the automatic placement fills, running from 0 to 3.
	 */
	public int placeIndex;
	/**
	 * Number of incomplete sets forgiven at the start of a round before each one costs mood and
	 * meter.
	 */
	public int graceCount;
	public int totalScore;
	/**
	 * Points earned but not yet shown; update() moves at most 3357 of them into totalScore per
	 * tick so the score counts up.
	 */
	public int pendingBonus;
	/**
	 * Slot index from 0 to 2 chosen by the last catch key.
	 */
	public int lane;
	/**
	 * Full-meter presses still needed before trySpecial fires; it is set back to 3 after each use.
	 */
	public int specialCountdown;
	/**
	 * Counts down from 150 in a normal round and counts up in versus, where elapsedSeconds mirrors
	 * it.
	 */
	public int secondsLeft;
	public int elapsedSeconds;
	/**
	 * Pending mood change that update() applies one point per tick.
	 */
	public int moodDelta;
	/**
	 * Ranges from 0 to 100; reaching 0 ends a non-tutorial round, and 90 or more with all goals
	 * met starts the final phase.
	 */
	public int mood;
	/**
	 * Percentage gauge that fills on good sets; at 100 it starts a bonus burst, or in the final
	 * phase ends the round through endState 2.
	 */
	public int feverGauge;
	/**
	 * Side meters up to 100 that arm the special attack from the right or left actor.
	 */
	public int rightMeter;
	public int leftMeter;
	/**
	 * Meter that penalties feed, 5 for the left and 6 for the right; spawnNext() swaps it with
	 * each launched tile.
	 */
	public int meterKind;
	/**
	 * Crowd drawing stage taken from mood, from 0 to 9.
	 */
	public int moodStage;
	/**
	 * Passes since the last catch; the third pass triggers automatic placement and stops further
	 * spawns.
	 */
	public int passCount;
	/**
	 * Upper bound on how many tiles may be waiting in the centre at once; it never drops below 1.
	 */
	public int spawnBudget;

	// Grid dimensions
	public int cols = 4;
	public int rows = 4;

	/**
	 * Vertical pixel offset of each side queue while it slides up after a launch, easing from 16
	 * to 0.
	 */
	public int leftQueueOffset;
	public int rightQueueOffset;
	/**
	 * Goal whose icons are shown at the bottom until highlightUntil passes, or -1 when none is.
	 */
	public int highlightSlot;
	/**
	 * Which of the rings around a bonus tile is drawn bright, cycling from 0 to 4.
	 */
	public int glowIndex = 0;
	public int labelWidth;
	public int labelY;
	/**
	 * Target and remaining easing ticks for the goals-complete banner, which rests at labelY.
	 */
	public int labelTargetY;
	public int labelSteps;
	public int barY;
	public int barTarget;
	public int barSteps;
	public int bonusLevel;
	/**
	 * Incremented once per update(); paint() uses it for the versus bar pulse.
	 */
	public int tickCount;
	/**
	 * End state to enter after the end message, 2 or 3; -1 while the round is still playing.
	 */
	public int endState;
	/**
	 * Bit mask of screen regions that paint() redraws: 1 and 2 background, 0x12 play field, 4 mood
	 * dial or meters, 8 slots and queues, 0x40 goal list, 0x80 versus intro, 0x100 timer, 0x200
	 * score, 0x400 softkeys, 0x800 goal highlight, 0x1000 goal panels, 0x2000 result page, 0x4000
	 * result menu and 0x8000 pause menu.
	 */
	public int dirtyFlags;
	public int gameState = -1;
	/**
	 * Stage of the final sequence: -1 before it, 0 waiting for messages to clear, 1 converting
	 * time to points, 2 pulsing the meters and 3 playing for the fourth goal.
	 */
	public int phase;
	public int subState;
	/**
	 * Code of the most recent game event, read by the tutorial: 0 to 2 a landing in that lane, 4 a
	 * pass, 5 automatic placement done, 6 a special answered by a set, 7 a special not answered, 9
	 * a cheer over, 10 a set completed, 11 a missed tile, 12 mood empty, 13 time over, 14 combo
	 * expired, and 17, 18 and 19 the three kinds of scoring set.
	 */
	public int lastEvent;
	/**
	 * gameState and subState as they were when pause() ran, put back by resume().
	 */
	public int savedState;
	public int savedSub;
	public int cursorIndex;
	/**
	 * Value that update() returns; it stays -1 while playing, and 0 to 4 tell the caller how the
	 * round ended or was left.
	 */
	public int exitCode;
	/**
	 * Index into strings of the current mood text, chosen from mood thresholds in update().
	 */
	public int statusLevel;
	public int comboCount;
	public int maxCombo;

	// Timing (long fields)
	public long now;
	/**
	 * Start of the round clock; while gameState is 0 update() resets it each tick, so the clock
	 * begins when play begins.
	 */
	public long roundStart;
	public long pauseStart;
	public long endStart;
	public long stepTime;
	public long highlightUntil;
	public long leftSlideStart;
	public long rightSlideStart;
	public long phaseStart;
	public long comboCheerStart;
	public long autoPlaceTime;
	public long endMessageStart;
	/**
	 * Time when the current combo lapses; update() uses it to clear comboCount and shake the
	 * screen.
	 */
	public long comboDeadline;
	/**
	 * Combo time left, saved while the bonus burst or phase 0 holds the combo timer still.
	 */
	public long comboRemaining;
	/**
	 * A full fever gauge cannot start a burst before this time, which trySpecial() sets 2500 ms
	 * ahead.
	 */
	public long specialLockUntil;
	public long bonusTextUntil;
	public long alertTime;

	// Boolean flags
	public boolean showingTutorialText;
	public boolean newRecord;
	public boolean goalsComplete;
	public boolean quitSelected;
	public boolean goalFlash;
	public boolean autoPlacing;
	public boolean bonusPending;
	public boolean bonusBurst;
	public boolean specialArmed;
	public boolean specialActive;
	public boolean celebrating;
	public boolean rightWarn;
	public boolean leftWarn;
	public boolean versus;
	public boolean stepSucceeded;
	/**
	 * Tutorial rounds run the scripted steps in update() in place of goals and the countdown.
	 */
	public boolean tutorial = GameScreen.firstRun;
	public boolean menuVisible;
	public boolean finalPhase;
	public boolean spawnAllowed;
	/**
	 * In this tutorial mode drawTile() returns only tiles from the first grid row.
	 */
	public boolean shuffleMode;
	public boolean levelBarShown;
	/**
	 * Side that launches the next tile; spawnNext() flips it after each launch.
	 */
	public boolean leftTurn;

	// Strings and text
	public String bannerText;
	public String stepTitle;
	public String hintText;
	public String phaseTitle;
	public String phaseSubtitle;
	public String resultText;
	public String summaryText;
	public String moodText;
	/**
	 * Key passed to playMusic, taken from a fixed string by player type.
	 */
	public char musicKey;

	/**
	 * Off-screen buffer that paint() draws into; paint() does nothing while it is null.
	 */
	public Graphics screen = GameScreen.bufferGraphics;

	// Animation fields
	public Animation countIcon;
	public Animation menuCursor;
	public Animation menuIcon;
	public Animation goalSymbol;
	public Animation leftGauge;
	public Animation rightGauge;
	/**
	 * The three centre slots at x 48, 64 and 80; a code of -1 marks an empty slot, and counter
	 * counts landings in other slots for the decay rule.
	 */
	public Animation[] slotSprites = new Animation[3];
	public Animation meterBar;

	// Containers
	public ObjectList flyingTiles;
	/**
	 * Boxed tile ids repeated by their level weights; drawTile() takes from its front half and
	 * puts the tile back at the end.
	 */
	public ObjectList deck;
	public ObjectList effects;
	/**
	 * Tiles launched toward the centre and not yet caught or passed; a tile that stops moving here
	 * counts as missed.
	 */
	public ObjectList pendingTiles;
	public ObjectList leftQueue;
	public ObjectList rightQueue;
	/**
	 * Tutorial event codes still expected in the current step, in order.
	 */
	public ObjectList sequence;
	/**
	 * Rising score popups, each an array of text, x and y.
	 */
	public ObjectList floatTexts;
	/**
	 * Queue of centre messages, each an array of text, start time, duration in ms, x, y and
	 * sparkle flag; only the head is shown.
	 */
	public ObjectList messages;

	// Images
	public Image moodDial;
	public Image markerImage;
	public Image menuBackground;
	public Image[] symbolFrames;
	public Image[] slotBars;
	public Image panelImage;
	public Image greenBar;
	public Image yellowBar;
	public Image redBar;
	public Image starImage;
	public Image specialImage;
	public Image tileImage;
	public Image sideImage;
	public Image debrisImage;
	public Image hitImage;
	public Image burstImage;
	public Image sparkleImage;

	// Characters (references to shared static Animation2 objects)
	public Animation2 mainActor = GameScreen.bannerSprite;
	public Animation2 rightActor = GameScreen.rightSprite;
	public Animation2 leftActor = GameScreen.leftSprite;

	// Fonts
	public BitmapFont timeFont;
	public BitmapFont bodyFont;
	public BitmapFont labelFont;
	public BitmapFont titleFont;

	/**
	 * Shared text table that every label and message indexes by number.
	 */
	public String[] strings = GameScreen.menuTexts;

	// Position in the key sequence checked by checkCheat
	private int cheatStep = 0;

	// ========== Constructors ==========

	/**
	 * Default constructor.
	 */
	public GameBoard()
	{
	}

	/**
	 * Main constructor for GameBoard.
	 *
	 * @param type    player type index (0-3)
	 * @param lvl     level number
	 * @param vs      versus mode flag
	 * @throws Exception if resource loading fails
	 */
	public GameBoard(int type, int lvl, boolean vs)
	throws Exception
	{
		this.versus = vs;
		this.playerType = type;
		this.level = lvl;
		// Worked example: type 1 on level 2 reads table row 1 + 8 = 9.
		this.levelIndex = type + 4 * lvl;

		// Release the other players' images
		for(int i = 0; i < 4; i++)
		{
			// Only this player's own chunk among 7 to 10 is kept.
			if(i != type)
				GameRenderer.releaseChunk(7 + i);
		}

		for(int i = 0; i < 5; i++)
			GameRenderer.releaseChunk(i);

		GameRenderer.releaseChunk(4);

		// Grid size by player type: 0 plays 3 by 3, 1 plays 3 columns by 4 rows, 2 plays 4 columns
		// by 3 rows, and 3 keeps 4 by 4.
		if(type == 0 || type == 1)
			this.cols = 3;
		if(type == 0 || type == 2)
			this.rows = 3;

		// Four entries hold the three normal goals plus the fourth goal that only the final phase
		// uses.
		this.slotCounts = new int[4];
		this.slotFilled = new boolean[4];
		this.slotLabels = new String[4];
		// These are the table rows themselves rather than copies, so writing into slotTypes or
		// slotLimits would change the tables for later rounds.
		this.slotTypes = Tables.patterns[levelIndex];
		this.slotLimits = Tables.settings[levelIndex];

		// The tutorial marks its three goals as done with blank labels, so the goal checks in
		// update() never count them.
		if(tutorial)
		{
			for(int i = 0; i < 3; i++)
			{
				this.slotFilled[i] = true;
				this.slotLabels[i] = "";
			}
			this.hintText = strings[73];
		} else
		{
			this.goalsComplete = false;
			this.rowType = Tables.offsets[levelIndex][0];
			this.colType = Tables.offsets[levelIndex][1];
			// Each label is a format string picked by goal type; types 0 and 1 share index 42 and
			// then get the grid column or row name appended.
			for(int i = 0; i < 4; i++)
			{
				int nameIdx = 0;
				if(this.slotTypes[i] == 1 || this.slotTypes[i] == 0)
					nameIdx = 42;
				else
				if(this.slotTypes[i] == 3)
					nameIdx = 43;
				else
				if(this.slotTypes[i] == 2)
					nameIdx = 44;
				else
				if(this.slotTypes[i] == 4)
					nameIdx = 45;

				// The goal's target fills the placeholder, or an empty string when the target is 0
				// or less.
				this.slotLabels[i] = GameScreen.formatPlaceholder(strings[nameIdx], (slotLimits[i] > 0) ? "" + slotLimits[i] : "");
				if(this.slotTypes[i] == 0)
				{
					this.slotLabels[i] = this.slotLabels[i] + " " + strings[38 + colType];
				} else
				if(this.slotTypes[i] == 1)
				{
					this.slotLabels[i] = this.slotLabels[i] + " " + strings[34 + rowType];
				}
			}

		}

		// Six-pixel gradient strip drawn above and below the dark panels of the intro and result
		// screens.
		this.panelImage = Image.createImage(128, 6);
		Graphics g = this.panelImage.getGraphics();
		GameScreen.setGradientArea(0, 0, 128, 3);
		GameScreen.fillGradientVertical(g, 673707, 12247039);
		GameScreen.setGradientArea(0, 2, 128, 4);
		GameScreen.fillGradientVertical(g, 12247039, 1274832);
		this.tileImage = GameRenderer.loadImage(5);
	}

	// ========== Public Methods ==========

	public final void start()
	throws Exception
	{
		slotCount = 3;
		// The music key is the character at playerType in a fixed string, so the type must stay
		// below its length.
		musicKey = "pkgadsw".charAt(playerType);
		GameScreen.advanceLoading();
		// Actors are shared statics from GameScreen and are only built when absent; each round
		// then resets frame, idle frame, visibility, state and expression.
		if(leftActor == null)
			leftActor = new Animation2(5, 0, 0, 0);
		leftActor.frame = 0;
		leftActor.idleFrame = 0;
		leftActor.visible = true;
		leftActor.setState(0, true);
		leftActor.expression = 0;
		GameScreen.advanceLoading();
		if(rightActor == null)
			rightActor = new Animation2(6, 0, 0, 0);
		rightActor.frame = 0;
		rightActor.idleFrame = 0;
		rightActor.visible = true;
		rightActor.setState(0, true);
		rightActor.expression = 0;
		GameScreen.advanceLoading();
		if(mainActor == null)
		{
			mainActor = new Animation2(playerType, GameScreen.spriteMode, 0, 0);
			mainActor.action = 0;
			// Player type 3 carries a partner sprite at (64, 58) that is shown and reset along
			// with the main actor.
			if(playerType == 3)
			{
				mainActor.partner = new Animation2(4, GameScreen.spriteMode, 64, 58);
				mainActor.partner.visible = true;
				mainActor.partner.frame = 0;
				mainActor.partner.idleFrame = Tables.startFrames[4];
			}
		} else
		if(playerType == 3)
		{
			mainActor.partner.visible = true;
			mainActor.partner.frame = 0;
			mainActor.partner.idleFrame = Tables.startFrames[4];
		}
		GameRenderer.releaseChunk(11);
		GameRenderer.releaseChunk(7 + playerType);
		mainActor.visible = true;
		mainActor.frame = 0;
		mainActor.idleFrame = Tables.startFrames[playerType];
		GameScreen.advanceLoading();
		// Versus always loads stage 3; other modes load the stage that matches the level.
		int stage;
		if(versus)
			stage = 3;
		else
			stage = level;
		GameRenderer.loadStage(playerType, stage);
		GameScreen.advanceLoading();
		loadResources();
		GameScreen.advanceLoading();
		// Garbage collection is requested between the heavy loads to free memory before the stage
		// is built.
		System.gc();
		GameRenderer.buildStage();
		GameScreen.prepareScreen();
		System.gc();
		if(tutorial)
			sequence = new ObjectList();
		reset();
		// Runs after loadResources() and reset() because drawGoalIcons() needs goalSymbol,
		// symbolFrames and labelFont from the former.
		slotBars = new Image[4];
		for(int i = 0; i < 4; i++)
		{
			// Each goal panel is prerendered as a black box with a white border and the goal's
			// icons at (2, 6); the counter text is drawn over it each frame.
			slotBars[i] = Image.createImage(Tables.barWidths[i], 12);
			Graphics g = slotBars[i].getGraphics();
			g.setClip(0, 0, Tables.barWidths[i], 12);
			g.setColor(0);
			g.fillRect(0, 0, Tables.barWidths[i], 12);
			g.setColor(16777215);
			g.drawRect(0, 0, Tables.barWidths[i] - 1, 12);
			drawGoalIcons(g, 2, 6, i, true);
		}
		GameScreen.endLoading();
	}

	public final void reset()
	{
		// Returns every round variable to its starting value, so it runs both for a new round and
		// when the player chooses to retry.
		gameState = -1;
		subState = -1;
		mood = 60;
		graceCount = 3;
		secondsLeft = 0;
		elapsedSeconds = 0;
		feverGauge = 0;
		rightMeter = 0;
		leftMeter = 0;
		// Read again here because the final phase and the tutorial never change them, yet a retry
		// must start from the level values.
		rowType = Tables.offsets[levelIndex][0];
		colType = Tables.offsets[levelIndex][1];
		slotCount = 3;
		pendingBonus = 0;
		totalScore = 0;
		lane = 1;
		specialCountdown = 3;
		moodDelta = 0;
		meterKind = 6;
		moodStage = 4;
		passCount = 0;
		spawnBudget = 1;
		GameRenderer.shakeUntil = -1L;
		// Set back to 4 and then narrowed again below by player type, matching the constructor's
		// rule.
		cols = 4;
		rows = 4;
		leftQueueOffset = 0;
		rightQueueOffset = 0;
		tickCount = 0;
		endState = -1;
		dirtyFlags = 0;
		gameState = -1;
		lastEvent = -1;
		exitCode = -1;
		phase = -1;
		comboCount = 0;
		maxCombo = 0;
		highlightSlot = -1;
		// 119 places the banner below the visible area; labelSteps 0 keeps it there.
		labelY = 119;
		labelTargetY = 0;
		labelSteps = 0;
		barY = 0;
		barTarget = 0;
		// -1 keeps the versus bar easing idle until a bonus level change starts it.
		barSteps = -1;
		levelBarShown = false;
		bonusLevel = 0;
		// Every event timestamp returns to -1, meaning not running, so that resume() leaves it
		// alone.
		highlightUntil = -1L;
		endStart = -1L;
		stepTime = 0L;
		leftSlideStart = -1L;
		rightSlideStart = -1L;
		phaseStart = -1L;
		comboCheerStart = -1L;
		autoPlaceTime = -1L;
		endMessageStart = -1L;
		comboDeadline = -1L;
		comboRemaining = 0L;
		specialLockUntil = 0L;
		bonusTextUntil = 0L;
		alertTime = -1L;
		newRecord = false;
		autoPlacing = false;
		bonusPending = false;
		bonusBurst = false;
		specialArmed = false;
		specialActive = false;
		rightWarn = false;
		leftWarn = false;
		menuVisible = true;
		finalPhase = false;
		spawnAllowed = true;
		celebrating = false;
		leftTurn = false;
		stepSucceeded = true;
		// Fresh lists drop any tile or effect left from an earlier round.
		pendingTiles = new ObjectList();
		flyingTiles = new ObjectList();
		messages = new ObjectList();
		floatTexts = new ObjectList();
		effects = new ObjectList();
		if(tutorial)
			sequence = new ObjectList();
		System.gc();
		if(playerType == 0 || playerType == 1)
			cols = 3;
		if(playerType == 0 || playerType == 2)
			rows = 3;
		slotPanelY = new int[4];
		slotPanelTargetY = new int[4];
		slotPanelSteps = new int[4];
		// A normal round clears all four goals and hides their panels; tutorial and versus rounds
		// mark the first three as met with blank labels.
		if(!tutorial && !versus)
		{
			goalsComplete = false;
			for(int i = 0; i < 4; i++)
			{
				slotFilled[i] = false;
				slotCounts[i] = 0;
				slotPanelY[i] = 119;
				slotPanelSteps[i] = 0;
			}
		} else
		{
			for(int i = 0; i < 3; i++)
			{
				slotCounts[i] = slotLimits[i];
				slotFilled[i] = true;
				slotLabels[i] = "";
				slotPanelY[i] = 119;
				slotPanelSteps[i] = 0;
			}
			if(tutorial)
				hintText = strings[73];
			else
				hintText = "";
		}
		// Fill the deck with each tile as often as the level weights say
		deck = new ObjectList();
		for(int col = 0; col < cols; col++)
		{
			for(int row = 0; row < rows; row++)
			{
				// Tile id is row * 4 + col, so row 2 column 1 is tile 9; only tiles inside the
				// cols by rows area enter the deck, each as often as its weight.
				int tile = row * 4 + col;
				Integer boxed = new Integer(tile);
				for(int k = 0; k < Tables.tileWeights[playerType][tile]; k++)
					deck.add(boxed);
			}
		}
		shuffle(deck);
		leftQueue = new ObjectList();
		rightQueue = new ObjectList();
		// Six tiles alternate sides, giving three to each queue.
		for(int i = 0; i < 6; i++)
		{
			Animation tile = new Animation(tileImage, 16);
			setTile(tile, drawTile());
			if(i % 2 == 0)
				leftQueue.add(tile);
			else
				rightQueue.add(tile);
		}
		// Slot sprites sit at x 48, 64 and 80 and are cleared to empty when play starts.
		for(int i = 0; i < 3; i++)
		{
			Animation tile = new Animation(tileImage, 16);
			setTile(tile, 0);
			tile.x = 48 + i * tile.width;
			slotSprites[i] = tile;
		}
		mainActor.expression = 0;
		mainActor.setState(0, true);
		mainActor.actionQueue.clear();
		rightActor.expression = 0;
		rightActor.setState(0, true);
		rightActor.actionQueue.clear();
		leftActor.expression = 0;
		leftActor.setState(0, true);
		leftActor.actionQueue.clear();
		now = System.currentTimeMillis();
		// Panels ease up to y 105 over 6, 9 and 12 ticks, so they arrive one after another.
		for(int i = 0; i < 3; i++)
		{
			slotPanelTargetY[i] = 105;
			slotPanelSteps[i] = 6 + i * 3;
		}
	}

	/**
	 * Moves a random element to the end of the list 2 * size + 1 times; the list must not be
	 * empty, because the index is taken modulo its size.
	 */
	public final void shuffle(ObjectList list)
	{
		int size = list.size;
		for(int i = size << 1; i >= 0; i--)
		{
			// The unsigned shift clears the sign bit, so the remainder is a valid index from 0 to
			// size - 1.
			int idx = (GameScreen.random.nextInt() >>> 1) % size;
			Object item = list.get(idx);
			list.remove(idx);
			list.add(item);
		}
	}

	/**
	 * Points go into pendingBonus for update() to count into totalScore; a popup starts at y 51
	 * with x between 60 and 68, since the remainder by 5 of a signed random can be negative.
	 */
	public final void addScore(int points)
	{
		pendingBonus += points;
		floatTexts.add(new Object[]{Integer.toString(points), new Integer(64 + GameScreen.random.nextInt() % 5), new Integer(51)});
	}

	/**
	 * No message is queued during phase 0, since the final phase waits for the queue to empty
	 * before moving on.
	 */
	public final void showMessage(String text, int x, int y, int duration, boolean sparkle)
	{
		if(phase != 0)
			messages.add(new Object[]{text, new Long(now), new Integer(duration), new Integer(x), new Integer(y), new Boolean(sparkle)});
	}

	/**
	 * Adds an animation to the effects list that update() advances and removes once it stops; an
	 * effect of 0 leaves it plain, and the returned object lets callers set delay, frame or a
	 * move.
	 */
	public final Animation spawnEffect(Image image, int frames, int x, int y, int layer, int effect)
	{
		Animation anim = new Animation(image, frames);
		anim.layer = layer;
		anim.setPosition(x, y);
		if(effect != 0)
			anim.setEffect(effect);
		effects.add(anim);
		return anim;
	}

	/**
	 * Loads fonts, images and the animations built on them; any failure is swallowed, which leaves
	 * the remaining fields null.
	 */
	public final void loadResources()
	{
		try
		{
			bodyFont = GameScreen.bodyFont;
			titleFont = GameScreen.mainFont;
			moodDial = GameRenderer.loadImage(19);
			symbolFrames = new Image[4];
			// One image file yields four colour variants: the first is decoded as stored, then the
			// same buffer is recoloured with a palette from Tables before each further decode;
			// drawGoalIcons() picks a variant by grid row.
			byte[] data = GameRenderer.loadBytes(21, true);
			symbolFrames[0] = GameScreen.decodeImage(data);
			for(int i = 1; i < 4; i++)
			{
				GameScreen.applyPalette(data, Tables.symbolPalettes[i - 1], 1, Tables.symbolPalettes[i - 1].length);
				symbolFrames[i] = GameScreen.decodeImage(data);
			}
			goalSymbol = new Animation(symbolFrames[0], 4);
			markerImage = GameRenderer.loadImage(20);
			// Count icon and menu cursor both loop frames 0 to 2 of the marker image.
			countIcon = new Animation(markerImage, 3);
			countIcon.loopStart = 0;
			countIcon.loopEnd = 2;
			countIcon.restart();
			menuCursor = new Animation(markerImage, 3);
			menuCursor.loopStart = 0;
			menuCursor.loopEnd = 2;
			menuCursor.restart();
			menuIcon = new Animation(Assets.pointer);
			menuBackground = Image.createImage(80, 12);
			Graphics g = menuBackground.getGraphics();
			GameScreen.setGradientArea(0, 0, 80, 12);
			GameScreen.fillGradientHorizontal(g, 3771647, 108);
			GameScreen.setGradientArea(0, 2, 80, 7);
			GameScreen.fillGradientHorizontal(g, 139, 108);
			// Both gauges start off-screen and slide in when the final phase begins; the left one
			// shows the frame for the player type.
			Image gauge = GameRenderer.loadImage(22);
			leftGauge = new Animation(gauge, 6);
			leftGauge.frame = playerType;
			leftGauge.setPosition(-leftGauge.width, 1);
			rightGauge = new Animation(gauge, 6);
			rightGauge.frame = 5;
			rightGauge.setPosition(128, 0);
			debrisImage = GameRenderer.loadImage(16);
			// Green, yellow and red meter bars come from one buffer recoloured by two palettes in
			// turn.
			byte[] barData = GameRenderer.loadBytes(14, true);
			greenBar = GameScreen.decodeImage(barData);
			GameScreen.applyPalette(barData, Tables.yellowPalette, 0, Tables.yellowPalette.length);
			yellowBar = GameScreen.decodeImage(barData);
			GameScreen.applyPalette(barData, Tables.redPalette, 0, Tables.redPalette.length);
			redBar = GameScreen.decodeImage(barData);
			meterBar = new Animation(yellowBar, 2);
			// Sparkles reuse the burst image and the special attack reuses the star image.
			burstImage = GameRenderer.loadPackedImage(17, true);
			sparkleImage = burstImage;
			GameScreen.advanceLoading();
			timeFont = GameScreen.mainFont;
			labelFont = GameScreen.mainFont;
			starImage = GameRenderer.loadPackedImage(6, true);
			specialImage = starImage;
			GameScreen.advanceLoading();
			hitImage = GameRenderer.loadImage(18);
			sideImage = GameRenderer.loadImage(15);
		}
		catch(Throwable e)
		{
		}
	}

	/**
	 * Adds to one of three meters and may start a bonus burst or, in the final phase, end the
	 * round; it always finishes by refreshing moodStage.
	 */
	public final void addMeter(int amount, int kind)
	{
		// Meters freeze once an ending is under way.
		if(endState >= 0)
			return;
		// Kind 6, or kind 5 during the final phase, feeds the right meter; kind 5 otherwise feeds
		// the left meter; any other kind feeds the fever gauge.
		if(kind != 6 && (!finalPhase || kind != 5))
		{
			if(kind == 5)
			{
				leftMeter += amount;
				// A full side meter puts the special countdown back at 3 when it had run out.
				if(leftMeter >= 100)
				{
					leftMeter = 100;
					if(specialCountdown == 0)
						specialCountdown = 3;
				}
			} else
			{
				feverGauge += amount;
				if(feverGauge > 100)
					feverGauge = 100;
				// The gauge only fires when full, with no automatic placement, no special lock,
				// and either the fourth goal done in the final phase or at least 10 seconds left
				// before it.
				if(feverGauge == 100 && !autoPlacing && specialLockUntil < now && (finalPhase && slotFilled[3] || !finalPhase && secondsLeft >= 10))
				{
					// The gauge empties and mood gains 10 while both side actors cheer for their
					// current state plus five queued repeats.
					spawnBudget = 1;
					feverGauge = 100;
					moodDelta += 10;
					feverGauge = 0;
					celebrating = true;
					rightActor.setState(3, true);
					leftActor.setState(3, true);
					for(int i = 0; i < 5; i++)
					{
						rightActor.queueState(3);
						leftActor.queueState(3);
					}
					// In the final phase a full gauge ends the round at once through endState 2.
					if(finalPhase)
					{
						feverGauge = 100;
						mainActor.action = 3;
						mainActor.actionFrame = 0;
						endState = 2;
						endMessageStart = now;
						resultText = strings[67];
						comboDeadline = -1L;
						comboCount = 0;
						clearEffects();
					} else
					{
						// Outside the final phase it starts the bonus burst, and the combo time
						// left is saved so update() can hold the combo timer still while the burst
						// runs.
						bonusBurst = true;
						bonusPending = true;
						comboRemaining = comboDeadline - now;
					}
				}
			}
		} else
		{
			// In the final phase right-meter gains are halved, so a penalty of 20 adds 10.
			if(finalPhase)
				amount >>= 1;
			rightMeter += amount;
			if(rightMeter >= 100)
			{
				rightMeter = 100;
				if(specialCountdown == 0)
					specialCountdown = 3;
			}
		}
		// Worked example: mood 60 gives 60 * 9 / 100 = 5.
		moodStage = mood * 9 / 100;
	}

	/**
	 * Tries to fire the special attack from the right or left actor and returns true when it
	 * fires. It needs that side's meter full, special armed by a catch, no automatic placement or
	 * ending, the main actor not in action 3, and outside the final phase more than 10 seconds
	 * left.
	 */
	public final boolean trySpecial(boolean right)
	{
		if(!finalPhase && secondsLeft <= 10 || !specialArmed || autoPlacing || mainActor.action == 3 || mainActor.action == 3 || endState >= 0 || right && rightMeter < 100 || !right && leftMeter < 100)
			return false;
		// Each call with a full meter uses up one count, so from 3 it takes three qualifying calls
		// before the attack fires, except in the final phase where the first call fires.
		if(right && rightMeter >= 100 || !right && leftMeter >= 100)
			specialCountdown--;
		if(specialCountdown > 0 && !finalPhase)
			return false;
		specialArmed = false;
		// Blocks fever bursts for 2.5 seconds and keeps specialActive set until the stars land or
		// a set is completed.
		specialLockUntil = now + 2500L;
		specialActive = true;
		specialCountdown = 3;
		Animation2 thrower;
		if(right)
		{
			rightMeter = 0;
			thrower = this.rightActor;
		} else
		{
			leftMeter = 0;
			thrower = leftActor;
		}
		mainActor.setState(4, true);
		thrower.setState(1, false);
		// Six stars fly from the thrower, two to each slot (i % 3), with delays of 2, 6, 10 up to
		// 22; kind -1 lets update() recognise them when they land.
		for(int i = 0; i < 6; i++)
		{
			Animation star = spawnEffect(specialImage, 3, thrower.x, thrower.y, 1, 6);
			star.kind = -1;
			star.moveTo(48 + 16 * (i % 3), 34, 6);
			star.delay = 2 + i * 4;
			star.code = i % 3;
			// A counter of 3 makes paint() shake the targeted slot.
			slotSprites[star.code].counter = 3;
		}
		GameRenderer.vibrate(1200);
		return true;
	}

	/**
	 * Sets a tile's face from its id; ids from 0 to 15 are valid, and any other id hides the tile
	 * and marks it empty.
	 */
	public final void setTile(Animation tile, int id)
	{
		if(id < 16 && id >= 0)
		{
			// Row in the high nibble, column in the low nibble
			tile.code = id / 4 << 4 | id % 4;
			tile.frame = id;
			tile.visible = true;
		} else
		{
			tile.code = -1;
			tile.frame = 0;
			tile.visible = false;
		}
		// Also clears the bonus marker (kind 1) and the decay counter.
		tile.kind = 0;
		tile.counter = 0;
	}

	/**
	 * Ends bursts and messages, clears all effects and, if a tile is waiting in the centre, breaks
	 * it into debris that flies at the main actor; the goals banner is also sent away.
	 */
	public final void clearEffects()
	{
		bonusBurst = false;
		bonusPending = false;
		effects.clear();
		messages.clear();
		if(pendingTiles.size > 0)
		{
			Animation tile = (Animation) pendingTiles.get(0);
			spawnEffect(burstImage, 2, tile.x, tile.y, 1, 1);
			for(int i = 0; i < 6; i++)
			{
				int rnd = GameScreen.random.nextInt() >>> 1;
				int speed = 6 + rnd % 6;
				// The operator order makes this (3 - i) << 3, so the six pieces aim 24, 16, 8, 0,
				// -8 and -16 pixels to the side of the actor.
				int offset = 3 - i << 3;
				Animation piece = spawnEffect(debrisImage, 2, tile.x, tile.y, 0, 0);
				piece.frame = rnd % piece.frameCount;
				piece.moveTo(mainActor.x - offset, mainActor.y, speed);
			}
			pendingTiles.clear();
		}
		// Only a banner at least partly on screen, above y 117, is slid back out.
		if(labelY < 117)
		{
			labelTargetY = 119;
			labelSteps = 10;
		}
	}

	/**
	 * Picks a random entry from the front half of the deck and moves it to the back, so a drawn
	 * tile cannot come again until later draws push it forward; with 20 entries the index runs
	 * from 0 to 9, and the deck needs at least two entries.
	 */
	public final int drawTile()
	{
		int idx = (GameScreen.random.nextInt() >>> 1) % (deck.size >> 1);
		Integer boxed = (Integer) deck.get(idx);
		deck.remove(idx);
		int tile = boxed.intValue();
		deck.add(boxed);
		// In tutorial shuffle mode the deck result is replaced by a random column of row 0.
		if(tutorial && shuffleMode)
			tile = (GameScreen.random.nextInt() >>> 1) % cols;
		return tile;
	}

	/**
	 * Returns the id of a tile that would complete a scoring set with the two given slot codes:
	 * when both share a column that column is kept, otherwise a random column used by neither;
	 * rows follow the same rule. The third argument is not read.
	 */
	public final int pickMissingTile(int first, int second, int unused)
	{
		int col = -1;
		int row = -1;
		boolean[] usedCols = new boolean[cols];
		boolean[] usedRows = new boolean[rows];
		// Codes hold the row in the high nibble and the column in the low nibble, as set by
		// setTile().
		int firstRow = (first & 0xf0) >> 4;
		int firstCol = first & 0xf;
		int secondRow = (second & 0xf0) >> 4;
		int secondCol = second & 0xf;
		// With both slots filled the scan starts at a random index and wraps until it finds an
		// unused column or row; on a grid of 3 columns where two differ exactly one choice
		// remains.
		if(first >= 0 && second >= 0)
		{
			usedCols[firstCol] = true;
			usedCols[secondCol] = true;
			usedRows[firstRow] = true;
			usedRows[secondRow] = true;
			if(firstCol == secondCol)
				col = firstCol;
			if(firstRow == secondRow)
				row = firstRow;
			int c = (GameScreen.random.nextInt() >>> 1) % cols;
			while(col < 0)
			{
				if(!usedCols[c])
				{
					col = c;
					break;
				}
				c++;
				if(c >= cols)
					c = 0;
			}
			int r = (GameScreen.random.nextInt() >>> 1) % rows;
			while(row < 0)
			{
				if(!usedRows[r])
				{
					row = r;
					break;
				}
				r++;
				if(r >= rows)
					r = 0;
			}
			return col + row * 4;
		}
		// If either slot is empty, any tile within the grid is returned.
		return (GameScreen.random.nextInt() >>> 1) % cols + (GameScreen.random.nextInt() >>> 1) % rows * 4;
	}

	/**
	 * Judges the three slots once a tile lands. It does nothing but count down the grace sets
	 * unless all slots are filled; then it compares the tiles pairwise and either scores the set,
	 * updating goals, combo and meters, or applies the incomplete-set penalty.
	 */
	public final void checkSlots()
	{
		boolean allSet = true;
		boolean sameCol = false;
		boolean sameRow = false;
		boolean colsDiffer = true;
		boolean rowsDiffer = true;
		for(int i = 0; i < 3; i++)
		{
			if(slotSprites[i].code < 0)
				allSet = false;
		}
		if(allSet)
		{
			lastEvent = 10;
			int colMatches = 0;
			int rowMatches = 0;
			// Pairs 2-0, 0-1 and 1-2 are compared, so three column matches mean all three tiles
			// share one column, and no match at all means every column differs; rows work the same
			// way.
			if((slotSprites[2].code & 0xf) == (slotSprites[0].code & 0xf))
			{
				colMatches++;
				colsDiffer = false;
			}
			if((slotSprites[2].code & 0xf0) == (slotSprites[0].code & 0xf0))
			{
				rowMatches++;
				rowsDiffer = false;
			}
			for(int i = 0; i < 2; i++)
			{
				if((slotSprites[i].code & 0xf) == (slotSprites[i + 1].code & 0xf))
				{
					colMatches++;
					colsDiffer = false;
				}
				if((slotSprites[i].code & 0xf0) == (slotSprites[i + 1].code & 0xf0))
				{
					rowMatches++;
					rowsDiffer = false;
				}
			}
			if(colMatches == 3)
				sameCol = true;
			if(rowMatches == 3)
				sameRow = true;
			// A set fails when it neither shares a full row or column nor differs in both.
			// Example: codes 0x00, 0x01 and 0x12 have all columns different but two tiles on row
			// 0, so the set fails.
			if(!sameCol && !sameRow && (!colsDiffer || !rowsDiffer))
			{
				moodDelta -= 2;
				showMessage(strings[28], 106, 38, 500, false);
				addMeter(10, meterKind);
				// A failed set feeds the penalty meter and then tries the right special, then the
				// left.
				if(!trySpecial(true))
					trySpecial(false);
			} else
			{
				// A full column or full row is worth 393 each and a set differing in both is worth
				// 786; each matching kind also counts toward any open goal of its type.
				int points = 0;
				if(sameCol)
				{
					lastEvent = 18;
					points = 393;
					for(int i = 0; i < slotCount; i++)
					{
						// Column goals only count when the shared column is the goal's colType;
						// the goal found last becomes the highlighted one.
						if(!slotFilled[i] && slotTypes[i] == 0 && (slotSprites[0].code & 0xf) == colType)
						{
							slotCounts[i]++;
							highlightUntil = now + 3000L;
							highlightSlot = i;
							goalFlash = true;
						}
					}
					showMessage(strings[23], 106, 38, 500, false);
				}
				if(sameRow)
				{
					lastEvent = 17;
					points += 393;
					for(int i = 0; i < slotCount; i++)
					{
						if(!slotFilled[i] && slotTypes[i] == 1 && (slotSprites[0].code & 0xf0) >> 4 == rowType)
						{
							slotCounts[i]++;
							highlightUntil = now + 3000L;
							highlightSlot = i;
							goalFlash = true;
						}
					}
					showMessage(strings[23], 106, 38, 500, false);
				}
				if(colsDiffer && rowsDiffer)
				{
					lastEvent = 19;
					points += 786;
					for(int i = 0; i < slotCount; i++)
					{
						if(!slotFilled[i] && slotTypes[i] == 2)
						{
							slotCounts[i]++;
							highlightUntil = now + 3000L;
							highlightSlot = i;
							goalFlash = true;
						}
					}
					showMessage(strings[24], 106, 38, 500, false);
				}
				// Each scoring set extends the combo by the player's combo time and adds 4 to
				// mood.
				comboCount++;
				comboDeadline = now + Tables.comboTimes[playerType];
				if(versus)
					goalFlash = true;
				if(comboCount > maxCombo)
					maxCombo = comboCount;
				moodDelta += 4;
				if(comboCount > 1)
				{
					int bonus;
					// From the second set in a row the score is points * combo * (level + 1),
					// capped at 25000; for example 393 * 3 * 2 = 2358.
					if((bonus = points * comboCount * (level + 1)) > 25000)
						bonus = 25000;
					// Every tenth combo doubles the bonus after the cap, so it can reach 50000.
					if(comboCount % 10 == 0)
						bonus <<= 1;
					addScore(bonus);
				} else
				{
					addScore(points);
				}
				// Kind 0 feeds the fever gauge, 6 points per scoring set.
				addMeter(6, 0);
				for(int i = 0; i < 3; i++)
				{
					int x = 48 + i * 16;
					spawnEffect(burstImage, 2, x, 34, 1, 3);
				}
				// Completing a set while a special is in flight answers it: both meters empty and
				// the bonus text shows for 2.5 seconds.
				if(specialActive)
				{
					leftMeter = 0;
					rightMeter = 0;
					specialActive = false;
					bonusTextUntil = now + 2500L;
					lastEvent = 6;
				}
			}
		} else
		{
			// With a slot still empty the first three landings are free; after that each one costs
			// 2 mood and 10 meter.
			if(graceCount > 0)
				graceCount--;
			if(graceCount <= 0)
			{
				moodDelta -= 2;
				addMeter(10, meterKind);
			}
		}
		// Every tenth combo starts one cheer, held off until comboCheerStart is cleared 2 seconds
		// later; outside the final phase it also empties both side meters.
		if(comboCount > 0 && comboCount % 10 == 0 && comboCheerStart < 0L)
		{
			if(!finalPhase)
			{
				leftMeter = 0;
				rightMeter = 0;
			}
			comboCheerStart = now;
			if(comboCount % 10 == 0)
			{
				mainActor.setState(3, true);
				mainActor.queueState(3);
			} else
			{
				mainActor.setState(3, true);
				mainActor.queueState(3);
			}
			// The tutorial clears the combo after the cheer so each step starts from zero.
			if(tutorial)
			{
				comboDeadline = -1L;
				comboCount = 0;
			}
		}
	}

	/**
	 * Launches the first tile of the current side's queue toward the centre and refills that queue
	 * from the deck. It is called after every landing, pass or miss, and does nothing unless all
	 * its gates are open.
	 */
	public final void spawnNext()
	{
		if(tutorial && !spawnAllowed)
			return;
		// Gates: a free place within spawnBudget, no automatic placement, fewer than three passes,
		// no ending, the launching side's queue not sliding, no bonus pending or bursting, and in
		// the final phase only phase 3.
		if(pendingTiles.size + 1 <= spawnBudget && !autoPlacing && passCount < 3 && endState < 0 && (!leftTurn || leftSlideStart < 0L) && (leftTurn || rightSlideStart < 0L) && !bonusPending && !bonusBurst
				&& (!finalPhase || phase == 3))
		{
			spawnAllowed = false;
			// The budget shrinks with use but never below 1.
			spawnBudget--;
			if(spawnBudget < 1)
				spawnBudget = 1;
			if(endState < 0)
			{
				// A new tile drawn from the deck goes to the back of the queue that just gave one
				// up.
				Animation fresh = new Animation(tileImage, 16);
				setTile(fresh, drawTile());
				Animation next;
				ObjectList queue;
				// The queue slides up from a 16-pixel offset that update() eases to 0 over 800 ms.
				if(leftTurn)
				{
					leftActor.setState(1, false);
					next = (Animation) this.leftQueue.get(0);
					next.setPosition(22, 80);
					queue = this.leftQueue;
					leftSlideStart = now;
					leftQueueOffset = 16;
				} else
				{
					rightActor.setState(1, false);
					next = (Animation) rightQueue.get(0);
					next.setPosition(104, 80);
					queue = rightQueue;
					rightSlideStart = now;
					rightQueueOffset = 16;
				}
				// The tutorial moves tiles with 40 as the third moveTo argument and normal play
				// with 20.
				next.moveTo(64, 42, tutorial ? 40 : 20);
				pendingTiles.add(next);
				if(queue.size > 0)
					queue.remove(0);
				queue.add(fresh);
				leftTurn = !leftTurn;
				// The penalty meter flips between left (5) and right (6) with each launch.
				if(meterKind == 5)
				{
					meterKind = 6;
					return;
				}
				meterKind = 5;
			}
		}
	}

	/**
	 * Enters the pause state from any play or ending state, saving the current state and, outside
	 * phases, a snapshot of the clock; if already paused in a sub-screen it goes back to the main
	 * pause menu.
	 */
	public final void pause(long time)
	{
		if(gameState != 4 && gameState != 0 && gameState != 5)
		{
			// Music stops only when the menu will show; a tutorial text pause keeps it playing.
			if(menuVisible)
				GameRenderer.stopMusic();
			savedState = gameState;
			savedSub = subState;
			gameState = 4;
			subState = 0;
			cursorIndex = 0;
			this.pauseStart = time;
			// The clock is frozen from the pause time, 150 seconds minus the time played, or the
			// elapsed time in versus.
			if(phase < 0 && !versus)
			{
				secondsLeft = (int) (150000L - (time - roundStart)) / 1000;
			} else
			if(versus)
			{
				secondsLeft = (int) (now - roundStart) / 1000;
				elapsedSeconds = secondsLeft;
			}
		} else
		if(gameState == 4 && subState != 0)
		{
			subState = 0;
			menuVisible = true;
		}
		// 0x9737 repaints the whole play screen plus the pause menu.
		dirtyFlags |= 0x9737;
	}

	/**
	 * Leaves the pause state by restoring the saved states and pushing every running timestamp
	 * forward by the time spent paused, so timers, slides and messages carry on where they
	 * stopped.
	 */
	public final void resume()
	{
		if(gameState == 4)
		{
			gameState = savedState;
			subState = savedSub;
			// 5943 is 0x1737, a full repaint without the pause menu.
			dirtyFlags = 5943;
			if(menuVisible)
			{
				if(gameState != 5)
					GameRenderer.playMusic(musicKey, true);
				else
					dirtyFlags |= 0x2000;
			}
			now = System.currentTimeMillis();
			// Worked example: paused for 4200 ms, a comboDeadline 1000 ms away is still 1000 ms
			// away after resume.
			int paused = (int) (now - pauseStart);
			// Shift all running timers by the paused time
			if(phase <= 0)
				roundStart += paused;
			if(endStart >= 0L)
				endStart += paused;
			if(leftSlideStart >= 0L)
				leftSlideStart += paused;
			if(rightSlideStart >= 0L)
				rightSlideStart += paused;
			if(comboDeadline >= 0L)
				comboDeadline += paused;
			if(GameRenderer.shakeUntil >= 0L)
				GameRenderer.shakeUntil += paused;
			if(alertTime >= 0L)
				alertTime += paused;
			if(endMessageStart >= 0L)
				endMessageStart += paused;
			if(phaseStart >= 0L)
				phaseStart += paused;
			// The head message keeps its start time but gains the paused time in its duration.
			if(messages.size > 0)
			{
				Object[] msg = (Object[]) messages.get(0);
				int duration = ((Integer) msg[2]).intValue() + paused;
				msg[2] = new Integer(duration);
			}
			// A tutorial step launches its tile once the instruction text is closed.
			if(tutorial)
			{
				spawnNext();
				leftSlideStart = now;
			}
		}
	}

	/**
	 * Handles one key press according to gameState: 8 or -7 starts play from the intro; during
	 * play 2, 1 and 5 send the waiting tile to slot 0, 1 or 2, 8 passes it back or speeds up
	 * automatic placement, and -6 pauses; in menus 1 and 6 move the cursor.
	 */
	public final void keyPressed(int key)
	throws Exception
	{
		if(gameState == 0)
		{
			if(key == 8 || key == -7)
			{
				// update() sees the positive subState on the next tick and starts play.
				subState++;
				return;
			}
			if(key == -6)
			{
				gameState = 7;
				exitCode = 4;
				return;
			}
		} else
		if(gameState != 4 && gameState != 5)
		{
			if(gameState == 1)
			{
				// A key that advances the cheat sequence is consumed and not used as a move.
				if(checkCheat(key))
					return;
				if(key == -6)
				{
					menuVisible = true;
					pause(System.currentTimeMillis());
					return;
				}
				// A catch only works with a tile waiting; it clears the pass count and warnings
				// and arms the special, and the tile's code becomes the target lane so update()
				// places it on landing.
				if(pendingTiles.size > 0 && (key == 2 || key == 1 || key == 5))
				{
					if(key == 2)
					{
						lane = 0;
						if(mainActor.action != 3 && mainActor.action != 3)
							mainActor.setState(1, true);
					} else
					if(key == 1)
					{
						lane = 1;
						if(mainActor.action != 3 && mainActor.action != 3)
							mainActor.setState(1, true);
					} else
					if(key == 5)
					{
						lane = 2;
						if(mainActor.action != 3 && mainActor.action != 3)
							mainActor.setState(1, true);
					}
					passCount = 0;
					specialArmed = true;
					rightWarn = false;
					leftWarn = false;
					Animation tile = (Animation) pendingTiles.get(0);
					tile.code = lane;
					tile.moveTo(48 + lane * 16, 26, 3);
					flyingTiles.add(tile);
					pendingTiles.remove(0);
				}
				// Key 8 with automatic placement under way and no tile waiting places the next
				// random slot at once, without the 500 ms wait update() uses.
				if(key == 8 && gameState == 1)
				{
					if(autoPlacing && pendingTiles.size == 0)
					{
						setTile(slotSprites[placeIndex], slotSprites[placeIndex].frame);
						autoPlaceTime = now;
						placeIndex++;
						if(placeIndex >= 3)
						{
							autoPlacing = false;
							passCount = 0;
							specialCountdown = 3;
							checkSlots();
							lastEvent = 5;
							spawnNext();
							return;
						}
					} else
					if(pendingTiles.size > 0 && passCount < 3)
					{
						lastEvent = 4;
						passCount++;
						spawnBudget = 1;
						if(mainActor.action != 3 && mainActor.action != 3)
							mainActor.setState(2, true);
						Animation tile = (Animation) pendingTiles.get(0);
						tile.code = -1;
						if(tile.x > 64)
							tile.moveTo(rightActor.x, rightActor.y - 18, 4);
						else
							tile.moveTo(leftActor.x, leftActor.y - 18, 4);
						flyingTiles.add(tile);
						pendingTiles.remove(0);
						spawnEffect(burstImage, 2, tile.x, tile.y, 1, 1);
						// After the third pass no new tile comes; update() switches to automatic
						// placement when that pass lands.
						if(passCount < 3)
							spawnNext();
					}
				}
			}
		} else
		{
			// Menu size: 4 on the main pause menu, 2 on the restart and quit confirmations and on
			// the result menu, 0 elsewhere.
			int optionCount = 0;
			boolean refresh = false;
			if(gameState != 5 && subState != 1 && subState != 2)
			{
				if(subState == 0)
					optionCount = 4;
			} else
			{
				optionCount = 2;
			}
			// The cursor wraps at both ends: up from 0 goes to the last option.
			if(key == 1 && menuVisible)
			{
				cursorIndex--;
				if(cursorIndex < 0)
					cursorIndex = optionCount - 1;
				return;
			}
			if(key == 6 && menuVisible)
			{
				cursorIndex++;
				if(cursorIndex >= optionCount)
					cursorIndex = 0;
				return;
			}
			if(key == 8 || key == -6 || key == -7)
			{
				// On the result screen with retry available, option 0 resets the round and any
				// other choice exits with gameState 7.
				if(gameState == 5 && key != -6 && key != -7)
				{
					if(exitCode > 1 && cursorIndex == 0)
					{
						reset();
					} else
					{
						GameRenderer.stopMusic();
						gameState = 7;
					}
				} else
				if(subState == 4)
				{
					if(key != 8 && key != -7)
					{
						if(key == -6)
						{
							subState = 0;
							menuVisible = true;
							refresh = true;
							GameRenderer.stopMusic();
						}
					} else
					{
						resume();
						showingTutorialText = false;
					}
				} else
				if(subState == 0)
				{
					// Soft key -6 on the main menu only triggers a redraw.
					if(key == -6)
					{
						quitSelected = true;
						menuVisible = true;
						quitSelected = false;
						refresh = true;
					} else
					if(cursorIndex != 0 && menuVisible)
					{
						// Option 1 hides the menu and draws the goal list (1088, 0x440) or, in
						// versus and the tutorial, the intro page (1152, 0x480).
						if(cursorIndex == 1)
						{
							quitSelected = true;
							menuVisible = false;
							if(!versus && !tutorial)
							{
								paint(1088);
								return;
							}
							paint(1152);
							return;
						}
						if(cursorIndex == 2)
						{
							subState = 1;
							cursorIndex = 0;
							refresh = true;
						} else
						if(cursorIndex == 3)
						{
							subState = 2;
							cursorIndex = 0;
							refresh = true;
						}
					} else
					if(menuVisible)
					{
						// Option 0 returns to the tutorial text when it was open, otherwise
						// resumes play.
						if(showingTutorialText)
						{
							menuVisible = false;
							subState = 4;
							refresh = true;
							GameRenderer.playMusic(musicKey, true);
						} else
						{
							resume();
						}
					}
				} else
				if(subState == 1)
				{
					// Restart confirmation: option 0 goes back to the menu with the cursor on
					// restart, option 1 resets the round.
					if(cursorIndex == 0)
					{
						subState = 0;
						cursorIndex = 2;
					} else
					{
						reset();
					}
				} else
				if(subState == 2)
				{
					// Quit confirmation: option 1 leaves with exitCode 3.
					if(cursorIndex == 0)
					{
						subState = 0;
						cursorIndex = 3;
					} else
					{
						gameState = 7;
						exitCode = 3;
					}
				}
				// 38711 is 0x9737, the same full repaint that pause() uses.
				if(refresh && gameState == 4)
				{
					dirtyFlags = 38711;
					return;
				}
				if(refresh && gameState == 5)
				{
					dirtyFlags |= 0x2000;
					return;
				}
			}
		}
	}

	/**
	 * Advances the game by one tick and returns exitCode, which stays -1 until the round is left.
	 * It runs the state's logic, then the clock, then animations, meters and effects, and finally
	 * paints the dirty regions; during play the order of these blocks decides which events a
	 * tutorial step sees.
	 */
	public final int update()
	throws Exception
	{
		// The clock is frozen while paused so resume() can measure the pause.
		if(gameState != 4)
			now = System.currentTimeMillis();
		if(gameState == 0)
		{
			// First intro tick: marks the goal list or versus page and the softkeys for drawing.
			if(subState < 0)
			{
				if(!tutorial)
				{
					if(versus)
						dirtyFlags = 128;
					else
						dirtyFlags = 64;
					dirtyFlags |= 0x400;
				}
				subState = 0;
			} else
			if(subState > 0)
			{
				// Play begins: music starts, addMeter(0, 0) only refreshes moodStage, and the
				// three slots are emptied.
				GameRenderer.playMusic(musicKey, true);
				subState = 0;
				addMeter(0, 0);
				gameState = 1;
				for(int i = 0; i < 3; i++)
				{
					slotSprites[i].code = -1;
					slotSprites[i].frame = 0;
					slotSprites[i].visible = false;
				}
				if(tutorial)
				{
					subState = 0;
					stepTime = now + 2000L;
				}
				dirtyFlags |= 0x173f;
			} else
			if(tutorial)
			{
				subState++;
			}
			roundStart = now;
		} else
		if(gameState == 1)
		{
			// The first tile appears 3 seconds after play starts.
			if(spawnAllowed && now - roundStart >= 3000L)
				spawnNext();
			if(endState < 0)
			{
				// Normal rounds update goal progress each tick; goals of types 4 and 3 copy
				// totalScore and maxCombo, while the others are counted by checkSlots().
				if(!versus && !tutorial)
				{
					boolean allDone = true;
					for(int i = 0; i < slotCount; i++)
					{
						if(!slotFilled[i])
						{
							int textIdx = 0;
							if(slotTypes[i] == 4)
							{
								textIdx = 29;
								slotCounts[i] = totalScore;
							} else
							if(slotTypes[i] == 3)
							{
								textIdx = 11;
								slotCounts[i] = maxCombo;
							}
							// A goal reaching its limit is clamped, announced with sparkles,
							// highlighted for 3 seconds and its panel slid out of view.
							if(slotCounts[i] >= slotLimits[i])
							{
								slotCounts[i] = slotLimits[i];
								if(slotTypes[i] == 1)
									textIdx = 30;
								else
								if(slotTypes[i] == 0)
									textIdx = 31;
								else
								if(slotTypes[i] == 2)
									textIdx = 32;
								showMessage(strings[textIdx] + strings[52], 106, 44, 2500, true);
								slotFilled[i] = true;
								highlightSlot = i;
								highlightUntil = now + 3000L;
								goalFlash = true;
								slotPanelTargetY[i] = 119;
								slotPanelSteps[i] = 10;
							} else
							if(slotCounts[i] < slotLimits[i])
							{
								allDone = false;
							}
						}
					}
					// All open goals met: a banner rises if the player still needs mood 90 (or a
					// full gauge in the final phase) to move on.
					if(allDone && !goalsComplete)
					{
						goalsComplete = true;
						if((!finalPhase && mood < 90 || finalPhase && feverGauge < 100) && labelY > 117)
						{
							String s;
							if(finalPhase)
								s = strings[50];
							else
								s = strings[49];
							bannerText = s;
							labelWidth = GameScreen.mainFont.stringWidth(bannerText) + 4;
							labelY = 119;
							labelTargetY = 105;
							labelSteps = 10;
						}
						// In the final phase, finishing the fourth goal with a full gauge ends the
						// round through addMeter(0, 0).
						if(finalPhase && slotFilled[3] && feverGauge >= 100)
							addMeter(0, 0);
					} else
					if(!allDone)
					{
						goalsComplete = false;
					}
				}
				// While waiting for mood 90, a reminder shows each time the remaining seconds are
				// a multiple of ten above 10.
				if(!versus && !tutorial && goalsComplete && phase < 0 && mood < 90 && secondsLeft > 10 && secondsLeft % 10 == 0)
				{
					messages.clear();
					showMessage(strings[13], 64, 50, 1000, false);
				}
				// All goals met with mood 90 or more starts the final phase: meters empty and the
				// combo timer is held.
				if(!versus && !tutorial && goalsComplete && phase < 0 && mood >= 90)
				{
					phase = 0;
					comboRemaining = comboDeadline - now;
					feverGauge = 0;
					rightMeter = 0;
					this.leftMeter = 0;
					finalPhase = true;
					bonusPending = false;
				}
				if(leftSlideStart > 0L)
				{
					// Worked example: 400 ms into the slide the offset is 16 - 400 * 16 / 800 = 8.
					leftQueueOffset = 16 - (int) (now - leftSlideStart) * 16 / 800;
					if(now - leftSlideStart >= 800L)
					{
						leftSlideStart = -1L;
						leftQueueOffset = 0;
						if(leftTurn && pendingTiles.size == 0)
							spawnNext();
					}
				}
				if(rightSlideStart > 0L)
				{
					rightQueueOffset = 16 - (int) (now - rightSlideStart) * 16 / 800;
					if(now - rightSlideStart >= 800L)
					{
						rightSlideStart = -1L;
						rightQueueOffset = 0;
						if(!leftTurn && pendingTiles.size == 0)
							spawnNext();
					}
				}
				if(finalPhase)
				{
					// Phase 0 waits until no message is showing, then opens the fourth goal,
					// slides the gauges in and fills the fever gauge and right meter.
					if(phase == 0 && messages.size == 0)
					{
						finalPhase = true;
						goalsComplete = false;
						phase = 1;
						// The title shows the bonus that phase 1 will pay, 1250 points per second
						// left.
						phaseTitle = strings[58] + secondsLeft * 1250 + " " + strings[21];
						phaseSubtitle = strings[57];
						phaseStart = now;
						slotCount = 4;
						highlightSlot = -1;
						highlightUntil = -1L;
						leftGauge.moveTo(0, leftGauge.y, 10);
						rightGauge.moveTo(128 - rightGauge.width, rightGauge.y, 10);
						comboCount = 0;
						comboDeadline = -1L;
						comboRemaining = -1L;
						feverGauge = 100;
						rightMeter = 100;
						this.leftMeter = 0;
						specialArmed = true;
						clearEffects();
						dirtyFlags = 5951;
					} else
					if(phase == 1)
					{
						// Phase 1 turns two seconds into 2500 points per tick; with an odd count
						// such as 5 it goes 3, 1, -1 and moves on at once, otherwise it waits
						// until 3 seconds after the phase began.
						if(secondsLeft > 0)
						{
							secondsLeft -= 2;
							pendingBonus += 2500;
							dirtyFlags |= 0x100;
						} else
						if(now - phaseStart >= 3000L || secondsLeft < 0)
						{
							secondsLeft = 0;
							phase = 2;
							phaseStart = now;
							dirtyFlags |= 0x173f;
							slotPanelY[3] = 119;
							slotPanelTargetY[3] = 105;
							slotPanelSteps[3] = 10;
						}
					} else
					if(phase == 2)
					{
						// Pulse both meters up and down for a few seconds
						int elapsed = (int) (now - phaseStart);
						// Both meters rise over 0-1250 ms, fall over 1250-2500, rise over
						// 2500-3750 and then fall; at 1500 ms percent is 20 and the gauge 80.
						int percent = elapsed % 1250 * 100 / 1250;
						if(elapsed > 1250 && (elapsed < 2500 || elapsed > 3750))
							feverGauge = 100 - percent;
						else
							feverGauge = percent;
						rightMeter = feverGauge;
						// After 5 seconds phase 3 begins: meters empty and play resumes for the
						// fourth goal.
						if(now - phaseStart > 5000L)
						{
							feverGauge = 0;
							rightMeter = 0;
							this.leftMeter = 0;
							passCount = 0;
							highlightSlot = -1;
							highlightUntil = -1L;
							phaseStart = -1L;
							phase = 3;
							spawnNext();
						}
					}
				}
				if(tutorial)
				{
					// A step starts when the previous step's events are used up and its 2-second
					// delay has passed; subState is the step index here.
					if(sequence.size == 0 && now >= stepTime)
					{
						// Set up the next tutorial step
						mood = 60;
						this.leftMeter = 0;
						rightMeter = 0;
						feverGauge = 0;
						spawnBudget = 1;
						passCount = 0;
						roundStart = now;
						shuffleMode = false;
						spawnAllowed = false;
						passCount = 0;
						comboCount = 0;
						comboDeadline = -1L;
						comboRemaining = -1L;
						GameRenderer.shakeUntil = -1L;
						alertTime = -1L;
						leftTurn = true;
						mainActor.setState(0, true);
						leftQueue.clear();
						rightQueue.clear();
						effects.clear();
						pendingTiles.clear();
						for(int i = 0; i < 3; i++)
						{
							Animation left = new Animation(tileImage, 16);
							// Each row of tutorialSteps holds six queue tiles, alternating left
							// and right, then three preset slot ids, where -2 keeps the slot as it
							// is.
							setTile(left, Tables.tutorialSteps[subState][i * 2]);
							leftQueue.add(left);
							Animation right = new Animation(tileImage, 16);
							setTile(right, Tables.tutorialSteps[subState][i * 2 + 1]);
							rightQueue.add(right);
							if(Tables.tutorialSteps[subState][6 + i] != -2)
								setTile(slotSprites[i], Tables.tutorialSteps[subState][6 + i]);
						}
						int titleIdx = 0;
						int textIdx = 0;
						// Each step lists the event codes it expects in order; step 0, for
						// example, wants two landings or passes and then a completed set.
						if(subState == 0)
						{
							titleIdx = 73;
							textIdx = 74;
							sequence.add(new Integer(3));
							sequence.add(new Integer(3));
							sequence.add(new Integer(10));
						} else
						if(subState == 4)
						{
							titleIdx = 86;
							textIdx = 75;
							sequence.add(new Integer(4));
						} else
						if(subState == 5)
						{
							titleIdx = 87;
							textIdx = 76;
							sequence.add(new Integer(4));
							sequence.add(new Integer(4));
							sequence.add(new Integer(4));
							sequence.add(new Integer(5));
						} else
						if(subState == 1)
						{
							titleIdx = 88;
							textIdx = 77;
							sequence.add(new Integer(17));
						} else
						if(subState == 2)
						{
							titleIdx = 89;
							textIdx = 78;
							sequence.add(new Integer(18));
						} else
						if(subState == 3)
						{
							titleIdx = 90;
							textIdx = 79;
							sequence.add(new Integer(19));
						} else
						if(subState == 6)
						{
							titleIdx = 91;
							textIdx = 80;
							sequence.add(new Integer(15));
							sequence.add(new Integer(15));
							sequence.add(new Integer(15));
							sequence.add(new Integer(15));
							sequence.add(new Integer(15));
							sequence.add(new Integer(15));
							sequence.add(new Integer(15));
							sequence.add(new Integer(15));
							sequence.add(new Integer(15));
						} else
						if(subState == 7)
						{
							shuffleMode = true;
							titleIdx = 92;
							textIdx = 81;
							for(int i = 0; i < 10; i++)
								sequence.add(new Integer(16));
							sequence.add(new Integer(9));
						} else
						if(subState == 8)
						{
							titleIdx = 93;
							// Steps 8 and 9 fire the left special at once, since a countdown of 0
							// with a full meter lets trySpecial() go on the first call.
							textIdx = 82;
							specialArmed = true;
							this.leftMeter = 100;
							specialCountdown = 0;
							trySpecial(false);
							sequence.add(new Integer(7));
						} else
						if(subState == 9)
						{
							titleIdx = 94;
							textIdx = 83;
							specialArmed = true;
							this.leftMeter = 100;
							specialCountdown = 0;
							trySpecial(false);
							sequence.add(new Integer(6));
						} else
						if(subState == 10)
						{
							bonusBurst = true;
							bonusPending = true;
							titleIdx = 95;
							textIdx = 84;
							sequence.add(new Integer(16));
						} else
						if(subState == 11)
						{
							titleIdx = 96;
							textIdx = 85;
							// Step 11 ends the tutorial, leaving with exitCode 4.
							gameState = 7;
							totalScore = 0;
							exitCode = 4;
						}
						if(titleIdx != 0)
						{
							int idx;
							// A step that follows a failed attempt shows the retry title in place
							// of its own.
							if(!stepSucceeded)
								idx = 72;
							else
								idx = titleIdx;
							stepTitle = strings[idx];
							hintText = strings[textIdx];
						}
						menuVisible = false;
						stepSucceeded = false;
						lastEvent = -1;
						// Steps 8, 10 and 11 launch no tile here, because the special, the bonus
						// tile or the exit takes its place.
						if(subState != 11 && subState != 8 && subState != 10)
						{
							spawnAllowed = true;
							spawnNext();
						}
						// pause() saves the step index as savedSub, and subState 4 then shows the
						// step text; resume() brings the index back.
						pause(now);
						subState = 4;
						showingTutorialText = true;
					} else
					if(now >= stepTime)
					{
						// Compare the last game event with the one the step expects
						int expected = ((Integer) sequence.get(0)).intValue();
						// Expected 3 accepts any landing or pass; expected 10 or 16 accepts any
						// scoring set (17 to 19); expected 15 accepts any event.
						if(expected == 3 && lastEvent >= 0 && lastEvent <= 4)
						{
							lastEvent = 3;
						} else
						if(expected != 16 && expected != 10 || lastEvent < 17)
						{
							// A landing or pass while a later event is expected is ignored and
							// another tile launched, except when a completed set (5) is awaited or
							// the passes are used up.
							if(subState != 10 && expected > 4 && expected != 10 && lastEvent >= 0 && lastEvent <= 4)
							{
								lastEvent = -1;
								if(expected != 5 && passCount < 3)
								{
									spawnAllowed = true;
									spawnNext();
								}
							} else
							if(expected == 15 && lastEvent >= 0)
							{
								lastEvent = expected;
							}
						} else
						{
							lastEvent = expected;
						}
						if(lastEvent >= 0)
						{
							if(lastEvent == expected)
							{
								messages.clear();
								showMessage(strings[23], 106, 38, 500, false);
								// A match removes the expected code; when none are left the next
								// step starts after 2 seconds.
								sequence.remove(0);
								if(sequence.size == 0)
								{
									stepTime = now + 2000L;
									subState++;
									stepSucceeded = true;
								} else
								{
									int nextExpected;
									// Between expected codes a new tile is launched unless a burst
									// is running or the next code is 5 or 9, which need no new
									// tile.
									if(!bonusBurst && (nextExpected = ((Integer) sequence.get(0)).intValue()) != 5 && nextExpected != 9)
									{
										spawnAllowed = true;
										spawnNext();
									}
								}
							} else
							{
								// Any other event fails the step, which is set up again after 2
								// seconds with the retry title.
								stepTime = now + 2000L;
								stepSucceeded = false;
								sequence.clear();
							}
							lastEvent = -1;
						}
					}
				}
			} else
			if(now - endMessageStart >= 4000L)
			{
				endMessageStart = -1L;
				gameState = endState;
				endStart = now;
				if(pendingBonus > 0)
					totalScore += pendingBonus;
				dirtyFlags |= 0x400;
				for(int i = 0; i < 4; i++)
				{
					if(slotPanelY[i] < 117)
					{
						slotPanelTargetY[i] = 119;
						slotPanelSteps[i] = 6;
					}
				}
				if(labelY < 117)
				{
					labelTargetY = 119;
					labelSteps = 6;
				}
			}
		} else
		if(gameState == 2 || gameState == 3)
		{
			// The main actor shows expression 3 in state 2 and 4 in state 3.
			mainActor.expression = gameState == 2 ? 3 : 4;
			comboDeadline = -1L;
			// After 5 seconds the records are checked and the result screen opens; exitCode
			// becomes 0 for state 2 and 2 otherwise, and always 2 in versus.
			if(now - endStart >= 5000L)
			{
				GameRenderer.stopMusic();
				if(gameState == 2)
				{
					exitCode = 0;
				} else
				{
					exitCode = 2;
					GameRenderer.vibrate(2000);
				}
				newRecord = false;
				int recordSlot;
				if(versus)
				{
					// Versus keeps its own records after the four normal ones, at 4 + playerType.
					recordSlot = 4 + playerType;
					exitCode = 2;
				} else
				{
					recordSlot = playerType;
				}
				if(totalScore > GameScreen.highScores[recordSlot])
				{
					GameScreen.highScores[recordSlot] = totalScore;
					newRecord = true;
				}
				if(maxCombo > GameScreen.bestCombos[recordSlot])
				{
					GameScreen.bestCombos[recordSlot] = maxCombo;
					newRecord = true;
				}
				// Records are saved only when a score or combo was beaten.
				if(newRecord)
					GameScreen.saveRecords();
				dirtyFlags |= 0x2400;
				cursorIndex = 0;
				gameState = 5;
				GameRenderer.playMusic('s', false);
			}
		}
		// The clock runs only during play, before the final phase and before an ending.
		if(endState < 0 && phase < 0 && gameState > 0 && gameState < 4)
		{
			int previous = secondsLeft;
			if(versus)
			{
				secondsLeft = (int) (now - roundStart) / 1000;
				elapsedSeconds = secondsLeft;
			} else
			{
				// Worked example: 12345 ms into the round leaves (150000 - 12345) / 1000 = 137
				// seconds.
				secondsLeft = (int) (150000L - (now - roundStart)) / 1000;
			}
			if(secondsLeft < 0)
				secondsLeft = 0;
			if(previous != secondsLeft && !finalPhase)
				dirtyFlags |= 0x100;
			// Time running out in the tutorial is only reported as event 13.
			if(secondsLeft <= 0 && tutorial)
			{
				lastEvent = 13;
			} else
			if(secondsLeft <= 0 && !versus && !finalPhase && !autoPlacing && comboCheerStart < 0L)
			{
				mainActor.action = 4;
				mainActor.actionFrame = 0;
				endState = 3;
				finalPhase = false;
				endMessageStart = now;
				resultText = strings[66] + "|" + strings[68];
				comboDeadline = -1L;
				comboCount = 0;
				clearEffects();
				dirtyFlags |= 0x500;
			}
		}
		tickCount++;
		// Everything below runs in the play and ending states, 1 to 3.
		if(gameState > 0 && gameState < 4)
		{
			if(!versus && !tutorial)
			{
				for(int i = 0; i < 4; i++)
				{
					if(slotPanelSteps[i] > 0)
					{
						// Panels ease by a share of the remaining distance; from 119 to 105 over 6
						// steps the y goes 117, 115, 113, 111, 108, 105.
						slotPanelY[i] += (slotPanelTargetY[i] - slotPanelY[i]) / slotPanelSteps[i];
						slotPanelSteps[i]--;
					}
				}
				if(labelSteps > 0)
				{
					labelY += (labelTargetY - labelY) / labelSteps;
					labelSteps--;
				}
				dirtyFlags |= 0x1000;
			}
			// The goal highlight animates its count icon; a new goal hit restarts it at frame 0.
			if(highlightUntil > 0L || versus)
			{
				countIcon.update();
				if(goalFlash)
				{
					countIcon.frame = 0;
					countIcon.delay = 2;
					goalFlash = false;
				}
				if(highlightUntil < now)
				{
					highlightUntil = -1L;
					highlightSlot = -1;
				}
				if(!versus)
					dirtyFlags |= 0x800;
			}
			if(messages.size > 0)
			{
				Object[] msg = (Object[]) messages.get(0);
				long shownAt = ((Long) msg[1]).longValue();
				int duration = ((Integer) msg[2]).intValue();
				// When the head message times out the next one takes over with a fresh start time,
				// surrounded by four sparkles at 4 pixels if its flag is set.
				if((int) (now - shownAt) > duration)
				{
					messages.remove(0);
					if(messages.size > 0)
					{
						Object[] nextMsg = (Object[]) messages.get(0);
						if(((Boolean) nextMsg[5]).booleanValue())
						{
							for(int i = 0; i < 4; i++)
							{
								int dx = 4;
								int dy = 4;
								if(i % 2 == 0)
									dx = -4;
								if(i <= 1)
									dy = -4;
								spawnEffect(sparkleImage, 2, 106 + dx, 44 + dy, 1, 10);
							}
						}
						nextMsg[1] = new Long(now);
					}
				}
			}
			// During a burst or phase 0 the deadline is pushed forward each tick, so the combo
			// time left stays as saved.
			if((bonusPending || phase == 0) && !tutorial)
				comboDeadline = now + comboRemaining;
			// A lapsed combo resets to zero, shakes the screen for 1.2 seconds and vibrates 400 ms
			// later.
			if(comboDeadline >= 0L && comboDeadline - now <= 0L)
			{
				comboDeadline = -1L;
				comboCount = 0;
				GameRenderer.shakeUntil = now + 1200L;
				alertTime = now + 400L;
				lastEvent = 14;
			}
			if(alertTime >= 0L && alertTime - now <= 0L)
			{
				GameRenderer.vibrate(400);
				alertTime = -1L;
			}
			if(comboCheerStart > 0L && now - comboCheerStart >= 2000L)
				comboCheerStart = -1L;
			if(tickCount % 1 == 0)
			{
				boolean wasCheering = false;
				if(mainActor.action == 3 || mainActor.action == 3)
					wasCheering = true;
				mainActor.update();
				// Event 9 marks the tick on which the main actor leaves action 3.
				if(wasCheering && mainActor.action != 3 && mainActor.action != 3)
					lastEvent = 9;
				rightActor.update();
				leftActor.update();
				// The celebration banner lasts while both side actors are still in action 3.
				if(celebrating && (rightActor.action != 3 || leftActor.action != 3))
					celebrating = false;
			}
			// Move the mood one step towards its pending change
			if(moodDelta != 0 && !finalPhase)
			{
				// A delta of -8 from a miss thus lowers mood over eight ticks; mood does not move
				// during the final phase.
				if(moodDelta > 0)
				{
					if(moodDelta - 1 < 0)
					{
						mood += moodDelta;
						moodDelta = 0;
					} else
					{
						mood++;
						moodDelta--;
					}
				} else
				if(moodDelta + 1 > 0)
				{
					mood += moodDelta;
					moodDelta = 0;
				} else
				{
					mood--;
					moodDelta++;
				}
				if(mood > 100)
				{
					mood = 100;
				} else
				if(mood <= 0)
				{
					mood = 0;
					if(tutorial)
					{
						lastEvent = 12;
					} else
					{
						moodDelta = 0;
						mainActor.action = 4;
						mainActor.actionFrame = 0;
						endState = 3;
						endMessageStart = now;
						if(versus)
							resultText = strings[65];
						else
						if(statusLevel == 20)
							resultText = strings[15] + "|" + strings[68];
						else
							resultText = moodText + strings[14] + "|" + strings[68];
						comboDeadline = -1L;
						comboCount = 0;
						clearEffects();
					}
				}
			}
			// Mood 100 selects text 16, 90 to 99 text 17 (as does any mood below 90 in state 2),
			// 50 to 89 text 19, 25 to 49 text 18 and below 25 text 20.
			if(mood == 100)
			{
				statusLevel = 16;
			} else
			if(mood < 90 && gameState != 2)
			{
				if(mood >= 50)
					statusLevel = 19;
				else
				if(mood >= 25)
					statusLevel = 18;
				else
					statusLevel = 20;
			} else
			{
				statusLevel = 17;
			}
			moodText = strings[statusLevel];
			if(GameRenderer.shakeUntil >= 0L)
				dirtyFlags |= 0x300;
			if(barSteps > 0)
			{
				barY += (barTarget - barY) / barSteps;
				barSteps--;
			}
			// Worked example: 5000 pending points show as 3357 on one tick and the remaining 1643
			// on the next.
			if(pendingBonus > 0)
			{
				if(pendingBonus - 3357 < 0)
				{
					totalScore += pendingBonus;
					pendingBonus = 0;
				} else
				{
					pendingBonus -= 3357;
					totalScore += 3357;
				}
				if(versus)
				{
					int previous = bonusLevel;
					// In versus each 10,000,000 points adds 2 to bonusLevel; 25,000,000 gives 4,
					// and each change announces the score in millions and brings in the bar once.
					bonusLevel = totalScore / 10000000 << 1;
					if(bonusLevel != previous)
					{
						if(!levelBarShown)
						{
							barY = 0;
							barTarget = 22;
							barSteps = 10;
							levelBarShown = true;
						}
						messages.clear();
						showMessage(totalScore / 1000000 + strings[22], 106, 40, 4000, true);
					}
				}
				dirtyFlags |= 0x200;
			}
			for(int i = 0; i < flyingTiles.size; i++)
			{
				Animation tile = (Animation) flyingTiles.get(i);
				tile.update();
				if(!tile.moving)
				{
					// A tile that stops with a lane code landed in that slot; the lane becomes the
					// event code.
					if(tile.code >= 0)
					{
						// Tile landed in a slot
						int id = tile.frame;
						if(gameState == 1)
						{
							if(tile.code == 0)
								lastEvent = 0;
							else
							if(tile.code == 1)
								lastEvent = 1;
							else
								lastEvent = 2;
							if(tile.kind == 1)
							{
								// A bonus tile takes the face that completes a scoring set with
								// the other two slots: for lane 0 it checks slots 1 and 2, for
								// lane 1 slots 0 and 2, and for lane 2 slots 0 and 1.
								id = pickMissingTile(slotSprites[tile.code == 0 ? 1 : 0].code, slotSprites[tile.code == 2 ? 1 : 2].code, 0);
								tile.kind = 0;
							}
						}
						setTile(slotSprites[tile.code], id);
						slotSprites[tile.code].y = 26;
						if(gameState == 1)
						{
							checkSlots();
							spawnNext();
						}
						// Each landing ages every other filled slot; one landed on more than 9 -
						// level times breaks, costing 8 mood, so on level 0 the tenth landing
						// elsewhere clears it.
						for(int k = 0; k < 3; k++)
						{
							if(k != tile.code && slotSprites[k].code >= 0)
							{
								slotSprites[k].counter++;
								if(slotSprites[k].counter > 9 - level)
								{
									moodDelta -= 8;
									spawnEffect(burstImage, 2, 48 + 16 * k, 34, 1, 1);
									setTile(slotSprites[k], -1);
								}
							}
						}
					} else
					if(gameState == 1)
					{
						// Tile passed to a side character
						if(hitImage != null)
							spawnEffect(hitImage, 3, tile.x, tile.y, 0, 4);
						spawnEffect(burstImage, 2, tile.x, tile.y, 1, 1);
						Animation bounced = spawnEffect(tileImage, 16, tile.x, tile.y, 0, 0);
						setTile(bounced, tile.frame);
						if(tile.x < 64)
						{
							bounced.moveTo(-20, 0, 4);
							leftWarn = true;
							leftActor.setState(3, false);
						} else
						{
							bounced.moveTo(148, 0, 4);
							rightWarn = true;
							rightActor.setState(3, false);
						}
						// The third pass starts automatic placement: empty slots get random faces,
						// and update() places one slot every 500 ms from placeIndex 0.
						if(passCount >= 3)
						{
							rightWarn = false;
							leftWarn = false;
							autoPlacing = true;
							for(int k = 0; k < 3; k++)
							{
								if(slotSprites[k].code <= 0)
								{
									int col = (GameScreen.random.nextInt() >>> 1) % cols;
									int row = (GameScreen.random.nextInt() >>> 1) % rows;
									setTile(slotSprites[k], 1 + col + row * rows);
								}
							}
							rightActor.setState(2, false);
							leftActor.setState(2, false);
							placeIndex = 0;
							autoPlaceTime = now;
						}
					}
					flyingTiles.remove(i);
					// The index steps back so the tile after the removed one is not skipped.
					i--;
				}
			}
			if(gameState == 1)
			{
				leftGauge.update();
				rightGauge.update();
				// A burst begins once no tile is waiting: four pieces from each side actor
				// converge on (64, 62), followed by a hidden burst marked counter 2 and a hidden
				// tile marked counter 5 after 8 ticks.
				if(bonusBurst && pendingTiles.size == 0)
				{
					bonusBurst = false;
					for(int i = 0; i < 4; i++)
					{
						// Pieces start at heights spaced by half the debris image, from 2 halves
						// above the actor down to 1 below.
						int lift = (2 - i) * (debrisImage.getHeight() >> 1);
						Animation rightPiece = spawnEffect(debrisImage, 2, rightActor.x, rightActor.y - lift, 0, 0);
						rightPiece.frame = (GameScreen.random.nextInt() >>> 1) % rightPiece.frameCount;
						rightPiece.moveTo(64, 62, 6);
						rightPiece.delay = 3 + 3 * i;
						Animation leftPiece = spawnEffect(debrisImage, 2, leftActor.x, leftActor.y - lift, 0, 0);
						leftPiece.frame = (GameScreen.random.nextInt() >>> 1) % leftPiece.frameCount;
						leftPiece.moveTo(64, 62, 6);
						leftPiece.delay = 3 * i;
					}
					Animation burst = spawnEffect(burstImage, 2, 64, 62, 0, 4);
					burst.counter = 2;
					burst.delay = 8;
					burst.visible = false;
					Animation bonusTile = spawnEffect(tileImage, 16, 64, 62, 0, -255);
					bonusTile.visible = false;
					bonusTile.delay = 8;
					bonusTile.loopStart = 4;
					bonusTile.counter = 5;
				}
				if(autoPlacing)
				{
					if(pendingTiles.size > 0)
					{
						autoPlaceTime = now;
					} else
					{
						// Unplaced slots show a new random face each tick until their turn comes.
						for(int k = placeIndex; k < 3; k++)
						{
							int id = (GameScreen.random.nextInt() >>> 1) % rows * 4 + (GameScreen.random.nextInt() >>> 1) % cols;
							slotSprites[k].frame = id;
						}
						if(now - autoPlaceTime >= 500L)
						{
							setTile(slotSprites[placeIndex], slotSprites[placeIndex].frame);
							autoPlaceTime = now;
							placeIndex++;
							if(placeIndex >= 3)
							{
								autoPlacing = false;
								passCount = 0;
								specialCountdown = 3;
								checkSlots();
								lastEvent = 5;
								spawnNext();
							}
						}
					}
				}
			}
			boolean specialFlying = false;
			// Stars (kind -1) that finish while the special is active break their slot, but only
			// if it holds a tile and the combo is below 2.
			for(int i = 0; i < effects.size; i++)
			{
				Animation fx = (Animation) effects.get(i);
				fx.update();
				if(fx.kind == -1)
					specialFlying = true;
				if(!fx.animating && !fx.moving)
				{
					if(fx.kind == -1 && specialActive)
					{
						int target = fx.code;
						slotSprites[target].kind = 0;
						if(slotSprites[target].code >= 0 && comboCount < 2)
						{
							Animation burst = spawnEffect(burstImage, 2, fx.x, fx.y, 1, 1);
							burst.delay = 1;
							for(int k = 0; k < 4; k++)
							{
								int rnd = GameScreen.random.nextInt() >>> 1;
								int dx = 20;
								int dy = 20;
								if(k % 2 == 0)
									dx = -20;
								if(k <= 1)
									dy = -20;
								Animation piece = spawnEffect(debrisImage, 2, fx.x, fx.y, 0, 0);
								piece.frame = rnd % piece.frameCount;
								piece.moveTo(fx.x + dx, fx.y + dy, 6);
							}
							slotSprites[target].code = -1;
							slotSprites[target].frame = 0;
							slotSprites[target].kind = 0;
							slotSprites[target].visible = false;
							GameRenderer.shakeUntil = now + 1200L;
							alertTime = now + 400L;
							if(pendingTiles.size == 0)
								spawnNext();
						}
					} else
					if(fx.counter == 2)
					{
						for(int k = 0; k < effects.size; k++)
						{
							Animation other = (Animation) effects.get(k);
							if(other.counter == 5)
							{
								effects.remove(k);
								break;
							}
						}
						if(bonusPending)
						{
							bonusPending = false;
							Animation bonusTile = new Animation(tileImage, 16);
							setTile(bonusTile, 0);
							bonusTile.kind = 1;
							bonusTile.counter = 0;
							bonusTile.setPosition(64, 62);
							bonusTile.moveTo(64, 42, 20);
							pendingTiles.add(bonusTile);
						}
					}
					if(effects.size > 0)
						effects.remove(i);
					// The index steps back after removal so the next effect is not skipped.
					i--;
				}
			}
			// Once no star is in flight, a special that no completed set answered costs 10 mood
			// and is event 7; in phase 3 it also ends the round through endState 3.
			if(!specialFlying)
			{
				if(specialActive)
				{
					lastEvent = 7;
					moodDelta -= 10;
					if(phase == 3)
					{
						rightMeter = 100;
						mainActor.action = 4;
						mainActor.actionFrame = 0;
						endState = 3;
						endMessageStart = now;
						resultText = strings[68];
						comboDeadline = -1L;
						clearEffects();
					}
				}
				specialActive = false;
			}
			for(int i = 0; i < pendingTiles.size; i++)
			{
				Animation tile = (Animation) pendingTiles.get(i);
				tile.update();
				// A waiting tile that reaches the centre and stops was not caught: the combo and
				// passes reset, the screen shakes, the fever gauge loses 25, mood drops by 8 and
				// the penalty meter gains 20.
				if(!tile.moving)
				{
					// Nobody caught the tile
					int textIdx = 25 + (GameScreen.random.nextInt() >>> 1) % 3;
					showMessage(strings[textIdx], 106, 38, 500, false);
					spawnEffect(burstImage, 2, tile.x, tile.y, 1, 1);
					for(int k = 0; k < 6; k++)
					{
						int rnd = GameScreen.random.nextInt() >>> 1;
						int speed = 6 + rnd % 6;
						int offset = 3 - k << 3;
						Animation piece = spawnEffect(debrisImage, 2, tile.x, tile.y, 0, 0);
						piece.frame = rnd % piece.frameCount;
						piece.moveTo(mainActor.x - offset, mainActor.y, speed);
					}
					lastEvent = 11;
					comboCount = 0;
					passCount = 0;
					rightWarn = false;
					leftWarn = false;
					GameRenderer.shakeUntil = now + 1200L;
					alertTime = now + 400L;
					feverGauge -= 25;
					if(feverGauge < 0)
						feverGauge = 0;
					moodDelta -= 8;
					addMeter(20, meterKind);
					// A miss tries the left special first and then the right.
					if(!trySpecial(false))
						trySpecial(true);
					if(pendingTiles.size > 0)
						pendingTiles.remove(i);
					if(mainActor.action != 3 && mainActor.action != 3)
						mainActor.setState(4, true);
					spawnNext();
				}
			}
			// The ending states also redraw the background and timer area along with the play
			// field.
			if(gameState != 2 && gameState != 3)
				dirtyFlags |= 8;
			else
			if(gameState == 2 || gameState == 3)
				dirtyFlags |= 0x302;
			dirtyFlags |= 0x16;
		} else
		if(gameState == 4)
		{
			// While paused only the menu cursor animates.
			if(menuVisible)
			{
				menuCursor.update();
				dirtyFlags |= 0x8000;
			}
		} else
		if(gameState == 5)
		{
			menuCursor.update();
			dirtyFlags |= 0x4000;
		}
		// Painting happens once per tick with all bits gathered, and the mask is then cleared for
		// the next tick.
		if(gameState != 7 && dirtyFlags > 0)
		{
			paint(dirtyFlags);
			dirtyFlags = 0;
		}
		return exitCode;
	}

	/**
	 * Draws the regions selected by the flag bits in a fixed order onto the shared buffer; later
	 * blocks draw over earlier ones, so the order decides what appears on top.
	 */
	public final void paint(int flags)
	throws Exception
	{
		if(screen == null)
			return;
		// Bits 0x40 and 0x80 draw a full intro page: the goal list, the versus title, or the
		// tutorial hint.
		if((flags & 0x40) != 0 || (flags & 0x80) != 0)
		{
			screen.setClip(0, 0, 128, 117);
			screen.setColor(108);
			screen.fillRect(0, 0, 128, 117);
			screen.setColor(0);
			if(!tutorial)
			{
				screen.fillRect(0, 20, 128, 88);
				screen.drawImage(panelImage, 0, 20, 20);
				screen.drawImage(panelImage, 0, 108, 20);
			} else
			{
				screen.fillRect(0, 20, 128, 88);
				screen.drawImage(panelImage, 0, 20, 20);
				screen.drawImage(panelImage, 0, 108, 20);
			}
			if((flags & 0x40) != 0 && !tutorial)
			{
				int titleIdx;
				if(goalsComplete)
					titleIdx = 47;
				else
					titleIdx = 48;
				if((flags & 0x40) != 0)
					GameScreen.mainFont.drawString(screen, strings[titleIdx], 64, 10, 3);
				int first;
				// In the final phase only the fourth goal is listed, on row 1.
				if(finalPhase)
					first = 3;
				else
					first = 0;
				for(int i = first; i < slotCount; i++)
				{
					int row;
					if(finalPhase)
						row = 1;
					else
						row = i;
					GameScreen.mainFont.drawString(screen, slotLabels[i], 16, Tables.goalRowY[row], 4);
					if(slotTypes[i] != 3 && slotTypes[i] != 4)
						drawGoalIcons(screen, 88, Tables.goalRowY[row] + 16, i, false);
					screen.setColor(16777215);
					screen.drawRect(4, Tables.goalRowY[row] + 1, 6, 6);
					// A goal at or beyond its limit gets its box filled.
					if(slotCounts[i] >= this.slotLimits[i])
						screen.fillRect(6, Tables.goalRowY[row] + 3, 3, 3);
				}
				// An extra last row, strings[56], follows the goals with an empty box.
				GameScreen.mainFont.drawString(screen, strings[56], 16, Tables.goalRowY[slotCount], 4);
				screen.setColor(16777215);
				screen.drawRect(4, Tables.goalRowY[slotCount] + 1, 6, 6);
			} else
			if((flags & 0x80) != 0 && !tutorial)
			{
				GameScreen.mainFont.drawString(screen, strings[46], 64, 58, 3);
			} else
			if(tutorial)
			{
				// Text wraps at 124 pixels, and the previous wrap width is put back afterwards
				// because it is shared.
				int wrap = BitmapFont.wrapWidth;
				BitmapFont.wrapWidth = 124;
				GameScreen.mainFont.drawString(screen, hintText, 64, 64, 19);
				BitmapFont.wrapWidth = wrap;
			}
		}
		if((flags & 1) != 0 || (flags & 2) != 0)
		{
			if(endStart < 0L && gameState != 2 && gameState != 3 && gameState != 5)
			{
				// Bit 1 redraws from the top of the screen, bit 2 only below the 14-pixel top bar;
				// endings and the result state draw the backdrop in place of background and crowd.
				if((flags & 1) != 0)
					screen.setClip(0, 0, 128, 117);
				else
					screen.setClip(0, 14, 128, 103);
				GameRenderer.drawBackground(screen);
				screen.setClip(0, 14, 128, 103);
				GameRenderer.drawCrowd(moodStage, screen);
			} else
			{
				screen.setClip(0, 0, 128, 117);
				screen.setColor(0);
				screen.fillRect(0, 0, 128, 117);
				GameRenderer.drawBackdrop(screen, !finalPhase);
			}
		}
		if((flags & 0x12) != 0)
		{
			screen.setClip(0, 14, 128, 103);
			mainActor.draw(screen);
			if(endStart < 0L && gameState != 2 && gameState != 3 && gameState != 5)
			{
				rightActor.draw(screen);
				leftActor.draw(screen);
				// The versus bar shows bonusLevel in 2-pixel steps up to 10, filled from the
				// right, with a red glow that pulses beyond it.
				if(versus && (barSteps > 0 || levelBarShown))
				{
					screen.setClip(0, 20, 128, meterBar.height + 4);
					screen.setColor(11392726);
					screen.fillRect(100, barY - 2, 24, meterBar.height + 4);
					screen.setColor(0);
					screen.fillRect(101, barY - 1, 22, meterBar.height + 2);
					meterBar.image = greenBar;
					meterBar.frame = 1;
					screen.setClip(0, 20, 128, meterBar.height + 4);
					screen.clipRect(102, barY, 20, meterBar.height);
					meterBar.drawAt(screen, 102, barY, 0);
					int filled;
					if((filled = bonusLevel) > 10)
						filled = 10;
					meterBar.frame = 0;
					meterBar.image = redBar;
					int pulse;
					// The pulse is |3 - tickCount % 5|, cycling 3, 2, 1, 0, 1.
					if((pulse = 3 - tickCount % 5) < 0)
						pulse = -pulse;
					int glow;
					if((glow = filled + pulse) > 10)
						glow = 10;
					screen.setClip(0, 20, 128, meterBar.height + 4);
					screen.clipRect(102 + (10 - glow) * 2, barY, glow * 2, meterBar.height);
					meterBar.drawAt(screen, 102, barY, 0);
					meterBar.image = greenBar;
					screen.setClip(0, 20, 128, meterBar.height + 4);
					screen.clipRect(102 + (10 - filled) * 2, barY, filled * 2, meterBar.height);
					meterBar.drawAt(screen, 102, barY, 0);
				}
				screen.setClip(0, 14, 128, 103);
				if(comboCount >= 1)
				{
					if(comboDeadline >= 0L)
					{
						screen.setColor(0);
						screen.fillRoundRect(2, 38, 36, 5, 4, 4);
						screen.setColor(1061194);
						screen.fillRoundRect(3, 39, 34, 3, 4, 4);
						screen.setColor(16776960);
						// The combo bar shrinks with the time left; half the combo time gives 18
						// of its 36 pixels.
						int width = (int) (comboDeadline - now) * 36 / Tables.comboTimes[playerType];
						screen.fillRect(3, 39, width - 3, 2);
						screen.setColor(16711680);
						screen.drawRect(3, 39, width - 3, 2);
					}
					bodyFont.drawString(screen, strings[11], 20, 38 - bodyFont.height, 1);
					bodyFont.drawString(screen, "x" + comboCount, 20, 43, 1);
				}
				for(int i = 0; i < effects.size; i++)
					((Animation) effects.get(i)).draw(screen, 3);
			}
			// The last ten seconds of a normal round are counted in the centre.
			if(!versus && !finalPhase && secondsLeft > 0 && secondsLeft <= 10)
				bodyFont.drawString(screen, "" + secondsLeft, 64, 50, 3);
			for(int i = 0; i < floatTexts.size; i++)
			{
				Object[] entry = (Object[]) floatTexts.get(i);
				String text = (String) entry[0];
				int x = ((Integer) entry[1]).intValue();
				int y = ((Integer) entry[2]).intValue();
				labelFont.drawString(screen, text, x, y, 3);
				// Popups rise 2 pixels per paint and are dropped below y 44, so one starting at 51
				// is drawn at 51, 49, 47 and 45.
				y -= 2;
				if(y < 44)
					floatTexts.remove(i);
				else
					entry[2] = new Integer(y);
			}
			if(endStart < 0L && gameState != 2 && gameState != 3 && gameState != 5)
			{
				// The remainder by 2 of a signed random is -1, 0 or 1, which makes the warning
				// marks jitter.
				int rightDx = GameScreen.random.nextInt() % 2;
				int rightDy = GameScreen.random.nextInt() % 2;
				if(rightWarn || autoPlacing)
					titleFont.drawString(screen, "!", rightActor.x + rightDx, rightActor.y - 18 - 6 + rightDy, 3);
				int leftDx = GameScreen.random.nextInt() % 2;
				int leftDy = GameScreen.random.nextInt() % 2;
				if(leftWarn || autoPlacing)
					titleFont.drawString(screen, "!", leftActor.x + leftDx, leftActor.y - 18 - 6 + leftDy, 3);
			}
			screen.setClip(0, 0, 128, 117);
			if(endMessageStart >= 0L || gameState == 2 || gameState == 3)
				bodyFont.drawString(screen, resultText, 64, 50, 3);
		}
		if((flags & 0x100) != 0)
		{
			if(secondsLeft < 0 || endStart >= 0L)
				secondsLeft = 0;
			int minutes = secondsLeft / 60;
			int seconds = secondsLeft % 60;
			// Worked example: 137 seconds is shown as 02:17.
			String s = (minutes < 10 ? "0" : "") + minutes + ":" + (seconds <= 9 ? "0" : "") + seconds;
			screen.setClip(0, 1, 30, 17);
			GameRenderer.drawBackdrop(screen, !finalPhase);
			timeFont.drawString(screen, s, 4, 9, 6);
		}
		if((flags & 0x200) != 0)
		{
			String s;
			// Scores of 9999999 or more show as 9999999.
			if(totalScore < 9999999)
				s = "" + (totalScore > 9999999 ? totalScore % 9999999 : totalScore);
			else
				s = "9999999";
			screen.setClip(94, 0, 34, 17);
			GameRenderer.drawBackdrop(screen, !finalPhase);
			timeFont.drawString(screen, s, 126, 8, 10);
		}
		if((flags & 4) != 0)
		{
			// Outside phases 2 and 3 the top centre shows the mood dial, whose needle moves by
			// mood.
			if(phase != 3 && phase != 2)
			{
				screen.setClip(64 - (moodDial.getWidth() >> 1), 0, moodDial.getWidth(), moodDial.getHeight());
				GameRenderer.drawBackdrop(screen, true);
				int angle;
				if(mood >= 90)
				{
					// At 90 or above the angle runs from 14 down to 0 at mood 100; mood 95 gives
					// (100 - 50) * 14 / 100 = 7.
					angle = (100 - (mood - 90) * 100 / 10) * 14 / 100;
				} else
				{
					// Below 90 the angle grows from 14 to 42; mood 60 gives 14 + 33 * 28 / 100 =
					// 23.
					angle = 14 + (90 - mood) * 100 / 89 * 28 / 100;
				}
				screen.setClip(64 - (moodDial.getWidth() >> 1), 0, moodDial.getWidth(), 18);
				screen.setColor(0);
				screen.fillArc(0, -9, 128, 128, 68 + angle, 2);
				screen.setColor(5000268);
				screen.fillArc(0, -9, 128, 128, 68 + angle, 1);
				screen.setClip(64 - (moodDial.getWidth() >> 1), 0, moodDial.getWidth(), moodDial.getHeight());
				screen.drawImage(moodDial, 64, 0, 17);
				labelFont.drawString(screen, moodText, 64, 14, 1);
			} else
			{
				// In phases 2 and 3 the top bar shows the fever gauge on the left and the fuller
				// side meter on the right, each as a percentage and three bars.
				screen.setClip(0, 1, 40, 16);
				GameRenderer.drawBackdrop(screen, false);
				leftGauge.draw(screen, 0);
				labelFont.drawString(screen, feverGauge + "%", 40, 1, 8);
				int sideMeter;
				if(this.rightMeter > this.leftMeter)
					sideMeter = this.rightMeter;
				else
					sideMeter = this.leftMeter;
				screen.setClip(88, 1, 40, 16);
				GameRenderer.drawBackground(screen);
				rightGauge.draw(screen, 0);
				labelFont.drawString(screen, sideMeter + "%", 88, 1, 4);
				for(int i = 0; i < 3; i++)
				{
					screen.setClip(44, 2, 40, 11);
					meterBar.frame = 1;
					meterBar.drawAt(screen, 44, 2 + i * meterBar.height, 0);
					meterBar.drawAt(screen, 64, 2 + i * meterBar.height, 0);
					meterBar.frame = 0;
					// A level of 75 or more uses the green bar, 50 or more the yellow and less
					// than that the red.
					if(feverGauge >= 75)
						meterBar.image = greenBar;
					else
					if(feverGauge >= 50)
						meterBar.image = yellowBar;
					else
						meterBar.image = redBar;
					// The fill is the bar width scaled by percent, so 75 fills three quarters of
					// it.
					int leftWidth = meterBar.width * feverGauge / 100;
					screen.setClip(44, 2, leftWidth, 11);
					meterBar.drawAt(screen, 44, 2 + i * meterBar.height, 0);
					if(sideMeter >= 75)
						meterBar.image = greenBar;
					else
					if(sideMeter >= 50)
						meterBar.image = yellowBar;
					else
						meterBar.image = redBar;
					int rightWidth = meterBar.width * sideMeter / 100;
					// The right fill is clipped so it grows leftward from x 84.
					screen.setClip(84 - rightWidth, 2, rightWidth, 11);
					meterBar.drawAt(screen, 64, 2 + i * meterBar.height, 0);
				}
			}
		}
		if((flags & 8) != 0)
		{
			screen.setClip(0, 14, 128, 103);
			for(int i = 0; i < 3; i++)
			{
				int x = 48 + i * 16;
				int dx = 0;
				int dy = 0;
				int shake;
				// Slots shake by counter * 3 / (9 - level) pixels; on level 0 a counter of 3 gives
				// 1, which makes no offset, while 6 gives offsets from -1 to 1.
				if(slotSprites[i].counter > 0 && (shake = slotSprites[i].counter * 3 / (9 - level)) > 0)
				{
					dx = GameScreen.random.nextInt() % shake;
					dy = GameScreen.random.nextInt() % shake;
				}
				// Visibility follows the code, so emptied slots disappear.
				slotSprites[i].visible = slotSprites[i].code != -1;
				slotSprites[i].x = x + dx;
				slotSprites[i].y = 26 + dy;
				slotSprites[i].draw(screen, 1);
			}
			screen.setClip(0, 0, 128, 117);
			// Queues stack downward from y 80 in 16-pixel steps, shifted by the sliding offset.
			for(int i = 0; i < leftQueue.size; i++)
				((Animation) leftQueue.get(i)).drawAt(screen, 22, leftQueueOffset + 80 + 16 * i, 3);
			for(int i = 0; i < rightQueue.size; i++)
				((Animation) rightQueue.get(i)).drawAt(screen, 104, rightQueueOffset + 80 + 16 * i, 3);
			screen.setClip(0, 86, 39, 31);
			screen.drawImage(sideImage, -39, 86, 20);
			screen.setClip(89, 86, 39, 31);
			screen.drawImage(sideImage, 89, 86, 20);
			screen.setClip(0, 14, 128, 103);
			for(int i = 0; i < pendingTiles.size; i++)
			{
				Animation tile = (Animation) pendingTiles.get(i);
				// A bonus tile cycles its faces from 1 to 15 inside four rings; a 16-pixel tile
				// gives ring sizes 30, 24, 18 and 12, and the bright ring moves with glowIndex.
				if(tile.kind == 1)
				{
					// Bonus tile cycles through all faces inside glowing rings
					tile.frame++;
					if(tile.frame >= 16)
						tile.frame = 1;
					int ringW;
					int ringH = ringW = (tile.width + (tile.width >> 1)) / 4;
					glowIndex++;
					if(glowIndex > 4)
						glowIndex = 0;
					for(int k = 0; k < 4; k++)
					{
						if(k == glowIndex)
							screen.setColor(16514999);
						else
							screen.setColor(15531560 + 16384 * k);
						int w = ringW + (4 - k) * ringW;
						int h = ringH + (4 - k) * ringH;
						screen.fillArc(tile.x - (w >> 1), tile.y - (h >> 1), w, h, 0, 360);
					}
				}
				tile.draw(screen, 3);
			}
			for(int i = 0; i < flyingTiles.size; i++)
			{
				Animation tile = (Animation) flyingTiles.get(i);
				if(tile.code >= 0)
				{
					// A tile bound for a slot outlines that slot; lane 1 gives a box starting at x
					// 56.
					int left = 48 + tile.code * 16 - 8;
					screen.setColor(16722689);
					screen.drawRoundRect(left + 1, 26, 14, 14, 4, 4);
					screen.drawRoundRect(left + 3, 28, 10, 10, 4, 4);
					screen.setColor(16245637);
					screen.drawRoundRect(left + 2, 27, 12, 12, 4, 4);
				}
				if(tile.kind == 1)
				{
					tile.frame++;
					if(tile.frame >= 16)
						tile.frame = 1;
				}
				tile.draw(screen, 3);
			}
		}
		if((flags & 0x12) != 0 && messages.size > 0)
		{
			Object[] msg = (Object[]) messages.get(0);
			String text = (String) msg[0];
			int x = ((Integer) msg[3]).intValue();
			int y = ((Integer) msg[4]).intValue();
			int width = bodyFont.textWidth(text);
			// The head message is kept inside the screen; width 60 at x 106 would reach 138, so it
			// moves to 96.
			if(x - width / 2 <= 0)
				x = width / 2;
			if(128 <= x + (width / 2 + 2))
				x = 128 - (width / 2 + 2);
			bodyFont.drawString(screen, text, x, y, 3);
		}
		if((flags & 0x800) != 0 && highlightSlot >= 0)
		{
			screen.setClip(0, 0, 128, 117);
			boolean drawn = drawGoalIcons(screen, 46, 100, highlightSlot, true);
			// The count sits after four symbol widths from x 46.
			int x = 46 + (goalSymbol.width << 2);
			if(drawn)
			{
				countIcon.drawAt(screen, x, 100, 2);
				labelFont.drawString(screen, "x", x, 100, 3);
				int countX = x + (countIcon.width >> 1);
				labelFont.drawString(screen, "" + slotCounts[highlightSlot], countX, 100, 3);
			}
		}
		// Status texts share y 95 and are drawn in this order, so a later one overlaps an earlier
		// one.
		if((flags & 0x12) != 0)
		{
			if(autoPlacing && pendingTiles.size == 0)
				titleFont.drawString(screen, strings[60], 64, 95, 3);
			if(specialActive)
				titleFont.drawString(screen, strings[61], 64, 95, 3);
			if(celebrating)
			{
				titleFont.drawString(screen, strings[62], 64, 95, 3);
			} else
			if(mainActor.action != 3 && mainActor.action != 3)
			{
				if(now <= bonusTextUntil)
					titleFont.drawString(screen, strings[64], 64, 95, 3);
				else
				if(finalPhase && (phase == 1 || phase == 2))
					titleFont.drawString(screen, strings[59], 64, 95, 3);
			} else
			{
				titleFont.drawString(screen, strings[63], 64, 95, 3);
			}
			if(versus)
			{
				GameScreen.mainFont.drawString(screen, strings[69], 80, 100, 10);
				countIcon.drawAt(screen, 80, 100, 2);
				labelFont.drawString(screen, "" + maxCombo, 80 + (countIcon.width >> 1), 100, 3);
			}
		}
		if((flags & 0x8000) != 0)
		{
			screen.setClip(0, 86, 39, 31);
			screen.drawImage(sideImage, -39, 86, 20);
			screen.setClip(89, 86, 39, 31);
			screen.drawImage(sideImage, 89, 86, 20);
			// Opening the pause menu also redraws the goal panels beneath it.
			flags |= 0x1000;
		}
		if((flags & 0x1000) != 0 && !versus && !tutorial)
		{
			labelFont.spacing = 0;
			// The banner is clipped at y 117 so only the part that has risen shows.
			if((goalsComplete || labelSteps > 0) && labelY < 117)
			{
				int visible;
				if((visible = 117 - labelY) < 0)
					visible = 0;
				int left = 64 - (labelWidth >> 1);
				screen.setClip(left, labelY, labelWidth, visible);
				screen.setColor(0);
				screen.fillRect(left, labelY, labelWidth, 12);
				screen.setColor(16777215);
				screen.drawRect(left, labelY, labelWidth - 1, 12);
				GameScreen.mainFont.drawString(screen, bannerText, left + (labelWidth >> 1), labelY + 6, 3);
			}
			int first;
			if(finalPhase)
				first = 3;
			else
				first = 0;
			for(int i = first; i < slotCount; i++)
			{
				if(slotPanelY[i] < 117)
				{
					// Panels are clipped at y 117 so they appear to rise from below the play area.
					screen.setClip(Tables.barX[i], slotPanelY[i], Tables.barWidths[i], 117 - slotPanelY[i]);
					screen.drawImage(slotBars[i], Tables.barX[i], slotPanelY[i], 20);
					int right = Tables.barX[i] + Tables.barWidths[i] - 1;
					int y = slotPanelY[i] + 6;
					String s;
					// Score goals show their target; the others show count over target.
					if(slotTypes[i] == 4)
						s = this.slotLimits[i] + strings[21];
					else
						s = slotCounts[i] + "/" + this.slotLimits[i];
					labelFont.drawString(screen, s, right, y, 10);
				}
			}
			labelFont.spacing = 0;
		}
		if((flags & 0x12) != 0 && gameState != 4 && (phase == 1 || phase == 2))
		{
			// Phases 1 and 2 show a boxed popup over the play field: the bonus tally, then the new
			// goal.
			screen.setClip(6, 21, 116, 74);
			screen.setColor(108);
			screen.fillRect(6, 21, 116, 74);
			screen.setClip(0, 0, 128, 117);
			screen.setColor(16777215);
			screen.drawRect(6, 21, 115, 73);
			screen.setColor(9211020);
			screen.drawRect(7, 22, 114, 72);
			if(phase == 1)
			{
				bodyFont.drawString(screen, phaseTitle, 64, 37, 3);
				GameScreen.mainFont.drawString(screen, phaseSubtitle, 64, 58, 3);
			} else
			if(phase == 2)
			{
				// Phase 2 also makes the fourth goal the highlighted one.
				highlightSlot = 3;
				GameScreen.mainFont.drawString(screen, strings[59] + " " + strings[12] + slotLabels[3], 64, 45, 3);
				drawGoalIcons(screen, 48, 71, highlightSlot, false);
			}
		}
		if((flags & 0x400) != 0)
		{
			GameRenderer.drawSoftkeys(screen);
			String rightLabel = "";
			String leftLabel = "";
			// Soft key labels depend on the state: play shows only the right label, the tutorial
			// text and intro show both, and the pause menu shows one chosen by quitSelected.
			if(gameState == 1)
			{
				rightLabel = strings[0];
			} else
			if(subState == 4)
			{
				rightLabel = strings[0];
				leftLabel = strings[7];
			} else
			if(gameState == 4)
			{
				if(quitSelected)
					rightLabel = strings[1];
				else
					leftLabel = strings[6];
			} else
			if(gameState == 0)
			{
				rightLabel = strings[1];
				leftLabel = strings[7];
			}
			GameScreen.mainFont.drawString(screen, leftLabel, 4, 119, 4);
			GameScreen.mainFont.drawString(screen, rightLabel, 124, 119, 8);
		}
		if((flags & 0x8000) != 0)
		{
			int left;
			int top;
			int width;
			int height;
			// The tutorial text fills the whole play area; the menus use a smaller box.
			if(subState == 4)
			{
				left = 0;
				top = 0;
				width = 128;
				height = 117;
			} else
			{
				left = 6;
				top = 32;
				width = 116;
				height = 68;
			}
			screen.setClip(left, top, width, height);
			screen.setColor(108);
			screen.fillRect(left, top, width, height);
			screen.setColor(16777215);
			screen.drawRect(left, top, width - 1, height - 1);
			screen.setColor(9211020);
			screen.drawRect(left + 1, top + 1, width - 2, height - 2);
			if(menuVisible && subState != 4)
			{
				// The cursor steps 13 pixels per option from y 45; confirmations start at y 71.
				menuCursor.x = 30 - menuCursor.width - 4;
				if(cursorIndex == 0)
				{
					if(subState != 1 && subState != 2)
						menuCursor.y = 45;
					else
						menuCursor.y = 71;
				} else
				if(cursorIndex == 1)
				{
					if(subState != 1 && subState != 2)
						menuCursor.y = 58;
					else
						menuCursor.y = 84;
				} else
				if(cursorIndex == 2)
				{
					menuCursor.y = 71;
				} else
				{
					menuCursor.y = 84;
				}
				screen.drawImage(menuBackground, menuCursor.x + (menuCursor.width >> 1), menuCursor.y, 6);
				menuCursor.draw(screen, 2);
				menuIcon.drawAt(screen, menuCursor.x + (menuCursor.width >> 1), menuCursor.y, 3);
				if(subState == 0)
				{
					GameScreen.mainFont.drawString(screen, strings[7], 30, 45, 6);
					GameScreen.mainFont.drawString(screen, strings[9], 30, 58, 6);
					GameScreen.mainFont.drawString(screen, strings[10], 30, 71, 6);
					GameScreen.mainFont.drawString(screen, strings[8], 30, 84, 6);
				} else
				if(subState == 1 || subState == 2)
				{
					if(subState == 1)
						GameScreen.mainFont.drawString(screen, strings[2], left + (width >> 1), 45, 3);
					else
						GameScreen.mainFont.drawString(screen, strings[3], left + (width >> 1), 45, 3);
					GameScreen.mainFont.drawString(screen, strings[4], 30, 71, 6);
					GameScreen.mainFont.drawString(screen, strings[5], 30, 84, 6);
				}
			} else
			if(subState == 4)
			{
				int wrap = BitmapFont.wrapWidth;
				BitmapFont.wrapWidth = width - 4;
				GameScreen.mainFont.drawString(screen, stepTitle + "||" + hintText + "||" + strings[53], left + (width >> 1), top + (height >> 1), 19);
				BitmapFont.wrapWidth = wrap;
			}
		}
		if((flags & 0x2000) != 0)
		{
			screen.setClip(0, 0, 128, 128);
			screen.setColor(108);
			screen.fillRect(0, 0, 128, 128);
			if(!tutorial && !versus)
			{
				screen.setColor(0);
				screen.fillRect(0, 20, 128, 70);
				screen.drawImage(panelImage, 0, 20, 20);
				screen.drawImage(panelImage, 0, 90, 20);
				String s;
				// exitCode 0 or 1 shows the success heading; otherwise the heading reports how
				// many goals were met, with separate texts for none and one.
				if(exitCode <= 1)
				{
					s = strings[67] + "|" + strings[47];
				} else
				{
					int achieved = 0;
					for(int i = 0; i < slotCount; i++)
					{
						if(slotFilled[i])
							achieved++;
					}
					if(achieved <= 0)
						s = strings[68] + "|" + strings[51];
					else
					if(1 == achieved)
						s = strings[68] + "|" + strings[55];
					else
						s = GameScreen.formatPlaceholder(strings[68] + "|" + strings[54], "" + achieved);
				}
				GameScreen.mainFont.drawString(screen, s, 64, 10, 3);
				GameScreen.mainFont.drawString(screen, strings[29] + ": " + totalScore, 126, 80, 8);
				for(int i = 0; i < slotCount; i++)
				{
					// The fourth goal row appears only if it was met.
					if(3 != i || slotFilled[i])
					{
						GameScreen.mainFont.drawString(screen, slotLabels[i], 16, Tables.resultRowY[i], 4);
						screen.setColor(16777215);
						screen.drawRect(4, Tables.resultRowY[i] + 1, 6, 6);
						if(slotFilled[i])
							screen.fillRect(6, Tables.resultRowY[i] + 3, 3, 3);
					}
				}
				GameScreen.mainFont.drawString(screen, strings[56], 16, Tables.resultRowY[slotCount], 4);
				screen.setColor(16777215);
				screen.drawRect(4, Tables.resultRowY[slotCount] + 1, 6, 6);
				// The last row is ticked only for a successful round.
				if(exitCode <= 1)
					screen.fillRect(6, Tables.resultRowY[slotCount] + 3, 3, 3);
			} else
			if(versus)
			{
				screen.setColor(0);
				screen.fillRect(0, 18, 128, 72);
				screen.drawImage(panelImage, 0, 18, 20);
				screen.drawImage(panelImage, 0, 90, 20);
				// The versus summary lists the elapsed time, best combo and score, headed by the
				// record text if a record was set.
				int minutes = elapsedSeconds / 60;
				int seconds = elapsedSeconds % 60;
				String s = (minutes < 10 ? "0" : "") + minutes + ":" + (seconds <= 9 ? "0" : "") + seconds;
				summaryText = strings[70] + "|" + s + "|" + strings[69] + "|" + maxCombo + "|" + strings[29] + ":|" + totalScore;
				if(newRecord)
					GameScreen.mainFont.drawString(screen, strings[71], 64, 8, 3);
				else
					GameScreen.mainFont.drawString(screen, strings[65] + "!", 64, 8, 3);
				GameScreen.mainFont.drawString(screen, summaryText, 64, 30, 1);
			}
		}
		if((flags & 0x4000) != 0)
		{
			// With exitCode above 1 two options, at y 106 and 118, replace the prompt.
			if(exitCode > 1)
			{
				screen.setColor(108);
				screen.fillRect(6, 96, 116, 36);
				menuCursor.x = 38 - menuCursor.width;
				if(cursorIndex == 0)
					menuCursor.y = 106;
				else
				if(cursorIndex == 1)
					menuCursor.y = 118;
				screen.drawImage(menuBackground, menuCursor.x + (menuCursor.width >> 1), menuCursor.y, 6);
				menuCursor.draw(screen, 2);
				menuIcon.drawAt(screen, menuCursor.x + (menuCursor.width >> 1), menuCursor.y, 3);
				GameScreen.mainFont.drawString(screen, strings[10], 38, 106, 6);
				GameScreen.mainFont.drawString(screen, strings[7], 38, 118, 6);
				return;
			}
			GameScreen.mainFont.drawString(screen, strings[53], 64, 116, 1);
		}
	}

	/**
	 * Draws a goal's icons at (x, y) and returns true when tiles were drawn. Types 0, 1 and 2 draw
	 * three tiles, either as small symbols in the given Graphics or as full tiles on the shared
	 * buffer; type 3 draws only the combo label and type 4 draws nothing.
	 */
	public final boolean drawGoalIcons(Graphics g, int x, int y, int slot, boolean symbols)
	throws Exception
	{
		boolean drawn = false;
		int type;
		if((type = slotTypes[slot]) != 0 && type != 1 && type != 2)
		{
			if(type == 3)
			{
				labelFont.spacing = 0;
				labelFont.drawString(g, strings[11], x, y, 2);
				labelFont.spacing = 0;
			}
		} else
		{
			int row = 0;
			int col = 0;
			// A column goal fixes the column and steps through rows 0 to 2, a row goal fixes the
			// row and steps through columns, and type 2 steps both, giving tiles (0,0), (1,1) and
			// (2,2).
			if(type == 0)
				col = colType;
			else
			if(type == 1)
				row = rowType;
			Animation tile = new Animation(tileImage, 16);
			for(int i = 0; i < 3; i++)
			{
				if(type == 0 || type == 2)
					row = i;
				if(type == 1 || type == 2)
					col = i;
				if(symbols)
				{
					// Symbols use the colour variant chosen by row and the frame chosen by column.
					goalSymbol.image = symbolFrames[row];
					goalSymbol.frame = col;
					goalSymbol.drawAt(g, x, y, 2);
					x += goalSymbol.width;
				} else
				{
					setTile(tile, col + 4 * row);
					tile.drawAt(screen, x, y, 3);
					x += 16;
				}
			}
			drawn = true;
		}
		return drawn;
	}

	// ========== Private Methods ==========

	// Key sequence per player that completes the level at once
	private final boolean checkCheat(int key)
	{
		// One key sequence per player type, all ending in key 6; only the first four rows can
		// match, since playerType ranges from 0 to 3.
		int[][] codes = {{6, 6, 6, 6, 2, 5, 6}, {6, 6, 6, 6, 2, 2, 5, 5, 6}, {6, 6, 6, 6, 2, 5, 2, 5, 6},
				{6, 6, 6, 6, 2, 5, 2, 2, 2, 6}, {6, 6, 6, 6, 2, 2, 5, 5, 2, 5, 6}};
		// Only normal rounds check the sequence.
		if(!tutorial && !versus)
		{
			if(key == codes[playerType][cheatStep])
			{
				cheatStep++;
				// A completed sequence fills every goal and fever, then ends the round through
				// endState 2 as addMeter() does.
				if(cheatStep >= codes[playerType].length)
				{
					finalPhase = true;
					for(int i = 0; i < slotFilled.length; i++)
					{
						slotCounts[i] = slotLimits[i];
						slotFilled[i] = true;
					}
					goalFlash = true;
					goalsComplete = true;
					feverGauge = 100;
					mainActor.action = 3;
					mainActor.actionFrame = 0;
					endState = 2;
					endMessageStart = now;
					resultText = strings[67];
					comboDeadline = -1L;
					comboCount = 0;
					clearEffects();
					cheatStep = 0;
					return true;
				}
			} else
			{
				// A wrong key restarts matching at the first entry, and that key itself is not
				// counted as a first step.
				cheatStep = 0;
			}
		}
		return false;
	}

}
