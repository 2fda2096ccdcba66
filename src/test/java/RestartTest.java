/*
 * Runs the game with file-backed record stores, turns a toggle option, adds a high score and
 * enters level 1, then exits and launches GameMidlet again through Headless.main. The new MIDlet's
 * classes come from a different class loader, so the test reads the restarted MainCanvas,
 * GameScreen and PlayerSprite fields by reflection through that loader. Those values can therefore
 * only have come from the stores on disk. The test then checks the setting, the score table, the
 * Continue entry, the New game prompt and the resumed level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Closes the MIDlet and starts it again, as a new MIDlet with the same record stores on disk. */
public class RestartTest {
    /**
     * Set once the restarted MIDlet is running. get must resolve classes through this loader,
     * because the test's own MainCanvas is a different class.
     */
    ClassLoader loader;

    /**
     * A null target reads a static field. getField finds only public fields.
     */
    Object get(String className, Object target, String field) throws Exception {
        Field f = loader.loadClass(className).getField(field);
        return f.get(target);
    }

    /**
     * Deletes depth-first, since File.delete removes only an empty directory. listFiles gives null
     * for a plain file or a missing path, which ends the recursion.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    @Test
    public void settingsScoresAndTheSavedGameOutliveARestart() throws Exception {
        // user.home points at an emptied folder before the first start, so the first-entry check
        // below finds no saved game left from an earlier run.
        File home = new File("target/restart-home").getAbsoluteFile();
        delete(home);
        System.setProperty("user.home", home.getPath());
        MainCanvas canvas = GameHarness.start("--rms", "file");
        GameHarness.toMainMenu();
        // Here the first entry is text 1. After the restart text 50 takes that place, showing that
        // the saved game was found.
        assertEquals(GameHarness.text(1), canvas.mainMenu.getString(0));
        GameHarness.choose(canvas.mainMenu, GameHarness.text(24));
        GameHarness.choose(canvas.optionsList, GameHarness.text(26));
        // Text 31 is the toggle that is read back after the restart as setFlags[0] being false.
        GameHarness.choose(canvas.toggleList, GameHarness.text(31));
        GameHarness.command(canvas.backCommand, canvas.optionsList);
        canvas.addHighScore("Kim", 15500, true);
        // entering a level saves the game; then Exit ends the MIDlet
        GameHarness.enterLevel1();
        GameHarness.press(-21);
        GameHarness.choose(canvas.mainMenu, GameHarness.text(2));
        // Exit must leave GameMidlet.midlet null. The wait below then accepts only a MIDlet other
        // than the old one.
        assertNull(GameMidlet.midlet);

        Headless.main(new String[] { "--rms", "file", "GameMidlet" });
        GameHarness.waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // A distinct loader proves that the classes, and so their static fields, were loaded
        // afresh rather than kept in memory.
        assertFalse(loader == getClass().getClassLoader());
        GameHarness.waitFor(() -> get("MainCanvas", null, "instance") != null && get("MainCanvas", get("MainCanvas", null, "instance"), "mainMenu") != null);
        Canvas restarted = (Canvas) get("MainCanvas", null, "instance");
        Display display = (Display) get("MainCanvas", restarted, "display");
        // After a pause, the key is sent by calling keyPressed on the restarted canvas by
        // reflection; the main menu must then show.
        GameHarness.sleep(3500);
        loader.loadClass("MainCanvas").getMethod("keyPressed", int.class).invoke(restarted, Canvas.KEY_NUM5);
        List menu = (List) get("MainCanvas", restarted, "mainMenu");
        GameHarness.waitFor(() -> display.getCurrent() == menu);
        // the music setting and the score table were read back
        assertFalse(((boolean[]) get("MainCanvas", null, "setFlags"))[0]);
        // Kim's 15500 lands at index 5, as in RulesTest, where a 15000 score also ranks sixth.
        assertEquals(15500, ((int[]) get("MainCanvas", null, "highScores"))[5]);
        assertEquals("Kim", ((String[]) get("MainCanvas", null, "highScoreNames"))[5]);
        // Continue is offered first; New game asks before overwriting the saved game
        assertEquals(GameHarness.text(50), menu.getString(0));
        // The restarted canvas is the listener for its menus, so calling commandAction directly
        // acts like selecting the entry.
        CommandListener listener = (CommandListener) restarted;
        menu.setSelectedIndex(1, true);
        listener.commandAction(List.SELECT_COMMAND, menu);
        GameHarness.waitFor(() -> display.getCurrent() instanceof Form);
        Form help = (Form) display.getCurrent();
        assertSame(get("MainCanvas", restarted, "helpForm"), help);
        assertEquals(GameHarness.text(101), ((StringItem) help.get(0)).getText());
        listener.commandAction((javax.microedition.lcdui.Command) get("MainCanvas", restarted, "backCommand"), help);
        GameHarness.waitFor(() -> display.getCurrent() == menu);
        // Continue resumes level 1 at stage 1 with the lives saved and the score at 0
        menu.setSelectedIndex(0, true);
        listener.commandAction(List.SELECT_COMMAND, menu);
        Class<?> screen = loader.loadClass("GameScreen");
        GameHarness.waitFor(() -> screen.getField("current").get(null) != null && screen.getField("level").getInt(null) == 1
                && !screen.getField("loadPending").getBoolean(screen.getField("current").get(null)));
        assertEquals(1, screen.getField("stage").getInt(null));
        // Lives come back as saved. The score is not saved and restarts at 0, which RulesTest also
        // checks.
        assertEquals(2, loader.loadClass("PlayerSprite").getField("lives").getInt(null));
        assertEquals(0, loader.loadClass("PlayerSprite").getField("score").getInt(null));
        assertSame(restarted, display.getCurrent());
    }
}
