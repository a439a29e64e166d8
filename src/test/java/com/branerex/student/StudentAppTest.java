/*
 * Robolectric tests of the splash, login, website, permission, notification-token and
 * crash-logging flows. Network cases use real HTTP, either to SchoolService loaded by reflection
 * or to a one-answer server from serve, both on the port of web_service_url. AsyncTask work runs
 * inline, so idling the main looper completes each request. Each test starts with no login or
 * company answer in AppGlobal and stops its server afterwards.
 */
package com.branerex.student;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.branerex.student.manager.SharedPreferenceManager;
import com.branerex.student.manager.UserSessionManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class StudentAppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from the URL the app posts to, so the servers here answer the app's own calls. A URL
     * without an explicit port would give -1.
     */
    private final int port = Uri.parse(app.getString(R.string.web_service_url)).getPort();
    private HttpServer server;

    @Before
    public void setUp() {
        // Runs AsyncTask background work on the calling thread, so web calls finish inside a
        // looper idle instead of on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppGlobal.setLoginResponse(null);
        AppGlobal.setCompanyDetailResponse(null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void startSchoolService() throws Exception {
        // Uses reflection because SchoolService is in the default package, which classes in named
        // packages cannot import. Its start reads school.properties relative to the working
        // directory.
        server = (HttpServer) Class.forName("SchoolService").getMethod("start", int.class).invoke(null, port);
    }

    /**
     * Answers every path with status 200 and the given body, to see how the app handles one fixed
     * answer.
     */
    private void serve(String asBody) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, asBody.length());
            exchange.getResponseBody().write(asBody.getBytes());
            exchange.close();
        });
        server.start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Object aoView) {
        return ((TextView) aoView).getText().toString();
    }

    /**
     * Advances looper time by 1.5 seconds, past which the splash tests expect the next screen to
     * have been started.
     */
    private static void waitSplash() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private static CharSequence error(Activity aoActivity, int aiField) {
        return ((TextView) aoActivity.findViewById(aiField)).getError();
    }

    /**
     * Idles first so a dialog posted by finished work is showing. It fails with a
     * NullPointerException if no dialog was ever shown.
     */
    private static String dialogMessage() {
        idle();
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
    }

    private static <T extends Activity> T launch(Class<T> aoClass, Intent aoIntent) {
        T loActivity = Robolectric.buildActivity(aoClass, aoIntent).setup().get();
        idle();
        return loActivity;
    }

    /**
     * Takes the next started intent off the queue, so repeated calls return later ones.
     */
    private static String next(Activity aoActivity) {
        Intent loIntent = shadowOf(aoActivity).getNextStartedActivity();
        return loIntent == null ? null : loIntent.getComponent().getClassName();
    }

    private static String websiteUrl(Activity aoOpener) {
        Activity loWebsite = launch(WebsiteActivity.class, shadowOf(aoOpener).getNextStartedActivity());
        return shadowOf((WebView) loWebsite.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * Idling after the click runs the whole login, web call included, before returning.
     */
    private static LoginActivity login(String asUser, String asPassword) {
        LoginActivity loActivity = launch(LoginActivity.class, null);
        ((TextView) loActivity.findViewById(R.id.etEmail)).setText(asUser);
        ((TextView) loActivity.findViewById(R.id.etPassword)).setText(asPassword);
        loActivity.findViewById(R.id.btnLogin).performClick();
        idle();
        return loActivity;
    }

    @Test
    public void loginMadeBeforeRestartIsRestoredAtStart() throws Exception {
        startSchoolService();
        login("student1", "maple42");
        String lsToken = AppGlobal.getLoginResponse().getAuthenticationToken();
        // Clearing the in-memory login and rerunning the application's onCreate checks that the
        // login is reloaded from preferences.
        AppGlobal.setLoginResponse(null);

        app.onCreate();

        assertEquals(lsToken, AppGlobal.getLoginResponse().getAuthenticationToken());
    }

    @Test
    public void splashWithNothingStoredFetchesCompanyAndOpensLogin() throws Exception {
        startSchoolService();

        // With nothing in AppGlobal the splash fetches company details at once. The stored text
        // must hold the linkName Timetable that the service answered.
        assertEquals(LoginActivity.class.getName(), next(launch(SplashActivity.class, null)));
        assertEquals("Timetable", AppGlobal.getCompanyDetailResponse().getLinkName());
        assertTrue(new SharedPreferenceManager(app).getCompanyDetailResponse().contains("Timetable"));
    }

    @Test
    public void splashOpensWebsiteForStoredLoginOrLoginForStoredCompanyAfterDelayUnlessBackIsPressed() {
        AppGlobal.setLoginResponse(new UserSessionManager().parseLoginResponse("{\"success\":true,\"authenticationToken\":\"t\"}"));
        SplashActivity loSplash = launch(SplashActivity.class, null);
        // Nothing is started before the delay ends. A stored login then opens the website; only
        // company details open the login screen.
        assertNull(next(loSplash));
        waitSplash();
        assertEquals(WebsiteActivity.class.getName(), next(loSplash));

        AppGlobal.setLoginResponse(null);
        AppGlobal.setCompanyDetailResponse(new UserSessionManager().parseCompanyDetailsResponse("{\"success\":true}"));
        loSplash = launch(SplashActivity.class, null);
        // Back during the delay cancels the move, so nothing is started even after the delay has
        // passed.
        loSplash.onBackPressed();
        waitSplash();
        assertNull(next(loSplash));
        loSplash = launch(SplashActivity.class, null);
        waitSplash();
        assertEquals(LoginActivity.class.getName(), next(loSplash));
    }

    @Test
    public void splashShowsRefusalUnreadableAnswerAndNoAnswer() throws Exception {
        // In turn: a parsed refusal shows the server's message, a non-JSON body the
        // invalid-company error, and no server at all the network error.
        serve("{\"success\":false,\"message\":\"School closed\"}");
        launch(SplashActivity.class, null);
        assertEquals("School closed", dialogMessage());
        stopServer();
        serve("<html>");
        launch(SplashActivity.class, null);
        assertEquals(app.getString(R.string.error_invalid_company_detail_response), dialogMessage());
        stopServer();

        launch(SplashActivity.class, null);

        assertEquals(app.getString(R.string.error_network), dialogMessage());
    }

    @Test
    public void emptyFieldsEachGetTheirErrorAndNothingIsSent() {
        LoginActivity loActivity = login("", "");

        assertEquals(app.getString(R.string.required_username), error(loActivity, R.id.etEmail));
        assertEquals(app.getString(R.string.required_password), error(loActivity, R.id.etPassword));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void acceptedLoginOpensWebsiteOnSignedInHomePage() throws Exception {
        startSchoolService();
        LoginActivity loActivity = login("student2", "cedar77");

        assertTrue(loActivity.isFinishing());
        // The token is compared unencoded. This holds because UUID tokens contain only hex digits
        // and hyphens, which Uri.encode leaves as they are.
        assertEquals(app.getString(R.string.website_home_url) + AppGlobal.getLoginResponse().getAuthenticationToken(),
                websiteUrl(loActivity));
    }

    @Test
    public void refusedLoginShowsServerMessageThenClearsBothFields() throws Exception {
        startSchoolService();
        LoginActivity loActivity = login("student1", "wrong");
        assertEquals("Invalid user name or password.", dialogMessage());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Pressing OK must empty both fields, and the joined text is empty only if each one is. A
        // refusal must also leave no login in AppGlobal.
        assertEquals("", text(loActivity.findViewById(R.id.etEmail)) + text(loActivity.findViewById(R.id.etPassword)));
        assertNull(AppGlobal.getLoginResponse());
    }

    @Test
    public void loginShowsUnreadableAnswerAndNoAnswer() throws Exception {
        // A plain-text body fails to parse (code 2) and shows the invalid-response error. With the
        // server stopped the call itself fails (code 0) and shows the network error.
        serve("Service Unavailable");
        login("student1", "maple42");
        assertEquals(app.getString(R.string.error_invalid_response), dialogMessage());
        stopServer();

        login("student1", "maple42");

        assertEquals(app.getString(R.string.error_network), dialogMessage());
    }

    @Test
    public void menuButtonOpensCompanyLink() {
        // A parsed company answer in AppGlobal is enough: the menu button takes its text from
        // linkName and opens linkURL.
        AppGlobal.setCompanyDetailResponse(new UserSessionManager().parseCompanyDetailsResponse(
                "{\"success\":true,\"linkName\":\"Library\",\"linkURL\":\"http://school.test/library\"}"));
        LoginActivity loActivity = launch(LoginActivity.class, null);
        assertEquals("Library", text(loActivity.findViewById(R.id.btnMenu)));

        loActivity.findViewById(R.id.btnMenu).performClick();

        assertEquals("http://school.test/library", websiteUrl(loActivity));
    }

    @Test
    public void forgotPasswordLinkOpensItsPage() {
        LoginActivity loActivity = launch(LoginActivity.class, null);

        loActivity.findViewById(R.id.tvForgetPassword).performClick();

        assertEquals(app.getString(R.string.website_forgot_password_url), websiteUrl(loActivity));
    }

    @Test
    public void deniedCameraLeadsToAudioWhosePermanentRefusalOpensSettings() {
        LoginActivity loActivity = launch(LoginActivity.class, null);
        // The first request has CAMERA at index 1. Results of -1 mean PERMISSION_DENIED, and
        // denying both must lead to a request with RECORD_AUDIO first.
        PermissionsRequest loRequest = shadowOf(loActivity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, loRequest.requestedPermissions[1]);

        loActivity.onRequestPermissionsResult(loRequest.requestCode, loRequest.requestedPermissions, new int[] {-1, -1});
        loRequest = shadowOf(loActivity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, loRequest.requestedPermissions[0]);
        loActivity.onRequestPermissionsResult(loRequest.requestCode, loRequest.requestedPermissions, new int[] {-1, -1});

        Intent loOpened;
        // Started intents without a component are skipped until one with a component appears. The
        // last one is expected to be the easypermissions settings holder.
        do {
            loOpened = shadowOf(loActivity).getNextStartedActivity();
        } while (loOpened.getComponent() == null);
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), loOpened.getComponent().getClassName());
    }

    @Test
    public void loginCarriesNotificationToken() throws Exception {
        startSchoolService();
        // System.out is captured during the login because SchoolService prints each call's form
        // fields, minus the password it removed.
        PrintStream loOut = System.out;
        ByteArrayOutputStream loServerLog = new ByteArrayOutputStream();
        System.setOut(new PrintStream(loServerLog, true));
        login("student1", "maple42");
        System.setOut(loOut);
        // The printed TreeMap shows each field as name=value, so the field reads
        // _strNotificationToken= followed by the token.
        assertTrue(loServerLog.toString().contains("_strNotificationToken=" + FirebaseMessaging.getInstance().getToken().getResult()));
    }

    @Test
    public void uncaughtExceptionIsLoggedThenHandedOn() {
        List<Throwable> loHandedOn = new ArrayList<>();
        // A recording handler is installed first, so the handler set by setExceptionLogger has it
        // to hand the crash on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> loHandedOn.add(throwable));
        ((AppGlobal) app).setExceptionLogger();
        RuntimeException loCrash = new RuntimeException("crash");

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), loCrash);

        assertEquals(List.of(loCrash), loHandedOn);
        // ShadowLog keeps the throwable passed to Log.e, so the logged entry must hold this very
        // crash object.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(loItem -> loItem.throwable == loCrash));
    }
}
