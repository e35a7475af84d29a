package com.peltetia.mexplorer.hotspot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.app.MXInformationActivity;
import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.editor.MXEditorActivity;
import com.peltetia.mexplorer.hotspot.MXHotspotButton.MXHotspotButtonType;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;
import com.peltetia.mexplorer.view.MXAlertDialog;
import com.peltetia.mexplorer.view.MXCompleteSessionProgressDialog;
import com.peltetia.mexplorer.view.MXDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The floating hotspot: the session clock (MXSpotView) in a popup window of its own over the
 * resumed host activity, so screenshots of the activity's decor view never show it. A tap on the
 * spot shows the buttons that fit the session's state.
 */
public class MXHotspot implements View.OnClickListener {

	public enum MXHotspotStatus {
		New, Recording, Stopping
	}

	public static MXHotspotStatus status = MXHotspotStatus.New;
	/** Size of the spot and of each button, in px. */
	public static int BUTTON_SIZE;
	/** Buttons shown at once; when there are more, the last place is More, which shows the rest. */
	static final int MAX_BUTTONS = 3;
	/** The art has no icons, so every button carries a word, by MXHotspotButtonType order. */
	static final String[] BUTTON_WORDS = {"New", "Stop", "Capture", "Edit", "Complete", "Info", "More"};

	static MXHotspot _instance;

	Activity _activity;
	PopupWindow _window;
	MXSpotView _spotView;
	LinearLayout _buttonView;

	public static MXHotspot sharedInstance() {
		if (_instance == null) {
			_instance = new MXHotspot();
		}
		return _instance;
	}

	protected MXHotspot() {
		BUTTON_SIZE = MXUtils.convertDpToPixel(MXApplicationManager.sharedInstance().getApplicationContext(), 64);
	}

	static int getThemeId() {
		return (MXConfigs.sharedInstance().getTheme() == MXEnum.MXTheme.MXThemeLight) ? R.style.MXTheme_Light : R.style.MXTheme_Dark;
	}

	/**
	 * Shows the spot at the top right of the resumed host activity. The popup needs the
	 * activity's window token, so it is added once the decor view is attached.
	 */
	public void showHotspot() {
		final Activity activity = MXApplicationManager.sharedInstance().getRecordingActivity();
		if (activity == null) {
			return;
		}
		final View decorView = activity.getWindow().getDecorView();
		decorView.post(new Runnable() {
			@Override
			public void run() {
				// Paused meanwhile: code 0 has already come.
				if (activity != MXApplicationManager.sharedInstance().getRecordingActivity()) {
					return;
				}
				hideHotspot();
				_activity = activity;
				ContextThemeWrapper context = new ContextThemeWrapper(activity, getThemeId());
				LinearLayout contentView = new LinearLayout(context);
				contentView.setOrientation(LinearLayout.VERTICAL);
				_spotView = new MXSpotView(context);
				_spotView.setOnClickListener(MXHotspot.this);
				contentView.addView(_spotView, new LinearLayout.LayoutParams(BUTTON_SIZE, BUTTON_SIZE));
				_buttonView = new LinearLayout(context);
				_buttonView.setOrientation(LinearLayout.VERTICAL);
				contentView.addView(_buttonView);
				_window = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
				_window.showAtLocation(decorView, Gravity.TOP | Gravity.LEFT, screenWidth - BUTTON_SIZE, BUTTON_SIZE);
				updateHotspot();
				MXLog.Log(MXLog.LogType.General, "Show hotspot on " + activity.getClass().getSimpleName());
			}
		});
	}

	public void hideHotspot() {
		closeHotspot(true);
	}

	/**
	 * Folds the buttons away; with hide, the hotspot window goes too.
	 */
	public void closeHotspot(boolean hide) {
		if (_buttonView != null) {
			_buttonView.removeAllViews();
		}
		if (hide && _window != null) {
			_window.dismiss();
			_window = null;
			_spotView = null;
			_buttonView = null;
			_activity = null;
		}
	}

	/**
	 * Refreshes the clock and its colour from the active session and the status.
	 */
	public void updateHotspot() {
		if (_spotView == null) {
			return;
		}
		MXSession session = MXDataManager.sharedInstance().getActiveSession();
		_spotView.updateTime(session != null ? session.duration : 0);
		_spotView.updateSpotState();
	}

	/**
	 * Drops the active session (completed, discarded, or cleared by the editor): its files, the
	 * recorder's state, and the status goes back to New.
	 */
	public void clearSession() {
		MXSession session = MXDataManager.sharedInstance().getActiveSession();
		if (session != null) {
			session.cleanup();
		}
		MXDataManager.sharedInstance().setActiveSession(null);
		MXRecorderManager.sharedInstance().cleanup();
		status = MXHotspotStatus.New;
		updateHotspot();
	}

