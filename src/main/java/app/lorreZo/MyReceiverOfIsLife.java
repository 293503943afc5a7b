/*
 * Answers each broadcast it receives with a broadcast whose action is "ActivitySuperPayTools" plus
 * this app's package name, carrying that name as "appPackName"; ActivityLorreZo registers it while
 * the activity runs.
 */
package app.lorreZo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiverOfIsLife extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("收到响应");
		Intent i = new Intent();
		String str = context.getPackageName();
		i.setAction("ActivitySuperPayTools"+str);
		i.putExtra("appPackName", str);
		System.out.println("返回响应");
		context.sendBroadcast(i);
	}

}
