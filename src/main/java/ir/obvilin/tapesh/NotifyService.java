/*
 * Runs a self-rescheduling background service that asks a remote endpoint for a notification,
 * shows it, and reports touches, conflicts and installs back to that endpoint. Start launches the
 * service only when no PendingIntent from an earlier run exists. onStartCommand runs
 * checkAppsToInstall and then checkNewNotify on a worker thread, and schedules the next run with
 * AlarmManager using a delay chosen by the check's result. The server device id, both delays and
 * the appsToInstall list all live in the "NotifyService" SharedPreferences file, and server
 * replies can overwrite them. Taps on auto-cancel notifications reach the server through
 * NotifyTouchReceiver, which calls onNotifyTouched.
 */
package ir.obvilin.tapesh;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyService extends Service {

    private static final int SERVICE_VERSION = 3;
    /**
     * Name of the SharedPreferences file behind every stored value here; the static getDeviceId
     * reads the same file, so NotifyTouchReceiver sees the id that setDeviceId wrote.
     */
    private static final String SERVICE_NAME = "NotifyService";


    @Override
    public void onCreate() {
        log_d("The My Service is Created");
    }

    @Override
    public int onStartCommand(Intent intentToService, int flags, int startId) {
        log_d("Service is started.");

        // Built from the same intent and request code 0 that isTimerLive and Stop look up, so
        // while this PendingIntent exists the polling loop counts as alive.
        final PendingIntent pendingNextIntent = PendingIntent.getService(this, 0, intentToService, 0);


        // Offline, the chain ends: the PendingIntent is canceled and no alarm is set, so polling
        // resumes only when Start is called again.
        if(Network.isInternetAvailable(this) == false) {
            pendingNextIntent.cancel();
            log_d("Internet Not available!");
            stopSelf();
        }
        else {

            final AlarmManager timer = (AlarmManager) getSystemService(ALARM_SERVICE);

            // The network calls block, so they run on a separate thread rather than the main
            // thread that calls onStartCommand.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Pending installs are reported before the new check, so entries already
                        // installed leave the list before checkNewNotify may add another.
                        checkAppsToInstall();

                        boolean resultOfCheck = checkNewNotify();
                        int sleepMilliSeconds;
                        if (resultOfCheck) {
                            // Stored delays are in seconds; the default 3600 becomes 3,600,000 ms,
                            // so the next run comes one hour later.
                            sleepMilliSeconds = getSleepOnSuccess() * 1000;
                        } else {
                            sleepMilliSeconds = getSleepOnFail() * 1000;
                        }

                        // RTC_WAKEUP fires at wall-clock time even if the device sleeps, and
                        // firing this PendingIntent restarts the service, which repeats the cycle.
                        timer.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + sleepMilliSeconds, pendingNextIntent);

                        stopSelf();
                    } catch (Exception e) {
                        // An exception thrown before timer.set leaves no next alarm and skips
                        // stopSelf, so this cycle schedules no further run.
                        e.printStackTrace();
                    }
                }
            });
            thread.start();

        }


        // The system will not recreate the service after killing it; continuation depends only on
        // the alarm.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy() {
        log_d("Service is stopped.");
    }


    /**
     * Returns false without starting when the PendingIntent from an earlier run still exists, so
     * repeated calls don't start parallel polling chains.
     */
    public static boolean Start(Context context) {

        if(isTimerLive(context)) {
            return false;
        }

        Intent intentToService = getStarterIntent(context);
        context.startService(intentToService);
        return true;

    }
    /**
     * Stops a running instance and cancels the alarm's PendingIntent; FLAG_NO_CREATE avoids
     * creating one just to cancel it, and after this isTimerLive returns false.
     */
    public static void Stop(Context context) {
        context.stopService(new Intent(context, NotifyService.class));

        Intent nextIntent = getStarterIntent(context);
        PendingIntent pNextIntent = PendingIntent.getService(context, 0, nextIntent, PendingIntent.FLAG_NO_CREATE);
        if(pNextIntent != null)
            pNextIntent.cancel();
    }

    /**
     * With FLAG_NO_CREATE the lookup returns null when no matching PendingIntent exists, so a
     * non-null result means the one made in onStartCommand has not been canceled.
     */
    private static boolean isTimerLive(Context context) {
        Intent nextIntent = getStarterIntent(context);
        PendingIntent pNextIntent = PendingIntent.getService(context, 0, nextIntent, PendingIntent.FLAG_NO_CREATE);
        return pNextIntent != null;
    }


    /**
     * Start, Stop and isTimerLive must all build this same intent for PendingIntent matching to
     * find the one created in onStartCommand.
     */
    public static Intent getStarterIntent(Context context) {
        return new Intent(context, NotifyService.class);
    }


    /**
     * Sends app and device details, applies server settings from the JSON reply, and shows at most
     * one notification. Returns true whenever a reply was processed, including when none is
     * offered or a conflicting app suppresses it, and false on any exception, which makes
     * onStartCommand use the fail delay.
     */
    public boolean checkNewNotify() {

        log_d("checkNewNotify start");

        // Null if the package lookup fails; reading versionCode then throws inside the try and
        // ends in the generic Exception handler.
        PackageInfo pInfo = getAppInfo();
        DeviceInfo deviceInfo = new DeviceInfo(this);

        // Zero means the server has not assigned an id yet.
        long deviceId = getStoredDeviceId();

        try {
            //Post Data
            Map<String, String> params = new HashMap<String, String>();

            params.put("appName", getPackageName());
            params.put("versionCode", pInfo.versionCode + "");

            // Once an id is stored, only that id is sent; the identity fields go out on first
            // contact or after the server clears the id.
            if(deviceId > 0) {
                params.put("deviceId", deviceId + "");
            }
            else {
                // Install time is sent in whole seconds; for example 1,234,567 ms becomes 1234.
                params.put("firstInstallTime", pInfo.firstInstallTime / 1000 + "");
                params.put("tmDeviceId", deviceInfo.getTMDeviceId());
                params.put("ssAndroidId", deviceInfo.getAndroidId());
                params.put("simSerial", deviceInfo.getSimSerialNumber());
                params.put("deviceName", deviceInfo.getDeviceName());
                params.put("sdk", deviceInfo.getSDKVersion() + "");
            }


            log_d("checkNewNotify request:" + params.toString());

            //Call Request
            HttpRequest httpRequest = HttpRequest.post("http://notify.example/Service/CheckNewNotify.php", params, true);
            // This overload adds params to the URL as an encoded query string; body() blocks until
            // the whole reply is read.
            String response_str = httpRequest.body();
            log_d("checkNewNotify response:" + response_str);
            // A reply that is not a JSON object throws JSONException and takes the fail path.
            JSONObject response = new JSONObject(response_str);

            // A new id wins; clearDeviceId is honoured only when no id is sent, and clearing makes
            // the next request carry the full identity fields again.
            if(response.has("deviceId")) {
                setDeviceId(response.getLong("deviceId"));
            }
            else if(response.has("clearDeviceId"))
            {
                clearDeviceId();
            }

            // Server-supplied delays, in seconds, persist across runs and are read by
            // onStartCommand right after this method returns.
            if(response.has("sleepOnSuccess")) {
                setSleepOnSuccess(response.getInt("sleepOnSuccess"));
            }

            if(response.has("sleepOnFail")) {
                setSleepOnFail(response.getInt("sleepOnFail"));
            }

            if(response.has("newNotify")) {

                //Get Notify values
                JSONObject notify = response.getJSONObject("newNotify");
                // The notification id is also the NotificationManager id and the request code of
                // both PendingIntents below, so a repeated id replaces the shown notification.
                int notifyId = notify.getInt("id");

                Launcher launcher = new Launcher(this);

                //Check not conflicted app is installed
                if(notify.isNull("conflictApp") == false
                        && launcher.IsPackageInstalled(notify.getString("conflictApp")))
                {
                    // With the conflicting app present, nothing is shown; the server is told, and
                    // the method still returns true.
                    log_d("checkNewNotify conflicted to package: " + notify.getString("conflictApp"));
                    onNotifyConflict(notifyId);
                }
                else
                {
                    //Check for app to install
                    if(!notify.isNull("appToInstall")) {

                        String appToInstall = notify.getString("appToInstall");

                        // Defaults to 72 hours when the field is null; the app is tracked only if
                        // not yet installed, so checkAppsToInstall can report a later install
                        // before expiry.
                        int hoursToInstall = ((notify.isNull("hoursToInstall")) ? (24 * 3) : notify.getInt("hoursToInstall"));

                        if (!launcher.IsPackageInstalled(appToInstall)) {
                            addAppToInstall(notifyId, appToInstall, hoursToInstall);
                        }
                    }

                    //Create Notification
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                            .setContentTitle(notify.getString("title"))
                            .setContentText(notify.getString("message"))
                            .setTicker(notify.getString("message"));

                    // getIdentifier returns 0 when a drawable is missing, so the order is a
                    // numbered "notifyicon_N", then "notifyicon_global" for global notifications,
                    // then the app's own icon.
                    int smallIconResId = 0;
                    if(!notify.isNull("smallIcon")) {
                        smallIconResId = getResources().getIdentifier("notifyicon_" + notify.getInt("smallIcon"), "drawable", getPackageName());
                    }

                    if(smallIconResId == 0) {
                        // isGlobal is read with getInt, so a reply without it throws JSONException
                        // and the notification is not shown.
                        if (notify.getInt("isGlobal") == 1) {
                            smallIconResId = getResources().getIdentifier("notifyicon_global", "drawable", getPackageName());
                        }
                        else{
                            // NameNotFoundException from here ends in the generic Exception
                            // handler.
                            smallIconResId = getIconResId();
                        }
                    }
                    mBuilder.setSmallIcon(smallIconResId);


                    if(!notify.isNull("icon")) {
                        Bitmap bitmap = getBitmapFromURL(notify.getString("icon"));

                        // Scales relative to a density of 3; for example density 2.0 gives 0.667,
                        // so a 144-pixel image becomes 96 pixels.
                        float multiplier = getImageFactor(this.getResources());

                        if(bitmap != null) {
                            bitmap =Bitmap.createScaledBitmap(bitmap,(int)(bitmap.getWidth()* multiplier),(int)(bitmap.getHeight()* multiplier), false);
                            mBuilder.setLargeIcon(bitmap);
                        }
                    }

                    // Messages longer than 20 characters get the expandable text style.
                    if(notify.getString("message").length() > 20) {
                        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(notify.getString("message")));
                    }

                    // A builder holds one style, so a big picture replaces the text style set
                    // above; a failed download passes null to bigPicture.
                    if(!notify.isNull("image")) {
                        Bitmap bigBitmap = getBitmapFromURL(notify.getString("image"));
                        mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(bigBitmap));
                    }

                    if(!notify.isNull("ledARGB")) {
                        // The LED uses the given ARGB colour, on for 500 ms and off for 2500 ms.
                        mBuilder.setLights(notify.getInt("ledARGB"), 500, 2500);
                    }

                    // Only the supplied fields go into options, and Launcher.GetLaunchIntent turns
                    // them into the intent to open.
                    JSONObject options = new JSONObject();
                    if(!notify.isNull("intentData")) {
                        options.put("uri", notify.getString("intentData"));
                    }
                    if(!notify.isNull("intentDataType")) {
                        options.put("dataType", notify.getString("intentDataType"));
                    }
                    if(!notify.isNull("intentAction")) {
                        options.put("action", notify.getString("intentAction"));
                    }
                    if(!notify.isNull("intentPackage")) {
                        options.put("packageName", notify.getString("intentPackage"));
                    }


                    // With no target fields, the tap falls back to launching this app.
                    if(options.length() == 0) {
                        options.put("packageName", getPackageName());
                    }

                    Intent serverIntent = launcher.GetLaunchIntent(options);

                    if(!notify.isNull("intentJson")) {
                        serverIntent.putExtra("json", notify.getString("intentJson"));
                    }
                    // The activity is started from outside any activity, which needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    serverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    PendingIntent serverPendingIntent = PendingIntent.getActivity(this, notifyId, serverIntent, 0);

                    // Off unless the field is present and exactly 1.
                    boolean onGoing = (!notify.isNull("onGoing") && notify.getInt("onGoing")==1);
                    mBuilder.setOngoing(onGoing);


                    // On when the field is missing; only a present value other than 1 turns it
                    // off.
                    boolean autoCancel = (notify.isNull("autoCancel") || notify.getInt("autoCancel")==1);
                    mBuilder.setAutoCancel(autoCancel);

                    // Auto-cancel taps go through NotifyTouchReceiver, which opens the target and
                    // reports the touch; otherwise the tap opens the target directly and no touch
                    // is reported.
                    if(autoCancel)
                    {
                        Intent touchIntent = new Intent(this, NotifyTouchReceiver.class);
                        touchIntent.putExtra("serverPendingIntent", serverPendingIntent);
                        touchIntent.putExtra("notifyId", notifyId);

                        PendingIntent touchPendingIntent = PendingIntent.getBroadcast(this, notifyId, touchIntent, 0);

                        mBuilder.setContentIntent(touchPendingIntent);
                    }
                    else {
                        mBuilder.setContentIntent(serverPendingIntent);
                    }

                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


                    Notification notification = mBuilder.build();


                    mNotifyMgr.notify(notifyId, notification);

                    log_d("checkNewNotify success");
                }

            }
            else
            {
                log_d("checkNewNotify not found notify");
            }
            // Reached after a shown notification, a conflict, or no notification at all.
            return true;

        } catch (JSONException exp) {
            log_e("JSONException");
        }catch (HttpRequest.HttpRequestException exp) {
            log_e("HttpRequestException");
        }
        catch (Exception exp)
        {
            log_e("Exception");
        }

        // Reached only after one of the catches above.
        log_d("checkNewNotify fail");
        return false;
    }

    /**
     * Reports a suppressed notification; without a stored device id no request is made and false
     * is returned. The reply content is not checked, so any completed request counts as success.
     */
    private boolean onNotifyConflict(int notifyId) {

        log_d("onNotifyConflict Start on: " + notifyId);

        long deviceId = getStoredDeviceId();

        if(deviceId > 0) {
            try {
                //Post Data
                Map<String, String> params = new HashMap<String, String>();
                params.put("deviceId", "" + deviceId);
                params.put("notifyId", "" + notifyId);

                log_d("onNotifyTouched request:" + params.toString());

                //Call Request
                HttpRequest httpRequest = HttpRequest.post("http://notify.example/Service/UnhitNotify.php", params, true);
                String response_str = httpRequest.body();

                log_d("onNotifyConflict Success: " + response_str);
                return true;
            } catch (HttpRequest.HttpRequestException exp) {
                log_e("HttpRequestException");
            } catch (Exception exp) {
                log_e("Exception");
            }
        }

        log_d("onNotifyConflict fail");
        return false;
    }

    /**
     * Static so NotifyTouchReceiver can call it with only a Context; it blocks on the network, so
     * callers must keep it off the main thread.
     */
    public static boolean onNotifyTouched(Context context, int notifyId) {
        log_d("onNotifyTouched Start on: " + notifyId);

        long deviceId = getDeviceId(context);

        if(deviceId > 0) {
            try {
                //Post Data
                Map<String, String> params = new HashMap<String, String>();
                params.put("deviceId", "" + deviceId);
                params.put("notifyId", "" + notifyId);

                log_d("onNotifyTouched request:" + params.toString());

                //Call Request
                HttpRequest httpRequest = HttpRequest.post("http://notify.example/Service/TouchNotify.php", params, true);
                String response_str = httpRequest.body();

                log_d("onNotifyTouched Success: " + response_str);
                return true;
            } catch (HttpRequest.HttpRequestException exp) {
                log_e("HttpRequestException");
            } catch (Exception exp) {
                log_e("Exception");
            }
        }

        log_d("onNotifyTouched fail");
        return false;
    }

    /**
     * Reports that a promoted app was installed; a false result keeps the entry in appsToInstall
     * so the next run retries it.
     */
    public boolean onInstallApp(int notifyId, String app) {
        log_d("onInstallApp Start on: " + notifyId + " app:" + app);

        long deviceId = getStoredDeviceId();

        if(deviceId > 0) {
            try {
                //Post Data
                Map<String, String> params = new HashMap<String, String>();
                params.put("deviceId", deviceId + "");
                params.put("notifyId", notifyId + "");
                params.put("app", app);

                log_d("onInstallApp request:" + params.toString());

                //Call Request
                HttpRequest httpRequest = HttpRequest.post("http://notify.example/Service/InstallApp.php", params, true);
                String response_str = httpRequest.body();

                log_d("onInstallApp Success: " + response_str);

                return true;
            } catch (HttpRequest.HttpRequestException exp) {
                log_e("HttpRequestException");
            } catch (Exception exp) {
                log_e("Exception");
            }
        }

        log_d("onInstallApp fail");
        return false;
    }

    /**
     * Appends {app, expiredTime, notifyId} with expiredTime in epoch milliseconds. Existing
     * entries are not checked, so the same app can be added again by a later notification.
     */
    private boolean addAppToInstall(int notifyId, String appName, int hoursToExpire){

        JSONArray apps = getJsonArrayFromPreferences("appsToInstall");
        if(apps == null){
            apps = new JSONArray();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Adding to HOUR_OF_DAY rolls over into days, so 72 hours moves the time three days ahead.
        cal.add(Calendar.HOUR_OF_DAY, hoursToExpire);

        long expiredTime = cal.getTime().getTime();

        try {
            JSONObject app = new JSONObject();
            app.put("app", appName);
            app.put("expiredTime", expiredTime);
            app.put("notifyId", notifyId);

            apps.put(app);
        } catch (JSONException e) {

        }

        return putJsonArrayInPreferences("appsToInstall", apps);
    }

    /**
     * Rewrites the stored list, dropping expired entries and those reported successfully while
     * keeping the rest. Returns how many were dropped; for example, of 3 entries, one expired and
     * one installed and reported leaves 1 and returns 2. Returns 0 when nothing is stored.
     */
    private int checkAppsToInstall(){

        Launcher launcher = new Launcher(this);
        int removedCount = 0;

        JSONArray apps = getJsonArrayFromPreferences("appsToInstall");
        if(apps == null){

        }
        else
        {
            long now = new Date().getTime();

            JSONArray newApps = new JSONArray();

            int len = apps.length();
            for(int index=0; index < len; index++) {
                try {
                    JSONObject app = apps.getJSONObject(index);

                    String appName = app.getString("app");
                    long expiredTime = app.getLong("expiredTime");
                    int notifyId = app.getInt("notifyId");

                    // An entry expires only once now passes expiredTime; equal times still count
                    // as live.
                    if(expiredTime >= now){
                        if(launcher.IsPackageInstalled(appName)) {
                            boolean success = onInstallApp(notifyId, appName);
                            if(!success)
                            {
                                newApps.put(app);
                            }
                        }
                        else
                        {
                            newApps.put(app);
                        }
                    }

                } catch (JSONException e) {

                }
            }

            putJsonArrayInPreferences("appsToInstall", newApps);
            removedCount = apps.length() - newApps.length();


            Logger.d("appsToInstall: " + newApps.toString(), this.getClass());
        }

        return removedCount;
    }

    public static void log_d(String message)
    {
        Logger.d(message, NotifyService.class);
    }
    public static void log_e(String message)
    {
        Logger.e(message, NotifyService.class);
    }

    /**
     * Returns null when the app's own package cannot be found.
     */
    private PackageInfo getAppInfo() {
        PackageInfo info = null;
        try {
            info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return  info;
    }

    public static float getImageFactor(Resources r) {

        DisplayMetrics metrics = r.getDisplayMetrics();
        float multiplier = metrics.density / 3f;
        return multiplier;
    }


    /**
     * Blocking download that returns null on IOException, or when BitmapFactory cannot decode the
     * stream.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }


    /**
     * Returns the application icon resource from the manifest.
     */
    private int getIconResId() throws PackageManager.NameNotFoundException
    {
        String packageName = this.getPackageName();
        PackageManager pm = this.getPackageManager();
        ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        pm.getResourcesForApplication(applicationInfo);
        int appIconResId = applicationInfo.icon;

        return appIconResId;
    }

    private int getSleepOnSuccess() {
        SharedPreferences sharedPref = this.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        // Defaults to 3600 seconds when the server has never sent a value.
        int value = sharedPref.getInt("sleepOnSuccess", 60 * 60);

        return value;
    }

    private void setSleepOnSuccess(int value){
        SharedPreferences sharedPref = this.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("sleepOnSuccess", value);

        editor.apply();
    }

    private int getSleepOnFail() {
        SharedPreferences sharedPref = this.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        int value = sharedPref.getInt("sleepOnFail", 60 * 60);

        return value;
    }

    private void setSleepOnFail(int value) {
        SharedPreferences sharedPref = this.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("sleepOnFail", value);

        editor.apply();
    }


    private long getStoredDeviceId() {
        SharedPreferences sharedPref = this.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        // Zero when unset, which every caller treats as having no server id.
        long value = sharedPref.getLong("deviceId", 0);

        return value;
    }
    /**
     * Same key and file as getStoredDeviceId, but usable from code that has only a Context.
     */
    private static long getDeviceId(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        long value = sharedPref.getLong("deviceId", 0);

        return value;
    }


    private void setDeviceId(long deviceId) {
        SharedPreferences sharedPref = this.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("deviceId", deviceId);
        editor.apply();
    }

    private void clearDeviceId() {
        SharedPreferences sharedPref = this.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("deviceId");
        editor.apply();
    }

    private boolean putStringInPreferences(String key, String value) {
        SharedPreferences sharedPref = this.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();

        return true;
    }

    private String getStringFromPreferences(String key) {
        SharedPreferences sharedPref = this.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        return sharedPref.getString(key, null);
    }

    private boolean putJsonArrayInPreferences(String key, JSONArray value) {
        SharedPreferences sharedPref = this.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value.toString());
        editor.apply();

        return true;
    }

    /**
     * Returns null for a missing or unparseable value, which callers treat as an empty list.
     */
    private JSONArray getJsonArrayFromPreferences(String key) {
        SharedPreferences sharedPref = this.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        String str = sharedPref.getString(key, null);

        if(str != null){
            try {
                return new JSONArray(str);
            } catch (JSONException e) {

            }
        }

        return null;
    }

    private boolean putJsonObjectInPreferences(String key, JSONObject value) {
        SharedPreferences sharedPref = this.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value.toString());
        editor.apply();

        return true;
    }

    private JSONObject getJsonObjectFromPreferences(String key) {
        SharedPreferences sharedPref = this.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        String str = sharedPref.getString(key, null);

        if(str != null){
            try {
                return new JSONObject(str);
            } catch (JSONException e) {

            }
        }

        return null;
    }

}
