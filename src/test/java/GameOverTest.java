import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameOverTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
    }

    @Test
    public void livesLostToArmourAndGhostEndTheGameThenTheNameIsEntered() throws Exception {
        GameScreen game = GameHarness.enterLevel1();
        // every 28000 points give a life
        PlayerSprite.score = 27600;
        GameHarness.walkX(6 * 16 + 8);
        // Key 0 dismisses the snack's message, which would stop the next walk.
        GameHarness.press(Canvas.KEY_NUM0);
        GameHarness.waitFor(() -> PlayerSprite.lives == 3);
        // The next bonus comes another 28000 later.
        assertEquals(56000, GameScreen.bonusTarget);
        // the armour chases when near and costs a life; the level reloads after 1.5 s
        GameHarness.walkTo(3, 3);
        GameHarness.walkTo(3, 9);
        GameHarness.walkTo(16, 9);
        Monster armour = GameHarness.item(26);
        // DOWN is held until the player dies and released before the level reloads.
        GameHarness.canvas.keyPressed(GameHarness.key(Canvas.DOWN));
        GameHarness.waitFor(() -> game.waiting);
        GameHarness.canvas.keyReleased(GameHarness.key(Canvas.DOWN));
        // Mode 2 is the armour chasing the player.
        assertEquals(2, armour.mode);
        assertEquals(2, PlayerSprite.lives);
        long died = MainCanvas.frameTime;
        GameHarness.waitFor(() -> !game.waiting);
        assertTrue(MainCanvas.frameTime - died >= 1500);
        // the ghost on its path in the east room, until the lives run out
        for (int lives = 1; lives >= -1; lives--) {
            // Each reload opens paused on the intro again.
            GameHarness.waitForLevel(1);
            GameHarness.waitFor(() -> game.paused);
            GameHarness.press(Canvas.KEY_NUM5);
            GameHarness.walkTo(3, 3);
            GameHarness.walkTo(3, 8);
            GameHarness.walkTo(18, 8);
            GameHarness.walkY(5 * 16 + 10);
            GameHarness.waitFor(() -> game.waiting || game.gameOver);
            assertEquals(lives, PlayerSprite.lives);
        }
        assertTrue(game.gameOver);
        assertFalse(game.waiting);

        // the score makes the table: the name form with score, rank and the stored name
        MainCanvas canvas = GameHarness.canvas;
        GameHarness.waitFor(() -> GameHarness.current() == canvas.nameForm);
        Form form = canvas.nameForm;
        assertEquals(GameHarness.text(38), form.getTitle());
        assertEquals("Score: 28100\n", ((StringItem) form.get(0)).getText());
        // Rank 1 because the seeded top entry is 20000.
        assertEquals("Rank: 1\n", ((StringItem) form.get(1)).getText());
        // The field starts with the stored name, text 25.
        assertEquals(GameHarness.text(25), canvas.nameField.getString());
        // Clear empties the field; saving an empty name shows the alert and saves nothing
        GameHarness.command(MainCanvas.clearCommand, form);
        assertEquals("", canvas.nameField.getString());
        GameHarness.command(canvas.saveCommand, form);
        assertSame(MainCanvas.alertForm, GameHarness.current());
        assertEquals(GameHarness.text(37), ((StringItem) MainCanvas.alertForm.get(0)).getText());
        // The table is unchanged after the refused save.
        assertEquals(20000, MainCanvas.highScores[0]);
        GameHarness.command(canvas.backCommand, MainCanvas.alertForm);
        assertSame(form, GameHarness.current());
        // Save stores the name and the score at its rank, and shows the table
        canvas.nameField.setString("Zed");
        GameHarness.command(canvas.saveCommand, form);
        assertSame(canvas.resultForm, GameHarness.current());
        assertEquals(28100, MainCanvas.highScores[0]);
        assertEquals("Zed", MainCanvas.highScoreNames[0]);
        assertEquals(20000, MainCanvas.highScores[1]);
        // The new entry leads and the old first entry moves to second.
        assertTrue(((StringItem) canvas.resultForm.get(0)).getText().startsWith("1. Zed - 28100\n2. "));
        RecordStore names = RecordStore.openRecordStore("name", false);
        // The newest record in the "name" store holds the saved name.
        assertEquals("Zed", new String(names.getRecord(names.getNextRecordID() - 1)));
        names.closeRecordStore();
        // after the game is over the menu no longer offers Restart level
        GameHarness.command(canvas.backCommand, canvas.resultForm);
        assertSame(canvas.mainMenu, GameHarness.current());
        // Restart level, text 51, is no longer the top item.
        assertFalse(canvas.mainMenu.getString(0).equals(GameHarness.text(51)));
    }
}
