/*
 * Static helpers and a lazily created singleton support the chat screens. The static half opens or
 * creates chat rooms and launches ChatViewActivity, derives room names and thumbnails, builds
 * notification and preview text, parses file and search fields out of message bodies, wraps AES
 * key generation and message encryption, and keeps per-room secret keys in the ChatRoomSecKeys
 * table through MoimDBAdapter. The instance half holds a map from emoticon marker text to EmoData,
 * loaded from the Emoticon table when first built, and uses it to turn markers into image spans
 * and to tag outgoing text. getInstance must run before any instance method, and the Context from
 * its first call is kept for every later one. For secure rooms, keys made in startChatView reach
 * the table through insertChatRoomSecKeys and are read back by version with the getters.
 */
package com.melrenia.nearbig.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.BoardTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ChatMessage;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.ChatRoomSecKeysItem;
import com.melrenia.nearbig.data.EmoData;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.data.VCardInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.RSATools;
import com.melrenia.util.StringUtil;
import com.melrenia.util.ToolTip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.SecureRandom;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;

/**
 * Static members need no instance; only the emoticon members need the singleton from getInstance.
 */
public class ChatTools {
	
	/**
	 * startChatView compares the member list size against this limit and shows a dialog instead of
	 * opening a chat when it is exceeded; the field is not final, so it can change at run time.
	 */
	public static int MAX_CHATMEMBERS = 100;
	
	/**
	 * Orders members by ascending status first, then by name using the default locale's Collator.
	 * For example, a member with status 0 sorts before one with status 1, and two members with
	 * equal status compare by collated name.
	 */
	private static Comparator<BaseMember> myComparator = new Comparator<BaseMember>() {
        private final Collator collator = Collator.getInstance();

        public int compare(BaseMember object1, BaseMember object2) {
        	if(object1.getStatus() == object2.getStatus()) {
        		return collator.compare(object1.getName(), object2.getName());
        	}
        	return object1.getStatus() > object2.getStatus() ? 1 : -1;
        }
    };
    
    /**
     * Looks up an existing room for these members through ChatDataManager. A negative id means
     * none was found and startChatView builds a temporary room; otherwise the existing room opens.
     * Both paths pass an empty name, backMode 1 and status 0.
     */
    public static void makeChatRoom(Context context, ArrayList<BaseMember> membs, boolean bSecureChat) {
        long roomID = ChatDataManager.getInstance(context).getRoomID(membs, false, bSecureChat);
        if (roomID < 0) {
        	startChatView(context, -1, "", membs, 1, 0, bSecureChat);
        } else {
        	startChatView(context, roomID, "", membs, 1, 0, bSecureChat);
        }
    }
    
