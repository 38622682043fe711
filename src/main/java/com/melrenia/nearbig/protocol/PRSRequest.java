/*
 * Builds this device's status record as a 15-slot string array inherited from PRSData, and turns
 * it into the ';'-separated lines sent to the PRS server and the punch service. The constructor
 * runs init, which fills the slots from configuration, the PunchClient state, the network
 * interfaces and the previously uploaded record passed as lastInfo, and also stores CPU, RAM and
 * SSID values in fields. getRegisterCommand and the getInfo4 methods then read those slots in
 * fixed orders. init never writes slot 13; only the setPunchID methods do, and setExternalIP
 * rewrites slot 9 afterwards.
 */
package com.melrenia.nearbig.protocol;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.punch.PunchClient;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.HangulUtils;
import com.melrenia.util.NetUtils;
import com.melrenia.util.StringUtil;
import com.melrenia.util.ToolTip;

import java.net.InetAddress;

public class PRSRequest extends PRSData {
	/**
	 * Set by init and read only by getRegisterCommand, which sends them in hex.
	 */
	public long cpuSpeedMax;
	public long memoryTotal;
	public String gcmInfo;
	/**
	 * Set from Get_WIFIInfo when the device is on Wi-Fi and not acting as an access point, and
	 * cleared when it is not on Wi-Fi; getPRSFormatedWIFISSID turns null into an empty field.
	 */
	public String _wifiSSID = null;
	private Context _context;

	public PRSRequest(Context context, PRSRule prsRule, String lastInfo) {
		_context = context;
		init(prsRule, lastInfo);
	}

