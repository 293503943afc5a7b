package app.ui;

import com.game.render.RendererFactory;
import javax.microedition.lcdui.Graphics;

/**
   Combo box widget: shows the selected entry and, while active, drops down
   the list of entries as buttons.
*/

public final class ComboBox extends Item implements SelectionListener {
    private int arrowWidth;

    private Form form;
    
    ActionListener listener;

    /**
     * The form is kept so the drop-down can tell whether it would run past the form's bottom edge;
     * it may be null when no form was read before this box.
     */
    public ComboBox(Form f, String n, int x, int y, int w, int h) {

        // The arrow area is three paddings wide and is taken off each entry button's width.
        arrowWidth = padding * 3;

        form = f;

        name = n;
        posX = x;
        posY = y;
        width = w;
        height = h;
        markFocusable();

        typeName = "ComboBox";

        // Builds an initial entry list from this placeholder; every comma ends one entry.
        setText("\ufffd\ufffd,\ufffd\ufffd,");
    }

    @Override
    protected final void setParent(SelectionListener l) {
        parent = l;
        setState(2);
    }

    @Override
    public final void onStateChanged(int state) {
        focus();
    }


    // Every entry of the list is terminated by a comma.
    @Override
    public final void setText(String s) {
        // Both counters restart, so a new text replaces the old entries instead of adding to them.
        itemCount = 0;
        focusCount = 0;
        super.setText(s);
        text = s;

        int preIndex = 0;
        String sc = "";
        for (int p = 0; p < s.length(); p++) {
            if (s.charAt(p) == ',') {
                sc = s.substring(preIndex, p);

                // Entries past maxItems are dropped with a message; the rest of the string is
                // still scanned.
                if (itemCount > maxItems - 1) {
                    System.out.println("Item index too big.");
                } else {

                    if (itemCount == 0) {
                        // The array grows by exactly one per entry, so its length always equals
                        // itemCount.
                        items = new Item[itemCount + 1];
                    } else {
                        Item[] itmp = new Item[itemCount + 1];
                        System.arraycopy(items, 0, itmp, 0, itemCount);
                        items = new Item[itemCount + 1];
                        System.arraycopy(itmp, 0, items, 0, itemCount);
                    }

                    // Every entry sits on the box's own position; paint moves them with offsets
                    // only while the list is open.
                    items[itemCount] = new Button(sc, posX, posY,
                                                  width - arrowWidth, height);
                    items[itemCount].setBorderVisible(borderVisible);
                    items[itemCount].setEnabled(false);
                    items[itemCount].setText(sc);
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
                // The next entry starts after the comma; text after the last comma is never an
                // entry.
                preIndex = p + 1;
            }
        }
    }

    @Override
    public final void paint(Graphics g, int parent_x, int parent_y) {

        // Assumes at least one entry exists and selected is within range.
        super.paintBackground(g, parent_x, parent_y);
        items[selected].setState(state);
        items[selected].setEnabled(enabled);
        items[selected].paint(g, parent_x, parent_y);

        int px;
        int py;
        switch (state) {

            case 2:
                items[selected].setEnabled(enabled);
                items[selected].paint(g, parent_x, parent_y);

                // drop-down list, opened upwards when it would leave the form
                for (int i = 0; i < itemCount; i++) {
                    items[i].setEnabled(false);
                    if (posX == 0) {
                        // A box at the left edge opens its list to the right of itself, not below.
                        px = width + parent_x;
                        // When the list would pass the form's bottom it is shifted up by
                        // itemCount-1 rows, so the last entry lines up with the box.
                        py = (form != null && (posY + itemCount * height) > form.height) ?
                            ( (i * height) + parent_y + 1 - (itemCount - 1) *
                             height) :
                            ( (i * height) + parent_y + 1);
                    } else {
                        if (form != null && (posY + itemCount * height) > form.height) {
                            // Example: height 20, 3 entries, parent_y 100 gives rows at 41, 61 and
                            // 81, all above the box.
                            py = ( (i + 1) * height + parent_y + 1 - (itemCount + 1) * height);
                            px = parent_x;
                        } else {
                            // The first entry goes one row below the box, one pixel lower.
                            py = ( (i + 1) * height + parent_y + 1);
                            px = parent_x;
                        }
                    }
                    items[i].paint(g, px, py);
                }
                break;
        }

        super.paintBorder(g, parent_x, parent_y);

        g.a(borderColor);
        if (borderVisible) {

            // drop-down arrow
            RendererFactory.create(g).drawTransformed(posX + parent_x + width -arrowWidth + padding / 2,
                         posY + parent_y + padding + padding / 2,
                         posX + parent_x + width - padding / 2,
                         posY + parent_y + padding + padding / 2,
                         posX + parent_x + width - arrowWidth / 2,
                         posY + parent_y + padding * 2 + padding / 2, borderColor);
        }
    }

    @Override
    public final void setAlign(int a) {
        textAlign = (byte) a;
        for (int i = 0; i < itemCount; i++) {
            items[i].setAlign(textAlign);
        }
    }


    @Override
    protected final void activate() {
        items[selected].focus();
        // The action string is the box's command with the selected entry's name appended.
        listener.onAction(new StringBuilder().append(command).append(items[selected].name).toString());
        // Reports state 2 to the parent whatever the selection is.
        parent.onStateChanged(2);
        focus();
    }

}
