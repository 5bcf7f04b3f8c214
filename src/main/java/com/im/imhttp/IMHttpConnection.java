/*
 * Holds one HttpURLConnection configured by initialize until release disconnects it. initialize
 * returns 0 on success, -1 for a null method or URL or a URL without a host, -2 when opening or
 * configuring throws an exception, and -3 for other throwables. getConnection is null before a
 * successful initialize and after release.
 */
package com.im.imhttp;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class IMHttpConnection {
    private HttpURLConnection mConnection;

    public int initialize(String method, String url, int connectTimeout, int readTimeout, boolean doOutput) {
        if (method == null || url == null || new IMUrl(url).isInvalid()) {
            return -1;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(doOutput);
            mConnection = conn;
        } catch (Exception e) {
            return -2;
        } catch (Throwable t) {
            return -3;
        }
        return 0;
    }

    public URLConnection getConnection() {
        return mConnection;
    }

    public void release() {
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }
}
