package SellaNia;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GloftGLMH extends MIDlet {
    static GloftGLMH instance;
    // -1 until a language is chosen or read from record store "jb".
    static int selectedLanguage = -1;
    static String languageCode;
    static boolean flagSet;
    static int selectedItem;
    static boolean landscape;

    Image screenImage;
    Graphics graphics;
    GameScreen gameScreen;
    int exitCode = -1;

    public GloftGLMH() {
        instance = this;
    }

    /**
     * The off-screen image exists before the canvas, which draws every frame into it. Resuming
     * after pauseApp keeps the running canvas.
     */
    protected void startApp() {
        if (this.gameScreen == null) {
            this.screenImage = Image.createImage(240, 320);
            this.graphics = this.screenImage.getGraphics();
            this.gameScreen = new GameScreen(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (this.gameScreen != null) {
            this.gameScreen.quit = true;
        }
    }

    void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    void startLevel() {
        Display.getDisplay(this).setCurrent(new ModeScreen(this, 0));
    }

    void startStory() {
        Display.getDisplay(this).setCurrent(new ModeScreen(this, 1));
    }

    void startTutorial() {
        Display.getDisplay(this).setCurrent(new ModeScreen(this, 2));
    }

    /**
     * A finished mode comes back to the screen after a mode, state 4, which reloads what the
     * loading screen released.
     */
    void endMode() {
        this.gameScreen.setState(4);
        Display.getDisplay(this).setCurrent(this.gameScreen);
    }
}
