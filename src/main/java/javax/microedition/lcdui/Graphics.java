package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * J2ME Graphics over an android.graphics.Canvas: RGB colours, a translated origin, the current
 * font, J2ME anchors (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32, BASELINE 64; 0 is
 * TOP|LEFT) and Sprite transforms 0..7 for regions.
 */
public final class Graphics {
	// Sprite transforms as x' = m[0]*x + m[1]*y, y' = m[2]*x + m[3]*y (the offset keeps the region at 0,0):
	// none, mirror+rot180, mirror, rot180, mirror+rot270, rot90, rot270, mirror+rot90
	private static final int[][] TRANSFORMS = {{1, 0, 0, 1}, {1, 0, 0, -1}, {-1, 0, 0, 1}, {-1, 0, 0, -1},
			{0, 1, 1, 0}, {0, -1, 1, 0}, {0, 1, -1, 0}, {0, -1, -1, 0}};

	private final android.graphics.Canvas canvas;
	private final Paint paint = new Paint();
	private int color;
	private Font font;

	Graphics(Bitmap bitmap) {
		canvas = new android.graphics.Canvas(bitmap);
		paint.setStrokeWidth(1);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		reset();
	}

	// the state J2ME hands to each paint: origin 0,0, black, default font
	void reset() {
		// Drops the previous frame's translate calls; without this they would pile up from frame
		// to frame.
		canvas.setMatrix(null);
		setColor(0);
		font = Font.getDefaultFont();
	}

	public void setColor(int rgb) {
		// J2ME colours are 0xRRGGBB with no alpha, so the top byte is forced opaque: 0x00ff00
		// becomes 0xff00ff00.
		color = 0xff000000 | rgb;
		paint.setColor(color);
	}

	// null means the default font
	public void setFont(Font font) {
		this.font = font == null ? Font.getDefaultFont() : font;
	}

	public void translate(int dx, int dy) {
		canvas.translate(dx, dy);
	}

	// called before the arrow lines; the lines need no state, so there is nothing to do
	public void a() {
	}

	/**
	 * Fills exactly w by h pixels, unlike drawRect.
	 */
	public void fillRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	// the outline covers w + 1 by h + 1 pixels
	public void drawRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.STROKE);
		// The half-pixel shift puts the one-pixel stroke on pixel centres, so the edges land on
		// columns x and x + w.
		canvas.drawRect(x + .5f, y + .5f, x + w + .5f, y + h + .5f, paint);
	}

	// both end points included
	public void drawLine(float x1, float y1, float x2, float y2) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x1 + .5f, y1 + .5f, x2 + .5f, y2 + .5f, paint);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
	}

	public void drawString(String text, int x, int y, int anchor) {
		Paint.FontMetricsInt metrics = font.paint.getFontMetricsInt();
		// With BASELINE, y is the baseline and the top is y + ascent; otherwise the top follows
		// VCENTER or BOTTOM against the font height.
		int top = (anchor & 64) != 0 ? y + metrics.ascent : y - anchorY(anchor, font.getHeight());
		// Text is drawn with the font's own paint, not this one, so it needs the current colour on
		// every call.
		font.paint.setColor(color);
		// drawText wants a baseline, so the top goes back down by the ascent.
		canvas.drawText(text, x - anchorX(anchor, font.stringWidth(text)), top - metrics.ascent, font.paint);
	}

	// the top left corner at x, y
	public void drawSubstring(String text, int offset, int length, int x, int y) {
		font.paint.setColor(color);
		canvas.drawText(text, offset, offset + length, x, y - font.paint.getFontMetricsInt().ascent, font.paint);
	}

	public void drawImage(Image image, int x, int y, int anchor) {
		canvas.drawBitmap(image.bitmap, x - anchorX(anchor, image.getWidth()),
				y - anchorY(anchor, image.getHeight()), null);
	}

	public void drawRegion(Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
		// transform must be 0..7, or the lookup throws.
		int[] m = TRANSFORMS[transform];
		// Transforms 4..7 swap the region's width and height on screen, so anchoring uses the
		// swapped size.
		int dw = transform < 4 ? w : h;
		int dh = transform < 4 ? h : w;
		Matrix matrix = new Matrix();
		// The offset pulls a flipped axis back into place: mirroring a 16-wide region sends x 0 to
		// 16 and x 16 to 0.
		matrix.setValues(new float[] {m[0], m[1], (m[0] < 0 ? w : 0) + (m[1] < 0 ? h : 0),
				m[2], m[3], (m[2] < 0 ? w : 0) + (m[3] < 0 ? h : 0), 0, 0, 1});
		// save/restore keeps this region's translation and matrix off later draws.
		canvas.save();
		canvas.translate(x - anchorX(anchor, dw), y - anchorY(anchor, dh));
		canvas.concat(matrix);
		canvas.drawBitmap(image.bitmap, new Rect(srcX, srcY, srcX + w, srcY + h), new Rect(0, 0, w, h), null);
		canvas.restore();
	}

	private static int anchorX(int anchor, int width) {
		// HCENTER wins over RIGHT; the halving truncates, so a width of 15 centres at 7.
		return (anchor & 1) != 0 ? width / 2 : (anchor & 8) != 0 ? width : 0;
	}

	private static int anchorY(int anchor, int height) {
		return (anchor & 2) != 0 ? height / 2 : (anchor & 32) != 0 ? height : 0;
	}
}
