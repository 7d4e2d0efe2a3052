/*
 * Lists chat partners: first the customer-service entries parsed from the stored "ServiceData"
 * JSON, then, unless the app runs standalone, the one-to-one conversations fetched from the
 * Tencent IM SDK, with unread counts added to titles. Every reload builds a fresh list, and
 * showRows copies it into the rows list the adapter was given, so overlapping results replace
 * rather than add. Reloads run when the view is made and on each "RefreshChatPage" or "ChatPage"
 * local broadcast, whose receiver lives from init to onDestroyView. Tapping a row opens the
 * one-to-one chat screen for that row's id.
 */
package com.FenveNor.SiYuPlay.MutualModule.CustomTUIKit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.BaseClass.BaseFragment;
import com.FenveNor.SiYuPlay.MutualModule.FriendsAdapter;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMConversationResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuikit.tuichat.classicui.page.TUIC2CChatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话列表：先列客服（ServiceData），再列 IM 单聊会话，标题后带未读数。
 */
public class ChatPage extends BaseFragment {
    private RecyclerView chat_view;
    private LinearLayout empty_view;
    private FriendsAdapter adapter;
    /**
     * The adapter holds this same list object, so it is only cleared and refilled in place, never
     * reassigned.
     */
    private List<PublicDataModel> rows = new ArrayList<>();
    private LocalReceiver localReceiver;

    @Override
    protected int setViewId() {
        return R.layout.chat_page;
    }

    @Override
    protected void findView(View view) {
        chat_view = view.findViewById(R.id.chat_view);
        empty_view = view.findViewById(R.id.empty_view);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        adapter = new FriendsAdapter(requireContext(), rows);
        chat_view.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        chat_view.setAdapter(adapter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RefreshChatPage");
        intentFilter.addAction("ChatPage");
        localReceiver = new LocalReceiver();
        // Paired with the unregister in onDestroyView, so a destroyed view's receiver stops
        // reloading.
        SiYuPlayApplication.localBroadcastManager.registerReceiver(localReceiver, intentFilter);
    }

    @Override
    protected void initEvents() {
        adapter.setOnItemClickListener(new FriendsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position indexes rows, which holds what the adapter shows after the last
                // showRows.
                PublicDataModel row = rows.get(position);
                Intent intent = new Intent(getContext(), TUIC2CChatActivity.class);
                intent.putExtra("chatType", V2TIMConversation.V2TIM_C2C);//1单聊
                // For service rows this is customer_id and for IM rows the conversation's user ID,
                // so both open a chat with that ID.
                intent.putExtra("chatId", row.getDeviceid());
                intent.putExtra("chatName", row.getName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void loadData() {
        reload();
    }

    private void reload() {
        // 每次重建整张列表，两次刷新先后回来也不会重复
        final List<PublicDataModel> list = new ArrayList<>();
        try {
            // Missing, empty or malformed stored data, or no "helper_data" array, throws
            // JSONException and leaves no service rows; an entry lacking a field stops the loop
            // but keeps the rows parsed before it.
            JSONArray helpers = new JSONObject(PreferenceUtil.getString("ServiceData", "")).getJSONArray("helper_data");
            for (int i = 0; i < helpers.length(); i++) {
                JSONObject helper = helpers.getJSONObject(i);
                PublicDataModel row = new PublicDataModel();
                row.setDeviceid(helper.getString("customer_id"));
                row.setName(helper.getString("customer_nickname"));
                // The title starts as the plain name; a matching conversation below may add its
                // unread count.
                row.setTitle(row.getName());
                row.setPics("");
                list.add(row);
            }
        } catch (JSONException e) {
            // 还没有客服数据
        }

        // Standalone mode skips the IM SDK and shows only the service rows.
        if (SiYuPlayApplication.isStandaloneMode) {
            showRows(list);
            return;
        }
        // Asks for one page of at most 100 conversations from the start; conversations beyond that
        // page are not listed.
        V2TIMManager.getConversationManager().getConversationList(0, 100, new V2TIMValueCallback<V2TIMConversationResult>() {
            @Override
            public void onSuccess(V2TIMConversationResult result) {
                for (V2TIMConversation conversation : result.getConversationList()) {
                    // Group chats are skipped.
                    if (conversation.getType() != V2TIMConversation.V2TIM_C2C) {
                        continue;
                    }
                    PublicDataModel row = null;
                    // A conversation with a service account updates that service row instead of
                    // adding a second row with the same ID.
                    for (PublicDataModel service : list) {
                        if (service.getDeviceid().equals(conversation.getUserID())) {
                            row = service;
                            break;
                        }
                    }
                    if (row == null) {
                        row = new PublicDataModel();
                        row.setDeviceid(conversation.getUserID());
                        String showName = conversation.getShowName();
                        // An empty show name falls back to the user ID, and an empty face URL to
                        // an empty picture path.
                        row.setName(TextUtils.isEmpty(showName) ? conversation.getUserID() : showName);
                        String faceUrl = conversation.getFaceUrl();
                        row.setPics(TextUtils.isEmpty(faceUrl) ? "" : faceUrl);
                        list.add(row);
                    }
                    int unread = conversation.getUnreadCount();
                    // For example, a row named Help with 3 unread messages gets the title "Help
                    // (3)"; with 0 unread it stays "Help".
                    row.setTitle(unread > 0 ? row.getName() + " (" + unread + ")" : row.getName());
                }
                showRows(list);
            }

            @Override
            public void onError(int code, String desc) {
                // On failure the service rows are still shown, with plain titles and no unread
                // counts.
                showRows(list);
            }
        });
    }

    private void showRows(List<PublicDataModel> list) {
        rows.clear();
        rows.addAll(list);
        adapter.notifyDataSetChanged();
        // The empty placeholder shows only when neither source gave a row.
        empty_view.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SiYuPlayApplication.localBroadcastManager.unregisterReceiver(localReceiver);
    }

    //新消息或切到聊天页时刷新
    class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching broadcast rebuilds the whole list; the intent contents are ignored.
            reload();
        }
    }
}
