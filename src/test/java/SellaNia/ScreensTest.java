/*
 * Plays the game's screens through key taps in headless MicroEmulator and checks the state
 * numbers, GameScreen fields, MIDlet statics and exit codes they lead to. Each test starts its own
 * game, mostly through Emulator.atMainMenu or atSelection, and stop ends it after the test,
 * whether it passed or not.
 */
package SellaNia;

import static SellaNia.Emulator.DOWN;
import static SellaNia.Emulator.FIRE;
import static SellaNia.Emulator.LEFT;
import static SellaNia.Emulator.RIGHT;
import static SellaNia.Emulator.RIGHT_SOFT;
import static SellaNia.Emulator.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game's screens, each through keys as a player sends them.
 */
public class ScreensTest {
    private Emulator game;

    @After
    public void stop() {
        // Null when the test failed before a game started.
        if (this.game != null) {
            this.game.stop();
        }
    }

    @Test
    public void startShowsIntroAndBrandSplashThenLanguageMenu() {
        this.game = Emulator.start();
        List<Integer> states = new ArrayList<Integer>();
        // Records each change of state, polling every 5 ms for about ten seconds at most, until 13
        // shows; a state shorter than a poll may be missed.
        for (int i = 0; (i < 2000) && !states.contains(13); i++) {
            int state = this.game.state();
            if (states.isEmpty() || (states.get(states.size() - 1) != state)) {
                states.add(state);
            }
            Emulator.sleep(5);
        }
        assertEquals(Integer.valueOf(1), states.get(0));
        assertTrue(states.toString(), states.indexOf(17) > 0);
        assertTrue(states.toString(), states.indexOf(13) > states.indexOf(17));
        // CARRIER NA: no carrier image is shown nor waited for.
        assertEquals(0, this.game.get("carrierTimer"));
    }

    @Test
    public void chosenLanguageSwitchesTextsAndIsKeptForTheNextStart() throws Exception {
        this.game = Emulator.start();
        this.game.awaitState(13);
        // DOWN, FIRE picks the second language in state 13; its texts replace the first ones, and
        // its index, 1, is stored in record 1 of jb.
        this.game.tap(DOWN, FIRE);
        this.game.awaitState(0);
        assertEquals("ATIVAR SOM?", this.game.call(this.game.canvas, "getText", 0));
        RecordStore store = RecordStore.openRecordStore("jb", false);
        assertArrayEquals(new byte[]{1}, store.getRecord(1));
        store.closeRecordStore();

        // restart keeps the record store, so the new game reads index 1 and code BR from it.
        this.game = this.game.restart();
        this.game.awaitState(0);
        assertEquals(1, this.game.getStatic("GameScreen", "languageIndex"));
        assertEquals("BR", this.game.getStatic("GloftGLMH", "languageCode"));
    }

    @Test
    public void titleQuestionSetsFlagAndLoadsTheMainMenu() {
        // The left soft key, through the loading bar to the main menu.
        this.game = Emulator.atMainMenu();
        assertEquals(true, this.game.getStatic("GloftGLMH", "flagSet"));

        // From state 0 the right soft key also reaches the main menu, but clears the flag.
        this.game.call(this.game.canvas, "setState", 0);
        this.game.tap(RIGHT_SOFT);
        this.game.awaitState(2);
        assertEquals(false, this.game.getStatic("GloftGLMH", "flagSet"));
    }

    @Test
    public void mainMenuWrapsOpensSelectionAndInGameMenu() {
        this.game = Emulator.atMainMenu();
        // Four items: UP from 0 wraps to 3, DOWN from 3 wraps to 0.
        this.game.tap(UP);
        assertEquals(3, this.game.get("selected"));
        this.game.tap(DOWN);
        assertEquals(0, this.game.get("selected"));
        this.game.tap(DOWN, FIRE);
        this.game.awaitState(3);
        // The selection opens on the item chosen in the main menu, here 1.
        assertEquals(1, this.game.get("selected"));

        this.game.call(this.game.canvas, "setState", 2);
        this.game.tap(RIGHT_SOFT);
        this.game.awaitState(11);
        this.game.await("currentMenu", new int[]{18, 22, 20, 21});
    }

