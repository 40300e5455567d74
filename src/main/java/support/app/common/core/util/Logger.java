/*
 * Writes each message to Android's log at info level under the given tag.
 */
package support.app.common.core.util;

import android.content.Context;
import android.util.Log;

/**
 * Records what the app does as info lines in Android's log.
 */
public class Logger {

    public static void i(Context context, String tag, String message) {
        Log.i(tag, message);
    }
}
