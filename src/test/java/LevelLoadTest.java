import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level loader's rules, run on the game's own level files once the boot data is loaded. */
public class LevelLoadTest {
    @BeforeClass
    public static void boot() {
        MidletRunner.startToTitleMenu(MidletRunner.SOFT_RIGHT);
    }

    private static void load(int mission, int phase) {
        Game.missionNumber = mission;
        Game.missionPhase = phase;
        Game.loadingStep = 0;
        GameCore.loadLevel(mission, phase);
    }

    private static int imageCount() {
        int n = 0;
        for (int i = 0; i < GameCore.images.length; i++) {
            n += GameCore.images[i] != null ? 1 : 0;
        }
        return n;
    }

    @Test
    public void unknownCommandBytesAreSkippedAndCounted() {
        // Each level pads zero bytes before its 'T': each counts as one command and reads no
        // argument, so the 'T' after them still names the level script.
        load(0, 0);
        assertEquals(255, Game.loadingStep);
        assertTrue("the level script was created", Game.levelId >= 0);
        GameCore.unloadLevel();
    }

    @Test
    public void aLevelLoadsAgainAfterAnUnload() {
        int bootImages = imageCount();
        // Mission 4 sets up a route from the level's point table and the particle field; then
        // phase 1 of mission 14.
        load(4, 0);
        assertEquals("map, player and sprite images", bootImages + 3, imageCount());
        assertEquals(1, Game.pathIds.length);
        GameCore.unloadLevel();
        assertEquals("the level's images are freed", bootImages, imageCount());
        assertEquals("the next level paints no freed particles", 0, Game.stateFlags & 0x4000000);
        load(14, 1);
        assertTrue(TileMap.initialized && Game.levelId >= 0 && GameCore.findEntry((short) 0) == 0);
        assertEquals(bootImages + 3, imageCount());
        GameCore.unloadLevel();
    }

    @Test
    public void everyMissionThatSelectOrResultCanReachHasALevelFile() {
        for (int n = 0; n <= 22; n++) {
            assertTrue("mission " + n, GameCore.readResource("levRes" + n + ".bin") != null);
        }
    }

    @Test
    public void aMirroredImageIsFreedWithTheLevel() {
        int bootImages = imageCount();
        load(4, 0);
        // The map's tiles, loaded again with the flip flag as an 'I' command would, get a
        // mirrored copy in a slot of its own.
        GameCore.loadImage("tiles.png", 0, true);
        assertEquals(bootImages + 4, imageCount());
        GameCore.unloadLevel();
        assertEquals(bootImages, imageCount());
    }

    @Test
    public void theMapReadsAnimatedCellsAndRowsAboveItsTop() {
        load(8, 0);
        // The zone map's first ring centre, cell (29, 17), holds the animated value 255.
        assertEquals(255, TileMap.getTileAt((byte) 0, 29 * 16 + 8, 17 * 16 + 8));
        // A row above the map's top drawn from the zone's sparse layer is empty.
        TileMap.drawTileRow((byte) TileMap.indexOfLayer((byte) 4), 0, -1, 0, 0, 16, 16, true);
        GameCore.unloadLevel();
    }
}
