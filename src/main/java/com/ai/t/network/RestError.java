package com.ai.t.network;

/**
 * A failed request: the server's error status with its body (or status message), or -1 with the
 * throwable that stopped the request.
 */
public class RestError extends RestResponse<Object> {
	public RestError(RestRequest req, int statusCode, String message) {
		super(req, statusCode, message);
	}

	public RestError(RestRequest req, int statusCode, Throwable error) {
		super(req, statusCode, error);
	}
}
