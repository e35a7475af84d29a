/*
 * Draws an arrow annotation from two points: updateShape takes the first and last of points,
 * createPath builds the line and a sorted bounding rect, and createAnchorPoint puts one handle on
 * each end. A handle drag moves only that end and rewrites points as two fresh MXPoints, so undo
 * snapshots that share the old points stay unchanged. A touch counts as on the arrow when it is
 * near the segment.
 */
package com.peltetia.mexplorer.model.shape;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.util.MXEnum;

import java.util.ArrayList;

/**
 * A line from the first to the last point with its head at the last. Handle One is the tail,
 * handle Two the head.
 */
public class MXArrow extends MXShape {

	public MXArrow(ArrayList<MXPoint> points) {
		super();
		type = MXEnum.MXAnnotationType.Arrow;
		setPoints(points);
	}

	@Override
	protected void createPath() {
		path = new Path();
		path.moveTo(startPoint.x, startPoint.y);
		path.lineTo(endPoint.x, endPoint.y);
		rect = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
		// Sorting makes the rect valid for any direction, e.g. start (100, 50) to end (20, 10)
		// gives left 20, top 10, right 100, bottom 50.
		rect.sort();
	}

	@Override
	protected void createAnchorPoint() {
		anchorPoints = new ArrayList<MXPoint>();
		addAnchorPoint(startPoint.x, startPoint.y);
		addAnchorPoint(endPoint.x, endPoint.y);
	}

	@Override
	public void resizeShape(MXEnum.MXAnchorPointPosition position, float dx, float dy) {
		MXPoint start = startPoint;
		MXPoint end = endPoint;
		// Any handle but One moves the head.
		if (position == MXEnum.MXAnchorPointPosition.One) {
			start = new MXPoint(start.x + dx, start.y + dy);
		} else {
			end = new MXPoint(end.x + dx, end.y + dy);
		}
		points = new ArrayList<MXPoint>();
		points.add(start);
		points.add(end);
		updateShape();
	}

	@Override
	public boolean touchOnShape(float x, float y) {
		return touchOnSegment(startPoint, endPoint, x, y);
	}

	@Override
	public boolean touchOnShapeEdge(float x, float y) {
		return touchOnSegment(startPoint, endPoint, x, y);
	}

	/**
	 * The head is two strokes back from the end at 30 degrees either side, longer for wider lines.
	 */
	@Override
	public void drawShape(Canvas canvas, float scale) {
		paint.setColor(color);
		paint.setStrokeWidth(size * scale);
		MXPoint start = startPoint.convertToDrawPoint(scale);
		MXPoint end = endPoint.convertToDrawPoint(scale);
		canvas.drawLine(start.x, start.y, end.x, end.y, paint);
		double angle = Math.atan2(end.y - start.y, end.x - start.x);
		// E.g. tolerance 48 and size 4 give a 60-pixel head before scaling.
		float head = (touchTolerance + size * 3) * scale;
		for (double side : new double[] { Math.PI / 6, -Math.PI / 6 }) {
			// Subtracting the cosine and sine points each stroke back toward the tail.
			canvas.drawLine(end.x, end.y, (float) (end.x - head * Math.cos(angle + side)), (float) (end.y - head * Math.sin(angle + side)), paint);
		}
		if (allowDrawAnchorPoints) {
			drawAnchorPoints(canvas, scale);
		}
	}
}
