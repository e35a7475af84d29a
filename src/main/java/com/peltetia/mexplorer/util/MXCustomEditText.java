/*
 * Provides a text field that shows a clear icon as its right compound drawable whenever it holds
 * text, and empties the field when that icon is tapped. A text watcher and the touch handler both
 * call handleClearButton to show or hide the icon.
 */
package com.peltetia.mexplorer.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.peltetia.mexplorer.R;

public class MXCustomEditText extends EditText {

	/**
	 * The clear icon is loaded when the field is initialised, before init() gives it bounds.
	 */
	private Drawable imgCloseButton = getResources().getDrawable(R.drawable.mx_btn_clear_text);

	@Override
	public boolean isInEditMode() {
		return true;
	}

	public MXCustomEditText(Context context) {
		super(context);
		init();
	}

	public MXCustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MXCustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	void init() {

		// set bounds
		imgCloseButton.setBounds(0, 0, imgCloseButton.getIntrinsicWidth(),
				imgCloseButton.getIntrinsicHeight());

		// Sets the icon for any starting text before the listeners are attached.
		handleClearButton();

		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				MXCustomEditText et = MXCustomEditText.this;

				// Index 2 is the right drawable; when no icon is shown, touches are ignored.
				if (et.getCompoundDrawables()[2] == null) {
					return false;
				}

				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}

				// A hit counts only to the right of width minus right padding minus icon width;
				// for a width of 400, padding 10 and icon 40, x must exceed 350.
				if (event.getX() > et.getWidth() - et.getPaddingRight() - imgCloseButton.getIntrinsicWidth()) {
					// This setText call is advised by the MXSetText aspect
					et.setText("");

					MXCustomEditText.this.handleClearButton();
				}
				// Returning false lets the field handle the touch as usual, for example focus and
				// cursor placement.
				return false;
			}
		});

		this.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				MXCustomEditText.this.handleClearButton();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});
	}

	/**
	 * Only the right drawable is swapped; the left, top and bottom drawables are passed back
	 * unchanged.
	 */
	void handleClearButton() {
		if (this.getText().toString().equals(""))
			this.setCompoundDrawables(this.getCompoundDrawables()[0], this.getCompoundDrawables()[1], null, this.getCompoundDrawables()[3]);
		else 
			this.setCompoundDrawables(this.getCompoundDrawables()[0], this.getCompoundDrawables()[1], imgCloseButton, this.getCompoundDrawables()[3]);
	}
}
