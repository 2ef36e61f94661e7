/*
 * A full-screen MIDP game canvas that draws the game and turns keypad events into per-frame input
 * masks. The run loop repaints about every 50 ms through paintFrame, which paints onto the canvas
 * graphics and flushes them. paint clears the 128x160 screen and has GameState.draw render the
 * 126x144 play area at offset (1, 8), either straight to the screen with optional shake or through
 * a back buffer. Key callbacks set bits in rawKeys, and updateKeys folds those into gameKeys with
 * pressedKeys and releasedKeys edges. Almost all state is static, so the canvas is treated as a
 * single instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameCanvasScreen extends GameCanvas implements Runnable {

	public static MIDlet midlet;

	/**
	 * The constructor sets this false before testing it, so the back buffer is only created when
	 * that assignment is changed.
	 */
	private static boolean useBackBuffer;

	private static Image backBuffer;
	private static Graphics backBufferGraphics;
	private static Graphics screenGraphics;

	public static boolean shown;
	public static boolean started;

	public static int backgroundColor;

	/**
	 * When bit 1 is set, paint gives GameState.draw the screen graphics with the origin reset and
	 * does no clearing, clipping or offset.
	 */
	public static int renderFlags;

	public static int zoom;

	/**
	 * Counts down one per painted frame and also bounds the size of each shake offset.
	 */
	public static int shakeAmount;

	public boolean running;

	public static boolean paused;

	/**
	 * Bitmask of held device keys built from keyToMask, and written by the synchronized key
	 * callbacks.
	 */
	private static int rawKeys;

	public static int gameKeys;
	public static int pressedKeys;
	public static int releasedKeys;

	public GameCanvasScreen(MIDlet midletArg) {
		// Passing false keeps keyPressed and keyReleased events coming, which is the only way
		// rawKeys gets filled.
		super(false);

		midlet = midletArg;

		Runtime.getRuntime();

		backgroundColor = 0x000000;
		renderFlags = 0;
		zoom = 0;
		shakeAmount = 0;
		paused = false;
		useBackBuffer = false;

		// This is GameCanvas's own off-screen graphics, so drawing here appears only after
		// flushGraphics.
		screenGraphics = getGraphics();

		if (useBackBuffer) {
			backBuffer = Image.createImage(128, 160);
			backBufferGraphics = backBuffer.getGraphics();
		}

		shown = true;

		Display.getDisplay(midlet).setCurrent(this);
	}

	public final void showNotify() {
		shown = true;
		setFullScreenMode(true);
	}

	public final void hideNotify() {
		// In states 10 and 14 the game is sent to a pause or menu and all key masks are zeroed, so
		// no key still reads as held when the canvas comes back.
		if ((GameState.state == 10) || (GameState.state == 14)) {
			if (GameState.subState == 0) GameState.resumeState = GameState.activeState;
			if (GameState.state == 14) {
				GameState.menuMode = 4;
			} else {
				GameState.pauseRequested = true;
			}
			shown = false;
			releasedKeys = pressedKeys = gameKeys = rawKeys = 0;
		} else {
			shown = false;
		}

		GameResources.stopAllMusic();
		System.gc();
	}

	public final void pauseGame() {
		hideNotify();
	}

	public static final void setFullClip(Graphics g) {
		g.setClip(0, 0, 128, 160);
	}

	/**
	 * Insets the clip by zoom on every side, capped so it can't go past the centre. For example,
	 * zoom 20 gives the clip (20, 20, 88, 120), while zoom 70 caps the sides at 64, gives width 0
	 * and returns false.
	 */
	public static final boolean setZoomClip(Graphics g) {
		int horizontalClip = zoom > 64 ? 64 : zoom;
		int verticalClip = zoom > 80 ? 80 : zoom;

		int clipWidth = 128 - (horizontalClip << 1);
		int clipHeight = 160 - (verticalClip << 1);

		g.setClip(horizontalClip, verticalClip, clipWidth, clipHeight);

		if ((clipWidth == 0) || (clipHeight == 0)) return false;
		return true;
	}

	public static final void setPlayClip(Graphics g) {
		g.setClip(0, 0, 126, 144);
	}

	public final void paintFrame() {
		paint(screenGraphics);
		flushGraphics();
	}

	public final void paint(Graphics g) {
		if (!started) return;
		if (!shown) return;
		boolean bufferedPaint = useBackBuffer || paused;

		if ((renderFlags & 1) != 0) {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			GameState.draw(g);
			return;
		}

		Graphics renderGraphics = (bufferedPaint) ? backBufferGraphics : g;

		if (bufferedPaint) {
			renderGraphics.translate(-renderGraphics.getTranslateX(), -renderGraphics.getTranslateY());
			setPlayClip(renderGraphics);
			renderGraphics.setColor(backgroundColor);
			renderGraphics.fillRect(0, 0, 126, 144);
		}

		// Resets any translation left over from the previous frame before clearing the whole
		// screen.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		setFullClip(g);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, 128, 160);

		if (!bufferedPaint) {
			// Moves the origin to the top-left of the 126x144 play area.
			g.translate(1, 8);

			// screen shake: random offset that decays each frame
			if (shakeAmount > 0) {
				// % binds before >>, so the result of nextInt() % shakeAmount is divided by four,
				// rounding down. For example, with shakeAmount 9 a remainder of -7 gives -2.
				int offsetX = GameState.random.nextInt() % shakeAmount >> 2;
				int offsetY = GameState.random.nextInt() % shakeAmount >> 2;
				shakeAmount--;
				g.translate(offsetX, offsetY);
			}
		}

		setPlayClip(g);
		GameState.draw(renderGraphics);

		if (bufferedPaint) {
			setFullClip(g);
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			// While paused, the frame is drawn into the buffer but never copied, so the screen
			// shows only the background colour.
			if (paused) return;
			g.drawImage(backBuffer, 1, 8, Graphics.LEFT | Graphics.TOP);
		}
	}

	public final void run() {
		running = true;

		while (running) {
			paintFrame();

			try {
				// Sets the frame rate to about 20 per second at most, and an interrupt only ends
				// the wait early.
				Thread.sleep(50L);
			} catch (Exception e) {
			}
		}
	}

	public final static void clearKeys() {
		rawKeys = 0;
		gameKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	public final static void clearExtraKeys() {
		// Clears the two soft-key bits, 4096 and 8192, leaving all other held keys as they are.
		rawKeys &= -4097;
		rawKeys &= -8193;
	}

	// maps a device key code to its raw key bit
	public final int keyToMask(int key) {
		// Digits 0 to 9 map to bits 1 to 512, * to 1024 and # to 2048, the two soft-key codes to
		// 4096 and 8192, and codes -1 to -5 to 16384 up to 262144. Any other code gives 0 and is
		// ignored.
		switch (key) {
			case -7:
			case 128:
				return 8192;
			case -6:
			case 64:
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
		}
		return 0;
	}

	public final synchronized void keyPressed(int keyCode) {
		rawKeys |= keyToMask(keyCode);
	}

	public final synchronized void keyReleased(int keyCode) {
		// XOR with all ones is the bitwise complement, so this clears only this key's bit.
		rawKeys &= (keyToMask(keyCode) ^ 0xFFFFFFFF);
	}

	public final static void updateKeys() {
		int previousKeys = gameKeys;

		// Each logical bit is set if any raw key in its mask is held. For example, 16398 is
		// 16384+8+4+2, so bit 1 comes from code -1 or digits 1, 2 or 3. Raw bit 8192 feeds both
		// bit 32 and bit 128.
		gameKeys = keyBit(16398, 1) | keyBit(33664, 2) | keyBit(65682, 4) | keyBit(131656, 8) | keyBit(
			262176, 16) | keyBit(8192, 32) | keyBit(4096, 64) | keyBit(8192, 128) | keyBit(
			2048, 256) | keyBit(1024, 512) | keyBit(1, 1024);

		// opposite directions cancel each other
		if ((gameKeys & 4) != 0) gameKeys &= -9;
		// The test for bit 4 runs first, so when 4 and 8 are both held, 4 is kept and 8 is
		// dropped; in the same way bit 1 wins over bit 2.
		if ((gameKeys & 8) != 0) gameKeys &= -5;
		if ((gameKeys & 1) != 0) gameKeys &= -3;
		if ((gameKeys & 2) != 0) gameKeys &= -2;

		// Edges compare against the previous call, so updateKeys must run once per frame for a
		// press to show up for exactly one frame.
		pressedKeys = 0;

		if (((gameKeys & 1) != 0) && ((previousKeys & 1) == 0)) {
			pressedKeys |= 1;
		}

		if (((gameKeys & 2) != 0) && ((previousKeys & 2) == 0)) {
			pressedKeys |= 2;
		}

		if (((gameKeys & 4) != 0) && ((previousKeys & 4) == 0)) {
			pressedKeys |= 4;
		}

		if (((gameKeys & 8) != 0) && ((previousKeys & 8) == 0)) {
			pressedKeys |= 8;
		}

		if (((gameKeys & 0x10) != 0) && ((previousKeys & 0x10) == 0)) {
			pressedKeys |= 0x10;
		}

		if (((gameKeys & 0x20) != 0) && ((previousKeys & 0x20) == 0)) {
			pressedKeys |= 0x20;
		}

		if (((gameKeys & 0x40) != 0) && ((previousKeys & 0x40) == 0)) {
			pressedKeys |= 0x40;
		}

		if (((gameKeys & 0x80) != 0) && ((previousKeys & 0x80) == 0)) {
			pressedKeys |= 0x80;
		}

		if (((gameKeys & 0x100) != 0) && ((previousKeys & 0x100) == 0)) {
			pressedKeys |= 0x100;
		}

		if (((gameKeys & 0x200) != 0) && ((previousKeys & 0x200) == 0)) {
			pressedKeys |= 0x200;
		}

		if (((gameKeys & 0x400) != 0) && ((previousKeys & 0x400) == 0)) {
			pressedKeys |= 0x400;
		}

		releasedKeys = 0;

		if (((gameKeys & 1) == 0) && ((previousKeys & 1) != 0)) {
			releasedKeys |= 1;
		}

		if (((gameKeys & 2) == 0) && ((previousKeys & 2) != 0)) {
			releasedKeys |= 2;
		}

		if (((gameKeys & 4) == 0) && ((previousKeys & 4) != 0)) {
			releasedKeys |= 4;
		}

		if (((gameKeys & 8) == 0) && ((previousKeys & 8) != 0)) {
			releasedKeys |= 8;
		}

		if (((gameKeys & 0x10) == 0) && ((previousKeys & 0x10) != 0)) {
			releasedKeys |= 0x10;
		}

		if (((gameKeys & 0x20) == 0) && ((previousKeys & 0x20) != 0)) {
			releasedKeys |= 0x20;
		}

		if (((gameKeys & 0x40) == 0) && ((previousKeys & 0x40) != 0)) {
			releasedKeys |= 0x40;
		}

		if (((gameKeys & 0x80) == 0) && ((previousKeys & 0x80) != 0)) {
			releasedKeys |= 0x80;
		}

		if (((gameKeys & 0x100) == 0) && ((previousKeys & 0x100) != 0)) {
			releasedKeys |= 0x100;
		}

		if (((gameKeys & 0x200) == 0) && ((previousKeys & 0x200) != 0)) {
			releasedKeys |= 0x200;
		}

		if (((gameKeys & 0x400) == 0) && ((previousKeys & 0x400) != 0)) {
			releasedKeys |= 0x400;
		}
	}
	
	/**
	 * Returns value if any bit of mask is held in rawKeys, and 0 otherwise.
	 */
	public final static int keyBit(int mask, int value) {
		if ((rawKeys & mask) != 0) return value;
		return 0;
	}
}
