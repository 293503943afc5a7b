/*
 * Checked exception, without a message, for an operation that timed out.
 */
package javax.microedition.error;

public final class TimeoutError extends MicroException
{
	public TimeoutError()
	{
		super();
	}
}
