package com.FenveNor.SiYuPlay.MutualModule;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.FenveNor.SiYuPlay.BaseClass.BaseActivity;
import com.FenveNor.SiYuPlay.CustomDialog.EditDialog;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicListViewAdapter;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.ViewHolder;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.MyEditText;
import com.tencent.imsdk.v2.V2TIMFriendAddApplication;
import com.tencent.imsdk.v2.V2TIMFriendInfo;
import com.tencent.imsdk.v2.V2TIMFriendOperationResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Screen that looks up a single user on the app server by e-mail or user id, and sends that user a
 * friend request through the IM SDK friendship manager.
 */
public class AddFriends extends BaseActivity {
    private MyEditText search_id;
    private ListView friend_list;
    private LinearLayout empty_view;
    private List<PublicDataModel> messageBeanList;
    private PublicListViewAdapter adapter;
    @Override
    protected int setViewId() {
        return R.layout.add_friends;
    }

    @Override
    protected void findView() {
        search_id=findViewById(R.id.search_id);
        friend_list=findViewById(R.id.friend_list);
        empty_view=findViewById(R.id.empty_view);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // The status bar gets this screen's color here, and onDestroy sets it back to white.
        getWindow().setStatusBarColor(getResources().getColor(R.color.BgColor5));
        // This pairs with dispatchTouchEvent, which forwards every ACTION_DOWN to the same search
        // field.
        search_id.setMainLayout(this, R.id.feedback_main_layout);
        // Every search clears and refills this same list, and the row binder below reads it by
        // position.
        messageBeanList=new ArrayList<>();
        adapter=new PublicListViewAdapter(this, messageBeanList, R.layout.search_item) {
            @Override
            public void convert(ViewHolder holder, final int position, Object item) {
                // Rows are bound from messageBeanList by position, not from the item argument.
                holder.setImageByUrl(R.id.header_icon, messageBeanList.get(position).getPics());
                holder.setText(R.id.nick_name, messageBeanList.get(position).getName());
                holder.setText(R.id.hello_tip, messageBeanList.get(position).getTitle());

                Button add_friend=(Button)holder.getView(R.id.add_friend);
                add_friend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final EditDialog editDialog = new EditDialog(AddFriends.this);
                        editDialog.mTitleTv.setText(R.string.add_friend_tip1);
                        editDialog.mMsgEt.setHint(R.string.add_friend_tip2);
                        // The greeting is capped at 12 characters as it is typed.
                        editDialog.mMsgEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
                        editDialog.show();
                        editDialog.setOnPosNegClickListener(new EditDialog.OnPosNegClickListener() {
                            @Override
                            public void posClickListener(String wording) {
                                // The request targets the id held in deviceid, which startSearch
                                // fills from the server's "userid" field.
                                V2TIMFriendAddApplication application = new V2TIMFriendAddApplication(messageBeanList.get(position).getDeviceid());
                                // An empty greeting is replaced with "Hello~", so a request never
                                // goes out without wording.
                                application.setAddWording(wording.isEmpty()?"Hello~":wording);
                                application.setAddType(V2TIMFriendInfo.V2TIM_FRIEND_TYPE_BOTH);
                                application.setAddSource("android");
                                // onError only covers a failed call. A call that succeeds still
                                // carries a per-request result code, and that code can be a
                                // refusal.
                                V2TIMManager.getFriendshipManager().addFriend(application, new V2TIMValueCallback<V2TIMFriendOperationResult>() {
                                    @Override
                                    public void onError(int code, String desc) {
                                        Toast.makeText(AddFriends.this, desc, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onSuccess(V2TIMFriendOperationResult v2TIMFriendOperationResult) {
                                        // Codes 0 and 30539 both show the wait-for-agreement
                                        // message. The other listed codes map to their contact-kit
                                        // strings. Any unlisted code is shown raw with its result
                                        // info in a long toast.
                                        switch (v2TIMFriendOperationResult.getResultCode()) {
                                            case 0:
                                                ToastUtil.toastShortMessage(getString(com.tencent.qcloud.tuikit.tuicontact.R.string.wait_agree_friend));
                                                break;
                                            case 30010:
                                                ToastUtil.toastShortMessage(getString(com.tencent.qcloud.tuikit.tuicontact.R.string.friend_limit));
                                                break;
                                            case 30014:
                                                ToastUtil.toastShortMessage(getString(com.tencent.qcloud.tuikit.tuicontact.R.string.other_friend_limit));
                                                break;
                                            case 30015:
                                                ToastUtil.toastShortMessage(getString(com.tencent.qcloud.tuikit.tuicontact.R.string.have_be_friend));
                                                break;
                                            case 30515:
                                                ToastUtil.toastShortMessage(getString(com.tencent.qcloud.tuikit.tuicontact.R.string.in_blacklist));
                                                break;
                                            case 30516:
                                                ToastUtil.toastShortMessage(getString(com.tencent.qcloud.tuikit.tuicontact.R.string.forbid_add_friend));
                                                break;
                                            case 30525:
                                                ToastUtil.toastShortMessage(getString(com.tencent.qcloud.tuikit.tuicontact.R.string.set_in_blacklist));
                                                break;
                                            case 30539:
                                                ToastUtil.toastShortMessage(getString(com.tencent.qcloud.tuikit.tuicontact.R.string.wait_agree_friend));
                                                break;
                                            default:
                                                ToastUtil.toastLongMessage(v2TIMFriendOperationResult.getResultCode() + " " + v2TIMFriendOperationResult.getResultInfo());
                                                break;
                                        }
                                    }
                                });
                            }

                            // Cancelling sends no request.
                            @Override
                            public void negClickListener(String wording) {

                            }
                        });
                    }
                });
            }
        };
        friend_list.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().setStatusBarColor(getResources().getColor(R.color.white));
    }

    /**
     * Only ACTION_DOWN goes to the search field. Every event still reaches super, so normal touch
     * delivery is unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction()==MotionEvent.ACTION_DOWN){
            search_id.editTextEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {
        search_id.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the keyboard's search action starts a search, and the keyboard is hidden
                // first. Returning false leaves the action unconsumed.
                if (i == EditorInfo.IME_ACTION_SEARCH){
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(textView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    startSearch();
                }
                return false;
            }
        });
    }

    /**
     * Takes a View so it can serve as a click handler. It runs the same search as the keyboard
     * action.
     */
    public void searchBtnTap(View view) {
        startSearch();
    }

    private void startSearch() {
        // Empty input only shows a toast and sends nothing. Input made only of spaces is not empty
        // and is sent.
        if (search_id.getText().toString().isEmpty()){
            Toast.makeText(AddFriends.this, R.string.search_error_tip, Toast.LENGTH_SHORT).show();
        }else{
            // A new client is built for each search.
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request;
            String searchKey;
            // input containing "@" is searched as an e-mail, otherwise as a user id
            if (search_id.getText().toString().contains("@"))
                searchKey = "email";
            else
               searchKey = "userid";
            RequestBody formBody = new FormBody.Builder()
                    .add(searchKey,search_id.getText().toString())
                    .build();
            // The token and language headers come from application-wide static fields read at
            // request time.
            request = new Request.Builder().url("https://server.example:4403/users/searchfriends/")
                    .addHeader("token", SiYuPlayApplication.tokenUser)
                    .addHeader("language", SiYuPlayApplication.nowLanguage)
                    .post(formBody).build();
            // OkHttp calls these callbacks off the main thread, so all UI work goes through
            // runOnUiThread.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AddFriends.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AddFriends.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(final Call call, final Response backData) throws IOException {
                    // The body is read on the network thread so this blocking read stays off the
                    // UI thread.
                    final String ret = backData.body().string();
                    AddFriends.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A missing key or malformed JSON lands in the catch. The list and
                            // empty view then keep their previous state.
                            try {
                                JSONObject jsonObject = new JSONObject(ret);
                                final int code = jsonObject.getInt("code");
                                final String errMsg = jsonObject.getString("errmsg");
                                // Code 200 replaces the list with exactly one row. Any other code
                                // empties the list, shows the empty view and toasts the server's
                                // errmsg.
                                if (code == 200){
                                    empty_view.setVisibility(View.GONE);
                                    messageBeanList.clear();
                                    JSONObject friendData = jsonObject.getJSONObject("friend_data");
                                    PublicDataModel messageBean = new PublicDataModel();
                                    // The user id goes into deviceid, which the add-friend button
                                    // later uses as the request target.
                                    messageBean.setDeviceid(friendData.getString("userid"));
                                    messageBean.setPics(friendData.getString("head_picture_url"));
                                    messageBean.setName(friendData.getString("nickname"));
                                    // Every result row shows this fixed greeting line.
                                    messageBean.setTitle("hello everyone");
                                    messageBeanList.add(messageBean);
                                    adapter.notifyDataSetChanged();
                                }else{
                                    empty_view.setVisibility(View.VISIBLE);
                                    messageBeanList.clear();
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(AddFriends.this, errMsg, Toast.LENGTH_SHORT).show();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }
}
