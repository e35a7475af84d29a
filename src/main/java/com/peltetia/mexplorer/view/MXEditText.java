package com.peltetia.mexplorer.view;

import android.content.Context;
import android.widget.EditText;

/**
 * The library's EditText. It declares the listener that MXBackEditText calls when the back key
 * closes the soft keyboard.
 */
public class MXEditText extends EditText {

	public interface EditTextImeBackListener {
		void onImeBack(String text);
	}

	/**
	 * super(context) keeps the theme's EditText background, which callers make transparent.
	 */
	public MXEditText(Context context) {
		super(context);
	}
}
