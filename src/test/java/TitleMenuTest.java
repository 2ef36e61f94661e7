/*
 * Walks one MIDlet through the title menu's six pages, numbered 0 to 5 in menuItem, and ends by
 * exiting it. Tests a_ to i_ run in name order, and each one starts on the page the one before
 * left. key() presses and then waits until the menu rests: screen 5, subState 1 and no slide
 * pending (nextMenuItem -1). textEnd() draws a text on a scratch image with the page's paint
 * arguments and returns where the text ends, for comparison with the mapOffsetY that the update
 * stores. Tests that change shared state, such as the help text or sound, put it back for the ones
 * that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title menu's pages (J3, J4, J6-J11) in one run of the MIDlet, ending with the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    /** Presses a key and waits until the title menu is back at rest on a page. */
    private static void key(int keyCode) {
        MidletRunner.press(keyCode);
        atRest();
    }

    private static void atRest() {
        // At rest means screen 5, subState 1 and nextMenuItem -1, within 3 s.
        assertTrue(MidletRunner.waitFor(() -> Game.currentScreen == 5 && Game.subState == 1 && Game.nextMenuItem == -1, 3000));
    }

    /** Where the page's paint call leaves the end of the text, drawn from the page top at y 20. */
    private static int textEnd(String text) {
        return GameCore.font.drawWrapped(Image.createImage(176, 208).getGraphics(), text, 88, 20, 10, 148, (byte) 1);
    }

    /**
     * Presses each key in turn, waiting for rest after every press.
     */
    private static void keys(int... keyCodes) {
        for (int keyCode : keyCodes) {
            key(keyCode);
        }
    }

    @Test
    public void a_j3LeftAndRightSlideBetweenThePagesWithTheArrowFlashing() {
        MidletRunner.startToTitleMenu(MidletRunner.SOFT_RIGHT);
        assertEquals(0, Game.menuItem);
        // While RIGHT is held, the slide toward page 1 shows as a negative labelOffset.
        BSG.screen.keyPressed(MidletRunner.RIGHT);
        assertTrue("the right arrow lights while the label slides", MidletRunner.waitFor(() -> Game.labelOffset < 0 && Game.nextMenuItem == 1, 2000));
        BSG.screen.keyReleased(MidletRunner.RIGHT);
        atRest();
        assertEquals(1, Game.menuItem);
        key(MidletRunner.LEFT);
        assertEquals(0, Game.menuItem);
    }

    @Test
    public void b_pagesWrapAroundAndStillMoveAfterAnInterruption() {
        // Pausing and then resuming as a host would must leave page changes working.
        BSG.s_midlet.pauseApp();
        BSG.s_midlet.startApp();
        MidletRunner.sleep(500);
        // The six pages wrap: LEFT from 0 gives 5, and RIGHT from 5 gives 0.
        key(MidletRunner.LEFT);
        assertEquals(5, Game.menuItem);
        key(MidletRunner.RIGHT);
        assertEquals(0, Game.menuItem);
    }

    @Test
    public void c_j6TheHelpTextScrollsOnlyWhileTextIsLeftBelow() {
        key(MidletRunner.RIGHT);
        assertEquals(1, Game.menuItem);
        key(MidletRunner.DOWN);
        assertEquals("the drawn text end reaches the update", textEnd(GameCore.texts[9]), Game.mapOffsetY);
        // A text that fits keeps textScrollY at its top value, 20.
        assertEquals("a text that fits does not scroll", 20, Game.textScrollY);
        String help = GameCore.texts[9];
        // Three copies of the help text overflow the page, so DOWN can scroll it.
        GameCore.texts[9] = help + help + help;
        key(MidletRunner.DOWN);
        assertTrue("down scrolls a longer text", Game.textScrollY < 20);
        // UP is held for 500 ms, and isRightHeld shows that the hold registered; the scroll
        // returns to 20 and stops there.
        BSG.screen.keyPressed(MidletRunner.UP);
        assertTrue(MidletRunner.waitFor(() -> Game.isRightHeld, 1000));
        MidletRunner.sleep(500);
        BSG.screen.keyReleased(MidletRunner.UP);
        assertEquals("up stops at the top", 20, Game.textScrollY);
        // Restoring the help text keeps the tripled copy out of later tests.
        GameCore.texts[9] = help;
    }

    @Test
    public void d_j8TheScoreTableSlidesIn() {
        key(MidletRunner.RIGHT);
        assertEquals(2, Game.menuItem);
        // The table has slid in once mapOffsetX reaches 0.
        assertTrue(MidletRunner.waitFor(() -> Game.mapOffsetX == 0, 3000));
        assertEquals("ZED", GameCore.highScoreNames[0]);
    }

    @Test
    public void e_j9FireTogglesTheSelectedOptionAndSavesIt() {
        key(MidletRunner.RIGHT);
        assertEquals(3, Game.menuItem);
        // Sound starts off from the startup SOFT_RIGHT, so this FIRE turns it on, and the title
        // tune, soundIndexMap[0], is then queued or already playing.
        key(MidletRunner.FIRE);
        assertTrue(GameCore.soundEnabled);
        assertTrue("the title tune is queued or playing", GameCore.queuedIndex == GameCore.soundIndexMap[0] || GameCore.playingIndex == GameCore.soundIndexMap[0]);
        GameCore.soundEnabled = false;
        assertTrue(GameCore.loadSettings());
        assertTrue("the option was saved", GameCore.soundEnabled);
        // The second FIRE turns sound off again for the later tests.
        key(MidletRunner.FIRE);
        assertFalse(GameCore.soundEnabled);
    }

    @Test
    public void f_j7TheAboutPageShowsTheTextEndingWithTheVersion() {
        key(MidletRunner.RIGHT);
        assertEquals(4, Game.menuItem);
        key(MidletRunner.DOWN);
        assertTrue(GameCore.texts[10].endsWith(BSG.s_midlet.getAppProperty("MIDlet-Version")));
        assertEquals("the about text is drawn", textEnd(GameCore.texts[10]), Game.mapOffsetY);
    }

    @Test
    public void g_j11TheTwoCodes() {
        // These seven keys are entered from page 4; they set progress to 22 and the name to CHEAT,
        // and both survive a reload.
        keys(MidletRunner.FIRE, MidletRunner.DOWN, MidletRunner.UP, MidletRunner.UP, MidletRunner.LEFT, MidletRunner.UP, MidletRunner.DOWN);
        assertEquals(22, GameCore.progress);
        GameCore.progress = 0;
        assertTrue(GameCore.loadSettings());
        assertEquals("every mission unlocked and saved", 22, GameCore.progress);
        assertEquals("CHEAT", GameCore.playerName);
        assertFalse(Game.shortcutEnabled);
        // The second code sets shortcutEnabled. Counting the code's arrow keys, one LEFT and two
        // RIGHT presses from page 4 leave page 5.
        keys(MidletRunner.RIGHT, MidletRunner.UP, MidletRunner.DOWN, MidletRunner.DOWN, MidletRunner.RIGHT, MidletRunner.DOWN, MidletRunner.UP);
        assertTrue("the flag that play reads", Game.shortcutEnabled);
    }

    @Test
    public void h_j4PlayOffersContinueOrANewGame() {
        // RIGHT from page 5 wraps to page 0.
        key(MidletRunner.RIGHT);
        assertEquals(0, Game.menuItem);
        MidletRunner.press(MidletRunner.FIRE);
        // The saved name opens the continue-or-new-game choice, as subState 4.
        assertEquals("a saved name brings the choice", 4, Game.subState);
        // SOFT_LEFT closes the choice; FIRE reopens it, and a second FIRE picks the first option,
        // continue (screen 7).
        key(MidletRunner.SOFT_LEFT);
        MidletRunner.press(MidletRunner.FIRE);
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue("continue", MidletRunner.waitFor(() -> Game.currentScreen == 7, 2000));
        MidletRunner.waitFor(() -> Game.subState == 2, 3000);
        // Backing out again, FIRE, DOWN and FIRE pick the second option, a new game (screen 6),
        // which resets progress to 0.
        key(MidletRunner.SOFT_LEFT);
        MidletRunner.press(MidletRunner.FIRE);
        MidletRunner.press(MidletRunner.DOWN);
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue("new game", MidletRunner.waitFor(() -> Game.currentScreen == 6, 2000));
        assertEquals("the progress was reset", 0, GameCore.progress);
        MidletRunner.waitFor(() -> Game.subState == 2, 3000);
        key(MidletRunner.SOFT_LEFT);
    }

    @Test
    public void i_j10ExitShowsTheLogoAndTheMidletReportsItselfDestroyed() {
        // The instance is kept before exiting so the emulator can be asked about it once the game
        // is gone.
        BSG midlet = BSG.s_midlet;
        // LEFT from page 0 wraps to page 5, the exit page.
        key(MidletRunner.LEFT);
        assertEquals(5, Game.menuItem);
        MidletRunner.press(MidletRunner.FIRE);
        assertEquals(3, Game.subState);
        // The first option of the exit choice, subState 3, stays on the menu.
        key(MidletRunner.FIRE);
        assertEquals("'stay' keeps the menu", 5, Game.currentScreen);
        // FIRE, DOWN and FIRE pick the second option, which shows the closing logo on screen 13.
        MidletRunner.press(MidletRunner.FIRE);
        MidletRunner.press(MidletRunner.DOWN);
        MidletRunner.press(MidletRunner.FIRE);
        assertEquals("closing logo", 13, Game.currentScreen);
        // BSG.screen turns null once runGame returns, within 20 s. The game then sits on screen 16
        // with its texts unloaded.
        assertTrue("runGame returned", MidletRunner.waitFor(() -> BSG.screen == null, 20000));
        assertEquals(16, Game.currentScreen);
        assertNull("the game data was unloaded", GameCore.texts);
        // The emulator drops the MIDlet's context, and this MIDlet is no longer its current one.
        assertTrue("the emulator was told", MidletRunner.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 3000));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
