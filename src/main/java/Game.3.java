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
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

    /**
     * Full-screen size used when clearing; other code uses a 168x192 area centred at (84,96) or
     * (88,104).
     */
    private static final int VIRTUAL_HEIGHT = 208;
    private static final int VIRTUAL_WIDTH = 176;

    // Level & scores
    public static int    bestScore;
    public static int    levelScore;
    public static int    levelTime;
    public static long   durationMs;
    public static short  maxBonus;
    public static short  bonus;
    public static short  glyphCount;
    public static short  ammo;
    public static int    effectCount;
    /**
     * Fixed-point factor multiplied into slider steps and marker angle increments, so 1.0 keeps
     * the base speeds.
     */
    public static int    difficulty = GameCore.parseFixedDecimal(1, 0);  // 1.0 fixed

    // Menu dialog state
    public static int    dialogType;
    /**
     * Used as the x centre of the dialog's option label and of its pulse marker.
     */
    public static int    renderSprites;
    /**
     * The sign of cameraX picks which dialog arrow is white; cameraY of -1 keeps both arrows red.
     */
    public static int    cameraX;
    public static int    cameraY;
    /**
     * Percentage 0..100 that scales the dialog out from the centre: at 100 it is 166x190 at (1,1),
     * at 0 it is empty at (84,96).
     */
    public static int    cursorY;

    // Slider state
    public static int     hudPosC;
    /**
     * Slot 0 slider state: fixed-point x position and direction, where true means moving towards
     * the minimum.
     */
    public static int     animFrame;
    /**
     * Slot 1 slider state, with the same meaning as the slot 0 pair.
     */
    public static boolean showHud    = false;
    public static boolean sliderDirB = false;

    public static String currentStatusText;
    public static String bodyText;
    /**
     * Picks which content the score and info screens draw; other values draw only the background.
     */
    public static int    subState;
    public static int    missionIndex = 0;
    /**
     * Non-zero freezes the particle field: no spawning and no movement.
     */
    public static int    checkCollisions;
    /**
     * Return value of the dialog body text draw; above 170, the lower scroll marker is shown.
     */
    public static int    drawText;
    /**
     * Top y of the dialog body text, so it acts as the scroll position; 59 means scrolled to the
     * top, and the upper marker is hidden.
     */
    public static int    bestTime;
    public static boolean dirty;
    /**
     * Needed by spawnParticle; it must be assigned before drawFrame first runs.
     */
    public static Random random;

    // Background & overlays
    public static Image    bgImage     = null;
    public static Image    briefingImage;
    public static boolean  bottomHighlight;
    public static boolean  isRightHeld;
    public static Image    overlayImage;
    /**
     * Graphics that the transition screens draw their content into.
     */
    public static Graphics screenGraphics;
    public static boolean  isTransitionActive;

    // Mission selection
    public static int    missionCount;
    /**
     * An optionSelected of -1 keeps both arrows red; otherwise the sign of optionDelta picks the
     * white one.
     */
    public static int    optionSelected;
    public static int    optionDelta;
    /**
     * X centre of the mission panel; the panel spans panelX - 62 to panelX + 62.
     */
    public static int    panelX;

    // Scrollable text
    public static int     sliderValue;
    public static int     sliderMax;
    /**
     * When set, texts[201] is appended to the score heading text.
     */
    public static boolean isLocked;
    /**
     * Same scroll pair as sliderValue/sliderMax, for the info screen's messageText.
     */
    public static int     helpScrollY;
    public static int     helpTextHeight;
    public static String  messageText;

    // Name-entry state
    public static char         currentLetter;
    public static int          letterOffset;
    public static StringBuffer nameBuffer;
    public static char         cursorChar;
    /**
     * Progress 0..100 of cursorChar flying from the ring top to the end of the name; 0 hides it.
     */
    public static int          choiceIndex;

    // Particles
    private static int[]              indexBuffer;
    private static int[]              indexBuffer2;
    private static byte[]             particleLife;
    private static boolean[]          enabledFlags;
    /**
     * Becomes true after the first drawFrame has seeded 50 scattered particles.
     */
    private static boolean            hasPendingInput;

    // Animation counters
    public static int  animTickA;
    public static int  animTickB;
    public static int  animTickC;

    // Origin coordinates
    public static int  originX;
    public static int  originY;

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
            if (!enabledFlags[seed]) {
                continue;
            }
            if (checkCollisions == 0) {
                // Speed is inversely proportional to life: life 10 adds 3000 to x and 1800 to y
                // per frame, life 100 adds 300 and 180. The 5:3 ratio gives every particle the
                // same down-right slope at different speeds.
                indexBuffer[seed] += 30000 / particleLife[seed];
                indexBuffer2[seed] += 18000 / particleLife[seed];
            }
            int particleX = GameCore.fixedToInt(indexBuffer[seed]);
            int particleY = GameCore.fixedToInt(indexBuffer2[seed]);
            // Leaving the window frees the slot; the lower bounds also catch particles left behind
            // when the origin moves.
            if (particleX < startX || particleY < startY || particleX > maxX || particleY > maxY) {
                enabledFlags[seed] = false;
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
            if (!enabledFlags[seed]) {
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
            indexBuffer[seed] = GameCore.intToFixed(Math.abs(random.nextInt() % 168) + baseX);
            indexBuffer2[seed] = GameCore.intToFixed(Math.abs(random.nextInt() % 192) + baseY);
        } else {
            switch (Math.abs(random.nextInt() % 2)) {
                case 0:
                    indexBuffer[seed] = GameCore.intToFixed(Math.abs(random.nextInt() % 168) + baseX);
                    indexBuffer2[seed] = GameCore.intToFixed(baseY);
                    break;
                case 1:
                    indexBuffer[seed] = GameCore.intToFixed(baseX);
                    indexBuffer2[seed] = GameCore.intToFixed(Math.abs(random.nextInt() % 192) + baseY);
                    break;
            }
        }
        // Life is 10..109, which fits in a byte and is never zero, so drawFrame's divisions have a
        // non-zero divisor.
        particleLife[seed] = (byte) (Math.abs(random.nextInt() % 100) + 10);
        enabledFlags[seed] = true;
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
                dir = showHud;
                position = hudPosC;
                break;
            }
            default: {
                dir = sliderDirB;
                position = animFrame;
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
                showHud = dir;
                hudPosC = position;
                break;
            }
            case 1: {
                sliderDirB = dir;
                animFrame = position;
                break;
            }
            default:
                break;
        }
    }

    public static final void drawPulseMarker(final Graphics graphics, int centerX, int spread, int y) {
        // Offset is sin(angle) times 4, giving -4..4 pixels; the two bars move in and out
        // symmetrically around centerX.
        int offset = GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.sinDegrees(animTickA), GameCore.intToFixed(4)));
        // At difficulty 1.0 the angle grows by 10 degrees a call, so one cycle takes 36 calls.
        animTickA += GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.intToFixed(10), difficulty));
        animTickA %= 360;
        graphics.setColor(0xff0000);
        graphics.fillRect(centerX - spread - 3 + offset, y + 2, 5, 2);
        graphics.fillRect(centerX + spread - offset, y + 2, 5, 2);
    }

    public static final void drawSideMarkerLeft(final Graphics graphics, int x, int y, int color) {
        // Same bob as drawPulseMarker but vertical, with its own angle so its phase is
        // independent.
        int offset = GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.sinDegrees(animTickB), GameCore.intToFixed(4)));
        animTickB += GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.intToFixed(10), difficulty));
        animTickB %= 360;
        drawDiagonalWipe(graphics, 1, 8, x, y + offset, color);
    }

    public static final void drawSideMarkerRight(final Graphics graphics, int x, int y, int color) {
        // Mirror of drawSideMarkerLeft, passing 0 instead of 1 as the first wipe argument.
        int offset = GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.sinDegrees(animTickC), GameCore.intToFixed(4)));
        animTickC += GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.intToFixed(10), difficulty));
        animTickC %= 360;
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
        if (isBonusLevel(bestScore)) {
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

        GameCore.font.drawText(g, currentStatusText, 84, 3, 0, 208, (byte) 1);

        // Intersects with the inner dialog clip so the body text only shows in the band y 59..169.
        g.clipRect(0, 59, 168, 111);

        drawText = GameCore.font.drawText(g, bodyText, 84, bestTime, 49, 180, (byte) 1);
        // Restores the inner clip that the band narrowed.
        g.setClip(dialogX + 2, dialogY + 2, dialogWidth - 4, dialogHeight - 4);

        // The upper marker shows unless the body is scrolled to the top; the lower one shows while
        // the text runs past y 170.
        if (bestTime != 59) {
            drawSideMarkerRight(g, 84, 49, isRightHeld ? 0xffffff : 0xff0000);
        }
        if (drawText > 170) {
            drawSideMarkerLeft(g, 84, 183, bottomHighlight ? 0xffffff : 0xff0000);
        }

        int leftCol, rightCol;

        if (cameraX > 0 && cameraY != -1) {
            leftCol = 0xffffff;
        } else {
            leftCol = 0xff0000;
        }

        // Left and right arrows sit at x 34 and 134, y 27.
        drawDiagonalWipe(g, 2, 6, 168 / 2 - 50, 27, leftCol);

        if (cameraX < 0 && cameraY != -1) {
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
                GameCore.font.drawText(g, GameCore.texts[262], renderSprites, 25, 0, 208, (byte) 1);
                break;
            }
            case 1: {
                GameCore.font.drawText(g, GameCore.texts[36], renderSprites, 25, 0, 208, (byte) 1);
                break;
            }
            case 2: {
                final String rM = GameCore.soundEnabled
                        ? GameCore.texts[13] + "|" + GameCore.texts[11] + "|"
                        : GameCore.texts[13] + "|" + GameCore.texts[12] + "|";
                GameCore.font.drawText(g, rM, renderSprites, 25, 0, 208, (byte) 1);
                drawPulseMarker(g, renderSprites, 18, 40);
                break;
            }
            case 3: {
                final String rM = GameCore.hintsEnabled
                        ? GameCore.texts[14] + "|" + GameCore.texts[11] + "|"
                        : GameCore.texts[14] + "|" + GameCore.texts[12] + "|";
                GameCore.font.drawText(g, rM, renderSprites, 25, 0, 208, (byte) 1);
                drawPulseMarker(g, renderSprites, 18, 40);
                break;
            }
            case 4: {
                GameCore.font.drawText(g, GameCore.texts[37], renderSprites, 25, (byte) 1);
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
            GameCore.font.drawText(g2, GameCore.texts[40], 88, 3, 0, 208, (byte) 1);
            GameCore.font.drawText(g2, GameCore.texts[41], 88, 165, 0, 208, (byte) 1);
            // With a name typed, labels texts[42] and texts[43] appear at both bottom corners;
            // with an empty name only texts[15] appears.
            if (nameBuffer.length() > 0) {
                GameCore.font.drawText(g2, GameCore.texts[42], 5, 196, (byte) 4);
                GameCore.font.drawText(g2, GameCore.texts[43], 176 - 1 - 1 - 1 - 1 - 1, 196, (byte) 2);
            } else {
                GameCore.font.drawText(g2, GameCore.texts[15], 5, 196, (byte) 4);
            }

            g2.setColor(0xffffff);
            // Box around the letter at angle 0: dx 0 and dy -63 put it at (88, 25), inside this
            // box.
            g2.drawRect(84, 24, 11, 12);

            final String nn = nameBuffer.toString();

            GameCore.font.drawText(g2, nn, 88, 93, (byte) 1);
            // The marker's spread is half the name's width plus 8, so it brackets the name.
            drawPulseMarker(g2, 88, (GameCore.font.measureText(nn) >> 1) + 8, 95);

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

                GameCore.font.drawText(g2, s, 88 + dx, 93 + dy - 5);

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
                int targetX = 88 + (GameCore.font.measureText(nameBuffer.toString()) >> 1);
                int charX = ((targetX - 84) * choiceIndex / 100) + 84;
                int charY = ((69) * choiceIndex / 100) + 24;

                GameCore.font.drawText(g2, String.valueOf(cursorChar), charX, charY);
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

        GameCore.font.drawText(g, GameCore.texts[25], 88, 0 + 10, (byte) 1);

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
        GameCore.font.drawText(g, GameCore.texts[150 + missionCount], panelX, 45, 0, 208, (byte) 1);
        GameCore.font.drawText(g, GameCore.texts[26], 88, 173, 0, 208, (byte) 1);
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
        GameCore.font.drawText(g, s, panelX, 93, 0, 208, (byte) 1);
        // Only missionIndex 5 or 8 adds the texts[15] corner label.
        if (missionIndex == 5 || missionIndex == 8) {
            GameCore.font.drawText(g, GameCore.texts[15], 5, 196, (byte) 4);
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
            if (isBonusLevel(bestScore)) {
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
                    GameCore.font.drawText(g2, GameCore.texts[206], 88, 173, 0, 208, (byte) 1);
                    // Level 22 shows only texts[205], with no heading or stats.
                    if (bestScore == 22) {
                        rM = GameCore.texts[205];
                    } else {

                        GameCore.font.drawText(g2, GameCore.texts[196], 88, 0 + 10, (byte) 1);

                        String rt;

                        // The base line depends on the level kind (20, bonus or normal), then
                        // gains optional flag texts and the same achievement suffix scheme as the
                        // mission menu.
                        rt = (bestScore == 20 ? GameCore.texts[199] :
                                bonusLevel ?
                                        GameCore.texts[198] : GameCore.texts[197]);
                        rt = isLocked ? rt + GameCore.texts[201] : rt;
                        rt = !GameCore.finalUnlocked && GameCore.bonusOneUnlocked ? rt + GameCore.texts[200] : rt;
                        rt = rt + GameCore.texts[207] + GameCore.texts[258] + "|" + GameCore.texts[208];

                        switch (bestScore) {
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
                                if (GameCore.achievements[bestScore]) {
                                    rM = rt + GameCore.texts[258];
                                    break;
                                }
                                rM = rt + GameCore.texts[257];
                                break;
                        }
                        switch (bestScore) {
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
                                        rM + "||" + String.valueOf(n) + ((bestScore == 21) ? GameCore.texts[203] : GameCore.texts[202]);
                                n = (maxBonus != 0) ? (bonus * 100 / maxBonus) : 100;
                                rM = s2 + "|" + String.valueOf(n) + GameCore.texts[204];
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    // The text is clipped to the band y 50..152 and starts at sliderValue, so that
                    // value scrolls it.
                    g2.clipRect(0, 50, 176, 103);
                    sliderMax = GameCore.font.drawText(g2, rM, 88, sliderValue, 40, 163, (byte) 1);

                    // The full clip returns so the markers at y 37 and 166, outside the band, stay
                    // visible.
                    GameScreen.setFullClip(g2);

                    if (sliderValue != 50) {
                        drawSideMarkerRight(g2, 88, 37, isRightHeld ? 0xffffff : 0xff0000);
                    }
                    if (sliderMax > 153) {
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
            if (isBonusLevel(bestScore)) {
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
                    // bestScore 21 shows texts[29] + 1.
                    if (bestScore == 0) {
                        s = GameCore.texts[27];
                    } else if (!bonusLevel) {
                        s = GameCore.texts[28] + bestScore;
                    } else {
                        s = GameCore.texts[29] + (bestScore - 20);
                    }


                    GameCore.font.drawText(g2, s, 88, 0 + 10, 0, 208, (byte) 1);
                    GameCore.font.drawText(g2, GameCore.texts[23], 88, 173, 0, 208, (byte) 1);
                    // dirty adds the texts[15] corner label.
                    if (dirty) {
                        GameCore.font.drawText(g2, GameCore.texts[15], 5, 196, (byte) 4);
                    }

                    // Same band, scroll and marker scheme as the score screen, using helpScrollY
                    // and helpTextHeight.
                    g2.clipRect(0, 50, 176, 103);
                    helpTextHeight = GameCore.font.drawText(g2, messageText, 88, helpScrollY, 40, 163, (byte) 1);
                    GameScreen.setFullClip(g2);
                    if (helpScrollY != 50) {
                        drawSideMarkerRight(g2, 88, 37, isRightHeld ? 0xffffff : 0xff0000);
                    }
                    if (helpTextHeight > 153) {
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

}
