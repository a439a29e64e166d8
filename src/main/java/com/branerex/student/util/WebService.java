/*
 * Builds a URL-encoded form from the request's pairs, posts it to web_service_url with the method
 * name appended, and returns the whole body read as UTF-8. Any IOException, including the one
 * getInputStream throws for an HTTP error status, is logged and turned into null.
 * UserSessionManager treats that null as no answer.
 */
package com.branerex.student.util;

import android.content.Context;

import com.branerex.student.R;

import org.apache.http.NameValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts requests as forms to the school's web service at the setting {@code web_service_url}.
 */
public class WebService {

    /**
     * Being an inner class, a Request can only be created through a WebService instance, as in new
     * WebService().new Request().
     */
    public class Request {
        public List<NameValuePair> KeyValuePairs = new ArrayList<>();
    }

    /**
     * Returns what the service answered to the method, or null when it did not answer.
     */
    public String post(Context aoContext, String asMethod, Request aoRequest) {
        try {
            StringBuilder loForm = new StringBuilder();
            for (NameValuePair loPair : aoRequest.KeyValuePairs) {
                // Pairs are joined with & and each name and value is encoded. A null value is sent
                // as empty: name a with value null gives a=.
                loForm.append(loForm.length() == 0 ? "" : "&").append(URLEncoder.encode(loPair.getName(), "UTF-8"))
                        .append('=').append(loPair.getValue() == null ? "" : URLEncoder.encode(loPair.getValue(), "UTF-8"));
            }
            HttpURLConnection loConnection = (HttpURLConnection)
                    new URL(aoContext.getString(R.string.web_service_url) + asMethod).openConnection();
            loConnection.setDoOutput(true);
            loConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            loConnection.getOutputStream().write(loForm.toString().getBytes("UTF-8"));
            BufferedReader loReader = new BufferedReader(new InputStreamReader(loConnection.getInputStream(), "UTF-8"));
            StringBuilder loBody = new StringBuilder();
            for (String lsLine; (lsLine = loReader.readLine()) != null; ) {
                // Each line gets a newline appended, so the text always ends with one even when
                // the body did not.
                loBody.append(lsLine).append('\n');
            }
            loReader.close();
            return loBody.toString();
        } catch (IOException e) {
            Log.logException("WebService", e);
            return null;
        }
    }
}
