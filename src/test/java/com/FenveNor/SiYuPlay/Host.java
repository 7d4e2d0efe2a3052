package com.FenveNor.SiYuPlay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test helper: the host's side of a run (time passing on the main looper while the backend answers). */
public final class Host {
    /** Lets ms of time pass: the main looper's clock moves on while OkHttp, timers and IM callbacks come in. */
    public static void settle(long ms) {
        // Steps of 20 ms, rounded up: settle(30) moves the clock 40 ms. The 5 ms real sleep lets
        // OkHttp and other background threads post their results.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets time pass until the condition holds (at most 10 s); false if it never did. */
    public static boolean await(BooleanSupplier condition) {
        // At most 500 steps of 20 ms, 10 s of looper time; a condition that already holds costs no
        // time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) settle(20);
        return condition.getAsBoolean();
    }

    /** What was thrown and caught by no one, on any thread, while the action ran (an app crash on a device). */
    public static List<Throwable> uncaught(Runnable action) {
        // Copy-on-write, since the handler runs on whichever thread crashed.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Only catches throwables on threads with no handler of their own; one thrown by the
        // action on this thread propagates instead.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            action.run();
        } finally {
            // Restored in finally so later tests keep the old handler even if the action throws.
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        return crashes;
    }

    /** The first view of this type under root (depth first), or null. */
    public static <T> T find(View root, Class<T> type) {
        // The root itself counts as a match.
        if (type.isInstance(root)) return type.cast(root);
        // The instanceof check in the condition ends the loop at once for plain views.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Texts of the shown TextViews (and Buttons) under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews, so their labels are included; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
