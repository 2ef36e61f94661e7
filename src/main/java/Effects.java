/**
 * Effects: the level's behaviour scripts. A level file registers each script by name ('S': the
 * name of a pack resource holding it) under an id. The level itself ('T') and sprites create
 * running copies of a script in slots, which are updated once a frame and then released.
 */
public final class Effects {
	
	private static final int MAX_SCRIPTS = 32;
	private static final int MAX_SLOTS = 127;
	// Draw layer (queue id) for each spawn role; the game spawns with layers[role].
	public static byte[] layers = {0, 1, 2, 3, 4, 5, 6, 7};
	private static int scriptCount;
	private static short[] scriptIds;
	private static byte[][] scripts;
	private static byte[] slotScripts;
	private static short[] slotPcs;
	private static short[] slotLoops;
	private static short[] slotWaits;
	private static short[][] shortParams;
	private static byte[][] byteParams;
	private static byte[] code;
	private static int cursor;
	
	/**
	 * Empties the script set and every slot before a level loads. A slot is free while its script
	 * index is -1.
	 */
	public static final void reset() {
		Effects.scriptCount = 0;
		Effects.scriptIds = new short[MAX_SCRIPTS];
		Effects.scripts = new byte[MAX_SCRIPTS][];
		Effects.slotScripts = new byte[MAX_SLOTS];
		Effects.slotPcs = new short[MAX_SLOTS];
		Effects.slotLoops = new short[MAX_SLOTS];
		Effects.slotWaits = new short[MAX_SLOTS];
		Effects.shortParams = new short[MAX_SLOTS][8];
		Effects.byteParams = new byte[MAX_SLOTS][4];
		for (int i = 0; i < MAX_SLOTS; ++i) {
			Effects.slotScripts[i] = -1;
		}
	}
	
	public static final void release() {
		Effects.scriptCount = 0;
		Effects.scriptIds = null;
		Effects.scripts = null;
		Effects.slotScripts = null;
		Effects.slotPcs = null;
		Effects.slotLoops = null;
		Effects.slotWaits = null;
		Effects.shortParams = null;
		Effects.byteParams = null;
		Effects.code = null;
	}
	
	/**
	 * Loads the script in pack resource name as script id. A later register of the same id
	 * replaces it.
	 */
	public static final void register(final String name, final short id) {
		int i = 0;
		while (i < Effects.scriptCount && Effects.scriptIds[i] != id) {
			++i;
		}
		if (i == MAX_SCRIPTS) {
			return;
		}
		Effects.scriptIds[i] = id;
		Effects.scripts[i] = GameCore.readResource(name);
		if (i == Effects.scriptCount) {
			++Effects.scriptCount;
		}
	}
	
	/**
	 * Starts script id in a free slot. params (up to 5, or null for the level script) are kept as
	 * the slot's short values. Returns the slot, or -1 when the id is not registered or no slot is
	 * free.
	 */
	public static final byte create(final short id, final short[] params) {
		int i = 0;
		while (i < Effects.scriptCount && (Effects.scriptIds[i] != id || Effects.scripts[i] == null)) {
			++i;
		}
		if (i == Effects.scriptCount) {
			return -1;
		}
		for (int slot = 0; slot < MAX_SLOTS; ++slot) {
			if (Effects.slotScripts[slot] == -1) {
				Effects.slotScripts[slot] = (byte)i;
				Effects.slotPcs[slot] = 0;
				Effects.slotWaits[slot] = 0;
				for (int j = 0; j < 8; ++j) {
					Effects.shortParams[slot][j] = (short)((params != null && j < params.length) ? params[j] : 0);
				}
				for (int k = 0; k < 4; ++k) {
					Effects.byteParams[slot][k] = 0;
				}
				return (byte)slot;
			}
		}
		return -1;
	}
	
	public static final void release(final byte slot) {
		if (Effects.slotScripts != null && slot >= 0) {
			Effects.slotScripts[slot] = -1;
		}
	}
	
	public static final void setByteParam(final byte slot, final int index, final byte value) {
		if (Effects.slotScripts != null && slot >= 0) {
			Effects.byteParams[slot][index] = value;
		}
	}
	
