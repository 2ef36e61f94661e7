import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameLoopTest {
    @Test
    public void theMidletStartsTheGameLoop() {
        MidletRunner.start();
        assertTrue("the game screen is made", BSG.s_device != null);
        int frames = Game.frameCounter;
        assertTrue("the loop counts frames", MidletRunner.waitFor(() -> Game.frameCounter > frames + 10, 20000));
    }
}
