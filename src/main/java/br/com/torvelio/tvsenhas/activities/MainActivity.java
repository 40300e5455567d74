/*
 * Runs a full-screen queue-calling display. A WebView is connected to a dashboard URL built from a
 * stored or typed identifier, and two counters, normal and priority, are kept in SharedPreferences
 * and painted into the page as images read from the app's assets. Startup goes from onCreate
 * through an optional chain of storage-permission requests to startMainFlow. startMainFlow either
 * connects or shows the connect form, and it starts two background listeners once. Remote-control
 * keys step, set and call the counters, while MessageListener messages and UDP REFRESH broadcasts
 * reload the page and speak the called number digit by digit. The WebView callbacks share counters
 * and flags that decide when a load counts as a successful connection.
 */
package br.com.torvelio.tvsenhas.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;

import br.com.torvelio.tvsenhas.R;

import support.app.common.core.util.Crypto;
import support.app.common.core.util.Logger;
import support.app.common.core.util.MessageListener;
import support.app.common.core.util.OfflineDashboardTask;
import support.app.common.core.util.SettingsLoader;
import support.app.common.core.util.SoundPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;

public class MainActivity extends AppCompatActivity {

    /**
     * Marker texts that checkPageMarkers looks for in the loaded page's HTML. The broadcast marker
     * must be present before a UDP REFRESH is allowed to reload the page.
     */
    private static final String TvSenhasQueueTag = "{{TVSENHAS}}";
    private static final String TvSenhasBroadcastTag = "{{BROADCAST_REFRESH}}";
    /**
     * First field of a MessageListener message, compared as text in the switch of startMainFlow's
     * handler. The add command calls a number, while remove and clear-all only reload the page.
     */
    private static final String TvSenhasAddCommand = "1401";
    private static final String TvSenhasRemoveCommand = "1402";
    private static final String TvSenhasClearAllCommand = "1403";

    /**
     * Permission Request Codes
     */
    private static final int READ_EXTERNAL_STORAGE_PERMISSION = 1;
    /**
     * Request codes passed to requestPermissions and returned in onRequestPermissionsResult, one
     * per storage permission step.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION = 2;
    private static final int MANAGE_EXTERNAL_STORAGE_PERMISSION = 9;
    /**
     * Used with startActivityForResult for the all-files-access settings screen. It has the same
     * value as READ_EXTERNAL_STORAGE_PERMISSION, but the two come back through different callbacks
     * (onActivityResult versus onRequestPermissionsResult), so they are never mixed up.
     */
    private static final int APPLICATION_SETTING_REQUEST_CODE = 1;

    //region Private Members

    /**
     * General
     */
    private SharedPreferences mAppPreferences;
    /**
     * Rebuilt on every startMainFlow call. The 60-second connection timeout is posted to it, and
     * removeMessages(0) is called on it when a load finishes or fails.
     */
    private Handler mTimerHandler;

    /**
     * True once the first URL override has redirected the WebView to mDashboardUrl, so later
     * navigations are left alone. It is reset to false when a login is refused, so the next
     * override redirects again.
     */
    private boolean mWebViewLoaded = false;
    /**
     * Set by a timeout, a WebView error, a refused login or an unusable URL, and while set,
     * onPageFinished skips its success handling. connect clears it at the start of each attempt.
     */
    private boolean mWebViewError = false;
    /**
     * Values used to prefill the connect form. mPassword holds the encoded text and is decoded
     * with Crypto.decode before display; in this class it is only filled on the CONFIG start path.
     */
    private String mID = "";
    private String mUser = "";
    private String mPassword = "";
    /**
     * Counts page starts and dashboard URL rebuilds since the last success or failure.
     * onPageFinished accepts a load as connected only once it reaches 2, and every failure path
     * resets it to 0.
     */
    private int mPageLoadCount = 0;

    /**
     * After a login attempt, a finished URL containing either of these paths means the server
     * showed its login screen again, and onPageFinished treats that as wrong credentials.
     */
    private final String mLoginDashboard = "/mobile";
    private final String mLoginPage = "/login";
    /**
     * A URL is treated as a dashboard only when it contains this text together with both ? and &.
     * connect rejects any other address with the URL error.
     */
    private final String mOrdersDashboard = "dashboard";

    /**
     * The absolute URL that is actually loaded. It is rebuilt from the connect URL and again from
     * navigated URLs, taking its scheme from mHttpPrefix and its host from getHostAndPort.
     */
    private String mDashboardUrl = "";
    private String mHttpPrefix = "http://";

    /**
     * Stays true until the first dashboard load succeeds. The timeout runnable acts only while it
     * is true, so after the first success, later page loads are never timed out.
     */
    private boolean mFirstLoading = true;
    /**
     * Filled asynchronously by checkPageMarkers after each accepted load. BroadcastListener reads
     * the broadcast flag from its own thread.
     */
    private boolean mHasTvSenhasQueueTag;
    private boolean mHasTvSenhasBroadcastTag;
    /**
     * Connectivity state recorded in startMainFlow. onResume compares it with the current state to
     * decide whether to restart the flow, and the WebView callbacks skip their connection logic
     * while it is false.
     */
    private boolean mIsNetworkAvailable;

    /**
     * Each flag is set to true as soon as its step of the permission chain is reached, whatever
     * the user answers, so each request is made at most once per activity instance.
     * mPermissionProcessRunning keeps only one request outstanding at a time.
     */
    private boolean mIsReadExternalStoragePermitted;
    private boolean mIsWriteExternalStoragePermitted;
    private boolean mIsFullExternalStoragePermitted;
    private boolean mIsAllFilesAccessPermitted;
    private boolean mPermissionProcessRunning;
    /**
     * Makes MessageListener and BroadcastListener start only once, since startMainFlow runs again
     * when the permission chain completes and whenever the network state changes.
     */
    private boolean mListenersStarted;

    /**
     * Layout
     */
    private LinearLayout mLoginArea;
    /**
     * Resolved in initViews, which must run before showProgressBar or showConnectForm use them.
     */
    private LinearLayout mMainArea;
    private LinearLayout mWebViewArea;
    private LinearLayout mProgressBar;

    /**
     * Number
     */
    private int mQueueToCall = 0;
    /**
     * The queue-number dialog currently open, dismissed in onPause. etNumber is its input field.
     */
    private AppCompatDialog numberDialog;
    private EditText etNumber;
    /**
     * Set in initViews and used by the connect button's handler to show and hide the soft
     * keyboard.
     */
    private InputMethodManager imm = null;

    /**
     * WebView
     */
    private WebView mWebView;

    /**
     * Audio
     */
    private SoundPlayer mPlayer;

    /**
     * Order
     */
    private String mCurrentOrder;

    //endregion

    private String mCurrentOrderScript =
                "var owl = $('.owl-carousel'); \n" +
                "if (owl != null) {\n" +
                "\tvar currentIndex = owl.find('.owl-item.active').index();\n" +
                "\tif (currentIndex % 2 === 0) {\n" +
                "\t\t$('.owl-next').trigger('click');\n" +
                "\t}\n" +
                "}";

    //region Private Functions

