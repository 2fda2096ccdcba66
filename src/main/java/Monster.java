/*
 * A Monster is a game object whose whole behaviour is picked by the integer kind passed to the
 * constructor. The constructor stores the position both in whole pixels and in fixed point with 10
 * fractional bits, sets per-kind collision offsets and start values, and adds kinds 4 and 13 to
 * GameScreen.otherActors. Each tick, onTick runs the logic for its kind, adds velocity to position
 * and baseYVelocity to height, and then steps the animation through the three static tables, each
 * indexed by animIndex. onCollide reacts to numbered events from other objects by changing the
 * same general fields (goalX, goalY, mode, phase, timer), which mean different things for each
 * kind. Kinds 13 and 4 share one waypoint walker, and instances of kind 5 share the static
 * counters litCount and pedestalCount.
 */
import javax.microedition.lcdui.Graphics;

public class Monster extends GameObject {
	// Indexed by animation
	public static final byte[][] frameOffsets = {{0, 0, 1, 2, 2, 1}, {0, 0}, {0, 0, 1, 2, 2, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 1, 2, 2, 1}, {0, 0, 1, 2, 2, 1}, {0, 0, 1, 2, 2, 1}, {0, 0, 1, 2, 2, 1}, {0}, {0}, {0}, {0}, {0, 0}};
	/**
	 * One row per animation, listing the frame number shown at each step; onTick wraps
	 * sequenceIndex by the row length.
	 */
	public static final byte[][] frameSequences = {{0, 0, 0, 0, 0, 0}, {0, 1}, {2, 2, 2, 2, 2, 2}, {9, 10, 9, 11}, {3, 4, 5, 4}, {6, 7, 6, 8}, {0, 1, 0, 2}, {0, 1, 2}, {0, 1, 2}, {0, 0, 0, 0, 0, 0}, {1, 1, 1, 1, 1, 1}, {2, 2, 2, 2, 2, 2}, {3, 3, 3, 3, 3, 3}, {4}, {5}, {6}, {7}, {0, 1}};
	/**
	 * One delay per animation, 18 entries, matching the 18 rows of both tables above.
	 */
	public static final short[] frameDelays = {200, 150, 200, 150, 150, 150, 150, 150, 150, 200, 200, 200, 200, 200, 200, 200, 200, 200};
	/**
	 * Counts how many kind 5 objects have been lit in the required order; a lighting out of order
	 * resets it to 0.
	 */
	public static int litCount;
	/**
	 * When litCount reaches this value, the kind 5 object that was just lit sends event 17; this
	 * class never assigns it.
	 */
	public static int pedestalCount;
	public boolean animated = true;
	/**
	 * Row of the animation tables in use; setAnimation is the place that changes it and restarts
	 * the sequence.
	 */
	public int animIndex;
	/**
	 * Meaning depends on kind. For walkers (4, 13) and kind 10 it is a path index, where -1 means
	 * bounce or stop, -2 means chase the player and -3 means frozen. For kinds 17, 21 and 12 it is
	 * a counter or a payload.
	 */
	public int goalX;
	public int goalY;
	/**
	 * For kind 22 it is the hits left; for kind 13 it is the alert level 0, 1 or 2; for kind 10 it
	 * is the last non-zero direction; for kinds 17 and 18 it is an actor id, with -1 meaning none.
	 */
	public int mode;
	/**
	 * For walkers it is the number of waypoint steps taken per advance. For kind 22 it is 0 on the
	 * ground and 1 airborne or stunned. For kind 2 it is the overshoot allowed past the goal.
	 */
	public int phase;
	public int originX;
	public int originY;
	/**
	 * Added to frameIndex in draw; only kind 4 sets it, to 1 while moving right or up.
	 */
	public int moveFlag;
	public int sequenceIndex;
	public int waypointX;
	public int waypointY;
	/**
	 * For walkers and kind 10 it is the current step along the path; for kinds 22 and 23 it is a
	 * countdown in ticks.
	 */
	public int timer;
	/**
	 * Last horizontal (1 or 2) and vertical (3 or 4) direction taken; while an axis is locked the
	 * walker keeps sliding this way.
	 */
	public int hTurn;
	public int vTurn;
	/**
	 * Wanted direction on each axis toward the waypoint, 0 when already aligned on that axis.
	 */
	public int hState;
	public int vState;
	public int lastDir;
	/**
	 * A locked axis ignores the waypoint and follows hTurn or vTurn, so the walker slides along a
	 * wall until the blocked axis opens again.
	 */
	public boolean hLocked;
	public boolean vLocked;
	/**
	 * Tile from the previous tick; kind 13 fires trigger 9 on it after moving to a new tile.
	 */
	public int prevTileX;
	public int prevTileY;

	/**
	 * Monsters report no keys pressed; onTick ignores its keyState argument.
	 */
	public int getKeyState() {
		return 0;
	}

