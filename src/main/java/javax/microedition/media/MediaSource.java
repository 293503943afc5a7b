package javax.microedition.media;

/**
 * Where media paths point: the game plays its music from the APK's assets, not from files.
 */
final class MediaSource {
	static boolean isFileSource() {
		// Always false: a media path is never read as a file.
		return false;
	}
}
