package canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.GameUtil;
import common.Items;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class StartTest {

    /**
     * The loop thread shows the splash, then the logo, then the main menu of a new player.
     */
    @Test
    public void splashThenLogoThenMainMenu() throws Exception {
        main.GameCanvas engine = Play.engine();
        StringBuffer seen = new StringBuffer();
        int last = 0;
        // Waits at most 20 s for the main menu.
        long end = System.currentTimeMillis() + 20000;
        while (engine.state != 1 && System.currentTimeMillis() < end) {
            // Each new state is recorded once, so only the order is checked. 254 is skipped, and
            // because last starts at 0, a state 0 is never recorded.
            if (engine.state != last && engine.state != 254) seen.append(last = engine.state).append(' ');
            Thread.sleep(20);
        }
        // The main menu (1) ends the loop before it can be appended.
        assertEquals("27 -1 ", seen.toString());
        assertEquals(1, engine.state);
        // An empty record store leaves a new player
        assertEquals(-1, GameUtil.lastSavedSlot);
        assertEquals("18,25,26,27", Items.of(engine.menuRenderer));
        assertTrue(engine.menuRenderer.isReady());
    }
}
