/*
 * Gson-serialized registration body that sends the given client token as clientId, with fixed
 * values for type, platform and environment set in the constructor.
 */
package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

public class ClientRegistration {
    public ClientRegistration(String clientToken) {
        this.clientId = clientToken;
        this.type = "client";
        this.platform = "android";
        this.env = "prod";
    }

    @SerializedName("clientId")
    private String clientId;

    @SerializedName("type")
    private String type;

    @SerializedName("platform")
    private String platform;

    @SerializedName("env")
    private String env;
}
