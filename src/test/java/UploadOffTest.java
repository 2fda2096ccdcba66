/*
 * Starts the game with the upload-off JAD from test resources and checks that the main menu
 * shrinks to six entries, none of them text 9, the entry OnlineScoresTest chooses for the score
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class UploadOffTest {
    @Test
    public void highscoreUploadZeroHidesOnlineScores() throws Exception {
        GameHarness.start("--propertiesjad", "src/test/resources/upload-off.jad");
        List menu = GameHarness.toMainMenu();
        assertEquals(6, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getString(i).equals(GameHarness.text(9)));
        }
    }
}
