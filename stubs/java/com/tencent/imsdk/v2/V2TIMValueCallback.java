// Stand-in for the Tencent Cloud IM SDK (V2TIM API), an in-process service with no server: result of a call with
// a value, delivered on the main thread.
package com.tencent.imsdk.v2;

public interface V2TIMValueCallback<T> {
    void onSuccess(T t);

    void onError(int code, String desc);
}
