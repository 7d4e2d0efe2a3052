// Stand-in for the Tencent Cloud IM SDK (V2TIM API), an in-process service with no server: incoming messages,
// delivered on the main thread to listeners of the receiving user.
package com.tencent.imsdk.v2;

public abstract class V2TIMSimpleMsgListener {
    public void onRecvC2CCustomMessage(String msgID, V2TIMUserInfo sender, byte[] customData) {
    }
}
