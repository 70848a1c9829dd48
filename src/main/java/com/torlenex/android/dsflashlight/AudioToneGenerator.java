/*
 * Generates a continuous tone by stepping through a one-cycle, 44100-sample wave table and
 * streaming the samples into an AudioTrack at 44100 Hz, mono, 16-bit PCM. The constructor selects
 * the sine table as the playing wave. startTone writes one buffer and starts playback, and
 * stopTone pauses, flushes and releases the track. A released track is no longer initialized, so
 * the next startTone builds a fresh one through createTrack. playbackPosition carries over between
 * writes, so successive buffers continue the same wave.
 */
package com.torlenex.android.dsflashlight;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioToneGenerator {

	/**
	 * Tone frequency in Hz; with a one-cycle table of 44100 entries played at 44100 samples per
	 * second, it is also the table step per output sample.
	 */
	private int frequency     = 440;
	// Assumes a media stream, sampled at 44100 samples per second
	private int volumePercent = 50;      // 0 to 100
	/**
	 * Six times the platform minimum for 44100 Hz mono 16-bit output, used here as a sample count
	 * for the short array; createTrack doubles it to get bytes.
	 */
	private int bufferSize    = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 6;
	private short[] buffer = new short[bufferSize];
	private short[] waveTable = new short[44100];
	/**
	 * Runs during field initialization, after buffer is sized (createTrack reads buffer.length)
	 * and while track is still null, so nothing is released.
	 */
	private AudioTrack track = createTrack();
	/**
	 * Index into waveTable, kept between writeBuffer calls so each new buffer resumes the wave
	 * where the last one ended.
	 */
	private int playbackPosition;
	private short[] sineTable = new short[44100];


	public AudioToneGenerator() {

		buildSquare();
		sineTable = buildSine();
		buildTriangle();
		buildSawtooth();
		waveTable = sineTable;
	}

	private short[] buildSawtooth() {
		short[] sawtooth = new short[44100];
		for (int i = 0; i < sawtooth.length; i++) {
			// Rises linearly over one cycle: i = 0 gives -32768, i = 22050 gives 32767 - 32768 =
			// -1, and the last entry ends near 32765.
			float sawFloat = ((float) i * 65534 / (float) sawtooth.length) + Short.MIN_VALUE;
			sawtooth[i] = (short) sawFloat;
		}
		return sawtooth;
	}


	private short[] buildSine() {
		short[] sine = new short[44100];
		for (int i = 0; i < sine.length; i++) {
			// Scaling by Short.MIN_VALUE inverts the sine, so the first half-cycle is negative: i
			// = 11025, a quarter cycle, gives about -32768.
			sine[i] = (short) (Short.MIN_VALUE * Math.sin(2.0f * (float) Math.PI * (float) i / (float) sine.length));
		}
		return sine;
	}

	private short[] buildSquare() {
		short[] square = new short[44100];
		for (int i = 0; i < square.length; i++) {
			if (i < square.length / 2) {
				square[i] = Short.MAX_VALUE;
			} else {
				square[i] = Short.MIN_VALUE;
			}
		}
		return square;
	}

	private short[] buildTriangle() {
		short[] triangle = new short[44100];
		for (int i = 0; i < triangle.length; i++) {
			// Three linear pieces: up from 0 over the first quarter, down through the middle half,
			// and back up to 0 over the last quarter; i = 11025 takes the middle branch and gives
			// 65534 - 32767 = 32767.
			if (i < triangle.length / 4) {
				triangle[i] = (short) ((4 * Short.MAX_VALUE * (float) i) / (float) triangle.length);
			} else if (i > triangle.length * 3 / 4) {
				float triFloat = ((4 * Short.MAX_VALUE * (float) i) / (float) triangle.length) - 2 * Short.MAX_VALUE;
				triangle[i] = (short) triFloat;
			} else {
				float triFloat = 2 * Short.MAX_VALUE - ((4 * Short.MAX_VALUE * (float) i) / (float) triangle.length);
				triangle[i] = (short) triFloat;
			}
		}
		return triangle;
	}



	/**
	 * Each output sample advances the position by frequency table entries; at 830 Hz one cycle
	 * spans 44100 / 830, about 53 samples, which gives 830 cycles per second. The position is
	 * wrapped before it is used, so it stays inside the table.
	 */
	public void writeBuffer() {
		// Put the data in the buffer.
		for (int i = 0; i < buffer.length; i++) {
			// Wrap the wave.
			playbackPosition = playbackPosition % waveTable.length;
			// Copy the sample at the current wave position.
			buffer[i] = waveTable[playbackPosition];
			// Increase the position by the desired frequency.
			playbackPosition += frequency;
		}
		// Write the data to the buffer.
		track.write(buffer, 0, buffer.length);
	}



	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public void setMuted(boolean muted) {
		// Intentionally does nothing.
	}

	public AudioTrack createTrack() {
		// The generator keeps only the newest track, so one that a caller builds is released with it.
		if (track != null) {
			track.release();
		}
		// The byte size is buffer.length * 2 because each 16-bit sample takes two bytes; streaming
		// mode lets samples be written before and during play.
		track = new AudioTrack(AudioManager.STREAM_MUSIC,
				44100, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, buffer.length * 2,
				AudioTrack.MODE_STREAM);

		// Set the volume for both speakers.
		float volume = volumePercent / 100f;
		// At the default 50 percent, both channels get half of getMaxVolume().
		track.setStereoVolume(AudioTrack.getMaxVolume() * volume, AudioTrack.getMaxVolume() * volume);

		return track;
	}



	public void startTone() {

		// A track released by stopTone is no longer initialized, so it is replaced here before
		// use.
		if (track.getState() != AudioTrack.STATE_INITIALIZED)
			track = createTrack();

		setMuted(true);
		// Writing before play gives the stream data to start from; each call queues one buffer.
		writeBuffer();
		track.play();
	}



	public void stopTone() {
		// The state check makes a second stopTone on an already released track do nothing.
		if (track.getState() == AudioTrack.STATE_INITIALIZED) {
			setMuted(false);
			// Pause and flush drop the queued samples so the tone ends at once, then release frees
			// the track.
			track.pause();
			track.flush();
			track.release();
		}
	}




}
