/*
 * Runs the main game loop as a screen state machine: runGame dispatches on currentScreen each
 * frame, and each screen handler walks its own screenStep sub-states before handing over to the
 * next screen through setScreen. All state lives in static fields shared with GameScreen and
 * GameCore, which render the current screen and load data. stopTimer ends every frame, measuring
 * the frame rate over a ring of ten timestamps and sleeping to cap it at maxFps. The measured rate
 * feeds the difficulty speed factor, which scales every fade, slide and scroll step so they move
 * at a similar pace whatever the frame rate. The usual path runs boot load, three splash logos,
 * the sound prompt, the title menu, mission select, briefing, level load, gameplay and the mission
 * result.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Never instantiated in the shown code; every member is static, so the screens pass data to each
 * other only through these fields.
 */
public final class Game {
	public static final short tileIndexTable[] = {
		0, 3, 9, 24, 20, 5, 24, 40, 27, 72, 
		33, 40, 36, 128, 42, 128, 47, 8, 44, 24, 
		49, 128, 51, 256, 15, 24, 18, 72, 53, 25, 
		58, 3, 61, 5, 56, 24, 40, 128, 69, 24, 
		75, 25, 79, 3, 84, 3, 87, 72, 90, 24, 
		92, 1032, 94, 5, 96, 40, 99, 128, 101, 256, 
		111, 1, 114, 77, 118, 3, 64, 256, 66, 72, 
		6, 128, 13, 128, 82, 128
	};
	/**
	 * Also the level number: setLevel passes it to GameCore.loadLevel, the briefing uses it to
	 * index GameCore.texts, and the result screen advances it to the next mission.
	 */
	public static int bestScore;												// Number of the selected mission
	public static int frameCounter2;
	public static int currentLevel;
	public static int levelStage;
	public static int frame;
	public static int levelPhase;
	public static long levelStartTime;
	public static long levelElapsedTime;
	public static boolean levelStarted;
	public static short gaugeValue;
	public static short gaugeMax;
	public static short gaugeStep;
	public static short gaugeTarget;
	public static int cursorX;
	public static int cursorY;
	public static int cursorFrame;
	/**
	 * Rebuilt every frame at the end of the runGame loop, moving toward a target derived from the
	 * measured frame rate; the menus multiply their fixed-point step sizes by it.
	 */
	public static int difficulty = GameCore.toFixed(1, 0);						// Speed factor, follows the frame rate
	public static final int FADE_SPEED = GameCore.intToFixed(6);
	public static final int SCROLL_SPEED = GameCore.intToFixed(4);
	public static final int SLIDE_SPEED = GameCore.intToFixed(25);
	public static final int SLIDE_ACCELERATION = GameCore.intToFixed(5);
	public static final int RANGE_LIMIT = GameCore.toFixed(49, 1);
	public static final int STEP_MEDIUM = GameCore.intToFixed(15);
	public static final int STEP_LARGE = GameCore.intToFixed(25);
	public static final int STEP_SMALL = GameCore.intToFixed(10);
	public static final int STEP_SHORT = GameCore.intToFixed(10);
	public static final int STEP_LONG = GameCore.intToFixed(20);
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int viewOffset;
	/**
	 * Cleared only by screen 16, which ends the while loop in runGame.
	 */
	private static boolean mainLoopActive;
	public static int loadingStep;
	public static int loadingBar;
	public static int loadingTarget;
	public static int fadeLevel;
	public static int fadeTarget;
	public static boolean fadeIn = false;
	public static boolean fadeOut = false;
	public static String currentStatusText;
	public static String subtitleText;
	/**
	 * Screen handlers read screenStep as their own sub-state; step 0 does one-time setup and in
	 * most handlers falls through into step 1 on the same call.
	 */
	public static int currentScreen;
	public static int screenStep;
	public static int pendingScreen;
	public static int menuState = 0;
	public static int menuCursor;
	public static int menuScroll;
	public static int pauseMode;
	public static boolean transitionActive;
	public static int transitionStep;
	public static int transitionSpeed;
	public static long pausedDurationMs;
	public static long lastPause;
	public static long pauseStartTime;
	public static boolean dirty;
	private static GameScreen gameCanvas;
	public static Random random;
	public static int frameCount;
	public static int fullTurn = GameCore.intToFixed(360);
	public static int maxFps = 60;
	/**
	 * Set from maxFps in runGame and used to derive frameSleepMs and to cap the rate used for
	 * difficulty.
	 */
	private static int frameTimeTarget;									// Frame rate cap in frames per second
	private static int frameSleepMs;
	public static int auxCounter;
	/**
	 * Computed in stopTimer as 10000 divided by the milliseconds spanned by the last ten frames,
	 * which gives frames per second; for example 10 frames in 200 ms gives 50.
	 */
	private static short currentFps;                                  // Current frames per second of the application
	public static long frameStartTime;
	public static long frameNowTime;
	public static long frameDeltaTime;									// frameDeltaTime  = frameNowTime - frameStartTime;
	public static SceneObjects player;
	public static byte levelId;
	public static Image loadingImage = null;
	public static Image menuImage = null;
	public static Image logoImage;
	public static Image bgImage = null;
	public static Image hudImage;
	public static long splashEndTime;
	public static boolean bottomHighlight;
	public static boolean isRightHeld;
	public static Image bufferImage;
	public static Graphics screenGraphics;
	public static boolean hasPendingInput;
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static int textHeight;
	public static int iconX;
	public static int iconY;
	public static int iconWidth;
	public static int iconHeight;
	public static int barX;
	public static int barY;
	public static int barWidth;
	public static int barHeight;
	public static int arrowX;
	public static int arrowY;
	public static final int PANEL_SPEED = GameCore.intToFixed(20);
	public static final short[] menuTextIds = {259, 260, 261};
	public static boolean paused = false;
	/**
	 * Ring buffer of the last ten frame timestamps; frameIndex points at the oldest entry, which
	 * stopTimer reads before overwriting it.
	 */
	public static long[] frameTimes;
	public static int frameIndex = 0;
	/**
	 * Index of the mission currently shown on the selection screen, ranging from 0 to
	 * GameCore.progress.
	 */
	public static int menuItem;
	/**
	 * Mission the slide is heading to, or -1 when no item change is pending.
	 */
	public static int menuSelectionB;
	/**
	 * Signed pixels per frame of the mission slide: positive when moving to the previous mission,
	 * negative when moving to the next.
	 */
	public static int hitCount;
	/**
	 * Horizontal position of the sliding mission entry; it rests at 88, leaves past 276 or below
	 * -100, and re-enters from the opposite edge.
	 */
	public static int menuSelectionC;
	/**
	 * Count of consecutive held slide steps, capped at 6; each count adds SLIDE_ACCELERATION to
	 * the slide speed, and it resets to 0 when neither direction key is held.
	 */
	public static int hasOption;
	/**
	 * Scroll offset of the result text, never above 50; the down key lowers it only while
	 * resultScrollLimit is above 153.
	 */
	public static int resultScroll;
	public static int resultScrollLimit;
	/**
	 * Set only on the result screen that first pushes GameCore.progress past 20 and sets
	 * GameCore.finalUnlocked.
	 */
	public static boolean busy;
	public static int briefingScroll;
	public static int briefingScrollLimit;
	public static String messageText;
	public static char inputChar;
	public static int inputLength;
	public static StringBuffer inputBuffer;
	public static char lastChar;
	public static int inputCursor;
	public static short[] menuOptions = {3, 4, 5, 6, 7, 8};
	public static int slideX;
	public static int slideY;
	public static int slideSpeed;
	public static int slideTarget;
	public static int slideFrom;
	public static int slideTo;
	public static int slideOffset;
	public static int slideDelay;
	private static final int[] widthFactors = {2, 1, 1, 4, 1, 2};
	private static int factorIndex;
	private static final int[] heightFactors = {1, 2, 2, 8, 2, 1};
	private static int factorStep;
	private static short[] spawnIds;
	private static short[] spawnTimes;
	private static boolean[] spawnActive;
	private static int[] spawnX;
	private static int[] spawnY;
	private static byte[] spawnTypes;
	private static boolean[] spawnVisible;
	private static boolean spawnEnabled;
	public static int shakeX;
	public static int shakeY;
	public static int shakeTime;
	public static boolean shakeActive;
	public static boolean flashActive;
	public static boolean blinkActive;
	public static int aimX;
	public static int aimY;
	public static int aimTime;
	public static int aimDistance;
	public static int aimAngle;
	public static int aimSpeed;
	public static boolean aimLocked;
	public static boolean aimVisible;
	public static boolean aimReady;
	public static Image aimImage;
	public static int scoreValue;
	public static int scoreShown;
	public static int bonusValue;
	public static int bonusShown;
	public static int timeBonus;
	public static int killCount;
	public static int killTotal;
	public static int shotCount;
	public static int hitTotal;
	public static int accuracy;
	public static int rankValue;
	public static int medalValue;
	public static int starCount;
	public static int timeLeft;
	public static int timeTotal;
	public static int timerMinutes;
	public static int timerSeconds;
	public static int timerTicks;
	public static int comboCount;
	public static int comboTimer;
	public static int comboMax;
	public static int lifeCount;
	public static int lifeMax;
	public static int energyValue;
	public static int energyMax;
	public static String timeText;
	public static String scoreText;
	public static String rankText;
	public static int textScrollX;
	public static int textScrollY;
	public static int textScrollSpeed;
	public static boolean levelWon;
	public static boolean levelLost;
	public static boolean levelAborted;
	private static int warningTimer;
	private static int warningStep;
	private static int warningX;
	private static int warningY;
	private static int warningBlink;
	private static final int WARNING_STEP = GameCore.intToFixed(2);
	private static final int WARNING_BLINK_STEP = GameCore.intToFixed(2);
	private static final int WARNING_SPEED = GameCore.intToFixed(4);
	private static final int WARNING_DURATION = GameCore.intToFixed(20);
	public static final int PLAYER_ACCEL = GameCore.intToFixed(3);
	public static final int PLAYER_DECEL = GameCore.intToFixed(2);
	public static final int PLAYER_MAX_SPEED = GameCore.intToFixed(14);
	public static final int PLAYER_TURN_SPEED = GameCore.intToFixed(8);
	public static final int PLAYER_DRAG = GameCore.toFixed(15, 1);
	public static final int ENEMY_MAX_SPEED = GameCore.intToFixed(10);
	public static final int ENEMY_ACCEL = GameCore.intToFixed(7);
	public static final int ENEMY_DRAG = GameCore.toFixed(15, 1);
	public static final int BOSS_ACCEL = GameCore.intToFixed(7);
	public static final int BOSS_MAX_SPEED = GameCore.intToFixed(11);
	public static final int BOSS_DRAG = GameCore.toFixed(15, 1);
	public static final int VIEW_DISTANCE = GameCore.intToFixed(200);
	public static final int HIT_RADIUS = GameCore.intToFixed(15);
	public static final int BOUNCE_SPEED = GameCore.intToFixed(3);
	public static int itemLimit = GameCore.intToFixed(40);
	public static int originX;
	public static int originY;
	public static int coinCount;
	public static int gemCount;
	public static int itemCount;
	public static int itemIndex;
	public static int itemTimer;
	public static int pickupX;
	public static int pickupY;
	public static int pickupTimer;
	public static byte mode;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int cameraSpeed;
	public static int worldWidth;
	public static int worldHeight;
	public static int tileWidth;
	public static int tileHeight;
	public static int mapColumns;
	public static int mapRows;
	public static int scrollLimitY;
	public static int scrollLimitX;
	public static int scrollMarginX;
	public static int spawnCounter;
	public static int spawnDelay;
	public static int respawnTimer;
	public static int enemyCount;
	public static int enemyLimit;
	public static boolean cameraLocked;
	public static boolean cameraShaking;
	public static final int CAMERA_DAMPING = GameCore.toFixed(5, 1);
	public static final int CAMERA_SPEED = GameCore.intToFixed(6);
	public static int flagBit = 1;
	public static final int BULLET_SPEED = GameCore.intToFixed(10);
	public static final int BULLET_MIN_SPEED = GameCore.intToFixed(1);
	public static final int BULLET_SPREAD = GameCore.intToFixed(1);
	public static final int MISSILE_TURN_RATE = GameCore.toFixed(30, 1);
	public static final int ROCKET_TURN_RATE = GameCore.toFixed(30, 1);
	public static final int MISSILE_SPEED = GameCore.intToFixed(20);
	public static final int EXPLOSION_GROWTH = GameCore.toFixed(1, 1);
	public static final int EXPLOSION_FADE = GameCore.toFixed(3, 1);
	public static final int SMOKE_RISE = GameCore.toFixed(20, 1);
	public static final int SMOKE_DRIFT = GameCore.toFixed(21, 1);
	public static final int DEBRIS_SPEED = GameCore.intToFixed(6);
	public static int bulletCount;
	public static int missileCount;
	private static int reloadTimer;
	private static boolean reloading;
	private static int fireDelay;
	private static int fireTimer;
	private static int burstCount;
	private static int burstTimer;
	private static int heatLevel;
	private static int heatLimit;
	private static int coolDelay;
	private static int coolTimer;
	private static int weaponIndex;
	public static int[] weaponSlots = {4, 5, 6, 7, 8};
	public static boolean[] weaponUnlocked;
	public static int radarX;
	public static int radarY;
	public static int radarRange;
	public static final int RADAR_NEAR = GameCore.intToFixed(100);
	public static final int RADAR_FAR = GameCore.intToFixed(300);
	public static final int RADAR_STEP = GameCore.intToFixed(100);
	private static int radarSweep;
	private static int radarBlink;
	private static long radarTime;
	private static int lockTimer;
	private static int lockTarget;
	private static int lockStep;
	private static boolean lockActive;
	public static int menuHeight;
	public static boolean glowEnabled;
	public static boolean glowPulse;
	public static int contrastLevel = 128;
	public static boolean glowDown = false;
	private static byte[] colorTable = {20, 25, 19, 24, 18, 22, 16, 21, 15, 20, 16, 19, 18, 17, 19, 16, 20, 15, 21, 16, 23,
			18, 24, 19, 25, 20, 24, 21, 22, 23, 21, 24};
	public static int flashLevel = 0;
	public static boolean flashDone = false;
	private static int[] easyEnemyIds = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
	private static int[] bossIds = {2, 3, 4, 5, 6};
	private static int[] mediumEnemyIds = {3, 4, 5, 6, 7, 8, 9};
	private static int[] pickupIds = {20, 21, 22, 23, 24, 25};
	private static int[] effectIds = {20, 21, 22, 23, 24, 25, 26, 27};
	public static int[][] gridValues;
	public static int[][] gridTimers;
	public static boolean[][] gridVisited;
	public static int[] pathX;
	public static int[] pathY;
	public static short[] pathTypes;
	public static int[][] pathSegments;
	public static int[] pathLengths;
	public static int pathIndex;
	public static int pathCount;
	public static int pathStep;
	public static int pathTimer;
	private static short[] soundQueue;
	private static byte[] soundFlags;
	private static int soundIndex;
	public static final int DIFFICULTY_EASY = GameCore.intToFixed(1);
	public static final int DIFFICULTY_HARD = GameCore.intToFixed(4);
	private static int targetX2, startX, targetY2;
	private static int startY, progress;
	private static short shortState;
	private static int animTimer;
	private static int animSpeed;
	private static byte byteState;
	public static final int ANIM_STEP = GameCore.intToFixed(2);
	public static final int ANIM_EASE = GameCore.toFixed(5, 2);
	public static final int ANIM_MIN_STEP = GameCore.intToFixed(2);
	
