package com.melrenia.nearbig.protocol;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.conf.ServerInfo;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.SocketUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Locale;

/**
 * 채팅 서버 프로토콜 API 클라이언트.
 * @see ChatRequest
 * @see ChatResponse
 *
 */
public class ChatProtocolHelper {
    private static final String TAG = "ChatView";

    /** 멤버 구분자 */
    public static final String SEP_MEMBER = "%";
    /** 전화번호 분류 구분자 */
    public static final String SEP_PHONENAME = ";";

    public static ChatResponse doPostHttp(ChatRequest req) {
        String tPhoneNum = "YOUR_16BYTE_KEY_";
        //받아질 결과값
        String resParam = null;

        SocketChannel sc = null;

        try {
            SocketUtil su = new SocketUtil();

            byte[] bParams = req.getEncParams4Tcp(tPhoneNum);
            byte[] bParamSize = ByteUtils.toBytes(bParams.length);

            //소켓채널
            sc = SocketChannel.open(new InetSocketAddress(ServerInfo.CHAT_SVR, ServerInfo.CHAT_SVR_PORT));
            //전송할 데이터: 4바이트 길이 + 본문
            ByteBuffer bb = ByteBuffer.allocate(bParams.length + 4);
            bb.put(bParamSize);
            bb.put(bParams);
            ((Buffer) bb).flip();
            //타임아웃 설정
            su.write(sc, bb, 100, 100);
            //읽기
            ByteBuffer bResSize = ByteBuffer.allocate(4);
            su.read(sc, bResSize, 100, 100);
            int resSize = ByteUtils.toInt(bResSize.array());
            if (resSize < 0) {
                throw new IOException("invalid response size: " + resSize);
            }
            //본문은 수신되는 만큼 나누어 읽음
            ByteArrayOutputStream resOut = new ByteArrayOutputStream(Math.min(resSize, 8192));
            ByteBuffer bRes = ByteBuffer.allocate(Math.min(resSize, 8192));
            int remaining = resSize;
            while (remaining > 0) {
                ((Buffer) bRes).clear();
                ((Buffer) bRes).limit(Math.min(remaining, bRes.capacity()));
                su.read(sc, bRes, 100, 100);
                int got = bRes.position();
                resOut.write(bRes.array(), 0, got);
                remaining -= got;
                if (got < bRes.limit()) {
                    break;
                }
            }
            resParam = new String(resOut.toByteArray());
        } catch (IOException e) {
            resParam = "resCode=80009"
                    + "&resMsg=" + ByteUtils.toHexString((NeMoimActivity.getContext().
                    getString(R.string.msg_error_server_connect) + "(io)").getBytes());

            e.printStackTrace();
        }catch (UnresolvedAddressException e) {
            resParam = "resCode=80009"
                    + "&resMsg=" + ByteUtils.toHexString((NeMoimActivity.getContext().
                    getString(R.string.msg_error_server_connect) + "(io)").getBytes());

            e.printStackTrace();
        }  catch (Exception ex) {
            resParam = "resCode=80001"
                        + "&resMsg=" + ByteUtils.toHexString((NeMoimActivity.getContext().
                            getString(R.string.msg_error_unprepared) + "(ex)").getBytes());

            ex.printStackTrace();

        }finally{
            try {
                sc.close();
            } catch (Exception e) {
            }
        }

        return new ChatResponse(tPhoneNum, resParam);
    }

    public static ChatRequest getRequest(int inputmode, boolean QMode) {

    	return getRequest(inputmode, true, QMode);
    }

