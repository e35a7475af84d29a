/*
 * Records swipes on a support ViewPager as "pan" actions. Taps are skipped, and only the
 * "MotionPan" origin is recorded. The swipe direction is taken from the first and last points that
 * MXTouchListener collected. The page-change callbacks only update a scroll flag.
 */
package com.peltetia.mexplorer.automation.automator;

import android.support.v4.view.ViewPager;

import com.peltetia.mexplorer.automation.MXTouchListener;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.MXRecordingData;
import com.peltetia.mexplorer.util.MXLog;

import java.util.ArrayList;

public class MXViewPagerAutomator extends MXViewAutomator implements ViewPager.OnPageChangeListener {
    
    private static Class<?> componentClass = android.support.v4.view.ViewPager.class;

    /**
     * Set while onPageScrolled reports movement and cleared when it reports a zero offset.
     */
    boolean _isScroll = false; 


    /**
     * Nothing is recorded for other origins, or when the touch point list is null or empty.
     */
    public void record(String origin, MXRecordingData recordingData) {
        if (skipAction(origin))
            return;
        
        if(origin.equals("MotionPan"))
        {
            ArrayList<MXPoint> points = MXTouchListener.getPoints();
            if(points != null && points.size() > 0)
            {
                MXPoint first = points.get(0);
                MXPoint last = points.get(points.size() - 1);
                
                String direction = MXPoint.getActionDirectionFrom2Point(first, last);
                
                // Missing data is parsed from the pager itself, so the recording still identifies
                // the component.
                if(recordingData == null)
                    recordingData = MXRecordingData.parseFromView(getViewPager());
                
                recordingData.actionName = "pan";
                recordingData.actionAdditionInfo = direction;
                
                // The base record receives "pan" as its origin rather than "MotionPan".
                super.record("pan", recordingData);
            }            
        }
    }

    @Override
    public boolean skipAction(String actionName) {
        // The comparison ignores case, so "Tap" and "TAP" are skipped too.
        if (actionName.equalsIgnoreCase("tap") )
            return true;

        return false;
    }
    
    @Override
    public Class<?> getComponentClass() {
        return componentClass;
    }   
    
    
    @Override
    public String getComponentType() {
        return "Table";
    }

    private ViewPager getViewPager() {
        return (ViewPager) getComponent();
    }


    public void onPageScrollStateChanged(int state) {

    }


    /**
     * An offset of 0.4 leaves the flag true. An offset of 0 sets it true and then clears it within
     * the same call.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (_isScroll == false)
            _isScroll = true;

        // a zero offset means the page has settled
        if (positionOffset == 0 && _isScroll == true)
            _isScroll = false;

    }


    public void onPageSelected(int position) {

    }  
        

    static {
        MXLog.Log(MXLog.LogType.Automator, "Initializing ViewPagerAutomator");
    }
}
