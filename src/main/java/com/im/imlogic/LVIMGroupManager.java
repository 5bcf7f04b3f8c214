/*
 * Checks arguments and SDK state for group operations, forwards them to IMCore, and reads cached
 * groups and members from IMDB. The methods that call IMCore share one pattern. They run their
 * argument checks, then checkDefaultParams, then imLogic.resetQueryState. Last they build a
 * context that carries the listener and caller data into the IMCore call. imLogic must be supplied
 * through setImLogic first, or the shared check fails. Remote group and member lists are fetched
 * 200 at a time through chained callbacks that fill one list per load.
 */
package com.im.imlogic;

import app.im.messaging.UnreadSyncManager;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imcore.IMDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Title: LVIMGroupManager<br/>
 * Description: IM群管理.<br/>
 */
public class LVIMGroupManager {
    private final String TAG = "LVIMGroupManager";
    /**
     * Supplied by setImLogic. While it is null, checkDefaultParams returns 3, so no checked
     * operation reaches resetQueryState, and that call needs no null check of its own.
     */
    private UnreadSyncManager imLogic;

    /**
     * 加载远程当前用户群列表
     * @param imGroupLst 延迟回调监听器
     */
    private void getRemoteUserGroups(final IMBridger.IMGroupListener<List<LVIMGroup>> imGroupLst){
        // A fresh list is made per load, so two overlapping loads never mix their pages. The
        // listener may fire before this method returns when the first page is refused
        // synchronously.
        final List<LVIMGroup> groups = new LinkedList<>();
        getRemoteUserGroups(1, groups, new IMBridger.IMGroupListener<List<LVIMGroup>>() {
            @Override
            public void onGroupOprationCallback(int code, int userContext, List<LVIMGroup> result) {
                // result is the shared accumulator list, not a single page. A non-empty list means
                // at least one page was collected, and that is reported as code 0 and user context
                // 0. An empty list forwards the final call's code and user context.
                if (result.size() > 0) {
                    if (imGroupLst != null) {
                        // The accumulated list decides the code, not the last page's result. If
                        // pages 1 and 2 arrived and page 3 is refused synchronously, the caller
                        // still sees code 0 with those groups.
                        imGroupLst.onGroupOprationCallback(0, 0, groups);
                    }
                } else {
                    if (imGroupLst != null) {
                        imGroupLst.onGroupOprationCallback(code, userContext, groups);
                    }
                }
            }
        });
    }

    /**
     * 加载远程当前用户群列表
     * 每次请求200条，返回为空时结束
     * @param page 分页索引，最大10页
     * @param groups 分页容器
     * @param imGroupLst 延迟回调监听器
     */
    private void getRemoteUserGroups(final int page, final List<LVIMGroup> groups, final IMBridger.IMGroupListener<List<LVIMGroup>> imGroupLst){
        IMCore.writeLogContent(true, "CMIM_GET_REMOTE_USER_GROUPS("+page+")");
        // Asks for 200 groups per page, with this manager passed as userInfo. The return is 0 when
        // the page went to IMCore, a local check code such as 1 or 3, or an IMCore code minus
        // 10000.
        int res = getGroupList(page, 200, this, new IMBridger.IMGroupListener<List<LVIMGroup>>() {
            @Override
            public void onGroupOprationCallback(int code, int userContext, List<LVIMGroup> result) {
                // Pages 1 to 10 are appended and the next page is requested, so at most 2000
                // groups are kept. Example: if pages 1 to 3 hold groups and page 4 is empty, those
                // three pages are kept and page 4's code is passed on. A full page 11 is requested
                // but not added, and it ends the load.
                if (result.size() > 0 && page <= 10) {
                    groups.addAll(result);
                    getRemoteUserGroups(page + 1, groups, imGroupLst);
                } else {
                    if (imGroupLst != null) {
                        imGroupLst.onGroupOprationCallback(code, userContext, groups);
                    }
                }
            }
        });
        // A page refused at once ends the load with its code and the groups gathered so far.
        if (res != 0 && imGroupLst != null) {
            imGroupLst.onGroupOprationCallback(res, 0, groups);
        }
    }

