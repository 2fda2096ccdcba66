/*
 * Runs the shell of a MIDP game. It is a canvas that owns the game thread, the menus and forms,
 * key input, saving to record stores, loading of pack-file resources, and small fixed-point and
 * text-wrapping helpers. The constructor shows the canvas and starts run. run calls initialize
 * once, then loops at about 50 ms per frame, each pass either handling one queued command or
 * updating the engine. commandAction only queues the command, so the menu and form logic in
 * handleCommand runs on the game thread. Most state is static and shared with GameScreen,
 * PlayerSprite and Sprite through static fields and the instance reference.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends ScoreSender implements CommandListener, Runnable {

   //high score server stuff
   public static String serverUrl = "http://highscores.example/hiscore/in";

   /**
    * Sent with every ScoreSender request. initialize replaces it when the matching application
    * property is present, as it does for serverUrl and portalCode.
    */
   public static String gameCode = "GAME_CODE";

   public static String portalCode = "PORTAL_CODE";

   /**
    * When false, initialize leaves the high-score server entry out of the main menu.
    */
   public static boolean uploadEnabled = true;

   /**
    * Set when the "i-am" application property exists. It makes new games start at stage 13 and
    * turns uploading off.
    */
   public static boolean iAmMode;

   //resource stuff

   public static byte[][] resourceData;

   /**
    * Set before the packs are read, so they are read at most once per run, even if the read
    * throws.
    */
   public static boolean resourcesLoaded;

   /**
    * Name of the pack whose directory is parsed. "/resource0.pak" selects resourceData[0] and any
    * other name selects resourceData[1].
    */
   public static String currentResource = "";

   /**
    * Forward-only cursor into the current pack. When it is null, getResource reopens the pack from
    * byte 0.
    */
   public static DataInputStream resourceStream = null;

   /**
    * Byte offset the cursor has reached. getResource compares it with an entry's offset to choose
    * between skipping forward and reopening.
    */
   public static int resourcePosition = 0;

   /**
    * Absolute entry offsets, already including the header size. Index i matches resourceSizes[i]
    * and resourceNames[i].
    */
   public static int[] resourceOffsets;

   public static short[] resourceSizes;

   public static String[] resourceNames;

   //back command
   public Command backCommand;

   //save command
   public Command saveCommand;

   //start command
   public Command startCommand;

   /**
    * Set in initialize when the platform string contains "3650". It changes the info text and
    * makes keyPressed ignore KEY_NUM2 on the game-action path.
    */
   public static boolean is3650;

   public static Command clearCommand;

   public static Command menuCommand;

   public static Command blankCommand = new Command(" ", Command.BACK, 0);

   //global stuff
   public static final byte[] keyBytes = "SECRET_KEY".getBytes();

   public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

   /**
    * Set at the start of initialize. showAlert and loadResourceFile dereference it, so neither may
    * run before initialize.
    */
   public static MainCanvas instance;

   //engine stuff

   public static boolean paused;

   /**
    * Kept ordered by layer through addSprite, so paintSprites draws lower layers first.
    */
   public static SpriteList spriteList = new SpriteList();

   /**
    * Game clock in milliseconds. It starts at wall time at the end of initialize and advances by
    * exactly 50 per unpaused frame, so it stops while paused.
    */
   public static long frameTime;

   /**
    * Value of frameTime at the most recent key press. run uses it to age keyPressedState.
    */
   public static long lastKeyTime;

   public static int screenWidth;

   public static int screenHeight;

   /**
    * Bitmask of keys held now. Bits are 1 up, 2 down, 3 left, 4 right, 5 fire or key 5, 6 and 7
    * for raw codes -21 and -22, 8 to 12 for keys 1, 3, 7, 9 and star, 13 and 14 for game A and B,
    * 15 for key 0, 16 for pound, and 17 for any other key.
    */
   public static int keyState;

   /**
    * Collects every bit of keyState seen at a press. run clears it once 100 ms of game time pass
    * without a press, so a quick tap stays visible for at least two frames.
    */
   public static int keyPressedState;

   //screen userInterface elements

   public List mainMenu;
   public List optionsList;
   public List toggleList;
   public List scoreMenu;
   public Form infoForm;
   public Form helpForm;
   public Form creditsForm;
   public Form resultForm;
   public Form nameForm;
   public Form submitForm;

   public TextField nameField;

   public Display display;
   public ChoiceGroup choiceGroup;

   //high scores
   public static int[] highScores = new int[10];

   public static String[] highScoreNames = new String[10];

   public static GameScreen gameEngine;

   /**
    * Option toggles saved as a bitmask in the store "sets". Flag 0 controls music, and the options
    * list never reaches flag 1.
    */
   public static boolean[] setFlags = new boolean[10];

   public static String playerName = "";

   public static String lastResourceName = "";

   /**
    * Set when a local score takes rank 1. It is saved with the score table and cleared when the
    * server reports a rank.
    */
   public static boolean newRecord;

   /**
    * 1 after the score menu's first entry and 2 after its second. handleServerResponse uses it to
    * choose between an alert and the retry form on failure.
    */
   public int pendingAction;

   /**
    * Id of the question from the last code-6 server response. The answer command sends it back.
    */
   public static long questionId;

   public Command retryCommand;

   public Command answerCommand;

   /**
    * The display is switched to this canvas before the thread starts. Menus, commands and instance
    * are built later on that thread by initialize, so they are null until it runs.
    */
   public MainCanvas(MIDlet m) throws Exception {
      try {
         String platform = System.getProperty("microedition.platform");
         // On a platform string containing "6600", the help form is built early and is6600 keeps
         // handleCommand from discarding it.
         if (platform != null && platform.indexOf("6600") != -1) {
            showHelpForm();
            is6600 = true;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      midlet = m;
      display = Display.getDisplay(m);
      display.setCurrent(this);
      serviceRepaints();
      new Thread(this).start();
   }

   public static void flushState() {
   }

   public static void releaseState() {
   }

   /**
    * With save true, packs setFlags into an int, where bit i is flag i, and stores it. With save
    * false, reads that int and sets the matching flags.
    */
   public void syncSetFlags(boolean save) {

      if (save) {
         // Store set flags
         int v = 0;
         for (int i = 0; i < setFlags.length; i++) {
            if (setFlags[i]) {
               // Example: flags 0 and 2 set give v = 1 + 4 = 5.
               v |= (1 << i);
            }
         }
         storeInt("sets", v, true);
      } else {
         // On an empty store, storeInt saves -1 and returns it. That sets every bit, so all ten
         // flags start true on first run. Loading only turns flags on, never off.
         int m = storeInt("sets", -1, false);
         for (int i = 0; i < setFlags.length; i++) {
            if ((m & (1 << i)) != 0) {
               setFlags[i] = true;
            }
         }
      }
   }

   public boolean hasSavedGame;

   public MIDlet midlet;

   public boolean is6600;

   /**
    * Opening with create true makes an empty store if none exists. The result is true only when at
    * least one record is present, and any failure gives false.
    */
   public static boolean hasGameRecord() {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore("gs", true);
         if (rs.getNumRecords() > 0) {
            return true;
         }
      } catch (Exception e) {
      } finally {
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         } catch (Exception e) {
         }
      }
      return false;
   }

   /**
    * Inserts text at index only when no entry has exactly the same string, so repeated calls add
    * it once.
    */
   public static void insertIfAbsent(List list, String text, int index) {
      boolean exists = false;
      for (int i = 0, max = list.size(); i < max; i++) {
         if (list.getString(i).equals(text)) {
            exists = true;
            break;
         }
      }
      if (!exists) {
         list.insert(index, text, null);
      }
   }

   /**
    * Record layout: level, previousLevel, stage, lives, score, the size of collected, then each
    * collected value, all as ints. Exceptions are swallowed, so a failed save leaves no trace
    * beyond a missing or partial store.
    */
   public static void saveGame() {
      RecordStore rs = null;
      try {
         try {
            // Deleting first makes the new record ID 1, which is the ID loadGame reads.
            RecordStore.deleteRecordStore("gs");
         } catch (Exception e) {
         }
         rs = RecordStore.openRecordStore("gs", true);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         dos.writeInt(GameScreen.level);
         dos.writeInt(GameScreen.previousLevel);
         dos.writeInt(GameScreen.stage);
         dos.writeInt(PlayerSprite.lives);
         dos.writeInt(PlayerSprite.score);
         dos.writeInt(PlayerSprite.collected.size());
         for (int i = 0; i < PlayerSprite.collected.size(); i++) {
            dos.writeInt(((Integer) PlayerSprite.collected.elementAt(i)).intValue());
         }
         byte[] gs = baos.toByteArray();
         rs.addRecord(gs, 0, gs.length);
      } catch (Exception e) {
      } finally {
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Reads the layout written by saveGame in the same order. On any error, fields read before the
    * failure keep their new values and the rest keep their old ones.
    */
   public static void loadGame() {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore("gs", true);
         byte[] gs = rs.getRecord(1);
         ByteArrayInputStream bais = new ByteArrayInputStream(gs);
         DataInputStream dis = new DataInputStream(bais);
         GameScreen.level = dis.readInt();
         GameScreen.previousLevel = dis.readInt();
         GameScreen.stage = dis.readInt();
         PlayerSprite.lives = dis.readInt();
         // the stored score is skipped, the game resumes with zero
         PlayerSprite.score = 0;
         dis.readInt();
         // The stored count sets how many ints follow. A fresh Vector replaces collected before
         // they are appended.
         int col = dis.readInt();
         PlayerSprite.collected = new Vector();
         for (int i = 0; i < col; i++) {
            PlayerSprite.collected.addElement(new Integer(dis.readInt()));
         }
      } catch (Exception e) {
      } finally {
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * With save true, writes value as four big-endian bytes and returns it. With save false,
    * returns the stored value, or stores value and returns it if the store is empty. Example:
    * 0x01020304 is stored as 01 02 03 04. On any error value is returned unchanged.
    */
   public int storeInt(String store, int value, boolean save) {
      try {
         RecordStore rs = RecordStore.openRecordStore(store, true);
         byte[] data = new byte[4];
         data[0] = (byte)(value >> 24);
         data[1] = (byte)(value >> 16);
         data[2] = (byte)(value >> 8);
         data[3] = (byte)value;
         // An empty store gets value written whatever save is, so the first load seeds the store
         // with the caller's default.
         if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
         } else if (save) {
            rs.setRecord(1, data, 0, data.length);
         } else if (!save) {
            value = 0;
            byte[] stored = rs.getRecord(1);
            value |= (0xFF & stored[0]) << 24;
            value |= (0xFF & stored[1]) << 16;
            value |= (0xFF & stored[2]) << 8;
            value |= (0xFF & stored[3]);
         }
         rs.closeRecordStore();
         return value;
      } catch (Exception e) {
      }
      return value;
   }

   /**
    * Same contract as storeInt, but for a single name string in the store "name". initialize
    * passes a default text so that first run stores and returns it.
    */
   public static String storeName(String name, boolean save) {
      try {
         RecordStore rs = RecordStore.openRecordStore("name", true);
         byte[] data = name.getBytes();
         if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
         } else if (save) {
            // The store is deleted and recreated so it only ever holds one record, the latest
            // name.
            rs.closeRecordStore();
            rs = null;
            RecordStore.deleteRecordStore("name");
            rs = RecordStore.openRecordStore("name", true);
            rs.addRecord(data, 0, data.length);
         } else {
            // Reads the newest record, whose ID is one below the next ID to be issued.
            name = new String(rs.getRecord(rs.getNextRecordID() - 1));
         }
         rs.closeRecordStore();
         return name;
      } catch (Exception e) {
      }
      return name;
   }

   /**
    * Builds the info screen from text 6, a body, and text 7. On a 96×65 screen the two texts
    * substituted into the body are blanked.
    */
   public void showInfoForm() {
      infoForm = new Form(GameMidlet.getText(6));
      if (is3650) {
         infoForm.append(GameMidlet.getText(99));
      } else {
         String[] text = new String[] { GameMidlet.getText(103),
               GameMidlet.getText(102) };
         if (screenWidth == 96 && screenHeight == 65) {
            text[0] = "";
            text[1] = "";
         }
         infoForm.append(GameMidlet.formatText(100, text));
      }
      infoForm.append(GameMidlet.getText(7));
      infoForm.addCommand(backCommand);
      infoForm.setCommandListener(this);
      display.setCurrent(infoForm);

   }

   public void showCreditsForm() {
      creditsForm = new Form(GameMidlet.getText(8));
      creditsForm.append(GameMidlet.getText(23));
      creditsForm.addCommand(backCommand);
      creditsForm.setCommandListener(this);
      display.setCurrent(creditsForm);
   }

   /**
    * Shows the score and rank, with a name field limited to 10 characters and prefilled with
    * playerName. Save and clear are handled by handleCommand.
    */
   public void showNameEntry(int rank, int score) {

      nameForm = new Form(GameMidlet.getText(38));
      nameForm.append(GameMidlet.formatText(41, new String[] { "" + score })
            + "\n");

      nameForm.append(GameMidlet.formatText(42, new String[] { "" + rank }) + "\n");

      nameField = new TextField(GameMidlet.getText(43), playerName, 10,
            TextField.ANY);

      nameForm.append(nameField);
      saveCommand = new Command(GameMidlet.getText(44), Command.OK, 0);
      clearCommand = new Command(GameMidlet.getText(107), Command.OK, 0);
      nameForm.addCommand(saveCommand);
      nameForm.addCommand(clearCommand);
      nameForm.setCommandListener(this);
      display.setCurrent(nameForm);

   }

   /**
    * With insert false, returns the 1-based rank score would take, or -1 if it is below all ten.
    * With insert true, inserts score at the first slot whose score it equals or beats, shifts the
    * rest down, drops the last, and saves. Example: 15000 into 20000, 19000, ..., 11000 lands at
    * rank 6.
    */
   public int addHighScore(String name, int score, boolean insert) {

      if (!insert) {
         for (int i = 0; i < highScores.length; i++) {
            if (score >= highScores[i]) {
               return i + 1;
            }
         }
         return -1;
      } else {
         int[] scores = new int[highScores.length];
         String[] names = new String[highScores.length];
         for (int i = 0; i < highScores.length; i++) {
            scores[i] = highScores[i];
            names[i] = highScoreNames[i];
         }

         // Comparisons read the old highScores while writes go to the copies, so shifting never
         // affects which slot is found. A tie places the new score above the existing one.
         for (int k = 0; k < highScores.length; k++) {
            if (score >= highScores[k]) {
               if (k == 0) {
                  newRecord = true;
               }
               for (int l = k; l < highScores.length - 1; l++) {
                  scores[l + 1] = highScores[l];
                  names[l + 1] = highScoreNames[l];
               }
               scores[k] = score;
               names[k] = name;
               break;
            }
         }
         highScores = scores;
         highScoreNames = names;
         syncHighScores(1);
      }

      // The insert path also returns -1, so only the query path's return value means a rank.
      return -1;
   }

   /**
    * Lists entries as "1. name - score", one per line. username must be at least as long as score.
    * The status and comment texts are skipped when empty.
    */
   public void showScoreResult(String resultName, String statusText, String comment, int[] score, String[] username) {
      resultForm = new Form(resultName);
      if (!statusText.equals("")) {
         resultForm.append(statusText);
      }
      String text = "";
      for (int i1 = 0; i1 < score.length; i1++) {
         text = text + (i1 + 1) + ". " + username[i1] + " - " + score[i1] + "\n";
      }
      resultForm.append(text);
      if (!comment.equals("")) {
         resultForm.append(comment);
      }
      resultForm.addCommand(backCommand);
      resultForm.setCommandListener(this);
      display.setCurrent(resultForm);
   }

   //alert
   public static Form alertForm;

   public static Displayable alertReturn;

   /**
    * Uses a Form with a back command rather than an Alert. alertReturn records where handleCommand
    * returns to, and alertType is not used.
    */
   public static void showAlert(String title, String text, Displayable parent, AlertType alertType) {
      alertReturn = parent;
      alertForm = new Form(title);
      alertForm.append(text);
      alertForm.addCommand(instance.backCommand);
      alertForm.setCommandListener(instance);
      instance.display.setCurrent(alertForm);
   }

   public Displayable pendingDisplayable;

   public Command pendingCommand;

   /**
    * Only records the command for run to handle on the game thread. A second command arriving
    * before run picks up the first replaces it.
    */
   public void commandAction(Command c, Displayable d) {
      pendingCommand = c;
      pendingDisplayable = d;
   }

   /**
    * Builds the help form without showing it, so callers must call display.setCurrent themselves.
    * startCommand and backCommand must already exist.
    */
   public void showHelpForm() {
      helpForm = new Form(GameMidlet.getText(1));
      helpForm.addCommand(startCommand);
      helpForm.addCommand(backCommand);
      helpForm.append(GameMidlet.getText(101));
      helpForm.setCommandListener(this);
   }

   /**
    * Processes the command queued by commandAction. The first checks are not exclusive with the
    * back, start, save and list branches that follow.
    */
   public void handleCommand(Command c, Displayable d) {

      if (c == clearCommand) {
         nameField.setString("");
      }
      if (c == menuCommand) {
         display.setCurrent(mainMenu);
      }
      // Shows a waiting form and creates a sender for the best local score and name.
      if (c == retryCommand) {
         Form form = new Form(GameMidlet.getText(19));
         form.append(GameMidlet.getText(13));
         display.setCurrent(form);
         new ScoreSender(serverUrl, 1, gameCode, portalCode, "score", highScoreNames[0], "" + highScores[0]);
      } else if (c == answerCommand) {
         try {
            // The sender's body is three key/value pairs of UTF strings: the question id, the
            // selected option index, and an empty comment. The sender then runs on its own thread.
            ScoreSender sender = new ScoreSender(serverUrl, 4, gameCode, portalCode, "a", "", "");
            sender.out.writeUTF("questionId");
            sender.out.writeUTF("" + questionId);
            sender.out.writeUTF("questionResponse");
            sender.out.writeUTF("" + choiceGroup.getSelectedIndex());
            sender.out.writeUTF("ap-questionComment");
            sender.out.writeUTF("");

            Form form = new Form(GameMidlet.getText(19));
            choiceGroup = null;
            form.append(GameMidlet.getText(13));
            display.setCurrent(form);

            new Thread(sender).start();

         } catch (Exception e) {
         }
      }
      // Back returns to a screen chosen by the current displayable. Forms reached from the main
      // menu are dropped so they are rebuilt next time.
      if (c == backCommand) {
         if (d == helpForm) {
            if (!is6600) {
               helpForm = null;
            }
            display.setCurrent(mainMenu);
         } else if (d == alertForm) {
            alertForm = null;
            display.setCurrent(alertReturn);
            alertReturn = null;
         } else if (d == infoForm || d == creditsForm || d == optionsList || d == resultForm || d == scoreMenu) {
            if (d == optionsList) {
               // Leaving the options list saves the toggles, so changes made in toggleList persist
               // only when the user backs out this way.
               syncSetFlags(true);
            }
            optionsList = null;
            resultForm = null;
            infoForm = null;
            creditsForm = null;
            display.setCurrent(mainMenu);
         } else if (d == submitForm) {
            submitForm = null;
            display.setCurrent(scoreMenu);
         } else if (d == toggleList) {
            display.setCurrent(optionsList);
         } else {
            // Any other displayable, such as the canvas itself, resumes the game.
            paused = false;
            display.setCurrent(this);
            serviceRepaints();
         }
      } else if (c == startCommand) {
         if (!is6600) {
            helpForm = null;
         }
         startGame(false);
         return;
      } else if (c == saveCommand) {
         // A non-empty name is saved only when it differs from playerName, then inserted into the
         // table with the current score, and the table is shown.
         String pn = nameField.getString();
         // An empty name field shows the alert and saves nothing.
         if (pn.trim().equals("")) {
            showAlert(GameMidlet.getText(27), GameMidlet.getText(37),
                  nameForm, AlertType.ERROR);
         } else {
            // save name
            if (!playerName.equals(pn)) {
               playerName = storeName(pn, true);
            }
            // add high score
            addHighScore(pn, PlayerSprite.score, true);
            // show high score list
            showScoreResult(GameMidlet.getText(27), "", "", highScores, highScoreNames);
         }
      } else if (d instanceof List && c == List.SELECT_COMMAND) {
         // List entries are matched by their displayed text, so two entries with the same text
         // would act as the first branch that matches.
         List list = (List) d;
         String s = list.getString(list.getSelectedIndex());
         if (d == scoreMenu) {
            if (s.equals(GameMidlet.getText(10))) {
               pendingAction = 1;
               //request high score server
               showHighScoreSubmit();
            } else if (s.equals(GameMidlet.getText(11))) {
               pendingAction = 2;
               if (newRecord) {
                  showRetryForm(false);
               } else {
                  submitForm = new Form(GameMidlet.getText(19));
                  submitForm.append(GameMidlet.getText(14));
                  submitForm.addCommand(backCommand);
                  submitForm.setCommandListener(this);
                  display.setCurrent(submitForm);
               }
            }
         } else if (d == mainMenu) {
            if (s.equals(GameMidlet.getText(1))) {
               // With a saved game, the help form is shown and its start command begins a new
               // game. Without one, the game starts at once.
               if (hasSavedGame) {
                  if (!is6600) {
                     showHelpForm();
                  }
                  display.setCurrent(helpForm);
               } else {
                  handleCommand(startCommand, mainMenu);
               }
            } else if (s.equals(GameMidlet.getText(51))) {
               // Resumes the running game by sending event 45 to the current screen's player, with
               // cacheKept set first.
               GameScreen.cacheKept = true;
               GameScreen.current.handleEvent(GameScreen.current.player,
                     45, 0, 0);
               paused = false;
               display.setCurrent(this);
               serviceRepaints();
            } else if (s.equals(GameMidlet.getText(27))) {
               showScoreResult(GameMidlet.getText(27), "", "", highScores, highScoreNames);
            } else if (s.equals(GameMidlet.getText(50))) {
               // Continues the saved game. startGame(true) sets restartPending and resets lives
               // and score.
               GameScreen.bonusTarget = 28000;
               GameScreen.savedPlayerType = 0;
               GameScreen.level = 0;
               paused = false;
               startGame(true);
            } else if (s.equals(GameMidlet.getText(2))) {
               paused = false;
               GameMidlet.exit();
            } else if (s.equals(GameMidlet.getText(9))) {
               display.setCurrent(scoreMenu);
            } else if (s.equals(GameMidlet.getText(24))) {
               // The options list has two entries, mapped to flags 0 and 2.
               Vector sv = new Vector();
               sv.addElement(GameMidlet.getText(26));
               sv.addElement(GameMidlet.getText(34));
               String[] sa = new String[sv.size()];
               for (int i1 = 0; i1 < sa.length; i1++) {
                  sa[i1] = (String) sv.elementAt(i1);
               }
               optionsList = new List(GameMidlet.getText(24), List.IMPLICIT, sa, null);
               optionsList.addCommand(backCommand);
               optionsList.setCommandListener(this);
               display.setCurrent(optionsList);
            } else if (s.equals(GameMidlet.getText(6))) {
               showInfoForm();
            } else if (s.equals(GameMidlet.getText(8))) {
               showCreditsForm();
            }
         } else if (d == toggleList) {
            // toggleList index 0 means on. Options index 0 maps to flag 0, and any higher index is
            // bumped by one, so index 1 edits flag 2.
            boolean on = toggleList.getSelectedIndex() == 0;
            int j = optionsList.getSelectedIndex();
            if (j > 0) {
               j++;
            }
            if (j == 0) {
               // Turning music on starts track 5 while a game screen exists, otherwise track 0.
               // Turning it off stops both tracks.
               if (on && !setFlags[0]) {
                  setFlags[0] = true;
                  if (GameScreen.current != null) {
                     Sprite.playTrack(5, true);
                  } else {
                     Sprite.playTrack(0, true);
                  }
               } else if (!on && setFlags[0]) {
                  Sprite.stopTrack(0);
                  Sprite.stopTrack(5);
               }
            }
            setFlags[j] = on;
            display.setCurrent(optionsList);
         } else if (d == optionsList) {
            // Preselects on or off from the flag's current value and titles the toggle list with
            // the option's text.
            int j = optionsList.getSelectedIndex();
            if (j > 0) {
               j++;
            }
            if (setFlags[j]) {
               toggleList.setSelectedIndex(0, true);
            } else {
               toggleList.setSelectedIndex(1, true);
            }
            toggleList.setTitle(s);
            display.setCurrent(toggleList);
         }
      }
   }

   /**
    * Shows a waiting form and creates a score request with empty name and score. Any exception
    * from the constructor is ignored.
    */
   public void showHighScoreSubmit() {
      Form form = new Form(GameMidlet.getText(15));
      form.append(GameMidlet.getText(16));
      display.setCurrent(form);
      try {
         new ScoreSender(serverUrl, 2, gameCode, portalCode, "score", "", "");
      } catch (Exception e) {
      }

   }

   /**
    * Mode 0 loads the table from store "a", and any other mode saves it. Record layout: newRecord
    * as a boolean, then ten pairs of an int score and a UTF name.
    */
   public void syncHighScores(int mode) {

      RecordStore rs = null;
      try {
         if (mode == 0) {
            rs = RecordStore.openRecordStore("a", true);
            if (rs.getNumRecords() == 0) {
               newRecord = false;
               for (int i1 = 0; i1 < highScores.length; i1++) {
                  // An empty store is seeded with 20000, 19000, down to 11000, alternating names
                  // text 48 and text 49, and saved at once through mode 1.
                  highScores[i1] = 20000 - i1 * 1000;
                  highScoreNames[i1] = (i1 % 2) == 0
                        ? GameMidlet.getText(48) : GameMidlet.getText(49);
               }
               rs.closeRecordStore();
               syncHighScores(1);
               return;
            }
            // Reads the newest record, whose ID is one below the next ID to be issued.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(rs.getNextRecordID() - 1)));
            newRecord = dis.readBoolean();
            for (int i1 = 0; i1 < highScores.length; i1++) {
               highScores[i1] = dis.readInt();
               highScoreNames[i1] = dis.readUTF();
            }
            dis.close();
         } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(newRecord);
            for (int i1 = 0; i1 < highScores.length; i1++) {
               dos.writeInt(highScores[i1]);
               dos.writeUTF(highScoreNames[i1]);
            }
            try {
               // Deleting the store before adding keeps exactly one record in it.
               RecordStore.deleteRecordStore("a");
            } catch (Exception e) {
            }
            rs = RecordStore.openRecordStore("a", true);
            rs.addRecord(baos.toByteArray(), 0, baos.size());
            dos.close();
         }
      } catch (Exception e) {
      }
      // Closes whichever store the chosen branch opened. In the seeding path it was already
      // closed, and any exception from that is swallowed.
      if (rs != null) {
         try {
            rs.closeRecordStore();
         } catch (Exception e) {
         }
      }

   }

   /**
    * resume true continues a saved game. false starts new at stage 1, or 13 in i-am mode. Lives
    * and score are reset in both cases. An engine in state 3 is switched instead of being recreated.
    */
   public void startGame(boolean resume) {
      if (resume) {
         GameScreen.restartPending = true;
      } else {
         GameScreen.bonusTarget = 28000;
         GameScreen.savedPlayerType = 0;
         GameScreen.stage = 1;
         if (iAmMode) {
            GameScreen.stage = 13;
         }
         paused = false;
         GameScreen.previousLevel = -2;
         GameScreen.level = 0;
         PlayerSprite.collected = new Vector();
      }
      PlayerSprite.lives = 2;
      PlayerSprite.score = 0;
      // An engine in state 3 is switched in place. Any other state, or no engine, gets a new
      // GameScreen(2).
      if (gameEngine != null && gameEngine.state == 3) {
         GameScreen.current.switching = true;
         display.setCurrent(this);
         serviceRepaints();
      } else {
         gameEngine = new GameScreen(2);
         display.setCurrent(this);
         serviceRepaints();
      }
   }

   /**
    * Inserts before the first sprite whose layer is greater or equal, so a new sprite lands below
    * existing sprites of the same layer. Example: layers 1,3,3 plus a new 3 gives 1,new,3,3.
    */
   public void addSprite(GameObject object) {
      int j = spriteList.count;
      for (int i1 = 0; i1 < j; i1++) {
         GameObject object1 = spriteList.items[i1];
         if (object.layer <= object1.layer) {
            spriteList.insert(object, i1);
            return;
         }
      }
      spriteList.add(object);
   }

   /**
    * Draws active sprites in list order with the given offset. Later, higher-layer sprites cover
    * earlier ones.
    */
   public void paintSprites(Graphics g, int offsetX, int offsetY) {
      int i1 = spriteList.count;
      for (int j1 = 0; j1 < i1; j1++) {
         if (spriteList.items[j1].active) {
            spriteList.items[j1].draw(g, offsetX, offsetY);
         }
      }
   }

   public void paint(Graphics g) {
      try {
         // While loading, only a black screen with centred text 46 is drawn.
         if (loading) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            g.drawString(GameMidlet.getText(46), screenWidth >> 1, screenHeight >> 1,
                  Graphics.TOP | Graphics.HCENTER);
            repainting = false;
            return;
         }
         // With no engine yet, the screen size is refreshed and GameScreen draws its loading
         // screen. Before initialize sets instance, nothing is drawn.
         if (gameEngine != null) {
            gameEngine.paint(g);
         } else if (instance != null) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            GameScreen.drawLoadingScreen(g);
         }
      } catch (Exception e) {
      }
      // Cleared after every paint, including failed ones.
      repainting = false;
   }

   public static boolean repainting;

   public static int lastKeyCode;

   /**
    * Sets the bit for the key in keyState. Numeric and raw codes are checked first, and other keys
    * go through getGameAction. Key 5 and the fire action share bit 5.
    */
   public void keyPressed(int keyCode) {
      lastKeyCode = keyCode;
      switch (keyCode) {
         case -22: {
            keyState |= (1 << 7);
            break;
         }
         case -21: {
            keyState |= (1 << 6);
            break;
         }
         case KEY_NUM1: {
            keyState |= (1 << 8);
            break;
         }
         case KEY_NUM3: {
            keyState |= (1 << 9);
            break;
         }
         case KEY_NUM7: {
            keyState |= (1 << 10);
            break;
         }
         case KEY_NUM9: {
            keyState |= (1 << 11);
            break;
         }
         case KEY_STAR: {
            keyState |= (1 << 12);
            break;
         }
         case KEY_NUM0: {
            keyState |= (1 << 15);
            break;
         }
         case KEY_POUND: {
            keyState |= (1 << 16);
            break;
         }
         case KEY_NUM5: {
            keyState |= (1 << 5);
            break;
         }
         default: {
            if (is3650) {
               // On that platform, key 2 sets no bit, so it does not act as up.
               if (keyCode == Canvas.KEY_NUM2) {
                  break;
               }
            }
            int i1 = getGameAction(keyCode);
            switch (i1) {
               case LEFT: {
                  keyState |= (1 << 3);
                  break;
               }
               case UP: {
                  keyState |= (1 << 1);
                  break;
               }
               case RIGHT: {
                  keyState |= (1 << 4);
                  break;
               }
               case DOWN: {
                  keyState |= (1 << 2);
                  break;
               }
               case FIRE: {
                  keyState |= (1 << 5);
                  break;
               }
               case GAME_A: {
                  keyState |= (1 << 13);
                  break;
               }
               case GAME_B: {
                  keyState |= (1 << 14);
                  break;
               }
               default: {
                  keyState |= (1 << 17);
                  break;
               }
            }
            break;
         }
      }
      // Example: holding left and pressing fire gives keyState 8|32 = 40, and keyPressedState
      // gains both bits.
      keyPressedState |= keyState;
      lastKeyTime = frameTime;
   }

   /**
    * Clears the same bits keyPressed set. The key-2 exception is not repeated here, and clearing a
    * bit that is not set has no effect.
    */
   public void keyReleased(int keyCode) {

      switch (keyCode) {
         case KEY_POUND:
            releaseKeys(1 << 16);
            break;

         case KEY_NUM7:
            releaseKeys(1 << 10);
            break;

         case -22: {
            releaseKeys(1 << 7);
            break;
         }
         case -21: {
            releaseKeys(1 << 6);
            break;
         }
         case KEY_STAR:
            releaseKeys(1 << 12);
            break;

         case KEY_NUM0:
            releaseKeys(1 << 15);
            break;
         case KEY_NUM3:
            releaseKeys(1 << 9);
            break;
         case KEY_NUM1:
            releaseKeys(1 << 8);
            break;

         case KEY_NUM5:
            releaseKeys(1 << 5);
            break;

         case KEY_NUM9:
            releaseKeys(1 << 11);
            break;
         default: {
            int i1 = getGameAction(keyCode);
            switch (i1) {
               case LEFT:
                  releaseKeys(1 << 3);
                  break;
               case UP:
                  releaseKeys(1 << 1);
                  break;
               case RIGHT:
                  releaseKeys(1 << 4);
                  break;
               case DOWN:
                  releaseKeys(1 << 2);
                  break;
               case FIRE:
                  releaseKeys(1 << 5);
                  break;
               case GAME_A:
                  releaseKeys(1 << 13);
                  break;
               case GAME_B:
                  releaseKeys(1 << 14);
                  break;
               default:
                  releaseKeys(1 << 17);
                  break;
            }
         }

      }
   }

   public void releaseKeys(int k) {
      keyState &= ~k;
   }

   /**
    * Clears held keys so none stay stuck after the screen returns. Music stops unless the main
    * menu is showing, and the game pauses. pendingLoad is set only when resumeAllowed is false.
    */
   public void hideNotify() {
      if (!resumeAllowed) {
         pendingLoad = true;
      }
      keyState = 0;
      frameCounter = 20;
      visible = false;
      shown = false;
      if (display.getCurrent() != mainMenu) {
         Sprite.stopTrack(0);
         Sprite.stopTrack(5);
      }
      paused = true;

   }

   public void showNotify() {
      // frameCounter is reset to 20 on both show and hide. run decrements it once per frame.
      frameCounter = 20;
      visible = true;
      shown = true;
   }

   public static boolean visible;

   public static boolean shown;

   public static boolean loading;

   public static boolean pendingLoad;

   public static int frameCounter;

   /**
    * Engine exceptions are printed and swallowed, so one bad frame does not end the game loop.
    */
   public void updateEngine() {
      try {
         if (gameEngine != null) {
            gameEngine.update();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static boolean resumeAllowed;

   /**
    * Response layout: a long that is ignored, then an int code. Code -1 is failure, 1 is a score
    * list, 6 is a question, and any other code does nothing. A read or parse error counts as
    * failure.
    */
   public void handleServerResponse(byte[] data) {
      boolean failed = false;
      try {
         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(bais);
         dis.readLong();
         int code = dis.readInt();
         int count = 0;
         switch (code) {
            case -1: {
               failed = true;
               break;
            }
            case 1: {
               int rank = dis.readInt();
               String title = dis.readUTF();
               count = dis.readInt();
               String comment = "";
               // A rank other than -1 means the server accepted the score. newRecord is cleared
               // and saved so the same record is not offered again.
               if (rank != -1) {
                  newRecord = false;
                  syncHighScores(1);
                  comment = GameMidlet.formatText(42, new String[] { rank + "\n" });
               }
               String[] created = new String[count];
               int[] score = new int[count];
               for (int i = 0; i < count; i++) {
                  created[i] = dis.readUTF();
                  // Scores arrive as UTF strings. A non-numeric one throws, which counts as
                  // failure.
                  score[i] = Integer.parseInt(dis.readUTF());
               }
               showScoreResult(title, comment, dis.readUTF(), score, created);
               break;

            }
            case 6: {
               // One byte is skipped, then come the question id, title, question text, option
               // count and each option's text.
               dis.readByte();
               questionId = dis.readInt();
               String name = dis.readUTF();
               String question = dis.readUTF();
               count = dis.readInt();
               Form answerForm = new Form(name);
               answerForm.append(question);
               choiceGroup = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
               for (int i = 0; i < count; i++) {
                  choiceGroup.append(dis.readUTF(), null);
               }
               answerForm.append("\n");
               answerForm.append(choiceGroup);
               answerForm.addCommand(answerCommand);
               answerForm.setCommandListener(this);
               display.setCurrent(answerForm);
               break;
            }
            default:
               break;
         }
      } catch (Exception e) {
         failed = true;
      }
      if (failed) {
         // Failure in the first score-menu action shows an alert that returns to the score menu.
         // Any other failure shows the retry form with text 22.
         if (pendingAction != 1) {
            showRetryForm(true);
         } else {
            showAlert(GameMidlet.getText(21),
                  GameMidlet.getText(20), scoreMenu, AlertType.ERROR);
         }
      }
   }

   /**
    * With failed false, shows text 18 instead of text 22. Both offer retry and back.
    */
   public void showRetryForm(boolean failed) {
      submitForm = new Form(GameMidlet.getText(19));
      String text = GameMidlet.getText(18);
      if (failed) {
         text = GameMidlet.getText(22);
      }
      submitForm.append(text);
      submitForm.addCommand(retryCommand);
      submitForm.addCommand(backCommand);
      submitForm.setCommandListener(this);
      display.setCurrent(submitForm);
   }

   /**
    * Order matters. instance is set before anything can use it, and set flags are loaded before
    * the engine is created. Commands are built after the engine and before the menus that attach
    * them. Exceptions in the first block are ignored, so the rest still runs.
    */
   public void initialize() {
      try {
         instance = this;
         repaint();
         serviceRepaints();

         syncSetFlags(false);

         gameEngine = new GameScreen(1);

         playerName = GameMidlet.getText(48);

         //read vars
         String s = midlet.getAppProperty("ProvisionX-Highscore-Url");
         if (s != null) {
            serverUrl = s.trim();
         }
         s = midlet.getAppProperty("ProvisionX-Highscore-gameCode");
         if (s != null) {
            gameCode = s.trim();
         }
         s = midlet.getAppProperty("ProvisionX-Highscore-portalCode");
         if (s != null) {
            portalCode = s.trim();
         }
         iAmMode = midlet.getAppProperty("i-am") != null;

         s = midlet.getAppProperty("ms-highscoreUpload");
         // && binds tighter than ||, so i-am mode disables upload regardless of the property, and
         // a value of "0" disables it otherwise.
         if (s != null && s.trim().equals("0") || iAmMode) {
            uploadEnabled = false;
         }
         String platform = System.getProperty("microedition.platform");
         if (platform != null && platform.indexOf("3650") != -1) {
            is3650 = true;
         }
      } catch (Exception e) {
      }

      syncHighScores(0);
      // Loads the saved name, or stores and returns text 25 on first run, replacing the text 48
      // set above.
      playerName = storeName(GameMidlet.getText(25), false);

      screenWidth = getWidth();
      screenHeight = getHeight();

      GameScreen.game = this;
      GameObject.game = this;

      backCommand = new Command(GameMidlet.getText(5), Command.BACK, 0);
      startCommand = new Command(GameMidlet.getText(44), Command.OK, 0);
      answerCommand = new Command(GameMidlet.getText(12), Command.BACK, 1);

      retryCommand = new Command(GameMidlet.getText(44), Command.OK, 0);

      hasSavedGame = hasGameRecord();

      // Main menu order: continue (only with a saved game), start, high scores, server scores
      // (only when upload is enabled), options, info, credits, exit.
      Vector v = new Vector();
      if (hasSavedGame) {
         v.addElement(GameMidlet.getText(50));
      }
      v.addElement(GameMidlet.getText(1));
      v.addElement(GameMidlet.getText(27));
      if (uploadEnabled) {
         v.addElement(GameMidlet.getText(9));
      }
      v.addElement(GameMidlet.getText(24));
      v.addElement(GameMidlet.getText(6));
      v.addElement(GameMidlet.getText(8));
      v.addElement(GameMidlet.getText(2));
      String[] sa = new String[v.size()];
      for (int i = 0; i < sa.length; i++) {
         sa[i] = (String) v.elementAt(i);
      }

      mainMenu = new List(GameMidlet.getText(0), List.IMPLICIT, sa, null);
      mainMenu.addCommand(backCommand);
      mainMenu.setCommandListener(this);

      //build list of options

      toggleList = new List("", List.IMPLICIT, new String[] { GameMidlet.getText(30), GameMidlet.getText(31) },
            null);
      // Shared by every option. Its title and selection are reset each time an option is chosen.
      toggleList.addCommand(backCommand);
      toggleList.setCommandListener(this);

      scoreMenu = new List(GameMidlet.getText(9), List.IMPLICIT,
            new String[] { GameMidlet.getText(10), GameMidlet.getText(11) }, null);
      scoreMenu.addCommand(backCommand);
      scoreMenu.setCommandListener(this);

      serviceRepaints();

      frameTime = System.currentTimeMillis();
   }

   /**
    * Game thread. After initialize, a pending load shows the loading screen every 20 ms until any
    * key is held. After that, each pass handles one queued command or runs one frame.
    */
   public void run() {
      initialize();
      loading = pendingLoad;
      pendingLoad = false;
      while (true) {
         if (loading) {
            if (keyState != 0) {
               keyState = 0;
               loading = false;
            } else {
               repaint();
               serviceRepaints();
               try {
                  Thread.sleep(20);
               } catch (Exception e) {
               }
               continue;
            }
         }
         if (pendingCommand != null) {
            Command c = pendingCommand;
            Displayable d = pendingDisplayable;
            // Cleared before handling so a command queued during handleCommand is picked up on the
            // next pass.
            pendingCommand = null;
            pendingDisplayable = null;
            handleCommand(c, d);
         } else {
            long ft = System.currentTimeMillis();
            //key check
            if (frameTime - lastKeyTime >= 100) {
               // Example: with a press at frameTime 1000, the taps stay in keyPressedState during
               // frames at 1000 and 1050 and are cleared at 1100.
               keyPressedState = 0;
            }
            frameCounter--;
            updateEngine();
            if (!paused) {
               // The game clock advances by a fixed 50 ms per frame, not by measured time, so slow
               // frames slow the game instead of skipping ahead.
               frameTime += 50;
            }
            long ct = System.currentTimeMillis() - ft;

            // Sleeps for the rest of the 50 ms budget. A frame that takes longer starts the next
            // at once.
            if (ct < 50) {
               try {
                  Thread.sleep(50 - ct);
               } catch (Exception e) {
               }
            }
         }
      }
   }

   /**
    * Dropping resourceNames makes the next loadResourceFile call parse the directory again, even
    * for the same pack.
    */
   public static void releaseResources() {
      resourceOffsets = null;
      resourceSizes = null;
      resourceNames = null;
   }

   /**
    * Reads both resource0.pak and resource1.pak fully into memory once. It then parses the
    * directory of the requested pack: a header-size short, an entry count, then for each entry a
    * name, an offset and a size.
    */
   public static void loadResourceFile(String resourceName) throws Exception {

      if (!resourcesLoaded) {
         resourcesLoaded = true;
         resourceData = new byte[2][];
         // Both packs are read byte by byte into memory, so each later getResource reads from a
         // byte array, not from the jar.
         for (int i = 0; i < resourceData.length; i++) {
            System.gc();
            InputStream dis = new DataInputStream(
                  instance.getClass().getResourceAsStream("/resource" + i + ".pak"));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int bb;
            while ((bb = dis.read()) != -1) {
               bos.write(bb);
            }
            System.gc();
            resourceData[i] = bos.toByteArray();
            System.gc();
            dis.close();
         }
         System.gc();
      }
      closeResourceStream();
      // Returns early when the same pack is still parsed. The stream closed just above is then
      // reopened lazily by getResource.
      if (resourceName.equals(currentResource) && resourceNames != null) {
         return;
      }
      currentResource = resourceName;
      try {
         int pos = 1;
         if (currentResource.equals("/resource0.pak")) {
            pos = 0;
         }
         resourceStream = new DataInputStream(
               new ByteArrayInputStream(resourceData[pos]));
         short headerSize = resourceStream.readShort();
         resourceNames = new String[resourceStream.readShort()];
         resourceOffsets = new int[resourceNames.length];
         resourceSizes = new short[resourceNames.length];
         for (int i = 0; i < resourceNames.length; i++) {
            resourceNames[i] = resourceStream.readUTF();
            // Stored offsets count from the end of the header, so headerSize is added. After the
            // loop the stream is positioned at headerSize, which is why resourcePosition starts
            // there.
            resourceOffsets[i] = resourceStream.readInt() + headerSize;
            resourceSizes[i] = resourceStream.readShort();
         }
         // Example: with headerSize 40, an entry stored at 100 gets offset 140, and reading starts
         // from position 40.
         resourcePosition = headerSize;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Returns the bytes of the named entry in the current pack, or null when no entry has that
    * name. loadResourceFile must have run first.
    */
   public static byte[] getResource(String s) throws Exception {
      lastResourceName = s;
      for (int i = 0; i < resourceNames.length; i++) {
         if (s.equals(resourceNames[i])) {
            // The stream only moves forward. An entry behind the current position, or a closed
            // stream, forces a reopen at 0. Example: position 500 and offset 300 reopen, then skip
            // 300.
            if (resourceOffsets[i] < resourcePosition || resourceStream == null) {
               //restart
               if (resourceStream != null) {
                  closeResourceStream();
               }
               int pos = 1;
               if (currentResource.equals("/resource0.pak")) {
                  pos = 0;
               }
               resourceStream = new DataInputStream(
                     new ByteArrayInputStream(resourceData[pos]));
               resourcePosition = 0;
            }
            resourceStream.skip(resourceOffsets[i] - resourcePosition);
            byte[] bytes = new byte[resourceSizes[i]];
            // After this read the position is the end of the entry, so reading entries in offset
            // order never reopens the stream.
            resourcePosition = resourceOffsets[i] + resourceSizes[i];
            resourceStream.readFully(bytes);
            return bytes;
         }
      }
      return null;
   }

   /**
    * The field is nulled even if close throws, so the next getResource always reopens.
    */
   public static void closeResourceStream() {
      if (resourceStream != null) {
         try {
            resourceStream.close();
            resourceStream = null;
         } catch (Exception e) {
            resourceStream = null;
         }
      }
   }

   /**
    * a*b for two fixed-point values with 10 fraction bits, each cut to 5 fraction bits first.
    * Example: 2048 (2.0) times 1536 (1.5) gives 3072 (3.0).
    */
   public static int multiplyFixed(int a, int b) {
      return (a >> 5) * (b >> 5);
   }

   /**
    * a/b as fixed point with 10 fraction bits. Example: a=3, b=2 gives 3072/2 = 1536, that is 1.5.
    * b of 0 throws ArithmeticException, and a of 2^21 or more overflows on the shift.
    */
   public static int ratioFixed(int a, int b) {
      return (a << 10) / b;
   }

   /**
    * Splits text into lines no wider than max pixels in font. It breaks at spaces, before and
    * after wide characters, and at newlines. A single word too wide for a line is cut at the
    * longest prefix that fits.
    */
   public static String[] wrapText(String text, int max, Font font) {
      Vector v = new Vector();
      int begin = 0;
      int length = text.length();
      int i = -1;
      int j = -1;
      String s = null;
      do {
         j = begin;
         i = text.indexOf('\n', j);
         do {
            int k = j;
            String s2 = s;
            j = nextWrapIndex(text, j);
            // A newline before the next break point ends the line there.
            if (i > -1 && i < j) {
               j = i;
            }
            s = text.substring(begin, j).trim();
            int width = font.stringWidth(s);
            if (width > max) {
               // The first word of a line is too wide, so it is shortened to the longest prefix of
               // at least one character that fits. Otherwise the line ends before the word that
               // overflowed.
               if (k == begin) {
                  for (int l = s.length() - 1; l > 0; l--) {
                     String s3 = s.substring(0, l);
                     if (font.stringWidth(s3) <= max) {
                        j = k + l;
                        s = s3;
                        break;
                     }
                  }
                  break;
               } else {
                  j = k;
                  s = s2;
                  break;
               }
            }
            // At a newline the line ends and the next starts after it, so "ab\ncd" gives "ab" and
            // "cd".
            if (j == i) {
               j++;
               break;
            }
         } while (j < length);
         v.addElement(s);
         begin = j;
      } while (begin < length);
      String array[] = new String[v.size()];
      v.copyInto(array);
      return array;
   }

   /**
    * Returns the index just past the next space, the index of the next wide character, or the text
    * length. A wide character at i returns i+1, so each wide character can wrap on its own.
    */
   private static int nextWrapIndex(String s, int i) {
      if (isWideChar(s.charAt(i))) {
         return i + 1;
      }
      int j;
      while ((j = s.indexOf(' ', i)) == 0) {
         i++;
      }
      if (j == -1) {
         j = s.length();
      } else {
         j++;
      }
      for (int k = i + 1; k < j; k++) {
         if (isWideChar(s.charAt(k))) {
            return k;
         }
      }
      return j;
   }

   /**
    * True for code points in the Unicode blocks from CJK Radicals Supplement up to the Hangul
    * syllables, the CJK compatibility ideographs, and the halfwidth and fullwidth forms.
    */
   private static boolean isWideChar(int i) {
      return i >= 0x2e80 && i < 0xac00 || i >= 0xf900 && i < 0xfb00 || i >= 0xff00 && i < 0xffe0;
   }
}
