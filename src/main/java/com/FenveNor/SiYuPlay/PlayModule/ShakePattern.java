/*
 * A fragment that turns phone shakes into strength values and sends them either as a remote signal
 * to roomFriendID or as a local broadcast. The accelerometer listener stores the largest axis
 * magnitude in max while any axis is over 10, and -1 otherwise. Every 500 ms a Timer thread checks
 * isAlive and max and messages the handler, which sends max minus 10. Hiding the fragment or
 * destroying its view sends a fixed "20,0,0" SendClassicData message and stops the sensor and
 * animation. max and isAlive are written on the UI thread and read on the timer thread.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.FenveNor.SiYuPlay.BaseClass.BaseFragment;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.libpag.PAGFile;
import org.libpag.PAGView;

public class ShakePattern extends BaseFragment {
    private PAGView shake_icon;
    private SensorManager mSensorManager;
    private Sensor mAccelerometerSensor;
    private SensorEventListener sensorEventListener;
    private Handler handler;
    private Timer timer;
    /**
     * One map reused for every outgoing message; it is cleared before each fill so no key from an
     * earlier mode carries over.
     */
    HashMap<String, String> jsonMap = new HashMap<>();
    /**
     * -1 means no shake right now. Otherwise it holds the largest absolute axis reading, always
     * above 10.
     */
    private float max = -1;
    /**
     * Lets timer ticks through only while the fragment is shown and the sensor is registered.
     */
    private boolean isAlive = false;

    @Override
    protected int setViewId() {
        return R.layout.shake_pattern;
    }

    @Override
    protected void findView(View theView) {
        shake_icon=theView.findViewById(R.id.shake_icon);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        MobclickAgent.onEvent(getContext(),"ShakePattern");

        // Built with the no-argument constructor in init, so messages are handled on the thread
        // that runs init. The check on max is repeated because max may have dropped back to -1
        // after the tick sent its message.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (max>=10){
                    if (SiYuPlayApplication.isRemoteControl) {
                        jsonMap.clear();
                        jsonMap.put("userid", PreferenceUtil.getString("userid", ""));
                        // Example: max 14.7 gives (int) 4.7 = 4, sent as the string "4" in remote
                        // mode or as the int extra 4 in local mode.
                        jsonMap.put("data", (int) (max-10) + "");
                        jsonMap.put("mode", "SendCustomizeData");
                        Gson gson = new Gson();
                        SiYuPlayApplication.writeSignal(gson.toJson(jsonMap), SiYuPlayApplication.roomFriendID);
                    } else {
                        Intent intent = new Intent("SendCustomizeData");
                        intent.putExtra("DeviceBluData", (int) (max-10));
                        SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                    }
                }
            }
        };

        PAGFile pagFile = PAGFile.Load(getContext().getAssets(), "shake_animation.pag");
        shake_icon.setPath(pagFile.path());
        shake_icon.setRepeatCount(-1);

        timer=new Timer();
        // First tick after 500 ms, then every 500 ms. Each tick sends at most one message and then
        // sleeps 400 ms on the timer thread.
        timer.schedule(new TimerTask() {
            public void run() {
                if (isAlive){
                    if (max!=-1){
                        handler.sendEmptyMessage(0);
                        try {
                            Thread.sleep(400);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 500, 500);
    }

    @Override
    protected void initEvents() {
        sensorEventListener=new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    float x = sensorEvent.values[0];
                    float y = sensorEvent.values[1];
                    float z = sensorEvent.values[2];
                    // Example: x=12, y=3, z=-9.8 gives max 12. A phone lying still reads about 9.8
                    // on one axis from gravity, which stays under 10 and leaves max at -1.
                    if (Math.abs(x)>10||Math.abs(y)>10||Math.abs(z)>10){
                        max = Math.abs(x) > Math.abs(y) ? Math.abs(x) : Math.abs(y);
                        max = max > Math.abs(z) ? max : Math.abs(z);
                    }else {
                        max=-1;
                    }
                }
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {

            }
        };
    }

    @Override
    protected void loadData() {
        mSensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (mAccelerometerSensor != null) {
                // The listener is registered only when both the sensor service and an
                // accelerometer exist; otherwise max stays -1 and no tick ever sends.
                mSensorManager.registerListener(sensorEventListener, mAccelerometerSensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
        // Sending and the animation start here only if the fragment is already the visible page;
        // otherwise setUserVisibleHint starts them later.
        if (getUserVisibleHint()){
            isAlive = true;
            shake_icon.play();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints that arrive before the fragment is added are ignored, because the sensor manager
        // is only obtained in loadData.
        if(isAdded()){
            if (!isVisibleToUser) {
                if (SiYuPlayApplication.isRemoteControl) {
                    jsonMap.clear();
                    jsonMap.put("userid", PreferenceUtil.getString("userid", ""));
                    jsonMap.put("data", "20,0,0");
                    jsonMap.put("mode", "SendClassicData");
                    Gson gson = new Gson();
                    SiYuPlayApplication.writeSignal(gson.toJson(jsonMap), SiYuPlayApplication.roomFriendID);
                } else {
                    Intent intent = new Intent("SendClassicData");
                    // The same fixed payload that onDestroyView sends, here sent every time the
                    // fragment is hidden.
                    intent.putExtra("DeviceBluData", "20,0,0");
                    SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                }
                // isPlaying marks the active state, so repeated hints in the same direction
                // neither unregister nor register twice.
                if (shake_icon.isPlaying()) {
                    if (mSensorManager != null) {
                        mSensorManager.unregisterListener(sensorEventListener);
                    }
                    isAlive = false;
                    // A tick already queued then finds no shake and sends nothing after the stop.
                    max = -1;
                    shake_icon.pause();
                }
            } else {
                if (!shake_icon.isPlaying()) {
                    isAlive = true;
                    // Re-registering uses the manager from loadData, and it is skipped when no
                    // accelerometer was found.
                    if (mAccelerometerSensor != null) {
                        mSensorManager.registerListener(sensorEventListener, mAccelerometerSensor, SensorManager.SENSOR_DELAY_UI);
                    }
                    shake_icon.play();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued messages so no shake value is sent after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fixed stop payload is sent again here, then the sensor, animation and timer are
        // stopped. The timer reference is cleared once it is cancelled.
        if (SiYuPlayApplication.isRemoteControl) {
            jsonMap.clear();
            jsonMap.put("userid", PreferenceUtil.getString("userid", ""));
            jsonMap.put("data", "20,0,0");
            jsonMap.put("mode", "SendClassicData");
            Gson gson = new Gson();
            SiYuPlayApplication.writeSignal(gson.toJson(jsonMap), SiYuPlayApplication.roomFriendID);
        } else {
            Intent intent = new Intent("SendClassicData");
            intent.putExtra("DeviceBluData", "20,0,0");
            SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(sensorEventListener);
        }
        isAlive = false;
        if (shake_icon.isPlaying()) {
            shake_icon.pause();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
