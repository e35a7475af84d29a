package com.peltetia.mexplorer.editor.view;

import android.graphics.Path;

import com.peltetia.mexplorer.editor.managers.MXBlurManager;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.shape.MXShape;
import com.peltetia.mexplorer.model.shape.MXText;
import com.peltetia.mexplorer.util.MXEnum;

import java.util.ArrayList;

/**
 * What the editor's views draw and where they send touches. Shapes, paths and points are in the
 * pixels of the doubled screenshot; getGlobalScaleFactor maps them to the editor view's pixels.
 * Each touch call passes the raw point (in the zoom container) and the point in the editor view's
 * unzoomed pixels, which may lie outside the screenshot.
 */
public interface MXDrawSourceInterface {

	float getGlobalScaleFactor();

	/** The stroke being drawn, or null. */
	Path getDrawingPath();

	ArrayList<MXPoint> getDrawingPoints();

	ArrayList<MXAnnotation> getBlurs();

	ArrayList<MXAnnotation> getShapes();

	ArrayList<MXAnnotation> getActions();

	int currentShapeIndex();

	MXShape selectedShape();

	void onDrawSourceDrawBegin(MXPoint gestureMotionPoint, MXPoint drawPoint);

	void onDrawSourceDrawing(MXPoint gestureMotionPoint, MXPoint drawPoint);

	void onDrawSourceDrawEnd(MXPoint gestureMotionPoint, MXPoint drawPoint);

	void onDrawSourceSingleTapUp(MXPoint gestureMotionPoint, MXPoint drawPoint);

	void onDrawSourceLongPressed(MXPoint gestureMotionPoint, MXPoint drawPoint);

	void onDrawSourceEndEditText(MXText newText, MXPoint drawPoint);

	MXBlurManager getBlurManager();

	MXEnum.MXAnnotationType currentDrawType();
}
