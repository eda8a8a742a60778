package unnamed;

/**
 * Start values of a new game; entry 0 is the player's starting health.
 */
public final class StageData {
	public static final int[] stages = { 120 };
}
