/*
 * Forwards banner notifications to one registered listener and picks a banner by weights read from
 * the database. One shared instance holds the listener and the banner arrays. loadBannerInfo must
 * run before getTodayBanner, which returns null until weights exist. notify forwards only while
 * the screen is on and this app's package owns the top task, while cancle forwards whenever a
 * listener is set.
 */
package com.melrenia.nearbig.manager;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.os.PowerManager;

import com.melrenia.nearbig.data.BannerItem;
import com.melrenia.nearbig.db.MoimDBAdapter;

import java.util.List;
import java.util.Random;

/**
 *  권한 
 *  1.배너를 어디에서 디스플레이할지를 결정한다. 
 *  2.DB에서 얻어온 정보를 사용하기 편한형태로 가공한다 
 */

public class BannerManager extends BaseManager {
	
	public static final int BNT_FILETRANS_CH1 = 1;
	public static final int BNT_FILETRANS_CH2 = 2;
	public static final int BNT_BANNER = 8;
	
	private static final String LOG_TAG = "BM";
	
	/**
	 * Lazily creates the shared instance with the first context given; later calls return it and
	 * ignore their context argument.
	 */
	public static BannerManager getInstance(Context context){
		if(_instance == null) {
			_instance = new BannerManager(context);
		}
		return _instance; 
	}
	private static BannerManager _instance = null;
	
	public BannerManager(Context context) {
		this._context = context; 
	}
		
	public void setBannerListener(BannerNotifyListener bnl ) 
	{
		// Setting a different listener first cancels notification type 3 on the old one; setting
		// the same one again does nothing extra.
		if( _bnListener != null && _bnListener != bnl){// 있던것 없애는
			_bnListener.cancel(3);
		}
		
		_bnListener = bnl;
	}
	

	//Notify:배너 어디에 디스플레이할지등 결정 
	public void notify(int notiType,long owner, String notiInfo, int notiFileTransRate)
	{
		//화면이 켜져있는지, 가장 상단에 뭐가 있는지 확인한다
		if(_bnListener != null){//실행되고 있따는 의미의 콜백이 있는지 여부를본다.
			PowerManager pm = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
	    	boolean isScreenOn = pm.isScreenOn();
	    	
	    	// When the screen is off, or another package's task is on top, the notification is
	    	// dropped, not queued.
	    	if (isScreenOn){
	    		String topactivityname ="";
	    		ActivityManager am = (ActivityManager)_context.getSystemService(Context.ACTIVITY_SERVICE);
	    		List< ActivityManager.RunningTaskInfo > topActivity = am.getRunningTasks(1);
	    		if(!topActivity.isEmpty())
	    		{
		    		ComponentName componentInfo = topActivity.get(0).topActivity;
		    		topactivityname = componentInfo.getPackageName();
		    		if("com.melrenia.nearbig".equals(topactivityname)){
			    		_bnListener.notify(notiType,owner, notiInfo, notiFileTransRate);	
		    		}
	    		}
			}
		}
			
	}
	
	public void cancle(int notiType)
	{
		if(_bnListener != null)
			_bnListener.cancel(notiType);
	}
	

	/**
	 * Parallel arrays indexed by banner position, filled by loadBannerInfo; weight holds running
	 * totals that getTodayBanner samples against.
	 */
	int[] weight = null; 
	long[] endtime = null;
	long[] _banner_ids = null;
	public void loadBannerInfo()
	{
		// Builds cumulative weights from itemRt, e.g. rates 30, 50, 20 give 30, 80, 100. If the
		// first row's itemFlg is "1", only that banner is kept, with weight 100. No banner today
		// leaves none: the weights of an earlier load would name banners that are gone.
		weight = null;
		boolean bFirst = true;
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		Cursor c = dba.getTodayBannerInfo();
		int iid = c.getColumnIndex("_id");
		int iflg = c.getColumnIndex("itemFlg");
		int irt = c.getColumnIndex("itemRt");
		int ienddt = c.getColumnIndex("itemEndDt");
		int nsize = c.getCount();
		
		for(int i = 0;!c.isAfterLast();c.moveToNext(),i++)
		{
			long id = c.getLong(iid);
			String flg = c.getString(iflg);
			int rt = c.getInt(irt);
			long enddt = c.getLong(ienddt);
			
			if(bFirst){
				bFirst = false;
				if(flg.equals("1")) // 1건 
				{
					weight = new int[1];
					endtime = new long[1];
					_banner_ids = new long[1];
					weight[0] = 100;
					endtime[0] = enddt;
					_banner_ids[0] = id;
					break; // 1건일경우 빨리 끝낸다 
				}else{
					// Arrays are sized to the whole row count, so every row after the first fills
					// its own slot.
					weight = new int[nsize];
					endtime = new long[nsize];
					_banner_ids = new long[nsize];
				}
			}
			
			if( i > 0){
				weight[i] = weight[i-1]+rt;
			}else{
				weight[i] = rt;
			}
			
			endtime[i] = enddt;
			_banner_ids[i] = id;
		}
		c.close();
	}
	
	Random rand = new Random(System.currentTimeMillis() );
	public BannerItem getTodayBanner()
	{
		BannerItem binfo = null;
		
		if(weight == null)
			return binfo;
		
		int n = weight.length;
		int s = 0;
		
		// With one banner, index 0 is used with no random draw.
		if(n>1)
		{
		
			// Example with weights 30, 80, 100: t is 100, r falls in 0 to 99, and r = 45 picks
			// index 1, the first total above 45.
			int t = weight[n-1];
			// 누적 가중치 범위 안의 값으로 배너를 고른다
			int r  = Math.abs(rand.nextInt() % t); 
			for(int i = 0;i<n;i++)
			{
				if(weight[i] > r){
					s = i;
					break;
				}
			}
		}
			
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		// The chosen id is used to fetch title, link and both photo IDs; the cursor is read where
		// getBanner leaves it.
		Cursor c = dba.getBanner(_banner_ids[s]);
		String title = c.getString(c.getColumnIndex("itemTitle"));
		String link = c.getString(c.getColumnIndex("itemLink")); 
		long photoid_w = c.getLong(c.getColumnIndex("photoID"));
		long photoid_h = c.getLong(c.getColumnIndex("photoIDH"));
		c.close();
		
		binfo = new BannerItem(_banner_ids[s],title,link,photoid_w,photoid_h);
		return binfo;
	}
	
	/**
	 * Receives the notifications and cancel requests this manager forwards.
	 */
	public interface BannerNotifyListener{
		void notify(int notiType,long owner, String notiInfo, int notiFileTransRate);
		void cancel(int notiType);
	}
	private BannerNotifyListener  _bnListener = null;
}
