/*
 * Shows and edits one friend's profile, where the friend's ID comes from the "AllFriendData"
 * preference and is wrapped in a one-element list passed to every friendship call. init loads the
 * friend's info through the Tencent IM SDK, fills the header, name, gender and remark views, then
 * reads the block list to set the block switch before attaching its listener. The tap handlers
 * then open a chat, edit the remark, delete the friend, report them or start remote control, using
 * the loaded info or the ID list. When a block, unblock or remark change fails on the server, the
 * local state is put back and the error text shown as a toast.
 */
package com.FenveNor.SiYuPlay.MutualModule;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.FenveNor.SiYuPlay.BaseClass.BaseActivity;
import com.FenveNor.SiYuPlay.CustomDialog.EditDialog;
import com.FenveNor.SiYuPlay.CustomDialog.MyDialog;
import com.FenveNor.SiYuPlay.MineModule.ReportUser;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;
import com.bumptech.glide.Glide;
import com.sevenheaven.iosswitch.ShSwitchView;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMFriendInfo;
import com.tencent.imsdk.v2.V2TIMFriendInfoResult;
import com.tencent.imsdk.v2.V2TIMFriendOperationResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuikit.tuichat.classicui.page.TUIC2CChatActivity;

import java.util.ArrayList;
import java.util.List;

public class UserProfile extends BaseActivity {
    private MyDialog myDialog;
    /**
     * Set by the getFriendsInfo callback; remarkNameTap changes its remark in place before sending
     * it to the server.
     */
    private V2TIMFriendInfo friendData;
    private ShSwitchView addBlackSwitch;
    private TextView remarkName, userID, nickName;
    private ImageView headerIcon, sexIcon;
    /**
     * Holds exactly one ID, read from preferences in init; report and remote control take it with
     * get(0).
     */
    private ArrayList<String> friendIDList;

    @Override
    protected int setViewId() {
        return R.layout.user_profile;
    }

