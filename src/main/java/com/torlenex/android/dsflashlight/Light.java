/*
 * Drives the camera torch from the main screen. onResume fetches the camera service and a camera
 * id. toggleLight and onPause both go through setLight, which keeps the lamp image and the torch
 * in step with lightOn. The show methods start the other screens.
 */
package com.torlenex.android.dsflashlight;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The main screen: a button turns the camera torch on and off, showing the lit lamp while it is
 * on, and the other buttons open SOS, Strobe, Telegraph and the upgrade screen.
 */
public class Light extends AppCompatActivity {

    private CameraManager cameraManager;
    private String cameraId;
    /**
     * Holds the state last asked for, not what the hardware reports; a failed torch call still
     * flips it.
     */
    private boolean lightOn = false;

    /**
     * Converts density-independent pixels to pixels: 40 dp at density 2 is 80 px.
     */
    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.light_layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // If the id list is empty or the call throws, cameraId keeps its earlier value, which
            // is null on the first resume, and setLight then only changes the lamp image.
            cameraId = cameraManager.getCameraIdList()[0];
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Switching off here stops the torch staying lit after the screen leaves, and the next
        // toggle after resume starts from off.
        setLight(false);
    }

    public void toggleLight(View view) {
        setLight(!lightOn);
    }

    private void setLight(boolean on) {
        lightOn = on;
        // The lamp view changes before the torch call and whatever its outcome, so it can show on
        // with no camera at all.
        findViewById(R.id.light_on).setVisibility(on ? View.VISIBLE : View.INVISIBLE);
        if (cameraManager != null && cameraId != null) {
            try {
                cameraManager.setTorchMode(cameraId, on);
            } catch (Exception ignored) {
            }
        }
    }

    public void showSOS(View view) {
        startActivity(new Intent(this, SOSActivity.class));
    }

    public void showStrobe(View view) {
        startActivity(new Intent(this, StrobeActivity.class));
    }

    public void showTelegraph(View view) {
        startActivity(new Intent(this, TelegraphActivity.class));
    }

    public void showUpgrade(View view) {
        startActivity(new Intent(this, PurchaseApp.class));
    }
}
