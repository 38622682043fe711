/*
 * Holds static helpers for board posts. They decode the "%"/";" target strings into menu indices
 * and clickable spans, and build the file, cloud and link-preview rows. They also lay out schedule
 * text, compose invite messages, and encrypt or decrypt attachment thumbnail fields. Local state
 * comes from MoimDBAdapter cursors and the NMConfiguration singleton. Clickable pieces are
 * InternalURLSpan instances that write a prefixed string such as "_MOIM:" or "_MKMOIM:" into the
 * clicked view's tag and then call one shared listener, so that listener dispatches on the tag
 * prefix. The thumbnail and download-info decoders must run before the display helpers read those
 * strings.
 */
package com.melrenia.nearbig.board;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melrenia.app.style.QSViewSpan;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BIAttachFile;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.glide.SFileThumbModelLoader;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.manager.JiinDataManager;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.schedule.MoimScheduleUtil;
import com.melrenia.nearbig.wifitag.WifiBookmarkUtil;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.DateUtil;
import com.melrenia.util.StringUtil;
import com.melrenia.util.ToolTip;
import com.leocardz.link.preview.library.TextCrawler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has no instance state; every member is static, and the only per-object data is inside the nested
 * InternalURLSpan.
 */
public class BoardTools {

	/**
	 * Target menu indices that parseTargetPks stores, as a decimal string, under TPP_MENUIDX.
	 */
	public final static int TM_ALLMEMBERS = 0;
	public final static int TM_ALLFRIENDS = 1;
	public final static int TM_SETFRIENDS = 2;
	public final static int TM_SETGROUPS  = 3;
	public final static int TM_PRIVATE = 4;
	public final static int TM_SNS = 5;
	public final static int TM_WIFI = 6;
	public final static int TM_SETOEMADDR  = 7;
	
	/**
	 * Sub-channel indices for sharing; they reuse the numbers 0 to 7, so they are a separate
	 * numbering from the TM_ targets above.
	 */
	public final static int TM_CHOOSETARGET = -2;
	public final static int TM_SNS_KAKAO = 0;
	public final static int TM_SNS_BAND = 1;
	public final static int TM_SNS_WHATSAPP = 2;
	public final static int TM_SNS_LINE = 3;
	public final static int TM_SNS_SMS = 4;
	public final static int TM_SNS_EMAIL = 5;
	public final static int TM_SNS_OTHER = 6;
	public final static int TM_SNS_FACEBOOK = 7;
	
	/**
	 * Keys of the map returned by parseTargetPks; getTargetMoimID4TargetPks reads TPP_GPK through
	 * its literal value "TPP_1".
	 */
	public final static String TPP_MENUIDX = "TPP_0";
	public final static String TPP_GPK = "TPP_1";
	public final static String TPP_UOPKS = "TPP_2";		//Uopk로 된 액션 대상 멤버들
	public final static String TPP_PHONES = "TPP_3";	//Phone하고로 된 액션 대상 멤버들

	/**
	 * Returns the local copy of an attachment only if it exists and is at least fileSize bytes
	 * long, otherwise null. As a side effect it copies the history row's status into
	 * fitem.shstatus. The lookup depends on the kind of file: cType 0 to 2 by owner and download
	 * URL, the caller's own uploads by fileuid, everyone else's by owner and fileid.
	 */
	public static File checkValidSavedFile(FileItem fitem, long myUopk, MoimDBAdapter dba){
		File vf = null;
		// The cType 0 to 2 entries are keyed by downUrl because they carry no local fileid of
		// their own.
		if(fitem.cType>=0 && fitem.cType <= 2) {		// download for Drive
			Cursor c = dba.getSHistoryByDownurl(fitem.ownerUopk, fitem.downUrl);
			int shstatus = fitem.shstatus;
			// The status is copied even when savedPath is null, so callers see the transfer state
			// of files that are not yet saved.
			if(c.getCount() > 0) {
				fitem.shstatus = c.getInt(c.getColumnIndex("status"));
				int ci = c.getColumnIndex("savedPath");
				if(!c.isNull(ci)) {
					String filePath = c.getString(c.getColumnIndex("savedPath"));
					if(filePath != null) {
						vf = new File(filePath);
						if(!vf.exists() || !vf.isFile()) {
							if(filePath.startsWith("file:///")) {
								filePath = filePath.substring(7);
								vf = new File(filePath);
							}
						}
						
						if(vf.exists())
							vf.length();
						if(!vf.exists() || vf.length() < fitem.fileSize)	// 부분 파일은 파일 없는 걸로 해준다.
							vf = null;
					}
				}
			}
			c.close();
			
		
		}else if(fitem.ownerUopk == myUopk) {		//my upload file
			// Own uploads are checked only for existence, not length, since the path points at the
			// original file that was shared.
			Cursor c = dba.getSFile(fitem.fileuid);
			if(c.getCount() > 0) {
				vf = new File(c.getString(c.getColumnIndex("path")));
				if(!vf.exists())
					vf = null;
			}
			c.close();
		}else {		// my donwload file
			Cursor c = dba.getSHistory(fitem.ownerUopk, fitem.fileid);
			int shstatus = fitem.shstatus;
			if(c.getCount() > 0) {
				fitem.shstatus = c.getInt(c.getColumnIndex("status"));
				int ci = c.getColumnIndex("savedPath");
				if(!c.isNull(ci)) {
					vf = new File(c.getString(c.getColumnIndex("savedPath")));
					if(!vf.exists() || vf.length() < fitem.fileSize)	// 부분 파일은 파일 없는 걸로 해준다.
						vf = null;
				}
			}
			c.close();
		}

		return vf;
	}

	/**
	 * Reads the status column of the first history row for this owner and file; when no row exists
	 * it returns -9.
	 */
	public static int getFileItemStatus(long uopk, long fileId, MoimDBAdapter dba){
		Cursor c2 = dba.getSHistory(uopk, fileId);
		int shstatus = -9;	//음수로 내려오면 exceptio 처리된 거다.			
		if(c2.getCount() > 0)
			shstatus = c2.getInt(c2.getColumnIndex("status"));
		c2.close();
		return shstatus;
	}

	/**
	 * Parses "%"-separated tokens of the form "kind;value" into a map. TPP_MENUIDX is always set:
	 * it is -1 for null input or when no token matched. Example: "2;15%2;27%" gives TPP_MENUIDX
	 * "2" (TM_SETFRIENDS) and TPP_UOPKS "15,27". "20;555" gives "7" and TPP_PHONES "'555'". "0;x"
	 * stops at once with only TPP_MENUIDX "0".
	 */
	public static HashMap<String , String> parseTargetPks(String targetPks){
		int midx = -1;
		String gpk = null;
		
		HashMap<String , String> mapR = new HashMap<String , String>();
		if(targetPks != null) {
    		StringBuilder sbTargetsUopk = new StringBuilder();
    		StringBuilder sbTargetsPhone = new StringBuilder();
    		int itUopk = 0;
    		int itPhone = 0;
    		
    		// String.split drops the trailing empty token left by a final "%", and the length
    		// check below skips empty tokens in the middle.
    		String [] tokens = targetPks.split("%");
			for(int i=0; i< tokens.length; i++) {
				if(tokens[i].length() <= 0)
					continue;
				String itok[] = tokens[i].split(";");
				if(itok != null && itok.length > 0) {
					// Kinds 0, 3 and 10 end the scan at once, so any tokens after them are
					// ignored.
					if(itok[0].equals("0")){
						midx = TM_ALLMEMBERS;
						break;
					}else if(itok[0].equals("1")) {			//그룹
						midx = TM_SETGROUPS;
						// A group token without a gpk sets the index but keeps scanning, so a
						// later token can still change the index or supply a gpk.
						if(itok.length > 1) {
							gpk = itok[1];
							break;
						}
					}else if(itok[0].equals("3")) {			//private
						midx = TM_PRIVATE;
						break;
					}else if(itok[0].equals("10")){	//SNS share
						midx = TM_SNS;
						break;
					}else if(itok[0].equals("11")) {			//wifi
						// A "-1" value means every wifi friend and ends the scan; any other value
						// is collected as a member uopk under the TM_WIFI index.
						if(itok.length > 1) {
							if(itok[1].equals("-1")) {	//wifi all friends
								midx = TM_WIFI;
								break;
							}else {
								//Share with members.
								midx = TM_WIFI;
								// The post-increment adds a comma before every value except the
								// first.
								if(itUopk++ > 0)
									sbTargetsUopk.append(",");
								sbTargetsUopk.append(itok[1]);
							}
						}
					}else if(itok[0].equals("2")) {		//멤버
						if(itok.length > 1) {
							if(itok[1].equals("-1")) {
								midx = TM_ALLFRIENDS;
								break;
							}else {
								midx = TM_SETFRIENDS;
								if(itUopk++ > 0)
									sbTargetsUopk.append(",");
								sbTargetsUopk.append(itok[1]);
							}
						}
					}else if(itok[0].equals("20")){
						midx = TM_SETOEMADDR;
						if(itok.length > 1) {
							if(itPhone++ > 0)
								sbTargetsPhone.append(",");
							sbTargetsPhone.append("'"+itok[1] + "'");
						}
					}
				}
			}
			// Because later tokens overwrite midx, a mixed list such as "2;5%20;x" ends as
			// TM_SETOEMADDR but still returns both TPP_UOPKS and TPP_PHONES.
			mapR.put(TPP_MENUIDX, String.valueOf(midx));
			// These three targets need no extra data, so the uopk, phone and gpk entries are left
			// out even if some were collected.
			if(midx == TM_ALLMEMBERS || midx == TM_ALLFRIENDS || midx == TM_PRIVATE)
				return mapR;
			else {
				if(gpk != null)
					mapR.put(TPP_GPK, gpk);
				if(itUopk > 0) {
					mapR.put(TPP_UOPKS, sbTargetsUopk.toString());
				}
				if(itPhone > 0) {
					mapR.put(TPP_PHONES, sbTargetsPhone.toString());
				}
			}
		}else {
			mapR.put(TPP_MENUIDX, String.valueOf(midx));
		}
		return mapR;
	}
	
