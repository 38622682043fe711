package com.melrenia.nearbig.wifitag;

import android.content.Context;
import android.database.Cursor;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.db.MoimDBAdapter;

public class WifiBookmarkUtil {
	/**
	 * Looks up the WIFI history entry for the given BSSID, preferring the current user's own entry.
	 * Returns a new item built from the SSID/BSSID if none is stored.
	 * 
	 * @param context
	 * @param wifiSsid
	 * @param wifiBSsid
	 * @param curWifiBSsid
	 * @return
	 */
	public static  WifiTagBookmarkItem getWifiTagBookmarkItem4WifiBSsid(Context context, String wifiSsid, String wifiBSsid, String curWifiBSsid) {
		
		WifiTagBookmarkItem tempData = null;

		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("select A.").append("_id")
		.append(",A.").append("sKey")
		.append(",A.").append("name")
		.append(",A.").append("wifiSSID")
		.append(",A.").append("wifiBSSID")
		.append(",A.").append("hasGPS")
		.append(",A.").append("latitude")
		.append(",A.").append("longitude")
		.append(",A.").append("locName")
		.append(",A.").append("regTime")
		.append(",A.").append("wifiPw") 
		.append(",A.").append("memo")
		.append(",A.").append("isBookmark")
		.append(",A.").append("isShare")
		.append(",A.").append("iconType")
		.append(",A.").append("attatInfos")
		.append(",A.").append("wifiPwShareType") 
		.append(",A.").append("ownerUopk")
		.append(",A.").append("bookmarkTime")
		.append(",A.").append("shareTime")
		.append(",A.").append("wifiKey")
		.append(" from ( ")
		.append(" select A.*,case ownerUopk when ")
		.append(NMConfiguration.getInstance(context).getUOPK()).append(" then 0 else 1 end as ord1 ")
		.append(" from ").append("WIFIHistory").append(" A ")
		.append(" where ").append("A.").append("wifiBSSID").append(" = ? ")
		.append(" and ( ")
		.append("   A.").append("regTime").append(" > 0 ")  // 접속이력 와이파이
		.append("   or ").append("A.").append("isBookmark").append(" = 0 ") // or 북마크 (접속이력은 없지만 )
		.append(" ) ")
		.append(" order by ord1 desc ")
		.append(" ) A ")
		.append(" group by A.").append("wifiBSSID")
		.append(" order by A.").append("isBookmark").append(" asc ")
		.append(" , A.").append("bookmarkTime").append(" desc ")
		.append(" , A.").append("regTime").append(" desc ");
		// The cursor indexes 0 to 20 must follow the column order in the select above.
		Cursor mDBCursor = MoimDBAdapter.getInstance(context).queryAnyTable(sbQuery.toString(), new String[] { wifiBSsid});
		if (mDBCursor != null) {
			mDBCursor.moveToFirst();

			// The filter fixes a single BSSID and groups by it, so only the first row is read.
			if (!mDBCursor.isAfterLast()) {
				tempData = new WifiTagBookmarkItem(
					mDBCursor.getLong(0),  // _id			
					mDBCursor.getLong(1),  // sKey
					mDBCursor.getString(2),// name
					mDBCursor.getString(3), // wifiSsid
					mDBCursor.getString(4), // wifiBssid
					mDBCursor.getInt(5),// hasGps
					mDBCursor.getDouble(6), // latitude
					mDBCursor.getDouble(7), // longitude
					mDBCursor.getString(8), // locname 
					mDBCursor.getLong(9), // regtime				
					mDBCursor.getString(10) , // wifipw
					mDBCursor.getString(11) , // memo
					mDBCursor.getInt(12) , // isbookmark
					mDBCursor.getInt(13) ,  // isshare
					mDBCursor.getInt(14), // icontype
					mDBCursor.getString(15), // attatInfos
					mDBCursor.getInt(16) , // wifipwsharetype
					mDBCursor.getLong(17), // onwerUopk 
					mDBCursor.getLong(18), // bookmarkTime
					mDBCursor.getLong(19),  // shareTime
					mDBCursor.getLong(20)  // wifikey
			);
		
				// A null curWifiBSsid makes this false. A freshly built item keeps the default
				// flag.
				tempData.setIsCurrentWifi(tempData.getWifiBSSID().equals(curWifiBSsid));
				mDBCursor.moveToNext();
			}

			mDBCursor.close();
		}

		if (tempData == null) {
			// nothing stored yet: build a fresh item
			tempData = new WifiTagBookmarkItem();
			tempData.setWifiSSID(wifiSsid);
			tempData.setName(wifiSsid); 
			tempData.setWifiBSSID(wifiBSsid);
			// The filter treats isBookmark = 0 as a bookmark, so a new item starts with 1.
			tempData.setIsBookmark(1);
		}
	 
		return     tempData;
	}
	 
}