    @Test
    public void selectionWrapsAndTheLastChoiceFinishes() {
        this.game = Emulator.atSelection();
        // A swipe moves the selection on the frame after the key.
        this.game.tap(LEFT);
        this.game.await("selected", 3);
        this.game.tap(RIGHT);
        this.game.await("selected", 0);
        // Choice 0 asks in state 9; the right soft key goes back to the selection, still at 0, so
        // LEFT wraps to 3.
        this.game.tap(FIRE);
        this.game.awaitState(9);

        this.game.tap(RIGHT_SOFT);
        this.game.awaitState(3);
        this.game.tap(LEFT);
        this.game.await("selected", 3);
        // The last choice ends the MIDlet without asking, its index as exit code.
        this.game.tap(FIRE);
        this.game.awaitEnd();
        assertEquals(3, this.game.get(this.game.midlet, "exitCode"));
    }

    @Test
    public void confirmationTogglesGoesBackAndYesStartsTheLevel() {
        this.game = Emulator.atMainMenu();
        // The answer starts at 1, and UP and DOWN move it between 0 and 1.
        this.game.tap(FIRE, FIRE);
        this.game.awaitState(9);
        assertEquals(1, this.game.get("yesNo"));
        this.game.tap(UP);
        assertEquals(0, this.game.get("yesNo"));
        this.game.tap(DOWN);
        assertEquals(1, this.game.get("yesNo"));
        this.game.tap(RIGHT_SOFT);
        this.game.awaitState(3);

        this.game.tap(FIRE);
        this.game.awaitState(9);
        // Answer 0 confirms: state 5, then a ModeScreen in mode 0, with selectedItem 0 from the
        // selection.
        this.game.tap(UP, FIRE);
        this.game.awaitState(5);
        awaitMode(0);
        assertEquals(0, this.game.getStatic("GloftGLMH", "selectedItem"));
    }

    @Test
    public void confirmationNoFinishesWithTheSelection() {
        this.game = Emulator.atSelection();
        this.game.tap(RIGHT);
        this.game.await("selected", 1);
        this.game.tap(RIGHT);
        this.game.await("selected", 2);
        this.game.tap(FIRE);
        this.game.awaitState(9);
        // Confirming with the answer at 1 ends the game with the choice, 2, as exit code.
        this.game.tap(FIRE);
        this.game.awaitEnd();
        assertEquals(2, this.game.get(this.game.midlet, "exitCode"));
    }

    @Test
    public void afterTheStoryTheScreenNamesItAndSelectFinishes() {
        this.game = Emulator.atMainMenu();
        this.game.tap(DOWN, FIRE);
        this.game.awaitState(3);
        this.game.tap(FIRE);
        this.game.awaitState(9);
        this.game.tap(UP, FIRE);
        // Story mode is ModeScreen mode 1; its FIRE brings back the canvas in state 4 with item 1
        // selected, and FIRE there ends with exit code 1.
        awaitMode(1);
        this.game.tap(FIRE);
        this.game.awaitState(4);
        assertSame(this.game.canvas, this.game.screen());
        assertEquals(1, this.game.get("selected"));

        this.game.tap(FIRE);
        this.game.awaitEnd();
        assertEquals(1, this.game.get(this.game.midlet, "exitCode"));
    }

    @Test
    public void afterAModeTheRightSoftKeyEndsTheGame() {
        this.game = Emulator.atMainMenu();
        // Reached by setState without playing; leaving by the right soft key sets no exit code, so
        // it stays at -1.
        this.game.call(this.game.canvas, "setState", 4);
        this.game.tap(RIGHT_SOFT);
        this.game.awaitEnd();
        assertEquals(-1, this.game.get(this.game.midlet, "exitCode"));
    }

    @Test
    public void inGameMenuContinuesAndGoesToTheMainMenu() {
        this.game = Emulator.atSelection();
        this.game.tap(RIGHT_SOFT);
        this.game.awaitState(11);
        // The first entry continues in the state the menu was opened from, here the selection; the
        // second goes to the main menu.
        this.game.tap(FIRE);
        this.game.awaitState(3);

        this.game.tap(RIGHT_SOFT);
        this.game.awaitState(11);
        this.game.tap(DOWN, FIRE);
        this.game.awaitState(2);
    }

