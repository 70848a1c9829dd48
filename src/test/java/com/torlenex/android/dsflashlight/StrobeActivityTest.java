/*
 * Checks the strobe screen. The slider sets a rate shown in hertz and the dark time between 1 ms
 * flashes. The button starts and stops flashing, with its tag "off" once stopped, and pausing also
 * stops it. flash checks that the filament view matches the torch at every sample.
 */
package com.torlenex.android.dsflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StrobeActivityTest {

    private ActivityController<StrobeActivity> controller;
    private StrobeActivity strobe;
    private SeekBar slider;
    private View button;

    @Before
    public void open() {
        Screens.addCameraAndGrant();
        controller = Screens.start(StrobeActivity.class);
        strobe = controller.get();
        slider = strobe.findViewById(R.id.seekbar);
        button = strobe.findViewById(R.id.button);
    }

    private boolean flash() {
        boolean torch = Screens.torchOn();
        assertEquals(torch ? View.VISIBLE : View.INVISIBLE, strobe.findViewById(R.id.filament).getVisibility());
        return torch;
    }

    @Test
    public void theSliderShowsTheRateInHertz() {
        TextView report = strobe.findViewById(R.id.frequency_report);
        slider.setProgress(5);
        // Progress 5 shows 1.0 Hz and 905 shows 10.0 Hz, while the maximum shows 200 Hz with no
        // decimal.
        assertEquals("1.0 Hz", report.getText().toString());
        slider.setProgress(905);
        assertEquals("10.0 Hz", report.getText().toString());
        slider.setProgress(slider.getMax());
        assertEquals("200 Hz", report.getText().toString());
    }

    @Test
    public void theButtonStartsAndStopsFlashesWhoseDarkIntervalTheSliderSets() {
        slider.setProgress(905);
        button.performClick();
        Screens.idle(0);
        assertTrue(flash());
        // At 10 Hz each flash lasts 1 ms with 100 ms dark between. Whole runs fill 203 of the 250
        // ms, and the last 47 ms of dark are left out as unfinished.
        assertEquals(Arrays.asList(1, 100, 1, 100, 1), Screens.phases(this::flash, 250));

        slider.setProgress(5);
        // The dark run under way keeps its 100 ms: 47 ms had passed and 53 more follow. Only the
        // next dark run takes the 1000 ms of 1 Hz.
        assertEquals(Arrays.asList(53, 1, 1000, 1), Screens.phases(this::flash, 1100));

        button.performClick();
        assertEquals("off", button.getTag());
        assertFalse(flash());
        assertEquals(0, Screens.phases(this::flash, 3000).size());
    }

    @Test
    public void pausingStopsTheStrobe() {
        button.performClick();
        Screens.idle(0);
        controller.pause();
        assertEquals("off", button.getTag());
        assertFalse(flash());
        assertEquals(0, Screens.phases(this::flash, 3000).size());

        controller.resume();
        button.performClick();
        // One click after resume must restart flashing, which shows the pause left the button in
        // its off state.
        assertFalse(Screens.phases(this::flash, 1100).isEmpty());
    }
}
