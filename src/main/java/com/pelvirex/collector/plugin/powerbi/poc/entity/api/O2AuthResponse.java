/*
 * Holds the access token read from the access_token field of an authentication response.
 */
package com.pelvirex.collector.plugin.powerbi.poc.entity.api;

import com.google.gson.annotations.SerializedName;

public class O2AuthResponse {

    @SerializedName("access_token")
    private String accessToken;

    public O2AuthResponse() {
    }

    public String getAccessToken() {
        return accessToken;
    }

}
