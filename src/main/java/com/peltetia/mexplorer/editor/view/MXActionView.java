/*
 * Draws every action of the source as a gesture icon centred on its start point, with its 1-based
 * list position written in the middle of the icon. The icon is chosen by action type, then decoded
 * and scaled on each draw. onDraw resizes the label paint from the source's current global scale
 * factor before drawing any action, so icons and numbers follow zoom together.
 */
package com.peltetia.mexplorer.editor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.model.MXAction;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.util.MXDrawUtils;

import java.util.ArrayList;

public class MXActionView extends MXDrawBaseView {

	/**
	 * Filtering and dithering smooth the icons, which are resampled to the zoom size on every
	 * draw.
	 */
	private Paint bitmapPaint = new Paint();
	/**
	 * Label size in pixels at scale 1, from 12dp; onDraw multiplies it by the global scale factor.
	 */
	private float textSize;
	private float textStroke;
	private Paint textPaint;

	public MXActionView(Context context, MXDrawSourceInterface source) {
		super(context, source);
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Example: at density 2, textSize is 24px and textStroke is 4px; at scale 1.5, onDraw sets
		// the paint to 36px and 6px.
		textSize = 12 * context.getResources().getDisplayMetrics().density;
		textStroke = 2 * context.getResources().getDisplayMetrics().density;
		textPaint.setTextSize(20);
		textPaint.setStrokeWidth(2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (_source != null) {
			// Set on every draw so a changed zoom shows at once.
			textPaint.setTextSize(textSize * _source.getGlobalScaleFactor());
			textPaint.setStrokeWidth(textStroke* _source.getGlobalScaleFactor());
			ArrayList<MXAnnotation> actions = _source.getActions();
			if (actions != null && actions.size() > 0) {
				MXAction action;
				MXPoint point;
				Bitmap bitmap;
				for (int i = 0; i < actions.size(); i++) {
					// Each element is cast to MXAction, so a list holding any other MXAnnotation
					// subtype throws ClassCastException here.
					action = (MXAction) actions.get(i);
					point = action.startPoint.convertToDrawPoint(_source
							.getGlobalScaleFactor());
					bitmap = actionBitmap(action, _source.getGlobalScaleFactor());
					// Offsets by half the scaled size to centre the icon: a 60px-wide icon at x
					// 100 starts at 70.
					canvas.drawBitmap(bitmap,
							point.x - bitmap.getWidth() / 2,
							point.y - bitmap.getHeight() / 2, bitmapPaint);
					// The number is the list index plus one, so reordering the list renumbers the
					// labels.
					String text = String.valueOf(i + 1);
					float x = point.x;
					// Ascent is negative, so this moves the baseline to centre the glyphs
					// vertically: ascent -20 and descent 5 give y = point.y + 7.5.
					float y = point.y - (textPaint.descent() + textPaint.ascent()) / 2;     
					canvas.drawText(text, x, y, textPaint);
				}			
			}
		}
		// Runs after the icons and also when there is no source.
		super.onDraw(canvas);
	}

	private Bitmap actionBitmap(MXAction action, float scaleFactor) {
		// Decodes a new bitmap on each call, then scales it to truncated int sizes: a 48x48 icon
		// at scale 1.25 becomes 60x60.
		Bitmap bitmap = bitmapWithAction(action);
		bitmap = MXDrawUtils.getExactScaleBitmap(bitmap,
				(int) (bitmap.getWidth() * scaleFactor),
				(int) (bitmap.getHeight() * scaleFactor), true);
		return bitmap;
	}

	/**
	 * Tap and any type without its own case get the tap icon.
	 */
	private Bitmap bitmapWithAction(MXAction action) {
		Bitmap bitmap;
		switch (action.type) {
		case DoubleTap:
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.dark_gesture_double_tap);
			break;
		case LongPress:
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.dark_gesture_hold);
			break;
		case PanLeft:
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.dark_gesture_pan_left);
			break;
		case PanRight:
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.dark_gesture_pan_right);
			break;
		case PanUp:
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.dark_gesture_pan_up);
			break;
		case PanDown:
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.dark_gesture_pan_down);
			break;
		case PinchIn:
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.dark_gesture_pinch_in);
			break;
		case PinchOut:
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.dark_gesture_pinch_out);
			break;
		case Tap:
		default:
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.dark_gesture_tap);
			break;
		}
		return bitmap;
	}

}
