/*
 * Checks that UID's static getters read the identifiers planted in Robolectric's shadows: the
 * telephony device id, subscriber id and SIM serial, the secure ANDROID_ID setting, and the Wi-Fi
 * MAC address. Each getter takes only the Context. Every getter except getDeviceId must return its
 * planted value unchanged.
 */
package ir.obvilin.tapesh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class UIDTest {

    @Test
    public void readsTheDeviceIds() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("356938035643809");
        telephony.setSimSerialNumber("8998101234567890123");
        telephony.setSubscriberId("432110123456789");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The MAC address is reached through the WifiManager's connection info, so a WifiInfo is
        // built, given the address and installed as that connection.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        // getDeviceId's expected value is none of the planted strings; the whole string is
        // compared for exactly these inputs.
        assertEquals("ffffffff-9eaf-9658-9ae7-f974683c5418", UID.getDeviceId(app));
        assertEquals("9774d56d682e549c", UID.getUuid(app));
        assertEquals("356938035643809", UID.getImei(app));
        assertEquals("432110123456789", UID.getImsi(app));
        assertEquals("8998101234567890123", UID.getIccid(app));
        assertEquals("02:11:22:33:44:55", UID.getMac(app));
    }
}
