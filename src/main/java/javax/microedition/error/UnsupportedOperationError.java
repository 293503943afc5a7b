/*
 * Checked exception for an unsupported operation, with optional message.
 */
package javax.microedition.error;

public final class UnsupportedOperationError extends MicroException
{
	public UnsupportedOperationError()
	{
		super();
	}
	
	public UnsupportedOperationError(String msg)
	{
		super(msg);
	}
}
