/*
 * Represents a note marker pinned to a single point. A square rect and path around that point
 * serve for bounds and hit tests. The icon is a bitmap rendered offscreen from a
 * MXNoteCircleButton styled by the note type that content identifies. That bitmap is held softly,
 * so the system may reclaim it and drawShape then rebuilds it. Resizing is ignored, and the path
 * is rebuilt directly in setPoints and moveShape rather than through createPath.
 */
package com.peltetia.mexplorer.model.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;

import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXNoteType;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXUtils;
import com.peltetia.mexplorer.view.MXNoteCircleButton;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class MXNote extends MXShape {

    SoftReference<Bitmap> _bitmap;

    public MXNote(ArrayList<MXPoint> points) {
        setPoints(points);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    @Override
    public void setPoints(ArrayList<MXPoint> points) {
        this.points = new ArrayList<>(points);
        // Only the first point is used; start, end and anchor all share that one object.
        anchorPoint = points.get(0);
        startPoint = endPoint = anchorPoint;

        int h = MXUtils.convertDpToPixel(MXApplicationManager.sharedInstance().getApplicationContext(), 40);
        // The hit square is 40dp wide, halved with integer division, e.g. h = 105 gives a
        // half-size of 52.
        rect = new RectF(startPoint.x - h / 2, startPoint.y - h / 2, startPoint.x + h / 2, startPoint.y + h / 2);

        path = new Path();
        path.addRect(rect, Path.Direction.CCW);

        computeBounds();
        createAnchorPoint();
    }

    @Override
    protected void createPath() {
        // do nothing
    }

    @Override
    public boolean touchOnShapeEdge(float x, float y) {
        return super.touchOnShape(x, y);
    }

    @Override
    public void resizeShape(MXEnum.MXAnchorPointPosition position, float dx, float dy) {

    }

    @Override
    public void moveShape(float dx, float dy) {
        // A new MXPoint is created instead of shifting the shared one, so the three fields move
        // together.
        anchorPoint = startPoint = endPoint = new MXPoint(startPoint.x + dx, startPoint.y + dy);

        // Here the square's half-size comes from width rather than the 40dp h used in setPoints.
        rect = new RectF(startPoint.x - width / 2.0F, startPoint.y - width / 2.0F, startPoint.x + width / 2.0F, startPoint.y + width / 2.0F);
        // The points list is kept to exactly the one anchor.
        points.clear();
        points.add(anchorPoint);

        path = new Path();
        path.addRect(rect, Path.Direction.CCW);

        computeBounds();
        createAnchorPoint();
    }

    @Override
    public void drawShape(Canvas canvas, float scale) {
        // Covers both a first draw and a reference cleared by the garbage collector.
        if (_bitmap == null || _bitmap.get() == null) {
            this.updateNoteDrawable();
        }
        Bitmap bitmap = _bitmap.get();
        if (bitmap != null) {
            MXPoint drawPoint = startPoint.convertToDrawPoint(scale);
            // Centers the icon on the point, e.g. a 150px bitmap at (300,200) is drawn from
            // (225,125).
            canvas.drawBitmap(bitmap, drawPoint.x - bitmap.getWidth() / 2, drawPoint.y - bitmap.getHeight() / 2, paint);
        }
        if (allowDrawAnchorPoints) {
            drawAnchorPoints(canvas, scale);
        }
    }

    private void updateNoteDrawable() {
        // The lookup result is used without a null check, so content must name a known note type.
        MXNoteType noteType = MXDataManager.sharedInstance().noteTypeById(content);
        MXNoteCircleButton view = new MXNoteCircleButton(MXApplicationManager.sharedInstance().getApplicationContext());
        view.setButtonColor(noteType.noteColor);
        if (!TextUtils.isEmpty(noteType.noteName)) {
            // The button shows the name's first character uppercased, e.g. "budget" gives "B".
            String first = String.copyValueOf(noteType.noteName.toCharArray(), 0, 1).toUpperCase();
            view.setButtonText(first);
        } else {
            view.setText("");
        }
        view.setBackgroundResource(0);
        int s = MXUtils.convertDpToPixel(MXApplicationManager.sharedInstance().getApplicationContext(), 50);
        // The view is measured and laid out at s pixels (50dp) so it draws into a bitmap of the
        // same size.
        view.measure(s, s);
        view.layout(0, 0, s, s);
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        view.draw(c);
        _bitmap = new SoftReference<>(b);
    }

    @Override
    public void cleanup() {
        // Releasing the reference makes any later draw render the icon again.
        _bitmap = null;
        super.cleanup();
    }

}
