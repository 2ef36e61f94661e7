/*
 * Runs the whole game from one static class. runLoop is a frame loop: it reads input, dispatches
 * on the state field to a screen handler, throttles the frame, and then eases timeScale so that
 * movement per frame follows the measured frame rate. Each screen handler steps through substate
 * values, mostly fade in, accept keys, animate and fade out, and leaves through setState, which
 * also resets substate, render mode, music and the stripe effect. drawScreen is the matching
 * render side, chosen by screenId and called from GameView. During play the player, camera, HUD
 * bars, message box, pause panel, pickups and enemy behaviour live in shared static fields that
 * sprite callbacks read and write every frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there are no instances. The menu handlers, play logic, HUD drawing
 * and sprite callbacks all share the same fields, and each depends on the order in which runLoop,
 * updateGame and drawScreen touch them within a frame.
 */
public final class GameEngine {
    // Pairs of (key, value), searched by lookupPair.
    public static final short[] lookupPairs = {0, 3, 4, 24, 13, 5, 17, 40, 20, 72, 26, 40, 29, 128, 35, 128, 40, 8, 37,
            24, 42, 128, 44, 256, 8, 24, 11, 72, 46, 25, 51, 3, 54, 5, 49, 24, 33, 128, 57, 24, 63, 25, 67, 3, 70, 3,
            73, 72, 76, 24, 78, 1032, 80, 5, 82, 40, 85, 128, 87, 256, 97, 1, 100, 77, 104, 3};
    /**
     * Current stage number. isBonusStage treats 16 and 17 as bonus stages. The value indexes
     * MathUtil.objectiveDone and the per-stage text runs that start at 150, 168, 199 and 218, so
     * it must stay within the range those tables cover.
     */
    public static int stageId;
    /**
     * Round within the current stage. runNextRound increments it, and stage select, name entry and
     * runRetry reset it to 0. Stage 11 plays a timed round 0 and shows a boss bar in later rounds,
     * and buildPauseText switches text for stage 11 round 1.
     */
    public static int stageRound;
    /**
     * Value drawn at the top right of the HUD and passed to MathUtil.submitScore by
     * runGameOver. A new run sets it to 0 and runRetry restores it from retryScore.
     */
    public static int score;
    /**
     * Only read here, by runRetry, which copies it back into score so a restart keeps the
     * value saved for the attempt.
     */
    public static int retryScore;
    /**
     * A new run starts at 3. startPlayerDeath takes one away per death and starts the end sequence
     * at 0, a life pickup adds one, and drawHud shows the lives counter whenever the value
     * changes.
     */
    public static int lives;
    /**
     * Per-stage counter whose meaning depends on stageId. Quota stages count kills down through
     * countKill. Collection and survival stages set it to 1 or 0 as a completion mark. Boss stages
     * use 1 to play one message on the first hit. recordObjective and buildPauseText read it.
     */
    public static int countdown;
    /**
     * Start of the stage clock in ms. Everywhere in this class the remaining time is computed as
     * stageTimeLimit - (now - sessionStart - pausedFor - totalPaused), so time spent paused does
     * not count.
     */
    public static long sessionStart;
    /**
     * Time limit in ms set by initStage, between 90000 and 180000 for timed stages. With 120000 as
     * the limit, 50000 ms gone and 10000 ms paused, 80000 ms remain.
     */
    public static long stageTimeLimit;
    /**
     * While true, playerLoop turns off both canMove and canAct every frame, whatever else happened
     * that frame.
     */
    public static boolean paused;
    /**
     * Bullets fired by the player, counted per bullet in a volley, and the hits against them.
     * drawStageResults turns them into an accuracy percentage and shows 100 when nothing was fired.
     */
    public static short shotsFired;
    public static short shotsHit;
    /**
     * countEnemy raises kills for the listed enemy types, so kills is the denominator of the kill
     * percentage on the results screen; killsDone is the numerator.
     */
    public static short kills;
    public static short killsDone;
    /**
     * Live enemy bullets per slot: spawnBullet adds one and releaseSlot removes one. fireAt and
     * fireDown refuse new shots at 8 in slot 0 (smallCount) and 9 in slot 1 (mediumCount), and
     * turrets and spinners stop at 10 in slot 2 (largeCount). initStage clears all three.
     */
    public static int mediumCount;
    public static int smallCount;
    public static int largeCount;
    /**
     * Per-frame movement multiplier. Most speeds are multiplied by it and most frame counts are
     * divided by it, so one setting keeps the game's pace steady. runLoop moves it one frameStep
     * per frame toward frameTarget * 30 / capped fps.
     */
    public static int timeScale = MathUtil.toFixedDecimal(1, 0);
    /**
     * Amount by which GameView.inset opens or closes per frame, before timeScale, during screen
     * fades between 120 and 0. Fades therefore take about 120 / 6 = 20 frames.
     */
    public static final int fadeStep = MathUtil.toFixed(6);
    /**
     * Scroll speed of long texts per frame, before timeScale. The results, briefing, menu and
     * pause panel texts all use it.
     */
    public static final int slideStep = MathUtil.toFixed(4);
    /**
     * Stage-select card speed for the first press. Each repeated press adds dragStep, up to six
     * times, so the card moves faster while a key is held.
     */
    public static final int dragStart = MathUtil.toFixed(25);
    public static final int dragStep = MathUtil.toFixed(5);
    /**
     * Number of frames, when timeScale is one unit, that the name-entry ring takes to turn by one
     * letter. orbitStep divides a letter arc by spinRange / timeScale.
     */
    public static final int spinRange = MathUtil.toFixedDecimal(49, 1);
    /**
     * Amount letterTimer gains each frame of a letter's flight. Starting from 1 and gaining 15 per
     * frame, it reaches 100 on the seventh frame.
     */
    public static final int letterStep = MathUtil.toFixed(15);
    /**
     * Speed of the pause panel row label. runPanelKeys gives it a sign by direction and
     * runPanelSlide applies it.
     */
    public static final int sliderStep = MathUtil.toFixed(25);
    public static final int scoreSlideStep = MathUtil.toFixed(10);
    /**
     * Speed of the main menu page title during a page change, given a sign by setMenuSlide.
     */
    public static final int titleSlideStep = MathUtil.toFixed(10);
    /**
     * Percent of full size that the pause panel grows or shrinks per frame, before timeScale, so
     * opening at 20 per frame takes five frames.
     */
    public static final int panelStep = MathUtil.toFixed(20);
    /**
     * Index 0 to 4 of the pause panel row shown between the arrows. Rows wrap in runPanelKeys and
     * decide the action of key 0x10.
     */
    public static int sliderRow;
    /**
     * sliderX is the label's x inside the panel, resting at 96. sliderVel is its signed speed.
     * sliderTarget is the row being switched to, or -1 when no switch is running.
     */
    public static int sliderX;
    public static int sliderVel;
    public static int sliderTarget;
    /**
     * Pause panel size as a percent from 0 to 100. drawPausePanel scales width, height and
     * position by it, and runPanelClose resumes play once it falls below 0.
     */
    public static int panelProgress;
    /**
     * Cleared only by state 16, which ends the while loop in runLoop.
     */
    private static boolean running;
    /**
     * Loading progress compared with shadeMax. drawScreen turns the pair into a target shade of 85
     * to 255, and runLoading waits for shade to reach 255.
     */
    public static int fadeValue;
    /**
     * Current red intensity of the loading screen bar. It chases its target by 25 per draw.
     */
    public static int shade;
    public static int shadeMax;
    /**
     * Per-slot state for drawBouncer: position in toFixed units, and a flag that drawBouncer reads
     * and writes as moving backwards. Slot 0 uses the A pair and slot 1 the B pair.
     */
    public static int positionA;
    public static int positionB;
    public static boolean backwardA = false;
    public static boolean backwardB = false;
    /**
     * Title of the current stage, built from text 31 for stage 0, text 32 plus a number for bonus
     * stages, and text 30 plus stageId otherwise. The loading screen and the pause panel show it.
     */
    public static String stageTitle;
    /**
     * Pause panel body built by buildPauseText each time the panel opens, so counters shown in it
     * are current as of that moment.
     */
    public static String objectiveText;
    /**
     * Index into the runLoop switch. Only setState changes it, and when it does it also resets
     * substate to 0.
     */
    public static int state;
    /**
     * Step within the current state's handler. Handlers often fall through from the set-up case
     * into the next one, so the first frame both sets up and draws.
     */
    public static int substate;
    /**
     * Selects what drawScreen renders. It can differ from state, so a state may keep showing an
     * earlier screen, such as retry from the pause panel.
     */
    public static int screenId;
    /**
     * State before the last change. Stage select reads it to offer a way back only when entered
     * from the main menu (5) or the briefing (8).
     */
    public static int prevState = 0;
    /**
     * Bit set shared with sprite code. checkPlayerEvents consumes the pickup bits 2, 8, 0x10,
     * 0x20, 0x40, 0x2000, 0x400000, 0x800000 and 0x1000000. Stage goals set 0x100 and 0x8000,
     * collection stages use 0x200, and initStage sets 0x200000 for bonus stages.
     */
    public static int playerFlags;
    /**
     * One bit per pickup kind. Once a bit is set, that pickup's message is not shown again; this
     * class never clears these bits.
     */
    public static int eventFlags;
    /**
     * Play sub-mode read by updateGame: 0 running, 1 pause panel open, 2 panel closing, 3 and 4
     * frozen while a message shows, 5 freeze ending.
     */
    public static int pauseState;
    public static boolean autoPause;
    /**
     * Frames left before autoPause is raised. At 0 the pause panel opens by itself on the next
     * updateGame.
     */
    public static byte autoPauseDelay;
    /**
     * textBottom is the y below the last line of the objective text, as drawn. textY is that
     * text's top, starting at 138; runPanelKeys only lets it scroll up while textBottom is below
     * 298.
     */
    public static int textBottom;
    public static int textY;
    /**
     * Total ms of finished pauses. pausedFor holds the length of the pause still running, and
     * pauseStart marks its start. Stage time subtracts both.
     */
    public static long totalPaused;
    public static long pausedFor;
    public static long pauseStart;
    /**
     * True when the briefing came from stage select. It enables the back key on the briefing, and
     * a new stage reached from the results screen clears it.
     */
    public static boolean fromStageSelect;
    private static GameView gameView;
    public static Random rng;
    /**
     * Frame number, advanced by throttleFrame only while pauseState is 0. Blinking, spawn timing,
     * rock intervals and hit tracking use it, so they all stop during pauses.
     */
    public static int frameCounter;
    /**
     * 360 degrees in toFixed units, used to keep ship headings within one turn.
     */
    public static int fullTurn = MathUtil.toFixed(360);
    /**
     * Desired timeScale at 30 fps. setState resets it to one unit for every non-play state.
     */
    public static int frameTarget;
    /**
     * Frames per second measured over the last ten frames. runLoop clamps it to 15 to 60 before
     * using it.
     */
    private static short fps;
    public static long lastFrameTime;
    public static long now;
    public static long frameDelta;
    public static Sprite player;
    public static byte effectId;
    public static Image menuBackground = null;
    public static Image splashImage;
    /**
     * Time in ms at which a logo or the end-of-run screen moves on. It is compared with
     * lastFrameTime.
     */
    public static long deadline;
    /**
     * Set during frames in which a scroll key moved a text. The arrow drawers turn the matching
     * arrow white while the flag is set.
     */
    public static boolean decreaseHeld;
    public static boolean increaseHeld;
    public static boolean cheatUnlocked = false;
    /**
     * Ring of the last ten frame stamps used by throttleFrame. frameIndex is the next slot to
     * write, which is also the oldest entry.
     */
    public static long[] frameTimes;
    public static int frameIndex = 0;
    /**
     * Stage shown on the stage-select card, from 0 to MathUtil.unlockedStage. Confirming copies it
     * into stageId.
     */
    public static int cardStage;
    /**
     * Stage the card is sliding toward, or -1 once the card has switched and is settling back to
     * the centre.
     */
    public static int targetStage;
    /**
     * Signed card speed in pixels per frame. A positive value slides toward earlier stages, and
     * drawStageSelect lights the matching arrow.
     */
    public static int slideDelta;
    public static int slideX;
    /**
     * Repeated slide presses, capped at 6. It is cleared when both direction keys are released.
     */
    public static int slideCount;
    /**
     * Top of the results text and the y below its last line. Together they limit scrolling to the
     * 50 to 265 window.
     */
    public static int listY;
    public static int listBottom;
    public static boolean unlockedBonus;
    public static int introY;
    public static int introBottom;
    public static String introText;
    /**
     * Letter at the top of the name-entry ring. letterOffset is the ring's rotation in toFixed
     * degrees, which returns to 0 after each letter step.
     */
    public static char selectedLetter;
    public static int letterOffset;
    public static StringBuffer nameBuffer;
    public static char letterChosen;
    /**
     * Progress from 0 to 100 of the letter flying into the name. 0 means no letter is in flight,
     * and letterChosen holds the letter that is flying.
     */
    public static int letterTimer;
    /**
     * Text ids of the six main menu page titles, indexed by menuIndex.
     */
    public static short[] menuTextIds = {3, 4, 5, 6, 7, 8};
    /**
     * Current main menu page, 0 to 5. nextMenuIndex is the page being switched to, or -1 when no
     * switch is running.
     */
    public static int menuIndex;
    public static int nextMenuIndex;
    public static int listScroll;
    public static int optionIndex;
    public static int scrollX;
    public static int menuOffsetX;
    public static int menuSlide;
    public static int listEnd;
    /**
     * Key bits that must be pressed in order on the main menu. unlockCheatIndex counts how many
     * have matched so far.
     */
    private static final int[] unlockCheat = {2, 1, 1, 4, 1, 2};
    private static int unlockCheatIndex;
    private static final int[] skipCheat = {1, 2, 2, 8, 2, 1};
    private static int skipCheatIndex;
    /**
     * Brightness cap, gap and width used to derive stripeStep. stripeStep works out as 150 / 24 *
     * (1 + 1) = 6 * 2 = 12 because of integer division.
     */
    private static int stripeMax = 150;
    private static int stripeGap = 1;
    private static int stripeWidth = 24;
    private static int stripeStep = stripeMax / stripeWidth * (stripeGap + 1);
    public static boolean stripesOn = true;
    private static int stripeOffsetX = 0;
    private static int stripeTimer = 0;
    /**
     * Frames the flash stripes stay on after a restart. restartStripes sets 32, overriding the 24 set
     * here.
     */
    private static int stripeInterval = 24;
    /**
     * Whether drawFlashBars draws and times the stripes. drawScreen clears it while the pause
     * panel is open, so the stripe timer does not run then.
     */
    private static boolean stripeDirty = true;
    public static int markerAngle;
    public static int downArrowAngle;
    public static int upArrowAngle;
    /**
     * Compass arrow shown only when both flags are set. trackNearest makes findNearestTarget
     * choose the compass target each frame.
     */
    public static boolean compassEnabled;
    public static boolean counterVisible;
    public static boolean trackNearest;
    /**
     * Source rectangle of the target-counter icon inside hudSprite, set per stage by initStage.
     */
    public static int counterIconX;
    public static int counterIconY;
    public static int counterIconW;
    public static int counterIconH;
    /**
     * World position, in toFixed units, that the compass points to.
     */
    public static int targetX;
    public static int targetY;
    public static boolean compassHasTarget;
    public static boolean timerVisible;
    public static boolean bossBarVisible;
    public static Image hudSprite;
    /**
     * Health bar slide state: phase 0 hidden, 1 sliding in, 2 shown, 3 sliding out. healthBarY is
     * its y, healthBarTimer counts down the time shown, healthBarValue is the value drawn and
     * healthBarStep is its falling speed.
     */
    public static int healthBarPhase;
    public static int healthBarY;
    public static int healthBarTimer;
    public static int healthBarValue;
    public static int healthBarStep;
    public static int lastHealth;
    /**
     * Same phases as the health bar. bossBarX slides horizontally, and bossHealthMax scales the
     * fill.
     */
    public static int bossBarPhase;
    public static int bossBarX;
    public static int bossBarTimer;
    public static int bossBarValue;
    public static int bossBarStep;
    public static int bossHealth;
    public static int lastBossHealth;
    public static int bossHealthMax;
    public static int livesPhase;
    public static int livesY;
    public static int livesTimer;
    public static int livesShown;
    public static int lastLives;
    /**
     * Frames after the lives counter slides in before livesShown takes the new value, so the old
     * number is seen first.
     */
    public static int livesDelay;
    public static int messageId;
    /**
     * Priority of the message on screen. Lower numbers are more important, and only a strictly
     * lower number displaces it.
     */
    public static int messagePriority;
    /**
     * Message box state: 0 idle, 1 waiting out its delay, 2 opening, 3 holding then scrolling, 4
     * holding, 5 closing.
     */
    public static int messageState;
    public static int queuedMessageId;
    public static int queuedPriority;
    /**
     * Values staged for the next playEvent only. The message* fields belong to the message on
     * screen, and the queued* fields to the one waiting to replace it.
     */
    public static String pendingPrefix;
    public static String messagePrefix;
    public static String queuedPrefix;
    public static int pendingDelay;
    public static int messageDelay;
    public static int queuedDelay;
    public static boolean pendingFreeze;
    public static boolean messageFreeze;
    public static boolean queuedFreeze;
    /**
     * Box height in toFixed units, from 0 to 20. messageTextEnd is the x where the text last
     * ended, and messageTimer counts hold frames.
     */
    private static int messageHeight;
    private static int messageTextEnd;
    private static int messageTimer;
    private static int messageScrollX;
    /**
     * Id whose skip key was held, or -1. Any value other than -1 makes updateMessage close the
     * box.
     */
    private static int skippedMessage;
    private static final int messageScrollStep = MathUtil.toFixed(2);
    private static final int messageOpenStep = MathUtil.toFixed(2);
    private static final int messageCloseStep = MathUtil.toFixed(4);
    /**
     * Hold time before and after text scrolling, divided by timeScale when used.
     */
    private static final int messageHoldTime = MathUtil.toFixed(20);
    public static final int walkSpeed = MathUtil.toFixed(3);
    public static final int climbSpeed = MathUtil.toFixed(2);
    public static final int walkerFireDelay = MathUtil.toFixed(14);
    public static final int walkerFireDelayMin = MathUtil.toFixed(8);
    public static final int walkerFireDelayStep = MathUtil.toFixedDecimal(15, 1);
    public static final int shipFireDelay = MathUtil.toFixed(10);
    public static final int shipFireDelayMin = MathUtil.toFixed(7);
    public static final int shipFireDelayStep = MathUtil.toFixedDecimal(15, 1);
    public static final int baseBulletSpeed = MathUtil.toFixed(7);
    public static final int baseBulletSpeedMax = MathUtil.toFixed(11);
    public static final int baseBulletSpeedStep = MathUtil.toFixedDecimal(15, 1);
    public static final int shieldTime = MathUtil.toFixed(200);
    public static final int shieldGrow = MathUtil.toFixed(15);
    public static final int shieldShrink = MathUtil.toFixed(3);
    /**
     * Boost length in frames before division by timeScale.
     */
    public static int boostTime = MathUtil.toFixed(40);
    public static int cameraX;
    public static int cameraY;
    /**
     * Bits toggled by key 0x10. Automatic fire runs while fireBit is set in it.
     */
    public static int fireToggle;
    public static int fireTimer;
    /**
     * Reload time, before timeScale, between automatic shots. resetStage sets the start value,
     * minimum and pickup step by control mode.
     */
    public static int fireDelay;
    public static int fireDelayMin;
    public static int fireDelayStep;
    public static int bulletSpeed;
    public static int bulletSpeedMax;
    public static int bulletSpeedStep;
    /**
     * Control scheme: 0 and 2 are the vertical scroller, and 1 is free flight. Mode 2 allows only
     * sideways movement.
     */
    public static byte controlMode;
    /**
     * Vertical scroll per frame in walker modes. applyStageEvent 2 lowers it by 5 percent.
     */
    public static int scrollSpeed;
    /**
     * Camera x that walker modes drift back to: the map centre minus half of the 192-pixel view,
     * in toFixed units.
     */
    public static int cameraCenterX;
    /**
     * Smoothed ship speed that follows sprite.speed by speedSmoothing per frame. It only sets how far
     * the camera looks ahead.
     */
    public static int shipSpeed;
    /**
     * Sideways lean, 0 to 8, with 4 as level. The drawn frame is half of it.
     */
    public static int tiltFrame;
    /**
     * Player life phase: 0 alive, 1 respawning, 2 counting down to the end screen.
     */
    public static int lifeState;
    public static int respawnTimer;
    public static int invulnerableTimer;
    public static int gameOverTimer;
    public static int shieldTimer;
    public static int shieldSize;
    /**
     * Player weapon, 0 to 2. fireShot fires 1, 2 or 3 bullets per volley to match.
     */
    public static int weaponLevel;
    public static int bombs;
    public static int specialShots;
    public static int boosts;
    public static int boostTimer;
    public static boolean canAct;
    public static boolean canMove;
    public static final int boostAccel = MathUtil.toFixedDecimal(5, 1);
    public static final int boostMaxSpeed = MathUtil.toFixed(6);
    /**
     * Bit of fireToggle that means automatic fire is on.
     */
    public static int fireBit = 1;
    public static final int turnSpeed = MathUtil.toFixed(10);
    public static final int accel = MathUtil.toFixed(1);
    public static final int decel = MathUtil.toFixed(1);
    public static final int cruiseSpeed = MathUtil.toFixedDecimal(30, 1);
    public static final int reverseSpeed = MathUtil.toFixedDecimal(30, 1);
    public static final int lookAhead = MathUtil.toFixed(20);
    public static final int speedSmoothing = MathUtil.toFixedDecimal(1, 1);
    /**
     * Spread in pixels for spawnBurst puffs. Both values are used as modulo divisors, so they must
     * be non-zero before spawnBurst runs.
     */
    public static int burstWidth;
    public static int burstHeight;
    /**
     * Wave enemies currently counted as alive by spawnWave.
     */
    private static int waveCount;
    private static boolean dropsEnabled;
    /**
     * Cumulative roll thresholds, out of 1000, built by loadDrops and checked in order by
     * dropItem. A limit of 0 means that kind never drops.
     */
    private static int bombDropLimit;
    private static int shieldDropLimit;
    private static int lifeDropLimit;
    private static int healthDropLimit;
    private static int spreadDropLimit;
    private static int tripleDropLimit;
    private static int speedDropLimit;
    private static int rateDropLimit;
    private static int boostDropLimit;
    /**
     * Sprite ids of the random targets. targetAlive runs parallel to it, and currentTarget is the
     * highlighted id or -1.
     */
    public static int[] targetIds = {4, 5, 6, 7, 8};
    public static boolean[] targetAlive;
    /**
     * Random target phase: 0 choose a delay, 1 count down, 2 wait for the kill, 3 final delay.
     * targetTimer counts frames for phases 1 and 3.
     */
    public static int targetPhase;
    public static int targetTimer;
    public static int currentTarget;
    public static final int minTargetDelay = MathUtil.toFixed(100);
    public static final int maxTargetDelay = MathUtil.toFixed(300);
    public static final int finalDelay = MathUtil.toFixed(100);
    /**
     * Frames between falling rocks in updateTimer. Mode 0 of updateTimer must set it first because
     * it is a modulo divisor.
     */
    private static int rockInterval;
    private static int bossWarningLevel;
    private static int lastHitFrame;
    private static boolean bonusDropped;
    public static int ringShade = 128;
    public static boolean ringBrightening = false;
    /**
     * Read in pairs by drawPulseRing: entry frame * 2 gives the horizontal half size and the next
     * entry the vertical one, so it holds 16 frames.
     */
    private static byte[] shieldSizes = {20, 25, 19, 24, 18, 22, 16, 21, 15, 20, 16, 19, 18, 17, 19, 16, 20, 15, 21, 16,
            23, 18, 24, 19, 25, 20, 24, 21, 22, 23, 21, 24};
    public static int cloudSize = 0;
    public static boolean cloudShrinking = false;
    /**
     * Object ids looked up on the map by loadLevelTargets for the collection stages set up in
     * initStage.
     */
    private static int[] stageSetA = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    private static int[] stageSetB = {2, 3, 4, 5, 6};
    private static int[] stageSetC = {20, 21, 22, 23, 24, 25, 26, 27};
    /**
     * Per level group: world positions of each target, whether each is taken, the group size and
     * count taken, the spawn ids, and the sprite type that identifies the group.
     */
    public static int[][] levelBlockX;
    public static int[][] levelBlockY;
    public static boolean[][] blockUsed;
    public static int[] levelSize;
    public static int[] levelKilled;
    public static short[] levelIds;
    public static int[][] levelSpawns;
    /**
     * Ring of the frame numbers of the last ten hits, with write index hitHead, oldest index
     * hitTail, total hits and current rapid-hit streak.
     */
    public static int[] hitFrames;
    public static int hitHead;
    public static int hitTail;
    public static int hitCount;
    public static int rapidHits;
    /**
     * Four groups of four sprite ids, with one mask per group holding a bit for each id still
     * alive. eventHead is the group slot written next.
     */
    private static short[] eventKeys;
    private static byte[] eventMasks;
    private static int eventHead;
    /**
     * Path of the diving boss: start and end points and progress from 0 to 1000. Being static, it
     * serves a single such boss.
     */
    private static int sweepTargetX;
    private static int sweepStartX;
    private static int sweepTargetY;
    private static int sweepStartY;
    private static int sweepProgress;
    /**
     * Shared aim set by setAim: the target sprite id, a point in pixels, and a mode of 0
     * none, 1 sprite or 2 point.
     */
    private static short aimTargetId;
    private static int aimX;
    private static int aimY;
    private static byte aimMode;
    public static final int retreatSpeed = MathUtil.toFixed(2);
    public static final int retreatAccel = MathUtil.toFixedDecimal(5, 2);
    public static final int retreatTurnRate = MathUtil.toFixed(2);

    /**
     * Owns the game thread until state 16. Each pass reads input unless in state 0 or while
     * GameView is inactive, runs one handler for the current state, and paces the frame with
     * throttleFrame. It then moves timeScale one step toward its target. On exit it clears
     * GameView.ready and calls MathUtil.shutdown.
     */
    public static void runLoop() {
        // The largest change allowed in timeScale per frame, so a sudden frame rate drop is
        // absorbed over several frames rather than in one jump.
        int frameStep = MathUtil.toFixedDecimal(1, 0);
        frameTimes = new long[10];
        rng = new Random();
        frameCounter = 0;
        running = true;
        pauseState = 0;
        autoPause = false;
        gameView = BSG.screen;
        // Starting in state 0 makes the first pass run runLoading(0), which loads resources before
        // any other screen appears.
        setState(0, 0, false);
        lastFrameTime = System.currentTimeMillis();
        while (running) {
            // Input is not read in state 0, whose handler blocks while resources load and uses no
            // keys.
            if (GameView.active && state != 0) {
                updateInput();
            }
            switch (state) {
                case 0:
                case 14:
                    runLoading(state);
                    break;
                case 1:
                    showLogo("universalLogo.png", 3000, 2, 2);
                    break;
                case 2:
                    showLogo("infusioLogo.png", 3000, 3, 3);
                    break;
                case 3:
                    showLogo("dmLogo.png", 2000, 4, 4);
                    break;
                case 4:
                    runSoundPrompt();
                    break;
                case 5:
                    runMainMenu();
                    break;
                case 6:
                    runNameEntry();
                    break;
                case 7:
                    runStageSelect();
                    break;
                case 8:
                    runStageIntro();
                    break;
                case 9:
                    runStageResults();
                    break;
                case 10:
                    // When play runs while another screen is still selected and nothing is paused,
                    // the game screen is selected again and the flash stripes restart.
                    if (pauseState == 0 && screenId != 10) {
                        setState(10, 10, false);
                        restartStripes();
                    }
                    // Both the game step and rendering are skipped while GameView is inactive, so
                    // the world freezes without a change to pauseState.
                    if (GameView.active) {
                        updateGame();
                        gameView.render();
                    }
                    break;
                case 11:
                    runGameOver();
                    break;
                case 12:
                    runRetry();
                    break;
                case 13:
                    showLogo("universalLogo.png", 3000, 16, 14);
                    break;
                case 15:
                    runNextRound();
                    break;
                case 16:
                    running = false;
                    break;
                default:
                    break;
            }
            // Pacing comes before the timeScale update so the update uses the rate measured
            // through this frame.
            throttleFrame();
            short fpsCap;
            // Clamping fps to 15 to 60 keeps the target between half and twice frameTarget. A
            // measured 20 fps gives 30 / 20, a target 1.5 times frameTarget.
            if ((fpsCap = fps) > 60) {
                fpsCap = 60;
            }
            if (fpsCap < 15) {
                fpsCap = 15;
            }
            // Scale game speed so that movement stays tied to a 30 fps baseline
            int frameRatio = MathUtil.div(MathUtil.toFixed(30), MathUtil.toFixed(fpsCap));
            int target = MathUtil.mul(frameTarget, frameRatio);
            if (timeScale < target) {
                timeScale += frameStep;
                if (timeScale > target) {
                    timeScale = target;
                }
                // continue skips the decrease below, so in one pass timeScale either rises toward
                // the target or falls toward it, never both.
                continue;
            }
            timeScale -= frameStep;
            if (timeScale < target) {
                timeScale = target;
            }
        }
        GameView.ready = false;
        MathUtil.shutdown();
    }

