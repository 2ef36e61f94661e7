/*
 * Boots the MIDlet once and follows it through its boot screens to the title menu. The two tests
 * share it in name order: j1 waits through screens 1 to 4, and j2 answers the sound prompt that j1
 * leaves open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1 and J2, in the order a user meets them: the MIDlet starts once for the class. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void j1BootLoadsAndShowsTheThreeLogos() {
        MidletRunner.start();
        assertTrue("the boot load finishes and the first logo shows", MidletRunner.waitFor(() -> Game.currentScreen == 1, 20000));
        // A full load leaves the bar at 255 or more and loadingStep equal to loadingTarget.
        assertTrue("the loading bar filled", Game.loadingBar >= 255);
        assertEquals("every boot step counted", Game.loadingTarget, Game.loadingStep);
        assertTrue("the about text ends with the MIDlet version", GameCore.texts[10].endsWith("1.0.0"));
        // The logos follow each other on screens 2 and 3, and the prompt comes on screen 4, each
        // within 15 s.
        assertTrue("second logo", MidletRunner.waitFor(() -> Game.currentScreen == 2, 15000));
        assertTrue("third logo", MidletRunner.waitFor(() -> Game.currentScreen == 3, 15000));
        assertTrue("sound prompt", MidletRunner.waitFor(() -> Game.currentScreen == 4, 15000));
    }

    @Test
    public void j2ASoftKeyStoresTheSoundChoiceAndLeadsToTheTitleMenu() {
        // After 300 ms with no key pressed, the prompt still shows.
        MidletRunner.sleep(300);
        assertEquals("the prompt waits for a key", 4, Game.currentScreen);
        MidletRunner.press(MidletRunner.SOFT_RIGHT);
        assertTrue("title menu", MidletRunner.waitFor(() -> Game.currentScreen == 5, 5000));
        assertFalse(GameCore.soundEnabled);
        // Setting sound on and then reloading gives false again, so the choice came from the
        // record store.
        GameCore.soundEnabled = true;
        assertTrue(GameCore.loadSettings());
        assertFalse("the choice was saved to the record store", GameCore.soundEnabled);
    }
}
