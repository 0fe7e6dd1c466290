import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Writes the game's data resources from their readable sources.
 * Usage: java src/data/MakeData.java src/data src/main/resources
 *
 * i   constants: 13 sound types, 383 shorts (keys, groups, sprite slots, menus), 44 ints
 * l   the 567 texts of texts.txt, as DataOutputStream.writeUTF strings from offset 0
 * p   one palette of 16 RGB565 colours (entry 0 = transparent, not stored)
 * g0  sprite group 0: sprites 0..121 (slots 0..132), placeholder rectangles and three arrows
 * g4  sprite group 4: sprites 122..139 (slots 133..150), the map's icons and markers
 * s   sounds: empty (the game is silent, every sound type is 0)
 * b0  data blocks: multi-tap table, map records, icons, slot records, building kinds, intro times
 * All multi-byte values are big-endian. The output is the same on every run.
 */
public class MakeData {

    static final int TEXTS = 567, SPRITES = 140, FIRST_G4 = 122;

    public static void main(String[] args) throws IOException {
        Path src = Path.of(args[0]), out = Path.of(args[1]);
        Files.createDirectories(out);
        int[] slotOf = new int[SPRITES];
        byte[][] groups = sprites(slotOf);
        write(out, "i", constants(slotOf));
        write(out, "l", texts(src.resolve("texts.txt")));
        write(out, "p", palette());
        write(out, "g0", groups[0]);
        write(out, "g4", groups[1]);
        write(out, "s", new byte[0]);
        write(out, "b0", blocks());
    }

    // ---------------------------------------------------------------- i: constants

