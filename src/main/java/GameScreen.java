/*
 * Full-screen canvas that draws the game each frame and turns key events into per-frame input
 * bits. paint clears the 176x208 screen to backgroundColor and calls Game.paintScreen for a
 * 168x192 play area at offset (4,8). It draws either straight to the screen or, while a transition
 * runs, into an offscreen buffer that one of four reveal effects copies to the screen line by line
 * or tile by tile. keyPressed and keyReleased keep a raw mask in keyState, which updateKeyEdges
 * folds into held, pressed and released bits; most state is static and shared with Game.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    public static boolean is6680Platform;
    public static boolean is6630Platform;
    public static MIDlet midlet;
    private static boolean buffered;
    /**
     * Offscreen image the size of the play area, copied to (4,8) so it leaves 4-pixel side borders
     * and 8-pixel top and bottom borders.
     */
    private static Image buffer;
    private static Graphics bufferGraphics;
    private static Graphics screenGraphics;
    public static boolean visible;
    /**
     * paint draws nothing unless both active and visible are true.
     */
    public static boolean active;
    public static int backgroundColor;
    /**
     * Bit 1 makes paint give Game.paintScreen the whole screen with the translation reset and no
     * clear, border or clip.
     */
    public static int renderFlags;
    public static int clipMargin;
    /**
     * Frames of screen shake left; each direct paint uses one.
     */
    public static int shakeFrames;
    public boolean looping;
    public static boolean transitionActive;
    public static byte transitionType;
    public static int transitionOffset;
    /**
     * Fixed-point speed per frame, scaled by Game.difficulty in drawTransition.
     */
    public static int transitionAmount;
    /**
     * One entry per row (type 2, 192 rows) or per tile (type 3, 224 tiles); 0 means the cell has
     * not started, otherwise it holds the kind given to spawnPiece.
     */
    public static byte[] cellActive;
    public static short[] cellOffsets;
    /**
     * Raw mask built from keyCodeToMask bits, changed only inside the synchronized key callbacks.
     */
    private static int keyState;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;

    public GameScreen(MIDlet owner) {
        super(false);
        // A missing property becomes an empty string, so containsText always gets a string to
        // search.
        String platform = System.getProperty("microedition.platform");
        if (platform == null) {
            platform = "";
        }

        if (GameCore.containsText(platform, "6680")) {
            is6680Platform = true;
        } else {
            is6680Platform = false;
        }

        if (GameCore.containsText(platform, "6630")) {
            is6630Platform = true;
        } else {
            is6630Platform = false;
        }

        midlet = owner;
        Runtime.getRuntime();
        backgroundColor = 0;
        renderFlags = 0;
        clipMargin = 0;
        shakeFrames = 0;
        transitionActive = false;
        this.setFullScreenMode(true);
        // With buffered false, the buffer exists only while a transition runs: startTransition
        // allocates it and drawTransition drops it.
        buffered = false;
        screenGraphics = this.getGraphics();
        DirectUtils.getDirectGraphics(screenGraphics);
        if (buffered) {
            buffer = Image.createImage(168, 192);
            bufferGraphics = buffer.getGraphics();
        }

        visible = true;
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void showNotify() {
        visible = true;
    }

    public final void hideNotify() {
        // Only screen 10 is paused on hide, and the pause menu is queued only when no menu is
        // already open (checkCollisions 0).
        if (Game.currentScreen == 10) {
            if (Game.checkCollisions == 0) {
                Game.lastPause = Game.frameStartTime;
            }

            Game.resumeRequested = true;
            visible = false;
            // Clearing every key field means no key counts as held or newly pressed when play
            // resumes.
            keysPressed = keysReleased = keysHeld = keyState = 0;
        } else {
            visible = false;
        }

        // Runs whatever the screen, so sound stops every time the canvas is hidden.
        GameCore.stopAllSounds();
        System.gc();
    }

    public final void suspend() {
        this.hideNotify();
    }

    public static final void setFullClip(Graphics g) {
        g.setClip(0, 0, 176, 208);
    }

    // Clips to the screen shrunk by clipMargin on every side; false when nothing is left visible.
    public static final boolean applyInsetClip(Graphics g) {
        int marginX;
        // Each margin is capped at half the screen, e.g. clipMargin 100 gives marginX 88 (width 0)
        // and marginY 100 (height 8), so the call returns false.
        if ((marginX = clipMargin) > 88) marginX = 88;
        int marginY;
        if ((marginY = clipMargin) > 104) marginY = 104;
        int clipWidth = 176 - (marginX << 1);
        int clipHeight = 208 - (marginY << 1);
        g.setClip(marginX, marginY, clipWidth, clipHeight);
        if (clipWidth != 0 && clipHeight != 0) return true; else return false;
    }

    public static final void setBufferClip(Graphics g) {
        g.setClip(0, 0, 168, 192);
    }

    public final void renderFrame() {
        // Paints into the canvas's own off-screen Graphics; flushGraphics then pushes the result
        // to the display.
        this.paint(screenGraphics);
        this.flushGraphics();
    }

    public final void paint(Graphics g) {
        if (active && visible) {
            int useBuffer;
            draw:
            {
                // The buffer path is used during transitions, so the scene can be finished
                // off-screen and then revealed by an effect.
                if (!buffered && !transitionActive) {
                    useBuffer = 0;
                } else {
                    useBuffer = 1;
                }

                if ((renderFlags & 1) != 0) {
                    g.translate(-g.getTranslateX(), -g.getTranslateY());
                    Game.paintScreen(g);
                    break draw;
                }

                Graphics target;
                if (useBuffer != 0) {
                    (target = bufferGraphics).translate(-target.getTranslateX(), -target.getTranslateY());
                    setBufferClip(target);
                    target.setColor(backgroundColor);
                    target.fillRect(0, 0, 168, 192);
                } else {
                    target = g;
                }

                // The whole screen, borders included, is cleared in both paths.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                setFullClip(g);
                g.setColor(backgroundColor);
                g.fillRect(0, 0, 176, 208);
                if (useBuffer == 0) {
                    // Puts the direct drawing at (4,8), the same spot the buffer is copied to.
                    g.translate(4, 8);
                    // Screen shake: random offset that fades out with the remaining frames
                    if (shakeFrames > 0) {
                        // With 12 frames left, nextInt() % 12 lies in -11..11 and >> 2 gives
                        // -3..2; at 1 frame left the offset is always 0, so the shake dies out.
                        int shakeX = Game.random.nextInt() % shakeFrames >> 2;
                        int shakeY = Game.random.nextInt() % shakeFrames >> 2;
                        --shakeFrames;
                        g.translate(shakeX, shakeY);
                    }
                }

                // On the direct path this limits paintScreen to the 168x192 play area at the
                // current offset, shake included.
                setBufferClip(g);
                Game.paintScreen(target);
                if (useBuffer != 0) {
                    setFullClip(g);
                    g.translate(-g.getTranslateX(), -g.getTranslateY());
                    // While a transition runs, the effect composes the buffer onto the screen
                    // instead of the plain copy; anchor 20 is TOP|LEFT.
                    if (transitionActive) {
                        drawTransition(g);
                        break draw;
                    }

                    g.drawImage(buffer, 4, 8, 20);
                }
            }
        }

    }

    /**
     * Repaints about every 50 ms until looping is cleared.
     */
    public final void run() {
        this.looping = true;

        while (this.looping) {
            this.renderFrame();

            try {
                Thread.sleep(50L);
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Type 0 grows stripes from the top and bottom edges starting at 0, type 1 slides alternate
     * lines in from 176 pixels out, and types 2 and 3 start with every cell inactive. spawnPiece
     * writes an offset whenever it activates a cell, so offsets need no reset.
     */
    public static final void startTransition(byte type) {
        if (!buffered) {
            buffer = Image.createImage(168, 192);
            bufferGraphics = buffer.getGraphics();
        }

        transitionType = type;
        transitionActive = true;
        switch (type) {
            case 0:
                transitionOffset = 0;
                transitionAmount = GameCore.intToFixed(12);
                break;
            case 1:
                transitionOffset = 176;
                transitionAmount = GameCore.intToFixed(12);
                break;
            case 2:
                cellActive = new byte[192];
                cellOffsets = new short[192];

                for (int i = 0; i < 192; ++i) {
                    cellActive[i] = 0;
                }

                transitionAmount = GameCore.intToFixed(16);
                break;
            case 3:
                cellActive = new byte[224];
                cellOffsets = new short[224];
                transitionAmount = GameCore.intToFixed(2);

                for (int i = 0; i < 224; ++i) {
                    cellActive[i] = 0;
                }

                return;
            default:
        }

    }

    public static final void drawTransition(Graphics g) {
        // The per-frame step for every effect is transitionAmount times Game.difficulty in fixed
        // point.
        int step = GameCore.fixedMultiply(transitionAmount, Game.difficulty);
        switch (transitionType) {
            case 0:
                drawStripeExpand(g, step);
                break;
            case 1:
                drawStripeShift(g, step);
                break;
            case 2:
                drawPieceScatter(g, step);
                break;
            case 3:
                drawTileGrowth(g, step);
                break;
            default:
        }

        // Once an effect finishes, its buffer and cell arrays are released, so the next
        // startTransition allocates fresh ones.
        if (!transitionActive && !buffered) {
            buffer = null;
            cellOffsets = null;
            cellActive = null;
        }

    }

    public static final void drawStripeExpand(Graphics g, int step) {
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        int clipWidth = width + 4;
        int limit = 8 + transitionOffset;

        int line;
        // Top rows are drawn on even y, moving down. With transitionOffset 24, rows 8, 10, ..., 30
        // are drawn.
        for (line = 8; line < limit; line += 2) {
            g.setClip(0, line, clipWidth, 1);
            g.drawImage(buffer, 4, 8, 20);
        }

        // Bottom rows start at 199 and go up on odd y, so they interleave with the top rows. With
        // transitionOffset 24 this covers 199 down to 175.
        for (limit = (line = 8 + height - 1) - transitionOffset; line >= limit; line -= 2) {
            g.setClip(0, line, clipWidth, 1);
            g.drawImage(buffer, 4, 8, 20);
        }

        transitionOffset += GameCore.fixedToInt(step);
        // Ends once each pass spans the full 192-pixel height; the next paint then copies the
        // whole buffer.
        if (transitionOffset >= height) {
            transitionActive = false;
        }

    }

    public static final void drawStripeShift(Graphics g, int step) {
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        int clipWidth = width + 4;
        int bottom = 8 + height;
        int line = 8;
        if (line < bottom) {
            do {
                g.setClip(0, line, clipWidth, 1);
                int x;
                // Even rows are pushed left and odd rows right. At the start offset 176, x is -172
                // or 180, so each 168-pixel row lies wholly off the 176-pixel screen.
                if (line % 2 == 0) {
                    x = 4 - transitionOffset;
                } else {
                    x = 4 + transitionOffset;
                }

                g.drawImage(buffer, x, 8, 20);
            } while (++line < bottom);
        }

        transitionOffset -= GameCore.fixedToInt(step);
        if (transitionOffset <= 0) {
            transitionActive = false;
        }

    }

    public static final void drawPieceScatter(Graphics g, int step) {
        int count;
        // New pieces per frame scale with Game.difficulty, about 7 per side each frame at step 1.0.
        // spawnPiece does nothing once every row is taken.
        for (count = GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.intToFixed(7), Game.difficulty)); count > 0; --count) {
            spawnPiece((byte) 1, (short) 176, 192);
            spawnPiece((byte) 2, (short) 176, 192);
        }

        int width = buffer.getWidth();
        int height = buffer.getHeight();
        int clipWidth = width + 4;
        int bottom = 8 + height;
        boolean finished = true;
        // Rows with no piece yet are skipped and show the background, and they keep finished
        // false.
        for (int line = 8; line < bottom; ++line) {
            int row = line - 8;
            if (cellActive[row] != 0) {
                g.setClip(0, line, clipWidth, 1);
                int x;
                if (cellActive[row] == 1) {
                    // Kind 1 slides in from the left and kind 2 from the right. Each offset
                    // shrinks by step and is clamped at 0.
                    x = 4 - cellOffsets[row];
                } else {
                    x = 4 + cellOffsets[row];
                }

                g.drawImage(buffer, x, 8, 20);
                cellOffsets[row] -= GameCore.fixedToInt(step);
                if (cellOffsets[row] <= 0) {
                    cellOffsets[row] = 0;
                } else {
                    finished = false;
                }
            } else {
                finished = false;
            }
        }

        // Finished only when all 192 rows are active and every offset has reached 0.
        if (finished) {
            transitionActive = false;
        }

    }

    public static final void drawTileGrowth(Graphics g, int step) {
        int row = 0;
        int column = 0;
        int index = 0;
        // Up to this many tiles start per frame, each at size 0.
        int count = GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.intToFixed(10), Game.difficulty));

        while (count > 0) {
            spawnPiece((byte) 1, (short) 0, 224);
            --count;
        }

        index = 0;
        int maxSize = GameCore.intToFixed(12);
        boolean finished = true;

        // 14 x 16 grid of 12-pixel tiles, each revealed from its centre outwards
        for (column = 0; column < 14; ++column) {
            for (row = 0; row < 16; ++row) {
                // Tiles are stored column by column, so index is column * 16 + row.
                if (cellActive[index] != 0) {
                    int size = GameCore.fixedToInt(cellOffsets[index]);
                    // The clip is a size x size square centred on the tile. Column 2, row 3 at
                    // size 6 gives a clip at (31, 47), 6 pixels square.
                    g.setClip(column * 12 + 4 + 6 - (size >> 1), row * 12 + 8 + 6 - (size >> 1), size, size);
                    g.drawImage(buffer, 4, 8, 20);
                    cellOffsets[index] += step;
                    // A tile that passes 12 pixels is clamped to exactly 12 and counts as done. On
                    // later frames it grows past 12 again and is clamped again, so it stays done.
                    if (cellOffsets[index] > maxSize) {
                        cellOffsets[index] = (short) maxSize;
                    } else {
                        finished = false;
                    }
                } else {
                    finished = false;
                }

                ++index;
            }
        }

        if (finished) {
            transitionActive = false;
        }
    }

    // Activates the first free cell at or after a random position, wrapping around once.
    public static final void spawnPiece(byte kind, short offset, int count) {
        int start;
        // The remainder lies in (-count, count), so abs keeps the start inside 0..count-1. count
        // must not exceed the length of the cell arrays.
        int index = start = Math.abs(Game.random.nextInt() % count);
        int last;
        // last is the index just before start, so with count 192 and start 50 the scan visits
        // 50..191 and then 0..49. A full array is left unchanged.
        if ((last = start - 1) < 0) {
            last = count - 1;
        }

        while (true) {
            if (cellActive[index] == 0) {
                cellActive[index] = kind;
                cellOffsets[index] = offset;
                return;
            }

            if (index == last) {
                return;
            }

            if (++index == count) {
                index = 0;
            }
        }
    }

    public static final void resetKeys() {
        keyState = 0;
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
    }

    public final int keyCodeToMask(int keyCode) {
        // Digit keys 0-9 (codes 48-57) give bits 1 to 512, star gives 1024 and pound 2048. The
        // negative codes -1 to -5 give 16384 to 262144, -6 gives 4096 and -7 gives 8192. Any other
        // code gives 0 and changes nothing.
        switch (keyCode) {
            case -7:
                return 8192;
            case -6:
                return 4096;
            case -5:
                return 262144;
            case -4:
                return 131072;
            case -3:
                return 65536;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        keyState |= this.keyCodeToMask(keyCode);
    }

    public final synchronized void keyReleased(int keyCode) {
        keyState &= ~this.keyCodeToMask(keyCode);
    }

    /**
     * Call once per frame: pressed and released compare keysHeld with its value from the previous
     * call, so each change is reported for exactly one call.
     */
    public static final void updateKeyEdges() {
        int previous = keysHeld;
        // Each game bit is set by several keys. Bit 1 by code -1 or digits 1-3, bit 2 by -2 or
        // 7-9, bit 4 by -3 or 1, 4, 7, bit 8 by -4 or 3, 6, 9, bit 16 by -5 or 5. Code -7 sets
        // both 32 and 128.
        keysHeld = ifKeyHeld(16398, 1);
        keysHeld |= ifKeyHeld(33664, 2);
        keysHeld |= ifKeyHeld(65682, 4);
        keysHeld |= ifKeyHeld(131656, 8);
        keysHeld |= ifKeyHeld(262176, 16);
        keysHeld |= ifKeyHeld(8192, 32);
        keysHeld |= ifKeyHeld(4096, 64);
        keysHeld |= ifKeyHeld(8192, 128);
        keysHeld |= ifKeyHeld(2048, 256);
        keysHeld |= ifKeyHeld(1024, 512);
        keysHeld |= ifKeyHeld(1, 1024);
        // Opposite bits cannot be held together: when both are held, 4 wins over 8 and 1 wins over
        // 2. Digit 1 still sets 1 and 4 together.
        if ((keysHeld & 4) != 0) {
            keysHeld &= -9;
        }

        if ((keysHeld & 8) != 0) {
            keysHeld &= -5;
        }

        if ((keysHeld & 1) != 0) {
            keysHeld &= -3;
        }

        if ((keysHeld & 2) != 0) {
            keysHeld &= -2;
        }

        keysPressed = 0;
        if ((keysHeld & 1) != 0 && (previous & 1) == 0) {
            keysPressed |= 1;
        }

        if ((keysHeld & 2) != 0 && (previous & 2) == 0) {
            keysPressed |= 2;
        }

        if ((keysHeld & 4) != 0 && (previous & 4) == 0) {
            keysPressed |= 4;
        }

        if ((keysHeld & 8) != 0 && (previous & 8) == 0) {
            keysPressed |= 8;
        }

        if ((keysHeld & 16) != 0 && (previous & 16) == 0) {
            keysPressed |= 16;
        }

        if ((keysHeld & 32) != 0 && (previous & 32) == 0) {
            keysPressed |= 32;
        }

        if ((keysHeld & 64) != 0 && (previous & 64) == 0) {
            keysPressed |= 64;
        }

        if ((keysHeld & 128) != 0 && (previous & 128) == 0) {
            keysPressed |= 128;
        }

        if ((keysHeld & 256) != 0 && (previous & 256) == 0) {
            keysPressed |= 256;
        }

        if ((keysHeld & 512) != 0 && (previous & 512) == 0) {
            keysPressed |= 512;
        }

        if ((keysHeld & 1024) != 0 && (previous & 1024) == 0) {
            keysPressed |= 1024;
        }

        keysReleased = 0;
        if ((keysHeld & 1) == 0 && (previous & 1) != 0) {
            keysReleased |= 1;
        }

        if ((keysHeld & 2) == 0 && (previous & 2) != 0) {
            keysReleased |= 2;
        }

        if ((keysHeld & 4) == 0 && (previous & 4) != 0) {
            keysReleased |= 4;
        }

        if ((keysHeld & 8) == 0 && (previous & 8) != 0) {
            keysReleased |= 8;
        }

        if ((keysHeld & 16) == 0 && (previous & 16) != 0) {
            keysReleased |= 16;
        }

        if ((keysHeld & 32) == 0 && (previous & 32) != 0) {
            keysReleased |= 32;
        }

        if ((keysHeld & 64) == 0 && (previous & 64) != 0) {
            keysReleased |= 64;
        }

        if ((keysHeld & 128) == 0 && (previous & 128) != 0) {
            keysReleased |= 128;
        }

        if ((keysHeld & 256) == 0 && (previous & 256) != 0) {
            keysReleased |= 256;
        }

        if ((keysHeld & 512) == 0 && (previous & 512) != 0) {
            keysReleased |= 512;
        }

        if ((keysHeld & 1024) == 0 && (previous & 1024) != 0) {
            keysReleased |= 1024;
        }

    }

    /**
     * Returns bit if any raw key in mask is down, and 0 otherwise.
     */
    public static final int ifKeyHeld(int mask, int bit) {
        return (keyState & mask) != 0 ? bit : 0;
    }
}
