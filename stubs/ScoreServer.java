/*
 * One synchronized handler serves every path. It reads an int request type and two header strings,
 * unmasks the remaining bytes with KEY, and reads name–value pairs until the body ends. Types 1
 * and 2 get a rank and at most ten scores, a type 4 answer is ranked only while a question is
 * pending, and any other request gets -1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server, for this machine: keeps scores in memory and answers the
 * game's score requests (ScoreSender) in the reply format MainCanvas.handleServerResponse reads.
 * Usage: java stubs/ScoreServer.java PORT [QUESTION CHOICE...]
 * With a question, the first submitted score is answered with the question; the answer is
 * recorded and answered with that submission's rank.
 */
public class ScoreServer {
    // The protocol's shared mask key (MainCanvas.keyBytes).
    static final byte[] KEY = "SECRET_KEY".getBytes();
    static final List<String[]> scores = new ArrayList<>();
    static String[] question;
    static String[] pending;
    static final List<String> answers = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length > 1) {
            question = new String[args.length - 1];
            System.arraycopy(args, 1, question, 0, question.length);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server on port " + args[0]);
    }

    static synchronized void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            int type = in.readInt();
            in.readUTF();
            in.readUTF();
            int headerEnd = body.length - in.available();
            for (int i = headerEnd; i < body.length; i++) {
                body[i] ^= KEY[i % KEY.length];
            }
            in = new DataInputStream(new ByteArrayInputStream(body, headerEnd, body.length - headerEnd));
            Map<String, String> fields = new HashMap<>();
            try {
                while (true) {
                    fields.put(in.readUTF(), in.readUTF());
                }
            } catch (EOFException end) {
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(reply);
            out.writeLong(System.currentTimeMillis());
            String[] entry = { fields.get("playerName"), fields.get("score") };
            if (type == 1 && question != null && answers.isEmpty() && pending == null) {
                pending = entry;
                out.writeInt(6);
                out.writeByte(0);
                out.writeInt(1);
                out.writeUTF("Question");
                out.writeUTF(question[0]);
                out.writeInt(question.length - 1);
                for (int i = 1; i < question.length; i++) {
                    out.writeUTF(question[i]);
                }
            } else if (type == 1 || type == 2 || type == 4 && pending != null) {
                int rank = -1;
                if (type == 4) {
                    answers.add(question[1 + Integer.parseInt(fields.get("questionResponse"))]);
                    System.out.println("answer to question " + fields.get("questionId") + ": " + answers.get(answers.size() - 1));
                    entry = pending;
                    pending = null;
                }
                if (type != 2) {
                    rank = 1;
                    while (rank <= scores.size() && Integer.parseInt(scores.get(rank - 1)[1]) >= Integer.parseInt(entry[1])) {
                        rank++;
                    }
                    scores.add(rank - 1, entry);
                }
                out.writeInt(1);
                out.writeInt(rank);
                out.writeUTF("Top scores");
                int count = Math.min(10, scores.size());
                out.writeInt(count);
                for (int i = 0; i < count; i++) {
                    out.writeUTF(scores.get(i)[0]);
                    out.writeUTF(scores.get(i)[1]);
                }
                out.writeUTF("");
            } else {
                out.writeInt(-1);
            }
            exchange.sendResponseHeaders(200, reply.size());
            try (OutputStream os = exchange.getResponseBody()) {
                reply.writeTo(os);
            }
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(400, -1);
            } catch (Exception ignored) {
            }
        }
        exchange.close();
    }
}
