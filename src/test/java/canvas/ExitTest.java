package canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import common.MainMIDlet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(InEmulator.class)
public class ExitTest {

    /**
     * The right soft key asks to exit: No returns to the main menu, Yes ends the MIDlet.
     */
    @Test
    public void exitAsksFirst() throws Exception {
        main.GameCanvas engine = Play.mainMenu();
        MainMIDlet midlet = Play.midlet();
        // The first right soft key opens the exit question (state 35), and the second answers No.
        Play.key(Play.SOFT_RIGHT);
        assertEquals(35, engine.state);
        Play.key(Play.SOFT_RIGHT);
        assertEquals(1, engine.state);
        // When asked again, the left soft key answers Yes, after which the host's current MIDlet
        // is no longer this one.
        Play.key(Play.SOFT_RIGHT);
        Play.press(Play.SOFT_LEFT);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
