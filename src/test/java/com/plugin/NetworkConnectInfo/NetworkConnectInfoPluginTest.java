/*
 * Robolectric tests of the NetworkConnectInfo plugin, called by service name through AppTest.exec.
 * They cover the text echo and its empty-text error, a fine-location permission request that
 * depends on whether the permission is already granted, and the Wi-Fi report built from connection
 * info placed on the shadowed WifiManager. They also check that an unknown action is refused.
 */
package com.plugin.NetworkConnectInfo;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.symevio.team.AppTest;

import java.net.InetAddress;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectInfoPluginTest extends AppTest {

    @Test
    public void coolMethodEchoesTextAndRefusesEmptyText() throws Exception {
        assertTrue(exec("NetworkConnectInfo", "coolMethod", "[\"text\"]"));
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("text", result.getStrMessage());

        // An empty string gives an ERROR result carrying the same message that other plugins use
        // for a missing argument.
        exec("NetworkConnectInfo", "coolMethod", "[\"\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Expected one non-empty string argument.", result.getStrMessage());
    }

    @Test
    public void requestPermissionAsksForFineLocationOnlyWhenNotGranted() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        assertTrue(exec("NetworkConnectInfo", "requestPermission", "[]"));
        // With the permission granted, no request is made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
        exec("NetworkConnectInfo", "requestPermission", "[]");
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Asking for the permission sends no plugin result, so the field is still null in this
        // fresh test instance.
        assertNull(result);
    }

    @Test
    public void getConnectWifiInfoReportsTheConnection() throws Exception {
        WifiInfo connection = ShadowWifiInfo.newInstance();
        // The expected ipAddress is read back from getIpAddress() instead of being written out, so
        // the test does not fix the int's byte order for 10.0.0.7.
        shadowOf(connection).setInetAddress(InetAddress.getByAddress(new byte[]{10, 0, 0, 7}));
        shadowOf(connection).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(connection).setNetworkId(3);
        shadowOf(connection).setSSID("office");
        shadowOf(connection).setBSSID("11:22:33:44:55:66");
        // The connection is set on the application context's WifiManager, and getConnectionInfo on
        // that manager then returns it.
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(connection);

        assertTrue(exec("NetworkConnectInfo", "getConnectWifiInfo", "[]"));
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject info = new JSONObject(result.getMessage());
        assertEquals(connection.getIpAddress(), info.getInt("ipAddress"));
        assertEquals("aa:bb:cc:dd:ee:ff", info.getString("macAddress"));
        assertEquals(3, info.getInt("networkId"));
        // The SSID is compared with connection.getSSID() instead of "office", since the form
        // returned can differ from what was set.
        assertEquals(connection.getSSID(), info.getString("wifiSSID"));
        assertEquals("11:22:33:44:55:66", info.getString("wifiBSSID"));
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        assertFalse(exec("NetworkConnectInfo", "noSuchAction", "[]"));
    }
}
