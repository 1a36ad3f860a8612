/*
 * Runs MainActivity under Robolectric against a TestServer, whose answers are set per path and
 * whose requests are recorded as strings. As the assertions show, each record holds the method,
 * path, Authorization value and body. Helpers find views by their first text and turn the main
 * looper until background results arrive. The tests cover sign-in success, refusal and network
 * failure, task filtering, an expired session, sign-out, the test alert, language switching and
 * license thumbnails.
 */
package com.cylenex.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("runner", Context.MODE_PRIVATE);
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Of these three tasks, only the first passes the lobby filter: the second is claimed and the
     * third is Closed. The lobby therefore shows exactly one line, with its pickup cut to date and
     * HH:mm and 120 packages.
     */
    private static final String TASKS = "{\"tasks\": [{\"id\": \"a\", \"warehouse\": \"North\", \"status\": \"Filling\", \"pickup\": \"2026-12-19T08:30:00\", \"packages\": 120},"
            + "{\"id\": \"b\", \"warehouse\": \"North\", \"status\": \"Filling\", \"claimed\": true}, {\"id\": \"c\", \"warehouse\": \"South\", \"status\": \"Closed\"}]}";
    private TestServer server;

    /**
     * Each test gets its own server, which is closed again in tearDown.
     */
    @Before public void setUp() throws Exception { server = new TestServer(); }

    @After public void tearDown() { server.close(); }

    /** Every text on the screen, in order: labels, buttons, the hints of fields. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // EditText is tested first because it is also a TextView. A field contributes its hint,
        // and a missing hint becomes "null".
        if (view instanceof EditText) texts.add(String.valueOf(((EditText) view).getHint()));
        else if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        // Depth first, with a parent before its children, which matches on-screen order for these
        // vertical layouts.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    static View find(View view, String text) {
        // Buttons are TextViews too. The first match in depth-first order is returned.
        if (view instanceof TextView && text.equals(texts(view).get(0))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static View find(Activity activity, String text) { return find(activity.getWindow().getDecorView(), text); }

    /** Turns the main looper until the condition holds, as results come back from the network thread. */
    private static void settle(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s, and the assertion then fails if the condition still does not hold.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private MainActivity launch() {
        // setup brings the activity to resumed, so onCreate has already drawn either sign-in or
        // the lobby.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /**
     * The lookups use English hints and labels, so the helper relies on English being the resolved
     * language.
     */
    private void signIn(MainActivity activity, String login, String password) {
        ((EditText) find(activity, "Phone number or email")).setText(login);
        ((EditText) find(activity, "Password")).setText(password);
        find(activity, "Sign in").performClick();
    }

    @Test public void signInStoresTheTokenStartsTheAlertsAndShowsTheLobby() throws Exception {
        server.answer("/api/mobile/login", 200, "{\"token\": \"t-9\"}");
        server.answer("/api/mobile/bootstrap", 200, TASKS);
        MainActivity activity = launch();
        signIn(activity, "5550100", "secret");
        settle(() -> find(activity, "North · 2026-12-19 08:30 · Estimated workload 120 packages") != null);
        assertEquals("t-9", prefs.getString("token", null));
        // The login call carries no token, so its Authorization value is recorded as null.
        assertEquals("POST /api/mobile/login null {\"login\":\"5550100\",\"password\":\"secret\"}", server.requests.get(0));
        // The bootstrap call sends the stored token and has no body.
        assertEquals("GET /api/mobile/bootstrap Bearer t-9 ", server.requests.get(1));
        // Starting the foreground service is recorded as a started service.
        assertEquals(OrderMonitorService.class.getName(), application.getNextStartedService().getComponent().getClassName());
        // The order proves the task line sits between the title bar and the buttons.
        assertEquals(List.of("Available tasks", "Language", "North · 2026-12-19 08:30 · Estimated workload 120 packages", "Test notification", "Sign out"), texts(find(activity, "Available tasks").getRootView().findViewById(android.R.id.content)));
    }

    @Test public void wrongCredentialsOrAnEmptyFieldKeepTheSignInScreen() throws Exception {
        server.answer("/api/mobile/login", 401, "{}");
        MainActivity activity = launch();
        // An empty password returns before any request is made. The sleep and idle give a stray
        // request time to reach the server before it is checked.
        signIn(activity, "5550100", "");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requests.isEmpty());
        signIn(activity, "5550100", "wrong");
        settle(() -> find(activity, "Incorrect phone, email, or password") != null);
        assertNull(prefs.getString("token", null));
        // No service starts, because the lobby was never shown.
        assertNull(application.getNextStartedService());
    }

    @Test public void noServerShowsTheNetworkError() throws Exception {
        // Closing the server first makes the connection fail, which leads to the network error
        // text.
        server.close();
        MainActivity activity = launch();
        signIn(activity, "5550100", "secret");
        settle(() -> find(activity, "Network connection failed. Please try again.") != null);
    }

    @Test public void anEmptyLobbyAndAnExpiredSession() throws Exception {
        prefs.edit().putString("token", "t-1").commit();
        // The only task is claimed, so the lobby falls back to the no-tasks text.
        server.answer("/api/mobile/bootstrap", 200, "{\"tasks\": [{\"id\": \"b\", \"warehouse\": \"North\", \"status\": \"Filling\", \"claimed\": true}]}");
        MainActivity opened = launch();
        settle(() -> find(opened, "No available tasks") != null);
        // The second launch still has the token and opens the lobby, and the 401 from bootstrap
        // then signs it out.
        server.answer("/api/mobile/bootstrap", 401, "{}");
        MainActivity expired = launch();
        settle(() -> find(expired, "Your session expired. Please sign in again.") != null);
        assertNull(prefs.getString("token", null));
        assertNotNull(find(expired, "Sign in"));
    }

    @Test public void signOutRemovesTheTokenAndStopsTheAlerts() throws Exception {
        prefs.edit().putString("token", "t-1").commit();
        server.answer("/api/mobile/bootstrap", 200, TASKS);
        MainActivity activity = launch();
        // Sign-out runs synchronously on click, so no settling is needed.
        find(activity, "Sign out").performClick();
        assertNull(prefs.getString("token", null));
        assertEquals(OrderMonitorService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        assertNotNull(find(activity, "Sign in"));
    }

    @Test public void theTestAlertButtonSendsTheTestAction() {
        prefs.edit().putString("token", "t-1").commit();
        MainActivity activity = launch();
        // Clears the start recorded by the lobby, so the next one recorded comes from the button.
        application.clearStartedServices();
        find(activity, "Test notification").performClick();
        assertEquals(OrderMonitorService.ACTION_TEST, application.getNextStartedService().getAction());
    }

    @Test public void aLanguagePickIsStoredAndRedrawsTheScreen() {
        MainActivity activity = launch();
        find(activity, "Language").performClick();
        // Item 2 is "zh", following the order system, en, zh, es.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("zh", prefs.getString("language", null));
        assertNotNull(find(activity, "登录"));
        assertNotNull(find(activity, "选择驾照正面"));
        find(activity, "语言").performClick();
        // Item 0 is "system", which resolves to English in this test environment.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("system", prefs.getString("language", null));
        assertNotNull(find(activity, "Sign in"));
    }

    @Test public void aLicensePhotoIsShownBesideItsButton() throws Exception {
        MainActivity activity = launch();
        View front = find(activity, "Choose license front");
        front.performClick();
        // The launch for a result is captured rather than run.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LicenseCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("front", camera.getStringExtra("side"));
        // A cancelled result leaves the row without a photo.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(find(activity, "License front selected"));
        File photo = new File(context.getCacheDir(), "license-front.jpg");
        // Writes a real 8 by 8 JPEG so that decoding the file yields a bitmap.
        try (FileOutputStream out = new FileOutputStream(photo)) { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // In the row, child 0 is the button, child 1 the thumbnail and child 2 the label.
        ViewGroup row = (ViewGroup) find(activity, "Choose license front").getParent();
        assertNotNull(((ImageView) row.getChildAt(1)).getDrawable());
        assertEquals("License front selected", texts(row.getChildAt(2)).get(0));
    }
}
