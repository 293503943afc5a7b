/*
 * A focusable widget that draws its text through an inner Label and reports its command to an
 * ActionListener. Name, text and command all start as the constructor's name. Entering the button
 * activates it at once, so entry fires the listener, returns the parent to state 2 and leaves the
 * button focused.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class Button extends Item{
	private Label labelPart;
	ActionListener listener;	
	public Button(String name,int posX,int posY,int width,int height){
		this.name = name;
		this.text = this.name;
		this.command = this.name;
		this.labelPart = new Label(this.text,posX,posY,width,height);
		this.labelPart.setEnabled(true);
		this.labelPart.setText(this.text);
		this.posX = posX;
		this.posY = posY;
		this.width = width;
		this.height = height;		
		this.markFocusable();
		this.typeName = "Button";
	}
	@Override
	protected final void enter(SelectionListener parent){
		this.parent = parent;
		this.setState(2);		
		this.activate();
	}
	@Override
	public final void setText(String text){
		this.text = text;
		super.setText(this.text);
		this.labelPart.setText(this.text);
	}
	@Override
	public final void paint(Graphics graphics, int sx,int sy) {
		super.paintBackground(graphics, sx, sy);
		// textColor is copied on every paint so colour changes made on the button reach the inner
		// Label.
		this.labelPart.setTextColor(this.textColor);
		this.labelPart.paint(graphics,  sx, sy);
		super.paintBorder(graphics,  sx, sy);
	}	
	@Override
	public final void setAlign(int align){
		this.textAlign = (byte) align;
		this.labelPart.setAlign(align);
	}
	@Override
	protected final void activate(){
		// Both listener and parent must be set before this runs, since neither is checked here.
		this.listener.onAction(this.command);
		this.parent.onStateChanged(2);
		this.focus();
	}
}
