package com.peltetia.mexplorer.model.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.util.MXDrawUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXUtils;

import java.util.ArrayList;

/**
 * An annotation drawn by the tester. Its points are in the pixels of the doubled screenshot, and
 * everything else (path, rect, handles, bounds) is rebuilt from them, since undo and redo keep only
 * the points. Move and resize write new points and never change the old MXPoint objects, which
 * undo snapshots share. drawShape reads color and size at draw time, as some callers set the
 * fields directly.
 */
public abstract class MXShape extends MXAnnotation {

	public RectF rect;
	public boolean allowDrawAnchorPoints;
	public boolean allowDrawDashLine;

	protected Path path;
	protected Paint paint;
	/** The resize handles; a handle's index is its MXAnchorPointPosition. */
	protected ArrayList<MXPoint> anchorPoints;
	/** How near a touch must come to a handle or an outline, in bitmap pixels. */
	protected float touchTolerance;

	public MXShape() {
		super();
		rect = new RectF();
		path = new Path();
		anchorPoints = new ArrayList<MXPoint>();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		touchTolerance = MXUtils.convertDpToPixel(MXApplicationManager.sharedInstance().getApplicationContext(), 16);
	}

	/**
	 * The list is copied: the editor clears its own list afterwards, and undo passes its snapshots.
	 */
	public void setPoints(ArrayList<MXPoint> points) {
		this.points = new ArrayList<MXPoint>(points);
		updateShape();
	}

	/**
	 * Rebuilds the geometry from points.
	 */
	protected void updateShape() {
		startPoint = points.get(0);
		endPoint = points.get(points.size() - 1);
		anchorPoint = startPoint;
		createPath();
		computeBounds();
		createAnchorPoint();
	}

	/**
	 * Builds path, and rect where the shape has one, from points.
	 */
	protected abstract void createPath();

	/**
	 * Left, top, width and height (stored with the annotation) are the bounds of the path.
	 */
	protected void computeBounds() {
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		left = bounds.left;
		top = bounds.top;
		width = bounds.width();
		height = bounds.height();
	}

	/**
	 * The box the handles sit on, and that a handle drag changes.
	 */
	protected RectF anchorBox() {
		return rect;
	}

	/**
	 * Eight handles around the anchor box, clockwise from the top-left corner. A note keeps its
	 * size, so it gets none and a drag on it always moves it.
	 */
	protected void createAnchorPoint() {
		anchorPoints = new ArrayList<MXPoint>();
		if (this instanceof MXNote) {
			return;
		}
		RectF box = anchorBox();
		float cx = (box.left + box.right) / 2;
		float cy = (box.top + box.bottom) / 2;
		float[] xs = { box.left, cx, box.right, box.right, box.right, cx, box.left, box.left };
		float[] ys = { box.top, box.top, box.top, cy, box.bottom, box.bottom, box.bottom, cy };
		for (int i = 0; i < xs.length; i++) {
			addAnchorPoint(xs[i], ys[i]);
		}
	}

	protected void addAnchorPoint(float x, float y) {
		MXPoint point = new MXPoint(x, y);
		point.touchRadius = touchTolerance;
		anchorPoints.add(point);
	}

	/**
	 * The handle under the point, the nearest one when handles overlap on a small shape, or Invalid.
	 */
	public MXEnum.MXAnchorPointPosition touchOnAnchorPoint(float x, float y) {
		MXEnum.MXAnchorPointPosition position = MXEnum.MXAnchorPointPosition.Invalid;
		double nearest = Double.MAX_VALUE;
		for (int i = 0; i < anchorPoints.size(); i++) {
			MXPoint point = anchorPoints.get(i);
			double distance = Math.hypot(point.x - x, point.y - y);
			if (point.touchOn(x, y) && distance < nearest) {
				nearest = distance;
				position = MXEnum.MXAnchorPointPosition.fromInt(i);
			}
		}
		return position;
	}

	public boolean touchOnShape(float x, float y) {
		return rect.contains(x, y);
	}

	/**
	 * The hit test used to select a shape: on its outline.
	 */
	public abstract boolean touchOnShapeEdge(float x, float y);

