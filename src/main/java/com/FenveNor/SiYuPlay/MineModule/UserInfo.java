/*
 * Shows and edits the logged-in user's avatar, nickname, gender and birth date against a remote
 * HTTP API. On start getUserInfo posts for the profile and fills the four views. Each edit path
 * (an action sheet, the text dialog, the date picker) ends in updateUserInfo, which posts one form
 * field and, on success, fetches the profile again so the views show what the server stored. An
 * avatar change first uploads the file in updateHeader, then passes the returned image name to
 * updateUserInfo. Every OkHttp callback hops to the UI thread before touching views or toasts, and
 * isFinishImage is shared between the camera result and getUserInfo.
 */
package com.FenveNor.SiYuPlay.MineModule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.FenveNor.SiYuPlay.BaseClass.BaseActivity;
import com.FenveNor.SiYuPlay.CustomDialog.EditDialog;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.DialogUtil;
import com.FenveNor.SiYuPlay.ToolView.GlideEngine;
import com.bumptech.glide.Glide;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

/**
 * Also acts as the birth-date picker's OnDateSetListener, so onDateSet receives the picked time in
 * milliseconds.
 */
public class UserInfo extends BaseActivity implements OnDateSetListener {

    private ImageView user_header;

    private TextView nickName;

    private TextView user_gender;

    private TextView birth;

    /**
     * Set while a camera photo is previewed locally: getUserInfo then stops loading the server
     * image_url into the avatar, so the refresh that follows each edit cannot swap the local
     * preview for the server copy. An album pick clears it.
     */
    private boolean isFinishImage = false;

    /**
     * Built once in init and shown again on each birthTap, so its range is fixed to the time the
     * screen opened.
     */
    private TimePickerDialog mDialogAll;

    /**
     * Replaced on every showProgress call; the upload callbacks dismiss whichever HUD this field
     * holds when they run.
     */
    private KProgressHUD kProgressHUD;

    @Override
    protected int setViewId() {
        return R.layout.user_info;
    }

    @Override
    protected void findView() {
        user_header = findViewById(R.id.user_header);
        nickName = findViewById(R.id.nickName);
        user_gender = findViewById(R.id.gender);
        birth = findViewById(R.id.birth);
    }