	public Monster(Sprite[] sprites, int layer, int startX, int startY, int kind) {
		super(sprites, layer);
		this.kind = kind;
		super.x = startX;
		super.y = startY;
		// 1024 fixed units make one pixel, so a start at x 40 is stored as 40960; velocities use
		// the same units.
		xFixed = startX << 10;
		yFixed = startY << 10;
		// These offsets centre the sprite horizontally on x and put its bottom edge at y, which
		// acts as the foot point. They use the hit sizes held in the fields at this point.
		super.paddingY = -super.hitHeight;
		super.drawOffsetX = -(super.hitWidth >> 1);
		super.drawOffsetY = -super.hitBottom;
		switch (kind) {
			// Starts moving right at one pixel per tick. phase 1 makes the walker move one
			// waypoint forward at each advance.
			case 4:
				this.direction = 2;
				this.velocityX = 1 << 10;
				this.setAnimation(0);
				this.phase = 1;
				super.baseY = -8;
				super.baseYFixed = super.baseY << 10;
				GameScreen.otherActors.add(this);
				break;
			// phase 1 makes the walker step one waypoint at a time, like kind 4. No velocity is
			// set here; the walker code chooses it.
			case 13:
				this.direction = 2;
				this.phase = 1;
				this.collisionBottomOffset = 1;
				super.hitOffsetLeft = 2;
				super.hitOffsetRight = 2;
				this.collisionTopOffset = 1;
				GameScreen.otherActors.add(this);
				break;
			case 16:
				this.collisionTopOffset = 0;
				this.collisionBottomOffset = 4;
				break;
			case 22:
				// mode is the number of hits this object can take before onTick removes it: 5
				// normally, 1 when MainCanvas.iAmMode is set.
				this.mode = 5;
				if (MainCanvas.iAmMode) {
					this.mode = 1;
				}
				super.baseY = -5;
				super.baseYFixed = super.baseY << 10;
				break;
			default:
				switch (kind) {
					case 2:
						// The goal starts at the start position, so the object stops as soon as it
						// reaches or passes the goal on its moving axis. The caller is expected to
						// set velocity and goal after construction.
						this.actorId = Integer.MAX_VALUE - 1;
						this.goalX = startX;
						this.goalY = startY;
						this.animated = false;
						break;
					case 5:
						this.collisionTopOffset = -1;
						this.collisionBottomOffset = 5;
						break;
					case 6:
						this.setAnimation(1);
						break;
					case 8:
						this.collisionBottomOffset = 7;
						this.collisionTopOffset = -8;
						break;
					// A tile-aligned mover: drawOffsetX 0 and hitBottom equal to tileWidth make
					// its box cover exactly one tile from x.
					case 10:
						this.collisionBottomOffset = 6;
						this.collisionTopOffset = 1;
						super.hitOffsetLeft = 1;
						super.hitOffsetRight = 1;
						this.active = false;
						super.drawOffsetX = 0;
						super.hitBottom = GameScreen.tileWidth;
						super.drawOffsetY = -super.hitBottom;
						break;
					case 11:
						this.collisionTopOffset = 1;
						this.collisionBottomOffset = 5;
						super.hitOffsetRight = 4;
						super.hitOffsetLeft = 5;
						break;
					case 12:
						this.collisionTopOffset = 3;
						super.drawOffsetY -= 6;
						break;
					case 18:
						this.setAnimation(7);
						break;
					case 19:
						this.setAnimation(8);
						break;
					case 20:
						this.animated = false;
						this.velocityX = (GameObject.random.nextInt() % 2) << 10;
						super.velocityY = (GameObject.random.nextInt() % 2) << 10;
						// The random values may be negative, so the start velocity is -1, 0 or +1
						// pixel per tick. The launch speed upward is 1 to 3 pixels per tick.
						super.baseYVelocity = -((Math.abs(GameObject.random.nextInt() % 3)) + 1) << 10;
						break;
					case 21:
						// goalX counts ticks up to goalY (10). With no gravity the height changes
						// by -1536 per tick, 15 pixels over its lifetime, starting from whatever
						// baseYFixed holds.
						this.animIndex = 0;
						this.goalX = 0;
						this.goalY = 10;
						this.animated = false;
						super.baseYVelocity = -1536;
						break;
					case 23:
						this.setAnimation(17);
						break;
				}
		}
		this.originX = startX;
		this.originY = startY;
	}

