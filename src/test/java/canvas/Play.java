package canvas;

import common.MainMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;

/**
 * What the tests do to the running MIDlet: real key events through the canvas, with the loop
 * thread stopped so that each event is handled when the test says.
 */
public final class Play {

    // Key codes of the host
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * An off-screen 240 by 320 target, so paint runs without a real display.
     */
    private static final Graphics screen = Image.createImage(240, 320).getGraphics();

    public static MainMIDlet midlet() {
        return (MainMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    public static main.GameCanvas engine() {
        return midlet().gameCanvas.engine;
    }

    /**
     * Stops the loop thread and goes from the logo to the main menu.
     */
    public static main.GameCanvas mainMenu() throws InterruptedException {
        midlet().gameCanvas.stopThread();
        // Gives the loop thread time to stop before the test calls into the canvas.
        Thread.sleep(100);
        main.GameCanvas engine = engine();
        // Goes through the logo state (-1) first, as the start sequence does, then to the main
        // menu (1).
        engine.setState(-1);
        engine.setState(1);
        return engine;
    }

    /**
     * Presses and releases a key on the canvas and lets it handle both, as its loop does.
     */
    public static void key(int code) {
        press(code);
        release(code);
    }

    public static void press(int code) {
        midlet().gameCanvas.keyPressed(code);
        // The loop that drains the key queue is stopped, so each event is handled here at once.
        midlet().gameCanvas.processKeyQueue();
    }

    public static void release(int code) {
        midlet().gameCanvas.keyReleased(code);
        midlet().gameCanvas.processKeyQueue();
    }

    public static void keys(int code, int times) {
        // A times of 0 or less sends no key.
        for (int i = 0; i < times; ++i) key(code);
    }

    /**
     * One frame drawn by the canvas.
     */
    public static void paint() {
        midlet().gameCanvas.paint(screen);
    }
}
