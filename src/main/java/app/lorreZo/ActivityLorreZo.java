/*
 * Bridges a game's purchase request to an external payment activity. start() stores the PayInfo
 * and echo address in static fields and opens this activity. onCreate registers a liveness
 * receiver, shows a waiting text and asks UpdateInstaller to check the payment app; its callbacks
 * onVersions, onInstalled and onError then prompt an install, show an error or call
 * launchPayTools. Every UI change from those callbacks is posted to DialogHandler as a message.
 * The external result arrives in onActivityResult, which reports to the PayCallback, stores or
 * clears partial-payment state in SharedPreferences, saves the returned billing record and
 * finishes; onDestroy reports a failure if no result was handled.
 */
package app.lorreZo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cwa.zy.lorreZo.update.UpdateInstaller;
import cwa.zy.lorreZo.update.UpdateListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

public final class ActivityLorreZo extends Activity implements UpdateListener {
	
	private static boolean debugMode;
	private static String debugAddress;
	/**
	 * Set by start() and read by launchPayTools, onActivityResult and onDestroy, so start() must
	 * run before this activity is created or those methods fail on a null payInfo.
	 */
	private static PayInfo payInfo;
	/**
	 * Sent unchanged to the payment app as "smsNetworkType"; nothing shown assigns it after the
	 * static initializer.
	 */
	private static byte smsNetworkType;
	/**
	 * Seed for the "billOfsdk" record when onCreate finds none, passed through
	 * BillingStorage.createRecord.
	 */
	private static final byte[] defaultRecord;
	
	static {
		System.out.println("ActivityLorreZo static");
		debugMode = false;
		debugAddress = null;
		payInfo = null;
		smsNetworkType = -2;
		defaultRecord = new byte[]{66};
	}
	
	LinearLayout layout = null;
	private Handler handler;
	/**
	 * Set once onActivityResult has handled a result bundle, so onDestroy does not report a
	 * second, failed result.
	 */
	private boolean resultReceived;
	private long lastEventTime;
	/**
	 * Created, updated and cleared by DialogHandler for message codes 2 to 4.
	 */
	ProgressDialog progressDialog;
	/**
	 * Registered in onCreate only on a fresh start, so onDestroy checks for null before
	 * unregistering.
	 */
	private BroadcastReceiver lifeReceiver;

	// Reads a classpath resource as UTF-8 text, dropping CR and LF characters
	private static String readResourceText(Context context, String name) {
		// getResourceAsStream on the runtime class resolves a name starting with "/" from the
		// classpath root; null means not found, and the method then returns "".
		InputStream inputStream = context.getClass().getResourceAsStream(name);
		String ret = "";
		if (inputStream != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try {
				// Line breaks are dropped byte by byte, so "12\r\n34" becomes "1234".
				while (true) {
					int r = inputStream.read();
					if (r == -1) {
						break;
					}
					if (r == '\r') {
						continue;
					}
					if (r == '\n') {
						continue;
					}
					stream.write(r);
				}
				// Decoding runs only after all bytes are collected, so multi-byte UTF-8 characters
				// are never split.
				ret = new String(stream.toByteArray(), "UTF-8");
				inputStream.close();
				stream.close();
			} catch(Exception e){
				e.printStackTrace();
			}
		}else{
			System.out.println("失败 InputStream == null");
		}
		return ret;
	}
	
	public ActivityLorreZo()
	{
		super();
		layout = null;
		handler = null;
		resultReceived = false;
		lastEventTime = 0L;
		progressDialog = null;
		lifeReceiver = null;
	}

	/**
	 * Stores the request in static fields for the new activity instance to read; debugMode is
	 * reset to false on every call and echoAddress becomes the "debugAddress" extra.
	 */
	public static void start(Context activity, PayInfo info, String echoAddress) {
		debugMode = false;
		ActivityLorreZo.debugAddress = echoAddress;
		payInfo = info;
		Intent intent = new Intent ();
		intent.setClass(activity, ActivityLorreZo.class);
		activity.startActivity(intent);
	}

