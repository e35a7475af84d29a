package com.peltetia.mexplorer.editor.audio;

import android.content.Context;
import android.media.MediaRecorder;

import com.peltetia.mexplorer.util.MXLog;

import java.io.File;

/**
 * Records the microphone into one MPEG-4/AAC file. start begins the file and pause finishes it, so
 * the file can be played as soon as onPaused arrives. Each listener is called once, on the
 * calling thread.
 */
public class MXAudioRecorder {

	public interface OnStartListener {
		void onStarted();

		void onException(Exception e);
	}

	public interface OnPauseListener {
		void onPaused(String activeRecordFileName);

		void onException(Exception e);
	}

	String _path;
	/**
	 * Set only while recording, so pause does nothing unless start succeeded.
	 */
	MediaRecorder _recorder;

	MXAudioRecorder(String path) {
		_path = path;
	}

	public static MXAudioRecorder build(Context context, String path) {
		return new MXAudioRecorder(path);
	}

	public void start(OnStartListener listener) {
		MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(_path);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			recorder.release();
			listener.onException(e);
			return;
		}
		_recorder = recorder;
		MXLog.Log(MXLog.LogType.General, "Start recording audio " + _path);
		listener.onStarted();
	}

	/**
	 * A recording too short to hold any sample cannot be finished. Its file is deleted, so the
	 * screen does not take it for a playable one, and onException is called instead.
	 */
	public void pause(OnPauseListener listener) {
		if (_recorder == null) {
			return;
		}
		MediaRecorder recorder = _recorder;
		_recorder = null;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			new File(_path).delete();
			listener.onException(e);
			return;
		} finally {
			recorder.release();
		}
		listener.onPaused(_path);
	}
}