	/**
	 * Handles an event number sent by another object. Only the kind decides what each event does,
	 * and any event a kind does not list is ignored. value and extra carry event data, such as a
	 * path index or a direction.
	 */
	public void onCollide(GameObject other, int event, int value, int extra) {
		switch (this.kind) {
			// goalX accumulates the values from event 32 and goalY is the target. Event 13 removes
			// this object only when goalX is exactly 1.
			case 17:
				switch (event) {
					case 13:
						if (this.goalX == 1) {
							this.unregister();
						}
						break;
					// Event 33 fires on the update that makes goalX equal goalY. Event 34 fires
					// only when it was equal before and a negative value pulls it below. Example:
					// with goalY 3, goalX going 2 to 3 sends 33, and then 3 to 2 sends 34.
					case 32:
						boolean wasReached = false;
						if (this.goalX == this.goalY) {
							wasReached = true;
						}
						this.goalX += value;
						if (this.goalX == this.goalY) {
							GameScreen.current.handleEvent(this, 33, 0, 0);
						} else if (wasReached && this.goalX < this.goalY) {
							GameScreen.current.handleEvent(this, 34, 0, 0);
						}
						break;
				}
				break;
			// Events steer the walker by changing goalX; onTick reads it on the next tick.
			case 4:
			case 13:
				switch (event) {
					case 10:
						this.mode = 0;
						break;
					case 16:
						this.goalX = value;
						break;
					// With goalX -3, onTick returns before the movement step, so the walker
					// freezes in place and its animation stops.
					case 38:
						this.goalX = -3;
						break;
					case 39:
						this.goalX = -2;
						break;
				}
				break;
			case 5:
				switch (event) {
					// Only an unlit object (goalX 0) reacts. goalY is the position in the lighting
					// order it needs, and -1 accepts any position. Example: with litCount 2, a
					// goalY of 2 or -1 lights it, while any other goalY resets the puzzle.
					case 8:
						if (this.goalX == 0) {
							if (this.goalY == litCount || this.goalY == -1) {
								GameScreen.current.handleEvent(this, 8, 0, 0);
								litCount++;
								if (litCount == pedestalCount) {
									GameScreen.current.handleEvent(this, 17, 0, 0);
								}
								this.goalX = 1;
								// Constructing the kind 6 fire object is enough to spawn it; the
								// reference is kept only to raise it 11 pixels, with baseYFixed
								// kept in step.
								Monster monster = new Monster(GameScreen.fireFrames, 10, super.x, this.y + 1, 6);
								monster.baseY = -11;
								monster.baseYFixed = monster.baseY << 10;
							} else {
								// A wrong order clears litCount, marks every entry in
								// GameScreen.pickups as unlit again, and removes every kind 6 fire
								// from the actors list. The cast requires every entry in pickups
								// to be a Monster.
								GameScreen.current.handleEvent(this, 2, 1, 0);
								litCount = 0;
								for (int i = 0; i < GameScreen.pickups.count; i++) {
									((Monster) GameScreen.pickups.items[i]).goalX = 0;
								}
								for (int i = 0; i < GameScreen.actors.count; i++) {
									GameObject obj = GameScreen.actors.items[i];
									if (obj.kind == 6) {
										obj.unregister();
									}
								}
							}
						}
						break;
				}
				break;
			case 8:
				// Tile coordinates are taken two pixels below the foot point, so the tile this
				// object sits on is the one that gets switched.
				int tileX = super.x >> GameScreen.tileShift;
				int tileY = (this.y + 2) >> GameScreen.tileShift;
				int tile = GameScreen.current.tileAt(tileX, tileY);
				switch (event) {
					case 9:
						if (this.active) {
							this.active = false;
							// Deactivating lowers the bottom collision edge by 4. Event 37 takes
							// the same 4 off again, so the offset stays balanced as long as the
							// two events alternate.
							this.collisionBottomOffset += 4;
							if (tile == 1) {
								GameScreen.current.setTile(0, tileX, tileY);
							}
						}
						break;
					case 37:
						boolean playerNotOnTile = true;
						// Shrinking the box by 3 only for the overlap test means a player who is
						// merely touching the edge does not stop the reset. The offset is restored
						// right after the test.
						this.collisionBottomOffset -= 3;
						for (int i = 0; i < GameScreen.current.players.length; i++) {
							if (this.overlaps(GameScreen.current.players[i])) {
								playerNotOnTile = false;
							}
						}
						this.collisionBottomOffset += 3;
						if (playerNotOnTile) {
							this.active = true;
							this.collisionBottomOffset -= 4;
							if (tile == 0) {
								GameScreen.current.setTile(1, tileX, tileY);
							}
						}
						break;
				}
				break;
			case 10:
				switch (event) {
					case 14:
						// A move request is ignored while already moving, so the object only turns
						// when it rests on a tile. Directions are 1 left, 2 right, 3 up and 4
						// down.
						if (value == 0 || this.velocityX != 0 || super.velocityY != 0) {
							return;
						}
						this.direction = value;
						int checkX = this.tileColumn;
						int checkY = this.tileRow;
						switch (this.direction) {
							case 1:
								checkX--;
								break;
							case 2:
								checkX++;
								break;
							case 3:
								checkY--;
								break;
							case 4:
								checkY++;
								break;
						}
						// The move is kept only if the neighbouring tile is 24. Any other tile
						// cancels it with direction 0.
						if (GameScreen.current.tileAt(checkX, checkY) != 24) {
							this.direction = 0;
						}
						break;
					case 16:
						this.goalX = value;
						// Setting a path resumes the last direction saved in mode, so a mover that
						// was stopped starts off the way it was going.
						if (this.goalX != -1) {
							this.direction = this.mode;
						}
						break;
				}
				break;
			case 11:
				switch (event) {
					// Sets the shown frame from value 1 to 4 and restarts the goalY tick counter;
					// onTick sets frameIndex back to 0 when the counter reaches 3.
					case 13:
						this.goalY = 0;
						switch (value) {
							case 1:
								super.frameIndex = 1;
								return;
							case 2:
								super.frameIndex = 2;
								return;
							case 3:
								super.frameIndex = 3;
								return;
							case 4:
								super.frameIndex = 4;
								return;
						}
				}
				break;
			case 12:
				switch (event) {
					case 18:
						super.frameIndex = 1;
						// A goalX of 1, 2 or 3 is passed once to the player as extra 0, 1 or 2
						// with value 3, and then cleared, so repeated events give nothing.
						if (this.goalX > 0 && this.goalX < 4) {
							GameScreen.current.player.onCollide(this, 6, 3, this.goalX - 1);
							this.goalX = 0;
						}
						break;
				}
				break;
			case 14:
				switch (event) {
					case 20:
						// Reports its own tile coordinates with event 23, then removes itself.
						GameScreen.current.handleEvent(this, 23, super.x >> GameScreen.tileShift, super.y >> GameScreen.tileShift);
						this.unregister();
						break;
				}
				break;
			case 16:
				switch (event) {
					case 25:
						// mode 1 hides the speech icon that draw shows while mode is 0, and event
						// 2 carries goalX and the current frame.
						this.mode = 1;
						GameScreen.current.handleEvent(this, 2, this.goalX, super.frameIndex);
						break;
				}
				break;
			case 18:
				switch (event) {
					case 13:
						this.unregister();
						break;
				}
				break;
		}
	}

