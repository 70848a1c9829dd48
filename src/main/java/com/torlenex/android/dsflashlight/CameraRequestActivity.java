/*
 * Gates the flashlight screen behind the camera permission. When the permission is already held,
 * onCreate forwards straight to Light and finishes; otherwise it shows an explanation screen, and
 * the public View handlers either request the permission or close the activity. A denied answer to
 * request code 4 opens a dialog that asks again or, if the system will no longer prompt, opens
 * this app's settings page under request code 5. onActivityResult then forwards to Light if the
 * permission was granted there.
 */
package com.torlenex.android.dsflashlight;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class CameraRequestActivity extends AppCompatActivity {

	/**
	 * Makes the logo resize run once, since resizing the logo triggers another layout pass that
	 * would call the listener again.
	 */
	private boolean layoutAdjusted = false;

    public void requestCameraAccess() {
		// Request code 4 must match the value checked in onRequestPermissionsResult, or the answer
		// is ignored.
		ActivityCompat.requestPermissions(this, new String[]{
				Manifest.permission.CAMERA}, 4);

    }


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 5 marks the return from the settings page; the permission is read again rather than
		// trusting resultCode.
		if (requestCode == 5 && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			//they returned after, having granted permissions!
            Intent intent = new Intent(CameraRequestActivity.this, Light.class);
            startActivity(intent);
            // Zero animations make the hand-off to Light look instant.
            overridePendingTransition(0, 0);

            this.finish();


		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			Intent intent = new Intent(CameraRequestActivity.this, Light.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
			// Returning here keeps the request layout from being inflated in an activity that is
			// already finishing.
			return;
		}

        //we don't have permission, so show the request screen


		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_request_activity);
        final TextView textView = findViewById(R.id.txt_msg);
        textView.setMovementMethod(new ScrollingMovementMethod());

        final RelativeLayout parent = findViewById(R.id.camera_activity_parent);
		ViewTreeObserver vTreeObserver = parent.getViewTreeObserver();
		// View bounds are only valid after layout, so the overlap check waits for the first global
		// layout pass.
		vTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (layoutAdjusted) {
					return;
				}

                //here, we'll determine if the textview extends to the buttons
				View logo = findViewById(R.id.logo);
				View messageText = findViewById(R.id.txt_msg);
				View buttons = findViewById(R.id.buttons_holder);
                if (messageText.getBottom() + Light.dpToPx(40, CameraRequestActivity.this) > buttons.getTop()) {
					int logoHeight = logo.getHeight();
					// Example: message bottom 500px, 40dp as 120px, buttons top 580px gives diff
					// 40, so a 200px logo becomes 160px square.
					int diff = messageText.getBottom() + Light.dpToPx(40, CameraRequestActivity.this) - buttons.getTop();
					logoHeight -= diff;
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logo.getLayoutParams();
					params.height = logoHeight;
					params.width = logoHeight;
					logo.setLayoutParams(params);
                }
                layoutAdjusted = true;
                ViewTreeObserver vSafeTree = parent.getViewTreeObserver();
                if (vSafeTree.isAlive()) {
                    // removeOnGlobalLayoutListener exists from API 16; older devices only have the
                    // deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        vSafeTree.removeOnGlobalLayoutListener(this);
                    } else {
                        vSafeTree.removeGlobalOnLayoutListener(this);
                    }
                }

			}
		});


	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 4) {
            // An empty grantResults array, such as from an interrupted request, is handled as a
            // denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                Intent intent = new Intent(this, Light.class);
                startActivity(intent);
                finish();
                return;

            } else {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setMessage(R.string.camera_request_scrn_txt);

                alertBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {

                        dlg.dismiss();
                        finish();

                    }
                });

                alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // From API 23, once the user has chosen not to be asked again,
                        // shouldShowRequestPermissionRationale returns false and a new request
                        // shows no prompt, so the settings page is the only way to grant the
                        // permission.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 5);
                        } else {
                            requestCameraAccess();
                        }

                        dialog.dismiss();
                    }
                });

                alertBuilder.show();


            }
        }

    }

    public void requestCameraPermission(View view) {
        requestCameraAccess();

    }


    /**
     * Closes the activity without the permission and without opening Light.
     */
    public void skipCameraPermission(View view) {
        finish();
    }
}
