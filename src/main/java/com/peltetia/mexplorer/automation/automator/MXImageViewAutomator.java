/*
 * Ties ImageView components to an automator that reports the type "Image" and inherits all
 * recording behaviour from MXViewAutomator.
 */
package com.peltetia.mexplorer.automation.automator;

import android.widget.ImageView;

import com.peltetia.mexplorer.util.MXLog;

/**
 * Automator for handling images.
 *
 */
public class MXImageViewAutomator extends MXViewAutomator
{
	static private Class<?> componentClass = ImageView.class;

	static {
		MXLog.Log(MXLog.LogType.Automator, "Initializing ImageViewAutomator");
	}
	
	@Override
	public String getComponentType()
	{
		// Type name exposed externally, distinct from the Android class name.
		return "Image";
	}

	@Override
	public Class<?> getComponentClass()
	{
		return componentClass;
	}
}
