/*
 * Lists stored tap patterns and plays one at a time by broadcasting its values on a timer.
 * getMessageList reads the saved nested map, flattens it into DelimitBean rows sorted newest first
 * and refreshes the adapter. The map's outer key is a time string, its inner key a title, and its
 * value a list of integers. A "RefuseDelimit" local broadcast runs the same reload. Tapping a
 * row's button selects it and toggles playback; while isAlive is set, a 500 ms Timer tick makes
 * the Handler send the selected row's next value as "SendCustomizeData". Long-pressing renames or
 * deletes a row and saves the map again.
 */
package com.FenveNor.SiYuPlay.PlayModule.SwipePattern;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FenveNor.SiYuPlay.BaseClass.BaseFragment;
import com.FenveNor.SiYuPlay.CustomDialog.EditDialog;
import com.FenveNor.SiYuPlay.CustomDialog.MyDialog;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicListViewAdapter;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.ViewHolder;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.DialogUtil;
import com.FenveNor.SiYuPlay.ToolView.ListDataSave;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.umeng.analytics.MobclickAgent;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.libpag.PAGFile;
import org.libpag.PAGView;

public class SwipePattern extends BaseFragment {
    private ListView message_list;
    private LinearLayout empty_view;
    private ImageButton add_delimit;

    private List<DelimitBean> messageBeanList;  //流信息集合
    private PublicListViewAdapter adapter;

    /**
     * Index in messageBeanList of the selected row, or -1 when none; whenever it is not -1,
     * lastBtn and lastGif hold that row's views so a later switch or stop can reset them.
     */
    private int nowItem = -1;
    /**
     * Read on both the Timer thread and the handler's thread; only while it is true do ticks turn
     * into broadcasts.
     */
    private boolean isAlive = false;    //定时器标志
    /**
     * Position in nowDelimit of the next value to send; it goes back to 0 when a different row is
     * selected or playback is halted from outside the row button.
     */
    private int playTap = 0;
    /**
     * A -1 entry sends nothing but still uses up one 500 ms tick.
     */
    private List<Integer> nowDelimit = new ArrayList<>();

    private ListDataSave dataSave;      //存储类
    /**
     * Only the first element is ever read, and every save replaces the list with allFrequencyArr
     * as its sole element.
     */
    private List<Map<String, Map<String, List<Integer>>>> AllFrequency;
    /**
     * Rows are flattened from this map, and rename and delete edit it before it is saved.
     */
    private Map<String, Map<String, List<Integer>>> allFrequencyArr;

    private LocalBroadcastManager localBroadcastManager;  //广播管理者
    private IntentFilter intentFilter;                    //意图过滤器
    private LocalReceiver localReceiver;                  //本地接收器
    private Timer timer;
    private Handler handler;

    private MyDialog myDialog;
    private ImageView lastBtn;
    private PAGView lastGif;

    @Override
    protected int setViewId() {
        return R.layout.swipe_pattern;
    }

