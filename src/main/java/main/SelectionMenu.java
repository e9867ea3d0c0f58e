package main;

import common.BaseMenu;
import common.FrameSet;
import common.GameUtil;
import common.StringTable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Implements a menu
 * 
 */
public final class SelectionMenu
    extends BaseMenu
{
  /**
   * Offset from edge of screen at which to render menu items
   */
  private static final int margin = GameUtil.screenWidth >> 5;
  /**
   * Localization table to use
   */
  private StringTable localizer;
  /**
   * Backgrounds to render
   */
  private FrameSet backImage, epselBack, tiles;
  /**
   * The font to render with
   */
  private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
      Font.SIZE_SMALL);
  /**
   * Whether to redraw the menu, and whether its resources are loaded
   */
  private boolean needsRedraw, ready;
  /**
   * Public menu cursor
   */
  public int selection;
  /**
   * Menu state:
   * <ul>
   * <li>0 - Plain menu list
   * <li>1 - Cursor tiles
   * <li>2 - Cursor tiles with the drop-down list
   * <li>3 - Selection list only, drawn even without loaded resources
   * </ul>
   */
  private int state;
  /**
   * Whether to skip setting the menu font
   */
  public boolean suppressFont = false;

  /**
   * Whether the items should be rendered in the center of the screen or to the right
   */
  public boolean centered = false;

  /**
   * Create a menu for the passed canvas
   * 
   * @param parent Painter that this menu is associated to
   * @param localize Table to use
   */
  SelectionMenu(GameCanvas parent, StringTable localize) {
    super(parent);
    localizer = localize;

    needsRedraw = true;
  }

  /**
   * Handle a key press
   * 
   * @param key Key code
   */
  public final void handleKey(int key) {
    super.handleKey(key);
    // In state 1, the public cursor follows the list index after the base class has handled the
    // key.
    if (state == 1)
      selection = choices.getSelectedIndex();
    // Key 251 confirms the choice. The selected entry's string must parse as an integer, otherwise
    // parseInt throws out of this method.
    if (key == 251)
      canvas.onMenuSelect(choices.getLabel(), Integer
          .parseInt(choices.getString(choices.getSelectedIndex())));
    // Any key press marks the menu dirty, even one the menu ignores.
    needsRedraw = true;
  }

  /**
   * Is the menu completely loaded in memory and ready to draw on the canvas?
   * 
   * @return Whether it is ready
   */
  public final boolean isReady() {
    return ready;
  }

  /**
   * Compute the y-coordinate for the given menu item
   * 
   * @param index Menu item
   * @return Calculated y-coordinate
   */
  private final int rowY(int index) {
    // Rows sit one tenth of the screen height apart, plus the height of frame 2 per preceding row.
    // With a screen height of 200 and frame height 16, row 1 is at 2*20 + 16 = 56.
    return (index + 1) * GameUtil.screenHeight / 10 + index
        * tiles.sheet.frames[2].height;
  }

  /**
   * Draw the menu background to the screen
   * 
   * @param graphics Graphics handle to draw on
   */
  private final void drawBackground(Graphics graphics) {
    // Render a common background image
    if (state == 0 && backImage != null) {
      // In state 0, the plain background replaces the EPSEL background. In other states, or when
      // it is not loaded, the EPSEL background is drawn instead, and epselBack must be loaded.
      backImage.draw(graphics);
      return;
    }
    // Render the EPSEL menu
    epselBack.draw(graphics);
  }

  /**
   * Draw the two labels in the bottom corners
   * 
   * @param graphics to use
   */
  public final void drawBorders(Graphics graphics) {
    graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    int flags = Graphics.BOTTOM | Graphics.LEFT, color = 0xFF80C4;
    GameUtil.drawShadowedString(graphics, leftLabel, 2, GameUtil.screenHeight - 2,
        color, 0, flags);
    flags = Graphics.BOTTOM | Graphics.RIGHT;
    GameUtil.drawShadowedString(graphics, rightLabel, GameUtil.screenWidth - 2,
        GameUtil.screenHeight - 2, color, 0, flags);
  }

  /**
   * Draw the cursor in EPSEL mode
   * 
   * @param graphics Graphic handle to draw to
   */
  private final void drawCursor(Graphics graphics) {
    if (tiles == null)
      return;
    // Exactly three cursor rows are drawn. A selection outside 0-2 draws all three plain rows plus
    // the highlight at a row past them.
    for (int i = 0; i < 3; ++i) {
      if (i != selection)
        tiles.drawFrame(graphics, 6, rowY(i), 2, true);
    }
    // The highlight is shifted right by the frame 2 width so it sits next to the row tiles.
    tiles.drawFrame(graphics, 12 + tiles.sheet.frames[2].width, rowY(selection),
        1, true);
  }

  /**
   * Draw the drop down list in EPSEL mode
   * 
   * @param graphics Graphic handle to draw to
   */
  private final void drawItems(Graphics graphics) {
    if (tiles == null)
      return;

    int endcapWidth = tiles.sheet.frames[2].width, blobWidth = tiles.sheet.frames[1].width, centerWidth = tiles.sheet.frames[0].width, offset = 12;

    // The list starts to the right of the end cap and the blob, so it lines up with the cursor
    // row.
    int x = offset + endcapWidth + blobWidth;
    int centerY = rowY(selection), height, baseline = centerY, selectedItem =
                                                         choices.getSelectedIndex();

    height = font.getHeight();
    tiles.drawFrame(graphics, x, centerY,
        0, true);
    // Entries begin below the frame 0 header, and each row is one font height tall.
    baseline += tiles.sheet.frames[0].height;

    for (int i = 0; i < choices.size(); ++i) {
      if (i == selectedItem)
        graphics.setColor(0xFF);
      else
        graphics.setColor(0xFFFFFF);
      graphics
          .fillRect(x, baseline, centerWidth, height);
      graphics.setColor(0);
      graphics.drawString(localizer.getString(choices.getString(i)), x, baseline,
          Graphics.TOP | Graphics.LEFT);
      baseline += height;
    }
  }

  /**
   * Draw the drop-down list
   * 
   * @param graphics Graphic handle to draw to
   */
  private final void drawSelectionList(Graphics graphics) {
    // The starting y is half the screen width rather than the height, so the list's vertical
    // position depends on the screen width.
    int baseline = GameUtil.screenWidth >> 1, flags = Graphics.TOP
        | Graphics.HCENTER;

    for (int i = 0; i < choices.size(); ++i) {
      int color = 0xFFFFFF, shadow = 0;
      if (choices.isSelected(i))
        color = 0xFFFF00;

      GameUtil.drawShadowedString(graphics, localizer.getString(choices.getString(i)),
          GameUtil.screenWidth >> 1, baseline, color, shadow, flags);
      baseline += font.getHeight();
    }
  }

  /**
   * Draw the menu in centered state
   * 
   * @param graphics Graphic handle to draw too
   */
  public final void drawMenu(Graphics graphics) {
    int y = 0;

    // Get the font setup
    if (!suppressFont)
      graphics.setFont(font);

    // Handle delegated stated
    if (state != 0) {
      // A non-zero state draws only the EPSEL cursor, plus the list in state 2. The plain item
      // list is not drawn in these states.
      if (state >= 1) {
        drawCursor(graphics);
        if (state == 2) {
          drawItems(graphics);
        }
      }
      return;
    }

    // Draw the base menu
    y = Math.min(GameUtil.screenHeight >> 1, GameUtil.screenHeight
        - 6
        * font.getHeight());
    for (int i = 0; i < choices.size(); ++i) {
      int color, shadow = 0;
      if (choices.isSelected(i))
        color = 0xFF80C4;
      else
        color = 0xFFFFFF;
      int flags = Graphics.TOP;
      if (centered) {
        flags |= Graphics.HCENTER;
        GameUtil.drawShadowedString(graphics, localizer
            .getString(choices.getString(i)), GameUtil.screenWidth >> 1, y, color,
            shadow, flags);
      }
      else {
        flags |= Graphics.RIGHT;
        GameUtil.drawShadowedString(graphics, localizer
            .getString(choices.getString(i)), GameUtil.screenWidth
            - margin, y, color, shadow, flags);
      }
      y += font.getHeight();
    }
  }

  /**
   * Return the menu state
   * 
   * @return State value
   */
  public final int getState() {
    return state;
  }

  /**
   * Set the menu state
   * 
   * @param value State to set
   */
  public final void setState(int value) {
    state = value;
  }

  /**
   * Start the menu in centered mode
   */
  public final void reset() {
    super.reset();
    centered = false;
    suppressFont = false;
    state = 0;
    needsRedraw = true;
  }

  /**
   * Repaint the menu to the canvas if it's dirty
   * 
   * @param graphics Graphics to draw to
   */
  public final void paintIfDirty(Graphics graphics) {
    try {
      graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

      // Don't render anything if there's nothing to render
      if (!ready && state != 3) {
        return;
      }
      // No need to update screen
      if (!needsRedraw) {
        return;
      }

      graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
      // Special handling for selection in EPSEL
      if (state == 3) {
        // State 3 returns before needsRedraw is cleared, so it is drawn again on every call.
        drawSelectionList(graphics);
        return;
      }

      // All other states rendered the same way
      drawBackground(graphics);
      drawMenu(graphics);
      drawBorders(graphics);

      // Reset update status
      needsRedraw = false;
    }
    catch (Exception exc) {
      // Drawing errors are ignored
      return;
    }
  }

  /**
   * Load the associated resources (menu and font images).
   */
  public final void loadResources() {
    // Load background images
    backImage = new FrameSet("shell_menu_back.png", 0);
    epselBack = new FrameSet("shell_epsel_back.png", 0);
    // Load EPSEL tiles
    tiles = GameUtil.loadFrameSet("shell_epsel_tiles");
    needsRedraw = true;
    ready = true;
  }

  /**
   * Release the image resources (menu and font images).
   */
  public final void releaseResources() {
    // ready is cleared first, so a paint call that arrives next sees an unloaded menu before the
    // images are dropped.
    ready = false;
    backImage = null;
    epselBack = null;
    tiles = null;
  }

  /**
   * Force a redraw to the canvas
   */
  public final void invalidate() {
    needsRedraw = true;
  }
}
