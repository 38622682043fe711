/*
 * Binds chat-message rows from a database cursor to list item views, choosing one of three layouts
 * per row: a label for the system row types, a sender layout for rows whose member id is zero or
 * negative, and a receiver layout with an avatar for rows from other members. The constructor
 * resolves every column index once; newView inflates the layout matching the row's view type and
 * then calls bindView, which fills in text, emoticons, thumbnails, vCard, calendar and file rows
 * and attaches the listeners passed to the constructor. Outgoing rows with status 0 register their
 * progress bar in a soft-reference cache keyed by row id, so callers can fetch it with
 * getAttachFilePbar. Ids of received shared files below status 7 are collected in a set that
 * isContainFileItem answers from.
 */
package com.melrenia.nearbig.chat;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Html;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melrenia.app.EnhancedMovementMethod;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.BoardTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ChatMessage;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.ChatRoomSecKeysItem;
import com.melrenia.nearbig.data.EmoData;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.punch.PunchClient;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.ToolTip;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * getViewTypeCount and getItemViewType keep a separate recycle pool for each layout, so the view
 * bindView receives always has the children of its row's layout and can look them up without
 * checking. Recycled views still carry the previous row's listeners, tags, backgrounds and
 * children, so bindView resets or replaces each of them before filling in the new row.
 */
public class ChatViewDBAdapter extends CursorAdapter {
    // attr
    View.OnClickListener	_listener = null;
    /**
     * Click handler for attachments. Depending on where it is installed, the clicked view's tag is
     * an AttachFileInfo, a FileItem, the Hashtable of pending received files behind the
     * download-all link, or a File for a video preview.
     */
    View.OnClickListener	_attachFileListener = null;
    /**
     * Long-click handler shared by every bubble. Each view it is set on carries the row's cursor
     * position as a String under R.id.LongClick_TagKey, so the handler can find the message that
     * was pressed.
     */
    View.OnLongClickListener	_longClickListener = null;
    /**
     * Passed to ctools.getEmoText together with the row position, so clickable spans in a text
     * message can report which row they belong to.
     */
    View.OnClickListener	_txtMsgClickListener = null;
    /**
     * Installed on the receiver avatar, whose tag is the sender's member id as a Long. Rows bound
     * before setProfileListener is called only get it when they are bound again.
     */
    View.OnClickListener	_profileClickListener = null;
    /**
     * Decoded once from drawable resources in the constructor and held for the adapter's lifetime.
     */
    Bitmap	img_vcardm = null;
    Bitmap	img_vcard = null;
    LayoutInflater mInflater = null;
    /**
     * Pixel height of the room's chat font, taken from the room settings by checkFontSize. Inline
     * emoticons are drawn at twice this height.
     */
    private int		_fontHeight;
    /**
     * Width given to a standalone emoticon image. It is the larger of three font heights and 60dp;
     * for example, a 20px font on a density-2.0 screen gives max(60, 120) = 120px.
     */
    private int		_oneEmoHeight;
    /**
     * Helper that looks up emoticons, loads their bitmaps and builds the spanned text of messages.
     */
    private ChatTools ctools = null;
    /**
     * Factor applied after a thumbnail is fitted into the _imgW × _imgH box. A fit of 160×120
     * becomes a 192×144 layout.
     */
    private float	_imgScaleRate = 1.2f;
    private NMConfiguration conf;

    /**
     * The adapter contract requires view types from 0 to getViewTypeCount() − 1, so these three
     * values and TYPE_MAX_COUNT must stay consistent.
     */
    private final int VIEW_TYPE_LABEL = 0;
    private final int VIEW_TYPE_SENDER = 1;
    private final int VIEW_TYPE_RECVER = 2;
    private final int TYPE_MAX_COUNT = 3;
    
    /**
     * File ids of received shared files with shstatus below 7, added in bindView and never cleared
     * in this class. isContainFileItem answers from this set.
     */
    HashSet<Long>	_fileItems = new HashSet<Long>();
    /**
     * Maps a message row _id to the progress bar currently showing that row's send progress.
     * Entries are written by putAttachFilePbar and dropped by removeAttachFilePbar when a view is
     * recycled.
     */
    private PBarCache  _cacheAFPBar = new PBarCache();
    
    /**
     * HashMap with a get that takes a Long key. Values are soft references, so the map never keeps
     * a discarded row view alive on its own, and a lookup can return a cleared reference.
     */
    private class PBarCache extends HashMap<Long, SoftReference<ProgressBar>> {
    	public SoftReference<ProgressBar> get(Long key) {
    		return super.get(key);
    	}
    }

    /**
     * Source of member lookups, font size and face, the room id and number, and the isSecure flag
     * that changes placeholders and key handling.
     */
    private ChatRoomInfo _roomInfo;
    // column indexes
    private int iIDCol;
    /**
     * Like the other column indexes, resolved once from the cursor given to the constructor.
     * getColumnIndex returns −1 for a missing column, so any cursor swapped in later must have the
     * same projection.
     */
    private int iMembCol;
    private int iDataCol;
    private int iDataTypeCol;
    private int iPhotoTypeCol;
    private int iCreateAtCol;
    private int iStatusCol;
    private int iMsgIdCol;
    private int iURCntCol;  	// unread count
    private int iMembNameCol;
    private int iInEmo;
    private int iSenderUopk;
    private int iSenderPhone;
    private int iSenderName;
    private int iTimerSet;
    private int iAttFileNum;
    private int iSecKeyVer;
    
    /**
     * Box that thumbnails are fitted into. It is also the decode bound for sent-image thumbnails.
     */
    private int	_imgW, _imgH;	// img width, height
    public void setProfileListener(View.OnClickListener l) {
    	_profileClickListener = l;
    }
    /**
     * Size passed to getEmoText for inline emoticons, i.e. two font heights. A 20px font gives
     * 40px emoticons.
     */
    public int getEmoticonHeight() {
    	return _fontHeight*2;
    }
    /**
     * Recomputes both font-derived sizes from the room's current font size. Rows bound afterwards
     * pick up the new sizes, so call it before refreshing the list after a font change. _roomInfo
     * must already be set.
     */
    public void checkFontSize(Context context) {
        _fontHeight = AndroidTools.getFontHeight(_roomInfo.getRoomSet().fontSize, context.getResources(), false);
        _oneEmoHeight = Math.max(_fontHeight*3, (int)AndroidTools.dipToPixels(context,60));
    }
    // constructor
    public ChatViewDBAdapter(Context context, Cursor c, ChatRoomInfo roomInfo, 
    		View.OnClickListener btnRetryListener, View.OnClickListener btnAttachFileListener, View.OnLongClickListener longClickListener,
    		View.OnClickListener txtMsgClickListener) {
        // The two-argument CursorAdapter constructor enables automatic requery of the cursor on
        // content changes.
        super(context, c);
        mInflater = LayoutInflater.from(context);
        conf = NMConfiguration.getInstance(context);
        _roomInfo = roomInfo;
        _listener = btnRetryListener;
        _attachFileListener = btnAttachFileListener;
        _longClickListener = longClickListener;
        // set column index
        iIDCol = c.getColumnIndex("_id");
        iMembCol = c.getColumnIndex("memberID");
        iDataCol = c.getColumnIndex("data");
        iDataTypeCol = c.getColumnIndex("type");
        iPhotoTypeCol = c.getColumnIndex("photoID");
        iCreateAtCol = c.getColumnIndex("createTime");
        iStatusCol = c.getColumnIndex("status");
        iMsgIdCol = c.getColumnIndex("msgID");
        iURCntCol = c.getColumnIndex("unreadCnt");
        iMembNameCol = c.getColumnIndex("name");
        iInEmo = c.getColumnIndex("inEmo");
        iSenderUopk = c.getColumnIndex("senderUopk");
        iSenderPhone = c.getColumnIndex("senderPhone");
        iSenderName = c.getColumnIndex("senderName");
        iTimerSet = c.getColumnIndex("timerSet");
        iAttFileNum = c.getColumnIndex("attFileNum");
        iSecKeyVer = c.getColumnIndex("secretKeyVer");
        
        _txtMsgClickListener = txtMsgClickListener;
        // vcard images
        img_vcardm = BitmapFactory.decodeResource(context.getResources(), R.drawable.vcardm);
        img_vcard = BitmapFactory.decodeResource(context.getResources(), R.drawable.vcard);
        // tool
        ctools = ChatTools.getInstance(context);
        
        // Read from dimension resources in pixels. checkFontSize runs after this and needs
        // _roomInfo, which was assigned earlier in the constructor.
        _imgW = context.getResources().getDimensionPixelSize(R.dimen.photo_width_chat);
        _imgH = context.getResources().getDimensionPixelSize(R.dimen.photo_height_chat);
        
        // font size
        checkFontSize(context);
    }

