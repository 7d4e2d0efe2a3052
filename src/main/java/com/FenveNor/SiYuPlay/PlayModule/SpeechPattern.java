/*
 * Drives a connected device by voice. When the fragment is visible and the record-audio permission
 * is held, it starts the platform speech recognizer and turns the first recognized phrase into a
 * gear or strength change. That change is broadcast locally as a "SendClassicData" intent. While
 * listening, the icon pulses through a chain of scale animations that is paused and resumed rather
 * than restarted. If no recognizer activity exists, it starts a service instead and fires
 * speechTap every five seconds through a timer and handler. Hiding or destroying the view
 * broadcasts a "20,0,0" stop command and tears listening down, while gear and strength persist
 * between commands.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.FenveNor.SiYuPlay.BaseClass.BaseFragment;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import pub.devrel.easypermissions.EasyPermissions;

public class SpeechPattern extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    private TextView speechText;
    private ImageView speechIcon;
    private String[] perms;
    private SpeechRecognizer speechRecognizer;
    private Intent serviceIntent;
    private Timer timer;
    private Handler handler;
    private AnimatorSet animatorSet;
    /**
     * Last gear and strength sent. A digit command keeps the strength and a strength phrase keeps
     * the gear, so with these defaults a first "3" sends gear 3 at strength 9.
     */
    private int strengthValue = 9, gearValue = 1;

    @Override
    protected int setViewId() {
        return R.layout.speech_pattern;
    }

    @Override
    protected void findView(View fragmentView) {
        speechText = fragmentView.findViewById(R.id.speechText);
        speechIcon = fragmentView.findViewById(R.id.speechIcon);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Handler bound to the looper of the thread running init. The fallback timer posts here so
        // speechTap runs on that thread instead of the timer thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                speechTap();
            }
        };
        // Starts the pulse so animatorSet exists, then pauses it at once. startSpeech resumes and
        // stopSpeech pauses it, and both need this field to be non-null.
        scaleAnimator(1.0f, 0.9f, 150, true);
        animatorSet.pause();
    }

    /**
     * Each call builds a fresh set that scales both axes together and replaces animatorSet, so
     * pause and resume elsewhere always act on the newest set.
     */
    private void scaleAnimator(float start, float end, long time, boolean change) {
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(speechIcon, "scaleX", start, end);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(speechIcon, "scaleY", start, end);
        animatorSet = new AnimatorSet();
        animatorSet.setDuration(time);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.play(animator1).with(animator2);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // On end, the next leg is built with start and end swapped and the flag flipped:
                // 1.0 to 0.9, then 0.9 to 1.0, and so on, 150 ms each, for as long as it is not
                // paused.
                if (change) {
                    scaleAnimator(0.9f, 1.0f, time, false);
                } else {
                    scaleAnimator(1.0f, 0.9f, time, true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {
        // Only the visible page starts listening; a hidden page waits for
        // setUserVisibleHint(true).
        if (getUserVisibleHint() && askPermission()) {
            startSpeech();
        }
    }

    private boolean askPermission() {
        // Kept in a field so onPermissionsGranted can recheck the same set.
        perms = new String[]{Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            return true;
        } else {
            // When permission is missing, false is returned and listening begins later from
            // onPermissionsGranted instead.
            EasyPermissions.requestPermissions(this, getString(R.string.record_permission), 666, perms);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The granted list may be partial, so the full set is checked again before starting.
        if (EasyPermissions.hasPermissions(getContext(), this.perms))
            startSpeech();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // The hint can arrive while the fragment is not added, when getContext and the views are
        // not usable, so nothing runs then.
        if (isAdded()) {
            if (!isVisible) {//若不是当前可见界面，停止方法
                Intent intent = new Intent("SendClassicData");
                // Stop command, using the same action and extra key as sendBluOrder, with the
                // fields 20,0,0.
                intent.putExtra("DeviceBluData", "20,0,0");
                SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                stopSpeech();
            } else {
                if (askPermission()) {
                    startSpeech();
                }
            }
        }
    }

    void speechTap() {
        //为了兼容PocketSphinx

    }

    private void stopSpeech() {
        // Each resource is checked separately because which ones exist depends on the branch
        // startSpeech took.
        if (null != speechRecognizer) {
            speechRecognizer.stopListening();
        }
        if (null != timer) {
            timer.cancel();
            // Nulled so a later fallback start creates a new Timer, since a cancelled Timer cannot
            // take new tasks.
            timer = null;
        }
        if (null != serviceIntent) {
            getContext().stopService(serviceIntent);
        }
        animatorSet.pause();
    }

    private void startSpeech() {
        speechText.setText("......");
        PackageManager manager = getActivity().getPackageManager();
        // Any activity that handles the recognize-speech intent means the platform recognizer can
        // be used; otherwise the fallback branch runs.
        List<ResolveInfo> info = manager.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (info.size() != 0) {
            // A new recognizer is created on every start; the one it replaces is destroyed first,
            // and the newest one is destroyed in onDestroyView.
            if (null != speechRecognizer) {
                speechRecognizer.destroy();
            }
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Recognition language follows the device default locale.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
            speechRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onBeginningOfSpeech() {
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                }

                @Override
                public void onEndOfSpeech() {
                }

                @Override
                public void onError(int errorCode) {
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                }

                @Override
                public void onReadyForSpeech(Bundle params) {
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                }

                @Override
                public void onResults(Bundle results) {
                    // Only the first hypothesis is used, both for display and as the command.
                    String result = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0);
                    speechText.setText(result);
                    startSpeechControl(result);
                }
            });
            speechRecognizer.startListening(intent);
            // Resumes the paused pulse; the fallback branch leaves it paused.
            animatorSet.resume();
        } else {
            startPocketSphinxService();
            timer = new Timer();
            // The TimerTask runs on the timer's own thread, so it only posts message 0. The first
            // post comes after 1 s, then one every 5 s.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                }
            }, 1000, 5000);
        }
    }

    //语音识别
    private void startPocketSphinxService() {
        // The intent names this app's package, so it is explicit: Android refuses an implicit
        // service intent, and with no such service in the app startService finds nothing.
        serviceIntent = new Intent().setPackage(getContext().getPackageName());
        getContext().startService(serviceIntent);
    }

    private void startSpeechControl(String result) {
        // Digits are tested from 1 to 8 in order and the first hit wins, so "12" selects gear 1.
        // The current strength is kept.
        if (result.contains("1")) {
            sendBluOrder(1, strengthValue);
        } else if (result.contains("2")) {
            sendBluOrder(2, strengthValue);
        } else if (result.contains("3")) {
            sendBluOrder(3, strengthValue);
        } else if (result.contains("4")) {
            sendBluOrder(4, strengthValue);
        } else if (result.contains("5")) {
            sendBluOrder(5, strengthValue);
        } else if (result.contains("6")) {
            sendBluOrder(6, strengthValue);
        } else if (result.contains("7")) {
            sendBluOrder(7, strengthValue);
        } else if (result.contains("8")) {
            sendBluOrder(8, strengthValue);
        } else if (getString(R.string.speech_tip5).contains(result)) {
            sendBluOrder(gearValue, 9);
        } else if (getString(R.string.speech_tip6).contains(result)) {
            sendBluOrder(gearValue, 5);
        } else if (getString(R.string.speech_tip7).contains(result)) {
            sendBluOrder(gearValue, 1);
        }
    }

    private void sendBluOrder(int gear, int strength) {
        this.gearValue = gear;
        this.strengthValue = strength;
        Intent intent = new Intent("SendClassicData");
        // Payload is "1,gear,strength"; for example, gear 4 at strength 5 gives "1,4,5".
        intent.putExtra("DeviceBluData", 1 + "," + gearValue + "," + strengthValue);
        SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sends the same stop command as hiding the page before tearing listening down.
        Intent intent = new Intent("SendClassicData");
        intent.putExtra("DeviceBluData", "20,0,0");
        SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
        stopSpeech();
        if (null != speechRecognizer) {
            // Releases the last recognizer created by startSpeech.
            speechRecognizer.destroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any queued speechTap messages so none run after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
