/*
 * Ends missions by setting result flags through MidletRunner.endMission, then follows the screens
 * play hands on to. The tests share one MIDlet in name order. j19 starts mission 14, j20 finishes
 * both of its phases, and j21 plays the briefed mission that j20 leaves waiting. playing() waits
 * up to 10 s for screen 10 with a player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J20, J22, J19 and J21: play hands a finished, timed-out or lost mission on to its outcome screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultTest {
    private static boolean playing() {
        return MidletRunner.waitFor(() -> Game.currentScreen == 10 && Game.player != null, 10000);
    }

    @Test
    public void j19Mission14GoesOnToItsSecondPhaseAndATimeoutRestartsIt() {
        MidletRunner.startToTitleMenu(MidletRunner.SOFT_RIGHT);
        MidletRunner.playMission(14);
        // Flag 0x100 ends the first phase, and the second phase (missionPhase 1) follows.
        assertTrue("the first phase ends", MidletRunner.endMission(0x100));
        assertTrue("and the second one plays", playing());
        assertEquals(1, Game.missionPhase);
        assertEquals("the flags start clear", 0, Game.stateFlags & 0x8100);
        // Flag 0x8000 brings the mission back to phase 0.
        assertTrue(MidletRunner.endMission(0x8000));
        assertTrue("a timeout restarts the mission", playing());
        assertEquals("from its first phase", 0, Game.missionPhase);
    }

    @Test
    public void j20FinishingTheNewestMissionShowsTheResultAndUnlocksTheNext() {
        // This runs the restarted mission through phase 0 again before phase 1 is ended.
        assertTrue(MidletRunner.endMission(0x100) && playing() && Game.missionPhase == 1);
        assertTrue(MidletRunner.endMission(0x100));
        assertTrue("the result", MidletRunner.waitFor(() -> Game.currentScreen == 9 && Game.subState == 2 && Game.isTransitionActive, 5000));
        assertEquals("mission 15 unlocked", 15, GameCore.progress);
        assertTrue("the first phase ended in time: bonus objective done", GameCore.achievements[14]);
        // Clearing progress and reloading from the store shows that the unlock was saved.
        GameCore.progress = 0;
        assertTrue(GameCore.loadSettings());
        assertEquals("and saved", 15, GameCore.progress);
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue("FIRE goes on to the next briefing", MidletRunner.waitFor(() -> Game.currentScreen == 8 && Game.subState == 2, 5000));
        assertEquals(15, Game.missionNumber);
    }

    @Test
    public void j21LosingTheLastLifeRecordsTheHighScoreAndTheTitleMenuFollows() {
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue(playing());
        Game.totalScore = 250000;
        // Each poll made while gameState is 0 sets one life and zero health, so the ship goes down
        // until screen 11 appears.
        assertTrue("the last life is lost", MidletRunner.waitFor(() -> {
            if (Game.gameState == 0) {
                Game.livesLeft = 1;
                Game.player.health = 0;
            }
            return Game.currentScreen == 11;
        }, 10000));
        assertTrue("a new high score", MidletRunner.waitFor(() -> Game.subState == 1, 2000));
        // 250000 ranks first, under the saved name.
        assertEquals(250000, GameCore.highScores[0]);
        assertEquals("ACE", GameCore.highScoreNames[0]);
        assertTrue(MidletRunner.waitFor(() -> Game.currentScreen == 5, 15000));
    }
}
