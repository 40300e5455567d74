/*
 * Asks for a server identifier with an optional user and password, turns them into a dashboard
 * address and shows that page in a full-screen WebView, where remote or keyboard keys call
 * JavaScript functions on the page. On launch, saved SharedPreferences values either connect at
 * once or open the form. connect builds targetUrl, installs a WebViewClient and loads the page.
 * onPageStarted arms a ten-second timeout, onPageFinished decides success and saves the values,
 * and errors or timeouts lead back to showLoginForm. The START and START_PRIORITY intent actions
 * open a number dialog that rewrites dashboardUrl and reconnects, and the callbacks share
 * pageFailed, loginPending, loadCount, targetUrl and scheme.
 */
package br.com.torvelio.tvsenhas;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import support.app.common.core.util.Crypto;

import java.net.URI;
import java.net.URISyntaxException;

public class MainActivity extends AppCompatActivity {
    private LinearLayout connectLayout;
    private LinearLayout mainScreenLayout;
    private LinearLayout webViewLayout;
    private LinearLayout progressLayout;
    private InputMethodManager inputManager;
    private AppCompatDialog dialog;
    private SharedPreferences preferences;
    private Handler handler;
    /**
     * Path appended after the host. onCreate sets it from stDashboardURL, and showLineDialog
     * replaces it with the same path plus a ?normal= or ?priority= query.
     */
    private String dashboardUrl;
    private EditText numberField;
    private WebView webView;
    /**
     * Set true by a load error, by the timeout or by a rejected login. While true, onPageFinished
     * ignores finished pages. connect clears it.
     */
    private boolean pageFailed = false;
    private String savedId = "";
    private String savedUser = "";
    private String scheme = "http://";
    private String targetUrl = "";
    /**
     * The timeout acts only while this is true. onPageFinished sets it false on the first accepted
     * page, and no shown code sets it back.
     */
    private boolean loginPending = true;
    /**
     * Counts page starts and URL builds. onPageFinished accepts a page only at 2 or more. One
     * onPageStarted alone adds 1, plus 1 more when targetUrl lacks "vendor.example", so 0 becomes
     * 2.
     */
    private int loadCount = 0;
    /**
     * Limits the settings reload in shouldOverrideUrlLoading to the first intercepted navigation.
     * It is cleared again when a login is rejected.
     */
    private boolean webSettingsApplied = false;

    /**
     * Removes every cookie in the process-wide CookieManager, not just this WebView's. The
     * CookieSyncManager instance is created first because older WebView versions need it to exist.
     */
    private void clearCookies(WebView w) {
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    private void setImmersive(AppCompatDialog alertDialog) {
        if (alertDialog != null) {
            Window w = alertDialog.getWindow();
            // requestFeature only works before the dialog's content is created, so showLineDialog
            // calls this before dialog.show(). A null dialog is ignored.
            w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.requestFeature(Window.FEATURE_NO_TITLE);
            // IMMERSIVE_STICKY keeps the bars hidden. A swipe shows them only briefly before they
            // hide again.
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
        }
    }

    private void showProgress(boolean visible) {
        // The spinner and the connect form are never visible together. The main-screen and WebView
        // layouts are left as they are.
        progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        connectLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reacting only to ACTION_UP gives one JavaScript call per press instead of one for key
        // down and one for key up.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Remote/keyboard keys call the dashboard's JavaScript counters
            switch (event.getKeyCode()) {
                // Keys 2 and 8 call priority with 0 and 1, while plus and minus call normal with 1
                // and 0. These keys fire even while a text field has focus.
                case KeyEvent.KEYCODE_2:
                    // webView stays null until connect has run at least once, so key presses
                    // before that do nothing.
                    if (webView != null) {
                        webView.evaluateJavascript("priority(0);", null);
                    }
                    break;
                case KeyEvent.KEYCODE_8:
                    if (webView != null) {
                        webView.evaluateJavascript("priority(1);", null);
                    }
                    break;
                case KeyEvent.KEYCODE_PLUS:
                case KeyEvent.KEYCODE_NUMPAD_ADD:
                    if (webView != null) {
                        webView.evaluateJavascript("normal(1);", null);
                    }
                    break;
                case KeyEvent.KEYCODE_MINUS:
                case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                    if (webView != null) {
                        webView.evaluateJavascript("normal(0);", null);
                    }
                    break;
                default:
                    break;
            }
        }
        // The event is never consumed, so digits and symbols still reach focused text fields.
        return super.dispatchKeyEvent(event);
    }

