/*
 * Sends form parameters as an HTTPS POST and returns the whole response body as a string decoded
 * with the caller's encoding. post builds the URL-encoded body, writes it with a matching
 * Content-Length, and reads the response to its end. Its finally block closes both streams and
 * disconnects. Exceptions from building, connecting or reading reach the caller.
 */
package com.ellelor.communication.cloud.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * http请求类 http request class
 */
public class PostRequester {
	private HttpsURLConnection conn = null;
	private Context context;

	/**
	 * 构造方法 Construction method
	 * @param context android上下文 android context
	 */
	public PostRequester(Context context) {
		this.context = context;
	}

	/**
	 * 发送post请求 Send a post request
	 * @param path 请求地址 request address
	 * @param params 请求参数 request parameters
	 * @param encode 编码 encoding
	 * @return http请求结果 http request result
	 * @throws Exception 异常信息 exception information
     */
	public String post(String path, Map<String, String> params, String encode) throws Exception{
		OutputStream out = null;
		InputStream inStream = null;
		try{
			StringBuffer sb = new StringBuffer();
            // 参数发送模板
			if (params != null && !params.isEmpty()) {
			    for (Map.Entry<String, String> entry : params.entrySet()) {
			        sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), encode)).append('&');
                }
                // Drops the trailing '&'; for example {a:"1", b:"x y"} with UTF-8 becomes
                // "a=1&b=x+y". This runs only after at least one entry was appended.
                sb.deleteCharAt(sb.length() - 1);
            }

			URL url = new URL(path);

			// The cast needs an https path; an http URL would throw ClassCastException here.
			conn = (HttpsURLConnection) url.openConnection();
			conn.setConnectTimeout(1000 * 60);
			conn.setReadTimeout(1000 * 60);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Content-Length below is taken from these same bytes, so the declared length matches
			// what is written.
			byte[] mydata = sb.toString().getBytes();

			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", String.valueOf(mydata.length));

			out = conn.getOutputStream();
			out.write(mydata);
			out.flush();

			inStream = conn.getInputStream();

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            int len;
            byte[] buffer = new byte[1024];
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            outStream.close();

			byte[] data = outStream.toByteArray();
			return new String(data, encode);

		}finally{
			try{
				if(out != null)
					out.close();
				if(inStream != null)
					inStream.close();
			}
			catch (IOException e){
				// Close failures are only printed, so disconnect still runs and a value already
				// being returned is kept.
				e.printStackTrace();
			}
            if (conn != null) {
                conn.disconnect();
            }
		}
	}
}
