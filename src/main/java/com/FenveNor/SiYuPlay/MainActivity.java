package com.FenveNor.SiYuPlay;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.FenveNor.SiYuPlay.BaseClass.BaseFragment;
import com.FenveNor.SiYuPlay.CustomDialog.UpdateAppDialog;
import com.FenveNor.SiYuPlay.MineModule.MinePage_SiYuPlay;
import com.FenveNor.SiYuPlay.MutualModule.ChatAndFriends;
import com.FenveNor.SiYuPlay.PlayModule.PlayPage_SiYuPlay;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.ToolView.BottomMenu;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;
import com.barnettwong.dragfloatactionbuttonlibrary.view.DragFloatActionButton;
import com.gyf.immersionbar.ImmersionBar;
import com.lihang.ShadowLayout;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMConversationListener;
import com.tencent.imsdk.v2.V2TIMFriendApplication;
import com.tencent.imsdk.v2.V2TIMFriendApplicationResult;
import com.tencent.imsdk.v2.V2TIMFriendInfo;
import com.tencent.imsdk.v2.V2TIMFriendshipListener;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.qcloud.tuikit.tuichat.classicui.page.TUIC2CChatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class MainActivity extends AppCompatActivity {

    private BottomMenu play, shop, chat, mine;
    private FragmentManager v4FragmentManager;
    private HashMap<Object, Object> fragmentMap;
    private BottomMenu mLastMenu;
    private BaseFragment lastFragment;
    private LocalReceiver2 localReceiver2;
    private LocalReceiver3 localReceiver3;

    private Badge messageBadge, feedbackBadge;
    private boolean isFirst = true;
    private long lastTime;
    private int messageCount = 0, friendCount = 0, offsetX = 30;

    private PackageInfo packageInfo;

    private List<PublicDataModel> serviceArr = new ArrayList<>();
    private boolean isPlayPage = false;
    private String android_redirect_link = "", apk_bale = "";
    private LocalReceiver5 localReceiver5;

    private RelativeLayout shopView;
    private ShadowLayout tabLayout;
    private DragFloatActionButton floatingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .transparentStatusBar()  //透明状态栏，不写默认透明色
                .statusBarDarkFont(true)
                .init();
        getWindow().setNavigationBarColor(getResources().getColor(R.color.page_bg));
        getWindow().setStatusBarColor(getResources().getColor(R.color.BgColor5));
        setContentView(R.layout.activity_main);

        findView();
        init();
    }

    protected void findView() {
        play = findViewById(R.id.play);
        shop = findViewById(R.id.shop);
        shopView = findViewById(R.id.shopView);
        chat =  findViewById(R.id.chat);
        mine =  findViewById(R.id.mine);
        tabLayout = findViewById(R.id.menu);
        floatingView = findViewById(R.id.floatingView);
    }

    //开启蓝牙请求的返回结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent("RefreshModeData");
                intent.putExtra("which_mode", "OpenBlu1");
                SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
            }
        }else if (requestCode == 10002){
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent("RefreshModeData");
                intent.putExtra("which_mode", "OpenBlu2");
                SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    protected void init() {
        String[] perms;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = new String[]{Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION};
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            perms = new String[]{Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.bluetooth_permission), 666, perms);
        }

        v4FragmentManager = getSupportFragmentManager();
        fragmentMap = new HashMap<>();
        play.performClick();

        messageBadge = new QBadgeView(this).bindTarget(chat);
        feedbackBadge = new QBadgeView(this).bindTarget(mine);

        if (!SiYuPlayApplication.isStandaloneMode) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("RefreshNewsData");
            localReceiver2 = new LocalReceiver2();
            SiYuPlayApplication.localBroadcastManager.registerReceiver(localReceiver2, filter);

            getServiceID();
            getFeedbackNews();

            V2TIMManager.getConversationManager().addConversationListener(unreadConversationListener);
            V2TIMManager.getConversationManager().getTotalUnreadMessageCount(new V2TIMValueCallback<Long>() {
                @Override
                public void onSuccess(Long count) {
                    unreadConversationListener.onTotalUnreadMessageCountChanged(count);
                }

                @Override
                public void onError(int code, String s) {

                }
            });

            V2TIMManager.getFriendshipManager().addFriendListener(unreadFriendListener);//添加关系链监听
            V2TIMManager.getFriendshipManager().getFriendApplicationList(new V2TIMValueCallback<V2TIMFriendApplicationResult>() {
                @Override
                public void onSuccess(V2TIMFriendApplicationResult v2TIMFriendApplicationResult) {
                    friendCount = v2TIMFriendApplicationResult.getUnreadCount();
                    int msgCount = messageCount + friendCount;
                    if (msgCount > 0) {
                        messageBadge.setBadgeNumber(msgCount).setGravityOffset(offsetX, 5, true).setShowShadow(false);
                    } else {
                        messageBadge.hide(true);
                    }

                    Intent intent = new Intent("RefreshFriendsPage");
                    intent.putExtra("MsgCount", friendCount);
                    SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                }

                @Override
                public void onError(int i, String s) {

                }
            });
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("ScrollDirection");
        localReceiver3 = new LocalReceiver3();
        SiYuPlayApplication.localBroadcastManager.registerReceiver(localReceiver3, filter);

        IntentFilter filter5 = new IntentFilter();
        filter5.addAction("ServiceDataList");
        localReceiver5 = new LocalReceiver5();
        SiYuPlayApplication.localBroadcastManager.registerReceiver(localReceiver5, filter5);

        getAppUpdate();
    }

    private void getAppUpdate() {
        OkHttpClient client = new OkHttpClient();
        FormBody form = new FormBody.Builder()
                .add("app_name", "SiYuPlay_Android")
                .build();
        Request request = new Request.Builder()
                .url("https://app-server.example:4403/software_management/query_app/")
                .addHeader("language", SiYuPlayApplication.nowLanguage)
                .post(form)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response backData) throws IOException {
                final String ret = backData.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject object = new JSONObject(ret);
                            int code = object.getInt("code");
                            if (code == 200) {

                                //任何包管理等操作，使用这个對象來實現
                                PackageManager packageManager = getPackageManager();
                                try {
                                    packageInfo = packageManager.getPackageInfo(getPackageName(), 0);//0代表是获取版本信息
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                                String versionNameOld = packageInfo.versionName;
                                //以上是获取当前本地版本信息
                                JSONObject app_data = object.getJSONObject("app_data");
                                String versionNameNew = app_data.getString("version_number");
                                //版本号逐段按数字比较：1.9.0 < 1.10.0
                                String[] partsOld = versionNameOld.split("\\."), partsNew = versionNameNew.split("\\.");
                                int compare = 0;
                                for (int i = 0; compare == 0 && i < Math.max(partsOld.length, partsNew.length); i++) {
                                    compare = Integer.compare(i < partsOld.length ? Integer.parseInt(partsOld[i]) : 0, i < partsNew.length ? Integer.parseInt(partsNew[i]) : 0);
                                }
                                if (compare < 0) {
                                    String update_bulletin = app_data.getString("update_bulletin");//更新公告
                                    String strong_update = app_data.getString("strong_update");//是否强制更新
                                    android_redirect_link = app_data.getString("android_redirect_link");
                                    apk_bale = app_data.getString("apk_bale");

                                    UpdateAppDialog myDialog = new UpdateAppDialog(MainActivity.this, R.style.MyDialog);
                                    myDialog.setTitle("V" + versionNameNew);
                                    myDialog.setMessage(update_bulletin);
                                    if (strong_update.equals("Y")) {
                                        myDialog.setCancelShow(View.GONE);//强制更新
                                    }
                                    //确定按钮的监听事件
                                    myDialog.setYesOnclickListener(getString(R.string.confirm), new UpdateAppDialog.onYesOnclickListener() {
                                        @Override
                                        public void onYesOnclick() {
                                            myDialog.dismiss();
                                            //校验包名为cm.aptoide.pt的app是否已经安装
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse("aptoide://package/" + MainActivity.this.getPackageName()));
                                            intent.setPackage("cm.aptoide.pt");
                                            if (intent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
                                                startActivity(intent);
                                            } else {
                                                //启动网页更新
                                                Uri uri = Uri.parse(apk_bale);
                                                Intent web = new Intent();
                                                web.setAction(Intent.ACTION_VIEW);
                                                web.setData(uri);
                                               startActivity(web);
                                            }
                                        }
                                    });
                                    myDialog.setNoOnclickListener(getString(R.string.cancel_btn), new UpdateAppDialog.onNoOnclickListener() {
                                        @Override
                                        public void onNoClick() {
                                            myDialog.dismiss();
                                        }
                                    });
                                    myDialog.show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    V2TIMFriendshipListener unreadFriendListener = new V2TIMFriendshipListener() {
        @Override
        public void onFriendApplicationListAdded(List<V2TIMFriendApplication> applicationList) {
            super.onFriendApplicationListAdded(applicationList);
            for (int i = 0; i < applicationList.size(); i++) {
                if (applicationList.get(i).getType() == 1) {
                    friendCount = friendCount + 1;
                }
            }

            int msgCount = messageCount + friendCount;
            if (msgCount > 0) {
                messageBadge.setBadgeNumber(msgCount).setGravityOffset(offsetX, 5, true).setShowShadow(false);
            } else {
                messageBadge.hide(true);
            }

            Intent intent = new Intent("RefreshFriendsPage");
            intent.putExtra("MsgCount", friendCount);
            SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onFriendApplicationListDeleted(List<String> userIDList) {
            super.onFriendApplicationListDeleted(userIDList);
            //好友请求列表删除
            V2TIMManager.getFriendshipManager().getFriendApplicationList(new V2TIMValueCallback<V2TIMFriendApplicationResult>() {
                @Override
                public void onSuccess(V2TIMFriendApplicationResult v2TIMFriendApplicationResult) {
                    friendCount = v2TIMFriendApplicationResult.getUnreadCount();
                    int msgCount = messageCount + friendCount;
                    if (msgCount > 0) {
                        messageBadge.setBadgeNumber(msgCount).setGravityOffset(offsetX, 5, true).setShowShadow(false);
                    } else {
                        messageBadge.hide(true);
                    }

                    Intent intent = new Intent("RefreshFriendsPage");
                    intent.putExtra("MsgCount", friendCount);
                    SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                }

                @Override
                public void onError(int i, String s) {

                }
            });
        }

        @Override
        public void onFriendListAdded(List<V2TIMFriendInfo> userInfoList) {
            super.onFriendListAdded(userInfoList);
            Intent intent = new Intent("RefreshMyConversation");
            intent.putExtra("Type", 1);
            SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);

            //好友列表增加。1、更换好友列表消息数。2、刷新会话列表数据。
            V2TIMManager.getFriendshipManager().getFriendApplicationList(new V2TIMValueCallback<V2TIMFriendApplicationResult>() {
                @Override
                public void onSuccess(V2TIMFriendApplicationResult v2TIMFriendApplicationResult) {
                    friendCount = v2TIMFriendApplicationResult.getUnreadCount();
                    int msgCount = messageCount + friendCount;
                    if (msgCount > 0) {
                        messageBadge.setBadgeNumber(msgCount).setGravityOffset(offsetX, 5, true).setShowShadow(false);
                    } else {
                        messageBadge.hide(true);
                    }

                    Intent intent = new Intent("RefreshFriendsPage");
                    intent.putExtra("MsgCount", friendCount);
                    SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                }

                @Override
                public void onError(int i, String s) {

                }
            });
        }

        @Override
        public void onFriendListDeleted(List<String> userIDList) {
            super.onFriendListDeleted(userIDList);
            Intent intent = new Intent("RefreshMyConversation");
            intent.putExtra("Type", 1);
            SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
        }
    };

    V2TIMConversationListener unreadConversationListener = new V2TIMConversationListener() {
        @Override
        public void onTotalUnreadMessageCountChanged(long totalUnreadCount) {//未读消息数量
            messageCount = (int) totalUnreadCount;
            int msgCount = messageCount + friendCount;
            if (msgCount > 0) {
                messageBadge.setBadgeNumber(msgCount).setGravityOffset(offsetX, 5, true).setShowShadow(false);
            } else {
                messageBadge.hide(true);
            }

            Intent intent = new Intent("RefreshChatPage");
            intent.putExtra("MsgCount", messageCount);
            SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
        }
    };

    private void getFeedbackNews() {
        OkHttpClient client = new OkHttpClient();
        FormBody form = new FormBody.Builder()
                .build();
        Request request = new Request.Builder()
                .url("https://app-server.example:4403/users/replystatus/")
                .addHeader("token", SiYuPlayApplication.tokenUser)
                .addHeader("language", SiYuPlayApplication.nowLanguage)
                .post(form)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response backData) throws IOException {
                final String ret = backData.body().string();
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject object = new JSONObject(ret);
                            int code = object.getInt("code");
                            String msg = object.getString("errmsg");
                            if (code == 200) {
                                SiYuPlayApplication.feedbackCount = object.getInt("total_unread");
                                if (SiYuPlayApplication.feedbackCount > 0) {
                                    feedbackBadge.setBadgeNumber(SiYuPlayApplication.feedbackCount).setGravityOffset(offsetX, 5, true).setShowShadow(false);
                                } else {
                                    feedbackBadge.hide(true);
                                }

                                Intent intent = new Intent("RefreshUserInfo");
                                intent.putExtra("refresh_tag", 2);
                                SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                            } else {
                                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void getServiceID() {
        OkHttpClient client = new OkHttpClient();
        FormBody form = new FormBody.Builder().build();
        Request request = new Request.Builder()
                .url("https://app-server.example:4403/users/helperlist/")
                .addHeader("token", SiYuPlayApplication.tokenUser)
                .addHeader("language", SiYuPlayApplication.nowLanguage)
                .post(form)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response backData) throws IOException {
                final String ret = backData.body().string();
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject object = new JSONObject(ret);
                            int code = object.getInt("code");
                            String msg = object.getString("errmsg");
                            if (code == 200) {
                                serviceArr.clear();
                                JSONArray helper_data = object.getJSONArray("helper_data");
                                for (int i = 0; i < helper_data.length(); i++) {
                                    JSONObject object2 = helper_data.getJSONObject(i);
                                    PublicDataModel model = new PublicDataModel();
                                    model.setDeviceid(object2.getString("customer_id"));
                                    model.setName(object2.getString("customer_nickname"));
                                    serviceArr.add(model);
                                }

                                PreferenceUtil.commitString("ServiceData", ret);
                                Intent intent7 = new Intent("RefreshMyConversation");
                                intent7.putExtra("Type", 1);
                                SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent7);

                                if (serviceArr.isEmpty()) {
                                    floatingView.setVisibility(View.GONE);
                                } else {
                                    if (isPlayPage) {
                                        floatingView.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SiYuPlayApplication.localBroadcastManager.unregisterReceiver(localReceiver2);
        SiYuPlayApplication.localBroadcastManager.unregisterReceiver(localReceiver3);
        SiYuPlayApplication.localBroadcastManager.unregisterReceiver(localReceiver5);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (SiYuPlayApplication.feedbackCount > 0) {
            feedbackBadge.setBadgeNumber(SiYuPlayApplication.feedbackCount).setGravityOffset(offsetX, 5, true).setShowShadow(false);
        } else {
            feedbackBadge.hide(true);
        }

        if (isPlayPage) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void floatingTap(View view) {
        Intent intent = new Intent(MainActivity.this, TUIC2CChatActivity.class);
        intent.putExtra("chatType", V2TIMConversation.V2TIM_C2C);//1单聊。2群聊
        intent.putExtra("chatId", serviceArr.get(0).getDeviceid());//聊天ID
        intent.putExtra("chatName", serviceArr.get(0).getName());//聊天显示的标题
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (isFirst) {//前台界面返回
            Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT).show();
            lastTime = System.currentTimeMillis();
            isFirst = false;
        } else if (System.currentTimeMillis() - lastTime <= 2000) {
            SiYuPlayApplication.finishActivitys();
        } else {
            Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT).show();
            lastTime = System.currentTimeMillis();
        }
    }

    public void selete(View view) {
        if (view.getId() == R.id.play) {
            Intent intent = new Intent("PlayPage");
            SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
            if (!serviceArr.isEmpty()) {
                floatingView.setVisibility(View.VISIBLE);
            }
            isPlayPage = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (view.getId() == R.id.shop) {
            if (SiYuPlayApplication.nowSelectDevice != null) {
                String adUrl = SiYuPlayApplication.nowSelectDevice.getAdUrl();//限制访问范围，进入就打开微信小程序
                if (!adUrl.contains("http")) {
                    if (!SiYuPlayApplication.wxApi.isWXAppInstalled()) {
                        Toast.makeText(this, getString(R.string.wx_error_tip), Toast.LENGTH_SHORT).show();
                    } else {
                        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                        req.userName = adUrl;// 填小程序的原始id
                        req.path = "pages/index/index";
                        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                        SiYuPlayApplication.wxApi.sendReq(req);
                    }
                    return;
                }
            }

            floatingView.setVisibility(View.GONE);
            isPlayPage = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (view.getId() == R.id.chat) {
            Intent intent = new Intent("ChatPage");
            SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
            floatingView.setVisibility(View.GONE);
            isPlayPage = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (view.getId() == R.id.mine) {
            if (!SiYuPlayApplication.isStandaloneMode) {
                getFeedbackNews();
            }
            floatingView.setVisibility(View.GONE);
            isPlayPage = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        BottomMenu nowSelect = (BottomMenu) view;
        nowSelect.onSelect();

        FragmentTransaction v4Transaction = v4FragmentManager.beginTransaction();
        if (fragmentMap.containsKey(view.getId())) {
            if (lastFragment != null) {
                v4Transaction.hide(lastFragment);
            }
            lastFragment = (BaseFragment) fragmentMap.get(view.getId());

            v4Transaction.show(lastFragment);
        } else {
            BaseFragment nowFragment;
            if (view.getId() == R.id.play) {
                nowFragment = new PlayPage_SiYuPlay();
            } else if (view.getId() == R.id.shop) {
                nowFragment = new ShopPage_SiYuPlay();
            } else if (view.getId() == R.id.chat) {
                nowFragment = new ChatAndFriends();
            } else if (view.getId() == R.id.mine) {
                nowFragment = new MinePage_SiYuPlay();
            } else {
                nowFragment = null;
            }

            v4Transaction.add(R.id.neirong, nowFragment);
            fragmentMap.put(view.getId(), nowFragment);

            if (lastFragment != null) {
                v4Transaction.hide(lastFragment);
            }
            lastFragment = nowFragment;
        }

        v4Transaction.commitAllowingStateLoss();
        if (mLastMenu != null && !mLastMenu.equals(nowSelect)) {
            mLastMenu.onSuoFang();
        }
        mLastMenu = nowSelect;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {//拦截按键事件
        if (SiYuPlayApplication.nowSelectDevice != null) {
            String adUrl = SiYuPlayApplication.nowSelectDevice.getAdUrl();
            if (adUrl.contains("http") && lastFragment instanceof ShopPage_SiYuPlay) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Intent intent = new Intent("PhoneBackBtn");//发送广播
                    SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                    return false;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    //接收其他模块广播消息的类
    class LocalReceiver2 extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("WhichType", 0);
            if (type == 2) {
                getFeedbackNews();
            }
        }
    }

    //接收其他模块广播消息的类
    class LocalReceiver3 extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            int i = intent.getIntExtra("Direction", 0);
            switch (i) {
                case 0://上拉
                    if (tabLayout.getVisibility() == View.GONE) {
                        tabLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1://下滑
                    if (tabLayout.getVisibility() == View.VISIBLE) {
                        tabLayout.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    //接收其他模块广播消息的类
    class LocalReceiver5 extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("WhichType", 0);
            switch (type) {
                case 1:
                    getServiceID();
                    break;
                case 2:
                    shopView.setVisibility(View.GONE);
                    offsetX = 30;
                    messageBadge.setGravityOffset(offsetX, 5, true);
                    feedbackBadge.setGravityOffset(offsetX, 5, true);
                    break;
                case 3:
                    shopView.setVisibility(View.VISIBLE);
                    offsetX = 15;
                    messageBadge.setGravityOffset(offsetX, 5, true);
                    feedbackBadge.setGravityOffset(offsetX, 5, true);
                    break;
            }
        }
    }
}
