/*
 * Robolectric tests of the about page and the tutorial entry on the mine page. AboutUs is checked
 * for its version label, the copied contact text and two policy rows that open PublicWeb. The row
 * helper picks a child of the layout root counted from the end, and web clicks a view, builds the
 * PublicWeb the click asked for and returns its title and the url its WebView loaded.
 * SiYuPlayApplication.systemLang is set before each check, because the chosen links and the
 * tutorial's page-or-video choice follow it.
 */
package com.FenveNor.SiYuPlay.MineModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.MainActivity;
import com.FenveNor.SiYuPlay.MyPlayerVc;
import com.FenveNor.SiYuPlay.PublicWeb;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutUsTest {
    /** Job 33: version, copied contact, privacy policy and user agreement in PublicWeb; tutorial as a web page or, in Chinese, a video. */
    @Test
    public void aboutAndHelp() {
        SiYuPlayApplication.systemLang = "en";
        AboutUs a = Robolectric.buildActivity(AboutUs.class).setup().get();
        // The version label joins a fixed prefix with the version, so this fails if either format
        // changes.
        assertEquals("V : 1.0.0", ((TextView) a.findViewById(R.id.app_ver)).getText().toString());
        TextView contact = a.findViewById(R.id.contact_information);
        contact.performClick();
        // The copied clip must equal the label's own text, so the page copies what it shows.
        assertEquals(contact.getText().toString(), a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // row 2 is the second-to-last child of the root and row 1 the last; each must open
        // PublicWeb with the matching title string and url.
        assertEquals(Arrays.asList(a.getString(R.string.privacy_tip2), "https://qr61.cn/o2vGOZ/qVCxGSE"), web(a, row(a, 2)));
        assertEquals(Arrays.asList(a.getString(R.string.privacy_tip4), "https://qr61.cn/o2vGOZ/qFNDfgR"), web(a, row(a, 1)));

        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.mine).performClick();
        Host.settle(200);
        View tutorial = m.findViewById(R.id.mine_function6);
        assertEquals(Arrays.asList(m.getString(R.string.mine_function6), "https://h5.clewm.net/?url=qr61.cn%2Fo2vGOZ%2FqLvg73S"), web(m, tutorial));
        // The language is changed only after the mine page is built, yet the tap still opens the
        // player, so the tutorial row reads the language when it is clicked.
        SiYuPlayApplication.systemLang = "zh";
        tutorial.performClick();
        Intent video = shadowOf(m).getNextStartedActivity();
        assertEquals(MyPlayerVc.class.getName(), video.getComponent().getClassName());
        // Robolectric's media player only plays data sources registered in advance; the url the
        // intent carries is registered as a 60 second clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getStringExtra("VideoUrl")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MyPlayerVc p = Robolectric.buildActivity(MyPlayerVc.class, video).setup().get();
        StandardGSYVideoPlayer player = p.findViewById(R.id.playerView);
        // Waits up to about 10 seconds for the player to reach state 2.
        assertTrue(Host.await(() -> player.getCurrentState() == 2));
    }

    /** Job 33 rule: the links follow the system language (Chinese policy pages, Japanese tutorial page). */
    @Test
    public void linksByLanguage() {
        SiYuPlayApplication.systemLang = "zh";
        AboutUs a = Robolectric.buildActivity(AboutUs.class).setup().get();
        assertEquals("https://h5.clewm.net/?url=qr61.cn%2Fo2vGOZ%2FqrR76z9", web(a, row(a, 2)).get(1));
        assertEquals("https://h5.clewm.net/?url=qr61.cn%2Fo2vGOZ%2Fq4XEw4j", web(a, row(a, 1)).get(1));
        // Set before MainActivity is built, so the tutorial row picks the Japanese page.
        SiYuPlayApplication.systemLang = "ja";
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.mine).performClick();
        Host.settle(200);
        assertEquals("https://h5.clewm.net/?url=qr61.cn%2Fo2vGOZ%2FqAv3jSF", web(m, m.findViewById(R.id.mine_function6)).get(1));
    }

    private static View row(Activity a, int fromEnd) {
        // The content frame's first child is the page's root layout; fromEnd 1 gives its last
        // child, 2 the one before it.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return root.getChildAt(root.getChildCount() - fromEnd);
    }

    private static List<String> web(Activity from, View tap) {
        tap.performClick();
        // The click only records the intent; PublicWeb is built from that recorded intent here,
        // since Robolectric does not start the next activity itself.
        PublicWeb w = Robolectric.buildActivity(PublicWeb.class, shadowOf(from).getNextStartedActivity()).setup().get();
        return Arrays.asList(((TextView) w.findViewById(R.id.web_title)).getText().toString(),
                shadowOf((WebView) w.findViewById(R.id.webview1)).getLastLoadedUrl());
    }
}
