/*
 * Shows the feedback entries the server returns for the user's token in a pull-to-refresh list,
 * and opens the detail screen for a tapped entry. init builds the adapter over messageBeanList and
 * starts a refresh. The refresh listener set in initEvents calls getFeedbackList. Its OkHttp
 * callback parses the JSON reply off the main thread, then on the UI thread replaces the list
 * contents, toggles the empty view and ends the refresh animation. A tap stores the entry's id in
 * SiYuPlayApplication.feedbackID, marks the entry read locally and starts FeedbackDetails.
 */
package com.FenveNor.SiYuPlay.MineModule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.FenveNor.SiYuPlay.BaseClass.BaseActivity;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicListViewAdapter;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.ViewHolder;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.lihang.ShadowLayout;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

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

public class FeedbackHistory extends BaseActivity {

    private ListView friend_list;
    private LinearLayout empty_view;
    /**
     * The adapter's convert, the network callback and the click handler all use this one list by
     * position, so its order is the order the server sent. It is only changed inside UI-thread
     * code.
     */
    private List<PublicDataModel> messageBeanList;
    private PublicListViewAdapter adapter;

    private RefreshLayout refreshLayout;

    @Override
    protected int setViewId() {
        return R.layout.feedback_history;
    }

    @Override
    protected void findView() {
        friend_list = findViewById(R.id.friend_list);
        empty_view = findViewById(R.id.empty_view);
        refreshLayout = findViewById(R.id.refreshLayout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // The status bar is tinted only while this screen is up; onDestroy sets it to white again.
        getWindow().setStatusBarColor(getResources().getColor(R.color.BgColor5));
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));

        messageBeanList = new ArrayList<>();
        adapter = new PublicListViewAdapter(this, messageBeanList, R.layout.feedback_history_item) {
            @Override
            public void convert(ViewHolder holder, int position, Object item) {
                // convert reads the row from messageBeanList by position rather than from item.
                // isReply 0 shows no_reply and any other value shows recovered. hello_tip shows
                // the recovery_time string, which the parser stores in name.
                holder.setText(R.id.content, messageBeanList.get(position).getTitle());
                if (messageBeanList.get(position).getIsReply() == 0){
                    holder.setText(R.id.nick_name, getString(R.string.no_reply));
                } else {
                    holder.setText(R.id.nick_name, getString(R.string.recovered));
                }
                holder.setText(R.id.hello_tip, messageBeanList.get(position).getName());
                ShadowLayout readState = (ShadowLayout) holder.getView(R.id.read_state);
                // Only isRead 1 hides the unread marker; 0 or any other value shows it. An entry
                // marked read in the click handler loses its marker on the next
                // notifyDataSetChanged.
                if (messageBeanList.get(position).getIsRead() == 1){
                    readState.setVisibility(View.GONE);
                } else {
                    readState.setVisibility(View.VISIBLE);
                }
            }
        };

        friend_list.setAdapter(adapter);

        // autoRefresh fires the refresh listener registered in initEvents, so the first load goes
        // through getFeedbackList.
        refreshLayout.autoRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().setStatusBarColor(getResources().getColor(R.color.white));
    }

    /**
     * Posts an empty form to the feedback list endpoint and fills
     * messageBeanList with the user's feedback entries.
     */
    private void getFeedbackList(){
        // A new client is built for every refresh. The request is a POST with an empty form,
        // identified only by the token and language headers taken from SiYuPlayApplication.
        OkHttpClient client=new OkHttpClient();
        FormBody body = new FormBody.Builder().build();
        Request request = new Request.Builder().url("https://api.service.example:4403/users/feedbacklist/")
                .addHeader("token", SiYuPlayApplication.tokenUser)
                .addHeader("language", SiYuPlayApplication.nowLanguage).post(body).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            // This runs on an OkHttp worker thread, so every list or view change below is posted
            // through runOnUiThread. errmsg is read before code is checked, so a reply without
            // errmsg goes to the catch even when code is 200. Any code other than 200 keeps the
            // old rows and shows errmsg as a toast.
            public void onResponse(Call call, Response backData) throws IOException {
                try {
                    JSONObject backObject = new JSONObject(backData.body().string());
                    final int code = backObject.getInt("code");
                    final String msg = backObject.getString("errmsg");
                    if (code == 200) {
                        // The rows are built here on the OkHttp callback thread; the runnable below
                        // swaps them into the adapter's list just before notifyDataSetChanged.
                        final List<PublicDataModel> rows = new ArrayList<>();
                        // Each entry needs feedback_id, feedback_content, reply_status,
                        // recovery_time and reading_status; one missing key throws, and the catch
                        // below finishes the refresh and shows network_error.
                        JSONArray jsonArray = backObject.getJSONArray("backlist_data");
                        for (int i = 0; i < jsonArray.length(); i++){
                            JSONObject object = jsonArray.getJSONObject(i);
                            PublicDataModel dataModel = new PublicDataModel();
                            dataModel.setDeviceid(object.getString("feedback_id"));
                            dataModel.setTitle(object.getString("feedback_content"));
                            dataModel.setIsReply(object.getInt("reply_status"));
                            dataModel.setName(object.getString("recovery_time"));
                            dataModel.setIsRead(object.getInt("reading_status"));
                            rows.add(dataModel);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list is cleared and refilled in one UI-thread step, so the
                                // adapter never draws a half-built list. If backlist_data is empty
                                // the list ends empty and empty_view shows; three rows hide it.
                                messageBeanList.clear();
                                messageBeanList.addAll(rows);
                                if (messageBeanList.isEmpty()){
                                    empty_view.setVisibility(View.VISIBLE);
                                } else {
                                    empty_view.setVisibility(View.GONE);
                                }
                                // finishRefresh is called on the success, non-200, parse-error and
                                // network-failure paths, so the header spinner does not stay open.
                                refreshLayout.finishRefresh();
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.finishRefresh();
                                adapter.notifyDataSetChanged();
                                Toast.makeText(FeedbackHistory.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishRefresh();
                            Toast.makeText(FeedbackHistory.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            // On a transport failure the previous rows stay in place, the refresh ends and
            // network_error is shown.
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishRefresh();
                        adapter.notifyDataSetChanged();
                        Toast.makeText(FeedbackHistory.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Left empty; the list is loaded only through the refresh listener.
     */
    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {
        // Each pull, and the autoRefresh in init, reloads the whole list from the server; nothing
        // is paged or merged.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                getFeedbackList();
            }
        });

        friend_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is passed to FeedbackDetails through a static field, not the Intent, so
                // it must be set before startActivity. The read mark is local only; this screen
                // sends no request for it, so the next refresh shows whatever reading_status the
                // server returns.
                SiYuPlayApplication.feedbackID = messageBeanList.get(position).getDeviceid();
                if (messageBeanList.get(position).getIsRead() == 0){
                    messageBeanList.get(position).setIsRead(1);
                    adapter.notifyDataSetChanged();
                }

                Intent intent = new Intent(FeedbackHistory.this, FeedbackDetails.class);
                startActivity(intent);
            }
        });
    }
}
