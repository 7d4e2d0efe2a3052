/*
 * About screen that shows the installed version, copies the contact text to the clipboard on tap,
 * and opens the privacy policy or user agreement in PublicWeb. The page address and title reach
 * PublicWeb through static fields of SiYuPlayApplication, not Intent extras, so they are set
 * before startActivity.
 */
package com.FenveNor.SiYuPlay.MineModule;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.FenveNor.SiYuPlay.BaseClass.BaseActivity;
import com.FenveNor.SiYuPlay.PublicWeb;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;

/**
 * @description  关于我们模块
 */
public class AboutUs extends BaseActivity {

    private TextView app_ver;
    private PackageInfo packageInfo;
    private TextView contact_information;

    @Override
    protected int setViewId() {
        return R.layout.about_us;
    }

    @Override
    protected void findView() {
        app_ver = findViewById(R.id.app_ver);
        contact_information = findViewById(R.id.contact_information);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // The status bar color is switched here and set back to white in onDestroy.
        getWindow().setStatusBarColor(getResources().getColor(R.color.BgColor5));
        PackageManager pm = getPackageManager();
        try {
            // Flags 0 asks for the basic package info, which includes versionName.
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Shown as "V : " plus versionName, e.g. "V : 1.2.0" for a versionName of 1.2.0.
        app_ver.setText("V : " + packageInfo.versionName);
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().setStatusBarColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void initEvents() {
        contact_information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text currently shown in the view is what gets copied.
                copyText(contact_information.getText().toString());
            }
        });
    }

    //复制文本
    private void copyText(String copytext) {
        ClipboardManager clipboardManager;
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The label "copy text" only describes the clip; the copied content replaces whatever was
        // on the primary clip before.
        ClipData clipData = ClipData.newPlainText("copy text", copytext);
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(AboutUs.this, R.string.copy_complete, Toast.LENGTH_SHORT).show();
    }

    //查看隐私政策
    public void aboutTap1(View view) {
        // systemLang must be non-null because equals is called on it; "zh" picks the first address
        // and any other value picks the second.
        if (SiYuPlayApplication.systemLang.equals("zh")){
            SiYuPlayApplication.webUrl = "https://h5.clewm.net/?url=qr61.cn%2Fo2vGOZ%2FqrR76z9";
        }else{
            SiYuPlayApplication.webUrl = "https://qr61.cn/o2vGOZ/qVCxGSE";
        }
        SiYuPlayApplication.webTitle = getString(R.string.privacy_tip2);
        Intent intent = new Intent(this, PublicWeb.class);
        startActivity(intent);
    }

    //用户协议
    public void aboutTap2(View view) {
        // Same language choice as aboutTap1, applied to the user agreement pages and title.
        if (SiYuPlayApplication.systemLang.equals("zh")){
            SiYuPlayApplication.webUrl = "https://h5.clewm.net/?url=qr61.cn%2Fo2vGOZ%2Fq4XEw4j";
        }else{
            SiYuPlayApplication.webUrl = "https://qr61.cn/o2vGOZ/qFNDfgR";
        }
        SiYuPlayApplication.webTitle = getString(R.string.privacy_tip4);
        Intent intent = new Intent(this, PublicWeb.class);
        startActivity(intent);
    }
}
