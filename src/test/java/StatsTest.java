import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The stats pages, hard first and normal next, show the best scores and combos. */
public class StatsTest extends GameHarness {
    @Test
    public void showsBestScoresAndCombosOnTheHardAndNormalPages() throws Exception {
        MenuController game = startInMainMenu();
        // results as endLevel keeps them: slots 0-4 normal, 5-9 hard; level 2 here
        MainCanvas.bestScores[2] = 1500;
        MainCanvas.bestCombos[2] = 17;
        MainCanvas.bestScores[7] = 900;
        MainCanvas.bestCombos[7] = 4;
        press(DOWN); press(DOWN); press(FIRE);
        assertSame(game.hardStatsMenu, screen());
        assertEquals("Hard Records", screen().title);
        assertEquals("Score|--|--|900|--|--", game.scoreColumn);
        assertEquals("Combo|--|--|4|--|--", game.comboColumn);
        press(LEFT_SOFT); // More
        assertSame(game.normalStatsMenu, screen());
        assertEquals("Normal Records", screen().title);
        assertEquals("Score|--|--|1500|--|--", game.scoreColumn);
        assertEquals("Combo|--|--|17|--|--", game.comboColumn);
        press(RIGHT_SOFT); // Back: the hard page again
        assertSame(game.hardStatsMenu, screen());
        assertEquals("Score|--|--|900|--|--", game.scoreColumn);
        press(RIGHT_SOFT); // Back on the first page: the main menu
        assertSame(game.mainMenu, screen());
        press(FIRE); press(LEFT_SOFT); press(LEFT_SOFT); // More, then OK closes both pages
        assertSame(game.mainMenu, screen());
    }
}