    /**
     * Builds JPEG thumbnail bytes for a room and records the stored photo on the chat room row. It
     * returns null whenever no thumbnail is built, such as a group without a photo or a failed
     * collage.
     */
    public static byte[] makeChatRoomThumb(Context context, ChatRoomInfo roomInfo) {
    	
    	byte[] roomThumbs = null;
    	
    	// Rooms of type 2 take the group's photo, found through the room's GPK. The photo is
    	// re-encoded as JPEG at quality 85 and stored as a new photo row, and the room's photoID
    	// is updated only when the insert returns a positive id.
    	if (roomInfo.getRoomTypeInt() == 2) {
    		
    		MoimDataManager moimManager = MoimDataManager.getInstance(context);
    		MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
    		MoimInfo moimInfo = moimManager.getMoimInfo(roomInfo.getGPK());
    		// A group without a photo id leaves the room untouched and the method returns null.
    		if (moimInfo.getPhotoid() > 0L) {
    			byte[] bPhoto = dba.getPhoto(moimInfo.getPhotoid(), "9");
    			Bitmap bitmap = BitmapFactory.decodeByteArray(bPhoto, 0, bPhoto.length);
    			ByteArrayOutputStream bao = new ByteArrayOutputStream();
    	        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bao);
    	        roomThumbs = bao.toByteArray();
    	        long photoId = dba.insertPhoto(5, roomThumbs);
    	        if (photoId > 0) {
    	        	dba.updateChatRoom(roomInfo.getID(), "photoID", Long.toString(photoId));
			    }
    		}
    	} else {

	    	BaseMember[] membs = roomInfo.getChatMembers();
	    	
	    	// Adds one bitmap per member, using the default photo drawable for members without a
	    	// picture, so the collage always gets membs.length tiles.
	    	ArrayList<Bitmap> thumbs = new ArrayList<Bitmap>();
	    	boolean bHasValidPhoto = false;
	    	int noPhotoUser = 0;
	    	for (BaseMember bm: membs) {
	    		if (bm.getPhoto() == null) {
	    			thumbs.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.photo));
	    			noPhotoUser++;
	    		} else {
	    			thumbs.add(bm.getPhoto());
	    			bHasValidPhoto = true;
	    		}
	    	}
	    	// A single member without a photo takes this branch even though noPhotoUser also
	    	// equals membs.length. The room's stored photo row is deleted and photoID is reset to
	    	// "0", so no thumbnail is kept.
	    	if (!bHasValidPhoto && membs.length == 1) {
	    		// Delete
	    		MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
	    		Cursor c = dba.fetchChatRoom(roomInfo.getID());
	    		if (c.getCount() > 0) {
			    	long ppid;
			        int cidx = c.getColumnIndex("photoID");
			        if (!c.isNull(cidx)) {
			        	ppid = c.getLong(cidx);
			        	dba.deletePhoto(ppid);
			        }
	    		}
    			c.close();
	    		dba.updateChatRoom(roomInfo.getID(), "photoID", "0");
	    	} else if (bHasValidPhoto || noPhotoUser == membs.length) {
    			// Create
	    		MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
	    		// For room type "0", photoID is set to the first member's id, not a photo row id.
	    		// The returned bytes are that member's own photo as JPEG, so this path reads
	    		// membs[0].getPhoto() directly and expects it to be present.
	    		if (roomInfo.getRoomType().equals("0") && membs.length > 0) {
	    			dba.updateChatRoom(roomInfo.getID(), "photoID", Long.toString(membs[0].getId()));
	    			ByteArrayOutputStream bao = new ByteArrayOutputStream();
	    			membs[0].getPhoto().compress(Bitmap.CompressFormat.JPEG, 85, bao);
	    			roomThumbs = bao.toByteArray();
	    		} else {
	    			// getDimension returns pixels as a float, truncated here, and the collage is a
	    			// square of that size. A null collage stores nothing and the method returns
	    			// null.
	    			int size = (int)context.getResources().getDimension(R.dimen.chatroom_thumb_image);
	    			Bitmap roomThumb = ImageUtils.makeLayoutedCollageBitmap(thumbs, size, size);
	    			if (roomThumb != null) {
		    			ByteArrayOutputStream bao = new ByteArrayOutputStream();
		    	        roomThumb.compress(Bitmap.CompressFormat.JPEG, 85, bao);
		    	        // Deletes the photo row the room currently points to before inserting the
		    	        // new collage, so replaced thumbnails are not left behind.
		    	        Cursor c = dba.fetchChatRoom(roomInfo.getID());
			    		if (c.getCount() > 0) {
					    	long ppid;
					        int cidx = c.getColumnIndex("photoID");
					        if (!c.isNull(cidx)) {
					        	ppid = c.getLong(cidx);
					        	dba.deletePhoto(ppid);
					        }
			    		}
		    			c.close();
			    		roomThumbs = bao.toByteArray();
			    		long photoId = dba.insertPhoto(5, roomThumbs);
			               if (photoId > 0) {
			            	   dba.updateChatRoom(roomInfo.getID(), "photoID", Long.toString(photoId));
			               }
	    			}
	    		}
	    	}
    	}
    	return roomThumbs;
    }
    
    /**
     * Sorts the caller's list in place with myComparator, then counts members other than the
     * caller, skipping withdrawn ones. The first two counted after sorting supply the name. For
     * example, with the caller, Ann and Bob the result is "Ann,Bob". With Ann, Bob and Cy it is
     * lb_roomname_multi formatted with "Ann" and 3. With no one else left, defRoomName is
     * returned.
     */
    public static String getChatRoomName(ArrayList<BaseMember> membs, String myphone, String defRoomName) {
    	Collections.sort(membs, myComparator);
        String roomName = defRoomName;
        int realActiveChatMember = 0;
        BaseMember bm1st = null;
        BaseMember bm2nd = null;
        for (int i = 0; i < membs.size(); i++) {
        	BaseMember bm = membs.get(i);
        	// withdrawn members are not counted
        	if (bm.getMBStatus() == 9) {
        		continue;
        	}
        	// The caller is excluded by phone number equality, not by member identity.
        	if (!bm.getPhoneNum().equals(myphone)) {
        		realActiveChatMember++;
        		if (bm1st == null) {
        			bm1st = bm;
        		} else if (bm2nd == null) {
        			bm2nd = bm;
        		}
        	}
        }
        if (realActiveChatMember == 2) {
            roomName = bm1st.getName() + "," + bm2nd.getName();
        } else if (realActiveChatMember > 2) {
        	// No Context is passed in, so the format string comes from the application-wide
        	// context held by NeMoimActivity.
        	Context context = NeMoimActivity.getContext();
        	roomName = context.getString(R.string.lb_roomname_multi, 
            		bm1st.getName(), realActiveChatMember);
        } else if (realActiveChatMember == 1) {
        	roomName = bm1st.getName();
        }
        return roomName;
    }
    
    /**
     * Uses names the caller has already picked. memLen 2 joins both names. A larger memLen formats
     * lb_roomname_multi with memLen - 1; for example, memLen 4 gives the first name and 3.
     * Anything below 2 returns firstName alone.
     */
    public static String getChatRoomName(String firstName, String secondName, int memLen) {
	    String roomName = firstName;
	    if (memLen == 2) {
	        roomName = firstName + "," + secondName;
	    } else if (memLen > 2) {
	    	Context context = NeMoimActivity.getContext();
	    	roomName = context.getString(R.string.lb_roomname_multi, 
	        		 firstName, memLen - 1);
	    }
	    return roomName;
    }
    
    /**
     * Group rooms (type "2") keep their stored name unchanged. Other rooms recompute the name from
     * a copy of the member collection, with the stored name as fallback, so the in-place sort does
     * not reorder the room's own collection.
     */
    public static String getChatRoomName(ChatRoomInfo roomInfo, Context context) {
    	String roomName = "";
		String saveChatRoomName;

		if (roomInfo.getRoomType().equals("2")) {
			
			roomName = roomInfo.getRoomName();
			return roomName;
		} else {
			ArrayList<BaseMember> list = new ArrayList<BaseMember>(roomInfo.getChatMembersCollection());
	    	String myphone = NMConfiguration.getInstance(context).getPhoneNum();
	    	saveChatRoomName = roomInfo.getRoomName();
	    	roomName = getChatRoomName(list, myphone, saveChatRoomName);
	    	
		}
		
    	return roomName;
    }
    
    /**
     * Same as the full overload with no group key, so a new room is never typed "2" through this
     * path.
     */
    public static void startChatView(Context context, long roomID, String chatRoomName, ArrayList<BaseMember> mChatMemberList, int backMode, int status, boolean bSecureChat) {
    	startChatView(context, roomID, chatRoomName, mChatMemberList, backMode, status, bSecureChat, "");
    }
    
    /**
     * Passes a null key item, so a new secure room gets a freshly generated key.
     */
    public static void startChatView(Context context, long roomID, String chatRoomName, ArrayList<BaseMember> mChatMemberList, int backMode, int status, boolean bSecureChat, String gpk) {
    	startChatView(context, roomID, chatRoomName, mChatMemberList, backMode, status, bSecureChat, gpk, null);
		
	}
    
    /**
     * Does nothing for a null or empty member list and shows dialog 9001 above MAX_CHATMEMBERS. A
     * negative roomID builds a temporary ChatRoomInfo, registers it with ChatDataManager and
     * passes its room number as "tempRoomNum". Otherwise only "roomID" is passed.
     * FLAG_ACTIVITY_SINGLE_TOP lets a chat screen already on top receive the intent instead of
     * stacking a new one.
     */
    public static void startChatView(Context context, long roomID, String chatRoomName, ArrayList<BaseMember> mChatMemberList, int backMode, int status, boolean bSecureChat, String gpk, MoimSecKeysItem moimSecKeysItem) {
    	if (mChatMemberList != null && mChatMemberList.size() > 0) {
        
    		if (mChatMemberList.size() > MAX_CHATMEMBERS) {
            	AndroidTools.showCustomDialog(context, 9001, context.getString(R.string.msg_chat_maxuser, MAX_CHATMEMBERS));
            } else {
				Intent intentChatViewActivity = new Intent(context, ChatViewActivity.class);
	            if (roomID < 0) {
	            	// The temporary room number is a timestamp with one-second resolution.
	            	String tempRoomNum = DateTimeUtil.getFormatString("yyyyMMddHHmmss");
	            	String roomType = "0";
	            	// The room type is chosen in order: "2" when a group key is given, "1" when
	            	// the room is secure, status is 1 or there is more than one member, and "0"
	            	// otherwise. For example, one member, not secure and status 0 gives "0".
	            	if (gpk != null && !"".equals(gpk)) {
	            		roomType = "2";
	            	} else if (bSecureChat || status  == 1 || mChatMemberList.size() > 1) {
	            		roomType = "1";
	            	}
	            	
	            	// Without a given name, the name is derived from the members, with the first
	            	// member's name as the default when no other member counts.
	            	if (chatRoomName == null || chatRoomName.length() == 0) {
	            		chatRoomName = getChatRoomName(mChatMemberList, NMConfiguration.getInstance(context).getPhoneNum(), mChatMemberList.get(0).getName());
	            	}
	            	ChatRoomInfo roomInfo = new ChatRoomInfo(context, -1L, tempRoomNum, roomType, chatRoomName, gpk, 0, status, true);
	            	
	            	if (bSecureChat) {
	            		roomInfo.isSecure = 1;
	            		
	            		// With a group key item, the room gets two entries holding the same group
	            		// secret: one at version 0 and one at the group's key version. Without
	            		// one, a single version-0 entry holds a new 128-bit key from
	            		// generateAESKey.
	            		if( moimSecKeysItem != null ) {
	            			ArrayList<ChatRoomSecKeysItem> tempArrChatRoomSecKeys = new ArrayList<ChatRoomSecKeysItem>();
	            			tempArrChatRoomSecKeys.add(new ChatRoomSecKeysItem(-1, -1, 0, moimSecKeysItem.getSecretKey(), System.currentTimeMillis()));
	            			tempArrChatRoomSecKeys.add(new ChatRoomSecKeysItem(-1, -1, moimSecKeysItem.getSecretKeyVer(), moimSecKeysItem.getSecretKey(), System.currentTimeMillis()));	            					    	
	            			roomInfo.setSecKeys(tempArrChatRoomSecKeys);
	            		}
	            		else	{
		            		
		            		ArrayList<ChatRoomSecKeysItem> tempArrChatRoomSecKeys = new ArrayList<ChatRoomSecKeysItem>();
	            			tempArrChatRoomSecKeys.add(new ChatRoomSecKeysItem(-1, -1, 0, ChatTools.generateAESKey(), System.currentTimeMillis()));
		            		roomInfo.setSecKeys(tempArrChatRoomSecKeys);
	            		}
	            		
	            	} else {
	            		roomInfo.isSecure = 0;
	            		roomInfo.setSecKeys(null);
	            	}
	            	
	            	// Group rooms get no member list attached here; other types carry the members
	            	// that were passed in.
	            	if (!"2".equals(roomType)) {
	            		roomInfo.setChatMembers(mChatMemberList);
	            	}
	            	ChatDataManager.getInstance(context).addTempRoom(roomInfo);
	                intentChatViewActivity.putExtra("tempRoomNum", roomInfo.getRoomNum());
	            } else {
	            	intentChatViewActivity.putExtra("roomID", roomID);
	            }
	            intentChatViewActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            intentChatViewActivity.putExtra("backMode", backMode);
	            context.startActivity(intentChatViewActivity);
            }
        } 
    }
    
	/**
	 * Posts a chat notification that reopens the room with FLAG_ACTIVITY_CLEAR_TOP. It returns
	 * silently for a null context or message and for data type 9. The notification id is derived
	 * from roomID through AndroidTools, and the message id is passed along as a string.
	 */
	public static void showNotify(Context context, long roomID, ChatMessage notiMsg, boolean bFirst) {
		if (context == null || notiMsg == null) {
			return;
		}
		
		if (notiMsg.getDataType() == 9) {
			return;
		}
		
		Intent it = new Intent(context, ChatViewActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtra("roomID", roomID);
		
		String notiTitle = context.getString(R.string.lb_noti_title);
		String notiText = makeNotiText(context, roomID, ChatDataManager.getInstance(context), notiMsg);
		int notiID = AndroidTools.getChatNotiID(roomID);

		AndroidTools.showNotify(context, notiID, "C", Long.toString(notiMsg.getMsgId()), it, notiTitle, notiText, bFirst);
	}
	
	/**
	 * Builds a one-line preview of a message. Messages with encoded == 1 show only the
	 * secure-message label. Otherwise the data type picks a label: 5 and 7 share the address
	 * label, 4 and 20 share the attach-file label, and 0 or any unlisted type shows the raw text.
	 * For example, data type 3 gives the voice label.
	 */
	public static String makeSummaryText(Context context, ChatMessage msg) {
		if (msg == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		
		if (msg.encoded == 1) {
			sb.append(context.getString(R.string.lb_common_securemsg));
		} else {
			switch(msg.getDataType()) {
	        case 0: 
	        	sb.append(msg.getMessage());
	        	break;
	        case 1: 
	        	sb.append(context.getString(R.string.lb_common_image));
	        	break;
	        case 2: 
	        	sb.append(context.getString(R.string.lb_common_video));
	        	break;
	        case 3: 
	        	sb.append(context.getString(R.string.lb_common_voice));
	        	break;
	        case 4: 
	        	sb.append(context.getString(R.string.lb_common_attachfile));
	        	break;
	        case 5: 
	        case 7: 
	        	sb.append(context.getString(R.string.lb_common_address));
	        	break;
	        case 6: 
	        	sb.append(context.getString(R.string.lb_common_schedule));
	        	break;
	        case 10: 
	        	sb.append(context.getString(R.string.lb_common_sharedfile));
	        	break;
	        case 20: 
	        	sb.append(context.getString(R.string.lb_common_attachfile));
	        	break;
	        default: 
	        	sb.append(msg.getMessage());
	        	break;
	        }
		}
		return sb.toString();
	}
    
    /**
     * Builds "sender:content" notification text. A positive owner uopk is resolved among the
     * room's members; an unknown uopk makes the whole result empty, and a member without a name
     * falls back to their phone number. A uopk of 0 or less uses the owner phone, then lb_noname.
     * Unlike makeSummaryText, secrecy is judged by the room's isSecure flag, and types 10 and 20
     * fall to the generic arrived text.
     */
    public static String makeNotiText(Context context, long roomID, ChatDataManager manager, ChatMessage msg) {
		
		if (msg == null) {
			return "";
		}
        
		StringBuilder sb = new StringBuilder();
		String name;
		ChatRoomInfo roomInfo = manager.getRoomInfo(roomID, true);
		if (msg.getOwnerUopk() > 0) {
			BaseMember bm = roomInfo.getMemberForUopk(msg.getOwnerUopk());
			if (bm == null) {
				return "";
			}
			name = bm.getName();
			if (name == null) {
				name = bm.getPhoneNum();
			}
		} else {
			name = msg.getOwnerPhone();
			if (name == null) {
				name = NeMoimActivity.getContext().getString(R.string.lb_noname);
			}
		}
		sb.append(name).append(":");
		if (roomInfo.isSecure == 1) {
			sb.append(context.getString(R.string.msg_common_secmessage_arrived));
		} else {
			switch(msg.getDataType()) {
	        case 0: 
	        	sb.append(msg.getMessage());
	        	break;
	        case 1: 
	        	sb.append(context.getString(R.string.msg_common_image_arrived));
	        	break;
	        case 2: 
	        	sb.append(context.getString(R.string.msg_common_video_arrived));
	        	break;
	        case 3: 
	        	sb.append(context.getString(R.string.msg_common_voice_arrived));
	        	break;
	        case 4: 
	        	sb.append(context.getString(R.string.msg_common_attachfile_arrived));
	        	break;
	        case 5: 
	        case 7: 
	        	sb.append(context.getString(R.string.msg_common_address_arrived));
	        	break;
	        case 6: 
	        	sb.append(context.getString(R.string.msg_common_schedule_arrived));
	        	break;
	        default: 
	        	sb.append(context.getString(R.string.msg_common_message_arrived));
	        	break;
	        }
		}
    	
    	return sb.toString();
    }
    
    /**
     * Shows the first path's file name cut by ToolTip.cutToWidth to width 100, plus the list size
     * in parentheses when there are several. For example, ["/a/report.pdf", "/b/x.png"] gives
     * "report.pdf(2)" when the name needs no cutting. A null or empty list gives
     * msg_common_sharedfile_none.
     */
    public static String getSharedGroupName(ArrayList<String> sfileList) {
    	
    	String fname;
    	String filename;
    	if (sfileList == null || sfileList.size() == 0) {
    		Context context = NeMoimActivity.getContext();
    		fname = context.getString(R.string.msg_common_sharedfile_none);
    		return fname;
    	}
		File file = new File(sfileList.get(0));
		filename = file.getName();
		fname = ToolTip.cutToWidth(filename, 100, false);
		if (sfileList.size() > 1) {
			fname += "(" + sfileList.size() + ")";
		}
    	return fname;
    }
    
    /**
     * Parses one ';' entry: [0] file id, [1] type, [2] file name, [3] size and an optional [4]
     * owner udpk (-1 when absent). Fewer than four fields, or a failed decryption, return null.
     * For uopk 0 the udpk argument replaces the parsed one and status is -9. Otherwise the
     * share-history row for (uopk, fileId) supplies the status and local path, and status stays -9
     * when no row or value exists.
     */
    public static FileItem getFileItem(long uopk, long udpk, String msg4sf, int isSecure, byte[] secureKey, MoimDBAdapter dba) {

    	String[] tok = msg4sf.split(";");
    	FileItem fi = null;
    	if (tok.length >= 4) {
			long fileId = ToolTip.getLongValue(tok[0], 0);
			int fType = ToolTip.getIntValue(tok[1], 0);
			String fileName = null;
			// The name is decrypted only when the room is secure and a key is present; a secure
			// room with a null key falls through to plain hex decoding.
			if (isSecure == 1 && secureKey != null) {
				try {
					AESCryptS aes = new AESCryptS(secureKey);
					aes.init("AES/ECB/PKCS7Padding", 2);
					fileName = aes.decodeString(tok[2].trim());
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			} else {
				// The plain name is hex-encoded bytes, turned into a String with the platform
				// default charset.
				fileName = new String(ByteUtils.toBytesFromHexString(tok[2].trim()));
			}
			long fileSize = ToolTip.getLongValue(tok[3], 0);
			long fudpk = -1;
			if (tok.length > 4) {
				fudpk = ToolTip.getLongValue(tok[4], -1);
			}
			if (uopk == 0) {
				fudpk = udpk;
				fi = new FileItem(fileId, fileId, uopk, fudpk, "phonenum", 
						fType, fileName, fileSize, 0, -9, 'N');
			} else {
				Cursor c = dba.getSHistory(uopk, fileId);
				int shstatus = -9;
				String filePath = null;
				if (c.getCount() > 0) {
			        int idxS = c.getColumnIndex("status");
			        if (!c.isNull(idxS)) {
			        	shstatus = c.getInt(idxS);
			        }
			        filePath = c.getString(c.getColumnIndex("fileName"));
				}
				c.close();
				fi = new FileItem(fileId, fileId, uopk, fudpk, "phonenum", 
						fType, fileName, fileSize, 0, shstatus, 'N');
				fi.filePath = filePath;
			}
    	}
    	return fi;
    }
    
    /**
     * Parses a cloud entry whose fields are [0] cType, [1] fType, [2] size, [3] hex name, [4] hex
     * URL and an optional [5] file key. splitKeepingEmpty keeps empty fields, so positions stay
     * fixed. For example, "1;2;1024;<name>;<url>" gives cType 1, fType 2 and size 1024. At least
     * five fields are needed: in the secure path a short entry is caught and returns null.
     */
    public static FileItem getFileItem4Cloud(long uopk, long udpk, String phone, String name, long roomNo, long msgNo, String msg4cld, int isSecure, byte[] secureKey) {
    	String[] tok = StringUtil.splitKeepingEmpty(msg4cld, ";");
    	
    	String filename = null;
    	String fileUrl = null;
    	String fileKey = null;
    	if (isSecure == 1 && secureKey != null) {
    		AESCryptS aes = new AESCryptS(secureKey);
    		try {
				aes.init("AES/ECB/PKCS7Padding", 2);
				// In secure rooms the name, URL and key are hex ciphertext. The decrypted key is
				// re-encoded as hex, so cFileKey holds hex in both branches.
				filename = new String(aes.decodeByte(ByteUtils.toBytesFromHexString(tok[3].trim())));
				fileUrl = new String(aes.decodeByte(ByteUtils.toBytesFromHexString(tok[4].trim())));
				if (tok.length > 5) {
					fileKey = ByteUtils.toHexString(aes.decodeByte(ByteUtils.toBytesFromHexString(tok[5].trim())));
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
    	} else {
    		filename = new String(ByteUtils.toBytesFromHexString(tok[3].trim()));
    		fileUrl = new String(ByteUtils.toBytesFromHexString(tok[4].trim()));
    		if (tok.length > 5) {
    			fileKey = tok[5].trim();
    		}
    	}
    	long filesize = ToolTip.getLongValue(tok[2], 0);
        FileItem fitem = new FileItem(filename, filesize, 0);

        fitem.cType = ToolTip.getIntValue(tok[0]);
        fitem.fType = ToolTip.getIntValue(tok[1]);
        fitem.downUrl = fileUrl;
        fitem.ownerUopk = uopk;
        fitem.ownerUdpk = udpk;
        fitem.ownerPhone = phone;
        fitem.ownerName = name;
        
        fitem.parentRootNo = roomNo;
        fitem.parentNo = msgNo;
        
        fitem.cFileKey = fileKey;
        
        return fitem;
    }
    
	/**
	 * Created in the constructor and used by getEmoText to wrap plain text.
	 */
	private Spannable.Factory spannableFactory = null;
	/**
	 * Maps marker text to EmoData. Entries come from loadEmoData, addRcvedEmoData and id -1
	 * entries recorded for unknown markers; reloadEmoData clears it.
	 */
	private HashMap<String, EmoData> emoticons = null;
	
	/**
	 * In a Java string literal "\b" is the backspace character U+0008, not a regex word boundary.
	 * This pattern matches backspace, "(", word characters, an optional backspace, and ")", which
	 * is the marker form addEmoticons draws.
	 */
	Pattern _emoPattern = Pattern.compile("\b\\(\\w+\b?\\)");
	/**
	 * Matches a bare "(word)" with an optional backspace before ")"; it finds candidate markers in
	 * outgoing text before they get the backspace prefix.
	 */
	Pattern _emoPattern4Send = Pattern.compile("\\(\\w+\b?\\)");
	
	private Context _context = null;
	
	/**
	 * Paired by index with the localized "emo_buttery" string array in loadEmoData, so the order
	 * here must follow that resource, and the resource must not be longer than this array.
	 */
	public static final String[] butteryNames = {
		"\ub09c\uac10",
		"\ubb50",
		"\ubb63\uc774\ub77c",
		"\ubbf8\uc548",
		"\ubbf8\uc6cc",
		"\ubc18\ud568",
		"\ubc84\ub7ed",
		"\uc0ac\ub791\ud574",
		"\uc5e5",
		"\uc6b0\uc6e9",
		"\uc6b8\uc74c",
		"\uc6c3\uc74c",
		"\uc73d",
		"\uc7a0\uc218",
		"\uc88b\uc544",
		"\uce6b",
		"\ud06c\ud06c\ud06c",
		"\ud54f",
		"\ud558\ud558\ud558",
		"\ud5c9"
	};
	
	public static final String[] blacyNames = {
		"amazing",
		"anger",
		"bad\uff3fegg",
		"bad\uff3fsmile",
		"beaten",
		"big\uff3fsmile",
		"black\uff3fheart",
		"cry",
		"electric\uff3fshock",
		"exciting",
		"eyes\uff3fdroped",
		"girl",
		"greedy",
		"grimace",
		"haha",
		"happy",
		"horror",
		"money",
		"nothing",
		"nothing\uff3fto\uff3fsay",
		"red\uff3fheart",
		"scorn",
		"secret\uff3fsmile",
		"shame",
		"shocked",
		"super\uff3fman",
		"the\uff3firon\uff3fman",
		"unhappy",
		"victory",
		"what"
	};
	
	/**
	 * Generates a 128-bit AES key with a SHA1PRNG SecureRandom and returns its encoded 16 bytes.
	 * Any failure is printed and yields null.
	 */
	public static byte[] generateAESKey() {
		byte[] keys = null;
		
        try {
        	KeyGenerator generator = KeyGenerator.getInstance("AES");
        	SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        	generator.init(128, random);
        	Key secureKey = generator.generateKey();
        	keys = secureKey.getEncoded();

        } catch( Exception e) {
            e.printStackTrace();
        }
		return keys;
    }

	/**
	 * Init mode 1 is used with encodeString and mode 2 with decodeString throughout this class.
	 * Any failure prints the stack trace and returns null.
	 */
	public static String encodeMsg(String msg, byte[] keys) {
    	try {
			AESCryptS aes = new AESCryptS(keys);
			aes.init("AES/ECB/PKCS7Padding", 1);
			return aes.encodeString(msg);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return null;
	}

	/**
	 * Returns null when decryption fails, for example with a wrong key or bad padding, so callers
	 * must check for null.
	 */
	public static String decodeMsg(String msg, byte[] keys) {
    	try {
			AESCryptS aes = new AESCryptS(keys);
			aes.init("AES/ECB/PKCS7Padding", 2);
			return aes.decodeString(msg);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return null;
	}
	
	/**
	 * Unwraps a chat key sent to this device with its RSA private key. The current key pair is
	 * tried while its expiry (in seconds) has not passed, then the backup pair. The decrypted
	 * payload must start with an 8-byte expiry equal to the stored one, which rejects data wrapped
	 * for another key pair. For example, a 24-byte payload leaves a 16-byte key. Null means
	 * neither pair worked.
	 */
	public static byte[] parseSecureKey(Context context, String msg) {
		String myPrivateKey = PropertyUtil.getInstance(context).getProperty("sec.prvkey");
		long myExpire = PropertyUtil.getInstance(context).getPropertyLong("sec.expire", 0);
		long myExpireBk = PropertyUtil.getInstance(context).getPropertyLong("sec.expire.bk", 0);
		
		// The stored expiries are compared in seconds, so milliseconds are divided by 1000 here.
		long curTime4Sec = System.currentTimeMillis()/1000;

		byte[] chatkey = null;
		if (myExpire >= curTime4Sec) {
			try {
				byte[] decode = RSATools.decodeChatKey(msg, myPrivateKey);
		        long expire = ByteUtils.Bytes2Long(decode);
		        
		        // the first 8 bytes carry the expiry, the rest is the chat key
		        if (myExpire == expire) {
		        	chatkey = new byte[decode.length - 8];
					System.arraycopy(decode, 8, chatkey, 0, chatkey.length);
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The backup pair is tried only when the current one gave no key, and only while the
		// backup has not expired.
		if (chatkey == null && myExpireBk >= curTime4Sec) {
			myPrivateKey = PropertyUtil.getInstance(context).getProperty("sec.prvkey.bk");
			try {
				byte[] decode = RSATools.decodeChatKey(msg, myPrivateKey);
		        long expire = ByteUtils.Bytes2Long(decode);
		        
		        if (myExpireBk == expire) {
		        	chatkey = new byte[decode.length - 8];
					System.arraycopy(decode, 8, chatkey, 0, chatkey.length);
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
        return chatkey;
	}
	/**
	 * Builds a search string of '|'-terminated fields from a message body by data type; sent and
	 * received bodies use different layouts. Unhandled types and any parsing exception leave the
	 * result null, because searchStr is only assigned at the end of each case.
	 */
	public static String parseSearchField(boolean isSendMsg, int type, String message, int isSecure, byte[] secureKey) {
		int ei;
		int si;
		String searchStr = null;
		if (isSendMsg) {
			switch(type) {
			case 1:
	    		try {
	    			// For a sent image the third '|' field is taken; for example, "a|b|c|d" gives
	    			// "c|" and "a|b|c" also gives "c|". Only one bar, as in "a|b", resets si to 0
	    			// and yields "a|". With no bar, or one at index 0, the file name after the
	    			// last path separator is used: "/p/x.jpg" gives "x.jpg|".
	    			ei = message.indexOf("|");
	    			if (ei > 0) {
			    		si = ei + 1;
	        			si = message.indexOf("|", si) + 1;
	        			ei = message.indexOf("|", si);
	        			if (ei > 0) {
		        			searchStr = message.substring(si, ei) + "|";
		        		} else {
		        			searchStr = message.substring(si) + "|";
		        		}
	    			} else {
	    				si = message.lastIndexOf(File.separator);
	    				searchStr = message.substring(si + 1) + "|";
	    			}
	        	} catch (Exception e) {
	        	}
	        	break;
			// Same field rule as images, but a body without a '|' gives null instead of a file
			// name.
			case 4:
		    	try {
		    		ei = message.indexOf("|");
		    		if (ei > 0) {
			    		si = ei + 1;
			    		si = message.indexOf("|", si) + 1;
		    			ei = message.indexOf("|", si);
		    			if (ei > 0)
		    				searchStr = message.substring(si, ei) + "|";
			    		else
			    			searchStr = message.substring(si) + "|";
		    		}
		    	} catch (Exception e) {
		    	}
		    	break;
			case 5:
			case 7:
		    	// For contact and address bodies, a group card ("G") or a count above 1 adds name
		    	// and first phone for every display item longer than five characters. Otherwise
		    	// the card title and the first item's first phone are added.
		    	try {
		    		String tempSearch = "";
					VCardInfo vi = ProtocolTools.getVCardInfo_ConatctToken(type, message);
					if ((vi.grouptype != null && vi.grouptype.equals("G")) || vi.cnt > 1) {
						for (int i = 0; i < vi.displayItems.size(); i++) {
							String vtok = vi.displayItems.get(i);
							if (vtok.length() > 5) {
								tempSearch += ProtocolTools.getName_ContactToken(vtok) + "|";
								tempSearch += ProtocolTools.getFirstPhone_ContactToken(vtok) + "|";
							}
						}
					} else {
						tempSearch += vi.title + "|";
						tempSearch += ProtocolTools.getFirstPhone_ContactToken(vi.displayItems.get(0)) + "|";
					}
		    		if (tempSearch.length() > 0) {
		    			searchStr = tempSearch;
		    		}
		    	} catch (Exception e) {
		    	}
		    	break;
			// Calendar bodies add the "T" title and "M" memo when present; neither gives null.
			case 6:
		    	try {
		    		String tempSearch = "";
		    		Map<String, String> vmap = ProtocolTools.parseCalendar(message);
		    		String title = vmap.get("T");
		    		String memo = vmap.get("M");
		    		if (title != null)
			    		tempSearch += title + "|";
		    		if (memo != null)
			    		tempSearch += memo + "|";
		    		if (tempSearch.length() > 0)
		    			searchStr = tempSearch;
		    	} catch (Exception e) {
		    	}
		    	break;
			// A sent shared-file body may carry trailing text from the first "[" (when at index
			// above 0), which is cut off. The rest is '%'-separated entries, and each entry with
			// at least four ';' fields adds its hex-decoded name from field [2].
			case 10:
	            try {
	            	si = message.indexOf("[");
	            	String msg;
	            	if (si > 0) {
	            		msg = message.substring(0, si);
	            	} else {
	            		msg = message;
	            	}
	            	String[] line = msg.split("%");
	            	String[] tok;
	            	String tempSearch = "";
	            	for (int i = 0; i < line.length; i++) {
	            		
	            		tok = line[i].split(";");
	            		if (tok.length >= 4) {
	            			tempSearch += new String(ByteUtils.toBytesFromHexString(tok[2].trim()));
	            			tempSearch += "|";
	            		}
	            	}
	            	if (tempSearch.length() > 0) {
	        			searchStr = tempSearch;
	        		}
	            } catch (Exception e) {
	            }
	            break;
			// Sent cloud-file entries keep empty fields and take the name from field [3],
			// decrypted in secure rooms. A single entry that fails decryption is skipped, while an
			// entry too short in the plain path ends the whole case with null.
			case 20:
	            try {
	            	si = message.indexOf("[");
	            	String msg;
	            	if (si > 0) {
	            		msg = message.substring(0, si);
	            	} else {
	            		msg = message;
	            	}
	            	String[] line = msg.split("%");
	            	String[] tok;
	            	String tempSearch = "";
	            	for (int i = 0; i < line.length; i++) {
	            		tok = StringUtil.splitKeepingEmpty(line[i], ";");

		    			if (isSecure == 1 && secureKey != null) {
		    				AESCryptS aes = new AESCryptS(secureKey);
		    				try {
		    					aes.init("AES/ECB/PKCS7Padding", 2);
		    					tempSearch += new String(aes.decodeByte(ByteUtils.toBytesFromHexString(tok[3].trim())));
			        			tempSearch += "|";
		    				} catch (Exception e) {
		    				}
		    			} else {
		        			tempSearch += new String(ByteUtils.toBytesFromHexString(tok[3].trim()));
		        			tempSearch += "|";
		    			}
	            	}
	            	if (tempSearch.length() > 0) {
	        			searchStr = tempSearch;
	        		}
	            } catch (Exception e) {
	            }
	            break;
			}
		} else {
			// Received bodies share the same rules, except that types 1 and 4 both take the third
			// '|' field with no path fallback, and type 10 reads the whole body and decrypts field
			// [2] in secure rooms.
			switch(type) {
			case 1:
			case 4:
		    	try {
		    		ei = message.indexOf("|");
		    		if (ei > 0) {
			    		si = ei + 1;
			    		si = message.indexOf("|", si) + 1;
		    			ei = message.indexOf("|", si);
		    			if (ei > 0)
		    				searchStr = message.substring(si, ei) + "|";
			    		else
			    			searchStr = message.substring(si) + "|";
		    		}
		    	} catch (Exception e) {
		    	}
		    	break;
			case 5:
			case 7:
		    	try {
		    		String tempSearch = "";
					VCardInfo vi = ProtocolTools.getVCardInfo_ConatctToken(type, message);
					if ((vi.grouptype != null && vi.grouptype.equals("G")) || vi.cnt > 1) {
						for (int i = 0; i < vi.displayItems.size(); i++) {
							String vtok = vi.displayItems.get(i);
							if (vtok.length() > 5) {
								tempSearch += ProtocolTools.getName_ContactToken(vtok) + "|";
								tempSearch += ProtocolTools.getFirstPhone_ContactToken(vtok) + "|";
							}
						}
					} else {
						tempSearch += vi.title + "|";
						tempSearch += ProtocolTools.getFirstPhone_ContactToken(vi.displayItems.get(0)) + "|";
					}
		    		if (tempSearch.length() > 0) {
		    			searchStr = tempSearch;
		    		}
		    	} catch (Exception e) {
		    	}
		    	break;
			case 6:
		    	try {
		    		String tempSearch = "";
		    		Map<String, String> vmap = ProtocolTools.parseCalendar(message);
		    		String title = vmap.get("T");
		    		String memo = vmap.get("M");
		    		if (title != null)
			    		tempSearch += title + "|";
		    		if (memo != null)
			    		tempSearch += memo + "|";
		    		if (tempSearch.length() > 0)
		    			searchStr = tempSearch;
		    	} catch (Exception e) {
		    	}
		    	break;
			case 10:
	            try {
	            	String[] line = message.split("%");
	            	String[] tok;
	            	String tempSearch = "";
	            	for (int i = 0; i < line.length; i++) {
	            		
	            		tok = line[i].split(";");
	            		if (tok.length >= 4) {
	            			if (isSecure == 1 && secureKey != null) {
	            				AESCryptS aes = new AESCryptS(secureKey);
	            				try {
	            					aes.init("AES/ECB/PKCS7Padding", 2);
	            					tempSearch += new String(aes.decodeByte(ByteUtils.toBytesFromHexString(tok[2].trim())));
		            				tempSearch += "|";
	            				} catch (Exception e) {
	            				}
	            			} else {
		            			tempSearch += new String(ByteUtils.toBytesFromHexString(tok[2].trim()));
		            			tempSearch += "|";
	            			}
	            		}
	            	}
	            	if (tempSearch.length() > 0) {
	        			searchStr = tempSearch;
	        		}
	            } catch (Exception e) {
	            }
	            break;
			case 20:
	            try {
	            	String[] line = message.split("%");
	            	String[] tok;
	            	String tempSearch = "";
	            	for (int i = 0; i < line.length; i++) {
	            		
	            		tok = StringUtil.splitKeepingEmpty(line[i], ";");
	            		if (isSecure == 1 && secureKey != null) {
	            			AESCryptS aes = new AESCryptS(secureKey);
		    				try {
		    					aes.init("AES/ECB/PKCS7Padding", 2);
		    					tempSearch += new String(aes.decodeByte(ByteUtils.toBytesFromHexString(tok[3].trim())));
			        			tempSearch += "|";
		    				} catch (Exception e) {
		    				}
		    			} else {
		        			tempSearch += new String(ByteUtils.toBytesFromHexString(tok[3].trim()));
		        			tempSearch += "|";
		    			}
	            	}
	            	if (tempSearch.length() > 0) {
	        			searchStr = tempSearch;
	        		}
	            } catch (Exception e) {
	            }
	            break;
			}
		}
    	return searchStr;
	}

   
   
   
   /**
    * Returns every key row of the room, ordered by ascending version. Keys are stored as hex, and
    * a decoded key shorter than five bytes is kept as null. Any exception clears the list, so
    * callers see an empty list rather than a partial one.
    */
   public static ArrayList<ChatRoomSecKeysItem> getChatSecretKeysArrayList(Context context, long roomID) {
		ArrayList<ChatRoomSecKeysItem> arrChatSecKeys = new ArrayList<ChatRoomSecKeysItem>(); 
		MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
        Cursor mDBCursor = null;
	    try {
	    	
	    	mDBCursor = dba.getRawQuery(" select _id ,roomID ,secretKeyVer ,secretKey ,modifiedTime from ChatRoomSecKeys" +
	    			" where roomID = " + roomID +	" order by secretKeyVer asc");

	        while(mDBCursor.isAfterLast() == false) {
	        	long _id = mDBCursor.getLong(0);
	        	long keyVer = mDBCursor.getLong(2);
	        	byte[] key = ByteUtils.toBytesFromHexString(mDBCursor.getString(3));
	        	if (key != null && key.length < 5) {
	        		key = null;
	        	}
	        	long modify = mDBCursor.getLong(4);
	        	
	        	arrChatSecKeys.add(new ChatRoomSecKeysItem(_id, roomID, keyVer, key, modify));

	        	mDBCursor.moveToNext();
	        }

	    } catch(Exception ex) {

	    	arrChatSecKeys.clear();
	    	
	    } finally {
	    	
	        // The close failure is ignored, which also covers a cursor that was never created.
	        try {
				mDBCursor.close();
			} catch (Exception e) {
			}
	    }
		return arrChatSecKeys;
   }	
   
   
   /**
    * Returns the lowest-version key row matching the room plus the optional filters; an id or
    * version of -1 leaves that filter out. For example, secKeyID -1 and secKeyVer 3 select the
    * room's version-3 row. With no match or any error the result is null.
    */
   public static ChatRoomSecKeysItem getChatRoomSecretKeysItem(Context context, long secKeyID, long roomID, long secKeyVer) {
		ChatRoomSecKeysItem secKeysItem = null;
		MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
        Cursor mDBCursor = null;
	    try {
	    	
	    	mDBCursor = dba.getRawQuery(" select _id ,roomID ,secretKeyVer ,secretKey ,modifiedTime from ChatRoomSecKeys" +
	    			" where roomID = " + roomID + 
	    			(secKeyID > -1 ? " and _id = " + secKeyID : "") + 
	    			(secKeyVer > -1 ? " and secretKeyVer = "+ secKeyVer : "") +
	    			" order by " + "secretKeyVer"	+ " asc"
	    			);
	        while(mDBCursor.isAfterLast() == false) {
	        	long _id = mDBCursor.getLong(0);
	        	long keyVer = mDBCursor.getLong(2);
	        	byte[] key = ByteUtils.toBytesFromHexString(mDBCursor.getString(3));
	        	if (key != null && key.length < 5) {
	        		key = null;
	        	}
	        	long modify = mDBCursor.getLong(4);
	        	
	        	secKeysItem = new ChatRoomSecKeysItem(_id, roomID, keyVer, key, modify);

        		break;
	        }
    	   	// The cursor is closed here and again in finally; errors from the second close are
    	   	// ignored.
    	   	mDBCursor.close();
	    } catch(Exception ex) {

	    	secKeysItem = null;
	    } finally {
	    	
	        try {
				mDBCursor.close();
			} catch (Exception e) {
			}
	    }
		return secKeysItem;
	}
   
   /**
    * Sorts versions in descending order and takes the first row read, so the result is the room's
    * highest-version key or null.
    */
   public static ChatRoomSecKeysItem getLastChatRoomSecretKeysItem(Context context, long roomID) {
		ChatRoomSecKeysItem secKeysItem = null;
		MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
        Cursor mDBCursor = null;
	    try {
	    	mDBCursor = dba.getRawQuery(" select _id ,roomID ,secretKeyVer ,secretKey ,modifiedTime from ChatRoomSecKeys" +
	    			" where roomID = " + roomID +
	    			" order by secretKeyVer desc "
	    			);
	    
	        while(mDBCursor.isAfterLast() == false) {
	        	long _id = mDBCursor.getLong(0);
	        	long keyVer = mDBCursor.getLong(2);
	        	byte[] key = ByteUtils.toBytesFromHexString(mDBCursor.getString(3));
	        	if (key != null && key.length < 5) {
	        		key = null;
	        	}
	        	long modify = mDBCursor.getLong(4);
	        	
	        	secKeysItem = new ChatRoomSecKeysItem(_id, roomID, keyVer, key, modify);

        		break;
	        }
    	   	mDBCursor.close();

	    } catch(Exception ex) {

	    	secKeysItem = null;
	    	
	    } finally {
	    	
	        try {
				mDBCursor.close();
			} catch (Exception e) {
			}
	    }
		return secKeysItem;
	}
   
   /**
    * Replaces all key rows of the room: existing rows are deleted first, then each item is
    * inserted with its key as hex, with a null key stored as null. The new row id is written back
    * into each item so the in-memory list matches the table. A null or empty list leaves the room
    * with no keys, and the room must already have its stored ID.
    */
   public static void insertChatRoomSecKeys(Context context, ChatRoomInfo roomInfo) {
	   
	   // Delete All SecKeys
	   deleteChatRoomSecretKeysItem4RoomID(context, roomInfo.getID());

	   // Insert all SecKeys
	   ArrayList<ChatRoomSecKeysItem> arrChatRoomSecKeys = roomInfo.getSecKeys();
	   if (arrChatRoomSecKeys != null && arrChatRoomSecKeys.size() > 0) {
		   
		   MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
		   long secKeyID;
		   ChatRoomSecKeysItem chatRoomSecKeysItem;
		   ContentValues initialValues;
		   for (int i=0; i < arrChatRoomSecKeys.size(); i++) {
			   chatRoomSecKeysItem = arrChatRoomSecKeys.get(i);
			   initialValues = new ContentValues();
			   initialValues.put("roomID", roomInfo.getID());
			   initialValues.put("secretKeyVer", chatRoomSecKeysItem.getSecretKeyVer());
			   initialValues.put("secretKey", chatRoomSecKeysItem.getSecretKey()!=null? ByteUtils.toHexString(chatRoomSecKeysItem.getSecretKey()) : null);
			   initialValues.put("modifiedTime", chatRoomSecKeysItem.getModifiedTime());
			   secKeyID = dba.insertAnyTable("ChatRoomSecKeys", initialValues);
			   chatRoomSecKeysItem.setId(secKeyID);
		   }
	   }
   }
   
   /**
    * Replaces only the row with the same room and version, so this path keeps at most one row per
    * (room, version). The item is read for the delete before the null check, so callers must pass
    * a non-null item.
    */
   public static void insertChatRoomSecKeysItem(Context context, ChatRoomSecKeysItem chatRoomSecKeysItem) {
	   
	   // Delete Exist SecKeys with SecKeyVer
	   deleteChatRoomSecretKeysItem(context, chatRoomSecKeysItem.getRoomID(), chatRoomSecKeysItem.getSecretKeyVer());

	   // Insert SecKeys
	   if (chatRoomSecKeysItem != null) {
		   
		   MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
		   long secKeyID;
		   ContentValues initialValues;
		   initialValues = new ContentValues();
		   initialValues.put("roomID", chatRoomSecKeysItem.getRoomID());
		   initialValues.put("secretKeyVer", chatRoomSecKeysItem.getSecretKeyVer());
		   initialValues.put("secretKey", chatRoomSecKeysItem.getSecretKey()!=null? ByteUtils.toHexString(chatRoomSecKeysItem.getSecretKey()) : null);
		   initialValues.put("modifiedTime", chatRoomSecKeysItem.getModifiedTime());
		   secKeyID = dba.insertAnyTable("ChatRoomSecKeys", initialValues);
		   chatRoomSecKeysItem.setId(secKeyID);
	   }
   }
   
   /**
    * Deletes one key row by row id and returns the number of rows removed.
    */
   public static int deleteChatRoomSecretKeysItem(Context context, long secKeyID) {
	   MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
	   String whereQuery = "_id=" + secKeyID;
	   return dba.deleteAnyTable("ChatRoomSecKeys", whereQuery, null);
   }
   /**
    * Deletes every key row of the room and returns the count; insertChatRoomSecKeys relies on this
    * before rewriting.
    */
   public static int deleteChatRoomSecretKeysItem4RoomID(Context context, long roomID) {
	   MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
	   String whereQuery = "roomID=" + roomID;
	   return dba.deleteAnyTable("ChatRoomSecKeys", whereQuery, null);
   }
   /**
    * Deletes by room and version with bound arguments and returns the number of rows removed.
    */
   public static int deleteChatRoomSecretKeysItem(Context context, long roomID, long secKeyVer) {
	   MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
	   String whereQuery = 
				"roomID = ? and secretKeyVer = ? ";
		
	   return dba.deleteAnyTable("ChatRoomSecKeys", whereQuery, new String[] {String.valueOf(roomID), String.valueOf(secKeyVer)});
	   
   }
	
    // ====================================
    // EMOTICON
	public static ChatTools getInstance(Context context) {
		// Creates the instance on first use; later calls ignore their context and return the
		// instance built with the first one.
		if (_instance == null) {
			_instance = new ChatTools(context);
		}
		return _instance;
	}
	/**
	 * Clears the map and reloads it from the table. Entries recorded for unknown markers are
	 * dropped, so those markers are queued again the next time addEmoticons sees them.
	 */
	public void reloadEmoData() {
		emoticons.clear();
		loadEmoData();
	}
	/**
	 * Loads Emoticon rows whose type is not 0, ordered by group name and then id, and keys each by
	 * its getEmoPattern text. In a HashMap a later row with the same pattern replaces an earlier
	 * one, so this order decides which entry wins. Buttery rows that have a localized name are
	 * registered a second time under that name, so both spellings map to the same image.
	 */
	private void loadEmoData() {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);

		Cursor c = dba.getDatabase().rawQuery("SELECT _id,name,gname,kind,authtype,type,rctype,rcuri,sendtype FROM Emoticon "
				+ "WHERE type!=0 order by gname asc,_id asc", null);
		c.moveToFirst();
		EmoData edata;
		int rcid;
		Resources res = _context.getResources();
		String gname, emotitle;
		String[] emoNames4Localized;
		Hashtable<String,String> localizedEmoDefNames = new Hashtable<String,String>();
		// The array is looked up by name, so a missing resource yields 0 and localized names are
		// skipped.
		rcid = res.getIdentifier("emo_buttery", "array", _context.getPackageName());
		if (rcid > 0) {
			emoNames4Localized = res.getStringArray(rcid);
			for (int i = 0; i < emoNames4Localized.length; i++)
				localizedEmoDefNames.put(ChatTools.butteryNames[i], emoNames4Localized[i]);
		}
		while (!c.isAfterLast()) {
			gname = c.getString(2);
			emotitle = c.getString(1);
			edata = new EmoData(c.getLong(0), emotitle, gname, c.getInt(3), c.getInt(4), c.getInt(5), c
					.getInt(6), c.getString(7), c.getInt(8));
			addPattern(edata.getEmoPattern(), edata);
			if (gname.equals("buttery") && localizedEmoDefNames.containsKey(emotitle)) {
				EmoData edata1 = new EmoData(c.getLong(0), localizedEmoDefNames.get(emotitle), gname, c.getInt(3), c.getInt(4), c.getInt(5), c
						.getInt(6), c.getString(7), c.getInt(8));
				addPattern(edata1.getEmoPattern(), edata1);
			}
			c.moveToNext();
		}
		c.close();
	}
    private void addPattern(String smile, EmoData resource) {
        emoticons.put(smile, resource);
    }
    
    /**
     * Stores a received emoticon only when no row exists yet for (name, gname); otherwise the data
     * is ignored. The file is written into the download emoticon directory as gname_name.ext, for
     * example "pack_hi.png", and a row is inserted with authtype 0. sendtype is 1 for a non-empty
     * group name and 0 otherwise. The new entry is registered in the map only when the insert
     * returns a positive id.
     */
    public void addRcvedEmoData(String name, String gname, String ext, int kind, int type, int rctype, byte[] data) throws Exception {
		if (gname == null)
			gname = "";
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		String qry = "SELECT rcuri FROM Emoticon WHERE name=? AND gname=?";
		Cursor c = dba.queryAnyTable(qry, new String[] {name, gname});
		String rcuri = null;
		if (c.getCount() > 0) {
			c.moveToFirst();
			rcuri = c.getString(0);
		}
		c.close();
		
		if (rcuri == null) {
			rcuri = gname+"_"+name+"."+ext;
			// A name containing '/' or the platform separator is rejected, so the written file
			// stays directly inside the emoticon directory.
			if (rcuri.indexOf('/') >= 0 || rcuri.indexOf(File.separatorChar) >= 0) {
				throw new IOException("invalid emoticon name");
			}
			File emofile = new File(NMConfiguration.getInstance(_context).getDnEmoDirPath(), rcuri);
			if (!emofile.exists()) { 
				emofile.delete();
			}
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(emofile);
				out.write(data, 0, data.length);
				out.flush();
				out.close();
			}catch (IOException ioe) {
				throw ioe;
			} finally {
				if ( out != null ) {
					out.close();
				}
			}
			int sendtype = 1;
			if (gname == null || gname.length() == 0)
				sendtype = 0;
			ContentValues initialValues = new ContentValues();
			initialValues.put("name", name);
			initialValues.put("kind", kind);
			initialValues.put("type", type);
			initialValues.put("rctype", rctype);
			initialValues.put("rcuri", rcuri);
			initialValues.put("authtype", 0);
			initialValues.put("gname", gname);
			initialValues.put("sendtype", sendtype);
			long _id = dba.insertAnyTable("Emoticon", initialValues);
			if (_id > 0) {
				EmoData edata = new EmoData(_id, name, gname, kind, 0, type, rctype, rcuri, sendtype);
				addPattern(edata.getEmoPattern(), edata);
			}
		}
    }
    
    
    /**
     * Returns the stored entry, including id -1 entries recorded for unknown markers, or null when
     * the text was never registered.
     */
    public EmoData findEmoticon(CharSequence text) {
        return (emoticons.containsKey(text))? emoticons.get(text) : null;
    }
    
    /**
     * Scans for backspace markers and attaches a scaled image span to each known one. Existing
     * image spans lying fully inside a match are removed first; a span reaching outside it leaves
     * the match untouched. Any match that is processed sets the return value, even when no image
     * is attached.
     */
    public boolean addEmoticons(Spannable spannable, int fontH) {
        boolean hasChanges = false;
        Matcher matcher = _emoPattern.matcher(spannable);
        while (matcher.find()) {
            String emoPattern = matcher.group();
            boolean bset = true;
            ImageSpan[] spans = spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class);
            for (ImageSpan span: spans) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                if (start < matcher.start() || end > matcher.end()) {
                	bset = false;
                	break;
                } else {
                    spannable.removeSpan(span);
                }
            }
            if (bset) {
            	hasChanges = true;
	            EmoData emoData = findEmoticon(emoPattern);
	            if (emoData == null) {
	            	// unknown emoticon: register a placeholder and queue a request for it
	            	addPattern(emoPattern, new EmoData(-1));
	            	// String.trim strips characters up to U+0020, backspace included, hence the
	            	// second trim. For example, "\b(smile\b)" becomes "(smile\b)", then "smile\b",
	            	// then "smile".
	            	String reqPattern = emoPattern.trim().replaceAll("\\(", "").replaceAll("\\)", "");
	            	MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
	            	dba.addJob(0, 10, 4, reqPattern.trim());
	            	continue;
	            }
	            // Entries with id -1 are skipped here.
	            if (emoData._id > 0) {
		            try {
		                Bitmap b = loadImageFromUrl(emoData);
		                int imgW = b.getWidth();
		                int imgH = b.getHeight();
		                // Scales both sides by fontH / imgH so the image height matches the font
		                // and the aspect ratio is kept. For example, a 64x48 image with fontH 24
		                // gives a factor of 0.5 and a 32x24 bitmap; the compound assignments
		                // truncate to int.
		                float ff = 1.f*fontH/imgH;
		                float newff = ff;
		                imgW *= newff;
		                imgH *= newff;
		                Bitmap bitmap = Bitmap.createScaledBitmap(b, imgW, imgH, true);
		                
		                ImageSpan span = new ImageSpan(bitmap, ImageSpan.ALIGN_BOTTOM);
		                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed beside the marker out of the
		                // image span.
		                spannable.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		            } catch (Exception e) {
		            	e.printStackTrace();
		            }
	            }
            }
        }
        return hasChanges;
    }
    
    /**
     * Wraps the text, converts its markers and, when requested, appends a newline and a "more"
     * link. The link span covers only the label (from 1 to length + 1, skipping the newline) and
     * carries "_MORE:" plus pos for the listener.
     */
    public Spannable getEmoText(CharSequence text, int fontH, boolean bAddMore, long pos, View.OnClickListener listener) {
        Spannable spannable = spannableFactory.newSpannable(text);
        addEmoticons(spannable, fontH);
        SpannableStringBuilder sps = new SpannableStringBuilder();
    	sps.append(spannable);
    	if (bAddMore) {
	    	String more = _context.getString(R.string.lb_common_more);
	    	BoardTools.InternalURLSpan urlspan = new BoardTools.InternalURLSpan("_MORE:"+pos, listener);
	    	urlspan._color = -2266501;
	    	SpannableString ss = new SpannableString("\n"+more);
	    	ss.setSpan(urlspan, 1, more.length()+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    	sps.append(ss);
    	}
    	
        return sps;
    }
    
    /**
     * Only entries with a positive id are loaded; id -1 entries give null.
     */
    public Bitmap loadImageFromUrl(EmoData emo) {
    	Bitmap b = null;
    	if (emo._id > 0) {
    		b = loadImageFromUrl(emo.type, emo.rctype, emo.rcuri);
    	}
    	return b;
    }
    /**
     * For rctype 0 or 1 the image is read from assets and then falls into case 2, where a
     * downloaded file with the same name replaces it. A failed asset read returns null without
     * checking the download. rctype 2 reads only the download directory, and any other value gives
     * null.
     */
    public Bitmap loadImageFromUrl(int etype, int rctype, String rcuri) {
    	Bitmap b = null;
    	InputStream inputStream;
    	switch(rctype) {
    	case 0:
    	case 1:{
    		try {
	    		inputStream = _context.getAssets().open(rcuri);
	            BitmapFactory.Options bpo = new BitmapFactory.Options();
	            b = BitmapFactory.decodeStream(inputStream, null, bpo);
	            inputStream.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    			return b;
    		}
    	}
    	// falls through: a downloaded file overrides the asset image
		case 2: {
			try {
				File imgF = new File(NMConfiguration.getInstance(_context).getDnEmoDirPath() , rcuri);
				if (imgF.exists()) {
	    			inputStream = new FileInputStream(imgF);
		            BitmapFactory.Options bpo = new BitmapFactory.Options();
		            b = BitmapFactory.decodeStream(inputStream, null, bpo);
		            inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return b;
		}
    	} // end of switch(rctype)
    	return b;
    }

	public Object[] isImoMsgAndconvertSendChattingMsgEmoticon(String msg)
	{
		// Returns an array holding a Boolean for whether any emoticon was found, and the converted
		// text.
		Object[] retObj = new Object[2];

    	boolean isImoMsg = false;
		Matcher matcher = _emoPattern4Send.matcher(msg);
        StringBuffer sb = new StringBuffer();
        while(matcher.find()) {

        	String emoText = matcher.group();
        	
        	// A candidate already preceded by a backspace counts as an emoticon without a lookup;
        	// the start check avoids reading index -1.
        	if (matcher.start() != 0 && msg.charAt(matcher.start() -1) == (char) 0x8) {
        		isImoMsg = true;
        		continue;
        	}
        	
            // The map is queried with the backspace prefix, and a known marker is rewritten with
            // it. For example, "hi (smile)" with "\b(smile)" registered becomes "hi \b(smile)"
            // with the flag set. Unknown candidates stay unchanged.
            EmoData emoData = findEmoticon(((char) 0x8)+emoText);
            if (emoData !=null) {
        		isImoMsg = true;
        		matcher.appendReplacement(sb, ((char) 0x8)+emoText);
            }
        }

        matcher.appendTail(sb);

        String s = msg;

        // After appendTail the buffer is empty only for an empty message, in which case the
        // original is returned.
        if(sb.length() > 0) {
        	s = sb.toString();
        }
        
        retObj[0] = new Boolean(isImoMsg);
        retObj[1] = s;
        
        return retObj;
	}
    
    // EMOTICON end
    // ====================================

	public static byte[] makeAttachThumb( String imgPath, int _imgW, int _imgH ) {
		
		// Decodes the file within the requested bounds through ImageUtils.SafeDecodeBitmapFile,
		// fits the longer side to _imgW keeping the aspect ratio, and center-crops with
		// ThumbnailUtils. The result is JPEG at quality 100. For example, 800x600 with _imgW 200
		// gives 200x150. Any failure returns null.
		byte[] byteArrayThumb = null;
		
		try {
			
			final int THUMBNAIL_SIZE = _imgW;
			Bitmap imageBitmap = ImageUtils.SafeDecodeBitmapFile(imgPath, _imgW, _imgH);
			
			int thumbnail_width = imageBitmap.getWidth();
			int thumbnail_height = imageBitmap.getHeight();
			
			if (thumbnail_width>thumbnail_height && thumbnail_width > 0) {
				thumbnail_height = (thumbnail_height* THUMBNAIL_SIZE)/thumbnail_width;
				thumbnail_width = THUMBNAIL_SIZE;
			} else if ( thumbnail_width<thumbnail_height && thumbnail_height > 0) {
				thumbnail_width = (thumbnail_width* THUMBNAIL_SIZE)/thumbnail_height;
				thumbnail_height = THUMBNAIL_SIZE;
			} else {
				// Square images, and any case where neither side wins, get both sides set to the
				// target size.
				thumbnail_width = thumbnail_height = THUMBNAIL_SIZE;
			}
			
			Bitmap thumb =
					ThumbnailUtils.extractThumbnail(imageBitmap, thumbnail_width, thumbnail_height );
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			thumb.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byteArrayThumb = baos.toByteArray();
			baos.close();
			// Both bitmaps are recycled only after the JPEG bytes are copied out.
			imageBitmap.recycle();
			thumb.recycle();
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return byteArrayThumb;
	}
    
    /**
     * Cuts src[start, end) and then drops incomplete backspace markers at either end. A closer
     * "\b)" that appears before any opener drops text through the closer; for example, "x\b)cd"
     * gives "cd". A last opener "\b(" with no closer after it drops text from the opener; for
     * example, "ab\b(y" gives "ab".
     */
    public String substring4emo(String src, int start, int end) {
		String sub = src.substring(start, end);
		int fi = sub.indexOf("\b(");
		int ei = sub.indexOf("\b)");
		if (ei >= 0 && (fi < 0 || fi > ei)) {
			sub = sub.substring(ei+2);
		}
		fi = sub.lastIndexOf("\b(");
		ei = sub.lastIndexOf("\b)");
		if (fi >= 0 && (ei < 0 || ei < fi)) {
			sub = sub.substring(0, fi);
		}
    	return sub;
    }
    
    
    /**
     * Loads emoticons from the database at construction, so the database must be usable at the
     * first getInstance call.
     */
    private ChatTools(Context context) {
    	_context = context;
		spannableFactory = Spannable.Factory.getInstance();
		emoticons = new  HashMap<String, EmoData>();
		loadEmoData();
    }
    /**
     * Written only by getInstance.
     */
    private static ChatTools _instance = null;
}
