package com.peltetia.mexplorer.view;

import android.content.Context;
import android.view.KeyEvent;

/**
 * Reports the back key that closes the soft keyboard, with the text typed so far.
 */
public class MXBackEditText extends MXEditText {
	EditTextImeBackListener _onImeBack;

	public MXBackEditText(Context context) {
		super(context);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		_onImeBack = listener;
	}

	/**
	 * Only the key-up of BACK is reported, so one press calls the listener once. The key still
	 * goes on to hide the keyboard.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && _onImeBack != null) {
			_onImeBack.onImeBack(getText().toString());
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
