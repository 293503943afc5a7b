/*
 * Holds the geometry, colours, icons, text and child array shared by every widget, and supplies
 * the drawing and navigation steps that subclasses build on. Subclasses paint background, then
 * content, then border, with an offset added to posX and posY. state picks the look: 0 uses
 * fillColor and icon, and any other value uses focusFillColor and altIcon, with 1 also adding a
 * focus outline. navigate changes selected, refresh and findIndex map selected to children through
 * their focus index, and key 16 calls the subclass's activate.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every widget; a container holds children in items[0..itemCount), and only children
 * marked focusable get a focus index counted by focusCount.
 */
public class Item {
	public int posX, posY;
	public int width, height;
	/**
	 * Byte-sized counters cap children at 127, which matches maxItems.
	 */
	public byte itemCount;
	protected byte focusIndex;
	protected byte serial;
	private boolean focusable;
	public byte focusCount;
	public Font font = Font.getDefaultFont();
	private int textWidth, iconWidth, iconHeight, altIconWidth, altIconHeight;
	protected String typeName;
	public Item[] items;
	byte maxItems = 127;
	SelectionListener parent;
	private Image icon = null;
	private String label = "";
	public void update() {
	}
	private Image altIcon = null;
	private String altLabel = "";
	private byte iconTransform = 0;
	private byte altIconTransform = 0;
	protected void enter(SelectionListener parent) {
	}
	/**
	 * This is the width of one full-width glyph, used throughout as the text line height. It is
	 * read once at construction, after font is set, so later font changes do not update it.
	 */
	byte charWidth = (byte) this.font.charWidth('\u4e2d');
	byte padding = 4;
	byte textAlign = 1;
	byte iconAlign = 1;
	byte columns = 1;
	byte rows = 1;
	/**
	 * textWidth is measured only here, so text assigned straight to the field keeps the old width
	 * for centring and right alignment.
	 */
	public void setText(String text) {
		this.text = text;
		textWidth = this.font.stringWidth(this.text);
	}

	protected boolean enabled = true;
	protected int fillColor = 0x444444;
	protected boolean borderVisible = true;
	protected int borderColor = 0xffffff;
	protected int textColor = 0xffffff;
	protected char state = 0;
	protected int focusColor = 0xffffff;
	protected int focusFillColor = 0x999999;

	public void paint(Graphics graphics, int sx, int sy) {
	}

	/**
	 * Only alignments 0, 1 and 2 draw anything; any other textAlign value leaves the text undrawn.
	 * Centring uses textWidth, so setText must have run for the text to sit right.
	 */
	protected final void drawText(Graphics graphics, String text, int sx, int sy) {
		// Anchor 20 is TOP|LEFT in MIDP, so every position below is the text's top-left corner.
		// The vertical offset (height - charWidth)/2 puts text 4 pixels down for height 20 and
		// charWidth 12.
		graphics.setColor(this.textColor);
		switch (this.textAlign) {
		case 0:
			graphics.drawString(text, this.posX + sx + (this.padding>>1), this.posY + sy
					+ (this.height - this.charWidth) / 2, 20);
			break;
		case 1:
			graphics.drawString(text, (this.posX + sx
					+ (this.width - this.textWidth) / 2), (this.posY + sy + (this.height - this.charWidth) / 2),
					20);
			break;
		case 2:
			// With width 60, textWidth 30 and padding 4, right-aligned text starts at posX + sx +
			// 28.
			graphics.drawString(text, this.posX + sx + (this.width - this.textWidth) - (this.padding>>1),
					this.posY + sy + (this.height - this.charWidth) / 2, 20);
			break;
		}
        
	}

