/*
 * Extracts an APK bundled in the app's assets into internal storage, compares its version code
 * with the installed copy of the named package, and opens the system installer on it. Callers set
 * the context and listener, then call prepare, which reports both versions through onVersions,
 * then install, which registers an InstallReceiver so the listener hears onInstalled once the
 * package is added. One shared instance is used, and the static extracted flag means a successful
 * copy is reused by later prepare calls unless the file disappears.
 */
package cwa.zy.lorreZo.update;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class UpdateInstaller
{
	private static UpdateInstaller instance = null;
	/**
	 * Static, so it outlives a single prepare call; it turns true only after copyFromAssets
	 * returns a file.
	 */
	private static boolean extracted = false;
	UpdateListener listener = null;
	String packageName = null;
	private String apkFileName = null;
	private Context context = null;
	/**
	 * Both versions use -1 for unknown: the package is not installed, or the archive could not be
	 * read.
	 */
	private int installedVersion = -1;
	private int archiveVersion = -1;
	private InstallReceiver installReceiver = null;

	private UpdateInstaller()
	{
	}

	/**
	 * Reads the version code from the APK through the package manager; a null file, or any
	 * exception while parsing, such as a null PackageInfo, gives -1.
	 */
	private int getArchiveVersion(File file)
	{
		if (file != null)
			try
			{
				PackageManager pm = context.getPackageManager();
				PackageInfo packageInfo = pm.getPackageArchiveInfo(
						file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
				return packageInfo.versionCode;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		return -1;
	}

	public static UpdateInstaller getInstance()
	{
		if (instance == null)
			instance = new UpdateInstaller();
		return instance;
	}

	/**
	 * Returns the named file in the app's private files directory, or null when it does not exist
	 * yet, so callers treat null as "not extracted".
	 */
	private File getInternalFile(String fileName)
	{
		File f = new File(context.getFileStreamPath(fileName).getAbsolutePath());
		if (!f.exists())
			f = null;
		return f;
	}

	private File copyFromAssets(String assetName)
	{
		// Null here when no earlier copy exists; it is looked up again after writing.
		File toFile = getInternalFile(assetName);
		InputStream in = null;
		FileOutputStream out = null;
		boolean copied = false;
		int len;
		try
		{
			in = context.getAssets().open(assetName);
			// Reads until the end of the asset, since available() and a single read may give fewer
			// bytes than the file holds.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			while ((len = in.read(buffer)) > 0)
				bytes.write(buffer, 0, len);
			// An old copy is deleted first so openFileOutput writes only the new bytes.
			if (toFile != null && toFile.exists())
				toFile.delete();
			else if (toFile != null)
				toFile.createNewFile();
			// the package installer has to be able to read the extracted file
			out = context.openFileOutput(assetName, Context.MODE_WORLD_READABLE);
			out.write(bytes.toByteArray());
			copied = true;
			// Fetched again because toFile was null if the file did not exist before the copy.
			toFile = getInternalFile(assetName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			copied = false;
		}
		finally
		{
			if (in != null)
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			if (out != null)
			{
				try
				{
					out.flush();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		// Any failure while reading or writing yields null, so prepare leaves extracted false and
		// copies again on the next call.
		if (!copied)
			toFile = null;
		return toFile;
	}

	/**
	 * Asks the package manager for packageName; an unknown package gives -1 instead of throwing.
	 */
	private int getInstalledVersion()
	{
		int version = -1;
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		try
		{
			packageInfo = pm.getPackageInfo(packageName, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return version;
		}
		version = packageInfo.versionCode;
		return version;
	}

	public final void setContext(Context context)
	{
		this.context = context;
	}

	public final void setListener(UpdateListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Needs setContext and setListener beforehand; the stored names are used later by install and
	 * by the receiver's package match.
	 */
	public final void prepare(String packageName, String apkFileName)
	{
		this.packageName = packageName;
		this.apkFileName = apkFileName;
		installedVersion = getInstalledVersion();
		File f = getInternalFile(apkFileName);
		// Copies when the file is absent, or when no copy has succeeded yet in this process, so a
		// file left from an earlier run is replaced.
		if (f == null || !extracted)
		{
			f = copyFromAssets(apkFileName);
			if (f != null)
				extracted = true;
		}
		archiveVersion = getArchiveVersion(f);
		listener.onVersions(installedVersion, archiveVersion);
	}

	/**
	 * Reports an error through the listener when the extracted APK is missing; otherwise starts
	 * the system package installer on it.
	 */
	public final void install()
	{
		boolean found = false;
		File f = getInternalFile(apkFileName);
		if (f == null)
			listener.onError("获取<超级支付通>安装文件失败。");
		else
		{
			if (f.exists())
			{
				found = true;
				// Registered only once, so repeated install calls do not stack receivers; release
				// clears the field so a later install can register again.
				if (installReceiver == null)
				{
					installReceiver = new InstallReceiver(this);
					IntentFilter filter = new IntentFilter();
					filter.addAction("android.intent.action.PACKAGE_ADDED");
					filter.addDataScheme("package");
					context.registerReceiver(installReceiver, filter);
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(f),
						"application/vnd.android.package-archive");
				context.startActivity(intent);
			}
			if (!found)
				listener.onError("安装应用自带的<超级支付通>出错。");
		}
	}

	/**
	 * Unregisters the receiver if there is one, prints and ignores any failure, and always clears
	 * the reference.
	 */
	public final void release()
	{
		try
		{
			if (installReceiver != null)
				context.unregisterReceiver(installReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		installReceiver = null;
	}
}
