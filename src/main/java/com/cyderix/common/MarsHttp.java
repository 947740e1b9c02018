/*
 * Runs GET and POST requests on the shared AsyncTask pool with HttpURLConnection, and delivers the
 * outcome to an AjaxCallBack on the main thread. get appends the encoded parameters to the URL,
 * while post sends them as the body: multipart when any file is present, a urlencoded form
 * otherwise. doInBackground folds the body or the error into an HttpResult instead of throwing,
 * and onPostExecute calls onSuccess when a body exists and onFailure otherwise.
 */
package com.cyderix.common;

import android.text.TextUtils;

import com.cyderix.common.core.AsyncTask;
import com.cyderix.common.http.AjaxCallBack;
import com.cyderix.common.http.AjaxParams;
import com.cyderix.common.utils.TcConstant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * http 请求 GET 和 POST
 * 
 * <p>
 * 请求在后台线程执行, callBack 的方法都在主线程调用: 先 onStart, 然后 onSuccess 或 onFailure 二者之一.
 * 返回的任务 cancel(true) 之后不再回调.
 */
public class MarsHttp {

	private static final int CONNECT_TIMEOUT = 15 * 1000;

	private static final int READ_TIMEOUT = 30 * 1000;

	private static final String CHARSET = "UTF-8";

	public MarsHttp() {
	}

	public AsyncTask get(String url, AjaxParams params, AjaxCallBack<String> callBack) {
		if (params != null) {
			String query = params.getParamString();
			if (query.length() > 0) {
				// Uses & when the URL already has a query; for example, "a?x=1" plus "y=2" gives
				// "a?x=1&y=2". An empty parameter string leaves the URL unchanged.
				url = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
			}
		}
		HttpTask task = new HttpTask(url, null, callBack);
		task.execute();
		return task;
	}

	public AsyncTask post(String url, AjaxParams params, AjaxCallBack<String> callBack) {
		// A null params becomes an empty set so the task still sends a POST, because a null
		// postParams is what marks a GET.
		HttpTask task = new HttpTask(url, params == null ? new AjaxParams() : params, callBack);
		task.execute();
		return task;
	}

	/**
	 * 请求结果 成功时 body 有值, 失败时 throwable/errorNo/strMsg 有值
	 */
	private static class HttpResult {
		String body;
		Throwable throwable;
		int errorNo;
		String strMsg;
	}

	private static class HttpTask extends AsyncTask<Void, Void, HttpResult> {

		private final String url;
		/**
		 * null 表示 GET
		 */
		private final AjaxParams postParams;
		private final AjaxCallBack<String> callBack;

		HttpTask(String url, AjaxParams postParams, AjaxCallBack<String> callBack) {
			this.url = url;
			this.postParams = postParams;
			this.callBack = callBack;
		}

		@Override
		protected void onPreExecute() {
			if (callBack != null) {
				callBack.onStart();
			}
		}

		@Override
		protected HttpResult doInBackground(Void... params) {
			HttpResult result = new HttpResult();
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				conn.setUseCaches(false);
				MarsApplication app = MarsApplication.getInstance();
				// The User-Agent header is set only when the application object exists and
				// provides a non-empty value.
				if (app != null && !TextUtils.isEmpty(app.getUserAgent())) {
					conn.setRequestProperty("User-Agent", app.getUserAgent());
				}
				if (postParams != null) {
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					if (postParams.hasFiles()) {
						String boundary = "----MarsBoundary" + System.currentTimeMillis();
						conn.setRequestProperty("Content-Type",
								"multipart/form-data; boundary=" + boundary);
						// The multipart length is not known before the files are streamed, so
						// chunked mode is used; 0 selects the default chunk size.
						conn.setChunkedStreamingMode(0);
						OutputStream out = conn.getOutputStream();
						try {
							postParams.writeMultipart(out, boundary);
						} finally {
							out.close();
						}
					} else {
						byte[] body = postParams.getParamString().getBytes(CHARSET);
						conn.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded; charset=" + CHARSET);
						// The form body is built in full first, so its byte count is known; for
						// example, "a=1&b=2" sends 7 bytes.
						conn.setFixedLengthStreamingMode(body.length);
						OutputStream out = conn.getOutputStream();
						try {
							out.write(body);
						} finally {
							out.close();
						}
					}
				} else {
					conn.setRequestMethod("GET");
				}

				int code = conn.getResponseCode();
				// Any non-2xx status becomes a failure whose errorNo is the status code itself.
				if (code >= 200 && code < 300) {
					result.body = readAll(conn.getInputStream());
				} else {
					result.errorNo = code;
					result.strMsg = "服务器错误 HTTP " + code
							+ (TextUtils.isEmpty(conn.getResponseMessage()) ? "" : " " + conn.getResponseMessage());
				}
			} catch (SocketTimeoutException e) {
				result.throwable = e;
				result.errorNo = TcConstant.ERROR_NETWORK_FAILED;
				result.strMsg = "网络连接超时: " + e.getMessage();
			} catch (UnknownHostException e) {
				result.throwable = e;
				result.errorNo = TcConstant.ERROR_NETWORK_FAILED;
				result.strMsg = "网络连接失败: " + e.getMessage();
			} catch (IOException e) {
				result.throwable = e;
				result.errorNo = TcConstant.ERROR_IO_FAILED;
				result.strMsg = "网络错误: " + e;
			} catch (Exception e) {
				result.throwable = e;
				result.errorNo = TcConstant.ERROR_NORMAL;
				result.strMsg = "请求失败: " + e;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			if (callBack == null) {
				return;
			}
			// A 2xx response with an empty body reads as "" and still counts as success; only a
			// missing body leads to onFailure.
			if (result.body != null) {
				callBack.onSuccess(result.body);
			} else {
				callBack.onFailure(result.throwable, result.errorNo, result.strMsg);
			}
		}

		private static String readAll(InputStream in) throws IOException {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}
				// The whole response is decoded as UTF-8, whatever charset the server declares.
				return new String(bos.toByteArray(), CHARSET);
			} finally {
				in.close();
			}
		}
	}
}
