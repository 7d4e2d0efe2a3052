/*
 * Lets the user write a feedback text, attach up to three images from the camera or gallery, and
 * submit both. photoList drives a horizontal RecyclerView. It holds the picked images, followed by
 * one add-image placeholder while fewer than three are attached, and the remove and pick handlers
 * rebuild that shape after each change. confirmTap uploads the chosen files in one multipart
 * request, joins the returned image names with commas and hands them to submitFeedback, which
 * posts the text and names. One progress HUD spans both requests, and success closes the screen.
 */
package com.FenveNor.SiYuPlay.MineModule;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.BaseClass.BaseActivity;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.DialogUtil;
import com.FenveNor.SiYuPlay.ToolView.GlideEngine;
import com.FenveNor.SiYuPlay.ToolView.MyEditText;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

public class FeedbackIssue extends BaseActivity {

    private RecyclerView recyclerView;
    private MyEditText content;
    private ImageButton historyBtn;
    /**
     * Bound to historyBtn in init; onResume sets its number or hides it.
     */
    private Badge feedbackBadge;

    /**
     * Replaced by showProgress on each confirmTap. Every callback path null-checks it and
     * dismisses it before showing a toast.
     */
    private KProgressHUD kProgressHUD ;
    private FeedbackAdapter adapter;
    /**
     * An entry is either a picked image, with pics set to a file path, or the placeholder, with
     * imageId set to add_image. The pick handlers treat the last entry as the placeholder and stop
     * adding at three entries.
     */
    private List<PublicDataModel> photoList = new ArrayList<>();

    @Override
    protected int setViewId() {
        return R.layout.feedback_issue;
    }

