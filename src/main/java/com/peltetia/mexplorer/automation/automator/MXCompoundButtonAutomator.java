package com.peltetia.mexplorer.automation.automator;

import android.widget.CompoundButton;

import com.peltetia.mexplorer.automation.MXAutomationManager;
import com.peltetia.mexplorer.model.MXRecordingData;
import com.peltetia.mexplorer.util.MXLog;

/**
 * Automator for handling objects that extend CompoundButton such as check boxes.
 *
 */
public class MXCompoundButtonAutomator extends MXViewAutomator implements CompoundButton.OnCheckedChangeListener
{
	static {
		MXLog.Log(MXLog.LogType.Automator, "Initializing CompoundButtonAutomator");
	}
	
	@Override
	public void record(String actionName, MXRecordingData data)
	{
		// Prevent skipped actions on this view, since the check state is recorded through onCheckedChanged.
		if (! this.skipAction(actionName))
			super.record(actionName, data);
	}

	/**
	 * Taps are dropped because each toggle is already recorded through onCheckedChanged, so
	 * keeping both would log one change twice.
	 */
	@Override
	public boolean skipAction(String actionName)
	{
		// Skip tap actions; the resulting check change is recorded separately.
		if (actionName.equals("MotionTap"))
			return true;
		return false;
	}

	/**
	 * Convenience method would cast get the view as a compound button
	 * @return
	 */
	public CompoundButton getCompoundButton()
	{
		return (CompoundButton)getComponent();
	}
	
	/**
	 * Fires on programmatic changes too, as this listener has no user flag.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{		
		MXRecordingData data = MXRecordingData.parseFromView(buttonView);
		data.actionName = "check";
		// Records "on" or "off" with "true" or "false" as the value.
		data.actionAdditionInfo = isChecked ? "on" : "off";
		data.viewValue = String.valueOf(isChecked);
		
		// Hook the component's on checked into the recorder.
		MXAutomationManager.record("check", buttonView, data);
	}

	/**
	 * Returns the checked state of the compound button as a string.
	 * @return String
	 */
	@Override
	public String getValue()
	{
		// Needs a component to be set first.
		return String.valueOf(getCompoundButton().isChecked());
	}
}
