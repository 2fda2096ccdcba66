/*
 * Starts the game, checks that its canvas shows first, then goes to the main menu and checks its
 * seven entries in order, Online scores included.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void titleScreenThenAKeyShowsTheMainMenu() throws Exception {
        MainCanvas canvas = GameHarness.start();
        assertSame(canvas, GameHarness.current());
        List menu = GameHarness.toMainMenu();
        String[] items = new String[menu.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = menu.getString(i);
        }
        assertArrayEquals(new String[] { "New game", "High scores", "Online scores", "Options", "Help", "Credits", "Exit" }, items);
    }
}