	/**
	 * Never returns until screen 16 clears mainLoopActive; afterwards it marks the canvas inactive
	 * and releases the boot data.
	 */
	public static final void runGame() {             // Set up timing and run the main loop
		// Amount difficulty moves toward its target each frame, so the speed factor changes
		// gradually instead of jumping.
		int animation_step = GameCore.toFixed(1, 0);
			
		frameTimeTarget 		= maxFps;
		// Integer division, so at 60 fps the minimum frame time is 16 ms rather than 16.67.
		frameSleepMs 			= 1000/frameTimeTarget;									// Minimum frame time in milliseconds
		frameTimes = new long[10];
		random = new Random();
		frameCount = 0;
		mainLoopActive = true;																				// Set main loop flag
		pauseMode = 0;
		transitionActive = false;
		gameCanvas = BSG.s_device;
		// Screen 0 makes the first loop pass run setLevel(0), which loads the boot data before the
		// splash logos.
		setScreen(0, 0, false);
		
		frameStartTime = System.currentTimeMillis();
		while(mainLoopActive) {
			if (GameScreen.visible && currentScreen != 0)
				shutdown();
				
			// ----------------------------------------------- Screen controller ---------------------------------------------
			switch (currentScreen) {
			    
				// Both the boot load (0) and the level load (14) share the threaded loading screen
				// in setLevel, which picks its work from the screen number.
				case 0:
				case 14: {
					setLevel(currentScreen);                                     // Load boot data or a level
				} break;
			
				case 1: {		
					drawText("universalLogo.png", 3000, 2, 2);											// Show splash logo
				} break;
				
				case 2: {
					drawText("infusioLogo.png", 3000, 3, 3);												// Show splash logo
				} break;
				
				case 3: {
					drawText("dmLogo.png", 2000, 4, 4);													// Show splash logo
				} break;
			
				case 4: {		
					drawMainMenu();															// Sound on/off prompt
				} break;
				
				case 5: {		
					updateTitleMenu();
				} break;
				
				case 6: {		
					updateInfoScreen();
				} break;
				
				case 7: {		
					updateMenu();															// Mission selection
				} break;
				
				case 8: {
					resetInput();														// Mission briefing
				} break;
				
				case 9: {
					updateMission();															// Mission result
				} break;
				
				case 10: {
					// Gameplay updates and renders only while the canvas reports itself visible;
					// otherwise the frame still goes through stopTimer.
					if (GameScreen.visible) {
						updateState();
						gameCanvas.renderFrame();
					}
				} break;
				
				case 11: {		
					updateIntro();
				} break;
				
				case 12: {		
					resetLevel();
				} break;
				
				case 13: {		
					drawText("universalLogo.png", 3000, 16, 14);					// Logo before exit
				} break;	

				case 15: {		
					nextLevel();
				} break;
				
				case 16: {
					mainLoopActive = false;
				} break;
			}
			
			stopTimer();                                     // Frame timing
			int tmp_difficulty;
			// The measured rate is clamped to the range 15 to frameTimeTarget, so a stalled frame
			// or an unusually fast device cannot push the factor past these bounds.
			if ((tmp_difficulty = currentFps) > frameTimeTarget) tmp_difficulty = frameTimeTarget;   // Calculate difficulty
			if (tmp_difficulty < 15) tmp_difficulty = 15;                      // Difficulty max, min range check
			// Ratio of 30 to the clamped rate in fixed point: 30 fps gives 1.0, 60 fps gives 0.5,
			// and anything at or below 15 fps gives 2.0, so slower devices take larger steps per
			// frame.
			tmp_difficulty = GameCore.fixedDivide(GameCore.intToFixed(30), GameCore.intToFixed(tmp_difficulty));
			// auxCounter scales the ratio, so the target is zero whenever auxCounter is zero.
			tmp_difficulty = GameCore.fixedMultiply(auxCounter, tmp_difficulty);		
			
			// Steps difficulty toward the target by animation_step in either direction and clamps
			// it at the target, so it never overshoots.
			if (difficulty < tmp_difficulty) {                         // Step difficulty
				difficulty += animation_step;
				if (difficulty > tmp_difficulty) difficulty = tmp_difficulty;
			} else { difficulty -= animation_step; if (difficulty < tmp_difficulty) difficulty = tmp_difficulty; }
		
		}
		
		GameScreen.active = false;
		GameCore.unloadBootData();
	}
	