	public void onTick(int keyState) {
		// Whole-pixel position after this tick's velocity; + binds tighter than >>, so both lines
		// compute the same thing.
		int nextX = this.xFixed + this.velocityX >> 10;
		int nextY = (this.yFixed + super.velocityY) >> 10;
		switch (this.kind) {
			case 3:
				// Pickups: on touching the player they hand over event 6 with their kind (kind 3
				// also sends goalX), then remove themselves.
				if (this.overlaps(GameScreen.current.player)) {
					GameScreen.current.player.onCollide(this, 6, this.kind, this.goalX);
					this.unregister();
				}
				break;
			case 7:
				if (this.overlaps(GameScreen.current.player)) {
					GameScreen.current.player.onCollide(this, 6, this.kind, 0);
					this.unregister();
				}
				break;
			case 9:
				// Lives for a single tick and returns before the movement step.
				this.active = false;
				this.unregister();
				return;
			case 20:
				// Starting from height 0, a launch of -3072 gives heights -2, -3, -3, -2, 0 pixels
				// over five ticks. The check runs before this tick's movement, so the object is
				// removed on the sixth tick.
				super.baseYVelocity += 1024;
				// Lives until its height, pulled down by a speed that grows every tick, comes back to
				// zero or above.
				if (super.baseYFixed >= 0) {
					this.unregister();
				}
				break;
			case 21:
				// Removed on the tick goalX reaches goalY, but that tick's movement step still
				// runs because this is a break and not a return.
				this.goalX++;
				if (this.goalX >= this.goalY) {
					this.unregister();
				}
				break;
			case 23:
				// The timer is set by the creator; kind 22 gives its star effect 40 ticks.
				this.timer--;
				if (this.timer == 0) {
					this.unregister();
				}
				break;
			case 2:
				// Only the first axis with non-zero velocity is checked. Movement stops once the
				// next position reaches the goal plus phase in the direction of travel.
				if (this.velocityX > 0) {
					if (nextX >= (this.goalX + this.phase)) {
						this.velocityX = 0;
					}
				} else if (this.velocityX < 0) {
					if (nextX <= (this.goalX - this.phase)) {
						this.velocityX = 0;
					}
				} else if (super.velocityY > 0) {
					if (nextY >= (this.goalY + this.phase)) {
						super.velocityY = 0;
					}
				} else if (super.velocityY < 0 && nextY <= (this.goalY - this.phase)) {
					super.velocityY = 0;
				}
				// Every kind 4 or kind 13 object in GameScreen.items that it passes over is
				// removed.
				for (int i = 0; i < GameScreen.items.count; i++) {
					GameObject item = GameScreen.items.items[i];
					if (this.overlaps(item)) {
						switch (item.kind) {
							case 4:
							case 13:
								item.unregister();
								break;
						}
					}
				}
				// Once both velocities are 0, it reports event 4 with the tile at its vertical
				// middle and removes itself. The y used is y + hitBottom/2 - hitHeight/2, because
				// drawOffsetY is -hitBottom.
				if (this.velocityX == 0 && super.velocityY == 0) {
					GameScreen.current.handleEvent(this, 4, super.x >> GameScreen.tileShift, (super.y - (super.drawOffsetY >> 1) - (super.hitHeight >> 1)) >> GameScreen.tileShift);
					this.unregister();
				}
				break;
			case 10:
				// onCollide event 14 reads the tile coordinates to test the neighbouring tile.
				this.tileColumn = super.x >> GameScreen.tileShift;
				this.tileRow = (super.y - 1) >> GameScreen.tileShift;
				// goalY is a one-time flag: on the first tick the object removes itself from
				// MainCanvas.spriteList.
				if (this.goalY == 0) {
					this.goalY = 1;
					MainCanvas.spriteList.remove(this);
				}
				if (this.goalX != -1) {
					// Decisions are made only on exact tile alignment. Movement is exactly 1024
					// per tick, one pixel, so alignment is reached exactly. Reaching the tile of
					// the current waypoint advances timer and turns toward the next one.
					if (super.x % GameScreen.tileWidth == 0 && super.y % GameScreen.tileHeight == 0) {
						short[] waypoint = GameScreen.current.getWaypoint(this.goalX, this.timer);
						if (this.tileColumn == waypoint[0] && this.tileRow == waypoint[1]) {
							this.timer++;
							waypoint = GameScreen.current.getWaypoint(this.goalX, this.timer);
							if (waypoint[0] > this.tileColumn) {
								this.direction = 2;
							} else if (waypoint[0] < this.tileColumn) {
								this.direction = 1;
							} else if (waypoint[1] < this.tileRow) {
								this.direction = 3;
							} else if (waypoint[1] > this.tileRow) {
								this.direction = 4;
							}
						}
					}
				} else if ((this.velocityX != 0 || super.velocityY != 0) && super.x % GameScreen.tileWidth == 0 && super.y % GameScreen.tileHeight == 0) {
					this.direction = 0;
					this.velocityX = 0;
					super.velocityY = 0;
				}
				switch (this.direction) {
					case 1:
						this.velocityX = -1024;
						super.velocityY = 0;
						break;
					case 2:
						this.velocityX = 1024;
						super.velocityY = 0;
						break;
					case 3:
						super.velocityY = -1024;
						this.velocityX = 0;
						break;
					case 4:
						super.velocityY = 1024;
						this.velocityX = 0;
						break;
				}
				// mode keeps the last real direction so that event 16 can resume it.
				if (this.direction != 0) {
					this.mode = this.direction;
				}
				break;
			case 11:
				// Counts ticks since event 13; the third tick puts frameIndex back to 0.
				this.goalY++;
				if (this.goalY == 3) {
					super.frameIndex = 0;
				}
				break;
			case 17:
			case 18:
				// mode holds an actor id; it is cleared to -1 once that actor is gone or no longer
				// overlaps this object.
				if (this.mode != -1) {
					GameObject target = GameScreen.current.findActorById(this.mode);
					if (target == null || !this.overlaps(target)) {
						this.mode = -1;
					}
				}
				break;
			case 22: {
				int currentTileX = super.x >> GameScreen.tileShift;
				int currentTileY = super.y >> GameScreen.tileShift;
				int pad = 1;
				int leftTile = super.x + super.drawOffsetX - pad >> GameScreen.tileShift;
				int rightTile = super.x - super.drawOffsetX + pad >> GameScreen.tileShift;
				int upTile = super.y - pad >> GameScreen.tileShift;
				int downTile = super.y + pad >> GameScreen.tileShift;
				int nextTileX = this.xFixed + this.velocityX >> 10 >> GameScreen.tileShift;
				int nextTileY = this.yFixed + super.velocityY >> 10 >> GameScreen.tileShift;
				// canStandOn returning true is treated as the tile being blocked. inWall tests the
				// tile the object would enter with its current velocity.
				boolean inWall = GameScreen.current.canStandOn(this, nextTileX, nextTileY, GameScreen.current.tileAt(nextTileX, nextTileY));
				int tempVelX = this.velocityX;
				int tempVelY = super.velocityY;
				// probe each direction with a one-unit velocity
				this.velocityX = 0;
				super.velocityY = -pad;
				boolean upFree = !GameScreen.current.canStandOn(this, nextTileX, upTile, GameScreen.current.tileAt(nextTileX, upTile));
				super.velocityY = pad;
				boolean downFree = !GameScreen.current.canStandOn(this, nextTileX, downTile, GameScreen.current.tileAt(nextTileX, downTile));
				super.velocityY = 0;
				this.velocityX = pad;
				boolean rightFree = !GameScreen.current.canStandOn(this, rightTile, currentTileY, GameScreen.current.tileAt(rightTile, currentTileY));
				this.velocityX = -pad;
				boolean leftFree = !GameScreen.current.canStandOn(this, leftTile, currentTileY, GameScreen.current.tileAt(leftTile, currentTileY));
				this.velocityX = tempVelX;
				super.velocityY = tempVelY;
				// Hitting a wall at more than 1536, 1.5 pixels per tick, reverses the velocity and
				// launches the object upward at -3 pixels per tick with phase 1. The new animation
				// matches the reversed direction. A slower hit just stops it.
				if (inWall && this.phase == 0) {
					if (Math.abs(this.velocityX + super.velocityY) > 1536) {
						// fast enough to bounce off the wall
						this.phase = 1;
						super.baseYVelocity = -3072;
						this.velocityX = -this.velocityX;
						super.velocityY = -super.velocityY;
						if (this.velocityX > 0) {
							this.setAnimation(14);
						} else if (this.velocityX < 0) {
							this.setAnimation(13);
						} else if (super.velocityY > 0) {
							this.setAnimation(15);
						} else if (super.velocityY < 0) {
							this.setAnimation(16);
						}
						this.direction = 0;
					} else {
						this.velocityX = 0;
						super.velocityY = 0;
						this.direction = 0;
					}
				} else if (this.phase == 0) {
					GameObject playerSprite = GameScreen.current.player;
					int newDir = 0;
					boolean clear = true;
					// The walker charges at the player only when the player shares its row or
					// column and every tile between them passes isPassable.
					if (playerSprite.tileColumn < currentTileX && playerSprite.tileRow == currentTileY && leftFree) {
						for (int column = currentTileX; column > playerSprite.tileColumn; column--) {
							if (!this.isPassable(GameScreen.current.tileAt(column, currentTileY))) {
								clear = false;
								break;
							}
						}
						if (clear) {
							newDir = 1;
						}
					} else if (playerSprite.tileColumn > currentTileX && playerSprite.tileRow == currentTileY && rightFree) {
						for (int column = currentTileX; column < playerSprite.tileColumn; column++) {
							if (!this.isPassable(GameScreen.current.tileAt(column, currentTileY))) {
								clear = false;
								break;
							}
						}
						if (clear) {
							newDir = 2;
						}
					} else if (playerSprite.tileRow > currentTileY && playerSprite.tileColumn == currentTileX && downFree) {
						for (int row = currentTileY; row < playerSprite.tileRow; row++) {
							if (!this.isPassable(GameScreen.current.tileAt(currentTileX, row))) {
								clear = false;
								break;
							}
						}
						if (clear) {
							newDir = 4;
						}
					} else if (playerSprite.tileRow < currentTileY && playerSprite.tileColumn == currentTileX && upFree) {
						for (int row = currentTileY; row > playerSprite.tileRow; row--) {
							if (!this.isPassable(GameScreen.current.tileAt(currentTileX, row))) {
								clear = false;
								break;
							}
						}
						if (clear) {
							newDir = 3;
						}
					} else {
						newDir = 0;
					}
					// A change to a new non-zero direction waits until the object has slowed to a
					// stop. Losing sight of the player (newDir 0) applies at once and starts the
					// slowdown.
					if (newDir != 0 && newDir != this.direction) {
						if (this.velocityX == 0 && super.velocityY == 0) {
							this.direction = newDir;
						}
					} else {
						this.direction = newDir;
					}
				} else if (this.phase == 1 && this.timer == 0) {
					super.baseYVelocity += 512;
					this.direction = 0;
					if (super.baseYFixed >= 0) {
						super.baseY = 0;
						super.baseYFixed = 0;
						this.timer = 40;
						super.baseYVelocity = 0;
						Monster effect = new Monster(GameScreen.starFrames, 0, super.x, super.y, 23);
						effect.timer = this.timer;
						effect.baseY = -super.hitHeight + 5;
						effect.baseYFixed = effect.baseY << 10;
					}
				}
				// While stunned and on the ground, standing on tile 26 costs one hit. It sends
				// event 40 and zeroes timer, so the decrement below ends the stun on this same
				// tick.
				if (this.timer != 0) {
					if (super.baseY >= 0 && GameScreen.current.tileAt(currentTileX, currentTileY) == 26) {
						this.mode--;
						GameScreen.current.handleEvent(this, 40, super.x, super.y + 1);
						this.timer = 0;
						// When no hits remain the object is removed and event 47 reports its
						// position.
						if (this.mode <= 0) {
							this.unregister();
							GameScreen.current.handleEvent(this, 47, super.x, super.y);
						}
					}
					// The stun set on landing counts 40 down to 0 over 40 ticks, the landing tick
					// included. After that the object returns to height -5, phase 0 and animation
					// 12.
					this.timer--;
					if (this.timer <= 0) {
						super.baseY = -5;
						super.baseYFixed = super.baseY << 10;
						this.phase = 0;
						this.timer = 0;
						this.setAnimation(12);
					}
				}
				switch (this.direction) {
					// With no direction, each axis slows by 256 per tick toward 0. Velocities only
					// change in steps of 256 or 512, so the slowdown lands exactly on 0. Example:
					// from 5120 it stops after 20 ticks.
					case 0:
						if (this.velocityX > 0) {
							this.velocityX -= 256;
						} else if (this.velocityX < 0) {
							this.velocityX += 256;
						}
						if (super.velocityY < 0) {
							super.velocityY += 256;
							break;
						}
						if (super.velocityY > 0) {
							super.velocityY -= 256;
						}
						break;
					case 1:
						// In phase 0, each tick adds 512 toward the direction and zeroes the other
						// axis. Directions 2, 3 and 4 cap the speed at 5120, five pixels per tick.
						if (this.phase == 0) {
							this.velocityX = Math.max(this.velocityX, -5120);
							this.velocityX -= 512;
							super.velocityY = 0;
							this.setAnimation(10);
						}
						break;
					case 2:
						if (this.phase == 0) {
							this.velocityX += 512;
							this.velocityX = Math.min(this.velocityX, 5120);
							super.velocityY = 0;
							this.setAnimation(9);
						}
						break;
					case 3:
						if (this.phase == 0) {
							super.velocityY -= 512;
							super.velocityY = Math.max(super.velocityY, -5120);
							this.velocityX = 0;
							this.setAnimation(11);
						}
						break;
					case 4:
						if (this.phase == 0) {
							super.velocityY += 512;
							super.velocityY = Math.min(super.velocityY, 5120);
							this.velocityX = 0;
							this.setAnimation(12);
						}
						break;
				}
				break;
			}
			case 13: {
				// Frozen: returns before movement and animation.
				if (this.goalX == -3) return;
				this.tileColumn = nextX >> GameScreen.tileShift;
				this.tileRow = nextY >> GameScreen.tileShift;
				PlayerSprite player = GameScreen.current.player;
				// Manhattan distance to the player with hysteresis. Mode 0 becomes 1 under 45,
				// mode 1 becomes 2 under 35, and any mode drops to 0 beyond 47 or while the player
				// is inVase. Example: at 40, mode 0 goes to 1 and then stays 1; at 46, mode 2
				// stays 2.
				int dist = Math.abs(super.x - player.x) + Math.abs(super.y - player.y);
				if (!player.inVase && this.mode == 0 && dist < 45) {
					this.mode = 1;
				} else if (player.inVase) {
					this.mode = 0;
				} else if (this.mode == 1 && dist < 35) {
					this.mode = 2;
				} else if (dist > 47) {
					this.mode = 0;
				}
				// Outside mode 2, kind 13 returns here and stays still without animating.
				if (this.mode != 2) return;
				// effX is the column one tick of horizontal movement ahead, or the object's own
				// column when it is not moving horizontally.
				int effX = this.tileColumn;
				if (this.velocityX < 0) {
					effX = (super.x + (this.velocityX >> 10)) >> GameScreen.tileShift;
				} else if (this.velocityX > 0) {
					effX = (super.x + (this.velocityX >> 10)) >> GameScreen.tileShift;
				}
				// Tile triggers: 4 on the tile ahead and 10 on the current tile, then 9 on the
				// tile just left when the tile has changed.
				GameScreen.current.triggerTile(this, effX, this.tileRow, 4);
				GameScreen.current.triggerTile(this, this.tileColumn, this.tileRow, 10);
				if (this.prevTileX != this.tileColumn || this.prevTileY != this.tileRow) {
					GameScreen.current.triggerTile(this, this.prevTileX, this.prevTileY, 9);
				}
			}
			// kind 13 continues with the shared walking logic
			case 4: {
				if (this.goalX == -3) return;
				this.tileColumn = nextX >> GameScreen.tileShift;
				this.tileRow = nextY >> GameScreen.tileShift;
				// Walkers move one pixel per tick.
				int speed = 1024;
				if (this.goalX > -1) {
					// A new waypoint is fetched when the current one is reached, or when none is
					// loaded yet (0,0). In mode 1, reaching the last waypoint removes the object,
					// but this tick still finishes.
					if ((super.x == this.waypointX && super.y == this.waypointY) || (this.waypointX == 0 && this.waypointY == 0)) {
						if (this.mode == 1 && this.timer == GameScreen.current.waypointCounts[this.goalX] - 1) {
							this.unregister();
						}
						this.timer += this.phase;
						short[] waypoint = GameScreen.current.getWaypoint(this.goalX, this.timer);
						this.waypointX = waypoint[0];
						this.waypointY = waypoint[1];
					}
				} else if (this.goalX == -2) {
					this.waypointX = GameScreen.current.player.x;
					this.waypointY = GameScreen.current.player.y;
				}
				// With goalX -1 there is no steering: the object flips between right and left
				// whenever its current tile is blocked.
				if (this.goalX == -1) {
					int tile = GameScreen.current.tileAt(this.tileColumn, this.tileRow);
					boolean blocked = GameScreen.current.canStandOn(this, this.tileColumn, this.tileRow, tile);
					if (this.goalX == -1 && blocked) {
						if (this.direction == 2) {
							this.direction = 1;
						} else {
							this.direction = 2;
						}
					}
				}
				if (this.goalX != -1) {
					int distX = Math.abs(super.x - this.waypointX);
					int distY = Math.abs(super.y - this.waypointY);
					// An axis that is not locked wants to move toward the waypoint: 4 down, 3 up,
					// 2 right, 1 left, 0 when aligned.
					if (!this.vLocked) {
						this.vState = super.y < this.waypointY ? 4 : (super.y == this.waypointY ? 0 : 3);
					}
					if (!this.hLocked) {
						this.hState = super.x < this.waypointX ? 2 : (super.x == this.waypointX ? 0 : 1);
					}
					int tileY = super.y >> GameScreen.tileShift;
					int pad = 1;
					int leftTile = super.x + super.drawOffsetX - pad >> GameScreen.tileShift;
					int rightTile = super.x - super.drawOffsetX + pad >> GameScreen.tileShift;
					// Vertical probes test the tiles under both side edges, so moving up or down
					// needs both to be free. Horizontal probes test one pixel past the side edge.
					int leftEdgeTile = super.x + super.drawOffsetX >> GameScreen.tileShift;
					int rightEdgeTile = super.x - super.drawOffsetX >> GameScreen.tileShift;
					int upTile = super.y - pad >> GameScreen.tileShift;
					int downTile = super.y + pad >> GameScreen.tileShift;
					int dirV = 0;
					int dirH = 0;
					// The direction is 1 left, 2 right, 3 up, 4 down, 0 none. Each probe below sets a
					// temporary velocity because canStandOn is handed this object, and the velocity is
					// cleared again before the real move is chosen.
					this.direction = 0;
					this.velocityX = 0;
					super.velocityY = -speed;
					boolean upFree = !GameScreen.current.canStandOn(this, leftEdgeTile, upTile, GameScreen.current.tileAt(leftEdgeTile, upTile)) && !GameScreen.current.canStandOn(this, rightEdgeTile, upTile, GameScreen.current.tileAt(rightEdgeTile, upTile));
					super.velocityY = speed;
					boolean downFree = !GameScreen.current.canStandOn(this, leftEdgeTile, downTile, GameScreen.current.tileAt(leftEdgeTile, downTile)) && !GameScreen.current.canStandOn(this, rightEdgeTile, downTile, GameScreen.current.tileAt(rightEdgeTile, downTile));
					super.velocityY = 0;
					this.velocityX = speed;
					boolean rightFree = !GameScreen.current.canStandOn(this, rightTile, tileY, GameScreen.current.tileAt(rightTile, tileY));
					this.velocityX = -speed;
					boolean leftFree = !GameScreen.current.canStandOn(this, leftTile, tileY, GameScreen.current.tileAt(leftTile, tileY));
					this.velocityX = 0;
					// In mode 1 every direction counts as free, so walls are ignored.
					if (this.mode == 1) {
						leftFree = true;
						rightFree = true;
						downFree = true;
						upFree = true;
					}
					// If the wanted vertical move is blocked, the horizontal axis is locked, and
					// the reverse also applies. Only one axis locks at a time.
					if (this.vState == 3 && !upFree || this.vState == 4 && !downFree) {
						if (!this.vLocked) {
							this.hLocked = true;
						}
					} else if ((this.hState == 1 && !leftFree || this.hState == 2 && !rightFree) && !this.hLocked) {
						this.vLocked = true;
					}
					// A locked axis follows the last turn on that axis and reverses it on reaching
					// a wall. Example: with the waypoint straight up past a wall, the object
					// slides right until upFree, then goes up.
					if (this.hLocked) {
						if (this.hTurn == 1 && !leftFree) {
							this.hTurn = 2;
						} else if (this.hTurn == 2 && !rightFree) {
							this.hTurn = 1;
						}
						this.hState = this.hTurn;
					}
					if (this.vLocked) {
						if (this.vTurn == 3 && !upFree) {
							this.vTurn = 4;
						} else if (this.vTurn == 4 && !downFree) {
							this.vTurn = 3;
						}
						this.vState = this.vTurn;
					}
					boolean prevHLock = this.hLocked;
					boolean prevVLock = this.vLocked;
					// Any free move on an axis releases the other axis's lock.
					if (this.vState == 3 && upFree) {
						this.hLocked = false;
						dirV = 3;
					} else if (this.vState == 4 && downFree) {
						this.hLocked = false;
						dirV = 4;
					}
					if (this.hState == 1 && leftFree) {
						this.vLocked = false;
						dirH = 1;
					} else if (this.hState == 2 && rightFree) {
						this.vLocked = false;
						dirH = 2;
					}
					// By default the shorter axis goes first, so the walker lines up with the
					// waypoint and then walks straight at it, but releasing a lock this tick forces
					// the axis that was just freed.
					boolean priority = distY < distX;
					// Example: with distX 30 and distY 4, the object moves vertically first. A
					// lock released this tick forces the axis that just opened.
					if (prevHLock != this.hLocked) {
						priority = true;
					}
					if (prevVLock != this.vLocked) {
						priority = false;
					}
					if (priority) {
						if (dirV == 3) {
							this.direction = 3;
						} else if (dirV == 4) {
							this.direction = 4;
						} else if (dirH == 1) {
							this.direction = 1;
						} else if (dirH == 2) {
							this.direction = 2;
						}
					} else if (dirH == 1) {
						this.direction = 1;
					} else if (dirH == 2) {
						this.direction = 2;
					} else if (dirV == 3) {
						this.direction = 3;
					} else if (dirV == 4) {
						this.direction = 4;
					}
				}
				// The animation is changed only when the direction changes, so the running
				// sequence is not restarted every tick. Kind 4 uses 0 for horizontal and 2
				// otherwise; kind 13 uses 3 to 6 by direction.
				if (this.lastDir != this.direction) {
					if (this.kind == 4) {
						if (this.direction == 2 || this.direction == 1) {
							this.setAnimation(0);
						} else {
							this.setAnimation(2);
						}
					}
					if (this.kind == 13) {
						switch (this.direction) {
							case 1:
								this.setAnimation(3);
								break;
							case 2:
								this.setAnimation(4);
								break;
							case 3:
								this.setAnimation(5);
								break;
							case 4:
								this.setAnimation(6);
								break;
						}
					}
				}
				// Direction 0 leaves both velocities at the 0 set after the probes, so a walker
				// with no free way stands still.
				switch (this.direction) {
					case 1:
						this.hTurn = 1;
						this.velocityX = -speed;
						super.velocityY = 0;
						break;
					case 2:
						this.hTurn = 2;
						this.velocityX = speed;
						super.velocityY = 0;
						break;
					case 3:
						this.vTurn = 3;
						super.velocityY = -speed;
						this.velocityX = 0;
						break;
					case 4:
						this.vTurn = 4;
						super.velocityY = speed;
						this.velocityX = 0;
						break;
				}
				// moveFlag becomes 1 when moving right or up, which makes draw pick the next frame
				// number.
				if (this.kind == 4) {
					if (this.velocityX <= 0 && super.velocityY >= 0) {
						this.moveFlag = 0;
					} else {
						this.moveFlag = 1;
					}
				}
				break;
			}
		}
		// Every kind that does not return early reaches this integration step. The fixed-point
		// position advances by velocity and the height (baseYFixed) advances by baseYVelocity,
		// then both are truncated back to whole pixels.
		this.xFixed += this.velocityX;
		this.yFixed += super.velocityY;
		super.baseYFixed += super.baseYVelocity;
		super.x = this.xFixed >> 10;
		super.y = this.yFixed >> 10;
		// baseY is the whole-pixel height derived from baseYFixed. Code that sets baseY directly
		// also sets baseYFixed to baseY << 10, or this line would overwrite it on the next tick.
		super.baseY = super.baseYFixed >> 10;
		if (this.animated) {
			// The per-frame delay is in the same time units as MainCanvas.frameTime.
			this.frameDelay = frameDelays[this.animIndex];
			if (MainCanvas.frameTime - super.lastUpdate >= this.frameDelay) {
				super.lastUpdate = MainCanvas.frameTime;
				this.sequenceIndex++;
				this.sequenceIndex %= frameSequences[this.animIndex].length;
			}
			// The frame counter only drops below its previous value when the sequence wraps, so
			// this fires triggerEffect once per completed loop. It is skipped on the tick the
			// animation changes, because lastAnimIndex then still holds the old index.
			if (this.sequenceIndex < this.lastSequenceIndex && this.lastAnimIndex == this.animIndex) {
				this.triggerEffect();
			}
			this.lastSequenceIndex = this.sequenceIndex;
			super.frameIndex = frameSequences[this.animIndex][this.sequenceIndex];
			this.lastAnimIndex = this.animIndex;
		}
		// Saved after the move so the next tick can tell whether kind 13 has changed tile, and
		// whether the direction has changed for the animation check.
		this.prevTileX = this.tileColumn;
		this.prevTileY = this.tileRow;
		this.lastDir = this.direction;
	}

