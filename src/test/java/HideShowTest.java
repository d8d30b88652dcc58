import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hidden and shown again as the host does it: the pause dialog in the menus, the pause screen in a level. */
public class HideShowTest extends GameHarness {
    static void hideAndShow() throws Exception {
        MuppetMIDlet.canvas.hideNotify();
        Thread.sleep(1000);
        MuppetMIDlet.canvas.showNotify();
        waitFor("the game to take it up", () -> !MainCanvas.repaintRequested);
    }

    @Test
    public void menusShowThePauseDialogAndALevelPausesWithItsClockHeld() throws Exception {
        MenuController menus = startInMainMenu();
        hideAndShow();
        assertTrue(MainCanvas.resumePending);
        assertFalse(GameScreen2.soundActive);
        press(DOWN); // the dialog takes only OK
        assertTrue(MainCanvas.resumePending);
        assertEquals(0, menus.selectedIndex);
        press(FIRE);
        assertFalse(MainCanvas.resumePending);
        assertTrue(GameScreen2.soundActive);
        assertSame(menus.mainMenu, screen());

        GameScreen stage = startFirstLevel();
        press(FIRE); // play
        int seconds = stage.secondsLeft;
        hideAndShow();
        assertEquals(4, stage.screenState); // the pause screen, on Continue
        assertEquals(0, stage.cursor);
        assertEquals(seconds, stage.secondsLeft);
        assertFalse(MainCanvas.resumePending);
        press(FIRE);
        assertEquals(1, stage.screenState);
        assertTrue(GameScreen2.soundActive);
        assertEquals(seconds, stage.secondsLeft, 1);
    }
}
