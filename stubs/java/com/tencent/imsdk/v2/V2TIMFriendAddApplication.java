// Stand-in for the Tencent Cloud IM SDK (V2TIM API), an in-process service with no server: a request to add userID.
package com.tencent.imsdk.v2;

public class V2TIMFriendAddApplication {
    final String userID;
    String addWording;
    int addType;
    String addSource;

    public V2TIMFriendAddApplication(String userID) {
        this.userID = userID;
    }

    public void setAddWording(String addWording) {
        this.addWording = addWording;
    }

    public void setAddType(int addType) {
        this.addType = addType;
    }

    public void setAddSource(String addSource) {
        this.addSource = addSource;
    }
}
