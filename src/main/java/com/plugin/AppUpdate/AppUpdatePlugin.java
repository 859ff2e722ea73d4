/*
 * Downloads an APK from a URL given by JavaScript into a download folder, then launches the system
 * installer on it while a horizontal progress dialog shows. execute routes two actions;
 * updateAndInstall checks the file name, registers mDownloadReceiver and starts a background
 * thread in downloadFileBase. That thread reports start, progress, finish or failure as
 * broadcasts. The receiver, running on the main thread, creates, updates and dismisses the dialog,
 * and unregisters itself on any ending action. execute sets mActivity before any other method
 * reads it.
 */
package com.plugin.AppUpdate;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdatePlugin extends CordovaPlugin {

    /**
     * Created on the start broadcast and set back to null on an ending one, so a later download
     * builds a fresh dialog.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Refreshed on every execute call; the download thread, the receiver and the installer all
     * read it.
     */
    private Activity mActivity;
    private static final String TAG = "AppUpdatePlugin";
    /**
     * Action names passed only between the download thread and mDownloadReceiver within this
     * class.
     */
    private static final String ACTION_DL_START = "app.update.start";
    private static final String ACTION_DL_PROGRESS = "app.update.progress";
    private static final String ACTION_DL_RESTART = "app.update.restart";
    private static final String ACTION_DL_FINISH = "app.update.finish";
    private static final String ACTION_DL_CANCEL = "app.update.cancel";
    private static final String ACTION_DL_FAILED = "app.update.failed";
    private static final String ACTION_DL_CLOSE = "app.update.close";
    /**
     * Runs on the main thread, so all dialog work happens here rather than on the download thread.
     */
    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver onReceive: " + action);
            if (action.equals(ACTION_DL_START)) {
                showUpdateDialog(mActivity);
            } else if (action.equals(ACTION_DL_FINISH) || action.equals(ACTION_DL_CANCEL)
                    || action.equals(ACTION_DL_FAILED) || action.equals(ACTION_DL_CLOSE)) {
                // the download may fail before the dialog was ever shown
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                // Pairs with registerUpdateReceiver, which runs once per update request, so the
                // receiver is registered only while a download is in progress.
                context.unregisterReceiver(mDownloadReceiver);
            } else if (action.equals(ACTION_DL_PROGRESS)) {
                // Percent from 0 to 100 computed by the download loop; 0 if the extra is absent.
                int progress = intent.getIntExtra("progress", 0);
                mProgressDialog.setProgress(progress);
            } else if (action.equals(ACTION_DL_RESTART)) {

            }
        }
    };

    /**
     * Must run before downloadFileBase starts its thread, or early broadcasts such as the start
     * action would go unheard.
     */
    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DL_START);
        filter.addAction(ACTION_DL_RESTART);
        filter.addAction(ACTION_DL_FINISH);
        filter.addAction(ACTION_DL_CANCEL);
        filter.addAction(ACTION_DL_FAILED);
        filter.addAction(ACTION_DL_CLOSE);
        filter.addAction(ACTION_DL_PROGRESS);
        mActivity.registerReceiver(mDownloadReceiver, filter);
    }

    private void showUpdateDialog(Activity activity) {
        // A new dialog is built only when none is showing, so a repeated start broadcast doesn't
        // stack dialogs.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置进度条的形式为横线
            mProgressDialog.setMessage("下载更新包");
            mProgressDialog.setProgress(0);// 设置进度条
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Not cancelable, so the dialog stays up until a finish, cancel, failed or close
            // broadcast dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    private void downloadFileBase(String url, final String destFileDir, final String destFileName) {
        // Directory and name are joined with a plain slash; updateAndInstall has already checked
        // that the name stays inside the directory.
        final String destFileFullLoadPath = destFileDir + "/" + destFileName;
        // Network and file I/O run on a new thread because Android rejects network calls on the
        // main thread; results come back only through broadcasts.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    Log.d(TAG, "startTime: " + startTime);
                    URL currentUrl = new URL(url);
                    URLConnection conn = currentUrl.openConnection();
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    int fileSize = conn.getContentLength();// 根据响应获取文件大小
                    // A known length is required because each progress value divides by it;
                    // getContentLength gives -1 when the server sends none, which ends the
                    // download here.
                    if (fileSize <= 0) throw new RuntimeException("无法获知文件大小 ");
                    if (is == null) throw new RuntimeException("stream is null");
                    // 把数据存入路径+文件名
                    File file = new File(destFileDir);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(destFileFullLoadPath);

                    byte buf[] = new byte[1024];
                    int downLoadFileSize = 0;
                    // Sent only after the stream and output file are open, so failures before this
                    // point never show the dialog.
                    mActivity.sendBroadcast(new Intent(ACTION_DL_START));
                    do {
                        // 循环读取
                        int numread = is.read(buf);
                        // read returns -1 at end of stream, the only way out of the loop.
                        if (numread < 0) {
                            break;
                        }
                        fos.write(buf, 0, numread);
                        downLoadFileSize += numread;
                        Log.d(TAG, "downLoadFileSize: " + downLoadFileSize + " fileSize: " + fileSize);
                        Intent intent = new Intent(ACTION_DL_PROGRESS);
                        // Percent of bytes so far, e.g. 512 of 2048 bytes gives 0.25 × 100 = 25.
                        intent.putExtra("progress", (int) (((float) downLoadFileSize / fileSize) * 100));
                        mActivity.sendBroadcast(intent);
                    }while (true);
                    long totalTime = System.currentTimeMillis() - startTime;
                    Log.d(TAG, "download success totalTime: " + totalTime);
                    fos.close();
                    is.close();
                    // Finish is broadcast before installing, so the dialog is dismissed and the
                    // receiver unregistered first.
                    mActivity.sendBroadcast(new Intent(ACTION_DL_FINISH));
                    installApp(mActivity.getApplicationContext(), new File(destFileFullLoadPath));
                } catch (Exception e) {
                    // Any error from URL parsing through the download ends in the close action, so
                    // the receiver still removes the dialog and unregisters.
                    Log.e(TAG, "error: " + e.getMessage(), e);
                    mActivity.sendBroadcast(new Intent(ACTION_DL_CLOSE));
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }


    private void installApp(Context context, File file){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the application context, not an Activity, starts the installer.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, mActivity.getPackageName() + ".FileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    private void requestExternalRWPermission(Activity activity, Integer requestCode) {
        // Asks for both read and write only when write isn't yet granted; before Android M,
        // permissions come from install time, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives later in the Activity's permission callback; this method doesn't
            // wait for it.
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }


    /**
     * Executes the request and returns PluginResult.
     *
     * @param action          The action to execute.
     * @param args            JSONArray of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True if the action was valid, or false if not.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "action: " + action);
        // Stored first because every handler below, and the download thread, use it.
        mActivity = cordova.getActivity();
        if (action.equals("checkRWPermission")) {
            // Both actions expect one JSON object as the first argument; a missing key throws
            // JSONException out of execute.
            final JSONObject properties = args.getJSONObject(0);
            int requestCode = properties.getInt("requestCode");
            checkRWPermission(requestCode, callbackContext);
            return true;
        } else if (action.equals("updateAndInstall")) {
            JSONObject properties = args.getJSONObject(0);
            String downloadUrl = properties.getString("downloadUrl");
            String appName = properties.getString("appName");
            updateAndInstall(downloadUrl, appName, callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Resolves both paths canonically, following .. segments, and accepts the name only if it
     * lands strictly below the directory. E.g. "app.apk" passes, "../app.apk" resolves beside the
     * directory and fails, and an empty name resolves to the directory itself, which lacks the
     * trailing separator and fails.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void checkRWPermission(Integer requestCode, CallbackContext callbackContext) {
        requestExternalRWPermission(mActivity, requestCode);
        // Success is sent at once, before the user answers the prompt, so it doesn't mean the
        // permission was granted.
        callbackContext.success();
    }

    private void updateAndInstall(String downloadUrl, String appName, CallbackContext callbackContext) {
        if (downloadUrl != null && downloadUrl.length() > 0) {
            // On N and later the APK goes to app-internal files, which the installer can reach
            // only through the FileProvider; earlier versions use shared external storage.
            String destFileDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? new File(mActivity.getBaseContext().getFilesDir(), "Download/").getAbsolutePath()
                    : new File(Environment.getExternalStorageDirectory(), "Download/").getAbsolutePath();
            // Checked before the receiver is registered, so a rejected name leaves nothing
            // registered.
            if (!isInsideDir(destFileDir, appName)) {
                callbackContext.error("Invalid appName.");
                return;
            }
            registerUpdateReceiver();
            downloadFileBase(downloadUrl, destFileDir, appName);
            // Success means the download started, not that it finished; the outcome shows only in
            // the dialog and the installer.
            callbackContext.success(downloadUrl);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
}
