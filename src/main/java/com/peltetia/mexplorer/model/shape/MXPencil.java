package com.peltetia.mexplorer.model.shape;

import android.graphics.Path;
import android.graphics.RectF;

import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.util.MXEnum;

import java.util.ArrayList;

/**
 * A free-hand line through its points (sampled about one per pixel from the drawn path). rect is
 * its bounding box, which the handles stretch.
 */
public class MXPencil extends MXShape {

	public MXPencil(ArrayList<MXPoint> points) {
		super();
		type = MXEnum.MXAnnotationType.Pencil;
		setPoints(points);
	}

	@Override
	protected void createPath() {
		path = new Path();
		path.moveTo(startPoint.x, startPoint.y);
		for (int i = 1; i < points.size(); i++) {
			path.lineTo(points.get(i).x, points.get(i).y);
		}
		rect = new RectF();
		path.computeBounds(rect, true);
	}

	/**
	 * Near any segment of the line.
	 */
	@Override
	public boolean touchOnShapeEdge(float x, float y) {
		for (int i = 0; i < points.size(); i++) {
			if (touchOnSegment(points.get(i), points.get(Math.min(i + 1, points.size() - 1)), x, y)) {
				return true;
			}
		}
		return false;
	}
}
