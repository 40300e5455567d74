/*
 * Checks that a UDP REFRESH datagram on port 8889 makes the activity run location.reload() only
 * when the loaded page contains the BROADCAST_REFRESH marker. Delivery is confirmed by counting
 * the activity's "Broadcast received" log lines rather than by waiting a fixed time.
 */
package br.com.torvelio.tvsenhas;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertFalse;

// In a JVM of its own, so that this activity's listener holds UDP 8889
public class BroadcastRefreshTest extends ActivityTest {

    /**
     * Counts the "Broadcast received" log lines under the MainActivity tag so far.
     */
    private int received() {
        return (int) ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(log -> log.msg.startsWith("Broadcast received")).count();
    }

    /** Sends REFRESH until the listener has taken one more. */
    private void refresh() throws Exception {
        byte[] data = "REFRESH".getBytes(StandardCharsets.UTF_8);
        int before = received();
        try (DatagramSocket socket = new DatagramSocket()) {
            // A datagram can be lost, or sent before the listener is bound, so it is resent every
            // 50 ms, up to 100 times (5 s), until the count goes up.
            for (int i = 0; i < 100 && received() == before; i++) {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 8889));
                Thread.sleep(50);
            }
        }
        // The pause and the idle let the reaction the activity posts run before the assertions.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void refreshBroadcastReloadsOnlyAMarkedPage() throws Exception {
        prefs().edit().putString("ID", DASHBOARD).commit();
        start(null);
        load(DASHBOARD_URL);
        // The first page has no marker, so even a broadcast that arrives must not reload it.
        refresh();
        assertFalse(web().scripts.contains("location.reload();"));

        // The marker counts only after the page is loaded again.
        RecordingWebView.page = "<html><!-- {{BROADCAST_REFRESH}} --></html>";
        load(DASHBOARD_URL);
        refresh();
        waitFor(() -> web().scripts.contains("location.reload();"));
    }
}