	/**
	 * Horizontal placement follows iconAlign, not the transform: 0 is left, 1 centred, 2 right. For
	 * width 40 and a 16-wide icon, centred X is posX + offset + 12.
	 */
	private void drawIcon(Graphics graphics, Image icon, int iconWidth,
			int iconHeight, int iconOffsetX, int iconOffsetY, int transform) {
		int iconX, iconY;
		iconX = 0;
		iconY = 0;
		// A null icon leaves every coordinate unused and draws nothing.
		if (icon != null) {
			// from 4 on, the icon is placed with width and height swapped
			if(transform<4)
			switch(this.iconAlign){
			case 0:
				iconX = (this.posX + iconOffsetX);
				iconY = (this.posY + iconOffsetY + (this.height - iconHeight) / 2);
				break;
			case 1:
				iconX = (this.posX + iconOffsetX) + (this.width - iconWidth) / 2;
				iconY = (this.posY + iconOffsetY + (this.height - iconHeight) / 2);
				break;
			case 2:
				iconX = (this.posX + iconOffsetX) + (this.width - iconWidth);
				iconY = (this.posY + iconOffsetY + (this.height - iconHeight) / 2);
				break;
			}
			else 
				switch(this.iconAlign){
				case 0:
					iconX = (this.posX + iconOffsetX);
					iconY = (this.posY + iconOffsetY + (this.height - iconWidth) / 2);
					break;
				case 1:
					iconX = (this.posX + iconOffsetX) + (this.width - iconHeight) / 2;
					iconY = (this.posY + iconOffsetY + (this.height - iconWidth) / 2);
					break;
				case 2:
					iconX = (this.posX + iconOffsetX) + (this.width - iconHeight);
					iconY = (this.posY + iconOffsetY + (this.height - iconWidth) / 2);
					break;
				
			}
			// A nonzero transform draws the whole icon region with that transform; zero
			// draws it plainly.
			if (transform > 0)
				graphics.drawRegion(icon, 0, 0, iconWidth, iconHeight, transform, iconX, iconY, 20);
			else
				graphics.drawImage(icon, iconX, iconY, 20);
		}
	}

