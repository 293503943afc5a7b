package javax.microedition.lcdui;

import android.graphics.Paint;

import com.emulator.core.ResourceLoader;

/**
 * J2ME Font over the text settings of a Paint. The default typeface falls back to the system's CJK
 * font for Chinese text.
 */
public final class b {
	private static b defaultFont;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private b(int size) {
		paint.setTextSize(size);
	}

	// getDefaultFont: the medium size of device.properties
	public static b c() {
		if (defaultFont == null) {
			defaultFont = new b(ResourceLoader.fontSizes[1]);
		}
		return defaultFont;
	}

	// charWidth
	public int a(char ch) {
		return a(String.valueOf(ch));
	}

	// stringWidth
	public int a(String text) {
		return Math.round(paint.measureText(text));
	}

	// getHeight
	public int d() {
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		return metrics.descent - metrics.ascent;
	}
}
