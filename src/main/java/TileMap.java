/*
 * Loads tile-map layers from resource data into static parallel arrays indexed by entry. Each
 * layer is stored either as a flat cell grid or as sparse (x, y, value) triples hashed into eight
 * buckets, and each file can carry animation lists whose frames updateAnimations advances. Layer
 * positions are set directly or through moveSelected, which moves the selected layer and carries
 * the others along using parallax factors and accumulated drift. Drawing goes either straight to
 * the screen through drawTiled, or through the ring buffer. In the buffered path, drawStatic fills
 * the buffer once, then drawScrolling moves its origin one tile and redraws only the uncovered row
 * and column; animated cells are kept in eight slots so their current frame can be repainted.
 * Calls must come in this order: allocate, then loadLayer for each file, then createBuffer, then
 * the draw calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static tile-map store. Each loaded layer entry is a slot in the parallel layer* arrays, filled
 * in load order up to entryCount. The 168x192 view is drawn through an off-screen ring buffer one
 * tile larger on each axis.
 */
public final class TileMap {

    /**
     * Number of entries loaded so far, which is also the next free index in every layer* array;
     * loadLayer only advances it after a file's payloads are read.
     */
    private static byte entryCount;
    public static byte tileWidth;
    public static byte tileHeight;
    /**
     * Width and height of the entry's map in cells; every entry from one file gets the same
     * values.
     */
    public static short[] layerColumns;
    public static short[] layerRows;
    private static byte[] layerIds;
    /**
     * Kind letter read from the file: 'G' entries go to GameCore.addLayerItem, 'T' marks the
     * trigger table and 'C' the collision entry, and any other letter gets no special handling.
     */
    private static char[] layerTypes;
    /**
     * Changed by setFlag and clearFlag and tested by drawLayer.
     */
    private static byte[] layerFlags;
    private static byte[] layerQueueIds;
    /**
     * Storage letter: 'F' entries use layerCells, 'S' entries use a table in cellTables reached
     * through layerTableIndex.
     */
    private static char[] layerFormats;
    private static byte[] layerImageIds;
    /**
     * Tiles per row of the tile image, used to split a cell value into an image row and column.
     */
    private static byte[] layerTilesPerRow;
    private static short[] layerDataLengths;
    private static byte[][] layerCells;
    /**
     * For 'S' entries, the slot in cellTables returned by buildCellTable.
     */
    private static byte[] layerTableIndex;
    private static byte tableCount;
    /**
     * Indexed [table][bucket]; each bucket is a byte array of packed triples sized exactly to its
     * entries.
     */
    private static byte[][][] cellTables;
    /**
     * Cell coordinates of the last match found by hasTile; left unchanged when it finds nothing.
     */
    public static int resultX;
    public static int resultY;
    /**
     * Two shorts per trigger value, the pixel x and y of the cell's centre, so value v sits at 2v
     * and 2v + 1.
     */
    public static short[] tileCoords;
    /**
     * Per trigger value, bit value 1 means the value occurs in the table and bit value 2 means it
     * has been disabled.
     */
    public static byte[] tileFlags;
    /**
     * Index into the anim* arrays for the lists of the entry's file, or -1 when that file has
     * none.
     */
    private static byte[] layerAnimation;
    public static byte animCount;
    /**
     * For each animated file, the number of its lists; list n serves the stored cell value 255 -
     * n.
     */
    public static byte[] animListCounts;
    /**
     * Per list: 0 still, 1 forward loop, 2 backward loop, 3 back and forth, as updateAnimations
     * reads it.
     */
    public static byte[][] animModes;
    public static byte[][] animMaxTicks;
    public static byte[][] animFrameLimits;
    /**
     * Per list, the stored tile values of its frames in order; each is decremented by 1 before
     * use, like any cell value.
     */
    public static byte[][][] animFrameMap;
    /**
     * Current frame position within each list, changed by updateAnimations and read when drawing.
     */
    public static byte[][] animFrameIndex;
    public static byte[][] animTicks;
    public static byte[][] animDirection;
    /**
     * Fixed-point pixel positions of each entry, turned into whole pixels with GameCore.fixedToInt
     * when drawing.
     */
    public static int[] layerX;
    public static int[] layerY;
    /**
     * Entry index and id chosen by selectLayer; moveSelected places the other entries relative to
     * this one.
     */
    public static byte selectedIndex;
    public static byte selectedId;
    /**
     * Fixed-point parallax factors that moveSelected multiplies the selected position by for each
     * other entry.
     */
    public static int[] offsetX;
    public static int[] offsetY;
    /**
     * Accumulated drift added on top of the parallax position; it grows by speed times
     * Game.difficulty on each moveSelected call.
     */
    public static int[] scrollX;
    public static int[] scrollY;
    public static int[] speedX;
    public static int[] speedY;
    /**
     * Pixel coordinates copied out by loadTileCoords.
     */
    public static int tileX;
    public static int tileY;

    public static int cameraX;
    public static int cameraY;

    public static Image buffer;

    public static Graphics bufferGraphics;

    /**
     * Set by createBuffer; all ring wrap arithmetic in the draw methods is done against these
     * sizes.
     */
    private static short bufferWidth;
    private static short bufferHeight;

    public static boolean bufferReady;
    public static boolean initialized;
    /**
     * Map tile shown at the ring origin, compared with the target tile in drawScrolling to decide
     * which row or column to redraw.
     */
    private static int viewX;
    private static int viewY;
    /**
     * Pixel position inside the buffer where the ring's top-left tile starts; the copy-out in
     * drawScrolling begins here and wraps.
     */
    private static int bufferOffsetX;
    private static int bufferOffsetY;
    /**
     * Whole tiles across and down the buffer, the number of cells drawn by drawTileRow and
     * drawTileColumn.
     */
    private static byte viewTilesX;
    private static byte viewTilesY;

