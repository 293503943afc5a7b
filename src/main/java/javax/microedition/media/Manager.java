package javax.microedition.media;

/**
 * J2ME Manager: makes a player for a resource path.
 */
public final class Manager {
	// the player opens the path as an asset, so the leading '/' goes
	public static MediaPlayerWrapper createPlayer(String path, String type) {
		MediaPlayerWrapper player = new MediaPlayerWrapper();
		// "/music/a.mid" becomes "music/a.mid"; a path without the slash is kept as it is.
		player.setDataPath(path.startsWith("/") ? path.substring(1) : path);
		player.setContentType(type);
		return player;
	}
}
