/*
 * Starts the game once and calls the game's static methods directly to check score ranking, text
 * formatting, word wrapping, saving and loading a game, and reading pack files. All tests share
 * the one canvas and its static score table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus, scores and resources rest on, through the game's own methods. */
public class RulesTest {
    static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = GameHarness.start();
    }

    @Test
    public void highScoresRankTiesAboveAndOnlyATopScoreIsANewRecord() throws Exception {
        // With false as its last argument, addHighScore returns a one-based rank without storing
        // the score. Here 15000 ranks 6th, 11000 still reaches 10th, and 10999 gets -1 because it
        // fits nowhere.
        assertEquals(6, canvas.addHighScore("", 15000, false));
        assertEquals(10, canvas.addHighScore("", 11000, false));
        assertEquals(-1, canvas.addHighScore("", 10999, false));
        canvas.addHighScore("Kim", 15000, true);
        assertEquals("Kim", MainCanvas.highScoreNames[5]);
        // A tie ranks above the existing score: the new 15000 takes index 5 and the old one moves
        // down to index 6, which pushes 12000 into index 9.
        assertEquals(15000, MainCanvas.highScores[6]);
        assertEquals(12000, MainCanvas.highScores[9]);
        // Sixth place is not a new record. Only Lee's 20000, which takes index 0, sets newRecord.
        assertFalse(MainCanvas.newRecord);
        canvas.addHighScore("Lee", 20000, true);
        assertEquals("Lee", MainCanvas.highScoreNames[0]);
        assertTrue(MainCanvas.newRecord);
    }

    @Test
    public void textsFillPlaceholdersInTurn() {
        assertEquals("Bonus: 7", GameMidlet.formatText(40, new String[] { "7" }));
        String help = GameMidlet.formatText(100, new String[] { "A" });
        // Placeholders are filled in order, so with only one value the second one, %U, stays as
        // written.
        assertTrue(help.indexOf("A to use") > 0 && help.indexOf("%U to switch") > 0);
        assertEquals("No text: 500", GameMidlet.getText(500));
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlinesAndCutsLongWords() {
        // The width fits "abc def" exactly. So "ghi" wraps, a newline forces a break, and a word
        // wider than the line is cut into pieces that join back into the whole word.
        int width = MainCanvas.smallFont.stringWidth("abc def");
        assertArrayEquals(new String[] { "abc def", "ghi" }, MainCanvas.wrapText("abc def ghi", width, MainCanvas.smallFont));
        assertArrayEquals(new String[] { "abc", "def" }, MainCanvas.wrapText("abc\ndef", width, MainCanvas.smallFont));
        String[] cut = MainCanvas.wrapText("abcdefghijklmnop", width, MainCanvas.smallFont);
        assertTrue(cut.length > 1);
        assertEquals("abcdefghijklmnop", cut[0] + cut[1] + (cut.length > 2 ? cut[2] : ""));
    }

    @Test
    public void aSavedGameLoadsBackWithItsItemsAndNoScore() {
        GameScreen.level = 1;
        GameScreen.previousLevel = 0;
        GameScreen.stage = 3;
        PlayerSprite.lives = 1;
        PlayerSprite.score = 4500;
        PlayerSprite.collected = new Vector();
        PlayerSprite.collected.addElement(new Integer(0));
        MainCanvas.saveGame();
        GameScreen.level = 0;
        GameScreen.stage = 1;
        PlayerSprite.lives = 2;
        PlayerSprite.collected = new Vector();
        assertTrue(MainCanvas.hasGameRecord());
        MainCanvas.loadGame();
        assertEquals(1, GameScreen.level);
        assertEquals(0, GameScreen.previousLevel);
        assertEquals(3, GameScreen.stage);
        assertEquals(1, PlayerSprite.lives);
        // The score is not saved, so 4500 comes back as 0, while the level, stage, lives and
        // collected item all return.
        assertEquals(0, PlayerSprite.score);
        assertEquals(new Integer(0), PlayerSprite.collected.elementAt(0));
    }

    @Test
    public void packEntriesReadInAnyOrder() throws Exception {
        // Loading a pack replaces the previous one: after resource1.pak is loaded, stone.png from
        // resource0.pak is gone.
        MainCanvas.loadResourceFile("/resource0.pak");
        byte[] stone = MainCanvas.getResource("stone.png");
        byte[] splash = MainCanvas.getResource("splash.png");
        assertEquals(20, Image.createImage(stone, 0, stone.length).getHeight());
        assertEquals(176, Image.createImage(splash, 0, splash.length).getWidth());
        assertNull(MainCanvas.getResource("none.png"));
        MainCanvas.loadResourceFile("/resource1.pak");
        assertTrue(MainCanvas.getResource("13.map") != null);
        assertNull(MainCanvas.getResource("stone.png"));
    }
}
