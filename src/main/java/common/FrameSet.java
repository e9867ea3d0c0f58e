package common;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A picture and the table of frames cut out of it.
 */
public final class FrameSet {

    /**
     * One frame: its rectangle in the picture and the offset it is drawn at.
     */
    public static final class Frame {
        public int dx, dy, sx, sy, width, height;
    }

    /**
     * The frame table.
     */
    public static final class Sheet {
        public final Frame[] frames;

        Sheet(int count) {
            // Every slot stays null until addFrame fills it.
            frames = new Frame[count];
        }

        public final void addFrame(int dx, int dy, int sx, int sy, int sw, int sh, int index) {
            Frame f = new Frame();
            f.dx = dx;
            f.dy = dy;
            f.sx = sx;
            f.sy = sy;
            f.width = sw;
            f.height = sh;
            // A second frame at the same index replaces the first.
            frames[index] = f;
        }
    }

    public final Sheet sheet;

    private Image image;

    /**
     * Loads the picture "/" + imageName; a frame count of 0 makes a plain picture.
     */
    public FrameSet(String imageName, int frameCount) {
        sheet = new Sheet(frameCount);
        try {
            // A missing picture is only logged, and image stays null.
            image = Image.createImage("/" + imageName);
        } catch (IOException e) {
            GameUtil.logDebug("missing image " + imageName);
        }
    }

    /**
     * Draws the whole picture at the top left corner.
     */
    public final void draw(Graphics g) {
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a frame at x, y plus its offset; unmirrored false flips it left to right.
     */
    public final void drawFrame(Graphics g, int x, int y, int frame, boolean unmirrored) {
        Frame f = sheet.frames[frame];
        // The region is mirrored within itself, so the offset dx, dy is added unflipped in either
        // direction.
        g.drawRegion(image, f.sx, f.sy, f.width, f.height,
                unmirrored ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR,
                x + f.dx, y + f.dy, Graphics.TOP | Graphics.LEFT);
    }
}
