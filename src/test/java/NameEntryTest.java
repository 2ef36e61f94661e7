import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J5, the pilot name (screen 6), reached as a first-time player from the title menu's play page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NameEntryTest {
    /** Presses a key and waits until the name entry waits for keys again with no letter in flight. */
    private static void key(int keyCode) {
        MidletRunner.press(keyCode);
        assertTrue(MidletRunner.waitFor(() -> Game.currentScreen == 6 && Game.subState == 2 && Game.choiceIndex == 0, 3000));
    }

    private static void openFromTitleMenu() {
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue("no saved name: straight to the pilot name", MidletRunner.waitFor(() -> Game.currentScreen == 6 && Game.subState == 2, 3000));
    }

    @Test
    public void a_anEmptyNameIsNotAcceptedAndBackLeaves() {
        MidletRunner.startToTitleMenu(MidletRunner.SOFT_RIGHT);
        openFromTitleMenu();
        key(MidletRunner.SOFT_RIGHT);
        assertEquals("", Game.nameBuffer.toString());
        MidletRunner.press(MidletRunner.SOFT_LEFT);
        assertTrue(MidletRunner.waitFor(() -> Game.currentScreen == 5, 2000));
    }

    @Test
    public void b_j5TurnTakeDeleteAndAcceptTheName() {
        openFromTitleMenu();
        assertEquals('A', Game.currentLetter);
        key(MidletRunner.RIGHT);
        char letter = Game.currentLetter;
        assertNotEquals("the ring turned", 'A', letter);
        for (int i = 0; i < 7; i++) {
            key(MidletRunner.FIRE);
        }
        assertEquals("at most 6 letters", "" + letter + letter + letter + letter + letter + letter, Game.nameBuffer.toString());
        key(MidletRunner.SOFT_LEFT);
        assertEquals(5, Game.nameBuffer.length());
        MidletRunner.press(MidletRunner.SOFT_RIGHT);
        assertTrue("mission 0's briefing", MidletRunner.waitFor(() -> Game.currentScreen == 8, 3000));
        assertEquals(0, Game.missionNumber);
        // The name is kept and saved just after the briefing is set up.
        assertTrue(MidletRunner.waitFor(() -> GameCore.introSeen, 3000));
        MidletRunner.sleep(500);
        GameCore.playerName = null;
        GameCore.introSeen = false;
        assertTrue(GameCore.loadSettings());
        assertEquals("the name was saved", "" + letter + letter + letter + letter + letter, GameCore.playerName);
        assertTrue(GameCore.introSeen);
    }
}
