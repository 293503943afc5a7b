/*
 * Supplies an Image for a given file name to callers.
 */
package app.ui;

import javax.microedition.lcdui.Image;

public interface ImageFactory {
	public Image createImage(String fileName);
}
