/*
 * Outcome of one request as filled by IMHttpClient. mErrorCode is 0 whenever an HTTP answer
 * arrived, whatever its status, and then carries the status line and raw body. A nonzero code with
 * a message means no answer arrived.
 */
package com.im.imhttp;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class IMHttpResponse {
    public int mErrorCode;
    public String mErrorMsg;
    public int mResponseCode;
    public String mResponseMessage;
    public long mResponseTimestamp;
    public byte[] mContent;

    public String getStringContent() {
        return mContent == null ? null : new String(mContent, StandardCharsets.UTF_8);
    }

    /**
     * Null when there is no body or the body is not a JSON object.
     */
    public JSONObject getResponseJsonObject() {
        try {
            return new JSONObject(getStringContent());
        } catch (Exception e) {
        } catch (Throwable t) {
        }
        return null;
    }

    @Override
    public String toString() {
        // The length is -1 when there is no body, as distinct from an empty body of 0.
        return "{errorCode=" + mErrorCode + ", errorMsg=" + mErrorMsg + ", responseCode=" + mResponseCode + ", responseMessage="
                + mResponseMessage + ", length=" + (mContent == null ? -1 : mContent.length) + ", time=" + mResponseTimestamp + "}";
    }
}
