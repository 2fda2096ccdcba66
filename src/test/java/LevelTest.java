/*
 * Plays through the hub and level 1 with simulated keys and checks the game state that results:
 * movement and walls, pickups, the chest and door, pedestal order, the stone and switch, lever and
 * path platforms, the vase, paged speech and the exit. The MIDlet runs once for the whole JVM, so
 * each test starts over through GameHarness.newGame or enterLevel1, which press their way back to
 * the main menu from whatever screen the previous test left. Positions are pixels on 16-pixel
 * tiles: walkTo aims at col*16+8 and row*16+10, and walk stops within 3 pixels of its target or as
 * soon as a message appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {
    @BeforeClass
    public static void start() throws Exception {
        // start launches the emulator only when no canvas exists yet, so every test class in the
        // JVM shares the one running game.
        GameHarness.start();
        GameHarness.toMainMenu();
    }

    @Test
    public void newGameHubWalkingWallsAndSwitchingCharacters() throws Exception {
        // newGame waits until level 0, the hub, has a player and no load or switch pending; a
        // fresh game is at stage 1.
        GameScreen game = GameHarness.newGame();
        assertEquals(1, GameScreen.stage);
        assertNotNull(game.players[0]);
        assertNotNull(game.players[1]);
        PlayerSprite first = game.player;
        // the hub is shorter than the screen: its tiles are centred, where the camera draws the sprites
        assertEquals(game.cameraY, GameHarness.firstDrawn(false, 100));
        // 4 px a tick while the key is held
        GameHarness.canvas.keyPressed(GameHarness.key(Canvas.RIGHT));
        // Waiting until x passes 48 ensures movement is under way before the two samples; for
        // example, x 60 after frame+1 must be 64 after frame+2.
        GameHarness.waitFor(() -> first.x > 48);
        int frame = game.frameCount;
        GameHarness.waitFor(() -> game.frameCount == frame + 1);
        int x = first.x;
        GameHarness.waitFor(() -> game.frameCount == frame + 2);
        assertEquals(x + 4, first.x);
        // the east wall (column 15) stops it
        GameHarness.waitFor(() -> first.x > 200);
        // The key stays held a further 600 ms so the player would cross column 15, which starts at
        // x 240, if it were open; x has to end between 225 and 234.
        GameHarness.sleep(600);
        GameHarness.canvas.keyReleased(GameHarness.key(Canvas.RIGHT));
        assertTrue("stopped at " + first.x, first.x + 5 < 240 && first.x > 224);
        // key 1 switches to the other character, and back
        GameHarness.press(Canvas.KEY_NUM1);
        assertNotSame(first, game.player);
        assertSame(game.players[1], game.player);
        int otherX = game.player.x;
        GameHarness.walkX(otherX + 40);
        // walk stops once it is under 4 pixels from its target, hence the tolerance of 3.
        assertEquals(otherX + 40, game.player.x, 3);
        GameHarness.press(Canvas.KEY_NUM1);
        assertSame(first, game.player);
    }

    @Test
    public void snacksKeysChestAndMatch() throws Exception {
        // enterLevel1 goes through the hub door of the current stage, waits for level 1 and its
        // paused intro, then presses 5 to start play.
        GameScreen game = GameHarness.enterLevel1();
        PlayerSprite player = game.player;
        // along row 2: key 0, two snacks, the match, then the chest
        GameHarness.walkX(4 * 16 + 8);
        assertEquals(1, player.itemCounts[0]);
        GameHarness.walkX(6 * 16 + 8);
        assertEquals(500, PlayerSprite.score);
        // Only the first 12 characters are compared; key 0 then clears the message, because walk
        // halts while any message is queued.
        assertEquals(GameHarness.text(98).substring(0, 12), GameHarness.message().substring(0, 12));
        GameHarness.press(Canvas.KEY_NUM0);
        GameHarness.walkX(7 * 16 + 8);
        assertEquals(1000, PlayerSprite.score);
        assertEquals(null, GameHarness.message());
        // Column 9 holds the match: id 0 enters the collected set and item 0 becomes the selected
        // one.
        GameHarness.walkX(9 * 16 + 8);
        assertTrue(PlayerSprite.collected.contains(new Integer(0)));
        assertEquals(0, player.selectedItem);
        GameHarness.press(Canvas.KEY_NUM0);
        // the chest blocks; fire opens it and gives key 1
        GameHarness.push(Canvas.RIGHT);
        // push holds RIGHT toward x 10000 until the player has not moved for 600 ms; stopping
        // short of x 176, column 11, shows the chest blocks.
        assertTrue(player.x < 11 * 16);
        GameHarness.press(Canvas.KEY_NUM5);
        assertEquals(1, player.itemCounts[1]);
        // key 0 opens its door (column 5 of the top wall) and is used up
        GameHarness.walkX(5 * 16 + 8);
        GameHarness.push(Canvas.UP);
        // The door is actor 3; going through makes it inactive, and y under 16 places the player
        // in row 0.
        assertFalse(GameHarness.item(3).active);
        assertEquals(0, player.itemCounts[0]);
        assertTrue("through the door at " + player.y, player.y < 16);
    }

    @Test
    public void pedestalsLitInOrderOpenTheGate() throws Exception {
        GameScreen game = GameHarness.enterLevel1();
        // the match, reached from below so the snacks stay
        GameHarness.walkTo(3, 3);
        GameHarness.walkTo(9, 3);
        GameHarness.push(Canvas.UP);
        GameHarness.press(Canvas.KEY_NUM0);
        assertEquals(0, game.player.selectedItem);
        GameHarness.walkTo(9, 8);
        // the second pedestal first: wrong order, its message, nothing stays lit
        GameHarness.walkTo(8, 8);
        GameHarness.push(Canvas.UP);
        GameHarness.press(Canvas.KEY_NUM5);
        assertEquals(GameHarness.text(55).substring(0, 10), GameHarness.message().substring(0, 10));
        GameHarness.press(Canvas.KEY_NUM0);
        // goalX holds a pedestal's lit state, 0 unlit and 1 lit, and litCount counts pedestals lit
        // so far.
        assertEquals(0, GameHarness.item(12).goalX);
        assertEquals(0, Monster.litCount);
        // then in order: both light, phase 17 opens the gate tile in the top wall
        GameHarness.walkTo(4, 8);
        GameHarness.push(Canvas.UP);
        GameHarness.press(Canvas.KEY_NUM5);
        assertEquals(1, GameHarness.item(11).goalX);
        // With only the first pedestal lit, tile (8,0) is still 3; lighting the second turns it to
        // 0.
        assertEquals(3, GameHarness.tile(8, 0));
        GameHarness.walkTo(8, 8);
        GameHarness.push(Canvas.UP);
        GameHarness.press(Canvas.KEY_NUM5);
        assertEquals(1, GameHarness.item(12).goalX);
        assertEquals(0, GameHarness.tile(8, 0));
    }

    @Test
    public void stonePushedAndSwitchSteppedOnAndOff() throws Exception {
        GameHarness.enterLevel1();
        GameHarness.walkTo(3, 3);
        GameHarness.walkTo(3, 10);
        assertEquals(12, GameHarness.tile(5, 10));
        GameHarness.canvas.keyPressed(GameHarness.key(Canvas.RIGHT));
        // Tile 12 is the stone; after its old cell reads 0 the 600 ms wait checks it settled in
        // column 6.
        GameHarness.waitFor(() -> GameHarness.tile(5, 10) == 0);
        GameHarness.canvas.keyReleased(GameHarness.key(Canvas.RIGHT));
        GameHarness.sleep(600);
        assertEquals(0, GameHarness.tile(5, 10));
        assertEquals(12, GameHarness.tile(6, 10));
        // the switch at (10,10) toggles tile (12,10) through its triggers
        GameHarness.walkTo(3, 9);
        GameHarness.walkTo(10, 9);
        // Tile 15 is the switch up and 16 pressed; at y 170 the player is on it, tile (12,10)
        // reads 26, and back on row 9 it returns to 25.
        assertEquals(15, GameHarness.tile(10, 10));
        GameHarness.walkY(10 * 16 + 10);
        assertEquals(16, GameHarness.tile(10, 10));
        assertEquals(26, GameHarness.tile(12, 10));
        GameHarness.walkY(9 * 16 + 10);
        assertEquals(15, GameHarness.tile(10, 10));
        assertEquals(25, GameHarness.tile(12, 10));
    }

    @Test
    public void leverMovesThePlatformWithItsRiderAndAPathPlatformCarriesThePlayer() throws Exception {
        GameScreen game = GameHarness.enterLevel1();
        PlayerSprite rider = game.player;
        GameHarness.walkTo(3, 3);
        GameHarness.walkTo(3, 12);
        Monster platform = GameHarness.item(17);
        // At x 80 the player stands on actor 17; after 300 ms the rider's target must be that
        // platform.
        GameHarness.walkX(5 * 16);
        GameHarness.sleep(300);
        assertSame(platform, rider.target);
        // the other character pushes the lever to the right: the platform rides east with the rider
        GameHarness.press(Canvas.KEY_NUM1);
        GameHarness.walkTo(1, 3);
        GameHarness.walkTo(1, 12);
        GameHarness.canvas.keyPressed(GameHarness.key(Canvas.RIGHT));
        GameHarness.sleep(1200);
        assertTrue("platform at " + platform.x, platform.x >= 5 * 16);
        // The rider keeps x at platform.x + 8 as it moves; after about 4.2 s of holding, the
        // platform rests at x 128, column 8.
        assertEquals(platform.x + 8, rider.x, 1);
        GameHarness.sleep(3000);
        GameHarness.canvas.keyReleased(GameHarness.key(Canvas.RIGHT));
        assertEquals(8 * 16, platform.x);
        assertEquals(platform.x + 8, rider.x);
        // the platform on waypoint list 0 goes back and forth between (13,12) and (14,12)
        GameHarness.walkTo(1, 11);
        GameHarness.walkTo(12, 11);
        GameHarness.walkY(12 * 16 + 10);
        Monster shuttle = GameHarness.item(19);
        GameHarness.canvas.keyPressed(GameHarness.key(Canvas.RIGHT));
        // Holding RIGHT from column 12 of row 12 boards the shuttle, actor 19, once the player's
        // target is it.
        GameHarness.waitFor(() -> game.player.target == shuttle);
        GameHarness.canvas.keyReleased(GameHarness.key(Canvas.RIGHT));
        // tile-24 cells are solid to the player: only the shuttle takes it across and back
        GameHarness.waitFor(() -> game.player.x >= 14 * 16 + 6);
        GameHarness.waitFor(() -> game.player.x <= 13 * 16 + 10);
        assertSame(shuttle, game.player.target);
    }

    @Test
    public void vaseHidesThePlayerFromTheArmourAndBreaks() throws Exception {
        GameScreen game = GameHarness.enterLevel1();
        Monster armour = GameHarness.item(26);
        GameHarness.walkTo(3, 3);
        GameHarness.walkTo(3, 11);
        GameHarness.walkX(13 * 16 + 8);
        // By x 216 on row 11 the armour, actor 26, is already in mode 2.
        assertEquals(2, armour.mode);
        GameHarness.press(Canvas.KEY_NUM5);
        assertTrue(game.player.inVase);
        // Key 5 at the vase sets inVase and takes the vase, actor 25, out of the actor list.
        assertEquals(null, GameHarness.item(25));
        int x = armour.x;
        GameHarness.sleep(1000);
        // During a second inside the vase the armour drops to mode 0 without moving, and lives
        // stay at the new game's 2.
        assertEquals(0, armour.mode);
        assertEquals(x, armour.x);
        assertEquals(2, PlayerSprite.lives);
        GameHarness.press(Canvas.KEY_NUM5);
        assertFalse(game.player.inVase);
    }

    @Test
    public void characterSpeaksPagedAndSkipped() throws Exception {
        GameScreen game = GameHarness.enterLevel1();
        GameHarness.walkTo(3, 3);
        GameHarness.walkTo(3, 4);
        GameHarness.push(Canvas.RIGHT);
        GameHarness.press(Canvas.KEY_NUM5);
        // Talking queues 2 messages with portrait 2; each 5 drops the front one, a 5 on an empty
        // queue starts the talk again, and 0 drops all that remain.
        assertEquals(2, game.messages.size());
        assertEquals(2, game.portraitIndex);
        assertTrue(game.wrappedLines[0].startsWith("Hello!"));
        GameHarness.press(Canvas.KEY_NUM5);
        assertEquals(1, game.messages.size());
        assertTrue(game.wrappedLines[0].startsWith("Left first"));
        GameHarness.press(Canvas.KEY_NUM5);
        assertEquals(0, game.messages.size());
        GameHarness.press(Canvas.KEY_NUM5);
        assertEquals(2, game.messages.size());
        GameHarness.press(Canvas.KEY_NUM0);
        assertEquals(0, game.messages.size());
    }

    @Test
    public void exitRefusesWithoutTheClueThenLeadsBackToTheHub() throws Exception {
        GameScreen game = GameHarness.enterLevel1();
        int y = game.player.y;
        GameHarness.push(Canvas.UP);
        // The shown refusal lacks the trailing "|" of text 97, hence the one appended.
        assertEquals(GameHarness.text(97), GameHarness.message() + "|");
        GameHarness.press(Canvas.KEY_NUM0);
        // the player can walk away from the open exit
        GameHarness.walkY(y + 8);
        assertEquals(null, GameHarness.message());
        // Once the refusal is cleared the player still walks down, so y must not be less than
        // before.
        assertTrue(game.player.y >= y);
        // the clue below the door unlocks it: bonus dialog, next stage, back to the hub
        GameHarness.walkY(4 * 16 + 12);
        assertTrue(game.exitUnlocked);
        GameHarness.push(Canvas.UP);
        // The unlocked exit opens the bonus dialog, raises the stage to 2 and adds over 9000
        // points; 5 closes it and the hub loads.
        assertTrue(game.dialogOpen);
        assertEquals(2, GameScreen.stage);
        assertTrue(PlayerSprite.score > 9000);
        GameHarness.press(Canvas.KEY_NUM5);
        GameScreen hub = GameHarness.waitForLevel(0);
        // the stage 2 door (entry 3, column 2) shows, and the players stand below it
        assertEquals(3, GameHarness.item(3).actorId);
        assertEquals(null, GameHarness.item(2));
        assertEquals(GameHarness.item(3).x, hub.players[0].x);
    }
}
