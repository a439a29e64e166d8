package com.branerex.student;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a page of the school's website: the menu link's URL, the forgot-password page, or, with
 * no action, the signed-in home page for the stored login.
 */
public class WebsiteActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);

        String lsAction = getIntent().getAction();
        String lsUrl;
        // The constant is compared first, so an intent with no action (null) falls through to the
        // home page.
        if (getString(R.string.action_menu_item).equals(lsAction)) {
            lsUrl = getIntent().getStringExtra("URL");
        } else if (getString(R.string.action_forgot_password).equals(lsAction)) {
            lsUrl = getString(R.string.website_forgot_password_url);
        } else {
            // The token is percent-encoded and appended as it is, so the home URL setting must end
            // where the token goes. For example, "a b" becomes "a%20b".
            lsUrl = getString(R.string.website_home_url)
                    + Uri.encode(AppGlobal.getLoginResponse().getAuthenticationToken());
        }
        ((WebView) findViewById(R.id.webView)).loadUrl(lsUrl);
    }
}
