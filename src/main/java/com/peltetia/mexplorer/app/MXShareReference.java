package com.peltetia.mexplorer.app;

/**
 * A single slot that hands one object from one screen to the next, or to the service: the project
 * list, or the session whose create request is in flight.
 */
public class MXShareReference {
	static MXShareReference _instance;

	private Object _sharedObject;

	public static synchronized MXShareReference sharedInstance() {
		if (_instance == null) {
			_instance = new MXShareReference();
		}
		return _instance;
	}

	/**
	 * Null when nothing is held.
	 */
	public Object getSharedObject() {
		return _sharedObject;
	}

	public void setSharedObject(Object sharedObject) {
		_sharedObject = sharedObject;
	}

	public void clear() {
		_sharedObject = null;
	}
}
