/*
 * Base class for the Robolectric tests of MainActivity. Before each test it makes every
 * MediaPlayer report a 100 ms sound, records players in the order they are created, and resets the
 * page that RecordingWebView serves. Tests seed the "tvsenhas" preferences, start the activity,
 * and then feed it WebViewClient callbacks, key events and looper time. They read back the
 * recorded URLs, scripts and sound ids. controller and activity always refer to the most recent
 * start.
 */
package br.com.torvelio.tvsenhas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.torvelio.tvsenhas.activities.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the launcher activity as its host does, and drives it as its user or peer would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class ActivityTest {

    /**
     * Preference key saying the permission requests were already answered. start() sets it so the
     * activity skips them.
     */
    static final String PERMISSIONS_CHECKED = "br.com.torvelio.tvsenhas.PERMISSIONS_CHECKED";
    static final String DASHBOARD = "127.0.0.1:9/dashboard?screen=tv&id=7";
    static final String DASHBOARD_URL = "http://" + DASHBOARD;

    protected final List<ShadowMediaPlayer> players = new ArrayList<>();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpHost() {
        // The sounds last 100 ms each; every player the app creates is kept in order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // players therefore lists every player the app creates, in creation order, which sounds()
        // relies on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Tests that need a marked page set a different page before they load it.
        RecordingWebView.page = "<html></html>";
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("tvsenhas", Context.MODE_PRIVATE);
    }

    /** Starts the activity after the permissions were answered on an earlier start. */
    protected MainActivity start(String action) {
        // commit() writes synchronously, so the flag is in place before setup() runs the
        // activity's start.
        prefs().edit().putBoolean(PERMISSIONS_CHECKED, true).commit();
        return startFirst(action);
    }

    protected MainActivity startFirst(String action) {
        // A null action gives the launcher intent, and any other action is sent as a bare intent
        // with that action.
        Intent intent = action == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(action);
        // setup() runs the whole create, start and resume sequence before returning.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected void disconnectNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Leaves no active network, so connectivity checks see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    protected RecordingWebView web() {
        // Returns the RecordingWebView shadow, which @Config attaches to every WebView.
        return Shadow.extract(webView());
    }

    protected WebViewClient client() {
        return web().getWebViewClient();
    }

    /** The page at url starts and finishes loading. */
    protected void load(String url) {
        // Both callbacks run back to back without turning the looper, as a load that finishes at
        // once.
        client().onPageStarted(webView(), url, null);
        client().onPageFinished(webView(), url);
    }

    protected void press(int keyCode) {
        // Sends only an ACTION_UP event, with no matching ACTION_DOWN.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** The raw sounds played so far, in the order they started. */
    protected List<Integer> sounds() {
        List<Integer> ids = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // A resource played twice appears twice.
            ids.add(player.getSourceResId());
        }
        return ids;
    }

    /** Turns the main looper until the condition holds (10 s at most). */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give at most 10 s. The main looper is idled each round so that work
        // posted from background threads runs, and the final assert fails if the condition never
        // held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
