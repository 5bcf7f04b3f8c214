/*
 * Holds constants for the command types and sub types that IM messages use, plus one string key,
 * all as static values.
 */
package com.im.imlogic;

public final class LVIMMsgTypeDefine {

    /**
     * Kept private so the class cannot be instantiated.
     */
    private LVIMMsgTypeDefine() {
    }

    public static final int LVIM_CMD_TYPE_CHAT = 17;//  点对点聊天信息
    public static final int LVIM_CMD_TYPE_GROUPCHAT = 15;//群聊
    public static final int LVIM_CMD_TYPE_EVENT = 32;//事件消息
    public static final int LVIM_CMD_TYPE_ROOM = 20;//聊天室消息
    public static final int LVIM_CMD_TYPE_SYSTEM = 40;//系统消息
    public static final int LVIM_CMD_TYPE_LIST = 50;
    public static final int LVIM_CMD_TYPE_GATEWAY = 60;//网关消息

    /**
     * Sub type values repeat across command types (room and system sub types start at 80 and 100),
     * so a sub type is read together with its command type.
     */
    public static final int LVIM_SUB_TYPE_TEXT = 0;
    public static final int LVIM_SUB_TYPE_IMAGE = 1;
    public static final int LVIM_SUB_TYPE_AUDIO = 2;
    public static final int LVIM_SUB_TYPE_VEDIO = 3;
    public static final int LVIM_SUB_TYPE_LEGION_TEXT = 5;
    public static final int LVIM_SUB_TYPE_LEGION_IMAGE = 6;
    public static final int LVIM_SUB_TYPE_LEGION_AUDIO = 7;
    public static final int LVIM_SUB_TYPE_LEGION_VIDEO = 8;


    // room sub cmd
    public static final int LVIM_SUB_TYPE_ROOM_DIY = 80;
    public static final int LVIM_SUB_TYPE_ROOM_IMAGE = 83;

    /**
     * Sits between the room and system groups; its value 86 stays clear of room values 80 and 83.
     */
    public static final int LVIM_SUB_TYPE_MESSAGE_READ_TIME = 86;


    // system sub cmd
    public static final int LVIM_SUB_TYPE_SYS_PULL_LOG = 100;
    public static final int LVIM_SUB_TYPE_SYS_DEBUG = 101;
    public static final int LVIM_SUB_TYPE_SYS_PULL_JSON_LOG = 102;

    public static final String C_CLOUD_KEY = "tobApiAddr";

}
