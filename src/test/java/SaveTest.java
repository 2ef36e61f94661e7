/*
 * Checks that saved progress outlives a MIDlet restart, then tests GameCore's save, high-score and
 * unlock rules directly. The tests run in name order and share one record store. Before any MIDlet
 * starts, user.home points at a new temporary directory, so files kept under the home directory
 * start empty. j23a finishes the training mission in one MIDlet. j23b boots a second MIDlet
 * through a new class loader, so its statics start fresh and only the stored files carry progress
 * across. The r tests then write and read GameCore's statics and the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J23 across a restart of the MIDlet, with the record store in files; then the save, score and unlock rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @BeforeClass
    public static void fileStore() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
    }

    @Test
    public void j23aAFinishedMissionIsSaved() throws Exception {
        // Screen 4 is the sound prompt, and SOFT_RIGHT passes it to the title menu (screen 5).
        MidletRunner.startWithFileStore(MidletRunner.class.getClassLoader());
        assertTrue(MidletRunner.waitFor(() -> BSG.screen != null && Game.currentScreen == 4, 30000));
        MidletRunner.press(MidletRunner.SOFT_RIGHT);
        assertTrue(MidletRunner.waitFor(() -> Game.currentScreen == 5, 5000));
        MidletRunner.playMission(0);
        // Ending the training with 0x100 reaches the result screen and sets progress to 1.
        assertTrue(MidletRunner.endMission(0x100));
        assertTrue(MidletRunner.waitFor(() -> Game.currentScreen == 9 && Game.subState == 2, 5000));
        assertEquals(1, GameCore.progress);
    }

    @Test
    public void j23bTheSavedProgressIsThereWhenTheMIDletStartsAgain() throws Exception {
        // A second MIDlet from fresh copies of the emulator's and the game's classes, as on a new start.
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) {
            urls[i] = new File(path[i]).toURI().toURL();
        }
        // With the platform loader as parent, classes on the class path are not found there and
        // are defined again by the new loader, giving separate copies with their own statics.
        ClassLoader fresh = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        MidletRunner.startWithFileStore(fresh);
        // These Class objects differ from the Game and GameCore the test compiled against, so
        // their fields are read by reflection.
        Class<?> game = fresh.loadClass("Game");
        Class<?> core = fresh.loadClass("GameCore");
        // A reflection failure counts as not booted yet; screen 1 is the first logo.
        assertTrue("the new MIDlet booted", MidletRunner.waitFor(() -> {
            try {
                return game.getField("currentScreen").getInt(null) == 1;
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }, 30000));
        // progress is a byte field, hence getByte.
        assertEquals(1, core.getField("progress").getByte(null));
        assertEquals("ACE", core.getField("playerName").get(null));
        assertTrue(((boolean[]) core.getField("achievements").get(null))[0]);
    }

    @Test
    public void rAnEmptyStoreKeepsTheDefaultsAndAShortRecordReadsZerosPastItsEnd() throws Exception {
        // Deleting the store and resetting the defaults shows that loadSettings succeeds on an
        // empty store and leaves sound on and the name null.
        RecordStore.deleteRecordStore("-DM-BSG-");
        GameCore.resetSettings();
        assertTrue(GameCore.loadSettings());
        assertTrue("nothing read", GameCore.soundEnabled && GameCore.playerName == null);
        RecordStore store = RecordStore.openRecordStore("-DM-BSG-", true);
        // A four-byte record sets introSeen, turns sound off and gives progress 7. Every field
        // past its end reads as zero or empty.
        store.addRecord(new byte[] {1, 0, 1, 7}, 0, 4);
        store.closeRecordStore();
        assertTrue(GameCore.loadSettings());
        assertTrue(GameCore.introSeen && !GameCore.soundEnabled);
        assertEquals(7, GameCore.progress);
        assertEquals("", GameCore.playerName);
        assertEquals(0, GameCore.highScores[0]);
        assertFalse(GameCore.achievements[0]);
    }

    @Test
    public void rAHighScoreGoesAboveTheFirstEqualOrLowerOneAndIsSaved() {
        // Ten scores from 100 down to 10.
        GameCore.highScores = new int[] {100, 90, 80, 70, 60, 50, 40, 30, 20, 10};
        GameCore.highScoreNames = new String[] {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"};
        GameCore.playerName = "ACE";
        assertFalse("below all ten", GameCore.addHighScore(5));
        // 80 equals the third score, so it goes in at index 2 above "C", which moves to index 3;
        // the old tenth, 10, drops, leaving 20 at index 9.
        assertTrue(GameCore.addHighScore(80));
        assertEquals("ACE", GameCore.highScoreNames[2]);
        assertEquals("C", GameCore.highScoreNames[3]);
        assertEquals("the tenth drops out", 20, GameCore.highScores[9]);
        // Blanking the name and reloading shows that addHighScore saved the new table.
        GameCore.highScoreNames[2] = "";
        assertTrue(GameCore.loadSettings());
        assertEquals(80, GameCore.highScores[2]);
        assertEquals("ACE", GameCore.highScoreNames[2]);
    }

    @Test
    public void rTheFirstBonusMissionNeedsEveryAchievement() {
        // With achievements 0 to 19 set but 20 not, unlockProgress(20) keeps progress at 20 and
        // only sets bonusOneUnlocked.
        GameCore.progress = 20;
        java.util.Arrays.fill(GameCore.achievements, 0, 20, true);
        GameCore.achievements[20] = false;
        GameCore.unlockProgress(20);
        assertEquals(20, GameCore.progress);
        assertTrue(GameCore.bonusOneUnlocked);
        GameCore.achievements[20] = true;
        // Once achievement 20 is also set, progress moves on to 21.
        GameCore.unlockProgress(20);
        assertEquals(21, GameCore.progress);
    }
}
