package common;

/**
 * Size in pixels of one tile of the current level's map.
 */
public final class TileSize {
    /**
     * Level.load sets both from the head row of each level file.
     */
    public static int width = 16;
    public static int height = 16;
}
