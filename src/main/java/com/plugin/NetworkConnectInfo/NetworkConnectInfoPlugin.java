/*
 * Answers three JavaScript actions: echoing a string, asking for fine location permission, and
 * returning details of the current Wi-Fi connection as JSON. execute refreshes mActivity and
 * dispatches by action name; unknown actions return false, so Cordova reports them as invalid.
 */
package com.plugin.NetworkConnectInfo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkConnectInfoPlugin extends CordovaPlugin {

    private Activity mActivity;

    /**
     * Executes the given action.
     *
     * @param action          The action to execute.
     * @param args            The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return Whether the action was valid.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        mActivity = cordova.getActivity();
        switch (action) {
            case "coolMethod":
                String message = args.getString(0);
                this.coolMethod(message, callbackContext);
                return true;
            case "requestPermission":
                // No callback is invoked for this action, so the JavaScript side gets no success
                // or error reply.
                requestPermission(mActivity);
                return true;
            case "getConnectWifiInfo":
                getConnectWifiInfo(callbackContext);
                return true;
            default:
                return false;
        }
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is fixed, and the outcome arrives in the Activity's permission
            // callback, which isn't read here. Newer Android versions require fine location before
            // they report the real SSID and BSSID.
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    private void getConnectWifiInfo(CallbackContext callbackContext) throws JSONException {
        // Uses the application context's WifiManager; a null service leads to the error callback
        // instead.
        WifiManager wifiManager = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // The IPv4 address as the single int WifiInfo returns, passed to JavaScript without
            // conversion to dotted form.
            int ipAddress = wifiInfo.getIpAddress();
            String macAddress = wifiInfo.getMacAddress();
            int networkId = wifiInfo.getNetworkId();
            // SSID as the platform returns it, which may include surrounding double quotes.
            String wifiSSID = wifiInfo.getSSID();
            String wifiBSSID = wifiInfo.getBSSID();

            JSONObject callbackMsg = new JSONObject();
            callbackMsg.put("ipAddress", ipAddress);
            callbackMsg.put("macAddress", macAddress);
            callbackMsg.put("networkId", networkId);
            callbackMsg.put("wifiSSID", wifiSSID);
            callbackMsg.put("wifiBSSID", wifiBSSID);

            callbackContext.success(callbackMsg);
        } else {
            callbackContext.error("wifiManager is null");
        }
    }
}
