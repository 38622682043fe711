/*
 * Handles DownloadManager broadcasts. On completion it copies the byte count, the shifted status
 * and, on success, the local URI into the SHistory row whose sgseq equals the download ID. It then
 * tells MoimService and BannerManager. Notification clicks are received but ignored.
 */
package com.melrenia.nearbig.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.BannerManager;

public class DownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// When the extra is missing the ID is -1; the table update below happens only if the
			// query returns a row, but the cleanup after it always runs.
			long receivedID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			
			DownloadManager mgr = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(receivedID);
			Cursor cur = mgr.query(query);
			if (cur.moveToFirst()) {
			   int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
			   int offset = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			   
			   ContentValues initialValues = new ContentValues();
			   initialValues.put("offset", offset);
			   // stored status is the DownloadManager status shifted by 20
			   initialValues.put("status", status + 20);
			   if (status == DownloadManager.STATUS_SUCCESSFUL) {
				  initialValues.put("savedPath", cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
			   } else {
				   Log.e("DownloadReceiver", "Error:receivedID:" + receivedID + " status:" + status + " Reson:" + cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON)));
			   }
			   // The numeric ID is written straight into the where text as sgseq's value, so no
			   // selection arguments are bound.
			   MoimDBAdapter.getInstance(context).updateAnyTable("SHistory", "sgseq"+"="+receivedID, null, initialValues);
			}
			cur.close();

			// This step is skipped when MoimService.getInstance() returns null.
			if (MoimService.getInstance() != null) {
				MoimService.getInstance().removeDownloadCheck(receivedID);
			}

			BannerManager.getInstance(context).cancle(1);
		} else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
			
		}
	}

}