    /**
     * Eight slots recording animated cells placed in the buffer: the stored value minus one, the
     * entry, and the buffer position; drawSlots repaints them with their current frame.
     */
    private static int[] slotFrame;
    private static byte[] slotLayer;
    private static int[] slotX;
    private static int[] slotY;
    private static boolean[] slotActive;
    public static int triggerIndex;
    public static int collisionIndex;
    public static int cursorIndex;
    /**
     * Packed five-byte records appended by addEvent and counted by eventCount.
     */
    public static byte[] eventData;
    public static byte eventCount;
    /**
     * Colour used to clear single cells and the whole buffer before tiles are drawn.
     */
    public static int fillColor;

    /**
     * When true, buildCellTable rescales trigger x coordinates into a 192-pixel span centred on
     * the trigger map's width.
     */
    public static boolean useIsometric;

    /**
     * Sizes every per-entry array for count entries and resets the load cursors. Call it before
     * any loadLayer. The animation arrays hold at most 4 animated files, cellTables holds at most
     * 2 hashed tables, and eventData holds 10 five-byte events.
     */
    public static final void allocate(byte count) {
        layerColumns = new short[count];
        layerRows = new short[count];
        layerIds = new byte[count];
        layerTypes = new char[count];
        layerQueueIds = new byte[count];
        layerFormats = new char[count];
        layerImageIds = new byte[count];
        layerTilesPerRow = new byte[count];
        layerDataLengths = new short[count];
        layerCells = new byte[count][];
        layerTableIndex = new byte[count];
        offsetX = new int[count];
        offsetY = new int[count];
        scrollX = new int[count];
        scrollY = new int[count];
        speedX = new int[count];
        speedY = new int[count];

        for (int i = 0; i < count; i++) {
            scrollX[i] = 0;
            scrollY[i] = 0;
        }

        layerFlags = new byte[count];
        layerAnimation = new byte[count];
        animCount = 0;
        animListCounts = new byte[4];
        animModes = new byte[4][];
        animMaxTicks = new byte[4][];
        animFrameLimits = new byte[4][];
        animFrameMap = new byte[4][][];
        animFrameIndex = new byte[4][];
        animTicks = new byte[4][];
        animDirection = new byte[4][];
        cellTables = new byte[2][][];
        layerX = new int[count];
        layerY = new int[count];
        // Table and entry counters restart, so the next loadLayer fills from slot 0.
        tableCount = 0;
        entryCount = 0;
        // -1 means no trigger, collision or cursor entry has been loaded yet.
        triggerIndex = -1;
        collisionIndex = -1;
        cursorIndex = -1;
        eventData = new byte[50];
        eventCount = 0;
    }

    /**
     * Drops every reference taken in allocate, plus the tile coordinate arrays built by
     * buildCellTable. Any later access needs allocate and a reload first.
     */
    public static final void releaseArrays() {
        layerColumns = null;
        layerRows = null;
        layerIds = null;
        layerTypes = null;
        layerQueueIds = null;
        layerFormats = null;
        layerImageIds = null;
        layerTilesPerRow = null;
        layerDataLengths = null;
        layerCells = null;
        layerTableIndex = null;
        offsetX = null;
        offsetY = null;
        speedX = null;
        speedY = null;
        scrollX = null;
        scrollY = null;
        layerFlags = null;
        layerAnimation = null;
        animListCounts = null;
        animModes = null;
        animMaxTicks = null;
        animFrameLimits = null;
        animFrameMap = null;
        animFrameIndex = null;
        animTicks = null;
        animDirection = null;
        cellTables = null;
        tileCoords = null;
        tileFlags = null;
        layerX = null;
        layerY = null;
        eventData = null;
    }

    public static final void createBuffer() {
        // Example: 16 by 16 tiles give a 184 by 208 buffer. tileWidth and tileHeight must already
        // be set.
        bufferWidth = (short) (168 + tileWidth);
        bufferHeight = (short) (192 + tileHeight);

        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();

        // Not ready until drawStatic has filled the whole buffer once. drawLayer checks this flag
        // to choose between a full redraw and an incremental scroll.
        bufferReady = false;
        initialized = true;

        // With the example sizes this is 11 tiles across and 13 down, enough for one drawn row or
        // column to span the whole buffer.
        viewTilesX = (byte) (bufferWidth / tileWidth);
        viewTilesY = (byte) (bufferHeight / tileHeight);
        slotFrame = new int[8];
        slotLayer = new byte[8];
        slotX = new int[8];
        slotY = new int[8];
        slotActive = new boolean[8];

        // All eight animated slots start free.
        for (int i = 0; i < 8; i++) {
            slotActive[i] = false;
        }
    }

    /**
     * Drops the buffer and slot arrays; bufferReady and initialized keep their values, so
     * createBuffer must run again before any buffered drawing.
     */
    public static final void releaseBuffer() {
        buffer = null;
        bufferGraphics = null;
        slotFrame = null;
        slotLayer = null;
        slotX = null;
        slotY = null;
        slotActive = null;
    }

