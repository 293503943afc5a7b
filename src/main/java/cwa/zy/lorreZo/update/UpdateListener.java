/*
 * Callback through which the installer reports error messages, a finished install, and the
 * installed and archive version codes, with -1 meaning unknown.
 */
package cwa.zy.lorreZo.update;

public interface UpdateListener
{
	void onError(String err);
	void onInstalled();
	void onVersions(int installed, int archive);
}
