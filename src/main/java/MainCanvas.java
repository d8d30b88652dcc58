/*
 * Runs a 240x320 full-screen game shell: run(), the Runnable body, plays the start-up screens once
 * and then loops at about one frame per 80 ms, handing the single buffered key to the active stage
 * or menus and copying an off-screen image to the display. Key events only store a translated code
 * in a static slot read on the loop thread. All state is static and shared by the loop, the system
 * callbacks and other classes; startLoading, advanceProgress, finishLoading and seekEntry,
 * readByteOrEnd, resetReader are each used in that order. Progress lives in one record written by
 * saveProgress, and PNG palette helpers edit image bytes before decoding.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas, command listener and main-loop Runnable in one; it keeps no instance state, so other
 * classes work through the static fields and redraw via MuppetMIDlet.canvas.
 */
public final class MainCanvas extends FullCanvas implements GameConstants, Runnable, CommandListener
{
    public static MuppetMIDlet midlet;
    public static MenuController menus;
    public static GameScreen stage;

    public static Animator mainActor;
    public static Animator leftSprite;
    public static Animator rightSprite;
    public static BitmapFont font;
    public static BitmapFont comboFont;

    public static Random rng;
    /**
     * Single-slot key buffer written by keyPressed and consumed once per frame by run(). 0 means
     * no key, and a second press before the loop reads the slot replaces the first.
     */
    public static int pendingKey;

    public static Graphics backGraphics;
    public static String[] fontTable;
    public static String[] danceFontTable;
    public static String[] pointsFontTable;
    public static String[] comboFontTable;
    public static String[] numberFontTable;
    public static Image barImage;
    public static Image frameBuffer;

    public static Animation keyHelpIcons;
    /**
     * Frames since the main loop started; while it is 0 a repaint request only clears the flag, so
     * the first frame skips the resume handling.
     */
    public static int frameCount;
    public static int selectedLevel;
    public static int difficulty;
    public static int selectedVariant;
    public static int languageIndex;
    /**
     * Count of levels opened past the first; endLevel raises it by one when the selected level is
     * won and the level is not below this count.
     */
    public static int unlockedLevels;
    /**
     * One bit per level index, set by endLevel on a win; resetProgress starts it at 1, the bit of
     * level 0.
     */
    public static int clearedMask;
    public static int[] bestScores;
    public static int[] bestCombos;
    public static int totalScore;
    /**
     * Per level, how many difficulties are cleared, from 0 to 3, raised by endLevel.
     */
    public static int[] clearedDifficulties;
    public static int highlightColor;
    /**
     * Progress box state read by drawProgressScreen; startLoading sets the default box at
     * (45,145), 150 wide and 57 high, and finishLoading sets max and value to -1.
     */
    public static int progressMax;
    public static int progressValue;
    public static int progressX;
    public static int progressY;
    public static int progressWidth;
    public static int progressHeight;
    /**
     * 0 draws the full progress box and, while level text is loaded, the key help; 1 skips the
     * background and box, leaving only the bar and caption; 2 draws the box without key help.
     */
    public static int screenMode;
    /**
     * While true keyPressed drops every key; it is set during progress screens and while run()
     * hands a key to the stage or menus.
     */
    public static boolean inputLocked;
    /**
     * Set when the canvas is hidden or shown while the loop runs with menus present; while set,
     * the loop draws the pause dialog instead of updating the menus.
     */
    public static boolean resumePending;
    public static boolean backgroundDirty;
    public static boolean unlockedNext;
    public static boolean difficultyUnlocked;
    /**
     * volatile because hideNotify and showNotify run on the system thread while run() polls it.
     */
    public static volatile boolean hidden;
    public static boolean levelWon;
    public static boolean hardMode;
    public static boolean running;
    /**
     * Set by showNotify; the loop handles the return once and clears it, and the start-up code
     * uses it to cut waits short and redraw the title.
     */
    public static boolean repaintRequested;
    public static boolean musicOn;
    public static boolean vibrateOn;
    public static boolean tutorialOn;
    public static boolean hintsOn;
    /**
     * False only while a progress screen is open; advanceProgress, finishLoading and
     * drawProgressScreen do nothing while it is true.
     */
    public static boolean loadingDone;
    /**
     * Stage time of the last updated frame when the canvas was hidden, copied from lastTime and
     * passed to pauseGame on return.
     */
    public static long pauseStartTime;
    public static long lastTime;
    public static String[] levelText;
    public static String[] secondaryText;
    public static String[] summaryText;
    public static String caption;
    /**
     * paint ignores every call while this is true; only refresh clears it, so repaints started by
     * the system draw nothing.
     */
    private static boolean repaintSuspended = true;
    /**
     * CRC-32 lookup table, built on the first crc32 call and kept.
     */
    public static int[] crcTable;
    /**
     * Bytes left in the current entry for readByteOrEnd; -1 after resetReader or releaseData.
     */
    public static int bytesLeft;
    public static int readPos;
    /**
     * Bytes of /dn.mup, one per short with values 0 to 255: either the whole file with its offset
     * table (wholeFileLoaded true) or a single entry.
     */
    public static short[] dataBuffer;
    public static boolean wholeFileLoaded;
    /**
     * Rectangle recorded by setClipRect for the gradient and arc helpers; no Graphics clip is
     * changed by it.
     */
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;

    static  {
        rng = new Random();
        new Command("", 4, 0);
        new Command("", 2, 0);
    }

    /**
     * Reads the settings record in the exact field order saveProgress writes: 4 booleans, 3
     * shorts, 10 score ints, 10 combo ints and 5 cleared-difficulty shorts, 100 bytes in all. A missing store
     * resets everything to defaults and writes a new record.
     */
    public MainCanvas(final MuppetMIDlet midlet) {
        super();
        MainCanvas.midlet = midlet;
        // -1 means no language chosen; a stored value replaces it below, and run() opens the
        // language menu if it is still -1 or out of range.
        MainCanvas.languageIndex = -1;
        try {
            // With createIfNecessary false a missing store throws RecordStoreNotFoundException,
            // and getRecord(1) on an empty store throws InvalidRecordIDException; both are
            // RecordStoreExceptions, so either case takes the defaults path below.
            final RecordStore store = RecordStore.openRecordStore("rsprefs", false);
            final byte[] record = store.getRecord(1);
            store.closeRecordStore();
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            MainCanvas.bestScores = new int[10];
            MainCanvas.bestCombos = new int[10];
            MainCanvas.clearedDifficulties = new int[5];
            // A record shorter than expected stops reading at the failing field; fields already
            // read keep their values, and array entries not reached stay 0.
            try {
                MainCanvas.musicOn = dataInputStream.readBoolean();
                MainCanvas.vibrateOn = dataInputStream.readBoolean();
                MainCanvas.tutorialOn = dataInputStream.readBoolean();
                MainCanvas.hintsOn = dataInputStream.readBoolean();
                MainCanvas.unlockedLevels = dataInputStream.readShort();
                MainCanvas.clearedMask = dataInputStream.readShort();
                MainCanvas.languageIndex = dataInputStream.readShort();
                // totalScore is rebuilt as the sum of all ten stored slots, normal and hard.
                MainCanvas.totalScore = 0;
                for (int i = 0; i < 10; ++i) {
                    MainCanvas.bestScores[i] = dataInputStream.readInt();
                    MainCanvas.totalScore += MainCanvas.bestScores[i];
                }
                for (int j = 0; j < 10; ++j) {
                    MainCanvas.bestCombos[j] = dataInputStream.readInt();
                }
                for (int k = 0; k < 5; ++k) {
                    MainCanvas.clearedDifficulties[k] = dataInputStream.readShort();
                }
            }
            catch (Exception ex) {
                try {
                    if (null != byteArrayInputStream) {
                        byteArrayInputStream.close();
                    }
                }
                catch (Exception ex2) {}
            }
        }
        catch (RecordStoreException ex) {
            resetProgress();
            saveProgress();
        }
        // No level is selected until the menus set one; loadingDone true means no progress screen
        // is open yet.
        MainCanvas.selectedLevel = -1;
        MainCanvas.loadingDone = true;
        MainCanvas.backgroundDirty = true;
        MainCanvas.repaintRequested = false;
        MainCanvas.inputLocked = false;
    }

