/*
 * Shows the sign-in screen. It asks for camera and storage permissions and then audio, and fetches
 * the FCM token in the background. The login button validates the two fields and runs LoginAsync,
 * which sends company code, credentials, device ID, device type and the token through
 * UserSessionManager.doLogin. On success it stores the response in AppGlobal and replaces this
 * screen with WebsiteActivity; otherwise it shows the server message or an error dialog. When
 * AppGlobal holds a successful company-detail response, an extra menu button opens its link in
 * WebsiteActivity.
 */
package com.branerex.student;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.branerex.student.manager.UserSessionManager;
import com.branerex.student.model.CompanyDetailResponse;
import com.branerex.student.model.LoginResponse;
import com.branerex.student.util.Common;
import com.branerex.student.util.Log;
import com.branerex.student.util.WebService;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class LoginActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

	private EditText moEtEmail, moEtPassword;
	private String msNotificationToken;

    private static final String TAG = "LoginActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

        // FLAG_SECURE blocks screenshots and showing the window on non-secure displays, keeping
        // typed credentials off captures.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Keeps the keyboard hidden until a field is tapped, and pans the layout rather than
        // resizing it.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );

		initializeComponents();

		FirebaseApp.initializeApp(this);

        // Starts the permission chain; the outcome continues in onPermissionsGranted or
        // onPermissionsDenied.
        checkStorageCameraPermission();
	}

    private static final int RC_CAMERA_STORAGE = 102;
    private static final int RC_AUDIO = 105;

    @AfterPermissionGranted(RC_AUDIO)
    private void checkAudioPermission() {
        String[] perms = {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.request_read_write_permission),
                    RC_AUDIO, perms);
        }
    }

    /**
     * Requested first, from onCreate. When the user answers, either callback below moves on to the
     * audio request, so audio is asked for whether or not this request is granted. EasyPermissions
     * re-invokes annotated methods once all their permissions are granted, and hasPermissions is
     * then true.
     */
    @AfterPermissionGranted(RC_CAMERA_STORAGE)
    private void checkStorageCameraPermission() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.request_read_write_permission),
                    RC_CAMERA_STORAGE, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.i(TAG, "onPermissionsGranted");

        if(requestCode == RC_CAMERA_STORAGE){
            checkAudioPermission();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.i(TAG, "onPermissionsDenied");

        // The camera/storage request leads on to audio even when denied; only a permanent denial
        // of a later request opens the system app-settings screen.
        if(requestCode == RC_CAMERA_STORAGE){
            checkAudioPermission();
        } else if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {

            new AppSettingsDialog.Builder(this)
                    .build()
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The super call comes first, then EasyPermissions takes the result and dispatches to the
        // granted/denied callbacks and any @AfterPermissionGranted method.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry is checked, so granting the first requested permission triggers
        // Common.getDeviceIMEI, whose return value is not used here.
        if(grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Common.getDeviceIMEI(this);
        }
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

    public void initializeComponents(){
		moEtEmail = findViewById(R.id.etEmail);
		moEtPassword = findViewById(R.id.etPassword);

        // The menu button is set up only when app start or the splash screen left a successful
        // company-detail response; otherwise it keeps its layout defaults.
        CompanyDetailResponse loCompanyDetailResponse =  AppGlobal.getCompanyDetailResponse();
        if(loCompanyDetailResponse != null && loCompanyDetailResponse.isSuccess()){
            Button btnMenu = findViewById(R.id.btnMenu);
            btnMenu.setText(loCompanyDetailResponse.getLinkName());
            btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The login screen is finished before WebsiteActivity starts, so Back from
                    // that page does not return here.
                    LoginActivity.this.finish();
                    Intent in1 = new Intent(LoginActivity.this, WebsiteActivity.class);
                    in1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    in1.setAction(getString(R.string.action_menu_item));
                    in1.putExtra("URL", loCompanyDetailResponse.getLinkURL());
                    LoginActivity.this.startActivity(in1);
                }
            });
        }

		//Get FCM Token
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						// The token arrives asynchronously; until this succeeds
						// msNotificationToken stays null, and a login started before then sends
						// that null value.
						if (!task.isSuccessful()) {
							Log.i(TAG, "Fetching FCM registration token failed");
                            Log.logException(TAG, task.getException());
							return;
						}

						// Get new FCM registration token
						msNotificationToken = task.getResult();

						Log.i(TAG, "Notification Token received");
					}
				});
	}
	
	/*
	 * Validates user inputs
	 * 
	 * */	
	public boolean validateLogin() {

		// Both fields are checked without returning early, so an empty email and an empty password
		// are flagged together.
		boolean flgIsValid = true;

		if(moEtEmail.getText().length() == 0) {
			moEtEmail.setError(getString(R.string.required_username));
			flgIsValid = false;
		}
		if(moEtPassword.getText().length() == 0) {
			moEtPassword.setError(getString(R.string.required_password));
			flgIsValid = false;
		}
		return flgIsValid;
	}	
	
	/*
	 * 
	 * Login button click listener
	 * 
	 * */	
	public void btnLogin_Click(View v) {
		
	   if (validateLogin()) {
		   new LoginAsync().execute();
		}		
	}

	/*
	 * 
	 * Forgot Password button click listener
	 * 
	 * */	
	public void tvForgetPassword_Click(View v) {
		Intent in1 = new Intent(LoginActivity.this, WebsiteActivity.class);
		in1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		in1.setAction(getString(R.string.action_forgot_password));
		startActivity(in1);
	}

	public class LoginAsync extends AsyncTask<String, String, LoginResponse>{

		/**
		 * The dialog is created with the task instance, and AsyncTask allows one execute per
		 * instance, so each login click builds a new LoginAsync.
		 */
		ProgressDialog moProgress = new ProgressDialog(LoginActivity.this);
		String msEmail, msPassword;
		
		protected void onPreExecute() {

			// The fields are read here on the UI thread because doInBackground runs on a worker
			// thread that must not touch views; both values are trimmed.
			msEmail =  moEtEmail.getText().toString().trim();
			msPassword =  moEtPassword.getText().toString().trim();

            moProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            moProgress.setMessage(getString(R.string.loading_login));
            moProgress.setCancelable(false);
            moProgress.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel(true) interrupts the request thread, and a cancelled
                            // AsyncTask skips onPostExecute, so no navigation or error dialog
                            // follows.
                            LoginAsync.this.cancel(true);
                        }
                    });
            moProgress.show();
		}
		
		@Override
		protected LoginResponse doInBackground(String... params) {
			WebService loLoginService = new WebService();
			WebService.Request loLoginRequest = loLoginService.new Request();

			// The company code is fixed here and is the same value SplashActivity sends;
			// _intDeviceType is always 1.
			loLoginRequest.KeyValuePairs.add(new BasicNameValuePair("_strCompanyCode", "SCCOM2232"));
			loLoginRequest.KeyValuePairs.add(new BasicNameValuePair("_strUserName", msEmail));
			loLoginRequest.KeyValuePairs.add(new BasicNameValuePair("_strPassword", msPassword));
			loLoginRequest.KeyValuePairs.add(new BasicNameValuePair("_strDeviceID", Common.getDeviceIMEI(LoginActivity.this)));
			loLoginRequest.KeyValuePairs.add(new BasicNameValuePair("_intDeviceType", String.valueOf(1)));
			loLoginRequest.KeyValuePairs.add(new BasicNameValuePair("_strNotificationToken", msNotificationToken));

			// doLogin makes the network call on this worker thread; the response code it sets
			// drives onPostExecute.
			return new UserSessionManager().doLogin(LoginActivity.this, loLoginRequest);
		}

		protected void onPostExecute(LoginResponse loResponse) {
			moProgress.dismiss();
			Log.i(TAG, "Login Response Code: "+loResponse.getResponseCode());

			// Code 1 leads to the isSuccess check, which separates a valid login from a rejection.
			// Code 2 shows the invalid-response error and code 0 the network error. Any other code
			// only dismisses the spinner.
			if (loResponse.getResponseCode() == 1) {
				if(loResponse.isSuccess()) {
                    // Stored before WebsiteActivity starts, so the next screen can read it from
                    // AppGlobal.
                    AppGlobal.setLoginResponse(loResponse);

					LoginActivity.this.finish();
					Intent in1 = new Intent(LoginActivity.this, WebsiteActivity.class);
					startActivity(in1);
				} else {
					AlertDialog.Builder loBuilder = new AlertDialog.Builder(LoginActivity.this);
					loBuilder.setMessage(loResponse.getMessage());
					loBuilder.setCancelable(false);
					loBuilder.setPositiveButton(getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both fields are cleared on OK, so the user re-enters credentials
							// from scratch.
							moEtEmail.setText("");
							moEtPassword.setText("");
							dialog.dismiss();
						}
					});
					loBuilder.show();
				}
				
			} else if (loResponse.getResponseCode() == 2) {
				Common.showInvalidResponseError(LoginActivity.this, R.string.error_invalid_response, false);
				
			} else if (loResponse.getResponseCode() == 0) {
				Common.showNetworkError(LoginActivity.this, false);
			}
		}
	}
}
