package com.example.mxhost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.peltetia.mexplorer.app.MXFlashActivity;
import com.peltetia.mexplorer.hotspot.MXSpotView;
import com.peltetia.mexplorer.manager.MXConfigs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import mxstub.MXStubServer;

/**
 * Runs the example host under Robolectric against the stub server: the library starts, MXService
 * binds, the hotspot shows over HostActivity and a tap on it shows its buttons. The log goes to
 * System.out; the host screen with the hotspot window goes to target/example-host.png. Then the
 * splash MXFlashActivity, which nothing in the library starts, is launched directly: it fades and
 * finishes.
 *     mvn -q test -Dtest=ExampleRun
 */
@RunWith(ExampleRun.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

	/**
	 * The host's Application binds MXService before the test starts, and Robolectric binds a real
	 * service, and logs to System.out (ShadowLog.stream) from the start, only with these properties.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
			System.setProperty("robolectric.bindRealServices", "true");
			System.setProperty("robolectric.logging", "stdout");
		}
	}

	@Test
	public void run() throws Exception {
		MXStubServer server = MXStubServer.start(0);
		try {
			System.out.println("Stub server at " + server.baseUrl());
			MXConfigs.sharedInstance().setqTestHost(server.baseUrl());
			HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();

			List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
			View spotView = find(windows.get(windows.size() - 1), MXSpotView.class);
			assertTrue("hotspot window", spotView != null);
			spotView.performClick();
			shadowOf(Looper.getMainLooper()).idle();

			// The activity's decor view first, then the other windows (the hotspot) where they are.
			View decorView = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			for (View window : windows) {
				int[] location = new int[2];
				window.getLocationOnScreen(location);
				canvas.save();
				canvas.translate(location[0], location[1]);
				window.draw(canvas);
				canvas.restore();
			}
			File file = new File("target/example-host.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Wrote " + file.getAbsolutePath());

			MXFlashActivity flash = Robolectric.buildActivity(MXFlashActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue("splash finished", flash.isFinishing());
			System.out.println("MXFlashActivity faded and finished");
		} finally {
			server.stop();
		}
	}

	static View find(View view, Class<?> viewClass) {
		if (viewClass.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), viewClass);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