	public static final void stopTimer() {  // Call at end of main loop
		long tmp_frameTime;
		frameNowTime = System.currentTimeMillis();
		// Skipped until the ring has wrapped once, because an empty slot holds 0 and would give a
		// meaningless rate.
		if (frameTimes[frameIndex]!=0) currentFps = (short)(10000 / (int)(frameNowTime-frameTimes[frameIndex]));
		// frameStartTime is reset after the sleep, so this measures only the work done during the
		// current frame and not the time spent sleeping.
		frameDeltaTime = (int)(frameNowTime-frameStartTime);
		
		// A long frame is recorded as at most 66 ms after the previous one
		tmp_frameTime=frameNowTime;
		if (frameDeltaTime > 66){
			int previousFrameIndex;
			if ( (previousFrameIndex = frameIndex-1) < 0 ) previousFrameIndex=9;
			// A frame that took more than 66 ms is stored as 66 ms after the previous entry, or at
			// the current time if the previous slot is still empty; frames shorter than that store
			// the real current time.
			tmp_frameTime = (frameTimes[previousFrameIndex]!=0)?(frameTimes[previousFrameIndex]+66):(frameNowTime);
		}
		// Overwrites the oldest entry only after its value has been used for currentFps above.
		frameTimes[frameIndex++]=tmp_frameTime;

		//advance index for next frame
		if (frameIndex==10) frameIndex=0;
		
		
		// Sleeps for the rest of the minimum frame time; for example 10 ms of work at 60 fps
		// sleeps 6 ms, while a frame already over budget only yields.
		if (frameDeltaTime < frameSleepMs) {
			try {
				Thread.currentThread();          // Pause main loop thread
				Thread.sleep(frameSleepMs - frameDeltaTime);
			} catch(Exception e) { }
		} else Thread.yield();
		
		// Increment frame counter
		if (pauseMode == 0) frameCount++;
		
		// Marks the start of the next frame's work time, which the splash screens also use as
		// their clock.
		frameStartTime = System.currentTimeMillis();
		
	}
	