	public static final void setShortParam(final byte slot, final int index, final short value) {
		if (Effects.slotScripts != null && slot >= 0) {
			Effects.shortParams[slot][index] = value;
		}
	}
	
	private static final short readValue() {
		final short n = (short)((Effects.code[Effects.cursor] & 0xFF) | (Effects.code[Effects.cursor + 1] << 8));
		Effects.cursor += 2;
		// 0x7FF0 + i stands for the slot's short param i; 0x7FF8 for the running sprite's id.
		if (n >= 0x7FF0 && n <= 0x7FF7) {
			return Effects.shortParams[Effects.running][n & 7];
		}
		if (n == 0x7FF8) {
			return Effects.sprite.id;
		}
		return n;
	}
	
	/**
	 * Whether a 'Q' condition holds for the running sprite: 0 destroyed (health 0), 1 below the
	 * bottom of the view, 2 timer run out, 3 animation ended, 4 Game.updateChase parked it
	 * (aiState 2: back home out of view), 5 the curve path set by 'J' 34 is flown to its end.
	 */
	private static final boolean holds(final int condition) {
		switch (condition) {
			case 0:
				return Effects.sprite.health <= 0;
			case 1:
				return GameCore.fixedToInt(Effects.sprite.y - TileMap.layerY[TileMap.selectedIndex]) > 212;
			case 2:
				return Effects.sprite.timer <= 0;
			case 3:
				return Effects.sprite.animMode == 0;
			case 4:
				return Effects.sprite.aiState == 2;
			default:
				return Effects.sprite.isFinished();
		}
	}
	
	/**
	 * The routines a script reaches through 'J'; args holds the routine number and its five
	 * values.
	 */
	private static final void callRoutine(final int[] args) {
		final Sprite s = Effects.sprite;
		switch (args[0]) {
			case 0:
				Game.updateTarget(s, args[1]);
				break;
			case 1:
				Game.setTarget((byte)args[1], (short)args[2], args[3], args[4]);
				break;
			case 2:
				Game.spawnEdgeEnemy(args[1] != 0, args[2], args[3], args[4]);
				break;
			case 3:
				Game.updateWander(s, args[1], args[2]);
				break;
			case 4:
				Game.interpolate(s, args[1], args[2]);
				break;
			case 5:
				Game.updateShooter(s, args[1]);
				break;
			case 6:
				Game.updateSpawner(s, args[1], args[2], args[3]);
				break;
			case 7:
				Game.updateTargets(args[1], args[2]);
				break;
			case 8:
				Game.updateStages(args[1]);
				break;
			case 9:
				Game.updateSpawnTimer(args[1]);
				break;
			case 10:
				Game.applyHit(s, args[1], args[2]);
				break;
			case 11:
				Game.refreshSlots(args[1]);
				break;
			case 12:
				Game.spawnBurst(s, args[1]);
				break;
			case 13:
				Game.spawnPickup(s.x, s.y, (short)args[1], (short)args[2], 1 << args[3]);
				break;
			case 14:
				Game.adjustBonus(args[1]);
				break;
			case 15:
				// args serves as the params array: turn step, reload and shot speed in 1..3.
				Game.steerSprite(s, args, args[4], args[5] != 0);
				break;
			case 16:
				Game.rotateSprite(s, args);
				break;
			case 17:
				Game.spawnRing(s, args);
				break;
			case 18:
				// The spread, width by height, that spawnSparks scatters over.
				Game.coinCount = args[4];
				Game.gemCount = args[5];
				Game.spawnSparks(s, args);
				break;
			case 19:
				Game.shoot(s, args[1]);
				break;
			case 20:
				Game.steerTowardTarget(s);
				break;
			case 21:
				Game.randomizeHeading(s, args[1]);
				break;
			case 22:
				Game.wobblePosition(s);
				break;
			case 23:
				Game.moveSprite(s, args[1], args[2], args[3]);
				break;
			case 24:
				Game.updateSwarm(s, args[1]);
				break;
			case 25:
				Game.addSlotIds((short)args[1], (short)args[2], (short)args[3], (short)args[4]);
				break;
			case 26:
				Game.removeSlotAndDrop(s);
				break;
			case 27:
				Game.attachToSprite(s, args[1]);
				break;
			case 28:
				Game.linkSprite(s, args[1]);
				break;
			case 29:
				Game.checkSpriteBlocked(s, (short)args[1]);
				break;
			case 30:
				Game.checkSpriteExists(s, (short)args[1]);
				break;
			case 31:
				Game.updateVisibility(s, args[1]);
				break;
			case 32:
				Game.updateTrackedTarget();
				break;
			case 33:
				Game.clearBoardFlags();
				break;
			case 34:
				s.setCurve(args[1], (byte)args[2]);
				break;
			case 35:
				s.advance(args[1], args[2]);
				break;
			case 36:
				s.removeByType((short)args[1]);
				break;
			case 37:
				TileMap.setOffset((byte)args[1], args[2], args[3]);
				break;
			case 38:
				TileMap.setSpeed((byte)args[1], args[2], args[3]);
				break;
			case 39:
				TileMap.selectLayer((byte)args[1]);
				break;
			case 40:
				GameCore.markLayerItem((byte)args[1], (byte)args[2]);
				break;
			default:
				break;
		}
	}
	
