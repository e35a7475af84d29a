package com.peltetia.mexplorer.automation.automator;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.peltetia.mexplorer.automation.MXAutomationManager;
import com.peltetia.mexplorer.model.MXRecordingData;
import com.peltetia.mexplorer.util.MXLog;

/**
 * Automator for adapter views, and the base of the list and grid automators: an item click is
 * recorded as a tap on the item; the scroll listener of a subclass records pans.
 */
public class MXAdapterViewAutomator extends MXViewAutomator implements AdapterView.OnItemClickListener
{
	static private Class<?> componentClass = AdapterView.class;

	static {
		MXLog.Log(MXLog.LogType.Automator, "Initializing AdapterViewAutomator");
	}

	@Override
	public Class<?> getComponentClass()
	{
		return componentClass;
	}

	@Override
	public String getComponentType()
	{
		return "List";
	}

	@Override
	public boolean installDefaultListeners()
	{
		super.installDefaultListeners();
		chainListenerFor(AdapterView.OnItemClickListener.class, "setOnItemClickListener");
		if (this instanceof AbsListView.OnScrollListener)
			chainListenerFor(AbsListView.OnScrollListener.class, "setOnScrollListener");
		return true;
	}

	/**
	 * Taps and pans on the view itself are recorded as item clicks and scrolls.
	 */
	@Override
	public boolean skipAction(String actionName)
	{
		return actionName.equals("MotionTap") || actionName.equals("MotionPan");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		MXRecordingData data = MXRecordingData.parseFromView(view);
		MXAutomationManager.record("tap", view, data);
	}
}