	/**
	 * Builds the display text for a post's targets. It starts with an optional label, then adds
	 * group names as clickable "_MOIM:" spans, then a comma-joined list of member names. An
	 * optional "make group" link carries the raw member tokens, and one clickable link per wifi
	 * tag follows. With bShorten, only the first name is shown, followed by the
	 * lb_roomname_multi_other text. Example: three resolved members give the first name plus that
	 * text formatted with 2.
	 */
	public static CharSequence getTargetsLinkedDisplay(Context context, boolean isOwner, MoimDBAdapter dba, String targetPks
			, View.OnClickListener listener
			, boolean makeFrnds2GroupLink
			, boolean bShowLabel, boolean bShorten
			, boolean isTarget4Reply2
			, String wifiTags) {
		String label = bShowLabel ? context.getString(R.string.lb_common_shared_target) + ": " : "";
		
		SpannableStringBuilder sps = new SpannableStringBuilder();
		sps.append(label);
		if(targetPks != null) {
    		StringBuilder sbTargetsJustFrnds = new StringBuilder();
    		StringBuilder sbTargets = new StringBuilder();
    		int added = 0;
    		int addedMemb = 0;
    		int addedMoim = 0;
    		// Each token is either a raw member key (reply mode) or a "kind;value" pair, as in
    		// parseTargetPks.
    		String [] tokens = targetPks.split("%");
    		for(int i=0; i< tokens.length; i++) {
    			if(tokens[i].length() <= 0)
    				continue;
    			
    			// In reply mode the whole token is passed to fetchMember4Share, and column 1 of
    			// the cursor is taken as the display name.
    			if(isTarget4Reply2) {
    				Cursor c = dba.fetchMember4Share(tokens[i]);
    				if(c.getCount() > 0) {
        				// The first resolved member is always shown. Later ones are shown only
        				// when bShorten is false, but all of them are recorded for the make-group
        				// link.
        				if(addedMemb == 0) {
        					if(added++ > 0)
        						sbTargets.append(", ");
    						sbTargets.append(c.getString(1));
        					sbTargetsJustFrnds.append(tokens[i]);
        				}else {
        					if(!bShorten) {
        						if(added++ > 0)
            						sbTargets.append(", ");
        						sbTargets.append(c.getString(1));
        					}
        					sbTargetsJustFrnds.append(",").append(tokens[i]);
        				}
    					addedMemb++;
    				}
    				c.close();
    			}else {
	    			String itok[] = tokens[i].split(";");
	    			if(itok != null && itok.length > 0) {
	    				// Targets meaning "all", "private" or "SNS" replace the whole list with
	    				// one label and disable the make-group link.
	    				if(itok[0].equals("0")){
	    					makeFrnds2GroupLink = false;
	    					sbTargets.append(context.getString(R.string.lb_targetshare_all));
	    					break;
	    				}else if(itok[0].equals("3")) {			//private
	    					makeFrnds2GroupLink = false;
	    					sbTargets.append(context.getString(R.string.lb_targetshare_private));
	    					break;
	    				}else if(itok[0].equals("10")){	//SNS share
	    					makeFrnds2GroupLink = false;
	    					sbTargets.append(context.getString(R.string.lb_targetshare_sns));
	    					break;
	    				}else if(itok.length > 1) { 
	    					if(itok[0].equals("1")) {			//그룹
	    	    				makeFrnds2GroupLink = false;
	        					Cursor c = dba.fetchMoim4Share(itok[1]);
	        					if(c.getCount() > 0){
        							String title = c.getString(1);
	        						// Group names go straight into sps, ahead of the member text
	        						// built later. A span offset of 2 keeps the ", " prefix
	        						// outside the clickable range.
	        						if(addedMoim++ > 0) {
	        							SpannableString ss = new SpannableString(", " + title);
	        							// The click tag is "_MOIM:" followed by the gpk string
	        							// from the token.
	        							ss.setSpan(new InternalURLSpan("_MOIM:"+itok[1], listener), 2, title.length()+2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	        							sps.append(ss);
	        						}else {
	        							SpannableString ss = new SpannableString(title);
	        							ss.setSpan(new InternalURLSpan("_MOIM:"+itok[1], listener), 0, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	        							sps.append(ss);
	        						}
	        					}
	        					c.close();						
	    					}else if(itok[0].equals("2")) {		//멤버
	    						// Member tokens with a real key are shown by name; "-1" means all
	    						// friends and becomes a fixed label.
	    						if(!itok[1].equals("-1")) {
	    							Cursor c = dba.fetchMember4Share(itok[1]);
	    							if(c.getCount() > 0) {
	    								if(addedMemb == 0) {
		        							if(added++ > 0)
		        								sbTargets.append(", ");
		    								sbTargets.append(c.getString(1));
		    								sbTargetsJustFrnds.append(tokens[i]);
		    							}else {
		    								if(!bShorten) {
			        							if(added++ > 0)
			        								sbTargets.append(", ");
			    								sbTargets.append(c.getString(1));
		    								}
		    								sbTargetsJustFrnds.append(",").append(tokens[i]);
		    							}
		    							addedMemb++;
	    							}
	        						c.close();						
	    						}else {
	    							// A target meaning all friends is not a concrete member list,
	    							// so no group can be made from it.
	    							makeFrnds2GroupLink = false;
        							if(added++ > 0)
        								sbTargets.append(",");
        							sbTargets.append(context.getString(R.string.lb_targetshare_allfriends));	    							
	    						}
	    					}else if(itok[0].equals("11")) {		//wifi
	    						if(!itok[1].equals("-1")) {
	    							Cursor c = dba.fetchMember4Share(itok[1]);
	    							if(c.getCount() > 0) {
	    								if(addedMemb == 0) {
											if(added++ > 0)
												sbTargets.append(", ");
											sbTargets.append(c.getString(1));
											sbTargetsJustFrnds.append(tokens[i]);
										}else {
											if(!bShorten) {
												if(added++ > 0)
													sbTargets.append(", ");
												sbTargets.append(c.getString(1));
											}
											sbTargetsJustFrnds.append(",").append(tokens[i]);
										}
										addedMemb++;
	    							}
	        						c.close();						
	    						}else {
	    							makeFrnds2GroupLink = false;
        							if(added++ > 0)
        								sbTargets.append(",");
        							sbTargets.append(context.getString(R.string.lb_targetshare_wifi));	    							
	    						}
	    					}else if(itok[0].equals("20")) {		//phone number target
	    						// Phone targets are named through getMemberNameByPhone with no
	    						// cursor. They always count as a member, even when no name is
	    						// found.
	    						String name = dba.getMemberNameByPhone(itok[1]);
	    						if(addedMemb == 0) {
									if(added++ > 0)
										sbTargets.append(", ");
									sbTargets.append(name);
									sbTargetsJustFrnds.append(tokens[i]);
								}else {
									if(!bShorten) {
										if(added++ > 0)
											sbTargets.append(", ");
										sbTargets.append(name);
									}
									sbTargetsJustFrnds.append(",").append(tokens[i]);
								}
								addedMemb++;
	    					}
	    				}
	    			}
    			}
    		}
    		
    		// The suffix count excludes the one name that was shown. Example: with addedMemb 4,
    		// the resource is formatted with 3.
    		if(bShorten && addedMemb > 1) {
    			sbTargets.append(context.getString(R.string.lb_roomname_multi_other, addedMemb -1));
    		}
    		String retV = sbTargets.toString();
    		if(retV.length() > 0) {
    			// When group links were already appended, the member text is joined to them with a
    			// comma, and the make-group link is not offered.
    			if(addedMoim > 0) {
    				sps.append("," + retV);
    			}else {
    				sps.append(retV);
    				// The link text starts with two spaces that stay outside the span. Its tag
    				// holds the raw tokens joined by ",", for example "_MKMOIM:2;15,2;27".
    				if(makeFrnds2GroupLink){
    					String title = "  " + context.getString(R.string.lb_common_group_make);
        				// The raw tokens keep their "kind;" prefix, so the listener receives the
        				// same format as the target string, only comma-separated.
        				InternalURLSpan  urlspan = new InternalURLSpan("_MKMOIM:" + sbTargetsJustFrnds.toString(), listener);
        				urlspan._color = 0xff6077ab;
        				SpannableString ss = new SpannableString(title);
        				ss.setSpan(urlspan, 2, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        				sps.append(ss);
    				}
    			}
    		}
    		
    		//wifi bookmark items
    		if(wifiTags != null && wifiTags.trim().length() > 0) {
    			// Each wifi tag row gives two strings that are passed as the SSID/BSSID pair to
    			// WifiBookmarkUtil to look up the bookmark name.
    			String[][] arrWifiTag = BoardItem.parseStringToWifiTagsArray(wifiTags);
	    		// Define WifiTagBookmarkItem
	    		int cntWifiTag = arrWifiTag!=null?arrWifiTag.length:0;
	    		
	    		WifiTagBookmarkItem[] wifiItems = new WifiTagBookmarkItem[cntWifiTag];
	    		int i;
	    		if(cntWifiTag > 0) {
	    			// The ",  " separator is added only when something is already displayed, so an
	    			// empty target list starts directly with the tag label.
	    			if(sps.length() > 0) {
	    				sps.append(",  " + context.getString(R.string.lb_common_tag) + " :");
					}else {
        				sps.append(context.getString(R.string.lb_common_tag) + " :");
					}
	    		}
	    		for(i=0; i<cntWifiTag; i++) {
	    			wifiItems[i] = WifiBookmarkUtil.getWifiTagBookmarkItem4WifiBSsid(
	    					context,
							arrWifiTag[i][0], arrWifiTag[i][1], null);
					// The SSID, BSSID and name are hex-encoded from their default-charset bytes.
					// Hex output contains no ':', so the three fields in the "_WVT1WIFI:" tag can
					// be split on ':' without ambiguity.
					InternalURLSpan tempUrlspan = new InternalURLSpan("_WVT1WIFI:"
							+ ByteUtils.toHexString(wifiItems[i].getWifiSSID().getBytes())
							+ ":" + ByteUtils.toHexString(wifiItems[i].getWifiBSSID().getBytes())
							+ ":" + ByteUtils.toHexString(wifiItems[i].getName().getBytes()), listener);
					tempUrlspan._color = 0xff6077ab;
					String tempName = " " + wifiItems[i].getName();
					SpannableString tempSpan = new SpannableString(tempName);
					tempSpan.setSpan(tempUrlspan, 1, tempName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    			sps.append(tempSpan);
	    		}
    		}
		}else {
			// A post with no target string counts as shared to all, but the label is shown only to
			// its owner.
			if(isOwner){
				sps.append(context.getString(R.string.lb_targetshare_all));
			}
    		
    		//wifi bookmark items
    		if(wifiTags != null && wifiTags.trim().length() > 0) {
    			String[][] arrWifiTag = BoardItem.parseStringToWifiTagsArray(wifiTags);
	    		// Define WifiTagBookmarkItem
	    		int cntWifiTag = arrWifiTag!=null?arrWifiTag.length:0;
	    		
	    		WifiTagBookmarkItem[] wifiItems = new WifiTagBookmarkItem[cntWifiTag];
	    		int i;
	    		if(cntWifiTag > 0) {
	    			// Without the owner label nothing comes before the tags, so the separator is
	    			// added only for the owner.
	    			if(isOwner){
	    				sps.append(",  ");
	    			}
        			
    				sps.append(context.getString(R.string.lb_common_tag) + " :");
	    		}
	    		for(i=0; i<cntWifiTag; i++) {
	    			wifiItems[i] = WifiBookmarkUtil.getWifiTagBookmarkItem4WifiBSsid(
	    					context,
							arrWifiTag[i][0], arrWifiTag[i][1], null);
					InternalURLSpan tempUrlspan = new InternalURLSpan("_WVT1WIFI:"
							+ ByteUtils.toHexString(wifiItems[i].getWifiSSID().getBytes())
							+ ":" + ByteUtils.toHexString(wifiItems[i].getWifiBSSID().getBytes())
							+ ":" + ByteUtils.toHexString(wifiItems[i].getName().getBytes()), listener);
					tempUrlspan._color = 0xff6077ab;
					String tempName = " " + wifiItems[i].getName();
					SpannableString tempSpan = new SpannableString(tempName);
					tempSpan.setSpan(tempUrlspan, 1, tempName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    			sps.append(tempSpan);
	    		}
    		}
		}
		return sps;
	}

	/**
	 * Builds "shared by <owner>" with the owner's name as a "_USERPRO:" link, followed by the same
	 * wifi tag links as getTargetsLinkedDisplay. The name part is skipped when the name is empty
	 * or ownerUopk is not positive.
	 */
	public static CharSequence getTargetsLinkedDisplay4Owner(Context context, MoimDBAdapter dba, View.OnClickListener listener
			, long ownerUopk, String ownerName, String wifiTags) {
		String label = context.getString(R.string.lb_shareby);
		
		SpannableStringBuilder sps = new SpannableStringBuilder();
		if(ownerName != null && ownerName.length() > 0 && ownerUopk > 0) {
			int labelLength = label.length();
			// The resource is split around its four-character "%1$s" placeholder. The text before
			// it is appended only when the placeholder is not at index 0, and the text after it
			// starts at nameStIdx + 4.
			int nameStIdx = label.indexOf("%1$s");
			if(nameStIdx > 0)
				sps.append(label.substring(0, nameStIdx));
			InternalURLSpan tempUrlspan = new InternalURLSpan("_USERPRO:" + ownerUopk, listener);
			tempUrlspan._color = 0xff6077ab;
			SpannableString tempSpan = new SpannableString(ownerName);
			tempSpan.setSpan(tempUrlspan, 0, ownerName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			sps.append(tempSpan);
			// Example: for the label "by %1$s now", nameStIdx is 3, so "by " + link + " now" is
			// built.
			if(nameStIdx + 4 < labelLength)
				sps.append(label.substring(nameStIdx + 4, labelLength));
		}
    		//wifi bookmark items
		if(wifiTags != null && wifiTags.trim().length() > 0) {
			String[][] arrWifiTag = BoardItem.parseStringToWifiTagsArray(wifiTags);
    		// Define WifiTagBookmarkItem
    		int cntWifiTag = arrWifiTag!=null?arrWifiTag.length:0;
    		WifiTagBookmarkItem[] wifiItems = new WifiTagBookmarkItem[cntWifiTag];
    		int i;
    		if(cntWifiTag > 0) {
    			if(sps.length() > 0) {
    				sps.append(",  " + context.getString(R.string.lb_common_tag) + " :");
				}else {
    				sps.append(context.getString(R.string.lb_common_tag) + " :");
				}
    		}
    		for(i=0; i<cntWifiTag; i++) {
    			wifiItems[i] = WifiBookmarkUtil.getWifiTagBookmarkItem4WifiBSsid(
    					context,
						arrWifiTag[i][0], arrWifiTag[i][1], null);
				InternalURLSpan tempUrlspan = new InternalURLSpan("_WVT1WIFI:"
						+ ByteUtils.toHexString(wifiItems[i].getWifiSSID().getBytes())
						+ ":" + ByteUtils.toHexString(wifiItems[i].getWifiBSSID().getBytes())
						+ ":" + ByteUtils.toHexString(wifiItems[i].getName().getBytes()), listener);
				tempUrlspan._color = 0xff6077ab;
				String tempName = " " + wifiItems[i].getName();
				SpannableString tempSpan = new SpannableString(tempName);
				tempSpan.setSpan(tempUrlspan, 1, tempName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    			sps.append(tempSpan);
    		}
		}
		return sps;
	}
	
	/**
	 * Formats one of six notices (type 3, 4, 6, 8, 700 or 701) and makes gname bold and clickable
	 * inside it. The click tag is "_MOIMVW:" + gpk for type 3, "_USERPRO:" + gpk for the 700s, and
	 * "_" + gpk otherwise. The span and message are set only for these six types.
	 */
	public static CharSequence getGroupLinkedDisplay(Context context, int type, String gname, String gpk, String owner
			, View.OnClickListener listener) {
		InternalURLSpan  urlspan = null;
		int sgidx = 0;
		String msg = null;
		// sgidx is the placeholder's offset in the unformatted resource, used below as the place
		// to start searching for gname.
		if(type == 3) {
			sgidx = context.getString(R.string.msg_board_group_joined).indexOf("%1$s");
			msg = context.getString(R.string.msg_board_group_joined, gname);
			urlspan = new InternalURLSpan("_MOIMVW:"+gpk, listener);
		}else if(type == 4) {
			sgidx = context.getString(R.string.msg_board_group_request).indexOf("%1$s");
			msg = context.getString(R.string.msg_board_group_request, gname);
			urlspan = new InternalURLSpan("_"+gpk, listener);
		}else if(type == 6) {
			sgidx = context.getString(R.string.msg_board_group_withdraw).indexOf("%1$s");
			msg = context.getString(R.string.msg_board_group_withdraw, gname);
			urlspan = new InternalURLSpan("_"+gpk, listener);
		}else if(type == 8) {
			sgidx = context.getString(R.string.msg_board_group_withdrawbylogin).indexOf("%2$s");
			msg = context.getString(R.string.msg_board_group_withdrawbylogin, owner, gname);
			urlspan = new InternalURLSpan("_"+gpk, listener);
		}else if(type == 700) {
			sgidx = context.getString(R.string.msg_birthday_owner).indexOf("%1$s");
			msg = context.getString(R.string.msg_birthday_owner, gname);
			urlspan = new InternalURLSpan("_USERPRO:"+gpk, listener);
		}else if(type == 701) {
			sgidx = context.getString(R.string.msg_birthday_frnds).indexOf("%1$s");
			msg = context.getString(R.string.msg_birthday_frnds, gname);
			urlspan = new InternalURLSpan("_USERPRO:"+gpk, listener);
		}
		urlspan._color = 0xff6077ab;
		urlspan._bold = true;
		// The search starts one character before the placeholder offset, so an earlier occurrence
		// of the same text in the fixed part of the message is not linked. For type 8 the offset
		// belongs to %2$s, the gname argument.
		sgidx = sgidx > 0 ? sgidx - 1 : 0;
		// If gname is not found from that point on, the message is returned without a span.
		int fidx = msg.indexOf(gname, sgidx);
		SpannableString ss = new SpannableString(msg);
		if(fidx >= 0)
			ss.setSpan(urlspan, fidx, fidx + gname.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return ss;
	}
	
	/**
	 * Inflates one attached-file row. There are three layouts: an edit row with a delete button
	 * when delListener is set, a preview row for a fully saved image or video, and a plain row
	 * otherwise. The row shows the name, size, download count and transfer status, and a preview
	 * or thumbnail. Without both storage permissions no local file is looked up, so no preview can
	 * appear.
	 */
	public static View makeSFileUI(Context context, LayoutInflater mInflater
			, MoimDBAdapter dba, long myUopk
			, int vType, FileItem fitem, String sfileDnInfo, View.OnClickListener mListener, View.OnClickListener delListener
			, boolean bPRSDirectOK, int maxViewWidth) {
		boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
		boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
		int fileIcon = AndroidTools.getFileExtentionIcon(fitem.fileName, 0);
		File savedFile = null;
		// Local lookup happens only in view mode (vType 0) for rows whose dstatus is 'N' or 'E'.
		if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
			if(vType == 0 && (fitem.dstatus=='N' || fitem.dstatus=='E')){
				savedFile = checkValidSavedFile(fitem, myUopk, dba);
			}
			if((fileIcon == R.drawable.ftype_img || fileIcon == R.drawable.ftype_avi) && savedFile == null) {		// 경로를 작업을 하지 않은 image를 선택하였을 경우 새롭게 설정한다.
				savedFile = new File(NMConfiguration.getInstance(context).getNearFileSFDirPath(), fitem.fileName);
			}
		}
		
		View vv;
		// In edit mode the delete button's tag is the row itself, so delListener can remove the
		// whole row view.
		if(delListener != null){
			vv = mInflater.inflate(R.layout.board_write_sfileitem, null, false);
			Button btnDel = (Button)vv.findViewById(R.id.btnDeleteUnit);
			btnDel.setVisibility(View.VISIBLE);
			btnDel.setOnClickListener(delListener);
			btnDel.setTag(vv);
		}else{
			// The preview layout is used only when the local file matches fileSize exactly, the
			// same test the preview code applies further down.
			if((fileIcon == R.drawable.ftype_img || fileIcon == R.drawable.ftype_avi)
				&& (savedFile != null && savedFile.exists() && savedFile.length() == fitem.fileSize)){
				vv = mInflater.inflate(R.layout.file_item_row4boardpv, null, false);
			}else{
				vv = mInflater.inflate(R.layout.file_item_row4board, null, false);
			}
		}
		ImageView ivFIcon = (ImageView)vv.findViewById(R.id.ivIcon);
		TextView tvFName = (TextView)vv.findViewById(R.id.tvName);
		TextView tvFSize = (TextView)vv.findViewById(R.id.tvSize);
		tvFName.setText(fitem.fileName);
		String finfo = AndroidTools.getFileSizeDisplayed(fitem.fileSize);
		// Share-file entries use type 11, keyed by the hex of the fileid's decimal digits.
		// Example: fileid 42 → "42" → "3432", so getSfileDownloadCount searches for "11;3432;".
		int dnCount = getSfileDownloadCount(sfileDnInfo, 11, ByteUtils.toHexString(String.valueOf(fitem.fileid).getBytes()));
		finfo += ("," + context.getString(R.string.lb_common_reqeustcount) + dnCount);
		tvFSize.setText(finfo);
		
		ImageView ivStatus = (ImageView)vv.findViewById(R.id.ivStatus);
		// vType 0 is the view mode with status and click handling; any other vType just hides the
		// status icon.
		if(vType == 0) {
			if((fitem.dstatus=='N' || fitem.dstatus=='E')) {
				if(fitem.ownerUopk > 0 && fitem.ownerUopk != myUopk) {		// download file
					// The status comes from element 0 of getSHistoryStatusNPercent, keyed by
					// ownerUdpk and fileid.
					fitem.shstatus = dba.getSHistoryStatusNPercent(fitem.ownerUdpk, fitem.fileid)[0];
					String iFileStatusName = AndroidTools.getSHStatusStr(fitem.shstatus);
					// -9 is the same value getFileItemStatus returns when no history row exists;
					// such rows get the link colour and a status icon.
					if(fitem.shstatus != -9){
						tvFName.setTextColor(0xff808080);
						if(savedFile != null && savedFile.exists() && (fileIcon == R.drawable.ftype_img || fileIcon == R.drawable.ftype_avi)){
							
						}else{
							if(iFileStatusName.length() > 0)
								tvFSize.setText(AndroidTools.getFileSizeDisplayed(fitem.fileSize) + " ["+iFileStatusName+"]");
							else
								tvFSize.setText(AndroidTools.getFileSizeDisplayed(fitem.fileSize));
						}
						
						if(fitem.dstatus=='E' || iFileStatusName.equals(context.getResources().getString(R.string.lb_common_done))) {		//첨부가 완료된 파일이면
							ivStatus.setVisibility(View.GONE);
						}else {
							// bPRSDirectOK chooses between the green and gray status icons for
							// files still to be fetched.
							if(!bPRSDirectOK)
								ivStatus.setImageResource(R.drawable.prs_gray);
							else
								ivStatus.setImageResource(R.drawable.prs_green);
						}
					}else{
						tvFName.setTextColor(0xff1c5ec1);
						if(fitem.dstatus=='E'){
							ivStatus.setVisibility(View.GONE);
						}else{
							if(!bPRSDirectOK)
								ivStatus.setImageResource(R.drawable.prs_gray);
							else
								ivStatus.setImageResource(R.drawable.prs_green);
						}
					}
				}else {
					ivStatus.setVisibility(View.GONE);
					tvFName.setTextColor(0xff808080);
				}
				vv.setClickable(true);
				vv.setTag(fitem);
				vv.setOnClickListener(mListener);
			}else{
				ivStatus.setVisibility(View.GONE);
				tvFName.setTextColor(0xff808080);
				tvFName.setPaintFlags(tvFName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);				
				vv.setClickable(false);
			}
		}else{
			// INVISIBLE, not GONE, keeps the icon's space so these rows line up with the others.
			ivStatus.setVisibility(View.INVISIBLE);
		}
		ViewGroup layoutPreview = (ViewGroup)vv.findViewById(R.id.layoutPreview);
		ImageView ivPreview = (ImageView)vv.findViewById(R.id.ivPreview);
		ImageView ivVideoPlay = (ImageView)vv.findViewById(R.id.ivVideoPlay);
		ProgressBar bar = (ProgressBar) vv.findViewById(R.id.pbLoading);
		// Glide loads the saved file itself. For videos the play overlay is shown and the preview
		// gets its own click, tagged with the File, so the listener can tell it from a row click,
		// which is tagged with the FileItem.
		if(vType == 0 && savedFile != null && (fileIcon == R.drawable.ftype_img || fileIcon == R.drawable.ftype_avi)){
			if(savedFile.exists() && savedFile.length() == fitem.fileSize) {
				layoutPreview.setVisibility(View.VISIBLE);
				ivPreview.setVisibility(View.VISIBLE);
				if(fileIcon == R.drawable.ftype_img){
					ivVideoPlay.setVisibility(View.GONE);
					Glide.with(context)
							.load(savedFile.getAbsolutePath())
							.centerCrop()
							.error(R.drawable.image_error)
							.into(ivPreview);
				}else{
					ivVideoPlay.setVisibility(View.VISIBLE);
					Glide.with(context)
							.load(savedFile.getAbsolutePath())
							.centerCrop()
							.error(R.drawable.image_error)
							.into(ivPreview);
					ivPreview.setOnClickListener(mListener);
					ivPreview.setTag(savedFile);
				}
			}else{
				layoutPreview.setVisibility(View.GONE);
			}
		}else{
			layoutPreview.setVisibility(View.GONE);
		}
		// When a preview is shown the file icon is hidden, and the name is narrowed to fit 30 dp
		// less than maxViewWidth.
		if(layoutPreview.getVisibility() == View.VISIBLE){
			ivFIcon.setVisibility(View.GONE);
			correctWidth4FileUI(tvFName, tvFSize, maxViewWidth - (int)AndroidTools.dipToPixels(context, 30));
			
		}else{
			ivFIcon.setVisibility(View.VISIBLE);
			if(delListener != null && fitem.existThumb == 1){	//thumb bitmap이 메모리상에 있는 신규 첨부한  것만 비트맵을 사용한다. 보기상태는 file icon으로..
				Bitmap thumbImg = null;
				if(fileIcon == R.drawable.ftype_img)
					thumbImg = AndroidTools.getImageThumbnailForLocalFile(context.getContentResolver(), fitem.filePath);
				else if(fileIcon == R.drawable.ftype_avi)
					thumbImg = AndroidTools.getVideoThumbnailForLocalFile(context.getContentResolver(), fitem.filePath);
				fitem.bitmapThumb = thumbImg;
				if(thumbImg != null) {
					ivFIcon.setImageBitmap(thumbImg);
				}else {
					ivFIcon.setImageResource(fileIcon);
				}
			}else{
				ivFIcon.setImageResource(fileIcon);
				// In view mode an existing thumbnail is fetched through SFileThumbModelLoader with
				// the FileItem as the model; the file icon is both the placeholder and the error
				// image.
				if(fitem.existThumb == 1 && (fileIcon == R.drawable.ftype_img || fileIcon == R.drawable.ftype_avi)) {
					Glide.with(context)
							.using(new SFileThumbModelLoader(context))
							.load(fitem)
							.centerCrop()
							.error(fileIcon)
							.into(ivFIcon);
				}
			}
		}
		return vv;
	}
	
	/**
	 * Maps a cloud attachment's cType to its provider icon: 0, 1 and 2 are the three cloud drives,
	 * and 100 is the video link type. Any other value gives the unknown-file icon.
	 */
	public static int getCloudIcon(int ctype){
		if(ctype == 2)
			return R.drawable.onedrive;
		else if(ctype == 1)
			return R.drawable.dropbox;
		else if(ctype == 0)
			return R.drawable.gdrive;
		else if(ctype == 100)
			return R.drawable.youtube;
		return R.drawable.ftype_un;
	}
	
	/**
	 * Looks up "type;key;" in a "%"-terminated list and parses the digits up to the next "%". It
	 * returns 0 when dnInfo is null or the key is absent. Example: dnInfo "11;3432;5%21;ab;2%"
	 * with type 11 and key "3432" returns 5. Each entry must end with '%' for the substring to be
	 * taken.
	 */
	public static int getSfileDownloadCount(String dnInfo, int type, String key){
		int i = 0;
		if(dnInfo != null){
			// The trailing ";" stops one key from matching as the prefix of a longer key.
			String findStr = type + ";" + key + ";";
			int fidx = dnInfo.indexOf(findStr);
			if(fidx >= 0){
				fidx += findStr.length();
				int eidx = dnInfo.indexOf("%", fidx);
				i = ToolTip.getIntValue(dnInfo.substring(fidx, eidx), 0);
			}
		}
		return i;
	}
		
	/**
	 * Inflates a cloud-file row. The row shows the provider icon, name, size and download count.
	 * For cType 100 it shows a thumbnail from the video ID held in downUrl. Otherwise it shows a
	 * local preview when a complete downloaded copy exists. The row is always clickable and tagged
	 * with the FileItem.
	 */
	public static View makeCloudUI(Context context, LayoutInflater mInflater, FileItem fitem
			, String sfileDnInfo, View.OnClickListener mListener, View.OnClickListener delListener) {
		boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
		boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
		long myUopk = NMConfiguration.getInstance(context).getUOPK();
		int fileIcon = AndroidTools.getFileExtentionIcon(fitem.fileName, 0);
		File savedFile = null;
		if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
			// Saved copies are looked up only in view mode and only for image or video types. When
			// none is registered, the default share-folder path by file name is tried.
			if(delListener == null) {
				if((fileIcon == R.drawable.ftype_img || fileIcon == R.drawable.ftype_avi)) {
					if(fitem.dstatus=='N' || fitem.dstatus=='E'){
						savedFile = checkValidSavedFile(fitem, myUopk, MoimDBAdapter.getInstance(context));
					}
					if(savedFile == null) {		// 경로를 작업을 하지 않은 image를 선택하였을 경우 새롭게 설정한다.
						savedFile = new File(NMConfiguration.getInstance(context).getNearFileSFDirPath(), fitem.fileName);
					}
				}
			}
		}
		
		View vv;
		if (delListener != null) {
			vv = mInflater.inflate(R.layout.board_write_sfileitem, null, false);
			Button btnDel = (Button) vv.findViewById(R.id.btnDeleteUnit);
			btnDel.setVisibility(View.VISIBLE);
			btnDel.setOnClickListener(delListener);
			btnDel.setTag(vv);
			Button btnCludeRightMargin = (Button) vv.findViewById(R.id.btnCludeRightMargin);
			btnCludeRightMargin.setVisibility(View.INVISIBLE);
		} else {
			// cType 100 rows always use their own layout and status area, whatever the local file
			// state.
			if (fitem.cType == 100) {	// youtube
				vv = mInflater.inflate(R.layout.file_item_row4boardyt, null, false);
				vv.findViewById(R.id.layoutStatus).setVisibility(View.VISIBLE);
			}else{
				if (savedFile != null && savedFile.exists() && savedFile.length() == fitem.fileSize) {
					vv = mInflater.inflate(R.layout.file_item_row4boardpv, null, false);
					vv.findViewById(R.id.layoutStatus).setVisibility(View.VISIBLE);
				} else {
					vv = mInflater.inflate(R.layout.file_item_row4board, null, false);
				}
			}
		}
		ImageView ivFIcon = (ImageView)vv.findViewById(R.id.ivIcon);
		TextView tvFName = (TextView)vv.findViewById(R.id.tvName);
		TextView tvFSzie = (TextView)vv.findViewById(R.id.tvSize);
		tvFName.setTextColor(0xff1c5ec1);
	    tvFName.setText(fitem.fileName);
	    // The size is left out for cType 100 and for zero sizes, so the size text then starts with
	    // the "," before the count label.
	    String finfo = fitem.cType != 100 && fitem.fileSize != 0 ? AndroidTools.getFileSizeDisplayed(fitem.fileSize) : "";
	    // Cloud entries are keyed by cType and cFileKey, unlike share files, which use type 11 and
	    // the hex fileid.
	    int dnCount = getSfileDownloadCount(sfileDnInfo, fitem.cType, fitem.cFileKey);
	    finfo += ("," + context.getString(R.string.lb_common_reqeustcount) + dnCount);
		tvFSzie.setText(finfo);

		ImageView ivStatus = (ImageView)vv.findViewById(R.id.ivStatus);
		// For cloud rows the status icon shows the provider instead of a transfer state.
		ivStatus.setImageResource(getCloudIcon(fitem.cType));
		vv.setClickable(true);
		vv.setTag(fitem);
		vv.setOnClickListener(mListener);
		// The video thumbnail is loaded from a fixed image host using downUrl as the ID. Its click
		// carries the FileItem, as the row click does.
		if(delListener == null && fitem.cType == 100) {
			ivFIcon.setVisibility(View.GONE);
			ViewGroup group = (ViewGroup)vv.findViewById(R.id.layoutPreview);
			ImageView youTubeView = (ImageView)vv.findViewById(R.id.youtube_view);
            ProgressBar bar = (ProgressBar) vv.findViewById(R.id.pbLoading);
			youTubeView.setVisibility(View.VISIBLE);
			Glide.with(context)
					.load("http://i1.ytimg.com/vi/"+ fitem.downUrl +"/0.jpg")
					.centerCrop()
					.error(R.drawable.image_error)
					.into(youTubeView);
			youTubeView.setOnClickListener(mListener);
			youTubeView.setTag(fitem);
		}else{
			ViewGroup layoutPreview = (ViewGroup)vv.findViewById(R.id.layoutPreview);
			ImageView ivPreview = (ImageView)vv.findViewById(R.id.ivPreview);
			ImageView ivVideoPlay = (ImageView)vv.findViewById(R.id.ivVideoPlay);
			ProgressBar bar = (ProgressBar) vv.findViewById(R.id.pbLoading);
			// Layouts without an ivPreview view skip the preview and fall back to the file icon.
			if(ivPreview != null){
				if(savedFile != null && savedFile.exists() && savedFile.length() == fitem.fileSize) {
					layoutPreview.setVisibility(View.VISIBLE);
					ivPreview.setVisibility(View.VISIBLE);
					if(fileIcon == R.drawable.ftype_img){
						ivVideoPlay.setVisibility(View.GONE);
						Glide.with(context)
								.load(savedFile.getAbsolutePath())
								.centerCrop()
								.error(R.drawable.image_error)
								.into(ivPreview);
					}else{
						ivVideoPlay.setVisibility(View.VISIBLE);
						Glide.with(context)
								.load(savedFile.getAbsolutePath())
								.centerCrop()
								.error(R.drawable.image_error)
								.into(ivPreview);
						ivPreview.setOnClickListener(mListener);
						ivPreview.setTag(savedFile);
					}
				}else{
					layoutPreview.setVisibility(View.GONE);
				}
			}
			if(layoutPreview.getVisibility() == View.VISIBLE){
				ivFIcon.setVisibility(View.GONE);
			}else{
				ivFIcon.setVisibility(View.VISIBLE);
				ivFIcon.setImageResource(fileIcon);
			}
		}	
		return vv;
	}

	/**
	 * Renders a schedule as a formatted date line followed by the title, with optional "(place)"
	 * and a memo line. The year, month and day digits are enlarged by 1.3. Keys read: J ("1" =
	 * all-day), S (start as yyyyMMddHHmmss), T, L and M. A missing title uses the generic schedule
	 * label.
	 */
	public static SpannableStringBuilder getTVSpan_VCalendar(String vcal) {	//yyyyMMddHHmmss로 날짜를 넘겨 줘야 한다.
		Map<String, String> params = ProtocolTools.parseCalendar(vcal);
		String val;
		Calendar cDate;
		
		boolean bAllday = false;
		// All-day starts are parsed in local time, and timed starts as GMT-zero values. A missing
		// start falls back to now.
		val = params.get("J");
		if(val != null && val.equals("1"))
			bAllday = true;

		val = params.get("S");
		if(val != null) {
			if(bAllday) {
				cDate = DateTimeUtil.toCalendar(val, "yyyyMMddHHmmss");
			}else {
				cDate = DateTimeUtil.toCalendarGMTZero(val, "yyyyMMddHHmmss");
			}
		}else {
			cDate = DateTimeUtil.getNow();
		}
		
		String title = params.get("T");
		if(title == null)
			title = NeMoimActivity.getContext().getString(R.string.lb_common_schedule);
		String loc = params.get("L");
		if(loc != null)
			title += ("(" + loc + ")");
		String memo = params.get("M");
		if(memo != null)
			title += ("\n" + NeMoimActivity.getContext().getString(R.string.lb_common_memo) + ":" + memo);
		
		StringBuilder sbText = new StringBuilder();
		if(bAllday) {
			sbText.append(DateTimeUtil.getFormatedDate(cDate.getTime()
					, NeMoimActivity.getContext().getString(R.string.lb_common_timeview_ymd_allday)))
    		.append("\n")
    		.append(title);
		}else {
			sbText.append(DateTimeUtil.getFormatedDate(cDate.getTime()
					, NeMoimActivity.getContext().getString(R.string.lb_common_timeview_ymdhm)))
    		.append("\n")
    		.append(title);
		}
		
    	SpannableStringBuilder ssb = new SpannableStringBuilder();
    	ssb.append(sbText.toString());

		// The span offsets assume the ymd format strings begin with a four-digit year, one
		// separator, the month without padding, one separator, and the day without padding.
		int msi = 0;
		int mei = 4;
		//enlarge year
		ssb.setSpan(new RelativeSizeSpan(1.3f), msi, mei, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		//enlarge month
		msi = mei + 1;
		// Calendar.MONTH is zero-based, so values 9 to 11 are the two-digit months. Example: month
		// index 9, day 5 → month span 5..7, day span 8..9.
		mei = msi + (cDate.get(Calendar.MONTH) >= 9 ? 2: 1);
		ssb.setSpan(new RelativeSizeSpan(1.3f), msi, mei, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		//enlarge day
		msi = mei + 1;
		mei = msi + (cDate.get(Calendar.DAY_OF_MONTH) >= 10 ? 2: 1);
		ssb.setSpan(new RelativeSizeSpan(1.3f), msi, mei, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		//Left align
		ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		return ssb;
	}
	
	/**
	 * Fills a year view, a month/day range view and an optional contents view from a schedule
	 * string. The range is one date, a date range, or, for a timed event within one day, a
	 * start~end time line put first in the contents. It reads the same J and S keys as
	 * getTVSpan_VCalendar, plus E for the end.
	 */
	public static void setVCalendarInfo(String vcal, TextView tvY, TextView tvDate, TextView tvC){	//yyyyMMddHHmmss로 날짜를 넘겨 줘야 한다.
		Map<String, String> params = ProtocolTools.parseCalendar(vcal);
		String val;
		Calendar cDate;
		boolean bAllday = false;
		val = params.get("J");
		if(val != null && val.equals("1"))
			bAllday = true;
		val = params.get("S");
		if(val != null) {
			if(bAllday) {
				cDate = DateTimeUtil.toCalendar(val, "yyyyMMddHHmmss");
			}else {
				cDate = DateTimeUtil.toCalendarGMTZero(val, "yyyyMMddHHmmss");
			}
		}else {
			cDate = DateTimeUtil.getNow();
		}
		
		tvY.setText(Integer.toString(cDate.get(Calendar.YEAR)));
		String md = DateTimeUtil.getFormatedDate(cDate.getTime(), NeMoimActivity.getContext().getString(R.string.lb_common_timeview_mde));
		StringBuilder contents = new StringBuilder();
		String timeStr = null;
		
		// The end is first parsed as GMT zero. All-day events parse it again in local time,
		// matching how their start was parsed.
		val = params.get("E");
		if(val != null) {
			Calendar cDateE = DateTimeUtil.toCalendarGMTZero(val, "yyyyMMddHHmmss");
			if(bAllday) {
				cDateE = DateTimeUtil.toCalendar(val, "yyyyMMddHHmmss");		//allday의 경우는 종료값이 원천 시간값이다.
				// An all-day end with zero seconds is moved back one second, so an end at midnight
				// counts as the last second of the day before.
				if(cDateE.get(Calendar.SECOND) == 0)
					cDateE.add(Calendar.SECOND, -1);		//23:59:59로 변환해 주자.
				// If the adjusted end is not after the start, it becomes 23:59:59 on the start's
				// own yyyyMMdd, so a one-day event compares as the same day.
				if(cDateE.getTimeInMillis() <= cDate.getTimeInMillis()) { // 종료값이 시작값보다 작거나 같을 경우 시작일의 23:59:59로 한다.
					cDateE = DateTimeUtil.toCalendar(params.get("S").substring(0, 8)+"235959", "yyyyMMddHHmmss");
				}
			}
			// A different month uses the full format for the end; the same month uses the shorter
			// same-month format.
			if(!DateUtil.isSameDay(cDate, cDateE)) {		//다른 날이면
				if(!DateUtil.isSameMonth(cDate, cDateE)) {	//다른 달이면
					md += " ~ " + DateTimeUtil.getFormatedDate(cDateE.getTime()
							, NeMoimActivity.getContext().getString(R.string.lb_common_timeview_mde));
				}else {
					md += " ~ " + DateTimeUtil.getFormatedDate(cDateE.getTime()
							, NeMoimActivity.getContext().getString(R.string.lb_common_timeview_mde_samemonth));
				}
			}else {
				// All-day events on a single day show no time line, only the date.
				if(!bAllday) {
					timeStr = DateTimeUtil.getFormatedDate(cDate.getTime(), NeMoimActivity.getContext().getString(R.string.lb_common_timeview_ahm))
						+ "~" + DateTimeUtil.getFormatedDate(cDateE.getTime(), NeMoimActivity.getContext().getString(R.string.lb_common_timeview_ahm));
					contents.append(timeStr)
						.append("\n\n");
				}
			}
		}
		// The range goes through Html.fromHtml, so the date format resources may contain markup.
		tvDate.setText(Html.fromHtml(md));

		val = params.get("T");
		if(val != null)
			contents.append(NeMoimActivity.getContext().getString(R.string.lb_common_content) + ": ").append(val).append("\n");
		val = params.get("L");
		if(val != null)
			contents.append(NeMoimActivity.getContext().getString(R.string.lb_common_place) + ": ").append(val).append("\n");
		val = params.get("M");
		if(val != null)
			contents.append(NeMoimActivity.getContext().getString(R.string.lb_common_memo) + ": ").append(val);

    	SpannableStringBuilder ssb = new SpannableStringBuilder();
    	ssb.append(contents.toString());

        // The time line was appended first, so it occupies offsets 0 to its length; it is enlarged
        // by 1.1 and centred.
        if(timeStr != null) {
    		int msi = 0;
    		int mei = timeStr.length();
    		//enlarge time
    		ssb.setSpan(new RelativeSizeSpan(1.1f), msi, mei, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    		//center align
    		ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), msi, mei, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
		
    	if(tvC != null)
    		tvC.setText(ssb);
	}
	
	/**
	 * Fills separate year, month and day views, and an optional HTML contents view with a title
	 * heading, a time line, the place and the content. T, L and M values are HTML-escaped before
	 * Html.fromHtml, so their text cannot add markup. The start date is parsed exactly as in the
	 * other overloads.
	 */
	public static void setVCalendarInfo(String vcal, TextView tvY, TextView tvM, TextView tvD, TextView tvC)
	{	//yyyyMMddHHmmss로 날짜를 넘겨 줘야 한다.
		Map<String, String> params = ProtocolTools.parseCalendar(vcal);
		String val;
		Calendar cDate;
		boolean bAllday = false;
		val = params.get("J");
		if(val != null && val.equals("1"))
			bAllday = true;
		val = params.get("S");
		if(val != null) {
			if(bAllday) {
				cDate = DateTimeUtil.toCalendar(val, "yyyyMMddHHmmss");
			}else {
				cDate = DateTimeUtil.toCalendarGMTZero(val, "yyyyMMddHHmmss");
			}
		}else {
			cDate = DateTimeUtil.getNow();
		}
		
		tvY.setText(Integer.toString(cDate.get(Calendar.YEAR)));
		// MONTH is zero-based, so 1 is added before the month suffix resource.
		tvM.setText( Integer.toString(cDate.get(Calendar.MONTH)+1) + NeMoimActivity.getContext().getString(R.string.lb_common_month));
		tvD.setText(Integer.toString(cDate.get(Calendar.DATE)));
		
	    StringBuilder contents = new StringBuilder();

		if((val = params.get("T")) != null)
			contents.append("<H2>" + TextUtils.htmlEncode(val) + "</H2>");

	    contents.append(DateTimeUtil.getFormatedDate(cDate.getTime(), NeMoimActivity.getContext().getString(R.string.lb_common_timeview_ahme)) + "<br/>");
		if((val = params.get("L")) != null)
			contents.append(NeMoimActivity.getContext().getString(R.string.lb_common_place) + ": "+ TextUtils.htmlEncode(val)) .append("<br/>");
		if((val = params.get("M")) != null)
			contents.append(NeMoimActivity.getContext().getString(R.string.lb_common_content) + ": " + TextUtils.htmlEncode(val));

		if(tvC != null)
			tvC.setText(Html.fromHtml(contents.toString()));
	}

	/**
	 * Resolves a comma-separated list of "kind;value" targets into BaseMember objects. Kind "20"
	 * is looked up by phone among members not joined; any other kind by numeric id, where an
	 * unparsable id falls back to 0. Only entries that resolve to a positive ID are kept, so
	 * unknown targets are skipped.
	 */
	public static ArrayList<BaseMember> getTargetMembers(Context context, String targetUopks) {
		ArrayList<BaseMember> membs = new ArrayList<BaseMember>();
		
		MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
    	String [] tokens = targetUopks.split(",");

    	for(String s:tokens) {
    		String[] itok = StringUtil.splitKeepingEmpty(s, ";");
    		BaseMember bm = new BaseMember("", "");
    		// splitKeepingEmpty keeps an empty value field in place, so itok[1] reads an empty
    		// string rather than a shifted field.
    		if(itok[0].equals("20")) {
    			bm.setId(dba.getMemberIDNotJoined(itok[1], bm, false));
    			if(bm.getId() > 0)
    				membs.add(bm);
    		} else {
    			bm.setId(dba.getMemberID(ToolTip.getLongValue(itok[1], 0), bm));
    			if(bm.getId() > 0)
    				membs.add(bm);
    		}
    	}
    	return membs;
	}

	public static URL checkURL(CharSequence input) {
	    URL url = null;
	    if (TextUtils.isEmpty(input)) {
	        return null;
	    }
	    Pattern URL_PATTERN = Patterns.WEB_URL;
	    boolean isURL = URL_PATTERN.matcher(input).matches();
	    String urlString = "";
	    urlString = urlString+input;

	    if (!isURL) {
	        if (URLUtil.isNetworkUrl(urlString)) {
	            try {
	                url = new URL(urlString);
	                isURL = true;
	            } catch (Exception ignored) {
	            }
	        }
	    }else {
	        try {            	
	            url = new URL(urlString);
	            isURL = true;
	        } catch (Exception ignored) {
	        }
	    }
	    
	    // Only a pattern match can reach the retry, since the network-URL branch sets isURL only
	    // after the constructor succeeds.
	    if (isURL) {
	        if (url == null) {
	            try {
	                url = new URL("http://" + urlString);
	            } catch (Exception ignored) {
	            }
	        }
	    }
	    return url;
	}
	
	/**
	 * Measures both texts with Paint objects using each view's typeface and size. If together they
	 * exceed maxWidth, the main view is capped to the space the sub text leaves. Example: main 300
	 * px, sub 120 px, max 380 → main max width 260 px.
	 */
	public static void correctWidth4FileUI(TextView tvMain, TextView tvSub, int maxWidth) {
		Paint paint = new Paint();
		Rect bounds = new Rect();

		paint.setTypeface(tvMain.getTypeface());
		float textSize = tvMain.getTextSize();
		paint.setTextSize(textSize);
		String text = tvMain.getText().toString();
		paint.getTextBounds(text, 0, text.length(), bounds);
		
		Paint paintSub = new Paint();
		Rect boundsSub = new Rect();

		paintSub.setTypeface(tvSub.getTypeface());
		textSize = tvSub.getTextSize();
		paintSub.setTextSize(textSize);
		text = tvSub.getText().toString();
		paintSub.getTextBounds(text, 0, text.length(), boundsSub);

		if(bounds.width() + boundsSub.width() > maxWidth){
			int newWidth = maxWidth - boundsSub.width();
			tvMain.setMaxWidth(newWidth);
		}
	}
	
	/**
	 * Builds the link-preview card from a "\b\f\t"-separated record. It returns null when fewer
	 * than five fields are present. The card tag is "_LINKPV:" plus the hex of the URL bytes, and
	 * the URL is shown in the form TextCrawler.cannonicalPage returns.
	 */
	public static View makeLinkPreview(Context context, LayoutInflater inflater, String data, View.OnClickListener listener){
		//(0:0/1) (1:Url) (2:ImageUrl) (3:Title) (4:Description) (5:Imw) (6:Imh)
		String[] pvdata = StringUtil.splitKeepingEmpty(data, "\b\f\t");
		ViewGroup viewLinkPV = null;
		if(pvdata != null && pvdata.length >= 5){
			viewLinkPV = (GridLayout) inflater.inflate(R.layout.link_post_content, null);
			viewLinkPV.setVisibility(View.VISIBLE);
			viewLinkPV.setOnClickListener(listener);
			// Hex keeps the URL's own ':' characters from clashing with the prefix separator.
			viewLinkPV.setTag("_LINKPV:"+ByteUtils.toHexString(pvdata[1].getBytes()));
			int imgW = 0;
			int imgH = 0;
			if(pvdata.length > 5)
				imgW = ToolTip.getIntValue(pvdata[5]);
			if(pvdata.length > 6)
				imgH = ToolTip.getIntValue(pvdata[6]);

	        ImageView image_post = (ImageView) viewLinkPV.findViewById(R.id.image_post);
	        ImageView image_postPV = (ImageView) viewLinkPV.findViewById(R.id.image_postPV);
			TextView titleTextView = (TextView)viewLinkPV.findViewById(R.id.title);
			TextView urlTextView = (TextView)viewLinkPV.findViewById(R.id.url);
			TextView descriptionTextView = (TextView)viewLinkPV.findViewById(R.id.description);

			ImageView imgTarget = null;
			if(pvdata[2] != null && pvdata[2].length() != 0){
				DisplayMetrics displaymetrics = new DisplayMetrics();
				((WindowManager)context.getSystemService("window")).getDefaultDisplay().getMetrics(displaymetrics);
				int screenWidth = displaymetrics.widthPixels;
				float f = (float)imgW/(float)imgH;
				// Images wider than 40% of the screen use the large view. Example: 500 px on a
				// 1080 px screen → 0.46 → image_postPV. Missing width fields stay 0 and pick the
				// small view.
				if(((float)imgW/(float)screenWidth) > 0.4) {
					imgTarget = image_postPV;
					image_post.setVisibility(View.GONE);
				} else {
					imgTarget = image_post;
					image_postPV.setVisibility(View.GONE);
				}
				
				imgTarget.setVisibility(View.VISIBLE);
				Glide.with(context)
						.load(pvdata[2])
						.centerCrop()
						.error(R.drawable.image_error)
						.into(imgTarget);
			}else{
				image_post.setVisibility(View.GONE);
				image_postPV.setVisibility(View.GONE);
			}

			if(pvdata[3].length() > 0)
				titleTextView.setText(pvdata[3]);
			else
				titleTextView.setVisibility(View.GONE);
			if(pvdata[4].length() > 0)
				descriptionTextView.setText(pvdata[4]);
			else
				descriptionTextView.setVisibility(View.GONE);
			urlTextView.setText(TextCrawler.cannonicalPage(pvdata[1]));
		}
		return viewLinkPV;
	}
	
	/**
	 * Returns the post text, either complete or cut short. A negative maxLines with a file path
	 * returns the file's full text when it reads non-empty, otherwise s. A positive maxLines cuts
	 * s after that many lines, or at most 2000 characters, and appends a "_MORE:" link when more
	 * lines remain. Zero returns s unchanged.
	 */
	public static CharSequence makeMoreText(Context context, int maxLines, String s, long bno, String moreFilePath, View.OnClickListener listener){
		// Read errors are printed and ignored, so a failed read returns whatever was read, or s
		// when nothing was.
		if(maxLines < 0 && moreFilePath != null) {
			StringBuilder sb = new StringBuilder();
			File f = new File(moreFilePath);
			if(f.exists()) {
				
				try {
					FileInputStream fis = new FileInputStream(f);
					InputStreamReader reader = new InputStreamReader(fis);
					char[] buf = new char[100000];
					while(true) {
						int nr = reader.read(buf);
						if(nr == -1)
							break;
						sb.append(buf, 0, nr);
					}
					fis.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
				if(sb.length() > 0){
					s = sb.toString();
				}
			}
			return s;
		}else if(maxLines > 0){
			int lines = 1;
			int pos = 0;
			int pos4Cut = 0;
			// Example: "a\nb\nc" with maxLines 2 finds newlines at offsets 1 and 3. pos4Cut
			// becomes 4 and lines ends at 3, so "a\nb\n" plus the more link is returned.
			while(true) {
				pos = s.indexOf("\n", pos) + 1;
				if(pos == 0){
					break;
				}
				if(lines == maxLines)
					pos4Cut = pos;
				// Scanning stops once the cut point is past 2000, so very long texts are not
				// walked to the end.
				if(pos4Cut > 2000)
					break;
				lines++;
			}
			
			if(lines > maxLines){
				// The cut never passes 2000 characters, even when the first maxLines lines are
				// longer.
				String cutStr = s.substring(0, Math.min(pos4Cut, 2000));
				SpannableStringBuilder sps = new SpannableStringBuilder();
				sps.append(cutStr);
				String more = context.getString(R.string.lb_common_more);
				InternalURLSpan urlspan = new InternalURLSpan("_MORE:"+bno, listener);
				urlspan._color = 0xff1665ab;
				SpannableString ss = new SpannableString(more);
				ss.setSpan(urlspan, 0, more.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				sps.append(ss);
				return sps;
			}
		}
		return s;
	}

	/**
	 * When qsExists is non-zero, covers each marker matching QSPattern in the contents with a
	 * QSViewSpan built from the referenced member's name. It returns a SpannableStringBuilder, or
	 * the input unchanged when qsExists is 0.
	 */
	public static CharSequence setQSFriendsText(Context context, View parent, CharSequence contents, int qsExists){
		if(qsExists != 0) {
			MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
			JiinDataManager jman = JiinDataManager.getInstance(context);
			String noName = context.getResources().getString(R.string.lb_noname);
			long qsuopk;
			String ownerName;
			
			Matcher matcher = QSPattern.matcher(contents.toString());
			SpannableStringBuilder ssb_2 = new SpannableStringBuilder(contents);
			while (matcher.find()) {
				// Removing every "\b@" from a marker such as "\b@123\b@" leaves "123".
				qsuopk = ToolTip.getLongValue(matcher.group().replace("\b@", ""));
				ownerName = dba.getCachedName(qsuopk, null);
				// Unknown names trigger checkJIIN for that uopk and show the no-name label for
				// now, so the text is correct only after a later redraw.
				if(ownerName == null) {
					jman.checkJIIN(qsuopk, true);
					ownerName = noName;
				}
				// EXCLUSIVE_EXCLUSIVE stops the span from growing when text is inserted at either
				// edge of the marker.
				ssb_2.setSpan(new QSViewSpan(ownerName), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			contents = ssb_2;
		}
		return contents;
	}
	
	/**
	 * Matches a backspace, '@', digits, an optional backspace and '@'. The Java string uses "\b"
	 * for a literal backspace and "\\@" for an escaped '@'.
	 */
	public static final Pattern QSPattern = Pattern.compile("\b\\@\\d+\b?\\@");

	/**
	 * Formats one "> name(size)" line. For the caller's own file the name and size come from the
	 * file on disk when it exists, otherwise only the name from the path is shown. For others the
	 * stored size is shown only when positive.
	 */
	public static String getShareFileInfo(String filePath, long fileSize, boolean bMyFile) {
		String s;
		if(bMyFile) {
			File file4Cal = new File(filePath);
			if(file4Cal.exists())
				s = "> " + file4Cal.getName() + "(" + AndroidTools.getFileSizeDisplayedShort(file4Cal.length()) + ")";
			else
				s = "> " + ToolTip.getFileName(filePath);
		}else {
			// A size of 0 or less is treated as unknown, so no "(size)" is shown.
			s = fileSize > 0 
				? "> " + ToolTip.getFileName(filePath) + "(" + AndroidTools.getFileSizeDisplayedShort(fileSize) + ")"
				: "> " + ToolTip.getFileName(filePath);
		}
		return s;
	}
	
	/**
	 * Composes the invite text for a cached post. Attachment-based texts are chosen in this order:
	 * shared files, cloud files, contact, schedule, video, image, then link. The post body, cut to
	 * width 100, is added in brackets or used on its own. When the post gives nothing, the generic
	 * share label is returned. The cached item must exist.
	 */
	public static String makeInviteMessage(Context context, long bno){
		BoardItem bitem = BoardDataManager.getInstance(context).getCachedItem(bno);
		String inviteMsg = null;
		if(bitem.hasAttachItem()){
			String inviteMsgSharefile = null;
			String inviteMsgCludefile = null;
			String inviteMsgContact = null;
			String inviteMsgCalendar = null;
			String inviteMsgVideo = null;
			String inviteMsgImage = null;
			String inviteMsgLinkpreview = null;
			int ia = 0;
			// Break on a shared-file list ends the scan, which is harmless because that text
			// already has the highest priority.
			while(ia < bitem.biAttachFiles.length){
				BIAttachFile batf = bitem.biAttachFiles[ia];
				// Each thumbData line resolves to one FileItem. Only the first 5 are listed, but
				// the count and total size cover every line. Example: 7 lines → count "7", five
				// entries, and the size of all seven.
				if(batf.fileType == 11 && batf.thumbData != null){
					String[] line = batf.thumbData.split("\n");
					if(line.length > 0){
						StringBuilder sbMsg = new StringBuilder();
						FileItem fitem;
						long size = 0;
						int i = 0;
						for(i=0; i<line.length; i++) {
							fitem = BoardItem.getFileItem(bitem, line[i]);
							if(i < 5) {
								if(i > 0)
									sbMsg.append("\n\n");
								sbMsg.append(getShareFileInfo(fitem.fileName, fitem.fileSize, false));
							}
							size += fitem.fileSize;
						}
						// After the loop i equals line.length, so it is the full file count.
						inviteMsgSharefile = context.getString(R.string.msg_shareinvite_msgext, String.valueOf(i), AndroidTools.getFileSizeDisplayed(size), sbMsg.toString());
						// the first shared file list takes precedence
						break;
					}
				}else if(batf.fileType == 21 && batf.thumbData != null){
					// Cloud file lists do not stop the scan, so a later type-21 attachment
					// replaces an earlier cloud text.
					String[] line = batf.thumbData.split("\n");
					if(line.length > 0){
						StringBuilder sbMsg = new StringBuilder();
						FileItem fitem;
						long size = 0;
						int i = 0;
						for(i=0; i<line.length; i++) {
							fitem = BoardItem.getCloudFileItem(bitem, line[i]);
							if(i < 5) {
								if(i > 0)
									sbMsg.append("\n\n");
								sbMsg.append(getShareFileInfo(fitem.fileName, fitem.fileSize, false));
							}
							size += fitem.fileSize;
						}
						inviteMsgCludefile = context.getString(R.string.msg_shareinvite_msgext, String.valueOf(i), AndroidTools.getFileSizeDisplayed(size), sbMsg.toString());
					}
				}
				// Types 4 and 7 both produce the contact text.
				if(batf.fileType == 4 || batf.fileType == 7)
					inviteMsgContact = context.getString(R.string.msg_shareinvite_sms, context.getString(R.string.lb_attach_addrbook));
				if(batf.fileType == 5)
					inviteMsgCalendar = context.getString(R.string.msg_shareinvite_sms, context.getString(R.string.lb_common_schedule));
				if(batf.fileType == 2)
					inviteMsgVideo = context.getString(R.string.msg_shareinvite_sms, context.getString(R.string.lb_common_video));
				if(batf.fileType == 1)
					inviteMsgImage = context.getString(R.string.msg_shareinvite_sms, context.getString(R.string.lb_common_image));
				if(batf.fileType == 31)
					inviteMsgLinkpreview = context.getString(R.string.msg_shareinvite_sms, context.getString(R.string.msg_shareurl));
				ia++;
			}
			
			if(inviteMsgSharefile != null){
				inviteMsg = inviteMsgSharefile;
			}else if(inviteMsgCludefile != null){
				inviteMsg = inviteMsgCludefile;
			}else if(inviteMsgContact != null){
				inviteMsg = inviteMsgContact;
			}else if(inviteMsgCalendar != null) {
				inviteMsg = inviteMsgCalendar;
			}else if(inviteMsgVideo != null){
				inviteMsg = inviteMsgVideo;
			}else if(inviteMsgImage != null){
				inviteMsg = inviteMsgImage;
			}else if(inviteMsgLinkpreview != null){
				inviteMsg = inviteMsgLinkpreview;
			}
		}
		// Whitespace-only bodies are ignored.
		if(bitem.contents != null && bitem.contents.trim().length() > 0){
			if(inviteMsg != null)
				inviteMsg += "\n[" + ToolTip.cutToWidth(bitem.contents, 100, true) + "]";
			else
				inviteMsg = context.getString(R.string.msg_shareinvite_sms, ToolTip.cutToWidth(bitem.contents, 100, true));
		}
		
		// A post with no usable attachment and no body still gets a generic share text.
		if(inviteMsg==null)
			inviteMsg = context.getString(R.string.lb_common_share_post);
		
		return inviteMsg;
	}
	
	/**
	 * Builds the location line for the post editor: an optional "wifi <ssid>" part, then locName
	 * as an underlined "_GPSVIEW" link. locName must be non-null.
	 */
	public static CharSequence getLinkedDisplay4BoardwriteLocation(Context context, View.OnClickListener listener,
            String wifiSsid, String locName) {
            String label = context.getString(R.string.lb_shareby);

            SpannableStringBuilder sps = new SpannableStringBuilder();

            // create span for wifi ssid name
            if (wifiSsid != null && wifiSsid.length() > 0) {
                // Double quotes are removed from the SSID so they cannot break the quoted wrapper.
                sps.append("\"wifi " + wifiSsid.replaceAll("\"", "") + "\", ");
            }

            // location name 
            InternalURLSpan  tempUrlspan = new InternalURLSpan("_GPSVIEW", listener);
            tempUrlspan._color = 0xff6077ab;
            SpannableString tempSpan = new SpannableString(locName);
            tempSpan.setSpan(tempUrlspan, 0, locName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // InternalURLSpan turns the underline off when drawing, so the underline is added as a
            // separate span here.
            tempSpan.setSpan(new UnderlineSpan(), 0, locName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sps.append(tempSpan);

            return sps;
	}
	
	/**
	 * Returns the local moim ID for the gpk in targetPks, or 0 when there is none. Exceptions from
	 * parsing or lookup are also turned into 0.
	 */
	public static long getTargetMoimID4TargetPks(Context context, String targetPks){
		long moimID = 0;
		try {
			// "TPP_1" is the value of TPP_GPK.
			String tempStrGpk = parseTargetPks(targetPks).get("TPP_1");
			moimID = MoimDBAdapter.getInstance(context)
					.getMoimID(tempStrGpk, false);
		} catch (Exception e) {	}
		return moimID;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	public static class InternalURLSpan extends ClickableSpan{
		/**
		 * Clickable span used by every linked display above. _param is the tag value written onto
		 * the clicked view before the shared listener runs.
		 */
		public String _param;
		/**
		 * _color and _bold are set by callers after construction and take effect the next time the
		 * text is drawn.
		 */
		public int _color = 0xff808080;
		public boolean _bold = false;
		private View.OnClickListener mListener;
		private long _lastClickTime = 0;
		
		/**
		 * The listener is not null-checked, so it must be non-null before the span is clicked.
		 */
		public InternalURLSpan(String param, View.OnClickListener l) { 
			mListener = l;
			_param = param;
	    }

		/**
		 * Clicks within 300 ms of the previous one on the same span are dropped, so a touch
		 * delivered twice opens its target only once.
		 */
		@Override
		public void onClick(View widget) {
			//click evented double receiver..
			if((System.currentTimeMillis()-_lastClickTime) > 300){
				// The tag is written before the call so the listener can read which link was
				// clicked; it replaces any tag the view had.
				widget.setTag(_param);
				mListener.onClick(widget);
				_lastClickTime = System.currentTimeMillis();
			}
		}

		/**
		 * Keeps the base clickable style, then sets the span's own colour, removes the underline
		 * and makes the text bold when asked.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(_color);
		    ds.setUnderlineText(false);
		    if(_bold)
		    	ds.setTypeface(Typeface.DEFAULT_BOLD);
		}
    }

	/**
	 * Decrypts the encrypted thumbnail fields of a post in place. fileIds holds "%"-separated
	 * records whose ";" fields give the type (field 1), a has-thumb flag (field 2) and a "Y" mark
	 * in field 5. thumbData is indexed only by records that have a thumb, while byteThumbData is
	 * indexed by record position. A type field that is not a number throws NumberFormatException.
	 */
	public static void decodeThumbInfos(Context context, byte[] secKey, String fileIds, String[] thumbData, byte[][] byteThumbData) throws Exception {
		if(fileIds != null && fileIds.length() > 0) {
			AESCryptS aes = MoimTools.getAESCryptSDec4Key(secKey);
			
			// ti advances only for records with a thumb, so thumbData[ti] stays in step with the
			// thumb entries even when records without one come between them.
			String [] files = fileIds.split("%");
			int ti = 0;
			for(int i=0; i<files.length; i++) {
				// A limit of 99 keeps trailing empty fields, so field 5 keeps its position when it
				// is empty.
				String[] fileInfo = files[i].split(";", 99);
				if(fileInfo.length > 5) {
					// Decoding applies only to records marked "Y" with a thumb; other thumb
					// records are skipped but still use up a slot.
					if("Y".equals(fileInfo[5]) && "1".equals(fileInfo[2])) {
						switch(Integer.parseInt(fileInfo[1])) {
						// These types replace their thumbData entry with the whole decrypted byte
						// array i, decoded with the default charset.
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 7:
						case 9:
							if(thumbData != null && ti < thumbData.length) {
								thumbData[ti] = new String(aes.decodeByte(byteThumbData[i]));
							}
							break;
						// Type 11 keeps its "\n" lines and "\b\f\t" fields and decrypts only field
						// 2 of each line.
						case 11:
							if(thumbData != null && ti < thumbData.length) {
								StringBuilder tempDec = new StringBuilder();
								String[] thumbInfoList = thumbData[ti].split("\n");
								for(int j=0; thumbInfoList!=null && j<thumbInfoList.length; j++) {
									String[] thumbInfo = thumbInfoList[j].split("\b\f\t", 99);
									if(thumbInfo != null && thumbInfo.length > 0) {
										if(j > 0)
											tempDec.append("\n");
										for(int k=0; k<thumbInfo.length; k++) {
											if(k > 0)
												tempDec.append("\b\f\t");
											if(k == 2)
												tempDec.append(aes.decodeString(thumbInfo[k]));
											else
												tempDec.append(thumbInfo[k]);
										}
									}
								}
								thumbData[ti] = tempDec.toString();
							}
							break;
						// Type 21 decrypts fields 3, 4 and 5 of each line; the other fields are
						// copied as they are.
						case 21:
							if(thumbData != null && ti < thumbData.length) {
								StringBuilder tempDec = new StringBuilder();
								String[] thumbInfoList = thumbData[ti].split("\n");
								for(int j=0; thumbInfoList!=null && j<thumbInfoList.length; j++) {
									String[] thumbInfo = thumbInfoList[j].split("\b\f\t", 99);
									if(thumbInfo != null && thumbInfo.length > 0) {
										if(j > 0)
											tempDec.append("\n");
										for(int k=0; k<thumbInfo.length; k++) {
											if(k > 0)
												tempDec.append("\b\f\t");
											if(k == 3 || k == 4 || k == 5)
												tempDec.append(aes.decodeString(thumbInfo[k]));
											else
												tempDec.append(thumbInfo[k]);
										}
									}
								}
								thumbData[ti] = tempDec.toString();
							}
							break;
						// Type 31 decrypts fields 1 to 4 of each line, matching the fields
						// encodeThumbInfo encrypts for this type.
						case 31:
							if(thumbData != null && ti < thumbData.length) {
								StringBuilder tempDec = new StringBuilder();
								String[] thumbInfoList = thumbData[ti].split("\n");
								for(int j=0; thumbInfoList!=null && j<thumbInfoList.length; j++) {
									String[] thumbInfo = thumbInfoList[j].split("\b\f\t", 99);
									if(thumbInfo != null && thumbInfo.length > 0) {
										if(j > 0)
											tempDec.append("\n");
										for(int k=0; k<thumbInfo.length; k++) {
											if(k > 0)
												tempDec.append("\b\f\t");
											if(k == 1 || k == 2 || k == 3 || k == 4)
												tempDec.append(aes.decodeString(thumbInfo[k]));
											else
												tempDec.append(thumbInfo[k]);
										}
									}
								}
								thumbData[ti] = tempDec.toString();
							}
							break;
						default:
							break;
						}
						// Types not listed still take one slot, so the following entries stay
						// aligned.
						ti++;
					}else {
						// Records not marked "Y" still count a slot when they have a thumb.
						if("1".equals(fileInfo[2])) {
							ti++;
						}
					} 
				}
			}
		}
	}
	
	/**
	 * Encrypts selected fields of each outgoing thumbnail string in place. Each selected field is
	 * hex-decoded, encrypted and hex-encoded again. Records are "%"-separated with ";" fields.
	 * Nothing is done unless fileType and oriThumbInfo have the same non-zero length. Types other
	 * than 11, 21 and 31 are left as they are.
	 */
	public static void encodeThumbInfo(byte[] secretKey, int[] fileType, String[] oriThumbInfo, boolean isModify) throws Exception {
		int cntFilType = fileType!=null?fileType.length:0;
		int cntThumbInfo = oriThumbInfo!=null?oriThumbInfo.length:0;
		
		// The two arrays are matched by index, so a length mismatch would pair types with the
		// wrong strings.
		if(cntFilType > 0 && cntFilType == cntThumbInfo) {
			AESCryptS aes = MoimTools.getAESCryptSEnc4Key(secretKey);
			for(int i=0; i<cntFilType; i++) {
				switch(fileType[i]) {
					case 11:
						if(oriThumbInfo[i] != null && oriThumbInfo[i].length() > 0) {
							StringBuilder tempDec = new StringBuilder();
							String[] thumbInfoList = oriThumbInfo[i].split("%");
							for(int j=0; thumbInfoList!=null && j<thumbInfoList.length; j++) {
								String[] thumbInfo = thumbInfoList[j].split(";", 99);
								if(thumbInfo != null && thumbInfo.length > 0) {
									for(int k=0; k<thumbInfo.length; k++) {
										if(k > 0)
											tempDec.append(";");
										// Type 11 encrypts fields 3 and 4, or 4 and 5 when
										// isModify is true, since modified records carry one extra
										// leading field.
										if(!isModify && (k == 3 || k == 4))
											tempDec.append(ByteUtils.toHexString(aes.encodeByte(ByteUtils.toBytesFromHexString(thumbInfo[k]))));
										else if( isModify && (k == 4 || k == 5) )
											tempDec.append(ByteUtils.toHexString(aes.encodeByte(ByteUtils.toBytesFromHexString(thumbInfo[k]))));
										else
											tempDec.append(thumbInfo[k]);
									}
									// Every record, including the last, is terminated by "%" in
									// the rebuilt string.
									tempDec.append("%");
								}
							}
							oriThumbInfo[i] = tempDec.toString();
						}
						break;
					case 21:
						if(oriThumbInfo[i] != null && oriThumbInfo[i].length() > 0) {
							StringBuilder tempDec = new StringBuilder();
							String[] thumbInfoList = oriThumbInfo[i].split("%");
							for(int j=0; thumbInfoList!=null && j<thumbInfoList.length; j++) {
								String[] thumbInfo = thumbInfoList[j].split(";", 99);
								if(thumbInfo != null && thumbInfo.length > 0) {
									for(int k=0; k<thumbInfo.length; k++) {
										if(k > 0)
											tempDec.append(";");
										// Type 21 encrypts fields 3 to 5 and type 31 fields 1 to
										// 4, the same positions decodeThumbInfos decrypts.
										if(k == 3 || k == 4 || k == 5)
											tempDec.append(ByteUtils.toHexString(aes.encodeByte(ByteUtils.toBytesFromHexString(thumbInfo[k]))));
										else
											tempDec.append(thumbInfo[k]);
									}
									tempDec.append("%");
								}
							}
							oriThumbInfo[i] = tempDec.toString();
						}
						break;
					case 31:
						if(oriThumbInfo[i] != null && oriThumbInfo[i].length() > 0) {
							StringBuilder tempDec = new StringBuilder();
							String[] thumbInfoList = oriThumbInfo[i].split("%");
							for(int j=0; thumbInfoList!=null && j<thumbInfoList.length; j++) {
								String[] thumbInfo = thumbInfoList[j].split(";", 99);
								if(thumbInfo != null && thumbInfo.length > 0) {
									for(int k=0; k<thumbInfo.length; k++) {
										if(k > 0)
											tempDec.append(";");
										if(k == 1 || k == 2 || k == 3 || k == 4)
											tempDec.append(ByteUtils.toHexString(aes.encodeByte(ByteUtils.toBytesFromHexString(thumbInfo[k]))));
										else
											tempDec.append(thumbInfo[k]);
									}
									tempDec.append("%");
								}
							}
							oriThumbInfo[i] = tempDec.toString();
						}
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Decrypts the key field of each "%"/";" download-count entry. The output is
	 * "type;hexkey;count%", the form getSfileDownloadCount searches. Null or empty input returns
	 * null.
	 */
	public static String decodeSFileDnInfo(Context context, byte[] secKey, String sfileDnInfo) throws Exception {
		String decodeSfileDnInfo = null;
		if(sfileDnInfo != null && sfileDnInfo.length() > 0) {
			decodeSfileDnInfo = "";
			AESCryptS aes = MoimTools.getAESCryptSDec4Key(secKey);
			
			String [] files = sfileDnInfo.split("%");
			for(int i=0; i<files.length; i++) {
				String[] fileInfo = files[i].split(";");
				for(int j=0; j<fileInfo.length; j++) {
					if(j == 1) {
						// Field 1 is hex text whose bytes are themselves hex, so it is decoded
						// twice before decryption. The plaintext is then hex-encoded again.
						String tempEnc = new String(ByteUtils.toBytesFromHexString(fileInfo[1]));
						tempEnc = ByteUtils.toHexString(aes.decodeByte(ByteUtils.toBytesFromHexString(tempEnc)));
						decodeSfileDnInfo += tempEnc;
					}else {
						decodeSfileDnInfo += fileInfo[j];
					}
					// Fields are joined with ";" and each entry ends with "%", so the last entry
					// is terminated too, as getSfileDownloadCount requires.
					if(j < fileInfo.length-1)
						decodeSfileDnInfo += ";";
					else
						decodeSfileDnInfo += "%";
				}
			}
		}
		return decodeSfileDnInfo;
	}
	
	/**
	 * Replaces each schedule thumbnail (type 5) in thumbData with its decrypted text from
	 * MoimScheduleUtil, or "" when that returns null. thumbData is indexed only by records whose
	 * field 2 is "1".
	 */
	public static void decodeThumbSchedule(Context context, long moimID, String fileIds, String[] thumbData) {
		if(fileIds != null && fileIds.length() > 0 && thumbData != null && thumbData.length > 0) {
			String [] files = fileIds.split("%");
			int ti = 0;
			for(int i=0; i<files.length; i++) {
				String[] fileInfo = files[i].split(";", 99);
				// Only records with field 2 equal to "1" take a thumbData slot, the same rule
				// decodeThumbInfos uses for its slots.
				if(fileInfo.length > 2 && "1".equals(fileInfo[2])) {
					int fileType = Integer.parseInt(fileInfo[1]);
					if(thumbData !=null && ti < thumbData.length) {
						if(fileType == 5) {	// 캘린더 복호화
							String decCal = MoimScheduleUtil.decodeSchedule(context, moimID, thumbData[ti]);
							if(decCal != null)
								thumbData[ti] = decCal;
							else
								thumbData[ti] = "";
						}
					}
					// The slot index advances for every thumb record, including non-schedule ones,
					// so later schedules read the right entry.
					ti++;
				}
			}
		}
	}
}
