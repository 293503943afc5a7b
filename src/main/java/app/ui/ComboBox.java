/*
 * Builds a drop-down list widget on the Item base. setText splits a comma-terminated string into
 * disabled Buttons, one per entry, each narrowed to leave a strip for the arrow on the right.
 * paint always draws the selected entry over the box. While state is 2 it also draws every entry
 * as a list beside or below the box, shifted upwards when posY plus the list height exceeds the
 * form's height. enter opens the list, and activate reports the selected entry to the listener and
 * hands state 2 back to the parent.
 */
package app.ui;

import com.game.render.RendererFactory;
import javax.microedition.lcdui.Graphics;

/**
   Combo box widget: shows the selected entry and, while active, drops down
   the list of entries as buttons.
*/

public final class ComboBox extends Item implements SelectionListener {
    /**
     * Width of the arrow strip at the right edge, three paddings wide; entry buttons are made this
     * much narrower so they do not cover the arrow.
     */
    private int arrowWidth;

    /**
     * Used only to test whether the open list would pass below the form; when it is null that test
     * never holds and the list is never shifted upwards.
     */
    private Form form;
    
    /**
     * Receives the action string in activate; it is assigned after construction and must be set
     * before activate runs.
     */
    ActionListener listener;

    public ComboBox(Form form, String name, int x, int y, int w, int h) {

        arrowWidth = padding * 3;

        this.form = form;

        this.name = name;
        posX = x;
        posY = y;
        width = w;
        height = h;
        markFocusable();

        typeName = "ComboBox";

        // Runs setText once so items holds entries before paint reads items[selected].
        setText("\ufffd\ufffd,\ufffd\ufffd,");
    }

    @Override
    protected final void enter(SelectionListener parent) {
        this.parent = parent;
        // State 2 is the open state: paint draws the drop-down list only in this state.
        setState(2);
    }

    @Override
    public final void onStateChanged(int state) {
        focus();
    }


    // Every entry of the list is terminated by a comma.
    @Override
    public final void setText(String text) {
        // Both counts restart, so each call rebuilds the list from scratch; text after the final
        // comma never becomes an entry, and entries past maxItems are reported and dropped.
        itemCount = 0;
        focusCount = 0;
        super.setText(text);
        this.text = text;

        int entryStart = 0;
        String entry = "";
        for (int p = 0; p < text.length(); p++) {
            if (text.charAt(p) == ',') {
                entry = text.substring(entryStart, p);

                if (itemCount > maxItems - 1) {
                    System.out.println("Item index too big.");
                } else {

                    if (itemCount == 0) {
                        items = new Item[itemCount + 1];
                    } else {
                        // The array grows by one slot per entry, copying the existing buttons
                        // across, so its length matches itemCount once the entry is counted.
                        Item[] tempItems = new Item[itemCount + 1];
                        System.arraycopy(items, 0, tempItems, 0, itemCount);
                        items = new Item[itemCount + 1];
                        System.arraycopy(tempItems, 0, items, 0, itemCount);
                    }

                    items[itemCount] = new Button(entry, posX, posY,
                                                  width - arrowWidth, height);
                    items[itemCount].setBorderVisible(borderVisible);
                    items[itemCount].setEnabled(false);
                    items[itemCount].setText(entry);
                    items[itemCount].setAlign(textAlign);

                    items[itemCount].setBorderColor(borderColor);
                    items[itemCount].setFocusColor(borderColor);
                    items[itemCount].setFocusFillColor(focusFillColor);
                    items[itemCount].setFillColor(fillColor);
                    items[itemCount].setTextColor(textColor);

                    // Only focusable entries get a focus index, so indices stay contiguous
                    // among them.
                    if (items[itemCount].isFocusable())
                        items[itemCount].focusIndex = focusCount++;

                    itemCount++;
                }
                entryStart = p + 1;
            }
        }
    }

    @Override
    public final void paint(Graphics g, int parentX, int parentY) {

        super.paintBackground(g, parentX, parentY);
        // The selected entry copies the box's state and enabled flag before it is drawn, so it
        // looks like the box itself.
        items[selected].setState(state);
        items[selected].setEnabled(enabled);
        items[selected].paint(g, parentX, parentY);

        int px;
        int py;
        switch (state) {

            case 2:
                items[selected].setEnabled(enabled);
                items[selected].paint(g, parentX, parentY);

                // drop-down list, opened upwards when it would leave the form
                for (int i = 0; i < itemCount; i++) {
                    items[i].setEnabled(false);
                    // With the box at the left edge the list is drawn to its right, shifted up by
                    // itemCount-1 rows when it would pass the form bottom; for example height 20,
                    // 3 entries and parentY 100 put the rows at 61, 81 and 101.
                    if (posX == 0) {
                        px = width + parentX;
                        py = (form != null && (posY + itemCount * height) > form.height) ?
                            ( (i * height) + parentY + 1 - (itemCount - 1) *
                             height) :
                            ( (i * height) + parentY + 1);
                    } else {
                        if (form != null && (posY + itemCount * height) > form.height) {
                            // Example: height 20, 3 entries, parentY 100 gives rows at 41, 61 and
                            // 81, all above the box.
                            py = ( (i + 1) * height + parentY + 1 - (itemCount + 1) * height);
                            px = parentX;
                        } else {
                            py = ( (i + 1) * height + parentY + 1);
                            px = parentX;
                        }
                    }
                    items[i].paint(g, px, py);
                }
                break;
        }

        super.paintBorder(g, parentX, parentY);

        g.setColor(borderColor);
        // The arrow is drawn only with a visible border, as a downward triangle inside the strip:
        // with padding 4 the strip is 12 wide, the base runs from width-10 to width-2 at 6 below
        // the top, and the tip sits at width-6, 10 below.
        if (borderVisible) {

            // drop-down arrow
            RendererFactory.create(g).fillTriangle(posX + parentX + width -arrowWidth + padding / 2,
                         posY + parentY + padding + padding / 2,
                         posX + parentX + width - padding / 2,
                         posY + parentY + padding + padding / 2,
                         posX + parentX + width - arrowWidth / 2,
                         posY + parentY + padding * 2 + padding / 2, borderColor);
        }
    }

    @Override
    public final void setAlign(int align) {
        textAlign = (byte) align;
        for (int i = 0; i < itemCount; i++) {
            items[i].setAlign(textAlign);
        }
    }


    @Override
    protected final void activate() {
        items[selected].focus();
        // The action string is the command followed by the selected entry's name, so command
        // "lang:" and entry "en" give "lang:en".
        listener.onAction(new StringBuilder().append(command).append(items[selected].name).toString());
        // Reports state 2 to the parent whatever the selection is.
        parent.onStateChanged(2);
        focus();
    }

}
