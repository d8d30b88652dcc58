import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/** Splash, logo and title, the language list on a first start, the info screen, the main menu. */
public class StartTest extends GameHarness {
    @Test
    public void firstStartShowsLanguagesThenInfoThenMainMenuWithTitleMusic() throws Exception {
        start();
        assertEquals(2, MenuController.languageCount);
        assertEquals("English", MainCanvas.menus.languageMenu.names[0]);
        MenuController menus = chooseFirstLanguage();
        assertEquals("Normal", menus.mainMenu.names[0]);
        assertTrue(MainCanvas.musicOn);
        assertEquals('t', GameScreen2.soundKey);
        assertTrue(GameScreen2.soundActive);

        // '¶' ends a line for measuring as it does for drawing
        BitmapFont font = MainCanvas.font;
        assertEquals(font.measureFrom("No|rmal".toCharArray(), 0), font.measureFrom("No\u00b6rmal".toCharArray(), 0));
        assertEquals(font.measureLine("No|rmal".toCharArray()), font.measureLine("No\u00b6rmal".toCharArray()));

        // loading music closes the player loaded before, though it never started
        Field player = MidiPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        List<String> calls = new ArrayList<>();
        player.set(null, recorded(calls, Player.class));
        MidiPlayer music = new MidiPlayer();
        music.load("t");
        assertTrue(calls.contains("close"));
        // turning the music on unmutes it
        calls.clear();
        player.set(null, recorded(calls, Player.class));
        GameScreen2.setSoundEnabled(true);
        assertEquals(Arrays.asList("getControl[VolumeControl]", "setMute[false]"), calls);
    }

    /** A player, or its volume control, that records each call. */
    static Object recorded(List<String> calls, Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            if (method.getName().equals("getControl"))
                return recorded(calls, VolumeControl.class);
            return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
        });
    }
}