	/**
	 * Packs the PayInfo fields, debug settings, the "/palnum.txt" text, any saved partial-payment
	 * state and the "billOfsdk" record into extras. It then starts the external activity with
	 * request code 1, whose answer returns to onActivityResult. It is called from onVersions when
	 * the installed version is current and from StartPayClickListener after an install.
	 */
	final void launchPayTools() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("billingDescription", payInfo.getBillingDescription());
		bundle.putString("billingId", payInfo.getBillingId());
		bundle.putString("billingName", payInfo.getBillingName());
		bundle.putString("gameId", payInfo.getGameId());
		boolean isReg = payInfo.isReg();
		bundle.putBoolean("isReg", isReg);
		bundle.putInt("value", payInfo.getValue());
		bundle.putBoolean("isDebugMode", debugMode);
		bundle.putString("debugAddress", debugAddress);
		String str = readResourceText(this, "/palnum.txt");
		bundle.putString("palnum", str);
		String billingId= payInfo.getBillingId();
		// The "billingId"+id entry holds the id itself and is written by onActivityResult after a
		// partial payment; the default "none" turns the equals test below into a presence check.
		// Example: for id "A7", "billingIdA7" holding "A7" means payMode is read from "payModeA7";
		// otherwise payMode stays 0.
		SharedPreferences sp  = getSharedPreferences("storePayPartOfPayMode", 0);
		billingId= sp.getString("billingId" + billingId, "none");
		byte payMode = (byte) 0;
		if (payInfo.getBillingId().equals(billingId)) {
			billingId = payInfo.getBillingId();
			sp = getSharedPreferences("storePayPartOfPayMode", 0);
			payMode = (byte) sp.getInt("payMode" + billingId, 0);
		}
		bundle.putByte("payMode", payMode);
		billingId = payInfo.getBillingId();
		// Same presence check in the card-type store; cardType stays -1 unless onActivityResult
		// stored one for a partial payment with payMode 1.
		sp = getSharedPreferences("storePayPartOfCardType", 0);
		billingId = sp.getString("billingId" + billingId, "none");
		byte cardType = (byte) -1;
		if (payInfo.getBillingId().equals(billingId)) {
			billingId = payInfo.getBillingId();
			sp = getSharedPreferences("storePayPartOfCardType", 0);
			cardType = (byte) sp.getInt("cardType" + billingId, -1);
		}
		bundle.putByte("lastPayPartCardType", cardType);
		bundle.putByte("smsNetworkType", smsNetworkType);
		// loadRecord returns null when the file or its entry is missing, and the extra is then
		// null.
		byte data[] = BillingStorage.loadRecord(this, "billOfsdk");
		bundle.putByteArray("allBillingData", data);
		intent.putExtras(bundle);
		str = getPackageName();
		intent.putExtra("appPackName", str);
		// The target is named by explicit package and class, so startActivityForResult throws
		// ActivityNotFoundException if no such activity is installed.
		intent.setClassName("com.zy.superTools", "com.zy.superTools.ActivitySuperPayTools");
		startActivityForResult(intent, 1);
	}

	/**
	 * Replaces the screen content with the message, an install button that calls
	 * UpdateInstaller.install and a back button that finishes the activity. It posts them as
	 * message code 0, so DialogHandler adds the three views in array order.
	 */
	private void showMessageWithButtons(String message) {
		TextView view = new TextView(this);
		view.setText(message);
		Button updateButton = new Button(this);
		updateButton.setText("安装自带版本");
		updateButton.setOnClickListener(new PayRetryClickListener(this));
		Button backButton = new Button(this);
		backButton.setText("返回");
		backButton.setOnClickListener(new ViewFinishListener(this));
		Object objs[] = new Object[]{view, updateButton, backButton};
		Message msg = new Message();
		msg.obj=objs;
		msg.what=0;
		handler.sendMessage(msg);
	}

	@Override
	public final void onInstalled() {
		Message msg = new Message();
		TextView view = new TextView(this);
		view.setText("恭喜您！<超级支付通>支付系统安装成功！继续享受服务吧！");
		Button okButton = new Button(this);
		okButton.setText("确定");
		okButton.setOnClickListener(new StartPayClickListener(this));
		Object objs[] = new Object[]{view, okButton};
		msg.obj=objs;
		msg.what=0;
		handler.sendMessage(msg);
	}

	@Override
	public final void onVersions(int localVersion, int latestVersion) {
		PrintStream _out = System.out;
		StringBuilder buf = new StringBuilder();
		buf.append("versionCodes versionCodeLoction= ").append(localVersion).append(" versionCodeApk=").append(" ").append(latestVersion);
		_out.println(buf.toString());
		String s;
		if (localVersion == -1 && latestVersion==-1) {
			DialogFinishListener finishListener = new DialogFinishListener(this);
			Message msg = new Message();
			s = "由于无法安装<超级支付通>支付系统，所以无法完成支付。\n提示：安装<超级支付通>前请确保有足够的内部存储空间。";
			// Array layout expected by DialogHandler code 1: context, title, message, button
			// label, button listener.
			Object objs[] = new Object[]{this, "提示", s, "确定", finishListener};
			msg.obj=objs;
			msg.what=1;
			handler.sendMessage(msg);
			
		} else
			if (localVersion == -1 && latestVersion>=0) {
			s = "您好，支付需要先安装<超级支付通>支付系统。安装自带版本不花费GPRS流量。";
			showMessageWithButtons(s);
		} else
			if (localVersion < latestVersion) {
			s = "您好，<超级支付通>支付系统有更新。自带版本的<超级支付通>比您正在使用的版本高，请您升级。不花费GPRS流量。新版本更安全可靠哦。";
			showMessageWithButtons(s);
		} else {
			launchPayTools();
		}
	}

	@Override
	public final void onError(String message) {
		Object obj[];
		Message msg = new Message();
		obj = new Object[]{this, "提示", message, "确定", new CancelDialogClickListener(this)};
		msg.obj=obj;
		msg.what=1;
		handler.sendMessage(msg);
	}

	@Override
	protected final void onActivityResult(int request, int response, Intent data) {
		if (data != null) {
			Bundle bundle = data.getExtras();
			String billingId = bundle.getString("asf");
			boolean success = bundle.getBoolean("ffd", false);
			boolean partPaid = bundle.getBoolean("sse", false);
			PayResult payResult = new PayResult(billingId, success, partPaid);
			payInfo.getCallback().onPayResult(payResult);
			// A success clears both saved partial-payment entries for this id, so the next
			// purchase of it starts with payMode 0 and cardType -1.
			if (payResult.isSuccess()) {
				StringBuilder builder;
				builder = new StringBuilder();
				builder = builder.append("billingId");
				String billingKey = builder.append(billingId).toString();
				builder = new StringBuilder();
				builder = builder.append("payMode");
				String payModeKey = builder.append(billingId).toString();
				SharedPreferences prefs = getSharedPreferences("storePayPartOfPayMode", 0);
				android.content.SharedPreferences.Editor editor = prefs.edit();
				editor.remove(billingKey);
				editor.remove(payModeKey);
				editor.commit();
				prefs = getSharedPreferences("storePayPartOfCardType", 0);
				editor = prefs.edit();
				String key = "billingId" + billingId;
				editor.remove(key);
				key = "cardType" + billingId;
				editor.remove(key);
				editor.commit();
			}else{
				// A partial payment stores the id under "billingId"+id together with the returned
				// payMode. For payMode 1 it also stores the card type, so launchPayTools passes
				// both back on the next attempt for the same id.
				if (partPaid) {
					byte payMode = bundle.getByte("payMode");
					StringBuilder builder = new StringBuilder();
					StringBuilder keyBuilder = builder.append("billingId");
					String billingKey = keyBuilder.append(billingId).toString();
					keyBuilder = new StringBuilder();
					keyBuilder = keyBuilder.append("payMode");
					String payModeKey = keyBuilder.append(billingId).toString();
					String prefsName = "storePayPartOfPayMode";
					SharedPreferences prefs = getSharedPreferences(prefsName, 0);
					android.content.SharedPreferences.Editor editor = prefs.edit();
					editor.putString(billingKey, billingId);
					editor.putInt(payModeKey, payMode);
					editor.commit();
					if(payMode == 1){
						byte cardType = bundle.getByte("lastPayPartCardType");
						billingKey = "billingId"+ billingId;
						String cardTypeKey = "cardType"+ billingId;
						prefsName = "storePayPartOfCardType";
						prefs = getSharedPreferences(prefsName, 0);
						editor = prefs.edit();
						editor.putString(billingKey, billingId);
						editor.putInt(cardTypeKey, cardType);
						editor.commit();
					}
				}
			}

			// The payment app returns the whole billing record, and it replaces the stored one
			// only when present.
			byte[] billingData = bundle.getByteArray("allBillingData");
			if (billingData != null) {
				BillingStorage.saveRecord(this, "billOfsdk", billingData);
			}

			// Set before finish so onDestroy skips its failure report.
			this.resultReceived = true;
		}

		super.onActivityResult(request, response, data);
		// The activity finishes after every returning result, with or without data.
		this.finish();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StringBuilder builder = new StringBuilder();
		builder.append("ActivityLorreZo onCreate savedInstanceState= ").append(savedInstanceState);
		System.out.println(builder.toString());
		// Only a fresh launch builds the screen; a restored instance ends the whole process with
		// System.exit, so handler and layout are never set on that path.
		if(savedInstanceState==null){
			lifeReceiver = new MyReceiverOfIsLife();
			// The action is "ActivityLorreZo" followed by this app's package name;
			// MyReceiverOfIsLife answers each broadcast it receives.
			IntentFilter iFilter = new IntentFilter("ActivityLorreZo"+getPackageName());
			registerReceiver(lifeReceiver, iFilter);
			// The handler is created on the main thread here, so installer callbacks that post to
			// it have their views built on that thread.
			handler = new DialogHandler(this);
			layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			setContentView(layout);
			TextView text = new TextView(this);
			text.setText("欢迎使用超级支付通，正在跳转支付系统，请您稍后。");
			layout.addView(text);
			String recordName = "billOfsdk";
			// Makes sure the record that launchPayTools loads exists, seeding it with
			// defaultRecord.
			if(!BillingStorage.hasRecord(this, recordName)){
				BillingStorage.createRecord(this, "billOfsdk", defaultRecord);
			}
			UpdateInstaller instll = UpdateInstaller.getInstance();
			instll.setContext(this);
			instll.setListener(this);
			// UpdateInstaller later reports to this listener through onVersions, onInstalled or
			// onError.
			instll.prepare("com.zy.superTools","superPayTools.apk");
		}else {
			System.exit(0);
			return;
		}

	}

	@Override
	protected final void onDestroy() {
		if (lifeReceiver != null) {
			unregisterReceiver(lifeReceiver);
			lifeReceiver = null;
		}
		UpdateInstaller instance =UpdateInstaller.getInstance();
		instance.release();
		if (!this.resultReceived) {
			PayResult payResult = new PayResult(payInfo.getBillingId(), false, false);
			payInfo.getCallback().onPayResult(payResult);
		}

		super.onDestroy();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Key code 4 is KeyEvent.KEYCODE_BACK; returning true swallows it so the back key cannot
		// close this screen, while other keys get default handling.
		if (event.getKeyCode() == 4) {
			ret = true;
		}else{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected final void onPause() {
		super.onPause();
	}

	@Override
	protected final void onStop() {
		super.onStop();
	}

}
