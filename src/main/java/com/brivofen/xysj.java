/*
 * Game activity built on CwaActivity. It consumes the volume up and down keys itself, recording in
 * public static flags whether each is held, and passes every other key to the default dispatch. On
 * creation it publishes the application context to AppGlobals before the base setup runs, and
 * afterwards registers itself as GameWorld.activity.
 */
package com.brivofen;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.platform.app.AppGlobals;
import com.game.level.GameWorld;

import javax.microedition.lcdui.CwaActivity;

public class xysj  extends CwaActivity {
	
	/**
	 * True between a key's down and up events, shared as static state.
	 */
	public static boolean volumeUpHeld;
	public static boolean volumeDownHeld;
	private static boolean  pendingExit;
	private static boolean paused;
    private static boolean initialized;
    private static int volumeLevel;

	
	static{
      pendingExit=false;
      paused=false;
      initialized=false;
      volumeDownHeld=volumeUpHeld=false;
      volumeLevel = 90;
	}
	
   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
       boolean result = true;
       int action= event.getAction();
       switch (event.getKeyCode()) {
              // Returning true without calling super keeps volume key events from the default
              // dispatch, so these keys do not change the system volume here.
              case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action==KeyEvent.ACTION_UP) {
                        Log.d("soars", "soars +ACTION_UP+ACTION_UP");
                        volumeUpHeld = false;
                    } else if (action==KeyEvent.ACTION_DOWN) volumeUpHeld = true;
                    break;
              case KeyEvent.KEYCODE_VOLUME_DOWN :
                    if (action==KeyEvent.ACTION_UP) {
                        volumeDownHeld = false;
                        Log.d("soars", "soars +KEYCODE_VOLUME_DOWN+ACTION_UP");
                    } else if (action==KeyEvent.ACTION_DOWN) {
                        Log.d("soars", "soars +KEYCODE_VOLUME_DOWN+ACTION_DOWN");
                        volumeDownHeld = true;
                    }
                    break;
              default:
                    result = super.dispatchKeyEvent(event);
                    break;
         }
        return  result;
    }
   
   @Override
   public void onCreate(final Bundle bundle){
	   // Assigning appContext triggers AppGlobals' static initializer, which needs
	   // CwaActivity.getInstance() to return an instance at this point.
	   AppGlobals.appContext =CwaActivity.getAppContext();
	   super.onCreate(bundle);
	   GameWorld.activity=this;
   }


}
