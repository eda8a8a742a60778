package unnamed;

/**
 * One unit of a level, filled by GameMap.loadUnits and turned into a sprite by
 * GameScreen.buildEnemies.
 */
public final class Unit {
	// spawn slot; bosses are found by it
	public short slot;
	// base position
	public short x;
	public short y;
	// activation row 0 to 4
	public short activationRow;
	public short height;
	// frame count, halved into the sprite's direction
	public short frameCount;
	// role, 2 marks the player unit
	public short role;
	// sprite kind: 0 player, 1 to 7 enemies, 8 marker
	public short type;

	// drops rolled on death
	public short dropCount;
	public Position drops[];

	// movement pattern A, run once
	public short patternACount;
	public Cell patternA[];

	// movement pattern B, repeated
	public short patternBCount;
	public Cell patternB[];

	/**
	 * The GameMap argument is not kept.
	 */
	public Unit(GameMap gameMap) {
	}
}
