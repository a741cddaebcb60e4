/*
 * OkHttp interceptor that gzips a request body only when the caller has already set a
 * Content-Encoding header containing gzip; requests without that header, or without a body, pass
 * on unchanged. The body is first wrapped so it compresses while being written, then that
 * compressed stream is written once into memory so the body actually sent has a fixed length.
 */
package com.brirotro.sdk.common.http;

import com.brirotro.sdk.common.utils.StringUtils;
import okio.Okio;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.MediaType;

import java.io.IOException;

public class GzipRequestInterceptor implements Interceptor {

    /**
     * Writes the whole body into a Buffer right away, so the length is known up front, and writeTo
     * can run more than once because snapshot reads the bytes without consuming the buffer.
     */
    private RequestBody forceContentLength(final RequestBody requestBody) throws IOException {
        Buffer buffer = new Buffer();
        requestBody.writeTo(buffer);
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return requestBody.contentType();
            }

            @Override
            public long contentLength() {
                return buffer.size();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(buffer.snapshot());
            }
        };
    }

    private RequestBody gzip(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                return -1; // The compressed length is not known in advance.
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing finishes the gzip stream and writes its trailer; without it the
                // compressed data would be incomplete.
                gzipSink.close();
            }
        };
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        if (originalRequest.body() == null) {
            return chain.proceed(originalRequest);
        }
        // 需要启用 gzip 压缩时，用户自行设置 header
        // Content-Encoding: gzip
        String compress = originalRequest.header("Content-Encoding");
        if (StringUtils.isEmpty(compress)) {
            return chain.proceed(originalRequest);
        }
        // The header itself stays on the request, so the server is told the body is gzip.
        if (!compress.contains("gzip")) {
            return chain.proceed(originalRequest);
        }

        Request compressedRequest = originalRequest.newBuilder()
                .method(originalRequest.method(), forceContentLength(gzip(originalRequest.body())))
                .build();
        return chain.proceed(compressedRequest);
    }
}
