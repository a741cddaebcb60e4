package com.brirotro.sdk.logclient;

import android.text.TextUtils;
import android.util.Log;

import com.brirotro.sdk.logauth.KeyCredentialProvider;
import com.brirotro.sdk.logcallback.RequestCallback;
import com.brirotro.sdk.logmodel.LogGroup;
import com.brirotro.sdk.logrequest.PostLogRequest;
import com.brirotro.sdk.logresult.PostLogResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cloud log service client and its service, which can't be had here: the
 * service's log stores live in this process (one list of posted groups, as JSON, a project and
 * store), and a request is answered on a background thread as the service would: a group without
 * items is refused, a stored one answered with the store's new size.
 */
public class LogClient {
    public static final Map<String, List<String>> STORES = new ConcurrentHashMap<>();
    public static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    public static boolean debug = false;

    public final String endpoint;
    public final KeyCredentialProvider credentials;
    public final LogClientConfig config;

    public LogClient(String endpoint, KeyCredentialProvider credentials, LogClientConfig config) {
        this.endpoint = endpoint;
        this.credentials = credentials;
        this.config = config;
    }

    /** Turns on the client's own log of each request. */
    public static void open() {
        debug = true;
    }

    /** The groups that a log store holds, oldest first. */
    public static List<String> stored(String project, String logStore) {
        List<String> store = STORES.get(project + "/" + logStore);
        return store == null ? Collections.<String>emptyList() : new ArrayList<>(store);
    }

    public void postLogAsync(final PostLogRequest request, final RequestCallback<PostLogRequest, PostLogResult> callback) throws LogException {
        if (request == null || TextUtils.isEmpty(request.project) || TextUtils.isEmpty(request.logStore)) {
            throw new LogException("project and log store are required");
        }
        WORKER.execute(() -> {
            LogGroup group = request.logGroup;
            String body = group == null ? "" : group.getDetail();
            if (debug) {
                Log.d("LogClient", "post " + request.project + "/" + request.logStore + ": " + body);
            }
            if (TextUtils.isEmpty(body)) {
                callback.onFailure(request, new LogException("PostBodyInvalid: the log group is empty"));
                return;
            }
            List<String> store = STORES.computeIfAbsent(request.project + "/" + request.logStore,
                    key -> Collections.synchronizedList(new ArrayList<>()));
            store.add(body);
            callback.onSuccess(request, new PostLogResult(store.size()));
        });
    }
}
