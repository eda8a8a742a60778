/*
 * Holds one floor tile, read by GameMap.loadFloors: its index into the level's tile images and its
 * map position.
 */
package unnamed;

final class Floor
{

    /**
     * @param gameMap
     */
    private Floor(GameMap gameMap, byte b)
    {
        resId = 0;
        x = 0;
        y = 0;
    }

     Floor(GameMap gameMap)
     {
        this(gameMap, (byte) 0);
    }

    // ID
    public int resId;
    // 坐标
    public int x;
    public int y;
}
