/*
 * Robolectric test of reporting a user: the page loads the complaint options, refuses a submit
 * with nothing ticked, then sends one option with a camera photo. A second tap on a ticked option
 * clears it, and ticking another option keeps only the latest. The stored complaint is read back
 * from the server to check the option text, the reported id and the image count.
 */
package com.FenveNor.SiYuPlay.MineModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.R;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import siyuplay.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportUserTest {
    /** Job 32: one option from complaintoptions (none refused, a second tap clears it) with a photo goes to usercomplaints. */
    @Test
    public void reportUser() throws Exception {
        // friend_id names the user being reported; it comes back as the complaint's reported user.
        Intent intent = new Intent().putExtra("friend_id", "10002");
        ReportUser r = Robolectric.buildActivity(ReportUser.class, intent).setup().get();
        ListView options = r.findViewById(R.id.friend_list);
        // Waits for the five options to load before reading each row's first text.
        assertTrue(Host.await(() -> options.getChildCount() == 5));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 5; i++) shown.add(Host.texts(options.getChildAt(i)).get(0));
        assertEquals(Arrays.asList("Spam or advertising", "Harassment", "Inappropriate content", "Fraud", "Other"), shown);
        ViewGroup root = (ViewGroup) ((ViewGroup) r.findViewById(android.R.id.content)).getChildAt(0);
        View submit = root.getChildAt(root.getChildCount() - 1);
        // Ticking row 0 twice leaves nothing chosen, so the submit that follows must show the hint
        // toast.
        tick(options, 0);
        tick(options, 0);
        submit.performClick();
        Host.settle(300);
        assertEquals(r.getString(R.string.submission_tip), ShadowToast.getTextOfLatestToast());

        // Row 0 then row 1 leaves only row 1 chosen, which is why the stored content is the second
        // option's text.
        tick(options, 0);
        tick(options, 1);
        RecyclerView photos = r.findViewById(R.id.photoList);
        // With no photos yet the first cell is tapped as the add tile.
        photos.getChildAt(0).performClick();
        Host.settle(700);
        ListView sheet = Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Row 0 of the source sheet is chosen before the result is delivered.
        sheet.performItemClick(null, 0, 0);
        File file = File.createTempFile("pick", ".png", r.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path is a content uri while realPath names a real file, so the page must upload
        // through the real path.
        LocalMedia m = new LocalMedia();   // a camera photo as the selector gives it on API 29+
        m.setPath("content://media/external/images/media/1");
        m.setRealPath(file.getPath());
        // The result goes straight to the selector config's listener, skipping the camera screen.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(new ArrayList<>(Arrays.asList(m)));
        Host.settle(200);
        submit.performClick();
        assertTrue(Host.await(r::isFinishing));
        BackendServer.Complaint c = BackendServer.start().complaints().get(0);
        // One complaint holds the chosen option's text, the reported id and one image.
        assertEquals(Arrays.asList("Harassment", "10002", 1), Arrays.asList(c.content, c.reportedUser, c.images.size()));
    }

    /**
     * Taps the tick mark of the given option row.
     */
    private static void tick(ListView options, int row) {
        options.getChildAt(row).findViewById(R.id.report_gou).performClick();
    }
}
