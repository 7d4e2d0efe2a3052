/*
 * An activity that shows a tab bar of play-mode fragments and a row of toggle buttons, and turns
 * each button press or alarm choice into a five-byte device command. In init, the fragments, their
 * titles and the button visibilities come from the selected device's product_function flags, or
 * from a fixed shake/voice pair in standalone mode. Every command goes through sendBluOrder. It
 * writes the bytes to a BLE characteristic, or, when noBleBluetooth is set, sends them as a
 * one-second advertisement through BeaconManager. The on/off state of most toggles lives only in
 * boolean fields of this instance. The alarm state is kept in preferences under the device's
 * product_code, so it survives restarts. onDateSet packs a picked time into the last two command
 * bytes.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import android.app.Service;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.FenveNor.SiYuPlay.BaseClass.BaseActivity;
import com.FenveNor.SiYuPlay.PlayModule.SwipePattern.SwipePattern;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.BeaconManager;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;
import com.FenveNor.SiYuPlay.ToolView.ViewFindUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;
import com.tencent.qcloud.tuicore.TUIThemeManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AllFunctions extends BaseActivity implements OnTabSelectListener, ViewPager.OnPageChangeListener, OnDateSetListener {

    private SlidingTabLayout tabLayout;
    private ViewPager vp;
    private MyPagerAdapter mAdapter;
    /**
     * mFragments and mTitles are parallel lists: index i in both describes the same page.
     * MyPagerAdapter reads both by position, so every add in init appends to both lists together.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private List<String> mTitles;

    /**
     * 蓝牙广播延迟关闭的定时器
     */
    private Timer bluetoothRadioTimer;

    /**
     * 闹钟选择弹窗
     */
    private TimePickerDialog clockChooseAlert;
    /**
     * 闹钟按钮
     */
    private ImageButton clock_icon;

    /**
     * 音乐电量按钮
     */
    private ImageButton voice_icon;
    /**
     * 加热按钮
     */
    private ImageButton heating_icon;
    /**
     * 放电按钮
     */
    private ImageButton electricity_icon;
    /**
     * 重击按钮
     */
    private ImageButton crit_icon;

    /**
     * 震动
     */
    private Vibrator mVibrator;

    /**
     * 记录加热是否打开
     */
    private boolean isHeating = false;

    /**
     * 记录放电是否打开
     */
    private boolean isElectricity = false;

    /**
     * 记录重击是否打开
     */
    private boolean isCrit = false;

    /**
     * 记录重击是否是4S
     */
    private boolean isCrit4S = false;

    /**
     * 记录音乐电量是否打开
     */
    private boolean isVoice = false;


    /**
     * 记录重击延时的定时器
     */
    private Timer critTimeout;

    /**
     * Layout resource used as this activity's content view.
     */
    @Override
    protected int setViewId() {
        return R.layout.all_functions;
    }

    /**
     * Caches the five toggle buttons. The click handlers in initEvents and the visibility logic in
     * init use these references.
     */
    @Override
    protected void findView() {
        heating_icon = findViewById(R.id.heating_icon);
        electricity_icon = findViewById(R.id.electricity_icon);
        crit_icon = findViewById(R.id.crit_icon);
        voice_icon = findViewById(R.id.voice_icon);
        clock_icon = findViewById(R.id.clock_icon);
    }

    /**
     * Wires one click handler per toggle. Each handler flips its flag, swaps the icon and sends
     * its command code, with mode byte 0x01 for on and 0x00 for off and the last two bytes zero.
     * It vibrates for 50 ms only when switching on.
     */
    @Override
    protected void initEvents() {


        // The alarm uses a stored flag rather than a field. When the alarm is on, a click sends
        // command 0x10 with mode 0 to turn it off. When it is off, the click only opens the time
        // picker; sending the time and saving the flag happen later, in onDateSet.
        clock_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //判断时闹钟关闭还是打开
                try {
                    // Needs a selected device whose JSON has product_code. If the key is missing,
                    // getString throws JSONException, and the catch below rethrows it unchecked,
                    // which ends the activity.
                    String code = SiYuPlayApplication.nowSelectDevice.getDeviceJson().getString("product_code");
                    // The default of false means a device that has never had an alarm set counts
                    // as alarm off.
                    if (PreferenceUtil.getBoolean(code, false)) {
                        //已开启，点击关闭
                        sendBluOrder((byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x00);
                        //保存开关状态
                        PreferenceUtil.commitBoolean(code, false);
                        clock_icon.setImageResource(R.mipmap.clock_icon_n);
                        //提示
                        Toast.makeText(AllFunctions.this, getString(R.string.clock_tip2), Toast.LENGTH_SHORT).show();
                    } else {
                        //显示闹钟选择框
                        clockChooseAlert.show(getSupportFragmentManager(), "all");
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });


        voice_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Music/power toggle, command code 0x0D. For example, switching on sends AA 0D 01
                // 00 00 and switching off sends AA 0D 00 00 00.
                if (isVoice) {
                    isVoice = false;
                    voice_icon.setImageResource(R.mipmap.voice_icon_n);
                    sendBluOrder((byte) 0x0D, (byte) 0x00, (byte) 0x00, (byte) 0x00);
                } else {
                    isVoice = true;
                    voice_icon.setImageResource(R.mipmap.voice_icon);
                    sendBluOrder((byte) 0x0D, (byte) 0x01, (byte) 0x00, (byte) 0x00);
                    // Vibration feedback is given only on the switch to on, as in the other
                    // toggles.
                    mVibrator.vibrate(50);
                }
            }
        });

        heating_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Heating toggle, command code 0x0C, same on/off pattern as the music toggle.
                if (isHeating) {
                    isHeating = false;
                    heating_icon.setImageResource(R.mipmap.heating_icon_n);
                    sendBluOrder((byte) 0x0C, (byte) 0x00, (byte) 0x00, (byte) 0x00);
                } else {
                    isHeating = true;
                    heating_icon.setImageResource(R.mipmap.heating_icon);
                    sendBluOrder((byte) 0x0C, (byte) 0x01, (byte) 0x00, (byte) 0x00);
                    mVibrator.vibrate(50);
                }
            }
        });

        electricity_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discharge toggle, command code 0x1B.
                if (isElectricity) {
                    isElectricity = false;
                    electricity_icon.setImageResource(R.mipmap.electricity_icon_n);
                    sendBluOrder((byte) 0x1B, (byte) 0x00, (byte) 0x00, (byte) 0x00);
                } else {
                    isElectricity = true;
                    electricity_icon.setImageResource(R.mipmap.electricity_icon);
                    sendBluOrder((byte) 0x1B, (byte) 0x01, (byte) 0x00, (byte) 0x00);
                    mVibrator.vibrate(50);
                }
            }
        });

        // Strike toggle, command code 0x0F. On devices that only report the 4-second strike,
        // turning it on also starts a countdown that switches the button back off.
        crit_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //判断4S重击的定时器是否开启
                if (critTimeout != null) {
                    // Any pending countdown is cancelled before toggling. Otherwise a countdown
                    // from an earlier press could reset the flag and icon after the user has
                    // pressed again.
                    critTimeout.cancel();
                    critTimeout = null;
                }
                if (isCrit) {
                    isCrit = false;
                    crit_icon.setImageResource(R.mipmap.crit_icon_n);
                    sendBluOrder((byte) 0x0F, (byte) 0x00, (byte) 0x00, (byte) 0x00);
                } else {
                    isCrit = true;
                    crit_icon.setImageResource(R.mipmap.crit_icon);
                    sendBluOrder((byte) 0x0F, (byte) 0x01, (byte) 0x00, (byte) 0x00);
                    mVibrator.vibrate(50);
                    // isCrit4S is set only in init, when critical_strike is false and
                    // critical_strike_4s is true.
                    if (isCrit4S) {
                        //4S重击，开启倒计时
                        critTimeout = new Timer();
                        // After 4000 ms, only the local flag and icon return to off; this task
                        // sends no command.
                        critTimeout.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Timer tasks run on the timer's own thread, so the view change is
                                // posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        isCrit = false;
                                        crit_icon.setImageResource(R.mipmap.crit_icon_n);
                                    }
                                });
                            }
                        }, 4000);
                    }
                }
            }
        });
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        //关闭遥控模式
        SiYuPlayApplication.isRemoteControl = false;
        // mTitles is created here, before the feature-flag checks below append to it.
        mTitles = new ArrayList<>();
        //初始化闹钟设置弹窗
        clockChooseAlert = new TimePickerDialog.Builder()
                .setCallBack(this)
                .setTitleStringId(null)
                .setCancelStringId(getString(R.string.cancel_btn))
                .setSureStringId(getString(R.string.clock_tip1))
                .setYearText("")
                .setMonthText("")
                .setDayText("")
                .setCyclic(true)
                .setMinMillseconds(System.currentTimeMillis() - (long) 3.1536E12)
                .setMaxMillseconds(System.currentTimeMillis())// 结束最大值，当前时间
                .setCurrentMillseconds(8)//初始滚动时间
                .setThemeColor(getResources().getColor(R.color.alert_bg))
                .setType(Type.HOURS_MINS)
                .setWheelItemTextNormalColor(getResources().getColor(R.color.colorLightGrey))
                .setWheelItemTextSelectorColor(getResources().getColor(R.color.black))
                .setWheelItemTextSize(16)
                .build();
        // The Vibrator is taken from the application context and is used for the 50 ms feedback in
        // every toggle handler.
        mVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        // In standalone mode only the shake and voice tabs are added. The whole feature-flag block
        // is skipped, so the buttons keep the visibility the layout gives them and isCrit4S stays
        // false.
        if (SiYuPlayApplication.isStandaloneMode) {
            mFragments.add(new ShakePattern());
            mTitles.add(getString(R.string.shake_pattern));
            mFragments.add(new VoicePattern());
            mTitles.add(getString(R.string.voice_pattern));
        } else {
            try {
                // With no selected device, no tabs are added and the pager has zero pages.
                // getJSONObject below throws if product_function is absent, and that exception is
                // rethrown unchecked.
                if (SiYuPlayApplication.nowSelectDevice != null) {
                    // A flag missing from product_function counts as false.
                    JSONObject jsonObject = SiYuPlayApplication.nowSelectDevice.getDeviceJson().getJSONObject("product_function");
                    // Tab order follows the order of these checks, not the order of keys in the
                    // JSON. For example, a device with only classic_mode and shake gets Classic at
                    // position 0 and Shake at position 1.
                    if (jsonObject.optBoolean("ai_mode")) {
                        mFragments.add(new AIChatPattern());
                        mTitles.add(getString(R.string.ai_pattern));
                    }
                    if (jsonObject.optBoolean("classic_mode")) {
                        mFragments.add(new ClassicPattern());
                        mTitles.add(getString(R.string.classic_pattern));
                    }
                    if (jsonObject.optBoolean("video_mode")) {
                        mFragments.add(new VideoPattern());
                        mTitles.add(getString(R.string.video_pattern));
                    }
                    if (jsonObject.optBoolean("campaign")) {
                        mFragments.add(new CampaignPattern());
                        mTitles.add(getString(R.string.campaign_pattern));
                    }
                    if (jsonObject.optBoolean("voice_control_mode")) {
                        mFragments.add(new SpeechPattern());
                        mTitles.add(getString(R.string.speech_pattern));
                    }
                    if (jsonObject.optBoolean("shake")) {
                        mFragments.add(new ShakePattern());
                        mTitles.add(getString(R.string.shake_pattern));
                    }
                    if (jsonObject.optBoolean("draw_a_stroke")) {
                        mFragments.add(new SwipePattern());
                        mTitles.add(getString(R.string.swipe_pattern));
                    }
                    if (jsonObject.optBoolean("sound_control_mode")) {
                        mFragments.add(new VoicePattern());
                        mTitles.add(getString(R.string.voice_pattern));
                    }

                    //判断是否支持重击或者4S重击
                    if (jsonObject.optBoolean("critical_strike")) {
                        //支持重击
                        crit_icon.setVisibility(View.VISIBLE);
                    } else if (jsonObject.optBoolean("critical_strike_4s")) {
                        // critical_strike takes precedence. The 4-second countdown is enabled only
                        // when plain strike is absent and the 4s flag is true.
                        crit_icon.setVisibility(View.VISIBLE);
                        isCrit4S = true;
                    } else {
                        //隐藏重击
                        crit_icon.setVisibility(View.GONE);
                    }

                    //判断是否支持加热
                    if (jsonObject.optBoolean("heat")) {
                        // Each of the heating, discharge and music buttons is shown only when its
                        // flag is true and is removed from layout (GONE) otherwise.
                        heating_icon.setVisibility(View.VISIBLE);
                    } else {
                        heating_icon.setVisibility(View.GONE);
                    }

                    //判断是否支持放电
                    if (jsonObject.optBoolean("discharge")) {
                        electricity_icon.setVisibility(View.VISIBLE);
                    } else {
                        electricity_icon.setVisibility(View.GONE);
                    }
                    //判断是否支持音乐电量
                    if (jsonObject.optBoolean("voice_switch")) {
                        voice_icon.setVisibility(View.VISIBLE);
                    } else {
                        voice_icon.setVisibility(View.GONE);
                    }

                    //判断是否支持闹钟
                    if (jsonObject.optBoolean("alarm_clock")) {
                        // The alarm icon starts in the saved state, so it matches what the clock
                        // handler will do on the first click.
                        clock_icon.setVisibility(View.VISIBLE);
                        //判断闹钟处于什么状态
                        String code = SiYuPlayApplication.nowSelectDevice.getDeviceJson().getString("product_code");
                        if (PreferenceUtil.getBoolean(code, false)) {
                            //已开启
                            clock_icon.setImageResource(R.mipmap.clock_icon);
                        } else {
                            //已关闭
                            clock_icon.setImageResource(R.mipmap.clock_icon_n);
                        }
                    } else {
                        clock_icon.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        View decorView = getWindow().getDecorView();
        vp = ViewFindUtils.find(decorView, R.id.vp);
        mAdapter = new MyPagerAdapter(getSupportFragmentManager());
        vp.setAdapter(mAdapter);
        //设置viewPager的缓存页数为7
        vp.setOffscreenPageLimit(7);
        tabLayout = ViewFindUtils.find(decorView, R.id.tl_3);
        tabLayout.setViewPager(vp);
        // nowSelectMode is used as a position in the list built above. Because the page order
        // depends on which flags a device has, the same value can open a different mode on a
        // different device.
        vp.setCurrentItem(SiYuPlayApplication.nowSelectMode);
        tabLayout.setOnTabSelectListener(this);
        // Sets the tab strip's highlight to the same index that the pager has just been moved to.
        tabLayout.onPageSelected(SiYuPlayApplication.nowSelectMode);
        // The page listener is registered after the initial page is set. Its callbacks in this
        // class are empty.
        vp.setOnPageChangeListener(this);
    }

    /**
     * Re-reads the system language on every configuration change and maps it to one supported
     * locale for both the app resources and the TUI chat UI. For example, "de" gives Locale("de"),
     * and an unlisted code such as "nl" falls through to Locale.ENGLISH and TUI language "en".
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        /* 获取Resources */
        Resources resources = getResources();
        /* 获取设置对象 */
        Configuration config = resources.getConfiguration();
        /* 获取屏幕默认设置 */
        DisplayMetrics dm = resources.getDisplayMetrics();
        //获取系统语言
        SiYuPlayApplication.systemLang = config.locale.getLanguage();
        //设置语言类型 和IM配置
        if (SiYuPlayApplication.systemLang.equals("ja")) {
            config.locale = new Locale("ja");
            TUIThemeManager.getInstance().changeLanguage(this, "ja");
        } else if (SiYuPlayApplication.systemLang.equals("de")) {
            config.locale = new Locale("de");
            TUIThemeManager.getInstance().changeLanguage(this, "de");
        } else if (SiYuPlayApplication.systemLang.equals("fr")) {
            config.locale = new Locale("fr");
            TUIThemeManager.getInstance().changeLanguage(this, "fr");
        } else if (SiYuPlayApplication.systemLang.equals("it")) {
            config.locale = new Locale("it");
            TUIThemeManager.getInstance().changeLanguage(this, "it");
        } else if (SiYuPlayApplication.systemLang.equals("ru")) {
            config.locale = new Locale("ru");
            TUIThemeManager.getInstance().changeLanguage(this, "ru");
        } else if (SiYuPlayApplication.systemLang.equals("es")) {
            config.locale = new Locale("es");
            TUIThemeManager.getInstance().changeLanguage(this, "es");
        } else if (SiYuPlayApplication.systemLang.equals("pt")) {
            config.locale = new Locale("pt");
            TUIThemeManager.getInstance().changeLanguage(this, "pt");
        } else if (SiYuPlayApplication.systemLang.equals("ko")) {
            config.locale = new Locale("ko");
            TUIThemeManager.getInstance().changeLanguage(this, "ko");
        } else if (SiYuPlayApplication.systemLang.equals("zh")) {
            config.locale = new Locale("zh");
            TUIThemeManager.getInstance().changeLanguage(this, "zh");
            // Only the Chinese branch sets nowLanguage. The other branches leave its previous
            // value.
            SiYuPlayApplication.nowLanguage = "Chinese";
        } else {
            config.locale = Locale.ENGLISH;
            TUIThemeManager.getInstance().changeLanguage(this, "en");
        }
        /* 重新应用语言设置 */
        resources.updateConfiguration(config, dm);
        // systemLang is read again after the update, so an unsupported system language is stored
        // as "en", not as its original code.
        SiYuPlayApplication.systemLang = config.locale.getLanguage();
        // Both orientation branches are empty, so orientation changes only reach the super call.
        if (getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
        // The super call comes after the locale has been applied to the shared Resources.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void loadData() {

    }

    /**
     * Keeps the screen on and tints the status bar while the screen is visible. onDestroy clears
     * the flag and sets the bar back to white.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setStatusBarColor(getResources().getColor(R.color.BgColor2));
        //设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Stops any running advertisement and cancels the one-second stop timer. If a 4-second strike
     * countdown is still pending, it resets the strike flag and icon locally instead of waiting
     * for the countdown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //关闭蓝牙广播
        BeaconManager.getInstance().stopAdvertising();
        if (bluetoothRadioTimer != null) {
            bluetoothRadioTimer.cancel();
            bluetoothRadioTimer = null;
        }
        if (critTimeout != null) {
            //4S重击定时器结束
            isCrit = false;
            crit_icon.setImageResource(R.mipmap.crit_icon_n);
            critTimeout.cancel();
            critTimeout = null;
        }
        getWindow().setStatusBarColor(getResources().getColor(R.color.white));
        //清除屏幕常亮
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onTabSelect(int position) {

    }

    @Override
    public void onTabReselect(int position) {

    }

    /**
     * Serves pages straight from mFragments and mTitles by position. The page count is the current
     * size of mFragments.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Relies on mTitles having the same length and order as mFragments.
            return mTitles.get(position);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    /**
     * Converts the picked time into minutes since midnight and sends it as command 0x10 with mode
     * 0x01. bAsk carries the high byte and bRun the low byte. For example, 08:30 gives 510, which
     * is hex "1fe", padded to "01fe", so the bytes are 0x01 and 0xFE.
     */
    @Override
    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
        // Formatting to HH:mm and parsing back keeps only the hour and minute in the default time
        // zone, so the picker's date part cannot affect the result.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        String time = dateFormat.format(new Date(millseconds));
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dateFormat.parse(time));
            // The result ranges from 0 for 00:00 to 1439 for 23:59.
            int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            String hexString = Integer.toHexString(minute);
            // Short hex strings are padded so that each byte gets two digits. For example, 00:05
            // gives "5", padded to "05", which sends 0x00 and 0x05.
            if (hexString.length() == 1) {
                sendBluOrder((byte) 0x10, (byte) 0x01, (byte) 0x00, hexToByte("0" + hexString));
            } else if (hexString.length() == 2) {
                sendBluOrder((byte) 0x10, (byte) 0x01, (byte) 0x00, hexToByte(hexString));
            } else if (hexString.length() == 3) {
                // A three-digit value is padded to four digits and split into a high pair and a
                // low pair. For example, "59f" (1439) gives 0x05 and 0x9F.
                hexString = "0" + hexString;
                sendBluOrder((byte) 0x10, (byte) 0x01, hexToByte(hexString.substring(0, 2)), hexToByte(hexString.substring(2, 4)));
            } else {
                sendBluOrder((byte) 0x10, (byte) 0x01, hexToByte(hexString.substring(0, 2)), hexToByte(hexString.substring(2, 4)));
            }
            //保存开关状态
            String code = SiYuPlayApplication.nowSelectDevice.getDeviceJson().getString("product_code");
            // The alarm is saved as on only after the command has been issued. The clock handler
            // uses this flag on the next click.
            PreferenceUtil.commitBoolean(code, true);
            clock_icon.setImageResource(R.mipmap.clock_icon);
            Toast.makeText(this, getString(R.string.clock_tip3), Toast.LENGTH_SHORT).show();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses a two-digit hex string. Values above 0x7F wrap to a negative byte but keep the same
     * bits; for example, "fe" is 254, which casts to -2, which is 0xFE.
     */
    private byte hexToByte(String str) {
        return (byte) Integer.parseInt(str, 16);
    }


    /**
     * Both paths send the same five bytes: header 0xAA, then the command, mode, ask and run bytes.
     */
    private void sendBluOrder(byte bCmd, byte bMode, byte bAsk, byte bRun) {
        //判断是否用蓝牙广播方式发送命令
        if (SiYuPlayApplication.noBleBluetooth) {
            //关闭上次的广播
            BeaconManager.getInstance().stopAdvertising();
            // Cancels the stop timer of an earlier send, so it cannot cut short the advertisement
            // started below.
            if (bluetoothRadioTimer != null) {
                bluetoothRadioTimer.cancel();
                bluetoothRadioTimer = null;
            }
            byte[] bytes = new byte[5];
            bytes[0] = (byte) 0xAA;
            bytes[1] = bCmd;
            bytes[2] = bMode;
            bytes[3] = bAsk;
            bytes[4] = bRun;
            //开始广播
            BeaconManager.getInstance().startAdvertising(65440, bytes);
            if (bluetoothRadioTimer == null) {
                // A fresh one-shot timer stops this advertisement after 1000 ms. A new send within
                // that second stops the old advertisement and restarts the window.
                bluetoothRadioTimer = new Timer();
                //1秒后关闭广播
                bluetoothRadioTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        //关闭广播
                        BeaconManager.getInstance().stopAdvertising();
                    }
                }, 1000);
            }
        } else {
            // Writes to characteristic1UUID of the service on the stored bleDevice. Both write
            // callbacks are empty, so neither success nor failure changes any state here.
            byte[] bCommand = new byte[5];
            //包头
            bCommand[0] = (byte) 0xAA;
            bCommand[1] = bCmd;
            bCommand[2] = bMode;
            bCommand[3] = bAsk;
            bCommand[4] = bRun;
            //发送命令
            BleManager.getInstance().write(
                    SiYuPlayApplication.bleDevice,
                    SiYuPlayApplication.serviceUUID,
                    SiYuPlayApplication.characteristic1UUID,
                    bCommand,
                    new BleWriteCallback() {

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
