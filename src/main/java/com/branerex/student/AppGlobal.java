/*
 * Holds process-wide state for the app. On start it stores the application context, installs an
 * uncaught-exception handler and initialises Firebase. It then restores the saved login and
 * company-detail responses from shared preferences into static fields. Screens read those fields
 * through the static getters to pick where to go, and replace them through the setters after a
 * successful server call.
 */
package com.branerex.student;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.branerex.student.manager.SharedPreferenceManager;
import com.branerex.student.manager.UserSessionManager;
import com.branerex.student.model.CompanyDetailResponse;
import com.branerex.student.model.LoginResponse;
import com.branerex.student.util.AppUncaughtExceptionHandler;
import com.branerex.student.util.Log;

public class AppGlobal extends Application {
	
	/**
	 * Set in onCreate, so it is null until the Application has been created; getContext returns it
	 * for code that has no Context of its own.
	 */
	public static Context moContext;
	public static final String TAG = "AppGlobal";

	private static LoginResponse loginResponse;
	private static CompanyDetailResponse companyDetailResponse;
	
	public void onCreate() {
		super.onCreate();
		moContext = getApplicationContext();

        Log.i(TAG, "Application started.");
        this.setExceptionLogger();	

        FirebaseApp.initializeApp(this.getContext());

		//On App start login response shall be null
		//If it is not null then the user session is maintained.
		//Else user needs to login again
		String lsLoginResponse = new SharedPreferenceManager(AppGlobal.this).getLoginResponse();
		// A null or empty stored string leaves loginResponse null, which SplashActivity treats as
		// not logged in.
		if(lsLoginResponse != null && lsLoginResponse.length() > 0){
			LoginResponse loResponse = new UserSessionManager().parseLoginResponse(lsLoginResponse);
			setLoginResponse(loResponse);
		}

        //On App start company details will be null
        //If it is not null then the user session is maintained.
        String lsCompanyDetailResponse = new SharedPreferenceManager(AppGlobal.this).getCompanyDetailResponse();
        if(lsCompanyDetailResponse != null && lsCompanyDetailResponse.length() > 0){
            CompanyDetailResponse loResponse = new UserSessionManager().parseCompanyDetailsResponse(lsCompanyDetailResponse);
            setCompanyDetailResponse(loResponse);
        }
	}
	
	public static Context getContext() {
		return moContext;
	}

    /**
     * Replaces the default handler for the whole process, so any thread without its own handler
     * reports uncaught exceptions to AppUncaughtExceptionHandler.
     */
    public void setExceptionLogger() {
        Thread.setDefaultUncaughtExceptionHandler(new AppUncaughtExceptionHandler());
    }

	public static LoginResponse getLoginResponse() {
		return loginResponse;
	}

	public static void setLoginResponse(LoginResponse loginResponse) {
		AppGlobal.loginResponse = loginResponse;
	}

    public static CompanyDetailResponse getCompanyDetailResponse() {
        return companyDetailResponse;
    }

    public static void setCompanyDetailResponse(CompanyDetailResponse companyDetailResponse) {
        AppGlobal.companyDetailResponse = companyDetailResponse;
    }
}
