/*
 * Checks that the SOS screen blinks both lamp views and the torch together in the SOS rhythm,
 * keeps repeating it, stops on pause and stays dark without the permission. lit asserts that both
 * lamps match the torch at every sample.
 */
package com.torlenex.android.dsflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SOSActivityTest {

    private static boolean lit(SOSActivity sos) {
        boolean torch = Screens.torchOn();
        int visibility = torch ? View.VISIBLE : View.INVISIBLE;
        assertEquals(visibility, sos.findViewById(R.id.light_on_1).getVisibility());
        assertEquals(visibility, sos.findViewById(R.id.light_on_2).getVisibility());
        return torch;
    }

    @Test
    public void blinksSosOverAndOverUntilPaused() {
        Screens.addCameraAndGrant();
        ActivityController<SOSActivity> controller = Screens.start(SOSActivity.class);
        SOSActivity sos = controller.get();
        assertEquals(true, lit(sos));

        // Lit and dark in turn: three short, three long, three short, then the long pause.
        List<Integer> sosOnce = Arrays.asList(101, 100, 101, 100, 101, 180, 400, 180, 400, 180, 400, 180,
                101, 100, 101, 100, 101, 500);
        List<Integer> twice = new ArrayList<>(sosOnce);
        twice.addAll(sosOnce);
        // One cycle sums to 3426 ms (683 + 1740 + 1003). Two cycles plus 50 ms let the 36th run
        // end inside the window, and the run after it is left out as unfinished.
        assertEquals(twice, Screens.phases(() -> lit(sos), 2 * 3426 + 50));

        controller.pause();
        assertFalse(Screens.torchOn());
        // After the pause the torch must not change even once in three seconds.
        assertEquals(0, Screens.phases(Screens::torchOn, 3000).size());
    }

    @Test
    public void withoutCameraPermissionNothingBlinks() {
        // No camera is added or granted here, so the lamps must never show.
        SOSActivity sos = Screens.start(SOSActivity.class).get();
        Screens.idle(3000);
        assertEquals(View.INVISIBLE, sos.findViewById(R.id.light_on_1).getVisibility());
        assertEquals(View.INVISIBLE, sos.findViewById(R.id.light_on_2).getVisibility());
    }
}
