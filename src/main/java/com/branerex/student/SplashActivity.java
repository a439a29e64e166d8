/*
 * Shows a splash screen and routes the user. A successful login response with a non-empty
 * authentication token in AppGlobal opens WebsiteActivity after SPLASH_TIME. A successful
 * company-detail response instead opens LoginActivity after the same delay. Otherwise
 * GetCompanyDetails fetches the details and opens LoginActivity itself on success. The Handler,
 * Runnable and task are kept in fields so onBackPressed can stop a pending navigation.
 */
package com.branerex.student;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.branerex.student.manager.UserSessionManager;
import com.branerex.student.model.CompanyDetailResponse;
import com.branerex.student.model.LoginResponse;
import com.branerex.student.util.Common;
import com.branerex.student.util.Log;
import com.branerex.student.util.WebService;

import org.apache.http.message.BasicNameValuePair;

public class SplashActivity extends AppCompatActivity {
	
	/**
	 * Delay in milliseconds passed to postDelayed, so a cached session still shows the splash for
	 * 1.5 seconds.
	 */
	private static final int SPLASH_TIME = 1500;
	Handler moHandler;
    Runnable moRunnable;
    GetCompanyDetails moGetCompanyDetails;

    private static final String TAG = "Splash";

	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams
                        .SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );
        
        showHome();
 
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
    private void showHome() {
        
    	moHandler = new Handler();
        // Becomes true as soon as a saved login or company-detail response lets the splash choose
        // a destination without the network.
        Boolean flgIsLoggedIn = false;

        LoginResponse loLoginResponse = AppGlobal.getLoginResponse();
        if(loLoginResponse != null){

            String lsAuthToken = loLoginResponse.getAuthenticationToken();
            // A success flag alone is not enough; a missing or empty authentication token sends
            // the flow on to the company-detail check.
            if(loLoginResponse.isSuccess() == true && lsAuthToken != null && !lsAuthToken.isEmpty()) {
                Log.i(TAG, "lsAuthToken present");

                flgIsLoggedIn = true;

                moRunnable = new Runnable() {
                    @Override
                    public void run() {
                        SplashActivity.this.finish();
                        SplashActivity.this.startActivity(new Intent(SplashActivity.this, WebsiteActivity.class));
                    }
                };
            }
        }
        Log.i(TAG, "flgIsLoggedIn: "+flgIsLoggedIn);

        if(flgIsLoggedIn == false) {

            // Login is checked first, so a saved login wins over saved company details and the
            // login screen is skipped.
            CompanyDetailResponse loCompanyDetailResponse = AppGlobal.getCompanyDetailResponse();
            if(loCompanyDetailResponse != null && loCompanyDetailResponse.isSuccess() == true){
                flgIsLoggedIn = true;

                moRunnable = new Runnable() {
                    @Override
                    public void run() {
                        SplashActivity.this.finish();
                        SplashActivity.this.startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    }
                };
            }

            if(flgIsLoggedIn == false){
                // With nothing cached, the network task decides the next screen and moRunnable
                // stays unset.
                moGetCompanyDetails = new GetCompanyDetails();
                moGetCompanyDetails.execute();
            }
        }

        // The navigation chosen above runs on the main thread after the delay; onBackPressed
        // removes it if the user leaves first.
        moHandler.postDelayed(moRunnable, SPLASH_TIME);
    }
    
    @Override
    public void onBackPressed() {
    	if(moHandler != null){
    		// Removing the pending Runnable keeps a splash that was left with Back from launching
    		// the next screen.
    		moHandler.removeCallbacks(moRunnable);
    	}
    	if(moGetCompanyDetails != null){
    		// Likewise a running company-details fetch is cancelled, so it opens no login screen.
    		moGetCompanyDetails.cancel(true);
    	}
    	super.onBackPressed();
    }

    public class GetCompanyDetails extends AsyncTask<String, String, CompanyDetailResponse> {

        protected void onPreExecute() {

        }

        @Override
        protected CompanyDetailResponse doInBackground(String... params) {
            WebService loWebService = new WebService();
            WebService.Request loCompanyDetailRequest = loWebService.new Request();

            // Only the company code is sent; it is the same fixed value LoginActivity uses.
            loCompanyDetailRequest.KeyValuePairs.add(new BasicNameValuePair("_strCompanyCode", "SCCOM2232"));

            return new UserSessionManager().getCompanyDetails(SplashActivity.this, loCompanyDetailRequest);
        }

        protected void onPostExecute(CompanyDetailResponse loResponse) {

            // Logs through android.util.Log directly rather than the app's Log wrapper.
            android.util.Log.i(TAG, "Login Response Code: "+loResponse.getResponseCode());

            // Code 1 with isSuccess caches the details and moves to the login screen. On failure
            // the message appears in a dialog that only dismisses, leaving the splash open. Codes
            // 2 and 0 show the invalid-response and network errors.
            if (loResponse.getResponseCode() == 1) {
                if(loResponse.isSuccess()) {
                    AppGlobal.setCompanyDetailResponse(loResponse);

                    SplashActivity.this.finish();
                    SplashActivity.this.startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                } else {
                    AlertDialog.Builder loBuilder = new AlertDialog.Builder(SplashActivity.this);
                    loBuilder.setMessage(loResponse.getMessage());
                    loBuilder.setCancelable(false);
                    loBuilder.setPositiveButton(getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    loBuilder.show();
                }

            } else if (loResponse.getResponseCode() == 2) {
                Common.showInvalidResponseError(SplashActivity.this, R.string.error_invalid_company_detail_response, false);

            } else if (loResponse.getResponseCode() == 0) {
                Common.showNetworkError(SplashActivity.this, false);
            }
        }
    }
}
