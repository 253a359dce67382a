package com.dsi.meid.authen;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Hooks AuthClient runs around each request: timeouts before, the reply's status after.
 */
public class ConnectionHelper {

    public void beforeConnect(HttpURLConnection conn) {
        // Both values are milliseconds: ten seconds to connect, then thirty seconds for each read.
        conn.setConnectTimeout(10 * 1000);
        conn.setReadTimeout(30 * 1000);
    }

    /**
     * A reply other than 200 fails the request, with the status in the message.
     */
    public void afterConnect(HttpURLConnection conn) throws IOException {
        // Any status but 200 fails, including other 2xx codes such as 204.
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + status + " from " + conn.getURL());
        }
    }
}
