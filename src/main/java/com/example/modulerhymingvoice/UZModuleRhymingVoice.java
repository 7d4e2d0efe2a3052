package com.example.modulerhymingvoice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleRhymingVoice {
    private static final int msgWhat = 0x1001;//定义handler信息标识
    private static final int refreshTime = 100;//定义定时历史时间值
    private MediaRecorder myRecorder;//录音组件
    private String outputFile;//录音组件保存文件的路径
    private final Handler handler;
    int blockSize = 2048; // set the block size
    RecordAudio recordTask; // creates a thread for recording audio
    static boolean started = false; // set the started flag
    private RealDoubleFFT transformer; // create FFT object

    boolean[] getNew = new boolean[]{true, true, true};
    double[] max = new double[3]; //max experienced for each string
    int[] maxIndex = new int[]{1, 4, 9};
    int[] topFreq = new int[3];
    int frequency = 44100; // sample frequency for audio recording
    int channelConfiguration = AudioFormat.CHANNEL_IN_STEREO; // the channel configuration
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT; // audio encoding
    double avgAmp = 0;
    double threshold = 1; // amplitude threshold to be met
    ArrayList<Integer> storedMaxFreq = new ArrayList<Integer>();

    private RhythmListener listener;
    float volume = 10000;

    private Visualizer visualizer;

    public UZModuleRhymingVoice(RhythmListener listener) {
        this.listener = listener;
        /**
         * 自定义Handler
         */
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // If a poll is already queued, this one ends without rescheduling, so only one 100
                // ms polling loop runs.
                if (hasMessages(msgWhat)) {
                    return;
                }
                volume = myRecorder.getMaxAmplitude();//获取声压值
                JSONObject decibel = new JSONObject();
                try {
                    decibel.put("meter", volume);//封装返回数据
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The next amplitude read is queued refreshTime (100 ms) later.
                handler.sendEmptyMessageDelayed(msgWhat, refreshTime);
            }
        };
    }

    public void jsmethod_startRhyming() {
        // started is static, so the flag is shared by every instance.
        started = true;
        recordTask = new RecordAudio();
        // The FFT is sized to blockSize, to match the buffer filled from each capture.
        transformer = new RealDoubleFFT(blockSize);
        recordTask.execute();
    }

    public void jsmethod_stopRhyming() {
        try {
            recordTask.cancel(true);
            started = false;
            // The task returned as soon as capture began; disabling the visualizer ends the captures.
            visualizer.setEnabled(false);
        } catch (Exception e) {
            Log.i("--", "");
        }

    }

    /**
     * 释放录音麦克风资源
     */
    public void destroyRhyming() {
        jsmethod_stopRhyming();
        // There is no visualizer yet before the first start.
        if (visualizer != null) {
            visualizer.release();
        }
    }

    /**
     * 开始录音
     */
    public void jsmethod_startRecord(Context context) {
        outputFile = context.getFilesDir().getAbsoluteFile() + "/" + UUID.randomUUID().toString() + ".m4a";
        myRecorder = new MediaRecorder();
        myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        myRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        myRecorder.setAudioSamplingRate(44100);
        myRecorder.setAudioChannels(1);
        myRecorder.setAudioEncodingBitRate(32000);
        myRecorder.setOutputFile(outputFile);
        try {
            myRecorder.prepare();
            myRecorder.start();

            // Polling starts only after prepare and start return without an exception.
            handler.sendEmptyMessageDelayed(msgWhat, refreshTime);
        } catch (Exception e) {
            // prepare or start failed (microphone busy, no permission): the recorder is freed.
            myRecorder.release();
        }
    }

    /**
     * 停止录音
     */
    public void stopRecordhandle() {
        try {
            // Queued polls are removed first, so the handler does not read the amplitude of the
            // recorder being stopped and released.
            handler.removeMessages(msgWhat);
            try {
                myRecorder.stop();
            } catch (RuntimeException e) {
                // stop throws when nothing was recorded yet; the recorder is released and the
                // file deleted all the same.
                Log.i("--", "");
            }
            myRecorder.release();
            if (outputFile == null || outputFile.length() == 0) {

                return;
            }
            // The file just recorded is deleted here, so stopping a recording never leaves it on
            // disk.
            File oldFile = new File(outputFile);

            if (oldFile.exists() && oldFile.isFile()) {
                boolean result = oldFile.delete();
                if (result) {
                    System.out.println("删除单个文件" + outputFile + "成功！");
                } else {
                    System.out.println("删除单个文件" + outputFile + "失败！");
                }
            } else {
                System.out.println("删除单个文件失败：" + outputFile + "不存在！");
            }
        } catch (Exception e) {
            Log.i("--", "");
        }
    }

    public void jsmethod_stopRecord() {
        stopRecordhandle();
    }

    public class RecordAudio extends AsyncTask<Void, double[], Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // A visualizer left from an earlier start is released before it is replaced.
            if (visualizer != null) {
                visualizer.release();
            }
            // Session 0 attaches the visualizer to the output mix.
            visualizer = new Visualizer(0);
            visualizer.setEnabled(false);

            int maxCaptureRate = Visualizer.getMaxCaptureRate();
            // The largest supported capture size is used.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                                  int samplingRate) {

                    double[] toTransform = new double[blockSize];

                    // toTransform holds blockSize (2048) values, so the captured waveform must not
                    // be longer than that.
                    for (int i = 0; i < bytes.length; i++) {
                        toTransform[i] = ((bytes[i] & 0xFF) - 128) / 8192.0; // unsigned 8-bit samples centred on 128
                    }

                    transformer.ft(toTransform); // do FFT on data

                    getFrequency(toTransform, 0, 1, 2); // get Max experienced so far and the frequency accompanied

                    publishProgress(toTransform);
                    // triggers onProgressUpdate
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                             int samplingRate) {

                }

            };
            visualizer.setDataCaptureListener(captureListener,
                    maxCaptureRate, true, false);
            visualizer.setScalingMode(Visualizer.SCALING_MODE_AS_PLAYED);
            visualizer.setEnabled(true);
            // The task ends right away. Capture continues through the listener until stop
            // disables the visualizer.
            return null;
        }

        protected void onProgressUpdate(double[]... toTransform) {
            updateText(0, 1, 2);
        }

    }

    /**
     * Stores the latest peak frequency and reports the estimated rhythm to the listener.
     */
    public void updateText(int arb, int otherIndex1, int otherIndex2) {
        if (max[arb] > threshold) {
            //store the most recent frequency to get an average, store more notes to get more accurate results
            if (storedMaxFreq.size() < 6) {
                storedMaxFreq.add(topFreq[arb]);
            } else {

                int[][] bin = new int[8][2]; //give 8 possible bins for each frequency just in case expand to add more
                ArrayList<Integer> binIndexList = new ArrayList<Integer>();
                ArrayList<Integer> currentList = new ArrayList<Integer>();
                ArrayList<Integer> tempList = new ArrayList<Integer>();
                tempList.addAll(storedMaxFreq);
                storedMaxFreq.clear();
                // The newest frequency goes to the front and the oldest, at index 6, is dropped.
                // The window always holds six entries once it is full.
                storedMaxFreq.add(0, topFreq[arb]);
                storedMaxFreq.addAll(1, tempList);
                storedMaxFreq.remove(6);

                //separate each frequency into bins
                for (int i = 0; i < storedMaxFreq.size(); i++) {
                    // Each value goes into the first bin with the same frequency, or into the
                    // first empty bin. A bin is empty while its frequency is 0, so a stored
                    // frequency of 0 can never be counted as a repeat.
                    for (int k = 0; k < bin.length; k++) {
                        if (bin[k][0] != 0) {
                            if (storedMaxFreq.get(i) == bin[k][0]) {
                                bin[k][1]++;
                                break;
                            }
                        }
                        if (bin[k][0] == 0) {
                            bin[k][0] = storedMaxFreq.get(i);
                            break;
                        }

                    }
                }

                int avg = 0;
                for (int j = 0; j < storedMaxFreq.size(); j++) avg += storedMaxFreq.get(j);
                avg = avg / storedMaxFreq.size();
                int bigDiff = 100000;
                int keyFreq = 0;
                // keyFreq is the stored value closest to the integer average. Because the
                // comparison is strict, a tie keeps the earlier and newer value.
                for (int l = 0; l < storedMaxFreq.size(); l++) {
                    if (Math.abs(avg - storedMaxFreq.get(l)) < bigDiff) {
                        bigDiff = Math.abs(avg - storedMaxFreq.get(l));
                        keyFreq = storedMaxFreq.get(l);
                    }
                }

                // weighted average of the repeated frequencies
                int nAvg = 0;
                int div = 0;
                for (int n = 0; n < bin.length; n++) {
                    if (bin[n][1] > 0) {
                        binIndexList.add(n); // keep track of the usable bins - to keep track of all good bins
                        // bin[n][1] counts the repeats after the first occurrence, so count + 1 is
                        // the number of times the value was seen. It weights that frequency in the
                        // average.
                        nAvg += bin[n][0] * (bin[n][1] + 1);
                        div += (bin[n][1] + 1);

                    } else if (bin[n][1] == 0) {
                        currentList.add(bin[n][0]);
                    }
                }

                //Remove all anomalous notes
                for (int t = 0; t < binIndexList.size(); t++){
                    if(bin[binIndexList.get(t)][0] != keyFreq){
                        // Repeated frequencies outside 79% to 121% of keyFreq are taken back out
                        // of the weighted sum with the same weight they were added with.
                        if(bin[binIndexList.get(t)][0] < keyFreq * .79 || bin[binIndexList.get(t)][0] > keyFreq * 1.21){
                            nAvg -= (bin[binIndexList.get(t)][0])*((bin[binIndexList.get(t)][1]) + 1);
                            div -= ((bin[binIndexList.get(t)][1]) + 1);
                        }
                    }
                }

                //Do we have anything remaining we can use?
                for (int m = 0; m < currentList.size(); m++) {
                    // Frequencies seen only once are added with weight 1, but only when they lie
                    // within 10% of keyFreq.
                    if(currentList.get(m) > keyFreq * .9 && currentList.get(m) < keyFreq * 1.1){
                        nAvg += (currentList.get(m));
                        div++;
                    }

                }

                // div can reach 0 when every bin was filtered out. This check keeps the division
                // from failing.
                if (div > 0) {
                    nAvg = (int) Math.round((double) (nAvg / div));
                } else {
                    nAvg = 0;
                }
                if (listener != null) {
                    // Integer division maps the average to a small rhythm number, so 480 gives 4 -
                    // 3 = 1. When nothing survives the filters, nAvg is 0 and the listener gets
                    // -3.
                    listener.getRhythm(nAvg / 100 - 3);
                }
            }
        }
    }

    public void getAvg(double[] toTransform) {
        double avgSum = 0; // set sum
        for (int i = 5; i < 201; i++) {
            avgSum += toTransform[i];
        }
        // Bins 5 to 200 are 196 values. The sum is divided by 195 and scaled by 200.
        avgAmp = avgSum / 195 * 200;
        avgAmp = (int) Math.abs(avgAmp);
    }

    public void getFrequency(double[] toTransform, int string, int otherIndex1, int otherIndex2) {
        // The peak is searched again only while getNew is set. Otherwise the amplitude is reread
        // at the bin already kept.
        if (getNew[string]) {
            max[string] = (toTransform[0]); //save as the current max value
            for (int i = 25; i < 300; i++) { // search the peak within bins 25..299
                // Bins already chosen by the other two indices are skipped, so each index settles
                // on a different peak.
                if (toTransform[i] > max[string] && (i != maxIndex[otherIndex1] && i != maxIndex[otherIndex2]) && i != 0) {
                    max[string] = (toTransform[i]); // save the max experienced for the string
                    maxIndex[string] = i;
                }
            }
            // The bin index becomes a frequency in steps of 12, so a peak at bin 30 is stored as
            // 360.
            topFreq[string] = maxIndex[string] * 12; // save the respective frequency
        } else {
            max[string] = (toTransform[maxIndex[string]]);
        }
    }
}
