/*
 * Exercises the CampaignPattern tab on the Music rhythm page (mode 3), which plays an online track
 * whose name ends in _JQ and sends the toy a frame for each second of playback. open() finds the
 * tab's view among the page's fragments and waits for the track title. chip() and expect() then
 * click shortcut chips and wait for frames. The shadow media player must know the track's length
 * before playback, which the @Before step provides.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.Toy;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import siyuplay.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class CampaignPatternTest {
    private Toy toy;
    private View tab;

    @Before
    public void resetStatics() {
        // Registers the track's URL with a 52000 ms duration so the shadow MediaPlayer can prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://files.example:4403/media/Song_JQ.wav"),
                new ShadowMediaPlayer.MediaInfo(52000, 0));
    }

    /** Job 14: the _JQ track is listed, play drives the toy second by second, shortcuts jump, pause and end send stop. */
    @Test
    public void playDrivesToyFromFrequencyFile() {
        open("Song");
        View play = tab.findViewById(R.id.playBtn);
        play.performClick();
        // Frames arrive once per second of playback, so 01 and then 02 follow the first tap.
        expect("AA 0B 00 00 01");
        expect("AA 0B 00 00 02");
        chip("Climax");
        // Jumping to Climax moves playback, and the frames continue from there.
        expect("AA 0B 00 00 12");
        play.performClick();
        // A second tap pauses, which sends the same stop frame ClassicPatternTest expects when
        // leaving its tab.
        expect("AA 0B 14 00 00");
        play.performClick();
        // Resuming repeats the frame of the position where playback paused.
        expect("AA 0B 00 00 12");
        chip("Ending");
        expect("AA 0B 00 00 14");
        // Playback reaching the end sends the stop frame.
        expect("AA 0B 14 00 00");
    }

    /** Job 14 rules: only _JQ files count and the first one plays, chips sorted by second start it when idle, errmsg toasts. */
    @Test
    public void onlyJqFilesSortedChipsAndError() {
        JsonArray files = BackendServer.start().seed().getAsJsonArray("online_files");
        // Moves the first online file, the only _JQ one, to the end, so the page must skip the
        // non-_JQ entries to find it.
        files.add(files.remove(0));
        open("Song");
        // Chips are sorted by their start second, not kept in file order.
        assertEquals(List.of("Intro", "Verse", "Climax", "Ending"),
                Host.texts(tab.findViewById(R.id.shortcutsList)));
        chip("Ending");
        // With nothing playing, a chip starts playback and the frames begin from 01.
        expect("AA 0B 00 00 01");
        // A token the fake server rejects makes the next page load fail, and the server's errmsg
        // is shown as a toast.
        SiYuPlayApplication.tokenUser = "expired";
        Robolectric.buildActivity(AllFunctions.class).setup();
        assertTrue(Host.await(() -> "Invalid token".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Job 14: with no _JQ file online, play and a shortcut start nothing, before the list arrives and after. */
    @Test
    public void noJqFilePlaysNothing() {
        BackendServer.start().seed().getAsJsonArray("online_files").remove(0);
        // An empty title means no track was chosen.
        open("");
        // The frame sent while idle is the baseline, and no later click may change it.
        String idle = toy.lastCommand();
        // Two rounds: the first clicks can land before the file list arrives, the second after it.
        for (int i = 0; i < 2; i++) {
            tab.findViewById(R.id.playBtn).performClick();
            chip("Intro");
            Host.settle(1000);
        }
        assertEquals(idle, toy.lastCommand());
    }

    private void open(String title) {
        toy = Toy.offer("SYPLAY-BLE");
        AllFunctions page = toy.openMode(3).get();
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            // Keeps the view of the CampaignPattern fragment and skips the other tabs' fragments.
            if (f instanceof CampaignPattern) tab = f.getView();
        }
        TextView shown = tab.findViewById(R.id.voiceTitle);
        assertTrue(Host.await(() -> title.contentEquals(shown.getText())));
    }

    private void chip(String name) {
        ViewGroup chips = tab.findViewById(R.id.shortcutsList);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Clicks every chip whose texts include the name; a missing name clicks nothing.
            if (Host.texts(chips.getChildAt(i)).contains(name)) chips.getChildAt(i).performClick();
        }
    }

    private void expect(String command) {
        Host.await(() -> command.equals(toy.lastCommand()));
        assertEquals(command, toy.lastCommand());
    }
}
