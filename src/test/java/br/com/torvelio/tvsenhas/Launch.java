/*
 * Runs MainActivity under Robolectric with its logs on standard output for a set number of
 * seconds, acting as the TV and its user. It provides an external storage dir, 300 ms sounds, an
 * optional settings file copied to the storage root, and a user who answers every request. Every
 * 50 ms it answers any activity started for a result: named permissions are all granted, and other
 * requests, such as the all-files screen, get RESULT_OK with no data. The main looper clock moves
 * 50 ms each round, so posted delays and timeouts fire at about real-time pace.
 */
package br.com.torvelio.tvsenhas;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import br.com.torvelio.tvsenhas.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts the app as its host (here Robolectric) would, and keeps it running.
 * mvn -q test -Dtest=Launch [-Dsettings=FILE] [-Daction=br.com.torvelio.tvsenhas.START] [-Dseconds=60]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The TV's storage, and sounds that last 300 ms on its speaker
        ShadowEnvironment.addExternalDir("emulated");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));

        String settings = System.getProperty("settings");
        if (settings != null) {
            // REPLACE_EXISTING lets a later run overwrite a file left behind by an earlier one.
            Files.copy(Paths.get(settings), new File(Environment.getExternalStorageDirectory(), "settings.properties").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        String action = System.getProperty("action");
        Intent intent = action == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(action);
        // setup() takes the activity through to resumed before the answering loop begins.
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(MainActivity.class, intent).setup().get());

        // Long.getLong falls back to 60 seconds when -Dseconds is not given.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(Long.getLong("seconds", 60));
        while (System.currentTimeMillis() < end) {
            // A user who grants each permission and the all-files access the app asks for
            ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
            if (request != null) {
                String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                Intent answer = null;
                // Only permission requests carry names. Any other request gets a null data intent.
                if (names != null) {
                    int[] granted = new int[names.length];
                    // Every requested name is granted, so two names give {GRANTED, GRANTED}.
                    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                    answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted);
                }
                activity.receiveResult(request.intent, Activity.RESULT_OK, answer);
            }
            Thread.sleep(50);
            // Advances the looper's clock by 50 ms and runs what falls due, matching the real
            // sleep just before it.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }
}
