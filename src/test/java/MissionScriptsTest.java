import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J15: the routines the level scripts reach, in missions 10 (the swarm boss), 21 (followers) and 7 (curve flyers). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionScriptsTest {
    private static int count(int type) {
        return MidletRunner.sprites(type).size();
    }

    private static void destroy(int id) {
        Sprite s = Sprite.findById((short) id);
        s.health = 0;
        assertTrue("destroyed " + id, MidletRunner.waitFor(() -> Sprite.findById((short) id) == null, 3000));
    }

    /** Quits the mission through the pause menu's last item, back to the title menu. */
    private static void quit() {
        MidletRunner.press(MidletRunner.SOFT_RIGHT);
        assertTrue(MidletRunner.waitFor(() -> Game.checkCollisions == 1 && Game.cursorY == 100, 3000));
        MidletRunner.press(MidletRunner.LEFT);
        assertTrue(MidletRunner.waitFor(() -> Game.dialogType == 4 && Game.subState == 0, 3000));
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue(MidletRunner.waitFor(() -> Game.currentScreen == 5 && Game.subState == 1 && Game.nextMenuItem == -1, 5000));
    }

    @Test
    public void a_j15TheExtraWeaponTheSwarmBossAndItsGroup() {
        MidletRunner.startToTitleMenu(MidletRunner.SOFT_RIGHT);
        MidletRunner.playMission(10);
        // The first wave arms the extra weapon, and * fires it.
        assertTrue("armed", MidletRunner.waitFor(() -> Game.extra == 1, 5000));
        MidletRunner.press('*');
        assertTrue("fired", MidletRunner.waitFor(() -> Game.extra == 0 || count(94) > 0, 3000));
        // The second wave brings the boss with its group of four; the compass and the top bar follow it.
        assertTrue("the boss", MidletRunner.waitFor(() -> Sprite.findById((short) 29) != null && count(96) == 4, 40000));
        Sprite boss = Sprite.findById((short) 29);
        assertTrue("compass", MidletRunner.waitFor(() -> Game.hasBonus && Game.boostActive, 3000));
        assertEquals(1000, Game.topBarMax);
        // From 500 down the boss drops debris.
        assertEquals(0, count(42));
        boss.health = 450;
        assertTrue("debris", MidletRunner.waitFor(() -> count(42) > 0, 5000));
        // Only the last of the group drops the bonus.
        int tick = Game.bonusHitTick;
        destroy(60);
        destroy(61);
        destroy(62);
        assertEquals(tick, Game.bonusHitTick);
        destroy(63);
        assertNotEquals(tick, Game.bonusHitTick);
        // Destroyed, the boss leaves a ring of nine mines.
        int score = Game.totalScore;
        boss.health = 0;
        assertTrue("ring", MidletRunner.waitFor(() -> count(49) == 9 && Sprite.findById((short) 29) == null, 3000));
        assertTrue(Game.totalScore >= score + 500);
        quit();
    }

    @Test
    public void b_j15FollowersKeepBehindAndGoWithWhatTheyFollow() {
        MidletRunner.playMission(21);
        assertTrue(MidletRunner.waitFor(() -> Sprite.findById((short) 43) != null, 10000));
        Sprite wing = Sprite.findById((short) 40);
        Sprite shadow = Sprite.findById((short) 43);
        // The wingman keeps behind the player and the shadow behind the wingman, as the player moves.
        BSG.screen.keyPressed(MidletRunner.LEFT);
        MidletRunner.sleep(500);
        BSG.screen.keyReleased(MidletRunner.LEFT);
        assertTrue("behind", MidletRunner.waitFor(() -> wing.x == Game.player.x && shadow.x == wing.x
                && wing.y > Game.player.y && shadow.y > wing.y && wing.y - Game.player.y < GameCore.intToFixed(20), 3000));
        // The leader's two parts go once it is gone.
        assertTrue("parts", MidletRunner.waitFor(() -> Sprite.findById((short) 51) != null && Sprite.findById((short) 52) != null, 15000));
        destroy(50);
        assertTrue(MidletRunner.waitFor(() -> Sprite.findById((short) 51) == null && Sprite.findById((short) 52) == null, 3000));
        quit();
    }

    @Test
    public void c_j15CurveFlyersEndTheirPathOrGoWithTheirCarrier() {
        MidletRunner.playMission(7);
        assertTrue(MidletRunner.waitFor(() -> Game.missionNumber == 7 && Game.currentScreen == 10, 10000));
        // Destroyed while it launches, the carrier takes its flyers with it, mid-path.
        assertTrue("launched", MidletRunner.waitFor(() -> count(90) > 0, 15000));
        Sprite first = MidletRunner.sprites(90).get(0);
        int x = first.x;
        assertTrue("it flies", MidletRunner.waitFor(() -> first.x != x, 3000));
        Sprite.findById((short) 44).health = 0;
        assertTrue(MidletRunner.waitFor(() -> Sprite.findById((short) 44) == null && count(90) == 0, 3000));
        assertTrue(first.curveProgress < GameCore.intToFixed(100));
        // The next wave's flyers go when their path ends.
        assertTrue("launched again", MidletRunner.waitFor(() -> count(90) > 0, 60000));
        Sprite next = MidletRunner.sprites(90).get(0);
        assertTrue(MidletRunner.waitFor(() -> !MidletRunner.sprites(90).contains(next), 10000));
        assertEquals(GameCore.intToFixed(100), next.curveProgress);
    }
}