    /**
     * Reads one map file and appends its entries. Layout: columns and rows as unsigned shorts, an
     * entry count byte, then for each entry an id byte, kind char, queue byte, format char and
     * payload length; then the animation lists; then each entry's payload in the same order. With
     * a null imageName the image id is stored as -1 and tiles per row is left as it was.
     */
    public static final void loadLayer(String resName, String imageName, int imageIndex) {
        int imageId = -1;
        short columns;
        short rows;
        byte fileEntryCount;
        byte first;
        byte animTotal;
        byte animIndex;

        if (imageName != null) {
            imageId = GameCore.loadImage(imageName, imageIndex, false);
        }

        byte[] data = GameCore.readResource(resName);
        int reader = GameCore.openReadBuffer(data);
        columns = GameCore.readUnsignedShort(reader);
        rows = GameCore.readUnsignedShort(reader);
        fileEntryCount = GameCore.readSignedByte(reader);
        // Headers are written through a local copy, so entryCount still points at this file's
        // first entry when the payload loop below runs.
        first = entryCount;
        byte i;
        for (i = 0; i < fileEntryCount; i++) {
            layerColumns[first] = columns;
            layerRows[first] = rows;
            layerImageIds[first] = (byte) imageId;
            layerFlags[first] = 0;
            if (imageName != null) {
                // Example: a 128-pixel-wide image with 16-pixel tiles gives 8 tiles per row.
                layerTilesPerRow[first] = (byte) (GameCore.getImageWidth(imageId) / tileWidth);
            }
            layerIds[first] = GameCore.readSignedByte(reader);
            layerTypes[first] = GameCore.readChar(reader);
            layerQueueIds[first] = GameCore.readSignedByte(reader);
            layerFormats[first] = GameCore.readChar(reader);
            layerDataLengths[first] = GameCore.readUnsignedShort(reader);
            switch (layerTypes[first]) {
                case 'G':
                    // Registered with GameCore under the entry's queue id.
                    GameCore.addLayerItem(layerQueueIds[first], (byte) 1, first);
                    break;
                case 'T':
                    // A later 'T' or 'C' entry replaces the index of an earlier one.
                    triggerIndex = first;
                    break;
                case 'C':
                    collisionIndex = first;
                    break;
                default:
                    break;
            }
            first++;
        }

        // A nonzero list count claims the next animation slot, shared by every entry of this file
        // through layerAnimation.
        if ((animTotal = GameCore.readSignedByte(reader)) != 0) {
            animIndex = animCount++;
            animListCounts[animIndex] = animTotal;
            animModes[animIndex] = new byte[animTotal];
            animMaxTicks[animIndex] = new byte[animTotal];
            animFrameLimits[animIndex] = new byte[animTotal];
            animFrameMap[animIndex] = new byte[animTotal][];
            animFrameIndex[animIndex] = new byte[animTotal];
            animTicks[animIndex] = new byte[animTotal];
            animDirection[animIndex] = new byte[animTotal];
            for (byte listIdx = 0; listIdx < animTotal; listIdx++) {
                animModes[animIndex][listIdx] = GameCore.readSignedByte(reader);
                animMaxTicks[animIndex][listIdx] = GameCore.readSignedByte(reader);
                byte frameCount = GameCore.readSignedByte(reader);
                // The frame count is also the wrap limit for the list's frame position.
                animFrameLimits[animIndex][listIdx] = frameCount;
                animFrameMap[animIndex][listIdx] = new byte[frameCount];
                for (byte valueIdx = 0; valueIdx < frameCount; valueIdx++) {
                    animFrameMap[animIndex][listIdx][valueIdx] = GameCore.readSignedByte(reader);
                }
            }
        } else {
            animIndex = -1;
        }

        // Payloads follow the animation block in entry order, so they are read in that order. For
        // a 'T' entry, buildCellTable needs layerColumns[triggerIndex], which the header loop has
        // already set.
        for (byte k = 0; k < fileEntryCount; k++) {
            // 'F' payloads are a flat byte grid, width times height, row-major. 'S' payloads are
            // sparse (x, y, value) triples, hashed by buildCellTable.
            switch (layerFormats[entryCount]) {
                case 'F':
                    layerCells[entryCount] = GameCore.readBytesFrom(reader, layerDataLengths[entryCount]);
                    break;
                case 'S':
                    layerTableIndex[entryCount] = buildCellTable(reader, layerDataLengths[entryCount], layerTypes[entryCount]);
                    break;
                default:
                    break;
            }

            // -1 here when the file had no animation lists.
            layerAnimation[entryCount] = animIndex;
            entryCount++;
        }
        GameCore.closeReadBuffer(reader);
    }

    /**
     * Builds one hashed table from count bytes of triples and returns its slot in cellTables. It
     * makes two passes: the first sizes each bucket exactly, the second fills it. A 'T' table is
     * keyed by value, so hasTile can find a value; any other kind is keyed by (x + y) % 8, so
     * lookupTile can find a cell.
     */
    public static final byte buildCellTable(int reader, short count, char kind) {
        // Triple counts per bucket, gathered in the first pass.
        short[] counts = new short[8];
        byte[] data;
        int maxIndex;
        int scaled;
        int[] fill;
        int i;

        for (i = 0; i < 8; i++) {
            counts[i] = 0;
        }

        // count is a byte count and must be a multiple of 3, so that every triple is complete.
        data = GameCore.readBytesFrom(reader, count);
        maxIndex = -1;

        // Entries are (x, y, value) triples spread over 8 hash buckets.
        for (i = 0; i < count; i += 3) {
            int bucket;
            if (kind == 'T') {
                if ((data[i + 2] & 0xFF) > maxIndex) {
                    maxIndex = data[i + 2] & 0xFF;
                }
                // Example: trigger value 19 goes to bucket 3; a non-trigger cell at (5, 12) goes
                // to bucket 17 % 8 = 1.
                bucket = (data[i + 2] & 0xFF) % 8;
            } else {
                bucket = ((data[i] & 0xFF) + (data[i + 1] & 0xFF)) % 8;
            }
            counts[bucket]++;
        }

        if (kind == 'T') {
            // The shift binds after the addition, so this is (maxIndex + 1) * 2 shorts, an x and a
            // y for each value from 0 to maxIndex.
            tileCoords = new short[maxIndex + 1 << 1];
            tileFlags = new byte[maxIndex + 1];
            for (i = 0; i < maxIndex; i++) {
                tileFlags[i] = 0;
            }
        }

        cellTables[tableCount] = new byte[8][];

        for (i = 0; i < 8; i++) {
            // Buckets are sized exactly, so the second pass fills them with no spare room.
            cellTables[tableCount][i] = new byte[counts[i] * 3];
        }

        i = 0;
        int j = 0;
        if (kind == 'T') {
            // For triggers, i and j are reused as a fixed-point scale of 192 over the trigger
            // map's pixel width and an offset of half their difference. Example: 24 columns of 16
            // pixels give scale 0.5 and offset 96.
            scaled = layerColumns[triggerIndex] * tileWidth;
            i = GameCore.fixedDivide(GameCore.intToFixed(192), GameCore.intToFixed(scaled));
            j = GameCore.intToFixed(scaled - 192 >> 1);
        }

        fill = new int[8];

        for (int k = 0; k < count; k += 3) {
            int bucket;
            if (kind == 'T') {
                bucket = (data[k + 2] & 0xFF) % 8;
                // Centre of the cell in pixels; column 3 with 16-pixel tiles gives 56.
                int x = (data[k] & 0xFF) * tileWidth + (tileWidth >> 1);
                int y = (data[k + 1] & 0xFF) * tileHeight + (tileHeight >> 1);
                if (useIsometric) {
                    // With the example above, x = 56 becomes 28 + 96 = 124.
                    x = GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.intToFixed(x), i) + j);
                }
                tileCoords[(data[k + 2] & 0xFF) << 1] = (short) x;
                tileCoords[((data[k + 2] & 0xFF) << 1) + 1] = (short) y;
                // Assigning 1 marks the value present and clears any disabled bit.
                tileFlags[data[k + 2] & 0xFF] = 1;
            } else {
                bucket = ((data[k] & 0xFF) + (data[k + 1] & 0xFF)) % 8;
            }

