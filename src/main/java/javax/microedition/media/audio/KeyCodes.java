/*
 * Ten private static byte fields, each fixed to one key code value: nine negative values and 60.
 */
package javax.microedition.media.audio;

public final class KeyCodes {
	private static byte keySoftLeft = -6;
	private static byte keyFire = -5;
	private static byte key60 = 60;
	private static byte keySoftRight = -7;
	private static byte keyMinus9 = -9;
	private static byte keyRight = -4;
	private static byte keyClear = -8;
	private static byte keyUp = -1;
	private static byte keyLeft = -3;
	private static byte keyDown = -2;
}
