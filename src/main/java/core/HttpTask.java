/*
 * Runs a backend GET in an AsyncTask and parses the body with Gson into the requested type. Any
 * failure (network, a non-200 status or bad JSON) is logged and becomes null, and onPostExecute
 * then skips the callback, so callers hear only of success. request can also be called on its own,
 * synchronously, for GETs and POSTs against ShortVideoConfig.HTTP_URL.
 */
package core;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Fetches one JSON answer from the backend off the UI thread, and hands it to onResult on the UI
 * thread when there is one.
 */
public class HttpTask<T> extends AsyncTask<String, Object, T> {
    private final String path;
    private final Class<T> type;
    private final Consumer<T> onResult;

    public HttpTask(String path, Class<T> type, Consumer<T> onResult) {
        this.path = path;
        this.type = type;
        this.onResult = onResult;
    }

    @Override
    protected T doInBackground(String... params) {
        try {
            // A body of literal JSON null also parses to null and is treated as no answer.
            return new Gson().fromJson(new String(request(path, null), StandardCharsets.UTF_8), type);
        } catch (Exception e) {
            Log.w("HttpTask", "GET " + path + " failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        if (result != null)
            onResult.accept(result);
    }

    /** A GET of path on the backend, or a POST of body when one is given; the answer's bytes. */
    public static byte[] request(String path, byte[] body) throws IOException {
        // The path is appended to the base URL as is, so query values must already be encoded.
        HttpURLConnection c = (HttpURLConnection) new URL(ShortVideoConfig.HTTP_URL + path).openConnection();
        try {
            if (body != null) {
                // setDoOutput switches HttpURLConnection to POST; without a body the request stays
                // a GET.
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body);
                }
            }
            // Only 200 counts as success; other 2xx codes such as 201 throw as well.
            if (c.getResponseCode() != 200)
                throw new IOException("HTTP " + c.getResponseCode() + " for " + path);
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            // disconnect runs on every path, the throw for a bad status included.
            c.disconnect();
        }
    }
}
