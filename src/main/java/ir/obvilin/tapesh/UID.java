/*
 * Static helpers that read device and SIM identifiers from TelephonyManager, WifiManager and
 * Settings.Secure; getDeviceId folds three of them into one UUID string. Each call reads fresh
 * values, and nothing is cached.
 */
package ir.obvilin.tapesh;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class UID {

    /**
     * Device ID
     *
     * @param context
     * @return String
     */
    public static String getDeviceId(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null value into "null", so hashCode below never throws and
        // a missing value always hashes the same.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // The high 64 bits come from the sign-extended Android ID hash; the low 64 bits put the
        // device id hash in the upper 32 and the SIM serial hash in the lower 32. The mask stops a
        // negative serial hash, such as -1, from filling the upper half with ones.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        String deviceId = deviceUuid.toString();

        return deviceId;
    }

    /**
     * uuid
     *
     * @param context
     * @return String
     */
    public static String getUuid(Context context) {
        String uuid = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        return uuid;
    }

    /**
     * imei
     *
     * @param context
     * @return String
     */

    public static String getImei(Context context) {
        TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = mTelephony.getDeviceId();

        return imei;
    }

    /**
     * imsi
     *
     * @return String
     */

    public static String getImsi(Context context) {
        TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = mTelephony.getSubscriberId();

        return imsi;
    }
    public static String getIccid(Context context) {
        TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Simcard number
        String iccid = mTelephony.getSimSerialNumber();

        return iccid;
    }

    public static String getMac(Context context) {
        WifiManager wifiManager=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo=wifiManager.getConnectionInfo();
        String mac = wInfo.getMacAddress();
        return mac;
    }

}
