package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import canvas.InEmulator;
import canvas.Play;
import common.GameUtil;
import common.Items;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class StoryTest {

    private GameCanvas engine;

    /**
     * Static fields keep their values between tests, so each test starts from the same saved slot
     * and a fresh main menu.
     */
    @Before
    public void mainMenu() throws Exception {
        GameUtil.lastSavedSlot = 2;
        engine = Play.mainMenu();
    }

    /**
     * A level's intro text pages with SELECT and advances by itself; BACK skips into the level.
     */
    @Test
    public void introPagesThenEntersTheLevel() throws Exception {
        engine.onMenuSelect(null, 6);
        assertEquals(16, engine.state);
        Play.key(Play.FIRE);
        assertEquals(16, engine.state);
        Play.paint();
        // Waiting just over three seconds between two paints lets the last page advance on its
        // own; the key press alone kept state 16.
        Thread.sleep(3100);
        Play.paint();
        assertEquals("the last page advanced by itself into the level", 10, engine.state);

        engine.setState(1);
        engine.onMenuSelect(null, 6);
        Play.paint();
        Play.key(Play.SOFT_RIGHT);
        assertEquals(10, engine.state);
        assertEquals(1, GameUtil.savedSlot);
    }

    /**
     * After a lost level the text ends in Yes/No: Yes plays the level again, No leaves.
     */
    @Test
    public void lostLevelTextEndsInAQuestion() throws Exception {
        GameUtil.savedSlot = 3;
        // Entering 24 lands straight in text state 16.
        engine.setState(24);
        assertEquals(16, engine.state);
        Play.key(Play.SOFT_RIGHT);
        assertEquals("BACK jumps to the question", "128,129", Items.of(engine.menuRenderer));
        assertTrue(engine.gameScreen.confirmMode);
        Play.paint();
        Thread.sleep(3100);
        Play.paint();
        assertEquals("the question waits for an answer", 16, engine.state);
        Play.key(Play.FIRE);
        assertEquals(10, engine.state);
        assertEquals(3, GameUtil.savedSlot);

        engine.setState(24);
        Play.key(Play.SOFT_RIGHT);
        // DOWN moves to No, the second item.
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertEquals(1, engine.state);
    }

    /**
     * The outro after level 7 is the last one; the main menu then shows the victory message,
     * which the next key closes.
     */
    @Test
    public void finalOutroEndsInTheVictoryMessage() {
        GameUtil.savedSlot = 8;
        GameUtil.lastSavedSlot = 8;
        engine.setState(26);
        int pages = 0;
        // At most 10 presses, so a never-ending outro fails the assertion instead of looping
        // forever.
        while (engine.state == 26 && pages < 10) {
            Play.key(Play.FIRE);
            pages++;
        }
        assertEquals(1, engine.state);
        assertEquals(0, engine.menuRenderer.getSelection());
        Play.key(Play.DOWN);
        assertEquals("the first key closes the message", 0, engine.menuRenderer.getSelection());
        Play.key(Play.DOWN);
        assertEquals(1, engine.menuRenderer.getSelection());
    }
}
