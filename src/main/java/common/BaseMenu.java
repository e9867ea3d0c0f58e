package common;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

/**
 * Base of the game menus: a list of string-table ids with a cursor, a title and the two soft key
 * labels. Key codes: 255 up, 254 down, 253 left, 252 right, 251 select.
 */
public class BaseMenu {

    protected final main.GameCanvas canvas;

    /**
     * The items; each one is the string-table id of its text. The label is the menu title.
     */
    protected final ChoiceGroup choices = new ChoiceGroup("", Choice.EXCLUSIVE);

    protected String leftLabel = "";
    protected String rightLabel = "";

    public BaseMenu(main.GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Up and down move the cursor and wrap around at either end.
     */
    public void handleKey(int key) {
        int count = choices.size();
        // An empty menu ignores keys, which also keeps the modulo below from dividing by zero.
        if (count == 0) return;
        if (key == 255) {
            // Adding count before the modulo stops the top item from going to -1; with 4 items, up
            // from 0 gives 3.
            select((getSelection() + count - 1) % count);
        } else if (key == 254) {
            select((getSelection() + 1) % count);
        }
    }

    /**
     * Removes every item and the title.
     */
    public void reset() {
        choices.deleteAll();
        setTitle("");
    }

    public final int getSelection() {
        return choices.getSelectedIndex();
    }

    /**
     * An index that the menu does not hold leaves the cursor where it is.
     */
    public final void select(int index) {
        if (index >= 0 && index < choices.size()) {
            // In an exclusive group, selecting one item clears the others.
            choices.setSelectedIndex(index, true);
        }
    }

    public final void addItem(int id, Image image) {
        // The item holds the id as decimal text, not the text it stands for.
        choices.append(String.valueOf(id), image);
    }

    public final void setTitle(String title) {
        choices.setLabel(title);
    }

    public final void setLeftLabel(String label) {
        leftLabel = label;
    }

    public final void setRightLabel(String label) {
        rightLabel = label;
    }
}
