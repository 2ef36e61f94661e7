/**
 * Effects: the level's effect and script sets. A level file registers each script by name ('S':
 * the name of a pack resource holding its bytecode) under an id. Sprites and the level itself ('T')
 * create running copies of a script in slots, which are updated once a frame and then released.
 */
public final class Effects {
	
	private static final int MAX_SCRIPTS = 32;
	private static final int MAX_SLOTS = 127;
	// An operand of VAR_BASE + v reads short variable v of the running slot instead of a constant.
	private static final int VAR_BASE = 32760;
	// Ops run per update before a script that never waits is cut off until the next frame.
	private static final int MAX_STEPS = 32;
	// Draw layer (queue id) for each spawn role; the game spawns with layers[role].
	public static byte[] layers = {0, 1, 2, 3, 4, 5, 6, 7};
	private static int scriptCount;
	private static short[] scriptIds;
	private static byte[][] scripts;
	private static byte[] slotScripts;
	private static short[] slotPcs;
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
		Effects.slotWaits = new short[MAX_SLOTS];
		Effects.shortParams = new short[MAX_SLOTS][8];
		Effects.byteParams = new byte[MAX_SLOTS][4];
		for (int i = 0; i < MAX_SLOTS; ++i) {
			Effects.slotScripts[i] = -1;
		}
		for (int j = 0; j < 8; ++j) {
			Effects.layers[j] = (byte)j;
		}
	}
	
	public static final void release() {
		Effects.scriptCount = 0;
		Effects.scriptIds = null;
		Effects.scripts = null;
		Effects.slotScripts = null;
		Effects.slotPcs = null;
		Effects.slotWaits = null;
		Effects.shortParams = null;
		Effects.byteParams = null;
		Effects.code = null;
	}
	
	/**
	 * Loads the bytecode in pack resource name as script id. A later register of the same id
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
	 * Starts script id in a free slot. params (up to 5, or null for the level script) become short
	 * variables 0.. of the slot. Returns the slot, or -1 when the id is not registered or no slot is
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
	
	private static final int readValue(final byte slot) {
		final int n = (short)((Effects.code[Effects.cursor] & 0xFF) | (Effects.code[Effects.cursor + 1] << 8));
		Effects.cursor += 2;
		if (n >= VAR_BASE) {
			return Effects.shortParams[slot][n - VAR_BASE];
		}
		return n;
	}
	
	private static final int readIndex() {
		return Effects.code[Effects.cursor++] & 0x7;
	}
	
	/**
	 * Runs one frame of the script in slot for sprite (null for the level script, which skips the
	 * sprite ops). Ops are one letter followed by 1-byte indexes and 2-byte little-endian values:
	 * W n wait n frames, Z wait for the animation to stop, J a jump, L v a loop while --var v > 0,
	 * I b a jump if byte b != 0, S v k / A v k / Q v k set, add or randomise (0..k-1) var v,
	 * B b k set byte b, M angle speed set heading and speed, V dx dy move, N key mode delay repeat
	 * animate, F bits set sprite state bits, P type dx dy role target effect p0 p1 p2 spawn,
	 * Y role queue set layers[role], X remove the sprite, E end.
	 */
	public static final void update(final byte slot, final Sprite sprite) {
		if (slot < 0 || Effects.slotScripts == null || Effects.slotScripts[slot] == -1 || Effects.slotPcs[slot] < 0) {
			return;
		}
		if (Effects.slotWaits[slot] > 0) {
			--Effects.slotWaits[slot];
			return;
		}
		Effects.code = Effects.scripts[Effects.slotScripts[slot]];
		Effects.cursor = Effects.slotPcs[slot];
		for (int steps = 0; steps < MAX_STEPS && Effects.cursor >= 0 && Effects.cursor < Effects.code.length; ++steps) {
			final int op = Effects.cursor;
			switch (Effects.code[Effects.cursor++]) {
				case 'A':
				{
					final int v = readIndex();
					Effects.shortParams[slot][v] += readValue(slot);
					break;
				}
				case 'B':
				{
					final int b = readIndex();
					Effects.byteParams[slot][b & 0x3] = (byte)readValue(slot);
					break;
				}
				case 'F':
				{
					final int bits = readValue(slot);
					if (sprite != null) {
						sprite.state |= bits;
					}
					break;
				}
				case 'I':
				{
					final int b = readIndex();
					final int a = readValue(slot);
					if (Effects.byteParams[slot][b & 0x3] != 0) {
						Effects.cursor = a;
					}
					break;
				}
				case 'J':
					Effects.cursor = readValue(slot);
					break;
				case 'L':
				{
					final int v = readIndex();
					final int a = readValue(slot);
					if (--Effects.shortParams[slot][v] > 0) {
						Effects.cursor = a;
					}
					break;
				}
				case 'M':
				{
					final int angle = GameCore.intToFixed(readValue(slot));
					final int speed = readValue(slot);
					if (sprite != null) {
						sprite.angle = angle;
						sprite.turnRate = angle;
						sprite.speed = speed;
						sprite.targetSpeed = speed;
					}
					break;
				}
				case 'N':
				{
					final short key = (short)readValue(slot);
					final byte mode = (byte)readValue(slot);
					final byte delay = (byte)readValue(slot);
					final short repeat = (short)readValue(slot);
					if (sprite != null) {
						sprite.setAnimation(key, mode, delay, repeat, true);
					}
					break;
				}
				case 'P':
				{
					final short type = (short)readValue(slot);
					int x = readValue(slot);
					int y = readValue(slot);
					final int role = readValue(slot);
					final short target = (short)readValue(slot);
					final short effect = (short)readValue(slot);
					final short p0 = (short)readValue(slot);
					final short p1 = (short)readValue(slot);
					final short p2 = (short)readValue(slot);
					short owner = -1;
					if (sprite != null) {
						// A sprite spawns relative to itself, and the new sprite becomes its child.
						x += GameCore.fixedToInt(sprite.x);
						y += GameCore.fixedToInt(sprite.y);
						owner = sprite.uid;
					}
					Sprite.spawn(type, x, y, Effects.layers[role & 0x7], target, owner).setEffectPoints(0, effect, p0, p1, p2, (short)0, (short)0);
					break;
				}
				case 'Q':
				{
					final int v = readIndex();
					final int k = readValue(slot);
					Effects.shortParams[slot][v] = (short)((k > 0) ? Math.abs(Game.random.nextInt() % k) : 0);
					break;
				}
				case 'S':
				{
					final int v = readIndex();
					Effects.shortParams[slot][v] = (short)readValue(slot);
					break;
				}
				case 'V':
				{
					final int dx = readValue(slot);
					final int dy = readValue(slot);
					if (sprite != null) {
						sprite.x += GameCore.fixedMultiply(dx, Game.difficulty);
						sprite.y += GameCore.fixedMultiply(dy, Game.difficulty);
					}
					break;
				}
				case 'W':
					Effects.slotWaits[slot] = (short)readValue(slot);
					Effects.slotPcs[slot] = (short)Effects.cursor;
					return;
				case 'X':
					if (sprite != null) {
						// Bit 0x2 removes the sprite at the end of its update, which releases this slot.
						sprite.state |= 0x2;
					}
					Effects.slotPcs[slot] = -1;
					return;
				case 'Y':
				{
					final int role = readIndex();
					Effects.layers[role] = (byte)readValue(slot);
					break;
				}
				case 'Z':
					if (sprite != null && sprite.animMode != 0) {
						Effects.slotPcs[slot] = (short)op;
						return;
					}
					break;
				default:
					// 'E' and any unknown op stop the script; the slot stays taken until released.
					Effects.slotPcs[slot] = -1;
					return;
			}
		}
		Effects.slotPcs[slot] = (short)Effects.cursor;
	}
}
