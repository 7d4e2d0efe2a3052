// Stand-in for the Tencent Cloud IM SDK (V2TIM API), an in-process service with no server: a friend application
// in a user's list, received from (type 1) or sent to (type 2) userID.
package com.tencent.imsdk.v2;

public class V2TIMFriendApplication {
    static final int RECEIVED = 1;
    static final int SENT = 2;

    final String userID;
    final int type;
    final String addWording;

    V2TIMFriendApplication(String userID, int type, String addWording) {
        this.userID = userID;
        this.type = type;
        this.addWording = addWording;
    }

    public int getType() {
        return type;
    }
}
