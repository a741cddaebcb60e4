/*
 * Reads stored samples from a device in phases within one task. The first result gives the offline
 * sample count. The task then asks the device master for data and collects batches until that
 * count is reached, posts one combined result, and can ask the device to delete its memory before
 * finishing. Only onComplete is overridden, so the base timer, state and finish handling are
 * reused.
 */
package com.brirotro.sdk.device7;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.command5.Bp5CommandRequest;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ReadHistoryTask extends CommandTask {

  public static final String READ_HISTORY_TAG = "BP5ReadHistoryCommand";
  public ArrayList<SampleData> samples = new ArrayList<>();
  public static final int PHASE_REQUEST_COUNT = 0x01;
  public static final int PHASE_READ_DATA = 0x02;
  public static final int PHASE_DONE = 0x03;
  /**
   * Moves from PHASE_REQUEST_COUNT to PHASE_READ_DATA to PHASE_DONE. Each onComplete is read
   * according to the current phase.
   */
  public int phase = PHASE_REQUEST_COUNT;
  public int totalCount;

  public ReadHistoryTask(@NonNull Device device, @NonNull Bp5CommandRequest request, @NonNull Callback callback) {
    super(device, request, callback);
  }

  @Override
  public void onComplete(Map<String, Object> ret) {
    cancelTimer();
    if (STATE_START.equals(state)) {
      try {
        if (request.isLoggable()) {
          LogUtils.d(READ_HISTORY_TAG, LogCommon.getPrefix(device, this) + ", #onComplete: type = " + getTypeName() + ", ret = " + GSON.toJson(ret));
        }
        if (phase == PHASE_REQUEST_COUNT) {
          // A count of zero or less posts the raw count result and finishes without asking for any
          // data.
          totalCount = (Integer) ret.get("offlineNum");
          if (totalCount <= 0) {
            callbackPoster.onComplete(ret);
            finish();
            return;
          }

          phase = PHASE_READ_DATA;
          // 读取离线数据时，开启定时器
          startTimer();
          dispatcher.getDeviceMaster().fetchOfflineData();
        } else if (phase == PHASE_READ_DATA) {
          // Batches accumulate. With totalCount 50, batches of 20 and 20 re-arm the timer and
          // wait. A third batch of 10 reaches 50 and posts totalCount, currentCount 50, progress
          // 100 and all samples.
          Collection<SampleData> list = (Collection<SampleData>) ret.get("data");
          samples.addAll(list);

          boolean hasReadCompleted = samples.size() >= totalCount;
          if (hasReadCompleted) {
            phase = PHASE_DONE;
            Map<String, Object> result = new HashMap<>();
            result.put("totalCount", totalCount);
            result.put("currentCount", totalCount);
            result.put("progress", 100);
            result.put("data", samples);
            callbackPoster.onComplete(result);
          } else {
            startTimer();
            return;
          }


          // If the isDeleteHistory param is absent, the task is completed and finished here
          // without deleting device memory.
          if (request.getParams().get("isDeleteHistory") != null) {
            boolean isDelete = (boolean) request.getParams().get("isDeleteHistory");
            if (isDelete) {
              // The delete's response comes back as another onComplete, reaches PHASE_DONE, and
              // finishes the task there.
              startTimer();
              dispatcher.getDeviceMaster().deleteAllMemory();
            } else {
              state = STATE_COMPLETE;
              finish();
            }
          } else {
            state = STATE_COMPLETE;
            finish();
          }
        } else if (phase == PHASE_DONE) {

          // Reached by the response to deleteAllMemory. That response itself is not posted to
          // listeners.
          state = STATE_COMPLETE;
          finish();
        }
      } catch (Exception ex) {
        // Any exception, such as a missing count or data entry in ret, is logged and finishes the
        // task without posting an error or changing the state.
        if (request.isLoggable()) {
          LogUtils.e(ex);
        }
        finish();
      }
    } else {
      LogUtils.w(READ_HISTORY_TAG, LogCommon.getPrefix(device, this) + ", "
          + "command(" + getTypeName() + ", " + System.identityHashCode(this) + "), "
          + "receiver return after STATE_ON_START, state = " + state);
    }
  }
}
