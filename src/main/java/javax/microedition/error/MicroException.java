/*
 * Base checked exception of this error package, with optional message.
 */
package javax.microedition.error;

public class MicroException extends Exception
{
	public MicroException()
	{
		super();
	}
	
	public MicroException(String msg)
	{
		super(msg);
	}
}
