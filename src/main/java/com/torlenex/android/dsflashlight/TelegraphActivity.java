/*
 * Runs a telegraph key screen. Pressing the thumb pad shrinks it, shows the lit lamp image, starts
 * a tone when sound is on and switches the camera torch on; releasing or cancelling undoes all
 * four. The torch goes through CameraManager on Android 6.0 and later and through the older Camera
 * class below that. onResume acquires those handles and onPause switches the torch off or releases
 * the camera, while the touch handler skips the torch whenever a handle is null. A one-shot layout
 * listener sizes the telegraph parts as fractions of the measured screen height.
 */
package com.torlenex.android.dsflashlight;

import static android.os.Build.VERSION_CODES.JELLY_BEAN;
import static android.os.Build.VERSION_CODES.M;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class TelegraphActivity extends AppCompatActivity {
    /**
     * Used only below Android 6.0; opened in onResume and released in onPause, so a new one is
     * opened on every resume.
     */
    private Camera camera;
    private Camera.Parameters cameraParameters;
    @TargetApi(M)
    CameraManager cameraManager;
    /**
     * The first id the camera service lists; stays null when the lookup fails, and the torch is
     * then never switched.
     */
    private String cameraId;
    /**
     * Built once in onCreate at 830 Hz and shared by the touch handler and onPause.
     */
    private AudioToneGenerator tonePlayer;
    /**
     * Mirrors the "sound_pref" preference, which defaults to true when unset.
     */
    private boolean soundEnabled = true;

    private SharedPreferences preferences;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.telegraph_layout);
        if (Build.VERSION.SDK_INT >= M) getWindow().setNavigationBarColor(Color.BLACK);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFA3A393));
        setTitle(R.string.telegraph);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        tonePlayer = new AudioToneGenerator();
        tonePlayer.setFrequency(830);
        tonePlayer.createTrack();

        final ImageView lightOn = findViewById(R.id.light_on);
        final View telegraphLayout = findViewById(R.id.telegraph_layout);

        final ImageView thumbPad = findViewById(R.id.telegraph_thumb_pad);
        final ViewPropertyAnimator thumbAnimator = thumbPad.animate();
        // Each press and release animates the pad's scale over 100 ms, giving it a pressed look.
        thumbAnimator.setDuration(100);

        thumbPad.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    thumbAnimator.scaleX(0.9f);
                    thumbAnimator.scaleY(0.9f);
                    lightOn.setVisibility(View.VISIBLE);

                    if (soundEnabled) tonePlayer.startTone();

                    // Torch errors are swallowed, so the lamp image and tone still work on devices
                    // without a usable flash.
                    if (Build.VERSION.SDK_INT >= M) {
                        try {
                            if (cameraManager != null && cameraId != null) {
                                cameraManager.setTorchMode(cameraId, true);
                            }
                        } catch (Exception ignored) {
                        }
                    } else {
                        if (camera != null && cameraParameters != null) {
                            try {
                                // The flash mode only changes on the device once the edited
                                // parameters are applied to the camera.
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                camera.setParameters(cameraParameters);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Restores full scale; ACTION_CANCEL is handled like a release so nothing
                    // stays on if the gesture is taken away.
                    thumbAnimator.scaleX(1.0f);
                    thumbAnimator.scaleY(1.0f);
                    lightOn.setVisibility(View.INVISIBLE);

                    if (soundEnabled) tonePlayer.stopTone();

                    if (Build.VERSION.SDK_INT >= M) {
                        try {
                            if (cameraManager != null && cameraId != null) {
                                cameraManager.setTorchMode(cameraId, false);
                            }
                        } catch (Exception ignored) {
                        }

                    } else {
                        if (camera != null && cameraParameters != null) {
                            try {
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                camera.setParameters(cameraParameters);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                // Consuming ACTION_DOWN is what lets this view receive the later UP or CANCEL
                // events of the same gesture.
                return true;
            }

        });


        ViewTreeObserver vto = telegraphLayout.getViewTreeObserver();


        // Sizes are only known after a layout pass, so the work waits for this callback and
        // unregisters itself at the end.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                double screenHeight = telegraphLayout.getHeight();

                // Example: a 2000 px tall layout gives a base height of 1700.
                int baseHeight = (int) (0.85d * screenHeight);
                int baseWidth;

                View telegraphBase = findViewById(R.id.telegraph_base);
                ViewGroup.LayoutParams lpt = telegraphBase.getLayoutParams();
                lpt.height = baseHeight;
                // Keeps a 320:562 width to height ratio; with a 1700 px height this is 544000 /
                // 562 = 967.97, truncated to 967.
                lpt.width = (int) (320d * baseHeight / 562.0d);

                baseWidth = lpt.width;
                telegraphBase.setLayoutParams(lpt);


                //Position the light visual:
                int height = (int) (0.05d * baseHeight);
                // With the example base this is 154 px wide and 85 px from the top (0.05 × 1700).
                int width = (int) (0.16d * baseWidth);
                View lightOn = findViewById(R.id.light_on);
                RelativeLayout.LayoutParams lply = (RelativeLayout.LayoutParams) lightOn.getLayoutParams();

                lply.width = width;
                // The lamp image is square.
                lply.height = lply.width;
                lply.topMargin = height;
                lightOn.setLayoutParams(lply);

                View lightOff = findViewById(R.id.light_off);
                RelativeLayout.LayoutParams lply2 = (RelativeLayout.LayoutParams) lightOn.getLayoutParams();

                lply2.width = width;
                lply2.height = lply.width;
                lply2.topMargin = height;
                // The off image gets the same size and margin, so the two lamp images overlap and
                // visibility alone decides which is seen.
                lightOff.setLayoutParams(lply2);


                //Position the thumb:
                View thumb = findViewById(R.id.telegraph_thumb_pad);
                ViewGroup.LayoutParams tply = thumb.getLayoutParams();
                // 0.54 × 967 = 522.18, so a 522 px square pad in the example.
                tply.width = (int) (0.54d * baseWidth);
                tply.height = tply.width;
                thumb.setLayoutParams(tply);


                //Set morse button:
                RelativeLayout holder = findViewById(R.id.text_to_morse_holder);
                RelativeLayout.LayoutParams hply = (RelativeLayout.LayoutParams) holder.getLayoutParams();
                // 0.027 × 1700 = 45.9, truncated to a 45 px margin.
                hply.topMargin = (int) (0.0270d * baseHeight);
                holder.setLayoutParams(hply);

                View morseIcon = findViewById(R.id.text_to_morse_graphic);
                RelativeLayout.LayoutParams mply = (RelativeLayout.LayoutParams) morseIcon.getLayoutParams();
                mply.height = (int) (0.037d * baseHeight);
                //Keep the graphic's 120:20 width to height ratio:
                mply.width = (int) (mply.height * 120 / 20.0);
                morseIcon.setLayoutParams(mply);

                View soundIcon = findViewById(R.id.soundIcon);
                RelativeLayout.LayoutParams sply = (RelativeLayout.LayoutParams) soundIcon.getLayoutParams();
                // Copies the icon's current measured height into its width to make it square.
                sply.width = soundIcon.getHeight();
                soundIcon.setLayoutParams(sply);


                ViewTreeObserver vto2 = telegraphLayout.getViewTreeObserver();
                // Removing a listener from an observer that is no longer alive throws, so a fresh
                // observer is fetched and checked first.
                if (vto2.isAlive()) {
                    // removeOnGlobalLayoutListener exists from API 16; older versions only have
                    // the differently named method.
                    if (Build.VERSION.SDK_INT >= JELLY_BEAN) {
                        vto2.removeOnGlobalLayoutListener(this);
                    } else {
                        vto2.removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The tone and torch are switched off when leaving, so they cannot stay on while the pad is
        // no longer touched.
        tonePlayer.stopTone();
        if (Build.VERSION.SDK_INT >= M) {
            if (cameraManager != null && cameraId != null) {
                try {
                    cameraManager.setTorchMode(cameraId, false);
                } catch (Exception ignored) {
                }
            }
        } else {
            // Below Android 6.0 the camera is released rather than only switched off, which frees
            // it for other apps.
            if (camera != null) {
                camera.release();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read on every resume, so the icon and flag follow the stored setting whenever the screen
        // returns.
        soundEnabled = preferences.getBoolean("sound_pref", true);
        ImageView soundIcon = findViewById(R.id.soundIcon);
        soundIcon.setImageResource(soundEnabled ? R.drawable.sound_on : R.drawable.sound_off);

        //On devices with android 6.0 or higher, use the hardware camera2 flash:
        if (Build.VERSION.SDK_INT >= M) {
            // If there are no cameras, indexing the empty id list throws; that is caught and
            // cameraId stays null.
            if (cameraManager == null) {
                try {
                    cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                    cameraId = cameraManager.getCameraIdList()[0];
                } catch (Exception ignored) {
                }
            }
        }
        //All other android devices will use the deprecated camera class:
        else {
            try {
                // Camera.open throws a RuntimeException when the camera is busy and returns null
                // when no back camera exists; either way cameraParameters stays unset.
                camera = Camera.open();
                if (camera != null) {
                    cameraParameters = camera.getParameters();
                }
            } catch (RuntimeException ignored) {
            }
        }
    }


    /**
     * Takes a View so the layout can bind it as a click handler; it opens the text-to-Morse
     * screen.
     */
    public void showTextToMorse(View view) {
        Intent intent = new Intent(this, TextToMorseActivity.class);
        startActivity(intent);
    }


    /**
     * Re-reads the stored value, then writes its opposite with commit, which saves synchronously.
     * Field, preference and icon therefore agree after each tap.
     */
    public void toggleSound(View view) {
        soundEnabled = preferences.getBoolean("sound_pref", true);
        if (soundEnabled) {
            preferences.edit().putBoolean("sound_pref", false).commit();
            soundEnabled = false;
        } else {
            preferences.edit().putBoolean("sound_pref", true).commit();
            soundEnabled = true;
        }
        ImageView soundIcon = findViewById(R.id.soundIcon);
        soundIcon.setImageResource(soundEnabled ? R.drawable.sound_on : R.drawable.sound_off);
    }

}
