package javax.microedition.c.a;

/**
 * J2ME ToneControl. GameScreen names it only in a branch that never runs; it has no tones to play.
 */
public final class a_2 {
}
