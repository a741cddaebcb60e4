package com.brirotro.sdk.logmodel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cloud log service client: the items posted together under one topic and
 * source, stamped with the time the group was made. Its detail is the JSON body that the service
 * stores, empty while the group holds no item.
 */
public class LogGroup {
    public String topic = "";
    public String source = "";
    public final List<LogItem> logs = new ArrayList<>();
    public long time = System.currentTimeMillis();

    public LogGroup() {
    }

    public LogGroup(String topic, String source) {
        this.topic = topic;
        this.source = source;
    }

    public void putLog(LogItem log) {
        logs.add(log);
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDetail() {
        if (logs.isEmpty()) {
            return "";
        }
        try {
            JSONArray items = new JSONArray();
            for (LogItem log : logs) {
                items.put(new JSONObject(log.content));
            }
            return new JSONObject().put("__topic__", topic).put("__source__", source).put("__logs__", items).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public String toLogString() {
        return getDetail();
    }
}
