/*
 * Loads and serves the game's data. Named resources come from chunk files through an index and are
 * parsed by up to four cursor-based byte streams. From them it builds platform settings, level
 * commands, animation sets, cached images with 7-byte frame records, per-layer draw queues, sound
 * players, texts and a digit strip. loadResources builds these in a fixed order, with streams and
 * the index first because every later loader reads through them, and it wraps texts, so
 * initTextAndFont must run before it. loadLevel replays a tagged level file and unloadLevel frees
 * its state. Fixed-point 8.8 math, table trigonometry, volume fades and a 98-byte saved settings
 * record complete it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Holds only static state. Each group of fields is filled by its init or load method and set back
 * to null by the matching release method, so a member must not be used before its group has been
 * loaded.
 */
public final class GameResources {
    /**
     * Number of sets kept by the last loadAnimationSets. Only indexes below it in the per-set
     * arrays hold data, and the bind, unbind and find loops stop here.
     */
    private static short loadedCount;
    /**
     * Id of each kept set. findSetIndex searches it to turn a set id into the index that every
     * other per-set array uses.
     */
    private static short[] entryIds;
    /**
     * Item count of each kept set, used as the loop bound for that set's item rows.
     */
    private static byte[] entrySizes;
    /**
     * Per set, the id of each item; lookups by item id scan this row and stop at the first match.
     */
    private static short[][] itemIds;
    /**
     * Per set, the image name of each item; bindImageHandle compares a loaded image's name against
     * these.
     */
    private static String[][] itemNames;
    /**
     * Per set, the image cache slot of each item. It is -1 until an image with the item's name is
     * loaded, and it returns to -1 when that image is released.
     */
    private static short[][] itemHandles;
    private static byte[][] itemOffsetX;
    /**
     * Besides being returned as offsetY, this byte is the length of the item's frame list and the
     * number of 7-byte records findNearestAngleFrame scans.
     */
    private static byte[][] itemOffsetY;
    /**
     * Per set and item, a list of frame record numbers. loadFrame picks one by step and multiplies
     * it by 7 to find the record in imageFrameData.
     */
    private static byte[][][] itemFrames;
    /**
     * Output fields. Lookups write their results here instead of returning them, so each call
     * overwrites what the previous one left, and a reader must use them before the next lookup.
     */
    public static short currentSlot;
    public static byte frameImageIndex;
    public static byte frameX;
    public static byte frameY;
    public static byte frameWidth;
    public static byte frameHeight;
    public static byte frameFlags;
    public static byte offsetX;
    public static byte offsetY;
    /**
     * Results of findNearestAngleFrame: the chosen record's angle in degrees and its position in
     * the image's frame table.
     */
    public static short bestAngle;
    public static byte bestIndex;
    /**
     * Sixteen directions in degrees, 22.5 apart with the fraction dropped; byte 6 of a frame
     * record indexes it.
     */
    private static short[] angleTable = {0, 22, 45, 67, 90, 112, 135, 157, 180, 202, 225, 247, 270, 292, 315, 337};
    /**
     * Image cache of 32 slots kept in parallel arrays, where a slot is free when its images entry
     * is null.
     */
    public static Image[] images;
    /**
     * Bit 0 keeps an image from being released. loadImage sets the value 2, which unloadLevel's
     * releaseImages((byte) 2) matches.
     */
    public static byte[] imageFlags;
    public static String[] imageNames;
    public static byte[] imageVariants;
    /**
     * Frame table of each image, stored as consecutive 7-byte records: image index, x, y, width,
     * height, flags and an angleTable index.
     */
    public static byte[][] imageFrameData;
    public static byte[] imageLocks;
    /**
     * Eight draw layers, each a fixed-capacity list of item values with a parallel flag byte per
     * entry; queueCounts holds how many entries are in use.
     */
    private static byte[][] queueItems;
    private static byte[][] queueFlags;
    public static byte[] queueCounts;
    public static byte[] queueCapacities;
    /**
     * Number of markQueueItem hits since initDrawQueues; drawQueues compares its running count of
     * marked entries against it.
     */
    private static byte markedCount;
    /**
     * Four in-memory read cursors over byte arrays. Bit i of streamMask is set while slot i is
     * open, and streamPositions[i] is the next byte to read.
     */
    public static int[] streamPositions;
    public static byte[][] streamData;
    public static int streamMask;
    /**
     * Resource index with one row per header file. Each row holds the chunk size and the entry
     * count, and per entry the name, total length, starting chunk number and byte offset in that
     * chunk.
     */
    private static int[] resourceSizes;
    private static short[] resourceCounts;
    private static String[][] resourceNames;
    private static int[][] resourceLengths;
    private static byte[][] resourceChunks;
    private static short[][] resourceOffsets;
    private static int resourceFileCount;
    /**
     * Where the last successful findResource found its name; openPackedResource and readResource
     * read the entry through these.
     */
    private static int foundFileIndex;
    private static int foundEntryIndex;
    /**
     * Read state handed from openPackedResource to readResource: the open chunk file, its number,
     * and how many bytes at its start belong to earlier resources.
     */
    private static InputStream currentStream;
    private static int chunkIndex;
    private static short chunkSkip;
    /**
     * Arctangent in degrees for the 48 ratio buckets that angleOf computes. It tops out at 86, so
     * angleOf never returns exactly 90 or 270.
     */
    private static byte[] atanTable = {0, 3, 7, 10, 14, 17, 20, 23, 26, 29, 32, 34, 36, 39, 41, 43, 45, 49, 53, 57, 60, 62,
            64, 66, 68, 69, 70, 71, 72, 73, 74, 75, 75, 78, 80, 81, 82, 83, 84, 84, 85, 85, 85, 86, 86, 86, 86, 86};
    /**
     * Sine of 0 to 90 degrees in 32 steps, scaled by 256 as 8.8 fixed point; sin maps an angle to
     * an index with angle * 31 / 90.
     */
    private static short[] sinTable = {0, 12, 25, 38, 51, 64, 76, 88, 100, 112, 124, 135, 146, 156, 166, 176, 185, 194, 202,
            210, 217, 223, 229, 235, 240, 244, 247, 250, 253, 254, 255, 256};
    /**
     * Cosine over the same 32 steps, which is the sine table reversed.
     */
    private static short[] cosTable = {256, 255, 254, 253, 250, 247, 244, 240, 235, 229, 223, 217, 210, 202, 194, 185, 176,
            166, 156, 146, 135, 124, 112, 100, 88, 76, 64, 51, 38, 25, 12, 0};
    /**
     * The constants 1, 3, 4 and 16 in 8.8 fixed point, that is 256, 768, 1024 and 4096; angleOf
     * uses them to clamp dY and to bucket the ratio.
     */
    private static int zeroAngleLimit = toFixed(1);
    private static int mediumDivisor = toFixed(3);
    private static int largeAngleLimit = toFixed(4);
    private static int scaleFactor = toFixed(16);
    public static BitmapFont font;
    public static int lineHeight;
    /**
     * Sound tables from platform.bin. musicFiles names each sound and soundIndexes maps a track id
     * to a player index. soundTypes holds two bytes per sound: at 2i the format (0 for .mid, 1 for
     * .wav, 2 for .ott) and at 2i+1 the starting volume.
     */
    public static String[] musicFiles;
    public static byte[] soundIndexes;
    public static byte[] soundTypes;
    public static Player[] players;
    /**
     * Index of the player last started, or -1. A queued index in pendingPlayer waits until this
     * player has stopped.
     */
    public static int currentPlayer;
    /**
     * Fade target per player in 8.8 fixed point, and the fade rate; a rate of 0 means no fade is
     * running.
     */
    public static int[] targetVolumes;
    public static int[] volumeStep;
    public static int pendingPlayer;
    /**
     * Settings and progress, written by saveSettings into the 98-byte record.
     */
    public static boolean soundEnabled;
    public static boolean hintsEnabled;
    public static boolean tutorialDone;
    public static byte achievementLevel;
    public static boolean bonusUnlocked;
    public static boolean secretUnlocked;
    public static boolean extraUnlocked;
    public static boolean[] achievements;
    public static String playerName;
    /**
     * Default table of ten entries; only the first six are loaded, saved or replaced by
     * submitHighScore.
     */
    public static String[] highScoreNames = {"ALEX", "BETH", "CARL", "DANA", "EVAN", "FERN", "GLEN", "HUGO", "KURT", "LENA"};
    public static int[] highScores = {200000, 150000, 100000, 80000, 60000, 40000, 30000, 20000, 10000, 5000};
    public static String[] texts;
    /**
     * Digit strip loaded from numbers.png. The glyph width is the full image width, and each of
     * the 11 rows is digitHeight tall.
     */
    private static Image numberImage;
    private static int digitWidth;
    private static int digitHeight;

    /**
     * Must run before loadResources, which wraps entries of texts using font; loadTexts reads its
     * file directly, not through the resource index.
     */
    public static void initTextAndFont() {
        loadTexts();
        loadFont();
    }

