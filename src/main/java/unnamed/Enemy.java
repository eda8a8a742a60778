/*
 * Runs the game's sprites through one class, where an integer type picks the branch taken in the
 * constructor, paint, update, applyVelocity, fire and hitBy. GameScreen drives it: update advances
 * behaviour and animation by one tick, and for the moving kinds it ends in applyVelocity.
 * applyVelocity moves the sprite and rebuilds two rectangles: box, which other sprites test
 * against, and hitBox, the footprint checked against terrain. New shots, blasts and items come
 * from GameScreen factories and are added to getAllSprites plus one role list such as player
 * bullets, effects, items or buildings. Finished sprites set dead and count deadTicks, and the
 * pattern and drop setters supply data that update and dropItems read for kinds 1 to 7.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class covers every sprite kind, chosen by type. Kind 0 is steered by Input and holds lives,
 * bombs and power. Kinds 1 to 7 follow movement patterns and shoot. Kinds 9 to 16 move in fixed
 * point. Kinds 21 to 31 index the scenery tables at type - 21. Kinds 32 to 35 are items applied in
 * onHit.
 */
public final class Enemy {
	// movement direction by [horizontal input][vertical input], -1 means none
	private static int[][] INPUT_DIRS;

	/**
	 * States held in state and set through setState or changeState; setState also accepts 4, which
	 * zeroes velocity and is then stored like these unless a strike is running.
	 */
	private final static int IDLE       = 0;
	private final static int RUN        = 1;
	private final static int DYING      = 2;
	private final static int MELEE      = 3;

	/**
	 * Starting health per type, read after the 7/8 swap and also copied into maxHealth; kind 0
	 * then replaces it from the game settings and kinds 1 to 7 scale it by difficulty, so kind 2
	 * starts at 190, or 114 on difficulty 0 (190 * 6 / 10) and 285 on difficulty 3.
	 */
	public static final int HEALTH_TABLE[] = {
			120, 4000, 190, 50, 2000, 3000, 5000, 1000, 8, 8, 14, 80, 12, 16, 12, 16, 40, 17, 18, 150, 0, 70, 20, 5, 5, 200, 200, 27, 28, 29, 70, 70, 32, 33, 34, 35, 36, 37
	};
	/**
	 * Kind 0 run cycle. When frameStep passes the end, update shows frame 1 and resumes at step 1,
	 * so the visible loop stays 1, 2, 3, 4, 4, 3.
	 */
	private static int[] RUN_FRAMES = { 1, 2, 3, 4, 4, 3 };
	/**
	 * Kind 0 strike frames, one per tick while striking, played once before update returns the
	 * sprite to IDLE.
	 */
	private static int[] MELEE_FRAMES = { 1, 5, 6, 7 };
	/**
	 * Kind 0 death frames. The first DYING tick shows frame 11 directly and skips entry 0; entries
	 * 9, 10 and 11 then advance each time flickerTick passes 2, and the last one is held.
	 */
	private static int[] DYING_FRAMES = { 8, 9, 10, 11 };
	/**
	 * Fire tuning indexed by powerType 0 to 2: shots in a burst, delay between shots, and rest
	 * after a burst. A delay of d allows a shot every d + 1 ticks, so power 1 fires every 5 ticks
	 * four times, then cannot fire until 13 ticks after the fourth shot.
	 */
	private static int[] SHOTS_BEFORE_REST = { 6, 4, 3 };
	private static int[] SHOT_DELAY = { 1, 4, 5 };
	private static int[] REST_DELAY = { 10, 13, 15 };
	/**
	 * Kind 3 frames for running and dying; the run cycle holds its last frame for two ticks
	 * because the wrap tick only resets frameStep.
	 */
	private static int[] E3_RUN_FRAMES = { 5, 6, 7, 8, 9, 10 };
	private static int[] E3_DYING_FRAMES = { 1, 2, 3, 4 };
	/**
	 * Rectangles for kinds 0 to 7 as four offsets added to posX, posY, posX, posY. They build box
	 * for all of these kinds and hitBox for kinds 1 to 7; kinds 0 and 3 use smaller footprints
	 * written inline instead.
	 */
	private static int[][] HIT_BOXES;
	/**
	 * Muzzle points per kind; fire reads row 0 for kind 0's normal and power 2 shots.
	 */
	public static final int[][] MUZZLE_OFFSETS;
	/**
	 * Offset from the anchor baseX, baseY to the drawn top-left corner posX, posY for kinds 0 to
	 * 7; setPosition subtracts it again to recover the anchor of kind 0.
	 */
	private static int[][] POSE_OFFSETS;
	/**
	 * Draw offsets from the anchor for scenery kinds 21 to 31, indexed by type - 21 like the two
	 * box tables below.
	 */
	private static int[][] SCENERY_OFFSETS = { { -20, -30 }, { -12, -30}, { -10, -22 }, { -12, -9 }, { -36, -40 }, { -36, -40 }, { -12, -22 }, { -45, -49}, { -52, -28 }, { -22, -33 }, { -14, -26 } };

