package com.peltetia.mexplorer.libs.wheel;

/**
 * Told when a finger starts and stops scrolling the wheel.
 */
public interface MXOnWheelScrollListener {
	void onScrollingStarted(MXWheelView wheel);

	void onScrollingFinished(MXWheelView wheel);
}
