package com.ellelor.communication.cloud.http;

import android.os.SystemClock;

import com.ellelor.communication.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * 设备固件下载类。
 *
 * 下载方法：request(url, params, charset, listener)
 *
 * 关闭连接：release()
 *
 * Device firmware download。
 *
 * Download method：request(url, params, charset, listener)
 *
 * Close connection：release()
 *
 */
public class CloudHttpClient {
    private volatile String result;// 请求结果 Request result
    private volatile DownloadThread worker;//生成后台工作线程 Generate background worker threads


    public CloudHttpClient() {
    }

    /**
     * 生成下载请求并等待结果 Generate a download request and wait for the result
     *
     * @param url      the request address
     * @param params   request parameters
     * @param encode   the encoding
     * @param listener gets the download percent
     * @return the request result
     */
    public String request(String url, Map<String, String> params, String encode, ProgressListener listener) {
        // Cleared first so a failed, stopped or timed-out request returns an empty string, never
        // the previous call's result.
        result = "";
        worker = new DownloadThread(params, encode, url, listener);
        // The constructor sets running to true, so a fresh worker always passes this check and is
        // started.
        if (worker.isRunning()) {
            worker.start();
            // Each pass sleeps at least 1 ms and the loop breaks once i passes 120000, so the wait
            // lasts at least 120000 ms (2 minutes). The worker is not stopped here; release() does
            // that.
            int i = -1;
			while (worker.isRunning()) {
				SystemClock.sleep(1);
				i++;
				// 支持2分钟超时 Support 2 minutes over time
				if (i > 120000) {
					break;
				}
			}
        }

        return result;
    }

    /**
     * 退出下载 Exit download
     */
	public void release() {
		// Calling release() before any request only logs.
		if (worker != null) {
			worker.release();
		} else {
			Log.w("LitePalBase", "releaseConnection");
		}
	}

    /**
     * 连接工作者类 Connect worker classes
     */
    public class DownloadThread extends Thread {
        private String charset;
        private String url;
        private Map<String, String> params;
        private HttpURLConnection connection;
        private ProgressListener listener;
        private FileOutputStream output;
        private volatile boolean running;

        public void setRunning(boolean running) {
            this.running = running;
        }

        public boolean isRunning() {
            return running;
        }

        private void publishResult(String value) {
            if (getWorker(CloudHttpClient.this) == this) {
                setResult(CloudHttpClient.this, value);
            }
        }

        /**
         * 生成升级包缓存文件 Generate an upgrade package cache file
         *
         * @param filetype 分包方式 subcontract way
         * @return the cache file
         */
		private File createCacheFile(int filetype) {
			File path = new File(LocalStorage.getStoragePath() + "/iHealth/");// download path
			if (!path.exists()) {
				path.mkdirs();
			}
			// Name is productmodel + hardwareversion + version + "_" + filetype + ".txt". For
			// example "A", "1", "2" and filetype 1 give "A12_1.txt". A missing key adds the text
			// "null".
			String filename =
					params.get("productmodel") + params.get("hardwareversion") + params.get("version") + "_" + filetype
							+ ".txt";
			File file = new File(path, filename);
			if (file.exists()) {
                file.delete();
            }
            return file;
        }

        /**
         * 创建请求线程 Create a request thread
         *
         * @param params   请求参数 request parameters
         * @param charset  编码 code
         * @param url      请求地址 request address
         * @param listener 获取下载百分比 Gets the download percentage
         */
		public DownloadThread(Map<String, String> params, String charset, String url, ProgressListener listener) {
			this.params = params;
			this.charset = charset;
			this.url = url;
			this.listener = listener;
			// Must start as true so request() starts the thread and its wait loop keeps polling.
			running = true;
		}

        /**
         * 停止线程并释放连接 Stop the thread and release the connection
         */
        public void release() {
            Log.w("LitePalBase", "releaseConnection");
			// Clears the flag on the worker the outer instance holds now, which is the newest one
			// if request() ran again. The read loop checks the flag after each chunk.
			getWorker(CloudHttpClient.this).setRunning(false);
			try {
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e) {
                // ignored
            }
        }

