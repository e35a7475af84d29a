/*
 * Represents a blurred rectangular region. The blurred pixels are not painted by drawShape: an
 * MXBlurManager crops them from the shape's rect into the public blurBitmap field. Each move or
 * resize recycles the old crop and requests a new one. setPoints discards the crop, and
 * setBlurManager crops only when none is held, so a manager must be attached before any move or
 * resize.
 */
package com.peltetia.mexplorer.model.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.peltetia.mexplorer.editor.managers.MXBlurManager;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.util.MXDrawUtils;
import com.peltetia.mexplorer.util.MXEnum;

import java.util.ArrayList;

public class MXBlur extends MXRectangle {

    private MXBlurManager _blurManager;
    public Bitmap blurBitmap;

    public MXBlur(ArrayList<MXPoint> points) {
        super(points);
        type = MXEnum.MXAnnotationType.Blackout;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        setPoints(points);
    }

    @Override
    public void setPoints(ArrayList<MXPoint> points) {
        super.setPoints(points);
        // Dropping the crop here lets the next setBlurManager call produce a fresh one for the new
        // rect.
        blurBitmap = null;
    }

    @Override
    public void drawShape(Canvas canvas, float scale) {
        // Only the anchor handles are drawn; the blurred image lives in blurBitmap.
        if (allowDrawAnchorPoints) {
            drawAnchorPoints(canvas, scale);
        }
    }

    @Override
    public boolean touchOnShapeEdge(float x, float y) {
        return touchOnShape(x, y);
    }

    @Override
    public void resizeShape(MXEnum.MXAnchorPointPosition position, float dx, float dy) {
        super.resizeShape(position, dx, dy);
        cropBlurBitmap();
    }

    @Override
    public void moveShape(float dx, float dy) {
        super.moveShape(dx, dy);
        cropBlurBitmap();
    }

    public MXBlurManager getBlurManager() {
        return _blurManager;
    }

    public void setBlurManager(MXBlurManager blurManager) {
        _blurManager = blurManager;
        if (blurBitmap == null) {
            cropBlurBitmap();
        }
    }

    private void cropBlurBitmap() {
        if (blurBitmap != null) {
            MXDrawUtils.recycleBitmap(blurBitmap);
        }
        // Opacity is turned into a whole percentage by truncation, e.g. 0.357 becomes 35;
        // _blurManager must already be set, or this dereference fails.
        blurBitmap = _blurManager.cropBlurBitmapWithRect((int) (opacity * 100), rect);
    }

}
