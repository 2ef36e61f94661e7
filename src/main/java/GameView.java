/*
 * Draws the game onto a full-screen 240x320 canvas and turns raw key events into per-tick logical
 * button states. The run thread repaints every 50 ms through render and paint. paint clears the
 * background and hands GameEngine.drawGame either the screen, translated to the playfield origin
 * (24,4), or a 192x312 off-screen image. While a transition started by startTransition is running,
 * the frame goes to that image, and one of four reveal effects copies it to the screen piece by
 * piece until the effect clears transitioning. keyPressed and keyReleased keep raw bits in
 * keyState, and updateKeyState folds them into pressedKeys, justPressed and justReleased.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Main rendering canvas and input handler.
 * Handles double-buffered rendering, screen transitions, and keyboard input.
 */
public final class GameView extends GameCanvas implements Runnable {

    // --- Static references ---
    public static MIDlet midlet;

    // --- Rendering configuration ---
    private static boolean buffered;
    /**
     * Off-screen copy of the playfield; startTransition makes it 192x312 when buffered is false,
     * and drawTransition drops it again once the effect ends.
     */
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * Taken once in the constructor; on a GameCanvas this draws into the canvas's own off-screen
     * buffer, which render pushes to the display with flushGraphics.
     */
    private static Graphics screenGraphics;
    /**
     * paint draws nothing unless both this flag and ready are true; showNotify sets it and
     * hideNotify clears it.
     */
    public static boolean active;
    public static boolean ready;

    public static int backgroundColor;
    /**
     * Only bit 0 is tested: when set, paint passes the untranslated screen straight to
     * GameEngine.drawGame with no background, buffer or playfield clip.
     */
    public static int renderMode;
    /**
     * Margin in pixels that clipVisible removes equally from every edge of the clip.
     */
    public static int inset;
    /**
     * Frames of screen shake left; paint counts it down only on the unbuffered path.
     */
    public static int shakeTime;

    // --- Thread control ---
    public boolean running;

    // --- Transition state ---
    public static boolean transitioning;
    /**
     * Selects the effect: 0 shutter, 1 zigzag, 2 random strips, 3 growing cells.
     */
    public static byte transitionType;
    /**
     * Progress of effects 0 and 1: rows revealed so far for the shutter, remaining horizontal
     * slide in pixels for the zigzag.
     */
    public static int transitionOffset;
    /**
     * Per-frame speed, which drawTransition combines with GameEngine.difficulty.
     */
    public static int transitionParam;
    /**
     * One entry per row (effect 2) or per cell (effect 3): 0 means not started, 1 or 2 give the
     * slide direction in effect 2, and 1 means started in effect 3.
     */
    public static byte[] rowActive;
    /**
     * Matching progress: remaining slide in pixels for effect 2, square size in MathUtil.toFixed
     * units for effect 3.
     */
    public static short[] rowOffsets;

    // --- Input state ---
    private static int keyState;
    /**
     * Logical buttons held at the last updateKeyState call: 1 up, 2 down, 4 left, 8 right, 16
     * fire, and higher bits for the other keys.
     */
    public static int pressedKeys;
    /**
     * Bits that turned on between the last two updateKeyState calls.
     */
    public static int justPressed;
    /**
     * Bits that turned off between the last two updateKeyState calls.
     */
    public static int justReleased;

    /**
     * Passing false keeps key events flowing to keyPressed and keyReleased; the view makes itself
     * current on the MIDlet's display, so constructing it is enough to show it.
     */
    public GameView(MIDlet midletRef) {
        super(false);
        midlet = midletRef;

        Runtime.getRuntime();

        backgroundColor = 0;
        renderMode = 0;
        inset = 0;
        shakeTime = 0;
        transitioning = false;

        this.setFullScreenMode(true);
        buffered = false;

        screenGraphics = this.getGraphics();

        // With buffered false, no image is made here; startTransition creates a playfield-sized
        // one when needed.
        if (buffered) {
            bufferImage = Image.createImage(240, 320);
            bufferGraphics = bufferImage.getGraphics();
        }

        active = true;
        Display.getDisplay(midlet).setCurrent(this);
    }