    public static ChatRequest getRequest(int inputmode, boolean bSetREnv, boolean QMode) {
        ChatRequest req = new ChatRequest();
        NMConfiguration conf = NMConfiguration.getInstance(NeMoimActivity.getContext());
    	//필수구성 정보 전달
    	req.setParam(ChatRequest.HKEY_VERSION, conf.getVersionOsProtocalver());
    	req.setParam(ChatRequest.HKEY_LANGCODE, Locale.getDefault().getLanguage().toUpperCase());
    	req.setParam(ChatRequest.KEY_INPUTMODE, Integer.toString(inputmode));
    	req.setParam(ChatRequest.KEY_USERUDPK, conf.getUDPK());
    	req.setParam(ChatRequest.KEY_LOPWD, conf.getLockPasswd()==null?"":conf.getLockPasswd());
    	req.setParam(ChatRequest.KEY_CLIENTID, conf.getIMEI());
    	req.setParam(ChatRequest.KEY_SHPHONE, conf.getPhoneCountryNum()==null?"":conf.getPhoneCountryNum());

    	if(bSetREnv) {
    		setREnv(req, QMode);
    	}

    	return req;
    }


    private static void setREnv(ChatRequest req, boolean QMode) {
    	NMConfiguration conf = NMConfiguration.getInstance(NeMoimActivity.getContext());
        //기타 환경설정
        //펀치 레벨(펀처 구동상태또는 조건)
        req.setParam(ChatRequest.KEY_P2P, conf.getPunchReadyStatus());
        //펀치 로그아웃 변경값
        req.setParam(ChatRequest.KEY_PCO, conf.getPunchLogoutChangedValue());
        //직전 동기화 메시지ID
        if (QMode) {
        	req.setParam(ChatRequest.KEY_LASTMSGID, -1L);
        } else {
        	req.setParam(ChatRequest.KEY_LASTMSGID, conf.getSyncChatSEQ());
        }

    }

    public static void setREnv(String params) {
    	NMConfiguration conf = NMConfiguration.getInstance(NeMoimActivity.getContext());
    	//펀치 레벨(펀처 구동상태또는 조건)
    	params += "&" + ChatRequest.KEY_P2P + "=" + conf.getPunchReadyStatus();
    	//펀치 로그아웃 변경값
    	params += "&" + ChatRequest.KEY_PCO + "=" + conf.getPunchLogoutChangedValue();
    	//직전 동기화 메시지ID
    	params += "&" + ChatRequest.KEY_LASTMSGID + "=" + conf.getSyncChatSEQ();
    }

    //******************************************************************************
    //메시지 및 채팅방. API(1.*공용)
    //******************************************************************************
    /**
     * 메시지 및 채팅방 수신
     * @param roomNum 채팅방 번호
     * @param readMsgIds 당일 읽은 메시지 ID 정보
     */
    public static ChatResponse recvMessage(String roomNum, String readMsgIds, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_RECVMSG, QMode);

    	req.setParam(ChatRequest.KEY_ROOMNUM, roomNum);
        req.setParam(ChatRequest.KEY_READMSGIDS, readMsgIds);

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 채팅방 생성
     *
     * @param sendMsg 최초 전송 메시지
     */
    public static ChatResponse makeChatRoom(int roomType, String roomTitle
                    , long[] targetUopk, String sendMsg, String inEmo, String gpk,
                    String timerSet, String secType, String secKeyJson,
                    String secKeyVer, boolean QMode, boolean bSSL) {

        //그룹방(2)이 아닌 경우 대상 클라이언트 정보가 없으면 예외처리함
        if (roomType != 2 && (targetUopk == null || targetUopk.length == 0)) {
        	return null;
        }

    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_MAKEROOM, QMode);

        //방명
    	req.setParam(ChatRequest.KEY_ROOMNANE, roomTitle);

        //그룹 유형
    	req.setParam(ChatRequest.KEY_ROOMTYPE, Integer.toString(roomType));

    	//모임은 모임ID를 알려줌
    	if (roomType == ChatRequest.ROOMTYPE_MOIM) {
    		req.setParam(ChatRequest.KEY_MOIMID, gpk);
    	}

    	//초대멤버
        StringBuilder sbTargetUopk = new StringBuilder();
        if (targetUopk != null) {
        	for (int i=0; i<targetUopk.length; i++) {
        		sbTargetUopk.append(targetUopk[i]);
        		sbTargetUopk.append(ChatProtocolHelper.SEP_MEMBER);
        	}
        }
    	req.setParam(ChatRequest.KEY_TARGETPKS, sbTargetUopk.toString());

