/*
 * Drives a variable-rate strobe from a slider, flashing the camera torch together with an
 * on-screen filament image. A tap on the button, whose tag holds "off" or "on", starts or stops
 * one of two self-posting runnables. TorchStrobeRunnable uses camera2 on M and newer;
 * LegacyStrobeRunnable uses the legacy Camera below that. Each alternates a 1 ms lit step with a
 * dark step of intervalMs, which the slider sets through sliderToDelay. The camera2 id is looked
 * up in onCreate and the legacy camera is opened in onResume; onPause stops the runnable, turns
 * the light off and resets the tag.
 */
package com.torlenex.android.dsflashlight;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public class StrobeActivity extends AppCompatActivity {

    private Camera camera;
    private Camera.Parameters cameraParams;
    /**
     * Created on the first start below M and reused; the slider listener writes its interval
     * directly.
     */
    private LegacyStrobeRunnable legacyStrobe;
    private TextView frequencyText;

    /**
     * Created on the first start on M and newer, and reused across later starts.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private TorchStrobeRunnable torchStrobe;
    @TargetApi(Build.VERSION_CODES.M)
    private CameraManager cameraManager;
    /**
     * Set once in onCreate; stays null without permission, below M, or when the lookup fails.
     */
    private String cameraId;

    /**
     * Maps slider progress to the dark interval in ms. Example: progress 905 gives 100 ms and
     * progress 5 gives 1000 ms.
     */
    public int sliderToDelay(int progress) {
        // Higher progress gives a shorter dark interval in ms.
        return 1005 - progress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.strobe_layout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFA3A393));
        setTitle(R.string.strobe_light);

        frequencyText = findViewById(R.id.frequency_report);

        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            // Only the camera2 id is prepared here, once per activity; below M the camera is
            // opened in onResume because onPause releases it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager = (CameraManager)
                        getSystemService(Context.CAMERA_SERVICE);
                try {
                    cameraId = cameraManager.getCameraIdList()[0];

                } catch (Exception ignored) {

                }
            }
        }

        final SeekBar seekBar = findViewById(R.id.seekbar);

        SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The shown frequency comes from the dark interval alone, rounded to one decimal.
                // Example: progress 905 gives 100 ms, and 1 / 0.1 s = 10.0 Hz; progress 995 gives
                // 10 ms and 100.0 Hz, shown as "100 Hz" because values of 100 or more drop the
                // decimal.
                int delay = sliderToDelay(progress);

                // 0.001 is for the conversion of 1 ms to a unit of seconds
                double freq = Math.round((1 / (delay * 0.001)) * 10) / 10.0;
                String text = (freq >= 100) ? (int) freq + " Hz" : freq + " Hz";
                frequencyText.setText(text);

                // Only the runnable in use exists. The new interval applies at the next dark step
                // it posts; a step already queued keeps its old delay.
                if (torchStrobe != null) {
                    torchStrobe.intervalMs = delay;
                } else if (legacyStrobe != null) {
                    legacyStrobe.intervalMs = delay;
                }

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        seekBar.setOnSeekBarChangeListener(changeListener);

        // Size the light and filament to 90% of the holder's smaller dimension.
        final ImageView lightView = findViewById(R.id.strobe_light);
        final ImageView filamentView = findViewById(R.id.filament);
        final View holder = findViewById(R.id.strobe_holder);

        // Runs after a layout pass, when the holder has real dimensions, then removes itself so
        // the sizing happens once. Example: a 1080 by 1500 holder gives a 972 by 972 light.
        holder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                int dimensionOfContainer = Math.min(holder.getWidth(), holder.getHeight());
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        lightView.getLayoutParams();
                layoutParams.height = (int) (dimensionOfContainer * 0.90);
                layoutParams.width = layoutParams.height;
                lightView.setLayoutParams(layoutParams);
                // Both views receive the same LayoutParams object, so they share one instance from
                // here on.
                filamentView.setLayoutParams(layoutParams);

                ViewTreeObserver observer = holder.getViewTreeObserver();
                if (observer.isAlive()) {
                    // removeOnGlobalLayoutListener exists from Jelly Bean on; older releases use
                    // the deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        observer.removeOnGlobalLayoutListener(this);
                    } else {
                        observer.removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (torchStrobe != null) {
                // Removing queued steps and clearing running together stop the chain, since a step
                // that runs with running false does not repost.
                torchStrobe.handler.removeCallbacks(torchStrobe, null);
                torchStrobe.running = false;

            }
            try {
                if (cameraManager != null && cameraId != null) {
                    cameraManager.setTorchMode(cameraId, false);
                }
            } catch (Exception ignored) {
            }
        } else {
            // Pre-M flash handling
            if (legacyStrobe != null) {
                legacyStrobe.handler.removeCallbacks(legacyStrobe, null);
                legacyStrobe.running = false;

            }
            try {
                if (camera != null && cameraParams != null) {
                    // The flash is switched off before the camera is released below.
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(cameraParams);
                }
            } catch (Exception ignored) {
            }
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }

        View button = findViewById(R.id.button);
        // Resetting the tag makes the next tap start the strobe again, matching the light being
        // off after a pause.
        button.setTag("off");
        findViewById(R.id.filament).setVisibility(View.INVISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();

        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                // Working in pre-M phones

                try {
                    // Reopened on every resume because onPause releases it; if opening fails,
                    // camera stays null and toggleStrobe returns without starting.
                    camera = Camera.open();
                } catch (Exception ignored) {
                }
                if (camera != null) {
                    cameraParams = camera.getParameters();
                }
            }
        }
    }


    public void toggleStrobe(View view) {


        // The tag records the button state; any value other than "off" is handled as running and
        // stops the strobe.
        if (((String) view.getTag()).equals("off")) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without a camera id (no permission, no camera, or a failed lookup in onCreate),
                // the tap does nothing and the tag stays "off".
                if (cameraManager == null || cameraId == null) return;

                if (torchStrobe == null) {
                    Handler handler = new Handler();
                    torchStrobe = new TorchStrobeRunnable(StrobeActivity.this, handler);
                    // A new runnable takes the current slider interval; an existing one already
                    // holds it from the slider listener.
                    int delay = sliderToDelay(((SeekBar) findViewById(R.id.seekbar)).getProgress());
                    torchStrobe.intervalMs = delay;
                }

                torchStrobe.running = true;
                // Starts at once; the runnable's lightOn value from its last run decides whether
                // the first step lights or darkens.
                torchStrobe.handler.post(torchStrobe);

            } else {

                if (camera == null || cameraParams == null) return;

                if (legacyStrobe == null) {
                    Handler handler = new Handler();
                    legacyStrobe = new LegacyStrobeRunnable(StrobeActivity.this, handler);
                    int delay = sliderToDelay(((SeekBar) findViewById(R.id.seekbar)).getProgress());
                    legacyStrobe.intervalMs = delay;
                }

                legacyStrobe.running = true;
                legacyStrobe.handler.post(legacyStrobe);

            }
            view.setTag("on");
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (torchStrobe != null) {
                    torchStrobe.handler.removeCallbacks(torchStrobe, null);
                    torchStrobe.running = false;
                }
                // Set torch mode off
                try {
                    if (cameraManager != null && cameraId != null) {
                        cameraManager.setTorchMode(cameraId, false);
                    }
                } catch (Exception ignored) {
                }

            } else {

                if (legacyStrobe != null) {
                    legacyStrobe.handler.removeCallbacks(legacyStrobe, null);
                    legacyStrobe.running = false;
                }

                try {
                    if (camera != null && cameraParams != null) {
                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(cameraParams);
                    }
                } catch (Exception ignored) {
                }
            }
            view.setTag("off");
            // Hiding the filament covers the case where the strobe stopped during a lit step.
            findViewById(R.id.filament).setVisibility(View.INVISIBLE);
        }


    }


    /**
     * Alternates flash modes through the legacy Camera parameters. A lit step posts the next step
     * after 1 ms and a dark step after intervalMs, so one cycle lasts about intervalMs plus 1 ms.
     * Activity and view are held weakly; a missing reference, a null camera or a cleared running
     * flag ends the chain without reposting.
     */
    private static class LegacyStrobeRunnable implements Runnable {

        private Handler handler;

        private WeakReference<StrobeActivity> activityRef;
        private WeakReference<ImageView> filamentRef;
        /**
         * Records what the last step did and survives stops, so a restart continues from the
         * opposite state.
         */
        private boolean lightOn = false;
        private boolean running = false;
        /**
         * Overwritten from the slider by toggleStrobe before the first post.
         */
        private int intervalMs = 30;

        private LegacyStrobeRunnable(StrobeActivity context, Handler handler) {
            this.handler = handler;
            activityRef = new WeakReference<>(context);
            filamentRef = new WeakReference<>(context.findViewById(R.id.filament));
        }

        public void run() {
            StrobeActivity activity = activityRef.get();
            if (activity == null) return;

            if (!running) return;

            ImageView filament = filamentRef.get();

            if (filament == null) return;

            if (activity.camera == null || activity.cameraParams == null) return;

            if (lightOn) {
                try {
                    activity.cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    activity.camera.setParameters(activity.cameraParams);
                } catch (Exception ignored) {
                }

                try {
                    filament.setVisibility(View.INVISIBLE);
                } catch (Exception ignored) {
                }

                // Set flag for next loop
                lightOn = false;

                // The dark step holds for the slider interval, reading intervalMs at the moment it
                // posts.
                handler.postDelayed(this, intervalMs);

            } else {
                try {
                    activity.cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    activity.camera.setParameters(activity.cameraParams);
                } catch (Exception ignored) {
                }
                try {
                    filament.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }

                // Set flag for next loop
                lightOn = true;

                // The lit step is fixed at 1 ms, whatever the slider says.
                handler.postDelayed(this, 1);

            }

        }
    }

    /**
     * Same alternation as LegacyStrobeRunnable, but switches the light through
     * CameraManager.setTorchMode with the camera id looked up in onCreate, which requires M or
     * newer.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static class TorchStrobeRunnable implements Runnable {

        private Handler handler;
        private WeakReference<StrobeActivity> activityRef;
        private WeakReference<ImageView> filamentRef;
        private boolean lightOn = false;
        private boolean running = false;
        private int intervalMs = 30;

        private TorchStrobeRunnable(StrobeActivity context, Handler handler) {
            this.handler = handler;
            activityRef = new WeakReference<>(context);
            filamentRef = new WeakReference<>(context.findViewById(R.id.filament));
        }

        public void run() {
            StrobeActivity activity = activityRef.get();
            if (activity == null) return;

            if (!running) return;

            ImageView filament = filamentRef.get();

            if (filament == null) return;

            // Returns without reposting when the torch can't be addressed, ending the chain.
            if (activity.cameraManager == null || activity.cameraId == null) return;

            if (lightOn) {
                try {
                    activity.cameraManager.setTorchMode(activity.cameraId, false);
                } catch (Exception ignored) {
                }

                try {
                    filament.setVisibility(View.INVISIBLE);
                } catch (Exception ignored) {
                }

                // Set flag for next loop
                lightOn = false;

                // Dark step: holds for intervalMs, the value the slider last wrote.
                handler.postDelayed(this, intervalMs);

            } else {
                try {
                    activity.cameraManager.setTorchMode(activity.cameraId, true);
                } catch (Exception ignored) {
                }
                try {
                    filament.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }

                // Set flag for next loop
                lightOn = true;

                // Lit step: 1 ms passes before the next step turns the torch off.
                handler.postDelayed(this, 1);

            }

        }
    }

}
