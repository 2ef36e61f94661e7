import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J15 and J16 in the training mission, reached through the title menu and mission select. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    private static void hold(int keyCode, long millis) {
        BSG.screen.keyPressed(keyCode);
        MidletRunner.sleep(millis);
        BSG.screen.keyReleased(keyCode);
        MidletRunner.sleep(50);
    }

    @Test
    public void j15FlyFireCollectAndLoseALife() {
        MidletRunner.startToTitleMenu(MidletRunner.SOFT_RIGHT);
        MidletRunner.playMission(0);
        assertTrue(Game.currentScreen == 10 && Game.player != null);
        Sprite ship = Game.player;
        // The training's first pickup comes down to the ship: weapon level 1, with its message.
        assertTrue("pickup", MidletRunner.waitFor(() -> Game.weaponLevel == 1, 60000));
        assertEquals(52, Game.msgId);
        int x = ship.x;
        int y = ship.y - Game.originY;
        hold(MidletRunner.LEFT, 300);
        hold(MidletRunner.UP, 300);
        assertTrue("left", ship.x < x);
        assertTrue("up in the view", ship.y - Game.originY < y);
        // FIRE turns autofire on: volleys of two shots at weapon level 1, and a fighter is shot down.
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue("shot down", MidletRunner.waitFor(() -> Game.glyphCount > 0 && Game.totalScore > 0, 20000));
        assertEquals(0, Game.maxBonus % 2);
        // With autofire off the fighters wear the ship down: a life is lost, and the ship comes
        // back with full health, blinking while it cannot be hit.
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue("life lost", MidletRunner.waitFor(() -> Game.livesLeft == 2, 60000));
        assertTrue("back", MidletRunner.waitFor(() -> Game.gameState == 0 && Game.spawnCooldown > 0, 3000));
        assertEquals(600, ship.health);
    }

    @Test
    public void j16Holding0ClosesTheMessage() throws Exception {
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue(MidletRunner.waitFor(() -> Game.msgState == 0, 40000));
        BSG.screen.keyPressed('0');
        assertTrue("a message is shown", MidletRunner.waitFor(() -> Game.msgState == 2 || Game.msgState == 3, 40000));
        assertTrue(MidletRunner.waitFor(() -> Game.msgState == 0, 10000));
        BSG.screen.keyReleased('0');
        // Left alone, a message closes only once its hold has run down; held 0 closes it while
        // the hold still runs.
        java.lang.reflect.Field hold = Game.class.getDeclaredField("offsetC");
        hold.setAccessible(true);
        assertTrue(hold.getInt(null) > 0);
    }
}
