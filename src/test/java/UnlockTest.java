import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The key sequence on the level list (MenuController.unlockSequence) unlocks every level. */
public class UnlockTest extends GameHarness {
    // unlockSequence {1, 1, 1, 1, 55, 5, 2, 1} as keypad keys: up x4, 7, right, left, up
    static final int[] SEQUENCE = { UP, UP, UP, UP, 55, RIGHT, LEFT, UP };

    @Test
    public void sequenceUnlocksEveryLevelAndAWrongKeyBreaksIt() throws Exception {
        MenuController menus = startInMainMenu();
        turnTutorialOff();
        press(UP, UP, UP, FIRE); // Normal: the level list
        assertFalse(MainCanvas.tutorialOn);
        assertSame(menus.levelMenu, screen());
        press(FIRE); // the two hint pages
        press(FIRE);
        press(UP, UP, DOWN); // a wrong key breaks the sequence ...
        press(SEQUENCE); // ... until the list is entered again
        assertEquals(0, MainCanvas.unlockedLevels);
        press(RIGHT_SOFT);
        press(FIRE);
        press(SEQUENCE);
        assertEquals(5, MainCanvas.unlockedLevels);
        assertEquals(255, MainCanvas.clearedMask);
        assertArrayEquals(new int[] { 3, 3, 3, 3, 3 }, MainCanvas.clearedDifficulties);
        assertEquals("Grand Finale", menus.levelMenu.names[4]);
        while (menus.selectedIndex != 4) { // the last level now takes a choice and shows its confirm text
            waitFor("the carousel to stop", () -> menus.scrollSteps == 0);
            press(RIGHT);
        }
        waitFor("the carousel to stop", () -> menus.scrollSteps == 0);
        press(FIRE);
        press(FIRE);
        assertSame(menus.confirmMenu, screen());
        assertEquals(4, MainCanvas.selectedLevel);
    }
}
