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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
    public static int currentLevel;
    /**
     * Watched by the timer badge: paintOverlay compares it with bannerSlideLast each frame, and
     * any change slides the badge in.
     */
    public static int vulnerabilityTimer;
    /**
     * The countdown's start time in milliseconds; paintTimer measures elapsed time from here.
     */
    public static long cycleStartTime;
    /**
     * Total countdown length in milliseconds; paintTimer subtracts the un-paused elapsed time from
     * it.
     */
    public static long durationMs;
    public static int counter;
    /**
     * Fixed-point speed factor; every per-frame step below is a fixed constant multiplied by it
     * and converted back to an int, so all menu animation speeds scale together.
     */
    public static int difficulty = GameCore.makeFixed(1, 0);
    public static final int FIXED_SIX = GameCore.intToFixed(6);
    public static final int SIZE_MEDIUM = GameCore.intToFixed(4);
    public static final int FIXED_TWENTY_FIVE = GameCore.intToFixed(25);
    public static final int FIXED_FIVE = GameCore.intToFixed(5);
    public static final int FIXED_FORTY_NINE_ONE = GameCore.makeFixed(49, 1);
    public static final int FIXED_FIFTEEN = GameCore.intToFixed(15);
    public static final int BASE_SIZE = GameCore.intToFixed(25);
    public static final int FIXED_TEN = GameCore.intToFixed(10);
    public static final int SECOND_FIXED_TEN = GameCore.intToFixed(10);
    public static final int LABEL_HEIGHT = GameCore.intToFixed(20);
    public static int dialogType;
    /**
     * Horizontal position of the sliding menu page; updateSlide moves it by cameraX and it rests
     * at 84 between slides.
     */
    public static int renderSprites;
    /**
     * Per-frame slide speed, positive for a slide to the previous page and negative for the next;
     * it is 0 at rest.
     */
    public static int cameraX;
    /**
     * Page waiting to be shown once the current page has slid off screen, or -1 when no switch is
     * pending.
     */
    public static int cameraY;
    public static int cursorY;
    private static boolean locked;
    public static int areaLeft;
    public static int areaTop;
    public static int areaRight;
    public static int areaBottom;
    public static int areaValue;
    public static int subState;
    public static int stateFlags;
    public static int checkCollisions;
    public static boolean resumeRequested;
    public static int drawText;
    public static int cursor;
    /**
     * Sum of all finished pause lengths in milliseconds, added each time a pause ends in
     * updatePaused or in checkCollisions state 5.
     */
    public static long pausedDurationMs;
    /**
     * Length of the pause now in progress, refreshed every paused frame and zeroed when the pause
     * ends, so paintTimer can exclude it before it is folded into pausedDurationMs.
     */
    public static long bonusTimeMs;
    /**
     * Start time of the current pause, stamped by startRound or by checkCollisions state 3.
     */
    public static long lastPause;
    public static int frameCounter;
    public static int fullCircle = GameCore.intToFixed(360);
    public static SceneObjects horus;
    public static byte levelId;
    public static Image menuImage = null;
    public static boolean bottomHighlight;
    public static boolean topHighlight;
    public static Image overlayImage;
    public static Graphics buffer;
    public static boolean isTransitionActive;
    public static int resultCode;
    public static boolean shortcutEnabled = false;
    /**
     * Text indices of the bottom labels, indexed by menuItem, so menuItem must stay in 0..5.
     */
    public static short[] iconIds = {3, 4, 5, 6, 7, 8};
    public static int menuItem;
    public static int menuSelectionB;
    public static int textScrollY;
    public static int hasOption;
    public static int mapOffsetX;
    public static int iconX;
    public static int labelOffset;
    public static int menuSelectionC;
    public static boolean hasBonus;
    public static boolean hasRouteA;
    public static int hitFlashA;
    public static int arcSpan;
    public static int hitFlashC;
    public static int hitFlashD;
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
    public static int barAState;
    public static int barAX;
    public static int barATimer;
    public static int barAValue;
    public static int barAStep;
    public static int barAGoal;
    public static int barALast;
    public static int barAMax;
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
    public static int[] hudOffsets;

    public static final void paintMenu(Graphics g) {
        // Baseline for the bottom label row, one font height above the 208-pixel screen bottom.
        int labelY = 208 - GameCore.fontHeight - 1;
        boolean showArrows = true;
        Graphics screen = g;
        Graphics canvas = buffer;
        // The page body is redrawn into buffer only while a transition is active; the overlay,
        // label and arrows below are drawn on every call.
        if (isTransitionActive) {
            GameScreen.resetClip(canvas);
            canvas.setColor(0);
            canvas.fillRect(0, 0, 176, 208);
            // Anchor 3 centres the background image both ways on the 176 by 208 area.
            canvas.drawImage(menuImage, 88, 104, 3);
            switch (menuItem) {
                case 0:
                    if (subState == 4) {
                        GameCore.font.drawString(canvas, GameCore.texts[20], 88, 111, (byte) 1);
                        int selectionY;
                        // The selection marker sits on the first choice row at 130 or on the
                        // second at 142, and hasOption picks the row.
                        if (hasOption == 0) {
                            selectionY = 130;
                        } else {
                            selectionY = 142;
                        }

                        drawSelection(canvas, 88, 60, selectionY);
                        // The font splits the string into lines at each "|", so both choices are
                        // drawn as one call.
                        String choices = GameCore.texts[21] + "|" + GameCore.texts[22] + "|";
                        GameCore.font.drawString(canvas, choices, 88, 128, 0, 208, (byte) 1);
                        showArrows = false;
                    } else {
                        GameCore.font.drawString(canvas, GameCore.texts[23], 88, 103, 0, 208, (byte) 1);
                        GameCore.font.drawString(canvas, GameCore.texts[24], 88, 128, 0, 208, (byte) 1);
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
                    menuSelectionC = GameCore.font.drawString(canvas, pageText, 88, textScrollY, 10, 148, (byte) 1);
                    GameScreen.resetClip(canvas);
                    // The up arrow shows only once the text has scrolled away from its top
                    // position of 20.
                    if (textScrollY != 20) {
                        drawUpArrow(canvas, 88, 7, topHighlight ? 16777215 : 16711680);
                    }

                    // drawString returns a position that is kept in menuSelectionC; when it
                    // exceeds the clip bottom of 138, text remains below and the down arrow is
                    // shown.
                    if (menuSelectionC > 138) {
                        drawDownArrow(canvas, 88, 151, bottomHighlight ? 16777215 : 16711680);
                    }
                    break;
                case 2:
                    int rowY = 10;

                    for (int row = 0; row < 10; ++row) {
                        // Names are left-aligned and scores right-aligned, so raising mapOffsetX
                        // pushes both columns outward by the same amount.
                        GameCore.font.drawString(canvas, GameCore.highScoreNames[row], 20 - mapOffsetX, rowY, (byte) 4);
                        GameCore.font.drawString(canvas, String.valueOf(GameCore.highScores[row]), 156 + mapOffsetX, rowY, (byte) 2);
                        rowY += GameCore.fontHeight + 2;
                    }
                    break;
                case 3:
                    String soundLabel;
                    if (GameCore.soundEnabled) {
                        soundLabel = GameCore.texts[11];
                    } else {
                        soundLabel = GameCore.texts[12];
                    }

                    GameCore.font.drawString(canvas, GameCore.texts[13], 88, 14, (byte) 1);
                    // Rows step by font height plus a gap; the marker is drawn 2 pixels below
                    // whichever row hasOption selects.
                    int y = 14 + (GameCore.fontHeight + 2);
                    if (hasOption == 0) {
                        drawSelection(canvas, 88, 20, y + 2);
                    }

                    GameCore.font.drawString(canvas, soundLabel, 88, y, (byte) 1);
                    // Two row heights are skipped after the sound label, so the second marker
                    // position lies below it.
                    y += GameCore.fontHeight + 8;
                    y += GameCore.fontHeight + 2;
                    if (hasOption == 1) {
                        drawSelection(canvas, 88, 20, y + 2);
                    }

                    y += GameCore.fontHeight + 12;
                    GameCore.font.drawString(canvas, GameCore.texts[17], 88, y, 0, 208, (byte) 1);
                    break;
                case 5:
                    if (subState == 3) {
                        int confirmY = 0;
                        if (hasOption == 0) {
                            confirmY = 130;
                        } else {
                            confirmY = 141;
                        }

                        drawSelection(canvas, 88, 18, confirmY);
                        GameCore.font.drawString(canvas, GameCore.texts[18], 88, 98, 0, 208, (byte) 1);
                        String confirmChoices = GameCore.texts[35] + "|" + GameCore.texts[34];
                        GameCore.font.drawString(canvas, confirmChoices, 88, 128, 0, 208, (byte) 1);
                        showArrows = false;
                    } else {
                        GameCore.font.drawString(canvas, GameCore.texts[19], 88, 138, 0, 208, (byte) 1);
                    }
                    break;
            }
        }

        screen.drawImage(overlayImage, 0, 0, 20);
        if (menuItem == 0 && subState == 4) {
            GameScreen.resetClip(screen);
            GameCore.font.drawString(screen, GameCore.texts[15], 5, 196, (byte) 4);
        } else {
            // The label clip spans x 15 to 166, which keeps the scrolled label clear of the arrows
            // at 8 and 168.
            screen.setClip(15, 0, 151, 208);
            GameCore.font.drawString(screen, GameCore.texts[iconIds[menuItem]], iconX, labelY, (byte) 1);
        }

        GameScreen.resetClip(screen);
        if (showArrows) {
            GameScreen.resetClip(screen);
            int arrowColor;
            // The left arrow takes the highlight colour only while the label is shifting right
            // (labelOffset above 0) and menuSelectionB is set; the right arrow below mirrors this.
            if (labelOffset > 0 && menuSelectionB != -1) {
                arrowColor = 16777215;
            } else {
                arrowColor = 16711680;
            }

            drawArrow(screen, 2, 6, 8, labelY + 2, arrowColor);
            if (labelOffset < 0 && menuSelectionB != -1) {
                arrowColor = 16777215;
            } else {
                arrowColor = 16711680;
            }

            drawArrow(screen, 3, 6, 168, labelY + 2, arrowColor);
        }

    }

    public static final void shutdown() {
        // Releases the screen before the core, in that order.
        GameScreen.release();
        GameCore.release();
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
                    returnToMenu();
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
        if (cameraY != -1) {
            renderSprites += cameraX;
            // With cameraX 25 from 84, the page reaches 109, 134, 159 and then 184, which is past
            // 168, so the switch happens and it restarts at 0.
            if (renderSprites > 168 || renderSprites < 0) {
                dialogType = cameraY;
                cameraY = -1;
                if (cameraX <= 0) {
                    renderSprites = 168;
                } else {
                    renderSprites = 0;
                }
            }
        } else if (renderSprites < 84) {
            renderSprites += cameraX;
            if (renderSprites >= 84) {
                renderSprites = 84;
                subState = 0;
                cameraX = 0;
            }
        } else {
            // A page entering from the right moves down until it passes 84, then is clamped there.
            renderSprites += cameraX;
            if (renderSprites < 84) {
                renderSprites = 84;
                subState = 0;
                cameraX = 0;
            }
        }

    }

    public static final void updateMenuInput() {
        if ((GameScreen.keysHeld & 4) != 0) {
            // Moves to the previous page and wraps 0 to 4. Page 3 is always skipped in either
            // direction, so 4 goes to 2.
            cameraY = dialogType - 1;
            if (cameraY < 0) {
                cameraY = 4;
            }

            if (cameraY == 3) {
                --cameraY;
            }

            // A positive speed slides the page to the right; the slide starts from the resting
            // position 84.
            cameraX = GameCore.fixedToInt(GameCore.fixedMultiply(BASE_SIZE, difficulty));
            renderSprites = 84;
            subState = 1;
        }

        if ((GameScreen.keysHeld & 8) != 0) {
            // Moves to the next page and wraps 4 to 0, skipping 3; for example, from 2 the next
            // page is 4.
            cameraY = dialogType + 1;
            if (cameraY > 4) {
                cameraY = 0;
            }

            if (cameraY == 3) {
                ++cameraY;
            }

            cameraX = -GameCore.fixedToInt(GameCore.fixedMultiply(BASE_SIZE, difficulty));
            renderSprites = 84;
            subState = 1;
        }

        topHighlight = false;
        bottomHighlight = false;
        // Moving the cursor down is allowed only while drawText is above 170; startRound sets it
        // to 999.
        if ((GameScreen.keysHeld & 2) != 0 && drawText > 170) {
            cursor -= GameCore.fixedToInt(GameCore.fixedMultiply(SIZE_MEDIUM, difficulty));
            bottomHighlight = true;
        }

        if ((GameScreen.keysHeld & 1) != 0) {
            cursor += GameCore.fixedToInt(GameCore.fixedMultiply(SIZE_MEDIUM, difficulty));
            topHighlight = true;
        }

        // The cursor is capped at 59 from above only; there is no lower clamp here.
        if (cursor > 59) {
            cursor = 59;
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
        Effects.update(levelId, (SceneObjects) null);
        SceneObjects.updateAll();
        TileMap.updateAnimations();
        resetRound();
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
                // 0 and sets the cursor to its cap of 59.
                renderSprites = 84;
                cameraX = 0;
                cursorY = 0;
                drawText = 999;
                cursor = 59;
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
            bannerImage = GameCore.loadPaletteImage("hud.png", 0);
        }

        // Both left gauges start fully shown at y 5 and held for 30 frames, so they are visible
        // when a level begins. A value of 600 is a full bottom bar, because paintBottomBar scales
        // by 600.
        bannerState = 2;
        bannerY = 5;
        bannerTimer = 30;
        bannerLimit = 600;
        bannerHeight = 600;
        barAState = 0;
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
                if (vulnerabilityTimer != bannerSlideLast) {
                    bannerSlideState = 1;
                    bannerSlideY = -20;
                    bannerSlideValue = bannerSlideLast;
                }
            } else {
                slideBannerB();
            }
        }

        if (bannerSlideState != 0) {
            paintTimerBadge(g);
        }

        GameCore.drawNumber(g, 158, 7, currentLevel, true);
        if (horus != null) {
            if (checkCollisions != 1) {
                if (bannerState == 0) {
                    if (horus.vulnerabilityDecay != bannerLimit) {
                        bannerState = 1;
                        bannerY = -20;
                        bannerHeight = bannerLimit;
                        // Any drop is spread over about 12 frames, so a fall from 600 to 300 moves
                        // by 25 per frame; a rise instead climbs by 30 per frame in slideBannerA.
                        bannerStep = (bannerHeight - horus.vulnerabilityDecay) / 12;
                    }
                } else {
                    slideBannerA();
                }
            }

            if (bannerState != 0) {
                paintBottomBar(g);
            }
        }

        if (checkCollisions != 1 && active) {
            if (barAState == 0) {
                if (barAGoal != barALast) {
                    barAState = 1;
                    barAX = -30;
                    barAValue = barALast;
                    // barAValue starts at the previous value and eases toward barAGoal; the top
                    // bar is only triggered while active is set.
                    barAStep = (barAValue - barAGoal) / 12;
                }
            } else {
                slideBarA();
            }
        }

        if (barAState != 0) {
            paintTopBar(g);
        }

        if (hasBonus && boostActive) {
            paintCompass(g);
        }

        // This icon sits in the same top-left area as the bottom-bar gauge, so it is drawn only
        // while that gauge is hidden. Its window of hitFlashC by hitFlashD is centred on (15, 12).
        if (hasRouteA && bannerState == 0) {
            int clipX = 15 - (hitFlashC >> 1);
            int clipY = 12 - (hitFlashD >> 1);
            GameScreen.resetHudClip(g);
            g.setClip(clipX, clipY, hitFlashC, hitFlashD);
            g.drawImage(bannerImage, clipX - hitFlashA, clipY - arcSpan, 20);
            GameCore.drawNumber(g, 33, 7, hudValues[0] - hudOffsets[0], false);
        }

        // The countdown shares screen space with the gauges, so it is shown only when both left
        // gauges are hidden.
        boolean barsHidden = bannerState == 0 && bannerSlideState == 0;
        if (finished && barsHidden) {
            paintTimer(g);
        }

        // remember this frame's values to spot changes on the next one
        bannerLimit = horus.vulnerabilityDecay;
        barALast = barAGoal;
        bannerSlideLast = vulnerabilityTimer;
    }

    public static final void paintTopBar(Graphics g) {
        int offset = 0;
        // The bar is 49 pixels wide; a value of 300 out of 600 gives 24 filled pixels and 25 empty
        // ones. Each part is a clipped draw from a different row of the HUD image.
        int filled = barAValue * 49 / barAMax;
        g.setClip(barAX, 25, filled, 10);
        g.drawImage(bannerImage, barAX - offset, -7, 20);
        int empty = 49 - filled;
        g.setClip(barAX + filled, 25, empty, 10);
        g.drawImage(bannerImage, barAX - offset, -17, 20);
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

    public static final void paintTimerBadge(Graphics g) {
        GameScreen.resetHudClip(g);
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
        int angle = GameCore.atan2Degrees(targetX - horus.posX, targetY - horus.posY);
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
            GameScreen.resetHudClip(g);
            GameCore.font.drawString(g, ":", 77, 6, (byte) 4);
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

    public static final void slideBarA() {
        // States are 0 hidden, 1 sliding in, 2 holding and 3 sliding out. From x -30 at 6 per
        // frame, it arrives in six frames and is clamped to 5.
        switch (barAState) {
            case 1:
                barAX += 6;
                if (barAX >= 5) {
                    barAState = 2;
                    barATimer = 30;
                    barAX = 5;
                }
                break;
            case 2:
                // barALast holds the previous frame's goal, so any new change restarts the
                // 30-frame hold.
                if (barAGoal != barALast) {
                    barATimer = 30;
                }

                // Decreases step by barAStep and increases by 30, with each side clamped so the
                // value never overshoots the goal.
                if (barAValue > barAGoal) {
                    barAValue -= barAStep;
                    if (barAValue < barAGoal) {
                        barAValue = barAGoal;
                    }
                }

                if (barAValue < barAGoal) {
                    barAValue += 30;
                    if (barAValue > barAGoal) {
                        barAValue = barAGoal;
                    }
                }

                --barATimer;
                if (barATimer == 0) {
                    barAState = 3;
                }
                break;
            case 3:
                // A change while sliding out sends the bar back to sliding in from its current x,
                // so it does not jump.
                if (barAGoal != barALast) {
                    barAState = 1;
                    barATimer = 30;
                }

                barAX -= 6;
                if (barAX < -30) {
                    barAState = 0;
                }
        }

    }

    public static final void slideBannerA() {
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
                // The goal is read live from vulnerabilityDecay; bannerLimit holds last frame's
                // value, so a fresh change keeps the gauge on screen.
                if (horus.vulnerabilityDecay != bannerLimit) {
                    bannerTimer = 30;
                }

                if (bannerHeight > horus.vulnerabilityDecay) {
                    bannerHeight -= bannerStep;
                    if (bannerHeight < horus.vulnerabilityDecay) {
                        bannerHeight = horus.vulnerabilityDecay;
                    }
                }

                if (bannerHeight < horus.vulnerabilityDecay) {
                    bannerHeight += 30;
                    if (bannerHeight > horus.vulnerabilityDecay) {
                        bannerHeight = horus.vulnerabilityDecay;
                    }
                }

                --bannerTimer;
                if (bannerTimer == 0) {
                    bannerState = 3;
                }
                break;
            case 3:
                if (horus.vulnerabilityDecay != bannerLimit) {
                    bannerState = 1;
                    bannerTimer = 30;
                }

                bannerY -= 3;
                if (bannerY < -20) {
                    bannerState = 0;
                }
        }

    }

    public static final void slideBannerB() {
        switch (bannerSlideState) {
            case 1:
                bannerSlideY += 3;
                if (bannerSlideY >= 5) {
                    bannerSlideState = 2;
                    bannerSlideTimer = 30;
                    bannerSlideY = 5;
                    // On arrival the badge keeps showing the old value for 15 frames before
                    // bannerSlideValue switches to the current vulnerabilityTimer.
                    bannerHold = 15;
                }
                break;
            case 2:
                // A change during the hold resets only the 30-frame timer, not the 15-frame value
                // delay.
                if (vulnerabilityTimer != bannerSlideLast) {
                    bannerSlideTimer = 30;
                }

                if (bannerHold > 0) {
                    --bannerHold;
                }

                if (bannerHold == 0) {
                    bannerSlideValue = vulnerabilityTimer;
                }

                --bannerSlideTimer;
                if (bannerSlideTimer == 0) {
                    bannerSlideState = 3;
                }
                break;
            case 3:
                if (vulnerabilityTimer != bannerSlideLast) {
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
            tickRaceState();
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
        GameScreen.resetHudClip(g);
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
            drawFrameEffect(g, 255, 3, 22, panelTop + 1, 22, 2, 0);
            GameScreen.resetHudClip(g);
        } else {
            g.setClip(1, panelTop, 24, 24);
            g.drawImage(bannerImage, 1, panelTop - 84, 20);
            GameScreen.resetHudClip(g);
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
        fuel = GameCore.font.drawString(g, message, GameCore.fixedToInt(damage), textY, (byte) 4);
        // Holding this key records the current message id in msgLastId.
        if ((GameScreen.keysHeld & 1024) != 0) {
            msgLastId = msgId;
        }

    }
}
