/*
 * Drives the settings menu with simulated key presses from the main menu. It checks that each
 * toggle changes the in-memory flags at once but reaches the "rsprefs" record only when the menu
 * is left. It then checks that reset progress asks first: No keeps the scores, and Yes clears
 * progress and restores the default toggles.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The tutorial, music and vibration toggles, saved on leaving; reset progress after its confirm. */
public class SettingsTest extends GameHarness {
    /** The first three fields of the saved record: music, vibration, tutorial. */
    static byte[] savedToggles() throws Exception {
        RecordStore store = RecordStore.openRecordStore("rsprefs", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The record holds music, vibration and tutorial in that order, unlike the menu's states,
        // which run tutorial, music, vibration.
        return Arrays.copyOf(record, 3);
    }

    @Test
    public void togglesAreSavedOnLeavingAndResetNeedsYes() throws Exception {
        MenuController menus = startInMainMenu();
        press(DOWN); press(DOWN); press(DOWN); press(FIRE);
        assertSame(menus.settingsMenu, screen());
        assertArrayEquals(new int[] { 1, 1, 0, -1, -1 }, menus.settingsMenu.states);
        press(FIRE); press(DOWN); press(FIRE); press(DOWN); press(FIRE); // tutorial off, music off, vibration on
        assertArrayEquals(new int[] { 0, 0, 1, -1, -1 }, menus.settingsMenu.states);
        // Switching the music off also stops the playing sound, so soundActive must be false.
        assertFalse(MainCanvas.tutorialOn || MainCanvas.musicOn || !MainCanvas.vibrateOn || GameScreen2.soundActive);
        assertArrayEquals(new byte[] { 1, 0, 1 }, savedToggles());
        press(RIGHT_SOFT); // leaving saves
        assertSame(menus.mainMenu, screen());
        // The states {0, 0, 1} (tutorial, music, vibration) are written as {0, 1, 0} (music,
        // vibration, tutorial).
        assertArrayEquals(new byte[] { 0, 1, 0 }, savedToggles());
        press(FIRE); press(DOWN); press(FIRE); // music on again
        // The title music starts asynchronously, so the test polls for it rather than asserting at
        // once.
        waitFor("the title music", () -> GameScreen2.soundActive && GameScreen2.soundKey == 't');

        MainCanvas.unlockedLevels = 2;
        MainCanvas.bestScores[0] = 700;
        // The cursor is still on the music row (index 1), so three steps down reach reset at index
        // 4.
        press(DOWN); press(DOWN); press(DOWN); press(FIRE); // Reset progress
        assertSame(menus.resetMenu, screen());
        press(FIRE); // No
        assertSame(menus.settingsMenu, screen());
        assertEquals(700, MainCanvas.bestScores[0]);
        press(FIRE); press(DOWN); press(FIRE); // Reset progress, Yes
        assertSame(menus.settingsMenu, screen());
        assertEquals(-1, MainCanvas.bestScores[0]);
        assertEquals(0, MainCanvas.unlockedLevels);
        assertTrue(MainCanvas.tutorialOn && MainCanvas.musicOn && !MainCanvas.vibrateOn);
        assertArrayEquals(new int[] { 1, 1, 0, -1, -1 }, menus.settingsMenu.states);
        // Yes also rewrites the saved record with the default toggles.
        assertArrayEquals(new byte[] { 1, 0, 1 }, savedToggles());
        assertEquals(0, MainCanvas.languageIndex); // the language stays
    }
}
