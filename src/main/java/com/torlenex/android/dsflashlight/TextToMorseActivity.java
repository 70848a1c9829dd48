/*
 * Turns typed text into Morse code and plays it by switching the camera torch, an on-screen light
 * image and, optionally, an audio tone. A text watcher maps each typed character to a dot/dash
 * array from the table and records characters the table lacks. transmit then expands those arrays
 * into millisecond durations and hands them to MorsePlayer, which reposts itself on a Handler to
 * step through them. The seek bar scales every duration, the recycle toggle makes playback loop,
 * and stopTransmission, onPause or an emptied entry halt it. onResume must run first, since it
 * acquires the camera id or legacy camera that MorsePlayer checks on each step.
 */
package com.torlenex.android.dsflashlight;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class TextToMorseActivity extends AppCompatActivity {

	/**
	 * Current player; transmit replaces it, and it is stopped by removing its callbacks and
	 * clearing its running flag.
	 */
	private MorsePlayer morsePlayer;
	/**
	 * Characters without a table entry from the latest text change, in typed order and with
	 * repeats; created on first need.
	 */
	private ArrayList<Character> invalidChars;
	@TargetApi(Build.VERSION_CODES.M)
	CameraManager cameraManager;
	private String cameraId;
	private Camera camera;
	private Camera.Parameters cameraParams;
	private AudioToneGenerator tonePlayer;
	/**
	 * One entry per typed character, null where the character has no code; rebuilt on every text
	 * change.
	 */
	private int[][] morseCodes;
	private String morseText = "";
	/**
	 * When true, MorsePlayer restarts from the first timing instead of stopping.
	 */
	private boolean recycling = false;
	private SharedPreferences prefs;
	/**
	 * Copy of the stored sound_pref value; MorsePlayer starts the tone only while it is true.
	 */
	private boolean soundOn = false;

	/**
	 * Maps upper-case letters, digits, some punctuation and the space to symbol arrays where 0 is
	 * a dot, 1 is a dash and -1 is a word gap; transmit turns these into durations.
	 */
	private HashMap<Character, int[]> buildMorseTable () {
		HashMap<Character, int[]> morseTable = new HashMap<Character, int[]>();

		morseTable.put('A', new int[]{0,1});  		// A, Alpha
		morseTable.put('B', new int[]{1,0,0,0});  	// B, Bravo
		morseTable.put('C', new int[]{1,0,1,0});  	// C, Charlie
		morseTable.put('D', new int[]{1,0,0});  	// D, Delta
		morseTable.put('E', new int[]{0});  		// E, Echo
		morseTable.put('F', new int[]{0,0,1,0});  	// F, Foxtrot
		morseTable.put('G', new int[]{1,1,0});  	// G, Golf
		morseTable.put('H', new int[]{0,0,0,0});  	// H, Hotel
		morseTable.put('I', new int[]{0,0}); 	 	// I, India
		morseTable.put('J', new int[]{0,1,1,1});	// J, Juliet
		morseTable.put('K', new int[]{1,0,1});  	// K, Kilo
		morseTable.put('L', new int[]{0,1,0,0});  	// L, Lima
		morseTable.put('M', new int[]{1,1});  		// M, Mike
		morseTable.put('N', new int[]{1,0});  		// N, November
		morseTable.put('O', new int[]{1,1,1});  	// O, Oscar
		morseTable.put('P', new int[]{0,1,1,0});  	// P, Papa
		morseTable.put('Q', new int[]{1,1,0,1});	// Q, Quebec
		morseTable.put('R', new int[]{0,1,0});  	// R, Romeo
		morseTable.put('S', new int[]{0,0,0});  	// S, Sierra
		morseTable.put('T', new int[]{1});  		// T, Tango
		morseTable.put('U', new int[]{0,0,1});  	// U, Uniform
		morseTable.put('V', new int[]{0,0,0,1});	// V, Victor
		morseTable.put('W', new int[]{0,1,1});  	// W, Whiskey
		morseTable.put('X', new int[]{1,0,0,1});	// X, X-Ray
		morseTable.put('Y', new int[]{1,0,1,1});	// Y, Yankee
		morseTable.put('Z', new int[]{1,1,0,0});	// Z, Zulu

		morseTable.put('1', new int[]{0,1,1,1,1});
		morseTable.put('2', new int[]{0,0,1,1,1});
		morseTable.put('3', new int[]{0,0,0,1,1});
		morseTable.put('4', new int[]{0,0,0,0,1});
		morseTable.put('5', new int[]{0,0,0,0,0});
		morseTable.put('6', new int[]{1,0,0,0,0});
		morseTable.put('7', new int[]{1,1,0,0,0});
		morseTable.put('8', new int[]{1,1,1,0,0});
		morseTable.put('9', new int[]{1,1,1,1,0});
		morseTable.put('0', new int[]{1,1,1,1,1});

		morseTable.put('.', new int[]{0,1,0,1,0,1});
		morseTable.put(',', new int[]{1,1,0,0,1,1});
		morseTable.put('?', new int[]{0,0,1,1,0,0});
		morseTable.put('\'', new int[]{0,1,1,1,1,0});
		morseTable.put('/', new int[]{1,0,0,1,0});
		morseTable.put('(', new int[]{1,0,1,1,0});
		morseTable.put(')', new int[]{1,0,1,1,0,1});
		morseTable.put(':', new int[]{1,1,1,0,0,0});
		morseTable.put(';', new int[]{1,0,1,0,1,0});
		morseTable.put('=', new int[]{1,0,0,0,1});
		morseTable.put('+', new int[]{0,1,0,1,0,});
		morseTable.put('-', new int[]{1,0,0,0,0,1});
		morseTable.put('_', new int[]{0,0,1,1,0,1});

		// This single -1 entry makes transmit add dark time instead of a light pulse.
		morseTable.put(' ', new int[]{-1});

		return morseTable;
	}


	private void hideKeyboard() {   
		// Only hide when a view has focus:
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_to_morse_layout);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(0xFFA3A393));
		setTitle(R.string.text_to_morse);

		tonePlayer = new AudioToneGenerator();
		tonePlayer.setFrequency(830);
		// createTrack releases the track made during construction and keeps only the new one.
		tonePlayer.createTrack();

		final HashMap<Character, int[]> table = buildMorseTable();
		final TextView report = findViewById(R.id.morse_report);
		Typeface font = Typeface.createFromAsset(getAssets(), "morse.otf");
		report.setTypeface(font);
		report.setMovementMethod(new ScrollingMovementMethod());
		final StringBuilder morseBuilder = new StringBuilder("");
		EditText entry = findViewById(R.id.text_entry);

		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Everything derived from the text is rebuilt from scratch, so an edit anywhere in
				// the entry is handled the same way as an append.
				morseBuilder.setLength(0);
				if (invalidChars != null) {
					invalidChars.clear();
				}
				// Emptied text stops any playback and turns the light, torch and tone off. The
				// array below then has length 0, so transmit does nothing.
				if (s.length() == 0) {
					if (morsePlayer != null) {
						morsePlayer.handler.removeCallbacks(morsePlayer, null);
						morsePlayer.running = false;
						tonePlayer.stopTone();
						findViewById(R.id.light).setVisibility(View.INVISIBLE);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (cameraManager != null && cameraId != null) {
								try {
									cameraManager.setTorchMode(cameraId, false);
								} catch (Exception e) {}
							}
						} else {
							if (camera != null && cameraParams != null) {
								try {
									cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
									camera.setParameters(cameraParams);
								} catch (Exception e) {}
							}
						}
					}
				}
				morseCodes = new int[s.length()][];
				for (int i = 0; i < s.length(); i++) {
					char ch = s.charAt(i);
					morseBuilder.append(ch).append(" ");
					// Lower-case ASCII letters are shifted to upper case by subtracting 32, e.g.
					// 'a' (97) becomes 'A' (65); other characters are looked up unchanged.
					if (ch >= 'a' && ch <= 'z') {
						ch = (char) (ch - 32);
					}
					int[] morseCode = table.get(ch);
					// A missing code is recorded here and still stored as null below, so transmit
					// can refuse the message.
					if (morseCode == null) {
						if (invalidChars == null) {
							invalidChars = new ArrayList<Character>();
						}
						invalidChars.add(ch);
					}
					morseCodes[i] = morseCode;
				}
				// The report shows each character followed by a space, upper-cased, e.g. "sos"
				// becomes "S O S ".
				morseText = morseBuilder.toString().toUpperCase();
				report.setText(morseText);
			}
		};
		entry.addTextChangedListener(textWatcher);

		SeekBar sb = findViewById(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (morsePlayer == null) { return; }
				// The duration multiplier falls as the bar moves right: progress 130 gives 1.0,
				// progress 0 gives 2.3 and progress 200 gives 0.3.
				morsePlayer.timeScale = (230 - progress) * 0.01;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		sb.setOnSeekBarChangeListener(listener);
		final RelativeLayout layout = findViewById(R.id.text_to_morse_layout);
		ViewTreeObserver vto = layout.getViewTreeObserver(); 
		// One-shot pass after the first layout, removed at its end, that resizes the report so a
		// 14 dp gap is left above the entry holder.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{ 
			@Override
			public void onGlobalLayout() 
			{ 
				final View top = findViewById(R.id.morse_report);
				final View mid = findViewById(R.id.entry_holder);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) top.getLayoutParams();
				int diff = mid.getTop() - top.getBottom();
				int gap = Light.dpToPx(14, TextToMorseActivity.this);
				// The height changes by the gap error; e.g. diff 30 px and gap 42 px shrink it by
				// 12 px, while diff 50 px grows it by 8 px.
				if (diff < gap) {
					params.height = params.height - (gap - diff);
				} else {
					params.height = params.height + (diff - gap);
				}
				top.setLayoutParams(params);
				ViewTreeObserver vto2 = top.getViewTreeObserver(); 
				// Waits for the resized layout before watching the entry holder, then removes
				// itself so that watcher is attached only once.
				vto2.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout() 
					{ 
						mid.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
							@Override
							public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
								// The scrim hides when the entry holder moves down, and shows when
								// it moves up or keeps its position.
								if (top > oldTop) {
									findViewById(R.id.scrim).setVisibility(View.INVISIBLE);
								} else {
									findViewById(R.id.scrim).setVisibility(View.VISIBLE);
								}
							}
						});
						ViewTreeObserver obs = top.getViewTreeObserver(); 
						// A dead observer can no longer remove listeners, so removal is skipped.
						if (!obs.isAlive()) {
							return;
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							obs.removeOnGlobalLayoutListener(this); 				
						} else {
							obs.removeGlobalOnLayoutListener(this); 				
						}
					} 
				});

				ViewTreeObserver obs = layout.getViewTreeObserver(); 
				if (!obs.isAlive()) {
					return;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this); 				
				} else {
					obs.removeGlobalOnLayoutListener(this); 				
				}
			}

		});
	}



	/**
	 * Weak references stop queued posts from keeping the activity or the light view alive; each
	 * run applies one timing and posts itself again after that many scaled milliseconds.
	 */
	private static class MorsePlayer implements Runnable {

		private WeakReference<TextToMorseActivity> activityRef;
		private WeakReference<ImageView> lightRef;
		/**
		 * Checked first in run, so a post that still arrives after stopping does nothing.
		 */
		private boolean running      = false;
		private Handler handler;
		private ArrayList<Integer> timings;
		private int index = 0;
		/**
		 * Multiplier applied to every duration, set from the seek bar; a change takes effect at
		 * the next step.
		 */
		private double timeScale = 1.0;

		private MorsePlayer(TextToMorseActivity activity, Handler handler, ArrayList<Integer> timings) {
			activityRef = new WeakReference<TextToMorseActivity>(activity);
			this.handler = handler;
			this.timings = timings;
			lightRef = new WeakReference<ImageView>(activity.findViewById(R.id.light));
			running = true;
		}



		@Override
		public void run() {
			// A stopped player or a missing activity or light ends the chain, because no further
			// post is made.
			if (!running) { return; }
			TextToMorseActivity morseActivity = activityRef.get();
			if (morseActivity == null) { return; }
			ImageView light = lightRef.get();
			if (light == null) { return; }

			double periodLen;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Without the camera id from onResume, the chain stops here on API 23 and up.
				if (morseActivity.cameraId == null) { return; }
				if (morseActivity.cameraManager == null) { return; }
				periodLen = timings.get(index);
				periodLen = periodLen * timeScale;
				// Pause lengths switch the light off, dot and dash lengths switch it on.
				if ((periodLen == 100.0 * timeScale) || (periodLen == 300.0 * timeScale) || (periodLen == 400.0 * timeScale) || (periodLen == 700.0 * timeScale)) {
					try {
						morseActivity.cameraManager.setTorchMode(morseActivity.cameraId, false);
					} catch (Exception e) {}
					try {
						light.setVisibility(View.INVISIBLE);
					} catch (Exception e) {}
					morseActivity.tonePlayer.stopTone();
				} else {
					try {
						morseActivity.cameraManager.setTorchMode(morseActivity.cameraId, true);
					} catch (Exception e) {}
					try {
						light.setVisibility(View.VISIBLE);
					} catch (Exception e) {}
					if (morseActivity.soundOn) {
						morseActivity.tonePlayer.startTone();
					}
				}
				// After the last timing the chain ends unless recycling, in which case it wraps to
				// the first; e.g. "E" yields 101, 400, 700, so the light is on for 101 ms, then
				// stays off.
				index++;
				if (index == timings.size()) {
					if (!morseActivity.recycling) {
						return;
					} else {
						index = 0;
					}
				}
			} else {
				// Below API 23, the same steps drive the flash through the legacy camera
				// parameters.
				if (morseActivity.camera == null) { return; }
				if (morseActivity.cameraParams == null) { return; }
				periodLen = timings.get(index);
				periodLen = periodLen * timeScale;
				if ((periodLen == 100.0 * timeScale) || (periodLen == 300.0 * timeScale) || (periodLen == 400.0 * timeScale) || (periodLen == 700.0 * timeScale)) {
					try {
						morseActivity.cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						morseActivity.camera.setParameters(morseActivity.cameraParams);
					} catch (Exception e) {}
					try {
						light.setVisibility(View.INVISIBLE);
					} catch (Exception e) {}
					morseActivity.tonePlayer.stopTone();
				} else {
					try {
						morseActivity.cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						morseActivity.camera.setParameters(morseActivity.cameraParams);
					} catch (Exception e) {}
					try {
						light.setVisibility(View.VISIBLE);
					} catch (Exception e) {}
					if (morseActivity.soundOn) {
						morseActivity.tonePlayer.startTone();
					}
				}
				index++;
				if (index == timings.size()) {
					if (!morseActivity.recycling) {
						return;
					} else {
						index = 0;
					}
				}
			}
			// The current on or off state is held for the scaled length; the cast truncates, so
			// 101 * 0.3 = 30.3 becomes 30 ms.
			handler.postDelayed(this, (long)periodLen);
		}
	}




	/**
	 * Halts playback and turns the light, torch and tone off; below API 23 it releases the camera,
	 * which onResume reopens.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (tonePlayer != null) {
			tonePlayer.stopTone();
		}
		if (morsePlayer != null) {
			morsePlayer.handler.removeCallbacks(morsePlayer, null);
			morsePlayer.running = false;
		}
		findViewById(R.id.light).setVisibility(View.INVISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (cameraManager != null && cameraId != null) {
				try {
					cameraManager.setTorchMode(cameraId, false);
				} catch (Exception e) {}
			}
		} else if (camera != null) {
			camera.release();
		}
	}




	@Override
	public void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (cameraManager == null) {
				cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
			}
			try {
				// The first listed camera drives the torch; if the lookup fails, cameraId is left
				// unchanged, and a null id makes MorsePlayer stop.
				cameraId = cameraManager.getCameraIdList()[0];
			} catch (Exception e) {}
		} else {
			try {
				// A failed open leaves camera and cameraParams unset, and MorsePlayer then stops
				// on its null checks.
				camera = Camera.open();
				if (camera != null) {
					cameraParams = camera.getParameters();
				}
			} catch (RuntimeException ex) {
			}
		}

		ImageView sound = findViewById(R.id.speaker);

		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		// Sound defaults to on when no preference has been stored.
		soundOn  = prefs.getBoolean("sound_pref", true);

		if (soundOn) {
			sound.setImageResource(R.drawable.sound_on);
		} else {
			sound.setImageResource(R.drawable.sound_off);
		}
	}



	/**
	 * Flips looping using the view's tag as its state: a tag of "off" turns looping on, and any
	 * other string turns it off; the tag must be a non-null String.
	 */
	public void recycle(View v) {
		String status = (String) v.getTag();
		ImageView icon = (ImageView) v;
		if (status.equals("off")) {
			icon.setImageResource(R.drawable.recycle_green);
			recycling = true;
			v.setTag("on");
		} else {
			icon.setImageResource(R.drawable.recycle);
			recycling = false;
			v.setTag("off");
		}
	}





	/**
	 * Resets looping and its icon, halts playback and turns the light and torch off; emptying the
	 * entry below also runs the text watcher's empty-text branch, which stops the tone when a
	 * player exists.
	 */
	public void stopTransmission(View v) {
		recycling = false;
		ImageView recycle = findViewById(R.id.recycle);
		recycle.setImageResource(R.drawable.recycle);
		recycle.setTag("off");
		if (morsePlayer != null) {
			morsePlayer.handler.removeCallbacks(morsePlayer, null);
			morsePlayer.running = false;
		}
		findViewById(R.id.light).setVisibility(View.INVISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (cameraManager != null && cameraId != null) {
				try {
					cameraManager.setTorchMode(cameraId, false);
				} catch (Exception e) {}
			}
		} else {
			if (camera != null && cameraParams != null) {
				try {
					cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(cameraParams);
				} catch (Exception e) {}
			}
		}
		TextView tv = findViewById(R.id.morse_report);
		tv.setText("");
		EditText et = findViewById(R.id.text_entry);
		et.setText("");
	}




	/**
	 * Toggles from the stored preference rather than the field; commit writes synchronously, so
	 * the value is saved before the icon changes.
	 */
	public void toggleSound(View v) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		ImageView icon = (ImageView) v;
		soundOn = prefs.getBoolean("sound_pref", true);
		if (soundOn) {
			prefs.edit().putBoolean("sound_pref", false).commit();
			soundOn = false;
			icon.setImageResource(R.drawable.sound_off);
		} else {
			prefs.edit().putBoolean("sound_pref", true).commit();
			soundOn = true;
			icon.setImageResource(R.drawable.sound_on);
		}
	}







	/**
	 * Expands each character's symbols into durations in ms: dot 101, dash 303, 100 between
	 * symbols, 400 after each character, 300 for a word gap and 700 at the end; e.g. "A" gives
	 * 101, 100, 303, 400, 700.
	 */
	public void transmit(View v) {
		hideKeyboard();
		findViewById(R.id.scrim).setVisibility(View.INVISIBLE);
		// With nothing entered there is nothing to play.
		if (morseCodes == null || morseCodes.length == 0) { return; }

		ArrayList<Integer> timings = new ArrayList<Integer>();
		for (int i = 0; i < morseCodes.length; i++) {
			int[] chSeq = morseCodes[i];
			// A character without a code aborts the whole message with a dialog instead of being
			// skipped.
			if (chSeq == null || chSeq.length == 0) {
				// The message under way ends with its light, torch and tone off.
				if (morsePlayer != null) {
					morsePlayer.handler.removeCallbacks(morsePlayer, null);
					morsePlayer.running = false;
					tonePlayer.stopTone();
					findViewById(R.id.light).setVisibility(View.INVISIBLE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (cameraManager != null && cameraId != null) {
							try {
								cameraManager.setTorchMode(cameraId, false);
							} catch (Exception e) {}
						}
					} else if (camera != null && cameraParams != null) {
						try {
							cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							camera.setParameters(cameraParams);
						} catch (Exception e) {}
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(TextToMorseActivity.this);
				builder.setTitle(R.string.app_name);
				builder.setIcon(R.drawable.ic_launcher);

				// Invalid characters follow the resource text, joined with ", ", e.g. '#' and '%'
				// give "#, %".
				String msg = getString(R.string.invalid_morse_character);
				if (invalidChars != null) {
					for (int k = 0; k < invalidChars.size(); k++) {
						msg = msg + String.valueOf(invalidChars.get(k));
						if (invalidChars.size() > 1 && k < invalidChars.size() - 1) {
							msg = msg + ", ";
						}
					}
				}

				msg = msg + "\n\n" + getString(R.string.please_reform_message);
				builder.setMessage(msg);

				builder.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				}
						);
				builder.show();
				return;
			}
			for (int k = 0; k < chSeq.length; k++) {
				if (chSeq[k] == 0) {
					timings.add(101); // Morse dot
					if (k != chSeq.length -1) {
						timings.add(100); // intra-character pause
					}
				} else if (chSeq[k] == 1){
					timings.add(303); // Morse dash
					if (k != chSeq.length -1) {
						timings.add(100); // intra-character pause
					}
				} else {
					timings.add(300); // inter-word pause
				}
				// A space's -1 has already added 300, and it gets 400 here too, so a word gap adds
				// 700 ms of dark after the previous character's 400.
				if (k == chSeq.length - 1) {
					timings.add(400); // inter-character pause
				}
			}
			if (i == morseCodes.length - 1) {
				timings.add(700); // end-of-message pause
			}
		}
		// Drops the old player's queued step, so only the new player keeps posting.
		if (morsePlayer != null) {
			morsePlayer.handler.removeCallbacks(morsePlayer, null);
		}
		// The Handler binds to the looper of the thread calling transmit, so every step runs on
		// that thread.
		Handler handler = new Handler();
		morsePlayer = new MorsePlayer(this, handler, timings);
		SeekBar sb = findViewById(R.id.seekbar);
		int seekBarVal = sb.getProgress();
		// The speed is set from the current bar position, since onProgressChanged only updates a
		// player that already exists.
		morsePlayer.timeScale = (230 - seekBarVal) * 0.01;
		handler.post(morsePlayer);
	}
}
