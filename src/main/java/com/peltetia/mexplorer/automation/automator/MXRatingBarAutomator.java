package com.peltetia.mexplorer.automation.automator;

import android.widget.RatingBar;

import com.peltetia.mexplorer.automation.MXAutomationManager;
import com.peltetia.mexplorer.util.MXLog;

/**
 * Automator for handling objects that extend RatingBar.
 *
 */
public class MXRatingBarAutomator extends MXViewAutomator implements RatingBar.OnRatingBarChangeListener
{
	/**
	 * Returned by getComponentClass for RatingBar views.
	 */
	static private Class<?> componentClass = RatingBar.class;
	
	static {
		MXLog.Log(MXLog.LogType.Automator, "Initializing RatingBarAutomator");
	}
	
	@Override
	public Class<?> getComponentClass()
	{
		return componentClass;
	}

	@Override
	public String getComponentType()
	{
		return "RatingBar";
	}

	/**
	 * Convenience method to get the view as a rating bar
	 * @return
	 */
	public RatingBar getRatingBar()
	{
		return (RatingBar)getComponent();
	}

	/**
	 * Returns the current rating of the rating bar as a string.
	 * @return String
	 */
	@Override
	public String getValue()
	{
		// Needs a component to be set; a rating of 3.5 gives "3.5".
		return String.valueOf(getRatingBar().getRating());
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
	{
		// This is triggered both manually and programatically, we can filter out component activity from user activity
		// with the fromUser parameter.
		if (! fromUser)
		{
			// Programmatic rating changes are not recorded.
			return;
		}
		// Sends no recording data, so the rating is not attached here.
		MXAutomationManager.record("select", ratingBar, null);
	}
}
