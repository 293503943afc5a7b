/*
 * Callback that receives a command string when a widget is activated.
 */
package app.ui;

public interface ActionListener {
	public void onAction(String action);
}
