package com.game.level;

import javax.microedition.lcdui.Image;

/**
 * Drawing and widget-control operations used by level screens.
 */
public interface Renderer {

	public void reset();
    public void setText(String s);
    public void setLines(String lines[]);

    public void drawLines(String lines[], int x, int y);
    public void drawImage(Image image, int x, int y, int width, int height, int anchor);

    public void drawImageFrame(Image image, int x, int y, int width, int height, int frame, int anchor);

    public void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor, int alpha);

    public void setColor(int color);
    public void drawText(int color, String s, int x, int y, int anchor);
    public void fillRegion(int x, int y, int width, int height, int color);
    public void setValues(int values[]);
    public void clear();
     public void setOptions(String options[]);
     public void setAlpha(int alpha);
    public void drawRect(int x, int y, int width, int height, int color);
    public void show();
     public void setIndex(int index);

     public void hide();
     
     public void setWidth(int width);
    public void focus();
     public void setHeight(int height);
public void blink();
     public void setMode(int mode);

    public void update();
     public void flush();

    public void pause();
    public void resume();
    public int size();
    public void dispose();
    public void previousPage();
    public void firstPage();

}