	public void init(PRSRule prsRule, String lastInfo) {
		// Read before slot 9 is rewritten below.
		String prevExternalIP = objectAt(9); // 현재 외부IP를 기억

		try {
			NMConfiguration conf = NMConfiguration.getInstance(_context);
			// An existing array is reused on a repeated init, so slot 13 and any slot skipped
			// below keep their earlier values.
			if (_arrayPRSData == null) {
				_arrayPRSData = new String[15];
			}

			_arrayPRSData[0] = Long.toHexString(conf.getUDPK()).toUpperCase(); // Device/UDPK
			// Only the exact string "1" gives "1"; any other status gives "0".
			if (conf.getPunchReadyStatus().equals("1")) { // PunchReadyStatus/AllowPunchProcessing
															// 값이 1이면
				_arrayPRSData[1] = "1";
			} else {
				_arrayPRSData[1] = "0";
			}

			// Slots 2 and 3 both fall back to "0" when there is no PunchClient instance or it is
			// not connected.
			PunchClient pc = PunchClient.getInstance(null);

			if (pc != null) {
				if (!pc.isConnected()) { // 처리불가
					_arrayPRSData[2] = "0";
					_arrayPRSData[3] = "0";
				} else {
					_arrayPRSData[2] = String.valueOf(pc.getSendFileStatus()); // PunchClient.getSendFileStatus()
					_arrayPRSData[3] = "1"; // 처리가능
				}
			} else {
				_arrayPRSData[2] = "0";
				_arrayPRSData[3] = "0";
			}

			_arrayPRSData[4] = NetUtils.getCommVender(_context);

			// Slot 5 is read again further down to decide whether Wi-Fi details are fetched.
			if (NetUtils.isWifiConnected(_context)) {
				_arrayPRSData[5] = "B";
			} else {
				_arrayPRSData[5] = "A";
			}

			_arrayPRSData[6] = "B"; // Interface Method

			InetAddress localAddr = NetUtils.getLocalIp(_context);

			if (localAddr != null) {
				_arrayPRSData[7] = convertAddr2PRSFormat(localAddr);
			} else {
				_arrayPRSData[7] = "";
			}

			// Without a local address slot 8 is not written at all. A failed mask lookup is logged
			// and leads to an empty slot 8.
			if (localAddr != null) {
				InetAddress netMask = null;
				try {
					netMask = NetUtils.getSubnetMask(_context, localAddr);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (netMask != null) {
					_arrayPRSData[8] = getMaskedIP(localAddr, netMask);
				} else {
					_arrayPRSData[8] = "";
				}
			}

			_arrayPRSData[9] = (prevExternalIP != null) ? prevExternalIP : ""; // 외부
																				// IP
																				// 디바이스에서
																				// 얻을 수
																				// 없다. PRS로
																				// 보고되는
																				// 외부Address

			_arrayPRSData[10] = "0";

			// Only a configured value of exactly 1 gives "A".
			if (conf.getSFileWifiOnly() == 1) {
				_arrayPRSData[11] = "A";
			} else {
				_arrayPRSData[11] = "B";
			}

			cpuSpeedMax = NetUtils.getMaxCPUFreqMHz();
			memoryTotal = NetUtils.getTotalRAM(_context);

			// The previous record supplies the old BSSID (slot 12) and the address in slot 9.
			PRSData lastData = new PRSData(lastInfo, false, false);
			Context context = _context;
			Context context1 = _context;
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			// In access-point mode the device's own MAC stands in for the BSSID, and slot 14 is
			// always "0".
			if (NetUtils.getWifiAPState(wifiManager) == NetUtils.WIFI_AP_STATE_ENABLED) { // AP
																							// Mode가
																							// Enable

				String mymac = NetUtils.getLocalMacAddr(_context);
				String[] mac = mymac.split(":");
				String wifi_BSSID = "";

				// Each octet is zero-padded to two characters and the colons are dropped, e.g.
				// "2:1a:3" becomes "021a03".
				for (int i = 0; i < mac.length; i++) {
					if (mac[i].length() < 2) {
						wifi_BSSID += "0" + mac[i];
					} else {
						wifi_BSSID += mac[i];
					}
				}

				_arrayPRSData[12] = wifi_BSSID; // DeviceInfo3
				_arrayPRSData[14] = "0"; // 위치정보 변경이 없어서 PRS 전송 불필요
			} else {
				if (_arrayPRSData[5].equals("B")) {
					String[] wifiinfo = NetUtils.Get_WIFIInfo(_context);
					String bssid = null;

					if (wifiinfo != null) {
						bssid = wifiinfo[0];
						_wifiSSID = wifiinfo[1];
					}

					if (bssid != null) {
						String[] mac = bssid.split(":");
						String nBSSID = "";

						for (int i = 0; i < mac.length; i++) {
							if (mac[i].length() < 2) {
								nBSSID += "0" + mac[i];
							} else {
								nBSSID += mac[i];
							}
						}

						_arrayPRSData[12] = nBSSID; // DeviceInfo3
					} else {
						_arrayPRSData[12] = "";
					}
				} else { // 무선LAN을 사용하지 않음
					_wifiSSID = null;
					_arrayPRSData[12] = "";
				}

				String lastBSSID = lastData.objectAt(12); // 이전에 업로드 된 DeviceInfo3

				// Slot 14 asks for an update when there is no earlier BSSID or it differs. For
				// example, an earlier "001122aabbcc" and a current "" after leaving Wi-Fi gives
				// "1".
				if ((lastBSSID == null) || ((lastBSSID != null) && (!_arrayPRSData[12].equals(lastBSSID)))) {
					_arrayPRSData[14] = "1"; // 위치정보 변경시 PRS 업데이트 요구
				} else {
					_arrayPRSData[14] = "0"; // 위치정보 변경이 없어서 PRS 전송 불필요
				}
			}

			// Slot 9 ends up as the address from lastInfo, replacing the value written above.
			_arrayPRSData[9] = lastData.objectAt(9); // 마지막으로 받은 정보에 있던 Address
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one CRLF-terminated line starting with '~': UDPK, local IP, masked IP, send status,
	 * CPU, RAM, ruleVer, slots 10, 4, 5, 11, 6, 1 and 3, then latitude and longitude, BSSID, SSID,
	 * the update flag, the external address, the previous PunchID and a fresh PunchID.
	 */
	public String getRegisterCommand(int ruleVer) {
		StringBuilder sb = new StringBuilder();

		String cpuV = "0";
		if (cpuSpeedMax > 0) {
			// For example, cpuSpeedMax 1800 is sent as "708"; zero or a negative value is sent as
			// "0".
			cpuV = Integer.toHexString((int) cpuSpeedMax).toUpperCase();
		}

		String memV = "0";
		if (memoryTotal > 0) {
			// Bytes are converted to MiB before hex, e.g. 2147483648 bytes gives 2048 and then
			// "800".
			memV = Integer.toHexString((int) (memoryTotal / (1024 * 1024))); // Total
																				// RAM
																				// in
																				// hex
																				// format
		}

		sb.append("~").append(_arrayPRSData[0]).append(";").append(_arrayPRSData[7]).append(";").append(_arrayPRSData[8]).append(";").append(_arrayPRSData[2]).append(";") // Send File Status
				.append(cpuV).append(";") // CPU Speed
				.append(memV).append(";") // Memory Amount in Hex String
				.append(Integer.toString(ruleVer)).append(";").append(_arrayPRSData[10]).append(";").append(_arrayPRSData[4]).append(";").append(_arrayPRSData[5]).append(";").append(_arrayPRSData[11]).append(";").append(_arrayPRSData[6]).append(";").append(_arrayPRSData[1]).append(";") // PunchReady
				.append(_arrayPRSData[3]); // PunchAvailable

		// Coordinates are appended only when the configuration allows it and both location
		// permissions are granted; otherwise "999;999" stands in.
		if (NMConfiguration.getInstance(_context).allowSearchGPS()) {
			if (AppPermissionUtil.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) && AppPermissionUtil.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION)) { // GPS
																																																				// On
																																																				// and
																																																				// available

				String[] gps = AndroidTools.getGPSLocation4PRS(_context);
				sb.append(";").append(gps[0]).append(";").append(gps[1]);
			} else { // GPS Off or un available
				sb.append(";").append("999").append(";").append("999");
			}
		} else { // GPS 위치 탐색 off
			sb.append(";").append("999").append(";").append("999");
		}

		sb.append(";").append(_arrayPRSData[12]); // WIFI BSSID
		sb.append(";").append(getPRSFormatedWIFISSID(_wifiSSID)); // WIFI SSID
		sb.append(";").append(_arrayPRSData[14]); // 위치정보 변경여부에 따른 업데이트 요구

		// An empty or missing address is sent as "B".
		if ((_arrayPRSData[9] == null) || (_arrayPRSData[9].length() == 0)) { // 이전에
																				// 업로드된 것이
																				// 없으면
			sb.append(";").append("B");
		} else {
			sb.append(";").append(_arrayPRSData[9]); // Devices External IP
		}

		sb.append(";").append(_arrayPRSData[13]); // 이전 PunchID

		// The new ID is the current time in seconds in hex, raised by one when it equals slot 13.
		String punchID = PRSTools.newPunchID(_arrayPRSData[13]);
		sb.append(";").append(punchID); // PunchID

		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * Counts 3 per Hangul character and 2 for any other character, cuts the string before the
	 * character that pushes the count past 24, and hex-encodes its bytes in the platform charset.
	 * 13 ASCII characters keep 12; 9 Hangul keep 8.
	 */
	public String getPRSFormatedWIFISSID(String ssid) {
		if (ssid != null) {
			int utf8c = 0;
			int cuti = ssid.length();

			for (int i = 0; i < ssid.length(); i++) {
				if (HangulUtils.isHangul(ssid.charAt(i))) {
					utf8c += 3;
				} else {
					utf8c += 2;
				}

				if (utf8c > 24) {
					cuti = i;
					break;
				}
			}

			String nssid = ssid.substring(0, cuti);
			return ByteUtils.toHexString(nssid.getBytes());
		} else {
			return "";
		}
	}

	/**
	 * Slots 0 to 13 in order, with an empty slot 9 sent as "B"; slot 14 is left out.
	 */
	public String getInfo4PRS(int ruleVer) {
		StringBuilder sb = new StringBuilder();
		sb.append(_arrayPRSData[0]).append(";").append(_arrayPRSData[1]).append(";").append(_arrayPRSData[2]).append(";").append(_arrayPRSData[3]).append(";").append(_arrayPRSData[4]).append(";").append(_arrayPRSData[5]).append(";").append(_arrayPRSData[6]).append(";").append(_arrayPRSData[7]).append(";").append(_arrayPRSData[8]);

		if ((_arrayPRSData[9] == null) || (_arrayPRSData[9].length() == 0)) {
			sb.append(";").append("B");
		} else {
			sb.append(";").append(_arrayPRSData[9]);
		}

		sb.append(";").append(_arrayPRSData[10]).append(";").append(_arrayPRSData[11]).append(";").append(_arrayPRSData[12]).append(";").append(_arrayPRSData[13]);
		return sb.toString();
	}

	/**
	 * Slot 0 followed by slots 1 to 12, skipping those named on the rule's U: line. Slot 9 is
	 * always kept, so U: "c;j" drops only slot 2.
	 */
	public String getInfo4PRSPunchID(PRSRule prsRule) {
		StringBuilder sb = new StringBuilder();
		sb.append(_arrayPRSData[0]);

		for (int i = 1; i < 13; i++) {
			if ((!prsRule.isExceptField(i)) || (i == 9)) {
				sb.append(";").append(_arrayPRSData[i]);
			}
		}

		return sb.toString();
	}

	/**
	 * Same layout as getInfo4PRS, except that the first field is the UDPK from configuration in
	 * decimal instead of the uppercase hex in slot 0.
	 */
	public String getInfo4Punch(int ruleVer) {
		StringBuilder sb = new StringBuilder();
		sb.append(NMConfiguration.getInstance(_context).getUDPK()).append(";").append(_arrayPRSData[1]).append(";").append(_arrayPRSData[2]).append(";").append(_arrayPRSData[3]).append(";").append(_arrayPRSData[4]).append(";").append(_arrayPRSData[5]).append(";").append(_arrayPRSData[6]).append(";").append(_arrayPRSData[7]).append(";").append(_arrayPRSData[8]);

		if ((_arrayPRSData[9] == null) || (_arrayPRSData[9].length() == 0)) {
			sb.append(";").append("B");
		} else {
			sb.append(";").append(_arrayPRSData[9]);
		}

		sb.append(";").append(_arrayPRSData[10]).append(";").append(_arrayPRSData[11]).append(";").append(_arrayPRSData[12]).append(";").append(_arrayPRSData[13]);
		return sb.toString();
	}

	private String getMaskedIP(InetAddress localAddr, InetAddress netMask) {
		String s;

		if ((localAddr != null) && (netMask != null)) {
			byte[] bAddr = localAddr.getAddress();
			byte[] bMask = netMask.getAddress();
			byte[] bMaskedAddr = new byte[bAddr.length];

			for (int i = 0; i < bMaskedAddr.length; i++) {
				bMaskedAddr[i] = (byte) (bAddr[i] & bMask[i]);
			}

			s = StringUtil.trimLeft(ByteUtils.toHexStringROrder(bMaskedAddr), '0');
		} else {
			s = "";
		}

		return s;
	}

	/**
	 * 외부에서 본 주소를 설정한다.
	 * 
	 * @param extIP
	 *            외부에서 보는 주소
	 * @return 외부 IP가 변경됨?
	 */
	public boolean setExternalIP(String extIP) {
		// extIP.equals is called whenever a previous value exists, so extIP must not be null then.
		String prevIP = _arrayPRSData[9]; // 이전 외부 IP
		_arrayPRSData[9] = extIP; // 새로 얻은 외부 IP

		return (prevIP == null) ? true : !extIP.equals(prevIP);
	}

	/**
	 * Communication Vender 코드가 필요할때
	 * 
	 * @return comm vender 코드 long형식
	 */
	public long getCommVenderCode() {
		// Parses the carrier code that init stored in slot 4.
		return ToolTip.getLongValue(_arrayPRSData[4]);
	}

	/**
	 * PunchID를 설정한다.
	 * 
	 * @param punchID
	 *            PunchID
	 * @return 이전 PunchID 값
	 */
	public String setPunchID(long punchID) {
		String prevID = objectAt(13);
		// Stored as uppercase hex, e.g. 255 becomes "FF".
		_arrayPRSData[13] = Long.toHexString(punchID).toUpperCase();

		return prevID;
	}

	/**
	 * PunchID를 설정한다.
	 * 
	 * @param hexIds
	 *            Hex 형식 PunchID
	 * @return 이전 PunchID 값
	 */
	public String setPunchID(String hexIds) {
		String prevID = objectAt(13);
		// Stored exactly as given, with no case change.
		_arrayPRSData[13] = hexIds;

		return prevID;
	}
}
