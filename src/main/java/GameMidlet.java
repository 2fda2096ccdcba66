/*
 * Acts as the MIDlet entry point. The first instance stores itself in the static midlet field,
 * loads the string table from the /lang.dat resource and builds the MainCanvas, and any exception
 * is swallowed. The static texts array is shared state read by getText and formatText, so
 * loadTexts must run before either of them. pauseApp clears MainCanvas key state and sets its
 * paused flag, and exit notifies the platform before clearing the static reference.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static MIDlet midlet = null;

    public static String[] texts;

    public GameMidlet() {
        // Only the first instance initialises; a later construction while midlet is set does
        // nothing.
        if (midlet == null) {
            try {
                midlet = this;
                loadTexts("/lang.dat");
                new MainCanvas(this);
            } catch (Exception ex) {
            }
        }
    }

    public void startApp() {
    }

    public void pauseApp() {
        MainCanvas.keyState = 0;
        MainCanvas.paused = true;
    }

    public static void exit() {
        midlet.notifyDestroyed();
        midlet = null;
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Reads a big-endian int count, then that many readUTF strings, and returns the count; for
     * example, a resource starting with 3 yields a texts array of length 3.
     */
    public static int loadTexts(String filename) throws Exception {
        DataInputStream is = null;
        texts = null;
        InputStream inp = midlet.getClass().getResourceAsStream(filename);
        is = new DataInputStream(inp);
        texts = new String[is.readInt()];

        for (int i = 0; i < texts.length; ++i) {
            texts[i] = is.readUTF();
        }
        inp.close();

        return texts.length;
    }

    public static String getText(int index) {
        String text = null;


        // An index at or past the end yields a placeholder such as "No text: 12" instead of
        // throwing.
        if (index < texts.length) {
            text = texts[index];
        } else {
            text = "No text: " + index;
        }
        return text;
    }

    /**
     * Returns the text with the given index, replacing each "%U" placeholder
     * in turn with the next element of args.
     */
    public static String formatText(int index, String[] args) {
        String text = getText(index);
        if (args.length == 1) {
            text = replaceFirst(text, "%U", args[0]);
        } else {
            for (int i = 0; i < args.length; i++) {
                text = replaceFirst(text, "%U", args[i]);
            }
        }
        return text;
    }

    /**
     * Only the first occurrence is replaced. With "%U of %U" and args {"3","5"}, formatText calls
     * this twice to give "3 of 5". Text without the marker comes back unchanged.
     */
    public static String replaceFirst(String src, String oldValue, String newValue) {
        String dest = "";
        int i = src.indexOf(oldValue);
        if (i != -1) {
            dest = src.substring(0, i) + newValue + src.substring(i + oldValue.length());
        } else {
            dest = src;
        }
        return dest;
    }
}
