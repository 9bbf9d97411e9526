/*
 * Sends HTTP requests described by RestRequest objects through HttpURLConnection, either on the
 * caller's thread or on a shared scheduled executor, and turns each reply into a RestResponse or a
 * RestError. One process-wide NetworkManager holds the executor, the debug flag, the logger and
 * the JSON parser that every request uses. Each request is run by a RestRequestRunnable, which
 * opens the connection, writes the body, collects the response headers, picks the input or error
 * stream by status code and parses it. Results go to the request's callbacks, and a failure can
 * schedule the same runnable again after the retry timeout while retries remain.
 */
package com.ai.t.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

public class NetworkManager {

	/**
	 * Used for both the connect and the read timeout whenever a request gives zero or a negative
	 * timeout.
	 */
	public static int NETWORK_TIMEOUT_DEFAULT = 15000; // the default timeout for network operations
	private static NetworkManager _instance;

	/**
	 * Runs one request. The same instance can be scheduled again to retry, so all state between
	 * attempts lives in the RestRequest: retry count, callbacks, and the URL that a redirect
	 * rewrites.
	 */
	class RestRequestRunnable<T> implements Callable<RestResponse<T>> {

		private RestRequest _req;

		public RestRequestRunnable(RestRequest req) {
			_req = req;
		}

