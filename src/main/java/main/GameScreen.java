package main;

import common.FrameSet;
import common.GameUtil;
import common.TileSize;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the screens of GameCanvas: loading, splash, logo, text frames, story pages and the level.
 */
public final class GameScreen {

    // Frame sets of the sprites, by the SHEET column of the type table
    private static final String[] SHEETS = {"player", "ship", "enemy", "item", "exit", "shot"};

    // Colours of the text boxes, as GameCanvas draws its dialogs
    static final int BOX = 0x3b4e69, BORDER = 0x749acf;

    /**
     * Both margins narrow the text width in layoutCutscene and the story and cutscene boxes.
     */
    public static int marginLeft = 12;
    public static int marginRight = 12;

    public LevelController levelController;

    // Page shown of the in-game hint, its page count and the width it is laid out in
    public int messagePage;
    public int messagePageCount;
    public int messageWidth = 160;

    /**
     * The story pages show the Yes/No menu.
     */
    public boolean confirmMode;
    /**
     * Milliseconds the current story page has been shown.
     */
    public int animTick;
    /**
     * The story images are loaded.
     */
    public boolean loaded;
    /**
     * The loading screen is up.
     */
    public boolean active;

    private final GameCanvas canvas;
    private FrameSet splash, logo, story, tiles, fields;
    private FrameSet[] sheets;

    public GameScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Lays out a text for the cutscene box; returns its last page index.
     */
    public final int layoutCutscene(int stringId) {
        GameUtil.reset();
        // The page area is the screen less both margins, a third of the screen high, matching the
        // box paintCutscene draws.
        return GameUtil.layoutText(canvas.strings.getString(stringId),
                GameUtil.screenWidth - marginLeft - marginRight, GameUtil.screenHeight / 3,
                canvas.smallFont, 2);
    }

    // ---- Loading ----

    public final void beginLoading() {
        active = true;
    }

    public final void endLoading() {
        active = false;
    }

    /**
     * A progress bar of canvas.loadingProgress percent.
     */
    public final void paintLoading(Graphics g, int elapsed) {
        // Draws nothing unless beginLoading came first.
        if (!active) return;
        int w = GameUtil.screenWidth, h = GameUtil.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // On a 240-pixel screen the bar is 160 wide and starts at 40.
        int barW = w * 2 / 3, x = (w - barW) / 2, y = h / 2;
        g.setColor(BORDER);
        g.drawRect(x, y, barW, 8);
        // Multiplying before dividing keeps small percents from rounding to 0; 50 percent of 160
        // fills 80.
        g.fillRect(x, y, barW * canvas.loadingProgress / 100, 8);
    }

    // ---- Splash and logo ----

    public final void loadSplash() {
        splash = new FrameSet("splash.png", 0);
        logo = new FrameSet("logo.png", 0);
    }

    public final void releaseSplash() {
        splash = null;
        logo = null;
    }

    public final void paintSplash(Graphics g) {
        // Needs loadSplash first; releaseSplash leaves both pictures null.
        splash.draw(g);
    }

    public final void paintLogo(Graphics g) {
        logo.draw(g);
    }

    // ---- Story pages and text frames ----

    public final void loadStoryImages() {
        story = new FrameSet("story_back.png", 0);
        loaded = true;
    }

    public final void releaseStoryImages() {
        loaded = false;
        story = null;
    }

    private final void paintBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(BOX);
        g.fillRect(x, y, w, h);
        g.setColor(BORDER);
        // drawRect covers w - 4 pixels here, leaving a 2-pixel edge of fill on every side.
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    /**
     * The frame behind the text pages of the main menu (states 8 and 20).
     */
    public final void paintTextFrame(Graphics g) {
        int w = GameUtil.screenWidth, h = GameUtil.screenHeight;
        paintBox(g, w / 10 - 6, w / 10 - 6, w - w / 5 + 12, h - h / 5 - canvas.largeFont.getHeight() + 12);
        g.setFont(canvas.smallFont);
    }

    /**
     * A page of the story text laid out by GameCanvas.buildStoryPages, over the story picture.
     */
    public final void paintMessage(Graphics g, int page, int elapsed) {
        animTick += elapsed;
        int w = GameUtil.screenWidth, h = GameUtil.screenHeight;
        story.draw(g);
        Font font = w > 176 ? canvas.largeFont : canvas.smallFont;
        // The box is always five small-font lines tall, 2 pixels apart, even when the large font
        // draws the text.
        int top = h / 10, textH = (canvas.smallFont.getHeight() + 2) * 5;
        paintBox(g, marginLeft - 6, top - 6, w - marginLeft - marginRight + 12, textH + 12);
        g.setFont(font);
        GameUtil.drawPage(g, page, marginLeft + (w - marginLeft - marginRight) / 2, top, 0xffffff,
                Graphics.TOP | Graphics.HCENTER, true);
        if (confirmMode) {
            // Room for the Yes and No items that the menu draws below
            int y = Math.min(h >> 1, h - 6 * canvas.smallFont.getHeight());
            // Half the screen wide and centred, two small-font lines tall plus 6 pixels each side.
            paintBox(g, w / 4, y - 6, w / 2, canvas.smallFont.getHeight() * 2 + 12);
        }
    }