	/**
	 * Blocks the caller until loading finishes, while the canvas runs on its own thread to animate
	 * the loading screen.
	 */
	public static final void setLevel(int targetDC) {	// Show loading screen while boot data or a level loads
		
		// Boot data loads before the loading screen image is read, and that image is loaded only
		// once and kept for later loads.
		if (targetDC == 0) GameCore.loadBootData();
		if (loadingImage == null) try {loadingImage = Image.createImage("/loadingScreen.png");} catch (Exception e) {}
		setScreen(-1,-1,true);
		loadingStep = 0;
		// The bar starts at 85, and the wait below ends only when it reaches 255.
		loadingBar = 85;
		switch (targetDC) {
			
			case 0: loadingTarget = 12;
			    break;
		
			case 14: { 
				// Status text for a level load: mission 0 uses a fixed text, a bonus level shows
				// texts[32] followed by bestScore minus 20, and any other mission shows texts[30]
				// followed by its number.
				loadingTarget = 255;
				if (bestScore == 0) currentStatusText = GameCore.texts[31];
				else if (isBonusLevel(bestScore)) currentStatusText = new StringBuffer().append(GameCore.texts[32]).append(bestScore-20).toString();
				else currentStatusText = new StringBuffer().append(GameCore.texts[30]).append(bestScore).toString();
			} break;
		}                                                               // Set status text
		
		// The canvas is the Runnable for the loader thread and keeps drawing the loading screen
		// while this thread does the actual loading below.
		Thread th_loader = new Thread(gameCanvas);        	// Create new thread
		// 10 is Thread.MAX_PRIORITY, so the loading animation runs ahead of the loading work.
		th_loader.setPriority(10);                                      // Set maximum priority
		th_loader.start();                                              // Start loading screen thread
		
		switch (targetDC) {
		  case 0: GameCore.loadGameData(); break;
		  case 14: GameCore.loadLevel(bestScore, frameCounter2); break;// bestScore = level number
		}
		
		// Spins until loadingBar reaches 255; nothing in this method raises it, so another thread
		// must fill the bar or the loop never ends.
		while (loadingBar < 255){
		loadingBar=loadingBar;
		}                                                     // Wait for the loading bar to fill
		
		// The next screen is chosen before the loader thread stops: splash logos after the boot
		// load, gameplay after a level load.
		switch (targetDC) {
		  case 0: setScreen(1, 1, false); break;
		  case 14: setScreen(10, 10, false); break;
		}
		// The loader thread keeps running while looping is true, so this flag must be cleared
		// before waiting for the thread to end.
		gameCanvas.looping = false;                                                 // Signal thread to stop
		// Busy-waits until the loader thread has exited, so it has finished drawing before the
		// main loop resumes rendering.
		while (th_loader.isAlive()){}                                 // Wait until thread is dead
		
		System.gc();                                                    // Garbage collection trigger
	}
	
