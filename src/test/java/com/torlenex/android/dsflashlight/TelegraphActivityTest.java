/*
 * Checks the telegraph screen. A touch on the pad lights the lamp and torch and plays the tone
 * until release. The speaker icon turns the tone off through the sound_pref preference, which
 * survives a pause and resume. The Morse holder opens the text-to-Morse screen. The tone player's
 * private fields are read by reflection.
 */
package com.torlenex.android.dsflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TelegraphActivityTest {

    private ActivityController<TelegraphActivity> controller;
    private TelegraphActivity telegraph;

    @Before
    public void open() {
        Screens.addCameraAndGrant();
        controller = Screens.start(TelegraphActivity.class);
        telegraph = controller.get();
    }

    /** Presses or releases the pad and tells whether lamp, torch and tone all follow. */
    private void pressAndCheck(int action, boolean lit, boolean tone) {
        // A raw down or up touch event goes to the pad, so the screen must react to touches, not
        // clicks.
        telegraph.findViewById(R.id.telegraph_thumb_pad).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        assertEquals(lit ? View.VISIBLE : View.INVISIBLE, telegraph.findViewById(R.id.light_on).getVisibility());
        assertEquals(lit, Screens.torchOn());
        assertEquals(tone, Screens.tonePlays(telegraph));
    }

    @Test
    public void pressingThePadLightsLampAndTorchWithTheToneAndReleasingStopsThem() {
        // Two rounds show that a release leaves the track able to play again.
        for (int press = 0; press < 2; press++) {
            pressAndCheck(MotionEvent.ACTION_DOWN, true, true);
            pressAndCheck(MotionEvent.ACTION_UP, false, false);
        }
        Object tonePlayer = ReflectionHelpers.getField(telegraph, "tonePlayer");
        // The test pins the tone player's frequency field at 830.
        assertEquals(830, (int) ReflectionHelpers.getField(tonePlayer, "frequency"));
        // The tone is written before play starts, so the track must hold all of it or the write blocks.
        AudioTrack track = ReflectionHelpers.getField(tonePlayer, "track");
        assertTrue(((short[]) ReflectionHelpers.getField(tonePlayer, "buffer")).length <= track.getBufferSizeInFrames());
    }

    @Test
    public void theSpeakerIconTurnsTheToneOffAndTheSettingHolds() {
        View speaker = telegraph.findViewById(R.id.soundIcon);
        assertEquals(R.drawable.sound_on, Screens.imageResource(speaker));
        speaker.performClick();
        // The click stores false at once; the read's default of true makes a missing key fail the
        // check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(telegraph).getBoolean("sound_pref", true));

        // After a pause and resume the icon must still show off, so it is restored from the stored
        // setting.
        controller.pause().resume();
        assertEquals(R.drawable.sound_off, Screens.imageResource(speaker));
        // With the tone off, a press still lights the lamp and torch.
        pressAndCheck(MotionEvent.ACTION_DOWN, true, false);
        pressAndCheck(MotionEvent.ACTION_UP, false, false);

        speaker.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(telegraph).getBoolean("sound_pref", false));
        assertEquals(R.drawable.sound_on, Screens.imageResource(speaker));
    }

    @Test
    public void theMorseButtonOpensTextToMorse() {
        telegraph.findViewById(R.id.text_to_morse_holder).performClick();
        assertEquals(TextToMorseActivity.class.getName(),
                shadowOf(telegraph).getNextStartedActivity().getComponent().getClassName());
    }
}
