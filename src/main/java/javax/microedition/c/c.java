package javax.microedition.c;

import javax.microedition.media.MediaPlayerWrapper;

/**
 * J2ME Manager: makes a player for a resource path.
 */
public final class c {
	// createPlayer; the player opens the path as an asset, so the leading '/' goes
	public static MediaPlayerWrapper a(String path, String type) {
		MediaPlayerWrapper player = new MediaPlayerWrapper();
		player.setDataPath(path.startsWith("/") ? path.substring(1) : path);
		player.setContentType(type);
		return player;
	}
}