    /**
     * Draws the progress screen into the back buffer: a black box with a bar and caption, plus the
     * key help while menu text exists. Does nothing while loadingDone is true, that is, outside
     * startLoading to finishLoading.
     */
    private void drawProgressScreen(final Graphics graphics) throws Exception {
        if (MainCanvas.font != null && !MainCanvas.loadingDone) {
            graphics.setClip(0, 0, 240, 320);
            // Key help needs mode 0 and loaded text, which holds from startLevel's startLoading
            // until startLevel clears levelText.
            int keyHelpShown = (MainCanvas.screenMode == 0 && MainCanvas.levelText != null) ? 1 : 0;
            // The background is refilled only when dirty, after a show event, or every frame while
            // key help is shown, and never in mode 1.
            if (MainCanvas.screenMode != 1 && (MainCanvas.backgroundDirty || MainCanvas.repaintRequested || keyHelpShown != 0)) {
                graphics.setColor(108);
                graphics.fillRect(0, 0, 240, 320);
                MainCanvas.backgroundDirty = false;
                if (keyHelpShown != 0) {
                    MainCanvas.progressY = 98;
                }
            }
            // With key help the box is fixed at 80 high and moved to y 98, so the second bar image
            // lands at 178, the box's bottom edge.
            final int boxHeight = (keyHelpShown != 0) ? 80 : MainCanvas.progressHeight;
            // The bar is three quarters of the box width and centred: with the defaults, 150 wide
            // at x 45 gives a 112-wide bar at x 64 and y 145 + 28 + 6 = 179.
            final int barWidth = MainCanvas.progressWidth * 3 >> 2;
            int fillWidth = 0;
            final int barX = MainCanvas.progressX + (MainCanvas.progressWidth >> 1) - (barWidth >> 1);
            final int barY = MainCanvas.progressY + (boxHeight >> 1) + 6;
            // Once value reaches max the bar is full; otherwise 5 of 15 steps fills 112 * 5 / 15 =
            // 37 pixels.
            if (MainCanvas.progressValue >= MainCanvas.progressMax) {
                fillWidth = barWidth;
            }
            else {
                fillWidth = barWidth * MainCanvas.progressValue / MainCanvas.progressMax;
            }
            if (fillWidth > barWidth) {
                fillWidth = barWidth;
            }
            if (MainCanvas.screenMode != 1) {
                graphics.setColor(0);
                graphics.fillRect(0, MainCanvas.progressY, 240, boxHeight);
                graphics.drawImage(MainCanvas.barImage, 0, MainCanvas.progressY, 20);
                graphics.drawImage(MainCanvas.barImage, 0, (keyHelpShown != 0) ? 178 : (MainCanvas.progressY + MainCanvas.progressHeight), 20);
            }
            if (MainCanvas.screenMode == 0 && MainCanvas.levelText != null) {
                // key help: four direction icons around the centre with their captions
                final int height = MainCanvas.keyHelpIcons.frameHeight;
                final int width = MainCanvas.keyHelpIcons.frameWidth;
                MainCanvas.font.drawText(graphics, MainCanvas.levelText[143], 120, 54, 1);
                MainCanvas.font.drawText(graphics, MainCanvas.levelText[140], 120, 220 - MainCanvas.font.lineHeight, 1);
                MainCanvas.keyHelpIcons.frame = 1;
                MainCanvas.keyHelpIcons.paintAt(graphics, 120, 220, 1);
                // The icon row starts one pixel below the top icon; left and right icons flank the
                // centre one, with their captions outside and one caption below.
                final int row = 220 + (height + 1);
                MainCanvas.font.drawText(graphics, MainCanvas.levelText[139], 120 - width - (width >> 1) - 2, row + (height >> 1), 10);
                MainCanvas.keyHelpIcons.frame = 0;
                MainCanvas.keyHelpIcons.paintAt(graphics, 120 - width, row, 1);
                MainCanvas.font.drawText(graphics, MainCanvas.levelText[142], 120, row + height + 1, 1);
                MainCanvas.keyHelpIcons.frame = 3;
                MainCanvas.keyHelpIcons.paintAt(graphics, 120, row, 1);
                MainCanvas.font.drawText(graphics, MainCanvas.levelText[141], 120 + width + (width >> 1) + 2, row + (height >> 1), 2);
                MainCanvas.keyHelpIcons.frame = 2;
                MainCanvas.keyHelpIcons.paintAt(graphics, 120 + width, row, 1);
            }
            // Filled part in the highlight colour, then the outline over the whole bar width, then
            // the caption centred in the box.
            graphics.setColor(MainCanvas.highlightColor);
            graphics.fillRect(barX, barY, fillWidth, 13);
            graphics.setColor(16777215);
            graphics.drawRect(barX, barY, barWidth, 13);
            MainCanvas.font.drawText(graphics, MainCanvas.caption, 120, MainCanvas.progressY + (boxHeight >> 1) - MainCanvas.font.baseline, 1);
        }
    }

    public final void paint(final Graphics graphics) {
        try {
            if (null == graphics) {
                return;
            }
            // Only refresh lets a paint through; the loop has already drawn into frameBuffer, and
            // the progress screen is layered onto it here before the copy.
            if (MainCanvas.repaintSuspended) {
                return;
            }
            this.drawProgressScreen(MainCanvas.backGraphics);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(MainCanvas.frameBuffer, 0, 0, 20);
        }
        catch (Exception ex) {}
    }

    public final void refresh() {
        try {
            // serviceRepaints blocks until paint has run, so the suspension flag can be restored
            // right after; while the canvas is not shown nothing is drawn.
            if (this.isShown()) {
                MainCanvas.repaintSuspended = false;
                super.repaint();
                super.serviceRepaints();
                MainCanvas.repaintSuspended = true;
            }
        }
        catch (Exception ex) {}
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // Type 4 is Command.OK and becomes key -6, which keyPressed swaps to -7; any other command
        // becomes -7, which is swapped to -6.
        if (command.getCommandType() == 4) {
            this.keyPressed(-6);
            return;
        }
        this.keyPressed(-7);
    }

    public static final synchronized void clearKey() {
        MainCanvas.pendingKey = 0;
    }

