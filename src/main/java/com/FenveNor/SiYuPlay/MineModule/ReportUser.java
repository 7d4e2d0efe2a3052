/*
 * Lets the user report another user: it fetches a list of complaint reasons, allows one reason to
 * be ticked, collects up to three photos from the camera or gallery, and submits them. loadData
 * fills messageBeanList from the server. The row click handler tracks the single ticked row in
 * nowItem, lastBtn and lastText. The photo strip edits photoList, which keeps a trailing add_image
 * placeholder whenever fewer than three photos are held. confirmTap uploads the photos first and
 * only then calls submitComplaint with the returned image names, and both requests share the
 * progress HUD held in kProgressHUD.
 */
package com.FenveNor.SiYuPlay.MineModule;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.BaseClass.BaseActivity;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicListViewAdapter;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.ViewHolder;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.DialogUtil;
import com.FenveNor.SiYuPlay.ToolView.GlideEngine;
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

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

/**
 * Screen that builds a user complaint from a reason, optional photos and the reported user's id
 * taken from the launching intent.
 */
public class ReportUser extends BaseActivity {
    private ListView friend_list;
    private PublicListViewAdapter adapter;
    private List<PublicDataModel> messageBeanList;
    /**
     * Position of the ticked reason in messageBeanList, or -1 when none is ticked; confirmTap
     * refuses to submit while it is -1.
     */
    private int nowItem = -1;
    private RecyclerView recyclerView;
    /**
     * Photos picked so far, each with a path set through setPics, followed by an entry whose image
     * id is add_image while fewer than three photos are held. Only that entry opens the
     * camera/gallery sheet.
     */
    private List<PublicDataModel> photoList = new ArrayList<>();
    private FeedbackAdapter adapterImage;
    private KProgressHUD kProgressHUD;
    private String friend_id;
    /**
     * The tick button and title of the row ticked most recently, kept so they can be reset to the
     * unticked look when another row is ticked.
     */
    private ImageButton lastBtn;
    private TextView lastText;

    @Override
    protected int setViewId() {
        return R.layout.report_user;
    }

