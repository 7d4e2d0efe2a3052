package com.FenveNor.SiYuPlay.MutualModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.BaseClass.BaseFragment;
import com.FenveNor.SiYuPlay.MutualModule.CustomTUIKit.ChatPage;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;
import com.tencent.imsdk.v2.V2TIMFriendApplicationResult;
import com.tencent.imsdk.v2.V2TIMFriendInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuikit.tuicontact.classicui.pages.TUIContactFragment;

import java.util.ArrayList;
import java.util.List;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * Fragment with a horizontal strip of friends, a badge on the "more" icon for unread friend
 * requests, and a child chat page.
 */
public class ChatAndFriends extends BaseFragment {
    private RecyclerView recyclerView;
    private LocalReceiver3 localReceiver3;
    private LocalReceiver4 localReceiver4;
    private ImageView more;
    private ImageButton addFriends;
    private FriendsAdapter friendsAdapter;
    private RelativeLayout toAllFriends;
    private FragmentManager v4FragmentManager;
    private int friendCount=0;
    private Badge friendBadge;
    private List<PublicDataModel> friendList=new ArrayList<>();
    @Override
    protected int setViewId() {
        return R.layout.chat_friends;
    }

    @Override
    protected void findView(View view) {
        recyclerView=view.findViewById(R.id.photoList);
        more=view.findViewById(R.id.more);
        addFriends=view.findViewById(R.id.addFriends);
        toAllFriends=view.findViewById(R.id.toAllFriends);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // The badge count comes first from the SDK's application list and later from
        // RefreshFriendsPage broadcasts.
        friendBadge=new QBadgeView(getContext()).bindTarget(more);
        V2TIMManager.getFriendshipManager().getFriendApplicationList(new V2TIMValueCallback<V2TIMFriendApplicationResult>() {
            @Override
            public void onSuccess(V2TIMFriendApplicationResult v2TIMFriendApplicationResult) {
                friendCount=v2TIMFriendApplicationResult.getUnreadCount();
                // A count of zero or less hides the badge instead of showing 0.
                if (friendCount>0)
                    friendBadge.setBadgeNumber(friendCount).setGravityOffset(5, 5, true).setShowShadow(false);
                else
                    friendBadge.hide(true);
            }

            @Override
            public void onError(int i, String s) {

            }
        });
        // A child manager keeps the chat page inside this fragment's page_layout.
        v4FragmentManager = getChildFragmentManager();
        IntentFilter intentFilter3=new IntentFilter();
        intentFilter3.addAction("RefreshMyConversation");
        localReceiver3=new LocalReceiver3();
        // Both receivers registered here are unregistered in onDestroyView.
        SiYuPlayApplication.localBroadcastManager.registerReceiver(localReceiver3,intentFilter3);
        IntentFilter intentFilter4=new IntentFilter();
        intentFilter4.addAction("RefreshFriendsPage");
        localReceiver4=new LocalReceiver4();
        SiYuPlayApplication.localBroadcastManager.registerReceiver(localReceiver4,intentFilter4);
        // The adapter shares friendList, and getFriendsList refills that list in place.
        friendsAdapter = new FriendsAdapter(getContext(),friendList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(friendsAdapter);
        getFriendsList();
    }

    @Override
    protected void loadData() {
        selectTab();
    }

    private void getFriendsList() {
        // In standalone mode the SDK is not called at all. The strip keeps whatever list it
        // already had.
        if (SiYuPlayApplication.isStandaloneMode) {
            Toast.makeText(getActivity(), R.string.standalone_tip, Toast.LENGTH_SHORT).show();
        } else {
            V2TIMManager.getFriendshipManager().getFriendList(new V2TIMValueCallback<List<V2TIMFriendInfo>>() {
                @Override
                public void onSuccess(List<V2TIMFriendInfo> v2TIMFriendInfos) {
                    // The list is rebuilt from scratch on every successful fetch.
                    friendList.clear();
                    for (int i=0;i<v2TIMFriendInfos.size();i++) {
                        V2TIMFriendInfo friendInfo = v2TIMFriendInfos.get(i);
                        PublicDataModel friendModel = new PublicDataModel();
                        // The title uses the friend remark first, then the nickname, then the user
                        // id.
                        if (TextUtils.isEmpty(friendInfo.getFriendRemark())) {
                            String friendName = friendInfo.getUserProfile().getNickName();
                            if (TextUtils.isEmpty(friendName)) {
                                friendModel.setTitle(friendInfo.getUserID());
                            } else {
                                friendModel.setTitle(friendName);
                            }
                        } else {
                            friendModel.setTitle(friendInfo.getFriendRemark());
                        }
                        String faceUrl = friendInfo.getUserProfile().getFaceUrl();
                        // A missing face URL is stored as "" rather than null. FriendsAdapter
                        // sends any non-null value through Glide with the default_icon
                        // placeholder, not the image-id branch.
                        if (TextUtils.isEmpty(faceUrl)) {
                            friendModel.setPics("");
                        } else {
                            friendModel.setPics(faceUrl);
                        }
                        // Item clicks read this user id back.
                        friendModel.setDeviceid(friendInfo.getUserID());
                        friendList.add(friendModel);
                    }
                    friendsAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int code, String desc) {
                    Toast.makeText(getContext(),desc,Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SiYuPlayApplication.localBroadcastManager.unregisterReceiver(localReceiver4);
        SiYuPlayApplication.localBroadcastManager.unregisterReceiver(localReceiver3);
    }

    class LocalReceiver3 extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only Type 1 refreshes. A missing extra defaults to 0 and is ignored.
            int type=intent.getIntExtra("Type",0);
            if(type==1){
                getFriendsList();
                selectTab();
            }
        }
    }

    class LocalReceiver4 extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing MsgCount defaults to 0, which hides the badge.
            friendCount=intent.getIntExtra("MsgCount",0);
            if (friendCount>0)
                friendBadge.setBadgeNumber(friendCount).setGravityOffset(5, 5, true).setShowShadow(false);
            else
                friendBadge.hide(true);
        }
    }

    /**
     * Each call swaps in a fresh ChatPage. commitAllowingStateLoss lets the swap run after state
     * is saved, for example when a broadcast arrives in the background, without throwing. The swap
     * may then be lost on restore.
     */
    public void selectTab() {
        FragmentTransaction fragmentTransaction=v4FragmentManager.beginTransaction();
        ChatPage mChatPage=new ChatPage();
        fragmentTransaction.replace(R.id.page_layout,mChatPage);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void initEvents() {
        addFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SiYuPlayApplication.isStandaloneMode)
                    Toast.makeText(getActivity(),R.string.standalone_tip,Toast.LENGTH_SHORT).show();
                else{
                    Intent intent=new Intent(getContext(),AddFriends.class);
                    startActivity(intent);
                }
            }
        });
        friendsAdapter.setOnItemClickListener(new FriendsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The chosen user id is handed over through preferences under "AllFriendData", not
                // as an intent extra.
                PreferenceUtil.commitString("AllFriendData",friendList.get(position).getDeviceid());
                Intent intent=new Intent(getContext(), UserProfile.class);
                startActivity(intent);
            }
        });
        toAllFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SiYuPlayApplication.isStandaloneMode)
                    Toast.makeText(getActivity(), R.string.standalone_tip, Toast.LENGTH_SHORT).show();
                else{
                    Intent intent=new Intent(getContext(),TUIContactFragment.class);
                    startActivity(intent);
                }
            }
        });
    }
}
