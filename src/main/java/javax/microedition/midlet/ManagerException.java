/*
 * Checked exception, without a message, that destroyApp may throw to the manager.
 */
package javax.microedition.midlet;

public final class ManagerException extends Exception
{
	
	public ManagerException()
	{
		super();
	}

}
