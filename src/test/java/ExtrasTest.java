import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Extras: the two help texts, the about screen that moves on by itself, the credits with the version. */
public class ExtrasTest extends GameHarness {
    @Test
    public void helpTextsPageAboutMovesOnAfterFiveSecondsCreditsShowTheVersion() throws Exception {
        MenuController menus = startInMainMenu();
        press(UP); // wraps to the last entry, Help/Credits
        press(FIRE);
        assertSame(menus.extrasMenu, screen());
        press(FIRE); // How to play: two pages; forward, back, then back out of the first page
        assertEquals(2, menus.wrappedLines.length);
        press(FIRE);
        assertEquals(1, menus.pageIndex);
        press(RIGHT_SOFT);
        assertEquals(0, menus.pageIndex);
        press(RIGHT_SOFT);
        assertSame(menus.extrasMenu, screen());
        press(DOWN);
        press(FIRE);
        assertEquals("Tips", screen().title);
        press(FIRE); // one page: OK leaves
        press(DOWN);
        press(FIRE);
        assertSame(menus.aboutMenu, screen());
        long shown = System.currentTimeMillis();
        waitFor("the about screen to move on", () -> screen() == menus.extrasMenu);
        assertTrue(System.currentTimeMillis() - shown > 4000);
        press(DOWN);
        press(FIRE);
        assertEquals("Credits", screen().title);
        assertTrue(screen().names[0].startsWith("Version 1.0.0|")); // MIDlet-Version from game.jad
    }
}
