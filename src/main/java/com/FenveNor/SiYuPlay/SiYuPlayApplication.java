/*
 * Application class holding the app's shared static state and setting up services in onCreate. The
 * order there matters: preferences are initialized before the token is read, and the token decides
 * whether the IM SDK is set up. A lifecycle callback tracks every live activity and the current
 * one, for finishActivitys() and NewContext. In remote control, writeSignal() sends JSON commands
 * to a friend as IM custom messages. simpleMsgListener turns incoming commands into local
 * broadcasts whose action is the command's mode.
 */
package com.FenveNor.SiYuPlay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.ToolView.BeaconManager;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;
import com.clj.fastble.data.BleDevice;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMUserInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全局状态：本地广播、语言、登录令牌、当前设备、蓝牙信息，以及远程控制信令的收发。
 */
public class SiYuPlayApplication extends Application {
    // IM 与微信的应用 ID 不在代码里，这里只是占位
    private static final int IM_SDK_APP_ID = 0;
    private static final String WX_APP_ID = "";

    /**
     * Set first in onCreate, because pages and fragments send and register broadcasts through it.
     */
    public static LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the latest created or resumed activity, not the application context.
     */
    public static Context NewContext;//当前显示的 Activity
    /**
     * True when no token is stored; in that case the IM SDK is never set up or logged in.
     */
    public static boolean isStandaloneMode;
    public static boolean isRemoteControl = false;
    public static boolean isOpenBluetooth = false;
    public static boolean noBleBluetooth = false;
    public static int nowSelectMode = 0;
    public static int feedbackCount = 0;
    public static String nowLanguage = "English";
    public static String systemLang = "";
    public static String tokenUser = "";
    public static String webUrl = "";
    public static String webTitle = "";
    public static String feedbackID = "";
    public static String serviceUUID;
    public static String characteristic1UUID;
    public static String characteristic2UUID = "";
    public static BleDevice bleDevice;
    /**
     * The device the pages are working with; ShopPage_SiYuPlay reads its adUrl, and it stays null
     * until set.
     */
    public static PublicDataModel nowSelectDevice;
    public static String remoteClassicData;
    public static String roomFriendID;
    public static IWXAPI wxApi;

    /**
     * Filled and emptied only by the lifecycle callbacks, so it lists the activities created but
     * not yet destroyed.
     */
    private static List<Activity> activityList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Has to run before the PreferenceUtil.getString calls below.
        PreferenceUtil.init(this);
        BeaconManager.getInstance().init(this);
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        wxApi.registerApp(WX_APP_ID);

        systemLang = Locale.getDefault().getLanguage();
        // Only a "zh" system language gives Chinese; every other language falls back to English.
        nowLanguage = systemLang.equals("zh") ? "Chinese" : "English";

        tokenUser = PreferenceUtil.getString("token", "");
        isStandaloneMode = tokenUser.isEmpty();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Set on create as well as on resume, so NewContext already points to the new
                // activity while it is still being built.
                activityList.add(activity);
                NewContext = activity;//页面的 Fragment 在 onResume 之前就会用到
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                NewContext = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removing destroyed activities keeps finishActivitys() from touching pages that
                // are already gone.
                activityList.remove(activity);
            }
        });

        if (!isStandaloneMode) {
            V2TIMManager.getInstance().initSDK(this, IM_SDK_APP_ID, new V2TIMSDKConfig());
            // 代码里没有单独的 IM 签名，token 作为 userSig
            V2TIMManager.getInstance().login(PreferenceUtil.getString("userid", ""), tokenUser, new V2TIMCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(int code, String desc) {
                }
            });
            // simpleMsgListener is a field initializer, so it is already built when onCreate
            // reaches this line.
            V2TIMManager.getInstance().addSimpleMsgListener(simpleMsgListener);
        }
    }

    //收到好友的远程控制信令，转成本地广播交给设备页
    private final V2TIMSimpleMsgListener simpleMsgListener = new V2TIMSimpleMsgListener() {
        @Override
        public void onRecvC2CCustomMessage(String msgID, V2TIMUserInfo sender, byte[] customData) {
            try {
                // The payload must be UTF-8 JSON with string fields "mode" and "data"; if either
                // is missing, a JSONException is thrown and nothing is broadcast.
                JSONObject object = new JSONObject(new String(customData, StandardCharsets.UTF_8));
                String mode = object.getString("mode");
                String data = object.getString("data");
                Intent intent = new Intent(mode);
                // For example, {"mode":"SendCustomizeData","data":"12"} broadcasts action
                // SendCustomizeData with int extra 12; any other mode puts data in as a String, so
                // receivers must read the matching type.
                if (mode.equals("SendCustomizeData")) {
                    intent.putExtra("DeviceBluData", Integer.parseInt(data));
                } else {
                    intent.putExtra("DeviceBluData", data);
                }
                localBroadcastManager.sendBroadcast(intent);
            } catch (JSONException | NumberFormatException e) {
                // A bad message is only logged; no broadcast goes out for it.
                e.printStackTrace();
            }
        }
    };

    //关闭所有页面
    public static void finishActivitys() {
        // Iterates over a copy, because activityList changes as activities are destroyed.
        for (Activity activity : new ArrayList<>(activityList)) {
            activity.finish();
        }
    }

    //把控制信令发给远程好友
    public static void writeSignal(String json, String toUserID) {
        // Sent as UTF-8 bytes, the encoding the receiving listener decodes with; both callbacks
        // are empty, so a failed send goes unreported.
        V2TIMManager.getInstance().sendC2CCustomMessage(json.getBytes(StandardCharsets.UTF_8), toUserID, new V2TIMValueCallback<V2TIMMessage>() {
            @Override
            public void onSuccess(V2TIMMessage v2TIMMessage) {
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
    }
}
