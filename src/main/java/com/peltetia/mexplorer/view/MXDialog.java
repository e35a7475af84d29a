/*
 * Base dialog that holds the root and main views assigned by subclasses, an optional
 * MXDialogListener and a cancelable flag. Registered as the root view's touch listener, it treats
 * a touch outside _mainView as a cancel. It notifies onDialogCancel and then dismisses, and every
 * dismiss notifies onDialogDismiss first.
 */
package com.peltetia.mexplorer.view;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.peltetia.mexplorer.util.MXUtils;

public class MXDialog extends Dialog implements View.OnTouchListener
{
	protected View _rootView;
	protected View _mainView;

	protected MXDialogListener _listener;

	// A dialog is cancelable until setCancelable says otherwise.
	protected boolean _isCancelable = true;

	public interface MXDialogListener
	{
		void onDialogLeftButtonClick(MXDialog dialog, View v);
		void onDialogRightButtonClick(MXDialog dialog, View v);
		void onDialogDismiss();
		void onDialogCancel();
	}

	public MXDialog(Context context)
	{
		super(context);
	}

	public MXDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public void setMXListener(MXDialogListener listener)
	{
		_listener = listener;
	}

	@Override
	public void setCancelable(boolean flag)
	{
		// A copy is kept because onTouch needs the flag and Dialog offers no getter for it.
		_isCancelable = flag;
		super.setCancelable(flag);
	}

	public boolean onTouch(View v, MotionEvent e)
	{
		if (!_isCancelable)
		{
			return false;
		}

		// A touch outside the main view cancels the dialog
		float x = e.getRawX();
		float y = e.getRawY();
		// Raw coordinates are screen-relative; _mainView must already be set by the subclass.
		if (!MXUtils.isPointInsideView(x, y, _mainView))
		{
			if (_listener != null)
			{
				_listener.onDialogCancel();
			}

			// The cancel path fires onDialogCancel, then onDialogDismiss through dismiss().
			dismiss();
			return true;
		}
		return false;
	}

	@Override
	public void dismiss()
	{
		if (_listener != null)
		{
			_listener.onDialogDismiss();
		}

		super.dismiss();
	}
}
