/*
 * A plain data holder for one group: fields only, no behavior.
 */
package com.im.imlogic;

/**
 * A group as the IM server describes it.
 */
public class LVIMGroup {
    public String groupID;
    public String name;
    public String topic;
    public String adminID;
    public boolean allGag;
    public boolean notifiable;
    public int memberCount;
}
