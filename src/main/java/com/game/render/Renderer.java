/*
 * Fills solid-color triangles on an MIDP Graphics, which RendererFactory attaches right after
 * construction.
 */
package com.game.render;

import javax.microedition.lcdui.Graphics;

public final class Renderer {
	private static int value8192 = 8192;
	private static int value16384 = 16384;
	private static int angle180 = 180;
	private static int angle270 = 270;
	private static int angle90 = 90;
	private static int one = 1;
	private static int minusOne = -1;
	private static int two = 2;
	private static int value332 = 332;
	private static int four = 4;
	private static int eight = 8;
	private static int value888 = 888;
	private static int value8888 = 8888;
	private static int value1555 = 1555;
	private static int value444 = 444;
	private static int value4444 = 4444;
	private static int value555 = 555;
	private static int value565 = 565;
	/**
	 * Constant tables kept as static fields; fillTriangle does not read them.
	 */
	private static int[] remapTable = new int[]{0, 6, 3, 5, 2, 4, 1, 7};
	private static int[] channelOrder = new int[]{1, 7, 2, 4};
	/**
	 * RendererFactory.create assigns this, and fillTriangle needs it set before use.
	 */
	Graphics graphics;

	protected Renderer() {
	}

	/**
	 * The color is set first because Graphics.fillTriangle paints with the current color, which
	 * then stays in effect for later drawing.
	 */
	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color) {
		this.graphics.setColor(color);
		this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
}
