/*
 * Runs the main game loop as a screen state machine: runGame dispatches on currentScreen each
 * frame, and each screen handler walks its own subState sub-states before handing over to the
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
	public static int missionNumber;												// Number of the selected mission
	public static int missionPhase;
	public static int totalScore;
	public static int levelStage;
	public static int levelPhase;
	public static long levelStartTime;
	public static long levelElapsedTime;
	public static boolean levelStarted;
	public static short gaugeValue;
	public static int gaugeMax;
	public static int gaugeStep;
	public static short gaugeTarget;
	public static int cursorX;
	public static int cursorY;
	public static int cursorFrame;
	/**
	 * Rebuilt every frame at the end of the runGame loop, moving toward a target derived from the
	 * measured frame rate; the menus multiply their fixed-point step sizes by it.
	 */
	public static int difficulty = GameCore.parseFixedDecimal(1, 0);						// Speed factor, follows the frame rate
	public static final int FADE_SPEED = GameCore.intToFixed(6);
	public static final int SCROLL_SPEED = GameCore.intToFixed(4);
	public static final int SLIDE_SPEED = GameCore.intToFixed(25);
	public static final int SLIDE_ACCELERATION = GameCore.intToFixed(5);
	public static final int RANGE_LIMIT = GameCore.parseFixedDecimal(49, 1);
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
	public static volatile int loadingBar;
	public static int loadingTarget;
	public static int fadeLevel;
	public static int fadeTarget;
	public static boolean fadeIn = false;
	public static boolean fadeOut = false;
	public static String currentStatusText;
	public static String subtitleText;
	/**
	 * Screen handlers read subState as their own sub-state; step 0 does one-time setup and in
	 * most handlers falls through into step 1 on the same call.
	 */
	public static int currentScreen;
	public static int subState;
	public static int pendingScreen;
	public static int menuCursor;
	public static int menuScroll;
	public static boolean transitionActive;
	public static int transitionStep;
	public static int transitionSpeed;
	public static long pausedDurationMs;
	public static long lastPause;
	public static long pauseStartTime;
	public static boolean dirty;
	private static GameScreen gameCanvas;
	public static Random random;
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
	public static Sprite player;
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
	public static int missionCount;
	/**
	 * Mission the slide is heading to, or -1 when no item change is pending.
	 */
	public static int optionSelected;
	/**
	 * Signed pixels per frame of the mission slide: positive when moving to the previous mission,
	 * negative when moving to the next.
	 */
	public static int optionDelta;
	/**
	 * Horizontal position of the sliding mission entry; it rests at 88, leaves past 276 or below
	 * -100, and re-enters from the opposite edge.
	 */
	public static int panelX;
	/**
	 * Count of consecutive held slide steps, capped at 6; each count adds SLIDE_ACCELERATION to
	 * the slide speed, and it resets to 0 when neither direction key is held.
	 */
	public static int slideCount;
	// Title menu page, the page being slid to (-1 for none), and the yes/no row of its prompts
	public static int menuItem;
	public static int nextMenuItem;
	public static int menuChoice;
	// Smoothed speed of the free-flight player, eased toward its target speed
	public static int cameraLeadSpeed;
	/**
	 * Scroll offset of the result text, never above 50; the down key lowers it only while
	 * resultScrollLimit is above 153.
	 */
	public static int resultScroll;
	public static int resultScrollLimit;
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
	public static int turnPhase;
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
	public static final int PLAYER_DRAG = GameCore.parseFixedDecimal(15, 1);
	public static final int ENEMY_MAX_SPEED = GameCore.intToFixed(10);
	public static final int ENEMY_ACCEL = GameCore.intToFixed(7);
	public static final int ENEMY_DRAG = GameCore.parseFixedDecimal(15, 1);
	public static final int BOSS_ACCEL = GameCore.intToFixed(7);
	public static final int BOSS_MAX_SPEED = GameCore.intToFixed(11);
	public static final int BOSS_DRAG = GameCore.parseFixedDecimal(15, 1);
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
	public static int dialogSlideSpeed;
	public static int nextDialogType;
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
	public static final int CAMERA_DAMPING = GameCore.parseFixedDecimal(5, 1);
	public static final int CAMERA_SPEED = GameCore.intToFixed(6);
	public static int flagBit = 1;
	public static final int BULLET_SPEED = GameCore.intToFixed(10);
	public static final int BULLET_MIN_SPEED = GameCore.intToFixed(1);
	public static final int BULLET_SPREAD = GameCore.intToFixed(1);
	public static final int MISSILE_TURN_RATE = GameCore.parseFixedDecimal(30, 1);
	public static final int ROCKET_TURN_RATE = GameCore.parseFixedDecimal(30, 1);
	public static final int MISSILE_SPEED = GameCore.intToFixed(20);
	public static final int EXPLOSION_GROWTH = GameCore.parseFixedDecimal(1, 1);
	public static final int EXPLOSION_FADE = GameCore.parseFixedDecimal(3, 1);
	public static final int SMOKE_RISE = GameCore.parseFixedDecimal(20, 1);
	public static final int SMOKE_DRIFT = GameCore.parseFixedDecimal(21, 1);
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
	private static int swarmToX, swarmFromX, swarmToY;
	private static int swarmFromY, swarmProgress;
	private static short targetSpriteId;
	private static int animTimer;
	private static int animSpeed;
	private static byte targetKind;
	public static final int ANIM_STEP = GameCore.intToFixed(2);
	public static final int ANIM_EASE = GameCore.parseFixedDecimal(5, 2);
	public static final int ANIM_MIN_STEP = GameCore.intToFixed(2);
	
	/**
	 * Never returns until screen 16 clears mainLoopActive; afterwards it marks the canvas inactive
	 * and releases the boot data.
	 */
	public static final void runGame() {             // Set up timing and run the main loop
		// Amount difficulty moves toward its target each frame, so the speed factor changes
		// gradually instead of jumping.
		int animation_step = GameCore.parseFixedDecimal(1, 0);
			
		frameTimeTarget 		= maxFps;
		// Integer division, so at 60 fps the minimum frame time is 16 ms rather than 16.67.
		frameSleepMs 			= 1000/frameTimeTarget;									// Minimum frame time in milliseconds
		frameTimes = new long[10];
		random = new Random();
		frameCounter = 0;
		mainLoopActive = true;																				// Set main loop flag
		checkCollisions = 0;
		transitionActive = false;
		gameCanvas = BSG.screen;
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
					showLogo("universalLogo.png", 3000, 2, 2);											// Show splash logo
				} break;
				
				case 2: {
					showLogo("infusioLogo.png", 3000, 3, 3);												// Show splash logo
				} break;
				
				case 3: {
					showLogo("dmLogo.png", 2000, 4, 4);													// Show splash logo
				} break;
			
				case 4: {		
					updateSoundPrompt();															// Sound on/off prompt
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
					showLogo("universalLogo.png", 3000, 16, 14);					// Logo before exit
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
		GameCore.unloadGame();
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
		if (checkCollisions == 0) frameCounter++;
		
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
		if (targetDC == 0) GameCore.preload();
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
				// texts[32] followed by missionNumber minus 20, and any other mission shows texts[30]
				// followed by its number.
				loadingTarget = 255;
				if (missionNumber == 0) currentStatusText = GameCore.texts[31];
				else if (isBonusLevel(missionNumber)) currentStatusText = new StringBuffer().append(GameCore.texts[32]).append(missionNumber-20).toString();
				else currentStatusText = new StringBuffer().append(GameCore.texts[30]).append(missionNumber).toString();
			} break;
		}                                                               // Set status text
		
		// The canvas is the Runnable for the loader thread and keeps drawing the loading screen
		// while this thread does the actual loading below.
		Thread th_loader = new Thread(gameCanvas);        	// Create new thread
		// 10 is Thread.MAX_PRIORITY, so the loading animation runs ahead of the loading work.
		th_loader.setPriority(10);                                      // Set maximum priority
		th_loader.start();                                              // Start loading screen thread
		
		switch (targetDC) {
		  case 0: GameCore.loadGame(); break;
		  case 14: GameCore.loadLevel(missionNumber, missionPhase); break;// missionNumber = level number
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
	public static final void showLogo(final String full_filename, final int run_time, final int targetScreen, final int targetState) {
		
		switch(subState) {
			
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
				subState = 1;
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
	public static final void updateSoundPrompt() {		// Sound on/off prompt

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
		
		switch (subState) {
			
	      case 0:
			  if (bgImage == null) { 
					byte[] imageBuffer;
					bgImage = Image.createImage(imageBuffer = GameCore.readResource("missionScreen.png"), 0, imageBuffer.length);
				}    
			// The selection opens on the highest unlocked mission, and browsing never goes past
			// it.
			missionCount = GameCore.progress;
		    optionSelected = -1;
	        panelX = 88;
		    slideCount = 0;
		    setScreen(-1, -1, true);
		    subState = 1;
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
	          subState = 2; }
	      	break;

		    // Input is read only in this step, so key presses during the slide or the fades are
		    // ignored.
		    case 2:	                                      
					/** Display and option selection **/
					gameCanvas.renderFrame();
			  
			// ---- Handle transitions
		   if((GameScreen.keysHeld & 4) != 0){  if (missionCount > 0) { 
				 // Slide speed grows with each consecutive held step: with difficulty at 1.0 and
				 // slideCount at 2, 25 + 5 × 2 gives 35 pixels per frame.
				 int trnsStepAux = SLIDE_ACCELERATION * slideCount;
				 optionSelected = missionCount-1;
				 optionDelta = GameCore.fixedToInt(GameCore.fixedMultiply((SLIDE_SPEED+trnsStepAux) , difficulty));
		  		 panelX = 88;
				 slideCount++;
				 if (slideCount > 6) slideCount=6;
			     subState = 3;	
	           }
		   }
		  
		   // Moves to the next mission only while it is unlocked; the negative step slides the
		   // entry to the left.
		   if((GameScreen.keysHeld & 8) != 0){  if (missionCount < GameCore.progress){
			     int trnsStepAux = SLIDE_ACCELERATION * slideCount;
				 optionSelected = missionCount+1;
				 optionDelta = -GameCore.fixedToInt(GameCore.fixedMultiply((SLIDE_SPEED+trnsStepAux) , difficulty));
				 panelX = 88;
			     slideCount++;
				 if (slideCount > 6) slideCount=6;
			     subState = 3;	
			 }}
		   
		   // Releasing both direction keys drops the acceleration back to the base slide speed.
		   if((GameScreen.keysHeld & 0xc) == 0)  slideCount=0;
		   	 
		  // ----- Handle actions
			  if ((GameScreen.keysPressed & 0x10) != 0) subState = 4;					
		  	  
		   // The confirm key is checked after the slide keys, so if both come in the same frame
		   // the fade-out step wins.
		   if ((GameScreen.keysPressed & 0x40) != 0) 
			   if (missionIndex == 5 || missionIndex == 8) 	
					subState = 5;
					
	      	break;
			  
			// Three phases, chosen by optionSelected and the side of 88 the entry is on: sliding
			// out, sliding in from the left, or sliding in from the right.
			case 3: {
				gameCanvas.renderFrame();
	      if (optionSelected != -1) {  
	    	  panelX+= optionDelta;
	    	  // Once off screen the new mission becomes current and the entry restarts at the
	    	  // opposite edge. For example, at +35 per frame it goes 88, 123 … 298, then restarts
	    	  // at -100 and comes back to 88.
	    	  if (panelX > 276 ||  panelX < -100) {
				  missionCount = optionSelected;
				  optionSelected = -1; 
	    		  if (optionDelta > 0) panelX = -100;
				  else panelX = 276;
		 	  }
	      }else if (panelX < 88) {
	    	  // Slides in from the left edge and snaps to exactly 88 so the resting test in later
	    	  // frames matches.
	    	  panelX+= optionDelta;
	    	  if (panelX >= 88) {  
	    		  panelX = 88; 
		    	  subState = 2; 
		    	  optionDelta=0;
	    	  }
	      }else {
	    	  // Slides in from the right edge with a negative step until it passes 88, then snaps
	    	  // back to 88.
	    	  panelX+= optionDelta;
	    	  if (panelX < 88) {  
	    		  panelX = 88; 
		    	  subState = 2; 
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
			     // Passes the chosen mission to the briefing and loader through missionNumber; dirty =
			     // true lets the briefing's back key return here.
			     missionNumber = missionCount;
				 missionPhase = 0;
				 livesLeft = 3;
				 totalScore = 0;
				 dirty = true;
				 setScreen(8, 8, false);
				 GameScreen.clipMargin = 0; 
		      }
		      break;
				
		    // Back to the title menu, reachable only when missionIndex is 5 or 8.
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
		isTransitionActive = false;
		switch (subState) { 
	      case 0:
			GameCore.unloadLevel();
			checkCollisions = 0;
			if (bgImage == null) {
				byte[] imageBuffer;
				bgImage = Image.createImage(imageBuffer = GameCore.readResource("missionScreen.png"), 0, imageBuffer.length);
			}
		  markLevelAvailable();
		  GameCore.unlockProgress(missionNumber);
		  // finalUnlocked latches, so isLocked is true only on the one result screen that first passes
		  // progress 20.
		  if (!GameCore.finalUnlocked && GameCore.progress > 20) { GameCore.finalUnlocked = true; isLocked = true; }
		  else isLocked = false;
		  
		  GameCore.saveSettings();
		  
		  // 50 is the top scroll position; the limit starts high so scrolling down is allowed
		  // until something lowers it below 154.
		  resultScroll = 50;
		  resultScrollLimit = 999;
		  setScreen(-1, -1, true);
	      subState = 1;
	      GameScreen.clipMargin = 88;
		  isTransitionActive = true;
		  
	      case 1:
			gameCanvas.renderFrame();
		      GameScreen.clipMargin -= GameCore.fixedToInt(GameCore.fixedMultiply(FADE_SPEED , difficulty));
	          if (GameScreen.clipMargin < 0) {
	             GameScreen.clipMargin = 0;
	             subState = 2; }
	      break;

	      case 2:
			isTransitionActive = true;
			gameCanvas.renderFrame();			  			  
			bottomHighlight = false; isRightHeld = false;
		    // Down scrolls only while resultScrollLimit is above 153; up is always allowed but is
		    // capped at 50 below.
		    if((GameScreen.keysHeld & 2) != 0 && resultScrollLimit > 153) { resultScroll-=GameCore.fixedToInt(GameCore.fixedMultiply(SCROLL_SPEED , difficulty)); bottomHighlight = true; }
			if((GameScreen.keysHeld & 1) != 0) { resultScroll+=GameCore.fixedToInt(GameCore.fixedMultiply(SCROLL_SPEED , difficulty)); isRightHeld = true; }
		    if (resultScroll > 50) resultScroll = 50;
		   	if ((GameScreen.keysPressed & 0x10) != 0) subState = 3;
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
				 if (missionNumber==22) setScreen(5, 5, false);
				 else if ((missionNumber+1) <= GameCore.progress) {
					// dirty = false disables the briefing's back key, which works only when the
					// briefing was entered from mission select.
					missionNumber += 1; missionPhase = 0; dirty = false;
			 		setScreen(8, 8, false); }
				 else setScreen(7, 7, false);
				GameScreen.clipMargin = 0;
				}
	      break;
		}
	}// updateMission --------------------------------------------------------------------------- MISSION RESULT
	
	/**
	 * Mission briefing: fades in, shows scrollable text for the mission in missionNumber, then either
	 * starts the level load or fades back to mission select.
	 */
	public static final void resetInput() {		// Mission briefing ------------------------------------------------- MISSION BRIEFING
		isTransitionActive = false;
		switch (subState) { 
	      case 0:
			if (bgImage == null) {
				byte[] imageBuffer;
				bgImage = Image.createImage(imageBuffer = GameCore.readResource("missionScreen.png"), 0, imageBuffer.length);
			}
		  
		  briefingScroll = 50;
		  briefingScrollLimit = 999;
		  setScreen(-1, -1, true);
	      subState = 1;
	      GameScreen.clipMargin = 88;
		  isTransitionActive = true;
		  
		  // Joins three texts for the mission: for mission 3, entries 176, 208 and 236.
		  messageText = new StringBuffer().append(GameCore.texts[173 + missionNumber]).append(GameCore.texts[208]).append(GameCore.texts[233 + missionNumber]).toString();
		  
	      case 1:
			gameCanvas.renderFrame();
		      GameScreen.clipMargin -= GameCore.fixedToInt(GameCore.fixedMultiply(FADE_SPEED , difficulty));
	          if (GameScreen.clipMargin < 0) {
	             GameScreen.clipMargin = 0;
	             subState = 2; }
	      break;

	      case 2:
			isTransitionActive = true;
			gameCanvas.renderFrame();			  			  
			bottomHighlight = false; isRightHeld = false;
		    if((GameScreen.keysHeld & 2) != 0 && briefingScrollLimit > 153) { briefingScroll-=GameCore.fixedToInt(GameCore.fixedMultiply(SCROLL_SPEED , difficulty)); bottomHighlight = true; }
			if((GameScreen.keysHeld & 1) != 0) { briefingScroll+=GameCore.fixedToInt(GameCore.fixedMultiply(SCROLL_SPEED , difficulty)); isRightHeld = true; }
		    if (briefingScroll > 50) briefingScroll = 50;
		   	if ((GameScreen.keysPressed & 0x10) != 0) subState = 3;
			
			// Checked after confirm, so if both keys come in the same frame it goes back instead;
			// it applies only when dirty was set by mission select.
			if (dirty && ((GameScreen.keysPressed & 0x40) != 0)) subState = 4;
	      break;

	      // Releases the briefing text before the level load that follows.
	      case 3: 
		 	  messageText = null;
			  System.gc();
			  // Screen 14 runs setLevel, which loads the mission in missionNumber and then switches to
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


    /*
     * Runs the title, name-entry and main-menu screens and draws every screen, all through static
     * state shared with the canvas. Each screen's update method steps a `subState` machine once per
     * call and then asks `gameCanvas` to repaint. The canvas calls back into `paintScreen`, which
     * draws according to `paintMode`. `setScreen` is the only place that switches screens: it records
     * the previous screen, resets `subState` to 0 so the next update runs that screen's init step, and
     * allocates or releases the offscreen buffer. Animation speeds are scaled by `difficulty` through
     * the `GameCore` fixed-value helpers.
     */

    public static int missionStartScore;
    public static int bonusCounter;
    public static long durationMs;
    public static short bonus;
    public static short glyphCount;
    public static int effectCount;
    public static int cursor;
    public static final int SIZE_SMALL = GameCore.intToFixed(6);
    public static final int SIZE_MEDIUM = GameCore.intToFixed(4);
    public static final int MENU_ROW_HEIGHT = GameCore.intToFixed(25);
    public static final int MENU_COL_WIDTH = GameCore.intToFixed(5);
    public static final int ICON_OFFSET = GameCore.parseFixedDecimal(49, 1);
    public static final int BUTTON_GAP = GameCore.intToFixed(15);
    public static final int BUTTON_WIDTH = GameCore.intToFixed(10);
    public static final int LABEL_GAP = GameCore.intToFixed(10);
    public static int paintMode;
    /**
     * Holds the screen id that was active before the last `setScreen` call that named a real
     * screen.
     */
    public static int missionIndex = 0;
    /**
     * Bit flags: `0x2000000` is set by `initSparks` and `0x4000000` by `initParticles`; the
     * in-game paint draws each effect only while its bit is set.
     */
    public static int stateFlags;
    /**
     * Zero while play runs; 1 or 2 makes the in-game paint draw the pause box, and any non-zero
     * value freezes spark movement and spawning.
     */
    public static int checkCollisions;
    public static int frameCounter;
    public static Image overlayImage;
    public static boolean isTransitionActive;
    public static int bonusTextX;
    public static int bonusStep;
    public static int lastAngle;
    public static int releaseIndex;
    public static int burstIndex;
    public static int dragIndex;
    public static int comboX;
    public static int comboY;
    public static int anchorIndex;
    public static int comboVY;
    public static int comboTick;
    public static int comboValue;
    public static int bonusX;
    public static int bonusY;
    public static int bonusVX;
    public static int bonusVY;
    public static int bonusHitTick;
    public static int bonusIndex;
    public static final int TEXT_LINE_GAP = GameCore.intToFixed(20);
    public static final short[] spriteIds = new short[] {259, 260, 261};
    public static char currentLetter;
    public static int letterOffset;
    public static StringBuffer nameBuffer;
    public static char cursorChar;
    public static int choiceIndex;
    public static int mapOffsetX;
    public static int mapOffsetY;
    // Key sequences entered on the main menu that unlock cheats
    private static final int[] unlockCheatKeys = new int[] {2, 1, 1, 4, 1, 2};
    /**
     * Position within `unlockCheatKeys` reached so far; it returns to 0 when the sequence completes or a
     * key outside the expected mask is pressed.
     */
    private static int unlockCheatIndex;
    private static final int[] shortcutCheatKeys = new int[] {1, 2, 2, 8, 2, 1};
    private static int shortcutCheatIndex;
    /**
     * X coordinates of the 25 sparks; `sparkY` holds their Y coordinates and `sparkActive`
     * marks which slots are in use.
     */
    private static short[] sparkX;
    private static short[] sparkY;
    private static boolean[] sparkActive;
    private static int[] particlePosX;
    private static int[] particlePosY;
    /**
     * Per-slot arrays for the 100 particles, allocated by `initParticles` and dropped by
     * `freeParticles`.
     */
    private static byte[] particleLife;
    private static boolean[] particleActive;
    public static boolean[][] gridFlags;
    public static int[] hudOffsets;

    /**
     * Case 0 falls through on purpose. It unloads the level, picks sub-state 1 or 2 depending on
     * whether the level was accepted as a high score, repaints once, and sets a deadline two
     * seconds ahead. From then on, both sub-states wait for `frameStartTime` to pass the deadline
     * and then switch to screen 5.
     */
    public static final void updateIntro() {
        switch (subState) {
            case 0:
                GameCore.unloadLevel();
                if (GameCore.addHighScore(totalScore) == true) {
                    subState = 1;
                } else {
                    subState = 2;
                }
                gameCanvas.renderFrame();
                // The deadline lies two seconds after this frame, so the fall-through check below
                // does not switch screens in the same call.
                splashEndTime = System.currentTimeMillis() + 2000L;
            case 1:
            case 2:
                if (frameStartTime > splashEndTime) {
                    setScreen(5, 5, false);
                }
            default:
                break;
        }
    }

    /* Level flow */
    public static final void resetLevel() {
        GameCore.unloadLevel();
        missionPhase = 0;
        totalScore = missionStartScore;
        setScreen(14, 13, false);
    }

    public static final void nextLevel() {
        GameCore.unloadLevel();
        missionPhase = missionPhase + 1;
        setScreen(14, 13, false);
    }

    /* Player name entry */
    public static final void updateInfoScreen() {
        // Drives the name-entry screen. The init step slides the clip margin from 88 down to 0.
        // Sub-state 2 waits for keys. Sub-states 3 and 4 scroll the letter wheel one letter per
        // animation cycle. Sub-state 5 slides the margin back to 88 and starts a new game with the
        // entered name. Sub-state 6 returns to the main menu. A picked letter is appended only
        // after the `choiceIndex` animation at the bottom reaches 100.
        int baseOffset = GameCore.intToFixed(0);
        int ratio;
        // `ratio` is the wheel's angular spacing (360 split into 26 letters). `stepSpeed` is how
        // far `letterOffset` moves per frame, so one letter change takes about `ICON_OFFSET`
        // divided by `difficulty` frames.
        int stepSpeed = GameCore.fixedDivide(ratio = GameCore.fixedDivide(GameCore.intToFixed(360), GameCore.intToFixed(26)), GameCore.fixedDivide(ICON_OFFSET, difficulty));
        isTransitionActive = false;
        switch (subState) {
            // Init
            case 0:
                // The background image is loaded once and kept across visits to this screen.
                if (bgImage == null) {
                    byte[] imageData;
                    bgImage = Image.createImage(imageData = GameCore.readResource("missionScreen.png"), 0, imageData.length);
                }
                setScreen(-1, -1, true);
                subState = 1;
                letterOffset = baseOffset;
                // The wheel starts on 'A' (65), and the name holds at most six characters.
                currentLetter = 65;
                nameBuffer = new StringBuffer(6);
                GameScreen.clipMargin = 88;
                isTransitionActive = true;
                // No break: init falls into the slide-in step so it animates on the same frame.
                GameCore.stopSound(0, 0, GameCore.intToFixed(1));

            case 1:
                gameCanvas.renderFrame();
                // The margin shrinks by `SIZE_SMALL` times `difficulty` per frame and is clamped
                // at 0 before waiting for input. For example, a step of 6 takes 15 frames to go
                // from 88 to 0.
                GameScreen.clipMargin -= GameCore.fixedToInt(GameCore.fixedMultiply(SIZE_SMALL, difficulty));
                if (GameScreen.clipMargin < 0) {
                    GameScreen.clipMargin = 0;
                    subState = 2;
                }
                break;

            case 2:
                isTransitionActive = true;
                gameCanvas.renderFrame();
                if ((GameScreen.keysHeld & 4) != 0) {
                    subState = 3;
                }
                if ((GameScreen.keysHeld & 8) != 0) {
                    subState = 4;
                }
                if ((GameScreen.keysPressed & 16) != 0) {
                    // A new letter can be picked only while no earlier pick is still animating.
                    // This, together with the length check, keeps the name at six characters or
                    // fewer.
                    if (nameBuffer.length() < 6 && choiceIndex == 0) {
                        cursorChar = currentLetter;
                        choiceIndex = 1;
                    }
                }
                if ((GameScreen.keysPressed & 64) != 0) {
                    // The key with bit 64 deletes the last letter; on an empty name it leaves the
                    // screen instead, through sub-state 6.
                    if (nameBuffer.length() > 0) {
                        nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                    } else {
                        subState = 6;
                    }
                }
                // Confirming needs at least one letter and no pending append, so a letter in
                // flight is never lost.
                if ((GameScreen.keysPressed & 128) != 0 && nameBuffer.length() != 0 && choiceIndex == 0) {
                    subState = 5;
                }
                break;

            case 3:
                isTransitionActive = true;
                gameCanvas.renderFrame();
                letterOffset += stepSpeed;
                // Once the offset passes one letter spacing, the wheel moves back one letter and
                // wraps from 'A' to 'Z'. The held key is checked only at this point, so each
                // letter change always finishes its full animation.
                if (letterOffset > baseOffset + ratio) {
                    letterOffset = baseOffset;
                    currentLetter--;
                    if (currentLetter < 65) {
                        currentLetter = 90;
                    }
                    if ((GameScreen.keysHeld & 4) == 0) {
                        subState = 2;
                    }
                }
                break;

            case 4:
                isTransitionActive = true;
                gameCanvas.renderFrame();
                letterOffset -= stepSpeed;
                // Mirror of sub-state 3: the offset runs negative, the letter moves forward, and
                // 'Z' wraps to 'A'.
                if (letterOffset < baseOffset - ratio) {
                    letterOffset = baseOffset;
                    currentLetter++;
                    if (currentLetter > 90) {
                        currentLetter = 65;
                    }
                    if ((GameScreen.keysHeld & 8) == 0) {
                        subState = 2;
                    }
                }
                break;

            case 5:
                GameScreen.clipMargin += GameCore.fixedToInt(GameCore.fixedMultiply(SIZE_SMALL, difficulty));
                if (GameScreen.clipMargin > 88) {
                    GameScreen.clipMargin = 88;
                }
                gameCanvas.renderFrame();
                // The equality test works because the margin was clamped to 88 above. The new game
                // then starts from level 0 with 3 lives in `livesLeft` and zeroed counters, and the name
                // is saved together with the settings.
                if (GameScreen.clipMargin == 88) {
                    System.gc();
                    GameScreen.clipMargin = 0;
                    missionNumber = 0;
                    missionPhase = 0;
                    livesLeft = 3;
                    totalScore = 0;
                    dirty = false;
                    setScreen(8, 8, false);
                    GameCore.playerName = new String(nameBuffer);
                    GameCore.introSeen = true;
                    GameCore.saveSettings();
                }
                break;

            case 6:
                System.gc();
                setScreen(5, 5, false);
                break;
        }
        // The chosen letter is appended once its animation has finished
        if (choiceIndex != 0) {
            // Advances the pick animation by `BUTTON_GAP` times `difficulty` each frame, whatever
            // the sub-state; at 100 the letter captured in `cursorChar` is appended.
            choiceIndex += GameCore.fixedToInt(GameCore.fixedMultiply(BUTTON_GAP, difficulty));
            if (choiceIndex >= 100) {
                choiceIndex = 0;
                nameBuffer.append(cursorChar);
            }
        }
    }

    /* State 5: Main menu */
    public static final void updateTitleMenu() {
        // Drives the six-item main menu. Sub-state 1 reads keys and runs the selected item.
        // Sub-state 2 slides the current icon off one edge and the next one in from the other.
        // Sub-states 3 and 4 are yes/no prompts whose choice is kept in `menuChoice`. The init step
        // falls through into sub-state 1.
        isTransitionActive = true;
        switch (subState) {
            // Init
            case 0:
                if (menuImage == null) {
                    byte[] imageData;
                    menuImage = Image.createImage(imageData = GameCore.readResource("menuScreen.png"), 0, imageData.length);
                }
                menuItem = 0;
                nextMenuItem = -1;
                iconX = 88;
                labelOffset = 0;
                menuChoice = 0;
                unlockCheatIndex = 0;
                setScreen(-1, -1, true);
                GameCore.stopAllSounds();
                GameCore.resetVolume(0);
                GameCore.playSound(0);
                subState = 1;
                // Note: Falling through on purpose!

            // Wait for input
            case 1:
                int cheatAComplete = 0;
                // Each frame checks whether a key in the expected mask was pressed. Any press
                // outside that mask resets progress, so the sequence must be entered in exact
                // order. For example, after matching 2 and 1, pressing 4 instead of 1 resets the
                // sequence to the start.
                int cheatMaskA = unlockCheatKeys[unlockCheatIndex];
                if ((GameScreen.keysPressed & cheatMaskA) != 0) {
                    if (++unlockCheatIndex == unlockCheatKeys.length) {
                        cheatAComplete = 1;
                        unlockCheatIndex = 0;
                    }
                } else {
                    int invMaskA = ~unlockCheatKeys[unlockCheatIndex];
                    if ((GameScreen.keysPressed & invMaskA) != 0) {
                        unlockCheatIndex = 0;
                    }
                }
                if (cheatAComplete != 0) {
                    // Completing the first sequence marks all progress and all 23 achievements as
                    // reached, and saves this under a fixed player name.
                    GameCore.progress = 22;
                    GameCore.bonusOneUnlocked = true;
                    GameCore.bonusTwoUnlocked = true;
                    GameCore.finalUnlocked = true;
                    for (int k = 0; k < 23; k++) {
                        GameCore.achievements[k] = true;
                    }
                    GameCore.playerName = new String("CHEAT");
                    GameCore.introSeen = true;
                    GameCore.saveSettings();
                }

                // The second sequence is tracked the same way but only sets `shortcutEnabled`.
                int cheatMaskB = shortcutCheatKeys[shortcutCheatIndex];
                if ((GameScreen.keysPressed & cheatMaskB) != 0) {
                    if (++shortcutCheatIndex == shortcutCheatKeys.length) {
                        shortcutEnabled = true;
                        shortcutCheatIndex = 0;
                    }
                } else {
                    int invMaskB = ~shortcutCheatKeys[shortcutCheatIndex];
                    if ((GameScreen.keysPressed & invMaskB) != 0) {
                        shortcutCheatIndex = 0;
                    }
                }

                // Menu navigation
                if ((GameScreen.keysHeld & 4) != 0) {
                    // The target item wraps around the six entries. For example, moving back from
                    // item 0 gives item 5, and moving forward from item 5 gives item 0. The slide
                    // direction here is +1 and below it is -1.
                    nextMenuItem = menuItem - 1;
                    if (nextMenuItem < 0) {
                        nextMenuItem = 5;
                    }
                    startScroll(1);
                    iconX = 88;
                    subState = 2;
                }
                if ((GameScreen.keysHeld & 8) != 0) {
                    nextMenuItem = menuItem + 1;
                    if (nextMenuItem > 5) {
                        nextMenuItem = 0;
                    }
                    startScroll(-1);
                    iconX = 88;
                    subState = 2;
                }

                switch (menuItem) {
                    // Start new game
                    case 0:
                        if ((GameScreen.keysPressed & 16) != 0) {
                            GameCore.loadSettings();
                            // Settings are reloaded first so `introSeen` is current. A first-time
                            // player goes straight to screen 6 with progress reset; otherwise the
                            // "are you sure" prompt in sub-state 4 decides.
                            if (GameCore.introSeen == false) {
                                GameCore.resetProgress();
                                setScreen(6, 6, false);
                            } else {
                                subState = 4;
                            }
                        }
                        break;

                    // Scrollable text pages
                    case 1:
                    case 4:
                        isRightHeld = false;
                        bottomHighlight = false;
                        // Scrolls the text page. `textScrollY` falls while key bit 2 is held and
                        // `mapOffsetY` is above 138, and rises with key bit 1. It is capped at 20,
                        // which is also its value on entering the page.
                        if (((GameScreen.keysHeld & 2) != 0) && mapOffsetY > 138) {
                            textScrollY = textScrollY - GameCore.fixedToInt(GameCore.fixedMultiply(SIZE_MEDIUM, difficulty));
                            bottomHighlight = true;
                        }
                        if ((GameScreen.keysHeld & 1) != 0) {
                            textScrollY = textScrollY + GameCore.fixedToInt(GameCore.fixedMultiply(SIZE_MEDIUM, difficulty));
                            isRightHeld = true;
                        }
                        if (textScrollY > 20) {
                            textScrollY = 20;
                        }
                        break;

                    case 2:
                        // Counts `mapOffsetX` down from the 100 it gets on entry to 0, at a rate
                        // scaled by `difficulty`.
                        mapOffsetX = mapOffsetX - GameCore.fixedToInt(GameCore.fixedMultiply(BUTTON_WIDTH, difficulty));
                        if (mapOffsetX < 0) {
                            mapOffsetX = 0;
                        }
                        break;

                    // Options
                    case 3:
                        if ((GameScreen.keysPressed & 16) != 0) {
                            switch (menuChoice) {
                                // Sound
                                case 0:
                                    GameCore.stopAllSounds();
                                    if (GameCore.soundEnabled) {
                                        GameCore.soundEnabled = false;
                                    } else {
                                        GameCore.soundEnabled = true;
                                        GameCore.resetVolume(0);
                                        GameCore.playSound(0);
                                    }
                                    break;

                                // Hints
                                case 1:
                                    if (GameCore.hintsEnabled) {
                                        GameCore.hintsEnabled = false;
                                    } else {
                                        GameCore.hintsEnabled = true;
                                    }
                                    break;
                            }
                            GameCore.saveSettings();
                        }
                        break;

                    case 5:
                        if ((GameScreen.keysPressed & 16) != 0) {
                            subState = 3;
                        }
                        break;

                    default:
                        break;
                }
                break;

            // Scroll menu
            case 2:
                isTransitionActive = false;
                // First phase: the icon moves until it leaves the 0..176 range. The selection then
                // switches, and the icon re-enters from the opposite edge, keeping the same
                // direction. The item-specific state is reset for the new entry.
                if (nextMenuItem != -1) {
                    iconX += labelOffset;
                    if ((iconX > 176) || (iconX < 0)) {
                        menuItem = nextMenuItem;
                        nextMenuItem = -1;
                        if (labelOffset > 0) {
                            startScroll(1);
                            iconX = 0;
                        } else {
                            startScroll(-1);
                            iconX = 176;
                        }
                        isTransitionActive = true;
                        switch (menuItem) {
                            case 0:
                                menuChoice = 0;
                                break;

                            case 1:
                            case 4:
                                textScrollY = 20;
                                mapOffsetY = 999;
                                break;

                            case 2:
                                mapOffsetX = 100;
                                break;

                            case 3:
                                menuChoice = 0;
                                break;

                            case 5:
                                menuChoice = 0;
                                break;

                            default:
                                break;
                        }

                    }
                } else if (iconX < 88) {
                    iconX += labelOffset;
                    if (iconX >= 88) {
                        iconX = 88;
                        subState = 1;
                        labelOffset = 0;
                    }
                } else {
                    // Same as the branch above, for an icon that re-entered from the right and
                    // moves left.
                    iconX += labelOffset;
                    if (iconX < 88) {
                        iconX = 88;
                        subState = 1;
                        labelOffset = 0;
                    }
                }
                break;

            // Two-choice prompt
            case 3:
                // Two-choice prompt: the key bits 2 and 1 move the choice, which is clamped to
                // 0..1. Choice 0 returns to the menu; choice 1 switches to screen 13 with paint
                // mode 12.
                if ((GameScreen.keysPressed & 2) != 0) {
                    menuChoice++;
                }
                if ((GameScreen.keysPressed & 1) != 0) {
                    menuChoice--;
                }
                if (menuChoice > 1) {
                    menuChoice = 1;
                }
                if (menuChoice < 0) {
                    menuChoice = 0;
                }
                if ((GameScreen.keysPressed & 16) != 0) {
                    if (menuChoice == 0) {
                        subState = 1;
                    } else {
                        setScreen(13, 12, false);
                    }
                }
                break;

            // "Are you sure"
            case 4:
                if ((GameScreen.keysPressed & 2) != 0) {
                    menuChoice++;
                }
                if ((GameScreen.keysPressed & 1) != 0) {
                    menuChoice--;
                }
                // Key bit 64 cancels back to the menu. On confirm, choice 1 resets progress and
                // starts afresh on screen 6, and choice 0 continues on screen 7.
                if ((GameScreen.keysPressed & 64) != 0) {
                    subState = 1;
                }
                if (menuChoice > 1) {
                    menuChoice = 1;
                }
                if (menuChoice < 0) {
                    menuChoice = 0;
                }
                if ((GameScreen.keysPressed & 16) != 0) {
                    if (menuChoice == 1) {
                        GameCore.resetProgress();
                        setScreen(6, 6, false);
                    } else {
                        setScreen(7, 7, false);
                    }
                }
                break;

            default:
                break;
        }
        gameCanvas.renderFrame();
        // A screen change made this frame leaves `currentScreen` no longer 5, so garbage collection
        // runs only once the menu has been left.
        if (currentScreen != 5) {
            System.gc();
        }
    }

    public static final void startScroll(int direction) {
        // Slide speed is `LABEL_GAP` times `difficulty`, in pixels per frame; the sign of
        // `direction` sets which way the icon moves.
        labelOffset = GameCore.fixedToInt(GameCore.fixedMultiply(LABEL_GAP, difficulty));
        labelOffset *= direction;
    }

    // Draws a filled arrow head pointing in the given direction
    public static final void drawDiagonalWipe(Graphics g, int direction, int size, int x, int y, int color) {
        // Draws the shape as a stack of lines whose length changes by 2 pixels per row, while the
        // start point shifts 1 pixel per row to keep it symmetric. For example, `size` 6 gives
        // rows of 0, 2, 4 and 6 pixels. Cases 0 and 1 draw horizontal rows, and cases 2 and 3 draw
        // vertical columns. Any other `direction` draws nothing but still sets the colour.
        int length = size;
        int lineX = x;
        int lineY = y;
        g.setColor(color);
        switch (direction) {
            // Draw ^
            case 0: {
                int rowY = y + 2;
                for (int width = 0; width <= length; width += 2) {
                    g.drawLine(lineX, rowY, lineX + width, rowY);
                    lineX--;
                    rowY++;
                }
                return;
            }

            // Draw v
            case 1: {
                int rowX = x - (length >> 1);
                int rowY = y - length;
                for (int width = length; width >= 0; width -= 2) {
                    g.drawLine(rowX, rowY, rowX + width, rowY);
                    rowX++;
                    rowY++;
                }
                return;
            }

            // Draw <
            case 2: {
                int colY = y + (length >> 1);
                for (int height = 0; height <= length; height += 2) {
                    g.drawLine(lineX, colY, lineX, colY + height);
                    lineX++;
                    colY--;
                }
                return;
            }

            // Draw >
            case 3:
                for (int height = length; height >= 0; height -= 2) {
                    g.drawLine(lineX, lineY, lineX, lineY + height);
                    lineX++;
                    lineY++;
                }
                break;

            default:
                break;
        }
    }

    public static final void setScreen(int nextScreen, int nextPaintMode, boolean isActive) {
        // A value of -1 for either argument leaves that part unchanged. Naming a real screen saves
        // the old one in `missionIndex` and restarts the new screen at sub-state 0, so its init
        // step runs on the next update.
        if (nextPaintMode != -1) {
            paintMode = nextPaintMode;
        }
        if (nextScreen != -1) {
            missionIndex = currentScreen;
            currentScreen = nextScreen;
            subState = 0;
        }
        GameScreen.active = isActive;
        // Every real screen change except to 10 resets `auxCounter` to one.
        if (nextScreen != 10 && nextScreen != -1) {
            auxCounter = GameCore.intToFixed(1);
        }
        switch (nextPaintMode) {
            case -1:
                break;

            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 13:
                // These paint modes set bit 0 of the render flags. Mode 10 clears it (`& -2` keeps
                // every other bit) and sets a zero background colour.
                GameScreen.renderFlags |= 1;
                break;

            case 10:
                GameScreen.renderFlags &= -2;
                GameScreen.backgroundColor = 0;
                break;

            default:
                break;
        }
        switch (nextPaintMode) {
            case -1:
                break;

            // These screens draw through an offscreen buffer
            case 5:
            case 6:
            case 8:
            case 9:
                if (overlayImage == null) {
                    overlayImage = Image.createImage(176, 208);
                    screenGraphics = overlayImage.getGraphics();
                }
                break;

            default:
                overlayImage = null;
                screenGraphics = null;
                System.gc();
                break;
        }
    }

    public static final void paintScreen(Graphics graphics) {
        switch (paintMode) {
            case 0:
            case 13: {
                GameScreen.setFullClip(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                // The bar grows in steps towards the current progress
                int targetWidth = loadingStep * 170 / loadingTarget + 85;
                if (loadingBar < targetWidth) {
                    loadingBar += 25;
                    if (loadingBar > targetWidth) {
                        loadingBar = targetWidth;
                    }
                }
                drawSlider(graphics, loadingBar, 90, 125, 30, 30, 4, 0);
                // Anchor 3 centres the image on the screen's midpoint.
                graphics.drawImage(loadingImage, 88, 104, 3);
                GameCore.font.drawAligned(graphics, GameCore.texts[0], 17, 79, (byte) 4);
                if (paintMode == 13) {
                    GameCore.font.drawWrapped(graphics, currentStatusText, 17, 94, 0, 208, (byte) 4);
                }
                return;
            }

            case 1:
            case 2:
            case 3:
            case 12: {
                GameScreen.setFullClip(graphics);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                if (paintMode != 1 && paintMode != 12) {
                    graphics.drawImage(logoImage, 88, 104, 3);
                    return;
                }
                // Modes 1 and 12 centre the image and the wrapped text below it as a single block.
                // For example, a 60-pixel image with 20 pixels of text gives 104 - (60+20+10)/2 =
                // 59 for the image top.
                int imageY = 104 - ((logoImage.getHeight() + GameCore.font.getLineBreakHeight(GameCore.texts[2]) + 10) >> 1);
                graphics.drawImage(logoImage, 88, imageY, 17);
                GameCore.font.drawWrapped(graphics, GameCore.texts[2], 88, imageY + logoImage.getHeight() + 10, 0, 208, (byte) 1);
                return;
            }

            case 4: {
                GameScreen.setFullClip(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(menuImage, 88, 104, 3);
                GameCore.font.drawAligned(graphics, GameCore.texts[1], 88, 104, (byte) 1);
                GameCore.font.drawAligned(graphics, GameCore.texts[34], 5, 196, (byte) 4);
                GameCore.font.drawAligned(graphics, GameCore.texts[35], 171, 196, (byte) 2);
                return;
            }

            case 5:
                paintMenu(graphics);
                return;

            case 6:
                drawNameInput(graphics);
                return;

            case 7:
                drawOptionsMenu(graphics);
                return;

            case 8:
                drawInfoScreen(graphics);
                return;

            case 9:
                drawScoreScreen(graphics);
                return;

            // In game
            case 10: {
                GameCore.drawLayers(graphics);
                if ((stateFlags & 0x2000000) != 0) {
                    drawSparks(graphics);
                }
                if ((stateFlags & 0x4000000) != 0) {
                    drawFrame(graphics);
                }
                // Floating labels drift away and slow down for a short while
                int showTime = GameCore.fixedToInt(GameCore.fixedDivide(TEXT_LINE_GAP, difficulty));
                if (frameCounter - burstIndex < showTime && frameCounter > showTime) {
                    // Velocities are kept at 100 times their pixel speed and lose 5% per frame.
                    // For example, 1000 moves 10 units, then 950 moves 9, then 902 moves 9, so the
                    // label drifts and settles.
                    bonusTextX += lastAngle / 100;
                    bonusStep += releaseIndex / 100;
                    lastAngle = lastAngle * 95 / 100;
                    releaseIndex = releaseIndex * 95 / 100;
                    // Positions are in world coordinates; subtracting the origin turns them into
                    // screen coordinates.
                    int textX = GameCore.fixedToInt(bonusTextX - originX);
                    int textY = GameCore.fixedToInt(bonusStep - originY);
                    GameScreen.setBufferClip(graphics);
                    GameCore.font.drawAligned(graphics, String.valueOf(dragIndex), textX, textY, (byte) 1);
                }
                // The combo label shows only while its value is non-zero and is prefixed with "+".
                // The third label below takes its text from `spriteIds[bonusIndex]`, so
                // `bonusIndex` must be 0..2.
                if (frameCounter - comboTick < showTime && comboValue != 0 && frameCounter > showTime) {
                    comboX += anchorIndex / 100;
                    comboY += comboVY / 100;
                    anchorIndex = anchorIndex * 95 / 100;
                    comboVY = comboVY * 95 / 100;
                    int textX = GameCore.fixedToInt(comboX - originX);
                    int textY = GameCore.fixedToInt(comboY - originY);
                    GameScreen.setBufferClip(graphics);
                    GameCore.font.drawAligned(graphics, "+" + String.valueOf(comboValue), textX, textY, (byte) 1);
                }
                if (frameCounter - bonusHitTick < showTime && frameCounter > showTime) {
                    bonusX += bonusVX / 100;
                    bonusY += bonusVY / 100;
                    bonusVX = bonusVX * 95 / 100;
                    bonusVY = bonusVY * 95 / 100;
                    int textX = GameCore.fixedToInt(bonusX - originX);
                    int textY = GameCore.fixedToInt(bonusY - originY);
                    GameScreen.setBufferClip(graphics);
                    GameCore.font.drawAligned(graphics, GameCore.texts[spriteIds[bonusIndex]], textX, textY, (byte) 1);
                }
                // The HUD layers are drawn last so they sit on top of the level and the effects.
                paintOverlay(graphics);
                drawPulse(graphics);
                paintPanel(graphics);
                if (checkCollisions == 1 || checkCollisions == 2) {
                    drawMenuDialog(graphics);
                }
                return;
            }

            case 11: {
                GameScreen.setFullClip(graphics);
                graphics.setColor(0);
                graphics.fillRoundRect(28, 84, 120, 50, 10, 10);
                graphics.setColor(16777215);
                graphics.drawRoundRect(28, 84, 120, 50, 10, 10);
                // A small centred dialog: sub-state 1 shows two lines, and any other sub-state
                // shows one line at the dialog's middle.
                if (subState == 1) {
                    GameCore.font.drawAligned(graphics, GameCore.texts[38], 88, 94, (byte) 1);
                    GameCore.font.drawAligned(graphics, GameCore.texts[39], 88, 114, (byte) 1);
                    return;
                }
                GameCore.font.drawAligned(graphics, GameCore.texts[38], 88, 104, (byte) 1);
                break;
            }

            default:
                break;
        }
    }

    public static final void initSparks() {
        // Allocates 25 spark slots, all inactive, and sets the flag bit that makes the in-game
        // paint call `drawSparks`.
        sparkX = new short[25];
        sparkY = new short[25];
        sparkActive = new boolean[25];
        for (int index = 0; index < 25; index++) {
            sparkActive[index] = false;
        }
        stateFlags |= 0x2000000;
    }

    public static final void freeSparks() {
        sparkY = null;
        sparkX = null;
        sparkActive = null;
        stateFlags &= ~0x2000000;
    }

    /**
     * Each frame while play runs, one spark is spawned and every active spark moves 6 right and 4
     * down. A spark is freed once past x 168 or y 192. For example, one entering at x 0 crosses
     * 168 after 29 frames. While paused, sparks are still drawn but do not move.
     */
    public static final void drawSparks(Graphics graphics) {
        if (checkCollisions == 0) {
            spawnSpark();
        }
        graphics.setColor(200, 200, 200);
        for (int index = 0; index < 25; index++) {
            if (sparkActive[index]) {
                if (checkCollisions == 0) {
                    sparkX[index] += 6;
                    sparkY[index] += 4;
                }
                if (sparkX[index] <= 168 && sparkY[index] <= 192) {
                    // Each spark is drawn as an 8-by-4 streak along its direction of travel.
                    graphics.drawLine(sparkX[index], sparkY[index], sparkX[index] + 8, sparkY[index] + 4);
                } else {
                    sparkActive[index] = false;
                }
            }
        }
    }

    // Starts a new spark in the first free slot, entering from the top or the left edge
    public static final void spawnSpark() {
        // The loop stops with `slot` on the first inactive entry, since the `continue` skips the
        // increment. When all 25 are busy, nothing spawns.
        boolean found = false;
        int slot = 0;
        while (!found && slot < 25) {
            if (!sparkActive[slot]) {
                found = true;
                continue;
            }
            slot++;
        }
        if (found) {
            // Half of the sparks start on the top edge at a random x in 0..167, and the other half
            // on the left edge at a random y in 0..191.
            switch (Math.abs(random.nextInt() % 2)) {
                case 0:
                    sparkX[slot] = (short) Math.abs(random.nextInt() % 168);
                    sparkY[slot] = 0;
                    break;
                case 1:
                    sparkX[slot] = 0;
                    sparkY[slot] = (short) Math.abs(random.nextInt() % 192);
                    break;
                default:
                    break;
            }
            sparkActive[slot] = true;
        }
    }

    public static final void initParticles() {
        // Allocates 100 particle slots, all disabled, clears `hasPendingInput`, and sets the flag
        // bit that makes the in-game paint call `drawParticles`.
        particlePosX = new int[100];
        particlePosY = new int[100];
        particleLife = new byte[100];
        particleActive = new boolean[100];
        for (int index = 0; index < 100; index++) {
            particleActive[index] = false;
        }
        hasPendingInput = false;
        stateFlags |= 0x4000000;
    }

    public static final void freeParticles() {
        // Drops all particle arrays and clears the `0x4000000` bit, so the in-game paint stops
        // drawing them.
        particlePosY = null;
        particlePosX = null;
        particleLife = null;
        particleActive = null;
        stateFlags &= ~0x4000000;
    }

    /*
     * Draws the game's menu-style screens: a drifting particle field, sweeping red slider bars,
     * bobbing markers, a growing info/options dialog, a name-entry letter ring, mission selection, and
     * score and info pages. Everything runs on public static state that other code sets between
     * frames, and the draw calls also advance animation (particle positions, slider positions, marker
     * angles), so each call moves an animation one step at a speed scaled by difficulty. The name,
     * score and info screens draw their content into screenGraphics only while isTransitionActive,
     * then draw overlayImage onto the target when GameScreen.applyInsetClip returns true. The particle
     * arrays and random must be set up before the first drawFrame call.
     */


    /**
     * Full-screen size used when clearing; other code uses a 168x192 area centred at (84,96) or
     * (88,104).
     */
    private static final int VIRTUAL_HEIGHT = 208;
    private static final int VIRTUAL_WIDTH = 176;
    public static int    levelScore;
    public static int    levelTime;
    public static short  maxBonus;
    public static short  ammo;  // 1.0 fixed

    // Menu dialog state
    public static int    dialogType;
    /**
     * Used as the x centre of the dialog's option label and of its pulse marker.
     */
    public static int    dialogLabelX;

    // Slider state
    public static int     sliderX0;
    /**
     * Slot 0 slider state: fixed-point x position and direction, where true means moving towards
     * the minimum.
     */
    public static int     sliderX1;
    /**
     * Slot 1 slider state, with the same meaning as the slot 0 pair.
     */
    public static boolean sliderBack0    = false;
    public static boolean sliderBack1 = false;
    public static String bodyText;
    /**
     * Return value of the dialog body text draw; above 170, the lower scroll marker is shown.
     */
    public static int    bodyTextEndY;
    /**
     * Top y of the dialog body text, so it acts as the scroll position; 59 means scrolled to the
     * top, and the upper marker is hidden.
     */
    public static int    bodyTextY;
    public static Image    briefingImage;

    /**
     * Set only on the result screen that first pushes GameCore.progress past 20 and sets
     * GameCore.finalUnlocked; then texts[201] is appended to the score heading text.
     */
    public static boolean isLocked;

    // Animation counters
    public static int  pulseMarkerAngle;
    public static int  leftMarkerAngle;
    public static int  rightMarkerAngle;

    /**
     * Drifting particle field.
     */
    public static final void drawFrame(Graphics graphics) {
        // Fixed decimal 14 with one place, i.e. 1.4, in the same notation as difficulty's 1.0.
        int scale = GameCore.parseFixedDecimal(14, 1);
        int startX = GameCore.fixedToInt(GameCore.fixedMultiply(originX, scale));
        int startY = GameCore.fixedToInt(GameCore.fixedMultiply(originY, scale));
        // The window is 168x192, matching the ranges spawnParticle uses.
        int maxX = startX + 168;
        int maxY = startY + 192;

        // The first call fills the field so it doesn't start empty; spawns fail quietly once all
        // 100 slots are in use.
        if (!hasPendingInput) {
            for (int seed = 0; seed < 50; seed++) {
                spawnParticle(startX, startY, true);
            }
            hasPendingInput = true;
        }

        // Two new edge particles per frame keep the field stocked as others leave it.
        if (checkCollisions == 0) {
            spawnParticle(startX, startY, false);
            spawnParticle(startX, startY, false);
        }

        graphics.setColor(200, 200, 200);
        GameScreen.setBufferClip(graphics);

        for (int seed = 0; seed < 100; seed++) {
            if (!particleActive[seed]) {
                continue;
            }
            if (checkCollisions == 0) {
                // Speed is inversely proportional to life: life 10 adds 3000 to x and 1800 to y
                // per frame, life 100 adds 300 and 180. The 5:3 ratio gives every particle the
                // same down-right slope at different speeds.
                particlePosX[seed] += 30000 / particleLife[seed];
                particlePosY[seed] += 18000 / particleLife[seed];
            }
            int particleX = GameCore.fixedToInt(particlePosX[seed]);
            int particleY = GameCore.fixedToInt(particlePosY[seed]);
            // Leaving the window frees the slot; the lower bounds also catch particles left behind
            // when the origin moves.
            if (particleX < startX || particleY < startY || particleX > maxX || particleY > maxY) {
                particleActive[seed] = false;
                continue;
            }
            int localX = particleX - startX;
            int localY = particleY - startY;
            // A zero-length line draws a single pixel relative to the window origin.
            graphics.drawLine(localX, localY, localX, localY);
        }
    }

    public static final void spawnParticle(final int baseX, final int baseY, final boolean anywhere) {
        // Linear scan for the first unused slot; if all 100 are in use, nothing is spawned.
        int free = 0;
        int seed = 0;
        while (free == 0 && seed < 100) {
            if (!particleActive[seed]) {
                free = 1;
            } else {
                seed++;
            }
        }
        if (free != 1) {
            return;
        }
        // Initial seeding places particles anywhere in the window; later spawns sit on the top or
        // left edge so the down-right drift carries them across it.
        if (anywhere) {
            // abs of the remainder gives 0..167 (or 0..191 for y), offset by the window start.
            particlePosX[seed] = GameCore.intToFixed(Math.abs(random.nextInt() % 168) + baseX);
            particlePosY[seed] = GameCore.intToFixed(Math.abs(random.nextInt() % 192) + baseY);
        } else {
            switch (Math.abs(random.nextInt() % 2)) {
                case 0:
                    particlePosX[seed] = GameCore.intToFixed(Math.abs(random.nextInt() % 168) + baseX);
                    particlePosY[seed] = GameCore.intToFixed(baseY);
                    break;
                case 1:
                    particlePosX[seed] = GameCore.intToFixed(baseX);
                    particlePosY[seed] = GameCore.intToFixed(Math.abs(random.nextInt() % 192) + baseY);
                    break;
            }
        }
        // Life is 10..109, which fits in a byte and is never zero, so drawFrame's divisions have a
        // non-zero divisor.
        particleLife[seed] = (byte) (Math.abs(random.nextInt() % 100) + 10);
        particleActive[seed] = true;
    }

    /**
     * Red bar sweeping back and forth between the bounds; slot selects which stored state it uses.
     */
    public static final void drawSlider(final Graphics graphics, int red, int minValue, int maxValue, int y, int size, int speed, int slot) {
        // Local copies of the chosen slot's state; they are written back at the end of the call.
        boolean dir;
        int step;
        int position;
        int minValueFixed = GameCore.intToFixed(minValue);
        int maxValueFixed = GameCore.intToFixed(maxValue);

        // Step per call in fixed point, e.g. speed 6 at difficulty 1.0 moves 6 pixels.
        step = GameCore.fixedMultiply(GameCore.intToFixed(speed), difficulty);

        // Any slot other than 0 reads the slot 1 state, but only slots 0 and 1 store the result
        // back.
        switch (slot) {
            case 0: {
                dir = sliderBack0;
                position = sliderX0;
                break;
            }
            default: {
                dir = sliderBack1;
                position = sliderX1;
                break;
            }
        }

        // Clamps when the bounds have moved, for example as the dialog grows, and points the bar
        // back inwards.
        if (position < minValueFixed) {
            position = minValueFixed;
            dir = false;
        }
        if (position > maxValueFixed) {
            position = maxValueFixed;
            dir = true;
        }

        int screenPos = GameCore.fixedToInt(position);

        graphics.setColor(red, 0, 0);

        // A 2-pixel core with nine fading pairs each side, 38 pixels in all; for red 255 the
        // shades run 229 at i=1 down to 25 at i=9.
        graphics.fillRect(screenPos, y, 2, size);
        for (int i = 1; i < 10; i++) {
            graphics.setColor(red * (10 - i) / 10, 0, 0);
            graphics.fillRect(screenPos - i * 2, y, 2, size);
            graphics.fillRect(screenPos + i * 2, y, 2, size);
        }

        // The direction flips on reaching a bound; the position may pass it by up to one step, and
        // the clamp at the next call pulls it back.
        if (!dir) {
            position = position + step;
            if (position >= maxValueFixed) {
                dir = true;
            }
        } else {
            position = position - step;
            if (position <= minValueFixed) {
                dir = false;
            }
        }
        switch (slot) {
            case 0: {
                sliderBack0 = dir;
                sliderX0 = position;
                break;
            }
            case 1: {
                sliderBack1 = dir;
                sliderX1 = position;
                break;
            }
            default:
                break;
        }
    }

    public static final void drawPulseMarker(final Graphics graphics, int centerX, int spread, int y) {
        // Offset is sin(angle) times 4, giving -4..4 pixels; the two bars move in and out
        // symmetrically around centerX.
        int offset = GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.sinDegrees(pulseMarkerAngle), GameCore.intToFixed(4)));
        // At difficulty 1.0 the angle grows by 10 degrees a call, so one cycle takes 36 calls.
        pulseMarkerAngle += GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.intToFixed(10), difficulty));
        pulseMarkerAngle %= 360;
        graphics.setColor(0xff0000);
        graphics.fillRect(centerX - spread - 3 + offset, y + 2, 5, 2);
        graphics.fillRect(centerX + spread - offset, y + 2, 5, 2);
    }

    public static final void drawSideMarkerLeft(final Graphics graphics, int x, int y, int color) {
        // Same bob as drawPulseMarker but vertical, with its own angle so its phase is
        // independent.
        int offset = GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.sinDegrees(leftMarkerAngle), GameCore.intToFixed(4)));
        leftMarkerAngle += GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.intToFixed(10), difficulty));
        leftMarkerAngle %= 360;
        drawDiagonalWipe(graphics, 1, 8, x, y + offset, color);
    }

    public static final void drawSideMarkerRight(final Graphics graphics, int x, int y, int color) {
        // Mirror of drawSideMarkerLeft, passing 0 instead of 1 as the first wipe argument.
        int offset = GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.sinDegrees(rightMarkerAngle), GameCore.intToFixed(4)));
        rightMarkerAngle += GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.intToFixed(10), difficulty));
        rightMarkerAngle %= 360;
        drawDiagonalWipe(graphics, 0, 8, x, y + offset, color);
    }

    /**
     * Information and menu dialog drawer.
     *
     * @param g the graphics object to draw on
     */
    public static final void drawMenuDialog(Graphics g) {
        // All four values scale with cursorY so the box grows out of the point (84,96).
        int dialogWidth = (168 - 2) * cursorY / 100;
        int dialogHeight = (194 - 4) * cursorY / 100;
        int dialogX = 84 - (83 * cursorY / 100);
        int dialogY = 96 - (95 * cursorY / 100);

        // Bonus levels get a black fill with the slot 1 bar sweeping the dialog's x range; other
        // levels show briefingImage, which the growing clip reveals.
        if (isBonusLevel(missionNumber)) {
            g.setColor(0);
            g.setClip(dialogX, dialogY, dialogWidth, dialogHeight);
            g.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
            drawSlider(g, 255, dialogX, dialogX + dialogWidth, dialogY, dialogHeight, 6, 1);
        } else {
            g.setClip(dialogX, dialogY, dialogWidth, dialogHeight);
            g.drawImage(briefingImage, 84, 96, Graphics.HCENTER | Graphics.VCENTER);
        }

        g.setColor(0xffffff);
        // Resets the clip so the full outline is drawn even though the fill was clipped.
        GameScreen.setBufferClip(g);

        g.drawRect(dialogX, dialogY, dialogWidth, dialogHeight);
        g.setClip(dialogX + 2, dialogY + 2, dialogWidth - 4, dialogHeight - 4);

        GameCore.font.drawWrapped(g, currentStatusText, 84, 3, 0, 208, (byte) 1);

        // Intersects with the inner dialog clip so the body text only shows in the band y 59..169.
        g.clipRect(0, 59, 168, 111);

        bodyTextEndY = GameCore.font.drawWrapped(g, bodyText, 84, bodyTextY, 49, 180, (byte) 1);
        // Restores the inner clip that the band narrowed.
        g.setClip(dialogX + 2, dialogY + 2, dialogWidth - 4, dialogHeight - 4);

        // The upper marker shows unless the body is scrolled to the top; the lower one shows while
        // the text runs past y 170.
        if (bodyTextY != 59) {
            drawSideMarkerRight(g, 84, 49, topHighlight ? 0xffffff : 0xff0000);
        }
        if (bodyTextEndY > 170) {
            drawSideMarkerLeft(g, 84, 183, bottomHighlight ? 0xffffff : 0xff0000);
        }

        int leftCol, rightCol;

        if (dialogSlideSpeed > 0 && nextDialogType != -1) {
            leftCol = 0xffffff;
        } else {
            leftCol = 0xff0000;
        }

        // Left and right arrows sit at x 34 and 134, y 27.
        drawDiagonalWipe(g, 2, 6, 168 / 2 - 50, 27, leftCol);

        if (dialogSlideSpeed < 0 && nextDialogType != -1) {
            rightCol = 0xffffff;
        } else {
            rightCol = 0xff0000;
        }

        drawDiagonalWipe(g, 3, 6, 168 / 2 + 50, 27, rightCol);

        // The option label is clipped to a 90x30 box at (39,19).
        g.clipRect(39, 19, 90, 30);

        // Options 2 and 3 join a heading with an on/off word chosen by soundEnabled or
        // hintsEnabled, and bracket it with the pulse marker; an unlisted dialogType draws no
        // label.
        switch (dialogType) {
            case 0: {
                GameCore.font.drawWrapped(g, GameCore.texts[262], dialogLabelX, 25, 0, 208, (byte) 1);
                break;
            }
            case 1: {
                GameCore.font.drawWrapped(g, GameCore.texts[36], dialogLabelX, 25, 0, 208, (byte) 1);
                break;
            }
            case 2: {
                final String rM = GameCore.soundEnabled
                        ? GameCore.texts[13] + "|" + GameCore.texts[11] + "|"
                        : GameCore.texts[13] + "|" + GameCore.texts[12] + "|";
                GameCore.font.drawWrapped(g, rM, dialogLabelX, 25, 0, 208, (byte) 1);
                drawPulseMarker(g, dialogLabelX, 18, 40);
                break;
            }
            case 3: {
                final String rM = GameCore.hintsEnabled
                        ? GameCore.texts[14] + "|" + GameCore.texts[11] + "|"
                        : GameCore.texts[14] + "|" + GameCore.texts[12] + "|";
                GameCore.font.drawWrapped(g, rM, dialogLabelX, 25, 0, 208, (byte) 1);
                drawPulseMarker(g, dialogLabelX, 18, 40);
                break;
            }
            case 4: {
                GameCore.font.drawAligned(g, GameCore.texts[37], dialogLabelX, 25, (byte) 1);
                break;
            }
        }
        // Leaves the buffer clip in place for later drawing.
        GameScreen.setBufferClip(g);
    }

    /**
     * Name entry screen with a ring of letters.
     */
    public static final void drawNameInput(Graphics g) {
        // Ellipse radii of the letter ring around (88,93).
        int ox = GameCore.intToFixed(67);  // horizontal radius in fixed point
        int oy = GameCore.intToFixed(63);  // vertical radius in fixed point
        char letter = currentLetter;
        int fullCircle = GameCore.intToFixed(360);
        // 360/26 in fixed point, about 13.85 degrees between letters.
        int step = GameCore.fixedDivide(GameCore.intToFixed(360), GameCore.intToFixed(26));  // angle step per letter

        // The target is cleared on every call, even when no transition is active.
        GameScreen.setFullClip(g);
        g.setColor(0);
        g.fillRect(0, 0, VIRTUAL_WIDTH, VIRTUAL_HEIGHT);
        Graphics g2 = screenGraphics;
        if (isTransitionActive) {
            GameScreen.setFullClip(g2);
            g2.setColor(0);
            g2.fillRect(0, 0, VIRTUAL_WIDTH, VIRTUAL_HEIGHT);
            g2.drawImage(bgImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            GameCore.font.drawWrapped(g2, GameCore.texts[40], 88, 3, 0, 208, (byte) 1);
            GameCore.font.drawWrapped(g2, GameCore.texts[41], 88, 165, 0, 208, (byte) 1);
            // With a name typed, labels texts[42] and texts[43] appear at both bottom corners;
            // with an empty name only texts[15] appears.
            if (nameBuffer.length() > 0) {
                GameCore.font.drawAligned(g2, GameCore.texts[42], 5, 196, (byte) 4);
                GameCore.font.drawAligned(g2, GameCore.texts[43], 176 - 1 - 1 - 1 - 1 - 1, 196, (byte) 2);
            } else {
                GameCore.font.drawAligned(g2, GameCore.texts[15], 5, 196, (byte) 4);
            }

            g2.setColor(0xffffff);
            // Box around the letter at angle 0: dx 0 and dy -63 put it at (88, 25), inside this
            // box.
            g2.drawRect(84, 24, 11, 12);

            final String nn = nameBuffer.toString();

            GameCore.font.drawAligned(g2, nn, 88, 93, (byte) 1);
            // The marker's spread is half the name's width plus 8, so it brackets the name.
            drawPulseMarker(g2, 88, (GameCore.font.getTextWidth(nn) >> 1) + 8, 95);

            int angleOffset = letterOffset;
            int angle;
            int dx, dy;

            for (int i = 0; i < 26; i++) {
                // Sine for x and negative cosine for y put angle 0 at the top and make angles grow
                // clockwise on a y-down screen; 90 degrees gives dx 67, dy 0.
                dx = GameCore.fixedToInt(
                        GameCore.fixedMultiply(GameCore.sinDegrees(angle = GameCore.fixedToInt(angleOffset)),
                                ox));
                dy = GameCore.fixedToInt(
                        GameCore.fixedMultiply(-GameCore.cosDegrees(angle), oy));

                final String s = String.valueOf(letter);

                GameCore.font.drawString(g2, s, 88 + dx, 93 + dy - 5);

                // Wraps Z back to A so the ring always shows all 26 letters.
                if (++letter > 'Z') {
                    letter = 'A';
                }

                // Only angles above 360 wrap; exactly 360 gives the same sine and cosine as 0.
                if ((angleOffset += step) > fullCircle) {
                    angleOffset -= fullCircle;
                }
            }

            // the chosen letter flies from the ring's top towards the end of the name
            if (choiceIndex != 0) {
                // Interpolates from the box at (84,24) to the name's right end at y 93; e.g.
                // choiceIndex 50 and name width 40 give targetX 108, charX 96, charY 58.
                int targetX = 88 + (GameCore.font.getTextWidth(nameBuffer.toString()) >> 1);
                int charX = ((targetX - 84) * choiceIndex / 100) + 84;
                int charY = ((69) * choiceIndex / 100) + 24;

                GameCore.font.drawString(g2, String.valueOf(cursorChar), charX, charY);
            }
        }

        if (GameScreen.applyInsetClip(g)) {
            g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Mission selection screen.
     */
    public static final void drawOptionsMenu(Graphics g) {
        GameScreen.setFullClip(g);
        g.setColor(0);
        g.fillRect(0, 0, VIRTUAL_WIDTH, VIRTUAL_HEIGHT);
        // Without the inset clip, only the black clear is drawn.
        if (!GameScreen.applyInsetClip(g)) {
            return;
        }
        String s;
        g.drawImage(bgImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);

        int cUL, cUR;

        GameCore.font.drawAligned(g, GameCore.texts[25], 88, 0 + 10, (byte) 1);

        // scroll arrows
        if (missionCount != 0) {
            if (optionDelta > 0 && optionSelected != -1) {
                cUL = 0xffffff;
            } else {
                cUL = 0xff0000;
            }

            drawDiagonalWipe(g, 2, 6, 10, 82, cUL);
        }

        if (missionCount != GameCore.progress) {
            if (optionDelta < 0 && optionSelected != -1) {
                cUR = 0xffffff;
            } else {
                cUR = 0xff0000;
            }
            drawDiagonalWipe(g, 3, 6, 176 - 8 - 8, 82, cUR);
        }

        g.setColor(0);
        // Rounded 124x85 panel centred on panelX, filled black and then outlined in white.
        g.fillRoundRect(panelX - 31 - 31, 40, 124, 44 + 40 + 1, 10, 10);

        g.setColor(0xffffff);
        g.drawRoundRect(panelX - 31 - 31, 40, 124, 44 + 40 + 1, 10, 10);
        GameCore.font.drawWrapped(g, GameCore.texts[150 + missionCount], panelX, 45, 0, 208, (byte) 1);
        GameCore.font.drawWrapped(g, GameCore.texts[26], 88, 173, 0, 208, (byte) 1);
        boolean b = missionCount == 20 && GameCore.bonusOneUnlocked;

        // The current progress mission shows texts[207] + texts[257], unless it is mission 20 with
        // bonusOneUnlocked or bonusTwoUnlocked is set. Other missions show texts[208] plus a
        // suffix; the listed missions always get texts[256], and the rest get texts[258] or
        // texts[257] depending on GameCore.achievements.
        if (missionCount == GameCore.progress && !b && !GameCore.bonusTwoUnlocked) {
            s = GameCore.texts[207] + GameCore.texts[257];
        } else {
            switch (missionCount) {
                case 0:
                case 7:
                case 12:
                case 13:
                case 18:
                case 21:
                case 22: {
                    s = GameCore.texts[208] + GameCore.texts[256];
                    break;
                }
                default: {
                    s =
                            (GameCore.achievements[missionCount] ? GameCore.texts[208] + GameCore.texts[258] :
                                    GameCore.texts[208] + GameCore.texts[257]);
                }
            }
        }
        GameCore.font.drawWrapped(g, s, panelX, 93, 0, 208, (byte) 1);
        // Only missionIndex 5 or 8 adds the texts[15] corner label.
        if (missionIndex == 5 || missionIndex == 8) {
            GameCore.font.drawAligned(g, GameCore.texts[15], 5, 196, (byte) 4);
        }
    }

    /**
     * Score Screens *
     */
    public static final void drawScoreScreen(Graphics g) {
        Graphics g2;
        GameScreen.setFullClip(g);
        g.setColor(0);
        g.fillRect(0, 0, VIRTUAL_WIDTH, VIRTUAL_HEIGHT);

        g2 = screenGraphics;
        boolean bonusLevel = false;
        if (isTransitionActive) {
            GameScreen.setFullClip(g2);
            g2.setColor(0);
            g2.fillRect(0, 0, 176, 208);

            // Bonus levels replace the background with the slot 0 bar sweeping the full width.
            if (isBonusLevel(missionNumber)) {
                drawSlider(g2, 255, 0, 176, 0, VIRTUAL_HEIGHT, 6, 0);
                bonusLevel = true;
            } else {
                g2.drawImage(bgImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            }
            String rM;
            switch (subState) {
                case 1:
                case 2:
                case 3: {
                    GameCore.font.drawWrapped(g2, GameCore.texts[206], 88, 173, 0, 208, (byte) 1);
                    // Level 22 shows only texts[205], with no heading or stats.
                    if (missionNumber == 22) {
                        rM = GameCore.texts[205];
                    } else {

                        GameCore.font.drawAligned(g2, GameCore.texts[196], 88, 0 + 10, (byte) 1);

                        String rt;

                        // The base line depends on the level kind (20, bonus or normal), then
                        // gains optional flag texts and the same achievement suffix scheme as the
                        // mission menu.
                        rt = (missionNumber == 20 ? GameCore.texts[199] :
                                bonusLevel ?
                                        GameCore.texts[198] : GameCore.texts[197]);
                        rt = isLocked ? rt + GameCore.texts[201] : rt;
                        rt = !GameCore.finalUnlocked && GameCore.bonusOneUnlocked ? rt + GameCore.texts[200] : rt;
                        rt = rt + GameCore.texts[207] + GameCore.texts[258] + "|" + GameCore.texts[208];

                        switch (missionNumber) {
                            case 0:
                            case 7:
                            case 12:
                            case 13:
                            case 18:
                            case 21:
                            case 22:
                                rM = rt + GameCore.texts[256];
                                break;
                            default:
                                if (GameCore.achievements[missionNumber]) {
                                    rM = rt + GameCore.texts[258];
                                    break;
                                }
                                rM = rt + GameCore.texts[257];
                                break;
                        }
                        switch (missionNumber) {
                            case 1:
                            case 3:
                            case 5:
                            case 12:
                            case 17:
                            case 18:
                            case 20:
                            case 21: {
                                // Two integer percentages are appended for the listed levels, each
                                // 100 when its denominator is zero; e.g. ammo 3 of glyphCount 4
                                // gives 75.
                                int n = ((glyphCount != 0) ? (ammo * 100 / glyphCount) : 100);
                                String s2 =
                                        rM + "||" + String.valueOf(n) + ((missionNumber == 21) ? GameCore.texts[203] : GameCore.texts[202]);
                                n = (maxBonus != 0) ? (bonus * 100 / maxBonus) : 100;
                                rM = s2 + "|" + String.valueOf(n) + GameCore.texts[204];
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    // The text is clipped to the band y 50..152 and starts at resultScroll, so that
                    // value scrolls it.
                    g2.clipRect(0, 50, 176, 103);
                    resultScrollLimit = GameCore.font.drawWrapped(g2, rM, 88, resultScroll, 40, 163, (byte) 1);

                    // The full clip returns so the markers at y 37 and 166, outside the band, stay
                    // visible.
                    GameScreen.setFullClip(g2);

                    if (resultScroll != 50) {
                        drawSideMarkerRight(g2, 88, 37, isRightHeld ? 0xffffff : 0xff0000);
                    }
                    if (resultScrollLimit > 153) {
                        drawSideMarkerLeft(g2, 88, 166, bottomHighlight ? 0xffffff : 0xff0000);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (GameScreen.applyInsetClip(g)) {
            g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Level information screen with scrollable text.
     */
    public static final void drawInfoScreen(Graphics g) {
        Graphics g2;
        // The target is cleared first; content goes to screenGraphics only during a transition.
        g2 = g;
        GameScreen.setFullClip(g2);
        g2.setColor(0);
        g2.fillRect(0, 0, 176, 208);

        g2 = screenGraphics;
        boolean bonusLevel = false;
        if (isTransitionActive) {
            GameScreen.setFullClip(g2);
            g2.setColor(0);
            g2.fillRect(0, 0, 176, 208);
            if (isBonusLevel(missionNumber)) {
                drawSlider(g2, 255, 0, 176, 0, VIRTUAL_HEIGHT, 6, 0);
                bonusLevel = true;
            } else {
                g2.drawImage(bgImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            }

            switch (subState) {
                case 1:
                case 2:
                case 4: {
                    String s;
                    // Heading: level 0 has its own text; bonus levels are numbered from 1, e.g.
                    // missionNumber 21 shows texts[29] + 1.
                    if (missionNumber == 0) {
                        s = GameCore.texts[27];
                    } else if (!bonusLevel) {
                        s = GameCore.texts[28] + missionNumber;
                    } else {
                        s = GameCore.texts[29] + (missionNumber - 20);
                    }


                    GameCore.font.drawWrapped(g2, s, 88, 0 + 10, 0, 208, (byte) 1);
                    GameCore.font.drawWrapped(g2, GameCore.texts[23], 88, 173, 0, 208, (byte) 1);
                    // dirty adds the texts[15] corner label.
                    if (dirty) {
                        GameCore.font.drawAligned(g2, GameCore.texts[15], 5, 196, (byte) 4);
                    }

                    // Same band, scroll and marker scheme as the score screen, using briefingScroll
                    // and briefingScrollLimit.
                    g2.clipRect(0, 50, 176, 103);
                    briefingScrollLimit = GameCore.font.drawWrapped(g2, messageText, 88, briefingScroll, 40, 163, (byte) 1);
                    GameScreen.setFullClip(g2);
                    if (briefingScroll != 50) {
                        drawSideMarkerRight(g2, 88, 37, isRightHeld ? 0xffffff : 0xff0000);
                    }
                    if (briefingScrollLimit > 153) {
                        drawSideMarkerLeft(g2, 88, 166, bottomHighlight ? 0xffffff : 0xff0000);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The overlay is drawn even when subState draws no content.
        if (GameScreen.applyInsetClip(g)) {
            g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /*
     * Static state and per-frame logic for the in-game pause menu, the HUD gauges and a bottom message
     * panel. updateState runs once per frame: it toggles the menu on input, then dispatches on
     * checkCollisions, where 0 advances the game world, 1 runs the open menu, 2 closes it, and 3 to 5
     * time a pause. The pause times kept in lastPause, bonusTimeMs and pausedDurationMs are later
     * subtracted by paintTimer so the countdown stops while paused. paintOverlay drives three
     * slide-in, hold and slide-out gauge state machines by comparing each watched value with the copy
     * it stored on the previous frame. setMessage, setMessageId and markPending stage data that
     * queueMessage consumes, and paintPanel draws the result.
     */

    /**
     * Lives left, 3 at the start of a game. Watched by the lives badge: paintOverlay compares it
     * with bannerSlideLast each frame, and any change slides the badge in.
     */
    public static int livesLeft;
    /**
     * The countdown's start time in milliseconds; paintTimer measures elapsed time from here.
     */
    public static long cycleStartTime;
    public static int counter;
    public static final int FIXED_SIX = GameCore.intToFixed(6);
    public static final int FIXED_TWENTY_FIVE = GameCore.intToFixed(25);
    public static final int FIXED_FIVE = GameCore.intToFixed(5);
    public static final int FIXED_FORTY_NINE_ONE = GameCore.parseFixedDecimal(49, 1);
    public static final int FIXED_FIFTEEN = GameCore.intToFixed(15);
    public static final int BASE_SIZE = GameCore.intToFixed(25);
    public static final int FIXED_TEN = GameCore.intToFixed(10);
    public static final int SECOND_FIXED_TEN = GameCore.intToFixed(10);
    public static final int LABEL_HEIGHT = GameCore.intToFixed(20);
    private static boolean locked;
    public static int areaLeft;
    public static int areaTop;
    public static int areaRight;
    public static int areaBottom;
    public static int areaValue;
    public static boolean resumeRequested;
    /**
     * Length of the pause now in progress, refreshed every paused frame and zeroed when the pause
     * ends, so paintTimer can exclude it before it is folded into pausedDurationMs.
     */
    public static long bonusTimeMs;
    public static int fullCircle = GameCore.intToFixed(360);
    public static boolean topHighlight;
    public static int resultCode;
    public static boolean shortcutEnabled = false;
    /**
     * Text indices of the bottom labels, indexed by menuItem, so menuItem must stay in 0..5.
     */
    public static short[] iconIds = {3, 4, 5, 6, 7, 8};
    public static int labelOffset;
    public static boolean hasBonus;
    public static boolean hudIconShown;
    public static int hudIconSrcX;
    public static int hudIconSrcY;
    public static int hudIconWidth;
    public static int hudIconHeight;
    public static int targetX;
    public static int targetY;
    public static boolean boostActive;
    public static boolean finished;
    public static boolean active;
    public static Image bannerImage;
    public static int bannerState;
    public static int bannerY;
    public static int bannerTimer;
    public static int bannerHeight;
    public static int bannerStep;
    public static int bannerLimit;
    public static int topBarState;
    public static int topBarX;
    public static int topBarTimer;
    public static int topBarValue;
    public static int topBarStep;
    public static int topBarGoal;
    public static int topBarLast;
    public static int topBarMax;
    public static int bannerSlideState;
    public static int bannerSlideY;
    public static int bannerSlideTimer;
    public static int bannerSlideValue;
    public static int bannerSlideLast;
    public static int bannerHold;
    public static int msgId;
    public static int msgPriority;
    public static int msgState;
    public static int msgSlot;
    public static int columnIndex;
    public static String labelFirst;
    public static String labelSecond;
    public static String labelThird;
    public static int msgNumber;
    public static int delayTimer;
    public static int msgNumberSlot;
    public static boolean isFirePressed;
    public static boolean isJumpPressed;
    public static boolean autoReplay;
    private static int msgTimer;
    private static int fuel;
    private static int damage;
    private static int msgLastId;
    public static int[] hudValues;

    public static final void paintMenu(Graphics g) {
        // Baseline for the bottom label row, one font height above the 208-pixel screen bottom.
        int labelY = 208 - GameCore.lineHeight - 1;
        boolean showArrows = true;
        Graphics screen = g;
        Graphics canvas = screenGraphics;
        // The page body is redrawn into screenGraphics only while a transition is active; the
        // overlay, label and arrows below are drawn on every call.
        if (isTransitionActive) {
            GameScreen.setFullClip(canvas);
            canvas.setColor(0);
            canvas.fillRect(0, 0, 176, 208);
            // Anchor 3 centres the background image both ways on the 176 by 208 area.
            canvas.drawImage(menuImage, 88, 104, 3);
            switch (menuItem) {
                case 0:
                    if (subState == 4) {
                        GameCore.font.drawAligned(canvas, GameCore.texts[20], 88, 111, (byte) 1);
                        int selectionY;
                        // The selection marker sits on the first choice row at 130 or on the
                        // second at 142, and menuChoice picks the row.
                        if (menuChoice == 0) {
                            selectionY = 130;
                        } else {
                            selectionY = 142;
                        }

                        drawPulseMarker(canvas, 88, 60, selectionY);
                        // The font splits the string into lines at each "|", so both choices are
                        // drawn as one call.
                        String choices = GameCore.texts[21] + "|" + GameCore.texts[22] + "|";
                        GameCore.font.drawWrapped(canvas, choices, 88, 128, 0, 208, (byte) 1);
                        showArrows = false;
                    } else {
                        GameCore.font.drawWrapped(canvas, GameCore.texts[23], 88, 103, 0, 208, (byte) 1);
                        GameCore.font.drawWrapped(canvas, GameCore.texts[24], 88, 128, 0, 208, (byte) 1);
                    }
                    break;
                case 1:
                case 4:
                    String pageText;
                    if (menuItem == 1) {
                        pageText = GameCore.texts[9];
                    } else {
                        pageText = GameCore.texts[10];
                    }

                    // The clip limits the scrolling text to the band from y 20 to 138, and
                    // textScrollY moves the text under it.
                    canvas.setClip(0, 20, 176, 118);
                    mapOffsetY = GameCore.font.drawWrapped(canvas, pageText, 88, textScrollY, 10, 148, (byte) 1);
                    GameScreen.setFullClip(canvas);
                    // The up arrow shows only once the text has scrolled away from its top
                    // position of 20.
                    if (textScrollY != 20) {
                        drawSideMarkerRight(canvas, 88, 7, isRightHeld ? 16777215 : 16711680);
                    }

                    // drawWrapped returns a position that is kept in mapOffsetY; when it
                    // exceeds the clip bottom of 138, text remains below and the down arrow is
                    // shown.
                    if (mapOffsetY > 138) {
                        drawSideMarkerLeft(canvas, 88, 151, bottomHighlight ? 16777215 : 16711680);
                    }
                    break;
                case 2:
                    int rowY = 10;

                    for (int row = 0; row < 10; ++row) {
                        // Names are left-aligned and scores right-aligned, so raising mapOffsetX
                        // pushes both columns outward by the same amount.
                        GameCore.font.drawAligned(canvas, GameCore.highScoreNames[row], 20 - mapOffsetX, rowY, (byte) 4);
                        GameCore.font.drawAligned(canvas, String.valueOf(GameCore.highScores[row]), 156 + mapOffsetX, rowY, (byte) 2);
                        rowY += GameCore.lineHeight + 2;
                    }
                    break;
                case 3:
                    String soundLabel;
                    if (GameCore.soundEnabled) {
                        soundLabel = GameCore.texts[11];
                    } else {
                        soundLabel = GameCore.texts[12];
                    }

                    GameCore.font.drawAligned(canvas, GameCore.texts[13], 88, 14, (byte) 1);
                    // Rows step by font height plus a gap; the marker is drawn 2 pixels below
                    // whichever row menuChoice selects.
                    int y = 14 + (GameCore.lineHeight + 2);
                    if (menuChoice == 0) {
                        drawPulseMarker(canvas, 88, 20, y + 2);
                    }

                    GameCore.font.drawAligned(canvas, soundLabel, 88, y, (byte) 1);
                    // Two row heights are skipped after the sound label, so the second marker
                    // position lies below it.
                    y += GameCore.lineHeight + 8;
                    y += GameCore.lineHeight + 2;
                    if (menuChoice == 1) {
                        drawPulseMarker(canvas, 88, 20, y + 2);
                    }

                    y += GameCore.lineHeight + 12;
                    GameCore.font.drawWrapped(canvas, GameCore.texts[17], 88, y, 0, 208, (byte) 1);
                    break;
                case 5:
                    if (subState == 3) {
                        int confirmY = 0;
                        if (menuChoice == 0) {
                            confirmY = 130;
                        } else {
                            confirmY = 141;
                        }

                        drawPulseMarker(canvas, 88, 18, confirmY);
                        GameCore.font.drawWrapped(canvas, GameCore.texts[18], 88, 98, 0, 208, (byte) 1);
                        String confirmChoices = GameCore.texts[35] + "|" + GameCore.texts[34];
                        GameCore.font.drawWrapped(canvas, confirmChoices, 88, 128, 0, 208, (byte) 1);
                        showArrows = false;
                    } else {
                        GameCore.font.drawWrapped(canvas, GameCore.texts[19], 88, 138, 0, 208, (byte) 1);
                    }
                    break;
            }
        }

        screen.drawImage(overlayImage, 0, 0, 20);
        if (menuItem == 0 && subState == 4) {
            GameScreen.setFullClip(screen);
            GameCore.font.drawAligned(screen, GameCore.texts[15], 5, 196, (byte) 4);
        } else {
            // The label clip spans x 15 to 166, which keeps the scrolled label clear of the arrows
            // at 8 and 168.
            screen.setClip(15, 0, 151, 208);
            GameCore.font.drawAligned(screen, GameCore.texts[iconIds[menuItem]], iconX, labelY, (byte) 1);
        }

        GameScreen.setFullClip(screen);
        if (showArrows) {
            GameScreen.setFullClip(screen);
            int arrowColor;
            // The left arrow takes the highlight colour only while the label is shifting right
            // (labelOffset above 0) and nextMenuItem is set; the right arrow below mirrors this.
            if (labelOffset > 0 && nextMenuItem != -1) {
                arrowColor = 16777215;
            } else {
                arrowColor = 16711680;
            }

            drawDiagonalWipe(screen, 2, 6, 8, labelY + 2, arrowColor);
            if (labelOffset < 0 && nextMenuItem != -1) {
                arrowColor = 16777215;
            } else {
                arrowColor = 16711680;
            }

            drawDiagonalWipe(screen, 3, 6, 168, labelY + 2, arrowColor);
        }

    }

    public static final void shutdown() {
        // Folds this frame's key presses into the held and pressed key bits, then updates the sounds.
        GameScreen.updateKeyEdges();
        GameCore.updateSounds();
    }

    public static final void updateState() {
        // This shortcut key takes precedence: when it is enabled and pressed, nothing else updates
        // this frame.
        if (shortcutEnabled && (GameScreen.keysPressed & 64) != 0) {
            setScreen(9, 9, false);
        } else {
            // startRound toggles the menu open or closed; resumeRequested forces the toggle
            // without a key press.
            if ((GameScreen.keysPressed & 32) != 0 || resumeRequested) {
                startRound();
            }

            switch (checkCollisions) {
                case 0:
                    // Once a rule has set the end bit 0x100 or the timeout bit 0x8000 and no message
                    // is showing, play hands on: the end goes to the result, or to the next phase
                    // after mission 14's first one, and a timeout restarts the mission.
                    if ((stateFlags & 0x8100) == 0 || msgState != 0) {
                        returnToMenu();
                    } else if ((stateFlags & 0x100) == 0) {
                        setScreen(12, -1, true);
                    } else if (missionNumber == 14 && missionPhase == 0) {
                        setScreen(15, -1, true);
                    } else {
                        setScreen(9, 9, false);
                    }
                    break;
                case 1:
                    updatePlaying();
                    break;
                case 2:
                    updatePaused();
                    break;
                case 3:
                    // State 3 stamps the pause start once and moves to 4, which only measures the
                    // running pause; state 5 folds it into the total and resumes play.
                    checkCollisions = 4;
                    lastPause = System.currentTimeMillis();
                    break;
                case 4:
                    bonusTimeMs = System.currentTimeMillis() - lastPause;
                    break;
                case 5:
                    checkCollisions = 0;
                    pausedDurationMs += System.currentTimeMillis() - lastPause;
                    bonusTimeMs = 0L;
            }
        }

    }

    public static final void updatePlaying() {
        // The menu panel opens by growing cursorY up to 100; if difficulty equals fixed-point one,
        // the step is 20 and it is fully open after five frames.
        cursorY += GameCore.fixedToInt(GameCore.fixedMultiply(LABEL_HEIGHT, difficulty));
        if (cursorY > 100) {
            cursorY = 100;
        }

        bonusTimeMs = System.currentTimeMillis() - lastPause;
        // subState 0 accepts input; subState 1 blocks input until the page slide has finished.
        switch (subState) {
            case 0:
                updateMenuInput();
                break;
            case 1:
                updateSlide();
                break;
            default:
        }

    }

    public static final void updateSlide() {
        // First phase: the current page slides out. Once it leaves the range 0 to 168, the pending
        // page is made current and re-enters from the opposite edge.
        if (nextDialogType != -1) {
            dialogLabelX += dialogSlideSpeed;
            // With dialogSlideSpeed 25 from 84, the page reaches 109, 134, 159 and then 184, which is past
            // 168, so the switch happens and it restarts at 0.
            if (dialogLabelX > 168 || dialogLabelX < 0) {
                dialogType = nextDialogType;
                nextDialogType = -1;
                if (dialogSlideSpeed <= 0) {
                    dialogLabelX = 168;
                } else {
                    dialogLabelX = 0;
                }
            }
        } else if (dialogLabelX < 84) {
            dialogLabelX += dialogSlideSpeed;
            if (dialogLabelX >= 84) {
                dialogLabelX = 84;
                subState = 0;
                dialogSlideSpeed = 0;
            }
        } else {
            // A page entering from the right moves down until it passes 84, then is clamped there.
            dialogLabelX += dialogSlideSpeed;
            if (dialogLabelX < 84) {
                dialogLabelX = 84;
                subState = 0;
                dialogSlideSpeed = 0;
            }
        }

    }

    public static final void updateMenuInput() {
        if ((GameScreen.keysHeld & 4) != 0) {
            // Moves to the previous page and wraps 0 to 4. Page 3 is always skipped in either
            // direction, so 4 goes to 2.
            nextDialogType = dialogType - 1;
            if (nextDialogType < 0) {
                nextDialogType = 4;
            }

            if (nextDialogType == 3) {
                --nextDialogType;
            }

            // A positive speed slides the page to the right; the slide starts from the resting
            // position 84.
            dialogSlideSpeed = GameCore.fixedToInt(GameCore.fixedMultiply(BASE_SIZE, difficulty));
            dialogLabelX = 84;
            subState = 1;
        }

        if ((GameScreen.keysHeld & 8) != 0) {
            // Moves to the next page and wraps 4 to 0, skipping 3; for example, from 2 the next
            // page is 4.
            nextDialogType = dialogType + 1;
            if (nextDialogType > 4) {
                nextDialogType = 0;
            }

            if (nextDialogType == 3) {
                ++nextDialogType;
            }

            dialogSlideSpeed = -GameCore.fixedToInt(GameCore.fixedMultiply(BASE_SIZE, difficulty));
            dialogLabelX = 84;
            subState = 1;
        }

        topHighlight = false;
        bottomHighlight = false;
        // Scrolling down is allowed only while bodyTextEndY is above 170; startRound sets it
        // to 999.
        if ((GameScreen.keysHeld & 2) != 0 && bodyTextEndY > 170) {
            bodyTextY -= GameCore.fixedToInt(GameCore.fixedMultiply(SIZE_MEDIUM, difficulty));
            bottomHighlight = true;
        }

        if ((GameScreen.keysHeld & 1) != 0) {
            bodyTextY += GameCore.fixedToInt(GameCore.fixedMultiply(SIZE_MEDIUM, difficulty));
            topHighlight = true;
        }

        // The text top is capped at 59 from above only; there is no lower clamp here.
        if (bodyTextY > 59) {
            bodyTextY = 59;
        }

        // Activates the current page: 0 starts closing the menu, 2 and 3 toggle a setting and save
        // it at once, and 1 and 4 leave the menu with checkCollisions set to 0 before changing
        // screen.
        if ((GameScreen.keysPressed & 16) != 0) {
            switch (dialogType) {
                case 0:
                    checkCollisions = 2;
                    break;
                case 1:
                    checkCollisions = 0;
                    setScreen(12, -1, true);
                    break;
                case 2:
                    if (GameCore.soundEnabled) {
                        GameCore.soundEnabled = false;
                    } else {
                        GameCore.soundEnabled = true;
                    }

                    GameCore.saveSettings();
                    break;
                case 3:
                    if (GameCore.hintsEnabled) {
                        GameCore.hintsEnabled = false;
                    } else {
                        GameCore.hintsEnabled = true;
                    }

                    GameCore.saveSettings();
                    break;
                case 4:
                    checkCollisions = 0;
                    GameCore.unloadLevel();
                    setScreen(5, 5, false);
                    break;
                default:
                    break;
            }
        }

    }

    public static final void returnToMenu() {
        // The in-game update while no menu is open, with the target, effects, scene objects and
        // tile animations updated in that order.
        updateTarget();
        Effects.update(levelId, (Sprite) null);
        Sprite.updateAll();
        TileMap.updateAnimations();
        checkLevelTimers();
    }

    public static final void updatePaused() {
        // Keeps the running pause length current while the menu closes, so the timer stays frozen.
        bonusTimeMs = System.currentTimeMillis() - lastPause;
        // Shrinks the menu panel at the same rate it opened. Once it passes 0, play resumes and
        // the pause length is added to the total.
        cursorY -= GameCore.fixedToInt(GameCore.fixedMultiply(LABEL_HEIGHT, difficulty));
        if (cursorY < 0) {
            checkCollisions = 0;
            pausedDurationMs += System.currentTimeMillis() - lastPause;
            bonusTimeMs = 0L;
        }

    }

    public static final void startRound() {
        // While the menu is open, a toggle starts closing it; a resume request skips this and the
        // menu stays open.
        if (checkCollisions != 1 || resumeRequested) {
            if (checkCollisions == 0) {
                checkCollisions = 1;
                dialogType = 0;
                // Opening resets the page to 0 at its resting x of 84, closes the panel to height
                // 0 and sets the text top to its cap of 59.
                dialogLabelX = 84;
                dialogSlideSpeed = 0;
                cursorY = 0;
                bodyTextEndY = 999;
                bodyTextY = 59;
                subState = 0;
                buildHintText();
                // On a resume the earlier pause start is kept, so the time already paused still
                // counts.
                if (!resumeRequested) {
                    lastPause = System.currentTimeMillis();
                }
            }
        } else {
            checkCollisions = 2;
        }

        resumeRequested = false;
    }

    // the table holds key/value pairs side by side
    public static final short mapShortValue(short key) {
        // Only even indices are keys. The first match wins, and an absent key gives 0, which
        // cannot be told apart from a key mapped to 0.
        int length = tileIndexTable.length;

        for (int index = 0; index < length; index += 2) {
            if (tileIndexTable[index] == key) {
                return tileIndexTable[index + 1];
            }
        }

        return 0;
    }

    public static final void loadHud() {
        // The HUD image is loaded once and kept until unloadHud clears the reference.
        if (bannerImage == null) {
            bannerImage = GameCore.readImage("hud.png", 0);
        }

        // Both left gauges start fully shown at y 5 and held for 30 frames, so they are visible
        // when a level begins. A value of 600 is a full bottom bar, because paintBottomBar scales
        // by 600.
        bannerState = 2;
        bannerY = 5;
        bannerTimer = 30;
        bannerLimit = 600;
        bannerHeight = 600;
        topBarState = 0;
        bannerSlideState = 2;
        bannerSlideY = 5;
        bannerSlideTimer = 30;
        bannerHold = 0;
        bannerSlideLast = 3;
        bannerSlideValue = 3;
    }

    public static final void unloadHud() {
        bannerImage = null;
    }

    public static final void paintOverlay(Graphics g) {
        // Gauge animations advance only while the menu is not open (checkCollisions not 1), so
        // they freeze under it.
        if (checkCollisions != 1) {
            if (bannerSlideState == 0) {
                if (livesLeft != bannerSlideLast) {
                    bannerSlideState = 1;
                    bannerSlideY = -20;
                    bannerSlideValue = bannerSlideLast;
                }
            } else {
                slideLivesBadge();
            }
        }

        if (bannerSlideState != 0) {
            paintLivesBadge(g);
        }

        GameCore.drawNumber(g, 158, 7, totalScore, true);
        if (player != null) {
            if (checkCollisions != 1) {
                if (bannerState == 0) {
                    if (player.health != bannerLimit) {
                        bannerState = 1;
                        bannerY = -20;
                        bannerHeight = bannerLimit;
                        // Any drop is spread over about 12 frames, so a fall from 600 to 300 moves
                        // by 25 per frame; a rise instead climbs by 30 per frame in slideBottomBar.
                        bannerStep = (bannerHeight - player.health) / 12;
                    }
                } else {
                    slideBottomBar();
                }
            }

            if (bannerState != 0) {
                paintBottomBar(g);
            }
        }

        if (checkCollisions != 1 && finished) {
            if (topBarState == 0) {
                if (topBarGoal != topBarLast) {
                    topBarState = 1;
                    topBarX = -30;
                    topBarValue = topBarLast;
                    // topBarValue starts at the previous value and eases toward topBarGoal; the top
                    // bar is only triggered while finished is set.
                    topBarStep = (topBarValue - topBarGoal) / 12;
                }
            } else {
                slideTopBar();
            }
        }

        if (topBarState != 0) {
            paintTopBar(g);
        }

        if (hasBonus && boostActive) {
            paintCompass(g);
        }

        // This icon sits in the same top-left area as the bottom-bar gauge, so it is drawn only
        // while that gauge is hidden. Its window of hudIconWidth by hudIconHeight is centred on (15, 12).
        if (hudIconShown && bannerState == 0) {
            int clipX = 15 - (hudIconWidth >> 1);
            int clipY = 12 - (hudIconHeight >> 1);
            GameScreen.setBufferClip(g);
            g.setClip(clipX, clipY, hudIconWidth, hudIconHeight);
            g.drawImage(bannerImage, clipX - hudIconSrcX, clipY - hudIconSrcY, 20);
            GameCore.drawNumber(g, 33, 7, hudValues[0] - hudOffsets[0], false);
        }

        // The countdown shares screen space with the gauges, so it is shown only when both left
        // gauges are hidden.
        boolean barsHidden = bannerState == 0 && bannerSlideState == 0;
        if (active && barsHidden) {
            paintTimer(g);
        }

        // remember this frame's values to spot changes on the next one
        if (player != null) {
            bannerLimit = player.health;
        }
        topBarLast = topBarGoal;
        bannerSlideLast = livesLeft;
    }

    public static final void paintTopBar(Graphics g) {
        int offset = 0;
        // The bar is 49 pixels wide; a value of 300 out of 600 gives 24 filled pixels and 25 empty
        // ones. Each part is a clipped draw from a different row of the HUD image.
        int filled = topBarValue * 49 / topBarMax;
        g.setClip(topBarX, 25, filled, 10);
        g.drawImage(bannerImage, topBarX - offset, -7, 20);
        int empty = 49 - filled;
        g.setClip(topBarX + filled, 25, empty, 10);
        g.drawImage(bannerImage, topBarX - offset, -17, 20);
    }

    public static final void paintBottomBar(Graphics g) {
        // bannerHeight is scaled against 600, so 600 fills all 49 pixels and 300 fills 24.
        int filled = bannerHeight * 49 / 600;
        g.setClip(5, bannerY, filled, 16);
        g.drawImage(bannerImage, 5, bannerY - 52, 20);
        int empty = 49 - filled;
        g.setClip(5 + filled, bannerY, empty, 16);
        g.drawImage(bannerImage, 5, bannerY - 16 - 52, 20);
    }

    public static final void paintLivesBadge(Graphics g) {
        GameScreen.setBufferClip(g);
        g.setClip(65, bannerSlideY, 9, 14);
        // A 9 by 14 icon from the HUD image, with the displayed value drawn to its right.
        g.drawImage(bannerImage, 16, bannerSlideY - 32, 20);
        GameCore.drawNumber(g, 78, bannerSlideY + 2, bannerSlideValue, false);
    }

    // picks one of eight arrow frames, laid out four per row in the HUD image
    public static final void paintCompass(Graphics g) {
        // The angle is treated as degrees, scaled by 10 and offset by half of a 45-degree sector
        // so that dividing by 450 rounds to the nearest of eight directions. For 100, scaled is
        // 1225, which gives frame 2 (row 0, column 2). An angle near 360 gives 8, which wraps to
        // 0.
        int angle = GameCore.atan2Degrees(targetX - player.x, targetY - player.y);
        int scaled = angle * 10;
        scaled += 225;
        int frame = scaled / 450;
        if (frame == 8) {
            frame = 0;
        }

        int row = frame / 4;
        int column = frame % 4;
        g.setClip(100, 5, 16, 16);
        g.drawImage(bannerImage, 100 - column * 16, 5 - row * 16, 20);
    }

    public static final void paintTimer(Graphics g) {
        int visible = 1;
        // Elapsed time excludes both finished pauses and the pause in progress, so the countdown
        // does not move while paused; it is clamped at zero.
        int remaining = (int) (durationMs - (System.currentTimeMillis() - cycleStartTime - bonusTimeMs - pausedDurationMs));
        if (remaining < 0) {
            remaining = 0;
        }

        int minutes = remaining / '\uea60';
        int seconds = remaining % '\uea60' / 1000;
        // blink during the last ten seconds
        if (remaining <= 10000 && frameCounter % 30 <= 15) {
            // frameCounter % 30 is at most 15 on 16 of every 30 frames, so the time is hidden for
            // slightly over half of each cycle.
            visible = 0;
        }

        if (visible != 0) {
            GameCore.drawNumber(g, 70, 7, minutes, false);
            GameScreen.setBufferClip(g);
            GameCore.font.drawAligned(g, ":", 77, 6, (byte) 4);
            // Single-digit seconds are padded with a leading 0 digit, which moves the number to
            // the second digit slot.
            if (seconds < 10) {
                GameCore.drawNumber(g, 83, 7, 0, false);
                GameCore.drawNumber(g, 90, 7, seconds, false);
            } else {
                GameCore.drawNumber(g, 83, 7, seconds, false);
            }
        }

    }

    public static final void slideTopBar() {
        // States are 0 hidden, 1 sliding in, 2 holding and 3 sliding out. From x -30 at 6 per
        // frame, it arrives in six frames and is clamped to 5.
        switch (topBarState) {
            case 1:
                topBarX += 6;
                if (topBarX >= 5) {
                    topBarState = 2;
                    topBarTimer = 30;
                    topBarX = 5;
                }
                break;
            case 2:
                // topBarLast holds the previous frame's goal, so any new change restarts the
                // 30-frame hold.
                if (topBarGoal != topBarLast) {
                    topBarTimer = 30;
                }

                // Decreases step by topBarStep and increases by 30, with each side clamped so the
                // value never overshoots the goal.
                if (topBarValue > topBarGoal) {
                    topBarValue -= topBarStep;
                    if (topBarValue < topBarGoal) {
                        topBarValue = topBarGoal;
                    }
                }

                if (topBarValue < topBarGoal) {
                    topBarValue += 30;
                    if (topBarValue > topBarGoal) {
                        topBarValue = topBarGoal;
                    }
                }

                --topBarTimer;
                if (topBarTimer == 0) {
                    topBarState = 3;
                }
                break;
            case 3:
                // A change while sliding out sends the bar back to sliding in from its current x,
                // so it does not jump.
                if (topBarGoal != topBarLast) {
                    topBarState = 1;
                    topBarTimer = 30;
                }

                topBarX -= 6;
                if (topBarX < -30) {
                    topBarState = 0;
                }
        }

    }

    public static final void slideBottomBar() {
        switch (bannerState) {
            case 1:
                // Moves at 3 pixels per frame from -20, reaching y 5 after nine frames, where it
                // is clamped.
                bannerY += 3;
                if (bannerY >= 5) {
                    bannerState = 2;
                    bannerTimer = 30;
                    bannerY = 5;
                }
                break;
            case 2:
                // The goal is read live from player.health; bannerLimit holds last frame's
                // value, so a fresh change keeps the gauge on screen.
                if (player.health != bannerLimit) {
                    bannerTimer = 30;
                }

                if (bannerHeight > player.health) {
                    bannerHeight -= bannerStep;
                    if (bannerHeight < player.health) {
                        bannerHeight = player.health;
                    }
                }

                if (bannerHeight < player.health) {
                    bannerHeight += 30;
                    if (bannerHeight > player.health) {
                        bannerHeight = player.health;
                    }
                }

                --bannerTimer;
                if (bannerTimer == 0) {
                    bannerState = 3;
                }
                break;
            case 3:
                if (player.health != bannerLimit) {
                    bannerState = 1;
                    bannerTimer = 30;
                }

                bannerY -= 3;
                if (bannerY < -20) {
                    bannerState = 0;
                }
        }

    }

    public static final void slideLivesBadge() {
        switch (bannerSlideState) {
            case 1:
                bannerSlideY += 3;
                if (bannerSlideY >= 5) {
                    bannerSlideState = 2;
                    bannerSlideTimer = 30;
                    bannerSlideY = 5;
                    // On arrival the badge keeps showing the old value for 15 frames before
                    // bannerSlideValue switches to the current livesLeft.
                    bannerHold = 15;
                }
                break;
            case 2:
                // A change during the hold resets only the 30-frame timer, not the 15-frame value
                // delay.
                if (livesLeft != bannerSlideLast) {
                    bannerSlideTimer = 30;
                }

                if (bannerHold > 0) {
                    --bannerHold;
                }

                if (bannerHold == 0) {
                    bannerSlideValue = livesLeft;
                }

                --bannerSlideTimer;
                if (bannerSlideTimer == 0) {
                    bannerSlideState = 3;
                }
                break;
            case 3:
                if (livesLeft != bannerSlideLast) {
                    bannerSlideState = 1;
                    bannerSlideTimer = 30;
                    // Re-entering from the slide-out restarts the value delay, so the badge again
                    // shows the old number before updating.
                    bannerHold = 15;
                }

                bannerSlideY -= 3;
                if (bannerSlideY < -20) {
                    bannerSlideState = 0;
                }
        }

    }

    public static final void resetMessages() {
        // State 0 means no message is showing; msgSlot -1 means nothing is queued behind the
        // current message.
        msgState = 0;
        msgSlot = -1;
        labelFirst = null;
        labelSecond = null;
        labelThird = null;
        msgNumberSlot = 0;
        delayTimer = 0;
        msgNumber = 0;
        autoReplay = false;
        isFirePressed = false;
        msgLastId = -1;
    }

    public static final void setMessage(String text) {
        labelFirst = text;
    }

    public static final void setMessageId(int value) {
        // The staged number is divided by difficulty in fixed point; if difficulty is fixed-point
        // 2, a value of 60 is stored as 30.
        msgNumber = GameCore.fixedToInt(GameCore.fixedDivide(GameCore.intToFixed(value), difficulty));
    }

    public static final void markPending() {
        isFirePressed = true;
    }

    public static final void queueMessage(int id, int priority) {
        // While a message is active, only a call with a smaller priority number than the current
        // message's gets queued. It overwrites any earlier queued message and sets state 5; other
        // calls are dropped.
        if (msgState != 0) {
            if (priority < msgPriority) {
                msgSlot = id;
                columnIndex = priority;
                labelThird = labelFirst;
                msgNumberSlot = msgNumber;
                autoReplay = isFirePressed;
                msgState = 5;
            }

            // Staged fields are cleared in both branches, so each setMessage, setMessageId and
            // markPending applies to one queueMessage call only.
            labelFirst = null;
            msgNumber = 0;
            isFirePressed = false;
        } else {
            msgId = id;
            msgPriority = priority;
            labelSecond = labelFirst;
            delayTimer = msgNumber;
            isJumpPressed = isFirePressed;
            labelFirst = null;
            msgNumber = 0;
            isFirePressed = false;
            // A new message starts with a panel height of 0 and its text start at fixed-point 28;
            // paintMessagePanel reads both through fixedToInt.
            msgTimer = 0;
            msgState = 1;
            damage = GameCore.intToFixed(28);
        }

    }

    public static final void paintPanel(Graphics g) {
        if (checkCollisions != 1) {
            // The message state advances only while the menu is not open.
            updateMessage();
        }

        // States 0 and 1 draw nothing, so the panel appears only from state 2 onward.
        if (msgState != 0 && msgState != 1) {
            paintMessagePanel(g);
        }

    }

    public static final void paintMessagePanel(Graphics g) {
        // The panel grows upward from y 192 by fixedToInt(msgTimer) pixels, with two red lines
        // marking its top edge.
        int panelHeight = GameCore.fixedToInt(msgTimer);
        int panelTop = 192 - panelHeight;
        int textY = panelTop + 5;
        GameScreen.setBufferClip(g);
        g.setColor(0);
        g.fillRect(0, panelTop, 168, panelHeight);
        g.setColor(255, 0, 0);
        g.drawLine(0, panelTop, 168, 192 - panelHeight);
        g.drawLine(0, panelTop + 2, 168, 192 - panelHeight + 2);
        panelTop -= 5;
        // When this stateFlags bit is set, a framed box with drawFrameEffect replaces the portrait
        // cut from the HUD image; the clip is restored after either branch.
        if ((stateFlags & 2097152) != 0) {
            g.setColor(0);
            g.fillRect(2, panelTop, 23, 23);
            g.setColor(255, 0, 0);
            g.drawRect(2, panelTop, 23, 23);
            g.clipRect(3, panelTop + 1, 22, 22);
            drawSlider(g, 255, 3, 22, panelTop + 1, 22, 2, 0);
            GameScreen.setBufferClip(g);
        } else {
            g.setClip(1, panelTop, 24, 24);
            g.drawImage(bannerImage, 1, panelTop - 84, 20);
            GameScreen.setBufferClip(g);
        }

        g.clipRect(28, textY, 176, 192);
        String message;
        if (labelSecond == null) {
            message = GameCore.texts[msgId];
        } else {
            // An optional staged prefix is joined in front of the message text.
            message = labelSecond + GameCore.texts[msgId];
        }

        // The text x comes from damage in fixed point, so changing damage moves the text within
        // the clip that starts at x 28.
        fuel = GameCore.font.drawAligned(g, message, GameCore.fixedToInt(damage), textY, (byte) 4);
        // Holding this key records the current message id in msgLastId.
        if ((GameScreen.keysHeld & 1024) != 0) {
            msgLastId = msgId;
        }

    }

    /**
     * Runs the per-frame player logic and a popup-message sequence, all through shared static state.
     * updateVehicle is the per-frame entry for the player object. It handles blinking, boost and the
     * stateFlags bits, then dispatches on gameState. For gameState 0, drawVehicle picks a movement
     * routine by mode (updateCamera, updateSteering or updateHover) and then fires weapons. The
     * movement routines move the sprite and the camera origin and clamp both to the map and to a 168
     * by 192 view. Nearly every per-frame step is multiplied by difficulty and every frame count
     * divided by it. updateMessage is a separate five-phase state machine that can open a queued
     * message when the current one closes.
     */

	public static int animRemaining;
	private static int offsetC;
	private static final int SIZE_A		= GameCore.intToFixed( 2 );
	private static final int SIZE_B			= GameCore.intToFixed( 2 );
	private static final int SIZE_C				= GameCore.intToFixed( 4 );
	private static final int
	SIZE_D		= GameCore.intToFixed( 20 );
	public static final int 
	ITEM_COUNT_A = GameCore.intToFixed( 3 );
	public static final int 
	ITEM_COUNT_B= GameCore.intToFixed( 2 );
	public static final int 
	ITEM_COUNT_M = GameCore.intToFixed( 15  );
	public static final  int 
	ITEM_COUNT_N = GameCore.intToFixed( 3  );
	public static int autofireFlags;
	public static int fireCooldown;
	public static int scrollSpeed;
	public static int centerX;
	/**
	 * Hover-mode vertical velocity: positive moves the sprite toward smaller y, negative toward
	 * larger y, and its sign sets the facing.
	 */
	public static int verticalSpeed;
	/**
	 * Velocity to reach at the end of an automatic hover turn: the negated velocity at its start,
	 * so speed is kept and direction reversed.
	 */
	public static int turnTargetSpeed;
	public static int flipState;
	public static int boostTimer;
	public static int boostLevel;
	public static int weaponLevel;
	public static int specialShots;
	public static int extra;
	public static int dashCount;
	/**
	 * Dash frames left in updateSteering; while nonzero it blocks the speed keys, a new dash and
	 * autofire.
	 */
	public static int dashTimer;
	public static boolean isRightPressed;
	public static final int 
	accelStep		= GameCore.parseFixedDecimal( 5, 1 );
	public static final int			maxTilt		 = GameCore.intToFixed( 6 );
	public static final int		bonusLimit		 = GameCore.intToFixed( 10 );
	public static final int		difficultyFlag				 = GameCore.intToFixed( 1 );
	public static final int		modeFlag				 = GameCore.intToFixed( 1 );
	public static final int		minTilt		 = GameCore.parseFixedDecimal( 30, 1 );
	public static final int		maxTiltLimit		 = GameCore.parseFixedDecimal( 30, 1 );
	public static final int		scoreLimit		= GameCore.intToFixed( 20 );
	public static final int		CAMERA_LEAD_ACCEL		= GameCore.parseFixedDecimal( 1, 1 );
	public static final int		VERTICAL_ACCEL		= GameCore.parseFixedDecimal( 3, 1 );
	public static final int		MIN_VERTICAL_SPEED			= GameCore.parseFixedDecimal( 20, 1 );
	public static final int		FLIP_SPEED			= GameCore.parseFixedDecimal( 21, 1 );
	public static final int centerStep    = GameCore.intToFixed( 6 );
	
	
	// Обработка состояний всплывающего сообщения
	public static final void updateMessage()
	{
		switch( msgState )
		{
		// Waits delayTimer frames; a message staged with markPending then sets checkCollisions
		// to 3, which freezes play until state 5 sets it to 5.
		case 1:
			if( delayTimer > 0 )
			{
				delayTimer--;
				return;
			}
			if( isJumpPressed )
			{
				checkCollisions = 3;
			}
			msgState = 2;
			return;
			
		case 2:
		{
			// The extent is clamped to its limit, so phase 5 always shrinks from the same size.
			msgTimer += GameCore.fixedMultiply( SIZE_B, difficulty );
			int maxOffset = GameCore.intToFixed( 20 );
			if( msgTimer >= maxOffset )
			{
				msgTimer = maxOffset;
				msgState = 3;
				// The hold is SIZE_D / difficulty truncated to whole frames, so a higher
				// difficulty shortens it.
				offsetC = GameCore.fixedToInt( GameCore.fixedDivide( SIZE_D, difficulty ) );
				return;
			}
			break;
		}
			
		case 3:
			// Once the hold is spent, fuel below 168 moves to phase 4 with a fresh hold; otherwise
			// damage drops every frame and the phase stays 3.
			if( offsetC > 0 )
			{
				offsetC--;
			}
			else if( fuel < 168 )
			{
				msgState = 4;
				offsetC = GameCore.fixedToInt( GameCore.fixedDivide( SIZE_D, difficulty ) );
			}
			else
			{
				damage -= GameCore.fixedMultiply( SIZE_A, difficulty );
			}
			if( msgLastId != -1 )
			{
				msgState = 5;
				return;
			}
			break;
			
		case 4:
			if( offsetC > 0 )
			{
				offsetC--;
			}
			else
			{
				msgState = 5;
			}
			if( msgLastId != -1 )
			{
				msgState = 5;
				return;
			}
			break;
			
		case 5:
			// At zero or below the popup closes and msgLastId resets to -1. A queued slot then
			// gets its label and number set, optionally starts auto replay, and is shown.
			msgTimer -= GameCore.fixedMultiply( SIZE_C, difficulty );
			if( msgTimer <= 0 )
			{
				msgState = 0;
				msgLastId = -1;
				if( isJumpPressed )
				{
					checkCollisions = 5;
				}
				if( msgSlot != -1 )
				{
					setMessage( labelThird );
					setMessageId( msgNumberSlot );
					if( autoReplay )
					{
						markPending();
					}
					queueMessage( msgSlot, columnIndex );
					msgSlot = -1;
				}
				return;
			}
			break;
			
		default:
			break;
		}
	}
	
	
	/**
	 * Both visibility switches start true on each call and are only cleared, so any step can hide
	 * the player or its companion for this frame. Their final values become bit 0x20 on each
	 * object.
	 */
	public static final void updateVehicle( Sprite S )
	{
		player = S;
		// resetState runs only on the frame where frameCounter equals S.spawnFrame + 1.
		if( frameCounter == S.spawnFrame + 1 )
		{
			resetState( S );
		}
		
		
		isRightPressed = true;
		credits = true;
		
		if( ( stateFlags & 0x10000 ) == 0 )
		{
			// Vertical input bits are cleared before the movement routines set them again, so they
			// reflect only the current frame.
			stateFlags &= ~0xC00;
		
			
			// Sprite state bit 0x100 zeroes health, which makes drawVehicle run initPlayerState
			// on this frame.
			if( ( S.state & 0x100 ) != 0 )
			{
				S.health = 0;
			}

			if( spawnCooldown > 0 )
			{
				spawnCooldown--;
				// While spawnCooldown runs, frameCounter % 10 is 6 to 9 on four frames out of
				// ten, and those frames hide both objects, giving a blink.
				if( frameCounter % 10 > 5 )
				{
					isRightPressed = false;
					credits = false;
				}
				S.collideFlags = 2;
				stateFlags |= 0x8000000;
			}
			else
			{
				S.collideFlags = 6;
				stateFlags &= 0xF7FFFFFF;
			}
			
			if( ( stateFlags & 0x8100 ) != 0 )
			{
				S.collideFlags = 0;
			}
			
			if( ( stateFlags & 0x01C0207A )!= 0 )
			{
				applyPendingFlags( S );
			}

			// While boostTimer lasts, boost rises by ITEM_COUNT_M times difficulty up to 100.
			// Afterwards it falls by ITEM_COUNT_N times difficulty, and bit 4 clears once it goes
			// negative.
			if( boostTimer > 0 )
			{
				boostLevel += GameCore.fixedToInt( GameCore.fixedMultiply( ITEM_COUNT_M, difficulty ) );
				if( boostLevel > 100 ) boostLevel = 100;

				boostTimer--;
			}
			else
			{
				boostLevel -= GameCore.fixedToInt( GameCore.fixedMultiply( ITEM_COUNT_N, difficulty ) );
				if( boostLevel < 0 )
				{
					stateFlags &= ~4;
				}
			}

			// gameState values other than 0, 1 and 2 run no routine.
			switch( gameState )
			{
			case 0: drawVehicle( S ); break;
			case 1: updateCountdown( S ); break;
			case 2: updateFlash(); break;
			}
		}
		
		
		
		// These checks run even when 0x10000 skips the body, so bit 0x40000 and paused always win.
		if( ( stateFlags & 0x40000 ) != 0 ) S.collideFlags = 0;
		
		if( paused ) 
		{
			isRightPressed = false;
			credits = false;
		}
		
		if( credits ) 
		{
			S.state &= ~0x20;
		}
		else S.state |= 0x20;
		
		// The companion is shown or hidden with isRightPressed; nothing happens when no type-2
		// object exists.
		Sprite o = Sprite.findById( ( short )2 );
		if( isRightPressed ) { if( o != null ) o.state &= ~0x20; }
		else if( o != null ) o.state |= 0x20;
	}
	
	
	
	
	/**
	 * Movement runs before TileMap.moveSelected so the map receives this frame's origin; other
	 * mode values skip movement but still fire.
	 */
	public static final void drawVehicle( Sprite S )
	{
		if( S.health == 0 ) initPlayerState( S );
		switch( mode )
		{
		case 0:
		case 2:
			updateCamera( S );
			break;
			
		case 1:
			updateSteering( S );
			break;
			
		case 3:
			updateHover( S );
			break;
		}
		
		
		TileMap.moveSelected( originX, originY );
		
		if( ( stateFlags & 0x8100 ) == 0 )
		{
			// Each key fires only while its count is above zero. In mode 1, bit 0x200 can also
			// start a dash in updateSteering on the same frame.
			if( ( GameScreen.keysPressed & 0x100 ) != 0 && specialShots > 0 )
			{
				spawnProjectile( 61, 160, S.x, S.y, S.heading, S.heading, GameCore.intToFixed(3), 24, 3 );
				specialShots--;
			}
			
			if( ( GameScreen.keysPressed & 0x200 ) != 0 && extra > 0 )
			{
				spawnProjectile( 94, 197, S.x, S.y, S.heading, S.heading, GameCore.intToFixed(3), 24, 3 );
				extra--;
			}
			
			
			if( ( GameScreen.keysPressed & 0x10 ) != 0 )
			{
				autofireFlags ^= flagBit;
			}
			
			if( ( autofireFlags & flagBit ) != 0 && fireCooldown == 0 && dashTimer == 0 )
			{
				fireVolley( S );
			}
			
			// Fires at zero, reloads to fireInterval / difficulty after passing zero. With a reload of
			// 5: fire at 0, drop to -1, reload to 5, then count 5 to 0, so it fires every sixth
			// frame.
			fireCooldown--;
			if( fireCooldown < 0 )
			{
				fireCooldown = GameCore.fixedToInt( GameCore.fixedDivide( fireInterval, difficulty ) );
			}
		}
	}
	
	
	/**
	 * Level 0 fires one full-size projectile, level 1 two smaller ones, level 2 one full-size plus
	 * two smaller; other levels spawn none. Mode 1 aims through Sprite.nearestAngle, other modes
	 * use the sprite angle.
	 */
	public static final void fireVolley( Sprite sprite )
	{
		// Вычисление угла взрыва
		int shotAngle;
		if( mode == 1 ) 
		{
			shotAngle = Sprite.nearestAngle( sprite, 176, 15, 48 );
		}
		else
		{
			shotAngle = sprite.heading;
		}
		
		// Размеры снарядов зависят от флага 0x200000
		
		int size1;
		int size2;
		if( ( stateFlags & 0x00200000 ) != 0 )
		{
			size1 = 8;
			size2 = 10;
		}
		else
		{
			size1 = 12;
			size2 = 24;
		}
		
		// Количество снарядов зависит от уровня
			
		maxBonus += ( weaponLevel + 1 );
		// maxBonus grows by weaponLevel + 1 per volley, matching the projectiles spawned for levels 0 to
		// 2.
		switch( weaponLevel )
		{
		case 0: 
			spawnProjectile( 20, 124, sprite.x, sprite.y, shotAngle, sprite.heading, playerGauge, size2, 3 );
			break;
			
			
			
		case 1:
			// Side shots turn 30 degrees each way, wrapped into the circle: a sprite angle of 10
			// gives 10 - 30 + 360 = 340 on the left and 40 on the right.
			int FL_14 = sprite.heading - 30;
			if( FL_14 < 0 ) FL_14 += 360;
			
			spawnProjectile( 20, 124, sprite.x, sprite.y, shotAngle, FL_14, playerGauge, size1, 3 );

			int FR_14 = sprite.heading + 30;
			if( FR_14 > 360 ) FR_14 -= 360;
			
			spawnProjectile( 20, 124, sprite.x, sprite.y, shotAngle, FR_14, playerGauge, size1, 3 );
			
			break;
			
			
			
		case 2:
			spawnProjectile( 20, 124, sprite.x, sprite.y, shotAngle, sprite.heading, playerGauge, size2, 3 );
			
			FL_14 = sprite.heading - 30;
			if( FL_14 < 0 ) FL_14 += 360;
			
			// At level 2 the side shots' aim angle also shifts 7 degrees toward their side.
			int AL_14 = shotAngle - 7;
			if( AL_14 < 0 ) AL_14 += 360;
			
			spawnProjectile( 20, 124, sprite.x, sprite.y, AL_14, FL_14, playerGauge, size1, 3 );
			
			FR_14 = sprite.heading + 30;
			if( FR_14 > 360 ) FR_14 -= 360;
			
			int AR_14 = shotAngle + 7;
			if( AR_14 > 360 ) AR_14 -= 360;
		
			
			spawnProjectile( 20, 124, sprite.x, sprite.y, AR_14, FR_14, playerGauge, size1, 3 );

			break;
			
		default:return;
		}
	}
	
	
	
	/**
	 * Hides both objects every frame and counts missionTimer down; once it is zero, every call runs
	 * setScreen(11, 11, true).
	 */
	public static final void updateFlash()
	{
		isRightPressed = false;
		credits = false;
		
		
		if( missionTimer > 0 ) missionTimer--;
		else
		{
			setScreen( 11, 11, true );
		}
	}
	
	
	
	/**
	 * Left and right turn the heading speedCopy, and up and down change speed. The camera eases
	 * toward a point ahead along the heading. Here only the clamps change S.x and S.y.
	 */
	public static final void updateSteering( Sprite S )
	{
		// A dash needs the key, a spare dash and no running dash; it lasts itemLimit / difficulty
		// frames.
		if( ( GameScreen.keysPressed & 0x200 ) != 0 && dashCount > 0 && dashTimer == 0 )
		{
			dashCount--;
			dashTimer = GameCore.fixedToInt( GameCore.fixedDivide( itemLimit, difficulty ) );
		}
		
		
		
		
		final int ACCEL = GameCore.fixedMultiply( bonusLimit, difficulty );
		
		if( ( GameScreen.keysHeld & 4 ) != 0 )
		{
			S.targetAngle -= ACCEL;
		}
		if( ( GameScreen.keysHeld & 8 ) != 0 )
		{
			S.targetAngle += ACCEL;
		}
		
		if( ( GameScreen.keysHeld & 1 ) != 0 && dashTimer == 0 )
		{
			S.targetSpeed += difficultyFlag;
		}
		if( ( GameScreen.keysHeld & 2 ) != 0 && dashTimer == 0 )
		{
			S.targetSpeed -= modeFlag;
		}


		// During a dash speed climbs by accelStep to maxTilt and a trail object spawns each frame.
		// Otherwise speed above minTilt decays to minTilt, and reverse speed is capped at
		// -maxTiltLimit.
		if( dashTimer > 0 )
		{
			S.targetSpeed += accelStep;
			if( S.targetSpeed > maxTilt ) S.targetSpeed = maxTilt;
			
			dashTimer--;

			final Sprite newTrail = 
					Sprite.spawn( ( short )40, 
						GameCore.fixedToInt( S.x ), 
						GameCore.fixedToInt( S.y ), Effects.layers[4], ( short )3, ( short )-1 );

				
				newTrail.setEffectPoints( 0, ( short )207, ( short )1, ( short )0, ( short )0, ( short )0, ( short )0 );
		}
		else
		{
			if( S.targetSpeed > minTilt )
			{
				S.targetSpeed -= modeFlag;
				if( S.targetSpeed < minTilt ) S.targetSpeed = minTilt;
			}
			if( S.targetSpeed < -maxTiltLimit )
			{
				S.targetSpeed = -maxTiltLimit;
			}
		}

		// One wrap step is enough while a frame turns less than fullCircle.
		if( S.targetAngle < 0 ) S.targetAngle += fullCircle;
		if( S.targetAngle >= fullCircle ) S.targetAngle -= fullCircle;
		
		S.angle = S.targetAngle;
		S.speed = S.targetSpeed;
		
		// cameraLeadSpeed moves toward appliedSpeed by CAMERA_LEAD_ACCEL per frame, either way, and snaps to the
		// target when a step would pass it.
		if( cameraLeadSpeed < S.speed ) 
		{
			cameraLeadSpeed += CAMERA_LEAD_ACCEL;
			if( cameraLeadSpeed > S.speed )
			{
				cameraLeadSpeed = S.speed;
			}

		}
		else
		{
			cameraLeadSpeed -= CAMERA_LEAD_ACCEL;
			if( cameraLeadSpeed < S.speed )
			{
				cameraLeadSpeed = S.speed;
			}
		}
		// The absolute speed keeps the camera leading along the heading even in reverse; the
		// negated cosine points heading 0 toward smaller y.
		int pull = GameCore.fixedMultiply( cameraLeadSpeed, difficulty );
		
		
		int dx = GameCore.fixedMultiply( GameCore.sinDegrees( GameCore.fixedToInt( S.targetAngle ) ), Math.abs( pull ) );
		int dy = GameCore.fixedMultiply( -GameCore.cosDegrees( GameCore.fixedToInt( S.targetAngle ) ), Math.abs( pull ) );

		int limit = GameCore.fixedDivide( scoreLimit, difficulty );
		dx = GameCore.fixedMultiply( dx, limit );
		dy = GameCore.fixedMultiply( dy, limit );
		
		// Look-ahead is capped at 64 and 76. The target is that point minus 84 and 96, half the
		// view, floored at zero.
		final int LIMIT_X = GameCore.intToFixed( 64 );
		if( dx > 0 )
		{
			if( dx > LIMIT_X ) dx = LIMIT_X;
		}
		else if( dx < -LIMIT_X )
		{
			dx = -LIMIT_X;
		}
		
		
		final int LIMIT_Y = GameCore.intToFixed( 76 );
		if( dy > 0 )
		{
			if( dy > LIMIT_Y ) dy = LIMIT_Y;
		}
		else if( dy < -LIMIT_Y )
		{
			dy = -LIMIT_Y;
		}
		
		int targetX = S.x + dx - GameCore.intToFixed( 84 );
		if( targetX < 0 ) targetX = 0;

		int targetY = S.y + dy - GameCore.intToFixed( 96 );
		if( targetY < 0 ) targetY = 0;
		
		// The origin closes the fraction alpha of the remaining gap each frame, slowing as it
		// nears the target.
		int alpha = GameCore.parseFixedDecimal( 35, 2 );
		originX += GameCore.fixedMultiply( targetX - originX, alpha );
		originY += GameCore.fixedMultiply( targetY - originY, alpha );
		
		
		int 
		margin = GameCore.intToFixed( 20 );
		
		if( originX < 0 ) originX = 0;
		if( S.x < margin ) S.x = margin;
			
		if( originY < 0 ) originY = 0;
		if( S.y < margin ) S.y = margin;
		
		// Map size is tile count times tile size. The sprite stays margin inside it, and the
		// origin at most map size minus the view. The variable is reused for height.
		int mapWidth = GameCore.intToFixed( TileMap.layerColumns[TileMap.selectedIndex] * TileMap.tileWidth );
		
		if( S.x > mapWidth - margin )S.x = mapWidth - margin;
		
		
		mapWidth -= GameCore.intToFixed( 168 );
		if( originX > mapWidth )originX = mapWidth;
		
		
		mapWidth = GameCore.intToFixed( TileMap.layerRows[TileMap.selectedIndex] * TileMap.tileHeight );
		
		if( S.y > mapWidth - margin )S.y = mapWidth - margin;
		
		mapWidth -= GameCore.intToFixed( 192 );
		if( originY > mapWidth )originY = mapWidth;
		
		if( ( GameScreen.keysHeld & 2 ) != 0 || S.speed <= 0 ) isRightPressed = false;
	}
	
	
	
	
	/**
	 * The sprite moves vertically by verticalSpeed each frame and turns automatically near the map
	 * ends. Up and down speed, slow or turn it, and left and right move it sideways. The camera
	 * scrolls sideways when the sprite is within 60 of a view edge.
	 */
	public static final void updateHover( Sprite S )
	{
		if( ( stateFlags & 0x8100 ) != 0 ) return;
		
		final int LIMIT_MAIN = GameCore.intToFixed( 60 );
		// Движение по Y
		S.y -= GameCore.fixedMultiply( verticalSpeed, difficulty );
		// The camera aims to keep the sprite 142 below the view top when moving up and 50 when
		// moving down, stepping at most centerStep times difficulty per frame.
		int targetA;
		if( verticalSpeed > 0 )
		{
			targetA = S.y - GameCore.intToFixed( 142 );
		}
		else
		{
			targetA = S.y - GameCore.intToFixed( 50 );
		}
		if( targetA < 0 ) targetA = 0;
		
		if( originY < targetA )
		{
			originY += GameCore.fixedMultiply( centerStep, difficulty );
			if( originY > targetA ) originY = targetA;
		}
		else
		{
			originY -= GameCore.fixedMultiply( centerStep, difficulty );
			if( originY < targetA ) originY = targetA;
		}
		
		// Движение по X
		if( S.x - originX < LIMIT_MAIN )
		{
			originX -= GameCore.fixedMultiply( ITEM_COUNT_A, difficulty );
			if( originX < 0 ) originX = 0;
		}

		int m = originX + GameCore.intToFixed( 168 );
		if( m - S.x < LIMIT_MAIN )
		{
			originX += GameCore.fixedMultiply( ITEM_COUNT_A, difficulty );
			
			
			m = GameCore.intToFixed( TileMap.layerColumns[TileMap.selectedIndex] * TileMap.tileWidth );
			
			m -= GameCore.intToFixed( 168 );

			if( originX > m ) originX = m;
		}
		
		int f = GameCore.intToFixed( 50 );
		// Within 50 of the map top while moving up, an automatic turn starts and records the speed
		// to reach.
		if( originY < f && verticalSpeed > 0 && turnPhase == 0 )
		{
			turnPhase = 1;
			turnTargetSpeed = -verticalSpeed;
		}
		
		// Анимация разворота вверх
		if( turnPhase == 1 )
		{
			// Phase 1 slows by VERTICAL_ACCEL per frame. Under MIN_VERTICAL_SPEED the velocity jumps to
			// -FLIP_SPEED and the flip starts; phase 2 then accelerates until it reaches
			// turnTargetSpeed.
			verticalSpeed -= VERTICAL_ACCEL;
			if( verticalSpeed < MIN_VERTICAL_SPEED )
			{
				verticalSpeed = -FLIP_SPEED;
				flipState  = 1;
				turnPhase = 2;
			}
		}
		// Наклон вверх
		if( turnPhase == 2 )
		{
			verticalSpeed -= VERTICAL_ACCEL;
			if( verticalSpeed < turnTargetSpeed )
			{
				verticalSpeed = turnTargetSpeed;
				turnPhase = 0;
			}
		}
		
		
		m = GameCore.intToFixed( TileMap.layerRows[TileMap.selectedIndex] * TileMap.tileHeight );
		
		f = m - GameCore.intToFixed( 192 );
		f -= GameCore.intToFixed( 50 );
		// Mirrors the top turn, starting within 50 of the lowest camera position while moving
		// down.
		if( originY > f && verticalSpeed < 0 && turnPhase == 0 )
		{
			turnPhase = 3;
			turnTargetSpeed = -verticalSpeed;
		}
		
		// Анимация разворота вниз
		if( turnPhase == 3 )
		{
			verticalSpeed += VERTICAL_ACCEL;
			if( verticalSpeed > -MIN_VERTICAL_SPEED )
			{
				verticalSpeed = FLIP_SPEED;
				flipState = 1;
				turnPhase = 4;
			}
		}
		
		
		// Наклон вниз
		if( turnPhase == 4 )
		{
			verticalSpeed += VERTICAL_ACCEL;
			if( verticalSpeed > turnTargetSpeed )
			{
				verticalSpeed = turnTargetSpeed;
				turnPhase = 0;
			}
		}
		
		m = GameCore.intToFixed( TileMap.layerRows[TileMap.selectedIndex] * TileMap.tileHeight );

		
		// Разворот с помощью стрелок
		if( ( GameScreen.keysHeld & 1 ) != 0 )
		{
			// Manual control works only more than 200 from the map end. Up speeds upward flight to
			// scrollSpeed (0x400), or slows downward flight and flips it past -MIN_VERTICAL_SPEED (0x800);
			// down mirrors this.
			if( originY > GameCore.intToFixed( 200 ) )
			{
				if( verticalSpeed > 0 )
				{
					verticalSpeed += VERTICAL_ACCEL;
					if( verticalSpeed > scrollSpeed ) verticalSpeed = scrollSpeed;
				
					stateFlags |= 0x400;
				}
				else
				{
					verticalSpeed += VERTICAL_ACCEL;
					if( verticalSpeed > -MIN_VERTICAL_SPEED )
					{
						verticalSpeed = FLIP_SPEED;
						flipState = 1;
					}
					stateFlags |= 0x800;
				}
			}
		}
		
		if( ( GameScreen.keysHeld & 2 ) != 0 )
		{
			if( originY < m - GameCore.intToFixed( 192 ) - GameCore.intToFixed( 200 ) )
			{
				if( verticalSpeed > 0 )
				{
					verticalSpeed -= VERTICAL_ACCEL;
					if( verticalSpeed < MIN_VERTICAL_SPEED ) 
					{
						verticalSpeed = -FLIP_SPEED;
						flipState = 1;
					}
					stateFlags |= 0x800;
				}
				else
				{
					verticalSpeed -= VERTICAL_ACCEL;
					if( verticalSpeed < -scrollSpeed ) verticalSpeed = -scrollSpeed;
					
					stateFlags |= 0x400;
				}
			}
		}
		
		
		Sprite o = Sprite.findById( ( short )2 );
		
		// Upward velocity clears 0x80 on sprite and companion, clears 0x1000 and sets heading 0;
		// downward sets both and uses 180.
		if( verticalSpeed > 0 )
		{
			S.state &= ~0x80;
			stateFlags &= ~0x1000;
			
			if( o != null ) 
			{
				o.state &= ~0x80;
			}
			
			S.targetAngle = 0;
			S.angle = 0;
		}
		else
		{
			S.state |= 0x80;
			stateFlags |= 0x1000;
			
			if( o != null ) 
			{
				o.state |= 0x80;
			}
			
			S.angle = S.targetAngle = GameCore.intToFixed( 180 );
		}
		
		
		// Which way sideways keys move the tilt depends on the flight direction; with no sideways
		// key it settles back to 4.
		if( ( GameScreen.keysHeld & 4 ) != 0 )
		{
			S.x -= GameCore.fixedMultiply( ITEM_COUNT_A, difficulty );
			
			
			if( verticalSpeed > 0 )
			{
				accuracy--;
				if( accuracy < 0 ) accuracy = 0;
			}
			else
			{
				accuracy++;
				if( accuracy > 8 ) accuracy = 8;
			}
		}
		
		if( ( GameScreen.keysHeld & 8 ) != 0 )
		{
			S.x += GameCore.fixedMultiply( ITEM_COUNT_A, difficulty );
			
			if( verticalSpeed < 0 )
			{
				accuracy--;
				if( accuracy < 0 ) accuracy = 0;
			}
			else
			{
				accuracy++;
				if( accuracy > 8 ) accuracy = 8;
			}
		}
		
	
		if( ( GameScreen.keysHeld & 0xC ) == 0)
		{
			if( accuracy < 4 ) accuracy++;
			if( accuracy > 4 ) accuracy--;
			
			
		}
		
		
		// Without a flip the frame follows the tilt, e.g. accuracy 7 gives frame 3.
		if( flipState == 0 ) S.frame = ( byte )( accuracy / 2 );
		else
		{
			isRightPressed = false;
			// A flip plays animation 3, then 4, each ending when S.animMode reaches zero, then
			// restores animation 1 with tilt 4. Bit 0x1000 keeps the old facing during 3 and the
			// new one during 4, and the companion stays hidden throughout.
			if( flipState == 1 )
			{
				S.setAnimation( ( short )3, ( byte )1, ( byte )2, ( short )1, true );
				if( ( stateFlags & 4096 ) != 0 ) S.state &= ~0x80;
				else S.state |= 0x80;
				flipState = 2;
			}
			else if( flipState == 2 )
			{
				if( ( stateFlags & 4096 ) != 0 ) S.state &= ~0x80;
				else S.state |= 0x80;
				
				
				if( S.animMode == 0 )
				{
					S.setAnimation( ( short )4, ( byte )1, ( byte )2, ( short )1, true );
					if( ( stateFlags & 4096 ) != 0 ) S.state |= 0x80;
					else S.state &= ~0x80;
					flipState = 3;
				}
			}
			else
			{
				if( ( stateFlags & 4096 ) != 0 ) S.state |= 0x80;
				else S.state &= ~0x80;
				
				if( S.animMode == 0 )
				{
					S.setAnimation( ( short )1, ( byte )1, ( byte )0, ( short )-1, false );
					accuracy   = 4;
					S.frame = ( byte )( accuracy / 2 );
					flipState = 0;
				}
			}
		}
		
		final int 
		xBound = originX + GameCore.intToFixed( 168 ),
		yBound = originY + GameCore.intToFixed( 192 ),
		margin = GameCore.intToFixed( 14 );
		
		if( S.x > xBound - margin ) S.x = xBound - margin;
		if( S.x < originX + margin ) S.x = originX + margin;
		
		if( S.y > yBound - margin ) S.y = yBound - margin;
		if( S.y < originY + margin ) S.y = originY + margin;
	}
	
	
	
	
	/**
	 * Camera and sprite both move up by scrollSpeed times difficulty, so the sprite keeps its
	 * screen position unless keys move it. The camera stops at the map's top.
	 */
	public static final void updateCamera( Sprite S )
	{
		final int
		LIMIT_RIGHT = GameCore.intToFixed( 20 ),
		BASE_SPEED  = GameCore.fixedMultiply( scrollSpeed, difficulty ),
		margin = GameCore.intToFixed( 14 );
		
		// Автоматическая прокрутка вперёд
		originY -= BASE_SPEED;
		if( originY < 0 ) originY = 0;
		S.y -= BASE_SPEED;
		
		// Возврат камеры к центру, пока не нажато влево
		if( ( GameScreen.keysHeld & 4 ) == 0 )
		{
			// With no key pushing that way, the camera drifts back to centerX by difficulty per
			// frame and carries the sprite with it.
			if( originX < centerX )
			{
				originX += GameCore.fixedMultiply( GameCore.intToFixed( 1 ), difficulty );
				if( originX > centerX ) originX = centerX;
				
				S.x += GameCore.fixedMultiply( GameCore.intToFixed( 1 ), difficulty );
			}
		}
		
		// Возврат камеры к центру, пока не нажато вправо
		if( ( GameScreen.keysHeld & 8 ) == 0 )
		{
			if( originX > centerX )
			{
				originX -= GameCore.fixedMultiply( GameCore.intToFixed( 1 ), difficulty );

				if( originX < centerX ) originX = centerX;
				
				S.x -= GameCore.fixedMultiply( GameCore.intToFixed( 1 ), difficulty );
			}
		}
		
		// Сдвиг камеры, когда спрайт у края экрана
		if( S.x - originX < LIMIT_RIGHT )
		{
			// Holding a direction within 20 of that view edge scrolls the camera two steps, kept
			// between zero and map width minus 168.
			if( ( GameScreen.keysHeld & 4 ) != 0 )
			{
				originX -= GameCore.fixedMultiply( GameCore.intToFixed( 2 ), difficulty );
				if( originX < 0 ) originX = 0;
			}
		}

		if( ( originX + GameCore.intToFixed( 168 ) ) - S.x < LIMIT_RIGHT )
		{
			if( ( GameScreen.keysHeld & 8 ) != 0 )
			{
				originX += GameCore.fixedMultiply( GameCore.intToFixed( 2 ), difficulty );

				final int m = GameCore.intToFixed( TileMap.layerColumns[TileMap.selectedIndex] * TileMap.tileWidth );
				
				int mmm = m - GameCore.intToFixed( 168 );
				mmm += 0;
				
				if( originX > mmm ) originX = mmm;
			}
		}
		
		// Движение влево
		if( ( GameScreen.keysHeld & 4 ) != 0 )
		{
			S.x -= GameCore.fixedMultiply( ITEM_COUNT_A, difficulty );
			accuracy--;
			if( accuracy < 0 ) accuracy = 0;
		}
		
		// Движение вправо
		if( ( GameScreen.keysHeld & 8 ) != 0 )
		{
			S.x += GameCore.fixedMultiply( ITEM_COUNT_A, difficulty );
			accuracy++;
			if( accuracy > 8 ) accuracy = 8;
		}
		
		// Движение по Y
		
		if( ( GameScreen.keysHeld & 1 ) != 0 )
		{
			// Only mode 0 allows vertical moves; mode 2 keeps the sprite on its scrolled row.
			if( mode == 0 ) 
			{
				S.y -= GameCore.fixedMultiply( ITEM_COUNT_B, difficulty );
				stateFlags |= 0x400;
			}
		}
		if( ( GameScreen.keysHeld & 2 ) != 0 ) 
		{
			if( mode == 0 )
			{
				S.y += GameCore.fixedMultiply( ITEM_COUNT_B, difficulty );
				stateFlags |= 0x800;
			}
		}
		
		
		if( ( GameScreen.keysHeld & 0xC ) == 0 )
		{
			if( accuracy < 4 ) accuracy++;
			if( accuracy > 4 ) accuracy--;
			
			
		}
		
		if( ( stateFlags & 0x200000 ) != 0 )
		{
			S.frame = 0;
		}
		else S.frame = ( byte )( accuracy / 2 );
		
		
		int 
		xBound = originX + GameCore.intToFixed( 168 ),
		yBound = originY + GameCore.intToFixed( 192 );
		
		if( S.x > xBound - margin ) S.x = xBound - margin;
		if( S.x < originX + margin ) S.x = originX + margin;
		
		if( S.y > yBound - margin ) S.y = yBound - margin;
		if( S.y < originY + margin ) S.y = originY + margin;
		
		// While a popup is active, a sprite more than 157 below the view top is pushed up by
		// ITEM_COUNT_B times difficulty each frame.
		if( msgState != 0 )
		{
			int alpha = originY + GameCore.intToFixed( 157 );
			if( S.y > alpha ) S.y -= GameCore.fixedMultiply( ITEM_COUNT_B, difficulty );
		}
	}

    /*
     * Game holds the shared state and per-frame routines for the player, enemies, shots, pickups and
     * effects, all as static fields and methods operating on Sprite. Pickup collection works
     * through bits: rollDrop spawns a pickup tagged with the index of a stateFlags bit, something else
     * sets that bit, and applyPendingFlags applies and clears it, queuing each pickup's message only
     * once via countdown. Losing a life goes initPlayerState, then updateCountdown on later frames
     * until gameState returns to 0. resetState must run before play to set the mode-dependent bars,
     * gauge and camera origin. Spawners bump projectileCount, effectCount or cursor, and
     * decrementCounter must be called with the same type to balance them.
     */

	/**
	 * Scatters 15 particles within ±7 pixels of the enemy, each with init value i<<1 (0, 2, …,
	 * 28), then takes a life and starts a 40-frame countdown in gameState 1. When livesLeft reaches 0,
	 * gameState becomes 2 with missionTimer 50.
	 */
	public static final void initPlayerState(Sprite enemy) {
		int ex = GameCore.fixedToInt(enemy.x);
		int ey = GameCore.fixedToInt(enemy.y);
		for (int i = 0; i < 15; i++) {
			Sprite fx = Sprite.spawn((short) 42, ex + (Math.abs(random.nextInt()) % 15 - 7), ey +
					(Math.abs(random.nextInt()) % 15 - 7), Effects.layers[5], (short) 3, enemy.ownerId);
			fx.setEffectPoints(0, (short) 136, (short) (i << 1), (short) 0, (short) 0, (short) 0, (short) 0);
		}
		livesLeft--;
		gameState = 1;
		stateTimer = 40;
		// Clears the bit 4 that applyPendingFlags sets when bit 2 is applied, so a lost life
		// cancels it.
		stateFlags &= ~4;
		enemy.collideFlags = 0;
		enemy.targetSpeed = 0;
		if (livesLeft == 0) {
			gameState = 2;
			missionTimer = 50;
		}
	}

	/**
	 * Runs once per frame while gameState is 1, counting stateTimer down from the 40 set by
	 * initPlayerState.
	 */
	public static final void updateCountdown(Sprite enemy) {
		enemy.collideFlags = 0;
		// Ten frames before the end, lifetime is refilled to its cap of 600.
		if (stateTimer == 10)
			enemy.health = 600;
		stateTimer--;
		if (stateTimer == 0) {
			gameState = 0;
			switch (mode) {
			case 0:
			case 2:
				// Modes 0 and 2 put the object back at originX + 84, originY + 142, the spot
				// resetState uses for those modes.
				enemy.x = originX + GameCore.intToFixed(84);
				enemy.y = originY + GameCore.intToFixed(142);
				accuracy = 4;
				break;
			default:
				break;
			}
			// With difficulty at its initial parseFixedDecimal(1, 0), this is 100 whole units; a
			// larger difficulty shortens it proportionally.
			spawnCooldown = GameCore
					.fixedToInt(GameCore.fixedDivide(GameCore.intToFixed(100), difficulty));
			return;
		}
		// Both flags are forced off on every frame of the countdown, so input held during it has
		// no effect.
		isRightPressed = false;
		credits = false;
	}

	/**
	 * Each stateFlags bit requests one effect; the block applies it, clears the bit so it applies
	 * once, and queues a message only the first time, using a matching countdown bit as a one-shot
	 * marker. The pairs are 2→2, 8→4, 16→8, 8192→1, 32→16, 64→32, 8388608→64, 4194304→128 and
	 * 16777216→256.
	 */
	public static final void applyPendingFlags(Sprite enemy) {
		if ((stateFlags & 2) != 0) {
			// Boost duration is ITEM_COUNT_L divided by difficulty, so with difficulty at 1 it
			// lasts 200.
			boostTimer = GameCore.fixedToInt(GameCore.fixedDivide(ITEM_COUNT_L, difficulty));
			stateFlags &= ~2;
			boostLevel = 0;
			stateFlags |= 4;
			if ((countdown & 2) == 0) {
				queueMessage(48, 2);
				countdown |= 2;
			}
		}
		if ((stateFlags & 8) != 0) {
			livesLeft++;
			stateFlags &= ~8;
			if ((countdown & 4) == 0) {
				queueMessage(50, 2);
				countdown |= 4;
			}
		}
		if ((stateFlags & 16) != 0) {
			// When lifetime is already full, bannerLimit is nudged from 600 to 599 so it no
			// longer equals the unchanged value.
			if (enemy.health == 600 && bannerLimit == 600)
				bannerLimit = 599;
			// Adds 200 but caps at 600, so 500 becomes 600, not 700.
			enemy.health += 200;
			if (enemy.health > 600)
				enemy.health = 600;
			stateFlags &= ~16;
			if ((countdown & 8) == 0) {
				queueMessage(49, 2);
				countdown |= 8;
			}
		}
		if ((stateFlags & 8192) != 0) {
			specialShots += 3;
			stateFlags &= ~8192;
			if ((countdown & 1) == 0) {
				queueMessage(51, 2);
				countdown |= 1;
			}
		}
		if ((stateFlags & 32) != 0) {
			// Level only rises: bit 32 lifts it to at least 1, bit 64 to at least 2, and a higher
			// level is kept.
			if (weaponLevel < 1)
				weaponLevel = 1;
			stateFlags &= ~32;
			if ((countdown & 16) == 0) {
				queueMessage(52, 2);
				countdown |= 16;
			}
		}
		if ((stateFlags & 64) != 0) {
			if (weaponLevel < 2)
				weaponLevel = 2;
			stateFlags &= ~64;
			if ((countdown & 32) == 0) {
				queueMessage(52, 2);
				countdown |= 32;
			}
		}
		if ((stateFlags & 8388608) != 0) {
			// playerGauge grows by gaugeStep but never past gaugeMax, both set in resetState.
			playerGauge += gaugeStep;
			if (playerGauge > gaugeMax)
				playerGauge = gaugeMax;
			stateFlags &= ~8388608;
			if ((countdown & 64) == 0) {
				queueMessage(53, 2);
				countdown |= 64;
			}
		}
		if ((stateFlags & 4194304) != 0) {
			// fireInterval shrinks by fireIntervalStep each time and is clamped at fireIntervalMin, the per-mode
			// minimum from resetState.
			fireInterval -= fireIntervalStep;
			if (fireInterval < fireIntervalMin)
				fireInterval = fireIntervalMin;
			stateFlags &= ~4194304;
			if ((countdown & 128) == 0) {
				queueMessage(54, 2);
				countdown |= 128;
			}
		}
		if ((stateFlags & 16777216) != 0) {
			dashCount++;
			// This mask is the complement of 16777216, the same clear as the other branches.
			stateFlags &= 0xfeffffff;
			if ((countdown & 256) == 0) {
				queueMessage(55, 2);
				countdown |= 256;
			}
		}
	}

	/**
	 * Prepares a mode for play from the object's current position and resets gauges, counters and
	 * level. Modes 1 and 3 derive originX/originY from the object, while 0 and 2 centre
	 * horizontally on the map.
	 */
	public static final void resetState(Sprite enemy) {
		switch (mode) {
		case 0:
		case 2:
			originY = enemy.y - GameCore.intToFixed(142);
			fireInterval = BAR_MAX_A;
			fireIntervalMin = BAR_MIN_A;
			fireIntervalStep = BAR_STEP_A;
			// Half the map width in pixels minus 84: e.g. 40 tiles of 16 give 320 − 84 = 236, and
			// the object is then placed at 236 + 84 = 320, the map's horizontal middle.
			centerX = TileMap.layerColumns[TileMap.selectedIndex] * TileMap.tileWidth >> 1;
			centerX -= 84;
			centerX = GameCore.intToFixed(centerX);
			originX = centerX;
			enemy.x = originX + GameCore.intToFixed(84);
			break;
		case 1:
			originX = enemy.x - GameCore.intToFixed(84);
			originY = enemy.y - GameCore.intToFixed(96);
			fireInterval = BAR_MAX_B;
			fireIntervalMin = BAR_MIN_B;
			fireIntervalStep = BAR_STEP_B;
			cameraLeadSpeed = 0;
			break;
		case 3:
			originX = enemy.x - GameCore.intToFixed(84);
			originY = enemy.y - GameCore.intToFixed(142);
			fireInterval = BAR_MAX_A;
			fireIntervalMin = BAR_MIN_A;
			fireIntervalStep = BAR_STEP_A;
			verticalSpeed = MIN_VERTICAL_SPEED;
			turnPhase = 0;
			turnTargetSpeed = 0;
			break;
		default:
			break;
		}
		playerGauge = GAUGE_START;
		gaugeMax = GAUGE_MAX;
		gaugeStep = GAUGE_STEP;
		// Both origins are clamped at 0, e.g. when the map is narrower than 168 pixels or the
		// object is near the top.
		if (originX < 0)
			originX = 0;
		if (originY < 0)
			originY = 0;
		GameScreen.active = true;
		autofireFlags = 0;
		fireCooldown = 0;
		accuracy = 4;
		gameState = 0;
		spawnCooldown = 0;
		weaponLevel = 0;
		// Only missionNumber 11 starts specialShots at 6; every other value starts at 0.
		if (missionNumber == 11)
			specialShots = 6;
		else
			specialShots = 0;
		extra = 0;
		dashCount = 0;
	}

	/**
	 * Places target at a point on the source's facing line, 15 units for source kinds 9 and 15 and
	 * 10 for others; stateFlags bit 2097152 swaps the two lengths. The source from findById is
	 * used unchecked, so id must name an existing object.
	 */
	public static final void attachToSprite(Sprite target, int id) {
		int offset = 0;
		Sprite source = Sprite.findById((short) id);
		switch (source.type) {
		case 9:
		case 15:
			offset = 0;
			break;
		default:
			offset = 1;
			break;
		}
		if ((stateFlags & 2097152) != 0)
			offset ^= 1;
		switch (offset) {
		default:
			break;
		case 0:
			offset = 15;
			break;
		case 1:
			offset = 10;
			break;
		}
		// Offset is (−sin·d, cos·d) from the source angle; with angle 0 and d = 10 the target sits
		// 10 units along +y.
		target.x = source.x + GameCore.sinDegrees(source.heading) * -offset;
		target.y = source.y + GameCore.cosDegrees(source.heading) * offset;
		// A kind 9 or 15 source without flags bit 4 marks the target with flags bit 2.
		if ((source.type == 9 || source.type == 15) && (source.state & 4) == 0)
			target.state |= 2;
	}

	/**
	 * Recomputes flag 0x20 from scratch each call: cleared first, then set if the followed object
	 * has it (player for modes 0/1, object 2 for mode 3), if stateFlags bit 131072 is set, or if
	 * the tile under the object is 0. The mode parameter hides the static field of the same name.
	 */
	public static final void updateVisibility(Sprite enemy, int mode) {
		enemy.state &= ~0x20;
		switch (mode) {
		default:
			break;
		case 0:
		case 1:
			if (mode == 1) {
				enemy.frame = player.frame;
			}
			if ((player.state & 0x20) != 0) {
				enemy.state |= 0x20;
			}
			break;
		case 3:
			Sprite bonus = Sprite.findById((short) 2);
			if (bonus != null && (bonus.state & 0x20) != 0) {
				enemy.state |= 0x20;
			}
			// Mode 3 also ties flag 0x80 to verticalSpeed: cleared while it is positive, set once it
			// reaches 0 or less.
			if (verticalSpeed > 0)
				enemy.state &= ~0x80;
			else
				enemy.state |= 0x80;
			break;
		}
		if ((stateFlags & 131072) != 0)
			enemy.state |= 0x20;
		if (TileMap.cursorIndex != -1) {
			int tile = TileMap.getTileAt((byte) TileMap.cursorIndex, GameCore.fixedToInt(enemy.x),
					GameCore.fixedToInt(enemy.y));
			if (tile == 0)
				enemy.state |= 0x20;
		}
	}

	/**
	 * When the object with this id exists and has flags bit 4, copies its heading and recomputes
	 * 0x20; otherwise flags bit 2 is set instead.
	 */
	public static final void checkSpriteBlocked(Sprite enemy, short type) {
		Sprite obj = Sprite.findById(type);
		if (obj != null && (obj.state & 4) != 0) {
			enemy.frame = obj.frame;
			enemy.state &= ~0x20;
			if (TileMap.cursorIndex != -1) {
				int tile = TileMap.getTileAt((byte) TileMap.cursorIndex, GameCore.fixedToInt(enemy.x),
						GameCore.fixedToInt(enemy.y));
				if (tile == 0)
					enemy.state |= 0x20;
			}
			if (missionNumber == 8 && (lastStage == 10 || lastStage == 11))
				enemy.state |= 0x20;
			// Any linked object outside group 10 forces 0x20 regardless of the earlier checks.
			if (obj.groupId != 10) {
				enemy.state |= 0x20;
				return;
			}
		} else {
			enemy.state |= 2;
		}
	}

	/**
	 * Flag 0x20 follows the tile under the object, and flags bit 2 is set once the object with
	 * this id no longer exists.
	 */
	public static final void checkSpriteExists(Sprite enemy, short id) {
		enemy.state &= ~0x20;
		if (TileMap.cursorIndex != -1) {
			int tile = TileMap.getTileAt((byte) TileMap.cursorIndex, GameCore.fixedToInt(enemy.x),
					GameCore.fixedToInt(enemy.y));
			if (tile == 0)
				enemy.state |= 0x20;
		}
		if (Sprite.findById(id) == null)
			enemy.state |= 2;
	}

	/**
	 * Mirrors the increments in spawnProjectile; type 2 is the cursor count also raised by
	 * fireMissile and fireForward. Other types change nothing.
	 */
	public static final void decrementCounter(int type) {
		switch (type) {
		default:
			break;
		case 0:
			effectCount--;
			break;
		case 1:
			projectileCount--;
			break;
		case 2:
			cursor--;
			break;
		}
	}

	/**
	 * The spawn point is pushed offsetDistance along offsetAngle from (x, y); with aim (sin,
	 * −cos), angle 0 moves toward negative y and 90 toward positive x.
	 */
	public static final void spawnProjectile(int kind, int resId, int x, int y, int direction, int offsetAngle,
			int speed, int offsetDistance, int counterType) {
		switch (counterType) {
		default:
			break;
		case 0:
			effectCount++;
			break;
		case 1:
			projectileCount++;
			break;
		case 2:
			cursor++;
			break;
		}
		// Java's % keeps the sign, so −30 stays −30 rather than becoming 330.
		int dir = direction % 360;
		int offAngle = offsetAngle % 360;
		int aimX = GameCore.sinDegrees(offAngle);
		int aimY = -GameCore.cosDegrees(offAngle);
		Sprite s = Sprite.spawn((short) kind, GameCore.fixedToInt(x + aimX * offsetDistance), GameCore
				.fixedToInt(y + aimY * offsetDistance), Effects.layers[5], (short) 3, (short) -1);
		// counterType is stored on the shot as well as counted here.
		s.setEffectPoints(0, (short) resId, (short) dir, (short) speed, (short) counterType, (short) 0,
				(short) 0);
	}

	/**
	 * Turns the enemy toward a target by at most a step each frame and fires when roughly facing
	 * it, keeping angle and reload in turnAngle and turnTimer. params is rewritten in place:
	 * params[1] becomes the turn step times difficulty times i, params[2] the reload divided by
	 * difficulty and by i, so i must be nonzero.
	 */
	public static final void steerSprite(Sprite enemy, int[] params, int i, boolean flag) {
		int angle = enemy.targetX;
		int _turn = enemy.targetY;
		params[1] = GameCore.fixedMultiply(GameCore.intToFixed(params[1]), difficulty);
		params[2] = GameCore.fixedToInt(GameCore.fixedDivide(GameCore
				.intToFixed(params[2]), difficulty));
		params[1] *= i;
		params[2] /= i;
		Sprite target = null;
		// With flag set, the target comes from Sprite.nearestAngle and may be absent;
		// otherwise it is always the player.
		if (flag) {
			enemy.heading = (short) enemy.targetX;
			Sprite.nearestAngle(enemy, 176, 180, 16);
			if (Sprite.hasNearest)
				target = Sprite.nearest;
		} else {
			target = player;
		}
		if (target != null) {
			if ((i = GameCore.atan2Degrees(target.x - enemy.x, target.y - enemy.y)) < 0)
				i += 360;
			int newAngle = GameCore.fixedToInt(GameCore.stepAngleWrapped(GameCore.intToFixed(angle), GameCore
					.intToFixed(i), params[1]));
			angle = newAngle;
			// Maps degrees to 16 headings: 100° gives 1600/360 = 4, 359° gives 15, and 360° gives
			// 16, wrapped to 0 below.
			enemy.frame = (byte) (newAngle * 16 / 360);
			if (enemy.frame == 16)
				enemy.frame = 0;
			i = Math.abs(i - angle);
			if (i > 180)
				i = 360 - i;
		} else {
			i = 180;
		}
		// Fires only when the reload is done, the angle difference is under 40 and fewer than 10
		// cursor shots exist; with no target the difference is 180, so it never fires.
		if (_turn == 0 && i < 40 && cursor < 10) {
			fireMissile(enemy, params[3], flag);
			_turn = params[2];
		} else if (_turn > 0)
			_turn--;
		enemy.targetX = angle;
		enemy.targetY = _turn;
	}

	/**
	 * Fires a shot from 10 units ahead along the 16-step heading, e.g. heading 4 gives 4·360/16 =
	 * 90°. The flag picks sprite 114/resource 209 instead of 27/127.
	 */
	public static final void fireMissile(Sprite enemy, int speed, boolean flag) {
		int a = enemy.frame * (int) 360 / 16;
		if (a > 360)
			a -= 360;
		int aimX = GameCore.sinDegrees(a);
		int aimY = -GameCore.cosDegrees(a);
		// speed is a percentage: 150 becomes 150/100 in GameCore's fixed format.
		speed = GameCore.fixedDivide(GameCore.intToFixed(speed), GameCore.intToFixed(100));
		int sprite;
		int resId;
		if (flag) {
			sprite = 114;
			resId = 209;
		} else {
			sprite = 27;
			resId = 127;
		}
		Sprite ammo = Sprite.spawn((short) sprite, GameCore.fixedToInt(enemy.x + aimX * 10), GameCore
				.fixedToInt(enemy.y + aimY * 10), Effects.layers[5], (short) 3, (short) -1);
		ammo.setEffectPoints(0, (short) resId, (short) a, (short) speed, (short) 2, (short) 0, (short) 0);
		// Each shot raises cursor, which steerSprite and rotateSprite cap at 10.
		cursor++;
	}

	/**
	 * Spins the drawn angle continuously and fires on a timer, reusing turnAngle as the reload
	 * counter rather than an angle. params is rewritten in place, scaled by difficulty and then by
	 * 5 in both speed and reload.
	 */
	public static final void rotateSprite(Sprite enemy, int[] params) {
		int angle = enemy.targetX;
		int fullTurn = GameCore.intToFixed(360);
		int i = 0;
		params[1] = GameCore.fixedMultiply(GameCore.intToFixed(params[1]), difficulty);
		params[2] = GameCore.fixedToInt(GameCore.fixedDivide(GameCore
				.intToFixed(params[2]), difficulty));
		params[1] *= 5;
		params[2] /= 5;
		enemy.targetAngle += params[1];
		// Keeps spinAngle within [0, 360) in intToFixed units after each step in either direction.
		if (enemy.targetAngle >= fullTurn)
			enemy.targetAngle -= fullTurn;
		if (enemy.targetAngle < 0)
			enemy.targetAngle += fullTurn;
		enemy.angle = enemy.targetAngle;
		// Shots go along enemy.heading, not the spinning drawAngle.
		if (angle == 0 && cursor < 10) {
			fireForward(enemy, params[3]);
			angle = params[2];
		} else if (angle > 0)
			angle--;
		enemy.targetX = angle;
	}

	public static final void fireForward(Sprite enemy, int speed) {
		short a = enemy.heading;
		int aimX = GameCore.sinDegrees(a);
		int aimY = -GameCore.cosDegrees(a);
		speed = GameCore.fixedDivide(GameCore.intToFixed(speed), GameCore.intToFixed(100));
		Sprite ammo = Sprite.spawn((short) 27, GameCore.fixedToInt(enemy.x + aimX * 10), GameCore
				.fixedToInt(enemy.y + aimY * 10), Effects.layers[5], (short) 3, (short) -1);
		ammo.setEffectPoints(0, (short) 127, a, (short) speed, (short) 2, (short) 0, (short) 0);
		cursor++;
	}

	/**
	 * Scatters params[3] particles around the object offset by (params[1], params[2]), spread over
	 * coinCount by gemCount; e.g. coinCount 5 gives x offsets −2 to 2.
	 */
	public static final void spawnSparks(Sprite enemy, int[] params) {
		byte group = Effects.layers[5];
		int sx = GameCore.fixedToInt(enemy.x) + params[1];
		int sy = GameCore.fixedToInt(enemy.y) + params[2];
		for (int i = 0; i < params[3]; i++) {
			// Stops as soon as the effect layer has fewer than 10 free slots, so later particles
			// are dropped rather than filling it.
			int cap = GameCore.layerCapacities[group] - GameCore.layerCounts[group];
			if (cap < 10)
				return;
			Sprite fx = Sprite.spawn((short) 42, sx + (Math.abs(random.nextInt()) % coinCount -
					(coinCount >> 1)), sy + (Math.abs(random.nextInt()) % gemCount - (gemCount >> 1)), group,
					(short) 3, enemy.ownerId);
			fx.setEffectPoints(0, (short) 136, (short) (i << 1), (short) 0, (short) 0, (short) 0,
					(short) 0);
		}
	}

	public static final void spawnRing(Sprite enemy, int[] params) {
		// Nine shots spaced evenly around a full circle
		int step = GameCore.fixedDivide(GameCore.intToFixed(360), GameCore.intToFixed(9));
		int j = 0;
		int radius = GameCore.intToFixed(params[1]);
		int mx;
		int my;
		int a;
		for (int i = 0; i < 9; i++) {
			a = GameCore.fixedToInt(j);
			mx = GameCore.fixedMultiply(GameCore.sinDegrees(a), radius);
			my = GameCore.fixedMultiply(-GameCore.cosDegrees(a), radius);
			Sprite ammo = Sprite.spawn((short) 49, GameCore.fixedToInt(enemy.x + mx), GameCore
					.fixedToInt(enemy.y + my), Effects.layers[5], (short) 3, enemy.ownerId);
			// Each ring shot gets its index 0–8 as its init value.
			ammo.setEffectPoints(0, (short) 142, (short) i, (short) 0, (short) 0, (short) 0, (short) 0);
			j += step;
		}
	}

	/**
	 * Number of edge enemies currently counted as alive, compared with maxCount.
	 */
	private static int activeCount = 0;

	/**
	 * With flag set, spawns one enemy at a random edge of the 168×192 view unless maxCount is
	 * reached, and resets the count when i is 0; with flag clear, only decrements the count.
	 */
	public static final void spawnEdgeEnemy(boolean flag, int i, int enemyType, int maxCount) {
		if (flag && i == 0)
			activeCount = 0;
		if (flag) {
			if (activeCount < maxCount) {
				int edge = Math.abs(random.nextInt() % 4);
				int ex = 0;
				int ey = 0;
				int x = GameCore.fixedToInt(TileMap.layerX[TileMap.selectedIndex]);
				int y = GameCore.fixedToInt(TileMap.layerY[TileMap.selectedIndex]);
				// A random 0–179° spread is rotated by the edge's offset, e.g. the top edge adds
				// 90 to give 90–269°.
				int baseAngle = Math.abs(random.nextInt()) % 180;
				int margin = 0;
				int resId = 0;
				int size = 0;
				int variant = 0;
				switch (enemyType) {
				case 0:
					margin = 12;
					resId = 66;
					size = 162;
					break;
				case 1:
					margin = 20;
					resId = 69;
					size = 192;
					variant = Math.abs(random.nextInt() % 5);
					break;
				default:
					break;
				}
				// Enter from a random screen edge, heading inwards
				switch (edge) {
				default:
					break;
				case 0:
					ey = y - margin;
					ex = x + Math.abs(random.nextInt() % 168);
					baseAngle += 90;
					break;
				case 1:
					ey = y + 192 + margin;
					ex = x + Math.abs(random.nextInt() % 168);
					baseAngle += 270;
					break;
				case 2:
					ex = x - margin;
					ey = y + Math.abs(random.nextInt() % 192);
					break;
				case 3:
					ex = x + 168 + margin;
					ey = y + Math.abs(random.nextInt() % 192);
					baseAngle += 180;
					break;
				}
				int eAngle = baseAngle % 360;
				int speedIdx;
				// missionNumber 19 uses parseFixedDecimal(15, 1) as the speed instead of (5, 1).
				switch (missionNumber) {
				case 19:
					speedIdx = GameCore.parseFixedDecimal(15, 1);
					break;
				default:
					speedIdx = GameCore.parseFixedDecimal(5, 1);
					break;
				}
				Sprite enemy = Sprite.spawn((short) resId, ex, ey, Effects.layers[4], (short) 3,
						(short) -1);
				enemy.setEffectPoints(0, (short) size, (short) eAngle, (short) speedIdx, (short) variant, (short) 0,
						(short) 0);
				activeCount++;
			}
		} else {
			activeCount--;
		}
	}

	/**
	 * Updates hover movement, then for modes 0 and 1 releases 1–3 wisps in random directions;
	 * every call, whatever the mode, also rolls a pickup drop at the object.
	 */
	public static final void spawnBurst(Sprite enemy, int mode) {
		updateHover(enemy, mode);
		if (mode == 0 || mode == 1) {
			int size = Math.abs(random.nextInt()) % 3 + 1;
			int i = 0;
			for (int j = 0; j < size; j++) {
				i = Math.abs(random.nextInt()) % 360;
				int sp = GameCore.parseFixedDecimal(7, 1);
				Sprite whisp = Sprite.spawn((short) 69, GameCore.fixedToInt(enemy.x), GameCore
						.fixedToInt(enemy.y), Effects.layers[4], (short) 3, enemy.ownerId);
				whisp.setEffectPoints(0, (short) 192, (short) i, (short) sp, (short) (Math
						.abs(random.nextInt()) % 2 + 3), (short) 1, (short) 0);
			}
		}
		rollDrop(enemy.x, enemy.y);
	}

	/**
	 * rollDrop does nothing until loadDropTable has set this, and reset() clears it.
	 */
	private static boolean dropTableLoaded = false;

	public static final void reset() {
		dropTableLoaded = false;
	}

	private static int dropThresholdA;
	private static int dropThresholdB;
	private static int dropThresholdC;
	private static int dropThresholdD;
	private static int dropThresholdE;
	private static int dropThresholdF;
	private static int dropThresholdG;
	private static int dropThresholdH;
	private static int dropThresholdI;

	// Builds cumulative thresholds (out of 1000) from the per-pickup weights
	public static final void loadDropTable(int cursor) {
		// Weights accumulate in order A to I: weights 100, 0, 50 give thresholds 100, 0 and 150. A
		// zero weight leaves threshold 0, so its pickup is never chosen.
		int totalWeight = 0;
		short tierA = GameCore.readUnsignedShort(cursor);
		short tierB = GameCore.readUnsignedShort(cursor);
		short tierC = GameCore.readUnsignedShort(cursor);
		short tierD = GameCore.readUnsignedShort(cursor);
		short tierE = GameCore.readUnsignedShort(cursor);
		short tierF = GameCore.readUnsignedShort(cursor);
		short tierG = GameCore.readUnsignedShort(cursor);
		short tierH = GameCore.readUnsignedShort(cursor);
		short tierI = GameCore.readUnsignedShort(cursor);
		dropTableLoaded = true;
		if (tierA > 0)
			dropThresholdA = totalWeight += tierA;
		else
			dropThresholdA = 0;
		if (tierB > 0)
			dropThresholdB = totalWeight += tierB;
		else
			dropThresholdB = 0;
		if (tierC > 0)
			dropThresholdC = totalWeight += tierC;
		else
			dropThresholdC = 0;
		if (tierD > 0)
			dropThresholdD = totalWeight += tierD;
		else
			dropThresholdD = 0;
		if (tierE > 0)
			dropThresholdE = totalWeight += tierE;
		else
			dropThresholdE = 0;
		if (tierF > 0)
			dropThresholdF = totalWeight += tierF;
		else
			dropThresholdF = 0;
		if (tierG > 0)
			dropThresholdG = totalWeight += tierG;
		else
			dropThresholdG = 0;
		if (tierH > 0)
			dropThresholdH = totalWeight += tierH;
		else
			dropThresholdH = 0;
		if (tierI > 0)
			dropThresholdI = totalWeight += tierI;
		else
			dropThresholdI = 0;
	}

	public static final void rollDrop(int x, int y) {
		if (!dropTableLoaded)
			return;
		// Rolls 0–999 and takes the first tier whose cumulative threshold exceeds it: with
		// 100/0/150, roll 120 skips A and B and picks C. Rolls at or above the last threshold
		// spawn nothing.
		int roll = Math.abs(random.nextInt() % 1000);
		int kind = -1;
		int _part = 3;
		int stateBit = 0;
		if (roll < dropThresholdA) {
			kind = 107;
			stateBit = 8192;
		} else if (roll < dropThresholdB) {
			kind = 102;
			stateBit = 2;
		} else if (roll < dropThresholdC) {
			kind = 103;
			stateBit = 8;
		} else if (roll < dropThresholdD) {
			kind = 104;
			stateBit = 16;
		} else if (roll < dropThresholdE) {
			kind = 105;
			stateBit = 32;
		} else if (roll < dropThresholdF) {
			kind = 106;
			stateBit = 64;
		} else if (roll < dropThresholdG) {
			kind = 108;
			stateBit = 8388608;
		} else if (roll < dropThresholdH) {
			kind = 109;
			stateBit = 4194304;
			// Only the 4194304 pickup uses count 1; all others use 3.
			_part = 1;
		} else if (roll < dropThresholdI) {
			kind = 110;
			stateBit = 16777216;
		}
		if (kind != -1)
			spawnPickup(x, y, (short) kind, (short) _part, stateBit);
	}

	/**
	 * Spawns a pickup carrying its kind, count and the bit index of the stateFlags bit it
	 * requests.
	 */
	public static final void spawnPickup(int x, int y, short kind, short count, int stateBit) {
		Sprite pickup = Sprite.spawn((short) 101, GameCore.fixedToInt(x), GameCore
				.fixedToInt(y), Effects.layers[4], (short) 3, (short) -1);
		// Index of the highest set bit of stateBit
		int mask = -1;
		// 8192 gives 13, 2 gives 1, 16777216 gives 24; a stateBit of 0 leaves −1.
		while (stateBit != 0) {
			stateBit >>= 1;
			mask++;
		}
		pickup.setEffectPoints(0, (short) 206, (short) 1, (short) 0, kind, count, (short) mask);
	}

	/**
	 * From timer 80 downwards, flag 0x20 blinks on a 14-frame cycle: set when frameCounter % 14 is
	 * 8–13, cleared for 0–7. Above 80 the flags are left unchanged.
	 */
	public static final void checkSpriteTimer(Sprite enemy, short timer) {
		if (timer > 80) {
			return;
		}
		int param = 14;
		if (frameCounter % param > 7)
			enemy.state |= 0x20;
		else
			enemy.state &= ~0x20;
	}
	public static boolean GameScreen_active = false;
	public static int projectileCount = 0;
	/**
	 * One-shot bits recording which pickup messages have already been queued.
	 */
	public static int countdown = 0;
	public static final int BAR_MAX_A = GameCore.intToFixed(14);
	public static final int BAR_MIN_A = GameCore.intToFixed(8);
	public static final int BAR_STEP_A = GameCore.parseFixedDecimal(15, 1);
	public static final int BAR_MAX_B = GameCore.intToFixed(10);
	public static final int BAR_MIN_B = GameCore.intToFixed(7);
	public static final int BAR_STEP_B = GameCore.parseFixedDecimal(15, 1);
	public static final int GAUGE_START = GameCore.intToFixed(7);
	public static final int GAUGE_MAX = GameCore.intToFixed(11);
	public static final int GAUGE_STEP = GameCore.parseFixedDecimal(15, 1);
	public static final int ITEM_COUNT_L = GameCore.intToFixed(200);
	public static int fireInterval;
	public static int fireIntervalMin;
	public static int fireIntervalStep;
	public static int playerGauge;
	public static int gameState = 0;
	/**
	 * Counts down from 40 during gameState 1.
	 */
	public static int stateTimer;
	public static int spawnCooldown;
	public static int missionTimer = 0;
	public static boolean credits = false;
	public static boolean[] flagTable = null;
	/**
	 * Read by checkSpriteBlocked with missionNumber 8, where values 10 and 11 force flag 0x20.
	 */
	private static int lastStage;

    /*
     * Runs round logic for a fixed-point game through static methods that share all their state in
     * static fields. The state-machine methods take an `action` argument: 0 initializes their fields and
     * must come before any 1 (per-frame tick) or 2 (notification) call. The remaining round time is
     * always durationMs minus wall-clock time elapsed since cycleStartTime, with bonusTimeMs and
     * pausedDurationMs excluded from the elapsed part. Round outcomes are reported by OR-ing bits into
     * stateFlags. The draw methods advance their own animation counters each time they paint, so each
     * call is both one frame of drawing and one step of the effect.
     */

    public static short stageId;
    public static int eventCount;
    public static int bonusState;
    private static int spawnInterval;
    private static int lastHitTick;
    private static int alertLevel;
    private static boolean pickupSpawned;

    /**
     * Emits particles of kind 42 around the component's integer position. Colors 0 and 1 give 4
     * particles with spread 30, color 2 gives 3 with spread 20, and any other value gives 1 with
     * spread 10. Each offset is a random value mod spread minus spread/2, so spread 30 yields
     * -15..14. Each particle receives i<<1 (0, 2, 4, 6) as its third parameter, so every particle
     * in a burst gets a different value.
     */
    public static final void updateHover(Sprite component, int color) {
        int x = GameCore.fixedToInt(component.x);
        int y = GameCore.fixedToInt(component.y);
        int count;
        int spread;
        switch(color) {
        case 0:
        case 1:
            count = 4;
            spread = 30;
            break;
        case 2:
            count = 3;
            spread = 20;
            break;
        default:
            count = 1;
            spread = 10;
            break;
        }

        for(int i = 0; i < count; i++) {
            Sprite particle;
            (particle = Sprite.spawn((short)42, x + (Math.abs(random.nextInt()) % spread - (spread >> 1)), y + (Math.abs(random.nextInt()) % spread - (spread >> 1)), Effects.layers[5], (short)3, component.ownerId)).setEffectPoints(0, (short)136, (short)(i << 1), (short)0, (short)0, (short)0, (short)0);
        }

    }

    /**
     * Target-selection state machine with targetPhase as the phase. Phase 0 picks a random wait. Phase
     * 1 counts it down, then picks a random still-flagged entry of levelIds. Phase 2 has no case,
     * so it holds until action == 2 removes the current target. Phase 3 waits RETRY_WAIT and then
     * raises stateFlags bit 256.
     */
    public static final void updateTargets(int action, int id) {
        if(action == 0) {
            // Builds a fresh table parallel to levelIds, so every id becomes a candidate again.
            flagTable = new boolean[levelIds.length];

            for(int i = 0; i < levelIds.length; i++) {
                flagTable[i] = true;
            }

            targetPhase = 0;
            currentTargetId = -1;
        }

        if(action == 1) {
            int index;
            switch(targetPhase) {
            case 0:
                int tmax = GameCore.fixedToInt(GameCore.fixedDivide(MAX_WAIT, difficulty));
                int tmin = GameCore.fixedToInt(GameCore.fixedDivide(MIN_WAIT, difficulty));
                // Waits are frame counts divided by difficulty. At difficulty 1.0 the wait is
                // 100..299 frames; at 2.0, tmin is 50 and tmax is 150, giving 50..149.
                phaseTimer = Math.abs(random.nextInt() % (tmax - tmin)) + tmin;
                targetPhase = 1;
                boostActive = false;
                hasBonus = false;
                break;
            case 1:
                --phaseTimer;
                if(phaseTimer == 0) {
                    int candidates = 0;

                    for(index = 0; index < flagTable.length; ++index) {
                        if(flagTable[index]) {
                            ++candidates;
                        }
                    }

                    if(candidates > 0) {
                        // pick is a 1-based rank among the flagged entries. The walk below stops
                        // one slot past that entry, which is why index is decremented. Example:
                        // flags F,T,T,F,T with pick 2 leaves index 3; after the decrement it is 2,
                        // which selects levelIds[2] = 6.
                        int pick = Math.abs(random.nextInt() % candidates) + 1;
                        index = 0;

                        while(pick > 0) {
                            if(flagTable[index]) {
                                --pick;
                            }

                            ++index;
                        }

                        --index;
                        currentTargetId = levelIds[index];
                        Sprite target;
                        Effects.setByteParam((target = Sprite.findById((short)currentTargetId)).effectIds[0], 0, (byte)10);
                        int tdx = Math.abs(player.x - target.x);
                        int tdy = Math.abs(player.y - target.y);
                        int _angle;
                        // Distance is tdx divided by the sine of the atan2Degrees angle. When the
                        // angle is 5 or less, or 175 or more, fixed-point tdy is used on its own
                        // instead.
                        int _r = GameCore.sinDegrees(_angle = GameCore.atan2Degrees(tdx, tdy));
                        int _dist;
                        if(_angle > 5 && _angle < 175) {
                            _dist = GameCore.fixedToInt(GameCore.fixedDivide(tdx, _r));
                        } else {
                            _dist = GameCore.fixedToInt(tdy);
                        }

                        // The second play value is three quarters of the distance, rounded down
                        // first to a multiple of 4: a distance of 100 gives 75.
                        Effects.setShortParam(target.effectIds[0], 1, (short)((_dist >> 2) * 3));
                        targetX = target.x;
                        targetY = target.y;
                        boostActive = true;
                        hasBonus = true;
                        targetPhase = 2;
                    } else {
                        // Every id has been removed, so the machine moves to the retry countdown
                        // instead of choosing a target.
                        targetPhase = 3;
                        phaseTimer = GameCore.fixedToInt(GameCore.fixedDivide(RETRY_WAIT, difficulty));
                    }
                }
                break;
            case 3:
                if(phaseTimer == 0) {
                    stateFlags |= 256;
                } else {
                    --phaseTimer;
                }
            }
        }

        boolean found;
        int slot;
        if(action == 2) {
            found = false;

            // Stops at the first matching slot. An id that is not in levelIds changes nothing.
            // Clearing the current target restarts selection at phase 0.
            for(slot = 0; !found && slot < levelIds.length; ++slot) {
                if(levelIds[slot] == id) {
                    flagTable[slot] = false;
                    if(id == currentTargetId) {
                        targetPhase = 0;
                    }

                    found = true;
                }
            }
        }

    }

    /**
     * Candidate ids for updateTargets. flagTable[i] is true while levelIds[i] can still be chosen.
     */
    public static int[] levelIds = new int[]{4, 5, 6, 7, 8};
    public static int currentTargetId;
    public static int targetPhase;
    public static int phaseTimer;
    public static final int MIN_WAIT = GameCore.intToFixed(100);
    public static final int MAX_WAIT =GameCore.intToFixed(300);
    public static final int RETRY_WAIT =GameCore.intToFixed(100);

    private static int remainingRounds;
    /**
     * Round state machine driven by lastStage. At init there are 3 rounds of 120000 ms. Stage 0
     * waits until fewer than 20 s remain. Stage 1 either succeeds when the player reaches tile
     * point 2 or 3 (stages 2-5, then 6-7 for the next round or 12-13 after the last round), or
     * fails when time runs out (stages 8-11). Fades are sequenced through endPhase and the
     * fadeDone and isSoundOn flags that drawPulse updates.
     */
    public static final void updateStages(int action) {
    	// Remaining milliseconds of the current cycle. It is negative once the cycle is over.
    	int t = (int)(durationMs - (System.currentTimeMillis() - cycleStartTime - bonusTimeMs - pausedDurationMs));
    	if(action == 0) {
    		remainingRounds = 3;
    		lastStage = 0;
    		durationMs = 120000L;
			for (int i = 2; i <= 9; i++) {
				TileMap.animModes[0][i] = 0;
				TileMap.animFrameIndex[0][i] = 0;
			}
    	}

    	if(action == 1) {
    		switch(lastStage) {
    		case 0:
    			if(t < 20000) {
    				markPending();
    				queueMessage(89, 1);
    				lastStage = 1;
    				for (int i = 2; i <= 9; i++) {
    					TileMap.animModes[0][i] = 1;
    				}
    			}
    			break;
    		case 1:
    			int dif, dx;
    			//判断玩家是否靠近坐标点 2 或 3
    			TileMap.loadTileCoords(2);
    			// Squared distance, which avoids a square root. The threshold 300 therefore means
    			// within about 17.3 units of the tile point.
    			int distance1 = (dx = TileMap.tileX - GameCore.fixedToInt(player.x))*dx + (dif = TileMap.tileY - GameCore.fixedToInt(player.y))*dif;

    			TileMap.loadTileCoords(3);
    			int distance2 = (dx = TileMap.tileX - GameCore.fixedToInt(player.x))*dx + (dif = TileMap.tileY - GameCore.fixedToInt(player.y))*dif;

    			if(distance1 < 300 || distance2 < 300) {
    				queueMessage(90, 0);
    				// longState holds the deadline that the next timed stage compares against.
    				longState = System.currentTimeMillis() + 2000L;
    				paused = true;
    				// 327680 is 0x50000, the same bits cleared in stage 5.
    				stateFlags |= 327680;
    				lastStage = 2;
    				setTarget((byte)2, (short)0, 0, 0);
					for (int i = 2; i <= 9; i++) {
						TileMap.animModes[0][i] = 0;
						TileMap.animFrameIndex[0][i] = 0;
					}
    			} else if(t <= 0){
    				queueMessage(90, 0);
    				longState = System.currentTimeMillis() + 2000L;
    				lastStage = 8;
    				for (int i = 2; i <= 9; i++) {
    					TileMap.animModes[0][i] = 0;
    					TileMap.animFrameIndex[0][i] = 0;
    				}
    			}
    			break;
    		case 2:
    			// endPhase restarts the pulse. Stage 3 then waits for fadeDone, which drawPulse
    			// sets once brightness reaches 100.
    			if(System.currentTimeMillis() > longState) {
    				endPhase();
    				lastStage = 3;
    			}
    			break;
    		case 3:
    			if(fadeDone) {
    				TileMap.setFlag((byte)4, (byte)1);
    				TileMap.initialized = false;
    				lastStage = 4;
    				longState = System.currentTimeMillis() + 4000L;
    				active = false;
    				Sprite.deactivate((short)27);
    				Sprite.deactivate((short)9);
    				Sprite.deactivate((short)13);
    				Sprite.deactivate((short)40);
					for (int i = 40; i <= 52; i++)
						TileMap.disableTile(i);

    			}
    			break;
    		case 4:
    			if(System.currentTimeMillis() > longState) {
    				endPhase();
    				lastStage = 5;
    			}
    			break;
    		case 5:
    			if(fadeDone) {
    				TileMap.clearFlag((byte)4, (byte)1);
    				TileMap.initialized = true;
    				paused = false;
    				// A round is used up only on this success path; the timeout path never reaches
    				// this line.
    				--remainingRounds;
    				setTarget((byte)1, (short)1, 0, 0);
    				stateFlags &= ~0x50000;
    				if(remainingRounds > 0) {
    					for (int i = 40; i <= 52; i++) {
							TileMap.enableTile(i);
						}
    					lastStage = 6;
    				} else {
    					lastStage = 12;
    				}
    			}
    			break;
    		case 6:
    			// drawPulse clears isSoundOn when its fade-out ends, so the next round starts only
    			// after the pulse has fully disappeared.
    			if(!isSoundOn) {
    				queueMessage(91, 1);
    				lastStage = 7;
    				longState = System.currentTimeMillis() + 3000L;
    				durationMs = 120000L;
    				// Restarts the round clock. bonusTimeMs is left unchanged, so it still counts
    				// toward t.
    				cycleStartTime = System.currentTimeMillis();
    				pausedDurationMs = 0L;
    				active = true;
    				// Keeps bannerLimit different from energy when both were already 600.
    				if(player.health == 600 && bannerLimit == 600)
    					bannerLimit = 599;
    				player.health = 600;
    			}
    			break;
    		case 7:
    			if(System.currentTimeMillis() > longState) {
    				queueMessage(92, 1);
    				lastStage = 0;
    			}
    			break;
    		case 8:
    			if(System.currentTimeMillis() > longState) {
    				endPhase();
    				lastStage = 9;
    			}
    			break;
    		case 9:
    			if(fadeDone) {
    				TileMap.setFlag((byte)4, (byte)1);
    				TileMap.initialized = false;
    				lastStage = 10;
    				longState = System.currentTimeMillis() + 3000L;
    				active = false;
    				stateFlags |= 131072;
    			}
    			break;
    		case 10:
    			if(System.currentTimeMillis() > longState) {
    				queueMessage(93, 0);
    				longState = System.currentTimeMillis() + 4000L;
    				lastStage = 11;
    			}
    			break;
    		case 11:
    			if(System.currentTimeMillis() > longState) {
    				// lastStage is not advanced here, so setScreen is called on every tick once
    				// the deadline has passed.
    				setScreen(12, -1, true);
    			}
    			break;
    		case 12:
    			if(!isSoundOn) {
    				queueMessage(94, 0);
    				lastStage = 13;
    				longState = System.currentTimeMillis() + 5000L;
    			}
    			break;
    		case 13:
    			if(System.currentTimeMillis() > longState) {
    				setScreen(9, 9, false);
    			}
    			break;
    		}


    	}

    }
    private static long longState;
    /**
     * Spawns a falling object of kind 69 every spawnInterval frames while more than 8 s remain,
     * and shortens the interval as time runs down. Init must run first so that spawnInterval is
     * non-zero before it is used as a modulus.
     */
    public static final void updateSpawnTimer(int action) {
    	int t = (int)(durationMs - (System.currentTimeMillis() - cycleStartTime - bonusTimeMs - pausedDurationMs));
    	int x = 0;
    	int y = 0;
    	int base = GameCore.fixedDivide(GameCore.intToFixed(80), difficulty);
    	int spread = GameCore.fixedDivide(GameCore.intToFixed(50), difficulty);

    	if(action == 0) {
    		spawnInterval = GameCore.fixedToInt(base);
    		alertLevel = 0;
    		lastHitTick = frameCounter;
    		pickupSpawned = false;
    		// The damage bar starts full at 800. applyHit lowers topBarGoal.
    		topBarValue = topBarLast = topBarGoal = topBarMax = 800;
    	}

    	if(frameCounter % spawnInterval == 0 && t > 8000) {
    		x = GameCore.fixedToInt(TileMap.layerX[TileMap.selectedIndex]);
    		y = GameCore.fixedToInt(TileMap.layerY[TileMap.selectedIndex]);
    		// Launch angle is 130..229 degrees at speed 1.2. The velocity passed to setParams is
    		// the sin and cos components, not the angle itself.
    		int angle = Math.abs(random.nextInt()) % 100 + 130;
    		int speed = GameCore.parseFixedDecimal(12, 1);
    		int dx = GameCore.fixedMultiply(GameCore.sinDegrees(angle), speed);
    		int dy = -(GameCore.fixedMultiply(GameCore.cosDegrees(angle), speed));
    		Sprite.spawn((short)69, x + Math.abs(random.nextInt() % 168), y - 20, Effects.layers[4], (short)3, (short)-1).setEffectPoints(0, (short)173, (short)(Math.abs(random.nextInt()) % 5), (short)dx, (short)dy, (short)0, (short)0);
    		// interval = (base - spread) * t/120000 + spread. At difficulty 1.0: t=120000 gives
    		// 80, t=60000 gives 65, and t near 8000 gives about 52.
    		spawnInterval = GameCore.fixedToInt(GameCore.fixedMultiply(base - spread, GameCore.fixedDivide(GameCore.intToFixed(t), GameCore.intToFixed(120000))) + spread);
    	}

    	// Time running out raises bit 256 only if bit 32768 (bar emptied) is not already set.
    	if(t <= 0 && (stateFlags & 32768) == 0) {
    		stateFlags |= 256;
    	}

    }

    /**
     * action 0 checks whether a falling object has passed 192 units below the selected sprite and,
     * if so, damages the bar. action 1 handles the object's destruction with particles, a drop and
     * possible splitting. The sprite value chooses the damage amount and the burst size.
     */
    public static final void applyHit(Sprite component, int action, int sprite) {
    	int limit;
    	if(action == 0) {
    		limit = (limit = GameCore.fixedToInt(TileMap.layerY[TileMap.selectedIndex])) + 192;
    		// Hits less than 21 frames after the previous one are ignored.
    		if(GameCore.fixedToInt(component.y) > limit && frameCounter - lastHitTick > 20) {
    			GameScreen.shakeFrames = 30;
    			lastHitTick = frameCounter;
    			switch(sprite) {
    			case 0:
    				topBarGoal -= 150;
    				break;
    			case 1:
    				topBarGoal -= 100;
    				break;
    			case 2:
    				topBarGoal -= 75;
    				break;
    			case 3:
    			case 4:
    				topBarGoal -= 50;
    			}

    			if(topBarGoal < 0) {
    				topBarGoal = 0;
    			}

    			if(bonusCounter == 1) {
    				queueMessage(46, 1);
    				bonusCounter = 0;
    			}

    			// Each of the half and quarter warnings fires at most once per init, tracked by
    			// alertLevel. Example: topBarGoal 450 hit by type 0 drops to 300, which is below 400
    			// but not below 200, so message 105 is queued and alertLevel becomes 1. A hit that
    			// jumps straight below the quarter line skips message 105.
    			if(alertLevel == 0 && topBarGoal < topBarMax >> 1) {
    				if(topBarGoal >= topBarMax >> 2) {
    					queueMessage(105, 2);
    				}

    				alertLevel = 1;
    			}

    			if(alertLevel == 1 && topBarGoal < topBarMax >> 2) {
    				if(topBarGoal >= 1) {
    					queueMessage(106, 2);
    				}

    				alertLevel = 2;
    			}

    			if(topBarGoal == 0) {
    				stateFlags |= 32768;
    			}
    		}

    		// Set on every action 0 call, whether or not a hit was counted.
    		component.state |= 2;
    	} else if(action == 1) {
    		updateHover(component, sprite);
    		// limit is reused to hold remaining milliseconds. The first destruction with less than
    		// 90 s left spawns a single pickup; every other destruction calls rollDrop instead.
    		if((limit = (int)(durationMs - (System.currentTimeMillis() - cycleStartTime - bonusTimeMs - pausedDurationMs))) < 90000 && !pickupSpawned) {
    			spawnPickup(component.x, component.y, (short)105, (short)3, 32);
    			pickupSpawned = true;
    		} else {
    			rollDrop(component.x, component.y);
    		}

    		// Sprite types 0 and 1 split into 1..3 new falling objects. Unlike updateSpawnTimer,
    		// the raw angle and speed are passed as parameters instead of velocity components.
    		if(sprite == 0 || sprite == 1) {
    			int count = Math.abs(random.nextInt()) % 3 + 1;

    			for(int j = 0; j < count; j++) {
    				int angle = Math.abs(random.nextInt()) % 100 + 130;
    				int speed = GameCore.parseFixedDecimal(12, 1);
    				Sprite.spawn((short)69, GameCore.fixedToInt(component.x), GameCore.fixedToInt(component.y), Effects.layers[4], (short)3, component.ownerId).setEffectPoints(0, (short)173, (short)(Math.abs(random.nextInt()) % 2 + 3), (short)angle, (short)speed, (short)0, (short)0);
    			}
    		}
    	}

    }

    /**
     * Scans ids 9..16 and calls setTarget for each existing sprite with flag 4 set, in ascending
     * id order. If none has the flag, it falls back to id 1.
     */
    public static final void refreshSlots(int action) {
    	boolean flagFind = false;

    	for(int i = 9; i <= 16; i++) {
    		Sprite sprite;
    		if((sprite = Sprite.findById((short)i)) != null && (sprite.state & 4) != 0) {
    			setTarget((byte)1, (short)i, 0, 0);
    			flagFind = true;
    		}
    	}

    	if(!flagFind) {
    		setTarget((byte)1, (short)1, 0, 0);
    	}

    }

    public static final void adjustBonus(int action) {
    	switch(action) {
    	case 0:
    		return;
    	case 1:
    		extra = 1;
    		return;
    	case 2:
    		// Multiplies before dividing to keep precision. 200 becomes 190, while 19 becomes 18
    		// because of truncation.
    		scrollSpeed *= 95;
    		scrollSpeed /= 100;
    		return;
    	}
    }

    /**
     * Follows sprite 29 only while it exists and has non-zero charges; otherwise both flags are
     * cleared.
     */
    public static final void updateTrackedTarget() {
    	Sprite sprite;
    	if((sprite = Sprite.findById((short)29)) != null && sprite.collideFlags != 0) {
    		targetX = sprite.x;
    		targetY = sprite.y;
    		boostActive = true;
    		hasBonus = true;
    	} else {
    		boostActive = false;
    		hasBonus = false;
    	}

    }

    /**
     * Same animation reset that updateStages performs on tiles 2..9.
     */
    public static final void clearBoardFlags() {
		for (int i = 2; i <= 9; i++)
			TileMap.animModes[0][i] = TileMap.animFrameIndex[0][i] = 0;
    }

	public static boolean fadeDone;
	public static boolean isSoundOn;
	public static int brightnessLevel;

	/**
	 * Starts a pulse from zero brightness in its growing half, and sets isSoundOn so drawPulse
	 * begins drawing.
	 */
	public static final void endPhase() {
		brightnessLevel = 0;
		fadeDone = false;
		isSoundOn = true;
	}

	/**
	 * Each call moves brightnessLevel by 10*difficulty: up to 100, which sets fadeDone, then down
	 * to 0 or below, which clears isSoundOn and skips drawing. Sizes are computed before the
	 * update, so each frame shows the previous level. Five nested ellipses centered on (84, 96)
	 * are drawn from the outside in, with gray 204 on the outermost ring up to 255 at the center.
	 * At brightness 100 the full ellipse is 252 by 288.
	 */
	public static final void drawPulse(Graphics g) {
		if(isSoundOn) {
			int startX = 84;
			int startY = 96;

			int realHeight;
			int curHeight;
			int startW;
			int startH;
			int factor = GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.intToFixed(10), difficulty));
			int k = 0;
			realHeight = brightnessLevel*126/100;
			curHeight = brightnessLevel*144/100;
			startW =brightnessLevel*252/100;
			startH = brightnessLevel*288/100;

			if (fadeDone) {
				brightnessLevel -= factor;
				if (brightnessLevel <= 0) {
					isSoundOn = false;
					return;
				}
			} else {
				brightnessLevel += factor;
				if (brightnessLevel >= 100) {
					brightnessLevel = 100;
					fadeDone = true;
				}
			}

			GameScreen.setBufferClip(g);
			for (int i = 5; i >= 1; i--) {
				int color2 = 192 + (63 * (6 - i) / 5);
				g.setColor(color2, color2, color2);
				g.fillArc(startX - realHeight * i / 5,
						startY - curHeight * i / 5,
						startW * i / 5,
						startH * i / 5, k, 360);

			}
		}
	}

    /**
     * Draws two 1-pixel-apart ellipse outlines scaled by boostLevel percent. In mode 1 the offsets
     * come from the colorTable pair for itype, which supports itype 0..15; other modes use fixed
     * sizes. The color pulses between (128,128,255) and white in steps of 10, rising while
     * glowDown is true.
     */
    public static final void drawRing(Graphics g,int posX,int posY,byte itype){
    	byte startW = 0;
    	byte startH = 0;
		int k = 0;
		switch(mode){
		case 1:
			startW = colorTable[itype<<1];
			startH = colorTable[(itype<<1)+1];
			k=40;
			break;
		default:
			startW = 13;
			startH = 18;
			k=26;
			break;
		}

		int realHeight= startW* boostLevel /100;
		int	curHeight=startH*boostLevel/100;
		int	startW2=k*boostLevel/100;
		int	startH2=40*boostLevel/100;
		GameScreen.setBufferClip(g);
		g.setColor(contrastLevel, contrastLevel, 255);
		g.drawArc(posX-realHeight,posY-curHeight,startW2,startH2,0,360);
		g.drawArc(posX-(realHeight-1),posY-(curHeight-1),startW2-2,startH2-2,0,360);

		if (glowDown) {
			contrastLevel += 10;
			if (contrastLevel > 255) {
				contrastLevel = 255;
				glowDown = false;
			}
		} else {
			contrastLevel -= 10;
			if (contrastLevel < 128) {
				contrastLevel = 128;
				glowDown = true;
			}
		}
    }

	/**
	 * Flag 512 marks the flash as running; drawFlash clears it when the fade-out ends.
	 */
	public static final void resetEffect(Sprite sprite) {
		flashLevel = 0;
		flashDone = false;
		sprite.state |= 512;
	}

	/**
	 * Same rise-then-fall scheme as drawPulse, centered on posX, posY. At flashLevel 100 the
	 * largest ellipse is 100 by 40.
	 */
	public static final void drawFlash(Graphics g, Sprite sprite,
			int posX, int posY) {
		int k = 0;

		int startW2 = 30 * flashLevel / 60;
		int startH2 = 20 * flashLevel / 100;

		int startW3 = 60 * flashLevel / 60;
		int startH3 = 40 * flashLevel / 100;

		int factor = GameCore.fixedToInt(GameCore.fixedMultiply(
				GameCore.intToFixed(10), difficulty));
		if (flashDone) {
			flashLevel -= factor;
			if (flashLevel <= 0) {
				sprite.state &= ~ 512;
				return;
			}
		} else {
			flashLevel += factor;
			if (flashLevel >= 100) {
				flashLevel = 100;
				flashDone = true;
			}
		}

		GameScreen.setBufferClip(g);
		for (int i = 5; i >= 1; i--) {
			int color2 = 192 + (63 * (6 - i) / 5);
			g.setColor(color2, color2, color2);
			g.fillArc(posX - startW2 * i / 5,
					posY - startH2 * i / 5,
					startW3 * i / 5, startH3 * i / 5, k, 360);

		}

	}

	/**
	 * Phase 0 grows a 3-pixel-thick cross, red in the middle and black on the sides, by 2 per
	 * call. Once the half-length passes 10 it switches to phase 1. Phase 1 grows an outlined red
	 * square by 1 per call up to a half-size of 7, with 10-unit arms outside each side.
	 */
	public static final void drawMarker(Graphics g, Sprite sprite, int posX, int posY) {
		int color_red = 0x00FF0000;
		int color_black = 0x00000000;

		GameScreen.setBufferClip(g);
		switch (sprite.targetX) {
		case 0:
			for (int i = -1; i <= 1; i++) {
				if (i == 0) {
					g.setColor(color_red);
				} else {
					g.setColor(color_black);
				}
				g.drawLine(posX + i, posY - sprite.targetY, posX + i, posY
						+ sprite.targetY);
				g.drawLine(posX - sprite.targetY, posY + i, posX
						+ sprite.targetY, posY + i);
			}
			sprite.targetY += 2;
			if (sprite.targetY > 10) {
				sprite.targetX = 1;
				sprite.targetY = 0;
			}
			break;
		case 1:
			g.setColor(color_red);
			g.drawRect(posX - sprite.targetY, posY - sprite.targetY,
					sprite.targetY << 1, sprite.targetY << 1);

			g.setColor(color_black);
			g.drawRect(posX - sprite.targetY - 1, posY - sprite.targetY
					- 1, (sprite.targetY << 1) + 2,
					(sprite.targetY << 1) + 2);

			for (int i = -1; i <= 1; i++) {
				if (i == 0) {
					g.setColor(color_red);
				} else {
					g.setColor(color_black);
				}
				g.drawLine(posX + i, posY - 10 - sprite.targetY,
						posX + i, posY - sprite.targetY - 1);
				g.drawLine(posX + i, posY + sprite.targetY + 1, posX + i,
						posY + 10 + sprite.targetY);
				g.drawLine(posX - 10 - sprite.targetY, posY + i,
						posX - sprite.targetY - 1, posY + i);
				g.drawLine(posX + sprite.targetY + 1, posY + i, posX
						+ 10 + sprite.targetY, posY + i);
			}

			sprite.targetY++;
			if (sprite.targetY > 7) {
				sprite.targetY = 7;
			}
			break;
		}
	}
    
    /**
     * Eases the sprite toward its target by distance/delta per call, so delta must be non-zero.
     * For example, delta 4 with distX 8000 moves 2000. action 0 stores the home position in phase
     * and phaseValue. When both distances drop below 0x1400, a new target is chosen at a random
     * angle around home, scaled by appstate.
     */
    public static final void moveSprite(Sprite sprite, int action, int delta, int appstate)
    {
        if(action == 0)
        {
            sprite.targetX = sprite.x;
            sprite.originX = sprite.targetX;
            sprite.targetY = sprite.y;
            sprite.originY = sprite.targetY;
        }
        int distX = sprite.originX - sprite.x;
        sprite.x += distX / delta;
        int distY = sprite.originY - sprite.y;
        sprite.y += distY / delta;
        if(Math.abs(distX) < 0x1400 && Math.abs(distY) < 0x1400)
        {
            int angle = Math.abs(random.nextInt()) % 360;
            sprite.originX = sprite.targetX + GameCore.sinDegrees(angle) * appstate;
            sprite.originY = sprite.targetY - GameCore.cosDegrees(angle) * appstate;
        }
    }

    /*
     * Sets up and runs the rules of each level, with all state held in static fields and the level
     * number taken from missionNumber. configureLevel resets the flags, loads the timer, the counter and
     * any waypoint routes for that level, and buildHintText then builds the mission text from those
     * values. During play, updateTarget, markRouteReached, tickCountdown and the checkLevelTimers
     * family read and update the route arrays and bonusCounter, and set bits in stateFlags that
     * markLevelAvailable reads afterwards. The slot tables and the frameCounter-stamp ring buffer are
     * separate helpers that must be set up with initSlots and initHistory before use.
     */

    public static int statusValue;
    public static int statusLimit;
    public static int tickLimit = 60;
    public static int tickCount;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int viewMode;

    /**
     * Tile ids handed to loadRoute; each id becomes one waypoint, so a route's length is its
     * number of waypoints.
     */
    private static int[] routeOne = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    private static int[] routeTwo = {2, 3, 4, 5, 6};
    private static int[] routeThree = {3, 4, 5, 6, 7, 8, 9};
    private static int[] routeFour = {20, 21, 22, 23, 24, 25};
    private static int[] routeFive = {20, 21, 22, 23, 24, 25, 26, 27};
    /**
     * loadRoute stores the route array itself here rather than a copy, so pathIds[i][j] is the
     * tile id of waypoint j.
     */
    public static int[][] pathIds;
    public static boolean autoPlay;
    /**
     * Next group to fill in the slot tables, always 0 to 3.
     */
    private static int slotIndex;

    /**
     * Clears every mode flag first, so only the case for the current level turns them back on.
     */
    public static void configureLevel() {
        autoPlay = false;
        hudIconShown = false;
        active = false;
        boostActive = false;
        finished = false; // Resetar o estado de finished
        isSoundOn = false;
        paused = false; // Certificar que o jogo não está pausado no início do nível

        // Default fill colour; only levels 4 and 13 change it.
        TileMap.fillColor = 0;

        // Levels without a case here keep durationMs and bonusCounter from earlier calls, since
        // neither is reset before the switch.
        switch (missionNumber) {
            case 1:
                bonusCounter = 90;
                break;

            case 2:
                allocatePaths(1); // ~ Allocates a total of 1 paths to be found
                // ~ Defines main target.
                loadRoute(routeOne, (short) 51, 0);
                durationMs = 120000L; // 2 minutes
                autoPlay = true;
                hudIconShown = true;
                active = true;
                boostActive = true;
                bonusCounter = 0;

                hudIconSrcX = 0;
                hudIconSrcY = 108;
                hudIconWidth = 20;
                hudIconHeight = 16;
                break;

            // Level 4 clears the extras and then shares level 19's route setup; the missionNumber test
            // inside picks the shorter time and fill colour for level 4.
            case 4:
                initParticles();
                // falls through

            case 19:
                allocatePaths(1);
                loadRoute(routeTwo, (short) 53, 0);

                if (missionNumber == 4) {
                    durationMs = 90000L; // 1:30.00
                    TileMap.fillColor = 16;
                } else {
                    durationMs = 120000L;
                }

                autoPlay = true;
                hudIconShown = true;
                active = true;
                boostActive = true;
                bonusCounter = 0;

                hudIconSrcX = 24;
                hudIconSrcY = 84;
                hudIconWidth = 29;
                hudIconHeight = 13;
                break;

            // These levels only start finished, with no timer or route.
            case 5:
            case 12:
                finished = true;
                break;

            case 6:
                allocatePaths(2); // ~ Allocates a total of 2 paths to be found
                // ~ Defines main target.
                loadRoute(routeThree, (short) 51, 0);
                loadRoute(routeFour, (short) 64, 1);
                durationMs = 180000L; // 3 minutes.
                autoPlay = true;
                hudIconShown = true;
                active = true;
                boostActive = true;
                bonusCounter = 0;

                hudIconSrcX = 0;
                hudIconSrcY = 108;
                hudIconWidth = 20;
                hudIconHeight = 16;
                break;

            case 7:
                bonusCounter = 1;
                break;

            case 8:
                active = true;
                bonusCounter = 50;
                break;

            case 9:
                durationMs = 180000L; // 3 minutes
                active = true;
                bonusCounter = 17;
                break;

            case 11:
                durationMs = 120000L; // 2 minutes
                bonusCounter = 1;
                finished = true;
                break;

            case 13:
                initParticles();
                allocatePaths(1);
                loadRoute(routeFive, (short) 75, 0);
                durationMs = 90000L; // 1:30.00
                active = true;
                autoPlay = true;
                boostActive = true;
                hudIconShown = true;

                hudIconSrcX = 24;
                hudIconSrcY = 97;
                hudIconWidth = 22;
                hudIconHeight = 14;
                TileMap.fillColor = 16;
                break;

            // Only phase 0 of level 14 is timed, with a counter of 1 that checkTimerLevel14 clears
            // on timeout.
            case 14:
                if (missionPhase == 0) {
                    durationMs = 180000L; // 3 minutes
                    active = true;
                    bonusCounter = 1;
                } else {
                    finished = true;
                }
                break;

            case 15:
                durationMs = 180000L; // 3 minutes
                active = true;
                bonusCounter = 31;
                break;

            case 16:
                durationMs = 180000L; // 3 minutes
                active = true;
                bonusCounter = 17;
                break;

            case 17:
                bonusCounter = 40;
                break;

            case 18:
                initSparks();
                break;

            case 20:
                finished = true;
                bonusCounter = 9;
                break;

            case 22:
                bonusCounter = 19;
                break;

            default:
                break;
        }

        // Bonus levels show their number minus 20, so level 22 is shown as 2, and they get the
        // 0x200000 bit.
        if (missionNumber == 0) {
            currentStatusText = GameCore.texts[31];
        } else if (isBonusLevel(missionNumber)) {
            currentStatusText = GameCore.texts[32] + (missionNumber - 20);
            stateFlags |= 0x200000;
        } else {
            currentStatusText = GameCore.texts[30] + missionNumber;
        }

        // Per-level counters start from zero before the transition begins.
        cursor = 0;
        effectCount = 0;
        projectileCount = 0;

        // -- INITIALIZE SCREEN TRANSITION
        GameScreen.startTransition((byte) Math.abs(random.nextInt() % 4)); // one of four transition styles at random
    }

    /**
     * Builds bodyText from a heading text, a level text at 209 plus the level, and an optional
     * hint at 233 plus the level; for example level 6 uses texts 215 and 239.
     */
    public static void buildHintText() {
        int textIndex = 209 + missionNumber;
        String auxText;

        boolean showHint = true;

        bodyText = null;

        // Level 14 in its second phase uses its own text and no hint
        if (missionNumber == 14 && missionPhase == 1) {
            textIndex = 232;
            showHint = false;
        }

        // Any earlier bodyText is replaced, never appended to.
        bodyText = GameCore.texts[207] + GameCore.texts[textIndex];

        // ~ Replace the last character with the counter
        switch (missionNumber) {
            case 9:
            case 15:
            case 16:
            case 22:
                // Drops the last character of the level text and adds the remaining counter, then
                // two bars.
                bodyText = bodyText.substring(0, bodyText.length() - 1);
                bodyText += "(" + bonusCounter + GameCore.texts[44] + ")||";
                break;
        }

        // ~ Possible hint append
        if (showHint) {
            // The hint's last character is cut off so that a level-specific suffix can take its
            // place.
            bodyText += GameCore.texts[208] + GameCore.texts[233 + missionNumber];

            bodyText = bodyText.substring(0, bodyText.length() - 1);

            // Every case ends the method; returns and breaks behave the same here because nothing
            // follows the switch.
            switch (missionNumber) {
                case 1:
                case 8:
                case 17:
                    if (bonusCounter != 0) {
                        bodyText += "(" + bonusCounter + GameCore.texts[44] + ")";
                    } else {
                        bodyText += "(" + GameCore.texts[258] + ")";
                    }
                    return;
                case 2:
                case 3:
                case 4:
                case 5:
                case 9:
                case 10:
                case 15:
                case 16:
                case 19:
                    // The 0x200 bit is set by the timer checks when time runs out before
                    // completion, and it adds texts[45] to the hint.
                    if ((stateFlags & 0x200) != 0) {
                        bodyText += GameCore.texts[45];
                    }
                    return;
                case 6:
                    // Shows the waypoints left on the second route; with routeFour's 6 waypoints
                    // and 2 reached this gives "(4" plus texts[44] plus ")".
                    auxText = "(" + (hudValues[1] - hudOffsets[1]) + GameCore.texts[44] + ")";
                    bodyText += auxText;
                    break;
                case 11:
                    if (bonusCounter == 0) {
                        bodyText += GameCore.texts[45];
                    }
                    return;
                case 14:
                    if (missionPhase == 0 && (stateFlags & 0x200) != 0) {
                        bodyText += GameCore.texts[45];
                    }
                    return;
                case 20:
                    if (bonusCounter == 0) {
                        bodyText += "(" + GameCore.texts[258] + ")";
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Drops every route array and the flag table and frees the sparks and particles; allocatePaths
     * must run again before any route method is used.
     */
    public static void clearPaths() {
        gridValues = null;
        gridCounts = null;
        gridFlags = null;
        hudValues = null;
        hudOffsets = null;
        pathIds = null;

        flagTable = null;
        freeSparks();
        freeParticles();
    }

    /**
     * Sizes the outer per-route arrays only; each index is filled in by loadRoute, which must be
     * called for every index before the route methods run.
     */
    private static void allocatePaths(int count) {
        gridValues = new int[count][];
        gridCounts = new int[count][];
        gridFlags = new boolean[count][];
        hudValues = new int[count];
        hudOffsets = new int[count];
        pathIds = new int[count][];
        pathTypes = new short[count];
    }

    /**
     * Turns each tile id into a waypoint in fixed-point pixels and marks it unreached; gridValues
     * gets x and gridCounts gets y.
     */
    private static void loadRoute(int[] ids, short type, int index) {
        int length = ids.length;

        hudValues[index] = length;
        hudOffsets[index] = 0;
        pathTypes[index] = type;

        gridValues[index] = new int[length];
        gridCounts[index] = new int[length];
        gridFlags[index] = new boolean[length];
        pathIds[index] = ids;

        for (int i = 0; i < length; i++) {
            // The position is read from TileMap.resultX and resultY after this call, so the call
            // must come first.
            TileMap.hasTile((byte) TileMap.triggerIndex, ids[i]);

            // Cell coordinates are scaled by the tile size; for example cell 3 with 16-pixel tiles
            // gives x 48, stored as fixed-point.
            gridValues[index][i] = GameCore.intToFixed(TileMap.resultX * TileMap.tileWidth);
            gridCounts[index][i] = GameCore.intToFixed(TileMap.resultY * TileMap.tileHeight);
            gridFlags[index][i] = false;
        }
    }

    /**
     * Here x is the route index, y the new x coordinate and count the new y coordinate; only the
     * first waypoint with a matching id is moved, and no match changes nothing.
     */
    private static void setPathPosition(int id, int x, int y, int count) {
        int length = hudValues[x];

        for (int i = 0; i < length; i++) {
            if (pathIds[x][i] == id) {
                gridValues[x][i] = y;
                gridCounts[x][i] = count;
                break;
            }
        }
    }

    /**
     * Marks the first waypoint with the given id on the route owned by the entity's type, and
     * counts it in hudOffsets.
     */
    public static void markRouteReached(Sprite entity, int id) {
        int index = 0;
        boolean found = false;

        // No bound is checked: entity.type must match a loaded route, or the index runs past
        // pathTypes and an ArrayIndexOutOfBoundsException is thrown.
        while (!found) {
            if (pathTypes[index] == entity.type) {
                found = true;
            } else {
                index++;
            }
        }

        int length = hudValues[index];

        for (int i = 0; i < length; i++) {
            if (pathIds[index][i] == id) {
                gridFlags[index][i] = true;
                hudOffsets[index]++;

                // Type 51 entities are also shifted by TileMap.cameraX and cameraY and get
                // flag 0x40.
                if (entity.type == 51) {
                    entity.x -= TileMap.cameraX;
                    entity.y -= TileMap.cameraY;
                    entity.state |= 0x40;
                }

                return;
            }
        }
    }
    public static int[][] gridCounts;

    /**
     * In auto play, picks the nearest unreached waypoint of route 0 only, and clears hasBonus when
     * there is no player or every waypoint has been reached.
     */
    public static void updateTarget() {
        if (!autoPlay) {
            return;
        }

        if (player != null) {
            // Squared distances are in whole pixels, so a waypoint more than about 3162 pixels
            // away is never picked.
            int bestDist = 9999999;
            int bestIndex = -1;
            boolean found = false;

            int px = GameCore.fixedToInt(player.x);
            int py = GameCore.fixedToInt(player.y);

            int length = hudValues[0];

            for (int i = 0; i < length; i++) {
                int gx = GameCore.fixedToInt(gridValues[0][i]);
                int gy = GameCore.fixedToInt(gridCounts[0][i]);

                int dist = (px - gx) * (px - gx) + (py - gy) * (py - gy);

                // Strict less-than keeps the earlier index on ties; with the player at (10,10),
                // waypoints at (13,14) and (20,10) give 25 and 100, so the first is chosen.
                if (dist < bestDist && !gridFlags[0][i]) {
                    found = true;
                    bestDist = dist;
                    bestIndex = i;
                }
            }

            if (found) {
                targetX = gridValues[0][bestIndex];
                targetY = gridCounts[0][bestIndex];
                hasBonus = true;
            } else {
                hasBonus = false;
            }
        } else {
            hasBonus = false;
        }
    }

    /**
     * Moves the entity a fraction of the way toward the fixed-point point (15,12); the fraction is
     * GameCore.parseFixedDecimal(15, 2) scaled by difficulty.
     */
    public static void wobblePosition(Sprite entity) {
        int blend = GameCore.fixedMultiply(GameCore.parseFixedDecimal(15, 2), difficulty);

        // Linear interpolation: with a blend of one half and x at 5, x becomes 10.
        entity.x = GameCore.fixedMultiply(GameCore.intToFixed(15) - entity.x, blend) + entity.x;
        entity.y = GameCore.fixedMultiply(GameCore.intToFixed(12) - entity.y, blend) + entity.y;
    }

    public static boolean isBonusLevel(int level) {
        return (level == 21 || level == 22);
    }

    /**
     * Only the listed levels count events, each with its own entity types.
     */
    public static void tickCountdownOnEvent(Sprite entity) {
        boolean shouldTick = false;

        switch (missionNumber) {
            case 1:
            case 8:
            case 9:
            case 15:
            case 16:
            case 17:
            case 22:
                if (entity.type == 9) {
                    shouldTick = true;
                }
                break;
            case 20:
                if (entity.type == 24 || entity.type == 33) {
                    shouldTick = true;
                }
                break;
        }

        if (shouldTick) {
            tickCountdown();
        }
    }

    /**
     * The counter never goes below zero; announcements fire on the value after the decrement.
     */
    public static void tickCountdown() {
        if (bonusCounter > 0) {
            bonusCounter--;

            boolean announce = false;
            boolean announceSmall = false;
            boolean announceTiny = false;

            // For example, on level 9 a counter going from 11 to 10 shows "10 " with message 58,
            // and reaching 1 uses message 59.
            if (missionNumber == 1 && (bonusCounter == 50 || bonusCounter == 20 || bonusCounter == 10)) {
                announce = true;
            }
            if (missionNumber == 8 && (bonusCounter == 25 || bonusCounter == 10)) {
                announce = true;
            }
            if (missionNumber == 9 && (bonusCounter == 10 || bonusCounter == 5 || bonusCounter == 1)) {
                announceSmall = true;
            }
            if (missionNumber == 15 && (bonusCounter == 10 || bonusCounter == 5 || bonusCounter == 1)) {
                announceSmall = true;
            }
            if (missionNumber == 16 && (bonusCounter == 10 || bonusCounter == 5 || bonusCounter == 1)) {
                announceSmall = true;
            }
            if (missionNumber == 22 && (bonusCounter == 10 || bonusCounter == 5 || bonusCounter == 1)) {
                announceTiny = true;
            }
            if (missionNumber == 17 && (bonusCounter == 20 || bonusCounter == 10)) {
                announce = true;
            }

            if (announce) {
                setMessage("" + bonusCounter + " ");
                queueMessage(57, 2);
            }
            if (announceSmall) {
                setMessage("" + bonusCounter + " ");

                if (bonusCounter == 1) {
                    queueMessage(59, 2);
                } else {
                    queueMessage(58, 2);
                }
            }
            if (announceTiny) {
                setMessage("" + bonusCounter + " ");

                if (bonusCounter == 1) {
                    queueMessage(61, 2);
                } else {
                    queueMessage(60, 2);
                }
            }

            // Reaching zero queues message 47, except on levels 9, 15 and 16, where
            // checkTimerForLevel9 ends the level instead.
            if (bonusCounter == 0 && missionNumber != 9 && missionNumber != 15 && missionNumber != 16) {
                queueMessage(47, 1);
            }
        }
    }

    /**
     * The win rule depends on the level: a counter of zero, a counter of exactly one left by the
     * timer checks on success, or no timeout bit 0x200; all other levels always count.
     */
    public static void markLevelAvailable() {
        boolean isLevelAchieved = false;

        switch (missionNumber) {
            case 1:
            case 8:
            case 17:
            case 20:
                if (bonusCounter == 0) {
                    isLevelAchieved = true;
                }
                break;
            case 2:
            case 4:
            case 6:
            case 11:
            case 14:
            case 19:
                if (bonusCounter == 1) {
                    isLevelAchieved = true;
                }
                break;
            case 3:
            case 5:
            case 9:
            case 10:
            case 15:
            case 16:
                if ((stateFlags & 0x200) == 0) {
                    isLevelAchieved = true;
                }
                break;
            default:
                isLevelAchieved = true;
        }

        // The achievement is only ever set, never cleared.
        if (!GameCore.achievements[missionNumber] && isLevelAchieved) {
            GameCore.achievements[missionNumber] = true;
        }
    }

    public static void checkLevelTimers() {
        // Time left is durationMs minus the elapsed time, less bonus and paused time; for example
        // 120000 - (50000 - 0 - 5000) gives 75000.
        int remaining = (int) (durationMs - (System.currentTimeMillis() - cycleStartTime - bonusTimeMs - pausedDurationMs));

        switch (missionNumber) {
            case 2:
            case 4:
            case 19:
                checkRouteTimer(remaining);
                break;
            case 6:
                checkDoubleRouteTimer(remaining);
                break;
            case 9:
            case 15:
            case 16:
                checkTimerForLevel9(remaining);
                break;
            case 13:
                checkTimerLevel13(remaining);
                break;
            case 14:
                checkTimerLevel14(remaining);
                return;
            case 22:
                if (bonusCounter == 0) {
                    stateFlags |= 0x100; // --> STATE finished
                }
                return;
        }
    }

    /**
     * Checks route 0 only: completing it ends the level, and it counts as a success only if time
     * was left.
     */
    public static void checkRouteTimer(int remaining) {
        // ~ Control de Ruta.
        if (hudOffsets[0] == hudValues[0]) {
            stateFlags |= 0x100; // End Game
            // bonusCounter equal to 1 is what markLevelAvailable checks for levels 2, 4 and 19;
            // finishing late leaves the 0 set by configureLevel.
            if (remaining > 0) {
                bonusCounter = 1;
            }
        } else if (remaining <= 0) {
            // The 0x200 bit makes the timeout message queue only once, and the route can still be
            // completed afterwards.
            if ((stateFlags & 0x200) == 0) {
                queueMessage(46, 1);
                stateFlags |= 0x200; // --> STATE prompt flags.
            }
        }
    }

    /**
     * Route 0 is required and route 1 is optional; a counter of 1 is kept only when both are
     * complete.
     */
    public static void checkDoubleRouteTimer(int remaining) {
        // 0x8100 covers both the end bit and the timeout bit, so nothing changes once either is
        // set.
        if ((stateFlags & 0x8100) == 0 /* finished or timeout */) {
            if (hudOffsets[0] == hudValues[0] && hudOffsets[1] == hudValues[1]) {
                stateFlags |= 0x100; // --> STATE VICTORY
                bonusCounter = 1; // LEVEL 6 SPECIAL
            }

            // This runs after the both-routes check, so when both are complete but time has run
            // out in the same call the counter is set back to 0.
            if (hudOffsets[0] == hudValues[0] && remaining <= 0) {
                stateFlags |= 0x100; // --> STATE VICTORY
                bonusCounter = 0; // LEVEL 6 SPECIAL
            } else if (hudOffsets[0] != hudValues[0] && remaining <= 0) {
                stateFlags |= 0x8000; // --> STATE TIMEOUT
            }
        }
    }

    /**
     * Used by levels 9, 15 and 16, where tickCountdown brings the counter to zero; running out of
     * time only queues the prompt once.
     */
    public static void checkTimerForLevel9(int remaining) {
        if (bonusCounter == 0) {
            // mission complete
            stateFlags |= 0x100; // --> STATE VICTORY
        } else if (remaining <= 0 && (stateFlags & 0x200) == 0) {
            queueMessage(46, 1); // TIME OUT
            stateFlags |= 0x200; // --> STATE prompt flags.
        }
    }

    /**
     * Same route rule as checkRouteTimer, but a timeout sets 0x8000 instead of queuing a message,
     * and nothing changes after either bit is set.
     */
    public static void checkTimerLevel13(int remaining) {
        if ((stateFlags & 0x8100) == 0) {// finished or timeout
            if (hudOffsets[0] == hudValues[0]) {// check route
                stateFlags |= 0x100; // --> STATE VICTORY
            } else if (remaining <= 0) {
                // timeout
                stateFlags |= 0x8000; // --> STATE TIMEOUT
            }
        }
    }

    public static void checkTimerLevel14(int remaining) {
        // 0x300 covers the end bit and the prompt bit; clearing the counter makes
        // markLevelAvailable fail level 14, which needs it to be 1.
        if (missionPhase == 0 && (stateFlags & 0x300) == 0 && remaining <= 0) {
            queueMessage(46, 1); // TIME OUT
            stateFlags |= 0x200; // --> STATE prompt flags.
            bonusCounter = 0; // Reseta o cronômetro
        }
    }

    /**
     * Counts the listed entity types in glyphCount, a short that wraps past 32767.
     */
    public static void recordHit(short num) {
        switch (num) {
            case 96:
            case 9:
            case 15:
            case 24:
            case 33:
                glyphCount++;
                break;
        }
    }

    /**
     * Ring buffer of the last 10 frameCounter stamps: historyHead is the next write and historyTail is
     * pushed ahead of it once the buffer is full; menuHeight holds the streak.
     */
    public static int[] rowCounts;
    public static int historyHead;
    public static int historyTail;
    public static int historySamples;

    public static void initHistory() {
        rowCounts = new int[10];
        historyTail = 0;
        historyHead = 0;
        menuHeight = 0;
        historySamples = 0;
    }

    public static void releaseHistory() {
        rowCounts = null;
    }

    /**
     * Records the current frameCounter and returns the streak length, or 0 until 10 samples have been
     * taken.
     */
    public static int updateStreak() {
        rowCounts[historyHead++] = frameCounter;

        if (historyHead == 10) {
            historyHead = 0;
        }

        // When the head catches up with the tail, the tail moves on, so from then on it points at
        // the stamp written eight calls earlier.
        if (historyTail == historyHead) {
            historyTail++;

            if (historyTail == 10) {
                historyTail = 0;
            }
        }

        historySamples++;

        if (historySamples < 10) {
            return 0;
        }

        // The streak grows while the current frameCounter is under 300 frames after that stamp, and
        // resets to 0 otherwise.
        if ((frameCounter - rowCounts[historyTail]) < 300) {
            menuHeight++;
        } else {
            menuHeight = 0;
        }

        return menuHeight;
    }

    /**
     * shortTable holds 4 groups of 4 entity ids, with -1 as empty, and byteTable holds one bitmask
     * per group of the ids still present.
     */
    private static short[] shortTable;
    private static byte[] byteTable;

    /**
     * Must run before addSlotIds or removeSlotAndDrop, which read these arrays without null
     * checks.
     */
    public static void initSlots() {
        shortTable = new short[16];
        byteTable = new byte[4];

        for (int i = 0; i < 16; i++) {
            shortTable[i] = -1;
        }

        slotIndex = 0;
    }

    public static void releaseSlots() {
        shortTable = null;
        byteTable = null;
    }

    /**
     * Writes a group at slotIndex times 4 and wraps after 4 groups, overwriting the oldest.
     */
    public static void addSlotIds(short id1, short id2, short id3, short id4) {
        int pos = slotIndex << 2;

        shortTable[pos++] = id1;
        shortTable[pos++] = id2;
        shortTable[pos++] = id3;
        shortTable[pos] = id4;

        // One bit per id that is not -1; for example ids (5, 7, -1, -1) give mask 3.
        byte mask = 0;

        if (id1 != -1) {
            mask = 1;
        }
        if (id2 != -1) {
            mask |= 2;
        }
        if (id3 != -1) {
            mask |= 4;
        }
        if (id4 != -1) {
            mask |= 8;
        }

        byteTable[slotIndex++] = mask;

        if (slotIndex == 4) {
            slotIndex = 0;
        }
    }

    /**
     * Finds the first slot holding the entity's id and clears its bit; when that empties the
     * group, spawns the bonus at the entity's position.
     */
    public static void removeSlotAndDrop(Sprite entity) {
        int slot = 0;
        boolean found = false;
        short slotId = entity.id;

        while (slot < 16 && !found) {
            if (shortTable[slot] == slotId) {
                found = true;
            } else {
                slot++;
            }
        }

        if (found) {
            int bitIndex = slot >> 2;

            // Slot 6, for example, is group 1, bit 2, so the mask is ANDed with ~4.
            byteTable[bitIndex] &= ~(1 << (slot - (bitIndex << 2)));

            if (byteTable[bitIndex] == 0) {
                bonusX = entity.x;
                bonusY = entity.y;
                bonusHitTick = frameCounter;
                // A random direction from 0 to 359 degrees gives the bonus velocity, scaled by
                // 250, and spriteIds.length bounds the sprite index to 0..2.
                int angle = Math.abs(random.nextInt()) % 360;

                bonusVX = GameCore.sinDegrees(angle) * 250;
                bonusVY = -GameCore.cosDegrees(angle) * 250;

                bonusIndex = Math.abs(random.nextInt() % spriteIds.length);

                rollDrop(entity.x, entity.y);
            }
        }
    }

    /**
     * Sets the target heading from Sprite.nearestAngle as a fixed-point angle and the speed to 6.
     */
    public static void randomizeHeading(Sprite entity, int divisor) {
        entity.targetAngle = GameCore.intToFixed(Sprite.nearestAngle(entity, 200, 360, divisor));
        entity.turnSpeed = GameCore.intToFixed(6);
    }

    /**
     * Chases the player: close up it matches the player's heading and speed, and farther away it
     * turns toward the player and speeds up with distance.
     */
    public static void steerTowardTarget(Sprite entity) {
        int dx = Math.abs(player.x - entity.x);
        int dy = Math.abs(player.y - entity.y);
        int angle = GameCore.atan2Degrees(dx, dy);
        int sine = GameCore.sinDegrees(angle);
        int distance;

        // Distance is dx divided by the sine of the angle; from 175 degrees up dy is used
        // directly, which avoids dividing by a small sine.
        if (angle < 175) {
            distance = GameCore.fixedToInt(GameCore.fixedDivide(dx, sine));
        } else {
            distance = GameCore.fixedToInt(dy);
        }

        int roll = Sprite.nearestAngle(entity, 300, 30, 8);

        // Within 60 pixels it copies the player, and when Sprite.hasNearest is set a roll below 30
        // aims it at Sprite.nearest instead.
        if (distance < 60) {
            entity.targetAngle = player.targetAngle;
            entity.targetSpeed = player.targetSpeed;

            if ((Sprite.hasNearest) && roll < 30) {
                entity.targetAngle = GameCore.intToFixed(GameCore.atan2Degrees(Sprite.nearest.x - entity.x, Sprite.nearest.y - entity.y));
            }
        } else {
            int targetAngle = GameCore.atan2Degrees(player.x - entity.x, player.y - entity.y);

            entity.targetAngle = GameCore.intToFixed(targetAngle);

            int diff = targetAngle - GameCore.fixedToInt(entity.angle);

            if (diff < 0) {
                diff = -diff;
            }
            if (diff > 180) {
                diff = 360 - diff;
            }
            // Headings within 25 degrees of the current one are kept, so small corrections don't
            // make it change course every frameCounter.
            if (diff < 25) {
                entity.targetAngle = entity.angle;
            }
            if (distance > 120) {
                distance = 120;
            }

            // Distance is clamped to 60..120 and mapped to the speed range; at 90 the ratio is
            // 0.5, giving 1 + 3 x 0.5 = 2.5 in fixed point, and at 120 it gives 4.
            diff = distance - 60;

            int ratio = GameCore.fixedDivide(GameCore.intToFixed(diff), GameCore.intToFixed(60));
            entity.targetSpeed = GameCore.fixedMultiply((DIFFICULTY_HARD - DIFFICULTY_EASY), ratio) + DIFFICULTY_EASY;
        }

        // Fires once every 10 frames, and only while Sprite.hasNearest is set.
        if ((frameCounter % GameCore.fixedToInt(BAR_MAX_B)) == 0 && Sprite.hasNearest) {
            spawnProjectile(20, 124, entity.x, entity.y, entity.heading, entity.heading, GameCore.intToFixed(7), 24, 3);
        }
    }

    /**
     * Copies the sprite of the entity with the given id, and returns without changes when that
     * entity is absent.
     */
    public static void linkSprite(Sprite entity, int sourceId) {
        Sprite source;

        if ((source = Sprite.findById((short) sourceId)) == null) {
            return;
        }

        entity.frame = source.frame;
        // -33 is ~32, so this clears bit 0x20; the bit is set again only when the cursor layer has
        // tile 0 at the entity's pixel position.
        entity.state &= -33;

        if (TileMap.cursorIndex != -1) {
            if (TileMap.getTileAt((byte) TileMap.cursorIndex, GameCore.fixedToInt(entity.x), GameCore.fixedToInt(entity.y)) == 0) {
                entity.state |= 32;
            }
        }
    }

    /*
     * Runs per-frame enemy and boss behaviour and fires their shots. Movement either steers toward
     * random map points, or glides between random waypoints using a per-mille progress value that
     * stops at 1000. The glide routines reuse sprite fields, or shared statics, to hold their
     * waypoints. Boss routines reset the shared bar fields on the frame after spawn and then track
     * sprite health into topBarGoal. Firing runs from shootAt or shoot through a cap check and
     * dispatchShot to single, spread, triple or ring spawnProjectile calls. setTarget must fill the
     * target state before updateTarget reads it, and speeds and intervals scale with difficulty.
     */

    public static int targetPointX;
    public static int targetPointY;
    /**
     * updateChase assigns these as moveSpeed, turnSpeed and moveMode; MODE_ONE and MODE_THREE hold
     * the same value.
     */
    public static final int MODE_ONE = GameCore.intToFixed(2);
    public static final int MODE_TWO = GameCore.parseFixedDecimal(5, 2);
    public static final int MODE_THREE = GameCore.intToFixed(2);

    // -- enemy/boss AI -----------------------------------------------------------------------------------------

    public static final void updateWander(Sprite sprite, int elapsed, int groupId) {
        if (elapsed == 0) {
            // The map extent minus 100 plus a +50 offset keeps targets 50 units inside every edge.
            // For a 320-unit width the X range is 50..269. Maps of exactly 100 units make the
            // modulo divide by zero.
            int rangeX = TileMap.layerColumns[TileMap.selectedIndex] * TileMap.tileWidth - 100;
            int rangeY = TileMap.layerRows[TileMap.selectedIndex] * TileMap.tileHeight - 100;
            sprite.targetX = GameCore.intToFixed(Math.abs(random.nextInt() % rangeX) + 50);
            sprite.targetY = GameCore.intToFixed(Math.abs(random.nextInt() % rangeY) + 50);
            sprite.aiState = 0;
        }

        if (elapsed == 1) {
            setPathPosition(sprite.groupId, 0, sprite.x, sprite.y);
            switch (sprite.aiState) {
            case 0: {
                int deltaX = sprite.targetX - sprite.x;
                int deltaY = sprite.targetY - sprite.y;
                int targetAngle = GameCore.atan2Degrees(deltaX, deltaY);
                // Folds the difference into 0..180 degrees. For example, target 350 and facing 10
                // give 340, which folds to 20.
                int diff = targetAngle - GameCore.fixedToInt(sprite.angle);
                if (diff < 0) {
                    diff = -diff;
                }
                if (diff > 180) {
                    diff = 360 - diff;
                }
                // Below 25 degrees the previous aimAngle is kept, so small deviations do not
                // re-aim the sprite.
                if (diff >= 25) {
                    sprite.targetAngle = GameCore.intToFixed(targetAngle);
                }
                int deltaXInt = GameCore.fixedToInt(deltaX);
                int deltaYInt = GameCore.fixedToInt(deltaY);
                int distSq = deltaXInt * deltaXInt + deltaYInt * deltaYInt;
                // Distances are compared squared in whole units, so 10000 means within 100 units.
                // Reaching the target picks a fresh one in the same inset range.
                if (distSq < 10000) {
                    int rangeX = TileMap.layerColumns[TileMap.selectedIndex] * TileMap.tileWidth - 100;
                    int rangeY = TileMap.layerRows[TileMap.selectedIndex] * TileMap.tileHeight - 100;
                    sprite.targetX = GameCore.intToFixed(Math.abs(random.nextInt() % rangeX) + 50);
                    sprite.targetY = GameCore.intToFixed(Math.abs(random.nextInt() % rangeY) + 50);
                }
                int playerDx = player.x - sprite.x;
                int playerDy = player.y - sprite.y;
                int playerDxInt = GameCore.fixedToInt(playerDx);
                int playerDyInt = GameCore.fixedToInt(playerDy);
                int playerDistSq = playerDxInt * playerDxInt + playerDyInt * playerDyInt;
                // Within 60 units of the player (3600 squared), the route is marked, the effect
                // and the sprite found by groupId are reset, and a sound and message fire. State 1
                // is entered with moveSpeed 0, so the wanderer stops.
                if (playerDistSq < 3600) {
                    markRouteReached(sprite, sprite.groupId);
                    resetEffect(sprite);
                    GameCore.playSound(1);
                    queueMessage(115, 1);
                    Sprite hit = Sprite.findById((short) groupId);
                    if (hit != null) {
                        hit.remove();
                    }
                    sprite.aiState = 1;
                    sprite.state |= 0x800;
                    sprite.collideFlags = 0;
                    sprite.state &= ~8;
                    sprite.targetSpeed = 0;
                    sprite.speed = 0;
                }
                break;
            }
            case 1:
                // The animation switch happens once; state 2 then only applies its flag check on
                // later frames.
                if (flashDone) {
                    sprite.setAnimation((short) 77, (byte) 1, (byte) 1, (short) -1, false);
                    sprite.aiState = 2;
                    return;
                }
                break;
            case 2:
                if ((sprite.state & 0x200) == 0) {
                    sprite.state |= 2;
                }
                break;
            }
        }
    }

    /**
     * Glides a boss between random waypoints. The sprite's targetX, targetY, originX and originY
     * hold fromX, toX, fromY and toY, and radius holds the progress t from 0 to 1000. Side 0 steps
     * 4 and side 1 steps 5, each scaled by difficulty, so the legs run at different speeds.
     */
    public static final void interpolate(Sprite sprite, int side, int health) {
        int index;
        if (side == 0) {
            index = 4;
        } else {
            index = 5;
        }
        int speedStep = GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.intToFixed(index), difficulty));
        int fromX = sprite.targetX;
        int toX = sprite.targetY;
        int fromY = sprite.originX;
        int toY = sprite.originY;
        int t = sprite.radius;
        // On the frame right after spawn, t is forced to 1000 and a starting point is planted at
        // height 30. That point sits at one quarter of the map width for side 0 and three quarters
        // for side 1, so the block below starts the first leg from there.
        if (frameCounter == sprite.spawnFrame + 1) {
            t = 1000;
            toY = GameCore.intToFixed(30);
            int half = (GameCore.intToFixed(TileMap.layerColumns[TileMap.selectedIndex] * TileMap.tileWidth) >> 1);
            if (side == 0) {
                toX = half >> 1;
            } else {
                toX = half + (half >> 1);
            }
            topBarValue = health;
            topBarLast = health;
            topBarGoal = health;
            topBarMax = health;
        }
        // Takes the lower of the current goal and this sprite's health, so when both sides share
        // the bar it shows whichever is weaker.
        if (topBarGoal > sprite.health) {
            topBarGoal = sprite.health;
        }
        // A finished leg makes the old destination the new start before a new destination is
        // chosen. If missionNumber is neither 12 nor 20, toX is unchanged and only the height varies.
        if (t == 1000) {
            fromX = toX;
            fromY = toY;

            switch (missionNumber) {
            case 12: {
                int half = (GameCore.intToFixed(TileMap.layerColumns[TileMap.selectedIndex] * TileMap.tileWidth) >> 1);
                int extra = GameCore.intToFixed(86);
                // For missionNumber 12 each side stays on its own half: the X lies 10 to 95 units from
                // the centre line, on the left for side 0 and on the right for side 1.
                int noise = Math.abs(random.nextInt() % extra);
                if (side == 0) {
                    toX = half - GameCore.intToFixed(10) - noise;
                } else {
                    toX = half + GameCore.intToFixed(10) + noise;
                }
                break;
            }
            case 20: {
                int width = TileMap.layerColumns[TileMap.selectedIndex] * TileMap.tileWidth;
                // Picks an X inside the central 172-unit band. For a 256-wide map that is 42..213.
                toX = GameCore.intToFixed(Math.abs(random.nextInt() % 172) + (width - 172 >> 1));
                break;
            }
            }

            // The remainder's sign is stripped, so the height lies between 0 and just under 60
            // units.
            toY = random.nextInt() % GameCore.intToFixed(60);
            if (toY < 0) {
                toY = -toY;
            }
            t = 0;
        }
        // Linear blend by per mille. For example, from 100 to 200 at t 250 gives 125.
        sprite.x = (toX - fromX) * t / 1000 + fromX;
        int yBase = (toY - fromY) * t / 1000 + fromY;
        int yJitter = GameCore.intToFixed(10);
        // yBase is measured upward from originY plus 192, so a larger yBase draws higher. A
        // constant 10 units is always subtracted on top.
        sprite.y = originY + GameCore.intToFixed(192) - yBase - yJitter;
        // Progress advances after positioning, so the frame where t reaches 1000 draws the exact
        // destination before the next leg starts. A leg lasts about 1000 / speedStep frames, so a
        // step of 4 takes 250 frames.
        t += speedStep;
        if (t > 1000) {
            t = 1000;
        }
        sprite.targetX = fromX;
        sprite.targetY = toX;
        sprite.originX = fromY;
        sprite.originY = toY;
        sprite.radius = t;
    }

    /**
     * Combines a countdown-driven volley with the same waypoint glide as interpolate, using one
     * fixed step of 6 scaled by difficulty and a single starting quarter point.
     */
    public static final void updateShooter(Sprite sprite, int health) {
        if (sprite.timer == 0) {
            Sprite.nearestAngle(sprite, 300, 15, 8);
            if (Sprite.hasNearest) {
                // Fires only when Sprite.hasNearest is set. The shot travels along sprite.heading
                // and passes type 3, which neither cap in shootAt or shoot applies to.
                spawnProjectile(20, 124, sprite.x, sprite.y, 0, sprite.heading, GameCore.intToFixed(7), 2, 3);
            }
            sprite.timer = GameCore.fixedToInt(GameCore.fixedDivide((BAR_MAX_A << 1), difficulty));
        } else {
            sprite.timer--;
        }
        int speedStep = GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.intToFixed(6), difficulty));
        int fromX = sprite.targetX;
        int toX = sprite.targetY;
        int fromY = sprite.originX;
        int toY = sprite.originY;
        int t = sprite.radius;
        // Zeroing the timer here, after this frame's decrement, makes the first volley fire on the
        // next call.
        if (frameCounter == sprite.spawnFrame + 1) {
            t = 1000;
            toY = GameCore.intToFixed(30);
            int half = (GameCore.intToFixed(TileMap.layerColumns[TileMap.selectedIndex] * TileMap.tileWidth) >> 1);
            toX = half >> 1;
            topBarValue = health;
            topBarLast = health;
            topBarGoal = health;
            topBarMax = health;
            sprite.timer = 0;
        }
        if (t == 1000) {
            int width = TileMap.layerColumns[TileMap.selectedIndex] * TileMap.tileWidth;
            fromX = toX;
            fromY = toY;
            toX = GameCore.intToFixed(Math.abs(random.nextInt() % 172) + (width - 172 >> 1));
            toY = random.nextInt() % GameCore.intToFixed(60);
            if (toY < 0) {
                toY = -toY;
            }
            t = 0;
        }
        topBarGoal = sprite.health;
        sprite.x = (toX - fromX) * t / 1000 + fromX;
        int yBase = (toY - fromY) * t / 1000 + fromY;
        // Unlike interpolate, no 10-unit lift is subtracted.
        sprite.y = originY + GameCore.intToFixed(192) - yBase;
        t += speedStep;
        if (t > 1000) {
            t = 1000;
        }
        sprite.targetX = fromX;
        sprite.targetY = toX;
        sprite.originX = fromY;
        sprite.originY = toY;
        sprite.radius = t;
    }

    /**
     * Glides like interpolate but keeps its waypoints in the shared statics. Once health falls to
     * 500 or below, it drops minions that come more often as health falls.
     */
    public static final void updateSwarm(Sprite sprite, int health) {
        int speedStep = GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.intToFixed(4), difficulty));
        if (frameCounter == sprite.spawnFrame + 1) {
            swarmProgress = 1000;
            swarmToY = 0;
            swarmToX = GameCore.intToFixed(TileMap.layerColumns[TileMap.selectedIndex] * TileMap.tileWidth) >> 1;
            topBarValue = health;
            topBarLast = health;
            topBarGoal = health;
            topBarMax = health;
        }

        if (swarmProgress == 1000) {
            int width = TileMap.layerColumns[TileMap.selectedIndex] * TileMap.tileWidth;
            swarmFromX = swarmToX;
            swarmFromY = swarmToY;
            // X is chosen inside the central 192-unit band and then converted.
            swarmToX = Math.abs(random.nextInt() % 192);
            swarmToX += (width - 192 >> 1);
            swarmToX = GameCore.intToFixed(swarmToX);
            // This Y offset is a raw signed value in -2047..2047 with no sign stripping. It is
            // added rather than subtracted below, so the sprite bobs both above and below its
            // baseline.
            swarmToY = random.nextInt() % 2048;
            swarmProgress = 0;
        }
        sprite.x = (swarmToX - swarmFromX) * swarmProgress / 1000 + swarmFromX;
        int yBase = (swarmToY - swarmFromY) * swarmProgress / 1000 + swarmFromY;
        sprite.y = originY + GameCore.intToFixed(192) + yBase;
        swarmProgress += speedStep;
        if (swarmProgress > 1000) {
            swarmProgress = 1000;
        }
        topBarGoal = sprite.health;
        if (sprite.health > 500) {
            return;
        }
        int interval;
        // Health above 400 spawns every 30th frame, above 300 every 20th, above 200 every 15th,
        // and otherwise every 9th. For example, health 350 spawns every 20 frames.
        if (sprite.health > 400) {
            interval = 30;
        } else if (sprite.health > 300) {
            interval = 20;
        } else if (sprite.health > 200) {
            interval = 15;
        } else {
            interval = 9;
        }
        if ((frameCounter % interval) == 0) {
            int spawnX = GameCore.fixedToInt(sprite.x);
            int spawnY = GameCore.fixedToInt(sprite.y);
            // The X offset ranges from -20 to 19 and the Y offset from -30 to 9 around the swarm's
            // whole-unit position.
            Sprite spawned = Sprite.spawn((short) 42, spawnX + (Math.abs(random.nextInt() % 40) - 20), spawnY + (Math.abs(random.nextInt() % 40) - 30), Effects.layers[5], (short) 3,
                sprite.ownerId);
            spawned.setEffectPoints(0, (short) 136, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
        }
    }

    /**
     * While health equals interval nothing spawns and the cooldown is held at 0. Once health
     * differs, the first minion appears on the next call. noiseX and noiseY must be non-zero for
     * the modulo.
     */
    public static final void updateSpawner(Sprite sprite, int interval, int noiseX, int noiseY) {
        if (sprite.health == interval) {
            sprite.cooldown = 0;
            return;
        }
        if (sprite.cooldown == 0) {
            int typeIndex;
            if (sprite.type == 79) {
                typeIndex = 3;
            } else {
                typeIndex = 5;
            }
            int spawnX = GameCore.fixedToInt(sprite.x);
            int spawnY = GameCore.fixedToInt(sprite.y);
            // The offset runs from -(n/2) to n-1-(n/2) for each noise width n. A typeId of 79
            // picks sprite id slot 3, and any other type picks slot 5.
            Sprite spawned = Sprite.spawn((short) 42, spawnX + (Math.abs(random.nextInt() % noiseX) - (noiseX >> 1)), spawnY + (Math.abs(random.nextInt() % noiseY) - (noiseY >> 1)),
                Effects.layers[typeIndex], (short) 3, sprite.ownerId);
            spawned.setEffectPoints(0, (short) 136, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
            // The cooldown scales with health relative to interval, plus 0..4 frames of
            // randomness. For example, interval 100 and health 60 give 30 to 34 frames.
            sprite.cooldown = sprite.health * 50 / interval;
            sprite.cooldown += Math.abs(random.nextInt() % 5);
        } else {
            sprite.cooldown--;
        }
    }

    /**
     * Stores the target that updateTarget resolves on later frames. x and y are whole units,
     * converted when read.
     */
    public static final void setTarget(byte targetType, short sprite, int x, int y) {
        targetKind = targetType;
        targetSpriteId = sprite;
        targetPointX = x;
        targetPointY = y;
    }

    /**
     * Resolves the stored target into coordinates and, for update 0, runs aiming and movement.
     * targetKind 0 or a missing target sprite skips the whole update. A point target leaves tType
     * at 0, so updateFlee uses its small stop radius.
     */
    public static final void updateTarget(Sprite sprite, int update) {
        short tType = 0;
        int ty = 0;
        int tx = 0;
        switch (targetKind) {
        case 0:
            return;
        case 1: {
            Sprite target = Sprite.findById(targetSpriteId);
            if (target == null) {
                return;
            }
            tx = target.x;
            ty = target.y;
            tType = target.type;
            break;
        }
        case 2:
            tx = GameCore.intToFixed(targetPointX);
            ty = GameCore.intToFixed(targetPointY);
            break;
        }
        switch (update) {
        case 0:
            updateAim(sprite, tx, ty, tType);
            break;
        }
    }

    /**
     * Fires when the reload frame has passed and the target lies inside the cone, then hands
     * movement to the sprite's state. The cone is 40 degrees for behaviours 0 to 2, which shoot
     * along their heading, and 180 otherwise.
     */
    public static final void updateAim(Sprite sprite, int targetX, int targetY, short targetType) {
        short targetAngle = (short) GameCore.atan2Degrees(targetX - sprite.x, targetY - sprite.y);
        int dAngle = Math.abs((short) targetAngle - sprite.heading);
        if (dAngle > 180) {
            dAngle = 360 - dAngle;
        }
        int cone;
        if (sprite.behavior == 0 || sprite.behavior == 1 || sprite.behavior == 2) {
            cone = 40;
        } else {
            cone = 180;
        }
        if ((frameCounter >= sprite.timer) && (dAngle < cone)) {
            shootAt(sprite, targetX, targetY, sprite.behavior, sprite.behaviorArg);
            // Here sprite.timer holds an absolute frame number, the earliest next shot. It is the
            // current frame plus the cooldown divided by difficulty, unlike updateShooter's
            // countdown use of the same field.
            sprite.timer = frameCounter + GameCore.fixedToInt(GameCore.fixedDivide(sprite.cooldown, difficulty));
        }

        switch (sprite.aiState) {
        case 0:
            updateFlee(sprite, targetX, targetY, targetType);
            break;
        case 1:
            updateChase(sprite, targetX, targetY);
            break;
        }
    }

    /**
     * Steers back toward the home point (originX, originY) at the fixed MODE speeds. Here radius
     * is a leash size, not interpolation progress.
     */
    public static final void updateChase(Sprite sprite, int targetX, int targetY) {
        int deltaX = sprite.originX - sprite.x;
        int deltaY = sprite.originY - sprite.y;
        sprite.targetAngle = GameCore.intToFixed((short) GameCore.atan2Degrees(deltaX, deltaY));
        sprite.turnSpeed = MODE_THREE;
        sprite.targetSpeed = MODE_ONE;
        sprite.accel = MODE_TWO;
        int margin = sprite.radius * 4 / 5;
        // If the target comes back within a box of 4/5 radius around home, the sprite returns to
        // state 0.
        if ((targetX > sprite.originX - margin && targetX < sprite.originX + margin) && (targetY > sprite.originY - margin && targetY < sprite.originY + margin)) {
            sprite.aiState = 0;
        }
        int baseX = GameCore.fixedToInt(deltaX);
        int baseY = GameCore.fixedToInt(deltaY);
        int distSq = baseX * baseX + baseY * baseY;
        int radiusFix = GameCore.fixedToInt(sprite.radius);
        int circleThreshold = radiusFix * 2 / 5;
        // Checked after the state 0 test, so when the sprite is within 2/5 radius of home and flag
        // 4 is clear, state 2 wins.
        if ((distSq < circleThreshold * circleThreshold) && (sprite.state & 4) == 0) {
            sprite.aiState = 2;
        }
    }

    /**
     * Steers at the target and scales speed by squared distance, stopping when close. Leaving the
     * leash box around home switches to state 1.
     */
    public static final void updateFlee(Sprite sprite, int targetX, int targetY, short targetType) {
        int baseX = targetX - sprite.x;
        int baseY = targetY - sprite.y;
        short targetAngle = (short) GameCore.atan2Degrees(baseX, baseY);
        sprite.targetAngle = GameCore.intToFixed(targetAngle);
        int diff = targetAngle - GameCore.fixedToInt(sprite.angle);
        if (diff < 0) {
            diff = -diff;
        }
        if (diff > 180) {
            diff = 360 - diff;
        }
        // Within 25 degrees the sprite keeps its current facing, avoiding small course
        // corrections.
        if (diff < 25) {
            sprite.targetAngle = sprite.angle;
        }
        sprite.turnSpeed = sprite.defaultMode;
        sprite.targetSpeed = sprite.defaultSpeed;
        sprite.accel = GameCore.intToFixed(1);
        int fromX = GameCore.fixedToInt(baseX);
        int fromY = GameCore.fixedToInt(baseY);
        int distSq = fromX * fromX + fromY * fromY;
        // Clamping at 5000 makes the factor below at most 1. For example, a target 50 units away
        // gives 2500, which is half of defaultSpeed.
        if (distSq > 5000) {
            distSq = 5000;
        }
        int circleRadius;
        if ((targetKind != 1 || targetType != 53)) {
            circleRadius = 500;
        } else {
            // A sprite target with typeId 53 widens the stop zone from about 22 units (500
            // squared) to about 59 units (3500 squared).
            circleRadius = 3500;
        }
        if (distSq < circleRadius) {
            distSq = 0;
        }
        sprite.targetSpeed = sprite.targetSpeed * distSq / 5000;
        if (targetX < sprite.originX - sprite.radius || targetX > sprite.originX + sprite.radius || targetY < sprite.originY - sprite.radius || targetY > sprite.originY + sprite.radius) {
            sprite.aiState = 1;
        }
    }

    // -- firing ------------------------------------------------------------------------------------------------

    public static final void shootAt(Sprite sprite, int targetX, int targetY, byte state, int speedFixed) {
        int angle = 0;
        int type = -1;
        switch (state) {
        case 0:
        case 1:
        case 2:
            angle = sprite.heading;
            type = 0;
            break;
        case 3:
            type = 1;
            break;
        case 7:
        case 8:
        case 9:
            angle = (short) GameCore.atan2Degrees(targetX - sprite.x, targetY - sprite.y);
            type = 0;
            break;
        // sprite.targetX is reused as a rotating angle that steps 40 degrees per shot and wraps at
        // 360: 0, 40, ... 320, 0.
        case 10:
            sprite.targetX += 40;
            sprite.targetX %= 360;
            angle = sprite.targetX;
            type = 1;
            break;
        case 11:
            angle = sprite.heading;
            break;
        }
        switch (type) {
        case 0:
            if (effectCount >= 8) {
                return;
            }
            break;
        case 1:
            if (projectileCount >= 9) {
                return;
            }
            break;
        }
        int sourceHeading;
        int modifier;
        // With this state bit set, the shooter's heading and modifier 24 are passed along with
        // every projectile; otherwise both are 0.
        if ((stateFlags & 2097152) != 0) {
            sourceHeading = sprite.heading;
            modifier = 24;
        } else {
            modifier = 0;
            sourceHeading = 0;
        }
        dispatchShot(state, angle, sprite, sourceHeading, speedFixed, modifier, type);
    }

    /**
     * Same flow as shootAt, but aimed variants target the player and each variant carries its own
     * fixed speed. Variant 3 leaves the angle at 0, because shootRing picks its own.
     */
    public static final void shoot(Sprite sprite, int varient) {
        int angle = 0;
        int speedFixed = 0;
        int type = -1;
        switch (varient) {
        case 0:
        case 1:
        case 2:
            angle = 180;
            speedFixed = GameCore.intToFixed(3);
            type = 0;
            break;
        case 3:
            type = 1;
            speedFixed = GameCore.intToFixed(2);
            break;
        case 4:
        case 5:
        case 6:
            angle = 180;
            speedFixed = GameCore.intToFixed(2);
            type = 0;
            break;
        case 7:
        case 8:
        case 9:
            angle = (short) GameCore.atan2Degrees(player.x - sprite.x, player.y - sprite.y);
            speedFixed = GameCore.parseFixedDecimal(25, 1);
            type = 0;
            break;
        case 10:
            sprite.targetX += 40;
            sprite.targetX %= 360;
            angle = sprite.targetX;
            type = 1;
            break;
        case 11:
            angle = 180;
            speedFixed = GameCore.intToFixed(3);
            break;
        }
        switch (type) {
        case 0:
            if (effectCount >= 8) {
                return;
            }
            break;
        case 1:
            if (projectileCount >= 9) {
                return;
            }
            break;
        }
        int sourceHeading;
        int modifier;
        if ((stateFlags & 2097152) != 0) {
            sourceHeading = sprite.heading;
            modifier = 24;
        } else {
            modifier = 0;
            sourceHeading = 0;
        }
        dispatchShot(varient, angle, sprite, sourceHeading, speedFixed, modifier, type);
    }

    /**
     * Variants are grouped by pattern: 0/4/7 fire a single shot, 1/5/8 a pair, 2/6/9 a triple and
     * 3 a ring. Variant 10 fires a single shot at speed 2 with no heading or modifier. Variant 11
     * fires only while sprite flag 4 is set, using its angle as the source heading.
     */
    public static final void dispatchShot(int varient, int angle, Sprite sprite, int sourceHeading, int speedFixed, int modifier, int type) {
        switch (varient) {
        case 0:
        case 4:
        case 7:
            spawnProjectile(27, 127, sprite.x, sprite.y, angle, sourceHeading, speedFixed, modifier, type);
            break;
        case 1:
        case 5:
        case 8:
            shootSpread(angle, sprite.x, sprite.y, sourceHeading, speedFixed, modifier, type);
            break;
        case 2:
        case 6:
        case 9:
            shootTriple(angle, sprite.x, sprite.y, sourceHeading, speedFixed, modifier, type);
            break;
        case 3:
            shootRing(sprite.x, sprite.y, speedFixed, type);
            break;
        case 10:
            spawnProjectile(27, 127, sprite.x, sprite.y, angle, 0, GameCore.intToFixed(2), 0, type);
            break;
        case 11:
            if ((sprite.state & 4) != 0) {
                spawnProjectile(87, 188, sprite.x, sprite.y, angle, angle, GameCore.intToFixed(3), 0, type);
            }
            break;
        }
    }

    /**
     * Spawns nine shots 40 degrees apart from a random start. For example, a start of 350 gives
     * 350, 30, 70 and so on. Heading and modifier are always 0 here.
     */
    public static final void shootRing(int sx, int sy, int speedFixed, int type) {
        int angle = Math.abs(random.nextInt() % 360);
        for (int i = 0; i < 9; i++) {
            spawnProjectile(27, 127, sx, sy, angle, 0, speedFixed, 0, type);
            angle += 40;
            if (angle >= 360) {
                angle -= 360;
            }
        }
    }

    /**
     * Fires two shots 7 degrees either side of the aim, with no centre shot. For example, angle 3
     * gives 356 and 10. The single ±360 wrap needs an input angle in 0..359.
     */
    public static final void shootSpread(int angle, int sx, int sy, int sourceHeading, int speedFixed, int modifier, int type) {
        int left = angle - 7;
        if (left < 0) {
            left += 360;
        }
        spawnProjectile(27, 127, sx, sy, left, sourceHeading, speedFixed, modifier, type);
        int right = angle + 7;
        if (right >= 360) {
            right -= 360;
        }
        spawnProjectile(27, 127, sx, sy, right, sourceHeading, speedFixed, modifier, type);
    }

    /**
     * Fires a centre shot plus two shots 10 degrees either side. For example, 355 gives 355, 345
     * and 5, with the same 0..359 input requirement as shootSpread.
     */
    public static final void shootTriple(int angle, int sx, int sy, int sourceHeading, int speedFixed, int modifier, int type) {
        spawnProjectile(27, 127, sx, sy, angle, sourceHeading, speedFixed, modifier, type);
        int left = angle - 10;
        if (left < 0) {
            left += 360;
        }
        spawnProjectile(27, 127, sx, sy, left, sourceHeading, speedFixed, modifier, type);
        int right = angle + 10;
        if (right >= 360) {
            right -= 360;
        }
        spawnProjectile(27, 127, sx, sy, right, sourceHeading, speedFixed, modifier, type);
    }}
