/*
 * Builds a grid of borderless Button cells over a TextBox footer and forwards the chosen cell's
 * command to an ActionListener. setText parses a comma-separated spec and rebuilds every cell and
 * the footer, dropping the previous children. Each paint pushes the panel's colours, border and
 * enabled flag onto every cell and the footer. It then repaints the selected cell last, in the
 * panel's state. Activation reports state 2 to the parent and sends the panel command joined with
 * the cell's command.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of Button cells with a TextBox strip along the bottom, footerHeight pixels tall.
 */
public final class GridPanel extends Item{	
	private TextBox footer;
	/**
	 * The grid always starts at three by three; only footerHeight comes from the caller.
	 */
	public GridPanel(String name,int posX,int posY,int width,int height,int footerHeight){
		this.name = name;
		// Text is kept in the same "columns,rows,footerHeight," form that setText parses.
		this.text = new StringBuilder(String.valueOf(3)).append(",").append(3).append(
				",").append(footerHeight).append(",").toString();
		this.posX = posX;
		this.posY = posY;
		this.width = width;
		this.height = height;		
		this.markFocusable();
		this.typeName = "Grid";
		this.buildGrid(3,3, footerHeight);
	}
	private int footerHeight;
	private int cellWidth, cellHeight;
	private void buildGrid(int columns,int rows,int footerHeight){
		// navigate steps up and down by rows, so rows holds the cells per row and columns the
		// number of rows.
		this.rows = (byte) columns;
		this.columns= (byte) rows;
		this.selected = 0;
		// Cell sizes use integer division. Width 100 over 3 cells per row gives 33-pixel cells
		// with 1 pixel left over. Height 120 with footer 30 over 3 rows gives 30-pixel cells.
		this.cellWidth = this.width / this.rows;
		this.footerHeight = footerHeight;
		this.cellHeight = (this.height - this.footerHeight) / this.columns;
		// This 128-slot array is replaced by a one-slot array for the first cell, then grown by
		// one slot per cell.
		this.items = new Item[128];
		this.itemCount = 0;
		this.focusCount = 0;
		for(int i=0;i<columns*rows;i++){
			// Cell i sits at column i % rows and row i / rows. With rows 3, cell 4 lands one cell
			// width right and one cell height down.
			String cellName = "item" + i;						if (this.itemCount > this.maxItems - 1)
				System.out.println("Item index too large.");			else {				if (this.itemCount == 0)
					this.items = new Item[this.itemCount + 1];
				else {					Item[] tempItems = new Item[this.itemCount + 1];
					System.arraycopy(this.items, 0, tempItems, 0,
							this.itemCount);					this.items = new Item[this.itemCount + 1];
					System.arraycopy(tempItems, 0, this.items, 0,
							this.itemCount);
				}				this.items[itemCount] = new Button(cellName,
						this.posX+ this.cellWidth*(this.itemCount % this.rows),
						this.posY+ this.cellHeight*(this.itemCount / this.rows),
						this.cellWidth,
						this.cellHeight);				this.items[itemCount].setBorderVisible(false);				this.items[this.itemCount].setText("");
				this.items[this.itemCount].setEnabled(true);
				// Buttons are focusable, so each cell's focus index equals its array slot, which
				// lets paint and activate index items by selected directly.
				if (this.items[this.itemCount].isFocusable())
					this.items[this.itemCount].focusIndex = this.focusCount++;
				this.itemCount++;
			}		

		}
		// The footer covers the bottom footerHeight pixels across the full panel width.
		this.footer = new TextBox("tb","hp:+50,3s,",
				this.posX,
				this.posY + this.height - this.footerHeight,
				this.width,
				this.footerHeight);
		this.footer.setBorderVisible(false);
		this.footer.setTextColor(0xffffff);
		this.footer.setEnabled(true);
	}
	
	@Override
	protected final void enter(SelectionListener parent){
		this.parent = parent;
		this.setState(2);
	}
	// Text is "columns,rows,footerHeight,".
	@Override
	public final void setText(String text){
		this.text = text;
		int start = 0;
		int field = 0;
		// Each comma closes a field, so text after the last comma is ignored. For example,
		// "4,2,20," sets columns 4, rows 2 and footerHeight 20. Any field past the third
		// overwrites footerHeight again.
		for(int i=0;i<text.length();i++){
			if(text.charAt(i)==','){
				switch(field++){
					case 0:
					this.columns= (byte) Integer.parseInt(text.substring(start, i));
					break;
					case 1:
					this.rows = (byte) Integer.parseInt(text.substring(start, i));
					break;
					default:
					this.footerHeight = Integer.parseInt(text.substring(start, i));
				}
				start = i+1;
			}
			}		
		// buildGrid swaps its arguments back. For "4,2,20," this gives rows 4 (cells per row) and
		// columns 2, so eight cells are built in two rows of four.
		this.buildGrid(columns, rows, this.footerHeight);
	}
	@Override
	public final void paint(Graphics graphics, int sx,int sy){	
		super.paintBackground(graphics, sx, sy);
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
		this.footer.setBorderVisible(this.borderVisible);
		this.footer.setEnabled(this.enabled);
		this.footer.setBorderColor(this.borderColor);
		this.footer.setFocusColor(this.focusColor);
		this.footer.setFocusFillColor(this.focusFillColor);
		this.footer.setFillColor(this.fillColor);
		this.footer.setTextColor(this.textColor);
		// Painting the selected cell again after the loop lets its state-dependent fill and focus
		// outline overdraw its neighbours.
		this.items[this.selected].setState(this.state);
		this.items[this.selected].paint(graphics, sx, sy);
		this.footer.paint(graphics, sx, sy);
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
