/*
 * Sends the GetCompanyDetails and Login calls through WebService and turns each answer text into a
 * response object. Only when the text parsed (code 1) is it saved with SharedPreferenceManager. No
 * answer (code 0) and an unreadable one (code 2) are not saved, so a failed call leaves the last
 * good text in place. The parse methods also work alone on any text, with the same rules.
 */
package com.branerex.student.manager;

import android.content.Context;

import com.branerex.student.model.CompanyDetailResponse;
import com.branerex.student.model.LoginResponse;
import com.branerex.student.util.Log;
import com.branerex.student.util.WebService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the school's web service, parses its answers and stores each parsed one for the next start.
 */
public class UserSessionManager {

    private static final String TAG = "UserSessionManager";

    public CompanyDetailResponse getCompanyDetails(Context aoContext, WebService.Request aoRequest) {
        String lsResponse = new WebService().post(aoContext, "GetCompanyDetails", aoRequest);
        // Null means WebService got no answer. A refusal that parses still has code 1 with success
        // false, so it is stored too.
        CompanyDetailResponse loResponse = lsResponse == null ? new CompanyDetailResponse(0) : parseCompanyDetailsResponse(lsResponse);
        if (loResponse.getResponseCode() == 1) {
            new SharedPreferenceManager(aoContext).setCompanyDetailResponse(lsResponse);
        }
        return loResponse;
    }

    public LoginResponse doLogin(Context aoContext, WebService.Request aoRequest) {
        String lsResponse = new WebService().post(aoContext, "Login", aoRequest);
        LoginResponse loResponse = lsResponse == null ? new LoginResponse(0) : parseLoginResponse(lsResponse);
        if (loResponse.getResponseCode() == 1) {
            new SharedPreferenceManager(aoContext).setLoginResponse(lsResponse);
        }
        return loResponse;
    }

    public CompanyDetailResponse parseCompanyDetailsResponse(String asResponse) {
        try {
            return new CompanyDetailResponse(new JSONObject(asResponse));
        } catch (JSONException e) {
            Log.logException(TAG, e);
            return new CompanyDetailResponse(2);
        }
    }

    public LoginResponse parseLoginResponse(String asResponse) {
        try {
            return new LoginResponse(new JSONObject(asResponse));
        } catch (JSONException e) {
            Log.logException(TAG, e);
            return new LoginResponse(2);
        }
    }
}
