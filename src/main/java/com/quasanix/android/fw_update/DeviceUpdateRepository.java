package com.quasanix.android.fw_update;

import android.net.Uri;

import com.quasanix.android.fw_update.api.DeliveryProcedureResponse;
import com.quasanix.android.fw_update.api.FWUpdateApi;
import com.quasanix.android.fw_update.api.ModelResponse;
import com.quasanix.android.fw_update.api.UpdateDownloadResponse;
import com.quasanix.android.fw_update.api.UpdateStatusRequest;
import com.quasanix.android.fw_update.api.UpdateStatusResponse;
import okhttp3.ResponseBody;
import retrofit2.Response;

import java.io.FileOutputStream;
import java.io.IOException;

class DeviceUpdateRepository {
	private FWUpdateApi updateApi = null;
	private static final String TAG = "DeviceUpdateRepository";
	private static final int RETRY_COUNT = 5;
	private int retryCount = RETRY_COUNT;


	public DeviceUpdateRepository(FWUpdateApi api) {
		updateApi = api;
	}

	/**
	 * checks if there is a new firmware version available based on parameter
	 *
	 * @param updateStatusRequest the update request holding the parameters from the device
	 * @return the update status response
	 */
	public UpdateStatusResponse checkForUpdate(UpdateStatusRequest updateStatusRequest) {
		Response<UpdateStatusResponse> result;
		try {
			result = updateApi.checkForUpdate(updateStatusRequest).execute();
		} catch (Throwable t) {
			return null;
		}
		if (result != null && result.isSuccessful()) {
			return result.body();
		}
		return null;
	}

	/**
	 * starts the download of the firmware update
	 *
	 * @param downloadFilePath the download uri
	 * @param downloadId       the download id retrieved from {@link DeviceUpdateRepository#requestDowloadId(String)}
	 * @return true if the download was successful, false otherwise
	 */
	public boolean downloadFile(Uri downloadFilePath, String downloadId) {
		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(downloadFilePath.getPath());
			Response<ResponseBody> downloadResponse = updateApi.downloadUpdate(downloadId).execute();
			byte[] result = downloadResponse.body().bytes();
			if (result != null) {
				fileOut.write(result);
			}
			return true;
		} catch (IOException ioException) {
			return false;
		} catch (Throwable t) {
			return false;
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException closeException) {
					closeException.printStackTrace();
				}
			}
		}
	}

	/**
	 * get the id of the delivery process
	 *
	 * @param deliveryProcedure the delivery procedure, see {@link BuildConfig#DELIVERY_PROCEDURE}
	 * @param modelId           the modelId queried with {@link DeviceUpdateRepository#getModelId(String)}
	 * @return the id of the delivery process, should then be set in the update request to get correct firmware
	 */
	public String getDeliveryProcessId(String deliveryProcedure, String modelId) {
		Response<DeliveryProcedureResponse> result;
		try {
			result = updateApi.requestDeliveryProcedureId(deliveryProcedure, modelId).execute();
		} catch (Throwable t) {
			return null;
		}
		if (result != null && result.isSuccessful()) {
			return result.body().getId();
		}
		return null;
	}

	/**
	 * get the id of the model of this device
	 *
	 * @param hardwareVersion the hardware version of the device, as read with {@link DeviceParameterRepository#readHWVersion()}
	 * @return the id of the model, or null on failure
	 */
	public String getModelId(String hardwareVersion) {
		Response<ModelResponse> response;
		try {
			response = updateApi.requestModelId(hardwareVersion).execute();
		} catch (Throwable t) {
			return null;
		}
		if (response != null && response.isSuccessful()) {
			return response.body().getId();
		}
		return null;
	}

	/**
	 * requests the download id for a particular update. The download id is used to get the firmware files.
	 *
	 * @param updateId the update id queried with {@link DeviceUpdateRepository#checkForUpdate(UpdateStatusRequest)} in the firmware updater call
	 * @return the download id for this update
	 */
	public String requestDowloadId(String updateId) {
		Response<UpdateDownloadResponse> response;
		try {
			response = updateApi.requestDownloadId(updateId).execute();
		} catch (Throwable t) {
			return null;
		}
		if (response != null && response.isSuccessful()) {
			if (response.body().getDownloadId() == null && retryCount > 0) {
				retryCount--;
				return requestDowloadId(updateId); // recursive if the id isn't ready from server
			}
			return response.body().getDownloadId();
		}
		return null;
	}


	public void resetRetryCounter() {
		retryCount = RETRY_COUNT;
	}

	/**
	 * Sends start command for download. As the download isn't ready after the command you need to request
	 * the download id, which is retried as many times as defined in #RETRY_COUNT
	 *
	 * @param updateId the update id retrieved with {@link DeviceUpdateRepository#checkForUpdate(UpdateStatusRequest)}
	 * @return the state of the update, or null on failure
	 */
	public String startDownload(String updateId) {
		Response<UpdateStatusResponse> response;
		try {
			response = updateApi.startUpdate(updateId).execute();
		} catch (Throwable t) {
			return null;
		}
		if (response != null && response.isSuccessful()) {
			return response.body().getState();
		}
		return null;
	}
}
