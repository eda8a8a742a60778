package unnamed;

/**
 * Filled by GameMap.loadUnits from five ints, read in the order type, x, y, width, height.
 */
public final class Cell {

    public int type;
    public int x;
    public int y;
    public int width;
    public int height;

    public Cell() {
    }
}