    @Override
    protected void findView() {
        recyclerView = findViewById(R.id.photoList);
        content = findViewById(R.id.content);
        historyBtn = findViewById(R.id.historyBtn);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        getWindow().setStatusBarColor(getResources().getColor(R.color.BgColor5));
        feedbackBadge = new QBadgeView(this).bindTarget(historyBtn);

        adapter = new FeedbackAdapter(this, photoList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The list starts with just the placeholder, so there is something to tap before any image
        // is chosen.
        PublicDataModel dataModel = new PublicDataModel();
        dataModel.setGroup(false);
        dataModel.setImageId(R.mipmap.add_image);
        photoList.add(dataModel);
        adapter.notifyDataSetChanged();

        content.setMainLayout(this, R.id.feedback_main_layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().setStatusBarColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again on every resume, so coming back from FeedbackHistory shows the current value.
        // Only a positive count is drawn; zero or less hides the badge.
        if (SiYuPlayApplication.feedbackCount > 0){
            feedbackBadge.setBadgeNumber(SiYuPlayApplication.feedbackCount)
                    .setGravityOffset(8, 4, true)
                    .setShowShadow(false);
        } else {
            feedbackBadge.hide(true);
        }
    }

    @Override
    protected void loadData() {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each ACTION_DOWN anywhere in the activity is passed to content.editTextEvent first. The
        // event still goes through normal dispatch, since the super result is returned unchanged.
        if (ev.getAction() == MotionEvent.ACTION_DOWN){
            content.editTextEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void initEvents() {
        adapter.setOnRemoveBtnClickListener(new FeedbackAdapter.OnRemoveBtnClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // After the removal, a placeholder is appended only if fewer than three entries
                // remain and the last one is not already the placeholder. Example: three images,
                // remove one, leaves two images with an image last, so the placeholder comes back
                // for three entries. With two images and the placeholder, removing an image leaves
                // the placeholder last and adds nothing.
                photoList.remove(position);

                int lastPic = photoList.get(photoList.size() - 1).getImageId();
                if (photoList.size() < 3 && lastPic != R.mipmap.add_image){
                    PublicDataModel dataModel = new PublicDataModel();
                    dataModel.setGroup(false);
                    dataModel.setImageId(R.mipmap.add_image);
                    photoList.add(dataModel);
                }
                adapter.notifyDataSetChanged();
            }
        });

        adapter.setOnItemClickListener(new FeedbackAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only a tap on the placeholder opens the take-photo / album sheet; taps on
                // attached images do nothing here.
                if (photoList.get(position).getImageId() == R.mipmap.add_image){
                    final ActionSheetDialog dialog = DialogUtil.showActionSheetDialog(new String[]{
                            getString(R.string.take_photo), getString(R.string.album_select)}, FeedbackIssue.this);
                    dialog.setOnOperItemClickL(new OnOperItemClickL() {
                        @Override
                        public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // This position is the sheet's row and hides the tapped list position;
                            // 0 and 1 follow the order of the two strings given to the sheet.
                            if (position == 0){         //拍摄
                                PictureSelector.create(FeedbackIssue.this)
                                        .openCamera(SelectMimeType.ofImage())
                                        .forResult(new OnResultCallbackListener<LocalMedia>() {
                                            @Override
                                            public void onResult(ArrayList<LocalMedia> result) {
                                                // The placeholder was the tapped, last entry, so it
                                                // is dropped before results are appended. Appending
                                                // stops once the list reaches three, and the
                                                // placeholder returns only if room is left. Example:
                                                // one image plus placeholder, and the camera returns
                                                // one. Removing leaves one image, adding gives two,
                                                // and since 2 < 3 the placeholder is appended.
                                                photoList.remove(photoList.size() - 1);
                                                for (int i = 0; i < result.size(); i++){
                                                    LocalMedia media = result.get(i);
                                                    PublicDataModel dataModel = new PublicDataModel();
                                                    dataModel.setGroup(false);
                                                    // Camera results are stored by real path, since no
                                                    // compress engine is set on this branch.
                                                    dataModel.setPics(media.getRealPath());
                                                    photoList.add(dataModel);
                                                    if (photoList.size() >= 3){
                                                        break;
                                                    }
                                                }
                                                if (photoList.size() < 3){
                                                    PublicDataModel dataModel = new PublicDataModel();
                                                    dataModel.setGroup(false);
                                                    dataModel.setImageId(R.mipmap.add_image);
                                                    photoList.add(dataModel);
                                                }
                                                adapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                            } else if (position == 1) { //从相册选择
                                PictureSelector.create(FeedbackIssue.this)
                                        .openGallery(SelectMimeType.ofImage())
                                        .setImageEngine(GlideEngine.createGlideEngine())
                                        .setMaxSelectNum(3)
                                        .isMaxSelectEnabledMask(true)
                                        .setCompressEngine(new CompressFileEngine() {
                                            @Override
                                            public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
                                                // Each chosen file is compressed with Luban before
                                                // the result is delivered; ignoreBy(1) leaves only
                                                // the very smallest files as they are.
                                                Luban.with(context).load(source).ignoreBy(1)
                                                        .setCompressListener(new OnNewCompressListener() {
                                                            @Override
                                                            public void onStart() {

                                                            }

                                                            @Override
                                                            public void onSuccess(String source, File compressFile) {
                                                                // A success reports the compressed file's path for
                                                                // its source. On error, null is reported for that
                                                                // source, and PictureSelector handles that case.
                                                                if (call != null){
                                                                    call.onCallback(source, compressFile.getAbsolutePath());
                                                                }
                                                            }

                                                            @Override
                                                            public void onError(String source, Throwable e) {
                                                                if (call != null){
                                                                    call.onCallback(source, null);
                                                                }
                                                            }
                                                        }).launch();
                                            }
                                        })
                                        .forResult(new OnResultCallbackListener<LocalMedia>() {
                                            @Override
                                            public void onResult(ArrayList<LocalMedia> result) {
                                                photoList.remove(photoList.size() - 1);
                                                for (int i = 0; i < result.size(); i++){
                                                    LocalMedia media = result.get(i);
                                                    PublicDataModel dataModel = new PublicDataModel();
                                                    dataModel.setGroup(false);
                                                    // Gallery results use getAvailablePath rather than
                                                    // getRealPath, so the path from the compress engine
                                                    // above can be the one uploaded.
                                                    dataModel.setPics(media.getAvailablePath());
                                                    photoList.add(dataModel);
                                                    if (photoList.size() >= 3){
                                                        break;
                                                    }
                                                }
                                                if (photoList.size() < 3){
                                                    PublicDataModel dataModel = new PublicDataModel();
                                                    dataModel.setGroup(false);
                                                    dataModel.setImageId(R.mipmap.add_image);
                                                    photoList.add(dataModel);
                                                }
                                                adapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                            }
                            // The sheet is dismissed after either choice; the pickers deliver
                            // their results later through the callbacks above.
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the history list; the badge on historyBtn is recomputed in onResume when the user
     * returns.
     */
    public void historyTap(View view){
        Intent intent = new Intent(this, FeedbackHistory.class);
        startActivity(intent);
    }

    /**
     * Posts the text and the comma-joined image names as form fields; pictures is "" when no image
     * was uploaded. The text is read here on the UI thread, since this method is only called from
     * UI-thread code. Code 200 shows errmsg and finishes the activity; any other code shows errmsg
     * and keeps the screen open to try again.
     */
    private void submitFeedback(String pictures){
        OkHttpClient client=new OkHttpClient();
        RequestBody body = new FormBody.Builder()
                .add("feedback_content", content.getText().toString())
                .add("feedback_image", pictures)
                .build();
        Request request = new Request.Builder().url("https://api.service.example:4403/users/feedback/")
                .addHeader("token", SiYuPlayApplication.tokenUser)
                .addHeader("language", SiYuPlayApplication.nowLanguage)
                .post(body).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response backData) throws IOException {
                // The body is read on the callback thread because string() does blocking I/O; only
                // the parsing and UI work move to the main thread.
                final String ret = backData.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject backObject = new JSONObject(ret);
                            int code = backObject.getInt("code");
                            String errMsg = backObject.getString("errmsg");
                            if (code == 200) {
                                if (kProgressHUD != null){
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(FeedbackIssue.this, errMsg, Toast.LENGTH_SHORT).show();

                                finish();
                            } else {
                                if (kProgressHUD != null){
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(FeedbackIssue.this, errMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (kProgressHUD != null){
                                kProgressHUD.dismiss();
                            }
                            Toast.makeText(FeedbackIssue.this, getString(R.string.uploadFeedbackFail), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (kProgressHUD != null){
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(FeedbackIssue.this, getString(R.string.uploadFeedbackFail), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void showProgress(String label){
        kProgressHUD = KProgressHUD.create(this);
        // The HUD is cancellable, but no cancel listener is set, so dismissing it does not stop
        // either request.
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(label);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    public void confirmTap(View view){
        // Only an empty text blocks submission; text made only of spaces passes, since it is not
        // trimmed. No image is required.
        if (content.getText().toString().isEmpty()){
            Toast.makeText(this, R.string.submission_tip, Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress(getString(R.string.uploadFeedbackNow));

        OkHttpClient client=new OkHttpClient();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Each entry with a non-null pics path becomes an "image" part named upload.jpg; entries
        // with null pics add nothing.
        for (int i = 0; i < photoList.size(); i++){
            String pictures = photoList.get(i).getPics();
            if (pictures != null){
                builder.addFormDataPart("image","upload.jpg",
                        RequestBody.create(new File(pictures), MediaType.parse("application/octet-stream")));
            }
        }

        // With no image parts, OkHttp's MultipartBody.Builder.build throws because a multipart
        // body needs at least one part. The catch then submits the text alone with an empty image
        // list, and the HUD is dismissed by submitFeedback's callback.
        try {
            RequestBody body = builder.build();
            Request request = new Request.Builder().url("https://api.service.example:4403/users/uploadimage/")
                    .addHeader("token", SiYuPlayApplication.tokenUser)
                    .addHeader("language", SiYuPlayApplication.nowLanguage)
                    .post(body).build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response backData) throws IOException {
                    final String ret = backData.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject backObject = new JSONObject(ret);
                                int code = backObject.getInt("code");
                                String errMsg = backObject.getString("errmsg");
                                if (code == 200) {
                                    // The returned names are joined with commas, with no leading
                                    // comma: ["a.jpg","b.jpg"] gives "a.jpg,b.jpg", and an empty
                                    // array gives "".
                                    JSONArray jsonArray = backObject.getJSONArray("image_name");
                                    String backFile = "";
                                    for (int i = 0; i < jsonArray.length(); i++){
                                        if (backFile.isEmpty()){
                                            backFile = jsonArray.getString(i);
                                        } else {
                                            backFile += "," + jsonArray.getString(i);
                                        }
                                    }
                                    // The HUD stays up until submitFeedback gets its response, so
                                    // one spinner covers both requests.
                                    submitFeedback(backFile);
                                } else {
                                    // A failed upload stops here; the text is not submitted
                                    // without its images, and the attached list stays as it was
                                    // for another try.
                                    if (kProgressHUD != null){
                                        kProgressHUD.dismiss();
                                    }
                                    Toast.makeText(FeedbackIssue.this, errMsg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (kProgressHUD != null){
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(FeedbackIssue.this, getString(R.string.uploadFeedbackFail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (kProgressHUD != null){
                                kProgressHUD.dismiss();
                            }
                            Toast.makeText(FeedbackIssue.this, getString(R.string.uploadFeedbackFail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } catch (Exception e){
            e.printStackTrace();
            submitFeedback("");
        }

    }
}
