import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With the tutorial setting on, play starts level 0's tutorial at once; ending it turns the setting off. */
public class FirstRunTest extends GameHarness {
    @Test
    public void tutorialStartsAtOnceAndEndingItTurnsTheSettingOff() throws Exception {
        MenuController menus = startInMainMenu();
        assertTrue(MainCanvas.tutorialOn);
        press(FIRE); // Normal: no level list
        waitFor("the tutorial's intro", () -> MainCanvas.stage != null && MainCanvas.stage.screenState == 0);
        GameScreen stage = MainCanvas.stage;
        assertNull(MainCanvas.menus);
        assertTrue(stage.tutorialMode);
        assertEquals(0, stage.levelIndex);
        press(FIRE);
        waitFor("the first lesson", () -> stage.screenState == 4 && stage.subState == 4);
        assertEquals(stage.strings[73], stage.bannerTop);
        press(RIGHT_SOFT, UP, FIRE, DOWN, FIRE); // pause, Quit level, Yes
        waitFor("the main menu", () -> MainCanvas.menus != null && screen() == MainCanvas.menus.mainMenu);
        assertTrue(MainCanvas.tutorialOn); // leaving midway keeps it on
        press(DOWN);
        press(FIRE); // Hard: the tutorial too
        waitFor("the tutorial's intro", () -> MainCanvas.stage != null && MainCanvas.stage.screenState == 0);
        assertTrue(MainCanvas.stage.tutorialMode);
        assertFalse(MainCanvas.stage.hardMode);
        press(RIGHT_SOFT); // the intro's back key ends it (exit code 4, as its last lesson does)
        waitFor("the hard list", () -> MainCanvas.menus != null && screen() == MainCanvas.menus.clearedLevelMenu);
        assertFalse(MainCanvas.tutorialOn);
        assertTrue(MainCanvas.hintsOn);
        assertEquals(0, MainCanvas.menus.settingsMenu.states[0]);
        MainCanvas.tutorialOn = true;
        new MainCanvas(MainCanvas.midlet); // reads the saved record as the next start does
        assertFalse(MainCanvas.tutorialOn);
    }
}
