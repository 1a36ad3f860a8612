/*
 * Starts OrderMonitorService through a Robolectric ServiceController against a TestServer and
 * inspects the shadow NotificationManager. The tests cover which bootstrap tasks raise alerts and
 * how the alerts read, the stored known ids, the saved language, stopping on a rejected or missing
 * token, and the test action. waitFor only sleeps and re-checks; unlike the activity tests, it
 * does not turn the main looper.
 */
package com.cylenex.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;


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
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class OrderMonitorServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("runner", Context.MODE_PRIVATE);
    private TestServer server;
    private ServiceController<OrderMonitorService> controller;

    @Before public void setUp() throws Exception { server = new TestServer(); }

    @After public void tearDown() {
        // controller stays null in any test that never started the service.
        if (controller != null) controller.destroy();
        server.close();
    }

    private OrderMonitorService start(Intent intent) {
        // Runs create and then one start command with flags 0 and start id 1.
        controller = Robolectric.buildService(OrderMonitorService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private List<Notification> alerts() {
        List<Notification> alerts = new ArrayList<>();
        for (Notification notification : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Keeps only task alerts, dropping the foreground and test notifications.
            if (notification.extras.getString(Notification.EXTRA_TITLE, "").startsWith("New task")) alerts.add(notification);
        }
        return alerts;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 50 ms for up to 15 s, then asserts.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test public void alertsOnlyNewFillingUnclaimedTasksInTheDriversWarehouses() throws Exception {
        // Pre-storing "seen" marks that task as already known, so it must not alert.
        prefs.edit().putString("token", "t-1").putString("known_task_ids", "seen").commit();
        // The warehouses come from a padded default " W1 ", a selected W2, and a subscription that
        // is true for W3 and false for W4. Of the eight tasks, only a, b and c are expected to
        // alert: d is unsubscribed, e has another warehouse, f is claimed, g is Closed and "seen"
        // is known.
        server.answer("/api/mobile/bootstrap", 200, "{\"preferences\": {\"defaultWarehouse\": \" W1 \", \"selectedWarehouses\": [\"W2\"],"
                + " \"subscriptions\": {\"W3\": true, \"W4\": false}}, \"tasks\": ["
                + "{\"id\": \"a\", \"warehouse\": \"W1\", \"status\": \"Filling\", \"pickup\": \"2026-12-18T09:30:00\", \"packages\": 40},"
                + "{\"id\": \"b\", \"warehouse\": \"W2\", \"status\": \"Filling\", \"pickup\": \"soon\", \"packages\": -3},"
                + "{\"id\": \"c\", \"warehouse\": \"W3\", \"status\": \"Filling\"},"
                + "{\"id\": \"d\", \"warehouse\": \"W4\", \"status\": \"Filling\"},"
                + "{\"id\": \"e\", \"warehouse\": \"W9\", \"status\": \"Filling\"},"
                + "{\"id\": \"f\", \"warehouse\": \"W1\", \"status\": \"Filling\", \"claimed\": true},"
                + "{\"id\": \"g\", \"warehouse\": \"W1\", \"status\": \"Closed\"},"
                + "{\"id\": \"seen\", \"warehouse\": \"W1\", \"status\": \"Filling\"}]}");
        start(new Intent());
        waitFor(() -> alerts().size() == 3);
        // The extra wait and recount confirm that no fourth alert arrives late.
        Thread.sleep(300);
        List<Notification> alerts = alerts();
        assertEquals(3, alerts.size());
        Notification first = alerts.stream().filter(n -> n.extras.getString(Notification.EXTRA_TITLE).equals("New task · W1")).findFirst().get();
        // Only HH:mm is taken from the timestamp pickup.
        assertEquals("Pickup 09:30 · About 40 packages", first.extras.getString(Notification.EXTRA_TEXT));
        Notification second = alerts.stream().filter(n -> n.extras.getString(Notification.EXTRA_TITLE).equals("New task · W2")).findFirst().get();
        // A pickup that is not a timestamp is shown as it is, and a negative package count shows
        // as 0.
        assertEquals("Pickup soon · About 0 packages", second.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("GET /api/mobile/bootstrap Bearer t-1 ", server.requests.get(0));
        // Every returned id is stored in response order, joined by "|", including the tasks that
        // raised no alert.
        assertEquals("a|b|c|d|e|f|g|seen", prefs.getString("known_task_ids", ""));
    }

    @Test public void alertsFollowTheSavedLanguage() throws Exception {
        prefs.edit().putString("token", "t-1").putString("language", "es").commit();
        server.answer("/api/mobile/bootstrap", 200, "{\"preferences\": {\"defaultWarehouse\": \"W1\"}, \"tasks\": ["
                + "{\"id\": \"a\", \"warehouse\": \"W1\", \"status\": \"Filling\", \"pickup\": \"2026-12-18T09:30:00\", \"packages\": 4}]}");
        start(new Intent());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The alert's notification id is the task id's hashCode.
        waitFor(() -> shadowOf(manager).getNotification("a".hashCode()) != null);
        assertEquals("Nueva tarea · W1", shadowOf(manager).getNotification("a".hashCode()).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void aRejectedTokenStopsTheService() throws Exception {
        prefs.edit().putString("token", "old").commit();
        server.answer("/api/mobile/bootstrap", 401, "{}");
        OrderMonitorService service = start(new Intent());
        // The service does not stop at start; it stops only once the 401 comes back.
        assertFalse(shadowOf(service).isStoppedBySelf());
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test public void noTokenStopsTheService() {
        // With no token, the service has already stopped itself by the time start returns.
        assertTrue(shadowOf(start(new Intent())).isStoppedBySelf());
    }

    @Test public void testActionPostsTheTestNotificationBesideTheForegroundOne() {
        prefs.edit().putString("token", "t-1").commit();
        OrderMonitorService service = start(new Intent(OrderMonitorService.ACTION_TEST));
        // The foreground notification uses id 4100, and the test notification is posted separately
        // under 4199.
        assertEquals(4100, shadowOf(service).getLastForegroundNotificationId());
        Notification test = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(4199);
        assertNotNull(test);
        assertEquals("Runner test notification", test.extras.getString(Notification.EXTRA_TITLE));
    }
}
