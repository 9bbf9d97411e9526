/*
 * Holds one request's settings, filled in through Builder, whose setters write straight into the
 * request and whose build() returns that same object, so builder calls made after build() still
 * change it. Several answers are fixed here: never canceled, parameters URL-encoded, redirects
 * followed but not unsecured ones, no gzip, debuggable, and no progress listener.
 */
package com.ai.t.network;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * One HTTP request for NetworkManager: where it goes, what it sends, how its response is parsed and
 * the callbacks that receive it. Callbacks form a queue: NetworkManager pops them in the order they
 * were added.
 */
public class RestRequest<T> {
	private final Class<T> _responseClass;
	/**
	 * Guarded by this object's lock in the four callback methods; peekFirst and pollFirst return
	 * null once the queue is empty.
	 */
	private final LinkedList<NetworkCallback<T>> _callbacks = new LinkedList<>();
	/**
	 * Names are matched exactly as given; adding a name again replaces its earlier value.
	 */
	private final Map<String, String> _headers = new HashMap<>();
	/**
	 * Keeps parameters in the order added; adding a name again replaces its value but keeps its
	 * first position.
	 */
	private final Map<String, String> _params = new LinkedHashMap<>();
	private String _baseUrl;
	private String _resUrl;
	/**
	 * Stays GET unless the builder sets another method; the value is not checked here.
	 */
	private String _httpMethod = "GET";
	private String _stringBody;
	/**
	 * Reachable only as a stream through getBodyStream; there is no getter for the array itself.
	 */
	private byte[] _rawBody;
	private Object _jsonObjectBody;
	private int _requestTimeoutMilis;
	private int _retriesCount;
	private SSLContext _sslContext;
	private HostnameVerifier _hostNameVerifier;

	/**
	 * Private, so requests are made only through createRequestBuilder.
	 */
	private RestRequest(Class<T> responseClass) {
		_responseClass = responseClass;
	}

	public static <T> Builder<T> createRequestBuilder(Class<T> responseClass) {
		return new Builder<T>(new RestRequest<T>(responseClass));
	}

	/**
	 * Always false: nothing here marks a request canceled.
	 */
	public boolean getIsCanceled() {
		return false;
	}

	public Class<T> getResponseClass() {
		return _responseClass;
	}

	public synchronized NetworkCallback<T> peekCallback() {
		return _callbacks.peekFirst();
	}

	public synchronized NetworkCallback<T> popCallback() {
		// Removes and returns the head of the queue, or null when no callbacks are left.
		return _callbacks.pollFirst();
	}

	/**
	 * Hands out the queue itself rather than a copy; the lock covers only this return, not later
	 * use of the list.
	 */
	public synchronized List<NetworkCallback<T>> getCallbacks() {
		return _callbacks;
	}

	public synchronized void addCallback(NetworkCallback<T> callback) {
		_callbacks.add(callback);
	}

	public int getRetriesCount() {
		return _retriesCount;
	}

	public void setRetriesCount(int retriesCount) {
		_retriesCount = retriesCount;
	}

	/** Milliseconds before a failed request with retries left is sent again. */
	public long getRetryTimeout() {
		return 1000;
	}

	public String getBaseUrl() {
		return _baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		_baseUrl = baseUrl;
	}

	public String getResUrl() {
		return _resUrl;
	}

	public void setResUrl(String resUrl) {
		_resUrl = resUrl;
	}

	/**
	 * Returns the live map, so edits through it change the request.
	 */
	public Map<String, String> getParams() {
		return _params;
	}

	public boolean isUrlEncoded() {
		return true;
	}

	public String getHttpMethod() {
		return _httpMethod;
	}

	public String getStringBody() {
		return _stringBody;
	}

	public void setBody(String body) {
		_stringBody = body;
	}

	/** A fresh stream over the raw body on each call, so a resent request sends it whole again. */
	public InputStream getBodyStream() {
		return _rawBody != null ? new ByteArrayInputStream(_rawBody) : null;
	}

	public Object getJsonObjectBody() {
		return _jsonObjectBody;
	}

	public SSLContext getSSLContext() {
		return _sslContext;
	}

	public void setSslContext(SSLContext sslContext) {
		_sslContext = sslContext;
	}

	public HostnameVerifier getHostNameVerifier() {
		return _hostNameVerifier;
	}

	public void setHostNameVerifier(HostnameVerifier hostNameVerifier) {
		_hostNameVerifier = hostNameVerifier;
	}

	public boolean shouldFollowRedirect() {
		return true;
	}

	public boolean allowUnsecuredRedirect() {
		return false;
	}

	public Map<String, String> getHeaders() {
		return _headers;
	}

	public String getHeader(String name) {
		return _headers.get(name);
	}

	public void addHeader(String name, String value) {
		_headers.put(name, value);
	}

	/** Zero or less means NetworkManager's default. */
	public int getRequestTimeoutMilis() {
		return _requestTimeoutMilis;
	}

	public void setRequestTimeoutMilis(int requestTimeoutMilis) {
		_requestTimeoutMilis = requestTimeoutMilis;
	}

	public boolean isUseGzip() {
		return false;
	}

	public boolean isDebuggable() {
		return true;
	}

	public RequestProgressListener getProgressListener() {
		return null;
	}

	public static class Builder<T> {
		private final RestRequest<T> _req;

		private Builder(RestRequest<T> req) {
			_req = req;
		}

		/**
		 * Builder setters write the request's fields directly with no checks; null values are
		 * stored as given.
		 */
		public Builder<T> setBaseUrl(String baseUrl) {
			_req._baseUrl = baseUrl;
			return this;
		}

		public Builder<T> setHttpMethod(String httpMethod) {
			_req._httpMethod = httpMethod;
			return this;
		}

		public Builder<T> setResUrl(String resUrl) {
			_req._resUrl = resUrl;
			return this;
		}

		public Builder<T> addHeader(String name, String value) {
			_req._headers.put(name, value);
			return this;
		}

		/** An object or a list, turned into JSON by NetworkManager's parser when sent. */
		public Builder<T> setJsonObjectBody(Object body) {
			_req._jsonObjectBody = body;
			return this;
		}

		public Builder<T> addParam(String name, String value) {
			_req._params.put(name, value);
			return this;
		}

		public Builder<T> setRequestTimeoutMilis(int requestTimeoutMilis) {
			_req._requestTimeoutMilis = requestTimeoutMilis;
			return this;
		}

		public Builder<T> setRawBody(byte[] body) {
			_req._rawBody = body;
			return this;
		}

		/**
		 * Returns the builder's own request, so building twice gives the same object.
		 */
		public RestRequest<T> build() {
			return _req;
		}
	}
}
