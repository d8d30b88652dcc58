import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: splash, logo and title, the language list on a first start, the info screen, the main menu. */
public class StartTest extends GameHarness {
    @Test
    public void firstStartShowsLanguagesThenInfoThenMainMenuWithTitleMusic() throws Exception {
        start();
        assertEquals(2, MenuController.languageCount);
        assertEquals("English", MainCanvas.game.languageMenu.names[0]);
        MenuController game = chooseFirstLanguage();
        assertEquals("Normal", game.mainMenu.names[0]);
        assertTrue(MainCanvas.musicOn);
        assertEquals('t', GameScreen2.soundKey);
        assertTrue(GameScreen2.soundActive);
    }
}
