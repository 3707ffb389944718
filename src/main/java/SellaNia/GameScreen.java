/*
 * Runs the game's front end on a full-screen canvas: splash screens, language choice, title, main
 * menu, item selection, confirmation and progress screens, then hands control back to the midlet.
 * A thread started in the constructor repaints about every 66 ms. paint checks orientation and
 * calls tick, which turns raw key events into edge bits and runs one update method for the current
 * state. That method draws into the midlet's shared off-screen image and may call setState.
 * Sprites and text come from packs /d1 to /d4, read through loadResource and readEntry, and the
 * language choice is kept in record store "jb". The visible flag is also a request for a full
 * redraw: each screen clears it after drawing its background.
 */
package SellaNia;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends Canvas implements Runnable {
    static boolean sliderHighlighted = false;
    Sprite labelSprite = null;
    static boolean leftLabelHighlighted = false;
    static boolean rightLabelHighlighted = false;
    GloftGLMH midlet;
    /**
     * Set when the current screen must repaint fully: after setState, a selection change or
     * showNotify. Screens draw their background only while it is true and then clear it, so other
     * frames redraw only the parts that change.
     */
    boolean visible;
    Graphics graphics;
    Image screenImage;
    Sprite font;
    Sprite arrowSprite;
    Sprite itemSprite;
    Sprite cursorSprite;
    Sprite scrollSprite;
    Sprite listSprite;
    Sprite[] characterSprites;
    static String[] languageCodes = new String[]{"SP", "BR"};
    static int languageIndex = 0;
    int selected;
    /**
     * Selects the screen in tick's switch; it starts at 1, the intro animation.
     */
    int state = 1;
    /**
     * Per-screen frame counter, reset by setState; screens use it as a step index or as a blink
     * phase.
     */
    int stateTimer = 0;
    long lastFrameTime = System.currentTimeMillis();
    boolean quit = false;
    /**
     * Passed to the midlet's setExitCode when the run loop ends; while it stays -1 no exit call is
     * made there.
     */
    static int exitCode = -1;

    /**
     * Number of offsets in the loaded pack's table; entries are indexed 0 to entryCount - 2, since
     * entry i ends where entry i + 1 begins.
     */
    int entryCount;
    /**
     * Entry the stream is positioned at when a pack is opened without loadAll; readEntry can only
     * move forward from it.
     */
    int nextEntryIndex;
    int[] entryOffsets;
    /**
     * Entry bytes when a pack was loaded whole, else null.
     */
    byte[][] entryData;
    InputStream dataStream;

    /**
     * Strings of the current language, each ended by a zero byte, and the end offset of each
     * string just past its terminator, read unsigned.
     */
    private byte[] textData;
    private short[] textOffsets;

    /**
     * Key state as mapKey bits: keys holds the last pressed key still held, prevKeys what tick saw
     * last frame, newKeys the bits that turned on this frame, and pendingReleases releases that
     * came before tick saw the press.
     */
    int prevKeys;
    int newKeys;
    int keys;
    int pendingReleases;
    /**
     * Presses and repeats are ignored while this is positive.
     */
    int keyLock;

    Image bksBackground;
    private Image bk1Background;

    /**
     * Geometry of listSprite frames, read once by loadSpriteMetrics and used by drawSlider and
     * clipSprite.
     */
    int offsetY;
    int stepHeight;
    int frameWidth;
    int bottomHeight;
    boolean metricsReady = false;

    /**
     * Intro animation frame, advanced once per tick starting from -1.
     */
    int introFrame = -1;
    /**
     * One colour per ray band, used in order by drawRays.
     */
    int[] rayColors = new int[]{10437392, 10184973, 14387791, 15358232, 16240192, 15978352, 16777215, 16777215};
    /**
     * Two random offsets per row, for 20 rows in each of 8 bands: 8 * 20 * 2 = 320.
     */
    int[] rayOffsets = new int[320];

    private Sprite headerSprite;
    private Random random = new Random();
    private int brandTimer = 0;
    private Image brandImage;
    private int carrierTimer = 0;
    private Image carrierImage;

    /**
     * Labels indexed by languageIndex, so the language screen reads in the highlighted language
     * before the matching text pack is loaded.
     */
    String[] selectLabels = new String[]{"SELECCIONE", "SELECIONE"};
    String[] languageTitles = new String[]{"SELECCIONAR IDIOMA", "SELECIONE IDIOMA"};
    String[] languageNames = new String[]{"ESPAÑOL", "PORTUGUÊS BR"};
    String[] backLabels = new String[]{"ATRÁS", "VOLTAR"};

    /**
     * Horizontal position, step and turning point of the scrolling label on each of the first
     * three main menu rows.
     */
    private int[] menuScrollX = new int[3];
    private int[] menuScrollSpeed = new int[3];
    private int[] menuScrollLimit = new int[3];
    /**
     * Sub-menu state: the highlighted row, whether the exit prompt, about screen or language list
     * is open, the title text id (-1 for none), the state to return to and the item list in use.
     */
    private int subMenuIndex;
    private boolean inSubMenu;
    private boolean showingAbout;
    private boolean inLanguageMenu;
    private int titleIndex;
    private int returnState;
    private int[] currentMenu;

    /**
     * Text ids that also act as commands in updateSubMenu: 18 back, 19 main menu, 20 about, 21
     * exit prompt, 22 language, 23 exit, 24 leave the prompt.
     */
    private int[] settingsItems = new int[]{18, 19, 22, 20, 21};
    private int[] helpItems = new int[]{18, 22, 20, 21};
    private int[] aboutItems = new int[]{23, 24};
    /**
     * True when the exit prompt should open on its second row.
     */
    private boolean menuFresh = true;
    /**
     * Set to 1 by a left or right key; drawCharacterSelect counts it down to 0 on the next frame
     * and moves the selection then.
     */
    private int leftSwipe;
    private int rightSwipe;
    /**
     * Row chosen on the confirm screen: 0 for the first option (text 29), 1 for the second (text
     * 30). It starts on 1.
     */
    private int yesNo = 1;
    /**
     * Number put into text 28 on the confirm screen, one for each of items 0 to 2.
     */
    private int[] sliderValues = new int[]{90, 90, 90};

    /**
     * True while the canvas is wider than tall; tick then does nothing and paint shows a message
     * instead.
     */
    public static boolean landscapeBlocked = false;

    /**
     * Rows chosen by isLandscapeBlocked: 0 for any code other than SP or BR, 1 for SP, 2 for BR.
     * Rows may have different line counts.
     */
    static final String[][] landscapeMessages =
            {
            {"The game does not support", "landscape mode.", "Please switch your", "phone to portrait mode."},
            {"El juego no soporta", "modo apaisado.", "Por favor, vuelva al modo vertical."},
            {"O jogo nao suporta", "modo Widescreen.", "Porfavor coloque o", "telefone em modo Portrait."}
            };


    /**
     * Takes over the display and starts the frame thread at once, so the midlet's graphics and
     * screenImage must be set before this runs.
     */
    GameScreen(GloftGLMH midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.graphics = midlet.graphics;
        this.screenImage = midlet.screenImage;
        this.visible = true;
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * When the screen is hidden during the main menu, opens the sub-menu with return state 2.
     * paint also calls this on the first landscape frame.
     */
    protected final void hideNotify() {
        this.visible = false;
        if (this.state == 2) {
            this.returnState = this.state;
            setState(11);
        }
        if (this.state == 2) {
            this.stateTimer = 0;
            this.subMenuIndex = 0;
        }
    }

    /**
     * Asks for a full redraw, and makes the exit prompt open on its second row again.
     */
    protected final void showNotify() {
        this.visible = true;
        this.menuFresh = true;
    }

    /**
     * Frame loop: each pass paints synchronously, then yields while between 1 and 65 ms have
     * passed since the frame began, giving about 15 frames a second.
     */
    public final void run() {
        while (!this.quit) {
            repaint();
            serviceRepaints();
            try {
                while ((System.currentTimeMillis() - this.lastFrameTime > 0L) && (System.currentTimeMillis() - this.lastFrameTime < 66L)) {
                    Thread.yield();
                }
            } catch (Exception e) {
            }
            this.lastFrameTime = System.currentTimeMillis();
        }
        // updateFinish sets quit together with exitCode, so reaching this point normally ends the
        // midlet with the selected item as its exit code.
        if (exitCode > -1) {
            this.midlet.setExitCode(exitCode);
            this.midlet.exit();
        }
        // Drops sprite and image references after the loop so they can be collected.
        this.font = null;
        this.arrowSprite = null;
        this.itemSprite = null;
        this.characterSprites = null;
        this.cursorSprite = null;
        this.scrollSprite = null;
        this.listSprite = null;
        this.bksBackground = null;
        System.gc();
    }

    /**
     * On the first landscape frame hideNotify runs once. On the first portrait frame after that,
     * showNotify runs, so the current screen redraws fully over the message.
     */
    protected final void paint(Graphics g) {
        if (isLandscapeBlocked(g)) {
            if (!landscapeBlocked) {
                landscapeBlocked = true;
                hideNotify();
            }
            return;
        } else if (landscapeBlocked) {
            showNotify();
            landscapeBlocked = false;
        }
        // tick draws everything into the midlet's off-screen image, which is then copied in one
        // call.
        tick();
        if ((this.screenImage != null) && (this.graphics != null)) {
            g.drawImage(this.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Turns key state into edge bits, then runs one step of the current screen. Example: a key
     * with bit 32 pressed and released between two ticks leaves keys = 32 and pendingReleases =
     * 32. This tick gets newKeys = 32 and then clears keys, so the tap counts once. Any exception
     * ends this frame's step, and the next frame tries again.
     */
    private void tick() {
        if (landscapeBlocked) {
            return;
        }
        try {
            this.newKeys = (this.keys & ~this.prevKeys);
            // A tap released before this tick has now been seen, so it comes off keys and the
            // next tap of the same key is a new edge.
            this.keys &= ~this.pendingReleases;
            this.pendingReleases = 0;
            this.prevKeys = this.keys;
            // States run 1 intro, 17 brand splash, 16 carrier splash, 13 language, 0 title, 6
            // asset loading, 2 main menu, 3 item selection, 9 confirm, then 5 start or 15 finish.
            // State 11 is the sub-menu, opened with bit 0x8000.
            switch (this.state) {
            case 0:
                updateTitle();
                break;
            case 1:
                if (updateIntro()) {
                    setState(17);
                }
                break;
            case 2:
                updateMenu();
                break;
            case 3:
                updateCharacterSelect();
                break;
            case 4:
                updateOptions();
                break;
            case 5:
                updateLoadingScreen();
                break;
            case 6:
                updateLoading();
                break;
            case 9:
                updateConfirm();
                break;
            case 11:
                updateSubMenu();
                break;
            case 13:
                // A language read back from the record store skips the list and goes straight to
                // the title.
                if (GloftGLMH.selectedLanguage < 0) {
                    handleLanguage();
                } else {
                    languageIndex = GloftGLMH.selectedLanguage;
                    GloftGLMH.languageCode = languageCodes[languageIndex];
                    loadLanguageData();
                    setState(0);
                }
                break;
            case 15:
                updateFinish();
                break;
            case 17:
                if (drawBrandSplash(50)) {
                    setState(16);
                }
                break;
            case 16:
                if (drawCarrierSplash(50)) {

                    // Font, text, menu, slider and label sprites are used by every later screen,
                    // so they load here once, before the language screen.
                    this.loadFontData();

                    this.loadLanguageData();

                    this.loadScrollSprite();

                    this.loadListSprite();

                    this.loadLabelSprite();


                    // Reads any saved language into GloftGLMH.selectedLanguage, which state 13
                    // checks on the next frame.
                    persistLanguage(false);
                    setState(13);
                }
                break;
            default:
             ;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every state change asks for a full redraw and restarts the frame counter, so each screen
     * draws its background on its first frame.
     */
    final void setState(int newState) {
        this.visible = true;
        this.stateTimer = 0;
        this.state = newState;
    }

    /**
     * Opens a pack. The pack holds a 2-byte little-endian count, then that many 4-byte
     * little-endian offsets, then the entry bytes; the byte right after the table sits at
     * offsets[0]. With loadAll, each entry is read in order and the stream is closed. Without it,
     * the stream stays open at entry 0 for readEntry. Example: a count of 5 gives a 22-byte table
     * and entries 0 to 3. On a failure the fields stay as far as they got.
     */
    private void loadResource(String path, boolean loadAll) {
        closeResource();
        try {
            this.dataStream = "a".getClass().getResourceAsStream(path);
            this.entryCount = (this.dataStream.read() & 0xFF);
            this.entryCount += ((this.dataStream.read() & 0xFF) << 8);
            this.entryOffsets = new int[this.entryCount];
            for (int i = 0; i < this.entryCount; i++) {
                this.entryOffsets[i] = (this.dataStream.read() & 0xFF);
                this.entryOffsets[i] += ((this.dataStream.read() & 0xFF) << 8);
                this.entryOffsets[i] += ((this.dataStream.read() & 0xFF) << 16);
                this.entryOffsets[i] += ((this.dataStream.read() & 0xFF) << 24);
            }
            if (loadAll) {
                this.entryData = new byte[this.entryCount][];
                // The last offset only marks where the last entry ends, so it has no entry of its
                // own; empty entries stay null.
                for (int i = 0; i < this.entryCount - 1; i++) {
                    int length;
                    if ((length = this.entryOffsets[(i + 1)] - this.entryOffsets[i]) > 0) {
                        this.entryData[i] = new byte[length];
                        // read may return fewer bytes than asked for, so it runs until the entry
                        // is full or the stream ends.
                        int k = 0;
                        int n;
                        while ((k < length) && ((n = this.dataStream.read(this.entryData[i], k, length - k)) > 0)) {
                            k += n;
                        }
                    }
                }
                this.dataStream.close();
                this.dataStream = null;
                System.gc();
            } else {
                this.nextEntryIndex = 0;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Drops the stream and the table; byte arrays already returned by readEntry stay with whoever
     * holds them.
     */
    private void closeResource() {
        if (this.dataStream != null) {
            try {
                this.dataStream.close();
                this.dataStream = null;
            } catch (Exception e) {
            }
        }
        this.entryOffsets = null;
        this.entryData = null;
        this.entryCount = 0;
        System.gc();
    }

    /**
     * Drops the table's reference to one loaded entry, ignoring bad indexes and packs opened in
     * stream mode.
     */
    private void clearEntry(int index) {
        if ((index < 0) || (index >= this.entryCount - 1) || (this.entryData == null)) {
            return;
        }
        this.entryData[index] = null;
    }

    /**
     * Returns an entry's bytes, or null for a bad index or an empty entry. From a loaded pack it
     * returns the stored array, or a fresh copy when copy is set. In stream mode entries must be
     * asked for in increasing order, and an index below nextEntryIndex gives null. Example: after
     * entry 1 is read, asking for entry 3 first skips offsets[3] - offsets[2] bytes.
     */
    private byte[] readEntry(int index, boolean copy) {
        if ((index < 0) || (index >= this.entryCount - 1)) {
            return null;
        }
        int length;
        if ((length = this.entryOffsets[(index + 1)] - this.entryOffsets[index]) == 0) {
            return null;
        }
        if (this.entryData != null) {
            if (copy) {
                byte[] copied = new byte[length];
                System.arraycopy(this.entryData[index], 0, copied, 0, length);
                return copied;
            }
            return this.entryData[index];
        }
        byte[] data = null;
        try {
            if (index < this.nextEntryIndex) {
                return null;
            }
            int j;
            int k;
            // Skips the bytes of any entries between the last one read and this one, measured from
            // the offset table. skip and read may move fewer bytes than asked for, so each runs
            // until it is done or the stream ends.
            j = this.entryOffsets[index] - this.entryOffsets[this.nextEntryIndex];
            while ((j > 0) && ((k = (int) this.dataStream.skip(j)) > 0)) {
                j -= k;
            }
            // If the stream ends early, the rest of the array stays zero.
            data = new byte[length];
            j = 0;
            while ((j < length) && ((k = this.dataStream.read(data, j, length - j)) > 0)) {
                j += k;
            }
            this.nextEntryIndex = (index + 1);
        } catch (Exception e) {
        }
        System.gc();
        return data;
    }

    /**
     * With an index entry, the table is a 2-byte little-endian count followed by that many 2-byte
     * little-endian end offsets. Without one, end offsets are found by scanning for zero bytes,
     * each pointing just past its terminator. Example: text "AB\0C\0" gives offsets 3 and 5.
     */
    private void buildTextIndex(byte[] text, byte[] index) {
        this.textData = text;
        int j;
        int i;
        if (index != null) {
            j = (index[0] & 0xFF) | ((index[1] & 0xFF) << 8);
            this.textOffsets = new short[j];

            i = 2;
            for (int k = 0; k < j; k++) {
                this.textOffsets[k] = ((short) ((index[(i++)] & 0xFF) + ((index[(i++)] & 0xFF) << 8)));
            }
        } else {
            j = 0;
            for (int k = 0; k < this.textData.length; k++) {
                if (this.textData[k] == 0) {
                    j++;
                }
            }
            this.textOffsets = new short[j];

            i = 0;
            for (int k = 0; k < this.textData.length; k++) {
                if (this.textData[k] == 0) {
                    this.textOffsets[(i++)] = ((short) (k + 1));
                }
            }
        }
    }

    /**
     * Pack /d4 holds two entries per language, text then index, so languageIndex 1 uses entries 2
     * and 3. textData keeps its array after clearEntry and closeResource drop the pack's
     * references.
     */
    private void loadLanguageData() {
        loadResource("/d4", true);
        buildTextIndex(readEntry(languageIndex << 1, false), readEntry((languageIndex << 1) + 1, false));
        clearEntry(languageIndex << 1);
        clearEntry((languageIndex << 1) + 1);
        closeResource();
    }

    /**
     * In pack /d1, entry 1 is the character map and entry 2 the glyph sprite.
     */
    private void loadFontData() {
        loadResource("/d1", true);
        this.font = new Sprite();
        this.font.charMap = readEntry(1, false);
        this.font.load(readEntry(2, false), 0);
        this.font.spacing = 4;
        this.font.buildCache(0, 0, -1, -1);
        this.font.buildCache(1, 0, -1, -1);
        closeResource();
    }

    /**
     * A string runs from the previous end offset (0 for the first) to one byte before its own end
     * offset, which drops the zero terminator. With offsets 3 and 5 over "AB\0C\0", getText(0)
     * gives "AB" and getText(1) gives "C". Out-of-range indexes and empty strings give "". Bytes
     * are decoded as ISO-8859-1.
     */
    private String getText(int index) {
        if ((index < 0) || (index >= this.textOffsets.length)) {
            return "";
        }
        int start = index == 0 ? 0 : this.textOffsets[(index - 1)] & 0xFFFF;
        int length;
        if ((length = (this.textOffsets[index] & 0xFFFF) - start - 1) == 0) {
            return "";
        }
        try {
            return new String(this.textData, start, length, "ISO-8859-1");
        } catch (Exception e) {
        }
        return "00";
    }

    /**
     * Replaces keys rather than adding to it, so only the latest held key counts.
     */
    protected final void keyPressed(int keyCode) {
        if (this.keyLock > 0) {
            return;
        }
        this.keys = mapKey(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        if (this.keyLock > 0) {
            return;
        }
        this.keys = mapKey(keyCode);
    }

    /**
     * If tick has already seen the key, its bit clears now. If not, clearing waits for the next
     * tick, so a tap shorter than a frame still gives one new-key edge.
     */
    protected final void keyReleased(int keyCode) {
        int bit = mapKey(keyCode);
        if ((this.prevKeys & bit) != 0) {
            this.keys &= ~bit;
        } else {
            this.pendingReleases |= bit;
        }
    }

    /**
     * Maps a key code, sign ignored, to one bit. Codes 1 to 7 map to 1024, 2048, 4096, 8192,
     * 16384, 65536 and 32768; digits 0 to 9 map to 1 through 512; star maps to 131072 and pound to
     * 262144; anything else maps to 0. The screens' masks combine these: 0x404 is code 1 or the
     * 2-key, 0x900 code 2 or the 8-key, 0x1010 code 3 or the 4-key, 0x2040 code 4 or the 6-key,
     * and 0x14020 code 5, code 6 or the 5-key.
     */
    private static int mapKey(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
        case 1:
            return 1024;
        case 2:
            return 2048;
        case 3:
            return 4096;
        case 4:
            return 8192;
        case 5:
            return 16384;
        case 6:
            return 65536;
        case 7:
            return 32768;
        case KEY_NUM0:
            return 1;
        case KEY_NUM1:
            return 2;
        case KEY_NUM2:
            return 4;
        case KEY_NUM3:
            return 8;
        case KEY_NUM4:
            return 16;
        case KEY_NUM5:
            return 32;
        case KEY_NUM6:
            return 64;
        case KEY_NUM7:
            return 128;
        case KEY_NUM8:
            return 256;
        case KEY_NUM9:
            return 512;
        case KEY_POUND:
            return 262144;
        case KEY_STAR:
            return 131072;
        }
        return 0;
    }

    /**
     * Keeps the language as one byte in record store "jb", creating the store if needed. Saving
     * overwrites the first record or adds one; loading copies that byte into
     * GloftGLMH.selectedLanguage. With no record, nextRecordId throws, the enumeration is reset
     * and false is returned, leaving the selection unchanged. The finally block releases the
     * enumeration and the store on every path.
     */
    private boolean persistLanguage(boolean save) {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        try {
            recordStore = RecordStore.openRecordStore("jb", true);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            if (save) {
                byte[] record = new byte[1];
                record[0] = ((byte) GloftGLMH.selectedLanguage);
                if (recordEnumeration.hasNextElement()) {
                    recordStore.setRecord(recordEnumeration.nextRecordId(), record, 0, record.length);
                } else {
                    recordStore.addRecord(record, 0, record.length);
                }
                return true;
            }
            try {
                GloftGLMH.selectedLanguage = recordStore.getRecord(recordEnumeration.nextRecordId())[0];
                return true;
            } catch (InvalidRecordIDException e) {
                recordEnumeration.reset();
            }
        } catch (RecordStoreException e) {
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            System.gc();
        }
        return false;
    }

    /**
     * The right label shows text 34.
     */
    private void drawBackButton() {
        drawRightLabel(getText(34));
    }

    /**
     * Paints label frame 1 when highlighted, else frame 0, at the bottom-left corner, with the
     * text 5 pixels in from the edges.
     */
    private void drawLeftLabel(String label) {
        this.graphics.setClip(0, 0, 240, 320);
        this.font.palette = 0;
        this.labelSprite.paintFrame(this.graphics, boolToInt(leftLabelHighlighted), 0, 320, Graphics.BOTTOM | Graphics.LEFT, 0, 0);
        this.font.drawString(this.graphics, label, 5, 315, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Mirror of drawLeftLabel for the bottom-right corner, with the text right-aligned 5 pixels
     * from the edge.
     */
    private void drawRightLabel(String label) {
        this.graphics.setClip(0, 0, 240, 320);
        this.font.palette = 0;
        this.labelSprite.paintFrame(this.graphics, boolToInt(rightLabelHighlighted), 240, 320, Graphics.HCENTER, 0, 0);
        this.font.drawString(this.graphics, label, 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    private void drawBackground() {
        drawBk1(true);
    }

    /**
     * Loads /bk1 on first use and draws it centred on the 240 by 320 screen. With resetClip false
     * it fills only the current clip, which partial redraws depend on. If loading fails, nothing
     * is drawn.
     */
    private void drawBk1(boolean resetClip) {
        try {
            if (this.bk1Background == null) {
                this.bk1Background = Image.createImage("/bk1");
            }
            if (resetClip) {
                this.graphics.setClip(0, 0, 240, 320);
            }
            this.graphics.drawImage(this.bk1Background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Same as drawBk1 but for /bks, the backdrop of the fourth item.
     */
    private void drawBks(boolean resetClip) {
        try {
            if (this.bksBackground == null) {
                this.bksBackground = Image.createImage("/bks");
            }
            if (resetClip) {
                this.graphics.setClip(0, 0, 240, 320);
            }
            this.graphics.drawImage(this.bksBackground, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            return;
        } catch (Exception e) {
        }
    }

    private void drawBackgroundNoClip() {
        drawBk1(false);
    }

    /**
     * The line length scales with progress: at 3 of 6 it runs 166 * 3 / 6 = 83 pixels, from x 37
     * to 120. Progress above total is capped. Text 8 is drawn centred above the bar.
     */
    private void drawProgressBar(int progress, int total) {
        if (progress > total) {
            progress = total;
        }
        this.graphics.setColor(-16756002);
        this.graphics.drawRect(36, 170, 168, 2);
        this.graphics.setColor(-1);
        this.graphics.drawLine(37, 171, 37 + 166 * progress / total, 171);
        this.font.palette = 0;
        this.font.drawWrapped(this.graphics, getText(8), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Turns text ids into strings; a negative title id means no title.
     */
    private void drawMenuIds(int[] textIds, int selectedIndex, int titleId) {
        String[] items = new String[textIds.length];
        for (int i = 0; i < textIds.length; i++) {
            items[i] = getText(textIds[i]);
        }
        drawMenu(items, selectedIndex, titleId >= 0 ? getText(titleId) : null);
    }

    /**
     * Stacks rows 30 pixels apart, centred on y 160, with room for one extra row, plus 24 pixels
     * when there is a title. Example: two items and a title give height 114, rows at 160 and 190,
     * and the title at 118. The background and frame draw only on a full redraw; the rows draw on
     * every call.
     */
    private void drawMenu(String[] items, int selectedIndex, String title) {
        int height = 30 * (items.length + 1);
        int firstItemY = 160 - (height >> 1) + 30;
        if (title != null) {
            height += 24;
            firstItemY += 15;
        }
        if (this.visible) {
            drawBackground();
            drawScrollBar(160 - (height >> 1), height);
        }
        this.font.palette = 0;
        if (title != null) {
            this.font.drawString(this.graphics, title, 120, 160 - (height >> 1) + 15, Graphics.TOP | Graphics.HCENTER);
        }
        for (int k = 0; k < items.length; k++) {
            this.scrollSprite.paintFrame(this.graphics, k == selectedIndex ? 1 : 0, 120, firstItemY + 30 * k, Graphics.HCENTER | Graphics.VCENTER, 0, 0);
            this.font.drawString(this.graphics, items[k], 120, firstItemY + 30 * k - 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws a top cap that ends at top, then repeats frame 3 downward by its own height until top
     * + height is covered, then a bottom cap, so the frame can run a little past height. Frame
     * rectangles are shifted right by 8 to get pixels.
     */
    private void drawScrollBar(int top, int height) {
        this.graphics.setClip(0, 0, 240, 320);
        this.scrollSprite.paintFrame(this.graphics, 2, 120, top, Graphics.BOTTOM | Graphics.HCENTER, 0, 0);
        int i = top;
        int[] rect = new int[4];
        while (i < top + height) {
            this.scrollSprite.paintFrame(this.graphics, 3, 120, i, Graphics.TOP | Graphics.HCENTER, 0, 0);
            this.scrollSprite.getFrameRect(rect, 3, 0, 0, 0, 0, 0);
            i += (rect[3] >> 8);
        }
        this.scrollSprite.paintFrame(this.graphics, 4, 120, i, Graphics.TOP | Graphics.HCENTER, 0, 0);
    }

    /**
     * Clips to the slider's box: centred on x 120 and frameWidth wide, starting at top plus frame
     * 0's y offset, and tall enough for the body, the bottom cap and that offset. Example: offsetY
     * -6 with top 223 starts the clip at 217.
     */
    private void clipSprite(int top, int height) {
        loadSpriteMetrics();
        this.graphics.setClip(120 - this.frameWidth / 2,
                top + this.offsetY, this.frameWidth,
                height + this.bottomHeight + Math.abs(this.offsetY));
    }

    /**
     * Tiles like drawScrollBar, using listSprite frames 0 to 2 and the cached step height; palette
     * 1 shows the highlight.
     */
    private void drawSlider(int top, int height, boolean highlighted) {
        loadSpriteMetrics();
        this.listSprite.palette = (highlighted ? 1 : 0);
        this.listSprite.paintFrame(this.graphics, 0, 120, top, 0, 0, 0);
        int i = top;
        while (i < top + height) {
            this.listSprite.paintFrame(this.graphics, 1, 120, i, 0, 0, 0);
            i += this.stepHeight;
        }
        this.listSprite.paintFrame(this.graphics, 2, 120, i, 0, 0, 0);
    }

    /**
     * Reads listSprite frame rectangles once, shifted right by 8 for pixels: frame 0's y, frame
     * 1's height and width (its x magnitude plus width), and frame 2's height.
     */
    private void loadSpriteMetrics() {
        if (!this.metricsReady) {
            int[] rect = new int[4];
            this.listSprite.getFrameRect(rect, 0, 0, 0, 0, 0, 0);
            this.offsetY = (rect[1] >> 8);
            this.listSprite.getFrameRect(rect, 1, 0, 0, 0, 0, 0);
            this.stepHeight = (rect[3] >> 8);
            this.frameWidth = (Math.abs(rect[0] >> 8) + (rect[2] >> 8));
            this.listSprite.getFrameRect(rect, 2, 0, 0, 0, 0, 0);
            this.bottomHeight = (rect[3] >> 8);
            this.metricsReady = true;
        }
    }

    /**
     * Frames are counted by introFrame after its increment. Frame 0 clears to white. Frame 10
     * clears again and seeds the rays. Frames 11 to 14 draw 2, 4, 6 then 8 bands with spreads 14,
     * 10, 6 and 2. Frames 15 to 18 draw the same band counts with the spread equal to the count.
     * Frame 19 draws the header sprite. Frame 77 ends the intro, about 5 seconds at 66 ms a frame.
     */
    private boolean updateIntro() {
        if ((this.introFrame == 10) || (this.stateTimer == 0)) {
            loadHeaderSprite();
        }
        this.introFrame += 1;
        if ((this.introFrame == 10) || (this.stateTimer == 0)) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 0, 240, 320);
            this.stateTimer += 1;
        }
        if (this.introFrame == 10) {
            initRays();
        }
        // The white strip from y 140 to 180 is cleared before each ray frame, so earlier rays do
        // not stay on screen.
        if ((this.introFrame >= 11) && (this.introFrame <= 19)) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 140, 240, 40);
        }
        int i;
        if ((this.introFrame >= 11) && (this.introFrame <= 14)) {
            i = (this.introFrame - 10) * 2;
            drawRays(i, 2 * (9 - i));
        }
        if ((this.introFrame >= 15) && (this.introFrame <= 18)) {
            i = (this.introFrame - 14) * 2;
            drawRays(i, i);
        }
        if ((this.introFrame == 19) && (this.headerSprite != null)) {
            this.headerSprite.paintFrame(this.graphics, 0, 120, 160, 0, 0, 0);
        }
        if (this.introFrame == 77) {
            return true;
        }
        return false;
    }

    /**
     * Each band j has 20 rows. Each row gets two random offsets from 0 to 49, plus 20 * j, plus
     * the square of its distance from row 10. Rows away from the middle are pushed inward, and
     * later bands start narrower. Example: row 0 of any band adds 100, while row 10 adds nothing.
     */
    private void initRays() {
        int i = 0;
        for (int j = 0; j < 8; j++) {
            for (int k = 0; k < 20; k++) {
                int m;
                if ((m = k - 10) < 0) {
                    m = -m;
                }
                int n = m * m;
                this.rayOffsets[(i++)] = (Math.abs(this.random.nextInt() % 50) + j * 20 + n);
                this.rayOffsets[(i++)] = (Math.abs(this.random.nextInt() % 50) + j * 20 + n);
            }
        }
    }

    /**
     * Row k of each band runs, at y 150 + k, from its first offset minus spread * 10 to 240 minus
     * its second offset plus spread * 10. Rows whose ends cross are skipped. Example: offsets 30
     * and 40 with spread 2 draw x 10 to 220.
     */
    private void drawRays(int count, int spread) {
        int i = 0;
        for (int j = 0; j < count; j++) {
            this.graphics.setColor(this.rayColors[j]);
            for (int k = 0; k < 20; k++) {
                int m = this.rayOffsets[(i++)] - spread * 10;
                int n = 240 - this.rayOffsets[(i++)] + spread * 10;
                if (m < n) {
                    this.graphics.drawLine(m, 150 + k, n, 150 + k);
                }
            }
        }
    }

    /**
     * Draws /logo_brand.png on white on its first call only; the off-screen image keeps it for the
     * remaining frames. Returns true after duration calls, which is 50 frames or about 3.3
     * seconds, and drops the image.
     */
    private boolean drawBrandSplash(int duration) {
        if (this.brandTimer == 0) {
            try {
                if (this.brandImage == null) {
                    this.brandImage = Image.createImage("/logo_brand.png");
                }
                this.graphics.setClip(0, 0, 240, 320);
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 0, 240, 320);
                this.graphics.drawImage(this.brandImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception e) {
            }
        }
        this.brandTimer += 1;
        if (this.brandTimer < duration) {
            return false;
        }
        this.brandImage = null;
        return true;
    }

    /**
     * The app property CARRIER picks /carrier_logo_<value>.png; a missing, blank or NA value ends
     * the splash at once. The image is drawn over whatever is already on screen, without clearing
     * it first.
     */
    private boolean drawCarrierSplash(int duration) {
        if (this.carrierTimer == 0) {
            try {
                if (this.carrierImage == null) {
                    String str;
                    if ((str = GloftGLMH.instance.getAppProperty("CARRIER")) != null) {
                        if (!str.trim().equals("")) {
                            if (!str.equals("NA")) {
                                this.carrierImage = Image.createImage("/carrier_logo_" + str + ".png");
                            } else {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
                this.graphics.setClip(0, 0, 240, 320);
                this.graphics.drawImage(this.carrierImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception e) {
            }
        }
        this.carrierTimer += 1;
        if (this.carrierTimer < duration) {
            return false;
        }
        this.carrierImage = null;
        return true;
    }

    private void handleLanguage() {
        drawLanguageMenu();
        handleLanguageInput();
    }

    /**
     * Draws only when a redraw is requested; the title and labels follow the highlighted language.
     * The right back label is shown only outside state 13.
     */
    private void drawLanguageMenu() {
        if (this.visible) {
            drawMenu(this.languageNames, languageIndex,
                    this.languageTitles[languageIndex]);
            this.graphics.setClip(0, 0, 240, 320);
            this.font.palette = 0;
            drawLeftLabel(this.selectLabels[languageIndex]);
            if (this.state != 13) {
                drawRightLabel(this.backLabels[languageIndex]);
            }
            this.visible = false;
        }
    }

    /**
     * 0x900 moves to the next language and 0x404 to the previous one, wrapping across
     * languageCodes. Confirming stores and saves the choice and reloads the text. It then goes to
     * the title, or, inside the sub-menu, back to the sub-menu's list.
     */
    private void handleLanguageInput() {
        if ((this.newKeys & 0x900) != 0) {
            languageIndex += 1;
            languageIndex %= languageCodes.length;
            this.visible = true;
        } else if ((this.newKeys & 0x404) != 0) {
            languageIndex -= 1;
            if (languageIndex < 0) {
                languageIndex = (languageCodes.length - 1);
            }
            this.visible = true;
        } else if ((this.newKeys & 0x8000) != 0) {
            this.inLanguageMenu = false;
            this.visible = true;
        } else if ((this.newKeys & 0x14020) != 0) {
            GloftGLMH.selectedLanguage = languageIndex;
            GloftGLMH.languageCode = languageCodes[languageIndex];
            persistLanguage(true);
            if (this.state != 11) {
                setState(0);
            } else {
                this.inLanguageMenu = false;
                this.visible = true;
            }
            loadLanguageData();
        }
    }

    /**
     * Text 0 draws only on a full redraw, while the labels draw every frame. Either bit 0x8000 or
     * 0x10000 starts loading, and GloftGLMH.flagSet records whether it was 0x10000.
     */
    private void updateTitle() {
        if (this.visible) {
            drawBackground();
            this.font.palette = 0;
            this.font.drawString(this.graphics, getText(0), 120, 160, Graphics.TOP | Graphics.HCENTER);
        }
        this.font.palette = 0;
        drawLeftLabel(getText(1));
        drawRightLabel(getText(2));
        if (((this.newKeys & 0x8000) != 0)
                || ((this.newKeys & 0x10000) != 0)) {
            GloftGLMH.flagSet = (this.newKeys & 0x10000) != 0;
            setState(6);
        }
    }

    /**
     * Loads game assets one step per frame so the bar advances between steps. Step 0 opens /d2; 1
     * makes the arrow, item and cursor sprites from entries 0 to 2; 2 closes it; 3 opens /d3; 4
     * makes three character sprites; 5 closes it; 6 collects garbage; 7 goes to the main menu. The
     * bar fill is stateTimer * 46 / 8 pixels, e.g. 23 at step 4.
     */
    private void updateLoading() {
        if (this.visible) {
            drawBackground();
            this.visible = false;
        }
        if ((this.font != null) && (this.stateTimer <= 7)) {
            this.font.palette = 0;
            this.font.drawString(this.graphics, getText(7), 120, 268, Graphics.TOP | Graphics.HCENTER);
            this.graphics.setColor(-16753410);
            this.graphics.fillRect(97, 288, 46, 5);
            this.graphics.setColor(-1);
            this.graphics.fillRect(98, 289, this.stateTimer * 46 / 8, 3);
        }
        switch (this.stateTimer++) {
        case 0:
            loadResource("/d2", true);
            break;
        case 1:
            this.arrowSprite = new Sprite();
            this.arrowSprite.load(readEntry(0, false), 0);
            this.itemSprite = new Sprite();
            this.itemSprite.load(readEntry(1, false), 0);
            this.cursorSprite = new Sprite();
            this.cursorSprite.load(readEntry(2, false), 0);
            break;
        case 2:
            closeResource();
            break;
        case 3:
            loadResource("/d3", true);
            break;
        case 4:
            this.characterSprites = new Sprite[3];
            for (int i = 0; i < 3; i++) {
                this.characterSprites[i] = new Sprite();
                this.characterSprites[i].load(readEntry(i, false), 0);
                this.characterSprites[i].buildCache(0, 0, -1, -1);
            }
            break;
        case 5:
            closeResource();
            break;
        case 6:
            System.gc();
            break;
        case 7:
            setState(2);
        }
    }

    /**
     * Four wrapping rows: 0x404 lowers selected and 0x900 raises it. Confirm goes to item
     * selection and keeps selected. 0x8000 opens the sub-menu with this screen as the return
     * state. stateTimer cycles 0 to 8 here.
     */
    private void updateMenu() {
        drawMenuItems();
        if ((this.newKeys & 0x404) != 0) {
            this.selected -= 1;
            if (this.selected < 0) {
                this.selected = 3;
            }
        } else if ((this.newKeys & 0x900) != 0) {
            this.selected += 1;
            if (this.selected >= 4) {
                this.selected = 0;
            }
        }
        if ((this.newKeys & 0x14020) != 0) {
            setState(3);
            return;
        }
        if ((this.newKeys & 0x8000) != 0) {
            this.returnState = 2;
            setState(11);
            return;
        }
        this.stateTimer += 1;
        if (this.stateTimer > 8) {
            this.stateTimer = 0;
        }
        if (this.state != 11) {
            drawLeftLabel(getText(4));
            drawBackButton();
        }
    }

    /**
     * A full redraw resets the selection and scroll steps, and paints the header and text 15.
     * Every frame repaints the four rows at y 120, 160, 200 and 240. Rows 0 to 2 show texts 40 to
     * 42, and row 3 shows text 16.
     */
    private void drawMenuItems() {
        if (this.visible) {
            this.graphics.setClip(0, 0, 240, 320);
            this.stateTimer = 0;
            this.selected = 0;
            drawBackground();
            this.visible = false;
            for (int i = 0; i < this.menuScrollSpeed.length; i++) {
                this.menuScrollSpeed[i] = -1;
                this.menuScrollLimit[i] = -5;
            }
            this.headerSprite.paintFrame(this.graphics, 0, 120, 25, 0, 0, 0);

            this.font.palette = 1;
            this.font.drawWrapped(this.graphics, getText(15), 120, 60, Graphics.HCENTER);
        }
        this.graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i <= 3; i++) {
            this.cursorSprite.paintFrame(this.graphics, this.selected == i ? 1 : 0, 16,
                    120 + 40 * i + 7, 0, 0, 0);
            this.itemSprite.paintModule(this.graphics, i, 20, 120 + 40 * i, 0);
        }
        this.font.palette = 0;
        for (int i = 0; i <= 3; i++) {
            if (i != 3) {
                String str;
                // Labels of up to 25 characters, with line breaks turned into spaces, draw in
                // place.
                if ((str = getText(39 + i + 1).replace('\n', ' ')).length() <= 25) {
                    this.font.drawWrapped(this.graphics, str, 40, 120 + 40 * i, Graphics.TOP | Graphics.LEFT);
                } else {
                    // long labels scroll back and forth inside a clipped area
                    this.graphics.setClip(36, 116 + 40 * i + 1, 185, 29);
                    this.cursorSprite.paintFrame(this.graphics, this.selected == i ? 1 : 0,
                            16, 120 + 40 * i + 7, 0, 0, 0);
                    this.font.drawWrapped(this.graphics, str, this.menuScrollX[i], 120 + 40 * i, Graphics.TOP | Graphics.LEFT);
                    this.graphics.setClip(0, 0, 240, 320);
                    // The label moves one pixel per frame and turns at x -5 or 45. Starting at 0
                    // with step -1, it reaches -5 after 5 frames, then 45 after 50 more.
                    this.menuScrollX[i] += this.menuScrollSpeed[i];
                    if ((this.menuScrollX[i] == this.menuScrollLimit[i])
                            || (this.menuScrollX[i] == 45)) {
                        this.menuScrollSpeed[i] = (-this.menuScrollSpeed[i]);
                    }
                }
            } else
                this.font.drawWrapped(this.graphics, getText(16), 40, 120 + 40 * i, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Works in layers. When inSubMenu is set, it shows the exit prompt (aboutItems, title 25).
     * Otherwise it shows the language list or the about screen if either is open. Otherwise it
     * shows the list chosen by returnState: helpItems for 2, settingsItems for 3. The list draws
     * only on a full redraw; key handling sets visible, so changes appear on the next frame.
     */
    private void updateSubMenu() {
        if (this.inSubMenu) {
            // The prompt opens on row 1, item 24, so an immediate confirm leaves the prompt
            // instead of exiting.
            if (this.menuFresh) {
                this.subMenuIndex = 1;
                this.menuFresh = false;
            }
            this.currentMenu = this.aboutItems;
            this.titleIndex = 25;
        } else {
            if (this.inLanguageMenu) {
                drawLanguageMenu();
                handleLanguageInput();
                return;
            }
            if (this.showingAbout) {
                updateAbout();
                return;
            }
            switch (this.returnState) {
            case 2:
                this.currentMenu = this.helpItems;
                break;
            case 3:
                this.currentMenu = this.settingsItems;
            }

            this.titleIndex = -1;
            this.menuFresh = true;
        }
        if (this.visible) {
            drawMenuIds(this.currentMenu, this.subMenuIndex, this.titleIndex);
            drawLeftLabel(getText(4));
            drawRightLabel(getText(3));
            this.visible = false;
        }
        if ((this.newKeys & 0x900) != 0) {
            if (this.subMenuIndex == this.currentMenu.length - 1) {
                this.subMenuIndex = 0;
            } else {
                this.subMenuIndex += 1;
            }
            this.visible = true;
        }
        if ((this.newKeys & 0x404) != 0) {
            if (this.subMenuIndex == 0) {
                this.subMenuIndex = (this.currentMenu.length - 1);
            } else {
                this.subMenuIndex -= 1;
            }
            this.visible = true;
        }
        if ((this.newKeys & 0x8000) != 0) {
            if (this.inSubMenu) {
                this.inSubMenu = false;
                this.subMenuIndex = 0;
            } else {
                setState(this.returnState);
            }
            this.visible = true;
        }
        // Item values act as commands; after any of them the row and counter reset and the screen
        // redraws.
        if ((this.newKeys & 0x14020) != 0) {
            switch (this.currentMenu[this.subMenuIndex]) {
            case 18:
                setState(this.returnState);
                break;
            case 19:
                setState(2);
                break;
            case 20:
                this.showingAbout = true;
                break;
            case 21:
                this.inSubMenu = true;
                break;
            case 22:
                this.inLanguageMenu = true;
                break;
            case 23:
                this.midlet.exit();
                break;
            case 24:
                this.inSubMenu = false;
            }

            this.stateTimer = 0;
            this.subMenuIndex = 0;
            this.visible = true;
        }
    }

    /**
     * Shows texts 40 and 26, the MIDlet-Version property and text 27 as one wrapped block; 0x8000
     * closes it and returns to the sub-menu list.
     */
    private void updateAbout() {
        if (this.visible) {
            this.visible = false;
            drawBackground();
            this.font.palette = 0;
            this.font.drawWrapped(this.graphics, getText(40)
                    + getText(26)
                    + GloftGLMH.instance.getAppProperty("MIDlet-Version")
                    + getText(27), 120, 160, Graphics.HCENTER | Graphics.VCENTER);


            this.stateTimer = 0;
        }
        drawRightLabel(getText(3));
        if ((this.newKeys & 0x8000) != 0) {
            this.visible = true;
            this.stateTimer = 0;
            this.showingAbout = false;
        }
    }

    /**
     * 0x1010 and 0x2040 request a move left or right, which drawCharacterSelect carries out on the
     * next frame. stateTimer cycles 0 to 7 and drives the blinking. Confirm on item 3 goes
     * straight to the finish screen; on items 0 to 2 it goes to the confirm screen. 0x8000 opens
     * the sub-menu with this screen as the return state.
     */
    private void updateCharacterSelect() {
        drawCharacterSelect();
        System.gc();
        if ((this.newKeys & 0x1010) != 0) {
            this.leftSwipe = 1;
            this.rightSwipe = 0;
        } else if ((this.newKeys & 0x2040) != 0) {
            this.leftSwipe = 0;
            this.rightSwipe = 1;
        }
        this.stateTimer += 1;
        this.stateTimer &= 0x7;
        if ((this.newKeys & 0x8000) != 0) {
            this.returnState = 3;
            setState(11);
            return;
        }
        if ((this.selected == 3) && ((this.newKeys & 0x14020) != 0)) {
            setState(15);
            return;
        }
        if ((this.newKeys & 0x14020) != 0) {
            setState(9);
            this.visible = true;
            return;
        }
    }

    /**
     * A full redraw paints the whole backdrop (/bks for item 3, /bk1 otherwise) and a description.
     * Later frames repaint only the strips that change, and draw the item sprite, slider and
     * arrows. The slider shows while stateTimer is below 4, which is half of each 8-frame cycle.
     */
    private void drawCharacterSelect() {
        if (this.leftSwipe > 0) {
            this.leftSwipe -= 1;
            if (this.leftSwipe == 0) {
                this.selected -= 1;
                if (this.selected < 0) {
                    this.selected = 3;
                }
                this.visible = true;
            }
        }
        if (this.rightSwipe > 0) {
            this.rightSwipe -= 1;
            if (this.rightSwipe == 0) {
                this.selected += 1;
                if (this.selected > 3) {
                    this.selected = 0;
                }
                this.visible = true;
            }
        }
        if (this.visible) {
            this.graphics.setClip(0, 0, 240, 320);
            this.stateTimer = 0;
            if (this.selected < 3) {
                drawBackground();
            } else {
                drawBks(false);
            }
            if (this.headerSprite == null) {
                loadHeaderSprite();
            }
        } else if (this.selected < 3) {
            this.graphics.setClip(0, 122, 240, 37);
            drawBk1(false);
        } else {
            this.graphics.setClip(0, 122, 29, 37);
            drawBks(false);
            this.graphics.setClip(211, 122, 29, 37);
            drawBks(false);
            clipSprite(242, 177);
            drawBks(false);
        }
        this.graphics.setClip(0, 0, 240, 320);
        if (this.selected == 3) {
            if (this.visible) {
                this.font.palette = 0;
                this.font.drawWrapped(this.graphics, getText(17), 120, 160, Graphics.HCENTER | Graphics.VCENTER);




                this.visible = false;
            }
            if (this.stateTimer < 4) {
                this.font.measureString(getText(9));
                drawSlider(242, 36, sliderHighlighted);
                this.font.palette = 0;
                this.font.drawWrapped(this.graphics, getText(9), 120, 245, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (this.visible) {
            this.font.palette = 0;
            // Items 0 to 2 use description texts 36 to 38.
            this.font.drawWrapped(this.graphics, getText(35 + this.selected + 1), 120, 265, Graphics.HCENTER | Graphics.VCENTER);

        } else {
            this.characterSprites[this.selected].paintFrame(this.graphics, 0, 120, 140, 0, 0, 0);
            if (this.stateTimer < 4) {
                this.font.measureString(getText(11));
                clipSprite(123, 36);
                drawSlider(123, 36, sliderHighlighted);
                this.font.palette = 0;
                this.font.drawWrapped(this.graphics, getText(11), 120, 126, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (this.state != 4) {
            // The arrow offset is |3 - stateTimer| + 2, so across timer values 0 to 7 it goes 5,
            // 4, 3, 2, 3, 4, 5, 6 pixels. The left arrow sits at that x and the right arrow at 217
            // minus it, so the two move as mirror images.
            int arrowOffset;
            if ((arrowOffset = 3 - this.stateTimer) < 0) {
                arrowOffset = -arrowOffset;
            }
            arrowOffset += 2;
            this.graphics.setClip(0, 122, 29, 37);
            this.arrowSprite.paintFrame(this.graphics, 0, arrowOffset, 140, 0, 0, 0);
            this.graphics.setClip(211, 122, 29, 37);
            this.arrowSprite.paintFrame(this.graphics, 1, 217 - arrowOffset, 140, 0, 0, 0);
        }
        if (this.state != 11) {
            this.graphics.setClip(0, 0, 240, 320);
            drawLeftLabel(getText(4));
            drawBackButton();
        }
        if (this.visible) {
            this.visible = false;

        }
    }

    /**
     * yesNo 0 starts the item through the loading screen, and 1 goes to the finish screen; either
     * toggle mask switches between them. Back returns to item selection and resets the choice to
     * 1.
     */
    private void updateConfirm() {
        drawConfirm();
        if ((this.newKeys & 0x8000) != 0) {
            setState(3);
            this.yesNo = 1;
            return;
        }
        if ((this.newKeys & 0x14020) != 0) {
            if (this.yesNo == 0) {
                setState(5);
            } else {
                setState(15);
            }
            return;
        }
        if (((this.newKeys & 0x404) != 0) || ((this.newKeys & 0x900) != 0)) {
            this.visible = true;
            this.yesNo ^= 1;
        }
    }

    /**
     * Text 28 must contain '#', which is replaced by the item's number from sliderValues, followed
     * by a line break and the item name. Only items 0 to 2 reach this screen, matching the three
     * values. The cursor rows at y 235 and 280 repaint every frame.
     */
    private void drawConfirm() {
        if (this.visible) {
            this.graphics.setClip(0, 0, 240, 320);
            drawBackground();
            this.headerSprite.paintFrame(this.graphics, 0, 120, 25, 0, 0, 0);

            this.font.palette = 0;
            drawLeftLabel(getText(4));
            drawRightLabel(getText(3));
            String str;
            int hashIndex = (str = getText(28)).indexOf("#");
            this.font.drawWrapped(this.graphics, new StringBuffer(str).deleteCharAt(hashIndex).insert(hashIndex, this.sliderValues[this.selected]).append("\n").append(getText(39 + this.selected + 1)).toString(), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        this.cursorSprite.paintFrame(this.graphics, this.yesNo == 0 ? 1 : 0, 16, 235, 0, 0, 0);
        this.cursorSprite.paintFrame(this.graphics, this.yesNo == 1 ? 1 : 0, 16, 280, 0, 0, 0);
        this.font.palette = 0;
        this.font.drawString(this.graphics, getText(29), 120, 235, Graphics.HCENTER | Graphics.VCENTER);
        this.font.drawString(this.graphics, getText(30), 120, 280, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Shows the bar for six frames with a 500 ms sleep after each of the first five, and drops the
     * character sprites on the first frame. On the sixth frame it stores selected in
     * GloftGLMH.selectedItem, then calls startLevel, startStory or startTutorial for item 0, 1 or
     * 2.
     */
    private void updateLoadingScreen() {
        if (this.visible) {
            this.graphics.setClip(0, 0, 240, 320);
            drawBackground();
            this.visible = false;
        }
        drawProgressBar(this.stateTimer++, 6);
        this.font.palette = 0;
        this.font.drawWrapped(this.graphics, getText(33), 120, 40, Graphics.TOP | Graphics.HCENTER);
        if (this.stateTimer == 1) {
            this.characterSprites = null;
            System.gc();
        }
        if (this.stateTimer > 5) {
            GloftGLMH.selectedItem = this.selected;
            try {
                switch (this.selected + 1) {
                case 1:
                    this.midlet.startLevel();
                    break;
                case 2:
                    this.midlet.startStory();
                    break;
                case 3:
                    this.midlet.startTutorial();
                    break;
                }
            } catch (Exception e) {
            }
            return;
        }
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the label, text, font, header and list sprites if they are missing. stateTimer
     * cycles 0 to 7: at 0 the full screen draws, at 1 the slider area is cleared, and at 4 the
     * slider and text 13 draw, which makes the slider blink. 0x8000 exits the midlet; confirm goes
     * to the finish screen, and so does the landscape flag.
     */
    private void updateOptions() {
        if (this.font == null) {
            loadLabelSprite();
            loadLanguageData();
            loadFontData();
        }
        if (this.headerSprite == null) {
            loadHeaderSprite();
        }
        if (this.listSprite == null) {
            loadListSprite();
        }
        if (GloftGLMH.landscape) {
            setState(15);
            return;
        }
        if (this.visible) {
            this.stateTimer = 0;
            this.visible = false;
        }
        if (this.stateTimer == 0) {
            this.graphics.setClip(0, 0, 240, 320);
            drawBackgroundNoClip();
            this.headerSprite.paintFrame(this.graphics, 0, 120, 25, 0, 0, 0);
            this.font.palette = 0;
            this.font.drawWrapped(this.graphics, getText(32), 120, 180, Graphics.HCENTER | Graphics.VCENTER);
            String str;
            // Text 31 must contain '#', which is replaced by the name of the selected
            // item.
            int hashIndex = (str = getText(31)).indexOf('#');
            this.font.drawWrapped(this.graphics, new StringBuffer(str).deleteCharAt(hashIndex).insert(hashIndex, getText(39 + this.selected + 1)).toString(), 120, 140, Graphics.HCENTER | Graphics.VCENTER);
            drawLeftLabel(getText(5));
            drawRightLabel(getText(6));
        }
        this.font.measureString(getText(13));
        // Height is 1.5 times Sprite.textHeight, read right after text 13 is measured; a value of
        // 12 gives 18.
        int sliderHeight = (int) (Sprite.textHeight * 1.5D);
        if (this.stateTimer == 1) {
            clipSprite(223, sliderHeight + 1);
            drawBackgroundNoClip();
        }
        if (this.stateTimer == 4) {
            clipSprite(223, sliderHeight);
            drawSlider(223, sliderHeight, sliderHighlighted);
            this.font.palette = 0;
            this.font.drawWrapped(this.graphics, getText(13), 120, 228, Graphics.TOP | Graphics.HCENTER);
        }
        this.stateTimer += 1;
        this.stateTimer &= 0x7;
        if ((this.newKeys & 0x8000) != 0) {
            this.midlet.exit();
            return;
        }
        if ((this.newKeys & 0x14020) != 0) {
            setState(15);
        }
    }

    /**
     * Runs the bar for six frames with 500 ms sleeps, then stores selected as exitCode and sets
     * quit. That ends run's loop, and the midlet exits with that code.
     */
    private void updateFinish() {
        if (this.visible) {
            this.stateTimer = 0;
            this.visible = false;
            this.graphics.setClip(0, 0, 240, 320);
            drawBackground();
        }
        drawProgressBar(this.stateTimer++, 6);
        if (this.stateTimer > 5) {
            exitCode = this.selected;
            this.quit = true;
            return;
        }
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * /d1 entry 0 is the header sprite, entries 1 and 2 are the font, and entry 3 is the label
     * sprite.
     */
    private void loadHeaderSprite() {
        // Unlike the other sprite loaders, it reads the pack on every call and replaces
        // headerSprite each time.
        loadResource("/d1", true);
        this.headerSprite = new Sprite();
        this.headerSprite.load(readEntry(0, false), 0);
        closeResource();
    }

    /**
     * Loads only once; the sprite comes from /d2 entry 3.
     */
    private void loadScrollSprite() {
        if (this.scrollSprite == null) {
            loadResource("/d2", true);
            this.scrollSprite = new Sprite();
            this.scrollSprite.load(readEntry(3, false), 0);
            closeResource();
        }
    }

    /**
     * Loads only once; the sprite comes from /d2 entry 4.
     */
    private void loadListSprite() {
        if (this.listSprite == null) {
            loadResource("/d2", true);
            this.listSprite = new Sprite();
            this.listSprite.load(readEntry(4, false), 0);
            closeResource();
        }
    }

    /**
     * Loads only once; the sprite comes from /d1 entry 3.
     */
    private void loadLabelSprite() {
        if (this.labelSprite == null) {
            loadResource("/d1", true);
            this.labelSprite = new Sprite();
            this.labelSprite.load(readEntry(3, false), 0);
            closeResource();
        }
    }

    /**
     * Picks the message row from the current language code: 1 for SP, 2 for BR, 0 otherwise.
     */
    private static boolean isLandscapeBlocked(Graphics g) {
        int i;
        if (languageCodes[languageIndex].compareTo("SP") == 0) {
            i = 1;
        } else {
            if (languageCodes[languageIndex].compareTo("BR") == 0) {
                i = 2;
            } else {
                i = 0;
            }
        }
        return drawLandscapeMessage(g, i);
    }

    private static boolean drawLandscapeMessage(Graphics g, int messageIndex) {
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        if (width > height) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(16777215);
            if (messageIndex < landscapeMessages.length) {
                int lineCount = landscapeMessages[messageIndex].length;
                for (int line = 0; line < lineCount; line++) {
                    g.drawString(landscapeMessages[messageIndex][line], width >> 1, (height >> 1) + (line - lineCount / 2) * 15, Graphics.TOP | Graphics.HCENTER);
                }
            }
            return true;
        }
        return false;
    }
}
