/*
 * Gathers device, network and Wi-Fi facts for an Android app, and wraps the Wi-Fi calls used to
 * find, save and join a network. Each static method looks up a system service from the passed
 * Context, queries it, and in most cases returns null, -1, 0 or a fallback instead of throwing.
 * BSSIDs move between methods in a compact form of hex digits with the colons removed, and SSIDs
 * are compared after their surrounding quotes are stripped. Joining a network runs
 * findWifiConfiguration, then saveWifiConfiguration, then requestWifiReconnect with the returned
 * network id, and isWifiConnected with a BSSID checks the result. getWifiAPState rewrites the
 * shared WIFI_AP_STATE_* fields, so their values depend on its last call.
 */
package com.melrenia.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.util.SubnetUtils;

public class NetUtils {
	
	@SuppressWarnings("unused")
	private static final String TAG = "NetUtils";
	
	/**
	 * Per-instance connection flags read through the four getters below; each starts false.
	 */
	private boolean isWifiAvail = false;
	private boolean isWifiConn = false;
	private boolean isMobileAvail = false;
	private boolean isMobileConn = false;
	
	public boolean getWifiAvail() {
		return this.isWifiAvail;
	}
	
	public boolean getWifiCon() {
		return this.isWifiConn;
	}
	
	public boolean getMobileAail() {
		return this.isMobileAvail;
	}
	
	public boolean getMobileConn() {
		return this.isMobileConn;
	}
	
