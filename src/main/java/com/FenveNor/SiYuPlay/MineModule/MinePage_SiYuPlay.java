/*
 * Renders the profile tab. It fetches the current user's profile with a POST to fill avatar,
 * nickname, age, ID and gender icon, and sends menu taps to other screens. In standalone mode
 * nothing is fetched, the receiver is not registered, and three of the menu entries show a tip
 * instead of opening. A local broadcast with action RefreshUserInfo either fetches the profile
 * again (refresh_tag 1) or toggles the feedback badge from the shared feedbackCount (refresh_tag
 * 2). userid is set only by a successful fetch and is what the copy button puts on the clipboard.
 */
package com.FenveNor.SiYuPlay.MineModule;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.FenveNor.SiYuPlay.BaseClass.BaseFragment;
import com.FenveNor.SiYuPlay.MyPlayerVc;
import com.FenveNor.SiYuPlay.PublicWeb;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.BirthdayToAgeUtil;
import com.bumptech.glide.Glide;
import com.lihang.ShadowLayout;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MinePage_SiYuPlay extends BaseFragment {
    private ImageView sexIcon, user_header;
    private TextView user_age, nickName, play_id;
    private ImageButton copyBtn;
    private RelativeLayout mine_function1, mine_function2, mine_function3, mine_function5, mine_function6;
    private ShadowLayout read_state;
    private LocalReceiver localReceiver;
    /**
     * Only a response with code 200 writes this field. The copy button copies whatever it holds,
     * even before the first fetch has finished.
     */
    private String userid = "";

    @Override
    protected int setViewId() {
        return R.layout.mine_page;
    }

    @Override
    protected void findView(View view) {
        user_header = view.findViewById(R.id.user_header);
        user_age = view.findViewById(R.id.user_age);
        nickName = view.findViewById(R.id.nickName);
        play_id = view.findViewById(R.id.play_id);
        mine_function1 = view.findViewById(R.id.mine_function1);
        mine_function2 = view.findViewById(R.id.mine_function2);
        mine_function3 = view.findViewById(R.id.mine_function3);
        mine_function5 = view.findViewById(R.id.mine_function5);
        mine_function6 = view.findViewById(R.id.mine_function6);
        read_state = view.findViewById(R.id.read_state);
        sexIcon = view.findViewById(R.id.sexIcon);
        copyBtn = view.findViewById(R.id.copyBtn);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // 注册本地广播
        IntentFilter intentFilter = new IntentFilter();
        // Only this action reaches the receiver, and the refresh_tag extra then picks what it
        // does.
        intentFilter.addAction("RefreshUserInfo");
        localReceiver = new LocalReceiver();
        // 注册本地广播监听器
        if (!SiYuPlayApplication.isStandaloneMode) {
            SiYuPlayApplication.localBroadcastManager.registerReceiver(localReceiver, intentFilter);
            getUserInfo();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 注销广播
        SiYuPlayApplication.localBroadcastManager.unregisterReceiver(localReceiver);
    }

    /**
     * Asynchronous and returns nothing: the result arrives in the callbacks below. Each call
     * builds a new OkHttpClient.
     */
    private void getUserInfo() {
        OkHttpClient okHttpClient = new OkHttpClient();
        // The form body has no fields, and the request carries its data only in the token and
        // language headers.
        final FormBody formBody = new FormBody.Builder().build();
        final Request request = new Request.Builder()
                .url("https://api.player-app.example:4403/users/personalinformation/")
                .addHeader("token", SiYuPlayApplication.tokenUser)
                .addHeader("language", SiYuPlayApplication.nowLanguage)
                .post(formBody)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on a background thread, so the UI work is posted to the main
                // thread through the activity; a fragment no longer attached drops the result.
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // string() consumes the response body, so it is read once here, before the
                // attached check. It is read even when the result is then dropped.
                final String ret = response.body().string();
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The body was read on the OkHttp thread. Any parse failure, missing
                            // key or fragment detached since is caught below and only logged,
                            // leaving the previous values on screen.
                            JSONObject jsonObject = new JSONObject(ret);
                            int code = jsonObject.getInt("code");
                            String errmsg = jsonObject.getString("errmsg");
                            // Only code 200 counts as success. Any other code shows the server's
                            // errmsg as a toast and leaves the views unchanged.
                            switch (code) {
                                case 200:
                                    JSONObject user_data = jsonObject.getJSONObject("user_data");
                                    // userid is assigned before the remaining fields are read. If
                                    // a later getString throws, the new ID is kept while the views
                                    // still show the old profile.
                                    userid = user_data.getString("userid");
                                    String age = user_data.getString("age");
                                    String nick = user_data.getString("nickname");
                                    String image_url = user_data.getString("image_url");
                                    Glide.with(requireContext()).load(image_url).placeholder(R.mipmap.default_icon).into(user_header);
                                    nickName.setText(nick);
                                    // The raw age field goes through
                                    // BirthdayToAgeUtil.BirthdayToAge, and its return value is
                                    // what is displayed.
                                    user_age.setText(BirthdayToAgeUtil.BirthdayToAge(age));
                                    // The label is the play_id string followed directly by userid,
                                    // with no separator.
                                    play_id.setText(getResources().getString(R.string.play_id) + userid);

                                    String sex = user_data.getString("gender");
                                    // Gender codes "0", "1" and "2" each pick an icon. Any other
                                    // value leaves the icon that is already shown.
                                    switch (sex) {
                                        case "0":
                                            sexIcon.setImageResource(R.mipmap.user_sex4);
                                            break;
                                        case "1":
                                            sexIcon.setImageResource(R.mipmap.user_sex5);
                                            break;
                                        case "2":
                                            sexIcon.setImageResource(R.mipmap.user_sex6);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    Toast.makeText(requireActivity(), errmsg, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    //把内容复制到粘贴板上
    private void copyText(String IDContent) {
        // The clip is stored as plain text with the label "copy text", and the toast is shown
        // after setPrimaryClip returns.
        ClipboardManager clipboardManager = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("copy text", IDContent);
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(requireContext(), R.string.copy_complete, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void initEvents() {
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyText(userid);
            }
        });
        //个人信息
        mine_function1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Standalone mode is checked at tap time, so a change to the flag applies without
                // rebuilding the fragment.
                if (SiYuPlayApplication.isStandaloneMode) {
                    Toast.makeText(requireActivity(), R.string.standalone_tip, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(requireContext(), UserInfo.class);
                    startActivity(intent);
                }
            }
        });

        //设置
        mine_function2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SiYuPlayApplication.isStandaloneMode) {
                    Toast.makeText(requireActivity(), R.string.standalone_tip, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent1 = new Intent(requireContext(), UserSetting.class);
                    startActivity(intent1);
                }
            }
        });

        //问题反馈
        mine_function3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SiYuPlayApplication.isStandaloneMode) {
                    Toast.makeText(requireActivity(), R.string.standalone_tip, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent1 = new Intent(requireContext(), FeedbackIssue.class);
                    startActivity(intent1);
                }
            }
        });

        //关于我们
        mine_function5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(requireContext(), AboutUs.class);
                startActivity(intent1);
            }
        });

        //教学视频
        mine_function6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The language picks the tutorial: "ja" opens a web page, "zh" plays a video in
                // MyPlayerVc, and any other language opens a second web page.
                if (SiYuPlayApplication.systemLang.equals("ja")) {//选择日本语言后跳转到网页
                    // PublicWeb gets its URL and title through static fields of
                    // SiYuPlayApplication set just before the start, not through intent extras.
                    SiYuPlayApplication.webUrl = "https://h5.clewm.net/?url=qr61.cn%2Fo2vGOZ%2FqAv3jSF";
                    SiYuPlayApplication.webTitle = getString(R.string.mine_function6);
                    Intent intent1 = new Intent(requireContext(), PublicWeb.class);
                    startActivity(intent1);
                } else {
                    if (SiYuPlayApplication.systemLang.equals("zh")) {
                        Intent intent1 = new Intent(requireContext(), MyPlayerVc.class);
                        // MyPlayerVc gets the video address as the "VideoUrl" extra.
                        intent1.putExtra("VideoUrl", "https://media.player-app.example/app_pictures/20250121/20250121059361300446.mov");
                        startActivity(intent1);
                    } else {
                        SiYuPlayApplication.webUrl = "https://h5.clewm.net/?url=qr61.cn%2Fo2vGOZ%2FqLvg73S";
                        SiYuPlayApplication.webTitle = getString(R.string.mine_function6);
                        Intent intent1 = new Intent(requireContext(), PublicWeb.class);
                        startActivity(intent1);
                    }
                }
            }
        });
    }

    @Override
    protected void loadData() {

    }

    /**
     * LocalBroadcastManager delivers to this receiver on the main thread, so it can touch views
     * directly. A missing refresh_tag reads as 0, which matches no case and does nothing.
     */
    class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int refresh_tag = intent.getIntExtra("refresh_tag", 0);
            switch (refresh_tag) {
                case 1:
                    // Runs a full new fetch, with the same success and error handling as the first
                    // load.
                    getUserInfo();
                    break;
                case 2:
                    // The badge is shown only while feedbackCount is above zero. For example, a
                    // count of 0 hides it and 3 shows it.
                    if (SiYuPlayApplication.feedbackCount > 0) {
                        read_state.setVisibility(View.VISIBLE);
                    } else {
                        read_state.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }
}