    public static boolean isValidIpAddress(String ip) {
        try {
            if (ip == null || ip.isEmpty()) {
                return false;
            }

            String[] parts = ip.split("\\.");
            if (parts.length != 4) {
                return false;
            }

            for (String s : parts) {
                int i = Integer.parseInt(s);
                if ((i < 0) || (i > 255)) {
                    return false;
                }
            }
            // split drops trailing empty strings, so "1.2.3.4." still yields four parts. This
            // check is what rejects it.
            if (ip.endsWith(".")) {
                return false;
            }

            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    public static String getHostWithPort(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        // getPort returns -1 when the URL names no port, so the port is then left off.
        int port = uri.getPort();
        String host;
        if (domain.startsWith("www.")) {
            if (port > 0) {
                host = domain.substring(4) + ":" + port;
            } else {
                host = domain.substring(4);
            }
        } else {
            if (port > 0) {
                host = domain + ":" + port;
            } else {
                host = domain;
            }
        }
        return host;
    }

    private void positionDialog(AppCompatDialog alertDialog) {
        // With TOP gravity, params.y is a pixel offset from the top edge, so the dialog sits 100
        // px below it. The current attributes are copied first so the other window settings
        // survive.
        alertDialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(alertDialog.getWindow().getAttributes());
        params.y = 100;
        alertDialog.getWindow().setAttributes(params);
    }

    private void initViews() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
        connectLayout = findViewById(R.id.llConnect);
        mainScreenLayout = findViewById(R.id.llMainScreen);
        webViewLayout = findViewById(R.id.llWebView);
        progressLayout = findViewById(R.id.llProgressBar);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int margin = (int) getResources().getDimension(R.dimen.main_screen_margin);
        // The bottom margin is a third of the screen height. For example, a screen 1080 px high
        // gives 360 px under the progress layout.
        params.setMargins(margin, margin, margin, screenHeight / 3);
        progressLayout.setLayoutParams(params);
        // Taken from the application context and used by the login OK button to show or hide the
        // keyboard.
        inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void buildTargetUrl(String url, String username, String password) {
        try {
            // Counts toward onPageFinished's threshold even when building the URL then fails.
            loadCount++;
            boolean hasCredentials = (username != null && !username.isEmpty())
                    && (password != null && !password.isEmpty());
            if (hasCredentials) {
                // stURLLogin is a format string. It receives the encoded user, the encoded
                // password and dashboardUrl, in that order. Uri.encode keeps characters such as &
                // or / in the password from splitting the query.
                targetUrl = String.format("%s%s%s", scheme, getHostWithPort(url),
                        String.format(getString(R.string.stURLLogin), Uri.encode(username), Uri.encode(password), dashboardUrl));
            } else {
                targetUrl = String.format("%s%s%s", scheme, getHostWithPort(url), dashboardUrl);
            }
            if (url.toLowerCase().contains("emissorfiscal")) {
                if (hasCredentials) {
                    targetUrl = String.format("%s%s/emissorfiscal%s", scheme, getHostWithPort(url),
                            String.format(getString(R.string.stURLLogin), Uri.encode(username), Uri.encode(password), dashboardUrl));
                } else {
                    targetUrl = String.format("%s%s/emissorfiscal%s", scheme, getHostWithPort(url), dashboardUrl);
                }
            }
        } catch (URISyntaxException e) {
            // On a malformed url the previous targetUrl stays in place.
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = "";
        String user = "";
        String password = "";
        setContentView(R.layout.activity_main);
        preferences = this.getSharedPreferences(getString(R.string.stPreferences), Context.MODE_PRIVATE);
        id = preferences.getString(getString(R.string.stPrefID), "");
        user = preferences.getString(getString(R.string.stPrefUser), "");
        // This password is the value onPageFinished stored, which had already gone through
        // Crypto.encode at login.
        password = preferences.getString(getString(R.string.stPrefPassword), "");
        initViews();
        // RESET blanks only these local copies. The stored preferences are untouched, so a number
        // dialog opened later still reads the old values.
        if ("br.com.torvelio.tvsenhas.RESET".equals(getIntent().getAction())) {
            id = "";
            user = "";
            password = "";
        }
        // Must be set before showLineDialog or connect, since both build addresses from it.
        dashboardUrl = getString(R.string.stDashboardURL);
        // The dialog opens first, and the connect or form step below still runs behind it.
        if ("br.com.torvelio.tvsenhas.START".equals(getIntent().getAction())) {
            showLineDialog(0);
        } else if ("br.com.torvelio.tvsenhas.START_PRIORITY".equals(getIntent().getAction())) {
            showLineDialog(1);
        }
        // An empty saved id means nothing usable is stored, so the form is shown instead of
        // connecting.
        if (!id.isEmpty()) {
            connect(id, user, password);
        } else {
            showLoginForm(true, false);
        }
        // The handler is created after connect, but WebViewClient callbacks arrive on the main
        // looper only after onCreate returns, so it exists by then.
        handler = new Handler(Looper.myLooper());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dialog != null) {
            // The number dialog is closed whenever the activity leaves the foreground, and nothing
            // shown reopens it on resume.
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Zero animation resources suppress the transition animation when the activity comes back.
        overridePendingTransition(0, 0);
    }

    /**
     * show true gives a plain form. Otherwise isUserError false marks the id field with a
     * connection error and clears user and password, while true marks the password field instead.
     */
    public void showLoginForm(boolean show, boolean isUserError) {
        connectLayout.setVisibility(View.VISIBLE);
        mainScreenLayout.setVisibility(View.VISIBLE);
        webViewLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        EditText idField = findViewById(R.id.tilID);
        // savedId is the lowercased id from the last connect, so the field shows it in lower case.
        if (idField != null && !savedId.isEmpty()) {
            idField.setText(savedId);
            idField.setSelection(idField.getText().length());
        }
        if (idField != null) {
            idField.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(idField, InputMethodManager.SHOW_IMPLICIT);
        }
        EditText userField = findViewById(R.id.tilUser);
        if (userField != null && !savedUser.isEmpty()) {
            userField.setText(savedUser);
            userField.setSelection(userField.getText().length());
        }
        EditText passwordField = findViewById(R.id.tilPassword);
        if (!show) {
            if (!isUserError) {
                LinearLayout idLayout = findViewById(R.id.llTilID);
                if (idField != null) {
                    idLayout.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                }
                TextView errorText = findViewById(R.id.errorTilID);
                if (errorText != null) {
                    // The error text ends with the id that failed, such as the connection-error
                    // string followed by the typed address.
                    errorText.setText(getResources().getString(R.string.stConnectionError) + idField.getText());
                    errorText.setVisibility(View.VISIBLE);
                    userField.setText("");
                    passwordField.setText("");
                }
            } else {
                LinearLayout passLayout = findViewById(R.id.llTilPassword);
                if (passwordField != null) {
                    passLayout.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                }
                TextView errorPassword = findViewById(R.id.errorTilPassword);
                if (errorPassword != null) {
                    errorPassword.setText(getResources().getString(R.string.stUserError));
                    errorPassword.setVisibility(View.VISIBLE);
                }
            }
        }
        Button btOK = findViewById(R.id.btOK);
        if (btOK != null) {
            // A new listener replaces the old one on every call, so repeated calls never stack
            // click handlers.
            btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = "";
                    String user = "";
                    String password = "";
                    if (idField != null) {
                        View focusView = null;
                        id = idField.getText().toString();
                        boolean cancel = false;
                        // Only the id is required. User and password may stay empty, and connect
                        // then loads the dashboard without the login part.
                        if (id.isEmpty()) {
                            LinearLayout idLayout = findViewById(R.id.llTilID);
                            if (idLayout != null) {
                                idLayout.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                            }
                            TextView errorText = findViewById(R.id.errorTilID);
                            if (errorText != null) {
                                errorText.setVisibility(View.VISIBLE);
                                errorText.setText(getResources().getString(R.string.error_field_required));
                            }
                            cancel = true;
                            focusView = idField;
                            idField.requestFocus();
                            inputManager.showSoftInput(idField, InputMethodManager.SHOW_IMPLICIT);
                        }
                        if (userField != null && passwordField != null) {
                            user = userField.getText().toString();
                            password = passwordField.getText().toString();
                        }
                        if (cancel) {
                            focusView.requestFocus();
                        } else {
                            inputManager.hideSoftInputFromWindow(idField.getWindowToken(), 0);
                            // From here on, connect and the stored preferences only ever see this
                            // encoded form of the password.
                            password = Crypto.encode(password.getBytes());  //Esconder senha
                            connect(id, user, password);
                        }
                    }
                }
            });
        }
    }

