/*
 * Shows the user's bound devices in a horizontal pager with one device per page, and below it a
 * two-column grid of function buttons built from the selected device's `product_function` flags.
 * The device list comes from a server request, or is a single fixed "Standalone" row when
 * `SiYuPlayApplication.isStandaloneMode` is set. Changing the page, or refreshing the list, calls
 * `refreshModel`, which rebuilds the buttons and then goes through `comeInDevice` and
 * `toAllFunctions`. Rows marked "2.4g" become the current device at once. Other rows start a
 * Bluetooth LE scan, connect, and subscribe to pressure notifications. Local broadcasts from other
 * pages carry vibration values; the receivers forward them as an LE write or as a short
 * advertising burst. Most connection state lives in static fields of `SiYuPlayApplication`, which
 * this class and the function pages share.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.BaseClass.BaseFragment;
import com.FenveNor.SiYuPlay.CustomDialog.EditDialog;
import com.FenveNor.SiYuPlay.CustomDialog.MyDialog;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.BeaconManager;
import com.FenveNor.SiYuPlay.ToolView.DialogUtil;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.gcssloop.widget.PagerConfig;
import com.gcssloop.widget.PagerGridLayoutManager;
import com.gcssloop.widget.PagerGridSnapHelper;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Fragment for the play tab. It registers five receivers in `init` and removes them in
 * `onDestroyView`, so those two methods must stay paired.
 */
public class PlayPage_SiYuPlay extends BaseFragment implements EasyPermissions.PermissionCallbacks{

    /**
     * `recyclerView` is the one-device-per-page pager; `deviceModelList` is the grid of function
     * buttons under it.
     */
    private RecyclerView recyclerView,deviceModelList;
    private ImageButton add_device;
    /**
     * Shared by reference with `PlayAdapter`, so the pager only changes after this list is mutated
     * and `notifyDataSetChanged` is called. `nowItemPosition` is an index into it.
     */
    private List<PublicDataModel> deviceList = new ArrayList<>();
    private MyDialog myDialog;
    /**
     * Holds only the camera permission, needed before the code-scanning page is opened.
     */
    private String[] perms;
    private PagerGridLayoutManager layoutManager;
    private ImageView left_arrow,right_arrow;
    /**
     * Set to true on every page change, list reload and Bluetooth-on event. When true, a finished
     * connection updates `nowSelectDevice` without sending the "RefreshDeviceState" 1 broadcast.
     * Only `LocalReceiver6` and the reconnect dialog set it to false, so only those paths announce
     * the connection.
     */
    private Boolean isComeInFunc = true;//标记是否是从功能页面返回
    /**
     * Equals the page index, because the pager layout shows one row and one column per page.
     */
    private int nowItemPosition = 0;//当前选中的位置
    /**
     * The scanned device whose name matched the current row. `startScan` resets it to null, and
     * the scan timeout uses null to detect "not found".
     */
    private BleDevice connectBleDevice;
    /**
     * Points to the most recent HUD only, because each `showProgress` call replaces it. Callbacks
     * dismiss whichever HUD is current.
     */
    private KProgressHUD kProgressHUD;
    /**
     * Three-second scan timeout. A matching device cancels it early.
     */
    private Timer scanTimer;//本地蓝牙扫描定时器
    private PlayAdapter adapter;
    private Vibrator mVibrator;
    private List<PublicDataModel> deviceModelArr;
    private DeviceModelAdapter modelAdapter;//底部功能按钮的Adapter
    private LocalReceiver localReceiver;
    private LocalReceiver2 localReceiver2;
    private LocalReceiver3 localReceiver3;
    private LocalReceiver6 localReceiver6;
    private BroadcastReceiver broadcastReceiver;
    /**
     * These two timers build the advertising burst in the vibration receivers:
     * `bluetoothDelayedTimer` waits 100 ms before advertising starts, and `bluetoothRadioTimer`
     * stops it 1000 ms later.
     */
    private Timer bluetoothRadioTimer;
    private Timer bluetoothDelayedTimer;
    /**
     * Shown when the server returns no bound devices or the last device is removed.
     */
    private LinearLayout emptyTip;

    @Override
    protected int setViewId() {
        // Layout inflated by `BaseFragment` for this page.
        return R.layout.play_page;
    }

    @Override
    protected void findView(View rootView) {
        // Called by the base class before `init`, so every view used later is bound here.
        recyclerView = rootView.findViewById(R.id.device_list);
        deviceModelList = rootView.findViewById(R.id.model_list);
        add_device = rootView.findViewById(R.id.add_device);
        left_arrow = rootView.findViewById(R.id.left_arrow);
        right_arrow = rootView.findViewById(R.id.right_arrow);
        emptyTip = rootView.findViewById(R.id.emptyTip);
    }

