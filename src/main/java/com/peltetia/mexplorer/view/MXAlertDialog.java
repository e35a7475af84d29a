/*
 * A MXDialog with a header title, a message and one or two buttons. Callers set style, title,
 * message and button background attributes through the setters before the dialog is created,
 * because onCreate reads those fields once to fill the layout. Button clicks go to the inherited
 * MXDialogListener. The root view's touches go to MXDialog.onTouch, which cancels on a tap outside
 * the main view.
 */
package com.peltetia.mexplorer.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.util.MXThemeUtils;

public class MXAlertDialog extends MXDialog implements View.OnClickListener
{
	public enum MXAlertDialogStyle
	{
		MXAlertDialogStyleOneButton,
		MXAlertDialogStyleTwoButton
	}
	private TextView _titleView;
	private TextView _messageView;
	private Button _leftButton;
	private Button _rightButton;

	String _title;
	String _message;
	MXAlertDialogStyle _style = MXAlertDialogStyle.MXAlertDialogStyleTwoButton;

	/**
	 * These are theme attributes, not drawables; onCreate resolves them through MXThemeUtils to
	 * the actual background resource.
	 */
	int _leftButtonAttr = R.attr.mx_btn_cancel;
	int _rightButtonAttr = R.attr.mx_btn_complete;

	private RelativeLayout _headerBar;

	public MXAlertDialog(Context context)
	{
		super(context);
	}

	public MXAlertDialog(Context context, int theme)
	{
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mx_alert_dialog_layout);

		_mainView = (RelativeLayout) findViewById(R.id.mainView);
		_rootView = (RelativeLayout) findViewById(R.id.rootView);
		_headerBar = (RelativeLayout) findViewById(R.id.headerBar);

		_titleView = (TextView) findViewById(R.id.titleTextView);
		_messageView = (TextView) findViewById(R.id.messageTextView);
		_leftButton = (Button) findViewById(R.id.leftButton);
		_rightButton = (Button) findViewById(R.id.rightButton);

		_leftButton.setBackgroundResource(MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), _leftButtonAttr));

		_rightButton.setBackgroundResource(MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), _rightButtonAttr));

		_leftButton.setOnClickListener(this);
		_rightButton.setOnClickListener(this);
		// Routes touches to MXDialog.onTouch; _mainView must be assigned before this so the
		// outside-touch test has a view to check.
		_rootView.setOnTouchListener(this);

		View secondDialogButtonView = findViewById(R.id.secondDialogButton);

		// GONE rather than INVISIBLE, so the second button's container takes no space and the
		// remaining button can fill the row.
		if (_style == MXAlertDialogStyle.MXAlertDialogStyleOneButton)
		{
			secondDialogButtonView.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(_message))
		{
			_messageView.setText(_message);
			_titleView.setText(_title);
		}

		// An empty or null title hides the whole header bar, even when a message is shown.
		if (!TextUtils.isEmpty(_title))
		{
			_titleView.setText(_title);
		}
		else
		{
			_headerBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Only forwards the click. Nothing here dismisses the dialog, so the listener must close it if
	 * needed.
	 */
	public void onClick(View v)
	{
		if (v.equals(_leftButton))
		{
			if (_listener != null)
			{
				_listener.onDialogLeftButtonClick(this, v);
			}
		}
		else if (v.equals(_rightButton))
		{
			if (_listener != null)
			{
				_listener.onDialogRightButtonClick(this, v);
			}
		}
	}

	public void setStyle(MXAlertDialogStyle style)
	{
		_style = style;
	}

	/**
	 * Shadows Dialog.setTitle without calling it, so the window title is untouched. The text must
	 * be non-null, and a change after onCreate is not shown.
	 */
	public void setTitle(CharSequence text)
	{
		_title = text.toString();
	}

	public void setMessage(CharSequence text)
	{
		// Same rules as setTitle: a null argument fails at toString, and only onCreate copies the
		// value to the view.
		_message = text.toString();
	}

	public void setLeftButtonAttr(int resId)
	{
		_leftButtonAttr = resId;
	}

	public void setRightButtonAttr(int resId)
	{
		_rightButtonAttr = resId;
	}
}
