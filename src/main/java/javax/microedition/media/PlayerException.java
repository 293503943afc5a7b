/*
 * Checked exception MediaPlayerWrapper throws when setting a source, preparing, starting or
 * pausing fails.
 */
package javax.microedition.media;

public final class PlayerException
extends Exception
{}
