package com.peltetia.mexplorer.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;

/**
 * The tool bar: a toggle button per tool, a short word over the theme's tool background. A click
 * checks that tool's button only and reports the tool to the delegate.
 */
public class MXDrawbar extends LinearLayout implements View.OnClickListener {

	public interface MXDrawbarDelegate {
		void drawBarSelectedAnnotation(MXDrawbar drawBar, MXEnum.MXAnnotationType type);
	}

	private static final MXEnum.MXAnnotationType[] TOOLS = { MXEnum.MXAnnotationType.Select, MXEnum.MXAnnotationType.Arrow,
			MXEnum.MXAnnotationType.Pencil, MXEnum.MXAnnotationType.Rectangle, MXEnum.MXAnnotationType.Ellipse,
			MXEnum.MXAnnotationType.Blackout, MXEnum.MXAnnotationType.TextBox, MXEnum.MXAnnotationType.Note };
	private static final String[] NAMES = { "Select", "Arrow", "Pencil", "Rect", "Ellipse", "Blur", "Text", "Note" };
	private static final int[] BACKGROUNDS = { R.attr.mx_btn_toggle_select, R.attr.mx_btn_toggle_arrow, R.attr.mx_btn_toggle_pencil,
			R.attr.mx_btn_toggle_rectangle, R.attr.mx_btn_toggle_ellipse, R.attr.mx_btn_toggle_blur, R.attr.mx_btn_toggle_text,
			R.attr.mx_btn_toggle_note };

	private MXDrawbarDelegate _delegate;

	public MXDrawbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		int height = MXUtils.convertDpToPixel(context, 48);
		for (int i = 0; i < TOOLS.length; i++) {
			ToggleButton button = new ToggleButton(context);
			button.setTextOn(NAMES[i]);
			button.setTextOff(NAMES[i]);
			button.setText(NAMES[i]);
			button.setTextSize(10);
			button.setBackgroundResource(MXThemeUtils.getDefaultResourceIdByAttribute(context, BACKGROUNDS[i]));
			button.setTag(TOOLS[i]);
			button.setOnClickListener(this);
			addView(button, new LinearLayout.LayoutParams(0, height, 1));
		}
	}

	public void setDrawbarDelegate(MXDrawbarDelegate delegate) {
		_delegate = delegate;
	}

	/**
	 * Checks the button of the tool and unchecks the others.
	 */
	public void updateDrawBarStatus(MXEnum.MXAnnotationType type) {
		for (int i = 0; i < getChildCount(); i++) {
			((ToggleButton) getChildAt(i)).setChecked(getChildAt(i).getTag() == type);
		}
	}

	@Override
	public void onClick(View view) {
		MXEnum.MXAnnotationType type = (MXEnum.MXAnnotationType) view.getTag();
		updateDrawBarStatus(type);
		_delegate.drawBarSelectedAnnotation(this, type);
	}
}
