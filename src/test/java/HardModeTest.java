import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hard mode lists the cleared levels and plays one until the crowd leaves; the score goes to the hard page. */
public class HardModeTest extends GameHarness {
    @Test
    public void hardModePlaysAClearedLevelUntilTheCrowdLeaves() throws Exception {
        MenuController menus = startInMainMenu();
        turnTutorialOff();
        press(UP, UP, FIRE); // Hard
        assertSame(menus.clearedLevelMenu, screen());
        assertTrue(MainCanvas.hardMode);
        assertEquals(1, MainCanvas.clearedMask); // a new save counts level 0 as cleared
        assertEquals(MainCanvas.levelText[133], menus.clearedLevelMenu.names[0]);
        assertEquals(MainCanvas.levelText[111], menus.clearedLevelMenu.names[1]);
        press(RIGHT); // level 1 is not cleared: no choice
        waitFor("the carousel to stop", () -> menus.scrollSteps == 0);
        press(FIRE);
        assertFalse(menus.choosingVariant);
        press(LEFT);
        waitFor("the carousel to stop", () -> menus.scrollSteps == 0);
        press(FIRE); // the choice, then play: no confirm text in hard mode
        press(FIRE);
        waitFor("the level's intro", () -> MainCanvas.stage != null && MainCanvas.stage.screenState == 0);
        GameScreen stage = MainCanvas.stage;
        assertTrue(stage.hardMode);
        assertEquals(0, stage.levelIndex);
        assertTrue(stage.slotDone[0] && stage.slotDone[1] && stage.slotDone[2]); // no goals: dance as long as you can
        press(FIRE);
        assertEquals(1, stage.screenState);
        // No key: every tile that reaches the middle unthrown costs the crowd 8 of its 60.
        waitFor("the crowd to leave", () -> stage.overlayState == 3);
        assertEquals(0, stage.progress);
        assertTrue(stage.elapsedSeconds > 0); // the clock counts up in hard mode
        waitFor("the result panel", () -> stage.screenState == 5);
        assertEquals(2, stage.exitCode);
        press(DOWN); // Continue (the first entry restarts)
        press(FIRE);
        waitFor("the hard list again", () -> MainCanvas.menus != null && screen() == MainCanvas.menus.clearedLevelMenu);
        assertEquals(0, MainCanvas.menus.selectedIndex);
        assertEquals(stage.scoreValue, MainCanvas.bestScores[5]); // hard mode's slot for level 0
        assertEquals(stage.bestCombo, MainCanvas.bestCombos[5]);
        assertEquals(-1, MainCanvas.bestScores[0]);
        assertEquals(0, MainCanvas.clearedDifficulties[0]);
        assertEquals(0, MainCanvas.unlockedLevels);
    }
}
