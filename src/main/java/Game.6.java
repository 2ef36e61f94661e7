/*
 * Game holds the shared state and per-frame routines for the player, enemies, shots, pickups and
 * effects, all as static fields and methods operating on SceneObjects. Pickup collection works
 * through bits: rollDrop spawns a pickup tagged with the index of a stateFlags bit, something else
 * sets that bit, and applyPendingFlags applies and clears it, queuing each pickup's message only
 * once via countdown. Losing a life goes spawnExplosion, then updateCountdown on later frames
 * until gameState returns to 0. resetState must run before play to set the mode-dependent bars,
 * gauge and camera origin. Spawners bump projectileCount, effectCount or cursor, and
 * decrementCounter must be called with the same type to balance them.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Game {
	/**
	 * Scatters 15 particles within ±7 pixels of the enemy, each with init value i<<1 (0, 2, …,
	 * 28), then takes a life and starts a 40-frame countdown in gameState 1. When hp reaches 0,
	 * gameState becomes 2 with missionTimer 50.
	 */
	public static final void spawnExplosion(SceneObjects enemy) {
		int ex = GameCore.fixedToInt(enemy.x);
		int ey = GameCore.fixedToInt(enemy.y);
		for (int i = 0; i < 15; i++) {
			SceneObjects fx = SceneObjects.create((short) 42, ex + (Math.abs(random.nextInt()) % 15 - 7), ey +
					(Math.abs(random.nextInt()) % 15 - 7), Effects.layers[5], (short) 3, enemy.tag);
			fx.init(0, (short) 136, (short) (i << 1), (short) 0, (short) 0, (short) 0, (short) 0);
		}
		hp--;
		gameState = 1;
		stateTimer = 40;
		// Clears the bit 4 that applyPendingFlags sets when bit 2 is applied, so a lost life
		// cancels it.
		stateFlags &= ~4;
		enemy.animState = 0;
		enemy.hp = 0;
		if (hp == 0) {
			gameState = 2;
			missionTimer = 50;
		}
	}

	/**
	 * Runs once per frame while gameState is 1, counting stateTimer down from the 40 set by
	 * spawnExplosion.
	 */
	public static final void updateCountdown(SceneObjects enemy) {
		enemy.animState = 0;
		// Ten frames before the end, lifetime is refilled to its cap of 600.
		if (stateTimer == 10)
			enemy.lifetime = 600;
		stateTimer--;
		if (stateTimer == 0) {
			gameState = 0;
			switch (mode) {
			case 0:
			case 2:
				// Modes 0 and 2 put the object back at centerX + 84, originY + 142, the spot
				// resetState uses for those modes.
				enemy.x = centerX + GameCore.intToFixed(84);
				enemy.y = originY + GameCore.intToFixed(142);
				cooldownB = 4;
				break;
			default:
				break;
			}
			// With difficulty at its initial parseFixedDecimal(1, 0), this is 100 whole units; a
			// larger difficulty shortens it proportionally.
			spawnCooldown = GameCore
					.fixedToInt(GameCore.fixedDivide(GameCore.intToFixed(100), difficulty));
			return;
		}
		// Both flags are forced off on every frame of the countdown, so input held during it has
		// no effect.
		isRightPressed = false;
		credits = false;
	}

	/**
	 * Each stateFlags bit requests one effect; the block applies it, clears the bit so it applies
	 * once, and queues a message only the first time, using a matching countdown bit as a one-shot
	 * marker. The pairs are 2→2, 8→4, 16→8, 8192→1, 32→16, 64→32, 8388608→64, 4194304→128 and
	 * 16777216→256.
	 */
	public static final void applyPendingFlags(SceneObjects enemy) {
		if ((stateFlags & 2) != 0) {
			// Boost duration is ITEM_COUNT_L divided by difficulty, so with difficulty at 1 it
			// lasts 200.
			boostTimer = GameCore.fixedToInt(GameCore.fixedDivide(ITEM_COUNT_L, difficulty));
			stateFlags &= ~2;
			boostLevel = 0;
			stateFlags |= 4;
			if ((countdown & 2) == 0) {
				queueMessage(48, 2);
				countdown |= 2;
			}
		}
		if ((stateFlags & 8) != 0) {
			hp++;
			stateFlags &= ~8;
			if ((countdown & 4) == 0) {
				queueMessage(50, 2);
				countdown |= 4;
			}
		}
		if ((stateFlags & 16) != 0) {
			// When lifetime is already full, lifetimeShown is nudged from 600 to 599 so it no
			// longer equals the unchanged value.
			if (enemy.lifetime == 600 && lifetimeShown == 600)
				lifetimeShown = 599;
			// Adds 200 but caps at 600, so 500 becomes 600, not 700.
			enemy.lifetime += 200;
			if (enemy.lifetime > 600)
				enemy.lifetime = 600;
			stateFlags &= ~16;
			if ((countdown & 8) == 0) {
				queueMessage(49, 2);
				countdown |= 8;
			}
		}
		if ((stateFlags & 8192) != 0) {
			bonus2 += 3;
			stateFlags &= ~8192;
			if ((countdown & 1) == 0) {
				queueMessage(51, 2);
				countdown |= 1;
			}
		}
		if ((stateFlags & 32) != 0) {
			// Level only rises: bit 32 lifts it to at least 1, bit 64 to at least 2, and a higher
			// level is kept.
			if (level < 1)
				level = 1;
			stateFlags &= ~32;
			if ((countdown & 16) == 0) {
				queueMessage(52, 2);
				countdown |= 16;
			}
		}
		if ((stateFlags & 64) != 0) {
			if (level < 2)
				level = 2;
			stateFlags &= ~64;
			if ((countdown & 32) == 0) {
				queueMessage(52, 2);
				countdown |= 32;
			}
		}
		if ((stateFlags & 8388608) != 0) {
			// playerGauge grows by gaugeStep but never past gaugeMax, both set in resetState.
			playerGauge += gaugeStep;
			if (playerGauge > gaugeMax)
				playerGauge = gaugeMax;
			stateFlags &= ~8388608;
			if ((countdown & 64) == 0) {
				queueMessage(53, 2);
				countdown |= 64;
			}
		}
		if ((stateFlags & 4194304) != 0) {
			// asteroidX shrinks by asteroidY each time and is clamped at asteroidY2, the per-mode
			// minimum from resetState.
			asteroidX -= asteroidY;
			if (asteroidX < asteroidY2)
				asteroidX = asteroidY2;
			stateFlags &= ~4194304;
			if ((countdown & 128) == 0) {
				queueMessage(54, 2);
				countdown |= 128;
			}
		}
		if ((stateFlags & 16777216) != 0) {
			hits++;
			// This mask is the complement of 16777216, the same clear as the other branches.
			stateFlags &= 0xfeffffff;
			if ((countdown & 256) == 0) {
				queueMessage(55, 2);
				countdown |= 256;
			}
		}
	}

	/**
	 * Prepares a mode for play from the object's current position and resets gauges, counters and
	 * level. Modes 1 and 3 derive centerX/originY from the object, while 0 and 2 centre
	 * horizontally on the map.
	 */
	public static final void resetState(SceneObjects enemy) {
		switch (mode) {
		case 0:
		case 2:
			originY = enemy.y - GameCore.intToFixed(142);
			asteroidX = BAR_MAX_A;
			asteroidY2 = BAR_MIN_A;
			asteroidY = BAR_STEP_A;
			// Half the map width in pixels minus 84: e.g. 40 tiles of 16 give 320 − 84 = 236, and
			// the object is then placed at 236 + 84 = 320, the map's horizontal middle.
			initialX = TileMap.widthsInTiles[TileMap.currentBackground] * TileMap.tileSize >> 1;
			initialX -= 84;
			initialX = GameCore.intToFixed(initialX);
			centerX = initialX;
			enemy.x = centerX + GameCore.intToFixed(84);
			break;
		case 1:
			centerX = enemy.x - GameCore.intToFixed(84);
			originY = enemy.y - GameCore.intToFixed(96);
			asteroidX = BAR_MAX_B;
			asteroidY2 = BAR_MIN_B;
			asteroidY = BAR_STEP_B;
			stepCounter = 0;
			break;
		case 3:
			centerX = enemy.x - GameCore.intToFixed(84);
			originY = enemy.y - GameCore.intToFixed(142);
			asteroidX = BAR_MAX_A;
			asteroidY2 = BAR_MIN_A;
			asteroidY = BAR_STEP_A;
			cooldownA = HALF_SIZE;
			attackValue3 = 0;
			attackTimer = 0;
			break;
		default:
			break;
		}
		playerGauge = GAUGE_START;
		gaugeMax = GAUGE_MAX;
		gaugeStep = GAUGE_STEP;
		// Both origins are clamped at 0, e.g. when the map is narrower than 168 pixels or the
		// object is near the top.
		if (centerX < 0)
			centerX = 0;
		if (originY < 0)
			originY = 0;
		Hud.refresh = true;
		missionIndex = 0;
		flipState = 0;
		cooldownB = 4;
		gameState = 0;
		spawnCooldown = 0;
		level = 0;
		// Only bestScore 11 starts bonus2 at 6; every other value starts at 0.
		if (bestScore == 11)
			bonus2 = 6;
		else
			bonus2 = 0;
		extra = 0;
		hits = 0;
	}

	/**
	 * Places target at a point on the source's facing line, 15 units for source kinds 9 and 15 and
	 * 10 for others; stateFlags bit 2097152 swaps the two lengths. The source from findById is
	 * used unchecked, so id must name an existing object.
	 */
	public static final void attachToSprite(SceneObjects target, int id) {
		int offset = 0;
		SceneObjects source = SceneObjects.findById((short) id);
		switch (source.kind) {
		case 9:
		case 15:
			offset = 0;
			break;
		default:
			offset = 1;
			break;
		}
		if ((stateFlags & 2097152) != 0)
			offset ^= 1;
		switch (offset) {
		default:
			break;
		case 0:
			offset = 15;
			break;
		case 1:
			offset = 10;
			break;
		}
		// Offset is (−sin·d, cos·d) from the source angle; with angle 0 and d = 10 the target sits
		// 10 units along +y.
		target.x = source.x + GameCore.sinDegrees(source.angle) * -offset;
		target.y = source.y + GameCore.cosDegrees(source.angle) * offset;
		// A kind 9 or 15 source without flags bit 4 marks the target with flags bit 2.
		if ((source.kind == 9 || source.kind == 15) && (source.flags & 4) == 0)
			target.flags |= 2;
	}

	/**
	 * Recomputes flag 0x20 from scratch each call: cleared first, then set if the followed object
	 * has it (player for modes 0/1, object 2 for mode 3), if stateFlags bit 131072 is set, or if
	 * the tile under the object is 0. The mode parameter hides the static field of the same name.
	 */
	public static final void updateVisibility(SceneObjects enemy, int mode) {
		enemy.flags &= ~0x20;
		switch (mode) {
		default:
			break;
		case 0:
		case 1:
			if (mode == 1) {
				enemy.heading = player.heading;
			}
			if ((player.flags & 0x20) != 0) {
				enemy.flags |= 0x20;
			}
			break;
		case 3:
			SceneObjects bonus = SceneObjects.findById((short) 2);
			if (bonus != null && (bonus.flags & 0x20) != 0) {
				enemy.flags |= 0x20;
			}
			// Mode 3 also ties flag 0x80 to cooldownA: cleared while it is positive, set once it
			// reaches 0 or less.
			if (cooldownA > 0)
				enemy.flags &= ~0x80;
			else
				enemy.flags |= 0x80;
			break;
		}
		if ((stateFlags & 131072) != 0)
			enemy.flags |= 0x20;
		if (TileMap.cursorIndex != -1) {
			int tile = TileMap.getTileAt((byte) TileMap.cursorIndex, GameCore.fixedToInt(enemy.x),
					GameCore.fixedToInt(enemy.y));
			if (tile == 0)
				enemy.flags |= 0x20;
		}
	}

	/**
	 * When the object with this id exists and has flags bit 4, copies its heading and recomputes
	 * 0x20; otherwise flags bit 2 is set instead.
	 */
	public static final void checkSpriteBlocked(SceneObjects enemy, short type) {
		SceneObjects obj = SceneObjects.findById(type);
		if (obj != null && (obj.flags & 4) != 0) {
			enemy.heading = obj.heading;
			enemy.flags &= ~0x20;
			if (TileMap.cursorIndex != -1) {
				int tile = TileMap.getTileAt((byte) TileMap.cursorIndex, GameCore.fixedToInt(enemy.x),
						GameCore.fixedToInt(enemy.y));
				if (tile == 0)
					enemy.flags |= 0x20;
			}
			if (bestScore == 8 && (lastStage == 10 || lastStage == 11))
				enemy.flags |= 0x20;
			// Any linked object outside group 10 forces 0x20 regardless of the earlier checks.
			if (obj.group != 10) {
				enemy.flags |= 0x20;
				return;
			}
		} else {
			enemy.flags |= 2;
		}
	}

	/**
	 * Flag 0x20 follows the tile under the object, and flags bit 2 is set once the object with
	 * this id no longer exists.
	 */
	public static final void checkSpriteExists(SceneObjects enemy, short id) {
		enemy.flags &= ~0x20;
		if (TileMap.cursorIndex != -1) {
			int tile = TileMap.getTileAt((byte) TileMap.cursorIndex, GameCore.fixedToInt(enemy.x),
					GameCore.fixedToInt(enemy.y));
			if (tile == 0)
				enemy.flags |= 0x20;
		}
		if (SceneObjects.findById(id) == null)
			enemy.flags |= 2;
	}

	/**
	 * Mirrors the increments in spawnProjectile; type 2 is the cursor count also raised by
	 * fireMissile and fireForward. Other types change nothing.
	 */
	public static final void decrementCounter(int type) {
		switch (type) {
		default:
			break;
		case 0:
			effectCount--;
			break;
		case 1:
			projectileCount--;
			break;
		case 2:
			cursor--;
			break;
		}
	}

	/**
	 * The spawn point is pushed offsetDistance along offsetAngle from (x, y); with aim (sin,
	 * −cos), angle 0 moves toward negative y and 90 toward positive x.
	 */
	public static final void spawnProjectile(int kind, int resId, int x, int y, int direction, int offsetAngle,
			int speed, int offsetDistance, int counterType) {
		switch (counterType) {
		default:
			break;
		case 0:
			effectCount++;
			break;
		case 1:
			projectileCount++;
			break;
		case 2:
			cursor++;
			break;
		}
		// Java's % keeps the sign, so −30 stays −30 rather than becoming 330.
		int dir = direction % 360;
		int offAngle = offsetAngle % 360;
		int aimX = GameCore.sinDegrees(offAngle);
		int aimY = -GameCore.cosDegrees(offAngle);
		SceneObjects s = SceneObjects.create((short) kind, GameCore.fixedToInt(x + aimX * offsetDistance), GameCore
				.fixedToInt(y + aimY * offsetDistance), Effects.layers[5], (short) 3, (short) -1);
		// counterType is stored on the shot as well as counted here.
		s.init(0, (short) resId, (short) dir, (short) speed, (short) counterType, (short) 0,
				(short) 0);
	}

	/**
	 * Turns the enemy toward a target by at most a step each frame and fires when roughly facing
	 * it, keeping angle and reload in turnAngle and turnTimer. params is rewritten in place:
	 * params[1] becomes the turn step times difficulty times i, params[2] the reload divided by
	 * difficulty and by i, so i must be nonzero.
	 */
	public static final void steerSprite(SceneObjects enemy, int[] params, int i, boolean flag) {
		int angle = enemy.turnAngle;
		int _turn = enemy.turnTimer;
		params[1] = GameCore.fixedMultiply(GameCore.intToFixed(params[1]), difficulty);
		params[2] = GameCore.fixedToInt(GameCore.fixedDivide(GameCore
				.intToFixed(params[2]), difficulty));
		params[1] *= i;
		params[2] /= i;
		SceneObjects target = null;
		// With flag set, the target comes from SceneObjects.turnToward and may be absent;
		// otherwise it is always the player.
		if (flag) {
			enemy.angle = (short) enemy.turnAngle;
			SceneObjects.turnToward(enemy, 176, 180, 16);
			if (SceneObjects.hasTarget)
				target = SceneObjects.target;
		} else {
			target = player;
		}
		if (target != null) {
			if ((i = GameCore.atan2Degrees(target.x - enemy.x, target.y - enemy.y)) < 0)
				i += 360;
			int newAngle = GameCore.fixedToInt(GameCore.stepAngleWrapped(GameCore.intToFixed(angle), GameCore
					.intToFixed(i), params[1]));
			angle = newAngle;
			// Maps degrees to 16 headings: 100° gives 1600/360 = 4, 359° gives 15, and 360° gives
			// 16, wrapped to 0 below.
			enemy.heading = (byte) (newAngle * 16 / 360);
			if (enemy.heading == 16)
				enemy.heading = 0;
			i = Math.abs(i - angle);
			if (i > 180)
				i -= 180;
		} else {
			i = 180;
		}
		// Fires only when the reload is done, the angle difference is under 40 and fewer than 10
		// cursor shots exist; with no target the difference is 180, so it never fires.
		if (_turn == 0 && i < 40 && cursor < 10) {
			fireMissile(enemy, params[3], flag);
			_turn = params[2];
		} else if (_turn > 0)
			_turn--;
		enemy.turnAngle = angle;
		enemy.turnTimer = _turn;
	}

	/**
	 * Fires a shot from 10 units ahead along the 16-step heading, e.g. heading 4 gives 4·360/16 =
	 * 90°. The flag picks sprite 114/resource 209 instead of 27/127.
	 */
	public static final void fireMissile(SceneObjects enemy, int speed, boolean flag) {
		int a = enemy.heading * (int) 360 / 16;
		if (a > 360)
			a -= 360;
		int aimX = GameCore.sinDegrees(a);
		int aimY = -GameCore.cosDegrees(a);
		// speed is a percentage: 150 becomes 150/100 in GameCore's fixed format.
		speed = GameCore.fixedDivide(GameCore.intToFixed(speed), GameCore.intToFixed(100));
		int sprite;
		int resId;
		if (flag) {
			sprite = 114;
			resId = 209;
		} else {
			sprite = 27;
			resId = 127;
		}
		SceneObjects ammo = SceneObjects.create((short) sprite, GameCore.fixedToInt(enemy.x + aimX * 10), GameCore
				.fixedToInt(enemy.y + aimY * 10), Effects.layers[5], (short) 3, (short) -1);
		ammo.init(0, (short) resId, (short) a, (short) speed, (short) 2, (short) 0, (short) 0);
		// Each shot raises cursor, which steerSprite and rotateSprite cap at 10.
		cursor++;
	}

	/**
	 * Spins the drawn angle continuously and fires on a timer, reusing turnAngle as the reload
	 * counter rather than an angle. params is rewritten in place, scaled by difficulty and then by
	 * 5 in both speed and reload.
	 */
	public static final void rotateSprite(SceneObjects enemy, int[] params) {
		int angle = enemy.turnAngle;
		int fullTurn = GameCore.intToFixed(360);
		int i = 0;
		params[1] = GameCore.fixedMultiply(GameCore.intToFixed(params[1]), difficulty);
		params[2] = GameCore.fixedToInt(GameCore.fixedDivide(GameCore
				.intToFixed(params[2]), difficulty));
		params[1] *= 5;
		params[2] /= 5;
		enemy.spinAngle += params[1];
		// Keeps spinAngle within [0, 360) in intToFixed units after each step in either direction.
		if (enemy.spinAngle >= fullTurn)
			enemy.spinAngle -= fullTurn;
		if (enemy.spinAngle < 0)
			enemy.spinAngle += fullTurn;
		enemy.drawAngle = enemy.spinAngle;
		// Shots go along enemy.angle, not the spinning drawAngle.
		if (angle == 0 && cursor < 10) {
			fireForward(enemy, params[3]);
			angle = params[2];
		} else if (angle > 0)
			angle--;
		enemy.turnAngle = angle;
	}

	public static final void fireForward(SceneObjects enemy, int speed) {
		short a = enemy.angle;
		int aimX = GameCore.sinDegrees(a);
		int aimY = -GameCore.cosDegrees(a);
		speed = GameCore.fixedDivide(GameCore.intToFixed(speed), GameCore.intToFixed(100));
		SceneObjects ammo = SceneObjects.create((short) 27, GameCore.fixedToInt(enemy.x + aimX * 10), GameCore
				.fixedToInt(enemy.y + aimY * 10), Effects.layers[5], (short) 3, (short) -1);
		ammo.init(0, (short) 127, a, (short) speed, (short) 2, (short) 0, (short) 0);
		cursor++;
	}

	/**
	 * Scatters params[3] particles around the object offset by (params[1], params[2]), spread over
	 * coinCount by gemCount; e.g. coinCount 5 gives x offsets −2 to 2.
	 */
	public static final void spawnSparks(SceneObjects enemy, int[] params) {
		byte group = Effects.layers[5];
		int sx = GameCore.fixedToInt(enemy.x) + params[1];
		int sy = GameCore.fixedToInt(enemy.y) + params[2];
		for (int i = 0; i < params[3]; i++) {
			// Stops as soon as the effect layer has fewer than 10 free slots, so later particles
			// are dropped rather than filling it.
			int cap = GameCore.layerCapacities[group] - GameCore.layerCounts[group];
			if (cap < 10)
				return;
			SceneObjects fx = SceneObjects.create((short) 42, sx + (Math.abs(random.nextInt()) % coinCount -
					(coinCount >> 1)), sy + (Math.abs(random.nextInt()) % gemCount - (gemCount >> 1)), group,
					(short) 3, enemy.tag);
			fx.init(0, (short) 136, (short) (i << 1), (short) 0, (short) 0, (short) 0,
					(short) 0);
		}
	}

	public static final void spawnRing(SceneObjects enemy, int[] params) {
		// Nine shots spaced evenly around a full circle
		int step = GameCore.fixedDivide(GameCore.intToFixed(360), GameCore.intToFixed(9));
		int j = 0;
		int radius = GameCore.intToFixed(params[1]);
		int mx;
		int my;
		int a;
		for (int i = 0; i < 9; i++) {
			a = GameCore.fixedToInt(j);
			mx = GameCore.fixedMultiply(GameCore.sinDegrees(a), radius);
			my = GameCore.fixedMultiply(-GameCore.cosDegrees(a), radius);
			SceneObjects ammo = SceneObjects.create((short) 49, GameCore.fixedToInt(enemy.x + mx), GameCore
					.fixedToInt(enemy.y + my), Effects.layers[5], (short) 3, enemy.tag);
			// Each ring shot gets its index 0–8 as its init value.
			ammo.init(0, (short) 142, (short) i, (short) 0, (short) 0, (short) 0, (short) 0);
			j += step;
		}
	}

	/**
	 * Number of edge enemies currently counted as alive, compared with maxCount.
	 */
	private static int activeCount = 0;

	/**
	 * With flag set, spawns one enemy at a random edge of the 168×192 view unless maxCount is
	 * reached, and resets the count when i is 0; with flag clear, only decrements the count.
	 */
	public static final void spawnEdgeEnemy(boolean flag, int i, int enemyType, int maxCount) {
		if (flag && i == 0)
			activeCount = 0;
		if (flag) {
			if (activeCount < maxCount) {
				int edge = Math.abs(random.nextInt() % 4);
				int ex = 0;
				int ey = 0;
				int x = GameCore.fixedToInt(TileMap.xPosition[TileMap.currentBackground]);
				int y = GameCore.fixedToInt(TileMap.yPosition[TileMap.currentBackground]);
				// A random 0–179° spread is rotated by the edge's offset, e.g. the top edge adds
				// 90 to give 90–269°.
				int baseAngle = Math.abs(random.nextInt()) % 180;
				int margin = 0;
				int resId = 0;
				int size = 0;
				int variant = 0;
				switch (enemyType) {
				case 0:
					margin = 12;
					resId = 66;
					size = 162;
					break;
				case 1:
					margin = 20;
					resId = 69;
					size = 192;
					variant = Math.abs(random.nextInt() % 5);
					break;
				default:
					break;
				}
				// Enter from a random screen edge, heading inwards
				switch (edge) {
				default:
					break;
				case 0:
					ey = y - margin;
					ex = x + Math.abs(random.nextInt() % 168);
					baseAngle += 90;
					break;
				case 1:
					ey = y + 192 + margin;
					ex = x + Math.abs(random.nextInt() % 168);
					baseAngle += 270;
					break;
				case 2:
					ex = x - 12;
					ey = y + Math.abs(random.nextInt() % 192);
					break;
				case 3:
					ex = x + 168 + margin;
					ey = y + Math.abs(random.nextInt() % 192);
					baseAngle += 180;
					break;
				}
				int eAngle = baseAngle % 360;
				int speedIdx;
				// bestScore 19 uses parseFixedDecimal(15, 1) as the speed instead of (5, 1).
				switch (bestScore) {
				case 19:
					speedIdx = GameCore.parseFixedDecimal(15, 1);
					break;
				default:
					speedIdx = GameCore.parseFixedDecimal(5, 1);
					break;
				}
				SceneObjects enemy = SceneObjects.create((short) resId, ex, ey, Effects.layers[4], (short) 3,
						(short) -1);
				enemy.init(0, (short) size, (short) eAngle, (short) speedIdx, (short) variant, (short) 0,
						(short) 0);
				activeCount++;
			}
		} else {
			activeCount--;
		}
	}

	/**
	 * Updates hover movement, then for modes 0 and 1 releases 1–3 wisps in random directions;
	 * every call, whatever the mode, also rolls a pickup drop at the object.
	 */
	public static final void spawnBurst(SceneObjects enemy, int mode) {
		updateHover(enemy, mode);
		if (mode == 0 || mode == 1) {
			int size = Math.abs(random.nextInt()) % 3 + 1;
			int i = 0;
			for (int j = 0; j < size; j++) {
				i = Math.abs(random.nextInt()) % 360;
				int sp = GameCore.parseFixedDecimal(7, 1);
				SceneObjects whisp = SceneObjects.create((short) 69, GameCore.fixedToInt(enemy.x), GameCore
						.fixedToInt(enemy.y), Effects.layers[4], (short) 3, enemy.tag);
				whisp.init(0, (short) 192, (short) i, (short) sp, (short) (Math
						.abs(random.nextInt()) % 2 + 3), (short) 1, (short) 0);
			}
		}
		rollDrop(enemy.x, enemy.y);
	}

	/**
	 * rollDrop does nothing until loadDropTable has set this, and reset() clears it.
	 */
	private static boolean dropTableLoaded = false;

	public static final void reset() {
		dropTableLoaded = false;
	}

	private static int dropThresholdA;
	private static int dropThresholdB;
	private static int dropThresholdC;
	private static int dropThresholdD;
	private static int dropThresholdE;
	private static int dropThresholdF;
	private static int dropThresholdG;
	private static int dropThresholdH;
	private static int dropThresholdI;

	// Builds cumulative thresholds (out of 1000) from the per-pickup weights
	public static final void loadDropTable(int cursor) {
		// Weights accumulate in order A to I: weights 100, 0, 50 give thresholds 100, 0 and 150. A
		// zero weight leaves threshold 0, so its pickup is never chosen.
		int totalWeight = 0;
		short tierA = GameCore.readUnsignedShort(cursor);
		short tierB = GameCore.readUnsignedShort(cursor);
		short tierC = GameCore.readUnsignedShort(cursor);
		short tierD = GameCore.readUnsignedShort(cursor);
		short tierE = GameCore.readUnsignedShort(cursor);
		short tierF = GameCore.readUnsignedShort(cursor);
		short tierG = GameCore.readUnsignedShort(cursor);
		short tierH = GameCore.readUnsignedShort(cursor);
		short tierI = GameCore.readUnsignedShort(cursor);
		dropTableLoaded = true;
		if (tierA > 0)
			dropThresholdA = totalWeight += tierA;
		else
			dropThresholdA = 0;
		if (tierB > 0)
			dropThresholdB = totalWeight += tierB;
		else
			dropThresholdB = 0;
		if (tierC > 0)
			dropThresholdC = totalWeight += tierC;
		else
			dropThresholdC = 0;
		if (tierD > 0)
			dropThresholdD = totalWeight += tierD;
		else
			dropThresholdD = 0;
		if (tierE > 0)
			dropThresholdE = totalWeight += tierE;
		else
			dropThresholdE = 0;
		if (tierF > 0)
			dropThresholdF = totalWeight += tierF;
		else
			dropThresholdF = 0;
		if (tierG > 0)
			dropThresholdG = totalWeight += tierG;
		else
			dropThresholdG = 0;
		if (tierH > 0)
			dropThresholdH = totalWeight += tierH;
		else
			dropThresholdH = 0;
		if (tierI > 0)
			dropThresholdI = totalWeight += tierI;
		else
			dropThresholdI = 0;
	}

	public static final void rollDrop(int x, int y) {
		if (!dropTableLoaded)
			return;
		// Rolls 0–999 and takes the first tier whose cumulative threshold exceeds it: with
		// 100/0/150, roll 120 skips A and B and picks C. Rolls at or above the last threshold
		// spawn nothing.
		int roll = Math.abs(random.nextInt() % 1000);
		int kind = -1;
		int _part = 3;
		int stateBit = 0;
		if (roll < dropThresholdA) {
			kind = 107;
			stateBit = 8192;
		} else if (roll < dropThresholdB) {
			kind = 102;
			stateBit = 2;
		} else if (roll < dropThresholdC) {
			kind = 103;
			stateBit = 8;
		} else if (roll < dropThresholdD) {
			kind = 104;
			stateBit = 16;
		} else if (roll < dropThresholdE) {
			kind = 105;
			stateBit = 32;
		} else if (roll < dropThresholdF) {
			kind = 106;
			stateBit = 64;
		} else if (roll < dropThresholdG) {
			kind = 108;
			stateBit = 8388608;
		} else if (roll < dropThresholdH) {
			kind = 109;
			stateBit = 4194304;
			// Only the 4194304 pickup uses count 1; all others use 3.
			_part = 1;
		} else if (roll < dropThresholdI) {
			kind = 110;
			stateBit = 16777216;
		}
		if (kind != -1)
			spawnPickup(x, y, (short) kind, (short) _part, stateBit);
	}

	/**
	 * Spawns a pickup carrying its kind, count and the bit index of the stateFlags bit it
	 * requests.
	 */
	public static final void spawnPickup(int x, int y, short kind, short count, int stateBit) {
		SceneObjects pickup = SceneObjects.create((short) 101, GameCore.fixedToInt(x), GameCore
				.fixedToInt(y), Effects.layers[4], (short) 3, (short) -1);
		// Index of the highest set bit of stateBit
		int mask = -1;
		// 8192 gives 13, 2 gives 1, 16777216 gives 24; a stateBit of 0 leaves −1.
		while (stateBit != 0) {
			stateBit >>= 1;
			mask++;
		}
		pickup.init(0, (short) 206, (short) 1, (short) 0, kind, count, (short) mask);
	}

	/**
	 * From timer 80 downwards, flag 0x20 blinks on a 14-frame cycle: set when frameCounter % 14 is
	 * 8–13, cleared for 0–7. Above 80 the flags are left unchanged.
	 */
	public static final void checkSpriteTimer(SceneObjects enemy, short timer) {
		if (timer > 80) {
			return;
		}
		int param = 14;
		if (frameCounter % param > 7)
			enemy.flags |= 0x20;
		else
			enemy.flags &= ~0x20;
	}

	public static int bestScore = 0;
	public static int hp;
	public static long durationMs = 0;
	public static boolean GameScreen_active = false;
	public static int projectileCount = 0;
	public static int effectCount = 0;
	/**
	 * Count of shots raised by fireMissile, fireForward and counter type 2; new aimed shots need
	 * it below 10.
	 */
	public static int cursor = 0;
	/**
	 * Scale factor used by steering, rotation, boost and spawn timing; larger values turn faster
	 * and shorten reloads and timers.
	 */
	public static int difficulty = GameCore.parseFixedDecimal(1, 0);
	public static final int BASE_SIZE = GameCore.intToFixed(25);
	public static int bannerLast = 0;
	/**
	 * Bit set of pending pickup effects and modes, cleared by applyPendingFlags or spawnExplosion.
	 */
	public static int stateFlags = 0;
	/**
	 * One-shot bits recording which pickup messages have already been queued.
	 */
	public static int countdown = 0;
	public static boolean paused = false;
	public static Random random = null;
	public static int frameCounter = 0;
	public static SceneObjects player = null;
	public static Graphics screenGraphics = null;
	public static boolean dirty = false;
	public static int lifetimeShown;
	public static final int BAR_MAX_A = GameCore.intToFixed(14);
	public static final int BAR_MIN_A = GameCore.intToFixed(8);
	public static final int BAR_STEP_A = GameCore.parseFixedDecimal(15, 1);
	public static final int BAR_MAX_B = GameCore.intToFixed(10);
	public static final int BAR_MIN_B = GameCore.intToFixed(7);
	public static final int BAR_STEP_B = GameCore.parseFixedDecimal(15, 1);
	public static final int GAUGE_START = GameCore.intToFixed(7);
	public static final int GAUGE_MAX = GameCore.intToFixed(11);
	public static final int GAUGE_STEP = GameCore.parseFixedDecimal(15, 1);
	public static final int ITEM_COUNT_L = GameCore.intToFixed(200);
	public static int centerX = 0;
	public static int originY = 0;
	public static int missionIndex = 0;
	public static int flipState;
	public static int asteroidX;
	public static int asteroidY2;
	public static int asteroidY;
	public static int playerGauge;
	public static int gaugeMax;
	public static int gaugeStep;
	/**
	 * Selects the layout used by resetState and updateCountdown: 0 and 2 share one, 1 and 3
	 * differ.
	 */
	public static byte mode = 0;
	public static int initialX;
	public static int cooldownA;
	public static int attackValue3;
	public static int stepCounter;
	public static int attackTimer;
	public static int cooldownB;
	public static int gameState = 0;
	/**
	 * Counts down from 40 during gameState 1.
	 */
	public static int stateTimer;
	public static int spawnCooldown;
	public static int missionTimer = 0;
	public static int boostTimer;
	public static int boostLevel;
	public static int level;
	public static int bonus2;
	public static int extra;
	public static int hits;
	public static boolean credits = false;
	public static boolean isRightPressed = false;
	public static final int HALF_SIZE = GameCore.parseFixedDecimal(20, 1);
	public static int coinCount;
	public static int gemCount;
	public static boolean[] flagTable = null;
	/**
	 * Read by checkSpriteBlocked with bestScore 8, where values 10 and 11 force flag 0x20.
	 */
	private static int lastStage;
}
