package com.tencent.imsdk.v2;

/** Test helper: the IM stand-in keeps its state for the process; a test's fresh app start clears it. */
public final class IMTestState {
    /**
     * Sits in the manager's package to reach its non-public fields, and clears them under the
     * manager's lock.
     */
    public static void reset() {
        V2TIMManager im = V2TIMManager.getInstance();
        synchronized (im) {
            im.users.clear();
            im.msgListeners.clear();
            im.conversationListeners.clear();
            im.friendListeners.clear();
            im.loginUserID = null;
        }
    }
}
