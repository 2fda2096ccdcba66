/*
 * Wraps an LCDUI image for drawing. The image is either loaded whole through
 * MainCanvas.getResource or taken as a sub-rectangle of a parent's image, which is drawn through a
 * temporary clip. A flipped variant reuses a sub-image parent's image as it is, or loads a
 * separate "_flip.png" resource. Static fields also hold MIDI players: loadPlayers creates tracks
 * 0 and 5, and startTrack and stopPlayer switch a single shared currentPlayer, stopping and
 * deallocating the previous one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sprite {
    public int anchor = Graphics.TOP | Graphics.LEFT;
    public int offsetX = 0;
    public short drawOffsetX;
    public short drawOffsetY;
    public Image image;
    public short width;
    public short height;
    public String path;
    public int tag = 4444;
    private boolean isSubImage;
    public static Player[] players;
    public static Player currentPlayer;
    public static int currentTrack;

    /**
     * The parent's Image object is shared. offsetX and offsetY locate the region inside it, and
     * width and height give its size.
     */
    public Sprite(Sprite parent, int offsetX, int offsetY, int width, int height) {
        path = parent.path;
        image = parent.image;
        this.width = (short) width;
        this.height = (short) height;
        drawOffsetX = (short) offsetX;
        drawOffsetY = (short) offsetY;
        isSubImage = true;
    }

    public Sprite(Sprite parent, int flip) throws Exception {
        // A sub-image parent's image and region are reused as they are. Otherwise the picture
        // comes from a resource named after the parent's path; for example, "/hero.png" gives
        // "/hero.png_flip.png".
        if (parent.isSubImage) {
            image = parent.image;
            isSubImage = parent.isSubImage;
            drawOffsetX = parent.drawOffsetX;
            drawOffsetY = parent.drawOffsetY;
            width = parent.width;
            height = parent.height;
        } else {
            byte[] data = MainCanvas.getResource(parent.path + "_flip.png");
            image = Image.createImage(data, 0, data.length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();
            isSubImage = false;
        }
    }

    public Sprite(String path) throws Exception {
        this.path = path;
        byte[] data = MainCanvas.getResource(path);
        image = Image.createImage(data, 0, data.length);
        width = (short) image.getWidth();
        height = (short) image.getHeight();
        isSubImage = false;
    }

    public static void setColor(Graphics graphics, int color) {
        graphics.setColor(color);
    }

    public void draw(Graphics graphics, int x, int y) {
        // Skips drawing when the sprite lies fully off screen. The left and top bounds are
        // exclusive, so with width 16 an x of -16 is skipped but -15 draws.
        if (x > -width && x <= MainCanvas.screenWidth && y > -height && y <= MainCanvas.screenHeight) {
            if (isSubImage) {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                // Narrows the clip to the sprite's region, capped at the current clip's right and
                // bottom edges. It then draws the whole image shifted back by the region offset,
                // so only the region shows.
                graphics.clipRect(x, y, Math.min(x + width, clipX + clipWidth) - x, Math.min(y + height, clipY + clipHeight) - y);
                graphics.drawImage(image, x - drawOffsetX, y - drawOffsetY, anchor);
                // Restores the caller's clip so later drawing is not confined to this sprite.
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            } else {
                graphics.drawImage(image, x, y, anchor);
            }
        }
    }

    public static void loadPlayers() {
        // Six slots are indexed by track number. Only slots 0 and 5 receive players, and a
        // creation error leaves them null.
        players = new Player[6];
        try {
            players[0] = Manager.createPlayer(MainCanvas.instance.getClass().getResourceAsStream("/0.mid"), "audio/midi");
            players[5] = Manager.createPlayer(MainCanvas.instance.getClass().getResourceAsStream("/5.mid"), "audio/midi");
        } catch (Exception ex) {}

        releasePlayers();
    }

    public static void playTrack(int track, boolean loop) {
        startTrack(track, loop);
    }

    public static void stopTrack(int track) {
        stopPlayer(track);
    }

    public static void releasePlayers() {
    }

    public static void startTrack(int track, boolean loop) {
        try {
            // In MMAPI, a loop count of -1 means repeat indefinitely.
            int loopCount = loop ? -1 : 1;

            // Tracks 0 and 5 play only when setFlags[0] is on, and tracks 1 to 4 never play.
            if ((track == 0 || track == 5) && !MainCanvas.setFlags[0]) {
                return;
            }

            if (track > 0 && track < 5) {
                return;
            }

            if (track < 0 || track >= players.length) {
                return;
            }

            if (currentPlayer != null) {
                // Asking for the track that is already playing does nothing, so repeated calls do
                // not restart the music.
                if (currentTrack == track && currentPlayer.getState() == Player.STARTED) {
                    return;
                }

                currentPlayer.stop();
                currentPlayer.deallocate();
            }

            currentTrack = track;
            currentPlayer = players[track];

            // realize and prefetch reacquire resources that an earlier deallocate may have
            // released, before the loop count is set and playback starts.
            currentPlayer.realize();
            currentPlayer.prefetch();
            currentPlayer.setLoopCount(loopCount);
            currentPlayer.start();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void stopPlayer(int track) {
        try {
            if (track < 0 || track >= players.length) {
                return;
            }

            if (currentPlayer != null) {
                // Stops whatever is playing regardless of which in-range track is passed; the
                // argument only gates the range check.
                currentTrack = -1;
                currentPlayer.stop();
                currentPlayer.deallocate();
                currentPlayer = null;
            }
        } catch (Throwable ex) {}
    }
}