        //최초 전송 메시지
        if (sendMsg != null) {
        	req.setParam(ChatRequest.KEY_MESSAGE, sendMsg);
        	req.setParam(ChatRequest.KEY_INEMO, inEmo);
        }

        req.setParam("PI1", timerSet);
        req.setParam("PI2", secType);
        req.setParam("PS1", secKeyJson);
        req.setParam("PL1", secKeyVer);

        //암호화 메시지 전송 설정 여부
        req.bEncryptedMessage = secType.equals("1");

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 멤버 초대
     * @param roomNum
     * @param targetUopksep 초대대상들
     * @param readMsgIds 당일 읽은 메시지 ID 정보
     */
    public static ChatResponse inviteMember(String roomNum, String targetUopksep
    				, String readMsgIds, String timerSet
    				, String secType, String secKeyJson, String secKeyVer
    				, boolean QMode, boolean bSSL) {
    	//req
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_INVITE, QMode);

    	//타겟 대상 설정
    	req.setParam(ChatRequest.KEY_ROOMNUM, roomNum);
    	req.setParam(ChatRequest.KEY_TARGETPKS, targetUopksep);
    	if(readMsgIds != null && readMsgIds.length() > 0) {
            req.setParam(ChatRequest.KEY_READMSGIDS, readMsgIds);
    	}
        req.setParam("PI1", timerSet);
    	req.setParam("PI2", secType);
    	req.setParam("PS1", secKeyJson);
    	req.setParam("PL1", secKeyVer);

        req.bEncryptedMessage = false;

