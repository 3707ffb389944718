/*
 * Checks, on one game left at the main menu for the whole class, the rules the screens rely on:
 * reading entries of packed resources, held or streamed, finding texts with or without an index,
 * mapping key codes to bits, counting quick taps, and Sprite's box and text geometry. GameScreen's
 * methods are called by reflection through Emulator, and several tests write its fields to build
 * their case. The game is shared and JUnit fixes no order, so each test sets up what it reads.
 */
package SellaNia;

import static SellaNia.Emulator.DOWN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the screens rest on: the packed-file reader, the text index, key mapping, quick taps
 * and Sprite's geometry.
 */
public class RulesTest {
    private static Emulator game;

    @BeforeClass
    public static void start() {
        game = Emulator.atMainMenu();
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    private static Object screen(String method, Object... args) {
        return game.call(game.canvas, method, args);
    }

    @Test
    public void packedFileEntriesEndAtTheLastOffset() {
        screen("loadResource", "/d4", true);
        assertEquals(5, game.get("entryCount"));
        byte[] index = (byte[]) screen("readEntry", 3, false);
        assertEquals(2 + 43 * 2, index.length);
        // N offsets hold N - 1 entries.
        assertNull(screen("readEntry", 4, false));
        // Below zero reads as null, as does any entry once the resource was not found.
        assertNull(screen("readEntry", -1, false));

        screen("loadResource", "/missing", true);
        assertNull(screen("readEntry", 0, false));
    }

    @Test
    public void anEmptyEntryReadsAsNull() {
        // Closing first leaves only the fields set here: entry 0 spans 0 to 0 and is empty, and
        // entry 1 spans 0 to 2 with its bytes in entryData[1].
        game.call(game.canvas, "closeResource");
        game.set("entryOffsets", new int[]{0, 0, 2});
        game.set("entryData", new byte[][]{null, {7, 8}});
        game.set("entryCount", 3);
        assertNull(screen("readEntry", 0, false));
        assertArrayEquals(new byte[]{7, 8}, (byte[]) screen("readEntry", 1, true));
    }

    @Test
    public void streamedEntriesOnlyMoveForward() {
        screen("loadResource", "/d2", true);
        byte[] bars = (byte[]) screen("readEntry", 3, true);
        // Loaded with false, entries come from a stream in order: entry 3 matches the held copy,
        // and entry 1, already passed, reads as null.
        screen("loadResource", "/d2", false);
        assertArrayEquals(bars, (byte[]) screen("readEntry", 3, false));
        assertNull(screen("readEntry", 1, false));
        screen("closeResource");
    }

    /** A stream that moves one byte per read or skip, as a slow or compressed stream may. */
    private static final class OneByteStream extends ByteArrayInputStream {
        OneByteStream(byte[] data) {
            super(data);
        }

        /**
         * At most one byte per call, so a reader must loop until a read or skip has moved the
         * whole length.
         */
        public int read(byte[] b, int off, int len) {
            return super.read(b, off, Math.min(len, 1));
        }

        public long skip(long n) {
            return super.skip(Math.min(n, 1));
        }
    }

    @Test
    public void streamedEntriesAreWholeWhenTheStreamMovesFewBytes() {
        screen("closeResource");
        game.set("dataStream", new OneByteStream(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9}));
        game.set("entryOffsets", new int[]{0, 2, 5, 9});
        game.set("entryCount", 4);
        // Offsets 0, 2, 5 and 9 cut the nine bytes into entries of 2, 3 and 4 bytes, with the
        // stream at entry 0.
        game.set("nextEntryIndex", 0);
        assertArrayEquals(new byte[]{1, 2}, (byte[]) screen("readEntry", 0, false));
        // Entry 1 is skipped over.
        assertArrayEquals(new byte[]{6, 7, 8, 9}, (byte[]) screen("readEntry", 2, false));
        screen("closeResource");
    }