	/**
	 * Opens a GET request that follows redirects and returns the body stream only for status 200,
	 * otherwise null; the caller owns the returned stream and must close it.
	 */
	private InputStream OpenHttpConnection(String urlString) throws IOException {
		InputStream in = null;
		int response = -1;
		URL url = new URL(urlString);

		URLConnection conn = url.openConnection();
		// openConnection picks its handler by URL scheme, so a non-HTTP scheme such as file: is
		// rejected here before the cast; HTTPS passes because its connection class extends
		// HttpURLConnection.
		if (!(conn instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP connection");
		}

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			response = httpConn.getResponseCode();
			// Any status other than 200, including other 2xx codes, leaves in as null, and the
			// empty catch also turns a failure while connecting into a null return.
			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			}
		} catch (Exception e) {
		}
		return in;
	}
	

	
	/**
	 * getNetworkOperator gives the registered operator's MCC+MNC digits; the result is trimmed,
	 * and a null or empty code becomes the single letter Z.
	 */
	public static String getCommVender(Context context) {
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 

		String venderCode = tManager.getNetworkOperator(); 
		if((venderCode == null) || (venderCode.length() == 0)) {
			venderCode = "Z";
		}

		return venderCode.trim();
	}
	
	/**
	 * Returns total RAM in bytes, or 0 if /proc/meminfo cannot be read on the older path.
	 */
	@TargetApi(16)
	public static long getTotalRAM(Context context) {
	    long re = 0;
	    
	    // MemoryInfo.totalMem exists only from API 16, so older releases parse /proc/meminfo
	    // instead.
	    if (Build.VERSION.SDK_INT > 15) {
	    	ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		    
		    actManager.getMemoryInfo(memInfo);
		    re = memInfo.totalMem;
	    } else {
		    RandomAccessFile reader = null;
		    try {
			    reader = new RandomAccessFile("/proc/meminfo", "r");
			    // Skips the 10-character "MemTotal: " label on the first line, e.g. "MemTotal:
			    // 1843200 kB" becomes "1843200 kB".
			    String load = reader.readLine().substring(10).trim();
			    int i = load.lastIndexOf(" ");
			    // Cutting at the last space drops the kB unit, and multiplying by 1024 gives bytes
			    // to match totalMem, e.g. 1843200 becomes 1887436800.
			    re = Long.parseLong(load.substring(0, i)) * 1024;
		    } catch (IOException ex) {
			    ex.printStackTrace();
		    }
		    finally {
			      try {
				      reader.close();
			      }
			      catch (Exception e) {
			      }
		    }
	    }
	    
	    return re;
	}
	
	/**
	 * Reads cpu0's frequency statistics, one "frequency time" pair per line, and returns the
	 * highest frequency the core has spent time at, or -1 if the file is absent, unreadable or has
	 * no such line.
	 */
	public static int getMaxCPUFreqMHz() {
    	int maxFreq = -1;
    	
        try {
            File f = new File("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state");
            if (f.exists() && f.isFile() && f.canRead()) {
                RandomAccessFile reader = new RandomAccessFile(f, "r");
                try {
				boolean done = false;
				while (!done) {
					String line = reader.readLine();
					if (null == line) {
						done = true;
						break;
					}
					
					String[] splits = line.split("\\s+");
					assert (splits.length == 2);
					int timeInState = Integer.parseInt(splits[1]);
					// Frequencies with zero time in state are skipped, so the result is the
					// highest speed actually used rather than the highest one listed.
					if (timeInState > 0) {
						// The frequency is divided by 1000 to give MHz, e.g. "1512000 340" gives
						// 1512.
						int freq = Integer.parseInt(splits[0]) / 1000;
						if (freq > maxFreq) {
							maxFreq = freq;
						}
					}
				}
                } finally {
                    reader.close();
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    	
    	return maxFreq;
	}
	
	/**
	 * Getting subnet mask: from the Wifi DHCP info when connected to Wifi,
	 * otherwise from the network prefix length of the interface (API level 9 or above).
	 * @param localAddr local address of the interface
	 * 
	 * @return subnet mask, or null
	 */
	@TargetApi(9)
	public static InetAddress getSubnetMask(Context context, InetAddress localAddr) throws Exception {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean bGetSubnetMaskByWifiManager = false;
	    if (null != connManager) {
	    	NetworkInfo netWorkInfo = connManager.getActiveNetworkInfo();
	    	if (null != netWorkInfo
	    			&& netWorkInfo.isAvailable()
	    			&& netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI
	    			&& (netWorkInfo.getState() == NetworkInfo.State.CONNECTED || netWorkInfo.getState() == NetworkInfo.State.CONNECTING)){
	    		bGetSubnetMaskByWifiManager = true;
	    	}
	    }
	    // GetSubnetMask_WIFI returns null when the DHCP netmask is 0, and in that case the code
	    // falls through to the interface prefix length.
	    if (bGetSubnetMaskByWifiManager) {
	    	String subnetStr = GetSubnetMask_WIFI(context);
	    	if (null != subnetStr) {
	    		return InetAddress.getByName(subnetStr);
	    	}
	    }
	    
		int prefixLenth = 0;
		// getInterfaceAddresses needs API 9, so older releases get null without any mask being
		// computed.
		if (Build.VERSION.SDK_INT > 8) {
			try {
	            NetworkInterface ifc = NetworkInterface.getByInetAddress(localAddr);
	            if (null != ifc) {
	            	InterfaceAddress intfAddr = ifc.getInterfaceAddresses().get(0);
	            	// For IPv4 the entry holding localAddr is used, as IPv6 entries may come
	            	// before it. Otherwise the first is used.
	            	for (InterfaceAddress ia : ifc.getInterfaceAddresses()) {
	            		if (!(localAddr instanceof Inet6Address) && localAddr.equals(ia.getAddress())) {
	            			intfAddr = ia;
	            		}
	            	}
	            	// If the interface is not found or the lookup throws, prefixLenth stays 0 and
	            	// that value is passed on unchanged.
	            	prefixLenth = intfAddr.getNetworkPrefixLength();
	            }
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			SubnetUtils utils = new SubnetUtils(localAddr.getHostAddress()+"/"+prefixLenth);
			SubnetUtils.SubnetInfo subnetInfo = utils.getInfo();
			return InetAddress.getByName(subnetInfo.getNetmask());
		} else {
	    	return null;
	    }
	}
	
	/**
	 * local Ip: from the Wifi DHCP info when connected to Wifi,
	 * otherwise the first non-loopback, non-link-local address.
	 * 
	 * @return local address, or null
	 */
	public static InetAddress getLocalIp(Context context) {
		try {
			if (isWifiConnected(context)) {
				WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				DhcpInfo dhcpInfo = wifiMan.getDhcpInfo();
				
				// DhcpInfo.ipAddress packs the address low byte first, and intToIP turns it into
				// dotted form.
				return InetAddress.getByName(intToIP(dhcpInfo.ipAddress));
			} else {
				// en is null-checked because getNetworkInterfaces may return null when no
				// interfaces are found.
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en
						.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						// The first match in enumeration order wins and may be an IPv6 address,
						// because only loopback and link-local addresses are skipped.
						if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
							return inetAddress;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	@TargetApi(9)
	public static String getLocalMacAddr(Context context) {
		String macAddr = null;
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddr = wifiInfo.getMacAddress();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return macAddr;
	}

	/**
	 * Uppercases the MAC, pads each one-digit group with a leading zero and joins the groups
	 * without colons, e.g. "a:1b:2c:3d:4e:5f" becomes "0A1B2C3D4E5F".
	 */
	public static String convertFormatedMAC(String macaddr) {
		if (macaddr == null) {
			return null;
		}
		
		String[] splits = macaddr.toUpperCase().split(":");
		String re = "";
		for (int i=0; i<splits.length; i++) {
			if (splits[i].length() < 2) {
				re = re + "0" + splits[i];
			} else {
				re = re + splits[i];
			}
		}
		return re;
	}
	
	/**
	 * Removes matching outer double quotes, repeating while the string is still quoted and longer
	 * than 2, so the two-character string "" (a pair of quotes) and any unquoted input are
	 * returned unchanged.
	 */
	public static String clearDoubleQuotesSsid(String ssid) {
		if (null == ssid) {
			return null;
		} else if (!ssid.startsWith("\"") || !ssid.endsWith("\"") || (ssid.length() <= 2)){
			return ssid;
		}
		
		String ret = ssid;
		// Each pass strips one character from each end, e.g. ""net"" becomes "net" and then net;
		// """ (three quotes) becomes a single quote and the loop stops.
		do {
			ret = ret.substring(1, ret.length()-1);
		} while (ret.startsWith("\"") && ret.endsWith("\"") && (ret.length() > 2));
		
		return ret;
	}
	
	/**
	 * Returns the Wi-Fi DHCP netmask in dotted form, or null when it is 0, as it is when no lease
	 * is held.
	 */
	public static String GetSubnetMask_WIFI(Context context) {
        WifiManager wMgr=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo=wMgr.getDhcpInfo();
        
        return (dhcpInfo.netmask != 0) ? intToIP(dhcpInfo.netmask) : null;
	}
	
	/**
	 * Returns the current BSSID in the compact form, uppercase and zero-padded with colons
	 * removed, or null if Wi-Fi is disabled or no BSSID is reported.
	 */
	public static String GetBSSID_WIFI4PRS(Context context) {
        WifiManager wMgr=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        if (wMgr.isWifiEnabled()) {
            WifiInfo wInfo=wMgr.getConnectionInfo();
            String str = wInfo.getBSSID();

			if(null != str) {
				String[] splits = str.toUpperCase().split(":");
				String re = "";
				for (int i=0; i<splits.length; i++) {
					if (splits[i].length() < 2) {
						splits[i] = "0" + splits[i];
					}
					
					re = re + splits[i];
				}
				return re;
            }
        }
        return null;
	}
	
	/**
	 * Returns {BSSID in uppercase with colons kept, unquoted SSID}, or null when Wi-Fi is
	 * disabled; either element may itself be null.
	 */
	public static String[] Get_WIFIInfo(Context context) {
		String[] re = null;

		WifiManager wMgr=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wMgr.isWifiEnabled()) {
            WifiInfo wInfo=wMgr.getConnectionInfo();
            String bs = wInfo.getBSSID();
            String ss = wInfo.getSSID();

			if(null != bs) {
				bs = bs.toUpperCase();
            }
			
			ss = clearDoubleQuotesSsid(ss);
			
			re = new String[]{bs, ss};
        }

        return re;
	}
	
	/**
	 * Same as Get_WIFIInfo except that the BSSID is compacted like in GetBSSID_WIFI4PRS, and a
	 * missing BSSID becomes "" instead of null.
	 */
	public static String[] Get_WIFIInfo4PRS(Context context) {
		String[] re = null;

		WifiManager wMgr=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wMgr.isWifiEnabled()) {
            WifiInfo wInfo=wMgr.getConnectionInfo();
            String bs = wInfo.getBSSID();
            String nBSSID = "";

            if (null != bs) {
    			String[] splits = bs.toUpperCase().split(":");
    			for (int i=0; i<splits.length; i++) {
    				if (splits[i].length() < 2) {
    					nBSSID = nBSSID + "0" + splits[i];
    				} else {
    					nBSSID = nBSSID + splits[i];
    				}
    			}
            }
            
            String ss = wInfo.getSSID();
			
			ss = clearDoubleQuotesSsid(ss);
			
			re = new String[]{nBSSID, ss};
        }

        return re;
	}
	
	private static String intToIP(int i) {
		String ret = String.format(Locale.US, "%d.%d.%d.%d",
			(i & 0xff),
			(i >> 8 & 0xff),
			(i >> 16 & 0xff),
			(i >> 24 & 0xff));
		return ret;
	}

	private final static char ipv6hextetSeparator = ':';
	@SuppressWarnings("unused")
	private final static char[] ipv6conseqZeroFiller = {':', ':'};
	/**
	 * Formats 16 address bytes as eight colon-separated hextets without compressing zero runs,
	 * e.g. ::1 comes out as 0:0:0:0:0:0:0:1.
	 */
	public static String ipv6toStr(byte[] src) {
	    assert(src.length == 16);
	    StringBuilder sb = new StringBuilder(39);
	    ipv6toStr(sb, src, 0, 8);
	    return sb.toString();
	}
	/**
	 *  Each hextet (16 bits) -> hex String, separated by ':'
	 * @param src
	 * @param fromHextet	0-7
	 * @param toHextet		0-8
	 */
	private final static void ipv6toStr(StringBuilder sb, byte[] src, int fromHextet, int toHextet) {
	    for (int i = fromHextet; i < toHextet; i++) {
	        // Byte 2i is the high half of hextet i and byte 2i+1 the low half; the 0xff00 and 0xff
	        // masks undo sign extension of negative bytes, and toHexString drops leading zeros,
	        // e.g. 0x0d,0xb8 gives db8.
	        sb.append( Integer.toHexString(((src[i << 1] << 8) & 0xff00)
	                                        | (src[(i << 1) + 1] & 0xff)) );
	        // No separator is appended after the last hextet of the range.
	        if(i < toHextet-1) {
	            sb.append(ipv6hextetSeparator);
	        }
	    }
	}
	
	/**
	 * True if the Wi-Fi network, the mobile network or the active network reports connected,
	 * checked in that order; each lookup may return null and is guarded.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	      NetworkInfo netWorkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	      if (netWorkInfo != null && netWorkInfo.isConnected()) {
	          return true;
	      }
	      netWorkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	      if (netWorkInfo != null && netWorkInfo.isConnected()) {
	          return true;
	      }
	      netWorkInfo = cm.getActiveNetworkInfo();
	      if (netWorkInfo != null && netWorkInfo.isConnected()) {
	          return true;
	      }
	      return false;
	}

	/******************************
	 * Wifi
	 ******************************/
	public static boolean isWifiConnected(Context context) {
		boolean bConnected = false;

		// A null context, a missing ConnectivityManager or no active network all give false;
		// CONNECTING is counted as connected, so true can come before the link carries traffic.
		if (null != context) {
		    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		    if (null != connManager) {
		    	NetworkInfo netWorkInfo = connManager.getActiveNetworkInfo();
		    	if (null != netWorkInfo
		    			&& netWorkInfo.isAvailable()
		    			&& netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI
		    			&& (netWorkInfo.getState() == NetworkInfo.State.CONNECTED || netWorkInfo.getState() == NetworkInfo.State.CONNECTING)){
		    		bConnected = true;
		    	}
		    }
		}

		return bConnected;
	}

	/**
	 * UNKNOWN is fixed, while the five AP state values are mutable and are recomputed from
	 * constant by getWifiAPState.
	 */
	public static final int WIFI_AP_STATE_UNKNOWN = -1;
	/**
	 * The offset added to every AP state value; getWifiAPState sets it to 10, and no code in this
	 * class sets it back to 0.
	 */
	private static int constant = 0;
    public static int WIFI_AP_STATE_DISABLING = 0 + constant;
    public static int WIFI_AP_STATE_DISABLED = 1 + constant;
    public static int WIFI_AP_STATE_ENABLING = 2 + constant;
    public static int WIFI_AP_STATE_ENABLED = 3 + constant;
    public static int WIFI_AP_STATE_FAILED = 4 + constant;
    @SuppressWarnings("unused")
    private final static String WIFI_STATE_TEXTSTATE[] = {
        "DISABLING","DISABLED","ENABLING","ENABLED","FAILED"
    };
    
    @SuppressWarnings("unused")
    private static int stateWifiWasIn = -1;

	public static int getWifiAPState(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return getWifiAPState(wm);
	}
	
    /**
     * Calls the getWifiApState method by reflection, since it is not called directly here; any
     * failure, including the method being absent, leaves the result at WIFI_AP_STATE_UNKNOWN.
     */
    public static int getWifiAPState(WifiManager wm) {
        int state = WIFI_AP_STATE_UNKNOWN;
        try {
            Method method2 = wm.getClass().getMethod("getWifiApState");
            state = (Integer)method2.invoke(wm);
        } catch (Exception e) {
        }
        
        // Some devices report AP states offset by 10
        if (state >= 10) {
        	constant = 10;
    	}

    	// Recomputing every public state value from constant lets callers compare the returned
    	// state with WIFI_AP_STATE_* on either numbering, e.g. a raw 13 with constant 10 matches
    	// WIFI_AP_STATE_ENABLED.
    	NetUtils.WIFI_AP_STATE_DISABLING = NetUtils.constant + 0;
    	NetUtils.WIFI_AP_STATE_DISABLED = NetUtils.constant + 1;
    	NetUtils.WIFI_AP_STATE_ENABLING = NetUtils.constant + 2;
    	NetUtils.WIFI_AP_STATE_ENABLED = NetUtils.constant + 3;
    	NetUtils.WIFI_AP_STATE_FAILED = NetUtils.constant + 4;

        return state;
    }
    
    /**
     * Looks for getWifiApConfiguration only among methods declared directly on wm's runtime class,
     * and returns the unquoted AP SSID, or null if the method is not found or the call fails.
     */
    public static String getWifiAPSSID(WifiManager wm) {
        String myAPSSID = null;
        Method[] methods = wm.getClass().getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals("getWifiApConfiguration")) {
                WifiConfiguration config;
				try {
					config = (WifiConfiguration) m.invoke(wm);
                    myAPSSID = clearDoubleQuotesSsid(config.SSID);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
        
        return myAPSSID;
    }
    
	/******************************
	 * Wifi to PRS
	 ******************************/
	public static void requestWifiScan(Context context) {
		// Turns Wi-Fi on first if it is off, since a scan needs it; startScan only requests a
		// scan, and the results arrive later through WifiManager.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled()) {
        	wifiManager.setWifiEnabled(true);
        }
        
        wifiManager.startScan();
	}
	
	/**
	 *  @return ScanResult	If found BSSID. Otherwise, return null.
	 */
	public static ScanResult getConnectableWifiScanResult(List<ScanResult> listScanResult, String wifiBSsid) {
		// wifiBSsid must be in the compact form without colons, as GetBSSID_WIFI4PRS produces; the
		// comparison ignores case and the first matching scan result is returned.
		ScanResult tempSR, find = null;	// find: the matching scan result
		for (Iterator<ScanResult> wifiInfos = listScanResult.iterator(); wifiInfos.hasNext();) {
			tempSR = wifiInfos.next();
			if ((null != tempSR.BSSID)
					&& wifiBSsid.equalsIgnoreCase(tempSR.BSSID.replaceAll(":", ""))) {
				find = tempSR;
				break;
			}
		}
		
		return find;
	}
	
	/**
	 *  @return WifiConfiguration	If found SSID. Otherwise, return null.
	 */
	public static WifiConfiguration findWifiConfiguration(Context context, String wifiSsid) {
		WifiConfiguration wifiConf = null;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> wifiConfList = wifiManager.getConfiguredNetworks();
        
        // getConfiguredNetworks can return null, so a null list is treated as empty and the method
        // returns null.
        int cntPreWifiConf = 0;
        if (null != wifiConfList) {
        	cntPreWifiConf = wifiConfList.size();
        }
        
        WifiConfiguration tempWifiConf;
        for (int i=0; i<cntPreWifiConf; i++) {
        	tempWifiConf = wifiConfList.get(i);
        	
        	// Exact, case-sensitive match against the saved SSID with its quotes removed; wifiSsid
        	// must not be null.
        	if (wifiSsid.equals(clearDoubleQuotesSsid(tempWifiConf.SSID))) {
        		wifiConf = tempWifiConf;
        		break;
        	}
        }
        
        return wifiConf;
	}
	
	public static int saveWifiConfiguration(Context context, WifiConfiguration wifiConf) {
    	// Returns the network id on success, or -1 if wifiConf is null or the update, add or save
    	// fails.
    	int retCode = -1;
        if (null != wifiConf) {    
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        	// A non-negative networkId marks a configuration that is already saved, so it is
        	// updated in place; otherwise it is added as a new network.
        	if (wifiConf.networkId > -1) {
            	retCode = wifiManager.updateNetwork(wifiConf);
	            
        	    // Save config
            	if (retCode > -1) {
            		if (!wifiManager.saveConfiguration()) {
                	    retCode = -1;
                	}
            	}
        	} else {
            	// Add WifiConfiguration
            	retCode = wifiManager.addNetwork(wifiConf);
	            
            	if (retCode > -1) {
        	        // Writing the new id back lets the caller pass either wifiConf.networkId or
        	        // the return value to requestWifiReconnect.
        	        wifiConf.networkId = retCode;
        	        
        		    // Save config
                	if (!wifiManager.saveConfiguration()) {
                	    retCode = -1;
                	}
            	}
        	}
        }
        
        return retCode;
	}
	
	public static boolean requestWifiReconnect(Context context, int networkId) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	
    	// enableNetwork with true also disables every other saved network so that this one is
    	// tried; an id of -1 skips that step and only asks for a reconnect.
    	if (networkId > -1) {
    		// Restart requesting connection again
    		wifiManager.enableNetwork(networkId, true);
    	}
    	return wifiManager.reconnect();
	}
	
	/**
	 * True only when the current BSSID, with colons removed, matches wifiBSsid ignoring case and
	 * the Wi-Fi network also reports connected; wifiBSsid must not be null.
	 */
	public static boolean isWifiConnected(Context context, String wifiBSsid) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();

    	ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		// WiFi connected - WiFi info is available
	    return ((null != wifiInfo) && (null != wifiInfo.getBSSID())
            	&& wifiBSsid.equalsIgnoreCase(wifiInfo.getBSSID().replaceAll(":", ""))
        		&& (null != netInfo) && netInfo.isConnected());
	}
	/**
	 * Builds a diagnostic string made of the supplicant's detailed state, the Wi-Fi NetworkInfo
	 * text and its connected flag, e.g. "CONNECTED,ni...,connected:true".
	 */
	public static String checkWifiInfo(Context context) {
		// getSupplicantState() -- The current connection state of the device.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    	NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
    	String ret = state.toString();

    	ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		ret += ",ni"+ni.toString()+",connected:"+ni.isConnected();
		return ret;
	}
}
