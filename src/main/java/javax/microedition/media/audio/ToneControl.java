package javax.microedition.media.audio;

/**
 * J2ME ToneControl. GameScreen names it only in a branch that never runs; it has no tones to play.
 */
public final class ToneControl {
}
