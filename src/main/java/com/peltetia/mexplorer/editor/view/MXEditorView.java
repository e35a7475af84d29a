package com.peltetia.mexplorer.editor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.peltetia.mexplorer.editor.managers.MXBlurManager;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.shape.MXBlur;
import com.peltetia.mexplorer.model.shape.MXShape;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXUtils;

import java.util.ArrayList;

/**
 * The screen being edited, at the global scale: the screenshot, the blurs, the grid, the shapes
 * with the selected one's handles, then the actions and the stroke being drawn (MXActionView).
 */
public class MXEditorView extends MXActionView {

	private Bitmap _bitmap;
	private MXEnum.MXGridType _gridType = MXEnum.MXGridType.NoGrid;
	private Paint _bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint _gridPaint = new Paint();
	private float _gridSpacing;

	public MXEditorView(Context context, MXDrawSourceInterface source) {
		super(context, source);
		_gridSpacing = MXUtils.convertDpToPixel(context, 40);
	}

	/**
	 * The doubled screenshot; it stays the caller's.
	 */
	public void setBitmap(Bitmap bitmap) {
		_bitmap = bitmap;
		invalidate();
	}

	public void setGridColor(int color) {
		_gridPaint.setColor(color);
	}

	public void setGridType(MXEnum.MXGridType gridType) {
		_gridType = gridType;
	}

	public void cleanup() {
		_bitmap = null;
	}

	/**
	 * Gives the blur manager to each blur that lacks it or its bitmap (new, reset or just loaded
	 * blurs), which crops the bitmap. A blur must have it before it is moved or resized.
	 */
	void attachBlurManager() {
		MXBlurManager manager = _source.getBlurManager();
		if (manager == null) {
			return;
		}
		for (MXAnnotation annotation : _source.getBlurs()) {
			MXBlur blur = (MXBlur) annotation;
			if (blur.getBlurManager() == null || blur.blurBitmap == null) {
				blur.setBlurManager(manager);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float scale = _source.getGlobalScaleFactor();
		if (_bitmap != null) {
			canvas.save();
			canvas.scale(scale, scale);
			canvas.drawBitmap(_bitmap, 0, 0, _bitmapPaint);
			canvas.restore();
		}

		attachBlurManager();
		for (MXAnnotation annotation : _source.getBlurs()) {
			MXBlur blur = (MXBlur) annotation;
			if (blur.blurBitmap != null) {
				canvas.drawBitmap(blur.blurBitmap, null, new RectF(blur.rect.left * scale, blur.rect.top * scale, blur.rect.right * scale, blur.rect.bottom * scale), _bitmapPaint);
			}
		}

		drawGrid(canvas);
		MXShape selected = _source.selectedShape();
		drawShapes(canvas, _source.getBlurs(), selected, scale);
		drawShapes(canvas, _source.getShapes(), selected, scale);

		super.onDraw(canvas);
	}

	/**
	 * Only the selected shape shows its handles and dashed box.
	 */
	private void drawShapes(Canvas canvas, ArrayList<MXAnnotation> shapes, MXShape selected, float scale) {
		for (MXAnnotation annotation : shapes) {
			MXShape shape = (MXShape) annotation;
			shape.allowDrawAnchorPoints = shape == selected;
			shape.allowDrawDashLine = shape == selected;
			shape.drawShape(canvas, scale);
		}
	}

	/**
	 * Lines every 40dp of the view: vertical ones for Column, horizontal ones for Row, both for
	 * Square, both diagonals for Diagonal.
	 */
	private void drawGrid(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		boolean columns = _gridType == MXEnum.MXGridType.Column || _gridType == MXEnum.MXGridType.Square;
		boolean rows = _gridType == MXEnum.MXGridType.Row || _gridType == MXEnum.MXGridType.Square;
		for (float x = _gridSpacing; columns && x < w; x += _gridSpacing) {
			canvas.drawLine(x, 0, x, h, _gridPaint);
		}
		for (float y = _gridSpacing; rows && y < h; y += _gridSpacing) {
			canvas.drawLine(0, y, w, y, _gridPaint);
		}
		for (float d = _gridSpacing; _gridType == MXEnum.MXGridType.Diagonal && d < w + h; d += _gridSpacing) {
			canvas.drawLine(d, 0, d - h, h, _gridPaint);
			canvas.drawLine(w - d, 0, w - d + h, h, _gridPaint);
		}
	}
}