	/**
	 * Tiles 0, 1 and 25 let kind 22 see and charge through; every other tile blocks its line to
	 * the player.
	 */
	public boolean isPassable(int tile) {
		switch (tile) {
			case 0:
			case 1:
			case 25:
				return true;
		}
		return false;
	}

	/**
	 * Runs once per finished animation loop; kind 19 removes itself after one full play of its
	 * three-frame sequence.
	 */
	public void triggerEffect() {
		if (this.kind == 19) {
			this.unregister();
		}
	}

	/**
	 * Kinds 4 and 13 also play track 1 and send events 40 and 29 with their position. Listed kinds
	 * leave GameScreen.items and otherActors. Every kind is removed from the game engine.
	 */
	public void unregister() {
		if (this.kind == 4 || this.kind == 13) {
			Sprite.playTrack(1, false);
			GameScreen.current.handleEvent(this, 40, super.x, this.y + 1);
			GameScreen.current.handleEvent(this, 29, super.x, super.y);
		}
		if (this.kind == 4 || this.kind == 13 || this.kind == 8 || this.kind == 14 || this.kind == 17 || this.kind == 18 || this.kind == 22) {
			GameScreen.items.remove(this);
			GameScreen.otherActors.remove(this);
		} else if (this.kind == 24) {
			GameScreen.items.remove(this);
		}
		MainCanvas.gameEngine.removeActor(this);
	}

