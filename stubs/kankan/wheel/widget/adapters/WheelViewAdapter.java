/*
 * Small working replacement, written for this app, of the kankan wheel widget library (not served
 * by any registry): the items a WheelView shows, as text.
 */
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {
	int getItemsCount();

	CharSequence getItemText(int index);
}
