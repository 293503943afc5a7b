package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of Button cells with a TextBox strip along the bottom, headerHeight pixels tall.
 */
public final class GridPanel extends Item{	
	private TextBox input;
	public GridPanel(String name,int posX,int posY,int width,int height,int headerHeight){
		this.name = name;
		// Text is kept in the same "columns,rows,headerHeight," form that setText parses.
		this.text = new StringBuilder(String.valueOf(3)).append(",").append(3).append(
				",").append(headerHeight).append(",").toString();
		this.posX = posX;
		this.posY = posY;
		this.width = width;
		this.height = height;		
		this.markFocusable();
		this.typeName = "Grid";
		this.buildGrid(3,3, headerHeight);
	}
	private int headerHeight;
	private int cellWidth, cellHeight;
	private void buildGrid(int columns,int rows,int headerHeight){
		// navigate steps up and down by rows, so rows holds the cells per row and columns the
		// number of rows.
		this.rows = (byte) columns;
		this.columns= (byte) rows;
		this.selected = 0;
		this.cellWidth = this.width / this.rows;
		this.headerHeight = headerHeight;
		this.cellHeight = (this.height - this.headerHeight) / this.columns;
		this.items = new Item[128];
		this.itemCount = 0;
		this.focusCount = 0;
		for(int i=0;i<columns*rows;i++){
			String name = "item" + i;						if (this.itemCount > this.maxItems - 1)
				System.out.println("Item index too large.");			else {				if (this.itemCount == 0)
					this.items = new Item[this.itemCount + 1];
				else {					Item[] tempItems = new Item[this.itemCount + 1];
					System.arraycopy(this.items, 0, tempItems, 0,
							this.itemCount);					this.items = new Item[this.itemCount + 1];
					System.arraycopy(tempItems, 0, this.items, 0,
							this.itemCount);
				}				this.items[itemCount] = new Button(name,
						this.posX+ this.cellWidth*(this.itemCount % this.rows),
						this.posY+ this.cellHeight*(this.itemCount / this.rows),
						this.cellWidth,
						this.cellHeight);				this.items[itemCount].setBorderVisible(false);				this.items[this.itemCount].setText("");
				this.items[this.itemCount].setEnabled(true);
				if (this.items[this.itemCount].isFocusable())
					this.items[this.itemCount].focusIndex = this.focusCount++;
				this.itemCount++;
			}		

		}		String itemtext = new String("hp:+50,3s,");
		this.input = new TextBox("tb",itemtext,
				this.posX,
				this.posY + this.height - this.headerHeight,
				this.width,
				this.headerHeight);
		this.input.setBorderVisible(false);
		this.input.setTextColor(0xffffff);
		this.input.setEnabled(true);
	}
	
	@Override
	protected final void setParent(SelectionListener listener){
		this.parent = listener;
		this.setState(2);
	}
	// Text is "columns,rows,headerHeight,".
	@Override
	public final void setText(String text){
		this.text = text;
		int sum = 0;
		int count = 0;
		for(int i=0;i<text.length();i++){
			if(text.charAt(i)==','){
				switch(count++){
					case 0:
					this.columns= (byte) Integer.parseInt(text.substring(sum, i));
					break;
					case 1:
					this.rows = (byte) Integer.parseInt(text.substring(sum, i));
					break;
					default:
					this.headerHeight = Integer.parseInt(text.substring(sum, i));
				}
				sum = i+1;
			}
			}		
		this.buildGrid(columns, rows, this.headerHeight);
	}
	@Override
	public final void paint(Graphics graphics, int sx,int sy){	
		super.paintBackground(graphics, sx, sy);
		// Children are painted before the style copy, so a style change shows only from the next
		// frame.
		for(int i=0;i<this.itemCount;i++){
			this.items[i].paint(graphics, sx, sy);
			this.items[i].setBorderVisible(this.borderVisible);
			this.items[i].setEnabled(this.enabled);
			this.items[i].setBorderColor(this.borderColor);
			this.items[i].setFocusColor(this.focusColor);
			this.items[i].setFocusFillColor(this.focusFillColor);
			this.items[i].setFillColor(this.fillColor);
			this.items[i].setTextColor(this.textColor);
		}
		this.input.setBorderVisible(this.borderVisible);
		this.input.setEnabled(this.enabled);
		this.input.setBorderColor(this.borderColor);
		this.input.setFocusColor(this.focusColor);
		this.input.setFocusFillColor(this.focusFillColor);
		this.input.setFillColor(this.fillColor);
		this.input.setTextColor(this.textColor);
		// The selected cell is painted again with the grid's state so it stays on top.
		this.items[this.selected].setState(this.state);
		this.items[this.selected].paint(graphics, sx, sy);
		this.input.paint(graphics, sx, sy);
		super.paintBorder(graphics, sx, sy);
	}	
	
	@Override
	protected final void activate(){
		this.parent.onStateChanged(2);
		this.listener.onAction(this.command+this.items[this.selected].command);
		this.focus();
	}
	ActionListener listener;
}