    /**
     * Each step raises GameState.loadProgress by one once it is done. Streams and the index come
     * first because loadPlatform and loadNumbers read through loadResource and openStream.
     * loadPlatform fills musicFiles before initSound sizes its arrays from it.
     */
    public static void loadResources() {
        initStreams();
        GameState.loadProgress++;
        initResourceIndex();
        GameState.loadProgress++;
        loadPlatform();
        GameState.loadProgress++;
        GameCanvasScreen.clearKeys();
        GameState.loadProgress++;
        initImageCache();
        GameState.loadProgress++;
        loadNumbers();
        GameState.loadProgress++;
        initSound();
        GameState.loadProgress++;
        // Defaults are set before loading, so an empty record store leaves them in place. Saving
        // right after makes sure a record exists for later saves.
        resetSettings();
        GameState.loadProgress++;
        loadSettings();
        GameState.loadProgress++;
        saveSettings();
        GameState.loadProgress++;
        Sprite.scaleShapes();
        GameState.loadProgress++;
        // Long texts get their '|' breaks once, at load; each group of entries is given its own
        // maximum line width.
        texts[9] = wrapText(texts[9], font, 118);
        for (int i = 168; i <= 185; i++) {
            texts[i] = wrapText(texts[i], font, 118);
        }
        texts[2] = wrapText(texts[2], font, 118);
        texts[187] = wrapText(texts[187], font, 85);
        texts[188] = wrapText(texts[188], font, 85);
        texts[189] = wrapText(texts[189], font, 85);
        texts[190] = wrapText(texts[190], font, 85);
        texts[191] = wrapText(texts[191], font, 85);
        for (int i = 199; i <= 217; i++) {
            texts[i] = wrapText(texts[i], font, 85);
        }
        for (int i = 218; i <= 235; i++) {
            texts[i] = wrapText(texts[i], font, 85);
        }
        for (int i = 150; i <= 167; i++) {
            texts[i] = wrapText(texts[i], font, 114);
        }
        texts[10] = wrapText(texts[10], font, 96);
        texts[23] = wrapText(texts[23], font, 118);
        texts[24] = wrapText(texts[24], font, 118);
        texts[19] = wrapText(texts[19], font, 85);
        texts[16] = wrapText(texts[16], font, 118);
        texts[17] = wrapText(texts[17], font, 85);
        texts[26] = wrapText(texts[26], font, 96);
        texts[196] = wrapText(texts[196], font, 118);
        texts[40] = wrapText(texts[40], font, 118);
        texts[41] = wrapText(texts[41], font, 118);
        texts[39] = wrapText(texts[39], font, 110);
        // The version property is appended after wrapping, so it is not part of the wrapped text.
        texts[10] = texts[10] + GameCanvasScreen.midlet.getAppProperty("MIDlet-Version");
        System.gc();
        GameState.loadProgress++;
    }

    /**
     * Frees the shared tables by setting them to null. releaseSound only drops the player
     * references, so stopAll is the method that stops playback.
     */
    public static void releaseResources() {
        releaseStreams();
        releaseResourceIndex();
        releaseImageCache();
        releaseFont();
        releaseNumbers();
        releaseSound();
        releaseTexts();
        System.gc();
    }

    /**
     * platform.bin layout: cell width and height, then a count and that many sound index bytes,
     * then a count and, per sound, a zero-terminated file name and a volume byte.
     */
    public static void loadPlatform() {
        byte[] data = loadResource("platform.bin");
        int streamId = openStream(data);
        TileMap.cellWidth = readByte(streamId);
        TileMap.cellHeight = readByte(streamId);
        soundIndexes = new byte[readByte(streamId)];
        for (int i = 0; i < soundIndexes.length; i++) {
            soundIndexes[i] = readByte(streamId);
        }
        musicFiles = new String[readByte(streamId)];
        soundTypes = new byte[musicFiles.length << 1];
        for (int i = 0; i < musicFiles.length; i++) {
            musicFiles[i] = readString(streamId);
            soundTypes[(i << 1) + 1] = readByte(streamId);
            // The format code comes from the extension. Any other extension keeps 0, which
            // initSound treats as MIDI.
            if (musicFiles[i].endsWith(".mid")) {
                soundTypes[i << 1] = 0;
            }
            if (musicFiles[i].endsWith(".wav")) {
                soundTypes[i << 1] = 1;
            }
            if (musicFiles[i].endsWith(".ott")) {
                soundTypes[i << 1] = 2;
            }
        }
        freeStream(streamId);
    }

    /**
     * Builds the level file name from the id and a variant letter: levelId 3 with variant 1 gives
     * 'b' and "levRes3b.bin", while variant 0 gives "levRes3.bin". It then replays the file's
     * commands and runs the level setup steps in order.
     */
    public static void loadLevel(int levelId, int variant) {
        StringBuffer levelFileName = new StringBuffer();
        boolean done = false;
        int animSetCount = 0;
        // Set ids collected by 'A' commands, at most 32, used when an 'F' command loads the
        // animation sets.
        short[] animSetIds = new short[32];
        char c = (char) (variant + 97);
        short eventId = 0;
        System.gc();
        EffectUtil.init();
        GameState.clearLevel();
        levelFileName.append("levRes");
        levelFileName.append(levelId);
        if (variant > 0) {
            levelFileName.append(c);
        }
        levelFileName.append(".bin");
        byte[] levelData = loadResource(levelFileName.toString());
        int levelStreamId = openStream(levelData);
        // the level file is a list of tagged commands ending with 'E'
        do {
            char tag = readChar(levelStreamId);
            switch (tag) {
                // 'A' adds one wanted animation set id; these must come before the 'F' command
                // that uses them.
                case 65:
                    animSetIds[animSetCount++] = readShort(levelStreamId);
                    break;
                // 'B': Java evaluates arguments left to right, so the two strings and the byte are
                // read in stream order.
                case 66:
                    TileMap.loadSequence(readString(levelStreamId), readString(levelStreamId), readByte(levelStreamId));
                    break;
                case 67:
                    TileMap.loadSequence(readString(levelStreamId), null, 0);
                    break;
                case 68:
                    GameState.loadLevelData(levelStreamId);
                    break;
                case 69:
                    done = true;
                    break;
                // 'F' loads the sets listed so far. This resets every item handle to -1, so 'I'
                // image commands must follow it for their names to be bound to items.
                case 70:
                    loadAnimationSets(animSetIds, animSetCount);
                    break;
                // 'I' reads the image name, then a byte that sets loadData, then the variant byte.
                case 73:
                    String imageName = readString(levelStreamId);
                    boolean loadData = readByte(levelStreamId) == 1;
                    loadImage(imageName, readByte(levelStreamId), loadData);
                    break;
                case 76:
                    TileMap.clearVisited(readByte(levelStreamId));
                    break;
                // 'M' reads the eight layer capacities from this same stream.
                case 77:
                    initDrawQueues(levelStreamId);
                    break;
                case 82:
                    GameState.levelType = readByte(levelStreamId);
                    break;
                case 83:
                    EffectUtil.register(readString(levelStreamId), readShort(levelStreamId));
                    break;
                // 'T' is remembered until the loop ends, then used to create the level effect.
                case 84:
                    eventId = readShort(levelStreamId);
                    break;
                case 86:
                    GameState.levelTarget = readShort(levelStreamId);
                    break;
                case 88:
                    TileMap.wrap = readByte(levelStreamId) == 1;
                    break;
            }
            // Every command advances the load progress, including unknown tags, which consume only
            // their tag byte.
            GameState.loadProgress++;
            System.gc();
        } while (!done);
        freeStream(levelStreamId);
        // After the commands, setup runs in a fixed order: tile buffer, sprites, curve table, the
        // level effect from the 'T' id, then level, actors, view and effects, and finally
        // startLevel.
        TileMap.createBuffer();
        System.gc();
        Sprite.init();
        System.gc();
        Sprite.initCurveTable();
        System.gc();
        GameState.levelEffect = EffectUtil.create(eventId, null);
        System.gc();
        GameState.setupLevel();
        System.gc();
        GameState.setupActors();
        System.gc();
        GameState.levelCounter = 0;
        GameState.levelStepCounter = 0;
        GameState.setupView();
        System.gc();
        GameState.setupEffects();
        System.gc();
        GameState.startLevel();
        GameState.levelCache = null;
        // Counters, timers and lives are reset only after startLevel has run, so each level starts
        // from a zero score and GameState.startLives.
        GameState.levelStartTime = System.currentTimeMillis();
        GameState.pausedTime = 0L;
        GameState.elapsedTime = 0L;
        GameState.levelScore = 0;
        GameState.comboCount = 0;
        GameState.shotCount = 0;
        GameState.hitCount = 0;
        GameState.currentLives = GameState.startLives;
        System.gc();
    }

