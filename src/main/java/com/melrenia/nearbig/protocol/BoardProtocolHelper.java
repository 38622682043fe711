package com.melrenia.nearbig.protocol;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.BoardTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.conf.ServerInfo;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.SocketUtil;
import com.twitter.Extractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Static helpers for the board server. Each builds a request with getRequest, adds its own
 * parameters and sends it through doPostHttp, so every call makes one blocking network round trip
 * on the calling thread.
 */
public class BoardProtocolHelper {
	private static final String TAG = "BoardProtocol";
	private static final int RES_READ_CHUNK = 8192;

	// The served twitter-text has no "distinct" extractor: its hashtags in order, each value once.
	private static List<Extractor.Entity> extractHashtagsWithIndicesDistinct(Extractor extr, String text) {
		List<Extractor.Entity> tags = new ArrayList<Extractor.Entity>();
		HashSet<String> seen = new HashSet<String>();
		for (Extractor.Entity e : extr.extractHashtagsWithIndices(text)) {
			if (seen.add(e.getValue())) tags.add(e);
		}
		return tags;
	}
	
	/**
	 * Sends one request over a new TCP connection and returns the reply. The connection is opened
	 * and closed on every call. SocketChannel.open with an address connects in blocking mode. The
	 * method always returns a BoardResponse and never throws; failures come back as reply strings.
	 */
	public static BoardResponse doPostHttp(BoardRequest req) {
		String strRcvMsg = "";
		
		SocketChannel sc = null;
		
		try {			
			SocketUtil su = new SocketUtil();
			byte[] bParams = req.getEncParams4Tcp("ADT_KEY_PLACEHOL");
			byte[] bParamSize = ByteUtils.toBytes(bParams.length);
			sc = SocketChannel.open(new InetSocketAddress(ServerInfo.BOARD_SVR, ServerInfo.BOARD_SVR_PORT));
			
			// write: 4바이트 길이 + 본문
			ByteBuffer bb = ByteBuffer.allocate(bParams.length+4);
			// The length prefix must be exactly 4 bytes, because the buffer is sized
			// bParams.length + 4 and is sent whole.
			bb.put(bParamSize);
			bb.put(bParams);
			// flip sets the limit to the bytes just written, so the write sends the 4-byte prefix,
			// then the body, and nothing more.
			bb.flip();
			su.write(sc, bb, 100, 100);

			// read: 4바이트 길이 + 본문
			ByteBuffer bResSize = ByteBuffer.allocate(4);
			su.read(sc, bResSize, 100, 100);
			// The reply uses the same framing: a 4-byte length followed by that many body bytes.
			int resSize = ByteUtils.toInt(bResSize.array());
			// A negative length is handled like a network failure. The IOException is caught below
			// and becomes resCode 80009.
			if (resSize < 0) {
				throw new IOException("invalid response length: " + resSize);
			}

			// The initial capacity is capped at one chunk, so a large length header does not
			// reserve that much memory up front. The stream grows only as chunks are actually
			// read.
			ByteArrayOutputStream resOut = new ByteArrayOutputStream(Math.min(resSize, RES_READ_CHUNK));
			int remaining = resSize;
			while (remaining > 0) {
				// The body is read in chunks of at most RES_READ_CHUNK bytes. For example, a
				// 20000-byte reply is read as 8192, 8192 and 3616. A length of 0 skips the loop
				// and yields an empty string.
				int chunkSize = Math.min(remaining, RES_READ_CHUNK);
				ByteBuffer bRes = ByteBuffer.allocate(chunkSize);
				su.read(sc, bRes, 100, 100);
				resOut.write(bRes.array(), 0, chunkSize);
				remaining -= chunkSize;
			}
			// The reply bytes are decoded with the platform default charset.
			strRcvMsg = new String(resOut.toByteArray());
		}
		catch (IOException e) {
			// Failures are turned into a reply string in the same resCode/resMsg form the server
			// sends, with the message hex-encoded, so callers parse a single format.
			String msg = NeMoimActivity.getContext().getString(R.string.msg_error_server_connect) + "(io)";
			strRcvMsg = "resCode=80009"
					+ "&resMsg="+ByteUtils.toHexString(msg.getBytes());
			
			e.printStackTrace();
		}
		catch (UnresolvedAddressException  e) {
			String msg = NeMoimActivity.getContext().getString(R.string.msg_error_server_connect) + "(io)";
			strRcvMsg = "resCode=80009"
					+ "&resMsg="+ByteUtils.toHexString(msg.getBytes());
			
			e.printStackTrace();
		}
		catch (Exception e) {
			// Any other failure gets code 80001, and the exception text is carried inside the
			// hex-encoded message.
			String msg = NeMoimActivity.getContext().getString(R.string.msg_error_unprepared) + "(" + e.toString() + ")";
			strRcvMsg = "resCode=80001"
					+ "&resMsg="+ByteUtils.toHexString(msg.getBytes());
			
			e.printStackTrace();
		}
		finally {
			try {
				// sc is still null when open failed. The exception close then throws is absorbed
				// by the empty catch, as is any error while closing a real channel.
				sc.close();
			} 
			catch (Exception e) {}
		}
		
		// The response is built with the same key string that encoded the request.
		return new BoardResponse("ADT_KEY_PLACEHOL", strRcvMsg);
	}
	
	/**
	 * Builds the parameters every request carries. inputmode selects the server operation, and
	 * each public method passes its own value. A null lock password or country number becomes "",
	 * so those parameters are always present. The language code is upper-cased, for example "ko"
	 * becomes "KO".
	 */
	public static BoardRequest getRequest(int inputmode) {
		BoardRequest req = new BoardRequest();
		NMConfiguration conf = NMConfiguration.getInstance(NeMoimActivity.getContext());
		req.setParam(BoardRequest.HKEY_VERSION, conf.getVersionOsProtocalver());
		req.setParam(BoardRequest.HKEY_LANGCODE, Locale.getDefault().getLanguage().toUpperCase());
		req.setParam(BoardRequest.KEY_INPUTMODE, Integer.toString(inputmode));
		req.setParam(BoardRequest.KEY_USERUDPK, conf.getUDPK());
		req.setParam(BoardRequest.KEY_LOPWD, conf.getLockPasswd()!=null?conf.getLockPasswd():"");
		req.setParam(BoardRequest.KEY_CLIENTID, conf.getIMEI());
		req.setParam(BoardRequest.KEY_SHPHONE, conf.getPhoneCountryNum()!=null?conf.getPhoneCountryNum():"");
		req.setParam(BoardRequest.KEY_P2P, conf.getPunchReadyStatus());
		req.setParam(BoardRequest.KEY_PCO, conf.getPunchLogoutChangedValue());
		return req;
	}
	
	/**
	 * 서버에서 제공하는 게시판 기능을 사용할 수 있도록 지원하는 함수 영역
	 *
	 */

	/**
	 * 게시판 로그인 처리를 함
	 * 
	 * @return 결과값
	 */
	public static BoardResponse login(boolean bSSL) {
		// Login sends only the common parameters, with inputmode 0.
		BoardRequest req = getRequest(BoardRequest.IMODE_LOGIN);
		return doPostHttp(req);
	}
	
