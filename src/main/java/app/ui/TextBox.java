/*
 * Shows comma-separated text as a scrolling list of one-line Labels, wrapping each segment to the
 * box width and drawing a scrollbar at the right edge. layoutText rebuilds every Label from
 * scratch, so setText replaces all lines. Only comma-terminated segments are laid out. paint draws
 * linesPerPage labels starting at selected, so moving the selection scrolls the view, and the
 * scrollbar thumb marks the visible range. Entering sets state 2, and activation hands state 2
 * back to the parent.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class TextBox extends Item{
	public TextBox(String name,String text,int posX,int posY,int width,int height){
		this.name = name;
		this.text = text;
		this.posX = posX;
		this.posY = posY;
		this.width = width;
		this.height = height;
		// With height 50, padding 4 and charWidth 12, (50 - 8) / 16 gives 2 lines per page.
		this.linesPerPage = (byte) ((this.height - this.padding*2) / (this.charWidth+this.padding));
		// rows set to a page makes navigate's keys 1 and 2 move a page at a time.
		this.rows = this.linesPerPage;
		// The constructor calls layoutText directly, without setText, so text lacking a trailing
		// comma loses its last segment.
		this.layoutText(this.text);
		this.markFocusable();
		this.typeName = "TextBox";
	}
	// Each comma-terminated segment is wrapped into labels that fit the width.
	private void layoutText(String text){
		this.items = new Item[128];
		this.itemCount=0;
		this.focusCount = 0;
		int lineWidth = 0;
		String segment;
		int segmentStart = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == ',') {

				int lineCount = 0;
				int lineEnd = 0;
				segment = text.substring(segmentStart, i);
				// Sixteen pixels of width are held back from each line.
				int capacity = this.width - 16;
				String[] lines = new String[128];
				while (true) {
					lineWidth = 0;
					lineEnd = 0;
					// Each character counts as one charWidth. With capacity 84 and charWidth 12,
					// the eighth character reaches 96 and breaks the line after seven.
					while (true) {
						if (lineEnd >= segment.length()) {
							// the rest fits, so it becomes the last line
							lineEnd = 0;
							break;
						}
						// A newline ends the line and is counted in lineEnd, then stripped when
						// the line is cut.
						if (segment.charAt(lineEnd) == '\n') {
							lineEnd++;
							break;
						}
						lineWidth += this.charWidth;
						if (lineWidth > capacity)
							break;
						lineEnd++;
					}
					// lineEnd 0 means no break was found, so the remaining text is the final line
					// and the segment's lines become labels.
					if (lineEnd == 0) {
						lines[lineCount++] = segment;
						String[] found = lines;
						lines = new String[lineCount];
						System.arraycopy(found, 0, lines, 0, lineCount);

						for (int j = 0; j < lines.length; j++) {
							String line = lines[j];
							if (this.itemCount > this.maxItems - 1)
								System.out.println("Item index too large.");
							else {
								// Every label is placed at posY; paint shifts each down by its row
								// within the view.
								this.items[this.itemCount] = new Label(line,this.posX + this.padding/2,this.posY
										, this.width - this.padding - this.scrollbarWidth, (this.charWidth
										+ this.padding));
								this.items[this.itemCount].setBorderVisible(false);
								this.items[this.itemCount].setEnabled(true);
								this.items[this.itemCount].setText(line);
								this.items[this.itemCount].setAlign(this.textAlign);
								this.items[this.itemCount].setBorderColor(this.borderColor);
								this.items[this.itemCount].setFocusColor(this.focusColor);
								this.items[this.itemCount].setFocusFillColor(this.focusFillColor);
								this.items[this.itemCount].setFillColor(this.fillColor);
								this.items[this.itemCount].setTextColor(this.textColor);
								// Marking each label focusable gives it a focus index equal to its
								// slot, which selected and navigate rely on.
								this.items[this.itemCount].markFocusable();
if (this.items[this.itemCount].isFocusable()){									
									this.items[this.itemCount].focusIndex = this.focusCount++;
}
								this.itemCount++;
								// columns tracks the running line count.
								this.columns=this.itemCount;
							}
						}

						// The next segment starts after the comma; an empty segment such as the
						// middle of ",," still yields one empty Label.
						segmentStart = i + 1;
						break;
					}
					lineCount++;

					String line;
					if (segment.charAt(lineEnd - 1) == '\n')
						line = segment.substring(0, lineEnd - 1);
					else
						line = segment.substring(0, lineEnd);
					lines[lineCount - 1] = line;
					segment = segment.substring(lineEnd, segment.length());
				}

			}
		}
	}
	@Override
	protected final void enter(SelectionListener parent){
		this.parent = parent;
		this.setState(2);
	}
	private int paintCount = 0;
	private byte linesPerPage = 0;
	private int scrollbarWidth = this.padding;
	private int scrollTop = 0;
	private int scrollBottom = 0;
	@Override
	public final void setText(String text){
		// A trailing comma is added so the final segment is laid out.
		if(!text.endsWith(","))
			text +=",";
		super.setText(text);
		this.text = text;
		this.layoutText(text);
	}
	@Override
	public final void paint(Graphics graphics, int sx,int sy) {
		paintCount++;		
		super.paintBackground(graphics,sx, sy);
		
		
		switch(this.state){
		case 2:
			if(!this.enabled){
				graphics.setColor(this.focusFillColor);
				graphics.fillRect(this.posX + sx, this.posY + sy, this.width, this.height);
			}
			break;
		case 1:			graphics.setColor(this.focusColor);
			graphics.drawRect(this.posX + sx-1, this.posY + sy-1, this.width +2, this.height +2);
			break;
		case 0:
		}
		// When the box is disabled, only the label at selected is disabled, so paintBackground
		// fills just that row as a highlight.
		if(!this.enabled){
			for(int i=0;i<this.itemCount;i++)
				this.items[i].setEnabled(true);
			this.items[this.selected].setEnabled(false);
		}
		this.scrollTop = this.selected;
		for(int i = this.selected;i<this.selected +this.linesPerPage;i++){			if(i>=this.itemCount)
				break;
			this.scrollBottom = i + 1;
			this.items[i].setFillColor(this.fillColor);
			this.items[i].paint(graphics,sx, sy + this.padding/2 + (i-this.scrollTop)*this.items[i].height);
		}
		if(this.borderVisible){
			graphics.setColor(this.borderColor);			graphics.drawRect(this.posX + sx + this.width - this.scrollbarWidth - 1, this.posY + sy, this.scrollbarWidth +1, this.height);
			// With height 43, itemCount 10, scrollTop 3 and scrollBottom 7, the thumb starts 2 + 3
			// * 40 / 10 = 14 pixels down and is 4 * 40 / 10 = 16 tall.
			graphics.fillRect(this.posX + sx + this.width - this.scrollbarWidth + 1, this.posY + sy + 2 + 
													this.scrollTop*(this.height-3)/this.itemCount,
									this.scrollbarWidth -2, (this.scrollBottom - this.scrollTop)*	
											(this.height-3)/this.itemCount);
			graphics.setColor(this.borderColor);
			graphics.drawRect(this.posX + sx, this.posY + sy, this.width , this.height);
			}
	}	
	@Override
	public final void setAlign(int align){		this.textAlign = (byte) align;
		for(int i=0;i<this.itemCount;i++){
			this.items[i].setAlign(this.textAlign);
		}
	}
	@Override
	protected final void activate(){
		this.parent.onStateChanged(2);
		
		this.focus();
	}
	@Override
	protected final void refresh(){		}
	}