    /**
     * releaseImages((byte) 2) must run before releaseAnimationSets. releaseImage calls
     * unbindImageHandle, which walks the per-set arrays up to loadedCount and would reach nulled
     * arrays if the sets went first. Images with flag bit 0 set stay cached.
     */
    public static void unloadLevel() {
        releaseDrawQueues();
        EffectUtil.release();
        TileMap.release();
        releaseImages((byte) 2);
        releaseAnimationSets();
        TileMap.releaseBuffer();
        Sprite.release();
        Sprite.releaseCurveTable();
        GameState.releaseLevel();
        GameState.releaseActors();
        GameState.releaseView();
        GameState.releaseEffects();
        System.gc();
    }

    /**
     * Reads every set in sasff.bin and keeps only those whose id appears in wantedIds. Kept sets
     * fill the arrays from index 0, and loadedCount ends as their number. A set without a match is
     * still parsed record by record, so the stream stays aligned for the next set.
     */
    private static void loadAnimationSets(short[] wantedIds, int wantedCount) {
        byte[] data = loadResource("sasff.bin");
        int streamId = openStream(data);
        loadedCount = 0;
        short setCount = readShort(streamId);
        entryIds = new short[wantedCount];
        entrySizes = new byte[wantedCount];
        itemIds = new short[wantedCount][];
        itemNames = new String[wantedCount][];
        itemHandles = new short[wantedCount][];
        itemOffsetX = new byte[wantedCount][];
        itemOffsetY = new byte[wantedCount][];
        itemFrames = new byte[wantedCount][][];
        for (int i = 0; i < setCount; i++) {
            short type = readShort(streamId);
            short idx = 0;
            boolean matchFound = false;
            // Linear search of the wanted list; idx is used only to stop the search.
            while (idx < wantedCount && !matchFound) {
                if (wantedIds[idx] == type) {
                    matchFound = true;
                } else {
                    idx++;
                }
            }
            // The item count follows the set id, so it is read whether or not the set is kept.
            byte count = readByte(streamId);
            if (matchFound) {
                entryIds[loadedCount] = type;
                entrySizes[loadedCount] = count;
                itemIds[loadedCount] = new short[count];
                itemNames[loadedCount] = new String[count];
                itemHandles[loadedCount] = new short[count];
                itemOffsetX[loadedCount] = new byte[count];
                itemOffsetY[loadedCount] = new byte[count];
                itemFrames[loadedCount] = new byte[count][];
                for (int itemIndex = 0; itemIndex < count; itemIndex++) {
                    itemIds[loadedCount][itemIndex] = readShort(streamId);
                    itemNames[loadedCount][itemIndex] = readString(streamId);
                    // No image is bound yet; loadImage fills this when an image with the item's
                    // name is loaded.
                    itemHandles[loadedCount][itemIndex] = -1;
                    itemOffsetX[loadedCount][itemIndex] = readByte(streamId);
                    itemOffsetY[loadedCount][itemIndex] = readByte(streamId);
                    // The second offset byte is also the frame count: it sizes this list and
                    // bounds the loop below.
                    itemFrames[loadedCount][itemIndex] = new byte[itemOffsetY[loadedCount][itemIndex]];
                    for (int j = 0; j < itemOffsetY[loadedCount][itemIndex]; j++) {
                        itemFrames[loadedCount][itemIndex][j] = readByte(streamId);
                    }
                }
                loadedCount++;
            } else {
                // skip a set that this level does not use
                for (int j = 0; j < count; j++) {
                    readShort(streamId);
                    readString(streamId);
                    readByte(streamId);
                    byte frameCount = readByte(streamId);
                    for (int k = 0; k < frameCount; k++) {
                        readByte(streamId);
                    }
                }
            }
        }
        freeStream(streamId);
    }

    private static void releaseAnimationSets() {
        entryIds = null;
        entrySizes = null;
        itemIds = null;
        itemNames = null;
        itemHandles = null;
        itemOffsetX = null;
        itemOffsetY = null;
        itemFrames = null;
    }

    /**
     * Every item in every kept set whose name equals itemName gets the slot, so items sharing an
     * image name share one cache slot. Sets loaded later are not updated by an earlier call.
     */
    private static void bindImageHandle(String itemName, short handleValue) {
        for (int i = 0; i < loadedCount; i++) {
            for (int j = 0; j < entrySizes[i]; j++) {
                if (itemName.compareTo(itemNames[i][j]) == 0) {
                    itemHandles[i][j] = handleValue;
                }
            }
        }
    }

    /**
     * Clears each item that points at the slot. Later loadFrame and findNearestAngleFrame calls
     * for those items then see -1 and return early.
     */
    private static void unbindImageHandle(short handleValue) {
        for (int i = 0; i < loadedCount; i++) {
            for (int j = 0; j < entrySizes[i]; j++) {
                if (itemHandles[i][j] == handleValue) {
                    itemHandles[i][j] = -1;
                }
            }
        }
    }

    /**
     * Returns the index into the per-set arrays for setId, or -1 when that set was not kept. The
     * index stays valid only until the next loadAnimationSets.
     */
    public static short findSetIndex(short setId) {
        short i = 0;
        boolean matchFound = false;
        while (!matchFound && i < loadedCount) {
            if (entryIds[i] == setId) {
                matchFound = true;
            } else {
                i++;
            }
        }
        return matchFound ? i : (short) -1;
    }

    /**
     * When itemId is not in the set, offsetX and offsetY keep their previous values.
     */
    public static void loadItemOffsets(short setIndex, short itemId) {
        boolean matchFound = false;
        short i = 0;
        // setIndex must be a valid index from findSetIndex; -1 would throw here.
        short count = entrySizes[setIndex];
        short[] items = itemIds[setIndex];
        while (!matchFound && i < count) {
            if (items[i] == itemId) {
                matchFound = true;
            } else {
                i++;
            }
        }
        if (!matchFound) {
            return;
        }
        offsetX = itemOffsetX[setIndex][i];
        offsetY = itemOffsetY[setIndex][i];
    }

    /**
     * Scans the item image's frame records and keeps the one whose angle has the smallest plain
     * difference to targetAngle. There is no wrap around 360, and ties keep the earlier record.
     * With targetAngle 100, records at 90 and 112 give differences 10 and 12, so 90 is chosen. For
     * an unknown item, currentSlot keeps its old value. For an unbound item it becomes -1, and the
     * results are left unchanged.
     */
    public static void findNearestAngleFrame(short setIndex, short itemId, short targetAngle) {
        boolean matchFound = false;
        short bestAngleLocal = 0;
        byte bestIndexLocal = 0;
        short i = 0;
        short count = entrySizes[setIndex];
        short[] items = itemIds[setIndex];
        int frameIndex = 0;
        while (!matchFound && i < count) {
            if (items[i] == itemId) {
                matchFound = true;
            } else {
                i++;
            }
        }
        if (!matchFound) {
            return;
        }
        currentSlot = itemHandles[setIndex][i];
        if (currentSlot == -1) {
            return;
        }
        // The frame-count byte bounds the scan. Records are taken in order from the start of the
        // table, not through the item's frame list.
        byte totalFrames = itemOffsetY[setIndex][i];
        int bestDiff = 999;
        // each frame record is 7 bytes; byte 6 is the index into angleTable
        for (byte j = 0; j < totalFrames; j++) {
            short angle = angleTable[imageFrameData[currentSlot][frameIndex + 6]];
            int diff;
            if ((diff = Math.abs(targetAngle - angle)) < bestDiff) {
                bestDiff = diff;
                bestAngleLocal = angle;
                bestIndexLocal = j;
            }
            frameIndex += 7;
        }
        bestAngle = bestAngleLocal;
        bestIndex = bestIndexLocal;
    }

    /**
     * Reads the frame record named by step frameStep of the item's frame list into the frame
     * fields. A list entry of 3 gives byte position 21, and bytes 21 to 26 supply image index, x,
     * y, width, height and flags. currentSlot is -1 when the item is unknown or has no image
     * bound, and then the frame fields keep their previous values, so callers check currentSlot
     * first.
     */
    public static void loadFrame(short setIndex, short itemId, byte frameStep) {
        boolean matchFound = false;
        short i = 0;
        short count = entrySizes[setIndex];
        short[] items = itemIds[setIndex];
        while (!matchFound && i < count) {
            if (items[i] == itemId) {
                matchFound = true;
            } else {
                i++;
            }
        }
        if (!matchFound) {
            currentSlot = -1;
            return;
        }
        currentSlot = itemHandles[setIndex][i];
        if (currentSlot == -1) {
            return;
        }
        short frameIndex = itemFrames[setIndex][i][frameStep];
        short pos = (short) (frameIndex * 7);
        frameImageIndex = imageFrameData[currentSlot][pos];
        frameX = imageFrameData[currentSlot][pos + 1];
        frameY = imageFrameData[currentSlot][pos + 2];
        frameWidth = imageFrameData[currentSlot][pos + 3];
        frameHeight = imageFrameData[currentSlot][pos + 4];
        frameFlags = imageFrameData[currentSlot][pos + 5];
    }

