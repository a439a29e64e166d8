/*
 * The JSON constructor sets code 1 and requires success, which must be present and readable as a
 * boolean, or it throws. It reads message, linkName and linkURL as empty strings when they are
 * missing. The int constructor builds the 0 and 2 failures, leaving success false and all three
 * strings null.
 */
package com.branerex.student.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web service's answer to a company-details request, with the response codes of
 * {@link LoginResponse}.
 */
public class CompanyDetailResponse {

    private int responseCode;
    private boolean success;
    private String message;
    private String linkName;
    private String linkURL;

    public CompanyDetailResponse(int responseCode) {
        this.responseCode = responseCode;
    }

    public CompanyDetailResponse(JSONObject aoJson) throws JSONException {
        this(1);
        success = aoJson.getBoolean("success");
        message = aoJson.optString("message");
        linkName = aoJson.optString("linkName");
        linkURL = aoJson.optString("linkURL");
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

    public String getLinkName() {
        return linkName;
    }

    public String getLinkURL() {
        return linkURL;
    }
}
