package com.peltetia.mexplorer.automation;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.automation.automator.MXAdapterViewAutomator;
import com.peltetia.mexplorer.automation.automator.MXButtonAutomator;
import com.peltetia.mexplorer.automation.automator.MXCompoundButtonAutomator;
import com.peltetia.mexplorer.automation.automator.MXGridViewAutomator;
import com.peltetia.mexplorer.automation.automator.MXImageViewAutomator;
import com.peltetia.mexplorer.automation.automator.MXListViewAutomator;
import com.peltetia.mexplorer.automation.automator.MXRatingBarAutomator;
import com.peltetia.mexplorer.automation.automator.MXTabAutomator;
import com.peltetia.mexplorer.automation.automator.MXTextViewAutomator;
import com.peltetia.mexplorer.automation.automator.MXViewAutomator;
import com.peltetia.mexplorer.automation.automator.MXViewPagerAutomator;
import com.peltetia.mexplorer.automation.automator.MXWebViewAutomator;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.MXRecordingData;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hooks the views of the host's screens to automators, and hands what the automators see to the
 * recorder. A hooked view keeps its automator in its tag R.id.mx_automator.
 */
public class MXAutomationManager
{
	/** View class → automator class, most specific first: a view takes the first class it is an instance of. */
	static LinkedHashMap<Class<?>, Class<? extends MXViewAutomator>> _automatorClasses;

	/**
	 * Builds the registry. Needs nothing else of the library, as it runs while the library starts.
	 */
	public static void init()
	{
		_automatorClasses = new LinkedHashMap<>();
		_automatorClasses.put(WebView.class, MXWebViewAutomator.class);
		_automatorClasses.put(RatingBar.class, MXRatingBarAutomator.class);
		_automatorClasses.put(CompoundButton.class, MXCompoundButtonAutomator.class);
		_automatorClasses.put(Button.class, MXButtonAutomator.class);
		_automatorClasses.put(TextView.class, MXTextViewAutomator.class);
		_automatorClasses.put(ImageView.class, MXImageViewAutomator.class);
		_automatorClasses.put(ListView.class, MXListViewAutomator.class);
		_automatorClasses.put(GridView.class, MXGridViewAutomator.class);
		// AbsListView, not AdapterView: a Spinner throws on setOnItemClickListener.
		_automatorClasses.put(AbsListView.class, MXAdapterViewAutomator.class);
		_automatorClasses.put(TabHost.class, MXTabAutomator.class);
		_automatorClasses.put(ViewPager.class, MXViewPagerAutomator.class);
		_automatorClasses.put(View.class, MXViewAutomator.class);
		MXLog.Log(MXLog.LogType.Automator, "Initial MXAutomationManager");
	}

	/**
	 * Hooks the views of a resumed host screen, and, through a global layout listener, the views it
	 * shows later. Views already hooked keep their automator.
	 */
	public static void hookActivity(Activity activity)
	{
		final View decorView = activity.getWindow().getDecorView();
		if (findAutomator(decorView) == null) {
			decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout()
				{
					hookViews(decorView);
				}
			});
		}
		hookViews(decorView);
	}

	static void hookViews(View view)
	{
		if (findAutomator(view) == null) {
			for (Map.Entry<Class<?>, Class<? extends MXViewAutomator>> entry : _automatorClasses.entrySet()) {
				if (entry.getKey().isInstance(view)) {
					try {
						MXViewAutomator automator = entry.getValue().newInstance();
						view.setTag(R.id.mx_automator, automator);
						automator.setComponent(view);
					} catch (Exception e) {
						MXLog.Log(MXLog.LogType.Exception, "Could not hook " + view + ": " + e);
					}
					break;
				}
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				hookViews(group.getChildAt(i));
		}
	}

	/**
	 * The automator of a hooked view, or null.
	 */
	public static MXViewAutomator findAutomator(View view)
	{
		return (MXViewAutomator) view.getTag(R.id.mx_automator);
	}

	/**
	 * Records an action of a view, unless the view's automator skips it or an ancestor's automator
	 * hides the view. Null data is a change of the view's value. The view is set, and, without
	 * points, those of the last gesture when it began on the view, else the view's centre.
	 */
	public static void record(String action, View view, MXRecordingData data)
	{
		MXViewAutomator automator = findAutomator(view);
		if (automator != null && automator.skipAction(action))
			return;
		for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
			MXViewAutomator owner = findAutomator((View) parent);
			if (owner != null && owner.hides(view))
				return;
		}
		if (data == null) {
			data = MXRecordingData.parseFromView(view);
			data.actionName = "change";
			data.viewValue = automator != null ? automator.getValue() : null;
		}
		data.setView(view);
		if (data.absolutePoints.isEmpty()) {
			Rect rect = MXUtils.getRectInScreen(view);
			ArrayList<MXPoint> points = MXTouchListener.getPoints();
			if (points != null && !points.isEmpty() && rect.contains((int) points.get(0).x, (int) points.get(0).y))
				data.absolutePoints.addAll(points);
			else
				data.absolutePoints.add(new MXPoint(rect.exactCenterX(), rect.exactCenterY()));
		}
		MXRecorderManager.sharedInstance().record(action, data);
	}
}
