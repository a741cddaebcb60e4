/*
 * Retrofit description of the firmware update service. Its calls look up a model id by name, look
 * up a delivery procedure for a device id and model, ask whether an update exists, fetch the
 * download id of an update, mark the update as started and stream the firmware content. Paths are
 * relative, so they resolve against the base URL of the Retrofit instance that builds this
 * interface.
 */
package com.quasanix.android.fw_update.api;

import okhttp3.ResponseBody;
import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface FWUpdateApi {

    @GET("model/")
    Call<ModelResponse> requestModelId(@Query("name_search") String name);

    @GET("delivery-procedure/")
    Call<DeliveryProcedureResponse> requestDeliveryProcedureId(@Query("id_tex") String id,
                                                              @Query("model") String modelId);

    @POST("firmware-update/request")
    Call<UpdateStatusResponse> checkForUpdate(@Body UpdateStatusRequest updateStatusRequest);

    @GET("firmware-update/{updateId}/")
    Call<UpdateDownloadResponse> requestDownloadId(@Path("updateId") String updateId);

    @POST("firmware-update/{updateId}/start")
    Call<UpdateStatusResponse> startUpdate(@Path("updateId") String updateId);

    @Streaming
    @GET("download/{downloadId}/content")
    Call<ResponseBody> downloadUpdate(@Path("downloadId") String downloadId);

}
