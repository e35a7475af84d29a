/*
 * A progress dialog that uploads the active session's screens and shows "Uploaded Screens: n of
 * m". The constructor takes the active session from MXDialog's data manager and uses its screen
 * count as the total. show() displays the dialog, writes the first text and calls
 * session.completeSession with this dialog as the callback. Progress callbacks store the counts
 * and post to a Handler, which redraws the text. Success or failure is passed to
 * MXCompleteSessionProgressListener, and then the dialog dismisses.
 */
package com.peltetia.mexplorer.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXSession;

import java.util.Timer;
import java.util.TimerTask;

public class MXCompleteSessionProgressDialog extends MXDialog implements MXSession.MXCompleteSessionListener
{
	public interface MXCompleteSessionProgressListener
	{
		void onCompleteSessionSuccess();
		void onCompleteSessionFail(MXSession.CompleteSessionStatusCode code, CharSequence message);
	}

	MXCompleteSessionProgressListener _listener;
	TextView _text;

	MXSession session;
	int _total = 0;
	int _progress = 0;

	Timer updateTimer;
	TimerTask updateTask;

	long totalTime;

	/**
	 * Created without a Looper argument, it binds to the constructing thread's looper. updateText
	 * therefore runs there, whichever thread sends the message, so the dialog must be built on the
	 * UI thread.
	 */
	Handler _handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			updateText();

			super.handleMessage(msg);
		}
	};

	public MXCompleteSessionProgressDialog(Context context, int theme)
	{
		super(context, theme);

		// The active session and its screens list must be non-null here, or construction throws
		// NullPointerException.
		session = MXDataManager.sharedInstance().getActiveSession();
		_progress = 0;

		_total = session.screens.size();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mx_progress_dialog_layout);

		_text = (TextView) findViewById(R.id.tv_progress);

		_rootView = (RelativeLayout) findViewById(R.id.rootView);
		_mainView = (RelativeLayout) findViewById(R.id.mainView);
	}

	@Override
	public void show()
	{
		super.show();

		// updateText checks isShowing, so it must run after super.show(). The upload starts last,
		// so any callback finds the views ready.
		updateText();
		session.completeSession(this);
	}

	@Override
	public void dismiss()
	{
		super.dismiss();
	}

	public void setTotal(int total)
	{
		_total = total;
	}

	private void updateText()
	{
		// _text is null until onCreate, and isShowing is false after dismiss, so messages handled
		// late are ignored.
		if (isShowing() && _text != null)
		{
			_text.setText("Uploaded Screens: " + _progress + " of " + _total);
		}
	}

	@Override
	public void onCompleteSessionStart(String sessionId)
	{
		_progress = 0;
		_handler.sendEmptyMessage(0);
	}

	@Override
	public void onCompleteSessionUpdate(String sessionId, int progress, int total)
	{
		_progress = progress;
		_total = total;

		_handler.sendEmptyMessage(0);
	}

	@Override
	public void onCompleteSessionSuccess(String sessionId)
	{
		if (_listener != null)
		{
			_listener.onCompleteSessionSuccess();
		}

		// MXDialog.dismiss also calls onDialogDismiss on an MXDialogListener if one is set.
		dismiss();
	}

	@Override
	public void onCompleteSessionFail(String sessionId, MXSession.CompleteSessionStatusCode statusCode, CharSequence errorMessage)
	{
		if (_listener != null)
		{
			_listener.onCompleteSessionFail(statusCode, errorMessage);
		}

		dismiss();
	}

	public void setCompleteListener(MXCompleteSessionProgressListener listener)
	{
		_listener = listener;
	}
}
