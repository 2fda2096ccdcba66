/*
 * A player-controlled actor that moves, collides, picks up items, uses doors and vases, and draws
 * itself over the tile map. Each tick, onTick takes key bits from getKeyState, a carrier's motion
 * or a scripted target, and turns them into a velocity in 10-bit fixed point. It then probes tiles
 * and actors, resolves item collisions, commits the position, clamps scripted moves and advances
 * the walk animation. Events raised by the tick, by attack or by other objects come back through
 * onCollide. Score, lives, the collected lists and alarmRaised are static, so every instance
 * shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Static fields are shared by every instance, so two characters share one inventory and one score.
 * Instance fields hold movement, tile and animation state.
 */
public class PlayerSprite extends GameObject {

    // Per-character mapping from an animation number to an index into animSequences.
    public static byte[][] animFrames = new byte[][] { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 8, 9, 10, 11, 12, 13, 14, 15 } };

    // Collected usable items; the current one is chosen by selectedIndex.
    public static Vector collected = new Vector();

    /**
     * Indexed by param2 of a pickup event 6 with param1 3, so param2 must be 0 to 3. Opening a
     * door whose goalX is below 3 spends one from the matching slot.
     */
    public int[] itemCounts = new int[4]; // count held of each collectible type

    /**
     * The row is chosen by animIndex, and each entry is a frame number that draw adds to
     * frameIndexOffset. For character 0, walking right selects row 0, {0, 1, 2, 1}, a four-step
     * cycle that passes back through frame 1.
     */
    public static final byte[][] animSequences = { { 0, 1, 2, 1 }, { 6, 7, 6, 8 }, { 3, 4, 3, 5 }, { 9, 10, 11, 10 }, { 1 }, { 7 }, { 4 }, { 10 }, { 7, 8, 9, 8 }, { 3, 4 }, { 5, 6 }, { 0, 1, 2, 1 }, { 9 }, { 4 }, { 6 },
            { 2 } };
    /**
     * One delay per animSequences row, in milliseconds, so both arrays must keep 16 entries in the
     * same order.
     */
    public static final short[] frameDelays = { 150, 150, 150, 150, 10000, 10000, 10000, 10000, 150, 150, 150, 150, 10000, 10000, 10000, 10000 };
    /**
     * Static, so it persists across instances; each group 24 pickup adds 500.
     */
    public static int score;
    public static int lives;
    /**
     * The row of animSequences and frameDelays now playing; it changes only through setAnimation.
     */
    public int animIndex;
    /**
     * Added to the sequence's frame number when frames is indexed in draw.
     */
    public int frameIndexOffset;
    /**
     * 0 or 1; it selects the animFrames row and the collision insets set in the constructor.
     */
    public int character;
    public int moveTicks; // tick counter, used to alternate the feet frames
    /**
     * The tile range covered by the proposed collision box. It is recomputed each tick before the
     * corner probes.
     */
    public int tileMinX;
    public int tileMaxX;
    public int tileMinY;
    public int tileMaxY;
    public int prevTileY; // tile row occupied on the previous tick
    public int prevTileX; // tile column occupied on the previous tick
    /**
     * attack reads this: a value of 0 turns the default event into 8.
     */
    public int selectedItem; // currently selected item from collected, -1 if none
    public int selectedIndex; // index into collected
    public int targetX; // scripted move target in pixels
    public int targetY;
    public boolean moveToTarget; // scripted move to (targetX,targetY)
    /**
     * Cleared at the start of every tick and set by event 3. When it is set, the wall alignment in
     * event 1 stops all motion instead of sliding.
     */
    public boolean holding;
    public boolean followingTarget; // locked to a moving object
    /**
     * Set when a step into a tile that canStandOn rejects forces a move to that tile's centre, and
     * cleared on arrival by event 12. While it is set, no new decor target is picked and the
     * target's velocity is not added.
     */
    public boolean stopped;
    /**
     * Set by event 20 and cleared by event 21. While it is set, attack breaks the vase instead of
     * acting, and draw shows the vase frames instead of the body.
     */
    public boolean inVase;
    public GameObject carrier; // object carrying the player
    public GameObject target; // object the player moves along with
    public static boolean alarmRaised;
    /**
     * The actorIds of group 24 pickups, appended on each pickup without a duplicate check.
     */
    public static Vector collectedIds;

    static {
        alarmRaised = false;
        collectedIds = new Vector();
    }

    /**
     * Registers the actor in GameScreen.otherActors, sets kind 1 and stores the spawn point both
     * in pixels and in 10-bit fixed point, so x 40 gives xFixed 40960. The draw offsets use
     * hitWidth, hitHeight and hitBottom, so these must already be set when super(frames, layer)
     * returns.
     */
    public PlayerSprite(Sprite[] frames, int layer, int x, int y, int character) {
        super(frames, layer);
        this.selectedItem = -1;
        this.selectedIndex = -1;
        GameScreen.otherActors.add(this);
        super.kind = 1;
        this.character = character;
        super.x = x;
        super.y = y;
        super.xFixed = x << 10;
        super.yFixed = y << 10;
        // A paddingY of minus hitHeight lifts the drawn frame so its bottom rests at y.
        // drawOffsetX centres the frame horizontally on x.
        super.paddingY = -super.hitHeight;
        super.drawOffsetX = -(super.hitWidth >> 1);
        super.drawOffsetY = -super.hitBottom;
        // The horizontal insets shrink the collision box inside the drawn width: 2 and 3 for
        // character 0, 7 on each side for character 1. Any other character keeps the superclass
        // values.
        switch (this.character) {
        case 0: {
            super.hitOffsetLeft = 2;
            super.hitOffsetRight = 3;
            super.collisionTopOffset = -3;
            super.collisionBottomOffset = 0;
            break;
        }
        case 1: {
            super.hitOffsetLeft = 7;
            super.hitOffsetRight = 7;
            super.collisionTopOffset = -3;
            super.collisionBottomOffset = 0;
            break;
        }
        }
        // Tile column and row of the spawn point.
        this.tileColumn = x >> GameScreen.tileShift;
        this.tileRow = y >> GameScreen.tileShift;
        this.prevTileX = this.tileColumn;
        this.prevTileY = this.tileRow;
        // Generic animation 6 maps to sequence 6 for character 0 and to 14 for character 1. Both
        // are single-frame idle rows with a 10000 ms delay.
        this.setAnimation(6);
        // The facing is 1 = left, 2 = right, 3 = up, 4 = down. It starts facing down.
        this.direction = 4;
    }

    /**
     * Only the current player gets the real key bits, and only while input is enabled and the
     * camera is not locked. Every other case returns 0, leaving onTick to run carried or scripted
     * motion alone.
     */
    public int getKeyState() {
        if (GameScreen.current.inputEnabled && !GameScreen.current.cameraLocked) {
            if (this == GameScreen.current.player) {
                return MainCanvas.keyState;
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Velocities are in 10-bit fixed point, so 4096 is 4 pixels per tick. The steps run in order:
     * pick a velocity, pick a facing, probe tiles, resolve items, commit the position, clamp,
     * animate. Later steps read the velocity the earlier ones leave.
     */
    public void onTick(int keyState) {
        if (GameScreen.current.gameOver) {
            return;
        }
        ++this.moveTicks;
        // holding is reset every tick, so it stays set only if event 3 arrives again during this
        // tick.
        this.holding = false;
        super.velocityY = 0;
        super.velocityX = 0;
        // A carrier overrides the keys entirely: the player takes the carrier's velocity, and no
        // key, attack or item selection is handled this tick.
        if (this.carrier != null) {
            super.velocityX = this.carrier.velocityX;
            super.velocityY = this.carrier.velocityY;
        } else {
            // Only one key counts per tick, in this order: left 0x8, right 0x10, up 0x2, down 0x4,
            // attack 0x20, then 0x100, so diagonal input moves horizontally only. Attack and 0x100
            // clear MainCanvas.keyState so that a held key does not fire again next tick.
            if ((keyState & 0x8) != 0x0) {
                super.velocityX = -4096;
            } else if ((keyState & 0x10) != 0x0) {
                super.velocityX = 4096;
            } else if ((keyState & 0x2) != 0x0) {
                super.velocityY = -4096;
            } else if ((keyState & 0x4) != 0x0) {
                super.velocityY = 4096;
            } else if ((keyState & 0x20) != 0x0) {
                this.attack();
                MainCanvas.keyState = 0;
            } else if ((keyState & 0x100) != 0x0) {
                MainCanvas.keyState = 0;
                GameScreen.current.handleEvent(this, 19, 1, 0);
            }
            // The first collected item is selected automatically, so selectedItem stays -1 only
            // while collected is empty.
            if (this.selectedIndex == -1 && collected.size() > 0) {
                this.selectedIndex = 0;
                this.selectedItem = ((Integer) collected.elementAt(this.selectedIndex)).intValue();
            }
        }
        // A following player re-aims every tick at the target's centre: half its hitWidth right of
        // its x and half its hitHeight above its y.
        if (this.followingTarget) {
            this.targetX = this.target.x + (this.target.hitWidth >> 1);
            this.targetY = this.target.y - (this.target.hitHeight >> 1);
        } else if (this.target != null && !this.stopped) {
            int tileX = this.tileColumn;
            int tileY = this.tileRow;
            if (super.velocityX < 0) {
                --tileX;
            } else if (super.velocityX > 0) {
                ++tileX;
            } else if (super.velocityY < 0) {
                --tileY;
            } else if (super.velocityY > 0) {
                ++tileY;
            }
            final int tileValue = GameScreen.current.tileAt(tileX, tileY);
            if ((tileX != this.tileColumn || tileY != this.tileRow) && !GameScreen.current.canStandOn(this, tileX, tileY, tileValue)) {
                this.targetX = (tileX << GameScreen.tileShift) + (GameScreen.tileWidth >> 1);
                this.targetY = (tileY << GameScreen.tileShift) + (GameScreen.tileHeight >> 1);
                this.moveToTarget = true;
                this.stopped = true;
            }
        }
        // Scripted motion replaces any velocity with 4 pixels per tick toward the target on each
        // axis, so a diagonal approach moves on both axes at once. Any overshoot is clamped after
        // the position update.
        if (this.moveToTarget) {
            super.velocityX = 0;
            super.velocityY = 0;
            if (super.x < this.targetX) {
                super.velocityX = 4096;
            } else if (super.x > this.targetX) {
                super.velocityX = -4096;
            }
            if (super.y < this.targetY) {
                super.velocityY = 4096;
            } else if (super.y > this.targetY) {
                super.velocityY = -4096;
            }
        }
        // Facing and walk animation follow the velocity, with horizontal checked first. With zero
        // velocity both are left as they were, and the frame stops advancing below.
        if (super.velocityX < 0) {
            this.direction = 1;
            this.setAnimation(3);
        } else if (super.velocityX > 0) {
            this.direction = 2;
            this.setAnimation(0);
        } else if (super.velocityY > 0) {
            this.direction = 4;
            this.setAnimation(2);
        } else if (super.velocityY < 0) {
            this.direction = 3;
            this.setAnimation(1);
        }
        // Only the approach direction counts. The player locks onto an actor from decor only
        // when moving toward it and the next step would overlap it.
        if (this.target == null && !this.stopped) {
            for (int i = 0; i < GameScreen.decor.count; ++i) {
                final GameObject obj = GameScreen.decor.items[i];
                int dirV;
                // Equal y counts as approaching upward, and equal x below counts as leftward.
                if (super.y < obj.y) {
                    dirV = 4;
                } else {
                    dirV = 3;
                }
                int dirH;
                if (super.x < obj.x) {
                    dirH = 2;
                } else {
                    dirH = 1;
                }
                // The loop does not break, so if several decor objects qualify, the last one in
                // the list becomes the target.
                if ((super.velocityX < 0 && dirH == 1 || super.velocityX > 0 && dirH == 2 || super.velocityY > 0 && dirV == 4 || super.velocityY < 0 && dirV == 3)
                        && this.overlapsAt(super.xFixed + super.velocityX, super.yFixed + super.velocityY, obj)) {
                    this.target = obj;
                    this.moveToTarget = true;
                    this.followingTarget = true;
                    this.targetX = this.target.x + (this.target.hitWidth >> 1);
                    this.targetY = this.target.y - (this.target.hitHeight >> 1);
                }
            }
        }
        // The position proposed for this tick, before any item can block it. The collision box
        // edges below are taken from it.
        final int proposedX = super.xFixed + super.velocityX;
        final int proposedY = super.yFixed + super.velocityY;
        // drawOffsetX is minus half the width, so adding it gives the left edge and subtracting it
        // the right edge. collisionTopOffset is negative, so adding it gives the top edge.
        final int proposedLeft = proposedX + ((this.drawOffsetX + this.hitOffsetLeft) << 10);
        final int proposedRight = proposedX - ((this.drawOffsetX + this.hitOffsetRight) << 10);
        final int proposedTop = proposedY + (this.collisionTopOffset << 10);
        final int proposedBottom = proposedY - (this.collisionBottomOffset << 10);
        // The tile column and row under the player's anchor point are derived as fixed-point
        // >> 10 (to pixels), then >> tileShift (to tiles).
        this.tileColumn = proposedX >> 10 >> GameScreen.tileShift;
        this.tileMinX = proposedLeft >> 10 >> GameScreen.tileShift;
        this.tileMaxX = proposedRight >> 10 >> GameScreen.tileShift;
        this.tileRow = proposedY >> 10 >> GameScreen.tileShift;
        this.tileMinY = proposedTop >> 10 >> GameScreen.tileShift;
        this.tileMaxY = proposedBottom >> 10 >> GameScreen.tileShift;
        // The probed row is the leading edge: the top when moving up, the bottom when moving down,
        // otherwise the anchor row.
        int tileY = this.tileRow;
        if (super.velocityY < 0) {
            tileY = this.tileMinY;
        } else if (super.velocityY > 0) {
            tileY = this.tileMaxY;
        }
        if (super.velocityX != 0 || super.velocityY != 0) {
            int tileX = this.tileColumn;
            if (super.velocityX < 0) {
                tileX = this.tileMinX;
            } else if (super.velocityX > 0) {
                tileX = this.tileMaxX;
            }
            // Tile triggers fire only for the current player. On foot, type 4 fires on the
            // leading-edge tile and type 0xA on the pixel tile. Type 9 fires on last tick's tile
            // whenever the anchor tile changes.
            if (this == GameScreen.current.player) {
                if (this.carrier == null) {
                    GameScreen.current.triggerTile(this, tileX, tileY, 4);
                    GameScreen.current.triggerTile(this, super.x >> GameScreen.tileShift, super.y >> GameScreen.tileShift, 0xA);
                }
                if (this.prevTileX != this.tileColumn || this.prevTileY != this.tileRow) {
                    GameScreen.current.triggerTile(this, this.prevTileX, this.prevTileY, 9);
                }
            }
        }
        // Each side probes its two corner tiles. Left corners are tested for leftward or any
        // vertical motion and right corners for rightward or any vertical motion, so a vertical
        // move tests all four corners.
        if (super.velocityX < 0 || super.velocityY != 0) {
            GameScreen.current.tryMoveActor(this, this.tileMinX, this.tileMinY);
            GameScreen.current.tryMoveActor(this, this.tileMinX, this.tileMaxY);
        }
        if (super.velocityX > 0 || super.velocityY != 0) {
            GameScreen.current.tryMoveActor(this, this.tileMaxX, this.tileMinY);
            GameScreen.current.tryMoveActor(this, this.tileMaxX, this.tileMaxY);
        }
        // When attached, the player's own velocity is dropped unless it is walking to the target,
        // and the target's velocity is added so the player rides along. Losing overlap with a
        // target it is not following detaches it.
        if (this.target != null) {
            if (!this.moveToTarget) {
                super.velocityX = 0;
                super.velocityY = 0;
            }
            if (this.followingTarget || this.overlaps(this.target)) {
                if (!this.stopped) {
                    super.velocityX += this.target.velocityX;
                    super.velocityY += this.target.velocityY;
                }
            } else {
                this.target = null;
            }
        }
        // The position is committed in fixed point here; a blocking item below can still undo it.
        super.xFixed += super.velocityX;
        super.yFixed += super.velocityY;
        // The pixel value of baseYFixed becomes baseY below and is used as a draw offset.
        super.baseYFixed += super.baseYVelocity;
        // Items are tested at the committed fixed-point position. An item of kind 13, 4 or 22
        // whose goalX is not -3 fires event 45 and ends the loop before the undo step, so later
        // items go unchecked this tick.
        for (int i = 0; i < GameScreen.items.count; ++i) {
            final GameObject item = GameScreen.items.items[i];
            if (this.overlapsAt(super.xFixed, super.yFixed, item)) {
                // Groups 17 and 18 take the player's actorId as owner. A group 17 item only reacts
                // when its mode is -1 (unowned); group 18 always reacts.
                if (item.kind == 17 || item.kind == 18) {
                    final Monster monster = (Monster) item;
                    if (monster.mode == -1 || item.kind == 18) {
                        monster.mode = super.actorId;
                        GameScreen.current.handleEvent(item, 13, super.x, super.y);
                        item.onCollide(this, 13, super.x, super.y);
                    }
                } else {
                    if (item.kind == 13 || item.kind == 4 || item.kind == 22) {
                        if (((Monster) item).goalX != -3) {
                            GameScreen.current.handleEvent(this, 45, super.x, super.y);
                            break;
                        }
                    } else if (item.kind == 24) {
                        // A group 24 item is picked up through event 6 with its kind, 24, as
                        // param1, and it does not block.
                        this.onCollide(item, 6, item.kind, super.y);
                        continue;
                    } else if (item.kind == 8) {
                        final Monster door = (Monster) item;
                        // An open kind 8 item (a door) with no goalY (-1) does not block. One with a
                        // goalY fires event 24 and blocks, so a refused exit leaves the player outside.
                        if (!door.active) {
                            if (door.goalY == -1) {
                                continue;
                            }
                            GameScreen.current.handleEvent(this, 24, door.goalY, 0);
                        } else if (door.goalX == 3) {
                            GameScreen.current.handleEvent(this, 2, 4, 0);
                        } else if (door.goalX < 3 && this.itemCounts[door.goalX] > 0) {
                            --this.itemCounts[door.goalX];
                            door.onCollide(this, 9, super.x, super.y);
                        } else if (door.goalX > 3) {
                            door.onCollide(this, 9, super.x, super.y);
                        } else if (GameScreen.level == 0) {
                            GameScreen.current.handleEvent(this, 2, 4, 0);
                        } else {
                            GameScreen.current.handleEvent(this, 2, 0, 0);
                        }
                    } else if (item.kind == 11) {
                        // A kind 11 item gets the facing through event 13, both directly and
                        // through handleEvent, and then blocks.
                        item.onCollide(this, 13, this.direction, 0);
                        GameScreen.current.handleEvent(item, 13, this.direction, 0);
                    }
                    // the item blocks the player: undo this tick's movement
                    super.xFixed = super.x << 10;
                    super.yFixed = super.y << 10;
                }
            }
        }
        // Last tick's pixel x, y and baseY, for overshoot clamping and tile-change detection.
        super.prevX = super.x;
        super.prevY = super.y;
        super.prevBaseY = super.baseY;
        // These take last tick's anchor tile before x and y are updated, so next tick can detect a
        // tile change.
        this.prevTileX = super.x >> GameScreen.tileShift;
        this.prevTileY = super.y >> GameScreen.tileShift;
        // The right shift rounds toward negative infinity: yFixed 40959 gives y 39.
        super.x = super.xFixed >> 10;
        super.y = super.yFixed >> 10;
        super.baseY = super.baseYFixed >> 10;
        // A step that crossed the target on an axis is clamped back onto it, then fixed point is
        // reset to whole pixels. Within 3 pixels on both axes, event 12 snaps the player to the
        // target and ends the move. Example: prevX 50, targetX 52 and new x 54 are clamped to 52.
        if (this.moveToTarget) {
            if (super.prevX < this.targetX && super.x > this.targetX) {
                super.x = Math.min(super.x, this.targetX);
            } else if (super.prevX > this.targetX && super.x < this.targetX) {
                super.x = Math.max(super.x, this.targetX);
            }
            if (super.prevY < this.targetY && super.y > this.targetY) {
                super.y = Math.min(super.y, this.targetY);
            }
            if (super.prevY > this.targetY && super.y < this.targetY) {
                super.y = Math.max(super.y, this.targetY);
            }
            super.xFixed = super.x << 10;
            super.yFixed = super.y << 10;
            if (Math.abs(super.x - this.targetX) < 4 && Math.abs(super.y - this.targetY) < 4) {
                this.onCollide(this, 12, this.targetX, this.targetY);
            }
        }
        // The current animation's frame delay is in milliseconds. The 10000
        // entries make single-frame idle sequences effectively never advance.
        super.frameDelay = PlayerSprite.frameDelays[this.animIndex];
        // Frames advance only while moving and only after frameDelay ms since lastUpdate. The
        // index wraps at the sequence length, so a four-entry walk row runs 0, 1, 2, 3, 0.
        if ((super.velocityX != 0 || super.velocityY != 0) && MainCanvas.frameTime - super.lastUpdate >= super.frameDelay) {
            super.lastUpdate = MainCanvas.frameTime;
            super.frameIndex++;
            super.frameIndex %= animSequences[this.animIndex].length;
        }
        // A wrap is detected when the index drops below last tick's value on the same sequence.
        if (super.frameIndex < super.lastSequenceIndex && super.lastAnimIndex == this.animIndex) {
            this.onAnimationLoop();
        }
        super.lastSequenceIndex = super.frameIndex;
        super.lastAnimIndex = this.animIndex;
    }

    /**
     * An empty hook called each time the current sequence wraps.
     */
    public void onAnimationLoop() {
    }

    /**
     * Inside a vase, attacking breaks it through event 21 and does nothing else. Otherwise the
     * player is moved 10 pixels in its facing so that overlaps tests a reach box ahead, each
     * overlapping item gets an event, and the move is undone at the end. The event starts at 0, or
     * 8 when selectedItem is 0. Once kind 12 or 14 overwrites it, the new value stays for later
     * items in the loop.
     */
    public void attack() {
        if (this.inVase) {
            this.onCollide(this, 21, 0, 0);
            return;
        }
        int dirX = 0;
        int dirY = 0;
        switch (this.direction) {
        case 1: {
            dirX = -1;
            break;
        }
        case 2: {
            dirX = 1;
            break;
        }
        case 3: {
            dirY = -1;
            break;
        }
        case 4: {
            dirY = 1;
            break;
        }
        }
        final int step = 10;
        final int stepX = step * dirX;
        final int stepY = step * dirY;
        super.x += stepX;
        super.y += stepY;
        int eventId = 0;
        int eventX = super.x;
        int eventY = super.y;
        switch (this.selectedItem) {
        case 0: {
            eventId = 8;
            break;
        }
        }
        for (int i = 0; i < GameScreen.items.count; ++i) {
            final GameObject obj = GameScreen.items.items[i];
            if (this.overlaps(obj)) {
                switch (obj.kind) {
                case 16: {
                    // Kind 16 gets event 25 and then the common event below as well.
                    obj.onCollide(this, 25, 0, 0);
                    break;
                }
                case 12: {
                    eventId = 18;
                    GameScreen.current.handleEvent(obj, eventId, eventX, eventY);
                    break;
                }
                // For kind 14 the player steps back to its real position while event 20 puts it in
                // the vase. The step is then re-applied so the final undo stays balanced.
                case 14: {
                    super.x -= stepX;
                    super.y -= stepY;
                    eventId = 20;
                    this.onCollide(obj, 20, 0, 0);
                    super.x += stepX;
                    super.y += stepY;
                    break;
                }
                }
                obj.onCollide(this, eventId, eventX, eventY);
            }
        }
        super.x -= stepX;
        super.y -= stepY;
    }

    /**
     * Unknown event ids are ignored. Besides other objects, the player's own code raises 12 on
     * arrival, 6 on a group 24 pickup, and 20 and 21 from attack.
     */
    public void onCollide(GameObject other, int eventId, int param1, int param2) {
        switch (eventId) {
        // Event 12 places the player exactly at (param1, param2), in pixels and in fixed point,
        // and clears all scripted-movement flags.
        case 12: {
            super.x = param1;
            super.y = param2;
            super.xFixed = param1 << 10;
            super.yFixed = param2 << 10;
            this.followingTarget = false;
            this.stopped = false;
            this.moveToTarget = false;
            break;
        }
        // Event 6 is a pickup, with param1 choosing the item type. Unless the source is kind 12,
        // event 23 fires at the source's tile.
        case 6: {
            Sprite.playTrack(2, false);
            if (other.kind != 12) {
                GameScreen.current.handleEvent(other, 23, other.x >> GameScreen.tileShift, other.y >> GameScreen.tileShift);
            }
            Sprite[] hitEffect = null;
            switch (param1) {
            case 24: {
                // Group 24 pickup: records the actorId and adds 500 points. The first such pickup
                // also raises the alarm event, once per run, because alarmRaised is static.
                collectedIds.addElement(new Integer(other.actorId));
                if (!PlayerSprite.alarmRaised) {
                    PlayerSprite.alarmRaised = true;
                    GameScreen.current.handleEvent(this, 2, 43, 0);
                }
                PlayerSprite.score += 500;
                other.unregister();
                hitEffect = GameScreen.snackSprites;
                break;
            }
            // Item 0 enters collected only once. A repeat pickup still shows the effect but leaves
            // the selection alone.
            case 7: {
                final Integer value = new Integer(0);
                if (!PlayerSprite.collected.contains(value)) {
                    GameScreen.current.handleEvent(this, 2, 3, 0);
                    PlayerSprite.collected.addElement(value);
                    this.selectedItem = 0;
                    this.selectedIndex = PlayerSprite.collected.size() - 1;
                }
                hitEffect = GameScreen.matchSprites;
                break;
            }
            case 3: {
                ++this.itemCounts[param2];
                hitEffect = GameScreen.keySprites;
                break;
            }
            }
            // The pickup effect is a kind 21 Monster one layer up, raised by the player's
            // hitHeight through a negative baseY, and frozen on the source's frame, or on param2
            // when the source is kind 12.
            final Monster monster = new Monster(hitEffect, super.layer + 1, super.x, super.y + 1, 21);
            monster.baseY = -super.hitHeight;
            monster.baseYFixed = monster.baseY << 10;
            monster.frameIndex = other.frameIndex;
            monster.animated = false;
            if (other.kind == 12) {
                monster.frameIndex = param2;
                break;
            }
            break;
        }
        case 1: {
            // Event 1 aligns the player against the blocking tile at (param1, param2) on the side
            // it faced. rightInset and leftInset are the tile's insets from tileInfo[tile][3], read
            // as the low and high nibbles.
            final int tile = GameScreen.current.resolveTile(GameScreen.current.tileAt(param1, param2));
            // Skipped while walking to a target or attached to one, so a scripted move is not
            // pushed back by a wall.
            if (this.target != null || this.moveToTarget) {
                break;
            }
            this.carrier = null;
            final short data = GameScreen.current.tileInfo[tile][3];
            final int rightInset = data & 0xF;
            final int leftInset = data >> 4 & 0xF;
            switch (this.direction) {
            case 1: {
                // Facing left, the left collision edge is put against the tile's right side, moved
                // in by rightInset. Example: with tileWidth 16, param1 3, drawOffsetX -8,
                // hitOffsetLeft 2 and rightInset 0, x becomes 48 + 6 + 16 = 70, so the left edge
                // 70 - 8 + 2 = 64 meets the tile's right side.
                super.x = param1 * GameScreen.tileWidth;
                super.x += -super.drawOffsetX - super.hitOffsetLeft;
                super.x += GameScreen.tileWidth - rightInset;
                break;
            }
            case 2: {
                // Facing right, the right collision edge lands one pixel before the tile's left
                // side plus leftInset, because the right edge is x minus (drawOffsetX +
                // hitOffsetRight).
                super.x = param1 * GameScreen.tileWidth - 1;
                super.x += super.drawOffsetX + super.hitOffsetRight;
                super.x += leftInset;
                break;
            }
            case 3: {
                // Facing up, the top edge (y + collisionTopOffset) lands on the tile's bottom.
                // Facing down, the bottom edge lands one pixel above the tile's top.
                super.y = param2 * GameScreen.tileHeight + GameScreen.tileHeight;
                super.y += -super.collisionTopOffset;
                break;
            }
            case 4: {
                super.y = param2 * GameScreen.tileHeight - 1;
                super.y += super.collisionBottomOffset;
                break;
            }
            }
            if (!this.holding) {
                super.velocityX = 0;
                // After a vertical bump, the player slides right at 4 pixels per tick when
                // canStandOn is false both for the cell right of the blocker and for the cell
                // beside it one row toward the player. dirG is +1 when moving up and -1 when
                // moving down. Failing that, the same test is tried on the left, and otherwise
                // there is no slide.
                if (this.direction == 3 | this.direction == 4) {
                    super.velocityX = 4096;
                    final int dirG = (this.direction == 3) ? 1 : -1;
                    int canStandA = GameScreen.current.canStandOn(this, param1 + 1, param2, GameScreen.current.tileAt(param1 + 1, param2)) ? 1 : 0;
                    final int topCellTile = GameScreen.current.tileAt(param1 + 1, param2 + dirG);
                    int canStandB = GameScreen.current.canStandOn(this, param1 + 1, param2 + dirG, topCellTile) ? 1 : 0;
                    canStandA = (((canStandA | canStandB) != 0x0) ? 0 : 1);
                    if (canStandA == 0) {
                        super.velocityX = 0;
                    } else {
                        super.velocityX = 4096;
                    }
                    if (super.velocityX == 0) {
                        super.velocityX = -4096;
                        canStandA = (GameScreen.current.canStandOn(this, param1 - 1, param2, GameScreen.current.tileAt(param1 - 1, param2)) ? 1 : 0);
                        final int leftCellTile = GameScreen.current.tileAt(param1 - 1, param2 + dirG);
                        canStandB = (GameScreen.current.canStandOn(this, param1 - 1, param2 + dirG, leftCellTile) ? 1 : 0);
                        canStandA = (((canStandA | canStandB) != 0x0) ? 0 : 1);
                        if (canStandA == 0) {
                            super.velocityX = 0;
                        } else {
                            super.velocityX = -4096;
                        }
                    }
                    super.velocityY = 0;
                }
            } else {
                super.velocityX = 0;
                super.velocityY = 0;
            }
            // Fixed point is reset from the aligned pixel position so that the next tick starts
            // from it.
            super.xFixed = super.x << 10;
            super.yFixed = super.y << 10;
            break;
        }
        // Event 21 leaves the vase: it plays a sound, fires event 40 at the player's feet and
        // spawns five debris Monsters of kind 20, raised by hitHeight.
        case 21: {
            Sprite.playTrack(3, false);
            this.inVase = false;
            GameScreen.current.handleEvent(this, 40, super.x, super.y + 1);
            for (int i = 0; i < 5; ++i) {
                final Monster bit = new Monster(GameScreen.vaseBitsFrames, super.layer + 1, super.x, super.y + 1, 20);
                bit.baseY = -super.hitHeight;
                bit.baseYFixed = bit.baseY << 10;
            }
            break;
        }
        // Event 20 enters the vase and fires the same event 40 as leaving does.
        case 20: {
            Sprite.playTrack(3, false);
            this.inVase = true;
            GameScreen.current.handleEvent(this, 40, super.x, super.y + 1);
            break;
        }
        case 4: {
            // Only the current carrier can end the ride. The player is aligned against tile
            // (param1, param2) through event 1, then detached; event 4 from any other object is
            // ignored.
            if (other == this.carrier) {
                this.onCollide(this, 1, param1, param2);
                this.carrier = null;
                break;
            }
            break;
        }
        case 3: {
            // holding makes the nested alignment stop all motion. carrier is set after the
            // alignment because event 1 clears it.
            this.holding = true;
            this.onCollide(this, 1, param1, param2);
            this.carrier = other;
            break;
        }
        }
    }

    /**
     * Removal goes through MainCanvas.gameEngine.
     */
    public void unregister() {
        MainCanvas.gameEngine.removeActor(this);
    }

    public void setAnimation(final int newAnim) {
        // Translates a generic animation number to this character's sequence. It resets the frame and
        // timer only on an actual change, so calling it every tick does not restart the animation.
        final byte frameAnim = PlayerSprite.animFrames[this.character][newAnim];
        if (this.animIndex != frameAnim) {
            this.animIndex = frameAnim;
            super.frameIndex = 0;
            super.lastUpdate = MainCanvas.frameTime;
            super.frameDelay = PlayerSprite.frameDelays[this.animIndex];
        }
    }

    /**
     * The shadow is drawn centred under the collision box: drawOffsetX plus half of hitWidth
     * cancels out, leaving x minus half the shadow's width. The body or the vase follows, then
     * nearby tiles are repainted so they are drawn after the player.
     */
    public void draw(final Graphics g, final int screenX, final int screenY) {
        GameScreen.shadowSprites[0].draw(g, super.x + super.drawOffsetX + screenX + (super.hitWidth >> 1) - (GameScreen.shadowSprites[0].width >> 1),
                super.y + super.paddingY + screenY + super.hitHeight - (GameScreen.shadowSprites[0].height >> 1) - 2);
        if (!this.inVase) {
            final byte frameValue = PlayerSprite.animSequences[this.animIndex][super.frameIndex];
            // A negative frame number draws no body.
            if (frameValue >= 0) {
                this.frames[frameValue + this.frameIndexOffset].draw(g, super.x + super.drawOffsetX + screenX, super.y + screenY + super.baseY + super.paddingY);
            }
        } else {
            final int vaseFrame = 1;
            final int halfWidth = GameScreen.vaseFrames[vaseFrame].width >> 1;
            int yOffset = GameScreen.vaseFrames[vaseFrame].height;
            // Inside the vase, feet frames alternate every tick while moving, and the body is
            // raised 4 pixels to sit on them.
            if (super.velocityX != 0 || super.velocityY != 0) {
                final int feetHalfWidth = GameScreen.vaseFeetFrames[0].width >> 1;
                GameScreen.vaseFeetFrames[this.moveTicks & 0x1].draw(g, super.x - feetHalfWidth + screenX, super.y + screenY + super.baseY - 5);
                yOffset += 4;
            }
            // The vase is centred on x, with its bottom at y + baseY, or 4 pixels higher while the
            // feet show.
            GameScreen.vaseFrames[vaseFrame].draw(g, super.x - halfWidth + screenX, super.y + screenY + super.baseY - yOffset);
        }
        // On an anchor tile of 20 or 21, that tile and its left and right neighbours are drawn
        // again. drawTileTops runs twice, with x half a tile left and then half a tile right of
        // its real value and y one pixel into the row, and both are restored afterwards.
        if (GameScreen.current.tileAt(this.tileColumn, this.tileRow) == 21
                || GameScreen.current.tileAt(this.tileColumn, this.tileRow) == 20) {
            final int tile = GameScreen.current.tileAt(this.tileColumn, this.tileRow);
            GameScreen.tileSprites[tile].draw(g, (this.tileColumn << GameScreen.tileShift) + screenX, (this.tileRow << GameScreen.tileShift) + screenY);
            final int leftTile = GameScreen.current.tileAt(this.tileColumn - 1, this.tileRow);
            GameScreen.tileSprites[leftTile].draw(g, (this.tileColumn - 1 << GameScreen.tileShift) + screenX, (this.tileRow << GameScreen.tileShift) + screenY);
            super.x -= GameScreen.tileWidth >> 1;
            final int savedY = super.y;
            super.y = (this.tileRow << GameScreen.tileShift) + 1;
            GameScreen.current.drawTileTops(g, this, screenX, screenY);
            final int rightTile = GameScreen.current.tileAt(this.tileColumn + 1, this.tileRow);
            GameScreen.tileSprites[rightTile].draw(g, (this.tileColumn + 1 << GameScreen.tileShift) + screenX, (this.tileRow << GameScreen.tileShift) + screenY);
            super.x += GameScreen.tileWidth;
            GameScreen.current.drawTileTops(g, this, screenX, screenY);
            super.x -= GameScreen.tileWidth >> 1;
            super.y = savedY;
        }
        // A tile 21 one row up is drawn again after the player, along with its row neighbours.
        if (GameScreen.current.tileAt(this.tileColumn, this.tileRow - 1) == 21) {
            GameScreen.tileSprites[21].draw(g, (this.tileColumn << GameScreen.tileShift) + screenX, (this.tileRow - 1 << GameScreen.tileShift) + screenY);
            final int leftTile = GameScreen.current.tileAt(this.tileColumn - 1, this.tileRow - 1);
            GameScreen.tileSprites[leftTile].draw(g, (this.tileColumn - 1 << GameScreen.tileShift) + screenX,
                    (this.tileRow - 1 << GameScreen.tileShift) + screenY);
            final int rightTile = GameScreen.current.tileAt(this.tileColumn + 1, this.tileRow - 1);
            GameScreen.tileSprites[rightTile].draw(g, (this.tileColumn + 1 << GameScreen.tileShift) + screenX,
                    (this.tileRow - 1 << GameScreen.tileShift) + screenY);
        }
        // The last drawTileTops call always uses the player's real position.
        GameScreen.current.drawTileTops(g, this, screenX, screenY);
    }

}