	/**
	 * Setting the same index again does nothing, so calling this every tick does not restart the
	 * animation. A change restarts timing at the current frameTime and goes back to step 0.
	 */
	public void setAnimation(int anim) {
		if (this.animIndex != anim) {
			this.animIndex = anim;
			super.lastUpdate = MainCanvas.frameTime;
			this.frameDelay = frameDelays[this.animIndex];
			super.frameIndex = frameSequences[this.animIndex][0];
			this.sequenceIndex = 0;
		}
	}

	/**
	 * A negative frameIndex draws nothing. The sprite is placed at its foot point plus the draw
	 * offsets and the camera offsets camX and camY, and raised by baseY.
	 */
	public void draw(Graphics graphics, int camX, int camY) {
		if (super.frameIndex >= 0) {
			int offsetX = 0;
			int offsetY = 0;
			// Unpacks the nibbles: a byte of 0x21 would shift the frame 2 pixels right and 1 pixel
			// down.
			if (frameOffsets[this.animIndex][this.sequenceIndex] != 0) {
				byte packed = frameOffsets[this.animIndex][this.sequenceIndex];
				offsetX = packed >> 4 & 15;
				offsetY = packed & 15;
			}
			// Shadow on the ground, centred under the hit box 2 pixels above its bottom; it
			// ignores baseY, so it stays down while the sprite is raised.
			if (this.kind == 4 || this.kind == 13 || this.kind == 16 || this.kind == 22) {
				GameScreen.shadowSprites[1].draw(graphics, super.x + super.drawOffsetX + camX + (super.hitWidth >> 1) - (GameScreen.shadowSprites[1].width >> 1), super.y + super.paddingY + camY + super.hitHeight - (GameScreen.shadowSprites[1].height >> 1) - 2);
			} else if (this.kind == 20) {
				this.frames[1].draw(graphics, super.x + super.drawOffsetX + camX + offsetX, super.y + camY - 2 + offsetY);
			}
			this.frames[super.frameIndex + this.moveFlag].draw(graphics, super.x + super.drawOffsetX + camX + offsetX, super.y + camY + super.baseY + super.paddingY + offsetY);
			if (this.kind != 6) {
				GameScreen.current.drawTileTops(graphics, this, camX, camY);
			}
			// Speech icons sit 3 pixels above the sprite's top: icon 1 for an alerted kind 13, and
			// icon 0 for an idle kind 16 that has a path and phase 0.
			if (this.kind == 13) {
				if (this.mode == 1) {
					int mid = GameScreen.speechFrames[1].width >> 1;
					short iconHeight = GameScreen.speechFrames[1].height;
					GameScreen.speechFrames[1].draw(graphics, super.x - mid + camX + offsetX, super.y + camY + super.baseY + super.paddingY + offsetY - iconHeight - 3);
				}
			} else if (this.kind == 16 && this.mode == 0 && this.goalX != -1 && this.phase == 0) {
				int mid = GameScreen.speechFrames[0].width >> 1;
				short iconHeight = GameScreen.speechFrames[0].height;
				GameScreen.speechFrames[0].draw(graphics, super.x - mid + camX + offsetX, super.y + camY + super.baseY + super.paddingY + offsetY - iconHeight - 3);
			}
		}
	}
}
