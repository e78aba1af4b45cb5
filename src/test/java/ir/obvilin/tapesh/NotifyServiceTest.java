/*
 * Tests the notification service under Robolectric against a FakeNotifyServer that is created for
 * each test and stopped afterwards. Each test sets the server's answers and calls
 * NotifyService.Start, then drives the rounds itself: runStartedService runs the queued service
 * start until the service stops itself, and runNextRound fires the pending alarm first. The
 * assertions read what a round leaves behind: server requests, the scheduled alarm, posted
 * notifications and the "NotifyService" preferences. The static helpers are also used by
 * DeviceExample.
 */
package ir.obvilin.tapesh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {

    private Application app;
    private FakeNotifyServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new FakeNotifyServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the service that the app started, as Android would, until it stops itself. */
    static void runStartedService(Application app) throws InterruptedException {
        // Robolectric only records startService. Nothing runs until the service is built from that
        // intent and given a start command with start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        NotifyService service = Robolectric.buildService(NotifyService.class, intent).create().startCommand(0, 1).get();
        // Polls every 50 ms, at most 100 times (about five seconds), until the service has stopped
        // itself; the assertion below fails the round if it never does.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue("the round did not end", shadowOf(service).isStoppedBySelf());
    }

    /** Fires the alarm set for the next run and runs that round. */
    static void runNextRound(Application app) throws Exception {
        // Sending the alarm's PendingIntent queues the service start that runStartedService then
        // takes. With no alarm pending, nextAlarm returns null and this line throws.
        nextAlarm(app).operation.send();
        runStartedService(app);
    }

    private static ShadowAlarmManager.ScheduledAlarm nextAlarm(Application app) {
        // Peeking leaves the alarm scheduled, so repeated calls within a test see the same alarm;
        // the result is null when none is set.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private SharedPreferences preferences() {
        return app.getSharedPreferences("NotifyService", Context.MODE_PRIVATE);
    }

    static void install(Application app, String packageName) {
        // Only the package name is filled in, which is enough for a getPackageInfo lookup of that
        // name to succeed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Notification posted(int notifyId) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(notifyId);
    }

    @Test
    public void startStartsTheServiceUnlessItsNextRunIsPending() throws Exception {
        // The first Start queues a service start and returns true. Once a round has set its next
        // alarm, Start returns false and queues nothing.
        assertTrue(NotifyService.Start(app));
        runStartedService(app);

        assertFalse(NotifyService.Start(app));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopStopsTheServiceAndCancelsItsNextRun() throws Exception {
        NotifyService.Start(app);
        runStartedService(app);

        NotifyService.Stop(app);

        // Stop sends a stop for the service, and since the pending alarm is cancelled as well,
        // Start is accepted again.
        assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(NotifyService.Start(app));
    }

    @Test
    public void aRoundChecksThenSetsTheAlarmForTheNextRun() throws Exception {
        // The answers use lenient JSON with unquoted keys, which org.json parses. A sleepOnSuccess
        // of 120 must schedule an RTC_WAKEUP alarm aimed at NotifyService two minutes ahead,
        // allowing five seconds of slack.
        server.answer("CheckNewNotify.php", "{sleepOnSuccess: 120, sleepOnFail: 30}");
        NotifyService.Start(app);
        runStartedService(app);

        assertNotNull(server.next("CheckNewNotify.php"));
        assertEquals(AlarmManager.RTC_WAKEUP, nextAlarm(app).getType());
        assertEquals(System.currentTimeMillis() + 120 * 1000, nextAlarm(app).getTriggerAtMs(), 5000);
        assertEquals(NotifyService.class.getName(), shadowOf(nextAlarm(app).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aRoundWithoutNetworkCancelsTheNextRun() throws Exception {
        // With no active network, the round sends no request and leaves no alarm, so a later Start
        // is accepted again.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NotifyService.Start(app);
        runStartedService(app);

        assertNull(nextAlarm(app));
        assertTrue(server.requests.isEmpty());
        assertTrue(NotifyService.Start(app));
    }

    @Test
    public void aFailedCheckSleepsOnFail() throws Exception {
        server.answer("CheckNewNotify.php", "{sleepOnFail: 30}");
        NotifyService.Start(app);
        runStartedService(app);
        // An answer that parses but has no sleepOnSuccess still schedules the next round, here
        // 3600 s ahead.
        assertEquals(System.currentTimeMillis() + 3600 * 1000, nextAlarm(app).getTriggerAtMs(), 5000);

        // Unparseable text counts as a failed check. The expected 30 s can only come from the
        // first answer's sleepOnFail, because this answer carries none.
        server.answer("CheckNewNotify.php", "no json");
        runNextRound(app);

        assertEquals(System.currentTimeMillis() + 30 * 1000, nextAlarm(app).getTriggerAtMs(), 5000);
    }

    @Test
    public void registersThenChecksWithTheStoredDeviceId() throws Exception {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("356938035643809");
        telephony.setSimSerialNumber("8998101234567890123");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Over two rounds, the first has no stored id and registers with the app and device
        // details. The second sends the stored id 42 from the server's answer, along with the app
        // fields but without the device details.
        server.answer("CheckNewNotify.php", "{deviceId: 42}");
        NotifyService.Start(app);
        runStartedService(app);
        runNextRound(app);

        Map<String, String> register = server.next("CheckNewNotify.php").params;
        assertEquals("ir.obvilin.tapesh", register.get("appName"));
        assertEquals("0", register.get("versionCode"));
        assertEquals("0", register.get("firstInstallTime"));
        assertEquals("356938035643809", register.get("tmDeviceId"));
        assertEquals("9774d56d682e549c", register.get("ssAndroidId"));
        assertEquals("8998101234567890123", register.get("simSerial"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, register.get("deviceName"));
        assertEquals("35", register.get("sdk"));
        assertFalse(register.containsKey("deviceId"));
        Map<String, String> check = server.next("CheckNewNotify.php").params;
        assertEquals("42", check.get("deviceId"));
        assertEquals("ir.obvilin.tapesh", check.get("appName"));
        assertFalse(check.containsKey("tmDeviceId"));
    }

    @Test
    public void clearDeviceIdForgetsTheStoredId() throws Exception {
        // The seeded id 42 goes out with the check, and clearDeviceId then removes the key itself
        // rather than storing 0.
        preferences().edit().putLong("deviceId", 42).commit();
        server.answer("CheckNewNotify.php", "{clearDeviceId: 1}");
        NotifyService.Start(app);
        runStartedService(app);

        assertEquals("42", server.next("CheckNewNotify.php").params.get("deviceId"));
        assertFalse(preferences().contains("deviceId"));
    }

    @Test
    public void showsTheNotificationTheServerSends() throws Exception {
        // Both image names are answered with the app's launcher PNG, so the icon and image
        // downloads succeed through the proxy.
        server.answers.put("icon.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
        server.answers.put("image.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
        // isGlobal 1 selects the notifyicon_global drawable. The image selects BigPictureStyle,
        // onGoing 1 and autoCancel 0 set and clear their flags, and the intent fields plus
        // intentJson end up on the saved content intent.
        server.answer("CheckNewNotify.php", "{deviceId: 42, newNotify: {id: 5, title: 'Sale', message: 'Half price on every book today',"
                + " isGlobal: 1, icon: 'http://notify.example/icon.png', image: 'http://notify.example/image.png',"
                + " ledARGB: -65536, onGoing: 1, autoCancel: 0, intentData: 'http://shop.example/books', intentAction: 'android.intent.action.VIEW',"
                + " intentPackage: 'com.shop', intentJson: '{\"book\":1}'}}");

        NotifyService.Start(app);
        runStartedService(app);

        Notification notification = posted(5);
        assertNotNull(notification);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price on every book today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Half price on every book today", notification.tickerText);
        assertEquals(app.getResources().getIdentifier("notifyicon_global", "drawable", app.getPackageName()), notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(-65536, notification.ledARGB);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("http://shop.example/books", target.getDataString());
        assertEquals("com.shop", target.getPackage());
        assertEquals("{\"book\":1}", target.getStringExtra("json"));

        // This notification differs from the first only in id and intentJson. Its saved intent
        // must still carry its own json, which PendingIntents that compare equal would not.
        server.answer("CheckNewNotify.php", "{newNotify: {id: 6, title: 'T', message: 'M', isGlobal: 1, autoCancel: 0,"
                + " intentData: 'http://shop.example/books', intentAction: 'android.intent.action.VIEW',"
                + " intentPackage: 'com.shop', intentJson: '{\"book\":2}'}}");
        runNextRound(app);
        assertEquals("{\"book\":2}", shadowOf(posted(6).contentIntent).getSavedIntent().getStringExtra("json"));
    }

    @Test
    public void smallIconFallsBackToTheAppIconAndLongTextIsBig() throws Exception {
        // With isGlobal 0, a numeric smallIcon still yields the app's own icon, and this
        // 28-character message gets BigTextStyle.
        server.answer("CheckNewNotify.php", "{newNotify: {id: 9, title: 'T', message: 'A message longer than twenty', smallIcon: 7, isGlobal: 0}}");
        NotifyService.Start(app);
        runStartedService(app);

        Notification notification = posted(9);
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        // Guards the equality above, which would pass trivially if the app had no icon.
        assertNotEquals(0, app.getApplicationInfo().icon);
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void aConflictingNotifyIsReportedAndNotShown() throws Exception {
        // Because the conflictApp package is installed, nothing is posted, and UnhitNotify reports
        // the device id and notify id instead.
        install(app, "com.rival");
        server.answer("CheckNewNotify.php", "{deviceId: 42, newNotify: {id: 6, title: 'T', message: 'M', isGlobal: 0, conflictApp: 'com.rival'}}");
        NotifyService.Start(app);
        runStartedService(app);

        Map<String, String> unhit = server.next("UnhitNotify.php").params;
        assertEquals("42", unhit.get("deviceId"));
        assertEquals("6", unhit.get("notifyId"));
        assertNull(posted(6));
    }

    @Test
    public void anAppToInstallIsKeptUntilItIsInstalledAndReported() throws Exception {
        // The appToInstall package is stored in the appsToInstall array along with an expiry 72
        // hours ahead, checked to within a minute.
        server.answer("CheckNewNotify.php", "{deviceId: 42, newNotify: {id: 7, title: 'T', message: 'M', isGlobal: 0, appToInstall: 'com.shop'}}");
        NotifyService.Start(app);
        runStartedService(app);

        JSONObject kept = new JSONArray(preferences().getString("appsToInstall", null)).getJSONObject(0);
        assertEquals("com.shop", kept.getString("app"));
        assertEquals(System.currentTimeMillis() + 72 * 3600 * 1000L, kept.getLong("expiredTime"), 60 * 1000);

        // Once the package is present, the next round reports it to InstallApp using the stored id
        // 42 even though this answer has none, and the entry is removed, leaving an empty array.
        install(app, "com.shop");
        server.answer("CheckNewNotify.php", "{}");
        runNextRound(app);

        Map<String, String> report = server.next("InstallApp.php").params;
        assertEquals("42", report.get("deviceId"));
        assertEquals("7", report.get("notifyId"));
        assertEquals("com.shop", report.get("app"));
        assertEquals("[]", preferences().getString("appsToInstall", null));
    }

    @Test
    public void appsToInstallKeepTheUnreportedAndDropTheExpired() throws Exception {
        long now = System.currentTimeMillis();
        // com.old is installed but already expired, so it is dropped. com.waiting is not yet
        // installed, and com.unreported is installed but stays while unreported. The kept entries
        // keep their order.
        preferences().edit().putString("appsToInstall", "[{app: 'com.old', expiredTime: " + (now - 1000) + ", notifyId: 1},"
                + " {app: 'com.waiting', expiredTime: " + (now + 3600000) + ", notifyId: 2},"
                + " {app: 'com.unreported', expiredTime: " + (now + 3600000) + ", notifyId: 3}]").commit();
        install(app, "com.old");
        install(app, "com.unreported");
        NotifyService.Start(app);
        runStartedService(app);

        JSONArray kept = new JSONArray(preferences().getString("appsToInstall", null));
        assertEquals(2, kept.length());
        assertEquals("com.waiting", kept.getJSONObject(0).getString("app"));
        assertEquals("com.unreported", kept.getJSONObject(1).getString("app"));
    }

    @Test
    public void touchingOpensTheTargetAndReportsTheTouch() throws Exception {
        server.answer("CheckNewNotify.php", "{deviceId: 42, newNotify: {id: 8, title: 'T', message: 'M', isGlobal: 0}}");
        NotifyService.Start(app);
        runStartedService(app);

        Notification notification = posted(8);
        // The answer has no autoCancel, yet the flag is set, so autoCancel defaults to on.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // With no intent fields in the answer, a touch must open the app's own package and send
        // TouchNotify with the stored device id and the notify id.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getPackageName(), shadowOf(app).getNextStartedActivity().getPackage());
        Map<String, String> touch = server.next("TouchNotify.php").params;
        assertEquals("42", touch.get("deviceId"));
        assertEquals("8", touch.get("notifyId"));
    }
}
