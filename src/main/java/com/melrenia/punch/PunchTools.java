package com.melrenia.punch;

import android.content.Context;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.SHistoryItem;
import com.melrenia.nearbig.db.MoimDBAdapter.SHistoryColumns;
import com.melrenia.util.AndroidTools;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * 피어간 홀펀칭을 처리하는 메소드를 정의한 클래스
 *
 */
public class PunchTools {
	/**
	 * 다운로드받은 파일이 완료되었는지 체크하고, 완료일 경우 최종 파일로 이동하고
	 * 수신 항목의 상태와 저장 경로를 갱신한다. 
	 * 
	 * @param context_	어플리케이션 컨텍스트.
	 * @param downFile	파일 다운로드가 진행되는 임시 파일.
	 * @param recvItem	파일 다운로드 정보 객체. 
	 */
	public static void checkDownloadingFileNSave(Context context_, File downFile, SHistoryItem recvItem) {		
		// A file whose length equals the expected size is marked 7. An item already at 7 is moved
		// whatever its length.
		if (recvItem.shstatus != SHistoryColumns.STATUS_DNDONE &&
				downFile.length() == recvItem.fileSize) {
			recvItem.shstatus = SHistoryColumns.STATUS_DNDONE;
		}

		if (recvItem.shstatus == SHistoryColumns.STATUS_DNDONE) {//다운로드 완료된 파일이면..
			//최종 파일 명으로 변경
			File mfile = new File(
					AndroidTools.getSavedFileNameNotExists(
							NMConfiguration.getInstance(context_).getNearFileSFDirPath(),
							recvItem.fileName));
			
			// The target name is one not yet present in the shared folder, so no existing file is
			// overwritten. If the rename fails the status becomes 5 and savedPath is left as it
			// was.
			if(downFile.renameTo(mfile)){
				recvItem.savedPath = mfile.getAbsolutePath();
			} else {
				recvItem.shstatus = SHistoryColumns.STATUS_DNFAIL; 
			}
		}
	}


	public static Socket checkTCPServer(PHMember pm, InetAddress svraddr, int port, int timeout) {
		Socket cs = null;
		if(svraddr == null || port <= 0) {
			// With no server address, tries the peer's two addresses in turn, 800 ms each, for
			// ceil(timeout / 1500) rounds. Example: timeout 4000 gives 2 plus 1 for the remainder,
			// so 3 rounds. Timeout 0 gives none and returns null. pm.addrs needs at least two
			// entries.
			int repeat = timeout / 1500;
			repeat += ((timeout %1500 > 0) ? 1 : 0);
			int chktimeout = 800;
			for (int k=0; k<repeat; k++) {
				try {
					cs = new Socket();
					SocketAddress sockaddr = new InetSocketAddress(pm.addrs[0], pm.lpfpPort);
					cs.connect(sockaddr, chktimeout);
				}	catch (Exception e) {
					e.printStackTrace();
				}            	

				if (cs != null && cs.isConnected()) {
					break;
				}

				try {
					cs = new Socket();
					SocketAddress sockaddr = new InetSocketAddress(pm.addrs[1], pm.lpfpPort);
					cs.connect(sockaddr, chktimeout);
				}	catch (Exception e) {
					e.printStackTrace();
				}            	

				if (cs != null && cs.isConnected()) {
					break;
				}
			}

		} else {
			try {
				cs = new Socket();
				SocketAddress sockaddr = new InetSocketAddress(svraddr, port);
				cs.connect(sockaddr, timeout);
			}	catch (Exception e) {
			}            	
		}

		if (cs != null && cs.isConnected()) {
			return cs;
		} else {
			return null;
		}
	}

	/**
	 * 두 Udpk에 기반하여 홀펀칭 우선 순위를 정의한다. 
	 * @param punchedChar 'M'이면 릴레이, '*'이면 상대방 Udpk를 기준으로 비교함.
	 * @param punchedCharFirst
	 * @param oppUdpk
	 * @param myUdpk
	 * 
	 * @return PRIORITY_TCP_1 - 1, PRIORITY_TCP_2 - 3, PRIORITY_TCP_RELAY - 5
	 */
	public static int getPriority(char punchedChar, char punchedCharFirst, long oppUdpk, long myUdpk) {
		// Example: myUdpk 10, oppUdpk 20. With '*' fromUdpk is 20, not the smaller, so the result
		// is 3. With any other char except 'M' it is 10, so the result is 1.
		int pcp = PunchWorker.PRIORITY_TCP_2;

		if (punchedChar == 'M') {//릴레이면..
			pcp = PunchWorker.PRIORITY_TCP_RELAY;	
		} else {
			long fromUdpk = (punchedChar == '*' ? oppUdpk : myUdpk);
			if (Math.min(myUdpk,oppUdpk) == fromUdpk) {
				pcp = PunchWorker.PRIORITY_TCP_1;
			}
		}

		return pcp;		
	}	
}
