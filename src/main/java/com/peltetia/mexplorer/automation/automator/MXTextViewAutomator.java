package com.peltetia.mexplorer.automation.automator;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.peltetia.mexplorer.automation.MXAutomationManager;
import com.peltetia.mexplorer.model.MXRecordingData;
import com.peltetia.mexplorer.util.MXLog;

/**
 * Automator for text views. On an editable one it records each text change by the user as
 * "enterText"; the recorder merges a run of them on one field into one action.
 */
public class MXTextViewAutomator extends MXViewAutomator implements TextWatcher
{
	static private Class<?> componentClass = TextView.class;

	static {
		MXLog.Log(MXLog.LogType.Automator, "Initializing TextViewAutomator");
	}

	@Override
	public Class<?> getComponentClass()
	{
		return componentClass;
	}

	@Override
	public String getComponentType()
	{
		return "Text";
	}

	public TextView getTextView()
	{
		return (TextView) getComponent();
	}

	@Override
	public boolean installDefaultListeners()
	{
		super.installDefaultListeners();
		if (getTextView().onCheckIsTextEditor())
			getTextView().addTextChangedListener(this);
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Text set by the app (setText) is not the user's entry.
		if (isInSetText())
			return;
		MXRecordingData data = MXRecordingData.parseFromView(getTextView());
		data.actionName = "enterText";
		data.viewValue = s.toString();
		MXAutomationManager.record("enterText", getTextView(), data);
	}

	/**
	 * True while TextView.setText runs on this thread. Typing and the input method edit the text
	 * without it.
	 */
	private static boolean isInSetText()
	{
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			if (element.getMethodName().equals("setText") && element.getClassName().equals(TextView.class.getName()))
				return true;
		}
		return false;
	}
}
