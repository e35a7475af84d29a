/*
 * Hosts a single edit text over the drawing so a text shape can be edited in place. showEditText
 * places it at a given point, sized and coloured from the shape and the global scale, then shows
 * the keyboard after a delay. Touches inside the edit text are forwarded to it; a single tap
 * outside it, or the IME back key, calls endEditText. That call writes the typed text and the new
 * size back into the shape and hands the shape to the delegate.
 */
package com.peltetia.mexplorer.editor.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.shape.MXText;
import com.peltetia.mexplorer.view.MXBackEditText;
import com.peltetia.mexplorer.view.MXEditText;

public class MXAddTextShapeView extends RelativeLayout {

	/**
	 * Supplies the global scale factor and receives the edited shape.
	 */
	private MXDrawSourceInterface _delegate;
	private GestureDetector gesture;
	private MXBackEditText _editText;
	/**
	 * Shape being edited; set by showEditText and written back by endEditText, which needs it to
	 * be set.
	 */
	private MXText textShape;

	public MXAddTextShapeView(Context context, MXDrawSourceInterface delegate) {
		super(context);
		_delegate = delegate;
		gesture = new GestureDetector(getContext(), new AddTextGestureListener());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector sees every event first, so a tap outside the edit text is still detected.
		gesture.onTouchEvent(event);
		if (_editText != null) {
			Rect rect = rectFromEditText();
			if (rect != null && rect.contains((int) event.getX(), (int) event.getY())) {
				// The edit text reads the touch in its own coordinates.
				event.offsetLocation(-rect.left, -rect.top);
				boolean handled = _editText.onTouchEvent(event);
				event.offsetLocation(rect.left, rect.top);
				return handled;
			}
		}
		// Events outside the edit text are consumed here and never reach the child views.
		return true;
	}

	public class AddTextGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * A tap inside the edit text leaves editing open; any tap outside commits the text.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			if (_editText != null) {
				Rect rect = rectFromEditText();
				if (rect.contains((int) event.getX(), (int) event.getY())) {
					return super.onDoubleTap(event);
				}
			}
			endEditText();
			return true;
		}

	}

	/**
	 * Bounds are relative to this layout, since the edit text is its direct child.
	 */
	private Rect rectFromEditText() {
		Rect rect = new Rect();
		rect.left = _editText.getLeft();
		rect.top = _editText.getTop();
		rect.right = _editText.getRight();
		rect.bottom = _editText.getBottom();
		return rect;
	}

	/**
	 * The edit text is created on the first call and reused later; point sets its top-left margins
	 * in this layout's pixels.
	 */
	public void showEditText(MXText textShape, MXPoint point) {
		this.textShape = textShape;
		if (_editText == null) {
			_editText = new MXBackEditText(getContext());
			_editText.setMaxLines(10);
			_editText.setFocusable(true);
			_editText.setClickable(true);
			_editText.setFocusableInTouchMode(true);
			_editText.setEnabled(true);
			_editText.getBackground().setAlpha(0);
			_editText.setGravity(Gravity.CENTER_VERTICAL);
			_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			_editText.setOnEditTextImeBackListener(new MXEditText.EditTextImeBackListener() {
				
				@Override
				public void onImeBack(String text) {
					endEditText();
				}
			});
		}
		float globalScale = _delegate.getGlobalScaleFactor();
		_editText.setText(textShape.content);
		_editText.setTextColor(textShape.color);
		// The shape's size is multiplied by the zoom so the editable text matches the drawn text.
		_editText.setTextSize(textShape.size * globalScale);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (int) point.x;
		layoutParams.topMargin = (int) point.y;
		// Limits wrapping to the shape's width at the current zoom.
		_editText.setMaxWidth((int) (textShape.rect.width() * globalScale));
		// Clears any earlier child so only one edit text is ever shown.
		removeAllViews();
		addView(_editText, layoutParams);
		Log.i("", "Point " + point.JSONObject().toString());
		_editText.requestFocus();
		// show the keyboard once the edit text has been laid out
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				showKeyboard();
			}
		}, 500);
	}
	
	/**
	 * Needs _editText to exist, so only call it after showEditText.
	 */
	void showKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(_editText,
				InputMethodManager.SHOW_IMPLICIT);
	}

	void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(_editText.getWindowToken(), 0);
	}

	/**
	 * The shape keeps its top-left corner; its size is rebuilt from the edit text's on-screen size
	 * divided by the scale.
	 */
	void endEditText() {
		hideKeyboard();
		textShape.content = _editText.getText().toString();
		if (_delegate != null) {
			Rect rect = rectFromEditText();
			int left = (int) textShape.rect.left;
			int top = (int) textShape.rect.top;
			// Example: a 300x90 edit text at scale 1.5, with the shape at left 40 and top 20,
			// gives right 240 and bottom 80.
			int right = (int) (textShape.rect.left + rect.width()
					/ _delegate.getGlobalScaleFactor());
			int bottom = (int) (textShape.rect.top + rect.height()
					/ _delegate.getGlobalScaleFactor());
			textShape.setRect(new Rect(left, top, right, bottom));
			// The point is the edit text's unscaled top-left in this layout's pixels.
			_delegate.onDrawSourceEndEditText(textShape,
					new MXPoint(rect.left, rect.top));
		}
		// Detaches the edit text but keeps the field, so the next showEditText reuses it.
		removeAllViews();
	}

}
