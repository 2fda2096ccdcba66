import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does (MicroEmulator's headless runner, in this JVM) and
 * drives it like a player: keys through keyPressed/keyReleased, menus through commandAction.
 */
public class GameHarness {
    /**
     * A check that waitFor polls; an exception thrown from it ends the wait and goes to the
     * caller.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Shared by every test class in the JVM; null until start has run.
     */
    public static MainCanvas canvas;

    /** Starts the MIDlet once per test JVM, with extra emulator arguments, and waits for its title. */
    public static MainCanvas start(String... extra) throws Exception {
        // Only the first call starts the MIDlet; the extra arguments of later calls are ignored.
        if (canvas == null) {
            // Three fixed options, then the extras, then the MIDlet class last; two extras give
            // six slots, extras at 3 and 4, the class at 5.
            String[] args = new String[extra.length + 4];
            args[0] = "--usesystemclassloader";
            args[1] = "--rms";
            args[2] = "memory";
            System.arraycopy(extra, 0, args, 3, extra.length);
            args[extra.length + 3] = "GameMidlet";
            Headless.main(args);
            // The canvas, its main menu and the engine must all exist, and the engine must be past
            // its frame limit, before tests may send keys.
            waitFor(() -> MainCanvas.instance != null && MainCanvas.instance.mainMenu != null
                    && MainCanvas.gameEngine != null && MainCanvas.gameEngine.frameCount > MainCanvas.gameEngine.frameLimit);
            canvas = MainCanvas.instance;
        }
        return canvas;
    }

    /** From the title screen to the main menu. */
    public static List toMainMenu() throws Exception {
        // On the title screen key 5 opens the main menu.
        press(Canvas.KEY_NUM5);
        waitFor(() -> current() == canvas.mainMenu);
        return canvas.mainMenu;
    }

    public static void waitFor(Condition condition) throws Exception {
        // Polls every 20 ms for up to 20 s; on timeout the error names what the display shows.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; showing " + describe(current()));
            }
            Thread.sleep(20);
        }
    }

    public static void sleep(long millis) throws Exception {
        Thread.sleep(millis);
    }

    public static Displayable current() {
        // Null before start, so a timeout message still works then.
        return canvas == null ? null : canvas.display.getCurrent();
    }

    /** Holds a key down for the given time. */
    public static void hold(int keyCode, long millis) throws Exception {
        // Calls the canvas handlers directly on the test thread.
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
    }

    public static void press(int keyCode) throws Exception {
        // 120 ms down, then 100 ms before anything else, so back-to-back presses stay separate.
        hold(keyCode, 120);
        Thread.sleep(100);
    }

    /**
     * The key code the canvas maps to a game action such as Canvas.UP.
     */
    public static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** Picks the item with this text in a list, as its select command does. */
    public static void choose(List list, String text) throws Exception {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                // Selecting first matters: the command acts on the selected index. Only the first
                // item with this text is used.
                list.setSelectedIndex(i, true);
                command(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError(text + " is not in " + describe(list));
    }

    /** Sends a command and waits until the loop thread has handled it. */
    public static void command(Command c, Displayable d) throws Exception {
        // Waiting only for pendingCommand to clear is not enough: the command may still be
        // running, so the stacks are checked too, with 50 ms to settle.
        canvas.commandAction(c, d);
        waitFor(() -> canvas.pendingCommand == null && !handlingCommand());
        Thread.sleep(50);
    }

    /** Whether the loop thread is inside MainCanvas.handleCommand. */
    static boolean handlingCommand() {
        // Searches every thread by class and method name; renaming MainCanvas.handleCommand makes
        // this always false and command() return early.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("MainCanvas") && frame.getMethodName().equals("handleCommand")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts a new game from wherever the game is, and waits for the hub. */
    public static GameScreen newGame() throws Exception {
        // Gives up after 20 s without failing; the choose below then fails if the item is not
        // there.
        long end = System.currentTimeMillis() + 20000;
        while (current() != canvas.mainMenu && System.currentTimeMillis() < end) {
            // -21 leaves a running game for the menu; otherwise 5 gets past the title.
            press(GameScreen.current != null && current() == canvas ? -21 : Canvas.KEY_NUM5);
            sleep(200);
        }
        choose(canvas.mainMenu, text(1));
        // A help form may come before the game; its start command goes on.
        if (current() == canvas.helpForm) {
            command(canvas.startCommand, canvas.helpForm);
        }
        return waitForLevel(0);
    }

    public static GameScreen waitForLevel(int level) throws Exception {
        // The state must hold twice, 120 ms apart, so a moment between loads is not taken as the
        // level being ready.
        for (int i = 0; i < 2; i++) {
            waitFor(() -> {
                GameScreen g = GameScreen.current;
                return g != null && MainCanvas.gameEngine == g && GameScreen.level == level && !g.loadPending && !g.switching
                        && g.player != null;
            });
            sleep(120);
        }
        return GameScreen.current;
    }

    /** From a new game's hub through the stage's door into level 1, past its intro. */
    public static GameScreen enterLevel1() throws Exception {
        GameScreen game = newGame();
        // Centre of the stage's door column; stage 1 gives x 24.
        walkX(GameScreen.stage * 16 + 8);
        // UP is held only until the level changes, so it does not carry into the new level.
        canvas.keyPressed(key(Canvas.UP));
        waitFor(() -> GameScreen.level == 1);
        canvas.keyReleased(key(Canvas.UP));
        game = waitForLevel(1);
        // A level opens paused on its intro; 5 dismisses it, and two frames of play must have run.
        waitFor(() -> GameScreen.current.paused);
        press(Canvas.KEY_NUM5);
        waitFor(() -> !GameScreen.current.paused && GameScreen.current.frameCount > 2);
        return game;
    }

    public static PlayerSprite player() {
        return GameScreen.current.player;
    }

    /** Walks the current player along one axis toward a pixel position, as a player holds a key. */
    public static void walk(boolean horizontal, int target) throws Exception {
        PlayerSprite p = player();
        int position = horizontal ? p.x : p.y;
        // Within 4 px counts as there, so no key is pressed.
        if (Math.abs(position - target) < 4) {
            return;
        }
        int keyCode = key(horizontal ? (position < target ? Canvas.RIGHT : Canvas.LEFT) : (position < target ? Canvas.DOWN : Canvas.UP));
        canvas.keyPressed(keyCode);
        // Time of the last movement; 600 ms without one means the player is blocked.
        long still = System.currentTimeMillis();
        int last = position;
        while (true) {
            Thread.sleep(5);
            position = horizontal ? p.x : p.y;
            if (position != last) {
                last = position;
                still = System.currentTimeMillis();
            }
            // A message stops the walk, so callers must dismiss it before walking on.
            if (Math.abs(position - target) < 4 || GameScreen.current.messages.size() > 0 || System.currentTimeMillis() - still > 600) {
                break;
            }
            // Also stops once none of the 0x1e bits of keyState are set, without waiting for the
            // stall.
            if ((MainCanvas.keyState & 0x1e) == 0) {
                break;
            }
        }
        canvas.keyReleased(keyCode);
        sleep(60);
    }

    public static void walkX(int x) throws Exception {
        walk(true, x);
    }

    public static void walkY(int y) throws Exception {
        walk(false, y);
    }

    /** Walks to a tile: first along the row the player is in, then along the column. */
    public static void walkTo(int col, int row) throws Exception {
        // Tile centre horizontally, 10 px into the tile vertically; (3, 9) is (56, 154). X is
        // walked first, then Y, and the tests' paths depend on that order.
        walkX(col * 16 + 8);
        walkY(row * 16 + 10);
    }

    /** Holds a direction until the player stops moving (blocked by a wall or an object). */
    public static void push(int gameAction) throws Exception {
        // A target far off screen, so only a stall, a message or the key state ends the walk.
        walk(gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT, gameAction == Canvas.LEFT || gameAction == Canvas.UP ? -1000 : 10000);
    }

    public static int tile(int col, int row) {
        return GameScreen.current.tileAt(col, row);
    }

    public static Monster item(int actorId) {
        // First actor with this id, or null; it must be a Monster or the cast fails.
        for (int i = 0; i < GameScreen.actors.count; i++) {
            if (GameScreen.actors.items[i].actorId == actorId) {
                return (Monster) GameScreen.actors.items[i];
            }
        }
        return null;
    }

    /** Paints a frame; the first pixel along row y (or column x) that is not the black background. */
    public static int firstDrawn(boolean alongRow, int at) {
        GameScreen game = GameScreen.current;
        // Paints into an off-screen image of the screen's size, so the test reads pixels without
        // the display.
        Image frame = Image.createImage(game.screenWidth, game.screenHeight);
        canvas.paint(frame.getGraphics());
        // A single row is screenWidth by 1, a single column 1 by screenHeight.
        int width = alongRow ? game.screenWidth : 1;
        int height = alongRow ? 1 : game.screenHeight;
        int[] line = new int[width * height];
        frame.getRGB(line, 0, width, alongRow ? 0 : at, alongRow ? at : 0, width, height);
        int i = 0;
        // Only the colour bits count, alpha is ignored; all black returns the line's length.
        while (i < line.length && (line[i] & 0xffffff) == 0) {
            i++;
        }
        return i;
    }

    public static String message() {
        // The message on show is the first queued one; null when none.
        return GameScreen.current.messages.size() == 0 ? null : (String) GameScreen.current.messages.elementAt(0);
    }

    public static String text(int index) {
        return GameMidlet.getText(index);
    }

    public static String describe(Displayable d) {
        // String.valueOf turns a null displayable into "null" rather than throwing.
        StringBuffer s = new StringBuffer(String.valueOf(d));
        if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                s.append(" [").append(((List) d).getString(i)).append(']');
            }
        } else if (d instanceof Form) {
            Form f = (Form) d;
            s.append(" \"").append(f.getTitle()).append('"');
            for (int i = 0; i < f.size(); i++) {
                if (f.get(i) instanceof StringItem) {
                    s.append(" [").append(((StringItem) f.get(i)).getText()).append(']');
                }
            }
        }
        return s.toString();
    }
}
