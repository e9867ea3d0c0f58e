/*
 * Runs the shared helpers inside the running MIDlet: the string table in both languages, settings
 * stored in the record store, text laid out into lines and pages, and the main menu's cursor and
 * selection. The settings test writes static GameUtil fields that other tests also read, so it
 * puts sound and orientation back at the end; the menu test starts from Play.mainMenu, which stops
 * the loop thread so each key is handled when the test sends it.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import canvas.InEmulator;
import canvas.Play;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class CommonTest {

    @Test
    public void stringTablesHoldEveryIdInBothLanguages() {
        StringTable table = new StringTable();
        table.loadLanguage(0);
        assertEquals("English", table.getString(24));
        assertEquals("", table.getString(2));
        // getString also takes the id as text: "157" gives the same entry that getString(157)
        // gives after the switch to language 1.
        assertEquals("Orientation", table.getString("157"));
        assertTrue("a comma inside an entry stays", table.getString(143).indexOf(',') > 0);
        table.loadLanguage(1);
        assertEquals(1, table.getLanguage());
        assertEquals("Orientaci\u00f3n", table.getString(157));
        assertEquals("Espa\u00f1ol", table.getString(22));
    }

    @Test
    public void settingsGoThroughTheRecordStore() {
        GameUtil.soundEnabled = false;
        GameUtil.language = 1;
        GameUtil.savedSlot = 5;
        GameUtil.orientation = 2;
        // Saving twice in a row checks that a repeated save still leaves exactly the values
        // loadSettings reads back below.
        GameUtil.saveSettings();
        GameUtil.saveSettings();
        GameUtil.soundEnabled = true;
        GameUtil.language = 0;
        // lastSavedSlot is set to 1 here so the later check for 5 shows that loadSettings sets it
        // from the stored slot.
        GameUtil.savedSlot = GameUtil.lastSavedSlot = 1;
        GameUtil.orientation = 0;
        GameUtil.loadSettings();
        assertEquals(false, GameUtil.soundEnabled);
        assertEquals(1, GameUtil.language);
        assertEquals(5, GameUtil.savedSlot);
        assertEquals(5, GameUtil.lastSavedSlot);
        assertEquals(2, GameUtil.orientation);
        // Only sound and orientation go back to their defaults; language stays 1 in the static
        // field after this test.
        GameUtil.soundEnabled = true;
        GameUtil.orientation = 0;
    }

    @Test
    public void textIsLaidOutInLinesAndPages() {
        Font font = Font.getDefaultFont();
        int line = font.getHeight();
        // Without reset the next layoutText keeps the pages of the earlier call, as the second
        // assertion shows.
        GameUtil.reset();
        // Two lines a page: '|' breaks a line, a tab starts a page; the last page index comes back
        assertEquals(2, GameUtil.layoutText("one|two|three\tfour", 1000, 2 * line, font, 0));
        assertEquals("the layout stays until reset", 2, GameUtil.layoutText("x", 1000, line, font, 0));
        GameUtil.reset();
        String words = "aaaa bbbb cccc";
        // The box is as wide as "aaaa bb", so each word gets a line of its own: three lines, one
        // line a page, and last page index 2.
        assertEquals(2, GameUtil.layoutText(words, font.stringWidth("aaaa bb"), line, font, 0));
        GameUtil.reset();
        assertEquals("a line as wide as the box fits", 0, GameUtil.layoutText("iii", font.stringWidth("iii"), line, font, 0));
        try {
            // After laying out "iii", which fits on page 0, page 3 lies past the last page, so
            // drawPage throws.
            GameUtil.drawPage(Image.createImage(10, 10).getGraphics(), 3, 0, 0, 0, 0, false);
            fail();
        } catch (IllegalArgumentException e) {
            // past the last page
        }
    }

    @Test
    public void menuCursorWrapsAndSelectHandsTheIdOn() throws Exception {
        main.GameCanvas engine = Play.mainMenu();
        BaseMenu menu = engine.menuRenderer;
        // Key code 255 wraps the cursor from the first of the four items to index 3, and 254 wraps
        // it from 3 back to 0.
        menu.handleKey(255);
        assertEquals(3, menu.getSelection());
        menu.handleKey(254);
        assertEquals(0, menu.getSelection());
        // 7 is neither an index nor an id of the four items 18, 25, 26, 27, so the selection stays
        // at 0.
        menu.select(7);
        assertEquals(0, menu.getSelection());
        // 254 moves to index 1, id 25, and 251 selects it, which hands the id to the engine and
        // opens state 18.
        menu.handleKey(254);
        menu.handleKey(251);
        assertEquals("item 25 opens the settings", 18, engine.state);
    }
}