    public final void keyPressed(final int keyCode) {
        if (MainCanvas.inputLocked) {
            return;
        }
        try {
            int key;
            if (keyCode == -6 || keyCode == -7) {
                // soft keys are reported swapped
                if (keyCode == -6) {
                    key = -7;
                }
                else {
                    key = -6;
                }
            }
            else if (keyCode == 49) {
                key = 49;
            }
            else if (keyCode == 51) {
                key = 51;
            }
            else if (keyCode == 55) {
                key = 55;
            }
            else if (keyCode == 57) {
                key = 57;
            }
            else if (keyCode == 50) {
                key = 1;
            }
            else if (keyCode == 56) {
                key = 6;
            }
            else if (keyCode == 52) {
                key = 2;
            }
            else if (keyCode == 54) {
                key = 5;
            }
            else if (keyCode == 53) {
                key = 8;
            }
            else {
                // Any other key goes through getGameAction, which returns 0 for keys without an
                // action, so such a key empties the slot.
                key = super.getGameAction(keyCode);
            }
            MainCanvas.pendingKey = key;
        }
        catch (Exception ex) {}
    }

    public final synchronized void hideNotify() {
        MainCanvas.repaintRequested = false;
        // Acting only on the first hide keeps pauseStartTime at the moment play was left, even if
        // several hides arrive.
        if (!MainCanvas.hidden) {
            MainCanvas.hidden = true;
            // lastTime is the stage clock of the last updated frame, so the pause is measured on
            // that clock.
            MainCanvas.pauseStartTime = MainCanvas.lastTime;
            if (MainCanvas.menus != null && MainCanvas.running) {
                MainCanvas.resumePending = true;
            }
            GameScreen2.stopSound();
            sleep(100L);
        }
    }

    public final synchronized void showNotify() {
        if (MainCanvas.menus != null && MainCanvas.running) {
            MainCanvas.resumePending = true;
        }
        // While a progress screen is open it is redrawn at once instead of waiting for the next
        // advanceProgress.
        if (!MainCanvas.loadingDone) {
            this.refresh();
        }
        // Tells the loop to handle the return on its next frame.
        MainCanvas.repaintRequested = true;
        MainCanvas.hidden = false;
    }

    public static final void sleep(final long millis) {
        try {
            // Zero or negative times return at once, and an interrupt just ends the wait.
            if (0L < millis) {
                Thread.sleep(millis);
            }
        }
        catch (Exception ex) {}
    }