    /**
     * All six arrays share slot numbers, and the cache never grows past these 32 slots.
     */
    public static void initImageCache() {
        images = new Image[32];
        imageFlags = new byte[32];
        imageNames = new String[32];
        imageVariants = new byte[32];
        imageFrameData = new byte[32][];
        imageLocks = new byte[32];
    }

    public static void releaseImageCache() {
        images = null;
        imageFlags = null;
        imageNames = null;
        imageVariants = null;
        imageFrameData = null;
        imageLocks = null;
    }

    /**
     * Reuses the slot of an image already cached under the same name and variant. Otherwise it
     * loads the image bytes and the matching frame table into the first free slot, flagged 2 so
     * unloadLevel releases it. Binding runs on both paths, so sets loaded after the image was
     * first cached still get its slot. Returns the slot number.
     */
    public static int loadImage(String imageName, int variantId, boolean loadData) {
        System.out.println("Image " + imageName);
        int slot;
        if ((slot = findImage(imageName, variantId)) == -1) {
            slot = findFreeImageSlot();
            images[slot] = createImage(imageName, variantId);
            imageFrameData[slot] = loadFrameData(imageName);
            imageNames[slot] = new String(imageName);
            imageVariants[slot] = (byte) variantId;
            imageFlags[slot] = 2;
            imageLocks[slot] = (byte) -1;
        }
        bindImageHandle(imageName, (short) slot);
        System.gc();
        return slot;
    }

    /**
     * Returns the first slot whose image is null, or images.length when every slot is taken.
     */
    public static int findFreeImageSlot() {
        int i = 0;
        boolean empty = false;
        while (!empty && i < images.length) {
            if (images[i] == null) {
                empty = true;
            } else {
                i++;
            }
        }
        return i;
    }