	private static byte running;
	private static Sprite sprite;
	
	/**
	 * Runs one frame of the script in slot for sprite (null for the level script). Ops are one
	 * letter followed by 2-byte little-endian values (removed means state bit 0x2, which
	 * Sprite.updateAll acts on after the script):
	 * P type x y role target effect param spawns a sprite (relative to the running sprite) with
	 * that effect, param being its short param 0; H health; N key mode delay repeat starts an
	 * animation; C left top width height mask flags damage sets the collision box, the categories it tests (mask; flags bit 2 tests, bit 4
	 * takes damage) and the damage it deals; M angle speed turn sets heading and speed; V dx dy
	 * moves by dx, dy times the speed factor; W behaviour shotSpeed reload radius turn speed sets
	 * the enemy fields of Game.updateAim with home here; I id sets groupId; T frames sets timer;
	 * B counts timer down, blinking through Game.checkSpriteTimer; K takes this frame's hits off
	 * health; G bit: once the player touches it, sets stateFlags bit and is removed; O counter: a
	 * shot that hit or left the view is removed and Game.decrementCounter(counter) runs; U runs
	 * the player's frame (Game.updateVehicle); J routine a b c d e calls a routine (callRoutine); Z bits
	 * sets stateFlags bits; Q condition length runs the next length bytes only while the condition
	 * holds; R points flags: destroyed, counted (Game.tickCountdownOnEvent, Game.recordHit), scored
	 * with a floating label, sets stateFlags bits, removed; L removed; F marks the frame loop and Y
	 * continues from it on the next frame; D frames waits; E or any other letter ends the script.
	 */
	public static final void update(final byte slot, final Sprite sprite) {
		if (slot < 0 || Effects.slotScripts == null || Effects.slotScripts[slot] == -1 || Effects.slotPcs[slot] < 0) {
			return;
		}
		Effects.code = Effects.scripts[Effects.slotScripts[slot]];
		Effects.cursor = Effects.slotPcs[slot];
		Effects.running = slot;
		Effects.sprite = sprite;
		while (Effects.cursor < Effects.code.length) {
			switch (Effects.code[Effects.cursor++]) {
				case 'B':
					--sprite.timer;
					Game.checkSpriteTimer(sprite, (short)sprite.timer);
					break;
				case 'C':
					sprite.setFrameBoxes((short)0, (byte)readValue(), (byte)readValue(), (byte)readValue(), (byte)readValue());
					sprite.boxCount = 1;
					sprite.collideMask = readValue();
					sprite.collideFlags = (byte)readValue();
					sprite.hitDamage = readValue();
					break;
				case 'D':
				{
					final short frames = readValue();
					if (Effects.slotWaits[slot] == 0) {
						Effects.slotWaits[slot] = frames;
					} else if (--Effects.slotWaits[slot] == 0) {
						break;
					}
					Effects.slotPcs[slot] = (short)(Effects.cursor - 3);
					return;
				}
				case 'F':
					Effects.slotLoops[slot] = (short)Effects.cursor;
					break;
				case 'G':
				{
					final short bit = readValue();
					if ((sprite.state & 0x8) != 0 && sprite.hitType == 0) {
						Game.stateFlags |= 1 << bit;
						sprite.state |= 0x2;
						return;
					}
					break;
				}
				case 'H':
				{
					final short health = readValue();
					if (sprite != null) {
						sprite.health = health;
					}
					break;
				}
				case 'I':
					sprite.groupId = readValue();
					break;
				case 'J':
				{
					final int[] args = new int[6];
					for (int i = 0; i < 6; ++i) {
						args[i] = readValue();
					}
					callRoutine(args);
					break;
				}
				case 'K':
					if ((sprite.state & 0x8) != 0 && (sprite.collideFlags & 0x4) != 0) {
						sprite.health -= sprite.damageTaken;
						if (sprite.health < 0) {
							sprite.health = 0;
						}
					}
					break;
				case 'L':
					sprite.state |= 0x2;
					return;
				case 'M':
					sprite.angle = sprite.targetAngle = GameCore.intToFixed(readValue());
					sprite.speed = sprite.targetSpeed = readValue();
					sprite.turnSpeed = readValue();
					break;
				case 'N':
				{
					final short key = readValue();
					final byte mode = (byte)readValue();
					final byte delay = (byte)readValue();
					final short repeat = readValue();
					if (sprite != null) {
						sprite.setAnimation(key, mode, delay, repeat, true);
					}
					break;
				}
				case 'O':
				{
					final short counter = readValue();
					if ((sprite.state & 0x8) != 0 || (sprite.state & 0x4) == 0) {
						Game.decrementCounter(counter);
						sprite.state |= 0x2;
						return;
					}
					break;
				}
				case 'P':
				{
					final short type = readValue();
					int x = readValue();
					int y = readValue();
					final int role = readValue();
					final short target = readValue();
					final short effect = readValue();
					final short[] params = {readValue()};
					short owner = -1;
					if (sprite != null) {
						// A sprite spawns relative to itself, and the new sprite becomes its child.
						x += GameCore.fixedToInt(sprite.x);
						y += GameCore.fixedToInt(sprite.y);
						owner = sprite.uid;
					}
					Sprite.spawn(type, x, y, Effects.layers[role & 0x7], target, owner).setEffect(0, effect, params);
					break;
				}
				case 'Q':
				{
					final short condition = readValue();
					final short length = readValue();
					if (!holds(condition)) {
						Effects.cursor += length;
					}
					break;
				}
				case 'R':
				{
					final short points = readValue();
					Game.stateFlags |= readValue() & 0xFFFF;
					Game.tickCountdownOnEvent(sprite);
					Game.recordHit(sprite.type);
					Game.totalScore += points;
					// The floating label starts at the sprite and drifts off in a random direction.
					final int angle = Math.abs(Game.random.nextInt()) % 360;
					Game.burstIndex = Game.frameCounter;
					Game.dragIndex = points;
					Game.bonusTextX = sprite.x;
					Game.bonusStep = sprite.y;
					Game.lastAngle = GameCore.sinDegrees(angle) * 250;
					Game.releaseIndex = -GameCore.cosDegrees(angle) * 250;
					sprite.state |= 0x2;
					return;
				}
				case 'T':
					sprite.timer = readValue();
					break;
				case 'U':
					Game.updateVehicle(sprite);
					break;
				case 'V':
					sprite.x += GameCore.fixedMultiply(readValue(), Game.difficulty);
					sprite.y += GameCore.fixedMultiply(readValue(), Game.difficulty);
					break;
				case 'W':
					sprite.behavior = (byte)readValue();
					sprite.behaviorArg = readValue();
					sprite.cooldown = readValue();
					sprite.radius = GameCore.intToFixed(readValue());
					sprite.defaultMode = readValue();
					sprite.defaultSpeed = readValue();
					sprite.originX = sprite.x;
					sprite.originY = sprite.y;
					sprite.aiState = 0;
					break;
				case 'Y':
					Effects.slotPcs[slot] = Effects.slotLoops[slot];
					return;
				case 'Z':
					Game.stateFlags |= readValue() & 0xFFFF;
					break;
				default:
					// 'E' and any unknown op end the script; the slot stays taken until released.
					Effects.slotPcs[slot] = -1;
					return;
			}
		}
		Effects.slotPcs[slot] = -1;
	}
}
