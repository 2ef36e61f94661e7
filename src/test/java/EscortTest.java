import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J15, J20: an escorted craft left alone is lost to its attackers before the waves end. */
public class EscortTest {
    @Test
    public void mission5RestartsWhenTheCraftIsLeftAlone() {
        MidletRunner.startToTitleMenu(MidletRunner.SOFT_RIGHT);
        MidletRunner.playMission(5);
        assertTrue(MidletRunner.waitFor(() -> Game.currentScreen != 10, 180000));
        assertEquals("the craft is lost, not the waves over: the mission restarts", 12, Game.currentScreen);
        assertTrue("and plays again", MidletRunner.waitFor(() -> Game.currentScreen == 10 && Game.player != null, 10000));
    }
}
