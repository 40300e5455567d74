/*
 * Checks that newline-terminated commands written to local TCP port 8888 make the started activity
 * play call sounds and run reload scripts on the dashboard page. The test sets the stored ID,
 * starts the activity and loads the dashboard before sending anything. It then polls the recorded
 * scripts, because the commands arrive on a socket and are handled asynchronously.
 */
package br.com.torvelio.tvsenhas;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

// In a JVM of its own, so that this activity's listener holds TCP 8888
public class PointOfSaleCommandTest extends ActivityTest {

    private static void send(String lines) throws Exception {
        // Tries to connect up to 101 times, 50 ms apart (about five seconds), then rethrows the
        // last connection failure.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8888); OutputStream out = socket.getOutputStream()) {
                out.write(lines.getBytes(StandardCharsets.UTF_8));
                return;
            } catch (IOException notListeningYet) {
                if (i == 100) {
                    throw notListeningYet;
                }
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void commandsOnPort8888CallAndReloadTheDashboard() throws Exception {
        prefs().edit().putString("ID", DASHBOARD).commit();
        start(null);
        load(DASHBOARD_URL);

        send("1401|42\n");
        waitFor(() -> web().scripts.contains("triggerReload();"));
        assertEquals(Arrays.asList(R.raw.number4), sounds());
        // After "42", only the first sound has played; advancing the main looper 100 ms lets the
        // second one follow.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(R.raw.number4, R.raw.number2), sounds());

        send("1402|42\n1403\n");
        // The two commands arrive in one write, and each one leads to its own reload.
        waitFor(() -> Collections.frequency(web().scripts, "location.reload();") == 2);
    }
}
