/*
 * Each test starts a stub server on a port the system picks and points MXConfigs at it before any
 * host starts. Afterwards the stub is stopped and the library's static state is put back by
 * reflection. Live objects are used before their holders are cleared: the recorder's capture timer
 * is stopped and the active session cleaned up, and only then are the static fields emptied.
 * Subclasses call startHost to launch HostActivity, then drive the main looper with idle, or with
 * waitFor while replies arrive from network threads.
 */
package com.peltetia.mexplorer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.mxhost.HostActivity;
import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.automation.MXTouchListener;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import mxstub.MXStubServer;

/**
 * Base of the tests that run the library inside the example host against the stub server, started
 * in-process on a free port. The library keeps static singletons: they are reset after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MXHostTest {

	/**
	 * Names are relative to com.peltetia.mexplorer; each must name an existing class, or
	 * Class.forName throws ClassNotFoundException and the reset stops part way.
	 */
	static final String[] SINGLETONS = {"manager.MXApplicationManager", "manager.MXConfigs",
			"manager.MXDataManager", "manager.MXSystemInfoManager", "automation.MXRecorderManager",
			"automation.MXAutomationManager", "app.MXShareReference", "app.MXBaseActivity",
			"network.MXNetworkCommunicator", "hotspot.MXHotspot", "database.MXBaseDataSource"};

	protected MXStubServer stub;
	protected ActivityController<HostActivity> hostController;

	@Before
	public void startStub() throws Exception {
		// Port 0 lets the system choose a free port; baseUrl carries the one chosen.
		stub = MXStubServer.start(0);
		MXConfigs.sharedInstance().setqTestHost(stub.baseUrl());
	}

	@After
	public void resetLibrary() throws Exception {
		stub.stop();
		// Timers left running would tick into the next test.
		MXRecorderManager recorder = (MXRecorderManager) staticField("automation.MXRecorderManager", "_instance");
		// A null instance means no test code created the recorder, so there is no timer to stop;
		// stopCaptureTimer is not public, hence the reflective call.
		if (recorder != null) {
			Method stopCaptureTimer = MXRecorderManager.class.getDeclaredMethod("stopCaptureTimer");
			stopCaptureTimer.setAccessible(true);
			stopCaptureTimer.invoke(recorder);
		}
		MXDataManager data = (MXDataManager) staticField("manager.MXDataManager", "_instance");
		// The session is cleaned up while MXDataManager's instance can still reach it, before the
		// loop below clears that field.
		if (data != null && data.getActiveSession() != null) {
			data.getActiveSession().cleanup();
		}
		// The last gesture's time and spread would be taken for the next test's first one.
		for (Field field : MXTouchListener.class.getDeclaredFields()) {
			// Each static primitive field gets 0L if it is a long and 0f otherwise, so these
			// fields must be non-final longs or floats for Field.set to accept the value.
			if (Modifier.isStatic(field.getModifiers()) && field.getType().isPrimitive()) {
				field.setAccessible(true);
				field.set(null, field.getType() == long.class ? (Object) 0L : (Object) 0f);
			}
		}
		for (String name : SINGLETONS) {
			for (Field field : Class.forName("com.peltetia.mexplorer." + name).getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Static non-final object fields are set to null and static booleans to false.
				// Other primitives keep their values, and enum fields are skipped, since null is
				// no valid state for them.
				if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()
						&& !field.getType().isEnum()) {
					field.setAccessible(true);
					field.set(null, null);
				} else if (field.getType() == boolean.class && Modifier.isStatic(modifiers)) {
					field.setAccessible(true);
					field.set(null, false);
				}
			}
		}
		// status is an enum field, which the loop skips, so it is set back to New by hand.
		com.peltetia.mexplorer.hotspot.MXHotspot.status = com.peltetia.mexplorer.hotspot.MXHotspot.MXHotspotStatus.New;
	}

	static Object staticField(String className, String name) throws Exception {
		// getDeclaredField sees only fields declared on that class, not inherited ones.
		Field field = Class.forName("com.peltetia.mexplorer." + className).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	protected HostActivity startHost() {
		// setup takes the activity through create, start and resume and makes it visible; the idle
		// that follows runs the work it posted.
		hostController = Robolectric.buildActivity(HostActivity.class).setup();
		idle();
		return hostController.get();
	}

	protected static void idle() {
		// Runs the tasks queued on the main looper up to now; work that network threads post later
		// needs another call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, while network threads answer. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Polls for up to 15 seconds, idling the looper before each check and sleeping 20 ms
		// between them so the network threads can answer. An interrupt is recorded again and the
		// loop goes on.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// fail throws AssertionError, so the test stops here with the name of what it waited for.
		fail("timed out waiting for " + what);
	}
}
