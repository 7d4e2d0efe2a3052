/*
 * Hosts three remote-control pages (classic, shake and swipe) in a pager driven by a sliding tab
 * strip, opened as a full-screen screen with a transparent status bar. The activity fills two
 * parallel lists, fragments and titles, and the inner adapter serves both by position. The global
 * isRemoteControl flag is raised in onCreate and lowered in onDestroy, and the keep-screen-on
 * window flag spans the same stretch. Every way out goes through finish, which applies the bottom
 * slide animation.
 */
package com.FenveNor.SiYuPlay.MutualModule;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.FenveNor.SiYuPlay.PlayModule.ClassicPattern;
import com.FenveNor.SiYuPlay.PlayModule.ShakePattern;
import com.FenveNor.SiYuPlay.PlayModule.SwipePattern.DelimitBoard_Remote;
import com.FenveNor.SiYuPlay.PlayModule.SwipePattern.NoScrollViewPager;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.ViewFindUtils;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class QuickControl extends AppCompatActivity implements OnTabSelectListener {
    private NoScrollViewPager vp;
    private List<String> mTitles;
    /**
     * Filled in step with mTitles, so index i of each list describes the same page.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private SlidingTabLayout tabLayout;
    private MyPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "QuickControl");
        // Raised before any page fragment is created and lowered only in onDestroy.
        SiYuPlayApplication.isRemoteControl = true;
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(false)
                .init();
        setContentView(R.layout.quick_control);
        mTitles = new ArrayList<>();
        mFragments.add(new ClassicPattern());
        mTitles.add(getString(R.string.classic_pattern));
        mFragments.add(new ShakePattern());
        mTitles.add(getString(R.string.shake_pattern));
        mFragments.add(new DelimitBoard_Remote());
        mTitles.add(getString(R.string.swipe_pattern));
        View decorView = getWindow().getDecorView();

        vp = ViewFindUtils.find(decorView, R.id.view_pager);

        mAdapter = new MyPagerAdapter(getSupportFragmentManager());
        vp.setAdapter(mAdapter);
        // With three pages and a limit of three, all pages stay alive when switching tabs, so none
        // is rebuilt.
        vp.setOffscreenPageLimit(3);
        tabLayout = ViewFindUtils.find(decorView, R.id.magic_indicator);
        // Runs after setAdapter because the tab strip reads its tab titles from the adapter's
        // getPageTitle.
        tabLayout.setViewPager(vp);
        vp.setCurrentItem(0);
        tabLayout.setOnTabSelectListener(this);
        // Highlights the first tab so the strip matches the page set by setCurrentItem(0).
        tabLayout.onPageSelected(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the bottom-out animation replaces the default close
        // transition.
        overridePendingTransition(R.anim.bottom_in, R.anim.bottom_out);
    }

    /**
     * Takes a View so it can serve as a click handler; closing goes through finish, so the
     * animation applies.
     */
    public void hideDeviceControl(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is added on every resume but cleared only here, so the screen stays on until
        // the activity is gone.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SiYuPlayApplication.isRemoteControl = false;
    }

    @Override
    public void onTabSelect(int position) {

    }

    @Override
    public void onTabReselect(int position) {

    }

    /**
     * Returns the fragment instances built in onCreate instead of creating new ones per position.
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
            return mTitles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }
}
