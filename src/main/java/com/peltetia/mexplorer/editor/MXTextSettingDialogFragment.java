/*
 * Shows a full-screen translucent picker of sixteen circle buttons, four colors times four font
 * sizes, for choosing a text style. The caller stores the current size and color with setText and
 * a listener with addTextSettingOnChange before the view is built. onCreateView inflates the
 * layout, gives each button its color and size, collects the buttons in a list, and calls init to
 * highlight the one matching the stored values. A tap on a button moves the selection to it and
 * reports its size and color to the listener, while a tap on the background dismisses the dialog.
 */
package com.peltetia.mexplorer.editor;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.view.MXCircleTextButton;

import java.util.ArrayList;

public class MXTextSettingDialogFragment extends DialogFragment implements
		View.OnClickListener {
	/**
	 * Written only by setText and read only by init, so a tap on a button never updates them.
	 */
	float _fontSize;
	int _textColor;
	/**
	 * Ascending size steps shared by the button setup and by init's upper bounds, so editing one
	 * changes both a button's size and which stored sizes map to it.
	 */
	int _fontSize1 = 14;
	int _fontSize2 = 18;
	int _fontSize3 = 22;
	int _fontSize4 = 26;

	/**
	 * Resolved in onCreateView and zero before that, so init must not run earlier.
	 */
	int _redColor;
	int _yellowColor;
	int _blueColor;
	int _grayColor;

	MXCircleTextButton _redButton1;
	MXCircleTextButton _redButton2;
	MXCircleTextButton _redButton3;
	MXCircleTextButton _redButton4;
	MXCircleTextButton _yellowButton1;
	MXCircleTextButton _yellowButton2;
	MXCircleTextButton _yellowButton3;
	MXCircleTextButton _yellowButton4;
	MXCircleTextButton _blueButton1;
	MXCircleTextButton _blueButton2;
	MXCircleTextButton _blueButton3;
	MXCircleTextButton _blueButton4;
	MXCircleTextButton _grayButton1;
	MXCircleTextButton _grayButton2;
	MXCircleTextButton _grayButton3;
	MXCircleTextButton _grayButton4;

	/**
	 * The panel gets a listener only so that onClick can recognise it and ignore the tap.
	 */
	View _backgroundView;
	View _dialogView;
	/**
	 * Holds all sixteen buttons so that onClick can clear every selection before marking a new
	 * one.
	 */
	ArrayList<MXCircleTextButton> _buttonList;

	/**
	 * A single listener that may be null; a later addTextSettingOnChange call replaces it.
	 */
	MXTextSettingListener _delegate;

	public interface MXTextSettingListener {
		public void onTextChanged(DialogFragment dialog, float fontSize,
				int textColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is translucent, full screen and has no title bar, so the inflated layout
		// supplies the backdrop and the panel itself.
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mx_text_setting_layout, container,
				false);
		_backgroundView = v.findViewById(R.id.backgroundView);
		_backgroundView.setOnClickListener(this);
		_dialogView = v.findViewById(R.id.dialogView);
		_dialogView.setOnClickListener(this);

		_redColor = getActivity().getResources().getColor(R.color.mx_draw_red);
		_yellowColor = getActivity().getResources().getColor(
				R.color.mx_draw_yellow);
		_blueColor = getActivity().getResources()
				.getColor(R.color.mx_draw_blue);
		_grayColor = getActivity().getResources().getColor(R.color.mx_draw_gray);

		_buttonList = new ArrayList<MXCircleTextButton>();

		// Ids button1 to button16 map to red, yellow, blue and gray groups of four, and within
		// each group the size steps up from _fontSize1 to _fontSize4.
		_redButton1 = (MXCircleTextButton) v.findViewById(R.id.button1);
		_redButton1.setTextColor(_redColor);
		_redButton1.setFontSize(_fontSize1);
		_redButton1.setOnClickListener(this);
		_redButton2 = (MXCircleTextButton) v.findViewById(R.id.button2);
		_redButton2.setTextColor(_redColor);
		_redButton2.setFontSize(_fontSize2);
		_redButton2.setOnClickListener(this);
		_redButton3 = (MXCircleTextButton) v.findViewById(R.id.button3);
		_redButton3.setTextColor(_redColor);
		_redButton3.setFontSize(_fontSize3);
		_redButton3.setOnClickListener(this);
		_redButton4 = (MXCircleTextButton) v.findViewById(R.id.button4);
		_redButton4.setTextColor(_redColor);
		_redButton4.setFontSize(_fontSize4);
		_redButton4.setOnClickListener(this);

		_yellowButton1 = (MXCircleTextButton) v.findViewById(R.id.button5);
		_yellowButton1.setTextColor(_yellowColor);
		_yellowButton1.setFontSize(_fontSize1);
		_yellowButton1.setOnClickListener(this);
		_yellowButton2 = (MXCircleTextButton) v.findViewById(R.id.button6);
		_yellowButton2.setTextColor(_yellowColor);
		_yellowButton2.setFontSize(_fontSize2);
		_yellowButton2.setOnClickListener(this);
		_yellowButton3 = (MXCircleTextButton) v.findViewById(R.id.button7);
		_yellowButton3.setTextColor(_yellowColor);
		_yellowButton3.setFontSize(_fontSize3);
		_yellowButton3.setOnClickListener(this);
		_yellowButton4 = (MXCircleTextButton) v.findViewById(R.id.button8);
		_yellowButton4.setTextColor(_yellowColor);
		_yellowButton4.setFontSize(_fontSize4);
		_yellowButton4.setOnClickListener(this);

		_blueButton1 = (MXCircleTextButton) v.findViewById(R.id.button9);
		_blueButton1.setTextColor(_blueColor);
		_blueButton1.setFontSize(_fontSize1);
		_blueButton1.setOnClickListener(this);
		_blueButton2 = (MXCircleTextButton) v.findViewById(R.id.button10);
		_blueButton2.setTextColor(_blueColor);
		_blueButton2.setFontSize(_fontSize2);
		_blueButton2.setOnClickListener(this);
		_blueButton3 = (MXCircleTextButton) v.findViewById(R.id.button11);
		_blueButton3.setTextColor(_blueColor);
		_blueButton3.setFontSize(_fontSize3);
		_blueButton3.setOnClickListener(this);
		_blueButton4 = (MXCircleTextButton) v.findViewById(R.id.button12);
		_blueButton4.setTextColor(_blueColor);
		_blueButton4.setFontSize(_fontSize4);
		_blueButton4.setOnClickListener(this);

		_grayButton1 = (MXCircleTextButton) v.findViewById(R.id.button13);
		_grayButton1.setTextColor(_grayColor);
		_grayButton1.setFontSize(_fontSize1);
		_grayButton1.setOnClickListener(this);
		_grayButton2 = (MXCircleTextButton) v.findViewById(R.id.button14);
		_grayButton2.setTextColor(_grayColor);
		_grayButton2.setFontSize(_fontSize2);
		_grayButton2.setOnClickListener(this);
		_grayButton3 = (MXCircleTextButton) v.findViewById(R.id.button15);
		_grayButton3.setTextColor(_grayColor);
		_grayButton3.setFontSize(_fontSize3);
		_grayButton3.setOnClickListener(this);
		_grayButton4 = (MXCircleTextButton) v.findViewById(R.id.button16);
		_grayButton4.setTextColor(_grayColor);
		_grayButton4.setFontSize(_fontSize4);
		_grayButton4.setOnClickListener(this);

		_buttonList.add(_redButton1);
		_buttonList.add(_redButton2);
		_buttonList.add(_redButton3);
		_buttonList.add(_redButton4);

		_buttonList.add(_yellowButton1);
		_buttonList.add(_yellowButton2);
		_buttonList.add(_yellowButton3);
		_buttonList.add(_yellowButton4);

		_buttonList.add(_blueButton1);
		_buttonList.add(_blueButton2);
		_buttonList.add(_blueButton3);
		_buttonList.add(_blueButton4);

		_buttonList.add(_grayButton1);
		_buttonList.add(_grayButton2);
		_buttonList.add(_grayButton3);
		_buttonList.add(_grayButton4);

		// Runs only after the colors and all button fields are assigned, since it compares against
		// both.
		init();

		return v;
	}

	// Selects the button matching the current text color and font size.
	void init() {
		// The color must match a resolved color exactly; for example, a stored yellow at size 20
		// fails 20 <= 14 and 20 <= 18, passes 20 <= 22, and so selects _yellowButton3.
		if (_textColor == _redColor) {
			if (_fontSize <= _fontSize1) {
				_redButton1.setSelected(true);
			} else if (_fontSize > _fontSize1 && _fontSize <= _fontSize2) {
				_redButton2.setSelected(true);
			} else if (_fontSize > _fontSize2 && _fontSize <= _fontSize3) {
				_redButton3.setSelected(true);
			} else {
				// Any size above _fontSize3, such as 30, falls into the largest step.
				_redButton4.setSelected(true);
			}
		} else if (_textColor == _yellowColor) {
			if (_fontSize <= _fontSize1) {
				_yellowButton1.setSelected(true);
			} else if (_fontSize > _fontSize1 && _fontSize <= _fontSize2) {
				_yellowButton2.setSelected(true);
			} else if (_fontSize > _fontSize2 && _fontSize <= _fontSize3) {
				_yellowButton3.setSelected(true);
			} else {
				_yellowButton4.setSelected(true);
			}
		} else if (_textColor == _blueColor) {
			if (_fontSize <= _fontSize1) {
				_blueButton1.setSelected(true);
			} else if (_fontSize > _fontSize1 && _fontSize <= _fontSize2) {
				_blueButton2.setSelected(true);
			} else if (_fontSize > _fontSize2 && _fontSize <= _fontSize3) {
				_blueButton3.setSelected(true);
			} else {
				_blueButton4.setSelected(true);
			}
		} else {
			if (_fontSize <= _fontSize1) {
				_grayButton1.setSelected(true);
			} else if (_fontSize > _fontSize1 && _fontSize <= _fontSize2) {
				_grayButton2.setSelected(true);
			} else if (_fontSize > _fontSize2 && _fontSize <= _fontSize3) {
				_grayButton3.setSelected(true);
			} else {
				_grayButton4.setSelected(true);
			}
		}
	}

	/**
	 * Must be called before the view is created, because init runs only from onCreateView and a
	 * later call does not move the highlight.
	 */
	public void setText(float fontSize, int textColor) {
		_fontSize = fontSize;
		_textColor = textColor;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(_backgroundView)) {
			dismiss();
			return;
		}
		if (v.equals(_dialogView)) {
			return;
		}
		// Only the two views checked above and the sixteen buttons were given this listener, so
		// anything reaching this cast is one of the buttons.
		MXCircleTextButton button = (MXCircleTextButton) v;
		// Tapping the button that is already selected sends no callback.
		if (button.isSelected()) {
			return;
		}
		// Clearing every button first leaves exactly one selected after the tap.
		for (MXCircleTextButton textButton : _buttonList) {
			textButton.setSelected(false);
		}
		button.setSelected(true);
		// The reported values come from the tapped button rather than from _fontSize and
		// _textColor, and the dialog stays open after reporting.
		if (_delegate != null) {
			_delegate.onTextChanged(this, button.getFontSize(),
					button.getTextColor());
		}
	}

	/**
	 * Stores the listener that onClick calls after each new selection.
	 */
	public void addTextSettingOnChange(MXTextSettingListener delegate) {
		_delegate = delegate;
	}
}
