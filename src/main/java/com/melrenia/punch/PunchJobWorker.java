package com.melrenia.punch;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.FileListViewActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.mydir.MyDirViewActivity;
import com.melrenia.util.AndroidTools;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;

/**
 * 일반적일 작업을 처리하는 Worker의 추상 클래스. 
 */
abstract public class PunchJobWorker implements FileTransNotifyListener, PunchWorker  {
	/**
	 * Worker가 작업을 시작하고 종료하지 않았으면 true. 종료하였다면 false.
	 */
	abstract public boolean isAlive();

	/**
	 * Worker가 시작되었으면 true.
	 */
	abstract public boolean isStarted();

	/**
	 * 어플리케이션 컨텍스트. 
	 */
	protected Context _context;
	
	/**
	 * 상대방
	 */
	protected PHMember _punchedMember = null;
	
	/**
	 * Ids whose completion was already handled. setDownloadDone skips any id in this list, so each
	 * file id is scanned and notified once for the life of this worker.
	 */
	protected ArrayList<Long> _downloadDonefileidList = new ArrayList<Long>(); 

	public PunchJobWorker(Context context) {
		_context = context;
	}

	/**
	 * 연결된 피어 정보를 리턴함.
	 * @return PHMember 속성을 리턴함.
	 */
	public PHMember getPunchMember() {
		return _punchedMember;
	}

	/**
	 * Worker를 종료함. 
	 * @param finstatus 종료 상태 값
	 */
	@Override
	abstract public void shutdown(int finstatus);

	@Override
	abstract public int getPWPriority();

	@Override
	abstract public boolean isWorking();

	protected Notification _noti = null; 
	
	/**
	 * Runs its body only the first time a file id is reported. The media scan broadcast makes the
	 * saved file visible to media apps, and the notification opens the own-directory screen.
	 */
	public void setDownloadDone(long fileid,String  filePath){
		  if(!_downloadDonefileidList.contains(fileid)){
			 _downloadDonefileidList.add(fileid);
			 
		     File downFile = new File(filePath);
		     //미디어 스캐너가 호출되게 한다.
		     Uri uri = Uri.fromFile(downFile);
	         Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	         i.setData(uri); 
	         _context.sendBroadcast(i);
	         
		     int notiID = AndroidTools.getSharedFileID(fileid);
		     Intent it = new Intent(_context,MyDirViewActivity.class);
		     // SINGLE_TOP reuses the directory screen when it is already on top instead of
		     // stacking another copy.
		     it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
		     String notiTitle =_context.getString(R.string.msg_common_sharedfile_download_done);
		     String notiMsg = downFile.getName() + " [" + AndroidTools.getFileSizeDisplayed(downFile.length())+"]";
		     AndroidTools.showNotify(_context,notiID,"P",String.valueOf(fileid),it, notiTitle, notiMsg,true); 
		  }
	}
	  

	  
	/**
	 * 앱 실행 중 파일전송 행위를 노티케이션합니다.
	 * @param notiID
	 * @param tickerText
	 * @param title
	 * @param when
	 * @param isUp 업로드이면 true
	 * @param nm 노티메니저
	 * 
	 * @return 노티페케이션
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Notification showFileTransNoti(int notiID,CharSequence tickerText,CharSequence title,long when,boolean isUp,NotificationManager nm){
		
		int notiIconRid = R.drawable.icon;
		
		//안드로이드 5.0 이상에서는 트렌스퍼런트 아이콘으로 적용합니다
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){		
			notiIconRid = R.drawable.icon_transperent; 		
		}	
		
		Notification noti = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			Notification.Builder builder = new Notification.Builder(_context);
			builder.setSmallIcon(notiIconRid) //status bar에 아이콘(필수)
			        .setTicker(tickerText) 
			        .setWhen(when);
			noti = builder.getNotification();
		} else {
			noti = new Notification(notiIconRid, tickerText, when); //마지막 값은 표시되는 시간
		}		
		
		Intent notiIntent;
		
		//파일 전송 목록 화면을 연다.
        notiIntent = new Intent(_context, FileListViewActivity.class); //app이 실행됨..
        notiIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        
        // List screen mode: 3 for uploads, 2 for downloads.
        notiIntent.putExtra("flvMode", isUp ? 3 : 2);
        notiIntent.putExtra("ownerUopk",NMConfiguration.getInstance(_context).getUOPK());
    	notiIntent.putExtra("ownerName",NMConfiguration.getInstance(_context).getUserName());
		
		// The notification id is the request code, so each notification keeps its own PendingIntent
		// and its own extras.
		PendingIntent contentIntent = PendingIntent.getActivity(_context, notiID, notiIntent,
				PendingIntent.FLAG_UPDATE_CURRENT); //기존 PendingIntent가 있으면 extra를 갱신한다.
		noti.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
		
		RemoteViews contentView = new RemoteViews(_context.getPackageName(), R.layout.notification_transfile); //whole notification layout
		contentView.setImageViewResource(R.id.status_icon, R.drawable.icon);
	    contentView.setTextViewText(R.id.status_text, title); 
	    // Determinate bar with maximum 100, starting empty.
	    contentView.setProgressBar(R.id.status_progress, 100,0, false);

		noti.contentView = contentView;
		noti.contentIntent = contentIntent;
			
		nm.notify(notiID, noti);
		
		return noti;
	}
		
	/**
	 * 베이스 Worker의 프로토콜 처리 함수. 읽기 요청 패킷이면 파일 아이디로 처리를 넘긴다.
	 * 
	 * @param pm 				상대방
	 * @param from 				notify message와 메시지 구분
	 * @param itftp				수신한 패킷
	 * @return pm이 null이면 false, 그 외에는 처리 결과.
	 */
	@Override
	public boolean ezProcessNotify(PHMember pm, char from, TFTPPacket itftp, long internalLen) {
		
		// A null peer is rejected before any state changes. Any peer passed in gets its cmdTime
		// refreshed, even for packet types not handled here.
		if(pm == null) return false;
		
		pm.cmdTime = System.currentTimeMillis();

		// Read requests go to the file id overload. Any other packet type is accepted and reports
		// true.
		if (itftp instanceof TFTPReadRequestPacket) {
			TFTPReadRequestPacket itftprr = (TFTPReadRequestPacket)itftp;

			return ezProcessNotify(pm, from,itftprr.getFileId(),internalLen);
		}
		
		return true;
	}		
}
