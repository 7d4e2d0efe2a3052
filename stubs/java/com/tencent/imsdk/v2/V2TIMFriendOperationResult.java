// Stand-in for the Tencent Cloud IM SDK (V2TIM API), an in-process service with no server: result of one friend
// operation for one user (codes in V2TIMFriendshipManager).
package com.tencent.imsdk.v2;

public class V2TIMFriendOperationResult {
    final String userID;
    private final int resultCode;
    private final String resultInfo;

    V2TIMFriendOperationResult(String userID, int resultCode, String resultInfo) {
        this.userID = userID;
        this.resultCode = resultCode;
        this.resultInfo = resultInfo;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultInfo() {
        return resultInfo;
    }
}