            // fill[bucket] is the next free byte in that bucket; each triple is copied as stored.
            cellTables[tableCount][bucket][fill[bucket]] = data[k];
            cellTables[tableCount][bucket][fill[bucket] + 1] = data[k + 1];
            cellTables[tableCount][bucket][fill[bucket] + 2] = data[k + 2];
            fill[bucket] += 3;
        }

        // The slot just filled is returned, then the counter moves to the next one.
        byte index = tableCount;
        tableCount++;
        return index;
    }

    /**
     * Reports whether the trigger value tile is in the layer's table and, on a match, stores its
     * cell coordinates in resultX and resultY. Only bucket tile % 8 is scanned, so tile must not
     * be negative, and only the first matching triple counts.
     */
    public static final boolean hasTile(byte layer, int tile) {
        int bucket = tile % 8;
        int found = 0;
        int pos = 0;
        byte[] data = cellTables[layerTableIndex[layer]][bucket];
        int length = data.length;

        // Steps by whole triples and stops at the first match.
        while (pos < length && found == 0) {
            if ((data[pos + 2] & 0xFF) == tile) {
                found = 1;
            } else {
                pos += 3;
            }
        }

        if (found == 1) {
            resultX = data[pos] & 0xFF;
            resultY = data[pos + 1] & 0xFF;
            return true;
        }
        return false;
    }

    /**
     * Returns the stored value at cell (x, y) of an 'S' entry, scanning only bucket (x + y) % 8. A
     * negative coordinate or no match gives 0, the same as an empty cell; coordinates above 255
     * never match, since the triples hold unsigned bytes.
     */
    public static final int lookupTile(byte layer, int x, int y) {
        if (x < 0 || y < 0) {
            return 0;
        }
        int bucket = (x + y) % 8;
        int found = 0;
        int pos = 0;
        byte[] data = cellTables[layerTableIndex[layer]][bucket];
        int length = data.length;

        while (pos < length && found == 0) {
            if ((data[pos] & 0xFF) == x && (data[pos + 1] & 0xFF) == y) {
                found = 1;
            } else {
                pos += 3;
            }
        }

        if (found == 1) {
            return data[pos + 2] & 0xFF;
        }
        return 0;
    }

    /**
     * Clears the disabled bit of a trigger value and leaves its present bit alone.
     */
    public static final void enableTile(int tile) {
        tileFlags[tile] &= ~2;
    }

    /**
     * Sets the disabled bit, after which loadTileCoords returns false for this value.
     */
    public static final void disableTile(int tile) {
        tileFlags[tile] |= 2;
    }

    /**
     * Copies the value's centre into tileX and tileY whenever it is present, even if disabled, and
     * returns true only when it is present and not disabled. An absent value leaves tileX and
     * tileY unchanged.
     */
    public static final boolean loadTileCoords(int tile) {
        if ((tileFlags[tile] & 1) == 0) {
            return false;
        }
        tileX = tileCoords[tile << 1];
        tileY = tileCoords[(tile << 1) + 1];
        if ((tileFlags[tile] & 2) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Takes pixel coordinates and finds the tile beneath them. An unknown id, a negative
     * coordinate, or a cell past the flat grid's width or end all give 0.
     */
    public static final int getTileAt(byte layerId, int x, int y) {
        int index, col, row, cell;

        if ((index = indexOfLayer(layerId)) == -1) {
            return 0;
        }
        if (x < 0) {
            return 0;
        }
        if (y < 0) {
            return 0;
        }

        // Example: (37, 50) with 16-pixel tiles is column 2, row 3.
        col = x / tileWidth;
        row = y / tileHeight;

        // Sparse entries rely on lookupTile returning 0 for missing cells, so no grid bounds check
        // is made.
        if (layerFormats[index] == 'S') {
            return lookupTile((byte) index, col, row);
        }
        // The column check is needed because a column past the width would otherwise read from the
        // next row.
        if (col >= layerColumns[index] || (cell = row * layerColumns[index] + col) >= layerCells[index].length) {
            return 0;
        }
        return layerCells[index][cell] & 0xFF;
    }

    /**
     * Appends one record at byte eventCount * 5; the third event fills bytes 10 to 14.
     */
    public static final void addEvent(byte first, byte second, byte third, byte fourth, byte fifth) {
        int base = eventCount * 5;
        eventData[base] = first;
        eventData[base + 1] = second;
        eventData[base + 2] = third;
        eventData[base + 3] = fourth;
        eventData[base + 4] = fifth;
        eventCount++;
    }

    /**
     * Linear search in load order; the first entry with this id wins.
     */
    public static final int indexOfLayer(byte layerId) {
        for (byte i = 0; i < entryCount; i++) {
            if (layerIds[i] == layerId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * ORs flag into the entry's flags. The id must be loaded, or the -1 from indexOfLayer makes
     * the array access throw.
     */
    public static final void setFlag(byte layerId, byte flag) {
        int index = indexOfLayer(layerId);
        layerFlags[index] |= flag;
    }

    /**
     * Clears the bits of flag. The same rule about loaded ids holds here.
     */
    public static final void clearFlag(byte layerId, byte flag) {
        int index = indexOfLayer(layerId);
        layerFlags[index] &= ~flag;
    }

    /**
     * Sets the parallax factors of the first entry with this id; an unknown id changes nothing.
     */
    public static final void setOffset(byte layerId, int x, int y) {
        int found = 0;
        int i = 0;
        while (found == 0 && i < entryCount) {
            if (layerIds[i] == layerId) {
                found = 1;
                offsetX[i] = x;
                offsetY[i] = y;
            } else {
                i++;
            }
        }
    }

    /**
     * Sets the drift speed of the first entry with this id; an unknown id changes nothing.
     */
    public static final void setSpeed(byte layerId, int x, int y) {
        int found = 0;
        int i = 0;
        while (found == 0 && i < entryCount) {
            if (layerIds[i] == layerId) {
                found = 1;
                speedX[i] = x;
                speedY[i] = y;
            } else {
                i++;
            }
        }
    }

    /**
     * Sets the fixed-point position of the first entry with this id; an unknown id changes
     * nothing.
     */
    public static final void setPosition(byte layerId, int x, int y) {
        int found = 0;
        int i = 0;
        while (found == 0 && i < entryCount) {
            if (layerIds[i] == layerId) {
                found = 1;
                layerX[i] = x;
                layerY[i] = y;
            } else {
                i++;
            }
        }
    }

    /**
     * selectedId is stored even when no entry matches, and selectedIndex then keeps its previous
     * value.
     */
    public static final void selectLayer(byte layerId) {
        int found = 0;
        byte i = 0;
        selectedId = layerId;
        while (found == 0 && i < entryCount) {
            if (layerIds[i] == layerId) {
                found = 1;
                selectedIndex = i;
            } else {
                i++;
            }
        }
    }

    /**
     * Moves the selected layer to (x, y) and repositions every other entry from it, then advances
     * every entry's drift.
     */
    public static final void moveSelected(int x, int y) {
        setPosition(selectedId, x, y);
        for (byte i = 0; i < entryCount; i++) {
            if (i != selectedIndex) {
                // Trigger and collision entries take the selected position unchanged, with no
                // parallax.
                if (i == triggerIndex || i == collisionIndex) {
                    setPosition(layerIds[i], x, y);
                } else {
                    // Other entries get the position times their factor plus their drift; a factor
                    // of one half moves an entry half as far as the selected layer.
                    setPosition(layerIds[i], GameCore.fixedMultiply(x, offsetX[i]) + scrollX[i], GameCore.fixedMultiply(y, offsetY[i]) + scrollY[i]);
                }
            }
            // Drift grows for every entry, the selected one included, after it has been applied,
            // so the change shows on the next call.
            scrollX[i] += GameCore.fixedMultiply(speedX[i], Game.difficulty);
            scrollY[i] += GameCore.fixedMultiply(speedY[i], Game.difficulty);
        }
    }

    /**
     * Advances the frame position of every list of every animated file by one tick. A list with
     * mode 0 never moves; the others step one frame when their tick counter reaches the delay, and
     * then the counter restarts from 0.
     */
    public static final void updateAnimations() {
        byte[] ticks, delays, index, limits;

        for (int i = 0; i < animCount; i++) {
            byte listCount = animListCounts[i];
            ticks = animTicks[i];
            delays = animMaxTicks[i];
            index = animFrameIndex[i];
            limits = animFrameLimits[i];

            for (int j = 0; j < listCount; j++) {
                byte mode;
                if ((mode = animModes[i][j]) != 0) {
                    ticks[j]++;
                    if (ticks[j] == delays[j]) {
                        ticks[j] = 0;
                        switch (mode) {
                            case 1:
                                index[j]++;
                                if (index[j] == limits[j]) {
                                    index[j] = 0;
                                }
                                break;
                            case 2:
                                index[j]--;
                                if (index[j] < 0) {
                                    index[j] = (byte) (limits[j] - 1);
                                }
                                break;
                            case 3:
                                // Back and forth; bit 1 of the direction marks the backward pass.
                                if ((animDirection[i][j] & 1) == 1) {
                                    index[j]--;
                                    if (index[j] < 0) {
                                        index[j] = (byte) (limits[j] > 1 ? 1 : 0);
                                        animDirection[i][j] &= ~1;
                                    }
                                } else {
                                    index[j]++;
                                    if (index[j] == limits[j]) {
                                        // Example with 4 frames: 0, 1, 2, 3, 2, 1, 0, 1, so the
                                        // end frames show once per sweep; a single-frame list
                                        // stays at 0.
                                        index[j] = (byte) (limits[j] > 1 ? limits[j] - 2 : 0);
                                        animDirection[i][j] |= 1;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Frees every active slot at this buffer x; drawScrolling calls it for the column being
     * overwritten so those cells stop being repainted.
     */
    public static final void removeSlotByX(int x) {
        for (int i = 0; i < 8; i++) {
            if (slotActive[i] && slotX[i] == x) {
                slotActive[i] = false;
            }
        }
    }

    /**
     * Frees every active slot at this buffer y, for the row being overwritten.
     */
    public static final void removeSlotByY(int y) {
        for (int i = 0; i < 8; i++) {
            if (slotActive[i] && slotY[i] == y) {
                slotActive[i] = false;
            }
        }
    }

    /**
     * Takes the first free slot; when all eight are in use the cell is not recorded and will not
     * be repainted with its frames.
     */
    public static final void addSlot(int x, int y, byte layer, int frame) {
        for (int i = 0; i < 8; i++) {
            if (!slotActive[i]) {
                slotFrame[i] = frame;
                slotLayer[i] = layer;
                slotX[i] = x;
                slotY[i] = y;
                slotActive[i] = true;
                return;
            }
        }
    }

    /**
     * Repaints each active slot of layer with its list's current frame. Returns at once for an
     * entry without animation lists.
     */
    public static final void drawSlots(Graphics graphics, byte layer, boolean clear) {
        byte index;
        if ((index = layerAnimation[layer]) == -1) {
            return;
        }

        byte[][] frames = animFrameMap[index];
        byte[] mapIndex = animFrameIndex[index];
        byte perRow = layerTilesPerRow[layer];
        byte imageId = layerImageIds[layer];

        for (int i = 0; i < 8; i++) {
            if (slotActive[i] && slotLayer[i] == layer) {
                int frame = slotFrame[i];
                int value;
                // Slot value v selects list 254 - v. Its current frame, minus one as an unsigned
                // byte, is the image index, with sx the image row and sy the column. Example:
                // frame 10 and perRow 8 give index 9, row 1, column 1.
                byte sx = (byte) ((value = frames[254 - frame][mapIndex[254 - frame]] - 1 & 0xFF) / perRow);
                byte sy = (byte) (value % perRow);

                // Clipped to the slot's tile so only the chosen tile of the image is drawn.
                graphics.setClip(slotX[i], slotY[i], tileWidth, tileHeight);
                if (clear) {
                    bufferGraphics.fillRect(slotX[i], slotY[i], tileWidth, tileHeight);
                }
                GameCore.drawSprite(graphics, slotX[i], slotY[i], (short) imageId, sy * tileWidth, sx * tileHeight, (byte) 0, (byte) 0);
            }
        }
    }

    /**
     * Bit 1 of the entry flags hides it. In the buffered path the fixed-point position is split into
     * a tile and a negative sub-tile shift. Example: 37 pixels with 16-pixel tiles gives tile 2
     * and shift -5.
     */
    public static final void drawLayer(Graphics graphics, byte layer, boolean buffered, boolean clear, boolean render) {
        if ((layerFlags[layer] & 1) != 0) {
            return;
        }
        if (buffered) {
            // Positions are fixed point, so they are turned into whole pixels before being split
            // into tile and shift.
            int vx = GameCore.fixedToInt(layerX[layer]);
            int vy = GameCore.fixedToInt(layerY[layer]);
            int tx = vx / tileWidth;
            int ty = vy / tileHeight;
            int ox = -(vx % tileWidth);
            int oy = -(vy % tileHeight);
            if (!bufferReady) {
                drawStatic(graphics, layer, tx, ty, ox, oy, tileWidth, tileHeight, clear, render);
            } else {
                drawScrolling(graphics, layer, tx, ty, ox, oy, tileWidth, tileHeight, clear, render);
            }
        } else {
            // The unbuffered path draws the 168 by 192 view straight to graphics, wrapping the
            // map, without clearing or recording slots.
            drawTiled(graphics, layer, 168, 192, false, true);
        }
    }

    /**
     * Moves the ring from tile (viewX, viewY) towards (targetX, targetY). It steps the origin one
     * tile on each axis that changed and redraws the uncovered row and column. It then repaints
     * the animated slots and, when render is set, saves the new state and copies the buffer to
     * graphics at (drawX, drawY).
     */
    public static final void drawScrolling(Graphics graphics, byte layer, int targetX, int targetY, int drawX, int drawY, int stepX, int stepY, boolean clear, boolean render) {
        // -1 means no move on that axis, 1 forward (right or down), 0 backward; the value is used
        // below as a multiplier that picks the far edge or the origin.
        int dirX = -1;
        int dirY = -1;
        int curX = viewX;
        int curY = viewY;
        int bufX = bufferOffsetX;
        int bufY = bufferOffsetY;

        if (targetX != curX || targetY != curY) {
            if (curX < targetX) {
                // Moving right, the origin column becomes the new right-hand column, so its slots
                // are dropped before the origin advances. Example: in a 184-wide buffer with
                // 16-pixel steps, origin 176 goes to 192 and wraps to 8.
                removeSlotByX(bufX % bufferWidth);
                if ((bufX += stepX) >= bufferWidth) {
                    bufX -= bufferWidth;
                }
                dirX = 1;
            } else if (curX > targetX) {
                // Moving left, the origin steps back first, and the column now at the origin is
                // the one rewritten.
                if ((bufX -= stepX) < 0) {
                    bufX += bufferWidth;
                }
                removeSlotByX(bufX % bufferWidth);
                dirX = 0;
            }

            if (curY < targetY) {
                removeSlotByY(bufY % bufferHeight);
                if ((bufY += stepY) >= bufferHeight) {
                    bufY -= bufferHeight;
                }
                dirY = 1;
            } else if (curY > targetY) {
                if ((bufY -= stepY) < 0) {
                    bufY += bufferHeight;
                }
                removeSlotByY(bufY % bufferHeight);
                dirY = 0;
            }

            curX = targetX;
            curY = targetY;

            if (dirY > -1) {
                // Forward, the new row is map row targetY + viewTilesY - 1, drawn just above the
                // origin at bufY + bufferHeight - stepY, which drawTileRow wraps; backward, it is
                // map row targetY at the origin. Example: bufY 8 in a 208-high buffer gives 200.
                drawTileRow(layer, targetX, targetY + (viewTilesY - 1) * dirY, bufX, bufY + (bufferHeight - stepY) * dirY, stepX, stepY, clear);
            }
            if (dirX > -1) {
                drawTileColumn(layer, targetX + (viewTilesX - 1) * dirX, targetY, bufX + (bufferWidth - stepX) * dirX, bufY, stepX, stepY, clear);
            }
        }

        // Slots are repainted on every call, even when the view did not move, so animated cells
        // show their current frame.
        drawSlots(bufferGraphics, layer, clear);
        // Width and height from the origin to the buffer's far edges. Example: origin x 8 in a
        // 184-wide buffer gives w 176, so the first piece is 176 wide at drawX and the second is
        // buffer columns 0 to 7 at drawX + 176.
        int w = bufferWidth - bufX;
        int h = bufferHeight - bufY;

        // Without render, the moved origin is not stored, and viewX, viewY and the offsets keep
        // their old values.
        if (render) {
            viewX = curX;
            viewY = curY;
            bufferOffsetX = bufX;
            bufferOffsetY = bufY;
        }
        if (render) {
            // The buffer wraps around, so it is copied out in four pieces.
            GameScreen.setBufferClip(graphics);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawRegion(buffer, bufferOffsetX, bufferOffsetY, w, h, 0, drawX, drawY, 20);
            graphics.drawRegion(buffer, 0, bufferOffsetY, bufferOffsetX, h, 0, drawX + w, drawY, 20);
            graphics.drawRegion(buffer, bufferOffsetX, 0, w, bufferOffsetY, 0, drawX, drawY + h, 20);
            graphics.drawRegion(buffer, 0, 0, bufferOffsetX, bufferOffsetY, 0, w + drawX, h + drawY, 20);
        }
    }

    /**
     * Fills the whole buffer for tile (tx, ty) with the ring origin at buffer pixel 0. When render
     * is set, it also draws the buffer to graphics and marks it ready. Without render the buffer
     * is filled but bufferReady stays false, so the next buffered drawLayer fills it again.
     */
    public static final void drawStatic(Graphics graphics, byte layer, int tx, int ty, int drawX, int drawY, int stepX, int stepY, boolean clear, boolean render) {
        int savedX = layerX[layer];
        int savedY = layerY[layer];

        // The position is aligned to a tile edge for drawTiled and restored at the end; the
        // sub-tile shift is applied instead when copying at drawX, drawY.
        layerX[layer] = GameCore.intToFixed(tx * stepX);
        layerY[layer] = GameCore.intToFixed(ty * stepY);

        if (clear) {
            bufferGraphics.setColor(fillColor);
            bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        }

        // clear is true, so animated cells are recorded as slots; render is false, so the map is
        // clamped rather than wrapped.
        drawTiled(bufferGraphics, layer, bufferWidth, bufferHeight, true, false);
        GameScreen.setBufferClip(graphics);
        if (render) {
            graphics.drawImage(buffer, drawX, drawY, 20);
            bufferReady = true;
        }
        // The ring origin is reset whether or not render is set.
        viewX = tx;
        viewY = ty;
        bufferOffsetY = bufferOffsetX = 0;
        layerX[layer] = savedX;
        layerY[layer] = savedY;
    }

    /**
     * Draws viewTilesX cells of map row ty, starting at column tx, into the buffer at (drawX,
     * drawY), wrapping x at the buffer's right edge. drawY may be up to one buffer height too
     * large and is wrapped once.
     */
    public static final void drawTileRow(byte layer, int tx, int ty, int drawX, int drawY, int stepX, int stepY, boolean clear) {
        byte[] cells = null;
        int count = 0;
        byte perRow = layerTilesPerRow[layer];
        byte imageId = layerImageIds[layer];

        if (drawY >= bufferHeight) {
            drawY -= bufferHeight;
        }

        short w = layerColumns[layer];
        short h = layerRows[layer];
        // Row-major index of the first cell; only used for 'F' entries.
        int cell = tx + ty * w;
        char kind;

        if ((kind = layerFormats[layer]) == 'F') {
            cells = layerCells[layer];
            count = cells.length;
        }

        bufferGraphics.setColor(fillColor);
        byte anim;
        int animThreshold;
        // Values at or above animThreshold are animated. With 3 animated tiles, animThreshold is
        // 252, so stored bytes 253 to 255 are animated.
        if ((anim = layerAnimation[layer]) == -1) {
            animThreshold = 255;
        } else {
            animThreshold = 255 - animListCounts[anim];
        }

        // The loop counts columns despite its name.
        for (int row = 0; row < viewTilesX; row++) {
            int value;
            if (kind == 'F') {
                if (cell >= count || cell < 0) {
                    value = 0;
                } else {
                    value = cells[cell] & 0xFF;
                }
            } else {
                value = lookupTile(layer, tx, ty);
            }

            // Cells outside the map draw as empty; for 'F' an index past the row end would
            // otherwise read the next row.
            if (tx >= w || tx < 0 || ty >= h || ty < 0) {
                value = 0;
            }

            drawCell(value, layer, drawX, drawY, stepX, stepY, animThreshold, perRow, imageId, clear);
            // Wraps once, at the buffer's right edge.
            if ((drawX += stepX) >= bufferWidth) {
                drawX -= bufferWidth;
            }
            cell++;
            tx++;
        }
    }

    /**
     * Draws viewTilesY cells of map column tx, starting at row ty, into the buffer, wrapping y at
     * the buffer's bottom edge; drawX is wrapped once.
     */
    public static final void drawTileColumn(byte layer, int tx, int ty, int drawX, int drawY, int stepX, int stepY, boolean clear) {
        byte[] cells = null;
        int count = 0;
        byte perRow = layerTilesPerRow[layer];
        byte imageId = layerImageIds[layer];

        if (drawX >= bufferWidth) {
            drawX -= bufferWidth;
        }

        short w = layerColumns[layer];
        short h = layerRows[layer];
        int cell = tx + ty * w;
        char kind;

        if ((kind = layerFormats[layer]) == 'F') {
            cells = layerCells[layer];
            count = cells.length;
        }

        bufferGraphics.setColor(fillColor);
        byte anim;
        int animThreshold;
        if ((anim = layerAnimation[layer]) == -1) {
            animThreshold = 255;
        } else {
            animThreshold = 255 - animListCounts[anim];
        }

        for (int row = 0; row < viewTilesY; row++) {
            int value;
            if (kind == 'F') {
                if (cell >= count || cell < 0) {
                    value = 0;
                } else {
                    value = cells[cell] & 0xFF;
                }
            } else {
                value = lookupTile(layer, tx, ty);
            }

            if (tx >= w || tx < 0 || ty >= h || ty < 0) {
                value = 0;
            }

            drawCell(value, layer, drawX, drawY, stepX, stepY, animThreshold, perRow, imageId, clear);
            if ((drawY += stepY) >= bufferHeight) {
                drawY -= bufferHeight;
            }
            // Steps one map row down in the row-major grid.
            cell += layerColumns[layer];
            ty++;
        }
    }

    /**
     * 0 means an empty cell, and is only filled when clear is set. Otherwise value - 1 indexes the
     * tile image, with perRow tiles per image row. Example: perRow 8 and value 19 give index 18,
     * which is image row 2, column 2.
     */
    public static final void drawCell(int value, byte layer, int x, int y, int w, int h, int animThreshold, byte perRow, byte imageId, boolean clear) {
        if (value != 0) {
            // A value at or above the threshold after the decrement records a slot; the raw value
            // is still drawn here, and drawSlots later repaints the current frame over it.
            if (--value >= animThreshold) {
                addSlot(x, y, layer, value);
            }
            int row = value / perRow;
            int col = value % perRow;
            // Clipped to the cell so only one tile of the image is drawn.
            bufferGraphics.setClip(x, y, w, h);
            if (clear) {
                bufferGraphics.fillRect(x, y, w, h);
            }
            GameCore.drawSprite(bufferGraphics, x, y, (short) imageId, col * w, row * h, (byte) 0, (byte) 0);
            return;
        }

        if (clear) {
            bufferGraphics.setClip(x, y, w, h);
            bufferGraphics.fillRect(x, y, w, h);
        }
    }

    /**
     * Draws the visible window of size x by y. When render is true, the map repeats: the start
     * wraps into the map's pixel size. Example: width 320 and start -5 give 320 - 1 - 4 = 315.
     * When render is false, the last column and row are clamped to the map's size instead.
     */
    public static final void drawTiled(Graphics graphics, byte layer, int x, int y, boolean clear, boolean render) {
        byte[][] frames = null;
        byte[] mapIndex = null;
        int startX = GameCore.fixedToInt(layerX[layer]);
        int startY = GameCore.fixedToInt(layerY[layer]);
        short w = layerColumns[layer];
        short h = layerRows[layer];
        byte tileW = tileWidth;
        byte tileH = tileHeight;
        byte perRow = layerTilesPerRow[layer];
        byte imageId = layerImageIds[layer];
        int wrapW;
        int wrapH;
        int firstCol;
        int firstRow;
        int lastCol;
        int lastRow;

        if (render) {
            wrapW = w * tileW;
            wrapH = h * tileH;
            if (startX >= 0) {
                startX %= wrapW;
            } else {
                startX = wrapW - 1 - (-startX - 1) % wrapW;
            }
            if (startY >= 0) {
                startY %= wrapH;
            } else {
                startY = wrapH - 1 - (-startY - 1) % wrapH;
            }
        }

        // Clamped to 0 for a negative start, which can only happen when render is false.
        if ((firstCol = startX / tileW) < 0) {
            firstCol = 0;
        }
        if ((firstRow = startY / tileH) < 0) {
            firstRow = 0;
        }
        // Example: start 0, width 168 and 16-pixel tiles give columns 0 to 10, one extra for a
        // partly visible tile. With render set, lastCol may pass w, and those columns wrap.
        if ((lastCol = (startX + x) / tileW + 1) > w && !render) {
            lastCol = w;
        }
        if ((lastRow = (startY + y) / tileH + 1) > h && !render) {
            lastRow = h;
        }

        byte anim;
        int animThreshold;
        if ((anim = layerAnimation[layer]) == -1) {
            animThreshold = 255;
        } else {
            animThreshold = 255 - animListCounts[anim];
            frames = animFrameMap[anim];
            mapIndex = animFrameIndex[anim];
        }

        char kind = layerFormats[layer];
        // Index of the first cell of firstRow in an 'F' grid.
        int rowBase = firstRow * w;
        byte[] cells = layerCells[layer];
        int value;

        for (int row = firstRow; row < lastRow; row++) {
            int cell = rowBase + firstCol;
            for (int col = firstCol; col < lastCol; col++) {
                if (kind == 'S') {
                    // Sparse entries wrap by taking the column and row modulo the map size.
                    value = lookupTile(layer, col % w, row % h);
                } else {
                    value = cells[cell] & 0xFF;
                }

                if (value != 0) {
                    value--;
                    // Cell position relative to the window being drawn.
                    int px = col * tileW - startX;
                    int py = row * tileH - startY;
                    if (value >= animThreshold) {
                        if (clear) {
                            // Slots are only recorded when drawing into the buffer, where px and
                            // py are buffer coordinates.
                            addSlot(px, py, layer, value);
                        }
                        // The animated value is replaced by its list's current frame. Example:
                        // with 3 lists, stored 255 gives value 254 and list 0, and stored 253
                        // gives list 2.
                        value = frames[254 - value][mapIndex[254 - value]] - 1 & 0xFF;
                    }

                    int sx = value / perRow;
                    int sy = value % perRow;
                    int clipW;
                    int clipH;
                    int clipOffX = 0;
                    int clipOffY = 0;

                    // Example: tileW 16 and px -5 give a clip 11 wide starting at 0, with the
                    // image source shifted by 5.
                    if (px < 0) {
                        clipW = tileW + px;
                        clipOffX = -px;
                        px = 0;
                    } else if (x - px < tileW) {
                        clipW = x - px;
                    } else {
                        clipW = tileW;
                    }

                    if (py < 0) {
                        clipH = tileH + py;
                        clipOffY = -py;
                        py = 0;
                    } else if (y - py < tileH) {
                        clipH = y - py;
                    } else {
                        clipH = tileH;
                    }

                    graphics.setClip(px, py, clipW, clipH);
                    GameCore.drawSprite(graphics, px, py, (short) imageId, sy * tileW + clipOffX, sx * tileH + clipOffY, (byte) 0, (byte) 0);
                }

                cell++;
                // After the last map column, cell steps back one row so the next column reads
                // column 0 of the same row.
                if (col == w - 1) {
                    cell -= w;
                }
            }
            rowBase += w;
            // After the last map row, rowBase returns to row 0.
            if (row == h - 1) {
                rowBase -= w * h;
            }
        }
    }

}