    /**
     * 加载远程当前群中用户列表
     * @param gid 群ID
     * @param imGroupLst 延迟回调监听器
     */
    private void getRemoteGroupUsers(final String gid, final IMBridger.IMGroupListener<List<LVIMUser>> imGroupLst){
        // One list per load gathers every page of members. The paging and the reporting follow the
        // group load above.
        final List<LVIMUser> users = new LinkedList<>();
        getRemoteGroupUsers(1, gid, users, new IMBridger.IMGroupListener<List<LVIMUser>>() {
            @Override
            public void onGroupOprationCallback(int code, int userContext, List<LVIMUser> result) {
                // result is the shared users list. Non-empty counts as success with code 0 and
                // user context 0; empty forwards the final call's code and user context.
                if (result.size() > 0) {
                    if (imGroupLst != null) {
                        imGroupLst.onGroupOprationCallback(0, 0, users);
                    }
                } else {
                    if (imGroupLst != null) {
                        imGroupLst.onGroupOprationCallback(code, userContext, users);
                    }
                }
            }
        });
    }

    /**
     * 加载远程当前群中用户列表
     * 每次请求200条，返回为空时结束
     * @param page 分页索引，最大10页
     * @param gid 群ID
     * @param users 分页容器
     * @param imGroupLst 延迟回调监听器
     */
    private void getRemoteGroupUsers(final int page, final String gid, final List<LVIMUser> users, final IMBridger.IMGroupListener<List<LVIMUser>> imGroupLst){
        IMCore.writeLogContent(true, "CMIM_GET_REMOTE_GROUP_USERS("+page+","+gid+")");
        // Runs the same paging as the group load, 200 members per page, with gid checked again by
        // getGroupUserList on every page.
        int res = getGroupUserList(gid, page, 200, this, new IMBridger.IMGroupListener<List<LVIMUser>>() {
            @Override
            public void onGroupOprationCallback(int code, int userContext, List<LVIMUser> result) {
                // Up to ten pages, at most 2000 users, are appended. An empty page or a page after
                // the tenth ends the load with that call's code.
                if (result.size() > 0 && page <= 10) {
                    users.addAll(result);
                    getRemoteGroupUsers(page + 1, gid, users, imGroupLst);
                } else {
                    if (imGroupLst != null) {
                        imGroupLst.onGroupOprationCallback(code, userContext, users);
                    }
                }
            }
        });
        // Example: a 36-character gid fails checkGid, so getGroupUserList returns 1 and the
        // wrapper forwards code 1 with an empty list at once.
        if (res != 0 && imGroupLst != null) {
            imGroupLst.onGroupOprationCallback(res, 0, users);
        }
    }

    /**
     * Supplies the object that checkDefaultParams requires. Passing null makes later operations
     * return 3 again.
     */
    public void setImLogic(UnreadSyncManager imlogic) {
        imLogic = imlogic;
    }

    /**
     * 验证群名称
     * @param gname 群名称，不能为空
     */
    private int checkGname(String gname) {
        // Names of 1 to 64 characters pass, and null, empty or longer names return 1. Length
        // counts UTF-16 char units, so a character outside the basic plane counts as two.
        if (gname == null || gname.isEmpty()) {
            return 1;
        }
        if (gname.length() > 64) {
            return 1;
        }
        return 0;
    }

    /**
     * 验证群ID
     * @param gid 群ID，新建时不能为空
     */
    public int checkGid(String gid, boolean isNew) {
        // A new group id must be non-empty, while for other calls an empty id passes here. In both
        // cases a null id or more than 35 characters is rejected.
        if (isNew) if (gid == null || gid.isEmpty()) {
            return 1;
        }
        if (gid == null || gid.length() > 35) {
            return 1;
        }
        return 0;
    }

    /**
     * 验证昵称
     * @param nickName 用户自定义群用户昵称，不能为空
     */
    private int checkNickname(String nickName) {
        // Nicknames of 1 to 25 characters pass, so a 26-character nickname returns 1, as does null
        // or empty.
        if (nickName == null || nickName.isEmpty()) {
            return 1;
        }
        if (nickName.length() > 25) {
            return 1;
        }
        return 0;
    }

