/*
 * Declares a callback interface for upgrade stages, progress, retries and outcome, plus DfuError,
 * the failure kinds passed to onError.
 */
package com.brirotro.sdk.callback2;

public class DfuEvents {

	public static interface DfuListener {
		void onPrepared();

		/**
		 * 开始传送固件包
		 */
		void onDfuModeEntered();

		void onProgress(int progress);

		void onCanceled();

		void onFailed();

		/**
		 * 升级出错
		 */
		void onError(DfuError code);

		/**
		 * 重试机制
		 */
		void onRetry(int times);

		void onSuccess();
	}

	public enum DfuError {
		ENTER_DFU_MODE_FAILED,

		NOT_FIND_TARGET_DEVICE,

		CONFIG_PARAS_ERROR,

		FILE_ERROR,

		PHONE_BLUETOOTH_ERROR,

		DEVICE_NOT_REBOOT,

		OTHER;
	}
}