    // ---- The level ----

    public final void loadGameImages() {
        tiles = GameUtil.loadFrameSet("tiles");
        fields = GameUtil.loadFrameSet("fields");
        sheets = new FrameSet[SHEETS.length];
        for (int i = 0; i < SHEETS.length; ++i) {
            sheets[i] = GameUtil.loadFrameSet(SHEETS[i]);
        }
    }

    public final void releaseGameImages() {
        tiles = null;
        fields = null;
        sheets = null;
    }

    /**
     * The map, the sprites, the watch ray and the player's health, seen from the level's view.
     */
    public final void paintGame(Graphics g, int elapsed) {
        Level level = levelController.level;
        int w = GameUtil.screenWidth, h = GameUtil.screenHeight;
        // The hint box is seven eighths of the screen wide: 240 gives 210; it stays 160 until the
        // first paintGame.
        messageWidth = w - (w >> 3);
        g.setColor(0x101828);
        g.fillRect(0, 0, w, h);

        int vx = level.viewX, vy = level.viewY, tw = TileSize.width, th = TileSize.height;
        // Force values split into four equal ranges; 8 values give a segment of 2, so a level with
        // force tiles needs at least 4.
        int segment = level.partCount / 4;
        // The bounds take one tile past the right and bottom edges, so partly shown tiles are
        // drawn.
        for (int r = vy / th; r <= (vy + h) / th; ++r) {
            for (int c = vx / tw; c <= (vx + w) / tw; ++c) {
                int v = level.map.getTile(r, c);
                // Columns outside the map are drawn as wall; rows outside it never are.
                if (level.isSolid(r, c) && r >= 0 && r < level.map.getRows()) {
                    tiles.drawFrame(g, c * tw - vx, r * th - vy, 0, true);
                } else if (v > 0) {
                    // One frame a force range: left, right, up, down
                    fields.drawFrame(g, c * tw - vx, r * th - vy, Math.min((v - 1) / segment, 3), true);
                }
            }
        }

        Sprite2 player = level.sprites[Level.playerIndex];
        // Drawn from the last slot down, so slot 0 ends up on top.
        for (int i = level.sprites.length - 1; i >= 0; --i) {
            Sprite2 s = level.sprites[i];
            if (!s.isActive() || s.get(Sprite2.ROLE) == Sprite2.EVENT) continue;
            // The player blinks while it cannot be hurt
            if (s == player && level.hurtTime > 0 && (level.hurtTime / 100) % 2 == 0) continue;
            // Heading 2, set when moving left, draws the frame mirrored.
            sheets[s.get(Sprite2.SHEET)].drawFrame(g, s.getX() - vx, s.getY() - vy, s.getFrame(), s.heading != 2);
        }

        // rayTime starts at 1000 and counts down, so the ray shows for its first 300 ms.
        if (level.rayTime > 700) {
            // The ray runs a third of the way down the player, from its centre to where the last
            // ray ended.
            int y = player.getY() + player.getHeight() / 3 - vy;
            g.setColor(0xff4040);
            g.drawLine(player.getX() + player.getWidth() / 2 - vx, y, level.rayEnd - vx, y);
        }

        g.setColor(0xff4040);
        // One 8-pixel square per health point, 10 pixels apart.
        for (int i = 0; i < player.health; ++i) {
            g.fillRect(4 + i * 10, 4, 8, 8);
        }
    }

    /**
     * Page page of the cutscene text laid out by layoutCutscene, in a box over the level.
     */
    public final void paintCutscene(Graphics g, int page) {
        int w = GameUtil.screenWidth, h = GameUtil.screenHeight;
        paintBox(g, marginLeft - 6, h / 3 - 6, w - marginLeft - marginRight + 12, h / 3 + 12);
        g.setFont(canvas.smallFont);
        GameUtil.drawPage(g, page, w >> 1, h / 3, 0xffffff, Graphics.TOP | Graphics.HCENTER, true);
    }

    /**
     * Page messagePage of the in-game hint laid out by GameCanvas.setState(30).
     */
    public final void paintDialog(Graphics g) {
        int w = GameUtil.screenWidth, h = GameUtil.screenHeight;
        int x = (w - messageWidth) / 2;
        // The box runs from an eighth of the screen down to seven eighths.
        paintBox(g, x - 6, h / 8 - 6, messageWidth + 12, h - h / 4 + 12);
        g.setFont(canvas.smallFont);
        GameUtil.drawPage(g, messagePage, w >> 1, h / 8, 0xffffff, Graphics.TOP | Graphics.HCENTER, true);
    }
}