    public final void run() {
        try {
            // startPending selects the one-time start-up sequence; without it the method goes
            // straight to the main loop.
            if (MuppetMIDlet.startPending) {
                MainCanvas.hidden = false;
                MuppetMIDlet.startPending = false;
                MainCanvas.repaintRequested = false;
                // All drawing goes into this off-screen image, which paint copies to the display.
                MainCanvas.frameBuffer = Image.createImage(240, 320);
                MainCanvas.backGraphics = MainCanvas.frameBuffer.getGraphics();
                clearKey();
                GameScreen2.loadChunks("/img.smh", true);
                // The splash time is counted from here, so loading fonts and languages overlaps
                // the 3 seconds.
                final long splashEnd = System.currentTimeMillis() + 3000L;
                try {
                    final ResourceIndex resourceFile = new ResourceIndex("/xfont.txt");
                    MainCanvas.fontTable = resourceFile.getLines("font");
                    MainCanvas.danceFontTable = resourceFile.getLines("dancebreakmix");
                    MainCanvas.pointsFontTable = resourceFile.getLines("points_font");
                    MainCanvas.comboFontTable = resourceFile.getLines("combofont");
                    MainCanvas.numberFontTable = resourceFile.getLines("numberfont");
                }
                catch (Exception ex) {}
                BitmapFont.wrapWidth = 240;
                try {
                    MainCanvas.font = new BitmapFont(MainCanvas.fontTable[0], MainCanvas.fontTable[1]);
                }
                catch (Exception ex) {}
                // If the combo font cannot be built the main font stands in; a failed main font
                // leaves font null, which drawProgressScreen checks before drawing.
                try {
                    MainCanvas.comboFont = new BitmapFont(MainCanvas.comboFontTable[0], MainCanvas.comboFontTable[1]);
                    MainCanvas.comboFont.charSpacing = -1;
                }
                catch (Exception ex) {
                    MainCanvas.comboFont = MainCanvas.font;
                }
                MenuController.loadLanguages();
                if (1 < MenuController.languageCount) {
                    if (MenuController.languageNumber == 0) {
                        MenuController.detectLocale();
                    }
                    // A stored index below languageCount sets the one-based languageNumber to it
                    // plus one; a larger one is dropped so the language menu opens. With one
                    // language it is chosen outright.
                    if (MainCanvas.languageIndex < MenuController.languageCount) {
                        MenuController.languageNumber = MainCanvas.languageIndex + 1;
                    }
                    else {
                        MainCanvas.languageIndex = -1;
                    }
                }
                else {
                    MenuController.languageNumber = 1;
                    MainCanvas.languageIndex = 0;
                }
                MainCanvas.menus = new MenuController();
                while (System.currentTimeMillis() < splashEnd) {
                    Thread.yield();
                }
                // The logo card is shown twice, first as a plain fill and then with text and
                // frame, and stays up at least 3 seconds while the next loads run.
                final long logoEnd = System.currentTimeMillis() + 3000L;
                clearKey();
                final String logo = "n o v a|l  |   u|m  |   e||novalume games";
                final int stringWidth = MainCanvas.font.stringWidth(logo);
                final int textHeight = MainCanvas.font.measureLine(logo.toCharArray());
                MainCanvas.backGraphics.setColor(51);
                MainCanvas.backGraphics.fillRect(0, 0, 240, 320);
                MuppetMIDlet.canvas.refresh();
                MainCanvas.backGraphics.fillRect(0, 0, 240, 320);
                MainCanvas.font.drawText(MainCanvas.backGraphics, logo, 120, 150 - (textHeight >> 1), 1);
                MainCanvas.backGraphics.setColor(16777215);
                MainCanvas.backGraphics.drawRect(120 - (stringWidth >> 1), 150 - (textHeight >> 1) + MainCanvas.font.lineHeight, stringWidth, 1 + MainCanvas.font.lineHeight * 4);
                MuppetMIDlet.canvas.refresh();
                // This load runs while loadingDone is still true, so the advanceProgress calls
                // inside loadPackedData do nothing.
                MainCanvas.keyHelpIcons = new Animation(GameScreen2.loadImage(35), 4);
                loadPackedData("/dn.mup");
                MainCanvas.leftSprite = new Animator(7, 0, 0, 0);
                MainCanvas.rightSprite = new Animator(6, 0, 0, 0);
                MainCanvas.leftSprite.setAction(5, true);
                MainCanvas.rightSprite.setAction(5, true);
                MainCanvas.leftSprite.defaultAction = 5;
                MainCanvas.rightSprite.defaultAction = 5;
                while (System.currentTimeMillis() < logoEnd) {
                    Thread.yield();
                }
                // draw the title at least once, again while a repaint was requested meanwhile
                do {
                    MainCanvas.repaintRequested = false;
                    clearKey();
                    GameScreen2.drawTitle(MainCanvas.backGraphics);
                } while (MainCanvas.repaintRequested);
                MuppetMIDlet.canvas.refresh();
                final long menuEnd = System.currentTimeMillis() + 2000L;
                clearKey();
                MainCanvas.screenMode = 2;
                advanceProgress();
                // Without a usable stored language the language menu opens first; otherwise text
                // is loaded and the menus open on the info screen.
                if (MainCanvas.languageIndex == -1) {
                    MainCanvas.menus.pushScreen(MainCanvas.menus.languageMenu);
                }
                else {
                    loadLanguageText();
                    MainCanvas.menus.initScreens();
                    MainCanvas.menus.pushScreen(MainCanvas.menus.infoMenu);
                }
                // Waits up to 2 seconds, or until a show event sets repaintRequested.
                while (System.currentTimeMillis() < menuEnd && !MainCanvas.repaintRequested) {
                    Thread.yield();
                }
            }
            MainCanvas.frameCount = 0;
            MainCanvas.running = true;
            while (MainCanvas.running) {
                if (MainCanvas.hidden) {
                    continue;
                }
                // After the first frame a show event stops sound, then: a stage in state 5 gets
                // redraw flags 8192, another non-zero state without retryFlag is paused from
                // pauseStartTime, state 0 or a retry gets flags chosen by hardMode; without a
                // stage the menus repaint if the pause dialog is pending.
                if (MainCanvas.repaintRequested) {
                    clearKey();
                    if (MainCanvas.running && MainCanvas.frameCount > 0) {
                        sleep(50L);
                        GameScreen2.stopSound();
                        if (MainCanvas.stage != null && MainCanvas.stage.screenState >= 0) {
                            if (MainCanvas.stage.screenState != 0 && !MainCanvas.stage.retryFlag) {
                                if (MainCanvas.stage.screenState == 5) {
                                    MainCanvas.stage.redrawFlags = 8192;
                                }
                                else {
                                    MainCanvas.stage.inputReady = true;
                                    MainCanvas.stage.pauseGame(MainCanvas.pauseStartTime);
                                }
                            }
                            else if (!MainCanvas.hardMode) {
                                MainCanvas.stage.redrawFlags = 1088;
                            }
                            else {
                                MainCanvas.stage.redrawFlags = 1152;
                            }
                        }
                        else if (MainCanvas.menus != null && MainCanvas.resumePending) {
                            MainCanvas.menus.paint(MainCanvas.backGraphics);
                        }
                    }
                    MainCanvas.repaintRequested = false;
                }
                final long frameStart = System.currentTimeMillis();
                // Keys are locked while one is dispatched, so keyPressed cannot refill the slot
                // mid-handling; the stage gets the key first, then the menus, and otherwise it can
                // only dismiss the pause dialog.
                MainCanvas.inputLocked = true;
                if (0 != MainCanvas.pendingKey) {
                    final int pendingKey = MainCanvas.pendingKey;
                    clearKey();
                    if (MainCanvas.stage != null) {
                        MainCanvas.stage.handleKey(pendingKey);
                    }
                    else if (MainCanvas.menus != null && MainCanvas.menus.currentScreen != null && !MainCanvas.resumePending) {
                        MainCanvas.menus.handleKey(pendingKey);
                    }
                    else if (MainCanvas.resumePending && (pendingKey == 8 || pendingKey == -7)) {
                        MainCanvas.resumePending = false;
                        GameScreen2.resumeSound();
                        clearKey();
                        sleep(50L);
                    }
                }
                MainCanvas.inputLocked = false;
                if (MainCanvas.stage != null) {
                    // State -1 lasts one frame: buffered keys are dropped and the stage moves to
                    // state 0.
                    if (MainCanvas.stage.screenState == -1) {
                        clearKey();
                        MainCanvas.stage.screenState = 0;
                    }
                    // State 7 ends the level with the stage's exitCode instead of updating it;
                    // otherwise the stage advances and its clock is kept for pause timing.
                    if (MainCanvas.stage.screenState == 7) {
                        endLevel(MainCanvas.stage.exitCode);
                    }
                    else {
                        MainCanvas.stage.update();
                        MainCanvas.lastTime = MainCanvas.stage.nowMillis;
                    }
                }
                else if (MainCanvas.menus != null && !MainCanvas.resumePending) {
                    // levelStartPending of 0 or more means the menus asked for a level, and
                    // startLevel replaces the menus with a stage.
                    if (MainCanvas.menus.levelStartPending >= 0) {
                        startLevel();
                    }
                    else if (MainCanvas.menus.currentScreen != null) {
                        MainCanvas.menus.paint(MainCanvas.backGraphics);
                    }
                }
                else if (MainCanvas.resumePending) {
                    // pause dialog shown after the application was hidden
                    MainCanvas.backGraphics.setClip(17, 70, 218, 106);
                    MainCanvas.backGraphics.setColor(108);
                    MainCanvas.backGraphics.fillRect(17, 70, 218, 106);
                    MainCanvas.backGraphics.setColor(16777215);
                    MainCanvas.backGraphics.drawRect(17, 70, 217, 105);
                    MainCanvas.backGraphics.setColor(9211020);
                    MainCanvas.backGraphics.drawRect(18, 71, 216, 104);
                    // The cursor image and sprites are centred on x 71 at y 140, the row of text
                    // entry 9, with entry 104 placed above at y 105.
                    final int cursorX = 71 - (MainCanvas.menus.cursorWidth >> 1);
                    MainCanvas.backGraphics.drawImage(MenuController.pauseHighlightImage, cursorX, 140, 6);
                    MainCanvas.menus.cursorSprite.update();
                    MainCanvas.menus.cursorSprite.paintAt(MainCanvas.backGraphics, cursorX, 140, 3);
                    MainCanvas.menus.kermitSprite.paintAt(MainCanvas.backGraphics, cursorX, 140, 3);
                    MainCanvas.font.drawText(MainCanvas.backGraphics, MainCanvas.levelText[104], 126, 105, 3);
                    MainCanvas.font.drawText(MainCanvas.backGraphics, MainCanvas.levelText[9], 71, 140, 2);
                }
                // Shows the finished frame, then sleeps out the rest of 80 ms, so a 30 ms frame
                // waits 50 ms; longer frames go on at once.
                this.refresh();
                if (System.currentTimeMillis() - frameStart < 80L) {
                    sleep(80L - (System.currentTimeMillis() - frameStart));
                }
                ++MainCanvas.frameCount;
            }
            // Once running is set false the buffer is released, sound stops and the MIDlet is
            // destroyed; an exception anywhere in the loop ends the thread silently.
            if (!MainCanvas.running) {
                releaseData();
                GameScreen2.stopSound();
                midlet.notifyDestroyed();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Loads the text for language languageIndex (clamped to 0), joins entry 114 with entry 128 by
     * '/', and puts the MIDlet version into entry 129. Failures are swallowed, leaving levelText
     * as it was or partly set.
     */
    public static final void loadLanguageText() {
        if (MainCanvas.languageIndex < 0) {
            MainCanvas.languageIndex = 0;
        }
        try {
            // The file name is text__ plus the locale code at languageIndex, so code xx gives
            // text__xx.txt.
            ResourceIndex resourceFile = new ResourceIndex(new StringBuffer().append("text__").append(MenuController.localeCodes[MainCanvas.languageIndex]).append(".txt").toString());
            MainCanvas.levelText = resourceFile.getLines("text");
            MainCanvas.levelText[114] = new StringBuffer().append(MainCanvas.levelText[114]).append("/").append(MainCanvas.levelText[128]).toString();
            // Entry 196 becomes the default progress caption.
            MainCanvas.caption = MainCanvas.levelText[196];
            MainCanvas.secondaryText = resourceFile.getLines("text2");
            resourceFile.reset();
            resourceFile = new ResourceIndex("lang.txt");
            resourceFile.getLines("urls");
            resourceFile.reset();
            if (MainCanvas.languageIndex >= 0) {
                MainCanvas.levelText[129] = replacePlaceholder(MainCanvas.levelText[129], midlet.getAppProperty("MIDlet-Version"));
            }
        }
        catch (Exception ex) {}
    }

    public static final String replacePlaceholder(final String text, final String value) {
        // Only the first '%' is replaced: "a%b%" with "1" gives "a1b%". text must contain '%',
        // since index -1 makes substring throw.
        final int index = text.indexOf('%');
        return new StringBuffer().append(text.substring(0, index)).append(value).append(text.substring(index + 1)).toString();
    }

    public static final void startLevel() throws Exception {
        // Menu images and the menu controller are released and collected before the level loads.
        GameScreen2.releaseScreenImages();
        MainCanvas.menus = null;
        System.gc();
        clearKey();
        GameScreen2.stopSound();
        // A 15-step progress screen in the key help layout; levelText must still be set here for
        // the help to appear.
        startLoading(15);
        MainCanvas.progressY = 98;
        MainCanvas.progressHeight = 80;
        advanceProgress();
        // summaryText keeps levelText[2] onward, 97 entries with the tutorial on and 73
        // otherwise, because levelText is released once the stage has started.
        MainCanvas.summaryText = new String[MainCanvas.tutorialOn ? 97 : 73];
        System.arraycopy(MainCanvas.levelText, 2, MainCanvas.summaryText, 0, MainCanvas.summaryText.length);
        // The tutorial and hard mode always use difficulty 0; the hard flag is only passed with
        // the tutorial off.
        MainCanvas.stage = new GameScreen(MainCanvas.selectedLevel, (MainCanvas.tutorialOn || MainCanvas.hardMode) ? 0 : MainCanvas.difficulty, !MainCanvas.tutorialOn && MainCanvas.hardMode);
        MainCanvas.stage.startGame();
        // With levelText cleared, no key help is drawn on later progress screens until
        // loadLanguageText runs again.
        MainCanvas.levelText = null;
        System.gc();
    }

    /**
     * Records results, saves if anything changed, reloads menu resources and opens the screen
     * matching the stage's exitCode.
     */
    public static final void endLevel(final int exitCode) throws Exception {
        MainCanvas.unlockedNext = false;
        MainCanvas.difficultyUnlocked = false;
        MainCanvas.selectedVariant = 0;
        clearKey();
        MainCanvas.summaryText = null;
        GameScreen2.stopSound();
        // A 56-step progress screen covers the reloading below; mode 2 keeps key help off.
        startLoading(56);
        MainCanvas.screenMode = 2;
        boolean changed = false;
        // Results are read now, before the stage is dropped further down.
        final int bestCombo = MainCanvas.stage.bestCombo;
        final int scoreValue = MainCanvas.stage.scoreValue;
        if (!MainCanvas.tutorialOn) {
            int slot;
            // bestScores and bestCombos hold normal levels in slots 0-4 and hard mode in 5-9; for
            // example, level 2 in hard mode uses slot 7. Nothing is recorded with the tutorial on.
            if (MainCanvas.hardMode) {
                slot = 5 + MainCanvas.selectedLevel;
                if (scoreValue > MainCanvas.bestScores[slot]) {
                    MainCanvas.bestScores[slot] = scoreValue;
                    changed = true;
                }
            }
            else {
                slot = MainCanvas.selectedLevel;
                if (scoreValue > MainCanvas.bestScores[slot]) {
                    MainCanvas.bestScores[slot] = scoreValue;
                    changed = true;
                }
            }
            if (bestCombo > MainCanvas.bestCombos[slot]) {
                MainCanvas.bestCombos[slot] = bestCombo;
                changed = true;
            }
        }
        if (exitCode <= 1 && !MainCanvas.hardMode) {
            // Counts cleared difficulties up to 3, and only while the count is at most the chosen one;
            // difficultyUnlocked marks that this result was counted, which unlocks one more
            // difficulty.
            if (MainCanvas.clearedDifficulties[MainCanvas.selectedLevel] <= MainCanvas.difficulty && MainCanvas.clearedDifficulties[MainCanvas.selectedLevel] < 3) {
                ++MainCanvas.clearedDifficulties[MainCanvas.selectedLevel];
                MainCanvas.difficultyUnlocked = true;
                changed = true;
            }
            // A win on the newest open level opens one more: with unlockedLevels 2 and level 2
            // won, the count becomes 3 and bit 2 is set in clearedMask; level 4 raises the count
            // without flagging a next level.
            if (exitCode == 0 && MainCanvas.unlockedLevels <= MainCanvas.selectedLevel) {
                if (MainCanvas.selectedLevel != 4) {
                    MainCanvas.unlockedNext = true;
                }
                changed = true;
                ++MainCanvas.unlockedLevels;
                MainCanvas.clearedMask |= 1 << MainCanvas.selectedLevel;
            }
        }
        else if (exitCode == 4 && MainCanvas.tutorialOn) {
            MainCanvas.tutorialOn = false;
            changed = true;
            MainCanvas.hintsOn = true;
        }
        // Only changed progress is written back.
        if (changed) {
            saveProgress();
        }
        // Order: stage and its images released, packed data and image chunks reloaded with the
        // lane chunks freed again, text reloaded, then a new MenuController.
        MainCanvas.stage = null;
        GameScreen2.releaseImages();
        advanceProgress();
        loadPackedData("/dn.mup");
        GameScreen2.loadChunks("/img.smh", false);
        for (int i = 0; i < GameConstants.lanes.length; ++i) {
            GameScreen2.releaseChunk(GameConstants.lanes[i]);
        }
        loadLanguageText();
        MainCanvas.menus = new MenuController();
        advanceProgress();
        // Exit code 3 returns to the main menu; 4 opens the level list under it, or the
        // cleared-level list in hard mode; other codes in hard mode open the cleared-level list on
        // the played level; anything else shows the result screen.
        if (exitCode == 3) {
            MainCanvas.menus.pushScreen(MainCanvas.menus.mainMenu);
            if (!MainCanvas.hardMode) {
                MainCanvas.menus.selectedIndex = 0;
            }
            GameScreen2.startKeySound('t', true);
        }
        else if (exitCode == 4) {
            MainCanvas.menus.pushScreen(MainCanvas.menus.mainMenu);
            if (MainCanvas.hardMode) {
                MainCanvas.menus.mainMenu.savedSelection = 1;
                MainCanvas.menus.pushScreen(MainCanvas.menus.clearedLevelMenu);
            }
            else {
                MainCanvas.menus.mainMenu.savedSelection = 0;
                MainCanvas.menus.pushScreen(MainCanvas.menus.levelMenu);
            }
            MainCanvas.menus.selectedIndex = MainCanvas.selectedLevel;
        }
        else if (MainCanvas.hardMode) {
            MainCanvas.menus.pushScreen(MainCanvas.menus.mainMenu);
            MainCanvas.menus.pushScreen(MainCanvas.menus.clearedLevelMenu);
            MainCanvas.menus.selectedIndex = MainCanvas.selectedLevel;
            MainCanvas.menus.currentScreen.savedSelection = MainCanvas.selectedLevel;
        }
        else {
            // Result text index: 151 for a win, 154 otherwise, plus 9 per level and the
            // difficulty; level 1 won at difficulty 2 gives 151 + 9 + 2 = 162.
            int textIndex = 147;
            if (exitCode <= 0) {
                MainCanvas.levelWon = true;
                textIndex += 4;
            }
            else {
                MainCanvas.levelWon = false;
                textIndex += 7;
            }
            advanceProgress();
            MainCanvas.menus.resultMenu = new StageInfo(1, textIndex + MainCanvas.selectedLevel * 9 + MainCanvas.difficulty, 6, 99, 100, 24, 20);
            MainCanvas.menus.pushScreen(MainCanvas.menus.resultMenu);
            GameScreen2.startKeySound('t', true);
        }
    }

    public static final void resetProgress() {
        MainCanvas.musicOn = true;
        MainCanvas.vibrateOn = false;
        MainCanvas.tutorialOn = true;
        MainCanvas.hintsOn = true;
        MainCanvas.unlockedLevels = 0;
        // Level 0's bit starts set.
        MainCanvas.clearedMask = 1;
        MainCanvas.bestScores = new int[10];
        MainCanvas.bestCombos = new int[10];
        // Best values of -1 let any score or combo of 0 or more beat them in endLevel.
        for (int i = 0; i < 10; ++i) {
            MainCanvas.bestScores[i] = -1;
            MainCanvas.bestCombos[i] = -1;
        }
        MainCanvas.clearedDifficulties = new int[5];
        for (int j = 0; j < 5; ++j) {
            MainCanvas.clearedDifficulties[j] = 0;
        }
        MainCanvas.totalScore = 0;
        saveProgress();
    }

    public static final void saveProgress() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(MainCanvas.musicOn);
            dataOutputStream.writeBoolean(MainCanvas.vibrateOn);
            dataOutputStream.writeBoolean(MainCanvas.tutorialOn);
            dataOutputStream.writeBoolean(MainCanvas.hintsOn);
            // Shorts keep the low 16 bits, so languageIndex -1 is stored as 0xFFFF and readShort
            // gives -1 back.
            dataOutputStream.writeShort(MainCanvas.unlockedLevels);
            dataOutputStream.writeShort(MainCanvas.clearedMask);
            dataOutputStream.writeShort(MainCanvas.languageIndex);
            for (int i = 0; i < 10; ++i) {
                dataOutputStream.writeInt(MainCanvas.bestScores[i]);
            }
            for (int j = 0; j < 10; ++j) {
                dataOutputStream.writeInt(MainCanvas.bestCombos[j]);
            }
            for (int k = 0; k < 5; ++k) {
                dataOutputStream.writeShort(MainCanvas.clearedDifficulties[k]);
            }
        }
        catch (Exception ex) {
            try {
                if (null != byteArrayOutputStream) {
                    byteArrayOutputStream.close();
                }
            }
            catch (Exception ex2) {}
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            final RecordStore store = RecordStore.openRecordStore("rsprefs", true);
            // The store holds a single record: the first write adds it, which in a new store gets
            // ID 1, and later writes overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
    }

    /**
     * Opens a progress screen of progressMax steps unless one is already open (loadingDone false).
     * Input stays locked until finishLoading.
     */
    public static final void startLoading(final int progressMax) {
        clearKey();
        // A call while a screen is already open changes nothing, so a later load keeps the first
        // bar and its step count.
        if (MainCanvas.loadingDone) {
            GameScreen2.stopSound();
            MainCanvas.progressMax = progressMax;
            MainCanvas.progressValue = 0;
            MainCanvas.loadingDone = false;
            MainCanvas.inputLocked = true;
            // A 6-pixel-high strip made of two vertical gradients serves as the top and bottom
            // edges of the box; the second band starts at row 2.
            MainCanvas.barImage = Image.createImage(240, 6);
            final Graphics graphics = MainCanvas.barImage.getGraphics();
            setClipRect(0, 0, 240, 3);
            fillGradientVertical(graphics, 673707, 12247039);
            setClipRect(0, 2, 240, 4);
            fillGradientVertical(graphics, 12247039, 1274832);
            MainCanvas.progressX = 45;
            MainCanvas.progressY = 145;
            MainCanvas.progressWidth = 150;
            MainCanvas.progressHeight = 57;
            MainCanvas.screenMode = 0;
            MainCanvas.highlightColor = 16776960;
        }
    }

    public static final void advanceProgress() {
        if (!MainCanvas.loadingDone) {
            ++MainCanvas.progressValue;
            // Extra steps are capped at progressMax, and the redraw happens only while the canvas
            // is shown.
            if (MainCanvas.progressValue > MainCanvas.progressMax) {
                MainCanvas.progressValue = MainCanvas.progressMax;
            }
            if (MuppetMIDlet.canvas.isShown()) {
                MuppetMIDlet.canvas.refresh();
            }
        }
    }

    public static final void finishLoading() {
        // Input unlocks even when no progress screen was open.
        MainCanvas.inputLocked = false;
        if (!MainCanvas.loadingDone) {
            // The full bar stays visible for 250 ms before the screen closes; sound resumes unless
            // the pause dialog is pending.
            MainCanvas.progressValue = MainCanvas.progressMax;
            MuppetMIDlet.canvas.refresh();
            sleep(250L);
            MainCanvas.progressMax = -1;
            MainCanvas.progressValue = -1;
            MainCanvas.loadingDone = true;
            System.gc();
            if (!MainCanvas.resumePending) {
                GameScreen2.resumeSound();
            }
        }
    }

    public static final void setPaletteEntry(final byte[] data, final int index, final int color) {
        // offset of the PLTE chunk's length field
        int chunkOffset = 0;
        // Scanning starts past the 8-byte PNG signature; the match ends at i, so the chunk type
        // starts at i - 3 and its 4-byte length at i - 7.
        for (int i = 8; i < data.length; ++i) {
            if (data[i - 3] == 80 && data[i - 2] == 76 && data[i - 1] == 84 && data[i - 0] == 69) {
                chunkOffset = i - 7;
                break;
            }
        }
        // Palette data follows the length and type fields, 8 bytes in; colour index 2 is written
        // at chunkOffset + 14 as red, green, blue from the low 24 bits of color.
        int pos = chunkOffset + 8 + 3 * index;
        data[pos++] = (byte)(color >> 16);
        data[pos++] = (byte)(color >> 8);
        data[pos] = (byte)color;
    }

    public static final void adjustPaletteBrightness(final byte[] data, final int delta) {
        // offset of the PLTE chunk's length field
        int chunkOffset = 0;
        for (int i = 8; i < data.length; ++i) {
            if (data[i - 3] == 80 && data[i - 2] == 76 && data[i - 1] == 84 && data[i - 0] == 69) {
                chunkOffset = i - 7;
                break;
            }
        }
        // The chunk length is big-endian; a 48-byte palette holds 16 colours.
        final int paletteLength = (data[chunkOffset + 0] & 0xFF) << 24 | (data[chunkOffset + 1] & 0xFF) << 16 | (data[chunkOffset + 2] & 0xFF) << 8 | (data[chunkOffset + 3] & 0xFF);
        final int colorCount = paletteLength / 3;
        final int paletteStart = chunkOffset + 8;
        for (int j = 0; j < colorCount; ++j) {
            final int entry = paletteStart + 3 * j;
            // Each channel is read as unsigned, shifted by delta and clamped: 200 + 80 gives 255
            // and 20 - 50 gives 0.
            int red = ((data[entry + 0] < 0) ? (256 + data[entry + 0]) : data[entry + 0]) + delta;
            if (red > 255) {
                red = 255;
            }
            else if (red < 0) {
                red = 0;
            }
            int green = ((data[entry + 1] < 0) ? (256 + data[entry + 1]) : data[entry + 1]) + delta;
            if (green > 255) {
                green = 255;
            }
            else if (green < 0) {
                green = 0;
            }
            int blue = ((data[entry + 2] < 0) ? (256 + data[entry + 2]) : data[entry + 2]) + delta;
            if (blue > 255) {
                blue = 255;
            }
            else if (blue < 0) {
                blue = 0;
            }
            data[entry + 0] = (byte)red;
            data[entry + 1] = (byte)green;
            data[entry + 2] = (byte)blue;
        }
    }

    public static final Image createImage(final byte[] data) {
        try {
            // offset of the PLTE chunk's length field
            int chunkOffset = 0;
            for (int i = 8; i < data.length; ++i) {
                if (data[i - 3] == 80 && data[i - 2] == 76 && data[i - 1] == 84 && data[i - 0] == 69) {
                    chunkOffset = i - 7;
                    break;
                }
            }
            if (chunkOffset > 0) {
                // recompute the CRC of the PLTE chunk after palette edits
                final int length = (data[chunkOffset + 0] & 0xFF) << 24 | (data[chunkOffset + 1] & 0xFF) << 16 | (data[chunkOffset + 2] & 0xFF) << 8 | (data[chunkOffset + 3] & 0xFF);
                // The CRC covers the 4 type bytes and the data, hence offset + 4 and length + 4,
                // and sits big-endian right after the data; crc32 returns the register uninverted,
                // so it is complemented here.
                int pos = chunkOffset + 8 + length;
                final int crc = ~crc32(data, chunkOffset + 4, length + 4);
                data[pos++] = (byte)(crc >> 24);
                data[pos++] = (byte)(crc >> 16);
                data[pos++] = (byte)(crc >> 8);
                data[pos] = (byte)crc;
            }
            System.gc();
            Thread.yield();
            // Decoding errors are caught below and return null; without a palette chunk the bytes
            // are decoded unchanged.
            return Image.createImage(data, 0, data.length);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static final int crc32(final byte[] data, final int offset, int length) {
        // Table for the reflected CRC-32 polynomial 0xEDB88320, the one PNG uses.
        if (MainCanvas.crcTable == null) {
            MainCanvas.crcTable = new int[256];
            for (int j = 0; j < 256; ++j) {
                int value = j;
                for (int bit = 8; bit > 0; --bit) {
                    if ((value & 0x1) == 0x1) {
                        value = (value >>> 1 ^ 0xEDB88320);
                    }
                    else {
                        value >>>= 1;
                    }
                }
                MainCanvas.crcTable[j] = value;
            }
        }
        int pos = offset;
        // Starts from all ones and returns the register without the final inversion, which callers
        // apply; length 0 returns -1.
        int crc = -1;
        while (true) {
            final int remaining = length;
            // The post-decrement check makes the loop run exactly length times.
            length = remaining - 1;
            if (remaining == 0) {
                break;
            }
            crc = (MainCanvas.crcTable[(crc ^ data[pos++]) & 0xFF] ^ crc >>> 8);
        }
        return crc;
    }

    public static final Image createImage(final byte[] data, final int[] colors, final int first, final int count) {
        // offset of the PLTE chunk's length field
        int chunkOffset = 0;
        for (int i = 8; i < data.length; ++i) {
            if (data[i - 3] == 80 && data[i - 2] == 76 && data[i - 1] == 84 && data[i - 0] == 69) {
                chunkOffset = i - 7;
                break;
            }
        }
        final int paletteStart = chunkOffset + 8;
        // Writes count colours from colors[0] into palette slots first onward, then rebuilds the
        // checksum through createImage; with first 4 and count 2, slots 4 and 5 change.
        for (int j = 0; j < count; ++j) {
            int pos = paletteStart + 3 * (j + first);
            final int color = colors[j];
            data[pos++] = (byte)(color >> 16);
            data[pos++] = (byte)(color >> 8);
            data[pos] = (byte)color;
        }
        return createImage(data);
    }

    public static final void loadPackedData(final String name) throws Exception {
        // Whole-file mode: seekEntry will read the offset table from memory instead of reopening
        // the resource.
        MainCanvas.wholeFileLoaded = true;
        final DataInputStream dataInputStream = new DataInputStream(MainCanvas.midlet.getClass().getResourceAsStream(name));
        // The header is a 2-byte entry count, then count + 1 big-endian 3-byte offsets; the last
        // offset is the file length.
        final int entryCount = dataInputStream.readUnsignedShort();
        final int[] offsets = new int[entryCount + 1];
        for (int i = 0; i <= entryCount; ++i) {
            offsets[i] = (dataInputStream.readUnsignedShort() << 8 | dataInputStream.readUnsignedByte());
            advanceProgress();
        }
        final int total = offsets[entryCount];
        // The buffer mirrors the file byte for byte, header included, so offsets index it
        // directly: with 2 entries the header is 2 + 9 = 11 bytes and data starts at 11.
        MainCanvas.dataBuffer = new short[total];
        MainCanvas.dataBuffer[0] = (short)(entryCount >> 8);
        MainCanvas.dataBuffer[1] = (short)(entryCount & 0xFF);
        int pos = 2;
        for (int j = 0; j <= entryCount; ++j) {
            MainCanvas.dataBuffer[pos++] = (short)(offsets[j] >> 16);
            MainCanvas.dataBuffer[pos++] = (short)(offsets[j] >> 8);
            MainCanvas.dataBuffer[pos++] = (short)(offsets[j] & 0xFF);
        }
        // Progress advances at each index that is a multiple of total / 10, so about ten times
        // over the data.
        final int step = total / 10;
        for (int k = pos; k < total; ++k) {
            MainCanvas.dataBuffer[k] = (short)dataInputStream.readUnsignedByte();
            if (k % step == 0) {
                advanceProgress();
            }
        }
        advanceProgress();
        dataInputStream.close();
        System.gc();
        Thread.yield();
    }

    public static final void seekRecord(final String name, final int index) throws Exception {
        final DataInputStream in = new DataInputStream(MainCanvas.midlet.getClass().getResourceAsStream(name));
        // Skips the count and the earlier offsets, then reads this entry's start and the next
        // entry's start, whose difference is the length.
        in.readUnsignedShort();
        in.skipBytes(index * 3);
        final int start = in.readUnsignedShort() << 8 | in.readUnsignedByte();
        MainCanvas.bytesLeft = (in.readUnsignedShort() << 8 | in.readUnsignedByte()) - start;
        // 8 + 3 * index header bytes have been read by now, so this lands on the entry's first
        // byte; offsets count from the start of the file.
        in.skipBytes(start - (8 + index * 3));
        MainCanvas.dataBuffer = new short[MainCanvas.bytesLeft];
        for (int i = 0; i < MainCanvas.bytesLeft; ++i) {
            MainCanvas.dataBuffer[i] = (short)in.readUnsignedByte();
        }
        // Single-entry mode: readPos counts from the entry's first byte, and resetReader will free
        // the buffer.
        MainCanvas.readPos = 0;
        MainCanvas.wholeFileLoaded = false;
        in.close();
        System.gc();
        Thread.yield();
    }

    public static final void seekEntry(final int index) {
        try {
            // Without a buffer only this entry is read from the resource; with one, it must hold
            // the whole file, so a single-entry buffer has to be freed by resetReader before
            // seeking again.
            if (MainCanvas.dataBuffer == null) {
                seekRecord("/dn.mup", index);
                MainCanvas.wholeFileLoaded = false;
            }
            else {
                // Skips the two count bytes and the earlier offsets: entry 0's start is read at 2
                // and its end at 5.
                MainCanvas.readPos = 0;
                readByte();
                readByte();
                MainCanvas.readPos += index * 3;
                final int start = readByte() << 16 | readByte() << 8 | readByte();
                MainCanvas.bytesLeft = (readByte() << 16 | readByte() << 8 | readByte()) - start;
                MainCanvas.readPos = start;
            }
        }
        catch (Exception ex) {}
    }

    public static final int readByte() {
        // Reads past the entry's end too; readByteOrEnd is the form that stops there.
        return MainCanvas.dataBuffer[MainCanvas.readPos++];
    }

    public static final int readByteOrEnd() {
        // Returns -1 once the entry is used up, and also after resetReader sets bytesLeft to -1.
        if (MainCanvas.bytesLeft <= 0) {
            return -1;
        }
        final int value = readByte();
        --MainCanvas.bytesLeft;
        return value;
    }

    public static final int readShort() {
        // Java evaluates the left read first, so it is the high byte: bytes 1 and 2 give 258. At
        // the end both reads give -1 and the masks make 65535.
        return (readByteOrEnd() << 8 & 0xFF00) | (readByteOrEnd() & 0xFF);
    }

    public static final void resetReader() {
        // A whole-file buffer is kept for the next seekEntry, while a single entry is freed.
        MainCanvas.readPos = 0;
        MainCanvas.bytesLeft = -1;
        if (!MainCanvas.wholeFileLoaded) {
            releaseData();
        }
    }

    public static final void releaseData() {
        // Leaves the reader so that the next seekEntry loads from the resource.
        MainCanvas.readPos = 0;
        MainCanvas.bytesLeft = -1;
        MainCanvas.dataBuffer = null;
        MainCanvas.wholeFileLoaded = false;
        System.gc();
    }

    public static final void setClipRect(final int clipX, final int clipY, final int clipW, final int clipH) {
        MainCanvas.clipX = clipX;
        MainCanvas.clipY = clipY;
        MainCanvas.clipW = clipW;
        MainCanvas.clipH = clipH;
    }

    public static final void fillGradientVertical(final Graphics graphics, final int fromColor, final int toColor) {
        final int top = MainCanvas.clipY;
        final int bottom = MainCanvas.clipY + MainCanvas.clipH;
        final int red1 = fromColor >> 16 & 0xFF;
        final int green1 = fromColor >> 8 & 0xFF;
        final int blue1 = fromColor & 0xFF;
        final int red2 = toColor >> 16 & 0xFF;
        final int green2 = toColor >> 8 & 0xFF;
        final int blue2 = toColor & 0xFF;
        // Rows run from clipY up to clipY + clipH - 1 and channels interpolate by integer
        // division: with clipH 3 and red 0 to 90 the rows get 0, 30, 60, so toColor is never
        // reached; a height of 0 draws nothing.
        final int span = bottom - top;
        for (int i = top; i < bottom; ++i) {
            graphics.setColor(red1 + (i - top) * (red2 - red1) / span << 16 | green1 + (i - top) * (green2 - green1) / span << 8 | blue1 + (i - top) * (blue2 - blue1) / span);
            // drawLine includes both ends, so each row is clipW + 1 pixels wide.
            graphics.drawLine(MainCanvas.clipX, i, MainCanvas.clipX + MainCanvas.clipW, i);
        }
    }

    public static final void fillGradientHorizontal(final Graphics graphics, final int fromColor, final int toColor) {
        final int left = MainCanvas.clipX;
        final int right = MainCanvas.clipX + MainCanvas.clipW;
        final int red1 = fromColor >> 16 & 0xFF;
        final int green1 = fromColor >> 8 & 0xFF;
        final int blue1 = fromColor & 0xFF;
        final int red2 = toColor >> 16 & 0xFF;
        final int green2 = toColor >> 8 & 0xFF;
        final int blue2 = toColor & 0xFF;
        // Same interpolation across columns from clipX to clipX + clipW - 1, each line clipH + 1
        // pixels tall.
        final int span = right - left;
        for (int i = left; i < right; ++i) {
            graphics.setColor(red1 + (i - left) * (red2 - red1) / span << 16 | green1 + (i - left) * (green2 - green1) / span << 8 | blue1 + (i - left) * (blue2 - blue1) / span);
            graphics.drawLine(i, MainCanvas.clipY, i, MainCanvas.clipY + MainCanvas.clipH);
        }
    }

    /**
     * Fills an elliptic arc centred on the rectangle set by setClipRect, with radii clipW and clipH,
     * so that a full turn covers the rectangle: first the whole arc in toColor, then steps + 1
     * wedges shading from fromColor. Each wedge is widened 2 degrees on both sides to hide gaps,
     * and steps must be above 0. For example, 0 to 90 in 9 steps gives 10-degree wedges drawn 14
     * degrees wide.
     */
    public static final void drawGradientArc(final Graphics graphics, final int steps, final int startAngle, final int endAngle, final int fromColor, final int toColor) {
        final int red1 = fromColor >> 16 & 0xFF;
        final int green1 = fromColor >> 8 & 0xFF;
        final int blue1 = fromColor & 0xFF;
        final int red2 = toColor >> 16 & 0xFF;
        final int green2 = toColor >> 8 & 0xFF;
        final int blue2 = toColor & 0xFF;
        // A reversed range is made positive, so the arc always sweeps counterclockwise from
        // startAngle by the size of the range.
        int arcAngle = endAngle - startAngle;
        if (arcAngle < 0) {
            arcAngle = startAngle - endAngle;
        }
        // Integer division drops the remainder, so 100 degrees in 3 steps gives 33-degree wedges;
        // the first full fill still covers the leftover degrees.
        final int stepAngle = arcAngle / steps;
        graphics.setColor(toColor);
        final int firstAngle = startAngle % 360;
        graphics.fillArc(MainCanvas.clipX - (MainCanvas.clipW >> 1), MainCanvas.clipY - (MainCanvas.clipH >> 1), MainCanvas.clipW << 1, MainCanvas.clipH << 1, firstAngle, arcAngle);
        int i = 0;
        while (i <= steps) {
            // The wedge at i equal to steps gets exactly toColor and starts at the far end of the
            // sweep.
            final int angle = (startAngle + i * stepAngle) % 360;
            graphics.setColor(red1 + i * (red2 - red1) / steps << 16 | green1 + i * (green2 - green1) / steps << 8 | blue1 + i * (blue2 - blue1) / steps);
            graphics.fillArc(MainCanvas.clipX - (MainCanvas.clipW >> 1), MainCanvas.clipY - (MainCanvas.clipH >> 1), MainCanvas.clipW << 1, MainCanvas.clipH << 1, angle - 2, stepAngle + 4);
            ++i;
        }
    }
}
