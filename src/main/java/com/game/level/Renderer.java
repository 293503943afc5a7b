/*
 * Declares, with no shared state, the calls a screen makes to draw images, regions, rectangles and
 * text, page through text and talk boxes, show popups and message boxes, play music, set the
 * volume and exit.
 */
package com.game.level;

import javax.microedition.lcdui.Image;

public interface Renderer {

	public void drawLogo();
    public void drawMarquee(String s);
    public void nextPage(String lines[]);

    public void drawMessageBox(String messageLines[], int raise, int scale);
    public void drawImage(Image image, int x, int y, int anchor, int dx, int dy);

    public void drawImageFrame(Image image, int x, int y, int anchor, int transform, int dx, int dy);

    public void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int x, int y, int transform, int dx, int dy);

    public void fillScreen(int color);
    public void drawText(int color, String s, int x, int y, int anchor);
    public void fillRegion(int color, int x, int y, int width, int height);
    public void setValues(int values[]);
    public void drawTitle();
     public void drawPage(String lines[]);
     public void setTextY(int y);
    public void drawRect(int color, int x, int y, int width, int height);
    public void playStageMusic();
     public void drawPopup(int style);

     public void playTitleMusic();
     
     public void drawCrawl(int textNo);
    public void exitApp();
     public void setVolume(int volume);
public void drawTalkBox();
     public void translateY(int dy);

    public void update();
     public void nextTalkPage();

    public void previousTalkPage();
    public void drawMusicPrompt();
    /**
     * getVolume is the only method here that returns a value; each of the others is a void
     * command.
     */
    public int getVolume();
    public void dispose();
    public void previousPage();
    public void firstPage();

}
