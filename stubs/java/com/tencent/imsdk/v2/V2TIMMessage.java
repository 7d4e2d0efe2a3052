// Stand-in for the Tencent Cloud IM SDK (V2TIM API), an in-process service with no server: one sent message.
package com.tencent.imsdk.v2;

public class V2TIMMessage {
    final String msgID;
    final String sender;
    final String receiver;
    final byte[] customData;

    V2TIMMessage(String msgID, String sender, String receiver, byte[] customData) {
        this.msgID = msgID;
        this.sender = sender;
        this.receiver = receiver;
        this.customData = customData;
    }
}
