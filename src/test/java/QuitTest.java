import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit with its confirm: No goes back to the main menu, Yes ends the game thread and the MIDlet. */
public class QuitTest extends GameHarness {
    @Test
    public void noReturnsToTheMenuYesEndsTheMidlet() throws Exception {
        MenuController menus = startInMainMenu();
        press(RIGHT_SOFT); // Exit
        assertSame(menus.quitMenu, screen());
        press(FIRE); // No
        assertSame(menus.mainMenu, screen());
        press(RIGHT_SOFT);
        press(DOWN); // Yes
        Thread thread = MuppetMIDlet.thread;
        press(FIRE);
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertFalse(MainCanvas.running);
        // notifyDestroyed: MicroEmulator drops the MIDlet's context and starts its launcher instead
        assertNull(MIDletBridge.getMIDletContext(MainCanvas.midlet));
        assertNotSame(MainCanvas.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
