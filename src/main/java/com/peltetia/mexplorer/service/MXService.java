package com.peltetia.mexplorer.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.peltetia.mexplorer.app.MXShareReference;
import com.peltetia.mexplorer.automation.MXAutomationManager;
import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXProfile;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;
import com.peltetia.mexplorer.util.MXMessage;

/**
 * Bound service behind the Messengers of MXApplicationManager and MXBaseActivity. The codes of
 * MXMessage are handled on the main thread: hotspot shown or hidden, a new session started, a
 * session cleared, logout.
 */
public class MXService extends Service implements Handler.Callback, MXSession.MXTimerInterface {

	Handler _handler = new Handler(Looper.getMainLooper(), this);
	Messenger _messenger = new Messenger(_handler);

	@Override
	public IBinder onBind(Intent intent) {
		MXLog.Log(LogType.MXService, "Bound");
		// Codes sent before a client is connected are dropped, the first resume's code 1 among
		// them, so the service shows the hotspot by itself once bound.
		_handler.sendEmptyMessage(MXMessage.MSG_SHOW_HOTSPOT);
		return _messenger.getBinder();
	}

	@Override
	public boolean handleMessage(Message msg) {
		MXLog.Log(LogType.MXService, "Receive message " + msg.what);
		switch (msg.what) {
		case MXMessage.MSG_HIDE_HOTSPOT:
			MXHotspot.sharedInstance().hideHotspot();
			break;
		case MXMessage.MSG_SHOW_HOTSPOT:
			MXHotspot.sharedInstance().showHotspot();
			Activity activity = MXApplicationManager.sharedInstance().getRecordingActivity();
			if (activity != null) {
				MXAutomationManager.hookActivity(activity);
			}
			break;
		case MXMessage.MSG_SESSION_ACTIVITY_CREATE:
			startSession();
			break;
		case MXMessage.MSG_INFORMATION_ACTIVITY_LOGOUT:
			MXConfigs.sharedInstance().cleanCredentitals();
			MXHotspot.status = MXHotspot.MXHotspotStatus.New;
			MXHotspot.sharedInstance().updateHotspot();
			break;
		case MXMessage.MSG_CLEAR_SESSION:
			MXHotspot.sharedInstance().clearSession();
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Adopts the session that MXSessionFragment shared, whose clock already runs. The create and
	 * update requests stored the server id, executor token and status only in the database, so
	 * they are read back before it becomes the active session.
	 */
	void startSession() {
		MXSession session = (MXSession) MXShareReference.sharedInstance().getSharedObject();
		MXShareReference.sharedInstance().clear();
		MXSession storedSession = MXDataManager.sharedInstance().getSessionById(session.sessionId);
		if (storedSession != null) {
			session.serverId = storedSession.serverId;
			session.executorToken = storedSession.executorToken;
			session.status = storedSession.status;
		}
		MXDataManager.sharedInstance().setActiveSession(session);
		session.setTimerCallback(this);
		session.startRecording();
		MXHotspot.status = MXHotspot.MXHotspotStatus.Recording;
		MXHotspot.sharedInstance().updateHotspot();
		MXLog.Log(LogType.MXService, "Start recording session " + session.sessionId);
	}

	/**
	 * Called every second on the session's Timer thread: the clock moves on the main thread, and
	 * an interval (game) profile takes a screen every capture duration.
	 */
	@Override
	public void updateSessionClock(final int duration) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				MXHotspot.sharedInstance().updateHotspot();
				MXSession session = MXDataManager.sharedInstance().getActiveSession();
				if (session == null) {
					return;
				}
				MXProfile profile = session.getProfile();
				long interval = profile.getCaptureScreenDuration() / 1000;
				if (profile.getType() == MXProfile.MXProfileType.MXProfileTypeGame && interval > 0 && duration % interval == 0) {
					MXRecorderManager.sharedInstance().automateTakeNewScreenImmediately();
				}
			}
		});
	}
}