    /**
     * Measures the frame rate and paces the loop. The stamp about to be overwritten is ten frames
     * old, so fps is ten frames times 1000 ms over the elapsed time; 400 ms for ten frames gives
     * 25. Frames shorter than 16 ms are padded by sleeping, and frameCounter advances only while
     * pauseState is 0.
     */
    private static void throttleFrame() {
        now = System.currentTimeMillis();
        // A zero stamp means the ring has not filled yet, so fps keeps its old value during the
        // first ten frames.
        if (frameTimes[frameIndex] != 0L) {
            fps = (short) (10000 / (int) (now - frameTimes[frameIndex]));
        }
        frameDelta = (int) (now - lastFrameTime);
        long stamp;
        // A frame longer than 66 ms is recorded as the previous stamp plus 66 ms instead of the
        // real time. One long stall therefore adds at most 66 ms to the ten-frame window.
        if (frameDelta > 66L) {
            int previous;
            if ((previous = frameIndex - 1) < 0) {
                previous = 9;
            }
            if (frameTimes[previous] != 0L) {
                stamp = frameTimes[previous] + 66L;
            } else {
                stamp = now;
            }
        } else {
            stamp = now;
        }
        frameTimes[frameIndex++] = stamp;
        if (frameIndex == 10) {
            frameIndex = 0;
        }
        // Sleeping tops every frame up to 16 ms, which caps the loop at roughly 60 passes per
        // second; longer frames only yield.
        if (frameDelta < 16L) {
            try {
                Thread.currentThread();
                Thread.sleep(16L - frameDelta);
            } catch (Exception ignored) {}
        } else {
            Thread.yield();
        }
        if (pauseState == 0) {
            frameCounter++;
        }
        // Taken after the sleep, so the next frameDelta measures only the work of the next pass.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Blocking loader for state 0, which loads all resources, and state 14, which loads one stage
     * round. It starts the GameView runnable on a high-priority thread to animate the loading
     * screen, loads on this thread, and waits for the shade to reach 255. It then sets the next
     * state and waits for the render thread to end before collecting garbage.
     */
    private static void runLoading(int loadingState) {
        if (loadingState == 0) {
            // Only the first loading screen initialises MathUtil resources. A stage load relies on
            // them already being in place.
            MathUtil.initResources();
        }
        // -1 keeps state and screen and only sets GameView.ready, which lets the render thread
        // draw. The same call also stops music and restarts the stripes.
        setState(-1, -1, true);
        fadeValue = 0;
        // shade starts at 85, the base that drawScreen adds to its target, so the bar begins dim
        // and brightens as loading goes on.
        shade = 85;
        switch (loadingState) {
            case 0:
                // shadeMax is the fadeValue at which the target reaches 255: 12 * 170 / 12 + 85 =
                // 255 here, and 255 * 170 / 255 + 85 = 255 for a stage load.
                shadeMax = 12;
                break;
            case 14:
                shadeMax = 255;
                if (stageId == 0) {
                    stageTitle = MathUtil.texts[31];
                    break;
                }
                if (isBonusStage(stageId)) {
                    // Bonus stages are numbered from 1, so stage 16 is titled with 1 and stage 17
                    // with 2.
                    stageTitle = new StringBuffer().append(MathUtil.texts[32]).append(stageId - 15).toString();
                    break;
                }
                stageTitle = new StringBuffer().append(MathUtil.texts[30]).append(stageId).toString();
                break;
            default:
                break;
        }
        // The render thread runs while the loading below blocks this thread, so the loading screen
        // keeps animating.
        Thread thread;
        (thread = new Thread(gameView)).setPriority(10);
        thread.start();
        switch (loadingState) {
            case 0:
                MathUtil.loadResources();
                break;
            case 14:
                MathUtil.loadStage(stageId, stageRound);
                break;
            default:
                break;
        }
        // Wait until the render thread has finished the fade
        while (shade < 255) {
            shade = shade;
        }
        restartStripes();
        switch (loadingState) {
            case 0:
                setState(1, 1, false);
                break;
            case 14:
                setState(10, 10, false);
                break;
            default:
                break;
        }
        // Clearing running lets the render thread's loop end. The wait that follows makes sure the
        // thread has stopped before System.gc and before this thread draws again.
        gameView.running = false;
        while (thread.isAlive()) {}
        System.gc();
    }

    /**
     * Shows the named image for duration ms, then calls setState with nextState and nextScreen.
     * Substate 0 loads the image and sets the deadline, then falls through to 1 so the first frame
     * is drawn at once. The deadline is checked against lastFrameTime, which throttleFrame
     * refreshes every pass.
     */
    private static void showLogo(String imageName, int duration, int nextState, int nextScreen) {
        switch (substate) {
            case 0:
                {
                    byte[] data;
                    splashImage = Image.createImage(data = MathUtil.readResource(imageName), 0, data.length);
                    deadline = System.currentTimeMillis() + duration;
                    setState(-1, -1, true);
                    // State 13 is the exit path chosen from the main menu; it starts music 0 while
                    // its logo shows.
                    if (state == 13) {
                        MathUtil.playMusic(0, 0, MathUtil.toFixed(1));
                    }
                    substate = 1;
                }
            case 1:
                gameView.render();
                if (lastFrameTime > deadline) {
                    setState(nextState, nextScreen, false);
                    // Dropping the image after the switch lets the collector free it before the
                    // next screen loads its own data.
                    splashImage = null;
                    System.gc();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sound prompt screen, state 4. It draws the menu background with two choices and waits for
     * key bit 0x40, which turns sound on, or 0x80, which turns it off. It then saves the choice
     * and moves to the main menu.
     */
    private static void runSoundPrompt() {
        if (menuBackground == null) {
            byte[] data;
            // Loaded only when absent. runMainMenu reuses the same image and releases it once its
            // own state has been left.
            menuBackground = Image.createImage(data = MathUtil.readResource("menuScreen.png"), 0, data.length);
        }
        setState(-1, -1, true);
        gameView.render();
        boolean chosen = false;
        if ((GameView.justPressed & 0x40) != 0) {
            MathUtil.soundOn = true;
            chosen = true;
        }
        if ((GameView.justPressed & 0x80) != 0) {
            MathUtil.soundOn = false;
            chosen = true;
        }
        if (chosen) {
            MathUtil.saveSettings();
            setState(5, 5, false);
            menuBackground = null;
        }
    }

    /**
     * Stage select, state 7. Substate 0 sets up, 1 fades in by shrinking GameView.inset from 120
     * to 0, 2 reads keys, 3 slides the stage card, 4 fades out and starts the chosen stage, and 5
     * returns to the main menu. cardStage holds the stage on the card, from 0 to
     * MathUtil.unlockedStage.
     */
    private static void runStageSelect() {
        switch (substate) {
            case 0:
                cardStage = MathUtil.unlockedStage;
                targetStage = -1;
                slideX = 120;
                slideCount = 0;
                setState(-1, -1, true);
                substate = 1;
                GameView.inset = 120;
                // Music starts after setState, because setState stops music for every screen
                // except 5.
                MathUtil.playMusic(0, 0, MathUtil.toFixed(1));
            case 1:
                gameView.render();
                // With an inset step of 6 pixels per frame, the 120-pixel fade takes 20 frames.
                // The clamp to 0 ends the fade exactly.
                GameView.inset -= MathUtil.fromFixed(MathUtil.mul(fadeStep, timeScale));
                if (GameView.inset < 0) {
                    GameView.inset = 0;
                    substate = 2;
                    return;
                }
                break;
            case 2:
                gameView.render();
                if ((GameView.pressedKeys & 4) != 0 && cardStage > 0) {
                    // Held keys repeat faster: each slide adds one to slideCount, capped at 6, so
                    // the card speed goes from dragStart up to dragStart + 6 * dragStep.
                    int extra = dragStep * slideCount;
                    targetStage = cardStage - 1;
                    slideDelta = MathUtil.fromFixed(MathUtil.mul(dragStart + extra, timeScale));
                    slideX = 120;
                    slideCount++;
                    if (slideCount > 6) {
                        slideCount = 6;
                    }
                    substate = 3;
                }
                if ((GameView.pressedKeys & 8) != 0 && cardStage < MathUtil.unlockedStage) {
                    int extra = dragStep * slideCount;
                    targetStage = cardStage + 1;
                    slideDelta = -MathUtil.fromFixed(MathUtil.mul(dragStart + extra, timeScale));
                    slideX = 120;
                    slideCount++;
                    if (slideCount > 6) {
                        slideCount = 6;
                    }
                    substate = 3;
                }
                // Releasing both direction keys clears slideCount, so the next press starts again
                // at the base speed.
                if ((GameView.pressedKeys & 0xc) == 0) {
                    slideCount = 0;
                }
                if ((GameView.justPressed & 0x10) != 0) {
                    substate = 4;
                }
                // The way back exists only when this screen came from the main menu or the
                // briefing, matching the hint drawn by drawStageSelect.
                if ((GameView.justPressed & 0x40) != 0 && (prevState == 5 || prevState == 8)) {
                    substate = 5;
                    return;
                }
                break;
            case 3:
                gameView.render();
                // While targetStage is set, the old card leaves the screen. Once it passes 340 or
                // -100, cardStage takes the new stage and the card reappears at the opposite edge; the
                // branches below then bring it back to x 120.
                if (targetStage != -1) {
                    slideX += slideDelta;
                    if (slideX <= 340 && slideX >= -100) {
                        break;
                    }
                    cardStage = targetStage;
                    targetStage = -1;
                    if (slideDelta > 0) {
                        slideX = -100;
                        return;
                    }
                    slideX = 340;
                    return;
                }
                // A card entering from the left with a positive slideDelta stops at 120, after
                // which keys are read again.
                if (slideX < 120) {
                    slideX += slideDelta;
                    if (slideX >= 120) {
                        slideX = 120;
                        substate = 2;
                        slideDelta = 0;
                        return;
                    }
                    break;
                }
                // A card entering from the right with a negative slideDelta is clamped when it
                // passes below 120.
                slideX += slideDelta;
                if (slideX < 120) {
                    slideX = 120;
                    substate = 2;
                    menuSlide = 0;
                    return;
                }
                break;
            case 4:
                GameView.inset += MathUtil.fromFixed(MathUtil.mul(fadeStep, timeScale));
                if (GameView.inset > 120) {
                    GameView.inset = 120;
                }
                gameView.render();
                // The new run is set up only once the fade has fully closed: three lives and
                // score 0, starting at cardStage. fromStageSelect lets the briefing offer a way
                // back.
                if (GameView.inset == 120) {
                    System.gc();
                    stageId = cardStage;
                    stageRound = 0;
                    lives = 3;
                    score = 0;
                    fromStageSelect = true;
                    setState(8, 8, false);
                    GameView.inset = 0;
                    return;
                }
                break;
            case 5:
                System.gc();
                setState(5, 5, false);
                break;
            default:
                break;
        }
    }

    /**
     * Results screen, state 9, shown after a stage ends. Substate 0 releases the stage and records
     * the objective, unlocks and save; then come the usual fade in, scrolling text and fade out.
     * Afterwards it goes to the main menu after stage 17, to the next briefing if that stage is
     * unlocked, or to stage select.
     */
    private static void runStageResults() {
        switch (substate) {
            case 0:
                {
                    MathUtil.releaseStage();
                    pauseState = 0;
                    // recordObjective reads countdown and playerFlags as the stage left them, so it
                    // must run before anything resets those values.
                    recordObjective();
                    MathUtil.completeStage(stageId);
                    // bonusAnnounced is saved, so the bonus notice appears only on the first
                    // results screen after unlockedStage passes 15.
                    if (!MathUtil.bonusAnnounced && MathUtil.unlockedStage > 15) {
                        MathUtil.bonusAnnounced = true;
                        unlockedBonus = true;
                    } else {
                        unlockedBonus = false;
                    }
                    MathUtil.saveSettings();
                    // listY starts at the clip top of 50. listBottom starts at 999 so scrolling is
                    // allowed until drawStageResults reports the real bottom.
                    listY = 50;
                    listBottom = 999;
                    setState(-1, -1, true);
                    substate = 1;
                    GameView.inset = 120;
                }
            case 1:
                gameView.render();
                GameView.inset -= MathUtil.fromFixed(MathUtil.mul(fadeStep, timeScale));
                if (GameView.inset < 0) {
                    GameView.inset = 0;
                    substate = 2;
                    return;
                }
                break;
            case 2:
                gameView.render();
                decreaseHeld = false;
                increaseHeld = false;
                // Scrolling up is allowed only while the text's bottom is below 265, the lower
                // edge of the 50 to 265 clip, so it stops once the last line is visible.
                if ((GameView.pressedKeys & 2) != 0 && listBottom > 265) {
                    listY -= MathUtil.fromFixed(MathUtil.mul(slideStep, timeScale));
                    decreaseHeld = true;
                }
                if ((GameView.pressedKeys & 1) != 0) {
                    listY += MathUtil.fromFixed(MathUtil.mul(slideStep, timeScale));
                    increaseHeld = true;
                }
                // The text cannot be pulled below its first position, so it never scrolls past its
                // first line.
                if (listY > 50) {
                    listY = 50;
                }
                if ((GameView.justPressed & 0x10) != 0) {
                    substate = 3;
                    return;
                }
                break;
            case 3:
                GameView.inset += MathUtil.fromFixed(MathUtil.mul(fadeStep, timeScale));
                if (GameView.inset > 120) {
                    GameView.inset = 120;
                }
                gameView.render();
                if (GameView.inset == 120) {
                    System.gc();
                    // Stage 17 is the last stage; the run returns to the main menu after it.
                    if (stageId == 17) {
                        setState(5, 5, false);
                    } else if (stageId + 1 <= MathUtil.unlockedStage) {
                        stageId++;
                        stageRound = 0;
                        fromStageSelect = false;
                        setState(8, 8, false);
                    } else {
                        setState(7, 7, false);
                    }
                    GameView.inset = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stage briefing, state 8. It builds introText from three text entries picked by stageId,
     * fades in and scrolls like the results screen. Key 0x10 moves to state 14, which loads the
     * stage through runLoading. Key 0x40 returns to stage select, but only when the briefing came
     * from there.
     */
    private static void runStageIntro() {
        switch (substate) {
            case 0:
                introY = 50;
                introBottom = 999;
                setState(-1, -1, true);
                substate = 1;
                GameView.inset = 120;
                // Texts 168 + stageId and 218 + stageId are per-stage entries joined by text 198,
                // the same joiner buildPauseText uses.
                introText = new StringBuffer().append(MathUtil.texts[168 + stageId]).append(MathUtil.texts[198])
                        .append(MathUtil.texts[218 + stageId]).toString();
            case 1:
                gameView.render();
                GameView.inset -= MathUtil.fromFixed(MathUtil.mul(fadeStep, timeScale));
                if (GameView.inset < 0) {
                    GameView.inset = 0;
                    substate = 2;
                    return;
                }
                break;
            case 2:
                gameView.render();
                decreaseHeld = false;
                increaseHeld = false;
                if ((GameView.pressedKeys & 2) != 0 && introBottom > 265) {
                    introY -= MathUtil.fromFixed(MathUtil.mul(slideStep, timeScale));
                    decreaseHeld = true;
                }
                if ((GameView.pressedKeys & 1) != 0) {
                    introY += MathUtil.fromFixed(MathUtil.mul(slideStep, timeScale));
                    increaseHeld = true;
                }
                if (introY > 50) {
                    introY = 50;
                }
                if ((GameView.justPressed & 0x10) != 0) {
                    substate = 3;
                }
                if (fromStageSelect && (GameView.justPressed & 0x40) != 0) {
                    substate = 4;
                    return;
                }
                break;
            case 3:
                // The text is released before loading so runLoading's garbage collection can
                // reclaim it.
                introText = null;
                System.gc();
                setState(14, 13, false);
                return;
            case 4:
                GameView.inset += MathUtil.fromFixed(MathUtil.mul(fadeStep, timeScale));
                if (GameView.inset > 120) {
                    GameView.inset = 120;
                }
                gameView.render();
                if (GameView.inset == 120) {
                    System.gc();
                    setState(7, 7, false);
                    GameView.inset = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * End-of-run screen, state 11. It releases the stage and submits score, choosing substate
     * 1 or 2 from the result; drawScreen shows an extra line only in substate 1. Two seconds later
     * it returns to the main menu.
     */
    private static void runGameOver() {
        switch (substate) {
            case 0:
                MathUtil.releaseStage();
                if (MathUtil.submitScore(score)) {
                    substate = 1;
                } else {
                    substate = 2;
                }
                // The box is drawn once before the wait, and case 0 falls through so the deadline
                // is checked in the same pass.
                gameView.render();
                deadline = System.currentTimeMillis() + 2000L;
            case 1:
            case 2:
                if (lastFrameTime > deadline) {
                    setState(5, 5, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restart chosen from the pause panel through state 12. score goes back to retryScore, the
     * round to 0, and the stage reloads through state 14.
     */
    private static void runRetry() {
        MathUtil.releaseStage();
        stageRound = 0;
        score = retryScore;
        restartStripes();
        setState(14, 13, false);
    }

    /**
     * Restarts the flash stripe effect in drawFlashBars: stripes on, drawn every frame, for up to
     * 32 frames. stripeTimer keeps its value.
     */
    public static void restartStripes() {
        stripeDirty = true;
        stripesOn = true;
        stripeInterval = 32;
    }

    /**
     * Moves to the next round of the same stage and reloads it through state 14.
     */
    private static void runNextRound() {
        MathUtil.releaseStage();
        stageRound++;
        setState(14, 13, false);
    }

    /**
     * Name entry, state 6. A ring of 26 letters turns with keys 4 and 8, key 0x10 sends the
     * selected letter into the name, and key 0x40 deletes a letter or leaves when the name is
     * empty. Key 0x80 accepts a non-empty name, saves it as the profile and starts a fresh run at
     * stage 0.
     */
    private static void runNameEntry() {
        int baseAngle = MathUtil.toFixed(0);
        int letterArc;
        // letterArc is one letter's share of the circle, 360 / 26. orbitStep equals letterArc *
        // timeScale / spinRange, so a step of one letter takes spinRange / timeScale frames.
        int orbitStep = MathUtil.div(letterArc = MathUtil.div(MathUtil.toFixed(360), MathUtil.toFixed(26)),
                MathUtil.div(spinRange, timeScale));
        switch (substate) {
            case 0:
                setState(-1, -1, true);
                substate = 1;
                letterOffset = baseAngle;
                selectedLetter = 'A';
                nameBuffer = new StringBuffer(6);
                GameView.inset = 120;
                MathUtil.playMusic(0, 0, MathUtil.toFixed(1));
            case 1:
                gameView.render();
                GameView.inset -= MathUtil.fromFixed(MathUtil.mul(fadeStep, timeScale));
                if (GameView.inset < 0) {
                    GameView.inset = 0;
                    substate = 2;
                }
                break;
            case 2:
                gameView.render();
                if ((GameView.pressedKeys & 4) != 0) {
                    substate = 3;
                }
                if ((GameView.pressedKeys & 8) != 0) {
                    substate = 4;
                }
                // A letter is taken only while the name is under six characters and no letter is
                // in flight. Letters are appended when their flight ends, so this keeps the name
                // at six characters at most.
                if ((GameView.justPressed & 0x10) != 0 && nameBuffer.length() < 6 && letterTimer == 0) {
                    letterChosen = selectedLetter;
                    letterTimer = 1;
                }
                if ((GameView.justPressed & 0x40) != 0) {
                    if (nameBuffer.length() > 0) {
                        nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                    } else {
                        substate = 6;
                    }
                }
                // Confirming is blocked during a flight so the letter still in the air is not
                // lost.
                if ((GameView.justPressed & 0x80) != 0 && nameBuffer.length() != 0 && letterTimer == 0) {
                    substate = 5;
                }
                break;
            case 3:
                gameView.render();
                // Holding key 4 advances letterOffset. When it passes one arc it snaps back to 0
                // and the previous letter becomes selected, wrapping from A to Z; the ring only
                // stops on a letter boundary.
                letterOffset += orbitStep;
                if (letterOffset > letterArc + baseAngle) {
                    letterOffset = baseAngle;
                    selectedLetter--;
                    if (selectedLetter < 'A') {
                        selectedLetter = 'Z';
                    }
                    if ((GameView.pressedKeys & 4) == 0) {
                        substate = 2;
                    }
                }
                break;
            case 4:
                gameView.render();
                // The mirror of case 3: the next letter is selected, wrapping from Z to A.
                letterOffset -= orbitStep;
                if (letterOffset < baseAngle - letterArc) {
                    letterOffset = baseAngle;
                    selectedLetter++;
                    if (selectedLetter > 'Z') {
                        selectedLetter = 'A';
                    }
                    if ((GameView.pressedKeys & 8) == 0) {
                        substate = 2;
                    }
                }
                break;
            case 5:
                GameView.inset += MathUtil.fromFixed(MathUtil.mul(fadeStep, timeScale));
                if (GameView.inset > 120) {
                    GameView.inset = 120;
                }
                gameView.render();
                if (GameView.inset == 120) {
                    System.gc();
                    GameView.inset = 0;
                    stageId = 0;
                    stageRound = 0;
                    lives = 3;
                    score = 0;
                    fromStageSelect = false;
                    setState(8, 8, false);
                    MathUtil.playerName = new String(nameBuffer);
                    MathUtil.hasProfile = true;
                    MathUtil.saveSettings();
                }
                break;
            case 6:
                System.gc();
                setState(5, 5, false);
                break;
            default:
                break;
        }
        // A chosen letter flies into the name field before it is appended
        if (letterTimer != 0) {
            // letterTimer runs from 1 to 100 while drawNameEntry moves the letter. Reaching 100
            // appends it and frees the slot for another letter.
            letterTimer += MathUtil.fromFixed(MathUtil.mul(letterStep, timeScale));
            if (letterTimer >= 100) {
                letterTimer = 0;
                nameBuffer.append(letterChosen);
            }
        }
    }

    /**
     * Main menu, state 5: a carousel of six pages indexed by menuIndex, plus two key sequences.
     * Substate 1 reads keys, 2 slides the page title, 3 is the exit question on page 5 and 4 is
     * the continue-or-restart question on page 0. Afterwards it draws, frees the background once
     * the state has changed, and restarts sound 0 if it has stopped.
     */
    private static void runMainMenu() {
        switch (substate) {
            case 0:
                if (menuBackground == null) {
                    byte[] data;
                    menuBackground = Image.createImage(data = MathUtil.readResource("menuScreen.png"), 0, data.length);
                }
                menuIndex = 0;
                nextMenuIndex = -1;
                menuOffsetX = 120;
                menuSlide = 0;
                optionIndex = 0;
                unlockCheatIndex = 0;
                setState(-1, -1, true);
                substate = 1;
            case 1:
                {
                    boolean cheatEntered = false;
                    // A sequence advances when the expected key bit is pressed, and any other key
                    // sends it back to the start. A press that includes the expected bit still
                    // counts even when other bits are pressed too.
                    int expectedKey = unlockCheat[unlockCheatIndex];
                    if ((GameView.justPressed & expectedKey) != 0) {
                        unlockCheatIndex++;
                        if (unlockCheatIndex == unlockCheat.length) {
                            cheatEntered = true;
                            unlockCheatIndex = 0;
                        }
                    } else {
                        int otherKeys = ~unlockCheat[unlockCheatIndex];
                        if ((GameView.justPressed & otherKeys) != 0) {
                            unlockCheatIndex = 0;
                        }
                    }
                    // Finishing unlockCheat unlocks up to stage 17, marks all 18 objectives done,
                    // opens the secret and final stages, stores a profile name and saves.
                    if (cheatEntered) {
                        MathUtil.unlockedStage = 17;
                        MathUtil.secretStageOpen = true;
                        MathUtil.finalStageOpen = true;
                        MathUtil.bonusAnnounced = true;
                        for (int stage = 0; stage < 18; stage++) {
                            MathUtil.objectiveDone[stage] = true;
                        }
                        MathUtil.playerName = new String("CHEAT");
                        MathUtil.hasProfile = true;
                        MathUtil.saveSettings();
                    }
                    // Finishing skipCheat sets cheatUnlocked, which lets key 0x40 during play
                    // jump straight to the results screen.
                    int skipKey = skipCheat[skipCheatIndex];
                    if ((GameView.justPressed & skipKey) != 0) {
                        skipCheatIndex++;
                        if (skipCheatIndex == skipCheat.length) {
                            cheatUnlocked = true;
                            skipCheatIndex = 0;
                        }
                    } else {
                        int otherKeys = ~skipCheat[skipCheatIndex];
                        if ((GameView.justPressed & otherKeys) != 0) {
                            skipCheatIndex = 0;
                        }
                    }
                    // Pages wrap: left from page 0 goes to page 5 and right from page 5 goes to
                    // page 0. The slide is positive for left and negative for right.
                    if ((GameView.pressedKeys & 4) != 0) {
                        nextMenuIndex = menuIndex - 1;
                        if (nextMenuIndex < 0) {
                            nextMenuIndex = 5;
                        }
                        setMenuSlide(1);
                        menuOffsetX = 120;
                        substate = 2;
                    }
                    if ((GameView.pressedKeys & 8) != 0) {
                        nextMenuIndex = menuIndex + 1;
                        if (nextMenuIndex > 5) {
                            nextMenuIndex = 0;
                        }
                        setMenuSlide(-1);
                        menuOffsetX = 120;
                        substate = 2;
                    }
                    switch (menuIndex) {
                        case 0:
                            // loadProfile runs first so hasProfile reflects saved data. Without a
                            // profile, name entry starts; otherwise substate 4 asks whether to
                            // continue or start again.
                            if ((GameView.justPressed & 0x10) != 0) {
                                MathUtil.loadProfile();
                                if (!MathUtil.hasProfile) {
                                    MathUtil.resetProfile();
                                    setState(6, 6, false);
                                    break;
                                }
                                substate = 4;
                            }
                            break;
                        case 1:
                        case 4:
                            increaseHeld = false;
                            decreaseHeld = false;
                            // Same rule as the stage texts, against drawMainMenu's 20 to 250 clip:
                            // scroll up while the end is below 250, and never go above 20.
                            if ((GameView.pressedKeys & 2) != 0 && listEnd > 250) {
                                listScroll -= MathUtil.fromFixed(MathUtil.mul(slideStep, timeScale));
                                decreaseHeld = true;
                            }
                            if ((GameView.pressedKeys & 1) != 0) {
                                listScroll += MathUtil.fromFixed(MathUtil.mul(slideStep, timeScale));
                                increaseHeld = true;
                            }
                            if (listScroll > 20) {
                                listScroll = 20;
                            }
                            break;
                        case 2:
                            // Slides the score table in from both sides. It falls from the 100 set
                            // on a page change to 0, and drawMainMenu offsets names and scores by
                            // it.
                            scrollX -= MathUtil.fromFixed(MathUtil.mul(scoreSlideStep, timeScale));
                            if (scrollX < 0) {
                                scrollX = 0;
                            }
                            break;
                        case 3:
                            if ((GameView.justPressed & 2) != 0) {
                                optionIndex++;
                            }
                            if ((GameView.justPressed & 1) != 0) {
                                optionIndex--;
                            }
                            if (optionIndex > 1) {
                                optionIndex = 1;
                            }
                            if (optionIndex < 0) {
                                optionIndex = 0;
                            }
                            if ((GameView.justPressed & 0x10) != 0) {
                                switch (optionIndex) {
                                    case 0:
                                        // Music stops before the toggle. Turning sound on loads
                                        // and plays sound 0 at once as a sample.
                                        MathUtil.stopMusic();
                                        if (MathUtil.soundOn) {
                                            MathUtil.soundOn = false;
                                            break;
                                        }
                                        MathUtil.soundOn = true;
                                        MathUtil.loadSound(0);
                                        MathUtil.playSound(0);
                                        break;
                                    case 1:
                                        if (MathUtil.vibrationOn) {
                                            MathUtil.vibrationOn = false;
                                            break;
                                        }
                                        MathUtil.vibrationOn = true;
                                        break;
                                    default:
                                        break;
                                }
                                MathUtil.saveSettings();
                            }
                            break;
                        case 5:
                            if ((GameView.justPressed & 0x10) != 0) {
                                substate = 3;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 2:
                // While a page is pending, the old title leaves the screen. After it crosses 0 or
                // 240 the page switches, the title restarts from the opposite edge, and the new
                // page's fields are reset.
                if (nextMenuIndex != -1) {
                    menuOffsetX += menuSlide;
                    if (menuOffsetX <= 240 && menuOffsetX >= 0) {
                        break;
                    }
                    menuIndex = nextMenuIndex;
                    nextMenuIndex = -1;
                    if (menuSlide > 0) {
                        setMenuSlide(1);
                        menuOffsetX = 0;
                    } else {
                        setMenuSlide(-1);
                        menuOffsetX = 240;
                    }
                    switch (menuIndex) {
                        case 0:
                            optionIndex = 0;
                            break;
                        case 1:
                        case 4:
                            listScroll = 20;
                            listEnd = 999;
                            break;
                        case 2:
                            scrollX = 100;
                            break;
                        case 3:
                            optionIndex = 0;
                            break;
                        case 5:
                            optionIndex = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // With no page pending, the new title returns to x 120, from the left when below
                // it and from the right otherwise, and then input resumes.
                if (menuOffsetX < 120) {
                    menuOffsetX += menuSlide;
                    if (menuOffsetX >= 120) {
                        menuOffsetX = 120;
                        substate = 1;
                        menuSlide = 0;
                    }
                    break;
                }
                menuOffsetX += menuSlide;
                if (menuOffsetX < 120) {
                    menuOffsetX = 120;
                    substate = 1;
                    menuSlide = 0;
                }
                break;
            case 3:
                if ((GameView.justPressed & 2) != 0) {
                    optionIndex++;
                }
                if ((GameView.justPressed & 1) != 0) {
                    optionIndex--;
                }
                if (optionIndex > 1) {
                    optionIndex = 1;
                }
                if (optionIndex < 0) {
                    optionIndex = 0;
                }
                if ((GameView.justPressed & 0x10) != 0) {
                    if (optionIndex == 0) {
                        substate = 1;
                        break;
                    }
                    // Option 1 leaves through state 13, which shows the closing logo and then sets
                    // state 16 to end runLoop.
                    setState(13, 12, false);
                }
                break;
            case 4:
                if ((GameView.justPressed & 2) != 0) {
                    optionIndex++;
                }
                if ((GameView.justPressed & 1) != 0) {
                    optionIndex--;
                }
                if ((GameView.justPressed & 0x40) != 0) {
                    substate = 1;
                }
                if (optionIndex > 1) {
                    optionIndex = 1;
                }
                if (optionIndex < 0) {
                    optionIndex = 0;
                }
                if ((GameView.justPressed & 0x10) != 0) {
                    // Option 1 discards the profile and opens name entry; option 0 continues
                    // through stage select.
                    if (optionIndex == 1) {
                        MathUtil.resetProfile();
                        setState(6, 6, false);
                        break;
                    }
                    setState(7, 7, false);
                }
                break;
            default:
                break;
        }
        gameView.render();
        // The background is dropped only when a branch above has left state 5. runSoundPrompt or
        // substate 0 loads it again when needed.
        if (state != 5) {
            menuBackground = null;
            System.gc();
        }
        if (!MathUtil.isPlaying(0)) {
            MathUtil.playSound(0);
        }
    }

    /**
     * Sets the title slide speed for the current timeScale. direction 1 moves the title right and
     * -1 moves it left.
     */
    private static void setMenuSlide(int direction) {
        menuSlide = MathUtil.fromFixed(MathUtil.mul(titleSlideStep, timeScale));
        menuSlide *= direction;
    }

    /**
     * Draws a small filled triangle as stacked lines, each two pixels longer or shorter than the
     * last. Shape 0 widens downward with its apex at the top, shape 1 narrows downward with its
     * apex at the bottom, shape 2 widens to the right with its apex on the left, and shape 3
     * narrows to the right with its apex on the right. size is the longest line, so size 8 gives
     * five lines.
     */
    private static void drawArrow(Graphics g, int shape, int size, int x, int y, int color) {
        int px = x;
        int py = y;
        g.setColor(color);
        switch (shape) {
            case 0:
                {
                    int lineY = y + 2;
                    for (int length = 0; length <= size; length += 2) {
                        g.drawLine(px, lineY, px + length, lineY);
                        px--;
                        lineY++;
                    }
                    return;
                }
            case 1:
                {
                    int lineX = x - (size >> 1);
                    int lineY = y - size;
                    for (int length = size; length >= 0; length -= 2) {
                        g.drawLine(lineX, lineY, lineX + length, lineY);
                        lineX++;
                        lineY++;
                    }
                    return;
                }
            case 2:
                {
                    int lineY = y + (size >> 1);
                    for (int length = 0; length <= size; length += 2) {
                        g.drawLine(px, lineY, px, lineY + length);
                        px++;
                        lineY--;
                    }
                    return;
                }
            case 3:
                for (int length = size; length >= 0; length -= 2) {
                    g.drawLine(px, py, px, py + length);
                    px++;
                    py++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Central state switch. -1 leaves state or screen unchanged. A real newState records prevState
     * and restarts substate at 0, and ready is always copied to GameView.ready. Each call stops
     * music unless the new screen is 5 and restarts the flash stripes, so a caller that wants
     * music must start it after calling this.
     */
    public static void setState(int newState, int newScreen, boolean ready) {
        if (newScreen != -1) {
            screenId = newScreen;
        }
        if (newState != -1) {
            prevState = state;
            state = newState;
            substate = 0;
        }
        GameView.ready = ready;
        // Every non-play state returns to the base frame target, so only play may keep a changed
        // frameTarget.
        if (newState != 10 && newState != -1) {
            frameTarget = MathUtil.toFixed(1);
        }
        switch (newScreen) {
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
                // Bit 1 of renderMode is set for menu and loading screens and cleared for play,
                // where the background also becomes black.
                GameView.renderMode |= 1;
                break;
            case 10:
                GameView.renderMode &= ~1;
                GameView.backgroundColor = 0;
                break;
            default:
                break;
        }
        if (newScreen != 5) {
            MathUtil.stopMusic();
        }
        restartStripes();
    }

    /**
     * Render entry point, chosen by screenId rather than state. Menu screens clear the full screen
     * and draw through their own methods. Screen 10 draws the world, HUD and message box, then
     * either the pause panel or the flash stripes.
     */
    public static void drawScreen(Graphics g) {
        switch (screenId) {
            case 0:
            case 13:
                {
                    GameView.clipFull(g);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    // The target shade rises from 85 at fadeValue 0 to 255 when fadeValue equals
                    // shadeMax. shade chases it by 25 per draw, and runLoading waits for that.
                    int targetShade = fadeValue * 170 / shadeMax + 85;
                    if (shade < targetShade) {
                        shade += 25;
                        if (shade > targetShade) {
                            shade = targetShade;
                        }
                    }
                    drawBouncer(g, shade, 0, 240, 0, 320, 10, 0);
                    MathUtil.font.drawString(g, MathUtil.texts[0], 120, 160, (byte) 1);
                    if (screenId == 13) {
                        MathUtil.font.drawWrapped(g, stageTitle, 120, 172, 0, 320, (byte) 1);
                    }
                    return;
                }
            case 1:
            case 2:
            case 3:
            case 12:
                {
                    GameView.clipFull(g);
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 240, 320);
                    if (screenId != 1 && screenId != 12) {
                        g.drawImage(splashImage, 120, 160, 3);
                        return;
                    }
                    // Screens 1 and 12 centre image and text as one block: the top is 160 minus
                    // half of the image height plus text height plus the 10-pixel gap.
                    int imageY = 160 - (splashImage.getHeight() + MathUtil.font.wrappedHeight(MathUtil.texts[2]) + 10 >> 1);
                    g.drawImage(splashImage, 120, imageY, 17);
                    MathUtil.font.drawWrapped(g, MathUtil.texts[2], 120, imageY + splashImage.getHeight() + 10, 0, 320,
                            (byte) 1);
                    return;
                }
            case 4:
                {
                    GameView.clipFull(g);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(menuBackground, 120, 256, 3);
                    MathUtil.font.drawString(g, MathUtil.texts[1], 120, 160, (byte) 1);
                    MathUtil.font.drawString(g, MathUtil.texts[34], 5, 308, (byte) 4);
                    MathUtil.font.drawString(g, MathUtil.texts[35], 235, 308, (byte) 2);
                    return;
                }
            case 5:
                drawMainMenu(g);
                return;
            case 6:
                drawNameEntry(g);
                return;
            case 7:
                drawStageSelect(g);
                return;
            case 8:
                drawStageIntro(g);
                return;
            case 9:
                drawStageResults(g);
                return;
            case 10:
                MathUtil.drawWorld(g);
                drawHud(g);
                drawStatus(g);
                if (pauseState == 1) {
                    drawPausePanel(g);
                    // While the panel is open, the stripes are neither drawn nor timed, so they do
                    // not run out behind it.
                    stripeDirty = false;
                    stripeTimer = 0;
                }
                // Closing the panel restarts the stripes, so they show again as play resumes.
                if (pauseState == 2) {
                    restartStripes();
                }
                if (stripesOn && !GameView.transitioning) {
                    drawFlashBars(g);
                    return;
                }
                break;
            case 11:
                {
                    GameView.clipFull(g);
                    g.setColor(0);
                    g.fillRoundRect(60, 140, 120, 50, 10, 10);
                    g.setColor(0xffffff);
                    g.drawRoundRect(60, 140, 120, 50, 10, 10);
                    // Substate 1 is the outcome where submitScore returned true, and only it shows
                    // the second text.
                    if (substate == 1) {
                        MathUtil.font.drawString(g, MathUtil.texts[38], 120, 145, (byte) 1);
                        MathUtil.font.drawWrapped(g, MathUtil.texts[39], 120, 165, 0, 320, (byte) 1);
                        return;
                    }
                    MathUtil.font.drawString(g, MathUtil.texts[38], 120, 160, (byte) 1);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Draws a 24-pixel grey ramp at each screen edge, brightening and then darkening. With a
     * stripeStep of 12, the outer twelve columns step 0, 12, up to 132 and the inner twelve go
     * from 144 back to 12. The clip is shifted by the graphics translation so the stripes stay on
     * the screen edges.
     */
    public static void drawFlashBars(Graphics g) {
        int level = 0;
        if (stripeDirty) {
            stripeOffsetX = g.getTranslateX();
            g.setClip(0 - stripeOffsetX, 0, 240, 320);
            int column;
            for (column = 0; column < stripeWidth / 2; column++) {
                g.setColor(level, level, level);
                g.drawLine(column - stripeOffsetX, 0, column - stripeOffsetX, 320);
                g.drawLine(240 - stripeWidth + (column - stripeOffsetX), 0, 240 - stripeWidth + (column - stripeOffsetX),
                        320);
                if ((level += stripeStep) > stripeMax) {
                    level = stripeMax;
                }
            }
            for (int inner = column; inner < column + stripeWidth / 2; inner++) {
                g.setColor(level, level, level);
                g.drawLine(inner - stripeOffsetX, 0, inner - stripeOffsetX, 320);
                g.drawLine(240 - stripeWidth + (inner - stripeOffsetX), 0, 240 - stripeWidth + (inner - stripeOffsetX),
                        320);
                if ((level -= stripeStep) < 0) {
                    level = 0;
                }
            }
            // After stripeInterval frames the stripes turn off until restartStripes turns them back on.
            if (stripeTimer > stripeInterval) {
                if (stripesOn) {
                    stripesOn = false;
                }
                stripeTimer = 0;
                return;
            }
            stripeTimer++;
        }
    }

    /**
     * Draws a red glow bar, height pixels tall, bouncing across x between minX and maxX. The
     * 2-pixel centre is flanked by nine bands at intensity * (10 - band) / 10, so 255 gives 229
     * down to 25. Slot 0 and slot 1 keep separate positions and directions.
     */
    private static void drawBouncer(Graphics g, int intensity, int minX, int maxX, int y, int height, int speed,
            int slot) {
        int min = MathUtil.toFixed(minX);
        int max = MathUtil.toFixed(maxX);
        // step is speed pixels per frame times timeScale, in the same toFixed units as the stored
        // position.
        int step = MathUtil.mul(MathUtil.toFixed(speed), timeScale);
        boolean backwards;
        int position;
        switch (slot) {
            case 0:
                backwards = backwardA;
                position = positionA;
                break;
            default:
                backwards = backwardB;
                position = positionB;
                break;
        }
        // A stored position outside this call's range, left by a call with other bounds, is
        // clamped and its direction reset before drawing.
        if (position < min) {
            position = min;
            backwards = false;
        }
        if (position > max) {
            position = max;
            backwards = true;
        }
        int centre = MathUtil.fromFixed(position);
        g.setColor(intensity, 0, 0);
        g.fillRect(centre, y, 2, height);
        for (int band = 1; band < 10; band++) {
            g.setColor(intensity * (10 - band) / 10, 0, 0);
            g.fillRect(centre - band * 2, y, 2, height);
            g.fillRect(centre + band * 2, y, 2, height);
        }
        int next;
        // The direction flips once the next position reaches an end, so the bar turns back on the
        // following frame.
        if (!backwards) {
            if ((next = position + step) >= max) {
                backwards = true;
            }
        } else if ((next = position - step) <= min) {
            backwards = false;
        }
        // Slots other than 0 and 1 read slot 1's state but store nothing back.
        switch (slot) {
            case 0:
                backwardA = backwards;
                positionA = next;
                return;
            case 1:
                backwardB = backwards;
                positionB = next;
                break;
            default:
                break;
        }
    }

    /**
     * Draws two short red bars either side of x that move in and out by up to 4 pixels with
     * sin(markerAngle), marking a selected item. Each call advances markerAngle by 10 degrees
     * times timeScale, so two calls in one frame double the speed.
     */
    private static void drawMarkerPair(Graphics g, int x, int halfWidth, int y) {
        int bob = MathUtil.fromFixed(MathUtil.mul(MathUtil.sin(markerAngle), MathUtil.toFixed(4)));
        markerAngle += MathUtil.fromFixed(MathUtil.mul(MathUtil.toFixed(10), timeScale));
        markerAngle %= 360;
        g.setColor(0xff0000);
        g.fillRect(x - halfWidth - 3 + bob, y + 2, 5, 2);
        g.fillRect(x + halfWidth - bob, y + 2, 5, 2);
    }

    /**
     * Draws arrow shape 1, apex at the bottom, bobbing with downArrowAngle. It is used under
     * scrolling text while more lies below.
     */
    private static void drawDownArrow(Graphics g, int x, int y, int color) {
        int bob = MathUtil.fromFixed(MathUtil.mul(MathUtil.sin(downArrowAngle), MathUtil.toFixed(4)));
        downArrowAngle += MathUtil.fromFixed(MathUtil.mul(MathUtil.toFixed(10), timeScale));
        downArrowAngle %= 360;
        drawArrow(g, 1, 8, x, y + bob, color);
    }

    /**
     * Draws arrow shape 0, apex at the top, bobbing with upArrowAngle. It is used above scrolling
     * text once it has moved from its start.
     */
    private static void drawUpArrow(Graphics g, int x, int y, int color) {
        int bob = MathUtil.fromFixed(MathUtil.mul(MathUtil.sin(upArrowAngle), MathUtil.toFixed(4)));
        upArrowAngle += MathUtil.fromFixed(MathUtil.mul(MathUtil.toFixed(10), timeScale));
        upArrowAngle %= 360;
        drawArrow(g, 0, 8, x, y + bob, color);
    }

    /**
     * Draws the pause panel growing out of the point 96,156 as panelProgress goes from 0 to 100;
     * at 50 it is 119 by 159 pixels with its left edge at 37. Inside are the stage title, the
     * objective text scrolling between y 138 and 298, and a row label that slides with sliderX
     * between two arrows.
     */
    private static void drawPausePanel(Graphics g) {
        int width = 238 * panelProgress / 100;
        int height = 318 * panelProgress / 100;
        int left = 96 - 119 * panelProgress / 100;
        int top = 156 - 159 * panelProgress / 100;
        GameView.clipFull(g);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GameView.clipPlayfield(g);
        g.setColor(0);
        g.fillRoundRect(left, top, width, height, 10, 10);
        g.setColor(0xffffff);
        g.drawRoundRect(left, top, width, height, 10, 10);
        // Drawing is clipped to the panel's interior so nothing spills out while the panel grows.
        g.setClip(left + 2, top + 2, width - 4, height - 4);
        MathUtil.font.drawWrapped(g, stageTitle, 96, 82, 0, 320, (byte) 1);
        g.clipRect(0, 138, 192, 160);
        // The returned y below the last line feeds runPanelKeys's scroll limit of 298.
        textBottom = MathUtil.font.drawWrapped(g, objectiveText, 96, textY, 128, 308, (byte) 1);
        g.setClip(left + 2, top + 2, width - 4, height - 4);
        if (textY != 138) {
            drawUpArrow(g, 96, 128, increaseHeld ? 0xffffff : 0xff0000);
        }
        if (textBottom > 298) {
            drawDownArrow(g, 96, 311, decreaseHeld ? 0xffffff : 0xff0000);
        }
        int leftColor;
        // An arrow turns white while the label is sliding in its direction.
        if (sliderVel > 0 && sliderTarget != -1) {
            leftColor = 0xffffff;
        } else {
            leftColor = 0xff0000;
        }
        drawArrow(g, 2, 6, 46, 106, leftColor);
        int rightColor;
        if (sliderVel < 0 && sliderTarget != -1) {
            rightColor = 0xffffff;
        } else {
            rightColor = 0xff0000;
        }
        drawArrow(g, 3, 6, 146, 106, rightColor);
        g.clipRect(51, 98, 90, 30);
        // Rows 0 to 4 match runPanelKeys: close the panel, retry, toggle sound, toggle vibration,
        // and quit to the menu. The sound and vibration rows show their current setting between
        // the bars.
        switch (sliderRow) {
            case 0:
                {
                    MathUtil.font.drawWrapped(g, MathUtil.texts[242], sliderX, 104, 0, 320, (byte) 1);
                    break;
                }
            case 1:
                {
                    MathUtil.font.drawWrapped(g, MathUtil.texts[36], sliderX, 104, 0, 320, (byte) 1);
                    break;
                }
            case 2:
                {
                    String title = MathUtil.texts[13];
                    String label;
                    if (MathUtil.soundOn) {
                        label = new StringBuffer().append(title).append("|").append(MathUtil.texts[11]).append("|")
                                .toString();
                    } else {
                        label = new StringBuffer().append(title).append("|").append(MathUtil.texts[12]).append("|")
                                .toString();
                    }
                    MathUtil.font.drawWrapped(g, label, sliderX, 104, 0, 320, (byte) 1);
                    drawMarkerPair(g, sliderX, 18, 119);
                    break;
                }
            case 3:
                {
                    String title = MathUtil.texts[14];
                    String label;
                    if (MathUtil.vibrationOn) {
                        label = new StringBuffer().append(title).append("|").append(MathUtil.texts[11]).append("|")
                                .toString();
                    } else {
                        label = new StringBuffer().append(title).append("|").append(MathUtil.texts[12]).append("|")
                                .toString();
                    }
                    MathUtil.font.drawWrapped(g, label, sliderX, 104, 0, 320, (byte) 1);
                    drawMarkerPair(g, sliderX, 18, 119);
                    break;
                }
            case 4:
                {
                    MathUtil.font.drawString(g, MathUtil.texts[37], sliderX, 104, (byte) 1);
                    break;
                }
            default:
                break;
        }
        GameView.clipPlayfield(g);
    }

    /**
     * Draws name entry over a blue gradient: the name so far at 160 with bars around it, and the
     * 26 letters on an ellipse of radii 67 and 63 around 120,160. The selected letter sits at
     * letterOffset, near angle 0, which puts it at x 120 and y 160 - 63 - 5 = 92, inside the box
     * at 116,91.
     */
    private static void drawNameEntry(Graphics g) {
        int radiusX = MathUtil.toFixed(67);
        int radiusY = MathUtil.toFixed(63);
        char letter = selectedLetter;
        int fullCircle = MathUtil.toFixed(360);
        int letterArc = MathUtil.div(MathUtil.toFixed(360), MathUtil.toFixed(26));
        GameView.clipFull(g);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GameView.clipVisible(g);
        drawGradient(g, 0, 0, 70, 0, 0, 255);
        MathUtil.font.drawWrapped(g, MathUtil.texts[40], 120, 3, 0, 320, (byte) 1);
        if (nameBuffer.length() > 0) {
            MathUtil.font.drawString(g, MathUtil.texts[42], 5, 308, (byte) 4);
            MathUtil.font.drawString(g, MathUtil.texts[43], 235, 308, (byte) 2);
        } else {
            MathUtil.font.drawString(g, MathUtil.texts[15], 5, 308, (byte) 4);
        }
        GameView.clipVisible(g);
        g.setColor(0xffffff);
        g.drawRect(116, 91, 11, 12);
        String name = nameBuffer.toString();
        MathUtil.font.drawString(g, name, 120, 160, (byte) 1);
        drawMarkerPair(g, 120, (MathUtil.font.stringWidth(name) >> 1) + 8, 162);
        int angle = letterOffset;
        // Letters are laid out on an ellipse around the screen centre
        for (int index = 0; index < 26; index++) {
            int degrees;
            // Each following letter sits one letterArc further round, with the angle wrapped past
            // 360, so the ring always starts at selectedLetter.
            int posX = MathUtil.fromFixed(MathUtil.mul(MathUtil.sin(degrees = MathUtil.fromFixed(angle)), radiusX));
            int posY = MathUtil.fromFixed(MathUtil.mul(-MathUtil.cos(degrees), radiusY));
            String label = String.valueOf(letter);
            MathUtil.font.drawText(g, label, 120 + posX, 160 + posY - 5);
            if (++letter > 'Z') {
                letter = 'A';
            }
            if ((angle += letterArc) > fullCircle) {
                angle -= fullCircle;
            }
        }
        // The flying letter moves linearly from the box at 116,91 to the end of the name at y 160.
        // At letterTimer 50, y is 69 * 50 / 100 + 91 = 125.
        if (letterTimer != 0) {
            int endX;
            int flyX = ((endX = 120 + (MathUtil.font.stringWidth(nameBuffer.toString()) >> 1)) - 116) * letterTimer / 100
                    + 116;
            int flyY = 69 * letterTimer / 100 + 91;
            MathUtil.font.drawText(g, String.valueOf(letterChosen), flyX, flyY);
        }
    }

    /**
     * Fills the 240 by 320 screen with lines blending each channel from the first colour at y 0
     * toward the second, in proportion y / 320.
     */
    private static void drawGradient(Graphics g, int r1, int g1, int b1, int r2, int g2, int b2) {
        for (int y = 0; y < 320; y++) {
            g.setColor((r2 - r1) * y / 320 + r1, (g2 - g1) * y / 320 + g1, (b2 - b1) * y / 320 + b1);
            g.drawLine(0, y, 240, y);
        }
    }

    /**
     * Draws the stage card at slideX with arrows for earlier or later stages. The card shows the
     * name from text 150 + cardStage and a status line chosen from unlock and objective state.
     */
    private static void drawStageSelect(Graphics g) {
        GameView.clipFull(g);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // When clipVisible returns false, only the black clear is drawn this frame.
        if (!GameView.clipVisible(g)) {
            return;
        }
        drawGradient(g, 0, 0, 70, 0, 0, 255);
        MathUtil.font.drawString(g, MathUtil.texts[25], 120, 10, (byte) 1);
        if (cardStage != 0) {
            int arrowColor;
            if (slideDelta > 0 && targetStage != -1) {
                arrowColor = 0xffffff;
            } else {
                arrowColor = 0xff0000;
            }
            drawArrow(g, 2, 6, 10, 82, arrowColor);
        }
        if (cardStage != MathUtil.unlockedStage) {
            int arrowColor;
            if (slideDelta < 0 && targetStage != -1) {
                arrowColor = 0xffffff;
            } else {
                arrowColor = 0xff0000;
            }
            drawArrow(g, 3, 6, 224, 82, arrowColor);
        }
        g.setColor(0);
        g.fillRoundRect(slideX - 62, 40, 124, 85, 10, 10);
        g.setColor(0xffffff);
        g.drawRoundRect(slideX - 62, 40, 124, 85, 10, 10);
        MathUtil.font.drawWrapped(g, MathUtil.texts[150 + cardStage], slideX, 45, 0, 320, (byte) 1);
        MathUtil.font.drawWrapped(g, MathUtil.texts[26], 120, 285, 0, 320, (byte) 1);
        boolean secretOpen = cardStage == 15 && MathUtil.secretStageOpen;
        String statusLabel;
        // The newest unlocked stage shows texts 197 and 237 unless the secret or final flag is
        // set. Stages 0, 6, 9, 10, 13, 16 and 17 always show 236, and the rest show 238 or 237 by
        // MathUtil.objectiveDone.
        if (cardStage == MathUtil.unlockedStage && !secretOpen && !MathUtil.finalStageOpen) {
            statusLabel = new StringBuffer().append(MathUtil.texts[197]).append(MathUtil.texts[237]).toString();
        } else {
            switch (cardStage) {
                case 0:
                case 6:
                case 9:
                case 10:
                case 13:
                case 16:
                case 17:
                    statusLabel = new StringBuffer().append(MathUtil.texts[198]).append(MathUtil.texts[236]).toString();
                    break;
                default:
                    if (MathUtil.objectiveDone[cardStage]) {
                        statusLabel = new StringBuffer().append(MathUtil.texts[198]).append(MathUtil.texts[238])
                                .toString();
                        break;
                    }
                    statusLabel = new StringBuffer().append(MathUtil.texts[198]).append(MathUtil.texts[237]).toString();
                    break;
            }
        }
        MathUtil.font.drawWrapped(g, statusLabel, slideX, 93, 0, 320, (byte) 1);
        if (prevState == 5 || prevState == 8) {
            MathUtil.font.drawString(g, MathUtil.texts[15], 5, 308, (byte) 4);
        }
    }

    /**
     * Draws the results screen: a bouncing bar for bonus stages and a gradient otherwise, then a
     * scrolling body built from the stage kind, unlock notices, objective status and, for some
     * stages, kill and accuracy percentages.
     */
    private static void drawStageResults(Graphics g) {
        GameView.clipFull(g);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GameView.clipVisible(g);
        boolean isBonus = false;
        if (isBonusStage(stageId)) {
            drawBouncer(g, 255, 0, 240, 0, 320, 6, 0);
            isBonus = true;
        } else {
            drawGradient(g, 0, 0, 70, 0, 0, 255);
        }
        switch (substate) {
            case 1:
            case 2:
            case 3:
                {
                    MathUtil.font.drawWrapped(g, MathUtil.texts[196], 120, 285, 0, 320, (byte) 1);
                    String body;
                    if (stageId == 17) {
                        body = MathUtil.texts[195];
                    } else {
                        MathUtil.font.drawString(g, MathUtil.texts[186], 120, 10, (byte) 1);
                        String modeText;
                        if (stageId == 15) {
                            modeText = MathUtil.texts[189];
                        } else if (isBonus) {
                            modeText = MathUtil.texts[188];
                        } else {
                            modeText = MathUtil.texts[187];
                        }
                        if (unlockedBonus) {
                            modeText = new StringBuffer().append(modeText).append(MathUtil.texts[191]).toString();
                        }
                        if (!MathUtil.bonusAnnounced && MathUtil.secretStageOpen) {
                            modeText = new StringBuffer().append(modeText).append(MathUtil.texts[190]).toString();
                        }
                        String header = new StringBuffer().append(modeText).append(MathUtil.texts[197])
                                .append(MathUtil.texts[238]).append("|").append(MathUtil.texts[198]).toString();
                        switch (stageId) {
                            case 0:
                            case 6:
                            case 9:
                            case 10:
                            case 13:
                            case 16:
                            case 17:
                                body = new StringBuffer().append(header).append(MathUtil.texts[236]).toString();
                                break;
                            default:
                                if (MathUtil.objectiveDone[stageId]) {
                                    body = new StringBuffer().append(header).append(MathUtil.texts[238]).toString();
                                    break;
                                }
                                body = new StringBuffer().append(header).append(MathUtil.texts[237]).toString();
                                break;
                        }
                        switch (stageId) {
                            case 1:
                            case 3:
                            case 5:
                            case 9:
                            case 12:
                            case 13:
                            case 15:
                            case 16:
                                {
                                    int killPercent;
                                    // A zero denominator shows 100 percent instead of dividing by
                                    // zero. 15 kills of 20 gives 75.
                                    if (kills != 0) {
                                        killPercent = killsDone * 100 / kills;
                                    } else {
                                        killPercent = 100;
                                    }
                                    String killLabel;
                                    if (stageId == 16) {
                                        killLabel = MathUtil.texts[193];
                                    } else {
                                        killLabel = MathUtil.texts[192];
                                    }
                                    String withKills = new StringBuffer().append(body).append("||")
                                            .append(String.valueOf(killPercent)).append(killLabel).toString();
                                    int accuracy;
                                    // shotsFired counts every bullet of a volley, so 30 hits from
                                    // 40 bullets shows 75.
                                    if (shotsFired != 0) {
                                        accuracy = shotsHit * 100 / shotsFired;
                                    } else {
                                        accuracy = 100;
                                    }
                                    body = new StringBuffer().append(withKills).append("|")
                                            .append(String.valueOf(accuracy)).append(MathUtil.texts[194]).toString();
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    g.clipRect(0, 50, 240, 215);
                    listBottom = MathUtil.font.drawWrapped(g, body, 120, listY, 40, 275, (byte) 1);
                    GameView.clipVisible(g);
                    if (listY != 50) {
                        drawUpArrow(g, 120, 37, increaseHeld ? 0xffffff : 0xff0000);
                    }
                    if (listBottom > 265) {
                        drawDownArrow(g, 120, 278, decreaseHeld ? 0xffffff : 0xff0000);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Draws the briefing: the header, introText scrolling within y 50 to 265, the continue text at
     * 285 and, when reached from stage select, the back hint.
     */
    private static void drawStageIntro(Graphics g) {
        GameView.clipFull(g);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GameView.clipVisible(g);
        boolean isBonus = false;
        if (isBonusStage(stageId)) {
            drawBouncer(g, 255, 0, 240, 0, 320, 6, 0);
            isBonus = true;
        } else {
            drawGradient(g, 0, 0, 70, 0, 0, 255);
        }
        switch (substate) {
            case 1:
            case 2:
            case 4:
                {
                    String header;
                    if (stageId == 0) {
                        header = MathUtil.texts[27];
                    } else if (isBonus) {
                        header = new StringBuffer().append(MathUtil.texts[29]).append(stageId - 15).toString();
                    } else {
                        header = new StringBuffer().append(MathUtil.texts[28]).append(stageId).toString();
                    }
                    MathUtil.font.drawWrapped(g, header, 120, 10, 0, 320, (byte) 1);
                    MathUtil.font.drawWrapped(g, MathUtil.texts[23], 120, 285, 0, 320, (byte) 1);
                    if (fromStageSelect) {
                        MathUtil.font.drawString(g, MathUtil.texts[15], 5, 308, (byte) 4);
                    }
                    g.clipRect(0, 50, 240, 215);
                    introBottom = MathUtil.font.drawWrapped(g, introText, 120, introY, 40, 275, (byte) 1);
                    GameView.clipVisible(g);
                    if (introY != 50) {
                        drawUpArrow(g, 120, 37, increaseHeld ? 0xffffff : 0xff0000);
                    }
                    if (introBottom > 265) {
                        drawDownArrow(g, 120, 278, decreaseHeld ? 0xffffff : 0xff0000);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Draws the current menu page over the background, then the page title at menuOffsetX on the
     * bottom line with arrows either side. On pages 0 and 5 the question modes, substates 4 and 3,
     * replace the title and arrows.
     */
    private static void drawMainMenu(Graphics g) {
        // Puts the title one line height plus one pixel above the bottom of the 320-pixel screen.
        int titleY = 320 - MathUtil.lineHeight - 1;
        boolean showArrows = true;
        GameView.clipFull(g);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(menuBackground, 120, 256, 3);
        switch (menuIndex) {
            case 0:
                {
                    if (substate == 4) {
                        MathUtil.font.drawString(g, MathUtil.texts[20], 120, 150, (byte) 1);
                        int optionY;
                        if (optionIndex == 0) {
                            optionY = 170;
                        } else {
                            optionY = 186;
                        }
                        drawMarkerPair(g, 120, 60, optionY);
                        String options = new StringBuffer().append(MathUtil.texts[21]).append("|")
                                .append(MathUtil.texts[22]).append("|").toString();
                        MathUtil.font.drawWrapped(g, options, 120, 168, 0, 320, (byte) 1);
                        showArrows = false;
                        break;
                    }
                    MathUtil.font.drawWrapped(g, MathUtil.texts[23], 120, 150, 0, 320, (byte) 1);
                    MathUtil.font.drawWrapped(g, MathUtil.texts[24], 120, 170, 0, 320, (byte) 1);
                    break;
                }
            case 1:
            case 4:
                {
                    String lines;
                    if (menuIndex == 1) {
                        lines = MathUtil.texts[9];
                    } else {
                        lines = MathUtil.texts[10];
                    }
                    g.setClip(0, 20, 240, 230);
                    // The returned end of the text feeds runMainMenu's scroll limit of 250, which
                    // matches this clip's bottom.
                    listEnd = MathUtil.font.drawWrapped(g, lines, 120, listScroll, 10, 260, (byte) 1);
                    GameView.clipFull(g);
                    if (listScroll != 20) {
                        drawUpArrow(g, 120, 7, increaseHeld ? 0xffffff : 0xff0000);
                    }
                    if (listEnd > 250) {
                        drawDownArrow(g, 120, 263, decreaseHeld ? 0xffffff : 0xff0000);
                    }
                    break;
                }
            case 2:
                {
                    int rowY = 40;
                    for (int row = 0; row < 6; row++) {
                        // Six rows: names left-aligned at 20 and values right-aligned at 220, each
                        // pushed outward by scrollX until it reaches 0.
                        MathUtil.font.drawString(g, MathUtil.scoreNames[row], 20 - scrollX, rowY, (byte) 4);
                        MathUtil.font.drawString(g, String.valueOf(MathUtil.scores[row]), 220 + scrollX, rowY, (byte) 2);
                        rowY += MathUtil.lineHeight + 2;
                    }
                    break;
                }
            case 3:
                {
                    String soundLabel;
                    if (MathUtil.soundOn) {
                        soundLabel = MathUtil.texts[11];
                    } else {
                        soundLabel = MathUtil.texts[12];
                    }
                    String vibrationLabel;
                    if (MathUtil.vibrationOn) {
                        vibrationLabel = MathUtil.texts[11];
                    } else {
                        vibrationLabel = MathUtil.texts[12];
                    }
                    MathUtil.font.drawString(g, MathUtil.texts[13], 120, 44, (byte) 1);
                    // The option rows are spaced from MathUtil.lineHeight, so the layout follows
                    // the font size.
                    int soundY = 44 + (MathUtil.lineHeight + 2);
                    if (optionIndex == 0) {
                        drawMarkerPair(g, 120, 20, soundY + 2);
                    }
                    MathUtil.font.drawString(g, soundLabel, 120, soundY, (byte) 1);
                    int vibrationTitleY = soundY + (MathUtil.lineHeight + 8);
                    MathUtil.font.drawString(g, MathUtil.texts[14], 120, vibrationTitleY, (byte) 1);
                    int vibrationY = vibrationTitleY + (MathUtil.lineHeight + 2);
                    if (optionIndex == 1) {
                        drawMarkerPair(g, 120, 20, vibrationY + 2);
                    }
                    MathUtil.font.drawString(g, vibrationLabel, 120, vibrationY, (byte) 1);
                    int noteY = vibrationY + (MathUtil.lineHeight + 12);
                    MathUtil.font.drawWrapped(g, MathUtil.texts[16], 120, noteY, 0, 320, (byte) 1);
                    int secondNoteY = noteY + (MathUtil.lineHeight * 3 + 4);
                    MathUtil.font.drawWrapped(g, MathUtil.texts[17], 120, secondNoteY, 0, 320, (byte) 1);
                    break;
                }
            case 5:
                {
                    if (substate == 3) {
                        int optionY;
                        if (optionIndex == 0) {
                            optionY = 222;
                        } else {
                            optionY = 233;
                        }
                        drawMarkerPair(g, 120, 18, optionY);
                        MathUtil.font.drawWrapped(g, MathUtil.texts[18], 120, 210, 0, 320, (byte) 1);
                        String details = new StringBuffer().append(MathUtil.texts[35]).append("|")
                                .append(MathUtil.texts[34]).toString();
                        MathUtil.font.drawWrapped(g, details, 120, 220, 0, 320, (byte) 1);
                        showArrows = false;
                        break;
                    }
                    MathUtil.font.drawWrapped(g, MathUtil.texts[19], 120, 150, 0, 320, (byte) 1);
                    break;
                }
            default:
                break;
        }
        if (menuIndex == 0 && substate == 4) {
            GameView.clipFull(g);
            MathUtil.font.drawString(g, MathUtil.texts[15], 5, 308, (byte) 4);
        } else {
            // The title is clipped to x 15 to 230 so it disappears under the arrows while sliding.
            g.setClip(15, 0, 215, 320);
            MathUtil.font.drawString(g, MathUtil.texts[menuTextIds[menuIndex]], menuOffsetX, titleY, (byte) 1);
        }
        GameView.clipFull(g);
        if (showArrows) {
            GameView.clipFull(g);
            int leftColor;
            if (menuSlide > 0 && nextMenuIndex != -1) {
                leftColor = 0xffffff;
            } else {
                leftColor = 0xff0000;
            }
            drawArrow(g, 2, 6, 8, titleY + 2, leftColor);
            int rightColor;
            if (menuSlide < 0 && nextMenuIndex != -1) {
                rightColor = 0xffffff;
            } else {
                rightColor = 0xff0000;
            }
            drawArrow(g, 3, 6, 232, titleY + 2, rightColor);
        }
    }

    /**
     * Reads keys into GameView.justPressed and pressedKeys, then runs MathUtil.update and
     * GameView.releaseModifiers in that order, all before the state handler looks at the keys.
     */
    private static void updateInput() {
        GameView.updateKeyState();
        MathUtil.update();
        GameView.releaseModifiers();
    }

    /**
     * One step of play in state 10. It handles the results shortcut and the pause key, then acts
     * by pauseState: 0 normal play, 1 the open panel, 2 the panel closing, 3 and 4 a freeze during
     * a message, 5 the end of that freeze.
     */
    private static void updateGame() {
        if (cheatUnlocked && (GameView.justPressed & 0x40) != 0) {
            setState(9, 9, false);
            return;
        }
        // Counts down frames. On reaching 0 it raises autoPause, so the panel opens without a key
        // press.
        if (autoPauseDelay > 0) {
            autoPauseDelay--;
            if (autoPauseDelay == 0) {
                autoPause = true;
            }
        }
        // Key 0x20 or a pending autoPause asks togglePause to open or close the panel. Requests in
        // other pause states do nothing there.
        if ((GameView.justPressed & 0x20) != 0 || autoPause) {
            togglePause();
        }
        switch (pauseState) {
            case 0:
                runPlayFrame();
                return;
            case 1:
                runPanelOpen();
                return;
            case 2:
                runPanelClose();
                return;
            // updateMessage sets state 3 to start a freeze. Its length is then measured from
            // pauseStart in state 4.
            case 3:
                pauseState = 4;
                pauseStart = System.currentTimeMillis();
                return;
            case 4:
                pausedFor = System.currentTimeMillis() - pauseStart;
                return;
            // Ending a freeze adds its length to totalPaused, so stage timers skip frozen time. No
            // game update runs this frame.
            case 5:
                pauseState = 0;
                totalPaused += System.currentTimeMillis() - pauseStart;
                pausedFor = 0L;
                break;
            default:
                break;
        }
    }

    /**
     * With the pause panel open, it grows panelProgress to 100 and keeps pausedFor current so
     * timers stand still. It then runs panel keys in substate 0 or the row slide in substate 1.
     */
    private static void runPanelOpen() {
        panelProgress += MathUtil.fromFixed(MathUtil.mul(panelStep, timeScale));
        if (panelProgress > 100) {
            panelProgress = 100;
        }
        pausedFor = System.currentTimeMillis() - pauseStart;
        switch (substate) {
            case 0:
                runPanelKeys();
                return;
            case 1:
                runPanelSlide();
                break;
            default:
                break;
        }
    }

    /**
     * Slides the row label. While a switch is pending, the label leaves past 0 or 192, the row
     * changes and the label re-enters from the other side. It then settles at x 96 and control
     * returns to substate 0.
     */
    private static void runPanelSlide() {
        if (sliderTarget != -1) {
            sliderX += sliderVel;
            if (sliderX > 192 || sliderX < 0) {
                sliderRow = sliderTarget;
                sliderTarget = -1;
                if (sliderVel > 0) {
                    sliderX = 0;
                    return;
                }
                sliderX = 192;
                return;
            }
        } else if (sliderX < 96) {
            sliderX += sliderVel;
            if (sliderX >= 96) {
                sliderX = 96;
                substate = 0;
                sliderVel = 0;
                return;
            }
        } else {
            sliderX += sliderVel;
            if (sliderX < 96) {
                sliderX = 96;
                substate = 0;
                sliderVel = 0;
            }
        }
    }

    /**
     * Pause panel keys. Keys 4 and 8 choose the previous or next of five rows, wrapping, and start
     * the slide. Keys 1 and 2 scroll the objective text. Key 0x10 carries out the selected row's
     * action.
     */
    private static void runPanelKeys() {
        if ((GameView.pressedKeys & 4) != 0) {
            sliderTarget = sliderRow - 1;
            if (sliderTarget < 0) {
                sliderTarget = 4;
            }
            sliderVel = MathUtil.fromFixed(MathUtil.mul(sliderStep, timeScale));
            sliderX = 96;
            substate = 1;
        }
        if ((GameView.pressedKeys & 8) != 0) {
            sliderTarget = sliderRow + 1;
            if (sliderTarget > 4) {
                sliderTarget = 0;
            }
            sliderVel = -MathUtil.fromFixed(MathUtil.mul(sliderStep, timeScale));
            sliderX = 96;
            substate = 1;
        }
        increaseHeld = false;
        decreaseHeld = false;
        // Same scroll limit as other texts: up while the bottom is below 298, and never above the
        // start at 138.
        if ((GameView.pressedKeys & 2) != 0 && textBottom > 298) {
            textY -= MathUtil.fromFixed(MathUtil.mul(slideStep, timeScale));
            decreaseHeld = true;
        }
        if ((GameView.pressedKeys & 1) != 0) {
            textY += MathUtil.fromFixed(MathUtil.mul(slideStep, timeScale));
            increaseHeld = true;
        }
        if (textY > 138) {
            textY = 138;
        }
        if ((GameView.justPressed & 0x10) != 0) {
            switch (sliderRow) {
                case 0:
                    // Row 0 closes the panel through runPanelClose.
                    pauseState = 2;
                    return;
                // Row 1 restarts the stage: state 12 runs runRetry, and -1 keeps the game screen
                // showing meanwhile.
                case 1:
                    pauseState = 0;
                    setState(12, -1, true);
                    return;
                case 2:
                    {
                        if (MathUtil.soundOn) {
                            MathUtil.soundOn = false;
                        } else {
                            MathUtil.soundOn = true;
                        }
                        MathUtil.saveSettings();
                        return;
                    }
                case 3:
                    {
                        if (MathUtil.vibrationOn) {
                            MathUtil.vibrationOn = false;
                        } else {
                            MathUtil.vibrationOn = true;
                        }
                        MathUtil.saveSettings();
                        return;
                    }
                // Row 4 releases the stage and returns to the main menu.
                case 4:
                    pauseState = 0;
                    MathUtil.releaseStage();
                    setState(5, 5, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Normal play when not paused. It updates the compass target, effects and all sprites, then
     * checks the stage goal last so the goal sees this frame's results.
     */
    private static void runPlayFrame() {
        findNearestTarget();
        Effects.update(effectId, (Sprite) null);
        Sprite.updateAll();
        checkStageGoal();
    }

    /**
     * Shrinks the panel. Once panelProgress drops below 0, play resumes and the whole pause is
     * added to totalPaused. It also sets GameView.active.
     */
    private static void runPanelClose() {
        pausedFor = System.currentTimeMillis() - pauseStart;
        panelProgress -= MathUtil.fromFixed(MathUtil.mul(panelStep, timeScale));
        if (panelProgress < 0) {
            pauseState = 0;
            totalPaused += System.currentTimeMillis() - pauseStart;
            pausedFor = 0L;
        }
        if (!GameView.active) {
            GameView.active = true;
        }
    }

    /**
     * Pause key handler. From play it opens the panel at row 0 with the label centred and the text
     * at its start, building the text now so counts are current. From the open panel it starts
     * closing, unless the request came from autoPause. autoPause is cleared in every case.
     */
    private static void togglePause() {
        if (pauseState == 1 && !autoPause) {
            pauseState = 2;
        } else if (pauseState == 0) {
            pauseState = 1;
            sliderRow = 0;
            sliderX = 96;
            sliderVel = 0;
            panelProgress = 0;
            textBottom = 999;
            textY = 138;
            substate = 0;
            buildPauseText();
            // An automatic pause keeps the existing pauseStart instead of taking a new one.
            if (!autoPause) {
                pauseStart = System.currentTimeMillis();
            }
        }
        autoPause = false;
    }

    /**
     * Searches the keys at even indices of lookupPairs in order and returns the value after the
     * first match. It returns 0 when the key is absent, so a stored 0 and a missing key look the
     * same.
     */
    public static short lookupPair(short key) {
        int length = lookupPairs.length;
        for (int index = 0; index < length; index += 2) {
            if (lookupPairs[index] == key) {
                return lookupPairs[index + 1];
            }
        }
        return 0;
    }

    /**
     * Loads the HUD sheet once. The health bar and lives counter start fully shown for 30 frames
     * at y 5 with values 600 and 3, and the boss bar starts hidden.
     */
    public static void initHud() {
        if (hudSprite == null) {
            hudSprite = MathUtil.loadImage("hud.png");
        }
        healthBarPhase = 2;
        healthBarY = 5;
        healthBarTimer = 30;
        lastHealth = 600;
        healthBarValue = 600;
        bossBarPhase = 0;
        livesPhase = 2;
        livesY = 5;
        livesTimer = 30;
        livesDelay = 0;
        lastLives = 3;
        livesShown = 3;
    }

    /**
     * Releases the HUD image for collection; initHud loads it again.
     */
    public static void freeHud() {
        hudSprite = null;
    }

    /**
     * Draws the HUD and runs its slide animations. A hidden bar appears when its value differs
     * from last frame's. The last* fields are written at the end, so every comparison is against
     * the previous frame.
     */
    private static void drawHud(Graphics g) {
        // Animations pause while the panel is open, but bars already visible are still drawn.
        if (pauseState != 1) {
            if (livesPhase == 0) {
                if (lives != lastLives) {
                    livesPhase = 1;
                    livesShown = lastLives;
                    livesY = -20;
                }
            } else {
                updateLivesDisplay();
            }
        }
        if (livesPhase != 0) {
            drawLives(g);
        }
        MathUtil.drawNumber(g, 182, 7, score, true);
        if (player != null) {
            if (pauseState != 1) {
                if (healthBarPhase == 0) {
                    if (player.health != lastHealth) {
                        healthBarPhase = 1;
                        healthBarValue = lastHealth;
                        healthBarY = -20;
                        // The drop is spread over about 12 frames: falling from 600 to 300 gives a
                        // step of 25.
                        healthBarStep = (healthBarValue - player.health) / 12;
                    }
                } else {
                    updateHealthBar();
                }
            }
            if (healthBarPhase != 0) {
                drawHealthBar(g);
            }
        }
        if (pauseState != 1 && bossBarVisible) {
            if (bossBarPhase == 0) {
                if (bossHealth != lastBossHealth) {
                    bossBarPhase = 1;
                    bossBarValue = lastBossHealth;
                    bossBarX = -30;
                    bossBarStep = (bossBarValue - bossHealth) / 12;
                }
            } else {
                updateBossBar();
            }
        }
        if (bossBarPhase != 0) {
            drawBossBar(g);
        }
        if (compassEnabled && compassHasTarget) {
            drawCompass(g);
        }
        // The target counter shares the top-left corner with the health bar, so it shows only
        // while that bar is hidden. The icon is cut from hudSprite by clipping to its size and
        // offsetting the sheet by counterIconX and counterIconY.
        if (counterVisible && healthBarPhase == 0) {
            int iconX = 15 - (counterIconW >> 1);
            int iconY = 12 - (counterIconH >> 1);
            GameView.clipPlayfield(g);
            g.setClip(iconX, iconY, counterIconW, counterIconH);
            g.drawImage(hudSprite, iconX - counterIconX, iconY - counterIconY, 20);
            // The count shown is the level 0 targets not yet taken.
            MathUtil.drawNumber(g, 33, 7, levelSize[0] - levelKilled[0], false);
        }
        // The timer appears only when both the health bar and the lives counter are hidden.
        boolean barsHidden = healthBarPhase == 0 && livesPhase == 0;
        if (timerVisible && barsHidden) {
            drawTimer(g);
        }
        if (player != null) {
            lastHealth = player.health;
        }
        lastBossHealth = bossHealth;
        lastLives = lives;
    }

    /**
     * Draws the 49-pixel boss bar at bossBarX, taking the filled strip from one row of hudSprite
     * and the empty strip from another, each clipped to its part. 400 of 800 fills 24 pixels.
     */
    private static void drawBossBar(Graphics g) {
        int filled = 49 * bossBarValue / bossHealthMax;
        g.setClip(bossBarX, 25, filled, 10);
        g.drawImage(hudSprite, bossBarX, -7, 20);
        g.setClip(bossBarX + filled, 25, 49 - filled, 10);
        g.drawImage(hudSprite, bossBarX, -17, 20);
        restartStripes();
    }

    /**
     * Same method for player health out of 600, sliding vertically with healthBarY: 300 fills 49 *
     * 300 / 600 = 24 pixels.
     */
    private static void drawHealthBar(Graphics g) {
        int filled = 49 * healthBarValue / 600;
        g.setClip(5, healthBarY, filled, 16);
        g.drawImage(hudSprite, 5, healthBarY - 52, 20);
        g.setClip(5 + filled, healthBarY, 49 - filled, 16);
        g.drawImage(hudSprite, 5, healthBarY - 16 - 52, 20);
    }

    /**
     * Draws the lives icon and livesShown. That value changes only after livesDelay, so the old
     * number is seen sliding in first.
     */
    private static void drawLives(Graphics g) {
        GameView.clipPlayfield(g);
        g.setClip(89, livesY, 9, 14);
        g.drawImage(hudSprite, 40, livesY - 32, 20);
        MathUtil.drawNumber(g, 102, livesY + 2, livesShown, false);
    }

    /**
     * Chooses one of eight 16-pixel arrow frames, arranged 4 by 2 in hudSprite, for the direction
     * from the player to targetX, targetY.
     */
    private static void drawCompass(Graphics g) {
        int angle = MathUtil.angleTo(targetX - player.x, targetY - player.y);
        // One of eight arrow frames, each covering 45 degrees
        int sector = (angle * 10 + 225) / 450;
        // Sector is the angle rounded to 45 degrees: 22 gives (220 + 225) / 450 = 0, 23 gives 1,
        // and 338 gives 8, which wraps to 0.
        if (sector == 8) {
            sector = 0;
        }
        // Sectors 0 to 3 are the first row and 4 to 7 the second. The image is shifted so the
        // chosen frame falls inside the 16 by 16 clip.
        int row = sector / 4;
        int column = sector % 4;
        g.setClip(120, 5, 16, 16);
        g.drawImage(hudSprite, 120 - column * 16, 5 - row * 16, 20);
    }

    /**
     * Draws remaining stage time, minus pauses, as minutes and seconds. 65000 ms shows 1:05, with
     * a separate 0 drawn when seconds are below 10.
     */
    private static void drawTimer(Graphics g) {
        int remaining;
        if ((remaining = (int) (stageTimeLimit - (System.currentTimeMillis() - sessionStart - pausedFor
                - totalPaused))) < 0) {
            remaining = 0;
        }
        int minutes = remaining / 60000;
        int seconds = remaining % 60000 / 1000;
        // Under ten seconds the timer blinks, drawn only when frameCounter % 30 is 16 to 29.
        if (remaining > 10000 || frameCounter % 30 > 15) {
            MathUtil.drawNumber(g, 70, 7, minutes, false);
            GameView.clipPlayfield(g);
            MathUtil.font.drawString(g, ":", 77, 6, (byte) 4);
            if (seconds < 10) {
                MathUtil.drawNumber(g, 83, 7, 0, false);
                MathUtil.drawNumber(g, 90, 7, seconds, false);
                return;
            }
            MathUtil.drawNumber(g, 83, 7, seconds, false);
        }
    }

    /**
     * Slides the boss bar in from x -30 at 6 pixels per frame, holds it 30 frames after the last
     * change while its value moves toward bossHealth, then slides it out. A change during the
     * slide-out brings it back in.
     */
    private static void updateBossBar() {
        switch (bossBarPhase) {
            case 1:
                bossBarX += 6;
                if (bossBarX >= 5) {
                    bossBarX = 5;
                    bossBarPhase = 2;
                    bossBarTimer = 30;
                    return;
                }
                break;
            case 2:
                if (bossHealth != lastBossHealth) {
                    bossBarTimer = 30;
                }
                // Falls by the step set in drawHud and rises by 30 per frame, each clamped so it
                // never passes the real value.
                if (bossBarValue > bossHealth) {
                    bossBarValue -= bossBarStep;
                    if (bossBarValue < bossHealth) {
                        bossBarValue = bossHealth;
                    }
                }
                if (bossBarValue < bossHealth) {
                    bossBarValue += 30;
                    if (bossBarValue > bossHealth) {
                        bossBarValue = bossHealth;
                    }
                }
                bossBarTimer--;
                if (bossBarTimer == 0) {
                    bossBarPhase = 3;
                    return;
                }
                break;
            case 3:
                if (bossHealth != lastBossHealth) {
                    bossBarPhase = 1;
                    bossBarTimer = 30;
                }
                bossBarX -= 6;
                if (bossBarX < -30) {
                    bossBarPhase = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same phases as updateBossBar for the health bar, moving vertically by 3 pixels per frame
     * between -20 and 5.
     */
    private static void updateHealthBar() {
        switch (healthBarPhase) {
            case 1:
                healthBarY += 3;
                if (healthBarY >= 5) {
                    healthBarY = 5;
                    healthBarPhase = 2;
                    healthBarTimer = 30;
                    return;
                }
                break;
            case 2:
                if (player.health != lastHealth) {
                    healthBarTimer = 30;
                }
                if (healthBarValue > player.health) {
                    healthBarValue -= healthBarStep;
                    if (healthBarValue < player.health) {
                        healthBarValue = player.health;
                    }
                }
                if (healthBarValue < player.health) {
                    healthBarValue += 30;
                    if (healthBarValue > player.health) {
                        healthBarValue = player.health;
                    }
                }
                healthBarTimer--;
                if (healthBarTimer == 0) {
                    healthBarPhase = 3;
                    return;
                }
                break;
            case 3:
                if (player.health != lastHealth) {
                    healthBarPhase = 1;
                    healthBarTimer = 30;
                }
                healthBarY -= 3;
                if (healthBarY < -20) {
                    healthBarPhase = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same phases for the lives counter. After sliding in it waits 15 frames before showing the
     * new value, so the change can be seen.
     */
    private static void updateLivesDisplay() {
        switch (livesPhase) {
            case 1:
                livesY += 3;
                if (livesY >= 5) {
                    livesY = 5;
                    livesPhase = 2;
                    livesTimer = 30;
                    livesDelay = 15;
                    return;
                }
                break;
            case 2:
                if (lives != lastLives) {
                    livesTimer = 30;
                }
                if (livesDelay > 0) {
                    livesDelay--;
                }
                if (livesDelay == 0) {
                    livesShown = lives;
                }
                livesTimer--;
                if (livesTimer == 0) {
                    livesPhase = 3;
                    return;
                }
                break;
            case 3:
                if (lives != lastLives) {
                    livesPhase = 1;
                    livesTimer = 30;
                    livesDelay = 15;
                }
                livesY -= 3;
                if (livesY < -20) {
                    livesPhase = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the message box and all staged and queued message data. skippedMessage -1 means no
     * skip has been asked for.
     */
    public static void resetMessages() {
        messageState = 0;
        queuedMessageId = -1;
        pendingPrefix = null;
        messagePrefix = null;
        queuedPrefix = null;
        queuedDelay = 0;
        messageDelay = 0;
        pendingDelay = 0;
        queuedFreeze = false;
        pendingFreeze = false;
        skippedMessage = -1;
    }

    /**
     * Stages a prefix for the next playEvent only; playEvent always clears it.
     */
    private static void setMessagePrefix(String prefix) {
        pendingPrefix = prefix;
    }

    /**
     * Stages a start delay for the next playEvent, converted from base-speed frames to frames at
     * the current timeScale by dividing.
     */
    public static void setMessageDelay(int frames) {
        pendingDelay = MathUtil.fromFixed(MathUtil.div(MathUtil.toFixed(frames), timeScale));
    }

    /**
     * Stages a freeze for the next playEvent. While that message shows, play is held through
     * pauseState 3 to 5.
     */
    public static void setMessageFreeze() {
        pendingFreeze = true;
    }

    /**
     * Shows text id in the message box. When the box is idle the message starts with the staged
     * prefix, delay and freeze. Otherwise a strictly more important message, with a lower priority
     * number, is queued and the current one is told to close; equal or less important messages are
     * dropped. There is one queue slot, so a later winner overwrites it. Staged values are always
     * consumed.
     */
    public static void playEvent(int id, int priority) {
        if (messageState != 0) {
            // A more important message replaces the one being shown
            if (priority < messagePriority) {
                queuedMessageId = id;
                queuedPriority = priority;
                queuedPrefix = pendingPrefix;
                queuedDelay = pendingDelay;
                queuedFreeze = pendingFreeze;
                messageState = 5;
            }
            pendingPrefix = null;
            pendingDelay = 0;
            pendingFreeze = false;
            return;
        }
        messageId = id;
        messagePriority = priority;
        messagePrefix = pendingPrefix;
        messageDelay = pendingDelay;
        messageFreeze = pendingFreeze;
        pendingPrefix = null;
        pendingDelay = 0;
        pendingFreeze = false;
        messageHeight = 0;
        messageState = 1;
        // The text starts 28 pixels in, just right of the 24-pixel icon drawn by drawMessage.
        messageScrollX = MathUtil.toFixed(28);
    }

    /**
     * Runs the message states except while the panel is open, and draws the box once it has begun
     * opening.
     */
    private static void drawStatus(Graphics g) {
        if (pauseState != 1) {
            updateMessage();
        }
        if (messageState != 0 && messageState != 1) {
            drawMessage(g);
        }
    }

    /**
     * Draws the message box rising from the bottom of the 312-pixel playfield: a black band
     * messageHeight tall under two red lines, an icon on the left and the text at messageScrollX.
     * messageTextEnd records where the text ended for updateMessage's scrolling.
     */
    private static void drawMessage(Graphics g) {
        int height = MathUtil.fromFixed(messageHeight);
        int top;
        int textTop = (top = 312 - height) + 5;
        GameView.clipPlayfield(g);
        g.setColor(0);
        g.fillRect(0, top, 192, height);
        g.setColor(255, 0, 0);
        g.drawLine(0, top, 192, 312 - height);
        g.drawLine(0, top + 2, 192, 312 - height + 2);
        int iconY = top - 5;
        // Bonus stages, flag 0x200000, draw a small bouncing bar in place of the icon from
        // hudSprite.
        if ((playerFlags & 0x200000) != 0) {
            g.setColor(0);
            g.fillRect(2, iconY, 23, 23);
            g.setColor(255, 0, 0);
            g.drawRect(2, iconY, 23, 23);
            g.clipRect(3, iconY + 1, 22, 22);
            drawBouncer(g, 255, 3, 22, iconY + 1, 22, 2, 0);
            GameView.clipPlayfield(g);
        } else {
            g.setClip(1, iconY, 24, 24);
            g.drawImage(hudSprite, 1, iconY - 84, 20);
            GameView.clipPlayfield(g);
        }
        g.clipRect(28, textTop, 240, 312);
        String text;
        if (messagePrefix == null) {
            text = MathUtil.texts[messageId];
        } else {
            text = new StringBuffer().append(messagePrefix).append(MathUtil.texts[messageId]).toString();
        }
        messageTextEnd = MathUtil.font.drawString(g, text, MathUtil.fromFixed(messageScrollX), textTop, (byte) 4);
        // Holding key 0x400 makes updateMessage close this message early.
        if ((GameView.pressedKeys & 0x400) != 0) {
            skippedMessage = messageId;
        }
    }

    /**
     * Message states: 1 waits messageDelay frames and starts any freeze, 2 opens the box to 20, 3
     * holds for messageHoldTime and then scrolls the text left until its end fits within 192, 4
     * holds again, and 5 closes. Closing ends the freeze and plays any queued message through the
     * same setters as a new one.
     */
    private static void updateMessage() {
        switch (messageState) {
            case 1:
                if (messageDelay > 0) {
                    messageDelay--;
                    return;
                }
                if (messageFreeze) {
                    pauseState = 3;
                }
                messageState = 2;
                return;
            case 2:
                {
                    messageHeight += MathUtil.mul(messageOpenStep, timeScale);
                    int fullHeight = MathUtil.toFixed(20);
                    if (messageHeight >= fullHeight) {
                        messageHeight = fullHeight;
                        messageState = 3;
                        messageTimer = MathUtil.fromFixed(MathUtil.div(messageHoldTime, timeScale));
                        return;
                    }
                    break;
                }
            case 3:
                if (messageTimer > 0) {
                    messageTimer--;
                } else if (messageTextEnd < 192) {
                    messageState = 4;
                    messageTimer = MathUtil.fromFixed(MathUtil.div(messageHoldTime, timeScale));
                } else {
                    messageScrollX -= MathUtil.mul(messageScrollStep, timeScale);
                }
                if (skippedMessage != -1) {
                    messageState = 5;
                    return;
                }
                break;
            case 4:
                if (messageTimer > 0) {
                    messageTimer--;
                } else {
                    messageState = 5;
                }
                if (skippedMessage != -1) {
                    messageState = 5;
                    return;
                }
                break;
            case 5:
                messageHeight -= MathUtil.mul(messageCloseStep, timeScale);
                if (messageHeight <= 0) {
                    messageState = 0;
                    skippedMessage = -1;
                    // pauseState 5 makes updateGame add the frozen time to totalPaused and resume
                    // play.
                    if (messageFreeze) {
                        pauseState = 5;
                    }
                    if (queuedMessageId != -1) {
                        setMessagePrefix(queuedPrefix);
                        setMessageDelay(queuedDelay);
                        if (queuedFreeze) {
                            setMessageFreeze();
                        }
                        // The box is idle at this point, so playEvent starts the queued message at
                        // once. Clearing queuedMessageId afterwards does not remove it.
                        playEvent(queuedMessageId, queuedPriority);
                        queuedMessageId = -1;
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame control of the player sprite, which is also stored in player for other code. It
     * resets stage values on the sprite's first update. Unless flag 0x10000 is set, it then
     * handles invulnerability, pickups, shield and lifeState. Finally canAct sets or clears flag
     * 0x20 on sprite, and canMove does the same on sprite 2.
     */
    public static void playerLoop(Sprite sprite) {
        player = sprite;
        // Runs on the frame after the spawn frame, when the sprite's position is already set.
        if (frameCounter == sprite.spawnFrame + 1) {
            resetStage(sprite);
        }
        canMove = true;
        canAct = true;
        if ((playerFlags & 0x10000) == 0) {
            // updateWalker sets 0x400 and 0x800 while moving up or down, so they are cleared first
            // to reflect only this frame.
            playerFlags &= ~0xc00;
            if ((sprite.flags & 0x100) != 0) {
                sprite.health = 0;
            }
            if (invulnerableTimer > 0) {
                invulnerableTimer--;
                // Blink while invulnerable
                if (frameCounter % 10 > 5) {
                    // While invulnerable, frames where frameCounter % 10 is 6 to 9, four in ten,
                    // clear canMove and canAct, which sets flag 0x20 on the player and sprite 2.
                    canMove = false;
                    canAct = false;
                }
                // hitMask is 2 during invulnerability and 6 otherwise. Flags 0x8100 or 0x40000
                // force it to 0.
                sprite.hitMask = 2;
                playerFlags |= 0x8000000;
            } else {
                sprite.hitMask = 6;
                playerFlags &= 0xf7ffffff;
            }
            if ((playerFlags & 0x8100) != 0) {
                sprite.hitMask = 0;
            }
            // 0x1c0207a is the union of the pickup bits that checkPlayerEvents handles, so it only
            // runs when a pickup is pending.
            if ((playerFlags & 0x1c0207a) != 0) {
                checkPlayerEvents(sprite);
            }
            // shieldSize is the percent that drawPulseRing scales by. It grows while shieldTimer
            // runs and then shrinks; flag 4 clears only once it drops below 0.
            if (shieldTimer > 0) {
                shieldSize += MathUtil.fromFixed(MathUtil.mul(shieldGrow, timeScale));
                if (shieldSize > 100) {
                    shieldSize = 100;
                }
                shieldTimer--;
            } else {
                shieldSize -= MathUtil.fromFixed(MathUtil.mul(shieldShrink, timeScale));
                if (shieldSize < 0) {
                    playerFlags &= ~4;
                }
            }
            switch (lifeState) {
                case 0:
                    updateMain(sprite);
                    break;
                case 1:
                    updateSpawnIn(sprite);
                    break;
                case 2:
                    runReturnTimer();
                    break;
                default:
                    break;
            }
        }
        if ((playerFlags & 0x40000) != 0) {
            sprite.hitMask = 0;
        }
        if (paused) {
            canMove = false;
            canAct = false;
        }
        if (canAct) {
            sprite.flags &= ~0x20;
        } else {
            sprite.flags |= 0x20;
        }
        Sprite companion = Sprite.find((short) 2);
        if (canMove) {
            if (companion != null) {
                companion.flags &= ~0x20;
                return;
            }
        } else if (companion != null) {
            companion.flags |= 0x20;
        }
    }

    /**
     * Normal life: health 0 starts a death. Otherwise the player moves by controlMode, the camera
     * is sent to GameData, and weapons run unless flag 0x8000 or 0x100 is set.
     */
    private static void updateMain(Sprite sprite) {
        if (sprite.health == 0) {
            startPlayerDeath(sprite);
        }
        switch (controlMode) {
            case 0:
            case 2:
                updateWalker(sprite);
                break;
            case 1:
                updateShip(sprite);
                break;
            default:
                break;
        }
        GameData.setCamera(cameraX, cameraY);
        if ((playerFlags & 0x8100) == 0) {
            // Key 0x100 spends a bomb and key 0x200 a special shot. In ship mode key 0x200 can
            // also start a boost in updateShip.
            if ((GameView.justPressed & 0x100) != 0 && bombs > 0) {
                spawnBullet(54, 145, sprite.x, sprite.y, sprite.angle, sprite.angle, MathUtil.toFixed(3), 24, 3);
                bombs--;
            }
            if ((GameView.justPressed & 0x200) != 0 && specialShots > 0) {
                spawnBullet(80, 172, sprite.x, sprite.y, sprite.angle, sprite.angle, MathUtil.toFixed(3), 24, 3);
                specialShots--;
            }
            // Key 0x10 toggles automatic fire through fireBit.
            if ((GameView.justPressed & 0x10) != 0) {
                fireToggle ^= fireBit;
            }
            if ((fireToggle & fireBit) != 0 && fireTimer == 0 && boostTimer == 0) {
                fireShot(sprite);
            }
            // The timer runs every frame: a shot fires at 0 and the timer reloads once below 0, so
            // a reload of 14 gives a shot every 15 frames. It keeps cycling while fire is off, so
            // the first shot after switching on may wait up to one reload.
            fireTimer--;
            if (fireTimer < 0) {
                fireTimer = MathUtil.fromFixed(MathUtil.div(fireDelay, timeScale));
            }
        }
    }

    /**
     * Fires a volley by weaponLevel: 0 one bullet from the nose, 1 two bullets from points 30
     * degrees either side, 2 a nose bullet plus two side bullets angled 7 degrees out. Ship mode
     * aims with Sprite.scan and other modes along sprite.angle. shotsFired grows by the number of
     * bullets in the volley.
     */
    private static void fireShot(Sprite sprite) {
        int heading;
        if (controlMode == 1) {
            heading = Sprite.scan(sprite, 240, 15, 48);
        } else {
            heading = sprite.angle;
        }
        int sideOffset;
        int frontOffset;
        // Bonus stages, flag 0x200000, use offsets of 8 and 10 instead of 12 and 24.
        if ((playerFlags & 0x200000) != 0) {
            sideOffset = 8;
            frontOffset = 10;
        } else {
            sideOffset = 12;
            frontOffset = 24;
        }
        shotsFired += weaponLevel + 1;
        switch (weaponLevel) {
            case 0:
                spawnBullet(13, 110, sprite.x, sprite.y, heading, sprite.angle, bulletSpeed, frontOffset, 3);
                return;
            case 1:
                {
                    int leftAngle;
                    // One correction of 360 is enough because sprite.angle and heading are already
                    // within one turn.
                    if ((leftAngle = sprite.angle - 30) < 0) {
                        leftAngle += 360;
                    }
                    spawnBullet(13, 110, sprite.x, sprite.y, heading, leftAngle, bulletSpeed, sideOffset, 3);
                    int rightAngle;
                    if ((rightAngle = sprite.angle + 30) > 360) {
                        rightAngle -= 360;
                    }
                    spawnBullet(13, 110, sprite.x, sprite.y, heading, rightAngle, bulletSpeed, sideOffset, 3);
                    return;
                }
            case 2:
                {
                    spawnBullet(13, 110, sprite.x, sprite.y, heading, sprite.angle, bulletSpeed, frontOffset, 3);
                    int leftAngle;
                    if ((leftAngle = sprite.angle - 30) < 0) {
                        leftAngle += 360;
                    }
                    int leftHeading;
                    if ((leftHeading = heading - 7) < 0) {
                        leftHeading += 360;
                    }
                    spawnBullet(13, 110, sprite.x, sprite.y, leftHeading, leftAngle, bulletSpeed, sideOffset, 3);
                    int rightAngle;
                    if ((rightAngle = sprite.angle + 30) > 360) {
                        rightAngle -= 360;
                    }
                    int rightHeading;
                    if ((rightHeading = heading + 7) > 360) {
                        rightHeading -= 360;
                    }
                    spawnBullet(13, 110, sprite.x, sprite.y, rightHeading, rightAngle, bulletSpeed, sideOffset, 3);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * After the last life, holds the player for gameOverTimer frames and then moves to state 11 to
     * submit the score.
     */
    private static void runReturnTimer() {
        canMove = false;
        canAct = false;
        if (gameOverTimer > 0) {
            gameOverTimer--;
            return;
        }
        setState(11, 11, true);
    }

    /**
     * Free-flight control: keys 4 and 8 turn, keys 1 and 2 change target speed, and key 0x200
     * starts a boost. The smoothed shipSpeed sets only how far the camera looks ahead. The camera
     * covers 35 percent of the way to its wanted spot each frame and stays inside the map.
     */
    private static void updateShip(Sprite sprite) {
        if ((GameView.justPressed & 0x200) != 0 && boosts > 0 && boostTimer == 0) {
            boosts--;
            // A boost lasts boostTime frames at the current timeScale. During it speed rises by
            // boostAccel up to boostMaxSpeed and a trail sprite is spawned every frame.
            boostTimer = MathUtil.fromFixed(MathUtil.div(boostTime, timeScale));
        }
        int turn = MathUtil.mul(turnSpeed, timeScale);
        if ((GameView.pressedKeys & 4) != 0) {
            sprite.targetHeading -= turn;
        }
        if ((GameView.pressedKeys & 8) != 0) {
            sprite.targetHeading += turn;
        }
        if ((GameView.pressedKeys & 1) != 0 && boostTimer == 0) {
            sprite.targetSpeed += accel;
        }
        if ((GameView.pressedKeys & 2) != 0 && boostTimer == 0) {
            sprite.targetSpeed -= decel;
        }
        if (boostTimer > 0) {
            sprite.targetSpeed += boostAccel;
            if (sprite.targetSpeed > boostMaxSpeed) {
                sprite.targetSpeed = boostMaxSpeed;
            }
            boostTimer--;
            Sprite trail = Sprite.spawn((short) 33, MathUtil.fromFixed(sprite.x), MathUtil.fromFixed(sprite.y),
                    Effects.layers[4], (short) 3, (short) -1);
            trail.init(0, (short) 182, (short) 1, (short) 0, (short) 0, (short) 0, (short) 0);
        } else {
            // Without a boost, speed above cruiseSpeed falls by decel per frame and reverse is
            // capped at reverseSpeed.
            if (sprite.targetSpeed > cruiseSpeed) {
                sprite.targetSpeed -= decel;
                if (sprite.targetSpeed < cruiseSpeed) {
                    sprite.targetSpeed = cruiseSpeed;
                }
            }
            if (sprite.targetSpeed < -reverseSpeed) {
                sprite.targetSpeed = -reverseSpeed;
            }
        }
        // Keeps the heading within one turn of fullTurn, in toFixed degrees.
        if (sprite.targetHeading < 0) {
            sprite.targetHeading += fullTurn;
        }
        if (sprite.targetHeading >= fullTurn) {
            sprite.targetHeading -= fullTurn;
        }
        sprite.heading = sprite.targetHeading;
        sprite.speed = sprite.targetSpeed;
        if (shipSpeed < sprite.speed) {
            shipSpeed += speedSmoothing;
            if (shipSpeed > sprite.speed) {
                shipSpeed = sprite.speed;
            }
        } else {
            shipSpeed -= speedSmoothing;
            if (shipSpeed < sprite.speed) {
                shipSpeed = sprite.speed;
            }
        }
        int scaledSpeed = MathUtil.mul(shipSpeed, timeScale);
        int moveX = MathUtil.mul(MathUtil.sin(MathUtil.fromFixed(sprite.targetHeading)), Math.abs(scaledSpeed));
        int moveY = MathUtil.mul(-MathUtil.cos(MathUtil.fromFixed(sprite.targetHeading)), Math.abs(scaledSpeed));
        // The camera leads by the movement vector times lookAhead / timeScale, clamped to 76
        // pixels across and 136 down, so faster travel shows more of the way ahead.
        int lead = MathUtil.div(lookAhead, timeScale);
        // The camera looks ahead in the direction of travel
        int leadX = MathUtil.mul(moveX, lead);
        int leadY = MathUtil.mul(moveY, lead);
        int maxLeadX = MathUtil.toFixed(76);
        if (leadX > 0) {
            if (leadX > maxLeadX) {
                leadX = maxLeadX;
            }
        } else if (leadX < -maxLeadX) {
            leadX = -maxLeadX;
        }
        int maxLeadY = MathUtil.toFixed(136);
        if (leadY > 0) {
            if (leadY > maxLeadY) {
                leadY = maxLeadY;
            }
        } else if (leadY < -maxLeadY) {
            leadY = -maxLeadY;
        }
        int wantedX;
        // 96 and 156 are half of the 192 by 312 view, so with no lead the player sits at the
        // centre.
        if ((wantedX = sprite.x + leadX - MathUtil.toFixed(96)) < 0) {
            wantedX = 0;
        }
        int wantedY;
        if ((wantedY = sprite.y + leadY - MathUtil.toFixed(156)) < 0) {
            wantedY = 0;
        }
        int smoothing = MathUtil.toFixedDecimal(35, 2);
        // Each frame moves the camera 35 percent of the remaining distance, a smooth follow rather
        // than a jump.
        cameraX = MathUtil.mul(wantedX - cameraX, smoothing) + cameraX;
        cameraY = MathUtil.mul(wantedY - cameraY, smoothing) + cameraY;
        int margin = MathUtil.toFixed(20);
        if (cameraX < 0) {
            cameraX = 0;
        }
        // The player stays 20 pixels inside each map edge, and the camera stays inside the map.
        if (sprite.x < margin) {
            sprite.x = margin;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (sprite.y < margin) {
            sprite.y = margin;
        }
        int mapWidth = MathUtil.toFixed(GameData.mapColumns[GameData.currentMap] * GameData.tileWidth);
        if (sprite.x > mapWidth - margin) {
            sprite.x = mapWidth - margin;
        }
        int maxCameraX = mapWidth - MathUtil.toFixed(192);
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        int mapHeight = MathUtil.toFixed(GameData.mapRows[GameData.currentMap] * GameData.tileHeight);
        if (sprite.y > mapHeight - margin) {
            sprite.y = mapHeight - margin;
        }
        int maxCameraY = mapHeight - MathUtil.toFixed(312);
        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
        // canMove is false while braking or not moving forward, which sets flag 0x20 on sprite 2
        // in playerLoop.
        if ((GameView.pressedKeys & 2) != 0 || sprite.speed <= 0) {
            canMove = false;
        }
    }

    /**
     * Vertical scrolling control. Camera and player move up by scrollSpeed each frame. The camera
     * drifts back to cameraCenterX when no side key holds it, and pans 2 pixels per frame when the
     * player pushes toward an edge from within 20 pixels. The player is kept 14 pixels inside the
     * view.
     */
    private static void updateWalker(Sprite sprite) {
        int edgeMargin = MathUtil.toFixed(20);
        int scroll = MathUtil.mul(scrollSpeed, timeScale);
        int bodyMargin = MathUtil.toFixed(14);
        cameraY -= scroll;
        sprite.y -= scroll;
        // The player moves with the recentring camera, so their place on screen does not change.
        if ((GameView.pressedKeys & 4) == 0 && cameraX < cameraCenterX) {
            cameraX += MathUtil.mul(MathUtil.toFixed(1), timeScale);
            if (cameraX > cameraCenterX) {
                cameraX = cameraCenterX;
            }
            sprite.x += MathUtil.mul(MathUtil.toFixed(1), timeScale);
        }
        if ((GameView.pressedKeys & 8) == 0 && cameraX > cameraCenterX) {
            cameraX -= MathUtil.mul(MathUtil.toFixed(1), timeScale);
            if (cameraX < cameraCenterX) {
                cameraX = cameraCenterX;
            }
            sprite.x -= MathUtil.mul(MathUtil.toFixed(1), timeScale);
        }
        if (sprite.x - cameraX < edgeMargin && (GameView.pressedKeys & 4) != 0) {
            cameraX -= MathUtil.mul(MathUtil.toFixed(2), timeScale);
            if (cameraX < 0) {
                cameraX = 0;
            }
        }
        if (cameraX + MathUtil.toFixed(192) - sprite.x < edgeMargin && (GameView.pressedKeys & 8) != 0) {
            cameraX += MathUtil.mul(MathUtil.toFixed(2), timeScale);
            int maxCameraX = MathUtil.toFixed(GameData.mapColumns[GameData.currentMap] * GameData.tileWidth)
                    - MathUtil.toFixed(192);
            if (cameraX > maxCameraX) {
                cameraX = maxCameraX;
            }
        }
        if ((GameView.pressedKeys & 4) != 0) {
            sprite.x -= MathUtil.mul(walkSpeed, timeScale);
            tiltFrame--;
            if (tiltFrame < 0) {
                tiltFrame = 0;
            }
        }
        if ((GameView.pressedKeys & 8) != 0) {
            sprite.x += MathUtil.mul(walkSpeed, timeScale);
            tiltFrame++;
            if (tiltFrame > 8) {
                tiltFrame = 8;
            }
        }
        // Up and down moves work only in controlMode 0; mode 2 steers sideways only.
        if ((GameView.pressedKeys & 1) != 0 && controlMode == 0) {
            sprite.y -= MathUtil.mul(climbSpeed, timeScale);
            playerFlags |= 0x400;
        }
        if ((GameView.pressedKeys & 2) != 0 && controlMode == 0) {
            sprite.y += MathUtil.mul(climbSpeed, timeScale);
            playerFlags |= 0x800;
        }
        // With no side key held, tiltFrame steps back toward 4, the level pose. sprite.frame is
        // tiltFrame / 2, from 0 to 4.
        if ((GameView.pressedKeys & 0xc) == 0) {
            if (tiltFrame < 4) {
                tiltFrame++;
            }
            if (tiltFrame > 4) {
                tiltFrame--;
            }
        }
        if ((playerFlags & 0x200000) != 0) {
            sprite.frame = 0;
        } else {
            sprite.frame = (byte) (tiltFrame / 2);
        }
        int viewRightEdge = cameraX + MathUtil.toFixed(192);
        int viewBottom = cameraY + MathUtil.toFixed(312);
        if (sprite.x > viewRightEdge - bodyMargin) {
            sprite.x = viewRightEdge - bodyMargin;
        }
        if (sprite.x < cameraX + bodyMargin) {
            sprite.x = cameraX + bodyMargin;
        }
        if (sprite.y > viewBottom - bodyMargin) {
            sprite.y = viewBottom - bodyMargin;
        }
        if (sprite.y < cameraY + bodyMargin) {
            sprite.y = cameraY + bodyMargin;
        }
        // Keep the player above the message bar while it is shown
        if (messageState != 0) {
            int messageTop = cameraY + MathUtil.toFixed(277);
            if (sprite.y > messageTop) {
                sprite.y -= MathUtil.mul(climbSpeed, timeScale);
            }
        }
    }

    /**
     * Starts a death: 15 dust sprites within 7 pixels, one life gone, shield bit cleared and the
     * sprite untouchable. With lives left a 40-frame respawn follows; at 0 lives, lifeState 2
     * counts 50 frames to the end screen.
     */
    private static void startPlayerDeath(Sprite sprite) {
        int px = MathUtil.fromFixed(sprite.x);
        int py = MathUtil.fromFixed(sprite.y);
        for (int index = 0; index < 15; index++) {
            Sprite dust = Sprite.spawn((short) 35, px + (Math.abs(rng.nextInt()) % 15 - 7),
                    py + (Math.abs(rng.nextInt()) % 15 - 7), Effects.layers[5], (short) 3, sprite.linkId);
            dust.init(0, (short) 122, (short) (index << 1), (short) 0, (short) 0, (short) 0, (short) 0);
        }
        lifeState = 1;
        respawnTimer = 40;
        lives--;
        playerFlags &= ~4;
        sprite.hitMask = 0;
        sprite.targetSpeed = 0;
        if (lives == 0) {
            lifeState = 2;
            gameOverTimer = 50;
        }
    }

    /**
     * Counts respawnTimer down with the player held still. Health returns at 10. At 0 the walker
     * modes place the player at 96,262 in the view and give 100 frames of invulnerability, divided
     * by timeScale.
     */
    private static void updateSpawnIn(Sprite sprite) {
        sprite.hitMask = 0;
        if (respawnTimer == 10) {
            sprite.health = 600;
        }
        respawnTimer--;
        if (respawnTimer == 0) {
            lifeState = 0;
            switch (controlMode) {
                case 0:
                case 2:
                    sprite.x = cameraX + MathUtil.toFixed(96);
                    sprite.y = cameraY + MathUtil.toFixed(262);
                    tiltFrame = 4;
                    break;
                default:
                    break;
            }
            invulnerableTimer = MathUtil.fromFixed(MathUtil.div(MathUtil.toFixed(100), timeScale));
            return;
        }
        canMove = false;
        canAct = false;
    }

    /**
     * Applies each pending pickup bit once, clears it, and shows its message the first time that
     * kind arrives, as tracked by eventFlags. The shield bit starts shieldTimer and sets flag 4,
     * life adds one, health adds 200 up to 600, and bombs add 3. The weapon bits raise weaponLevel
     * to at least 1 or 2, and the last three change bullet speed, fire delay and boosts within
     * their limits.
     */
    private static void checkPlayerEvents(Sprite sprite) {
        if ((playerFlags & 2) != 0) {
            shieldTimer = MathUtil.fromFixed(MathUtil.div(shieldTime, timeScale));
            playerFlags &= ~2;
            shieldSize = 0;
            playerFlags |= 4;
            if ((eventFlags & 2) == 0) {
                playEvent(48, 2);
                eventFlags |= 2;
            }
        }
        if ((playerFlags & 8) != 0) {
            lives++;
            playerFlags &= ~8;
            if ((eventFlags & 4) == 0) {
                playEvent(50, 2);
                eventFlags |= 4;
            }
        }
        if ((playerFlags & 0x10) != 0) {
            // At full health lastHealth becomes 599 so drawHud sees a change and shows the bar,
            // even though health stays at 600.
            if (sprite.health == 600 && lastHealth == 600) {
                lastHealth = 599;
            }
            sprite.health += 200;
            if (sprite.health > 600) {
                sprite.health = 600;
            }
            playerFlags &= ~0x10;
            if ((eventFlags & 8) == 0) {
                playEvent(49, 2);
                eventFlags |= 8;
            }
        }
        if ((playerFlags & 0x2000) != 0) {
            bombs += 3;
            playerFlags &= ~0x2000;
            if ((eventFlags & 1) == 0) {
                playEvent(51, 2);
                eventFlags |= 1;
            }
        }
        if ((playerFlags & 0x20) != 0) {
            if (weaponLevel < 1) {
                weaponLevel = 1;
            }
            playerFlags &= ~0x20;
            if ((eventFlags & 0x10) == 0) {
                playEvent(52, 2);
                eventFlags |= 0x10;
            }
        }
        if ((playerFlags & 0x40) != 0) {
            if (weaponLevel < 2) {
                weaponLevel = 2;
            }
            playerFlags &= ~0x40;
            if ((eventFlags & 0x20) == 0) {
                playEvent(52, 2);
                eventFlags |= 0x20;
            }
        }
        if ((playerFlags & 0x800000) != 0) {
            bulletSpeed += bulletSpeedStep;
            if (bulletSpeed > bulletSpeedMax) {
                bulletSpeed = bulletSpeedMax;
            }
            playerFlags &= ~0x800000;
            if ((eventFlags & 0x40) == 0) {
                playEvent(53, 2);
                eventFlags |= 0x40;
            }
        }
        if ((playerFlags & 0x400000) != 0) {
            fireDelay -= fireDelayStep;
            if (fireDelay < fireDelayMin) {
                fireDelay = fireDelayMin;
            }
            playerFlags &= ~0x400000;
            if ((eventFlags & 0x80) == 0) {
                playEvent(54, 2);
                eventFlags |= 0x80;
            }
        }
        if ((playerFlags & 0x1000000) != 0) {
            boosts++;
            playerFlags &= 0xfeffffff;
            if ((eventFlags & 0x100) == 0) {
                playEvent(55, 2);
                eventFlags |= 0x100;
            }
        }
    }

    /**
     * Sets camera, fire rates and inventory when the player sprite first updates. Walker modes
     * centre the camera on the map: a 480-pixel map gives cameraCenterX = 480 / 2 - 96 = 144 and
     * puts the player at 240, 262 pixels below the camera top. Ship mode centres the view on the
     * player.
     */
    private static void resetStage(Sprite sprite) {
        switch (controlMode) {
            case 0:
            case 2:
                cameraY = sprite.y - MathUtil.toFixed(262);
                fireDelay = walkerFireDelay;
                fireDelayMin = walkerFireDelayMin;
                fireDelayStep = walkerFireDelayStep;
                cameraCenterX = GameData.mapColumns[GameData.currentMap] * GameData.tileWidth >> 1;
                cameraCenterX -= 96;
                cameraCenterX = MathUtil.toFixed(cameraCenterX);
                cameraX = cameraCenterX;
                sprite.x = cameraX + MathUtil.toFixed(96);
                break;
            case 1:
                cameraX = sprite.x - MathUtil.toFixed(96);
                cameraY = sprite.y - MathUtil.toFixed(156);
                fireDelay = shipFireDelay;
                fireDelayMin = shipFireDelayMin;
                fireDelayStep = shipFireDelayStep;
                shipSpeed = 0;
                break;
            default:
                break;
        }
        bulletSpeed = baseBulletSpeed;
        bulletSpeedMax = baseBulletSpeedMax;
        bulletSpeedStep = baseBulletSpeedStep;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        GameView.ready = true;
        fireToggle = 0;
        fireTimer = 0;
        tiltFrame = 4;
        lifeState = 0;
        invulnerableTimer = 0;
        weaponLevel = 0;
        // Stage 8 starts with six bombs and every other stage with none.
        if (stageId == 8) {
            bombs = 6;
        } else {
            bombs = 0;
        }
        specialShots = 0;
        boosts = 0;
    }

    /**
     * Places sprite behind sprite parentId. Forward is (sin, -cos) of the parent's angle, so
     * subtracting it puts sprite 15 units behind parents of type 4 or 8 and 10 behind others; bonus
     * stages swap the two. The parent must exist, as its fields are read directly.
     */
    public static void attachTo(Sprite sprite, int parentId) {
        Sprite parent = Sprite.find((short) parentId);
        int distance = 10;
        int side;
        switch (parent.type) {
            case 4:
            case 8:
                side = 0;
                break;
            default:
                side = 1;
                break;
        }
        if ((playerFlags & 0x200000) != 0) {
            side ^= 1;
        }
        switch (side) {
            case 0:
                distance = 15;
                break;
            case 1:
                distance = 10;
                break;
            default:
                break;
        }
        sprite.x = parent.x + MathUtil.sin(parent.angle) * -distance;
        sprite.y = parent.y + MathUtil.cos(parent.angle) * distance;
        if ((parent.type == 4 || parent.type == 8) && (parent.flags & 4) == 0) {
            sprite.flags |= 2;
        }
    }

    /**
     * Undoes spawnBullet's count for slots 0 to 2. Other slots are never counted, so nothing
     * changes for them.
     */
    public static void releaseSlot(int slot) {
        switch (slot) {
            case 0:
                smallCount--;
                return;
            case 1:
                mediumCount--;
                return;
            case 2:
                largeCount--;
                break;
            default:
                break;
        }
    }

    /**
     * Spawns a bullet sprite of the given type and image. It starts offset units from x, y along
     * offsetAngle, travels along heading and carries slot in its init data. Slots 0 to 2 are
     * counted to limit enemy fire.
     */
    private static void spawnBullet(int type, int spriteId, int x, int y, int heading, int offsetAngle, int speed,
            int offset, int slot) {
        switch (slot) {
            case 0:
                smallCount++;
                break;
            case 1:
                mediumCount++;
                break;
            case 2:
                largeCount++;
                break;
            default:
                break;
        }
        int facing = heading % 360;
        int direction;
        int offsetX = MathUtil.sin(direction = offsetAngle % 360);
        int offsetY = -MathUtil.cos(direction);
        Sprite bullet = Sprite.spawn((short) type, MathUtil.fromFixed(x + offsetX * offset),
                MathUtil.fromFixed(y + offsetY * offset), Effects.layers[5], (short) 3, (short) -1);
        bullet.init(0, (short) spriteId, (short) facing, (short) speed, (short) slot, (short) 0, (short) 0);
    }

    /**
     * Turret using sprite.homeX as rotation and sprite.homeY as cooldown. params[1], the turn rate, and
     * params[2], the cooldown, are rewritten in place, scaled by timeScale and factor, so callers
     * must refill the array before each call. It turns toward the player, or toward a scanned
     * sprite when scanForEnemy is true, and fires when aimed within 40 degrees and fewer than 10
     * large shots exist.
     */
    public static void updateTurret(Sprite sprite, int[] params, int factor, boolean scanForEnemy) {
        int rotation = sprite.homeX;
        int cooldown = sprite.homeY;
        params[1] = MathUtil.mul(MathUtil.toFixed(params[1]), timeScale);
        params[2] = MathUtil.fromFixed(MathUtil.div(MathUtil.toFixed(params[2]), timeScale));
        params[1] *= factor;
        params[2] /= factor;
        Sprite target;
        if (scanForEnemy) {
            sprite.angle = (short) sprite.homeX;
            Sprite.scan(sprite, 240, 180, 16);
            if (Sprite.scanFound) {
                target = Sprite.scanTarget;
            } else {
                target = null;
            }
        } else {
            target = player;
        }
        int difference;
        if (target != null) {
            int angle;
            if ((angle = MathUtil.angleTo(target.x - sprite.x, target.y - sprite.y)) < 0) {
                angle += 360;
            }
            rotation = MathUtil.fromFixed(MathUtil.turnTowards(MathUtil.toFixed(rotation), MathUtil.toFixed(angle),
                    params[1]));
            // There are 16 facing frames: rotation 100 gives 1600 / 360 = 4, and 360 would give
            // 16, which wraps to 0.
            sprite.frame = (byte) (rotation * 16 / 360);
            if (sprite.frame == 16) {
                sprite.frame = 0;
            }
            if ((difference = Math.abs(angle - rotation)) > 180) {
                difference = 360 - difference;
            }
        } else {
            // Without a target the difference is 180, so the turret holds fire.
            difference = 180;
        }
        if (cooldown == 0 && difference < 40 && largeCount < 10) {
            spawnRingShot(sprite, params[3], scanForEnemy);
            cooldown = params[2];
        } else if (cooldown > 0) {
            cooldown--;
        }
        sprite.homeX = rotation;
        sprite.homeY = cooldown;
    }

    /**
     * Spawns one large shot 10 units out along the facing frame's angle, a multiple of 22.5
     * degrees rounded down. Speed is speedPercent / 100 in toFixed units, so 150 gives one and a
     * half. The shot kind depends on scanForEnemy.
     */
    private static void spawnRingShot(Sprite sprite, int speedPercent, boolean scanForEnemy) {
        int angle;
        if ((angle = sprite.frame * 360 / 16) > 360) {
            angle -= 360;
        }
        int offsetX = MathUtil.sin(angle);
        int offsetY = -MathUtil.cos(angle);
        int speed = MathUtil.div(MathUtil.toFixed(speedPercent), MathUtil.toFixed(100));
        int shotType;
        int spriteId;
        if (scanForEnemy) {
            shotType = 100;
            spriteId = 183;
        } else {
            shotType = 20;
            spriteId = 113;
        }
        Sprite shot = Sprite.spawn((short) shotType, MathUtil.fromFixed(sprite.x + offsetX * 10),
                MathUtil.fromFixed(sprite.y + offsetY * 10), Effects.layers[5], (short) 3, (short) -1);
        shot.init(0, (short) spriteId, (short) angle, (short) speed, (short) 2, (short) 0, (short) 0);
        largeCount++;
    }

    /**
     * Spinning emitter. sprite.targetHeading advances by params[1] times timeScale times 5 each frame,
     * and a shot fires every params[2] / 5 frames at the current timeScale while fewer than 10
     * large shots exist. params is rewritten in place, as in updateTurret.
     */
    public static void updateSpin(Sprite sprite, int[] params) {
        int cooldown = sprite.homeX;
        int fullCircle = MathUtil.toFixed(360);
        params[1] = MathUtil.mul(MathUtil.toFixed(params[1]), timeScale);
        params[2] = MathUtil.fromFixed(MathUtil.div(MathUtil.toFixed(params[2]), timeScale));
        params[1] *= 5;
        params[2] /= 5;
        sprite.targetHeading += params[1];
        if (sprite.targetHeading >= fullCircle) {
            sprite.targetHeading -= fullCircle;
        }
        if (sprite.targetHeading < 0) {
            sprite.targetHeading += fullCircle;
        }
        sprite.heading = sprite.targetHeading;
        if (cooldown == 0 && largeCount < 10) {
            spawnSpinner(sprite, params[3]);
            cooldown = params[2];
        } else if (cooldown > 0) {
            cooldown--;
        }
        sprite.homeX = cooldown;
    }

    /**
     * Spawns a large shot 10 units out along sprite.angle, at speedPercent / 100 in toFixed units, and
     * counts it in largeCount.
     */
    private static void spawnSpinner(Sprite sprite, int speedPercent) {
        short angle;
        int offsetX = MathUtil.sin(angle = sprite.angle);
        int offsetY = -MathUtil.cos(angle);
        int speed = MathUtil.div(MathUtil.toFixed(speedPercent), MathUtil.toFixed(100));
        Sprite shot = Sprite.spawn((short) 20, MathUtil.fromFixed(sprite.x + offsetX * 10),
                MathUtil.fromFixed(sprite.y + offsetY * 10), Effects.layers[5], (short) 3, (short) -1);
        shot.init(0, (short) 113, (short) angle, (short) speed, (short) 2, (short) 0, (short) 0);
        largeCount++;
    }

    /**
     * Spawns params[3] puffs around sprite offset by params[1] and params[2], spread over burstWidth
     * by burstHeight pixels. It stops early once fewer than 10 free places remain in the layer,
     * leaving room for other effects.
     */
    public static void spawnBurst(Sprite sprite, int[] params) {
        byte layer = Effects.layers[5];
        int px = MathUtil.fromFixed(sprite.x) + params[1];
        int py = MathUtil.fromFixed(sprite.y) + params[2];
        for (int index = 0; index < params[3]; index++) {
            if (MathUtil.layerLimits[layer] - MathUtil.layerCounts[layer] < 10) {
                return;
            }
            Sprite puff = Sprite.spawn((short) 35, px + (Math.abs(rng.nextInt()) % burstWidth - (burstWidth >> 1)),
                    py + (Math.abs(rng.nextInt()) % burstHeight - (burstHeight >> 1)), layer, (short) 3, sprite.linkId);
            puff.init(0, (short) 122, (short) (index << 1), (short) 0, (short) 0, (short) 0, (short) 0);
        }
    }

    /**
     * Places nine pieces on a circle of radius params[1] around sprite, 40 degrees apart starting
     * straight up. Each piece gets its index as init data.
     */
    public static void spawnSpread(Sprite sprite, int[] params) {
        int slice = MathUtil.div(MathUtil.toFixed(360), MathUtil.toFixed(9));
        int angle = 0;
        int radius = MathUtil.toFixed(params[1]);
        for (int index = 0; index < 9; index++) {
            int degrees;
            int offsetX = MathUtil.mul(MathUtil.sin(degrees = MathUtil.fromFixed(angle)), radius);
            int offsetY = MathUtil.mul(-MathUtil.cos(degrees), radius);
            Sprite piece = Sprite.spawn((short) 42, MathUtil.fromFixed(sprite.x + offsetX),
                    MathUtil.fromFixed(sprite.y + offsetY), Effects.layers[5], (short) 3, sprite.linkId);
            piece.init(0, (short) 128, (short) index, (short) 0, (short) 0, (short) 0, (short) 0);
            angle += slice;
        }
    }

    /**
     * Keeps up to maxActive wave enemies alive. spawn true with index 0 resets the count, spawn
     * true adds one enemy at a random view edge when under the limit, and spawn false counts one
     * as gone. Only enemyType 1 sets a sprite type and image.
     */
    public static void spawnWave(boolean spawn, int index, int enemyType, int maxActive) {
        if (spawn && index == 0) {
            waveCount = 0;
        }
        if (spawn) {
            if (waveCount < maxActive) {
                int edge = Math.abs(rng.nextInt() % 4);
                int px = 0;
                int py = 0;
                int viewLeft = MathUtil.fromFixed(GameData.cameraXs[GameData.currentMap]);
                int viewTop = MathUtil.fromFixed(GameData.cameraYs[GameData.currentMap]);
                // The heading starts in 0 to 179, and each edge adds a base so the enemy points
                // into the view: top 90 to 269, bottom 270 round to 89, left 0 to 179 and right
                // 180 to 359. With (sin, -cos) movement, 180 points down.
                int heading = Math.abs(rng.nextInt()) % 180;
                int margin = 0;
                int spriteType = 0;
                int spriteId = 0;
                int variant = 0;
                switch (enemyType) {
                    case 1:
                        margin = 20;
                        spriteType = 57;
                        spriteId = 167;
                        variant = Math.abs(rng.nextInt() % 5);
                        break;
                    default:
                        break;
                }
                switch (edge) {
                    case 0:
                        py = viewTop - margin;
                        px = viewLeft + Math.abs(rng.nextInt() % 192);
                        heading += 90;
                        break;
                    case 1:
                        py = viewTop + 312 + margin;
                        px = viewLeft + Math.abs(rng.nextInt() % 192);
                        heading += 270;
                        break;
                    case 2:
                        px = viewLeft - 12;
                        py = viewTop + Math.abs(rng.nextInt() % 312);
                        break;
                    case 3:
                        px = viewLeft + 192 + margin;
                        py = viewTop + Math.abs(rng.nextInt() % 312);
                        heading += 180;
                        break;
                    default:
                        break;
                }
                int direction = heading % 360;
                int speed;
                // Stage 14 uses 1.5 for enemy speed instead of 0.5.
                switch (stageId) {
                    case 14:
                        speed = MathUtil.toFixedDecimal(15, 1);
                        break;
                    default:
                        speed = MathUtil.toFixedDecimal(5, 1);
                        break;
                }
                Sprite enemy = Sprite.spawn((short) spriteType, px, py, Effects.layers[4], (short) 3, (short) -1);
                enemy.init(0, (short) spriteId, (short) direction, (short) speed, (short) variant, (short) 0, (short) 0);
                waveCount++;
                return;
            }
        } else {
            waveCount--;
        }
    }

    /**
     * Destruction effects for sprite: puffs by size, one to three fragment sprites for sizes 0 and 1,
     * and a chance of a pickup from dropItem.
     */
    public static void spawnPower(Sprite sprite, int size) {
        spawnPuff(sprite, size);
        if (size == 0 || size == 1) {
            int shardCount = Math.abs(rng.nextInt()) % 3 + 1;
            for (int index = 0; index < shardCount; index++) {
                int direction = Math.abs(rng.nextInt()) % 360;
                int speed = MathUtil.toFixedDecimal(7, 1);
                Sprite.spawn((short) 57, MathUtil.fromFixed(sprite.x), MathUtil.fromFixed(sprite.y), Effects.layers[4],
                        (short) 3, sprite.linkId)
                        .init(0, (short) 167, (short) direction, (short) speed,
                                (short) (Math.abs(rng.nextInt()) % 2 + 3), (short) 1, (short) 0);
            }
        }
        dropItem(sprite.x, sprite.y);
    }

    /**
     * Turns random pickups off until loadDrops is called again.
     */
    public static void disableDrops() {
        dropsEnabled = false;
    }

    /**
     * Reads nine drop weights from the stream in a fixed order and makes them cumulative limits
     * for dropItem's roll of 0 to 999. Weights 100 and 200 for bombs and shields give bombs below
     * 100 and shields from 100 to 299. A zero weight gives a limit of 0, which that kind never
     * matches, and rolls above the total drop nothing.
     */
    public static void loadDrops(int stream) {
        int weightTotal = 0;
        short bombWeight = MathUtil.readShort(stream);
        short shieldWeight = MathUtil.readShort(stream);
        short lifeWeight = MathUtil.readShort(stream);
        short healthWeight = MathUtil.readShort(stream);
        short spreadWeight = MathUtil.readShort(stream);
        short tripleWeight = MathUtil.readShort(stream);
        short speedWeight = MathUtil.readShort(stream);
        short rateWeight = MathUtil.readShort(stream);
        short boostWeight = MathUtil.readShort(stream);
        dropsEnabled = true;
        // Cumulative thresholds out of 1000
        if (bombWeight > 0) {
            bombDropLimit = weightTotal = 0 + bombWeight;
        } else {
            bombDropLimit = 0;
        }
        if (shieldWeight > 0) {
            shieldDropLimit = weightTotal += shieldWeight;
        } else {
            shieldDropLimit = 0;
        }
        if (lifeWeight > 0) {
            lifeDropLimit = weightTotal += lifeWeight;
        } else {
            lifeDropLimit = 0;
        }
        if (healthWeight > 0) {
            healthDropLimit = weightTotal += healthWeight;
        } else {
            healthDropLimit = 0;
        }
        if (spreadWeight > 0) {
            spreadDropLimit = weightTotal += spreadWeight;
        } else {
            spreadDropLimit = 0;
        }
        if (tripleWeight > 0) {
            tripleDropLimit = weightTotal += tripleWeight;
        } else {
            tripleDropLimit = 0;
        }
        if (speedWeight > 0) {
            speedDropLimit = weightTotal += speedWeight;
        } else {
            speedDropLimit = 0;
        }
        if (rateWeight > 0) {
            rateDropLimit = weightTotal += rateWeight;
        } else {
            rateDropLimit = 0;
        }
        if (boostWeight > 0) {
            // The last limit is not added into weightTotal because nothing follows it.
            boostDropLimit = weightTotal + boostWeight;
            return;
        }
        boostDropLimit = 0;
    }

    /**
     * Rolls 0 to 999 and tests the limits in the order loadDrops built them. The first limit above
     * the roll picks the pickup image and the playerFlags bit it will set. The fire-rate pickup
     * has a count of 1 and the rest have 3.
     */
    private static void dropItem(int x, int y) {
        if (!dropsEnabled) {
            return;
        }
        int roll = Math.abs(rng.nextInt() % 1000);
        int spriteId = -1;
        int count = 3;
        int flag = 0;
        if (roll < bombDropLimit) {
            spriteId = 93;
            flag = 8192;
        } else if (roll < shieldDropLimit) {
            spriteId = 88;
            flag = 2;
        } else if (roll < lifeDropLimit) {
            spriteId = 89;
            flag = 8;
        } else if (roll < healthDropLimit) {
            spriteId = 90;
            flag = 16;
        } else if (roll < spreadDropLimit) {
            spriteId = 91;
            flag = 32;
        } else if (roll < tripleDropLimit) {
            spriteId = 92;
            flag = 64;
        } else if (roll < speedDropLimit) {
            spriteId = 94;
            flag = 8388608;
        } else if (roll < rateDropLimit) {
            spriteId = 95;
            flag = 4194304;
            count = 1;
        } else if (roll < boostDropLimit) {
            spriteId = 96;
            flag = 16777216;
        }
        if (spriteId != -1) {
            spawnPickup(x, y, (short) spriteId, (short) count, flag);
        }
    }

    /**
     * Spawns a pickup sprite of type 87 at x, y converted to pixels, carrying the item image, its
     * count and the bit number of its flag.
     */
    private static void spawnPickup(int x, int y, short spriteId, short count, int flag) {
        Sprite pickup = Sprite.spawn((short) 87, MathUtil.fromFixed(x), MathUtil.fromFixed(y), Effects.layers[4],
                (short) 3, (short) -1);
        // Index of the single set bit in flag
        short bit = -1;
        // 8192 shifts 14 times before it reaches 0, which gives bit 13 and matches the 0x2000 bit
        // that checkPlayerEvents reads.
        while (flag != 0) {
            flag >>= 1;
            bit++;
        }
        pickup.init(0, (short) 181, (short) 1, (short) 0, spriteId, count, bit);
    }

    /**
     * At health 80 or less, sets flag 0x20 on sprite in frames where frameCounter % 14 is 8 to 13 and
     * clears it in the others. Above 80 it leaves the flag alone.
     */
    public static void setFlash(Sprite sprite, short health) {
        if (health > 80) {
            return;
        }
        if (frameCounter % 14 > 7) {
            sprite.flags |= 0x20;
            return;
        }
        sprite.flags &= ~0x20;
    }

    /**
     * Spawns puffs around sprite: four within 30 pixels for sizes 0 and 1, three within 20 for size 2,
     * and one within 10 for anything else.
     */
    private static void spawnPuff(Sprite sprite, int size) {
        int px = MathUtil.fromFixed(sprite.x);
        int py = MathUtil.fromFixed(sprite.y);
        int count;
        int spread;
        switch (size) {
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
        for (int index = 0; index < count; index++) {
            Sprite puff = Sprite.spawn((short) 35, px + (Math.abs(rng.nextInt()) % spread - (spread >> 1)),
                    py + (Math.abs(rng.nextInt()) % spread - (spread >> 1)), Effects.layers[5], (short) 3, sprite.linkId);
            puff.init(0, (short) 122, (short) (index << 1), (short) 0, (short) 0, (short) 0, (short) 0);
        }
    }

    /**
     * Drives the random target sequence: mode 0 marks every target alive, mode 1 runs each frame,
     * and mode 2 reports one destroyed. Phase 0 draws a random wait, phase 1 counts it down and
     * then highlights a random live target and points the compass at it, phase 2 waits for its
     * destruction, and phase 3 counts finalDelay and then sets flag 0x100 when none remain.
     */
    public static void updateTargeting(int mode, int targetId) {
        if (mode == 0) {
            targetAlive = new boolean[targetIds.length];
            for (int index = 0; index < targetIds.length; index++) {
                targetAlive[index] = true;
            }
            targetPhase = 0;
            currentTarget = -1;
        }
        if (mode == 1) {
            switch (targetPhase) {
                case 0:
                    {
                        int maxDelay = MathUtil.fromFixed(MathUtil.div(maxTargetDelay, timeScale));
                        int minDelay = MathUtil.fromFixed(MathUtil.div(minTargetDelay, timeScale));
                        // The wait falls between minTargetDelay and maxTargetDelay at the current
                        // timeScale. The modulo needs maxDelay greater than minDelay.
                        targetTimer = Math.abs(rng.nextInt() % (maxDelay - minDelay)) + minDelay;
                        targetPhase = 1;
                        compassEnabled = false;
                        compassHasTarget = false;
                        break;
                    }
                case 1:
                    targetTimer--;
                    if (targetTimer == 0) {
                        int aliveCount = 0;
                        for (int index = 0; index < targetAlive.length; index++) {
                            if (targetAlive[index]) {
                                aliveCount++;
                            }
                        }
                        if (aliveCount > 0) {
                            // pick is a rank from 1 to aliveCount. The loop passes live entries
                            // until that many are counted, and slot-- steps back onto the last
                            // one. With F,T,T,F,T and pick 2 the loop stops at 3, giving slot 2.
                            int pick = Math.abs(rng.nextInt() % aliveCount) + 1;
                            int slot = 0;
                            while (pick > 0) {
                                if (targetAlive[slot]) {
                                    pick--;
                                }
                                slot++;
                            }
                            slot--;
                            currentTarget = targetIds[slot];
                            Sprite target = Sprite.find((short) currentTarget);
                            Effects.setByteParam(target.effectSlots[0], 0, (byte) 10);
                            int distanceX = Math.abs(player.x - target.x);
                            int distanceY = Math.abs(player.y - target.y);
                            int angle;
                            // Since the x offset is the distance times the sine of the angle,
                            // dividing the x offset by the sine recovers the distance. Angles of
                            // 175 and over use the y offset directly.
                            int sine = MathUtil.sin(angle = MathUtil.angleTo(distanceX, distanceY));
                            int distance;
                            if (angle < 175) {
                                distance = MathUtil.fromFixed(MathUtil.div(distanceX, sine));
                            } else {
                                distance = MathUtil.fromFixed(distanceY);
                            }
                            Effects.setShortParam(target.effectSlots[0], 1, (short) ((distance >> 2) * 3));
                            targetX = target.x;
                            targetY = target.y;
                            compassEnabled = true;
                            compassHasTarget = true;
                            targetPhase = 2;
                            break;
                        }
                        targetPhase = 3;
                        targetTimer = MathUtil.fromFixed(MathUtil.div(finalDelay, timeScale));
                    }
                    break;
                case 3:
                    if (targetTimer == 0) {
                        playerFlags |= 0x100;
                        break;
                    }
                    targetTimer--;
                    break;
                default:
                    break;
            }
        }
        if (mode == 2) {
            boolean found = false;
            int index = 0;
            // Marks the destroyed id dead. If it was the highlighted target, phase 0 starts the
            // wait for the next one.
            while (!found && index < targetIds.length) {
                if (targetIds[index] == targetId) {
                    targetAlive[index] = false;
                    if (targetId == currentTarget) {
                        targetPhase = 0;
                    }
                    found = true;
                    continue;
                }
                index++;
            }
        }
    }

    /**
     * Timed boss stage. Mode 0 sets the boss to 800 health and sets the rock interval; mode 0 must
     * come first because that interval is a modulo divisor. Each call spawns a rock at the top of
     * the view every rockInterval frames while more than 8 s remain, and sets flag 0x100 when time
     * runs out unless the boss is beaten (0x8000).
     */
    public static void updateTimer(int mode) {
        int remaining = (int) (stageTimeLimit - (System.currentTimeMillis() - sessionStart - pausedFor - totalPaused));
        int longInterval = MathUtil.div(MathUtil.toFixed(60), timeScale);
        int shortInterval = MathUtil.div(MathUtil.toFixed(30), timeScale);
        if (mode == 0) {
            rockInterval = MathUtil.fromFixed(longInterval);
            bossWarningLevel = 0;
            lastHitFrame = frameCounter;
            bonusDropped = false;
            bossBarValue = 800;
            lastBossHealth = 800;
            bossHealth = 800;
            bossHealthMax = 800;
        }
        // After each rock the interval becomes short + (long - short) * remaining / 120000. With
        // 60 and 30 frames and 60000 ms left it is 45 frames.
        if (frameCounter % rockInterval == 0 && remaining > 8000) {
            int viewLeft = MathUtil.fromFixed(GameData.cameraXs[GameData.currentMap]);
            int viewTop = MathUtil.fromFixed(GameData.cameraYs[GameData.currentMap]);
            // Rocks head in directions from 130 to 229, a spread around straight down.
            int direction = Math.abs(rng.nextInt()) % 100 + 130;
            int speed = MathUtil.toFixedDecimal(12, 1);
            int velocityX = MathUtil.mul(MathUtil.sin(direction), speed);
            int velocityY = -MathUtil.mul(MathUtil.cos(direction), speed);
            Sprite.spawn((short) 57, viewLeft + Math.abs(rng.nextInt() % 192), viewTop - 20, Effects.layers[4],
                    (short) 3, (short) -1)
                    .init(0, (short) 152, (short) (Math.abs(rng.nextInt()) % 5), (short) velocityX, (short) velocityY,
                            (short) 0, (short) 0);
            // Rocks fall more often as time runs out
            rockInterval = MathUtil.fromFixed(MathUtil.mul(longInterval - shortInterval,
                    MathUtil.div(MathUtil.toFixed(remaining), MathUtil.toFixed(120000))) + shortInterval);
        }
        if (remaining <= 0 && (playerFlags & 0x8000) == 0) {
            playerFlags |= 0x100;
        }
    }

    /**
     * Sprite callback for rocks against the boss. Mode 0: once the rock is below the view bottom
     * and at least 20 frames after the last hit, the screen shakes and the boss loses 150, 100, 75
     * or 50 by size; warnings play at half and quarter health, and 0 sets flag 0x8000. Mode 1: the
     * rock was destroyed, so puffs, a pickup and fragments appear.
     */
    public static void bossAct(Sprite sprite, int mode, int size) {
        if (mode == 0) {
            int viewBottom = MathUtil.fromFixed(GameData.cameraYs[GameData.currentMap]) + 312;
            if (MathUtil.fromFixed(sprite.y) > viewBottom && frameCounter - lastHitFrame > 20) {
                GameView.shakeTime = 30;
                lastHitFrame = frameCounter;
                switch (size) {
                    case 0:
                        bossHealth -= 150;
                        break;
                    case 1:
                        bossHealth -= 100;
                        break;
                    case 2:
                        bossHealth -= 75;
                        break;
                    case 3:
                    case 4:
                        bossHealth -= 50;
                        break;
                    default:
                        break;
                }
                if (bossHealth < 0) {
                    bossHealth = 0;
                }
                // countdown 1 plays event 46 on the first hit and is then cleared, so it plays
                // once.
                if (countdown == 1) {
                    playEvent(46, 1);
                    countdown = 0;
                }
                // Each warning fires once through bossWarningLevel. A hit from 410 to 180 skips
                // the half warning, because 180 is already under a quarter, and the same call then
                // plays only the quarter warning.
                if (bossWarningLevel == 0 && bossHealth < bossHealthMax >> 1) {
                    if (bossHealth >= bossHealthMax >> 2) {
                        playEvent(105, 2);
                    }
                    bossWarningLevel = 1;
                }
                if (bossWarningLevel == 1 && bossHealth < bossHealthMax >> 2) {
                    if (bossHealth >= 1) {
                        playEvent(106, 2);
                    }
                    bossWarningLevel = 2;
                }
                if (bossHealth == 0) {
                    playerFlags |= 0x8000;
                }
            }
            sprite.flags |= 2;
            return;
        }
        if (mode == 1) {
            spawnPuff(sprite, size);
            // Once under 90 s remain, the first destroyed rock always drops image 91 with flag 32;
            // later rocks use the random table.
            if ((int) (stageTimeLimit - (System.currentTimeMillis() - sessionStart - pausedFor
                    - totalPaused)) < 90000 && !bonusDropped) {
                spawnPickup(sprite.x, sprite.y, (short) 91, (short) 3, 32);
                bonusDropped = true;
            } else {
                dropItem(sprite.x, sprite.y);
            }
            if (size == 0 || size == 1) {
                int shardCount = Math.abs(rng.nextInt()) % 3 + 1;
                for (int index = 0; index < shardCount; index++) {
                    int direction = Math.abs(rng.nextInt()) % 100 + 130;
                    int speed = MathUtil.toFixedDecimal(12, 1);
                    Sprite.spawn((short) 57, MathUtil.fromFixed(sprite.x), MathUtil.fromFixed(sprite.y), Effects.layers[4],
                            (short) 3, sprite.linkId)
                            .init(0, (short) 152, (short) (Math.abs(rng.nextInt()) % 2 + 3), (short) direction,
                                    (short) speed, (short) 0, (short) 0);
                }
            }
        }
    }

    /**
     * Aims followAimTarget at a sprite in ids 9 to 16 that has flag 4. Each call overwrites the
     * last, so the highest such id wins. When none is found it aims at sprite 1.
     */
    public static void aimAtBosses() {
        boolean found = false;
        for (short slot = 9; slot <= 16; slot++) {
            Sprite sprite;
            if ((sprite = Sprite.find(slot)) != null && (sprite.flags & 4) != 0) {
                setAim((byte) 1, slot, 0, 0);
                found = true;
            }
        }
        if (!found) {
            setAim((byte) 1, (short) 1, 0, 0);
        }
    }

    /**
     * Stage script hook: 1 gives one special shot, and 2 cuts scrollSpeed by 5 percent rounding
     * down, so 200 becomes 190.
     */
    public static void applyStageEvent(int event) {
        switch (event) {
            case 0:
                return;
            case 1:
                specialShots = 1;
                return;
            case 2:
                scrollSpeed *= 95;
                scrollSpeed /= 100;
                break;
            default:
                break;
        }
    }

    /**
     * Points the compass at sprite 29 while it exists with a non-zero hitMask, and turns the
     * compass off otherwise.
     */
    public static void trackBeacon() {
        Sprite beacon;
        if ((beacon = Sprite.find((short) 29)) != null && beacon.hitMask != 0) {
            targetX = beacon.x;
            targetY = beacon.y;
            compassEnabled = true;
            compassHasTarget = true;
            return;
        }
        compassEnabled = false;
        compassHasTarget = false;
    }

    /**
     * Moves sprite 1 / easing of the way to its goal each frame. Once both remaining offsets are under
     * 5120, it picks a new goal on the circle of radius around its home. Mode 0 sets home and goal
     * to where sprite is now.
     */
    public static void updateWander(Sprite sprite, int mode, int easing, int radius) {
        if (mode == 0) {
            sprite.goalX = sprite.homeX = sprite.x;
            sprite.goalY = sprite.homeY = sprite.y;
        }
        int dx = sprite.goalX - sprite.x;
        sprite.x += dx / easing;
        int dy = sprite.goalY - sprite.y;
        sprite.y += dy / easing;
        if (Math.abs(dx) < 5120 && Math.abs(dy) < 5120) {
            int angle = Math.abs(rng.nextInt()) % 360;
            sprite.goalX = sprite.homeX + MathUtil.sin(angle) * radius;
            sprite.goalY = sprite.homeY - MathUtil.cos(angle) * radius;
        }
    }

    /**
     * Draws the shield ring as two nested ellipses scaled by shieldSize percent. Ship mode takes
     * its half sizes for sprite's frame from shieldSizes; walker modes use 13 and 18. The shade pulses
     * between 128 and 255 by 10 per call.
     */
    public static void drawPulseRing(Graphics g, int x, int y, byte frame) {
        byte halfWidth;
        byte halfHeight;
        int width;
        switch (controlMode) {
            case 1:
                halfWidth = shieldSizes[frame << 1];
                halfHeight = shieldSizes[(frame << 1) + 1];
                width = 40;
                break;
            default:
                halfWidth = 13;
                halfHeight = 18;
                width = 26;
                break;
        }
        int radiusX = halfWidth * shieldSize / 100;
        int radiusY = halfHeight * shieldSize / 100;
        int arcWidth = width * shieldSize / 100;
        int arcHeight = 40 * shieldSize / 100;
        GameView.clipPlayfield(g);
        g.setColor(ringShade, ringShade, 255);
        g.drawArc(x - radiusX, y - radiusY, arcWidth, arcHeight, 0, 360);
        g.drawArc(x - (radiusX - 1), y - (radiusY - 1), arcWidth - 2, arcHeight - 2, 0, 360);
        if (ringBrightening) {
            ringShade += 10;
            if (ringShade > 255) {
                ringShade = 255;
                ringBrightening = false;
                return;
            }
        } else {
            ringShade -= 10;
            if (ringShade < 128) {
                ringShade = 128;
                ringBrightening = true;
            }
        }
    }

    /**
     * Restarts the cloud effect and sets flag 0x200 on sprite, which drawCloud clears when the cloud
     * has gone.
     */
    public static void startCloud(Sprite sprite) {
        cloudSize = 0;
        cloudShrinking = false;
        sprite.flags |= 0x200;
    }

    /**
     * Grows the cloud to 100 by 10 per frame times timeScale, then shrinks it and clears flag
     * 0x200 on sprite at 0. It draws five filled ellipses from outer to inner, lightening from grey
     * 204 to 255, up to 100 by 40 pixels.
     */
    public static void drawCloud(Graphics g, Sprite sprite, int x, int y) {
        int step = MathUtil.fromFixed(MathUtil.mul(MathUtil.toFixed(10), timeScale));
        int radiusX = 30 * cloudSize / 60;
        int radiusY = 20 * cloudSize / 100;
        int width = 60 * cloudSize / 60;
        int height = 40 * cloudSize / 100;
        if (cloudShrinking) {
            cloudSize -= step;
            if (cloudSize <= 0) {
                sprite.flags &= ~0x200;
                return;
            }
        } else {
            cloudSize += step;
            if (cloudSize >= 100) {
                cloudSize = 100;
                cloudShrinking = true;
            }
        }
        GameView.clipPlayfield(g);
        for (int ring = 5; ring >= 1; ring--) {
            int tone = 192 + 63 * (6 - ring) / 5;
            g.setColor(tone, tone, tone);
            g.fillArc(x - radiusX * ring / 5, y - radiusY * ring / 5, width * ring / 5, height * ring / 5, 0, 360);
        }
    }

    /**
     * Animated marker using sprite.homeX as phase and sprite.homeY as size. Phase 0 grows a red cross
     * outlined in black by 2 per frame up to 10; phase 1 then draws a box growing to 7 with ticks
     * on each side.
     */
    public static void drawCrosshair(Graphics g, Sprite sprite, int x, int y) {
        GameView.clipPlayfield(g);
        switch (sprite.homeX) {
            case 0:
                for (int offset = -1; offset <= 1; offset++) {
                    if (offset == 0) {
                        g.setColor(255, 0, 0);
                    } else {
                        g.setColor(0, 0, 0);
                    }
                    g.drawLine(x + offset, y - sprite.homeY, x + offset, y + sprite.homeY);
                    g.drawLine(x - sprite.homeY, y + offset, x + sprite.homeY, y + offset);
                }
                sprite.homeY += 2;
                if (sprite.homeY > 10) {
                    sprite.homeX = 1;
                    sprite.homeY = 0;
                    return;
                }
                break;
            case 1:
                g.setColor(255, 0, 0);
                g.drawRect(x - sprite.homeY, y - sprite.homeY, sprite.homeY << 1, sprite.homeY << 1);
                g.setColor(0, 0, 0);
                g.drawRect(x - sprite.homeY - 1, y - sprite.homeY - 1, (sprite.homeY << 1) + 2, (sprite.homeY << 1) + 2);
                for (int offset = -1; offset <= 1; offset++) {
                    if (offset == 0) {
                        g.setColor(255, 0, 0);
                    } else {
                        g.setColor(0, 0, 0);
                    }
                    g.drawLine(x + offset, y - 10 - sprite.homeY, x + offset, y - sprite.homeY - 1);
                    g.drawLine(x + offset, y + sprite.homeY + 1, x + offset, y + 10 + sprite.homeY);
                    g.drawLine(x - 10 - sprite.homeY, y + offset, x - sprite.homeY - 1, y + offset);
                    g.drawLine(x + sprite.homeY + 1, y + offset, x + 10 + sprite.homeY, y + offset);
                }
                sprite.homeY++;
                if (sprite.homeY > 7) {
                    sprite.homeY = 7;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Per-stage set-up before play: HUD options, counters and time limits, target lists for the
     * collection stages, the title and bonus flag, cleared bullet counts, and a random transition
     * from 0 to 3.
     */
    public static void initStage() {
        trackNearest = false;
        counterVisible = false;
        timerVisible = false;
        compassEnabled = false;
        bossBarVisible = false;
        paused = false;
        GameData.speedMode = 0;
        switch (stageId) {
            case 1:
                countdown = 90;
                break;
            case 2:
                allocLevels(1);
                loadLevelTargets(stageSetA, (short) 44, 0);
                stageTimeLimit = 120000L;
                trackNearest = true;
                counterVisible = true;
                timerVisible = true;
                compassEnabled = true;
                countdown = 0;
                // The counter icon is cut from hudSprite at this position and size; drawHud
                // centres it in the top-left corner.
                counterIconX = 0;
                counterIconY = 108;
                counterIconW = 20;
                counterIconH = 16;
                break;
            case 4:
            case 14:
                allocLevels(1);
                loadLevelTargets(stageSetB, (short) 46, 0);
                if (stageId == 4) {
                    stageTimeLimit = 90000L;
                    GameData.speedMode = 16;
                } else {
                    stageTimeLimit = 120000L;
                }
                trackNearest = true;
                counterVisible = true;
                timerVisible = true;
                compassEnabled = true;
                countdown = 0;
                counterIconX = 24;
                counterIconY = 84;
                counterIconW = 29;
                counterIconH = 13;
                break;
            case 5:
            case 9:
                bossBarVisible = true;
                break;
            case 6:
                countdown = 1;
                break;
            case 8:
                stageTimeLimit = 120000L;
                countdown = 1;
                bossBarVisible = true;
                break;
            case 10:
                allocLevels(1);
                loadLevelTargets(stageSetC, (short) 63, 0);
                stageTimeLimit = 90000L;
                timerVisible = true;
                trackNearest = true;
                compassEnabled = true;
                counterVisible = true;
                counterIconX = 24;
                counterIconY = 97;
                counterIconW = 22;
                counterIconH = 14;
                GameData.speedMode = 16;
                break;
            case 11:
                if (stageRound == 0) {
                    stageTimeLimit = 180000L;
                    timerVisible = true;
                    countdown = 1;
                    break;
                }
                bossBarVisible = true;
                break;
            case 12:
                countdown = 40;
                break;
            case 15:
                bossBarVisible = true;
                countdown = 9;
                break;
            case 17:
                countdown = 19;
                break;
            default:
                break;
        }
        if (stageId == 0) {
            stageTitle = MathUtil.texts[31];
        } else if (isBonusStage(stageId)) {
            stageTitle = new StringBuffer().append(MathUtil.texts[32]).append(stageId - 15).toString();
            playerFlags |= 0x200000;
        } else {
            stageTitle = new StringBuffer().append(MathUtil.texts[30]).append(stageId).toString();
        }
        largeCount = 0;
        smallCount = 0;
        mediumCount = 0;
        GameView.startTransition((byte) Math.abs(rng.nextInt() % 4));
    }

    /**
     * Builds the pause text from text 197 and the stage's text 199 + stageId, and for most stages
     * text 198 and 218 + stageId, followed by a progress note. Stage 11 round 1 uses text 217
     * alone. Before the countdown or goal text is added, the last character of the text so far is
     * removed.
     */
    private static void buildPauseText() {
        int stringId = 199 + stageId;
        boolean withGoal = true;
        if (stageId == 11 && stageRound == 1) {
            stringId = 217;
            withGoal = false;
        }
        objectiveText = null;
        objectiveText = new StringBuffer().append(MathUtil.texts[197]).append(MathUtil.texts[stringId]).toString();
        switch (stageId) {
            case 17:
                objectiveText = objectiveText.substring(0, objectiveText.length() - 1);
                objectiveText = new StringBuffer().append(objectiveText).append("(").append(String.valueOf(countdown))
                        .append(MathUtil.texts[44]).append(")||").toString();
                break;
            default:
                break;
        }
        if (withGoal) {
            objectiveText = new StringBuffer().append(objectiveText).append(MathUtil.texts[198])
                    .append(MathUtil.texts[218 + stageId]).toString();
            objectiveText = objectiveText.substring(0, objectiveText.length() - 1);
            switch (stageId) {
                case 1:
                case 12:
                    // A non-zero countdown shows how many remain; 0 shows text 238.
                    if (countdown != 0) {
                        objectiveText = new StringBuffer().append(objectiveText).append("(")
                                .append(String.valueOf(countdown)).append(MathUtil.texts[44]).append(")").toString();
                        return;
                    }
                    objectiveText = new StringBuffer().append(objectiveText).append("(").append(MathUtil.texts[238])
                            .append(")").toString();
                    return;
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                case 14:
                    if ((playerFlags & 0x200) != 0) {
                        objectiveText = new StringBuffer().append(objectiveText).append(MathUtil.texts[45]).toString();
                        return;
                    }
                    break;
                case 8:
                    if (countdown == 0) {
                        objectiveText = new StringBuffer().append(objectiveText).append(MathUtil.texts[45]).toString();
                    }
                    break;
                case 11:
                    if (stageRound == 0 && (playerFlags & 0x200) != 0) {
                        objectiveText = new StringBuffer().append(objectiveText).append(MathUtil.texts[45]).toString();
                        return;
                    }
                    break;
                case 15:
                    if (countdown == 0) {
                        objectiveText = new StringBuffer().append(objectiveText).append("(")
                                .append(MathUtil.texts[238]).append(")").toString();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Releases the target lists so they can be collected; allocLevels rebuilds them.
     */
    public static void freeLevel() {
        levelBlockX = null;
        levelBlockY = null;
        blockUsed = null;
        levelSize = null;
        levelKilled = null;
        levelSpawns = null;
        targetAlive = null;
    }

    /**
     * Makes count empty target groups; loadLevelTargets fills each one.
     */
    private static void allocLevels(int count) {
        levelBlockX = new int[count][];
        levelBlockY = new int[count][];
        blockUsed = new boolean[count][];
        levelSize = new int[count];
        levelKilled = new int[count];
        levelSpawns = new int[count][];
        levelIds = new short[count];
    }

    /**
     * Registers one target group. Each spawn id is looked up on GameData.objectLayer, and its tile
     * position is stored in world units and marked not taken. levelIds stores the sprite type so
     * markTargetHit can find the group.
     */
    private static void loadLevelTargets(int[] spawns, short spriteType, int level) {
        int length = spawns.length;
        levelSize[level] = length;
        levelKilled[level] = 0;
        levelIds[level] = spriteType;
        levelBlockX[level] = new int[length];
        levelBlockY[level] = new int[length];
        blockUsed[level] = new boolean[length];
        levelSpawns[level] = spawns;
        for (int index = 0; index < length; index++) {
            GameData.findObject((byte) GameData.objectLayer, spawns[index]);
            levelBlockX[level][index] = MathUtil.toFixed(GameData.foundColumn * GameData.tileWidth);
            levelBlockY[level][index] = MathUtil.toFixed(GameData.foundRow * GameData.tileHeight);
            blockUsed[level][index] = false;
        }
    }

    /**
     * Updates a moving target's stored position so the compass follows it. An unknown id changes
     * nothing.
     */
    private static void setTargetPosition(int spawnId, int level, int x, int y) {
        int length = levelSize[level];
        for (int index = 0; index < length; index++) {
            if (levelSpawns[level][index] == spawnId) {
                levelBlockX[level][index] = x;
                levelBlockY[level][index] = y;
                return;
            }
        }
    }

    /**
     * Marks the target with spawnId as taken and counts it. The sprite's type must be in levelIds,
     * as the group search has no bound. Type 44 is also shifted by GameData's object offset and
     * gets flag 0x40.
     */
    public static void markTargetHit(Sprite sprite, int spawnId) {
        int level = 0;
        boolean found = false;
        while (!found) {
            if (levelIds[level] == sprite.type) {
                found = true;
                continue;
            }
            level++;
        }
        for (int index = 0; index < levelSize[level]; index++) {
            if (levelSpawns[level][index] == spawnId) {
                blockUsed[level][index] = true;
                levelKilled[level]++;
                if (sprite.type == 44) {
                    sprite.x -= GameData.objectOffsetX;
                    sprite.y -= GameData.objectOffsetY;
                    sprite.flags |= 0x40;
                }
                return;
            }
        }
    }

    /**
     * While trackNearest is on, points the compass at the nearest target not yet taken, by squared
     * pixel distance. When none is left, or there is no player, the compass has no target.
     */
    private static void findNearestTarget() {
        if (trackNearest) {
            if (player != null) {
                // Starting at 9999999 means targets farther than about 3162 pixels are never
                // chosen.
                int bestDistance = 9999999;
                int bestIndex = -1;
                boolean found = false;
                int px = MathUtil.fromFixed(player.x);
                int py = MathUtil.fromFixed(player.y);
                for (int index = 0; index < levelSize[0]; index++) {
                    int bx = MathUtil.fromFixed(levelBlockX[0][index]);
                    int by = MathUtil.fromFixed(levelBlockY[0][index]);
                    int distance = (px - bx) * (px - bx) + (py - by) * (py - by);
                    if (distance < bestDistance && !blockUsed[0][index]) {
                        found = true;
                        bestDistance = distance;
                        bestIndex = index;
                    }
                }
                if (found) {
                    targetX = levelBlockX[0][bestIndex];
                    targetY = levelBlockY[0][bestIndex];
                    compassHasTarget = true;
                } else {
                    compassHasTarget = false;
                }
                return;
            }
            compassHasTarget = false;
        }
    }

    /**
     * Eases sprite 15 percent of the way, times timeScale, toward 15,12 each frame.
     */
    public static void moveToCorner(Sprite sprite) {
        int easing = MathUtil.mul(MathUtil.toFixedDecimal(15, 2), timeScale);
        sprite.x = MathUtil.mul(MathUtil.toFixed(15) - sprite.x, easing) + sprite.x;
        sprite.y = MathUtil.mul(MathUtil.toFixed(12) - sprite.y, easing) + sprite.y;
    }

    /**
     * Stages 16 and 17 are the bonus stages.
     */
    private static boolean isBonusStage(int stage) {
        if (stage != 16 && stage != 17) {
            return false;
        }
        return true;
    }

    /**
     * Counts a kill toward the quota only for stages 1, 12 and 17 with type 4, and stage 15 with
     * types 17 and 26.
     */
    public static void onEnemyKilled(Sprite sprite) {
        boolean counts = false;
        switch (stageId) {
            case 1:
            case 12:
            case 17:
                if (sprite.type == 4) {
                    counts = true;
                }
                break;
            case 15:
                if (sprite.type != 17 && sprite.type != 26) {
                    break;
                }
                counts = true;
                break;
            default:
                break;
        }
        if (counts) {
            countKill();
        }
    }

    /**
     * Counts the quota down and announces it with the number as prefix: stage 1 at 50, 20 and 10
     * left, stage 12 at 20 and 10, and stage 17 at 10, 5 and 1 with its own texts. Reaching 0
     * plays event 47.
     */
    private static void countKill() {
        if (countdown > 0) {
            countdown--;
            boolean announce = false;
            boolean announceFinal = false;
            if (stageId == 1 && (countdown == 50 || countdown == 20 || countdown == 10)) {
                announce = true;
            }
            if (stageId == 17 && (countdown == 10 || countdown == 5 || countdown == 1)) {
                announceFinal = true;
            }
            if (stageId == 12 && (countdown == 20 || countdown == 10)) {
                announce = true;
            }
            if (announce) {
                setMessagePrefix(new StringBuffer().append(String.valueOf(countdown)).append(" ").toString());
                playEvent(57, 2);
            }
            if (announceFinal) {
                setMessagePrefix(new StringBuffer().append(String.valueOf(countdown)).append(" ").toString());
                if (countdown == 1) {
                    playEvent(61, 2);
                } else {
                    playEvent(60, 2);
                }
            }
            if (countdown == 0) {
                playEvent(47, 1);
            }
        }
    }

    /**
     * Decides whether the finished stage's objective was met: countdown 0 for quota stages,
     * countdown 1 for collection and timed stages, flag 0x200 clear for stages 3, 5 and 7, and
     * always for the rest. A met objective is recorded and never cleared here.
     */
    private static void recordObjective() {
        boolean done;
        switch (stageId) {
            case 1:
            case 12:
            case 15:
                done = countdown == 0;
                break;
            case 2:
            case 4:
            case 8:
            case 11:
            case 14:
                done = countdown == 1;
                break;
            case 3:
            case 5:
            case 7:
                done = (playerFlags & 0x200) == 0;
                break;
            default:
                done = true;
                break;
        }
        if (!MathUtil.objectiveDone[stageId] && done) {
            MathUtil.objectiveDone[stageId] = true;
        }
    }

    /**
     * Per-frame goal check for stages with special goals, using remaining time net of pauses.
     * Stage 17 ends with flag 0x100 when its quota reaches 0.
     */
    private static void checkStageGoal() {
        int remaining = (int) (stageTimeLimit - (System.currentTimeMillis() - sessionStart - pausedFor - totalPaused));
        switch (stageId) {
            case 2:
            case 4:
            case 14:
                checkCollectGoal(remaining);
                return;
            case 10:
                checkTimedGoal(remaining);
                return;
            case 11:
                checkSurvivalGoal(remaining);
                break;
            case 17:
                if (countdown == 0) {
                    playerFlags |= 0x100;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * All targets taken ends the stage with flag 0x100, and countdown 1 marks it finished in time.
     * Running out of time first plays event 46 once, guarded by flag 0x200.
     */
    private static void checkCollectGoal(int remaining) {
        if (levelKilled[0] == levelSize[0]) {
            playerFlags |= 0x100;
            if (remaining > 0) {
                countdown = 1;
                return;
            }
        } else if (remaining <= 0 && (playerFlags & 0x200) == 0) {
            playEvent(46, 1);
            playerFlags |= 0x200;
        }
    }

    /**
     * Unless the stage has already ended, all targets taken sets 0x100 and running out of time
     * sets 0x8000.
     */
    private static void checkTimedGoal(int remaining) {
        if ((playerFlags & 0x8100) == 0) {
            if (levelKilled[0] == levelSize[0]) {
                playerFlags |= 0x100;
                return;
            }
            if (remaining <= 0) {
                playerFlags |= 0x8000;
            }
        }
    }

    /**
     * In round 0, time running out before 0x100 or 0x200 is set plays event 46, sets 0x200 and
     * clears countdown, which recordObjective reads for stage 11.
     */
    private static void checkSurvivalGoal(int remaining) {
        if (stageRound == 0 && (playerFlags & 0x300) == 0 && remaining <= 0) {
            playEvent(46, 1);
            playerFlags |= 0x200;
            countdown = 0;
        }
    }

    /**
     * Adds the listed enemy types to kills, the denominator of the kill percentage on the results
     * screen.
     */
    public static void countEnemy(short type) {
        switch (type) {
            case 4:
            case 8:
            case 17:
            case 26:
            case 82:
                kills++;
                break;
            default:
                break;
        }
    }

    /**
     * Starts an empty ring of ten hit frames with both indices at 0.
     */
    public static void initHitTracker() {
        hitFrames = new int[10];
        hitTail = 0;
        hitHead = 0;
        rapidHits = 0;
        hitCount = 0;
    }

    public static void freeHitTracker() {
        hitFrames = null;
    }

    /**
     * Records each hit's frame in the ring. From the tenth hit on it compares the current frame
     * with the entry at hitTail, written eight hits earlier, so nine hits fall in the window.
     * Within 300 frames rapidHits rises by one; otherwise it resets. Before ten hits it returns 0.
     */
    public static int registerHit() {
        hitFrames[hitHead++] = frameCounter;
        if (hitHead == 10) {
            hitHead = 0;
        }
        if (hitTail == hitHead) {
            hitTail++;
            if (hitTail == 10) {
                hitTail = 0;
            }
        }
        hitCount++;
        if (hitCount < 10) {
            return 0;
        }
        // Ten hits within 300 frames count as rapid fire
        if (frameCounter - hitFrames[hitTail] < 300) {
            rapidHits++;
        } else {
            rapidHits = 0;
        }
        return rapidHits;
    }

    /**
     * Four empty groups of four ids; -1 marks an unused id.
     */
    public static void initEvents() {
        eventKeys = new short[16];
        eventMasks = new byte[4];
        for (int index = 0; index < 16; index++) {
            eventKeys[index] = -1;
        }
        eventHead = 0;
    }

    public static void freeEvents() {
        eventKeys = null;
        eventMasks = null;
    }

    /**
     * Stores up to four sprite ids as one group in the next of four slots, overwriting the oldest
     * after four groups. The mask gets one bit per id that is not -1.
     */
    public static void addEvent(short first, short second, short third, short fourth) {
        int index = eventHead << 2;
        eventKeys[index++] = first;
        eventKeys[index++] = second;
        eventKeys[index++] = third;
        eventKeys[index] = fourth;
        byte mask = 0;
        if (first != -1) {
            mask = 1;
        }
        if (second != -1) {
            mask |= 2;
        }
        if (third != -1) {
            mask |= 4;
        }
        if (fourth != -1) {
            mask |= 8;
        }
        eventMasks[eventHead++] = mask;
        if (eventHead == 4) {
            eventHead = 0;
        }
    }

    /**
     * Finds sprite.id among the group ids, clears its bit, and drops a random pickup at sprite once its
     * group's mask reaches 0. Index 6, for example, is group 1, bit 2.
     */
    public static void onEventSpriteKilled(Sprite sprite) {
        boolean found = false;
        int index = 0;
        short id = sprite.id;
        while (index < 16 && !found) {
            if (eventKeys[index] == id) {
                found = true;
                continue;
            }
            index++;
        }
        if (found) {
            int group = index >> 2;
            eventMasks[group] &= ~(byte) (1 << (index - (group << 2)));
            // Drop an item once the whole group is gone
            if (eventMasks[group] == 0) {
                dropItem(sprite.x, sprite.y);
            }
        }
    }

    /**
     * Sets sprite's target heading from Sprite.scan within range and a turn rate of 6.
     */
    public static void aimHeading(Sprite sprite, int range) {
        sprite.targetHeading = MathUtil.toFixed(Sprite.scan(sprite, 200, 360, range));
        sprite.turnRate = MathUtil.toFixed(6);
    }

    /**
     * Roaming beacon. Mode 0 picks a random home, and mode 1 reports the beacon's position to the
     * compass and steers toward that home. When the player comes within 60 pixels it is taken:
     * marked, clouded and stopped. It then waits for the cloud, changes animation, and sets flag 2
     * once the cloud is gone.
     */
    public static void updateBeacon(Sprite sprite, int mode, int linkedId) {
        if (mode == 0) {
            int width = GameData.mapColumns[GameData.currentMap] * GameData.tileWidth - 100;
            int height = GameData.mapRows[GameData.currentMap] * GameData.tileHeight - 100;
            // Home lies at least 50 pixels from every map edge: a random value below width - 100,
            // plus 50.
            sprite.homeX = MathUtil.toFixed(Math.abs(rng.nextInt() % width) + 50);
            sprite.homeY = MathUtil.toFixed(Math.abs(rng.nextInt() % height) + 50);
            sprite.aiState = 0;
        }
        if (mode == 1) {
            setTargetPosition(sprite.spawnIndex, 0, sprite.x, sprite.y);
            switch (sprite.aiState) {
                case 0:
                    {
                        int dx = sprite.homeX - sprite.x;
                        int dy = sprite.homeY - sprite.y;
                        int angle;
                        int turn;
                        if ((turn = (angle = MathUtil.angleTo(dx, dy)) - MathUtil.fromFixed(sprite.heading)) < 0) {
                            turn = -turn;
                        }
                        if (turn > 180) {
                            turn = 360 - turn;
                        }
                        // The beacon turns only when 25 degrees or more off course, which keeps it
                        // from twitching.
                        if (turn >= 25) {
                            sprite.targetHeading = MathUtil.toFixed(angle);
                        }
                        int distX = MathUtil.fromFixed(dx);
                        int distY = MathUtil.fromFixed(dy);
                        // Within 100 pixels of home (10000 squared) a new home is chosen, so it
                        // keeps roaming.
                        if (distX * distX + distY * distY < 10000) {
                            int width = GameData.mapColumns[GameData.currentMap] * GameData.tileWidth - 100;
                            int height = GameData.mapRows[GameData.currentMap] * GameData.tileHeight - 100;
                            sprite.homeX = MathUtil.toFixed(Math.abs(rng.nextInt() % width) + 50);
                            sprite.homeY = MathUtil.toFixed(Math.abs(rng.nextInt() % height) + 50);
                        }
                        int playerDx = player.x - sprite.x;
                        int playerDy = player.y - sprite.y;
                        int playerDistX = MathUtil.fromFixed(playerDx);
                        int playerDistY = MathUtil.fromFixed(playerDy);
                        // Within 60 pixels of the player (3600 squared) the beacon is taken: the
                        // target is marked, the cloud starts, the linked sprite is removed, and
                        // the beacon stops and becomes untouchable.
                        if (playerDistX * playerDistX + playerDistY * playerDistY < 3600) {
                            markTargetHit(sprite, sprite.spawnIndex);
                            startCloud(sprite);
                            MathUtil.playSound(1);
                            playEvent(115, 1);
                            Sprite linked;
                            if ((linked = Sprite.find((short) linkedId)) != null) {
                                linked.remove();
                            }
                            sprite.aiState = 1;
                            sprite.flags |= 0x800;
                            sprite.hitMask = 0;
                            sprite.flags &= ~8;
                            sprite.targetSpeed = 0;
                            sprite.speed = 0;
                            return;
                        }
                        break;
                    }
                case 1:
                    if (cloudShrinking) {
                        sprite.setAnimation((short) 65, (byte) 1, (byte) 1, (short) -1, false);
                        sprite.aiState = 2;
                        return;
                    }
                    break;
                case 2:
                    if ((sprite.flags & 0x200) == 0) {
                        sprite.flags |= 2;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static void updateSwooper(Sprite sprite, int side, int maxHealth) {
        int speed;
        if (side == 0) {
            speed = 4;
        } else {
            speed = 5;
        }
        int step = MathUtil.fromFixed(MathUtil.mul(MathUtil.toFixed(speed), timeScale));
        int fromX = sprite.homeX;
        int toX = sprite.homeY;
        int fromY = sprite.goalX;
        int toY = sprite.goalY;
        int progress = sprite.range;
        if (frameCounter == sprite.spawnFrame + 1) {
            progress = 1000;
            toY = MathUtil.toFixed(30);
            int halfWidth = MathUtil.toFixed(GameData.mapColumns[GameData.currentMap] * GameData.tileWidth) >> 1;
            if (side == 0) {
                toX = halfWidth >> 1;
            } else {
                toX = halfWidth + (halfWidth >> 1);
            }
            bossBarValue = maxHealth;
            lastBossHealth = maxHealth;
            bossHealth = maxHealth;
            bossHealthMax = maxHealth;
        }
        if (bossHealth > sprite.health) {
            bossHealth = sprite.health;
        }
        // Pick the next point once the previous flight is complete
        if (progress == 1000) {
            fromX = toX;
            fromY = toY;
            switch (stageId) {
                case 9:
                    {
                        int halfWidth = MathUtil.toFixed(GameData.mapColumns[GameData.currentMap] * GameData.tileWidth) >> 1;
                        int spread = MathUtil.toFixed(86);
                        int offset = Math.abs(rng.nextInt() % spread);
                        if (side == 0) {
                            toX = halfWidth - MathUtil.toFixed(10) - offset;
                            break;
                        }
                        toX = halfWidth + MathUtil.toFixed(10) + offset;
                        break;
                    }
                case 15:
                    {
                        int mapWidth = GameData.mapColumns[GameData.currentMap] * GameData.tileWidth;
                        toX = MathUtil.toFixed(Math.abs(rng.nextInt() % 172) + (mapWidth - 172 >> 1));
                        break;
                    }
                default:
                    break;
            }
            if ((toY = rng.nextInt() % MathUtil.toFixed(60)) < 0) {
                toY = -toY;
            }
            progress = 0;
        }
        sprite.x = (toX - fromX) * progress / 1000 + fromX;
        int height = (toY - fromY) * progress / 1000 + fromY;
        int lift = MathUtil.toFixed(10);
        sprite.y = cameraY + MathUtil.toFixed(312) - height - lift;
        int next;
        if ((next = progress + step) > 1000) {
            next = 1000;
        }
        sprite.homeX = fromX;
        sprite.homeY = toX;
        sprite.goalX = fromY;
        sprite.goalY = toY;
        sprite.range = next;
    }

    public static void updateGunship(Sprite sprite, int maxHealth) {
        if (sprite.nextFire == 0) {
            Sprite.scan(sprite, 300, 15, 8);
            if (Sprite.scanFound) {
                spawnBullet(13, 110, sprite.x, sprite.y, 0, sprite.angle, MathUtil.toFixed(7), 2, 3);
            }
            sprite.nextFire = MathUtil.fromFixed(MathUtil.div(walkerFireDelay << 1, timeScale));
        } else {
            sprite.nextFire--;
        }
        int step = MathUtil.fromFixed(MathUtil.mul(MathUtil.toFixed(6), timeScale));
        int fromX = sprite.homeX;
        int toX = sprite.homeY;
        int fromY = sprite.goalX;
        int toY = sprite.goalY;
        int progress = sprite.range;
        if (frameCounter == sprite.spawnFrame + 1) {
            progress = 1000;
            toY = MathUtil.toFixed(30);
            toX = (MathUtil.toFixed(GameData.mapColumns[GameData.currentMap] * GameData.tileWidth) >> 1) >> 1;
            bossBarValue = maxHealth;
            lastBossHealth = maxHealth;
            bossHealth = maxHealth;
            bossHealthMax = maxHealth;
            sprite.nextFire = 0;
        }
        if (progress == 1000) {
            int mapWidth = GameData.mapColumns[GameData.currentMap] * GameData.tileWidth;
            fromX = toX;
            fromY = toY;
            toX = MathUtil.toFixed(Math.abs(rng.nextInt() % 172) + (mapWidth - 172 >> 1));
            if ((toY = rng.nextInt() % MathUtil.toFixed(60)) < 0) {
                toY = -toY;
            }
            progress = 0;
        }
        bossHealth = sprite.health;
        sprite.x = (toX - fromX) * progress / 1000 + fromX;
        int height = (toY - fromY) * progress / 1000 + fromY;
        sprite.y = cameraY + MathUtil.toFixed(312) - height;
        int next;
        if ((next = progress + step) > 1000) {
            next = 1000;
        }
        sprite.homeX = fromX;
        sprite.homeY = toX;
        sprite.goalX = fromY;
        sprite.goalY = toY;
        sprite.range = next;
    }

    public static void updateDiver(Sprite sprite, int maxHealth) {
        int step = MathUtil.fromFixed(MathUtil.mul(MathUtil.toFixed(4), timeScale));
        if (frameCounter == sprite.spawnFrame + 1) {
            sweepProgress = 1000;
            sweepTargetY = 0;
            sweepTargetX = MathUtil.toFixed(GameData.mapColumns[GameData.currentMap] * GameData.tileWidth) >> 1;
            bossBarValue = maxHealth;
            lastBossHealth = maxHealth;
            bossHealth = maxHealth;
            bossHealthMax = maxHealth;
        }
        if (sweepProgress == 1000) {
            int mapWidth = GameData.mapColumns[GameData.currentMap] * GameData.tileWidth;
            sweepStartX = sweepTargetX;
            sweepStartY = sweepTargetY;
            sweepTargetX = Math.abs(rng.nextInt() % 192);
            sweepTargetX += mapWidth - 192 >> 1;
            sweepTargetX = MathUtil.toFixed(sweepTargetX);
            sweepTargetY = rng.nextInt() % 2048;
            sweepProgress = 0;
        }
        sprite.x = (sweepTargetX - sweepStartX) * sweepProgress / 1000 + sweepStartX;
        int depth = (sweepTargetY - sweepStartY) * sweepProgress / 1000 + sweepStartY;
        sprite.y = cameraY + MathUtil.toFixed(312) + depth;
        sweepProgress += step;
        if (sweepProgress > 1000) {
            sweepProgress = 1000;
        }
        bossHealth = sprite.health;
        if (sprite.health > 500) {
            return;
        }
        // Smoke more often as health drops
        int smokeInterval;
        if (sprite.health > 400) {
            smokeInterval = 30;
        } else if (sprite.health > 300) {
            smokeInterval = 20;
        } else if (sprite.health > 200) {
            smokeInterval = 15;
        } else {
            smokeInterval = 9;
        }
        if (frameCounter % smokeInterval == 0) {
            int px = MathUtil.fromFixed(sprite.x);
            int py = MathUtil.fromFixed(sprite.y);
            Sprite smoke = Sprite.spawn((short) 35, px + (Math.abs(rng.nextInt() % 40) - 20),
                    py + (Math.abs(rng.nextInt() % 40) - 30), Effects.layers[5], (short) 3, sprite.linkId);
            smoke.init(0, (short) 122, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
        }
    }

    public static void emitSmoke(Sprite sprite, int fullHealth, int spreadX, int spreadY) {
        if (sprite.health == fullHealth) {
            sprite.delay = 0;
            return;
        }
        if (sprite.delay == 0) {
            int layer;
            if (sprite.type == 67) {
                layer = 3;
            } else {
                layer = 5;
            }
            int px = MathUtil.fromFixed(sprite.x);
            int py = MathUtil.fromFixed(sprite.y);
            Sprite smoke = Sprite.spawn((short) 35, px + (Math.abs(rng.nextInt() % spreadX) - (spreadX >> 1)),
                    py + (Math.abs(rng.nextInt() % spreadY) - (spreadY >> 1)), Effects.layers[layer], (short) 3,
                    sprite.linkId);
            smoke.init(0, (short) 122, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
            sprite.delay = sprite.health * 50 / fullHealth;
            sprite.delay += Math.abs(rng.nextInt() % 5);
            return;
        }
        sprite.delay--;
    }

    public static void setAim(byte mode, short targetId, int x, int y) {
        aimMode = mode;
        aimTargetId = targetId;
        aimX = x;
        aimY = y;
    }

    public static void followAimTarget(Sprite sprite, int behaviour) {
        int x = 0;
        int y = 0;
        short targetType = 0;
        switch (aimMode) {
            case 0:
                return;
            case 1:
                {
                    Sprite target;
                    if ((target = Sprite.find(aimTargetId)) == null) {
                        return;
                    }
                    x = target.x;
                    y = target.y;
                    targetType = target.type;
                    break;
                }
            case 2:
                x = MathUtil.toFixed(aimX);
                y = MathUtil.toFixed(aimY);
                break;
            default:
                break;
        }
        switch (behaviour) {
            case 0:
                chaseTarget(sprite, x, y, targetType);
                break;
            default:
                break;
        }
    }

    private static void chaseTarget(Sprite sprite, int x, int y, short targetType) {
        int difference;
        if ((difference = Math.abs((short) MathUtil.angleTo(x - sprite.x, y - sprite.y) - sprite.angle)) > 180) {
            difference = 360 - difference;
        }
        int firingArc;
        if (sprite.firePattern != 0 && sprite.firePattern != 1 && sprite.firePattern != 2) {
            firingArc = 180;
        } else {
            firingArc = 40;
        }
        if (frameCounter >= sprite.nextFire && difference < firingArc) {
            fireAt(sprite, x, y, sprite.firePattern, sprite.shotSpeed);
            sprite.nextFire = frameCounter + MathUtil.fromFixed(MathUtil.div(sprite.delay, timeScale));
        }
        switch (sprite.aiState) {
            case 0:
                approachTarget(sprite, x, y, targetType);
                return;
            case 1:
                returnHome(sprite, x, y);
                break;
            default:
                break;
        }
    }

    private static void returnHome(Sprite sprite, int x, int y) {
        int dx = sprite.goalX - sprite.x;
        int dy = sprite.goalY - sprite.y;
        sprite.targetHeading = MathUtil.toFixed((short) MathUtil.angleTo(dx, dy));
        sprite.turnRate = retreatTurnRate;
        sprite.targetSpeed = retreatSpeed;
        sprite.acceleration = retreatAccel;
        int reach = sprite.range * 4 / 5;
        if (x > sprite.goalX - reach && x < sprite.goalX + reach && y > sprite.goalY - reach && y < sprite.goalY + reach) {
            sprite.aiState = 0;
        }
        int distX = MathUtil.fromFixed(dx);
        int distY = MathUtil.fromFixed(dy);
        int distanceSquared = distX * distX + distY * distY;
        int restRadius = MathUtil.fromFixed(sprite.range) * 2 / 5;
        if (distanceSquared < restRadius * restRadius && (sprite.flags & 4) == 0) {
            sprite.aiState = 2;
        }
    }

    private static void approachTarget(Sprite sprite, int x, int y, short targetType) {
        int dx = x - sprite.x;
        int dy = y - sprite.y;
        short angle = (short) MathUtil.angleTo(dx, dy);
        sprite.targetHeading = MathUtil.toFixed(angle);
        int turn;
        if ((turn = angle - MathUtil.fromFixed(sprite.heading)) < 0) {
            turn = -turn;
        }
        if (turn > 180) {
            turn = 360 - turn;
        }
        if (turn < 25) {
            sprite.targetHeading = sprite.heading;
        }
        sprite.turnRate = sprite.baseTurnRate;
        sprite.targetSpeed = sprite.baseSpeed;
        sprite.acceleration = MathUtil.toFixed(1);
        int distX = MathUtil.fromFixed(dx);
        int distY = MathUtil.fromFixed(dy);
        int distanceSquared;
        if ((distanceSquared = distX * distX + distY * distY) > 5000) {
            distanceSquared = 5000;
        }
        int stopDistance;
        if (aimMode == 1 && targetType == 46) {
            stopDistance = 3500;
        } else {
            stopDistance = 500;
        }
        if (distanceSquared < stopDistance) {
            distanceSquared = 0;
        }
        // Slow down when close to the target
        sprite.targetSpeed = sprite.targetSpeed * distanceSquared / 5000;
        if (x < sprite.goalX - sprite.range || x > sprite.goalX + sprite.range || y < sprite.goalY - sprite.range || y > sprite.goalY + sprite.range) {
            sprite.aiState = 1;
        }
    }

    private static void fireAt(Sprite sprite, int x, int y, byte pattern, int speed) {
        int angle = 0;
        int slot = -1;
        switch (pattern) {
            case 0:
            case 1:
            case 2:
                angle = sprite.angle;
                slot = 0;
                break;
            case 3:
                slot = 1;
                break;
            case 7:
            case 8:
            case 9:
                angle = (short) MathUtil.angleTo(x - sprite.x, y - sprite.y);
                slot = 0;
                break;
            case 10:
                sprite.homeX += 40;
                sprite.homeX %= 360;
                angle = sprite.homeX;
                slot = 1;
                break;
            case 11:
                angle = sprite.angle;
                break;
            default:
                break;
        }
        switch (slot) {
            case 0:
                if (smallCount >= 8) {
                    return;
                }
                break;
            case 1:
                if (mediumCount >= 9) {
                    return;
                }
                break;
            default:
                break;
        }
        short offsetAngle;
        int offset;
        if ((playerFlags & 0x200000) != 0) {
            offsetAngle = sprite.angle;
            offset = 24;
        } else {
            offset = 0;
            offsetAngle = 0;
        }
        firePattern(pattern, angle, sprite, offsetAngle, speed, offset, slot);
    }

    public static void fireDown(Sprite sprite, int pattern) {
        int angle = 0;
        int speed = 0;
        int slot = -1;
        switch (pattern) {
            case 0:
            case 1:
            case 2:
                angle = 180;
                speed = MathUtil.toFixed(3);
                slot = 0;
                break;
            case 3:
                slot = 1;
                speed = MathUtil.toFixed(2);
                break;
            case 4:
            case 5:
            case 6:
                angle = 180;
                speed = MathUtil.toFixed(2);
                slot = 0;
                break;
            case 7:
            case 8:
            case 9:
                angle = (short) MathUtil.angleTo(player.x - sprite.x, player.y - sprite.y);
                speed = MathUtil.toFixedDecimal(25, 1);
                slot = 0;
                break;
            case 10:
                sprite.homeX += 40;
                sprite.homeX %= 360;
                angle = sprite.homeX;
                slot = 1;
                break;
            case 11:
                angle = 180;
                speed = MathUtil.toFixed(3);
                break;
            default:
                break;
        }
        switch (slot) {
            case 0:
                if (smallCount >= 8) {
                    return;
                }
                break;
            case 1:
                if (mediumCount >= 9) {
                    return;
                }
                break;
            default:
                break;
        }
        short offsetAngle;
        int offset;
        if ((playerFlags & 0x200000) != 0) {
            offsetAngle = sprite.angle;
            offset = 24;
        } else {
            offset = 0;
            offsetAngle = 0;
        }
        firePattern(pattern, angle, sprite, offsetAngle, speed, offset, slot);
    }

    private static void firePattern(int pattern, int angle, Sprite sprite, int offsetAngle, int speed, int offset,
            int slot) {
        switch (pattern) {
            case 0:
            case 4:
            case 7:
                spawnBullet(20, 113, sprite.x, sprite.y, angle, offsetAngle, speed, offset, slot);
                return;
            case 1:
            case 5:
            case 8:
                fireDouble(angle, sprite.x, sprite.y, offsetAngle, speed, offset, slot);
                return;
            case 2:
            case 6:
            case 9:
                fireTriple(angle, sprite.x, sprite.y, offsetAngle, speed, offset, slot);
                return;
            case 3:
                fireRing(sprite.x, sprite.y, speed, slot);
                return;
            case 10:
                spawnBullet(20, 113, sprite.x, sprite.y, angle, 0, MathUtil.toFixed(2), 0, slot);
                return;
            case 11:
                if ((sprite.flags & 4) != 0) {
                    spawnBullet(73, 163, sprite.x, sprite.y, angle, angle, MathUtil.toFixed(3), 0, slot);
                }
                break;
            default:
                break;
        }
    }

    private static void fireRing(int x, int y, int speed, int slot) {
        int angle = Math.abs(rng.nextInt() % 360);
        for (int index = 0; index < 9; index++) {
            spawnBullet(20, 113, x, y, angle, 0, speed, 0, slot);
            if ((angle += 40) >= 360) {
                angle -= 360;
            }
        }
    }

    private static void fireDouble(int angle, int x, int y, int offsetAngle, int speed, int offset, int slot) {
        int leftAngle;
        if ((leftAngle = angle - 7) < 0) {
            leftAngle += 360;
        }
        spawnBullet(20, 113, x, y, leftAngle, offsetAngle, speed, offset, slot);
        int rightAngle;
        if ((rightAngle = angle + 7) >= 360) {
            rightAngle -= 360;
        }
        spawnBullet(20, 113, x, y, rightAngle, offsetAngle, speed, offset, slot);
    }

    private static void fireTriple(int angle, int x, int y, int offsetAngle, int speed, int offset, int slot) {
        spawnBullet(20, 113, x, y, angle, offsetAngle, speed, offset, slot);
        int leftAngle;
        if ((leftAngle = angle - 10) < 0) {
            leftAngle += 360;
        }
        spawnBullet(20, 113, x, y, leftAngle, offsetAngle, speed, offset, slot);
        int rightAngle;
        if ((rightAngle = angle + 10) >= 360) {
            rightAngle -= 360;
        }
        spawnBullet(20, 113, x, y, rightAngle, offsetAngle, speed, offset, slot);
    }
}