    /**
     * 检查应用登录与配置
     */
    private int checkDefaultParams() {
        // The first failing check decides the code. It is 3 for a missing or invalid config, 6
        // when the app user is not logged in, 3 when groups are disabled or imLogic is unset, and
        // 7 when the work thread is missing or its state is not 1. Example: a logged-out user with
        // a null work thread gets 6, not 7.
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (null == config || config.invalid()) {
            return 3;
        }
        if (!config.isAppUserLoginSuccessed()) {
            return 6;
        }
        if (!config.mIsGroupEnabled) {
            return 3;
        }
        if (imLogic == null) {
            return 3;
        }
        // Thread and state are read from the shared SDK instance on every call, so the result
        // reflects the moment of the check.
        if (LVIMSDK.sharedInstance().mWorkThread == null) return 7;
        if (1 != LVIMSDK.sharedInstance().mWorkState.get()) return 7;
        return 0;
    }

    /**
     * 创建用户群
     *
     * @param cid 群全局ID
     * @param gname 群名称
     * @param nickName 用户自定义群用户昵称，不能为空
     * @param userInfo 回带信息
     * @param groupListener 反馈监听器，详情参见接口
     * @return 错误码，非0表示异常
     */
    public int createGroup(String cid, String gname, final String nickName,  final Object userInfo, IMBridger.IMGroupListener<String> groupListener) {
        // The checks run in a fixed order, so the first bad argument decides the result. An empty
        // cid returns 1 even when the name and nickname are bad too.
        int res = 0;
        // The body runs once. Each failure breaks out, and a full pass leaves res at 0, which ends
        // the loop, so the checks share a single exit. The methods below use the same loop.
        do {
            if ((res = checkGid(cid, true)) != 0) break;
            if ((res = checkGname(gname)) != 0) break;
            if ((res = checkNickname(nickName)) != 0) break;
            if ((res = checkDefaultParams()) != 0) break;
            // Called only after every check passes, so a rejected request leaves the query state
            // unchanged.
            imLogic.resetQueryState();
            // The context hands groupListener and userInfo to IMCore, with tid set to the new
            // group id and isRunOnUIThread set to true.
            IMBridger.IMGroupContext context = new IMBridger.IMGroupContext<String>();
            context.tid = cid;
            context.context = userInfo;
            context.isRunOnUIThread = true;
            context.listener = groupListener;
            // A non-zero IMCore result is shifted down by 10000, so a core result of 5 is returned
            // as -9995. Local check failures keep small codes such as 1, 3, 6 or 7.
            if ((res = IMCore.createGroup(cid, gname, nickName, context)) != 0) {
                res -= 10000;
                break;
            }
        } while (res != 0);
        return res;
    }

    /**
     * 加入群
     *
     * @param gid 群ID
     * @param nickName 用户自定义群用户昵称，不能为空
     * @param userInfo 回带信息
     * @param groupListener 反馈监听器，详情参见接口
     * @return 错误码
     */
    public int joinGroup(String gid, String nickName,  final Object userInfo, IMBridger.IMGroupListener<IMMsg> groupListener) {
        int res = 0;
        do {
            // Unlike createGroup, an empty gid passes checkGid here and goes on to IMCore. Only a
            // null gid or one over 35 characters is rejected.
            if ((res = checkGid(gid, false)) != 0) break;
            if ((res = checkNickname(nickName)) != 0) break;
            if ((res = checkDefaultParams()) != 0) break;
            imLogic.resetQueryState();
            IMBridger.IMGroupContext context = new IMBridger.IMGroupContext<String>();
            context.tid = gid;
            context.context = userInfo;
            context.isRunOnUIThread = true;
            context.listener = groupListener;
            if ((res = IMCore.joinGroup(gid, nickName, context)) != 0) {
                res -= 10000;
                break;
            }
        } while (res != 0);
        return res;
    }