	/**
	 * Score per kind 1 to 7 at index type - 1, added by hitBy on the killing hit; kind 4 scores
	 * 3000 and kind 6 scores 6000.
	 */
	private static int[] KILL_SCORES = { 5000, 400, 200, 3000, 4000, 6000, 1200 };
	/**
	 * Live rectangle offsets for scenery; the constructor builds box from them and, for kinds 25,
	 * 26 and 28, shifts hitBox lower than box.
	 */
	private static int[][] SCENERY_BOXES = { { 5, 7, 32, 25 }, { 2, 13, 21, 25 }, { 3, 7, 17, 19 }, { 0, 4, 22, 12 }, { 8, 11, 65, 32 }, { 8, 11, 65, 32 }, { 5, 5, 21, 20 }, { 0, 15, 87, 40 }, { 0, 13, 100, 26 }, { 9, 8, 37, 32 }, { 7, 7, 22, 20 } };
	/**
	 * Rectangles that hitBox switches to when a scenery kind dies; all-zero rows shrink it to a
	 * single point at posX, posY.
	 */
	private static int[][] SCENERY_DEAD_BOXES = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 8, 21, 65, 42 }, { 8, 21, 65, 42 }, { 5, 5, 21, 20 }, { 0, 15, 87, 40 }, { 8, 13, 100, 26 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
	/**
	 * Eight angles in radians an eighth of a turn apart, starting at pi/2 and wrapping round to
	 * pi/4.
	 */
	public static final int[] ROT = { FixedMath.parseFixed("1.5708"), FixedMath.parseFixed("2.3562"), FixedMath.parseFixed("3.1416"), FixedMath.parseFixed("3.927"), FixedMath.parseFixed("4.7124"), FixedMath.parseFixed("5.4978"), FixedMath.parseFixed("6.2832"), FixedMath.parseFixed("0.7854")};
	/**
	 * Fixed-point pair read by fire for power 1, where each value is multiplied by 10 and divided
	 * by 10000 to give the sideways and forward speed of the two angled shot pairs.
	 */
	private static final int[] SPREAD_COS = { FixedMath.parseFixed("9397"), FixedMath.parseFixed("9848")};
	private static final int[] SPREAD_SIN = { FixedMath.parseFixed("3420"), FixedMath.parseFixed("1736")};
	/**
	 * Cosine of 32 evenly spaced angles, 11.25 degrees apart, in fixed point; NEG_SIN_TABLE holds
	 * minus the sine of the same angles, so entry 8 is 0 here and -1 there.
	 */
	public static final int COS_TABLE[] = { FixedMath.parseFixed("1"), FixedMath.parseFixed("0.9808"), FixedMath.parseFixed("0.9239"), FixedMath.parseFixed("0.8315"), FixedMath.parseFixed("0.7071"), FixedMath.parseFixed("0.5556"), FixedMath.parseFixed("0.3827"), FixedMath.parseFixed("0.1951"), FixedMath.parseFixed("0"), FixedMath.parseFixed("-0.1951"), FixedMath.parseFixed("-0.3827"), FixedMath.parseFixed("-0.5556"), FixedMath.parseFixed("-0.7071"), FixedMath.parseFixed("-0.8315"), FixedMath.parseFixed("-0.9239"), FixedMath.parseFixed("-0.9808"), FixedMath.parseFixed("-1"), FixedMath.parseFixed("-0.9808"), FixedMath.parseFixed("-0.9239"), FixedMath.parseFixed("-0.8315"), FixedMath.parseFixed("-0.7071"), FixedMath.parseFixed("-0.5556"), FixedMath.parseFixed("-0.3827"), FixedMath.parseFixed("-0.1951"), FixedMath.parseFixed("0"), FixedMath.parseFixed("0.1951"), FixedMath.parseFixed("0.3827"), FixedMath.parseFixed("0.5556"), FixedMath.parseFixed("0.7071"), FixedMath.parseFixed("0.8315"), FixedMath.parseFixed("0.9239"), FixedMath.parseFixed("0.9808")};
	public static final int NEG_SIN_TABLE[] = { FixedMath.parseFixed("0"), FixedMath.parseFixed("-0.1951"), FixedMath.parseFixed("-0.3827"), FixedMath.parseFixed("-0.5556"), FixedMath.parseFixed("-0.7071"), FixedMath.parseFixed("-0.8315"), FixedMath.parseFixed("-0.9239"), FixedMath.parseFixed("-0.9808"), FixedMath.parseFixed("-1"), FixedMath.parseFixed("-0.9808"), FixedMath.parseFixed("-0.9239"), FixedMath.parseFixed("-0.8315"), FixedMath.parseFixed("-0.7071"), FixedMath.parseFixed("-0.5556"), FixedMath.parseFixed("-0.3827"), FixedMath.parseFixed("-0.1951"), FixedMath.parseFixed("0"), FixedMath.parseFixed("0.1951"), FixedMath.parseFixed("0.3827"), FixedMath.parseFixed("0.5556"), FixedMath.parseFixed("0.7071"), FixedMath.parseFixed("0.8315"), FixedMath.parseFixed("0.9239"), FixedMath.parseFixed("0.9808"), FixedMath.parseFixed("1"), FixedMath.parseFixed("0.9808"), FixedMath.parseFixed("0.9239"), FixedMath.parseFixed("0.8315"), FixedMath.parseFixed("0.7071"), FixedMath.parseFixed("0.5556"), FixedMath.parseFixed("0.3827"), FixedMath.parseFixed("0.1951")};
	/**
	 * Per-tick velocity for directions 0 to 7, used by setState for RUN: 0 moves down, 2 left, 4
	 * up, 6 right, odd values diagonal. Straight moves cover 3 pixels and diagonals 2 on each
	 * axis.
	 */
	private static int[] DIR_VEL_X = { 0, -2, -3, -2, 0, 2, 3, 2 };
	private static int[] DIR_VEL_Y = { 3, 2, 0, -2, -3, -2, 0, 2 };
	/**
	 * Vertical bob added to every layer of kind 4 (8 steps) and kind 6 (16 steps), indexed by
	 * spinFrame.
	 */
	private static int[] E4_BOB = { 1, 1, 1, 2, 2, 2, 2, 1 };
	private static int[] E6_BOB = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1 };

	/**
	 * Screen that supplies the camera, sprite lists, factories and game settings used throughout.
	 */
	protected GameScreen game;
	private boolean dead;
	/**
	 * Incremented when an update finds or makes the sprite dead; exposed through getDeadTicks.
	 */
	private int deadTicks;
	/**
	 * Slot given at creation, returned unchanged by getSpawnSlot.
	 */
	private int spawnSlot;
	protected int type;
	private int maxHealth;
	private int health;
	/**
	 * Top-left draw corner in world pixels; paint subtracts the camera from it.
	 */
	protected int posX, posY;
	/**
	 * Anchor position; for kinds 1 to 7 posX, posY equal the anchor plus POSE_OFFSETS, and
	 * activation, aiming, kind 6 blasts and item drops use the anchor.
	 */
	protected int baseX, baseY;
	/**
	 * Position used by applyVelocity: whole pixels for kinds 0 to 7 through setPosition, fixed
	 * point for kinds 9 to 16.
	 */
	private int fixedX, fixedY;
	private int velX, velY;
	private int state;
	/**
	 * Facing 0 to 7 in the DIR_VEL_X order; a pattern value of 8 is resolved to a real direction
	 * before it is stored.
	 */
	protected int dir;
	/**
	 * Index into frames of the image drawn now; frameStep below is the position within the current
	 * sequence table.
	 */
	private int frameIndex;
	private int frameStep;
	/**
	 * Ticks spent in DYING for kinds 1 to 7; for scenery kinds it only marks that the one-time
	 * death setup has run.
	 */
	private int phase;
	/**
	 * Set by a non-lethal hit on kind 3 so the next update skips one animation step and the flinch
	 * frame stays on screen.
	 */
	private boolean paused;
	/**
	 * Footprint tested against terrain in canMoveTo and passed by onHit; box is the rectangle
	 * hitBy tests.
	 */
	private Rect hitBox;
	private boolean moved;
	/**
	 * Counts toward 180 while the game reports blinking.
	 */
	private int blinkTicks;
	private int lives;
	/**
	 * Selects the kind 0 fire mode and indexes the fire tuning tables; powerTimer is spent one per
	 * shot in fire.
	 */
	private int powerType;
	private int powerTimer;
	/**
	 * Ticks until another bomb may be used.
	 */
	private int bombCooldown;
	private int bombs;
	/**
	 * True while the MELEE animation runs; it freezes state in setState and blocks firing in
	 * update.
	 */
	private boolean striking;
	/**
	 * Ticks left in which input is ignored and velocity halves after a bump.
	 */
	private byte knockbackTimer;
	/**
	 * Last shot created by fire for kind 0.
	 */
	private Enemy bullet;
	/**
	 * Fire gating for kind 0: shotDelayTicks counts toward SHOT_DELAY, shotsSinceRest toward
	 * SHOTS_BEFORE_REST and restTicks toward REST_DELAY.
	 */
	private byte shotDelayTicks;
	private int shotsSinceRest;
	private byte restTicks;
	private boolean shotReady;
	private boolean resting;
	protected Enemy lastBullet;
	/**
	 * Ticks an item has existed; drives its flashing and expiry.
	 */
	private int lifeTicks;
	/**
	 * Phase of kind 37: 0 rising from startY, 1 falling onto landingX, landingY.
	 */
	private int stage;
	private int startY;
	private int landingX;
	private int landingY;
	private Image[] frames;
	public Input input;
	/**
	 * Number of drops entries dropItems rolls; in each entry posX is the item code and posY the
	 * chance added to the roll.
	 */
	private int dropRolls;
	private Position[] drops;
	/**
	 * Script state for kinds 1 to 7: patternIndex 0 plays patternA and 1 plays patternB,
	 * patternStep is the next cell and patternDelay the ticks left before it.
	 */
	private int patternIndex;
	private int patternStep;
	private int patternDelay;
	private int patternLen;
	private Cell[] patternA;
	private int patternLenB;
	private Cell[] patternB;
	/**
	 * Chooses how far below the camera top baseY must reach before a kind 1 to 7 sprite wakes.
	 */
	private int activationRow;
	private boolean active;
	/**
	 * BulletPattern objects created only for kinds 0 to 7; finished ones are removed as they are
	 * stepped.
	 */
	private Vector patterns;
	/**
	 * Shot requested by a script cell, held until fire turns it into a BulletPattern.
	 */
	private boolean pendingShot;
	private int shotPattern;
	private int shotBulletType;
	/**
	 * flickerTick times overlays and flashing, spinFrame steps the rotating parts of kinds 4 and
	 * 6, and box is the rectangle hitBy tests.
	 */
	private byte flickerTick; private int spinFrame; private Rect box;
	/**
	 * Set by remove and by the kind 37 landing; paint draws nothing once it is set.
	 */
	private boolean removed;

	static {
		// Row 1 is left, row 2 right, column 1 up and column 2 down; left with down gives [1][2] =
		// 1, a diagonal that DIR_VEL_X/Y turn into (-2, 2).
		INPUT_DIRS = new int[][] { { -1, 4, 0 }, { 2, 3, 1 }, { 6, 5, 7 } };
		MUZZLE_OFFSETS = new int[][] {
				{ 13, 5 }, { 30, 33 }, { 16, 22 }, { 5, 15 }, { 38, 94 }, { 39, 60 }, { 58, 100 }, { 44, 21 }
		};
		POSE_OFFSETS = new int[][] {
				{ -8, -32 }, { -29, -57 }, { -16, -36 }, { -9, -30 }, { -44, -104 }, { -39, -74 }, { -58, -96 }, { -34, -46 }
		};
		HIT_BOXES = new int[][] {
				{ 2, 8, 13, 23 }, { 8, 14, 51, 48 }, { 6, 8, 27, 26 }, { 3, 7, 14, 20 }, { 12, 51, 64, 74 }, { 9, 19, 68, 62 }, { 16, 52, 101, 77 }, { 7, 19, 59, 37 }
		};
	}

	/**
	 * Builds a sprite of the given type. x, y is the anchor for most kinds but the draw corner for
	 * kind 0, and dx, dy are velocity except for kind 37, which reads them as its landing point.
	 * The kind also decides which rectangles and fields are set up.
	 */
	public Enemy(GameScreen gs, int slot, int type, int x, int y, int dx, int dy, int dir, boolean flipped) {
		this.game = gs;
		this.spawnSlot = slot;
		this.type = type;
		// kinds 7 and 8 are swapped
		if (this.type == 8) {
			this.type = 7;
		} else if (this.type == 7) {
			this.type = 8;
		}
		baseX = x;
		posX = x;
		baseY = y;
		posY = y;
		// Fills fixedX, fixedY from x, y; kinds that return early keep these values, while kinds
		// that break get them replaced by the closing setPosition.
		setPosition(posX, posY);
		this.velX = dx;
		this.velY = dy;
		this.dir = dir;
		this.maxHealth = this.health = HEALTH_TABLE[this.type];
		this.frames = game.getAnimFrames(this.type);

		switch (this.type) {
		case 0:
			lives = game.getGame().getStartLives();
			health = game.getGame().getStartHealth();
			powerType = game.getGame().getPowerType();
			powerTimer = game.getGame().getPowerTimer();
			bombs = game.getGame().getStartBombs();
			// Difficulty 1 keeps the table value of 120 as the cap. Health itself comes from
			// getHealth unless isNewGame fills it to the cap.
			if (game.getGame().getDifficulty() == 0) {
				maxHealth = 150;
				if (game.getGame().isNewGame())
					health = 150;
			}
			if (game.getGame().getDifficulty() == 2) {
				maxHealth = 100;
				if (game.getGame().isNewGame())
					health = 100;
			}
			if (game.getGame().getDifficulty() == 3) {
				maxHealth = 50;
				if (game.getGame().isNewGame())
					health = 50;
			}
			// setPosition above has already derived the anchor for kind 0, so x, y stay the draw
			// corner: x = 100, y = 200 gives baseX 108, baseY 232, posX 100, posY 200.
			posX = baseX + POSE_OFFSETS[this.type][0];
			posY = baseY + POSE_OFFSETS[this.type][1];
			box = new Rect(posX + HIT_BOXES[this.type][0], posY + HIT_BOXES[this.type][1],
				posX + HIT_BOXES[this.type][2], posY + HIT_BOXES[this.type][3]);
			// Small footprint near the bottom of the sprite, used for terrain checks.
			hitBox = new Rect(posX + 4, posY + 27, posX + 12, posY + 33);
			active = true;
			// input exists only for kind 0, and update reads it on every tick of that kind.
			input = new Input();
			patterns = new Vector();
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			posX = baseX + POSE_OFFSETS[this.type][0];
			posY = baseY + POSE_OFFSETS[this.type][1];
			box = new Rect(posX + HIT_BOXES[this.type][0], posY + HIT_BOXES[this.type][1],
				posX + HIT_BOXES[this.type][2], posY + HIT_BOXES[this.type][3]);
			hitBox = new Rect(posX + HIT_BOXES[this.type][0], posY + HIT_BOXES[this.type][1],
				posX + HIT_BOXES[this.type][2], posY + HIT_BOXES[this.type][3]);
			if (this.type == 3) {
				hitBox.set(posX + 3, posY + 25, posX + 15, posY + 31);
			}
			// Integer division truncates: kind 3's table health of 50 becomes 30 on difficulty 0
			// and 75 on difficulty 3.
			if (game.getGame().getDifficulty() == 0) {
				maxHealth = maxHealth * 6 / 10;
				health = health * 6 / 10;
			} else if (game.getGame().getDifficulty() == 2) {
				maxHealth = maxHealth * 12 / 10;
				health = health * 12 / 10;
			} else if (game.getGame().getDifficulty() == 3) {
				maxHealth = maxHealth * 15 / 10;
				health = health * 15 / 10;
			}
			patterns = new Vector();
			break;
		// Kind 8 returns with box and hitBox unset and stays inactive; its update shows frame 0
		// once and marks it dead on the next tick.
		case 8:
			return;
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			// Kinds 9 to 16 keep position in fixed point and return before the closing
			// setPosition, which would overwrite fixedX with whole pixels.
			box = new Rect(posX, posY, posX + frames[frameIndex].getWidth(),
				posY + frames[frameIndex].getHeight());
			hitBox = new Rect(posX, posY, posX + frames[frameIndex].getWidth(),
				posY + frames[frameIndex].getHeight());
			fixedX = FixedMath.toFixed(x);
			fixedY = FixedMath.toFixed(y);
			active = true;
			return;
		// Frame-sized rectangles; these kinds only play frames in update and do not move.
		case 17:
		case 18:
		case 36:
			box = new Rect(posX, posY, posX + frames[frameIndex].getWidth(),
				posY + frames[frameIndex].getHeight());
			hitBox = new Rect(posX, posY, posX + frames[frameIndex].getWidth(),
				posY + frames[frameIndex].getHeight());
			active = true;
			return;
		// Kind 19's box reaches 10 px left, 30 above, 20 past the right edge and 40 below the
		// first frame, so it covers more than the drawn image.
		case 19:
			box = new Rect(posX - 10, posY - 30, posX + frames[frameIndex].getWidth() + 20,
				posY + frames[frameIndex].getHeight() + 40);
			hitBox = new Rect(posX, posY, posX + frames[frameIndex].getWidth(),
				posY + frames[frameIndex].getHeight());
			active = true;
			return;
		// Kind 20 uses a fixed 60 by 60 square starting 20 px up and left of x, y.
		case 20:
			box = new Rect(posX - 20, posY - 20, posX + 40, posY + 40);
			hitBox = new Rect(posX - 20, posY - 20, posX + 40, posY + 40);
			active = true;
			return;
		// hitBox sits 10 px below box for these two kinds; they then fall through to the closing
		// setPosition.
		case 25:
		case 26:
			posX = baseX + SCENERY_OFFSETS[this.type - 21][0];
			posY = baseY + SCENERY_OFFSETS[this.type - 21][1];
			box = new Rect(posX + SCENERY_BOXES[this.type - 21][0], posY + SCENERY_BOXES[this.type - 21][1],
				posX + SCENERY_BOXES[this.type - 21][2], posY + SCENERY_BOXES[this.type - 21][3]);
			hitBox = new Rect(posX + SCENERY_BOXES[this.type - 21][0], posY + SCENERY_BOXES[this.type - 21][1] + 10,
				posX + SCENERY_BOXES[this.type - 21][2], posY + SCENERY_BOXES[this.type - 21][3] + 10);
			break;
		case 28:
			posX = baseX + SCENERY_OFFSETS[this.type - 21][0];
			posY = baseY + SCENERY_OFFSETS[this.type - 21][1];
			box = new Rect(posX + SCENERY_BOXES[this.type - 21][0], posY + SCENERY_BOXES[this.type - 21][1],
				posX + SCENERY_BOXES[this.type - 21][2], posY + SCENERY_BOXES[this.type - 21][3]);
			hitBox = new Rect(posX + SCENERY_BOXES[this.type - 21][0], posY + SCENERY_BOXES[this.type - 21][1] + 5,
				posX + SCENERY_BOXES[this.type - 21][2], posY + SCENERY_BOXES[this.type - 21][3] + 10);
			return;
		// Items are centred on x: a 16 px wide frame at x = 100 starts at posX 92.
		case 32:
		case 33:
		case 34:
		case 35:
			posX -= frames[frameIndex].getWidth() >> 1;
			box = new Rect(posX, posY, posX + frames[frameIndex].getWidth(),
				posY + frames[frameIndex].getHeight());
			hitBox = new Rect(posX, posY, posX + frames[frameIndex].getWidth(),
				posY + frames[frameIndex].getHeight());
			active = true;
			return;
		// Empty rectangles keep kind 37 out of every overlap test while it flies.
		case 37:
			startY = y;
			landingX = dx;
			landingY = dy;
			box = new Rect(0, 0, 0, 0);
			hitBox = new Rect(0, 0, 0, 0);
			break;
		// The remaining scenery kinds (21 to 24, 27 and 29 to 31) share one rectangle for box and
		// hitBox.
		default:
			posX = baseX + SCENERY_OFFSETS[this.type - 21][0];
			posY = baseY + SCENERY_OFFSETS[this.type - 21][1];
			box = new Rect(posX + SCENERY_BOXES[this.type - 21][0], posY + SCENERY_BOXES[this.type - 21][1],
				posX + SCENERY_BOXES[this.type - 21][2], posY + SCENERY_BOXES[this.type - 21][3]);
			hitBox = new Rect(posX + SCENERY_BOXES[this.type - 21][0], posY + SCENERY_BOXES[this.type - 21][1],
				posX + SCENERY_BOXES[this.type - 21][2], posY + SCENERY_BOXES[this.type - 21][3]);
			break;
		}
		// For kind 0 this also recomputes the anchor from the pose offset.
		setPosition(posX, posY);
	}

	/**
	 * Draws nothing once dead or removed; otherwise draws at world position minus camera, with
	 * pixel shifts per kind and frame. Kinds without a case, and cases that break, reach the plain
	 * draw at the end.
	 */
	public final void paint(Graphics g) {
		if (dead)
			return;
		if (removed) {
			return;
		}
		switch (type) {
			case 0:
				if (state != DYING) {
					// While blinking, the sprite is drawn only on odd blinkTicks values. This makes
					// it flicker until update clears blinking at 180 ticks.
					if (game.getGame().isBlinking()) {
						if (blinkTicks % 2 == 1) {
							// Frames 8 and 17 rise 3 px and frames 17 to 19 move 22 px left; the
							// non-blinking branch below repeats the same shifts, so both must
							// change together.
							switch (frameIndex) {
								case 8:
									g.drawImage(frames[frameIndex], posX - game.getCameraX(),
										posY - game.getCameraY() - 3, Graphics.TOP | Graphics.LEFT);
									return;
								case 17:
									g.drawImage(frames[frameIndex], posX - game.getCameraX() - 22,
										posY - game.getCameraY() - 3, Graphics.TOP | Graphics.LEFT);
									return;
								case 18:
								case 19:
									g.drawImage(frames[frameIndex], posX - game.getCameraX() - 22,
										posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
									return;
								default:
									g.drawImage(frames[frameIndex], posX - game.getCameraX(), posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
									return;
							}
						}
					} else {
						switch (frameIndex) {
						case 8:
							g.drawImage(frames[frameIndex], posX - game.getCameraX(),
								posY - game.getCameraY() - 3, Graphics.TOP | Graphics.LEFT);
							return;
						case 17:
							g.drawImage(frames[frameIndex], posX - game.getCameraX() - 22,
								posY - game.getCameraY() - 3, Graphics.TOP | Graphics.LEFT);
							return;
						case 18:
						case 19:
							g.drawImage(frames[frameIndex], posX - game.getCameraX() - 22,
								posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
							return;
						default:
							g.drawImage(frames[frameIndex], posX - game.getCameraX(), posY
								- game.getCameraY(), Graphics.TOP | Graphics.LEFT);
							return;
						}
					}
				} else {
					// Only dying frames 9 to 15 are drawn; any other frame shows nothing.
					switch(frameIndex) {
						case 9:
						case 10:
						case 11:
						case 12:
							g.drawImage(frames[frameIndex], posX - game.getCameraX() - 8,
								posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
							return;
						case 13:
						case 14:
						case 15:
							g.drawImage(frames[frameIndex], posX - game.getCameraX() - 3,
								posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
							return;
						default:
							return;
					}
				}
				return;

			case 1:
				g.drawImage(frames[frameIndex], posX - game.getCameraX(),
					posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
				// The extra part is drawn only on odd flickerTick values, so it flickers while
				// running.
				if (state == RUN && flickerTick % 2 == 1) {
					g.drawImage(frames[1], posX - game.getCameraX() + 3, posY - game.getCameraY() + 54, Graphics.TOP | Graphics.LEFT);
				}
				return;

			case 2:
				g.drawImage(frames[frameIndex], posX - game.getCameraX(),
					posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
				// Kind 2 uses the same flickering overlay as kind 1, placed at +11, +27.
				if (state == RUN && flickerTick % 2 == 1) {
					g.drawImage(frames[1], posX - game.getCameraX() + 11, posY - game.getCameraY() + 27, Graphics.TOP | Graphics.LEFT);
				}
				return;
			case 3:
				// Dying frames 1 to 4 are lowered 0, 10, 25 and 18 px; other states break to the
				// plain draw.
				if (state == DYING) {
					switch (frameIndex) {
						case 1:
							g.drawImage(frames[frameIndex], posX - game.getCameraX(), posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
							break;
						case 2:
							g.drawImage(frames[frameIndex], posX - game.getCameraX(), posY - game.getCameraY() + 10, Graphics.TOP | Graphics.LEFT);
							break;
						case 3:
							g.drawImage(frames[frameIndex], posX - game.getCameraX(), posY - game.getCameraY() + 25, Graphics.TOP | Graphics.LEFT);
							break;
						case 4:
							g.drawImage(frames[frameIndex], posX - game.getCameraX(), posY - game.getCameraY() + 18, Graphics.TOP | Graphics.LEFT);
							break;
						default:
					}
					return;
				}
				break;
			case 4:
				// Three layers per tick, all lowered by E4_BOB[spinFrame]: frames[0] at +6, +74,
				// frames[1] as the body, then one of frames 3 to 6 picked by spinFrame modulo 4,
				// so that part cycles twice per 8-step spin.
				if (state != DYING) {
					g.drawImage(frames[0], posX - game.getCameraX() + 6,
						posY + E4_BOB[spinFrame] - game.getCameraY() + 74, Graphics.TOP
							| Graphics.LEFT);
					g.drawImage(frames[1], posX - game.getCameraX(), posY + E4_BOB[spinFrame]
						- game.getCameraY(), Graphics.TOP | Graphics.LEFT);
					switch (spinFrame) {
						case 0:
						case 4:
							g.drawImage(frames[3], posX - game.getCameraX() + 18,
								posY + E4_BOB[spinFrame] - game.getCameraY() + 34, Graphics.TOP
									| Graphics.LEFT);
							break;
						case 1:
						case 5:
							g.drawImage(frames[4], posX - game.getCameraX() + 11,
								posY + E4_BOB[spinFrame] - game.getCameraY() + 39, Graphics.TOP
									| Graphics.LEFT);
							break;
						case 2:
						case 6:
							g.drawImage(frames[5], posX - game.getCameraX() + 4,
								posY + E4_BOB[spinFrame] - game.getCameraY() + 34, Graphics.TOP
									| Graphics.LEFT);
							break;
						case 3:
						case 7:
							g.drawImage(frames[6], posX - game.getCameraX() + 10,
								posY + E4_BOB[spinFrame] - game.getCameraY() + 31, Graphics.TOP
									| Graphics.LEFT);
							break;
						default:
					}
				} else {
					g.drawImage(frames[frameIndex], posX - game.getCameraX(), posY	- game.getCameraY() + 15, Graphics.TOP | Graphics.LEFT);
				}
				return;
			case 5:
				if (state != DYING) {
					g.drawImage(frames[frameIndex], posX - game.getCameraX(),
						posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
					if (state == RUN && flickerTick % 2 == 1) {
						g.drawImage(frames[1], posX - game.getCameraX() + 12,
							posY - game.getCameraY() + 69, Graphics.TOP | Graphics.LEFT);
						g.drawImage(frames[2], posX - game.getCameraX() + 2,
							posY - game.getCameraY() + 51, Graphics.TOP | Graphics.LEFT);
					}
					return;
				}
				// Dying frame 0 is drawn by the plain draw at the end, without the 4 px left
				// shift.
				if (frameIndex != 0) {
					g.drawImage(frames[frameIndex], posX - game.getCameraX() - 4,
						posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
					return;
				}
				break;
			case 6:
				// The same part is drawn twice, 72 px apart at +13 and +85; even spinFrame values
				// use frames[2] at +54 and odd ones frames[3] at +55.
				if (state != DYING) {
					g.drawImage(frames[0], posX - game.getCameraX() + 11, posY + E6_BOB[spinFrame] - game.getCameraY() + 76, Graphics.TOP | Graphics.LEFT);
					g.drawImage(frames[1], posX - game.getCameraX(), posY + E6_BOB[spinFrame] - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
					switch (spinFrame) {
						case 0:
						case 4:
						case 8:
						case 12:
							g.drawImage(frames[2], posX - game.getCameraX() + 85, posY + E6_BOB[spinFrame] - game.getCameraY() + 54, Graphics.TOP | Graphics.LEFT);
							g.drawImage(frames[2], posX - game.getCameraX() + 13, posY + E6_BOB[spinFrame] - game.getCameraY() + 54, Graphics.TOP | Graphics.LEFT);
							break;
						case 1:
						case 5:
						case 9:
						case 13:
							g.drawImage(frames[3], posX - game.getCameraX() + 85, posY + E6_BOB[spinFrame] - game.getCameraY() + 55, Graphics.TOP | Graphics.LEFT);
							g.drawImage(frames[3], posX - game.getCameraX() + 13, posY + E6_BOB[spinFrame] - game.getCameraY() + 55, Graphics.TOP | Graphics.LEFT);
							break;
						case 2:
						case 6:
						case 10:
						case 14:
							g.drawImage(frames[2], posX - game.getCameraX() + 85, posY + E6_BOB[spinFrame] - game.getCameraY() + 54, Graphics.TOP | Graphics.LEFT);
							g.drawImage(frames[2], posX - game.getCameraX() + 13, posY + E6_BOB[spinFrame] - game.getCameraY() + 54, Graphics.TOP | Graphics.LEFT);
							break;
						case 3:
						case 7:
						case 11:
						case 15:
							g.drawImage(frames[3], posX - game.getCameraX() + 85, posY + E6_BOB[spinFrame] - game.getCameraY() + 55, Graphics.TOP | Graphics.LEFT);
							g.drawImage(frames[3], posX - game.getCameraX() + 13, posY + E6_BOB[spinFrame] - game.getCameraY() + 55, Graphics.TOP | Graphics.LEFT);
							break;
					}
					return;
				}
				// A dying kind 6 keeps the bob of the spinFrame it last reached.
				g.drawImage(frames[frameIndex], posX - game.getCameraX() - 5, posY + E6_BOB[spinFrame] - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
				return;
			case 7:
				if (state != DYING) {
					g.drawImage(frames[frameIndex], posX - game.getCameraX(),
						posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
					if (state == RUN && flickerTick % 2 == 1) {
						g.drawImage(frames[1], posX - game.getCameraX() + 8,
							posY - game.getCameraY() + 41, Graphics.TOP | Graphics.LEFT);
					}
					return;
				}
				g.drawImage(frames[frameIndex], posX - game.getCameraX(), posY - game.getCameraY() + 17, Graphics.TOP | Graphics.LEFT);
				return;
			case 8:
				g.drawImage(frames[frameIndex], posX - game.getCameraX() - 30, posY - game.getCameraY() - 10, Graphics.TOP | Graphics.LEFT);
				return;
			case 20:
				// Each of frames 0 to 15 has its own shift; any other frameIndex draws nothing.
				switch (frameIndex) {
				case 0:
					g.drawImage(frames[frameIndex], posX - game.getCameraX(), posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
					return;
				case 1:
					g.drawImage(frames[frameIndex], posX - game.getCameraX() - 2, posY - game.getCameraY() - 9, Graphics.TOP | Graphics.LEFT);
					return;
				case 2:
					g.drawImage(frames[frameIndex], posX - game.getCameraX() - 7, posY - game.getCameraY() - 12, Graphics.TOP | Graphics.LEFT);
					return;
				case 3:
					g.drawImage(frames[frameIndex], posX - game.getCameraX() - 11, posY - game.getCameraY() - 17, Graphics.TOP | Graphics.LEFT);
					return;
				case 4:
					g.drawImage(frames[frameIndex], posX - game.getCameraX() - 14, posY - game.getCameraY() - 21, Graphics.TOP | Graphics.LEFT);
					return;
				case 5:
					g.drawImage(frames[frameIndex], posX - game.getCameraX() - 15, posY - game.getCameraY() - 25, Graphics.TOP | Graphics.LEFT);
					return;
				case 6:
					g.drawImage(frames[frameIndex], posX - game.getCameraX() - 16, posY - game.getCameraY() - 28, Graphics.TOP | Graphics.LEFT);
					return;
				case 7:
					g.drawImage(frames[frameIndex], posX - game.getCameraX() - 12, posY - game.getCameraY() - 16, Graphics.TOP | Graphics.LEFT);
					return;
				case 8:
					g.drawImage(frames[frameIndex], posX - game.getCameraX() - 11, posY - game.getCameraY() - 15, Graphics.TOP | Graphics.LEFT);
					return;
				case 9:
					g.drawImage(frames[frameIndex], posX - game.getCameraX() - 11, posY - game.getCameraY() - 19, Graphics.TOP | Graphics.LEFT);
					return;
				case 10:
					g.drawImage(frames[frameIndex], posX - game.getCameraX() - 13, posY - game.getCameraY() - 22, Graphics.TOP | Graphics.LEFT);
					return;
				case 11:
					g.drawImage(frames[frameIndex], posX - game.getCameraX() - 9, posY - game.getCameraY() - 23, Graphics.TOP | Graphics.LEFT);
					return;
				case 12:
					g.drawImage(frames[frameIndex], posX - game.getCameraX() - 5, posY - game.getCameraY() - 23, Graphics.TOP | Graphics.LEFT);
					return;
				case 13:
					g.drawImage(frames[frameIndex], posX - game.getCameraX() - 3, posY - game.getCameraY() - 19, Graphics.TOP | Graphics.LEFT);
					return;
				case 14:
					g.drawImage(frames[frameIndex], posX - game.getCameraX() - 3, posY - game.getCameraY() + 19, Graphics.TOP | Graphics.LEFT);
					return;
				case 15:
					g.drawImage(frames[frameIndex], posX - game.getCameraX() - 3, posY - game.getCameraY() + 19, Graphics.TOP | Graphics.LEFT);
					return;
				}
				return;
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
				g.drawImage(frames[frameIndex], posX - game.getCameraX(),
					posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
				return;
			case 32:
			case 33:
			case 34:
			case 35:
				// Items draw solidly for the first 100 ticks of lifeTicks, on odd ticks until 150,
				// and not at all afterwards.
				if (lifeTicks < 100) {
					g.drawImage(frames[0], posX - game.getCameraX(), posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
					return;
				} else if (lifeTicks < 150) {
					if (lifeTicks % 2 == 1) {
						g.drawImage(frames[0], posX - game.getCameraX(), posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
						return;
					}
				}
				return;
			case 37:
				// frames[0] while rising, frames[1] while falling; any later stage draws nothing.
				switch (stage) {
				case 0:
					g.drawImage(frames[0], posX - game.getCameraX(),
						posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
					return;
				case 1:
					g.drawImage(frames[1], posX - game.getCameraX(),
						posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
					// While it falls, the frame at the landing point is drawn on odd flickerTick
					// values.
					if (flickerTick % 2 == 1) {
						g.drawImage(frames[2], landingX - game.getCameraX() - 12,
							landingY - game.getCameraY() - 14, Graphics.TOP	| Graphics.LEFT);
					}
					return;
				default:
					return;
				}
		}
		g.drawImage(frames[frameIndex], posX - game.getCameraX(), posY - game.getCameraY(), Graphics.TOP | Graphics.LEFT);
		return;
	}

	/**
	 * Advances the sprite by one tick. Kinds 0, 1 to 7 and 9 to 16 fall through to applyVelocity
	 * and the power prompt at the end, while every other kind returns inside the switch.
	 */
	public final void update() {
		Enemy blast;
		// Active sprites outside the range checked in isOffscreen are marked dead here each tick,
		// so deadTicks keeps growing while they stay out.
		if (isOffscreen()) {
			dead = true;
			deadTicks++;
			return;
		}
		switch (type) {
		case 0:
			if (game.getGame().isBlinking()) {
				// At 180 the counter resets and the game flag is cleared, which ends both the
				// flicker in paint and the damage immunity in hitBy.
				blinkTicks++;
				if (blinkTicks >= 180) {
					blinkTicks = 0;
					game.getGame().setBlinking(false);
				}
			}
			// A finished pattern is removed and j stepped back, so the element shifted into slot j
			// is not skipped; unfinished patterns fire once per tick.
			for (int j = 0; j < patterns.size(); j++) {
				if (((BulletPattern) patterns.elementAt(j)).isFinished()) {
					patterns.removeElementAt(j);
					--j;
				} else {
					((BulletPattern) patterns.elementAt(j)).fire();
				}
			}
			// Knockback suspends input and firing. A bump sets velX to 4 and the timer to 2, so
			// the player moves 4, then 2, then 1 pixel before input takes over again.
			if (knockbackTimer > 0) {
				knockbackTimer--;
				velX /= 2;
				velY /= 2;
			} else {
				if (health > 0) {
					// Left beats right and up beats down; holding left and up gives
					// INPUT_DIRS[1][1] = 3, a (-2, -2) diagonal.
					int row = 0, col = 0;
					if (input.left)
						row = 1;
					else if (input.right)
						row = 2;
					if (input.up)
						col = 1;
					else if (input.down)
						col = 2;
					// INPUT_DIRS gives -1 when no direction key is held; IDLE is skipped during
					// MELEE so the strike animation is not cut short.
					if (INPUT_DIRS[row][col] >= 0) {
						setState(RUN, INPUT_DIRS[row][col]);
					} else if (state != MELEE) {
						setState(IDLE, dir);
					}
					if (!shotReady) {
						shotDelayTicks++;
						// A shot needs shotDelayTicks to pass SHOT_DELAY. With power 0 (delay 1)
						// that allows one shot every 2 ticks; with power 2 (delay 5), one every 6.
						if (shotDelayTicks > SHOT_DELAY[powerType]) {
							shotReady = true;
							shotDelayTicks = 0;
						}
					}
					if (resting) {
						restTicks++;
						if (restTicks >= REST_DELAY[powerType]) {
							restTicks = 0;
							resting = false;
						}
					}
					// shotsSinceRest counts shots since the last rest, and releasing fire drains it by
					// one per tick. Reaching SHOTS_BEFORE_REST (6, 4 or 3) starts a rest lasting
					// REST_DELAY ticks.
					if (!input.fire && !input.fireAlt) {
						if (shotsSinceRest > 0)
							shotsSinceRest--;
					} else {
						boolean blocked;
						if (!striking) {
							blocked = false;
							// A live kind 3 inside this reach takes 50 damage through hitBy, and
							// this sprite switches to MELEE instead of firing. At the table health
							// of 50, that ends it in one blow on difficulty 1.
							Rect reach = new Rect(posX - 10, posY, posX + 36, posY + 30);
							for (int j = 0; j < game.getEnemies().size(); j++) {
								Enemy other = (Enemy) game.getEnemies().elementAt(j);
								if (other.active && other.health > 0 && other.type == 3 && other.hitBy(reach, 50)) {
									setState(MELEE, dir);
									blocked = true;
									break;
								}
							}
						} else {
							// While the MELEE animation plays, firing is blocked entirely.
							blocked = true;
						}
						if (!blocked && shotReady && !resting) {
							fire();
							shotReady = false;
							shotsSinceRest++;
							if (shotsSinceRest >= SHOTS_BEFORE_REST[powerType]) {
								resting = true;
								shotsSinceRest = 0;
							}
						}
					}
					// The cooldown is counted down before the check, so holding the key uses one
					// bomb every 32 ticks until bombs reaches 0; the bomb itself is pattern 19
					// with bullet type 0.
					if (bombCooldown > 0)
						bombCooldown--;
					if (input.bomb && bombCooldown <= 0 && bombs > 0) {
						bombCooldown = 32;
						bombs--;
						addPattern(19, 0, 0);
					}
				}
				// Contact damage: the first active sprite of a kind other than 3 whose box
				// overlaps ends the loop, and it deals 10 damage through hitBy only if it still
				// has health.
				if (health > 0) {
					boolean bumped = false;
					for (int j = 0; j < game.getEnemies().size(); j++) {
						Enemy other = (Enemy) game.getEnemies().elementAt(j);
						if (other.active && other.type != 3 && box.intersects(other.box)) {
							// only the first overlapping enemy counts
							if (other.health > 0) {
								hitBy(other.box, 10);
								// The push compares the player's left edge with the centre of the
								// other frame: another sprite at posX 100 with a 40 px frame has
								// its centre at 120, so a player at posX 110 gets velX -4. A
								// vertical tie doubles velY instead.
								if (posX <= other.posX + (other.getCurrentFrame().getWidth() >> 1))
									velX = -4;
								else if (posX > other.posX + (other.getCurrentFrame().getWidth() >> 1))
									velX = 4;
								if (posY > other.posY + (other.getCurrentFrame().getHeight() >> 1)) {
									velY = 4;
								} else if (posY < other.posY + (other.getCurrentFrame().getHeight() >> 1)) {
									velY = -4;
								} else {
									velY = velY << 1;
								}
								// A fatal bump zeroes velocity and skips knockback.
								if (health <= 0) {
									velX = 0;
									velY = 0;
								} else {
									bumped = true;
								}
							}
							break;
						}
					}
					if (bumped)
						knockbackTimer = 2;
				}
			}
			switch (state) {
			case IDLE:
				frameStep = 0;
				frameIndex = 0;
				break;
			case RUN:
				if (frameStep < RUN_FRAMES.length) {
					frameIndex = RUN_FRAMES[frameStep];
					frameStep++;
					break;
				}
				frameStep = 1;
				frameIndex = 1;
				break;
			case DYING:
				if (frameStep == 0) {
					frameIndex = 11;
					frameStep++;
					break;
				}
				flickerTick++;
				if (flickerTick > 2) {
					flickerTick = 0;
					if (frameStep < DYING_FRAMES.length) {
						frameIndex = DYING_FRAMES[frameStep];
						frameStep++;
					}
				}
				break;
			case MELEE:
				// MELEE plays MELEE_FRAMES once, clears striking and returns to IDLE. If not
				// striking, it goes straight to IDLE.
				if (striking) {
					if (frameStep < MELEE_FRAMES.length) {
						frameIndex = MELEE_FRAMES[frameStep];
						frameStep++;
						break;
					}
					striking = false;
				}
				setState(IDLE, dir);
				break;
			default:
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			if (dead) {
				deadTicks++;
				return;
			}
			// Inactive kinds 1 to 7 wake once baseY reaches a line set relative to the camera top:
			// rows 0 to 4 use -12, +80, +160, +240 and +328, any other row -160. With cameraY 1000
			// and row 2, the sprite wakes at baseY 1160. The waking tick returns without moving or
			// animating.
			if (!active) {
				switch (activationRow) {
				case 0:
					if (baseY >= game.getCameraY() - 12) {
						active = true;
						return;
					}
					break;
				case 1:
					if (baseY >= game.getCameraY() + 80) {
						active = true;
						return;
					}
					break;
				case 2:
					if (baseY >= game.getCameraY() + 160) {
						active = true;
						return;
					}
					break;
				case 3:
					if (baseY >= game.getCameraY() + 80 + 80 + 80) {
						active = true;
						return;
					}
					break;
				case 4:
					if (baseY >= game.getCameraY() + 320 + 8) {
						active = true;
						return;
					}
					break;
				default:
					if (baseY >= game.getCameraY() - 160) {
						active = true;
					}
					break;
				}
				return;
			}
			if (isOffscreen()) {
				dead = true;
				return;
			}
			if (health > 0) {
				int patternLen;
				Cell[] pattern;
				// patternA plays first. Once patternStep reaches its length, the next tick only
				// switches to patternB at step 0; when patternB runs out it restarts itself, so B
				// loops while A plays once.
				if (patternIndex == 0) {
					patternLen = this.patternLen;
					pattern = patternA;
				} else {
					patternLen = patternLenB;
					pattern = patternB;
				}
				// A cell's delay d holds it for d ticks, so the next cell is applied d + 1 ticks
				// after this one.
				if (patternDelay > 0) {
					patternDelay--;
				} else if (patternStep >= patternLen) {
					patternIndex = 1;
					patternStep = 0;
				} else {
					// Each cell waits its delay after it is applied; speed 0 means idle. A nonzero
					// shot pattern and bullet type queue a shot for fire().
					patternDelay = pattern[patternStep].delay;
					int moveState = IDLE;
					if (pattern[patternStep].speed != 0)
						moveState = RUN;
					// Util.getDirection turns the two anchors into a facing; without a player the
					// sprite faces 0, as it does for any value above 8.
					dir = pattern[patternStep].direction;
					// direction 8 aims at the player
					if (dir == 8) {
						if (game.getPlayer() != null) {
							dir = Util.getDirection(baseX, baseY,
								game.getPlayer().baseX, game.getPlayer().baseY);
						} else
							dir = 0;
					} else if (dir > 8)
						dir = 0;
					// changeState runs first because it zeroes velocity when leaving RUN; the
					// switch then sets velocity from the cell's speed, using the full speed on
					// both axes for diagonals, so direction 5 with speed 2 gives velX 2, velY -2.
					changeState(moveState, dir);
					switch (dir) {
						case 0:
							velX = 0;
							velY = pattern[patternStep].speed;
							break;
						case 1:
							velX = -pattern[patternStep].speed;
							velY = pattern[patternStep].speed;
							break;
						case 2:
							velX = -pattern[patternStep].speed;
							velY = 0;
							break;
						case 3:
							velX = -pattern[patternStep].speed;
							velY = -pattern[patternStep].speed;
							break;
						case 4:
							velX = 0;
							velY = -pattern[patternStep].speed;
							break;
						case 5:
							velX = pattern[patternStep].speed;
							velY = -pattern[patternStep].speed;
							break;
						case 6:
							velX = pattern[patternStep].speed;
							velY = 0;
							break;
						case 7:
							velX = pattern[patternStep].speed;
							velY = pattern[patternStep].speed;
							break;
						default:
					}
					// A shot is queued only when both cell fields are nonzero and a live player
					// exists; fire turns it into a BulletPattern later this same tick.
					if (pattern[patternStep].shotPattern != 0 && pattern[patternStep].bulletType != 0) {
						if (game.getPlayer() != null && game.getPlayer().health > 0) {
							pendingShot = true;
							shotPattern = pattern[patternStep].shotPattern;
							shotBulletType = pattern[patternStep].bulletType;
						}
					}
					patternStep++;
				}
			}
			// A flinch from hitBy skips exactly one animation step.
			if (paused) {
				paused = false;
			} else {
				switch (state) {
					case IDLE:
						switch (type) {
						case 3:
							frameIndex = 0;
							break;
						case 4:
							spinFrame++;
							if (spinFrame >= 8)
								spinFrame = 0;
							break;
						case 6:
							spinFrame++;
							if (spinFrame >= 16)
								spinFrame = 0;
							break;
						default:
							frameStep = 0;
							frameIndex = 0;
						}
						break;
					case RUN:
						switch (type) {
						case 1:
						case 7:
							if (state == RUN) {
								flickerTick++;
								if (flickerTick >= 125)
									flickerTick = 0;
							}
							break;
						case 2:
							if (state == RUN) {
								flickerTick++;
								if (flickerTick >= 125)
									flickerTick = 0;
							}
							break;
						case 3:
							// On the wrap tick only frameStep resets, so frame 10 stays for a
							// second tick before frame 5.
							if (frameStep < E3_RUN_FRAMES.length) {
								frameIndex = E3_RUN_FRAMES[frameStep];
								frameStep++;
							} else {
								frameStep = 0;
							}
							break;
						case 4:
							spinFrame++;
							if (spinFrame >= 8)
								spinFrame = 0;
							break;
						case 5:
							if (state == RUN) {
								flickerTick++;
								if (flickerTick >= 120)
									flickerTick = 0;
							}
							break;
						case 6:
							spinFrame++;
							if (spinFrame >= 16) {
								spinFrame = 0;
							}
							break;
						default:
						}
						break;
					// phase counts the ticks since dying began. Phase 0 spawns a blast, moves
					// hitBox to a wreck footprint and adds this sprite to the buildings list, and
					// further blasts follow at set phases. Kinds 1, 4, 5 and 6 are marked dead at
					// phase 320, kind 2 after 160, kind 7 after 200 and kind 3 at 20.
					case DYING:
						switch (type) {
						case 1: {
							switch (phase) {
							case 0:
								frameIndex = 0;
								blast = game.newShotSprite(19, posX, posY, 0, 0, 0, false);
								game.getAllSprites().addElement(blast);
								game.getEffects().addElement(blast);
								hitBox.set(posX + HIT_BOXES[type][0], posY + HIT_BOXES[type][1] + 5, posX + HIT_BOXES[type][2], posY + HIT_BOXES[type][3] + 10);
								game.getBuildings().addElement(this);
								break;
							case 1:
								frameIndex = 2;
								blast = game.newShotSprite(19, posX + 30, posY + 30, 0, 0, 0, false);
								game.getAllSprites().addElement(blast);
								game.getEffects().addElement(blast);
								break;
							case 2:
								blast = game.newShotSprite(19, posX + 60, posY + 40, 0, 0, 0, false);
								game.getAllSprites().addElement(blast);
								game.getEffects().addElement(blast);
								break;
							case 3:
								blast = game.newShotSprite(19, posX + 10, posY + 50, 0, 0, 0, false);
								game.getAllSprites().addElement(blast);
								game.getEffects().addElement(blast);
								break;
							case 4:
								blast = game.newShotSprite(19, posX + 40, posY + 40, 0, 0, 0, false);
								game.getAllSprites().addElement(blast);
								game.getEffects().addElement(blast);
								break;
							case 7:
								blast = game.newShotSprite(19, posX + 30, posY + 20, 0, 0, 0, false);
								game.getAllSprites().addElement(blast);
								game.getEffects().addElement(blast);
								break;
							case 320:
								phase = 1; dead = true;
								break;
							}
						}
						break;
						case 2: {
							if (phase == 0) {
								blast = game.newShotSprite(19, posX + 5, posY + 5, 0, 0, 0, false);
								game.getAllSprites().addElement(blast);
								game.getEffects().addElement(blast);
								hitBox.set(posX + HIT_BOXES[type][0], posY + HIT_BOXES[type][1] + 5, posX + HIT_BOXES[type][2], posY + HIT_BOXES[type][3] + 7);
								game.getBuildings().addElement(this);
							} else if (phase > 160) {
								phase = 1; dead = true;
							}
							frameIndex = 2;
							break;
						}
						case 3: {
							if (frameStep < E3_DYING_FRAMES.length) {
								frameIndex = E3_DYING_FRAMES[frameStep];
								frameStep++;
							}
							if (phase >= 20) {
								dead = true;
							}
							break;
						}
						case 4: {
							switch (phase) {
								case 0:
									frameIndex = 1;
									blast = game.newShotSprite(19, posX, posY, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
									// Kind 4 also raises its anchor 15 px when it starts dying.
									baseY -= 15;
									hitBox.set(posX + HIT_BOXES[type][0], posY + HIT_BOXES[type][1] + 5, posX + HIT_BOXES[type][2], posY + HIT_BOXES[type][3] + 15);
									game.getBuildings().addElement(this);
								break;
								case 1:
									frameIndex = 2;
									blast = game.newShotSprite(19, posX + 30, posY + 30, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 2:
									blast = game.newShotSprite(19, posX + 60, posY + 40, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 3:
									blast = game.newShotSprite(19, posX + 10, posY + 60, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 4:
									blast = game.newShotSprite(19, posX + 40, posY + 40, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 7:
									blast = game.newShotSprite(19, posX + 30, posY + 20, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 320:
									phase = 1;
									dead = true;
								break;
								}
							break;
						}
						case 5: {
							switch (phase) {
								case 0:
									frameIndex = 0;
									blast = game.newShotSprite(19, posX + 10, posY + 20, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
									hitBox.set(posX + HIT_BOXES[type][0], posY + HIT_BOXES[type][1] + 10, posX + HIT_BOXES[type][2], posY + HIT_BOXES[type][3] + 10);
									game.getBuildings().addElement(this);
								break;
								case 1:
									frameIndex = 3;
									blast = game.newShotSprite(19, posX + 30, posY + 30, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 2:
									blast = game.newShotSprite(19, posX + 60, posY + 40, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 3:
									blast = game.newShotSprite(19, posX + 10, posY + 60, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 4:
									blast = game.newShotSprite(19, posX + 50, posY + 40, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 6:
									blast = game.newShotSprite(19, posX + 50, posY + 30, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 7:
									blast = game.newShotSprite(19, posX + 20, posY + 20, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 320:
									phase = 1;
									dead = true;
								break;
								}
							break;
						}
						case 6: {
							switch (phase) {
								case 0:
									frameIndex = 1;
									// Kind 6 places its blasts from the anchor baseX, baseY rather
									// than from posX, posY.
									blast = game.newShotSprite(19, baseX - 40, baseY - 66, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
									hitBox.set(posX + HIT_BOXES[type][0], posY + HIT_BOXES[type][1] - 5, posX + HIT_BOXES[type][2], posY + HIT_BOXES[type][3] + 20);
									game.getBuildings().addElement(this);
								break;
								case 1:
									frameIndex = 4;
									blast = game.newShotSprite(19, baseX + 20, baseY - 48, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 2:
									blast = game.newShotSprite(19, baseX + 10, baseY - 50, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 3:
									blast = game.newShotSprite(19, baseX + 30, baseY - 60, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 4:
									blast = game.newShotSprite(19, baseX - 38, baseY - 60, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 5:
									blast = game.newShotSprite(19, baseX, baseY - 60, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 6:
									blast = game.newShotSprite(19, baseX + 10, baseY - 90, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 7:
									blast = game.newShotSprite(19, baseX + 28, baseY - 70, 0, 0, 0, false);
									game.getAllSprites().addElement(blast);
									game.getEffects().addElement(blast);
								break;
								case 320:
									phase = 1;
									dead = true;
								break;
								}
							break;
						}
						case 7: {
							if (phase == 0) {
								blast = game.newShotSprite(19, posX + 30, posY + 10, 0, 0, 0, false);
								game.getAllSprites().addElement(blast);
								game.getEffects().addElement(blast);
								hitBox.set(posX + HIT_BOXES[type][0], posY + HIT_BOXES[type][1] + 15, posX + HIT_BOXES[type][2], posY + HIT_BOXES[type][3] + 10);
								game.getBuildings().addElement(this);
							} else if (phase > 200) {
								phase = 1;
								dead = true;
							}
							frameIndex = 2;
							break;
						}
						default:
						}
						// Drops are rolled once, at phase 8, for every kind 1 to 7; kind 3 reaches
						// this before it is marked dead at phase 20.
						if (phase == 8) {
							dropItems();
						}
						phase++;
						break;
					default:
				}
			}
			// Runs on every tick for awake, on-screen kinds 1 to 7, after the script step; it does
			// nothing once health is 0.
			fire();
			break;
		case 8:
			// Kind 8 shows frame 0 for one update and is marked dead on the next.
			if (frameStep <= 0) {
				frameIndex = frameStep;
				frameStep++;
				return;
			}
			frameStep = 0;
			dead = true;
			deadTicks++;
			return;
		case 9:
			// On difficulty 0, kinds 9, 10 and 11 get health 12, 20 and 100 instead of the table's
			// 8, 14 and 80, and the value is rewritten on every update of these kinds.
			if (game.getGame().getDifficulty() == 0) {
				health = 12;
			}
			break;
		case 10:
			if (game.getGame().getDifficulty() == 0) {
				health = 20;
			}
			break;
		case 11:
			if (game.getGame().getDifficulty() == 0) {
				health = 100;
			}
			break;
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			// Kinds 12 to 16 repeat frames 0, 1, 0: the reset tick shows frame 0 and the next tick
			// shows it again.
			if (frameStep <= 1) {
				frameIndex = frameStep;
				frameStep++;
			} else {
				frameStep = 0;
				frameIndex = 0;
			}
			break;
		case 17:
		case 18:
			// Kinds 17 and 18 play frames 0 to 3 once and are marked dead on the fifth update;
			// kind 19 does the same with 12 frames and kind 36 with 7.
			if (frameStep < 4) {
				frameIndex = frameStep;
				frameStep++;
				return;
			}
			dead = true;
			deadTicks++;
			return;
		case 19:
			if (frameStep < 12) {
				frameIndex = frameStep;
				frameStep++;
				return;
			}
			dead = true;
			deadTicks++;
			return;
		case 20:
			// Health is 70 only while frameStep is 2 or 5 and 0 otherwise, and hitBy ignores
			// sprites without health, so kind 20 registers overlaps only while frames 2 and 5 are
			// showing.
			if (frameStep < 14) {
				switch (frameStep) {
				case 2:
				case 5:
					health = 70;
					break;
				default:
					health = 0;
					break;
				}
				frameIndex = frameStep;
				frameStep++;
				return;
			}
			dead = true;
			deadTicks++;
			return;
		case 32:
		case 33:
		case 34:
		case 35:
			// Items expire once lifeTicks reaches 150; paint starts flashing them at 100.
			lifeTicks++;
			if (lifeTicks >= 100 && lifeTicks >= 150) {
				dead = true;
				deadTicks++;
				return;
			}
			return;
		case 36:
			if (frameStep < 7) {
				frameIndex = frameStep;
				frameStep++;
				return;
			}
			dead = true;
			deadTicks++;
			return;
		case 37:
			switch (stage) {
			case 0:
				posY -= 10;
				// Stage 0 rises 10 px per tick until it is 320 px above startY, then jumps a
				// further 320. Stage 1 then drops it onto (landingX, landingY) at 15 px per tick.
				if (posY <= startY - 320) {
					posY -= 320;
					stage = 1;
					return;
				}
				break;
			case 1:
				flickerTick++;
				if (flickerTick >= 120)
					flickerTick = 0;
				posX = landingX;
				posY += 15;
				if (posY >= landingY) {
					posY = landingY;
					removed = true;
					dead = true;
					deadTicks++;
					// This landing blast goes to the player bullets, unlike the other
					// blasts.
					blast = game.newShotSprite(19, landingX - 12, landingY - 25, 0, 0, 0, false);
					game.getAllSprites().addElement(blast);
					game.getPlayerBullets().addElement(blast);
				}
				break;
			default:
				break;
			}
			return;
		default:
			// Dead scenery only counts ticks; inactive scenery wakes when posY lies between 60 px
			// above and 330 px below the camera top.
			if (dead) {
				deadTicks++;
				return;
			}
			if (!active) {
				if (posY <= game.getCameraY() + 320 + 10 && posY >= game.getCameraY() - 60) {
					active = true;
				} else {
					active = false;
				}
			}
			switch (state) {
			case IDLE:
			case RUN:
				return;
			case DYING:
				// Kinds 27 to 29 have no death step here.
				switch (type) {
				case 27:
				case 28:
				case 29:
					return;
				default:
					if (phase == 0) {
						// The one-time death step swaps hitBox to the wreck rectangle, spawns a
						// blast, rolls drops and sets phase to 1; the sprite then stays on frame 1
						// as a wreck and is not marked dead.
						hitBox.set(posX + SCENERY_DEAD_BOXES[type - 21][0], posY + SCENERY_DEAD_BOXES[type - 21][1],
							posX + SCENERY_DEAD_BOXES[type - 21][2], posY + SCENERY_DEAD_BOXES[type - 21][3]);
						// The blast is centred on the frame, so a 32 px frame at posX 50 gets it
						// at x 56; kinds 21 and 30 place it from the anchor instead.
						if (type != 21 && type != 30) {
							blast = game.newShotSprite(19, posX + frames[frameIndex].getWidth() / 2 - 10, posY, 0, 0, 0,
								false);
						} else {
							blast = game.newShotSprite(19, baseX - 15, baseY - 35, 0, 0, 0, false);
						}
						game.getAllSprites().addElement(blast);
						game.getEffects().addElement(blast);
						phase = 1;
						dropItems();
					}
					frameIndex = 1;
					return;
				}
			default:
				break;
			}
			return;
		}
		// Reached only by the kinds that break out of the switch; the prompt is requested on every
		// tick while a power is active and its timer is 0 or less.
		applyVelocity();
		if (powerType != 0 && powerTimer <= 0) {
			game.showAmmoPrompt();
		}
	}

	/**
	 * Moves nothing once health is 0, so dying sprites stay in place. Kinds 0 to 7 move only when
	 * canMoveTo accepts the whole step on both axes, so a blocked diagonal stops entirely rather
	 * than sliding, and the anchor moves with them. Rebuilding both rectangles afterwards undoes
	 * canMoveTo's trial placement of hitBox.
	 */
	private void applyVelocity() {
		if (health <= 0) {
			return;
		}
		int nextX = fixedX + velX;
		int nextY = fixedY + velY;
		switch (type) {
		case 0:
			moved = canMoveTo(nextX, nextY);
			if (moved) {
				fixedX += velX;
				fixedY += velY;
				baseX += velX;
				baseY += velY;
			}
			posX = fixedX;
			posY = fixedY;
			box.set(posX + HIT_BOXES[type][0], posY + HIT_BOXES[type][1],
				posX + HIT_BOXES[type][2], posY + HIT_BOXES[type][3]);
			hitBox.set(posX + 4, posY + 27, posX + 12, posY + 33);
			return;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			moved = canMoveTo(nextX, nextY);
			if (moved) {
				fixedX += velX;
				fixedY += velY;
				baseX += velX;
				baseY += velY;
			}
			posX = fixedX;
			posY = fixedY;
			box.set(posX + HIT_BOXES[type][0], posY + HIT_BOXES[type][1],
				posX + HIT_BOXES[type][2], posY + HIT_BOXES[type][3]);
			hitBox.set(posX + HIT_BOXES[type][0], posY + HIT_BOXES[type][1],
				posX + HIT_BOXES[type][2], posY + HIT_BOXES[type][3]);
			if (type == 3) {
				hitBox.set(posX + 3, posY + 25, posX + 15, posY + 31);
				return;
			}
			break;
		// Kinds 9 to 16 move without terrain checks in fixed point, are rounded to pixels, and
		// take their rectangles from the size of the current frame.
		case 9:
			fixedX += velX;
			fixedY += velY;
			posX = FixedMath.round(fixedX);
			posY = FixedMath.round(fixedY);
			box.set(posX, posY, posX + frames[frameIndex].getWidth(),
				posY + frames[frameIndex].getHeight());
			hitBox.set(posX, posY, posX + frames[frameIndex].getWidth(),
				posY + frames[frameIndex].getHeight());
			return;
		case 10:
			fixedX += velX;
			fixedY += velY;
			posX = FixedMath.round(fixedX);
			posY = FixedMath.round(fixedY);
			box.set(posX, posY, posX + frames[frameIndex].getWidth(),
				posY + frames[frameIndex].getHeight());
			hitBox.set(posX, posY, posX + frames[frameIndex].getWidth(),
				posY + frames[frameIndex].getHeight());
			return;
		case 11:
			fixedX += velX;
			fixedY += velY;
			posX = FixedMath.round(fixedX);
			posY = FixedMath.round(fixedY);
			box.set(posX, posY, posX + frames[frameIndex].getWidth(),
				posY + frames[frameIndex].getHeight());
			hitBox.set(posX, posY, posX + frames[frameIndex].getWidth(),
				posY + frames[frameIndex].getHeight());
			return;
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			fixedX += velX;
			fixedY += velY;
			posX = FixedMath.round(fixedX);
			posY = FixedMath.round(fixedY);
			box.set(posX, posY, posX + frames[frameIndex].getWidth(),
				posY + frames[frameIndex].getHeight());
			hitBox.set(posX, posY, posX + frames[frameIndex].getWidth(),
				posY + frames[frameIndex].getHeight());
			break;
		default:
			break;
		}
	}

	/**
	 * Places hitBox at the candidate position and asks GameScreen whether it is clear and free;
	 * hitBox is left there, and applyVelocity resets it straight after.
	 */
	private boolean canMoveTo(int x, int y) {
		if (type == 0) {
			hitBox.set(x + 4, y + 29, x + 12, y + 33);
		} else if (type == 3) {
			hitBox.set(x + 3, y + 25, x + 15, y + 31);
		} else {
			hitBox.set(x + HIT_BOXES[type][0], y + HIT_BOXES[type][1],
				x + HIT_BOXES[type][2], y + HIT_BOXES[type][3]);
		}
		if (!game.isClearOf(hitBox) || !game.isFree(hitBox)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * RUN takes its velocity from the direction tables and IDLE zeroes it. While striking, state
	 * is not changed, so MELEE persists even though the velocity is updated.
	 */
	public final void setState(int state, int dir) {
		switch (state) {
			case IDLE:
				this.velX = 0;
				this.velY = 0;
				this.frameStep = 0;
				this.frameIndex = 0;
				break;
			case RUN:
				this.dir = dir;
				velX = DIR_VEL_X[this.dir];
				velY = DIR_VEL_Y[this.dir];
				break;
			case 4:
				this.velX = 0;
				this.velY = 0;
				break;
			default:
		}
		if (striking) {
			return;
		}
		switch (state) {
			case MELEE:
				striking = true;
				frameStep = 0;
				break;
			default:
		}
		if (this.state != state) {
			this.state = state;
		}
	}

	/**
	 * Only active sprites can count as off screen: x at or beyond -32 or 280, or y 320 or more
	 * above or 330 or more below the camera top. The horizontal limits are fixed world values, not
	 * camera-relative.
	 */
	private boolean isOffscreen() {
		if (active) {
			if (posX <= -32 || posX >= 280) {
				return true;
			}
			if (posY <= game.getCameraY() - 320 || posY >= game.getCameraY() + 330) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies whole pixels into fixedX, fixedY, which is why the constructor sets the fixed-point
	 * kinds' fields itself and skips this call for them; for kind 0 the anchor is derived back
	 * from the pose offset.
	 */
	public final void setPosition(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
		fixedX = this.posX;
		fixedY = this.posY;
		if (type == 0) {
			baseX = this.posX - POSE_OFFSETS[type][0];
			baseY = this.posY - POSE_OFFSETS[type][1];
		}
	}

	public final int getType() {
		return type;
	}
	public final void setHealth(int health) {
		this.health = health;
	}
	
	public final Rect getBox() {
		return box;
	}
	
	public final boolean isRemoved() {
		return removed;
	}
	
	public final void remove() {
		removed = true;
	}
	
	public final int getSpawnSlot() {
		return this.spawnSlot;
	}
	
	public final int getLives() {
		return lives;
	}
	public final void setLives(int lives) {
		this.lives = lives;
	}
	
	public final int getHealth() {
		return health;
	}
	public final int getMaxHealth() {
		return maxHealth;
	}
	
	public final int getPowerType() {
		return this.powerType;
	}
	/**
	 * Returns to the normal shot and leaves powerTimer as it is.
	 */
	public final void resetPower(int percent) {
		this.powerType = 0;
	}
	public final int getPowerTimer() {
		return powerTimer;
	}
	/**
	 * Adds a fixed 50 to powerTimer; onHit clamps the result.
	 */
	private void bumpPowerTimer(int timeAmt) {
		powerTimer += 50;
	}
	public final void setPowerTimer(int powerTimer) {
		this.powerTimer = powerTimer;
	}
	/**
	 * Sets the blink count that update runs up to 180 while the game reports blinking.
	 */
	public final void setInvincibleTicks(int ticks) {
		blinkTicks = ticks;
	}
	
	public final int getBombs() {
		return bombs;
	}
	/**
	 * Sets bombs to 5, the same ceiling the kind 34 pickup respects; addBombs below has no
	 * ceiling.
	 */
	public final void refillBombs(int amt) {
		bombs = 5;
	}
	public final void addBombs(int amt) {
		bombs += amt;
	}
	
	/**
	 * Marks dead without counting deadTicks or changing state.
	 */
	public final void kill() {
		dead = true;
	}
	public final boolean isDead() {
		return dead;
	}
	
	public final int getDeadTicks() {
		return deadTicks;
	}
	
	public final int getX() {
		return posX;
	}
	public final int getY() {
		return posY;
	}
	public final int getBaseX() {
		return baseX;
	}
	public final int getBaseY() {
		return baseY;
	}
	/**
	 * Used by the bump push in update to find the centre of another sprite's current image.
	 */
	private Image getCurrentFrame() {
		return frames[frameIndex];
	}
	public final Rect getHitBox() {
		return hitBox;
	}
	
	public final void setDropRolls(int amt) {
		this.dropRolls = amt;
	}
	/**
	 * dropItems reads the first dropRolls entries, so the array needs at least that many.
	 */
	public final void setDrops(Position[] drops) {
		this.drops = drops;
	}
	
	/**
	 * Lengths are stored apart from the arrays; update reads up to patternLen cells from patternA
	 * and patternLenB cells from patternB.
	 */
	public final void setPatternLen(int patternLen) {
		this.patternLen = patternLen;
	}
	public final void setPatternA(Cell[] patternA) {
		this.patternA = patternA;
	}
	public final void setPatternLenB(int patternLenB) {
		this.patternLenB = patternLenB;
	}
	public final void setPatternB(Cell[] patternB) {
		this.patternB = patternB;
	}
	
	/**
	 * Unlike setState, this restarts the animation and does nothing when state and direction are
	 * unchanged. Leaving RUN zeroes velocity, and DYING also ends striking.
	 */
	private void changeState(int state, int dir) {
		if (this.dir == dir && this.state == state) {
			return;
		}
		frameStep = 0;
		this.state = state;
		this.dir = dir;
		if (this.state != RUN) {
			if (this.state == IDLE) {
				velX = 0;
				velY = 0;
				return;
			}
			striking = false;
			velX = 0;
			velY = 0;
		}
	}
	
	/**
	 * Thresholds per row are listed in update's wake-up step.
	 */
	public final void setActivationRow(int activationRow) {
		this.activationRow = activationRow;
	}
	public final boolean isActive() {
		return active;
	}
	
	/**
	 * For kind 0 this creates the current volley according to powerType; for kinds 1 to 7 it turns
	 * a queued script shot into a BulletPattern and steps all patterns.
	 */
	private void fire() {
		switch (type) {
		case 0:
			switch (powerType) {
			case 0:
				// Java's % keeps the sign, so nextInt() % 4 runs from -3 to 3: x lands between
				// posX + 9 and posX + 15, y between posY - 3 and posY + 3, and the shot moves up
				// at 8 in fixed point.
				bullet = game.newShotSprite(9, posX + MUZZLE_OFFSETS[type][0] + Util.random.nextInt() % 4 - 1, posY + MUZZLE_OFFSETS[type][1] + Util.random.nextInt() % 4 - 5, 0, -FixedMath.toFixed(8), 0, false);
				game.getAllSprites().addElement(bullet);
				game.getPlayerBullets().addElement(bullet);
				break;
			case 1:
				// Power 1 fires one straight shot plus two mirrored pairs, passing the pair index
				// i as each shot's direction argument.
				bullet = game.newShotSprite(10, posX + 12, posY + 10, 0, -FixedMath.toFixed(10), 0, false);
				game.getAllSprites().addElement(bullet);
				game.getPlayerBullets().addElement(bullet);
				for (int i = 0; i < 2; i++) {
					int spreadX = 10 * SPREAD_SIN[i] / 10000;
					int spreadY = 10 * SPREAD_COS[i] / 10000;
					bullet = game.newShotSprite(10, posX + 12, posY + 10, spreadX, -spreadY, i, false);
					game.getAllSprites().addElement(bullet);
					game.getPlayerBullets().addElement(bullet);
					bullet = game.newShotSprite(10, posX + 12, posY + 10, -spreadX, -spreadY, i, false);
					game.getAllSprites().addElement(bullet);
					game.getPlayerBullets().addElement(bullet);
				}
				break;
			case 2:
				bullet = game.newShotSprite(11, posX + MUZZLE_OFFSETS[type][0] - 2, posY + MUZZLE_OFFSETS[type][1] + 5, 0, -FixedMath.toFixed(11), 0, false);
				game.getAllSprites().addElement(bullet);
				game.getPlayerBullets().addElement(bullet);
				break;
			}
			// powerTimer counts shots, not ticks, and is not spent when the game reports
			// hasShotgun for power 1 or hasRocket for power 2; a fresh pickup of 50 therefore
			// allows 50 volleys.
			if (powerType == 1 && game.getGame().hasShotgun()
					|| powerType == 2 && game.getGame().hasRocket()) {
				return;
			}
			if (powerType != 0)
				powerTimer--;
			return;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			if (health <= 0)
				return;
			if (pendingShot) {
				pendingShot = false;
				addPattern(shotPattern, shotBulletType, 0);
			}
			for (int i = 0; i < patterns.size(); i++) {
				if (((BulletPattern) patterns.elementAt(i)).isFinished()) {
					patterns.removeElementAt(i);
					--i;
				} else {
					((BulletPattern) patterns.elementAt(i)).fire();
				}
			}
			return;
		}
	}
	/**
	 * Called on a sprite with the collector as other; tests other's hitBox against this box, and
	 * on overlap marks this sprite dead and applies the item effect for kinds 32 to 35.
	 */
	public final void onHit(Enemy other) {
		if (hitBy(other.hitBox, 0)) {
			dead = true;
			deadTicks++;
			switch (type) {
			case 32:
				// A new power starts at 50 shots; the same power again adds 50, capped at 65535,
				// so power 1 with 30 left goes to 80.
				if (other.powerType != 1) {
					other.powerTimer = 50;
				} else {
					other.bumpPowerTimer(50);
					if (other.powerTimer > 65535) {
						other.powerTimer = 65535;
					}
				}
				other.powerType = 1;
				return;
			case 33:
				if (other.powerType != 2) {
					other.powerTimer = 50;
				} else {
					other.bumpPowerTimer(50);
					if (other.powerTimer > 65535) {
						other.powerTimer = 65535;
					}
				}
				other.powerType = 2;
				return;
			case 34:
				// At 5 bombs the pickup is still consumed with no gain.
				if (other.bombs < 5) {
					other.bombs++;
					return;
				}
				break;
			case 35:
				other.health = other.maxHealth;
				break;
			}
		}
	}
	/**
	 * Returns true when area overlaps this box while health is above 0, whether or not damage was
	 * applied; scenery kinds 27 to 29 and a blinking player absorb the hit without losing health.
	 */
	public final boolean hitBy(Rect area, int damage) {
		if (this.health <= 0) {
			return false;
		}
		if (this.box.intersects(area)) {
			switch (this.type) {
			case 27:
			case 28:
			case 29:
				return true;
			default:
				if (this.type == 0 && game.getGame().isBlinking()) {
					return true;
				}
				// A 10-point bump costs 30 of the 50 health cap here, and this path skips the kill
				// scoring below.
				if (this.type == 0 && game.getGame().getDifficulty() == 3) {
					this.health -= damage * 3;
					if (this.health <= 0) {
						this.health = 0;
						this.changeState(DYING, this.dir);
					}
					return true;
				}
				// Health is clamped at 0 and DYING is entered once; later calls return false at
				// the top, so a kill is scored once.
				this.health -= damage;
				if (this.health <= 0) {
					this.health = 0;
					switch (this.type) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						// Kills of kinds 1 to 7 score from KILL_SCORES, scenery kinds 21 to 24, 30
						// and 31 score 100, and 25 and 26 score 200.
						game.addScore(KILL_SCORES[this.type - 1]);
						game.addKill(1);
						break;
					case 21:
					case 22:
					case 23:
					case 24:
					case 30:
					case 31:
						game.addScore(100);
						game.addKill(1);
						break;
					case 25:
					case 26:
						game.addScore(200);
						game.addKill(1);
						break;
					}
					this.changeState(DYING, this.dir);
				} else if (this.type == 3) {
					// A non-lethal hit on kind 3 shows flinch frame 1 and holds it through the
					// paused skip in update.
					paused = true;
					frameIndex = 1;
				}
				return true;
			}
		} else {
			return false;
		}
	}
	
	private void dropItems() {
	// Each of the first dropRolls entries is rolled on its own. roll is |nextInt() % 100|, from 0
	// to 99, and an entry drops when its posY plus the roll reaches 100, so posY 70 drops for
	// rolls of 30 and above and posY 100 always drops.
	for(int i = 0; i < this.dropRolls; ++i) {
		int roll = Math.abs(Util.random.nextInt() % 100);
		if(this.drops[i].posY + roll >= 100) {
			Enemy item;
			// Code 0 gives kind 32, 2 gives 33, 3 gives 34 and 4 gives 35, while any other code
			// gives nothing; items appear at this sprite's anchor.
			switch(this.drops[i].posX) {
				case 0:
					item = game.newItemSprite(32, baseX, baseY);
					game.getAllSprites().addElement(item);
					game.getItems().addElement(item);
				break;
				case 1:
				default:
					break;
				case 2:
					item = game.newItemSprite(33, baseX, baseY);
					game.getAllSprites().addElement(item);
					game.getItems().addElement(item);
				break;
				case 3:
					item = game.newItemSprite(34, baseX, baseY);
					game.getAllSprites().addElement(item);
					game.getItems().addElement(item);
				break;
				case 4:
					item = game.newItemSprite(35, baseX, baseY);
					game.getAllSprites().addElement(item);
					game.getItems().addElement(item);
			}
		}
	}
}
	/**
	 * Queues a BulletPattern owned by this sprite. patterns exists only for kinds 0 to 7.
	 */
	private void addPattern(int pattern, int bulletType, int param) {
		this.patterns.addElement(new BulletPattern(this, pattern, bulletType, 0));
	}
}
