package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Text only; no border by default and it is never marked focusable, so a Label takes no focus.
 */
public final class Label extends Item{
	public Label(String name,int posX,int posY,int width,int height){
		this.name = name;
		borderVisible = false;
		this.posX = posX;
		this.posY = posY;
		this.width = width;
		this.height = height;		this.typeName = "Label";
		this.setText(name);
	}
	@Override
	public final void paint(Graphics graphics, int sx,int sy) {
		super.paintBackground(graphics, sx, sy);
		super.drawText(graphics, this.text ,sx, sy);			
		super.paintBorder(graphics, sx, sy); 
	}	
}