    public void connect(String id, String user, String password) {
        // A new attempt starts unfailed, so an earlier error doesn't block onPageFinished.
        pageFailed = false;
        // Credentials count only when both user and password are non-empty. A user without a
        // password connects without the login part.
        final boolean hasCredentials = (user != null && !user.isEmpty())
                && (password != null && !password.isEmpty());
        savedId = id.toLowerCase();
        savedUser = user;
        showProgress(true);
        String url;
        scheme = "http://";
        if (isValidIpAddress(id)) {
            url = String.format("http://%s", id);
        } else if (Patterns.WEB_URL.matcher(id).matches()) {
            if (!id.toLowerCase().startsWith("http://") && !id.toLowerCase().startsWith("https://")) {
                url = String.format("http://%s", id.toLowerCase());
            } else {
                if (id.toLowerCase().startsWith("https://")) {
                    scheme = "https://";
                }
                url = id.toLowerCase();
            }
        } else {
            url = String.format("%s%s", getString(R.string.stURLPart), id.toLowerCase());
        }
        webView = findViewById(R.id.webview);
        // A fresh client replaces the previous one, so reconnecting doesn't leave an earlier
        // attempt's callbacks active.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                showProgress(true);
                // Falls back to the login form if the page does not finish in time
                Runnable timeoutCallback = new Runnable() {
                    @Override
                    public void run() {
                        // Acts only while loginPending is true, that is, before any page has been
                        // accepted.
                        if (loginPending) {
                            showProgress(false);
                            pageFailed = true;
                            loadCount = 0;
                            // postDelayed queues its runnable in a message whose what is 0, so
                            // removeMessages(0) also drops pending timeouts.
                            handler.removeMessages(0);
                            showLoginForm(false, false);
                        }
                    }
                };
                try {
                    // The first increment happens before building. If getHostWithPort throws, only
                    // this one applies.
                    loadCount++;
                    // Here url is the page being started, not the typed address, so targetUrl
                    // follows wherever the WebView actually navigated.
                    if (hasCredentials) {
                        targetUrl = String.format("%s%s%s", scheme, getHostWithPort(url),
                                String.format(getString(R.string.stURLLogin), Uri.encode(user), Uri.encode(password), dashboardUrl));
                    } else {
                        targetUrl = String.format("%s%s%s", scheme, getHostWithPort(url), dashboardUrl);
                    }
                    if (url.toLowerCase().contains("emissorfiscal")) {
                        if (hasCredentials) {
                            targetUrl = String.format("%s%s/emissorfiscal%s", scheme, getHostWithPort(url),
                                    String.format(getString(R.string.stURLLogin), Uri.encode(user), Uri.encode(password), dashboardUrl));
                        } else {
                            targetUrl = String.format("%s%s/emissorfiscal%s", scheme, getHostWithPort(url), dashboardUrl);
                        }
                    }
                    if (!targetUrl.contains("vendor.example")) {
                        loadCount++;
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                handler.postDelayed(timeoutCallback, 10000);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A page counts as loaded only if targetUrl lacks "vendor.example", no failure was
                // flagged and loadCount has reached 2.
                if (!targetUrl.toLowerCase().contains("vendor.example") && !pageFailed && loadCount >= 2) {
                    handler.removeMessages(0);
                    loginPending = false;
                    loadCount = 0;
                    showProgress(false);
                    SharedPreferences.Editor editor = preferences.edit();
                    // The id is saved on every accepted page, even one that turns out to be a
                    // rejected login.
                    editor.putString(getString(R.string.stPrefID), id.toLowerCase());
                    // The form is swapped for the web layout first. showLoginForm below swaps it
                    // back when the login is rejected.
                    mainScreenLayout.setVisibility(View.GONE);
                    webViewLayout.setVisibility(View.VISIBLE);
                    if (hasCredentials) {
                        // With credentials, a final address containing /mobile or /login counts as
                        // a refused login. The stored user and password are blanked, and the
                        // settings reload may run again.
                        if (url.contains("/mobile") || url.contains("/login")) {
                            pageFailed = true;
                            loadCount = 0;
                            showLoginForm(false, true);
                            editor.putString(getString(R.string.stPrefUser), "");
                            editor.putString(getString(R.string.stPrefPassword), "");
                            webSettingsApplied = false;
                        } else {
                            editor.putString(getString(R.string.stPrefUser), user);
                            editor.putString(getString(R.string.stPrefPassword), password);
                        }
                    }
                    // apply writes the editor in the background. Without credentials only the id
                    // is written, and the stored user and password keep their old values.
                    editor.apply();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any reported load error cancels pending timeouts and shows the connection error
                // with the typed id.
                showProgress(false);
                pageFailed = true;
                loadCount = 0;
                handler.removeMessages(0);
                showLoginForm(false, false);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // buildTargetUrl also adds to loadCount for every intercepted navigation.
                buildTargetUrl(url.toString(), user, password);
                // Only the first intercepted navigation clears cookies, reapplies settings and
                // loads the dashboard built from that navigation's host.
                if (!webSettingsApplied) {
                    webSettingsApplied = true;
                    clearCookies(webView);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.getSettings().setAllowContentAccess(true);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    }
                    webView.loadUrl(targetUrl);
                }
                // Returning false lets the WebView also carry on with the requested navigation
                // itself.
                return false;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                buildTargetUrl(url, user, password);
                if (!webSettingsApplied) {
                    webSettingsApplied = true;
                    clearCookies(webView);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.getSettings().setAllowContentAccess(true);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    }
                    webView.loadUrl(targetUrl);
                }
                return false;
            }
        });
        // The same construction as buildTargetUrl, but without touching loadCount. Failure here
        // shows the connection error and returns before anything loads.
        try {
            if (hasCredentials) {
                targetUrl = String.format("%s%s%s", scheme, getHostWithPort(url),
                        String.format(getString(R.string.stURLLogin), Uri.encode(user), Uri.encode(password), dashboardUrl));
            } else {
                targetUrl = String.format("%s%s%s", scheme, getHostWithPort(url), dashboardUrl);
            }
            if (url.toLowerCase().contains("emissorfiscal")) {
                if (hasCredentials) {
                    targetUrl = String.format("%s%s/emissorfiscal%s", scheme, getHostWithPort(url),
                            String.format(getString(R.string.stURLLogin), Uri.encode(user), Uri.encode(password), dashboardUrl));
                } else {
                    targetUrl = String.format("%s%s/emissorfiscal%s", scheme, getHostWithPort(url), dashboardUrl);
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            showLoginForm(false, false);
            return;
        }
        // Settings are applied before loadUrl so the first page already has JavaScript, which
        // dispatchKeyEvent's calls depend on, and DOM storage.
        clearCookies(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        webView.loadUrl(targetUrl);
    }

    public void showLineDialog(int line) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        if (line == 0) {
            builder.setTitle(getString(R.string.stNormalLine));
        } else if (line == 1) {
            builder.setTitle(getString(R.string.stPriorityLine));
        }
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_number, null));
        dialog = builder.create();
        // Must come before show, since setImmersive calls requestFeature.
        setImmersive(dialog);
        dialog.show();
        // The dialog's inflated view is found only after show has installed its content.
        numberField = dialog.findViewById(R.id.etNumber);
        numberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posting delays the keyboard and the repositioning until the field is attached
                // and laid out.
                numberField.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(numberField, InputMethodManager.SHOW_IMPLICIT);
                        positionDialog(dialog);
                    }
                });
            }
        });
        numberField.requestFocus();
        InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // Forcing the keyboard open is wrapped in a try so that a failure there is only logged
            // and the dialog stays usable.
            input.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            positionDialog(dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This btOK lives in the dialog's own layout, separate from the login form's button with
        // the same id.
        final Button okButton = dialog.findViewById(R.id.btOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View focusView = null;
                String number = numberField.getText().toString();
                boolean cancel = false;
                if (number.isEmpty()) {
                    numberField.setError(getString(R.string.error_field_required));
                    cancel = true;
                    focusView = numberField;
                }
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // The password read here is the stored encoded value, passed on without
                    // encoding it again.
                    String id = preferences.getString(getString(R.string.stPrefID), "");
                    String user = preferences.getString(getString(R.string.stPrefUser), "");
                    String password = preferences.getString(getString(R.string.stPrefPassword), "");
                    if (line == 0) {
                        dashboardUrl = String.format("%s?normal=%s", getString(R.string.stDashboardURL), number);
                    } else {
                        dashboardUrl = String.format("%s?priority=%s", getString(R.string.stDashboardURL), number);
                    }
                    // connect runs before the dialog closes. With an empty stored id it receives
                    // an empty string.
                    connect(id, user, password);
                    dialog.dismiss();
                }
            }
        });
        numberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both a hardware Enter and the IME Done action submit through the same OK
                // handler. Returning false keeps the default editor handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    okButton.performClick();
                }
                return false;
            }
        });
    }
}
