package app.ui;

import javax.microedition.lcdui.i;

/**
 * Loads an image by file name for use as an item icon.
 */
public interface ImageFactory {
	public i createImage(String fileName);
}
