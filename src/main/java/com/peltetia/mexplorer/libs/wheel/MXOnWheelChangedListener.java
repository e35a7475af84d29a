package com.peltetia.mexplorer.libs.wheel;

/**
 * Told when the wheel's current item changes.
 */
public interface MXOnWheelChangedListener {
	/**
	 * oldValue and newValue are item indexes.
	 */
	void onChanged(MXWheelView wheel, int oldValue, int newValue);
}