	/**
	 * The buttons of the status. With more than MAX_BUTTONS, the first page ends with More and
	 * the second page holds the rest.
	 */
	void showButtons(boolean morePage) {
		List<MXHotspotButtonType> types;
		if (status == MXHotspotStatus.Recording) {
			types = Arrays.asList(MXHotspotButtonType.MXHotspotButtonTypeStop, MXHotspotButtonType.MXHotspotButtonTypeCapture, MXHotspotButtonType.MXHotspotButtonTypeEdit, MXHotspotButtonType.MXHotspotButtonTypeInfo);
		} else if (status == MXHotspotStatus.Stopping) {
			types = Arrays.asList(MXHotspotButtonType.MXHotspotButtonTypeEdit, MXHotspotButtonType.MXHotspotButtonTypeComplete, MXHotspotButtonType.MXHotspotButtonTypeInfo);
		} else {
			types = Arrays.asList(MXHotspotButtonType.MXHotspotButtonTypeNew, MXHotspotButtonType.MXHotspotButtonTypeInfo);
		}
		if (types.size() > MAX_BUTTONS) {
			if (morePage) {
				types = types.subList(MAX_BUTTONS - 1, types.size());
			} else {
				types = new ArrayList<MXHotspotButtonType>(types.subList(0, MAX_BUTTONS - 1));
				types.add(MXHotspotButtonType.MXHotspotButtonTypeMore);
			}
		}

		_buttonView.removeAllViews();
		for (MXHotspotButtonType type : types) {
			Button button = new Button(_buttonView.getContext());
			button.setBackgroundResource(MXThemeUtils.getDefaultResourceIdByAttribute(button.getContext(), new MXHotspotButton(type).attributeId));
			button.setText(BUTTON_WORDS[type.ordinal()]);
			button.setTextSize(10);
			button.setTextColor(Color.WHITE);
			button.setPadding(0, 0, 0, 0);
			button.setTag(type);
			button.setOnClickListener(this);
			_buttonView.addView(button, new LinearLayout.LayoutParams(BUTTON_SIZE, BUTTON_SIZE));
		}
	}

	@Override
	public void onClick(View view) {
		if (view == _spotView) {
			if (_buttonView.getChildCount() > 0) {
				closeHotspot(false);
			} else {
				showButtons(false);
			}
			return;
		}

		MXHotspotButtonType type = (MXHotspotButtonType) view.getTag();
		MXLog.Log(MXLog.LogType.General, "Hotspot button " + type);
		if (type == MXHotspotButtonType.MXHotspotButtonTypeMore) {
			showButtons(true);
			return;
		}
		closeHotspot(false);

		Activity activity = _activity;
		MXSession session = MXDataManager.sharedInstance().getActiveSession();
		switch (type) {
		case MXHotspotButtonTypeNew:
			activity.startActivity(new Intent(activity, MXCreateSessionActivity.class));
			break;
		case MXHotspotButtonTypeStop:
			if (session.getProfile().isUpdateScreenOnStop()) {
				MXRecorderManager.sharedInstance().updateImageLastScreen();
			}
			session.stopRecording();
			status = MXHotspotStatus.Stopping;
			updateHotspot();
			break;
		case MXHotspotButtonTypeCapture:
			MXRecorderManager.sharedInstance().forceTakeNewScreen();
			break;
		case MXHotspotButtonTypeEdit:
			activity.startActivity(new Intent(activity, MXEditorActivity.class));
			break;
		case MXHotspotButtonTypeComplete:
			completeSession(activity);
			break;
		case MXHotspotButtonTypeInfo:
			activity.startActivity(new Intent(activity, MXInformationActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * The progress dialog completes the active session. Its outcome arrives on the polling
	 * thread: success clears the session; a failure offers discard (left) or retry (right).
	 */
	void completeSession(final Activity activity) {
		MXCompleteSessionProgressDialog dialog = new MXCompleteSessionProgressDialog(activity, getThemeId());
		dialog.setCompleteListener(new MXCompleteSessionProgressDialog.MXCompleteSessionProgressListener() {
			@Override
			public void onCompleteSessionSuccess() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						clearSession();
					}
				});
			}

			@Override
			public void onCompleteSessionFail(MXSession.CompleteSessionStatusCode code, final CharSequence message) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (activity.isFinishing()) {
							return;
						}
						MXAlertDialog alert = new MXAlertDialog(activity, getThemeId());
						alert.setTitle(activity.getString(R.string.str_msg_alert));
						alert.setMessage(message);
						alert.setMXListener(new MXDialog.MXDialogListener() {
							@Override
							public void onDialogLeftButtonClick(MXDialog dialog, View v) {
								dialog.dismiss();
								clearSession();
							}

							@Override
							public void onDialogRightButtonClick(MXDialog dialog, View v) {
								dialog.dismiss();
								completeSession(activity);
							}

							@Override
							public void onDialogDismiss() {
							}

							@Override
							public void onDialogCancel() {
							}
						});
						alert.show();
					}
				});
			}
		});
		dialog.show();
	}
}
