import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause screen inside a level: continue with the clock held, restart, or leave to the menu. */
public class PauseTest extends GameHarness {
    @Test
    public void pauseHoldsTheClockAndRestartsOrLeavesToTheMainMenu() throws Exception {
        startInMainMenu();
        GameScreen stage = startFirstLevel();
        press(FIRE); // play
        press(RIGHT_SOFT); // "Pause"
        assertEquals(4, stage.screenState);
        assertFalse(GameScreen2.soundActive);
        long start = stage.startMillis;
        Thread.sleep(1000);
        press(FIRE); // Continue
        assertEquals(1, stage.screenState);
        assertTrue(GameScreen2.soundActive);
        assertTrue(stage.startMillis >= start + 1000); // the 150 s clock skipped the pause
        press(RIGHT_SOFT, DOWN, DOWN, FIRE, DOWN, FIRE); // Restart, Yes
        waitFor("the intro again", () -> stage.screenState == 0);
        press(FIRE, RIGHT_SOFT, UP, FIRE, FIRE); // play, pause, Quit level, No
        assertEquals(4, stage.screenState);
        assertEquals(3, stage.cursor);
        press(FIRE, DOWN, FIRE); // Quit level, Yes
        waitFor("the main menu", () -> screen() == MainCanvas.menus.mainMenu);
        assertNull(MainCanvas.stage);
        assertEquals(0, MainCanvas.clearedDifficulties[0]); // leaving clears no difficulty
        assertEquals('t', GameScreen2.soundKey);
    }
}
