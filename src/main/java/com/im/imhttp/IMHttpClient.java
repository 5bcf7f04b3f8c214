/*
 * Runs GET and POST requests asynchronously on a shared pool of four daemon threads. get and post
 * stamp the method on the IMHttpRequest and queue perform. perform opens the connection with the
 * request's timeouts, writes a multipart upload or a form body, and reads the whole response into
 * an IMHttpResponse. It then reports to the upload listener and afterwards to the event listener,
 * both on the pool thread. Failures are recorded in the response's error code rather than thrown
 * to the caller.
 */
package com.im.imhttp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class IMHttpClient {
    public interface CMHttpEventListener {
        void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse resp);

        void onCMHttpEventSuccessed(IMHttpRequest req, IMHttpResponse resp);
    }

    /**
     * Eagerly created singleton; every request shares its executor.
     */
    private static final IMHttpClient _instance = new IMHttpClient();
    /**
     * At most four requests run at once and the rest queue; daemon threads do not keep the JVM
     * alive.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "IMHttpClient");
            t.setDaemon(true);
            return t;
        }
    });

    public static IMHttpClient getInstance() {
        return _instance;
    }

    public int get(IMHttpRequest req, Map<String, String> headers, CMHttpEventListener listener) {
        return send(1, req, headers, listener);
    }

    public int post(IMHttpRequest req, Map<String, String> headers, CMHttpEventListener listener) {
        return send(2, req, headers, listener);
    }

    /**
     * Returns -1 when the request has no URL (never initialised), -2 when the executor refuses the
     * task, and 0 once queued; the outcome arrives later through the listener.
     */
    private int send(int method, final IMHttpRequest req, final Map<String, String> headers, final CMHttpEventListener listener) {
        if (req == null || req.mUrl == null) {
            return -1;
        }
        // The method is written before queueing because perform and getUrl read it on the pool
        // thread.
        req.mMethod = method;
        try {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    perform(req, headers, listener);
                }
            });
        } catch (Exception e) {
            return -2;
        }
        return 0;
    }

    // The request succeeds when an HTTP answer arrives, whatever its status, and fails when none does.
    private void perform(IMHttpRequest req, Map<String, String> headers, CMHttpEventListener listener) {
        IMHttpUploadFile up = req.mUpload;
        if (up != null && up.mListener != null) {
            up.mListener.onCMHttpUploadFileBegan(up);
        }
        IMHttpResponse resp = new IMHttpResponse();
        HttpURLConnection conn = null;
        req.mRequestTimestamp = System.currentTimeMillis();
        try {
            conn = (HttpURLConnection) req.getUrl().openConnection();
            conn.setConnectTimeout(req.mConfig.mConnectTimeout);
            conn.setReadTimeout(req.mConfig.mReadTimeout);
            // Any method other than 1 is sent as POST.
            conn.setRequestMethod(req.mMethod == 1 ? "GET" : "POST");
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), String.valueOf(e.getValue()));
                }
            }
            // An upload writes its own multipart body; a plain POST sends the form-encoded params;
            // a GET sends no body because getUrl already put its params in the query string.
            if (up != null) {
                up.write(conn);
            } else if (req.mMethod == 2) {
                byte[] body = req.encodeParams().getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The exact body length is declared up front, so the body streams without being
                // buffered by the connection.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            }
            resp.mResponseCode = conn.getResponseCode();
            resp.mResponseMessage = conn.getResponseMessage();
            // A status of 400 or above reads the error stream; that stream may be null, which
            // leaves mContent null.
            InputStream is = resp.mResponseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (is != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Reads 8 KB chunks until read returns -1 and collects the whole body in memory.
                for (int n; (n = is.read(buf)) > 0; ) {
                    bos.write(buf, 0, n);
                }
                is.close();
                resp.mContent = bos.toByteArray();
            }
        } catch (Exception e) {
            // Exceptions record -1 and other throwables record -2; both fall through, so the
            // connection is still disconnected and the listeners are still told.
            fail(req, resp, -1, e);
        } catch (Throwable t) {
            fail(req, resp, -2, t);
        }
        if (conn != null) {
            conn.disconnect();
        }
        resp.mResponseTimestamp = System.currentTimeMillis();
        // The upload listener hears the outcome before the event listener, using the same
        // error-code test.
        if (up != null && up.mListener != null) {
            if (resp.mErrorCode == 0) {
                up.mListener.onCMHttpUploadFileSuccessed(up, 0);
            } else {
                up.mListener.onCMHttpUploadFileFailed(up, resp.mErrorCode, 0);
            }
        }
        if (listener == null) {
            return;
        }
        if (resp.mErrorCode == 0) {
            listener.onCMHttpEventSuccessed(req, resp);
        } else {
            listener.onCMHttpEventFailed(req, resp);
        }
    }

    /**
     * Besides the error code and message, the throwable is kept on the request's monitor data for
     * later inspection.
     */
    private static void fail(IMHttpRequest req, IMHttpResponse resp, int code, Throwable t) {
        resp.mErrorCode = code;
        resp.mErrorMsg = t.toString();
        req.mMonitorData.exception = t;
    }
}
