/*
 * Runs per-frame enemy and boss behaviour and fires their shots. Movement either steers toward
 * random map points, or glides between random waypoints using a per-mille progress value that
 * stops at 1000. The glide routines reuse sprite fields, or shared statics, to hold their
 * waypoints. Boss routines reset the shared bar fields on the frame after spawn and then track
 * sprite health into barAGoal. Firing runs from shootAt or shoot through a cap check and
 * dispatchShot to single, spread, triple or ring spawnProjectile calls. setTarget must fill the
 * target state before updateTarget reads it, and speeds and intervals scale with difficulty.
 */
import java.util.Random;

public final class Game {

    public static int bestScore;
    public static int frame;
    public static int bonusCounter;
    public static int projectileCount; // live ring/shot projectiles, capped at 9
    public static int effectCount;     // live aimed projectiles, capped at 8
    public static int cursor;
    public static int difficulty = GameCore.parseFixedDecimal(1, 0); // scales movement speeds and fire intervals
    public static final int SIZE_SMALL = GameCore.intToFixed(6);
    public static final int SIZE_MEDIUM = GameCore.intToFixed(4);

    public static int stateFlags;         // power-up / game state bit flags
    public static Random random;          // random source for targets and spread
    public static int frameCounter;       // global frame counter, compared against sprite spawn frames
    public static Sprite player;          // the player sprite

    // -- data --------------------------------------------------------------------------------------------------

    public static int barAValue;
    /**
     * Set to the boss's health on its first frame. Afterwards it follows sprite health:
     * interpolate only ever lowers it, while updateShooter and updateSwarm overwrite it every
     * frame.
     */
    public static int barAGoal;
    public static int barALast;
    public static int barAMax;
    /**
     * updateShooter doubles this and divides it by difficulty to get its countdown between
     * volleys.
     */
    public static final int BAR_MAX_A = GameCore.intToFixed(14);

    public static int originY;   // the viewport's screen offset
    /**
     * Polled by updateWander in state 1; this code only reads it and never sets it, so the
     * wanderer waits until something else makes it true.
     */
    public static boolean flashDone = false;