    @Override
    protected void findView() {
        headerIcon = findViewById(R.id.headerIcon);
        sexIcon = findViewById(R.id.sexIcon);
        addBlackSwitch = findViewById(R.id.addBlackSwitch);
        remarkName = findViewById(R.id.remarkName);
        userID = findViewById(R.id.userID);
        nickName = findViewById(R.id.nickName);
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Tinted for this screen and set back to white in onDestroy.
        getWindow().setStatusBarColor(getResources().getColor(R.color.BgColor5));
        friendIDList = new ArrayList<>();
        friendIDList.add(PreferenceUtil.getString("AllFriendData", ""));
        V2TIMManager.getFriendshipManager().getFriendsInfo(friendIDList, new V2TIMValueCallback<List<V2TIMFriendInfoResult>>() {
            @Override
            public void onSuccess(List<V2TIMFriendInfoResult> v2TIMFriendInfoResults) {
                // Only the first result is used, which matches the single ID requested. friendData
                // stays null until this callback runs; chat and remark wait for it.
                friendData = v2TIMFriendInfoResults.get(0).getFriendInfo();
                V2TIMUserFullInfo userFullInfo = friendData.getUserProfile();
                String strUri = userFullInfo.getFaceUrl();
                // With no face URL the image view keeps its layout image; otherwise the default
                // icon shows while Glide loads.
                if (!TextUtils.isEmpty(strUri))
                    Glide.with(UserProfile.this).load(strUri).placeholder(R.mipmap.default_icon).into(headerIcon);
                String strName = userFullInfo.getNickName();
                // Falls back to the user ID when no nickname is set, the same order sendBtnTap
                // uses for the chat title.
                if (TextUtils.isEmpty(strName))
                    nickName.setText(userFullInfo.getUserID());
                else nickName.setText(strName);
                int sex = userFullInfo.getGender();
                // Only gender values 0, 1 and 2 change the icon; any other value leaves the
                // layout's icon in place.
                switch (sex) {
                    case 0:
                        sexIcon.setImageResource(R.mipmap.user_sex6);
                        break;
                    case 1:
                        sexIcon.setImageResource(R.mipmap.user_sex4);
                        break;
                    case 2:
                        sexIcon.setImageResource(R.mipmap.user_sex5);
                        break;
                }
                userID.setText(getResources().getString(R.string.play_id) + userFullInfo.getUserID());
                if (!TextUtils.isEmpty(friendData.getFriendRemark()))
                    remarkName.setText(friendData.getFriendRemark());
                // Requested only after the profile arrives, because the match below compares
                // against friendData's user ID.
                V2TIMManager.getFriendshipManager().getBlackList(new V2TIMValueCallback<List<V2TIMFriendInfo>>() {
                    @Override
                    public void onSuccess(List<V2TIMFriendInfo> v2TIMFriendInfos) {
                        // Scans the whole list and stops at the first matching user ID; the switch
                        // is set before its listener exists, so this initial setOn cannot open the
                        // block dialog.
                        for (int i = 0; i < v2TIMFriendInfos.size(); i++) {
                            if (v2TIMFriendInfos.get(i).getUserID().equals(friendData.getUserID())) {
                                addBlackSwitch.setOn(true);
                                break;
                            }
                        }
                        addBlackSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
                            @Override
                            public void onSwitchStateChange(boolean on) {
                                // Turning the switch on asks for confirmation first; turning it
                                // off unblocks at once.
                                if (on) {
                                    myDialog = new MyDialog(UserProfile.this, R.style.MyDialog);
                                    myDialog.setTitle(getString(R.string.user_profile_tip6));
                                    myDialog.setYesOnclickListener(getString(R.string.confirm), new MyDialog.onYesOnclickListener() {
                                        @Override
                                        public void onYesOnclick() {
                                            V2TIMManager.getFriendshipManager().addToBlackList(friendIDList, new V2TIMValueCallback<List<V2TIMFriendOperationResult>>() {
                                                @Override
                                                public void onSuccess(List<V2TIMFriendOperationResult> list) {
                                                    // Once the block succeeds, the one-to-one
                                                    // conversation with ID "c2c_" plus the user ID is
                                                    // removed too; success needs no further action.
                                                    V2TIMManager.getConversationManager().deleteConversation("c2c_" + friendData.getUserID(), new V2TIMCallback() {
                                                        @Override
                                                        public void onSuccess() {

                                                        }

                                                        @Override
                                                        public void onError(int code, String desc) {
                                                            Toast.makeText(UserProfile.this, desc, Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onError(int code, String desc) {
                                                    // Puts the switch back off so it matches the server
                                                    // after a failed block.
                                                    addBlackSwitch.setOn(false);
                                                    Toast.makeText(UserProfile.this, desc, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            // Dismissed as soon as the request is sent; the result
                                            // comes later through the callbacks above.
                                            myDialog.dismiss();
                                        }
                                    });
                                    myDialog.setNoOnclickListener(getString(R.string.cancel_btn), new MyDialog.onNoOnclickListener() {
                                        @Override
                                        public void onNoClick() {
                                            myDialog.dismiss();
                                            // Cancelling undoes the user's toggle, since nothing
                                            // was sent.
                                            addBlackSwitch.setOn(false);
                                        }
                                    });
                                    myDialog.show();
                                } else {
                                    V2TIMManager.getFriendshipManager().deleteFromBlackList(friendIDList, new V2TIMValueCallback<List<V2TIMFriendOperationResult>>() {
                                        @Override
                                        public void onSuccess(List<V2TIMFriendOperationResult> v2TIMFriendOperationResults) {

                                        }

                                        @Override
                                        public void onError(int code, String desc) {
                                            // Puts the switch back on so it still shows the user
                                            // as blocked after a failed unblock.
                                            addBlackSwitch.setOn(true);
                                            Toast.makeText(UserProfile.this, desc, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String desc) {
                        Toast.makeText(UserProfile.this, desc, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(int code, String desc) {
                Toast.makeText(UserProfile.this, desc, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void initEvents() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().setStatusBarColor(getResources().getColor(R.color.white));
    }

    public void sendBtnTap(View btn) {
        if (friendData == null) return;
        Intent intent = new Intent(this, TUIC2CChatActivity.class);
        // The chat screen is given the type, the peer's user ID as chatId, and a display name
        // chosen below.
        intent.putExtra("chatType", V2TIMConversation.V2TIM_C2C);//c2c
        intent.putExtra("chatId", friendData.getUserID());

        // Title order is remark, then nickname, then user ID; for example, a friend with no remark
        // and no nickname gets their user ID as the title.
        if (TextUtils.isEmpty(friendData.getFriendRemark())) {
            String name = friendData.getUserProfile().getNickName();
            if (TextUtils.isEmpty(name)) {
                intent.putExtra("chatName", friendData.getUserID());
            } else {
                intent.putExtra("chatName", name);
            }
        } else {
            intent.putExtra("chatName", friendData.getFriendRemark());
        }
        // Adds FLAG_ACTIVITY_NEW_TASK to the launch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Asks for confirmation, then removes the friendship in both directions, then deletes the
     * conversation; the page closes only after both calls succeed, and either failure shows the
     * error and stays open.
     */
    public void deleteBtnTap(View btn) {
        myDialog = new MyDialog(this, R.style.MyDialog);
        myDialog.setTitle(getString(R.string.user_profile_tip7));
        myDialog.setYesOnclickListener(getString(R.string.confirm), new MyDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                V2TIMManager.getFriendshipManager().deleteFromFriendList(friendIDList, V2TIMFriendInfo.V2TIM_FRIEND_TYPE_BOTH, new V2TIMValueCallback<List<V2TIMFriendOperationResult>>() {
                    @Override
                    public void onSuccess(List<V2TIMFriendOperationResult> v2TIMFriendOperationResults) {
                        V2TIMManager.getConversationManager().deleteConversation("c2c_" + friendData.getUserID(), new V2TIMCallback() {
                            @Override
                            public void onSuccess() {
                                finish();
                            }

                            @Override
                            public void onError(int code, String desc) {
                                Toast.makeText(UserProfile.this, desc, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String desc) {
                        Toast.makeText(UserProfile.this, desc, Toast.LENGTH_SHORT).show();
                    }
                });
                // Closed right after the request is sent, without waiting for its result.
                myDialog.dismiss();
            }
        });
        myDialog.setNoOnclickListener(getString(R.string.cancel_btn), new MyDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }

    public void remarkNameTap(View btn) {
        if (friendData == null) return;
        EditDialog editDialog = new EditDialog(this);
        editDialog.mTitleTv.setText(R.string.user_profile_tip8);
        editDialog.mMsgEt.setHint(R.string.user_profile_tip9);
        // Limits input to 12 characters while typing.
        InputFilter[] etFilters = {new InputFilter.LengthFilter(12)};
        editDialog.mMsgEt.setFilters(etFilters);
        editDialog.show();
        editDialog.setOnPosNegClickListener(new EditDialog.OnPosNegClickListener() {
            @Override
            public void posClickListener(String msgString) {
                // An empty remark is rejected with a toast and nothing is sent.
                if (TextUtils.isEmpty(msgString)) {
                    Toast.makeText(UserProfile.this, R.string.user_profile_tip10, Toast.LENGTH_SHORT).show();
                } else {
                    // The remark is written into friendData before the server call; a failure puts
                    // the old one back, matching the label.
                    final String oldRemark = friendData.getFriendRemark();
                    friendData.setFriendRemark(msgString);
                    V2TIMManager.getFriendshipManager().setFriendInfo(friendData, new V2TIMCallback() {
                        @Override
                        public void onSuccess() {
                            // The label changes only after the server accepts the remark, then a
                            // local broadcast with action "RefreshMyConversation" and Type 1 goes
                            // to any receivers registered for it.
                            remarkName.setText(msgString);
                            Intent broadIntent = new Intent("RefreshMyConversation");
                            broadIntent.putExtra("Type", 1);
                            SiYuPlayApplication.localBroadcastManager.sendBroadcast(broadIntent);
                        }

                        @Override
                        public void onError(int code, String desc) {
                            friendData.setFriendRemark(oldRemark);
                            Toast.makeText(UserProfile.this, desc, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void negClickListener(String s) {

            }
        });
    }

    public void reportTap(View btn) {
        Intent intent = new Intent(UserProfile.this, ReportUser.class);
        // Passes the same ID that init requested, not a value from the loaded profile.
        intent.putExtra("friend_id", friendIDList.get(0));
        startActivity(intent);
    }

    // Remote-controls this friend: QuickControl shows the classic buttons of the product selected on this phone.
    public void remoteControlTap(View btn) {
        // Needs a product already selected in the app; otherwise a toast is shown and nothing
        // starts.
        if (SiYuPlayApplication.nowSelectDevice == null) {
            Toast.makeText(this, R.string.device_empty_tip, Toast.LENGTH_SHORT).show();
            return;
        }
        // Both globals are written before QuickControl starts, setting which friend is controlled
        // and the selected product's "classic_mode" value from its device JSON.
        SiYuPlayApplication.roomFriendID = friendIDList.get(0);
        SiYuPlayApplication.remoteClassicData = SiYuPlayApplication.nowSelectDevice.getDeviceJson().optString("classic_mode");
        startActivity(new Intent(this, QuickControl.class));
    }
}
