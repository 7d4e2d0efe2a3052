// Stand-in for TUIKit's contact list (com.tencent.qcloud.tuikit.tuicontact), written for this project
// from its callers: the app starts it with startActivity, so it is an Activity. It lists the IM friends
// (remark, else nickname, else user ID) from V2TIMManager.getFriendshipManager().getFriendList, one
// TextView row each, in a ListView built in code.
package com.tencent.qcloud.tuikit.tuicontact.classicui.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.tencent.imsdk.v2.V2TIMFriendInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.util.ArrayList;
import java.util.List;

public class TUIContactFragment extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        List<String> names = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        setContentView(listView);

        V2TIMManager.getFriendshipManager().getFriendList(new V2TIMValueCallback<List<V2TIMFriendInfo>>() {
            @Override
            public void onSuccess(List<V2TIMFriendInfo> friends) {
                names.clear();
                for (V2TIMFriendInfo friend : friends) {
                    String name = friend.getFriendRemark();
                    if (TextUtils.isEmpty(name) && friend.getUserProfile() != null) {
                        name = friend.getUserProfile().getNickName();
                    }
                    names.add(TextUtils.isEmpty(name) ? friend.getUserID() : name);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int code, String desc) {
                Toast.makeText(TUIContactFragment.this, desc, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
