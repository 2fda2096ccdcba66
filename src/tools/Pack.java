/*
 * Converts the content folder into the game's binary files, or, with "jad" as the first argument,
 * writes a JAD for a built jar. In the main mode it writes four kinds of output. lang.dat comes
 * from numbered text lines, and resource0.pak from single-colour PNGs made for every image name
 * found in images.txt or quoted in the game's sources. resource1.pak comes from every .map.txt
 * file combined with the shared legend, and there is one MIDI file per line of music.txt. Every
 * input goes through lines(), and every binary is written big-endian with DataOutputStream.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Build tool: turns the readable content in src/content into the binary resources the MIDlet
 * loads from its jar root (lang.dat, resource0.pak, resource1.pak, 0.mid, 5.mid).
 * Usage: java src/tools/Pack.java CONTENT_DIR OUT_DIR
 */
public class Pack {
    // Field count of each map entry type, indexed by type; the last field is the stage filter.
    static final String[] TYPES = { "item", "ghost", "pedestal", "match", "door", "trigger", "platform", "waypoint",
            "lever", "chest", "armour", "vase", "player", "character", "zone", "clue" };
    /**
     * Kept parallel to TYPES: an entry's type byte is its index there. map() rejects an entry
     * whose field count differs, so a trigger line needs exactly 9 numbers after its name.
     */
    static final int[] SIZES = { 4, 5, 5, 3, 5, 9, 4, 5, 3, 4, 5, 4, 4, 7, 7, 3 };

    public static void main(String[] args) throws Exception {
        // jad mode takes the jar, a file of extra JAD lines and the output path.
        if (args[0].equals("jad")) {
            jad(new File(args[1]), new File(args[2]), new File(args[3]));
            return;
        }
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        Files.write(new File(out, "lang.dat").toPath(), lang(new File(in, "lang.txt")));
        Files.write(new File(out, "resource0.pak").toPath(), pak(images(new File(in, "images.txt"))));
        Map<String, byte[]> maps = new LinkedHashMap<>();
        List<String> legend = lines(new File(in, "maps/legend.txt"));
        // listFiles gives no fixed order, so the entries in resource1.pak may come in any order. A
        // file named 13.map.txt is stored as 13.map.
        for (File f : new File(in, "maps").listFiles()) {
            if (f.getName().endsWith(".map.txt")) {
                maps.put(f.getName().replace(".txt", ""), map(legend, lines(f)));
            }
        }
        Files.write(new File(out, "resource1.pak").toPath(), pak(maps));
        for (String line : lines(new File(in, "music.txt"))) {
            // Each line is the output file name followed by note numbers.
            String[] t = line.split("\\s+");
            Files.write(new File(out, t[0]).toPath(), midi(t));
        }
    }

    /** The JAD beside the jar: its manifest's attributes, the jar's URL and size, then extras. */
    static void jad(File jar, File extra, File out) throws Exception {
        StringBuilder text = new StringBuilder();
        try (java.util.jar.JarFile file = new java.util.jar.JarFile(jar)) {
            for (Map.Entry<Object, Object> e : file.getManifest().getMainAttributes().entrySet()) {
                if (e.getKey().toString().startsWith("MIDlet") || e.getKey().toString().startsWith("MicroEdition")) {
                    text.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
                }
            }
        }
        // The URL is the bare file name, so the JAD expects the jar in the same folder. The size
        // is the jar's length in bytes.
        text.append("MIDlet-Jar-URL: ").append(jar.getName()).append('\n');
        text.append("MIDlet-Jar-Size: ").append(jar.length()).append('\n');
        for (String line : lines(extra)) {
            text.append(line).append('\n');
        }
        Files.writeString(out.toPath(), text);
    }

