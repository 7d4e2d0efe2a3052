/*
 * Builds a two-column grid of grouped buttons from a JSON description and turns taps and slider
 * releases into command strings. getBtnData reads the JSON either from the remote data held in
 * SiYuPlayApplication or from the selected device's "classic_mode" value, flattens every group
 * into a header entry followed by its button entries in deviceList, and refreshes the adapter; the
 * local broadcast receiver registered in init reruns it. initEvents wires taps and slider
 * releases: with isRemoteControl set, commands go as JSON through writeSignal to roomFriendID,
 * otherwise as a "SendClassicData" local broadcast. Within a group at most one button is selected,
 * and hiding the fragment or destroying its view sends the fixed "20,0,0" command.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.BaseClass.BaseFragment;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassicPattern extends BaseFragment {

    /**
     * Only one of the two receivers is created in init, chosen by isRemoteControl, and
     * onDestroyView unregisters the one for the current mode.
     */
    private LocalReceiver localReceiver;
    private LocalReceiver2 localReceiver2;
    private RecyclerView recyclerView;
    /**
     * Shared by reference with the adapter, so an adapter position indexes this list directly.
     */
    private List<PublicDataModel> deviceList = new ArrayList<>();
    private ClassicAdapter adapter;
    /**
     * Reused for every remote message and cleared before each fill, so no key from an earlier
     * message is carried over.
     */
    HashMap<String, String> jsonMap = new HashMap<>();

    @Override
    protected int setViewId() {
        return R.layout.classic_pattern;
    }

    @Override
    protected void findView(View view) {
        recyclerView = view.findViewById(R.id.device_list);
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Logs an analytics event named after this screen each time the view is set up.
        MobclickAgent.onEvent(requireContext(), "ClassicPattern");
        // 创建Adapter并设置数据
        adapter = new ClassicAdapter(requireContext(), deviceList);
        final GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 2,GridLayoutManager.VERTICAL,false);
        // Headers span both columns and buttons one; for [header, b, b, b] the header fills row
        // one, two buttons fill row two, and the last button sits alone on row three.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 根据不同 ViewType 设置不同的跨度
                return adapter.getItemViewType(position) == ClassicAdapter.GROUP_ITEM_TYPE ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Filled after the adapter is attached so that its notifyDataSetChanged reaches the grid.
        getBtnData();

        IntentFilter intentFilter=new IntentFilter();
        // The mode decides which action is listened for; the remote receiver additionally filters
        // on the CallType extra.
        if(SiYuPlayApplication.isRemoteControl){
            //远程控制
            intentFilter.addAction("CallPageControl");
            localReceiver=new LocalReceiver();
            SiYuPlayApplication.localBroadcastManager.registerReceiver(localReceiver,intentFilter);
        }else{
            intentFilter.addAction("UpdateBtnData");
            localReceiver2=new LocalReceiver2();
            SiYuPlayApplication.localBroadcastManager.registerReceiver(localReceiver2,intentFilter);
        }
    }

    private void getBtnData() {
        try {
            JSONArray array = null;
            // The remote data must parse as an object holding a "group_list" array; an empty or
            // malformed string ends in the exception handler.
            if(SiYuPlayApplication.isRemoteControl){
                String data = SiYuPlayApplication.remoteClassicData;
                JSONObject jsonObject2 = new JSONObject(data);
                array = jsonObject2.getJSONArray("group_list");
            }else{
                String data;
                // With no selected device the list and the grid are left exactly as they were.
                if(SiYuPlayApplication.nowSelectDevice == null){
                    return;
                }
                data = SiYuPlayApplication.nowSelectDevice.getDeviceJson().getString("classic_mode");
                JSONObject jsonObject2 = new JSONObject(data);
                array = jsonObject2.getJSONArray("group_list");
            }
            // Rebuilding from scratch drops every selection, since each new button entry starts
            // unselected.
            deviceList.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                PublicDataModel dataModel = new PublicDataModel();
                // Headers use "zh_group_name" only when nowLanguage equals "Chinese", and
                // "group_name" otherwise.
                if(SiYuPlayApplication.nowLanguage.equals("Chinese")) {
                    dataModel.setGroupName(jsonObject.getString("zh_group_name"));
                }else{
                    dataModel.setGroupName(jsonObject.getString("group_name"));
                }
                // The group's "switch" value is copied into each of its buttons; the tap handler
                // lets a selected button be switched off only when it is 1.
                int switchValue = jsonObject.getInt("switch");
                dataModel.setGroup(true);
                // Header and buttons share the group index i, which the tap handler uses to clear
                // the other selections in the same group.
                dataModel.setGroupIndex(i);
                deviceList.add(dataModel);
                JSONArray array2 = jsonObject.getJSONArray("button_list");
                for (int j = 0; j < array2.length(); j++) {
                    JSONObject jsonObject2 = array2.getJSONObject(j);
                    PublicDataModel dataModel2 = new PublicDataModel();
                    dataModel2.setGroup(false);
                    dataModel2.setGroupIndex(i);
                    // Each button starts from its group's "strength" value, so all buttons of one
                    // group begin with the same slider position.
                    dataModel2.setSliderValue(jsonObject.getInt("strength"));
                    dataModel2.setOpenOrder(jsonObject2.getString("on_signal"));
                    dataModel2.setCloseOrder(jsonObject2.getString("shut_signal"));
                    dataModel2.setPics(jsonObject2.getString("cancel_picture"));
                    dataModel2.setPicsSelect(jsonObject2.getString("select_picture"));
                    dataModel2.setName(jsonObject2.getString("appellation"));
                    dataModel2.setBtnIndex(jsonObject2.getInt("btnIndex"));
                    dataModel2.setIntensityRegulationState(jsonObject2.getInt("intensity_regulation_state"));
                    dataModel2.setIsCanAloneClick(switchValue);
                    dataModel2.setSelect(false);
                    deviceList.add(dataModel2);
                }
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            // Any missing key or bad JSON becomes an unchecked exception, by which point the list
            // may already be cleared and partly refilled.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void initEvents() {
        // A slider release sends the button's on-signal and the new value joined by a comma, so an
        // on-signal "X" dragged to 40 sends "X,40".
        adapter.setOnItemSliderListener(new ClassicAdapter.OnItemSliderListener() {
            @Override
            public void onItemSlider(int position,int sliderValue) {
                PublicDataModel dataModel = deviceList.get(position);
                if (SiYuPlayApplication.isRemoteControl) {
                    // 让设备执行相关命令
                    jsonMap.clear();
                    jsonMap.put("userid", PreferenceUtil.getString("userid", ""));
                    jsonMap.put("data", dataModel.getOpenOrder()+","+sliderValue);
                    jsonMap.put("mode", "SendClassicData");
                    SiYuPlayApplication.writeSignal(new Gson().toJson(jsonMap), SiYuPlayApplication.roomFriendID);
                } else {
                    Intent intent = new Intent("SendClassicData");
                    intent.putExtra("DeviceBluData", dataModel.getOpenOrder()+","+sliderValue);
                    SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                }
            }
        });

        adapter.setOnItemClickListener(new ClassicAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                PublicDataModel dataModel = deviceList.get(position);
                // Tapping a selected button switches it off only when its group allows single
                // switching; otherwise the tap does nothing.
                if(dataModel.isSelect()){
                    if(dataModel.getIsCanAloneClick() == 1){
                        dataModel.setSelect(false);
                        adapter.notifyItemChanged(position);
                        //说明可以单独点击 那么可以单独关闭
                        if (SiYuPlayApplication.isRemoteControl) {
                            // 让设备执行相关命令
                            jsonMap.clear();
                            jsonMap.put("userid", PreferenceUtil.getString("userid", ""));
                            // Switching off sends the close signal with strength 0, for example
                            // "Y,0".
                            jsonMap.put("data", dataModel.getCloseOrder()+","+0);
                            jsonMap.put("mode", "SendClassicData");
                            SiYuPlayApplication.writeSignal(new Gson().toJson(jsonMap), SiYuPlayApplication.roomFriendID);
                        } else {
                            Intent intent = new Intent("SendClassicData");
                            intent.putExtra("DeviceBluData", dataModel.getCloseOrder()+","+0);
                            SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                }else{
                    // Every entry of the tapped button's group is deselected, the header included,
                    // before the tapped button is selected; a full refresh follows because several
                    // cells may change.
                    for(int i = 0;i<deviceList.size();i++){
                        PublicDataModel dataModel1 = deviceList.get(i);
                        if(dataModel1.getGroupIndex() == dataModel.getGroupIndex()){
                            dataModel1.setSelect(false);
                        }
                    }
                    dataModel.setSelect(true);

                    adapter.notifyDataSetChanged();

                    if(SiYuPlayApplication.isRemoteControl){
                        //远程控制
                        jsonMap.clear();
                        jsonMap.put("userid", PreferenceUtil.getString("userid",""));
                        // The stored slider value is sent, so the strength of the last drag is
                        // reused when the button is turned on again.
                        jsonMap.put("data", dataModel.getOpenOrder()+","+dataModel.getSliderValue());
                        jsonMap.put("mode", "SendClassicData");
                        SiYuPlayApplication.writeSignal(new Gson().toJson(jsonMap),SiYuPlayApplication.roomFriendID);
                    }else{
                        Intent intent = new Intent("SendClassicData");
                        intent.putExtra("DeviceBluData",dataModel.getOpenOrder()+","+dataModel.getSliderValue());
                        SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                    }
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Calls made while the fragment is not added to an activity are ignored.
        if(!isAdded())
            return;
        if(!isVisibleToUser){
            // On hiding, the fixed command is sent in the current mode and every selection is
            // cleared, so the grid shows nothing selected when it returns.
            if(SiYuPlayApplication.isRemoteControl){
                //远程控制
                jsonMap.clear();
                jsonMap.put("userid", PreferenceUtil.getString("userid",""));
                jsonMap.put("data", "20,0,0");
                jsonMap.put("mode", "SendClassicData");
                SiYuPlayApplication.writeSignal(new Gson().toJson(jsonMap),SiYuPlayApplication.roomFriendID);
            }else{
                Intent intent = new Intent("SendClassicData");
                intent.putExtra("DeviceBluData","20,0,0");
                SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
            }
            for(int i = 0 ; i < deviceList.size();i++){
                PublicDataModel dataModel = deviceList.get(i);
                dataModel.setSelect(false);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The same fixed command is sent when the view goes away, then the receiver registered in
        // init for this mode is unregistered.
        if(SiYuPlayApplication.isRemoteControl){
            //远程控制
            jsonMap.clear();
            jsonMap.put("userid", PreferenceUtil.getString("userid",""));
            jsonMap.put("data", "20,0,0");
            jsonMap.put("mode", "SendClassicData");
            SiYuPlayApplication.writeSignal(new Gson().toJson(jsonMap),SiYuPlayApplication.roomFriendID);
            SiYuPlayApplication.localBroadcastManager.unregisterReceiver(localReceiver);
        }else{
            Intent intent = new Intent("SendClassicData");
            intent.putExtra("DeviceBluData","20,0,0");
            SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
            SiYuPlayApplication.localBroadcastManager.unregisterReceiver(localReceiver2);
        }
    }

    class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Only CallType 5 triggers a rebuild; a broadcast without that extra reads as 0 and is
            // ignored.
            if(intent.getIntExtra("CallType",0) == 5){
                //更新按钮数据
                getBtnData();
            }
        }
    }

    class LocalReceiver2 extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Every "UpdateBtnData" broadcast rebuilds the grid from the selected device's JSON.
            getBtnData();
        }
    }
}
