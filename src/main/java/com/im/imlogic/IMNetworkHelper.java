/*
 * Reads the active network from ConnectivityManager and reduces it to one int code, optionally
 * adding the Wi-Fi RSSI or the first cell's dBm. getCurrentNetworkInfo is the only entry point,
 * and each call builds a fresh IMNetworkInfo, so calls share no state. The application comes from
 * IMBaseHelper, so it must be set first (LVIMSDK.init does this). Until then the answer is null.
 */
package com.im.imlogic;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * The device's active network, as a type code and (when asked) its signal strength.
 */
public class IMNetworkHelper {

    public static class IMNetworkInfo {
        /** 0 none or not connected, 1 Wi-Fi, 2 + subtype for mobile (2..1999), 2000 any other network. */
        public int type;
        /** Wi-Fi connection RSSI in dBm, read only when asked. */
        public int wifiStrengths;
        /** Mobile signal strength in dBm (the first cell signal strength), read only when asked. */
        public int mobileStrengths;

        public boolean isAvailable() {
            // True for Wi-Fi, any mobile subtype and other networks. False only for the 0 left
            // when no connected network was found, or when a lookup threw before the type was set.
            return type > 0;
        }
    }

    /**
     * Null when the application is not set; type 0 when there is no connected network.
     */
    public static IMNetworkInfo getCurrentNetworkInfo(boolean withStrengths) {
        Application app = IMBaseHelper.getInstance().getApplication();
        if (app == null) {
            return null;
        }
        IMNetworkInfo info = new IMNetworkInfo();
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
            if (active == null || !active.isConnected()) {
                return info;
            }
            if (active.getType() == ConnectivityManager.TYPE_WIFI) {
                info.type = 1;
            } else if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The subtype is the TelephonyManager network type, so LTE (13) gives 15. An
                // unknown subtype 0 gives 2, which still differs from Wi-Fi's 1.
                info.type = 2 + active.getSubtype();
            } else {
                info.type = 2000;
            }
            // Strengths stay 0 when not asked for or not readable. Type 0 never reaches this point
            // because of the early return, so the else branch only sees mobile codes.
            if (withStrengths && info.type == 1) {
                WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wm == null ? null : wm.getConnectionInfo();
                if (wifiInfo != null) {
                    info.wifiStrengths = wifiInfo.getRssi();
                }
            } else if (withStrengths && info.type < 2000) {
                TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
                SignalStrength signal = tm == null ? null : tm.getSignalStrength();
                if (signal != null && !signal.getCellSignalStrengths().isEmpty()) {
                    info.mobileStrengths = signal.getCellSignalStrengths().get(0).getDbm();
                }
            }
        } catch (Exception e) {
            // Any exception or error is only printed, and the fields set so far are returned: for
            // example, a type of 1 with wifiStrengths still 0.
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return info;
    }
}
