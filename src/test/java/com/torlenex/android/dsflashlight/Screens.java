/*
 * Gives the screen tests shared setup and probes. It adds a fake camera "0" with CAMERA granted
 * and reads that camera's torch state. It reads a screen's tone player by reflection, finds views
 * by their exact text and controls the main looper clock. idle and phases move the clock in steps,
 * so timing tests can measure each lit and dark run to the millisecond.
 */
package com.torlenex.android.dsflashlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Steps the screen tests share: the camera and its permission, finding views, time and dialogs. */
final class Screens {

    private Screens() {
    }

    /** Adds camera "0" to Robolectric's camera manager and grants CAMERA. */
    static void addCameraAndGrant() {
        Application app = RuntimeEnvironment.getApplication();
        // The id "0" must match the one torchOn queries; every torch check depends on it.
        shadowOf(app.getSystemService(CameraManager.class))
                .addCamera("0", Shadow.newInstanceOf(CameraCharacteristics.class));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    static boolean torchOn() {
        try {
            return shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class))
                    .getTorchMode("0");
        } catch (NullPointerException neverSet) {
            return false;
        }
    }

    /** Whether the screen's tone generator is playing its track. */
    static boolean tonePlays(Activity screen) {
        // Reaches through the private tonePlayer field to its track; if either field name differs,
        // the reflection call throws.
        AudioTrack track = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "tonePlayer"), "track");
        return track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    static int imageResource(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** Starts a screen with a zero frame delay, as otherwise each frame moves the clock on. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        // The frame delay is a static setting, so it also holds for later screens started in the
        // same test.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        return Robolectric.buildActivity(screen).setup();
    }

    /** The view that shows exactly this string, as a user finds a button. */
    static View withText(Activity activity, int text) {
        String wanted = activity.getString(text);
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, wanted, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // findViewsWithText matches any text that contains the wanted string, ignoring case,
            // so exact equality is checked here; every match is assumed to be a TextView.
            if (((TextView) view).getText().toString().equals(wanted)) return view;
        }
        throw new AssertionError("no view shows " + wanted);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Steps the clock a millisecond at a time for the given time and returns how long each state of
     * lit ran, the state at the start first; the last, unfinished run is left out.
     */
    static List<Integer> phases(BooleanSupplier lit, int millis) {
        List<Integer> phases = new ArrayList<>();
        boolean state = lit.getAsBoolean();
        int length = 0;
        for (int t = 0; t < millis; t++) {
            // The state is sampled after each 1 ms step. A run's length is the number of steps
            // until the state flips: a state that flips on the 101st step adds 101.
            idle(1);
            length++;
            if (lit.getAsBoolean() != state) {
                phases.add(length);
                length = 0;
                state = !state;
            }
        }
        return phases;
    }

    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null both when no dialog was shown and when the latest one is no longer showing.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