    /* --- Lifecycle --- */

    public final void showNotify() {
        active = true;
    }

    public final void hideNotify() {
        // Only states 10 and 14 get the extra pause handling; in every state the view goes
        // inactive, MathUtil state is reset and progress is saved.
        if (GameEngine.state == 10 || GameEngine.state == 14) {
            if (GameEngine.mode == 0) {
                GameEngine.savedTimer = GameEngine.timer;
            }
            if (GameEngine.state == 14) {
                GameEngine.pendingAction = 4;
            } else {
                GameEngine.pauseRequested = true;
            }
            active = false;
            // Clearing raw and logical input means a key held when the app lost focus does not
            // stay down afterwards.
            keyState = pressedKeys = justPressed = justReleased = 0;
        } else {
            active = false;
        }
        MathUtil.resetState();
        System.gc();
        GameEngine.saveProgress();
    }

    /**
     * Same effect as the system calling hideNotify.
     */
    public final void pauseGame() {
        hideNotify();
    }

    /* --- Clipping helpers --- */

    public static void clipFull(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Clamping keeps width and height from going negative. Example: inset 30 gives clip
     * (30,30,180,260) and true; inset 150 gives left 120, so width 0 and false.
     */
    public static boolean clipVisible(Graphics g) {
        int l = inset;
        if (l > 120) l = 120;
        int t = inset;
        if (t > 160) t = 160;
        int w = 240 - (l << 1);
        int h = 320 - (t << 1);
        g.setClip(l, t, w, h);
        return w != 0 && h != 0;
    }

    /**
     * Coordinates are relative to the current translation, so after paint's translate(24,4) this
     * covers screen x 24..215 and y 4..315.
     */
    public static void clipPlayfield(Graphics g) {
        g.setClip(0, 0, 192, 312);
    }

    /* --- Rendering --- */

    public final void render() {
        // Exceptions from drawing are printed and swallowed, so a failing frame does not end the
        // run loop.
        try {
            paint(screenGraphics);
            flushGraphics();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void paint(Graphics screen) {
        if (!ready || !active) {
            return;
        }

        // A running transition forces the buffered path even when buffered is false, because the
        // effects need the finished frame as an image.
        boolean useBuffer = buffered || transitioning;

        if ((renderMode & 1) != 0) {
            // Graphics.translate accumulates, so the offset left by the previous frame is undone
            // first.
            screen.translate(-screen.getTranslateX(), -screen.getTranslateY());
            GameEngine.drawGame(screen);
            return;
        }

        Graphics gc;
        if (useBuffer) {
            gc = bufferGraphics;
            // Same reset for the buffer, then its 192x312 area is cleared with the background
            // color.
            gc.translate(-gc.getTranslateX(), -gc.getTranslateY());
            clipPlayfield(gc);
            gc.setColor(backgroundColor);
            gc.fillRect(0, 0, 192, 312);
        } else {
            gc = screen;
        }

        screen.translate(-screen.getTranslateX(), -screen.getTranslateY());
        clipFull(screen);
        screen.setColor(backgroundColor);

        // Modes 1 and 2 clear the whole screen; other modes clear only the 192-pixel column at x
        // 24 to 215.
        if (GameEngine.mode == 1 || GameEngine.mode == 2) {
            screen.fillRect(0, 0, 240, 320);
        } else {
            screen.fillRect(24, 0, 192, 320);
        }

        if (!useBuffer) {
            // Moves the origin to the playfield corner, so drawGame uses the same coordinates as
            // it does in the buffer.
            screen.translate(24, 4);

            if (shakeTime > 0) {
                // nextInt can be negative, so the remainder lies between -(shakeTime-1) and
                // shakeTime-1, and >>2 rounds toward negative. For example, with shakeTime 20 a
                // remainder of -13 gives -4 and 13 gives 3. The jitter shrinks as shakeTime counts
                // down.
                int dx = (GameEngine.random.nextInt() % shakeTime) >> 2;
                int dy = (GameEngine.random.nextInt() % shakeTime) >> 2;
                // On the last shake frame GameEngine.saveProgress runs, just before the counter
                // reaches 0.
                if (shakeTime == 1) {
                    GameEngine.saveProgress();
                }
                shakeTime--;
                screen.translate(dx, dy);
            }
        }

        // On the buffered path the screen is untranslated here, but drawGame draws into the
        // buffer, whose clip was set above.
        clipPlayfield(screen);
        GameEngine.drawGame(gc);

        if (useBuffer) {
            clipFull(screen);
            screen.translate(-screen.getTranslateX(), -screen.getTranslateY());

            // During a transition the effect copies the buffer piece by piece;
            // GameEngine.drawBackground then gets the full screen as clip.
            if (transitioning) {
                drawTransition(screen);
                clipFull(screen);
                GameEngine.drawBackground(screen);
            } else {
                // Anchor 20 is TOP|LEFT, placing the buffer's corner at the playfield origin
                // (24,4).
                screen.drawImage(bufferImage, 24, 4, 20);
            }
        }
    }

    /* --- Thread --- */

    public final void run() {
        // The loop ends only when running becomes false; each pass paints one frame and sleeps 50
        // ms, so there are at most about 20 frames per second.
        running = true;
        while (running) {
            render();
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
    }

    /* --- Transition effects --- */

    public static void startTransition(byte type) {
        // Only the 192x312 playfield is captured, matching paint's clear and the (24,4) offset
        // that every effect uses.
        if (!buffered) {
            bufferImage = Image.createImage(192, 312);
            bufferGraphics = bufferImage.getGraphics();
        }

        transitionType = type;
        transitioning = true;

        switch (type) {
            case 0: // shutter
                transitionOffset = 0;
                transitionParam = MathUtil.toFixed(12);
                break;
            case 1: // zigzag
                // Starting 240 px away puts images drawn at x -216 and x 264 fully off the
                // 240-wide screen.
                transitionOffset = 240;
                transitionParam = MathUtil.toFixed(12);
                break;
            case 2: // random strips
                // One entry per playfield row, all starting at 0 (not started).
                rowActive = new byte[312];
                rowOffsets = new short[312];
                for (int i = 0; i < 312; i++) {
                    rowActive[i] = 0;
                }
                transitionParam = MathUtil.toFixed(16);
                break;
            case 3: { // growing cells
                // 416 = 16 columns x 26 rows of 12-pixel cells covering 192x312.
                rowActive = new byte[416];
                rowOffsets = new short[416];
                transitionParam = MathUtil.toFixed(2);
                for (int i = 0; i < 416; i++) {
                    rowActive[i] = 0;
                }
                break;
            }
        }
    }

    private static void drawTransition(Graphics screen) {
        // The same step goes to whichever effect is running this frame.
        int step = MathUtil.multiply(transitionParam, GameEngine.difficulty);

        switch (transitionType) {
            case 0:
                drawShutter(screen, step);
                break;
            case 1:
                drawZigzag(screen, step);
                break;
            case 2:
                drawRandomStrips(screen, step);
                break;
            case 3:
                drawCellGrow(screen, step);
                break;
        }

        // Once an effect clears transitioning and buffered is false, the buffer and row arrays are
        // released; the next startTransition makes new ones, and the next paint takes the
        // unbuffered path.
        if (!transitioning && !buffered) {
            bufferImage = null;
            rowOffsets = null;
            rowActive = null;
        }
    }

    // Shutter transition
    private static void drawShutter(Graphics g, int step) {
        int w = bufferImage.getWidth();
        int h = bufferImage.getHeight();
        // A clip width of w+24 reaches from the screen's left edge to the image's right edge at x
        // 24+w.
        int clipW = w + 24;

        // Each row is drawn by clipping to one line and drawing the whole image through it.
        for (int y = 4; y < 4 + transitionOffset; y += 2) {
            g.setClip(0, y, clipW, 1);
            g.drawImage(bufferImage, 24, 4, 20);
        }

        // The bottom band climbs from the last row. With h 312, the top rows are even (4, 6, ...)
        // and the bottom rows are odd (315, 313, ...), so every row is filled once the bands meet.
        for (int y = 4 + h - 1; y >= 4 + h - 1 - transitionOffset; y -= 2) {
            g.setClip(0, y, clipW, 1);
            g.drawImage(bufferImage, 24, 4, 20);
        }

        transitionOffset += MathUtil.toStep(step);
        if (transitionOffset >= h) {
            transitioning = false;
        }
    }

    // Zigzag transition
    private static void drawZigzag(Graphics g, int step) {
        int w = bufferImage.getWidth();
        int h = bufferImage.getHeight();
        int clipW = w + 24;
        int endY = 4 + h;

        for (int y = 4; y < endY; y++) {
            g.setClip(0, y, clipW, 1);
            int x;
            // Even screen rows come in from the left and odd rows from the right; both meet at x
            // 24 as the offset falls to 0.
            if (y % 2 == 0) {
                x = 24 - transitionOffset;
            } else {
                x = 24 + transitionOffset;
            }
            g.drawImage(bufferImage, x, 4, 20);
        }

        transitionOffset -= MathUtil.toStep(step);
        if (transitionOffset <= 0) {
            transitioning = false;
        }
    }

    // Random strips transition
    private static void drawRandomStrips(Graphics g, int step) {
        // Up to count rows of each direction start per frame; once every row has started,
        // startStrip does nothing.
        int count = MathUtil.toStep(MathUtil.multiply(MathUtil.toFixed(7), GameEngine.difficulty));
        for (int i = 0; i < count; i++) {
            // Type 1 slides in from the left and type 2 from the right, both starting 240 px away.
            startStrip((byte) 1, (short) 240, 312);
            startStrip((byte) 2, (short) 240, 312);
        }

        int w = bufferImage.getWidth();
        int h = bufferImage.getHeight();
        int clipW = w + 24;
        int endY = 4 + h;
        boolean done = true;

        for (int y = 4; y < endY; y++) {
            int idx = y - 4;
            if (rowActive[idx] != 0) {
                g.setClip(0, y, clipW, 1);
                int x;
                if (rowActive[idx] == 1) {
                    x = 24 - rowOffsets[idx];
                } else {
                    x = 24 + rowOffsets[idx];
                }
                g.drawImage(bufferImage, x, 4, 20);
                // Offsets here are whole pixels; the row is drawn at its old offset, then moved
                // closer and clamped at 0.
                rowOffsets[idx] -= MathUtil.toStep(step);
                if (rowOffsets[idx] <= 0) {
                    rowOffsets[idx] = 0;
                } else {
                    done = false;
                }
            } else {
                done = false;
            }
        }

        // Finishes only when all 312 rows have started and reached 0, since any unstarted row
        // clears done.
        if (done) {
            transitioning = false;
        }
    }

    // Cell transition: each 12x12 cell is revealed by a square growing from its centre
    private static void drawCellGrow(Graphics g, int step) {
        // Cells start at size 0, so each appears as a growing square.
        int count = MathUtil.toStep(MathUtil.multiply(MathUtil.toFixed(10), GameEngine.difficulty));
        for (int i = 0; i < count; i++) {
            startStrip((byte) 1, (short) 0, 416);
        }

        int idx = 0;
        int maxSize = MathUtil.toFixed(12);
        boolean done = true;

        // idx runs column by column, so idx = col*26 + row.
        for (int col = 0; col < 16; col++) {
            for (int row = 0; row < 26; row++) {
                if (rowActive[idx] != 0) {
                    // Sizes are stored in toFixed units and converted here, unlike the pixel
                    // offsets of the strip effect.
                    int size = MathUtil.toStep(rowOffsets[idx]);
                    // Centres the square in its cell. Example: col 2, row 3, size 4 gives x
                    // 24+24+6-2 = 52 and y 36+4+6-2 = 44, a 4x4 clip at (52,44).
                    int x = col * 12 + 24 + 6 - (size >> 1);
                    int y = row * 12 + 4 + 6 - (size >> 1);
                    g.setClip(x, y, size, size);
                    g.drawImage(bufferImage, 24, 4, 20);
                    rowOffsets[idx] += step;
                    // Growth stops at toFixed(12); a cell counts as finished only after it has
                    // been clamped.
                    if (rowOffsets[idx] > maxSize) {
                        rowOffsets[idx] = (short) maxSize;
                    } else {
                        done = false;
                    }
                } else {
                    done = false;
                }
                idx++;
            }
        }

        if (done) {
            transitioning = false;
        }
    }

    /**
     * Picks a random row and takes the first inactive one at or after it, wrapping to 0. Math.abs
     * turns the possibly negative remainder into 0..range-1. endIdx is the row just before start,
     * so the scan visits each index once and gives up when all are active; for example, range 312
     * with start 0 gives endIdx 311.
     */
    private static void startStrip(byte type, short offset, int range) {
        int rand = GameEngine.random.nextInt();
        int start = Math.abs(rand % range);
        int endIdx = start - 1;
        if (endIdx < 0) {
            endIdx = range - 1;
        }
        int idx = start;
        while (true) {
            if (rowActive[idx] == 0) {
                rowActive[idx] = type;
                rowOffsets[idx] = offset;
                return;
            }
            if (idx == endIdx) {
                return;
            }
            idx++;
            if (idx == range) {
                idx = 0;
            }
        }
    }

    /* --- Input handling --- */

    public static void resetInput() {
        // Clears raw and logical input together, so the next updateKeyState reports no release
        // edges.
        keyState = pressedKeys = justPressed = justReleased = 0;
    }

    public static void releaseModifiers() {
        // Drops the raw bits of keys -6/64 and -7/128, so they read as released until pressed
        // again.
        keyState &= ~4096;
        keyState &= ~8192;
    }

    /**
     * One bit per key; 128 and 64 share bits with -7 and -6, and unknown codes give 0, so they
     * change nothing.
     */
    private static int keyToMask(int key) {
        switch (key) {
            // Digit, * and # codes are the standard MIDP KEY_NUM0..KEY_NUM9, KEY_STAR and
            // KEY_POUND values.
            case 48: // '0'
                return 1;
            case 42: // '*'
                return 1024;
            case 35: // '#'
                return 2048;
            case 49: // '1'
                return 2;
            case 50: // '2'
                return 4;
            case 51: // '3'
                return 8;
            case 52: // '4'
                return 16;
            case 53: // '5'
                return 32;
            case 54: // '6'
                return 64;
            case 55: // '7'
                return 128;
            case 56: // '8'
                return 256;
            case 57: // '9'
                return 512;
            case -1:    // UP
                return 16384;
            case -2:    // DOWN
                return 32768;
            case -3:    // LEFT
                return 65536;
            case -4:    // RIGHT
                return 131072;
            case -5:    // FIRE
                return 262144;
            case 128:
            case -7:
                return 8192;
            case 64:
            case -6:
                return 4096;
            default:
                return 0;
        }
    }

    public final synchronized void keyPressed(int key) {
        // Each held key keeps its own bit, so several can be down at once.
        keyState |= keyToMask(key);
    }

    public final synchronized void keyReleased(int key) {
        keyState &= ~keyToMask(key);
    }

    public static void updateKeyState() {
        int prev = pressedKeys;

        // Each mask is an OR of keyToMask bits: 16398 is UP plus 1, 2, 3; 33664 is DOWN plus 7, 8,
        // 9; 65682 is LEFT plus 1, 4, 7; 131656 is RIGHT plus 3, 6, 9; 262176 is FIRE plus 5.
        // Corner digits therefore give diagonals; for example, 1 sets logical bits 1 and 4.
        pressedKeys = ifKeyHeld(16398, 1);
        pressedKeys |= ifKeyHeld(33664, 2);
        pressedKeys |= ifKeyHeld(65682, 4);
        pressedKeys |= ifKeyHeld(131656, 8);
        pressedKeys |= ifKeyHeld(262176, 16);
        // Raw bit 8192 (-7/128) feeds both logical 32 and 128; 4096 feeds 64, # feeds 256, * feeds
        // 512 and 0 feeds 1024.
        pressedKeys |= ifKeyHeld(8192, 32);
        pressedKeys |= ifKeyHeld(4096, 64);
        pressedKeys |= ifKeyHeld(8192, 128);
        pressedKeys |= ifKeyHeld(2048, 256);
        pressedKeys |= ifKeyHeld(1024, 512);
        pressedKeys |= ifKeyHeld(1, 1024);

        // Mutual exclusion
        if ((pressedKeys & 4) != 0) pressedKeys &= ~8;
        // This check and the one above run in order, so when both directions are held the first
        // wins: left beats right and up beats down. For example, 1 with 3 keeps bits 1 and 4 and
        // drops 8.
        if ((pressedKeys & 8) != 0) pressedKeys &= ~4;
        if ((pressedKeys & 1) != 0) pressedKeys &= ~2;
        if ((pressedKeys & 2) != 0) pressedKeys &= ~1;

        // Just pressed
        justPressed = 0;
        // Edges compare against prev from the previous call, so calling updateKeyState twice in
        // one tick loses the first call's edges.
        if ((pressedKeys & 1) != 0 && (prev & 1) == 0) justPressed |= 1;
        if ((pressedKeys & 2) != 0 && (prev & 2) == 0) justPressed |= 2;
        if ((pressedKeys & 4) != 0 && (prev & 4) == 0) justPressed |= 4;
        if ((pressedKeys & 8) != 0 && (prev & 8) == 0) justPressed |= 8;
        if ((pressedKeys & 16) != 0 && (prev & 16) == 0) justPressed |= 16;
        if ((pressedKeys & 32) != 0 && (prev & 32) == 0) justPressed |= 32;
        if ((pressedKeys & 64) != 0 && (prev & 64) == 0) justPressed |= 64;
        if ((pressedKeys & 128) != 0 && (prev & 128) == 0) justPressed |= 128;
        if ((pressedKeys & 256) != 0 && (prev & 256) == 0) justPressed |= 256;
        if ((pressedKeys & 512) != 0 && (prev & 512) == 0) justPressed |= 512;
        if ((pressedKeys & 1024) != 0 && (prev & 1024) == 0) justPressed |= 1024;

        // Just released
        justReleased = 0;
        // Release edges mirror the press edges over the same 11 logical bits.
        if ((pressedKeys & 1) == 0 && (prev & 1) != 0) justReleased |= 1;
        if ((pressedKeys & 2) == 0 && (prev & 2) != 0) justReleased |= 2;
        if ((pressedKeys & 4) == 0 && (prev & 4) != 0) justReleased |= 4;
        if ((pressedKeys & 8) == 0 && (prev & 8) != 0) justReleased |= 8;
        if ((pressedKeys & 16) == 0 && (prev & 16) != 0) justReleased |= 16;
        if ((pressedKeys & 32) == 0 && (prev & 32) != 0) justReleased |= 32;
        if ((pressedKeys & 64) == 0 && (prev & 64) != 0) justReleased |= 64;
        if ((pressedKeys & 128) == 0 && (prev & 128) != 0) justReleased |= 128;
        if ((pressedKeys & 256) == 0 && (prev & 256) != 0) justReleased |= 256;
        if ((pressedKeys & 512) == 0 && (prev & 512) != 0) justReleased |= 512;
        if ((pressedKeys & 1024) == 0 && (prev & 1024) != 0) justReleased |= 1024;
    }

    private static int ifKeyHeld(int mask, int result) {
        // Returns result if any raw key in mask is held, else 0.
        return (keyState & mask) != 0 ? result : 0;
    }
}