        /**
         * 工作线程内容 Working thread content
         */
        @Override
        public void run() {
            try {
                URL url = new URL(buildRequestUrl(CloudHttpClient.this, this.url, params, charset));
                connection = (HttpURLConnection) url.openConnection();
                // http connect setting
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Accept-Charset", charset);
                connection.setRequestProperty("contentType", charset);
                // http connect start
                if (connection != null) {
                    InputStream in = connection.getInputStream();
                    //得到网络返回的所有头字段 Get all the head fields returned by the network
                    Map<String, List<String>> headers = connection.getHeaderFields();
					if (headers != null) {
						//下载百分比 Download percentage
						int filetype = Integer.parseInt(headers.get("filetype").get(0));    // 固件分包方式 Firmware subcontracting approach
						int totalblock = Integer.parseInt(headers.get("totalblock").get(0));// 分包块数 subcontract blocks
						//反馈内容 Feedback
						ByteArrayOutputStream txt = new ByteArrayOutputStream();
						byte[] buff = new byte[1024];// 字节缓冲 byte buffer
						int len = 0;        // 实际读取的长度 The actual length to read
						int total = 0;      // 读取总长度 Read the total length
						try {
							if (running) {
								File file = createCacheFile(filetype);
								output = new FileOutputStream(file);
								// A stop takes effect only after the current read returns.
								while ((len = in.read(buff)) != -1 && running) {
									// 收集读取到的数据 Collects the read data
                                    txt.write(buff, 0, len);
									// 写入 Write
                                    output.write(buff, 0, len);
                                    total += len;
                                    if (listener != null) {
										// filetype 1 maps progress into 0–50, other types into
										// 50–100. For example total 1024 and totalblock 2048 give
										// 25 or 75. A totalblock of 0 throws ArithmeticException
										// and the result becomes "".
										if (filetype == 1) {
											listener.onProgress(50 * total / totalblock);
										} else {
											listener.onProgress(50 * total / totalblock + 50);
										}
                                    }
                                }
                                // 确定退出条件 Determine the exit
								if (running) {
									publishResult(txt.toString(charset));
                                } else {
                                    publishResult("");
                                }
                            }
                        } catch (Exception e) {
                            //结束工作线程 End the work thread
                            publishResult("");
                        } finally {
                                // Cleared on every path so the wait loop in request() ends at
                                // once.
                                running = false;
                                try {
                                    if (output != null) {
                                        output.close();
                                    }
                                } catch (Exception e) {
									Log.e("LitePalBase", "fout类中释放资源出错");
                                }
                        }
                    }
                }
            } catch (Exception e) {
				//结束工作线程End the work thread
                publishResult("");
            } finally {
				try {
					// Also covers paths that never reach the inner block, such as missing headers
					// or a failed connect.
					running = false;
					if (connection != null) {
                        connection.disconnect();
                    }
				} catch (Exception e) {
					Log.e("LitePalBase", "conn类中释放资源出错");
				}
            }
        }
    }

    /**
     * 生成请求地址 Generate the requested address
     *
     * @param url      the request address
     * @param params   request parameters
     * @param encoding the encoding
     * @return the request address
     * @throws UnsupportedEncodingException 编码不支持异常 Encoding does not support exceptions
     */
	private String buildUrl(String url, Map<String, String> params, String encoding)
			throws UnsupportedEncodingException {
    	// Pairs are appended straight after url with no '?' added, so url must already end where
    	// the query begins: "x?" with {a: "1 2"} gives "x?a=1+2". Values are encoded, keys are
    	// not, and pair order follows the map's iteration order.
    	StringBuilder sb = new StringBuilder();
    	if (params != null && !params.isEmpty()) {
    	    // parameter loop
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(entry.getKey());
                sb.append('=');
                sb.append(URLEncoder.encode(entry.getValue(), encoding));
                sb.append('&');
            }
            // remove trailing &
            sb.deleteCharAt(sb.length() - 1);
        }
        String url_get = url + sb.toString();
		Log.v("LitePalBase", "http_url_GET" + url_get);

        return url_get;
    }

    /**
     * 下载进度监听器 Download progress listener
     */
    public interface ProgressListener {
		void onProgress(int progress);
    }

    /**
     * 设置 result值 Sets the result value
     *
     * @param c      the Instance
     * @param result 下载请求结果 Download request result
     * @return 下载请求结果 Download request result
     */
    public static String setResult(CloudHttpClient c, String result) {
        return c.result = result;
    }

    /**
     * 获取worker
     *
     * @param c the instance
     * @return the worker
     */
    public static DownloadThread getWorker(CloudHttpClient c) {
        return c.worker;
    }

    /**
     * 生成请求地址
     *
     * @param c        the instance
     * @param url      the requested address
     * @param params   request parameters
     * @param encoding the encoding
     * @return the request address
     * @throws UnsupportedEncodingException
     */
    public static String buildRequestUrl(CloudHttpClient c, String url, Map<String, String> params, String encoding)
            throws UnsupportedEncodingException {
        return c.buildUrl(url, params, encoding);
    }
}
