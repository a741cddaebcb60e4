/*
 * Installs a downloaded firmware file on the device, reporting through the listener, and cancels a
 * running install.
 */
package com.quasanix.android.fw_update;

import android.net.Uri;

public interface FWUpdateInstaller {
	/**
	 * FirmwareUpdater calls this on its single worker thread once the download has been saved to
	 * fileToRead.
	 */
	void installUpdate(Uri fileToRead, FWInstallListener listener);

	/**
	 * FirmwareUpdater calls this when no download task is still running.
	 */
	void cancelUpdateInstall();
}
