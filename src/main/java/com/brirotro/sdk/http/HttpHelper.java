package com.brirotro.sdk.http;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a text resource off the caller's thread and hands the body to a handler.
 */
public class HttpHelper {

    /** The message code under which a fetched body reaches the handler (LogUploader's MSG_SUCCESS_LOCAL). */
    public static final int MSG_SUCCESS = 1530101;

    public static HttpHelper instance;

    public static synchronized HttpHelper getInstance() {
        if (instance == null) {
            instance = new HttpHelper();
        }
        return instance;
    }

    /**
     * GETs the url on a new thread; only a 200 answer is sent to the handler, as a trimmed string.
     */
    public void fetchString(final String url, final Handler handler) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15 * 1000);
                connection.setReadTimeout(15 * 1000);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                    }
                    handler.sendMessage(handler.obtainMessage(MSG_SUCCESS, body.toString("UTF-8").trim()));
                }
                connection.disconnect();
            } catch (Exception e) {
                // no answer: the caller keeps the address it had
            }
        }).start();
    }
}
