/*
 * Draws a filled bar whose length is the percentage held in value, parsed from the text given to
 * setText.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Item{	
	private int value = 0;
	public ProgressBar(String name,int posX,int posY,int width,int height){
		this.name = name;
		this.posX = posX;
		this.posY = posY;
		this.width = width;
		this.height = height;		
		this.typeName = "Progress";
		this.setText("10");
	}
	@Override
	public final void setText(String text){
		try{
			// Text that does not parse as an int sets value 10, the constructor's default.
			this.value = Integer.parseInt(text);
		}
		catch(Exception e){
			this.value = 10;
		}		
	}
	@Override
	public final void paint(Graphics graphics, int sx,int sy) {
		super.paintBackground(graphics, sx, sy);
		// value is a percentage of the inner width
		graphics.setColor(this.textColor);
		// With width 104, padding 4 and value 50, the bar starts 2 pixels in and is (104 - 4 + 1)
		// * 50 / 100 = 50 pixels wide.
		graphics.fillRect(this.posX + sx + (this.padding>>1),
				this.posY + sy + (this.padding>>1),
				(this.width-this.padding+1)*this.value/100,
				this.height - this.padding+1);		
		super.paintBorder(graphics,  sx, sy);
	}	
}
