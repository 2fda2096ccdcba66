/*
 * Base for actors in the game world: each constructor call registers the object with
 * MainCanvas.gameEngine, and unregister removes it. Positions are kept both as fixed-point values
 * with 10 fractional bits (xFixed, yFixed) and as whole pixels (x, y, baseY). Drawing and
 * collision combine these with offsets and paddings. onTick, onCollide and getKeyState are empty
 * hooks for subclasses. overlapsAt checks three separate ranges: horizontal from x, a depth range
 * from y and hitBottom, and a vertical range from baseY and paddingY. Two objects collide only
 * when all three intersect.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameObject {
    public static MainCanvas game;
    public static final Random random = new Random();
    public Sprite[] frames;
    public long lastUpdate;
    public int xFixed;
    public int yFixed;
    public int baseYFixed;
    public int velocityX;
    public int velocityY;
    public int baseYVelocity;
    public int frameIndex;
    public int x;
    public int y;
    public int baseY;
    public int prevX;
    public int prevY;
    public int prevBaseY;
    public int drawOffsetX;
    public int drawOffsetY;
    public int paddingY;
    public int layer;
    public int hitWidth;
    public int hitHeight;
    public int hitBottom;
    public int hitOffsetLeft;
    public int hitOffsetRight;
    public int hitTopPad;
    public int hitBottomPad;
    public int collisionBottomOffset;
    public int collisionTopOffset;
    public int frameDelay;
    public int lastSequenceIndex;
    public int lastAnimIndex;
    public int kind;
    public int tileColumn;
    public int tileRow;
    public int direction;
    public int actorId;
    public boolean active;

    public GameObject(Sprite[] frames, int layer) {
        // Depth of the collision box defaults to 6 pixels.
        hitBottom = 6;
        frameDelay = 100;
        actorId = -2;
        active = true;

        this.frames = frames;
        this.layer = layer;

        MainCanvas.gameEngine.addActor(this);

        // When frames are given, the hit box starts as the first frame's width and height.
        if (frames != null && frames[0] != null) {
            hitWidth = frames[0].width;
            hitHeight = frames[0].height;
        }
    }

    public int getKeyState() {
        return 0;
    }

    public void unregister() {
        MainCanvas.gameEngine.removeActor(this);
    }

    public void onCollide(GameObject other, int eventId, int param1, int param2) {
    }

    public void onTick(int keyState) {
    }

    /**
     * Uses the same screen position as draw. An object counts as visible while any part of its hit
     * box could reach the screen; for example, with hitWidth 16, a screen x down to -15 still
     * passes.
     */
    public boolean isOnScreen(int pixelX, int pixelY) {
        return x + drawOffsetX + pixelX > -hitWidth
                && x + drawOffsetX + pixelX <= MainCanvas.screenWidth
                && y + drawOffsetY + pixelY + baseY + paddingY > -hitHeight
                && y + drawOffsetY + pixelY + baseY + paddingY <= MainCanvas.screenHeight;
    }

    public void draw(Graphics graphics, int pixelX, int pixelY) {
        // A negative or too-large frameIndex draws nothing.
        if (frameIndex >= 0 && frameIndex < frames.length) {
            frames[frameIndex].draw(graphics, x + drawOffsetX + pixelX, y + drawOffsetY + pixelY + baseY + paddingY);
        }
    }

    public boolean overlapsRect(int left, int right, int top, int bottom) {
        // Tests the box at the next position, meaning the fixed position plus velocity, shifted
        // right by 10 to get pixels. For example, xFixed 10240 with velocityX 1024 gives pixel 11.
        // The vertical range treats that pixel y as the bottom edge and subtracts hitHeight for
        // the top.
        int thisLeft = (xFixed + velocityX >> 10) + drawOffsetX + hitOffsetLeft;
        int thisRight = (xFixed + velocityX >> 10) + drawOffsetX - hitOffsetRight + hitWidth;
        int thisTop = (yFixed + velocityY >> 10) - hitHeight + collisionTopOffset;
        int thisBottom = (yFixed + velocityY >> 10) - collisionBottomOffset;
        return thisLeft < right && thisRight > left && thisTop < bottom && thisBottom > top;
    }

    public boolean overlapsAt(int fixedX, int fixedY, GameObject other) {
        // fixedX and fixedY are in 1/1024-pixel units and stand in for this object's x and y,
        // while the other object uses its stored pixel position.
        int actorX = fixedX >> 10;
        int actorY = fixedY >> 10;

        int thisTop = baseY + paddingY + hitTopPad;
        int thisBottom = baseY + hitHeight + paddingY - hitBottomPad;
        int thisLeft = actorX + drawOffsetX + hitOffsetLeft;
        int thisRight = actorX + drawOffsetX - hitOffsetRight + hitWidth;
        int thisDepthTop = actorY + drawOffsetY + collisionTopOffset;
        int thisDepthBottom = actorY + hitBottom + drawOffsetY - collisionBottomOffset;

        int otherTop = other.baseY + other.paddingY + other.hitTopPad;
        int otherBottom = other.baseY + other.hitHeight + other.paddingY - other.hitBottomPad;
        int otherLeft = other.x + other.drawOffsetX + other.hitOffsetLeft;
        int otherRight = other.x + other.drawOffsetX - other.hitOffsetRight + other.hitWidth;
        int otherDepthTop = other.y + other.drawOffsetY + other.collisionTopOffset;
        int otherDepthBottom = other.y + other.hitBottom + other.drawOffsetY - other.collisionBottomOffset;

        // Strict comparisons mean boxes that only share an edge do not overlap.
        return thisTop < otherBottom
                && thisBottom > otherTop
                && thisLeft < otherRight
                && thisRight > otherLeft
                && thisDepthTop < otherDepthBottom
                && thisDepthBottom > otherDepthTop;
    }

    public boolean overlaps(GameObject other) {
        // Shifts the pixel position back to fixed point so that overlapsAt recovers the same x and
        // y.
        return overlapsAt(x << 10, y << 10, other);
    }
}
