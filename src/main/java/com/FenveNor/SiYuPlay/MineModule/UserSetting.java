/*
 * Shows three switches, for the play id, email and location settings, mirrored from the server. On
 * start getUserSetting fetches setting_state and sets each switch, and only after a successful
 * response attaches change listeners. Each listener posts the one changed field as "1" or "0"
 * through updateUserSetting. All network callbacks switch to the UI thread before touching the
 * switches or showing toasts.
 */
package com.FenveNor.SiYuPlay.MineModule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.FenveNor.SiYuPlay.BaseClass.BaseActivity;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.sevenheaven.iosswitch.ShSwitchView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class UserSetting extends BaseActivity {

    private ShSwitchView idSwitch;

    private ShSwitchView emailSwitch;

    private ShSwitchView locationSwitch;

    @Override
    protected int setViewId() {
        return R.layout.user_setting;
    }

    @Override
    protected void findView() {
        idSwitch = findViewById(R.id.idSwitch);
        emailSwitch = findViewById(R.id.emailSwitch);
        locationSwitch = findViewById(R.id.locationSwitch);
    }

    /**
     * Tints the status bar on entry; onDestroy puts it back to white.
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        getWindow().setStatusBarColor(getResources().getColor(R.color.BgColor5));
        getUserSetting();
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().setStatusBarColor(getResources().getColor(R.color.white));
    }

    /**
     * Posts an empty form with the token and language headers. The switches get their listeners
     * only on code 200, so after a failed, non-200 or unparsable response they stay unwired and
     * the user's changes are not sent.
     */
    private void getUserSetting() {
        OkHttpClient okHttpClient = new OkHttpClient();
        FormBody formBody = new FormBody.Builder().build();
        Request request = new Request.Builder()
                .url("https://server.example:4403/users/setting_state/")
                .addHeader("token", SiYuPlayApplication.tokenUser)
                .addHeader("language", SiYuPlayApplication.nowLanguage)
                .post(formBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                UserSetting.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UserSetting.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String ret = response.body().string();
                UserSetting.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject backResponse = new JSONObject(ret);
                            int code = backResponse.getInt("code");
                            String errmsg = backResponse.getString("errmsg");
                            if (code == 200) {
                                JSONObject state_data = backResponse.getJSONObject("state_data");
                                // Only the exact string "1" turns a switch on; any other value,
                                // including "0", turns it off.
                                if (state_data.getString("play_id_state").equals("1")) {
                                    idSwitch.setOn(true);
                                } else {
                                    idSwitch.setOn(false);
                                }
                                if (state_data.getString("email_state").equals("1")) {
                                    emailSwitch.setOn(true);
                                } else {
                                    emailSwitch.setOn(false);
                                }
                                if (state_data.getString("location_state").equals("1")) {
                                    locationSwitch.setOn(true);
                                } else {
                                    locationSwitch.setOn(false);
                                }
                                // The listeners are attached after all three setOn calls. Every
                                // later flip sends that switch's key with "1" when on and "0" when
                                // off.
                                idSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
                                    @Override
                                    public void onSwitchStateChange(boolean on) {
                                        if (on)
                                        {
                                            updateUserSetting("play_id_state","1");
                                        }else
                                        {
                                            updateUserSetting("play_id_state","0");
                                        }
                                    }
                                });
                                emailSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
                                    @Override
                                    public void onSwitchStateChange(boolean on) {
                                        if (on)
                                        {
                                            updateUserSetting("email_state","1");
                                        }else
                                        {
                                            updateUserSetting("email_state","0");
                                        }
                                    }
                                });
                                locationSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
                                    @Override
                                    public void onSwitchStateChange(boolean on) {
                                        if (on)
                                        {
                                            updateUserSetting("location_state","1");
                                        }else
                                        {
                                            updateUserSetting("location_state","0");
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(UserSetting.this, errmsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(UserSetting.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a single field. oper is one of "play_id_state", "email_state" or "location_state", and
     * value is "1" or "0".
     */
    private void updateUserSetting(String oper, String value)
    {
        OkHttpClient okHttpClient = new OkHttpClient();
        FormBody formBody = new FormBody.Builder().add(oper,value).build();
        Request request = new Request.Builder()
                .url("https://server.example:4403/users/usersettings/")
                .addHeader("token", SiYuPlayApplication.tokenUser)
                .addHeader("language", SiYuPlayApplication.nowLanguage)
                .post(formBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                UserSetting.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UserSetting.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String ret = response.body().string();
                UserSetting.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject backResponse = new JSONObject(ret);
                            int code = backResponse.getInt("code");
                            String errmsg = backResponse.getString("errmsg");
                            // Both branches show the server's errmsg, so success and failure are
                            // told apart only by the message text.
                            if (code == 200) {

                                Toast.makeText(UserSetting.this, errmsg, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(UserSetting.this, errmsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // A parse failure is only printed here; unlike getUserSetting, no
                            // toast is shown.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

    }

    /**
     * Opens the FriendBlackList screen on top of this one.
     */
    public void blocklistTap(View view) {
        startActivity(new Intent(UserSetting.this,FriendBlackList.class));
    }
}
