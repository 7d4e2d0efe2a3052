/*
 * Drives the UserInfo profile screen under Robolectric and checks two things after each edit: what
 * the screen shows and what the BackendServer record for user 10001 holds. editProfile edits the
 * avatar, nickname, gender and birth date in turn. Each helper taps a row, then settles, so the
 * dialog that tap opens is the latest one when the next helper reads it. avatar skips any real
 * camera or gallery: it writes a PNG file and passes it straight to the picture selector's result
 * listener.
 */
package com.FenveNor.SiYuPlay.MineModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.FenveNor.SiYuPlay.CustomDialog.EditDialog;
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

import siyuplay.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoTest {
    /**
     * Activity under test. It is assigned in editProfile and read by the instance helpers, so
     * those helpers only work after that assignment.
     */
    private UserInfo a;

    /** Job 29: avatar from camera then album (shown after the upload), nickname (empty refused), gender, birth date. */
    @Test
    public void editProfile() throws Exception {
        a = Robolectric.buildActivity(UserInfo.class).setup().get();
        // The later checks read this record's fields after each edit.
        BackendServer.User u = BackendServer.start().user("10001");
        TextView nick = a.findViewById(R.id.nickName);
        assertTrue(Host.await(() -> nick.getText().toString().equals("Demo")));
        avatar(0, Color.RED);
        // The first upload must end in _1 and the second in _2, so uploads for one user are
        // numbered in turn.
        assertTrue(Host.await(() -> u.imageUrl.endsWith("/uploads/10001_1.png")));
        avatar(1, Color.BLUE);
        assertTrue(Host.await(() -> u.imageUrl.endsWith("/uploads/10001_2.png")));
        ImageView header = a.findViewById(R.id.user_header);
        // Pixel (5,5) must be blue, the colour of the second pick, so the header shows the latest
        // upload and not the first.
        assertTrue(Host.await(() -> ((BitmapDrawable) header.getDrawable()).getBitmap().getPixel(5, 5) == Color.BLUE));

        // An empty name is refused at once: the toast is compared directly, with no await.
        name("");
        assertEquals(a.getString(R.string.change_name_tip4), ShadowToast.getTextOfLatestToast());
        name("Neo");
        assertTrue(Host.await(() -> nick.getText().toString().equals("Neo")));
        assertEquals("Neo", u.nickname);

        row(R.id.gender);
        // Item 2 is the third entry. The screen shows gender3, and the server stores its position
        // as the string "2".
        pick(2);
        TextView gender = a.findViewById(R.id.gender);
        assertTrue(Host.await(() -> gender.getText().toString().equals(a.getString(R.string.gender3))));
        assertEquals("2", u.gender);

        row(R.id.birth);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 is March and the expected text is 1990-03-05.
        date.getDatePicker().updateDate(1990, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView birth = a.findViewById(R.id.birth);
        assertTrue(Host.await(() -> birth.getText().toString().equals("1990-03-05")));
        assertEquals("1990-03-05", u.age);
    }

    private void avatar(int item, int color) throws Exception {
        // This settle is longer than the other helpers use and runs before the header row is
        // tapped.
        Host.settle(600);
        row(R.id.user_header);
        pick(item);
        // A 64x64 image filled with one colour gives the header a known pixel value to compare
        // after upload.
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = File.createTempFile("pick", ".png", a.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalMedia m = new LocalMedia();
        m.setPath(f.getPath());
        m.setRealPath(f.getPath());
        ArrayList<LocalMedia> result = new ArrayList<>();
        result.add(m);
        // Hands the one-file list to the result listener held by the selector's shared config, as
        // if the user had chosen the file.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(result);
    }

    private void name(String text) {
        row(R.id.nickName);
        EditDialog d = (EditDialog) ShadowDialog.getLatestDialog();
        // mMsgEt is the dialog's text field. The positive button then submits whatever it holds,
        // including an empty string.
        d.mMsgEt.setText(text);
        d.findViewById(R.id.btn_pos).performClick();
        Host.settle(100);
    }

    private void row(int id) {
        ((View) a.findViewById(id).getParent()).performClick();
        Host.settle(200);
    }

    private static void pick(int item) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView l = Host.find(d.getWindow().getDecorView(), ListView.class);
        // The position doubles as the item id.
        l.performItemClick(null, item, item);
        Host.settle(100);
    }
}
