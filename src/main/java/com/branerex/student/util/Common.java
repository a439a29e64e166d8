/*
 * Static helpers for activities: a device identifier and modal error dialogs. getDeviceIMEI tries
 * the telephony IMEI and falls back to Settings.Secure.ANDROID_ID when reading it throws
 * SecurityException or gives null. Both public error methods end in one shared dialog builder.
 */
package com.branerex.student.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import com.branerex.student.R;

public class Common {

    private static final String TAG = "Common";

    /**
     * Returns the IMEI where the app may read it, else the device's Android id.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceIMEI(Context aoContext) {
        // getDeviceId throws SecurityException without the phone-state permission and returns null
        // where no IMEI is available, so both cases reach the Android id below.
        try {
            String lsImei = ((TelephonyManager) aoContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (lsImei != null) {
                return lsImei;
            }
        } catch (SecurityException e) {
            Log.i(TAG, "IMEI not readable, using the Android id");
        }
        return Settings.Secure.getString(aoContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void showNetworkError(Activity aoActivity, boolean abFinish) {
        showError(aoActivity, R.string.error_network, abFinish);
    }

    public static void showInvalidResponseError(Activity aoActivity, int aiMessage, boolean abFinish) {
        showError(aoActivity, aiMessage, abFinish);
    }

    /**
     * Shows the message with an OK button, which also finishes the activity when asked to.
     */
    private static void showError(Activity aoActivity, int aiMessage, boolean abFinish) {
        // Not cancelable, so back or a tap outside cannot close the dialog. Only OK closes it,
        // which means the finish step cannot be skipped when abFinish is true.
        new AlertDialog.Builder(aoActivity)
                .setMessage(aiMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok_button, (dialog, which) -> {
                    dialog.dismiss();
                    if (abFinish) {
                        aoActivity.finish();
                    }
                })
                .show();
    }
}
