/*
 * Abstract base for MIDlet classes; the manager starts them through startApp, and exit destroys
 * the running MIDlet and then finishes the host activity.
 */
package javax.microedition.midlet;

import javax.microedition.lcdui.CwaActivity;

public abstract class MIDletBase
{
	protected abstract void startApp();

	protected abstract void destroyApp() throws ManagerException;

	protected MIDletBase()
	{
	}

	public static void exit()
	{
		MIDletManager.getInstance().destroy();
		MIDletManager.getInstance();
		CwaActivity.getInstance().finish();
	}
}
