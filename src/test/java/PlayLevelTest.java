import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level list, a level and its difficulty, the confirm text, the level cleared, the result text, saved. */
public class PlayLevelTest extends GameHarness {
    /** The page on screen, its line breaks read as spaces. */
    static String page() {
        return screen().names[0].replace('|', ' ');
    }

    @Test
    public void clearingLevelZeroUnlocksTheNextAndIsSaved() throws Exception {
        MenuController menus = startInMainMenu();
        turnTutorialOff();
        press(UP, UP, UP, FIRE, FIRE, FIRE); // Normal; two hint pages
        assertSame(menus.levelMenu, screen());
        assertEquals(MainCanvas.levelText[111], menus.levelMenu.names[1]);
        press(RIGHT); // level 1 is locked: no choice
        waitFor("the carousel to stop", () -> menus.scrollSteps == 0);
        press(FIRE);
        assertFalse(menus.choosingVariant);
        press(LEFT);
        waitFor("the carousel to stop", () -> menus.scrollSteps == 0);
        press(UP); // a harder difficulty, not earned yet: refused
        press(FIRE);
        assertFalse(menus.choosingVariant);
        press(DOWN); // easy again
        press(FIRE); // the choice (outfit) ...
        assertTrue(menus.choosingVariant);
        press(FIRE); // ... then the confirm text
        assertSame(menus.confirmMenu, screen());
        assertEquals(MainCanvas.levelText[148].replace('|', ' '), page());
        press(FIRE);
        waitFor("the level's intro", () -> MainCanvas.stage != null && MainCanvas.stage.screenState == 0);
        GameScreen stage = MainCanvas.stage;
        assertEquals(0, stage.levelIndex);
        assertEquals(0, stage.difficulty);
        press(FIRE);
        assertEquals(1, stage.screenState);
        assertEquals(3, stage.lives);
        // The level's own key sequence (GameScreen.checkPattern) completes every goal: down x4, left, right, down.
        press(DOWN, DOWN, DOWN, DOWN, LEFT, RIGHT, DOWN);
        assertTrue(stage.bossMode);
        assertEquals(2, stage.overlayState); // "Level cleared!"
        waitFor("the result panel", () -> stage.screenState == 5);
        assertEquals(0, stage.exitCode);
        press(FIRE);
        waitFor("the result text", () -> screen() == MainCanvas.menus.resultMenu);
        assertEquals(MainCanvas.levelText[151].replace('|', ' '), page());
        assertEquals(1, MainCanvas.unlockedLevels);
        assertEquals(1, MainCanvas.clearedDifficulties[0]); // easy cleared: medium may be chosen now
        assertEquals(stage.scoreValue, MainCanvas.bestScores[0]);
        assertEquals(stage.bestCombo, MainCanvas.bestCombos[0]);
        MenuController nextMenus = MainCanvas.menus;
        press(FIRE);
        assertSame(nextMenus.levelMenu, screen());
        assertEquals(1, nextMenus.selectedIndex); // the level just unlocked
        assertEquals(MainCanvas.levelText[134], nextMenus.levelMenu.names[1]);
        assertEquals(1, nextMenus.difficulties[0]);
        MainCanvas.unlockedLevels = 0;
        new MainCanvas(MainCanvas.midlet); // reads the saved record as the next start does
        assertEquals(1, MainCanvas.unlockedLevels);
        assertEquals(1, MainCanvas.clearedDifficulties[0]);
        assertEquals(stage.scoreValue, MainCanvas.bestScores[0]);
        assertFalse(MainCanvas.tutorialOn);
    }

    @Test
    public void backAndForthEffectShowsEachFrameInTurn() {
        Animation spark = new Animation(); // as GameScreen.addEffect sets up a 3-frame spark, without its image
        spark.frameCount = 3;
        spark.lastFrame = 2;
        spark.mode = 1;
        spark.setLoops(2);
        StringBuilder shown = new StringBuilder().append(spark.frame);
        while (spark.looping) {
            spark.update();
            shown.append(spark.frame);
        }
        assertEquals("0121012100", shown.toString());
    }
}
