/*
 * Singleton that receives the host application's activity lifecycle callbacks and binds to
 * MXService when it is built. It tells the service to show the hotspot when a non-MX activity
 * resumes, and to hide it on every pause. It tracks the foreground activity through soft
 * references and tells the tool's own activities apart by package substring. When a host activity
 * resumes, unless the last pause was an MX activity, a 10 ms timer counts to 200 ms and then asks
 * MXRecorderManager for a screen capture. sharedInstance stays null until initWithApplication has
 * run.
 */
package com.peltetia.mexplorer.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.peltetia.mexplorer.automation.MXAutomationManager;
import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.service.MXService;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;
import com.peltetia.mexplorer.util.MXMessage;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MXApplicationManager implements Application.ActivityLifecycleCallbacks{

	Application _application;
	Context _applicationContext;
	String _activeActivityName;
	String _activeActivitySimpleName;
	String _previousActivityName;
	/**
	 * Set to whichever activity resumed last, MX or not, and cleared on every pause.
	 */
	SoftReference<Activity> _mxActivity;
	/**
	 * Set only when a non-MX activity resumes.
	 */
	SoftReference<Activity> _recordingActivity;
	/**
	 * True from the creation or resume of an MX activity until an MX activity pauses.
	 */
	boolean _isMXActivityRunning;
	
	Timer _captureTimer; 
	/**
	 * Milliseconds counted by the capture timer in steps of 10; reads and writes happen under this
	 * object's lock.
	 */
	int _timerTick;
	static final int DELTA_TIME_START_ACTIVITY_MS = 200;
	
	/**
	 * Null until the service connects and again after it disconnects; while it is null,
	 * sendMessageToService sends nothing.
	 */
	Messenger _activityHandler = null;
	ServiceConnection _serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			_activityHandler = null;			
			MXLog.Log(LogType.MXService, "Disconnected");
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			_activityHandler = new Messenger(service);
			MXLog.Log(LogType.MXService, "Attached");			
		}
	};
	/**
	 * True once a bind has been requested, even before the connection arrives.
	 */
	boolean isBinding;

	static MXApplicationManager _instance;
	/**
	 * Static guard, so initWithApplication builds the manager at most once per process.
	 */
	static boolean _isInitial = false;
	DisplayMetrics _displayMetrics;
	
	protected MXApplicationManager(Application application)
	{
		_application = application;
		_applicationContext = _application.getApplicationContext(); 
		_application.registerActivityLifecycleCallbacks(this);		
		doBindService();
		_isInitial = true;
		MXLog.Log(LogType.General, "Initial MXApplicationManager");
		
		///Init AutomationManager
		_instance = this;
		MXAutomationManager.init();
		
		
		
	}
	
	public static MXApplicationManager sharedInstance()
	{
		return _instance;
	}
	
	public static void initWithApplication(Application application)
	{
		if(!_isInitial){
			_instance = new MXApplicationManager(application);
		}
		
	}
	
	
	public static String getTopActivityName(Context context) {
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);  
	    ComponentName componentInfo = taskInfo.get(0).topActivity;
	    return componentInfo.getClassName();
	}
	
	public static boolean isMXActivity(Activity activity)
	{
		if(activity != null)
		{
			if(isMXActivityName(activity.getClass().getName()))
				return true;
		}
		return false;
	}
	
	/**
	 * A substring test, so "com.peltetia.mexplorer.ui.Main" matches wherever the package text
	 * appears; null or empty names give false.
	 */
	public static boolean isMXActivityName(String className)
	{
		if(!TextUtils.isEmpty(className))
		{	
			return (className.contains("com.peltetia.mexplorer."));
		}else
			return false;
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			
		if(isMXActivity(activity)) {
			_isMXActivityRunning = true;			
		}
		
		MXLog.Log(LogType.Activity, "on Activiy Created : " + activity.getClass().getName()); 
	}
	
	
	@Override
	public void onActivityStarted(Activity activity) {
		MXLog.Log(LogType.Activity, "on Activiy Started : " + activity.getClass().getName());
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {
	
	}

	@Override
	public void onActivityResumed(Activity activity) {
		
		MXLog.Log(LogType.Activity, "on Activiy Resumed : " + activity.getClass().getName());
		
		boolean isWaitForCaptureScreen = true;
		
		// Set again on resume, as the pause of an MX activity that is not recreated clears it.
		if(isMXActivity(activity)) {
			_isMXActivityRunning = true;
		}
		
		if(_isMXActivityRunning){
			isWaitForCaptureScreen = false;
		}else{
			// Active names are updated only for host activities, so they keep the last host screen
			// while MX pages are shown.
			_activeActivityName = activity.getClass().getName();
			
			//find simple name
			String fullname = activity.getClass().getName();
			// For "com.example.MainActivity", lastIndexOf finds the final dot and adding 1 gives
			// "MainActivity"; a name without a dot gives -1 + 1 = 0, which keeps the whole name.
			int firstPos = fullname.lastIndexOf('.')+ 1;
			_activeActivitySimpleName = fullname.substring(firstPos);
		}
		
		
		// _previousActivityName comes from the most recent onActivityPaused.
		if(isMXActivityName(_previousActivityName))
		{
			//Just back from MX page. So not necessary to capture the screen.
			isWaitForCaptureScreen = false;
		}
		
		_mxActivity = new SoftReference<Activity>(activity);
		if(isMXActivity(activity)){
			isWaitForCaptureScreen = false;
		}else{
			// The hotspot is shown only over host activities, and this activity becomes the one
			// being recorded.
			sendMessageToService(MXMessage.MSG_SHOW_HOTSPOT);
			
			//start record. new activity
			_recordingActivity = new SoftReference<Activity>(activity);
		}
		
		if(isWaitForCaptureScreen)
		{
			// A tick between 0 and 200 means a capture is still pending. Resetting it makes the
			// running timer count a fresh 200 ms from this resume, so only one capture follows
			// quick activity changes. Locked as the timer's tick is, so neither loses the other's
			// tick or timer.
			synchronized (this) {
				if(_timerTick == 0 || _timerTick >= DELTA_TIME_START_ACTIVITY_MS){
					//start timer to capture the screenshot.
					startCaptureTimer();
				}else{
					//_timerTick > 0 and < 200 reset the tick time
					_timerTick = 0;					
				}
			}
		}	
		
		//read current screen size
		_displayMetrics = new DisplayMetrics();
		// getRealMetrics reports the full display size, including any area that system bars cover.
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(_displayMetrics);		
	}

	@Override
	public void onActivityPaused(Activity activity) {
		MXLog.Log(LogType.Activity, "on Activiy Paused : " + activity.getClass().getName());
		// Saved so the next resume can tell whether it is returning from an MX page.
		_previousActivityName = activity.getClass().getName();
		if(_mxActivity != null)
		{
			_mxActivity.clear();
			_mxActivity = null;
		}
		
		if(_recordingActivity != null)
		{
			_recordingActivity.clear();
			_recordingActivity = null;
		}
		
		if(isMXActivity(activity)) {
			_isMXActivityRunning = false;
		}
		
		// Sent on every pause, MX or host; the next host resume shows the hotspot again.
		sendMessageToService(MXMessage.MSG_HIDE_HOTSPOT);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		MXLog.Log(LogType.Activity, "on Activiy Stopped : " + activity.getClass().getName());
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		MXLog.Log(LogType.Activity, "on Activiy Destroyed : " + activity.getClass().getName());
	}
	
	/**
	 * Always called from onActivityResumed while it holds this object's lock. It cancels any
	 * earlier timer and zeroes the tick. The task runs at once and then every 10 ms, so its 20th
	 * run reaches 200 and triggers the capture.
	 */
	private void startCaptureTimer() {
		stopCaptureTimer();
		_captureTimer = new Timer();
		_timerTick = 0;
	    
	    TimerTask task = new TimerTask() {
	        @Override
	        public void run() {
	            synchronized (MXApplicationManager.this) {
	                _timerTick += 10;
	                if(_timerTick >= DELTA_TIME_START_ACTIVITY_MS){
	                	// The task cancels its own timer from inside its run. The capture call
	                	// then runs on the timer thread while this object's lock is still held.
	                	stopCaptureTimer();
	                	
	                	MXRecorderManager.sharedInstance().automateTakeNewScreen();
	                }
	            }
	        }
	    };	
	    _captureTimer.scheduleAtFixedRate(task, 0, 10);

	}
	
	private void stopCaptureTimer()
	{	
		if(_captureTimer != null)
		{
			_captureTimer.cancel();
			_captureTimer = null;
		}			
	}
	
	///MXService 
	public void doBindService() {
	    	// BIND_AUTO_CREATE has the system create the service if it is not already running.
	    	_application.bindService(new Intent(_applicationContext, MXService.class), _serviceConnection, Context.BIND_AUTO_CREATE);
	    	isBinding = true;
	    	MXLog.Log(LogType.MXService,"Binding..");
	}
	
	public void doUnbindService() {
		// Unbinding a connection that is not bound throws IllegalArgumentException, so the flag
		// keeps repeated calls from unbinding twice.
		if (isBinding) {
			// Detach our existing connection.
			_application.unbindService(_serviceConnection);
			isBinding = false;
			MXLog.Log(LogType.MXService,"Unbinding..");
		}
	}

	private void sendMessageToService(int msgCode) {
			if(isBinding && _activityHandler != null){
				try{
					// The message carries only the code as its what field and has no target
					// handler.
					Message msg = Message.obtain(null, msgCode);
		            _activityHandler.send(msg);
		        }catch(RemoteException e){
		            // In this case the service has crashed before we could even do anything with it
		        	Log.i("Remote Exception",e.getMessage());
		        }
			}
	}
	
	
	public Context getApplicationContext() {
		return _applicationContext;
	}

	/**
	 * Gives the MX activity while one is running, otherwise the recorded host activity; either can
	 * be null after a pause or once the soft reference is cleared.
	 */
	public Activity getActiveActivity() {
		Activity activity = null;
		if(_isMXActivityRunning)
		{
			if(_mxActivity != null)
				activity = _mxActivity.get();
		}else
		{
			activity = (_recordingActivity != null) ? _recordingActivity.get() : null;
		}	
		return activity;
	}

	public String getActiveActivityName() {
		return _activeActivityName;
	}
	
	public String getActiveActivitySimpleName() {
		return _activeActivitySimpleName;
	}
	
	public Activity getRecordingActivity() {
		return (_recordingActivity != null) ? _recordingActivity.get() : null;
	}

	/**
	 * Null until the first activity resume, then replaced on each resume.
	 */
	public DisplayMetrics getDisplayMetric() {
		return _displayMetrics;
	}
}
