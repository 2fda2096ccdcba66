/*
 * Drives the menus of the running game: the music and message options and how they are stored,
 * help, credits and the score table, the in-game menu with Restart level, and pausing, hiding the
 * HUD and hiding the phone. mainMenu reaches the menu from play by pressing key code -21, the key
 * that opens it there. The options test turns messages back on at its end, since the level tests
 * read the message queue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    /**
     * The canvas returned by GameHarness.start, shared by every test here.
     */
    static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = GameHarness.start();
        GameHarness.toMainMenu();
    }

    static List mainMenu() throws Exception {
        // -21 is pressed only while the game canvas shows a running game; otherwise this just
        // waits for the main menu.
        if (GameHarness.current() == canvas && GameScreen.current != null) {
            GameHarness.press(-21);
        }
        GameHarness.waitFor(() -> GameHarness.current() == canvas.mainMenu);
        return canvas.mainMenu;
    }

    @Test
    public void optionsSwitchMusicAndMessagesAndAreSaved() throws Exception {
        // Text 24 opens options, a list of two entries: music, text 26, and messages, text 34.
        GameHarness.choose(mainMenu(), GameHarness.text(24));
        List options = canvas.optionsList;
        assertSame(options, GameHarness.current());
        assertEquals(2, options.size());
        assertEquals(GameHarness.text(26), options.getString(0));
        assertEquals(GameHarness.text(34), options.getString(1));
        // music: on from the first start, playing track 0 in the menus; Off stops it, On starts it
        GameHarness.choose(options, GameHarness.text(26));
        assertSame(canvas.toggleList, GameHarness.current());
        assertEquals(0, canvas.toggleList.getSelectedIndex());
        assertEquals(0, Sprite.currentTrack);
        assertEquals(Player.STARTED, Sprite.currentPlayer.getState());
        GameHarness.choose(canvas.toggleList, GameHarness.text(31));
        assertFalse(MainCanvas.setFlags[0]);
        // Music off clears Sprite.currentPlayer; on again, track 0 starts playing once more.
        assertNull(Sprite.currentPlayer);
        assertSame(options, GameHarness.current());
        GameHarness.choose(options, GameHarness.text(26));
        assertEquals(1, canvas.toggleList.getSelectedIndex());
        GameHarness.choose(canvas.toggleList, GameHarness.text(30));
        assertTrue(MainCanvas.setFlags[0]);
        assertEquals(0, Sprite.currentTrack);
        assertEquals(Player.STARTED, Sprite.currentPlayer.getState());
        // messages off
        GameHarness.choose(options, GameHarness.text(34));
        assertEquals(0, canvas.toggleList.getSelectedIndex());
        GameHarness.choose(canvas.toggleList, GameHarness.text(31));
        assertFalse(MainCanvas.setFlags[2]);
        // Back saves the flags as a bit mask in the "sets" store
        GameHarness.command(canvas.backCommand, options);
        assertSame(canvas.mainMenu, GameHarness.current());
        RecordStore sets = RecordStore.openRecordStore("sets", false);
        byte[] stored = sets.getRecord(1);
        sets.closeRecordStore();
        // Bytes 2 and 3 form a big-endian 16-bit mask; 0x3fb sets bits 0 to 9 except bit 2,
        // consistent with messages, flag 2, off and music, flag 0, on.
        assertEquals(0x3fb, (stored[2] & 0xff) << 8 | (stored[3] & 0xff));
        // in play: track 5, and the exit's refusal is dropped
        GameScreen game = GameHarness.enterLevel1();
        assertEquals(5, Sprite.currentTrack);
        GameHarness.push(Canvas.UP);
        GameHarness.sleep(200);
        assertEquals(0, game.messages.size());
        assertFalse(game.dialogOpen);
        // Messages go back on and Back saves them, so later tests see messages again.
        GameHarness.choose(mainMenu(), GameHarness.text(24));
        GameHarness.choose(canvas.optionsList, GameHarness.text(34));
        GameHarness.choose(canvas.toggleList, GameHarness.text(30));
        GameHarness.command(canvas.backCommand, canvas.optionsList);
    }

    @Test
    public void helpCreditsAndTheLocalScoreTable() throws Exception {
        GameHarness.choose(mainMenu(), GameHarness.text(6));
        assertSame(canvas.infoForm, GameHarness.current());
        assertEquals(GameHarness.text(6), canvas.infoForm.getTitle());
        String help = ((StringItem) canvas.infoForm.get(0)).getText();
        // The help text must mention keys 5 and 1, and its second item is text 7.
        assertTrue(help, help.indexOf(" 5 to use an item and 1 to switch") > 0);
        assertEquals(GameHarness.text(7), ((StringItem) canvas.infoForm.get(1)).getText());
        GameHarness.command(canvas.backCommand, canvas.infoForm);
        assertSame(canvas.mainMenu, GameHarness.current());

        GameHarness.choose(mainMenu(), GameHarness.text(8));
        assertEquals(GameHarness.text(23), ((StringItem) canvas.creditsForm.get(0)).getText());
        GameHarness.command(canvas.backCommand, canvas.creditsForm);
        assertSame(canvas.mainMenu, GameHarness.current());

        // ten entries, seeded 20000 down to 11000 under the two default names
        GameHarness.choose(mainMenu(), GameHarness.text(27));
        String table = ((StringItem) canvas.resultForm.get(0)).getText();
        // One line per entry, each as "rank. name - score".
        String[] lines = table.split("\n");
        assertEquals(10, lines.length);
        assertEquals("1. " + GameHarness.text(48) + " - 20000", lines[0]);
        assertEquals("2. " + GameHarness.text(49) + " - 19000", lines[1]);
        assertEquals("10. " + GameHarness.text(49) + " - 11000", lines[9]);
        GameHarness.command(canvas.backCommand, canvas.resultForm);
        assertSame(canvas.mainMenu, GameHarness.current());
    }

    @Test
    public void inGameMenuBackAndRestartLevelKeepingTheSnacks() throws Exception {
        GameScreen game = GameHarness.enterLevel1();
        // From row 3 at column 6, going up to row 2 eats the snack, actor 5; any message it shows
        // is cleared with 0.
        GameHarness.walkTo(3, 3);
        GameHarness.walkTo(6, 3);
        GameHarness.walkY(2 * 16 + 10);
        if (GameHarness.message() != null) {
            GameHarness.press(Canvas.KEY_NUM0);
        }
        assertNull(GameHarness.item(5));
        // the left soft key shows the menu with Restart level on top; Back returns to play
        GameHarness.press(-21);
        assertSame(canvas.mainMenu, GameHarness.current());
        assertEquals(GameHarness.text(51), canvas.mainMenu.getString(0));
        GameHarness.command(canvas.backCommand, canvas.mainMenu);
        assertSame(canvas, GameHarness.current());
        int y = game.player.y;
        GameHarness.walkY(y + 12);
        assertTrue(game.player.y > y);
        // Restart level costs a life and reloads the level with the snack still gone
        GameHarness.press(-21);
        GameHarness.choose(canvas.mainMenu, GameHarness.text(51));
        assertSame(canvas, GameHarness.current());
        // Restart drops lives from 2 to 1 at once; after the waiting period the level reloads with
        // actor 5 still gone and actor 6 present.
        assertEquals(1, PlayerSprite.lives);
        GameHarness.waitFor(() -> game.waiting);
        GameHarness.waitFor(() -> !game.waiting && !game.loadPending);
        GameHarness.waitForLevel(1);
        assertNull(GameHarness.item(5));
        assertNotNull(GameHarness.item(6));
    }

    @Test
    public void pauseHudAndHidingThePhone() throws Exception {
        GameScreen game = GameHarness.enterLevel1();
        PlayerSprite player = game.player;
        // * pauses and shows "Paused"; a direction key leaves it paused, only * resumes
        GameHarness.press(Canvas.KEY_STAR);
        assertTrue(MainCanvas.paused);
        int y = player.y;
        // While paused, holding DOWN for 300 ms must leave y unchanged.
        GameHarness.hold(GameHarness.key(Canvas.DOWN), 300);
        GameHarness.sleep(100);
        assertTrue(MainCanvas.paused);
        assertEquals(y, player.y);
        GameHarness.press(Canvas.KEY_STAR);
        assertFalse(MainCanvas.paused);
        GameHarness.walkY(y + 12);
        assertTrue(player.y > y);
        // # hides and shows the HUD
        GameHarness.press(Canvas.KEY_POUND);
        assertFalse(game.hudVisible);
        GameHarness.press(Canvas.KEY_POUND);
        assertTrue(game.hudVisible);
        // the phone hiding the game pauses it and stops the music; shown again, * resumes
        canvas.hideNotify();
        assertTrue(MainCanvas.paused);
        assertNull(Sprite.currentPlayer);
        canvas.showNotify();
        GameHarness.sleep(1200);
        assertEquals(5, Sprite.currentTrack);
        assertTrue(MainCanvas.paused);
        GameHarness.press(Canvas.KEY_STAR);
        assertFalse(MainCanvas.paused);
    }
}
