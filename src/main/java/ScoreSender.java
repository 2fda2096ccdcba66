/*
 * Builds a score-service request in memory, posts it over HTTP on a background thread and hands
 * the response bytes to MainCanvas.instance.handleServerResponse. The response is null on failure
 * or on a non-200 status. The request is a binary DataOutputStream record: an int request type,
 * the game id and the hash, followed by name/value UTF string pairs. The no-argument constructor
 * only makes a full-screen canvas that reports a fixed 176x204 size and maps number keys 2, 4, 5,
 * 6 and 8 to game actions.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class ScoreSender extends GameCanvas implements Runnable {
    private HttpConnection connection;
    private ByteArrayOutputStream buffer;
    public DataOutputStream out;
    public int bodyStart;
    public String url;

    public ScoreSender() {
        super(false);
        setFullScreenMode(true);
    }

    public int getHeight() {
        return 204;
    }

    public int getWidth() {
        return 176;
    }

    public int getGameAction(int code) {
        switch (code) {
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM5:
                return FIRE;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
            default:
                return super.getGameAction(code);
        }
    }

    public void paint(Graphics g) {
    }

    public ScoreSender(String url, int requestType, String hash, String gameId, String scoreGroup, String playerName, String score) {
        super(false);

        try {
            this.url = url;
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);

            out.writeInt(requestType);
            out.writeUTF(gameId);
            out.writeUTF(hash);

            // bodyStart marks the end of the unmasked header so that run can XOR only the
            // name/value pairs. writeInt takes 4 bytes, and each writeUTF takes 2 length bytes
            // plus the encoded content.
            bodyStart = buffer.size();

            // A score group of "a" sends nothing: no thread starts, so handleServerResponse is not
            // called for this request.
            if (!scoreGroup.equals("a")) {
                out.writeUTF("scoreGroup");
                out.writeUTF(scoreGroup);

                // Only request type 1 carries the score and playerName pairs.
                if (requestType == 1) {
                    out.writeUTF("score");
                    out.writeUTF(score);

                    out.writeUTF("playerName");
                    out.writeUTF(playerName);
                }

                out.writeUTF("ap-returnScoreGroup");
                out.writeUTF(scoreGroup);

                out.writeUTF("requestId");
                // frameTime is sent as decimal text in the requestId value.
                out.writeUTF("" + MainCanvas.frameTime);

                // The thread starts only after every pair is written, so run sees the completed
                // buffer.
                new Thread(this).start();
            }
        } catch (Exception ex) {
        }
    }

    public void run() {
        byte[] response = null;

        try {
            byte[] body = buffer.toByteArray();
            buffer.close();
            out.close();

            // Everything after the header is XOR-masked with the shared key
            for (int i = bodyStart; i < body.length; i++) {
                // The key index comes from the absolute byte position and wraps with modulo; with
                // a key of 8 bytes, for example, body byte 10 would use key byte 2.
                body[i] = (byte) (body[i] ^ MainCanvas.keyBytes[i % MainCanvas.keyBytes.length]);
            }

            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Length", "" + body.length);
            connection.setRequestProperty("Connection", "close");

            OutputStream os = connection.openOutputStream();
            os.write(body);
            os.close();

            DataInputStream is = connection.openDataInputStream();
            // Only a 200 status leads to the body being read byte by byte into response.
            int code = connection.getResponseCode();

            if (code == HttpConnection.HTTP_OK) {
                ByteArrayOutputStream rs = new ByteArrayOutputStream();
                int chunk = 0;

                while ((chunk = is.read()) != -1) {
                    rs.write(chunk);
                }

                response = rs.toByteArray();
                rs.close();
                is.close();
            }
        } catch (Exception ex) {
        } finally {
            try {
                // If Connector.open threw, connection is still null here and the resulting
                // exception is absorbed by the inner catch.
                connection.close();
            } catch (Exception e) {
            }
        }

        // Runs on every path, including failures, with response still null unless a 200 body was
        // read.
        MainCanvas.instance.handleServerResponse(response);
    }
}
