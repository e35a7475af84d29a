package com.peltetia.mexplorer.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.util.MXDrawUtils;

/**
 * Base of the editor's drawing views: keeps the draw source, and draws the stroke being drawn in
 * the shape color and line width. Subclasses call onDraw last, so the stroke lies on top.
 */
public class MXDrawBaseView extends View {

	protected MXDrawSourceInterface _source;
	private Paint _strokePaint;

	public MXDrawBaseView(Context context, MXDrawSourceInterface source) {
		super(context);
		_source = source;
		_strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_strokePaint.setStyle(Paint.Style.STROKE);
		_strokePaint.setStrokeCap(Paint.Cap.ROUND);
		_strokePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Path path = _source != null ? _source.getDrawingPath() : null;
		if (path != null) {
			float scale = _source.getGlobalScaleFactor();
			_strokePaint.setColor(MXConfigs.sharedInstance().getShapeColor());
			_strokePaint.setStrokeWidth(MXConfigs.sharedInstance().getShapeLineWidth() * scale);
			canvas.drawPath(MXDrawUtils.transformPathWithScale(path, scale), _strokePaint);
		}
	}
}
