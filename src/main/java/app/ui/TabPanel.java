/*
 * Shows a row of tab Buttons along the top and paints only the current tab's Form below them. Each
 * addTab creates a Form and a matching Button, gives the Form the next focus index and makes it
 * current. In state 2, keys 4 and 8 cycle through tabs with wraparound and other keys go to the
 * current Form. In states 0 and 1 every key goes to the Form. refresh enters the current Form with
 * this panel as parent, so the Form reports back through onStateChanged.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class TabPanel extends Item implements SelectionListener{	
	public TabPanel(int width,int height){
		this.posX = 0;
		this.posY = 0;
		this.width =width;
		this.height= height;
		this.setState(2);		
	}
	/**
	 * buttons parallels items by slot: buttons[i] is the tab for items[i].
	 */
	private Button[] buttons = new Button[this.maxItems];
	/**
	 * Tabs are three glyph widths wide and one glyph tall, fixed when the panel is built.
	 */
	private int tabWidth = this.charWidth*3;
	private int tabHeight = this.charWidth;
	public final boolean addTab(String label){
		boolean added = false;
		if (this.itemCount > this.maxItems - 1)
			System.out.println("Item index too big.");
		else {
			if (this.itemCount == 0)
				this.items = new Item[this.itemCount + 1];
			else {
				Item[] tempItems = new Item[this.itemCount + 1];
				System.arraycopy(this.items, 0, tempItems, 0,
						this.itemCount);
				this.items = new Item[this.itemCount + 1];
				System.arraycopy(tempItems, 0, this.items, 0,
						this.itemCount);
			}
			// Every Form covers the whole panel rectangle; paint shifts it down by tabHeight so it
			// sits under the tabs.
			this.items[this.itemCount] = new Form(label,this.posX,this.posY,this.width,this.height);
			this.items[this.itemCount].focusIndex = this.focusCount;
			this.items[this.itemCount].setText(label);
			// All tab buttons share posX and posY; paint offsets tab i by i * tabWidth.
			this.buttons[this.itemCount] = new Button(this.items[this.itemCount].name,
					this.posX, 
					this.posY,
					tabWidth, 
					this.tabHeight);
			this.buttons[this.itemCount].setText(this.items[this.itemCount].text);
			this.buttons[this.itemCount].setBorderVisible(this.borderVisible);
			this.buttons[this.itemCount].setEnabled(this.enabled);
			this.buttons[this.itemCount].setBorderColor(this.borderColor);
			this.buttons[this.itemCount].setTextColor(this.textColor);
			// The newest tab becomes current, and refresh enters it at once.
			this.selected = this.focusCount;
			this.focusCount++;
			this.itemCount++;
			this.refresh();
			added = true;
		}
		return added;
		}
	public final Form currentTab(){
		return (Form)this.items[this.selected];
	}
	@Override
	public final void paint(Graphics graphics, int sx, int sy){
		for (int i = 0; i < this.itemCount; i++){
			// A disabled tab draws no button but keeps its slot, so the tabs after it stay in
			// place and leave a gap.
			if (!this.items[i].enabled)
				continue;
				this.buttons[i].setText(this.items[i].text);
				this.buttons[i].paint(graphics, sx + i*this.tabWidth,sy);
			}
						if(this.itemCount>0){
				if(this.currentTab().enabled){
						// double line under the selected tab
						graphics.setColor(this.fillColor);
						graphics.drawLine(this.posX + sx + this.selected*this.tabWidth + 1, this.posY + sy + 
							this.tabHeight-1,
						
						this.posX + sx + this.selected*this.tabWidth + this.tabWidth - 1,this.posY + sy + this.tabHeight- 1
						);
						graphics.drawLine(this.posX + sx + this.selected*this.tabWidth + 1, this.posY + sy + 
							this.tabHeight,
						this.posX + sx + this.selected*this.tabWidth + this.tabWidth -1,this.posY + sy + this.tabHeight
						);
				}
				this.currentTab().paint(graphics, sx,  
								sy + this.tabHeight);					
		}	
	}		

	@Override
	public final void handleKey(int key) {
		switch(this.state){
		case 2:
				if((key==4)||(key==8)){
					// With three tabs, key 8 from index 2 wraps to 0, and key 4 from index 0 wraps
					// to 2.
					this.selected += (key==8)?1:-1;
					if(this.selected<0)
						this.selected = (byte) (this.focusCount-1);
					if(this.selected>this.focusCount-1)
						this.selected = 0;
					this.refresh();
				}
				else 
					this.currentTab().handleKey(key);
			break;
		case 1:
			this.currentTab().handleKey(key);
			break;
		case 0:
			this.currentTab().handleKey(key);
			break;
		}
	}
	@Override
	public final void update() {
		// At least one tab must exist, since selected indexes items directly.
		this.items[this.selected].update();
		}
	@Override
	protected final void refresh(){
		for(int i=0;i<this.itemCount;i++)
			if(this.items[i].focusIndex == this.selected){
				this.items[i].setState(this.state);
				this.buttons[i].setState(this.state);
				this.items[i].enter(this);
			}
			else{
				this.items[i].setState(0);
				this.buttons[i].setState(0);
			}
	}
	@Override
	public final void onStateChanged(int state){
		this.setState(state);
		this.refresh();
	}
}
