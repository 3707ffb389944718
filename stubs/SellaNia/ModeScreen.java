/*
 * Stand-in for the level, the story and the tutorial, whose gameplay is not part of this code. It
 * names the mode that runs, and any key ends the mode and hands back to the MIDlet.
 */
package SellaNia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class ModeScreen extends Canvas {
    private static final String[] MODE_NAMES = new String[]{"LEVEL", "STORY", "TUTORIAL"};

    private GloftGLMH midlet;
    int mode;

    ModeScreen(GloftGLMH midlet, int mode) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.mode = mode;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        g.drawString(MODE_NAMES[this.mode], getWidth() >> 1, getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        this.midlet.endMode();
    }
}
