/*
 * Checks the text-to-Morse screen. Typing fills a spaced, upper-cased report in its own font. Send
 * plays the text once on the lamp, torch and tone, and the slider scales the timing. Recycle
 * repeats the message, stop clears everything, and a character without a code is refused. send
 * types the text, clicks send and idles once, so playback has started before the checks.
 */
package com.torlenex.android.dsflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TextToMorseActivityTest {

    private TextToMorseActivity morse;

    @Before
    public void open() {
        Screens.addCameraAndGrant();
        morse = Screens.start(TextToMorseActivity.class).get();
    }

    private void send(String text) {
        ((TextView) morse.findViewById(R.id.text_entry)).setText(text);
        Screens.withText(morse, R.string.send).performClick();
        Screens.idle(0);
    }

    private boolean lit() {
        boolean torch = Screens.torchOn();
        assertEquals(torch ? View.VISIBLE : View.INVISIBLE, morse.findViewById(R.id.light).getVisibility());
        return torch;
    }

    private String report() {
        return ((TextView) morse.findViewById(R.id.morse_report)).getText().toString();
    }

    @Test
    public void typingShowsTheTextSpacedAndUpperCasedInTheMorseFont() {
        ((TextView) morse.findViewById(R.id.text_entry)).setText("sos 1");
        // Each character is followed by a space, so the space in "sos 1" shows as three spaces
        // before the 1, and the report ends in a space.
        assertEquals("S O S   1 ", report());
        assertNotEquals(Typeface.DEFAULT, ((TextView) morse.findViewById(R.id.morse_report)).getTypeface());
    }

    @Test
    public void sendPlaysDotsAndDashesOnLightTorchAndToneOnce() {
        send("et");
        // The first dot lights at once after send.
        assertTrue(lit());
        assertTrue(Screens.tonePlays(morse));
        // E: a dot and the letter gap; T: a dash, the letter gap and the end of the message.
        assertEquals(Arrays.asList(101, 400, 303), Screens.phases(this::lit, 3000));
        assertFalse(lit());
        assertFalse(Screens.tonePlays(morse));
    }

    @Test
    public void theSliderScalesTheTimingAndRecycleRepeatsTheMessage() {
        SeekBar slider = morse.findViewById(R.id.seekbar);
        slider.setProgress(30);
        View recycle = morse.findViewById(R.id.recycle);
        recycle.performClick();
        assertEquals(R.drawable.recycle_green, Screens.imageResource(recycle));
        send("e");
        // At progress 30 each duration doubles: a dot is 202 ms against 101. With recycle on, the
        // 800 ms letter gap and the 1400 ms end pause join into one 2200 ms dark run before the
        // dot plays again.
        assertEquals(Arrays.asList(202, 2200, 202), Screens.phases(this::lit, 2700));

        slider.setProgress(130);
        // The letter gap under way keeps its slow 800 ms (96 of it gone); the end pause (700 ms), the
        // dot and both pauses after it run at the new speed.
        assertEquals(Arrays.asList(1404, 101, 1100), Screens.phases(this::lit, 2700));
    }

    @Test
    public void stopEndsPlaybackAndClearsTextAndReport() {
        morse.findViewById(R.id.recycle).performClick();
        send("sos");
        assertTrue(lit());
        Screens.withText(morse, R.string.stop).performClick();
        assertFalse(lit());
        assertFalse(Screens.tonePlays(morse));
        assertEquals("", report());
        assertEquals("", ((TextView) morse.findViewById(R.id.text_entry)).getText().toString());
        // Stop also turns recycle off, which its tag shows.
        assertEquals("off", morse.findViewById(R.id.recycle).getTag());
        assertEquals(0, Screens.phases(this::lit, 3000).size());
    }

    @Test
    public void aCharacterWithoutACodeIsRefusedAndEndsTheMessageUnderWayAndNoTextPlaysNothing() {
        send("t");
        assertTrue(Screens.tonePlays(morse));
        send("a#b");
        assertEquals(morse.getString(R.string.invalid_morse_character) + "#\n\n"
                + morse.getString(R.string.please_reform_message), Screens.latestDialogMessage());
        // The dialog names the refused character "#". The "t" still playing stops as well, and
        // nothing lights in the following second.
        assertEquals(0, Screens.phases(this::lit, 1000).size());
        assertFalse(lit());
        assertFalse(Screens.tonePlays(morse));

        // Empty text must start no playback at all.
        send("");
        assertEquals(0, Screens.phases(this::lit, 1000).size());
        assertFalse(lit());
    }

    @Test
    public void theSpeakerIconTurnsTheToneOff() {
        View speaker = morse.findViewById(R.id.speaker);
        speaker.performClick();
        assertEquals(R.drawable.sound_off, Screens.imageResource(speaker));
        send("e");
        assertTrue(lit());
        // The light still plays when the tone is off.
        assertFalse(Screens.tonePlays(morse));
    }
}
