/*
 * Runs the title, name-entry and main-menu screens and draws every screen, all through static
 * state shared with the canvas. Each screen's update method steps a `subState` machine once per
 * call and then asks `gameCanvas` to repaint. The canvas calls back into `paintScreen`, which
 * draws according to `paintMode`. `setScreen` is the only place that switches screens: it records
 * the previous screen, resets `subState` to 0 so the next update runs that screen's init step, and
 * allocates or releases the offscreen buffer. Animation speeds are scaled by `difficulty` through
 * the `GameCore` fixed-value helpers.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
    public static int bestScore;
    public static int frameCounter2;
    public static int currentLevel;
    public static int startLevel;
    public static int frame;
    public static int bonusCounter;
    public static long durationMs;
    public static short bonus;
    public static short glyphCount;
    public static int effectCount;
    public static int cursor;
    /**
     * Speed multiplier used throughout: every per-frame step (menu slide, clip margin, letter
     * scroll, floating-text lifetime) is multiplied or divided by it, so raising it makes all
     * transitions faster.
     */
    public static int difficulty = GameCore.parseFixedDecimal(1, 0);
    public static final int SIZE_SMALL = GameCore.intToFixed(6);
    public static final int SIZE_MEDIUM = GameCore.intToFixed(4);
    public static final int MENU_ROW_HEIGHT = GameCore.intToFixed(25);
    public static final int MENU_COL_WIDTH = GameCore.intToFixed(5);
    public static final int ICON_OFFSET = GameCore.parseFixedDecimal(49, 1);
    public static final int BUTTON_GAP = GameCore.intToFixed(15);
    public static final int BUTTON_WIDTH = GameCore.intToFixed(10);
    public static final int LABEL_GAP = GameCore.intToFixed(10);
    public static int fadeStep;
    public static int displayedTime;
    public static int hudPosB;
    public static String currentStatusText;
    public static int applyBonus;
    public static int subState;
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
    public static boolean dirty;
    private static GameScreen gameCanvas;
    public static Random random;
    public static int frameCounter;
    public static int auxCounter;
    public static long frameStartTime;
    public static long frameNowTime;
    public static Image loadingImage = null;
    public static Image menuImage = null;
    public static Image missionImage;
    public static Image bgImage = null;
    public static long splashEndTime;
    public static boolean bottomHighlight;
    public static boolean isRightHeld;
    public static Image overlayImage;
    public static Graphics screenGraphics;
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
    public static boolean cheatUnlocked = false;
    public static char currentLetter;
    public static int letterOffset;
    public static StringBuffer nameBuffer;
    public static char cursorChar;
    public static int choiceIndex;
    public static int menuItem;
    public static int menuSelectionB;
    public static int menuSelectionC;
    public static int hasOption;
    public static int mapWidth;
    public static int iconX;
    public static int mapOffsetX;
    public static int mapOffsetY;
    // Key sequences entered on the main menu that unlock cheats
    private static final int[] cheatSeqA = new int[] {2, 1, 1, 4, 1, 2};
    /**
     * Position within `cheatSeqA` reached so far; it returns to 0 when the sequence completes or a
     * key outside the expected mask is pressed.
     */
    private static int cheatIndexA;
    private static final int[] cheatSeqB = new int[] {1, 2, 2, 8, 2, 1};
    private static int cheatIndexB;
    /**
     * X coordinates of the 25 sparks; `shortBuffer2` holds their Y coordinates and `sparkActive`
     * marks which slots are in use.
     */
    private static short[] shortBuffer;
    private static short[] shortBuffer2;
    private static boolean[] sparkActive;
    private static int[] indexBuffer;
    private static int[] indexBuffer2;
    /**
     * Per-slot arrays for the 100 particles, allocated by `initParticles` and dropped by
     * `freeParticles`.
     */
    private static byte[] particleLife;
    private static boolean[] enabledFlags;
    private static boolean hasPendingInput;
    public static int originX;
    public static int originY;
    public static int[][] gridValues;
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
                if (GameCore.addHighScore(currentLevel) == true) {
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
        frameCounter2 = 0;
        currentLevel = startLevel;
        setScreen(14, 13, false);
    }

    public static final void nextLevel() {
        GameCore.unloadLevel();
        frameCounter2 = frameCounter2 + 1;
        setScreen(14, 13, false);
    }

    /* Player name entry */
    public static final void updateMission() {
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
                // then starts from level 0 with `frame` set to 3 and zeroed counters, and the name
                // is saved together with the settings.
                if (GameScreen.clipMargin == 88) {
                    System.gc();
                    GameScreen.clipMargin = 0;
                    bestScore = 0;
                    frameCounter2 = 0;
                    frame = 3;
                    currentLevel = 0;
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
    public static final void updateMenu() {
        // Drives the six-item main menu. Sub-state 1 reads keys and runs the selected item.
        // Sub-state 2 slides the current icon off one edge and the next one in from the other.
        // Sub-states 3 and 4 are yes/no prompts whose choice is kept in `hasOption`. The init step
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
                menuSelectionB = -1;
                iconX = 88;
                mapOffsetX = 0;
                hasOption = 0;
                cheatIndexA = 0;
                setScreen(-1, -1, true);
                GameCore.stopAllSounds();
                GameCore.restartSound(0);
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
                int cheatMaskA = cheatSeqA[cheatIndexA];
                if ((GameScreen.keysPressed & cheatMaskA) != 0) {
                    if (++cheatIndexA == cheatSeqA.length) {
                        cheatAComplete = 1;
                        cheatIndexA = 0;
                    }
                } else {
                    int invMaskA = ~cheatSeqA[cheatIndexA];
                    if ((GameScreen.keysPressed & invMaskA) != 0) {
                        cheatIndexA = 0;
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

                // The second sequence is tracked the same way but only sets `cheatUnlocked`.
                int cheatMaskB = cheatSeqB[cheatIndexB];
                if ((GameScreen.keysPressed & cheatMaskB) != 0) {
                    if (++cheatIndexB == cheatSeqB.length) {
                        cheatUnlocked = true;
                        cheatIndexB = 0;
                    }
                } else {
                    int invMaskB = ~cheatSeqB[cheatIndexB];
                    if ((GameScreen.keysPressed & invMaskB) != 0) {
                        cheatIndexB = 0;
                    }
                }

                // Menu navigation
                if ((GameScreen.keysHeld & 4) != 0) {
                    // The target item wraps around the six entries. For example, moving back from
                    // item 0 gives item 5, and moving forward from item 5 gives item 0. The slide
                    // direction here is +1 and below it is -1.
                    menuSelectionB = menuItem - 1;
                    if (menuSelectionB < 0) {
                        menuSelectionB = 5;
                    }
                    startScroll(1);
                    iconX = 88;
                    subState = 2;
                }
                if ((GameScreen.keysHeld & 8) != 0) {
                    menuSelectionB = menuItem + 1;
                    if (menuSelectionB > 5) {
                        menuSelectionB = 0;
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
                        // Scrolls the text page. The value falls while key bit 2 is held and
                        // `mapOffsetY` is above 138, and rises with key bit 1. It is capped at 20,
                        // which is also its value on entering the page.
                        if (((GameScreen.keysHeld & 2) != 0) && mapOffsetY > 138) {
                            menuSelectionC = menuSelectionC - GameCore.fixedToInt(GameCore.fixedMultiply(SIZE_MEDIUM, difficulty));
                            bottomHighlight = true;
                        }
                        if ((GameScreen.keysHeld & 1) != 0) {
                            menuSelectionC = menuSelectionC + GameCore.fixedToInt(GameCore.fixedMultiply(SIZE_MEDIUM, difficulty));
                            isRightHeld = true;
                        }
                        if (menuSelectionC > 20) {
                            menuSelectionC = 20;
                        }
                        break;

                    case 2:
                        // Counts `mapWidth` down from the 100 it gets on entry to 0, at a rate
                        // scaled by `difficulty`.
                        mapWidth = mapWidth - GameCore.fixedToInt(GameCore.fixedMultiply(BUTTON_WIDTH, difficulty));
                        if (mapWidth < 0) {
                            mapWidth = 0;
                        }
                        break;

                    // Options
                    case 3:
                        if ((GameScreen.keysPressed & 16) != 0) {
                            switch (hasOption) {
                                // Sound
                                case 0:
                                    GameCore.stopAllSounds();
                                    if (GameCore.soundEnabled) {
                                        GameCore.soundEnabled = false;
                                    } else {
                                        GameCore.soundEnabled = true;
                                        GameCore.restartSound(0);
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
                if (menuSelectionB != -1) {
                    iconX += mapOffsetX;
                    if ((iconX > 176) || (iconX < 0)) {
                        menuItem = menuSelectionB;
                        menuSelectionB = -1;
                        if (mapOffsetX > 0) {
                            startScroll(1);
                            iconX = 0;
                        } else {
                            startScroll(-1);
                            iconX = 176;
                        }
                        isTransitionActive = true;
                        switch (menuItem) {
                            case 0:
                                hasOption = 0;
                                break;

                            case 1:
                            case 4:
                                menuSelectionC = 20;
                                mapOffsetY = 999;
                                break;

                            case 2:
                                mapWidth = 100;
                                break;

                            case 3:
                                hasOption = 0;
                                break;

                            case 5:
                                hasOption = 0;
                                break;

                            default:
                                break;
                        }

                    }
                } else if (iconX < 88) {
                    iconX += mapOffsetX;
                    if (iconX >= 88) {
                        iconX = 88;
                        subState = 1;
                        mapOffsetX = 0;
                    }
                } else {
                    // Same as the branch above, for an icon that re-entered from the right and
                    // moves left.
                    iconX += mapOffsetX;
                    if (iconX < 88) {
                        iconX = 88;
                        subState = 1;
                        mapOffsetX = 0;
                    }
                }
                break;

            // Two-choice prompt
            case 3:
                // Two-choice prompt: the key bits 2 and 1 move the choice, which is clamped to
                // 0..1. Choice 0 returns to the menu; choice 1 switches to screen 13 with paint
                // mode 12.
                if ((GameScreen.keysPressed & 2) != 0) {
                    hasOption++;
                }
                if ((GameScreen.keysPressed & 1) != 0) {
                    hasOption--;
                }
                if (hasOption > 1) {
                    hasOption = 1;
                }
                if (hasOption < 0) {
                    hasOption = 0;
                }
                if ((GameScreen.keysPressed & 16) != 0) {
                    if (hasOption == 0) {
                        subState = 1;
                    } else {
                        setScreen(13, 12, false);
                    }
                }
                break;

            // "Are you sure"
            case 4:
                if ((GameScreen.keysPressed & 2) != 0) {
                    hasOption++;
                }
                if ((GameScreen.keysPressed & 1) != 0) {
                    hasOption--;
                }
                // Key bit 64 cancels back to the menu. On confirm, choice 1 resets progress and
                // starts afresh on screen 6, and choice 0 continues on screen 7.
                if ((GameScreen.keysPressed & 64) != 0) {
                    subState = 1;
                }
                if (hasOption > 1) {
                    hasOption = 1;
                }
                if (hasOption < 0) {
                    hasOption = 0;
                }
                if ((GameScreen.keysPressed & 16) != 0) {
                    if (hasOption == 1) {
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
        // A screen change made this frame leaves `applyBonus` no longer 5, so garbage collection
        // runs only once the menu has been left.
        if (applyBonus != 5) {
            System.gc();
        }
    }

    public static final void startScroll(int direction) {
        // Slide speed is `LABEL_GAP` times `difficulty`, in pixels per frame; the sign of
        // `direction` sets which way the icon moves.
        mapOffsetX = GameCore.fixedToInt(GameCore.fixedMultiply(LABEL_GAP, difficulty));
        mapOffsetX *= direction;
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
            missionIndex = applyBonus;
            applyBonus = nextScreen;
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
                GameScreen.prepareGraphics(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                // The bar grows in steps towards the current progress
                int targetWidth = fadeStep * 170 / hudPosB + 85;
                if (displayedTime < targetWidth) {
                    displayedTime += 25;
                    if (displayedTime > targetWidth) {
                        displayedTime = targetWidth;
                    }
                }
                drawProgressBar(graphics, displayedTime, 90, 125, 30, 30, 4, 0);
                // Anchor 3 centres the image on the screen's midpoint.
                graphics.drawImage(loadingImage, 88, 104, 3);
                GameCore.font.drawString(graphics, GameCore.texts[0], 17, 79, (byte) 4);
                if (paintMode == 13) {
                    GameCore.font.drawStringWrapped(graphics, currentStatusText, 17, 94, 0, 208, (byte) 4);
                }
                return;
            }

            case 1:
            case 2:
            case 3:
            case 12: {
                GameScreen.prepareGraphics(graphics);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                if (paintMode != 1 && paintMode != 12) {
                    graphics.drawImage(missionImage, 88, 104, 3);
                    return;
                }
                // Modes 1 and 12 centre the image and the wrapped text below it as a single block.
                // For example, a 60-pixel image with 20 pixels of text gives 104 - (60+20+10)/2 =
                // 59 for the image top.
                int imageY = 104 - ((missionImage.getHeight() + GameCore.font.textHeight(GameCore.texts[2]) + 10) >> 1);
                graphics.drawImage(missionImage, 88, imageY, 17);
                GameCore.font.drawStringWrapped(graphics, GameCore.texts[2], 88, imageY + missionImage.getHeight() + 10, 0, 208, (byte) 1);
                return;
            }

            case 4: {
                GameScreen.prepareGraphics(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(menuImage, 88, 104, 3);
                GameCore.font.drawString(graphics, GameCore.texts[1], 88, 104, (byte) 1);
                GameCore.font.drawString(graphics, GameCore.texts[34], 5, 196, (byte) 4);
                GameCore.font.drawString(graphics, GameCore.texts[35], 171, 196, (byte) 2);
                return;
            }

            case 5:
                paintMainMenu(graphics);
                return;

            case 6:
                paintNewGame(graphics);
                return;

            case 7:
                paintContinue(graphics);
                return;

            case 8:
                paintMissionScreen(graphics);
                return;

            case 9:
                paintOverlayScreen(graphics);
                return;

            // In game
            case 10: {
                GameCore.drawLevel(graphics);
                if ((stateFlags & 0x2000000) != 0) {
                    drawSparks(graphics);
                }
                if ((stateFlags & 0x4000000) != 0) {
                    drawParticles(graphics);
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
                    GameScreen.prepareFloatingText(graphics);
                    GameCore.font.drawString(graphics, String.valueOf(dragIndex), textX, textY, (byte) 1);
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
                    GameScreen.prepareFloatingText(graphics);
                    GameCore.font.drawString(graphics, "+" + String.valueOf(comboValue), textX, textY, (byte) 1);
                }
                if (frameCounter - bonusHitTick < showTime && frameCounter > showTime) {
                    bonusX += bonusVX / 100;
                    bonusY += bonusVY / 100;
                    bonusVX = bonusVX * 95 / 100;
                    bonusVY = bonusVY * 95 / 100;
                    int textX = GameCore.fixedToInt(bonusX - originX);
                    int textY = GameCore.fixedToInt(bonusY - originY);
                    GameScreen.prepareFloatingText(graphics);
                    GameCore.font.drawString(graphics, GameCore.texts[spriteIds[bonusIndex]], textX, textY, (byte) 1);
                }
                // The HUD layers are drawn last so they sit on top of the level and the effects.
                drawStatusBar(graphics);
                drawGameOverlay(graphics);
                drawMessages(graphics);
                if (checkCollisions == 1 || checkCollisions == 2) {
                    drawPauseBox(graphics);
                }
                return;
            }

            case 11: {
                GameScreen.prepareGraphics(graphics);
                graphics.setColor(0);
                graphics.fillRoundRect(28, 84, 120, 50, 10, 10);
                graphics.setColor(16777215);
                graphics.drawRoundRect(28, 84, 120, 50, 10, 10);
                // A small centred dialog: sub-state 1 shows two lines, and any other sub-state
                // shows one line at the dialog's middle.
                if (subState == 1) {
                    GameCore.font.drawString(graphics, GameCore.texts[38], 88, 94, (byte) 1);
                    GameCore.font.drawString(graphics, GameCore.texts[39], 88, 114, (byte) 1);
                    return;
                }
                GameCore.font.drawString(graphics, GameCore.texts[38], 88, 104, (byte) 1);
                break;
            }

            default:
                break;
        }
    }

    public static final void initSparks() {
        // Allocates 25 spark slots, all inactive, and sets the flag bit that makes the in-game
        // paint call `drawSparks`.
        shortBuffer = new short[25];
        shortBuffer2 = new short[25];
        sparkActive = new boolean[25];
        for (int index = 0; index < 25; index++) {
            sparkActive[index] = false;
        }
        stateFlags |= 0x2000000;
    }

    public static final void freeSparks() {
        shortBuffer2 = null;
        shortBuffer = null;
        sparkActive = null;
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
                    shortBuffer[index] += 6;
                    shortBuffer2[index] += 4;
                }
                if (shortBuffer[index] <= 168 && shortBuffer2[index] <= 192) {
                    // Each spark is drawn as an 8-by-4 streak along its direction of travel.
                    graphics.drawLine(shortBuffer[index], shortBuffer2[index], shortBuffer[index] + 8, shortBuffer2[index] + 4);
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
                    shortBuffer[slot] = (short) Math.abs(random.nextInt() % 168);
                    shortBuffer2[slot] = 0;
                    break;
                case 1:
                    shortBuffer[slot] = 0;
                    shortBuffer2[slot] = (short) Math.abs(random.nextInt() % 192);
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
        indexBuffer = new int[100];
        indexBuffer2 = new int[100];
        particleLife = new byte[100];
        enabledFlags = new boolean[100];
        for (int index = 0; index < 100; index++) {
            enabledFlags[index] = false;
        }
        hasPendingInput = false;
        stateFlags |= 0x4000000;
    }

    public static final void freeParticles() {
        // Drops all particle arrays. The `0x4000000` bit is not cleared here, so `drawParticles`
        // is still called after this while the bit stays set.
        indexBuffer2 = null;
        indexBuffer = null;
        particleLife = null;
        enabledFlags = null;
    }
}
