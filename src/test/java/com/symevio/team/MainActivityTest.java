/*
 * Checks that starting MainActivity loads the bundled www/index.html into the web view, and that
 * the plugin manager resolves the AppUpdate and NetworkConnectInfo service names to their plugin
 * classes.
 */
package com.symevio.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.plugin.AppUpdate.AppUpdatePlugin;
import com.plugin.NetworkConnectInfo.NetworkConnectInfoPlugin;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startLoadsLaunchPageAndRegistersBothPlugins() {
        // 100 is the view id that AppTest also uses to find the Cordova system web view.
        WebView page = activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
        PluginManager plugins = webView().getPluginManager();
        assertTrue(plugins.getPlugin("AppUpdate") instanceof AppUpdatePlugin);
        assertTrue(plugins.getPlugin("NetworkConnectInfo") instanceof NetworkConnectInfoPlugin);
    }
}
