package com.peltetia.mexplorer.automation.automator;

import android.widget.Button;

import com.peltetia.mexplorer.util.MXLog;

/**
 * Automator for handling buttons.
 *
 */
public class MXButtonAutomator extends MXTextViewAutomator
{
	/**
	 * Returned by getComponentClass; static, so every instance reports Button.
	 */
	static private Class<?> componentClass = Button.class;
	
	static
	{
		MXLog.Log(MXLog.LogType.Automator, "Initializing ButtonAutomator");
	}
	
	@Override
	public String getValue()
	{
		// Return the text value of the button itself.
		if (getButton() != null)
		{
			return getButton().getText().toString();
		}
		// With no component set, fall back to the inherited text view value.
		return super.getValue();
	}

	@Override
	public String getComponentType()
	{
		return "Button";
	}

	@Override
	public Class<?> getComponentClass()
	{
		return componentClass;
	}
	
	/**
	 * A convenience method for accessing the view/button on this automator.
	 * @return
	 */
	public Button getButton()
	{
		return (Button)getComponent();
	}
}