    /**
     * 获取群信息
     *
     * @param gid 群ID
     * @param userInfo 回带信息
     * @param listener 反馈监听器
     * @return 错误码
     */
    public int getGroupInfo(String gid, Object userInfo, IMBridger.IMGroupListener<LVIMGroup> listener) {
        int res = 0;
        do {
            // Needs only a gid that passes checkGid and the shared checks. The group info arrives
            // through listener, while the return value carries only the error code.
            if ((res = checkGid(gid, false)) != 0) break;
            if ((res = checkDefaultParams()) != 0) break;
            imLogic.resetQueryState();
            IMBridger.IMGroupContext context = new IMBridger.IMGroupContext<LVIMGroup>();
            context.tid = gid;
            context.context = userInfo;
            context.isRunOnUIThread = true;
            context.listener = listener;
            if ((res = IMCore.getGroupInfo(gid, context)) != 0) {
                res -= 10000;
                break;
            }
        } while (res != 0);
        return res;
    }

    /**
     * 修改群名称
     *
     * @param gid 群ID
     * @param gname 新的群名称
     * @param userInfo 回带信息
     * @param listener 反馈监听器
     * @return 错误码
     */
    public int updateGroupName(String gid, String gname, Object userInfo, IMBridger.IMGroupListener<IMMsg> listener) {
        int res = 0;
        do {
            if ((res = checkGid(gid, false)) != 0) break;
            // The new name follows the same 1 to 64 character rule as at creation.
            if ((res = checkGname(gname)) != 0) break;
            if ((res = checkDefaultParams()) != 0) break;
            imLogic.resetQueryState();
            IMBridger.IMGroupContext context = new IMBridger.IMGroupContext<IMMsg>();
            context.tid = gid;
            context.context = userInfo;
            context.isRunOnUIThread = true;
            context.listener = listener;
            if ((res = IMCore.updateGroupName(gid, gname, context)) != 0) {
                res -= 10000;
                break;
            }
        } while (res != 0);
        return res;
    }

    /**
     * 修改群管理员设置
     *
     * @param gid 群ID
     * @param adminId 群管理员ID，不能为空
     * @param userInfo 回带信息
     * @param listener 反馈监听器
     * @return 错误码
     */
    public int changeGroupAdmin(String gid, String adminId, Object userInfo, IMBridger.IMGroupListener<IMMsg> listener) {
        int res = 0;
        do {
            if ((res = checkGid(gid, false)) != 0) break;
            // adminId is checked only for null or empty, so any non-empty value, whatever its
            // length, goes to IMCore.
            if (adminId == null || adminId.isEmpty()) {
                res = 1;
                break;
            }
            if ((res = checkDefaultParams()) != 0) break;
            imLogic.resetQueryState();
            IMBridger.IMGroupContext context = new IMBridger.IMGroupContext<IMMsg>();
            context.tid = gid;
            context.context = userInfo;
            context.isRunOnUIThread = true;
            context.listener = listener;
            if ((res = IMCore.changeGroupAdmin(gid, adminId, context)) != 0) {
                res -= 10000;
                break;
            }
        } while (res != 0);
        return res;
    }

    /**
     * 主动离开群
     *
     * @param gid 群ID
     * @param userInfo 回带信息
     * @param listener 反馈监听器
     * @return 错误码
     */
    public int leaveGroup(String gid, Object userInfo, IMBridger.IMGroupListener<IMMsg> listener) {
        int res = 0;
        do {
            // Needs only a gid and the shared checks. The outcome of leaving comes through
            // listener.
            if ((res = checkGid(gid, false)) != 0) break;
            if ((res = checkDefaultParams()) != 0) break;
            imLogic.resetQueryState();
            IMBridger.IMGroupContext context = new IMBridger.IMGroupContext<IMMsg>();
            context.tid = gid;
            context.context = userInfo;
            context.isRunOnUIThread = true;
            context.listener = listener;
            if ((res = IMCore.leaveGroup(gid, context)) != 0) {
                res -= 10000;
                break;
            }
        } while (res != 0);
        return res;
    }

