import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Clearing the last level on a new difficulty shows the game-over text, then the retry text, then the level list. */
public class GameOverTest extends GameHarness {
    @Test
    public void clearingTheLastLevelShowsGameOverThenRetryThenTheLevelList() throws Exception {
        start(); // a save with levels 0 to 3 cleared and the tutorial done
        MainCanvas.unlockedLevels = 4;
        MainCanvas.clearedMask = 15;
        MainCanvas.tutorialOn = false;
        MainCanvas.hintsOn = false;
        MenuController menus = chooseFirstLanguage();
        press(FIRE); // Normal
        press(LEFT); // the last level
        waitFor("the carousel to stop", () -> menus.scrollSteps == 0);
        press(FIRE, FIRE, FIRE); // its choice, its confirm text
        waitFor("the level's intro", () -> MainCanvas.stage != null && MainCanvas.stage.screenState == 0);
        GameScreen stage = MainCanvas.stage;
        assertEquals(4, stage.levelIndex);
        press(FIRE, DOWN, DOWN, DOWN, DOWN, LEFT, LEFT, RIGHT, RIGHT, LEFT, RIGHT, DOWN); // play, then the level's key sequence that completes every goal
        waitFor("the result panel", () -> stage.screenState == 5);
        assertEquals(0, stage.exitCode); // cleared
        press(FIRE);
        waitFor("the result text", () -> screen() == MainCanvas.menus.resultMenu);
        MenuController nextMenus = MainCanvas.menus;
        assertEquals(1, MainCanvas.clearedDifficulties[4]);
        assertEquals(31, MainCanvas.clearedMask);
        press(FIRE);
        assertSame(nextMenus.gameOverMenu, screen());
        while (screen() == nextMenus.gameOverMenu) // the first key there shows its page again
            press(FIRE);
        assertSame(nextMenus.retryMenu, screen());
        while (screen() == nextMenus.retryMenu)
            press(FIRE);
        assertSame(nextMenus.levelMenu, screen());
        assertEquals(4, nextMenus.selectedIndex);
        assertSame(nextMenus.mainMenu, nextMenus.screenStack.peek());
    }
}