	public final void setIcon(Image icon) {
		this.icon = icon;
		if (this.icon != null) {
			this.iconWidth = this.icon.getWidth();
			this.iconHeight = this.icon.getHeight();
		}
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void handleKey(int key) {

	}

	public void setAlign(int align) {
		this.textAlign = (byte) align;
	}

	protected void activate() {

	}

	public final void setBorderVisible(boolean visible) {
		this.borderVisible = visible;
	}

	/**
	 * The fill rectangle is drawn only when enabled is false; an enabled item shows just its icon
	 * over whatever lies beneath.
	 */
	protected final void paintBackground(Graphics graphics, int startX, int startY) {	
		graphics.setFont(this.font);
		switch (this.state) {
		case 0:
			if (!this.enabled) {
				graphics.setColor(this.fillColor);
				graphics.fillRect(this.posX + startX, this.posY + startY,
						this.width, this.height);
			}
			if (this.icon != null)
				this.drawIcon(graphics, this.icon, this.iconWidth,
						this.iconHeight, startX, startY, this.iconTransform);
			break;
		default:
			if (!this.enabled) {
				graphics.setColor(this.focusFillColor);
				graphics.fillRect(this.posX + startX, this.posY + startY,
						this.width, this.height);
			}
			if (this.altIcon != null)
				this.drawIcon(graphics, this.altIcon, this.altIconWidth,
						this.altIconHeight, startX, startY, this.altIconTransform);
			
		}
	}

	public final void setAltIcon(Image icon) {
		this.altIcon = icon;
		if (this.altIcon != null) {
			this.altIconWidth = this.altIcon.getWidth();
			this.altIconHeight = this.altIcon.getHeight();
		}
	}

	/**
	 * Marks the focusable child whose focus index equals selected as focused (state 1) and clears the
	 * others; children that are not focusable keep their state.
	 */
	protected void refresh() {
		for (int i = 0; i < this.itemCount; i++) {
			if(this.items[i].focusable)
				if (this.items[i].focusIndex==this.selected){					this.items[i].state = 1;				}
				else{					this.items[i].state = 0;				}
		}
	}

	/**
	 * Each child applies the colour to its own children too, so one call recolours the whole
	 * subtree.
	 */
	public final void setTextColor(int textColor) {
		this.textColor = textColor;
		for(int i=0;i<this.itemCount;i++)
			this.items[i].setTextColor(this.textColor);
	}

	protected String command = "command";

	public final void setCommand(final String command) {
		this.command = command;
	}

	/**
	 * The focus outline sits one pixel outside the border, and only in state 1. Hiding the border
	 * hides both.
	 */
	protected final void paintBorder(Graphics graphics, int startX, int startY) {
		if (this.borderVisible) {
			graphics.setColor(this.borderColor);
			graphics.drawRect(this.posX + startX, this.posY + startY,
					this.width, this.height);
			if (this.state == 1) {
				graphics.setColor(this.focusColor);
				graphics.drawRect(this.posX + startX - 1, this.posY + startY - 1, this.width + 2, this.height + 2);
			}
		}
	}
	/**
	 * Only direct children are searched, and the first name match wins.
	 */
	public final Item findItem(String itemName){
		for(int i=0;i<this.itemCount;i++){
			if(this.items[i].name.equals(itemName))
				return items[i];
		}
		return null;
	}
	public final void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public final void setBorderColor(final int color) {
		this.borderColor = color;
		for(int i=0;i<this.itemCount;i++)
			this.items[i].setBorderColor(this.borderColor);
	}

	public final void markFocusable() {
		this.focusable = true;
	}

	public final void setState(int state) {
		this.state = (char) state;
	}
	protected final boolean isFocusable(){
		return this.focusable;
	}
	public final void focus() {
		this.state = 1;
	}

	public final void setFocusColor(int color) {
		this.focusColor = color;
	}
	public final void setFocusFillColor(int color) {
		this.focusFillColor = color;
	}
	protected final void setFocusIndex(int index) {
		this.focusIndex = (byte) index;
	}

	public final void setIconTransform(int transform) {
		this.iconTransform = (byte) transform;
	}

	public final void setAltIconTransform(int transform) {
		this.altIconTransform = (byte) transform;
	}
	protected final void navigate(int key){
		switch(key){
		
		// Key 4 moves selected back one, stopping at 0.
		case 4:
			this.selected--;
			if(this.selected<0)
				selected = 0;
			atEnd = false;
			break;
		// Key 8 moves selected forward one and stops at the last focus index, setting atEnd.
		case 8:
			this.selected++;
			if( this.selected>this.focusCount -1){
				this.selected = (byte)(this.focusCount -1);
				atEnd = true;
			}
			break;
		case 1:
			// Key 1 moves back a whole row of rows cells. From the first row it wraps: with rows 3
			// and columns 3, selected 1 becomes -2, then (-2 + 9 - 1) % 9 = 6. Selected 0 stays at
			// 0.
			this.selected -= this.rows;
			if(this.selected<0){				
				if(this.selected + this.rows == 0){					
					this.selected =0;
					return;				}
				this.selected = (byte) ((this.selected + this.rows*this.columns -1) % (this.rows*this.columns));				
				this.atEnd = false;
			}
			break;				
		case 2:
			// Key 2 moves forward a row. With rows 3 and focusCount 9, selected 4 becomes 7 and
			// stops. Selected 8 becomes 11, which is at least 9 + 3 - 1, so it clamps to 8 with
			// atEnd set. Selected 7 becomes 10 and wraps to (10 + 1) % 3 = 2.
			this.selected += this.rows;
			if((this.selected<=this.focusCount-this.rows)||(this.selected<=(this.focusCount-1))){				
				break;			}			
			if(this.selected>=(this.focusCount + rows - 1)){				
				this.selected = (byte) (this.focusCount-1);
				atEnd = true;
				break;
			}
			this.selected = (byte) ((this.selected + 1) % this.rows);
			break;
			
		case 16:
			this.activate();
			break;
		}
	}
	private boolean atEnd = false;
	public String name = "";
	protected String text = "";
	/**
	 * Maps a focus index to the array slot of the focusable child holding it, or -1 if none does.
	 */
	protected final int findIndex(int focusIndex){
		for(int i=0;i<this.itemCount;i++){
			if(this.items[i].focusable&&(this.items[i].focusIndex ==focusIndex))
				return i;
		}
		return -1;
	}	
	public byte selected = 0;
}
