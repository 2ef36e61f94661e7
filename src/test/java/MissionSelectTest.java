/*
 * Walks the game from the title menu through mission select and the briefing into play, checking
 * the game's state after simulated key presses. The three tests share one running game and build
 * on each other, so their name order matters: j13 starts on the briefing that j12 left open, and
 * j14 checks the level that j13 loaded. Each screen check waits for subState 2 as well as the
 * screen number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J12, J13 and J14 in the order a user meets them: mission select, briefing, loading a mission. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionSelectTest {
    /**
     * Returns false after five seconds rather than throwing, so each caller asserts with its own
     * message.
     */
    private static boolean waitScreen(int screen) {
        return MidletRunner.waitFor(() -> Game.currentScreen == screen && Game.subState == 2, 5000);
    }

    @Test
    public void j12TheChosenMissionIsBriefed() {
        MidletRunner.startToTitleMenu(MidletRunner.SOFT_RIGHT);
        // A saved career with missions 0..3 unlocked; FIRE on the title's Play page, then FIRE on
        // "continue".
        GameCore.introSeen = true;
        GameCore.playerName = "ACE";
        // Progress 3 unlocks missions 0..3, so mission select should open on mission 3.
        GameCore.progress = 3;
        GameCore.saveSettings();
        MidletRunner.press(MidletRunner.FIRE);
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue("mission select", waitScreen(7));
        assertEquals("opens on the highest unlocked mission", 3, Game.missionCount);
        MidletRunner.press(MidletRunner.SOFT_LEFT);
        assertTrue("back to the title menu", MidletRunner.waitFor(() -> Game.currentScreen == 5, 5000));
        MidletRunner.press(MidletRunner.FIRE);
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue(waitScreen(7));
        // LEFT moves one mission down, from 3 to 2. The wait also needs subState 2, so FIRE is not
        // pressed before the move settles.
        MidletRunner.press(MidletRunner.LEFT);
        assertTrue("slid to mission 2", MidletRunner.waitFor(() -> Game.missionCount == 2 && Game.subState == 2, 5000));
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue("briefing", waitScreen(8));
        assertEquals(2, Game.missionNumber);
        assertTrue(Game.messageText.startsWith(GameCore.texts[173 + 2]));
    }

    @Test
    public void j13BackReturnsToMissionSelectAndFireLoadsTheMission() {
        // Back from the briefing for mission 2 that j12 opened. Mission select reopens on mission
        // 3, so FIRE now briefs mission 3.
        MidletRunner.press(MidletRunner.SOFT_LEFT);
        assertTrue("back to mission select", waitScreen(7));
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue(waitScreen(8));
        assertEquals(3, Game.missionNumber);
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue("play starts", MidletRunner.waitFor(() -> Game.currentScreen == 10, 10000));
    }

    @Test
    public void j14PlayRunsOnTheLoadedLevel() {
        assertTrue("the level ran all its commands", Game.loadingStep >= 255);
        assertTrue(TileMap.initialized);
        assertTrue("the level script spawned the player and play is drawn",
                MidletRunner.waitFor(() -> Game.player != null && GameScreen.active, 5000));
        assertEquals(0, Game.player.type);
        // Expected text is texts[30] with the mission number appended.
        assertEquals("the loading screen named mission 3", GameCore.texts[30] + 3, Game.currentStatusText);
    }
}
