/*
 * Screen showing one feedback thread as a list of messages: the user's own entries and the replies
 * to them. init builds the row binder and the ListView. getFeedbackDetails then posts
 * SiYuPlayApplication.feedbackID with the token and language headers and parses the JSON reply on
 * OkHttp's background thread into PublicDataModel rows. Those rows are handed to the UI thread,
 * which replaces messageBeanList and refreshes the list. Each row shows up to three thumbnails,
 * and tapping one opens a preview built from all of that row's image URLs. A successful load also
 * sends a local "RefreshNewsData" broadcast.
 */
package com.FenveNor.SiYuPlay.MineModule;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.FenveNor.SiYuPlay.BaseClass.BaseActivity;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicListViewAdapter;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.ViewHolder;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.UserViewInfo;
import com.bumptech.glide.Glide;
import com.lihang.ShadowLayout;
import com.previewlibrary.GPreviewBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * @description 反馈详情
 */
public class FeedbackDetails extends BaseActivity {

    private ListView friend_list;
    private PublicListViewAdapter adapter;
    /**
     * Backing data for the adapter. convert reads it by position, and it is only changed on the UI
     * thread, inside the runOnUiThread block of getFeedbackDetails.
     */
    private List<PublicDataModel> messageBeanList;

    @Override
    protected int setViewId() {return R.layout.feedback_details;}

