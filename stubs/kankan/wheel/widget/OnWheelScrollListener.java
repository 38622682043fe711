/*
 * Small working replacement, written for this app, of the kankan wheel widget library (not served
 * by any registry): told when the user starts and stops turning a wheel.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
