/*
 * Fetches urls[0] on the AsyncTask's background thread into index.html.download, next to the
 * target. Only after the whole body has arrived with HTTP 200 is that file renamed over
 * index.html. Any IOException, including a non-200 status or a failed rename, deletes the partial
 * download and is logged, so the earlier index.html stays as it was. The connection is
 * disconnected in every case.
 */
package support.app.common.core.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the dashboard page and keeps it as index.html in the app's external files
 * folder, the page shown when there is no network. A failed download keeps the file there was.
 */
public class OfflineDashboardTask extends AsyncTask<String, Void, Void> {

    private final Context mContext;

    public OfflineDashboardTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(String... urls) {
        File index = new File(mContext.getExternalFilesDir(null), "index.html");
        File download = new File(index.getPath() + ".download");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // A status other than 200, such as 503, is turned into an IOException so it takes the
            // same cleanup path as a network error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(download)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // renameTo reports failure by returning false rather than throwing. The exception
            // sends that case to the cleanup as well.
            if (!download.renameTo(index)) {
                throw new IOException("cannot write " + index);
            }
            Logger.i(mContext, "OfflineDashboardTask", String.format("OFFLINE dashboard saved to %s.", index));
        } catch (IOException e) {
            download.delete();
            Logger.i(mContext, "OfflineDashboardTask", String.format("OFFLINE dashboard not saved: %s", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
