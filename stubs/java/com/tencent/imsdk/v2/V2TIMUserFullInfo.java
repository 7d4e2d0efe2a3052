// Stand-in for the Tencent Cloud IM SDK (V2TIM API), an in-process service with no server: full user profile.
package com.tencent.imsdk.v2;

public class V2TIMUserFullInfo extends V2TIMUserInfo {
    private final String faceUrl;
    private final int gender;   // 0 未知，1 男，2 女

    V2TIMUserFullInfo(String userID, String nickName, String faceUrl, int gender) {
        super(userID, nickName);
        this.faceUrl = faceUrl;
        this.gender = gender;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public int getGender() {
        return gender;
    }
}
