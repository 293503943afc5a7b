/*
 * Draws each game screen and runs the main loop on its own thread, which starts as soon as the
 * constructor runs. Each pass settles music, updates the world, applies the volume keys, repaints,
 * and sleeps out the rest of an 80 ms frame. The world calls the drawing helpers here through
 * Renderer. They all draw into the Graphics captured in paint, and they share the counters array
 * and the text and page positions kept between calls. A looping MIDI player is created per screen,
 * and the midiStarted and musicSuspended flags decide whether it starts, pauses or is muted.
 */
import android.util.Log;

import com.game.level.GameWorld;
import com.game.level.Renderer;
import com.emulator.core.ResourceLoader;
import com.brivofen.xysj;

import java.util.Random;

import javax.microedition.media.audio.ToneControl;
import javax.microedition.media.audio.VolumeControl;
import javax.microedition.media.Manager;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Renderer, Runnable {
	/**
	 * Read by run on every pass; once true, the loop ends after its current frame.
	 * GameMIDlet.destroyApp sets it.
	 */
	boolean							stopped;
	private int						visibleLines;
	private long					frameStart;
	private long					frameEnd;
	private int						charsPerLine;
	private int						textPos;
	private int						textY;
	private int						pageStart;
	private int						pageEnd;
	private int						textOffset;
	private int						textLength;
	/**
	 * Set in paint; every drawing helper below draws into it, so they can only draw once paint has
	 * run.
	 */
	private Graphics						graphics;
	private javax.microedition.media.MediaPlayerWrapper	player;
	private VolumeControl						volumeControl;

	// 每页显示的行数。
	private int pageLines = 10;
	/**
	 * Target frame time in milliseconds, about 12.5 frames a second; run sleeps off whatever part
	 * of it the frame did not use.
	 */
	private int frameCycle = 80;
	// 运行错误信息。
	private String[] 		errInfo = null;
	
	// 错误类型，用于细化错误。
	private String 		errType = "";
	
	private int				errCode = -1;
	
	private boolean			crashed = false;
	
	/**
	 * Animation and selection counters, replaced through setValues. Indices read here: 0 logo
	 * time, 1 menu choice, 32 title frame, 41 talk box growth, 42 and 43 dialog group and entry,
	 * 45 popup growth.
	 */
	private int[] 						counters = new int[70];
	private int 						volume = 100;
	/**
	 * True while the player counts as playing; clearing it lets startMusic call start again, which
	 * also reapplies the volume.
	 */
	private boolean 					midiStarted = false;
	private Random 					random = new Random();
	private String 					primaryText = "";
	private String 					secondaryText = "";
	
	private Random 					spareRandom = new Random();
	
	// 章节音乐编号对应的 midi 文件编号。
	private byte[]				musicIds = {1, 2, 3, 4, 5, 6, 7};
	
	private int 				cursor = 0;
	private int 				offset = 0;
	private int []			pattern = {0, 1, 2, 1};
	// 为 1 时音乐在隐藏画面时被停止，不自动重新播放。
	private int 				musicSuspended = 0;
	private int 				blinkCounter = 0;

	private GameMIDlet		gameMidlet;
	private GameWorld		world;
	private Font			font;
	private int			charWidth;
	private int			lineHeight;

	public GameScreen( GameMIDlet gameMidlet ) {
		super();
		this.gameMidlet = gameMidlet;
		// The world receives this screen as its Renderer, and the font below is read from it, so
		// it must be built first.
		world = new GameWorld( this );

		
		
		font = world.dialogBox.loadingUi.font;
		// The width of a wide CJK glyph sets characters per line; a font reporting 0 falls back to
		// 16 so later divisions by charWidth cannot divide by zero.
		charWidth = font.charWidth( '我' );
		if ( charWidth == 0 ) {
			charWidth = 16;
		}
		// Adds two pixels of spacing between text lines.
		lineHeight = font.getHeight() + 2;
		// The loop starts here, before GameMIDlet has made this canvas current.
		new Thread( this ).start();
	}
	
	/**
	 * 在屏幕水平中央显示一行文字。
	 * 
	 * @param text
	 *            文字
	 * @param y
	 *            纵坐标
	 */
	private void drawCenteredText(String text, int y) {
		// Anchor 17 is HCENTER|TOP, at x 319, one pixel left and up of the requested centre.
		drawText(0x295144, text, 640 / 2 - 1, y - 1,
				17);
	}

	private void drawShadowText(String text, int dx, int dy) {
		graphics.setColor( 0x360524 );
		// Anchor 33 is HCENTER|BOTTOM; dx and dy move the text left and up from the point 320,188.
		graphics.drawString(text, 320 - dx, 188 - dy, 33);
	}

	// mode 为 0 时从 textOffset 起显示 lines 行，否则从屏幕下方开始整体滚动显示。
	private void drawWrappedText(String text, int x, int mode, int lines) {
		if (text == null){
			return;
		}
		if (mode == 0) {
			graphics.setColor( 0x290c4a );
		} else {
			graphics.setColor( 0xbeeeee );
		}

		// Example: x 9 with charWidth 16 gives (640 - 18) / 16 = 38 characters per line.
		charsPerLine = ( 640 - x * 2 ) / charWidth;
		visibleLines = lines;
		textLength = text.length();
		// Mode 0 draws at most visibleLines lines from textOffset, then puts textPos back at
		// textOffset so nextTalkPage can step by a whole page.
		if (mode == 0) {
			textPos = textOffset;
			for (int i = 0; i < visibleLines; i++) {
				// The last line takes only the remaining characters, so drawSubstring never reads
				// past the end.
				if (charsPerLine >= textLength - textPos) {
					graphics.drawSubstring( text, textPos, textLength - textPos, x, textY + lineHeight * i - 4 );
				} else {
					graphics.drawSubstring( text, textPos, charsPerLine, x, textY + lineHeight * i - 4 );
				}
				textPos += charsPerLine;
				// Setting i to visibleLines ends the loop early once the text is used up.
				if (textPos >= textLength && i < visibleLines) {
					i = visibleLines;
				}
			}
			textPos = textOffset;
			return;
		}
		// Mode 1 draws the whole text from its start, 360 pixels below textY, so it rises in from
		// the bottom as drawCrawl lowers textY.
		textPos = 0;
		// Makes at most length/charsPerLine + 2 passes, enough for a last partial line; the check
		// below stops once all text is drawn.
		for (int i = 0; i <= text.length() / charsPerLine + 1; i++) {
			if (charsPerLine >= text.length() - textPos) {
				graphics.drawSubstring( text, textPos, text.length() - textPos, x, textY + 360 + lineHeight * i );
			} else {
				graphics.drawSubstring( text, textPos, charsPerLine, x, textY + 360 + lineHeight * i );
			}
			textPos += charsPerLine;
			if (textPos >= text.length()) {
				i = text.length() / charsPerLine + 2;
			}
		}
	}
															
															
	private void loadMusic(String path) {
		try {
			ResourceLoader.prepare(path);
			
			// Only play methods call this, right after stopMusic, so if createPlayer throws,
			// player stays null and startMusic tries to load again next frame.
			player = Manager.createPlayer(path, "audio/midi");
			player.prepareSource();
			player.prepare();
			// Looping keeps the piece repeating until stopMusic releases it.
			player.enableLoop();
			
			boolean isVolumeControl = "VolumeControl".indexOf("VolumeControl") != -1;
			
			Object control;
			if (isVolumeControl) {
				control = new VolumeControl();
			} else if ("VolumeControl".indexOf("ToneControl") != -1) {
				control = new ToneControl();
			} else {
				Log.e("ERROR", "PLAYER IS ERROR");
				control = null;
			}
			volumeControl = (VolumeControl) control;
			
			// Reapplies the stored volume to the new control, so volume changes made while no
			// player existed carry over.
			setVolume(volume);
		} catch (Exception exception) {
		}
	}
	


	 private void startMusic() {
	        // A value of 1, set by hideNotify, blocks every start until showNotify clears it.
	        if (musicSuspended == 0) {
	        	try {
					// Only screens 3, 4, 5 and 13 have music; screen 4 loads the title piece and
					// the others the stage piece.
					if ((world.screenId == 13)||(world.screenId == 4)||(world.screenId == 5)||(world.screenId == 3)) {
						if (player == null) {
							if (world.screenId == 4) {
								playTitleMusic();
							} else {
								playStageMusic();
							}
						} else if ((!midiStarted) && (volume > 0)) {
							Log.d("musicdev","isPlay");
							Log.d("musicdev","isPlay"+volume);
							if (volumeControl != null)
								volumeControl.setVolume(volume);
							// A loaded player that has not started starts only while volume is
							// above 0; setting midiStarted keeps this from repeating every frame.
							player.start();
							Log.d("musicdev","start");
							midiStarted = true;
						}
					}
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
			}
	    }


	 private void pauseMusic() {
	        try {
		        if (midiStarted) {
					// At volume 0 the player is paused outright. Otherwise it is muted through its
					// control, but only on a screen without music. Both paths clear midiStarted so
					// startMusic can resume it.
					if (volume == 0) {
						midiStarted = false;
						if (player != null) {
							player.pause();
							musicSuspended = 0;
						}
					} else if (world.screenId != 3 && world.screenId != 13 && world.screenId != 4
							&& world.screenId != 5 && volumeControl != null) {
						volumeControl.setVolume(0);
						midiStarted = false;
						musicSuspended = 0;
					}
				}
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }

	 // 死循环（最主要的循环），动画，游戏循环等都靠这里。
		@Override
		public final void run() {
			try {
				// Each pass is one frame: music bookkeeping, world update, volume keys, repaint,
				// then sleep.
				while (!stopped) {
					// 记录当前时间。
					frameStart = System.currentTimeMillis();

					// pauseMusic runs first, so on a screen without music it mutes and clears
					// midiStarted; startMusic then starts or loads music only on screens that have
					// it.
					pauseMusic();
					startMusic();

					world.update();

					// The volume keys step down by 20 and up by 10, and anything above 60 jumps to
					// 100. Example: from 100, down gives 80, 60, 40, 20, 0; from 0, up gives 10,
					// 20 and so on to 70, then 100.
					if (xysj.volumeDownHeld) {
						Log.d("musicdev",volume+"");
						if ((volume == 0)||(volume < 0)) {
							// At 0 or below, midiStarted is forced true so pauseMusic takes its
							// volume-0 branch and pauses the player.
							volume = 0;
							midiStarted = true;
							pauseMusic();
							Log.d("musicdev","bjStop");
						}else if (volume > 0) {
							musicSuspended = 0;
							volume-=20;
							// Clearing midiStarted makes startMusic start again with the new
							// volume; if the step reaches 0, startMusic skips the start, and the
							// next down press pauses.
							midiStarted = false;
							startMusic();
							Log.d("musicdev","bjPlay");
						}
					} else if(xysj.volumeUpHeld){
						Log.d("musicdev",volume+"");
						if ((volume == 0)||(volume < 0)) {
							musicSuspended = 0;
							volume +=10;
							midiStarted = false;
							startMusic();
						}else if (volume > 0&&volume <=60) {
							musicSuspended = 0;
							volume +=10;
							midiStarted = false;
							startMusic();
						}else if (volume > 60) {
							musicSuspended = 0;
							volume=100;
							midiStarted=false;
							musicSuspended = 0;
							startMusic();
						}
						else {
							musicSuspended = 0;
							midiStarted = true;
							startMusic();
						}
					}

					repaint();

					frameEnd = System.currentTimeMillis();

					// Example: a frame that took 30 ms sleeps 50 ms to fill the 80 ms cycle; a
					// frame slower than 80 ms goes straight on.
					if ((frameEnd - frameStart) < frameCycle) {
						Thread.sleep(frameCycle - (frameEnd - frameStart));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

				// 记录错误信息。
				errInfo = new String[4];
				errInfo[0] = e.toString();
				errInfo[1] = "" + world.screenId;
				errInfo[2] = errType;
				errInfo[3] = "error = " + errCode;

				// With crashed set, paint stops drawing the world, and the loop does not restart.
				crashed = true;

				serviceRepaints();
			}
		}
		
	
	@Override
	public final void showNotify() {
		// Clearing musicSuspended lets startMusic run again after hideNotify stopped the music.
		world.shown = true;
		musicSuspended = 0;
	}
	
	
	@Override
	public final void forwardCommand() {
		world.handleCommand();
	}
	
	
	@Override
	public final int getVolume() { 
		return volume;
	}


	@Override
	public final void playStageMusic() {
		// stopMusic leaves player null, so the check below always loads a fresh file.
		stopMusic();

		if (player == null) {
			if (world.screenId != 17) {
				// Reads as (altMusic and level below 40) or level 71, and both cases use /7.mid.
				if ((world.altMusic) && (world.level < 40)||(world.level+1==72)) {					
					loadMusic("/7.mid");
				} else {
					// chapterMusic holds 1-based music numbers; for example, a value of 3 picks
					// musicIds[2], which gives /3.mid.
					loadMusic("/" + musicIds[world.chapterMusic[world.level] - 1 ] + ".mid");			
				}
			} else {
				// Screen 17 always uses /5.mid.
				loadMusic("/5.mid");
			}
		}
	}

	
	
	@Override
	public final void playTitleMusic() {
		stopMusic();
		if (player == null) {
			loadMusic("/0.mid");
		}
	}

	
	@Override
	public final void drawMusicPrompt() {
		fillScreen(0);
		graphics.setColor(16777215);
		graphics.drawString("是否打开音乐", 320, 180, 33);
		graphics.drawString("", 5, 356, 36);
		graphics.drawString("", 635, 356, 40);
	}
	
	
	
	@Override
	public final void dispose() {
		fillScreen(0);
		graphics.setColor(16777215);
		graphics.drawString("", 320, 180, 33);
		graphics.drawString("", 640, 358, 40);
	}
	
	
	@Override
	public final void pointerPressed(int x, int y) {
		// Any touch on alert screen 888 dismisses it, returning to previousState and resetting the
		// alert flag and timer.
		if (world.screenId == 888) {
			world.screenId = world.previousState;
			world.alertActive = false;
			world.alertTimer = 0;
		} else {
			world.touchDown(x, y);
		}
	}
	
	
	@Override
	public final void paint(Graphics g) {
		// The helpers below draw through this field, so they draw into the current frame only when
		// called after this point.
		graphics = g;
		graphics.setFont(font);
		if (!crashed) {
			// Screen 13 uses paintFullScreen and screen 888 is drawn here as a black alert; every
			// other screen goes through world.paint.
			if (world.screenId == 13) {
				world.paintFullScreen();
			} else if (world.screenId == 888) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 640, 360);
				graphics.setColor(0xff0000);
				graphics.drawString("", 320, 180, 33);
			} else {
				world.paint(graphics);
			}
		}
	}
	
	
	@Override
	public final void fillScreen(int color) {
		graphics.setColor( color );
		graphics.fillRect( 0, 0, 640, 360 );
	}
	
	
	
	@Override
	public final void drawRect(int color, int x, int y, int width, int height) {
		graphics.setColor( color );
		graphics.drawRect( x, y, width, height );
	}
	
	
	
	@Override
	public final void fillRegion(int color, int x, int y, int width, int height) {
		graphics.setColor( color );
		graphics.fillRect( x, y, width, height );
	}
	

	
	@Override
	public final void drawText(int color, String text, int x, int y, int anchor) {
		graphics.setColor( color );
		graphics.drawString( text, x, y, anchor );
	}

	
	
	@Override
	public final void drawMarquee(String text) {
		// Clears a 25 pixel strip across the full 640 width at y 305 before the text moves.
		fillRegion(0, 0, 305, 320 << 1, 25);
		graphics.setColor( 0xbc9056 );
		// The text scrolls 8 pixels per call, starting at the right edge, and wraps once it is
		// fully off the left. Example: 10 characters of width 16 reset when marqueeX drops below
		// -800.
		world.marqueeX -= 8;
		if (world.marqueeX < -640 - text.length() * charWidth) {
			world.marqueeX = 0;
		} 			
		graphics.drawString( text, world.marqueeX + 640, 306, 0 );
	}
	
	
	
	@Override
	public final void setTextY(int y) {
		this.textY = y;
	}
	

	
	@Override
	public final void pointerReleased(int x, int y) {
		world.touchUp(x, y);
	}

	
	@Override
	public final void drawPage(String lines[]) {
		graphics.setColor( 0x5a1217 );
		// Example: 25 lines from pageStart 20 give pageEnd 24; from pageStart 10 they give pageEnd
		// 19.
		if (pageStart + pageLines > lines.length - 1) {
			pageEnd = lines.length - 1;
		} else {
			pageEnd = pageStart + pageLines - 1;
		}
		for (int i = pageStart; i <= pageEnd; i++) {
			if ((world.screenId == 6) && (lines[i].equals("")
					|| lines[i].equals(""))) {
				graphics.drawString(lines[i], 320, (i - pageStart) * (lineHeight + 2) + 40, 17);
			} else {
				graphics.drawString(lines[i], 50, (i - pageStart) * (lineHeight + 2) + 40, 0);
			}
		}
		// 下方还有内容时绘制向下箭头。
		if (pageEnd < lines.length - 1) {
			graphics.a();
			// Six lines shrinking from 11 pixels to 1 as y grows from 327 to 332 form a
			// downward-pointing triangle.
			for (int i =0;i<6;i++) 
				graphics.drawLine(i + 320 - 5, i + 327, 325 - i, i + 327);
		}
		// 上方还有内容时绘制向上箭头。
		if (pageStart > 0) {
			graphics.a();
			// The same triangle points upward, with its base on y 40 and its tip at y 35.
			for (int i = 5; i >= 0; i--)
				graphics.drawLine(i + 320 - 5, 40 - i, 325 - i, 40 - i);
		}
	}

	
	
	@Override
	public final void setVolume(int volume) {
	        // The value is kept even without a control; loadMusic reapplies it when the next
	        // player is created.
	        this.volume = volume;
	        if (this.volumeControl != null) { 
	            this.volumeControl.setVolume(volume);
	            return;
	        }  
	}
	
	@Override
	public final void exitApp() {
		try {
			// Stops music and the game loop through destroyApp before exiting; any exception is
			// ignored.
			gameMidlet.destroyApp();
			GameMIDlet.exit();
		}
		catch (Exception ex1) {
		}
	}
	
	
	@Override
	public final void drawPopup(int style) {
		// counters[45] is the popup's growth step: height counters[45] * 16 + 10, centred on y
		// 180. Style 0 is a 162 pixel box at x 237; other styles span the full width.
		if (world.popupOpen) {
			if (style==0) {
				drawRect(0x000000, 237, 175 - counters[45] * 8, 162, counters[45] * 16 + 9 + 1);
				fillRegion(0xe8ad65, 238, 180 - counters[45] * 8
						- 2, 161, counters[45] * 16 + 7);
				fillRegion(0xe8cd79, 238, 180 - counters[45] * 8
						- 2, 2, counters[45] * 16 + 4);
				fillRegion(0xe8cd79, 396, 180 - counters[45] * 8
						- 2, 2, counters[45] * 16 + 4);
			} else {
				drawRect(0x000000, 0, 175 - counters[45] * 8, 320 << 1, counters[45] * 16 + 9 + 1);
				fillRegion(0xe8ad65, 0 + 1, 180 - counters[45] * 8 - 2, (320 << 1) - 1, counters[45] * 16 + 7);
				fillRegion(0xe8cd79, 0 + 1, 180 - counters[45] * 8 - 2, 2, counters[45] * 16 + 4);
				fillRegion(0xe8cd79, 638, 180 - counters[45] * 8 - 2, 2, counters[45] * 16 + 4);
			}

			// Content is drawn only while counters[45] is exactly 3.
			if (counters[45] == 3) {
				if (world.popupKind == 100) {
					// Shifts the quantity and icons 30 pixels left; the translate below undoes it
					// before the price is drawn.
					graphics.translate( 0 - 30, 0);
					drawShadowText(world.boxText, 15 + 4, 3);
					drawShadowText(Integer.toString(world.tradeQuantity), 0 - 15, 3);
					drawImage(world.popupIcons[13], 320 + 12, 178 + 6, 0, 0, 0);
					drawImageFrame(world.popupIcons[13], 320 - 18, 152 + 4, 0, 3, 0, 0);
					graphics.translate( 30, 0);
					drawShadowText("", 0 - 30, 3);
					// Total price: on screen 30 it is quantity times price divided by 10, in buy
					// mode 1 it is doubled, otherwise it is plain. Example: 3 items at 50 give 15,
					// 300 or 150.
					if (world.screenId == 30) {
						drawShadowText(Integer.toString(world.tradeQuantity
								* world.dialogBox.itemPrices[world.dialogBox.selectedId] / 10), 0 - 70, 3);
					} else {
						if (world.dialogBox.buyMode == 1) {
							drawShadowText(Integer.toString(world.tradeQuantity
									* world.dialogBox.itemPrices[world.dialogBox.subMenu] * 2), 0 - 70, 3);
						} else {
							drawShadowText(Integer.toString(world.tradeQuantity
									* world.dialogBox.itemPrices[world.dialogBox.subMenu]), 0 - 70, 3);
						}
					}
				} else {
					drawShadowText(world.boxText, 0, 8);
				}

				if (style == 0) {
					drawShadowText("", 50, -14);
					drawShadowText("", -50, -14);
				} else if (style == 1) {					
					if (world.popupKind == 101) {
						drawText(0x360524,"", 5, 202, 36);
						drawText(0x360524, "", 635, 202, 40);
					}else if (world.popupKind == 102) {
						drawText(0x360524,"", 5, 202, 36);
						drawText(0x360524, "", 635, 202, 40);
					}else {
						drawText(0x360524,"",5, 202, 36);
						drawText(0x360524, "", 635, 202, 40);
					}
				} else {
					drawText(0x360524,"", 5, 202, 36);
					drawText(0x360524, "", 635, 202, 40);
				}
			}

			// Highlight lines along the top and bottom edges are drawn last so the content does
			// not cover them.
			if (style == 0) {
				fillRegion(0xe8cd79, 250, 175 - counters[45]* 8 + 1, 140, 2);
				fillRegion(0xe8cd79, 250, counters[45]* 8 + 184
						- 2, 140, 1);
			} else {
				fillRegion(0xe8cd79, 0 + 1, 175 - counters[45] * 8 + 1, (320 << 1) - 2, 2);
				fillRegion(0xe8cd79, 0 + 1, counters[45] * 8 + 184 - 2, (320 << 1) - 2, 1);
			}
		}
	}
	
	
	@Override
	public final void setValues(int[] counters) {
		// The array reference is kept, so later writes by the caller show up in the next draw.
		this.counters = counters;
	}
	
	
	@Override
	public final void nextPage(String[] lines) {
		// Advances only when a further page exists, so pageStart stays on a valid line.
		if (lines.length > pageLines && pageStart + pageLines < lines.length) {
			this.pageStart += pageLines;
		}
	}
	
	
	@Override
	public final void drawMessageBox(String[] messageLines,int raise,int scale) {
		// Drawn while a dialog is pending and not hidden, or while a choice is open.
		if (world.dialogPending && !world.dialogHidden || world.choiceMode) {
			int lines = world.dialogLines;
			graphics.translate(0, 15);
			// Height is ((lineHeight + 2) * lines + 8) * counters[45] * scale / 6, centred on 180
			// - raise, so the box grows from the middle. Example: lineHeight 18, 3 lines,
			// counters[45] 6 and scale 1 give a 68 pixel body, 71 with the frame, starting 34
			// above centre.
			drawRect(0x72472d, 212, 180 - raise - 5 - ((lineHeight + 2) * lines + 8) * counters[45] * scale / 12, 240,
					((lineHeight + 2) * lines + 8) * counters[45] * scale / 6 + 3);
			fillRegion(0xcea56b, 213, 180 - raise - 4 - ((lineHeight + 2) * lines + 8) * counters[45] * scale / 12, 238,
					((lineHeight + 2) * lines + 8) * counters[45] * scale / 6 + 1);
			fillRegion(0xf2e696, 215, 180 - raise - 2 - ((lineHeight + 2) * lines + 8) * counters[45] * scale / 12, 235,
					((lineHeight + 2) * lines + 8) * counters[45] * scale / 6 - 2);
			drawRect(0xffffff, 213, 180 - raise - 4 - ((lineHeight + 2) * lines + 8) * counters[45] * scale / 12, 238,
					((lineHeight + 2) * lines + 8) * counters[45] * scale / 6 + 1);
			// Text waits for step 3 in plain dialogs, but for step 6 in choices or in 7-line
			// dialogs.
			if (counters[45] >= 3 && !world.choiceMode && world.dialogLines != 7 || counters[45] >= 6) {
				for (int j =0; j < messageLines.length; j++) {
					if (j == 0) {
						// The first line sits 4 pixels lower than the row grid used for the
						// others.
						drawCenteredText( messageLines[j], 180 - raise - 5 - ((lineHeight + 2) * lines + 8) / 2 + 8);
					} else {
						drawCenteredText( messageLines[j], 180 - raise - 5 - ((lineHeight + 2) * lines + 8) / 2 + 4 + (lineHeight + 2) * j);
					}
				}
				if (world.choiceMode) {
					drawCenteredText( "", 180 - raise - 5 - ((lineHeight + 2) * lines + 8) / 2 + 4 + (lineHeight + 2) * messageLines.length);
					if (world.cursorVisible) {
						// The cursor image follows choiceY for the selected choice, moved 80
						// pixels down.
						drawImage( world.uiImages[34], 320, world.choiceY[world.choiceIndex] + 80, 0, 0, 0);
					}
				}
			}
			// Undoes the 15 pixel shift so later drawing is not offset.
			graphics.translate(0, -15);
		}
	}
	
	
	@Override
	public final void translateY(int dy) {
		graphics.translate( 0, dy );
	}

	
	@Override
	public final void drawCrawl(int textNo) {
		if (textNo == 1) {
			// Mode 1 ignores the line count, so 0 is passed.
			drawWrappedText( primaryText, 16, 1, 0);
		} else {
			drawWrappedText( secondaryText, 16, 1, 0);
		}

		// Scrolls up 2 pixels per frame; the text is done once its last line, drawn from 360 below
		// textY, has passed the top. Example: 100 characters at 38 per line with lineHeight 18
		// finish when textY drops below -360 - 3 * 18 = -414.
		textY-=2;
		if (textNo == 1) {
			if (textY < -360 - (primaryText.length() / charsPerLine + 1) * lineHeight) {
				world.finishScroll(1);
			}
		} else {
			if (textY < -360
					- (secondaryText.length() / charsPerLine + 1) * lineHeight) {
				world.progress.state[0] = 0;
			}
		}

	}

	
	
	@Override
	public final void update() {
		fillScreen(0);
		graphics.setColor( 0xffffff );
		// Shows counters[1] one-based, centred at y 188.
		graphics.drawString( "" + (counters[1] + 1), 320, 188, 33 );
	}
	
	
	@Override
	public final void hideNotify() {
		// The world is told first; then a running player is released and musicSuspended is set, so
		// startMusic waits for showNotify.
		world.onHide();
		try {
			if (midiStarted) {
				midiStarted = false;
				if (player != null) {
					stopMusic();
					musicSuspended = 1;
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Releasing the player also drops the control; with both null, startMusic loads afresh and
	 * pauseMusic skips muting.
	 */
	public final void stopMusic() {
		if (player != null) {
			player.release();
			player = null;
			volumeControl = null;
		}
	}
	
	@Override
	public final void drawLogo() {
		// graphics is null until the first paint, so nothing is drawn before then.
		if (graphics != null) {
			fillScreen(0x00ffffff);
			// For the first 15 ticks of counters[0] the logo is centred with anchor 3
			// (HCENTER|VCENTER); after that the splash shows.
			if (counters[0] < 15) {
				fillScreen(0x0000263a);
				fillScreen(-1);
				drawImage(world.logo, 320, 180, 3, 0, 0);
			} else {
				fillScreen(0x0);
				drawImage(world.splash, 320, 214, 33, 0, 0);
			}
		}
	}

	@Override
	public final void drawTitle() {
		fillScreen(0x00000000);
		if (world.animationMode == 0) {
			fillScreen(0x00000000);
			// 逐个绘制当前帧的各个图块。
			for (int j = 0; j < world.frameTable[world.sequences[0][counters[32]]].length; j++) {
				// drawImageRegion reads frameImage, the clip fields and drawFlags from world right
				// after loadFx and setFx, with part offsets relative to screen centre 320,180.
				world.loadFx(world.frameData, 0, world.frameTable[world.sequences[0][counters[32]]][j][0]);
				world.setFx(5, world.frameTable[world.sequences[0][counters[32]]][j][3],
						1);
				drawImageRegion(world.titleImages[world.frameImage], world.clipX,	world.clipY, world.clipW,
						world.clipH, world.frameTable[world.sequences[0][counters[32]]][j][1] + 320,
								world.frameTable[world.sequences[0][counters[32]]][j][2] + 180,
								world.drawFlags, 0, 0);
			}
			// 最后两帧中的奇数帧以白色闪屏。
			if (counters[32] >= world.sequences[0].length - 2 && counters[32] % 2 != 0) {
				fillScreen(0x00ffffff);
			}
		} 
		else if (world.animationMode == 1) {
			fillScreen(0x00000000);
			// Mode 1 draws from sequence 1 the same way, without the white flash.
			for (int j = 0; j < world.frameTable[world.sequences[1][counters[32]]].length; j++) {
				world.loadFx(world.frameData, 0, world.frameTable[world.sequences[1][counters[32]]][j][0]);
				world.setFx(5, world.frameTable[world.sequences[1][counters[32]]][j][3],
						1);
				drawImageRegion(world.titleImages[world.frameImage], world.clipX,	world.clipY, world.clipW,
						world.clipH, world.frameTable[world.sequences[1][counters[32]]][j][1] + 320,
								world.frameTable[world.sequences[1][counters[32]]][j][2] + 180,
								world.drawFlags, 0, 0);
			}
			world.advanceAnimation();
		} else {
			fillScreen(0x00000000);/* 背景画面 */
			drawImage(world.titleImages[16], 0, 0, 0, 0, 0);

			// Five entries, with slot 4 skipped: the entry matching counters[1] uses image 3 + i
			// and the others 9 + i. Slots 0 to 3 sit at y 95, 135, 175 and 215; slot 5 sits at 255
			// and is highlighted when counters[1] is 4.
			for (int i = 0; i < 6; i++) {
				if (i == 4) {
					continue;
				} else if (i == 5) {
					drawImage(world.titleImages[counters[1] == (i - 1) ? 3 + i
							: 9 + i], 0, 255, 0, 0, 0);
				} else {
					drawImage(world.titleImages[counters[1] == i ? 3 + i : 9
							+ i], 0, i * 40 + 70 + 25, 0, 0, 0);/* 选择画面 */
				}
			}
		}

		world.advanceAnimation();
	}
	
	
	@Override
	public final void keyPressed(int keyCode) {
		System.out.println("gameState:" + world.screenId);
		world.handleKeyPressed(keyCode);
	}
	
	
	@Override
	public final void nextTalkPage() {
		// Steps one page of characters. Example: 38 per line and 2 lines move 76 characters. Past
		// the end, the next entry of the dialog group starts; at the last entry the index stays
		// and counters[44] becomes 1.
		textOffset += charsPerLine * visibleLines;
		if (textOffset >= world.dialogTexts[counters[42]][counters[43]]
		      .length()) {
			textOffset = 0;
			world.counters[43]++;
			if (world.counters[43] >= world.dialogTexts[counters[42]].length) {
				world.counters[43] = world.dialogTexts[counters[42]].length - 1;
				world.counters[44] = 1;
			}
		}
	}
	
	@Override
	public final void previousTalkPage() {
		// Going below 0 moves back to the start of the previous entry, not to its last page.
		textOffset -= charsPerLine * visibleLines;
		if (textOffset < 0) {
			textOffset = 0;
			world.counters[43]--;
			if (world.counters[43] < 0) {
				world.counters[43] = 0;
			}
		}
	}
	
	
	@Override
	public final void previousPage() {
		pageStart -= pageLines;
		if (pageStart < 0) {
			pageStart = 0;
		}
	}
	
	
	@Override
	public final void firstPage() {
		pageStart = 0;
	}
	
	
	@Override
	public final void keyReleased(int keyCode) {
		world.handleKeyReleased(keyCode);
	}
	
	
	@Override
	public final void drawTalkBox() {
		// The talk text row starts at y 315, which drawWrappedText reads through textY.
		textY = 315;
		// counters[41] widens the box from the centre: width counters[41] * 640 / 6, full width at
		// 6. Example: 3 gives 320 pixels starting at x 160.
		fillRegion(0xf2e696, 320 - counters[41] * 640 / 12, 310, counters[41] * 640 / 6, 50);
		if (counters[41] > 2) {
			drawImage(world.uiImages[24], 335 - counters[41] * 640 / 12, 306, 0, 0, 0);
			drawImage(world.uiImages[24], counters[41] * 640 / 12 + 305, 306,  24, 0, 0);
		}
		drawImage(world.uiImages[23], 320 - counters[41] * 640 / 12, 306, 0, 0, 0);
		drawImageFrame(world.uiImages[23], counters[41] * 640 / 12 + 304 + 1, 306, 0, 2, 0, 0);
		world.dialogBox.drawSpeakerHead();

		if (counters[41] == 6) {
			// An out-of-range group index is reset to 0 before use.
			if ((world.dialogTexts != null)&&(counters[42] >= world.dialogTexts.length)) {
				counters[42] = 0;
			}
			if ((world.dialogTexts != null)
					&& (world.dialogTexts[counters[42]] != null)
					&& (world.dialogTexts[counters[42]][counters[43]] != null)) {
				// Shows two lines per page, 9 pixels in from each side.
				drawWrappedText(
						world.dialogTexts[counters[42]][counters[43]], 16 - 7,
						0, 2);
						
			}

			// 绘制向下的小箭头。
			graphics.a();
			for (int i = 0; i < 4; i++) {
				graphics.drawLine(i + 320 - 3, textY + 40 + i, 323 - i, textY + 40 + i);
			}

			// blinkCounter alternates the arrow between y 359 and 360 on each call, giving a small
			// bounce.
			drawImage(world.arrowImages[3], 320, ((blinkCounter++ % 2 == 0) ? -1 : 0) + 360, 33, 0,
					0);
		}

	}
	
	
	@Override
	public final void drawImage(Image image, int x, int y, int anchor, int dx, int dy) {
		if (image != null) {
			// dx and dy are added to the position; a null image draws nothing.
			graphics.drawImage( image, x + dx, y + dy, anchor );
		}
	}
	
	
	@Override
	public final void drawImageFrame(Image image, int x, int y,int anchor, int transform, int dx, int dy) {
		if (image != null) {
			// Draws the whole image with the given transform.
			graphics.drawRegion( image, 0, 0, image.getWidth(),
					image.getHeight(), transform, x + dx, y
							+ dy, anchor );
		}
	}
	
	
	@Override
	public final void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int x, int y, int transform, int dx, int dy) {
		if (image != null) {
			// The anchor is fixed at 0, which places the region by its top-left corner.
			graphics.drawRegion( image, srcX, srcY, width, height,
					transform, x + dx, y + dy, 0 );
		}
	}

}
