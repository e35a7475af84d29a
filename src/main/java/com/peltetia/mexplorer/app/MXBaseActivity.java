/*
 * Shared base for the app's activities. It picks a light or dark theme from MXConfigs before the
 * window content is built, binds to MXService between onStart and onStop, and lets subclasses send
 * integer message codes to the service through a Messenger. Each activity tracks its own binding
 * in isBinding. The Messenger is a static field written by the connection callbacks, so all
 * instances share whichever one was last set. It also logs heap figures when the system reports
 * memory pressure, and it offers a recursive helper that releases images and backgrounds from a
 * view tree.
 */
package com.peltetia.mexplorer.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.service.MXService;
import com.peltetia.mexplorer.util.MXDrawUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXLog;

import java.lang.ref.WeakReference;

/**
 * Base activity. All activities of the app inherit from this one; it applies the theme
 * and keeps a binding to MXService while started.
 */
public class MXBaseActivity extends Activity {
	/**
	 * Static, so it is shared by every instance and subclass. It is set from the service binder in
	 * onServiceConnected and cleared in onServiceDisconnected, so it is null before the first
	 * connection and after a disconnect.
	 */
	protected static Messenger _message;
	/**
	 * Each activity creates its own connection object, which refers back to the activity only for
	 * the log lines.
	 */
	final ServiceConnection _serviceConnection = new ActivityServiceConnection(this);
	
	/**
	 * True from a successful bindService call in onStart until the unbind in onStop. A false
	 * result from bindService leaves it false, so onStop skips unbindService.
	 */
	private boolean isBinding;
	
	/*******************************************************************************************
	 * Service messaging
	 ******************************************************************************************/
	
	protected void sendMessage(int messageCode) {
		// Messages are dropped silently when this activity is not bound or no Messenger has
		// arrived yet. For example, a call made in onCreate, before onStart binds, sends nothing.
		if(isBinding && _message != null) {
			try {
				// Only the what field carries the code. No local handler is needed because
				// Messenger.send delivers the message to the service's handler.
				Message msg = Message.obtain(null, messageCode);
				_message.send(msg);
			} catch (RemoteException e) {				
				e.printStackTrace();
			}
		}
	}	

	private void doBindService() {
		// BIND_AUTO_CREATE starts MXService if it is not running. The connection callback arrives
		// later and asynchronously, so _message can still be null right after this returns.
		isBinding = bindService(new Intent(this, MXService.class), _serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void doUnbindService() {
		// The guard keeps unbindService from being called for a binding that never succeeded or
		// has already been released.
		if(isBinding) {
			unbindService(_serviceConnection);
			isBinding = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme must be set before super.onCreate
		setMXTheme(); 
		
		super.onCreate(savedInstanceState);
	}

	/**
	 * Set this activity theme
	 */
	protected void setMXTheme() {
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// Any theme value other than MXThemeLight, including null, falls through to the dark
		// style.
		if(MXConfigs.sharedInstance().getTheme() == MXEnum.MXTheme.MXThemeLight) {
			setTheme(R.style.MXTheme_Light);
		} else {
			setTheme(R.style.MXTheme_Dark);
		}
	}
	
	/*******************************************************************************************
	 * Memory warning
	 ******************************************************************************************/

	@Override
	public void onLowMemory() {
		// Logs the runtime's max, total and free heap in bytes, then hands over to the framework
		// default.
		MXLog.Log(MXLog.LogType.General, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		MXLog.Log(MXLog.LogType.General, ">>>>>>>>> Max Memory: " + Runtime.getRuntime().maxMemory());
		MXLog.Log(MXLog.LogType.General, ">>>>>>>>> Total Memory: " + Runtime.getRuntime().totalMemory());
		MXLog.Log(MXLog.LogType.General, ">>>>>>>>> Free Memory: " + Runtime.getRuntime().freeMemory());
		MXLog.Log(MXLog.LogType.General, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		super.onLowMemory();
	}
	
	@Override
	public void onTrimMemory(int level) {
		// Writes the same heap report as onLowMemory. The trim level is passed on but not logged.
		MXLog.Log(MXLog.LogType.General, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		MXLog.Log(MXLog.LogType.General, ">>>>>>>>> Max Memory: " + Runtime.getRuntime().maxMemory());
		MXLog.Log(MXLog.LogType.General, ">>>>>>>>> Total Memory: " + Runtime.getRuntime().totalMemory());
		MXLog.Log(MXLog.LogType.General, ">>>>>>>>> Free Memory: " + Runtime.getRuntime().freeMemory());
		MXLog.Log(MXLog.LogType.General, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		super.onTrimMemory(level);
	}
	
	
	/*******************************************************************************************
	 * Memory Manage
	 ******************************************************************************************/
	protected void recycleView(View view) {
		// Walks the tree depth first, clearing only leaves and never the ViewGroups themselves.
		// ImageViews go to MXDrawUtils.recycleImageView; other leaves lose their drawing cache and
		// background.
		if(view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View childView = viewGroup.getChildAt(i);
				recycleView(childView);
			}
		} else {
			if(view instanceof ImageView) {				
				MXDrawUtils.recycleImageView((ImageView) view);
			} else {
				view.destroyDrawingCache();				
				// setBackground exists from API 16 (Jelly Bean); older devices use the deprecated
				// setBackgroundDrawable.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					view.setBackground(null);
				} else {
					view.setBackgroundDrawable(null);
				}
			}
		}
  }
	
	void removeAllView(View inView) {
		if(inView instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) inView;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View childView = viewGroup.getChildAt(i);
				removeAllView(childView);
			}
		}
	}
	/*******************************************************************************************
	 * Application Start & Stop Method
	 ******************************************************************************************/	

	@Override
	protected void onStart() {
		super.onStart();
		// Binding after super.onStart and unbinding before super.onStop ties the connection to the
		// started period of each activity.
		doBindService();
	}

	@Override
	protected void onStop() {
		doUnbindService();
		super.onStop();
	}
	
	
	/*******************************************************************************************
	 * Activity service connection
	 ******************************************************************************************/
	private static class ActivityServiceConnection implements ServiceConnection {
		/**
		 * A weak reference does not keep a finished activity reachable, so both callbacks check
		 * that it is still present before logging.
		 */
		WeakReference<Activity> _weakReferenceActivity;
		
		public ActivityServiceConnection(Activity activity) {
			_weakReferenceActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Writes the shared static field, so every MXBaseActivity can use this Messenger, not
			// only the one whose connection fired.
			_message = new Messenger(service);
			if(_weakReferenceActivity != null && _weakReferenceActivity.get() != null) {
				MXLog.Log(MXLog.LogType.MXService, _weakReferenceActivity.get().getClass().getSimpleName() + " attached to MXService");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_message = null;
			if(_weakReferenceActivity != null && _weakReferenceActivity.get() != null) {
				MXLog.Log(MXLog.LogType.MXService, _weakReferenceActivity.get().getClass().getSimpleName() + " discontected to MXService");
			}
		}
	};
}
