package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image per palette, cut into modules; a frame draws modules at offsets from its origin. With
 * charMap set the modules are also the glyphs of a bitmap font.
 */
public final class Sprite {
    // measureString leaves the height in pixels of the measured text here.
    static int textHeight;

    int palette;
    byte[] charMap;
    int spacing;

    private byte[] data;
    private int[] imageOffsets;
    private int[] imageLengths;
    private Image[][] moduleImages;
    // x, y, width and height of each module in its image.
    private int[] modules;
    // Per frame, the (module, dx, dy) triples it draws.
    private int[][] frames;
    // Per frame, its bounding box, worked out once in load since every paint needs it.
    private int[][] boxes;

    /**
     * Layout, little-endian: u8 palette count, then per palette u32 length and a PNG; u16 module
     * count, then per module u16 x, y, width, height; u16 frame count, then per frame u8 n and n
     * times u16 module, s16 dx, s16 dy.
     */
    void load(byte[] data, int offset) {
        this.data = data;
        int i = data[offset++] & 0xFF;
        this.imageOffsets = new int[i];
        this.imageLengths = new int[i];
        this.moduleImages = new Image[i][];
        for (int k = 0; k < i; k++) {
            this.imageLengths[k] = read16(data, offset) | (read16(data, offset + 2) << 16);
            this.imageOffsets[k] = offset + 4;
            offset += 4 + this.imageLengths[k];
        }
        i = read16(data, offset) * 4;
        offset += 2;
        this.modules = new int[i];
        for (int k = 0; k < i; k++, offset += 2) {
            this.modules[k] = read16(data, offset);
        }
        i = read16(data, offset);
        offset += 2;
        this.frames = new int[i][];
        this.boxes = new int[i][];
        for (int k = 0; k < i; k++) {
            int[] parts = this.frames[k] = new int[(data[offset++] & 0xFF) * 3];
            for (int m = 0; m < parts.length; m++, offset += 2) {
                // Module numbers are unsigned, the offsets signed.
                parts[m] = m % 3 == 0 ? read16(data, offset) : (short) read16(data, offset);
            }
            this.boxes[k] = frameBox(k);
        }
    }

    private static int read16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * Cuts the module images of one palette, firstModule through lastModule, where -1 means the
     * last module. No caller passes flags.
     */
    void buildCache(int palette, int firstModule, int lastModule, int flags) {
        Image image = Image.createImage(this.data, this.imageOffsets[palette], this.imageLengths[palette]);
        if (lastModule < 0) {
            lastModule = (this.modules.length >> 2) - 1;
        }
        if (this.moduleImages[palette] == null) {
            this.moduleImages[palette] = new Image[this.modules.length >> 2];
        }
        for (int m = firstModule; m <= lastModule; m++) {
            int i = m << 2;
            this.moduleImages[palette][m] = Image.createImage(image, this.modules[i], this.modules[i + 1],
                    this.modules[i + 2], this.modules[i + 3], 0);
        }
    }

    void paintModule(Graphics g, int module, int x, int y, int anchor) {
        if (this.moduleImages[this.palette] == null) {
            buildCache(this.palette, 0, -1, -1);
        }
        int i = module << 2;
        g.drawImage(this.moduleImages[this.palette][module], alignX(x, 0, this.modules[i + 2], anchor),
                alignY(y, 0, this.modules[i + 3], anchor), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * dx and dy move the frame on from (x, y); every caller passes 0.
     */
    void paintFrame(Graphics g, int frame, int x, int y, int anchor, int dx, int dy) {
        int[] box = this.boxes[frame];
        // Where the anchor puts the box tells where the frame's origin lands.
        x = alignX(x + dx, box[0], box[2], anchor) - box[0];
        y = alignY(y + dy, box[1], box[3], anchor) - box[1];
        int[] parts = this.frames[frame];
        for (int k = 0; k < parts.length; k += 3) {
            paintModule(g, parts[k], x + parts[k + 1], y + parts[k + 2], 0);
        }
    }

    /**
     * Fills rect with x, y, width and height of the box paintFrame covers, each shifted left by 8.
     */
    void getFrameRect(int[] rect, int frame, int x, int y, int anchor, int dx, int dy) {
        int[] box = this.boxes[frame];
        rect[0] = alignX(x + dx, box[0], box[2], anchor) << 8;
        rect[1] = alignY(y + dy, box[1], box[3], anchor) << 8;
        rect[2] = box[2] << 8;
        rect[3] = box[3] << 8;
    }

    /**
     * The frame's bounding box around its origin: left, top, width and height.
     */
    private int[] frameBox(int frame) {
        int[] parts = this.frames[frame];
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        for (int k = 0; k < parts.length; k += 3) {
            int i = parts[k] << 2;
            int x = parts[k + 1];
            int y = parts[k + 2];
            if ((k == 0) || (x < left)) {
                left = x;
            }
            if ((k == 0) || (y < top)) {
                top = y;
            }
            if ((k == 0) || (x + this.modules[i + 2] > right)) {
                right = x + this.modules[i + 2];
            }
            if ((k == 0) || (y + this.modules[i + 3] > bottom)) {
                bottom = y + this.modules[i + 3];
            }
        }
        return new int[]{left, top, right - left, bottom - top};
    }

    /**
     * Where a box of the given size starts on one axis: at pos, centred on it or ending at it, as
     * the anchor's start, centre or end bits say. With none of them the box keeps its own offset
     * from pos.
     */
    private static int align(int pos, int own, int size, int anchor, int start, int centre, int end) {
        if ((anchor & start) != 0) {
            return pos;
        }
        if ((anchor & centre) != 0) {
            return pos - (size >> 1);
        }
        if ((anchor & end) != 0) {
            return pos - size;
        }
        return pos + own;
    }

    private static int alignX(int x, int own, int width, int anchor) {
        return align(x, own, width, anchor, Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT);
    }

    private static int alignY(int y, int own, int height, int anchor) {
        return align(y, own, height, anchor, Graphics.TOP, Graphics.VCENTER, Graphics.BOTTOM | Graphics.BASELINE);
    }

    // Glyph modules share one height, so the first module's is the line height.
    private int lineHeight() {
        return this.modules[3];
    }

    private int stringWidth(String s) {
        int i = 0;
        for (int k = 0; k < s.length(); k++) {
            int m = this.charMap[s.charAt(k) & 0xFF] & 0xFF;
            i += m == 0xFF ? this.spacing : this.modules[(m << 2) + 2];
        }
        return i;
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        x = alignX(x, 0, stringWidth(s), anchor);
        y = alignY(y, 0, lineHeight(), anchor);
        for (int k = 0; k < s.length(); k++) {
            int m = this.charMap[s.charAt(k) & 0xFF] & 0xFF;
            if (m == 0xFF) {
                x += this.spacing;
            } else {
                paintModule(g, m, x, y, 0);
                x += this.modules[(m << 2) + 2];
            }
        }
    }

    /**
     * Lines split at '\n': the block is placed by the anchor, and each line aligned by its
     * horizontal part.
     */
    void drawWrapped(Graphics g, String s, int x, int y, int anchor) {
        measureString(s);
        y = alignY(y, 0, textHeight, anchor);
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            drawString(g, s.substring(start, end), x, y,
                    (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP);
            y += lineHeight();
            start = end + 1;
        }
    }

    void measureString(String s) {
        int i = 1;
        for (int k = s.indexOf('\n'); k >= 0; k = s.indexOf('\n', k + 1)) {
            i++;
        }
        textHeight = i * lineHeight();
    }
}
