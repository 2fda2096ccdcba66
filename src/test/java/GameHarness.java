import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does (MicroEmulator's headless runner, in this JVM) and
 * drives it like a player: keys through keyPressed/keyReleased, menus through commandAction.
 */
public class GameHarness {
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static MainCanvas canvas;

    /** Starts the MIDlet once per test JVM, with extra emulator arguments, and waits for its title. */
    public static MainCanvas start(String... extra) throws Exception {
        if (canvas == null) {
            String[] args = new String[extra.length + 4];
            System.arraycopy(extra, 0, args, 0, extra.length);
            args[extra.length] = "--usesystemclassloader";
            args[extra.length + 1] = "--rms";
            args[extra.length + 2] = "memory";
            args[extra.length + 3] = "GameMidlet";
            Headless.main(args);
            waitFor(() -> MainCanvas.instance != null && MainCanvas.instance.mainMenu != null
                    && MainCanvas.gameEngine != null && MainCanvas.gameEngine.frameCount > MainCanvas.gameEngine.frameLimit);
            canvas = MainCanvas.instance;
        }
        return canvas;
    }

    /** From the title screen to the main menu. */
    public static List toMainMenu() throws Exception {
        press(Canvas.KEY_NUM5);
        waitFor(() -> current() == canvas.mainMenu);
        return canvas.mainMenu;
    }

    public static void waitFor(Condition condition) throws Exception {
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
        return canvas == null ? null : canvas.display.getCurrent();
    }

    /** Holds a key down for the given time. */
    public static void hold(int keyCode, long millis) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
    }

    public static void press(int keyCode) throws Exception {
        hold(keyCode, 120);
        Thread.sleep(100);
    }

    public static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** Picks the item with this text in a list, as its select command does. */
    public static void choose(List list, String text) throws Exception {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                list.setSelectedIndex(i, true);
                command(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError(text + " is not in " + describe(list));
    }

    /** Sends a command and waits until the loop thread has handled it. */
    public static void command(Command c, Displayable d) throws Exception {
        canvas.commandAction(c, d);
        waitFor(() -> canvas.pendingCommand == null);
        Thread.sleep(50);
    }

    public static String text(int index) {
        return GameMidlet.getText(index);
    }

    public static String describe(Displayable d) {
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
