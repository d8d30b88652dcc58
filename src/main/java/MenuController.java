/*
 * Runs the front-end menus. It builds StageInfo screens from the loaded text tables, keeps them on
 * a stack, draws the current one each frame and turns key codes into menu actions. paint and
 * handleKey both work on currentScreen. handleKey sends selections, and the -1 and -2 actions that
 * come from keys -6 and -7 or from paging off either end of a text screen, to onMenuAction.
 * onMenuAction pushes, pops or rebuilds screens and changes MainCanvas settings and progress.
 * pushScreen sets loadedScreenId to -1, so the next paint loads the background and sound, and
 * handleKey ignores keys until that paint. Static helpers read the language list, match the
 * platform locale and draw the hint box.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuController implements GameConstants
{
  /**
   * The screen that paint draws and handleKey acts on. pushScreen saves the previous one on
   * screenStack and popScreen restores it.
   */
  public StageInfo currentScreen;
  public Stack screenStack = new Stack();
  /**
   * Built by buildStatsText as a header line followed by one '|'-separated value per level; paint
   * draws both columns beside the level names of the stats screens.
   */
  public String scoreColumn;
  public String comboColumn;
  // key sequence entered on the level menu that unlocks every level
  public final int[] unlockSequence = new int[]{1, 1, 1, 1, 55, 5, 2, 1};
  /**
   * Position in unlockSequence of the next expected key; -1 means the sequence is not being tracked.
   */
  public int unlockStep;
  /**
   * The highlighted entry of currentScreen. On the two level carousels it is also the level passed
   * to GameScreen2.beginLevel and scheduleActorSwitch.
   */
  public int selectedIndex;
  /**
   * Per-level value cycled through 0..2 on the carousel; it becomes MainCanvas.difficulty when a level
   * starts.
   */
  public int[] difficulties = new int[5];
  /**
   * onMenuAction sets this to 1 to start a level. While it is above 0, paint returns before
   * drawing anything.
   */
  public int levelStartPending = -1;
  /**
   * Frame width of cursorSprite; paint subtracts half of it so the cursor and highlight bar sit
   * left of the entries.
   */
  public int cursorWidth;
  /**
   * Index into wrappedLines of the page shown on a mode 1 screen. handleKey sets it to -1 once
   * paging leaves the screen.
   */
  public int pageIndex;
  /**
   * X of the scrolling hint on the carousel strip. It moves 2 pixels left per frame and jumps back
   * to scrollTarget once it reaches scrollEnd.
   */
  public int marqueeX;
  /**
   * Frames counted since the last slide ended. In hard mode the marquee for an uncleared level
   * starts only after 16 frames.
   */
  public int scrollFrame;
  /**
   * Index of the level name that slides out during a carousel slide.
   */
  public int scrollFrom;
  public int outgoingX;
  /**
   * During a slide, the x the outgoing name heads for: 360 or -120, both off the strip. Afterwards
   * it is the x where the marquee restarts.
   */
  public int scrollTarget;
  public int incomingX;
  /**
   * During a slide, the x where the incoming name settles (centered on 120). Afterwards it is the
   * marquee wrap point, 75 minus the text width, so the text has fully left the strip's left edge.
   */
  public int scrollEnd;
  /**
   * Frames left in the current slide. handleKey sets it to 12; paint counts it down and ignores
   * nothing else, while handleKey drops keys until it reaches 0.
   */
  public int scrollSteps;
  /**
   * The screen id last passed to GameScreen2.loadScreen. -1 forces a reload on the next paint, and
   * handleKey ignores keys until that paint.
   */
  public int loadedScreenId = -1;
  public int messageIndex;
  /**
   * True after the first confirm on a level. While it is set, keys 5 and 2 cycle
   * MainCanvas.selectedVariant instead of sliding the carousel.
   */
  public boolean choosingVariant;
  /**
   * Pages produced by wrapText for the current mode 1 screen; each page is a string with '|'
   * between its lines.
   */
  public String[] wrappedLines;
  /**
   * Text the carousel shows as a marquee. It is null while the chosen variant is within the
   * level's cleared difficulties.
   */
  public String hintText;
  /**
   * Hint pages shown in the box drawn by showMessage over the level menu while MainCanvas.hintsOn
   * is set.
   */
  public String[] messages;
  /**
   * Loaded from a resource in the constructor. If loading throws, the error is swallowed and
   * kermitSprite stays null.
   */
  public static Image kermitHeadImage;
  public static Image pauseHighlightImage;
  /**
   * A 152 by 18 gradient bar built in the constructor and drawn behind the selected menu row.
   */
  public static Image highlightBarImage;
  public Animation kermitSprite;
  public Animation cursorSprite;
  public BitmapFont textFont;
  /**
   * initScreens builds most of these. onMenuAction creates editMenu, confirmMenu, aboutMenu,
   * gameOverMenu and retryMenu afresh each time they are opened. resultMenu is only compared
   * against and set to null in this class.
   */
  public StageInfo languageMenu;
  public StageInfo languageChoiceMenu;
  public StageInfo infoMenu;
  public StageInfo normalStatsMenu;
  public StageInfo hardStatsMenu;
  public StageInfo mainMenu;
  public StageInfo settingsMenu;
  public StageInfo extrasMenu;
  public StageInfo quitMenu;
  public StageInfo resetMenu;
  public StageInfo editMenu;
  public StageInfo levelMenu;
  public StageInfo clearedLevelMenu;
  public StageInfo confirmMenu;
  public StageInfo resultMenu;
  public StageInfo aboutMenu;
  public StageInfo gameOverMenu;
  public StageInfo retryMenu;
  /**
   * 1-based index chosen by detectLocale.
   */
  public static int languageNumber = 0;
  public static int languageCount;
  /**
   * Parallel to languageNames after loadLanguages: entry i is the code whose text resource holds
   * language i.
   */
  public static String[] localeCodes = null;
  public static String[] languageNames = null;
  private static Image placeholderImage = null;

  /**
   * Must run after MainCanvas.font is set and the language tables are loaded, because it ends by
   * calling initScreens. MainCanvas.advanceProgress is called between steps.
   */
  public MenuController()
    throws Exception
  {
    this.textFont = MainCanvas.font;
    System.gc();
    // The cursor loops over frames 1 to 3 only, so frame 0 of the image is never shown in the
    // loop.
    this.cursorSprite = new Animation(GameScreen2.decodeImage(30, false), 4);
    this.cursorSprite.firstFrame = 1;
    this.cursorSprite.lastFrame = 3;
    this.cursorSprite.startLoop();
    this.cursorWidth = this.cursorSprite.frameWidth;
    MainCanvas.advanceProgress();
    // Each bar gets two gradient fills under different MainCanvas.setClipRect areas: first the
    // whole bar, then rows 2 to 14 only.
    highlightBarImage = Image.createImage(152, 18);
    Graphics graphics = highlightBarImage.getGraphics();
    MainCanvas.setClipRect(0, 0, 152, 18);
    MainCanvas.fillGradientHorizontal(graphics, 3771614, 0);
    MainCanvas.setClipRect(0, 2, 152, 13);
    MainCanvas.fillGradientHorizontal(graphics, 108, 0);
    pauseHighlightImage = Image.createImage(130, 18);
    graphics = pauseHighlightImage.getGraphics();
    MainCanvas.setClipRect(0, 0, 130, 18);
    MainCanvas.fillGradientHorizontal(graphics, 3771647, 108);
    MainCanvas.setClipRect(0, 2, 130, 13);
    MainCanvas.fillGradientHorizontal(graphics, 139, 108);
    // Capped at 2 because the carousel only cycles difficulties through 0..2.
    for (int i = 0; i < 5; i++)
      this.difficulties[i] = Math.min(2, MainCanvas.clearedDifficulties[i]);
    // The head image is optional: an exception here is ignored and the constructor still builds
    // the screens.
    try
    {
      kermitHeadImage = Image.createImage("/kermit_head.png");
      this.kermitSprite = new Animation(kermitHeadImage);
    }
    catch (Exception e)
    {
    }
    initScreens();
  }

  /**
   * Builds the menus from the loaded text tables. Most exist only once languageIndex >= 0 and
   * levelText is loaded, so this runs again after a language change.
   */
  public final void initScreens()
  {
    // Stops unlock-sequence tracking. onMenuAction sets unlockStep to 0 again whenever it pushes
    // levelMenu.
    this.unlockStep = -1;
    String[] names = languageNames;
    // The language menu exists only with more than one language. Every state is -1, so paint draws
    // no checkbox beside its names.
    if (languageCount > 1)
    {
      this.languageMenu = new StageInfo();
      this.languageMenu.names = names;
      this.languageMenu.mode = 0;
      this.languageMenu.entryX = new int[languageCount];
      this.languageMenu.entryY = new int[languageCount];
      this.languageMenu.states = new int[languageCount];
      for (int i = 0; i < languageCount; i++)
        this.languageMenu.states[i] = -1;
      this.languageMenu.rightLabel = "";
      this.languageMenu.leftLabel = "ok";
      this.languageMenu.screenId = 0;
    }
    // Menus that read levelText are skipped until a language is chosen and its text is loaded.
    // They are created on a later call.
    if ((MainCanvas.languageIndex >= 0) && (MainCanvas.levelText != null))
    {
      // Shared by quitMenu and resetMenu. Entry 0 and entry 1 become actions 0 and 1, which
      // onMenuAction treats as back and confirm.
      short[] answerIds = { 6, 7 };
      if (languageCount > 1)
      {
        this.languageChoiceMenu = new StageInfo(1, new short[languageCount], 3, 8, 0);
        this.languageChoiceMenu.names = names;
        MainCanvas.advanceProgress();
      }
      // The five entries line up with actions 0 to 4 in onMenuAction's mainMenu branch: normal
      // levels, cleared levels, stats, settings and extras.
      this.mainMenu = new StageInfo(1, new short[] { 105, 107, 108, 113, 114 }, 103, 8, 0);
      MainCanvas.advanceProgress();
      this.levelMenu = new StageInfo(1, new short[5], 195, 8, 2);
      // Level k shows its name once k is at most unlockedLevels, otherwise text 111. With
      // unlockedLevels 2, levels 0 to 2 are named and levels 3 and 4 show text 111.
      int k = 0;
      for (k = 0; k < 5; k++)
        if (k <= MainCanvas.unlockedLevels)
          this.levelMenu.names[k] = MainCanvas.levelText[(133 + k)];
        else
          this.levelMenu.names[k] = MainCanvas.levelText[111];
      this.levelMenu.screenId = 1;
      this.clearedLevelMenu = new StageInfo(1, new short[5], 195, 8, 2);
      // Here bit k of clearedMask decides the name. A mask of 5 (binary 101) names levels 0 and 2
      // only.
      for (k = 0; k < 5; k++)
        if ((MainCanvas.clearedMask & 1 << k) != 0)
          this.clearedLevelMenu.names[k] = MainCanvas.levelText[(133 + k)];
        else
          this.clearedLevelMenu.names[k] = MainCanvas.levelText[111];
      this.clearedLevelMenu.screenId = 2;
      MainCanvas.advanceProgress();
      // The language entry (text 123) exists only with several languages. This shifts reset to
      // index 4, and onMenuAction's settings branch handles both layouts at index 3.
      if (languageCount > 1)
        this.settingsMenu = new StageInfo(1, new short[] { 75, 115, 116, 123, 122 }, 3, 8, 0);
      else
        this.settingsMenu = new StageInfo(1, new short[] { 75, 115, 116, 122 }, 3, 8, 0);
      // Checkbox states are 1 or 0 from the current flags. paint fills the box for 1.
      this.settingsMenu.states[0] = (MainCanvas.tutorialOn ? 1 : 0);
      this.settingsMenu.states[1] = (MainCanvas.musicOn ? 1 : 0);
      this.settingsMenu.states[2] = (MainCanvas.vibrateOn ? 1 : 0);
      MainCanvas.advanceProgress();
      this.extrasMenu = new StageInfo(1, new short[] { 124, 126, 110, 128 }, 3, 8, 0);
      MainCanvas.advanceProgress();
      this.quitMenu = new StageInfo(132, answerIds, 3, 8, 0);
      MainCanvas.advanceProgress();
      this.resetMenu = new StageInfo(131, answerIds, 3, 8, 0);
      MainCanvas.advanceProgress();
      this.infoMenu = new StageInfo(1, 147, 4, 195, 100, 24, 20);
      MainCanvas.advanceProgress();
      // levelList starts with "|", so the names column has an empty first line facing the header
      // lines of scoreColumn and comboColumn.
      String levelList = "";
      for (int j = 0; j < 5; j++)
        levelList = levelList + "|" + MainCanvas.levelText[(133 + j)];
      // The hard stats screen is filled by buildStatsText(false) and the normal one by
      // buildStatsText(true); the two share the same name column.
      this.hardStatsMenu = new StageInfo(levelList, 3, 100);
      this.hardStatsMenu.mode = 3;
      this.hardStatsMenu.title = (MainCanvas.levelText[107] + " " + MainCanvas.levelText[108]);
      this.normalStatsMenu = new StageInfo(levelList, 3, 102);
      this.normalStatsMenu.mode = 3;
      this.normalStatsMenu.title = (MainCanvas.levelText[105] + " " + MainCanvas.levelText[108]);
    }
  }

  /**
   * Saves the outgoing screen, which is null on the very first push, and resets selection, pages
   * and choice mode for the new one. Per-mode setup follows: centering for lists, page wrapping
   * for text, and the variant hint for carousels.
   */
  public final synchronized void pushScreen(StageInfo screen)
    throws Exception
  {
    this.screenStack.push(this.currentScreen);
    // The retry screen keeps loadedScreenId, so paint does not reload its background or restart
    // the sound.
    if (screen != this.retryMenu)
      this.loadedScreenId = -1;
    this.currentScreen = screen;
    this.selectedIndex = 0;
    this.wrappedLines = null;
    this.choosingVariant = false;
    // Clears the key state in MainCanvas before the new screen takes input.
    MainCanvas.clearKey();
    if (screen.mode == 0)
    {
      // Mode 0 lists are centered on the widest name, and every entry gets that same x. A widest
      // name of 80 pixels gives x = 120 - 40 = 80.
      int maxWidth = 0;
      int j = 0;
      for (j = 0; j < screen.names.length; j++)
        maxWidth = Math.max(this.textFont.stringWidth(screen.names[j]), maxWidth);
      int x = 120 - (maxWidth >> 1);
      for (j = 0; j < screen.entryX.length; j++)
        screen.entryX[j] = x;
    }
    else if (screen.mode == 1)
    {
      // Text wraps to the width less both side margins, and 16 less on the result screen. Pages
      // hold 16 lines on screen 3, else 7. A margin of 24 gives 192, or 176 on the result
      // screen.
      int extraMargin = screen != this.resultMenu ? 0 : 16;
      int linesPerPage = screen.screenId == 3 ? 16 : 7;
      // wrapText also stores its result in wrappedLines. Example: entryX[0] of 24 on the result
      // screen gives a width of 240 - 48 - 16 = 176.
      this.wrappedLines = wrapText(screen.names[0], 240 - (screen.entryX[0] << 1) - extraMargin, linesPerPage);
      this.pageIndex = 0;
      if ((screen != this.infoMenu) && 
        (screen != this.editMenu))
      {
        if (screen == this.resultMenu)
          this.currentScreen.rightLabel = MainCanvas.levelText[99];
        else
          this.currentScreen.rightLabel = MainCanvas.levelText[3];
      }
      else
        this.currentScreen.rightLabel = MainCanvas.levelText[195];
      // A single page gets the finishing label (text 7 on the edit screen, 102 elsewhere). Longer
      // text gets text 100 for the next page.
      if (this.wrappedLines.length == 1)
      {
        if (screen == this.editMenu)
          this.currentScreen.leftLabel = MainCanvas.levelText[7];
        else
          this.currentScreen.leftLabel = MainCanvas.levelText[102];
      }
      else
        this.currentScreen.leftLabel = MainCanvas.levelText[100];
      // names[0] is overwritten with the first page. From then on it holds only the page on show,
      // and handleKey swaps other pages into it.
      screen.names[0] = this.wrappedLines[0];
    }
    else if (screen.mode == 2)
    {
      MainCanvas.selectedVariant = 0;
      this.hintText = MainCanvas.levelText[112];
    }
    // The hint pages are wrapped to 217 pixels, the wrap width showMessage uses, at 6 lines each.
    // This call also replaces wrappedLines. With more than one page the labels come from
    // secondaryText 1 and 2; with one page only a left label (secondaryText 4) is shown.
    if ((this.currentScreen == this.levelMenu) && (MainCanvas.hintsOn))
    {
      this.messages = wrapText(MainCanvas.secondaryText[0], 217, 6);
      this.messageIndex = 0;
      if (1 < this.messages.length)
      {
        this.currentScreen.rightLabel = MainCanvas.secondaryText[1];
        this.currentScreen.leftLabel = MainCanvas.secondaryText[2];
      }
      else
      {
        this.currentScreen.rightLabel = "";
        this.currentScreen.leftLabel = MainCanvas.secondaryText[4];
      }
    }
  }

  /**
   * Undoes pushScreen. It restores the previous screen and its stored selection, and forces the
   * next paint to reload the background.
   */
  public final void popScreen()
    throws Exception
  {
    // Leaving a level list clears MainCanvas.mainActor; leaving settings saves progress.
    if ((this.currentScreen == this.levelMenu) || (this.currentScreen == this.clearedLevelMenu))
    {
      MainCanvas.mainActor = null;
      System.gc();
    }
    else if (this.currentScreen == this.settingsMenu)
    {
      MainCanvas.saveProgress();
    }
    // With an empty stack the current screen stays in place, and only its selection and loading
    // state are reset.
    if (!this.screenStack.isEmpty())
      this.currentScreen = ((StageInfo)this.screenStack.pop());
    // savedSelection holds the selection handleKey stored on this screen, so the cursor returns
    // where it was.
    this.selectedIndex = this.currentScreen.savedSelection;
    this.wrappedLines = null;
    this.loadedScreenId = -1;
    // Also clears the unlock notice and any carousel slide in progress, so the restored screen
    // takes keys at once.
    MainCanvas.unlockedNext = false;
    GameScreen2.unlockNoticeEnd = -1L;
    this.scrollSteps = 0;
    MainCanvas.clearKey();
  }

  /**
   * Builds both columns for the five levels. firstSet true reads best-score entries 0 to 4, false
   * reads entries 5 to 9.
   */
  public final void buildStatsText(boolean firstSet) {
    int first = firstSet ? 0 : 5;
    int end = first + 5;
    this.comboColumn = MainCanvas.levelText[13];
    this.scoreColumn = MainCanvas.levelText[31];
    for (int k = first; k < end; k++)
    {
      // A negative stored value shows as "--". Example: bestScores 5 and 6 of -1 and 120 make
      // scoreColumn start "header|--|120", where header is text 31.
      String combo = MainCanvas.bestCombos[k] < 0 ? "--" : "" + MainCanvas.bestCombos[k];
      String score = MainCanvas.bestScores[k] < 0 ? "--" : "" + MainCanvas.bestScores[k];
      this.comboColumn = (this.comboColumn + "|" + combo);
      this.scoreColumn = (this.scoreColumn + "|" + score);
    }
  }

  /**
   * Draws one frame in a fixed order: deadline check, screen load, the mode-specific body, bubbles
   * and actor, footer labels, then the hint box on top. Any exception ends the frame silently.
   */
  public final void paint(Graphics graphics) {
    try {
      // A level start is pending, so nothing is drawn.
      if (this.levelStartPending > 0)
        return;
      // deadline is an absolute time in milliseconds. The about screen gets a confirm key
      // instead; other screens clear the deadline and push their nextScreen once.
      if ((this.currentScreen.deadline > 0L) && (System.currentTimeMillis() >= this.currentScreen.deadline))
      {
        if (this.currentScreen == this.aboutMenu) {
          handleKey(8);
        } else {
          this.currentScreen.deadline = -1L;
          if (this.currentScreen.nextScreen != null)
            pushScreen(this.currentScreen.nextScreen);
        }
        return;
      }
      // Background and sound load only when the screen id changes, so screens sharing an id do
      // not reload.
      if (this.loadedScreenId != this.currentScreen.screenId) {
        this.loadedScreenId = this.currentScreen.screenId;
        // loadScreen also gets the entry count of the screen. The level lists and the text screens
        // named below then start their sound.
        GameScreen2.loadScreen(this.loadedScreenId, this.currentScreen.names.length);
        if ((this.currentScreen == this.levelMenu) || (this.currentScreen == this.clearedLevelMenu))
        {
          // On the level lists this starts loading step 6 and switches MainCanvas.screenMode to 2,
          // but only if loading had finished. beginLevel previews the highlighted level with
          // pending variant 0.
          if (MainCanvas.loadingDone)
          {
            MainCanvas.startLoading(6);
            MainCanvas.screenMode = 2;
          }
          GameScreen2.pendingVariant = 0;
          GameScreen2.beginLevel(this.selectedIndex);
          if (this.currentScreen == this.levelMenu)
          {
            // An unlocked level picks the character at selectedIndex in the sound key string; a
            // locked one uses 't'. On the cleared list the level's own key is used only in hard
            // mode for a cleared level.
            if (this.selectedIndex <= MainCanvas.unlockedLevels)
              GameScreen2.startKeySound("pfkgadsw".charAt(this.selectedIndex), true);
            else
              GameScreen2.startKeySound('t', true);
          }
          else if ((MainCanvas.hardMode) && ((MainCanvas.clearedMask & 1 << this.selectedIndex) != 0))
            GameScreen2.startKeySound("pfkgadsw".charAt(this.selectedIndex), true);
          else
            GameScreen2.startKeySound('t', true);
        }
        else if ((this.currentScreen == this.editMenu) || (this.currentScreen == this.confirmMenu) || (this.currentScreen == this.infoMenu) || (this.currentScreen == this.resultMenu) || (this.currentScreen == this.gameOverMenu))
        {
          GameScreen2.startKeySound('t', true);
        }
        // Closes the loading state here or started earlier, once the screen assets are in place.
        MainCanvas.finishLoading();
      }

      graphics.setClip(0, 0, 240, 300);
      GameScreen2.drawScreen(graphics, this.currentScreen);
      // Mode 0 rows are 16 pixels apart. Quit and reset draw their title at y 29 and start rows at
      // 61; other lists start at 22.
      if (this.currentScreen.mode == 0)
      {
        int y;
        if ((this.currentScreen == this.quitMenu) || (this.currentScreen == this.resetMenu))
        {
          y = 29;
          this.textFont.drawText(graphics, this.currentScreen.title, 120, y, 17);
          y += 32;
        } else {
          y = 22;
        }

        graphics.setClip(0, 0, 240, 165);
        // The cursor sits 5 pixels left of the entries, less half its width, centered on the row's
        // y + 7. On the main menu with row 2 selected, y = 22 + 32 + 7 = 61. Anchor 6 is Graphics
        // LEFT | VCENTER.
        int cursorX = this.currentScreen.entryX[this.selectedIndex] - 5;
        graphics.drawImage(highlightBarImage, cursorX - (this.cursorWidth >> 1), y + 16 * this.selectedIndex + 7, 6);
        this.cursorSprite.setPosition(cursorX - (this.cursorWidth >> 1), y + 16 * this.selectedIndex + 7);
        this.cursorSprite.update();
        this.cursorSprite.paint(graphics, 3);
        // The head image is drawn at the cursor sprite's position, so it follows the cursor.
        this.kermitSprite.paintAt(graphics, this.cursorSprite.x, this.cursorSprite.y, 3);
        graphics.setColor(16777215);
        for (int n = 0; n < this.currentScreen.entryX.length; n++)
        {
          graphics.setColor(16777215);
          // Every row uses entryX[0]; pushScreen gives all entries the same x.
          int x = this.currentScreen.entryX[0];

          // entries with a state draw a checkbox before the label
          if (this.currentScreen.states[n] >= 0)
          {
            int boxY = y + 2;
            // The box is 10 by 10 at the row's y + 2 and is filled 7 by 7 when the state is 1. The
            // label then moves 20 pixels right.
            graphics.drawRect(x, boxY, 10, 10);
            if (this.currentScreen.states[n] == 1)
              graphics.fillRect(x + 2, boxY + 2, 7, 7);
            x += 20;
          }
          graphics.setClip(0, 0, 240, 300);
          this.textFont.drawText(graphics, this.currentScreen.names[n], x, y, 0);
          y += 16;
        }
      }
      else if (this.currentScreen.mode == 1)
      {
        graphics.setClip(0, 0, 240, 300);
        // Sets the shared wrap width for mode 1 text. showMessage saves and restores whatever
        // value it finds.
        BitmapFont.wrapWidth = 240;
        // Result and retry text is centered on x 120, and the leading '|' adds an empty first
        // line. Other text screens draw at their own entryX and entryY.
        if ((this.currentScreen == this.resultMenu) || (this.currentScreen == this.retryMenu))
          this.textFont.drawText(graphics, "|" + this.currentScreen.names[0], 120, this.currentScreen.entryY[0], 1);
        else
          this.textFont.drawText(graphics, this.currentScreen.names[0], this.currentScreen.entryX[0], this.currentScreen.entryY[0], 4);
      }
      else if (this.currentScreen.mode == 2)
      {
        // Carousel text is clipped to the strip from x 75 to 166 and y 254 to 286.
        graphics.setClip(75, 254, 91, 32);
        if (this.scrollSteps > 0)
        {
          // slide the previous and the new level name across the strip
          if (this.scrollSteps >> 1 > 0)
            this.outgoingX += (this.scrollTarget - this.outgoingX) / (this.scrollSteps >> 1);
          this.incomingX += (this.scrollEnd - this.incomingX) / this.scrollSteps;
          this.textFont.drawText(graphics, this.currentScreen.names[this.scrollFrom], this.outgoingX, 270, 4);
          this.textFont.drawText(graphics, this.currentScreen.names[this.selectedIndex], this.incomingX, 270, 4);
          this.scrollSteps = (this.scrollSteps - 1);
          // When the slide ends, the marquee is set to wrap once its text has passed the strip's
          // left edge, to restart at the right edge (166), and to start at 95.
          if (this.scrollSteps <= 0)
          {
            this.scrollFrame = 0;
            if (this.hintText != null)
              this.scrollEnd = (75 - this.textFont.stringWidth(this.hintText));
            else
              this.scrollEnd = (75 - this.textFont.stringWidth(this.currentScreen.names[this.selectedIndex]));
            this.scrollTarget = 166;
            this.marqueeX = 95;
          }
        }
        else
        {
          this.scrollFrame = (this.scrollFrame + 1);
          // In hard mode an uncleared level scrolls hintText after 16 quiet frames.
          if ((MainCanvas.hardMode) && ((MainCanvas.clearedMask & 1 << this.selectedIndex) == 0) && (this.scrollFrame >= 16))
          {
            if (this.scrollFrame % 1 == 0)
            {
              this.marqueeX -= 2;
              if (this.marqueeX <= this.scrollEnd)
                this.marqueeX = this.scrollTarget;
            }
            this.textFont.drawText(graphics, this.hintText, this.marqueeX, 270, 4);
          }
          else if ((!MainCanvas.hardMode) && (MainCanvas.clearedDifficulties[this.selectedIndex] < this.difficulties[this.selectedIndex]))
          {
            this.textFont.drawText(graphics, MainCanvas.levelText[111], 120, 270, 1);
          }
          else if (this.choosingVariant)
          {
            // selectedVariant is shown 1-based while within the level's cleared difficulties; beyond
            // that the hint scrolls.
            if (MainCanvas.clearedDifficulties[this.selectedIndex] >= MainCanvas.selectedVariant)
            {
              this.textFont.drawText(graphics, MainCanvas.levelText[144] + (MainCanvas.selectedVariant + 1), 120, 270, 1);
            }
            else
            {
              if (this.scrollFrame % 1 == 0)
              {
                this.marqueeX -= 2;
                if (this.marqueeX <= this.scrollEnd)
                  this.marqueeX = this.scrollTarget;
              }
              this.textFont.drawText(graphics, this.hintText, this.marqueeX, 270, 4);
            }
          }
          else
            this.textFont.drawText(graphics, this.currentScreen.names[this.selectedIndex], 120, 270, 1);
        }
      }
      else if (this.currentScreen.mode == 3)
      {
        // Stats layout: title at y 50, then the names column at x 8 and the score and combo
        // columns at x 144 and 212, all from y 166.
        this.textFont.drawText(graphics, this.currentScreen.title, 8, 50, 4);
        this.textFont.drawText(graphics, this.currentScreen.names[0], 8, 166, 6);
        this.textFont.drawText(graphics, this.scoreColumn, 144, 166, 3);
        this.textFont.drawText(graphics, this.comboColumn, 212, 166, 3);
      }
      GameScreen2.drawBubbles(graphics);
      GameScreen2.drawLevelActor(graphics);
      if (this.currentScreen != null)
      {
        graphics.setClip(0, 0, 240, 300);
        GameScreen2.drawFooter(graphics);
        // Labels are drawn at the bottom corners: right label at x 236, left label at x 4.
        String rightLabel = this.currentScreen.rightLabel;
        String leftLabel = this.currentScreen.leftLabel;
        // resumePending replaces both labels.
        if (MainCanvas.resumePending)
        {
          rightLabel = "";
          leftLabel = MainCanvas.levelText[8];
        }
        this.textFont.drawText(graphics, rightLabel, 236, 305, 8);
        this.textFont.drawText(graphics, leftLabel, 4, 305, 0);
      }
      // The hint box is drawn last, so it covers the menu and the labels.
      if ((this.currentScreen == this.levelMenu) && (MainCanvas.hintsOn))
        showMessage(graphics, this.messages[this.messageIndex]);
    } catch (Exception e) {
    }
  }

  /**
   * Routes one key to the current screen. The hint box takes all keys first. Then the unlock
   * sequence is tracked, keys -6 and -7 become actions -1 and -2 outside text screens, and each
   * mode handles the rest. The final selection is stored for popScreen.
   */
  public final void handleKey(int key)
    throws Exception
  {
    // loadedScreenId is -1 from pushScreen or popScreen until paint has loaded the screen, so keys
    // arriving earlier are dropped.
    if (this.loadedScreenId < 0)
      return;
    int j;
    // While the hint box is up, every key is consumed here. With several pages, 8 and -7 page
    // forward and -6 pages back; leaving either end turns hints off and saves. Example with 3
    // pages: from page 0, forward goes to page 1 with labels 3 and 2, then to page 2 with labels 3
    // and 4, and the next forward closes the box.
    if ((this.currentScreen == this.levelMenu) && (MainCanvas.hintsOn))
    {
      if (1 < this.messages.length)
      {
        if ((key == 8) || (key == -7))
        {
          if (this.messages.length - 1 <= this.messageIndex)
          {
            this.messageIndex = (this.messages.length - 1);
            MainCanvas.hintsOn = false;
            MainCanvas.saveProgress();
            this.currentScreen.rightLabel = MainCanvas.levelText[195];
            this.currentScreen.leftLabel = MainCanvas.levelText[8];
            return;
          }
          this.messageIndex = (this.messageIndex + 1);
          if (this.messages.length - 1 <= this.messageIndex)
          {
            this.currentScreen.rightLabel = MainCanvas.secondaryText[3];
            this.currentScreen.leftLabel = MainCanvas.secondaryText[4];
            return;
          }
          this.currentScreen.rightLabel = MainCanvas.secondaryText[3];
          this.currentScreen.leftLabel = MainCanvas.secondaryText[2];
          return;
        }
        if (key == -6)
          {
            this.messageIndex = (this.messageIndex - 1);
            if (this.messageIndex < 0)
            {
              this.messageIndex = 0;
              MainCanvas.hintsOn = false;
              MainCanvas.saveProgress();
              this.currentScreen.rightLabel = MainCanvas.levelText[3];
              this.currentScreen.leftLabel = MainCanvas.levelText[8];
              return;
            }
            if (0 < this.messageIndex)
            {
              this.currentScreen.rightLabel = MainCanvas.secondaryText[3];
              this.currentScreen.leftLabel = MainCanvas.secondaryText[2];
              return;
            }
            this.currentScreen.rightLabel = MainCanvas.secondaryText[1];
            this.currentScreen.leftLabel = MainCanvas.secondaryText[2];
          }
      }
      else if ((key == 8) || (key == -7))
      {
        MainCanvas.hintsOn = false;
        MainCanvas.saveProgress();
        this.currentScreen.rightLabel = MainCanvas.levelText[3];
        this.currentScreen.leftLabel = MainCanvas.levelText[8];
      }
      return;
    }
    // track progress through the unlock key sequence
    if ((this.currentScreen == this.levelMenu) && (this.unlockStep >= 0))
    {
      // A wrong key stops tracking until levelMenu is pushed again. Matching keys are still
      // handled normally below.
      if (key == this.unlockSequence[this.unlockStep])
      {
        this.unlockStep = (this.unlockStep + 1);
        if (this.unlockStep >= this.unlockSequence.length)
        {
          // Completing the sequence opens every level, sets every clear bit and cleared
          // difficulty, sets each carousel difficulty to 2, and renames the normal level list.
          MainCanvas.unlockedLevels = 5;
          MainCanvas.clearedMask = 255;
          for (j = 0; j < 5; j++)
          {
            MainCanvas.clearedDifficulties[j] = 3;
            this.levelMenu.names[j] = MainCanvas.levelText[(133 + j)];
            this.difficulties[j] = 2;
          }
          this.unlockStep = -1;
        }
      }
      else
      {
        this.unlockStep = -1;
      }
    }

    // Text screens skip this because they use -6 and -7 for paging, and reach -1 and -2 only by
    // paging off either end.
    if (this.currentScreen.mode != 1)
    {
      if (key == -6)
      {
        onMenuAction(this.currentScreen, -1);
        return;
      }
      if (key == -7)
      {
        onMenuAction(this.currentScreen, -2);
        return;
      }
    }
    // Lists select with 8, and keys 1 and 6 move up and down with wraparound: from row 0, key 1
    // goes to the last row.
    if (this.currentScreen.mode == 0)
    {
      if (key == 8)
      {
        onMenuAction(this.currentScreen, this.selectedIndex);
      }
      else if (key == 1)
      {
        this.selectedIndex = (this.selectedIndex - 1);
        if (this.selectedIndex < 0)
          this.selectedIndex = (this.currentScreen.names.length - 1);
      }
      else if (key == 6)
      {
        this.selectedIndex = (this.selectedIndex + 1);
        if (this.selectedIndex > this.currentScreen.names.length - 1)
          this.selectedIndex = 0;
      }

    }
    else if (this.currentScreen.mode == 1)
    {
      // Text screens page with -6 back and with -7 or 8 forward. A forward press on the last page
      // sends action -2, and a back press on the first page sends -1.
      if ((key == -6) || (key == -7) || (key == 8))
      {
        if (key == -6)
        {
          // Paging back before the first page or past the last leaves through onMenuAction;
          // pageIndex -1 then skips the label update.
          this.pageIndex = (this.pageIndex - 1);
          if (this.pageIndex < 0)
          {
            onMenuAction(this.currentScreen, -1);
            this.pageIndex = -1;
            return;
          }
          this.currentScreen.names[0] = this.wrappedLines[this.pageIndex];
        }
        else
        {
          // Each forward page on the about screen moves its deadline to 5 s from now.
          if (this.currentScreen == this.aboutMenu)
            this.currentScreen.deadline = (System.currentTimeMillis() + 5000L);
          this.pageIndex = (this.pageIndex + 1);
          if (this.pageIndex >= this.wrappedLines.length)
          {
            onMenuAction(this.currentScreen, -2);
            this.pageIndex = -1;
            return;
          }
          this.currentScreen.names[0] = this.wrappedLines[this.pageIndex];
        }
        // Middle pages get labels 101 and 100. The first page then takes the screen's own back
        // label, and the last page takes the finishing label.
        if (this.pageIndex != -1)
        {
          this.currentScreen.rightLabel = MainCanvas.levelText[101];
          this.currentScreen.leftLabel = MainCanvas.levelText[100];
          if (this.pageIndex == 0)
          {
            if (this.currentScreen == this.infoMenu)
              this.currentScreen.rightLabel = MainCanvas.levelText[195];
            else if (this.currentScreen == this.editMenu)
              this.currentScreen.rightLabel = MainCanvas.levelText[195];
            else if (this.currentScreen == this.resultMenu)
              this.currentScreen.rightLabel = MainCanvas.levelText[99];
            else
              this.currentScreen.rightLabel = MainCanvas.levelText[3];
          }
          if (this.pageIndex == this.wrappedLines.length - 1)
          {
            if (this.currentScreen == this.editMenu)
              this.currentScreen.leftLabel = MainCanvas.levelText[7];
            else
              this.currentScreen.leftLabel = MainCanvas.levelText[102];
          }
        }
      }
    }
    else if (this.currentScreen.mode == 2)
    {
      // Keys are ignored while a slide runs or the unlock notice is shown.
      if (this.scrollSteps > 0)
        return;
      if (GameScreen2.unlockNoticeEnd != -1L)
        return;
      // Key 8 sends the level index as the action, so onMenuAction sees the same number as the
      // highlighted level.
      if (key == 8)
      {
        onMenuAction(this.currentScreen, this.selectedIndex);
      }
      else if (this.choosingVariant)
      {
        // While choosing, right and left cycle selectedVariant through 0..3. An allowed value
        // schedules an actor switch when it differs from the pending variant. A value over the
        // level's cleared difficulties starts the text-145 marquee; the null check keeps it from
        // restarting.
        if (key == 5)
        {
          MainCanvas.selectedVariant = (MainCanvas.selectedVariant + 1);
          if (MainCanvas.selectedVariant > 3)
            MainCanvas.selectedVariant = 0;
          if (MainCanvas.clearedDifficulties[this.selectedIndex] >= MainCanvas.selectedVariant)
          {
            if (MainCanvas.selectedVariant != GameScreen2.pendingVariant)
            {
              GameScreen2.scheduleActorSwitch(this.selectedIndex, 1000);
            }
            this.hintText = null;
          }
          else if (this.hintText == null)
          {
            this.hintText = MainCanvas.levelText[145];
            this.incomingX = 240;
            this.scrollEnd = (75 - this.textFont.stringWidth(this.hintText));
            this.scrollTarget = 166;
            this.marqueeX = 166;
          }
        }
        else if (key == 2)
        {
          MainCanvas.selectedVariant = (MainCanvas.selectedVariant - 1);
          if (MainCanvas.selectedVariant < 0)
            MainCanvas.selectedVariant = 3;
          if (MainCanvas.clearedDifficulties[this.selectedIndex] >= MainCanvas.selectedVariant)
          {
            if (MainCanvas.selectedVariant != GameScreen2.pendingVariant)
            {
              GameScreen2.scheduleActorSwitch(this.selectedIndex, 1000);
            }
            this.hintText = null;
          }
          else if (this.hintText == null)
          {
            this.hintText = MainCanvas.levelText[145];
            this.incomingX = 240;
            this.scrollEnd = (75 - this.textFont.stringWidth(this.hintText));
            this.scrollTarget = 166;
            this.marqueeX = 166;
          }
        }
      } else if (key == 2)
      {
        MainCanvas.selectedVariant = 0;
        this.hintText = MainCanvas.levelText[112];
        this.scrollFrom = this.selectedIndex;
        if ((MainCanvas.hardMode) && ((MainCanvas.clearedMask & 1 << this.selectedIndex) == 0) && (this.scrollFrame >= 16))
          this.outgoingX = this.marqueeX;
        else
          this.outgoingX = (120 - (this.textFont.stringWidth(this.currentScreen.names[this.selectedIndex]) >> 1));
        this.scrollTarget = 360;
        this.selectedIndex = (this.selectedIndex - 1);
        if (this.selectedIndex < 0)
          this.selectedIndex = (this.currentScreen.names.length - 1);
        this.incomingX = -120;
        this.scrollEnd = (120 - (this.textFont.stringWidth(this.currentScreen.names[this.selectedIndex]) >> 1));
        this.scrollSteps = 12;
        GameScreen2.scheduleActorSwitch(this.selectedIndex, 0);
      }
      else if (key == 5)
      {
        MainCanvas.selectedVariant = 0;
        this.hintText = MainCanvas.levelText[112];
        this.scrollFrom = this.selectedIndex;
        if ((MainCanvas.hardMode) && ((MainCanvas.clearedMask & 1 << this.selectedIndex) == 0) && (this.scrollFrame >= 16))
          this.outgoingX = this.marqueeX;
        else
          this.outgoingX = (120 - (this.textFont.stringWidth(this.currentScreen.names[this.selectedIndex]) >> 1));
        this.scrollTarget = -120;
        this.selectedIndex = (this.selectedIndex + 1);
        if (this.selectedIndex > this.currentScreen.names.length - 1)
          this.selectedIndex = 0;
        this.incomingX = 295;
        this.scrollEnd = (120 - (this.textFont.stringWidth(this.currentScreen.names[this.selectedIndex]) >> 1));
        this.scrollSteps = 12;
        GameScreen2.scheduleActorSwitch(this.selectedIndex, 0);
      }
      else if (key == 1)
      {
        this.difficulties[this.selectedIndex] = (this.difficulties[this.selectedIndex] + 1);
        if (this.difficulties[this.selectedIndex] > 2)
          this.difficulties[this.selectedIndex] = 0;
      }
      else if (key == 6)
      {
        this.difficulties[this.selectedIndex] = (this.difficulties[this.selectedIndex] - 1);
        if (this.difficulties[this.selectedIndex] < 0) {
          this.difficulties[this.selectedIndex] = 2;
        }
      }

    }

    // Saves the selection in savedSelection for popScreen.
    if (this.currentScreen != null)
      this.currentScreen.savedSelection = this.selectedIndex;
  }

  /**
   * action is an entry index, -1 or -2. Each known screen has a branch; branches that do not
   * return fall through to the end, where -1 pops the screen and -2 is re-sent as the highlighted
   * index. So settings' -2 toggles the highlighted option, and a level list's -1 plays a sound and
   * then pops.
   */
  public final void onMenuAction(StageInfo screen, int action)
    throws Exception
  {
    if (screen == this.mainMenu)
    {
      // Back on the main menu opens the quit question instead of leaving.
      if (action == -1)
      {
        pushScreen(this.quitMenu);
        return;
      }

      // With tutorialOn set, level 0 is chosen and the list is skipped.
      if (action == 1)
      {
        if (MainCanvas.tutorialOn)
        {
          MainCanvas.selectedVariant = 0;
          MainCanvas.selectedLevel = 0;
          MainCanvas.hardMode = true; this.levelStartPending = 1;
          return;
        }

        // Hard mode lists cleared levels. After pushScreen, the marquee is set to start at x 95
        // and wrap past the strip's left edge.
        MainCanvas.hardMode = true;
        pushScreen(this.clearedLevelMenu);
        this.scrollFrame = 0;
        this.hintText = MainCanvas.levelText[112];
        this.scrollEnd = (75 - this.textFont.stringWidth(this.hintText));
        this.scrollTarget = 166;
        this.marqueeX = 95;
      }
      else if (action == 0)
      {
        if (MainCanvas.tutorialOn)
        {
          MainCanvas.selectedVariant = 0;
          MainCanvas.selectedLevel = 0;
          MainCanvas.hardMode = false; this.levelStartPending = 1;
          return;
        }
        MainCanvas.hardMode = false;
        pushScreen(this.levelMenu);
        // Starting at step 0 turns on unlock tracking for this visit to the level list.
        this.unlockStep = 0;
      }
      else if (action == 2)
      {
        buildStatsText(false);
        pushScreen(this.hardStatsMenu);
      }
      else if (action == 3)
      {
        pushScreen(this.settingsMenu);
      }
      else if (action == 4)
      {
        pushScreen(this.extrasMenu);
      }
      else if (action == 5)
      {
        this.editMenu = null;
        // The edit screen is rebuilt on every visit, so its text starts again from the first page.
        this.editMenu = new StageInfo(1, 198, 5, 195, 100, 24, 20);
        pushScreen(this.editMenu);
        return;
      }
    }
    else if (screen == this.hardStatsMenu)
    {
      // Key -7 on the hard stats moves to the normal stats, which are built from entries 0 to 4.
      if (action == -2)
      {
        buildStatsText(true);
        pushScreen(this.normalStatsMenu);
        return;
      }
    }
    else if (screen == this.normalStatsMenu)
    {
      if (action == -1)
      {
        // Back from the normal stats rebuilds the hard columns, since both screens share
        // scoreColumn and comboColumn. The screen then pops at the end of the method.
        buildStatsText(false);
      }
      else if (action == -2)
      {
        // Pops both stats screens, back to the one below hardStatsMenu.
        popScreen();
        popScreen();
        return;
      }
    }
    else if (screen == this.languageMenu)
    {
      // Any action but -1 chooses the highlighted language. languageIndex holds the choice, and
      // initScreens needs the new text loaded first.
      if (action != -1)
      {
        MainCanvas.startLoading(15);
        // The highlighted index becomes the language, narrowed to short.
        MainCanvas.languageIndex = (short)this.selectedIndex;
        System.out.println("lang " + this.selectedIndex);
        MainCanvas.saveProgress();
        MainCanvas.loadLanguageText();
        initScreens();
        // The info screen comes next. Any action there clears the stack and shows the main menu.
        pushScreen(this.infoMenu);
      }
      return;
    }
    else if (screen == this.languageChoiceMenu)
    {
      // Here the action itself is the language index. -1 pops at the end and -2 is re-sent as the
      // highlighted entry.
      if ((action != -1) && (action != -2))
      {
        MainCanvas.startLoading(15);
        MainCanvas.languageIndex = (short)action;
        MainCanvas.saveProgress();
        MainCanvas.loadLanguageText();
        initScreens();
        pushScreen(this.mainMenu);
        GameScreen2.startKeySound('t', true);
        MainCanvas.finishLoading();
      }
    }
    else if (screen == this.settingsMenu)
    {
      // Back saves here and pops at the end, and popScreen saves again because settingsMenu is
      // still current.
      if (action == -1)
      {
        MainCanvas.saveProgress();
      }
      else if (action == 0)
      {
        MainCanvas.tutorialOn = (!MainCanvas.tutorialOn);
        this.settingsMenu.states[0] = (MainCanvas.tutorialOn ? 1 : 0);
      }
      else if (action == 1)
      {
        MainCanvas.musicOn = (!MainCanvas.musicOn);
        this.settingsMenu.states[1] = (MainCanvas.musicOn ? 1 : 0);
        // Turning music off stops the sound. Turning it on restarts it, then waits 50 ms and
        // clears the key state.
        if (!MainCanvas.musicOn)
        {
          GameScreen2.stopSound();
        }
        else
        {
          GameScreen2.startKeySound('t', true);
          MainCanvas.sleep(50L);
          MainCanvas.clearKey();
        }
      }
      else if (action == 2)
      {
        MainCanvas.vibrateOn = (!MainCanvas.vibrateOn);
        this.settingsMenu.states[2] = (MainCanvas.vibrateOn ? 1 : 0);
        // Vibrates for 400 after every toggle, whichever way it went.
        GameScreen2.vibrate(400);
      }
      else if (action == 3)
      {
        // Index 3 is the language entry only when it exists; otherwise it is reset.
        if (languageCount > 1)
          pushScreen(this.languageChoiceMenu);
        else
          pushScreen(this.resetMenu);
      }
      else if (action == 4)
      {
        pushScreen(this.resetMenu);
      }
    }
    else if (screen == this.extrasMenu)
    {
      if (action == 0)
      {
        // Each extras page is a new text screen built from a pair of text ids. Any action on it
        // pops through the generic branch below.
        pushScreen(new StageInfo(124, 125, 3, 195, 100, 16, 20));
      }
      else if (action == 1)
      {
        pushScreen(new StageInfo(126, 127, 3, 195, 100, 16, 20));
      }
      else if (action == 2)
      {
        // A fresh about screen each time, auto-advancing after 5 s.
        this.aboutMenu = new StageInfo(110, 0, 3, 195, 100, 16, 20);
        this.aboutMenu.nextScreen = null;
        pushScreen(this.aboutMenu);
        // Set after the push so it lands on the new about screen. When it expires, paint sends key
        // 8, which pages forward and moves the deadline on, and past the last page the screen
        // pops.
        this.currentScreen.deadline = (System.currentTimeMillis() + 5000L);
      }
      else if (action == 3)
      {
        pushScreen(new StageInfo(128, 129, 3, 195, 100, 16, 20));
      }
    }
    else if (screen == this.quitMenu)
    {
      // Entry 0 goes back. Entry 1 stops the sound and clears MainCanvas.running.
      if (action == 0)
      {
        popScreen();
      }
      else if (action == 1)
      {
        GameScreen2.stopSound();
        MainCanvas.running = false;
      }
    }
    else if (screen == this.resetMenu)
    {
      if (action == 0)
      {
        popScreen();
      }
      else if (action == 1)
      {
        // Rebuilds checkboxes, names and difficulties from the reset values by the same rules as
        // initScreens.
        MainCanvas.resetProgress();
        // resetProgress has changed the flags, so the checkboxes are reloaded before the screen is
        // popped.
        this.settingsMenu.states[0] = (MainCanvas.tutorialOn ? 1 : 0);
        this.settingsMenu.states[1] = (MainCanvas.musicOn ? 1 : 0);
        this.settingsMenu.states[2] = (MainCanvas.vibrateOn ? 1 : 0);
        for (int i = 0; i < 5; i++)
        {
          if (i <= MainCanvas.unlockedLevels)
            this.levelMenu.names[i] = MainCanvas.levelText[(133 + i)];
          else
            this.levelMenu.names[i] = MainCanvas.levelText[111];
          if ((MainCanvas.clearedMask & 1 << i) != 0)
            this.clearedLevelMenu.names[i] = MainCanvas.levelText[(133 + i)];
          else
            this.clearedLevelMenu.names[i] = MainCanvas.levelText[111];
          this.difficulties[i] = 0;
        }
        GameScreen2.startKeySound('t', true);
        popScreen();
      }
    }
    else if (screen == this.levelMenu)
    {
      if (action == -1)
      {
        // Back first leaves choice mode and keeps the list open. Only a second back plays the
        // sound and pops at the end of the method.
        if (this.choosingVariant)
        {
          this.choosingVariant = false;
          this.currentScreen.rightLabel = MainCanvas.levelText[195];
          return;
        }
        GameScreen2.startKeySound('t', true);
      }
      // The first confirm on an unlocked level enters choice mode and clamps selectedVariant to its
      // cleared difficulties. A second confirm starts it when selectedVariant is within them;
      // difficulties above them are refused.
      if ((action != -1) && (action != -2) && (MainCanvas.unlockedLevels >= action))
      {
        // A carousel difficulty above the level's cleared one cannot start it.
        if (this.difficulties[this.selectedIndex] > MainCanvas.clearedDifficulties[this.selectedIndex])
          return;
        if ((this.choosingVariant) && (MainCanvas.selectedVariant <= MainCanvas.clearedDifficulties[this.selectedIndex]))
        {
          MainCanvas.selectedLevel = action;
          MainCanvas.difficulty = this.difficulties[action];
          this.currentScreen.savedSelection = action;
          // The level is rebuilt only when the previewed variant differs from selectedVariant.
          if (MainCanvas.mainActor.variant != MainCanvas.selectedVariant)
            GameScreen2.beginLevel(action);
          this.currentScreen.rightLabel = MainCanvas.levelText[195];
          // The confirmation text is chosen as 148 + level × 9 + difficulty. Level 2 at difficulty
          // 1 gives text 167.
          this.confirmMenu = new StageInfo(1, 148 + MainCanvas.selectedLevel * 9 + MainCanvas.difficulty, 5, 99, 100, 24, 20);
          pushScreen(this.confirmMenu);
        }
        else if (!this.choosingVariant)
        {
          this.currentScreen.rightLabel = MainCanvas.levelText[3];
          MainCanvas.selectedLevel = action;
          this.choosingVariant = true;
          this.hintText = null;
          if (MainCanvas.selectedVariant > MainCanvas.clearedDifficulties[this.selectedIndex])
            MainCanvas.selectedVariant = MainCanvas.clearedDifficulties[this.selectedIndex];
        }
      }
    }
    else if (screen == this.clearedLevelMenu)
    {
      if (action == -1)
      {
        if (this.choosingVariant)
        {
          this.choosingVariant = false;
          this.currentScreen.rightLabel = MainCanvas.levelText[195];
          return;
        }
        GameScreen2.startKeySound('t', true);
      }
      // On the cleared list, bit `action` of clearedMask must be set. Confirming starts the level
      // at once through levelStartPending, with no confirmation screen.
      if ((action != -1) && (action != -2) && ((MainCanvas.clearedMask & 1 << action) != 0))
      {
        if ((this.choosingVariant) && (MainCanvas.selectedVariant <= MainCanvas.clearedDifficulties[this.selectedIndex]))
        {
          this.currentScreen.rightLabel = MainCanvas.levelText[195];
          MainCanvas.selectedLevel = action;
          this.currentScreen.savedSelection = action;
          if (MainCanvas.mainActor.variant != MainCanvas.selectedVariant)
            GameScreen2.beginLevel(action);
          this.levelStartPending = 1;
          return;
        }
        this.currentScreen.rightLabel = MainCanvas.levelText[3];
        this.choosingVariant = true;
      }
    }
    else if (screen == this.confirmMenu)
    {
      if (action == -2)
      {
        // Confirming starts the chosen level in normal mode.
        MainCanvas.hardMode = false; this.levelStartPending = 1;
        return;
      }
    }
    else if (screen == this.resultMenu)
    {
      if ((action == -1) || (action == -2))
      {
        // The result screen is dropped after one use.
        this.resultMenu = null;
        // Winning level 4 at a difficulty that unlocked the next one (difficultyUnlocked) shows the
        // game-over screen instead of the level list.
        if ((MainCanvas.levelWon) && (MainCanvas.selectedLevel == 4) && (MainCanvas.difficultyUnlocked))
        {
          this.gameOverMenu = new StageInfo(1, 193, 4, 99, 100, 24, 20);
          pushScreen(this.gameOverMenu);
          return;
        }
        // The stack is rebuilt as main menu then level list, so back from the list reaches the
        // main menu. pushScreen resets selectedIndex to 0, so the selection is set after the
        // pushes. If the next level was unlocked (for example after winning level 2), level 3 is
        // highlighted.
        if (!this.screenStack.isEmpty())
          this.screenStack.removeAllElements();
        pushScreen(this.mainMenu);
        pushScreen(this.levelMenu);
        this.unlockStep = 0;
        if (MainCanvas.unlockedNext)
          this.selectedIndex = (MainCanvas.selectedLevel + 1);
        else
          this.selectedIndex = MainCanvas.selectedLevel;
      }

      return;
    }
    else if (screen == this.gameOverMenu)
    {
      if (action == -1)
      {
        if (!this.screenStack.isEmpty())
          this.screenStack.removeAllElements();
        pushScreen(this.mainMenu);
        pushScreen(this.levelMenu);
        this.unlockStep = 0;
        // The level list's stored selection is 4, used when a later popScreen returns to it. The
        // live selection is the level just played.
        this.levelMenu.savedSelection = 4;
        this.selectedIndex = MainCanvas.selectedLevel;
        return;
      }

      if (action == -2)
      {
        // Key -7 on the game-over screen opens the retry screen. pushScreen keeps loadedScreenId
        // for it, so the background and sound carry on.
        this.retryMenu = new StageInfo(1, 194, 4, 99, 100, 24, 20);
        pushScreen(this.retryMenu);
      }
      return;
    }
    else if (screen == this.retryMenu)
    {
      if ((action == -1) || (action == -2))
      {
        if (!this.screenStack.isEmpty())
          this.screenStack.removeAllElements();
        pushScreen(this.mainMenu);
        pushScreen(this.levelMenu);
        this.unlockStep = 0;
        this.levelMenu.savedSelection = 4;
        this.selectedIndex = MainCanvas.selectedLevel;
        return;
      }

    }
    else if (screen == this.infoMenu)
    {
      if (!this.screenStack.isEmpty())
        this.screenStack.removeAllElements();
      pushScreen(this.mainMenu);
      return;
    }
    else if (!this.screenStack.isEmpty())
    {
      popScreen();
      return;
    }

    // Reached by known screens whose branch did not return.
    if (action == -1)
    {
      popScreen();
      return;
    }

    // A -2 is re-sent as the highlighted index, which is never negative, so it recurses at most
    // once.
    if (action == -2)
      onMenuAction(screen, this.selectedIndex);
  }

  /**
   * Reads "code,name" lines under the "lang" key of lang.txt. It keeps only languages whose text
   * resource exists, then sets languageCount and a compacted languageNames. Any exception leaves
   * earlier values in place.
   */
  public static final void loadLanguages() {
    ResourceIndex file = null;
    try
    {
      try {
        // If the index cannot be opened, file stays null and the next call throws into the outer
        // catch.
        file = new ResourceIndex("lang.txt");
      } catch (Exception e) {
      }
      String[] entries = file.getLines("lang");
      file.reset();
      System.gc();
      localeCodes = new String[entries.length];
      languageNames = new String[entries.length];
      int kept = 0;
      Vector available = new Vector();
      for (int k = 0; k < entries.length; k++)
      {
        // The code is the text before the first comma and the name is the rest. An entry "xx,Name"
        // gives code "xx" and name "Name".
        int comma = entries[k].indexOf(",");
        localeCodes[kept] = entries[k].substring(0, comma);
        languageNames[kept] = entries[k].substring(comma + 1, entries[k].length());
        // keep only languages whose text resource is present
        try
        {
          // For a missing resource getResourceAsStream returns null, so close throws and the catch
          // skips the entry without counting it.
          DataInputStream stream = new DataInputStream(
            MainCanvas.midlet
            .getClass()
            .getResourceAsStream(
            "/text__" + localeCodes[kept] + ".txt"));
          stream.close();
          System.gc();
        }
        catch (Exception e)
        {
          continue;
        }
        available.addElement(languageNames[kept]);
        // kept counts only the languages kept, so skipped codes are overwritten and
        // localeCodes[0..languageCount-1] lines up with languageNames.
        kept++;
      }
      languageCount = kept;
      languageNames = new String[languageCount];
      kept = 0;
      Enumeration en = available.elements();
      while (en.hasMoreElements())
      {
        languageNames[kept] = ((String)en.nextElement());
        kept++;
      }
      System.gc();
    } catch (Exception e) {
    }
  }

  /**
   * languageNumber is 1-based: the first language whose code starts the platform locale. No
   * locale or no match gives 1. With 3 languages and no match the loop ends at 4 and is reset to 1.
   */
  public static final void detectLocale() {
    String locale;
    // microedition.locale is the standard platform property for the device locale; without it the
    // first language is used.
    if ((locale = System.getProperty("microedition.locale")) == null)
    {
      languageNumber = 1;
      return;
    }

    for (languageNumber = 1; 
      (languageNumber <= languageCount) && (!locale.startsWith(localeCodes[(languageNumber - 1)])); languageNumber += 1);
    if (languageNumber >= languageCount + 1)
      languageNumber = 1;
  }

  /**
   * Draws a filled box with two 1-pixel outlines, the outer one white, and draws the text centered
   * at (119, 130) inside the 221 by 163 area.
   */
  public static final void showMessage(Graphics graphics, String text)
    throws Exception
  {
    graphics.setClip(9, 49, 221, 163);
    graphics.setColor(108);
    graphics.fillRect(9, 49, 221, 163);
    graphics.setColor(16777215);
    graphics.drawRect(9, 49, 220, 162);
    graphics.setColor(9211020);
    graphics.drawRect(10, 50, 219, 161);
    // BitmapFont.wrapWidth is shared, so it is set to 217 for the hint text and restored.
    int savedWrapWidth = BitmapFont.wrapWidth;
    BitmapFont.wrapWidth = 217;
    MainCanvas.font.drawText(graphics, text, 119, 130, 19);
    BitmapFont.wrapWidth = savedWrapWidth;
  }

  // '|' separates lines and '¶' separates pages; every maxLines lines start a new page
  private String[] wrapText(String text, int maxWidth, int maxLines)
    throws Exception
  {
    // BitmapFont returns the text as characters with line breaks marked '|'. Each '|' ends a line,
    // and the break that ends the maxLines-th line of a page becomes '¶'. With maxLines 7, the 7th
    // '|' on a page is turned into a page break, so each page holds 7 lines.
    char[] chars = this.textFont.wrapText(text, maxWidth);
    int page = 1; int line = 0;
    int pos;
    for (pos = 0; pos < chars.length; pos++)
      if (chars[pos] == '|') { line++;
        if (line < maxLines) continue; 
        chars[pos] = '¶';
        line = 0;
        page++; } else {
        if (chars[pos] != '¶')
          continue;
        line = 0;
        page++;
      }
    // Second pass: each page skips leading '|' characters and copies up to the next '¶', which is
    // then stepped over. The result is stored in wrappedLines as well as returned.
    this.wrappedLines = new String[page];
    pos = 0;
    for (page = 0; page < this.wrappedLines.length; page++)
    {
      this.wrappedLines[page] = "";
      while (chars[pos] == '|') pos++;
      while ((pos < chars.length) && (chars[pos] != '¶')) {
        this.wrappedLines[page] += chars[pos];
        pos++;
      }
      pos++;
    }
    return this.wrappedLines;
  }
}