    static byte[] constants(int[] slotOf) throws IOException {
        short[] t = new short[383];
        // Key lists: Siemens key codes + 63 (-59 up, -60 down, -61 left, -62 right, -26 fire,
        // -1 left soft, '0'..'9' = 111..120). Back is fixed in the code as -4 (59).
        put(t, 0, 4, 113);                  // up (game screens)
        put(t, 2, 3, 119);                  // down (game screens)
        put(t, 4, 2, 115);                  // left (map pan)
        put(t, 6, 1, 117);                  // right (map pan)
        put(t, 8, 37, 62, 116, 37);         // confirm (game screens)
        put(t, 12, 4, 113);                 // menu up
        put(t, 14, 3, 119);                 // menu down
        put(t, 16, 62, 37, 116, 62);        // menu select; [16] alone also skips the intro
        put(t, 20, 0, 0);                   // unused
        put(t, 22, 62, 37, 116, 59, 62);    // intro dismiss (holds [16])
        put(t, 27, 2, 115);                 // menu action 2 (ignored)
        put(t, 29, 1, 117);                 // menu action 3 (ignored)
        put(t, 31, 20, 20, 20, 20, 20, 20); // text groups 0..5: any text marks "loaded"
        // Sprite groups 0..5 cover slots [t[37+g], t[38+g]): group 0 = 0..132, group 4 = 133..150.
        int g4 = slotOf[FIRST_G4];
        put(t, 37, 0, g4, g4, g4, g4, 151, 151);
        for (int id = 0; id < SPRITES; id++) t[44 + id] = (short) slotOf[id]; // sprite id -> slot
        put(t, 184, 13, 0);                 // sound groups 0/1: number of sounds
        put(t, 186, 0, 0);                  // sound groups 0/1: first sound id
        for (int z = 0; z < 13; z++) t[188 + z] = (short) z; // sound id -> data slot

        // Menu definitions, back to back from t[201]: type (0 list, 1 text page, 2 game screen),
        // an unused short, then for lists: count and item ids; for pages: source and text/table id.
        int[][] defs = {
            {0, 0, 7, 0, 1, 7, 2, 3, 4, 5},  // 0 main: Continue, New career, Records, Options, Help, About, Exit
            {0, 0, 5, 11, 21, 2, 3, 12},     // 1 in game: Resume, Abandon, Options, Help, Quit career
            {0, 0, 2, 6, 8},                 // 2 options: Sound, Vibration
            {1, 0, 1, 188},                  // 3 page: help text 188 (menu 3 appends text 186)
            {1, 0, 1, 189},                  // 4 page: about text 189
            {1, 0, 3, 18},                   // 5 page: records table (buildScreenText(18))
            {2, 0},                          // 6 custom game screen (updateScreen / paintMenuScreen)
        };
        // Menu id 0..18 -> definition above.
        int[] menuDef = {
            0,        // 0 main menu
            3,        // 1 unused
            1,        // 2 in-game menu
            3,        // 3 help
            2,        // 4 options
            3, 3,     // 5, 6 unused
            4,        // 7 about
            3, 3,     // 8, 9 unused
            6, 6, 6, 6, 6, 6, 6, 6, // 10..17 game screens: new career, hub, activities, detail,
                                    // wager, end of week, week summary, rating report
            5,        // 18 records
        };
        int[] offset = new int[defs.length];
        for (int d = 0, at = 0; d < defs.length; at += defs[d].length, d++) {
            offset[d] = at;
            put(t, 201 + at, defs[d]);
        }
        for (int m = 0; m < menuDef.length; m++) t[276 + m] = (short) offset[menuDef[m]];

        // Menu items 0..21: type (1 open menu, 2 action, 3 game action, 4 on/off option),
        // value (menu id / confirm flag / setting), state (0 shown, 1 grey, 2 hidden), text id.
        int[][] items = {
            {1, 11, 2, 13},   // 0  Continue: open the hub (state set at run time)
            {3, 1, 0, 14},    // 1  New career: asks first; initCareer clears the flag when no career is saved
            {1, 4, 0, 16},    // 2  Options
            {1, 3, 0, 17},    // 3  Help
            {1, 7, 0, 18},    // 4  About
            {2, 1, 0, 21},    // 5  Exit, asks "Exit?"
            {4, 0, 0, 22},    // 6  Sound on/off (setting 0)
            {2, 0, 0, 15},    // 7  Records (performAction opens menu 18)
            {4, 1, 0, 23},    // 8  Vibration on/off (setting 1)
            {2, 1, 0, 24},    // 9  start-up question "Sound?"
            {0, 0, 2, 0},     // 10 unused
            {2, 0, 0, 0},     // 11 Resume
            {3, 1, 0, 1},     // 12 Quit career (asks text 79)
            {2, 0, 0, 184},   // 13 Back (pops the menu)
            {2, 0, 0, 185},   // 14 dialog Yes
            {2, 0, 0, 187},   // 15 dialog No
            {0, 0, 2, 0},     // 16 unused
            {0, 0, 2, 0},     // 17 unused
            {0, 0, 2, 0},     // 18 unused
            {0, 0, 2, 0},     // 19 unused
            {0, 0, 2, 0},     // 20 unused
            {3, 1, 0, 76},    // 21 Abandon the round (asks text 78; label set at run time)
        };
        for (int i = 0; i < items.length; i++) put(t, 295 + 4 * i, items[i]);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.write(new byte[13]);                      // sound types 0..12: all 0 (no sound)
        for (short v : t) o.writeShort(v);
        for (int k = 0; k < 44; k++) o.writeInt(0); // text offset 0, no sound offsets/lengths
        return check(bytes, 955, "i");
    }

    static void put(short[] t, int at, int... values) {
        for (int v : values) t[at++] = (short) v;
    }

    // ---------------------------------------------------------------- l: texts

    static byte[] texts(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        if (lines.size() != TEXTS) throw new IllegalStateException("texts.txt: need " + TEXTS + " lines");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        for (int id = 0; id < TEXTS; id++) {
            String line = lines.get(id).replace("\r", "");
            int tab = line.indexOf('\t');
            String head = tab < 0 ? line : line.substring(0, tab);
            if (Integer.parseInt(head.trim()) != id) throw new IllegalStateException("texts.txt: line " + (id + 1) + " is not id " + id);
            String text = unescape(tab < 0 ? "" : line.substring(tab + 1));
            for (char c : text.toCharArray())
                if (c >= 19 && c <= 28 && !(c == 25 && (id == 156 || id == 157)))
                    throw new IllegalStateException("texts.txt: control character in text " + id);
            o.writeUTF(text);
        }
        return bytes.toByteArray();
    }

