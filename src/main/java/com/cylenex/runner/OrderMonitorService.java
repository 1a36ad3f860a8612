/*
 * Runs as a foreground service that polls the mobile bootstrap endpoint and raises an alert for
 * each newly seen open task in the user's chosen warehouses. onCreate sets up the notification
 * channels, the ongoing status notification, a partial wake lock and a single-thread schedule for
 * pollSafely. onStartCommand refreshes the API token, or stops the service when no token is
 * stored. Each poll builds the warehouse selection from the preferences, compares task ids with
 * those saved under known_task_ids, saves the current ids, then plays a chime and posts a
 * notification for each new task.
 */
package com.cylenex.runner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderMonitorService extends Service {
    public static final String ACTION_TEST = "com.cylenex.runner.TEST_NOTIFICATION";
    private static final String MONITOR_CHANNEL = "runner_monitor";
    private static final String ORDER_CHANNEL = "runner_orders_custom_v2";
    private static final int MONITOR_ID = 4100;
    /**
     * A single thread runs the polls one after another, so two polls never overlap and the
     * known-id list is never read and written at the same time.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private ApiClient api;
    private PowerManager.WakeLock wakeLock;

    @Override public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("runner", MODE_PRIVATE);
        // The token may still be null here; onStartCommand and each poll set the current token
        // before any request.
        api = new ApiClient(prefs.getString("token", null));
        createChannels();
        // startForeground is called before the rest of the setup, so the status notification is
        // posted as soon as the service is created.
        startForeground(MONITOR_ID, monitorNotification());
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Runner:OrderMonitor");
        // Because the lock is not reference counted, the single release in onDestroy frees it
        // however many times it was acquired.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        // The first poll runs after 2 seconds. Each later poll starts 30 seconds after the
        // previous one finishes, so a slow request pushes the next poll back.
        scheduler.scheduleWithFixedDelay(this::pollSafely, 2, 30, TimeUnit.SECONDS);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String token = prefs.getString("token", null);
        // A missing or empty token stops the service and asks the system not to restart it.
        // Otherwise START_STICKY asks for a restart after the process is killed.
        if (token == null || token.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
        api.setToken(token);
        // Only an intent with ACTION_TEST triggers the test alert. A null intent, which happens on
        // a sticky restart, just refreshes the token.
        if (intent != null && ACTION_TEST.equals(intent.getAction())) notifyTest();
        return START_STICKY;
    }

    private void createChannels() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel monitor = new NotificationChannel(MONITOR_CHANNEL, "Runner background service", NotificationManager.IMPORTANCE_LOW);
        monitor.setDescription("Keeps Runner ready to alert you about new warehouse tasks");
        monitor.setSound(null, null);
        manager.createNotificationChannel(monitor);

        NotificationChannel orders = new NotificationChannel(ORDER_CHANNEL, "Runner new order alerts", NotificationManager.IMPORTANCE_HIGH);
        orders.setDescription("Sound and vibration alerts for newly available Runner tasks");
        // The channel sound is turned off because playRunnerChime plays its own localized audio
        // clip for each alert.
        orders.setSound(null, null);
        orders.enableVibration(true);
        // Standard Android vibration pattern: alternating off and on durations in milliseconds,
        // starting with the wait before the first buzz.
        orders.setVibrationPattern(new long[]{0, 300, 150, 300, 150, 700});
        orders.enableLights(true);
        orders.setLightColor(0xFF00FF00);
        orders.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(orders);
    }

    private Notification monitorNotification() {
        return new NotificationCompat.Builder(this, MONITOR_CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(local("Runner order alerts active", "Runner 新任务提醒已开启", "Alertas de Runner activas"))
                .setContentText(local("You will be notified when your warehouse has new tasks", "所选仓库发布新任务时会立即提醒", "Recibirás avisos de nuevas tareas de tu almacén"))
                .setOngoing(true).setSilent(true).setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(openRunner()).build();
    }

    private PendingIntent openRunner() {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one. The open_tab extra asks it to show the lobby.
        Intent launch = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("open_tab", "lobby");
        // Every notification from this service shares request code 100, so they all map to one
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras each time.
        return PendingIntent.getActivity(this, 100, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void pollSafely() {
        try {
            String token = prefs.getString("token", null);
            // The token is checked again on every poll, so a sign-out that clears the stored token
            // stops the service at the next cycle.
            if (token == null || token.isEmpty()) { stopSelf(); return; }
            api.setToken(token);
            JSONObject bootstrap = api.get("/api/mobile/bootstrap");
            // The selection is the union of three sources: the default warehouse, the
            // selectedWarehouses array, and every subscriptions key whose value is true. Blank
            // names from the first two are skipped, and the set drops duplicates.
            Set<String> selectedWarehouses = new LinkedHashSet<>();
            JSONObject preferences = bootstrap.optJSONObject("preferences");
            if (preferences != null) {
                String defaultWarehouse = preferences.optString("defaultWarehouse").trim();
                if (!defaultWarehouse.isEmpty()) selectedWarehouses.add(defaultWarehouse);
                JSONArray warehouses = preferences.optJSONArray("selectedWarehouses");
                if (warehouses != null) for (int index = 0; index < warehouses.length(); index++) {
                    String warehouse = warehouses.optString(index).trim();
                    if (!warehouse.isEmpty()) selectedWarehouses.add(warehouse);
                }
                JSONObject subscriptions = preferences.optJSONObject("subscriptions");
                if (subscriptions != null) {
                    java.util.Iterator<String> keys = subscriptions.keys();
                    while (keys.hasNext()) {
                        String warehouse = keys.next();
                        if (subscriptions.optBoolean(warehouse)) selectedWarehouses.add(warehouse);
                    }
                }
            }
            JSONArray tasks = bootstrap.optJSONArray("tasks");
            // Holds the id of every task in the response, whether it matched or not, so it can
            // replace the stored list afterwards.
            Set<String> current = new LinkedHashSet<>();
            Set<String> known = readKnown();
            ArrayList<JSONObject> newTasks = new ArrayList<>();
            if (tasks != null) for (int index = 0; index < tasks.length(); index++) {
                JSONObject task = tasks.optJSONObject(index);
                if (task == null) continue;
                String id = task.optString("id");
                if (id.isEmpty()) continue;
                current.add(id);
                // A task counts as new only if its id was not stored by the previous poll, its
                // warehouse is selected, its status is exactly "Filling", and it is not claimed.
                // On the very first poll the stored list is empty, so every matching task alerts.
                if (!known.contains(id)
                        && selectedWarehouses.contains(task.optString("warehouse"))
                        && "Filling".equals(task.optString("status"))
                        && !task.optBoolean("claimed")) newTasks.add(task);
            }
            // The stored list is replaced rather than merged. An id that drops out of one response
            // and reappears later counts as new again, while a task seen once without matching is
            // not alerted even if it matches later.
            saveKnown(current);
            for (JSONObject task : newTasks) notifyTask(task);
        } catch (ApiClient.ApiException error) {
            // A 401 stops the service. Any other API or parsing error is swallowed so the
            // scheduled polls keep running.
            if (error.status == 401) stopSelf();
        } catch (Exception ignored) {}
    }

    private Set<String> readKnown() {
        String stored = prefs.getString("known_task_ids", "");
        Set<String> ids = new LinkedHashSet<>();
        // Ids are stored joined by "|", so an id containing that character would be split into
        // pieces when read back.
        if (!stored.isEmpty()) ids.addAll(Arrays.asList(stored.split("\\|")));
        return ids;
    }

    private void saveKnown(Set<String> ids) {
        prefs.edit().putString("known_task_ids", TextUtils.join("|", ids)).apply();
    }

    private void notifyTest() {
        playRunnerChime();
        String title = local("Runner test notification", "Runner 测试通知", "Notificación de prueba de Runner");
        String text = local("Sound, vibration and lock-screen alerts are working", "声音、震动和锁屏通知工作正常", "El sonido, la vibración y la pantalla bloqueada funcionan");
        Notification notification = new NotificationCompat.Builder(this, ORDER_CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setVibrate(new long[]{0, 300, 150, 300, 150, 700})
                .setContentIntent(openRunner()).build();
        // A fixed notification id means each new test alert replaces the previous one.
        getSystemService(NotificationManager.class).notify(4199, notification);
    }

    private void notifyTask(JSONObject task) {
        playRunnerChime();
        String warehouse = task.optString("warehouse");
        String pickup = task.optString("pickup");
        // Keeps characters 11 to 15, which for an ISO-8601 style "yyyy-MM-ddTHH:mm…" value is the
        // HH:mm time. Shorter strings are shown unchanged.
        if (pickup.length() >= 16) pickup = pickup.substring(11, 16);
        // A missing or negative package count is shown as 0.
        int packages = Math.max(0, task.optInt("packages"));
        String title = local("New task · " + warehouse, "新任务 · " + warehouse, "Nueva tarea · " + warehouse);
        String text = local("Pickup " + pickup + " · About " + packages + " packages", "取货时间 " + pickup + " · 约 " + packages + " 个包裹", "Recogida " + pickup + " · Aproximadamente " + packages + " paquetes");
        Notification notification = new NotificationCompat.Builder(this, ORDER_CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setVibrate(new long[]{0, 300, 150, 300, 150, 700})
                .setContentIntent(openRunner()).build();
        // The id's hash is the notification id, so posting the same task again replaces its
        // notification instead of adding a second one.
        getSystemService(NotificationManager.class).notify(task.optString("id").hashCode(), notification);
    }

    private void playRunnerChime() {
        // The player is created on the main looper rather than on the poll thread, which has no
        // looper of its own.
        mainHandler.post(() -> {
            String language = resolvedLanguage();
            // The clip language follows the app setting when one is saved, and otherwise the first
            // system locale; any language other than zh or es plays the English clip.
            int resource = "zh".equals(language) ? R.raw.runner_order_alert_zh : "es".equals(language) ? R.raw.runner_order_alert_es : R.raw.runner_order_alert_en;
            try {
                MediaPlayer player = MediaPlayer.create(getApplicationContext(), resource);
                if (player == null) return;
                // Each player frees itself when playback ends or fails, so overlapping chimes do
                // not leak players.
                player.setOnCompletionListener(MediaPlayer::release);
                player.setOnErrorListener((mediaPlayer, what, extra) -> { mediaPlayer.release(); return true; });
                player.start();
            } catch (Exception ignored) {}
        });
    }

    private String resolvedLanguage() {
        String saved = prefs.getString("language", "system");
        if (!"system".equals(saved)) {
            if (saved.startsWith("zh")) return "zh";
            if (saved.startsWith("es")) return "es";
            return "en";
        }
        String locale = getResources().getConfiguration().getLocales().get(0).getLanguage().toLowerCase(java.util.Locale.US);
        if (locale.startsWith("zh")) return "zh";
        if (locale.startsWith("es")) return "es";
        return "en";
    }

    private String local(String en, String zh, String es) {
        String saved = prefs.getString("language", "system");
        // A saved language other than "system" is matched by prefix as stored, without
        // lowercasing, unlike the locale path.
        String locale = "system".equals(saved) ? getResources().getConfiguration().getLocales().get(0).getLanguage().toLowerCase(java.util.Locale.US) : saved;
        if (locale.startsWith("zh")) return zh;
        if (locale.startsWith("es")) return es;
        return en;
    }

    @Nullable @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() {
        // Stopping the scheduler and clearing queued main-thread callbacks before releasing the
        // wake lock means no poll or chime runs after teardown.
        scheduler.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }
}
