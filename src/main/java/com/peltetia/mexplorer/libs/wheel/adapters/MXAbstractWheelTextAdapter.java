/*
 * Builds the text rows that MXWheelView lays out: subclasses supply the item count and each item's
 * text, and getItem wraps that text in a new centred TextView. MXWheelView's setViewAdapter calls
 * getItem once for each index below getItemsCount.
 */
package com.peltetia.mexplorer.libs.wheel.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.util.MXUtils;

/**
 * Wheel adapter showing each item as a centred text row.
 */
public abstract class MXAbstractWheelTextAdapter {
	private Context _context;

	protected MXAbstractWheelTextAdapter(Context context) {
		_context = context;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	/**
	 * The row of the item at index.
	 */
	public View getItem(int index) {
		TextView view = new TextView(_context);
		// MXWheelView takes its row height as the stacked rows' total height divided by their
		// count, so the rows are meant to measure alike.
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		int padding = MXUtils.convertDpToPixel(_context, 8);
		view.setPadding(0, padding, 0, padding);
		view.setText(getItemText(index));
		return view;
	}
}