    /**
     * 群操作
     *
     * @param gid 群ID
     * @param operate 群操作类型，不能小于1
     * @param userInfo 回带信息
     * @param listener 反馈监听器
     * @return 错误码
     */
    public int operateGroup(String gid, int operate, Object userInfo, IMBridger.IMGroupListener<IMMsg> listener) {
        int res = 0;
        do {
            if ((res = checkGid(gid, false)) != 0) break;
            // Operation types below 1 return 3105 before the shared checks run. A bad type is
            // therefore reported even when the user is logged out.
            if (operate < 1) {
                res = 3105;
                break;
            }
            if ((res = checkDefaultParams()) != 0) break;
            imLogic.resetQueryState();
            IMBridger.IMGroupContext context = new IMBridger.IMGroupContext<IMMsg>();
            // tid holds the current app user id here, not the group id. The config read relies on
            // checkDefaultParams having found a non-null config.
            context.tid = LVIMSDK.sharedInstance().getConfig().mAppUserID;
            context.context = userInfo;
            context.isRunOnUIThread = true;
            context.listener = listener;
            if ((res = IMCore.operateGroup(gid, operate, context)) != 0) {
                res -= 10000;
                break;
            }
        } while (res != 0);
        return res;
    }

    /**
     * 修改群公告内容
     *
     * @param gid 群ID
     * @param topic 群公告内容，不能为空，最长1024
     * @param userInfo 回带信息
     * @param listener 反馈监听器
     * @return 错误码
     */
    public int editGroupTopic(String gid, String topic, Object userInfo, IMBridger.IMGroupListener<IMMsg> listener) {
        int res = 0;
        do {
            if ((res = checkGid(gid, false)) != 0) break;
            // Topics must be 1 to 1024 characters, and null, empty or longer topics return 1.
            if (topic == null || topic.isEmpty()) {
                res = 1;
                break;
            }
            if (topic.length() > 1024) {
                res = 1;
                break;
            }
            if ((res = checkDefaultParams()) != 0) break;
            imLogic.resetQueryState();
            IMBridger.IMGroupContext context = new IMBridger.IMGroupContext<IMMsg>();
            // As in operateGroup, tid carries the app user id, read only after the config check
            // has passed.
            context.tid = LVIMSDK.sharedInstance().getConfig().mAppUserID;
            context.context = userInfo;
            context.isRunOnUIThread = true;
            context.listener = listener;
            if ((res = IMCore.editGroupTopic(gid, topic, context)) != 0) {
                res -= 10000;
                break;
            }
        } while (res != 0);
        return res;
    }

    /**
     * 禁言/允许发言单个群用户
     *
     * @param gid 群聊ID
     * @param tid 群用户ID
     * @param mode 是否禁言，true禁言，false允许发言
     * @param userInfo 回带信息
     * @param listener 反馈监听器
     * @return 错误码
     */
    public int groupGag(String gid, String tid, boolean mode, Object userInfo, IMBridger.IMSendMessageListener listener) {
        int res = 0;
        do {
            if ((res = checkGid(gid, false)) != 0) break;
            // The target user id goes through imLogic.checkContentLength, and any non-zero result
            // is returned as it is. With imLogic unset this step is skipped, and
            // checkDefaultParams then returns 3.
            if (imLogic != null && (res = imLogic.checkContentLength(tid)) != 0) break;
            if ((res = checkDefaultParams()) != 0) break;
            imLogic.resetQueryState();
            // Uses a send-message context and listener instead of a group context, with tid set to
            // the target user.
            IMBridger.IMSendMessageContext context = new IMBridger.IMSendMessageContext();
            context.tid = tid;
            context.context = userInfo;
            context.isRunOnUIThread = true;
            context.listener = listener;
            if ((res = IMCore.groupGag(gid, tid, mode, context)) != 0) {
                res -= 10000;
                break;
            }
        } while (res != 0);
        return res;
    }