    @Test
    public void inGameMenuSwitchesLanguageAndShowsAbout() {
        this.game = Emulator.atMainMenu();
        this.game.tap(RIGHT_SOFT);
        this.game.awaitState(11);
        // The second entry opens the language submenu; choosing its second language closes it, the
        // menu stays in state 11, and texts switch at once, as text 20 shows.
        this.game.tap(DOWN, FIRE);
        assertEquals(true, this.game.get("inLanguageMenu"));
        this.game.tap(DOWN, FIRE);
        assertEquals(false, this.game.get("inLanguageMenu"));
        assertEquals(11, this.game.state());
        assertEquals("SOBRE", this.game.call(this.game.canvas, "getText", 20));

        this.game.tap(DOWN, DOWN, FIRE);
        assertEquals(true, this.game.get("showingAbout"));
        assertEquals("1.0.0", this.game.midlet.getAppProperty("MIDlet-Version"));
        this.game.tap(RIGHT_SOFT);
        assertEquals(false, this.game.get("showingAbout"));
    }

    @Test
    public void inGameMenuExitAsksAndYesEndsTheGame() {
        this.game = Emulator.atMainMenu();
        this.game.tap(RIGHT_SOFT);
        this.game.awaitState(11);
        this.game.tap(UP, FIRE);
        assertEquals(true, this.game.get("inSubMenu"));
        this.game.tap(FIRE);
        assertEquals(false, this.game.get("inSubMenu"));
        assertTrue(this.game.running());

        this.game.tap(UP, FIRE, UP, FIRE);
        this.game.awaitEnd();
    }

    @Test
    public void hidingTheMainMenuOpensTheInGameMenu() {
        this.game = Emulator.atMainMenu();
        Display.getDisplay(this.game.midlet).setCurrent(new Form(""));
        this.game.awaitState(11);
        assertEquals(2, this.game.get("returnState"));
    }

    @Test
    public void landscapeShowsTheWarningAndHoldsTheGameUntilPortrait() {
        this.game = Emulator.atSelection();
        // The display belongs to the emulator's device, so it is turned back to portrait even when
        // a check fails.
        J2SEDeviceDisplay screen = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        try {
            turn(screen, 320, 240);
            this.game.await("landscapeBlocked", true);
            // Sent without tap, which would wait for a tick to take the key.
            Emulator.display().keyPressed(RIGHT);
            Emulator.display().keyReleased(RIGHT);
            // Five passes through the event thread, in which a running tick would have taken the
            // key.
            for (int i = 0; i < 5; i++) {
                this.game.sync();
            }
            // No tick has taken the key.
            assertEquals(0, this.game.get("selected"));
            assertTrue(((Integer) this.game.get("keys")).intValue() != 0);
            // Spanish has three lines from mid-height on; the other languages have four.
            BufferedImage shown = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
            assertTrue(hasWhite(shown, 105, 118));
            assertTrue(!hasWhite(shown, 90, 103));
        } finally {
            turn(screen, 240, 320);
        }
        // Back in portrait the key still held in keys is taken, moving the selection to 1.
        this.game.await("landscapeBlocked", false);
        this.game.await("selected", 1);
    }

    private static void turn(J2SEDeviceDisplay screen, int width, int height) {
        // Both display rectangles change, and sizeChanged makes the canvas hear the new size.
        screen.setDisplayRectangle(new Rectangle(0, 0, width, height));
        screen.setDisplayPaintable(new Rectangle(0, 0, width, height));
        Emulator.display().sizeChanged();
    }

    private static boolean hasWhite(BufferedImage image, int top, int bottom) {
        for (int y = top; y <= bottom; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Alpha is masked off, so only the colour must be pure white.
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    private void awaitMode(int mode) {
        // Waits up to ten seconds for a ModeScreen; if none comes, reading mode fails the test.
        for (int i = 0; (i < 1000) && !this.game.screen().getClass().getName().equals("SellaNia.ModeScreen"); i++) {
            Emulator.sleep(10);
        }
        assertEquals(mode, this.game.get(this.game.screen(), "mode"));
    }
}