    /**
     * getUserInfo only enqueues a request, so building the picker after it still finishes before
     * any response can touch the views.
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        getWindow().setStatusBarColor(getResources().getColor(R.color.BgColor5));
        getUserInfo();
        // The minimum is now minus 100 × 365 days. The long cast makes the product
        // 3,153,600,000,000 ms, which would overflow int (max 2,147,483,647). Year, month and day
        // labels are blank, and the wheels wrap around.
        mDialogAll = new TimePickerDialog.Builder()
                .setCallBack(this)
                .setTitleStringId(null)
                .setCancelStringId(getString(R.string.cancel_btn))
                .setSureStringId(getString(R.string.confirm))
                .setYearText("")
                .setMonthText("")
                .setDayText("")
                .setCyclic(true)
                .setMinMillseconds(System.currentTimeMillis() - (long) 100 * 365 * 24 * 60 * 60 * 1000)
                .setMaxMillseconds(System.currentTimeMillis())
                .setCurrentMillseconds(System.currentTimeMillis())
                .setThemeColor(getResources().getColor(R.color.alert_bg))
                .setType(Type.YEAR_MONTH_DAY)
                .setWheelItemTextNormalColor(getResources().getColor(R.color.colorLightGrey))
                .setWheelItemTextSelectorColor(getResources().getColor(R.color.black))
                .setWheelItemTextSize(16)
                .build();
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {

    }

    /**
     * Posts an empty form with the token and language headers. Code 200 fills the views, any other
     * code toasts errmsg, and any JSON error, such as a missing key, falls into the catch and
     * shows network_error.
     */
    private void getUserInfo() {

        OkHttpClient okHttpClient = new OkHttpClient();
        FormBody formBody = new FormBody.Builder().build();
        Request request = new Request.Builder()
                .url("https://server.example:4403/users/personalinformation/")
                .addHeader("token", SiYuPlayApplication.tokenUser)
                .addHeader("language", SiYuPlayApplication.nowLanguage)
                .post(formBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                UserInfo.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UserInfo.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the OkHttp thread and parsed on the UI thread.
                final String ret = response.body().string();
                UserInfo.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject backResponse = new JSONObject(ret);
                            int code = backResponse.getInt("code");
                            // Read before the code check, so a response without errmsg throws even
                            // on 200, because org.json's getString fails on a missing key.
                            String msg = backResponse.getString("errmsg");
                            if (code == 200) {
                                JSONObject user_data = backResponse.getJSONObject("user_data");
                                String gender = user_data.getString("gender");
                                String age = user_data.getString("age");
                                String nickname = user_data.getString("nickname");
                                // While a camera preview is showing, the server image_url is not
                                // read or loaded. The nickname, birth date and gender still
                                // refresh.
                                if (!isFinishImage) {
                                    String imgUrl = user_data.getString("image_url");
                                    Glide.with(UserInfo.this).load(imgUrl).placeholder(R.mipmap.default_icon).into(user_header);
                                }
                                nickName.setText(nickname);
                                // The server's age value is shown as received; edits send it back
                                // in the yyyy-MM-dd form built in onDateSet.
                                birth.setText(age);
                                // Maps the server string to a code. Only "0", "1" and "2" match.
                                // Any other value leaves -1, so the second switch sets no text and
                                // the gender view keeps its previous text.
                                int gender_code = -1;
                                switch (gender) {
                                    case "0":
                                        gender_code = 0;
                                        break;
                                    case "1":
                                        gender_code = 1;
                                        break;
                                    case "2":
                                        gender_code = 2;
                                        break;
                                }
                                // Codes 0, 1 and 2 pick gender1, gender2 and gender3, the same
                                // order genderTap offers and sends.
                                switch (gender_code) {
                                    case 0:
                                        user_gender.setText(getResources().getString(R.string.gender1));
                                        break;
                                    case 1:
                                        user_gender.setText(getResources().getString(R.string.gender2));
                                        break;
                                    case 2:
                                        user_gender.setText(getResources().getString(R.string.gender3));
                                        break;
                                }

                            } else {
                                Toast.makeText(UserInfo.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(UserInfo.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Restores a white status bar for the previous screen. It also sends a local "RefreshUserInfo"
     * broadcast with refresh_tag 1, so receivers on the app's local broadcast manager can reload
     * the profile after edits.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().setStatusBarColor(getResources().getColor(R.color.white));
        Intent intent = new Intent("RefreshUserInfo");
        intent.putExtra("refresh_tag", 1);
        SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Offers two choices: position 0 opens the camera and position 1 opens the album. Both hand a
     * file path to updateHeader.
     */
    public void photoTap(View view) {
        final String[] items = new String[]{getString(R.string.take_photo), getString(R.string.album_select)};
        final ActionSheetDialog dialog = DialogUtil.showActionSheetDialog(items, UserInfo.this);
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    PictureSelector.create(UserInfo.this)
                            .openCamera(SelectMimeType.ofImage())
                            .forResult(new OnResultCallbackListener<LocalMedia>() {
                                @Override
                                public void onResult(ArrayList<LocalMedia> result) {
                                    // Only the first result is used.
                                    LocalMedia media = result.get(0);
                                    // The camera photo is uploaded from its real path with no
                                    // compression engine. The flag is set right after the upload
                                    // is enqueued. Because the upload and the following profile
                                    // refresh run asynchronously, the flag is already true when
                                    // that refresh arrives.
                                    updateHeader(media.getRealPath());
                                    isFinishImage = true;
                                    Glide.with(UserInfo.this).load(media.getRealPath())
                                            .placeholder(R.mipmap.default_icon).into(user_header);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                } else if (position == 1) {
                    // The album allows one image. Once the limit is reached,
                    // isMaxSelectEnabledMask masks the other items, and picks pass through the
                    // Luban compression engine before onResult.
                    PictureSelector.create(UserInfo.this)
                            .openGallery(SelectMimeType.ofImage())
                            .setImageEngine(GlideEngine.createGlideEngine())
                            .setMaxSelectNum(1)
                            .isMaxSelectEnabledMask(true)
                            .setCompressEngine(new CompressFileEngine() {
                                @Override
                                public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
                                    // Each source Uri is compressed by Luban, and the outcome is
                                    // reported back through call, keyed by the source string.
                                    Luban.with(context).load(source).ignoreBy(1).setCompressListener(new OnNewCompressListener() {

                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onSuccess(String source, File compressFile) {
                                            // The selector may pass a null listener, so results
                                            // are reported only when one exists.
                                            if (call != null) {
                                                call.onCallback(source, compressFile.getAbsolutePath());
                                            }
                                        }

                                        @Override
                                        public void onError(String source, Throwable e) {
                                            if (call != null) {
                                                // On a compression error the source is reported with
                                                // a null compressed path.
                                                call.onCallback(source, null);
                                            }
                                        }
                                    }).launch();
                                }
                            })
                            .forResult(new OnResultCallbackListener<LocalMedia>() {
                                @Override
                                public void onResult(ArrayList<LocalMedia> result) {
                                    LocalMedia media = result.get(0);
                                    // Cleared before the upload so the profile refresh that
                                    // follows loads the server avatar into the view.
                                    isFinishImage = false;
                                    // getAvailablePath is used here because the compressed file,
                                    // when one exists, lives at a different path from the
                                    // original.
                                    updateHeader(media.getAvailablePath());
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                }
                // The sheet is dismissed after any tap, including positions that start nothing.
                dialog.dismiss();
            }
        });
    }

    /**
     * Creates a new spinning, cancellable HUD with the given label and a 0.5 dim each time.
     * Cancelling it only hides the HUD; the upload continues.
     */
    private void showProgress(String msg) {
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(msg);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    /**
     * Uploads the file as multipart field "image", always named "upload.png" with an octet-stream
     * type whatever its real format. On code 200 it takes the first entry of the returned
     * image_name array and saves it through updateUserInfo, which then refreshes the profile.
     */
    private void updateHeader(String path) {
        showProgress(getString(R.string.uploadFeedbackNow));
        //upload file
        OkHttpClient okHttpClient = new OkHttpClient();
        File file = new File(path);
        RequestBody fileBody = RequestBody.create(file, MediaType.parse("application/octet-stream"));
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", "upload.png", fileBody)
                .build();
        Request request = new Request.Builder()
                .url("https://server.example:4403/users/uploadimage/")
                .addHeader("token", SiYuPlayApplication.tokenUser)
                .addHeader("language", SiYuPlayApplication.nowLanguage)
                .post(requestBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The HUD is dismissed on failure, on either response code and when the JSON
                // parse throws.
                UserInfo.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (kProgressHUD != null)
                        {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(UserInfo.this, R.string.uploadFeedbackFail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String ret = response.body().string();
                UserInfo.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject backResponse = new JSONObject(ret);
                            int code = backResponse.getInt("code");
                            String msg = backResponse.getString("errmsg");
                            if (code == 200) {
                                JSONArray array = backResponse.getJSONArray("image_name");
                                // An empty image_name array makes get(0) throw, which leads to the
                                // catch: the HUD is dismissed and uploadFeedbackFail is shown.
                                updateUserInfo("image_name",array.get(0).toString());
                                if (kProgressHUD != null)
                                {
                                    kProgressHUD.dismiss();
                                }
                            } else {
                                if (kProgressHUD != null)
                                {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(UserInfo.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (kProgressHUD != null)
                            {
                                kProgressHUD.dismiss();
                            }
                            Toast.makeText(UserInfo.this, R.string.uploadFeedbackFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * oper is the form field name, one of "nickname", "gender", "age" or "image_name", and value
     * its new value. Both response codes toast errmsg, but only code 200 re-fetches the profile.
     */
    private void updateUserInfo(String oper,String value)
    {
        OkHttpClient okHttpClient = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add(oper,value)
                .build();
        Request request = new Request.Builder()
                .url("https://server.example:4403/users/editinformation/")
                .addHeader("token", SiYuPlayApplication.tokenUser)
                .addHeader("language", SiYuPlayApplication.nowLanguage)
                .post(formBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                UserInfo.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UserInfo.this, R.string.uploadFeedbackFail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String ret = response.body().string();
                UserInfo.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject backResponse = new JSONObject(ret);
                            int code = backResponse.getInt("code");
                            String msg = backResponse.getString("errmsg");
                            if (code == 200) {
                                // Re-reading the profile is how every edit reaches the views; no
                                // view is updated directly from the edit.
                                getUserInfo();
                                Toast.makeText(UserInfo.this, msg, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(UserInfo.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(UserInfo.this, R.string.uploadFeedbackFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * The input is capped at 12 characters. The negative button does nothing, and the dialog's own
     * code decides when it closes.
     */
    public void nameTap(View view) {

        EditDialog editDialog = new EditDialog(this);
        editDialog.mTitleTv.setText(R.string.change_name_tip1);
        editDialog.mMsgEt.setHint(R.string.change_name_tip3);
        editDialog.mMsgEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        editDialog.show();
        editDialog.setOnPosNegClickListener(new EditDialog.OnPosNegClickListener() {
            @Override
            public void posClickListener(String text) {
                // TextUtils.isEmpty rejects only null or a zero-length string, so a name made only
                // of spaces is still sent.
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(UserInfo.this, R.string.change_name_tip4, Toast.LENGTH_SHORT).show();
                } else {
                    updateUserInfo("nickname",text);
                }
            }

            @Override
            public void negClickListener(String text) {

            }
        });
    }

    /**
     * Positions 0, 1 and 2 send "0", "1" and "2", which getUserInfo maps back to the same three
     * labels.
     */
    public void genderTap(View view) {
        final String[] items = new String[]{getString(R.string.gender1), getString(R.string.gender2), getString(R.string.gender3)};
        final ActionSheetDialog dialog = DialogUtil.showActionSheetDialog(items, UserInfo.this);
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    updateUserInfo("gender","0");
                } else if (position == 1) {
                    updateUserInfo("gender","1");
                } else if (position == 2) {
                    updateUserInfo("gender","2");
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Reuses the picker built in init, shown under the fragment tag "all".
     */
    public void birthTap(View view) {
        mDialogAll.show(getSupportFragmentManager(), "all");
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        updateUserInfo("age",sdf.format(new Date(millseconds)));
    }
}
