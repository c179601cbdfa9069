/*
 * Sends one JSON POST over HttpURLConnection and returns the reply as text. This is network I/O,
 * so callers run it off the main thread, as LoginTask does.
 */
package ua.com.miritor.helper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UniversalNetworkConnection {

    // POSTs the JSON and returns the reply body; any status but 200 throws.
    public static String postJSONObject(String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Allows 10 seconds to connect and 10 seconds between reads; a timeout throws
        // SocketTimeoutException, which is an IOException.
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        try {
            OutputStream output = connection.getOutputStream();
            output.write(body.toString().getBytes("UTF-8"));
            output.close();
            // Any other code throws, other 2xx codes included, and the error body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + connection.getResponseCode());
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // Reads 1 KB at a time until end of stream, then decodes the whole reply as UTF-8 at
            // once, so a multi-byte character split across two reads stays intact.
            while ((length = input.read(buffer)) != -1) {
                reply.write(buffer, 0, length);
            }
            input.close();
            return reply.toString("UTF-8");
        } finally {
            // Runs on success and after every exception.
            connection.disconnect();
        }
    }
}