    static List<String> lines(File f) throws Exception {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath())) {
            // Only lines that start with # at the very first column count as comments.
            if (!line.isBlank() && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    static byte[] lang(File f) throws Exception {
        Map<Integer, String> texts = new LinkedHashMap<>();
        int count = 0;
        for (String line : lines(f)) {
            // Each line is an index, a tab, then the text, where a literal \n becomes a newline.
            int tab = line.indexOf('\t');
            int index = Integer.parseInt(line.substring(0, tab));
            texts.put(index, line.substring(tab + 1).replace("\\n", "\n"));
            count = Math.max(count, index + 1);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(count);
        for (int i = 0; i < count; i++) {
            data.writeUTF(texts.getOrDefault(i, ""));
        }
        return bytes.toByteArray();
    }

    /** Every image the sources name, plus the listed ones, each also as its "_flip.png" twin. */
    static Map<String, byte[]> images(File f) throws Exception {
        List<String[]> specs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String line : lines(f)) {
            // A spec line holds a name pattern, a width, a height and an optional hex colour.
            String[] t = line.split("\\s+");
            specs.add(t);
            Matcher range = Pattern.compile("(.*)\\{(\\d+)-(\\d+)\\}(.*)").matcher(t[0]);
            // A {from-to} range expands to one name per number. A pattern with * adds no names
            // itself and only matches names found elsewhere, and anything else is a literal name.
            if (range.matches()) {
                for (int i = Integer.parseInt(range.group(2)); i <= Integer.parseInt(range.group(3)); i++) {
                    names.add(range.group(1) + i + range.group(4));
                }
            } else if (!t[0].contains("*")) {
                names.add(t[0]);
            }
        }
        // Quoted word.png literals in the game's source files are added too. The path is relative,
        // so the tool must run from the project root.
        for (File src : new File("src/main/java").listFiles()) {
            Matcher m = Pattern.compile("\"(\\w+\\.png)\"").matcher(Files.readString(src.toPath()));
            while (m.find()) {
                if (!names.contains(m.group(1))) {
                    names.add(m.group(1));
                }
            }
        }
        Map<String, byte[]> result = new LinkedHashMap<>();
        for (String name : names) {
            for (String[] t : specs) {
                // Turns the pattern into a regex, so tile{1-3}.png becomes tile.*\.png. The first
                // spec that matches wins, and a name that no spec matches gets no image.
                String glob = t[0].replaceAll("\\{\\d+-\\d+\\}", "*").replace(".", "\\.").replace("*", ".*");
                if (name.matches(glob)) {
                    // Without a colour column, the colour comes from the name's hash. OR-ing in
                    // 0x404040 keeps each channel at 0x40 or above.
                    int rgb = t.length > 3 ? Integer.parseInt(t[3], 16) : (name.hashCode() & 0xffffff) | 0x404040;
                    byte[] png = png(Integer.parseInt(t[1]), Integer.parseInt(t[2]), rgb);
                    result.put(name, png);
                    // The twin's key is the whole name plus the suffix, e.g. stone.png_flip.png,
                    // and it holds the same bytes.
                    result.put(name + "_flip.png", png);
                    break;
                }
            }
        }
        return result;
    }

    static byte[] png(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** Header: short header size, short count, per entry UTF name, int offset, short size. */
    static byte[] pak(Map<String, byte[]> entries) throws Exception {
        // The header is 4 bytes for the two shorts plus, per entry, 2 length bytes, the name, a
        // 4-byte offset and a 2-byte size. One entry named a.png gives 4 + 2 + 5 + 4 + 2 = 17. The
        // UTF-8 length matches writeUTF's for names without NUL or characters outside the Basic
        // Multilingual Plane.
        int header = 4;
        for (String name : entries.keySet()) {
            header += 2 + name.getBytes("UTF-8").length + 4 + 2;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(header);
        data.writeShort(entries.size());
        // Offsets count from the end of the header, starting at 0, and the data follows in the
        // same order as the index. Sizes and the header size each take two bytes.
        int offset = 0;
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            data.writeUTF(e.getKey());
            data.writeInt(offset);
            data.writeShort(e.getValue().length);
            offset += e.getValue().length;
        }
        for (byte[] b : entries.values()) {
            data.write(b);
        }
        return bytes.toByteArray();
    }

    /**
     * A map: "legend" lines map a character to a tile, "row" lines give the grid top to bottom,
     * and entry lines are a type name followed by its fields.
     */
    static byte[] map(List<String> legend, List<String> source) throws Exception {
        Map<Character, Integer> tiles = new LinkedHashMap<>();
        List<String> rows = new ArrayList<>();
        List<String[]> entries = new ArrayList<>();
        // The shared legend comes first, so a legend line in a map file replaces the shared tile
        // for the same character.
        List<String> all = new ArrayList<>(legend);
        all.addAll(source);
        for (String line : all) {
            String[] t = line.trim().split("\\s+");
            if (t[0].equals("legend")) {
                tiles.put(t[1].charAt(0), Integer.parseInt(t[2]));
            } else if (t[0].equals("row")) {
                // Row text is taken from the untrimmed line, starting one character after "row",
                // so spaces inside a row stay as tile characters.
                rows.add(line.substring(line.indexOf("row") + 4));
            } else {
                entries.add(t);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The grid is written column by column, with the width taken from the first row. Rows ab,
        // cd and ef give cols 2 and rows 3, followed by the tiles for a, c, e, b, d, f.
        int cols = rows.get(0).length();
        data.writeInt(cols);
        data.writeInt(rows.size());
        for (int x = 0; x < cols; x++) {
            for (String row : rows) {
                data.writeByte(tiles.get(row.charAt(x)));
            }
        }
        // The field-count table comes before the entries and gives the number of shorts that
        // follow each type byte.
        data.writeInt(SIZES.length);
        for (int size : SIZES) {
            data.writeInt(size);
        }
        data.writeInt(entries.size());
        for (String[] t : entries) {
            // Any line that is neither legend nor row is an entry, and each of its fields is
            // written as a short.
            int type = List.of(TYPES).indexOf(t[0]);
            if (type < 0 || t.length - 1 != SIZES[type]) {
                throw new IllegalArgumentException("bad entry: " + String.join(" ", t));
            }
            data.writeByte(type);
            for (int i = 1; i < t.length; i++) {
                data.writeShort(Integer.parseInt(t[i]));
            }
        }
        return bytes.toByteArray();
    }

    /** A one-track MIDI file playing the notes one beat each. */
    static byte[] midi(String[] t) throws Exception {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int i = 1; i < t.length; i++) {
            int note = Integer.parseInt(t[i]);
            // Each note is delta 0, a note-on at velocity 80, then a delta of 0x83 0x60, and the
            // note-off. That delta is the variable-length form of 3·128 + 96 = 480 ticks, one
            // beat.
            track.write(new byte[] { 0, (byte) 0x90, (byte) note, 80, (byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0 });
        }
        track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBytes("MThd");
        // Header chunk: length 6, format 0, one track, 480 ticks per beat.
        data.writeInt(6);
        data.writeShort(0);
        data.writeShort(1);
        data.writeShort(480);
        data.writeBytes("MTrk");
        data.writeInt(track.size());
        track.writeTo(data);
        return bytes.toByteArray();
    }
}
