/*
 * Loads and serves the game's shared data: texts, the font, images with per-frame region bytes,
 * sound players, level scripts, sprite tables and saved settings, plus 8.8 fixed-point maths and
 * table-based trigonometry. Named resources are found in a header index and stitched together from
 * /resN.bin chunk files by loadResource; parsers then walk those bytes through one of four cursor
 * slots opened by openReadBuffer. preload must run before loadGame, because loadGame wraps texts
 * with the font, and loadGame must run before loadLevel, which needs the cursor slots, resource
 * index and image slots it creates. unloadLevel and unloadGame drop these references again. All
 * state sits in static fields, many of them public and read or written directly by other classes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCore {
	
	/**
	 * Number of rows actually filled in the entry tables by loadSpriteTable; the arrays are sized
	 * to the requested id count, so rows at or past entryCount stay null.
	 */
	private static short entryCount;
	private static short[] entryIds;
	private static byte[] entryKeyCounts;
	/**
	 * Per row, the keys of that id; entryNames, entrySlots, entryDelays, entryFrameCounts and
	 * entryFrames run parallel to it and are indexed as [row][key position].
	 */
	private static short[][] entryKeys;
	private static String[][] entryNames;
	/**
	 * Image slot bound to each key, or -1 while no loaded image carries the key's name; assignSlot
	 * sets it and clearSlot puts it back to -1.
	 */
	private static short[][] entrySlots;
	private static byte[][] entryDelays;
	private static byte[][] entryFrameCounts;
	/**
	 * Per key, a list of frame numbers; selectFrame multiplies a frame number by 7 to find that
	 * frame's bytes in the bound image's imageFrameData.
	 */
	private static byte[][][] entryFrames;
	/**
	 * Output fields: selectFrame, selectDirection and loadAttributes store their results here
	 * instead of returning them, so callers read these right after the call.
	 */
	public static short currentSlot;
	public static byte regionX;
	public static byte regionY;
	public static byte regionW;
	public static byte regionH;
	public static byte anchorX;
	public static byte anchorY;
	public static byte animDelay;
	public static byte animFrameCount;
	public static short bestAngle;
	public static byte bestAngleIndex;
	/**
	 * Sixteen directions in whole degrees, roughly 22.5 apart; byte 6 of each 7-byte frame record
	 * indexes this table.
	 */
	private static short[] directionAngles;
	/**
	 * Thirty-two image slots with parallel arrays; a slot counts as free when images[slot] is
	 * null. Bit 0 of imageFlags keeps a slot from being unloaded, and loadImage tags its slots
	 * with 2 so unloadLevel can drop them together.
	 */
	public static Image[] images;
	public static byte[] imageFlags;
	public static String[] imageKeys;
	public static byte[] imageVariants;
	public static byte[][] imageFrameData;
	/**
	 * Slot holding the mirrored copy of each image, or -1 when there is none; copies point back to
	 * nothing, which keeps unloadImage from recursing further.
	 */
	public static byte[] imageFlipIds;
	/**
	 * Eight draw layers with capacities read by initLayers; each entry is an id byte plus a flag
	 * byte, where bit 0 marks a world object and bit 1 a marked object.
	 */
	private static byte[][] layerItems;
	private static byte[][] layerFlags;
	public static byte[] layerCounts;
	public static byte[] layerCapacities;
	/**
	 * Count of markLayerItem hits since initLayers; drawLayers compares its running count against
	 * this to tell the last marked object.
	 */
	private static byte markedCount;
	/**
	 * Four cursors over byte arrays: readBuffers[i] holds the data, readPositions[i] the next byte
	 * to read, and bit i of openReadMask is set while cursor i is in use.
	 */
	public static int[] readPositions;
	public static byte[][] readBuffers;
	public static int openReadMask;
	/**
	 * Resource index with room for two header files: per file the chunk size and entry count, and
	 * per entry the name, byte length, starting chunk number and byte offset inside that chunk.
	 */
	private static int[] chunkSizes;
	private static short[] resourceCounts;
	private static String[][] resourceNames;
	private static int[][] resourceLengths;
	private static byte[][] resourceChunks;
	private static short[][] resourceChunkOffsets;
	private static int resourceFileCount;
	/**
	 * Set by findResource and prepareResource and read by loadResource, so these calls must not
	 * interleave for two resources.
	 */
	private static int foundFile;
	private static int foundIndex;
	private static InputStream resourceStream;
	private static int chunkIndex;
	private static short chunkSkip;
	/**
	 * Lookup tables for atan2Degrees, sinDegrees and cosDegrees; sinTable and cosTable hold 32
	 * samples over 0..90 degrees, scaled so 256 stands for 1.0.
	 */
	private static byte[] atanTable;
	private static short[] sinTable;
	private static short[] cosTable;
	/**
	 * 8.8 fixed-point constants set in the static block: 256 (1.0), 768 (3.0), 1024 (4.0) and 4096
	 * (16.0).
	 */
	private static int tanLimitSmall;
	private static int tanScaleSmall;
	private static int tanLimitLarge;
	private static int tanScaleLarge;
	public static BitmapFont font;
	public static int lineHeight;
	public static String[] soundFiles;
	public static byte[] soundIndexMap;
	/**
	 * Two bytes per sound: the even byte is the kind (0 .mid, 1 .wav, 2 .ott) and the odd byte the
	 * default volume level passed to VolumeControl.
	 */
	public static byte[] soundInfo;
	public static Player[] players;
	/**
	 * Index of the player last started and of the one waiting to start; -1 means none.
	 * updateSounds moves the queued index to playingIndex when it starts it.
	 */
	public static int playingIndex;
	/**
	 * Per-sound fade state in 8.8 fixed point, compared against intToFixed of the current volume;
	 * a fade step of 0 means no fade is running.
	 */
	public static int[] targetVolumes;
	public static int[] fadeSteps;
	public static int queuedIndex;
	public static boolean soundEnabled;
	public static boolean hintsEnabled;
	public static boolean introSeen;
	/**
	 * Next level the player may complete; unlockProgress raises it one step at a time and does not
	 * move it past 22.
	 */
	public static byte progress;
	public static boolean bonusOneUnlocked;
	public static boolean bonusTwoUnlocked;
	public static boolean finalUnlocked;
	public static boolean[] achievements;
	public static String playerName;
	/**
	 * Ten high-score rows, highest first, with names parallel to scores; the static block supplies
	 * defaults that loadSettings replaces when a saved record exists.
	 */
	public static String[] highScoreNames;
	public static int[] highScores;
	public static String[] texts;
	/**
	 * A single column of 11 cells, digits 0 to 9 from the top; digitWidth is the whole image width
	 * and digitHeight one cell.
	 */
	private static Image numberImage;
	private static int digitWidth;
	private static int digitHeight;
	/**
	 * Built only for the duration of applyPalette and dropped again at its end.
	 */
	private static int[] crcTable;
	/**
	 * Data offset, byte length and colour count of the palette chunk found by parsePngPalette,
	 * used by setPaletteEntry and writeChunkCrc.
	 */
	private static int paletteOffset;
	private static int paletteLength;
	private static int paletteCount;
	
	static {
        // Runs once when the class loads; the high-score defaults set here stay only until
        // loadSettings reads a saved record.
        directionAngles = new short[]{0, 22, 45, 67, 90, 112, 135, 157, 180, 202, 225, 247, 270, 292, 315, 337};
        atanTable = new byte[]{0, 3, 7, 10, 14, 17, 20, 23, 26, 29, 32, 34, 36, 39, 41, 43, 45, 49, 53, 57, 60, 62, 64, 66, 68, 69, 70, 71, 72, 73, 74, 75, 75, 78, 80, 81, 82, 83, 84, 84, 85, 85, 85, 86, 86, 86, 86, 86};
        sinTable = new short[]{0, 12, 25, 38, 51, 64, 76, 88, 100, 112, 124, 135, 146, 156, 166, 176, 185, 194, 202, 210, 217, 223, 229, 235, 240, 244, 247, 250, 253, 254, 255, 256};
        cosTable = new short[]{256, 255, 254, 253, 250, 247, 244, 240, 235, 229, 223, 217, 210, 202, 194, 185, 176, 166, 156, 146, 135, 124, 112, 100, 88, 76, 64, 51, 38, 25, 12, 0};
        tanLimitSmall = intToFixed(1);
        tanScaleSmall = intToFixed(3);
        tanLimitLarge = intToFixed(4);
        tanScaleLarge = intToFixed(16);
        highScoreNames = new String[]{"ZED", "ORLA", "NOVA", "QUIN", "TESS", "BRAM", "KIRA", "LEVI", "DANA", "RUFO"};
        highScores = new int[]{200000, 180000, 160000, 140000, 120000, 100000, 80000, 60000, 40000, 20000};
    }
	
	/**
	 * Texts and font come first because loadGame passes both to wrapText, which would fail on
	 * null.
	 */
	public static final void preload() {
        loadTexts();
        loadFont();
    }
	
	/**
	 * Each step adds one to Game.loadingStep, which tracks load progress. Loading settings before
	 * saving writes back a complete record even on the first run.
	 */
	public static final void loadGame() {
        // Cursor slots and the resource index come first because every later loader reads through
        // readResource or openReadBuffer.
        initReadBuffers();
        Game.loadingStep++;
        loadResourceIndex();
        Game.loadingStep++;
        loadPlatform();
        Game.loadingStep++;
        GameScreen.resetKeys();
        Game.loadingStep++;
        initImages();
        Game.loadingStep++;
        loadNumbers();
        Game.loadingStep++;
        loadSounds();
        Game.loadingStep++;
        // Defaults are set before loading so that a store with no records keeps sane values, and
        // so achievements exists, because loadSettings and saveSettings size their loops by its
        // length.
        resetSettings();
        Game.loadingStep++;
        loadSettings();
        Game.loadingStep++;
        saveSettings();
        Game.loadingStep++;
        Sprite.scaleShapes();
        Game.loadingStep++;
        // Each listed text is wrapped once to a fixed pixel width (166, 132, 117 or 114) by
        // turning spaces into '|' breaks.
        GameCore.texts[9] = wrapText(GameCore.texts[9], GameCore.font, 166);
        for (int i = 173; i <= 195; ++i) {
            GameCore.texts[i] = wrapText(GameCore.texts[i], GameCore.font, 117);
        }
        GameCore.texts[2] = wrapText(GameCore.texts[2], GameCore.font, 166);
        GameCore.texts[197] = wrapText(GameCore.texts[197], GameCore.font, 117);
        GameCore.texts[198] = wrapText(GameCore.texts[198], GameCore.font, 117);
        GameCore.texts[199] = wrapText(GameCore.texts[199], GameCore.font, 117);
        GameCore.texts[200] = wrapText(GameCore.texts[200], GameCore.font, 117);
        GameCore.texts[201] = wrapText(GameCore.texts[201], GameCore.font, 117);
        for (int i = 209; i <= 232; ++i) {
            GameCore.texts[i] = wrapText(GameCore.texts[i], GameCore.font, 117);
        }
        for (int i = 233; i <= 255; ++i) {
            GameCore.texts[i] = wrapText(GameCore.texts[i], GameCore.font, 117);
        }
        for (int i = 150; i <= 172; ++i) {
            GameCore.texts[i] = wrapText(GameCore.texts[i], GameCore.font, 114);
        }
        GameCore.texts[10] = wrapText(GameCore.texts[10], GameCore.font, 132);
        GameCore.texts[23] = wrapText(GameCore.texts[23], GameCore.font, 166);
        GameCore.texts[24] = wrapText(GameCore.texts[24], GameCore.font, 166);
        GameCore.texts[19] = wrapText(GameCore.texts[19], GameCore.font, 117);
        GameCore.texts[16] = wrapText(GameCore.texts[16], GameCore.font, 166);
        GameCore.texts[17] = wrapText(GameCore.texts[17], GameCore.font, 117);
        GameCore.texts[26] = wrapText(GameCore.texts[26], GameCore.font, 132);
        GameCore.texts[206] = wrapText(GameCore.texts[206], GameCore.font, 166);
        GameCore.texts[40] = wrapText(GameCore.texts[40], GameCore.font, 166);
        GameCore.texts[41] = wrapText(GameCore.texts[41], GameCore.font, 166);
        // Runs after texts[10] was wrapped, so it ends with '|' and the version string follows the
        // last break instead of being wrapped.
        GameCore.texts[10] = new StringBuffer().append(GameCore.texts[10]).append(GameScreen.midlet.getAppProperty("MIDlet-Version")).toString();
        final byte[] missionData = GameCore.readResource("missionScreen.png");
        Game.briefingImage = Image.createImage(missionData, 0, missionData.length);
        System.gc();
        Game.loadingStep++;
    }
	
	public static final void unloadGame() {
        freeReadBuffers();
        freeResourceIndex();
        freeImages();
        freeFont();
        freeNumbers();
        freeSounds();
        freeTexts();
        System.gc();
    }
	
	public static final void loadPlatform() {
        // platform.bin layout: tile width, tile height, a count and that many request-to-sound
        // index bytes, then a sound count and, per sound, a zero-terminated file name and a volume
        // byte.
        final int reader = openReadBuffer(readResource("platform.bin"));
        TileMap.tileWidth = readSignedByte(reader);
        TileMap.tileHeight = readSignedByte(reader);
        final byte mapCount = readSignedByte(reader);
        GameCore.soundIndexMap = new byte[mapCount];
        for (int i = 0; i < mapCount; ++i) {
            GameCore.soundIndexMap[i] = readSignedByte(reader);
        }
        byte soundCount = readSignedByte(reader);
        // On these two platforms only the first sound is read and kept; playSound likewise rejects
        // every request other than 0 there.
        if (GameScreen.is6680Platform || GameScreen.is6630Platform) {
            soundCount = 1;
        }
        GameCore.soundFiles = new String[soundCount];
        GameCore.soundInfo = new byte[soundCount << 1];
        for (int i = 0; i < soundCount; ++i) {
            GameCore.soundFiles[i] = readStringFrom(reader);
            GameCore.soundInfo[(i << 1) + 1] = readSignedByte(reader);
            // Kind is chosen by file extension; a name with none of the three endings keeps kind 0
            // from the zero-filled array, so loadSounds treats it as MIDI.
            if (GameCore.soundFiles[i].endsWith(".mid")) {
                GameCore.soundInfo[i << 1] = 0;
            }
            if (GameCore.soundFiles[i].endsWith(".wav")) {
                GameCore.soundInfo[i << 1] = 1;
            }
            if (GameCore.soundFiles[i].endsWith(".ott")) {
                GameCore.soundInfo[i << 1] = 2;
            }
        }
        closeReadBuffer(reader);
    }
	
	/**
	 * Builds the file name levRes<level>.bin, or levRes<level><letter>.bin where part = 1 gives 'b',
	 * 2 gives 'c' and so on. The file is then run as a list of one-letter commands until 'E'. Any unknown
	 * command letter is skipped without reading its arguments, so it would shift every later read.
	 */
	public static final void loadLevel(final int level, final int part) {
        final StringBuffer sb = new StringBuffer();
        int done = 0;
        int idCount = 0;
        final char partLetter = (char)(97 + part);
        short scriptId = 0;
        System.gc();
        // Ids from 'A' commands gather here until an 'F' command loads their sprite table; the
        // array holds 32 ids.
        final short[] tableIds = new short[32];
        Effects.reset();
        Game.reset();
        Game.stateFlags = 0;
        sb.append("levRes");
        sb.append(level);
        if (part > 0) {
            sb.append(partLetter);
        }
        sb.append(".bin");
        final String fileName = sb.toString();
        final int reader = openReadBuffer(readResource(fileName));
        do {
            switch (readChar(reader)) {
                case 'A':
                    tableIds[idCount++] = readUnsignedShort(reader);
                    break;
                case 'B':
                    // Java evaluates arguments left to right, so the two names and the byte are
                    // read in file order.
                    TileMap.loadLayer(readStringFrom(reader), readStringFrom(reader), readSignedByte(reader));
                    break;
                case 'C':
                    TileMap.loadLayer(readStringFrom(reader), null, 0);
                    break;
                case 'D':
                    Game.loadDropTable(reader);
                    break;
                case 'E':
                    done = 1;
                    break;
                case 'F':
                    // Uses only the ids gathered so far, so every 'A' command must come before the
                    // 'F' command in the file.
                    loadSpriteTable(tableIds, idCount);
                    break;
                case 'I':
                {
                    final String name = readStringFrom(reader);
                    final boolean mirrored = readSignedByte(reader) == 1;
                    // The mirrored byte comes before the variant byte in the file, which is why it
                    // is read into a local first.
                    loadImage(name, readSignedByte(reader), mirrored);
                    break;
                }
                case 'L':
                    TileMap.allocate(readSignedByte(reader));
                    break;
                case 'M':
                    initLayers(reader);
                    break;
                case 'R':
                    Game.mode = readSignedByte(reader);
                    break;
                case 'S':
                    Effects.register(readStringFrom(reader), readUnsignedShort(reader));
                    break;
                case 'T':
                    scriptId = readUnsignedShort(reader);
                    break;
                case 'V':
                    Game.scrollSpeed = readUnsignedShort(reader);
                    // For example parseFixedDecimal(75, 2) yields 192, which is 0.75 in 8.8 fixed
                    // point and replaces the speed read from the file.
                    if (GameScreen.is6680Platform && level == 12) {
                        Game.scrollSpeed = parseFixedDecimal(75, 2);
                    }
                    break;
                case 'X':
                    TileMap.useIsometric = (readSignedByte(reader) == 1);
                    break;
                default:
                    break;
            }
            // Counts once per command, the final 'E' included, so load progress grows with the
            // length of the level script.
            Game.loadingStep++;
            System.gc();
        } while (done == 0);
		closeReadBuffer(reader);
		TileMap.createBuffer();
		System.gc();
		Sprite.init();
		System.gc();
		Sprite.initCurveTable();
		System.gc();
		// Effects.create runs after the command loop because scriptId comes from a 'T' command;
		// without a 'T' command it is 0.
		Game.levelId = Effects.create(scriptId, null);
		System.gc();
		Game.initSlots();
		System.gc();
		Game.resetMessages();
		System.gc();
		Game.targetPointY = 0;
		Game.targetPointX = 0;
		Game.initHistory();
		System.gc();
		Game.loadHud();
		System.gc();
		Game.configureLevel();
		Game.messageText = null;
		Game.cycleStartTime = System.currentTimeMillis();
		Game.pausedDurationMs = 0L;
		Game.bonusTimeMs = 0L;
		Game.ammo = 0;
		Game.glyphCount = 0;
		Game.maxBonus = 0;
		Game.bonus = 0;
		Game.missionStartScore = Game.totalScore;
		System.gc();
	}
	
	public static final void unloadLevel() {
        // Each release step is followed by System.gc so memory is reclaimed piece by piece rather
        // than all at the end.
        freeLayers();
        System.gc();
        Effects.release();
        System.gc();
        TileMap.releaseArrays();
        System.gc();
        // Drops every image slot whose flags include bit 1, which covers all images added by
        // loadImage; slots with bit 0 set are kept by unloadImage.
        unloadImagesWithFlags((byte) 2);
        System.gc();
        clearSpriteTable();
        System.gc();
        TileMap.releaseBuffer();
        System.gc();
        Sprite.release();
        System.gc();
        Sprite.releaseCurveTable();
        System.gc();
        Game.releaseSlots();
        System.gc();
        Game.releaseHistory();
        System.gc();
        Game.unloadHud();
        System.gc();
        Game.clearPaths();
        System.gc();
    }
	
	/**
	 * Keeps only the sasff.bin entries whose id appears in the first idCount values of tableIds;
	 * all other entries are read and thrown away. Records must be parsed in full either way, because the
	 * file has no offsets to skip by.
	 */
	private static void loadSpriteTable(final short[] tableIds, final int idCount) {
        final int reader = openReadBuffer(readResource("sasff.bin"));
		GameCore.entryCount = 0;
		final short total = readUnsignedShort(reader);
        // Rows are allocated for every requested id even if some never appear in sasff.bin; those
        // rows stay null beyond entryCount.
        GameCore.entryIds = new short[idCount];
        GameCore.entryKeyCounts = new byte[idCount];
        GameCore.entryKeys = new short[idCount][];
        GameCore.entryNames = new String[idCount][];
        GameCore.entrySlots = new short[idCount][];
        GameCore.entryDelays = new byte[idCount][];
        GameCore.entryFrameCounts = new byte[idCount][];
        GameCore.entryFrames = new byte[idCount][][];
		for (int i = 0; i < total; ++i) {
			final short id = readUnsignedShort(reader);
			int k = 0;
			int found = 0;
			// Linear search; the continue exits the loop with k left on the match because found
			// is now 1.
			while (k < idCount && found == 0) {
				if (tableIds[k] == id) {
					found = 1;
					continue;
				}
				++k;
			}
			final byte count = readSignedByte(reader);
			if (found == 1) {
				GameCore.entryIds[GameCore.entryCount] = id;
				GameCore.entryKeyCounts[GameCore.entryCount] = count;
				GameCore.entryKeys[GameCore.entryCount] = new short[count];
				GameCore.entryNames[GameCore.entryCount] = new String[count];
				GameCore.entrySlots[GameCore.entryCount] = new short[count];
				GameCore.entryDelays[GameCore.entryCount] = new byte[count];
				GameCore.entryFrameCounts[GameCore.entryCount] = new byte[count];
				GameCore.entryFrames[GameCore.entryCount] = new byte[count][];
				for (int keyIndex = 0; keyIndex < count; ++keyIndex) {
					GameCore.entryKeys[GameCore.entryCount][keyIndex] = readUnsignedShort(reader);
					GameCore.entryNames[GameCore.entryCount][keyIndex] = readStringFrom(reader);
					// Starts unbound; loadImage binds it through assignSlot when an image with
					// this name is loaded, whether new or reused.
					GameCore.entrySlots[GameCore.entryCount][keyIndex] = -1;
					GameCore.entryDelays[GameCore.entryCount][keyIndex] = readSignedByte(reader);
					GameCore.entryFrameCounts[GameCore.entryCount][keyIndex] = readSignedByte(reader);
					// The frame count byte gives the length of the data that follows; a negative byte
					// would make the array allocation throw.
					GameCore.entryFrames[GameCore.entryCount][keyIndex] = new byte[GameCore.entryFrameCounts[GameCore.entryCount][keyIndex]];
					for (int frameIndex = 0; frameIndex < GameCore.entryFrameCounts[GameCore.entryCount][keyIndex]; ++frameIndex) {
						GameCore.entryFrames[GameCore.entryCount][keyIndex][frameIndex] = readSignedByte(reader);
					}
				}
				++GameCore.entryCount;
			}
			else {
				for (int keyIndex = 0; keyIndex < count; ++keyIndex) {
					readUnsignedShort(reader);
					readStringFrom(reader);
					readSignedByte(reader);
					// Skipped records use the same layout: a key, a name, the delay, then a length
					// byte and that many data bytes.
					final byte dataLength = readSignedByte(reader);
					for (int byteIndex = 0; byteIndex < dataLength; ++byteIndex) {
						readSignedByte(reader);
					}
				}
			}
		}
		closeReadBuffer(reader);
	}
	
	private static void clearSpriteTable() {
        GameCore.entryIds = null;
        GameCore.entryKeyCounts = null;
        GameCore.entryKeys = null;
        GameCore.entryNames = null;
        GameCore.entrySlots = null;
        GameCore.entryDelays = null;
        GameCore.entryFrameCounts = null;
        GameCore.entryFrames = null;
    }
	
	/**
	 * Binds slot to every key, in every row, whose name equals name, so keys sharing one image
	 * name all point at the same slot.
	 */
	private static void assignSlot(final String name, final short slot) {
		for (int i = 0; i < GameCore.entryCount; ++i) {
			for (int j = 0; j < GameCore.entryKeyCounts[i]; ++j) {
				if (name.compareTo(GameCore.entryNames[i][j]) == 0) {
					GameCore.entrySlots[i][j] = slot;
				}
			}
		}
	}
	
	/**
	 * Unbinds every key that points at slot; unloadImage calls this before freeing the slot so
	 * that no key keeps an index to an emptied slot.
	 */
	private static void clearSlot(final short slot) {
		for (int i = 0; i < GameCore.entryCount; ++i) {
			for (int j = 0; j < GameCore.entryKeyCounts[i]; ++j) {
				if (GameCore.entrySlots[i][j] == slot) {
					GameCore.entrySlots[i][j] = -1;
				}
			}
		}
	}
	
	/**
	 * Returns the table row holding id, or -1. The loop has already stepped past the match,
	 * hence i - 1.
	 */
	public static final short findEntry(final short id) {
        int i = 0;
        int found = 0;
        while (found == 0 && i < GameCore.entryCount) {
            if (GameCore.entryIds[i] == id) {
                found = 1;
            }
            ++i;
        }
        if (found == 1) {
            return (short)(i - 1);
        }
        return -1;
    }
	
	/**
	 * Copies the delay and frame count of key in row entry into animDelay and animFrameCount; when
	 * the key is absent both keep their previous values. entry must be a real row index, as
	 * findEntry returns on success.
	 */
	public static final void loadAttributes(final short entry, final short key) {
        int i = 0;
        int found = 0;
        final short keyCount = GameCore.entryKeyCounts[entry];
        final short[] keys = GameCore.entryKeys[entry];
        while (found == 0 && i < keyCount) {
            if (keys[i] == key) {
                found = 1;
            }
            ++i;
        }
        if (found == 0) {
            return;
        }
        final int index = i - 1;
        GameCore.animDelay = GameCore.entryDelays[entry][index];
        GameCore.animFrameCount = GameCore.entryFrameCounts[entry][index];
    }
	
	/**
	 * Finds the frame whose direction is closest to targetAngle. Each frame has 7 bytes in
	 * imageFrameData, and byte 6 indexes directionAngles in 22.5-degree steps. The distance
	 * ignores wrap-around, so 350 against 0 counts as 350 apart.
	 */
	public static final void selectDirection(final short entry, final short key, final short targetAngle) {
        int i = 0;
        int found = 0;
        final short keyCount = GameCore.entryKeyCounts[entry];
        final short[] keys = GameCore.entryKeys[entry];
        byte closestFrame = 0;
        short angle = 0;
        int offset = 0;
        while (found == 0 && i < keyCount) {
            if (keys[i] == key) {
                found = 1;
            }
            ++i;
        }
        if (found == 0) {
            return;
        }
        final int index = i - 1;
        // A key whose image is not bound leaves bestAngle and bestAngleIndex unchanged from the
        // last call.
        GameCore.currentSlot = GameCore.entrySlots[entry][index];
        if (GameCore.currentSlot == -1) {
            return;
        }
        int closestDifference = 999;
        final byte frameCount = GameCore.entryFrameCounts[entry][index];
        // Walks the first frameCount 7-byte records of the image in stored order. For example,
        // targetAngle 100 against frames at 90 and 112 gives differences 10 and 12, so the 90
        // frame wins; on a tie the earlier frame stays because the test is strict.
        for (byte frame = 0; frame < frameCount; ++frame) {
            final short frameAngle = GameCore.directionAngles[GameCore.imageFrameData[GameCore.currentSlot][offset + 6]];
            if (Math.abs(targetAngle - frameAngle) < closestDifference) {
                closestDifference = Math.abs(targetAngle - frameAngle);
                angle = frameAngle;
                closestFrame = frame;
            }
            offset += 7;
        }
        GameCore.bestAngle = angle;
        GameCore.bestAngleIndex = closestFrame;
    }
	
	/**
	 * Copies the six region bytes of frame number entryFrames[entry][key][frame] into the public region and
	 * anchor fields. currentSlot is -1 when the key is missing, and it stays -1 with the region
	 * fields unchanged when no image is bound.
	 */
	public static final void selectFrame(final short entry, final short key, final byte frame) {
        int i = 0;
        int found = 0;
        final short keyCount = GameCore.entryKeyCounts[entry];
        final short[] keys = GameCore.entryKeys[entry];
        while (found == 0 && i < keyCount) {
            if (keys[i] == key) {
                found = 1;
            }
            ++i;
        }
        if (found == 0) {
            GameCore.currentSlot = -1;
            return;
        }
        GameCore.currentSlot = GameCore.entrySlots[entry][i - 1];
        if (GameCore.currentSlot == -1) {
            return;
        }
        final short frameNumber = GameCore.entryFrames[entry][i - 1][frame];
        // For example frame number 3 starts at byte 21 of the image's frame data.
        final short index = (short)(frameNumber * 7);
        // These bytes are stored signed; drawSpriteRegion masks them with 0xFF so they cover
        // 0..255.
        GameCore.regionX = GameCore.imageFrameData[GameCore.currentSlot][index + 0];
        GameCore.regionY = GameCore.imageFrameData[GameCore.currentSlot][index + 1];
        GameCore.regionW = GameCore.imageFrameData[GameCore.currentSlot][index + 2];
        GameCore.regionH = GameCore.imageFrameData[GameCore.currentSlot][index + 3];
        GameCore.anchorX = GameCore.imageFrameData[GameCore.currentSlot][index + 4];
        GameCore.anchorY = GameCore.imageFrameData[GameCore.currentSlot][index + 5];
    }
	
	public static final void initImages() {
        // Thirty-two slots; findFreeImageSlot returns 32 when all are taken, and storing into that
        // index throws.
        GameCore.images = new Image[32];
        GameCore.imageFlags = new byte[32];
        GameCore.imageKeys = new String[32];
        GameCore.imageVariants = new byte[32];
        GameCore.imageFrameData = new byte[32][];
        GameCore.imageFlipIds = new byte[32];
    }
	
	public static final void freeImages() {
        GameCore.images = null;
        GameCore.imageFlags = null;
        GameCore.imageKeys = null;
        GameCore.imageVariants = null;
        GameCore.imageFrameData = null;
        GameCore.imageFlipIds = null;
    }
	
	/**
	 * Reuses a slot that already holds the same name and variant, so a repeat call only rebinds
	 * keys and may add a mirror. A new slot gets flag 2, flip id -1 and the frame bytes from the
	 * matching .fr resource.
	 */
	public static final int loadImage(final String name, final int variant, final boolean mirrored) {
        int slot = findImage(name, variant);
        if (slot == -1) {
            slot = findFreeImageSlot();
            GameCore.images[slot] = readImage(name, variant);
            GameCore.imageFrameData[slot] = loadFrameBytes(name);
            GameCore.imageKeys[slot] = new String(name);
            GameCore.imageVariants[slot] = (byte)variant;
            GameCore.imageFlags[slot] = 2;
            GameCore.imageFlipIds[slot] = -1;
        }
        // Runs on reuse too, so keys from a sprite table loaded after the image was first read
        // still get bound to its slot.
        assignSlot(name, (short)slot);
        makeFlippedImage(slot, variant, mirrored);
        System.gc();
        return slot;
    }
	
	/**
	 * Makes the copy at most once per source. Transform 3 is Sprite.TRANS_ROT180 in MIDP. The
	 * copy's key gets an 'F' suffix, so findImage by the plain name never returns it, and it has
	 * no frame data of its own.
	 */
	public static final void makeFlippedImage(final int source, final int variant, final boolean mirrored) {
        if (mirrored && GameCore.imageFlipIds[source] == -1) {
            final int copy = findFreeImageSlot();
            GameCore.images[copy] = Image.createImage(GameCore.images[source], 0, 0, GameCore.images[source].getWidth(), GameCore.images[source].getHeight(), 3);
            GameCore.imageFlags[copy] = GameCore.imageFlags[source];
            GameCore.imageKeys[copy] = new String(new StringBuffer().append(GameCore.imageKeys[source]).append("F").toString());
            GameCore.imageVariants[copy] = (byte)variant;
            GameCore.imageFlipIds[source] = (byte)copy;
            GameCore.imageFlipIds[copy] = -1;
        }
    }
	
	/**
	 * Returns the lowest empty slot, or 32 when none is free.
	 */
	public static final int findFreeImageSlot() {
        int slot = 0;
        int found = 0;
        while (found == 0 && slot < 32) {
            if (GameCore.images[slot] == null) {
                found = 1;
                continue;
            }
            ++slot;
        }
        return slot;
    }
	
	public static final void unloadImagesWithFlags(final byte flags) {
		for (int slot = 0; slot < 32; ++slot) {
			// The test needs every bit of flags, so flags 2 matches slots flagged 2 or 3;
			// unloadImage then keeps the one with bit 0. A mirrored copy freed earlier through its
			// source is skipped by the null check.
			if (GameCore.images[slot] != null && (GameCore.imageFlags[slot] & flags) == flags) {
				unloadImage(slot);
			}
		}
	}
	
	public static final void unloadImage(final int slot) {
        if (slot == -1) {
            return;
        }
        // Bit 0 protects the slot from unloading.
        if ((GameCore.imageFlags[slot] & 0x1) == 0x1) {
            return;
        }
        clearSlot((short)slot);
        // imageVariants, imageFlags and imageFlipIds are left as they were; findImage and
        // findFreeImageSlot look at images[slot] first, so the slot counts as free.
        GameCore.images[slot] = null;
        GameCore.imageKeys[slot] = null;
        GameCore.imageFrameData[slot] = null;
        System.gc();
        // Recursion follows the mirror link; the mirrored copy itself has imageFlipIds -1, as set
        // by makeFlippedImage, so this stops after one level.
        if (GameCore.imageFlipIds[slot] != -1) {
            unloadImage(GameCore.imageFlipIds[slot]);
        }
    }
	
	public static final int getImageWidth(final int slot) {
        return GameCore.images[slot].getWidth();
    }
	
	/**
	 * Matches name and variant exactly; a mirrored copy is only found under its key with 'F'
	 * appended.
	 */
	public static final int findImage(final String name, final int variant) {
		for (int i = 0; i < 32; ++i) {
			if (GameCore.images[i] != null && name.compareTo(GameCore.imageKeys[i]) == 0 && GameCore.imageVariants[i] == variant) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Width, height and offsets arrive as bytes and are read unsigned, so 128..255 work. Anchor 20
	 * is Graphics.TOP | Graphics.LEFT, so the region's top-left lands at (x, y) minus the offset,
	 * within the clip set by GameScreen.setBufferClip.
	 */
	public static final void drawSpriteRegion(final Graphics graphics, final int x, final int y, final short slot, final int sourceX, final int sourceY, final byte width, final byte height, final byte offsetX, final byte offsetY, final boolean mirrored) {
        final int regionWidth = width & 0xFF;
        final int regionHeight = height & 0xFF;
        final int regionOffsetX = offsetX & 0xFF;
        final int regionOffsetY = offsetY & 0xFF;
        GameScreen.setBufferClip(graphics);
        graphics.drawRegion(GameCore.images[slot], sourceX, sourceY, regionWidth, regionHeight, 0, x - regionOffsetX, y - regionOffsetY, 20);
    }
	
	public static final void drawSprite(final Graphics graphics, final int x, final int y, final short slot, final int sourceX, final int sourceY, final byte offsetX, final byte offsetY) {
        // Draws the whole image shifted so that source point (sourceX, sourceY) plus the unsigned
        // offset lands on (x, y); no clip is set, so the caller's clip decides what part shows.
        graphics.drawImage(GameCore.images[slot], x - (offsetX & 0xFF) - sourceX, y - (offsetY & 0xFF) - sourceY, 20);
    }
	
	public static final Image readImage(final String name, final int variant) {
        // Variant 0 decodes the PNG as stored; any other variant recolours its palette bytes
        // first, then decodes.
        final byte[] data = GameCore.readResource(name);
        if (variant != 0) {
            applyPalette(data, name, variant);
        }
        return Image.createImage(data, 0, data.length);
    }
	
	/**
	 * Replaces the last three characters of name with "fr", so "ship.png" becomes "ship.fr".
	 */
	private static byte[] loadFrameBytes(final String name) {
        final StringBuffer sb = new StringBuffer(name);
        sb.delete(sb.length() - 3, 999);
        sb.append("fr");
        return GameCore.readResource(sb.toString());
    }
	
	public static final InputStream openResource(final String name) throws Exception {
        // Resolved through the MIDlet's class; getResourceAsStream returns null when the resource
        // does not exist.
        return GameScreen.midlet.getClass().getResourceAsStream(name);
    }
	
	/**
	 * Returns null so a caller can close and clear its field in one assignment, as
	 * closeResourceStream does.
	 */
	public static final InputStream closeStream(final InputStream inputStream) throws Exception {
        inputStream.close();
        return null;
    }
	
	public static final byte readByte(final InputStream inputStream) throws Exception {
        return (byte)inputStream.read();
    }
	
	/**
	 * Little-endian: low byte first, so bytes 0x34 then 0x12 give 0x1234.
	 */
	public static final short readShort(final InputStream inputStream) throws Exception {
        return (short)((short)inputStream.read() + ((short)inputStream.read() << 8));
    }
	
	/**
	 * Little-endian 32-bit value, low byte first.
	 */
	public static final int readInt(final InputStream inputStream) throws Exception {
        return inputStream.read() + (inputStream.read() << 8) + (inputStream.read() << 16) + (inputStream.read() << 24);
    }
	
	/**
	 * Reads bytes up to a 0 terminator, turning each byte into one char in the 0..255 range.
	 */
	public static final String readString(final InputStream inputStream) throws Exception {
        final StringBuffer sb = new StringBuffer("");
        int done = 0;
        do {
            final int value = inputStream.read();
            if (value == 0) {
                done = 1;
            }
            else {
                sb.append((char)value);
            }
        } while (done == 0);
        return sb.toString();
    }
	
	public static final void initReadBuffers() {
        // Four cursors means at most four arrays can be parsed at once; openReadBuffer returns -1
        // when all are taken.
        GameCore.readPositions = new int[4];
        GameCore.readBuffers = new byte[4][];
        GameCore.openReadMask = 0;
    }
	
	public static final void freeReadBuffers() {
        GameCore.readPositions = null;
        GameCore.readBuffers = null;
    }
	
	/**
	 * Claims the lowest free cursor, points it at data from position 0 and returns its number.
	 * closeReadBuffer only clears the mask bit, so the array stays referenced until the cursor is
	 * reused.
	 */
	public static final int openReadBuffer(final byte[] data) {
		for (int i = 0; i < 4; ++i) {
			if ((GameCore.openReadMask & 1 << i) == 0x0) {
				GameCore.readBuffers[i] = data;
				GameCore.openReadMask |= 1 << i;
				GameCore.readPositions[i] = 0;
				return i;
			}
		}
		return -1;
	}
	
	public static final void closeReadBuffer(final int reader) {
        GameCore.openReadMask &= ~(1 << reader);
    }
	
	public static final char readChar(final int reader) {
        ++GameCore.readPositions[reader];
        // The byte sign-extends into the char, so bytes 128..255 become chars from 0xFF80 up.
        return (char)GameCore.readBuffers[reader][GameCore.readPositions[reader] - 1];
    }
	
	public static final byte readSignedByte(final int reader) {
        ++GameCore.readPositions[reader];
        return GameCore.readBuffers[reader][GameCore.readPositions[reader] - 1];
    }
	
	/**
	 * Little-endian, low byte first: bytes 0x10 then 0x01 give 0x0110 = 272. The result is a
	 * short, so values from 32768 come back negative unless the caller masks with 0xFFFF.
	 */
	public static final short readUnsignedShort(final int reader) {
        final int lowPosition = GameCore.readPositions[reader];
        GameCore.readPositions[reader] = lowPosition + 1;
        final int low = GameCore.readBuffers[reader][lowPosition] & 0xFF;
        final int highPosition = GameCore.readPositions[reader];
        GameCore.readPositions[reader] = highPosition + 1;
        return (short)(low | (GameCore.readBuffers[reader][highPosition] & 0xFF) << 8);
    }
	
	/**
	 * Reads up to a 0 terminator; each signed byte is cast to char, so bytes above 127 turn into
	 * chars from 0xFF80 up.
	 */
	public static final String readStringFrom(final int reader) {
        final StringBuffer sb = new StringBuffer("");
        int done = 0;
        do {
            final byte value = GameCore.readBuffers[reader][GameCore.readPositions[reader]++];
            if (value == 0) {
                done = 1;
            }
            else {
                sb.append((char)value);
            }
        } while (done == 0);
        return sb.toString();
    }
	
	/**
	 * Copies length bytes from the cursor's position and leaves the cursor just past them.
	 */
	public static final byte[] readBytesFrom(final int reader, final int length) {
        final byte[] data = new byte[length];
        for (int j = 0; j < length; ++j) {
            data[j] = GameCore.readBuffers[reader][GameCore.readPositions[reader]++];
        }
        return data;
    }
	
	public static final void loadResourceIndex() {
        // Room is made for two header files, but only one header is read, so resourceFileCount
        // ends at 1.
        GameCore.chunkSizes = new int[2];
        GameCore.resourceCounts = new short[2];
        GameCore.resourceNames = new String[2][];
        GameCore.resourceLengths = new int[2][];
        GameCore.resourceChunks = new byte[2][];
        GameCore.resourceChunkOffsets = new short[2][];
        GameCore.resourceFileCount = 0;
        GameCore.resourceFileCount = loadResourceHeader("/FullBuildResourcesHeader.bin", GameCore.resourceFileCount);
    }
	
	/**
	 * Header layout, all little-endian: chunk size, entry count, then per entry a zero-terminated
	 * name, a 4-byte length, a chunk number byte and a 2-byte offset. A read failure is swallowed
	 * and file + 1 is still returned; unread names stay null, which findResource skips.
	 */
	private static int loadResourceHeader(final String name, int file) {
        try {
            final InputStream in = openResource(name);
            GameCore.chunkSizes[file] = readShort(in);
            final short count = readShort(in);
            GameCore.resourceCounts[file] = count;
            GameCore.resourceNames[file] = new String[count];
            GameCore.resourceLengths[file] = new int[count];
            GameCore.resourceChunks[file] = new byte[count];
            GameCore.resourceChunkOffsets[file] = new short[count];
            for (short i = 0; i < count; ++i) {
                GameCore.resourceNames[file][i] = readString(in);
                GameCore.resourceLengths[file][i] = readInt(in);
                GameCore.resourceChunks[file][i] = readByte(in);
                GameCore.resourceChunkOffsets[file][i] = readShort(in);
            }
            closeStream(in);
        }
        catch (Exception ex) {}
        return file + 1;
    }
	
	public static final void freeResourceIndex() {
        GameCore.chunkSizes = null;
        GameCore.resourceCounts = null;
        GameCore.resourceNames = null;
        GameCore.resourceLengths = null;
        GameCore.resourceChunks = null;
        GameCore.resourceChunkOffsets = null;
    }
	
	/**
	 * First match wins, scanning header files in order; the location goes to foundFile and
	 * foundIndex rather than the return value.
	 */
	private static boolean findResource(final String name) {
		for (int i = 0; i < GameCore.resourceFileCount; ++i) {
			for (int j = 0; j < GameCore.resourceCounts[i]; ++j) {
				if (GameCore.resourceNames[i][j] != null && name.equals(GameCore.resourceNames[i][j])) {
					GameCore.foundFile = i;
					GameCore.foundIndex = j;
					return true;
				}
			}
		}
		return false;
	}
	
	// Reads a resource that may continue across several consecutive /resN.bin chunk files
	public static final byte[] loadResource(final String name) {
        byte[] data = null;
        try {
            final int length = prepareResource(name);
            if (length == 0) {
                return null;
            }
            // resourceLengths holds each resource's byte length, which prepareResource returns;
            // the start position comes from the chunk number and chunkSkip.
            int remaining = (data = new byte[length]).length;
            int chunkPart;
            // The first part is what remains of the starting chunk past chunkSkip. For example,
            // chunk size 1000, skip 900 and length 250 take 100 bytes here and 150 from the next
            // chunk.
            if (remaining <= GameCore.chunkSizes[GameCore.foundFile] - GameCore.chunkSkip) {
                chunkPart = remaining;
            }
            else {
                chunkPart = GameCore.chunkSizes[GameCore.foundFile] - GameCore.chunkSkip;
            }
            int offset = 0;
            while (true) {
                while (chunkPart > 0) {
                    // read() may return fewer bytes than asked, so the loop repeats until the part
                    // for this chunk is done. A -1 at end of stream would move offset backward.
                    final int count = GameCore.resourceStream.read(data, offset, chunkPart);
                    offset += count;
                    chunkPart -= count;
                    remaining -= count;
                }
                closeResourceStream();
                if (remaining <= 0) {
                    return data;
                }
                // Chunk files are numbered in sequence, and every following chunk is read from its
                // start, up to a whole chunk at a time.
                ++GameCore.chunkIndex;
                GameCore.resourceStream = openResource(new StringBuffer().append("/res").append(GameCore.chunkIndex).append(".bin").toString());
                GameCore.chunkSkip = 0;
                if (remaining < GameCore.chunkSizes[GameCore.foundFile]) {
                    chunkPart = remaining;
                }
                else {
                    chunkPart = GameCore.chunkSizes[GameCore.foundFile];
                }
            }
        }
        catch (Exception ex) {}
        // On an exception the array, filled only up to the failure, or null if allocation was not
        // reached, is returned.
        return data;
    }
	
	/**
	 * Opens the chunk file holding resource name and skips to its start, one byte at a time. Returns
	 * its length, or 0 when the name is not in the index. Sets foundFile, foundIndex, chunkIndex
	 * and chunkSkip for loadResource.
	 */
	public static final int prepareResource(final String name) throws Exception {
        final boolean found = findResource(name);
        if (!found) {
            return 0;
        }
        GameCore.chunkIndex = GameCore.resourceChunks[GameCore.foundFile][GameCore.foundIndex];
        GameCore.resourceStream = openResource(new StringBuffer().append("/res").append(GameCore.chunkIndex).append(".bin").toString());
        // When the chunk file is missing the stream stays null and the read in loadResource
        // throws, which loadResource catches.
        if (GameCore.resourceStream != null) {
            GameCore.chunkSkip = GameCore.resourceChunkOffsets[GameCore.foundFile][GameCore.foundIndex];
            for (int i = 0; i < GameCore.chunkSkip; ++i) {
                GameCore.resourceStream.read();
            }
        }
        return GameCore.resourceLengths[GameCore.foundFile][GameCore.foundIndex];
    }
	
	public static final void closeResourceStream() throws Exception {
        // Clearing the field makes a second call only run System.gc.
        if (GameCore.resourceStream != null) {
            GameCore.resourceStream = closeStream(GameCore.resourceStream);
        }
        System.gc();
    }
	
	public static final byte[] readResource(final String name) {
        return loadResource(name);
    }
	
	/**
	 * Reads one capacity byte per layer, eight in all, from the level reader and starts each layer
	 * empty with no marked items. A byte above 127 is negative and makes the allocation throw.
	 */
	public static final void initLayers(final int reader) {
		GameCore.layerItems = new byte[8][];
		GameCore.layerFlags = new byte[8][];
		GameCore.layerCapacities = new byte[8];
		for (int i = 0; i <= 7; ++i) {
			final byte capacity = readSignedByte(reader);
			GameCore.layerItems[i] = new byte[capacity];
			GameCore.layerFlags[i] = new byte[capacity];
			GameCore.layerCapacities[i] = capacity;
		}
		GameCore.layerCounts = new byte[8];
		GameCore.markedCount = 0;
	}
	
	public static final void freeLayers() {
        GameCore.layerItems = null;
        GameCore.layerFlags = null;
        GameCore.layerCounts = null;
        GameCore.layerCapacities = null;
    }
	
	/**
	 * Appends item to layer; a layer that is already full drops the item. Flag bit 0 records
	 * whether the item is a world object (kind == 1) or an entity.
	 */
	public static final void addLayerItem(final byte layer, final byte kind, final byte item) {
        if (GameCore.layerCounts[layer] == GameCore.layerCapacities[layer]) {
            return;
        }
        GameCore.layerItems[layer][GameCore.layerCounts[layer]] = item;
        final byte[] flags = GameCore.layerFlags[layer];
        final byte count = GameCore.layerCounts[layer];
        GameCore.layerCounts[layer] = (byte)(count + 1);
        flags[count] = (byte)((kind == 1) ? 1 : 0);
    }
	
	/**
	 * Removes the first item in layer that matches both the id and the object bit. Order is not
	 * kept: the last item moves into the gap.
	 */
	public static final void removeLayerItem(final byte layer, final byte kind, final byte item) {
        // For example, with items [4, 7, 9], removing 4 moves 9 into the first place and leaves
        // [9, 7].
        byte index = 0;
        int found = 0;
        int objectBit = 0;
        if (kind == 1) {
            objectBit = 1;
        }
        final byte count = GameCore.layerCounts[layer];
        while (found == 0 && index < count) {
            if (GameCore.layerItems[layer][index] == item && (GameCore.layerFlags[layer][index] & 0x1) == objectBit) {
                found = 1;
                continue;
            }
            ++index;
        }
        if (found == 1) {
            // Fill the gap with the last item of the layer
            if (index != count - 1) {
                GameCore.layerItems[layer][index] = GameCore.layerItems[layer][count - 1];
                GameCore.layerFlags[layer][index] = GameCore.layerFlags[layer][count - 1];
            }
            --GameCore.layerCounts[layer];
        }
    }
	
	/**
	 * Searches layers 0 to 7 for the first entry with this id that has bit 0 set, sets bit 1 on it
	 * and counts it in markedCount; entries without bit 0 are never marked.
	 */
	public static final void markLayerItem(final byte layer, final byte item) {
		for (int i = 0; i <= 7; ++i) {
			final byte count = GameCore.layerCounts[i];
			final byte[] items = GameCore.layerItems[i];
			final byte[] flags = GameCore.layerFlags[i];
			for (int j = 0; j < count; ++j) {
				if (item == items[j] && (flags[j] & 0x1) == 0x1) {
					flags[j] |= 2;
					++GameCore.markedCount;
					return;
				}
			}
		}
	}
	
	/**
	 * Paints layer 7 first and layer 0 last, so lower-numbered layers end on top. Object entries
	 * go to TileMap.drawLayer with their marking; others go to Sprite.paintById. The first marked
	 * entry drawn gets firstMarked, and the last argument turns true once markedSeen reaches
	 * markedCount.
	 */
	public static final void drawLayers(final Graphics graphics) {
		int markedSeen = 0;
		TileMap.cameraX = TileMap.layerX[TileMap.selectedIndex];
		TileMap.cameraY = TileMap.layerY[TileMap.selectedIndex];
		for (int i = 7; i >= 0; --i) {
			final byte count = GameCore.layerCounts[i];
			final byte[] items = GameCore.layerItems[i];
			final byte[] flags = GameCore.layerFlags[i];
			for (int j = 0; j < count; ++j) {
				final byte item = items[j];
				if ((flags[j] & 0x1) == 0x1) {
					boolean marked = (flags[j] & 0x2) != 0x0;
					boolean firstMarked = false;
					if (marked) {
						if (markedSeen == 0) {
							firstMarked = true;
						}
						++markedSeen;
					}
					// The mark is hidden while TileMap is not initialized, but markedSeen has
					// already counted it, so the first and last flags stay correct.
					if (!TileMap.initialized) {
						marked = false;
					}
					TileMap.drawLayer(graphics, item, marked, firstMarked, markedSeen == GameCore.markedCount);
				}
				else {
					Sprite.paintById(graphics, item);
				}
			}
		}
	}
	
	/**
	 * 8.8 fixed point by arithmetic shift, rounding toward minus infinity: 384 (1.5) gives 1, and
	 * -384 gives -2.
	 */
	public static final int fixedToInt(final int value) {
        return value >> 8;
    }
	
	public static final int intToFixed(final int value) {
        return value << 8;
    }
	
	/**
	 * Turns the decimal value with length fractional digits into 8.8 fixed point. For example, (75, 2)
	 * is 0.75: 0 whole plus 25 / 100 * 256 = 192.
	 */
	public static final int parseFixedDecimal(final int value, final int length) {
        int divisor = 1;
        for (int i = length; i > 0; --i) {
            divisor *= 10;
        }
        final int whole = value / divisor;
        return (whole << 8) + fixedDivide(intToFixed(value - whole * divisor), intToFixed(divisor));
    }
	
	/**
	 * Widening to long keeps the full product before shifting back; 384 * 512 >> 8 = 768, which is
	 * 1.5 * 2.0 = 3.0.
	 */
	public static final int fixedMultiply(final int a, final int b) {
        return (int)((long)a * b >> 8);
    }
	
	/**
	 * Shifts the dividend up first to keep eight fraction bits; fixedDivide(256, 512) is 128,
	 * which is 1.0 / 2.0 = 0.5.
	 */
	public static final int fixedDivide(final int a, final int b) {
        // b of zero throws ArithmeticException; callers must avoid it.
        return (int)(((long)a << 8) / b);
    }
	
	// Angle in degrees (0..359) of the direction given by dx and dy, looked up from the ratio dx / dy
	public static final int atan2Degrees(final int dx, int dy) {
        // dy is clamped away from zero to at least one fixed-point unit (256) in magnitude, so the
        // divide below never divides by zero; a dy of exactly 0 becomes -256.
        if (dy > 0) {
            if (dy < GameCore.tanLimitSmall) {
                dy = GameCore.tanLimitSmall;
            }
        }
        else if (dy > -GameCore.tanLimitSmall) {
            dy = -GameCore.tanLimitSmall;
        }
        // For example dx 256, dy -256 gives ratio 1.0, index 16 and angle 45; dx 256, dy 256 gives
        // the same table angle mirrored to 135.
        int ratio = fixedDivide(dx, dy);
        if (ratio < 0) {
            ratio = 0 - ratio;
        }
        // The 48-entry table has three bands: ratios under 1.0 map onto 0..15 (16 per unit), 1.0
        // to 4.0 onto 16..31 (16 per 3 units), and 4.0 and up onto 32..47, one per unit. A ratio
        // of 0.5 gives index 8 and angle 26; 2.5 gives 16 + 8 = 24 and angle 68.
        int index;
        if (ratio < GameCore.tanLimitSmall) {
            index = fixedToInt(fixedMultiply(ratio, GameCore.tanScaleLarge));
        }
        else if (ratio < GameCore.tanLimitLarge) {
            index = fixedToInt(fixedMultiply(fixedDivide(ratio - GameCore.tanLimitSmall, GameCore.tanScaleSmall), GameCore.tanScaleLarge)) + 16;
        }
        else {
            index = fixedToInt(ratio - GameCore.tanLimitLarge) + 32;
            if (index > 47) {
                index = 47;
            }
        }
        int angle = GameCore.atanTable[index];
        // For dx and dy both non-negative, this mirrors the table angle to 180 - angle. When dx is
        // not negative and dy is negative, the table angle is kept unchanged.
        if (dx >= 0 && dy >= 0) {
            angle = 90 - angle + 90;
        }
        else if (dx < 0 && dy >= 0) {
            angle += 180;
        }
        else if (dx < 0 && dy < 0) {
            angle = 90 - angle + 270;
        }
        // The modulo turns the 360 produced when dx and dy are both negative and the table angle
        // is 0 into 0.
        return angle % 360;
    }
	
	/**
	 * Takes whole degrees and returns a value scaled by 256, from -256 to 256; negatives use
	 * sin(-a) = -sin(a). Input must lie within -359..359, since anything else matches no branch
	 * and gives 0.
	 */
	public static final int sinDegrees(int angle) {
        int result = 0;
        int negate = 0;
        if (angle < 0) {
            angle = -angle;
            negate = 1;
        }
        if (angle >= 0 && angle < 90) {
            // The tables hold 32 samples for 0..90 degrees scaled by 256, so 31 * angle / 90 picks the
            // nearest lower sample. For example, 45 degrees gives index 15, which is 176.
            result = GameCore.sinTable[31 * angle / 90];
        }
        else if (angle >= 90 && angle < 180) {
            result = GameCore.sinTable[31 * (180 - angle) / 90];
        }
        else if (angle >= 180 && angle < 270) {
            result = -GameCore.sinTable[31 * (angle - 180) / 90];
        }
        else if (angle >= 270 && angle < 360) {
            result = -GameCore.sinTable[31 * (360 - angle) / 90];
        }
        if (negate != 0) {
            result = -result;
        }
        return result;
    }
	
	/**
	 * Negative angles are moved up by 360, which works because cosine is periodic; input must lie
	 * within -360..359. For example 120 uses cosTable[31 * 60 / 90 = 20] = 135, negated to -135.
	 */
	public static final int cosDegrees(int angle) {
        int result = 0;
        if (angle < 0) {
            angle = 360 + angle;
        }
        if (angle >= 0 && angle < 90) {
            result = GameCore.cosTable[31 * angle / 90];
        }
        else if (angle >= 90 && angle < 180) {
            result = -GameCore.cosTable[31 * (180 - angle) / 90];
        }
        else if (angle >= 180 && angle < 270) {
            result = -GameCore.cosTable[31 * (angle - 180) / 90];
        }
        else if (angle >= 270 && angle < 360) {
            result = GameCore.cosTable[31 * (360 - angle) / 90];
        }
        return result;
    }
	
	/**
	 * Steps angle toward target by at most step, going the shorter way round a circle of
	 * Game.fullCircle. The result is clamped so it never passes the target.
	 */
	public static final int stepAngleWrapped(final int angle, final int target, final int step) {
        int result = 0;
        // With fullCircle 360, angle 350, target 10 and step 15, the forward arc of 20 is shorter;
        // 365 wraps to 5, which is below the target and returned. The next call from 5 reaches 20
        // and is clamped to 10.
        if (isForwardWrap(target, angle)) {
            if (angle <= target) {
                result = angle + step;
                if (result > target) {
                    result = target;
                }
            }
            else {
                result = angle + step;
                if (result > Game.fullCircle) {
                    result -= Game.fullCircle;
                    if (result > target) {
                        result = target;
                    }
                }
            }
        }
        else if (angle >= target) {
            result = angle - step;
            if (result < target) {
                result = target;
            }
        }
        else {
            result = angle - step;
            if (result < 0) {
                result += Game.fullCircle;
                if (result < target) {
                    result = target;
                }
            }
        }
        return result;
    }
	
	/**
	 * Returns true when moving upward from angle reaches target by the shorter arc, counting the arc that
	 * crosses zero.
	 */
	private static boolean isForwardWrap(final int target, final int angle) {
        // On a tie, when both arcs are equal, the strict tests return false and stepAngleWrapped
        // moves downward.
        if (target > angle) {
            if (Math.abs(target - angle) < angle + (Game.fullCircle - target)) {
                return true;
            }
        }
        else if (target + (Game.fullCircle - angle) < Math.abs(angle - target)) {
            return true;
        }
        return false;
    }
	
	public static final void loadFont() {
        GameCore.font = new BitmapFont("/sfont.bin");
        // lineHeight is the text height plus 2 and the font's lineSpacing 2 more, so a text height
        // of 10 gives 12 and 14.
        GameCore.font.lineSpacing = (GameCore.lineHeight = GameCore.font.getTextHeight() + 2) + 2;
    }
	
	public static final void freeFont() {
        GameCore.font = null;
    }
	
	/**
	 * Creates and prefetches one player per sound: kind 1 as audio/x-wav, kind 0 as audio/midi.
	 * Kind 2 sounds and any that fail to load keep a null player; setVolume then fails inside its
	 * own try and does nothing.
	 */
	public static final void loadSounds() {
        GameCore.queuedIndex = (GameCore.playingIndex = -1);
        GameCore.players = new Player[GameCore.soundFiles.length];
        GameCore.targetVolumes = new int[GameCore.soundFiles.length];
        GameCore.fadeSteps = new int[GameCore.soundFiles.length];
        for (int i = 0; i < GameCore.soundFiles.length; ++i) {
            final byte kind = GameCore.soundInfo[i << 1];
            if (kind == 1) {
                try {
                    final InputStream wavStream = GameScreen.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(GameCore.soundFiles[i]).toString());
                    (GameCore.players[i] = Manager.createPlayer(wavStream, "audio/x-wav")).prefetch();
                }
                catch (Exception ex) {}
            }
            else if (kind == 0) {
                try {
                    final InputStream midiStream = GameScreen.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(GameCore.soundFiles[i]).toString());
                    (GameCore.players[i] = Manager.createPlayer(midiStream, "audio/midi")).prefetch();
                }
                catch (Exception ex2) {}
            }
            setVolume(GameCore.players[i], GameCore.soundInfo[(i << 1) + 1]);
            GameCore.fadeSteps[i] = 0;
        }
    }
	
	/**
	 * Does nothing while sound is off; otherwise stops the player and cancels its fade.
	 */
	public static final void stopSound(final int index, final int n2, final int n3) {
        if (!GameCore.soundEnabled) {
            return;
        }
        try {
            GameCore.players[index].stop();
        }
        catch (Exception ex) {}
        GameCore.fadeSteps[index] = 0;
    }
	
	/**
	 * Restores the default level from soundInfo and cancels any fade on this sound.
	 */
	public static final void resetVolume(final int index) {
        if (!GameCore.soundEnabled) {
            return;
        }
        setVolume(GameCore.players[index], GameCore.soundInfo[(index << 1) + 1]);
        GameCore.fadeSteps[index] = 0;
    }
	
	/**
	 * A failure, including a null player or one without a VolumeControl, leaves the volume
	 * unchanged.
	 */
	public static final void setVolume(final Player player, final int level) {
		try {
			final VolumeControl volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(level);
			}
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Each call moves every fading player's volume one step toward its target, then starts the
	 * queued sound when nothing is playing or the playing one has returned to state 300,
	 * Player.PREFETCHED, as a player does once stopped or finished.
	 */
	public static final void updateSounds() {
        for (int i = 0; i < GameCore.soundFiles.length; ++i) {
            if (GameCore.fadeSteps[i] != 0) {
                final VolumeControl volumeControl = (VolumeControl)((Controllable)GameCore.players[i]).getControl("VolumeControl");
                if (volumeControl == null) {
                    continue;
                }
                int currentLevel = intToFixed(volumeControl.getLevel());
                // The step is fadeSteps scaled by Game.difficulty in 8.8 fixed point; a step of
                // 512 (2.0) with difficulty 256 (1.0) moves the volume by 2 levels per call.
                final int step = fixedMultiply(GameCore.fadeSteps[i], Game.difficulty);
                if (currentLevel < GameCore.targetVolumes[i]) {
                    currentLevel += step;
                    if (currentLevel > GameCore.targetVolumes[i]) {
                        currentLevel = GameCore.targetVolumes[i];
                    }
                }
                else {
                    currentLevel -= step;
                    if (currentLevel < GameCore.targetVolumes[i]) {
                        currentLevel = GameCore.targetVolumes[i];
                    }
                }
                // Reaching level 0 stops the player and ends the fade instead of setting the
                // volume to 0.
                if (currentLevel != 0) {
                    setVolume(GameCore.players[i], fixedToInt(currentLevel));
                }
                else {
                    try {
                        GameCore.players[i].stop();
                    }
                    catch (Exception ex) {}
                    GameCore.fadeSteps[i] = 0;
                }
            }
        }
        if (GameCore.queuedIndex != -1 && (GameCore.playingIndex == -1 || (GameCore.playingIndex != -1 && GameCore.players[GameCore.playingIndex].getState() == 300))) {
            try {
                GameCore.players[GameCore.queuedIndex].start();
            }
            catch (Exception ex2) {}
            GameCore.playingIndex = GameCore.queuedIndex;
            GameCore.queuedIndex = -1;
        }
    }
	
	/**
	 * Queues rather than plays: only the first request since the last start is kept, and
	 * updateSounds starts it. request must be a valid index into soundIndexMap.
	 */
	public static final void playSound(int request) {
        if (!GameCore.soundEnabled) {
            return;
        }
        if ((GameScreen.is6680Platform || GameScreen.is6630Platform) && request != 0) {
            return;
        }
        if (request == 255) {
            // nextInt may be negative, where an odd value gives -1 for % 2 and so also picks
            // request 3.
            request = ((Game.random.nextInt() % 2 == 0) ? 2 : 3);
        }
        final byte index = GameCore.soundIndexMap[request];
        if (GameCore.queuedIndex == -1) {
            GameCore.queuedIndex = index;
        }
    }
	
	/**
	 * Failures, including null players, are ignored per player; the queued sound is dropped, while
	 * playingIndex stays unchanged.
	 */
	public static final void stopAllSounds() {
        if (GameCore.players != null) {
            for (int i = 0; i < GameCore.players.length; ++i) {
                try {
                    GameCore.players[i].stop();
                }
                catch (Exception ex) {}
            }
        }
        GameCore.queuedIndex = -1;
    }
	
	public static final void freeSounds() {
        GameCore.players = null;
    }
	
	public static final void resetSettings() {
        GameCore.introSeen = false;
        GameCore.soundEnabled = true;
        GameCore.hintsEnabled = true;
        GameCore.progress = 0;
        GameCore.bonusOneUnlocked = false;
        GameCore.bonusTwoUnlocked = false;
        GameCore.finalUnlocked = false;
        GameCore.playerName = null;
        // Fresh array of 23 achievements; loadSettings and saveSettings size their loops by its
        // length.
        GameCore.achievements = new boolean[23];
    }
	
	public static final boolean loadSettings() {
        // Record layout: 7 setting bytes, a 7-byte name block (length then six chars), ten 11-byte
        // score rows (length, six chars, a little-endian int) and 23 achievement bytes, 7 + 7 +
        // 110 + 23 = 147.
        final byte[] record = new byte[147];
        final char[] chars = new char[6];
		RecordStore recordStore;
		int numRecords;
		try {
			recordStore = RecordStore.openRecordStore("-DM-BSG-", true);
			numRecords = recordStore.getNumRecords();
		}
		catch (Exception ex) {
			return false;
		}
		// An empty store keeps the values set by resetSettings and still returns true after
		// closing.
		if (numRecords != 0) {
			try {
				// getRecord throws when record 1 is longer than the buffer, and loading stops with
				// false.
				recordStore.getRecord(1, record, 0);
			}
			catch (Exception ex2) {
				return false;
			}
			int pos = 0;
			GameCore.introSeen = (record[pos++] == 1);
			GameCore.soundEnabled = (record[pos++] == 1);
			GameCore.hintsEnabled = (record[pos++] == 1);
			GameCore.progress = record[pos++];
			GameCore.bonusOneUnlocked = (record[pos++] == 1);
			GameCore.bonusTwoUnlocked = (record[pos++] == 1);
			GameCore.finalUnlocked = (record[pos++] == 1);
			final byte nameLength = record[pos++];
			for (int i = 0; i < 6; ++i) {
				// Unused name positions are stepped over so every block keeps its six-byte width.
				if (i < nameLength) {
					chars[i] = (char)(record[pos++] & 0xFF);
				}
				else {
					++pos;
				}
			}
			// A stored length of 0 gives an empty name rather than null.
			GameCore.playerName = new String(chars, 0, nameLength);
			for (int j = 0; j < 10; ++j) {
				final byte length = record[pos++];
				for (int k = 0; k < 6; ++k) {
					if (k < length) {
						chars[k] = (char)(record[pos++] & 0xFF);
					}
					else {
						++pos;
					}
				}
				GameCore.highScoreNames[j] = new String(chars, 0, length);
				GameCore.highScores[j] = (record[pos++] & 0xFF);
				GameCore.highScores[j] |= (record[pos++] & 0xFF) << 8;
				GameCore.highScores[j] |= (record[pos++] & 0xFF) << 16;
				GameCore.highScores[j] |= (record[pos++] & 0xFF) << 24;
			}
			for (int l = 0; l < GameCore.achievements.length; ++l) {
				GameCore.achievements[l] = (record[pos++] == 1);
			}
		}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
			return true;
		}
		catch (Exception ex3) {
			return false;
		}
	}
	
	public static final boolean saveSettings() {
        // Writes the layout loadSettings reads; each char is cut to its low 8 bits, and a null
        // playerName is stored with length 0.
        final byte[] record = new byte[147];
        int pos = 0;
        record[pos++] = (GameCore.introSeen ? ((byte)1) : 0);
        record[pos++] = (GameCore.soundEnabled ? ((byte)1) : 0);
        record[pos++] = (GameCore.hintsEnabled ? ((byte)1) : 0);
        record[pos++] = GameCore.progress;
        record[pos++] = (GameCore.bonusOneUnlocked ? ((byte)1) : 0);
        record[pos++] = (GameCore.bonusTwoUnlocked ? ((byte)1) : 0);
        record[pos++] = (GameCore.finalUnlocked ? ((byte)1) : 0);
        int length;
        if (GameCore.playerName != null) {
            length = GameCore.playerName.length();
        }
        else {
            length = 0;
        }
        record[pos++] = (byte)length;
        for (int i = 0; i < 6; ++i) {
            if (i < length) {
                record[pos++] = (byte)(GameCore.playerName.charAt(i) & '\u00ff');
            }
            else {
                record[pos++] = 0;
            }
        }
        for (int j = 0; j < 10; ++j) {
            final int nameLength = GameCore.highScoreNames[j].length();
            record[pos++] = (byte)nameLength;
            for (int k = 0; k < 6; ++k) {
                if (k < nameLength) {
                    record[pos++] = (byte)(GameCore.highScoreNames[j].charAt(k) & '\u00ff');
                }
                else {
                    record[pos++] = 0;
                }
            }
            record[pos++] = (byte)(GameCore.highScores[j] & 0xFF);
            record[pos++] = (byte)(GameCore.highScores[j] >> 8 & 0xFF);
            record[pos++] = (byte)(GameCore.highScores[j] >> 16 & 0xFF);
            record[pos++] = (byte)(GameCore.highScores[j] >> 24 & 0xFF);
        }
        for (int l = 0; l < GameCore.achievements.length; ++l) {
            record[pos++] = (GameCore.achievements[l] ? ((byte)1) : 0);
        }
        RecordStore recordStore = null;
        boolean saved = false;
        try {
            recordStore = RecordStore.openRecordStore("-DM-BSG-", true);
            // A store with exactly one record has it overwritten in place; otherwise a new record
            // is added, which becomes record 1 only in an empty store.
            if (recordStore.getNumRecords() == 1) {
                recordStore.setRecord(1, record, 0, record.length);
            }
            else {
                recordStore.addRecord(record, 0, record.length);
            }
            saved = true;
        }
        catch (Exception ex) {
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception ex2) {}
            }
        }
        return saved;
    }
	
	/**
	 * Completing level 20 or 22 unlocks a bonus. At progress 20, progress moves to 21 only when
	 * achievements 0..20 are all set. Progress 22 is final. Otherwise progress advances only when
	 * level is the current one.
	 */
	public static final void unlockProgress(final int level) {
		int allDone = 1;
		for (int i = 0; i <= 20 && allDone != 0; ++i) {
			if (!GameCore.achievements[i]) {
				allDone = 0;
			}
		}
		if (level == 20) {
			GameCore.bonusOneUnlocked = true;
		}
		if (level == 22) {
			GameCore.bonusTwoUnlocked = true;
		}
		if (GameCore.progress == 20) {
			if (allDone != 0) {
				GameCore.progress = 21;
			}
			return;
		}
		if (GameCore.progress == 22) {
			return;
		}
		// Replaying an earlier level leaves progress alone: level 5 at progress 8 keeps 8, while
		// level 8 at progress 8 gives 9.
		if (GameCore.progress == level) {
			GameCore.progress = (byte)(level + 1);
		}
	}
	
	/**
	 * Clears progress and unlocks but keeps soundEnabled, hintsEnabled, playerName and the high
	 * scores, then saves.
	 */
	public static final void resetProgress() {
        GameCore.introSeen = false;
        GameCore.progress = 0;
        for (int i = 0; i < 23; ++i) {
            GameCore.achievements[i] = false;
        }
        GameCore.bonusOneUnlocked = false;
        GameCore.bonusTwoUnlocked = false;
        GameCore.finalUnlocked = false;
        saveSettings();
    }
	
	/**
	 * Inserts score above the first entry that it equals or beats, shifting lower entries down and
	 * dropping the tenth; then it saves. Returns false when score is below all ten.
	 */
	public static final boolean addHighScore(final int score) {
        int i = 0;
        boolean added = false;
        while (!added && i < 10) {
            // With the default scores, 150000 first equals or beats row 3 (140000); rows 3 to 8
            // move down to 4 to 9 and 20000 drops off.
            if (score >= GameCore.highScores[i]) {
                int j;
                for (j = 9; j > i; --j) {
                    GameCore.highScores[j] = GameCore.highScores[j - 1];
                    GameCore.highScoreNames[j] = GameCore.highScoreNames[j - 1];
                }
                GameCore.highScores[i] = score;
                // After the shift loop j equals i, so the name lands in the same row as the score.
                GameCore.highScoreNames[j] = GameCore.playerName;
                saveSettings();
                added = true;
            }
            ++i;
        }
        return added;
    }
	
	public static final void loadTexts() {
        try {
            // text.bin holds a little-endian count, then that many zero-terminated strings.
            // Failures are swallowed, leaving texts null or partly filled.
            final InputStream in = openResource("/text.bin");
            GameCore.texts = new String[readShort(in)];
            for (int i = 0; i < GameCore.texts.length; ++i) {
                GameCore.texts[i] = readString(in);
            }
            closeStream(in);
        }
        catch (Exception ex) {}
    }
	
	// Turns spaces into '|' line breaks so that no line is wider than maxWidth pixels
	public static final String wrapText(final String text, final BitmapFont bitmapFont, final int maxWidth) {
        // A '|' is appended first so the last line is measured too, and one more at the end. For
        // example, at 10 px per character and maxWidth 50, "ab cd ef" becomes "ab|cd|ef||", since
        // "ab cd" at 50 px is not below the limit.
        final StringBuffer sb = new StringBuffer(text);
        sb.append('|');
        int lineBreak = 0;
        int pos = 0;
        for (int i = 0; i < sb.length(); i = lineBreak) {
            while (true) {
                if (pos < sb.length() && sb.charAt(pos) != ' ') {
                    if (sb.charAt(pos) == '|' && bitmapFont.getSubstringWidth(sb.toString(), i, pos - i) < maxWidth) {
                        lineBreak = pos;
                        break;
                    }
                }
                else {
                    // At a space or the end of the text, a line that has grown too wide breaks at
                    // the last space that fit (lineBreak); otherwise that space becomes the new candidate
                    // break.
                    if (bitmapFont.getSubstringWidth(sb.toString(), i, pos - i) >= maxWidth || pos >= sb.length()) {
                        sb.setCharAt(lineBreak, '|');
                        break;
                    }
                    lineBreak = pos;
                }
                ++pos;
            }
            ++lineBreak;
            pos = lineBreak;
        }
        sb.append('|');
        return sb.toString();
    }
	
	public static final void freeTexts() {
        GameCore.texts = null;
    }
	
	public static final void loadNumbers() {
        // numbers.png is one column of 11 equal cells, so digitHeight is an eleventh of its
        // height; drawNumber uses cells 0 to 9.
        final byte[] numberData = GameCore.readResource("numbers.png");
        GameCore.numberImage = Image.createImage(numberData, 0, numberData.length);
        GameCore.digitWidth = GameCore.numberImage.getWidth();
        GameCore.digitHeight = GameCore.numberImage.getHeight() / 11;
    }
	
	public static final void freeNumbers() {
        GameCore.numberImage = null;
    }
	
	/**
	 * Draws right to left from the last digit. When rightAligned is false, x is the left edge, so the start
	 * moves right by the number of extra digits (up to 4 in total). Zero draws one digit; negative
	 * values are not handled.
	 */
	public static final void drawNumber(final Graphics graphics, int x, final int y, int value, final boolean rightAligned) {
        // For example value 345, digitWidth 8 and left-aligned x 10: x moves to 26, then 5 is
        // drawn at 26, 4 at 18 and 3 at 10.
        if (!rightAligned && value >= 10) {
            if (value < 100) {
                x += GameCore.digitWidth;
            }
            else if (value < 1000) {
                x += GameCore.digitWidth * 2;
            }
            else {
                x += GameCore.digitWidth * 3;
            }
        }
        do {
            final int digit = value % 10;
            graphics.setClip(x, y, GameCore.digitWidth, GameCore.digitHeight);
            // The whole strip is drawn shifted up by digit cells while the clip shows one cell;
            // digit 7 with cells 12 high puts the strip at y - 84. The clip stays on the last
            // digit's cell after return.
            graphics.drawImage(GameCore.numberImage, x, y - digit * GameCore.digitHeight, 20);
            value /= 10;
            x -= GameCore.digitWidth;
        } while (value != 0);
    }
	
	// Replaces the PLTE colours of an indexed PNG with those of the matching .pal resource
	public static final void applyPalette(final byte[] png, String name, final int variant) {
        final StringBuffer sb = new StringBuffer(name.length() + 2);
        sb.append(name);
        // Drops a four-character extension and adds the variant, so "ship.png" with variant 2
        // reads "ship2.pal".
        sb.delete(sb.length() - 4, 999);
        sb.append(variant);
        sb.append(".pal");
        name = sb.toString();
        try {
            buildCrcTable();
            parsePngPalette(png);
            final byte[] palette = GameCore.readResource(name);
            // The .pal resource holds 3 bytes per colour in order; only the first paletteCount
            // colours are copied, so it must hold at least that many.
            for (int i = 0; i < GameCore.paletteCount * 3; i += 3) {
                setPaletteEntry(png, i / 3, palette[i], palette[i + 1], palette[i + 2]);
            }
            // The palette chunk's CRC is recomputed because its bytes changed, keeping the PNG
            // consistent for Image.createImage.
            writeChunkCrc(png, GameCore.paletteOffset, GameCore.paletteLength);
            GameCore.crcTable = null;
        }
        catch (Exception ex) {}
    }
	
	/**
	 * Standard reflected CRC-32 table, polynomial 0xEDB88320, the checksum PNG chunks use; rebuilt
	 * on every applyPalette call.
	 */
	private static void buildCrcTable() {
        GameCore.crcTable = new int[256];
        for (int i = 0; i < 256; ++i) {
            int crc = i;
            for (int j = 0; j < 8; ++j) {
                if ((crc & 0x1) != 0x0) {
                    crc = 0xEDB88320 ^ crc >>> 1;
                }
                else {
                    crc >>>= 1;
                }
            }
            GameCore.crcTable[i] = crc;
        }
    }
	
	// Recomputes the CRC of the chunk (type and data) whose data starts at dataStart
	private static void writeChunkCrc(final byte[] png, final int dataStart, final int length) {
        int crc = -1;
        // Starts 4 bytes before the data so the chunk type is included, covering length + 4 bytes,
        // then writes the result big-endian right after the data, where the chunk's CRC sits.
        for (int i = 0; i < length + 4; ++i) {
            crc = (GameCore.crcTable[(crc ^ png[dataStart - 4 + i]) & 0xFF] ^ crc >>> 8);
        }
        int result = ~crc;
        png[dataStart + length + 0] = (byte)(result >>> 24 & 0xFF);
        png[dataStart + length + 1] = (byte)(result >>> 16 & 0xFF);
        png[dataStart + length + 2] = (byte)(result >>> 8 & 0xFF);
        png[dataStart + length + 3] = (byte)(result & 0xFF);
    }
	
	/**
	 * Checks the eight-byte PNG signature, requires the first chunk to be an indexed-colour
	 * header, then walks every chunk by its big-endian length plus 4 CRC bytes and records the
	 * palette chunk's data offset, length and colour count.
	 */
	private static void parsePngPalette(final byte[] png) throws Exception {
        if (png == null) {
            throw new Exception();
        }
        int pos = 0;
        if (png[pos++] != -119) {
            throw new Exception();
        }
        if (png[pos++] != 80) {
            throw new Exception();
        }
        if (png[pos++] != 78) {
            throw new Exception();
        }
        if (png[pos++] != 71) {
            throw new Exception();
        }
        if (png[pos++] != 13) {
            throw new Exception();
        }
        if (png[pos++] != 10) {
            throw new Exception();
        }
        if (png[pos++] != 26) {
            throw new Exception();
        }
        if (png[pos++] != 10) {
            throw new Exception();
        }
        final int headerLength = (png[pos++] & 0xFF) << 24 | (png[pos++] & 0xFF) << 16 | (png[pos++] & 0xFF) << 8 | (png[pos++] & 0xFF);
        final int headerType = (png[pos++] & 0xFF) << 24 | (png[pos++] & 0xFF) << 16 | (png[pos++] & 0xFF) << 8 | (png[pos++] & 0xFF);
        // The first chunk must be IHDR. Byte pos + 9 is its colour type, and 3 means indexed colour,
        // the only kind with a PLTE to swap.
        if (headerType != 1229472850) {
            throw new Exception();
        }
        if (png[pos + 9] != 3) {
            throw new Exception();
        }
        // pos sits at the header's data; skipping its length and the 4-byte CRC lands on the next
        // chunk's length field.
        pos += headerLength + 4;
        while (pos < png.length) {
            final int chunkLength = (png[pos++] & 0xFF) << 24 | (png[pos++] & 0xFF) << 16 | (png[pos++] & 0xFF) << 8 | (png[pos++] & 0xFF);
            final int chunkType = (png[pos++] & 0xFF) << 24 | (png[pos++] & 0xFF) << 16 | (png[pos++] & 0xFF) << 8 | (png[pos++] & 0xFF);
            if (chunkType == 1347179589) {
                GameCore.paletteOffset = pos;
                GameCore.paletteLength = chunkLength;
                GameCore.paletteCount = chunkLength / 3;
                if (GameCore.paletteCount * 3 != chunkLength) {
                    throw new Exception();
                }
            }
            pos += chunkLength + 4;
        }
        if (GameCore.paletteOffset == 0) {
            throw new Exception();
        }
    }
	
	/**
	 * Indexes at or past paletteCount are ignored, so the writes stay within the palette chunk's
	 * data.
	 */
	public static final void setPaletteEntry(final byte[] png, final int index, final int red, final int green, final int blue) {
        if (index >= GameCore.paletteCount) {
            return;
        }
        // Each palette entry is 3 bytes; (index << 1) + index is index * 3.
        final int offset = GameCore.paletteOffset + (index << 1) + index;
        png[offset + 0] = (byte)red;
        png[offset + 1] = (byte)green;
        png[offset + 2] = (byte)blue;
    }
	
	/**
	 * Case-sensitive substring test trying each start from 0 to length - partLength; an empty part
	 * matches at 0, and a part longer than text gives false.
	 */
	public static final boolean containsText(final String text, final String part) {
        for (int length = text.length(), partLength = part.length(), i = 0; i <= length - partLength; ++i) {
            if (text.regionMatches(false, i, part, 0, partLength)) {
                return true;
            }
        }
        return false;
    }
}