	/**
	 * Splash logo screen: loads the named image and shows it for run_time milliseconds, then moves
	 * to targetScreen with targetState.
	 */
	public static final void drawText(final String full_filename, final int run_time, final int targetScreen, final int targetState) {
		
		switch(screenStep) {
			
			// Setup runs once per screen entry; with no break it falls through, so the logo is
			// drawn on the same call.
			case 0: {	
				byte[] imageBuffer;
				logoImage = Image.createImage(imageBuffer = GameCore.readResource(full_filename), 0, imageBuffer.length);
				// The deadline is measured against frameStartTime, which stopTimer refreshes once
				// per frame.
				splashEndTime = System.currentTimeMillis() + run_time;
				// Screen 13 is the logo shown before exit, so sound is stopped only there.
				if (currentScreen == 13) GameCore.stopSound(0, 0, GameCore.intToFixed(1));
				setScreen(-1, -1, true);
				screenStep = 1;
			}
			
			case 1: {	
				gameCanvas.renderFrame();	// Draw the logo
			    // After the deadline the image reference is dropped and gc requested, so each
			    // logo's memory is freed before the next is loaded.
			    if (frameStartTime > splashEndTime) {
					setScreen(targetScreen, targetState, false);
					logoImage = null;
					System.gc();							
				}
			} break;
		}
	}
	