    	return ChatProtocolHelper.doPostHttp(req);
    }


    /**
     * 멤버 자신의 방에서 탈퇴.
     *
     * @param roomNum
     * @param readMsgIds
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse exitRoom(String roomNum, String readMsgIds, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_EXITROOM, QMode);

    	req.setParam(ChatRequest.KEY_ROOMNUM, roomNum);

    	if(readMsgIds != null && readMsgIds.length() > 0) {
            req.setParam(ChatRequest.KEY_READMSGIDS, readMsgIds);
    	}

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 메시지 전송
     * @param roomNum
     * @param message
     * @param inEmo
     * @param readMsgIds 당일 읽은 메시지 ID 정보
     * @param secType 0이면 일반메시지, 1이면 암호화
     * @param secKeyVer 보내는 메시지의 암호키 버전
     */
    public static ChatResponse sendMessage(int cmd, String roomNum, String message, String inEmo
    		, String readMsgIds, String timerSet, String secType
    		, String secKeyVer, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(cmd, QMode);

    	req.setParam(ChatRequest.KEY_ROOMNUM, roomNum);
    	req.setParam(ChatRequest.KEY_MESSAGE, message);
    	if (cmd == ChatRequest.IMODE_CHAT_SENDMSG) {
    		req.setParam(ChatRequest.KEY_INEMO, inEmo);
    	}
        if(readMsgIds != null && readMsgIds.length() > 0) {
            req.setParam(ChatRequest.KEY_READMSGIDS, readMsgIds);
        }
    	req.setParam("PI1", timerSet);
        if (secType != null) {
        	req.setParam("PI2", secType);
        	//공유파일(14), 클라우드(15) 메시지는 항상 암호화
        	if(ChatRequest.IMODE_CHAT_SENDMSG4SFILE == cmd || ChatRequest.IMODE_CHAT_SENDMSG4CLOUD == cmd) {
        		req.bEncryptedMessage = true;
            } else {
            	req.bEncryptedMessage = secType.equals("1")?true:false;
            }
        } else {
            req.bEncryptedMessage = false;
        }
    	req.setParam("PL1", secKeyVer);

    	return ChatProtocolHelper.doPostHttp(req);
    }

    public static ChatResponse sendMessage(String roomNum, String message, String inEmo
    		, String readMsgIds, String timerSet, String secType
    		, String secKeyVer, boolean QMode, boolean bSSL) {
    	return sendMessage(ChatRequest.IMODE_CHAT_SENDMSG, roomNum, message, inEmo, readMsgIds
    						, timerSet, secType, secKeyVer, QMode, bSSL);
    }

    public static ChatResponse sendMessage4Sfile(String roomNum, String message
    		, String readMsgIds, String timerSet, String secType, String secKeyVer, boolean QMode, boolean bSSL) {
    	return sendMessage(ChatRequest.IMODE_CHAT_SENDMSG4SFILE, roomNum, message, null, readMsgIds
    						, timerSet, secType, secKeyVer, QMode, bSSL);
    }

    public static ChatResponse sendMessage4Cloud(String roomNum, String message
    		, String readMsgIds, String timerSet, String secType, String secKeyVer, boolean QMode, boolean bSSL) {
    	return sendMessage(ChatRequest.IMODE_CHAT_SENDMSG4CLOUD, roomNum, message, null, readMsgIds
    						, timerSet, secType, secKeyVer, QMode, bSSL);
    }

    /**
     * 채팅방 정보
     * @param roomNum
     * @param readMsgIds 당일 읽은 메시지 ID 정보
     */
    public static ChatResponse getRoomInfo(String roomNum, String readMsgIds, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_ROOMINFO, QMode);

    	req.setParam(ChatRequest.KEY_ROOMNUM, roomNum);
        if(readMsgIds != null && readMsgIds.length() > 0) {
            req.setParam(ChatRequest.KEY_READMSGIDS, readMsgIds);
        }

    	return ChatProtocolHelper.doPostHttp(req);
    }


    /**
     * 방멤버 강제 퇴장
     * @param roomNum
     * @param targetPks
     * @param bSSL
     * @return
     */
    public static ChatResponse forceExitMember(String roomNum, String targetPks, String readMsgIds
    											, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_FORCEEXIT, QMode);

    	//타겟 대상 설정
    	req.setParam(ChatRequest.KEY_ROOMNUM, roomNum);
    	req.setParam(ChatRequest.KEY_TARGETPKS, targetPks);
    	if(readMsgIds != null && readMsgIds.length() > 0) {
            req.setParam(ChatRequest.KEY_READMSGIDS, readMsgIds);
    	}

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 키 포워딩
     * @param roomNum
     * @param targetPk
     * @param secureKey
     * @param secKeyVer
     * @param readMsgIds
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse forwardSecureKey(String roomNum, String targetPk, String secureKey
    											, String secKeyVer, String readMsgIds, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_FORWARDSECKEY, QMode);

    	req.setParam(ChatRequest.KEY_ROOMNUM, roomNum);
    	req.setParam("PL1", targetPk);
    	req.setParam("PBX1", secureKey);
    	req.setParam("PL2", secKeyVer);
    	if(readMsgIds != null && readMsgIds.length() > 0) {
            req.setParam(ChatRequest.KEY_READMSGIDS, readMsgIds);
    	}

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 키 요청
     * @param roomNum
     * @param pubKey
     * @param keyExpire
     * @param secKeyVer
     * @param readMsgIds
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse requestSecureKey(String roomNum, String pubKey, String keyExpire
    											, String secKeyVer, String readMsgIds, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_REQUESTSECKEY, QMode);

    	req.setParam(ChatRequest.KEY_ROOMNUM, roomNum);
    	req.setParam("PBX1", pubKey);
    	req.setParam("PL1", keyExpire);
    	req.setParam("PL2", secKeyVer);
    	if(readMsgIds != null && readMsgIds.length() > 0) {
            req.setParam(ChatRequest.KEY_READMSGIDS, readMsgIds);
    	}

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 메시지 회수
     * @param roomNum
     * @param delmsgids
     * @param bSSL
     * @return
     */
    public static ChatResponse collectMsg(String roomNum, String delmsgids, String readMsgIds, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_COLLECTMSG, QMode);

    	req.setParam(ChatRequest.KEY_ROOMNUM, roomNum);
        req.setParam(ChatRequest.KEY_MESSAGE, delmsgids);
        if(readMsgIds != null && readMsgIds.length() > 0) {
            req.setParam(ChatRequest.KEY_READMSGIDS, readMsgIds);
        }
        req.bEncryptedMessage = true;

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 방 시크릿 확인 타이머 설정
     * @param roomNum
     * @param timerSet
     * @param readMsgIds
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse setTimer(String roomNum, String timerSet, String readMsgIds
    										, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_SETTIMER, QMode);

    	req.setParam(ChatRequest.KEY_ROOMNUM, roomNum);
        req.setParam("PI1", timerSet);
        if(readMsgIds != null && readMsgIds.length() > 0) {
            req.setParam(ChatRequest.KEY_READMSGIDS, readMsgIds);
        }

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 클라우드 파일 다운로드 요청
     * @param roomno
     * @param msgno
     * @param fileKey
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse requestedCloudFileDownload(String roomno, String msgno, String fileKey
    														, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_REQUESTED_CFILE_DOWNLOAD, QMode);

    	req.setParam("PL1", roomno);
    	req.setParam("PL2", msgno);
    	req.setParam("PS1", fileKey);

    	return ChatProtocolHelper.doPostHttp(req);
    }


    //******************************************************************************
    //메시지 및 채팅방. API(1.*공용)끝.
    //******************************************************************************
    /**
     * 공유채팅방의 과거 메시지 수신
     * 점진적 동기화 환경값 없음
     *
     * @param lastMsgID 수신 기준 메시지 ID
     * @param pageSize 최대 수신 건
     * @param QMode
     * @param bSSL
     */
    public static ChatResponse getPrevChatMessage(String lastMsgID, String pageSize, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_GETPREVMSG, false, QMode);

    	req.setParam("PL1", lastMsgID);
    	req.setParam("PI1", pageSize);

    	return ChatProtocolHelper.doPostHttp(req);
    }


    //******************************************************************************
    //공유파일및 공유그룹 API
    //******************************************************************************

    /**
     * 기본 공유그룹 생성
     * @param gName
     * @param targetPks
     * @param fNames
     * @param from
     * @param timerSet
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse addSharedGroup(String gName, String targetPks, String fNames
    			, String from, String timerSet, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_ADDSGROUP, QMode);

        req.setParam(ChatRequest.KEY_GNAME, gName);
        if (targetPks.length() > 0) req.setParam(ChatRequest.KEY_TARGETPKS, targetPks);
        if (fNames.length() > 0) req.setParam(ChatRequest.KEY_FNAMES, fNames);
        req.setParam("PI1", from);
        req.setParam("PI2", timerSet);

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 기본그룹 명 변경
     * @param sgid
     * @param gName
     * @param timerSet
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse editSharedGroupName(String sgid, String gName
		, String timerSet, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_EDTSGROUPNAME, QMode);

		req.setParam(ChatRequest.KEY_SGSEQ, sgid);
		req.setParam(ChatRequest.KEY_GNAME, gName);
		req.setParam("P21", timerSet);

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 친구 공유 멤버 수정
     * @param sgid
     * @param targetPks '%'로 분리
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse editSharedGroupMems(String sgid, String targetPks
    												,boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_EDTSGROUPMEMS, QMode);

		req.setParam(ChatRequest.KEY_SGSEQ, sgid);
		req.setParam(ChatRequest.KEY_TARGETPKS, targetPks);

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 기본 그룹 영구 삭제
     * @param sgroupid
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse delSharedGroup(String sgroupid, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_DELSGROUP, QMode);

		req.setParam(ChatRequest.KEY_SGSEQ, sgroupid);

    	return ChatProtocolHelper.doPostHttp(req);
    }


    /**
     * 공유 파일 리스트 요청
     * @param sType
     * @param targetPk 검색대상 클라이언트
     * @param ftype 검색대상 미디어 타입
     * @param searchW 검색어
     * @param firstId 페이징 시작 파일 ID
     * @param listMode 리스트 모드
     * @param pageListSize 한번에 보여질 페이지 사이즈
     * @param addClude
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse getSharedFListNew(String sType, String targetPk, String ftype
    		, String searchW, String firstId	//페이징 정보
    		, String listMode, String pageListSize, String addClude, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_GETLISTNEW, QMode);

		req.setParam(ChatRequest.KEY_STYPE, sType);
		req.setParam(ChatRequest.KEY_TARGETPK, targetPk);
		req.setParam(ChatRequest.KEY_FTYPE, ftype);
		req.setParam(ChatRequest.KEY_FNAME, searchW);
		req.setParam(ChatRequest.KEY_FIRSTFILEID, firstId);
		req.setParam(ChatRequest.KEY_LISTMODE, listMode);
		req.setParam(ChatRequest.KEY_PAGELISTSIZE, pageListSize);
		req.setParam("PI1", addClude);

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * WIFI 공유
     * @param WSSID
     * @param targetType
     * @param ftype
     * @param searchW
     * @param firstIdx
     * @param listMode
     * @param limit
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse getSharedFListNew4WIFI(String WSSID, String targetType, String ftype, String searchW,
			String firstIdx, String listMode, String limit, boolean QMode, boolean bSSL) {

    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_GETLISTNEW4WIFISAMEAP, QMode);
		req.setParam("PSX1", WSSID);
		req.setParam("PI1", targetType);
		req.setParam("PI2", ftype);
		req.setParam("PSX2", searchW);
		req.setParam("PL1", firstIdx);
		req.setParam("PI3", limit);
		req.setParam("PS1", listMode);

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * WIFI USER
     * @param WSSID
     * @param ftype
     * @param searchW
     * @param firstIdx
     * @param listMode
     * @param limit
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse getSharedFListNew4WIFIUser(String WSSID, String ftype, String searchW,
			String firstIdx, String listMode, String limit, boolean QMode, boolean bSSL) {

    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_GETLISTNEW4WIFIUSER, QMode);
		req.setParam("PSX1", WSSID);
		req.setParam("PI1", ftype);
		req.setParam("PSX2", searchW);
		req.setParam("PL1", firstIdx);
		req.setParam("PI2", limit);
		req.setParam("PS1", listMode);

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 공유 그룹에 파일 추가
     * @param sgseq
     * @param fNames
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse addSharedFile(String sgseq, String fNames
    		, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_ADD, QMode);

		req.setParam(ChatRequest.KEY_SGSEQ, sgseq);
		if (fNames.length() > 0) req.setParam(ChatRequest.KEY_FNAMES, fNames);

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 공유 그룹에 있는 컨텐츠를 삭제한다.
     * sgseq가 null이면 그룹 지정 없이 삭제한다.
     * @param sgseq
     * @param fUids
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse delSharedFile(String sgseq, String fUids
    											, boolean QMode, boolean bSSL) {
    	ChatRequest req;
    	if(sgseq != null) {
    		req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_DELBYMGMT, QMode);
    		req.setParam(ChatRequest.KEY_SGSEQ, sgseq);
    	} else {
    		req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_DELNOEXISTS, QMode);
    	}
    	req.setParam(ChatRequest.KEY_FILEUIDS, fUids);

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 공유 파일 정보 삭제
     * @param fIds
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse delSharedFileInfo(String fIds, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_DELDOWNINFO, QMode);

		req.setParam("PS1", fIds);

    	return ChatProtocolHelper.doPostHttp(req);
    }

    public static ChatResponse getNearFiles(String ftype, String searchW, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_NEARSEARCH, QMode);

        req.setParam(ChatRequest.KEY_FTYPE, ftype);
        req.setParam(ChatRequest.KEY_FNAME, searchW);

        return ChatProtocolHelper.doPostHttp(req);
    }


    /**
     * 파일 또는 링크 요청
     * @param fId
     * @param alternateProfileCode
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse requestSharedFile(String fId, String alternateProfileCode, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_REQUEST, QMode);

        req.setParam(ChatRequest.KEY_FILEID, fId);
    	req.setParam("PI1", alternateProfileCode);

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 파일 또는 링크 요청(다건)
     * @param fIds
     * @param bSSL
     * @return
     */
    public static ChatResponse requestSharedFiles(String fIds, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_REQUEST_MULTI, QMode);

        req.setParam(ChatRequest.KEY_FILEIDS, fIds);

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 다운로드 거절
     * @param rejectInfos json type
     * @param noRelatedUsers
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse requestDenySharedFile(String rejectInfos, String noRelatedUsers
    													, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_REQUEST_DENY, QMode);

    	req.setParam(ChatRequest.KEY_REJECTINFOS, rejectInfos);
    	if(noRelatedUsers != null) {
        	req.setParam("PS1", noRelatedUsers);
    	}

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 다운로드 취소
     * @param fId
     * @param noRelatedUsers
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse requestCancelSharedFile(String fId, String noRelatedUsers
    													, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_REQUEST_CANCEL, QMode);

    	req.setParam(ChatRequest.KEY_FILEIDS, fId);
    	if(noRelatedUsers != null) {
        	req.setParam("PS1", noRelatedUsers);
    	}

    	return ChatProtocolHelper.doPostHttp(req);
    }


    /**
     * 수신 확인 응답
     * @param acceptInfos json type
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse requestAcceptSharedFile(String acceptInfos, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_REQUEST_ACCEPT, QMode);

    	req.setParam(ChatRequest.KEY_ACCEPTINFOS, acceptInfos);

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 파일 다운로드 완료 보고
     * @param fIDs
     * @param doneUdpks
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse setSFileDownloadDone(String fIDs, String doneUdpks
    												, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_DOWNLOAND_DONE, QMode);

		req.setParam("PS1", fIDs);
		if(doneUdpks != null && doneUdpks.length() > 0) {
			req.setParam("PS2", doneUdpks);
		}
		req.setParam("PL1", (NMConfiguration.getInstance(NeMoimActivity.getContext())).getSyncChatSEQ());

    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 파일 링크 조회
     * @param fIDs
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse querySFLinker(String fIDs, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_QUERY_LINKER, QMode);

		req.setParam("PS1", fIDs);
    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * 관계 해제 유저 등록
     * @param targetUdpk
     * @param hasSfileRequestByMe
     * @param QMode
     * @param bSSL
     * @return
     */
    public static ChatResponse setNoRelateUser(String targetUdpk, String hasSfileRequestByMe
    											, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_NO_RELATE_USER, QMode);

		req.setParam(ChatRequest.KEY_TARGETUDPK, targetUdpk);
		//hasSfileRequestByMe가 "1"이면 마지막 동기화 SEQ를 바인딩(0이면 1)
		if(hasSfileRequestByMe != null && hasSfileRequestByMe.equals("1")) {
			long seqno = NMConfiguration.getInstance(NeMoimActivity.getContext()).getSyncChatSEQ();

			if(seqno == 0) {
				req.setParam("PL1", 1L);
			} else {
				req.setParam("PL1", seqno);
			}
		} else {
			req.setParam("PL1", "0");
		}
    	return ChatProtocolHelper.doPostHttp(req);
    }

    /**
     * push relay 등록
     * @param targetUdpks
     * @param bSSL
     * @return
     */
    public static ChatResponse registerRelay(String targetUdpks, boolean QMode, boolean bSSL) {
    	ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_RELAYREGISTER, QMode);

		req.setParam("PS1", targetUdpks);

    	return ChatProtocolHelper.doPostHttp(req);
    }


    /**
     * 전송 실패시 재전송 메소드.
     * 쿼리 스트링으로 된 jobdata를 파싱하여 재전송함.
     *
     * @param jobdata
     * @return
     */
    public static ChatResponse sendFailRetry(String jobdata, boolean bSetEnv, boolean bQMode, boolean bSSL) {
    	ChatRequest req = new ChatRequest();

    	//쿼리스트링으로 구성된 reqParam을 파싱해서 ChatRequest 객체의 param에 담음.
    	req.parseParamString(jobdata);

    	//필요시에는 전송 시점의 값으로 재조합함.
    	if (bSetEnv) {
    		setREnv(req, bQMode);
    	}

    	return ChatProtocolHelper.doPostHttp(req);
    }
}
