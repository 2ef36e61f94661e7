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
		return n;
	}
	
	/**
	 * Runs one frame of the script in slot for sprite (null for the level script). Ops are one
	 * letter followed by 2-byte little-endian values: P type x y role target effect spawns a sprite
	 * (relative to the running sprite) with that effect, H health sets the sprite's health, N key
	 * mode delay repeat starts an animation, U runs the player's frame (Game.updateVehicle) and stays on U for the next frame,
	 * and E or any other letter ends the script.
	 */
	public static final void update(final byte slot, final Sprite sprite) {
		if (slot < 0 || Effects.slotScripts == null || Effects.slotScripts[slot] == -1 || Effects.slotPcs[slot] < 0) {
			return;
		}
		Effects.code = Effects.scripts[Effects.slotScripts[slot]];
		Effects.cursor = Effects.slotPcs[slot];
		while (Effects.cursor < Effects.code.length) {
			switch (Effects.code[Effects.cursor++]) {
				case 'H':
				{
					final short health = readValue();
					if (sprite != null) {
						sprite.health = health;
					}
					break;
				}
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
				case 'P':
				{
					final short type = readValue();
					int x = readValue();
					int y = readValue();
					final int role = readValue();
					final short target = readValue();
					final short effect = readValue();
					short owner = -1;
					if (sprite != null) {
						// A sprite spawns relative to itself, and the new sprite becomes its child.
						x += GameCore.fixedToInt(sprite.x);
						y += GameCore.fixedToInt(sprite.y);
						owner = sprite.uid;
					}
					Sprite.spawn(type, x, y, Effects.layers[role & 0x7], target, owner).setEffect(0, effect, null);
					break;
				}
				case 'U':
					if (sprite != null) {
						Game.updateVehicle(sprite);
					}
					Effects.slotPcs[slot] = (short)(Effects.cursor - 1);
					return;
				default:
					// 'E' and any unknown op end the script; the slot stays taken until released.
					Effects.slotPcs[slot] = -1;
					return;
			}
		}
		Effects.slotPcs[slot] = -1;
	}
}
