/*
 * Per-request connect and read timeouts in milliseconds, 15 s and 30 s by default, applied by
 * IMHttpClient.
 */
package com.im.imhttp;

public class IMHttpConfig {
    public int mConnectTimeout = 15000;
    public int mReadTimeout = 30000;
}
