/*
 * Sends log records to a remote log store in the background and keeps failed ones for a later
 * retry. Each LogItem is wrapped in its own LogGroup, tagged with a source IP. That IP is the
 * cached localIp, else the last IP saved in StatPreferences, else the text " no ip ". doUpload
 * posts the group asynchronously when uploads are enabled. StatRecordManager drops the group on
 * success and stores it on failure, and any LogCallback hears the outcome. The public IP is
 * fetched over HTTP and applied through a main-thread Handler. initLogClient, reached through
 * flushLogs, builds the shared client settings once; until then doUpload passes a null config.
 */
package com.brirotro.sdk.log2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.brirotro.sdk.http.HttpHelper;
import com.brirotro.sdk.logauth.KeyCredentialProvider;
import com.brirotro.sdk.logcallback.RequestCallback;
import com.brirotro.sdk.logclient.LogClient;
import com.brirotro.sdk.logclient.LogClientConfig;
import com.brirotro.sdk.logclient.LogClientSetup;
import com.brirotro.sdk.logclient.LogException;
import com.brirotro.sdk.log3.LogTool;
import com.brirotro.sdk.logmodel.LogGroup;
import com.brirotro.sdk.logmodel.LogItem;
import com.brirotro.sdk.logrequest.PostLogRequest;
import com.brirotro.sdk.logresult.PostLogResult;
import com.brirotro.sdk.settings.LogSettings;

public class LogUploader {

    /**
     * 记录当前公网ip
     */
    public static String localIp = "";

    /**
     * Credentials, endpoint, project and log store for the remote log service. doUpload builds a
     * new credential provider and client from these on every call.
     */
    public static final String ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
    public static final String ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET";
    public static final String ENDPOINT = "cn-hongkong.log.aliyuncs.com";
    public static final String PROJECT = "ido-ble-lib";
    public static final String LOG_STORE = "log-event";

    public static String getLocalIp() {
        return localIp;
    }

    /**
     * ipHandler acts only on messages with this what value and ignores all others.
     */
    private static final int MSG_SUCCESS_LOCAL = 1530101;
    /**
     * Null until initLogClient runs. doUpload hands it to every new LogClient as it is, including
     * when it is null.
     */
    public static LogClientConfig clientConfig;

    public static String setLocalIp(String ip) {
        return localIp = ip;
    }

    /**
     * Bound to the main looper, so localIp is written on the main thread. The value is then copied
     * into StatPreferences.
     */
    public static Handler ipHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS_LOCAL:
                    setLocalIp((String) msg.obj);
                    // 成功设置后，本地记录一份 IP（以免下次上传时获取IP失败无法上传）
                    StatPreferences.getInstance().setLastIp(LogUploader.getLocalIp());
                    break;
            }
        }
    };

    public static void upload(LogItem log) {
        upload(log, null);
    }

    public static void upload(LogItem log, LogCallback callback) {
        uploadWithLocalIp(log, callback);
    }

    /**
     * 以指定 IP 为来源上传 LOG，为空时使用上次记录的 IP
     */
    public static void uploadWithIp(LogItem log, String ip, LogCallback callback) {
        // Fallback chain: the given IP, else the last saved IP, else " no ip ". For example, on a
        // first run with no fetch finished yet and nothing saved, the group is sent with " no ip
        // ".
        if (TextUtils.isEmpty(ip)) {
            ip = StatPreferences.getInstance().getLastIp();
            if (TextUtils.isEmpty(ip)) {
                ip = " no ip ";
            }
        }
        // Every call sends a one-item group under a fixed source name.
        LogGroup logInfo = new LogGroup("IDO_BLE_LIB", ip);
        logInfo.putLog(log);
        doUpload(logInfo, callback);
    }

    public static void uploadLogGroup(LogGroup logInfo) {
        doUpload(logInfo, null);
    }

    public static void doUpload(LogGroup logInfo, final LogCallback callback) {
        // When uploads are disabled this returns before any callback is made, and the group is not
        // stored for a retry.
        if (!LogSettings.isUploadEnabled()) {
            return;
        }
        // Starts the IP fetch only when no IP is cached. It does not wait for the result, so this
        // upload keeps the IP chosen earlier and only later uploads can pick up the fetched one.
        fetchPublicIp();
        // A new provider and client are built for every upload; only clientConfig is shared
        // between them.
        KeyCredentialProvider credentialProvider = new KeyCredentialProvider(ACCESS_KEY_ID, ACCESS_KEY_SECRET);
        LogClient logProducer = new LogClient(ENDPOINT, credentialProvider, clientConfig);
        try {
            logProducer.postLogAsync(new PostLogRequest(PROJECT, LOG_STORE, logInfo), new RequestCallback<PostLogRequest, PostLogResult>() {

                @Override
                public void onSuccess(PostLogRequest request, PostLogResult result) {
                    // Success and failure mirror each other. Success removes the group from
                    // StatRecordManager, and failure adds it and prints it locally. The stored
                    // records therefore hold groups whose last post failed.
                    if (request != null) {
                        LogGroup requestLogInfo = request.logGroup;
                        if (requestLogInfo != null) {
                            StatRecordManager.removeRecord(requestLogInfo);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onFailure(PostLogRequest request, LogException error) {
                    if (request != null) {
                        LogGroup requestLogInfo = request.logGroup;
                        if (requestLogInfo != null) {
                            StatRecordManager.addRecord(requestLogInfo);
                            LogTool.logPrint(LogKeys.LOG_EVENT_NAME, request.logGroup.toLogString());
                        }
                    }
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            });
        } catch (LogException error) {
            LogTool.logPrint(LogKeys.LOG_EVENT_NAME, error.toString());
            if (callback != null) {
                callback.onFailed();
            }
        }
    }

    /**
     * Sends nothing itself; it only makes sure the client settings exist.
     */
    public static void flushLogs() {
        initLogClient();
    }

    public static void uploadWithLocalIp(LogItem log, LogCallback callback) {
        uploadWithIp(log, localIp, callback);
    }

    public static void fetchPublicIp() {
        // A cached IP skips the request, so a fetch is attempted on every upload until one
        // succeeds.
        if (!TextUtils.isEmpty(localIp)) {
            return;
        }
        try {
            HttpHelper.getInstance().fetchString("https://api.ipify.org?format=text", ipHandler);
        } catch (Exception e) {
            LogTool.logPrint(LogKeys.LOG_EVENT_NAME, e.toString());
        }
    }

    /**
     * The null check means setup, including LogClientSetup.init, runs only on the first call.
     * Later calls leave the existing settings untouched.
     */
    public static void initLogClient() {
        if (clientConfig != null) {
            return;
        }
        clientConfig = new LogClientConfig();
        // 连接超时，15秒
        clientConfig.setConnectionTimeout(15 * 1000);
        // 读取超时，15秒
        clientConfig.setSocketTimeout(15 * 1000);
        // 最大并发请求数，5个
        clientConfig.setMaxConcurrentRequest(5);
        // 失败后最大重试次数，2次
        clientConfig.setMaxErrorRetry(2);
        LogClientSetup.init();
    }
}
