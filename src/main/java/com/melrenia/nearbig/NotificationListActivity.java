/*
 * Shows the app's active status bar notifications as a list of their ticker texts. onResume
 * reloads _notis from the NotificationManager and rebuilds the adapter from it, so list positions
 * line up with the array the click listener indexes. A tap cancels that notification by its tag
 * and id, sends its content intent if it has one, and closes the screen.
 */
package com.melrenia.nearbig;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the notifications this app has in the status bar (chat, board and group alerts posted by
 * AndroidTools). Tapping one opens it as its notification would, and removes it.
 */
public class NotificationListActivity extends Activity {

	/**
	 * Empty until onResume fills it; kept in the same order as the list rows.
	 */
	private StatusBarNotification[] _notis = new StatusBarNotification[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_list);

		ListView lv = (ListView) findViewById(R.id.lvNoti);
		lv.setEmptyView(findViewById(R.id.tvEmpty));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				StatusBarNotification sbn = _notis[position];
				PendingIntent pi = sbn.getNotification().contentIntent;
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(sbn.getTag(), sbn.getId());
				try {
					if (pi != null) pi.send();
				} catch (PendingIntent.CanceledException e) {
				}
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		_notis = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
		ArrayList<String> rows = new ArrayList<String>();
		for (StatusBarNotification sbn : _notis) {
			CharSequence ticker = sbn.getNotification().tickerText;
			// A notification without ticker text still gets an empty row, so positions keep
			// matching.
			rows.add(ticker != null ? ticker.toString() : "");
		}
		((ListView) findViewById(R.id.lvNoti)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
