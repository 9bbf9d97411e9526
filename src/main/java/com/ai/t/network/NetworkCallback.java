package com.ai.t.network;

/** Each method returns true to stop the request's remaining callbacks from being told. */
public interface NetworkCallback<T> {
	boolean onNetFinished(RestResponse<T> response);

	boolean onNetError(RestError error);
}
