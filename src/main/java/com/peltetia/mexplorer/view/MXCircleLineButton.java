package com.peltetia.mexplorer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A round button showing a sample line of a border colour and width.
 */
public class MXCircleLineButton extends MXCircleButton {
	int _borderColor;
	float _borderSize;

	public MXCircleLineButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getBorderColor() {
		return _borderColor;
	}

	public void setBorderColor(int borderColor) {
		_borderColor = borderColor;
		invalidate();
	}

	public float getBorderSize() {
		return _borderSize;
	}

	/**
	 * The width is in pixels and is drawn as it is.
	 */
	public void setBorderSize(float borderSize) {
		_borderSize = borderSize;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A horizontal line across the middle half of the circle.
		float half = Math.min(_width, _height) / 4f;
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(_borderSize);
		_paint.setColor(_borderColor);
		canvas.drawLine(_width / 2f - half, _height / 2f, _width / 2f + half, _height / 2f, _paint);
	}
}
