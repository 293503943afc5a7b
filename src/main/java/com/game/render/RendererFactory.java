/*
 * Each call builds a new Renderer bound to the given Graphics and replaces the stored instance.
 */
package com.game.render;

import javax.microedition.lcdui.Graphics;

public final class RendererFactory {
	private static Renderer instance;

	public static Renderer create(Graphics graphics) {
		instance = new Renderer();
		instance.graphics = graphics;
		return instance;
	}
}
