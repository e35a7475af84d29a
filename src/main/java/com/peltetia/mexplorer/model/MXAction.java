/*
 * Builds an annotation from one recorded gesture: parseAction checks the recording's action name
 * and extra info, picks an annotation type, copies the recorded points into the inherited point
 * fields, and writes a readable description from the view's name, type and value. An unknown
 * action name, an unknown direction or missing required info makes it return null rather than a
 * partial action. It also writes back into the recording it is given, filling a missing pan
 * direction and turning the text "null" in viewValue into a real null.
 */
package com.peltetia.mexplorer.model;

import android.text.TextUtils;

import com.peltetia.mexplorer.util.MXEnum;

import java.util.ArrayList;

public class MXAction extends MXAnnotation {

    /**
     * The recording this action was built from, stored as given, so later edits to that object
     * show here too; only its point list is copied.
     */
    public MXRecordingData recordingData;

    /**
     * Tap is only a default, and parseAction replaces it for every action name it accepts.
     */
    public MXAction() {
        super();
        type = MXEnum.MXAnnotationType.Tap;
    }

    public static MXAction parseAction(MXRecordingData data) {
        // An empty point list is rejected up front because the pan branch and setPoints both read
        // the first and last point.
        if (data == null || data.absolutePoints == null || data.absolutePoints.size() == 0) return null;
        MXAction action = new MXAction();
        action.recordingData = data;
        if (data.actionName.equals("tap") || data.actionName.equals("MotionTap")) {
            action.type = MXEnum.MXAnnotationType.Tap;
        } else if (data.actionName.equals("drag") || data.actionName.equals("MotionPan")
                || data.actionName.equals("pan")
                || data.actionName.equals("move")
                || data.actionName.equals("scroll")) {
            if (TextUtils.isEmpty(data.actionAdditionInfo)) {
                // Without a given direction it is worked out from the first and last point; for
                // example (100,400) to (110,150) moves 10 across and 250 up, which gives "up" and
                // so PanUp.
                data.actionAdditionInfo = MXPoint.getActionDirectionFrom2Point(data.absolutePoints.get(0), data.absolutePoints.get(data.absolutePoints.size() - 1));
            }
            if (data.actionAdditionInfo.equals("up")) {
                action.type = MXEnum.MXAnnotationType.PanUp;
            } else if (data.actionAdditionInfo.equals("left")) {
                action.type = MXEnum.MXAnnotationType.PanLeft;
            } else if (data.actionAdditionInfo.equals("down")) {
                action.type = MXEnum.MXAnnotationType.PanDown;
            } else if (data.actionAdditionInfo.equals("right")) {
                action.type = MXEnum.MXAnnotationType.PanRight;
            } else {
                return null;
            }
        } else if (data.actionName.equals("MotionPinch") || data.actionName.equals("pinch")) {
            // One finger's points cannot tell in from out, so a pinch needs its direction given.
            if (TextUtils.isEmpty(data.actionAdditionInfo)) return null;
            if (data.actionAdditionInfo.equals("in")) {
                action.type = MXEnum.MXAnnotationType.PinchIn;
            } else if (data.actionAdditionInfo.equals("out")) {
                action.type = MXEnum.MXAnnotationType.PinchOut;
            } else {
                return null;
            }
        } else if (data.actionName.equals("longPress")) {
            action.type = MXEnum.MXAnnotationType.LongPress;
        } else if (data.actionName.equals("check")) {
            if (TextUtils.isEmpty(data.actionAdditionInfo)) return null;
            if (data.actionAdditionInfo.equals("on")) {
                action.type = MXEnum.MXAnnotationType.CheckOn;
            } else if (data.actionAdditionInfo.equals("off")) {
                action.type = MXEnum.MXAnnotationType.CheckOff;
            } else {
                return null;
            }
        } else if (data.actionName.equals("enterText")) {
            action.type = MXEnum.MXAnnotationType.InputText;
        } else if (data.actionName.equals("change")) {
            action.type = MXEnum.MXAnnotationType.ChangeValue;
        } else {
            return null;
        }
        action.setPoints(data.absolutePoints);
        StringBuilder des = new StringBuilder();
        des.append(action.type.name());
        // The literal text "null" counts as no value, so it never shows up as " to null" or
        // similar in a description.
        if (!TextUtils.isEmpty(data.viewValue) && data.viewValue.equals("null")) data.viewValue = null;
        if (action.type == MXEnum.MXAnnotationType.CheckOff || action.type == MXEnum.MXAnnotationType.CheckOn) {
            des.append(TextUtils.isEmpty(data.viewName) ? "" : " " + data.viewName);
            des.append(TextUtils.isEmpty(data.viewType) ? "" : " " + data.viewType);
        } else if (action.type == MXEnum.MXAnnotationType.ChangeValue) {
            des.append(TextUtils.isEmpty(data.viewName) ? "" : " " + data.viewName);
            des.append(TextUtils.isEmpty(data.viewType) ? "" : " " + data.viewType);
            // A change of "Volume" "Input" to "5" reads "ChangeValue Volume Input to 5".
            des.append(TextUtils.isEmpty(data.viewValue) ? "" : " to " + data.viewValue);
        } else if (action.type == MXEnum.MXAnnotationType.InputText) {
            // Typed text comes before the view type, as in "InputText hello on Input".
            des.append(TextUtils.isEmpty(data.viewValue) ? "" : " " + data.viewValue);
            des.append(TextUtils.isEmpty(data.viewType) ? "" : " on " + data.viewType);
        } else if (action.type == MXEnum.MXAnnotationType.Select) {
            des.append(TextUtils.isEmpty(data.viewName) ? "" : " " + data.viewName);
            des.append(TextUtils.isEmpty(data.viewType) ? "" : " " + data.viewType);
            des.append(TextUtils.isEmpty(data.viewValue) ? "" : " at " + data.viewValue);
        } else {
            // Tap, the four pans, the two pinches and LongPress land here; a tap on a "Login"
            // "Button" gives "Tap on Login Button", and with no name or type just "Tap on".
            des.append(" on");
            des.append(TextUtils.isEmpty(data.viewName) ? "" : " " + data.viewName);
            des.append(TextUtils.isEmpty(data.viewType) ? "" : " " + data.viewType);
        }
        action.description = des.toString();
        return action;
    }

    public ArrayList<MXPoint> getPointers() {
        return points;
    }

    public void setPoints(ArrayList<MXPoint> pointers) {
        // The list is cloned so later additions or removals on the recording's list do not change
        // this action; the MXPoint objects themselves are still shared.
        this.points = (ArrayList<MXPoint>) pointers.clone();
        if (pointers != null && pointers.size() > 0) {
            // With a single point, start, end and anchor are all the same object.
            startPoint = points.get(0);
            endPoint = points.get(pointers.size() - 1);
            anchorPoint = startPoint;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The points are printed as a JSON array of x and y objects, so any touchRadius is not
        // shown.
        sb.append("-----MXAction : ").append(id).append("\n");
        sb.append("-----Description : ").append(description).append("\n");
        sb.append("-----Point : ").append(MXPoint.toString(points));
        return sb.toString();
    }
}