    // "\n" -> newline, "\\" -> backslash, "\\uXXXX" -> that character.
    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c != '\\' || k + 1 == s.length()) { b.append(c); continue; }
            char n = s.charAt(++k);
            if (n == 'n') b.append('\n');
            else if (n == 'u') { b.append((char) Integer.parseInt(s.substring(k + 1, k + 5), 16)); k += 4; }
            else b.append(n);
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- p: palette

    // Palette 0, RGB565 colours of pixel indices 1..15 (index 0 is transparent and not stored).
    static final int[] COLOURS = {
        0xFFFF, // 1 white
        0x0000, // 2 black
        0xC618, // 3 light grey
        0x7BEF, // 4 dark grey
        0xF800, // 5 red
        0x07E0, // 6 green
        0x001F, // 7 blue
        0xFFE0, // 8 yellow
        0xFD20, // 9 orange
        0x07FF, // 10 cyan
        0xF81F, // 11 magenta
        0xA145, // 12 brown
        0xFC18, // 13 pink
        0x0400, // 14 dark green
        0x0010, // 15 navy
    };

    static byte[] palette() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(1);                     // one palette
        o.writeByte(COLOURS.length + 1);    // 16 entries, entry 0 included
        for (int c : COLOURS) o.writeShort(c);
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- g0, g4: sprites

    // Placeholder sprites: first id, last id, width, height, fill colour, 1-px border colour.
    // Later rows override earlier ones; the first row is the default for every other id.
    static final int[][] SPRITE_ROWS = {
        {0, 139, 8, 8, 3, 4},       // default: 8x8 grey square
        {1, 10, 5, 7, 1, 2},        // digits '0'..'9'
        {11, 11, 8, 7, 8, 2},       // money icon
        {12, 12, 1, 3, 1, 1},       // comma
        {13, 18, 4, 4, 9, 8},       // particles / rating flash
        {19, 19, 7, 5, 6, 14},      // energy icon, blink frame 1
        {20, 20, 7, 5, 14, 6},      // energy icon, blink frame 2
        {21, 21, 16, 1, 10, 10},    // panel edge highlight
        {22, 22, 4, 7, 15, 7},      // top bar piece
        {23, 23, 7, 13, 15, 7},     // bottom bar piece
        {24, 24, 8, 7, 15, 7},      // top-right corner
        {25, 25, 4, 7, 15, 7},      // top-left corner
        {26, 26, 5, 5, 3, 4},       // rating meter, empty
        {27, 30, 5, 5, 5, 2},       // rating meter, filling
        {31, 31, 8, 8, 4, 2},       // list row marker: not owned
        {32, 32, 8, 8, 6, 2},       // list row marker: owned / bonus icon
        {33, 35, 16, 16, 7, 1},     // hub row icons
        {36, 38, 16, 16, 10, 1},    // hub row icons, selected
        {39, 41, 10, 8, 8, 12},     // status icons: building worth, money, cost
        {42, 42, 16, 16, 11, 2},    // banner scene object
        {43, 43, 16, 16, 13, 2},    // title badge
        {44, 44, 42, 38, 12, 2},    // title screen picture
        {45, 46, 8, 24, 14, 2},     // title screen column tiles
        {47, 47, 14, 14, 9, 2},     // title screen piece
        {48, 48, 37, 40, 13, 15},   // speaker portrait
        {49, 49, 3, 3, 1, 7},       // message box edge tile
        {50, 50, 6, 6, 1, 7},       // speech tail
        {51, 51, 4, 4, 1, 7},       // message box corner
        {52, 52, 8, 5, 8, 2},       // "more pages" arrow
        {53, 57, 16, 19, 6, 2},     // banner scene figures
        {58, 58, 100, 60, 1, 7},    // intro pictures
        {59, 59, 48, 40, 5, 2},
        {60, 60, 48, 40, 6, 2},
        {61, 61, 48, 40, 7, 2},
        {62, 62, 100, 60, 8, 2},
        {63, 63, 100, 60, 9, 2},
        {64, 64, 100, 60, 10, 15},
        {65, 65, 100, 60, 11, 15},
        {66, 66, 80, 16, 3, 2},
        {67, 73, 24, 32, 13, 15},   // performer / opponent poses
        {68, 68, 24, 32, 9, 15},    // performer showing left, right, up: the colour of its prompt
        {69, 69, 24, 32, 10, 15},
        {70, 70, 24, 32, 6, 15},
        {74, 74, 16, 16, 9, 9},     // command prompts: arrows left, up, right (see arrow)
        {75, 75, 16, 16, 6, 6},
        {76, 76, 16, 16, 10, 10},
        {90, 91, 12, 5, 3, 2},      // puzzle frame pieces
        {92, 92, 16, 16, 0, 1},     // puzzle swap cursor: a white frame over the pair it swaps
        {100, 100, 48, 14, 1, 3},   // cloud, large
        {101, 101, 36, 12, 1, 3},   // cloud, medium
        {102, 102, 24, 10, 1, 3},   // cloud, small
        {106, 106, 22, 8, 5, 1},    // race marker
        {107, 107, 8, 8, 5, 1},     // race marker, small
        {108, 108, 20, 12, 11, 1},  // corner logo
        {109, 111, 24, 24, 8, 5},   // countdown 3, 2, 1
        {112, 112, 10, 5, 6, 2},    // bar indicators
        {113, 113, 10, 5, 5, 2},
        {114, 121, 14, 14, 5, 2},   // puzzle pieces (colours 5..12, see below)
        {122, 137, 12, 12, 5, 2},   // building icons (colours 5..12, see below)
        {138, 138, 8, 8, 5, 8},     // map marker
    };

    // Transformed copies stored after a sprite (transform codes, see applyTransform).
    static int[] copies(int id) {
        switch (id) {
            case 49: return new int[] {1, 3, 5};  // box edge: left, right, top
            case 50: return new int[] {4};        // speech tail, mirrored
            case 51: return new int[] {1, 2, 3};  // box corners
            case 52: return new int[] {5};        // arrow pointing up
            case 91: return new int[] {4};        // puzzle frame piece, mirrored
            case 106: case 107: return new int[] {5}; // race markers, flipped
            default: return new int[0];
        }
    }

    // Writes every sprite as one frame (u16 w, u16 h, u8 palette, w*h pixels, u8 n, n codes)
    // into g0 (ids below 122) or g4, and records each id's base slot.
    static byte[][] sprites(int[] slotOf) throws IOException {
        ByteArrayOutputStream[] bytes = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        int slot = 0;
        for (int id = 0; id < SPRITES; id++) {
            int[] r = null;
            for (int[] row : SPRITE_ROWS) if (id >= row[0] && id <= row[1]) r = row;
            int w = r[2], h = r[3], fill = r[4], border = r[5];
            if (id >= 114 && id <= 137) fill = 5 + (id - r[0]) % 8; // each piece / icon its own colour
            int[] codes = copies(id);
            DataOutputStream o = new DataOutputStream(bytes[id < FIRST_G4 ? 0 : 1]);
            o.writeShort(w);
            o.writeShort(h);
            o.writeByte(0);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    o.writeByte(id >= 74 && id <= 76 && !arrow(id - 74, x, y, w) ? 0
                            : x == 0 || y == 0 || x == w - 1 || y == h - 1 ? border : fill);
            o.writeByte(codes.length);
            for (int c : codes) o.writeByte(c);
            slotOf[id] = slot;
            slot += 1 + codes.length;
        }
        if (slotOf[FIRST_G4] != 133 || slot != 151) throw new IllegalStateException("slot layout");
        return new byte[][] {bytes[0].toByteArray(), bytes[1].toByteArray()};
    }

    // A command prompt's triangle in an s x s sprite, pointing left (0), up (1) or right (2).
    static boolean arrow(int dir, int x, int y, int s) {
        int along = dir == 0 ? x : dir == 1 ? y : s - 1 - x, across = dir == 1 ? x : y;
        return Math.abs(2 * across - (s - 1)) <= along;
    }

    // ---------------------------------------------------------------- b0: data blocks

    static final int KINDS = 37;

    static byte[] blocks() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);

        // Bytes 0..61: multi-tap characters of keys 0..9 back to back, then where each key starts.
        o.writeBytes(" 0" + ".,?!'-&/:;()+*1" + "ABC2" + "DEF3" + "GHI4" + "JKL5" + "MNO6" + "PQRS7" + "TUV8" + "WXYZ9");
        o.write(new byte[] {0, 2, 17, 21, 25, 29, 33, 37, 42, 46, 51});
        check(bytes, 62, "multi-tap");

        // Bytes 62..1269, 302 ints: map records. N = 37 records, M = 10, then per record
        // kind, doors, x, y, w, h (16.16 map units), then x, y, direction of each door:
        // record i is kind i, an 8x8 plot (drawn 6x6) on a 7-column grid 10 units apart (kind 9
        // is the fallback selection). The starting buildings 0..8 have one door, on the bottom
        // wall (direction 0) or the right wall (1).
        int[] map = new int[302];
        map[0] = KINDS;
        map[1] = 10;
        for (int i = 0, at = 2; i < KINDS; i++) {
            int doors = i < 9 ? 1 : 0;
            int x = (i % 7) * 10, y = (i / 7) * 10;
            int[] rec = {i, doors, x << 16, y << 16, 8 << 16, 8 << 16};
            System.arraycopy(rec, 0, map, at, 6);
            if (doors > 0) {
                int[] door = i % 2 == 0 ? new int[] {x + 2 << 16, y + 6 << 16, 0} : new int[] {x + 6 << 16, y + 2 << 16, 1};
                System.arraycopy(door, 0, map, at + 6, 3);
            }
            at += 6 + 3 * doors;
        }
        ints(o, map);
        check(bytes, 1270, "map records");

        // Bytes 1270..1417, 37 ints: icon sprite of each building kind (group 4 sprites 122..137).
        int[] icons = new int[KINDS];
        for (int k = 0; k < KINDS; k++) icons[k] = 122 + k % 16;
        ints(o, icons);
        check(bytes, 1418, "icons");

        // Bytes 1418..5601, 1046 ints: slot records. key (text id of the slot name), levels,
        // then per level: name text id, price, points, bonus. Slot keys 242..277 (kinds 0..35)
        // and 525..529 (kind 36); level names 278..359, two per record.
        int[] slots = new int[1046];
        int at = 0, name = 278;
        for (int s = 0; s < 41; s++) {
            int key = s < 36 ? 242 + s : 525 + s - 36;
            int[] rec = {key, 2, name++, 1000, 50, 10, name++, 3000, 150, 30};
            System.arraycopy(rec, 0, slots, at, rec.length);
            at += rec.length;
        }
        ints(o, slots);
        check(bytes, 5602, "slot records");

        // Bytes 5602..6989, 347 ints: building kinds. key = 530 + kind (text id of its name),
        // price, base points, upkeep, slot count, slot keys. Kinds 0..35 have one slot each,
        // kind 36 has the five slots 525..529.
        int[] kinds = new int[347];
        at = 0;
        for (int k = 0; k < KINDS; k++) {
            int[] slotKeys = k < 36 ? new int[] {242 + k} : new int[] {525, 526, 527, 528, 529};
            int[] head = {530 + k, 5000, 100, 100, slotKeys.length};
            System.arraycopy(head, 0, kinds, at, 5);
            System.arraycopy(slotKeys, 0, kinds, at + 5, slotKeys.length);
            at += 5 + slotKeys.length;
        }
        ints(o, kinds);
        check(bytes, 6990, "building kinds");

        // Bytes 6990..7049, 15 ints: duration of intro steps 0..14 in ms.
        int[] intro = new int[15];
        java.util.Arrays.fill(intro, 500);
        ints(o, intro);
        return check(bytes, 7050, "b0");
    }

    static void ints(DataOutputStream o, int[] values) throws IOException {
        for (int v : values) o.writeInt(v);
    }

    // ---------------------------------------------------------------- helpers

    static byte[] check(ByteArrayOutputStream bytes, int size, String what) {
        if (bytes.size() != size) throw new IllegalStateException(what + ": " + bytes.size() + " bytes, expected " + size);
        return bytes.toByteArray();
    }

    static void write(Path dir, String name, byte[] data) throws IOException {
        Files.write(dir.resolve(name), data);
    }
}
