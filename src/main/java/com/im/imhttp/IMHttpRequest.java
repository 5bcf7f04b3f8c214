/*
 * Holds one request's method, URL, ordered params, timeouts and optional upload. initialize and
 * putParams set these before IMHttpClient sends it. Params are form-encoded and go in the query
 * string for a GET and in the body for a POST.
 */
package com.im.imhttp;

import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class IMHttpRequest {
    public static class IMMonitorData {
        public Throwable exception;
    }

    public long mRequestTimestamp;
    public IMMonitorData mMonitorData = new IMMonitorData();
    IMHttpConfig mConfig;
    int mMethod;
    String mUrl;
    IMHttpUploadFile mUpload;
    /**
     * Insertion order is kept; a repeated key from a later putParams replaces the value but keeps
     * its position.
     */
    private final Map<String, String> mParams = new LinkedHashMap<>();

    public IMHttpRequest(IMHttpConfig config) {
        mConfig = config != null ? config : new IMHttpConfig();
    }

    // The method is 1 for GET and 2 for POST.
    public int initialize(int method, String url) {
        if (method != 1 && method != 2) {
            return -1;
        }
        // A URL that does not parse or has no host gives -2, and the request stays unset.
        if (url == null || new IMUrl(url).isInvalid()) {
            return -2;
        }
        mMethod = method;
        mUrl = url;
        return 0;
    }

    public void putParams(Map<String, String> params) {
        if (params != null) {
            mParams.putAll(params);
        }
    }

    // The params are form-urlencoded in UTF-8.
    String encodeParams() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            // Keys and values are form-encoded, so {a="1 2", b="x"} gives "a=1+2&b=x"; a null
            // value is sent as "null".
            sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    // A GET carries the params as its query string.
    public URL getUrl() {
        try {
            String q = mMethod == 1 ? encodeParams() : "";
            return new URL(q.isEmpty() ? mUrl : mUrl + (mUrl.indexOf('?') < 0 ? "?" : "&") + q);
        } catch (Exception e) {
        } catch (Throwable t) {
        }
        return null;
    }

    @Override
    public String toString() {
        // Only param keys are listed, not their values.
        return "{method=" + (mMethod == 1 ? "GET" : "POST") + ", url=" + mUrl + ", params=" + mParams.keySet() + ", time=" + mRequestTimestamp + "}";
    }
}
