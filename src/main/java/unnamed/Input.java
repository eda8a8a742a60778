package unnamed;

/**
 * The keys steering the player sprite in one frame, set by GameScreen from the held keys.
 */
public final class Input {
	public boolean left;
	public boolean right;
	public boolean up;
	public boolean down;
	public boolean fire;
	// set every frame while autofire is on
	public boolean fireAlt;
	public boolean bomb;
	public boolean autoFire;

	/**
	 * Clears the keys of the last frame; autofire stays and keeps fireAlt set.
	 */
	public final void update() {
		left = false;
		right = false;
		up = false;
		down = false;
		fire = false;
		bomb = false;
		fireAlt = autoFire;
	}
}
