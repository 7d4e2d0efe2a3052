package com.FenveNor.SiYuPlay;

import android.content.Context;

import com.clj.fastble.BleManager;
import com.tencent.imsdk.v2.IMTestState;

import siyuplay.server.BackendServer;

/**
 * Robolectric's host takes "Test" + the manifest's Application in its place. Each test is a fresh start of the app:
 * the backend stand-in runs with its seed data, the IM stand-in forgets the last run, and the preferences that the
 * app's sign-in screen (absent from this code) leaves behind are written for the seeded demo user; the statics that
 * a new process would start without (device, Bluetooth link) are cleared; then the real
 * SiYuPlayApplication starts. Standalone tests take the plain SiYuPlayApplication with @Config(application = ...).
 */
public class TestSiYuPlayApplication extends SiYuPlayApplication {
    public static final String TOKEN = "demo-token-10001";
    public static final String USERID = "10001";

    @Override
    public void onCreate() {
        // All resets come before super.onCreate, because the app reads this state while it starts.
        BackendServer.start().reset();
        IMTestState.reset();
        bleDevice = null;
        nowSelectDevice = null;
        isOpenBluetooth = false;
        noBleBluetooth = false;
        isRemoteControl = false;
        // The BleManager singleton outlives a test; destroy cancels the last scan and ends its
        // connections.
        BleManager.getInstance().destroy();
        getSharedPreferences("SiYuPlay", Context.MODE_PRIVATE).edit()
                .putString("token", TOKEN).putString("userid", USERID).commit();
        super.onCreate();
    }
}
