/*
 * The JSON constructor sets code 1, requires success and reads message and authenticationToken as
 * empty strings when they are absent, so a parsed refusal keeps code 1 with success false. The int
 * constructor builds the 0 and 2 failures, whose token stays null.
 */
package com.branerex.student.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web service's answer to a login. Response code: 0 no answer, 1 answered and parsed,
 * 2 answered but unreadable.
 */
public class LoginResponse {

    private int responseCode;
    private boolean success;
    private String message;
    private String authenticationToken;

    public LoginResponse(int responseCode) {
        this.responseCode = responseCode;
    }

    public LoginResponse(JSONObject aoJson) throws JSONException {
        this(1);
        success = aoJson.getBoolean("success");
        message = aoJson.optString("message");
        authenticationToken = aoJson.optString("authenticationToken");
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }
}
