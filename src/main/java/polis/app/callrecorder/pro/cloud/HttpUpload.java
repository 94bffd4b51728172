package polis.app.callrecorder.pro.cloud;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Sends a file to a cloud's HTTP API on a thread of its own; a failure is logged. */
public class HttpUpload {
    private static final String TAG = "HttpUpload";

    /** Headers come as name, value pairs. */
    public static void post(String url, String token, File file, byte[] head, byte[] tail, String... headers) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                for (int i = 0; i < headers.length; i += 2) {
                    connection.setRequestProperty(headers[i], headers[i + 1]);
                }
                try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                    out.write(head);
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                    }
                    out.write(tail);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, file + " refused: " + connection.getResponseCode());
                }
            } catch (IOException e) {
                Log.w(TAG, file + " not sent", e);
            }
        }).start();
    }
}
