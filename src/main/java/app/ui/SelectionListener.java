package app.ui;

/**
 * Called by a child to set its parent's state: 1 while the child takes the keys, 2 when it hands them
 * back.
 */
public interface SelectionListener {
    public void onStateChanged(int state);
}
