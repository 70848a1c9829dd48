/*
 * Checks the main screen as a user reaches it. Setup builds the launcher with a camera and the
 * permission granted, then builds Light from the intent the launcher starts. The tests press the
 * torch button by its text and follow each of the other buttons.
 */
package com.torlenex.android.dsflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LightTest {

    private ActivityController<Light> controller;
    private Light light;

    @Before
    public void openFromTheLauncher() {
        Screens.addCameraAndGrant();
        // With the permission already held, the launcher starts Light at once, so its next started
        // intent is the one to replay.
        CameraRequestActivity launcher = Robolectric.buildActivity(CameraRequestActivity.class).setup().get();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Light.class, opened).setup();
        light = controller.get();
    }

    @Test
    public void theButtonTurnsTheTorchAndLampOnAndOffAndPausingTurnsThemOff() {
        View lamp = light.findViewById(R.id.light_on);
        View button = Screens.withText(light, R.string.light);

        button.performClick();
        assertTrue(Screens.torchOn());
        assertEquals(View.VISIBLE, lamp.getVisibility());
        button.performClick();
        assertFalse(Screens.torchOn());
        assertEquals(View.INVISIBLE, lamp.getVisibility());

        // Pausing while lit must turn the torch and lamp off. One click after resume lights again,
        // which shows the state was reset to off rather than left on.
        button.performClick();
        controller.pause();
        assertFalse(Screens.torchOn());
        assertEquals(View.INVISIBLE, lamp.getVisibility());
        controller.resume();
        button.performClick();
        assertTrue(Screens.torchOn());
    }

    @Test
    public void eachButtonOpensItsScreen() {
        int[] buttons = {R.string.sos, R.string.strobe_light, R.string.telegraph, R.string.upgrade};
        Class<?>[] screens = {SOSActivity.class, StrobeActivity.class, TelegraphActivity.class, PurchaseApp.class};
        for (int i = 0; i < buttons.length; i++) {
            Screens.withText(light, buttons[i]).performClick();
            // getNextStartedActivity consumes the intent, so each pass sees only the screen its
            // own click started.
            assertEquals(screens[i].getName(), shadowOf(light).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
