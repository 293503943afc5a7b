/*
 * Each test starts a plain Activity and calls ActivityLorreZo.start with a PayInfo whose callback
 * stores isSuccess in answers. It then builds the payment activity and idles the main looper
 * before checking it. install fakes the pay tool's package at a chosen version code, so the three
 * tests cover no tool that can be installed, a tool older than the bundled version 1, and a
 * current tool.
 */
package app.lorreZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.J2meTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The payment activity against the pay tool's installed version and the bundled one (version 1). */
@RunWith(J2meTestRunner.class)
public class ActivityLorreZoTest {
	/**
	 * One entry per result the callback reports, in order; a refused install must leave exactly
	 * [false].
	 */
	private final List<Boolean> answers = new ArrayList<>();

	private ActivityController<ActivityLorreZo> open() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLorreZo.start(game, new PayInfo(r -> answers.add(r.isSuccess()), "xysj", "20000铜币", "20000铜币，1条短信",
				"xysj1", 200, false), null);
		ActivityController<ActivityLorreZo> pay = Robolectric.buildActivity(ActivityLorreZo.class).setup();
		// Runs the work the payment activity posted (its dialog or its launch) before the test
		// looks.
		shadowOf(Looper.getMainLooper()).idle();
		return pay;
	}

	/**
	 * Only the package name and versionCode are set: 0 is below the bundled version 1, and 1
	 * equals it.
	 */
	private static void install(int versionCode) {
		PackageInfo tool = new PackageInfo();
		tool.packageName = "com.zy.superTools";
		tool.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tool);
	}

	@Test
	public void withNoPayToolAndNoBundledOneItCannotInstallAndAnswersUnpaid() throws Exception {
		// no room in internal storage for the bundled archive
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "superPayTools.apk/full").mkdirs();
		ActivityController<ActivityLorreZo> pay = open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("由于无法安装<超级支付通>"));
		// Declining the install finishes the payment activity; after destroy the callback has
		// reported one unpaid result.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pay.get().isFinishing());
		pay.pause().stop().destroy();
		assertEquals(List.of(false), answers);
	}

	@Test
	public void anOlderPayToolIsOfferedTheBundledUpdate() {
		install(0);
		ActivityController<ActivityLorreZo> pay = open();
		TextView message = (TextView) pay.get().layout.getChildAt(0);
		assertTrue(message.getText().toString().contains("有更新"));
		// The message at index 0 plus two more views.
		assertEquals(3, pay.get().layout.getChildCount());
	}

	@Test
	public void theCurrentPayToolIsLaunchedForTheResult() {
		install(1);
		ActivityController<ActivityLorreZo> pay = open();
		// The next activity started for a result: its class must be the pay tool's, with billingId
		// from the PayInfo and request code 1.
		ShadowActivity.IntentForResult launch = shadowOf(pay.get()).getNextStartedActivityForResult();
		assertEquals("com.zy.superTools.ActivitySuperPayTools", launch.intent.getComponent().getClassName());
		assertEquals("xysj1", launch.intent.getStringExtra("billingId"));
		assertEquals(1, launch.requestCode);
	}
}
