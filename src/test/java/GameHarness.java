import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless and in-process, as the README's start command does,
 * and presses its keys as a player would. Each test class runs in a JVM of its own (see pom.xml),
 * since the game keeps its state in static fields; the record store lives in memory.
 */
public abstract class GameHarness {
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** A first start, up to the language list. */
    static void start() throws Exception {
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system",
                "MuppetMIDlet", "--propertiesjad", "game.jad" });
        waitFor("the language list", () -> MainCanvas.menus != null && MainCanvas.menus.currentScreen != null
                && MainCanvas.menus.currentScreen == MainCanvas.menus.languageMenu && MainCanvas.running);
    }

    /** A first start in English, up to the main menu. */
    static MenuController startInMainMenu() throws Exception {
        start();
        return chooseFirstLanguage();
    }

    /** From the language list on a first start: English, then past the info screen. */
    static MenuController chooseFirstLanguage() throws Exception {
        press(FIRE);
        waitFor("the info screen", () -> screen() == MainCanvas.menus.infoMenu);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> screen() == MainCanvas.menus.mainMenu);
        return MainCanvas.menus;
    }

    static StageInfo screen() {
        MenuController menus = MainCanvas.menus;
        return menus == null ? null : menus.currentScreen;
    }

    /** Presses each key once the game takes keys, and waits until its loop has handled it. */
    static void press(int... codes) throws Exception {
        for (int code : codes)
            pressOne(code);
    }

    private static void pressOne(int code) throws Exception {
        waitFor("the game to take keys", () -> !MainCanvas.inputLocked && MainCanvas.pendingKey == 0
                && (MainCanvas.menus == null || MainCanvas.menus.loadedScreenId >= 0 || MainCanvas.stage != null));
        MuppetMIDlet.canvas.keyPressed(code);
        waitFor("the key to be handled", () -> MainCanvas.pendingKey == 0);
        Thread.sleep(300);
    }

    /** From the main menu: Settings, the tutorial off, and back to the main menu, on the Settings row. */
    static void turnTutorialOff() throws Exception {
        press(DOWN, DOWN, DOWN, FIRE, FIRE, RIGHT_SOFT);
    }

    /** From the main menu on a first start: the tutorial off in Settings, then level 0 up to its intro. */
    static GameScreen startFirstLevel() throws Exception {
        turnTutorialOff();
        press(UP, UP, UP, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE); // Normal; two hint pages; level 0, its choice, its confirm text
        waitFor("the level's intro", () -> MainCanvas.stage != null && MainCanvas.stage.screenState == 0);
        return MainCanvas.stage;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
