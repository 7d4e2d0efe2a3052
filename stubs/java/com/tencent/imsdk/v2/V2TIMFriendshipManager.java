// Stand-in for the Tencent Cloud IM SDK (V2TIM API): friendship part of the in-process IM service with no server
// (friend applications, friend list, remarks, blacklist). State is kept by V2TIMManager.
package com.tencent.imsdk.v2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class V2TIMFriendshipManager {
    // addFriend 的结果码（AddFriends 按这些码提示）
    static final int RESULT_OK = 0;
    static final int RESULT_ALREADY_FRIENDS = 30015;
    static final int RESULT_IN_PEER_BLACKLIST = 30525;
    static final int RESULT_PEER_IN_SELF_BLACKLIST = 30515;
    static final int RESULT_WAIT_FOR_APPROVAL = 30539;

    private final V2TIMManager im = V2TIMManager.getInstance();

    V2TIMFriendshipManager() {
    }

    public void addFriendListener(V2TIMFriendshipListener listener) {
        synchronized (im) {
            im.register(im.friendListeners, listener);
        }
    }

    public void getFriendApplicationList(V2TIMValueCallback<V2TIMFriendApplicationResult> callback) {
        synchronized (im) {
            V2TIMManager.User me = im.me(callback);
            if (me == null) return;
            int received = 0;
            for (V2TIMFriendApplication application : me.applications.values()) {
                if (application.type == V2TIMFriendApplication.RECEIVED) received++;
            }
            // Only the count is returned; unlike the SDK's result, no list of applications comes
            // with it.
            V2TIMManager.done(callback, new V2TIMFriendApplicationResult(received));
        }
    }

    public void getFriendList(V2TIMValueCallback<List<V2TIMFriendInfo>> callback) {
        synchronized (im) {
            V2TIMManager.User me = im.me(callback);
            if (me == null) return;
            V2TIMManager.done(callback, infos(me, me.friends.keySet()));
        }
    }

    public void getFriendsInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendInfoResult>> callback) {
        synchronized (im) {
            V2TIMManager.User me = im.me(callback);
            if (me == null) return;
            List<V2TIMFriendInfoResult> results = new ArrayList<>();
            for (String userID : userIDList) {
                results.add(new V2TIMFriendInfoResult(V2TIMManager.friendInfo(me, userID)));
            }
            V2TIMManager.done(callback, results);
        }
    }

    public void setFriendInfo(V2TIMFriendInfo info, V2TIMCallback callback) {
        synchronized (im) {
            V2TIMManager.User me = im.me(callback);
            if (me == null) return;
            if (info == null || !me.friends.containsKey(info.getUserID())) {
                V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "not a friend");
                return;
            }
            // Only the remark is stored; other fields the SDK can update, such as custom friend
            // data, are dropped.
            String remark = info.getFriendRemark();
            me.friends.put(info.getUserID(), remark == null ? "" : remark);
            V2TIMManager.done(callback);
        }
    }

    // 双向删除好友，双方的监听都会收到 onFriendListDeleted
    public void deleteFromFriendList(List<String> userIDList, int deleteType, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        synchronized (im) {
            V2TIMManager.User me = im.me(callback);
            if (me == null) return;
            List<V2TIMFriendOperationResult> results = new ArrayList<>();
            List<String> deleted = new ArrayList<>();
            // deleteType is never read, so the SDK's one-way delete is not offered; every call
            // removes the friendship on both sides.
            for (String userID : userIDList) {
                if (me.friends.remove(userID) != null) {
                    deleted.add(userID);
                    im.user(userID).friends.remove(me.userID);
                    List<String> mine = Collections.singletonList(me.userID);
                    im.fire(im.friendListeners, userID, l -> l.onFriendListDeleted(new ArrayList<>(mine)));
                }
                results.add(new V2TIMFriendOperationResult(userID, RESULT_OK, ""));
            }
            V2TIMManager.done(callback, results);
            if (!deleted.isEmpty()) im.fire(im.friendListeners, me.userID, l -> l.onFriendListDeleted(new ArrayList<>(deleted)));
        }
    }

    public void getBlackList(V2TIMValueCallback<List<V2TIMFriendInfo>> callback) {
        synchronized (im) {
            V2TIMManager.User me = im.me(callback);
            if (me == null) return;
            V2TIMManager.done(callback, infos(me, me.blackList));
        }
    }

    public void addToBlackList(List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        changeBlackList(userIDList, true, callback);
    }

    public void deleteFromBlackList(List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        changeBlackList(userIDList, false, callback);
    }

    /*
     * 对方已向我发过申请 → 直接成为好友（0）；否则在双方的申请列表中各记一条，等待对方同意（30539）。
     * 对方也加我时即视为同意，应用中没有单独的"同意"接口。
     */
    public void addFriend(V2TIMFriendAddApplication application, V2TIMValueCallback<V2TIMFriendOperationResult> callback) {
        synchronized (im) {
            V2TIMManager.User me = im.me(callback);
            if (me == null) return;
            String userID = application == null ? null : application.userID;
            if (TextUtils.isEmpty(userID) || userID.equals(me.userID)) {
                V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "cannot add yourself as a friend");
                return;
            }
            V2TIMManager.User peer = im.user(userID);
            int code;
            String info;
            if (me.friends.containsKey(userID)) {
                code = RESULT_ALREADY_FRIENDS;
                info = "already friends";
            } else if (me.blackList.contains(userID)) {
                code = RESULT_PEER_IN_SELF_BLACKLIST;
                info = "the user is in your blacklist";
            } else if (peer.blackList.contains(me.userID)) {
                code = RESULT_IN_PEER_BLACKLIST;
                info = "you are in the user's blacklist";
            } else {
                V2TIMFriendApplication received = me.applications.get(userID);
                if (received != null && received.type == V2TIMFriendApplication.RECEIVED) {
                    code = RESULT_OK;
                    info = "";
                    befriend(me, peer);
                    befriend(peer, me);
                } else {
                    code = RESULT_WAIT_FOR_APPROVAL;
                    info = "waiting for the user's approval";
                    me.applications.put(userID, new V2TIMFriendApplication(userID, V2TIMFriendApplication.SENT, application.addWording));
                    V2TIMFriendApplication incoming = new V2TIMFriendApplication(me.userID, V2TIMFriendApplication.RECEIVED, application.addWording);
                    peer.applications.put(me.userID, incoming);
                    im.fire(im.friendListeners, userID, l -> l.onFriendApplicationListAdded(new ArrayList<>(Collections.singletonList(incoming))));
                }
            }
            V2TIMManager.done(callback, new V2TIMFriendOperationResult(userID, code, info));
        }
    }

    // owner 把 peer 加为好友，去掉两人之间的申请，并通知 owner 的监听
    private void befriend(V2TIMManager.User owner, V2TIMManager.User peer) {
        owner.friends.put(peer.userID, "");
        owner.applications.remove(peer.userID);
        List<String> ids = Collections.singletonList(peer.userID);
        V2TIMFriendInfo info = V2TIMManager.friendInfo(owner, peer.userID);
        im.fire(im.friendListeners, owner.userID, l -> l.onFriendApplicationListDeleted(new ArrayList<>(ids)));
        im.fire(im.friendListeners, owner.userID, l -> l.onFriendListAdded(new ArrayList<>(Collections.singletonList(info))));
    }

    private void changeBlackList(List<String> userIDList, boolean add, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        synchronized (im) {
            V2TIMManager.User me = im.me(callback);
            if (me == null) return;
            List<V2TIMFriendOperationResult> results = new ArrayList<>();
            for (String userID : userIDList) {
                if (add) me.blackList.add(userID);
                else me.blackList.remove(userID);
                results.add(new V2TIMFriendOperationResult(userID, RESULT_OK, ""));
            }
            V2TIMManager.done(callback, results);
        }
    }

    private static List<V2TIMFriendInfo> infos(V2TIMManager.User owner, Iterable<String> userIDs) {
        List<V2TIMFriendInfo> list = new ArrayList<>();
        for (String userID : userIDs) list.add(V2TIMManager.friendInfo(owner, userID));
        return list;
    }
}
