package com.brirotro.sdk.cloud2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.model.cloud.CloudEvent;
import com.brirotro.sdk.model.cloud.ConnectEvent;
import com.brirotro.sdk.repository.model.EventData;
import com.brirotro.sdk.repository.remote.bean.TokenRequest;
import com.brirotro.sdk.utils.GSON;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;

/**
 * Stand-in for the patch vendor's cloud API (token, provider list, subjects, device binding, event
 * upload), which can't be had here: the cloud's work is done in this process. A token is issued
 * for the credentials that the SDK was built with (VitalClient's builder: appId, appKey, id) and
 * refused for others; the provider list is the stand-in's own providers.json beside this file;
 * each upload is kept per project and call (stored). Every reply carries a numeric "code" (200, or
 * 401 for a token that this cloud did not issue or credentials it does not know) and a "message".
 */
public class CloudClient {
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final Map<String, List<String>> STORES = new ConcurrentHashMap<>();

    public final VitalClient.Environment environment;

    public CloudClient(VitalClient.Environment environment) {
        this.environment = environment;
    }

    /** What a project's uploads through one call (its method name) hold, as JSON, oldest first. */
    public static List<String> stored(String projectId, String call) {
        List<String> store = STORES.get(projectId + "/" + call);
        return store == null ? Collections.<String>emptyList() : new ArrayList<>(store);
    }

    private static JsonObject reply(int code, String message, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static boolean issued(String authorization) {
        return authorization != null && TOKENS.contains(authorization);
    }

    private Observable<JsonObject> keep(String authorization, String projectId, String call, Object body) {
        return Observable.fromCallable(() -> {
            if (!issued(authorization)) {
                return reply(401, "token invalid", null);
            }
            STORES.computeIfAbsent(projectId + "/" + call, key -> Collections.synchronizedList(new ArrayList<>()))
                    .add(GSON.toJson(body));
            return reply(200, "success", null);
        });
    }

    public Observable<JsonObject> requestToken(TokenRequest request) {
        return Observable.fromCallable(() -> {
            VitalClient.Builder app = VitalClient.getInstance().getBuilder();
            if (app == null || !Objects.equals(request.appId, app.appId)
                    || !Objects.equals(request.appKey, app.appKey) || !Objects.equals(request.id, app.id)) {
                return reply(401, "unknown application credentials", null);
            }
            String token = UUID.randomUUID().toString();
            TOKENS.add(token);
            JsonObject data = new JsonObject();
            data.addProperty("token", token);
            return reply(200, "success", data);
        });
    }

    public Observable<JsonObject> uploadDataEvents(String authorization, String projectId, List<EventData> data) {
        return keep(authorization, projectId, "uploadDataEvents", data);
    }

    public Observable<JsonObject> uploadSystemEvents(String authorization, String projectId, List<EventData> data) {
        return keep(authorization, projectId, "uploadSystemEvents", data);
    }

    public Observable<JsonObject> uploadSensorEvents(String authorization, String projectId, List<CloudEvent> events) {
        return keep(authorization, projectId, "uploadSensorEvents", events);
    }

    public Observable<JsonObject> uploadUserEvents(String authorization, String projectId, List<CloudEvent> events) {
        return keep(authorization, projectId, "uploadUserEvents", events);
    }

    public Observable<JsonObject> registerSubject(String authorization, String projectId, String subjectId) {
        return keep(authorization, projectId, "registerSubject", subjectId);
    }

    public Observable<JsonObject> connectDevice(String authorization, String projectId, ConnectEvent event) {
        return keep(authorization, projectId, "connectDevice", event);
    }

    public Observable<JsonObject> getProviders(String authorization) {
        return Observable.fromCallable(() -> {
            if (!issued(authorization)) {
                return reply(401, "token invalid", null);
            }
            try (Reader file = new InputStreamReader(CloudClient.class.getResourceAsStream("providers.json"),
                    StandardCharsets.UTF_8)) {
                JsonObject data = new JsonObject();
                data.add("providers", JsonParser.parseReader(file).getAsJsonObject().get("providers"));
                return reply(200, "success", data);
            }
        });
    }
}
