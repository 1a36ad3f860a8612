package com.cylenex.runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The README's start command, not a test (the normal run skips it): launches MainActivity as the
 * launcher does, against the server that -Drunner.server names, and plays the phone's part for
 * -Dseconds: it turns the main looper, runs the services that the app starts and stops, and prints
 * the screen's texts whenever they change and each notification as it is posted. With -Dlogin and
 * -Dpassword it types them into the sign-in form and taps sign in, as a driver would.
 */
@RunWith(RobolectricTestRunner.class)
public class RunnerExample {
    @Test public void run() throws Exception {
        ShadowApplication phone = shadowOf(RuntimeEnvironment.getApplication());
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        if (System.getProperty("login") != null) {
            ((EditText) MainActivityTest.find(activity, "Phone number or email")).setText(System.getProperty("login"));
            ((EditText) MainActivityTest.find(activity, "Password")).setText(System.getProperty("password", ""));
            MainActivityTest.find(activity, "Sign in").performClick();
        }
        ServiceController<OrderMonitorService> service = null;
        Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());
        String screen = "";
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10); System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = phone.getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(OrderMonitorService.class, started).create();
                service.withIntent(started).startCommand(0, 1);
            }
            if (service != null && (phone.getNextStoppedService() != null || shadowOf(service.get()).isStoppedBySelf())) {
                service.destroy();
                service = null;
                System.out.println("[service stopped]");
            }
            String now = MainActivityTest.texts(activity.findViewById(android.R.id.content)).toString();
            if (!now.equals(screen)) System.out.println("[screen] " + (screen = now));
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                if (printed.add(notification)) System.out.println("[notification] " + notification.extras.getString(Notification.EXTRA_TITLE) + " — " + notification.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        if (service != null) service.destroy();
    }
}