	/**
	 * 최신글 리스트를 가져옴
	 * 
	 * @param bno		최신글 파라메터
	 * @return 결과값
	 */
	public static BoardResponse getListRecent(String bno, String listMode, String pageSize, String existBNOs, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_GETLISTRECENT);
		req.setParam(BoardRequest.getKey(BoardParams.KEY_LASTBNO), bno);		// 최신글 리스트 생성을위한 조회 시작 파라메터 Ex) 1234
		req.setParam(BoardRequest.getKey(BoardParams.KEY_PAGELISTSIZE), pageSize);// 받을 게시물 개수 Ex) 10
		req.setParam(BoardRequest.getKey(BoardParams.KEY_LISTMODE), listMode);// 리스트 모드 0:사용자정보,위치정보,업데이트 등의 정보를 같이 줌 1:추가정보를 주지 않음
		req.setParam(BoardRequest.getKey(BoardParams.KEY_EXISTBNO), existBNOs);// 모드 0일 시 이전 리스트의 게시물 고유번호 Ex) AEFC0099,CCED1123,BBAC2342
		return doPostHttp(req);
	}
	
	/**
	 * 검색 리스트를 가져옴
	 * 
	 * @param lastbno		최신글 파라메터
	 * @return 결과값
	 */
	public static BoardResponse getListSearch(String lastbno, String pageSize, String listMode, String search, String latlng, String existBNOs, String justFrnds, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_GETLIST_SEARCH);
		// The search requests name their parameters literally (PL1, PI1, PS1 and so on) instead of
		// through getKey.
		req.setParam("PL1", lastbno);						// 최신글 리스트 생성을위한 조회 시작 파라메터 Ex) 1234
		req.setParam("PI1", pageSize);						// 받을 게시물 개수 Ex) 10
		req.setParam("PS1", listMode);						// 리스트 모드 0:사용자정보,위치정보,업데이트 등의 정보를 같이 줌 1:추가정보를 주지 않음
		req.setParam("PSX1", search);						// 필터 검색어
		req.setParam("PS2", latlng);						// GPS정보를 기반으로 검색 (LAT,LNG,RANGE)=>(37.333405,126.33212,0)
		req.setParam("PS3", existBNOs);						// 이전 리스트의 게시물 고유번호 Ex) AEFC0099,CCED1123,BBAC2342
		req.setParam("PI2", justFrnds);						// 친구관계만 전달 (0 혹은 생략)
		return doPostHttp(req);
	}
	
	/**
	 * 와이파이 정보를 이용하여 게시판 검색
	 * 
	 * @param lastbno		조회 기준 게시물 ID
	 * @param pageSize		받을 개수
	 * @param listMode		1:Simple,0:Full info
	 * @param wifiMac		wifi Hash
	 * @param existBNOs		이전 리스트 관련
	 * @param searchType	@PI2		검색할 와이파이 조 (필수)
			searchType >> 0: 최신글 게시판, 1~5 : 5개 와이파이 그룹
	 * @return 결과값
	 */
	public static BoardResponse getListSearchWifi(String lastbno, String pageSize, String listMode, String wifiMac, String existBNOs, String searchType, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_GETLIST_SEARCH_WIFI);
		req.setParam("PL1", lastbno);						// 최신글 리스트 생성을위한 조회 시작 파라메터 Ex) 1234
		req.setParam("PI1", pageSize);						// 받을 게시물 개수 Ex) 10
		req.setParam("PS1", listMode);						// 리스트 모드 0:사용자정보,위치정보,업데이트 등의 정보를 같이 줌 1:추가정보를 주지 않음
		req.setParam("PSX1", wifiMac);						// 와이파이 정보
		req.setParam("PS3", existBNOs);						// 이전 리스트의 게시물 고유번호 Ex) AEFC0099,CCED1123,BBAC2342
		req.setParam("PI2", searchType);					// 검색할 와이파이 조 (필수)
		return doPostHttp(req);
	}
	
	/**
	 * 나의 글 리스트를 가져옴
	 * 
	 * @param lastbno		최신글 파라메터
	 * @return 결과값
	 */
	public static BoardResponse getListMy(String sType, String targetPk, String lastbno, String listMode, String pageSize, String existBNO, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_GETLISTMY);
		req.setParam(BoardRequest.getKey(BoardParams.KEY_STYPE), sType);		// 0:전체 가져오기 1:개별 유저
		req.setParam(BoardRequest.getKey(BoardParams.KEY_TARGETPK), targetPk);		// 전달파라메터는 uopk 사용, 개별 유저 생성을 원할 시 필요
		req.setParam(BoardRequest.getKey(BoardParams.KEY_LASTBNO), lastbno);			// 최신글 리스트 생성을위한 조회 시작 파라메터 Ex) 1234
		req.setParam(BoardRequest.getKey(BoardParams.KEY_PAGELISTSIZE), pageSize);		// 받을 게시물 개수 Ex) 10
		req.setParam(BoardRequest.getKey(BoardParams.KEY_LISTMODE), listMode);		// 리스트 모드 0:사용자정보,위치정보,업데이트 등의 정보를 같이 줌 1:추가정보를 주지 않음
		req.setParam(BoardRequest.getKey(BoardParams.KEY_EXISTBNO), existBNO);		// 이전 리스트의 게시물 고유번호 Ex) AEFC0099,CCED1123,BBAC2342
		return doPostHttp(req);
	}
	
	/**
	 * LM 글 리스트를 가져옴
	 * 
	 * @param lastbno		최신글 파라메터
	 * @return 결과값
	 */
	public static BoardResponse getListLM(String sType, String targetPk, String lastbno, String listMode, String pageSize, String existBNO, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_GETLISTLM);
		req.setParam(BoardRequest.getKey(BoardParams.KEY_STYPE), sType);			// 0:전체 가져오기 1:개별 유저
		req.setParam(BoardRequest.getKey(BoardParams.KEY_TARGETPK), targetPk);		// 전달파라메터는 uopk 사용, 개별 유저 생성을 원할 시 필요
		req.setParam(BoardRequest.getKey(BoardParams.KEY_LASTBNO), lastbno);			// 최신글 리스트 생성을위한 조회 시작 파라메터 Ex) 1234
		req.setParam(BoardRequest.getKey(BoardParams.KEY_PAGELISTSIZE), pageSize);		// 받을 게시물 개수 Ex) 10
		req.setParam(BoardRequest.getKey(BoardParams.KEY_LISTMODE), listMode);		// 리스트 모드 0:사용자정보,위치정보,업데이트 등의 정보를 같이 줌 1:추가정보를 주지 않음
		req.setParam(BoardRequest.getKey(BoardParams.KEY_EXISTBNO), existBNO);		// 이전 리스트의 게시물 고유번호 Ex) AEFC0099,CCED1123,BBAC2342
		return doPostHttp(req);
	}

	/**
	 * 최신 이미지 리스트를 가져옴
	 * 
	 * @param sType		0:최신목록 1:특정사용자 2:호수명검색
	 * @param targetPk	전달파라메터는 uopk 사용, 개별 유저 생성을 원할 시 필요 (필수)
	 * @param lastFileId	최신글 리스트 생성을위한 조회 시작 파라메터 Ex) 1234
	 * @param pageSize		받을 게시물 개수 Ex) 10
	 * @param listMode		리스트 모드 0:사용자정보,위치정보,업데이트 등의 정보를 같이 줌, 1:추가정보를 주지 않음
	 * @param search		필터 검색어
	 * @return 결과값
	 */
	public static BoardResponse getListImage(String sType, String targetPk, String lastFileId, String listMode, String search, String pageSize, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_GETLIST_IMAGE);
		req.setParam(BoardRequest.getKey(BoardParams.KEY_STYPE), sType);			// 0:최신목록 1:특정사용자
		req.setParam(BoardRequest.getKey(BoardParams.KEY_TARGETPK), targetPk);		// 전달파라메터는 uopk 사용, 개별 유저 생성을 원할 시 필요 (필수)
		req.setParam(BoardRequest.getKey(BoardParams.KEY_LASTFILEID), lastFileId);		// 최신글 리스트 생성을위한 조회 시작 파라메터 Ex) 1234
		req.setParam(BoardRequest.getKey(BoardParams.KEY_PAGELISTSIZE), pageSize);		// 받을 게시물 개수 Ex) 10
		req.setParam(BoardRequest.getKey(BoardParams.KEY_SEARCH), search);			// 필터 검색어
		req.setParam(BoardRequest.getKey(BoardParams.KEY_LISTMODE), listMode);		// 리스트 모드 0:사용자정보,위치정보,업데이트 등의 정보를 같이 줌 1:추가정보를 주지 않음
		return doPostHttp(req);
	}
	
	
	/**
	 * 이미지트리의 월별 가져오기
	 * 
	 * @param sType		0:최신목록 1:특정사용자 2:호수명검색
	 * @param targetPk	전달파라메터는 uopk 사용, 개별 유저 생성을 원할 시 필요 (필수)
	 * @param search		월별 검색어
	 * @return 결과값
	 */
	public static BoardResponse getListImageMonth(String sType, String targetPk, String search, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_GETLIST_IMAGEMONTH);
		req.setParam(BoardRequest.getKey(BoardParams.KEY_STYPE), sType);			// 0:최신목록 1:특정사용자
		req.setParam(BoardRequest.getKey(BoardParams.KEY_TARGETPK), targetPk);		// 전달파라메터는 uopk 사용, 개별 유저 생성을 원할 시 필요 (필수)
		req.setParam(BoardRequest.getKey(BoardParams.KEY_SEARCH), search);			// 월별 검색어
		return doPostHttp(req);
	}
	
	
	/**
	 * 이미지트리 지역 리스트
	 * 
	 * @param sType		0:최신목록 1:특정사용자 2:호수명검색
	 * @param targetPk	전달파라메터는 uopk 사용, 개별 유저 생성을 원할 시 필요 (필수)
	 * @param search		필터 검색어
	 * @return 결과값
	 */
	public static BoardResponse getInfoImageGEO(String sType, String targetPk, String search, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_GETINFO_IMAGEGEO);
		req.setParam(BoardRequest.getKey(BoardParams.KEY_STYPE), sType);			// 0:최신목록 1:특정사용자
		req.setParam(BoardRequest.getKey(BoardParams.KEY_TARGETPK), targetPk);		// 전달파라메터는 uopk 사용, 개별 유저 생성을 원할 시 필요 (필수)
		req.setParam(BoardRequest.getKey(BoardParams.KEY_SEARCH), search);			// 필터 검색어
		return doPostHttp(req);
	}
	
	
	/**
	 * 이미지 지역 리스트를 가져옴
	 * 
	 * @param sType		0:최신목록 1:특정사용자 2:호수명검색
	 * @param targetPk	전달파라메터는 uopk 사용, 개별 유저 생성을 원할 시 필요 (필수)
	 * @param fristFileId	리스트 생성을위한 조회 시작 이미지 Ex) 1234
	 * @param pageSize		받을 게시물 개수 Ex) 10
	 * @param listMode		리스트 모드 0:사용자정보,위치정보,업데이트 등의 정보를 같이 줌, 1:추가정보를 주지 않음
	 * @param search		필터 검색어, 위치명
	 * @return 결과값
	 */
	public static BoardResponse getListImageGEO(String sType, String targetPk, String fristFileId, String listMode, String search, String pageSize, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_GETLIST_IMAGEGEO);
		req.setParam(BoardRequest.getKey(BoardParams.KEY_STYPE), sType);			// 0:최신목록 1:특정사용자
		req.setParam(BoardRequest.getKey(BoardParams.KEY_TARGETPK), targetPk);		// 전달파라메터는 uopk 사용, 개별 유저 생성을 원할 시 필요 (필수)
		req.setParam(BoardRequest.getKey(BoardParams.KEY_FIRSTFILEID), fristFileId);		// 리스트 생성을위한 조회 시작 이미지 Ex) 1234
		req.setParam(BoardRequest.getKey(BoardParams.KEY_PAGELISTSIZE), pageSize);		// 받을 게시물 개수 Ex) 10
		req.setParam(BoardRequest.getKey(BoardParams.KEY_SEARCH), search);			// 필터 검색어, 위치명
		req.setParam(BoardRequest.getKey(BoardParams.KEY_LISTMODE), listMode);		// 리스트 모드 0:사용자정보,위치정보,업데이트 등의 정보를 같이 줌 1:추가정보를 주지 않음
		return doPostHttp(req);
	}
	
	/**
	 * 게시물 리스트에 대한 댓글을 가져옴
	 * 
	 * @param bno			게시물 고유번호
	 * @param lastReno		가져오고자 하는 리스트의 마지막 Reno값
	 * @param listMode		리스트 모드
	 * @param pageSize		받을 개수	10
	 * @param existBNO		이전 리스트의 게시물 고유번호 AEFC0099,CCED1123,BBAC2342
	 * @param bodyReq		호출 시마다 바뀌는 값
	 * @return 결과값
	 */
	public static BoardResponse getReplyListExt(String bno, String lastReno, String listMode, String pageSize, String existBNO, String bodyReq, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_GETREPLYLIST_EXT);
		req.setParam("PL1", bno);
		req.setParam("PL2", lastReno);
		req.setParam("PI1", pageSize);
		req.setParam("PS1", listMode);
		req.setParam("PS2", existBNO);
		req.setParam("PI2", bodyReq);
		return doPostHttp(req);
	}
	
	/**
	 * 게시물 글쓰기를 편하게 할 수 있는 함수
	 * 
	 * @param title			게시글의 제목
	 * @param contents		게시글의 내용
	 * @param useGPS		게시글의 GPS사용 유무 0:미사용,1:사용 
	 * @param latitude		게시물의 위도
	 * @param longitude		게시물의 경도
	 * @param locName		내 위치정보명
	 * @param fileIds		첨부 이미지의 FileID
	 * @param targetPks		공개 대상 uopk 리스트
	 * @param sgseq			메일전송 시퀀스
	 * @param gName			메일전송 그룹명
	 * @param fNames		동일이미지명
	 * @param cldFiles		@PS1	클라우드 파일 정보
	 * @param linkPreview	@PS2	링크 프리뷰 정보
	 * @param timerSet		@PI1	null:timer미사용
	 * @param wifiTags		@PS4	현재 설정된 와이파이 Mac값을 전달함
	 * @param isSecret		@PS5	비밀글 여부
	 * @param secKeyVer		@PL1	비밀글 사용하는 키버전
	 * @param strSecretKey	비밀글 사용하는 비밀키 - 이부분은 request에 직접적으로 추가하지는 않음
	 * @return 결과값
	 */
	public static BoardResponse add(String title, String contents, String useGPS, String latitude, String longitude, String locName,
			String fileIds, String targetPks, String sgseq, String gName, String fNames, String cldFiles, String linkPreview, 
			String timerSet, String wifiTags, String isSecret, String secKeyVer, String strSecretKey, boolean bSSL) {
		// Creates a new post with inputmode 111.
		BoardRequest req = getRequest(BoardRequest.IMODE_ADD);

		// findQS is computed from the plain contents before any encryption, so it is sent in
		// secret mode too.
		String findQS = "0";
		String hashTagList = "";
		if(contents != null) {
			Matcher matcher = BoardTools.QSPattern.matcher(contents);
			if(matcher.find()) findQS = "1";

			// The extractor is created only when a half-width or full-width hash sign is present,
			// which is a cheap check to make first.
			if((contents.indexOf('#') > -1) || (contents.indexOf('＃') > -1)) {
				Extractor hashTagExtr = new Extractor();
				List<Extractor.Entity> hashEntity = extractHashtagsWithIndicesDistinct(hashTagExtr, contents);

				int size = (hashEntity != null)?hashEntity.size():0;
				for(int idx = 0; idx < size; idx++) {
					Extractor.Entity tempEntity = hashEntity.get(idx);
					if(tempEntity != null && tempEntity.getValue() != null) {
						// Each distinct tag is hex-encoded and followed by '%'. Since '%' cannot
						// appear in hex, the list splits cleanly on it: two tags give two hex
						// runs, each ending in '%'. With no tags the list stays empty.
						hashTagList += ByteUtils.toHexString(tempEntity.getValue().getBytes()) +"%";
					}
				}
			}
		}

		
		// Only the exact string "Y" selects secret mode. Any other value, including null, sends
		// the title and contents in plain form.
		if("Y".equals(isSecret)) {			
			// The key arrives as hex text and is decoded here. It is used only for encoding and is
			// never set as a request parameter.
			byte[] secKey = ByteUtils.toBytesFromHexString(strSecretKey);

			hashTagList = ""; // 암호화 모드면, 해시태그는 보내지 않는다.
			
			// 내용 암호화
			if(title != null) req.setParam("PBX1", MoimTools.encodeMsg(title, secKey));
			// In secret mode the encoded title and body go under PBX1 and PBX2, and getKey(1) and
			// getKey(2) are never set, so no plain copy of either is sent.
			if(contents != null) req.setParam("PBX2", MoimTools.encodeMsg(contents, secKey)); 

			// fileTypes[i] pairs with oriThumbs[i], so both arrays must keep the same order:
			// fNames, cldFiles, linkPreview.
			int[] fileTypes = {11, 21, 31};
			String[] oriThumbs = {fNames, cldFiles, linkPreview};
			// If encoding fails, nothing is sent. The method returns a local 80001 response in the
			// same form doPostHttp produces.
			try {
				// add passes false as the last argument here; modify passes true.
				BoardTools.encodeThumbInfo(secKey, fileTypes, oriThumbs, false);
			} 
			catch (Exception e) {
				String msg = NeMoimActivity.getContext().getString(R.string.msg_error_unprepared) + "(" + e.toString() + ")";
				String strRcvMsg = "resCode=80001"
						+ "&resMsg="+ByteUtils.toHexString(msg.getBytes());
				e.printStackTrace();
				return new BoardResponse("ADT_KEY_PLACEHOL", strRcvMsg);
			}
			
			// Each non-null attachment value is taken back from oriThumbs after encoding. Null
			// ones stay null, so the null checks further down still skip them.
			if(fNames != null) fNames = oriThumbs[0];
			if(cldFiles != null) cldFiles = oriThumbs[1];
			if(linkPreview != null) linkPreview = oriThumbs[2];
		}
		else {
			if(title != null) req.setParam(BoardRequest.getKey(BoardParams.KEY_TITLE), title);		// 작성하고자 하는 게시글의 제목란
			if(contents != null) req.setParam(BoardRequest.getKey(BoardParams.KEY_CONTENTS), contents);	// 작성하고자 하는 게시글의 본문
		}
		
		req.setParam(BoardRequest.getKey(BoardParams.KEY_USEGPS), useGPS);							// 게시글의 GPS사용 유무 0:미사용, 1:사용
		// useGPS must not be null. Latitude, longitude and location name are sent only when it is
		// exactly "1".
		if(useGPS.equals("1")) {
			req.setParam(BoardRequest.getKey(BoardParams.KEY_LATITUDE), latitude);					// 게시물의 위도
			req.setParam(BoardRequest.getKey(BoardParams.KEY_LONGITUDE), longitude);					// 게시물의 경도
			req.setParam(BoardRequest.getKey(BoardParams.KEY_LOCNAME), locName);						// 내 위치정보명
			String []wifiinfo = null;
			if(wifiinfo != null) { 
				req.setParam("PSX1", wifiinfo[1]);								// WIFI정보 SSID명  
				req.setParam("PSX2", wifiinfo[0]); 								// WIFI정보 MAC값
			} 
		} 
		
		// Attachment ids are sent only when they are non-null and non-empty.
		if(fileIds != null && fileIds.length() > 0) {
			req.setParam(BoardRequest.getKey(BoardParams.KEY_FILEIDS), fileIds);						// 이미지의 썸네일(장소,갤러리) 
		} 
		req.setParam(BoardRequest.getKey(BoardParams.KEY_TARGETPKS), targetPks); 						// 공개 대상 uopk 리스트
		// sgseq must not be null. The mail sequence, group name and shared file name are sent only
		// when sgseq is non-empty, so here fNames never reaches the server without a sgseq.
		if(sgseq.length() >0) {
			req.setParam(BoardRequest.getKey(BoardParams.KEY_SGSEQ), sgseq);						// 메일전송 시퀀스  
			req.setParam(BoardRequest.getKey(BoardParams.KEY_GNAME), gName);						// 메일전송 그룹명 
			req.setParam(BoardRequest.HKEY_SHAREFILE, fNames);					// 동일이미지명 사용
		}
		// In secret mode, cldFiles and linkPreview are already the values taken from oriThumbs.
		if(cldFiles != null) req.setParam("PS1", cldFiles);						// 클라우드 파일 정보
		if(linkPreview != null) req.setParam("PS2", linkPreview);				// 프리뷰 정보 
		// A null timerSet leaves PI1 out, which means no timer.
		if(timerSet != null) req.setParam("PI1", timerSet);						// 타이머 설정
		// The QS flag is always sent, as "0" when contents is null.
		req.setParam("PI2", findQS);											// QSPattern 포함 여부 0:없음, 1:있음
		req.setParam("PS3", hashTagList);										// 해시태그 리스트 0AE1D0%	
		req.setParam("PS4", wifiTags);											// 현재 설정된 와이파이 Mac값을 전달함
		req.setParam("PS5", isSecret);
		req.setParam("PL1", secKeyVer);
		return doPostHttp(req);
	}
	
	/**
	 * 게시물 글수정를 편하게 할 수 있는 함수
	 * 
	 * @param bno			게시물 고유번호	AEFC0099
	 * @param title			게시글의 제목
	 * @param contents		게시글의 내용
	 * @param useGPS		게시글의 GPS사용 유무 0:미사용,1:사용 
	 * @param latitude		게시물의 위도
	 * @param longitude		게시물의 경도
	 * @param locName		내 위치정보명
	 * @param fileIds		첨부 이미지의 FileID
	 * @param targetPks		공개 대상 uopk 리스트
	 * @param sgseq			메일전송 시퀀스
	 * @param gName			메일전송 그룹명
	 * @param fNames		동일이미지명
	 * @param cldFiles		@PS1	클라우드 파일 정보
	 * @param linkPreview	@PS2	링크 프리뷰 정보
	 * @param timerSet		@PI1	null:timer미사용
	 * @param wifiTags		@PS4	현재 설정된 와이파이 Mac값을 전달함
	 * @param isSecret		@PS5	비밀글 여부
	 * @param secKeyVer		@PL1	비밀글 사용하는 키버전
	 * @param strSecretKey	비밀글 사용하는 비밀키 - 이부분은 request에 직접적으로 추가하지는 않음
	 * @return 결과값
	 */
	public static BoardResponse modify(String bno, String title, String contents, String useGPS, String latitude, String longitude, String locName,
			String fileIds, String targetPks, String sgseq, String gName, String fNames, String cldFiles, String linkPreview, 
			String timerSet, String wifiTags, String isSecret, String secKeyVer, String strSecretKey, boolean bSSL) {
		// Mirrors add, using inputmode 115 and adding the post number under getKey(3).
		BoardRequest req = getRequest(BoardRequest.IMODE_MODIFY);

		String findQS = "0";
		String hashTagList = "";
		if(contents != null) {
			Matcher matcher = BoardTools.QSPattern.matcher(contents);
			if(matcher.find()) findQS = "1";
			if((contents.indexOf('#') > -1) || (contents.indexOf('＃') > -1)) {
				Extractor hashTagExtr = new Extractor();
				List<Extractor.Entity> hashEntity = extractHashtagsWithIndicesDistinct(hashTagExtr, contents);

				int size = (hashEntity != null)?hashEntity.size():0;
				for(int idx = 0; idx < size; idx++) {
					Extractor.Entity tempEntity = hashEntity.get(idx);
					if(tempEntity != null && tempEntity.getValue() != null) {
						hashTagList += ByteUtils.toHexString(tempEntity.getValue().getBytes()) +"%";
					}
				}
			}
		}

		// The post number is set before the secret branch, so it is sent in both modes.
		req.setParam(BoardRequest.getKey(BoardParams.KEY_BNO), bno);								// 게시물 고유번호
		
		if("Y".equals(isSecret)) {			
			byte[] secKey = ByteUtils.toBytesFromHexString(strSecretKey);

			hashTagList = ""; // 암호화 모드면, 해시태그는 보내지 않는다.
			
			// 내용 암호화
			if(title != null) req.setParam("PBX1", MoimTools.encodeMsg(title, secKey));
			if(contents != null) req.setParam("PBX2", MoimTools.encodeMsg(contents, secKey));


			int[] fileTypes = {11, 21, 31};
			String[] oriThumbs = {fNames, cldFiles, linkPreview};
			try {
				BoardTools.encodeThumbInfo(secKey, fileTypes, oriThumbs, true);
			} 
			catch (Exception e) {
				String msg = NeMoimActivity.getContext().getString(R.string.msg_error_unprepared) + "(" + e.toString() + ")";
				String strRcvMsg = "resCode=80001"
						+ "&resMsg="+ByteUtils.toHexString(msg.getBytes());
				e.printStackTrace();
				return new BoardResponse("ADT_KEY_PLACEHOL", strRcvMsg);
			}
			
			if(fNames != null) fNames = oriThumbs[0];
			if(cldFiles != null) cldFiles = oriThumbs[1];
			if(linkPreview != null) linkPreview = oriThumbs[2];
		}
		else {
			if(title != null) req.setParam(BoardRequest.getKey(BoardParams.KEY_TITLE), title);
			if(contents != null) req.setParam(BoardRequest.getKey(BoardParams.KEY_CONTENTS), contents);
		}
		
		req.setParam(BoardRequest.getKey(BoardParams.KEY_USEGPS), useGPS);							// 게시글의 GPS사용 유무 0:미사용, 1:사용
		if(useGPS.equals("1")) {
			req.setParam(BoardRequest.getKey(BoardParams.KEY_LATITUDE), latitude);					// 게시물의 위도
			req.setParam(BoardRequest.getKey(BoardParams.KEY_LONGITUDE), longitude);					// 게시물의 경도
			req.setParam(BoardRequest.getKey(BoardParams.KEY_LOCNAME), locName);						// 내 위치정보명
			String []wifiinfo = null;
			if(wifiinfo != null) { 
				req.setParam("PSX1", wifiinfo[1]);								// WIFI정보 SSID명  
				req.setParam("PSX2", wifiinfo[0]); 								// WIFI정보 MAC값
			} 
		} 

		if(fileIds != null && fileIds.length() > 0) {
			req.setParam(BoardRequest.getKey(BoardParams.KEY_FILEIDS), fileIds);						// 이미지의 썸네일(장소,갤러리)
		} 
		
		
		req.setParam(BoardRequest.getKey(BoardParams.KEY_TARGETPKS), targetPks); 						// 공개 대상 uopk 리스트
		// As in add, the mail fields and the shared file name depend on a non-empty, non-null
		// sgseq.
		if(sgseq.length() >0) {
			req.setParam(BoardRequest.getKey(BoardParams.KEY_SGSEQ), sgseq);						// 메일전송 시퀀스  
			req.setParam(BoardRequest.getKey(BoardParams.KEY_GNAME), gName);						// 메일전송 그룹명 
			req.setParam(BoardRequest.HKEY_SHAREFILE, fNames);					// 동일이미지명 사용
		}
		if(cldFiles != null) req.setParam("PS1", cldFiles);						// 클라우드 파일 정보
		if(linkPreview != null) req.setParam("PS2", linkPreview);				// 프리뷰 정보 
		if(timerSet != null) req.setParam("PI1", timerSet);						// 타이머 설정
		req.setParam("PI2", findQS);											// QSPattern 포함 여부 0:없음, 1:있음
		req.setParam("PS3", hashTagList);										// 해시태그 리스트 16진수 Ex) 0AE1D0%
		req.setParam("PS4", wifiTags);											// 현재 설정된 와이파이 Mac값을 전달함
		req.setParam("PS5", isSecret);
		req.setParam("PL1", secKeyVer);
		return doPostHttp(req);
	}
	
	/**
	 * 게시물 공개대상 재지정
	 * 
	 * @param bno				게시물 고유번호
	 * @param targetPks			전체공개면 0값 나머지는 공개대상 리스트uopk리스트 Ex) 106285%_*_Invite*_*_104026
	 * @param sqseq				메일전송시 EMail의 SeqNo
	 * @param wifiTags			와이파이 태그
	 * @return 결과값
	 */
	public static BoardResponse setTargets(String bno, String targetPks, String sqseq, String wifiTags, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_SETTARGETS);
		req.setParam(BoardRequest.getKey(BoardParams.KEY_BNO), bno);								// 게시물 관리번호
		req.setParam(BoardRequest.getKey(BoardParams.KEY_TARGETPKS), targetPks);						// 전체공개면 0값 나머지는 공개대상 리스트uopk리스트 Ex) 106285%_*_Invite*_*_104026
		req.setParam(BoardRequest.getKey(BoardParams.KEY_SGSEQ), sqseq);
		req.setParam("PS4", wifiTags);
		return doPostHttp(req);
	}
	
	/**
	 * 게시물 삭제를 편하게 할 수 있는 함수
	 * 
	 * @param bno				게시물 고유번호
	 * @param groupKey			첨부파일그룹명
	 * @return 결과값
	 */
	public static BoardResponse delete(String bno, String groupKey, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_DELETE);
		req.setParam(BoardRequest.getKey(BoardParams.KEY_BNO), bno);								// 게시물 관리번호
		// The attachment group key is sent only when it is non-empty.
		if(groupKey != null && groupKey.length() > 0) {
			req.setParam("PL1", groupKey);										// 첨부파일그룹명
		}
		return doPostHttp(req);
	}
	
	/**
	 * 게시물 정보 하나 가져오는 함수
	 * 
	 * @param bno				게시물 고유번호
	 * @return 결과값
	 */
	public static BoardResponse getItem(String bno, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_GETITEM);
		req.setParam(BoardRequest.getKey(BoardParams.KEY_BNO), bno);								// 조회할 게시물 관리번호
		return doPostHttp(req);
	}
	
	/**
	 * 위치 정보 삭제를 요청하는 함수
	 * 
	 * @return 결과값
	 */	
	public static BoardResponse deleteGPSInfo(boolean bSSL) {
		// Sends only the common parameters, with inputmode 118.
		BoardRequest req = getRequest(BoardRequest.IMODE_DELETE_GPSINFO);
		return doPostHttp(req);
	}
	
	
	/**
	 * Adds a reply to post bno. Unlike posts, replies build no hashtag list, and the parameter
	 * slots differ: cloud files go in PS3, preview in PS4, timer in PI2, the QS flag in PI3, the
	 * secret flag in PS6 and the key version in PL3.
	 */
	public static BoardResponse addReplyExt(String bno, String contents, 
									String fileIds, String targetPks, String sgseq, String gName, 
									String fNames, String cldFiles, String linkPreview, 
									String timerSet, String targetUopks4Reply2, 
									String isSecret, String secKeyVer, String strSecretKey, 
									boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_REPLY_ADD_EXT);
		String findQS = "0";
		if(contents != null) {
			Matcher matcher = BoardTools.QSPattern.matcher(contents);
			if(matcher.find()) findQS = "1";
		}
		
		req.setParam("PL1", bno);												// 게시물 관리번호 2011032616400325  
		
		// In secret mode the encoded body goes under PBX1, not PBX2 as it does for posts.
		if("Y".equals(isSecret)) {			
			byte[] secKey = ByteUtils.toBytesFromHexString(strSecretKey);
			
			// 내용 암호화
			if(contents != null) req.setParam("PBX1", MoimTools.encodeMsg(contents, secKey));

			int[] fileTypes = {11, 21, 31};
			String[] oriThumbs = {fNames, cldFiles, linkPreview};
			try {
				BoardTools.encodeThumbInfo(secKey, fileTypes, oriThumbs, false);
			} 
			catch (Exception e) {
				String msg = NeMoimActivity.getContext().getString(R.string.msg_error_unprepared) + "(" + e.toString() + ")";
				String strRcvMsg = "resCode=80001"
						+ "&resMsg="+ByteUtils.toHexString(msg.getBytes());
				e.printStackTrace();
				return new BoardResponse("ADT_KEY_PLACEHOL", strRcvMsg);
			}
			
			if(fNames != null) fNames = oriThumbs[0];
			if(cldFiles != null) cldFiles = oriThumbs[1];
			if(linkPreview != null) linkPreview = oriThumbs[2];
		}
		else {
			// The plain body is sent in PSX1 only outside secret mode.
			req.setParam("PSX1", contents);										// 게시물 글내용
		}
		req.setParam("PS1", fileIds);											// 이미지의 썸네일(AGHTP) 
		req.setParam("PI1", targetPks);											// 전체공개면 0값, 나머지는 공개대상 리스트 Ex) 106285%_*_Invite*_*_104026
		req.setParam("PL2", sgseq);
		req.setParam("PSX2", gName);
		// Unlike add, the shared file name is sent whether or not sgseq is empty.
		req.setParam(BoardRequest.HKEY_SHAREFILE, fNames);
		if(cldFiles != null) req.setParam("PS3", cldFiles);						// 클라우드 파일 정보
		if(linkPreview != null) req.setParam("PS4", linkPreview);				// 프리뷰 정보  
		
		if(timerSet != null) req.setParam("PI2", timerSet); 					// 타이머 설정
		if(targetUopks4Reply2 != null) req.setParam("PS5", targetUopks4Reply2);	// 리플이 타겟으로 있는 경우 그 타겟리플의 uopk를 전달한다.
		req.setParam("PI3", findQS);											// QSPattern 포함 여부 0:없음, 1:있음  
		req.setParam("PS6", isSecret);											// 비밀글 여부

		req.setParam("PL3", secKeyVer);											// 비밀글 생성시 사용한 키 버전
		return doPostHttp(req);
	}
	
	
	/**
	 * 코멘트를 수정함 
	 * 
	 * @param bno		게시물 고유번호
	 * @param replybno	댓글고유번호
	 * @param contents	본문
	 * @param fileIds		첨부 이미지의 FileID
	 * @param targetPks		전체공개면 0값, 나머지는 공개대상 리스트 Ex) 106285%_*_Invite*_*_104026
	 * @param sgseq		메일전송 시퀀스
	 * @param gName		메일전송 그룹명
	 * @param fNames		동일이미지명
	 * @param cldFiles		클라우드 파일 정보
	 * @param linkPreview	프리뷰 정보
	 * @param timerSet		타이머 설정
	 * @param targetUopks4Reply2	리플이 타겟으로 있는 경우 그 타겟리플의 uopk를 전달한다.
	 * @param isSecret		비밀글 여부
	 * @param secKeyVer		비밀글 생성시 사용한 키 버전
	 * @param strSecretKey	비밀글 사용하는 비밀키 - 이부분은 request에 직접적으로 추가하지는 않음
	 * @return 결과값
	 */
	public static BoardResponse modifyReplyExt(String bno, String replybno, String contents, 
									String fileIds, String targetPks, String sgseq, String gName, 
									String fNames, String cldFiles, String linkPreview, 
									String timerSet, String targetUopks4Reply2, 
									String isSecret, String secKeyVer, String strSecretKey, 
									boolean bSSL) {
		// Same layout as addReplyExt, except that PL2 holds the reply number, which moves sgseq to
		// PL3 and the key version to PL4.
		BoardRequest req = getRequest(BoardRequest.IMODE_REPLY_MODIFY_EXT);

		String findQS = "0";
		if(contents != null) {
			Matcher matcher = BoardTools.QSPattern.matcher(contents);
			if(matcher.find()) findQS = "1";
		}
		
		// The post and reply numbers are set before the secret branch, so both are sent in either
		// mode.
		req.setParam("PL1", bno);												// 게시물 관리번호 2011032616400325 
		req.setParam("PL2", replybno);											// 리플 관리번호 2011032616400021

		if("Y".equals(isSecret)) {			
			byte[] secKey = ByteUtils.toBytesFromHexString(strSecretKey);
			
			// 내용 암호화
			if(contents != null) req.setParam("PBX1", MoimTools.encodeMsg(contents, secKey));

			int[] fileTypes = {11, 21, 31};
			String[] oriThumbs = {fNames, cldFiles, linkPreview};
			try {
				BoardTools.encodeThumbInfo(secKey, fileTypes, oriThumbs, true);
			} 
			catch (Exception e) {
				String msg = NeMoimActivity.getContext().getString(R.string.msg_error_unprepared) + "(" + e.toString() + ")";
				String strRcvMsg = "resCode=80001"
						+ "&resMsg="+ByteUtils.toHexString(msg.getBytes());
				e.printStackTrace();
				return new BoardResponse("ADT_KEY_PLACEHOL", strRcvMsg);
			}
			
			if(fNames != null) fNames = oriThumbs[0];
			if(cldFiles != null) cldFiles = oriThumbs[1];
			if(linkPreview != null) linkPreview = oriThumbs[2];
		}
		else {
			req.setParam("PSX1", contents);										// 게시물 글내용
		}
		req.setParam("PS1", fileIds);											// 이미지의 썸네일(AGHTP) 
		req.setParam("PI1", targetPks);											// 전체공개면 0값, 나머지는 공개대상 리스트 Ex) 106285%_*_Invite*_*_104026
		req.setParam("PL3", sgseq);
		req.setParam("PSX2", gName);
		req.setParam(BoardRequest.HKEY_SHAREFILE, fNames);
		if(cldFiles != null) req.setParam("PS3", cldFiles);						// 클라우드 파일 정보
		if(linkPreview != null) req.setParam("PS4", linkPreview);				// 프리뷰 정보
		
		if(timerSet != null) req.setParam("PI2", timerSet);						// 타이머 설정
		if(targetUopks4Reply2 != null) req.setParam("PS5", targetUopks4Reply2);	// 리플이 타겟으로 있는 경우 그 타겟리플의 uopk를 전달한다.
		req.setParam("PI3", findQS);											// QSPattern 포함 여부 0:없음, 1:있음 
		req.setParam("PS6", isSecret);											// 비밀글 여부

		req.setParam("PL4", secKeyVer);											// 비밀글 생성시 사용한 키 버전
		return doPostHttp(req);
	}
	
	/**
	 * 코멘트를 삭제함
	 * 
	 * @param bno	게시물고유번호
	 * @param reno	댓글고유번호
	 * @return 결과값
	 */
	public static BoardResponse deleteReplyExt(String bno, String reno, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_REPLY_DELETE_EXT);
		req.setParam("PL1", bno);												// 게시물 관리번호 2011032616400325  
		req.setParam("PL2", reno);												// 리플 관리번호
		return doPostHttp(req);
	}

	
	/**
	 * 리플 공개대상 재지정. 
	 * 
	 * @param bno		게시물 고유번호  
	 * @param reno		리플 고유번호
	 * @param share		공개 설정
	 * @param targetUopks4Reply2	리플이 타겟으로 있는 경우 그 타겟리플의 uopk
	 * @return 결과값
	 */
	public static BoardResponse setReplyShareTargetsExt(String bno, String reno, String share, String targetUopks4Reply2, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_REPLY_SETTARGETS_EXT);

		req.setParam("PL1", bno);												// 게시물 관리번호 2011032616400325  
		req.setParam("PL2", reno);												// 리플 관리번호
		req.setParam("PI1", share);
		// The target reply's uopk is sent only when it is non-null.
		if(targetUopks4Reply2 != null) req.setParam("PS5", targetUopks4Reply2);	// 리플이 타겟으로 있는 경우 그 타겟리플의 uopk를 전달한다.
		return doPostHttp(req);
	}
	
	
	
	/**
	 * 게시물에 대한 공감자 리스트를 가져온다.
	 * 
	 * @param bodyReq		호출시 마다 바뀌는 값
	 */
	public static BoardResponse getSympList(String bno, String lastSymno, String listMode, String pageSize, String bodyReq, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_GETSYMPATHYLIST);
		req.setParam(BoardRequest.getKey(BoardParams.KEY_BNO), bno);								// 게시물 고유번호
		req.setParam(BoardRequest.getKey(BoardParams.KEY_LASTSYMNO), lastSymno);						// 가져오고자 하는 리스트의 마지막 공감 번호
		req.setParam(BoardRequest.getKey(BoardParams.KEY_LISTMODE), listMode);						// 리스트모드
		req.setParam(BoardRequest.getKey(BoardParams.KEY_PAGELISTSIZE), pageSize);						// 받을 개수
		req.setParam("PI1", bodyReq);											// 호출시 마다 바뀌는 값
		return doPostHttp(req);
	}	
	
	/**
	 * 게시물에 공감을 추가한다.
	 */
	public static BoardResponse addSympathy(String bno, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_SYMPATHY_ADD);
		req.setParam(BoardRequest.getKey(BoardParams.KEY_BNO), bno);								// 게시물 고유번호
		return doPostHttp(req);
	}	

	/**
	 * 게시물에 공감을 삭제한다.
	 */
	public static BoardResponse deleteSympathy(String bno, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_SYMPATHY_DELETE);
		req.setParam(BoardRequest.getKey(BoardParams.KEY_BNO), bno);								// 게시물 고유번호
		return doPostHttp(req);
	}

	/**
	 * 클라우드 파일다운로드시 호출한다.
	 * 
	 * @param bno			게시물 고유번호
	 * @param reno			댓글의 경우 Reno값
	 * @param fileKey		파일 파라메터명 ex) P0, P1
	 */
	public static BoardResponse requestedCloudFileDownload(String bno, String reno, String fileKey, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_REQUESTED_CFILE_DOWNLOAD);
		req.setParam("PL1", bno);
		req.setParam("PL2", reno);
		req.setParam("PS1", fileKey);
		return doPostHttp(req);
	}
	
	
	
	
	
	/**
	 * 엘범 추가
	 * 
	 * @param type			0:uopk정보 1:호수명으로 호수정보 
	 * @param targetPks		uopk리스트나 호수명리스트
	 * @param title			엘범명
	 * @param contents		엘범소개
	 * @param fileIdsExists	기존파일 ID
	 * @param fileIdsNew	썸네일 이미지
	 */
	public static BoardResponse addAlbum(String type, String targetPks, String title, String contents, String fileIdsExists, String fileIdsNew, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_ALBUM_ADD);
		req.setParam("PI1", type);
		req.setParam("PS1", targetPks);
		// Title and contents are optional; a null leaves PSX1 or PSX2 out.
		if(title != null) req.setParam("PSX1", title);
		if(contents != null) req.setParam("PSX2", contents);
		req.setParam("PS2", fileIdsExists);
		req.setParam("PS3", fileIdsNew);
		return doPostHttp(req);
	}
	
	
	
	/**
	 * 엘범 수정
	 * 
	 * @param albumKey		서버에서 생성된 엘범 시퀀스
	 * @param name			엘범명
	 * @param memo			엘범소개
	 * @param targetPks		uopk리스트나 호수명리스트
	 */
	public static BoardResponse editAlbum(String albumKey, String name, String memo, String targetPks,boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_ALBUM_EDIT);
		req.setParam("PL1", albumKey);
		req.setParam("PSX1", name);
		req.setParam("PSX2", memo);
		req.setParam("PS1", targetPks);
		return doPostHttp(req);
	}
	
	/**
	 * 엘범 삭제
	 * 
	 * @param albumKey	서버에서 생성된 엘범 시퀀스
	 */
	public static BoardResponse deleteAlbum(String albumKey, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_ALBUM_DELETE);
		req.setParam("PL1", albumKey);
		return doPostHttp(req);
	}
	
	/**
	 * 엘범 내 이미지 추가
	 * 
	 * @param albumKey		서버에서 생성된 엘범 시퀀스
	 * @param useGPS		0:미사용 1:사용자지정GPS사용
	 * @param latitude		latitude 위도 PD1
	 * @param longitude		longitude 경도 PD2
	 * @param locName		locName 위치정보 PSX1
	 * @param fileIdsExists	기존파일 ID
	 * @param fileIdsNew	사진 고유 아이디
	 */
	public static BoardResponse addAlbumImage(String albumKey, String useGPS, String latitude, String longitude, String locName, String fileIdsExists, String fileIdsNew, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_ALBUM_ADD_IMAGE);
		req.setParam("PL1", albumKey);
		req.setParam("PI1", useGPS);
		req.setParam("PD1", latitude);
		req.setParam("PD2", longitude);
		req.setParam("PSX1", locName);
		req.setParam("PS1", fileIdsExists);
		req.setParam("PS2", fileIdsNew);
		return doPostHttp(req);
	}
	
	
	/**
	 * 엘범 내 이미지 삭제 
	 * 
	 * @param albumKey		서버에서 생성된 엘범 시퀀스
	 * @param fileIds		사진 고유 아이디List 
	 */
	public static BoardResponse delAlbumImage(String albumKey, String fileIds, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_ALBUM_DEL_IMAGE);
		req.setParam("PL1", albumKey);
		req.setParam("PS1", fileIds);
		return doPostHttp(req);
	}
	
	/**
	 * 엘범 리스트를 받음
	 * 
	 * @param type		0:uopk정보 1:호수명으로 호수정보 2:호수명으로 검색시 3:특정사용자
	 * @param targetPk	사용자 거나 호수PK 혹은 호수명
	 * @param lastAlbumKey		0 이면 처음부터 리턴하는 것
	 * @param pageSize			리턴해주는 엘범개수	
	 * @param listMode			1:간략하게 0:모두포함
	 */
	public static BoardResponse getAlbumList(String type, String targetPk, String lastAlbumKey, String listMode, String pageSize, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_ALBUM_LIST);
		req.setParam("PI1", type);
		req.setParam("PL1", targetPk);
		req.setParam("PL2", lastAlbumKey);
		req.setParam("PI2", pageSize);
		req.setParam("PS1", listMode);
		return doPostHttp(req);
	}
	
	/**
	 * 엘범 이미지 리스트
	 * 
	 * @param type			0:uopk정보 1:호수명으로 호수정보 2:호수명으로 검색시 3:특정사용자
	 * @param targetPk		사용자 거나 호수PK 혹은 호수명
	 * @param albumKey		엘범키
	 * @param lastFileId	0 이면 처음부터 리턴하는 것
	 * @param pageSize		받을 개수
	 * @param listMode		1:간략하게 0:모두포함
	 */
	public static BoardResponse getAlbumImageList(String type, String targetPk, String albumKey, String lastFileId, String listMode, String pageSize, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_ALBUM_GETLIST_IMAGE);
		req.setParam("PI1", type);
		req.setParam("PL1", targetPk); 
		req.setParam("PL2", albumKey);
		req.setParam("PL3", lastFileId);
		req.setParam("PI2", pageSize);
		req.setParam("PS1", listMode);
		return doPostHttp(req);
	}
	
	
	/**
	 * 이미지 이동시 이미지 리스트를 가져오는 루틴
	 * 
	 * @param listMode		1:간략 
	 */
	public static BoardResponse getAlbumImageList4Move(String type, String targetPk, String lastFileId, String listMode, String pageSize, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_ALBUM_GETLIST_IMAGE4MOVE);
		req.setParam("PI1", type);
		req.setParam("PL1", targetPk);
		req.setParam("PL2", lastFileId);
		req.setParam("PI2", pageSize);
		req.setParam("PS1", listMode);
		return doPostHttp(req);
	}
	
	
	/**
	 * 썸네일 정보를 가져옴
	 * @param fileIds
	 */
	public static BoardResponse getThumbnails(String fileIds, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_GET_THUMBNAILS);
		req.setParam("PS1", fileIds);
		return doPostHttp(req);
	}
	
	/**
	 * 북마크 리스트 가져오기
	 * 
	 * @param sType				0:전체 가져오기 1:개별 유저
	 * @param targetPk			전달파라메터는 uopk 사용, 개별 유저 생성을 원할 시 필요
	 * @param lastBno			최신글 리스트 생성을위한 조회 시작 파라메터 Ex) 1234
	 * @param listMode			리스트 모드 0:사용자정보,위치정보,업데이트 등의 정보를 같이 줌, 1:추가정보를 주지 않음
	 * @param pageSize			받을 게시물 개수 Ex) 10
	 * @param existBNOs			이전 리스트의 게시물 고유번호 Ex) AEFC0099,CCED1123,BBAC2342
	 */
	public static BoardResponse getBookmarkList(String sType, String targetPk, String lastBno, String listMode, String pageSize, String existBNOs, boolean bSSL) {
		BoardRequest req = getRequest(403);
			
		req.setParam(BoardRequest.getKey(BoardParams.KEY_STYPE), sType);			// 0:전체 가져오기 1:개별 유저
		req.setParam(BoardRequest.getKey(BoardParams.KEY_TARGETPK), targetPk);		// 전달파라메터는 uopk 사용, 개별 유저 생성을 원할 시 필요
		req.setParam(BoardRequest.getKey(BoardParams.KEY_LASTBNO), lastBno);				// 최신글 리스트 생성을위한 조회 시작 파라메터 Ex) 1234
		req.setParam(BoardRequest.getKey(BoardParams.KEY_PAGELISTSIZE), pageSize);		// 받을 게시물 개수 Ex) 10
		req.setParam(BoardRequest.getKey(BoardParams.KEY_LISTMODE), listMode);		// 리스트 모드 0:사용자정보,위치정보,업데이트 등의 정보를 같이 줌, 1:추가정보를 주지 않음
		req.setParam(BoardRequest.getKey(BoardParams.KEY_EXISTBNO), existBNOs);		// 이전 리스트의 게시물 고유번호 Ex) AEFC0099,CCED1123,BBAC2342
		return doPostHttp(req);
	}
	
	/**
	 * 북마크 추가 (bno)
	 */
	public static BoardResponse addBookmark(String bno, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_BOOKMARK_ADD);
		req.setParam("PL1", bno);
		return doPostHttp(req);
	}

	/**
	 * 북마크 삭제 (bno)
	 */
	public static BoardResponse deleteBookmark(String bno, boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_BOOKMARK_DELETE);
		req.setParam("PL1", bno);
		return doPostHttp(req);
	}

	/**
	 * 북마크된 bno 리스트 가져오기
	 */
	public static BoardResponse getBookmarkBnos(boolean bSSL) {
		BoardRequest req = getRequest(BoardRequest.IMODE_BOOKMARK_BNOS);
		return doPostHttp(req);
	}
}
