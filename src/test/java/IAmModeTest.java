import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game started with the JAD setting i-am. */
public class IAmModeTest {
    @BeforeClass
    public static void start() throws Exception {
        // Only takes effect when this class is the first to start the MIDlet in the JVM.
        GameHarness.start("--propertiesjad", "src/test/resources/iam.jad");
    }

    @Test
    public void noOnlineScoresANewGameAtStage13AndTheBossThenTheEnding() throws Exception {
        javax.microedition.lcdui.List menu = GameHarness.toMainMenu();
        for (int i = 0; i < menu.size(); i++) {
            // No menu item is text 9.
            assertFalse(menu.getString(i).equals(GameHarness.text(9)));
        }
        GameScreen game = GameHarness.newGame();
        assertEquals(13, GameScreen.stage);
        // the hub's stage 13 door leads to the boss
        GameHarness.walkX(13 * 16 + 8);
        GameHarness.canvas.keyPressed(GameHarness.key(Canvas.UP));
        GameHarness.waitFor(() -> GameScreen.level == 13);
        GameHarness.canvas.keyReleased(GameHarness.key(Canvas.UP));
        GameHarness.waitForLevel(13);
        GameHarness.waitFor(() -> game.paused);
        // The boss waits in mode 1 while the intro is paused.
        Monster boss = game.bossActor;
        assertNotNull(boss);
        assertEquals(1, boss.mode);
        GameHarness.press(Canvas.KEY_NUM5);
        // it charges along the row; the player steps up onto the switch, the floor turns to 26
        GameHarness.waitFor(() -> boss.velocityX >= 3072);
        GameHarness.canvas.keyPressed(GameHarness.key(Canvas.UP));
        GameHarness.waitFor(() -> GameHarness.tile(5, 5) == 26);
        GameHarness.canvas.keyReleased(GameHarness.key(Canvas.UP));
        // it bounces, lands on 26 and is beaten; the game goes on to the ending
        GameHarness.waitFor(() -> boss.mode == 0);
        // Mode 0 is the beaten boss, and level 14 the ending.
        GameHarness.waitForLevel(14);
        // the ending's room is narrower than the screen: its bottom wall starts where the camera puts the sprites
        assertEquals(game.cameraX, GameHarness.firstDrawn(true, game.cameraY + game.pixelHeight - 8));
        assertTrue(game.messages.size() > 0);
        while (game.messages.size() > 0) {
            GameHarness.press(Canvas.KEY_NUM5);
        }
        GameHarness.waitFor(() -> game.gameOver);
        assertFalse(game.waiting);
        // a score of 0 does not make the table: straight to the menu, without Restart level
        GameHarness.waitFor(() -> GameHarness.current() == GameHarness.canvas.mainMenu);
        // Restart level, text 51, is not on top of the menu.
        assertFalse(menu.getString(0).equals(GameHarness.text(51)));
    }
}