    @Override
    protected void findView() {
        friend_list=findViewById(R.id.friend_list);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        getWindow().setStatusBarColor(getResources().getColor(R.color.BgColor5));
        // The same list object stays in use for the whole activity; each load replaces its
        // contents rather than the reference.
        messageBeanList = new ArrayList<>();

        adapter= new PublicListViewAdapter(FeedbackDetails.this, messageBeanList, R.layout.feedback_details_item) {
            @Override
            public void convert(ViewHolder holder, final int position, Object item) {
                // title holds the message text, wireless the sender label and name the time
                // string, as filled in by getFeedbackDetails.
                holder.setText(R.id.content,messageBeanList.get(position).getTitle());
                TextView nick_name = (TextView) holder.getView(R.id.nick_name);
                if (messageBeanList.get(position).getIsReply() == 0){
                    nick_name.setTextColor(getResources().getColor(R.color.kThemeColor));
                } else {
                    nick_name.setTextColor(getResources().getColor(R.color.kThemeColor));
                }
                nick_name.setText(messageBeanList.get(position).getWireless());
                holder.setText(R.id.hello_tip,messageBeanList.get(position).getName());

                LinearLayout image_layout = (LinearLayout)holder.getView(R.id.image_layout);
                ShadowLayout image_radius1 = (ShadowLayout)holder.getView(R.id.image_radius1);
                ShadowLayout image_radius2 = (ShadowLayout)holder.getView(R.id.image_radius2);
                ShadowLayout image_radius3 = (ShadowLayout)holder.getView(R.id.image_radius3);
                // All three frames are hidden before choosing which to show because ListView
                // reuses row views; a row recycled from one with three images would otherwise keep
                // showing the extra frames.
                image_radius1.setVisibility(View.GONE);
                image_radius2.setVisibility(View.GONE);
                image_radius3.setVisibility(View.GONE);
                ImageView image_view1 = (ImageView) holder.getView(R.id.image_view1);
                ImageView image_view2 = (ImageView) holder.getView(R.id.image_view2);
                ImageView image_view3 = (ImageView) holder.getView(R.id.image_view3);
                List<String> imageArrUrl =  messageBeanList.get(position).getImageArrUrl();
                // imageArrUrl must never be null; every entry built in getFeedbackDetails gets a list,
                // possibly empty.
                if (imageArrUrl.isEmpty()){
                    // With no images the whole image strip is hidden, not just the frames.
                    image_layout.setVisibility(View.GONE);
                } else {
                    image_layout.setVisibility(View.VISIBLE);
                    // At most three images are shown; with four or more the first three are.
                    switch (Math.min(imageArrUrl.size(), 3)){
                        // Size 0 never reaches this switch, because the empty case was handled
                        // above.
                        case 1:
                            image_radius1.setVisibility(View.VISIBLE);
                            Glide.with(FeedbackDetails.this).load(imageArrUrl.get(0)).placeholder(R.mipmap.default_icon).into(image_view1);
                            break;
                        case 2:
                            image_radius1.setVisibility(View.VISIBLE);
                            Glide.with(FeedbackDetails.this).load(imageArrUrl.get(0)).placeholder(R.mipmap.default_icon).into(image_view1);
                            image_radius2.setVisibility(View.VISIBLE);
                            Glide.with(FeedbackDetails.this).load(imageArrUrl.get(1)).placeholder(R.mipmap.default_icon).into(image_view2);
                            break;
                        case 3:
                            image_radius1.setVisibility(View.VISIBLE);
                            Glide.with(FeedbackDetails.this).load(imageArrUrl.get(0)).placeholder(R.mipmap.default_icon).into(image_view1);
                            image_radius2.setVisibility(View.VISIBLE);
                            Glide.with(FeedbackDetails.this).load(imageArrUrl.get(1)).placeholder(R.mipmap.default_icon).into(image_view2);
                            image_radius3.setVisibility(View.VISIBLE);
                            Glide.with(FeedbackDetails.this).load(imageArrUrl.get(2)).placeholder(R.mipmap.default_icon).into(image_view3);
                            break;
                        default:
                            break;
                    }
                }

                // The preview list takes every URL, not just the three shown, so with five images
                // the preview gets all five entries.
                List<UserViewInfo> imageList = new ArrayList<>();
                for (int i = 0; i < imageArrUrl.size(); i++) {
                    imageList.add(new UserViewInfo(imageArrUrl.get(i)));
                }
                // Listeners are set on all three views on every bind, so a recycled row never
                // keeps another row's image list; views inside GONE frames receive no taps.
                image_view1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBigImage(0,imageList,image_view1);
                    }
                });
                image_view2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // image_view2 opens the preview at index 1, the second URL.
                        showBigImage(1,imageList,image_view2);
                    }
                });
                image_view3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBigImage(2,imageList,image_view3);
                    }
                });
            }
        };
        // The adapter is attached before the request starts, so the empty list is shown until the
        // response is bound.
        friend_list.setAdapter(adapter);
        //获取反馈详情
        getFeedbackDetails();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores the white status bar that init replaced with BgColor5.
        getWindow().setStatusBarColor(getResources().getColor(R.color.white));
    }

    //获取反馈详情
    private void getFeedbackDetails(){
        // A new OkHttpClient is built for each call; the request is a form POST with feedback_id
        // as its only field.
        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder()
                .add("feedback_id", SiYuPlayApplication.feedbackID)
                .build();
        Request request = new Request.Builder()
                .url("https://api.example:4403/users/feedbackdetails/")
                .addHeader("token", SiYuPlayApplication.tokenUser)
                .addHeader("language", SiYuPlayApplication.nowLanguage)
                .post(body)
                .build();
        // enqueue runs the request off the UI thread and both callbacks run on an OkHttp worker
        // thread, so every view or list change below goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // The body is read once and parsed as a JSON object. A parse error, missing
                    // key or wrong type lands in the catch at the end, which only prints the stack
                    // trace, so the list keeps its old rows.
                    JSONObject json = new JSONObject(response.body().string());
                    final int code = json.getInt("code");
                    // errmsg is read before code is checked, so it must be present even on
                    // success; without it getString throws and the rows are dropped.
                    final String msg = json.getString("errmsg");
                    if (code == 200) {
                        // The rows are built here off the UI thread; the runnable below swaps them
                        // into the adapter's list just before notifyDataSetChanged.
                        final List<PublicDataModel> rows = new ArrayList<>();
                        JSONArray detailsArr = json.getJSONArray("backdetails_data");
                        for (int i = 0; i < detailsArr.length(); i++) {
                            JSONObject detailJson = detailsArr.getJSONObject(i);
                            PublicDataModel detailModel = new PublicDataModel();
                            // Any non-zero is_custom is treated as a reply; 0 marks the user's own
                            // message.
                            detailModel.setIsReply(detailJson.getInt("is_custom"));
                            // The two kinds read different keys. The user's text, time and images
                            // come from feedback_content, DateField and feedback_picture, and a
                            // reply's come from feedback_reply, recovery_time and
                            // recovery_picture.
                            if (detailModel.getIsReply() == 0){
                                detailModel.setWireless(getString(R.string.my_feedback));
                                detailModel.setTitle(detailJson.getString("feedback_content"));
                                detailModel.setName(detailJson.getString("DateField"));
                                JSONArray messageBackPics = detailJson.getJSONArray("feedback_picture");
                                List<String> imageArrUrl = new ArrayList<>();
                                for(int j=0; j<messageBackPics.length(); j++)
                                {
                                    imageArrUrl.add(messageBackPics.getString(j));
                                }
                                detailModel.setImageArrUrl(imageArrUrl);
                            } else {
                                detailModel.setWireless(getString(R.string.system_recovery));
                                detailModel.setTitle(detailJson.getString("feedback_reply"));
                                detailModel.setName(detailJson.getString("recovery_time"));
                                JSONArray messageBackPics = detailJson.getJSONArray("recovery_picture");
                                List<String> imageArrUrl = new ArrayList<>();
                                for(int j=0; j<messageBackPics.length(); j++)
                                {
                                    imageArrUrl.add(messageBackPics.getString(j));
                                }
                                detailModel.setImageArrUrl(imageArrUrl);
                            }
                            rows.add(detailModel);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing and refilling keeps the list object that the adapter
                                // and convert already use. notifyDataSetChanged must follow so the
                                // ListView redraws with the new rows.
                                messageBeanList.clear();
                                messageBeanList.addAll(rows);
                                adapter.notifyDataSetChanged();
                                Intent localIntent = new Intent("RefreshNewsData");
                                // The broadcast goes out only after a code 200 reply has been
                                // bound, with WhichType set to 2.
                                localIntent.putExtra("WhichType", 2);
                                SiYuPlayApplication.localBroadcastManager.sendBroadcast(localIntent);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // For any code other than 200 the server's errmsg text is shown
                                // and the list is left as it was.
                                Toast.makeText(FeedbackDetails.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Transport errors such as a failed connection end here; only a toast is
                        // shown and no retry is made.
                        Toast.makeText(FeedbackDetails.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    //查看图片
    private void showBigImage(int position, List<UserViewInfo> imageList, ImageView imageView) {
        // Each image from position to the end gets a bounds Rect. If the ListView has a child at i
        // - position, the Rect takes the tapped view's on-screen rectangle; otherwise it stays
        // empty. With position 1 and three images, i = 1 checks child 0 and i = 2 checks child 1,
        // and entries before position are not updated here.
        for (int i = position; i < imageList.size(); i++) {
            View convertView=friend_list.getChildAt(i-position);

            Rect bounds = new Rect();
            if(convertView!=null){
                imageView.getGlobalVisibleRect(bounds);
            }
            imageList.get(i).setBounds(bounds);
        }
        // The preview starts at the tapped index and shows a dot indicator.
        GPreviewBuilder.from(FeedbackDetails.this)
                .setData(imageList)
                .setCurrentIndex(position)
                .setSingleFling(false)
                .setDrag(false)
                .setType(GPreviewBuilder.IndicatorType.Dot)
                .start();
    }

    @Override
    protected void initEvents() {
        friend_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }
}
