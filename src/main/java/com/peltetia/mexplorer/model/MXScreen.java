/*
 * Models one captured screen of a session and the files, annotations and voice clip that belong to
 * it. screenWithSession builds a screen, derives its directory and file names from the random
 * screen id, and stores the row. setScreenShot then hands a bitmap to a background task, whose
 * saveImageToScreen records the size and writes the image and a thumbnail. Annotations are sorted
 * into blur, shape and action lists, then numbered and stored as they are created. Recording and
 * playback share one state, one 100 ms Timer and one millisecond counter reported to a softly held
 * delegate; stopping playback, or a finished pause of recording, rebuilds the MediaPlayer so the
 * counter returns to the clip's duration.
 */
package com.peltetia.mexplorer.model;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.database.MXAnnotationDataSource;
import com.peltetia.mexplorer.database.MXScreenDataSource;
import com.peltetia.mexplorer.editor.audio.MXAudioRecorder;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.shape.MXArrow;
import com.peltetia.mexplorer.model.shape.MXBlur;
import com.peltetia.mexplorer.model.shape.MXEclipse;
import com.peltetia.mexplorer.model.shape.MXNote;
import com.peltetia.mexplorer.model.shape.MXPencil;
import com.peltetia.mexplorer.model.shape.MXRectangle;
import com.peltetia.mexplorer.model.shape.MXShape;
import com.peltetia.mexplorer.model.shape.MXText;
import com.peltetia.mexplorer.util.MXDrawUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MXScreen {

	/**
	 * Tick period in milliseconds, and also the step each tick adds or subtracts. Ticks are
	 * scheduled with no initial delay, so a recording reads 100 at once and about 500 after 400
	 * ms.
	 */
	public static final int SCHEDULER_TIME = 100;

	public String screenId;
	public String serverId;
	public String sessionId;
	public String timeLineId;
	
	public int version;
	public String name;
	public String localDirectory;
	public String screenShotURL;
	public String audioFileURL;
	
	public MXEnum.MXScreenStatus status;

	public Date finishedDate;
	public Date modifiedDate;
	public Date createdDate;
	
	/**
	 * Wall-clock milliseconds at construction, kept beside createdDate.
	 */
	public long createTimeInMiliseconds;
	
	/**
	 * screenWithSession sets this to the session's screen count before this screen joins it, so
	 * the fourth screen gets 3; it is -1 when the session has no list.
	 */
	public int orderNumber;

	public String browserTitle;
	public String browserURL;
	
	public float top;
	public float left;
	public float width;
	/**
	 * Display pixels from screenWithSession until setSize replaces width and height with twice the
	 * bitmap's.
	 */
	public float height;
	/**
	 * 1 for landscape, 0 for portrait or undefined, read from the configuration when setScreenShot
	 * runs; any other configuration value leaves it unchanged.
	 */
	public int orientation;
	public float scale;

	public String screenShotName;
	public String screenShotThumbnailName;
	public String audioFileName;

	/**
	 * MXShape annotations other than MXBlur. Their zIndex counts shapes plus actions, so shapes
	 * and actions share one stacking order.
	 */
	public ArrayList<MXAnnotation> shapes = new ArrayList<MXAnnotation>();
	/**
	 * MXBlur annotations, all created at zIndex 0 so they sit below shapes and actions.
	 */
	public ArrayList<MXAnnotation> blurs = new ArrayList<MXAnnotation>();
	/**
	 * Annotations that are neither blurs nor shapes, plus MXAction objects added by insertAction.
	 */
	public ArrayList<MXAnnotation> actions = new ArrayList<MXAnnotation>();

	public ArrayList<HashMap<String, Object>> undoStack;
	public int undoRedoCurrentIndex;
	
	/**
	 * The pending save, if any; a new setScreenShot cancels it before starting another.
	 */
	private MXSaveImageTask _saveImageTask;
	
	public enum MXRecordState {
		StoppingState,
		RecordingState, 
		PlayingState
	};
	
	private MXAudioRecorder _audioRecorder;
	private MediaPlayer _mediaPlayer;
	private Timer _recordTimer;
	/**
	 * Counts up while recording, holds the clip's duration after initialMediaPlayer, and counts
	 * down while playing. It returns to 0 when recording starts or the file is deleted.
	 */
	private long _totalTimeMiliseconds;
	private MXRecordState _recordState;
	
	/**
	 * Soft, so the collector may clear it when the caller keeps no strong reference. Every use
	 * checks get() for null, and stopAudioAction drops it.
	 */
	private SoftReference<MXRecordDelegate> _recordDelegateReference;

	public MXScreen() {
		version = 1;
		name = "";
		screenId = UUID.randomUUID().toString();
		// The chained assignment gives all three dates the same Date object, so mutating one
		// mutates the others.
		finishedDate = createdDate = modifiedDate = Calendar.getInstance().getTime();
		createTimeInMiliseconds = System.currentTimeMillis();
		status = MXEnum.MXScreenStatus.MXScreenStatusCreate;

		scale = 1.0f;

		undoStack = new ArrayList<HashMap<String, Object>>();
		undoRedoCurrentIndex = -1;
		
		_recordState = MXRecordState.StoppingState;
	}

	/**
	 * Fields are filled before the insert so the stored row carries them; the row exists before
	 * any image or audio file does. Names follow the id: an id "abc" gives "abc.png",
	 * "abc_thumb.png" and "abc_audio.mp4" under the session directory plus "/abc".
	 */
	public static MXScreen screenWithSession(MXSession session, String title) {
		MXScreen screen = new MXScreen();
		screen.sessionId = session.sessionId;
		screen.name = title;

		if (TextUtils.isEmpty(title))
			screen.name = "Untitle";

		// Directory for saving the images & data
		screen.localDirectory = session.getDirectory() + "/" + screen.screenId;

		// Create name for each screen image
		screen.screenShotName = (screen.screenId + ".png");
		screen.screenShotThumbnailName = (screen.screenId + "_thumb" + ".png");
		screen.audioFileName = (screen.screenId + "_audio" + ".mp4");

		screen.orderNumber = (session.screens != null) ? session.screens.size() : -1;

		// Get the display
		DisplayMetrics display = MXApplicationManager
								.sharedInstance().getDisplayMetric();

		screen.left = 0;
		screen.top = 0;
		screen.width = display.widthPixels;
		screen.height = display.heightPixels;

		if (session.timeLine != null)
		{
			screen.timeLineId = session.timeLine.timeLineId;
		}
		// Browser title and URL are taken only when the recorder has a web view and the value is
		// non-empty; otherwise they stay null.
		if (MXRecorderManager.sharedInstance().hasWebView())
        {
    		if(!TextUtils.isEmpty(MXRecorderManager.sharedInstance().getBrowserURL()))
            {
                screen.browserURL = String.valueOf(MXRecorderManager.sharedInstance().getBrowserURL());
            }
            if(!TextUtils.isEmpty(MXRecorderManager.sharedInstance().getBrowserTitle())){

                screen.browserTitle = String.valueOf(MXRecorderManager.sharedInstance().getBrowserTitle());
            }
        }

		// Each insert opens and closes its own data source.
		MXScreenDataSource datasource = new MXScreenDataSource();
		datasource.open();
		datasource.insert(screen);
		datasource.close();
		datasource = null;

		return screen;
	}

	/**
	 * Path getters join localDirectory and the file name with "/".
	 */
	public String getScreenShotPath() {
		return localDirectory + "/" + screenShotName;
	}

	public String getScreenShotThumbnailPath() {
		return localDirectory + "/" + screenShotThumbnailName;
	}
	
	public String getAudioPath() {
		return localDirectory + "/" + audioFileName;
	}
	
	/**
	 * Does nothing unless the bitmap is non-null and not recycled and the directory and file name
	 * are set. Orientation is read at call time, before the save runs.
	 */
	public void setScreenShot(Bitmap bitmap) {

		if ((bitmap != null) && !bitmap.isRecycled() && !TextUtils.isEmpty(localDirectory) && !TextUtils.isEmpty(screenShotName)) {	
			// update orientation of screen
			Context context = MXApplicationManager.sharedInstance().getApplicationContext();
	    	int mOrientation = context.getResources().getConfiguration().orientation;
	    	switch (mOrientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				this.orientation = 1;
				break;
			case Configuration.ORIENTATION_PORTRAIT:
			case Configuration.ORIENTATION_UNDEFINED:
				this.orientation = 0;
				break;	
			default:
				break;
			}
			

			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the replaced
			// task's callback does not fire.
			if (_saveImageTask != null && !_saveImageTask.isCancelled()) {
				_saveImageTask.cancel(true);
				_saveImageTask = null;
			}
			
			// When the save finishes, its callback runs cleanup, which also stops any recording or
			// playback and clears the delegate.
			_saveImageTask = new MXSaveImageTask(this, bitmap, new MXSaveImageCallback() {
				
				@Override
				public void onSaveImageTask(MXSaveImageTask task) {
					cleanup();
				}
			});
			_saveImageTask.execute();
		}
	}

	/**
	 * Called from saveImageToScreen on the task's worker thread. A 540 x 960 bitmap yields width
	 * 1080 and height 1920, which updateScreen stores.
	 */
	public void setSize(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			left = 0;
			top = 0;
			width = bitmap.getWidth() * 2;
			height = bitmap.getHeight() * 2;

			MXDataManager.sharedInstance().updateScreen(this);
		}
	}
	
	/**
	 * Null is ignored.
	 */
	public void insertAction(MXAction action)
	{
		if (action == null)
			return;
		
		action.screenId = this.screenId;
		action.setPoints(action.points);
		// The action is added before counting, so numbers are 1-based and include it. With 2
		// shapes, a third action gets orderNumber 3 and zIndex 5, and is then stored.
		this.actions.add(action);
		
		// Order number
		action.orderNumber = this.actions.size();
		
		// Z-Index
		action.zIndex = this.actions.size() + this.shapes.size();
		
		// Insert Action
		MXAnnotationDataSource dataSource = new MXAnnotationDataSource();
		dataSource.open();
		dataSource.insert(action);
		dataSource.close();
		dataSource = null;
	}

	/**
	 * For a type the switch does not handle, returns null and stores nothing. Only Note sets type
	 * here; the other classes keep whatever their constructors give.
	 */
	public MXAnnotation createAnnotationWith(MXEnum.MXAnnotationType type, ArrayList<MXPoint> points) {
		MXAnnotation annotation = null;
		
		switch (type) {
		case Pencil:
			annotation = new MXPencil(points);
			break;
		case Arrow:
			annotation = new MXArrow(points);
			break;
		case Rectangle:
			annotation = new MXRectangle(points);
			break;
		case Ellipse:
			annotation = new MXEclipse(points);
			break;
		case Blackout:
			annotation = new MXBlur(points);
			break;
		case Note:
			annotation = new MXNote(points);
			annotation.type = type;
			break;
		case TextBox:
			annotation = new MXText(points);
			break;

		default:
			break;
		}
		
		// Each branch adds before reading the size, so orderNumber is 1-based and zIndex includes
		// the new item: the third shape, with one action present, gets orderNumber 3 and zIndex 4.
		if (annotation != null) {
			annotation.screenId = screenId;
			
			if (annotation instanceof MXBlur) {
				annotation.opacity = MXConfigs.sharedInstance().getBlurOpacity();

				annotation.zIndex = 0;
				blurs.add(annotation);				
				annotation.orderNumber = blurs.size();
			} else if (annotation instanceof MXShape) {	
				
				// Text boxes take the text color and font size, other shapes the shape color and
				// line width, all read from configs at creation.
				if (annotation instanceof MXText) {
					((MXShape)annotation).setColor(MXConfigs.sharedInstance().getTextColor());
					((MXShape)annotation).setSize(MXConfigs.sharedInstance().getFontSize());
				} else {
					((MXShape)annotation).setColor(MXConfigs.sharedInstance().getShapeColor());
					((MXShape)annotation).setSize(MXConfigs.sharedInstance().getShapeLineWidth());
				}

				shapes.add(annotation);
				
				// Z-Index
				annotation.zIndex = shapes.size() + actions.size();
				annotation.orderNumber = shapes.size();
			} else {
				actions.add(annotation);		

				annotation.orderNumber = actions.size();
				annotation.zIndex = actions.size() + shapes.size();
			}
			
			MXAnnotationDataSource dataSource = new MXAnnotationDataSource();
			dataSource.open();
			dataSource.insert(annotation);
			dataSource.close();
			dataSource = null;
		}
		
		return annotation;
	}

	/**
	 * Only the in-memory list changes; the stored row and the numbers of the remaining annotations
	 * are left as they are.
	 */
	public void removeAnnotation(MXAnnotation annotation) {
		if (annotation instanceof MXBlur) {
			blurs.remove(annotation);
		} else if (annotation instanceof MXShape) {
			shapes.remove(annotation);
		} else {
			actions.remove(annotation);
		}
	}
	
	/**
	 * Checks only that a file exists at getAudioPath.
	 */
	public boolean hasAudioFile() {
		File file = new File(getAudioPath());
		
		if (file.exists()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Rebuilding the player reloads the clip's duration into the counter and reports it to the
	 * delegate.
	 */
	public void updateClock() {
		initialMediaPlayer();
	}
	
	/**
	 * The counter is reset only when File.delete succeeds; a missing file returns false and leaves
	 * the counter as it is.
	 */
	public boolean deleteRecordFile() {
		File file = new File(getAudioPath());
		
		if (file.delete()) {
			_totalTimeMiliseconds = 0;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Stops whichever activity the state names, cancels the timer, then drops the delegate. An
	 * update sent before a stop call returns still reaches the delegate; later ticks or callbacks
	 * find null.
	 */
	public void stopAudioAction() {
		if (_recordState == MXRecordState.PlayingState) {
			// stop playing
			stopPlayingAudio();
		} else if (_recordState == MXRecordState.RecordingState) {
			// stop recording
			stopRecordingAudio();
		}
		if (_recordTimer != null) {
			_recordTimer.cancel();
		}
		_recordDelegateReference = null;		
	}
	
	public void startRecordingAudio() {
		// Counter and state are set before the recorder starts, so the first tick reports
		// RecordingState counting up from 0.
		_totalTimeMiliseconds = 0;
		_recordState = MXRecordState.RecordingState;
		_audioRecorder = null;
		_audioRecorder = MXAudioRecorder.build(
				MXApplicationManager.sharedInstance().getApplicationContext(), getAudioPath());
		// The timer exists only once onStarted fires. If starting fails, the error is logged and
		// the state stays RecordingState with no ticks.
		_audioRecorder.start(new MXAudioRecorder.OnStartListener() {
			
			@Override
			public void onException(Exception e) {
				MXLog.Log(MXLog.LogType.General, "Start record audio error: " + e.getMessage());
			}
			
			@Override
			public void onStarted() {
				_recordTimer = new Timer();
				TimerTask task = new TimerTask() {				
					@Override
					public void run() {
						// java.util.Timer runs this on its own thread, so the delegate is called
						// off the main thread.
						_totalTimeMiliseconds = _totalTimeMiliseconds + SCHEDULER_TIME;
						
						if (_recordDelegateReference != null && _recordDelegateReference.get() != null) {
							_recordDelegateReference.get().updateRecordState(_recordState, _totalTimeMiliseconds);
						}
					}
				};
				_recordTimer.schedule(task, 0, SCHEDULER_TIME);
			}
		});
	}
	
	public void stopRecordingAudio() {
		// The state changes first, so any tick before cancellation already reports StoppingState.
		_recordState = MXRecordState.StoppingState;
		if (_audioRecorder != null) {
			_audioRecorder.pause(new MXAudioRecorder.OnPauseListener() {
				
				@Override
				public void onException(Exception e) {
					MXLog.Log(MXLog.LogType.General, "Stop record audio error: " + e.getMessage());
				}
				
				@Override
				public void onPaused(String activeRecordFileName) {
					// Once paused, the timer stops and updateClock loads the new file's duration
					// into the counter.
					_recordTimer.cancel();
					_recordTimer = null;
					updateClock();
				}
			});
		}
		// However the recording stops, the screen is marked for update as shape edits are, so the
		// sync uploads the new take.
		if (status == MXEnum.MXScreenStatus.MXScreenStatusCompleted) {
			status = MXEnum.MXScreenStatus.MXScreenStatusUpdate;
		}
		// Stored right after the pause is requested, whatever its outcome, and also when there is
		// no recorder.
		MXDataManager.sharedInstance().updateScreen(this);
	}
	
	/**
	 * The total time is set to the file's duration so playback can count down from it. The
	 * previous player is released. Exceptions are printed and swallowed, which leaves the player
	 * created but possibly unprepared; the result tells whether it was prepared.
	 */
	boolean initialMediaPlayer() {
		if (_mediaPlayer != null) {
			_mediaPlayer.release();
		}
		_mediaPlayer = null;
		
		// Each call builds a fresh player; setDataSource then prepare is the order MediaPlayer
		// needs before getDuration.
		_mediaPlayer = new MediaPlayer();
		try {
			_mediaPlayer.setDataSource(getAudioPath());
	        // listening to the end state
	        _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				// stopPlayingAudio rebuilds the player, which resets the counter to the full
				// duration. The new player is not started, so this does not loop.
				public void onCompletion(MediaPlayer mp) {
					// on complete playing
					stopPlayingAudio();
				}
			});
	        _mediaPlayer.prepare();
	        // Duration in milliseconds, e.g. 3000 for a three-second clip.
	        _totalTimeMiliseconds = _mediaPlayer.getDuration();
	        
	        if (_recordDelegateReference != null && _recordDelegateReference.get() != null) {
				_recordDelegateReference.get().updateRecordState(_recordState, _totalTimeMiliseconds);
			}
			return true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void startPlayingAudio() {
		
		// The state is set first so the report made inside initialMediaPlayer already says
		// PlayingState.
		_recordState = MXRecordState.PlayingState;
		// A file that cannot be prepared is not played.
		if (!initialMediaPlayer()) {
			_recordState = MXRecordState.StoppingState;
			return;
		}
		_mediaPlayer.start();
		_recordTimer = new Timer();
		TimerTask task = new TimerTask() {				
			@Override
			public void run() {
				// Counts down from the duration: a 3000 ms clip is reported as 3000, then 2900 at
				// once, and reaches 0 around when completion fires.
				_totalTimeMiliseconds = _totalTimeMiliseconds - SCHEDULER_TIME;

				if (_recordDelegateReference != null && _recordDelegateReference.get() != null) {
					_recordDelegateReference.get().updateRecordState(_recordState, _totalTimeMiliseconds);
				}
			}
		};
		_recordTimer.schedule(task, 0, SCHEDULER_TIME);
	}
	
	public void stopPlayingAudio() {
		// The timer is cancelled but the field keeps it. The rebuilt player then reports
		// StoppingState with the full duration.
		_recordState = MXRecordState.StoppingState;
		if (_mediaPlayer != null) {
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		if (_recordTimer != null) {
			_recordTimer.cancel();
		}
		
		initialMediaPlayer();
	}
	
	/**
	 * Only a soft reference is kept, so the caller must hold the delegate itself.
	 */
	public void setRecordDelegate(MXRecordDelegate delegate) {
		_recordDelegateReference = new SoftReference<MXScreen.MXRecordDelegate>(delegate);
	}

	/**
	 * Also runs each time an image save finishes.
	 */
	public void cleanup() {
		stopAudioAction();
		// The player that stopping rebuilt for the clock goes too; updateClock builds a new one.
		if (_mediaPlayer != null) {
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		// The task reference is dropped, but the task itself is not cancelled.
		if (_saveImageTask != null) {
			_saveImageTask = null;
		}
	}
	
	public interface MXRecordDelegate 
	{
		/**
		 * timePlayed is elapsed time while recording, remaining time while playing, and the clip's
		 * duration after a stop rebuilds the player.
		 */
		public void updateRecordState(MXRecordState state, long timePlayed);
	}
	
	/**
	 * Called from onPostExecute, on the main thread.
	 */
	interface MXSaveImageCallback {
		void onSaveImageTask(MXSaveImageTask task);
	}

	/**
	 * Static, so it holds the screen only through its own field. The result is "OK" on success and
	 * null otherwise, but onPostExecute ignores it and runs the callback either way.
	 */
	private static class MXSaveImageTask extends AsyncTask<String, Void, String> {
		private Bitmap bitmap;
		private MXSaveImageCallback _callback;
		private MXScreen screen;
		
		public MXSaveImageTask(MXScreen screen, Bitmap bitmap, MXSaveImageCallback callback) {
			// Bitmap.createBitmap(Bitmap) may return the source itself or an immutable copy.
			this.bitmap = Bitmap.createBitmap(bitmap);
			_callback = callback;
			this.screen = screen;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Released once the worker is done, whether or not the save succeeded.
			MXDrawUtils.recycleBitmap(bitmap);
			
			if (_callback != null) {
				_callback.onSaveImageTask(this);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (saveImageToScreen(screen, bitmap))
				return "OK";
			
			return null;
		}
	}

	/**
	 * Returns false if the bitmap is already recycled or any exception is thrown, otherwise true.
	 * The size is stored before writing, so it is kept even if a write fails.
	 */
	public static boolean saveImageToScreen(MXScreen screen, Bitmap bitmap) {
		boolean savedSuccess = true;
		
		// Create dir to store screens
		File dir = new File(screen.localDirectory);
		// The result of mkdirs is not checked; a missing directory shows up as
		// FileNotFoundException when the stream opens.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		// Get quality for image from the active session's profile
		int imageQuality = 100;
		// Without an active session, quality stays 100. Medium maps to 50, Low to 30, and High or
		// anything else to 100.
		MXSession activeSession = MXDataManager.sharedInstance().getActiveSession();
		if (activeSession != null) {
			MXProfile profile = activeSession.getProfile();
			
			switch (profile.getImageQuality()) {
			case MXImageQualityMedium:
				imageQuality = 50;
				break;
			case MXImageQualityLow:
				imageQuality = 30;
				break;
			case MXImageQualityHigh:
			default:
				imageQuality = 100;
				break;
			}
		}

		try {
			if (bitmap.isRecycled()) {
				return false;
			}
			
			screen.setSize(bitmap);
			
			// create thumbnail image
			int length = MXUtils.convertDpToPixel(
					MXApplicationManager.sharedInstance().getApplicationContext(), 80);
			Bitmap thump = MXDrawUtils.getScaleBitmapKeepRatio(bitmap, length, length, false);			
			// The full image is written first; if that throws, the thumbnail is not written.
			File file = new File(screen.getScreenShotPath());
			// Each stream is closed even when writing it fails.
			try (FileOutputStream fOut = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, imageQuality, fOut);

				fOut.flush();
			}
			
			// create thumbnail
			file = new File(screen.getScreenShotThumbnailPath());
			try (FileOutputStream fOut = new FileOutputStream(file)) {
				thump.compress(Bitmap.CompressFormat.PNG, imageQuality, fOut);

				fOut.flush();
			}
			
			// Both bitmaps are recycled here only after both files are written.
			MXDrawUtils.recycleBitmap(thump);
			MXDrawUtils.recycleBitmap(bitmap);
			thump = null;
			file = null;

		} catch (FileNotFoundException e) {
			MXLog.Log(MXLog.LogType.Exception, e.getMessage());

			savedSuccess = false;
		} catch (IOException e) {
			MXLog.Log(MXLog.LogType.Exception, e.getMessage());

			savedSuccess = false;
		} catch (Exception e) {
			e.printStackTrace();

			savedSuccess = false;
		}
		
		return savedSuccess;		
	}
}
