/*
 * Exercises the game's online score screens against a local HTTP score server that runs as a
 * separate Java process. Setup reserves a free port and writes a JAD whose highscore URL points at
 * that port. It then starts the game once through GameHarness, so the canvas, its local score
 * table and the record stores carry over from test to test. Each test first calls startServer or
 * stopServer, then opens the score menu, records a new top score and submits it. startServer
 * always kills any earlier process, so the server's table starts empty in every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Online scores menu against the score server stand-in, on a free local port. */
public class OnlineScoresTest {
    static int port;
    static Process server;
    static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // Binding to port 0 lets the system pick a free port. The socket is closed at once so that
        // the server process can bind the same port later.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        File jad = new File("target/online.jad");
        FileWriter writer = new FileWriter(jad);
        // The server registers its handler on the root path, so the /score path in this URL
        // reaches it.
        writer.write("ProvisionX-Highscore-Url: http://localhost:" + port + "/score\nProvisionX-Highscore-gameCode: TEST\n");
        writer.close();
        canvas = GameHarness.start("--propertiesjad", jad.getPath());
        GameHarness.toMainMenu();
    }

    /**
     * The server source file is run directly with the launcher of the running JVM. Any arguments
     * after the port become the server's question and its choices. Waiting until a plain socket
     * connection succeeds means the HTTP server is listening before the test goes on.
     */
    static void startServer(String... question) throws Exception {
        stopServer();
        String[] command = new String[question.length + 3];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "stubs/ScoreServer.java";
        command[2] = "" + port;
        System.arraycopy(question, 0, command, 3, question.length);
        server = new ProcessBuilder(command).inheritIO().start();
        GameHarness.waitFor(() -> {
            try {
                new Socket("localhost", port).close();
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Also called at the start of startServer and by the no-server test. The null check makes
     * repeated calls harmless, and waitFor lets the process end so that its port is free again.
     */
    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /**
     * Text 9 is the main-menu entry that UploadOffTest expects to vanish when upload is off.
     */
    static void scoreMenu() throws Exception {
        GameHarness.choose(canvas.mainMenu, GameHarness.text(9));
        assertSame(canvas.scoreMenu, GameHarness.current());
    }

    static String showing() {
        return GameHarness.describe(GameHarness.current());
    }

    /** A new top score in the local table, as the name form saves it. */
    static void newTopScore(String name, int score) {
        // Passing true stores the score, while false only asks for its rank, as RulesTest shows.
        // newRecord is set only when the score takes the top place, so each caller needs a score
        // above every one stored before.
        canvas.addHighScore(name, score, true);
        assertTrue(MainCanvas.newRecord);
    }

    /**
     * Checks that the submit form first shows text 18, then fires retryCommand on that form;
     * callers then wait for the result form.
     */
    static void submit() throws Exception {
        GameHarness.choose(canvas.scoreMenu, GameHarness.text(11));
        assertSame(canvas.submitForm, GameHarness.current());
        assertEquals(GameHarness.text(18), ((StringItem) canvas.submitForm.get(0)).getText());
        GameHarness.command(canvas.retryCommand, canvas.submitForm);
    }

    static void back() throws Exception {
        GameHarness.command(canvas.backCommand, GameHarness.current());
    }

    @Test
    public void viewShowsTheServersScoresInRankOrder() throws Exception {
        startServer();
        scoreMenu();
        newTopScore("Ann", 30000);
        submit();
        GameHarness.waitFor(() -> GameHarness.current() == canvas.resultForm);
        back();
        back();
        // Ben's 40000 beats Ann's 30000 both locally and on the fresh server, so the list below
        // has Ben at rank 1 and Ann at rank 2.
        newTopScore("Ben", 40000);
        submit();
        GameHarness.waitFor(() -> GameHarness.current() == canvas.resultForm);
        back();
        // Text 10 opens the view, which lists only the two submitted scores and adds none of its
        // own.
        GameHarness.choose(canvas.scoreMenu, GameHarness.text(10));
        GameHarness.waitFor(() -> GameHarness.current() == canvas.resultForm);
        assertEquals("Top scores", canvas.resultForm.getTitle());
        assertEquals("1. Ben - 40000\n2. Ann - 30000\n", ((StringItem) canvas.resultForm.get(0)).getText());
        back();
        assertSame(canvas.mainMenu, GameHarness.current());
    }

    @Test
    public void submitSendsTheTopScoreAndClearsTheNewRecord() throws Exception {
        startServer();
        scoreMenu();
        newTopScore("Zed", 50000);
        submit();
        GameHarness.waitFor(() -> GameHarness.current() == canvas.resultForm);
        assertEquals("Rank: 1\n", ((StringItem) canvas.resultForm.get(0)).getText());
        assertTrue(showing(), ((StringItem) canvas.resultForm.get(1)).getText().startsWith("1. Zed - 50000\n"));
        // A successful submit clears newRecord, and the cleared state also reaches record store
        // "a": the first byte of its newest record is 0.
        assertFalse(MainCanvas.newRecord);
        RecordStore table = RecordStore.openRecordStore("a", false);
        assertEquals(0, table.getRecord(table.getNextRecordID() - 1)[0]);
        table.closeRecordStore();
        back();
        // without a new top score there is nothing to submit
        scoreMenu();
        GameHarness.choose(canvas.scoreMenu, GameHarness.text(11));
        // No retry command is fired here, so Back leads straight back to the score menu.
        assertEquals(GameHarness.text(14), ((StringItem) canvas.submitForm.get(0)).getText());
        back();
        assertSame(canvas.scoreMenu, GameHarness.current());
        back();
    }

    @Test
    public void aQuestionFromTheServerIsAnsweredThenTheListShows() throws Exception {
        // The first submission is answered with a form titled Question that offers Hall and
        // Cellar.
        startServer("Which room was best?", "Hall", "Cellar");
        scoreMenu();
        newTopScore("Cy", 60000);
        submit();
        GameHarness.waitFor(() -> GameHarness.current() instanceof Form && ((Form) GameHarness.current()).getTitle().equals("Question"));
        Form answer = (Form) GameHarness.current();
        assertEquals("Which room was best?", ((StringItem) answer.get(0)).getText());
        ChoiceGroup choices = canvas.choiceGroup;
        assertEquals(2, choices.size());
        assertEquals("Cellar", choices.getString(1));
        // Choosing index 1 makes the server record question[2], Cellar, and then rank the score it
        // held back.
        choices.setSelectedIndex(1, true);
        GameHarness.command(canvas.answerCommand, answer);
        GameHarness.waitFor(() -> GameHarness.current() == canvas.resultForm);
        assertEquals("Rank: 1\n", ((StringItem) canvas.resultForm.get(0)).getText());
        assertTrue(showing(), ((StringItem) canvas.resultForm.get(1)).getText().startsWith("1. Cy - 60000\n"));
        back();
    }

    @Test
    public void withNoServerViewAlertsAndSubmitOffersARetryThatWorksOnceItIsUp() throws Exception {
        stopServer();
        scoreMenu();
        // With nothing listening on the port, the view ends on alertForm, with title text 21 and
        // message text 20.
        GameHarness.choose(canvas.scoreMenu, GameHarness.text(10));
        GameHarness.waitFor(() -> GameHarness.current() == MainCanvas.alertForm);
        assertEquals(GameHarness.text(21), MainCanvas.alertForm.getTitle());
        assertEquals(GameHarness.text(20), ((StringItem) MainCanvas.alertForm.get(0)).getText());
        back();
        assertSame(canvas.scoreMenu, GameHarness.current());
        newTopScore("Dee", 70000);
        submit();
        // A failed submit stays on submitForm with its text changed to text 22. retryCommand on
        // the same form sends again once the server is up, and the fresh server ranks the score 1.
        GameHarness.waitFor(() -> GameHarness.current() == canvas.submitForm
                && ((StringItem) canvas.submitForm.get(0)).getText().equals(GameHarness.text(22)));
        startServer();
        GameHarness.command(canvas.retryCommand, canvas.submitForm);
        GameHarness.waitFor(() -> GameHarness.current() == canvas.resultForm);
        assertEquals("Rank: 1\n", ((StringItem) canvas.resultForm.get(0)).getText());
        back();
    }
}
