/*
 * Drives MainActivity end to end through its connect form, WebViewClient callbacks, remote keys,
 * number dialog and start intents. It checks the URLs and scripts that RecordingWebView records,
 * along with the "tvsenhas" preferences, the sound ids and the logs. Each test seeds the
 * preferences before start(), because the activity reads them during setup. Two tests run a local
 * HttpServer to feed the offline download.
 */
package br.com.torvelio.tvsenhas;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.widget.EditText;
import android.widget.TextView;

import br.com.torvelio.tvsenhas.activities.MainActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import support.app.common.core.util.Crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends ActivityTest {

    /**
     * The JDK encoder never inserts line breaks, so it yields the same text that Crypto.encode
     * stores.
     */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns null while the view is not VISIBLE, so assertNull means the error is hidden, not
     * merely empty.
     */
    private String text(int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * isShown is true only if the view and every ancestor are visible.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void firstStartAsksEachStoragePermissionThenStartsTheMainFlow() {
        // The TV's storage, whose all-files access the user has not granted yet
        ShadowEnvironment.addExternalDir("emulated");
        Context app = RuntimeEnvironment.getApplication();
        // MODE_DEFAULT leaves all-files access ungranted, so the activity has to send the user to
        // the settings screen.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        prefs().edit().putString("ID", DASHBOARD).commit();
        disconnectNetwork();
        startFirst(null);
        ShadowActivity shadow = shadowOf(activity);

        // Each permission is requested separately and in this order. Each request is answered as
        // granted before the next one appears.
        for (String permission : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE}) {
            Intent request = shadow.getNextStartedActivityForResult().intent;
            String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            assertEquals(Arrays.asList(permission), Arrays.asList(names));
            shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        }
        // After the three grants comes the all-files settings screen. Nothing is loaded, and the
        // flag stays unset until that screen returns.
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertNull(web().getLastLoadedUrl());
        assertFalse(prefs().getBoolean(PERMISSIONS_CHECKED, false));

        // RESULT_OK with no data ends the checks: the flag is saved and the stored dashboard is
        // loaded.
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(prefs().getBoolean(PERMISSIONS_CHECKED, false));
        assertEquals(DASHBOARD_URL, web().getLastLoadedUrl());

        // A second start finds the flag, asks for nothing, and goes straight to the dashboard.
        startFirst(null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(DASHBOARD_URL, web().getLastLoadedUrl());
    }

    @Test
    public void settingsFileProvisionsTheTvAndConnects() throws Exception {
        File settings = new File(Environment.getExternalStorageDirectory(), "settings.properties");
        // PASSWORD is written already Base64-encoded and is expected in the preferences unchanged.
        Files.write(settings.toPath(), ("ID=" + DASHBOARD + "\nUSER=ana\nPASSWORD=" + base64("segredo") + "\n")
                .getBytes(StandardCharsets.UTF_8));
        start(null);

        assertEquals(DASHBOARD, prefs().getString("ID", ""));
        assertEquals("ana", prefs().getString("USER", ""));
        assertEquals(base64("segredo"), prefs().getString("PASSWORD", ""));
        // Host and port come from ID, the Base64 password is URL-encoded, and the dashboard path
        // becomes the redirect. For example, the path /dashboard?screen=tv&id=7 becomes
        // %2Fdashboard%3Fscreen%3Dtv%26id%3D7.
        assertEquals("http://127.0.0.1:9/login?user=ana&password=" + Uri.encode(base64("segredo"))
                + "&redirect=" + Uri.encode("/dashboard?screen=tv&id=7"), web().getLastLoadedUrl());
    }

    @Test
    public void connectFormLoadsTheDashboardThroughTheLogin() {
        start(null);
        assertTrue(shown(R.id.llConnect));
        // An address with https and no user is loaded exactly as typed.
        type(R.id.tilID, "https://painel.example/dashboard?screen=tv&id=7");
        activity.findViewById(R.id.btOK).performClick();
        assertEquals("https://painel.example/dashboard?screen=tv&id=7", web().getLastLoadedUrl());

        // A later address without a scheme goes back to http
        type(R.id.tilID, DASHBOARD);
        type(R.id.tilUser, "ana");
        type(R.id.tilPassword, "segredo");
        activity.findViewById(R.id.btOK).performClick();

        assertEquals("http://127.0.0.1:9/login?user=ana&password=" + Uri.encode(base64("segredo"))
                + "&redirect=" + Uri.encode("/dashboard?screen=tv&id=7"), web().getLastLoadedUrl());
    }

    @Test
    public void connectFormRefusesAnEmptyIdAndAnAddressWithoutDashboard() {
        start(null);
        // An empty ID shows the required-field error and loads nothing.
        activity.findViewById(R.id.btOK).performClick();
        assertEquals(activity.getString(R.string.error_field_required), text(R.id.errorTilID));
        assertNull(web().getLastLoadedUrl());

        // Host and port with no dashboard path are refused with the URL error.
        type(R.id.tilID, "127.0.0.1:9");
        activity.findViewById(R.id.btOK).performClick();
        assertEquals(activity.getString(R.string.stURLError), text(R.id.errorTilID));
        assertNull(web().getLastLoadedUrl());
    }

    @Test
    public void vendorPageHandsOnToTheCustomersDashboard() {
        start(null);
        // A plain name is not treated as an address. It is lowercased and appended to stURLPart,
        // so Loja7 gives stURLPart + loja7.
        type(R.id.tilID, "Loja7");
        activity.findViewById(R.id.btOK).performClick();
        String vendor = activity.getString(R.string.stURLPart) + "loja7";
        assertEquals(vendor, web().getLastLoadedUrl());

        // When the vendor page finishes, the web view stays hidden and no ID is saved yet.
        load(vendor);
        assertFalse(shown(R.id.llWebView));
        assertEquals("", prefs().getString("ID", ""));

        // When that page navigates to a dashboard, the dashboard is loaded. Its finish then shows
        // the web view and saves the typed name as ID, not the URL.
        client().shouldOverrideUrlLoading(webView(), DASHBOARD_URL);
        assertEquals(DASHBOARD_URL, web().getLastLoadedUrl());
        load(DASHBOARD_URL);
        assertTrue(shown(R.id.llWebView));
        assertEquals("loja7", prefs().getString("ID", ""));
    }

    @Test
    public void finishedPageShowsTheDashboardAndSavesTheLogin() {
        start(null);
        type(R.id.tilID, DASHBOARD);
        type(R.id.tilUser, "ana");
        type(R.id.tilPassword, "segredo");
        activity.findViewById(R.id.btOK).performClick();
        // Only a finished dashboard load shows the page and saves ID, user and password, with the
        // password saved Base64-encoded.
        load(DASHBOARD_URL);
        assertTrue(shown(R.id.llWebView));
        assertFalse(shown(R.id.llMainScreen));
        assertEquals(DASHBOARD, prefs().getString("ID", ""));
        assertEquals("ana", prefs().getString("USER", ""));
        assertEquals(base64("segredo"), prefs().getString("PASSWORD", ""));
    }

    @Test
    public void refusedLoginLoadErrorAndTimeoutShowTheForm() {
        prefs().edit().putString("ID", DASHBOARD).putString("USER", "ana").putString("PASSWORD", base64("x")).commit();
        start(null);
        String login = web().getLastLoadedUrl();
        // A load that finishes on the login URL itself counts as a refused login: the password
        // error appears, and user and password are reset to empty strings.
        load(login);
        assertEquals(activity.getString(R.string.stUserError), text(R.id.errorTilPassword));
        assertEquals("", prefs().getString("USER", null));
        assertEquals("", prefs().getString("PASSWORD", null));

        String connectionError = activity.getString(R.string.stConnectionError) + DASHBOARD;
        start(null);
        // A load error on the dashboard shows stConnectionError followed by the stored ID.
        client().onReceivedError(webView(), -2, "host lookup", DASHBOARD_URL);
        assertEquals(connectionError, text(R.id.errorTilID));

        start(null);
        // A page that starts but never finishes shows the same error after 60 s. At 59 s the error
        // is still hidden, and at 60 s it appears.
        client().onPageStarted(webView(), DASHBOARD_URL, null);
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertNull(text(R.id.errorTilID));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(connectionError, text(R.id.errorTilID));
    }

    @Test
    public void resetAndConfigShowTheFormInsteadOfConnecting() {
        // The non-ASCII password checks that CONFIG decodes the stored Base64 back to the exact
        // text.
        prefs().edit().putString("ID", DASHBOARD).putString("USER", "ana").putString("PASSWORD", base64("señha")).commit();
        // RESET shows the form with an empty ID field and loads nothing.
        start("br.com.torvelio.tvsenhas.RESET");
        assertNull(web().getLastLoadedUrl());
        assertTrue(shown(R.id.llConnect));
        assertEquals("", ((EditText) activity.findViewById(R.id.tilID)).getText().toString());

        // CONFIG fills the form from the preferences and does not connect.
        start("br.com.torvelio.tvsenhas.CONFIG");
        assertNull(web().getLastLoadedUrl());
        assertEquals(DASHBOARD, ((EditText) activity.findViewById(R.id.tilID)).getText().toString());
        assertEquals("ana", ((EditText) activity.findViewById(R.id.tilUser)).getText().toString());
        assertEquals("señha", ((EditText) activity.findViewById(R.id.tilPassword)).getText().toString());
    }

    @Test
    public void startActionSetsTheNormalNumberAndReconnects() {
        prefs().edit().putString("ID", DASHBOARD).commit();
        // START opens the number dialog over the dashboard, which has been loaded once at this
        // point.
        start("br.com.torvelio.tvsenhas.START");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, web().urls.size());

        EditText number = dialog.findViewById(R.id.etNumber);
        number.setText("25");
        // IME_ACTION_DONE submits like the button: 25 is saved as NORMAL, the picture script runs,
        // the dashboard is loaded a second time, and the dialog closes.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals(25, prefs().getInt("NORMAL", -1));
        assertTrue(last(web().scripts).contains("img.normal"));
        assertEquals(Arrays.asList(DASHBOARD_URL, DASHBOARD_URL), web().urls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void numberDialogRefusesAnEmptyNumberAndFollowsTheLastQueue() {
        prefs().edit().putString("ID", DASHBOARD).commit();
        start(null);
        // DPAD_RIGHT changes the priority number, so the dialog opened by PERIOD edits PRIORITY.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_PERIOD);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.etNumber);
        // Submitting an empty field sets the field error and keeps the dialog open.
        dialog.findViewById(R.id.btOK).performClick();
        assertEquals(activity.getString(R.string.error_field_required), number.getError().toString());
        assertTrue(dialog.isShowing());

        number.setText("3");
        dialog.findViewById(R.id.btOK).performClick();
        assertEquals(3, prefs().getInt("PRIORITY", -1));
        assertEquals(0, prefs().getInt("NORMAL", 0));
    }

    @Test
    public void remoteKeysChangeTheNumbersAndCallTheOrderDigitByDigit() {
        prefs().edit().putString("ID", DASHBOARD).putInt("PRIORITY", 41).commit();
        start(null);
        // DPAD_UP raises NORMAL from 0 to 1. NUMPAD_6 raises PRIORITY from 41 to 42. Each change
        // injects the matching picture script.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1, prefs().getInt("NORMAL", -1));
        assertTrue(last(web().scripts).contains("img.normal"));
        press(KeyEvent.KEYCODE_NUMPAD_6);
        assertEquals(42, prefs().getInt("PRIORITY", -1));
        assertTrue(last(web().scripts).contains("img.priority"));

        // CENTER calls the queue changed last, here priority 42. A priority call adds alerta3
        // after alerta0, and the digits follow as number4 and then number2.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("callPriority();", last(web().scripts));
        assertEquals(Arrays.asList(R.raw.alerta0, R.raw.alerta3, R.raw.number4), sounds());
        // sounds() lists players in creation order, and the queue creates the next player only
        // when the previous one completes, so number2 appears after the 100 ms each sound lasts.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(R.raw.alerta0, R.raw.alerta3, R.raw.number4, R.raw.number2), sounds());

        controller.pause().resume();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // DPAD_DOWN lowers NORMAL from 1 to 0 and makes normal the last queue, so ENTER calls it.
        // A normal call has no alerta3, which puts alerta0 and number0 at indices 4 and 5.
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals("callNormal();", last(web().scripts));
        assertEquals(Arrays.asList(R.raw.alerta0, R.raw.number0), sounds().subList(4, 6));
    }

    @Test
    public void numbersStayWithin0And999() {
        prefs().edit().putString("ID", DASHBOARD).putInt("NORMAL", 999).putInt("PRIORITY", 0).commit();
        start(null);
        // Numbers are clamped, not wrapped. NUMPAD_8 leaves NORMAL at 999 and NUMPAD_4 leaves
        // PRIORITY at 0.
        press(KeyEvent.KEYCODE_NUMPAD_8);
        press(KeyEvent.KEYCODE_NUMPAD_4);
        assertEquals(999, prefs().getInt("NORMAL", -1));
        assertEquals(0, prefs().getInt("PRIORITY", -1));

        // These values are changed while the activity runs. The clamped results below show that
        // each key reads the current preferences.
        prefs().edit().putInt("NORMAL", 0).putInt("PRIORITY", 999).commit();
        press(KeyEvent.KEYCODE_NUMPAD_2);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0, prefs().getInt("NORMAL", -1));
        assertEquals(999, prefs().getInt("PRIORITY", -1));
    }

    @Test
    public void eachPageLoadShowsTheSavedNumbersPictures() throws Exception {
        prefs().edit().putString("ID", DASHBOARD).putInt("NORMAL", 7).putInt("PRIORITY", 12).commit();
        start(null);
        load(DASHBOARD_URL);

        // NORMAL 7 selects asset NORMAL/SENHAN7.png and PRIORITY 12 selects
        // PREFERENCIAL/SENHAP12.png.
        String normal = picture("NORMAL/SENHAN7.png");
        String priority = picture("PREFERENCIAL/SENHAP12.png");
        assertTrue(web().scripts.stream().anyMatch(s -> s.contains("img.normal") && s.contains(normal)));
        assertTrue(web().scripts.stream().anyMatch(s -> s.contains("img.priority") && s.contains(priority)));
    }

    /**
     * Builds the expected script argument: the asset's bytes as an unbroken Base64 data URL in
     * single quotes.
     */
    private String picture(String asset) throws Exception {
        try (InputStream in = activity.getAssets().open(asset)) {
            return "'data:image/png;base64," + Base64.getEncoder().encodeToString(in.readAllBytes()) + "'";
        }
    }

    @Test
    public void offlineDashboardIsSavedAndShownWithoutNetwork() throws Exception {
        byte[] page = "<html>painel</html>".getBytes(StandardCharsets.UTF_8);
        // Local server on a free port that answers every path with 200 and the page.
        HttpServer server = serve(200, page);
        try {
            String dashboard = "127.0.0.1:" + server.getAddress().getPort() + "/dashboard?screen=tv&id=7";
            prefs().edit().putString("ID", dashboard).commit();
            start(null);
            // The dashboard's finish starts the background download, and waitFor turns the looper
            // until index.html exists.
            load("http://" + dashboard);
            File index = new File(activity.getExternalFilesDir(null), "index.html");
            waitFor(index::exists);
            assertEquals("<html>painel</html>", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));

            disconnectNetwork();
            controller.pause().resume();
            assertEquals("file://" + index.getAbsolutePath(), web().getLastLoadedUrl());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedDownloadKeepsTheOfflineDashboard() throws Exception {
        HttpServer server = serve(503, new byte[0]);
        try {
            String dashboard = "127.0.0.1:" + server.getAddress().getPort() + "/dashboard?screen=tv&id=7";
            prefs().edit().putString("ID", dashboard).commit();
            start(null);
            File index = new File(activity.getExternalFilesDir(null), "index.html");
            // An older saved page, which a 503 answer must not replace.
            Files.write(index.toPath(), "antigo".getBytes(StandardCharsets.UTF_8));
            load("http://" + dashboard);
            // The task writes exactly one log line when it ends, whether or not it succeeded, so
            // the first line marks the end of the attempt.
            waitFor(() -> ShadowLog.getLogsForTag("OfflineDashboardTask").size() > 0);
            assertEquals("antigo", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Port 0 picks a free port. An empty body is announced with length -1, which HttpServer takes
     * as no body, and any other body with its exact length.
     */
    private static HttpServer serve(int status, byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void webViewConsoleMessagesAreLogged() {
        prefs().edit().putString("ID", DASHBOARD).commit();
        start(null);
        // The log line must read as the message, then " -- From line ", the line number, " of "
        // and the source.
        web().getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("painel pronto", "app.js", 3, ConsoleMessage.MessageLevel.LOG));
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(
                log -> log.msg.equals("WebView console message painel pronto -- From line 3 of app.js")));
    }

    // Rules
    @Test
    public void addressRules() throws Exception {
        // An address needs four dotted parts, each from 0 to 255. Three parts, 256, a letter, an
        // empty string and null are all refused.
        assertTrue(MainActivity.isValidIpAddress("10.0.0.255"));
        assertFalse(MainActivity.isValidIpAddress("10.0.0"));
        assertFalse(MainActivity.isValidIpAddress("10.0.0.256"));
        assertFalse(MainActivity.isValidIpAddress("10.0.0.x"));
        assertFalse(MainActivity.isValidIpAddress(""));
        assertFalse(MainActivity.isValidIpAddress(null));

        assertEquals("painel.example:8080", MainActivity.getHostAndPort("http://www.painel.example:8080/dashboard"));
        assertEquals("painel.example", MainActivity.getHostAndPort("https://painel.example/dashboard?a=1"));
    }

    @Test
    public void cryptoKeepsThePasswordAndLongDataOnOneLine() {
        // Non-ASCII and URL-special characters must survive the round trip.
        String password = "señha:1&2";
        assertEquals(password, Crypto.decode(Crypto.encode(password.getBytes(StandardCharsets.UTF_8))));
        // 300 bytes encode to 400 characters, past the 76 at which Base64.DEFAULT would break the
        // line, yet the result has no newline.
        assertFalse(Crypto.encode(new byte[300]).contains("\n"));
    }

    private static String last(List<String> list) {
        // Throws IndexOutOfBoundsException on an empty list, which fails the calling test.
        return list.get(list.size() - 1);
    }
}
