package unnamed;

/**
 * Filled by GameMap.loadUnits from five ints, read in the order direction, speed, delay, bullet
 * type, shot pattern: one step of a unit's movement pattern.
 */
public final class Cell {

    public int direction;
    public int speed;
    public int delay;
    public int bulletType;
    public int shotPattern;

    public Cell() {
    }
}
