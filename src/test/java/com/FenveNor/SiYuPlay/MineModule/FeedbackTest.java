/*
 * Robolectric tests of sending feedback and reading the history, with the server's stored feedback
 * read back as proof. submitFeedback covers the empty-text refusal, the three-photo limit and
 * removing a photo; historyDetailsAndRead sends two entries, replies to one and follows the unread
 * count through history, thread and photo preview. The pick helper taps the add tile, chooses a
 * row of the source sheet, writes real PNG files and hands them to the picture selector's result
 * listener as if the user chose them. The last helper returns the root layout's last child, which
 * is tapped as the submit button.
 */
package com.FenveNor.SiYuPlay.MineModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.MainActivity;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import siyuplay.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest {
    /**
     * One server per test instance, started before any activity is built and queried afterwards
     * for what the pages sent.
     */
    private final BackendServer server = BackendServer.start();

    /** Job 31: feedback text (empty refused) with photos from album and camera (three at most, one removed) is stored by the server. */
    @Test
    public void submitFeedback() throws Exception {
        FeedbackIssue f = Robolectric.buildActivity(FeedbackIssue.class).setup().get();
        // Submitting before any text is typed must be refused with the submission hint toast.
        last(f).performClick();
        Host.settle(300);
        assertEquals(f.getString(R.string.submission_tip), ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.content)).setText("It stops after a minute");
        // Four photos are offered over two picks, but only three are kept; with the grid full no
        // add tile remains, so item 2 still shows a remove button.
        pick(f, 1, 2);
        pick(f, 0, 2);
        RecyclerView photos = f.findViewById(R.id.photoList);
        assertEquals(3, photos.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, photos.getChildAt(2).findViewById(R.id.remove_image).getVisibility());
        // Removing one photo frees a slot: position 2 turns back into the add tile, whose remove
        // button is hidden.
        photos.getChildAt(0).findViewById(R.id.remove_image).performClick();
        Host.settle(200);
        assertEquals(View.GONE, photos.getChildAt(2).findViewById(R.id.remove_image).getVisibility());
        last(f).performClick();
        // The page finishing marks a successful upload; await polls for about 10 seconds at most.
        assertTrue(Host.await(f::isFinishing));
        assertEquals("It stops after a minute", server.feedback().get(0).content);
        // Three photos minus the removed one leaves two uploaded images.
        assertEquals(2, server.feedback().get(0).images.size());
    }

    /** Job 31: history shows reply and read state, the thread opens with its photo preview, reading clears the unread count. */
    @Test
    public void historyDetailsAndRead() throws Exception {
        // Sent in this order, so the server list holds the photo-less entry at index 0 and the one
        // with a photo at index 1.
        submit("No photo", 0);
        submit("With photo", 1);
        List<BackendServer.Feedback> sent = server.feedback();
        assertEquals(Arrays.asList(0, 1), Arrays.asList(sent.get(0).images.size(), sent.get(1).images.size()));
        server.reply(sent.get(1).id, "Fixed in 1.1.0");
        // Building the main page fetches the unread count; the single reply makes it 1.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.await(() -> SiYuPlayApplication.feedbackCount == 1));

        FeedbackHistory h = Robolectric.buildActivity(FeedbackHistory.class).setup().get();
        ListView list = h.findViewById(R.id.friend_list);
        assertTrue(Host.await(() -> list.getChildCount() == 2));
        // The later submission is listed first with the replied label, the earlier one second with
        // the no-reply label.
        assertEquals(Arrays.asList("With photo", h.getString(R.string.recovered)), Host.texts(list.getChildAt(0)).subList(0, 2));
        assertEquals(Arrays.asList("No photo", h.getString(R.string.no_reply)), Host.texts(list.getChildAt(1)).subList(0, 2));
        // The read-state marker shows only on the entry that has an unread reply.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.read_state).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.read_state).getVisibility());

        // The item click only records the intent; the details page is then built from it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        FeedbackDetails d = Robolectric.buildActivity(FeedbackDetails.class, shadowOf(h).getNextStartedActivity()).setup().get();
        ListView thread = d.findViewById(R.id.friend_list);
        assertTrue(Host.await(() -> thread.getChildCount() == 2));
        List<String> own = Host.texts(thread.getChildAt(0)), reply = Host.texts(thread.getChildAt(1));
        // Text index 1 of each bubble is skipped; indexes 0 and 2 hold the sender label and the
        // message.
        assertEquals(Arrays.asList(d.getString(R.string.my_feedback), "With photo"), Arrays.asList(own.get(0), own.get(2)));
        assertEquals(Arrays.asList(d.getString(R.string.system_recovery), "Fixed in 1.1.0"), Arrays.asList(reply.get(0), reply.get(2)));
        // The reply carries no photos, so its image block is hidden.
        assertEquals(View.GONE, thread.getChildAt(1).findViewById(R.id.image_layout).getVisibility());
        thread.getChildAt(0).findViewById(R.id.image_view1).performClick();
        Host.settle(200);
        // Tapping the thumbnail opens a preview dialog whose pager holds exactly the one uploaded
        // photo.
        assertEquals(1, Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ViewPager.class).getAdapter().getCount());
        // Opening the thread marks the reply read, bringing the global count back to 0.
        assertTrue(Host.await(() -> SiYuPlayApplication.feedbackCount == 0));
    }

    /**
     * Sends one feedback entry with the given text and number of album photos and waits for the
     * page to finish.
     */
    private void submit(String text, int photos) throws Exception {
        FeedbackIssue f = Robolectric.buildActivity(FeedbackIssue.class).setup().get();
        ((EditText) f.findViewById(R.id.content)).setText(text);
        if (photos > 0) pick(f, 1, photos);
        last(f).performClick();
        assertTrue(Host.await(f::isFinishing));
    }

    private static View last(Activity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return root.getChildAt(root.getChildCount() - 1);
    }

    private static void pick(Activity a, int item, int count) throws Exception {
        // DoubleUtils keeps a static last-click time to ignore quick repeat taps; moving it far
        // into the past lets this tap through even right after the previous pick.
        Field t = DoubleUtils.class.getDeclaredField("lastClickTime");
        t.setAccessible(true);
        t.setLong(null, -1000);
        Host.settle(200);
        RecyclerView photos = a.findViewById(R.id.photoList);
        // The last cell of the photo grid is tapped as the add tile.
        photos.getChildAt(photos.getChildCount() - 1).performClick();
        Host.settle(200);
        // item chooses the row of the source sheet; ListView.performItemClick accepts a null view.
        Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, item, item);
        ArrayList<LocalMedia> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Real 8x8 PNG files are written to the cache dir so every chosen path points at an
            // image that exists.
            File file = File.createTempFile("pick", ".png", a.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            LocalMedia m = new LocalMedia();
            m.setPath(file.getPath());
            m.setRealPath(file.getPath());
            result.add(m);
        }
        // Calls the selector config's result listener directly, as the picture library would after
        // a choice, bypassing its screens.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(result);
        Host.settle(200);
    }
}