		@Override
		public RestResponse<T> call() {
			// A request canceled before it starts yields null instead of a response, so callers of
			// sendRequestSync or of the Future must handle null.
			if (_req.getIsCanceled()) {
				return null;
			}

			HttpURLConnection connection = null;
			InputStream in = null;
			RestResponse result = null;
			try {
				connection = openUrlConnection(_req);
				// -1 stands for "no connection", and the error branch below treats it like any
				// status of 400 or more.
				int statusCode = (connection != null ? connection.getResponseCode() : -1);
				if (_enableDebug) {
					getLogger().log(NetworkManager.class.getSimpleName(), "Status code: " + statusCode);
					getLogger().log(NetworkManager.class.getSimpleName(), connection.getResponseMessage());
					getLogger().log(NetworkManager.class.getSimpleName(),
							"Content length: " + connection.getContentLength() + " type:" + connection.getContentType());
				}

				// Several values for one header are joined with commas, so two values "a=1" and
				// "b=2" are stored as "a=1,b=2".
				HashMap<String, String> respHeaders = new HashMap<String, String>();
				for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
					StringBuilder headerValBuilder = new StringBuilder();
					String separator = "";
					for (String headerVal : entry.getValue()) {
						headerValBuilder.append(separator).append(headerVal);
						separator = ",";
					}
					if (_enableDebug) {
						getLogger().log(NetworkManager.class.getSimpleName(), entry.getKey() + ": " + headerValBuilder.toString());
					}
					respHeaders.put(entry.getKey(), headerValBuilder.toString());
				}

				// Any status below 400, including a 3xx that was not followed, is read from
				// getInputStream. Statuses of 400 and above use getErrorStream, which is null when
				// the error has no body.
				if (connection != null && (statusCode < 400)) {
					in = connection.getInputStream();
				} else {
					if (connection != null) {
						in = connection.getErrorStream();
					}
				}

				if (connection == null || statusCode >= 400) {
					// error
					String errMsg = null;
					if (connection != null) {
						// An error response with no body has no error stream.
						errMsg = in != null ? (String) parseResponse(in, String.class) : null;
						if (errMsg == null) {
							// With no body, the message falls back to the HTTP reason phrase.
							errMsg = connection.getResponseMessage();
						}
						if (in != null) {
							in.close();
						}
						in = null; // already closed
					}

					result = new RestError(_req, statusCode, errMsg);
					result.setHeaders(respHeaders);
					onFailed((RestError) result);

				} else { // network request OK.
					if (_req.getResponseClass() != null) {
						// An InputStream response hands the unread body to the caller. Clearing in
						// keeps the finally block from closing it.
						if (_req.getResponseClass().equals(InputStream.class)) {
							result = new RestResponse<InputStream>(_req, statusCode, in);
							in = null; // the stream is handed over with the response
						} else {
							T resp = (T) parseResponse(in, _req.getResponseClass());
							result = new RestResponse<T>(_req, statusCode, resp);
							in.close();
							in = null; // already closed
						}
					} else {
						// With no response class the body is never read, and the finally block
						// closes it.
						result = new RestResponse<T>(_req, statusCode, null);// no content
					}

					result.setHeaders(respHeaders);
					onSuccess(result);
				}

			} catch (Throwable e) {
				// Any throwable, such as a connect failure or a parse error, becomes a RestError
				// with status -1. It goes through onFailed, so it can trigger a retry, and it is
				// also returned to the caller.
				RestError resp = new RestError(_req, -1, e);
				e.printStackTrace();
				onFailed(resp);
				result = resp;
				return result;
			} finally {
				// make sure we close the conn/stream
				if (in != null) {
					try {
						in.close();
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					}
				}
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					}
				}
			}

			return result;
		}

		/**
		 * Pops callbacks one at a time, so each one is used up. The loop stops when no callback is
		 * left, when the request is canceled, or when a callback returns true. A null entry is
		 * skipped, and an exception thrown by a callback is printed before the loop moves on to
		 * the next one.
		 */
		private void onSuccess(RestResponse response) {
			while (!_req.getIsCanceled()) {
				if (_req.peekCallback() == null) {
					return;
				}

				try {
					NetworkCallback cb = _req.popCallback();
					if (cb == null) {
						continue;
					}
					boolean stopProcessing = cb.onNetFinished(response);
					if (stopProcessing) {
						break;
					}
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}

			}
		}

		/**
		 * While retries remain, every callback sees the error from last to first without being
		 * removed, so the callbacks stay for the next attempt; then the count drops and the
		 * runnable is scheduled again. With a count of 2: the first failure sets it to 1 and
		 * reschedules, the second sets it to 0 and reschedules, and the third takes the else
		 * branch. Results of rescheduled attempts reach only the callbacks.
		 */
		public void onFailed(RestError response) {
			if (_req.getIsCanceled()) {
				return;
			}

			if (_req.getRetriesCount() > 0) {
				if (_req.getCallbacks() == null)
					return;

				for (int i = _req.getCallbacks().size() - 1; i >= 0; i--) {
					boolean stop = ((NetworkCallback) _req.getCallbacks().get(i)).onNetError(response);
					if (stop) {
						break;
					}
				}

				// decrease retry count
				_req.setRetriesCount(_req.getRetriesCount() - 1);
				if (_req.getRetriesCount() >= 0) {
					if (!_req.getIsCanceled()) {
						getThreadPoolExecutor().schedule(this, _req.getRetryTimeout(), TimeUnit.MILLISECONDS);
					}
				}
			} else {
				if (_req.getCallbacks() == null) {
					return;
				}
				// The size is fixed before the loop, and each pass pops one callback, so the list
				// is drained from its front.
				for (int i = 0, cbSize = _req.getCallbacks().size(); i < cbSize; i++) {
					NetworkCallback cb = _req.popCallback();
					boolean stop = cb.onNetError(response);
					if (stop) {
						break;
					}
				}
			}
		}

		private HttpURLConnection openUrlConnection(RestRequest req) throws IOException {

			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(req.getBaseUrl());
			if (req.getResUrl() != null && req.getResUrl().length() > 0) {
				urlBuilder.append("/").append(req.getResUrl());
			}

			// append the params if not null
			StringBuilder paramsBuilder = new StringBuilder();
			if (req.getParams() != null) {
				String paramsSeparator = "";
				for (Map.Entry<String, String> entry : ((Map<String, String>) req.getParams()).entrySet()) {
					paramsBuilder.append(paramsSeparator);
					String key = entry.getKey();
					String value = entry.getValue();
					if (req.isUrlEncoded()) {
						// URLEncoder uses form encoding, so a space becomes "+". Keys and values
						// are encoded only when the request asks for it.
						key = URLEncoder.encode(key, "UTF-8");
						value = URLEncoder.encode(value, "UTF-8");
					}
					paramsBuilder.append(key).append("=").append(value);
					paramsSeparator = "&";
				}
			}

			// append params (if not null ) for GET
			URL url;
			// The method is compared case-sensitively, so only "GET" puts the params in the query
			// string.
			if (req.getHttpMethod().equals("GET") && paramsBuilder.length() > 0) {
				url = new URL(urlBuilder.append("?").append(paramsBuilder.toString()).toString());
			} else {
				url = new URL(urlBuilder.toString());
				if (req.getStringBody() == null && req.getBodyStream() == null && req.getJsonObjectBody() == null) {
					if (paramsBuilder.length() > 0) {
						req.setBody(paramsBuilder.toString());
					}
				}
			}

			if (_enableDebug) {
				getLogger().log(NetworkManager.class.getSimpleName(), url.toString());
			}

			HttpURLConnection result = (HttpURLConnection) url.openConnection();

			// The SSL context and hostname verifier are applied only to https URLs, where the
			// connection is an HttpsURLConnection.
			if (url.getProtocol().equals("https")) {
				if (req.getSSLContext() != null) { // set the ssl factory - cert for this connection
					((HttpsURLConnection) result).setSSLSocketFactory(req.getSSLContext().getSocketFactory());
				}
				if (req.getHostNameVerifier() != null) {
					((HttpsURLConnection) result).setHostnameVerifier(req.getHostNameVerifier());
				}
			}

			result.setRequestMethod(req.getHttpMethod());
			result.setInstanceFollowRedirects(req.shouldFollowRedirect());

			if (req.getHeaders() != null) {
				for (Map.Entry<String, String> entry : ((Map<String, String>) req.getHeaders()).entrySet()) {
					if (_enableDebug) {
						getLogger().log(NetworkManager.class.getSimpleName(), "Header " + entry.getKey() + ": " + entry.getValue());
					}
					result.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}

			int timeout = req.getRequestTimeoutMilis();
			// For example, a timeout of 0 becomes 15000 ms, applied separately to connecting and
			// to reading.
			if (timeout <= 0) {
				timeout = NETWORK_TIMEOUT_DEFAULT;
			}
			result.setReadTimeout(timeout);
			result.setConnectTimeout(timeout);
			result.setDoInput(true);

			// The method, headers and timeouts must be set before this call, because
			// HttpURLConnection rejects request properties once the body is written and the
			// connection is open.
			sendBody(req, result); // send any body

			// Reading the status here completes the round trip. If redirecting is allowed, the
			// request's own URL is replaced by the Location value with an empty resource path, and
			// the whole build runs again recursively. For a GET, the params are appended again to
			// the new URL.
			int statusCode = result.getResponseCode();
			if (shouldRedirect(statusCode) && req.shouldFollowRedirect() && req.allowUnsecuredRedirect()) {
				String newUrl = result.getHeaderField("Location");

				if (newUrl != null) {
					req.setBaseUrl(newUrl);
					req.setResUrl("");
					result = openUrlConnection(req);
				}
			}

			return result;
		}

		private void sendBody(RestRequest req, HttpURLConnection conn) throws IOException {
			// Body precedence is stream first, then string, then the JSON object turned into a
			// string by the parser.
			if (req.getBodyStream() != null) {
				//send the body from an stream
				sendBodyAsStream(conn, req.getBodyStream());
			} else {
				// send the body from the string representation
				String body = req.getStringBody();
				if (body == null) {// the body is an object that needs to get converted to string first
					if (req.getJsonObjectBody() != null) {
						// used the parser to correctly convert objects to JSON string
						body = getParser().toJson(req.getJsonObjectBody());
					}
				}
				if (body != null) {
					sendBodyAsString(conn, body);
				}
			}
		}

		private void sendBodyAsString(URLConnection conn, String body) throws IOException {
			conn.setDoOutput(true);
			// use GZIP stream if required
			OutputStream out = conn.getOutputStream();
			if (_req.isUseGzip()) {
				out = new GZIPOutputStream(out);
			}
			OutputStreamWriter wr = new OutputStreamWriter(out, "UTF-8");
			if (_enableDebug && _req.isDebuggable()) {
				getLogger().log(NetworkManager.class.getSimpleName(), body);
			}
			wr.write(body);
			wr.flush();
			// Closing the writer finishes the GZIP stream, which writes its trailer before the
			// output is closed.
			wr.close();
			out.close();
		}

		private void sendBodyAsStream(HttpURLConnection conn, InputStream body) throws IOException {
			String contentLenStr = _req.getHeader("Content-Length");
			// A fixed streaming length is set only without gzip, because the compressed size would
			// differ from the declared Content-Length. A value that fails to parse is printed, and
			// the connection keeps its default mode.
			if (contentLenStr != null && !contentLenStr.isEmpty() && !_req.isUseGzip()) {
				try {
					conn.setFixedLengthStreamingMode(Long.parseLong(contentLenStr)); // content length if compression is not set
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			conn.setDoOutput(true);
			// use GZIP compression
			OutputStream out = conn.getOutputStream();
			if (_req.isUseGzip()) {
				out = new GZIPOutputStream(out);
			}
			OutputStream bufferedOut = new BufferedOutputStream(out);

			// read from in - write to out
			InputStream in = new BufferedInputStream(body);
			// Bodies that report under 10 KB available are read fully into memory, logged, and
			// then replayed from a byte array.
			if (_enableDebug && _req.isDebuggable() && in.available() < 10 * 1024) { // don't print big files to log...
				byte[] data = inputStreamToBytearr(in); // read in memory and write to stream afterwards
				getLogger().log(NetworkManager.class.getSimpleName(), new String(data));
				in.close();
				in = new ByteArrayInputStream(data);
			}
			byte[] buffer = new byte[100 * 1024];
			int totalBytesRead = 0;
			int bytesRead = -1;
			// available() gives an estimate, not a guaranteed total, so the listener's total can
			// be smaller than the bytes actually sent.
			int streamSize = in.available();
			RequestProgressListener listener = _req.getProgressListener();
			while (true) {
				// The loop ends at the first read that returns 0 or less. The listener is called
				// after each chunk and once more at the end; a 250 KB stream gives calls at 100,
				// 200, 250 and again 250 KB.
				bytesRead = in.read(buffer);
				if (bytesRead > 0) {
					bufferedOut.write(buffer, 0, bytesRead);
					totalBytesRead += bytesRead;
					bufferedOut.flush();
				}

				if (listener != null) {
					listener.onProgress(totalBytesRead, streamSize);
				}

				if (bytesRead <= 0) {// done
					break;
				}
			}
			in.close();
			body.close();
			bufferedOut.flush();
			bufferedOut.close();
			out.close();
		}

		private boolean shouldUseGzip() {
			return _req.isUseGzip() && _req.getHeader("Content-Encoding") == null;
		}

		/**
		 * String and byte[] read the whole body; the String uses the platform default charset. Any
		 * other class is handed to the parser, and in debug mode the body is buffered whole first
		 * so it can be logged.
		 */
		private Object parseResponse(InputStream in, Class<? extends Object> clazz) throws IOException {
			Object result = null;

			if (clazz.equals(String.class)) {// return a String
				result = new String(inputStreamToBytearr(in));

				if (_enableDebug) {
					getLogger().log(NetworkManager.class.getSimpleName(), (String) result);
				}

			} else if (clazz.equals(byte[].class)) { // RETURN a byte array
				result = inputStreamToBytearr(in);
				if (_enableDebug) {
					getLogger().log(NetworkManager.class.getSimpleName(), new String((byte[]) result));
				}
			} else {// parse the response as a JSON
				if (_enableDebug) {
					byte[] respBody = inputStreamToBytearr(in);
					getLogger().log(NetworkManager.class.getSimpleName(), new String(respBody));// log the string version of response if debug is enabled
					String jsonBody = new String(respBody);
					result = getParser().fromJson(jsonBody, clazz);
				} else {
					Reader buff = new InputStreamReader(in);
					result = getParser().fromJson(buff, clazz);
					buff.close();// make sure we close the stream
				}
			}

			return result;
		}

	}

	/**
	 * Matches 301, 302, 307 and 308; 303 and 304 are not treated as redirects.
	 */
	private boolean shouldRedirect(int code) {
		// 301 = MOVED_PERMANENTLY 302 = MOVED_TEMP
		return (code >= HttpURLConnection.HTTP_MOVED_PERM && code <= HttpURLConnection.HTTP_MOVED_TEMP)
				// 307 = TEMPORARY_REDIRECT 308 = PERMANENT_REDIRECT
				|| (code >= 307 && code <= 308);
	}

	private final HashMap<Object, Object> _requestMap = new HashMap<>();

	private boolean _enableDebug = false;

	private NetworkManager() {
	}

	public void setEnableDebug(boolean value) {
		_enableDebug = value;
	}

	/**
	 * Created lazily with 8 threads the first time anything asks for it.
	 */
	private ScheduledExecutorService _executor;

	/**
	 * The previous executor is shut down, so it accepts no new tasks while its already submitted
	 * tasks still run.
	 */
	public void setExecutor(ScheduledExecutorService executor) {
		if (_executor != null) {
			_executor.shutdown();
		}
		_executor = executor;
	}

	/**
	 * After cleanUp the next call creates a fresh instance with the default logger, parser and
	 * debug flag.
	 */
	public static NetworkManager getInstance() {
		if (_instance == null) {
			_instance = new NetworkManager();
		}

		return _instance;
	}

	public <T> Future<RestResponse<T>> sendRequestAsync(RestRequest<T> req) {
		RestRequestRunnable<T> runnable = new RestRequestRunnable<T>(req);
		return getThreadPoolExecutor().submit(runnable);
	}

	/**
	 * Runs on the calling thread, which on Android must not be the main thread. Retries still go
	 * to the executor.
	 */
	public <T> RestResponse<T> sendRequestSync(RestRequest<T> req) {
		RestRequestRunnable<T> runnable = new RestRequestRunnable<T>(req);
		return runnable.call();
	}

	private ScheduledExecutorService getThreadPoolExecutor() {
		if (_executor == null) {
			_executor = Executors.newScheduledThreadPool(8);
		}
		return _executor;
	}

	/**
	 * shutdownNow interrupts running requests, and dropping the instance discards the logger,
	 * parser and debug settings.
	 */
	public static void cleanUp() {
		if (_instance != null) {
			if (_instance._executor != null) {
				_instance._executor.shutdownNow();
				_instance._executor = null;
			}
			_instance = null;
		}
	}

	/**
	 * Reads until read() returns 0 or less. A failed read is printed and thrown on, so the request
	 * ends as a RestError.
	 */
	private byte[] inputStreamToBytearr(InputStream in) throws IOException {
		byte[] result = null;
		try {
			byte[] data = new byte[5 * 1024];
			int bytesRead = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			do {
				bytesRead = in.read(data);
				if (bytesRead > 0) {
					out.write(data, 0, bytesRead);
				}
			} while (bytesRead > 0);

			result = out.toByteArray();
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			throw throwable;
		}
		return result;
	}

	// logger API
	public interface ILogger {
		void log(String debugTag, String debugText);
	}

	private ILogger _logger;

	public void setLogger(ILogger logger) {
		_logger = logger;
	}

	/**
	 * Falls back to a GsonParserAdapter; a parser set here is used by all later requests.
	 */
	public IParser getParser() {
		if (_parser == null) {
			_parser = new GsonParserAdapter();
		}
		return _parser;
	}

	public void setParser(IParser parser) {
		_parser = parser;
	}

	public ILogger getLogger() {
		if (_logger == null) {
			// Without a logger set, messages go to the Android log at info level.
			_logger = new ILogger() {
				@Override
				public void log(String debugTag, String debugText) {
					Log.i(debugTag, debugText);
				}
			};
		}
		return _logger;
	}

	/**
	 * Creates the 8-thread executor if none exists yet.
	 */
	public ScheduledExecutorService getExecutor() {
		return getThreadPoolExecutor();
	}

	/**
	 * generic interface for the parser API (input from json stream)
	 */
	public interface IParser {
		public <T> T fromJson(Reader reader, Class<T> clazz);

		public <T> T fromJson(String strValue, Class<T> clazz);

		public String toJson(Object obj);
	}

	private IParser _parser;
}
