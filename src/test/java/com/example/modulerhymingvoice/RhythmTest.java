/*
 * Drives UZModuleRhymingVoice through Robolectric's Visualizer and MediaRecorder shadows, and
 * checks RealDoubleFFT against a signal whose transform is known. The capture helper waits until
 * the module's private visualizer field is set and enabled. It then hands the visualizer to feed,
 * which installs a waveform source, triggers one data capture and settles 40 ms so the module's
 * capture handling has run before the next assertion. Rhythm values reach the test through the
 * constructor's callback, here rhythms::add. The module's fields are read by name with
 * ReflectionHelpers, so renaming visualizer or myRecorder breaks these tests.
 */
package com.example.modulerhymingvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;

import com.FenveNor.SiYuPlay.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhythmTest.DeviceVisualizer.class)
public class RhythmTest {
    /**
     * The Config annotation above installs this shadow for every test in the class, so
     * Visualizer.getCaptureSizeRange() reports 128 to 1024 instead of the base shadow's answer.
     */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }
    }

    /** Job 21: captured waveform → FFT → peak → getRhythm(avg/100-3) from the seventh peak; an outlier is dropped; stop ends the captures. */
    @Test
    public void waveformToRhythm() {
        List<Integer> rhythms = new ArrayList<>();
        UZModuleRhymingVoice rhyming = new UZModuleRhymingVoice(rhythms::add);
        rhyming.jsmethod_startRhyming();
        for (int i = 0; i < 3; i++) capture(rhyming, 0);
        for (int i = 0; i < 6; i++) capture(rhyming, 20);
        // Nine captures so far, six of them tones, and still no rhythm: by this test's rule the
        // first value comes from the seventh peak.
        assertEquals(List.of(), rhythms);
        capture(rhyming, 20);
        assertEquals(List.of(6), rhythms);
        // A 30-period capture among 20-period ones still yields 6, so the outlier is left out
        // rather than pulling the average up.
        capture(rhyming, 30);
        assertEquals(List.of(6, 6), rhythms);
        rhyming.jsmethod_stopRhyming();
        // The cast needs the field to still hold the Visualizer after stop, so stop is expected to
        // disable it, not drop the reference.
        assertFalse(((Visualizer) ReflectionHelpers.getField(rhyming, "visualizer")).getEnabled());
    }

    /** Job 21: destroy before any start does nothing; a second start releases the first Visualizer. */
    @Test
    public void destroyFirstAndRestart() {
        // A null callback is allowed here, and destroy on a module that never started must not
        // throw.
        new UZModuleRhymingVoice(null).destroyRhyming();
        UZModuleRhymingVoice rhyming = new UZModuleRhymingVoice(null);
        rhyming.jsmethod_startRhyming();
        // The visualizer may be created after startRhyming returns, hence the wait before reading
        // it.
        assertTrue(Host.await(() -> ReflectionHelpers.getField(rhyming, "visualizer") != null));
        boolean[] released = watchRelease(ReflectionHelpers.getField(rhyming, "visualizer"));
        rhyming.jsmethod_startRhyming();
        // watchRelease replaced the first visualizer's source, so the flag only turns true if the
        // second start releases that same object.
        assertTrue(Host.await(() -> released[0]));
    }

    /** Job 21: start record writes to a new .m4a in the files dir; stop releases the recorder and deletes the file. */
    @Test
    public void recordKeepsThenDeletesFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UZModuleRhymingVoice rhyming = new UZModuleRhymingVoice(null);
        rhyming.jsmethod_startRecord(context);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(rhyming, "myRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        File file = new File(recorder.getOutputPath());
        assertEquals(context.getFilesDir().getAbsoluteFile(), file.getParentFile());
        // createNewFile must return true, which shows the recorder shadow does not create the
        // file; the test makes it so that stop's deletion can be observed.
        assertTrue(file.getName().endsWith(".m4a") && file.createNewFile());
        Host.settle(500);
        // Half a second of recording alone must leave the file in place.
        assertTrue(file.exists());
        rhyming.jsmethod_stopRecord();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertFalse(file.exists());
    }

    /** Job 21 rule: RealDoubleFFT packs cos at bin k into x[2k-1] = n/2, sin into x[2k] = -n/2, DC into x[0], n/2 into x[n-1]. */
    @Test
    public void fftOfKnownSignals() {
        int n = 2048;
        double[] x = new double[n];
        // Worked numbers for n = 2048: cos at bin 40 goes to x[79] = 1024, sin at bin 7 to x[14] =
        // -1024, and the DC of 0.5 to x[0] = 0.5 · 2048 = 1024. The alternating ±1 is the n/2 term
        // and lands in x[2047] = 2048.
        for (int j = 0; j < n; j++) x[j] = Math.cos(2 * Math.PI * 40 * j / n) + Math.sin(2 * Math.PI * 7 * j / n) + 0.5 + (j % 2 == 0 ? 1 : -1);
        new RealDoubleFFT(n).ft(x);
        for (int i = 0; i < n; i++) {
            double expected = i == 79 ? n / 2.0 : i == 14 ? -n / 2.0 : i == 0 ? n / 2.0 : i == n - 1 ? n : 0;
            assertEquals("x[" + i + "]", expected, x[i], 1e-6);
        }
    }

    private void capture(UZModuleRhymingVoice rhyming, int periods) {
        assertTrue(Host.await(() -> ReflectionHelpers.getField(rhyming, "visualizer") != null
                && ((Visualizer) ReflectionHelpers.getField(rhyming, "visualizer")).getEnabled()));
        feed(ReflectionHelpers.getField(rhyming, "visualizer"), periods);
    }

    /** A flag that turns true once this visualizer is released. */
    public static boolean[] watchRelease(Visualizer visualizer) {
        // An array rather than a local boolean, so the anonymous source below can set it.
        boolean[] released = {false};
        ShadowVisualizer shadow = Shadow.extract(visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public void release() {
                released[0] = true;
            }
        });
        return released;
    }

    /** A tone of `periods` periods per capture (0: silence) in the Visualizer's format: 8-bit unsigned, centred on 128. */
    public static void feed(Visualizer visualizer, int periods) {
        ShadowVisualizer shadow = Shadow.extract(visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] wave) {
                // Worked example: with a 1024-byte capture and 20 periods, samples run from 128 -
                // 100 = 28 to 228. The byte cast stores values above 127 as negatives but keeps
                // their unsigned bits. With 0 periods every sample is 128, the silent midpoint.
                for (int j = 0; j < wave.length; j++) wave[j] = (byte) (128 + Math.round(periods == 0 ? 0 : 100 * Math.cos(2 * Math.PI * periods * j / wave.length)));
                return Visualizer.SUCCESS;
            }
        });
        // triggerDataCapture delivers the source's waveform to the visualizer's capture listener;
        // the 40 ms settle lets any posted work finish.
        shadow.triggerDataCapture();
        Host.settle(40);
    }
}
