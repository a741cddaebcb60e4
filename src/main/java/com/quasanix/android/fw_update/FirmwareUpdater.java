package com.quasanix.android.fw_update;

import android.net.Uri;

import com.quasanix.android.fw_update.api.FWUpdateApi;
import com.quasanix.android.fw_update.api.TokenAuthenticator;
import com.quasanix.android.fw_update.api.UpdateStatusRequest;
import com.quasanix.android.fw_update.api.UpdateStatusResponse;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Handles the update of firmware for the everion devices
 */
public class FirmwareUpdater {
	/**
	 * Constant for the device classification to be loaded.
	 */
	private static final String DEVICE_CLASSIFICATION = "ff";
	/**
	 * The firmware file name to save to.
	 */
	private static final String FIRMWARE_FILE_NAME = "/everion_update.bin";

	/**
	 * TAG for logging
	 */
	private static final String TAG = "FirmwareUpdater";

	private String authToken = null;
	private String deviceId = null;
	private String targetChannel = null;
	private String updateId = null;
	private ExecutorService currentExecutor = Executors.newSingleThreadExecutor();
	private Future downloadTask = null;
	private Uri downloadPath = null;
	private FWUpdateInstaller updateInstaller = null;
	private WeakReference<FWInstallListener> listener = null;
	private DeviceUpdateRepository updateRepository = null;
	private DeviceParameterRepository parameterRepo = null;

	/**
	 * instantiates a new firmware updater
	 *
	 * @param parameterReader the updater parameter reader dealing with reading the parameters from the device
	 * @param deviceId        the device Id
	 * @param downloadRoot    the root path where to save the files needed to install the update
	 * @param authToken       the auth token used for requests to the FW update server
	 * @param targetChannel   the target channel sent to the server with the update request
	 * @param updateInterface the installer that installs the downloaded update on the device
	 */
	public FirmwareUpdater(FWParameterReader parameterReader, String deviceId,
						   Uri downloadRoot, String authToken,
						   String targetChannel, FWUpdateInstaller updateInterface) {
		this.deviceId = deviceId;
		downloadPath = downloadRoot;
		updateInstaller = updateInterface;
		this.authToken = authToken;
		this.targetChannel = targetChannel;
		updateRepository = new DeviceUpdateRepository(initRetrofit().create(FWUpdateApi.class));
		parameterRepo = new DeviceParameterRepository(parameterReader);
	}

	private Retrofit initRetrofit() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.addInterceptor(new TokenAuthenticator(authToken));

		OkHttpClient client = builder.build();
		return new Retrofit.Builder()
				.baseUrl(BuildConfig.SERVER_URL)
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build();
	}

	private void installUpdateOnDevice(final Uri filePath, final FWInstallListener listener) {
		currentExecutor.submit(new Runnable() {
			@Override
			public void run() {
				updateInstaller.installUpdate(filePath, listener);
			}
		});
	}

	public void cancelUpdate() {
		if (downloadTask != null && !downloadTask.isDone() && !downloadTask.isCancelled()) {
			downloadTask.cancel(true);
			downloadTask = null;
			if (listener != null && listener.get() != null) {
				listener.get().onUpdateCancel();
			}
		} else {
			currentExecutor.execute(new Runnable() {
				@Override
				public void run() {
					updateInstaller.cancelUpdateInstall();
				}
			});
		}
	}

	/**
	 * Check if a new firmware version is available on the server
	 * call #installUpdates(FWInstallListener) to download and install
	 *
	 * @param listener the listener that will get the result of the check
	 * @see FirmwareUpdater#cancelUpdate()
	 */
	public void checkForUpdates(final FWUpdateListener listener) {
		downloadTask = currentExecutor.submit(new Runnable() {
			@Override
			public void run() {
				String hardwareVersion = parameterRepo.readHWVersion();
				if (hardwareVersion == null) {
					listener.onStatusUpdated(new ArrayList<>());
					return;
				}
				String modelId = updateRepository.getModelId(hardwareVersion);
				if (modelId == null) { // in case getting the model id failed
					listener.onStatusUpdated(new ArrayList<>());
					return;
				}
				String deliveryProcessId = updateRepository.getDeliveryProcessId(BuildConfig.DELIVERY_PROCEDURE, modelId);
				if (deliveryProcessId == null) {
					listener.onStatusUpdated(new ArrayList<>());
					return;
				}
				String as7000Version = parameterRepo.readAs700Version();
				String bleVersion = parameterRepo.readBLEVersion();
				String m4Version = parameterRepo.readM4Version();
				UpdateStatusRequest updateRequest = new UpdateStatusRequest().setModel(modelId)
						.setDeviceId(deviceId)
						.setDeliveryMethod(deliveryProcessId)
						.setDeviceClssification(DEVICE_CLASSIFICATION)
						.setDeliveryProducer(BuildConfig.DELIVERY_PROCEDURE)
						.setTargetChannel(targetChannel)
						.setAs7000Version(as7000Version)
						.setBleVersion(bleVersion)
						.setM4Version(m4Version)
						.setAllowDraftFirmware(true);
				UpdateStatusResponse updateResponse = updateRepository.checkForUpdate(updateRequest);
				if (updateResponse == null || !"ready".equals(updateResponse.getState())) {
					listener.onStatusUpdated(new ArrayList<>());
				} else {
					updateId = updateResponse.getId();
					listener.onStatusUpdated(updateResponse.getPlan().getVersionInfos());
				}
			}
		});
	}

	/**
	 * asynchronously installs available updates on the device
	 * After a successful request to {@link FirmwareUpdater#checkForUpdates(FWUpdateListener)} updates
	 * can be installed by calling this method.
	 *
	 * @param listener the listener to get update responses and progress
	 * @see FirmwareUpdater#cancelUpdate() to cancel at any time
	 */
	public void installUpdates(FWInstallListener listener) {
		this.listener = new WeakReference<>(listener);
		downloadTask = currentExecutor.submit(new Runnable() {
			@Override
			public void run() {
				if (updateId == null) {
					listener.onInstallFinished(false); // make sure checkForUpdates is called first
					return;
				}
				Uri filePath = Uri.withAppendedPath(downloadPath, FIRMWARE_FILE_NAME);
				if (!parameterRepo.isDeviceOnCharger()) { // make sure we're actually charging
					listener.onInstallFinished(false);
					return;
				}
				String updateState = updateRepository.startDownload(updateId);
				if (updateState != null && updateState.equals("queued")) {
					updateRepository.resetRetryCounter();
					String downloadId = updateRepository.requestDowloadId(updateId);
					if (downloadId == null) {
						listener.onInstallFinished(false);
						return;
					}
					if (!updateRepository.downloadFile(filePath, downloadId)) {
						listener.onInstallFinished(false);
						return;
					}
					if (downloadTask == null || downloadTask.isCancelled()) {
						return;
					}
					listener.onUpdateDownloaded();
					installUpdateOnDevice(filePath, listener);
				} else {
					listener.onInstallFinished(false);
				}
			}
		});
	}
}