	public void moveShape(float dx, float dy) {
		ArrayList<MXPoint> moved = new ArrayList<MXPoint>();
		for (MXPoint point : points) {
			moved.add(new MXPoint(point.x + dx, point.y + dy));
		}
		points = moved;
		updateShape();
	}

	/**
	 * Stretches the points from rect to rect with the dragged edges moved. A drag that would
	 * collapse or turn over the shape is ignored.
	 */
	public void resizeShape(MXEnum.MXAnchorPointPosition position, float dx, float dy) {
		RectF box = resizedBox(rect, position, dx, dy);
		if (box.width() < 1 || box.height() < 1) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.setRectToRect(rect, box, Matrix.ScaleToFit.FILL);
		ArrayList<MXPoint> resized = new ArrayList<MXPoint>();
		float[] xy = new float[2];
		for (MXPoint point : points) {
			xy[0] = point.x;
			xy[1] = point.y;
			matrix.mapPoints(xy);
			resized.add(new MXPoint(xy[0], xy[1]));
		}
		points = resized;
		updateShape();
	}

	/**
	 * A copy of box with the edges that the handle at position drags moved by dx, dy.
	 */
	protected static RectF resizedBox(RectF box, MXEnum.MXAnchorPointPosition position, float dx, float dy) {
		RectF r = new RectF(box);
		switch (position) {
		case One:
			r.left += dx;
			r.top += dy;
			break;
		case Two:
			r.top += dy;
			break;
		case Three:
			r.right += dx;
			r.top += dy;
			break;
		case Four:
			r.right += dx;
			break;
		case Five:
			r.right += dx;
			r.bottom += dy;
			break;
		case Six:
			r.bottom += dy;
			break;
		case Seven:
			r.left += dx;
			r.bottom += dy;
			break;
		case Eight:
			r.left += dx;
			break;
		default:
			break;
		}
		return r;
	}

	/**
	 * Strokes the path in color and size, scaled from bitmap to view pixels.
	 */
	public void drawShape(Canvas canvas, float scale) {
		paint.setColor(color);
		paint.setStrokeWidth(size * scale);
		canvas.drawPath(MXDrawUtils.transformPathWithScale(path, scale), paint);
		if (allowDrawAnchorPoints) {
			drawAnchorPoints(canvas, scale);
		}
	}

	/**
	 * The selection: a dashed box around rect when allowDrawDashLine is set, and the handles.
	 */
	protected void drawAnchorPoints(Canvas canvas, float scale) {
		Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		handlePaint.setStyle(Paint.Style.STROKE);
		handlePaint.setStrokeWidth(2);
		handlePaint.setColor(Color.WHITE);
		if (allowDrawDashLine) {
			handlePaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
			canvas.drawRect(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale, handlePaint);
			handlePaint.setPathEffect(null);
		}
		float radius = touchTolerance * scale / 2;
		for (MXPoint point : anchorPoints) {
			handlePaint.setStyle(Paint.Style.FILL);
			handlePaint.setColor(Color.WHITE);
			canvas.drawCircle(point.x * scale, point.y * scale, radius, handlePaint);
			handlePaint.setStyle(Paint.Style.STROKE);
			handlePaint.setColor(Color.DKGRAY);
			canvas.drawCircle(point.x * scale, point.y * scale, radius, handlePaint);
		}
	}

	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * The line width in bitmap pixels, or the font size in sp for text.
	 */
	public void setSize(float size) {
		this.size = size;
	}

	/**
	 * Drops cached drawing data; the next draw rebuilds it. The base caches nothing.
	 */
	public void cleanup() {
	}

	/**
	 * Whether (x, y) lies within the touch tolerance, widened by half the line, of the segment a-b.
	 */
	protected boolean touchOnSegment(MXPoint a, MXPoint b, float x, float y) {
		float dx = b.x - a.x;
		float dy = b.y - a.y;
		float lengthSquared = dx * dx + dy * dy;
		float t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / lengthSquared));
		return Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy)) <= touchTolerance + size / 2;
	}
}