    @Override
    protected void findView(View view) {
        message_list = view.findViewById(R.id.message_list);
        empty_view = view.findViewById(R.id.empty_view);
        add_delimit = view.findViewById(R.id.add_delimit);
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void init(Bundle savedInstanceState) {
        MobclickAgent.onEvent(getContext(),"SwipePattern");
        // Handler() binds to the looper of the thread running init, so broadcasts and playTap
        // updates happen there, not on the Timer thread. isAlive is checked again because a tick
        // queued just before a stop can still arrive.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isAlive) {
                    // With nowDelimit [5, -1, 8], successive ticks send 5, nothing, 8, then wrap
                    // to 5, so one full pass takes 1.5 seconds.
                    Number tapValue = nowDelimit.get(playTap);
                    if (tapValue.intValue() != -1) {
                        Intent intent = new Intent("SendCustomizeData");
                        intent.putExtra("DeviceBluData", tapValue.intValue());
                        SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent); //发送本地广播
                    }
                    if (playTap == nowDelimit.size() - 1) {
                        playTap = 0;
                    } else {
                        playTap++;
                    }
                }
            }
        };

        // Every reload reads this store's "AllFrequency" key, and rename and delete write it back.
        dataSave = new ListDataSave(getContext(), "mu_se");
        messageBeanList = new ArrayList<>();
        adapter = new PublicListViewAdapter(getContext(), messageBeanList, R.layout.delimit_item) {
            @Override
            public void convert(ViewHolder holder, final int position, Object item) {
                holder.setText(R.id.title, messageBeanList.get(position).getTitle());
                holder.setText(R.id.time, messageBeanList.get(position).getTime());
                ImageView controlDelimit = (ImageView) holder.getView(R.id.control_delimit);
                PAGView controlGif = (PAGView) holder.getView(R.id.control_gif);
                controlGif.setPath(PAGFile.Load(getContext().getAssets(), "slip_animation.pag").path());
                controlGif.setRepeatCount(-1);//Animation.INFINITE
                controlGif.setScaleMode(1);

                // Binding follows nowItem alone, so after a scroll or refresh only the selected
                // row shows the bofang icon with its animation running.
                if (nowItem == -1 || position != nowItem) {
                    controlDelimit.setImageDrawable(getResources().getDrawable(R.mipmap.zanting));
                    controlGif.pause();
                } else {
                    controlDelimit.setImageDrawable(getResources().getDrawable(R.mipmap.bofang));
                    controlGif.play();
                }
                controlDelimit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The drawn icon, not isAlive, decides between stop and start: matching
                        // the bofang icon's constant state means this row is shown as playing. It
                        // is read before any row switch, so tapping a new row, which shows
                        // zanting, always starts it.
                        Drawable.ConstantState shownIconState = controlDelimit.getDrawable().getConstantState();
                        Drawable.ConstantState playIconState = getResources().getDrawable(R.mipmap.bofang).getConstantState();
                        // Switching rows pauses the old row's views and restarts from the new
                        // pattern's first value; tapping the same row keeps playTap, so resuming
                        // continues where it stopped.
                        if (nowItem != position) {
                            if (nowItem != -1) {
                                lastBtn.setImageDrawable(getResources().getDrawable(R.mipmap.zanting));
                                lastGif.pause();
                            }
                            nowItem = position;
                            lastBtn = controlDelimit;
                            lastGif = controlGif;
                            playTap = 0;
                            nowDelimit = messageBeanList.get(nowItem).getData();
                        }
                        if (shownIconState.equals(playIconState)) {
                            isAlive = false;
                            controlDelimit.setImageDrawable(getResources().getDrawable(R.mipmap.zanting));
                            controlGif.pause();
                            // The delete, hide and view-teardown paths send this same "20,0,0"
                            // message.
                            Intent intent = new Intent("SendClassicData");
                            intent.putExtra("DeviceBluData", "20,0,0");
                            SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent); //发送本地广播
                        } else {
                            // Starting only sets the flag; the first value goes out on the next
                            // tick, up to 500 ms later.
                            isAlive = true;
                            controlDelimit.setImageDrawable(getResources().getDrawable(R.mipmap.bofang));
                            controlGif.play();
                        }
                    }
                });
            }
        };
        message_list.setAdapter(adapter);
        getMessageList();

        //实例化
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        //实例化意图过滤器
        intentFilter = new IntentFilter();
        //添加动作，用于刷新列表
        intentFilter.addAction("RefuseDelimit");
        //实例化本地广播接收器
        localReceiver = new LocalReceiver();
        //注册本地接收器
        localBroadcastManager.registerReceiver(localReceiver, intentFilter);

        timer = new Timer();
        // Fires first after 500 ms and then every 500 ms until onDestroyView cancels it; while
        // stopped it still runs but posts nothing.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isAlive) {
                    handler.sendEmptyMessage(0);
                }
            }
        }, 500, 500);
    }

    /**
     * The filter adds only "RefuseDelimit", and any such broadcast reloads the whole list.
     */
    class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            getMessageList();
        }
    }

    private void getMessageList() {
        AllFrequency = dataSave.getDataList("AllFrequency");
        if (AllFrequency.isEmpty()) allFrequencyArr = new HashMap<String, Map<String, List<Integer>>>();  //如果是空层就新建一个集合
        else allFrequencyArr = AllFrequency.get(0);                 //否则就获取第一层集合
        // Rows are rebuilt from scratch on each reload, but nowItem is left as it is.
        messageBeanList.clear();
        if (allFrequencyArr.size() > 0) {
            empty_view.setVisibility(View.GONE);
            for (Map.Entry<String, Map<String, List<Integer>>> entry : allFrequencyArr.entrySet()) {
                System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
                for (Map.Entry<String, List<Integer>> it : entry.getValue().entrySet()) {
                    // One row is made per title, so a time holding two titles gives two rows with
                    // the same time string.
                    messageBeanList.add(new DelimitBean(entry.getKey(), it.getKey(), it.getValue()));
                }
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Exchange sort, newest first: a later row whose time is after row i's is swapped in,
            // so 10:00 and 11:00 swap and 11:00 comes first. A time that fails to parse gives
            // null, and that pair keeps its order.
            for (int i = 0; i < messageBeanList.size() - 1; i++) {
                for (int j = i + 1; j < messageBeanList.size(); j++) {
                    ParsePosition p1 = new ParsePosition(0);
                    ParsePosition p2 = new ParsePosition(0);
                    Date d1 = sdf.parse(messageBeanList.get(i).getTime(), p1);
                    Date d2 = sdf.parse(messageBeanList.get(j).getTime(), p2);
                    if (d1 != null && d2 != null) {
                        if (d1.before(d2)) {
                            DelimitBean temp = messageBeanList.get(i);
                            messageBeanList.set(i, messageBeanList.get(j));
                            messageBeanList.set(j, temp);
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }else {
            adapter.notifyDataSetChanged();
            empty_view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initEvents() {
        add_delimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the editor halts playback, resets playTap and clears the selection, so
                // no value is sent while DelimitBoard is in front.
                isAlive = false;
                playTap = 0;
                if (nowItem != -1) {
                    lastBtn.setImageDrawable(getResources().getDrawable(R.mipmap.zanting));
                    lastGif.pause();
                    nowItem = -1;
                }
                Intent intent = new Intent(getContext(), DelimitBoard.class);
                startActivity(intent);
            }
        });
        message_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Captured now because the dialogs run later and use it as the key into
                // allFrequencyArr.
                final String itemTime = messageBeanList.get(position).getTime();
                // Item 0 is rename and item 1 is delete, matching the position2 checks below.
                final ActionSheetDialog actionSheet = DialogUtil.showActionSheetDialog(new String[]{getString(R.string.rename_device), getString(R.string.delete_delimit)}, getContext());
                actionSheet.setOnOperItemClickL(new OnOperItemClickL() {
                    @Override
                    public void onOperItemClick(AdapterView<?> parent, View view, int position2, long i) {
                        if (position2 == 0) {
                            final EditDialog edit_dialog = new EditDialog(getContext());
                            edit_dialog.mTitleTv.setText(R.string.rename_delimit_title);
                            edit_dialog.mMsgEt.setHint(R.string.rename_delimit_tip);
                            // Names are capped at 12 characters; an empty name gets a toast and
                            // nothing is saved.
                            edit_dialog.mMsgEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
                            edit_dialog.show();
                            edit_dialog.setOnPosNegClickListener(new EditDialog.OnPosNegClickListener() {
                                @Override
                                public void posClickListener(String Edit_msg) {
                                    if (TextUtils.isEmpty(Edit_msg)) {
                                        Toast.makeText(getContext(), R.string.rename_delimit_error, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The rename drops the old title key and then puts the steps
                                        // under the new one, so renaming to the same text keeps them.
                                        Map<String, List<Integer>> new_map = allFrequencyArr.get(itemTime);
                                        new_map.remove(messageBeanList.get(position).getTitle());
                                        // If another title under the same time already equals the
                                        // new text, put replaces that title's values with this
                                        // row's.
                                        new_map.put(Edit_msg, messageBeanList.get(position).getData());
                                        allFrequencyArr.put(itemTime, new_map);
                                        // Saving rebuilds the list around allFrequencyArr alone,
                                        // so storage keeps a single map.
                                        AllFrequency.clear();
                                        AllFrequency.add(allFrequencyArr);
                                        dataSave.setDataList("AllFrequency", AllFrequency);
                                        // The row is patched in place rather than reloaded, so its
                                        // position and the sort order stay unchanged.
                                        messageBeanList.get(position).setTitle(Edit_msg);
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void negClickListener(String Edit_msg) {

                                }
                            });

                        } else if (position2 == 1) {
                            myDialog = new MyDialog(getContext(), R.style.MyDialog);
                            myDialog.setTitle(getString(R.string.delete_device_tip3) + messageBeanList.get(position).getTitle() + getString(R.string.delete_device_tip2));
                            myDialog.setYesOnclickListener(getString(R.string.confirm), new MyDialog.onYesOnclickListener() {
                                @Override
                                public void onYesOnclick() {
                                    // Playback stops first, as when switching rows, so the deleted
                                    // pattern is no longer sent and no other row shows as playing.
                                    if (nowItem != -1) {
                                        isAlive = false;
                                        lastBtn.setImageDrawable(getResources().getDrawable(R.mipmap.zanting));
                                        lastGif.pause();
                                        nowItem = -1;
                                        Intent intent = new Intent("SendClassicData");
                                        intent.putExtra("DeviceBluData", "20,0,0");
                                        SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                                    }
                                    // Deleting removes only this title; the creation time goes
                                    // with it once no other title is stored under it.
                                    Map<String, List<Integer>> time_map = allFrequencyArr.get(itemTime);
                                    time_map.remove(messageBeanList.get(position).getTitle());
                                    if (time_map.isEmpty()) {
                                        allFrequencyArr.remove(itemTime);
                                    }
                                    AllFrequency.clear();
                                    AllFrequency.add(allFrequencyArr);
                                    dataSave.setDataList("AllFrequency", AllFrequency);
                                    // Later rows shift up one position; nowItem was cleared above
                                    // whenever it was set, so it cannot name a shifted row.
                                    messageBeanList.remove(position);
                                    adapter.notifyDataSetChanged();
                                    if (messageBeanList.isEmpty()) {
                                        empty_view.setVisibility(View.VISIBLE);
                                    }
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
                        // The sheet closes after either choice, while the rename or delete dialog
                        // stays open on its own.
                        actionSheet.dismiss();
                    }
                });
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops ticks still queued, so none runs after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Teardown sends SendClassicData and stops ticks by clearing isAlive and cancelling the
        // timer; the null check lets a repeat call skip the cancel.
        Intent intent = new Intent("SendClassicData");
        intent.putExtra("DeviceBluData", "20,0,0");
        SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent); //发送本地广播
        localBroadcastManager.unregisterReceiver(localReceiver);
        isAlive = false;
        localBroadcastManager.unregisterReceiver(localReceiver);
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only once attached, since the reset reads resources. Being hidden halts playback
        // and clears the selection; becoming visible changes nothing, so playback never resumes by
        // itself.
        if (isAdded() && !isVisibleToUser) {
            Intent intent = new Intent("SendClassicData");
            intent.putExtra("DeviceBluData", "20,0,0");
            SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent); //发送本地广播
            isAlive = false;
            playTap = 0;
            if (nowItem != -1) {
                lastBtn.setImageDrawable(getResources().getDrawable(R.mipmap.zanting));
                lastGif.pause();
                nowItem = -1;
            }
        }
    }
}
