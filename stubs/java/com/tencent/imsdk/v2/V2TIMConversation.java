// Stand-in for the Tencent Cloud IM SDK (V2TIM API), an in-process service with no server: a one-to-one
// conversation as seen by the logged-in user.
package com.tencent.imsdk.v2;

public class V2TIMConversation {
    public static final int V2TIM_C2C = 1;

    private final String userID;
    private final String showName;
    private final String faceUrl;
    private final int unreadCount;

    V2TIMConversation(String userID, String showName, String faceUrl, int unreadCount) {
        this.userID = userID;
        this.showName = showName;
        this.faceUrl = faceUrl;
        this.unreadCount = unreadCount;
    }

    /**
     * This is always V2TIM_C2C here; the SDK also returns V2TIM_GROUP.
     */
    public int getType() {
        return V2TIM_C2C;
    }

    public String getUserID() {
        return userID;
    }

    public String getShowName() {
        return showName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
