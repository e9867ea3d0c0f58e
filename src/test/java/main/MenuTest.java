/*
 * Drives the main menu and the screens it opens with host key events, starting each test as a new
 * player: lastSavedSlot -1 and savedSlot 1. The tests check that the items follow the progress
 * reached, that a new game asks before starting, that level select lists only reached levels, that
 * settings change and persist, and that text pages leave at either end. engine.setState(1)
 * rebuilds the main menu from the current GameUtil fields, so tests change those fields and then
 * call it.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import canvas.InEmulator;
import canvas.Play;
import common.GameUtil;
import common.Items;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class MenuTest {

    private GameCanvas engine;

    @Before
    public void newPlayer() throws Exception {
        GameUtil.lastSavedSlot = -1;
        GameUtil.savedSlot = 1;
        engine = Play.mainMenu();
    }

    @Test
    public void mainMenuFollowsProgress() throws Exception {
        // A new player sees 18 first; with slot 3 reached, 0 and 20 come in front; with slot 9,
        // item 0 is gone and 20 leads.
        assertEquals("18,25,26,27", Items.of(engine.menuRenderer));
        GameUtil.lastSavedSlot = 3;
        engine.setState(1);
        assertEquals("0,20,25,26,27", Items.of(engine.menuRenderer));
        GameUtil.lastSavedSlot = 9;
        engine.setState(1);
        assertEquals("20,25,26,27", Items.of(engine.menuRenderer));
    }

    @Test
    public void newGameAsksForTheTrainingLevel() {
        // FIRE on the first item asks in state 36; SOFT_LEFT starts slot 1 and marks 2 as reached,
        // while SOFT_RIGHT starts slot 2.
        Play.key(Play.FIRE);
        assertEquals(36, engine.state);
        Play.key(Play.SOFT_LEFT);
        assertEquals(16, engine.state);
        assertEquals(1, GameUtil.savedSlot);
        assertEquals(2, GameUtil.lastSavedSlot);

        GameUtil.lastSavedSlot = -1;
        engine.setState(1);
        Play.key(Play.FIRE);
        Play.key(Play.SOFT_RIGHT);
        assertEquals(16, engine.state);
        assertEquals(2, GameUtil.savedSlot);
    }

    @Test
    public void levelSelectListsWhatWasReached() {
        GameUtil.lastSavedSlot = 6;
        engine.setState(1);
        // With slot 6 reached, item 20 opens level select, state 14, listing the groups 3 and 4;
        // group 4 holds only id 11.
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertEquals(14, engine.state);
        assertEquals("3,4", Items.of(engine.menuRenderer));
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertEquals("11", Items.of(engine.menuRenderer));
        // SOFT_RIGHT goes back one level of the menu, to the group list.
        Play.key(Play.SOFT_RIGHT);
        assertEquals(14, engine.state);
        Play.key(Play.UP);
        Play.key(Play.FIRE);
        assertEquals("6,7,8,9,10", Items.of(engine.menuRenderer));
        // Level 3 opens with its intro text, level 4 goes straight into the game
        Play.keys(Play.DOWN, 2);
        Play.key(Play.FIRE);
        assertEquals(16, engine.state);
        assertEquals(3, GameUtil.savedSlot);
        engine.setState(1);
        engine.setState(14);
        // onMenuSelect with id 3 reopens group 3 without keys.
        engine.onMenuSelect(null, 3);
        Play.keys(Play.DOWN, 3);
        Play.key(Play.FIRE);
        assertEquals(10, engine.state);
        assertEquals(4, GameUtil.savedSlot);
        assertTrue(engine.levelController.isActive());
        assertEquals("level 4 is flown", 1, engine.levelController.level.sprites[0].getType());
    }

    @Test
    public void settingsChangeSoundOrientationAndLanguage() {
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertEquals(18, engine.state);
        // Toggling item 37 turns sound off and renames it 38, with the cursor kept at index 1;
        // FIRE again turns sound back on.
        assertEquals("40,37,157", Items.of(engine.menuRenderer));
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertFalse(GameUtil.soundEnabled);
        assertEquals("40,38,157", Items.of(engine.menuRenderer));
        assertEquals(1, engine.menuRenderer.getSelection());
        Play.key(Play.FIRE);
        assertTrue(GameUtil.soundEnabled);

        Play.key(Play.DOWN);
        // Each FIRE steps the orientation: two presses give 2, and the third wraps it back to 0.
        Play.keys(Play.FIRE, 2);
        assertEquals(2, GameUtil.orientation);
        GameUtil.orientation = 0;
        GameUtil.loadSettings();
        assertEquals("the orientation is saved at once", 2, GameUtil.orientation);
        Play.key(Play.FIRE);
        assertEquals(0, GameUtil.orientation);

        // Two UPs reach item 40, which opens the language list, state 19; id 22 switches the
        // strings to the second language and returns to settings.
        Play.keys(Play.UP, 2);
        Play.key(Play.FIRE);
        assertEquals(19, engine.state);
        assertEquals("24,22", Items.of(engine.menuRenderer));
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertEquals(18, engine.state);
        assertEquals("Idioma", engine.strings.getString(40));
        // SOFT_RIGHT leaves settings for the main menu and writes the language to the record
        // store.
        Play.key(Play.SOFT_RIGHT);
        assertEquals(1, engine.state);
        GameUtil.language = 0;
        GameUtil.loadSettings();
        assertEquals("BACK saves the language", 1, GameUtil.language);
        // Id 24 switches back to English for later tests.
        engine.onMenuSelect(null, 24);
        assertEquals("Language", engine.strings.getString(40));
    }

    @Test
    public void textPagesPageAndLeaveAtEitherEnd() {
        // This item opens a text screen, state 8; RIGHT pages forward until it leaves, and more
        // than two presses means the text has several pages.
        Play.keys(Play.DOWN, 2);
        Play.key(Play.FIRE);
        assertEquals(8, engine.state);
        int presses = 0;
        while (engine.state == 8 && presses < 10) {
            Play.key(Play.RIGHT);
            presses++;
        }
        assertEquals("forward past the last page leaves", 1, engine.state);
        assertTrue("the help text has more than one page", presses > 2);
        Play.keys(Play.DOWN, 3);
        Play.key(Play.FIRE);
        assertEquals(20, engine.state);
        // LEFT on the first page of state 20 leaves for the main menu.
        Play.key(Play.LEFT);
        assertEquals("back from the first page leaves", 1, engine.state);
        Play.keys(Play.DOWN, 3);
        Play.key(Play.FIRE);
        // Leaving with SOFT_RIGHT puts the cursor back on the item that opened the screen, index
        // 3.
        Play.key(Play.SOFT_RIGHT);
        assertEquals(1, engine.state);
        assertEquals("BACK puts the cursor on the item", 3, engine.menuRenderer.getSelection());
    }

    @Test
    public void leftThenDownOnTheLanguageMenuUnlocksEveryLevel() {
        // LEFT then DOWN on the language menu set lastSavedSlot to 12, and level select then lists
        // the groups 3, 4 and 5.
        engine.setState(19);
        Play.key(Play.LEFT);
        Play.key(Play.DOWN);
        assertEquals(12, GameUtil.lastSavedSlot);
        engine.setState(1);
        engine.onMenuSelect(null, 20);
        assertEquals("3,4,5", Items.of(engine.menuRenderer));
    }
}