    /**
     * 群整体禁言/允许发言
     *
     * @param gid 群聊ID
     * @param mode 是否禁言，true禁言 false允许发言
     * @param userInfo 回带信息
     * @param listener 反馈监听器
     * @return 错误码
     */
    public int groupAllGag(String gid, boolean mode, Object userInfo, IMBridger.IMSendMessageListener listener) {
        int res = 0;
        do {
            if ((res = checkGid(gid, false)) != 0) break;
            if ((res = checkDefaultParams()) != 0) break;
            imLogic.resetQueryState();
            IMBridger.IMSendMessageContext context = new IMBridger.IMSendMessageContext();
            // tid holds the group id here, because no user id is passed.
            context.tid = gid;
            context.context = userInfo;
            context.isRunOnUIThread = true;
            context.listener = listener;
            if ((res = IMCore.groupAllGag(gid, mode, context)) != 0) {
                res -= 10000;
                break;
            }
        } while (res != 0);
        return res;
    }

    /**
     * 踢出指定群成员
     *
     * @param gid 群聊ID
     * @param tid 群用户ID
     * @param userInfo 回带信息
     * @param listener 反馈监听器
     * @return 错误码
     */
    public int groupKick(String gid, String tid, Object userInfo, IMBridger.IMSendMessageListener listener) {
        int res = 0;
        do {
            if ((res = checkGid(gid, false)) != 0) break;
            // The target id is checked the same way as in groupGag, before the shared checks.
            if (imLogic != null && (res = imLogic.checkContentLength(tid)) != 0) break;
            if ((res = checkDefaultParams()) != 0) break;
            imLogic.resetQueryState();
            IMBridger.IMSendMessageContext context = new IMBridger.IMSendMessageContext();
            context.tid = tid;
            context.context = userInfo;
            context.isRunOnUIThread = true;
            context.listener = listener;
            if ((res = IMCore.groupKick(gid, tid, context)) != 0) {
                res -= 10000;
                break;
            }
        } while (res != 0);
        return res;
    }

    /**
     * 群聊通知关闭/开启
     *
     * @param gid 群聊ID
     * @param isNofiable 通知开关
     * @param userInfo 回带信息
     * @param listener 反馈监听器
     * @return 错误码
     */
    public int groupNotifiable(String gid, boolean isNofiable, Object userInfo, IMBridger.IMSendMessageListener listener) {
        int res = 0;
        do {
            if ((res = checkGid(gid, false)) != 0) break;
            if ((res = checkDefaultParams()) != 0) break;
            imLogic.resetQueryState();
            IMBridger.IMSendMessageContext context = new IMBridger.IMSendMessageContext();
            // tid holds the group id, and the isNofiable switch goes to IMCore unchanged.
            context.tid = gid;
            context.context = userInfo;
            context.isRunOnUIThread = true;
            context.listener = listener;
            if ((res = IMCore.groupNotifiable(gid, isNofiable, context)) != 0) {
                res -= 10000;
                break;
            }
        } while (res != 0);
        return res;
    }

    /**
     * 分页加载当前用户群列表
     *
     * @param page 分页索引
     * @param size 分页数量
     * @param userInfo 回带信息
     * @param imListener 延迟回调监听器
     * @return 错误码
     */
    private int getGroupList(final int page, final int size, Object userInfo, IMBridger.IMGroupListener<List<LVIMGroup>> imListener) {
        int res = 0;
        do {
            // page and size must both be at least 1. The paging loader starts at page 1 with size
            // 200, so neither check trips on that path.
            if (page < 1) {
                res = 1;
                break;
            }
            if (size < 1) {
                res = 1;
                break;
            }
            if ((res = checkDefaultParams()) != 0) break;
            // Runs for every page, so a five-page load resets the query state five times.
            imLogic.resetQueryState();
            IMBridger.IMGroupContext context = new IMBridger.IMGroupContext<List<LVIMGroup>>();
            // tid holds the app user id, since the list belongs to the current user.
            context.tid = LVIMSDK.sharedInstance().getConfig().mAppUserID;
            context.context = userInfo;
            context.isRunOnUIThread = true;
            context.listener = imListener;
            if ((res = IMCore.getGroupList(page, size, context)) != 0) {
                res -= 10000;
                break;
            }
        } while (res != 0);
        return res;
    }

