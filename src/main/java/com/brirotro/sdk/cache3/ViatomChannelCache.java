/*
 * Stores the Viatom device channel list as a JSON string in default MMKV storage, separate from
 * the Checkme cache through its own keys but decoded into the same CheckmeChannelModel type. A
 * write timestamp sits under a second key. refreshIfExpired, refresh and refreshChannels lead to
 * fetchChannels, which sends a stored or newly requested token to the cloud project-list call. For
 * a 200 reply, saveCache writes data.providers and stamps the time.
 */
package com.brirotro.sdk.cache3;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.cloud.CloudClient;
import com.brirotro.sdk.cloud2.RtsUploader;
import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.brirotro.sdk.model.cloud.CheckmeChannelModel;
import com.brirotro.sdk.open.VivaLINKMMKV;
import io.reactivex.Observer;
import com.brirotro.sdk.schedulers.Schedulers;
import com.brirotro.sdk.utils.GSON;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViatomChannelCache {

  public static final String CACHE_KEY = "viatom_channel_cache";
  /**
   * This Gson type token keeps the ArrayList<CheckmeChannelModel> element type, which a plain
   * class literal would lose.
   */
  public static Type CHANNEL_TYPE = new TypeToken<ArrayList<CheckmeChannelModel>>() {}.getType();
  public static final String CACHE_TIME_KEY = "viatom_channel_cache_time";

  public int retryCount = 0;

  /**
   * Returns an empty string when nothing has been saved, and getChannels treats that as no
   * channels.
   */
  public String readCache() {
    return VivaLINKMMKV.defaultMMKV().getString(CACHE_KEY, "");
  }

  /**
   * Returns 0 before the first save, so refreshIfExpired treats a fresh install as expired.
   */
  public final long getCacheTime() {
    return VivaLINKMMKV.defaultMMKV().getLong(CACHE_TIME_KEY, 0L);
  }

  public final void fetchChannels(String token) {
    // The request runs on the IO scheduler and the callbacks run on the Android main thread, so
    // retryCount is read and written on that thread.
    CloudClient.getInstance()
            .fetchProjectList(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<JsonObject>() {
              @Override
              public void onComplete() {

              }

              @Override
              public void onError(Throwable e) {
                LogUtils.e("get viatom device channel error: " + e.getMessage());
              }

              @Override
              public void onSubscribe(Disposable d) {

              }

              @Override
              public void onNext(JsonObject jsonObject) {
                try {
                  // A missing code or message field throws here, and the catch below logs it.
                  int code = jsonObject.get("code").getAsInt();
                  String message = jsonObject.get("message").getAsString();
                  String providers = null;
                  if (jsonObject.has("data")) {
                    providers =
                            jsonObject.get("data").getAsJsonObject().get("providers").toString();
                  }
                  if (code == 200) {
                    retryCount = 0;
                    // Saving also stamps the current time, which restarts the one-day window.
                    saveCache(providers);
                  } else if (code == 401) {
                    // token rejected: get a fresh token and retry, at most 3 times
                    retryCount++;
                    // The counter lives on the singleton and is shared by all fetches. Increments
                    // 1 to 3 retry; the fourth 401 stops and clears the count, as does a success.
                    if (retryCount > 3) {
                      retryCount = 0;
                      return;
                    }
                    // The new token drives a recursive fetchChannels call. A failed token request
                    // ends the chain silently.
                    RtsUploader.getInstance().getToken(new Callback() {
                      @Override
                      public void onComplete(Map<String, Object> result) {
                        String newToken = (String) result.get("token");
                        fetchChannels(newToken);
                      }

                      @Override
                      public void onError(int code, String msg) {
                      }
                    }, true);
                  } else {
                    LogUtils.e(
                            "get viatom device channel error: " + message + ", code = " + code);
                  }
                } catch (Exception e) {
                  LogUtils.e("get viatom device channel error: " + e.getMessage());
                }
              }
            });
  }

  public final void saveCache(String data) {
    VivaLINKMMKV.defaultMMKV().putString(CACHE_KEY, data);
    updateCacheTime();
  }

  public static class SingletonHolder {
    public static final ViatomChannelCache INSTANCE = new ViatomChannelCache();

    public static ViatomChannelCache getInstance() {
      return INSTANCE;
    }
  }

  public static ViatomChannelCache getInstance() {
    return SingletonHolder.getInstance();
  }

  public List<CheckmeChannelModel> getChannels() {
    // An empty store gives a new empty list instead of passing an empty string to Gson.
    if (StringUtils.isEmpty(readCache())) return new ArrayList<>();
    return (List<CheckmeChannelModel>) GSON.fromJson(readCache(), CHANNEL_TYPE);
  }

  public final void refreshChannels() {
    String token = RtsUploader.getStoredToken();
    // With no stored token, one is requested first and the fetch continues in its callback, so the
    // refresh completes asynchronously on both branches.
    if (StringUtils.isEmpty(token)) {
      RtsUploader.getInstance().getToken(new Callback() {
        @Override
        public void onComplete(Map<String, Object> result) {
          String newToken = (String) result.get("token");
          fetchChannels(newToken);
        }

        @Override
        public void onError(int code, String msg) {
        }
      }, false);
    } else {
      fetchChannels(token);
    }
  }

  public void refreshIfExpired() {
    // One day is 86,400,000 ms. For example, data saved at time T is fetched again only by a call
    // made after T + 86,400,000.
    if (getCacheTime() + (1000L * 60 * 60 * 24) < System.currentTimeMillis()) {
      refreshChannels();
    }
  }

  /**
   * Refreshes unconditionally, without the timestamp check that refreshIfExpired makes.
   */
  public void refresh() {
    refreshChannels();
  }

  public final void updateCacheTime() {
    VivaLINKMMKV.defaultMMKV().putLong(CACHE_TIME_KEY, System.currentTimeMillis());
  }
}
