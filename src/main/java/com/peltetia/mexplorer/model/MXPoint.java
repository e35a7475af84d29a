/*
 * A screen point with an optional touch radius, used for hit tests, for scaling between recorded
 * and drawn coordinates, and for JSON round trips as objects with "x" and "y". Only x and y are
 * serialized, so a point read back by parse or parseArray has a touchRadius of 0.
 * getActionDirectionFrom2Point turns a start and end point into one of four direction words that
 * MXAction and MXRecordingData use for pans.
 */
package com.peltetia.mexplorer.model;

import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXPoint {

    public float x;
    public float y;
    public float touchRadius;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public MXPoint(float x, float y) {
        this.x = x;
        this.y = y;
        touchRadius = 0;
    }

    /**
     * The hit test uses a square of side twice the radius, not a circle, and a radius of 0 or less
     * never hits. With the point at (10,10) and radius 5, (14,14) hits but (15,10) does not, since
     * RectF.contains leaves out the right and bottom edges.
     */
    public boolean touchOn(float x, float y) {
        if (touchRadius > 0) {
            RectF rect = new RectF(this.x - touchRadius, this.y - touchRadius, this.x + touchRadius, this.y + touchRadius);
            return rect.contains(x, y);
        }
        return false;
    }

    /**
     * Multiplies by the scale to get drawing coordinates, and convertToOriginalPoint divides to
     * undo it, so a factor of 0 there gives infinite values. The new point's touchRadius is 0.
     */
    public MXPoint convertToDrawPoint(float screenScaleFactor) {
        return new MXPoint(x * screenScaleFactor, y * screenScaleFactor);
    }

    public MXPoint convertToOriginalPoint(float screenScaleFactor) {
        return new MXPoint(x / screenScaleFactor, y / screenScaleFactor);
    }

    public JSONObject JSONObject() {
        JSONObject obj = new JSONObject();
        // JSONObject.put rejects NaN and infinite numbers, so such a coordinate is logged and the
        // object comes back holding only the keys put before the failure.
        try {
            obj.put("x", x);
            obj.put("y", y);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static JSONArray toJSONArray(ArrayList<MXPoint> points) {
        JSONArray array = new JSONArray();
        for (MXPoint point : points) {
            array.put(point.JSONObject());
        }
        return array;
    }

    public MXPoint copyPoint() {
        return new MXPoint(this.x, this.y);
    }

    /**
     * Serialize an MXPoint to JSON String
     */
    public static String toString(MXPoint point) {
        return point.JSONObject().toString();
    }

    public static String toString(ArrayList<MXPoint> points) {
        return toJSONArray(points).toString();
    }

    public static MXPoint parse(String pointString) {
        try {
            JSONObject jsObj = new JSONObject(pointString);
            return new MXPoint((float) jsObj.getDouble("x"), (float) jsObj.getDouble("y"));
        } catch (JSONException e) {
            Log.e("Parse MXPoint", e.getMessage());
        }
        return null;
    }

    /**
     * Parse JSON String into Array of MXPoint
     *
     * @param pointsString JSON String
     */
    public static ArrayList<MXPoint> parseArray(String pointsString) {
        ArrayList<MXPoint> points = new ArrayList<>();
        try {
            JSONArray jsAry = new JSONArray(pointsString);
            int len = jsAry.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsObj = jsAry.getJSONObject(i);
                MXPoint point = new MXPoint((float) jsObj.getDouble("x"), (float) jsObj.getDouble("y"));
                points.add(point);
            }
        } catch (JSONException e) {
            Log.e("Parse Array MXPoint", e.getMessage());
        }
        return points;
    }

    public static String getActionDirectionFrom2Point(MXPoint p1, MXPoint p2) {
        // The larger movement picks the axis and a tie counts as vertical; screen y grows
        // downward, so a smaller end y means "up", and two equal points also give "up".
        if (Math.abs(p1.x - p2.x) > Math.abs(p1.y - p2.y)) {//drag right or left
            if (p1.x < p2.x)
                return "right";
            else
                return "left";
        } else {
            if (p1.y < p2.y)
                return "down";
            else
                return "up";
        }
    }
}
