/*
 * Collects device identifiers and build facts for the Context it is given. The three identifier
 * getters pass that context on to UID, while the device name and SDK level are read directly from
 * Build.
 */
package ir.obvilin.tapesh;

import android.content.Context;
import android.os.Build;

public class DeviceInfo {

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getTMDeviceId() {
        return UID.getImei(context);
    }

    public String getAndroidId() {
        return UID.getUuid(context);
    }

    public String getSimSerialNumber() {
        return UID.getIccid(context);
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }
}
