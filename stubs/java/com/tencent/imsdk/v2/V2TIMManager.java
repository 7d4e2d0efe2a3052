// Stand-in for the Tencent Cloud IM SDK (V2TIM API): an in-process IM service with no server, written for this
// project. All state lives in memory for the process and is shared by every user; other users act by logging in
// as them through the same calls. Callbacks and listeners are delivered on the main thread.
package com.tencent.imsdk.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Serves the sub-managers and the app from the users map and the listener lists below, so every
 * result and event comes from this process rather than from the Tencent server, and the calls
 * return errors only for empty input, no login or the receiver's blacklist.
 */
public class V2TIMManager {
    static final int ERR_NOT_LOGGED_IN = 6014;
    static final int ERR_INVALID_PARAMETERS = 6017;
    static final int ERR_IN_PEER_BLACKLIST = 20007;

    private static final V2TIMManager instance = new V2TIMManager();
    private static final V2TIMConversationManager conversationManager = new V2TIMConversationManager();
    private static final V2TIMFriendshipManager friendshipManager = new V2TIMFriendshipManager();

    // 一个 IM 账号的全部数据
    static final class User {
        final String userID;
        String userSig;
        final Map<String, String> friends = new LinkedHashMap<>();            // 好友 id -> 备注
        final Set<String> blackList = new LinkedHashSet<>();
        final Map<String, V2TIMFriendApplication> applications = new LinkedHashMap<>(); // 对方 id -> 申请
        final Map<String, Chat> chats = new HashMap<>();                     // 对方 id -> 单聊会话

        User(String userID) {
            this.userID = userID;
        }

        Chat chat(String peerID) {
            Chat chat = chats.get(peerID);
            if (chat == null) {
                chat = new Chat();
                chats.put(peerID, chat);
            }
            return chat;
        }

        long totalUnread() {
            long total = 0;
            for (Chat chat : chats.values()) total += chat.unread;
            return total;
        }
    }

    static final class Chat {
        final List<V2TIMMessage> messages = new ArrayList<>();
        int unread;
        long lastSeq;
    }

    static final class Reg<L> {
        final String owner;
        final L listener;

        Reg(String owner, L listener) {
            this.owner = owner;
            this.listener = listener;
        }
    }

    final Map<String, User> users = new HashMap<>();
    final List<Reg<V2TIMSimpleMsgListener>> msgListeners = new ArrayList<>();
    final List<Reg<V2TIMConversationListener>> conversationListeners = new ArrayList<>();
    final List<Reg<V2TIMFriendshipListener>> friendListeners = new ArrayList<>();
    String loginUserID;
    long seq;

    private V2TIMManager() {
    }

    public static V2TIMManager getInstance() {
        return instance;
    }

    public static V2TIMConversationManager getConversationManager() {
        return conversationManager;
    }

    public static V2TIMFriendshipManager getFriendshipManager() {
        return friendshipManager;
    }

    /**
     * The context, app ID and config are ignored and the result is always true, where the real SDK
     * initializes and can fail.
     */
    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config) {
        return true;
    }

    public synchronized void login(String userID, String userSig, V2TIMCallback callback) {
        if (TextUtils.isEmpty(userID)) {
            fail(callback, ERR_INVALID_PARAMETERS, "userID is empty");
            return;
        }
        // Any userSig, even null, is accepted and only stored, whereas the real SDK has the
        // signature checked before login succeeds.
        user(userID).userSig = userSig;
        loginUserID = userID;
        done(callback);
    }

    public synchronized void addSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        register(msgListeners, listener);
    }

    public synchronized String sendC2CCustomMessage(byte[] customData, String userID, V2TIMValueCallback<V2TIMMessage> callback) {
        User from = me(callback);
        if (from == null) return null;
        if (customData == null || TextUtils.isEmpty(userID)) {
            fail(callback, ERR_INVALID_PARAMETERS, "empty message or receiver");
            return null;
        }
        User to = user(userID);
        // The ID is the sender's ID, a hyphen and a process-wide counter, e.g. "alice-3", not an
        // ID issued by the server.
        V2TIMMessage msg = new V2TIMMessage(from.userID + "-" + (++seq), from.userID, userID, customData.clone());
        if (to.blackList.contains(from.userID)) {
            fail(callback, ERR_IN_PEER_BLACKLIST, "you are in the receiver's blacklist");
            return msg.msgID;
        }
        Chat mine = from.chat(userID);
        mine.messages.add(msg);
        mine.lastSeq = seq;
        Chat theirs = to.chat(from.userID);
        if (theirs != mine) theirs.messages.add(msg);
        theirs.lastSeq = seq;
        theirs.unread++;
        done(callback, msg);

        V2TIMUserInfo sender = profile(from.userID);
        fire(msgListeners, userID, l -> l.onRecvC2CCustomMessage(msg.msgID, sender, msg.customData.clone()));
        fireUnread(to);
        return msg.msgID;
    }

    // ---- shared by the two sub-managers ----

    User user(String userID) {
        User user = users.get(userID);
        if (user == null) {
            user = new User(userID);
            users.put(userID, user);
        }
        return user;
    }

    // 当前登录的用户；未登录时回调 ERR_NOT_LOGGED_IN 并返回 null
    User me(V2TIMCallback callback) {
        User me = loginUserID == null ? null : users.get(loginUserID);
        if (me == null) fail(callback, ERR_NOT_LOGGED_IN, "not logged in");
        return me;
    }

    <T> User me(V2TIMValueCallback<T> callback) {
        User me = loginUserID == null ? null : users.get(loginUserID);
        if (me == null) fail(callback, ERR_NOT_LOGGED_IN, "not logged in");
        return me;
    }

    // 资料未提供修改接口：昵称即 userID
    static V2TIMUserFullInfo profile(String userID) {
        // The face URL is always empty and the gender always 0 (unknown), not a profile set for
        // the user.
        return new V2TIMUserFullInfo(userID, userID, "", 0);
    }

    static V2TIMFriendInfo friendInfo(User owner, String peerID) {
        String remark = owner.friends.get(peerID);
        return new V2TIMFriendInfo(peerID, remark == null ? "" : remark, profile(peerID));
    }

    // 监听器属于注册时已登录的用户，只收到与该用户有关的事件
    <L> void register(List<Reg<L>> regs, L listener) {
        if (listener == null) return;
        for (Reg<L> reg : regs) {
            if (reg.listener == listener && TextUtils.equals(reg.owner, loginUserID)) return;
        }
        regs.add(new Reg<>(loginUserID, listener));
    }

    <L> void fire(List<Reg<L>> regs, String userID, Consumer<L> event) {
        for (Reg<L> reg : regs) {
            if (userID.equals(reg.owner)) post(() -> event.accept(reg.listener));
        }
    }

    void fireUnread(User user) {
        long total = user.totalUnread();
        fire(conversationListeners, user.userID, l -> l.onTotalUnreadMessageCountChanged(total));
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void done(V2TIMCallback callback) {
        if (callback != null) post(callback::onSuccess);
    }

    static void fail(V2TIMCallback callback, int code, String desc) {
        if (callback != null) post(() -> callback.onError(code, desc));
    }

    static <T> void done(V2TIMValueCallback<T> callback, T value) {
        if (callback != null) post(() -> callback.onSuccess(value));
    }

    static <T> void fail(V2TIMValueCallback<T> callback, int code, String desc) {
        if (callback != null) post(() -> callback.onError(code, desc));
    }
}
