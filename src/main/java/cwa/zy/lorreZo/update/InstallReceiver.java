/*
 * Listens for package-added broadcasts and, when the added package matches the installer's package
 * name, unregisters itself through the installer and tells the installer's listener that the
 * install finished.
 */
package cwa.zy.lorreZo.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

final class InstallReceiver extends BroadcastReceiver
{
	private UpdateInstaller installer;

	InstallReceiver(UpdateInstaller installer)
	{
		this.installer = installer;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED"))
		{
			String packageName = intent.getDataString();
			// The data string has the form "package:<name>", so the last piece after splitting on
			// colons is the bare package name.
			String[] parts = packageName.split(":");
			packageName = parts[parts.length - 1];
			if (packageName.equals(installer.packageName))
			{
				installer.release();
				installer.listener.onInstalled();
			}
		}
	}

	@Override
	public final IBinder peekService(Context context, Intent intent)
	{
		return super.peekService(context, intent);
	}
}
