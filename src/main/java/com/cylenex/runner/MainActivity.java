/*
 * Shows either a sign-in form or a task lobby, chosen by whether a non-empty token is stored in
 * the "runner" preferences. Every screen is rebuilt from scratch as a new content view, so only
 * state kept in fields (the notice and the two photo Uris) lasts across redraws. Sign-in posts
 * credentials, stores the returned token and opens the lobby. The lobby starts the order monitor
 * service and loads tasks, and a 401 there signs out. Language picks and camera results also lead
 * back to show.
 */
package com.cylenex.runner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: the sign-in screen while no token is stored, the lobby once one is. Views are built
 * in code. Network calls run on one background thread and their results come back on the main
 * thread.
 */
public class MainActivity extends ComponentActivity {
    /**
     * These request codes only need to differ from one another. onActivityResult uses the two
     * photo codes to route a result, and the third is passed with the notification permission
     * request.
     */
    private static final int FRONT_PHOTO = 51;
    private static final int BACK_PHOTO = 52;
    private static final int NOTIFICATION_PERMISSION = 53;
    /**
     * A single thread runs requests one at a time in the order they were submitted. shutdownNow in
     * onDestroy interrupts whatever is still running.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private I18n i18n;
    /** A message shown above the sign-in form, such as an expired session. */
    private String notice;
    /**
     * Filled from camera results and kept here, so each redraw of the sign-in screen can rebuild
     * the thumbnails.
     */
    private Uri frontPhoto, backPhoto;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("runner", MODE_PRIVATE);
        i18n = new I18n(this, prefs);
        show();
    }

    /** An alert opens the lobby through here while the activity is already on top. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the alert's intent rather than the one that first started the
        // activity.
        setIntent(intent);
        show();
    }

    @Override protected void onDestroy() {
        network.shutdownNow();
        super.onDestroy();
    }

    private void show() {
        // A missing token and an empty token both count as signed out.
        if (TextUtils.isEmpty(prefs.getString("token", null))) showSignIn();
        else showLobby();
    }

    private void showSignIn() {
        LinearLayout column = screen(i18n.t("app_name"));
        // The empty TextView is handed to signIn, so errors appear on this particular screen.
        TextView message = text(column, notice == null ? "" : notice);
        EditText login = field(column, i18n.t("login_id"), InputType.TYPE_CLASS_TEXT);
        EditText password = field(column, i18n.t("password"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Only the login is trimmed; spaces in the password are sent as typed.
        button(column, i18n.t("login"), view -> signIn(login.getText().toString().trim(), password.getText().toString(), message));
        text(column, i18n.t("register"));
        licenseRow(column, "front", FRONT_PHOTO, frontPhoto);
        licenseRow(column, "back", BACK_PHOTO, backPhoto);
    }

    private void signIn(String login, String password, TextView message) {
        // An empty field is refused before any request.
        if (login.isEmpty() || password.isEmpty()) return;
        network.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("login", login).put("password", password);
                // A fresh client without a token. A reply that has no "token" key throws
                // JSONException, which lands in the general handler and shows the network error.
                String token = new ApiClient(null).post("/api/mobile/login", body).getString("token");
                runOnUiThread(() -> {
                    // The token is stored before showLobby reads it back. apply updates the
                    // in-memory preferences at once, so the read sees the new value.
                    prefs.edit().putString("token", token).apply();
                    notice = null;
                    // On API 33 and above, notifications need a runtime grant. The lobby opens
                    // whatever the answer is.
                    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION);
                    showLobby();
                });
            } catch (ApiClient.ApiException error) {
                // A 401 means wrong credentials; any other HTTP error shows the generic request
                // failure.
                runOnUiThread(() -> message.setText(i18n.t(error.status == 401 ? "login_error" : "request_failed")));
            } catch (Exception error) {
                // Connection failures and malformed replies both end here.
                runOnUiThread(() -> message.setText(i18n.t("network_error")));
            }
        });
    }

    private void showLobby() {
        // Runs on every lobby draw, including redraws after a language change.
        ContextCompat.startForegroundService(this, new Intent(this, OrderMonitorService.class));
        LinearLayout column = screen(i18n.t("lobby"));
        // Task lines go in their own container between the title bar and the buttons, so they can
        // be replaced later without touching the buttons.
        LinearLayout tasks = new LinearLayout(this);
        tasks.setOrientation(LinearLayout.VERTICAL);
        column.addView(tasks);
        text(tasks, i18n.t("loading"));
        button(column, i18n.t("test_notification"), view -> startService(new Intent(this, OrderMonitorService.class).setAction(OrderMonitorService.ACTION_TEST)));
        button(column, i18n.t("logout"), view -> signOut(null));
        // The token is read on the main thread and captured by the background task.
        String token = prefs.getString("token", null);
        network.execute(() -> {
            try {
                // optJSONArray gives null when "tasks" is missing or is not an array, and
                // listTasks then shows the no-tasks text.
                JSONArray list = new ApiClient(token).get("/api/mobile/bootstrap").optJSONArray("tasks");
                runOnUiThread(() -> listTasks(tasks, list, i18n.t("no_available")));
            } catch (ApiClient.ApiException error) {
                // A rejected token clears the session and returns to sign-in with the expired
                // notice.
                if (error.status == 401) runOnUiThread(() -> signOut(i18n.t("session_expired")));
                else runOnUiThread(() -> listTasks(tasks, null, i18n.t("request_failed")));
            } catch (Exception error) {
                runOnUiThread(() -> listTasks(tasks, null, i18n.t("network_error")));
            }
        });
    }

    /** One line for each open task, status "Filling" and not claimed; the empty text when there is none. */
    private void listTasks(LinearLayout tasks, JSONArray list, String empty) {
        // Removes the loading placeholder, or the lines from an earlier load.
        tasks.removeAllViews();
        if (list != null) for (int index = 0; index < list.length(); index++) {
            JSONObject task = list.optJSONObject(index);
            // Skips entries that are not objects, any status other than exactly "Filling", and
            // tasks where claimed is true.
            if (task == null || !"Filling".equals(task.optString("status")) || task.optBoolean("claimed")) continue;
            String pickup = task.optString("pickup");
            // An ISO-style timestamp shows as its date and HH:mm.
            if (pickup.length() >= 16) pickup = pickup.substring(0, 16).replace('T', ' ');
            // A missing package count reads as 0, and a negative one is shown as 0.
            text(tasks, task.optString("warehouse") + " · " + pickup + " · " + i18n.t("estimated") + " " + Math.max(0, task.optInt("packages")) + " " + i18n.t("packages"));
        }
        // The count is taken after the loop, so the empty text also appears when every task was
        // filtered out.
        if (tasks.getChildCount() == 0) text(tasks, empty);
    }

    /** Removes the token, stops the alerts and shows the sign-in screen with the given notice. */
    private void signOut(String message) {
        // The token is removed before showSignIn, so later calls to show stay on sign-in.
        prefs.edit().remove("token").apply();
        stopService(new Intent(this, OrderMonitorService.class));
        notice = message;
        showSignIn();
    }

    private void licenseRow(LinearLayout column, String side, int request, Uri photo) {
        LinearLayout row = new LinearLayout(this);
        column.addView(row);
        // The request code decides which photo field the result fills, and the side extra tells
        // the camera screen which side it is taking.
        button(row, i18n.t(side + "_license"), view -> startActivityForResult(new Intent(this, LicenseCameraActivity.class).putExtra("side", side), request));
        if (photo == null) return;
        ImageView image = new ImageView(this);
        // The Uri's path is decoded as a local file path.
        image.setImageBitmap(BitmapFactory.decodeFile(photo.getPath()));
        row.addView(image, new LinearLayout.LayoutParams(dp(96), dp(64)));
        // Only the front row adds a label; the back row shows just the thumbnail.
        if ("front".equals(side)) text(row, i18n.t("front_selected"));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result keeps any earlier photo and does not redraw.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        if (requestCode == FRONT_PHOTO) frontPhoto = data.getData();
        else if (requestCode == BACK_PHOTO) backPhoto = data.getData();
        else return;
        // Redraws so the new thumbnail appears.
        show();
    }

    private void chooseLanguage() {
        // codes and names are parallel arrays. indexOf returns -1 for an unmatched current code,
        // which leaves no row checked.
        String[] codes = {"system", "en", "zh", "es"};
        String[] names = {i18n.t("follow_system"), "English", "中文", "Español"};
        new AlertDialog.Builder(this).setTitle(i18n.t("language"))
                .setSingleChoiceItems(names, Arrays.asList(codes).indexOf(i18n.current()), (dialog, which) -> {
                    dialog.dismiss();
                    // Stores the picked code, then redraws the current screen in the new language.
                    i18n.choose(this, codes[which]);
                    show();
                }).show();
    }

    /** A scrolling column under a title bar with the language button; it becomes the content view. */
    private LinearLayout screen(String title) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(16), dp(16), dp(16));
        LinearLayout bar = new LinearLayout(this);
        column.addView(bar);
        TextView heading = text(bar, title);
        heading.setTextSize(22);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 lets the title take the free space and pushes the language
        // button to the right.
        heading.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        button(bar, i18n.t("language"), view -> chooseLanguage());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        // Replaces the whole previous screen, which is why every show rebuilds all of its views.
        setContentView(scroll);
        return column;
    }

    private TextView text(LinearLayout parent, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        parent.addView(view);
        return view;
    }

    private EditText field(LinearLayout parent, String hint, int inputType) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setInputType(inputType);
        parent.addView(view);
        return view;
    }

    private void button(LinearLayout parent, String label, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(listener);
        parent.addView(view);
    }

    /**
     * Rounds to the nearest pixel; for example, 5 dp at density 1.5 gives 7.5 + 0.5 = 8.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
}
