/*
 * Exercises the swipe-pattern feature of play mode 6. Drawing on a DelimitBoard drives the toy
 * live and records gear steps. Those steps are saved to, listed from, renamed in and deleted from
 * the AllFrequency entry of the mu_se preferences, and they are played back in a loop. Each test
 * seeds that entry through store and opens the page with open, which also collects every
 * SendCustomizeData value into sent. Boards are opened through board and closed through close.
 * Touches sit a fixed horizontal distance dx from the surface centre, so the expected gear follows
 * from dx alone, at 50 px per gear.
 */
package com.FenveNor.SiYuPlay.PlayModule.SwipePattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.FenveNor.SiYuPlay.CustomDialog.EditDialog;
import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.PlayModule.AllFunctions;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.Toy;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SwipePatternTest {
    /**
     * Two timestamps used as keys in the stored JSON; MID is later than OLD, so its patterns are
     * listed first.
     */
    private static final String OLD = "2024-05-01 10:00:00", MID = "2024-05-01 12:00:00";
    /**
     * Gear values the page broadcasts while drawing or playing, in arrival order; filled by the
     * receiver registered in open.
     */
    private final List<Integer> sent = new ArrayList<>();
    private Toy toy;
    private AllFunctions page;
    private ListView list;

    @Before
    public void reset() {
        // MySurfaceView.isAlive is static, so it is cleared before each test to keep one test's
        // board from affecting the next.
        MySurfaceView.isAlive = false;
    }

    /** Job 18: the board drives the toy live and records, save (empty name refused), list newest first, play loops. */
    @Test
    public void drawSaveListAndPlay() throws Exception {
        // Seeds two saved patterns under two times; the list must show each one as a title
        // followed by its time, newest time first.
        store("{'" + OLD + "':{'Old':[1]},'" + MID + "':{'Mid':[2,-1,4]}}");
        open();
        assertEquals(List.of("Mid", MID, "Old", OLD), Host.texts(list));
        ActivityController<DelimitBoard> board = board();
        MySurfaceView view = board.get().findViewById(R.id.mGLSurfaceView);
        // A touch 150 px right of centre gives 150 / 50 = gear 3, and moving it to 300 gives gear
        // 6.
        touch(view, MotionEvent.ACTION_DOWN, 150);
        until(() -> "AA 0B 00 00 03".equals(toy.lastCommand()));
        touch(view, MotionEvent.ACTION_MOVE, 300);
        until(() -> "AA 0B 00 00 06".equals(toy.lastCommand()));
        touch(view, MotionEvent.ACTION_UP, 300);
        // Lifting the finger ends the recording and shows the save button.
        until(() -> board.get().findViewById(R.id.preserveBtn).getVisibility() == View.VISIBLE);
        board.get().preserveTap(null);
        // The empty name is refused, so preserveTap is called again before the next name is
        // entered.
        name("");
        assertEquals("The name cannot be empty", ShadowToast.getTextOfLatestToast());
        board.get().preserveTap(null);
        name("Swirl");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        board.get().exitTap(null);
        close(board);
        List<String> rows = Host.texts(list);
        // rows.get(1) is the time of the new save, which the test cannot know in advance, so it is
        // skipped here and used below as the key for the stored steps.
        assertEquals(List.of("Swirl", "Mid", MID, "Old", OLD), List.of(rows.get(0), rows.get(2), rows.get(3), rows.get(4), rows.get(5)));
        JSONArray steps = new JSONArray(store()).getJSONObject(0).getJSONObject(rows.get(1)).getJSONArray("Swirl");
        // Stored steps come back as doubles such as 3.0. Stripping .0 lets the regex check the
        // shape: a 3, any further 3s, one or more 6s, then the -1 entries recorded after release.
        String run = steps.toString().replace(".0", "");
        assertTrue(run, run.matches("\\[3(,3)*(,6)+(,-1)+]"));
        sent.clear();
        // Each row holds two texts, so child 1 is the Mid pattern [2,-1,4]. Its playback relays 2
        // and 4 but not -1, and the third value, 2, shows that it started over.
        control(1).performClick();
        until(() -> sent.size() >= 3);
        assertEquals(List.of(2, 4, 2), sent.subList(0, 3));
        // A row's control shows R.mipmap.bofang while its pattern plays; playing counts those
        // rows.
        assertEquals(1, playing());
        control(1).performClick();
        until(() -> "AA 0B 14 00 00".equals(toy.lastCommand()));
        assertEquals(0, playing());
    }

    /** Job 18 rules: gear = distance / 50 px, discard, Back prompts like exit and refreshes, a second board gets no stale gears. */
    @Test
    public void boardRecordingBackAndSecondBoard() {
        open();
        // With nothing stored, the empty view is shown.
        assertEquals(View.VISIBLE, page.findViewById(R.id.empty_view).getVisibility());
        ActivityController<DelimitBoard> first = board();
        touch(first.get().findViewById(R.id.mGLSurfaceView), MotionEvent.ACTION_DOWN, 100);
        until(() -> sent.contains(2));
        touch(first.get().findViewById(R.id.mGLSurfaceView), MotionEvent.ACTION_UP, 100);
        until(() -> first.get().findViewById(R.id.preserveBtn).getVisibility() == View.VISIBLE);
        // Discarding the first recording hides the save button without saving anything.
        first.get().noPreserveTap(null);
        assertEquals(View.GONE, first.get().findViewById(R.id.preserveBtn).getVisibility());
        first.get().exitTap(null);
        close(first);
        ActivityController<DelimitBoard> second = board();
        MySurfaceView view = second.get().findViewById(R.id.mGLSurfaceView);
        // The first five values from a touch at 250 must all be 5 (250 / 50); a gear kept from the
        // first board would show up among them.
        Host.settle(1000);
        sent.clear();
        touch(view, MotionEvent.ACTION_DOWN, 250);
        until(() -> sent.size() >= 5);
        assertEquals(List.of(5, 5, 5, 5, 5), sent.subList(0, 5));
        touch(view, MotionEvent.ACTION_UP, 250);
        until(() -> second.get().findViewById(R.id.preserveBtn).getVisibility() == View.VISIBLE);
        second.get().preserveTap(null);
        name("Five");
        // A new, unsaved recording makes Back prompt. The negative button then finishes the board
        // without it, leaving Five at the top of the list.
        touch(view, MotionEvent.ACTION_DOWN, 50);
        until(() -> sent.contains(1));
        touch(view, MotionEvent.ACTION_UP, 50);
        second.get().onBackPressed();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof EditDialog && prompt.isShowing());
        prompt.findViewById(R.id.btn_neg).performClick();
        assertTrue(second.get().isFinishing());
        close(second);
        assertEquals("Five", Host.texts(list).get(0));
        assertEquals(View.GONE, page.findViewById(R.id.empty_view).getVisibility());
    }

    /** Job 18: rename (empty refused, own name kept) and delete with confirm persist; deleting the playing pattern stops it. */
    @Test
    public void renameAndDeletePersist() {
        store("{'" + OLD + "':{'A':[1]},'" + MID + "':{'B':[3,5]}}");
        open();
        // Row 1 is pattern A under OLD; menu item 0 renames and item 1 deletes.
        menu(1, 0);
        name("");
        assertEquals("The name cannot be empty", ShadowToast.getTextOfLatestToast());
        menu(1, 0);
        // Renaming A to its own name is accepted and leaves both the order and the stored entry
        // unchanged.
        name("A");
        assertEquals(List.of("B", MID, "A", OLD), Host.texts(list));
        assertTrue(store(), store().contains("{\"" + OLD + "\":{\"A\":[1"));
        menu(1, 0);
        name("Alpha");
        assertTrue(store(), store().contains("{\"" + OLD + "\":{\"Alpha\":[1"));
        // Starts playing B in row 0, so deleting B below must also stop playback.
        control(0).performClick();
        until(() -> sent.size() >= 2);
        menu(0, 1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(confirm.getWindow().getDecorView()).get(0).contains("B"));
        // Declining the confirmation keeps the stored pattern.
        confirm.findViewById(R.id.no).performClick();
        assertTrue(store().contains(MID));
        menu(0, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Host.settle(100);
        // Only Alpha remains, and its step is written back as a double.
        assertEquals("[{\"" + OLD + "\":{\"Alpha\":[1.0]}}]", store());
        assertEquals(List.of("Alpha", OLD), Host.texts(list));
        assertEquals(0, playing());
        until(() -> "AA 0B 14 00 00".equals(toy.lastCommand()));
        sent.clear();
        // After the stop command, a long settle must relay no further gears, showing that the
        // playback loop ended.
        Host.settle(4000);
        assertEquals(List.of(), sent);
    }

    /** Job 18 rules: deleting one of two titles saved under one time keeps the other, which can still be renamed. */
    @Test
    public void deleteKeepsTitlesSharingItsTime() {
        store("{'" + OLD + "':{'A':[1],'B':[2]}}");
        open();
        // Host.texts yields two texts per row, so A's text index divided by 2 is its row, in
        // whichever order A and B are listed.
        menu(Host.texts(list).indexOf("A") / 2, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Host.settle(100);
        assertEquals("[{\"" + OLD + "\":{\"B\":[2.0]}}]", store());
        assertEquals(List.of("B", OLD), Host.texts(list));
        menu(0, 0);
        name("Beta");
        // B can still be renamed under the time it shared with the deleted A.
        assertEquals("[{\"" + OLD + "\":{\"Beta\":[2.0]}}]", store());
    }

    /** Job 18 rules: a touch before the GL surface exists still drives the toy. */
    @Test
    public void touchBeforeSurfaceDrivesToy() {
        open();
        // Unlike board, this path never calls onSurfaceCreated, so the touches arrive before the
        // renderer has a surface.
        page.findViewById(R.id.add_delimit).performClick();
        DelimitBoard board = Robolectric.buildActivity(DelimitBoard.class, shadowOf(page).getNextStartedActivity()).setup().get();
        MySurfaceView view = board.findViewById(R.id.mGLSurfaceView);
        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_MOVE, 150);
        // The move to 150 gives 150 / 50 = 3, which must still be relayed.
        until(() -> sent.contains(3));
        touch(view, MotionEvent.ACTION_UP, 150);
    }

    /**
     * Opens play mode 6 and registers a receiver that appends each SendCustomizeData broadcast's
     * DeviceBluData value to sent, using 0 when the extra is missing.
     */
    private void open() {
        toy = Toy.offer("SYPLAY-BLE");
        page = toy.openMode(6).get();
        list = page.findViewById(R.id.message_list);
        SiYuPlayApplication.localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getIntExtra("DeviceBluData", 0));
            }
        }, new IntentFilter("SendCustomizeData"));
    }

    /**
     * Clicks the add button, builds the DelimitBoard from the intent the page started and sets it
     * up. It then calls onSurfaceCreated with null arguments on a fresh SceneRenderer, so the
     * board proceeds as if its GL surface were ready.
     */
    private ActivityController<DelimitBoard> board() {
        page.findViewById(R.id.add_delimit).performClick();
        ActivityController<DelimitBoard> board = Robolectric.buildActivity(DelimitBoard.class,
                shadowOf(page).getNextStartedActivity()).setup();
        MySurfaceView view = board.get().findViewById(R.id.mGLSurfaceView);
        view.new SceneRenderer().onSurfaceCreated(null, null);
        return board;
    }

    /**
     * Requires that the board has already finished itself, then drives it through pause, stop and
     * destroy and settles so the page can refresh its list.
     */
    private void close(ActivityController<DelimitBoard> board) {
        assertTrue(board.get().isFinishing());
        board.pause().stop().destroy();
        Host.settle(100);
    }

    /**
     * Sends one event at the view's vertical centre, dx pixels right of its horizontal centre.
     */
    private void touch(MySurfaceView view, int action, int dx) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f + dx, view.getHeight() / 2f, 0));
    }

    /**
     * Types name into the latest EditDialog, presses its positive button and settles.
     */
    private void name(String name) {
        EditDialog dialog = (EditDialog) ShadowDialog.getLatestDialog();
        dialog.mMsgEt.setText(name);
        dialog.findViewById(R.id.btn_pos).performClick();
        Host.settle(100);
    }

    /**
     * Long-clicks the row to open its menu sheet, then clicks entry item in the ListView that is
     * the second child of the sheet's content root.
     */
    private void menu(int row, int item) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup root = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) root.getChildAt(1)).performItemClick(null, item, item);
        Host.settle(100);
    }

    private ImageView control(int row) {
        return list.getChildAt(row).findViewById(R.id.control_delimit);
    }

    /**
     * Counts rows whose control image was created from R.mipmap.bofang, the image a row shows
     * while its pattern plays.
     */
    private int playing() {
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            n += shadowOf(control(i).getDrawable()).getCreatedFromResId() == R.mipmap.bofang ? 1 : 0;
        }
        return n;
    }

    /**
     * Writes json as the AllFrequency preference, wrapped in a one-element array and with single
     * quotes turned into double quotes. The write is committed synchronously, so the page reads it
     * when it opens.
     */
    private void store(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("mu_se", 0).edit().putString("AllFrequency", "[" + json.replace('\'', '"') + "]").commit();
    }

    /**
     * Returns the raw AllFrequency string, or null if it was never written.
     */
    private String store() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mu_se", 0).getString("AllFrequency", null);
    }

    /**
     * Calls Host.await at most four times while the condition is false, then asserts the
     * condition.
     */
    private void until(BooleanSupplier condition) {
        for (int i = 0; i < 4 && !condition.getAsBoolean(); i++) Host.await(condition);
        assertTrue(condition.getAsBoolean());
    }
}
