package com.peltetia.mexplorer.model.shape;

import android.graphics.Path;

import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.util.MXEnum;

import java.util.ArrayList;

/**
 * An ellipse inside the rectangle of the first and last points, with the rectangle's handles.
 */
public class MXEclipse extends MXRectangle {

	public MXEclipse(ArrayList<MXPoint> points) {
		super(points);
		type = MXEnum.MXAnnotationType.Ellipse;
	}

	@Override
	protected void createPath() {
		super.createPath();
		path = new Path();
		path.addOval(rect, Path.Direction.CW);
	}

	/**
	 * Inside the ellipse grown by the tolerance and outside the one shrunk by it.
	 */
	@Override
	public boolean touchOnShapeEdge(float x, float y) {
		float tolerance = touchTolerance + size / 2;
		return insideEllipse(x, y, tolerance) && !insideEllipse(x, y, -tolerance);
	}

	private boolean insideEllipse(float x, float y, float grow) {
		float a = rect.width() / 2 + grow;
		float b = rect.height() / 2 + grow;
		if (a <= 0 || b <= 0) {
			return false;
		}
		float dx = (x - rect.centerX()) / a;
		float dy = (y - rect.centerY()) / b;
		return dx * dx + dy * dy <= 1;
	}
}