    @Test
    public void textsReadTheSameWithAndWithoutTheirIndex() throws Exception {
        // Each text ends at a zero byte, so text 1, between two adjacent zeros, is empty; with and
        // without the index the same strings must come back.
        byte[] text = "AB\0\0C\0".getBytes("ISO-8859-1");
        byte[][] indexes = {null, {3, 0, 3, 0, 4, 0, 6, 0}};
        for (byte[] index : indexes) {
            screen("buildTextIndex", text, index);
            assertEquals("AB", screen("getText", 0));
            assertEquals("", screen("getText", 1));
            assertEquals("C", screen("getText", 2));
            assertEquals("", screen("getText", 3));
            assertEquals("", screen("getText", -1));
        }
    }

    @Test
    public void keyCodesMapToBits() {
        // mapKey is static, so it is called on the class: -1 (UP here) and 1 give bit 10, 48 bit
        // 0, 57 bit 9, and 100 no bit.
        Class<?> type = game.canvas.getClass();
        assertEquals(1024, game.call(type, "mapKey", -1));
        assertEquals(1024, game.call(type, "mapKey", 1));
        assertEquals(1, game.call(type, "mapKey", 48));
        assertEquals(512, game.call(type, "mapKey", 57));
        assertEquals(0, game.call(type, "mapKey", 100));
    }

    @Test
    public void twoQuickTapsOfOneKeyMoveTheMenuTwice() {
        // Each tap waits until a tick has taken the press as an edge, so the second DOWN is not
        // lost behind the first.
        game.call(game.canvas, "setState", 2);
        game.await("selected", 0);
        game.tap(DOWN, DOWN);
        assertEquals(2, game.get("selected"));
    }

    /**
     * A frame of two modules: 10x4 at (-5, -2) and 6x8 at (3, 1), so its box is 14x11 at (-5, -2).
     */
    private static Sprite twoModuleSprite() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One palette with an empty image: geometry needs no pixels.
        write(out, 1, 0, 0, 0, 0);
        write(out, 2, 0, 0, 0, 0, 0, 10, 0, 4, 0, 0, 0, 0, 0, 6, 0, 8, 0);
        // -5, -1 is written as 0xFB, 0xFF, since write keeps the low eight bits, and load reads it
        // as the signed offset -5.
        write(out, 1, 0, 2, 0, 0, -5, -1, -2, -1, 1, 0, 3, 0, 1, 0);
        Sprite sprite = new Sprite();
        sprite.load(out.toByteArray(), 0);
        return sprite;
    }

    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }

    @Test
    public void frameBoxFollowsTheAnchor() {
        Sprite sprite = twoModuleSprite();
        // The box spans x -5 to 9 and y -2 to 9. Anchor 0 keeps that offset; LEFT|TOP starts at
        // the point; HCENTER|VCENTER takes off 7 and 5; RIGHT|BOTTOM takes off 14 and 11; HCENTER
        // alone keeps y's offset.
        int[][] expected = {
            // anchor, x, y of the box drawn at (100, 50)
            {0, 95, 48},
            {4 | 16, 100, 50},
            {1 | 2, 93, 45},
            {8 | 32, 86, 39},
            {1, 93, 48},
        };
        for (int[] e : expected) {
            int[] rect = new int[4];
            sprite.getFrameRect(rect, 0, 100, 50, e[0], 0, 0);
            assertArrayEquals("anchor " + e[0], new int[]{e[1] << 8, e[2] << 8, 14 << 8, 11 << 8}, rect);
        }
    }

    @Test
    public void measuredTextIsOneLineHeightPerLine() {
        Sprite sprite = twoModuleSprite();
        // Line height is module 0's height, 4: the empty string is one line, 4, and A, an empty
        // line and B make three, 12.
        sprite.measureString("");
        assertEquals(4, Sprite.textHeight);
        sprite.measureString("A\n\nB");
        assertEquals(12, Sprite.textHeight);
    }
}
