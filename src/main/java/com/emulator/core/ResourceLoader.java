package com.emulator.core;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.microedition.lcdui.CwaActivity;

/**
 * The one loader of J2ME resources: the APK's assets, named by J2ME paths ("/map1.map" is the asset
 * "map1.map"), and the screen and font sizes that CwaActivity reads from device.properties.
 */
public final class ResourceLoader {
	public static int screenWidth;
	public static int screenHeight;
	public static int deviceWidth;
	public static int deviceHeight;
	// pixel sizes of the small, medium and large fonts
	public static int[] fontSizes = new int[3];
	public static AssetManager assets;

	/**
	 * Callers read without a try, so a missing resource throws an unchecked exception.
	 */
	public static InputStream open(String path) {
		prepare(path);
		try {
			// Asset names carry no leading slash: "/map1.map" opens "map1.map"; a path without one
			// passes unchanged.
			return assets.open(path.startsWith("/") ? path.substring(1) : path);
		} catch (IOException e) {
			// Unchecked so callers need no try; the IOException stays as the cause.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Makes the assets ready before a resource is read or handed to the media player.
	 */
	public static void prepare(String path) {
		// Fetched from the activity on first use; later calls reuse it.
		if (assets == null) {
			assets = CwaActivity.getInstance().getAssets();
		}
	}
}
