/*
 * Sets up and runs the rules of each level, with all state held in static fields and the level
 * number taken from bestScore. configureLevel resets the flags, loads the timer, the counter and
 * any waypoint routes for that level, and buildHintText then builds the mission text from those
 * values. During play, updateTarget, markRouteReached, tickCountdown and the checkLevelTimers
 * family read and update the route arrays and bonusCounter, and set bits in stateFlags that
 * markLevelAvailable reads afterwards. The slot tables and the frame-stamp ring buffer are
 * separate helpers that must be set up with initSlots and initHistory before use.
 */
import java.util.Random;

public final class Game {
    /**
     * Every per-level method here switches on this value as the current level number; 0 gets its
     * own status text, and 21 and 22 are the bonus levels.
     */
    public static int bestScore;
    /**
     * Phase of level 14: 0 runs the timed phase, any other value makes configureLevel mark the
     * level finished, and the value 1 gives buildHintText its own text.
     */
    public static int frameCounter2;
    public static int auxCounter;
    public static int bonusCounter;
    public static int effectCount;
    public static boolean paused;
    /**
     * These millisecond values from System.currentTimeMillis are combined by checkLevelTimers into
     * the time left; paused and bonus time are taken off the elapsed time, so they extend the
     * limit.
     */
    public static long cycleStartTime;
    public static long durationMs;
    public static long pausedDurationMs;
    public static long bonusTimeMs;
    public static boolean isSoundOn;
    public static int frame;
    public static int cursor;
    public static short glyphCount;
    public static int projectileCount;

    /**
     * Fixed-point constants built with GameCore.intToFixed, so they must be compared with
     * fixed-point values, not with plain ints.
     */
    public static final int SIZE_SMALL = GameCore.intToFixed(6);
    public static final int SIZE_MEDIUM = GameCore.intToFixed(4);
    public static final int MENU_ROW_HEIGHT = GameCore.intToFixed(25);
    public static final int MENU_COL_WIDTH = GameCore.intToFixed(5);
    public static final int ICON_OFFSET = GameCore.parseFixedDecimal(49, 1);
    public static final int BUTTON_GAP = GameCore.intToFixed(15);

    public static String currentStatusText;
    public static String bodyText;
    /**
     * Bits used in this class: 0x100 ends the level, 0x200 records that the timeout prompt was
     * queued, 0x8000 marks a timeout, and 0x200000 marks a bonus level.
     */
    public static int stateFlags;
    public static int statusValue;
    public static int statusLimit;
    public static Random random;
    public static int fullTurn = GameCore.intToFixed(360);
    public static int tickLimit = 60;
    public static int tickCount;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int viewMode;
    /**
     * fixedToInt of BAR_MAX_B gives 10, the frame interval between shots in steerTowardTarget; the
     * two difficulty constants bound the chase speed there.
     */
    public static final int BAR_MAX_B = GameCore.intToFixed(10);
    public static final int DIFFICULTY_EASY = GameCore.intToFixed(1);
    public static final int DIFFICULTY_HARD = GameCore.intToFixed(4);

    /**
     * Tile ids handed to loadRoute; each id becomes one waypoint, so a route's length is its
     * number of waypoints.
     */
    private static int[] routeOne = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    private static int[] routeTwo = {2, 3, 4, 5, 6};
    private static int[] routeThree = {3, 4, 5, 6, 7, 8, 9};
    private static int[] routeFour = {20, 21, 22, 23, 24, 25};
    private static int[] routeFive = {20, 21, 22, 23, 24, 25, 26, 27};
    public static Entity player;
    /**
     * hudValues holds the waypoint count of each route and hudOffsets holds how many have been
     * reached; a route is complete when the two are equal.
     */
    public static int[] hudValues;
    public static int[] hudOffsets;
    /**
     * loadRoute stores the route array itself here rather than a copy, so pathIds[i][j] is the
     * tile id of waypoint j.
     */
    public static int[][] pathIds;

    /**
     * Entity type that owns each route; markRouteReached matches entity.type against it to find
     * the route.
     */
    public static short[] pathTypes;
    public static boolean autoPlay;
    public static boolean hasRouteA;
    /**
     * Next group to fill in the slot tables, always 0 to 3.
     */
    private static int slotIndex;
    public static int hitFlashA;
    public static int arcSpan;
    public static int hitFlashC;
    public static int hitFlashD;
    /**
     * Position, velocity, start frame and sprite index of the bonus spawned when a slot group is
     * emptied in removeSlotAndDrop.
     */
    public static int bonusX;
    public static int bonusY;
    public static int bonusVX;
    public static int bonusVY;
    public static int bonusHitTick;
    public static int bonusIndex;
    public static final short[] spriteIds = {259, 260, 261};
    /**
     * Set by updateTarget and only meaningful while hasBonus is true.
     */
    public static int targetX;
    public static int targetY;
    public static boolean hasBonus;
    public static boolean active;
    public static boolean finished;
    public static boolean boostActive;

