/*
 * A plain data holder for one group member, with no behavior.
 */
package com.im.imlogic;

/**
 * A member of a group as the IM server describes it.
 */
public class LVIMUser {
    public String userID;
    public String nickName;
    public boolean gag;
}
