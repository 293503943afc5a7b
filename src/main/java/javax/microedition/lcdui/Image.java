/*
 * Decodes an image resource into a Bitmap once and answers size queries from it.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.emulator.core.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * J2ME Image over a Bitmap decoded from a resource.
 */
public final class Image {
	final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static Image createImage(String path) throws IOException {
		InputStream in = ResourceLoader.open(path);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// decodeStream gives null for data it cannot decode, so this becomes an IOException.
			if (bitmap == null) {
				throw new IOException("not an image: " + path);
			}
			return new Image(bitmap);
		} finally {
			// Runs on success and on a throw, so the stream is always closed.
			in.close();
		}
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
