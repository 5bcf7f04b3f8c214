/*
 * Checks that init and login alone raise connected and then auth for t1 and u1, mark the login as
 * successful, and set the user id.
 */
package com.im.imlogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SdkStartTest extends ImTestBase {

    @Test
    public void initAndLoginConnectsAndAuthenticates() {
        start("u1", "t1");
        assertEquals("connected", events().get(0));
        assertTrue(events().get(1).startsWith("auth t1 u1 "));
        assertTrue(LVIMSDK.sharedInstance().getConfig().isAppUserLoginSuccessed());
        assertEquals("u1", LVIMSDK.sharedInstance().getUserID());
    }
}
