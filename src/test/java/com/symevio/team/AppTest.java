package com.symevio.team;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Starts the app as its launcher does, and calls its plugins as the page does, by service name. */
public abstract class AppTest {

    protected MainActivity activity;
    protected PluginResult result;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected CordovaWebView webView() {
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
    }

    /** Runs service.action with the JSON array args; false where the plugin refuses the action. */
    protected boolean exec(String service, String action, String args) throws JSONException {
        CallbackContext callback = new CallbackContext("1", webView()) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        };
        return webView().getPluginManager().getPlugin(service).execute(action, new JSONArray(args), callback);
    }
}
