/*
 * Turns microphone loudness into device levels sent as "SendCustomizeData" broadcasts. A
 * MediaRecorder records from the microphone, and a Timer ticks every 500 ms. While isAlive is set,
 * each tick posts to a Handler that reads the peak amplitude, turns it into a decibel-style
 * figure, and sends an integer level for loud enough sound. startRecorder and stopRecorder keep
 * isAlive, the wave animation and the button text in step. Visibility changes, button taps and
 * permission results drive them. Becoming hidden, tapping stop, or losing the view sends the fixed
 * "20,0,0" payload on "SendClassicData".
 */
package com.FenveNor.SiYuPlay.PlayModule;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.FenveNor.SiYuPlay.BaseClass.BaseFragment;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.BitmapUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.libpag.PAGFile;
import org.libpag.PAGView;

import pub.devrel.easypermissions.EasyPermissions;

public class VoicePattern extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    /**
     * True between startRecorder and stopRecorder; the timer thread reads it to decide whether to
     * post a tick.
     */
    private boolean isAlive = false;
    private Button controlBtn;
    private TextView controlTIp;
    private TextView controlTIp2;
    private PAGView musicWave;
    /**
     * Null while stopped; startRecorder builds a new one only when this is null.
     */
    private MediaRecorder mMediaRecorder;
    private String[] perms;
    private Handler handler;
    private Timer timer;

    @Override
    protected int setViewId() {
        return R.layout.voice_pattern;
    }

    @Override
    protected void findView(View v) {
        controlBtn = v.findViewById(R.id.controlBtn);
        controlTIp = v.findViewById(R.id.controlTIp);
        controlTIp2 = v.findViewById(R.id.controlTIp2);
        musicWave = v.findViewById(R.id.musicWave);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        MobclickAgent.onEvent(requireContext(), "VoicePattern");
        // Built with no looper argument, so it handles messages on the thread that runs init, and
        // the timer's ticks are processed there.
        handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);

                if(mMediaRecorder!=null){

                    double value = 0;
                    // getMaxAmplitude gives the peak since its previous call, so each tick sees
                    // the loudest moment of roughly the last 500 ms.
                    double ratio = mMediaRecorder.getMaxAmplitude() / 100.0;
                    double db = -1;// 分贝
                    // An amplitude of 100 or less gives a ratio of at most 1, so db stays -1 and
                    // nothing is sent.
                    if (ratio > 1){
                        db = 30 * Math.log10(ratio);
                    }

                    // Example: amplitude 10000 gives ratio 100, db 60, level 8.75, value 7. Sending
                    // needs db above 38, which means an amplitude of about 1850 or more, and the
                    // smallest value sent is 2.
                    if(db>38){
                        Intent intent = new Intent("SendCustomizeData");
                        double level = (db-25)/4;
                        value = (int)level-1;

                        intent.putExtra("DeviceBluData",(int)value);
                        SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                    }
                }
            }
        };

        // Loads the wave animation from assets and sets it to loop forever (-1); it only runs
        // while recording.
        PAGFile pagFile = PAGFile.Load(requireContext().getAssets(), "voice_animation.pag");
        musicWave.setPath(pagFile.path());
        musicWave.setRepeatCount(-1);
        timer = new Timer();
        // First tick after 500 ms, then every 500 ms on the timer thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isAlive) {
                    handler.sendEmptyMessage(0);
                }
            }
        }, 500, 500);
    }

    @Override
    protected void loadData() {
        // Starts only when the fragment is marked visible. If permission still has to be asked
        // for, the start moves to onPermissionsGranted.
        if(getUserVisibleHint() ){
            if (askPermission()) {
                startRecorder();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing the result on lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int i, @NonNull List<String> list) {
        // Checks the full perms set again rather than trusting the granted list.
        if (EasyPermissions.hasPermissions(requireContext(), perms)) {
            startRecorder();
        }
    }

    @Override
    public void onPermissionsDenied(int i, @NonNull List<String> list) {

    }

    private boolean askPermission() {
        perms =  new String[]{android.Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(requireContext(), perms)) {
            return true;
        } else {
            // Request code 666 is passed to EasyPermissions with the rationale string.
            EasyPermissions.requestPermissions(this, getString(R.string.record_permission), 666, perms);
            return false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility hints can come before the fragment is attached; without this check the
        // context and views used below would not be there.
        if(isAdded()){
            if (!isVisibleToUser) {
                //code for Fragment not visible
                Intent intent = new Intent("SendClassicData");
                intent.putExtra("DeviceBluData","20,0,0");
                SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                stopRecorder();
            }else{
                if (askPermission()) {
                    startRecorder();
                }
            }
        }
    }

    /**
     * Does nothing when no recorder exists. Otherwise it returns the animation, isAlive and the
     * button to the idle state.
     */
    private void stopRecorder(){
        if(mMediaRecorder != null){
            try {
                mMediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Released and cleared even if stop threw (nothing recorded yet), so the microphone is
            // freed and the next start builds a new recorder.
            mMediaRecorder.release();
            mMediaRecorder=null;
            musicWave.pause();
            isAlive = false;
            controlBtn.setText(R.string.voice_control_tip1);
            controlBtn.setBackgroundResource(R.mipmap.btn_bg3);
            controlBtn.setTextColor(getResources().getColor(R.color.text_color2));
            controlTIp.setText(R.string.voice_control_tip3);
        }
    }

    /**
     * Failures in prepare or start are only logged; the animation, isAlive and the running button
     * state are set either way.
     */
    private void startRecorder(){
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            File file = new File(BitmapUtils.getFilesPath(requireContext()), "hello.log");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Output goes to "hello.log" in the app files directory, which is created first if it
            // is missing.
            mMediaRecorder.setOutputFile(file.getAbsolutePath());
            // 设置最大录音时间 60 * 10 * 1000 = 10分钟
            mMediaRecorder.setMaxDuration(60 * 10 * 1000);
            // The recorder stops by itself at that limit; a new one takes over so voice mode goes on.
            mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecorder();
                        startRecorder();
                    }
                }
            });
        }
        try {
            mMediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mMediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        musicWave.play();
        isAlive = true;
        controlBtn.setText(R.string.voice_control_tip2);
        controlBtn.setBackgroundResource(R.mipmap.btn_bg1);
        controlBtn.setTextColor(getResources().getColor(R.color.white));
        controlTIp.setText(R.string.voice_control_tip4);
    }

    @Override
    protected void initEvents() {
        controlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The animation's play state decides whether a tap stops or starts recording.
                if(musicWave.isPlaying()){
                    stopRecorder();

                    Intent intent = new Intent("SendClassicData");
                    intent.putExtra("DeviceBluData","20,0,0");
                    SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                }else{
                    if(askPermission()){
                        startRecorder();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any ticks still queued so none run after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        // Sends the stop payload, releases the recorder and cancels the timer whenever the view
        // goes away, so no further ticks are scheduled.
        super.onDestroyView();
        Intent intent = new Intent("SendClassicData");
        intent.putExtra("DeviceBluData","20,0,0");
        SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
        if(mMediaRecorder != null){
            stopRecorder();
        }
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
    }

}
