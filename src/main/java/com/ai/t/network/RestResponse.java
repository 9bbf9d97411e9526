package com.ai.t.network;

import java.util.Map;

/** The status and parsed body of a finished request, with the request it answers. */
public class RestResponse<T> {
	private final RestRequest _req;
	private final int _statusCode;
	private final T _responseObj;
	private Map<String, String> _headers;

	public RestResponse(RestRequest req, int statusCode, T responseObj) {
		_req = req;
		_statusCode = statusCode;
		_responseObj = responseObj;
	}

	public T getResponseObj() {
		return _responseObj;
	}

	public void setHeaders(Map<String, String> headers) {
		_headers = headers;
	}

	public int getStatusCode() {
		return _statusCode;
	}

	public RestRequest getReq() {
		return _req;
	}
}