    /**
     * Releases each cached image whose flags contain every bit of flagMask; releaseImage itself
     * still skips images with bit 0 set.
     */
    public static void releaseImages(byte flagMask) {
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null && (imageFlags[i] & flagMask) == flagMask) {
                releaseImage(i);
            }
        }
    }

    /**
     * Ignores -1 and images with flag bit 0. Only the image, name and frame data are cleared.
     * Flags and variant stay, but findImage and findFreeImageSlot test the image entry first, so
     * the slot counts as free.
     */
    public static void releaseImage(int imageIndex) {
        if (imageIndex == -1) {
            return;
        }
        if ((imageFlags[imageIndex] & 1) == 1) {
            return;
        }
        unbindImageHandle((short) imageIndex);
        images[imageIndex] = null;
        imageNames[imageIndex] = null;
        imageFrameData[imageIndex] = null;
        System.gc();
    }

    public static int getImageWidth(int imageIndex) {
        return images[imageIndex].getWidth();
    }

    /**
     * A compareTo result of 0 means the names are equal. Null slots are skipped before any name is
     * compared.
     */
    public static int findImage(String imageName, int variantId) {
        int i = 0;
        for (; i < images.length; i++) {
            if (images[i] != null && imageName.compareTo(imageNames[i]) == 0 && imageVariants[i] == variantId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Byte sizes and offsets are masked to 0..255, so a byte of -56 counts as 200. Transform 3 is
     * Sprite.TRANS_ROT180 in MIDP, which turns the region by 180 degrees. Anchor 20 is TOP | LEFT,
     * and subtracting the origin offset puts that point of the region at screenX, screenY. The
     * play clip is set on g first.
     */
    public static void drawRegion(Graphics g, int screenX, int screenY, short imageIndex, int sourceX, int sourceY, byte regionW, byte regionH, byte origOffsetX, byte origOffsetY, boolean flipVertical) {
        int regionWidth = regionW & 255;
        int regionHeight = regionH & 255;
        int origX = origOffsetX & 255;
        int origY = origOffsetY & 255;
        GameCanvasScreen.setPlayClip(g);
        g.drawRegion(images[imageIndex], sourceX, sourceY, regionWidth, regionHeight, flipVertical ? 3 : 0, screenX - origX, screenY - origY, 20);
    }

    /**
     * Places the image's top-left corner at screenX minus clipW and clipX, and likewise for y.
     * With screenX 100, clipW 16 and clipX 4 it draws at x 80. No clip is set here.
     */
    public static void drawImage(Graphics g, int screenX, int screenY, short imageIndex, int clipX, int clipY, byte clipW, byte clipH) {
        g.drawImage(images[imageIndex], screenX - (clipW & 255) - clipX, screenY - (clipH & 255) - clipY, 20);
    }

    /**
     * Decodes the whole named resource as one image.
     */
    public static Image createImage(String imageName, int variantId) {
        byte[] data = loadResource(imageName);
        return Image.createImage(data, 0, data.length);
    }

    // the frame table has the image name with its 3-letter extension replaced by "fr"
    private static byte[] loadFrameData(String imageName) {
        StringBuffer frameName = new StringBuffer(imageName);
        // StringBuffer.delete clamps the end to the length, so 999 removes the last three
        // characters: "hero.png" becomes "hero." and then "hero.fr".
        frameName.delete(frameName.length() - 3, 999);
        frameName.append("fr");
        return loadResource(frameName.toString());
    }

    /**
     * Opens a resource from the application's JAR by path; getResourceAsStream returns null when
     * the resource is absent.
     */
    public static InputStream openResource(String streamName) throws Exception {
        return GameCanvasScreen.midlet.getClass().getResourceAsStream(streamName);
    }

    /**
     * Returns null so a caller can close and clear its variable in one assignment.
     */
    public static InputStream closeInput(InputStream inputStream) throws Exception {
        inputStream.close();
        return null;
    }

    /**
     * At end of stream, read returns -1, which becomes the byte -1.
     */
    public static byte readInputByte(InputStream inputStream) throws Exception {
        return (byte) inputStream.read();
    }

    /**
     * Little-endian: the bytes 0x34 then 0x12 give 0x1234.
     */
    public static short readInputShort(InputStream inputStream) throws Exception {
        return (short) (((short) inputStream.read()) + (((short) inputStream.read()) << 8));
    }

    /**
     * Little-endian, four bytes, lowest first.
     */
    public static int readInputInt(InputStream inputStream) throws Exception {
        return inputStream.read() + (inputStream.read() << 8) + (inputStream.read() << 16) + (inputStream.read() << 24);
    }

    /**
     * Reads bytes up to a zero byte, which ends the string and is not kept; each byte becomes one
     * char from 0 to 255.
     */
    public static String readInputString(InputStream inputStream) throws Exception {
        StringBuffer temp = new StringBuffer("");
        boolean done = false;
        int c = 0;
        do {
            if ((c = inputStream.read()) == 0) {
                done = true;
            } else {
                temp.append((char) c);
            }
        } while (!done);
        return temp.toString();
    }

    /**
     * Four stream slots, all starting free.
     */
    public static void initStreams() {
        streamPositions = new int[4];
        streamData = new byte[4][];
        streamMask = 0;
    }

    public static void releaseStreams() {
        streamPositions = null;
        streamData = null;
    }

    /**
     * Takes the lowest free slot, keeps a reference to data and sets its cursor to 0. Returns -1
     * when all four are open. This lets parses nest, as when the level file's 'F' command opens
     * the animation set file while the level stream stays open.
     */
    public static int openStream(byte[] data) {
        for (int i = 0; i < 4; i++) {
            if ((streamMask & (1 << i)) == 0) {
                streamData[i] = data;
                streamMask |= 1 << i;
                streamPositions[i] = 0;
                return i;
            }
        }
        return -1;
    }

    /**
     * Only clears the slot's bit, and the data reference stays until the slot is reused. Each
     * openStream needs exactly one freeStream, or its slot stays taken.
     */
    public static void freeStream(int streamId) {
        streamMask &= ~(1 << streamId);
    }

    /**
     * A byte above 127 sign-extends, so 0x80 becomes the char 0xFF80; the level tags are all below
     * 128.
     */
    public static char readChar(int streamId) {
        streamPositions[streamId]++;
        return (char) streamData[streamId][streamPositions[streamId] - 1];
    }

    public static byte readByte(int streamId) {
        streamPositions[streamId]++;
        return streamData[streamId][streamPositions[streamId] - 1];
    }

    /**
     * Little-endian, with each byte masked and the left operand read first: the bytes 0xFF then
     * 0x01 give 0x01FF, which is 511.
     */
    public static short readShort(int streamId) {
        return (short) (((short) (streamData[streamId][streamPositions[streamId]++] & 255)) | ((short) ((streamData[streamId][streamPositions[streamId]++] & 255) << 8)));
    }

    /**
     * Reads up to a zero byte, which is consumed but not kept. Bytes are not masked, so a byte
     * above 127 becomes a char above 0xFF00.
     */
    public static String readString(int streamId) {
        StringBuffer temp = new StringBuffer("");
        boolean done = false;
        do {
            byte c = streamData[streamId][streamPositions[streamId]++];
            if (c == 0) {
                done = true;
            } else {
                temp.append((char) c);
            }
        } while (!done);
        return temp.toString();
    }

    /**
     * Copies the next size bytes into a new array and moves the cursor past them.
     */
    public static byte[] readBytes(int streamId, int size) {
        byte[] temp = new byte[size];
        for (int loop = 0; loop < size; loop++) {
            temp[loop] = streamData[streamId][streamPositions[streamId]++];
        }
        return temp;
    }

    /**
     * Has room for two header files, but only one is loaded, so resourceFileCount ends at 1.
     */
    public static void initResourceIndex() {
        resourceSizes = new int[2];
        resourceCounts = new short[2];
        resourceNames = new String[2][];
        resourceLengths = new int[2][];
        resourceChunks = new byte[2][];
        resourceOffsets = new short[2][];
        resourceFileCount = 0;
        resourceFileCount = loadResourceHeader("/CutDownResourcesHeader.bin", resourceFileCount);
    }

    /**
     * Header layout, all little-endian: chunk size and entry count as shorts, then per entry a
     * zero-terminated name, a 4-byte total length, a chunk number byte and a short offset into
     * that chunk. Any exception is absorbed and the row still counts. A missing file leaves its
     * entry count at 0, so findResource finds nothing in it.
     */
    private static int loadResourceHeader(String fileName, int startIndex) {
        try {
            InputStream inputStream = openResource(fileName);
            resourceSizes[startIndex] = readInputShort(inputStream);
            short itemCount = readInputShort(inputStream);
            resourceCounts[startIndex] = itemCount;
            resourceNames[startIndex] = new String[itemCount];
            resourceLengths[startIndex] = new int[itemCount];
            resourceChunks[startIndex] = new byte[itemCount];
            resourceOffsets[startIndex] = new short[itemCount];
            for (short i = 0; i < itemCount; i = (short) (i + 1)) {
                resourceNames[startIndex][i] = readInputString(inputStream);
                resourceLengths[startIndex][i] = readInputInt(inputStream);
                resourceChunks[startIndex][i] = readInputByte(inputStream);
                resourceOffsets[startIndex][i] = readInputShort(inputStream);
            }
            inputStream = closeInput(inputStream);
        } catch (Exception e) {
        }
        return startIndex + 1;
    }

    public static void releaseResourceIndex() {
        resourceSizes = null;
        resourceCounts = null;
        resourceNames = null;
        resourceLengths = null;
        resourceChunks = null;
        resourceOffsets = null;
    }

    /**
     * Searches the header rows in order and stops at the first equal name, leaving its position in
     * foundFileIndex and foundEntryIndex for openPackedResource.
     */
    private static boolean findResource(String resourceName) {
        for (int i = 0; i < resourceFileCount; i++) {
            int j = 0;
            while (j < resourceCounts[i]) {
                if (resourceNames[i][j] != null && resourceName.equals(resourceNames[i][j])) {
                    foundFileIndex = i;
                    foundEntryIndex = j;
                    return true;
                }
                j++;
            }
        }
        return false;
    }

    /**
     * A resource starts chunkSkip bytes into its first chunk file and may run on through the
     * following /resN.bin files, each holding resourceSizes bytes. With chunk size 1000, length
     * 1500 and offset 800 in chunk 2, it reads 200 bytes from res2.bin, then 1000 from res3.bin,
     * then 300 from res4.bin. Returns null when the name is unknown or its length is 0. An
     * exception ends the read and returns what was filled so far.
     */
    public static byte[] readResource(String resourceName) {
        byte[] data = null;
        try {
            int remainingBytes = 0;
            int bytesToRead = 0;
            if ((remainingBytes = openPackedResource(resourceName)) == 0) {
                return null;
            }
            data = new byte[remainingBytes];
            remainingBytes = data.length;
            // The first read takes what is left of the starting chunk after the skipped bytes, or
            // the whole resource if it ends inside that chunk.
            bytesToRead = remainingBytes <= resourceSizes[foundFileIndex] - chunkSkip ? remainingBytes : resourceSizes[foundFileIndex] - chunkSkip;
            int bytesRead = 0;
            int localRead = 0;
            do {
                localRead = 0;
                // InputStream.read may return fewer bytes than asked for, so this loops until the
                // chunk's share is read.
                while (bytesToRead > 0) {
                    localRead = currentStream.read(data, bytesRead, bytesToRead);
                    bytesRead += localRead;
                    bytesToRead -= localRead;
                    remainingBytes -= localRead;
                }
                closeCurrentStream();
                if (remainingBytes <= 0) {
                    break;
                }
                // the resource continues in the next chunk file
                chunkIndex++;
                currentStream = openResource("/res" + chunkIndex + ".bin");
                chunkSkip = 0;
                // Later chunks are read from their start, taking either a whole chunk or the
                // remaining bytes, whichever is less.
                bytesToRead = remainingBytes < resourceSizes[foundFileIndex] ? remainingBytes : resourceSizes[foundFileIndex];
            } while (currentStream != null);
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Finds the entry, opens its first chunk file and reads past the offset one byte at a time,
     * leaving currentStream at the resource's first byte. Returns the total length, or 0 when the
     * name is unknown.
     */
    public static int openPackedResource(String fileName) throws Exception {
        if (!findResource(fileName)) {
            return 0;
        }
        chunkIndex = resourceChunks[foundFileIndex][foundEntryIndex];
        currentStream = openResource("/res" + chunkIndex + ".bin");
        if (currentStream != null) {
            chunkSkip = resourceOffsets[foundFileIndex][foundEntryIndex];
            for (int i = 0; i < chunkSkip; i++) {
                currentStream.read();
            }
        }
        return resourceLengths[foundFileIndex][foundEntryIndex];
    }

    /**
     * Closes and clears currentStream when one is open.
     */
    public static void closeCurrentStream() throws Exception {
        if (currentStream != null) {
            currentStream = closeInput(currentStream);
        }
        System.gc();
    }

    /**
     * Every named load here goes through the packed index, so a name must appear in the header to
     * load; text.bin is opened directly instead.
     */
    public static byte[] loadResource(String fileName) {
        return readResource(fileName);
    }

    /**
     * Reads eight capacity bytes from the level stream, for layers 0 to 7 in order, and empties
     * every layer and the mark count.
     */
    public static void initDrawQueues(int streamId) {
        queueItems = new byte[8][];
        queueFlags = new byte[8][];
        queueCapacities = new byte[8];
        for (int i = 0; i <= 7; i++) {
            byte capacity = readByte(streamId);
            queueItems[i] = new byte[capacity];
            queueFlags[i] = new byte[capacity];
            queueCapacities[i] = capacity;
        }
        queueCounts = new byte[8];
        markedCount = 0;
    }

    public static void releaseDrawQueues() {
        queueItems = null;
        queueFlags = null;
        queueCounts = null;
        queueCapacities = null;
    }

    /**
     * An item is dropped without notice when its layer is full. Flag bit 0 is set only when
     * tileFlag is 1.
     */
    public static void addToQueue(byte layer, byte tileFlag, byte itemValue) {
        if (queueCounts[layer] == queueCapacities[layer]) {
            return;
        }
        queueItems[layer][queueCounts[layer]] = itemValue;
        // The entry takes the next free place, so a layer keeps insertion order until a removal
        // moves an entry.
        queueFlags[layer][queueCounts[layer]++] = (byte) (tileFlag == 1 ? 1 : 0);
    }

    /**
     * Removes the first entry in the layer with the same value and the same tile bit (bit 0),
     * ignoring the mark bit. The last entry fills the gap, so order is not kept: removing 4 from
     * [4, 7, 9] leaves [9, 7]. Nothing changes when no entry matches.
     */
    public static void removeFromQueue(byte layer, byte tileFlag, byte itemValue) {
        byte idx = 0;
        int flagMask = 0;
        boolean matchFound = false;
        if (tileFlag == 1) {
            flagMask = 1;
        }
        int itemCount = queueCounts[layer];
        while (!matchFound && idx < itemCount) {
            if (queueItems[layer][idx] == itemValue && (queueFlags[layer][idx] & 1) == flagMask) {
                matchFound = true;
            } else {
                idx++;
            }
        }
        if (matchFound) {
            // move the last entry into the freed place
            if (idx != itemCount - 1) {
                queueItems[layer][idx] = queueItems[layer][itemCount - 1];
                queueFlags[layer][idx] = queueFlags[layer][itemCount - 1];
            }
            queueCounts[layer] = (byte) (queueCounts[layer] - 1);
        }
    }

    /**
     * Marks the first tile entry with this value, searching layers 0 to 7 in order, by setting
     * flag bit 1 and counting it in markedCount. At most one entry is marked per call, and
     * non-tile entries never match.
     */
    public static void markQueueItem(byte type, byte itemValue) {
        byte[] queueFlag = null;
        byte[] queueItem = null;
        int j = 0;
        for (int queue = 0; queue <= 7; queue++) {
            int queueCount = queueCounts[queue];
            queueItem = queueItems[queue];
            queueFlag = queueFlags[queue];
            j = 0;
            while (j < queueCount) {
                if (itemValue == queueItem[j] && (queueFlag[j] & 1) == 1) {
                    queueFlag[j] = (byte) (queueFlag[j] | 2);
                    markedCount = (byte) (markedCount + 1);
                    return;
                }
                j = (byte) (j + 1);
            }
        }
    }

    /**
     * Draws layers from 7 down to 0, so layer 0 is painted last and on top, and each layer in list
     * order. Tile entries go to TileMap.drawEntry and other entries to Sprite.paintById. Among
     * marked tile entries, the first drawn gets highlight. The last argument is true whenever the
     * running marked count equals markedCount: from the last marked entry on, or for every tile
     * entry when markedCount is 0.
     */
    public static void drawQueues(Graphics g) {
        byte[] queueFlag = null;
        byte queueItem = 0;
        boolean markerDrawn = false;
        boolean highlight = false;
        boolean clear = false;
        byte markedIndex = 0;
        // The tile clip origin is taken from the current anchor before any entry is drawn.
        TileMap.clipX = TileMap.anchorX[TileMap.currentIndex];
        TileMap.clipY = TileMap.anchorY[TileMap.currentIndex];
        for (int queue = 7; queue >= 0; queue--) {
            int queueCount = queueCounts[queue];
            byte[] queueContent = queueItems[queue];
            queueFlag = queueFlags[queue];
            for (int j = 0; j < queueCount; j++) {
                queueItem = queueContent[j];
                // flag bit 0: tile entry, bit 1: marked
                if ((queueFlag[j] & 1) == 1) {
                    markerDrawn = (queueFlag[j] & 2) != 0;
                    highlight = false;
                    if (markerDrawn) {
                        if (markedIndex == 0) {
                            highlight = true;
                        }
                        markedIndex = (byte) (markedIndex + 1);
                    }
                    // The clear argument is the mark bit, but only once TileMap.ready is true.
                    clear = !TileMap.ready ? false : markerDrawn;
                    TileMap.drawEntry(g, queueItem, clear, highlight, markedIndex == markedCount);
                } else {
                    Sprite.paintById(g, queueItem);
                }
            }
        }
    }

    /**
     * Integer part of an 8.8 value. The arithmetic shift rounds down, so -128 (minus a half) gives
     * -1.
     */
    public static int getHighByte(int fixedValue) {
        return fixedValue >> 8;
    }

    // values are 8.8 fixed point
    public static int toFixed(int intValue) {
        return intValue << 8;
    }

    /**
     * Turns a decimal with the given number of fraction digits into 8.8. Value 125 with places 2
     * gives divisor 100, whole part 1 and remainder 25. fixedDiv(6400, 25600) is 64, so the result
     * is 256 + 64 = 320, which is 1.25.
     */
    public static int decimalToFixed(int value, int places) {
        int divisor = 1;
        for (int j = places; j > 0; j--) {
            divisor *= 10;
        }
        int q = value / divisor;
        int r = value - q * divisor;
        return (q << 8) + fixedDiv(toFixed(r), toFixed(divisor));
    }

    /**
     * Multiplies in a long so the product cannot overflow before the shift. For 1.5 times 2: 384 *
     * 512 = 196608, shifted right by 8 gives 768, which is 3.0. The result is cut back to int.
     */
    public static int fixedMul(int a, int b) {
        long ret = (long) a * b;
        return (int) (ret >> 8);
    }

    /**
     * Shifts the dividend up in a long first to keep 8 fraction bits. For 1.5 as 768 / 512: 196608
     * / 512 = 384. A b of zero throws ArithmeticException.
     */
    public static int fixedDiv(int a, int b) {
        long ret = (long) a << 8;
        return (int) (ret / b);
    }

    /**
     * Returns a direction in whole degrees, 0 to 359, for the vector dX, dY in 8.8. A dY smaller
     * than 1.0 in size is pushed out to 1.0 with its sign kept, and 0 becomes -1.0. With dX 0, a
     * negative dY gives 0 and a positive dY gives 180, while a positive dX gives close to 90.
     * Angles therefore run clockwise when y grows downward.
     */
    public static int angleOf(int dX, int dY) {
        int angle = 0;
        if (dY > 0) {
            if (dY < zeroAngleLimit) {
                dY = zeroAngleLimit;
            }
        } else if (dY > -zeroAngleLimit) {
            dY = -zeroAngleLimit;
        }
        // The ratio |dX / dY| is bucketed. Below 1.0 the bucket is ratio times 16, from 0 to 15.
        // From 1.0 to below 4.0 it is 16 plus (ratio - 1) / 3 times 16, from 16 to 31. Larger
        // ratios add their whole part above 4 to 32, capped at 47.
        if ((angle = fixedDiv(dX, dY)) < 0) {
            angle = 0 - angle;
        }
        // map the ratio onto an index into atanTable
        if (angle < zeroAngleLimit) {
            angle = fixedMul(angle, scaleFactor);
            angle = getHighByte(angle);
        } else if (angle < largeAngleLimit) {
            angle -= zeroAngleLimit;
            angle = fixedDiv(angle, mediumDivisor);
            angle = fixedMul(angle, scaleFactor);
            angle = getHighByte(angle) + 16;
        } else {
            angle -= largeAngleLimit;
            angle = getHighByte(angle) + 32;
            angle = angle > 47 ? 47 : angle;
        }
        angle = atanTable[angle];
        // Example: dX and dY both 1.0 give ratio 1.0, bucket 16 and 45 degrees, which this branch
        // turns into 90 - 45 + 90 = 135.
        if (dX >= 0 && dY >= 0) {
            angle = 90 - angle + 90;
        } else if (dX < 0 && dY >= 0) {
            angle += 180;
        } else if (dX < 0 && dY < 0) {
            angle = 90 - angle + 270;
        }
        angle %= 360;
        return angle;
    }

    /**
     * Table sine of an angle in degrees, as 8.8 with 256 meaning 1. The index is the distance from
     * the nearest 0 or 180 degrees, scaled by 31 / 90: 45 gives index 15 and 176, about 0.69.
     * Negative angles use sin(-a) = -sin(a). Angles of 360 or more in size match no branch and
     * give 0.
     */
    public static int sin(int angle) {
        int posAngle = 0;
        int index = 0;
        boolean negate = false;
        int result = 0;
        if (angle < 0) {
            posAngle = -angle;
            negate = true;
        } else {
            posAngle = angle;
        }
        if (posAngle >= 0 && posAngle < 90) {
            index = posAngle * 31 / 90;
            result = sinTable[index];
        } else if (posAngle >= 90 && posAngle < 180) {
            index = (180 - posAngle) * 31 / 90;
            result = sinTable[index];
        } else if (posAngle >= 180 && posAngle < 270) {
            index = (posAngle - 180) * 31 / 90;
            result = -sinTable[index];
        } else if (posAngle >= 270 && posAngle < 360) {
            index = (360 - posAngle) * 31 / 90;
            result = -sinTable[index];
        }
        return negate ? -result : result;
    }

    /**
     * Table cosine in the same form. A negative angle is shifted up by 360, so only -360 to 359
     * are covered and anything else gives 0. Example: 120 uses index (180 - 120) * 31 / 90 = 20,
     * giving -135, about -0.53.
     */
    public static int cos(int angle) {
        int posAngle = 0;
        int index = 0;
        int result = 0;
        if (angle < 0) {
            posAngle = 360 + angle;
        } else {
            posAngle = angle;
        }
        if (posAngle >= 0 && posAngle < 90) {
            index = posAngle * 31 / 90;
            result = cosTable[index];
        } else if (posAngle >= 90 && posAngle < 180) {
            index = (180 - posAngle) * 31 / 90;
            result = -cosTable[index];
        } else if (posAngle >= 180 && posAngle < 270) {
            index = (posAngle - 180) * 31 / 90;
            result = -cosTable[index];
        } else if (posAngle >= 270 && posAngle < 360) {
            index = (360 - posAngle) * 31 / 90;
            result = cosTable[index];
        }
        return result;
    }

    // steps currentValue towards targetValue the short way round a circle of GameState.fullCircle
    public static int rotateTowards(int currentValue, int targetValue, int step) {
        int result = 0;
        // Each branch clamps at targetValue, so a step never passes it. Take fullCircle 360,
        // currentValue 350, targetValue 10 and step 15: the forward way is shorter, and 365 passes
        // 360 and wraps to 5, still short of the target. The next call goes from 5 to 20, clamped
        // to 10.
        if (isShorterForward(targetValue, currentValue)) {
            if (currentValue <= targetValue) {
                if ((result = currentValue + step) > targetValue) {
                    result = targetValue;
                }
            } else if ((result = currentValue + step) > GameState.fullCircle) {
                result -= GameState.fullCircle;
                if (result > targetValue) {
                    result = targetValue;
                }
            }
        } else if (currentValue >= targetValue) {
            if ((result = currentValue - step) < targetValue) {
                result = targetValue;
            }
        } else if ((result = currentValue - step) < 0) {
            result += GameState.fullCircle;
            if (result < targetValue) {
                result = targetValue;
            }
        }
        return result;
    }

    /**
     * Compares the forward distance from currentValue to targetValue with the backward one around
     * fullCircle. Equal distances count as not shorter, so the backward way is taken. With 360,
     * current 10 and target 300, forward is 290 and backward is 70, so it returns false.
     */
    private static boolean isShorterForward(int targetValue, int currentValue) {
        if (targetValue > currentValue) {
            if (Math.abs(targetValue - currentValue) < currentValue + (GameState.fullCircle - targetValue)) {
                return true;
            }
            return false;
        }
        if (targetValue + (GameState.fullCircle - currentValue) < Math.abs(currentValue - targetValue)) {
            return true;
        }
        return false;
    }

    /**
     * Line spacing is the font's text height plus 2 pixels, also kept in lineHeight for layout.
     */
    public static void loadFont() {
        font = new BitmapFont("/sfont.bin");
        lineHeight = font.getTextHeight() + 2;
        font.lineSpacing = lineHeight;
    }

    public static void releaseFont() {
        font = null;
    }

    /**
     * Needs musicFiles and soundTypes from loadPlatform. Creates and prefetches a player for each
     * WAV and MIDI file. Format 2 and any failure leave null in players, and setVolume's catch
     * absorbs the exception from a null player. Each player starts at its volume byte with no
     * fade.
     */
    public static void initSound() {
        currentPlayer = -1;
        pendingPlayer = -1;
        players = new Player[musicFiles.length];
        targetVolumes = new int[musicFiles.length];
        volumeStep = new int[musicFiles.length];
        for (int i = 0; i < musicFiles.length; i++) {
            byte type = 0;
            if ((type = soundTypes[i << 1]) == 1) {
                try {
                    InputStream soundStream = musicFiles.getClass().getResourceAsStream("/" + musicFiles[i]);
                    players[i] = Manager.createPlayer(soundStream, "audio/x-wav");
                    players[i].prefetch();
                } catch (Exception e) {
                }
            } else if (type == 0) {
                try {
                    InputStream soundStream = musicFiles.getClass().getResourceAsStream("/" + musicFiles[i]);
                    players[i] = Manager.createPlayer(soundStream, "audio/midi");
                    players[i].prefetch();
                } catch (Exception e) {
                }
            }
            setVolume(players[i], soundTypes[(i << 1) + 1]);
            volumeStep[i] = 0;
        }
    }

    /**
     * Sets an 8.8 target and a rate, and updateSound then moves the volume each frame. Ignored
     * while sound is off.
     */
    public static void fadeVolume(int playerIndex, int volumeLevel, int stepValue) {
        if (!soundEnabled) {
            return;
        }
        targetVolumes[playerIndex] = toFixed(volumeLevel);
        volumeStep[playerIndex] = stepValue;
    }

    /**
     * Restores the player's starting volume from soundTypes and cancels any fade.
     */
    public static void resetVolume(int playerIndex) {
        if (!soundEnabled) {
            return;
        }
        setVolume(players[playerIndex], soundTypes[(playerIndex << 1) + 1]);
        volumeStep[playerIndex] = 0;
    }

    /**
     * Uses the MMAPI VolumeControl, whose level runs from 0 to 100. A missing control or any
     * exception leaves the volume as it was.
     */
    public static void setVolume(Player player, int volumeLevel) {
        try {
            VolumeControl control;
            if ((control = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null) {
                control.setLevel(volumeLevel);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called per frame. Each fading player moves toward its target by volumeStep times
     * GameState.frameTime in 8.8, clamped at the target. Level 50 is 12800; with a target of 0 and
     * a move of 1280 it becomes 11520 and is set as 45. A result of exactly 0 stops the player and
     * ends the fade. A nonzero target keeps the fade active, holding the level there.
     */
    public static void updateSound() {
        int i = 0;
        VolumeControl control = null;
        int level = 0;
        int nextLevel = 0;
        for (i = 0; i < musicFiles.length; i++) {
            if (volumeStep[i] != 0 && (control = (VolumeControl) ((Controllable) players[i]).getControl("VolumeControl")) != null) {
                level = toFixed(control.getLevel());
                nextLevel = fixedMul(volumeStep[i], GameState.frameTime);
                if (level < targetVolumes[i]) {
                    if ((nextLevel = level + nextLevel) > targetVolumes[i]) {
                        nextLevel = targetVolumes[i];
                    }
                } else if ((nextLevel = level - nextLevel) < targetVolumes[i]) {
                    nextLevel = targetVolumes[i];
                }
                if (nextLevel != 0) {
                    setVolume(players[i], getHighByte(nextLevel));
                } else {
                    try {
                        players[i].stop();
                    } catch (Exception e) {
                    }
                    volumeStep[i] = 0;
                }
            }
        }
        // start the queued track once the current one has stopped
        if (pendingPlayer != -1) {
            // State 300 is Player.PREFETCHED, the state a started player returns to once it stops.
            // The queued track starts when nothing has played yet or when the current player has
            // stopped.
            if (currentPlayer == -1 ? true : currentPlayer != -1 && players[currentPlayer].getState() == 300) {
                try {
                    players[pendingPlayer].start();
                } catch (Exception e) {
                }
                currentPlayer = pendingPlayer;
                pendingPlayer = -1;
            }
        }
    }

    public static boolean isPending(int playerIndex) {
        return pendingPlayer == playerIndex ? true : false;
    }

    /**
     * Track 255 picks 2 or 3 at random. nextInt may be negative, but an odd value of either sign
     * fails the test and gives 3. The track id is mapped through soundIndexes to a player index
     * and queued only if nothing is already queued, so the first request wins until updateSound
     * starts it.
     */
    public static void playMusic(int trackId) {
        if (!soundEnabled) {
            return;
        }
        if (trackId == 255) {
            if (GameState.random.nextInt() % 2 == 0) {
                trackId = 2;
            } else {
                trackId = 3;
            }
        }
        trackId = soundIndexes[trackId];
        if (pendingPlayer == -1) {
            pendingPlayer = trackId;
        }
    }

    /**
     * Stops every player, absorbing exceptions such as those from null players, and drops any
     * queued track; currentPlayer keeps its value.
     */
    public static void stopAll() {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        }
        pendingPlayer = -1;
    }

    public static void releaseSound() {
        players = null;
    }

    /**
     * Defaults used when no saved record exists; achievements holds 18 flags.
     */
    public static void resetSettings() {
        tutorialDone = false;
        soundEnabled = true;
        hintsEnabled = true;
        achievementLevel = (byte) 0;
        bonusUnlocked = false;
        secretUnlocked = false;
        extraUnlocked = false;
        playerName = null;
        achievements = new boolean[18];
    }

    /**
     * Record layout, 98 bytes in all. It holds seven flag bytes, then the player name as a length
     * byte plus 6 character bytes. Six high-score entries follow, each a length byte, 6 name bytes
     * and a 4-byte little-endian score, then 18 achievement bytes: 7 + 7 + 66 + 18 = 98. An empty
     * store keeps the current values and returns true. false means the store could not be opened,
     * read or closed.
     */
    public static boolean loadSettings() {
        byte[] data = new byte[98];
        char[] temp = new char[6];
        int dataSize = 0;
        int bytesRead = 0;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("-DM-BSG-", true);
            dataSize = recordStore.getNumRecords();
        } catch (Exception e) {
            return false;
        }
        if (dataSize != 0) {
            try {
                recordStore.getRecord(1, data, 0);
            } catch (Exception e) {
                return false;
            }
            tutorialDone = data[bytesRead++] == 1;
            soundEnabled = data[bytesRead++] == 1;
            hintsEnabled = data[bytesRead++] == 1;
            achievementLevel = data[bytesRead++];
            bonusUnlocked = data[bytesRead++] == 1;
            secretUnlocked = data[bytesRead++] == 1;
            extraUnlocked = data[bytesRead++] == 1;
            dataSize = data[bytesRead++];
            int i = 0;
            for (i = 0; i < 6; i++) {
                // Name bytes past the stored length are padding; they are skipped to keep the
                // layout aligned.
                if (i < dataSize) {
                    temp[i] = (char) (data[bytesRead++] & 255);
                } else {
                    bytesRead++;
                }
            }
            playerName = new String(temp, 0, dataSize);
            for (i = 0; i < 6; i++) {
                dataSize = data[bytesRead++];
                for (int j = 0; j < 6; j++) {
                    if (j < dataSize) {
                        temp[j] = (char) (data[bytesRead++] & 255);
                    } else {
                        bytesRead++;
                    }
                }
                highScoreNames[i] = new String(temp, 0, dataSize);
                highScores[i] = data[bytesRead++] & 255;
                highScores[i] = highScores[i] | (data[bytesRead++] & 255) << 8;
                highScores[i] = highScores[i] | (data[bytesRead++] & 255) << 16;
                highScores[i] = highScores[i] | (data[bytesRead++] & 255) << 24;
            }
            int k = 0;
            for (k = 0; k < achievements.length; k++) {
                achievements[k] = data[bytesRead++] == 1;
            }
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the same 98-byte layout that loadSettings reads, keeping only the low byte of each
     * character. Record 1 is overwritten when the store holds exactly one record; otherwise a new
     * record is added. The store is closed whenever it was opened, and false is returned if
     * writing failed.
     */
    public static boolean saveSettings() {
        byte[] data = new byte[98];
        int bytesWritten = 0;
        data[bytesWritten++] = tutorialDone ? (byte) 1 : 0;
        data[bytesWritten++] = soundEnabled ? (byte) 1 : 0;
        data[bytesWritten++] = hintsEnabled ? (byte) 1 : 0;
        data[bytesWritten++] = achievementLevel;
        data[bytesWritten++] = bonusUnlocked ? (byte) 1 : 0;
        data[bytesWritten++] = secretUnlocked ? (byte) 1 : 0;
        data[bytesWritten++] = extraUnlocked ? (byte) 1 : 0;
        int dataSize = playerName != null ? playerName.length() : 0;
        data[bytesWritten++] = (byte) dataSize;
        int i = 0;
        for (i = 0; i < 6; i++) {
            if (i < dataSize) {
                data[bytesWritten++] = (byte) (playerName.charAt(i) & 255);
            } else {
                data[bytesWritten++] = 0;
            }
        }
        for (i = 0; i < 6; i++) {
            dataSize = highScoreNames[i].length();
            data[bytesWritten++] = (byte) dataSize;
            for (int j = 0; j < 6; j++) {
                if (j < dataSize) {
                    data[bytesWritten++] = (byte) (highScoreNames[i].charAt(j) & 255);
                } else {
                    data[bytesWritten++] = 0;
                }
            }
            data[bytesWritten++] = (byte) (highScores[i] & 255);
            data[bytesWritten++] = (byte) ((highScores[i] >> 8) & 255);
            data[bytesWritten++] = (byte) ((highScores[i] >> 16) & 255);
            data[bytesWritten++] = (byte) ((highScores[i] >> 24) & 255);
        }
        int k = 0;
        for (k = 0; k < achievements.length; k++) {
            data[bytesWritten++] = achievements[k] ? (byte) 1 : 0;
        }
        int recordCount = 0;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("-DM-BSG-", true);
            if ((recordCount = recordStore.getNumRecords()) == 1) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            recordCount = 0;
            return false;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
        return true;
    }

    /**
     * Moves achievementLevel on by one when achievementIndex equals it. At 15 it moves to 16 only
     * once achievements 0 to 15 are all set, and 17 is final. Index 15 also unlocks the bonus and
     * index 17 the secret. The achievements array is read but not set here. Example: level 3 with
     * index 3 becomes 4, and with index 5 it stays 3.
     */
    public static void advanceProgress(int achievementIndex) {
        boolean allOthersUnlocked = true;
        int i = 0;
        while (i <= 15 && allOthersUnlocked) {
            if (!achievements[i]) {
                allOthersUnlocked = false;
            }
            i++;
        }
        if (achievementIndex == 15) {
            bonusUnlocked = true;
        }
        if (achievementIndex == 17) {
            secretUnlocked = true;
        }
        if (achievementLevel == 15) {
            if (allOthersUnlocked) {
                achievementLevel = (byte) 16;
            }
        } else if (achievementLevel == 17) {
            // already at the last level
        } else if (achievementLevel == achievementIndex) {
            achievementLevel = (byte) (achievementIndex + 1);
        }
    }

    /**
     * Clears progress and unlocks but keeps sound, hints, name and high scores, then saves at
     * once.
     */
    public static void resetProgress() {
        tutorialDone = false;
        achievementLevel = (byte) 0;
        for (int i = 0; i < 18; i++) {
            achievements[i] = false;
        }
        bonusUnlocked = false;
        secretUnlocked = false;
        extraUnlocked = false;
        saveSettings();
    }

    /**
     * Inserts at the first of the six places whose score is not higher, so a tie goes above the
     * older entry. Lower places shift down and the sixth drops off. With scores 200000, 150000,
     * 100000, 80000, 60000 and 40000, a score of 90000 goes to place 3 and 40000 is lost. The
     * shift loop leaves j equal to i, so the name lands beside its score. Saves at once, and
     * returns false if the score is below all six.
     */
    public static boolean submitHighScore(int scoreValue) {
        boolean inserted = false;
        int i = 0;
        int j = 0;
        while (!inserted && i < 6) {
            if (scoreValue >= highScores[i]) {
                for (j = 5; j > i; j--) {
                    highScores[j] = highScores[j - 1];
                    highScoreNames[j] = highScoreNames[j - 1];
                }
                highScores[i] = scoreValue;
                highScoreNames[j] = playerName;
                saveSettings();
                inserted = true;
            } else {
                i++;
            }
        }
        return inserted;
    }

    /**
     * text.bin holds a short count and that many zero-terminated strings, and it is opened
     * directly, not through the resource index. Any failure leaves texts null or partly filled.
     */
    public static void loadTexts() {
        try {
            InputStream textStream = openResource("/text.bin");
            short textCount = readInputShort(textStream);
            texts = new String[textCount];
            for (int i = 0; i < textCount; i++) {
                texts[i] = readInputString(textStream);
            }
            textStream = closeInput(textStream);
        } catch (Exception e) {
        }
    }

    // marks line breaks with '|' so that no line is wider than maxWidth
    public static String wrapText(String input, BitmapFont font, int maxWidth) {
        StringBuffer inputBuffer = new StringBuffer(input);
        // A '|' sentinel ends the text, so the last line has a break to stop at.
        inputBuffer.append('|');
        int segmentStart = 0;
        int segmentEnd = 0;
        for (int lineStart = 0; lineStart < inputBuffer.length(); lineStart = segmentStart) {
            while (true) {
                // segmentStart tracks the last break candidate, a space or '|'. When a space or
                // the end is reached and the text from lineStart is maxWidth wide or more, that
                // candidate space becomes '|' and a new line starts after it. An existing '|' ends
                // the line when the text before it is narrower than maxWidth.
                if (segmentEnd < inputBuffer.length() && inputBuffer.charAt(segmentEnd) != ' ') {
                    if (inputBuffer.charAt(segmentEnd) == '|' && font.getSubstringWidth(inputBuffer.toString(), lineStart, segmentEnd - lineStart) < maxWidth) {
                        segmentStart = segmentEnd;
                        break;
                    }
                } else {
                    if (font.getSubstringWidth(inputBuffer.toString(), lineStart, segmentEnd - lineStart) >= maxWidth || segmentEnd >= inputBuffer.length()) {
                        inputBuffer.setCharAt(segmentStart, '|');
                        break;
                    }
                    segmentStart = segmentEnd;
                }
                segmentEnd++;
            }
            segmentStart++;
            segmentEnd = segmentStart;
        }
        // One more '|' is appended after the text.
        inputBuffer.append('|');
        return inputBuffer.toString();
    }

    public static void releaseTexts() {
        texts = null;
    }

    /**
     * The digit strip has 11 glyph rows stacked vertically, and drawNumber uses rows 0 to 9 for
     * the digits.
     */
    public static void loadNumbers() {
        byte[] data = loadResource("numbers.png");
        numberImage = Image.createImage(data, 0, data.length);
        digitWidth = numberImage.getWidth();
        digitHeight = numberImage.getHeight() / 11;
    }

    public static void releaseNumbers() {
        numberImage = null;
    }

    /**
     * Digits are drawn from the right. Unless rightAligned is set, x is moved right by one glyph
     * for each extra digit up to four, so the number starts at screenX. With rightAligned, screenX
     * is the rightmost digit. The clip is left set to the last digit drawn.
     */
    public static void drawNumber(Graphics g, int screenX, int screenY, int value, boolean rightAligned) {
        int currentX = screenX;
        int digit = 0;
        // Shifts right by one glyph for 2 digits, by two for 3 and by three for 4 or more, so
        // numbers of five or more digits start left of screenX. Value 345 starts at screenX + 2
        // widths and draws 5, 4 and 3 while moving left to screenX.
        if (!rightAligned) {
            if (value >= 10) {
                if (value < 100) {
                    currentX += digitWidth;
                } else if (value < 1000) {
                    currentX += digitWidth * 2;
                } else {
                    currentX += digitWidth * 3;
                }
            }
        }
        // digits are drawn right to left from a vertical strip of glyphs
        do {
            digit = value % 10;
            // The clip shows one glyph cell while the strip is moved up by digit rows, so only
            // that digit appears. A value of 0 still draws one '0' because the loop body runs
            // once.
            g.setClip(currentX, screenY, digitWidth, digitHeight);
            g.drawImage(numberImage, currentX, screenY - digit * digitHeight, 20);
            currentX -= digitWidth;
            value /= 10;
        } while (value != 0);
    }
}