    private String loadOrderImage(int type, int number) {
        // Reads a whole PNG from the assets: PREFERENCIAL/SENHAP<n>.png when type is 1,
        // NORMAL/SENHAN<n>.png otherwise, with no zero padding. For example, normal number 7 opens
        // NORMAL/SENHAN7.png. The bytes go through Crypto.encode, and callers place the result
        // after a base64 data-URL prefix. On any failure the stack trace is printed and null is
        // returned.
        String strFileName;
        String imageString = null;
        try {
            AssetManager am = this.getAssets();

            if (type == 1) {
                strFileName = String.format("PREFERENCIAL/%s", String.format("SENHAP%s.png", number));
            }
            else {
                strFileName = String.format("NORMAL/%s", String.format("SENHAN%s.png", number));
            }

            InputStream is = am.open(strFileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Encode the image so it can be used as a data URL.

            imageString = Crypto.encode(buffer);

        } catch (Exception e) {

            e.printStackTrace();
        }

        return imageString;
    }

    /**
     * Makes a dialog full screen with no title and hides the system bars in sticky immersive mode.
     * requestFeature only takes effect before the dialog's content is installed, so
     * showNumberDialog calls this between create() and show(). A null dialog is ignored.
     */
    private void configureDialogWindow(AppCompatDialog d) {
        if (d != null) {
            Window w = d.getWindow();
            w.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.requestFeature( Window.FEATURE_NO_TITLE );

            View decorView = w.getDecorView();
            // IMMERSIVE_STICKY lets the bars reappear briefly on a swipe and then hide again on
            // their own. The LAYOUT flags lay the content out as if the bars were absent, so it
            // does not jump when they show.
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Swaps the progress area and the login area. It leaves mMainArea and mWebViewArea as they
     * are, so callers must set those themselves.
     */
    private void showProgressBar(boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginArea.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public static boolean isValidIpAddress(String ipAddress)
    {
        if(ipAddress != null && !ipAddress.isEmpty()) {
            try
            {
                String[] parts = ipAddress.split("\\.");
                if (parts.length != 4) {
                    return false;
                }
                for (String s : parts) {
                    int i = Integer.parseInt(s);
                    if ((i < 0) || (i > 255)) {
                        return false;
                    }
                }
                // split drops trailing empty strings, so 10.0.0.1. still yields four parts; this
                // check is what rejects the trailing dot.
                if (ipAddress.endsWith(".")) {
                    return false;
                }

                return true;
            }
            catch (NumberFormatException nfe)
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Changes the normal counter and shows it. With number -1, the stored value is stepped by
     * operation and clamped to 0..999, so 999 plus one stays 999 and 0 minus one stays 0. Any
     * other number replaces the value directly, without clamping. The page is then updated, the
     * value saved, and mCurrentOrder set so the next call speaks it.
     */
    private void updateNormalNumber(int operation, int number) {
        // 0 = Decrease & 1 = Increase.
        int iQueue = mAppPreferences.getInt(getString(R.string.stPrefNormal), 0);
        SharedPreferences.Editor editorPreference = mAppPreferences.edit();

        if (number == -1) {
            if (operation == 1) {
                iQueue++;

                if (iQueue > 999) {
                    iQueue = 999;
                }
            }
            else {
                iQueue--;

                if (iQueue < 0) {
                    iQueue = 0;
                }
            }
        }
        else {
            iQueue = number;
        }

        // Update the normal number on screen.
        mWebView.evaluateJavascript(mCurrentOrderScript, null);
        // Sets src on every img.normal to the asset image for the new value as a data URL, so the
        // page makes no request for the image.
        final String strScript = String.format(
                "$.each($('img.normal'), function () {\n" +
                        "\t\t\t\t\t$(this).attr('src', '%s');\n" +
                        "\t\t\t\t});",
                String.format("data:image/png;base64,%s", loadOrderImage(0, iQueue)));
        mWebView.evaluateJavascript(strScript, null);
        Logger.i(this, "MainActivity", String.format("NORMAL order on screen: %s", iQueue));

        // Update the internal normal number on storage.
        editorPreference.putInt(getString(R.string.stPrefNormal), iQueue);
        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new value for the next read.
        editorPreference.apply();

        mCurrentOrder = String.valueOf(iQueue);
    }

    /**
     * Hands the final dashboard URL to OfflineDashboardTask through execute. Any exception while
     * starting the task is printed and ignored, so a failure here never interrupts the accepted
     * page load that triggered it.
     */
    private void checkOfflineDashboard(String url) {
        try {
            Logger.i(this, "MainActivity", String.format("Checking offline dashboard: %s", url));
            OfflineDashboardTask task = new OfflineDashboardTask(this);
            task.execute(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getHostAndPort(String strUrl) throws URISyntaxException {
        URI uri = new URI(strUrl);
        String host = uri.getHost();
        int port = uri.getPort();
        String result;

        // Remove the www if exists.
        if (host.startsWith("www.")) {
            result = host.substring(4);

            if (port > 0) {
                result = result + ":" + port;
            }
        }
        else {
            result = host;

            if (port > 0) {
                result = result + ":" + port;
            }
        }

        return result;
    }

    /**
     * Follows the same rules as updateNormalNumber, applied to the priority counter, the
     * img.priority elements and the PREFERENCIAL images. Both methods write mCurrentOrder, so it
     * holds whichever counter was changed last.
     */
    private void updatePriorityNumber(int operation, int number) {
        // 0 = Decrease & 1 = Increase.
        int iQueue = mAppPreferences.getInt(getString(R.string.stPrefPriority), 0);
        SharedPreferences.Editor editorPreference = mAppPreferences.edit();
        final String strScript;

        if (number == -1) {
            if (operation == 1) {
                iQueue++;

                if (iQueue > 999) {
                    iQueue = 999;
                }
            } else {
                iQueue--;

                if (iQueue < 0) {
                    iQueue = 0;
                }
            }
        }
        else {
            iQueue = number;
        }

        // Update the priority number on screen.
        mWebView.evaluateJavascript(mCurrentOrderScript, null);
        strScript = String.format(
                "$.each($('img.priority'), function () {\n" +
                        "\t\t\t\t\t$(this).attr('src', '%s');\n" +
                        "\t\t\t\t});",
                String.format("data:image/png;base64,%s", loadOrderImage(1, iQueue)));
        mWebView.evaluateJavascript(strScript, null);
        Logger.i(this, "MainActivity", String.format("PRIORITY order on screen: %s", iQueue));

        // Update the internal priority number on storage.
        editorPreference.putInt(getString(R.string.stPrefPriority), iQueue);
        editorPreference.apply();

        mCurrentOrder = String.valueOf(iQueue);
    }

    /**
     * Walks a chain of up to four steps: read, write, manage storage (API 30 and up) and all-files
     * access (API 30 and up). Each step runs only when no request is outstanding, so one call
     * starts at most one request, and the result callbacks call back here to continue. When every
     * step is passed with nothing pending, PERMISSIONS_CHECKED is saved and startMainFlow runs, so
     * later launches skip the chain.
     */
    private void requestStoragePermissions() {
        // From API 23 on, storage permissions have to be requested at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.i(this, "MainActivity", "Checking Android permissions...");

            // Check if we have read permission.
            if (!mIsReadExternalStoragePermitted && !mPermissionProcessRunning) {
                // Marked before the check so this step is never repeated, whether the permission
                // was already granted, is granted now or is refused.
                mIsReadExternalStoragePermitted = true;
                int readExternalStoragePermissionCheck = this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

                if (readExternalStoragePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                    Logger.i(this, "MainActivity", "Checking READ_EXTERNAL_STORAGE permission...");
                    mPermissionProcessRunning = true;
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            READ_EXTERNAL_STORAGE_PERMISSION);
                }
            }

            // Check if we have write permission.
            if (!mIsWriteExternalStoragePermitted && !mPermissionProcessRunning) {
                mIsWriteExternalStoragePermitted = true;
                int writeExternalStoragePermissionCheck = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (writeExternalStoragePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                    Logger.i(this, "MainActivity", "Checking WRITE_EXTERNAL_STORAGE permission...");
                    mPermissionProcessRunning = true;
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_EXTERNAL_STORAGE_PERMISSION);
                }
            }

            // Below API 30 the manage and all-files steps do not apply, so their flags are set
            // directly to let the chain complete.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Check if we have full storage permission.
                if (!mIsFullExternalStoragePermitted && !mPermissionProcessRunning) {
                    mIsFullExternalStoragePermitted = true;
                    int manageExternalStoragePermissionCheck = this.checkSelfPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE);

                    if (manageExternalStoragePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                        Logger.i(this, "MainActivity", "Checking MANAGE_EXTERNAL_STORAGE permission...");
                        mPermissionProcessRunning = true;
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE},
                                MANAGE_EXTERNAL_STORAGE_PERMISSION);
                    }
                }
            }
            else {
                mIsFullExternalStoragePermitted = true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Check if we have all files access permission.
                if (!mIsAllFilesAccessPermitted && !mPermissionProcessRunning) {
                    // All-files access is asked for through a settings screen rather than the
                    // permission dialog. Its answer arrives in onActivityResult, or immediately
                    // inside requestAllFilesAccess when access is already held.
                    mPermissionProcessRunning = true;
                    Logger.i(this, "MainActivity", "Checking STORAGE permission...");
                    requestAllFilesAccess();
                }
            }
            else {
                mIsAllFilesAccessPermitted = true;
            }

            // Completion check. It passes only when this call started no new request; otherwise
            // the chain resumes from the next result callback.
            boolean isPermissionGranted = mAppPreferences.getBoolean("br.com.torvelio.tvsenhas.PERMISSIONS_CHECKED", false);

            if (!isPermissionGranted) {
                SharedPreferences.Editor editor = mAppPreferences.edit();
                if (!mPermissionProcessRunning &&
                        mIsReadExternalStoragePermitted &&
                        mIsWriteExternalStoragePermitted &&
                        mIsFullExternalStoragePermitted &&
                        mIsAllFilesAccessPermitted) {
                    editor.putBoolean("br.com.torvelio.tvsenhas.PERMISSIONS_CHECKED", true);
                    editor.apply();

                    startMainFlow();
                }
            }
        }
    }

    /**
     * Reads the whole page HTML through JavaScript and records which marker texts it contains. The
     * result arrives later in the callback on the UI thread as a JSON-encoded string. The markers
     * contain no quote or backslash, so contains still finds them in that encoding. A null result
     * leaves both flags unchanged.
     */
    private void checkPageMarkers() {
        try {
            if (mWebView != null) {
                mWebView.evaluateJavascript("(function() { return document.documentElement.outerHTML; })();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String html) {
                        if (html != null) {
                            mHasTvSenhasQueueTag = html.contains(TvSenhasQueueTag);
                            mHasTvSenhasBroadcastTag = html.contains(TvSenhasBroadcastTag);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reapplies both stored counters to the page after every finished load, because a reload
     * brings back the page's own images. Unlike the update methods, it touches neither the
     * carousel nor mCurrentOrder.
     */
    private void refreshOrderImages() {
        int iQueue = mAppPreferences.getInt(getString(R.string.stPrefNormal), 0);
        int iPriority = mAppPreferences.getInt(getString(R.string.stPrefPriority), 0);

        final String strScript = String.format(
                "$.each($('img.normal'), function () {\n" +
                        "\t\t\t\t\t$(this).attr('src', '%s');\n" +
                        "\t\t\t\t});",
                String.format("data:image/png;base64,%s", loadOrderImage(0, iQueue)));
        mWebView.evaluateJavascript(strScript, null);

        final String strScript2 = String.format(
                "$.each($('img.priority'), function () {\n" +
                        "\t\t\t\t\t$(this).attr('src', '%s');\n" +
                        "\t\t\t\t});",
                String.format("data:image/png;base64,%s", loadOrderImage(1, iPriority)));
        mWebView.evaluateJavascript(strScript2, null);
    }

    /**
     * Uses the active network's NetworkInfo. A network that is still connecting already counts as
     * available, and no active network counts as not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

        if (isConnected) {
            Logger.i(this, "MainActivity", "Network connected.");
        } else {
            Logger.i(this, "MainActivity", "Network not connected.");
        }
        return isConnected;
    }

    /**
     * Prepares the screen and decides what to show from the launching intent and the stored
     * settings, with SettingsLoader running before the stored ID, user and password are read.
     * RESET ignores the stored values for this start, and CONFIG shows the form prefilled with
     * them. START and START_PRIORITY open the number dialog for queue 0 or 1. A stored ID without
     * CONFIG connects at once; otherwise the form is shown.
     */
    private void startMainFlow() {
        String strID = "";
        String strUser = "";
        String strPassword = "";

        SettingsLoader.getInstance(this).load(this, mAppPreferences);

        strID = mAppPreferences.getString(getString(R.string.stPrefID), strID);
        strUser = mAppPreferences.getString(getString(R.string.stPrefUser), strUser);
        strPassword = mAppPreferences.getString(getString(R.string.stPrefPassword), strPassword);

        // initViews must run before connect or showConnectForm, which use the layout fields it
        // resolves.
        initViews();

        // Only the local copies are cleared while the preferences keep their values, so the form
        // opens empty and no connection is attempted.
        if ("br.com.torvelio.tvsenhas.RESET".equals(getIntent().getAction())) {
            strID = "";
            strUser = "";
            strPassword = "";
        }

        boolean isConfig = false;

        if ("br.com.torvelio.tvsenhas.CONFIG".equals(getIntent().getAction())) {
            isConfig = true;

            // The ID is lowercased for the form, matching how connect records it.
            if (!strID.isEmpty()) {
                mID = strID.toLowerCase();
                mUser = strUser;
                mPassword = strPassword;
            }
        }

        mIsNetworkAvailable = isNetworkAvailable();

        if ("br.com.torvelio.tvsenhas.START".equals(getIntent().getAction())) {
            showNumberDialog(0);
        }
        else if ("br.com.torvelio.tvsenhas.START_PRIORITY".equals(getIntent().getAction())) {
            showNumberDialog(1);
        }

        if (!strID.isEmpty() && !isConfig) {
            connect(strID, strUser, strPassword);
        } else {
            showConnectForm(true, false, false);
        }

        // Created after connect has started the load. The WebView callbacks run later on the same
        // looper and check it for null before use.
        mTimerHandler = new Handler(Looper.myLooper());

        // The listeners keep their ports while the app runs: start them once
        if (mListenersStarted) {
            // Returning here still leaves the connection and the new timer handler in place; only
            // the listener start is skipped.
            return;
        }
        mListenersStarted = true;

        /**
         * MessageListener
         */
        Handler messageEventHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg != null) {
                    // The no-argument Handler binds to the looper of the thread running
                    // startMainFlow, which is the UI thread, so these WebView calls run there.
                    // Messages carry text as command|order, and split with limit -1 keeps empty
                    // fields. For example, 1401|23 runs the page's triggerReload(), sets
                    // mCurrentOrder to 23 and speaks 2 then 3.
                    String message = (String)msg.obj;

                    if (message != null && !message.isEmpty()) {
                        String tvSenhasCommand;
                        String tvSenhasOrder;

                        String[] messageParameters = message.split("\\|", -1);

                        if (messageParameters.length > 0) {
                            tvSenhasCommand = messageParameters[0];

                            // Commands other than the three constants match no case and are
                            // ignored.
                            switch (tvSenhasCommand) {
                                case TvSenhasAddCommand:
                                    // Without a WebView, the add command only logs the order; it
                                    // is neither stored nor spoken.
                                    if (mWebView != null) {
                                        mWebView.evaluateJavascript("triggerReload();", null);
                                        mCurrentOrder = messageParameters[1];
                                        playOrderSound();
                                    }

                                    tvSenhasOrder = messageParameters[1];
                                    Logger.i(MainActivity.this, "MainActivity", String.format("Calling order %s (TvSenhasAddOrder).", tvSenhasOrder));
                                    break;

                                case TvSenhasRemoveCommand:
                                    // Remove and clear-all reload the page, and the onPageFinished
                                    // that follows reapplies the stored counters through
                                    // refreshOrderImages.
                                    mWebView.evaluateJavascript("location.reload();", null);

                                    tvSenhasOrder = messageParameters[1];
                                    Logger.i(MainActivity.this, "MainActivity", String.format("Removing order %s (TvSenhasRemoveOrder).", tvSenhasOrder));
                                    break;

                                case TvSenhasClearAllCommand:
                                    mWebView.evaluateJavascript("location.reload();", null);

                                    Logger.i(MainActivity.this, "MainActivity", "Removing all orders %s (TvSenhasClearAll).");
                                    break;
                            }
                        }
                    }
                }
            }
        };

        // Once started, both listeners keep running. MessageListener delivers to the handler
        // above, and BroadcastListener posts its own reloads.
        MessageListener messageListener = new MessageListener();
        messageListener.setHandler(messageEventHandler);
        messageListener.start();

        BroadcastListener broadcastListener = new BroadcastListener();
        broadcastListener.start();
    }

    /**
     * Speaks mCurrentOrder one digit at a time in reading order, so 105 plays number1, number0 and
     * number5. A null or empty value first falls back to the stored normal counter. Characters
     * other than 0 to 9 match no case and are skipped. The play calls are issued one after
     * another, and any spacing between digits is left to SoundPlayer.
     */
    private void playOrderSound() {
        if (mCurrentOrder == null || mCurrentOrder.isEmpty()) {
            loadNormalNumber();
        }

        if (mCurrentOrder != null && !mCurrentOrder.isEmpty()) {
            Logger.i(this, "MainActivity", String.format("Calling order number: %s", mCurrentOrder));

            Logger.i(this, "MainActivity", String.format("Playing sound for order number: %s", mCurrentOrder));
            for (char number : mCurrentOrder.toCharArray()) {
                Logger.i(this, "MainActivity", String.format("Playing sound for number: %s", number));
                switch (number) {
                    case '0':
                        mPlayer.play(R.raw.number0);
                        Logger.i(this, "MainActivity", "Playing 0.");
                        break;
                    case '1':
                        mPlayer.play(R.raw.number1);
                        Logger.i(this, "MainActivity", "Playing 1.");
                        break;
                    case '2':
                        mPlayer.play(R.raw.number2);
                        Logger.i(this, "MainActivity", "Playing 2.");
                        break;
                    case '3':
                        mPlayer.play(R.raw.number3);
                        Logger.i(this, "MainActivity", "Playing 3.");
                        break;
                    case '4':
                        mPlayer.play(R.raw.number4);
                        Logger.i(this, "MainActivity", "Playing 4.");
                        break;
                    case '5':
                        mPlayer.play(R.raw.number5);
                        Logger.i(this, "MainActivity", "Playing 5.");
                        break;
                    case '6':
                        mPlayer.play(R.raw.number6);
                        Logger.i(this, "MainActivity", "Playing 6.");
                        break;
                    case '7':
                        mPlayer.play(R.raw.number7);
                        Logger.i(this, "MainActivity", "Playing 7.");
                        break;
                    case '8':
                        mPlayer.play(R.raw.number8);
                        Logger.i(this, "MainActivity", "Playing 8.");
                        break;
                    case '9':
                        mPlayer.play(R.raw.number9);
                        Logger.i(this, "MainActivity", "Playing 9.");
                        break;
                }
                Logger.i(this, "MainActivity", String.format("Played sound for number: %s", number));
            }
        }
    }

    /**
     * On API 30 and up, when access is missing, opens the all-files-access settings page for this
     * package. If that intent cannot be started, it falls back to the general list page. Either
     * way the answer arrives in onActivityResult with APPLICATION_SETTING_REQUEST_CODE. When
     * access is already held, the chain is finished here with the same completion check as
     * requestStoragePermissions.
     */
    private void requestAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, APPLICATION_SETTING_REQUEST_CODE);
                } catch (Exception ex) {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivityForResult(intent, APPLICATION_SETTING_REQUEST_CODE);
                }
            }
            else {
                mIsAllFilesAccessPermitted = true;
                // Cleared before the check below so the check can pass within this same call.
                mPermissionProcessRunning = false;
                boolean isPermissionGranted = mAppPreferences.getBoolean("br.com.torvelio.tvsenhas.PERMISSIONS_CHECKED", false);

                if (!isPermissionGranted) {
                    SharedPreferences.Editor editor = mAppPreferences.edit();
                    if (!mPermissionProcessRunning &&
                            mIsReadExternalStoragePermitted &&
                            mIsWriteExternalStoragePermitted &&
                            mIsFullExternalStoragePermitted &&
                            mIsAllFilesAccessPermitted) {
                        editor.putBoolean("br.com.torvelio.tvsenhas.PERMISSIONS_CHECKED", true);
                        editor.apply();

                        startMainFlow();
                    }
                }
            }
        }
    }

    /**
     * Hides the status and navigation bars for the activity window, resolves the four layout areas
     * and sizes the progress area. The progress area's bottom margin is a third of the display
     * height, so on a display 1080 pixels high it leaves 360 pixels below.
     */
    private void initViews() {
        // Hide both the navigation bar and the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        mLoginArea = findViewById(R.id.llConnect);
        mMainArea = findViewById(R.id.llMainScreen);
        mWebViewArea = findViewById(R.id.llWebView);
        mProgressBar = findViewById(R.id.llProgressBar);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        DisplayMetrics m = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(m);
        int iDisplayHeight = m.heightPixels;
        int iMargins = (int)getResources().getDimension(R.dimen.main_screen_margin);
        params.setMargins(iMargins, iMargins, iMargins, iDisplayHeight/3);
        mProgressBar.setLayoutParams(params);

        // Taken from the application context and used by the connect button's handler.
        imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Fallback used by playOrderSound. It reads the stored normal counter, or 0 when none was ever
     * saved, into mCurrentOrder as text.
     */
    private void loadNormalNumber() {
        int iQueue = mAppPreferences.getInt(getString(R.string.stPrefNormal), 0);
        mCurrentOrder = String.valueOf(iQueue);
    }

    //endregion

    //region Public Methods

    public void resolveDashboardUrl(String url, String username, String password) {
        try {
            mPageLoadCount += 1;

            boolean hasCredentials =
                    username != null && !username.isEmpty() &&
                            password != null && !password.isEmpty();

            if (url.contains("?") && url.contains("&") && url.contains(mOrdersDashboard)) {
                Uri uri = Uri.parse(url);
                String uriPath = uri.getPath();
                String query = uri.getQuery();
                String path = String.format("%s?%s", uriPath, query);

                if (hasCredentials) {
                    mDashboardUrl = String.format("%s%s%s",
                            mHttpPrefix, getHostAndPort(url), String.format(getString(R.string.stURLLogin), Uri.encode(username), Uri.encode(password), Uri.encode(path)));
                }
                else {
                    mDashboardUrl = String.format("%s%s%s",
                            mHttpPrefix, getHostAndPort(url), path);
                }

                // A URL containing emissorfiscal gets that segment inserted between the host and
                // the path or login part.
                if (url.toLowerCase().contains("emissorfiscal")) {
                    mDashboardUrl = hasCredentials ? String.format("%s%s/emissorfiscal%s",
                            mHttpPrefix, getHostAndPort(url),
                            String.format(getString(R.string.stURLLogin), Uri.encode(username), Uri.encode(password), Uri.encode(path))) :
                            String.format("%s%s/emissorfiscal%s",
                                    mHttpPrefix, getHostAndPort(url), path);
                }
            }
        } catch (URISyntaxException e) {
            // A malformed URL leaves the previous mDashboardUrl in place.
            e.printStackTrace();
        }
    }

    /**
     * Shows the connect form over the main area, hides the WebView and prefills ID, user and
     * password from the fields. With show false it also marks one row in error. isUserError marks
     * the password row with the user error; otherwise the ID row gets the URL error when
     * isURLError is set, or the connection error followed by the typed ID. The connect button's
     * handler is installed again on each call.
     */
    public void showConnectForm(boolean show, boolean isUserError, boolean isURLError) {
        // The login area becomes visible whatever show is; show only decides whether an error is
        // displayed.
        mLoginArea.setVisibility(View.VISIBLE);
        mMainArea.setVisibility(View.VISIBLE);
        mWebViewArea.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);

        final EditText editIDTextView = findViewById(R.id.tilID);
        if (editIDTextView != null) {
            if (!mID.isEmpty()) {
                editIDTextView.setText(mID);
                editIDTextView.setSelection(editIDTextView.getText().length());
            }
        }

        if (editIDTextView != null) {
            editIDTextView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editIDTextView, InputMethodManager.SHOW_IMPLICIT);
        }

        final EditText editUserTextView = findViewById(R.id.tilUser);
        if (editUserTextView != null) {
            if (!mUser.isEmpty()) {
                editUserTextView.setText(mUser);
                editUserTextView.setSelection(editUserTextView.getText().length());
            }
        }

        final EditText editPasswordTextView = findViewById(R.id.tilPassword);
        if (editPasswordTextView != null) {
            if (!mPassword.isEmpty()) {
                // mPassword holds the encoded value. The field shows it decoded, and the button
                // encodes it again before connecting.
                editPasswordTextView.setText(Crypto.decode(mPassword));
                editPasswordTextView.setSelection(editPasswordTextView.getText().length());
            }
        }

        if (!show) {
            TextView errorTextView;
            if (!isUserError) {
                LinearLayout llTilID = findViewById(R.id.llTilID);
                if (editIDTextView != null) {
                    llTilID.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                }

                errorTextView = findViewById(R.id.errorTilID);
                if (errorTextView != null) {
                    String message = !isURLError ? getResources().getString(R.string.stConnectionError) + editIDTextView.getText() :
                            getResources().getString(R.string.stURLError);
                    errorTextView.setText(message);
                    errorTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                LinearLayout llTilPassword = findViewById(R.id.llTilPassword);
                if (editPasswordTextView != null) {
                    llTilPassword.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                }

                errorTextView = findViewById(R.id.errorTilPassword);
                if (errorTextView != null) {
                    String message = getResources().getString(R.string.stUserError);
                    errorTextView.setText(message);
                    errorTextView.setVisibility(View.VISIBLE);
                }
            }
        }

        Button connectButton = findViewById(R.id.btOK);

        if (connectButton != null) {
            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editIDTextView != null) {
                        View focusView = null;
                        boolean cancel = false;
                        String id = editIDTextView.getText().toString();
                        String user = "";
                        String password = "";

                        // An empty ID marks the row, shows the required-field message and cancels.
                        // User and password may be empty, in which case connect loads the
                        // dashboard without the login format.
                        if (id.isEmpty()) {
                            LinearLayout llTilID = findViewById(R.id.llTilID);
                            if (llTilID != null) {
                                llTilID.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                            }

                            TextView errorTextView = findViewById(R.id.errorTilID);
                            if (errorTextView != null) {
                                errorTextView.setVisibility(View.VISIBLE);
                                errorTextView.setText(getResources().getString(R.string.error_field_required));
                            }
                            editIDTextView.requestFocus();
                            imm.showSoftInput(editIDTextView, InputMethodManager.SHOW_IMPLICIT);
                            focusView = editIDTextView;
                            cancel = true;
                        }

                        if (editUserTextView != null && editPasswordTextView != null) {
                            user = editUserTextView.getText().toString();
                            password = editPasswordTextView.getText().toString();
                        }

                        if (cancel) {
                            focusView.requestFocus();
                        } else {
                            imm.hideSoftInputFromWindow(editIDTextView.getWindowToken(), 0);

                            // The password is passed encoded. This encoded text is what connect
                            // puts into the login URL and what onPageFinished stores.
                            connect(id, user, Crypto.encode(password.getBytes()));
                        }
                    }
                }
            });
        }
    }

    public void connect(final String ID, final String user, final String password) {
        mWebViewError = false;
        final boolean hasCredentials =
                user != null && !user.isEmpty() &&
                        password != null && !password.isEmpty();
        // mID and mUser are updated before anything can fail, so an error screen shows what was
        // typed.
        mID = ID.toLowerCase();
        mUser = user;

        showProgressBar(true);

        String connectUrl;
        // Reset on every attempt so an https choice from an earlier ID does not carry over.
        mHttpPrefix = "http://";

        if (isValidIpAddress(ID)) {
            connectUrl = String.format("http://%s", ID);
        }
        else if (Patterns.WEB_URL.matcher(ID).matches()) {
            if (!ID.toLowerCase().startsWith("http://") && !ID.toLowerCase().startsWith("https://")) {
                connectUrl = String.format("http://%s", ID.toLowerCase());
            }
            else {
                if (ID.toLowerCase().startsWith("https://")) {
                    mHttpPrefix = "https://";
                }
                connectUrl = ID.toLowerCase();
            }
        }
        else {
            connectUrl = String.format("%s%s", getString(R.string.stURLPart), ID.toLowerCase());
        }

        mWebView = findViewById(R.id.webview);
        // Sends page console output to the app log with its line number and source.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Logger.i(MainActivity.this, "MainActivity",
                        "WebView console message " + cm.message() + " -- From line "
                                + cm.lineNumber() + " of "
                                + cm.sourceId());
                return super.onConsoleMessage(cm);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // While online, every page start shows the progress area and schedules a 60-second
                // timeout. The timeout's failure path runs only while mFirstLoading is still true,
                // so it can affect only the first connection.
                if (mIsNetworkAvailable) {
                    showProgressBar(true);

                    // If its loading and hasn't finished yet cancel with the callback message and show error message
                    Runnable runnable = new Runnable() {

                        public void run() {
                            // If it hasn't finished yet, then fail
                            if (mFirstLoading) {
                                showProgressBar(false);
                                mWebViewError = true;
                                mPageLoadCount = 0;
                                if (mTimerHandler != null) {
                                    mTimerHandler.removeMessages(0);
                                }
                                Logger.i(MainActivity.this, "MainActivity", "Connection timeout.");
                                showConnectForm(false, false, false);
                            }
                        }
                    };

                    try {
                        // A page start adds 1, plus 1 more when mDashboardUrl does not begin with
                        // the fixed host prefix tested below, so a single ordinary start reaches
                        // the 2 that onPageFinished needs. For example, the start adds 1, the
                        // prefix check adds 1, and the finish sees 2 and accepts the load.
                        mPageLoadCount += 1;
                        if (url.contains("?") && url.contains("&") && url.contains(mOrdersDashboard)) {
                            Uri uri = Uri.parse(url);
                            String uriPath = uri.getPath();
                            String query = uri.getQuery();
                            String path = String.format("%s?%s", uriPath, query);

                            if (hasCredentials) {
                                mDashboardUrl = String.format("%s%s%s",
                                        mHttpPrefix, getHostAndPort(url), String.format(getString(R.string.stURLLogin), Uri.encode(user), Uri.encode(password), Uri.encode(path)));
                            } else {
                                mDashboardUrl = String.format("%s%s%s",
                                        mHttpPrefix, getHostAndPort(url), path);
                            }

                            if (url.toLowerCase().contains("emissorfiscal")) {
                                mDashboardUrl = hasCredentials ? String.format("%s%s/emissorfiscal%s",
                                        mHttpPrefix, getHostAndPort(url),
                                        String.format(getString(R.string.stURLLogin), Uri.encode(user), Uri.encode(password), Uri.encode(path))) :
                                        String.format("%s%s/emissorfiscal%s",
                                                mHttpPrefix, getHostAndPort(url), path);
                            }
                        }

                        // For a dashboard under that fixed host prefix, the extra increment is
                        // skipped, and onPageFinished also skips its success handling.
                        if (!(mDashboardUrl.toLowerCase().replace("http://", "").replace("https://", "").startsWith("vendor.example"))) {
                            mPageLoadCount += 1;
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    if (mTimerHandler != null) {
                        // Fail after 60 seconds of loading
                        mTimerHandler.postDelayed(runnable, 60000L);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Success handling runs only while online, outside the fixed host prefix, with no
                // error recorded and a count of at least 2. It then cancels the timeout, marks the
                // first load done and swaps the form for the WebView.
                if (mIsNetworkAvailable) {
                    if (!(mDashboardUrl.toLowerCase().replace("http://", "").replace("https://", "").startsWith("vendor.example")) && !mWebViewError) {
                        if (mPageLoadCount >= 2) {
                            if (mTimerHandler != null) {
                                mTimerHandler.removeMessages(0);
                            }

                            mFirstLoading = false;
                            mPageLoadCount = 0;
                            showProgressBar(false);

                            // One editor collects the ID and the credential changes and applies
                            // them together below.
                            SharedPreferences.Editor editor = mAppPreferences.edit();
                            editor.putString(getString(R.string.stPrefID), ID.toLowerCase());
                            mMainArea.setVisibility(View.GONE);
                            mWebViewArea.setVisibility(View.VISIBLE);

                            if (hasCredentials) {
                                // After a login attempt, landing on the mobile or login path means
                                // the credentials were refused. The form then shows the user
                                // error, the stored credentials are blanked and mWebViewLoaded is
                                // reset so the next navigation redirects again.
                                if (url.contains(mLoginDashboard) || url.contains(mLoginPage)) {
                                    mWebViewError = true;
                                    mPageLoadCount = 0;
                                    showConnectForm(false, true, false);

                                    editor.putString(getString(R.string.stPrefUser), "");
                                    editor.putString(getString(R.string.stPrefPassword), "");

                                    mWebViewLoaded = false;
                                } else {
                                    // These are the values connect received, so the password is
                                    // stored in its encoded form.
                                    editor.putString(getString(R.string.stPrefUser), user);
                                    editor.putString(getString(R.string.stPrefPassword), password);
                                }
                            }

                            editor.apply();

                            // The marker check and the offline dashboard task run only after a
                            // load is accepted as connected.
                            checkPageMarkers();
                            checkOfflineDashboard(mDashboardUrl);
                        }
                    }
                }

                // Runs after every finish, including offline pages and refused logins, so the
                // counters appear on whatever page is showing.
                refreshOrderImages();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any reported load error ends the attempt at once: the timeout handler is
                // cleared, the count reset and the form shown with the connection error.
                showProgressBar(false);
                mWebViewError = true;
                mPageLoadCount = 0;

                if (mTimerHandler != null) {
                    mTimerHandler.removeMessages(0);
                }

                showConnectForm(false, false, false);
                Logger.i(MainActivity.this, "MainActivity", String.format("WebView error %s.", description));
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Rebuilds mDashboardUrl from the target, and on the first navigation only, loads
                // that URL. Returning false still lets the WebView open the original target
                // itself.
                if (mIsNetworkAvailable) {
                    Uri url = request.getUrl();

                    resolveDashboardUrl(url.toString(), user, password);

                    if (!mWebViewLoaded) {
                        mWebViewLoaded = true;
                        mWebView.loadUrl(mDashboardUrl);
                    }
                }
                return false;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The String variant behaves exactly like the request variant above, for WebView
                // versions that call this one.
                if (mIsNetworkAvailable) {
                    resolveDashboardUrl(url, user, password);

                    if (!mWebViewLoaded) {
                        mWebViewLoaded = true;
                        mWebView.loadUrl(mDashboardUrl);
                    }
                }
                return false;
            }
        });

        try {

            // Runs after the callbacks are installed but before anything is loaded. An ID without
            // a dashboard query, such as a bare IP address, ends here with the URL error.
            if (!connectUrl.contains("?") || !connectUrl.contains("&") || !connectUrl.contains(mOrdersDashboard)) {
                showProgressBar(false);
                mWebViewError = true;
                mPageLoadCount = 0;

                if (mTimerHandler != null) {
                    mTimerHandler.removeMessages(0);
                }

                showConnectForm(false, false, true);
                return;
            }

            Uri uri = Uri.parse(connectUrl);
            String uriPath = uri.getPath();
            String query = uri.getQuery();
            String path = String.format("%s?%s", uriPath, query);

            if (hasCredentials) {
                mDashboardUrl = String.format("%s%s%s",
                        mHttpPrefix, getHostAndPort(connectUrl), String.format(getString(R.string.stURLLogin), Uri.encode(user), Uri.encode(password), Uri.encode(path)));
            }
            else {
                mDashboardUrl = String.format("%s%s%s",
                        mHttpPrefix, getHostAndPort(connectUrl), path);
            }

            if (connectUrl.toLowerCase().contains("emissorfiscal")) {
                mDashboardUrl = hasCredentials ? String.format("%s%s/emissorfiscal%s",
                        mHttpPrefix, getHostAndPort(connectUrl),
                        String.format(getString(R.string.stURLLogin), Uri.encode(user), Uri.encode(password), Uri.encode(path))) :
                        String.format("%s%s/emissorfiscal%s",
                                mHttpPrefix, getHostAndPort(connectUrl), path);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            showConnectForm(false, false, true);
            return;
        }

        // Enable Webview Browser Configuration
        mWebView.getSettings().setJavaScriptEnabled(true);
        // JavaScript, enabled just above, is needed by every evaluateJavascript call in this
        // class. DOM storage and database let the page use its web storage APIs.
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        if (mIsNetworkAvailable) {
            Logger.i(this, "MainActivity", String.format("Internet connected. Loading ONLINE dashboard from %s.", connectUrl));
        }
        else {
            Logger.i(this, "MainActivity", "Internet not connected. Loading OFFLINE dashboard.");

            // The offline copy is expected as index.html directly in the app's external files
            // directory, and file access is enabled only for this path.
            File index = new File(getExternalFilesDir(null), "index.html");
            if (index.exists()) {
                Logger.i(this, "MainActivity", "OFFLINE dashboard available.");
                String indexPathName = index.getAbsolutePath();

                mWebView.getSettings().setAllowFileAccess(true);
                mWebView.loadUrl("file://" + indexPathName);
                // The WebView callbacks skip their online logic while offline, so the views are
                // switched here directly.
                showProgressBar(false);

                mMainArea.setVisibility(View.GONE);
                mWebViewArea.setVisibility(View.VISIBLE);

                return;
            }
            else {
                // Without an offline copy, the online URL is still loaded, and a load error brings
                // the form back.
                Logger.i(this, "MainActivity", "OFFLINE dashboard not available.");
            }
        }

        mWebView.loadUrl(mDashboardUrl);
    }

    /**
     * Opens a dialog to type a counter value directly for queue 0 (normal) or 1 (priority); any
     * other value gets no title and is treated as priority on OK. OK parses the digits and sets
     * that value through the update method; the operation argument has no effect because the
     * number is not -1. It then reconnects with the stored ID and credentials, which loads the
     * dashboard again.
     */
    public void showNumberDialog(final int queueType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        if (queueType == 0) {
            builder.setTitle(getString(R.string.stNormalLine));
        }
        else if (queueType == 1) {
            builder.setTitle(getString(R.string.stPriorityLine));
        }
        builder.setIcon(R.mipmap.ic_launcher);
        LayoutInflater inflater = getLayoutInflater();
        View numberView = inflater.inflate(R.layout.dialog_number, null);
        builder.setView(numberView);
        numberDialog = builder.create();

        // Must run between create() and show(), because requestFeature has to be called before the
        // dialog installs its content.
        configureDialogWindow(numberDialog);

        numberDialog.show();

        // findViewById on the dialog works only after show() has installed its layout.
        etNumber = numberDialog.findViewById(R.id.etNumber);
        // TYPE_NULL keeps the soft keyboard from opening, so the digits come from hardware or
        // remote keys.
        etNumber.setInputType(InputType.TYPE_NULL);
        etNumber.requestFocus();

        final Button okButton = numberDialog.findViewById(R.id.btOK);
        okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean cancel = false;
                    View focusView = null;
                    String sQueueNumber = etNumber.getText().toString();

                    if (sQueueNumber.isEmpty()) {
                        etNumber.setError(getString(R.string.error_field_required));
                        focusView = etNumber;
                        cancel = true;
                    }

                    if (cancel) {
                        focusView.requestFocus();
                    } else {
                        String ID = mAppPreferences.getString(getString(R.string.stPrefID), "");
                        String user = mAppPreferences.getString(getString(R.string.stPrefUser), "");
                        String password = mAppPreferences.getString(getString(R.string.stPrefPassword), "");

                        // A value set here is not clamped to the 0..999 range that stepping uses.
                        int iQueueNumber = Integer.parseInt(sQueueNumber);

                        if (queueType == 0) {
                            updateNormalNumber(0, iQueueNumber);
                        }
                        else {
                            updatePriorityNumber(0, iQueueNumber);
                        }

                        // Reconnecting rebuilds the WebView callbacks and reloads the dashboard,
                        // and refreshOrderImages reapplies the new value when the page finishes.
                        connect(ID, user, password);
                        numberDialog.dismiss();
                    }
                }
            });

        etNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Enter from a key event and the IME done action both press OK. Returning false
                // lets the default editor handling continue.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        (id == EditorInfo.IME_ACTION_DONE)) {
                    okButton.performClick();
                }
                return false;
            }
        });
    }

    //endregion

    //region Public Classes

    /**
     * <h3>BroadcastListener Class</h3>
     *
     * <p>
     *     UDP socket that listens to broadcasts on port 8889<br/>
     *     A REFRESH message reloads the dashboard when the page allows broadcast refresh.
     * </p>
     */
    public class BroadcastListener extends Thread {

        /**
         * Listens for UDP datagrams until an exception ends the thread, which is the only way the
         * loop stops. Each packet is logged with its sender and decoded as UTF-8 up to its
         * received length.
         */
        public void run() {
            DatagramSocket socket;
            try {
                // Created unbound so the reuse-address option is set before bind, when it takes
                // effect.
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.setBroadcast(true);

                int port = 8889;
                socket.bind(new InetSocketAddress(port));

                // Datagrams longer than 1024 bytes are cut off, so only short texts such as
                // REFRESH fit whole.
                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                while (true) {
                    // The same packet object is reused; each receive overwrites the buffer and
                    // sets the packet's length to the new datagram's size.
                    socket.receive(packet);

                    String senderIP = packet.getAddress().getHostAddress();
                    Logger.i(MainActivity.this, "MainActivity", "Broadcast received from: " + senderIP);

                    String data = new String(packet.getData(), 0, packet.getLength(), "UTF-8");

                    // The comparison is exact, so a trailing newline or space makes it fail.
                    // mHasTvSenhasBroadcastTag was set from the page HTML by checkPageMarkers.
                    if (data.equals("REFRESH") && mHasTvSenhasBroadcastTag) {
                        Logger.i(MainActivity.this, "MainActivity", "Broadcast refresh.");
                        if (mWebView != null) {
                            // evaluateJavascript must run on the UI thread, so the reload is
                            // posted through the WebView from this background thread.
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.evaluateJavascript("location.reload();", null);
                                }
                            });
                        }
                    }
                }

            } catch (Exception e) {
                Logger.i(MainActivity.this, "MainActivity", "No longer listening for broadcasts cause of error " + e.getMessage());
            }
        }
    }

    //endregion

    //region Event Methods

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts on each key only when it is released, so one press acts once. Down/Up or numpad 2/8
        // step the normal counter, and Left/Right or numpad 4/6 step the priority counter; each
        // also selects that queue in mQueueToCall and plays its alert. Enter or center calls the
        // selected queue, while period, menu or numpad dot opens the number dialog for it. Every
        // event still goes on to the superclass.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            Logger.i(this, "MainActivity", String.format("Key pressed: %s", event.getKeyCode()));
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_NUMPAD_2:
                    if (mWebView != null) {
                        Logger.i(this, "MainActivity", "Decrement normal queue.");
                        updateNormalNumber(0, -1);
                    }

                    // The queue is selected and the alert plays even when there is no WebView yet.
                    mQueueToCall = 0;
                    mPlayer.playAlert(R.raw.alerta0);
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_NUMPAD_8:
                    if (mWebView != null) {
                        Logger.i(this, "MainActivity", "Increment normal queue.");
                        updateNormalNumber(1, -1);
                    }

                    mQueueToCall = 0;
                    mPlayer.playAlert(R.raw.alerta0);
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_NUMPAD_6:
                    if (mWebView != null) {
                        Logger.i(this, "MainActivity", "Increment priority queue.");
                        updatePriorityNumber(1, -1);
                    }

                    mQueueToCall = 1;
                    mPlayer.playAlert(R.raw.alerta3);
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_NUMPAD_4:
                    if (mWebView != null) {
                        Logger.i(this, "MainActivity", "Decrement priority queue.");
                        updatePriorityNumber(0, -1);
                    }

                    mQueueToCall = 1;
                    mPlayer.playAlert(R.raw.alerta3);
                    break;

                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Runs the carousel script, then the page's own callNormal() or
                    // callPriority(), then speaks mCurrentOrder. mCurrentOrder holds the counter
                    // changed last, which is not necessarily the selected queue.
                    if (mQueueToCall == 0) {
                        if (mWebView != null) {
                            Logger.i(this, "MainActivity", "Calling NORMAL order.");
                            mWebView.evaluateJavascript(mCurrentOrderScript, null);
                            mWebView.evaluateJavascript("callNormal();", null);
                        }
                    }
                    else if (mQueueToCall == 1) {
                        if (mWebView != null) {
                            Logger.i(this, "MainActivity", "Calling PRIORITY order.");
                            mWebView.evaluateJavascript(mCurrentOrderScript, null);
                            mWebView.evaluateJavascript("callPriority();", null);
                        }
                    }

                    playOrderSound();
                    break;

                case KeyEvent.KEYCODE_PERIOD:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_NUMPAD_DOT:
                    if (mQueueToCall == 0) {
                        Logger.i(this, "MainActivity", "Showing number config dialog for NORMAL queue.");
                    }
                    else if (mQueueToCall == 1) {
                        Logger.i(this, "MainActivity", "Showing number config dialog for PRIORITY queue.");
                    }
                    showNumberDialog(mQueueToCall);
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the all-files settings screen marks that step done whatever the user
        // chose; the real state is only logged. If every flag is set, the chain is completed here
        // by saving the preference and running startMainFlow.
        if (requestCode == APPLICATION_SETTING_REQUEST_CODE) {
            mIsAllFilesAccessPermitted = true;
            mPermissionProcessRunning = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String resultText = Environment.isExternalStorageManager() ? String.format("Storage Permission Result: %s", String.valueOf(true)) :
                        String.format("Storage Permission Result: %s", String.valueOf(false));
                Logger.i(this, "MainActivity", resultText);

                boolean isPermissionGranted = mAppPreferences.getBoolean("br.com.torvelio.tvsenhas.PERMISSIONS_CHECKED", false);

                if (!isPermissionGranted) {
                    SharedPreferences.Editor editor = mAppPreferences.edit();
                    if (mIsReadExternalStoragePermitted &&
                            mIsWriteExternalStoragePermitted &&
                            mIsFullExternalStoragePermitted &&
                            mIsAllFilesAccessPermitted) {
                        editor.putBoolean("br.com.torvelio.tvsenhas.PERMISSIONS_CHECKED", true);
                        editor.apply();

                        startMainFlow();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The sound player and preferences are created first, because both the permission chain and
     * startMainFlow use them. Once PERMISSIONS_CHECKED has been saved, later launches go straight
     * to startMainFlow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPlayer = new SoundPlayer(getApplicationContext());

        mAppPreferences = getSharedPreferences(getString(R.string.stPreferences), Context.MODE_PRIVATE);
        boolean isPermissionGranted = mAppPreferences.getBoolean("br.com.torvelio.tvsenhas.PERMISSIONS_CHECKED", false);

        if (!isPermissionGranted) {
            this.requestStoragePermissions();
        } else {
            startMainFlow();
        }
    }

    /**
     * Leaving the screen closes any open number dialog, then pauses and releases the sound player.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (numberDialog != null) {
            numberDialog.dismiss();
        }

        mPlayer.pause();
        mPlayer.release();
    }

    /**
     * Every answer, granted or not, only clears mPermissionProcessRunning and is logged; the
     * manage-storage case always logs true. The chain then resumes through
     * requestStoragePermissions, and the completion check is repeated afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        String resultText;
        boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_PERMISSION:
                resultText = String.format("Read External Permission Result: %s", String.valueOf(isPermissionGranted));
                Logger.i(this, "MainActivity", resultText);
                mPermissionProcessRunning = false;
                break;

            case WRITE_EXTERNAL_STORAGE_PERMISSION:
                resultText = String.format("Write External Permission Result: %s", String.valueOf(isPermissionGranted));
                Logger.i(this, "MainActivity", resultText);
                mPermissionProcessRunning = false;
                break;

            case MANAGE_EXTERNAL_STORAGE_PERMISSION:
                resultText = String.format("Manage External Permission Result: %s", String.valueOf(true));
                Logger.i(this, "MainActivity", resultText);
                mPermissionProcessRunning = false;
                break;

        }

        boolean isPermissionGrantedApplication = mAppPreferences.getBoolean("br.com.torvelio.tvsenhas.PERMISSIONS_CHECKED", false);

        if (!isPermissionGrantedApplication){
            requestStoragePermissions();

            SharedPreferences.Editor editor = mAppPreferences.edit();
            if (!mPermissionProcessRunning &&
                    mIsReadExternalStoragePermitted &&
                    mIsWriteExternalStoragePermitted &&
                    mIsFullExternalStoragePermitted &&
                    mIsAllFilesAccessPermitted) {
                editor.putBoolean("br.com.torvelio.tvsenhas.PERMISSIONS_CHECKED", true);
                editor.apply();

                startMainFlow();
            }
        }
    }

    /**
     * Restarts the whole flow only when connectivity differs from the value startMainFlow last
     * recorded. Losing the network therefore switches to the offline page, and regaining it
     * reconnects online.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Turns off the transition animation when the activity comes back.
        overridePendingTransition(0, 0);

        boolean isNetwork = isNetworkAvailable();

        if (isNetwork != mIsNetworkAvailable) {
            mIsNetworkAvailable = isNetwork;
            startMainFlow();
        }
    }

    //endregion
}
