/*
 * Stores the answer text of the last login and of the last company-details call in the private
 * preferences file named student, one key each, so they can be read back after a restart. Each
 * getter returns null until its key has been written.
 */
package com.branerex.student.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last parsed login and company-details answers for the next start.
 */
public class SharedPreferenceManager {

    private static final String PREFERENCES = "student";
    private static final String LOGIN_RESPONSE = "login_response";
    private static final String COMPANY_DETAIL_RESPONSE = "company_detail_response";

    private final SharedPreferences moPreferences;

    public SharedPreferenceManager(Context aoContext) {
        moPreferences = aoContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getLoginResponse() {
        return moPreferences.getString(LOGIN_RESPONSE, null);
    }

    public void setLoginResponse(String asResponse) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // getter called right after sees the new text.
        moPreferences.edit().putString(LOGIN_RESPONSE, asResponse).apply();
    }

    public String getCompanyDetailResponse() {
        return moPreferences.getString(COMPANY_DETAIL_RESPONSE, null);
    }

    public void setCompanyDetailResponse(String asResponse) {
        moPreferences.edit().putString(COMPANY_DETAIL_RESPONSE, asResponse).apply();
    }
}
