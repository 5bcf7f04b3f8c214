/*
 * Supports the group manager around requests: resetQueryState lifts IMBaseHelper's query back-off.
 * prepareSend also reconnects IMCore with the current user's stored token when the core is
 * disconnected.
 */
package app.im.messaging;

import android.text.TextUtils;

import com.im.imcore.IMCore;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.LVIMSDK;

/**
 * The SDK's logic helper handed to the group manager: lifts the query back-off before a request
 * and brings the core connection back before a send.
 */
public class UnreadSyncManager {

    public void resetQueryState() {
        IMBaseHelper.getInstance().resetQueryState();
    }

    public void prepareSend() {
        resetQueryState();
        if (IMCore.isConnected()) {
            return;
        }
        String userID = LVIMSDK.sharedInstance().getUserID();
        String token = IMCore.getIMToken(userID);
        // Reconnects only with a non-empty user ID and a token; otherwise prepareSend returns
        // without connecting.
        if (!TextUtils.isEmpty(userID) && token != null) {
            IMCore.connect(userID, token);
        }
    }

    public int checkContentLength(String content) {
        // Checks emptiness only: 1 for null or "", 0 for anything else, whatever its length.
        return TextUtils.isEmpty(content) ? 1 : 0;
    }
}
