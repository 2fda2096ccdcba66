/*
 * Runs a three-state screen machine: state 1 shows brand and splash images until a key opens the
 * main menu, state 2 shows a loading message and replaces itself with a state-3 instance, and
 * state 3 plays the tile levels. The first state-3 update loads sprites and the map through
 * initGame because loadPending starts true. Later updates tick actors, move the camera, apply
 * queued actor changes, depth-sort sprites and repaint. Gameplay goes through handleEvent, which
 * edits tiles, switch owners, lives, levels and the camera, then lets map triggers chain more
 * events. Actor lists and sprite caches are static and shared through current.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameScreen
{
	/**
	 * Canvas shared by every instance; paint, menu and sound calls go through it, so it must be
	 * set before any GameScreen is built.
	 */
	public static MainCanvas game;
	/**
	 * Live actors that handleEvent searches and updateGame ticks. Changes go through newActors,
	 * deadActors and queuedActors and reach this list only in commitActors, so the tick loop in
	 * updateGame sees a fixed list.
	 */
	public static SpriteList actors = new SpriteList();
	public static SpriteList newActors = new SpriteList();
	public static SpriteList deadActors = new SpriteList();
	/**
	 * Actors removed from actors only; unlike deadActors they stay in the canvas sprite list.
	 */
	public static SpriteList queuedActors = new SpriteList();
	/**
	 * Selects the branch of update and paint: 1 for the splash, 2 for loading, 3 for the game.
	 */
	public int state;
	public Sprite splashImage;
	public Sprite brandImage;
	/**
	 * Ticks counted in state 1 and reused in state 3, where level 14 ends the game once the count
	 * passes 50 with no message showing.
	 */
	public int frameCount;
	/**
	 * Length of the brand screen in ticks. With the default 60, brand1.png replaces the first
	 * brand image at tick 30 and the splash takes over at tick 60.
	 */
	public int frameLimit = 60;
	/**
	 * Toggled every third tick to blink the splash prompt.
	 */
	public boolean blinkOn = true;
	/**
	 * The state-3 instance, set by its constructor; static code and other objects reach the
	 * running game through it.
	 */
	public static GameScreen current;
	public static int level;
	/**
	 * Level left by the last event 48; loadLevel places both players at the door whose goalY
	 * equals it.
	 */
	public static int previousLevel;
	/**
	 * Stage tag matched against the last field of each map entry, where entries tagged 0 or this
	 * value load. Event 24 raises it at most once per level through scoreAwarded.
	 */
	public static int stage = 1;
	/**
	 * Character of the player at the last level change; loadLevel selects the player with this
	 * character.
	 */
	public static int savedPlayerType;
	/**
	 * Score at which event 49 grants a life; each grant raises it by 28000. updateGame checks it
	 * on every active tick, so a score far past it earns one life per tick until the target
	 * catches up.
	 */
	public static int bonusTarget;
	/**
	 * When set, the next initGame restores the saved game instead of saving, then clears the flag.
	 */
	public static boolean restartPending;
	/**
	 * When set, the next loadLevel keeps PlayerSprite.collectedIds and initGame skips saving;
	 * loadLevel clears it again.
	 */
	public static boolean cacheKept;
	/**
	 * Map cells indexed [column][row] and read column by column from the map file; each byte is a
	 * tile number into tileInfo and tileSprites.
	 */
	public byte[][] tiles;
	/**
	 * Per-tile properties indexed [tile][column] and rebuilt by loadLevel. Column 0 holds flag
	 * bits tested by canStandOn and pushes, 1 the base tile plus one, 2 the draw pass, 3 packed
	 * side insets, 4, 9 and 10 event numbers for triggerTile, 5 the tile left after a push, 6 the
	 * tile set by event 4, 7 a vertical draw offset and 8 a mark read by drawTileTops.
	 */
	public short[][] tileInfo;
	/**
	 * Actor the camera follows; events 19, 42, 43 and 45 change it.
	 */
	public GameObject currentActor;
	/**
	 * Scratch list that sortActorsByDepth refills every tick and copies back into the canvas
	 * sprite list.
	 */
	public static SpriteList sortedActors = new SpriteList();
	public static SpriteList items = new SpriteList();
	/**
	 * Light pedestals from map entries of type 2; each one also counts toward
	 * Monster.pedestalCount.
	 */
	public static SpriteList pickups = new SpriteList();
	/**
	 * Map entries of type 5. handleEvent scans all of them after every event, so their number adds
	 * to the cost of each event.
	 */
	public static SpriteList triggers = new SpriteList();
	/**
	 * Drawn by paintGame before the canvas sprites, so these appear under actors.
	 */
	public static SpriteList decor = new SpriteList();
	/**
	 * Actors that isOccupied checks before a pushed block may slide into a cell.
	 */
	public static SpriteList otherActors = new SpriteList();
	/**
	 * Loop variables of sortActorsByDepth, kept as fields.
	 */
	public GameObject scanActor;
	public GameObject scanOther;
	/**
	 * While non-null, paintGame draws a health bar from its mode; events 46 and 47 and loadLevel
	 * set or clear it.
	 */
	public Monster bossActor;
	/**
	 * Glyph strip cut from chars.png in 6-pixel columns; drawDigitString uses indexes 0 to 9 for
	 * digits, 10 for '/', 11 for ':' and 12 for '-'.
	 */
	public static Sprite[] digitSprites;
	public static Sprite[] characterFrames;
	public static Sprite[] keySprites;
	public static Sprite[] portraitSprites;
	public static Sprite[] bigSprites;
	/**
	 * Tile images by tile number in 48 slots; slots 32 to 47 alias lower slots, so tiles sharing
	 * an image can still carry different tileInfo rows.
	 */
	public static Sprite[] tileSprites;
	/**
	 * Frames indexed [character][frame], 12 for character 0 and 10 for character 1.
	 */
	public static Sprite[][] playerFrames;
	public static Sprite[] ghostFrames;
	public static Sprite[] shadowSprites;
	public static Sprite[] fireFrames;
	public static Sprite[] lightSprites;
	public static Sprite[] matchSprites;
	public static Sprite[] matchHudSprites;
	public static Sprite[] doorFrames;
	public static Sprite[] platformFrames;
	public static Sprite[] leverFrames;
	public static Sprite[] chestFrames;
	public static Sprite[] armourFrames;
	public static Sprite[] speechFrames;
	public static Sprite[] vaseFrames;
	public static Sprite[] vaseFeetFrames;
	public static Sprite[] clueFrames;
	public static Sprite[] smokeFrames;
	public static Sprite[] vaseBitsFrames;
	public static Sprite[] bossFrames;
	public static Sprite[] starFrames;
	public static Sprite[] lifeSprites;
	public static Sprite[] snackSprites;
	/**
	 * Filled by map entries of type 12, at the index given by the entry's character field.
	 */
	public PlayerSprite[] players = new PlayerSprite[2];
	/**
	 * The controlled player; event 19 swaps it with the other non-null entry of players.
	 */
	public PlayerSprite player;
	// Key is the tile cell packed as x << 8 | y.
	public Hashtable cellOwners = new Hashtable();
	/**
	 * Queued dialog texts, of which the first is shown. Each starts with a portrait digit and one
	 * more character before the text, as wrapMessage reads them.
	 */
	public Vector messages = new Vector();
	/**
	 * One Vector of short[4] waypoints {x, y, id, isAbsolute} per waypoint id, stored at index id.
	 */
	public Vector waypointLists = new Vector();
	/**
	 * Set to -1 by loadLevel; updateGame then opens the level-start pause once and stores the
	 * frame time here.
	 */
	public long pauseStart;
	/**
	 * Frame time of a death; 1500 ms later updateGame reloads the level.
	 */
	public long waitStart;
	/**
	 * Frame time of game over; 1500 ms later updateGame offers high score entry or returns to the
	 * menu.
	 */
	public long gameOverTime;
	/**
	 * Frame time of event 47; 1500 ms later updateGame fires event 24 with 14.
	 */
	public long timerStart;
	/**
	 * Portrait drawn beside the current message, chosen in wrapMessage.
	 */
	public int portraitIndex;
	/**
	 * Page state of the current message: first line shown, total wrapped lines and lines per page.
	 */
	public int lineOffset;
	public int lineCount;
	public int linesPerPage;
	public String[] wrappedLines;
	/**
	 * tileShift must be log2 of tileWidth and tileHeight: cells are found with >> tileShift, and
	 * pixels with << tileShift or by multiplying, and both ways must agree.
	 */
	public static int tileHeight = 16;
	public static int tileWidth = 16;
	public static int tileShift = 4;
	/**
	 * Waypoint count per list before loadLevel appends the return leg to absolute lists.
	 */
	public int[] waypointCounts;
	/**
	 * Offset added to world coordinates when drawing: zero or negative when the map is larger than
	 * the screen, the positive centring offset when it is smaller.
	 */
	public int cameraX;
	public int cameraY;
	public int screenWidth = MainCanvas.screenWidth;
	public int screenHeight = MainCanvas.screenHeight;
	public int mapOffsetX;
	public int mapOffsetY;
	public int mapCols;
	public int mapRows;
	public int pixelWidth;
	public int pixelHeight;
	/**
	 * Camera goal computed by centerCamera; cameraX and cameraY move toward it.
	 */
	public int cameraMinX;
	public int cameraMinY;
	/**
	 * Visible cell range and pen positions of drawTiles, kept as fields.
	 */
	public int firstCol;
	public int firstRow;
	public int lastCol;
	public int lastRow;
	public int drawY;
	public int drawX;
	public int startX;
	public int startY;
	/**
	 * Set to 1 when the screen size is not a multiple of the tile size, so the partly visible
	 * column or row is drawn too.
	 */
	public int extraRows;
	public int extraCols;
	/**
	 * Number of cells drawTiles draws past the first visible one, set in initGame.
	 */
	public int visibleCols;
	public int visibleRows;
	/**
	 * Level bonus: 10000 at load, lowered by one on each tick that actors run, added to the score
	 * when event 24 finishes the level and shown under the score.
	 */
	public int bonusCountdown;
	/**
	 * Level that the level-complete dialog moves to on a key press; -1 after loadLevel.
	 */
	public int pendingLevel;
	/**
	 * Level-complete dialog; while it is set, updateGame waits for a key and no actors tick.
	 */
	public boolean dialogOpen;
	/**
	 * Level-start pause opened by updateGame once per level, separate from MainCanvas.paused,
	 * which the pause key toggles.
	 */
	public boolean paused;
	/**
	 * When set, the next updateGame clears all state and swaps in a state-2 screen.
	 */
	public boolean switching;
	/**
	 * Delay after a lost life, before the level reloads.
	 */
	public boolean waiting;
	public boolean gameOver;
	/**
	 * Makes the high score check after game over run only once.
	 */
	public boolean exitPrompted;
	public boolean hudVisible = true;
	/**
	 * Starts true so the first state-3 update loads the level; event 48 and the end of a death
	 * wait set it again.
	 */
	public boolean loadPending = true;
	/**
	 * Cleared by events 24, 27, 45 and 47, and set by event 28 and by loadLevel.
	 */
	public boolean inputEnabled = true;
	/**
	 * While set, centerCamera fires event 44 when the camera reaches its goal.
	 */
	public boolean cameraLocked;
	public boolean timerPending;
	public boolean exitUnlocked;
	/**
	 * Keeps event 24 from raising stage more than once per level.
	 */
	public boolean scoreAwarded;

	public GameScreen()
	{
		this.switching = false;
	}

	/**
	 * Builds a screen for the given state. State 1 loads the splash assets from resource0.pak,
	 * calling System.gc between the large images. State 2 paints once, stops track 0 and sleeps
	 * briefly. State 3 registers itself as current and leaves loading to its first updateGame.
	 */
	public GameScreen(int state)
	{
		this.state = state;
		switch (state)
		{
		case 1:
			try
			{
				MainCanvas.loadResourceFile("/resource0.pak");
				this.splashImage = new Sprite("splash.png");
				System.gc();
				this.brandImage = new Sprite("brand0.png");
				System.gc();
				Sprite.loadPlayers();
				MainCanvas.closeResourceStream();
				game.serviceRepaints();
			}
			catch (Exception localException1)
			{
				localException1.printStackTrace();
			}
			break;
		case 2:
			game.repaint();
			game.serviceRepaints();
			Sprite.stopTrack(0);
			try
			{
				Thread.sleep(20L);
			}
			catch (Exception localException2)
			{
			}
			break;
		case 3:
			current = this;
			MainCanvas.flushState();
		}
	}

	/**
	 * Per-tick step of the current state. State 2 lasts a single tick: it releases canvas state,
	 * paints the loading message and hands over to a new state-3 screen through
	 * MainCanvas.gameEngine.
	 */
	public void update()
	{
		switch (this.state)
		{
		case 1:
			// With the default limit of 60, flushState runs at tick 60, and a key only leaves for
			// the menu from tick 61 on, after the splash has appeared.
			if (this.frameCount == this.frameLimit)
			{
				MainCanvas.flushState();
			}
			if ((MainCanvas.shown) && (MainCanvas.keyState != 0) && (this.frameCount > this.frameLimit))
			{
				MainCanvas.keyState = 0;
				game.display.setCurrent(game.mainMenu);
				return;
			}
			// Music starts when the splash first appears, or again when MainCanvas.visible is set
			// while frameCounter is negative.
			if (((MainCanvas.shown) && (this.frameCount == this.frameLimit)) || ((MainCanvas.visible) && (MainCanvas.frameCounter < 0)))
			{
				MainCanvas.resumeAllowed = true;
				Sprite.playTrack(0, true);
				MainCanvas.visible = false;
			}
			// The reference to the first brand image is dropped before the second loads, so both
			// need not be held at once.
			if (this.frameCount == (this.frameLimit >> 1))
			{
				this.brandImage = null;
				try
				{
					this.brandImage = new Sprite("brand1.png");
				}
				catch (Exception localException1)
				{
				}
			}
			this.frameCount += 1;
			if (this.frameCount % 3 == 0)
			{
				this.blinkOn = (!this.blinkOn);
			}
			game.repaint();
			game.serviceRepaints();
			break;
		case 2:
			MainCanvas.releaseState();
			game.repaint();
			game.serviceRepaints();
			MainCanvas.gameEngine = new GameScreen(3);
			break;
		case 3:
			updateGame();
		}
	}

	public void paint(Graphics g)
	{
		switch (this.state)
		{
		case 1:
			if (this.frameCount < this.frameLimit)
			{
				g.setColor(16777215);
				g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				// Centred with (screen - image) >> 1 because subtraction binds tighter than the
				// shift; a 176-pixel screen and a 120-pixel image give x = 28.
				this.brandImage.draw(g, MainCanvas.screenWidth - this.brandImage.width >> 1, MainCanvas.screenHeight - this.brandImage.height >> 1);
			}
			else
			{
				this.splashImage.draw(g, MainCanvas.screenWidth - this.splashImage.width >> 1, MainCanvas.screenHeight - this.splashImage.height >> 1);
				if (this.blinkOn)
				{
					int y = MainCanvas.screenHeight - MainCanvas.smallFont.getHeight() - 2;
					int x = MainCanvas.screenWidth >> 1;
					g.setFont(MainCanvas.smallFont);
					// Drawn twice: i = 0 uses colour 0 one pixel right and down, and i = 1 uses
					// 16777215 at the exact spot, which gives a drop shadow.
					for (int i = 0; i < 2; i++)
					{
						g.setColor(16777215 * i);
						g.drawString(GameMidlet.getText(46), x + (1 - i), y + (1 - i), Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
			break;
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(16777215);
			g.setFont(MainCanvas.smallFont);
			int y = (MainCanvas.screenHeight >> 1) - (MainCanvas.smallFont.getHeight() >> 1);
			g.drawString(GameMidlet.getText(3), MainCanvas.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
			break;
		case 3:
			paintGame(g);
		}
	}

	/**
	 * Applies the deferred actor changes in a fixed order: queued removals from actors only, then
	 * dead removals from actors and the canvas sprite list, then additions to both. Because
	 * additions come last, an actor both added and removed in one tick ends up live. Runs at the
	 * end of every game tick and once in loadLevel.
	 */
	public void commitActors()
	{
		for (int i = 0; i < queuedActors.count; i++)
		{
			GameObject actor = queuedActors.get(i);
			actors.remove(actor);
		}
		queuedActors.clear();
		for (int i = 0; i < deadActors.count; i++)
		{
			GameObject actor = deadActors.get(i);
			actors.remove(actor);
			MainCanvas.spriteList.remove(actor);
		}
		deadActors.clear();
		for (int i = 0; i < newActors.count; i++)
		{
			GameObject actor = newActors.get(i);
			actors.add(actor);
			game.addSprite(actor);
		}
		newActors.clear();
	}

	/**
	 * Defers the addition until commitActors, so lists iterated during this tick do not change.
	 */
	public void addActor(GameObject actor)
	{
		newActors.add(actor);
	}

	/**
	 * Defers the removal until commitActors, which drops the actor from both actors and the canvas
	 * sprite list.
	 */
	public void removeActor(GameObject actor)
	{
		deadActors.add(actor);
	}

	/**
	 * Fills the static sprite caches from resource0.pak. A cache loads only while null, so sprites
	 * persist across levels. bossFrames and starFrames are cleared on every call and reloaded only
	 * for level 13, armourFrames and ghostFrames are freed from level 13 up, and lever frames are
	 * skipped on level 13. Sheets are cut left to right into equal frames, frame i starting at i
	 * times the frame width.
	 */
	public void loadSprites()
		throws Exception
	{
		MainCanvas.loadResourceFile("/resource0.pak");
		bossFrames = null;
		starFrames = null;
		bossActor = null;
		scanActor = null;
		scanOther = null;
		if (bigSprites == null)
		{
			bigSprites = new Sprite[2];
			bigSprites[0] = new Sprite("0big.png");
			bigSprites[1] = new Sprite("1big.png");
		}
		// Loads 32 tile images into slots 0 to 31, then overrides some: slots 8, 9, 10, 18, 22 and
		// 28 are built from neighbouring slots with the two-argument Sprite constructor, 24 and 31
		// are emptied, 30 shares slot 4 and 12 becomes stone.png.
		if (tileSprites == null)
		{
			int spriteCount = 32;
			tileSprites = new Sprite[(spriteCount + 16)];
			for (int i = 0; i < spriteCount; i++)
			{
				tileSprites[i] = new Sprite("1tiles_" + i + ".png");
			}
			tileSprites[24] = null;
			tileSprites[8] = new Sprite(tileSprites[5], 0);
			tileSprites[9] = new Sprite(tileSprites[6], 0);
			tileSprites[10] = new Sprite(tileSprites[7], 0);
			tileSprites[18] = new Sprite(tileSprites[19], 0);
			tileSprites[22] = new Sprite(tileSprites[23], 0);
			tileSprites[28] = new Sprite(tileSprites[29], 0);
			tileSprites[30] = tileSprites[4];
			tileSprites[(spriteCount - 1)] = null;
			tileSprites[12] = new Sprite("stone.png");
			tileSprites[12].tag = 444;
			// Slots 32 to 47 reuse earlier images; 42 takes the empty slot 24, and drawTiles skips
			// both tile numbers.
			tileSprites[32] = tileSprites[4];
			tileSprites[33] = tileSprites[7];
			tileSprites[34] = tileSprites[10];
			tileSprites[35] = tileSprites[12];
			tileSprites[36] = tileSprites[17];
			tileSprites[37] = tileSprites[17];
			tileSprites[38] = tileSprites[22];
			tileSprites[39] = tileSprites[23];
			tileSprites[40] = tileSprites[18];
			tileSprites[41] = tileSprites[19];
			tileSprites[42] = tileSprites[24];
			tileSprites[43] = tileSprites[12];
			tileSprites[44] = tileSprites[12];
			tileSprites[45] = tileSprites[0];
			tileSprites[46] = tileSprites[1];
			tileSprites[47] = tileSprites[1];
		}

		if (level >= 13)
		{
			armourFrames = null;
			ghostFrames = null;
		}
		if ((armourFrames == null) && (level < 13))
		{
			Sprite sheet = new Sprite("armour.png");
			armourFrames = new Sprite[12];
			for (int i = 0; i < armourFrames.length; i++)
			{
				// Frame i is the 14 by 27 cell at x = 14 * i, so frame 3 starts at x = 42.
				armourFrames[i] = new Sprite(sheet, i * 14, 0, 14, 27);
			}
			sheet = null;
		}
		if ((bossFrames == null) && (level == 13))
		{
			Sprite sheet = new Sprite("boss.png");
			bossFrames = new Sprite[8];
			for (int i = 0; i < bossFrames.length; i++)
			{
				bossFrames[i] = new Sprite(sheet, i * 21, 0, 21, 19);
			}
			sheet = null;
		}
		if (characterFrames == null)
		{
			Sprite sheet = new Sprite("characters.png");
			characterFrames = new Sprite[6];
			for (int i = 0; i < characterFrames.length; i++)
			{
				characterFrames[i] = new Sprite(sheet, i * 11, 0, 11, 25);
			}
			sheet = null;
		}
		if (digitSprites == null)
		{
			Sprite sheet = new Sprite("chars.png");
			int n = 6;
			// One glyph per 6-pixel column, so a 78-pixel strip gives 13 glyphs, enough for index
			// 12, which drawDigitString uses.
			digitSprites = new Sprite[sheet.width / n];
			for (int i = 0; i < digitSprites.length; i++)
			{
				digitSprites[i] = new Sprite(sheet, i * n, 0, n, sheet.height);
			}
			sheet = null;
		}
		if (chestFrames == null)
		{
			Sprite sheet = new Sprite("chest.png");
			chestFrames = new Sprite[2];
			chestFrames[0] = new Sprite(sheet, 0, 0, 16, 19);
			chestFrames[1] = new Sprite(sheet, 16, 0, 16, 19);
		}
		if (clueFrames == null)
		{
			Sprite sheet = new Sprite("clue.png");
			clueFrames = new Sprite[3];
			for (int i = 0; i < clueFrames.length; i++)
			{
				clueFrames[i] = new Sprite(sheet, i * 7, 0, 7, 7);
			}
			sheet = null;
		}
		if (doorFrames == null)
		{
			Sprite sheet = new Sprite("door.png");
			doorFrames = new Sprite[4];
			for (int i = 0; i < doorFrames.length; i++)
			{
				doorFrames[i] = new Sprite(sheet, i * 10, 0, 10, 22);
				doorFrames[i].tag = 444;
			}
			sheet = null;
		}
		if (speechFrames == null)
		{
			Sprite sheet = new Sprite("speech.png");
			speechFrames = new Sprite[2];
			speechFrames[0] = new Sprite(sheet, 0, 0, 12, 12);
			speechFrames[1] = new Sprite(sheet, 12, 0, 12, 12);
			sheet = null;
		}
		if (fireFrames == null)
		{
			fireFrames = new Sprite[2];
			Sprite sheet = new Sprite("fire.png");
			fireFrames[0] = new Sprite(sheet, 0, 0, 6, 10);
			fireFrames[1] = new Sprite(sheet, 6, 0, 6, 10);
			sheet = null;
		}
		if ((ghostFrames == null) && (level < 13))
		{
			ghostFrames = new Sprite[4];
			Sprite sheet = new Sprite("ghost.png");
			ghostFrames[0] = new Sprite(sheet, 0, 0, 12, 12);
			ghostFrames[1] = new Sprite(sheet, 12, 0, 12, 12);
			ghostFrames[2] = new Sprite(sheet, 24, 0, 12, 12);
			ghostFrames[3] = new Sprite(sheet, 36, 0, 12, 12);
			sheet = null;
		}
		if (keySprites == null)
		{
			Sprite sheet = new Sprite("key.png");
			keySprites = new Sprite[3];
			keySprites[0] = new Sprite(sheet, 0, 0, 11, 12);
			keySprites[1] = new Sprite(sheet, 11, 0, 11, 12);
			keySprites[2] = new Sprite(sheet, 22, 0, 11, 12);
		}
		if ((leverFrames == null) && (level != 13))
		{
			Sprite sheet = new Sprite("lever.png");
			leverFrames = new Sprite[5];
			int n = 12;
			for (int i = 0; i < leverFrames.length; i++)
			{
				leverFrames[i] = new Sprite(sheet, i * n, 0, n, sheet.height);
			}
			sheet = null;
		}
		if (lightSprites == null)
		{
			lightSprites = new Sprite[1];
			lightSprites[0] = new Sprite("lightthing.png");
		}
		if (lifeSprites == null)
		{
			lifeSprites = new Sprite[1];
			lifeSprites[0] = new Sprite("lives.png");
		}
		if (matchSprites == null)
		{
			matchSprites = new Sprite[1];
			matchSprites[0] = new Sprite("matches.png");
		}
		if (matchHudSprites == null)
		{
			matchHudSprites = new Sprite[1];
			// Shares the pickup image instead of loading it again.
			matchHudSprites[0] = matchSprites[0];
		}
		if (platformFrames == null)
		{
			platformFrames = new Sprite[1];
			platformFrames[0] = new Sprite("platform.png");
			platformFrames[0].tag = 444;
		}
		if (portraitSprites == null)
		{
			Sprite sheet = new Sprite("portraits.png");
			portraitSprites = new Sprite[8];
			for (int i = 0; i < portraitSprites.length; i++)
			{
				// Portraits are square with side equal to the sheet height, and portrait i starts
				// at x = i * height.
				portraitSprites[i] = new Sprite(sheet, i * sheet.height, 0, sheet.height, sheet.height);
				portraitSprites[i].tag = 444;
			}
		}
		if (playerFrames == null)
		{
			playerFrames = new Sprite[2][];
			Sprite sheet = new Sprite("shaggy.png");
			playerFrames[0] = new Sprite[12];
			for (int i = 0; i < playerFrames[0].length; i++)
			{
				playerFrames[0][i] = new Sprite(sheet, i * 16, 0, 16, sheet.height);
			}
			sheet = null;
			sheet = new Sprite("scooby.png");
			playerFrames[1] = new Sprite[10];
			for (int i = 0; i < playerFrames[1].length; i++)
			{
				playerFrames[1][i] = new Sprite(sheet, i * 25, 0, 25, sheet.height);
			}
			sheet = null;
		}
		if (snackSprites == null)
		{
			snackSprites = new Sprite[1];
			snackSprites[0] = new Sprite("snack.png");
		}
		if (smokeFrames == null)
		{
			smokeFrames = new Sprite[3];
			Sprite sheet = new Sprite("smoke.png");
			for (int i = 0; i < smokeFrames.length; i++)
			{
				smokeFrames[i] = new Sprite(sheet, i * 16, 0, 16, 16);
			}
			sheet = null;
		}
		if (shadowSprites == null)
		{
			shadowSprites = new Sprite[2];
			shadowSprites[0] = new Sprite("shadow.png");
			shadowSprites[1] = new Sprite("smallshadow.png");
		}
		if ((starFrames == null) && (level == 13))
		{
			starFrames = new Sprite[2];
			Sprite sheet = new Sprite("stars.png");
			starFrames[0] = new Sprite(sheet, 0, 0, 14, 14);
			starFrames[1] = new Sprite(sheet, 14, 0, 14, 14);
			sheet = null;
		}
		if (vaseFrames == null)
		{
			Sprite sheet = new Sprite("vase.png");
			vaseFrames = new Sprite[2];
			vaseFrames[0] = new Sprite(sheet, 0, 0, 15, 20);
			vaseFrames[1] = new Sprite(sheet, 15, 0, 15, 20);
			sheet = null;
		}
		if (vaseBitsFrames == null)
		{
			vaseBitsFrames = new Sprite[2];
			Sprite sheet = new Sprite("vasebits.png");
			vaseBitsFrames[0] = new Sprite(sheet, 0, 0, 5, 4);
			vaseBitsFrames[1] = new Sprite(sheet, 5, 0, 5, 4);
			sheet = null;
		}
		if (vaseFeetFrames == null)
		{
			Sprite sheet = new Sprite("vasefeet.png");
			vaseFeetFrames = new Sprite[2];
			vaseFeetFrames[0] = new Sprite(sheet, 0, 0, 6, 4);
			vaseFeetFrames[1] = new Sprite(sheet, 6, 0, 6, 4);
			sheet = null;
		}
	}

	/**
	 * Maps a message code to a localised text id. Codes 0, 4 and 42 pick a variant by the player's
	 * character, 28 and 29 share one text, and any code without a case, such as 34, returns an
	 * empty string.
	 */
	public String getEventText(int code)
	{
		switch (code)
		{
		case 0:
			if (this.player.character == 0)
			{
				return GameMidlet.getText(53);
			}
			return GameMidlet.getText(54);
		case 1:
			return GameMidlet.getText(55);
		case 2:
			return GameMidlet.getText(56);
		case 3:
			return GameMidlet.getText(57);
		case 4:
			if (this.player.character == 0)
			{
				return GameMidlet.getText(59);
			}
			return GameMidlet.getText(58);
		case 5:
			return GameMidlet.getText(60);
		case 6:
			return GameMidlet.getText(61);
		case 7:
			return GameMidlet.getText(62);
		case 8:
			return GameMidlet.getText(63);
		case 9:
			return GameMidlet.getText(64);
		case 10:
			return GameMidlet.getText(65);
		case 11:
			return GameMidlet.getText(66);
		case 12:
			return GameMidlet.getText(67);
		case 13:
			return GameMidlet.getText(68);
		case 14:
			return GameMidlet.getText(69);
		case 15:
			return GameMidlet.getText(70);
		case 16:
			return GameMidlet.getText(71);
		case 17:
			return GameMidlet.getText(72);
		case 18:
			return GameMidlet.getText(73);
		case 19:
			return GameMidlet.getText(74);
		case 20:
			return GameMidlet.getText(75);
		case 21:
			return GameMidlet.getText(77);
		case 22:
			return GameMidlet.getText(78);
		case 23:
			return GameMidlet.getText(79);
		case 24:
			return GameMidlet.getText(80);
		case 25:
			return GameMidlet.getText(81);
		case 26:
			return GameMidlet.getText(82);
		case 27:
			return GameMidlet.getText(83);
		case 28:
			return GameMidlet.getText(84);
		case 29:
			return GameMidlet.getText(84);
		case 30:
			return GameMidlet.getText(85);
		case 31:
			return GameMidlet.getText(86);
		case 32:
			return GameMidlet.getText(87);
		case 33:
			return GameMidlet.getText(88);
		case 35:
			return GameMidlet.getText(90);
		case 36:
			return GameMidlet.getText(91);
		case 37:
			return GameMidlet.getText(92);
		case 38:
			return GameMidlet.getText(95);
		case 39:
			return GameMidlet.getText(93);
		case 40:
			return GameMidlet.getText(94);
		case 41:
			return GameMidlet.getText(76);
		case 42:
			if (this.player.character == 0)
			{
				return GameMidlet.getText(97);
			}
			return GameMidlet.getText(96);
		case 43:
			return GameMidlet.getText(98);
		}
		return "";
	}

	/**
	 * Central event dispatcher: actor causes the event, eventId picks the case and a1, a2 are its
	 * arguments, usually a tile cell. Some cases return early and so skip the trigger pass at the
	 * end: event 3 from actors whose kind is not 1 or against tiles 38 and 39, a switch held by
	 * another actor, and event 26 with a1 of -1.
	 */
	public void handleEvent(GameObject actor, int eventId, int a1, int a2)
	{
		switch (eventId)
		{
		// a1 is the message code passed to getEventText.
		case 2:
			queueMessage(getEventText(a1));
			break;
		case 4:
		{
			int tx = a1;
			int ty = a2;
			int idx = tileAt(tx, ty);
			// Column 6 of tileInfo holds the tile this cell turns into on event 4. Zero there
			// turns the cell into tile 0.
			short nextTile = tileInfo[idx][6];
			// Tile 43 comes from a switch tile, so the switch is released (event 10 via recursion)
			// before the tile is replaced.
			if (nextTile == 43)
			{
				handleEvent(actor, 10, tx, ty);
			}
			setTile(nextTile, tx, ty);
			// The player is notified with the same event and cell even when another actor caused
			// it.
			this.player.onCollide(actor, 4, a1, a2);
			break;
		}
		case 10:
		case 11:
		{
			// The actor is notified before the ownership check, so it hears about the switch even
			// when another actor holds the cell.
			actor.onCollide(actor, 10, a1, a2);
			int owner = getCellOwner(a1, a2);
			// Another actor's switch cannot be changed; an unowned cell (-1) or the actor's own
			// cell falls through.
			if ((owner != -1) && (owner != actor.actorId))
			{
				return;
			}
			Sprite.playTrack(3, false);
			// Event 11 releases the cell and shows tile 15; event 10 claims it for the actor and
			// shows tile 16.
			int tile = 15;
			if (eventId == 10)
			{
				tile = 16;
				setCellOwner(a1, a2, actor);
			}
			else
			{
				setCellOwner(a1, a2, null);
			}
			setTile(tile, a1, a2);
			break;
		}
		case 3:
		{
			// Only actors whose kind is 1 can push blocks.
			if (actor.kind != 1)
			{
				return;
			}
			int tx = a1;
			int ty = a2;
			int idx = tileAt(tx, ty);
			int dx = 0;
			int dy = 0;
			int defaultLayer = actor.layer + 1;
			// The facing is 1 left, 2 right, 3 up, 4 down. Pushing up puts the block
			// one layer behind the actor instead of in front.
			switch (actor.direction)
			{
			case 3:
				dy = -1;
				defaultLayer -= 2;
				break;
			case 4:
				dy = 1;
				break;
			case 1:
				dx = -1;
				break;
			case 2:
				dx = 1;
			}
			// Tile 38 refuses pushes to the left and tile 39 pushes to the right; the actor gets
			// event 1 and the trigger pass is skipped.
			if (((tileAt(tx, ty) == 38) && (dx == -1)) || ((tileAt(tx, ty) == 39) && (dx == 1)))
			{
				actor.onCollide(actor, 1, tx, ty);
				return;
			}
			// The destination needs flag 0x10 in column 0 and no occupant. Off-map cells read as
			// tile 2, which lacks 0x10, so the map edge stops blocks. In this case the actor gets
			// event 1, but the trigger pass still runs.
			if (((tileInfo[tileAt(tx + dx, ty + dy)][0] & 0x10) == 0) || (isOccupied(tx + dx, ty + dy)))
			{
				actor.onCollide(actor, 1, tx, ty);
				break;
			}
			// The block starts at the cell centre horizontally and at the cell bottom plus the
			// stone's vertical offset; for cell (3, 5), x = 48 + 8 = 56 and y = 80 + 16 +
			// tileInfo[12][7].
			Monster pushedBlock = new Monster(tileSprites, defaultLayer, (tx << tileShift) + (tileWidth >> 1), (ty << tileShift) + tileHeight + tileInfo[12][7], 2);
			pushedBlock.frameIndex = 12;
			// Block speed is fixed point with ten fraction bits, so 3072 is 3 pixels per tick on
			// each axis the pusher is moving along.
			pushedBlock.velocityX = (actor.velocityX == 0 ? 0 : actor.velocityX < 0 ? -3072 : 3072);
			pushedBlock.velocityY = (actor.velocityY == 0 ? 0 : actor.velocityY < 0 ? -3072 : 3072);
			pushedBlock.phase = tileWidth;
			// idx holds the tile number here. A block leaving switch tile 43 releases the switch,
			// with the block as actor, before the cell changes.
			if (idx == 43)
			{
				handleEvent(pushedBlock, 11, tx, ty);
			}
			// Column 5 gives the tile left behind: 43 leaves 15, 32 leaves 4, and tile 12, which
			// has no entry, leaves 0.
			setTile(tileInfo[idx][5], tx, ty);
			actor.onCollide(pushedBlock, 3, tx, ty);
			break;
		}
		// Toggles the cell between tiles 25 and 26; other tiles only get the sound.
		case 15:
			Sprite.playTrack(3, false);
			switch (tileAt(a1, a2))
			{
			case 25:
				setTile(26, a1, a2);
				break;
			case 26:
				setTile(25, a1, a2);
			}
			break;
		// Restores the floor under an object: loadLevel turned tile 0 into 45 and tile 1 into 46
		// beneath flagged objects.
		case 23:
			switch (tileAt(a1, a2))
			{
			case 45:
				setTile(0, a1, a2);
				break;
			case 46:
				setTile(1, a1, a2);
			}
			break;
		// Only kind 18, the clue objects created by loadLevel, unlocks the exit; other actors
		// still run the trigger pass.
		case 13:
			if (actor.kind == 18)
			{
				Sprite.playTrack(4, false);
				this.exitUnlocked = true;
			}
			break;
		// Switches to the first other non-null player; with a single player, player stays the same
		// and the camera still returns to it.
		case 19:
			for (int i = 0; i < this.players.length; i++)
			{
				if ((this.players[i] != this.player) && (this.players[i] != null))
				{
					this.player = this.players[i];
					break;
				}
			}
			this.currentActor = this.player;
			break;
		// Levels 0, 13 and 14 change level at once through event 48, with a1 as the next level.
		// Elsewhere the exit needs exitUnlocked; then the bonus is added and the dialog opens, and
		// scoreAwarded guards only the stage increase. A locked exit shows message code 42.
		case 24:
			MainCanvas.keyState = 0;
			if ((level == 0) || (level == 13) || (level == 14))
			{
				handleEvent(this.player, 48, a1, 0);
			}
			else if (this.exitUnlocked)
			{
				if (!this.scoreAwarded)
				{
					this.scoreAwarded = true;
					stage += 1;
				}
				PlayerSprite.score += this.bonusCountdown;
				this.pendingLevel = a1;
				this.dialogOpen = true;
				this.inputEnabled = false;
			}
			else if (!this.exitUnlocked)
			{
				handleEvent(this.player, 2, 42, 0);
			}
			break;
		case 30:
		case 34:
		case 37:
		case 38:
		case 39:
		case 41:
		default:
			break;
		// Points the camera at the actor with id a1 and locks it until it arrives; an unknown id
		// changes nothing.
		case 42:
		{
			GameObject target = findActorById(a1);
			if (target != null)
			{
				this.cameraLocked = true;
				this.currentActor = target;
			}
			break;
		}
		case 43:
			this.currentActor = this.player;
			this.cameraLocked = true;
			break;
		// Only records the new level; the next updateGame sees loadPending and reloads through
		// initGame.
		case 48:
			Sprite.stopTrack(5);
			this.dialogOpen = false;
			previousLevel = level;
			level = a1;
			// The player character is saved so that loadLevel selects the same character in the next
			// level.
			savedPlayerType = this.player.character;
			this.loadPending = true;
			break;
		// The waiting check makes a second death during the reload delay count for nothing. Lives
		// must go negative for game over: a death with 1 life left starts a wait, and one with 0
		// left ends the game.
		case 45:
			if (!this.waiting)
			{
				Sprite.playTrack(1, false);
				PlayerSprite.lives -= 1;
				this.currentActor = actor;
				this.inputEnabled = false;
				actor.active = false;
				// Spawns the smoke puff (event 40) at the actor's feet as it dies.
				current.handleEvent(actor, 40, actor.x, actor.y + 1);
				if (PlayerSprite.lives < 0)
				{
					onGameOver();
				}
				else
				{
					startWaiting();
				}
			}
			break;
		case 49:
		{
			Sprite.playTrack(2, false);
			// The extra-life sprite floats above the actor by hitHeight, and its base is also kept
			// in fixed point (<< 10).
			Monster extraLife = new Monster(lifeSprites, actor.layer + 1, actor.x, actor.y + 1, 21);
			extraLife.baseY = (-actor.hitHeight);
			extraLife.baseYFixed = (extraLife.baseY << 10);
			extraLife.frameIndex = 0;
			extraLife.animated = false;
			// The next extra life comes after 28000 more points. updateGame checks the score >=
			// bonusTarget every tick.
			bonusTarget += 28000;
			PlayerSprite.lives += 1;
			break;
		}
		case 40:
		{
			new Monster(smokeFrames, actor.layer + 1, a1, a2 + 1, 19);
			break;
		}
		// The boss appears at the map's pixel centre and is added to items; its mode drives the
		// health bar in paintGame.
		case 46:
		{
			Monster boss = new Monster(bossFrames, 10, pixelWidth >> 1, pixelHeight >> 1, 22);
			items.add(boss);
			this.bossActor = boss;
			break;
		}
		// Replaces every a1 tile in the map with a2, scanning all cells.
		case 31:
			Sprite.playTrack(3, false);
			for (int x = 0; x < this.mapCols; x++)
			{
				for (int y = 0; y < this.mapRows; y++)
				{
					if (tileAt(x, y) == a1)
					{
						setTile(a2, x, y);
					}
				}
			}
			break;
		case 44:
			this.cameraLocked = false;
			break;
		// After 1500 ms updateGame fires event 24 with 14, which on levels 0, 13 and 14 moves to
		// level 14. The new sprite shows character frame 5.
		case 47:
		{
			Sprite.playTrack(1, false);
			this.timerStart = MainCanvas.frameTime;
			this.timerPending = true;
			this.inputEnabled = false;
			this.bossActor = null;
			Monster bubble = new Monster(characterFrames, 10, a1, a2, 16);
			bubble.frameIndex = 5;
			bubble.goalX = -1;
			bubble.goalY = 0;
			bubble.phase = 0;
			bubble.animated = false;
			break;
		}
		case 35:
			Sprite.playTrack(3, false);
			setTile(25, a1, a2);
			break;
		// With a1 of -1 a monster with ghostFrames appears at the actor and the trigger pass is
		// skipped; other values do nothing here.
		case 26:
			if (a1 == -1)
			{
				Monster trapped = new Monster(ghostFrames, 10, actor.x, actor.y, 4);
				trapped.goalX = -2;
				return;
			}
			break;
		case 27:
			this.inputEnabled = false;
			break;
		case 28:
			this.inputEnabled = true;
			break;
		// Of the actors in cell (a1, a2), kind 1 dies through event 45 and kinds 13 and 4 are
		// unregistered; the cell then becomes tile 26.
		case 36:
			Sprite.playTrack(3, false);
			for (int i = 0; i < actors.count; i++)
			{
				GameObject target = actors.items[i];
				if ((target.tileColumn == a1) && (target.tileRow == a2))
				{
					if (target.kind == 1)
					{
						handleEvent(target, 45, a1, a2);
					}
					else if ((target.kind == 13) || (target.kind == 4))
					{
						target.unregister();
					}
				}
			}
			setTile(26, a1, a2);
			break;
		}
		// After the event itself has been handled, every map trigger whose goalX equals this event
		// may fire its own event. Triggers can therefore chain, and a trigger for the same event
		// would recurse.
		for (int i = 0; i < triggers.count; i++)
		{
			Monster trigger = (Monster)triggers.items[i];
			// goalY names a target actor by actorId, and -1 means none. A target that is found has
			// its onCollide called; otherwise the trigger's event goes back through handleEvent.
			GameObject target = findActorById(trigger.goalY);
			if (trigger.goalY == -1)
			{
				target = null;
			}
			// Trigger fields come from type-5 map entries: goalX is the event listened for, phase
			// the event raised, x and y its arguments, and timer the condition value checked
			// below.
			if (trigger.goalX == eventId)
			{
				boolean shouldFire = true;
				switch (eventId)
				{
				case 10:
				case 11:
				{
					// Counts the switch tiles up to the given cell, column by column within each row.
					int waypointNumber = -1;
					// Counting starts at -1, so the first switch tile is number 0; with switches
					// at (2, 0), (5, 0) and (1, 3), an event at (1, 3) gives 2. Setting x and y to
					// the map size ends both loops after the target cell.
					for (int y = 0; y < this.mapRows; y++)
					{
						for (int x = 0; x < this.mapCols; x++)
						{
							int tile = tileAt(x, y);
							if ((tile == 15) || (tile == 16) || (tile == 43))
							{
								waypointNumber++;
							}
							if ((x == a1) && (y == a2))
							{
								x = this.mapCols;
								y = this.mapRows;
							}
						}
					}
					if (trigger.timer != waypointNumber)
					{
						shouldFire = false;
					}
					break;
				}
				case 2:
				case 8:
				case 18:
				case 23:
				case 29:
				case 33:
				case 44:
					// For these events timer names the actor id that must cause the event.
					if (actor.actorId != trigger.timer)
					{
						shouldFire = false;
					}
					break;
				case 13:
					if (actor.actorId == trigger.timer)
					{
						if (target != null)
						{
							if (trigger.phase == 14)
							{
								trigger.x = a1;
							}
							// For event 13 the target is always handled here and shouldFire is
							// cleared, so the generic dispatch below never runs twice. Action 14
							// first copies the event's a1 into the trigger's x.
							target.onCollide(actor, trigger.phase, trigger.x, trigger.y);
							shouldFire = false;
						}
					}
					else
					{
						shouldFire = false;
					}
					break;
				default:
					break;
				}
				if (shouldFire)
				{
					if (target == null)
					{
						handleEvent(actor, trigger.phase, trigger.x, trigger.y);
					}
					else
					{
						target.onCollide(target, trigger.phase, trigger.x, trigger.y);
					}
				}
			}
		}
	}

	/**
	 * Tests five points around each actor in otherActors except the player, at offsets (6, 6),
	 * (-6, 6), (-6, -6), (6, -6) and (0, 0), each turned into a cell with >> tileShift. An actor
	 * at (44, 66) covers cells (3, 4), (2, 4), (2, 3), (3, 3) and (2, 4).
	 */
	public boolean isOccupied(int x, int y)
	{
		for (int i = 0; i < otherActors.count; i++)
		{
			GameObject actor = otherActors.items[i];
			if (actor != this.player)
			{
				int addX = 6;
				int addY = 6;
				for (int j = 0; j < 5; j++)
				{
					int cellX = actor.x + addX >> tileShift;
					int cellY = actor.y + addY >> tileShift;
					if ((x == cellX) && (cellY == y))
					{
						return true;
					}
					switch (j)
					{
					case 0:
						addX = -addX;
						break;
					case 1:
						addY = -addY;
						break;
					case 2:
						addX = -addX;
						break;
					case 3:
						addX = (addY = 0);
					}
				}
			}
		}
		return false;
	}

	/**
	 * The cell must already have an entry: loadLevel creates one set to -1 for every tile-15 cell,
	 * and setCellOwner adds others.
	 */
	public int getCellOwner(int x, int y)
	{
		return ((Integer)this.cellOwners.get(new Integer(x << 8 | y))).intValue();
	}

	public void setCellOwner(int x, int y, GameObject owner)
	{
		int value = -1;
		if (owner != null)
		{
			value = owner.actorId;
		}
		// Stores the owner's actorId, or -1 when owner is null, under the key x << 8 | y. For
		// example, cell (3, 5) becomes 773; this is unique only while y stays below 256.
		this.cellOwners.put(new Integer(x << 8 | y), new Integer(value));
	}

	/**
	 * Linear search of actors; actors still waiting in newActors are not found.
	 */
	public GameObject findActorById(int id)
	{
		for (int i = 0; i < actors.count; i++)
		{
			if (actors.items[i].actorId == id)
			{
				return actors.items[i];
			}
		}
		return null;
	}

	/**
	 * The tileInfo column named by trigger holds an event number, 0 for none; column 4 of tile 12
	 * holds 3, so a call with 4 on a stone cell fires the push event.
	 */
	public void triggerTile(GameObject actor, int tx, int ty, int trigger)
	{
		int idx = tileAt(tx, ty);
		if (tileInfo[idx][trigger] != 0)
		{
			handleEvent(actor, tileInfo[idx][trigger], tx, ty);
		}
	}

	/**
	 * Writes outside the map are ignored, and the value is narrowed to a byte.
	 */
	public void setTile(int tile, int tx, int ty)
	{
		if ((tx >= 0) && (tx < this.mapCols) && (ty >= 0) && (ty < this.mapRows))
		{
			this.tiles[tx][ty] = (byte)tile;
		}
	}

	/**
	 * Off-map cells read as tile 2, so callers need no bounds checks; tile 2 has only flag 0x1
	 * set.
	 */
	public int tileAt(int tx, int ty)
	{
		if ((tx >= 0) && (tx < this.mapCols) && (ty >= 0) && (ty < this.mapRows))
		{
			return this.tiles[tx][ty];
		}
		return 2;
	}

	/**
	 * Returns the base tile that column 1 stores as tile plus one, so 32 gives 12 and 4 gives 0;
	 * tiles 18, 19, 22 and 23 keep their own number although column 1 is set for them.
	 */
	public int resolveTile(int tile)
	{
		if ((tile == 22) || (tile == 23) || (tile == 19) || (tile == 18))
		{
			return tile;
		}
		if (tileInfo[tile][1] != 0)
		{
			return tileInfo[tile][1] - 1;
		}
		return tile;
	}

	/**
	 * Reports event 1 to the actor when the cell is off the map or canStandOn returns true for its
	 * resolved tile; otherwise it does nothing.
	 */
	public void tryMoveActor(GameObject actor, int tx, int ty)
	{
		if ((tx < 0) || (tx >= this.mapCols) || (ty < 0) || (ty >= this.mapRows))
		{
			actor.onCollide(actor, 1, tx, ty);
			return;
		}
		int idx = resolveTile(tileAt(tx, ty));
		if (canStandOn(actor, tx, ty, idx))
		{
			actor.onCollide(actor, 1, tx, ty);
		}
	}

	/**
	 * True when both tests pass: flag 0x1 on this tile or 0x4 on the tile above, and then flag 0x8
	 * on this tile, or fitsActorAt with no 0x2 on the tile below. Tile 12 has the value 9, bits
	 * 0x1 and 0x8, so it always returns true.
	 */
	public boolean canStandOn(GameObject actor, int tx, int ty, int tile)
	{
		// An actor whose kind is 13 may always stand on tiles 20 and 21, before any flag checks.
		if ((actor.kind == 13) && ((tile == 21) || (tile == 20)))
		{
			return true;
		}
		boolean aligned = ((tileInfo[tile][0] & 0x1) != 0) || ((tileInfo[tileAt(tx, ty - 1)][0] & 0x4) != 0);
		if (!aligned)
		{
			return false;
		}
		if (((tileInfo[tile][0] & 0x8) != 0) || ((fitsActorAt(tile, actor, tx, ty)) && ((tileInfo[tileAt(tx, ty + 1)][0] & 0x2) == 0)))
		{
			return true;
		}
		return false;
	}

	/**
	 * Column 3 packs insets, the high nibble from the left edge and the low nibble from the right.
	 * 176 is 0xB0, giving x + 11 to x + 16, and 11 gives x to x + 5. The span reaches 2 pixels
	 * past the cell top and bottom, and 0 returns true with no overlap test.
	 */
	public boolean fitsActorAt(int tile, GameObject actor, int tx, int ty)
	{
		if (tileInfo[tile][3] == 0)
		{
			return true;
		}
		int x = tx << tileShift;
		int y = ty << tileShift;
		if (actor.overlapsRect(x + (tileInfo[tile][3] >> 4 & 0xF), x + (tileWidth - (tileInfo[tile][3] & 0xF)), y - 2, y + tileHeight + 2))
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads the map for the static level from resource1.pak, rebuilds tileInfo, creates objects
	 * from the entries and places the players. All values are big-endian: int columns, int rows,
	 * one array of rows bytes per column, an int count of record sizes and that many ints, an int
	 * entry count, then per entry a type byte and recordSizes[type] shorts whose first two are
	 * pixel x and y and whose last is the stage tag.
	 */
	public void loadLevel(int levelNumber)
		throws Exception
	{
		this.scoreAwarded = false;
		if (!cacheKept)
		{
			PlayerSprite.collectedIds = new Vector();
		}
		cacheKept = false;
		MainCanvas.loadResourceFile("/resource1.pak");
		this.dialogOpen = false;
		this.pendingLevel = -1;

		this.bonusCountdown = 10000;
		this.timerPending = false;
		this.exitUnlocked = false;
		this.bossActor = null;
		this.inputEnabled = true;
		String fileName = level + ".map";
		// The whole map file is copied into memory before the resource stream closes.
		DataInputStream src = new DataInputStream(new ByteArrayInputStream(MainCanvas.getResource(fileName)));
		MainCanvas.closeResourceStream();
		MainCanvas.releaseResources();
		this.mapCols = src.readInt();
		this.mapRows = src.readInt();
		this.pixelWidth = (this.mapCols * tileWidth);
		this.pixelHeight = (this.mapRows * tileHeight);
		this.tiles = new byte[this.mapCols][this.mapRows];
		for (int x = 0; x < this.mapCols; x++)
		{
			src.readFully(this.tiles[x]);
			for (int y = 0; y < this.mapRows; y++)
			{
				// Every tile-15 cell gets an unowned entry so getCellOwner can read it.
				if (tileAt(x, y) == 15)
				{
					this.cellOwners.put(new Integer(x << 8 | y), new Integer(-1));
				}
				// Tile 17 with tile 0, 1, 12, 15, 25, 26 or 27 above it becomes 36. The cell above
				// is already read because a whole column is read first, and row 0 sees tile 2,
				// which is not in the list.
				int neighbor = tileAt(x, y - 1);
				if ((tileAt(x, y) == 17) && ((neighbor == 0) || (neighbor == 12) || (neighbor == 1) || (neighbor == 15) || (neighbor == 25) || (neighbor == 26) || (neighbor == 27)))
				{
					setTile(36, x, y);
				}
			}
		}
		// Rebuilt on every load with one row per tile slot (48) and 11 columns, all zero before
		// the assignments below.
		this.tileInfo = new short[tileSprites.length][11];
		// In column 0, 1 sets 0x1 and 9 sets 0x1 and 0x8; the OR lines below add 0x10, 0x2 and 0x4
		// to existing values, so tile 22 ends at 0x15.
		this.tileInfo[47][0] = 1;
		this.tileInfo[2][0] = 1;
		this.tileInfo[3][0] = 1;
		this.tileInfo[13][0] = 1;
		this.tileInfo[14][0] = 1;
		this.tileInfo[17][0] = 1;
		this.tileInfo[5][0] = 1;
		this.tileInfo[6][0] = 1;
		this.tileInfo[8][0] = 1;
		this.tileInfo[9][0] = 1;
		this.tileInfo[12][0] = 9;
		this.tileInfo[23][0] = 1;
		this.tileInfo[22][0] = 1;
		this.tileInfo[18][0] = 1;
		this.tileInfo[19][0] = 1;
		this.tileInfo[24][0] = 1;
		this.tileInfo[27][0] = 1;
		this.tileInfo[28][0] = 1;
		this.tileInfo[29][0] = 1;
		this.tileInfo[30][0] = 1;
		this.tileInfo[26][0] = 1;
		this.tileInfo[32][0] = 9;
		this.tileInfo[33][0] = 9;
		this.tileInfo[34][0] = 9;
		this.tileInfo[35][0] = 9;
		this.tileInfo[37][0] = 9;
		this.tileInfo[41][0] = 1;
		this.tileInfo[40][0] = 1;
		this.tileInfo[39][0] = 1;
		this.tileInfo[38][0] = 1;
		this.tileInfo[43][0] = 1;
		this.tileInfo[44][0] = 1;
		this.tileInfo[15][0] = ((short)(this.tileInfo[15][0] | 0x10));
		this.tileInfo[0][0] = ((short)(this.tileInfo[0][0] | 0x10));
		this.tileInfo[1][0] = ((short)(this.tileInfo[1][0] | 0x10));
		this.tileInfo[4][0] = ((short)(this.tileInfo[4][0] | 0x10));
		this.tileInfo[7][0] = ((short)(this.tileInfo[7][0] | 0x10));
		this.tileInfo[10][0] = ((short)(this.tileInfo[10][0] | 0x10));
		this.tileInfo[22][0] = ((short)(this.tileInfo[22][0] | 0x10));
		this.tileInfo[23][0] = ((short)(this.tileInfo[23][0] | 0x10));
		this.tileInfo[18][0] = ((short)(this.tileInfo[18][0] | 0x10));
		this.tileInfo[19][0] = ((short)(this.tileInfo[19][0] | 0x10));
		this.tileInfo[36][0] = ((short)(this.tileInfo[36][0] | 0x10));
		this.tileInfo[25][0] = ((short)(this.tileInfo[25][0] | 0x10));
		this.tileInfo[13][0] = ((short)(this.tileInfo[13][0] | 0x2));
		this.tileInfo[14][0] = ((short)(this.tileInfo[14][0] | 0x2));
		this.tileInfo[4][0] = ((short)(this.tileInfo[4][0] | 0x4));
		this.tileInfo[23][0] = ((short)(this.tileInfo[23][0] | 0x4));
		this.tileInfo[22][0] = ((short)(this.tileInfo[22][0] | 0x4));
		// Column 3 insets for fitsActorAt.
		this.tileInfo[5][3] = 176;
		this.tileInfo[6][3] = 176;
		this.tileInfo[7][3] = 176;
		this.tileInfo[23][3] = 176;
		this.tileInfo[19][3] = 176;
		this.tileInfo[8][3] = 11;
		this.tileInfo[9][3] = 11;
		this.tileInfo[10][3] = 11;
		this.tileInfo[22][3] = 11;
		this.tileInfo[18][3] = 11;
		// Column 1 stores the base tile plus one, drawn under the tile in pass 0: 1 means tile 0
		// and 13 means tile 12.
		this.tileInfo[4][1] = 1;
		this.tileInfo[7][1] = 1;
		this.tileInfo[10][1] = 1;
		this.tileInfo[18][1] = 1;
		this.tileInfo[19][1] = 1;
		this.tileInfo[20][1] = 1;
		this.tileInfo[21][1] = 1;
		this.tileInfo[32][1] = 13;
		this.tileInfo[34][1] = 13;
		this.tileInfo[33][1] = 13;
		this.tileInfo[37][1] = 13;
		this.tileInfo[38][1] = 13;
		this.tileInfo[39][1] = 13;
		this.tileInfo[22][1] = 1;
		this.tileInfo[23][1] = 1;
		this.tileInfo[41][1] = 13;
		this.tileInfo[40][1] = 13;
		// Column 2 set to 1 draws the tile in pass 1, over the sprites.
		this.tileInfo[4][2] = 1;
		this.tileInfo[7][2] = 1;
		this.tileInfo[10][2] = 1;
		this.tileInfo[17][2] = 1;
		this.tileInfo[18][2] = 1;
		this.tileInfo[19][2] = 1;
		this.tileInfo[36][2] = 1;
		this.tileInfo[37][2] = 1;
		this.tileInfo[32][2] = 1;
		this.tileInfo[34][2] = 1;
		this.tileInfo[33][2] = 1;
		this.tileInfo[22][2] = 1;
		this.tileInfo[23][2] = 1;
		this.tileInfo[39][2] = 1;
		this.tileInfo[38][2] = 1;
		this.tileInfo[41][2] = 1;
		this.tileInfo[40][2] = 1;
		// Column 7 is the tile height minus the image height, negative for images taller than the
		// tile, and moves them up when drawn.
		this.tileInfo[12][7] = ((short)(tileHeight - tileSprites[12].height));
		this.tileInfo[35][7] = ((short)(tileHeight - tileSprites[35].height));
		this.tileInfo[43][7] = ((short)(tileHeight - tileSprites[12].height));
		this.tileInfo[44][7] = ((short)(tileHeight - tileSprites[12].height));
		// Column 8 marks cells whose stone top drawTileTops redraws over actors.
		this.tileInfo[12][8] = 1;
		this.tileInfo[35][8] = 1;
		this.tileInfo[37][8] = 1;
		this.tileInfo[32][8] = 1;
		this.tileInfo[33][8] = 1;
		this.tileInfo[34][8] = 1;
		this.tileInfo[38][8] = 1;
		this.tileInfo[39][8] = 1;
		this.tileInfo[41][8] = 1;
		this.tileInfo[40][8] = 1;
		this.tileInfo[43][8] = 1;
		this.tileInfo[44][8] = 1;
		// Column 6 is the tile after event 4, so 0 becomes 12 and 4 becomes 32; column 5 below
		// maps back, 32 to 4.
		this.tileInfo[0][6] = 12;
		this.tileInfo[1][6] = 35;
		this.tileInfo[36][6] = 37;
		this.tileInfo[4][6] = 32;
		this.tileInfo[7][6] = 33;
		this.tileInfo[10][6] = 34;
		this.tileInfo[22][6] = 38;
		this.tileInfo[23][6] = 39;
		this.tileInfo[18][6] = 40;
		this.tileInfo[19][6] = 41;
		this.tileInfo[15][6] = 43;
		this.tileInfo[16][6] = 43;
		this.tileInfo[25][6] = 44;
		this.tileInfo[35][5] = 1;
		this.tileInfo[37][5] = 36;
		this.tileInfo[32][5] = 4;
		this.tileInfo[33][5] = 7;
		this.tileInfo[34][5] = 10;
		this.tileInfo[38][5] = 22;
		this.tileInfo[39][5] = 23;
		this.tileInfo[43][5] = 15;
		this.tileInfo[44][5] = 25;
		// Columns 9 and 10 hold event numbers for triggerTile: tile 16 gives 11 and tile 15 gives
		// 10.
		this.tileInfo[15][10] = 10;
		this.tileInfo[16][9] = 11;
		// Column 4 gives event 3, the push, on every block tile.
		this.tileInfo[35][4] = 3;
		this.tileInfo[37][4] = 3;
		this.tileInfo[12][4] = 3;
		this.tileInfo[32][4] = 3;
		this.tileInfo[33][4] = 3;
		this.tileInfo[34][4] = 3;
		this.tileInfo[38][4] = 3;
		this.tileInfo[39][4] = 3;
		this.tileInfo[43][4] = 3;
		this.tileInfo[44][4] = 3;
		int numRecordSizes = src.readInt();
		int[] recordSizes = new int[numRecordSizes];
		for (int i = 0; i < numRecordSizes; i++)
		{
			recordSizes[i] = src.readInt();
		}
		// Both counts are rebuilt by the entries below.
		Monster.pedestalCount = 0;
		Monster.litCount = 0;
		int numEntries = src.readInt();
		// The entry index i becomes actorId, so ids stay the same each time the same map loads.
		for (int i = 0; i < numEntries; i++)
		{
			byte type = src.readByte();
			short[] fields = new short[recordSizes[type]];
			for (int j = 0; j < fields.length; j++)
			{
				fields[j] = src.readShort();
			}
			// Entries tagged with stage 0 appear in every stage.
			if ((fields[(fields.length - 1)] == 0) || (fields[(fields.length - 1)] == stage))
			{
				// absX 37 gives tileX 2 and centeredX 40.
				int absX = fields[0];
				int absY = fields[1];
				int tileX = absX >> tileShift;
				int tileY = absY >> tileShift;
				int centeredX = (tileX << tileShift) + (tileWidth >> 1);
				int centeredY = (tileY << tileShift) + (tileHeight >> 1);
				// flags marks objects that replace their cell: 1 turns tile 1 into 46, tile 0 into
				// 45 and any other tile into 0, 2 always gives 47, and -1 leaves the cell.
				int flags = -1;
				Monster pickup = null;
				switch (type)
				{
				case 0:
					// fields[2] of -1 makes a snack, skipped when its entry index is in
					// collectedIds; any other value makes a key whose frame is fields[2].
					if (fields[2] == -1)
					{
						boolean available = true;
						for (int j = 0; j < PlayerSprite.collectedIds.size(); j++)
						{
							if (i == ((Integer)PlayerSprite.collectedIds.elementAt(j)).intValue())
							{
								available = false;
							}
						}
						if (available)
						{
							pickup = new Monster(snackSprites, 10, centeredX, centeredY, 24);
							items.add(pickup);
							pickup.frameIndex = 0;
							pickup.actorId = i;
							pickup.animated = false;
							flags = 1;
						}
					}
					else
					{
						pickup = new Monster(keySprites, 10, centeredX, centeredY, 3);
						pickup.goalX = fields[2];
						pickup.frameIndex = pickup.goalX;
						pickup.actorId = i;
						pickup.animated = false;
						flags = 1;
					}
					break;
				case 1:
					pickup = new Monster(ghostFrames, 10, absX / tileWidth * tileWidth + (tileWidth >> 1), absY / tileHeight * tileHeight + (tileHeight >> 1), 4);
					pickup.actorId = i;
					pickup.goalX = fields[2];
					pickup.mode = fields[3];
					items.add(pickup);
					break;
				case 2:
					pickup = new Monster(lightSprites, 10, centeredX, centeredY, 5);
					pickup.actorId = i;
					pickup.animated = false;
					pickup.goalY = fields[2];
					// A pedestal marked 1 in fields[3] gets event 8 straight away.
					if (fields[3] == 1)
					{
						pickup.onCollide(null, 8, 0, 0);
					}
					Monster.pedestalCount += 1;
					items.add(pickup);
					pickups.add(pickup);
					flags = 1;
					break;
				case 3:
					// Matches appear only while PlayerSprite.collected is empty.
					if (PlayerSprite.collected.size() == 0)
					{
						pickup = new Monster(matchSprites, 10, centeredX, centeredY, 7);
						pickup.actorId = i;
						pickup.animated = false;
						flags = 1;
					}
					break;
				case 4:
					int doorY = absY / tileHeight * tileHeight + 10;
					pickup = new Monster(doorFrames, 10, absX + (doorFrames[0].width >> 1), doorY + doorFrames[0].height, 8);
					pickup.actorId = i;
					items.add(pickup);
					pickup.animated = false;
					pickup.goalX = fields[2];
					// goalY is matched against previousLevel to place arriving players.
					pickup.frameIndex = (pickup.goalX % 4);
					pickup.goalY = fields[3];
					break;
				case 5:
					pickup = new Monster(doorFrames, 10, 0, 0, 9);
					pickup.actorId = i;
					int triggerX = fields[2];
					int triggerY = fields[3];
					int action = fields[4];
					int p1 = fields[5];
					int p2 = fields[6];
					int p3 = fields[7];
					// Fields 2 to 7 become the listened event, the target id, the raised event,
					// the arguments x and y, and the condition value read by handleEvent's trigger
					// pass.
					pickup.goalX = triggerX;
					pickup.goalY = triggerY;
					pickup.phase = action;
					pickup.timer = p3;
					pickup.x = p1;
					pickup.y = p2;
					triggers.add(pickup);
					break;
				case 6:
					// Snapped to the tile grid by integer division of its centre and bottom.
					pickup = new Monster(platformFrames, 10, (absX + (platformFrames[0].width >> 1)) / tileWidth * tileWidth, (absY + platformFrames[0].height) / tileWidth * tileWidth, 10);
					pickup.actorId = i;
					pickup.animated = false;
					pickup.goalX = fields[2];
					decor.add(pickup);
					break;
				case 7:
					short[] waypoint = new short[4];
					int waypointId = fields[2];
					int isAbsolute = fields[3];
					// isAbsolute 0 stores the cell, and any other value the pixel position.
					if (isAbsolute == 0)
					{
						waypoint[0] = ((short)(absX / tileWidth));
						waypoint[1] = ((short)(absY / tileHeight));
					}
					else
					{
						waypoint[0] = ((short)absX);
						waypoint[1] = ((short)absY);
					}
					waypoint[2] = ((short)waypointId);
					waypoint[3] = ((short)isAbsolute);
					Vector existingList = null;
					// A missing list makes elementAt throw and is then created; insertElementAt
					// needs the id to be at most the list count, so ids must first appear in
					// ascending order from 0.
					try
					{
						existingList = (Vector)this.waypointLists.elementAt(waypointId);
					}
					catch (Exception localException2)
					{
					}
					if (existingList == null)
					{
						existingList = new Vector();
						this.waypointLists.insertElementAt(existingList, waypointId);
					}
					existingList.addElement(waypoint);
					break;
				case 8:
					pickup = new Monster(leverFrames, 10, centeredX, centeredY, 11);
					pickup.actorId = i;
					pickup.animated = false;
					items.add(pickup);
					flags = 1;
					break;
				case 9:
					pickup = new Monster(chestFrames, 10, centeredX, centeredY + 4, 12);
					pickup.actorId = i;
					pickup.animated = false;
					pickup.goalX = fields[2];
					items.add(pickup);
					flags = 2;
					break;
				case 10:
					pickup = new Monster(armourFrames, 10, absX + (armourFrames[0].width >> 1), absY + armourFrames[0].height, 13);
					items.add(pickup);
					pickup.goalX = fields[2];
					// Directions 1 to 4 select animations 3 to 6.
					pickup.direction = fields[3];
					switch (pickup.direction)
					{
					case 1:
						pickup.setAnimation(3);
						break;
					case 2:
						pickup.setAnimation(4);
						break;
					case 3:
						pickup.setAnimation(5);
						break;
					case 4:
						pickup.setAnimation(6);
					}
					pickup.actorId = i;
					break;
				case 11:
					pickup = new Monster(vaseFrames, 10, centeredX, centeredY, 14);
					pickup.y += 4;
					// yFixed mirrors y in fixed point (<< 10) and is updated along with it.
					pickup.yFixed = (pickup.y << 10);
					pickup.goalX = fields[2];
					pickup.animated = false;
					items.add(pickup);
					flags = 1;
					break;
				case 12:
					int character = fields[2];
					// character must be 0 or 1, the sizes of players and playerFrames.
					this.players[character] = new PlayerSprite(playerFrames[character], 10, absX, absY, character);
					this.players[character].actorId = i;
					break;
				case 13:
					Monster thought = new Monster(characterFrames, 10, centeredX, centeredY, 16);
					thought.frameIndex = fields[2];
					thought.actorId = i;
					thought.goalX = fields[3];
					thought.goalY = fields[4];
					thought.phase = fields[5];
					thought.animated = false;
					flags = 1;
					items.add(thought);
					break;
				case 14:
					pickup = new Monster(characterFrames, 10, absX, absY, 17);
					pickup.actorId = i;
					pickup.hitWidth = fields[2];
					pickup.hitBottom = fields[3];
					pickup.goalX = fields[4];
					pickup.goalY = fields[5];
					pickup.drawOffsetX = 0;
					pickup.drawOffsetY = 0;
					// Inactive and with no draw offset; fields 2 and 3 set its hit box.
					pickup.active = false;
					items.add(pickup);
					break;
				case 15:
					// Kind 18, whose event 13 unlocks the exit.
					GameObject clue = new Monster(clueFrames, 10, absX, absY, 18);
					clue.actorId = i;
					items.add(clue);
					flags = 1;
				}
				if (flags != -1)
				{
					// A chest on tile 0 leaves 47, and a lever on tile 13 leaves 0.
					int tile = tileAt(tileX, tileY);
					int replacement = 0;
					switch (tile)
					{
					case 1:
						replacement = 46;
						break;
					case 0:
						replacement = 45;
					}
					if (flags == 2)
					{
						replacement = 47;
					}
					setTile(replacement, tileX, tileY);
				}
			}
		}
		// Absolute lists get their middle points appended in reverse so the path runs back: A, B,
		// C, D becomes A, B, C, D, C, B, while waypointCounts keeps 4.
		this.waypointCounts = new int[this.waypointLists.size()];
		for (int i = 0; i < this.waypointLists.size(); i++)
		{
			Vector waypointList = (Vector)this.waypointLists.elementAt(i);
			this.waypointCounts[i] = waypointList.size();
			short[] first = (short[])waypointList.elementAt(0);
			if (first[3] == 1)
			{
				for (int j = waypointList.size() - 2; j > 0; j--)
				{
					waypointList.addElement(waypointList.elementAt(j));
				}
			}
		}
		// Both player slots must be filled by type-12 entries, since each one is dereferenced
		// here.
		for (int i = 0; i < this.players.length; i++)
		{
			if (this.players[i].character == savedPlayerType)
			{
				this.player = this.players[i];
			}
		}
		for (int i = 0; i < items.count; i++)
		{
			Monster item = (Monster)items.items[i];
			// Players arrive at the door whose goalY is the level just left: player 0 seven pixels
			// below its position, player 1 one pixel left and two below.
			if ((item.kind == 8) && (previousLevel == item.goalY))
			{
				this.players[0].x = item.x;
				this.players[0].y = (item.y + 7);
				this.players[0].xFixed = (this.players[0].x << 10);
				this.players[0].yFixed = (this.players[0].y << 10);
				this.players[1].x = (item.x - 1);
				this.players[1].y = (item.y + 2);
				this.players[1].xFixed = (this.players[0].x << 10);
				this.players[1].yFixed = (this.players[0].y << 10);
				break;
			}
		}
		this.currentActor = this.player;
		this.pauseStart = -1L;
		// The camera snaps to the player, pending actors join the lists, then event 30 lets
		// level-start triggers run.
		centerCamera(this.currentActor, true);
		commitActors();
		// Event 30 has no handler of its own and exists so that level-start triggers can fire.
		handleEvent(this.player, 30, 0, 0);
		MainCanvas.closeResourceStream();
		Sprite.playTrack(5, true);
		MainCanvas.paused = false;
	}

	/**
	 * The read index wraps both ways: with 6 points, index 7 and index -7 both give point 1.
	 */
	public short[] getWaypoint(int listId, int readIndex)
	{
		Vector waypointList = (Vector)this.waypointLists.elementAt(listId);
		return (short[])waypointList.elementAt(Math.abs(readIndex) % waypointList.size());
	}

	/**
	 * Replaces every static actor list, the canvas sprite list, messages and waypoint lists with
	 * new empty ones; sprite caches and tileInfo stay.
	 */
	public void resetState()
	{
		this.currentActor = null;
		this.scanActor = null;
		this.scanOther = null;
		this.bossActor = null;
		otherActors = new SpriteList();
		sortedActors = new SpriteList();
		items = new SpriteList();
		pickups = new SpriteList();
		triggers = new SpriteList();
		decor = new SpriteList();
		MainCanvas.spriteList = new SpriteList();
		actors = new SpriteList();
		newActors = new SpriteList();
		deadActors = new SpriteList();
		queuedActors = new SpriteList();
		this.messages = new Vector();
		this.waypointLists = new Vector();
	}

	/**
	 * Stops the level music and starts the 1500 ms death delay, timed from frameTime.
	 */
	public void startWaiting()
	{
		Sprite.stopTrack(5);
		MainCanvas.keyState = 0;
		this.waiting = true;
		this.waitStart = MainCanvas.frameTime;
	}

	/**
	 * The first character is the portrait digit: 0 picks the current character's portrait (0 or 1)
	 * and n picks n - 1; the text starts at index 2. Lines wrap to the screen width minus 32 and
	 * two gaps, 140 pixels on a 176-pixel screen, and a page holds (80 - 4) / font height lines, 6
	 * for a 12-pixel font.
	 */
	public void wrapMessage()
	{
		this.lineOffset = 0;
		if (this.messages.size() <= 0)
		{
			return;
		}
		String message = (String)this.messages.elementAt(0);
		this.portraitIndex = Integer.parseInt(message.substring(0, 1));
		if (this.portraitIndex == 0)
		{
			this.portraitIndex = (this.player.character == 0 ? 0 : 1);
		}
		else
		{
			this.portraitIndex -= 1;
		}
		message = message.substring(2, message.length());
		int textGap = 2;
		this.wrappedLines = MainCanvas.wrapText(message, MainCanvas.screenWidth - 32 - textGap * 2, MainCanvas.smallFont);
		this.linesPerPage = ((80 - textGap * 2) / MainCanvas.smallFont.getHeight());
		this.lineOffset = 0;
		this.lineCount = this.wrappedLines.length;
	}

	/**
	 * Keys are cleared even when messages are off, and messages are dropped unless
	 * MainCanvas.setFlags[2] is set or the level is 14. Text is split at each separator and only
	 * parts followed by one are queued, so a message needs a trailing separator; the search
	 * resumes one character after each match.
	 */
	public void queueMessage(String text)
	{
		MainCanvas.keyState = 0;
		MainCanvas.keyPressedState = 0;
		if ((!MainCanvas.setFlags[2]) && (level != 14))
		{
			return;
		}
		String separator = GameMidlet.getText(47);
		int start = 0;
		int index = text.indexOf(separator);
		while (index != -1)
		{
			this.messages.addElement(text.substring(start, index));
			start = index + 1;
			index = text.indexOf(separator, start);
		}

		wrapMessage();
	}

	public void scrollMessage()
	{
		this.lineOffset += this.linesPerPage;
		if (this.lineOffset >= this.lineCount)
		{
			this.messages.removeElementAt(0);
			wrapMessage();
		}
	}

	/**
	 * Draws text with glyph sprites that are all as wide as glyph 0, shifting the start as
	 * Graphics anchors do. '12:05' centred at x = 88 with 6-pixel glyphs starts at 88 - 15 = 73.
	 * Characters without a glyph still take one width.
	 */
	public static void drawDigitString(Graphics g, Sprite[] glyphs, String text, int x, int y, int anchor)
	{
		char[] chars = text.toCharArray();
		int width = chars.length;
		int charWidth = glyphs[0].width;
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= glyphs[0].height >> 1;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= glyphs[0].height;
		}
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= (width * charWidth >> 1);
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= chars.length * charWidth;
		}
		for (int i = 0; i < width; i++)
		{
			int frame = 0;
			char ch = chars[i];
			if ((ch > '/') && (ch < ':'))
			{
				frame = ch - '0';
			}
			else if (ch == ':')
			{
				frame = 11;
			}
			else if (ch == '/')
			{
				frame = 10;
			}
			else if (ch == '-')
			{
				frame = 12;
			}
			else
			{
				if (ch != ' ')
				{
					x += charWidth;
					continue;
				}
				frame = -1;
			}
			// A space has no glyph and only advances the pen.
			if (frame >= 0)
			{
				glyphs[frame].draw(g, x, y);
			}
			x += charWidth;
		}
	}

	/**
	 * Sizes the visible tile window, then resets the lists, saves or restores the game, and loads
	 * the sprites and the level. A 176 by 208 screen gives 11 columns with no extra and 208 / 16 +
	 * 0 + 1 = 14 rows.
	 */
	public void initGame()
	{
		MainCanvas.keyState = 0;
		try
		{
			if (this.screenWidth % tileWidth != 0)
			{
				extraCols = 1;
			}
			if (this.screenHeight % tileHeight != 0)
			{
				extraRows = 1;
			}
			this.visibleCols = (this.screenWidth / tileWidth + extraCols);
			this.visibleRows = (this.screenHeight / tileWidth + extraRows + 1);
			game.mainMenu.addCommand(game.backCommand);
			resetState();
			if (restartPending)
			{
				restartPending = false;
				MainCanvas.loadGame();
			}
			else if (!cacheKept)
			{
				MainCanvas.saveGame();
			}
			// Both menu entries are inserted only when absent, so repeated level loads add them
			// once.
			MainCanvas.insertIfAbsent(game.mainMenu, GameMidlet.getText(51), 0);
			game.hasSavedGame = true;
			MainCanvas.insertIfAbsent(game.mainMenu, GameMidlet.getText(50), 1);
			bossFrames = null;
			starFrames = null;
			MainCanvas.loadResourceFile("/resource0.pak");
			loadSprites();
			loadLevel(level);
			MainCanvas.releaseResources();
		}
		catch (Exception localException)
		{
		}
	}

	/**
	 * One state-3 tick. The checks run in order and most end the tick early: loading, switching
	 * screens, the death delay, game over, pause handling, the level-complete dialog and the menu
	 * key. Only after these do messages, actors, the timer, the camera, commits, sorting and
	 * painting run.
	 */
	public void updateGame()
	{
		if ((MainCanvas.visible) && (MainCanvas.frameCounter < 0))
		{
			MainCanvas.visible = false;
			Sprite.playTrack(5, true);
		}
		// Repaints first so the loading screen shows during the blocking load; the level plays
		// from the next tick.
		if (this.loadPending)
		{
			game.repaint();
			game.serviceRepaints();
			try
			{
				Thread.sleep(100L);
			}
			catch (Exception localException1)
			{
			}
			initGame();
			this.switching = false;
			this.loadPending = false;
			return;
		}
		if (this.switching)
		{
			game.repaint();
			game.serviceRepaints();
			resetState();
			MainCanvas.gameEngine = new GameScreen(2);
			game.repaint();
			game.serviceRepaints();
			return;
		}
		if ((this.waiting) && (MainCanvas.frameTime - this.waitStart >= 1500L))
		{
			this.loadPending = true;
			this.waiting = false;
			return;
		}
		// Runs once, 1500 ms after game over: a score that ranks opens name entry, otherwise the
		// main menu returns.
		if ((!this.exitPrompted) && (this.gameOver) && (MainCanvas.frameTime - this.gameOverTime >= 1500L))
		{
			this.exitPrompted = true;
			int rank = game.addHighScore("", PlayerSprite.score, false);
			if (rank != -1)
			{
				game.showNameEntry(rank, PlayerSprite.score);
				return;
			}
			game.display.setCurrent(game.mainMenu);
			return;
		}
		// The pause key toggles MainCanvas.paused only with no overlay open, and the next check
		// forces it off while any overlay is open.
		if ((!this.dialogOpen) && (!this.gameOver) && (!this.waiting) && (!this.paused) && ((MainCanvas.keyState & 0x1000) != 0))
		{
			MainCanvas.keyState = 0;
			MainCanvas.paused = (!MainCanvas.paused);
		}
		if ((this.dialogOpen) || (this.gameOver) || (this.waiting) || (this.paused))
		{
			MainCanvas.paused = false;
		}
		if ((MainCanvas.paused) || (this.paused))
		{
			// Any key ends the level-start pause.
			if ((this.paused) && (MainCanvas.keyState != 0))
			{
				MainCanvas.keyState = 0;
				this.paused = false;
				this.pauseStart = MainCanvas.frameTime;
			}
			if (game.isShown())
			{
				game.repaint();
				game.serviceRepaints();
			}
			return;
		}
		if (this.dialogOpen)
		{
			if (MainCanvas.keyState != 0)
			{
				handleEvent(this.player, 48, this.pendingLevel, 0);
			}
			return;
		}
		if ((!this.gameOver) && ((MainCanvas.keyState & 0x40) != 0))
		{
			MainCanvas.keyState = 0;
			game.display.setCurrent(game.mainMenu);
			return;
		}
		if ((!this.gameOver) && ((MainCanvas.keyState & 0x10000) != 0))
		{
			MainCanvas.keyState = 0;
			this.hudVisible = (!this.hudVisible);
		}
		// pauseStart is -1 only after loadLevel, so the start pause opens once per level, except
		// on levels 0 and 14.
		if ((!this.paused) && (this.pauseStart == -1L) && (level != 0) && (level != 14))
		{
			this.pauseStart = MainCanvas.frameTime;
			this.paused = true;
		}
		// While a message shows, key bit 0x20 turns the page and 0x8000 drops every queued
		// message.
		if (this.messages.size() > 0)
		{
			if ((MainCanvas.keyPressedState & 0x20) != 0)
			{
				MainCanvas.keyState = 0;
				MainCanvas.keyPressedState = 0;
				scrollMessage();
			}
			else if ((MainCanvas.keyPressedState & 0x8000) != 0)
			{
				MainCanvas.keyState = 0;
				MainCanvas.keyPressedState = 0;
				this.messages = new Vector();
			}
		}
		else if ((!this.gameOver) && (level == 14) && (this.frameCount > 50))
		{
			// On level 14 the game ends after 50 ticks with no message: lives become 0, and event
			// 45 takes them below zero.
			PlayerSprite.lives = 0;
			handleEvent(this.player, 45, this.player.x, this.player.y);
		}
		this.frameCount += 1;
		int actorCount = actors.count;
		// Actors, the bonus countdown and the extra-life check run on the first tick and otherwise
		// only while no message is queued, so an open message freezes the level.
		if ((this.frameCount == 1) || (current.messages.size() == 0))
		{
			if (PlayerSprite.score >= bonusTarget)
			{
				handleEvent(this.player, 49, 0, 0);
			}
			if (this.bonusCountdown > 0)
			{
				this.bonusCountdown -= 1;
			}
			for (int i = 0; i < actorCount; i++)
			{
				GameObject actor = actors.items[i];
				actor.onTick(actor.getKeyState());
			}
		}
		if ((this.timerPending) && (MainCanvas.frameTime - this.timerStart >= 1500L))
		{
			this.timerPending = false;
			handleEvent(this.player, 24, 14, 0);
		}
		// The camera follows this tick's positions, commits apply changes the ticks made, and the
		// depth sort then sees the final sprite list before painting.
		centerCamera(this.currentActor, false);
		commitActors();
		sortActorsByDepth();
		game.repaint();
		game.serviceRepaints();
	}

	/**
	 * Insertion sort of the canvas sprite list by y: each on-screen sprite goes before the first
	 * already placed sprite with a larger y, and off-screen sprites are appended. Sprites with
	 * equal y keep their order. The cost grows with the square of the sprite count.
	 */
	public void sortActorsByDepth()
	{
		sortedActors.clear();
		for (int i = 0; i < MainCanvas.spriteList.count; i++)
		{
			this.scanActor = MainCanvas.spriteList.items[i];
			if (!this.scanActor.isOnScreen(this.cameraX, this.cameraY))
			{
				sortedActors.add(this.scanActor);
			}
			else
			{
				for (int k = 0; ; k++)
				{
					if (k >= sortedActors.count)
					{
						sortedActors.add(this.scanActor);
						break;
					}
					this.scanOther = sortedActors.items[k];
					if (this.scanActor.y < this.scanOther.y)
					{
						sortedActors.insert(this.scanActor, k);
						break;
					}
				}

			}
		}
		sortedActors.copyTo(MainCanvas.spriteList);
	}

	/**
	 * Draws the visible cells for one pass: pass 0 draws each cell's base tile from column 1 plus
	 * the tiles whose column 2 is 0, and pass 1 draws the tiles whose column 2 is 1, over the
	 * sprites.
	 */
	private void drawTiles(Graphics g, int pass)
	{
		// cameraX and cameraY are zero or negative offsets, so negating them gives the first
		// visible pixel. On a map smaller than the screen the camera is the positive centring
		// offset, and the first row or column is drawn right there, in line with the sprites.
		this.firstCol = Math.max(0, -this.cameraX >> tileShift);
		this.firstRow = Math.max(0, -this.cameraY >> tileShift);
		this.lastCol = Math.min(this.mapCols - 1, this.firstCol + this.visibleCols);
		this.lastRow = Math.min(this.mapRows - 1, this.firstRow + this.visibleRows);
		// Java's remainder keeps the sign, so cameraX -37 gives first column 2 and startX -5,
		// drawing that column five pixels past the left edge.
		this.startX = (this.cameraX % tileWidth + this.mapOffsetX);
		this.drawY = (this.cameraY % tileHeight + this.mapOffsetY);
		if (this.screenWidth > this.pixelWidth)
		{
			this.startX = (this.cameraX + this.mapOffsetX);
		}
		if (this.screenHeight > this.pixelHeight)
		{
			this.drawY = (this.cameraY + this.mapOffsetY);
		}
		for (int row = this.firstRow; row <= this.lastRow; row++)
		{
			this.drawX = this.startX;
			for (int col = this.firstCol; col <= this.lastCol; col++)
			{
				byte tileIndex = this.tiles[col][row];
				if ((tileIndex >= 0) && (tileIndex != 24) && (tileIndex != 42))
				{
					if ((pass == 0) && (tileInfo[tileIndex][1] != 0))
					{
						tileSprites[(tileInfo[tileIndex][1] - 1)].draw(g, this.drawX, this.drawY + tileInfo[(tileInfo[tileIndex][1] - 1)][7]);
					}
					if (pass == tileInfo[tileIndex][2])
					{
						// Two neighbouring cells of tile 0 or 1 draw as one wide image, and the
						// right cell is skipped.
						if ((tileIndex < 2) && (tileAt(col + 1, row) == tileIndex))
						{
							bigSprites[tileIndex].draw(g, this.drawX, this.drawY);
							this.drawX += tileWidth;
							col++;
						}
						else
						{
							tileSprites[tileIndex].draw(g, this.drawX, this.drawY + tileInfo[tileIndex][7]);
						}
					}
				}
				this.drawX += tileWidth;
			}
			this.drawY += tileHeight;
		}
	}

	/**
	 * Redraws the part of the stone image that rises above its cell, clipped from the image top
	 * down to the cell top, for the cells under the actor's left edge, centre and right edge. The
	 * row is the one whose top is at or just below the actor's y: y 80 gives row 5 and y 81 gives
	 * row 6. x and y are the camera offsets, and the clip returns to the full screen after each
	 * draw.
	 */
	public void drawTileTops(Graphics g, GameObject actor, int x, int y)
	{
		int leftCol = actor.x - (actor.hitWidth >> 1) >> tileShift;
		int rightCol = actor.x + (actor.hitWidth >> 1) >> tileShift;
		int centreCol = actor.x >> tileShift;
		int tileY = (actor.y - 1 >> tileShift) + 1;
		int leftTile = tileAt(leftCol, tileY);
		int centreTile = tileAt(centreCol, tileY);
		int rightTile = tileAt(rightCol, tileY);
		if (tileInfo[centreTile][8] != 0)
		{
			int ox = (centreCol << tileShift) + x;
			int oy = (tileY << tileShift) + y + tileInfo[12][7];
			g.setClip(ox, oy, tileSprites[12].width, -tileInfo[12][7]);
			tileSprites[12].draw(g, ox, oy);
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
		}
		if ((leftCol != centreCol) && (tileInfo[leftTile][8] != 0))
		{
			int ox = (leftCol << tileShift) + x;
			int oy = (tileY << tileShift) + y + tileInfo[12][7];
			g.setClip(ox, oy, tileSprites[12].width, -tileInfo[12][7]);
			tileSprites[12].draw(g, ox, oy);
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
		}
		if ((rightCol != centreCol) && (tileInfo[rightTile][8] != 0))
		{
			int ox = (rightCol << tileShift) + x;
			int oy = (tileY << tileShift) + y + tileInfo[12][7];
			g.setClip(ox, oy, tileSprites[12].width, -tileInfo[12][7]);
			tileSprites[12].draw(g, ox, oy);
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
		}
	}

	/**
	 * Computes the offset that centres target, clamped to the map edges, then snaps to it or moves
	 * 8 pixels per call toward it. With a 176-pixel screen and a 320-pixel map, target x 100 gives
	 * -12 and target x 300 clamps to -144. A map narrower than the screen pins the camera to the
	 * centring offset, and the vertical goal uses the middle of the hit height.
	 */
	public void centerCamera(GameObject target, boolean snap)
	{
		int minX = this.screenWidth - this.pixelWidth;
		int minY = this.screenHeight - this.pixelHeight;
		if (this.screenWidth > this.pixelWidth)
		{
			minX -= (this.screenWidth - this.pixelWidth >> 1);
		}
		if (this.screenHeight > this.pixelHeight)
		{
			minY -= (this.screenHeight - this.pixelHeight >> 1);
		}
		this.cameraMinX = Math.max(minX, Math.min(0, (this.screenWidth >> 1) - target.x));
		this.cameraMinY = Math.max(minY, Math.min(0, (this.screenHeight >> 1) - (target.y - (target.hitHeight >> 1))));
		if (snap)
		{
			this.cameraX = this.cameraMinX;
			this.cameraY = this.cameraMinY;
		}
		else
		{
			// 4096 * 2 >> 10 is 8 pixels.
			int scrollSpeed = 4096 * 2 >> 10;
			if (this.cameraX < this.cameraMinX)
			{
				this.cameraX = Math.min(this.cameraMinX, this.cameraX + scrollSpeed);
			}
			else if (this.cameraX > this.cameraMinX)
			{
				this.cameraX = Math.max(this.cameraMinX, this.cameraX - scrollSpeed);
			}
			if (this.cameraY < this.cameraMinY)
			{
				this.cameraY = Math.min(this.cameraMinY, this.cameraY + scrollSpeed);
			}
			else if (this.cameraY > this.cameraMinY)
			{
				this.cameraY = Math.max(this.cameraMinY, this.cameraY - scrollSpeed);
			}
		}
		// Once a locked camera reaches its goal, event 44 unlocks it and fires any triggers
		// waiting on that.
		if ((this.cameraLocked) && (this.cameraX == this.cameraMinX) && (this.cameraY == this.cameraMinY))
		{
			handleEvent(this.currentActor, 44, this.cameraX, this.cameraY);
		}
	}

	/**
	 * Draws the item icon at top right with keys 1 and 2 stepping left from key 0, one life icon
	 * per life at top left, the score at y 12 and, except on levels 0 and 14, the bonus countdown
	 * below it.
	 */
	public void drawHud(Graphics g)
	{
		int hudMargin = 2;
		int hudY = 2;
		int iconGap = 2;
		int matchX = MainCanvas.screenWidth - matchHudSprites[0].width - iconGap;
		int matchY = hudY;
		if (this.player.selectedItem != -1)
		{
			matchHudSprites[this.player.selectedItem].draw(g, matchX + iconGap, matchY + iconGap);
		}
		int keyX = matchX - keySprites[0].width - iconGap;
		int keyY = hudY;
		int keyside = 0;
		int keyStrideX = -(keySprites[0].width + 1);
		if (this.player.itemCounts[0] > 0)
		{
			keySprites[0].draw(g, keyX, keyY);
		}
		if (this.player.itemCounts[1] > 0)
		{
			keySprites[1].draw(g, keyX + keyStrideX, keyY + keyside);
		}
		if (this.player.itemCounts[2] > 0)
		{
			keySprites[2].draw(g, keyX + keyStrideX * 2, keyY + keyside * 2);
		}
		int livesX = hudMargin;
		int livesY = hudY;
		int livesSpacing = lifeSprites[0].width + 1;
		for (int i = 0; i < PlayerSprite.lives; i++)
		{
			lifeSprites[0].draw(g, livesX + i * livesSpacing, livesY);
		}
		int scoreX = livesX;
		int scoreY = 12;
		drawDigitString(g, digitSprites, "" + PlayerSprite.score, scoreX, scoreY, Graphics.TOP | Graphics.LEFT);
		if ((level != 0) && (level != 14))
		{
			drawDigitString(g, digitSprites, "" + this.bonusCountdown, scoreX, scoreY + 10, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Removes the menu's first entry when it is text 51, the entry initGame inserts, and the back
	 * command, then starts the 1500 ms game-over delay.
	 */
	public void onGameOver()
	{
		Sprite.stopTrack(5);
		if (game.mainMenu.getString(0).equals(GameMidlet.getText(51)))
		{
			game.mainMenu.delete(0);
		}
		this.gameOver = true;
		this.gameOverTime = MainCanvas.frameTime;
		game.mainMenu.removeCommand(game.backCommand);
	}

	/**
	 * Draws an 80-pixel box across the top with the portrait at left and the current page clipped
	 * beside it; the two hints under the box are drawn twice, one pixel apart, for a shadow.
	 */
	public void drawDialog(Graphics g)
	{
		int dialogHeight = 80;
		int dialogX = 0;
		int dialogY = 0;
		int dialogWidth = MainCanvas.screenWidth;
		Sprite.setColor(g, -1728053248);
		g.fillRect(0, dialogY, dialogWidth, dialogHeight);
		portraitSprites[this.portraitIndex].draw(g, dialogX, dialogY);
		int textX = dialogX + (portraitSprites[0].width + 2);
		g.setClip(0, dialogY, dialogWidth, dialogHeight);
		drawWrappedLines(g, textX, dialogY + 2);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setFont(MainCanvas.smallFont);
		g.setColor(0);
		int rightGap = 0;
		g.drawString(GameMidlet.formatText(35, new String[]
		{
		"5"
		}), MainCanvas.screenWidth - 1 - rightGap, dialogY + dialogHeight + 2, Graphics.TOP | Graphics.RIGHT);
		g.drawString(GameMidlet.formatText(36, new String[]
		{
		"0"
		}), 2, dialogY + dialogHeight + 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(16777215);
		g.drawString(GameMidlet.formatText(35, new String[]
		{
		"5"
		}), MainCanvas.screenWidth - 2 - rightGap, dialogY + dialogHeight + 2 - 1, Graphics.TOP | Graphics.RIGHT);
		g.drawString(GameMidlet.formatText(36, new String[]
		{
		"0"
		}), 1, dialogY + dialogHeight + 2 - 1, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the current page, stepping one font height plus 1 pixel per line.
	 */
	public void drawWrappedLines(Graphics g, int x, int y)
	{
		g.setColor(16777215);
		g.setFont(MainCanvas.smallFont);
		int lastLine = Math.min(this.lineOffset + this.linesPerPage, this.lineCount);
		for (int i = this.lineOffset; i < lastLine; i++)
		{
			g.drawString(this.wrappedLines[i], x, y, Graphics.TOP | Graphics.LEFT);
			y += MainCanvas.smallFont.getHeight() + 1;
		}
	}

	/**
	 * Same screen as state 2, drawn by paintGame while loading or switching.
	 */
	public static void drawLoadingScreen(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setColor(16777215);
		g.setFont(MainCanvas.smallFont);
		g.drawString(GameMidlet.getText(3), MainCanvas.screenWidth >> 1, (MainCanvas.screenHeight >> 1) - (MainCanvas.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws the background, pass-0 tiles, decor, canvas sprites and pass-1 tiles over them, then
	 * either the dialog or the HUD and boss bar. Only one centred overlay is drawn, chosen in the
	 * order game over, pause key, death wait, start pause, level complete.
	 */
	public void paintGame(Graphics g)
	{
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		if ((this.loadPending) || (this.switching))
		{
			drawLoadingScreen(g);
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		drawTiles(g, 0);
		int decorCount = decor.count;
		for (int i = 0; i < decorCount; i++)
		{
			decor.items[i].draw(g, this.cameraX, this.cameraY);
		}
		game.paintSprites(g, this.cameraX, this.cameraY);
		drawTiles(g, 1);
		if ((this.messages.size() > 0) && (!this.paused))
		{
			drawDialog(g);
		}
		else
		{
			// Glyph 12, the one drawDigitString uses for '-', always sits at the bottom left.
			digitSprites[12].draw(g, 0, this.screenHeight - digitSprites[12].height);
			if ((this.hudVisible) && (!this.waiting) && (!this.gameOver) && (!this.dialogOpen))
			{
				drawHud(g);
			}
			if ((this.bossActor != null) && (!this.paused))
			{
				int barHeight = 8;
				int barMargin = 2;
				int barX = barMargin;
				int barY = current.screenHeight - barMargin - barHeight - 6;
				int barWidth = current.screenWidth - (barMargin << 1);
				// mode << 10 and 5120 (5 << 10) are fixed-point values with ten fraction bits,
				// passed to the canvas helpers to size the inner bar against the outline.
				int health = MainCanvas.ratioFixed(this.bossActor.mode << 10, 5120);
				int barLength = MainCanvas.multiplyFixed(barWidth << 10, health) >> 10;
				g.setColor(16777215);
				g.fillRect(barX - 1, barY, barWidth + 2, barHeight);
				g.setColor(16711680);
				g.fillRect(barX, barY + 1, barLength, barHeight - 2);
			}
		}
		if (this.gameOver)
		{
			g.setFont(MainCanvas.smallFont);
			g.setColor(0);
			g.drawString(GameMidlet.getText(45), (this.screenWidth >> 1) + 1, (this.screenHeight >> 1) - (MainCanvas.smallFont.getHeight() >> 1) + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(16777215);
			g.drawString(GameMidlet.getText(45), this.screenWidth >> 1, (this.screenHeight >> 1) - (MainCanvas.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
		}
		else if (MainCanvas.paused)
		{
			g.setFont(MainCanvas.smallFont);
			g.setColor(0);
			g.drawString(GameMidlet.getText(4), (this.screenWidth >> 1) + 1, (this.screenHeight >> 1) - (MainCanvas.smallFont.getHeight() >> 1) + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(16777215);
			g.drawString(GameMidlet.getText(4), this.screenWidth >> 1, (this.screenHeight >> 1) - (MainCanvas.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
		}
		else if (this.waiting)
		{
			g.setFont(MainCanvas.smallFont);
			g.setColor(0);
			String text = GameMidlet.formatText(52, new String[]
			{
			"" + PlayerSprite.lives
			});
			g.drawString(text, (this.screenWidth >> 1) + 1, (this.screenHeight >> 1) - (MainCanvas.smallFont.getHeight() >> 1) + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(16777215);
			g.drawString(text, this.screenWidth >> 1, (this.screenHeight >> 1) - (MainCanvas.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
		}
		else if (this.paused)
		{
			g.setFont(MainCanvas.smallFont);
			String pauseLabel = GameMidlet.getText(33);
			int y = (this.screenHeight >> 1) - (MainCanvas.smallFont.getHeight() >> 1) - (MainCanvas.smallFont.getHeight() >> 1) - 3;
			g.setColor(0);
			g.drawString(pauseLabel, (this.screenWidth >> 1) + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(16777215);
			g.drawString(pauseLabel, this.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
			int exitHintX = this.screenWidth >> 1;
			int exitHintY = this.screenHeight - MainCanvas.smallFont.getHeight();
			g.setColor(0);
			g.drawString(GameMidlet.getText(46), exitHintX + 1, exitHintY + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(16777215);
			g.drawString(GameMidlet.getText(46), exitHintX, exitHintY, Graphics.TOP | Graphics.HCENTER);
		}
		else if (this.dialogOpen)
		{
			g.setFont(MainCanvas.smallFont);
			int spacing = 3;
			int lineH = spacing + MainCanvas.smallFont.getHeight();
			// Three centred lines: a title, the bonus and the score, in a box centred vertically.
			String[] dialogLines =
			{
					GameMidlet.getText(39),
					GameMidlet.formatText(40, new String[] { "" + this.bonusCountdown }),
					GameMidlet.formatText(41, new String[] { "" + PlayerSprite.score })
			};
			int boxHeight = lineH * dialogLines.length;
			int y = (this.screenHeight >> 1) - (boxHeight >> 1);
			Sprite.setColor(g, -1493172224);
			System.out.println("boxHeight: " + boxHeight);
			g.fillRect(0, y - spacing, this.screenWidth, boxHeight + spacing);
			g.setColor(16777215);
			for (int i = 0; i < dialogLines.length; i++)
			{
				g.drawString(dialogLines[i], this.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
				y += lineH;
			}
			int exitHintX = this.screenWidth >> 1;
			int exitHintY = this.screenHeight - MainCanvas.smallFont.getHeight();
			g.setColor(0);
			g.drawString(GameMidlet.getText(46), exitHintX + 1, exitHintY + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(16777215);
			g.drawString(GameMidlet.getText(46), exitHintX, exitHintY, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
