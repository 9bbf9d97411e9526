/*
 * Adapts Gson to NetworkManager's IParser: every call goes straight to one Gson instance with
 * default settings, shared by all calls.
 */
package com.ai.t.network;

import com.google.gson.Gson;

import java.io.Reader;

public class GsonParserAdapter implements NetworkManager.IParser {
	private final Gson _gson = new Gson();

	@Override
	public <T> T fromJson(Reader reader, Class<T> clazz) {
		return _gson.fromJson(reader, clazz);
	}

	@Override
	public <T> T fromJson(String strValue, Class<T> clazz) {
		return _gson.fromJson(strValue, clazz);
	}

	@Override
	public String toJson(Object obj) {
		return _gson.toJson(obj);
	}
}
