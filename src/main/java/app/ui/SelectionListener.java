package app.ui;

/**
 * Called when a child changes the selected index.
 */
public interface SelectionListener {
    public void onIndexChanged(int index);
}
