package com.example.mxhost;

import android.app.Application;

import com.peltetia.mexplorer.manager.MXApplicationManager;

/**
 * The example host's Application: it starts the library, as every host app does.
 */
public class HostApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		MXApplicationManager.initWithApplication(this);
	}
}
