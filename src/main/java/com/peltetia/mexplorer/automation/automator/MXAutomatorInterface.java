package com.peltetia.mexplorer.automation.automator;

import android.view.View;

import com.peltetia.mexplorer.model.MXRecordingData;

/**
 * The interface required for all MXAutomator's to implement.
 *
 */
public interface MXAutomatorInterface 
{	
	/**
	 * The component class that this automator is associated with.
	 * @return
	 */
	Class<?> getComponentClass();
	/**
	 * A pretty component type for external use.
	 * @return
	 */
	String getComponentType();
	/**
	 * Fetches the component this automator is associated with.
	 * @return
	 */
	Object getComponent();
	/**
	 * Sets the component this automator is associated with.
	 * @param object
	 */
	void setComponent(Object object);
	/**
	 * Called by the automation manager when this component needs to be recorded.  If this component is hooked up via the hookComponent()
	 * method, this method is redundant for most calls except for bubbled actions.
	 * @param actionName
	 * @param data
	 */
	void record(String actionName, MXRecordingData data);
	/**
	 * Used to determine if the view passed to the method was intended to be hidden by a containing component
	 * If it was, that hidden view take responsibility for the aciton.
	 * @param view
	 * @return
	 */
	boolean hides(View view);
	/**
	 * Is this automator implements the same component as the passed in Strign
	 * @param type
	 * @return
	 */
	boolean forSubtypeOf(String type);
	/**
	 * If the view must actually be discovered via a different component type (such as a Dialog)
	 * @return
	 */
	String[] getAliases();
	/**
	 * Not every component will have a value, but this internal method can be used during recording to fetch the value for a variety of component types.
	 * @return the value as a string
	 */
	String getValue();
	/**
	 * Most components will need to get the default listeners installed during setComponent, but some may need to do installation outside the normal call, this method can be called
	 * to install those default listeners.
	 * @return
	 */
	boolean installDefaultListeners();
	/**
	 * Is this a HTML based automator.  Some containers (such as tables and lists) will need to know this information so they know which type of component they are containing
	 * @return
	 */
	boolean isHtmlAutomator();
}
