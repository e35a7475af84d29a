package com.peltetia.mexplorer.automation.automator;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.peltetia.mexplorer.automation.MXAutomationManager;
import com.peltetia.mexplorer.model.MXRecordingData;
import com.peltetia.mexplorer.util.MXLog;

/**
 * Automator for handling ListView objects.
 *
 */
public class MXListViewAutomator extends MXAdapterViewAutomator implements OnScrollListener
{	
	/**
	 * Returned by getComponentClass, while the reported type name is "Table".
	 */
	static private Class<?> componentClass = ListView.class;
	/**
	 * Starts idle, so a pan is recorded only once a drag or fling settles.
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
		MXLog.Log(MXLog.LogType.Automator, "Initializing ListViewAutomator");
	}
	
	@Override
	public Class<?> getComponentClass()
	{
		return componentClass;
	}

	@Override
	public String getComponentType()
	{
		return "Table";
	}

	private ListView getListView()
	{
		return (ListView)getComponent();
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
	        // Compare indexes: 0 then 8 gives "up", and 8 then 3 gives "down". An equal index
	        // leaves actionAdditionInfo unset.
	        if (_lastTop < _firstVisibleItem)
	        	// Scrolled up (then _lastTop < _firstVisibleItem)
	        	isPanUp = true;
	        else if (_lastTop > _firstVisibleItem)
	        	// Scroll down (then _lastTop > _firstVisibleItem)
	        	isPanDown = true;
	        // Becomes the baseline for the next pan's comparison.
	        _lastTop = _firstVisibleItem;
	        
	        MXRecordingData data = MXRecordingData.parseFromView(getListView());
			data.actionName = "pan";
			// The pan is tied to the list itself, not to a row value or name.
			data.viewValue = null;
			data.viewName = null;
			
			if (isPanDown)
				data.actionAdditionInfo = "down";
			else if (isPanUp)
				data.actionAdditionInfo = "up";
			
			// Call the only method that needs to parse action and view to leverage the manager
			MXAutomationManager.record("scroll", getListView(), data);
		}
		
		// Saved on every call, so repeated idle callbacks record nothing.
		_lastScrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		_firstVisibleItem = firstVisibleItem;
	}
}
