/*
 * Checked exception for a security failure, with optional message.
 */
package javax.microedition.error;

public final class SecurityError extends MicroException
{
	public SecurityError()
	{
		super();
	}
	
	public SecurityError(String msg)
	{
		super(msg);
	}
}