    /**
     * updateSwarm keeps its waypoint pair and progress in these statics rather than on the sprite,
     * so they are shared by every sprite it updates; two swarm sprites would drag each other's
     * paths.
     */
    private static int targetX2;
    private static int startX;
    private static int targetY2;
    private static int startY;
    private static int progress;
    /**
     * Target state is written by setTarget and read by updateTarget and updateFlee. byteState 0
     * means no target, 1 follows the sprite with id shortState, and 2 uses offsetX/offsetY as
     * whole-unit coordinates.
     */
    private static short shortState;
    private static int offsetX;
    private static int offsetY;
    private static byte byteState;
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
            int rangeX = TileMap.spriteWidths[TileMap.selectedIndex] * TileMap.tileWidth - 100;
            int rangeY = TileMap.spriteHeights[TileMap.selectedIndex] * TileMap.tileHeight - 100;
            sprite.targetX = GameCore.intToFixed(Math.abs(random.nextInt() % rangeX) + 50);
            sprite.targetY = GameCore.intToFixed(Math.abs(random.nextInt() % rangeY) + 50);
            sprite.state = 0;
        }

        if (elapsed == 1) {
            setPathPosition(sprite.groupId, 0, sprite.x, sprite.y);
            switch (sprite.state) {
            case 0: {
                int deltaX = sprite.targetX - sprite.x;
                int deltaY = sprite.targetY - sprite.y;
                int targetAngle = GameCore.atan2Degrees(deltaX, deltaY);
                // Folds the difference into 0..180 degrees. For example, target 350 and facing 10
                // give 340, which folds to 20.
                int diff = targetAngle - GameCore.fixedToInt(sprite.facing);
                if (diff < 0) {
                    diff = -diff;
                }
                if (diff > 180) {
                    diff = 360 - diff;
                }
                // Below 25 degrees the previous aimAngle is kept, so small deviations do not
                // re-aim the sprite.
                if (diff >= 25) {
                    sprite.aimAngle = GameCore.intToFixed(targetAngle);
                }
                int deltaXInt = GameCore.fixedToInt(deltaX);
                int deltaYInt = GameCore.fixedToInt(deltaY);
                int distSq = deltaXInt * deltaXInt + deltaYInt * deltaYInt;
                // Distances are compared squared in whole units, so 10000 means within 100 units.
                // Reaching the target picks a fresh one in the same inset range.
                if (distSq < 10000) {
                    int rangeX = TileMap.spriteWidths[TileMap.selectedIndex] * TileMap.tileWidth - 100;
                    int rangeY = TileMap.spriteHeights[TileMap.selectedIndex] * TileMap.tileHeight - 100;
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
                    Sprite hit = Sprite.findSprite((short) groupId);
                    if (hit != null) {
                        hit.reset();
                    }
                    sprite.state = 1;
                    sprite.flags |= 0x800;
                    sprite.hitTimer = 0;
                    sprite.flags &= ~8;
                    sprite.moveSpeed = 0;
                    sprite.bonusFlag = 0;
                }
                break;
            }
            case 1:
                // The animation switch happens once; state 2 then only applies its flag check on
                // later frames.
                if (flashDone) {
                    sprite.setAnimation((short) 77, (byte) 1, (byte) 1, (short) -1, false);
                    sprite.state = 2;
                    return;
                }
                break;
            case 2:
                if ((sprite.flags & 0x200) == 0) {
                    sprite.flags |= 2;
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
            int half = (GameCore.intToFixed(TileMap.spriteWidths[TileMap.selectedIndex] * TileMap.tileWidth) >> 1);
            if (side == 0) {
                toX = half >> 1;
            } else {
                toX = half + (half >> 1);
            }
            barAValue = health;
            barALast = health;
            barAGoal = health;
            barAMax = health;
        }
        // Takes the lower of the current goal and this sprite's health, so when both sides share
        // the bar it shows whichever is weaker.
        if (barAGoal > sprite.health) {
            barAGoal = sprite.health;
        }
        // A finished leg makes the old destination the new start before a new destination is
        // chosen. If bestScore is neither 12 nor 20, toX is unchanged and only the height varies.
        if (t == 1000) {
            fromX = toX;
            fromY = toY;

            switch (bestScore) {
            case 12: {
                int half = (GameCore.intToFixed(TileMap.spriteWidths[TileMap.selectedIndex] * TileMap.tileWidth) >> 1);
                int extra = GameCore.intToFixed(86);
                // For bestScore 12 each side stays on its own half: the X lies 10 to 95 units from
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
                int width = TileMap.spriteWidths[TileMap.selectedIndex] * TileMap.tileWidth;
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
            Sprite.applyTimer(sprite, 300, 15, 8);
            if (Sprite.effectsOn) {
                // Fires only when Sprite.effectsOn is set. The shot travels along sprite.heading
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
            int half = (GameCore.intToFixed(TileMap.spriteWidths[TileMap.selectedIndex] * TileMap.tileWidth) >> 1);
            toX = half >> 1;
            barAValue = health;
            barALast = health;
            barAGoal = health;
            barAMax = health;
            sprite.timer = 0;
        }
        if (t == 1000) {
            int width = TileMap.spriteWidths[TileMap.selectedIndex] * TileMap.tileWidth;
            fromX = toX;
            fromY = toY;
            toX = GameCore.intToFixed(Math.abs(random.nextInt() % 172) + (width - 172 >> 1));
            toY = random.nextInt() % GameCore.intToFixed(60);
            if (toY < 0) {
                toY = -toY;
            }
            t = 0;
        }
        barAGoal = sprite.health;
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
            progress = 1000;
            targetY2 = 0;
            targetX2 = GameCore.intToFixed(TileMap.spriteWidths[TileMap.selectedIndex] * TileMap.tileWidth) >> 1;
            barAValue = health;
            barALast = health;
            barAGoal = health;
            barAMax = health;
        }

        if (progress == 1000) {
            int width = TileMap.spriteWidths[TileMap.selectedIndex] * TileMap.tileWidth;
            startX = targetX2;
            startY = targetY2;
            // X is chosen inside the central 192-unit band and then converted.
            targetX2 = Math.abs(random.nextInt() % 192);
            targetX2 += (width - 192 >> 1);
            targetX2 = GameCore.intToFixed(targetX2);
            // This Y offset is a raw signed value in -2047..2047 with no sign stripping. It is
            // added rather than subtracted below, so the sprite bobs both above and below its
            // baseline.
            targetY2 = random.nextInt() % 2048;
            progress = 0;
        }
        sprite.x = (targetX2 - startX) * progress / 1000 + startX;
        int yBase = (targetY2 - startY) * progress / 1000 + startY;
        sprite.y = originY + GameCore.intToFixed(192) + yBase;
        progress += speedStep;
        if (progress > 1000) {
            progress = 1000;
        }
        barAGoal = sprite.health;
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
            Sprite spawned = Sprite.spawn((short) 42, spawnX + (Math.abs(random.nextInt() % 40) - 20), spawnY + (Math.abs(random.nextInt() % 40) - 30), Effects.spriteIds[5], (short) 3,
                sprite.owner);
            spawned.configure(0, (short) 136, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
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
            if (sprite.typeId == 79) {
                typeIndex = 3;
            } else {
                typeIndex = 5;
            }
            int spawnX = GameCore.fixedToInt(sprite.x);
            int spawnY = GameCore.fixedToInt(sprite.y);
            // The offset runs from -(n/2) to n-1-(n/2) for each noise width n. A typeId of 79
            // picks sprite id slot 3, and any other type picks slot 5.
            Sprite spawned = Sprite.spawn((short) 42, spawnX + (Math.abs(random.nextInt() % noiseX) - (noiseX >> 1)), spawnY + (Math.abs(random.nextInt() % noiseY) - (noiseY >> 1)),
                Effects.spriteIds[typeIndex], (short) 3, sprite.owner);
            spawned.configure(0, (short) 136, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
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
        byteState = targetType;
        shortState = sprite;
        offsetX = x;
        offsetY = y;
    }

    /**
     * Resolves the stored target into coordinates and, for update 0, runs aiming and movement.
     * byteState 0 or a missing target sprite skips the whole update. A point target leaves tType
     * at 0, so updateFlee uses its small stop radius.
     */
    public static final void updateTarget(Sprite sprite, int update) {
        short tType = 0;
        int ty = 0;
        int tx = 0;
        switch (byteState) {
        case 0:
            return;
        case 1: {
            Sprite target = Sprite.findSprite(shortState);
            if (target == null) {
                return;
            }
            tx = target.x;
            ty = target.y;
            tType = target.typeId;
            break;
        }
        case 2:
            tx = GameCore.intToFixed(offsetX);
            ty = GameCore.intToFixed(offsetY);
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
            dAngle -= 180;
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

        switch (sprite.state) {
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
        sprite.aimAngle = GameCore.intToFixed((short) GameCore.atan2Degrees(deltaX, deltaY));
        sprite.moveMode = MODE_THREE;
        sprite.moveSpeed = MODE_ONE;
        sprite.turnSpeed = MODE_TWO;
        int margin = sprite.radius * 4 / 5;
        // If the target comes back within a box of 4/5 radius around home, the sprite returns to
        // state 0.
        if ((targetX > sprite.originX - margin && targetX < sprite.originX + margin) && (targetY > sprite.originY - margin && targetY < sprite.originY + margin)) {
            sprite.state = 0;
        }
        int baseX = GameCore.fixedToInt(deltaX);
        int baseY = GameCore.fixedToInt(deltaY);
        int distSq = baseX * baseX + baseY * baseY;
        int radiusFix = GameCore.fixedToInt(sprite.radius);
        int circleThreshold = radiusFix * 2 / 5;
        // Checked after the state 0 test, so when the sprite is within 2/5 radius of home and flag
        // 4 is clear, state 2 wins.
        if ((distSq < circleThreshold * circleThreshold) && (sprite.flags & 4) == 0) {
            sprite.state = 2;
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
        sprite.aimAngle = GameCore.intToFixed(targetAngle);
        int diff = targetAngle - GameCore.fixedToInt(sprite.facing);
        if (diff < 0) {
            diff = -diff;
        }
        if (diff > 180) {
            diff = 360 - diff;
        }
        // Within 25 degrees the sprite keeps its current facing, avoiding small course
        // corrections.
        if (diff < 25) {
            sprite.aimAngle = sprite.facing;
        }
        sprite.moveMode = sprite.defaultMode;
        sprite.moveSpeed = sprite.defaultSpeed;
        sprite.turnSpeed = GameCore.intToFixed(1);
        int fromX = GameCore.fixedToInt(baseX);
        int fromY = GameCore.fixedToInt(baseY);
        int distSq = fromX * fromX + fromY * fromY;
        // Clamping at 5000 makes the factor below at most 1. For example, a target 50 units away
        // gives 2500, which is half of defaultSpeed.
        if (distSq > 5000) {
            distSq = 5000;
        }
        int circleRadius;
        if ((byteState != 1 || targetType != 53)) {
            circleRadius = 500;
        } else {
            // A sprite target with typeId 53 widens the stop zone from about 22 units (500
            // squared) to about 59 units (3500 squared).
            circleRadius = 3500;
        }
        if (distSq < circleRadius) {
            distSq = 0;
        }
        sprite.moveSpeed = sprite.moveSpeed * distSq / 5000;
        if (targetX < sprite.originX - sprite.radius || targetX > sprite.originX + sprite.radius || targetY < sprite.originY - sprite.radius || targetY > sprite.originY + sprite.radius) {
            sprite.state = 1;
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
            if ((sprite.flags & 4) != 0) {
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
    }
}