	/**
	 * Waits on this screen until one of two keys is held, stores the sound choice, and then moves
	 * to the title menu (screen 5).
	 */
	public static final void drawMainMenu() {		// Sound on/off prompt

		if (menuImage == null) {
			byte[] imageBuffer;
			// Loaded once and kept, so returning to this screen reuses the image.
			menuImage = Image.createImage(imageBuffer = GameCore.readResource("menuScreen.png"), 0, imageBuffer.length);
		}	
		
		setScreen(-1, -1, true);
		gameCanvas.renderFrame();
		
		boolean aux_bool_1 = false;
		if ((GameScreen.keysHeld & 0x40) != 0) { GameCore.soundEnabled = true; aux_bool_1=true; }
		// Checked after the 0x40 key, so if both keys are held the sound ends up disabled.
		if ((GameScreen.keysHeld & 0x80) != 0) { GameCore.soundEnabled = false; aux_bool_1=true; }
		
		// Settings are saved only when a choice was made; without a key the screen stays and
		// redraws every frame.
		if (aux_bool_1) {
			GameCore.saveSettings();	// Save settings
			setScreen(5, 5, false);
		}
	}

	/**
	 * Mission selection built on the screen fade: fade in, then browse missions with sliding
	 * transitions, then fade out into the briefing, or return to the title menu on the back key.
	 */
	public static final void updateMenu() {		// Mission selection ------------------------------------------------- MISSION SELECT
		
		switch (screenStep) {
			
	      case 0:
			  if (bgImage == null) { 
					byte[] imageBuffer;
					bgImage = Image.createImage(imageBuffer = GameCore.readResource("missionScreen.png"), 0, imageBuffer.length);
				}    
			// The selection opens on the highest unlocked mission, and browsing never goes past
			// it.
			menuItem = GameCore.progress;
		    menuSelectionB = -1;
	        menuSelectionC = 88;
		    hasOption = 0;
		    setScreen(-1, -1, true);
		    screenStep = 1;
	        // clipMargin starts at 88 and shrinks to 0 in step 1 to reveal the screen; step 4
	        // reverses it to fade out.
	        GameScreen.clipMargin = 88;
		   GameCore.stopSound(0, 0, GameCore.intToFixed(1));

	      case 1:
	        gameCanvas.renderFrame();
		    // Shrinks by FADE_SPEED times difficulty per frame, so the fade lasts about the same
		    // time at any frame rate; the clamp to 0 keeps it from going negative.
		    GameScreen.clipMargin -= GameCore.fixedToInt(GameCore.fixedMultiply(FADE_SPEED , difficulty));
	        if (GameScreen.clipMargin < 0) {
	          GameScreen.clipMargin = 0;
	          screenStep = 2; }
	      	break;

		    // Input is read only in this step, so key presses during the slide or the fades are
		    // ignored.
		    case 2:	                                      
					/** Display and option selection **/
					gameCanvas.renderFrame();
			  
			// ---- Handle transitions
		   if((GameScreen.keysHeld & 4) != 0){  if (menuItem > 0) { 
				 // Slide speed grows with each consecutive held step: with difficulty at 1.0 and
				 // hasOption at 2, 25 + 5 × 2 gives 35 pixels per frame.
				 int trnsStepAux = SLIDE_ACCELERATION * hasOption;
				 menuSelectionB = menuItem-1;
				 hitCount = GameCore.fixedToInt(GameCore.fixedMultiply((SLIDE_SPEED+trnsStepAux) , difficulty));
		  		 menuSelectionC = 88;
				 hasOption++;
				 if (hasOption > 6) hasOption=6;
			     screenStep = 3;	
	           }
		   }
		  
		   // Moves to the next mission only while it is unlocked; the negative step slides the
		   // entry to the left.
		   if((GameScreen.keysHeld & 8) != 0){  if (menuItem < GameCore.progress){
			     int trnsStepAux = SLIDE_ACCELERATION * hasOption;
				 menuSelectionB = menuItem+1;
				 hitCount = -GameCore.fixedToInt(GameCore.fixedMultiply((SLIDE_SPEED+trnsStepAux) , difficulty));
				 menuSelectionC = 88;
			     hasOption++;
				 if (hasOption > 6) hasOption=6;
			     screenStep = 3;	
			 }}
		   
		   // Releasing both direction keys drops the acceleration back to the base slide speed.
		   if((GameScreen.keysHeld & 0xc) == 0)  hasOption=0;
		   	 
		  // ----- Handle actions
			  if ((GameScreen.keysPressed & 0x10) != 0) screenStep = 4;					
		  	  
		   // The confirm key is checked after the slide keys, so if both come in the same frame
		   // the fade-out step wins.
		   if ((GameScreen.keysPressed & 0x40) != 0) 
			   if (menuState == 5 || menuState == 8) 	
					screenStep = 5;
					
	      	break;
			  
			// Three phases, chosen by menuSelectionB and the side of 88 the entry is on: sliding
			// out, sliding in from the left, or sliding in from the right.
			case 3: {
				gameCanvas.renderFrame();
	      if (menuSelectionB != -1) {  
	    	  menuSelectionC+= hitCount;
	    	  // Once off screen the new mission becomes current and the entry restarts at the
	    	  // opposite edge. For example, at +35 per frame it goes 88, 123 … 298, then restarts
	    	  // at -100 and comes back to 88.
	    	  if (menuSelectionC > 276 ||  menuSelectionC < -100) {
				  menuItem = menuSelectionB;
				  menuSelectionB = -1; 
	    		  if (hitCount > 0) menuSelectionC = -100;
				  else menuSelectionC = 276;
		 	  }
	      }else if (menuSelectionC < 88) {
	    	  // Slides in from the left edge and snaps to exactly 88 so the resting test in later
	    	  // frames matches.
	    	  menuSelectionC+= hitCount;
	    	  if (menuSelectionC >= 88) {  
	    		  menuSelectionC = 88; 
		    	  screenStep = 2; 
		    	  hitCount=0;
	    	  }
	      }else {
	    	  // Slides in from the right edge with a negative step until it passes 88, then snaps
	    	  // back to 88.
	    	  menuSelectionC+= hitCount;
	    	  if (menuSelectionC < 88) {  
	    		  menuSelectionC = 88; 
		    	  screenStep = 2; 
		    	  slideOffset=0;
	    	  	}
			  }		  	
			
			} break;
			
			case 4: 
		      GameScreen.clipMargin += GameCore.fixedToInt(GameCore.fixedMultiply(FADE_SPEED,difficulty));
		      // Clamped at 88 so the equality test below is reached even when the step does not
		      // divide 88 evenly.
		      if (GameScreen.clipMargin > 88) GameScreen.clipMargin = 88;
		      gameCanvas.renderFrame();
		      if (GameScreen.clipMargin == 88) {
		         System.gc();
			     // Passes the chosen mission to the briefing and loader through bestScore; dirty =
			     // true lets the briefing's back key return here.
			     bestScore = menuItem;
				 frameCounter2 = 0;
				 frame = 3;
				 currentLevel = 0;
				 dirty = true;
				 setScreen(8, 8, false);
				 GameScreen.clipMargin = 0; 
		      }
		      break;
				
		    // Back to the title menu, reachable only when menuState is 5 or 8.
		    case 5: {
			  System.gc();
		      setScreen(5, 5, false);
			} break;	

		}
	}// updateMenu --------------------------------------------------------------------------- MISSION SELECT
	
