package com.peltetia.mexplorer.model.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.util.MXEnum;

import java.util.ArrayList;

/**
 * A text box: content wrapped to the width of rect, whose corners are the two points. size is the
 * font size in sp, as the editing EditText uses it.
 */
public class MXText extends MXRectangle {

	/** Cleared while the text is being edited, so it is not drawn under the EditText. */
	public boolean visible = true;

	public MXText(ArrayList<MXPoint> points) {
		super(points);
		type = MXEnum.MXAnnotationType.TextBox;
	}

	/**
	 * Sets the box, keeping its corners as the points so that undo can rebuild it.
	 */
	public void setRect(Rect r) {
		points = new ArrayList<MXPoint>();
		points.add(new MXPoint(r.left, r.top));
		points.add(new MXPoint(r.right, r.bottom));
		updateShape();
	}

	@Override
	public boolean touchOnShapeEdge(float x, float y) {
		return touchOnShape(x, y);
	}

	@Override
	public void drawShape(Canvas canvas, float scale) {
		if (visible && !TextUtils.isEmpty(content)) {
			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(color);
			textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size * scale,
					MXApplicationManager.sharedInstance().getApplicationContext().getResources().getDisplayMetrics()));
			StaticLayout layout = new StaticLayout(content, textPaint, (int) (rect.width() * scale), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
			canvas.save();
			canvas.translate(rect.left * scale, rect.top * scale);
			layout.draw(canvas);
			canvas.restore();
		}
		if (allowDrawAnchorPoints) {
			drawAnchorPoints(canvas, scale);
		}
	}
}
