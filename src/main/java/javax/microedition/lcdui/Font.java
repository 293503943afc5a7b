package javax.microedition.lcdui;

import android.graphics.Paint;

import com.emulator.core.ResourceLoader;

/**
 * J2ME Font over the text settings of a Paint. The default typeface falls back to the system's CJK
 * font for Chinese text.
 */
public final class Font {
	private static Font defaultFont;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Font(int size) {
		paint.setTextSize(size);
	}

	// the medium size of device.properties
	public static Font getDefaultFont() {
		if (defaultFont == null) {
			defaultFont = new Font(ResourceLoader.fontSizes[1]);
		}
		return defaultFont;
	}

	public int charWidth(char ch) {
		return stringWidth(String.valueOf(ch));
	}

	public int stringWidth(String text) {
		// Paint measures in fractional pixels; J2ME wants whole ones, rounded to the nearest.
		return Math.round(paint.measureText(text));
	}

	/**
	 * Ascent is negative, so ascent -12 and descent 4 give a height of 16.
	 */
	public int getHeight() {
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		return metrics.descent - metrics.ascent;
	}
}
