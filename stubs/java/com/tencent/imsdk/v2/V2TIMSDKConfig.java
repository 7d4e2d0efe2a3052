// Stand-in for the Tencent Cloud IM SDK (V2TIM API), an in-process service with no server: SDK settings (none used).
package com.tencent.imsdk.v2;

/**
 * Empty, unlike the SDK's class, which has settings such as the log level.
 */
public class V2TIMSDKConfig {
}