    /**
     * Three recycle pools: label, sender and receiver.
     */
    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // CursorAdapter.getItem moves the cursor to the position and returns it, so the overload
        // below reads that row.
        Cursor cursor = (Cursor)getItem(position);
        return getItemViewType(cursor);
    }
    /**
     * Must use the same type set as bindView. For example, type 12 gives the label layout, type 0
     * with memberID 0 gives the sender layout, and type 0 with memberID 57 gives the receiver
     * layout. If the two lists differ, bindView would look for children the inflated layout lacks.
     */
    private int getItemViewType(Cursor cursor) {
        int nDataType = cursor.getInt(iDataTypeCol);
        if (nDataType == 8 ||
        	nDataType == 9 ||
        	nDataType == 11 ||
        	nDataType == 12 ||
        	nDataType == 13) {
        	return VIEW_TYPE_LABEL;
        } else {
        	long nMembID = cursor.getLong(iMembCol); 
        	if (nMembID <= 0) return VIEW_TYPE_SENDER;
        	else return VIEW_TYPE_RECVER;
        }
    }
    /**
     * Reads every column of the current row and branches three ways: label rows get text built
     * from the row type, sent rows and received rows get their bubble content replaced and their
     * status, time and unread count updated. The cursor must already sit on the row; its position
     * is kept as the long-click key.
     */
    @Override
    public void bindView(View v, Context context, Cursor cursor) {
    	
        // Only the sender and receiver layouts contain these containers, so either may be null.
        // Every use below is null-checked.
        LinearLayout sendlaout = (LinearLayout)v.findViewById(R.id.cv_sendLayout);
        LinearLayout recvlaout = (LinearLayout)v.findViewById(R.id.cv_recvLayout);
    	// Shared database adapter used for photo blobs, cached names, saved-file checks and
    	// transfer percentages.
    	MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
    	
        long id = cursor.getLong(iIDCol);
        long memId = cursor.getLong(iMembCol);
        String data = cursor.getString(iDataCol);
        int type = cursor.getInt(iDataTypeCol);
        int status = cursor.getInt(iStatusCol);
        int photoID = cursor.getInt(iPhotoTypeCol);
        long msgId = cursor.getLong(iMsgIdCol);
        int urcnt = cursor.getInt(iURCntCol);	// unread count
        long at = cursor.getLong(iCreateAtCol);
        String name = cursor.getString(iMembNameCol);
        long senderUopk = cursor.getLong(iSenderUopk);
        long timerSet = cursor.getLong(iTimerSet);
        long attFileNum = cursor.getLong(iAttFileNum);
        long secKeyVer = cursor.getLong(iSecKeyVer);
        
        // Creation time in milliseconds, shown in 12-hour form with an AM/PM marker; for example,
        // a message created at 14:05 is shown as "PM 2:05".
        Date dateAt = new Date(at);
        String time = DateTimeUtil.getFormatString("a h:mm", dateAt);
        
        // Same type set as getItemViewType, so this branch only runs on a view inflated from the
        // label layout.
        if (type == 8 || 
        	type == 9 ||
        	type == 11 ||
        	type == 12 ||
        	type == 13) { // System Message
            // Label layouts have neither container, so these calls only matter if a layout that
            // has them gets here.
            if (sendlaout != null) sendlaout.setVisibility(View.GONE);
            if (recvlaout != null) recvlaout.setVisibility(View.GONE);
            
            TextView tvLabel = (TextView) v.findViewById(R.id.cv_label);
            tvLabel.setVisibility(View.VISIBLE);
            // A recycled label may have been an exit row with a clickable invite link and a
            // ChatMessage tag. Both are cleared so plain labels don't react to clicks.
            tvLabel.setOnClickListener(null);
            tvLabel.setClickable(false);
            tvLabel.setTag(null);
            // Type 8 shows only the row's creation time, formatted as a date with a pattern taken
            // from string resources.
            if (type == 8) {
            	String strDateFormat = NeMoimActivity.getContext().getString(R.string.lb_common_timeview_ymde);
            	tvLabel.setText(DateTimeUtil.getFormatedDate(dateAt, strDateFormat));
            } else if (type == 12) {
            	// Four variants. The first two are used when the row names another user
            	// (senderUopk is nonzero and differs from our own) and include that sender's name;
            	// the other two are used otherwise. Within each pair, timerSet > 0 adds the
            	// formatted timer and 0 or less uses the "off" text.
            	String msgTimerSet = "";
        		if (senderUopk != 0 && senderUopk != conf.getUOPK()) {
        			if (timerSet > 0) 
        				msgTimerSet = String.format(context.getString(R.string.msg_timerset_recv), cursor.getString(iSenderName), ProtocolTools.getTimerStringDisplay(context, timerSet));
    				else
    					msgTimerSet = String.format(context.getString(R.string.msg_timerset_recv_off), cursor.getString(iSenderName));
        		} else {
        			if (timerSet > 0) 
        				msgTimerSet = String.format(context.getString(R.string.msg_timerset), ProtocolTools.getTimerStringDisplay(context, timerSet));
        			else 
        				msgTimerSet = context.getString(R.string.msg_timerset_off);
        		}
        		tvLabel.setText(msgTimerSet);
            } else if (type == 13)
            {
           	 	// data lists the added members as "uopk;hexName" tokens separated by "%". The
           	 	// inviter's name comes from the cached-name lookup for senderUopk.
           	 	String senderName = dba.getCachedName(senderUopk, null);
           	 	StringBuilder sbMemb = new StringBuilder();
           	 	
           	 	boolean inviteSelf = false;
		        String[] addedmem = data.split("%");
		        if (addedmem != null)
		        {
		       	 // Counts the tokens that are used. It also places the comma separator before
		       	 // every name except the first.
		       	 int actVal = 0;
		        	 long tuopk = 0;
		        	 String n;
			         for(String tok : addedmem) {
			        	 String[] uopkname = tok.split(";");
			        	 // Tokens that don't split into exactly two fields are skipped and not
			        	 // counted.
			        	 if (uopkname == null || uopkname.length != 2) continue;
			        	 tuopk = ToolTip.getLongValue(uopkname[0]);
			        	 if (senderUopk == tuopk) inviteSelf = true;
			        	 // A current room member's name wins. Otherwise the second field is read
			        	 // as hex bytes and turned into a String with the platform default
			        	 // charset.
			        	 BaseMember bm = _roomInfo.getMemberForUopk(tuopk);
			        	 if (bm != null) n = bm.getName();
			        	 else {
			        		 byte[] bs = ByteUtils.toBytesFromHexString(uopkname[1].trim());
			        		 n = new String(bs);
			        	 }
			        	 if(actVal ++ > 0) {
            	    	 	sbMemb.append(",");
            	     	}
            	    	sbMemb.append(n);
			         }
			         // A self-join needs both conditions: the sender appears in the list and
			         // exactly one token was used. For example, "101;…" sent by 101 reads as a
			         // self-join, while "101;…%202;…" from 101 gives actVal 2 and is shown as an
			         // invitation listing both names.
			         if (!inviteSelf || actVal != 1) inviteSelf = false;			        	 
		        }
		        String msg4EnterRoom = null;
		        if (inviteSelf)
		        {	// member add self
                	msg4EnterRoom = context.getString(R.string.msg_enterroom_self, senderName);
                	tvLabel.setText(msg4EnterRoom);
		        } else
		        {
                	// Secure rooms use a separate invitation string. Both strings take the
                	// inviter's name and the comma-joined list.
                	if (_roomInfo.isSecure == 1) {
                		msg4EnterRoom = context.getString(R.string.msg_enterroom4securechat, senderName, sbMemb.toString());
                	} else {
                		msg4EnterRoom = context.getString(R.string.msg_enterroom, senderName, sbMemb.toString());
                	}
                	tvLabel.setText(msg4EnterRoom);	
		        }
           }
           else if (type == 11 && memId > 0 && _roomInfo.getMember(memId) == null)
           {
	           	// Reached for type 11 only when the member id is positive and that member is no
	           	// longer in the room; other type-11 rows fall through to the plain data text. The
	           	// name comes from the cache first, then from the senderName column.
	           	String senderName = dba.getCachedName(senderUopk, null);
	            if(senderName == null) senderName = cursor.getString(iSenderName);
	            // The exit text is followed by an invite link. Clicking the label goes to
	            // _listener, which gets a ChatMessage for the row as its tag, with the name column
	            // stored through setOwnerPhone.
	            tvLabel.setText(Html.fromHtml(context.getString(R.string.lb_chatroom_exit, senderName)+"<br/>" +
                               "<a href='#'>"+context.getString(R.string.msg_common_chatroom_invite)+"</a>"));
	            tvLabel.setOnClickListener(_listener);
	            ChatMessage msg = new ChatMessage(id, memId, data, type, msgId, urcnt);
	            msg.setOwnerPhone(name);
	            tvLabel.setTag(msg);
           }
           else
           {
        	   // Covers type 9, type 11 while the member is still present, and any other label
        	   // text stored verbatim in data.
        	   tvLabel.setText(data);
           }
            
        } else {
            
            // The sender and receiver layouts may also contain a label view, which is hidden for
            // message rows.
            TextView tvLbael = (TextView) v.findViewById(R.id.cv_label);
            if (tvLbael != null) tvLbael.setVisibility(View.GONE);
            
            if (memId <= 0) { // send
                if (sendlaout != null) sendlaout.setVisibility(View.VISIBLE);
                if (recvlaout != null) recvlaout.setVisibility(View.GONE);

                // show send viewer -----------------------------------------------------
                
                // long click setting
                FrameLayout datalayoutS = (FrameLayout)v.findViewById(R.id.cv_dataLayoutS);
                LinearLayout layoutSFS = (LinearLayout)v.findViewById(R.id.cv_layoutSFileS);
                
                // The cursor position as a string is the key the long-click listener uses to find
                // this row.
                String lcParams = String.valueOf(cursor.getPosition());
                
                datalayoutS.setLongClickable(true);
                datalayoutS.setOnLongClickListener(_longClickListener);
                datalayoutS.setTag(R.id.LongClick_TagKey, lcParams);
                
                layoutSFS.setLongClickable(true);
                layoutSFS.setOnLongClickListener(_longClickListener);
                layoutSFS.setTag(R.id.LongClick_TagKey, lcParams);
                
                // Any type outside {0, 4, 5, 6, 7, 10, 20} is drawn as a thumbnail in the data
                // layout. The sibling file layout is hidden.
                if (type != 0 && type != 10 && type != 4 && type != 20 && type != 5 && type != 7 && type != 6) {
                	// image, video and other attachments
                	datalayoutS.setVisibility(View.VISIBLE);
                    layoutSFS.setVisibility(View.GONE);
                    if (_attachFileListener != null) {
                    	datalayoutS.setOnClickListener(_attachFileListener);
                    	// The false flag marks the attachment as one sent from this device; the
                    	// receiver path passes true.
                    	datalayoutS.setTag(new AttachFileInfo(msgId, type, false, data));
                    }
                	ImageView ivSendThumb = (ImageView)v.findViewById(R.id.cv_sendItemThumb);
                	
                	TextView tvImgText = (TextView)v.findViewById(R.id.cv_sendImgText);
                	ImageView ivSendTextIcon = (ImageView)v.findViewById(R.id.cv_sendImgTextIcon);
                	
                	// Resets caption views a recycled row may have shown, so only the thumbnail
                	// appears.
                	tvImgText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    tvImgText.setGravity(Gravity.CENTER);
                    tvImgText.setVisibility(View.GONE);
                    ivSendTextIcon.setVisibility(View.GONE);
                	
                	// Thumbnail blob looked up by the row's photoID; it is null when none is
                	// stored, and a placeholder is shown instead.
                	byte[] blob = dba.getPhoto(photoID, "9");
                	if (blob != null) {
                		// The decode is bounded by the thumbnail box, then the fitted size times
                		// _imgScaleRate sets the ImageView's layout size before the bitmap is
                		// assigned.
                		Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, _imgW, _imgH);
                		Point imgF = ImageUtils.calculateFitImage(bmp.getWidth(), bmp.getHeight(), _imgW, _imgH, null);
                		ivSendThumb.getLayoutParams().width = (int)(imgF.x * _imgScaleRate);
                		ivSendThumb.getLayoutParams().height = (int)(imgF.y * _imgScaleRate);
                		ivSendThumb.setImageBitmap(bmp);
                	} else {
                		// Without a stored thumbnail, type 2 gets the video placeholder and all
                		// other attachment types get the photo placeholder.
                		if (type == 2) {
                			ivSendThumb.setImageResource(R.drawable.video);
                		} else {
                			ivSendThumb.setImageResource(R.drawable.photo);
                		}
                		
                	}
                	
                    ivSendThumb.setVisibility(View.VISIBLE);
                }
                else if (type == 5 || type == 7) {
                	datalayoutS.setVisibility(View.GONE);
                    layoutSFS.setVisibility(View.VISIBLE);
                    // The file layout is reused across rows, so its old children are removed
                    // before any content is added; otherwise the previous message's views would
                    // pile up.
                    layoutSFS.removeAllViews();
                    layoutSFS.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT));
                    // This branch always sets the gray bubble. The later branches set it only when
                    // the background is missing, for example after an emoticon row cleared it.
                    layoutSFS.setBackgroundResource(R.drawable.chatgrayst);
                    ProtocolTools.makeVCardUI4Chat(context, false, type, msgId, data, layoutSFS, _attachFileListener, lcParams, _longClickListener);
                }
                else if (type == 6) {
                	datalayoutS.setVisibility(View.GONE);
                    layoutSFS.setVisibility(View.VISIBLE);
                    layoutSFS.removeAllViews();
                    layoutSFS.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT));
                    if (layoutSFS.getBackground() == null) layoutSFS.setBackgroundResource(R.drawable.chatgrayst);
                    // Builds one calendar card from data into the cleared file layout.
                    makeCalendarUI(context, layoutSFS, data, msgId, type, lcParams, _longClickListener);
                }
                else if (type == 10 || type == 4 || type == 20) {
                	datalayoutS.setVisibility(View.GONE);
                    layoutSFS.setVisibility(View.VISIBLE);
                    layoutSFS.removeAllViews();
                    layoutSFS.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT));
                    if (layoutSFS.getBackground() == null) layoutSFS.setBackgroundResource(R.drawable.chatgrayst);
                    
                    TextView tvSF = new TextView(context);
                    tvSF.setTextColor(Color.BLACK);
                    tvSF.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_label_middle));
                    if (type == 4)
                    	tvSF.setText(Html.fromHtml("<b> "+ context.getString(R.string.lb_common_file_send) + " : </b>"));
                    else
                    	tvSF.setText(Html.fromHtml("<b> "+ context.getString(R.string.lb_common_file_shared) + " : </b>"));
                    // Reads back the params just set (MATCH_PARENT × WRAP_CONTENT), so the header
                    // spans the bubble width.
                    int width = layoutSFS.getLayoutParams().width;
                    int height = layoutSFS.getLayoutParams().height;
                    LinearLayout.LayoutParams params = 
                    		new LinearLayout.LayoutParams(
									width, 
									height);
                    // Raw pixel margins, not scaled by density.
                    params.setMargins(10, 0, 0, 20);
                    layoutSFS.addView(tvSF, params);
                	
                    if (type == 4) // 파일
                    {
                    	// For type 4, data is a local file path. java.io.File.length returns 0
                    	// when the file is missing, so a deleted file shows a zero size.
                    	File aFile = new File(data);
                    	String fileName = aFile.getName();
                    	String fileSize = AndroidTools.getFileSizeDisplayed(aFile.length());
                    	
                    	View vv = mInflater.inflate(R.layout.file_item_row4chat, null, false);
                    	
                		ImageView iv = (ImageView) vv.findViewById(R.id.ivIcon);
                		iv.setImageResource(AndroidTools.getFileExtentionIcon(fileName, 0));
                		TextView tvFName = (TextView) vv.findViewById(R.id.tvName);
                		tvFName.setText(Html.fromHtml("<u>"+fileName+"</u>"));
                		tvFName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_label_middle));
                		TextView tvFSzie = (TextView) vv.findViewById(R.id.tvSize);
                		tvFSzie.setText(fileSize);
                		tvFSzie.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_label_micro));
                		// INVISIBLE keeps the status area's space, so sent file rows keep a
                		// constant height.
                		vv.findViewById(R.id.layoutStatus).setVisibility(View.INVISIBLE);
                		
                		if (_attachFileListener != null) {
                        	vv.setClickable(true);
                        	vv.setOnClickListener(_attachFileListener);
                        	vv.setTag(new AttachFileInfo(msgId, type, false, data));
                        	
                        	vv.setLongClickable(true);
                            vv.setOnLongClickListener(_longClickListener);
                            vv.setTag(R.id.LongClick_TagKey, lcParams);
                        }
                		int width1 = layoutSFS.getLayoutParams().width;
                        int height1 = layoutSFS.getLayoutParams().height;
                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width1, height1);
                        layoutSFS.addView(vv, params1);
                    }
                    else if (type == 20) { // cloud file
                    	// Everything from the first "[" is dropped only when it appears after
                    	// position 0. For example, "a%b[x]" becomes "a%b", while a string starting
                    	// with "[" or containing none is kept whole.
                    	int si = data.indexOf("[");
                    	String msg;
                    	if (si > 0) {
                    		msg = data.substring(0, si);
                    	} else {
                    		msg = data;
                    	}
                        
                        String[] line = msg.split("%");
                        
                        // Key material for this room and the row's key version. When none is
                        // found, null is passed as the key for every item.
                        ChatRoomSecKeysItem chatRoomSecKeysItem = ChatTools.getChatRoomSecretKeysItem(context, -1l, _roomInfo.getID(), secKeyVer);
                        
				        for(int i = 0; i < line.length; ++i) {
				        	// Sent cloud items are described with our own UOPK, UDPK, phone and
				        	// name. Entries for which getFileItem4Cloud returns null are skipped.
				        	FileItem fitem = ChatTools.getFileItem4Cloud(conf.getUOPK(), conf.getUDPK(), conf.getPhoneNum(), conf.getUserName(), 
				        			ToolTip.getLongValue(_roomInfo.getRoomNum()), msgId, line[i], _roomInfo.isSecure, chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKey() : null);
				        	
                            if (fitem != null) {
	                            
	                            View vv = mInflater.inflate(R.layout.file_item_row4chat, null, false);
                            	makeCloudFileUI(context, fitem, vv);
                            	
                            	vv.setClickable(true);
                            	vv.setTag(fitem);
                            	vv.setOnClickListener(_attachFileListener);
                            	vv.setLongClickable(true);
                            	vv.setOnLongClickListener(_longClickListener);
                            	vv.setTag(R.id.LongClick_TagKey, lcParams);
	                    		int width1 = layoutSFS.getLayoutParams().width;
		                        int height1 = layoutSFS.getLayoutParams().height;
		                        // Weight 1 lets each cloud row share the bubble's width.
		                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width1, height1, 1.0f);
		                        params1.setMargins(context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_left), 0, 
								context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_right),
								context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_row));
		                        layoutSFS.addView(vv, params1);
                            }
				        }
                    }
                    else { // shared file
                    	int si = data.indexOf("[");
                    	String msg;
                    	if (si > 0) {
                    		msg = data.substring(0, si);
                    	} else {
                    		msg = data;
                    	}
                    	
                    	String[] line = msg.split("%");
                    	
                    	for(int i = 0; i < line.length; ++i) {
                    		// Sent shared files are resolved with owner 0, our own UDPK, no
                    		// security flag and no key. ownerPhone is then set to our own phone.
                    		FileItem fitem = ChatTools.getFileItem(0L, conf.getUDPK(), line[i], 0, null, dba);
                    		if (fitem != null) {
                    			fitem.ownerPhone = conf.getPhoneNum();
                    			// isRecv false makes makeShareFileUI look for the saved file under
                    			// the item's own owner and skip the received-status coloring.
                    			makeShareFileUI(context, layoutSFS, fitem, _attachFileListener, lcParams, _longClickListener, false);
                    		}
                    	}
                    }
                }
                else { // send text message
                    datalayoutS.setVisibility(View.GONE);
                    layoutSFS.setVisibility(View.VISIBLE);
                    layoutSFS.removeAllViews();
                    layoutSFS.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT));
                	// Stays true unless a standalone emoticon image is shown, in which case no
                	// text view or bubble background is used.
                	boolean bSpannableSet = true;
                	// check emoticon
                	if (data == null) data = "";
                	// A standalone emoticon must start with character code 8 then "(", end with
                	// ")", and have no earlier ")". For example, "\b(smile)" matches, but
                	// "\b(a)b)" fails because the first ")" is at index 3, not 5.
                	if (data.length() > 1 && data.charAt(0) == 8 && data.charAt(1) == '(' && 
                			data.charAt(data.length()-1) == ')' && data.indexOf(')', 1)==data.length()-1) {
                		// emoticon "^H(EMO)"
                		EmoData emo = ctools.findEmoticon(data);
                		// Only emoticons whose kind is not 1 are drawn as a standalone image here.
                		if (emo != null) {
                			bSpannableSet = false;
                			if (emo.kind != 1) {
                				ImageView iv = new ImageView(context);
                				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                				Bitmap b = ctools.loadImageFromUrl(emo);
                				if (b != null) {
                					// The height keeps the bitmap's aspect ratio at width
                					// _oneEmoHeight, using integer division. With a width of 120
                					// and a 200×100 bitmap, sh = 120·100/200 = 60.
                					int sh = (_oneEmoHeight*b.getHeight())/b.getWidth();
                					iv.setImageBitmap(b);
                					layoutSFS.addView(iv, new LinearLayout.LayoutParams(_oneEmoHeight, sh));                					
                				} else {
                					// If the image fails to load, the message falls back to being
                					// rendered as text.
                					bSpannableSet = true;
                				}
                			}    			
                		}
                	}		
                    if (bSpannableSet) {   
            			// The background is restored only when missing, which happens after this
            			// layout showed a standalone emoticon and was cleared below.
            			if (layoutSFS.getBackground() == null) 
							layoutSFS.setBackgroundResource(R.drawable.chatgrayst);
                    	
            			TextView tvSendMsg = new TextView(context);
            			tvSendMsg.setLayoutParams(new LinearLayout.LayoutParams(
            					LinearLayout.LayoutParams.WRAP_CONTENT, 
            					LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
            			tvSendMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _roomInfo.getRoomSet().fontSize);
            			tvSendMsg.setTypeface(_roomInfo.getRoomSet().getFontFace(context));
                        tvSendMsg.setTextColor(Color.BLACK);
                        tvSendMsg.setGravity(Gravity.TOP);
                        tvSendMsg.setVisibility(View.VISIBLE);
                        tvSendMsg.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                        tvSendMsg.setLinksClickable(true);
                        // getEmoText turns emoticon codes into images sized by getEmoticonHeight.
                        // It also receives whether the row has attached files, the row position
                        // and the text click listener.
                        tvSendMsg.setText(ctools.getEmoText(data, getEmoticonHeight(), attFileNum != 0, 
                        		cursor.getPosition(), _txtMsgClickListener));
                        tvSendMsg.setLongClickable(true);
                        tvSendMsg.setOnLongClickListener(_longClickListener);
                        tvSendMsg.setTag(R.id.LongClick_TagKey, lcParams);
                        // Enables clicking on autolinked URLs, e-mail addresses and phone numbers.
                        // Long-clicking the text still goes to the shared long-click handler.
                        tvSendMsg.setMovementMethod(EnhancedMovementMethod.getInstance());
                        layoutSFS.addView(tvSendMsg, new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, 
                                LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
                    } else {
                		// A standalone emoticon is shown without a bubble.
                		layoutSFS.setBackgroundDrawable(null);
                    }
                }

                // show status
                FrameLayout sentok = (FrameLayout) v.findViewById(R.id.cv_sentok);
                // This view may have been recycled from another row whose progress bar was cached.
                // Any cache entry pointing at this bar is dropped first, so the old row id can't
                // drive a bar that now shows a different message.
                removeAttachFilePbar((ProgressBar) v.findViewById(R.id.cv_sendProgress));
                ImageButton sentfail = (ImageButton) v.findViewById(R.id.cv_sentfail);
                // Status 2 shows the retry button instead of the time and count area.
                if (status == 2) { // fail
                    sentfail.setVisibility(View.VISIBLE);
                    sentok.setVisibility(View.GONE);
                    if (_listener != null) 
                    {
                        sentfail.setOnClickListener(_listener);
                        // The retry handler gets a ChatMessage for the row with its key version.
                        // The photo id is attached only for type 1.
                        ChatMessage msg = new ChatMessage(id, memId, data, type, msgId, urcnt);
                        msg.secKeyVer = secKeyVer;
                        if (type == 1) msg.setPhotoID(photoID); 
                        sentfail.setTag(msg);
                    }
                }
                else { // sucess
                    sentfail.setVisibility(View.GONE);
                    sentok.setVisibility(View.VISIBLE);
                    
                    LinearLayout cv_sendSucess = (LinearLayout) v.findViewById(R.id.cv_sendSucess);
                    // status
                    TextView tvSendStatus = (TextView) v.findViewById(R.id.cv_sendStatus);
                    tvSendStatus.setText(time);
                    // read count
                    ProgressBar pbar = (ProgressBar)v.findViewById(R.id.cv_sendProgress);
                    // Cleared so a recycled bar does not show the previous row's progress.
                    pbar.setProgress(0);
                    // A nonzero status shows the unread count and removes any cached bar for this
                    // row. Status 0 hides the count area, shows the bar and caches it under the
                    // row id for getAttachFilePbar.
                    if (status != 0) {
                    	pbar.setVisibility(View.GONE);
                    	cv_sendSucess.setVisibility(View.VISIBLE);
                    	
                    	TextView tvSendURCnt = (TextView) v.findViewById(R.id.cv_sendReadCount);
                    	tvSendURCnt.setText(Integer.toString(urcnt));
	                    // INVISIBLE keeps the slot width when the count is zero or less; the
	                    // receiver side uses GONE instead.
	                    if (urcnt <= 0) {
	                    	tvSendURCnt.setVisibility(View.INVISIBLE);
		            	} else {
		            		tvSendURCnt.setVisibility(View.VISIBLE);
		            	}
	                    putAttachFilePbar(id, null);
                    } else {
                    	cv_sendSucess.setVisibility(View.GONE);
                    	pbar.setVisibility(View.VISIBLE);
                    	putAttachFilePbar(id, pbar);
                    }
                    
                }
            } else { // receive

                // Receiver layout: avatar, owner name, time and unread count around the same kinds
                // of content as the sender side, with blue bubbles.
                if (sendlaout != null) sendlaout.setVisibility(View.GONE);
                if (recvlaout != null) recvlaout.setVisibility(View.VISIBLE);

                // show thumbnail
                ImageView recvThumb = (ImageView) v.findViewById(R.id.cv_recvThumb);
                // Owner lookup falls back in order: room member, then the ChatDataManager cache,
                // then a BaseMember built from the senderPhone, senderName and senderUopk columns.
                // bmOwner is therefore set for all code below.
                BaseMember bmOwner = _roomInfo.getMember(memId);
            	if (bmOwner == null) {
            		// find in cache Db
                	bmOwner = ChatDataManager.getInstance(context).getCache(memId);
            	}
            	if (bmOwner == null) {
                	// build from the sender columns
            		String senderPhone = cursor.getString(iSenderPhone);
            		String senderNameText = cursor.getString(iSenderName);
            		bmOwner = new BaseMember(senderPhone, senderNameText);
            		bmOwner.setUOPK(senderUopk);
            	}
            	if(bmOwner != null && bmOwner.getPhoto() != null) 
            		recvThumb.setImageBitmap(bmOwner.getPhoto());
            	else  recvThumb.setImageResource(R.drawable.photo);
            	
            	// The avatar's tag is the member id, which the profile listener receives.
            	recvThumb.setTag(Long.valueOf(memId));
                if (_profileClickListener != null) recvThumb.setOnClickListener(_profileClickListener);
                // long click setting
                LinearLayout layoutContentsR = (LinearLayout)v.findViewById(R.id.cv_layoutContentR);
                FrameLayout datalayoutR = (FrameLayout)v.findViewById(R.id.cv_dataLayoutR);
                LinearLayout layoutSFR = (LinearLayout)v.findViewById(R.id.cv_layoutSFileR);
                
                String lcParams = String.valueOf(cursor.getPosition());
                datalayoutR.setLongClickable(true);
                datalayoutR.setOnLongClickListener(_longClickListener);
                datalayoutR.setTag(R.id.LongClick_TagKey, lcParams);
                
                layoutSFR.setLongClickable(true);
                layoutSFR.setOnLongClickListener(_longClickListener);
                layoutSFR.setTag(R.id.LongClick_TagKey, lcParams);
                
                if (type != 0 && type != 10 && type != 4 && type != 20 && type != 5 && type != 7 && type != 6) {
                	// image, video and other attachments
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Thumbnail rows wrap their content; the other branches reset this to
                    // MATCH_PARENT, so each branch must set it.
                    layoutContentsR.setLayoutParams(params);
                	datalayoutR.setVisibility(View.VISIBLE);
                    layoutSFR.setVisibility(View.GONE);
                	ImageView ivRecvThumb = (ImageView)v.findViewById(R.id.cv_recvItemThumb);
                    
                    // One AttachFileInfo, flagged as received, serves as the tag for both the data
                    // layout and the thumbnail.
                    AttachFileInfo atfInfo = new AttachFileInfo(msgId, type, true, data);
                    if (_attachFileListener != null) {
                        datalayoutR.setOnClickListener(_attachFileListener);
                        datalayoutR.setTag(atfInfo);
                    }
                    
                	TextView tvImgText = (TextView)v.findViewById(R.id.cv_recvImgText);
                	ImageView ivTextIcon = (ImageView)v.findViewById(R.id.cv_recvImgTextIcon);
                	
                	tvImgText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    tvImgText.setGravity(Gravity.CENTER);
                    tvImgText.setVisibility(View.GONE);
                    ivTextIcon.setVisibility(View.GONE);
                	
                	byte[] blob = dba.getPhoto(photoID, "9");
                	if (blob != null) {
                		// Received thumbnails are decoded at the blob's full size, then sized by
                		// the same fit and scale as sent ones.
                		Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                		Point imgF = ImageUtils.calculateFitImage(bmp.getWidth(), bmp.getHeight(), _imgW, _imgH, null);
                		ivRecvThumb.getLayoutParams().width = (int)(imgF.x * _imgScaleRate);
                		ivRecvThumb.getLayoutParams().height = (int)(imgF.y * _imgScaleRate);
                		ivRecvThumb.setImageBitmap(bmp);
                	} else {                		
                		// In secure rooms a non-video attachment without a stored thumbnail gets
                		// the lock placeholder; otherwise the placeholders match the sender side.
                		if (_roomInfo.isSecure == 1) {
                			if (type == 2) {
                				ivRecvThumb.setImageResource(R.drawable.video);
                			} else {
                				ivRecvThumb.setImageResource(R.drawable.photo_lock);
                			}
                			                                
                		} else {
                			if (type == 2) {
                				ivRecvThumb.setImageResource(R.drawable.video);
                			} else {
                				ivRecvThumb.setImageResource(R.drawable.photo);
                			}
                		}
                	}
                	
                	if (_attachFileListener != null) {
                    	ivRecvThumb.setOnClickListener(_attachFileListener);
                    	ivRecvThumb.setTag(atfInfo);
                	}
                	ivRecvThumb.setLongClickable(true);
                	ivRecvThumb.setOnLongClickListener(_longClickListener);
                	ivRecvThumb.setTag(R.id.LongClick_TagKey, lcParams);
                }
                else if (type == 5 || type == 7) {
                	LinearLayout.LayoutParams params = 
                			new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, 
									LinearLayout.LayoutParams.WRAP_CONTENT);
                	layoutContentsR.setLayoutParams(params);
                	datalayoutR.setVisibility(View.GONE);
                    layoutSFR.setVisibility(View.VISIBLE);
                    layoutSFR.removeAllViews();
                    layoutSFR.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT));
                    params.weight = 1.0f;
                    layoutSFR.setBackgroundResource(R.drawable.chatbluest);
                    
                    ProtocolTools.makeVCardUI4Chat(context, true, type, msgId, data, layoutSFR, _attachFileListener, lcParams, _longClickListener);
                }
                else if (type == 6) {
                	LinearLayout.LayoutParams params = 
                			new LinearLayout.LayoutParams(
                					LinearLayout.LayoutParams.MATCH_PARENT, 
                					LinearLayout.LayoutParams.WRAP_CONTENT);
                	layoutContentsR.setLayoutParams(params);
                	datalayoutR.setVisibility(View.GONE);
                    layoutSFR.setVisibility(View.VISIBLE);
                    layoutSFR.removeAllViews();
                    layoutSFR.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT));
                    if (layoutSFR.getBackground() == null){
                    	layoutSFR.setBackgroundResource(R.drawable.chatbluest);
                    }
                       
                    makeCalendarUI(context, layoutSFR, data, msgId, type, lcParams, _longClickListener);
                }
                else if (type == 10 || type == 4 || type == 20) {
                	LinearLayout.LayoutParams params = 
                			new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, 
									LinearLayout.LayoutParams.WRAP_CONTENT);
                	layoutContentsR.setLayoutParams(params);
                	datalayoutR.setVisibility(View.GONE);
                    layoutSFR.setVisibility(View.VISIBLE);
                    layoutSFR.removeAllViews();
                    layoutSFR.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT));
                    if (layoutSFR.getBackground() == null) {
                    	layoutSFR.setBackgroundResource(R.drawable.chatbluest);
                    }
                    
                    // Header params copy the bubble's MATCH_PARENT × WRAP_CONTENT with 10px left
                    // and 20px bottom margins.
                    int width = layoutSFR.getLayoutParams().width;
                    int height = layoutSFR.getLayoutParams().height;
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
                    params1.setMargins(10, 0, 0, 20);
                    
                    TextView tvSF = null;
            		// The header differs by type. Type 20 uses the inflated header with its link
            		// hidden; type 4 uses a bold label; type 10 uses a "download all" link whose
            		// click goes to _attachFileListener and whose tag is set to the pending-file
            		// table after the loop below.
            		if (type == 20) {
            			View vv = mInflater.inflate(R.layout.file_item_header4chat, null, false);
            			TextView tvSFLink = (TextView) vv.findViewById(R.id.tvSFLink);
            			tvSFLink.setVisibility(View.INVISIBLE);
            			layoutSFR.addView(vv, params1);
            			tvSF = tvSFLink;
            		} else if (type == 4){
            			tvSF = new TextView(context);
            			tvSF.setTextColor(Color.BLACK);
            			tvSF.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_label_middle));
                		tvSF.setText(Html.fromHtml("<b>"+ context.getString(R.string.lb_common_file_send) + ":</b> "));
                		layoutSFR.addView(tvSF, params1);
            		} else {
            			View vv = mInflater.inflate(R.layout.file_item_header4chat, null, false);
            			TextView tvSFLink = (TextView) vv.findViewById(R.id.tvSFLink);
            			tvSFLink.setText(Html.fromHtml("<a href=\"#\">"+ context.getString(R.string.lb_common_all_download) +"</a>"));
            			tvSFLink.setOnClickListener(_attachFileListener);
            			tvSFLink.setSelected(true);
            			
            			layoutSFR.addView(vv, params1);
            			tvSF = tvSFLink;
            		}
            		
            		if (type == 4) // 파일
					{
						// Name and size come from an AttachFileInfo built from this row's data. The
						// data layout's tag may belong to another message, so it is cleared first.
						datalayoutR.setTag(null);
						// The AttachFileInfo built from the row's data supplies the file name and
						// size for display.
						AttachFileInfo ati = new AttachFileInfo(msgId, type, true, data);

						View vv = mInflater.inflate(R.layout.file_item_row4chat, null, false);

						ImageView iv = (ImageView) vv.findViewById(R.id.ivIcon);
						iv.setImageResource(AndroidTools.getFileExtentionIcon(
								ati.fileName, 0));
						TextView tvFName = (TextView) vv
								.findViewById(R.id.tvName);
						tvFName.setText(ati.fileName);
						tvFName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								context.getResources().getDimensionPixelSize(
										R.dimen.font_size_label_middle));
						TextView tvFSzie = (TextView) vv
								.findViewById(R.id.tvSize);
						// A size of zero or less is shown as a bracketed "none info" string
						// instead of a number.
						if (ati.fileSize > 0) {
							tvFSzie.setText(AndroidTools.getFileSizeDisplayed(ati.fileSize));
						} else { // size unknown
							tvFSzie.setText("["
									+ context.getString(R.string.lb_common_none_info) + "]");
						}
						tvFSzie.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
										.getResources()
										.getDimensionPixelSize(
												R.dimen.font_size_label_micro));
						// Received file rows hide the status area completely, unlike sent ones.
						vv.findViewById(R.id.layoutStatus).setVisibility(
								View.GONE);

						if (_attachFileListener != null) {
							vv.setClickable(true);
							vv.setOnClickListener(_attachFileListener);
							vv.setTag(new AttachFileInfo(msgId, type, true, data));
						}
						// Long-click is installed even when no attachment click listener exists.
						vv.setLongClickable(true);
						vv.setOnLongClickListener(_longClickListener);
						vv.setTag(R.id.LongClick_TagKey, lcParams);

						int width1 = layoutSFR.getLayoutParams().width;
						int height1 = layoutSFR.getLayoutParams().height;
						LinearLayout.LayoutParams paramsAdd = new LinearLayout.LayoutParams(width1, height1);
						layoutSFR.addView(vv, paramsAdd);
					}
            		else if (type == 20) 
					{ // clouds
                    	// The received cloud data is split on "%" as it is, with no "[" trimming.
                    	String[] line = data.split("%");
                    	
                    	ChatRoomSecKeysItem chatRoomSecKeysItem = ChatTools.getChatRoomSecretKeysItem(context, -1l, _roomInfo.getID(), secKeyVer);
                    	
				        for(int i = 0; i < line.length; ++i) {
				        	// Received cloud items are described with the owner's UOPK, phone and
				        	// name, and −1 in place of a UDPK.
				        	FileItem fitem = ChatTools.getFileItem4Cloud(bmOwner.getUOPK(), -1l, 
				        			bmOwner.getPhoneNum(), bmOwner.getName(), 
				        			ToolTip.getLongValue(_roomInfo.getRoomNum()), msgId, 
				        			line[i], _roomInfo.isSecure, chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKey() : null);
				        	
				        	if (fitem == null) continue;
				        	View vv = mInflater.inflate(R.layout.file_item_row4chat, null, false);
				        	makeCloudFileUI(context, fitem, vv);
                        	vv.setClickable(true);
                        	vv.setTag(fitem);
                        	vv.setOnClickListener(_attachFileListener);
                        	vv.setLongClickable(true);
                        	vv.setOnLongClickListener(_longClickListener);
                        	vv.setTag(R.id.LongClick_TagKey, lcParams);
                        	
                        	int width1 = layoutSFR.getLayoutParams().width;
	                        int height1 = layoutSFR.getLayoutParams().height;
	                        // Weight 0.1 with the shared chat margins for each cloud row.
	                        params = 
	                        		new LinearLayout.LayoutParams(
	        								width1, 
	        								height1, 0.1f);
	                        params.setMargins(context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_left), 0, 
							context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_right),
							context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_row));
	                        layoutSFR.addView(vv, params);
				        }
                    }
					else { // shared files
                    	String[] line = data.split("%");
                    	// Received files with shstatus below 7, keyed by file id. Repeated ids
                    	// keep the last item. The table becomes the download-all link's tag.
                    	Hashtable<Long, FileItem>	dnfitems = new Hashtable<Long, FileItem>();
                    	
                    	ChatRoomSecKeysItem chatRoomSecKeysItem = ChatTools.getChatRoomSecretKeysItem(context, -1l, _roomInfo.getID(), secKeyVer);
                    	
				        for(int i = 0; i < line.length; ++i) {
				        	// Received shared files are resolved with the owner's UOPK, the room's
				        	// security flag and this row's key, if one is found.
				        	FileItem fitem = ChatTools.getFileItem(bmOwner.getUOPK(), -1, line[i], _roomInfo.isSecure, chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKey() : null, dba);
				        	
				        	System.out.println(">>>line:"+line[i]+" fitem:"+fitem);
                            if (fitem != null) {
	                            	if (bmOwner.getPhoneNum() != null) fitem.ownerPhone = bmOwner.getPhoneNum();
	                            	if (fitem.shstatus < 7) {	// add downloads
	                            		dnfitems.put(fitem.fileid, fitem);
	                            	}
	                            	// Every received file id below status 7 is also remembered
	                            	// adapter-wide for isContainFileItem.
	                            	if (fitem.shstatus < 7 && !_fileItems.contains(fitem.fileid)) {
	                            		_fileItems.add(fitem.fileid);
	                            	}
	                            	// isRecv true enables the saved-file lookup under our own
	                            	// UOPK, status coloring and status suffixes.
	                            	makeShareFileUI(context, layoutSFR, fitem, _attachFileListener, lcParams, _longClickListener, true);
                            }
				        }
				        // tvSF is the download-all link created above for type 10.
				        tvSF.setTag(dnfitems);
                    }
                }
                else { // text message
                    // Received text uses WRAP_CONTENT for both the content layout and the bubble.
                    LinearLayout.LayoutParams params = 
                			new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, 
									LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutContentsR.setLayoutParams(params);
                	datalayoutR.setVisibility(View.GONE);
                    layoutSFR.setVisibility(View.VISIBLE);
                    layoutSFR.removeAllViews();
                    params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutSFR.setLayoutParams(params);
                	// Unlike the sender path, null data skips the emoticon check and is shown as
                	// empty text.
                	boolean bSpannableSet = true;
                	// check emoticon
                    if (data == null)
                    	data = "";
                	else if (data.length() > 1 && data.charAt(0) == 8 && data.charAt(1) == '(' && 
        			data.charAt(data.length()-1) == ')' && data.indexOf(')', 1)==data.length()-1) {
                		// emoticon "^H(EMO)"
                		EmoData emo = ctools.findEmoticon(data);
                		// Same standalone-emoticon handling as the sender path, drawn into the
                		// receiver bubble.
                		if (emo != null) {
                			bSpannableSet = false;
                			if (emo.kind != 1) {
                				ImageView iv = new ImageView(context);
                				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                				Bitmap b = ctools.loadImageFromUrl(emo);
                				if (b != null) {
                					int sh = (_oneEmoHeight*b.getHeight())/b.getWidth();
                					iv.setImageBitmap(b);
                					layoutSFR.addView(iv, new LinearLayout.LayoutParams(_oneEmoHeight, sh));                					
                				} else {
                					bSpannableSet = true;
                				}
                			}    			
                		}
                    }
                    if (bSpannableSet) {
                    	// The blue bubble is restored only when missing, for example after an
                    	// emoticon row cleared it.
                    	if (layoutSFR.getBackground() == null) 
							layoutSFR.setBackgroundResource(R.drawable.chatbluest);
                        
                        TextView tvSendMsg = new TextView(context);
                        
                        tvSendMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _roomInfo.getRoomSet().fontSize);
                        tvSendMsg.setTypeface(_roomInfo.getRoomSet().getFontFace(context));
                        tvSendMsg.setTextColor(Color.BLACK);
                        tvSendMsg.setVisibility(View.VISIBLE);
                        tvSendMsg.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                        tvSendMsg.setLinksClickable(true);
                        tvSendMsg.setText(ctools.getEmoText(data, getEmoticonHeight(), attFileNum != 0, 
                        		cursor.getPosition(), _txtMsgClickListener));
                        tvSendMsg.setLongClickable(true);
                        tvSendMsg.setOnLongClickListener(_longClickListener);
                        tvSendMsg.setTag(R.id.LongClick_TagKey, lcParams);
                        tvSendMsg.setMovementMethod(EnhancedMovementMethod.getInstance());
                        
                        // The text uses the bubble's height setting, WRAP_CONTENT as set above.
                        int height = layoutSFR.getLayoutParams().height;
                        LinearLayout.LayoutParams param2 = 
                        		new LinearLayout.LayoutParams(
                        				LinearLayout.LayoutParams.WRAP_CONTENT, height);
                        layoutSFR.addView(tvSendMsg, param2);
                    } else {
                    	// Resource id 0 removes the background for a standalone emoticon.
                    	layoutSFR.setBackgroundResource(0);
                    }
                }
                // user name	
                TextView tvRecvOwner = (TextView) v.findViewById(R.id.cv_recvOwner);
                // The name column is shown, not the resolved member's name.
                if(bmOwner != null)
                	tvRecvOwner.setText(name);

                // status
                TextView tvRecvStatus = (TextView) v.findViewById(R.id.cv_recvStatus);
                // Same AM/PM time string as the sender side.
                tvRecvStatus.setText(time);
                // read count
                TextView tvRecvURCnt = (TextView) v.findViewById(R.id.cv_recvReadCount);
                tvRecvURCnt.setText(Integer.toString(urcnt));
                // GONE removes the count entirely when it is zero or less.
                if (urcnt <= 0) {
                	tvRecvURCnt.setVisibility(View.GONE);
            	} else {
            		tvRecvURCnt.setVisibility(View.VISIBLE);
            	}
            }
        }
    }

    /**
     * Inflates the layout for the row's view type without attaching it to the parent, then binds
     * the row. getItemViewType only returns the three handled values.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = null;
        // layout differs by message kind
        int type = getItemViewType(cursor);
        switch (type) 
        {
        case VIEW_TYPE_LABEL: v = mInflater.inflate(R.layout.chatview_item_label, parent, false); break;
        case VIEW_TYPE_SENDER: v = mInflater.inflate(R.layout.chatview_item_sender, parent, false); break;
        case VIEW_TYPE_RECVER: v = mInflater.inflate(R.layout.chatview_item_recver, parent, false); break;
        default: break;
        }
 
        bindView(v, context, cursor);
        return v;
    }

    /**
     * Delegates to CursorAdapter, which runs a FilterQueryProvider if one is set and otherwise
     * returns the current cursor.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        return super.runQueryOnBackgroundThread(constraint);
    }
    
    /**
     * Appends one shared-file row to layoutParent. It uses a preview layout when a complete local
     * image or video copy exists, and otherwise a plain row with an optional transfer progress
     * bar. Tag and click go to the FileItem.
     */
    private void makeShareFileUI(Context context, LinearLayout layoutParent, FileItem fitem, View.OnClickListener l, 
    	String lcParams, View.OnLongClickListener lcL, boolean isRecv)
    {
    	// Without both storage permissions savedFile stays null, so no preview is attempted.
    	boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int fileIcon = AndroidTools.getFileExtentionIcon(fitem.fileName, 0);
        File savedFile = null;
        if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
        	// Received files are looked up under our own UOPK. If that finds no existing regular
        	// file, the candidate becomes the shared-files directory plus the file name.
        	if(isRecv) { // from room.
        		long myUOPK = NMConfiguration.getInstance(context).getUOPK();
        		savedFile = BoardTools.checkValidSavedFile(fitem, myUOPK, MoimDBAdapter.getInstance(context));
        		if (savedFile == null || !savedFile.exists() || !savedFile.isFile()) {
        			savedFile = new File(conf.getNearFileSFDirPath(), fitem.fileName);
        		}
        	} else { // from local. sending...
        		// Sent files are looked up under the item's owner, with no fallback path.
        		savedFile = BoardTools.checkValidSavedFile(fitem, fitem.ownerUopk, MoimDBAdapter.getInstance(context));
        	}
        }

        boolean bShowPreview = false;
        View parentView = null;
        // A preview needs the file to exist with a length exactly equal to fitem.fileSize and an
        // image or video icon. For example, a 5,000-byte item with only 3,000 bytes saved gets the
        // plain row.
        if(savedFile != null && savedFile.exists() && savedFile.length() == fitem.fileSize &&
				(fileIcon == R.drawable.ftype_img || fileIcon == R.drawable.ftype_avi))
        {
        	bShowPreview = true;
        	parentView = mInflater.inflate(R.layout.file_item_row4chatpv, null, false);
        }
        else
        {
        	parentView  = mInflater.inflate(R.layout.file_item_row4chat, null, false);
        }

        parentView.setClickable(true);
        parentView.setTag(fitem);
        parentView.setOnClickListener(l);
        if (lcParams != null && lcL != null) {
        	parentView.setLongClickable(true);
        	// The handler installed is always the adapter's _longClickListener; lcL only decides
        	// whether one is installed.
        	parentView.setOnLongClickListener(_longClickListener);
        	parentView.setTag(R.id.LongClick_TagKey, lcParams);
        }
        // Weight 1 with the shared left, right and row margins, sized from the parent's params.
        LinearLayout.LayoutParams params = 
        		new LinearLayout.LayoutParams(
    					layoutParent.getLayoutParams().width, 
    					layoutParent.getLayoutParams().height, 1.0f);
        params.setMargins(context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_left), 0, 
    	context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_right),
    	context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_row));
        layoutParent.addView(parentView, params);
		
		
		ImageView iv = (ImageView) parentView.findViewById(R.id.ivIcon);
		iv.setImageResource(fileIcon);
		TextView tvFName = (TextView) parentView.findViewById(R.id.tvName);
		// Received rows are gray at shstatus 7 and blue otherwise. Sent rows keep the layout's
		// color.
		if(isRecv) {
			if(fitem.shstatus == 7) 
				tvFName.setTextColor(0xFF808080);
			else tvFName.setTextColor(0xFF1C5EC1);
		}
		tvFName.setText(fitem.fileName);
		tvFName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_label_middle));
		
		TextView tvFSzie = (TextView) parentView.findViewById(R.id.tvSize);
		// Received items at shstatus −1 or 7 append a bracketed status text to the size.
		if(isRecv && (fitem.shstatus == -1 || fitem.shstatus == 7)) {
			tvFSzie.setText(AndroidTools.getFileSizeDisplayed(fitem.fileSize) + " [" + AndroidTools.getSHStatusStr(fitem.shstatus) + "]");
		} else {
			tvFSzie.setText(AndroidTools.getFileSizeDisplayed(fitem.fileSize));
		}
		tvFSzie.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_label_micro));
		
		if(bShowPreview)
		{
			ViewGroup layoutPreview = (ViewGroup) parentView.findViewById(R.id.layoutPreview);
			ImageView ivPreview = (ImageView) layoutPreview.findViewById(R.id.ivPreview);
			ImageView ivVideoPlay = (ImageView) layoutPreview.findViewById(R.id.ivVideoPlay);
			ProgressBar bar = (ProgressBar) layoutPreview.findViewById(R.id.pbLoading);

			layoutPreview.setVisibility(View.VISIBLE);
			ivPreview.setVisibility(View.VISIBLE);
			
			// Both kinds load the saved file through Glide, center-cropped with a placeholder and
			// fade. Videos also show a play icon, and clicking the preview sends the saved File to
			// the click listener.
			if(fileIcon == R.drawable.ftype_img) {
				ivVideoPlay.setVisibility(View.GONE);
				Glide.with(context)
						.load(savedFile.getAbsolutePath())
						.centerCrop()
						.placeholder(R.drawable.no_media)
						.animate(R.anim.fade_in)
						.into(ivPreview);
			} else { // avi
				ivVideoPlay.setVisibility(View.VISIBLE);
				Glide.with(context)
						.load(savedFile.getAbsolutePath())
						.centerCrop()
						.placeholder(R.drawable.no_media)
						.animate(R.anim.fade_in)
						.into(ivPreview);

				ivPreview.setOnClickListener(l);
            	ivPreview.setTag(savedFile);
			}
		}
		else if(fitem.shstatus > -9 && fitem.shstatus < 6)
		{
			// Shown for shstatus from −8 to 5. If a PunchClient instance exists, it gets the bar
			// along with the stored transfer percent; otherwise the stored percent is drawn
			// directly.
			parentView.findViewById(R.id.layoutStatus).setVisibility(View.VISIBLE);
			ProgressBar pbStatus = (ProgressBar) parentView.findViewById(R.id.pbStatus);
			if(PunchClient.getInstance(null) != null) {
				PunchClient.getInstance(null).setSHStatus(pbStatus, fitem.ownerUdpk, fitem.fileid, fitem.shstatus, MoimDBAdapter.getInstance(context).getSHTransferPercent(fitem.ownerUdpk, fitem.fileid));
			} else {
				int transper = MoimDBAdapter.getInstance(context).getSHTransferPercent(fitem.ownerUdpk, fitem.fileid);
	            // A percent of zero or less hides the bar but keeps its space.
	            if (transper > 0) {
	                pbStatus.setProgress(transper);
	                pbStatus.setVisibility(View.VISIBLE);
	            } else {
	                pbStatus.setVisibility(View.INVISIBLE);
	            }
			}
        } else {
        	// For previews and for states outside the range above, the status area is hidden but
        	// keeps its space.
        	parentView.findViewById(R.id.layoutStatus).setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Fills an already inflated file row for a cloud item: type icon, blue name, size, and a
     * hidden status area. The caller sets the tag and listeners.
     */
    private void makeCloudFileUI(Context context, FileItem fitem, View parentView) {
		ImageView iv = (ImageView) parentView.findViewById(R.id.ivIcon);
		iv.setImageResource(BoardTools.getCloudIcon(fitem.cType));
		TextView tvFName = (TextView) parentView.findViewById(R.id.tvName);
		tvFName.setTextColor(0xFF1C5EC1);
		tvFName.setText(fitem.fileName);
		tvFName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_label_middle));
		TextView tvFSzie = (TextView) parentView.findViewById(R.id.tvSize);
		tvFSzie.setText(AndroidTools.getFileSizeDisplayed(fitem.fileSize));
		tvFSzie.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_label_micro));
		parentView.findViewById(R.id.layoutStatus).setVisibility(View.INVISIBLE);
    }
    
    
    /**
     * Builds a calendar card from data parsed by ProtocolTools.parseCalendar and appends it to
     * layoutParent. The card's click tag is an AttachFileInfo flagged false.
     */
    private void makeCalendarUI(Context context,  ViewGroup layoutParent, String data, 
			long msgId, int type, String lcParams, View.OnLongClickListener lcL)
    {
		// Width follows the parent's params (MATCH_PARENT as both callers set them), height wraps,
		// and only side margins are used.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									layoutParent.getLayoutParams().width, 
									LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_left), 0, 
							context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_right), 0);
		
		View vv = mInflater.inflate(R.layout.vcal_item_row4chat, null, false);
		vv.setOnClickListener(_attachFileListener);
		vv.setTag(new AttachFileInfo(msgId, type, false, data));
		if (lcParams != null && lcL != null) {
    		vv.setLongClickable(true);
        	vv.setOnLongClickListener(_longClickListener);
        	vv.setTag(R.id.LongClick_TagKey, lcParams);
    	}
		
		TextView tvTitle = (TextView) vv.findViewById(R.id.tvCalTitle); 
		TextView tvInfo = (TextView) vv.findViewById(R.id.tvCalInfo);
		Map<String, String> vmap = ProtocolTools.parseCalendar(data);		
		// all day flag
		String allday = vmap.get("J");
		boolean bAllday = false;
		if (allday != null && allday.equals("1")) bAllday = true;
		
		String title = vmap.get("T");
		if (title == null)
			title = NeMoimActivity.getContext().getString(R.string.lb_common_schedule);
		tvTitle.setText(title);
		
		// The info text is built as newline-separated parts: memo, place, then the date. A memo
		// "x" and place "y" give "memo:x\nplace:y\n<date>".
		StringBuilder sbText = new StringBuilder();
		String memo = vmap.get("M");
		if (memo != null) {
			sbText.append(context.getString(R.string.lb_common_memo)+":" + memo);
		}
		String loc  = vmap.get("L");
		if (loc != null) {
			if (sbText.length() > 0) sbText.append("\n");
			sbText.append(context.getString(R.string.lb_common_place)+":" + loc);
		}
		// start
		String val  = vmap.get("S");
		Calendar cDate;
		// All-day starts are parsed in the local zone, other starts as GMT. A missing "S" key
		// falls back to the current time.
		if (val != null) {
			if(bAllday)
				cDate = DateTimeUtil.toCalendar(val, "yyyyMMddHHmmss");
			else
				cDate = DateTimeUtil.toCalendarGMTZero(val, "yyyyMMddHHmmss");
		} else {
			cDate = DateTimeUtil.getNow();
		}
		
		// A separator is added only when memo or place text precedes the date.
		if (sbText.length() > 0) sbText.append("\n");
		
		if(bAllday)
			sbText.append(DateTimeUtil.getFormatedDate(cDate.getTime(), context.getString(R.string.lb_common_timeview_ymd_allday)));
		else
			sbText.append(DateTimeUtil.getFormatedDate(cDate.getTime(), context.getString(R.string.lb_common_timeview_ymdhm)));
		tvInfo.setText(sbText.toString());
		
		layoutParent.addView(vv, params);
    }
    
    /**
     * Reports whether bindView has seen this id among received shared files below status 7.
     */
    public boolean isContainFileItem(long fileid) {
    	return _fileItems.contains(Long.valueOf(fileid));
    }
    /**
     * Returns null when no bar is cached for the row id or when its soft reference has been
     * cleared.
     */
    public ProgressBar getAttachFilePbar(long msgno) {
    	SoftReference<ProgressBar> sr = _cacheAFPBar.get(Long.valueOf(msgno));
    	if (sr != null) return sr.get();
    	return null;
    }
    /**
     * A null bar removes the row's entry, so finished rows stop exposing a bar.
     */
    public void putAttachFilePbar(long msgno, ProgressBar pbar) {
    	if (pbar == null) {
    		_cacheAFPBar.remove(Long.valueOf(msgno));
    	} else {
    		_cacheAFPBar.put(Long.valueOf(msgno), new SoftReference<ProgressBar>(pbar));
    	}
    }
    /**
     * Scans every entry and removes those whose referent is this exact bar, since a recycled bar
     * may still be cached under another row's id.
     */
    private void removeAttachFilePbar(ProgressBar pbar) {
    	Iterator<Map.Entry<Long, SoftReference<ProgressBar>>> it = _cacheAFPBar.entrySet().iterator();
    	while (it.hasNext()) {
    		if (it.next().getValue().get() == pbar) it.remove();
    	}
    }
}
