/*
 * Shows the user's IM black list in a pull-to-refresh list and lets each row be taken off that
 * list. init builds the adapter over messageBeanList and calls autoRefresh, and the refresh
 * listener set in initEvents then runs getBlackList, which rebuilds the list from the friendship
 * manager's result. Each row's button sends that row's user ID to deleteFromBlackList and, on
 * success, drops the row from the same list. messageBeanList is shared by the adapter, the refresh
 * callback and the row buttons, and every change to it is followed by notifyDataSetChanged.
 */
package com.FenveNor.SiYuPlay.MineModule;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.FenveNor.SiYuPlay.BaseClass.BaseActivity;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicListViewAdapter;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.ViewHolder;
import com.FenveNor.SiYuPlay.R;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.tencent.imsdk.v2.V2TIMFriendInfo;
import com.tencent.imsdk.v2.V2TIMFriendOperationResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.util.ArrayList;
import java.util.List;

public class FriendBlackList extends BaseActivity {
    /**
     * Placeholder for an empty list: shown when a fetch returns no entries or the last row is
     * unblocked, hidden when a fetch returns entries.
     */
    private LinearLayout empty_view;
    private RefreshLayout refreshLayout;
    private ListView friend_list;
    private PublicListViewAdapter adapter;
    /**
     * Created in init. getBlackList replaces its contents and the row buttons remove from it.
     */
    private List<PublicDataModel> messageBeanList;

    @Override
    protected int setViewId() {
        return R.layout.friend_blacklist;
    }

    @Override
    protected void findView() {
        friend_list = findViewById(R.id.friend_list);
        empty_view = findViewById(R.id.empty_view);
        refreshLayout = findViewById(R.id.refreshLayout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // This screen uses the BgColor5 status bar colour, and onDestroy puts white back.
        getWindow().setStatusBarColor(getResources().getColor(R.color.BgColor5));
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        messageBeanList = new ArrayList<>();
        // convert reads avatar and name from messageBeanList by position rather than from the item
        // argument, so the list and the adapter's data must stay the same list.
        adapter = new PublicListViewAdapter(this, messageBeanList, R.layout.blacklist_item) {
            @Override
            public void convert(ViewHolder holder, int position, Object item) {
                holder.setImageByUrl(R.id.header_icon, messageBeanList.get(position).getPics());
                holder.setText(R.id.nick_name, messageBeanList.get(position).getName());
                // ListView recycles row views, so the listener is attached again on every bind,
                // and each button acts on the row it currently shows.
                Button add_friend = (Button) holder.getView(R.id.add_friend);
                add_friend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<String> userIDList = new ArrayList<>();
                        // The row's model is kept so the callback removes this entry itself; the
                        // black-list entry is keyed by the model's device id, which getBlackList
                        // fills with the profile user ID.
                        final PublicDataModel row = messageBeanList.get(position);
                        userIDList.add(row.getDeviceid());
                        V2TIMManager.getFriendshipManager().deleteFromBlackList(userIDList, new V2TIMValueCallback<List<V2TIMFriendOperationResult>>() {
                            @Override
                            public void onSuccess(List<V2TIMFriendOperationResult> v2TIMFriendOperationResults) {
                                // Removes the tapped entry, not an index: a second tap or a
                                // refresh in flight cannot take another user's row.
                                messageBeanList.remove(row);
                                Toast.makeText(FriendBlackList.this, R.string.cancel_shielding_success, Toast.LENGTH_SHORT).show();
                                adapter.notifyDataSetChanged();
                                if (messageBeanList.isEmpty()) {
                                    empty_view.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onError(int i, String s) {
                                Toast.makeText(FriendBlackList.this, s, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        };
        friend_list.setAdapter(adapter);
        // This starts the first load through the refresh listener. loadData is empty, so the list
        // is filled only on this path or by a pull-down.
        refreshLayout.autoRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the colour set in init when leaving this screen.
        getWindow().setStatusBarColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {
        // Both a pull-down and the autoRefresh in init end up here.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                getBlackList();
            }
        });
    }

    /**
     * Rebuilds the list from the server. It is cleared in the callback, just before the adapter is
     * notified, so on error the list shows empty while the empty view keeps its previous visibility.
     */
    private void getBlackList() {
        V2TIMManager.getFriendshipManager().getBlackList(new V2TIMValueCallback<List<V2TIMFriendInfo>>() {
            @Override
            public void onSuccess(List<V2TIMFriendInfo> v2TIMFriendInfos) {
                messageBeanList.clear();
                // An empty result leaves the just-cleared list on screen and shows the placeholder
                // instead.
                if (v2TIMFriendInfos.isEmpty()) {
                    refreshLayout.finishRefresh();
                    adapter.notifyDataSetChanged();
                    empty_view.setVisibility(View.VISIBLE);
                } else {
                    empty_view.setVisibility(View.GONE);
                    for (int i = 0; i < v2TIMFriendInfos.size(); i++) {
                        V2TIMFriendInfo v2TIMFriendInfo = v2TIMFriendInfos.get(i);
                        PublicDataModel publicDataModel = new PublicDataModel();
                        // The profile user ID is stored in the device id field, and the row button
                        // reads it back as the key passed to deleteFromBlackList.
                        publicDataModel.setDeviceid(v2TIMFriendInfo.getUserProfile().getUserID());
                        String pics = v2TIMFriendInfo.getUserProfile().getFaceUrl();
                        // A missing or null face URL is stored as an empty string, so the model
                        // never holds null here.
                        if (TextUtils.isEmpty(pics)) {
                            publicDataModel.setPics("");
                        } else {
                            publicDataModel.setPics(pics);
                        }

                        // Display name fallback: the friend remark, then the profile nickname,
                        // then the info's user ID. For example, an empty remark with nickname
                        // "Ann" shows "Ann", and if both are empty the user ID is shown.
                        if (TextUtils.isEmpty(v2TIMFriendInfo.getFriendRemark())) {
                            String nick_name = v2TIMFriendInfo.getUserProfile().getNickName();
                            if (TextUtils.isEmpty(nick_name)) {
                                publicDataModel.setName(v2TIMFriendInfo.getUserID());
                            } else {
                                publicDataModel.setName(nick_name);
                            }
                        } else {
                            publicDataModel.setName(v2TIMFriendInfo.getFriendRemark());
                        }

                        messageBeanList.add(publicDataModel);
                    }

                    // The refresh spinner stops only after the whole list has been built.
                    refreshLayout.finishRefresh();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(int i, String s) {
                messageBeanList.clear();
                refreshLayout.finishRefresh();
                adapter.notifyDataSetChanged();
                Toast.makeText(FriendBlackList.this, s, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