	/**
	 * Mission result: unloads the level, records progress and saves it, shows scrollable result
	 * text, then continues to the next unlocked briefing, the mission select, or the title menu.
	 */
	public static final void updateMission() {		// Mission result ------------------------------------------------- MISSION RESULT
		// Cleared on every call and set again only in steps 0 and 2, so it is true only on frames
		// where the result text is being shown.
		hasPendingInput = false;
		switch (screenStep) { 
	      case 0:
			GameCore.unloadLevel();
			pauseMode = 0;
			if (bgImage == null) {
				byte[] imageBuffer;
				bgImage = Image.createImage(imageBuffer = GameCore.readResource("missionScreen.png"), 0, imageBuffer.length);
			}
		  markLevelAvailable();
		  GameCore.unlockProgress(bestScore);
		  // finalUnlocked latches, so busy is true only on the one result screen that first passes
		  // progress 20.
		  if (!GameCore.finalUnlocked && GameCore.progress > 20) { GameCore.finalUnlocked = true; busy = true; }
		  else busy = false;
		  
		  GameCore.saveSettings();
		  
		  // 50 is the top scroll position; the limit starts high so scrolling down is allowed
		  // until something lowers it below 154.
		  resultScroll = 50;
		  resultScrollLimit = 999;
		  setScreen(-1, -1, true);
	      screenStep = 1;
	      GameScreen.clipMargin = 88;
		  hasPendingInput = true;
		  
	      case 1:
			gameCanvas.renderFrame();
		      GameScreen.clipMargin -= GameCore.fixedToInt(GameCore.fixedMultiply(FADE_SPEED , difficulty));
	          if (GameScreen.clipMargin < 0) {
	             GameScreen.clipMargin = 0;
	             screenStep = 2; }
	      break;

	      case 2:
			hasPendingInput = true;
			gameCanvas.renderFrame();			  			  
			bottomHighlight = false; isRightHeld = false;
		    // Down scrolls only while resultScrollLimit is above 153; up is always allowed but is
		    // capped at 50 below.
		    if((GameScreen.keysHeld & 2) != 0 && resultScrollLimit > 153) { resultScroll-=GameCore.fixedToInt(GameCore.fixedMultiply(SCROLL_SPEED , difficulty)); bottomHighlight = true; }
			if((GameScreen.keysHeld & 1) != 0) { resultScroll+=GameCore.fixedToInt(GameCore.fixedMultiply(SCROLL_SPEED , difficulty)); isRightHeld = true; }
		    if (resultScroll > 50) resultScroll = 50;
		   	if ((GameScreen.keysPressed & 0x10) != 0) screenStep = 3;
	      break;

	      case 3: 
		      GameScreen.clipMargin += GameCore.fixedToInt(GameCore.fixedMultiply(FADE_SPEED,difficulty));
		      if (GameScreen.clipMargin > 88) GameScreen.clipMargin = 88;
		      gameCanvas.renderFrame();
		      if (GameScreen.clipMargin == 88) {
		         System.gc();
				 // After mission 22 the flow returns to the title menu; otherwise it goes straight
				 // to the next mission's briefing if it is unlocked, or else back to mission
				 // select.
				 if (bestScore==22) setScreen(5, 5, false);
				 else if ((bestScore+1) <= GameCore.progress) {
					// dirty = false disables the briefing's back key, which works only when the
					// briefing was entered from mission select.
					bestScore += 1; frameCounter2 = 0; dirty = false;
			 		setScreen(8, 8, false); }
				 else setScreen(7, 7, false);
				GameScreen.clipMargin = 0;
				}
	      break;
		}
	}// updateMission --------------------------------------------------------------------------- MISSION RESULT
	
