/*
 * Shared data for an annotation drawn over a screen: position and box, styling, ordering, text,
 * type and the screen it belongs to. Fields are public and set directly, as MXAction does.
 */
package com.peltetia.mexplorer.model;

import com.peltetia.mexplorer.util.MXEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * An annotation data model
 */
public class MXAnnotation {
    public String id;
    public MXPoint startPoint;
    public MXPoint endPoint;
    public ArrayList<MXPoint> points;
    public MXPoint anchorPoint;
    public float size;
    public int color;
    public float opacity;
    public float top;
    public float left;
    public float width;
    public float height;
    public int orderNumber;
    public String content;
    public MXEnum.MXAnnotationType type;
    public String description;
    public String name;
    public String screenId;
    public int zIndex;
    public Date createDate;

    /**
     * Each new annotation gets a random UUID, an empty point list and the current time.
     */
    public MXAnnotation() {
        id = UUID.randomUUID().toString();
        points = new ArrayList<>();
        createDate = Calendar.getInstance().getTime();
    }
}
