/*
 * Holds the pairing code a device returns; Gson maps the field to the JSON key "code".
 */
package com.cyteria.home.companion.pairing.esp;

import com.google.gson.annotations.SerializedName;

public class PairCodeResult {
	@SerializedName("code")
	private String code;

	public PairCodeResult(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
