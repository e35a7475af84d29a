package com.peltetia.mexplorer.model.shape;

import android.graphics.Path;
import android.graphics.RectF;

import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.util.MXEnum;

import java.util.ArrayList;

/**
 * A box between the first and the last point. Resizing keeps two points, the dragged corners, so
 * a handle pulled across the opposite side goes on following the finger.
 */
public class MXRectangle extends MXShape {

	public MXRectangle(ArrayList<MXPoint> points) {
		super();
		type = MXEnum.MXAnnotationType.Rectangle;
		setPoints(points);
	}

	@Override
	protected void createPath() {
		rect = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
		rect.sort();
		path = new Path();
		path.addRect(rect, Path.Direction.CW);
	}

	/**
	 * The two points as they are, not sorted.
	 */
	@Override
	protected RectF anchorBox() {
		return new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
	}

	@Override
	public void resizeShape(MXEnum.MXAnchorPointPosition position, float dx, float dy) {
		RectF box = resizedBox(anchorBox(), position, dx, dy);
		points = new ArrayList<MXPoint>();
		points.add(new MXPoint(box.left, box.top));
		points.add(new MXPoint(box.right, box.bottom));
		updateShape();
	}

	/**
	 * On the border, within the touch tolerance either side.
	 */
	@Override
	public boolean touchOnShapeEdge(float x, float y) {
		float tolerance = touchTolerance + size / 2;
		RectF outer = new RectF(rect);
		outer.inset(-tolerance, -tolerance);
		RectF inner = new RectF(rect);
		inner.inset(tolerance, tolerance);
		return outer.contains(x, y) && !inner.contains(x, y);
	}
}
