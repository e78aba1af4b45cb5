/*
 * Drives the notification service through five rounds against a live server and prints what a user
 * would see: each new notification's title, text, icons, style and ongoing flag, then what
 * touching it opens. Rounds are run with NotifyServiceTest's helpers, which run the started
 * service and then fire the alarm it leaves for the next round. Store links are answered by
 * marking their package installed, so later rounds run against the changed device.
 */
package ir.obvilin.tapesh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays an Android device that runs an app with this library, against the notification server
 * (or stubs/notify_server.py) that http.proxyHost/http.proxyPort lead to. Not part of the tests:
 * mvn test -Dtest=DeviceExample -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Holds notifications already printed and touched; later rounds list every posted
        // notification again, and only new ones are reported.
        Set<Notification> touched = new HashSet<>();

        System.out.println("Start: " + NotifyService.Start(app));
        for (int round = 1; round <= 5; round++) {
            // Round one runs the start that Start queued; each later round needs the alarm left by
            // the round before it.
            if (round == 1) {
                NotifyServiceTest.runStartedService(app);
            } else {
                NotifyServiceTest.runNextRound(app);
            }
            // Reads the id from the preferences the service uses; 0 means no id is stored yet.
            System.out.println("Round " + round + ", device id " + app.getSharedPreferences("NotifyService", Context.MODE_PRIVATE).getLong("deviceId", 0));

            for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
                if (!touched.add(notification)) {
                    continue;
                }
                System.out.println("  shows \"" + notification.extras.getString(Notification.EXTRA_TITLE) + "\": "
                        + notification.extras.getString(Notification.EXTRA_TEXT)
                        + ", small icon " + app.getResources().getResourceEntryName(notification.getSmallIcon().getResId())
                        + (notification.getLargeIcon() != null ? ", large icon" : "")
                        + ", style " + notification.extras.getString(Notification.EXTRA_TEMPLATE)
                        + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? ", ongoing" : ""));
                // A touch is simulated by sending the content PendingIntent and idling the main
                // looper, so that the activity it started can be read on the next line.
                notification.contentIntent.send();
                shadowOf(Looper.getMainLooper()).idle();
                Intent opened = shadowOf(app).getNextStartedActivity();
                System.out.println("  touched: opens " + opened + " json " + opened.getStringExtra("json"));
                // A market link is answered by installing the package named in its id parameter,
                // so later rounds see that package present.
                if ("market".equals(opened.getScheme())) {
                    NotifyServiceTest.install(app, opened.getData().getQueryParameter("id"));
                    System.out.println("  installs " + opened.getData().getQueryParameter("id"));
                }
            }
        }
        Thread.sleep(500);
        NotifyService.Stop(app);
        System.out.println("Stopped");
    }
}
