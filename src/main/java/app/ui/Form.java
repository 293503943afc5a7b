/*
 * A container that holds child Items, paints them offset by its own position, and routes keys
 * either to itself or to the focused child. In state 2 the form moves selected among focusable
 * children with navigate. In state 1 keys go to the child whose focus index equals selected.
 * Activating enters that child and reports state 1 upward, and children hand control back through
 * onStateChanged.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class Form extends Item implements SelectionListener{
	ActionListener listener;
	public Form(String name, int x, int y, int width, int height) {
		this.typeName = "Form";
		this.name = name;
		this.text = name;
		this.posX = x;
		this.posY = y;
		this.width = width;
		this.height = height;
		this.items = new Item[this.maxItems];
		this.markFocusable();
		this.setState(2);
	}
	@Override
	protected final void enter(SelectionListener parent){
		this.parent = parent;
		this.setState(2);
	}
	
	@Override
	public final void paint(Graphics graphics, int sx,int sy) {
		super.paintBackground(graphics,sx, sy);
		for(int i=0;i<this.itemCount;i++){
			this.items[i].paint(graphics,posX + sx, posY + sy);
		}
		super.paintBorder(graphics,sx, sy);		
	}

	public final boolean addItem(Item item) {
		boolean added = false;
		// Adding stops once itemCount reaches maxItems (127), which keeps every index inside the
		// byte counters.
		if (this.itemCount > this.maxItems - 1) {
			System.out.println("Item index too large.");
		} else {
						// The first add replaces the preallocated array with a one-slot array.
						// Each later add grows it by exactly one slot, copying through a temporary
						// array.
						if (this.itemCount == 0)
				this.items = new Item[this.itemCount + 1];
			else {
				Item[] tempItems = new Item[this.itemCount + 1];
				System
						.arraycopy(this.items, 0, tempItems, 0,
								this.itemCount);
				this.items = new Item[this.itemCount + 1];
				System.arraycopy(tempItems, 0, this.items, 0,
						this.itemCount);
			}			
			this.items[itemCount] = item;
			// Serial numbers count every child added; focus indexes count only the focusable ones, so
			// the two can differ.
			this.items[itemCount].serial = this.serial++;
			if (this.items[this.itemCount].isFocusable()){
				this.items[this.itemCount].focusIndex = this.focusCount++;								
				}
			this.itemCount++;
			added = true;
		}
		return added;
	}

	@Override
	public final void handleKey(int key){
		// Keys 32 and 64 go to the listener in any state, as the command with a suffix; the
		// default command gives "commandLSOFT".
		if(key==32)
			listener.onAction(this.command+"LSOFT");
		else if(key==64)
			listener.onAction(this.command+"RSOFT");
		else
		switch(this.state){
		case 1:
			int idx = this.findIndex(this.selected);
			if(idx>=0)
				this.items[idx].navigate(key);
			break;
		case 2:
			navigate(key);
			
		}
	}
	@Override
	protected final void activate(){
		// With no focusable children there is nothing to enter, so control goes straight back to
		// the parent with state 2.
		if(this.focusCount<=0){
			if(this.parent !=null)
				this.parent.onStateChanged(2);
			return;
			}
		
		int idx = findIndex(this.selected);
		if(idx!=-1){			if(this.parent!=null)
				this.parent.onStateChanged(1);
			
			this.focus();
			this.items[idx].enter(this);
		}
	}
	@Override
	public final void onStateChanged(int state){
		this.setState(state);
		if(parent!=null)
			parent.onStateChanged(2);
		
	}
	@Override
	public final void update() {		
		int idx=this.findIndex(this.selected);
		// With exactly one focusable child the form skips its own selection level. It switches to
		// state 1 and puts that child in state 2, so keys reach the child directly.
		if(this.focusCount==1){
			this.state = 1;
			if(idx>=0){
				Item item = this.items[idx];
				item.parent = this;
				item.setState(2);
				}
			}
		switch(this.state){
		case 2:
			this.refresh();
			break;
		case 1:
			if(idx>=0)
				this.items[idx].refresh();
			break;
		}
	}
}
