package com.quasanix.android.fw_update;

public interface FWInstallListener {
	/**
	 * Called from another thread than the UI (!) to notify that the update install has finished.
	 * @param successful true if successful, false otherwise (interrupted, not plugged into charger anymore,...)
	 */
	void onInstallFinished(boolean successful);
	/**
	 * Called from another thread than the UI (!) to notify about the current install progress
	 * @param written the bytes written so far
	 * @param bytesToWrite the total bytes to write
	 */
	void onInstallProgress(long written, long bytesToWrite);
	/**
	 * Called from another thread than the UI (!) to notify that the update install has been cancelled
	 */
	void onUpdateCancel();

	/**
	 * Called from another thread than the UI (!) to notify that the update was downloaded
	 */
	void onUpdateDownloaded();
}
