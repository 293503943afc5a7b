/*
 * Checked exception, carrying no message, for an interrupted operation.
 */
package javax.microedition.error;

public final class InterruptedError extends MicroException
{
	public InterruptedError()
	{
		super();
	}
}