    @Override
    protected void findView() {
        friend_list = findViewById(R.id.friend_list);
        recyclerView = findViewById(R.id.photoList);
        // Id of the user being reported; it is sent as report_users in submitComplaint.
        friend_id = getIntent().getStringExtra("friend_id");
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Colours the status bar for this screen; onDestroy sets it back to white.
        getWindow().setStatusBarColor(getResources().getColor(R.color.BgColor5));
        messageBeanList = new ArrayList<>();
        // Each row shows one reason title and a tick button, and the click handler keeps at most
        // one row ticked.
        adapter = new PublicListViewAdapter(this, messageBeanList, R.layout.report_item) {
            @Override
            public void convert(ViewHolder helper, int position, Object itemData) {
                TextView reportTitle = (TextView) helper.getView(R.id.nick_name);
                reportTitle.setText(messageBeanList.get(position).getTitle());
                ImageButton checkButton = (ImageButton) helper.getView(R.id.report_gou);
                checkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current drawable's constant state is read before any row is reset,
                        // and it is compared with the ticked drawable's state to tell whether this
                        // row is ticked now.
                        Drawable.ConstantState constantState = checkButton.getDrawable().getConstantState();
                        Drawable.ConstantState constantState1 = getResources().getDrawable(R.mipmap.report_gou_h).getConstantState();
                        // When a different row is clicked, the row ticked before (if any) goes
                        // back to the plain drawable and normal weight, and this row becomes the
                        // tracked one. Example: with row 2 ticked, clicking row 4 clears row 2,
                        // sets nowItem to 4 and then ticks row 4 in bold below.
                        if (nowItem != position){
                            if (nowItem != -1){
                                lastBtn.setImageDrawable(getResources().getDrawable(R.mipmap.report_gou_n));
                                lastText.setTypeface(Typeface.DEFAULT);
                            }
                            nowItem = position;
                            lastBtn = checkButton;
                            lastText = reportTitle;
                        }

                        // Clicking the row that is already ticked unticks it and leaves no
                        // selection, so a second tap on the same reason clears the choice.
                        if (constantState.equals(constantState1)){
                            checkButton.setImageDrawable(getResources().getDrawable(R.mipmap.report_gou_n));
                            reportTitle.setTypeface(Typeface.DEFAULT);
                            nowItem = -1;
                        }else {
                            checkButton.setImageDrawable(getResources().getDrawable(R.mipmap.report_gou_h));
                            reportTitle.setTypeface(Typeface.DEFAULT_BOLD);
                        }
                    }
                });
            }
        };
        friend_list.setAdapter(adapter);

        adapterImage = new FeedbackAdapter(this, photoList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapterImage);
        // The strip starts with only the add_image placeholder, so the first tap opens the photo
        // source sheet.
        PublicDataModel publicDataModel = new PublicDataModel();
        publicDataModel.setGroup(false);
        publicDataModel.setImageId(R.mipmap.add_image);
        photoList.add(publicDataModel);
        adapterImage.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().setStatusBarColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void initEvents() {
        // Removing a photo may drop the list below three photos with no placeholder at the end, so
        // the placeholder is put back in that case. Example: three photos, remove one, two photos
        // remain and the last is a photo, so the placeholder is appended; with two photos plus
        // placeholder, removing a photo leaves the placeholder last and nothing is added.
        adapterImage.setOnRemoveBtnClickListener(new FeedbackAdapter.OnRemoveBtnClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                photoList.remove(position);
                int imageId = photoList.get(photoList.size()-1).getImageId();
                if (photoList.size() < 3 && imageId != R.mipmap.add_image){
                    PublicDataModel publicDataModel = new PublicDataModel();
                    publicDataModel.setGroup(false);
                    publicDataModel.setImageId(R.mipmap.add_image);
                    photoList.add(publicDataModel);
                }
                adapterImage.notifyDataSetChanged();
            }
        });

        adapterImage.setOnItemClickListener(new FeedbackAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only the placeholder entry reacts to a tap; taps on photos do nothing here.
                if (photoList.get(position).getImageId() == R.mipmap.add_image) {
                    ActionSheetDialog actionSheetDialog = DialogUtil.showActionSheetDialog(new String[]{getString(R.string.take_photo), getString(R.string.album_select)}, ReportUser.this);
                    actionSheetDialog.setOnOperItemClickL(new OnOperItemClickL() {
                        @Override
                        public void onOperItemClick(AdapterView<?> parent, View view, int item, long id) {
                            // Item 0 of the sheet is taking a photo and item 1 is picking from the
                            // album, matching the order of the strings passed to the sheet.
                            if (item == 0) {
                                PictureSelector.create(ReportUser.this).openCamera(SelectMimeType.ofImage())
                                        .forResult(new OnResultCallbackListener<LocalMedia>() {
                                            @Override
                                            public void onResult(ArrayList<LocalMedia> result) {
                                                // The last entry is the placeholder, because only
                                                // the placeholder opens this sheet; it is removed
                                                // before the new photos are appended.
                                                photoList.remove(photoList.size() - 1);
                                                // Photos are appended until the list holds three,
                                                // and any further results are dropped.
                                                for (int i = 0; i < result.size(); i++) {
                                                    LocalMedia localMedia = result.get(i);
                                                    PublicDataModel publicDataModel = new PublicDataModel();
                                                    publicDataModel.setGroup(false);
                                                    publicDataModel.setPics(localMedia.getRealPath());
                                                    photoList.add(publicDataModel);
                                                    if (photoList.size() >= 3) {
                                                        break;
                                                    }
                                                }
                                                // The placeholder is appended again only while there
                                                // is still room for another photo.
                                                if (photoList.size() < 3) {
                                                    PublicDataModel publicDataModel = new PublicDataModel();
                                                    publicDataModel.setGroup(false);
                                                    publicDataModel.setImageId(R.mipmap.add_image);
                                                    photoList.add(publicDataModel);
                                                }
                                                adapterImage.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onCancel() {
                                            }
                                        });
                            } else if (item == 1) {
                                PictureSelector.create(ReportUser.this)
                                        .openGallery(SelectMimeType.ofImage())
                                        .setImageEngine(GlideEngine.createGlideEngine())
                                        .setMaxSelectNum(3)
                                        .isMaxSelectEnabledMask(true)
                                        .setCompressEngine(new CompressFileEngine() {
                                            @Override
                                            public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
                                                // Each picked image is compressed with Luban, and
                                                // ignoreBy(1) sets a 1 KB threshold below which
                                                // files are left uncompressed. The result is handed
                                                // back to the selector keyed by the source.
                                                Luban.with(context).load(source).ignoreBy(1).setCompressListener(new OnNewCompressListener() {
                                                    @Override
                                                    public void onStart() {
                                                    }

                                                    @Override
                                                    public void onSuccess(String source, File compressFile) {
                                                        if (call != null) {
                                                            call.onCallback(source, compressFile.getAbsolutePath());
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(String source, Throwable e) {
                                                        if (call != null) {
                                                            // On a compression error the source is reported with
                                                            // a null path.
                                                            call.onCallback(source, null);
                                                        }
                                                    }
                                                }).launch();
                                            }
                                        }).forResult(new OnResultCallbackListener<LocalMedia>() {
                                            @Override
                                            public void onResult(ArrayList<LocalMedia> result) {
                                                photoList.remove(photoList.size() - 1);
                                                for (int i = 0; i < result.size(); i++) {
                                                    LocalMedia localMedia = result.get(i);
                                                    PublicDataModel publicDataModel = new PublicDataModel();
                                                    publicDataModel.setGroup(false);
                                                    // getAvailablePath is used here so that a compressed
                                                    // copy is uploaded when the compress engine has
                                                    // produced one. The camera branch above uses
                                                    // getRealPath instead.
                                                    publicDataModel.setPics(localMedia.getAvailablePath());
                                                    photoList.add(publicDataModel);
                                                    if (photoList.size() >= 3) {
                                                        break;
                                                    }
                                                }
                                                if (photoList.size() < 3) {
                                                    PublicDataModel publicDataModel = new PublicDataModel();
                                                    publicDataModel.setGroup(false);
                                                    publicDataModel.setImageId(R.mipmap.add_image);
                                                    photoList.add(publicDataModel);
                                                }
                                                adapterImage.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onCancel() {
                                            }
                                        });
                            }

                            // The sheet is dismissed after either choice; the selector opened
                            // above delivers its result later through its own callback.
                            actionSheetDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Second step of submission, called by confirmTap with the uploaded image names joined by
     * commas, or with an empty string. It posts the reason title at nowItem, the image names and
     * the reported user's id. It dismisses the HUD that confirmTap opened on every outcome.
     */
    private void submitComplaint(String imgUrl){
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("feedback_content", messageBeanList.get(nowItem).getTitle())
                .add("feedback_image", imgUrl)
                .add("report_users", friend_id)
                .build();
        Request request = new Request.Builder()
                .url("https://api-server.example:4403/users/usercomplaints/")
                .addHeader("token", SiYuPlayApplication.tokenUser)
                .addHeader("language", SiYuPlayApplication.nowLanguage)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(kProgressHUD != null){
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(ReportUser.this, R.string.uploadFeedbackFail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response backData) throws IOException {
                // The response body is read on the OkHttp worker thread, and only the parsing and
                // UI work is posted to the main thread.
                final String ret = backData.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject root = new JSONObject(ret);
                            int errcode = root.getInt("code");
                            final String errmsg = root.getString("errmsg");
                            // A code of 200 means the complaint was accepted: the server message
                            // is shown and the screen closes. Any other code shows the message and
                            // leaves the screen open so the user can retry.
                            if(errcode == 200){
                                if(kProgressHUD != null){
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(ReportUser.this, errmsg, Toast.LENGTH_SHORT).show();
                                finish();
                            }else{
                                if(kProgressHUD != null){
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(ReportUser.this, errmsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if(kProgressHUD != null){
                                kProgressHUD.dismiss();
                            }
                            Toast.makeText(ReportUser.this, R.string.uploadFeedbackFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void loadData() {
        getComplaintOptions();
    }

    /**
     * Loads the complaint options shown in friend_list.
     */
    private void getComplaintOptions(){
        // Sends a POST with an empty form; the server picks the option texts by the token and
        // language headers.
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .build();
        Request request = new Request.Builder()
                .url("https://api-server.example:4403/users/complaintoptions/")
                .addHeader("token", SiYuPlayApplication.tokenUser)
                .addHeader("language", SiYuPlayApplication.nowLanguage)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ReportUser.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response backData) throws IOException {
                // This callback runs on an OkHttp worker thread, so the options are read here and
                // the list, the adapter refresh and toasts are updated on the UI thread.
                try {
                    JSONObject root = new JSONObject(backData.body().string());
                    int errcode = root.getInt("code");
                    final String errmsg = root.getString("errmsg");
                    // Each string in options_data becomes one row title. The list is rebuilt off
                    // the UI thread and swapped in on it.
                    if(errcode == 200){
                        final List<PublicDataModel> rows = new ArrayList<>();
                        JSONArray itemList = root.getJSONArray("options_data");
                        for (int i = 0; i < itemList.length(); i++) {
                            PublicDataModel publicDataModel = new PublicDataModel();
                            publicDataModel.setTitle(itemList.getString(i));
                            rows.add(publicDataModel);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing before adding means a repeated load replaces the rows
                                // instead of appending duplicates.
                                messageBeanList.clear();
                                messageBeanList.addAll(rows);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ReportUser.this, errmsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Parse errors here are only logged, so the list simply stays as it was and no
                    // toast is shown.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Submission entry point. It requires a ticked reason and shows the HUD, then uploads every
     * picked photo in one multipart request. On success it passes the returned names to
     * submitComplaint, so the complaint is posted only after the images exist on the server.
     */
    public void confirmTap(View view) {
        if (nowItem == -1){
            Toast.makeText(this, R.string.submission_tip, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress(getString(R.string.uploadFeedbackNow));
        OkHttpClient client = new OkHttpClient();
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Only entries with a non-null path become "image" parts; the placeholder is never given a
        // path in this class, so it is normally skipped.
        for (int i = 0; i < photoList.size(); i++) {
            String link = photoList.get(i).getPics();
            if (link != null){
                multipartBodyBuilder.addFormDataPart("image", "upload.jpg",
                        RequestBody.create(new File(link), MediaType.parse("application/octet-stream")));
            }
        }
        RequestBody multipartBody;
        try {
            // OkHttp's MultipartBody.Builder.build throws when no part was added. With no photos,
            // control jumps to the catch below and the complaint is sent without images.
            multipartBody = multipartBodyBuilder.build();
            Request request = new Request.Builder()
                    .url("https://api-server.example:4403/users/uploadimage/")
                    .addHeader("token", SiYuPlayApplication.tokenUser)
                    .addHeader("language", SiYuPlayApplication.nowLanguage)
                    .post(multipartBody)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(kProgressHUD != null){
                                kProgressHUD.dismiss();
                            }
                            Toast.makeText(ReportUser.this, R.string.uploadFeedbackFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response backData) throws IOException {
                    final String ret = backData.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject root = new JSONObject(ret);
                                int errcode = root.getInt("code");
                                final String errmsg = root.getString("errmsg");
                                if(errcode == 200){
                                    JSONArray itemList = root.getJSONArray("image_name");
                                    String linkImages = "";
                                    // The returned names are joined with commas for the
                                    // feedback_image field. Example: ["a.jpg", "b.jpg"] becomes
                                    // "a.jpg,b.jpg", and an empty array gives "".
                                    for (int i = 0; i < itemList.length(); i++) {
                                        if (linkImages.isEmpty()){
                                            linkImages = itemList.getString(i);
                                        }else {
                                            linkImages = linkImages + "," + itemList.getString(i);
                                        }
                                    }
                                    // The progress HUD stays up here; submitComplaint dismisses it
                                    // when its request finishes.
                                    submitComplaint(linkImages);
                                }else{
                                    // If the upload is rejected, the HUD is dismissed and
                                    // submitComplaint is never called, so no complaint is created.
                                    if(kProgressHUD != null){
                                        kProgressHUD.dismiss();
                                    }
                                    Toast.makeText(ReportUser.this, errmsg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if(kProgressHUD != null){
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(ReportUser.this, R.string.uploadFeedbackFail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            // Reached when building the request fails, for example with no photos. The HUD is left
            // showing because submitComplaint dismisses it when its own request ends.
            submitComplaint("");
        }
    }

    /**
     * Creates a new HUD on every call and stores it in kProgressHUD, replacing any earlier one;
     * the callbacks above dismiss whatever instance the field holds when they run.
     */
    private void showProgress(String message) {
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(message);
        // Cancellable, so the user can close the spinner with back while the requests keep
        // running; later dismiss calls on the same HUD still run.
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

}
