package com.peltetia.mexplorer.editor.menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;

import java.util.ArrayList;

/**
 * The start drawer: the names of the active session's screens, the selected one highlighted. A
 * tap selects a screen; a long press renames it in place until done, a tap elsewhere in the menu
 * or the menu closes.
 */
public class MXLeftMenuView extends ScrollView {

	public interface MXLeftMenuViewListener {
		void onScreenClick(MXLeftMenuView sender, int index);

		void onScreenNameChanged(MXLeftMenuView view, int index, String name);
	}

	MXLeftMenuViewListener _listener;
	LinearLayout _listLayout;
	EditText _editText;
	int _editIndex = -1;
	int _normalColor;
	int _highlightColor;

	public MXLeftMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_listLayout = new LinearLayout(context);
		_listLayout.setOrientation(LinearLayout.VERTICAL);
		addView(_listLayout);
		_normalColor = getResources().getColor(MXThemeUtils.getDefaultResourceIdByAttribute(context, R.attr.mx_text_normal_color));
		_highlightColor = getResources().getColor(MXThemeUtils.getDefaultResourceIdByAttribute(context, R.attr.mx_text_highlight_color));
	}

	public void setOnViewListener(MXLeftMenuViewListener listener) {
		_listener = listener;
	}

	/**
	 * Rebuilds one row per screen. The row being renamed is an EditText.
	 */
	public void refresh() {
		_listLayout.removeAllViews();
		MXSession session = MXDataManager.sharedInstance().getActiveSession();
		ArrayList<MXScreen> screens = session.screens;
		int padding = MXUtils.convertDpToPixel(getContext(), 12);
		for (int i = 0; i < screens.size(); i++) {
			final int index = i;
			TextView row;
			if (i == _editIndex) {
				row = _editText = new EditText(getContext());
				_editText.setSingleLine(true);
				_editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						finishEditText();
						return true;
					}
				});
			} else {
				row = new TextView(getContext());
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finishEditText();
						if (_listener != null) {
							_listener.onScreenClick(MXLeftMenuView.this, index);
						}
					}
				});
				row.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						startEditText(index);
						return true;
					}
				});
			}
			row.setText(screens.get(i).name);
			row.setTextSize(16);
			row.setTextColor(screens.get(i) == session.selectedScreen ? _highlightColor : _normalColor);
			row.setPadding(padding, padding, padding, padding);
			_listLayout.addView(row);
		}
	}

	void startEditText(int index) {
		finishEditText();
		_editIndex = index;
		refresh();
		_editText.requestFocus();
		_editText.selectAll();
		InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(_editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Ends a rename, if one is open, and hands a non-empty name to the listener.
	 */
	public void finishEditText() {
		if (_editText == null) {
			return;
		}
		String name = _editText.getText().toString().trim();
		int index = _editIndex;
		MXUtils.hideKeyboard(getContext(), _editText);
		_editText = null;
		_editIndex = -1;
		if (!TextUtils.isEmpty(name) && _listener != null) {
			_listener.onScreenNameChanged(this, index, name);
		}
		refresh();
	}

	/**
	 * Called when the drawer has closed: a rename still open is finished.
	 */
	public void close(boolean animated) {
		finishEditText();
	}

	/**
	 * Posted, so it runs after the rows of the latest refresh are laid out.
	 */
	public void scrollToSelectedScreen() {
		MXSession session = MXDataManager.sharedInstance().getActiveSession();
		int index = session.screens.indexOf(session.selectedScreen);
		if (index < 0 || index >= _listLayout.getChildCount()) {
			return;
		}
		final View row = _listLayout.getChildAt(index);
		post(new Runnable() {
			@Override
			public void run() {
				smoothScrollTo(0, row.getTop());
			}
		});
	}
}
