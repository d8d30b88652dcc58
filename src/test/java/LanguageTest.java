import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The language is chosen on a first start, changed later in Settings, and kept across restarts. */
public class LanguageTest extends GameHarness {
    @Test
    public void chosenFirstThenChangedInSettingsAndReadBackByTheNextStart() throws Exception {
        start();
        press(RIGHT_SOFT); // the first list has no back: it stays
        assertSame(MainCanvas.menus.languageMenu, screen());
        MenuController menus = chooseFirstLanguage();
        assertEquals(0, MainCanvas.languageIndex);
        assertEquals("Hard", menus.mainMenu.names[1]);
        press(DOWN); press(DOWN); press(DOWN); press(FIRE); // Settings
        press(DOWN); press(DOWN); press(DOWN); press(FIRE); // Language
        press(RIGHT_SOFT); // back: nothing changes
        assertSame(menus.settingsMenu, screen());
        assertEquals(0, MainCanvas.languageIndex);
        press(FIRE); press(DOWN); press(FIRE); // Deutsch
        assertEquals(1, MainCanvas.languageIndex);
        waitFor("the German main menu", () -> screen() == MainCanvas.menus.mainMenu && "Schwer".equals(screen().names[1]));
        press(RIGHT_SOFT); press(DOWN); press(FIRE); // quit, yes: the game thread ends
        waitFor("the game thread to end", () -> !MuppetMIDlet.thread.isAlive());

        // The next start, by the start's own code: a new canvas reads "rsprefs", its thread starts over.
        MainCanvas.levelText = null;
        MuppetMIDlet.startPending = true;
        MuppetMIDlet.canvas = new MainCanvas(MainCanvas.midlet);
        assertEquals(1, MainCanvas.languageIndex);
        new Thread(MuppetMIDlet.canvas).start();
        waitFor("the info screen, without the language list",
                () -> MainCanvas.menus != menus && screen() != null && screen() == MainCanvas.menus.infoMenu);
        assertEquals("Schwer", MainCanvas.levelText[107]);
    }
}
