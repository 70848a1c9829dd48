/*
 * Flashes the camera torch and two on-screen light images in a repeating SOS pattern while the
 * screen is in the foreground and camera permission is granted. onResume picks the API: camera2's
 * CameraManager with the first camera id on M and newer, or the legacy Camera with its parameters
 * otherwise. It then starts SosBlinker on a Handler. SosBlinker reads those activity fields on
 * each step, switches the light and reposts itself with the step's duration. onPause removes
 * queued steps, clears running, and turns the torch off or releases the legacy camera.
 */
package com.torlenex.android.dsflashlight;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public class SOSActivity extends AppCompatActivity {

    private Camera camera;
    private Camera.Parameters cameraParams;
    @TargetApi(Build.VERSION_CODES.M)
    private CameraManager cameraManager;
    private String cameraId;
    /**
     * Created on the first permitted resume and reused after that; its view references are
     * captured at creation.
     */
    private SosBlinker blinker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sos_layout);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (blinker != null) {
            // Removing the queued step and clearing running together make any step that still runs
            // return without reposting.
            blinker.handler.removeCallbacks(blinker, null);
            blinker.running = false;
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (cameraManager != null && cameraId != null) {
                try {
                    cameraManager.setTorchMode(cameraId, false);
                } catch (Exception e) {
                }
            }
        } else {
            // Pre-M flash handling
            if (camera != null) {
                // onResume reopens the camera after this release.
                camera.release();
                camera = null;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                try {
                    // Camera.open throws when the camera is unavailable; camera then stays null
                    // and the first blinker step returns without reposting, so nothing flashes.
                    camera = Camera.open();
                } catch (RuntimeException ignored) {

                }
                if (camera != null) {
                    cameraParams = camera.getParameters();
                }
            } else {
                cameraManager = (CameraManager)
                        getSystemService(Context.CAMERA_SERVICE);
                try {
                    // The first listed id is used; an empty list or an access error leaves
                    // cameraId null, which ends the blinker at its first step.
                    cameraId = cameraManager.getCameraIdList()[0];

                } catch (Exception ignored) {
                }
            }

            if (blinker == null) {
                Handler blinkHandler = new Handler();
                blinker = new SosBlinker(SOSActivity.this, blinkHandler);
            }

            // Posting on every resume continues the pattern from the saved patternIndex, not from
            // its start.
            blinker.running = true;
            blinker.handler.post(blinker);
        }
    }

    /**
     * Steps through pattern one entry per run. Each step sets the torch and both images on or off,
     * advances the index and posts itself again after that entry's duration. It holds the activity
     * and views weakly, so queued steps don't keep a destroyed activity alive. If any of them is
     * gone, running is false or the camera fields are missing, it returns without reposting and
     * the chain ends.
     */
    private static class SosBlinker implements Runnable {

        private Handler handler;
        private WeakReference<SOSActivity> activityRef;
        private WeakReference<ImageView> lightView1Ref;
        private WeakReference<ImageView> lightView2Ref;
        private int patternIndex = 0;
        private boolean running = true;
        // Durations in ms; 100, 180 and 500 are dark phases, the rest are lit
        private int[] pattern = {
                101, 100, 101, 100, 101, 180, 400, 180,
                400, 180, 400, 180, 101, 100, 101, 100, 101, 500
        };

        private SosBlinker(SOSActivity context, Handler handler) {
            this.handler = handler;
            activityRef = new WeakReference<>(context);
            lightView1Ref = new WeakReference<>(context.findViewById(R.id.light_on_1));
            lightView2Ref = new WeakReference<>(context.findViewById(R.id.light_on_2));
        }

        public void run() {

            SOSActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (!running) {
                return;
            }

            ImageView lightView1 = lightView1Ref.get();

            if (lightView1 == null) return;

            ImageView lightView2 = lightView2Ref.get();

            if (lightView2 == null) return;


            int waitMillis;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.cameraId == null ||
                        activity.cameraManager == null)
                    return;

                waitMillis = pattern[patternIndex];

                // Dark phases are chosen by value, so a lit duration must never equal 100, 180 or
                // 500; the 101 short flashes fall outside that set. Example: index 5 holds 180, so
                // the torch is off for 180 ms; index 6 holds 400, so it is lit for 400 ms.
                if (waitMillis == 100 || waitMillis == 180 || waitMillis == 500) {
                    try {
                        activity.cameraManager.setTorchMode(activity.cameraId, false);
                    } catch (Exception e) {
                    }

                    try {
                        lightView1.setVisibility(View.INVISIBLE);
                        lightView2.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                    }
                } else {

                    try {
                        activity.cameraManager.setTorchMode(activity.cameraId, true);
                    } catch (Exception e) {
                    }

                    try {
                        lightView1.setVisibility(View.VISIBLE);
                        lightView2.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }

                }


                // Wraps after the 18th entry; one full cycle lasts 3426 ms, of which 1806 ms are
                // lit.
                patternIndex += 1;
                if (patternIndex == pattern.length) {
                    patternIndex = 0;
                }



            } else {

                if (activity.camera == null ||
                        activity.cameraParams == null)
                    return;

                waitMillis = pattern[patternIndex];

                if (waitMillis == 100 || waitMillis == 180 || waitMillis == 500) {
                    try {
                        // With the legacy API, the changed flash mode takes effect only when the
                        // parameters are written back with setParameters.
                        activity.cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        activity.camera.setParameters(activity.cameraParams);
                    } catch (Exception e) {
                    }

                    try {
                        lightView1.setVisibility(View.INVISIBLE);
                        lightView2.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                    }
                } else {

                    try {
                        activity.cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        activity.camera.setParameters(activity.cameraParams);
                    } catch (Exception e) {
                    }

                    try {
                        lightView1.setVisibility(View.VISIBLE);
                        lightView2.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                }


                patternIndex += 1;
                if (patternIndex == pattern.length) {
                    patternIndex = 0;
                }

            }

            // waitMillis is the duration of the entry just applied, so the current state holds for
            // that long before the next step.
            handler.postDelayed(this, waitMillis);

        }
    }

}
