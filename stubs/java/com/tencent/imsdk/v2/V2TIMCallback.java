// Stand-in for the Tencent Cloud IM SDK (V2TIM API), an in-process service with no server: result of a call without
// a value, delivered on the main thread.
package com.tencent.imsdk.v2;

public interface V2TIMCallback {
    void onSuccess();

    void onError(int code, String desc);
}
