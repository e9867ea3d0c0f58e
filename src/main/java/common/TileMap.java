package common;

/**
 * A grid of tile values read as rows of shorts.
 */
public final class TileMap {

    private final short[][] rows;

    public TileMap(short[][] rows) {
        this.rows = rows;
    }

    /**
     * A cell outside the grid reads as 0.
     */
    public final int getTile(int row, int col) {
        // Each row is bounded by its own length, so rows may differ in length.
        if (row < 0 || row >= rows.length || col < 0 || col >= rows[row].length) {
            return 0;
        }
        return rows[row][col];
    }

    /**
     * The value at column col of the first row, counted in tiles, as a height in pixels.
     */
    public final int getHeightAt(int col) {
        // With 16-pixel tiles, a value of 3 gives 48.
        return getTile(0, col) * TileSize.height;
    }

    public final int getRows() {
        return rows.length;
    }

    public final int getCols() {
        // Columns are counted from the first row only.
        return rows.length == 0 ? 0 : rows[0].length;
    }
}
