/*
 * Drives three motion- and sound-controlled tabs of the play page under Robolectric and checks the
 * command string the toy last received. Each test opens the page through Toy.offer and openMode
 * and keeps the toy and page in fields. It then feeds input of one kind: accelerometer events
 * through the shadow sensor manager, microphone levels through the Mic shadow, or recognition
 * results through the latest shadow SpeechRecognizer. Because commands arrive later than the input
 * that causes them, assertions go through expect and hold, which call Host.await a bounded number
 * of times before failing.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.Toy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Mic shadow is installed for every test in this class, so any MediaRecorder the page creates
 * reports Mic.level as its amplitude.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp", shadows = ShakeVoiceSpeechTest.Mic.class)
public class ShakeVoiceSpeechTest {
    private Toy toy;
    private AllFunctions page;

    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        /**
         * level is the amplitude each read returns and reads counts the reads. Both are static and
         * shared by all recorders. Only reads is cleared before each test, so a test that needs a
         * particular level sets it before opening the page.
         */
        static int level, reads;

        /**
         * Counts each poll, so a test can wait until the page has actually sampled the current
         * level.
         */
        @Implementation
        protected int getMaxAmplitude() {
            reads++;
            return level;
        }
    }

    @Before
    public void resetStatics() {
        Mic.reads = 0;
    }

    /** Job 15: an accelerometer reading above 10 sends max-10 (gravity alone sends nothing); leaving sends stop. */
    @Test
    public void shakeDrivesToy() {
        // Registers a shadow accelerometer before the page opens, so the shake tab finds a sensor
        // to listen to.
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        open(5);
        // The command present before any input; later steps compare against it to show that
        // nothing was sent.
        String idle = toy.lastCommand();
        // Gravity alone: no component exceeds 10, so after settling the toy must still hold the
        // idle command.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 1}).build());
        Host.settle(4000);
        assertEquals(idle, toy.lastCommand());
        // The largest magnitude here is 17.8, and 17.8 minus 10 leaves 7.8, which the expected
        // command carries as 07; the reading below gives 02 the same way, from 12.5 minus 10.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{-17.8f, 2, 3}).build());
        expect("AA 0B 00 00 07");
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{1, 2, 12.5f}).build());
        expect("AA 0B 00 00 02");
        ((ViewPager) page.findViewById(R.id.vp)).setCurrentItem(4);
        expect("AA 0B 14 00 00");
        // Leaving the tab must both send stop and unregister the accelerometer listener.
        assertTrue(sensors.getListeners().isEmpty());
    }

    /** Job 16: a level above the threshold sends 2..11 (a quiet one nothing); the button stops and restarts; leaving sends stop. */
    @Test
    public void voiceLevelDrivesToy() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 1800 is a quiet level that must send nothing; it is set before opening so the first
        // reads already see it.
        Mic.level = 1800;
        open(7);
        String idle = toy.lastCommand();
        // Waiting for two reads shows the level was sampled at least twice, so an unchanged
        // command means the quiet level was ignored rather than not yet read.
        hold(() -> Mic.reads >= 2);
        assertEquals(idle, toy.lastCommand());
        // A level just above the threshold maps to the bottom of the 2..11 range.
        Mic.level = 1900;
        expect("AA 0B 00 00 02");
        Button button = tab(VoicePattern.class).findViewById(R.id.controlBtn);
        // The first click stops the tab: stop is sent and the button label returns to Start.
        button.performClick();
        expect("AA 0B 14 00 00");
        assertEquals("Start", button.getText().toString());
        // 32767 is the largest value getMaxAmplitude can report, so the restarted tab maps it to
        // the top of the range, 0B.
        Mic.level = 32767;
        button.performClick();
        expect("AA 0B 00 00 0B");
        ((ViewPager) page.findViewById(R.id.vp)).setCurrentItem(5);
        expect("AA 0B 14 00 00");
    }

    /** Job 17: a phrase with a digit sets the gear, a strength word the strength; a phrase with neither sends nothing. */
    @Test
    public void speechPhraseDrivesToy() {
        openSpeech();
        // In each expected command the fourth field is the gear and the fifth the strength; "gear
        // 3" sets gear 03, with strength 09 before any strength word.
        say("gear 3", "AA 0B 01 03 09");
        assertEquals("gear 3", ((TextView) tab(SpeechPattern.class).findViewById(R.id.speechText)).getText().toString());
        say("weak", "AA 0B 01 03 01");
        // No digit and no strength word, so the command produced by "weak" is still the last one.
        say("hello", "AA 0B 01 03 01");
    }

    /** Job 17 rules: the lowest digit wins, gear and strength are kept between phrases, 9 is no gear. */
    @Test
    public void speechPhraseRules() {
        openSpeech();
        // Of the digits 3 and 8, the lower one, 3, becomes the gear.
        say("38", "AA 0B 01 03 09");
        say("medium", "AA 0B 01 03 05");
        say("7", "AA 0B 01 07 05");
        say("Strong", "AA 0B 01 07 09");
        // 9 is not a gear, so gear 07 and strength 09 stay as they were.
        say("9", "AA 0B 01 07 09");
    }

    /** Job 17 rules: showing the speech tab again destroys the recognizer it replaces. */
    @Test
    public void speechTabShownAgainDestroysOldRecognizer() {
        openSpeech();
        // Holds the recognizer made for the first showing, so it can be checked after the tab is
        // shown again at item 4.
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ((ViewPager) page.findViewById(R.id.vp)).setCurrentItem(3);
        ((ViewPager) page.findViewById(R.id.vp)).setCurrentItem(4);
        Host.settle(200);
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertTrue(shadowOf(first).isDestroyed());
    }

    /** Job 17 rules: with no speech recognition activity the tab opens on its fallback. */
    @Test
    public void speechTabOpensWithoutRecognitionActivity() {
        // Unlike openSpeech, no activity is registered for ACTION_RECOGNIZE_SPEECH, so the tab has
        // to open on its "......" fallback text.
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open(4);
        assertEquals("......", ((TextView) tab(SpeechPattern.class).findViewById(R.id.speechText)).getText().toString());
    }

    /**
     * Grants the microphone and registers a fake activity for ACTION_RECOGNIZE_SPEECH in the
     * shadow package manager. The speech tab then finds a recognition activity when it opens as
     * mode 4.
     */
    private void openSpeech() {
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "speech.recogniser";
        recogniser.activityInfo.name = "speech.recogniser.Listen";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        open(4);
    }

    /**
     * Delivers phrase as the only recognition result to the most recently created recognizer, lets
     * the page settle, then asserts the toy's last command.
     */
    private void say(String phrase, String command) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(phrase)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        Host.settle(200);
        assertEquals(command, toy.lastCommand());
    }

    /**
     * Offers a toy named SYPLAY-BLE and opens play mode mode on it; tab and expect use the fields
     * set here.
     */
    private void open(int mode) {
        toy = Toy.offer("SYPLAY-BLE");
        page = toy.openMode(mode).get();
    }

    /**
     * Returns the view of the first attached fragment of the given type, or null when none is
     * attached.
     */
    private View tab(Class<? extends Fragment> type) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        return null;
    }

    /**
     * Calls Host.await at most five times while the condition is false, then asserts the
     * condition.
     */
    private void hold(BooleanSupplier condition) {
        for (int i = 0; i < 5 && !condition.getAsBoolean(); i++) Host.await(condition);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits through hold until the toy's last command equals command.
     */
    private void expect(String command) {
        hold(() -> command.equals(toy.lastCommand()));
    }
}
