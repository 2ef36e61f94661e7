/*
 * Keeps a pool of 64 game objects that are spawned into free slots, then collided, moved, animated
 * and drawn, along with a shared table of cubic curves that objects can follow. spawn claims a
 * slot and registers its index with a GameCore draw layer, and paintById later uses that index to
 * draw the sprite. updateAll clears hit bits, runs collision for every active sprite, then moves,
 * animates and removes each one. Curve motion needs scaleShapes and initCurveTable first, then
 * setCurve once per path and advance on each step until isFinished. init must run before anything
 * else, because every static loop indexes the pool and active arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
	/**
	 * Objects are allocated once by init and reused. A slot's index is what the draw layer stores
	 * and what paintById receives.
	 */
	private static Sprite[] pool;
	/**
	 * Marks which slots are in use, and every loop here skips slots where it is false. remove only
	 * clears the flag, so the object stays in the pool to be reused.
	 */
	private static boolean[] active;
	/**
	 * Set to 0 together with frameTotal at the start of updateAll. Nothing in this class
	 * increments either of them.
	 */
	public static int killCount;
	public static int frameTotal;
	/**
	 * Counts the active slots during the latest updateAll pass.
	 */
	public static int activeCount;
	/**
	 * Source of uid values. Because it is a short, it wraps from 32767 to -32768, so uids can
	 * repeat after many spawns.
	 */
	public static short nextId;
	/**
	 * Outputs of nearestAngle: whether a candidate was found, and which sprite it was. Every call
	 * overwrites both.
	 */
	public static boolean hasNearest;
	public static Sprite nearest;
	public short type;
	public short category;
	public int x;
	public int y;
	public short animIndex;
	public byte frame;
	public short animTimer;
	/**
	 * 0 is stopped, 1 forward, 2 backward and 3 ping-pong, as dispatched in updateAll. The step
	 * methods set it to 0 when the repeats run out.
	 */
	public byte animMode;
	public byte frameCount;
	public short frameDelay;
	/**
	 * Loops left to play. The value -1 is never decremented, so that animation repeats without
	 * end.
	 */
	public short repeatCount;
	public short spriteSheet;
	public byte queueId;
	/**
	 * Two effect handles returned by Effects.create, where -1 marks an empty slot.
	 */
	public byte[] effectIds;
	public short id;
	/**
	 * Unique per spawn until nextId wraps. Children store this value in their ownerId, which is
	 * what removeByType matches.
	 */
	public short uid;
	public short ownerId;
	public int spawnFrame;
	/**
	 * Bit flags used here: 0x1 reverse frame direction, 0x2 remove after update, 0x4 inside
	 * visibility window, 0x8 hit this update, 0x10 snap heading to animation directions, 0x20
	 * hidden, 0x40 ignore camera, 0x80 mirrored, 0x200 draw flash, 0x400 draw marker, 0x800 draw
	 * even outside the window, 0x1000 skip collision outside the window, 0x2000 time-scaled
	 * animation, 0x4000 extrapolate motion.
	 */
	public short state;
	/**
	 * Bit 0x2 makes this sprite test others in updateCollision. Any nonzero value lets it be hit
	 * by a tester.
	 */
	public byte collideFlags;
	/**
	 * Categories this sprite tests against, matched by AND with the other sprite's category.
	 */
	public short collideMask;
	public byte boxCount;
	/**
	 * Holds up to two boxes of four bytes each: left and top relative to the sprite position, then
	 * width and height.
	 */
	public byte[] boxOffsets = new byte[8];
	/**
	 * Absolute left, top, right and bottom of each box in whole pixels, rebuilt from boxOffsets by
	 * updateBoxes.
	 */
	public short[] boxCoords = new short[8];
	public short hitType;
	public short hitCategory;
	public short hitDamage;
	public short hitPower;
	public short damageTaken;
	public int velX;
	public int velY;
	/**
	 * Movement direction in fixed-point degrees. It turns toward targetAngle on each update and is
	 * truncated into heading.
	 */
	public int angle;
	public int targetAngle;
	public int turnSpeed;
	/**
	 * Distance per update in fixed point. It moves toward targetSpeed by accel and is multiplied
	 * by Game.difficulty when applied.
	 */
	public int speed;
	public int targetSpeed;
	public int accel;
	/**
	 * Integer degrees actually used for movement and by nearestAngle: 0 moves toward negative y
	 * and 90 toward positive x.
	 */
	public short heading;
	public short headingTarget;
	public int pathA;
	public int pathB;
	public int pathC;
	public int pathD;
	public int pathE;
	public int pathF;
	public int tempX;
	public int tempY;
	public byte paused;
	public byte mirrorFlag;
	public int curveStartX;
	public int curveStartY;
	/**
	 * Position along the current curve, from 0 up to curveLength.
	 */
	public int curveProgress;
	/**
	 * 1 negates the curve's x offsets and 2 negates its y offsets. Any other value leaves the
	 * curve as stored.
	 */
	public byte orientation;
	/**
	 * Position before the latest update. Extrapolation (bit 0x4000) repeats the difference between
	 * x and prevDrawX.
	 */
	public int prevDrawX;
	public int prevDrawY;
	public int health;
	public int targetX;
	public int targetY;
	public int originX;
	public int originY;
	public int radius;
	public int aiState;
	public int timer;
	public int cooldown;
	public byte behavior;
	public int behaviorArg;
	public int groupId;
	public int defaultMode;
	public int defaultSpeed;
	// Catmull-Rom spline basis coefficients, one row per power of t
	private static int coefA0 = GameCore.parseFixedDecimal(-5, 1);
	private static int coefA1 = GameCore.parseFixedDecimal(15, 1);
	private static int coefA2 = GameCore.parseFixedDecimal(-15, 1);
	private static int coefA3 = GameCore.parseFixedDecimal(5, 1);
	/**
	 * Row A is the coefficient of t cubed, B of t squared, C of t, and D is the constant. setCurve
	 * stores each segment's four sums in that order, and curvePoint reads them back as c3, c2, c1
	 * and c0.
	 */
	private static int coefB0 = GameCore.intToFixed(1);
	private static int coefB1 = GameCore.parseFixedDecimal(-25, 1);
	private static int coefB2 = GameCore.intToFixed(2);
	private static int coefB3 = GameCore.parseFixedDecimal(-5, 1);
	private static int coefC0 = GameCore.parseFixedDecimal(-5, 1);
	private static int coefC1 = 0;
	private static int coefC2 = GameCore.parseFixedDecimal(5, 1);
	private static int coefC3 = 0;
	private static int coefD0 = 0;
	private static int coefD1 = GameCore.intToFixed(1);
	private static int coefD2 = 0;
	private static int coefD3 = 0;
	/**
	 * Final value of curveProgress. curvePoint splits this range evenly among a shape's segments.
	 */
	private static final int curveLength = GameCore.intToFixed(100);
	/**
	 * Shared by all sprites. For each built shape it holds four ints per segment for x, followed
	 * by four per segment for y, appended at curveCursor.
	 */
	private static int[] curveTable;
	/**
	 * Start index of each shape's block in curveTable, or -1 until setCurve first builds it.
	 */
	private static short[] curveOffsets;
	private static short curveCursor;
	/**
	 * Speed factor of the segment evaluated by the latest curvePoint call. advance reads it right
	 * after its own curvePoint calls.
	 */
	private static short curveStep;
	// Control points as (x, y, speed) triples; x and y are in thousandths of the screen size until scaleShapes()
	private static final short[][] curveShapes = {
		{0,0, (short) GameCore.intToFixed(1), 0,0, (short) GameCore.intToFixed(1), -446,185, (short) GameCore.intToFixed(1), -892,92, (short) GameCore.intToFixed(1), -595,-370, (short) GameCore.intToFixed(1), -595,-887, (short) GameCore.intToFixed(1), -595,-887, (short) GameCore.intToFixed(1)},
		{0,0, (short) GameCore.intToFixed(1), 0,0, (short) GameCore.intToFixed(1), 0,92, (short) GameCore.parseFixedDecimal(75, 2), 297,324, (short) GameCore.intToFixed(1), 0,555, (short) GameCore.intToFixed(1), -297,324, (short) GameCore.intToFixed(1), 0,92, (short) GameCore.intToFixed(1), 297,324, (short) GameCore.intToFixed(1), 0,555, (short) GameCore.intToFixed(1), -297,324, (short) GameCore.intToFixed(1), 0,92, (short) GameCore.intToFixed(1), 0,-138, (short) GameCore.intToFixed(1), 0,-516, (short) GameCore.intToFixed(1), 0,-516, (short) GameCore.intToFixed(1)},
		{0,0, (short) GameCore.intToFixed(1), 0,0, (short) GameCore.parseFixedDecimal(5, 1), -892,100, (short) GameCore.intToFixed(1), -892,-174, (short) GameCore.intToFixed(1), -595,-174, (short) GameCore.intToFixed(1), -595,50, (short) GameCore.parseFixedDecimal(75, 2), -1500,150, (short) GameCore.intToFixed(1), -1500,150, (short) GameCore.intToFixed(1)},
		{0,0, (short) GameCore.intToFixed(1), 0,0, (short) GameCore.parseFixedDecimal(12, 1), -200,400, (short) GameCore.parseFixedDecimal(17, 1), -600,500, (short) GameCore.parseFixedDecimal(14, 1), -550,100, (short) GameCore.parseFixedDecimal(24, 1), -300,0, (short) GameCore.intToFixed(1), 600,300, (short) GameCore.intToFixed(1), 600,300, (short) GameCore.intToFixed(1)},
		{0,0, (short) GameCore.intToFixed(1), 0,0, (short) GameCore.intToFixed(1), 700,300, (short) GameCore.parseFixedDecimal(20, 1), 800,100, (short) GameCore.parseFixedDecimal(20, 1), 600,-100, (short) GameCore.parseFixedDecimal(20, 1), 300,-300, (short) GameCore.parseFixedDecimal(15, 1), 600,-1000, (short) GameCore.parseFixedDecimal(15, 1), 600,-1000, (short) GameCore.parseFixedDecimal(15, 1)},
		{0,0, (short) GameCore.intToFixed(1), 0,0, (short) GameCore.intToFixed(1), 200,400, (short) GameCore.intToFixed(1), -200,600, (short) GameCore.parseFixedDecimal(15, 1), -500,400, (short) GameCore.parseFixedDecimal(15, 1), -300,0, (short) GameCore.intToFixed(1), -400,-900, (short) GameCore.intToFixed(1), -400,-900, (short) GameCore.intToFixed(1)},
		{0,0, (short) GameCore.intToFixed(1), 0,0, (short) GameCore.intToFixed(1), -100,300, (short) GameCore.intToFixed(1), -500,600, (short) GameCore.intToFixed(1), -100,900, (short) GameCore.intToFixed(1), 0,1200, (short) GameCore.intToFixed(1), 0,1200, (short) GameCore.intToFixed(1)},
		{0,0, (short) GameCore.intToFixed(1), 0,0, (short) GameCore.parseFixedDecimal(75, 2), -600,250, (short) GameCore.intToFixed(1), -300,500, (short) GameCore.intToFixed(1), 0,250, (short) GameCore.parseFixedDecimal(5, 1), -600,-900, (short) GameCore.parseFixedDecimal(5, 1), -600,-900, (short) GameCore.parseFixedDecimal(5, 1)},
		{0,0, (short) GameCore.intToFixed(1), 0,0, (short) GameCore.intToFixed(1), -300,600, (short) GameCore.intToFixed(1), -1100,200, (short) GameCore.intToFixed(1), -1100,200, (short) GameCore.intToFixed(1)},
		{0,0, (short) GameCore.intToFixed(1), 0,0, (short) GameCore.intToFixed(1), -75,75, (short) GameCore.intToFixed(1), -75,0, (short) GameCore.intToFixed(1), 0,75, (short) GameCore.intToFixed(1), 0,0, (short) GameCore.intToFixed(1), 0,0, (short) GameCore.intToFixed(1)},
		{0,0, (short) GameCore.intToFixed(1), 0,0, (short) GameCore.intToFixed(1), -300,450, (short) GameCore.parseFixedDecimal(15, 1), -600,450, (short) GameCore.parseFixedDecimal(15, 1), -450,200, (short) GameCore.parseFixedDecimal(10, 1), 0,450, (short) GameCore.parseFixedDecimal(15, 1), 200,200, (short) GameCore.parseFixedDecimal(15, 1), -100,0, (short) GameCore.parseFixedDecimal(15, 1), -300,-800, (short) GameCore.intToFixed(1), -300,-800, (short) GameCore.intToFixed(1)},
		{0,0, (short) GameCore.intToFixed(1), 0,0, (short) GameCore.intToFixed(1), -100,600, (short) GameCore.parseFixedDecimal(15, 1), -300,900, (short) GameCore.parseFixedDecimal(15, 1), -500,600, (short) GameCore.intToFixed(1), -600,-200, (short) GameCore.intToFixed(1), -600,-900, (short) GameCore.intToFixed(1), -600,-900, (short) GameCore.intToFixed(1)},
		{0,0, (short) GameCore.intToFixed(1), 0,0, (short) GameCore.parseFixedDecimal(8, 1), -600,-100, (short) GameCore.parseFixedDecimal(12, 1), -900,-200, (short) GameCore.parseFixedDecimal(12, 1), -600,-300, (short) GameCore.parseFixedDecimal(12, 1), -200,-400, (short) GameCore.parseFixedDecimal(12, 1), -100,-500, (short) GameCore.parseFixedDecimal(15, 1), -200,-600, (short) GameCore.parseFixedDecimal(12, 1), -600,-700, (short) GameCore.parseFixedDecimal(13, 1), -900,-800, (short) GameCore.parseFixedDecimal(13, 1), -900,-1300, (short) GameCore.parseFixedDecimal(13, 1), -900,-1300, (short) GameCore.parseFixedDecimal(13, 1)},
		{0,0, (short) GameCore.intToFixed(1), 0,0, (short) GameCore.intToFixed(1), 0,1200, (short) GameCore.intToFixed(1), 0,1200, (short) GameCore.intToFixed(1)}
	};

	/**
	 * Only effectIds is allocated here; spawn sets the other fields.
	 */
	public Sprite() {
		this.effectIds = new byte[2];
	}

	/**
	 * All slots start inactive, and uids restart at 0.
	 */
	public static final void init() {
		pool = new Sprite[64];
		active = new boolean[64];
		for (int i = 0; i < 64; ++i) {
			pool[i] = new Sprite();
			active[i] = false;
		}
		nextId = 0;
	}

	/**
	 * After this runs, init must run again before any further use.
	 */
	public static final void release() {
		for (int i = 0; i < 64; ++i) {
			pool[i] = null;
		}
		pool = null;
		active = null;
	}

	/**
	 * Claims a free slot, resets the movement, collision and animation fields, and registers the
	 * slot in GameCore layer queueId. Fields not reset here, such as health, timer, aiState,
	 * behavior, hitDamage and the curve fields, keep the values of the slot's previous occupant.
	 */
	public static final Sprite spawn(final short type, final int x, final int y, final byte queueId, final short id, final short ownerId) {
		int found = 0;
		int i;
		// When the flag is set, the free slot is searched from the end of the pool
		if ((Game.stateFlags & 0x10000000) != 0x0) {
			i = 63;
			while (found == 0 && i >= 0) {
				if (!Sprite.active[i]) {
					found = 1;
				} else {
					--i;
				}
			}
			// The reverse search is one-shot: the flag is cleared here, so the next spawn searches
			// from slot 0 again.
			Game.stateFlags &= 0xEFFFFFFF;
		} else {
			i = 0;
			while (found == 0 && i < 64) {
				if (!Sprite.active[i]) {
					found = 1;
				} else {
					++i;
				}
			}
		}
		final Sprite sprite = Sprite.pool[i];
		sprite.type = type;
		// category is derived from type. It is the value that collideMask, nearestAngle's mask and
		// hitCategory are compared with.
		sprite.category = Game.mapShortValue(type);
		// prevDrawX starts equal to x, so the first extrapolating update adds no displacement.
		sprite.prevDrawX = (sprite.x = GameCore.intToFixed(x));
		sprite.prevDrawY = (sprite.y = GameCore.intToFixed(y));
		// -1 means no animation. paint returns early and updateAll does no frame stepping until
		// setAnimation is called.
		sprite.animIndex = -1;
		sprite.frame = 0;
		sprite.queueId = queueId;
		// Recorded so that updateAll skips effect updates in the update of the spawn frame.
		sprite.spawnFrame = Game.frameCounter;
		sprite.state = 0;
		sprite.collideFlags = 0;
		sprite.boxCount = 0;
		sprite.collideMask = 0;
		for (int j = 0; j < 8; ++j) {
			sprite.boxOffsets[j] = 0;
			sprite.boxCoords[j] = 0;
		}
		sprite.velX = 0;
		sprite.velY = 0;
		sprite.angle = 0;
		sprite.targetAngle = 0;
		sprite.turnSpeed = 0;
		sprite.speed = 0;
		sprite.targetSpeed = 0;
		sprite.accel = 0;
		sprite.heading = 0;
		sprite.headingTarget = -1;
		sprite.paused = 0;
		// uid is what children store in their ownerId field. removeByType relies on that.
		sprite.uid = Sprite.nextId++;
		sprite.ownerId = ownerId;
		for (int k = 0; k < 2; ++k) {
			sprite.effectIds[k] = -1;
		}
		sprite.id = id;
		sprite.spriteSheet = GameCore.findEntry(type);
		// The layer item stores the slot index i, which paintById later uses to reach this sprite.
		GameCore.addLayerItem(queueId, (byte)0, (byte)i);
		// The slot is marked active only after every field is ready.
		Sprite.active[i] = true;
		return sprite;
	}

	public final void setEffect(final int slot, final short effectType, final short[] params) {
		// An effectType of -1 leaves the slot's current handle unchanged.
		if (effectType != -1) {
			this.effectIds[slot] = Effects.create(effectType, params);
		}
	}

	public final void setEffectPoints(final int slot, final short effectType, final short p0, final short p1, final short p2, final short p3, final short p4) {
		// A new five-element array is built on every call and passed to Effects.create through
		// setEffect.
		final short[] params = new short[5];
		params[0] = p0;
		params[1] = p1;
		params[2] = p2;
		params[3] = p3;
		params[4] = p4;
		this.setEffect(slot, effectType, params);
	}

	public final void removeByType(final short type) {
		// Removing during the scan is fine, because remove only clears active and never moves
		// other slots.
		for (int i = 0; i < 64; ++i) {
			// Only sprites whose ownerId equals this sprite's uid are removed, meaning sprites
			// spawned as its children.
			if (Sprite.active[i] && Sprite.pool[i].type == type && Sprite.pool[i].ownerId == this.uid) {
				Sprite.pool[i].remove();
			}
		}
	}

	/**
	 * Unlike removeByType, this removes every active sprite of the type regardless of owner, and
	 * it needs no parent.
	 */
	public static final void deactivate(final short type) {
		for (int i = 0; i < 64; ++i) {
			if (Sprite.active[i] && Sprite.pool[i].type == type) {
				Sprite.pool[i].remove();
			}
		}
	}

	/**
	 * Finds this object's slot by identity; if the sprite is not active, nothing happens. Its
	 * effect handles are released, but effectIds keep their values until spawn resets them to -1.
	 * Always returns null, so s = s.remove() also clears the caller's reference.
	 */
	public final Sprite remove() {
		int found = 0;
		int i = 0;
		while (found == 0 && i < 64) {
			if (Sprite.active[i] && Sprite.pool[i] == this) {
				found = 1;
			} else {
				++i;
			}
		}
		if (found == 1) {
			GameCore.removeLayerItem(Sprite.pool[i].queueId, (byte)0, (byte)i);
			for (int j = 0; j < 2; ++j) {
				if (Sprite.pool[i].effectIds[j] != -1) {
					Effects.release(Sprite.pool[i].effectIds[j]);
				}
			}
			Sprite.active[i] = false;
		}
		return null;
	}

	/**
	 * Matches on id, not uid. The lowest slot wins when several match.
	 */
	public static final Sprite findById(final short id) {
		for (int i = 0; i < 64; ++i) {
			if (Sprite.active[i] && Sprite.pool[i].id == id) {
				return Sprite.pool[i];
			}
		}
		return null;
	}

	/**
	 * Frame count and base delay come from GameCore's shared fields filled by loadAttributes, so
	 * those two steps must stay together. Example: animDelay 3 with delayFactor 2 gives a
	 * frameDelay of 6 in fixed point, which is 6 updates per frame at the normal rate. Passing -1
	 * clears the animation and leaves all other fields.
	 */
	public final void setAnimation(final short animIndex, final byte animMode, final byte delayFactor, final short repeatCount, final boolean timeScaled) {
		this.animIndex = animIndex;
		if (this.animIndex != -1) {
			GameCore.loadAttributes(this.spriteSheet, this.animIndex);
			this.frameCount = GameCore.animFrameCount;
			this.frameDelay = (short)GameCore.intToFixed(GameCore.animDelay * delayFactor);
			this.animMode = animMode;
			this.repeatCount = repeatCount;
			// Backward mode starts on the last frame. Bit 0x1 also tells pingPong which way it is
			// moving, so every other mode starts forward.
			if (animMode == 2) {
				this.frame = (byte)(this.frameCount - 1);
				this.state |= 0x1;
			} else {
				this.frame = 0;
				this.state &= 0xFFFFFFFE;
			}
			// With bit 0x2000, updateAll advances the timer by difficulty plus one half on each
			// update instead of by one.
			if (timeScaled) {
				this.state |= 0x2000;
			} else {
				this.state &= 0xFFFFDFFF;
			}
			this.animTimer = 0;
		}
	}

	public final void setFrameBoxes(final short boxIndex, final byte left, final byte top, final byte width, final byte height) {
		// boxIndex 0 fills bytes 0-3 and boxIndex 1 fills bytes 4-7; the 8-byte array fits only
		// those two. boxCount is not changed here.
		int index = boxIndex * 4;
		this.boxOffsets[index++] = left;
		this.boxOffsets[index++] = top;
		this.boxOffsets[index++] = width;
		this.boxOffsets[index] = height;
	}

	/**
	 * Turns each relative box into absolute whole-pixel edges. Example: x at 50 pixels with left
	 * -4 and width 8 gives left 46 and right 54. paint calls this, so boxCoords follow the
	 * position at the latest paint.
	 */
	public final void updateBoxes() {
		int offset = 0;
		final int screenX = GameCore.fixedToInt(this.x);
		final int screenY = GameCore.fixedToInt(this.y);
		for (int i = 0; i < this.boxCount; ++i) {
			this.boxCoords[offset] = (short)(screenX + this.boxOffsets[offset]);
			this.boxCoords[offset + 1] = (short)(screenY + this.boxOffsets[offset + 1]);
			this.boxCoords[offset + 2] = (short)(this.boxCoords[offset] + this.boxOffsets[offset + 2]);
			this.boxCoords[offset + 3] = (short)(this.boxCoords[offset + 1] + this.boxOffsets[offset + 3]);
			offset += 4;
		}
	}

	/**
	 * Among active sprites other than sprite whose category matches categoryMask, keeps the
	 * closest one within range pixels whose direction lies within maxAngle degrees of
	 * sprite.heading; both limits are strict. Returns that direction in degrees, or sprite.heading
	 * if none qualifies.
	 */
	public static final int nearestAngle(final Sprite sprite, final int range, final int maxAngle, final int categoryMask) {
		// Distances are compared squared in whole pixels, with no square root. For example, a
		// range of 40 gives a limit of 1600.
		int bestDistance = range * range;
		int bestAngle = sprite.heading;
		Sprite.hasNearest = false;
		Sprite.nearest = null;
		for (int k = 0; k < 64; ++k) {
			Sprite other;
			if (Sprite.active[k] && ((other = Sprite.pool[k]).category & categoryMask) != 0 && other != sprite) {
				final int dx = other.x - sprite.x;
				final int dy = other.y - sprite.y;
				final int direction = GameCore.atan2Degrees(dx, dy);
				int angleDiff;
				// Folds the difference into 0-180. Heading 350 and direction 10 differ by 340,
				// which becomes 20.
				if ((angleDiff = Math.abs(direction - sprite.heading)) > 180) {
					angleDiff = 360 - angleDiff;
				}
				final int distX = GameCore.fixedToInt(dx);
				final int distY = GameCore.fixedToInt(dy);
				final int distance = distX * distX + distY * distY;
				if (angleDiff < maxAngle && distance < bestDistance) {
					bestDistance = distance;
					bestAngle = direction;
					Sprite.hasNearest = true;
					Sprite.nearest = other;
				}
			}
		}
		return bestAngle;
	}

	public final void paint(final Graphics graphics) {
		// Bit 0x20 hides the sprite entirely. That also skips the box refresh and the update of
		// bit 0x4 below.
		if (this.animIndex == -1 || (this.state & 0x20) != 0x0) {
			return;
		}
		final boolean mirrored = (this.state & 0x80) != 0x0;
		// selectFrame fills GameCore's shared region and anchor fields. The lines below read them,
		// and the mirroring step edits the anchors in place.
		GameCore.selectFrame(this.spriteSheet, this.animIndex, this.frame);
		// Region origins are stored as bytes, and masking with 0xFF reads them as 0-255.
		final int sourceX = GameCore.regionX & 0xFF;
		final int sourceY = GameCore.regionY & 0xFF;
		// Mirroring reflects the anchor inside the frame: width 20 with anchorX 5 becomes anchorX
		// 15.
		if (mirrored) {
			GameCore.anchorX = (byte)(GameCore.regionW - GameCore.anchorX);
			GameCore.anchorY = (byte)(GameCore.regionH - GameCore.anchorY);
		}
		this.updateBoxes();
		int screenX;
		int screenY;
		// Bit 0x40 places the sprite in screen coordinates, ignoring the camera.
		if ((this.state & 0x40) == 0x0) {
			screenX = GameCore.fixedToInt(this.x - TileMap.cameraX);
			screenY = GameCore.fixedToInt(this.y - TileMap.cameraY);
		} else {
			screenX = GameCore.fixedToInt(this.x);
			screenY = GameCore.fixedToInt(this.y);
		}
		// The visibility window runs on each axis from minus the frame size to 168 or 192 plus the
		// frame size. Inside it bit 0x4 is set, and outside it the bit is cleared.
		final int minX = -GameCore.regionW;
		final int minY = -GameCore.regionH;
		final int maxX = 168 + GameCore.regionW;
		final int maxY = 192 + GameCore.regionH;
		if (screenX > minX && screenY > minY && screenX < maxX && screenY < maxY) {
			this.state |= 0x4;
		} else {
			this.state &= 0xFFFFFFFB;
		}
		// Bit 0x800 forces drawing even when bit 0x4 says the sprite is outside the window.
		if ((this.state & 0x804) != 0x0) {
			GameCore.drawSpriteRegion(graphics, screenX, screenY, GameCore.currentSlot, sourceX, sourceY, GameCore.regionW, GameCore.regionH, GameCore.anchorX, GameCore.anchorY, mirrored);
			// The ring overlay applies only to type 0, and only while Game.stateFlags has bit 0x4.
			if (this.type == 0 && (Game.stateFlags & 0x4) != 0x0) {
				Game.drawRing(graphics, screenX, screenY, this.frame);
			}
			if ((this.state & 0x200) != 0x0) {
				Game.drawFlash(graphics, this, screenX, screenY);
			}
			if ((this.state & 0x400) != 0x0) {
				Game.drawMarker(graphics, this, screenX, screenY);
			}
		}
	}

	public static final void paintById(final Graphics graphics, final byte index) {
		// index is a pool slot as stored by spawn in the layer queue. No active check is made
		// here.
		Sprite.pool[index].paint(graphics);
	}

	/**
	 * With bit 0x1000, a sprite outside the window (bit 0x4 clear after its latest paint) makes no
	 * tests. Only sprites with collideFlags bit 0x2 start a test.
	 */
	public final void updateCollision() {
		if ((this.state & 0x1000) != 0x0 && (this.state & 0x4) == 0x0) {
			return;
		}
		if ((this.collideFlags & 0x2) != 0x0) {
			this.checkCollisionPairs();
		}
	}

	/**
	 * A target qualifies if it is active, has nonzero collideFlags, is not this sprite, and has a
	 * category sharing a bit with this sprite's collideMask. Every box is compared with every box
	 * until the first overlap. A hit is written into both sprites, and a later hit in the same
	 * update overwrites hitType, hitCategory and damageTaken.
	 */
	public final void checkCollisionPairs() {
		for (int i = 0; i < 64; ++i) {
			Sprite other;
			if (Sprite.active[i] && (other = Sprite.pool[i]).collideFlags != 0 && this != other && (other.category & this.collideMask) != 0) {
				boolean hit = false;
				for (int j = 0, offset = 0; j < this.boxCount && !hit; ++j) {
					int otherOffset = 0;
					for (int k = 0; k < other.boxCount && !hit; ++k, otherOffset += 4) {
						hit = boxesOverlap(this.boxCoords[offset], this.boxCoords[offset + 1], this.boxCoords[offset + 2], this.boxCoords[offset + 3], other.boxCoords[otherOffset], other.boxCoords[otherOffset + 1], other.boxCoords[otherOffset + 2], other.boxCoords[otherOffset + 3]);
					}
					offset += 4;
				}
				if (hit) {
					this.state |= 0x8;
					this.hitType = other.type;
					this.hitCategory = other.category;
					// damageTaken takes the other sprite's hitDamage.
					this.damageTaken = other.hitDamage;
					other.state |= 0x8;
					other.hitType = this.type;
					other.hitCategory = this.category;
					other.damageTaken = this.hitDamage;
				}
			}
		}
	}

	public static final boolean boxesOverlap(final int left1, final int top1, final int right1, final int bottom1, final int left2, final int top2, final int right2, final int bottom2) {
		// Edges are inclusive, so boxes that only touch count as overlapping: right1 of 10 and
		// left2 of 10 overlap.
		return right1 >= left2 && left1 <= right2 && bottom1 >= top2 && top1 <= bottom2;
	}

	/**
	 * Runs three passes over the pool. All hit bits are cleared, and collision runs for every
	 * sprite, before anything moves. This matters because a hit is written into both sprites, so
	 * clearing bits sprite by sprite would erase hits found earlier in the same update.
	 */
	public static final void updateAll() {
		final int halfStep = GameCore.parseFixedDecimal(5, 1);
		final int oneStep = GameCore.intToFixed(1);
		Sprite.frameTotal = 0;
		Sprite.killCount = 0;
		Sprite.activeCount = 0;
		for (int i = 0; i < 64; ++i) {
			if (Sprite.active[i]) {
				// 0xFFFFFEF7 clears bit 0x8 (hit) and bit 0x100.
				Sprite.pool[i].state &= 0xFFFFFEF7;
			}
		}
		for (int j = 0; j < 64; ++j) {
			if (Sprite.active[j]) {
				Sprite.pool[j].updateCollision();
			}
		}
		for (int k = 0; k < 64; ++k) {
			if (Sprite.active[k]) {
				final Sprite sprite = Sprite.pool[k];
				++Sprite.activeCount;
				// Bit 0x4000 repeats the last displacement: with prevDrawX 10 and x 14, x becomes
				// 18 and prevDrawX becomes 14.
				if ((sprite.state & 0x4000) != 0x0) {
					final int x = sprite.x;
					final int y = sprite.y;
					sprite.x += sprite.x - sprite.prevDrawX;
					sprite.y += sprite.y - sprite.prevDrawY;
					sprite.prevDrawX = x;
					sprite.prevDrawY = y;
				} else {
					sprite.prevDrawX = sprite.x;
					sprite.prevDrawY = sprite.y;
				}
				// Effects are not updated during the update of the frame in which the sprite was
				// spawned.
				if (sprite.spawnFrame != Game.frameCounter) {
					for (int l = 0; l < 2; ++l) {
						if (sprite.effectIds[l] != -1) {
							Effects.update(sprite.effectIds[l], sprite);
						}
					}
				}
				// The turning rate is scaled by Game.difficulty through a fixed-point multiply, as
				// speed is below.
				sprite.angle = GameCore.stepAngleWrapped(sprite.angle, sprite.targetAngle, GameCore.fixedMultiply(sprite.turnSpeed, Game.difficulty));
				// Speed moves toward targetSpeed by accel and is clamped so it never overshoots.
				// When the two are equal, the else branch subtracts and then clamps straight back.
				if (sprite.speed < sprite.targetSpeed) {
					sprite.speed += sprite.accel;
					if (sprite.speed > sprite.targetSpeed) {
						sprite.speed = sprite.targetSpeed;
					}
				} else {
					sprite.speed -= sprite.accel;
					if (sprite.speed < sprite.targetSpeed) {
						sprite.speed = sprite.targetSpeed;
					}
				}
				// Bit 0x10 snaps heading to a direction the animation has frames for, and sets
				// frame to the matching one.
				if ((sprite.state & 0x10) != 0x0 && sprite.animIndex != -1) {
					GameCore.selectDirection(sprite.spriteSheet, sprite.animIndex, (short)GameCore.fixedToInt(sprite.angle));
					sprite.heading = GameCore.bestAngle;
					sprite.frame = GameCore.bestAngleIndex;
				} else {
					sprite.heading = (short)GameCore.fixedToInt(sprite.angle);
				}
				// Heading 0 moves toward negative y, since sin 0 is 0 and -cos 0 is -1; heading 90
				// moves toward positive x.
				if (sprite.speed != 0) {
					final int sinFixed = GameCore.sinDegrees(sprite.heading);
					final int negCos = -GameCore.cosDegrees(sprite.heading);
					sprite.x += GameCore.fixedMultiply(sinFixed, GameCore.fixedMultiply(sprite.speed, Game.difficulty));
					sprite.y += GameCore.fixedMultiply(negCos, GameCore.fixedMultiply(sprite.speed, Game.difficulty));
				}
				if (sprite.animIndex != -1 && sprite.animMode != 0) {
					if ((sprite.state & 0x2000) != 0x0) {
						sprite.animTimer += Game.difficulty + halfStep;
					} else {
						sprite.animTimer += oneStep;
					}
					// With a frameDelay of 0 the frame never advances. The timer restarts at 0
					// rather than carrying over the excess.
					if (sprite.animTimer >= sprite.frameDelay && sprite.frameDelay > 0) {
						sprite.animTimer = 0;
						switch (sprite.animMode) {
							case 1: {
								sprite.stepForward();
								break;
							}
							case 2: {
								sprite.stepBackward();
								break;
							}
							case 3: {
								sprite.pingPong();
								break;
							}
						}
					}
				}
				// Bit 0x2 removes the sprite at the end of its own update, after its last move and
				// animation step.
				if ((sprite.state & 0x2) != 0x0) {
					Sprite.pool[k].remove();
				}
			}
		}
	}

	/**
	 * Wraps to frame 0 until the repeats run out, then holds the last frame and sets animMode to
	 * 0. Example: frameCount 4 and repeatCount 2 play 0-3 twice and stop on 3. A starting count of
	 * 0 is decremented to -1 at the first wrap and from then on loops without end.
	 */
	public final void stepForward() {
		++this.frame;
		if (this.frame == this.frameCount) {
			if (this.repeatCount != -1) {
				--this.repeatCount;
			}
			if (this.repeatCount != 0) {
				this.frame = 0;
			} else {
				this.frame = (byte)(this.frameCount - 1);
				this.animMode = 0;
			}
		}
	}

	/**
	 * Mirror of stepForward: counts down, wraps to the last frame, and finally holds frame 0.
	 */
	public final void stepBackward() {
		--this.frame;
		if (this.frame < 0) {
			if (this.repeatCount != -1) {
				--this.repeatCount;
			}
			if (this.repeatCount != 0) {
				this.frame = (byte)(this.frameCount - 1);
			} else {
				this.frame = 0;
				this.animMode = 0;
			}
		}
	}

	/**
	 * Bit 0x1 holds the direction, and each turning point is shown only once: with 4 frames the
	 * sequence is 0,1,2,3,2,1,0,1 and so on. repeatCount drops only at the top end, where the
	 * animation stops on the last frame.
	 */
	public final void pingPong() {
		if ((this.state & 0x1) == 0x1) {
			--this.frame;
			if (this.frame < 0) {
				if (this.repeatCount != 0) {
					this.frame = (byte)((this.frameCount > 1) ? 1 : 0);
					this.state &= 0xFFFFFFFE;
				} else {
					this.frame = 0;
					this.animMode = 0;
				}
			}
		} else {
			++this.frame;
			if (this.frame == this.frameCount) {
				if (this.repeatCount != -1) {
					--this.repeatCount;
				}
				if (this.repeatCount != 0) {
					this.frame = (byte)((this.frameCount > 1) ? (this.frameCount - 2) : 0);
					this.state |= 0x1;
				} else {
					this.frame = (byte)(this.frameCount - 1);
					this.animMode = 0;
				}
			}
		}
	}

	/**
	 * Scales the x and y of every control point in place, x by 126/1000 and y by 144/1000,
	 * truncating toward zero; speed entries are left alone. Example: x -892 becomes -112 and y 185
	 * becomes 26. Each call scales again, and curves already built into curveTable keep their old
	 * values, so it belongs before setCurve.
	 */
	public static final void scaleShapes() {
		for (int i = 0; i < Sprite.curveShapes.length; ++i) {
			for (int j = 0; j < Sprite.curveShapes[i].length; j += 3) {
				Sprite.curveShapes[i][j] = (short)(Sprite.curveShapes[i][j] * 126 / 1000);
				Sprite.curveShapes[i][j + 1] = (short)(Sprite.curveShapes[i][j + 1] * 144 / 1000);
			}
		}
	}

	/**
	 * Empties the coefficient store and marks all 14 shapes unbuilt, so each is rebuilt on its
	 * next setCurve.
	 */
	public static final void initCurveTable() {
		Sprite.curveTable = new int[640];
		Sprite.curveOffsets = new short[14];
		Sprite.curveCursor = 0;
		for (int i = 0; i < 14; ++i) {
			Sprite.curveOffsets[i] = -1;
		}
	}

	public static final void releaseCurveTable() {
		Sprite.curveTable = null;
		Sprite.curveOffsets = null;
	}

	/**
	 * Starts a path at the current position. A shape's coefficients are computed only on its first
	 * use after initCurveTable and are then shared by all sprites. Orientation is applied when
	 * points are evaluated, so plain and mirrored uses share one block.
	 */
	public final void setCurve(final int shape, final byte orientation) {
		this.curveStartX = this.x;
		this.curveStartY = this.y;
		this.curveProgress = 0;
		this.orientation = orientation;
		if (Sprite.curveOffsets[shape] == -1) {
			// Precompute the cubic coefficients of every segment, first for x then for y
			Sprite.curveOffsets[shape] = Sprite.curveCursor;
			final int length = Sprite.curveShapes[shape].length / 3;
			final short[] points = Sprite.curveShapes[shape];
			// Each segment needs four consecutive points, so n points give n - 3 segments; for
			// example, 7 points give 4.
			final int segmentCount = length - 3;
			for (int i = 0; i <= 1; ++i) {
				// index starts at 0 for x or 1 for y, and it moves one point (three shorts) per
				// segment.
				int index = i;
				for (int j = 0; j < segmentCount; ++j) {
					final int p0 = GameCore.intToFixed(points[index]);
					final int p1 = GameCore.intToFixed(points[index + 3]);
					final int p2 = GameCore.intToFixed(points[index + 6]);
					final int p3 = GameCore.intToFixed(points[index + 9]);
					// Each coefficient is a weighted sum of the four points, from row A for t
					// cubed down to row D for the constant term.
					Sprite.curveTable[Sprite.curveCursor++] = GameCore.fixedMultiply(Sprite.coefA0, p0) + GameCore.fixedMultiply(Sprite.coefA1, p1) + GameCore.fixedMultiply(Sprite.coefA2, p2) + GameCore.fixedMultiply(Sprite.coefA3, p3);
					Sprite.curveTable[Sprite.curveCursor++] = GameCore.fixedMultiply(Sprite.coefB0, p0) + GameCore.fixedMultiply(Sprite.coefB1, p1) + GameCore.fixedMultiply(Sprite.coefB2, p2) + GameCore.fixedMultiply(Sprite.coefB3, p3);
					Sprite.curveTable[Sprite.curveCursor++] = GameCore.fixedMultiply(Sprite.coefC0, p0) + GameCore.fixedMultiply(Sprite.coefC1, p1) + GameCore.fixedMultiply(Sprite.coefC2, p2) + GameCore.fixedMultiply(Sprite.coefC3, p3);
					Sprite.curveTable[Sprite.curveCursor++] = GameCore.fixedMultiply(Sprite.coefD0, p0) + GameCore.fixedMultiply(Sprite.coefD1, p1) + GameCore.fixedMultiply(Sprite.coefD2, p2) + GameCore.fixedMultiply(Sprite.coefD3, p3);
					index += 3;
				}
			}
		}
	}

	/**
	 * Places the sprite at the curve point for its current progress. It then aims angle and
	 * targetAngle at the point 2 progress units ahead, leaving them unchanged once that point lies
	 * past the end. Finally it moves progress by step times the segment speed factor and clamps it
	 * at curveLength.
	 */
	public final void advance(final int shape, final int step) {
		final int offsetX = curvePoint(this.curveProgress, shape, this.orientation, true);
		final int offsetY = curvePoint(this.curveProgress, shape, this.orientation, false);
		this.x = this.curveStartX + offsetX;
		this.y = this.curveStartY + offsetY;
		final int lookAhead;
		if ((lookAhead = this.curveProgress + GameCore.intToFixed(2)) < Sprite.curveLength) {
			this.targetAngle = GameCore.intToFixed(GameCore.atan2Degrees(curvePoint(lookAhead, shape, this.orientation, true) - offsetX, curvePoint(lookAhead, shape, this.orientation, false) - offsetY));
			this.angle = this.targetAngle;
		}
		// curveStep holds the value from the latest curvePoint call above, which is the look-ahead
		// when that ran. Example: a fixed-point step of 1 with a factor of 1.5 adds 1.5 to
		// progress.
		this.curveProgress += GameCore.fixedMultiply(step, Sprite.curveStep);
		if (this.curveProgress >= Sprite.curveLength) {
			this.curveProgress = Sprite.curveLength;
		}
	}

	public final boolean isFinished() {
		// True once advance has clamped progress to curveLength.
		if (this.curveProgress >= Sprite.curveLength) {
			return true;
		}
		return false;
	}

	/**
	 * Maps progress across the segments and evaluates one axis of the chosen segment's cubic with
	 * Horner's rule. Example with 4 segments: progress 60 scales to 240, giving segment 2 and t of
	 * 0.4. The shape must already be built by setCurve, and the call sets curveStep as a side
	 * effect.
	 */
	public static final int curvePoint(final int progress, final int shape, final byte orientation, final boolean horizontal) {
		final int pointCount = Sprite.curveShapes[shape].length / 3;
		final int segmentCount = pointCount - 3;
		final int scaled = progress * segmentCount;
		int segment = GameCore.fixedToInt(scaled / 100);
		final int t = scaled % Sprite.curveLength / 100;
		// Progress at curveLength would give a segment equal to segmentCount, so it is held at the
		// last segment.
		if (segment > segmentCount - 1) {
			segment = segmentCount - 1;
		}
		int index = Sprite.curveOffsets[shape] + (segment << 2);
		if (!horizontal) {
			// The y coefficients follow all of the shape's x coefficients, segmentCount * 4
			// entries later.
			index += segmentCount << 2;
		}
		int c3 = Sprite.curveTable[index];
		int c2 = Sprite.curveTable[index + 1];
		int c1 = Sprite.curveTable[index + 2];
		int c0 = Sprite.curveTable[index + 3];
		// Negating all four coefficients negates the offset, which mirrors the path on that axis.
		if ((horizontal && orientation == 1) || (!horizontal && orientation == 2)) {
			c0 = -c0;
			c1 = -c1;
			c2 = -c2;
			c3 = -c3;
		}
		// The speed factor comes from the segment's second point, the one where the segment
		// starts.
		Sprite.curveStep = Sprite.curveShapes[shape][(segment + 1) * 3 + 2];
		return GameCore.fixedMultiply(GameCore.fixedMultiply(GameCore.fixedMultiply(c3, t) + c2, t) + c1, t) + c0;
	}
}