	/**
	 * Mission briefing: fades in, shows scrollable text for the mission in bestScore, then either
	 * starts the level load or fades back to mission select.
	 */
	public static final void resetInput() {		// Mission briefing ------------------------------------------------- MISSION BRIEFING
		hasPendingInput = false;
		switch (screenStep) { 
	      case 0:
			if (bgImage == null) {
				byte[] imageBuffer;
				bgImage = Image.createImage(imageBuffer = GameCore.readResource("missionScreen.png"), 0, imageBuffer.length);
			}
		  
		  briefingScroll = 50;
		  briefingScrollLimit = 999;
		  setScreen(-1, -1, true);
	      screenStep = 1;
	      GameScreen.clipMargin = 88;
		  hasPendingInput = true;
		  
		  // Joins three texts for the mission: for mission 3, entries 176, 208 and 236.
		  messageText = new StringBuffer().append(GameCore.texts[173 + bestScore]).append(GameCore.texts[208]).append(GameCore.texts[233 + bestScore]).toString();
		  
	      case 1:
			gameCanvas.renderFrame();
		      GameScreen.clipMargin -= GameCore.fixedToInt(GameCore.fixedMultiply(FADE_SPEED , difficulty));
	          if (GameScreen.clipMargin < 0) {
	             GameScreen.clipMargin = 0;
	             screenStep = 2; }
	      break;

	      case 2:
			hasPendingInput = true;
			gameCanvas.renderFrame();			  			  
			bottomHighlight = false; isRightHeld = false;
		    if((GameScreen.keysHeld & 2) != 0 && briefingScrollLimit > 153) { briefingScroll-=GameCore.fixedToInt(GameCore.fixedMultiply(SCROLL_SPEED , difficulty)); bottomHighlight = true; }
			if((GameScreen.keysHeld & 1) != 0) { briefingScroll+=GameCore.fixedToInt(GameCore.fixedMultiply(SCROLL_SPEED , difficulty)); isRightHeld = true; }
		    if (briefingScroll > 50) briefingScroll = 50;
		   	if ((GameScreen.keysPressed & 0x10) != 0) screenStep = 3;
			
			// Checked after confirm, so if both keys come in the same frame it goes back instead;
			// it applies only when dirty was set by mission select.
			if (dirty && ((GameScreen.keysPressed & 0x40) != 0)) screenStep = 4;
	      break;

	      // Releases the briefing text before the level load that follows.
	      case 3: 
		 	  messageText = null;
			  System.gc();
			  // Screen 14 runs setLevel, which loads the mission in bestScore and then switches to
			  // gameplay.
			  setScreen(14, 13, false);
		      break;

	      // Fades out the same way as mission select, then returns there with clipMargin reset to
	      // 0 for that screen's own fade.
	      case 4: 
		      GameScreen.clipMargin += GameCore.fixedToInt(GameCore.fixedMultiply(FADE_SPEED,difficulty));
		      if (GameScreen.clipMargin > 88) GameScreen.clipMargin = 88;
		      gameCanvas.renderFrame();
		      if (GameScreen.clipMargin == 88) {
		         System.gc();
				 setScreen(7, 7, false);
				GameScreen.clipMargin = 0;
				}
	      break;
		}
	}// resetInput --------------------------------------------------------------------------- MISSION BRIEFING

}
