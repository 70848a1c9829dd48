/*
 * Checks the launcher screen that asks for the camera permission. A grant opens Light and finishes
 * the screen, while skip or a refusal only closes it. After a denial, the positive dialog button
 * either asks again or opens the app settings, and returning from settings opens Light only once
 * the permission is held. Helpers click the allow button and hand the answer back directly. They
 * also drop the system permission prompts from the started screens, so each test sees the real
 * next screen.
 */
package com.torlenex.android.dsflashlight;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CameraRequestActivityTest {

    /**
     * A new instance is built for every test method; CAMERA is not granted yet, so the request
     * screen shows.
     */
    private CameraRequestActivity activity = Robolectric.buildActivity(CameraRequestActivity.class).setup().get();

    /** The next screen started, the system's permission prompts aside. */
    private static IntentForResult next(Activity activity) {
        IntentForResult next;
        do {
            // Robolectric records a permission request as a started intent for result, so those
            // are drained until a real screen or null is left.
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction()));
        return next;
    }

    private static String started(Activity activity) {
        IntentForResult next = next(activity);
        return next == null ? null : next.intent.getComponent().getClassName();
    }

    private PermissionsRequest allowThenAnswer(int result) {
        Screens.withText(activity, R.string.allow).performClick();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric shows no permission prompt, so the answer is delivered by hand, with one
        // result to match the single CAMERA request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        return request;
    }

    private void answerDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs work the button handler posted before the test checks the
        // outcome.
        Screens.idle(0);
    }

    @Test
    public void requestScreenAsksForCameraAndAGrantOpensLight() {
        assertEquals(View.VISIBLE, Screens.withText(activity, R.string.camera_request_scrn_txt).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logo).getVisibility());
        // Only looks up the skip button; withText throws if no view shows that text.
        Screens.withText(activity, R.string.skip);

        // The grant is also made in the shadow, so the held permission agrees with the
        // PERMISSION_GRANTED answer below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        PermissionsRequest request = allowThenAnswer(PERMISSION_GRANTED);

        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
        assertEquals(Light.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withCameraGrantedTheLauncherOpensLightAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        CameraRequestActivity launched = Robolectric.buildActivity(CameraRequestActivity.class).setup().get();

        assertEquals(Light.class.getName(), started(launched));
        assertTrue(launched.isFinishing());
        assertNull(launched.findViewById(R.id.txt_msg));
    }

    @Test
    public void skipAndDenialThenNoCloseTheScreen() {
        Screens.withText(activity, R.string.skip).performClick();
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(CameraRequestActivity.class).setup().get();
        allowThenAnswer(PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.camera_request_scrn_txt), Screens.latestDialogMessage());
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(started(activity));
    }

    @Test
    public void yesAfterDenialAsksAgainWhileTheSystemStillShowsItsPrompt() {
        // With the rationale flag set, the positive button requests the permission again; without
        // it, as in the next test, it opens the settings screen.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        PermissionsRequest first = allowThenAnswer(PERMISSION_DENIED);
        answerDialog(AlertDialog.BUTTON_POSITIVE);

        PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // Compared by reference: a new request object proves a second request was made, not the
        // first one read back.
        assertTrue(again != first);
        assertArrayEquals(new String[]{CAMERA}, again.requestedPermissions);
        assertNull(next(activity));
    }

    @Test
    public void yesAfterDenialOpensSettingsAndLightFollowsOnlyAGrant() {
        allowThenAnswer(PERMISSION_DENIED);
        answerDialog(AlertDialog.BUTTON_POSITIVE);

        IntentForResult settings = next(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        // The test pins request code 5 for the settings screen.
        assertEquals(5, settings.requestCode);

        // Both returns report RESULT_CANCELED, so only the permission state decides. The first
        // return, before the grant, opens nothing; the second, after it, opens Light.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(started(activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Light.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h360dp-xhdpi")
    public void onAShortScreenTheLogoShrinksToKeep40dpAboveTheButtons() {
        View logo = activity.findViewById(R.id.logo);
        View message = activity.findViewById(R.id.txt_msg);
        View buttons = activity.findViewById(R.id.buttons_holder);

        // At xhdpi the density is 2, so 40 dp is 80 px and the 360 dp height is 720 px; the logo
        // must shrink but stay square to leave that 80 px gap.
        assertEquals(80, Light.dpToPx(40, activity));
        assertTrue(logo.getHeight() < 400);
        assertEquals(logo.getWidth(), logo.getHeight());
        assertTrue(message.getBottom() + 80 <= buttons.getTop());
    }
}
