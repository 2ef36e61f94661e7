/*
 * Drives mission 2 through its pause menu with key presses, then polls the game's static fields
 * until each expected state appears. The four tests share one running MIDlet. j17a boots it and
 * starts the mission, and each later test carries on from where the one before left play, so the
 * fixed name order is needed. remaining() rebuilds the countdown from the fields the game keeps,
 * which lets a test show the clock standing still or running again. Each wait has a timeout and
 * fails its assertion when the state never comes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J17 and J18 in mission 2, which has a countdown: the pause menu, pause on interruption, restart, quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * Gives the milliseconds left: bonus and paused time come off the wall time since the cycle
     * started, and the result comes off the duration. With 90000 ms, 10000 ms gone, no bonus and
     * 2000 ms paused: 90000 - (10000 - 0 - 2000) = 82000.
     */
    private static int remaining() {
        return (int) (Game.durationMs - (System.currentTimeMillis() - Game.cycleStartTime - Game.bonusTimeMs - Game.pausedDurationMs));
    }

    /**
     * Presses a key, then waits up to 3 s for the pause dialog to show the given item with
     * subState back at 0.
     */
    private static void pauseItem(int key, int item) {
        MidletRunner.press(key);
        assertTrue("item " + item, MidletRunner.waitFor(() -> Game.dialogType == item && Game.subState == 0, 3000));
    }

    /**
     * The pause dialog counts as open once checkCollisions is 1 and cursorY is 100.
     */
    private static boolean menuOpen() {
        return MidletRunner.waitFor(() -> Game.checkCollisions == 1 && Game.cursorY == 100, 3000);
    }

    @Test
    public void j17aThePauseMenuStopsTheCountdownAndItsItemsWork() {
        MidletRunner.startToTitleMenu(MidletRunner.SOFT_RIGHT);
        MidletRunner.playMission(2);
        MidletRunner.press(MidletRunner.SOFT_RIGHT);
        assertTrue("the pause dialog opens", menuOpen());
        // The status line is texts[30] with the mission number 2 appended.
        assertEquals(GameCore.texts[30] + 2, Game.currentStatusText);
        assertTrue("the objective text", Game.bodyText.startsWith(GameCore.texts[207] + GameCore.texts[211]));
        int left = remaining();
        MidletRunner.sleep(1000);
        assertEquals("the countdown stands still", left, remaining(), 100);
        pauseItem(MidletRunner.RIGHT, 1);
        pauseItem(MidletRunner.RIGHT, 2);
        // RIGHT from item 2 lands on item 4, and the next LEFT goes back to 2.
        pauseItem(MidletRunner.RIGHT, 4);
        pauseItem(MidletRunner.LEFT, 2);
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue("sound turned on", MidletRunner.waitFor(() -> GameCore.soundEnabled, 2000));
        GameCore.soundEnabled = false;
        // Clearing the flag and reloading from the record store shows that FIRE saved the new
        // value.
        assertTrue(GameCore.loadSettings());
        assertTrue("and saved", GameCore.soundEnabled);
        pauseItem(MidletRunner.LEFT, 1);
        pauseItem(MidletRunner.LEFT, 0);
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue("item 0 resumes", MidletRunner.waitFor(() -> Game.checkCollisions == 0, 3000));
        MidletRunner.sleep(600);
        // After 600 ms of play, more than 400 ms have come off the paused value.
        assertTrue("the countdown runs again", remaining() < left - 400);
    }

    @Test
    public void j17bHidingTheGameFreezesPlayAndQueuesThePauseMenu() {
        BSG.s_midlet.pauseApp();
        int left = remaining();
        // Sampling right after pauseApp gives the value the clock should keep while hidden.
        assertTrue("the pause menu is queued", Game.resumeRequested);
        MidletRunner.sleep(800);
        assertEquals("play is frozen, so the queued menu waits", 0, Game.checkCollisions);
        // The host calls startApp on return, as the window host does when it is restored.
        BSG.s_midlet.startApp();
        assertTrue("the pause menu opens on return", menuOpen());
        // The 800 ms spent hidden stays out of the count, within 300 ms.
        assertEquals("the hidden time is not counted", left, remaining(), 300);
        MidletRunner.sleep(500);
        assertTrue("still shown and running", GameScreen.visible && Game.checkCollisions == 1);
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue("RESUME goes on flying", MidletRunner.waitFor(() -> Game.checkCollisions == 0, 3000));
        MidletRunner.sleep(600);
        assertTrue("the countdown runs again", remaining() < left - 400);
    }

    @Test
    public void j18aRestartReloadsTheMissionWithTheScoreAtItsStart() {
        int start = Game.totalScore;
        Game.totalScore += 1234;
        // Letting 1.5 s run makes a restarted clock tell apart from the old one.
        MidletRunner.sleep(1500);
        MidletRunner.press(MidletRunner.SOFT_RIGHT);
        assertTrue(menuOpen());
        pauseItem(MidletRunner.RIGHT, 1);
        MidletRunner.press(MidletRunner.FIRE);
        // A reload passes through screen 14 and then back to play, on screen 10 with a player.
        assertTrue("reloaded", MidletRunner.waitFor(() -> Game.currentScreen == 14, 3000)
                && MidletRunner.waitFor(() -> Game.currentScreen == 10 && Game.player != null, 10000));
        assertEquals(start, Game.totalScore);
        // The old clock had run at least 1.5 s, so more than durationMs - 1500 left means it
        // started over.
        assertTrue("the countdown starts again", remaining() > Game.durationMs - 1500);
    }

    @Test
    public void j18bItem4QuitsToTheTitleMenuAndUnloadsTheMission() {
        MidletRunner.press(MidletRunner.SOFT_RIGHT);
        assertTrue(menuOpen());
        pauseItem(MidletRunner.LEFT, 4);
        MidletRunner.press(MidletRunner.FIRE);
        // Screen 5 is the title menu, as in the other tests.
        assertTrue(MidletRunner.waitFor(() -> Game.currentScreen == 5, 3000));
        assertTrue("the level's map is released", TileMap.layerColumns == null);
    }
}
