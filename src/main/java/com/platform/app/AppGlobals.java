/*
 * Holds process-wide values: the application context set by the game activity, a ConditionVariable
 * created open and the asset manager.
 */
package com.platform.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.ConditionVariable;

import javax.microedition.lcdui.CwaActivity;

public final class AppGlobals {
	public static Context appContext;
	private static ConditionVariable loadLock;

	private static AssetManager assetManager;

	static {
		loadLock = new ConditionVariable(true);
		// The static block runs on first use of the class, so CwaActivity.getInstance() must
		// already return an activity by then.
		assetManager = CwaActivity.getInstance().getAssets();
	}
}
