/*
 * Wraps Android's Base64 with the NO_WRAP flag, so encoded text never holds line breaks, and
 * decode turns the bytes back into a UTF-8 string.
 */
package support.app.common.core.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 without line breaks: the ticket images' data URLs and the password
 * that goes into the login URL and the preferences.
 */
public class Crypto {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Bytes that are not valid UTF-8 come back as replacement characters rather than an error.
     */
    public static String decode(String data) {
        return new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
