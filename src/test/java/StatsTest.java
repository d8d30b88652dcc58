import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The stats pages, hard first and normal next, show the best scores and combos. */
public class StatsTest extends GameHarness {
    @Test
    public void showsBestScoresAndCombosOnTheHardAndNormalPages() throws Exception {
        MenuController menus = startInMainMenu();
        // results as endLevel keeps them: slots 0-4 normal, 5-9 hard; level 2 here
        MainCanvas.bestScores[2] = 1500;
        MainCanvas.bestCombos[2] = 17;
        MainCanvas.bestScores[7] = 900;
        MainCanvas.bestCombos[7] = 4;
        press(DOWN); press(DOWN); press(FIRE);
        assertSame(menus.hardStatsMenu, screen());
        assertEquals("Hard Records", screen().title);
        assertEquals("Score|--|--|900|--|--", menus.scoreColumn);
        assertEquals("Combo|--|--|4|--|--", menus.comboColumn);
        press(LEFT_SOFT); // More
        assertSame(menus.normalStatsMenu, screen());
        assertEquals("Normal Records", screen().title);
        assertEquals("Score|--|--|1500|--|--", menus.scoreColumn);
        assertEquals("Combo|--|--|17|--|--", menus.comboColumn);
        press(RIGHT_SOFT); // Back: the hard page again
        assertSame(menus.hardStatsMenu, screen());
        assertEquals("Score|--|--|900|--|--", menus.scoreColumn);
        press(RIGHT_SOFT); // Back on the first page: the main menu
        assertSame(menus.mainMenu, screen());
        press(FIRE); press(LEFT_SOFT); press(LEFT_SOFT); // More, then OK closes both pages
        assertSame(menus.mainMenu, screen());
    }
}