    /**
     * 分页加载远程当前群中用户列表
     *
     * @param gid 群ID
     * @param page 页数
     * @param size 每页个数
     * @param userInfo 回带信息
     * @param listener 反馈监听器
     * @return 错误码
     */
    private int getGroupUserList(String gid, final int page, final int size, Object userInfo, IMBridger.IMGroupListener<List<LVIMUser>> listener) {
        int res = 0;
        do {
            // gid is checked before page and size, so a bad gid returns 1 whatever the page values
            // are.
            if ((res = checkGid(gid, false)) != 0) break;

            if (page < 1) {
                res = 1;
                break;
            }
            if (size < 1) {
                res = 1;
                break;
            }
            if ((res = checkDefaultParams()) != 0) break;
            imLogic.resetQueryState();
            IMBridger.IMGroupContext context = new IMBridger.IMGroupContext<List<LVIMUser>>();
            context.tid = gid;
            context.context = userInfo;
            context.isRunOnUIThread = true;
            context.listener = listener;
            if ((res = IMCore.getGroupUserList(gid, page, size, context)) != 0) {
                res -= 10000;
                break;
            }
        } while (res != 0);
        return res;
    }

    /**
     * 查询本地群列表
     *
     * @return 本地群列表，校验失败时为null
     */
    public LVIMGroup[] localUserGroups() {
        int res = 0;
        do {
            // The return inside the loop ends the method on success, and only a failed check falls
            // through to null. The IMDB result is cast to LVIMGroup[], so any other array type
            // would throw ClassCastException.
            if ((res = checkDefaultParams()) != 0) break;
            return (LVIMGroup[])IMDB.localUserGroups();
        } while (res != 0);
        return null;
    }

    /**
     * 加载本地当前群中用户列表
     *
     * @param gid 群ID
     * @return 本地群用户列表，校验失败时为null
     */
    public LVIMUser[] localGroupUsers(String gid) {
        int res = 0;
        do {
            // Returns null for a gid that fails checkGid as well as for a failed shared check.
            if ((res = checkGid(gid, false)) != 0) break;
            if ((res = checkDefaultParams()) != 0) break;
            return (LVIMUser[])IMDB.localGroupUsers(gid);
        } while (res != 0);
        return null;
    }

    /**
     * 加载用户群列表，远程结果通过监听器返回
     *
     * @return 本地群列表
     */
    public List<LVIMGroup> userGroupsLoadRemote(IMBridger.IMGroupListener<List<LVIMGroup>> imGroupLst) {
        // Starts with an empty ArrayList, so callers get a list, not null, when the local read
        // fails. Arrays.asList wraps the local array in a fixed-size list, so add or remove on the
        // returned list then throws UnsupportedOperationException.
        List<LVIMGroup> list = new ArrayList<>();
        LVIMGroup[] groups = localUserGroups();
        if (groups != null) list = Arrays.asList(groups);
        // The remote load starts even when the local checks failed. It then fails the same checks
        // in getGroupList, and the listener gets that code before this method returns. The local
        // list comes back at once, and remote results reach only the listener.
        getRemoteUserGroups(imGroupLst);
        return list;
    }

    /**
     * 加载群中用户列表，远程结果通过监听器返回
     *
     * @param gid 群ID
     * @return 本地群用户列表
     */
    public List<LVIMUser> groupUsersLoadRemote(String gid, IMBridger.IMGroupListener<List<LVIMUser>> imGroupLst) {
        List<LVIMUser> list = new ArrayList<>();
        LVIMUser[] users = localGroupUsers(gid);
        if (users != null) list = Arrays.asList(users);
        // As with groups, the remote load runs regardless of the local result, and a bad gid
        // reaches the listener as code 1 at once.
        getRemoteGroupUsers(gid, imGroupLst);
        return list;
    }

    /**
     * 设置推送代理,群管理,通知<br/>
     *
     * @param imGroupNotifyListener 推送监听器
     */
    public void setGroupNotifyDelegate(IMBridger.IMGroupNotifyListener imGroupNotifyListener) {
        // Stores the listener in a static field of IMBridger. It replaces any listener set before,
        // through this or any other manager instance.
        IMBridger.groupNotifyListener = imGroupNotifyListener;
    }

}