    /**
     * Clears every mode flag first, so only the case for the current level turns them back on.
     */
    public static void configureLevel() {
        autoPlay = false;
        hasRouteA = false;
        active = false;
        boostActive = false;
        finished = false; // Resetar o estado de finished
        isSoundOn = false;
        paused = false; // Certificar que o jogo não está pausado no início do nível

        // Default fill colour; only levels 4 and 13 change it.
        TileMap.fillColor = 0;

        // Levels without a case here keep durationMs and bonusCounter from earlier calls, since
        // neither is reset before the switch.
        switch (bestScore) {
            case 1:
                bonusCounter = 90;
                break;

            case 2:
                allocatePaths(1); // ~ Allocates a total of 1 paths to be found
                // ~ Defines main target.
                loadRoute(routeOne, (short) 51, 0);
                durationMs = 120000L; // 2 minutes
                autoPlay = true;
                hasRouteA = true;
                active = true;
                boostActive = true;
                bonusCounter = 0;

                hitFlashA = 0;
                arcSpan = 108;
                hitFlashC = 20;
                hitFlashD = 16;
                break;

            // Level 4 clears the extras and then shares level 19's route setup; the bestScore test
            // inside picks the shorter time and fill colour for level 4.
            case 4:
                resetLevelExtras();
                // falls through

            case 19:
                allocatePaths(1);
                loadRoute(routeTwo, (short) 53, 0);

                if (bestScore == 4) {
                    durationMs = 90000L; // 1:30.00
                    TileMap.fillColor = 16;
                } else {
                    durationMs = 120000L;
                }

                autoPlay = true;
                hasRouteA = true;
                active = true;
                boostActive = true;
                bonusCounter = 0;

                hitFlashA = 24;
                arcSpan = 84;
                hitFlashC = 29;
                hitFlashD = 13;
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
                hasRouteA = true;
                active = true;
                boostActive = true;
                bonusCounter = 0;

                hitFlashA = 0;
                arcSpan = 108;
                hitFlashC = 20;
                hitFlashD = 16;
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
                resetLevelExtras();
                allocatePaths(1);
                loadRoute(routeFive, (short) 75, 0);
                durationMs = 90000L; // 1:30.00
                active = true;
                autoPlay = true;
                boostActive = true;
                hasRouteA = true;

                hitFlashA = 24;
                arcSpan = 97;
                hitFlashC = 22;
                hitFlashD = 14;
                TileMap.fillColor = 16;
                break;

            // Only phase 0 of level 14 is timed, with a counter of 1 that checkTimerLevel14 clears
            // on timeout.
            case 14:
                if (frameCounter2 == 0) {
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
        if (bestScore == 0) {
            currentStatusText = GameCore.texts[31];
        } else if (isBonusLevel(bestScore)) {
            currentStatusText = GameCore.texts[32] + (bestScore - 20);
            stateFlags |= 0x200000;
        } else {
            currentStatusText = GameCore.texts[30] + bestScore;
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
        int textIndex = 209 + bestScore;
        String auxText;

        boolean showHint = true;

        bodyText = null;

        // Level 14 in its second phase uses its own text and no hint
        if (bestScore == 14 && frameCounter2 == 1) {
            textIndex = 232;
            showHint = false;
        }

        // Any earlier bodyText is replaced, never appended to.
        bodyText = GameCore.texts[207] + GameCore.texts[textIndex];

        // ~ Replace the last character with the counter
        switch (bestScore) {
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
            bodyText += GameCore.texts[208] + GameCore.texts[233 + bestScore];

            bodyText = bodyText.substring(0, bodyText.length() - 1);

            // Every case ends the method; returns and breaks behave the same here because nothing
            // follows the switch.
            switch (bestScore) {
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
                    if (frameCounter2 == 0 && (stateFlags & 0x200) != 0) {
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
    public static void markRouteReached(Entity entity, int id) {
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

                // Type 51 entities are also shifted by TileMap.spareValue and spareCount and get
                // flag 0x40.
                if (entity.type == 51) {
                    entity.x -= TileMap.spareValue;
                    entity.y -= TileMap.spareCount;
                    entity.flags |= 0x40;
                }

                return;
            }
        }
    }

    /**
     * Per-route waypoint data filled by loadRoute: x in gridValues, y in gridCounts, reached state
     * in gridFlags.
     */
    public static int[][] gridValues;
    public static int[][] gridCounts;
    public static boolean[][] gridFlags;
    public static boolean[] flagTable;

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
    public static void wobblePosition(Entity entity) {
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
    public static void tickCountdownOnEvent(Entity entity) {
        boolean shouldTick = false;

        switch (bestScore) {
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
            if (bestScore == 1 && (bonusCounter == 50 || bonusCounter == 20 || bonusCounter == 10)) {
                announce = true;
            }
            if (bestScore == 8 && (bonusCounter == 25 || bonusCounter == 10)) {
                announce = true;
            }
            if (bestScore == 9 && (bonusCounter == 10 || bonusCounter == 5 || bonusCounter == 1)) {
                announceSmall = true;
            }
            if (bestScore == 15 && (bonusCounter == 10 || bonusCounter == 5 || bonusCounter == 1)) {
                announceSmall = true;
            }
            if (bestScore == 16 && (bonusCounter == 10 || bonusCounter == 5 || bonusCounter == 1)) {
                announceSmall = true;
            }
            if (bestScore == 22 && (bonusCounter == 10 || bonusCounter == 5 || bonusCounter == 1)) {
                announceTiny = true;
            }
            if (bestScore == 17 && (bonusCounter == 20 || bonusCounter == 10)) {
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
            if (bonusCounter == 0 && bestScore != 9 && bestScore != 15 && bestScore != 16) {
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

        switch (bestScore) {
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
        if (!GameCore.achievements[bestScore] && isLevelAchieved) {
            GameCore.achievements[bestScore] = true;
        }
    }

    public static void checkLevelTimers() {
        // Time left is durationMs minus the elapsed time, less bonus and paused time; for example
        // 120000 - (50000 - 0 - 5000) gives 75000.
        int remaining = (int) (durationMs - (System.currentTimeMillis() - cycleStartTime - bonusTimeMs - pausedDurationMs));

        switch (bestScore) {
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
        if (frameCounter2 == 0 && (stateFlags & 0x300) == 0 && remaining <= 0) {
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
     * Ring buffer of the last 10 frame stamps: historyHead is the next write and historyTail is
     * pushed ahead of it once the buffer is full; menuHeight holds the streak.
     */
    public static int[] rowCounts;
    public static int historyHead;
    public static int historyTail;
    public static int historySamples;
    public static int menuHeight;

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
     * Records the current frame and returns the streak length, or 0 until 10 samples have been
     * taken.
     */
    public static int updateStreak() {
        rowCounts[historyHead++] = frame;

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

        // The streak grows while the current frame is under 300 frames after that stamp, and
        // resets to 0 otherwise.
        if ((frame - rowCounts[historyTail]) < 300) {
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
    public static int difficulty = GameCore.parseFixedDecimal(1, 0);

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
    public static void removeSlotAndDrop(Entity entity) {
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
                bonusHitTick = frame;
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
     * Sets the target heading from Entity.rollRange as a fixed-point angle and the speed to 6.
     */
    public static void randomizeHeading(Entity entity, int divisor) {
        entity.targetHeading = GameCore.intToFixed(Entity.rollRange(entity, 200, 360, divisor));
        entity.speed = GameCore.intToFixed(6);
    }

    /**
     * Chases the player: close up it matches the player's heading and speed, and farther away it
     * turns toward the player and speeds up with distance.
     */
    public static void steerTowardTarget(Entity entity) {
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

        int roll = Entity.rollRange(entity, 300, 30, 8);

        // Within 60 pixels it copies the player, and when Entity.hasTarget is set a roll below 30
        // aims it at Entity.target instead.
        if (distance < 60) {
            entity.targetHeading = player.targetHeading;
            entity.targetSpeed = player.targetSpeed;

            if ((Entity.hasTarget) && roll < 30) {
                entity.targetHeading = GameCore.intToFixed(GameCore.atan2Degrees(Entity.target.x - entity.x, Entity.target.y - entity.y));
            }
        } else {
            int targetAngle = GameCore.atan2Degrees(player.x - entity.x, player.y - entity.y);

            entity.targetHeading = GameCore.intToFixed(targetAngle);

            int diff = targetAngle - GameCore.fixedToInt(entity.heading);

            if (diff < 0) {
                diff = -diff;
            }
            if (diff > 180) {
                diff = 360 - diff;
            }
            // Headings within 25 degrees of the current one are kept, so small corrections don't
            // make it change course every frame.
            if (diff < 25) {
                entity.targetHeading = entity.heading;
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

        // Fires once every 10 frames, and only while Entity.hasTarget is set.
        if ((frame % GameCore.fixedToInt(BAR_MAX_B)) == 0 && Entity.hasTarget) {
            spawnProjectile(20, 124, entity.x, entity.y, entity.size, entity.size, GameCore.intToFixed(7), 24, 3);
        }
    }

    /**
     * Copies the sprite of the entity with the given id, and returns without changes when that
     * entity is absent.
     */
    public static void linkSprite(Entity entity, int sourceId) {
        Entity source;

        if ((source = Entity.findById((short) sourceId)) == null) {
            return;
        }

        entity.sprite = source.sprite;
        // -33 is ~32, so this clears bit 0x20; the bit is set again only when the cursor layer has
        // tile 0 at the entity's pixel position.
        entity.flags &= -33;

        if (TileMap.cursorIndex != -1) {
            if (TileMap.getTileAt((byte) TileMap.cursorIndex, GameCore.fixedToInt(entity.x), GameCore.fixedToInt(entity.y)) == 0) {
                entity.flags |= 32;
            }
        }
    }
}
