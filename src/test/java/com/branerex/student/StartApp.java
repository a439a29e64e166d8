/*
 * Walks the app's screens under Robolectric instead of checking them. Each activity is built from
 * the current intent, shown, its permission requests granted, and on LoginActivity a control may
 * be pressed. About three seconds of real and looper time then pass, any new dialog is shown, and
 * the walk moves on to the last activity started with a component. It stops when an activity
 * starts none.
 */
package com.branerex.student;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * The app's start, with Robolectric as its host; not a test. Launches the launcher activity and
 * follows each activity that the app starts, printing each screen and any dialog and saving it as
 * target/screen-N.png; allows each permission asked for. On the login screen it types -Duser and
 * -Dpassword and presses the login button, or the view whose id -Dclick names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private int screens;

    @Test
    public void start() throws Exception {
        // The view to press defaults to btnLogin only when -Duser is given. With neither property
        // set, nothing is pressed and the login screen is only shown.
        String click = System.getProperty("click", System.getProperty("user") == null ? null : "btnLogin");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        while (intent != null) {
            // Remembers the dialog seen before this activity, so a dialog left over from an
            // earlier screen is not shown again.
            Dialog before = ShadowDialog.getLatestDialog();
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            show(activity.getLocalClassName(), activity.getWindow().getDecorView());
            PermissionsRequest request, answered = null;
            // Answering one request may make the activity ask again, so the loop repeats until the
            // last request is the one already answered. The zero-filled result array means
            // PERMISSION_GRANTED for each permission.
            while ((request = shadowOf(activity).getLastRequestedPermission()) != answered) {
                System.out.println("   asks for " + Arrays.toString(request.requestedPermissions) + ": allowed");
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
                answered = request;
            }
            boolean pressed = activity instanceof LoginActivity && click != null;
            if (pressed) {
                ((TextView) activity.findViewById(R.id.etEmail)).setText(System.getProperty("user"));
                ((TextView) activity.findViewById(R.id.etPassword)).setText(System.getProperty("password"));
                System.out.println("   pressing " + click);
                activity.findViewById(activity.getResources().getIdentifier(click, "id", activity.getPackageName())).performClick();
            }
            // Thirty rounds of 100 ms sleep plus 100 ms looper time give background work real time
            // to finish, and give posted work about three simulated seconds.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // After a press the screen is shown again to capture field errors, unless the press
            // finished the activity.
            if (pressed && !activity.isFinishing()) {
                show(activity.getLocalClassName(), activity.getWindow().getDecorView());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != before && dialog.isShowing()) {
                show("Dialog", dialog.getWindow().getDecorView());
            }
            intent = null;
            // Intents without a component are skipped. Of the rest the last one wins, and if there
            // is none the walk ends.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                intent = started.getComponent() == null ? intent : started;
            }
        }
    }

    private void show(String name, View root) throws Exception {
        System.out.println("== " + name);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The counter is incremented before use, so files run screen-1.png, screen-2.png and on
        // across all activities and dialogs.
        String file = "target/screen-" + ++screens + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    private void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text view prints its hint instead, and any error set on it is printed too.
            // Other views print nothing except through their children.
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
            if (shown != null) {
                System.out.println("   " + view.getClass().getSimpleName() + ": " + shown
                        + (text.getError() == null ? "" : "  [error: " + text.getError() + "]"));
            }
        } else if (view instanceof WebView) {
            System.out.println("   WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
