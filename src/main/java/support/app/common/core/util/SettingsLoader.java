/*
 * Reads the external storage root's settings file with java.util.Properties and writes every key
 * into the given preferences in one editor. If the file is missing, nothing happens. A read error
 * is logged and leaves the preferences untouched. Keys that are not in the file keep their values.
 */
package support.app.common.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Copies settings.properties from the external storage into the preferences,
 * so that a TV can be provisioned without typing. Each key=value is put as a string.
 */
public class SettingsLoader {

    private static final String SETTINGS_FILE = "settings.properties";

    private static SettingsLoader instance;

    /**
     * Creates one shared loader the first time it is called. The context argument is not stored.
     */
    public static synchronized SettingsLoader getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsLoader();
        }
        return instance;
    }

    public void load(Context context, SharedPreferences preferences) {
        File file = new File(Environment.getExternalStorageDirectory(), SETTINGS_FILE);
        if (!file.isFile()) {
            return;
        }

        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            Logger.i(context, "SettingsLoader", String.format("Settings file not read: %s", e.getMessage()));
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        // Every value is stored as a string, so NORMAL=5 would be saved as the string "5".
        for (String key : properties.stringPropertyNames()) {
            editor.putString(key, properties.getProperty(key));
        }
        // apply() makes the values visible in memory at once and writes them to disk afterwards.
        editor.apply();
        Logger.i(context, "SettingsLoader", String.format("Settings loaded from %s: %s", file, properties.stringPropertyNames()));
    }
}
