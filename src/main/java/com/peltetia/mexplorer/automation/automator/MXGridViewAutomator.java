package com.peltetia.mexplorer.automation.automator;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.GridView;

import com.peltetia.mexplorer.automation.MXAutomationManager;
import com.peltetia.mexplorer.model.MXRecordingData;
import com.peltetia.mexplorer.util.MXLog;

/**
 * Automator for handling GridView objects.
 *
 */
public class MXGridViewAutomator extends MXAdapterViewAutomator implements OnScrollListener
{	
	static private String componentType = "Grid";
	static private Class<?> componentClass = GridView.class;
	/**
	 * Starts idle, so the first pan is recorded only after a drag or fling settles.
	 */
	private int _lastScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * First visible index at the previous recorded pan; starts at 0.
     */
    private int _lastTop;
    /**
     * Refreshed by every onScroll call and read only when scrolling settles.
     */
    private int _firstVisibleItem;

	static {
		MXLog.Log(MXLog.LogType.Automator, "Initializing GridViewAutomator");
	}
	
	@Override
	public Class<?> getComponentClass()
	{
		return componentClass;
	}

	@Override
	public String getComponentType()
	{
		return componentType;
	}

	private GridView getGridView()
	{
		return (GridView)getComponent();
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Automatically record the pan if we capture what automation events take place as whole, this is different than 
		// just recording the last action of pan, but instead is storing the view the pan took place on.  This is not done 
		// on the fly as many scrolling events can take place and this would cause the recording to be massive.
		
		// Make sure we have moved into a predominantly idle state (finished scrolling).
		if ((_lastScrollState == OnScrollListener.SCROLL_STATE_FLING || 
			_lastScrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) && 
			scrollState == OnScrollListener.SCROLL_STATE_IDLE)
		{
	        // This is automatically running, do what we can to track the scroll...
			boolean isPanUp = false;
			boolean isPanDown = false;
	        // Direction comes from the index change: 0 then 12 gives "up", and 12 then 4 gives
	        // "down". An equal index leaves actionAdditionInfo unset.
	        if (_lastTop < _firstVisibleItem)
	        	// Scrolled UP
	        	isPanUp = true;
	        else if (_lastTop > _firstVisibleItem)
	        	// Scrolled DOWN
	        	isPanDown = true;
	        // Becomes the baseline for the next pan's comparison.
	        _lastTop = _firstVisibleItem;
	        
	        MXRecordingData data = MXRecordingData.parseFromView(getGridView());
			data.actionName = "pan";
			// The pan is stored against the grid itself, not against a value or name.
			data.viewValue = null;
			data.viewName = null;
			
			if (isPanDown)
				data.actionAdditionInfo = "down";
			else if (isPanUp)
				data.actionAdditionInfo = "up";
			
			// Call the only method that needs to parse action and view to leverage the manager
			MXAutomationManager.record("scroll", getGridView(), data);
		}
		
		// Saved on every call, so only a change from touch or fling to idle records a pan.
		_lastScrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		_firstVisibleItem = firstVisibleItem;
	}
}
