package com.peltetia.mexplorer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.peltetia.mexplorer.util.MXEnum;

/**
 * A round button showing a small preview of a grid type in a grid colour.
 */
public class MXCircleGridButton extends MXCircleButton {
	int _gridColor;
	MXEnum.MXGridType _gridType = MXEnum.MXGridType.NoGrid;

	public MXCircleGridButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getGridColor() {
		return _gridColor;
	}

	public void setGridColor(int gridColor) {
		_gridColor = gridColor;
		invalidate();
	}

	public MXEnum.MXGridType getGridType() {
		return _gridType;
	}

	public void setGridType(MXEnum.MXGridType gridType) {
		_gridType = gridType;
		invalidate();
	}

	/**
	 * Two lines each way split the square inside the circle into thirds: columns draw the
	 * vertical ones, rows the horizontal ones, squares both, diagonals the two diagonals.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float side = Math.min(_width, _height) / 1.5f;
		float l = (_width - side) / 2;
		float t = (_height - side) / 2;
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(2);
		_paint.setColor(_gridColor);
		for (int i = 1; i <= 2; i++) {
			if (_gridType == MXEnum.MXGridType.Column || _gridType == MXEnum.MXGridType.Square) {
				canvas.drawLine(l + side * i / 3, t, l + side * i / 3, t + side, _paint);
			}
			if (_gridType == MXEnum.MXGridType.Row || _gridType == MXEnum.MXGridType.Square) {
				canvas.drawLine(l, t + side * i / 3, l + side, t + side * i / 3, _paint);
			}
		}
		if (_gridType == MXEnum.MXGridType.Diagonal) {
			canvas.drawLine(l, t, l + side, t + side, _paint);
			canvas.drawLine(l + side, t, l, t + side, _paint);
		}
	}
}
