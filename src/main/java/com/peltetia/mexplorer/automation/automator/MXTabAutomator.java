/*
 * Records tab switches on an Android TabHost as "tap" actions. installDefaultListeners registers
 * this object as the host's tab-change listener through chainListenerFor, so each switch reaches
 * onTabChanged, which builds recording data from the selected tab's title view. The current tab
 * tag serves as the value, and the tab widget's child count answers the "size" property.
 */
package com.peltetia.mexplorer.automation.automator;

import android.view.View;
import android.view.ViewParent;
import android.widget.TabHost;

import com.peltetia.mexplorer.automation.MXAutomationManager;
import com.peltetia.mexplorer.model.MXRecordingData;
import com.peltetia.mexplorer.util.MXLog;

public class MXTabAutomator extends MXViewAutomator implements TabHost.OnTabChangeListener {
    private static Class<?> componentClass = android.widget.TabHost.class;

    static {
        MXLog.Log(MXLog.LogType.Automator, "Initializing TabAutomator");
    }

    @Override
    public boolean installDefaultListeners() {
        chainListenerFor(TabHost.OnTabChangeListener.class, "setOnTabChangedListener");
        return true;
    }
    
    @Override
    public String getComponentType() {
        return "TabBar";
    }

    @Override
    public Class<?> getComponentClass() {
        return componentClass;
    }

    public TabHost getTabHost() {
        return (TabHost) getComponent();
    }

    /**
     * A view counts as hidden when any ancestor's class name contains "TabWidget", so tab
     * indicators are not treated as separate components; otherwise the base rule decides.
     */
    public boolean hides(View aView) {
        ViewParent parent = aView.getParent();
        while (parent != null) {
            if (parent.getClass().getName().contains("TabWidget")) {
                return true;
            }
            parent = parent.getParent();
        }
        return super.hides(aView);
    }

    public String getValue() {
        return getTabHost().getCurrentTabTag();
    }

    protected String getProperty(String property) {
        // For a widget with three tab indicators this returns "3"; every other property is handled
        // by the base class.
        if (property.equals("size")) {
            return String.valueOf(getTabHost().getTabWidget().getChildCount());
        } else
            return super.getProperty(property);
    }

    public void onTabChanged(String tabId) {
        int tabPos = getTabHost().getCurrentTab();
        // The selected index is used to pick the indicator child, then its standard title view is
        // looked up inside it.
        View v = getTabHost().getTabWidget().getChildAt(tabPos).findViewById(android.R.id.title);

        MXRecordingData data = null;

        // With no title view, an empty data object is used, so the tap is still recorded.
        if (v != null)
            data = MXRecordingData.parseFromView(v);
        else
            data = new MXRecordingData();

        // These fields are set after parsing so they override whatever the title view supplied.
        data.actionName = "tap";
        data.viewType = "Tab";

        MXAutomationManager.record("tap", getTabHost(), data);
    }
}
