package com.quasanix.android.fw_update;

import com.quasanix.android.fw_update.models.VersionInfo;

import java.util.List;

public interface FWUpdateListener {
	/**
	 * callback to give an async update state to the hosting activity. List<VersionInfo> will be empty
	 * if no update is available.
	 * Beware: This could be called from another thread - so ensure activity is active if on resumed
	 * - use activity.runOnUIThread(new Runnable(){}).
	 *
	 * @param firmwareVersions the versions of the firmwares that need to be updated. will be empty if no versions are available.
	 */
	void onStatusUpdated(List<VersionInfo> firmwareVersions);
}
