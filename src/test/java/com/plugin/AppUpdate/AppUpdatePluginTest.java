/*
 * Robolectric tests of the AppUpdate plugin, which they call by service name through AppTest.exec.
 * Before each test a loopback HTTP server starts that serves a known 5000-byte payload, and it is
 * stopped after the test. The update tests ask the plugin to download that payload. They then pump
 * the main looper with runUntil until either the installer VIEW intent appears or the download
 * receiver is gone. The checks cover the saved copy under files/Download, the progress dialog, the
 * removal of the receiver, and the content URI given to the installer, also with SDK_INT forced to
 * 24. They also cover refusal of bad arguments.
 */
package com.plugin.AppUpdate;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.symevio.team.AppTest;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest extends AppTest {

    /**
     * Each test fills this with the low byte of its index (0..255, repeating), so a truncated or
     * shifted copy fails the array comparisons.
     */
    private final byte[] apk = new byte[5000];
    private HttpServer server;
    private String serverUrl;
    private Intent installer;

    /** The update server: serves /app.apk, answers 404 to anything else. */
    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        // Port 0 lets the system choose a free loopback port and backlog 0 takes the default; the
        // chosen port is read back into serverUrl once the server has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
            // A length of -1 sends the 404 with no body, which is how the missing.apk request is
            // made to fail.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? apk.length : -1);
            // Closing the response body ends the exchange; the found case writes exactly the
            // apk.length bytes declared in the header.
            try (OutputStream body = exchange.getResponseBody()) {
                if (found) body.write(apk);
            }
        });
        server.start();
        serverUrl = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    private boolean update(String downloadUrl, String appName) throws Exception {
        // The values are put into the JSON text unescaped, so callers pass only plain URLs and
        // names with no quotes or backslashes.
        return exec("AppUpdate", "updateAndInstall",
                "[{\"downloadUrl\":\"" + downloadUrl + "\",\"appName\":\"" + appName + "\"}]");
    }

    /** Runs the main looper, where the download's broadcasts arrive, until done holds. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // The loop allows at most 1000 rounds of 10 ms, about 10 s, before the final assertion
        // fails; the sleep gives the download time to progress between looper runs.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs any tasks that were queued on the main looper, so callers assert
        // after they have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Whether the installer has been started; permission requests also show up as started activities. */
    private boolean installerStarted() {
        // getNextStartedActivity removes each intent it returns, so the installer found is kept in
        // the field and not looked up again later.
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) installer = started;
        }
        return installer != null;
    }

    private boolean receiverRegistered() {
        return shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("app.update.close"));
    }

    @Test
    public void checkRWPermissionAsksForStorageWithTheGivenCode() throws Exception {
        assertTrue(exec("AppUpdate", "checkRWPermission", "[{\"requestCode\":42}]"));
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code from the args comes back unchanged, with both storage permissions in
        // read-then-write order.
        assertEquals(42, request.requestCode);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void updateAndInstallDownloadsThenOpensTheInstaller() throws Exception {
        assertTrue(update(serverUrl + "/app.apk", "app.apk"));
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals(serverUrl + "/app.apk", result.getStrMessage());
        // The OK result, carrying the URL, arrives before the download finishes; only the
        // installer intent marks the end.
        runUntil(this::installerStarted);

        File saved = new File(activity.getFilesDir(), "Download/app.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // At the end the progress is 100, the dialog is dismissed and the receiver is
        // unregistered.
        assertEquals(100, dialog.getProgress());
        assertFalse(dialog.isShowing());
        assertFalse(receiverRegistered());

        // The file is exposed through the app's FileProvider authority under its download path,
        // with read permission granted to the installer.
        assertEquals("content://com.symevio.team.FileProvider/download/app.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows that the provider maps the URI back to the
        // saved bytes.
        try (InputStream served = activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(apk, served.readAllBytes());
        }

        // Android 7.0 (API 24) refuses file:// URIs handed to other apps, so it too gets the provider's
        int sdk = Build.VERSION.SDK_INT;
        // The finally block restores the real level even if runUntil fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        try {
            // The field is cleared so that only an intent from this second run can satisfy
            // installerStarted.
            installer = null;
            update(serverUrl + "/app.apk", "app.apk");
            runUntil(this::installerStarted);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("content://com.symevio.team.FileProvider/download/app.apk", installer.getData().toString());
    }

    @Test
    public void updateAndInstallRefusesBadArgumentsAndSurvivesAFailedDownload() throws Exception {
        // An unknown action returns false instead of sending an error result.
        assertFalse(exec("AppUpdate", "noSuchAction", "[]"));

        update("", "app.apk");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Expected one non-empty string argument.", result.getStrMessage());

        // An appName containing .. is refused before any download starts: Download/../x.apk would
        // resolve to files/x.apk, which must not exist, and no receiver is registered.
        update(serverUrl + "/app.apk", "../x.apk");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Invalid appName.", result.getStrMessage());
        assertFalse(receiverRegistered());
        assertFalse(new File(activity.getFilesDir(), "x.apk").exists());

        // A 404 still returns OK because the download has only been started; the failure shows up
        // as the receiver being removed, no dialog left showing and no installer started.
        update(serverUrl + "/missing.apk", "app.apk");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        runUntil(() -> !receiverRegistered());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog may never have been created, so null also passes.
        assertTrue(dialog == null || !dialog.isShowing());
        assertFalse(installerStarted());
    }
}
