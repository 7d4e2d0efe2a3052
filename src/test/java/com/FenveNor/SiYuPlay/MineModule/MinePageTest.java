/*
 * Robolectric tests of the profile header on the mine tab of MainActivity. The mine helper builds
 * the activity, taps the mine tab and waits until the seeded profile's nickname shows; icon
 * compares the shown gender icon with a drawable resource bitmap by bitmap. Checks cover the
 * header fields, copying the play id and the menu rows, the age and icon rules after a refresh
 * broadcast, and a page closed before the profile reply arrives.
 */
package com.FenveNor.SiYuPlay.MineModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.MainActivity;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.List;

import siyuplay.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MinePageTest {
    /**
     * Set by mine(); icon() reads from it, so mine() must run first in each test.
     */
    private MainActivity a;

    private TextView mine() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.mine).performClick();
        Host.settle(200);
        TextView nick = a.findViewById(R.id.nickName);
        // The nickname arriving shows the profile reply has been applied to the header.
        assertTrue(Host.await(() -> nick.getText().toString().equals("Demo")));
        return nick;
    }

    private boolean icon(int res) {
        // Bitmap.sameAs compares size, config and every pixel.
        Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.sexIcon)).getDrawable()).getBitmap();
        return b.sameAs(((BitmapDrawable) a.getDrawable(res)).getBitmap());
    }

    /** Job 28: avatar, nickname, age, play id (copied), gender icon from personalinformation; the menu opens its pages. */
    @Test
    public void profileHeader() {
        mine();
        // The expected age is computed as whole years between the seeded birth date and today, so
        // it stays right as the current date moves.
        String age = String.valueOf(Period.between(LocalDate.of(1995, 6, 15), LocalDate.now()).getYears());
        assertEquals(age, ((TextView) a.findViewById(R.id.user_age)).getText().toString());
        assertEquals(a.getString(R.string.play_id) + "10001", ((TextView) a.findViewById(R.id.play_id)).getText().toString());
        assertTrue(icon(R.mipmap.user_sex5));
        ImageView header = a.findViewById(R.id.user_header);
        // The avatar loads asynchronously; this waits until it is a bitmap whose pixel (5, 5) has
        // the expected opaque colour.
        assertTrue(Host.await(() -> header.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) header.getDrawable()).getBitmap().getPixel(5, 5) == 0xff3f7fbf));
        a.findViewById(R.id.copyBtn).performClick();
        assertEquals("10001", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // Rows and expected pages are paired by index; each tap's started intent must name the
        // matching class.
        int[] rows = {R.id.mine_function1, R.id.mine_function2, R.id.mine_function3, R.id.mine_function5};
        Class<?>[] pages = {UserInfo.class, UserSetting.class, FeedbackIssue.class, AboutUs.class};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(pages[i].getName(), next.getComponent().getClassName());
        }
    }

    /** Job 28 rules: a refresh shows the age in whole years from the birth date ("" if unreadable) and the gender icon. */
    @Test
    public void headerRefresh() {
        TextView nick = mine();
        // The seeded user record is edited in place, so the next profile fetch returns the case's
        // values.
        BackendServer.User u = BackendServer.start().user("10001");
        LocalDate today = LocalDate.now();
        // Each case is birth date, gender code, expected age: exactly 20 years ago gives 20, one
        // day later gives 19 since that birthday is still to come, and an impossible calendar day
        // gives an empty age.
        String[][] cases = {{today.minusYears(20).toString(), "0", "20"},
                {today.minusYears(20).plusDays(1).toString(), "2", "19"}, {"1990-02-30", "1", ""}};
        for (String[] c : cases) {
            u.age = c[0];
            u.gender = c[1];
            // The nickname is set to the case's date so that waiting for it proves this refresh's
            // reply has arrived.
            u.nickname = c[0];
            // The local broadcast with refresh_tag 1 makes the page fetch the profile again.
            SiYuPlayApplication.localBroadcastManager.sendBroadcast(new Intent("RefreshUserInfo").putExtra("refresh_tag", 1));
            assertTrue(Host.await(() -> nick.getText().toString().equals(c[0])));
            assertEquals(c[2], ((TextView) a.findViewById(R.id.user_age)).getText().toString());
            // Gender 0 and 2 each have their own icon; any other code, here 1, gets the third.
            assertTrue(icon(c[1].equals("0") ? R.mipmap.user_sex4 : c[1].equals("2") ? R.mipmap.user_sex6 : R.mipmap.user_sex5));
        }
    }

    /** Job 28 rule: closing the app before personalinformation answers drops the reply; nothing is thrown on OkHttp's thread. */
    @Test
    public void closedBeforeProfile() {
        // Collects every uncaught throwable, from any thread, raised while the block runs.
        List<Throwable> crashes = Host.uncaught(() -> {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            BackendServer server = BackendServer.start();
            // The tap and the destroy both happen inside the lock, so the profile reply can only
            // arrive after the page is gone.
            synchronized (server) { // the stand-in answers only once this is released
                c.get().findViewById(R.id.mine).performClick();
                Host.settle(200);
                c.pause().stop().destroy();
            }
            // Gives the late reply time to reach the destroyed page after the lock is released.
            Host.settle(2000);
        });
        // Only crashes whose stack trace mentions the mine page count; throwables from other
        // components are dropped.
        crashes.removeIf(e -> !Arrays.toString(e.getStackTrace()).contains(MinePage_SiYuPlay.class.getName()));
        // Compared as a string so a failure prints the crashes it found.
        assertEquals("[]", crashes.toString());
    }
}
