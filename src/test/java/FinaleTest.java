import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The finale of a level: once every goal is met and the crowd is at 90, the pause screen's goal list still draws. */
public class FinaleTest extends GameHarness {
    @Test
    public void goalListDrawsInTheFinale() throws Exception {
        startInMainMenu();
        GameScreen stage = startFirstLevel();
        press(FIRE);
        // As if the first sets had been played: level 0's goals are 2 sets of a kind, 25000 points and a combo of 5.
        stage.slotCounts[0] = 2;
        stage.pendingScore = 25000;
        stage.bestCombo = 5;
        stage.pendingProgress = 30; // the crowd climbs to 90
        waitFor("the finale", () -> stage.bossPhase >= 1);
        assertEquals(4, stage.slotTotal); // its own goal joins the list
        press(RIGHT_SOFT, DOWN, FIRE); // pause, Goals
        int frame = MainCanvas.frameCount;
        Thread.sleep(500);
        assertTrue("the game loop ended", MainCanvas.frameCount > frame);
        press(RIGHT_SOFT, UP, FIRE); // back, Continue
        assertEquals(1, stage.screenState);
    }
}