    @Override
    protected void init(Bundle savedInstanceState) {

        // Clears the shared remote-control flag each time this page is set up.
        SiYuPlayApplication.isRemoteControl = false;

        perms = new String[]{Manifest.permission.CAMERA};
        // One row by one column, so each page holds exactly one device and the page index from
        // `onPageSelect` can be used directly as a list position.
        layoutManager = new PagerGridLayoutManager(1,1, PagerGridLayoutManager.HORIZONTAL);
        layoutManager.setAllowContinuousScroll(false);
        recyclerView.setLayoutManager(layoutManager);
        PagerConfig.setMillisecondsPreInch(150);
        // Snaps a fling to whole pages, so the pager never rests between two devices.
        PagerGridSnapHelper pageSnapHelper = new PagerGridSnapHelper();
        pageSnapHelper.attachToRecyclerView(recyclerView);
        // The adapter and `deviceList` are the same list object; later code changes the list and
        // then notifies the adapter.
        adapter = new PlayAdapter(requireContext(), deviceList);
        recyclerView.setAdapter(adapter);

        // Filled only by `refreshModel`; it stays empty until a device is entered.
        deviceModelArr = new ArrayList<>();
        modelAdapter = new DeviceModelAdapter(requireContext(),deviceModelArr);
        GridLayoutManager modelLayoutManager = new GridLayoutManager(requireContext(),2,GridLayoutManager.VERTICAL,false);
        // Items of type `GROUP_ITEM_TYPE` span both columns; every other item takes one of the two
        // columns.
        modelLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                //根据Adapter的不同类型来设置Adapter当前item的占用的空间
                return (modelAdapter.getItemViewType(position) == DeviceModelAdapter.GROUP_ITEM_TYPE) ? modelLayoutManager.getSpanCount() : 1;
            }
        });
        deviceModelList.setLayoutManager(modelLayoutManager);
        deviceModelList.setAdapter(modelAdapter);


        //检查蓝牙是否开启
        if (BleManager.getInstance().isBlueEnable()){
            // This only ever sets the flag to true. When Bluetooth is off at start-up, the value
            // already held by the application class is kept.
            SiYuPlayApplication.isOpenBluetooth = true;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Follows the system Bluetooth adapter state so the page can react when the user turns the
        // radio on or off.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // The default of 0 matches none of the handled states, so an intent
                        // without the extra is ignored.
                        int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        switch (blueState) {
                            case BluetoothAdapter.STATE_TURNING_ON:
                                break;
                            case BluetoothAdapter.STATE_ON:
                                Log.e("onReceive", "---------蓝牙已经打开");
                                // Turning Bluetooth on re-enters the current device. For a device
                                // that is not a "2.4g" row, this starts a new scan.
                                SiYuPlayApplication.isOpenBluetooth = true;
                                isComeInFunc = true;
                                refreshModel(nowItemPosition);
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                break;
                            case BluetoothAdapter.STATE_OFF:
                                Log.e("onReceive", "---------蓝牙已经关闭");
                                // Only `STATE_OFF` clears the flag; the "turning" states are
                                // ignored.
                                SiYuPlayApplication.isOpenBluetooth = false;
                                break;
                        }
                        break;
                }
            }
        };
        // Kept in a field so onDestroyView can unregister it.
        requireContext().registerReceiver(broadcastReceiver ,intentFilter );

        //注册本地广播监听
        IntentFilter intentFilter1 = new IntentFilter();
        // "SendClassicData" carries a comma-separated three-value vibration pattern and is handled
        // by `LocalReceiver`.
        intentFilter1.addAction("SendClassicData");
        localReceiver = new LocalReceiver();
        SiYuPlayApplication.localBroadcastManager.registerReceiver(localReceiver, intentFilter1);

        IntentFilter intentFilter2 = new IntentFilter();
        // "SendCustomizeData" carries one integer motor value and is handled by `LocalReceiver2`.
        intentFilter2.addAction("SendCustomizeData");
        localReceiver2 = new LocalReceiver2();
        SiYuPlayApplication.localBroadcastManager.registerReceiver(localReceiver2, intentFilter2);

        IntentFilter intentFilter3 = new IntentFilter();
        // "RefreshPlayPage" with `WhichType` 1 reloads the device list after a device was added
        // elsewhere.
        intentFilter3.addAction("RefreshPlayPage");
        localReceiver3 = new LocalReceiver3();
        SiYuPlayApplication.localBroadcastManager.registerReceiver(localReceiver3, intentFilter3);

        IntentFilter intentFilter6 = new IntentFilter();
        // "ComeInDevice" asks the page to enter the device at a given position; handled by
        // `LocalReceiver6`.
        intentFilter6.addAction("ComeInDevice");
        localReceiver6 = new LocalReceiver6();
        SiYuPlayApplication.localBroadcastManager.registerReceiver(localReceiver6, intentFilter6);


        // Used for the 50 ms haptic pulse when a device starts vibrating or a device code is
        // submitted.
        mVibrator = (Vibrator) requireActivity().getApplication().getSystemService(Context.VIBRATOR_SERVICE);

        // In server mode the pager is filled from the network. In standalone mode a single local
        // row is used and no request is made.
        if (!SiYuPlayApplication.isStandaloneMode){
            getDeviceList();//获取终端列表
        }else {
            // Standalone mode has no server binding, so the add button is hidden.
            add_device.setVisibility(View.GONE);

            // The advertising flag makes this row take the advertising path, so no LE scan is
            // started for it. It has no device JSON and no Bluetooth name.
            PublicDataModel model = new PublicDataModel();
            model.setGroup(false);
            model.setSelect(false);
            model.setName("Standalone");
            model.setPics("");
            model.setBluName("");
            model.setDeviceid("");
            model.setAdvertisingBlu(true);
            deviceList.add(model);
            adapter.notifyDataSetChanged();
            isComeInFunc = true;
            nowItemPosition = 0;
            // In standalone mode `refreshModel` only builds the two fixed buttons ("shake" and
            // "sound_control_mode").
            refreshModel(nowItemPosition);
        }
    }

    //添加终端
    private void addDeviceCode(String code){
        // Binds a device code to the user's account. The code is posted as `product_code`, with
        // the user token and language in headers.
        OkHttpClient okHttpClient = new OkHttpClient();
        FormBody.Builder formBody = new FormBody.Builder()
                .add("product_code", code);
        RequestBody rBody = formBody.build();
        Request request = new Request.Builder().url("https://api.toyhub.example:4403/users/addcode/")
                .addHeader("token",SiYuPlayApplication.tokenUser)
                .addHeader("language",SiYuPlayApplication.nowLanguage)
                .post(rBody)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The response may arrive after the fragment has detached. A null activity means
                // the result is dropped instead of touching views.
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(requireActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp callback thread before hopping to the UI thread,
                // because a response body can only be read once.
                final String ret = response.body().string();
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(ret);
                            int code = jsonObject.getInt("code");
                            String msg = jsonObject.getString("errmsg");
                            // The server's `errmsg` is shown in both branches. A 200 also reloads
                            // the list and sends "ServiceDataList" with `WhichType` 1.
                            if (code == 200){
                                Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show();
                                getDeviceList();//获取终端列表

                                Intent intent = new Intent("ServiceDataList");
                                intent.putExtra("WhichType",1);
                                SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                            }else {
                                Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    //获取终端列表
    private void getDeviceList(){
        // The HUD is dismissed on network failure, on a non-200 code and in both success branches,
        // always on the UI thread.
        showProgress(getString(R.string.uploadFeedbackNow));

        OkHttpClient okHttpClient = new OkHttpClient();
        FormBody.Builder formBody = new FormBody.Builder();
        RequestBody rBody = formBody.build();
        // Empty form body; the server identifies the user from the `token` header.
        Request request = new Request.Builder().url("https://api.toyhub.example:4403/users/bindingcodelist/")
                .addHeader("token",SiYuPlayApplication.tokenUser)
                .addHeader("language",SiYuPlayApplication.nowLanguage)
                .post(rBody)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (kProgressHUD != null){
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(requireActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // This parsing runs on OkHttp's callback thread. The rows are built here and
                    // swapped into deviceList inside runOnUiThread below, with the views.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    final FragmentActivity activity = getActivity();
                    if (activity == null) return;
                    // `getInt` and `getString` throw when a key is missing. The `catch` below then
                    // only logs, so the list, views and HUD stay unchanged.
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("errmsg");
                    if (code == 200){
                        final List<PublicDataModel> rows = new ArrayList<>();
                        // Each entry must have every key read below, because `getString` throws on
                        // a missing key and aborts the whole list, not just that entry.
                        JSONArray jsonArray  = jsonObject.getJSONArray("product_codelist");
                        for (int i=0;i<jsonArray.length();i++){
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            PublicDataModel model = new PublicDataModel();
                            model.setGroup(false);
                            model.setSelect(false);//默认不震动收缩
                            // The full entry JSON is kept because `refreshModel` later reads its
                            // `product_function` object to choose buttons.
                            model.setDeviceJson(jsonObject1);
                            model.setSex(jsonObject1.getString("gender"));
                            model.setAdUrl(jsonObject1.getString("advertisement_url"));
                            model.setDistributor(jsonObject1.getString("distributor"));
                            model.setName(jsonObject1.getString("product_name"));
                            model.setPics(jsonObject1.getString("image_url"));
                            model.setBluName(jsonObject1.getString("bluetooth_name"));
                            model.setDeviceid(jsonObject1.getString("product_code"));
                            // Only the exact string "2.4g" marks a row for the advertising path.
                            // Any other value leaves the flag unset, which sends that device
                            // through the LE scan.
                            if (jsonObject1.getString("communication_method").equals("2.4g")){
                                model.setAdvertisingBlu(true);
                            }
                            rows.add(model);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The new rows replace the old ones in one UI-thread step, so the
                                // adapter never sees a half-built list.
                                deviceList.clear();
                                deviceList.addAll(rows);
                                // Both arrows are hidden first. Only the right one comes back when
                                // there is more than one device, because the pager is reset to
                                // page 0 below.
                                left_arrow.setVisibility(View.GONE);
                                right_arrow.setVisibility(View.GONE);
                                if (!deviceList.isEmpty()){
                                    // Company name and logo come from the first row only. When its
                                    // distributor is empty, both saved values are cleared.
                                    String distributor = deviceList.get(0).getDistributor();
                                    if (!distributor.isEmpty()){
                                        PreferenceUtil.commitString("CompanyName", distributor);
                                        PreferenceUtil.commitString("CompanyLogo", deviceList.get(0).getPics());
                                    }else {
                                        PreferenceUtil.commitString("CompanyName", "");
                                        PreferenceUtil.commitString("CompanyLogo", "");
                                    }
                                    if (deviceList.size() > 1){
                                        right_arrow.setVisibility(View.VISIBLE);
                                    }
                                    adapter.notifyDataSetChanged();

                                    if (kProgressHUD != null){
                                        kProgressHUD.dismiss();
                                    }

                                    // The selection resets to page 0 and that device is entered,
                                    // which may start an LE scan right after the list loads.
                                    isComeInFunc = true;
                                    nowItemPosition = 0;
                                    recyclerView.scrollToPosition(0);
                                    refreshModel(nowItemPosition);
                                    emptyTip.setVisibility(View.GONE);
                                }else {
                                    if (kProgressHUD != null){
                                        kProgressHUD.dismiss();
                                    }
                                    PreferenceUtil.commitString("CompanyName", "");
                                    PreferenceUtil.commitString("CompanyLogo", "");
                                    // An empty server list empties the pager, shows the empty tip and
                                    // clears the company values. The function buttons are not rebuilt
                                    // in this branch.
                                    adapter.notifyDataSetChanged();
                                    emptyTip.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }else {
                        // A non-200 code leaves the current list in place and only shows the
                        // server message.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (kProgressHUD != null){
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results go to EasyPermissions, which then calls `onPermissionsGranted` or
        // `onPermissionsDenied` on this fragment.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // This checks the whole camera permission set again, not only the granted list, before it
        // opens the scanner.
        if (EasyPermissions.hasPermissions(requireContext(), this.perms)) {
            Intent intent = new Intent(requireContext(), ScanCodeVc.class);
            startActivity(intent);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {
        // The click first re-checks the Bluetooth flag. When it is off, the enable prompt is shown
        // instead of opening a function.
        modelAdapter.setOnItemClickListener(new DeviceModelAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int nowSelectMode) {
                if (SiYuPlayApplication.isOpenBluetooth) {
                    // Recomputed from the current row on each click, because the shared flag may
                    // still hold the value of the previously entered device.
                    SiYuPlayApplication.noBleBluetooth = deviceList.get(nowItemPosition).isAdvertisingBlu();
                    if (SiYuPlayApplication.noBleBluetooth){
                        //非蓝牙
                        SiYuPlayApplication.nowSelectMode = nowSelectMode;
                        Intent intent = new Intent(requireContext(), AllFunctions.class);
                        startActivity(intent);
                    }else {
                        // A Bluetooth device with no live connection (none yet, or the link dropped)
                        // is rescanned instead of opening the function page.
                        if (SiYuPlayApplication.bleDevice == null || !BleManager.getInstance().isConnected(SiYuPlayApplication.bleDevice)){
                            isComeInFunc = true;
                            refreshModel(nowItemPosition);
                        }else {
                            //已有蓝牙设备
                            SiYuPlayApplication.nowSelectMode = nowSelectMode;
                            Intent intent = new Intent(requireContext(), AllFunctions.class);
                            startActivity(intent);
                        }
                    }
                } else {
                    showPermissionsTip();
                }
            }
        });

        add_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Standalone mode has no account binding, so adding a device only shows a notice.
                if (SiYuPlayApplication.isStandaloneMode){
                    Toast.makeText(requireActivity(), R.string.standalone_tip, Toast.LENGTH_SHORT).show();
                }else {
                    // `askPermission` returns true only when the camera is already granted.
                    // Otherwise the request is shown and `onPermissionsGranted` opens the scanner
                    // later.
                    if (askPermission()) {
                        Intent intent = new Intent(requireContext(), ScanCodeVc.class);
                        startActivity(intent);
                    }
                }
            }
        });

        // Taps are ignored while the last scanned device is connected. Otherwise the current
        // page's device is entered again via `nowItemPosition`, which `onPageSelect` keeps equal
        // to the visible page.
        adapter.setOnItemClickListener(new PlayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (connectBleDevice != null && BleManager.getInstance().isConnected(connectBleDevice)){
                    return;
                }
                if (deviceList.isEmpty()){
                    return;
                }
                isComeInFunc = true;
                refreshModel(nowItemPosition);
            }
        });


        // A long press offers a single "remove" action, confirmed in a second dialog before any
        // request is sent.
        adapter.setOnItemLongClickListener(new PlayAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                if (SiYuPlayApplication.isStandaloneMode){
                    Toast.makeText(requireActivity(), R.string.standalone_tip, Toast.LENGTH_SHORT).show();
                }else {
                    String[] titles = new String[1];
                    titles[0] = getString(R.string.device_remove);
                    final ActionSheetDialog dialog = DialogUtil.showActionSheetDialog(titles,requireContext());
                    dialog.setOnOperItemClickL(new OnOperItemClickL() {
                        @Override
                        public void onOperItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The sheet has one entry, so index 0 is the remove action; any tap
                            // also closes the sheet.
                            if (i==0){
                                //删除设备
                                myDialog = new MyDialog(requireContext(),R.style.MyDialog);
                                // `position` is the long-pressed row captured by this listener,
                                // and it is used for both the title and the `product_code` sent.
                                myDialog.setTitle(getString(R.string.device_remove_tip1) + deviceList.get(position).getName() + getString(R.string.device_remove_tip2));
                                myDialog.setYesOnclickListener(getString(R.string.confirm), new MyDialog.onYesOnclickListener() {
                                    @Override
                                    public void onYesOnclick() {
                                        // Posts the row's device id to the delete endpoint with
                                        // the same token and language headers as the other calls.
                                        OkHttpClient okHttpClient = new OkHttpClient();
                                        FormBody.Builder formBody = new FormBody.Builder()
                                                .add("product_code",deviceList.get(position).getDeviceid());
                                        RequestBody rBody = formBody.build();
                                        Request request = new Request.Builder().url("https://api.toyhub.example:4403/users/deleteproduct/")
                                                .addHeader("token",SiYuPlayApplication.tokenUser)
                                                .addHeader("language",SiYuPlayApplication.nowLanguage)
                                                .post(rBody)
                                                .build();
                                        Call call = okHttpClient.newCall(request);
                                        call.enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                final FragmentActivity activity = getActivity();
                                                if (activity == null) return;
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(requireActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                final String ret = response.body().string();
                                                final FragmentActivity activity = getActivity();
                                                if (activity == null) return;
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            JSONObject jsonObject = new JSONObject(ret);
                                                            int code = jsonObject.getInt("code");
                                                            String msg = jsonObject.getString("errmsg");
                                                            if (code == 200){
                                                                // The row is removed only after the server answers
                                                                // 200, so a failed request leaves the pager as it
                                                                // was.
                                                                deviceList.remove(position);
                                                                adapter.notifyDataSetChanged();
                                                                Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show();
                                                                // When the last device is removed, the saved company
                                                                // values and the shared current device are cleared
                                                                // and the empty tip is shown.
                                                                if (deviceList.isEmpty()){
                                                                    //当前删除的是所有绑定的设备
                                                                    PreferenceUtil.commitString("CompanyName", "");
                                                                    PreferenceUtil.commitString("CompanyLogo", "");
                                                                    deviceList.clear();
                                                                    emptyTip.setVisibility(View.VISIBLE);
                                                                    SiYuPlayApplication.nowSelectDevice = null;
                                                                }else {
                                                                    String distributor = deviceList.get(0).getDistributor();
                                                                    if (!distributor.isEmpty()){
                                                                        PreferenceUtil.commitString("CompanyName", distributor);
                                                                        PreferenceUtil.commitString("CompanyLogo", deviceList.get(0).getPics());
                                                                    }else {
                                                                        PreferenceUtil.commitString("CompanyName", "");
                                                                        PreferenceUtil.commitString("CompanyLogo", "");
                                                                    }
                                                                    // With devices left, the selection returns to page 0
                                                                    // and the arrows are set for the first page: right
                                                                    // arrow only when more than one device remains.
                                                                    isComeInFunc = true;
                                                                    nowItemPosition = 0;
                                                                    if (deviceList.size() > 1){
                                                                        left_arrow.setVisibility(View.GONE);
                                                                        right_arrow.setVisibility(View.VISIBLE);
                                                                    }else {
                                                                        left_arrow.setVisibility(View.GONE);
                                                                        right_arrow.setVisibility(View.GONE);
                                                                    }
                                                                    recyclerView.scrollToPosition(0);
                                                                }
                                                                // This runs in both branches. With an empty list it
                                                                // clears the buttons and sends `WhichType` 2;
                                                                // otherwise it enters the first device.
                                                                refreshModel(0);//删除后刷新全局变量

                                                                // `WhichType` 1 tells listeners that the bound
                                                                // device list changed, as after adding a device.
                                                                Intent intent = new Intent("ServiceDataList");
                                                                intent.putExtra("WhichType",1);
                                                                SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                                                            }else {
                                                                Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show();
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                        // The dialog closes as soon as the request is queued; the
                                        // outcome is reported later by a toast.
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
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        //设置终端列表翻页的回调
        layoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
            @Override
            public void onPageSizeChanged(int pageSize) {

            }

            @Override
            public void onPageSelect(int pageIndex) {
                // Selecting the page that is already current does nothing, so a snap back to the
                // same page does not restart a scan.
                if (nowItemPosition != pageIndex){
                    isComeInFunc = true;
                    nowItemPosition = pageIndex;
                    refreshModel(nowItemPosition);
                    //动态设置左右箭头iv显示与隐藏
                    if (pageIndex == 0){
                        left_arrow.setVisibility(View.GONE);
                        right_arrow.setVisibility(View.VISIBLE);
                    }else if (pageIndex == deviceList.size()-1){
                        left_arrow.setVisibility(View.VISIBLE);
                        right_arrow.setVisibility(View.GONE);
                    }else {
                        left_arrow.setVisibility(View.VISIBLE);
                        right_arrow.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    //检查相机权限
    private boolean askPermission() {
        // Request code 666 is not read anywhere in this class; the EasyPermissions callbacks
        // handle the result.
        if (EasyPermissions.hasPermissions(requireContext(), perms)) {
            return true;
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.camera_permission), 666, perms);
            return false;
        }
    }


    //显示开启蓝牙弹窗
    private void showPermissionsTip() {
        // Shown when the app's Bluetooth flag is false, either from a function click or when
        // entering a device.
        myDialog = new MyDialog(requireContext(),R.style.MyDialog);
        myDialog.setTitle(getString(R.string.bluetooth_open_tip));
        myDialog.setYesOnclickListener(getString(R.string.confirm), new MyDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                // The activity receives the result of this request. This page learns that
                // Bluetooth is on through the `STATE_ON` branch of `broadcastReceiver`, which
                // re-enters the device.
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                requireActivity().startActivityForResult(intent, 10002);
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

    //显示输入终端号的对话框
    private void showInputAlert(){
        // Input is limited to 12 characters by the length filter.
        final EditDialog editDialog = new EditDialog(requireContext());
        editDialog.mTitleTv.setText(R.string.code_input_tip1);
        editDialog.mMsgEt.setHint(R.string.code_input_tip2);
        editDialog.mMsgEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        editDialog.show();
        editDialog.setOnPosNegClickListener(new EditDialog.OnPosNegClickListener() {
            @Override
            public void posClickListener(String str) {
                // Empty input only shows an error. Otherwise the code is sent to `addDeviceCode`
                // and a 50 ms vibration confirms the tap.
                if (TextUtils.isEmpty(str)){
                    Toast.makeText(requireContext(),R.string.device_code_error,Toast.LENGTH_SHORT).show();
                }else {
                    addDeviceCode(str);
                    mVibrator.vibrate(50);
                }
            }

            @Override
            public void negClickListener(String str) {

            }
        });
    }


    //刷新全局变量
    private void refreshModel(int nowItemPosition) {
        // Rebuilds the function buttons for the device at the given index and, in server mode,
        // enters that device. In standalone mode only the two fixed buttons are built and
        // `comeInDevice` is not called.
        if (SiYuPlayApplication.isStandaloneMode){
            deviceModelArr.clear();
            PublicDataModel model = new PublicDataModel();
            model.setTitle("shake");
            deviceModelArr.add(model);

            PublicDataModel model2 = new PublicDataModel();
            model2.setTitle("sound_control_mode");
            deviceModelArr.add(model2);
            modelAdapter.notifyDataSetChanged();
        }else {
            // With no devices the grid is emptied and "ServiceDataList" `WhichType` 2 is sent, the
            // same value used for a device with no ad URL.
            if (deviceList.isEmpty()){
                deviceModelArr.clear();
                modelAdapter.notifyDataSetChanged();

                Intent intent = new Intent("ServiceDataList");
                intent.putExtra("WhichType",2);
                SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
            }else {
                // The index must be inside `deviceList`. Callers pass the page index, 0 after a
                // reload, or the `Position` extra from `LocalReceiver6`.
                PublicDataModel model = deviceList.get(nowItemPosition);
                // Rows without device JSON leave the grid, the shared device and the broadcasts
                // unchanged.
                if (model.getDeviceJson() != null){
                    deviceModelArr.clear();
                    try {
                        //遍历终端功能列表 有则显示 没有则不显示
                        // A missing product_function or flag counts as false, so that button is
                        // not shown.
                        JSONObject jsonObject = model.getDeviceJson().isNull("product_function") ? new JSONObject() : model.getDeviceJson().getJSONObject("product_function");
                        // Buttons are added in a fixed order: ai, classic, video, campaign, voice
                        // control, shake, draw, sound control. For example
                        // {"shake":true,"ai_mode":true} gives "ai_mode" then "shake", whatever the
                        // key order in the JSON.
                        if (jsonObject.optBoolean("ai_mode")){
                            PublicDataModel model1 = new PublicDataModel();
                            model1.setTitle("ai_mode");
                            deviceModelArr.add(model1);
                        }
                        if (jsonObject.optBoolean("classic_mode")){
                            PublicDataModel model1 = new PublicDataModel();
                            model1.setTitle("classic_mode");
                            deviceModelArr.add(model1);
                        }
                        if (jsonObject.optBoolean("video_mode")){
                            PublicDataModel model1 = new PublicDataModel();
                            model1.setTitle("video_mode");
                            deviceModelArr.add(model1);
                        }
                        if (jsonObject.optBoolean("campaign")){
                            PublicDataModel model1 = new PublicDataModel();
                            model1.setTitle("campaign");
                            deviceModelArr.add(model1);
                        }
                        if (jsonObject.optBoolean("voice_control_mode")){
                            PublicDataModel model1 = new PublicDataModel();
                            model1.setTitle("voice_control_mode");
                            deviceModelArr.add(model1);
                        }
                        if (jsonObject.optBoolean("shake")){
                            PublicDataModel model1 = new PublicDataModel();
                            model1.setTitle("shake");
                            deviceModelArr.add(model1);
                        }
                        if (jsonObject.optBoolean("draw_a_stroke")){
                            PublicDataModel model1 = new PublicDataModel();
                            model1.setTitle("draw_a_stroke");
                            deviceModelArr.add(model1);
                        }
                        if (jsonObject.optBoolean("sound_control_mode")){
                            PublicDataModel model1 = new PublicDataModel();
                            model1.setTitle("sound_control_mode");
                            deviceModelArr.add(model1);
                        }
                        modelAdapter.notifyDataSetChanged();

                        // The device is entered only after the grid is rebuilt, so the buttons
                        // already match the device while a scan runs.
                        comeInDevice(nowItemPosition);

                        //通知刷新服务数据列表
                        if (model.getAdUrl().isEmpty()){
                            Intent intent = new Intent("ServiceDataList");
                            intent.putExtra("WhichType",2);
                            SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                        }else {
                            Intent intent = new Intent("ServiceDataList");
                            intent.putExtra("WhichType",3);
                            SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                        }
                    } catch (JSONException e) {
                        // Only reached when `product_function` is present but is not a JSON
                        // object; the exception is rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    //进入终端
    private void comeInDevice(int position) {
        // Sets the shared advertising flag from the row, then either proceeds or asks the user to
        // turn Bluetooth on.
        if (deviceList.isEmpty()){return;}
        // This shared flag decides the path in `toAllFunctions` and in both vibration receivers,
        // so it must match the device being entered.
        SiYuPlayApplication.noBleBluetooth = deviceList.get(position).isAdvertisingBlu();
        if (SiYuPlayApplication.isOpenBluetooth) {
            //蓝牙已开启
            toAllFunctions();
        } else {
            showPermissionsTip();
        }
    }

    //进入功能板块
    private void toAllFunctions(){
        // Advertising devices need no connection, so they become the current device at once. Every
        // other device goes through scan, connect and subscribe before `nowSelectDevice` is set.
        if (SiYuPlayApplication.noBleBluetooth){
            //非蓝牙 直接设为当前设备
            SiYuPlayApplication.nowSelectDevice = deviceList.get(nowItemPosition);
            // The state broadcast is sent only when `isComeInFunc` is false, as set by
            // `LocalReceiver6`.
            if (!isComeInFunc){
                Intent intent = new Intent("RefreshDeviceState");
                intent.putExtra("DeviceState",1);
                SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
            }
        }else {
            //扫描蓝牙设备
            startScan();
        }
    }

    //本地蓝牙扫描
    private void startScan(){
        // Any previously connected device is disconnected and cleared first, so only one LE link
        // is held at a time.
        showProgress(getString(R.string.connect_now));

        if (SiYuPlayApplication.bleDevice != null){
            BleManager.getInstance().disconnect(SiYuPlayApplication.bleDevice);
            SiYuPlayApplication.bleDevice = null;
        }
        // Reset so the three-second timeout can tell whether this scan found anything.
        connectBleDevice = null;
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {

            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                if (bleDevice.getName() != null){
                    // A match is any advertised name that contains the row's Bluetooth name. The
                    // first match stops the scan and the timeout, then connects.
                    if (bleDevice.getName().contains(deviceList.get(nowItemPosition).getBluName())){
                        connectBleDevice = bleDevice;
                        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING){
                            BleManager.getInstance().cancelScan();
                        }
                        if (scanTimer != null) {
                            scanTimer.cancel();
                            scanTimer = null;
                        }
                        connectMyDevice();
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {

            }
        });

        // After 3000 ms the scan is cancelled if it is still running. When nothing matched, the
        // HUD closes and "RefreshDeviceState" 0 is sent. A match cancels this timer before it
        // fires.
        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This hops to the UI thread because TimerTask runs on the Timer's own thread; a
                // page left before then drops the result.
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                            BleManager.getInstance().cancelScan();
                        }
                        if (connectBleDevice == null){
                            //没有扫描到指定设备
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            Toast.makeText(requireContext(), R.string.no_ble_device, Toast.LENGTH_SHORT).show();

                            Intent intent = new Intent("RefreshDeviceState");
                            intent.putExtra("DeviceState",0);
                            SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                });
            }
        }, 3000);
    }

    //显示加载页面
    private void showProgress(String string) {
        // Built on the application's `NewContext` rather than this fragment's context. The user
        // can cancel it, which only hides the HUD and does not stop the request or scan behind it.
        kProgressHUD = KProgressHUD.create(SiYuPlayApplication.NewContext)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(string)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        kProgressHUD.show();
    }

    //连接目标设备
    private void connectMyDevice(){
        // Connects to the device found by `startScan`. On success it reads the service and
        // characteristic UUIDs, then subscribes to notifications.
        BleManager.getInstance().connect(connectBleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {

            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // A failed connection closes the HUD, shows an error and sends
                // "RefreshDeviceState" 0, the same signal as the scan timeout.
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                Toast.makeText(requireContext(), R.string.connect_fail, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent("RefreshDeviceState");
                intent.putExtra("DeviceState",0);
                SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Stored in the shared field so the vibration receivers and `onDestroyView` use
                // this connection.
                SiYuPlayApplication.bleDevice = connectBleDevice;
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }


                //获取UUID
                for (int i=0;i<gatt.getServices().size();i++){
                    String serviceUuid = gatt.getServices().get(i).getUuid().toString();
                    if (serviceUuid.contains("ffa0")){
                        SiYuPlayApplication.serviceUUID = serviceUuid;

                        //读取服务节点下的所有节点
                        List<BluetoothGattCharacteristic> characteristics = BleManager.getInstance().getBluetoothGattCharacteristics(gatt.getServices().get(i));
                        for (int j=0;j<characteristics.size();j++){
                            //遍历所有节点
                            String characteristicUuid = characteristics.get(j).getUuid().toString();
                            if (characteristicUuid.contains("ffa1")){
                                SiYuPlayApplication.characteristic1UUID = characteristicUuid;
                            }else if (characteristicUuid.contains("ffa2")){
                                SiYuPlayApplication.characteristic2UUID = characteristicUuid;
                            }
                        }
                        break;
                    }
                }

                // The current row becomes the shared selected device only after the link is up, so
                // the function pages never see a device that is not connected.
                SiYuPlayApplication.nowSelectDevice = deviceList.get(nowItemPosition);
                if (!isComeInFunc){
                    Intent intent = new Intent("RefreshDeviceState");
                    intent.putExtra("DeviceState",1);
                    SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                }
                Toast.makeText(requireContext(), R.string.device_connect_success, Toast.LENGTH_SHORT).show();
                // The subscription must come after the UUID lookup, because it reads `serviceUUID`
                // and `characteristic2UUID`.
                notifyBleData();//接收返回的蓝牙数据
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // Only disconnects that the app did not start show the reconnect prompt. The
                // disconnect in `startScan` or `onDestroyView` does not.
                if (!isActiveDisConnected){
                    myDialog = new MyDialog(SiYuPlayApplication.NewContext,R.style.MyDialog);
                    myDialog.setTitle(getString(R.string.bluetooth_reconnection));
                    myDialog.setYesOnclickListener(getString(R.string.confirm), new MyDialog.onYesOnclickListener() {
                        @Override
                        public void onYesOnclick() {
                            // With `isComeInFunc` false, the reconnected device is announced by
                            // "RefreshDeviceState" 1 when the connection succeeds.
                            isComeInFunc = false;
                            comeInDevice(nowItemPosition);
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
            }
        });
    }


    //开启读取数据
    private void notifyBleData() {
        // Nothing is subscribed unless a device is connected and an "ffa2" characteristic was
        // found.
        if (SiYuPlayApplication.bleDevice != null){
            if (!SiYuPlayApplication.characteristic2UUID.isEmpty()){
                BleManager.getInstance().notify(
                        SiYuPlayApplication.bleDevice,
                        SiYuPlayApplication.serviceUUID,
                        SiYuPlayApplication.characteristic2UUID,
                        new BleNotifyCallback() {
                            @Override
                            public void onNotifySuccess() {
                                Log.e("dddd","订阅成功");
                            }

                            @Override
                            public void onNotifyFailure(BleException exception) {
                                Log.e("dddd","订阅失败");
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                // The first 4 bytes (8 hex digits) are skipped and the rest is
                                // read as one base-16 number. Example: bytes 01 02 03 04 00 7F
                                // give "01020304007F", then "007F", then 127. A packet shorter
                                // than 4 bytes makes `substring` throw.
                                String pressure = bytesToHexString(data).substring(8);
                                //通知功能板块的压力值
                                Intent intent = new Intent("PressureBroadcast");
                                // Every notification is forwarded at once as "PressureBroadcast",
                                // with no throttling.
                                intent.putExtra("PressureValue",Integer.parseInt(pressure,16));
                                SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                            }
                        });
            }
        }
    }

    //把byte数组转为十六进制字符串
    public static final String bytesToHexString(byte[] bArray) {
        // Produces two uppercase hex digits per byte. The `0xFF` mask stops sign extension, so
        // `(byte)-1` gives "FF" and not "FFFFFFFF". Values below 16 get a leading 0, for example
        // 0x0A gives "0A".
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    //进入指定位置的终端
    class LocalReceiver6 extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // `Position` defaults to 0. Setting `isComeInFunc` to false makes the entered device
            // report its state through "RefreshDeviceState".
            int index = arg1.getIntExtra("Position",0);
            isComeInFunc = false;
            nowItemPosition = index;
            refreshModel(nowItemPosition);
        }
    }

    //扫码添加设备
    class LocalReceiver3 extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Only `WhichType` 1 is handled: the list is reloaded and the change is passed on as
            // "ServiceDataList" 1.
            int type = arg1.getIntExtra("WhichType",0);
            if (type==1){
                getDeviceList();//获取终端列表

                Intent intent = new Intent("ServiceDataList");
                intent.putExtra("WhichType",1);
                SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    //普通模式 自定义蓝牙通信
    class LocalReceiver2 extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Ignored when there are no devices, because `nowItemPosition` would have no row to
            // read.
            if (deviceList.isEmpty()){
                return;
            }
            // Any value above 0 means a motor is on. Zero, or a missing extra, clears the
            // vibrating mark and sends no command.
            int deviceBluData = arg1.getIntExtra("DeviceBluData",0);//获取按下马达的设备值
            PublicDataModel selectDeviceModel = deviceList.get(nowItemPosition);
            if (deviceBluData > 0){
                // The pulse and redraw happen only on the off-to-on change, not on every repeated
                // value.
                if (!selectDeviceModel.isSelect()){//如果本地是没有震动的
                    selectDeviceModel.setSelect(true);
                    mVibrator.vibrate(50);
                    adapter.notifyDataSetChanged();
                }
                if (SiYuPlayApplication.noBleBluetooth){
                    //广播模式
                    BeaconManager.getInstance().stopAdvertising();
                    if (bluetoothRadioTimer != null) {
                        bluetoothRadioTimer.cancel();
                        bluetoothRadioTimer = null;
                    }
                    if (bluetoothDelayedTimer != null) {
                        bluetoothDelayedTimer.cancel();
                        bluetoothDelayedTimer = null;
                    }
                    // The command has two fixed leading bytes, two zero bytes, and then the value
                    // cast to a byte. Only the low 8 bits are kept, so 300 is sent as 44.
                    final byte[] bleCommand = new byte[]{(byte) 0xAA,0x0B,0x00,0x00,(byte)deviceBluData};
                    // Both timers were just set to null above, so this check always passes and a
                    // new delayed timer is created.
                    if (bluetoothDelayedTimer == null) {
                        bluetoothDelayedTimer = new Timer();
                        bluetoothDelayedTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the timer thread, 100 ms after the value arrived.
                                // Advertising uses the id 0xffa0 and stops 1000 ms later.
                                BeaconManager.getInstance().startAdvertising(0xffa0, bleCommand);
                                if (bluetoothRadioTimer == null) {
                                    bluetoothRadioTimer = new Timer();
                                    bluetoothRadioTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            BeaconManager.getInstance().stopAdvertising();
                                        }
                                    }, 1000);
                                }
                            }
                        }, 100);
                    }
                }else {
                    //蓝牙模式
                    final byte[] bytes = new byte[]{(byte) 0xAA,0x0B,0x00,0x00,(byte)deviceBluData};
                    // Bluetooth rows write the same 5-byte command to the "ffa1" characteristic
                    // found at connect time. Both write callbacks ignore the result.
                    BleManager.getInstance().write(SiYuPlayApplication.bleDevice, SiYuPlayApplication.serviceUUID, SiYuPlayApplication.characteristic1UUID, bytes, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {

                        }
                    });
                }
            }else {
                // Zero or negative values only clear the on-screen vibrating state.
                if (selectDeviceModel.isSelect()){//如果本地是震动的
                    selectDeviceModel.setSelect(false);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //普通模式 移动蓝牙通信
    class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (deviceList.isEmpty()){
                return;
            }
            // Expects three comma-separated integers, for example "1,0,5". The second value
            // decides on or off; all three go into the command.
            String bluData = arg1.getStringExtra("DeviceBluData");//获取多段震动的亮灭信息
            String[] strings = bluData.split(",");
            int first = Integer.parseInt(strings[0]);
            int second = Integer.parseInt(strings[1]);
            int third = Integer.parseInt(strings[2]);
            PublicDataModel selectDeviceModel = deviceList.get(nowItemPosition);

            // Unlike `LocalReceiver2`, this receiver sends a command for both on and off, so a
            // second value of 0 is still sent to the device.
            if (second == 0){
                if (selectDeviceModel.isSelect()){//如果本地是震动的
                    selectDeviceModel.setSelect(false);
                    adapter.notifyDataSetChanged();
                }
            }else {
                if (!selectDeviceModel.isSelect()){//如果本地是没有震动的
                    selectDeviceModel.setSelect(true);
                    mVibrator.vibrate(50);
                    adapter.notifyDataSetChanged();
                }
            }
            if (SiYuPlayApplication.noBleBluetooth){
                //广播模式
                BeaconManager.getInstance().stopAdvertising();
                if (bluetoothRadioTimer != null) {
                    bluetoothRadioTimer.cancel();
                    bluetoothRadioTimer = null;
                }
                if (bluetoothDelayedTimer != null) {
                    bluetoothDelayedTimer.cancel();
                    bluetoothDelayedTimer = null;
                }
                // The three values follow two fixed leading bytes, each cut to its low 8 bits.
                final byte[] bleCommand = new byte[]{(byte) 0xAA,0x0B,(byte)first,(byte)second,(byte)third};
                if (bluetoothDelayedTimer == null) {
                    bluetoothDelayedTimer = new Timer();
                    bluetoothDelayedTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Same 100 ms delay and 1000 ms advertising window as in
                            // `LocalReceiver2`, still on the timer thread.
                            BeaconManager.getInstance().startAdvertising(0xffa0, bleCommand);
                            if (bluetoothRadioTimer == null) {
                                bluetoothRadioTimer = new Timer();
                                bluetoothRadioTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        BeaconManager.getInstance().stopAdvertising();
                                    }
                                }, 1000);
                            }
                        }
                    }, 100);
                }
            }else {
                //蓝牙模式
                final byte[] bytes = new byte[]{(byte)0xAA,0x0B,(byte) first,(byte)second,(byte)third};
                // The write goes through the connection opened by `connectMyDevice`. It relies on
                // `bleDevice` and the UUIDs already being set.
                BleManager.getInstance().write(SiYuPlayApplication.bleDevice, SiYuPlayApplication.serviceUUID, SiYuPlayApplication.characteristic1UUID, bytes, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Tears down in order: stop advertising, cancel both burst timers, unsubscribe,
        // disconnect, release the LE manager, then remove the receivers.
        super.onDestroyView();
        BeaconManager.getInstance().stopAdvertising();//停止蓝牙广播
        if (bluetoothRadioTimer != null) {
            bluetoothRadioTimer.cancel();
            bluetoothRadioTimer = null;
        }
        if (bluetoothDelayedTimer != null) {
            bluetoothDelayedTimer.cancel();
            bluetoothDelayedTimer = null;
        }
        if (SiYuPlayApplication.bleDevice != null){
            // Unsubscribes from the "ffa2" characteristic before disconnecting, using the UUIDs
            // saved when the connection succeeded.
            BleManager.getInstance().stopNotify(SiYuPlayApplication.bleDevice,
                    SiYuPlayApplication.serviceUUID,
                    SiYuPlayApplication.characteristic2UUID);

            BleManager.getInstance().disconnect(SiYuPlayApplication.bleDevice);
            // The manager is destroyed after the disconnect and before the shared device is
            // cleared. The scan timer and progress HUD are not touched here.
            BleManager.getInstance().destroy();
            SiYuPlayApplication.bleDevice = null;
        }
        // The Bluetooth state receiver and all four local receivers registered in init are removed
        // here, so they cannot touch the destroyed views.
        requireContext().unregisterReceiver(broadcastReceiver);
        SiYuPlayApplication.localBroadcastManager.unregisterReceiver(localReceiver);
        SiYuPlayApplication.localBroadcastManager.unregisterReceiver(localReceiver2);
        SiYuPlayApplication.localBroadcastManager.unregisterReceiver(localReceiver3);
        SiYuPlayApplication.localBroadcastManager.unregisterReceiver(localReceiver6);
    }
}
