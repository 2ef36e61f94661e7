import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, run on a loaded mission 4: its timer, the weapon volleys, the drop
 * table, aiming, wandering, target picking, the curve paths and the HUD.
 */
public class PlayRulesTest {
    @BeforeClass
    public static void boot() {
        MidletRunner.startToTitleMenu(MidletRunner.SOFT_RIGHT);
        Game.missionNumber = 4;
        Game.missionPhase = 0;
        GameCore.loadLevel(4, 0);
    }

    @Test
    public void theMissionTimerLeavesPausedTimeOut() {
        // 90 s and half a second have passed since mission 4's 90-second clock started...
        Game.resetMessages();
        Game.cycleStartTime = System.currentTimeMillis() - Game.durationMs - 500;
        // ...but a pause of a second was folded into the total when it ended (state 5)...
        Game.checkCollisions = 5;
        Game.lastPause = System.currentTimeMillis() - 1000;
        Game.updateState();
        assertEquals(0, Game.checkCollisions);
        Game.checkLevelTimers();
        assertEquals(0, Game.stateFlags & 0x200);
        // ...or one is still running (state 4): time is left either way.
        Game.pausedDurationMs = 0;
        Game.checkCollisions = 4;
        Game.updateState();
        Game.checkLevelTimers();
        assertEquals(0, Game.stateFlags & 0x200);
        // Without it, the time is out: the bit and the time-out message.
        Game.checkCollisions = 0;
        Game.bonusTimeMs = 0;
        Game.checkLevelTimers();
        assertEquals(0x200, Game.stateFlags & 0x200);
        assertEquals(46, Game.msgId);
    }

    @Test
    public void eachWeaponLevelFiresItsVolleyAndPickupsOnlyRaiseTheLevel() {
        Sprite ship = Sprite.spawn((short) 0, 100, 300, Effects.layers[3], (short) 1, (short) -1);
        for (int level = 0; level <= 2; level++) {
            Game.weaponLevel = level;
            int spawned = Sprite.nextId;
            Game.fireVolley(ship);
            assertEquals("weapon level " + level, level + 1, Sprite.nextId - spawned);
        }
        Game.stateFlags |= 32;
        Game.applyPendingFlags(ship);
        assertEquals(2, Game.weaponLevel);
        Game.weaponLevel = 0;
        Game.stateFlags |= 64;
        Game.applyPendingFlags(ship);
        assertEquals(2, Game.weaponLevel);
        Sprite.deactivate((short) 20);
        ship.remove();
    }

    private static int drops(int rolls, int... weights) {
        byte[] table = new byte[18];
        for (int i = 0; i < weights.length; i++) {
            table[2 * i] = (byte) weights[i];
            table[2 * i + 1] = (byte) (weights[i] >> 8);
        }
        int reader = GameCore.openReadBuffer(table);
        Game.loadDropTable(reader);
        GameCore.closeReadBuffer(reader);
        int spawned = Sprite.nextId;
        for (int i = 0; i < rolls; i++) {
            Game.rollDrop(0, 0);
            Sprite.deactivate((short) 101);
        }
        return Sprite.nextId - spawned;
    }

    @Test
    public void theDropTableWeighsTheNinePickups() {
        assertEquals("all weights zero", 0, drops(50));
        // Only the second weight (the boost pickup, kind 102) is set, to the whole 1000: every roll
        // drops it; the pickup shows its kind once its script has run.
        assertEquals(50, drops(50, 0, 1000));
        Game.rollDrop(GameCore.intToFixed(50), GameCore.intToFixed(50));
        Sprite pickup = Sprite.findById((short) 3);
        MidletRunner.sleep(100);
        Sprite.updateAll();
        assertEquals(101, pickup.type);
        assertEquals(102, pickup.animIndex);
        pickup.remove();
        // A weight of 250 out of the 1000 rolls drops about a quarter of the time.
        int n = drops(400, 250);
        assertTrue(n + " of 400", n > 60 && n < 140);
        Game.reset();
        int spawned = Sprite.nextId;
        Game.rollDrop(0, 0);
        assertEquals("no table", spawned, Sprite.nextId);
    }

    @Test
    public void enemiesFireAtATargetAcrossTheZeroHeading() {
        // The target lies at about 353 degrees (up and a little left); the turret faces 10 and
        // the aimer heads 10, both within 40 degrees of it across 0.
        Sprite ship = Sprite.spawn((short) 20, 82, 200, Effects.layers[3], (short) 1, (short) -1);
        Sprite turret = Sprite.spawn((short) 20, 100, 300, Effects.layers[3], (short) 1, (short) -1);
        Sprite saved = Game.player;
        Game.player = ship;
        Game.cursor = 0;
        turret.targetX = 10;
        turret.targetY = 0;
        Game.steerSprite(turret, new int[] {0, 1, 60, 2}, 1, false);
        assertTrue("the turret fired and reloads", turret.targetY > 0);
        turret.heading = 10;
        turret.behavior = 0;
        turret.timer = 0;
        turret.cooldown = GameCore.intToFixed(30);
        Game.updateAim(turret, ship.x, ship.y, (short) 1);
        assertTrue("the aimer fired and reloads", turret.timer > 0);
        Game.player = saved;
        Sprite.deactivate((short) 27);
        ship.remove();
        turret.remove();
    }

    @Test
    public void aWandererKeepsAGoalOnItsLeftUntilItGetsThere() {
        Sprite mine = new Sprite();
        mine.x = mine.targetX = GameCore.intToFixed(100);
        mine.y = mine.targetY = GameCore.intToFixed(100);
        mine.originX = GameCore.intToFixed(52);
        mine.originY = GameCore.intToFixed(52);
        Game.moveSprite(mine, 1, 4, 10);
        assertEquals(GameCore.intToFixed(52), mine.originX);
        assertEquals(GameCore.intToFixed(52), mine.originY);
        assertEquals("a quarter of the way", GameCore.intToFixed(88), mine.x);
    }

    @Test
    public void aTargetUnderTheShipIsPickedAtDistanceZero() {
        Sprite target = Sprite.spawn((short) 20, 100, 300, Effects.layers[3], (short) 77, (short) -1);
        Sprite saved = Game.player;
        Game.player = target;
        int[] ids = Game.levelIds;
        Game.levelIds = new int[] {77};
        Game.updateTargets(0, 0);
        Game.targetPhase = 1;
        Game.phaseTimer = 1;
        Game.updateTargets(1, 0);
        assertEquals("the target is chosen", 2, Game.targetPhase);
        Game.levelIds = ids;
        Game.player = saved;
        target.remove();
    }

    @Test
    public void everyCurveShapeFitsTheTableTogether() {
        Sprite flyer = new Sprite();
        for (int shape = 0; shape < 14; shape++) {
            flyer.setCurve(shape, (byte) 0);
            while (!flyer.isFinished()) {
                flyer.advance(shape, GameCore.intToFixed(2));
            }
        }
    }

    @Test
    public void theHudPaintsBeforeThePlayerShipExists() {
        Sprite saved = Game.player;
        Game.player = null;
        Game.hasBonus = false;
        Game.loadHud();
        Game.paintOverlay(Image.createImage(176, 208).getGraphics());
        Game.player = saved;
    }
}
