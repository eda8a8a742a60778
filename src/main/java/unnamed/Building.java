/*
 * Holds one building's type, position, enabled flag, part count and link positions, filled by
 * GameMap.loadBuildings.
 */
package unnamed;

public final class Building {
	// 类型 坐标
	public short type;
	public short x;
	public short y;

	// 障碍物，立面等部件数量
	public int partCount;
	public BuildingPart parts[];

	// 接口链接
	public int linkCount;
	public Position links[];

	// 启用标志
	public boolean enabled;

	public Building(GameMap gameMap) {
	}
}
