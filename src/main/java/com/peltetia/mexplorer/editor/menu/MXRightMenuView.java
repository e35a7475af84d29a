package com.peltetia.mexplorer.editor.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;

/**
 * The end drawer: thumbnails of the active session's screens, the selected one framed. A tap
 * selects a screen and closes the menu. In edit mode each row can move its screen up or down or
 * delete it (a second tap confirms), and the bottom bar adds screens from the camera or gallery.
 */
public class MXRightMenuView extends LinearLayout {

	public interface MXRightMenuViewListener {
		void selectScreenAt(View sender, int index, boolean autoCloseMenu);

		void deleteScreenAt(View sender, int index, boolean autoCloseMenu);

		void moveScreen(View sender, int fromIndex, int toIndex);

		void openCamera(View sender);

		void openGallery(View sender);

		/** The decoded bitmap of a file, kept in the listener's cache. */
		Bitmap getBitmap(String path);

		void addBitmapToCache(String path, Bitmap bitmap);
	}

	static final int ACTION_SELECT = 0;
	static final int ACTION_UP = 1;
	static final int ACTION_DOWN = 2;
	static final int ACTION_DELETE = 3;
	static final int ACTION_CAMERA = 4;
	static final int ACTION_GALLERY = 5;

	MXRightMenuViewListener _listener;
	ScrollView _scrollView;
	LinearLayout _listLayout;
	LinearLayout _editBar;
	boolean _editMode;
	/**
	 * The row whose delete button waits for the confirming tap, or -1.
	 */
	int _deleteIndex = -1;

	public MXRightMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		_scrollView = new ScrollView(context);
		_listLayout = new LinearLayout(context);
		_listLayout.setOrientation(VERTICAL);
		_scrollView.addView(_listLayout);
		addView(_scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		_editBar = new LinearLayout(context);
		addButton(_editBar, "Camera", R.attr.mx_btn_capture, ACTION_CAMERA, -1);
		addButton(_editBar, "Gallery", R.attr.mx_btn_add_new, ACTION_GALLERY, -1);
		_editBar.setVisibility(GONE);
		addView(_editBar);
	}

	public void setOnViewListener(MXRightMenuViewListener listener) {
		_listener = listener;
	}

	public void setEditMode(boolean editMode) {
		_editMode = editMode;
		_editBar.setVisibility(editMode ? VISIBLE : GONE);
		refresh();
	}

	/**
	 * Rebuilds one row per screen; a thumbnail that is not on disk yet shows as an empty frame.
	 */
	public void refresh() {
		_listLayout.removeAllViews();
		MXSession session = MXDataManager.sharedInstance().getActiveSession();
		int size = MXUtils.convertDpToPixel(getContext(), 80);
		int frame = MXUtils.convertDpToPixel(getContext(), 3);
		int highlight = MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), R.attr.mx_text_highlight_color);
		for (int i = 0; i < session.screens.size(); i++) {
			LinearLayout row = new LinearLayout(getContext());
			row.setGravity(Gravity.CENTER);
			row.setPadding(frame, frame, frame, frame);

			ImageView thumbnail = new ImageView(getContext());
			thumbnail.setImageBitmap(_listener.getBitmap(session.screens.get(i).getScreenShotThumbnailPath()));
			thumbnail.setPadding(frame, frame, frame, frame);
			if (session.screens.get(i) == session.selectedScreen) {
				thumbnail.setBackgroundResource(highlight);
			}
			thumbnail.setOnClickListener(actionListener(ACTION_SELECT, i));
			row.addView(thumbnail, new LayoutParams(size, size));

			if (_editMode) {
				LinearLayout buttons = new LinearLayout(getContext());
				buttons.setOrientation(VERTICAL);
				addButton(buttons, "Up", R.attr.mx_btn_more, ACTION_UP, i).setEnabled(i > 0);
				addButton(buttons, "Down", R.attr.mx_btn_more, ACTION_DOWN, i).setEnabled(i < session.screens.size() - 1);
				addButton(buttons, i == _deleteIndex ? "Sure?" : "Delete", R.attr.mx_btn_cancel, ACTION_DELETE, i);
				row.addView(buttons);
			}
			_listLayout.addView(row);
		}
	}

	Button addButton(ViewGroup parent, String text, int attr, int action, int index) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setTextSize(12);
		button.setMinHeight(0);
		button.setMinimumHeight(0);
		button.setPadding(0, 0, 0, 0);
		button.setBackgroundResource(MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), attr));
		button.setOnClickListener(actionListener(action, index));
		parent.addView(button, new LayoutParams(MXUtils.convertDpToPixel(getContext(), 64), LayoutParams.WRAP_CONTENT));
		return button;
	}

	OnClickListener actionListener(final int action, final int index) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAction(action, index);
			}
		};
	}

	void onAction(int action, int index) {
		boolean confirmDelete = action == ACTION_DELETE && index == _deleteIndex;
		close(false);
		switch (action) {
		case ACTION_SELECT:
			_listener.selectScreenAt(this, index, true);
			break;
		case ACTION_UP:
			_listener.moveScreen(this, index, index - 1);
			break;
		case ACTION_DOWN:
			_listener.moveScreen(this, index, index + 1);
			break;
		case ACTION_DELETE:
			if (confirmDelete) {
				_listener.deleteScreenAt(this, index, false);
			} else {
				_deleteIndex = index;
				refresh();
			}
			break;
		case ACTION_CAMERA:
			_listener.openCamera(this);
			break;
		case ACTION_GALLERY:
			_listener.openGallery(this);
			break;
		}
	}

	/**
	 * Called when the drawer has closed: a delete waiting for its confirmation is dropped.
	 */
	public void close(boolean animated) {
		if (_deleteIndex >= 0) {
			_deleteIndex = -1;
			refresh();
		}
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
		_scrollView.post(new Runnable() {
			@Override
			public void run() {
				_scrollView.smoothScrollTo(0, row.getTop());
			}
		});
	}
}
