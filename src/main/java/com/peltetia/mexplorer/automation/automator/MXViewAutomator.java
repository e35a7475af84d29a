package com.peltetia.mexplorer.automation.automator;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RatingBar;

import com.peltetia.mexplorer.automation.MXAutomationManager;
import com.peltetia.mexplorer.automation.MXTouchListener;
import com.peltetia.mexplorer.model.MXRecordingData;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Automator for any view, and the base of the others: it watches the view's touches and, for the
 * listener interfaces a subclass implements, hooks the subclass in beside the host's listener.
 */
public class MXViewAutomator implements MXAutomatorInterface
{
	private Object _component;

	static {
		MXLog.Log(MXLog.LogType.Automator, "Initializing ViewAutomator");
	}

	@Override
	public Class<?> getComponentClass()
	{
		return View.class;
	}

	@Override
	public String getComponentType()
	{
		return "View";
	}

	@Override
	public Object getComponent()
	{
		return _component;
	}

	/**
	 * Keeps the view and installs the default listeners on it.
	 */
	@Override
	public void setComponent(Object object)
	{
		_component = object;
		installDefaultListeners();
	}

	/**
	 * Hands the recording to the manager, which fills the view and points and checks skipAction.
	 */
	@Override
	public void record(String actionName, MXRecordingData data)
	{
		MXAutomationManager.record(actionName, (View) getComponent(), data);
	}

	/**
	 * True for actions of this view that another listener records, or that mean nothing here.
	 */
	public boolean skipAction(String actionName)
	{
		return false;
	}

	@Override
	public boolean hides(View view)
	{
		return false;
	}

	@Override
	public boolean forSubtypeOf(String type)
	{
		return getComponentType().equals(type);
	}

	@Override
	public String[] getAliases()
	{
		return new String[0];
	}

	/**
	 * The text the view shows, or its content description.
	 */
	@Override
	public String getValue()
	{
		return getComponent() != null ? MXUtils.getStringFromView((View) getComponent()) : null;
	}

	/**
	 * A named property of the component: "value" is getValue(), anything else null.
	 */
	protected String getProperty(String property)
	{
		return property.equals("value") ? getValue() : null;
	}

	/**
	 * The touch listener, and the check, rating and page listeners when this automator is one.
	 */
	@Override
	public boolean installDefaultListeners()
	{
		chainListener(View.OnTouchListener.class, "setOnTouchListener", new MXTouchListener());
		if (this instanceof CompoundButton.OnCheckedChangeListener)
			chainListenerFor(CompoundButton.OnCheckedChangeListener.class, "setOnCheckedChangeListener");
		if (this instanceof RatingBar.OnRatingBarChangeListener)
			chainListenerFor(RatingBar.OnRatingBarChangeListener.class, "setOnRatingBarChangeListener");
		if (this instanceof ViewPager.OnPageChangeListener)
			((ViewPager) getComponent()).addOnPageChangeListener((ViewPager.OnPageChangeListener) this);
		return true;
	}

	@Override
	public boolean isHtmlAutomator()
	{
		return false;
	}

	/**
	 * Installs this automator as the component's listener of iface through the named setter, chained
	 * with the listener the component had.
	 * @return the installed listener, or null when it could not be installed
	 */
	protected Object chainListenerFor(Class<?> iface, String setter)
	{
		return chainListener(iface, setter, this);
	}

	/**
	 * Installs through the setter a proxy of iface that calls target, then the component's previous
	 * listener, whose result counts. Nothing is installed when the previous listener can not be read,
	 * so the host's listener is never lost.
	 */
	private Object chainListener(Class<?> iface, String setter, final Object target)
	{
		Object component = getComponent();
		try {
			final Object previous = currentListener(component, iface, "m" + setter.substring(3));
			Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { iface },
					new InvocationHandler() {
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
						{
							if (method.getDeclaringClass() == Object.class)
								return method.invoke(target, args);
							Object result = method.getReturnType() == boolean.class ? Boolean.FALSE : null;
							try {
								result = method.invoke(target, args);
							} catch (Exception e) {
								// A recording fault must not break the host.
								MXLog.Log(MXLog.LogType.Exception, "Automator " + method.getName() + ": " + e.getCause());
							}
							if (previous != null) {
								try {
									result = method.invoke(previous, args);
								} catch (InvocationTargetException e) {
									throw e.getCause();
								}
							}
							return result;
						}
					});
			component.getClass().getMethod(setter, iface).invoke(component, proxy);
			return proxy;
		} catch (Exception e) {
			MXLog.Log(MXLog.LogType.Exception, "Could not chain " + iface.getSimpleName() + " on " + component + ": " + e);
			return null;
		}
	}

	/**
	 * The listener of type iface that owner holds: its field of that type (the one called name if
	 * there are several), else, for a view, the field in its ListenerInfo; null when it has none.
	 */
	static Object currentListener(Object owner, Class<?> iface, String name) throws Exception
	{
		Field found = null;
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.getType() == iface && (found == null || field.getName().equals(name)))
					found = field;
			}
		}
		if (found == null && owner instanceof View) {
			Field info = View.class.getDeclaredField("mListenerInfo");
			info.setAccessible(true);
			return info.get(owner) != null ? currentListener(info.get(owner), iface, name) : null;
		}
		if (found == null)
			return null;
		found.setAccessible(true);
		return found.get(owner);
	}
}
