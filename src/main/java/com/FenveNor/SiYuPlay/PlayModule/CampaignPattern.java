/*
 * Plays an online audio track through a hidden video player while driving a device and a
 * horizontal list of jump points from two asset dictionaries. init asks the server for the online
 * file list, loads a per-second frequency table and a name-to-second shortcut table, and builds
 * the time-sorted shortcut list for CampaignAdapter. During playback the progress callback looks
 * up the current second and broadcasts a value on "SendCustomizeData". Pausing, finishing, hiding
 * or destroying the view broadcasts "20,0,0" on "SendClassicData" instead. mSelected holds the URL
 * in play and is empty before the first start and after completion, which decides whether a tap
 * starts afresh or resumes.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.BaseClass.BaseFragment;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.GSYStateUiListener;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.libpag.PAGFile;
import org.libpag.PAGView;

public class CampaignPattern extends BaseFragment {
    /**
     * Empty means no track has started since load or since the last completion. startPlayVideo
     * sets it to the URL, and onAutoComplete clears it.
     */
    String mSelected = "";
    OrientationUtils orientationUtils;
    private StandardGSYVideoPlayer videoPlayer;
    private CampaignAdapter adapter;
    private ImageButton playBtn;
    private PAGView controlGif;
    private RecyclerView shortcutsList;
    private TextView playTime, voiceTitle;
    private ProgressBar progressBar;
    //所有快捷指语音的数据列表
    private List<PublicDataModel> shortcutsBeanList;
    //在线文件中名字包含_JQ的音频列表
    private List<PublicDataModel> onLineFileList = new ArrayList<>();

    //是否播放状态
    private boolean isPlay = false;
    /*存取当前节奏音频的频率
    * key是每一秒，value是频率
    * */
    private Map<String, String> nowVoiceFrequencyDic = new HashMap<>();
    /*存取当前节奏音频的快捷指
    * key是快捷指名字，value是第几秒
    * */
    private Map<String, String> nowVoiceShortcutsDic = new HashMap<>();

    @Override
    protected int setViewId() {
        return R.layout.campaign_pattern;
    }

    @Override
    protected void findView(View view) {
        videoPlayer = view.findViewById(R.id.playerView);
        playBtn = view.findViewById(R.id.playBtn);
        controlGif = view.findViewById(R.id.control_gif);
        shortcutsList = view.findViewById(R.id.shortcutsList);
        playTime = view.findViewById(R.id.play_time);
        progressBar = view.findViewById(R.id.progressBar);
        voiceTitle = view.findViewById(R.id.voiceTitle);
    }

    @Override
    protected void init(Bundle bundle) {
        //从服务器获取在线音频列表
        getOnLineFile();
        // The PAG animation loops without end (repeat count -1). It plays only while the state
        // listener below reports playing and pauses on buffering, pause or completion.
        PAGFile pagFile = PAGFile.Load(requireContext().getAssets(), "slip_animation.pag");
        controlGif.setPath(pagFile.path());
        controlGif.setRepeatCount(-1);
        controlGif.setScaleMode(1);
        GSYVideoOptionBuilder gsyVideoOption = new GSYVideoOptionBuilder();
        GSYSampleCallBack gsyVideoListener = new GSYSampleCallBack() {
            @Override
            public void onAutoComplete(String url, Object... objects) {
                super.onAutoComplete(url, objects);
                // orientationUtils is assigned further down in init, hence the null check here.
                if (orientationUtils != null) {
                    orientationUtils.backToProtVideo();
                }
                // Clearing mSelected makes the next play tap start the first online file again
                // instead of resuming the finished one.
                mSelected = "";
                videoPlayer.onVideoReset();
                videoPlayer.setVisibility(View.GONE);
                isPlay = false;
                playBtn.setImageResource(R.mipmap.campaign_stop);
                controlGif.pause();
                //发送广播设备停止运行
                Intent classicStartOrStop = new Intent("SendClassicData");
                classicStartOrStop.putExtra("DeviceBluData", "20,0,0");
                SiYuPlayApplication.localBroadcastManager.sendBroadcast(classicStartOrStop);
            }
        };
        // Touch gestures are on, rotation with the system and the orientation helper are off, and
        // the stream is cached while it plays. The completion callback above is attached here.
        gsyVideoOption.setIsTouchWiget(true)
                .setRotateWithSystem(false)
                .setCacheWithPlay(true)
                .setNeedOrientationUtils(false)
                .setVideoAllCallBack(gsyVideoListener)
                .build(videoPlayer);

        videoPlayer.setGSYVideoProgressListener(new GSYVideoProgressListener() {
            @Override
            public void onProgress(long progress, long secProgress, long currentPosition, long duration) {
                // currentPosition is in milliseconds, and integer division turns it into whole
                // seconds. For example, 125,400 ms becomes 125 and is shown as 02:05.
                playTime.setText(formatSecondsToMMSS((int) (currentPosition / 1000)));
                String nowKey = String.valueOf(currentPosition / 1000);
                //取到当前的频率
                String frequency = nowVoiceFrequencyDic.get(nowKey);
                if (frequency != null) {
                    Intent refreshVoiceFrequency = new Intent("SendCustomizeData");
                    refreshVoiceFrequency.putExtra("DeviceBluData", Integer.parseInt(frequency));
                    SiYuPlayApplication.localBroadcastManager.sendBroadcast(refreshVoiceFrequency);
                } else {
                    Intent refreshVoiceFrequency = new Intent("SendCustomizeData");
                    refreshVoiceFrequency.putExtra("DeviceBluData", 1);
                    SiYuPlayApplication.localBroadcastManager.sendBroadcast(refreshVoiceFrequency);
                }

            }

        });
        videoPlayer.setGSYStateUiListener(new GSYStateUiListener() {
            @Override
            public void onStateChanged(int state) {
                // Only states 3 and 2 change the UI, and any other state leaves the spinner and
                // button as they are.
                switch (state) {
                    case 3:
                        //缓冲
                        playBtn.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        controlGif.pause();
                        break;
                    case 2:
                        //播放中
                        playBtn.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        controlGif.play();
                        break;
                }
            }
        });

        // It is created with its helper disabled, so it is kept only for backToProtVideo on
        // completion.
        orientationUtils = new OrientationUtils(requireActivity(), videoPlayer);
        orientationUtils.setEnable(false);
        // Each call replaces its map wholesale. A missing or unreadable asset leaves the map empty
        // rather than stopping init.
        parseKeyValueDic("CampaignFrequency/KongJieLinXiaoXiao_Frequency.dic", nowVoiceFrequencyDic);
        parseKeyValueDic("CampaignFrequency/KongJieLinXiaoXiao_Shortcuts.dic", nowVoiceShortcutsDic);

        shortcutsBeanList = new ArrayList<>();
        // HashMap key order is unspecified, so the list is built unordered and sorted next. Name
        // holds the shortcut name, and title holds its second as text.
        for (String key : nowVoiceShortcutsDic.keySet()) {
            PublicDataModel shortcutsBean = new PublicDataModel();
            shortcutsBean.setName(key);
            shortcutsBean.setTitle(nowVoiceShortcutsDic.get(key));
            shortcutsBeanList.add(shortcutsBean);
        }
        //将列表按照时间戳的大小进行排序,交换列表中相邻的两个元素
        for (int i = 0; i < shortcutsBeanList.size() - 1; i++) {
            for (int j = 0; j < shortcutsBeanList.size() - 1 - i; j++) {
                if (Integer.parseInt(shortcutsBeanList.get(j).getTitle()) > Integer.parseInt(shortcutsBeanList.get(j + 1).getTitle())) {
                    PublicDataModel temp = shortcutsBeanList.get(j);
                    shortcutsBeanList.set(j, shortcutsBeanList.get(j + 1));
                    shortcutsBeanList.set(j + 1, temp);
                }
            }
        }

        // The adapter gets this same list, so a tapped position indexes shortcutsBeanList directly
        // in the item handler.
        adapter = new CampaignAdapter(requireContext(), shortcutsBeanList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false);
        shortcutsList.setLayoutManager(layoutManager);
        shortcutsList.setAdapter(adapter);
    }

    /**
     * Minutes are not capped at 59, so 3725 seconds gives 62:05.
     */
    public String formatSecondsToMMSS(int seconds) {
        int minutes = seconds / 60;
        int remainingSeconds = seconds % 60;
        return String.format("%02d:%02d", minutes, remainingSeconds);
    }

    /**
     * 解析 key=value 形式的字典文件
     * @param filePath 文件路径
     *
     */
    public void parseKeyValueDic(String filePath, Map dic) {
        // Lines are gathered in a local map and copied into dic only after reading ends. If
        // reading fails partway, dic still receives the lines parsed before the failure.
        Map<String, String> map = new HashMap<>();
        try {
            InputStream inputStream = requireActivity().getAssets().open(filePath);
            // The asset is copied byte by byte into a temporary file and then read back line by
            // line.
            File tempFile = File.createTempFile("VoiceFrequency", ".dic");

            OutputStream outputStream = new FileOutputStream(tempFile);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, and the loop also stops on a zero-length read.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            inputStream.close();
            outputStream.close();

            // 读取字典文件
            BufferedReader bufferedReader = new BufferedReader(new FileReader(tempFile));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // A limit of 2 splits only at the first '=', so "a=b=c" gives key "a" and value
                // "b=c". A line without '=' is skipped, and a repeated key keeps its last value.
                String[] parts = line.split("=", 2); // 拆分 key=value 形式的行
                if (parts.length == 2) {
                    String key = parts[0].trim(); // 获取 key，去除空格
                    String value = parts[1].trim(); // 获取 value，去除空格
                    map.put(key, value); // 将 key 和 value 添加到 Map 中
                }
            }
            bufferedReader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // dic is cleared even when nothing could be read, which leaves it empty.
        dic.clear();
        dic.putAll(map);
    }


    /**
     * This sends an asynchronous POST with an empty form and the user's token and language as
     * headers. The reply arrives on an OkHttp background thread, so every view change is posted to
     * the UI thread.
     */
    private void getOnLineFile() {
        OkHttpClient client = new OkHttpClient();
        FormBody formBody = new FormBody.Builder().build();
        Request request = new Request.Builder()
                .url("https://files.example:4403/file_management/get_online_files/")
                .addHeader("token", SiYuPlayApplication.tokenUser)
                .addHeader("language", SiYuPlayApplication.nowLanguage)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int code = jsonObject.getInt("code");
                    final String msg = jsonObject.getString("errmsg");
                    if (code == 200) {
                        // The list is rebuilt from scratch on each successful reply: filled here,
                        // then swapped in on the UI thread, where the taps read it.
                        final List<PublicDataModel> rows = new ArrayList<>();
                        JSONArray data = jsonObject.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject itemJson = data.getJSONObject(i);
                            String file_name = itemJson.getString("file_name");
                            // Only names containing "_JQ" are kept. The title drops the last three
                            // characters, so a 10-character name keeps its first 7. The file URL
                            // goes into name and is what startPlayVideo receives.
                            if (file_name.contains("_JQ")) {
                                PublicDataModel publicDataModel = new PublicDataModel();
                                publicDataModel.setTitle(file_name.substring(0, file_name.length() - 3));
                                publicDataModel.setName(itemJson.getString("file_url"));
                                rows.add(publicDataModel);
                            }
                        }
                        // The first kept file gives the displayed title (no title when none is
                        // kept). It is also the file played when nothing has been selected.
                        final String firstTitle = rows.isEmpty() ? "" : rows.get(0).getTitle();
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onLineFileList.clear();
                                onLineFileList.addAll(rows);
                                voiceTitle.setText(firstTitle);
                            }
                        });
                    } else {
                        // A code other than 200 shows the server's errmsg as a toast.
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception exception) {
                    // Parse errors, including a missing "code", "errmsg" or "data" field, end here
                    // with a stack trace and no message to the user.
                    exception.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // getActivity returns null once the fragment is detached, whereas requireActivity
                // would throw. In that case the failure toast is skipped.
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing keeps mSelected, so the next tap resumes from the same spot rather than
                // restarting.
                if (isPlay) {
                    isPlay = false;
                    playBtn.setImageResource(R.mipmap.campaign_stop);
                    videoPlayer.onVideoPause();
                    controlGif.pause();
                    //发送节奏停止播放的消息
                    Intent classicStartOrStop = new Intent("SendClassicData");
                    classicStartOrStop.putExtra("DeviceBluData", "20,0,0");
                    SiYuPlayApplication.localBroadcastManager.sendBroadcast(classicStartOrStop);

                } else if (!mSelected.isEmpty() || !onLineFileList.isEmpty()) {
                    // The guard above lets this branch run only when a track was started before or
                    // an online file is known. Otherwise the tap changes nothing.
                    isPlay = true;
                    playBtn.setImageResource(R.mipmap.campaign_play);
                    // An empty mSelected means nothing has started yet, so playback begins fresh;
                    // otherwise the paused audio resumes. With no online file yet, the tap does
                    // nothing.
                    if (mSelected.isEmpty()) {
                        //用户没有选择就播放第一首音频
                        startPlayVideo(onLineFileList.get(0).getName());
                    } else {
                        videoPlayer.onVideoResume();
                    }
                }
            }
        });

        adapter.setOnItemClickListener(new CampaignAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The title holds the shortcut's second as text, so "45" seeks to 45,000 ms when
                // the player reports state 2.
                String nowVoiceSecond = shortcutsBeanList.get(position).getTitle();
                //播放中则跳转到快捷指对应的秒数
                if (videoPlayer.getCurrentState() == 2) {
                    videoPlayer.seekTo(Long.parseLong(nowVoiceSecond) * 1000);
                } else if (!mSelected.isEmpty() || !onLineFileList.isEmpty()) {
                    // When the player is not in state 2, a tap does not seek. It starts or resumes
                    // playback exactly as the play button does.
                    isPlay = true;
                    playBtn.setImageResource(R.mipmap.campaign_play);
                    if (mSelected.isEmpty()) {
                        //用户没有选择就播放第一首音频
                        startPlayVideo(onLineFileList.get(0).getName());
                    } else {
                        videoPlayer.onVideoResume();
                    }
                }

            }
        });
    }

    private void startPlayVideo(String url) {
        // Resetting first drops any previous stream. The button then hides behind the spinner
        // until the state listener reports playing.
        videoPlayer.onVideoReset();
        playTime.setText("00:00");
        playBtn.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        mSelected = url;
        // 设置播放地址，边播边缓存，标题为空
        videoPlayer.setUp(mSelected, true, "");
        // The player starts and is then hidden, so the fragment shows only its own button, time
        // and animation.
        videoPlayer.startPlayLogic();
        //隐藏播放视图
        videoPlayer.setVisibility(View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The isAdded check keeps this from touching the views when the hint arrives while the
        // fragment is not added. mSelected is kept, so returning and tapping play resumes.
        super.setUserVisibleHint(isVisibleToUser);
        // 当前fragment对用户不可见
        if (isAdded() && !isVisibleToUser) {
            //发送暂停设备运行
            Intent classicStartOrStop = new Intent("SendClassicData");
            classicStartOrStop.putExtra("DeviceBluData", "20,0,0");
            SiYuPlayApplication.localBroadcastManager.sendBroadcast(classicStartOrStop);
            isPlay = false;
            playBtn.setImageResource(R.mipmap.campaign_stop);
            //停止
            videoPlayer.onVideoPause();
            controlGif.pause();
            videoPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This pauses playback and the animation and keeps mSelected for a later resume. Unlike
        // the other stop paths, it sends no broadcast.
        isPlay = false;
        playBtn.setImageResource(R.mipmap.campaign_stop);
        //停止
        videoPlayer.onVideoPause();
        controlGif.pause();
    }

    /**
     * 当fragment从视图中销毁的时候调用此方法，fragment被覆盖后也可能调用此方法
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //发送暂停设备运行
        Intent classicStartOrStop = new Intent("SendClassicData");
        classicStartOrStop.putExtra("DeviceBluData", "20,0,0");
        SiYuPlayApplication.localBroadcastManager.sendBroadcast(classicStartOrStop);
        // This releases every player held by GSYVideoManager, not only this fragment's.
        GSYVideoManager.releaseAllVideos();
    }


}
