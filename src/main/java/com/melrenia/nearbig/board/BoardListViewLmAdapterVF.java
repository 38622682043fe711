/*
 * Binds a list of BoardItem records to list rows and picks one of four renderers from each item's
 * searchType: label rows with a "more info" link, group summary rows, chat message bubbles, and
 * full board posts. The post renderer works out the owner's shown name and thumbnail, which may be
 * replaced by a shared group or an alternate label. It then fills in the time or timer text,
 * action buttons chosen by post type and ownership, memo text with clickable hashtags, attachments
 * split into a thumbnail grid and other views, and the reply, sympathy and share footers. The
 * constructor and onConfigurationChanged derive widths from the screen, and those widths size the
 * grid and the file rows. The listeners given at construction are attached to child views, each
 * with a tag object that tells the listener which item, group or attachment was touched.
 */
package com.melrenia.nearbig.board;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.melrenia.app.CheckImageView;
import com.melrenia.app.EnhancedMovementMethod;
import com.melrenia.nearbig.ImageDownloaderSetter;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.SearchBoardActivity;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.data.BIAttachFile;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.ChatRoomSecKeysItem;
import com.melrenia.nearbig.data.EmoData;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.data.ChatMessage;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.glide.BoardAttachFileInfoModelLoader;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.manager.JiinDataManager;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.schedule.MoimScheduleUtil;
import com.melrenia.punch.PunchClient;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.StringUtil;
import com.melrenia.util.ToolTip;
import com.twitter.Extractor;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;
import com.melrenia.nearbig.NearbigDef;

/**
 * Besides adapting BoardItem rows, it serves as an ImageDownloaderSetter through setImage, which
 * scales a downloaded bitmap to fit three quarters of the current view width.
 */
public class BoardListViewLmAdapterVF extends ArrayAdapter<BoardItem> implements ImageDownloaderSetter {
	/**
	 * The label, group and chat row layouts are fixed here. mResource is the post row layout
	 * passed to the constructor, which also hands it to the ArrayAdapter superclass.
	 */
	private int mResourceMoreItem = R.layout.item_row_label;
	private int mResourceMoimItem = R.layout.item_row_group;
	private int mResourceChatItem = R.layout.board_item_chat;
	private int mResource;
	
	private LayoutInflater mInflater;
	/**
	 * mListener is the general click handler. It is attached to thumbnails, names, times,
	 * attachments, label links, group rows and chat bubbles, so it has to tell cases apart by the
	 * class of the clicked view's tag: BoardItem, MoimInfo, BIAttachFile, ChatMessage or a link
	 * object.
	 */
	private OnClickListener mListener;
	private OnClickListener mListenerReply;
	private OnClickListener mListenerSympathy;
	private OnClickListener mListenerShare;
	/**
	 * The long-click handler is attached to each post's memo text and, in reply mode, to the whole
	 * row. It finds the item through the LongClick_TagKey tag that getViewSDK11 sets on every
	 * bind.
	 */
	private OnLongClickListener _longClickListener = null;
	private OnClickListener mBookmarkListener;
	private OnClickListener mQuickMenuListener;
	/**
	 * Click handler for the owner name. The constructor falls back to mListener when none is
	 * supplied, so this is never null unless both were null.
	 */
	private OnClickListener mQSListener;

	/**
	 * Pixel size of the board_reply_left_margin dimension. In reply mode it is subtracted from
	 * both screen dimensions to get _viewWidth and _viewHeight.
	 */
	private int _replyLeftMargin;
	private BoardDataManager manager;
	
	/**
	 * The list mode decides backgrounds, how long text is shortened, footer content and the width
	 * margins. setExecMode changes it, but the derived widths are recomputed only when
	 * onConfigurationChanged runs.
	 */
	private int _execMode = NearbigDef.EXEC_BOARDLIST_RECENT;
	/**
	 * _viewWidth and _viewHeight are the screen size less mode-dependent margins and size file
	 * rows and pager images. _thumbLayoutWidth is the shorter screen side less 35dp and is the
	 * base for the attachment thumbnail grid.
	 */
	private int _viewWidth = 0;
	private int _viewHeight = 0;
	private int _thumbLayoutWidth = 0;
    NMConfiguration _conf = null;
    /**
     * The post whose replies are being listed. Reply rows read its hiddenProfile, and in reply
     * mode they read its ownerUopk without a null check, so set it before such rows are drawn.
     */
    private BoardItem parentItem = null;
    /**
     * UOPK of the group owner. Zero means unset. When it equals the current user's UOPK, top-level
     * posts show the quick menu.
     */
    private long _groupOwnerUopk = 0L;

	public BoardListViewLmAdapterVF(Context context, int listType, int layoutResource, ArrayList<BoardItem> objects, 
			OnClickListener listener,
			OnClickListener replylistener,
			OnClickListener sympathylistener,
			OnClickListener qmListener,
			OnClickListener bookmarkListener, 
			OnClickListener sharelistener,
			OnLongClickListener longListener,
			OnClickListener qsListener) {
		// The superclass keeps a reference to the given list; setList later clears and refills the
		// adapter's contents.
		super(context, layoutResource, objects);
		_execMode = listType;
		mResource = layoutResource;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListener = listener;
		mListenerReply = replylistener;
		mListenerSympathy = sympathylistener;
		mListenerShare = sharelistener;
		// getDimension returns pixels as a float, and the cast drops the fraction, so a 30.6px
		// margin becomes 30.
		_replyLeftMargin = (int) context.getResources().getDimension(R.dimen.board_reply_left_margin);
		manager = BoardDataManager.getInstance(context);
		
        // Widths are first computed here through onConfigurationChanged. _execMode and
        // _replyLeftMargin are already assigned above, and the computation depends on both, so
        // these lines must stay after them.
        Resources r = Resources.getSystem();
        Configuration config = r.getConfiguration();
        onConfigurationChanged(config);

        _conf = NMConfiguration.getInstance(context);
        _longClickListener = longListener;
        mQuickMenuListener = qmListener;
        mBookmarkListener = bookmarkListener;
        // A null quick-search listener is replaced by the general listener, so the owner name
        // stays clickable.
        mQSListener = qsListener==null ? listener : qsListener;
        
        // The reply background color and the paddings are resolved once here. The 8dp and 5dp
        // values become pixels for the current density, so at density 2 they are 16px and 10px.
        colorBGBoard = context.getResources().getColor(R.color.boarditem_bg_lgblue);
        colorBGBoardReply = context.getResources().getColor(R.color.boarditem_reply_bg);
		paddingH4BoardItem = (int) AndroidTools.dipToPixels(context, 8);
		paddingH4EtcLayout = (int) AndroidTools.dipToPixels(context, 5);
        _groupOwnerUopk = 0L;
        // A single hashtag extractor is shared by every bind of post text. It is created here
        // because getViewSDK11 uses it without checking for null.
        hashTagExtr = new Extractor();
        
		// Example for a 1080x1920 px screen at density 3 outside reply mode: _viewWidth = 1080 -
		// 45 = 1035, _viewHeight = 1920 - 150 = 1770, _thumbLayoutWidth = min(1080, 1920) - 105 =
		// 975. In reply mode with a 60px margin the widths become 1020 and 1860.
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		if(_execMode==NearbigDef.EXEC_BOARDLIST_REPLY) {
			_viewWidth = metrics.widthPixels - _replyLeftMargin;
			_viewHeight = metrics.heightPixels - _replyLeftMargin;
		}
		else {
			_viewWidth = metrics.widthPixels - (int) AndroidTools.dipToPixels(getContext(), 15);
			_viewHeight = metrics.heightPixels - (int) AndroidTools.dipToPixels(getContext(), 50);
		}
		_thumbLayoutWidth = (Math.min(metrics.widthPixels, metrics.heightPixels) - (int) AndroidTools.dipToPixels(getContext(), 35));
	}
	
	/**
	 * Sets the parent post for reply lists. getViewSDK11 reads it when deciding hidden profiles
	 * and share-target text for reply rows.
	 */
	public void setParentItem(BoardItem parent) {
		parentItem = parent;
	}

    /**
     * Records the group owner's UOPK. It only takes effect on rows bound after the call, because
     * getViewSDK11 compares it with the current user at bind time.
     */
    public void setGroupOwner(long uopk) {
        _groupOwnerUopk = uopk;
    }  

	/**
	 * The ListView keeps one recycled-view pool per type. Because getItemViewType returns
	 * searchType directly, every item's searchType must lie between 0 and 5, or the list's pool
	 * indexing fails.
	 */
	@Override
	public int getViewTypeCount() {
		return 6;
	}

	/**
	 * Returning searchType means a recycled convertView always comes from a row of the same
	 * searchType. That lets each renderer cast the view's tag to its own holder class. Types 1, 3
	 * and 5 use the same layout but still get separate pools.
	 */
	@Override
	public int getItemViewType(int position) {
		BoardItem bitem = getItem(position);
		return bitem.searchType;
	}

	/**
	 * Changes the mode used by later binds. The widths derived from the mode stay as they were
	 * until onConfigurationChanged is called again.
	 */
	public void setExecMode(int mode) {
		_execMode = mode;
	}


	/**
	 * The configuration argument is not read. The method takes the context's current display
	 * metrics and repeats the constructor's width formulas, so call it after rotation for the row
	 * and grid widths to follow the new screen size.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		if(_execMode==NearbigDef.EXEC_BOARDLIST_REPLY) {
			_viewWidth = metrics.widthPixels - _replyLeftMargin;
			_viewHeight = metrics.heightPixels - _replyLeftMargin;
		}
		else {
			_viewWidth = metrics.widthPixels - (int) AndroidTools.dipToPixels(getContext(), 15);
			_viewHeight = metrics.heightPixels - (int) AndroidTools.dipToPixels(getContext(), 50);
		}
		// Using the shorter side keeps the grid size the same in portrait and landscape. For
		// example, 1080x1920 at density 3 gives 1080 - 105 = 975 in both orientations.
		_thumbLayoutWidth = (Math.min(metrics.widthPixels, metrics.heightPixels) - (int) AndroidTools.dipToPixels(getContext(), 35));
	}
	
	/**
	 * Replaces the adapter contents. clear and add each notify the list by default, so on older
	 * platforms a refill with n items triggers n + 1 notifications, while addAll does it in one
	 * call. An empty list leaves the adapter empty.
	 */
	public void setList(ArrayList<BoardItem> list) {
		clear();
		if(android.os.Build.VERSION.SDK_INT >= 11) {
			addAll11(list);
		}
		else {
			for(int i=0; i<list.size(); i++) {
				add(list.get(i));
			}
		}
	}

	/**
	 * Kept as its own TargetApi method so that ArrayAdapter.addAll, added in API 11, is only
	 * referenced behind the version check in setList.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void addAll11(ArrayList<BoardItem> list) {
		addAll(list);
	}

	/**
	 * Colors and paddings filled in by the constructor. colorBGBoardReply colors rows with a
	 * negative bno and replies in reply or sympathy mode, and paddingH4BoardItem pads top-level
	 * posts.
	 */
	int colorBGBoard;
	int colorBGBoardReply;
	int paddingH4BoardItem;
	int paddingH4EtcLayout;
	/**
	 * Dispatch by searchType: 1, 3 and 5 go to the label renderer, 2 to the group renderer, 4 to
	 * the chat renderer, and any other value is drawn as a post. Posts use the full renderer on
	 * API 11 and later and the name-only renderer below that.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BoardItem item = getItem(position);
		return (item.searchType==1) ? getViewMoreItem(position, convertView, parent)
				: (item.searchType==2) ? getViewMoimInfo(position, convertView, parent)
					: (item.searchType==3) ? getViewMoreItem(position, convertView, parent)
							: (item.searchType==4) ? getViewChatMessage(position, convertView, parent)
					: (item.searchType==5) ? getViewMoreItem(position, convertView, parent)
						: (android.os.Build.VERSION.SDK_INT >= 11) ? getViewSDK11(position, convertView, parent) 
								: getViewSDK8(position, convertView, parent);
	}
	
	/**
	 * Minimal post row for API levels below 11. It inflates board_item_rowlm without a parent and
	 * fills only the owner name, which is tagged with the item and clicks through to mListener.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private View getViewSDK8(int position, View convertView, ViewGroup parent) {
		BoardItem bitem = getItem(position);
		if(bitem != null) {
			if(convertView==null) {
				convertView = mInflater.inflate(R.layout.board_item_rowlm, null);
			}
			
            convertView.setFocusable(true);
            convertView.setClickable(true);

			TextView tvOwner = (TextView)convertView.findViewById(R.id.tvOwner);
			MoimDBAdapter dba = MoimDBAdapter.getInstance(getContext());
			// With a null default, getCachedName returns null for an owner not in the name cache.
			// The row then falls back to the name stored in the item and asks JiinDataManager to
			// check that owner, with true as the second argument.
			String moimName =  dba.getCachedName(bitem.ownerUopk, null);
			if(moimName==null) {
	            moimName = bitem.ownerName;
	            JiinDataManager.getInstance(getContext()).checkJIIN(bitem.ownerUopk, true);
			}
			tvOwner.setText(moimName);
            tvOwner.setOnClickListener(mListener);
            tvOwner.setTag(bitem);
		}
		return convertView;
	}
	
	/**
	 * Background drawable for attachment sub-views, shared across binds. It is set only for
	 * top-level posts and for replies in reply or sympathy mode, so any other row reuses the value
	 * left by the previous bind.
	 */
	int drawableBoardAtt;
	/**
	 * Full post renderer. It reuses or builds a ViewHolder, then takes one of two paths: rows with
	 * a negative bno are drawn as notices, and all others are drawn as posts or replies. For posts
	 * it fills in, in order, the owner thumbnail and name, lock icon, time, click targets, action
	 * buttons, memo text, attachments and footer. Every visibility is set explicitly because
	 * convertView may carry any earlier row's state.
	 */
	private View getViewSDK11(int position, View convertView, ViewGroup parent)  {
		ViewHolder holder;
		MoimDBAdapter dba = MoimDBAdapter.getInstance(getContext());
		BoardItem bitem = getItem(position);
		if(bitem != null) {
			// Set to 1 for the viewer's own hidden post or to the friendRelation value for others'
			// hidden posts. It is copied into every file item built for this row; -1 means the
			// profile is not hidden.
			int alternateProfileCode = -1;
			// First use of this view: the child views are looked up once and stored in a holder
			// set as the view's tag. The memo's auto-link mask, movement method and long-click
			// handler are set only here, because they never change per item.
			if(convertView==null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(mResource, parent, false);
				holder.llHeader = (LinearLayout) convertView.findViewById(R.id.llHeader);
				holder.recvThumb = (CheckImageView) convertView.findViewById(R.id.ivOwnerThumb);
				holder.tvOwner = (TextView)convertView.findViewById(R.id.tvOwner);
				holder.tvTime = (TextView)convertView.findViewById(R.id.tvTime);
				holder.ivBookmark = (ImageView)convertView.findViewById(R.id.ivBookmark);
				holder.ivQuickMenu = (ImageView)convertView.findViewById(R.id.ivQuickMenu);
				holder.btnHF = (Button)convertView.findViewById(R.id.btnHF);
				holder.tvLocName = (TextView)convertView.findViewById(R.id.tvLocName);
				holder.tvMemo = (TextView)convertView.findViewById(R.id.tvMemo);
				holder.tvMemo.setOnLongClickListener(_longClickListener);
				// The auto-link mask turns e-mail addresses, web URLs and phone numbers into links
				// whenever the text is set. EnhancedMovementMethod is the class that handles
				// touches on those links.
				holder.tvMemo.setAutoLinkMask(Linkify.EMAIL_ADDRESSES|Linkify.WEB_URLS|Linkify.PHONE_NUMBERS);
				holder.tvMemo.setLinksClickable(true);
				holder.tvMemo.setMovementMethod(EnhancedMovementMethod.getInstance());
                holder.tvMemo.setSelectAllOnFocus(true);
				holder.llAttachesOther = (LinearLayout) convertView.findViewById(R.id.llAttachesOther);
				holder.llAttachesImage = (LinearLayout) convertView.findViewById(R.id.llAttachesImage);
				holder.vfAttaches = (ViewFlow) convertView.findViewById(R.id.viewflow);
				holder.vflowIndic = (CircleFlowIndicator) convertView.findViewById(R.id.viewflowindic);
				holder.llAttachesImageGrid = (LinearLayout) convertView.findViewById(R.id.llAttachesImageGrid);
				holder.glAttachesImage = (GridLayout) convertView.findViewById(R.id.glAttachesImage);
				holder.tvReply = (TextView)convertView.findViewById(R.id.tvReply);
				holder.tvSympathy = (TextView)convertView.findViewById(R.id.tvSympathy);
				holder.tvTargets = (TextView)convertView.findViewById(R.id.tvTargets);
				holder.tvMargin = (TextView)convertView.findViewById(R.id.tvMargin);
				holder.layoutExt = (LinearLayout) convertView.findViewById(R.id.layoutExt);
				holder.layoutReply = (LinearLayout) convertView.findViewById(R.id.llReply);
				holder.layoutSympathy = (LinearLayout) convertView.findViewById(R.id.llSympathy);
				holder.layoutShare = (LinearLayout) convertView.findViewById(R.id.llShare);
				holder.layoutBody = (LinearLayout) convertView.findViewById(R.id.layoutBody);
				holder.tvDivider = (TextView) convertView.findViewById(R.id.tvDivider);
                
		        // Resets the sections that a notice row hides, so a newly built holder starts
		        // fully visible like a recycled one does below.
		        holder.llHeader.setVisibility(View.VISIBLE);
                holder.layoutBody.setVisibility(View.VISIBLE);
                holder.layoutExt.setVisibility(View.VISIBLE);
				
				if(_execMode == NearbigDef.EXEC_BOARDLIST_REPLY) {
					convertView.setOnLongClickListener(_longClickListener);
				}
				
				LinearLayout llboard = (LinearLayout)convertView.findViewById(R.id.llHeader);
				convertView.setTag(holder);
                // The row is created neither focusable nor clickable. Post rows turn both on
                // later, so a row reused from a notice gets the post state again.
                convertView.setFocusable(false);
                convertView.setClickable(false);
			} else {
				// Undoes a recycled row's per-item changes: type 1000 hides the whole view, and
				// types 990 and 980 enlarge the memo text, so visibility and the middle font size
				// are restored before binding.
				convertView.setVisibility(View.VISIBLE);
				holder = (ViewHolder) convertView.getTag();
				holder.llHeader.setVisibility(View.VISIBLE);
                holder.layoutBody.setVisibility(View.VISIBLE);
                holder.layoutExt.setVisibility(View.VISIBLE);
                if(holder.tvMemo != null) {
                	holder.tvMemo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.font_size_label_middle));
                }
			}
			// Stores the item under LongClick_TagKey rather than the main tag, because the main
			// tag of the row holds the ViewHolder.
			holder.tvMemo.setTag(R.id.LongClick_TagKey, bitem);
			// The memo background is reset every bind because the reply branch and the type 980
			// branch recolor it.
			holder.tvMemo.setBackgroundColor(getContext().getResources().getColor(R.color.boarditem_memo_bg));
			if(_execMode == NearbigDef.EXEC_BOARDLIST_REPLY) {
				convertView.setTag(R.id.LongClick_TagKey, bitem);
			}
            // A negative bno marks a notice row. Header, targets, attachments and footer are
            // hidden. Types 990 and 980 show the centered memo in the basic font size, 980 also
            // recolors the row and memo, other types show nothing, and type 1000 makes the row
            // INVISIBLE so it still takes up its space.
            if(bitem.bno<0) {
            	convertView.setBackgroundColor(colorBGBoardReply);
            	holder.recvThumb.setVisibility(View.INVISIBLE);
        		holder.llHeader.setVisibility(View.GONE);
    			holder.tvTargets.setVisibility(View.GONE);
    			holder.llAttachesOther.setVisibility(View.GONE);
    			holder.llAttachesImage.setVisibility(View.GONE);
    			holder.llAttachesImageGrid.setVisibility(View.GONE);
                if(holder.layoutExt != null) {
                	holder.layoutExt.setVisibility(View.GONE);
                }
            	if(bitem.bType==990) {
        			holder.tvMemo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.font_size_label_basic));
        			holder.tvMemo.setVisibility(View.VISIBLE);
        			// setQSFriendsText receives the TextView and the qsExists flag and returns the
        			// text to display. The same helper wraps normal post text further down.
        			holder.tvMemo.setText(BoardTools.setQSFriendsText(getContext(), holder.tvMemo, bitem.contents, bitem.qsExists));
        			holder.tvMemo.setGravity(Gravity.CENTER);
            	}
            	else if(bitem.bType==980) {
        			holder.tvMemo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.font_size_label_basic));
        			holder.tvMemo.setVisibility(View.VISIBLE);
        			holder.tvMemo.setText(BoardTools.setQSFriendsText(getContext(), holder.tvMemo, bitem.contents, bitem.qsExists));
        			holder.tvMemo.setGravity(Gravity.CENTER);
				    convertView.setBackgroundColor(getContext().getResources().getColor(R.color.subtab_underlayout_background));
        			holder.tvMemo.setBackgroundColor(getContext().getResources().getColor(R.color.subtab_underlayout_background));
            	}
            	else {
        			holder.tvMemo.setVisibility(View.GONE);
            	}
            	if(bitem.bType==1000) {
                	convertView.setVisibility(View.INVISIBLE);
            	}
            }
            else {
            	// Post or reply. The thumbnail, header and top-left memo gravity are restored here
            	// because a notice row may have changed them.
            	holder.recvThumb.setVisibility(View.VISIBLE);
				holder.tvMemo.setGravity(Gravity.TOP | Gravity.START);
				holder.llHeader.setVisibility(View.VISIBLE);
            	if(_execMode == NearbigDef.EXEC_BOARDLIST_SEARCHKEYGPS) {
            		convertView.setBackgroundColor(getContext().getResources().getColor(R.color.boarditem_bg));
            	}
				boolean bHiddenParent = false;
				// Top-level posts (parentbno zero or less) get transparent backgrounds and no
				// divider. Replies in reply or sympathy mode get the reply color on every section,
				// a visible divider and a 2px bottom padding. In other modes this code leaves
				// replies' backgrounds as they are.
				if(bitem.parentbno <= 0) {
					drawableBoardAtt = R.drawable.box_border_shadow_corners;
					holder.tvDivider.setVisibility(View.GONE);
					if(_execMode != NearbigDef.EXEC_BOARDLIST_SEARCHKEYGPS) {
						convertView.setBackgroundColor(Color.TRANSPARENT);
					}
					holder.llHeader.setBackgroundColor(Color.TRANSPARENT);
					holder.layoutBody.setBackgroundColor(Color.TRANSPARENT);
					holder.llAttachesOther.setBackgroundColor(Color.TRANSPARENT);
					holder.llAttachesImage.setBackgroundColor(Color.TRANSPARENT);
					holder.llAttachesImageGrid.setBackgroundColor(Color.TRANSPARENT);
					holder.tvMargin.setBackgroundColor(Color.TRANSPARENT);
				}
				else {
					if(_execMode == NearbigDef.EXEC_BOARDLIST_REPLY 
						|| _execMode == NearbigDef.EXEC_BOARDLIST_SYMPATHY) {
						convertView.setPadding(0, 0, 0, 2);
						drawableBoardAtt = R.drawable.box_border_shadow_corners;
						int colorpos = colorBGBoardReply;
						convertView.setBackgroundColor(colorpos);
						holder.llHeader.setBackgroundColor(colorpos);
						holder.layoutBody.setBackgroundColor(colorpos);
						holder.tvMemo.setBackgroundColor(colorpos);
						holder.llAttachesOther.setBackgroundColor(colorpos);
						holder.llAttachesImage.setBackgroundColor(colorpos);
						holder.llAttachesImageGrid.setBackgroundColor(colorpos);
						holder.tvMargin.setBackgroundColor(colorpos);
						holder.tvDivider.setVisibility(View.VISIBLE);
					}
				}
				// Tokens of contents split on ';'. Types 4, 6 and 8 split it while choosing their
				// button, and the memo step reuses the result instead of splitting again.
				String[] _groupTok = null;
				if(bitem.parentbno <= 0) {
					// Top-level rows get side and bottom padding, plus top padding only at
					// position 0. With a 16px unit the bottom is 16 * 3 / 2 = 24px. Replies keep
					// the padding set above.
					if(position == 0) {
						convertView.setPadding(paddingH4BoardItem, paddingH4BoardItem, paddingH4BoardItem, paddingH4BoardItem * 3 / 2);
					}
					else {
						convertView.setPadding(paddingH4BoardItem, 0, paddingH4BoardItem, paddingH4BoardItem * 3 / 2);
					}
				}
				// Visibility used for the targets line when there are no wifi tags to show. It is
				// VISIBLE, so that line keeps its space.
				int _targetVisible = View.VISIBLE;
				convertView.setFocusable(true);
				convertView.setClickable(true);
				// Default click binding for the thumbnail. It is reassigned below once the owner
				// display is decided.
				holder.recvThumb.setOnClickListener(mListener);
				holder.recvThumb.setTag(bitem);
				String moimName;
				String ownerName;
				// A reply counts as hidden when its own hiddenProfile is 1 or the parent post's
				// is. The later check also tests the item's own flag, so for top-level posts only
				// their own flag matters.
				if(bitem.parentbno > 0) {
					if(bitem.hiddenProfile == 1) {
						bHiddenParent = true;
					}
					else if(parentItem != null && parentItem.hiddenProfile == 1) {
						bHiddenParent = true;
					}
				}
				Bitmap bmpOwner = null;
				int ownerMType = 0;
				// When the owner's phone equals the current user's but the UOPK differs, the phone
				// number is shown and no member lookup runs. bmpOwner then stays null and
				// ownerMType stays 0.
				if(bitem.ownerPhone.equals(_conf.getPhoneNum()) && bitem.ownerUopk != _conf.getUOPK()) {
					ownerName = _conf.getPhoneNum();
				}
				else {
					// Otherwise the member record gives the photo and member type, and the name
					// comes from the cache. A cache miss leaves ownerName null until the fallback
					// further down.
					BaseMember bm = manager.getOwnerInfo(bitem.ownerUopk);
					bmpOwner = bm.getPhoto();
					ownerMType = bm.getType();
					ownerName = MoimDBAdapter.getInstance(getContext()).getCachedName(bitem.ownerUopk, null);
				}
				
				// A top-level post by someone else with member type 0 whose targetPks contains
				// "1;" is shown as coming from the shared group instead of the person. The group
				// comes from the "TPP_1" entry of the parsed targets. A missing group or any
				// exception goes back to the normal owner display.
				boolean isOwnerTargetListChange = false;
				if(bitem.parentbno < 1) {
					if(ownerMType == 0 && bitem.ownerUopk != _conf.getUOPK()) {
						if(bitem.targetPks != null && bitem.targetPks.indexOf("1;")>=0) {
							isOwnerTargetListChange = true;
						}
					}
				}
				
				MoimInfo shareTargetMoimInfo = null;
				if(isOwnerTargetListChange) {
					HashMap<String, String> hashTarget = BoardTools.parseTargetPks(bitem.targetPks);
					String tempStrGpk = hashTarget.get("TPP_1");
					try {
						shareTargetMoimInfo = MoimDataManager.getInstance(getContext()).getMoimInfo(tempStrGpk);
						if(shareTargetMoimInfo == null) {
							isOwnerTargetListChange = false;
						}
					} catch (Exception e) {
						isOwnerTargetListChange = false;
					}
				}
				
				
				// Three ways to choose the thumbnail. A shared group uses its stored photo,
				// decoded to at most 100x100, or the group icon. A hidden profile loads afThumb
				// through Glide with a placeholder and uses an alternate name. Otherwise the
				// owner's cached photo or the default photo is shown.
				boolean isProfileHidden = false;
				if(isOwnerTargetListChange) {
					if(shareTargetMoimInfo.getPhotoid() > 0) {
						byte[] blob = MoimDBAdapter.getInstance(getContext()).getPhoto(shareTargetMoimInfo.getPhotoid(), "9");
						if(blob != null) {
							Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
							holder.recvThumb.setImageBitmap(bmp);
						}
						else {
							holder.recvThumb.setImageResource(R.drawable.icon_moim2);
						}
					}
					else {
						holder.recvThumb.setImageResource(R.drawable.icon_moim2);
					}
				} 
				else if(bitem.hiddenProfile==1 || bHiddenParent) {
					isProfileHidden = true;
					// On a hidden own post the "my" alternate name and code 1 are used. For
					// others, friendRelation 1, 5 and 55 pick the my, friend and friend-of-friend
					// labels and any other value picks the anonymous label; the relation value
					// itself becomes the alternate profile code.
					if(bitem.ownerUopk==_conf.getUOPK()) {
						ownerName = getContext().getString(R.string.lb_alternate_profile_name_my);
						alternateProfileCode = 1;
					}
					else {
						switch(bitem.friendRelation) {
						case 1:
							ownerName = getContext().getString(R.string.lb_alternate_profile_name_my);
							break;
						case 5:
							ownerName = getContext().getString(R.string.lb_alternate_profile_name_friend);
							break;
						case 55:
							ownerName = getContext().getString(R.string.lb_alternate_profile_name_friend_of_friend);
							break;
						default:
							ownerName = getContext().getString(R.string.lb_alternate_profile_name_anonymous);
							break;
						}
						alternateProfileCode = bitem.friendRelation;
					}

					// Glide loads the thumbnail asynchronously into recvThumb, showing the photo
					// drawable until the bitmap arrives and then fading it in. The subclass only
					// passes the result on to BitmapImageViewTarget.
					Glide.with(getContext())
						.load(bitem.afThumb)
						.asBitmap()
						.placeholder(R.drawable.photo)
						.animate(R.anim.fade_in)
						.into(new BitmapImageViewTarget(holder.recvThumb) {
							@Override
							public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
								super.onResourceReady(bitmap, anim);
							}
						});
				}
				else {
					if(bmpOwner != null) {
					   	holder.recvThumb.setImageBitmap(bmpOwner);
					}
					else {
					   	holder.recvThumb.setImageResource(R.drawable.photo);
					}
					// A name not found in the cache falls back to the name stored in the item, and
					// checkJIIN is asked about the owner. Only this branch fills in a missing
					// name.
					if(ownerName==null) {
	                    moimName =  bitem.ownerName;
	                    JiinDataManager.getInstance(getContext()).checkJIIN(bitem.ownerUopk, true);
						ownerName = moimName;
					}
				}
				// The resolved name is written back into the item. Later code, such as group link
				// text and target display for the owner, and listeners that read the item from a
				// tag, then see the shown name, including an alternate label for hidden profiles.
				bitem.ownerName = ownerName;
				if(isOwnerTargetListChange) {
					holder.tvOwner.setText(shareTargetMoimInfo.getTitle());
				}
				else {
					holder.tvOwner.setText(ownerName);
				}
				// For secret posts the lock bitmap is scaled to the owner text's font height. With
				// a 48x48 bitmap and a 36px font height, the factor 0.75 gives 36x36. Explicit
				// bounds are needed because setCompoundDrawables draws using the drawable's
				// bounds, not its intrinsic size.
				if("Y".equals(bitem.isSecret)) {
				    // The cast requires the lock resource to decode as a BitmapDrawable.
				    Bitmap bitmapLock = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.lock)).getBitmap();
					int pointPixelHeight = AndroidTools.getFontHeightPX((int) holder.tvOwner.getTextSize(), getContext().getResources(), true);
					int imgW = bitmapLock.getWidth();
					int imgH = bitmapLock.getHeight();
					float ff = 1.0f * pointPixelHeight / imgH;
					float newff = ff;
					
					// The compound assignment converts the float product back to int, so 48 * 0.75
					// = 36.0 becomes 36 and any fraction is dropped.
					imgW *= newff;
					imgH *= newff;
					Drawable drawableLock = new BitmapDrawable(Bitmap.createScaledBitmap(bitmapLock, imgW, imgH, true));
					drawableLock.setBounds(0, 0, imgW, imgH);
					holder.tvOwner.setCompoundDrawables(drawableLock, null, null, null);
				}
				else {
					// Clears the lock so a recycled row from a secret post does not keep it.
					holder.tvOwner.setCompoundDrawables(null, null, null, null);
				}
				
				Date dtAt = new Date(bitem.writeTime);
				
				String dtWrite = DateTimeUtil.getFormatStr4List(getContext(), dtAt);

				// A timer applies when timerSet is at least 1 and there is no location name.
				// Expiry is modifyTime plus timerSet seconds, so 3600 means one hour after the
				// last change. The 1000L keeps the multiplication in long arithmetic, and both the
				// write and expiry times are formatted into one label.
				if(bitem.timerSet >= 1 && (bitem.locName==null || bitem.locName.trim().length()<=0)) {
					Date dtAt2 = new Date(bitem.modifyTime + (1000L * bitem.timerSet) );
					String dtLimit = DateTimeUtil.getFormatStr4ListTimerSet(getContext(), dtAt2);
					holder.tvTime.setText(getContext().getString(R.string.lb_board_timeformat_exp, dtWrite, dtLimit));
				}
				else {
					holder.tvTime.setText(DateTimeUtil.getFormatStr4List(getContext(), dtAt));
				}

				
				// Click targets follow the owner display. A shared group tags the thumbnail, name
				// and time with its MoimInfo. A visible owner of member type 0 tags them with the
				// item. Any other case clears listeners and tags, so a recycled row cannot act on
				// a previous item.
				if(isOwnerTargetListChange && !isProfileHidden) {
	                holder.recvThumb.setOnClickListener(mListener);
	                holder.recvThumb.setTag(shareTargetMoimInfo);
	                holder.tvOwner.setOnClickListener(mQSListener);
	                holder.tvOwner.setTag(shareTargetMoimInfo);
	                holder.tvTime.setOnClickListener(mListener);
	                holder.tvTime.setTag(shareTargetMoimInfo);
				}
				else if(ownerMType == 0 && !isProfileHidden) {
	                holder.recvThumb.setOnClickListener(mListener);
	                holder.recvThumb.setTag(bitem);
	                holder.tvOwner.setOnClickListener(mQSListener);
	                holder.tvOwner.setTag(bitem);
	                holder.tvTime.setOnClickListener(mListener);
	                holder.tvTime.setTag(bitem);
				}
				else {
					holder.recvThumb.setOnClickListener(null);
					holder.recvThumb.setTag(null);
	                holder.tvOwner.setOnClickListener(null);
	                holder.tvOwner.setTag(null);
	                holder.tvTime.setOnClickListener(null);
	                holder.tvTime.setTag(null);
				}
				
				// A reply of type 999 keeps only its header. The buttons, memo, footer, targets
				// and every attachment container are hidden.
				if(bitem.parentbno > 0 && bitem.bType==999) {
					holder.ivBookmark.setVisibility(View.GONE);
					holder.ivQuickMenu.setVisibility(View.GONE);
					holder.btnHF.setVisibility(View.GONE);
					holder.tvMemo.setVisibility(View.GONE);
                    if(holder.layoutExt != null) {
                    	holder.layoutExt.setVisibility(View.GONE);
                    }
					if(bitem.bType == 999) {
						holder.tvTargets.setVisibility(View.GONE);
					}
					holder.llAttachesImage.setVisibility(View.GONE);
					holder.llAttachesOther.setVisibility(View.GONE);
					holder.llAttachesImageGrid.setVisibility(View.GONE);
				}
				else {
					// The viewer counts as group owner only when a positive owner UOPK was set
					// through setGroupOwner and it equals the current user's UOPK.
					boolean isGroupOwner = false;
					if(_groupOwnerUopk > 0 && _groupOwnerUopk == _conf.getUOPK()) {
						isGroupOwner = true;
					}
					// Replies never show the bookmark or the accept/invite button. Only the
					// viewer's own replies get the quick menu, with icon_set24 as background,
					// wired to mQuickMenuListener.
					if(bitem.parentbno > 0) {
						holder.ivBookmark.setVisibility(View.GONE);
						holder.btnHF.setVisibility(View.GONE);
						if(bitem.ownerUopk == _conf.getUOPK()) {
							holder.ivQuickMenu.setBackgroundResource(R.drawable.icon_set24);
							holder.ivQuickMenu.setVisibility(View.VISIBLE);
							holder.ivQuickMenu.setOnClickListener(mQuickMenuListener);
							holder.ivQuickMenu.setTag(bitem);
						}
						else {
							holder.ivQuickMenu.setVisibility(View.GONE);
						}
					}					
					else {
						if(bitem.ownerUopk == _conf.getUOPK()) { //내글
							holder.btnHF.setVisibility(View.GONE);
							holder.ivBookmark.setVisibility(View.GONE);
						}
						else {
							// Buttons for others' top-level posts depend on bType. Types 3, 4, 6
							// and 8 show the group owner's quick menu and may show an accept or
							// invite button. Type 7 uses the quick menu with mBookmarkListener,
							// types 90 and above show nothing, and every other type gets the
							// bookmark toggle.
							if(bitem.bType==3) {
								holder.ivBookmark.setVisibility(View.GONE);
								holder.ivQuickMenu.setVisibility(isGroupOwner ? View.VISIBLE : View.GONE);
								holder.btnHF.setVisibility(View.GONE);
							}
							else if(bitem.bType==4) {
								holder.ivBookmark.setVisibility(View.GONE);
								holder.ivQuickMenu.setVisibility(isGroupOwner ? View.VISIBLE : View.GONE);
								// The first token of the contents is the group key whose local
								// status is checked. When the status is not STATUS_ACCEPTED, an
								// Accept button tagged with the item is shown and handled by
								// mBookmarkListener.
								_groupTok = StringUtil.splitKeepingEmpty(bitem.contents, ";");
								int mstatus = MoimDataManager.getInstance(getContext()).getMoimStatus(_groupTok[0]);
								if(mstatus != MoimDBAdapter.MoimColumns.STATUS_ACCEPTED) {
									holder.btnHF.setVisibility(View.VISIBLE);
									holder.btnHF.setText(R.string.lb_common_accept);
									holder.btnHF.setTag(bitem);
									holder.btnHF.setOnClickListener(mBookmarkListener);
									holder.btnHF.setTextColor(Color.WHITE);
									holder.btnHF.setBackgroundResource (R.drawable.btn_selector_flat_blue);
								}
								else {
									holder.btnHF.setVisibility(View.GONE);
								}
							}
							else if(bitem.bType==6) {
							    // The membership query runs only when contents splits into exactly
							    // two tokens. Any other count leaves iCanInvite at 0 and hides the
							    // button.
							    _groupTok = StringUtil.splitKeepingEmpty(bitem.contents, ";");
							    int iCanInvite = 0;
							    if(_groupTok != null && _groupTok.length == 2) {
								    iCanInvite = MoimDataManager.getInstance(getContext()).canAddMember(bitem.bType, _groupTok[0], bitem.ownerUopk, _conf.getUOPK());
							    }
								holder.ivBookmark.setVisibility(View.GONE);
								holder.ivQuickMenu.setVisibility(isGroupOwner ? View.VISIBLE : View.GONE);
								// canAddMember result: 1 shows a blue Invite button, 2 shows an
								// Invited button in the white style with blue text, and any other
								// value hides the button. Both buttons are tagged with the item
								// and handled by mBookmarkListener.
								if(iCanInvite == 1) {
									holder.btnHF.setVisibility(View.VISIBLE);
									holder.btnHF.setText(R.string.lb_invite);
									holder.btnHF.setTag(bitem);
									holder.btnHF.setOnClickListener(mBookmarkListener);
									holder.btnHF.setTextColor(Color.WHITE);
									holder.btnHF.setBackgroundResource (R.drawable.btn_selector_flat_blue);
								}
								else if(iCanInvite == 2) {
										holder.btnHF.setVisibility(View.VISIBLE);
										holder.btnHF.setText(R.string.lb_invited);
										holder.btnHF.setTag(bitem);
										holder.btnHF.setOnClickListener(mBookmarkListener);
										// An ARGB literal with full alpha, so the text is opaque.
										holder.btnHF.setTextColor(0xFF3EA4FF);
										holder.btnHF.setBackgroundResource (R.drawable.btn_selector_flat_white);
								}
								else {
									holder.btnHF.setVisibility(View.GONE);
								}
							}
							else if(bitem.bType==7) { /*생일*/
								// The owner thumbnail is replaced by the birthday128 drawable. The
								// quick menu here opens through mBookmarkListener rather than the
								// quick-menu listener.
								holder.recvThumb.setImageResource(R.drawable.birthday128);
								holder.ivBookmark.setVisibility(View.GONE);
								holder.ivQuickMenu.setVisibility(View.VISIBLE);
								holder.ivQuickMenu.setOnClickListener(mBookmarkListener);
								holder.ivQuickMenu.setTag(bitem);
								holder.btnHF.setVisibility(View.GONE);
							}
							else if(bitem.bType==8) {
							    _groupTok = StringUtil.splitKeepingEmpty(bitem.contents, ";");
							    int iCanInvite = 0;
							    // Same two-token requirement and result handling as type 6; the
							    // only difference is the bType passed to canAddMember.
							    if(_groupTok != null && _groupTok.length == 2) {
								    iCanInvite = MoimDataManager.getInstance(getContext()).canAddMember(bitem.bType, _groupTok[0], bitem.ownerUopk, _conf.getUOPK());
							    }
								holder.ivBookmark.setVisibility(View.GONE);
								holder.ivQuickMenu.setVisibility(isGroupOwner ? View.VISIBLE : View.GONE);
								if(iCanInvite == 1) {
									holder.btnHF.setVisibility(View.VISIBLE);
									holder.btnHF.setText(R.string.lb_invite);
									holder.btnHF.setTag(bitem);
									holder.btnHF.setOnClickListener(mBookmarkListener);
									holder.btnHF.setTextColor(Color.WHITE);
									holder.btnHF.setBackgroundResource (R.drawable.btn_selector_flat_blue);
								}
								else if(iCanInvite == 2) {
										holder.btnHF.setVisibility(View.VISIBLE);
										holder.btnHF.setText(R.string.lb_invited);
										holder.btnHF.setTag(bitem);
										holder.btnHF.setOnClickListener(mBookmarkListener);
										holder.btnHF.setTextColor(0xFF3EA4FF);
										holder.btnHF.setBackgroundResource (R.drawable.btn_selector_flat_white);
								}
								else {
									holder.btnHF.setVisibility(View.GONE);
								}
							}
							else if(bitem.bType>=90) {
								holder.ivBookmark.setVisibility(View.GONE);
								holder.ivQuickMenu.setVisibility(View.GONE);
								holder.btnHF.setVisibility(View.GONE);
							}
							else {
								holder.btnHF.setVisibility(View.GONE);
								holder.ivBookmark.setVisibility(View.VISIBLE);
								holder.ivBookmark.setOnClickListener(mBookmarkListener);
								holder.ivBookmark.setTag(bitem);
								// The bookmark icon reflects the manager's current state for this
								// bno. It is read on every bind, so toggling it elsewhere shows up
								// on the next redraw.
								if(manager.isBookmark(bitem.bno)) {
									holder.ivBookmark.setImageResource(R.drawable.bookmark_yw);
								}
								else {
									holder.ivBookmark.setImageResource(R.drawable.bookmark);
								}
								holder.ivQuickMenu.setVisibility(isGroupOwner ? View.VISIBLE : View.GONE);
							}
						}

						// This runs after the type-specific choices above and decides the quick
						// menu's final state for every top-level post: visible with
						// mQuickMenuListener when the viewer owns the post or the group, hidden
						// otherwise.
						if(bitem.ownerUopk == _conf.getUOPK() || isGroupOwner) {
							holder.ivQuickMenu.setImageResource(R.drawable.icon_set24);
							holder.ivQuickMenu.setVisibility(View.VISIBLE);
							holder.ivQuickMenu.setOnClickListener(mQuickMenuListener);
							holder.ivQuickMenu.setTag(bitem);
						}
						else {
							holder.ivQuickMenu.setVisibility(View.GONE);
						}
					}
					// The location line is INVISIBLE rather than GONE when empty, so the header
					// height stays the same with or without a location.
					if(holder.tvLocName != null) {
						if(bitem.locName != null) {
							holder.tvLocName.setVisibility(View.VISIBLE);
							holder.tvLocName.setText(bitem.locName);
						}
						else {
							holder.tvLocName.setVisibility(View.INVISIBLE);
						}
					}
					// Group-related types show a linked description built from the two tokens:
					// token 1 as the name, token 0 as the key, plus the owner name and mListener.
					// Other token counts show the raw contents. Type 3 splits here because no
					// button branch split it earlier.
					if(bitem.bType==3 || bitem.bType==4
					 || bitem.bType==6
					 || bitem.bType==8) {
						holder.tvMemo.setVisibility(View.VISIBLE);
						if(_groupTok == null) {
							_groupTok = StringUtil.splitKeepingEmpty(bitem.contents, ";");
	        			}
						if(_groupTok.length == 2) {
					    	CharSequence gnameLinked = BoardTools.getGroupLinkedDisplay(getContext(), bitem.bType, _groupTok[1], _groupTok[0], ownerName, mListener);
							holder.tvMemo.setText(gnameLinked);
						}
						else {
							holder.tvMemo.setText(bitem.contents);
						}
					}
					else if(bitem.bType==7) {
						holder.tvMemo.setVisibility(View.VISIBLE);
						String[] tok = StringUtil.splitKeepingEmpty(bitem.contents, ";");
						long bdayTargetUopk = ToolTip.getLongValue(tok[0]);
						new String(ByteUtils.toBytesFromHexString(tok[3]));
						CharSequence birthMsg;
						if(bdayTargetUopk==_conf.getUOPK()) {
	    					String myname = _conf.getUserName();
	    					myname = (myname==null||myname.length()==0) ? _conf.getPhoneNum() : myname;
				    	   	birthMsg = BoardTools.getGroupLinkedDisplay(getContext(), 700, myname, tok[0], _conf.getUserName(), mListener);
						}
						else {
				    		String birthTargetName = MoimDBAdapter.getInstance(getContext()).getCachedName(bdayTargetUopk, null);
					       	birthMsg = BoardTools.getGroupLinkedDisplay(getContext(), 701, birthTargetName, tok[0], _conf.getUserName(), mListener);
						}
						holder.tvMemo.setText(birthMsg);
					}
					else if("Y".equals(bitem.isSecret) && bitem.encoded==1) {
						holder.tvMemo.setVisibility(View.VISIBLE);
						holder.tvMemo.setText(R.string.msg_requesting_secretkey);
					}
					else {
						// Plain contents take one of three makeMoreText paths. Outside reply mode
						// and mode 0, the call gets 10 and the real bno. A reply with a long-text
						// file id gets 10 and that id. Otherwise it gets -1 and, when a file id
						// exists, the path of the cached long-text file.
						if(bitem.contents != null && bitem.contents.length() > 0) {
							holder.tvMemo.setVisibility(View.VISIBLE);
		                    CharSequence contents;
		                    if(_execMode != NearbigDef.EXEC_BOARDLIST_REPLY && _execMode != 0) {
		                    	contents = BoardTools.makeMoreText(getContext(), 10, bitem.contents, bitem.getRealBNO(), null, mListener);
		                    }
		                    else if(bitem.parentbno > 0 && bitem.longTextFileId > 0) {
		                    	contents = BoardTools.makeMoreText(getContext(), 10, bitem.contents, bitem.longTextFileId, null, mListener);
		                    }
		                    else {
		                    	String morefile = null;
		                    	if(bitem.longTextFileId > 0) {
		                    		// The cache path is the temp directory joined with a name
		                    		// built from the real bno, parentbno and file id. morefile is
		                    		// still null when passed as the last argument.
		                    		morefile = NMConfiguration.getInstance(getContext()).getNearFileTmpPath() + File.separator + BoardItem.getCacheFileName(bitem.getRealBNO(), bitem.parentbno, bitem.longTextFileId, morefile);
		                    	}
		    					contents = BoardTools.makeMoreText(getContext(), -1, bitem.contents, bitem.getRealBNO(), morefile, mListener);
		                    }
		                    	
							// Adds hashtag spans. A SpannableStringBuilder from makeMoreText gets
							// them in place, so its existing spans are kept. Plain text is copied
							// into a new builder only when it contains an ASCII '#' or a fullwidth
							// '＃', so text without tags skips extraction.
							if(contents instanceof SpannableStringBuilder) {
								SpannableStringBuilder sps = (SpannableStringBuilder) contents;
								String tempCont = contents.toString();
								int hashTagCnt ;
								if(tempCont.indexOf("#")>-1 || tempCont.indexOf("＃")>-1) {
									// Entity offsets include the '#' and the value excludes it, so
									// for "hi #tag" the span covers indexes 3 to 7 and carries
									// "#tag". SPAN_EXCLUSIVE_EXCLUSIVE stops text inserted at
									// either edge from joining the span.
									List<Extractor.Entity> hashEntity = this.hashTagExtr.extractHashtagsWithIndices(tempCont);
									if(hashEntity != null) {
										hashTagCnt = hashEntity.size();
									} else {
										hashTagCnt = 0;
									}

									for(int i=0; i<hashTagCnt; i++) {
										Extractor.Entity tempEntity = hashEntity.get(i);
										sps.setSpan(new SharpTagClickableSpan("#" + tempEntity.getValue()), tempEntity.getStart(), tempEntity.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
									}
								}
								contents = sps;
							} else {
								String tempCont = contents.toString();
								int hashTagCnt;
								if(tempCont.indexOf("#")>-1 || tempCont.indexOf("＃")>-1) {
									SpannableStringBuilder sps = new SpannableStringBuilder(tempCont);

									List<Extractor.Entity> hashEntity = this.hashTagExtr.extractHashtagsWithIndices(tempCont);
									if(hashEntity != null) {
										hashTagCnt = hashEntity.size();
									} else {
										hashTagCnt = 0;
									}

									for(int i=0; i<hashTagCnt; i++) {
										Extractor.Entity tempEntity = hashEntity.get(i);
										sps.setSpan(new SharpTagClickableSpan("#" + tempEntity.getValue()), tempEntity.getStart(), tempEntity.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
									}
									contents = sps;
								}
							}
		                    
							holder.tvMemo.setText(BoardTools.setQSFriendsText(getContext(), holder.tvMemo, contents, bitem.qsExists));
						}
						else {
							holder.tvMemo.setVisibility(View.GONE);
						}
					}
					
					// Attachments are added on every bind, so the container is emptied first. The
					// loop sends each attachment by fileType: 1 is buffered for the image grid, 31
					// becomes a link preview, 5 a calendar card, 0 a row in one shared file list,
					// and anything else gets its own container. This is done only on API levels
					// above 10.
					holder.llAttachesOther.removeAllViews();
					if(bitem.hasAttachItem() && android.os.Build.VERSION.SDK_INT > 10) {
						holder.llAttachesOther.setVisibility(View.VISIBLE);
						holder.vfAttaches.setVisibility(View.VISIBLE);
			    		ArrayList<BIAttachFile> imgBuf = null;
			    		LinearLayout lletcFile = null;
						for(int ia=0; ia<bitem.biAttachFiles.length; ia++) {
							BIAttachFile batf = bitem.biAttachFiles[ia];
							if(batf.fileType == 1) {
								if(imgBuf == null) {
									imgBuf = new ArrayList<BIAttachFile>();
								}
								// itemPos is the index among images only. For attachments [link,
								// image, image] the images get 0 and 1, matching their places in
								// the grid.
								batf.itemPos = imgBuf.size();
								imgBuf.add(batf);
							}
							else if(batf.fileType == 31) {
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							    		  ViewGroup.LayoutParams.WRAP_CONTENT);
							    params.setMargins(getContext().getResources().getDimensionPixelSize(R.dimen.board_item_margin_left), 
							    		getContext().getResources().getDimensionPixelSize(R.dimen.board_linkpw_margin_top), 
							    		getContext().getResources().getDimensionPixelSize(R.dimen.board_item_margin_right), 0);
								View llprev = BoardTools.makeLinkPreview(getContext(), mInflater, batf.thumbData, mListener);
								if(llprev != null) {
									holder.llAttachesOther.addView(llprev, params);
								}
							}
							else if(batf.fileType == 5) {
								try {
									// A calendar card needs thumbData longer than 10 characters.
									// Any exception while building it skips the card, and the
									// other attachments are still shown.
									if(batf.thumbData != null && batf.thumbData.length() > 10) {
										LinearLayout llcal = (LinearLayout)mInflater.inflate(R.layout.board_item_calendar_v, null);
										LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
										params.setMargins(25, 0, 25, 0);
										params.gravity=Gravity.CENTER;
										llcal.setLayoutParams(params); 
										llcal.setVisibility(View.VISIBLE);
										llcal.setOnClickListener(mListener);
										llcal.setTag(batf);
										
										/*
										 * moim scheduler 관련 데이터 추가 처리
										 * */
										Map<String, String> vmap = ProtocolTools.parseCalendar(batf.thumbData);
										// Scheduler-linked events: SCT is the schedule type,
										// defaulting to 0. When it is 0 but GSI has more than two
										// characters, the type becomes 1. GSI holds the schedule
										// sequence and group key separated by a comma. If the
										// group is known locally, thumbData is replaced with the
										// schedule's current calendar text. That change is stored
										// on the attachment object and kept for later binds.
										try {
											String val = vmap.get("SCT");
											int msType = ToolTip.getIntValue(val, 0);
											String val1 = vmap.get("GSI");
											if(msType == 0 && val1 != null && val1.length() > 2) {
												msType = 1;
											}
											if(msType == 1) {
												String[] tempKeys = val1.split(",");

												long tempMsSeq = Long.parseLong(tempKeys[0]);
												Long.parseLong(tempKeys[1]);
												if(dba.getMoimID(tempKeys[1], true) > -1) {
													MoimScheduleItem moimScheduleItem = MoimScheduleUtil.getMoimScheduleItemAndFirstDay(getContext(), tempMsSeq);
													if(moimScheduleItem != null && moimScheduleItem.getGpk() > -1) {
														batf.thumbData = moimScheduleItem.getStrCal();
													}
												}
											}
										} catch (Exception e) {}

										BoardTools.setVCalendarInfo(batf.thumbData, 
												(TextView)llcal.findViewById(R.id.tvYear),
												(TextView)llcal.findViewById(R.id.tvDate),
												(TextView)llcal.findViewById(R.id.tvCalInfo));
										holder.llAttachesOther.addView(llcal);
									}
								} catch (Exception e) {
									//do nothing
								}
							}
							else if(batf.fileType == 0) {
								// Every fileType 0 attachment of a row shares one list container
								// labelled "etc". It is created at the first such attachment, at
								// width _viewWidth, and each line of its thumbData becomes one
								// file row.
								if(lletcFile==null) {
									lletcFile = (LinearLayout)mInflater.inflate(R.layout.board_item_attach4list, null);
									lletcFile.setLayoutParams(new LinearLayout.LayoutParams(_viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
									TextView tvLabel = (TextView)lletcFile.findViewById(R.id.tvLabel);
									tvLabel.setVisibility(View.VISIBLE);
									tvLabel.setText(R.string.lb_bitem_etc);
									lletcFile.findViewById(R.id.tvLabelLink).setVisibility(View.GONE);
									holder.llAttachesOther.addView(lletcFile);
								}
								if(batf.thumbData != null) {
									String[] line = batf.thumbData.split("\n");
             	   					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
             	   							LinearLayout.LayoutParams.WRAP_CONTENT);
             	   					params.setMargins(getContext().getResources().getDimensionPixelSize(R.dimen.board_item_margin_left), 
    									    getContext().getResources().getDimensionPixelSize(R.dimen.board_item_margin_row), 
    									    getContext().getResources().getDimensionPixelSize(R.dimen.board_item_margin_right), 0);

									// On the first bind each line becomes a FileItem, marked with
									// status 'E' and the alternate profile code, and the list is
									// cached on the attachment. Later binds rebuild the views from
									// the cached items, so their state lasts across scrolling, and
									// refresh boardTargetMoimID.
									if(batf._sfileItems == null) {
										batf._sfileItems = new ArrayList<FileItem>();
										for(int i=0; i<line.length; i++) {
                             			   FileItem fitem = BoardItem.getFileItem(bitem, line[i]);
                             			   fitem.dstatus = 'E';
                             			   fitem.alternateProfileCode = alternateProfileCode;
                             			   batf._sfileItems.add(fitem);
                             			   View vv = BoardTools.makeSFileUI(getContext(), mInflater, dba, 
                             						_conf.getUOPK(), 0, fitem, 
                             						bitem.sfileDnInfo, mListener, null, false, _viewWidth);
            		                       lletcFile.addView(vv, params);
                             			}
									}
									else {
										for(int i=0; i<batf._sfileItems.size(); i++) {
                             			   batf._sfileItems.get(i).boardTargetMoimID = bitem.targetMoimID;
                             			   View vv = BoardTools.makeSFileUI(getContext(), mInflater, dba, 
                             						_conf.getUOPK(), 0, batf._sfileItems.get(i), 
                             						bitem.sfileDnInfo, mListener, null, false, _viewWidth);
            		                       lletcFile.addView(vv, params);
                             			}
									}
								}
							}
							else {
								// Every other attachment type gets its own container with its
								// header hidden and a top padding of paddingH4EtcLayout. The
								// container is added even when a branch below adds nothing to it.
								LinearLayout lletc = (LinearLayout)mInflater.inflate(R.layout.board_item_attach4list, null);
								lletc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
								lletc.setPadding(0, paddingH4EtcLayout, 0, 0);
								lletc.findViewById(R.id.llHeaderView).setVisibility(View.GONE);
								if(batf.fileType == 4) {
									ProtocolTools.makeVCardUI(getContext(), 5, batf, batf.thumbData, lletc, mListener, drawableBoardAtt);
								}
								else if(batf.fileType == 11) {
									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								    		  ViewGroup.LayoutParams.WRAP_CONTENT);
								    params.setMargins(getContext().getResources().getDimensionPixelSize(R.dimen.board_item_margin_left), 
								    		getContext().getResources().getDimensionPixelSize(R.dimen.board_item_margin_row), 
								    		getContext().getResources().getDimensionPixelSize(R.dimen.board_item_margin_right), 0);
             	   					// Shared-file attachment: a title row is added only when there
             	   					// is more than one line. On others' posts it includes an "all
             	   					// download" link tagged with the attachment; on the viewer's
             	   					// own posts the link stays invisible.
             	   					if(batf.thumbData != null) {
	            	   					String[] line = batf.thumbData.split("\n");
	            	   					if(line.length > 1) {
	        								final View vv = mInflater.inflate(R.layout.vcard_item_row, null, false);
	        								vv.setBackgroundResource(drawableBoardAtt);
	        								ImageView iv  = (ImageView) vv.findViewById(R.id.ivIcon);
	        								iv.getLayoutParams().width = 0;
	                     	    	        TextView tvName = (TextView) vv.findViewById(R.id.tvName);
	                     	    	        tvName.setText(R.string.lb_bitem_sfl_t1);
	                     	    	        tvName.setTextColor(getContext().getResources().getColor(R.color.sfilename_color));
	                     	    	        tvName.setTypeface(Typeface.DEFAULT_BOLD);

	                     	    	        final TextView tvLabelLink = (TextView)vv.findViewById(R.id.tvPhone);
	                     	    	        if(bitem.ownerUopk != _conf.getUOPK()) {
		                     	    	        tvLabelLink.setVisibility(View.VISIBLE);
		                     	    	        // The anchor with href "#" only gives the text link
		                     	    	        // styling. The tap goes to mListener through the
		                     	    	        // TextView's click listener.
		                     	    	        tvLabelLink.setText(Html.fromHtml("<a href=\"#\">" + getContext().getString(R.string.lb_common_all_download) + "</a>&nbsp;&nbsp;&nbsp;"));
		                     	    	        tvLabelLink.setOnClickListener(mListener);
		                     	    	        tvLabelLink.setTag(batf);
	                     	    	        }
	                     	    	        else {
	                     	    	        	tvLabelLink.setVisibility(View.INVISIBLE);
	                     	    	        }
	                     	    	        lletc.addView(vv, params);
	            	   					}
	            	   					else {
	            	                		lletc.findViewById(R.id.tvLabelLink).setVisibility(View.INVISIBLE);
	            	                	}
                     	    	        
		                     	    	// For others' posts the owner's presence is looked up by
		                     	    	// ownerUdpk and passed to every file row as bPRSDirectOK.
		                     	    	// For the viewer's own posts it stays false.
		                     	    	boolean bPRSDirectOK = false;
		                     	    	if(bitem.ownerUopk != _conf.getUOPK()) {
		                     	    		bPRSDirectOK = PresenceManager.getInstance(getContext()).getPresenceSimpleStatus(bitem.ownerUdpk);
		                     	    	}
                     	    	        
             						   // File items are parsed once and cached in _sfileItems on
             						   // the attachment. Later binds reuse them, so download state
             						   // set on them lasts while the row is recycled.
             						   if(batf._sfileItems ==null) {
             							   batf._sfileItems = new ArrayList<FileItem>();
	                     				   for(int i=0; i<line.length; i++) {
	                     					   FileItem fitem = BoardItem.getFileItem(bitem, line[i]);
		               	    			       fitem.alternateProfileCode = alternateProfileCode;
	                     					   batf._sfileItems.add(fitem);
	                     					   View vv = BoardTools.makeSFileUI(getContext(), mInflater, dba, 
	                    								_conf.getUOPK(), 0, fitem, 
	                    								bitem.sfileDnInfo, mListener, null, bPRSDirectOK, _viewWidth);
	                     					   vv.setBackgroundResource(drawableBoardAtt);
	                     					   lletc.addView(vv, params);
	                     				   }
             						   }
             						   else {
	                     				   for(int i=0; i<batf._sfileItems.size(); i++) {
	                     					   View vv = BoardTools.makeSFileUI(getContext(), mInflater, dba, 
	                    								_conf.getUOPK(), 0, batf._sfileItems.get(i), 
	                    								bitem.sfileDnInfo, mListener, null, bPRSDirectOK, _viewWidth);
	                     					   vv.setBackgroundResource(drawableBoardAtt);
	                     					   lletc.addView(vv, params);
	                     				   }
             						   }
	                				}
	                			}
								else if(batf.fileType == 21) {
									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								    		  ViewGroup.LayoutParams.WRAP_CONTENT);
								    params.setMargins(getContext().getResources().getDimensionPixelSize(R.dimen.board_item_margin_left), 
								    		getContext().getResources().getDimensionPixelSize(R.dimen.board_item_margin_row), 
								    		getContext().getResources().getDimensionPixelSize(R.dimen.board_item_margin_right), 0);
             	   					if(batf.thumbData != null) {
	            	   					String[] line = batf.thumbData.split("\n");
	            	   					if(line.length > 1) {
	        								final View vv = mInflater.inflate(R.layout.vcard_item_row, null, false);
	        								vv.setBackgroundResource(drawableBoardAtt);
	        								ImageView iv  = (ImageView) vv.findViewById(R.id.ivIcon);
	        								iv.getLayoutParams().width = 0;
	                     	    	        TextView tvName = (TextView) vv.findViewById(R.id.tvName);
	                     	    	        tvName.setText(R.string.lb_bitem_cdf_t1);
	                     	    	        tvName.setTextColor(getContext().getResources().getColor(R.color.sfilename_color));
	                     	    	        tvName.setTypeface(Typeface.DEFAULT_BOLD);

	                     	    	        final TextView tvLabelLink = (TextView)vv.findViewById(R.id.tvPhone);
	                     	    	        if(bitem.ownerUopk != _conf.getUOPK()) {
	                     	    	        	tvLabelLink.setVisibility(View.INVISIBLE);
	                     	    	        }
	                     	    	        else {
	                     	    	        	tvLabelLink.setVisibility(View.INVISIBLE);
	                     	    	        }
	                     	    	        lletc.addView(vv, params);
	            	   					}
	            	   					else {
	            	                		lletc.findViewById(R.id.tvLabelLink).setVisibility(View.INVISIBLE);
	            	                	}

	            					   if(batf._cfileItems ==null) {
	            						   batf._cfileItems = new ArrayList<FileItem>();
	                     				   for(int i=0; i<line.length; i++) {
	                     					   FileItem fitem = BoardItem.getCloudFileItem(bitem, line[i]);
	               	    			           fitem.alternateProfileCode = alternateProfileCode;
	                     					   batf._cfileItems.add(fitem);
		               	    			       View vv = BoardTools.makeCloudUI(getContext(), mInflater, fitem, bitem.sfileDnInfo, mListener, null);
		               	    			       vv.setBackgroundResource(drawableBoardAtt);
	                     					   lletc.addView(vv, params);
	                     				   }
	            						}
	            						else {
	                     				   for(int i=0; i<batf._cfileItems.size(); i++) {
	                   	    			       View vv = BoardTools.makeCloudUI(getContext(), mInflater, batf._cfileItems.get(i), bitem.sfileDnInfo, mListener, null);
	                   	    			       vv.setBackgroundResource(drawableBoardAtt);
	                     					   lletc.addView(vv, params);
	                    				   }
	              						}
	                				}
	                			}
								holder.llAttachesOther.addView(lletc); 
							}
		        		}
						// Thumbnail size is a third of _thumbLayoutWidth, or half for a single
						// image. With 975 that gives 321px, or 487px for one image. The grid is
						// emptied and rebuilt on every bind.
						if (imgBuf != null) {

							int cntImgBuf = imgBuf.size();
							holder.glAttachesImage.removeAllViews();

							int imageWidth = (int) (_thumbLayoutWidth * 0.33f);
							if(cntImgBuf == 1) {
								imageWidth = (int) (_thumbLayoutWidth * 0.5f);
							}

							int topMarginGrid = 0;
							int rightMarginGrid = 0;

							FrameLayout flImageLoading;
							ImageView ivThumb;
							GridLayout.LayoutParams tempGridLayoutParams;

							BIAttachFile[] bIAttachFiles = imgBuf.toArray(new BIAttachFile[0]);
							BIAttachFile attatFile;
							// Cells are added in order, each followed in some cases by a spacer
							// ImageView imageWidth tall. With exactly four images a two-column
							// spacer follows the second image. With any other count a one-column
							// spacer follows indexes 2, 5, 8 and so on. How these wrap depends on
							// the column count set in the grid's layout.
							for (int i = 0; i < cntImgBuf; i++)
							{
								attatFile = bIAttachFiles[i];
								if(attatFile.fileType == 1) {
									flImageLoading = (FrameLayout) mInflater.inflate(R.layout.item_image_loading, null);
									final ProgressBar pbLoading = (ProgressBar) flImageLoading.findViewById(R.id.pbLoading);
									ivThumb = (ImageView) flImageLoading.findViewById(R.id.ivImagePhoto);
									ivThumb.setScaleType(ScaleType.FIT_CENTER);
									flImageLoading.findViewById(R.id.ivVideoPlay).setVisibility(View.GONE);

									tempGridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1),
											GridLayout.spec(GridLayout.UNDEFINED, 1));
									tempGridLayoutParams.setMargins(0, topMarginGrid, rightMarginGrid, 0);

									int thumbW = imageWidth;
									int thumbH = imageWidth;
									if (attatFile.fileH < attatFile.fileW) {
									}
									if (ivThumb.getLayoutParams() != null) {
										ivThumb.getLayoutParams().width = thumbW;
										ivThumb.getLayoutParams().height = thumbH;
									} else {
										ivThumb.setLayoutParams(new FrameLayout.LayoutParams(thumbW, thumbH));
									}

									// Glide loads the attachment through
									// BoardAttachFileInfoModelLoader, which is given the progress
									// bar and the post's target group, with disk caching off. The
									// bitmap is centre-cropped into the square cell, and the error
									// drawable is shown on failure.
									Glide.with(getContext())
											.using(new BoardAttachFileInfoModelLoader(getContext(), pbLoading, true, bitem.targetMoimID))
											.load(attatFile)
											.asBitmap()
											.centerCrop()
											.error(R.drawable.image_error)
											.diskCacheStrategy(DiskCacheStrategy.NONE)
											.into(new BitmapImageViewTarget(ivThumb) {
												@Override
												public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
													super.onResourceReady(bitmap, anim);
													if (pbLoading != null) {
														// A Handler created in the callback posts the hide
														// to the calling thread's message queue, so the
														// progress bar disappears only after the bitmap has
														// been handed to the view.
														android.os.Handler handler = new android.os.Handler();
														handler.post(new Runnable() {
															@Override
															public void run() {
																pbLoading.setVisibility(View.GONE);
															}
														});
													}
												}
											});

									// Tapping a cell gives mListener the attachment, whose itemPos
									// locates it among the post's images.
									flImageLoading.setOnClickListener(mListener);
									flImageLoading.setTag(attatFile);
									holder.glAttachesImage.addView(flImageLoading, tempGridLayoutParams);

									if (cntImgBuf == 4) {
										if (i == 1) {
											ImageView ivTemp = new ImageView(getContext());
											GridLayout.LayoutParams emptyGridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1),
													GridLayout.spec(GridLayout.UNDEFINED, 2));
											emptyGridLayoutParams.width = GridLayout.LayoutParams.MATCH_PARENT;
											emptyGridLayoutParams.height = imageWidth;
											ivTemp.setLayoutParams(emptyGridLayoutParams);

											holder.glAttachesImage.addView(ivTemp);
										}
									} else if (i % 3 == 2) {
										ImageView ivTemp = new ImageView(getContext());
										GridLayout.LayoutParams emptyGridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1),
												GridLayout.spec(GridLayout.UNDEFINED, 1));
										emptyGridLayoutParams.width = GridLayout.LayoutParams.MATCH_PARENT;
										emptyGridLayoutParams.height = imageWidth;
										ivTemp.setLayoutParams(emptyGridLayoutParams);

										holder.glAttachesImage.addView(ivTemp);
									}
								}
								else {
									// Cells not of fileType 1 show the play overlay and are scaled
									// with fitCenter instead of being centre-cropped. Sizing,
									// listener and spacers follow the same rules as images.
									flImageLoading = (FrameLayout) mInflater.inflate(R.layout.item_image_loading, null);
									final ProgressBar pbLoading = (ProgressBar) flImageLoading.findViewById(R.id.pbLoading);
									ivThumb = (ImageView) flImageLoading.findViewById(R.id.ivImagePhoto);
									ivThumb.setScaleType(ScaleType.FIT_CENTER);
									flImageLoading.findViewById(R.id.ivVideoPlay).setVisibility(View.VISIBLE);

									tempGridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1),
											GridLayout.spec(GridLayout.UNDEFINED, 1));
									tempGridLayoutParams.setMargins(0, topMarginGrid, rightMarginGrid, 0);

									if (ivThumb.getLayoutParams() != null) {
										ivThumb.getLayoutParams().width = imageWidth;
										ivThumb.getLayoutParams().height = imageWidth;
									} else {
										ivThumb.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageWidth));
									}

									Glide.with(getContext())
											.using(new BoardAttachFileInfoModelLoader(getContext(), pbLoading, true, bitem.targetMoimID))
											.load(attatFile)
											.asBitmap()
											.fitCenter()
											.error(R.drawable.image_error)
											.diskCacheStrategy(DiskCacheStrategy.NONE)
											.into(new BitmapImageViewTarget(ivThumb) {
												@Override
												public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
													super.onResourceReady(bitmap, anim);
													if (pbLoading != null) {
														android.os.Handler handler = new android.os.Handler();
														handler.post(new Runnable() {
															@Override
															public void run() {
																pbLoading.setVisibility(View.GONE);
															}
														});
													}
												}
											});

									flImageLoading.setOnClickListener(mListener);
									flImageLoading.setTag(attatFile);
									holder.glAttachesImage.addView(flImageLoading, tempGridLayoutParams);

									if (cntImgBuf == 4) {
										if (i == 1) {
											ImageView ivTemp = new ImageView(getContext());
											GridLayout.LayoutParams emptyGridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1),
													GridLayout.spec(GridLayout.UNDEFINED, 2));
											emptyGridLayoutParams.width = GridLayout.LayoutParams.MATCH_PARENT;
											emptyGridLayoutParams.height = imageWidth;
											ivTemp.setLayoutParams(emptyGridLayoutParams);

											holder.glAttachesImage.addView(ivTemp);
										}
									} else if (i % 3 == 2) {
										ImageView ivTemp = new ImageView(getContext());
										GridLayout.LayoutParams emptyGridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1),
												GridLayout.spec(GridLayout.UNDEFINED, 1));
										emptyGridLayoutParams.width = GridLayout.LayoutParams.MATCH_PARENT;
										emptyGridLayoutParams.height = imageWidth;
										ivTemp.setLayoutParams(emptyGridLayoutParams);

										holder.glAttachesImage.addView(ivTemp);
									}
								}
							}
							// The grid container is shown only once it has been filled, so a row
							// without images keeps it hidden.
							holder.llAttachesImageGrid.setVisibility(View.VISIBLE);
			        	}
						else {
							holder.llAttachesImage.setVisibility(View.GONE);
							holder.llAttachesImageGrid.setVisibility(View.GONE);
						}
					}
					else {
						// Posts without attachments, and every post on API 10 and below, hide all
						// three attachment containers.
						holder.llAttachesOther.setVisibility(View.GONE);
						holder.llAttachesImage.setVisibility(View.GONE);
						holder.llAttachesImageGrid.setVisibility(View.GONE);
					}

					// Replies have no footer. In reply mode, when the viewer owns the reply or the
					// parent post, the share-target line comes from getShareTargetDisplay4Reply,
					// and a null result hides it. The margin line appears only when the reply has
					// attachments.
					if(bitem.parentbno > 0) {
                        if(holder.layoutExt != null) {
                        	holder.layoutExt.setVisibility(View.GONE);
                        }
						if(_execMode == NearbigDef.EXEC_BOARDLIST_REPLY && (bitem.ownerUopk == _conf.getUOPK() || parentItem.ownerUopk == _conf.getUOPK())) {
							CharSequence targetDisp = getShareTargetDisplay4Reply(bitem, bitem.ownerUopk == _conf.getUOPK(), parentItem.ownerUopk == _conf.getUOPK());
							if(targetDisp != null) {
								holder.tvTargets.setVisibility(View.VISIBLE);
								holder.tvTargets.setText(targetDisp);
							}
							else {
								holder.tvTargets.setVisibility(View.GONE);
							}
                            
						}
						else {
			    			holder.tvTargets.setVisibility(View.GONE);
			    		}
						if(bitem.hasAttachItem()) {
	    					holder.tvMargin.setVisibility(View.VISIBLE);
						}
						else {
	    					holder.tvMargin.setVisibility(View.GONE);
						}
					}
           			else if(bitem.bType>=90) {
                        if(holder.layoutExt != null) {
                        	holder.layoutExt.setVisibility(View.GONE);
                        }
               			holder.tvTargets.setVisibility(View.GONE);
    					holder.tvMargin.setVisibility(View.VISIBLE);
           			}
					else {
                        holder.layoutExt.setVisibility(View.VISIBLE);
						// Footer actions are tagged with the item. Counts appear in parentheses,
						// so 3 replies shows "(3)", and zero shows nothing. The heart is blue when
						// isSymed is 1 and gray otherwise.
						holder.layoutReply.setOnClickListener(mListenerReply);
						holder.layoutReply.setTag(bitem);
						if(bitem.repCnt > 0) {
							holder.tvReply.setText("(" + bitem.repCnt + ")");
						}
						else {
							holder.tvReply.setText("");
						}
						holder.layoutSympathy.setOnClickListener(mListenerSympathy);
						holder.layoutSympathy.setTag(bitem);
						if(bitem.symCnt > 0) {
							holder.tvSympathy.setText("(" + bitem.symCnt + ")");
						}
						else {
							holder.tvSympathy.setText("");
						}
						
						if(bitem.isSymed == 1) {
							holder.tvSympathy.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_blue_16, 0, 0, 0);
						}
						else {
							holder.tvSympathy.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_gray_16, 0, 0, 0);
						}
						
						holder.layoutShare.setOnClickListener(mListenerShare);
						holder.layoutShare.setTag(bitem);
						
						// Targets line: a shared-group post shows the owner-side linked display of
						// its wifi tags. Others' posts without a "1;" target show their wifi tags,
						// or an empty visible line when there are none. Every other post shows the
						// linked display built from targetPks.
						if(isOwnerTargetListChange) {
							holder.tvTargets.setVisibility(View.VISIBLE);
							holder.tvTargets.setText(BoardTools.getTargetsLinkedDisplay4Owner(getContext(), dba, mListener, bitem.ownerUopk, bitem.ownerName, bitem.wifiTags));
			    			// LinkMovementMethod is what passes taps to ClickableSpans in the
			    			// targets text. Without it the linked names would not respond.
			    			holder.tvTargets.setMovementMethod(LinkMovementMethod.getInstance());
						}
						else if(bitem.ownerUopk != _conf.getUOPK() && (bitem.targetPks == null || bitem.targetPks.indexOf("1;")<0) ) {
			    			if(bitem.wifiTags != null && bitem.wifiTags.trim().length() > 0) {
			    				holder.tvTargets.setVisibility(View.VISIBLE);
				    			holder.tvTargets.setText(BoardTools.getTargetsLinkedDisplay(getContext(), 
				    					bitem.ownerUopk==_conf.getUOPK(), dba, null, mListener, bitem.bType == 0, true, true, false, bitem.wifiTags));
				    			holder.tvTargets.setMovementMethod(LinkMovementMethod.getInstance());
			    			}
			    			else {
		    					holder.tvTargets.setText("");
		    					holder.tvTargets.setVisibility(_targetVisible);
			    			}
			    		}
						else {
		    				holder.tvTargets.setVisibility(View.VISIBLE);
			    			holder.tvTargets.setText(BoardTools.getTargetsLinkedDisplay(getContext(), 
			    					bitem.ownerUopk==_conf.getUOPK(), dba, bitem.targetPks, mListener, bitem.bType == 0, true, true, false, bitem.wifiTags));
			    			holder.tvTargets.setMovementMethod(LinkMovementMethod.getInstance());
			    		}
					}
				}
			}
		}
		return convertView;
	}
	
	/**
	 * Builds the share-target line for a reply. For the reply's own owner: isShare 1 gives the
	 * header plus "owner only", isShare 2 gives the linked target display without the header, and
	 * other values give null. For the parent's owner, ownerOnly 1 gives the header plus "reply
	 * owner only". Any other case returns null, and the caller then hides the line.
	 */
	private CharSequence getShareTargetDisplay4Reply(BoardItem reply, boolean bRelyOwner, boolean bParentOwner) {
		String headerTargets = getContext().getString(R.string.lb_common_shared_target) + ": " ;
		CharSequence targetDisp = null;
		if(bRelyOwner) {
			if(reply.isShare == 1) {
				targetDisp = headerTargets + getContext().getString(R.string.lb_targetshare_owneronly);
			}
			else if(reply.isShare==2) {
				targetDisp = BoardTools.getTargetsLinkedDisplay(getContext(), bRelyOwner, MoimDBAdapter.getInstance(getContext()), reply.targetPks, mListener, reply.bType == 0, true, true, true, null);
			}
		}
		else if(bParentOwner && reply.ownerOnly == 1) {
			targetDisp = headerTargets + getContext().getString(R.string.lb_reply_owneronly);
		}
		return targetDisp;
	}

    /**
     * Fits the bitmap inside a square of three quarters of _viewWidth by changing the view's
     * current layout params in place. With _viewWidth 1035 the square is 776px on a side.
     */
    @Override
    public void setImage(ImageView iv, Bitmap bmp) {
		int vW = _viewWidth * 3 / 4;
		Point imgP = ImageUtils.calculateFitImage(bmp.getWidth(), bmp.getHeight(), vW, vW, null);
    	iv.getLayoutParams().width = imgP.x;
    	iv.getLayoutParams().height = imgP.y;
    	iv.setImageBitmap(bmp);
    }
    
    
    /**
     * Post-row child views looked up once at inflation and stored as the row's tag. Every field is
     * reassigned on each bind, so a holder carries nothing from one item to the next.
     */
    class ViewHolder {
        public GridLayout glAttachesImage;
        public ImageView ivBookmark;
		public ImageView ivQuickMenu;
     	public TextView tvOwner;
     	public TextView tvDivider;
     	public TextView tvTime;
     	public TextView tvLocName;
     	public TextView tvMemo;
     	public LinearLayout llHeader;
     	public LinearLayout llAttachesOther;
     	public LinearLayout llAttachesImage;
     	public LinearLayout llAttachesImageGrid;
     	public ViewFlow vfAttaches;
     	public CircleFlowIndicator vflowIndic;
     	public TextView tvReply;
     	public TextView tvSympathy;
     	public TextView tvTargets;
     	public TextView tvMargin;
     	public LinearLayout layoutBody;
     	public LinearLayout layoutExt;
     	public LinearLayout layoutReply;
     	public LinearLayout layoutSympathy;
     	public LinearLayout layoutShare;
     	public CheckImageView recvThumb;
     	public Button btnHF;
    }

    /**
     * Holder for label rows: the title text and the function link.
     */
    class ViewHolderMore {
    	public TextView tvLabelTitle;
    	public TextView tvLabelFunc;
    }
    
    /**
     * Holder for group rows: the clickable container, upper divider, thumbnail, title and memo.
     */
    class ViewHolderMoim {
    	public LinearLayout llMoimInfo;
    	public TextView tvDividerMoimUp;
    	public CheckImageView ivMoimThumb;
    	public TextView tvMoimTitle;
    	public TextView tvMoimMemo;
    }
    
    /**
     * Holder for chat rows: the sent and received bubble containers. Only one of them is visible
     * for any message.
     */
    class ViewHolderChat {
    	public LinearLayout llChatSend;
    	public LinearLayout llChatRecive;
    }
	/**
	 * Label row. It shows moreItem's title and a "more info" anchor tagged with moreItem.link for
	 * mListener. The anchor is INVISIBLE rather than gone when showLink is false, so rows keep the
	 * same height. In reply mode the whole row also gets the long-click handler.
	 */
	private View getViewMoreItem(int position, View convertView, ViewGroup parent) {
    	ViewHolderMore holder;
    	MoimDBAdapter dba = MoimDBAdapter.getInstance(getContext());
    	BoardItem bitem = getItem(position);
		if(bitem != null) {
        	if(convertView==null) {
        		holder = new ViewHolderMore();
				convertView = mInflater.inflate(mResourceMoreItem, parent, false);

        		holder.tvLabelTitle = (TextView) convertView.findViewById(R.id.tvLabelTitle);
        		holder.tvLabelFunc = (TextView) convertView.findViewById(R.id.tvLabelFunc);

				if(_execMode == NearbigDef.EXEC_BOARDLIST_REPLY) {
					convertView.setOnLongClickListener(_longClickListener);
				}
				
				LinearLayout llboard = (LinearLayout)convertView.findViewById(R.id.llHeader);
				
				convertView.setTag(holder);
                convertView.setFocusable(false);
                convertView.setClickable(false);
        	}
        	else {
        		holder = (ViewHolderMore) convertView.getTag();
        	}
        	
        	holder.tvLabelTitle.setText(bitem.moreItem.title);
        	holder.tvLabelFunc.setText(Html.fromHtml("<a href=\"#\">" + getContext().getString(R.string.lb_moreinfo) + "</a>"));
        	holder.tvLabelFunc.setTag(bitem.moreItem.link);
        	holder.tvLabelFunc.setOnClickListener(mListener);
        	holder.tvLabelFunc.setVisibility(bitem.moreItem.showLink ? View.VISIBLE : View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * Group row. The group is looked up again by GPK so the title, member count and photo are
	 * current, and the copy stored in the item is used when no local record exists. Tapping the
	 * row gives mListener the chosen MoimInfo.
	 */
	private View getViewMoimInfo(int position, View convertView, ViewGroup parent) {
    	ViewHolderMoim holder;
    	MoimDBAdapter dba = MoimDBAdapter.getInstance(getContext());
    	BoardItem bitem = getItem(position);
		if(bitem != null) {
        	if(convertView==null) {
        		holder = new ViewHolderMoim();
				convertView = mInflater.inflate(mResourceMoimItem, parent, false);

				holder.llMoimInfo = (LinearLayout)convertView.findViewById(R.id.llMoimInfo);
				holder.llMoimInfo.setVisibility(View.VISIBLE);
				holder.tvDividerMoimUp = (TextView)convertView.findViewById(R.id.tvDividerMoimUp);
				holder.ivMoimThumb = (CheckImageView) convertView.findViewById(R.id.ivMoimThumb);
				holder.tvMoimTitle = (TextView) convertView.findViewById(R.id.tvMoimTitle);
				holder.tvMoimMemo = (TextView) convertView.findViewById(R.id.tvMoimMemo);
				
				convertView.setTag(holder);
                convertView.setFocusable(false);
                convertView.setClickable(false);
        	}
        	else {
        		holder = (ViewHolderMoim) convertView.getTag();
        		holder.llMoimInfo.setVisibility(View.VISIBLE);
        	}
        	
        	int defIcon = R.drawable.icon_moim2;
        	
        	MoimInfo moimInfo = bitem.moimInfo;
        	MoimInfo tempMoimInfo = MoimDataManager.getInstance(getContext()).getMoimInfo(moimInfo.getGPK());
        	if(tempMoimInfo != null) {
        		moimInfo = tempMoimInfo;
        	}
        	
    		holder.llMoimInfo.setOnClickListener(mListener);
    		holder.llMoimInfo.setTag(moimInfo);
        	holder.tvMoimTitle.setText(moimInfo.getTitle());
        	// createTime is in seconds, so it is multiplied by 1000 to get the milliseconds Date
        	// expects. The memo reads as the creation date, a comma, then the joined-member count.
        	Date dtAt = new Date(moimInfo.createTime * 1000L);
        	String strAt = DateTimeUtil.getFormatString("yyyy.MM.dd", dtAt);
        	String strJoinedCnt = getContext().getString(R.string.msg_group_joined_cnt, "" + moimInfo.getAcceptMemberCount());
        	holder.tvMoimMemo.setText(strAt +  ", " + strJoinedCnt);

        	// Thumbnail priority: a stored photo decoded to at most 100x100, then the in-memory
        	// imsiThumb bytes when hasImsiThumb is set, then the group icon. A photo id with no
        	// stored data also falls back to the icon.
        	if(moimInfo.getPhotoid() > 0) {
				byte[] blob = MoimDBAdapter.getInstance(getContext()).getPhoto(moimInfo.getPhotoid(), "9");
				if(blob != null) {
					Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
					holder.ivMoimThumb.setImageBitmap(bmp);
				}
				else {
					holder.ivMoimThumb.setImageResource(defIcon);
				}
        	}
        	else if(moimInfo.hasImsiThumb){
				Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(moimInfo.imsiThumb, 100, 100);
				holder.ivMoimThumb.setImageBitmap(bmp);
			}
        	else {
				holder.ivMoimThumb.setImageResource(defIcon);
			}

        	// hide the divider when the previous row is a bottom label
        	if(_execMode == NearbigDef.EXEC_NFTYPE_WIFI && position > 0 && getItem(position - 1).searchType == 3) {
        		holder.tvDividerMoimUp.setVisibility(View.GONE);
        	}
        	else {
        		holder.tvDividerMoimUp.setVisibility(View.VISIBLE);
        	}
            
		}
		return convertView;
	}
	/**
	 * Chat row for a message inside the board list. A message with an owner id of zero or less is
	 * drawn in the sent bubble and any other in the received bubble. Within each bubble the data
	 * type picks file lists, contact cards, a calendar card, a media thumbnail or emoticon text.
	 * Dynamic children are removed before each rebuild because rows are recycled.
	 */
	private View getViewChatMessage(int position, View convertView, ViewGroup parent) {
    	ViewHolderChat holder;
    	MoimDBAdapter dba = MoimDBAdapter.getInstance(getContext());
    	BoardItem bitem = getItem(position);
		if(bitem != null) {
        	if(convertView==null) {
        		holder = new ViewHolderChat();
				convertView = mInflater.inflate(mResourceChatItem, parent, false);
				holder.llChatSend = (LinearLayout)convertView.findViewById(R.id.llChatSend);
				holder.llChatRecive = (LinearLayout)convertView.findViewById(R.id.llChatRecive);
				
				convertView.setTag(holder);
				convertView.setFocusable(false);
				convertView.setClickable(false);
        	}
        	else {
        		holder = (ViewHolderChat) convertView.getTag();
        	}
        	
			Context context = getContext();
			NMConfiguration conf = _conf;

			int _imgW = context.getResources().getDimensionPixelSize(R.dimen.photo_width_chat);
			int _imgH = context.getResources().getDimensionPixelSize(R.dimen.photo_height_chat);
			// Media thumbnails are fitted inside the chat photo dimensions and then enlarged by
			// 20%, so a fitted 200x150 becomes 240x180.
			float _imgScaleRate = 1.2f;
			ChatTools ctools = ChatTools.getInstance(context);
			int _fontHeight = AndroidTools.getFontHeight(conf.getDefChatRoomSetting().fontSize, context.getResources(), false);
			// Height of a standalone emoticon: the larger of three font heights and 60dp. A 40px
			// font at density 2 gives max(120, 120) = 120px.
			int _oneEmoHeight = Math.max(_fontHeight * 3, (int) AndroidTools.dipToPixels(context, 60));

        	// The row position as a string is passed to the file and card builders as their
        	// long-click parameter.
        	String lcParams = String.valueOf(position);
        	
			long msgId = bitem.chatMessage.getMsgId();
			int type = bitem.chatMessage.getDataType();
			String data = bitem.chatMessage.getMessage();
			int photoID = bitem.chatMessage.getPhotoID();
			long attFileNum = bitem.chatMessage.attFileNum;
			long msgAt = bitem.chatMessage.getMsgAt();
    		Date dateAt = new Date(msgAt);
    		String time = DateTimeUtil.getFormatStr4List(getContext(), dateAt);
    		
        	// Sent side. Both content containers lose their listeners and tags first, because each
        	// message type below sets up only one of them.
        	if (bitem.chatMessage.getOwnerID() <= 0) {
				holder.llChatSend.setVisibility(View.VISIBLE);
        		holder.llChatRecive.setVisibility(View.GONE);
				FrameLayout datalayoutS = (FrameLayout) holder.llChatSend.findViewById(R.id.cv_dataLayoutS);
				LinearLayout layoutSFS = (LinearLayout) holder.llChatSend.findViewById(R.id.cv_layoutSFileS);
				datalayoutS.setOnClickListener(null);
				datalayoutS.setClickable(false);
				datalayoutS.setTag(null);
				layoutSFS.setOnClickListener(null);
				layoutSFS.setClickable(false);
				layoutSFS.setTag(null);
				// File messages get a header reading "file send" for DTYPE_FILE and "shared"
				// otherwise. A DTYPE_FILE row shows the local file's name, its size from
				// File.length, which is 0 for a missing file, and a hidden status area.
				if (type == ChatMessage.DTYPE_SFILE || type == ChatMessage.DTYPE_FILE || type == ChatMessage.DTYPE_CLOUD) {
					datalayoutS.setVisibility(View.GONE);
					layoutSFS.setVisibility(View.VISIBLE);
					layoutSFS.removeAllViews();
					layoutSFS.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					if(layoutSFS.getBackground() == null) {
						layoutSFS.setBackgroundResource(R.drawable.chatgrayst);
					}

					TextView tv = new TextView(context);
					tv.setTextColor(Color.BLACK);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_label_middle));
					if(type == ChatMessage.DTYPE_FILE) {
						tv.setText(Html.fromHtml("<b> " + context.getString(R.string.lb_common_file_send) + " : </b>"));
					}
					else {
						tv.setText(Html.fromHtml("<b> " + context.getString(R.string.lb_common_file_shared) + " : </b>"));
					}
					// These are the params set just above, MATCH_PARENT and WRAP_CONTENT, so the
					// header matches the container's width.
					int width = layoutSFS.getLayoutParams().width;
					int height = layoutSFS.getLayoutParams().height;
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
					params.setMargins(10, 0, 0, 20);
					layoutSFS.addView(tv, params);

					if(type == ChatMessage.DTYPE_FILE) {
						File aFile = new File(data);
						String fileName = aFile.getName();
						String fileSize = AndroidTools.getFileSizeDisplayed(aFile.length());
						View vv = mInflater.inflate(R.layout.file_item_row4chat, null, false);
						ImageView iv  = (ImageView) vv.findViewById(R.id.ivIcon);
						iv.setImageResource(AndroidTools.getFileExtentionIcon(fileName, 0));
						TextView tvFName = (TextView) vv.findViewById(R.id.tvName);
						tvFName.setText(Html.fromHtml("<u>" + fileName + "</u>"));
						tvFName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_label_middle));
						TextView tvFSzie = (TextView) vv.findViewById(R.id.tvSize);
						tvFSzie.setText(fileSize);
						tvFSzie.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_label_micro));
						vv.findViewById(R.id.layoutStatus).setVisibility(View.INVISIBLE);

						width = layoutSFS.getLayoutParams().width;
						height = layoutSFS.getLayoutParams().height;
						layoutSFS.addView(vv, new LinearLayout.LayoutParams(width, height));
					}
					else if(type == ChatMessage.DTYPE_CLOUD) {
						// The file list ends before the first '['. A '[' at index 0 keeps the
						// whole string. Entries are separated by '%', so "a%b[x]" gives the
						// entries "a" and "b". The room's secret key, if any, is passed in for
						// secure rooms.
						int si = data.indexOf("[");
						String msg;
						if (si > 0) {
							msg = data.substring(0, si);
						} else {
							msg = data;
						}

						String[] line = msg.split("%");
						ChatRoomSecKeysItem chatRoomSecKeysItem = ChatTools.getChatRoomSecretKeysItem(context, -1, bitem.chatMessage.roomID, bitem.chatMessage.secKeyVer);
						for (int i = 0; i < line.length; i++) {
							FileItem fitem = ChatTools.getFileItem4Cloud(conf.getUOPK(), conf.getUDPK(), conf.getPhoneNum(), conf.getUserName(),
									bitem.chatMessage.roomNum, msgId, line[i], bitem.chatMessage.isSecureRoom, chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKey() : null);
							if (fitem != null) {
								View vv = mInflater.inflate(R.layout.file_item_row4chat, null, false);
								makeCloudFileUI(context, fitem, vv);

								width = layoutSFS.getLayoutParams().width;
								height = layoutSFS.getLayoutParams().height;
								LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height, 1.0f);
								params1.setMargins(context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_left), 0,
										context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_right), context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_row));
								layoutSFS.addView(vv, params1);
							}
						}
					}
					else {
						// Shared-file entries are split in the same way. Each valid entry becomes
						// a row built by makeShareFileUI with the current user's phone number as
						// owner.
						int si = data.indexOf("[");
						String msg;
						if(si > 0) {
							msg = data.substring(0, si);
						} else {
							msg = data;
						}

						String[] line = msg.split("%");
						for(int i=0; i<line.length; i++) {
							FileItem fitem = ChatTools.getFileItem(0L, conf.getUDPK(), line[i], 0, null, dba);
							if(fitem != null) {
								fitem.ownerPhone = conf.getPhoneNum();
								makeShareFileUI(context, layoutSFS, fitem, null, lcParams, null, false);
							}
						}
					}
					layoutSFS.setTag(bitem.chatMessage);
					layoutSFS.setOnClickListener(mListener);
				}
				else if (type == ChatMessage.DTYPE_CONTACT || type == ChatMessage.DTYPE_CONTACTFILE) {
					layoutSFS.setVisibility(View.VISIBLE);
					datalayoutS.setVisibility(View.GONE);
					layoutSFS.removeAllViews();
					layoutSFS.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					layoutSFS.setBackgroundResource(R.drawable.chatgrayst);
					ProtocolTools.makeVCardUI4Chat(context, false, type, msgId, data, layoutSFS, null, lcParams, null);
					layoutSFS.setTag(bitem.chatMessage);
					layoutSFS.setOnClickListener(mListener);
				}
				else if (type == ChatMessage.DTYPE_CALENDAR) {
					layoutSFS.setVisibility(View.VISIBLE);
					datalayoutS.setVisibility(View.GONE);
					layoutSFS.removeAllViews();
					layoutSFS.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					if(layoutSFS.getBackground() == null) {
						layoutSFS.setBackgroundResource(R.drawable.chatgrayst);
					}

					makeCalendarUI(context, layoutSFS, data, msgId, type, lcParams, null);

					layoutSFS.setTag(bitem.chatMessage);
					layoutSFS.setOnClickListener(mListener);
				}
				else if (type != ChatMessage.DTYPE_TEXT) {
					datalayoutS.setVisibility(View.VISIBLE);
					layoutSFS.setVisibility(View.GONE);
					ImageView ivSendThumb = (ImageView) holder.llChatSend.findViewById(R.id.cv_sendItemThumb);
					TextView tvImgText = (TextView) holder.llChatSend.findViewById(R.id.cv_sendImgText);
					ImageView ivSendTextIcon = (ImageView) holder.llChatSend.findViewById(R.id.cv_sendImgTextIcon);
					tvImgText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					tvImgText.setGravity(Gravity.CENTER);
					tvImgText.setVisibility(View.GONE);
					ivSendTextIcon.setVisibility(View.GONE);

					byte[] blob = dba.getPhoto(photoID, "9");
					if (blob != null) {
						Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, _imgW, _imgH);
						Point imgF = ImageUtils.calculateFitImage(bmp.getWidth(), bmp.getHeight(), _imgW, _imgH, null);
						ivSendThumb.getLayoutParams().width = (int) (imgF.x * _imgScaleRate);
						ivSendThumb.getLayoutParams().height = (int) (imgF.y * _imgScaleRate);
						ivSendThumb.setImageBitmap(bmp);
					} else {
						if (type == ChatMessage.DTYPE_VIDEO) {
							ivSendThumb.setImageResource(R.drawable.video);
						} else {
							ivSendThumb.setImageResource(R.drawable.photo);
						}
					}

					ivSendThumb.setVisibility(View.VISIBLE);
					datalayoutS.setTag(bitem.chatMessage);
					datalayoutS.setOnClickListener(mListener);
				}
				else {
					datalayoutS.setVisibility(View.GONE);
					layoutSFS.setVisibility(View.VISIBLE);
					layoutSFS.removeAllViews();
					layoutSFS.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					boolean bSpannableSet = true;
					// A message counts as a single emoticon code only when it starts with a
					// backspace character and '(' and its first ')' after index 0 is its last
					// character. "\b(smile)" qualifies; "\b(a)(b)" does not, because its first ')'
					// is at index 3.
					if (data.length() > 1 && data.charAt(0) == '\b' && data.charAt(1) == '(' && data.charAt(data.length() - 1) == ')' && data.indexOf(')', 1) == data.length() - 1) {
						EmoData emo = ctools.findEmoticon(data);
						if (emo != null) {
							bSpannableSet = false;
							// An emoticon whose kind is not 1 is shown as an image _oneEmoHeight
							// wide, with height scaled by aspect: a 64x48 bitmap at 120 gives
							// 120x90. If the bitmap fails to load, the text path is used instead.
							if (emo.kind != 1) {
								ImageView iv = new ImageView(context);
								iv.setScaleType(ScaleType.FIT_CENTER);
								Bitmap b = ctools.loadImageFromUrl(emo);
								if (b != null) {
									int sh = b.getHeight() * _oneEmoHeight / b.getWidth();
									iv.setImageBitmap(b);
									layoutSFS.addView(iv, new LinearLayout.LayoutParams(_oneEmoHeight, sh));
								} else {
									bSpannableSet = true;
								}
							}
						}
					}

					// Text bubble: the gray background is applied only when none is set.
					// getEmoText is given twice the font height for inline emoticons and a flag
					// saying whether the message has attached files.
					if (bSpannableSet) {
						if (layoutSFS.getBackground() == null) {
							layoutSFS.setBackgroundResource(R.drawable.chatgrayst);
						}

						TextView tvSendMsg = new TextView(context);
						tvSendMsg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 16f));
						tvSendMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, conf.getDefChatRoomSetting().fontSize);
						tvSendMsg.setTypeface(conf.getDefChatRoomSetting().getFontFace(context));
						tvSendMsg.setTextColor(Color.BLACK);
						tvSendMsg.setGravity(Gravity.TOP);
						tvSendMsg.setVisibility(View.VISIBLE);
						tvSendMsg.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
						tvSendMsg.setLinksClickable(false);
						tvSendMsg.setText(ctools.getEmoText(data, _fontHeight * 2, attFileNum != 0, position, null));
						tvSendMsg.setClickable(false);

						layoutSFS.getLayoutParams();
						layoutSFS.getLayoutParams();
						layoutSFS.addView(tvSendMsg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 16f));
					} else {
						// An emoticon drawn as an image sits without the bubble background.
						layoutSFS.setBackgroundDrawable(null);
					}

					layoutSFS.setTag(bitem.chatMessage);
					layoutSFS.setOnClickListener(mListener);
				}
				
				// Sent messages in this list are shown in the delivered state: the OK mark and
				// time are visible, and the failure button, progress bar and read count are
				// hidden.
				FrameLayout sentok = (FrameLayout) holder.llChatSend.findViewById(R.id.cv_sentok);
				ImageButton sentfail = (ImageButton)holder.llChatSend.findViewById(R.id.cv_sentfail);
				sentfail.setVisibility(View.GONE);
				sentok.setVisibility(View.VISIBLE);
				LinearLayout layout = (LinearLayout) holder.llChatSend.findViewById(R.id.cv_sendSucess);
				TextView tvSendStatus = (TextView)holder.llChatSend.findViewById(R.id.cv_sendStatus);
				tvSendStatus.setText(time);
				ProgressBar pbar = (ProgressBar) holder.llChatSend.findViewById(R.id.cv_sendProgress);
				TextView tvSendURCnt = (TextView) holder.llChatSend.findViewById(R.id.cv_sendReadCount);
				tvSendURCnt.setVisibility(View.INVISIBLE);
				pbar.setVisibility(View.GONE);
			}
        	else {
				// Received side. The sender comes from the chat member cache by owner id. When not
				// cached, a BaseMember is built from the phone, name and UOPK stored in the
				// message.
				holder.llChatSend.setVisibility(View.GONE);
				holder.llChatRecive.setVisibility(View.VISIBLE);
				BaseMember bmOwner = null;
				if(bmOwner==null) {
					bmOwner = ChatDataManager.getInstance(context).getCache(bitem.chatMessage.getOwnerID());
				}
				if(bmOwner == null) {
					String ownerPhone = bitem.chatMessage.getOwnerPhone();
					String ownerName = bitem.chatMessage.getOwnerName();
					bmOwner = new BaseMember(ownerPhone, ownerName);
					bmOwner.setUOPK(bitem.chatMessage.getOwnerUopk());
				}

				LinearLayout layoutContentsR = (LinearLayout) holder.llChatRecive.findViewById(R.id.cv_layoutContentR);
				LinearLayout cv_balloonR = (LinearLayout) holder.llChatRecive.findViewById(R.id.cv_balloonR);
				FrameLayout datalayoutR = (FrameLayout) holder.llChatRecive.findViewById(R.id.cv_dataLayoutR);
				LinearLayout layoutSFR = (LinearLayout) holder.llChatRecive.findViewById(R.id.cv_layoutSFileR);	
				// The whole received balloon is clickable and gives mListener the message.
				cv_balloonR.setTag(bitem.chatMessage);
				cv_balloonR.setOnClickListener(mListener);
				cv_balloonR.setClickable(true);
				// Non-text content is given the full row width. File types get a header first: a
				// "file send" label, a cloud header with its link hidden, or a shared-file header
				// with an "all download" link.
				if (type != ChatMessage.DTYPE_TEXT) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutContentsR.setLayoutParams(params);
					if (type == ChatMessage.DTYPE_SFILE || type == ChatMessage.DTYPE_FILE || type == ChatMessage.DTYPE_CLOUD) {
						datalayoutR.setVisibility(View.GONE);
						layoutSFR.setVisibility(View.VISIBLE);
						layoutSFR.removeAllViews();
						layoutSFR.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

						int width = layoutSFR.getLayoutParams().width;
						int height = layoutSFR.getLayoutParams().height;
						LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(width, height);
						params2.setMargins(10, 0, 0, 20);
						View vSF;
						if (type == ChatMessage.DTYPE_FILE) {
							TextView tvSF = new TextView(context);
							tvSF.setTextColor(Color.BLACK);
							tvSF.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_label_middle));
							tvSF.setText(Html.fromHtml("<b>" + context.getString(R.string.lb_common_file_send) + ":</b> "));
							layoutSFR.addView(tvSF, params2);
							vSF = tvSF;
						} else if (type == ChatMessage.DTYPE_CLOUD) {
							View vv = mInflater.inflate(R.layout.file_item_header4chat, null, false);
							TextView tvSFLink = (TextView) vv.findViewById(R.id.tvSFLink);
							tvSFLink.setVisibility(View.INVISIBLE);
							layoutSFR.addView(vv, params2);
							vSF = tvSFLink;
						} else {
							View vv = mInflater.inflate(R.layout.file_item_header4chat, null, false);
							TextView tvSFLink = (TextView) vv.findViewById(R.id.tvSFLink);
							tvSFLink.setText(Html.fromHtml("<a href=\"#\">" + context.getString(R.string.lb_common_all_download) + "</a>"));
							layoutSFR.addView(vv, params2);
							vSF = tvSFLink;
						}

						if (type == ChatMessage.DTYPE_FILE) {
							// datalayoutR's tag is only read here. When it is not an
							// AttachFileInfo already, one is built from the message id, type and
							// data, and its file name and size are shown. A size of zero or less
							// reads as "[none info]".
							AttachFileInfo ati = (AttachFileInfo) datalayoutR.getTag();
							if (ati == null) {
								ati = new AttachFileInfo(msgId, type, true, data);
							}

							View vv = mInflater.inflate(R.layout.file_item_row4chat, null, false);
							ImageView iv = (ImageView) vv.findViewById(R.id.ivIcon);
							iv.setImageResource(AndroidTools.getFileExtentionIcon(ati.fileName, 0));
							TextView tvFName = (TextView) vv.findViewById(R.id.tvName);
							tvFName.setText(ati.fileName);
							tvFName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_label_middle));
							TextView tvFSzie = (TextView) vv.findViewById(R.id.tvSize);
							if (ati.fileSize > 0) {
								tvFSzie.setText(AndroidTools.getFileSizeDisplayed(ati.fileSize));
							} else {
								tvFSzie.setText("[" + context.getString(R.string.lb_common_none_info) + "]");
							}
							tvFSzie.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_label_micro));
							vv.findViewById(R.id.layoutStatus).setVisibility(View.GONE);

							width = layoutSFR.getLayoutParams().width;
							height = layoutSFR.getLayoutParams().height;
							layoutSFR.addView(vv, new LinearLayout.LayoutParams(width, height));
						} else if (type == ChatMessage.DTYPE_CLOUD) {
							// Cloud entries are split on '%' without the '[' trimming used on the
							// sent side. Entries that do not parse are skipped, and each valid one
							// is built with the sender's identity.
							String[] line = data.split("%");
							ChatRoomSecKeysItem chatRoomSecKeysItem = ChatTools.getChatRoomSecretKeysItem(context, -1, bitem.chatMessage.roomID, bitem.chatMessage.secKeyVer);
							for (int i = 0; i < line.length; i++) {
								FileItem fitem = ChatTools.getFileItem4Cloud(bmOwner.getUOPK(), -1, bmOwner.getPhoneNum(), bmOwner.getName(), bitem.chatMessage.roomNum, msgId, line[i],
										bitem.chatMessage.isSecureRoom, chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKey() : null);
								if (fitem == null) continue;
								View vv = mInflater.inflate(R.layout.file_item_row4chat, null, false);
								makeCloudFileUI(context, fitem, vv);

								width = layoutSFR.getLayoutParams().width;
								height = layoutSFR.getLayoutParams().height;
								LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height, 0.1f);
								params1.setMargins(context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_left), 0,
										context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_right), context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_row));
								layoutSFR.addView(vv, params1);
							}
						} else {
							// Shared files from others: each parsed entry becomes a row with the
							// sender's phone number when known. Entries with shstatus below 7 are
							// collected by file id into a table. That table becomes the "all
							// download" link's tag, so its handler knows which files are still
							// downloadable.
							String[] line = data.split("%");
							Hashtable<Long, FileItem> dnfitems = new Hashtable<Long, FileItem>();
							ChatRoomSecKeysItem chatRoomSecKeysItem = ChatTools.getChatRoomSecretKeysItem(context, -1, bitem.chatMessage.roomID, bitem.chatMessage.secKeyVer);
							for (int i = 0; i < line.length; i++) {
								FileItem fitem = ChatTools.getFileItem(bmOwner.getUOPK(), -1, line[i], bitem.chatMessage.isSecureRoom, chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKey() : null, dba);
								System.out.println(">>>line:" + line[i] + " fitem:" + fitem);
								if (fitem != null) {
									if (bmOwner.getPhoneNum() != null) {
										fitem.ownerPhone = bmOwner.getPhoneNum();
									}

									if (fitem.shstatus < 7) {
										dnfitems.put(fitem.fileid, fitem);
									}
									makeShareFileUI(context, layoutSFR, fitem, null, lcParams, null, true);
								}
							}
							vSF.setTag(dnfitems);
						}
					}
					else if (type == ChatMessage.DTYPE_CONTACT || type == ChatMessage.DTYPE_CONTACTFILE) {
						layoutSFR.setVisibility(View.VISIBLE);
						datalayoutR.setVisibility(View.GONE);
						layoutSFR.removeAllViews();
						layoutSFR.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						params.weight = 1.0f;
						ProtocolTools.makeVCardUI4Chat(context, true, type, msgId, data, layoutSFR, null, lcParams, null);
					}
					else if (type == ChatMessage.DTYPE_CALENDAR) {
						layoutSFR.setVisibility(View.VISIBLE);
						datalayoutR.setVisibility(View.GONE);
						layoutSFR.removeAllViews();
						layoutSFR.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						makeCalendarUI(context, layoutSFR, data, msgId, type, lcParams, null);
					}
					else {
						LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						layoutContentsR.setLayoutParams(params1);
						datalayoutR.setVisibility(View.VISIBLE);
						layoutSFR.setVisibility(View.GONE);
						ImageView ivRecvThumb = (ImageView) holder.llChatRecive.findViewById(R.id.cv_recvItemThumb);
						TextView tvImgText = (TextView) holder.llChatRecive.findViewById(R.id.cv_recvImgText);
						ImageView ivTextIcon = (ImageView) holder.llChatRecive.findViewById(R.id.cv_recvImgTextIcon);
						tvImgText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						tvImgText.setGravity(Gravity.CENTER);
						tvImgText.setVisibility(View.GONE);
						ivTextIcon.setVisibility(View.GONE);
						byte[] blob = dba.getPhoto(photoID, "9");
						if (blob != null) {
							Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
							Point imgF = ImageUtils.calculateFitImage(bmp.getWidth(), bmp.getHeight(), _imgW, _imgH, null);
							ivRecvThumb.getLayoutParams().width = (int) (imgF.x * _imgScaleRate);
							ivRecvThumb.getLayoutParams().height = (int) (imgF.y * _imgScaleRate);
							ivRecvThumb.setImageBitmap(bmp);
						} else {
							if (bitem.chatMessage.isSecureRoom == 1) {
								if (type == ChatMessage.DTYPE_VIDEO) {
									ivRecvThumb.setImageResource(R.drawable.video);
								} else {
									ivRecvThumb.setImageResource(R.drawable.photo_lock);
								}
							} else {
								if (type == ChatMessage.DTYPE_VIDEO) {
									ivRecvThumb.setImageResource(R.drawable.video);
								} else {
									ivRecvThumb.setImageResource(R.drawable.photo);
								}
							}
						}
					}
				} else {
					// Received text wraps its content. A null message is treated as an empty
					// string, and the emoticon check matches the sent side.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutContentsR.setLayoutParams(params);
					datalayoutR.setVisibility(View.GONE);
					layoutSFR.setVisibility(View.VISIBLE);
					layoutSFR.removeAllViews();
					LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutSFR.setLayoutParams(params1);

					boolean bSpannableSet = true;
					if (data == null) {
						data = "";
					} else if (data.length() > 1 && data.charAt(0) == '\b' && data.charAt(1) == '(' && data.charAt(data.length() - 1) == ')' && data.indexOf(')', 1) == data.length() - 1) {
						EmoData emo = ctools.findEmoticon(data);
						if (emo != null) {
							bSpannableSet = false;
							if (emo.kind != 1) {
								ImageView iv = new ImageView(context);
								iv.setScaleType(ScaleType.FIT_CENTER);
								Bitmap b = ctools.loadImageFromUrl(emo);
								if (b != null) {
									int sh = b.getHeight() * _oneEmoHeight / b.getWidth();
									iv.setImageBitmap(b);
									layoutSFR.addView(iv, new LinearLayout.LayoutParams(_oneEmoHeight, sh));
								} else {
									bSpannableSet = true;
								}
							}
						}
					}

					if (bSpannableSet) {
						TextView tvSendMsg = new TextView(context);
						tvSendMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, conf.getDefChatRoomSetting().fontSize);
						tvSendMsg.setTypeface(conf.getDefChatRoomSetting().getFontFace(context));
						tvSendMsg.setTextColor(Color.BLACK);
						tvSendMsg.setVisibility(View.VISIBLE);
						tvSendMsg.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
						tvSendMsg.setLinksClickable(false);
						tvSendMsg.setText(ctools.getEmoText(data, _fontHeight * 2, attFileNum != 0, position, null));
						tvSendMsg.setClickable(false);

						layoutSFR.getLayoutParams();
						int height = layoutSFR.getLayoutParams().height;
						LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
						layoutSFR.addView(tvSendMsg, params2);
					} else {
						// Resource id 0 removes the bubble background behind a received emoticon
						// image.
						layoutSFR.setBackgroundResource(0);
					}
				}
        		// The sender name is taken from the message, not from the cached member record.
        		TextView tvRecvOwner = (TextView)holder.llChatRecive.findViewById(R.id.cv_recvOwner);
        		if(bmOwner != null) {
        			tvRecvOwner.setText(bitem.chatMessage.getOwnerName());
        		}
        		TextView tvRecvStatus = (TextView)holder.llChatRecive.findViewById(R.id.cv_recvStatus);
				tvRecvStatus.setText(time);
				TextView tvRecvURCnt = (TextView) holder.llChatRecive.findViewById(R.id.cv_recvReadCount);
				tvRecvURCnt.setVisibility(View.GONE);
        	}
		}
		return convertView;
	}
	
	
	/**
	 * Builds one shared-file row and adds it to layoutParent. Local files are looked up only when
	 * both storage permissions are granted. A received file is looked up for the current user and
	 * otherwise expected in the shared-file directory under its own name; a sent file is looked up
	 * for its owner.
	 */
	private void makeShareFileUI(Context context, LinearLayout layoutParent, FileItem fitem, View.OnClickListener l, String lcParams, View.OnLongClickListener lcL, boolean isRecv) {
		
		boolean bREAD_EXTERNAL_STORAGE, bWRITE_EXTERNAL_STORAGE;
		bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		int fileIcon = AndroidTools.getFileExtentionIcon(fitem.fileName, 0);
		File savedFile = null;
		if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
			if(isRecv) {
				long myUOPK = NMConfiguration.getInstance(context).getUOPK();
				savedFile = BoardTools.checkValidSavedFile(fitem, myUOPK, MoimDBAdapter.getInstance(context));
				if(savedFile == null || !savedFile.exists() || !savedFile.isFile()) {
					savedFile = new File(_conf.getNearFileSFDirPath(), fitem.fileName);
				}
			}
			else {
				savedFile = BoardTools.checkValidSavedFile(fitem, fitem.ownerUopk, MoimDBAdapter.getInstance(context));
			}
		}
		View parentView;
		boolean bShowPreview = false;
		// The preview layout is used only for an image- or video-type file that exists locally
		// with exactly the expected size. A 1000-byte file that is expected to be 1024 bytes gets
		// the plain row.
		if(savedFile != null && savedFile.exists() && savedFile.length()==fitem.fileSize &&
				(fileIcon==R.drawable.ftype_img || fileIcon==R.drawable.ftype_avi)) {
			parentView = mInflater.inflate(R.layout.file_item_row4chatpv, null, false);
			bShowPreview = true;
		}
		else {
			parentView = mInflater.inflate(R.layout.file_item_row4chat, null, false);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(layoutParent.getLayoutParams().width, layoutParent.getLayoutParams().height, 1.0f);
		params.setMargins(context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_left), 0,
				context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_right), context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_row));
		layoutParent.addView(parentView, params);
		
		ImageView iv  = (ImageView) parentView.findViewById(R.id.ivIcon);
        iv.setImageResource(fileIcon);
        
        TextView tvFName = (TextView) parentView.findViewById(R.id.tvName);
        // Received names are gray when shstatus is 7 and blue otherwise. Sent rows keep the
        // layout's color.
        if(isRecv) {
	        if(fitem.shstatus == 7) {
	        	tvFName.setTextColor(0xFF808080);
	        }
	        else {
	        	tvFName.setTextColor(0xFF1C5EC1);
	        }
        }
        tvFName.setText(fitem.fileName);
       	tvFName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_label_middle));
        
        TextView tvFSzie = (TextView) parentView.findViewById(R.id.tvSize);
        
        // For received files with shstatus -1 or 7 the size is followed by that status's text in
        // brackets.
        if(isRecv && (fitem.shstatus == -1 || fitem.shstatus == 7)) {
        	tvFSzie.setText(AndroidTools.getFileSizeDisplayed(fitem.fileSize) + " [" + AndroidTools.getSHStatusStr(fitem.shstatus) + "]");
        }
        else {
        	tvFSzie.setText(AndroidTools.getFileSizeDisplayed(fitem.fileSize));
        }
        tvFSzie.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_label_micro));
        if(bShowPreview) {
        	ViewGroup layoutPreview = (ViewGroup) parentView.findViewById(R.id.layoutPreview);
            ImageView ivPreview = (ImageView) layoutPreview.findViewById(R.id.ivPreview);
            ImageView ivVideoPlay = (ImageView) layoutPreview.findViewById(R.id.ivVideoPlay);
            ProgressBar bar = (ProgressBar) layoutPreview.findViewById(R.id.pbLoading);
            layoutPreview.setVisibility(View.VISIBLE);
            ivPreview.setVisibility(View.VISIBLE);
            // The preview loads the local file path through Glide, centre-cropped with a fade-in.
            // Video files get the same load plus the play overlay.
            if(fileIcon == R.drawable.ftype_img) {
                ivVideoPlay.setVisibility(View.GONE);
            	Glide.with(context)
            	.load(savedFile.getAbsolutePath())
            	.centerCrop()
        		.placeholder(R.drawable.no_media)
        		.animate(R.anim.fade_in)
        		.into(ivPreview);
            }
            else {
                ivVideoPlay.setVisibility(View.VISIBLE);
            	Glide.with(context)
            	.load(savedFile.getAbsolutePath())
            	.centerCrop()
        		.placeholder(R.drawable.no_media)
        		.animate(R.anim.fade_in)
        		.into(ivPreview);
            }
        }
        else {
        	// Without a preview, the status area shows for shstatus values from -8 to 5. A running
        	// PunchClient sets the progress bar. Otherwise the stored transfer percent is shown
        	// when above zero, and the bar is hidden when it is not.
        	if(fitem.shstatus > -9 && fitem.shstatus < 6){
        		parentView.findViewById(R.id.layoutStatus).setVisibility(View.VISIBLE);
            	ProgressBar pbStatus = (ProgressBar)parentView.findViewById(R.id.pbStatus);
            	if(PunchClient.getInstance(null) != null) {
                	PunchClient.getInstance(null).setSHStatus(pbStatus, fitem.ownerUdpk, fitem.fileid, fitem.shstatus, MoimDBAdapter.getInstance(context).getSHTransferPercent(fitem.ownerUdpk,  fitem.fileid));
            	}
            	else {
            		int transper = MoimDBAdapter.getInstance(context).getSHTransferPercent(fitem.ownerUdpk,  fitem.fileid);
            		if(transper > 0) {
            			pbStatus.setProgress(transper);
            			pbStatus.setVisibility(View.VISIBLE);
            		}
            		else {
            			pbStatus.setVisibility(View.INVISIBLE);
            		}
            	}
        	}
        	else {
        		parentView.findViewById(R.id.layoutStatus).setVisibility(View.INVISIBLE);
        	}
        }
	}
	/**
	 * Fills an inflated file row for a cloud file: an icon for its cloud type, a blue name, the
	 * size and a hidden status area. The caller adds the row to its container.
	 */
	private void makeCloudFileUI(Context context, FileItem fitem, View parentView) {
        ImageView iv  = (ImageView) parentView.findViewById(R.id.ivIcon);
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
	 * Builds a calendar card from serialized calendar data and adds it to layoutParent. Long click
	 * is attached only when both lcParams and lcL are non-null.
	 */
	private void makeCalendarUI(Context context, ViewGroup layoutParent, String data, long msgId, int dataType, String lcParams, View.OnLongClickListener lcL) {
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(layoutParent.getLayoutParams().width, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_left), 0,
				context.getResources().getDimensionPixelSize(R.dimen.chatview_item_margin_right), 0);

		View vv = mInflater.inflate(R.layout.vcal_item_row4chat, null, false);
		if(lcParams != null && lcL != null) {
			vv.setLongClickable(true);
			vv.setOnLongClickListener(_longClickListener);
			vv.setTag(R.id.LongClick_TagKey, lcParams);
		}
		
		TextView tvTitle = (TextView) vv.findViewById(R.id.tvCalTitle);
		TextView tvInfo = (TextView) vv.findViewById(R.id.tvCalInfo);

		// Parsed keys: T is the title, defaulting to the "schedule" label. M is the memo, L the
		// place, S the start in "yyyyMMddHHmmss" read as GMT (the current time when absent), and J
		// equal to "1" means all-day. With M="lunch" and L="hall" the info lines are the memo
		// line, the place line and the formatted time, joined by newlines.
		Map<String, String> vmap = ProtocolTools.parseCalendar(data);
		String title = vmap.get("T");
		if(title == null) {
			title = NeMoimActivity.getContext().getString(R.string.lb_common_schedule);
		}
		tvTitle.setText(title);
		StringBuilder sbText = new StringBuilder();
		String memo=vmap.get("M");
		if(memo != null) {
			sbText.append(context.getString(R.string.lb_common_memo) + ":"+memo);
		}
		String loc=vmap.get("L");
		if(loc != null) {
			if(sbText.length()>0) {
				sbText.append("\n");
			}
			sbText.append(context.getString(R.string.lb_common_place) + ":"+loc);
		}
		
		String val=vmap.get("S");
		Calendar cDate = null;
		if(val != null) {
			cDate = DateTimeUtil.toCalendarGMTZero(val, "yyyyMMddHHmmss");
		}
		else {
			cDate = DateTimeUtil.getNow();
		}
		
		if(sbText.length()>0) {
			sbText.append("\n");
		}
		
		String allday = vmap.get("J");
		if(allday != null && allday.equals("1")) {
			sbText.append(DateTimeUtil.getFormatedDate(cDate.getTime(), context.getString(R.string.lb_common_timeview_ymd_allday)));
		}
		else {
			sbText.append(DateTimeUtil.getFormatedDate(cDate.getTime(), context.getString(R.string.lb_common_timeview_ymdhm)));
		}
		
		tvInfo.setText(sbText.toString());
		
		layoutParent.addView(vv, params);
	}

	/**
	 * Adapter for a pager of image or video attachments. It sizes pages from the outer adapter's
	 * view dimensions and records the tallest image height it has laid out, capped at half the
	 * view height in portrait or 12/15 of it in landscape. A 1770px height gives a cap of 885px.
	 */
	private class ImageAdapterVF extends ArrayAdapter<BIAttachFile> {
		private BoardItem _bitem;
		private int adapterHeight;
		private int adapterMaxHeight;
		public BoardItem getBoardItem() {
			return _bitem;
		}
		public ImageAdapterVF(Context context, BoardItem bitem, ArrayList<BIAttachFile> objects) {
			super(context, R.layout.board_item_image, objects);
			_bitem = bitem;
			if(_viewWidth <= _viewHeight) {
				adapterMaxHeight = (int) (_viewHeight * 0.5f);
			}
			else {
				adapterMaxHeight = _viewHeight * 12 / 15;
			}
		}
		
		/**
		 * Refilling resets the recorded height, so it reflects only the new items once they are
		 * bound.
		 */
		public void setList(ArrayList<BIAttachFile> list) {
			clear();
			adapterHeight = 0;
			if(android.os.Build.VERSION.SDK_INT >= 11) {
				addAll11(list);
			}
			else {
				for(int i=0; i<list.size(); i++) {
					add(list.get(i));
				}
			}
		}
		
		/**
		 * The height grows only as getView binds pages, so before any page is drawn this returns
		 * 0, or the cap if that is smaller.
		 */
		public int getAdapterHeight() {
			return Math.min(adapterHeight, adapterMaxHeight);
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void addAll11(ArrayList<BIAttachFile> list) {
			addAll(list);
		}
		
		/**
		 * Only the first page receives the progress bar, which the model loader is given. Pages
		 * are square at _viewWidth, except when the parent post's bType is 2, where height wraps
		 * the content.
		 */
		@Override
		public View getView(int position, View llimg, ViewGroup parent) {
			BIAttachFile batf = getItem(position);
			if(batf != null) {
				if(llimg==null) {
					llimg = mInflater.inflate(R.layout.board_item_image, null);
				}

				ProgressBar pbLoading = (position==0) ? (ProgressBar)llimg.findViewById(R.id.pbLoading) : null;
				if(batf.getParent().bType != 2) {
					llimg.setLayoutParams(new FrameLayout.LayoutParams(_viewWidth, _viewWidth));
				}
				else {
					llimg.setLayoutParams(new FrameLayout.LayoutParams(_viewWidth, FrameLayout.LayoutParams.WRAP_CONTENT));
				}
				llimg.setVisibility(View.VISIBLE);
				llimg.setOnClickListener(mListener);
				llimg.setTag(batf);
				
				ImageView ivImage = (ImageView)llimg.findViewById(R.id.ivImagePhoto);
				if(batf.fileType == 1){
					llimg.findViewById(R.id.ivVideoPlay).setVisibility(View.GONE);
					
					// Stored width 0 means unknown, so the image wraps its content. A positive
					// width is fitted to the full view width within 20px margins. The maximum
					// height is 50/76 of the view height in portrait or 12/15 in landscape, so
					// 1770 gives 1164px.
					int thumbnail_width = batf.fileW;
					int thumbnail_height = batf.fileH;
					if(thumbnail_width == 0) {
						thumbnail_width = ViewGroup.LayoutParams.WRAP_CONTENT; //디폴트
						thumbnail_height = ViewGroup.LayoutParams.WRAP_CONTENT; //디폴트
					}
					else if(thumbnail_width > 0){
						Point imgF = ImageUtils.calculateFitImageFullWidth(thumbnail_width, thumbnail_height, _viewWidth-20, _viewHeight-20, null);
						thumbnail_width = imgF.x;
						thumbnail_height = imgF.y;
					}
					if(_viewWidth <= _viewHeight) {
						ivImage.getLayoutParams().width = thumbnail_width;
						ivImage.getLayoutParams().height = thumbnail_height;
						ivImage.setMaxHeight(_viewHeight * 50 / 76);						
					}
					else {
						ivImage.getLayoutParams().width = thumbnail_width;
						ivImage.getLayoutParams().height = thumbnail_height;
						ivImage.setMaxHeight(_viewHeight * 12 / 15);
					}
					// WRAP_CONTENT is a negative constant, so an image of unknown size never
					// raises the recorded height.
					adapterHeight = Math.max(adapterHeight, thumbnail_height);
					
					ivImage.setScaleType(ScaleType.CENTER_CROP);
					ivImage.setBackgroundColor(Color.TRANSPARENT);
					final ProgressBar bar = pbLoading;
					Glide.with(getContext())
						.using(new BoardAttachFileInfoModelLoader(getContext(), pbLoading, false, _bitem.targetMoimID))
						.load(batf)
						.asBitmap()
						.centerCrop()
						.fitCenter()
						.error(R.drawable.image_error)
						.diskCacheStrategy(DiskCacheStrategy.NONE)
			    		.into(new BitmapImageViewTarget(ivImage) {
			    			@Override
			    			public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
			    				super.onResourceReady(bitmap, anim);
								// After the bitmap arrives, the progress bar is hidden. When the
								// bar's tag holds a BaseAdapter, that adapter is notified so its
								// list can be measured again around the loaded image.
								if (bar != null) {
									android.os.Handler handler = new android.os.Handler();
									handler.post(new Runnable() {
										@Override
										public void run() {
											bar.setVisibility(View.GONE);
											if (bar.getTag() != null && bar.getTag() instanceof BaseAdapter) {
												((BaseAdapter) bar.getTag()).notifyDataSetChanged();
											}
										}
									});
								}
			    			}
			    		});
				}
				else {
					// Video pages are fitted into a box the full view width wide and two thirds as
					// tall, with the play overlay shown.
					ivImage.setScaleType(ScaleType.FIT_CENTER);
					ivImage.getLayoutParams().width = _viewWidth;
					ivImage.getLayoutParams().height = _viewWidth*2/3;
					ivImage.setBackgroundColor(Color.TRANSPARENT);
					llimg.findViewById(R.id.ivVideoPlay).setVisibility(View.VISIBLE);
					final ProgressBar bar = pbLoading;
					Glide.with(getContext())
						.using(new BoardAttachFileInfoModelLoader(getContext(), pbLoading, false, _bitem.targetMoimID))
						.load(batf)
						.asBitmap()
						.centerCrop()
						.fitCenter()
						.error(R.drawable.image_error)
						.diskCacheStrategy(DiskCacheStrategy.NONE)
			    		.into(new BitmapImageViewTarget(ivImage) {
			    			@Override
			    			public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
			    				super.onResourceReady(bitmap, anim);
								if (bar != null) {
									android.os.Handler handler = new android.os.Handler();
									handler.post(new Runnable() {
										@Override
										public void run() {
											bar.setVisibility(View.GONE);
											if (bar.getTag() != null && bar.getTag() instanceof BaseAdapter) {
												((BaseAdapter) bar.getTag()).notifyDataSetChanged();
											}
										}
									});
								}
			    			}
			    		});
				}
			}
			return llimg;
		}
	}
	
	protected Extractor hashTagExtr;
	/**
	 * Clickable span for one hashtag. Its tag includes the leading '#'. In a search screen whose
	 * current fragment is a board list in mode 70, a click runs the search in that fragment.
	 * Otherwise it opens the board list activity as a popup in keyword-search mode, with CLEAR_TOP
	 * so an existing instance above it in the task is reused.
	 */
	public class SharpTagClickableSpan extends ClickableSpan {
	    private String tag;
	    private final int mColor;
	    public SharpTagClickableSpan(String tag) {
	        this.tag = tag;
	        mColor = Color.BLUE;
	    }
	    @Override
	    public void onClick(View widget) {
	    	Context rootContext = getContext();
	    	if(rootContext instanceof SearchBoardActivity) {
	    		SearchBoardActivity sbAct = (SearchBoardActivity)rootContext;
	    		Fragment fr = sbAct.getFragmentManager().findFragmentById(R.id.fragment_place);
	    		if(fr != null && fr instanceof BoardListViewLmFragment) {
	    			BoardListViewLmFragment blvlf = (BoardListViewLmFragment)fr;
	    			if(blvlf.getExecMode()==70) {
	    				blvlf.searchKeyWord(true, tag);
	    				return;
	    			}
	    		}
	    	}
	    	
	    	Intent it = new Intent(getContext(), BoardListViewLmActivity.class);
	    	it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	it.putExtra("_isPopup", true);
	    	it.putExtra("_execMode", NearbigDef.EXEC_BOARDLIST_SEARCHKEY);
	    	it.putExtra("_searchKeyWord", tag);
	    	getContext().startActivity(it);
	    }       
	    public void setTag(String tag) {
	    	this.tag = tag;
	    }
	    public String getTag() {
	    	return this.tag;
	    }
	    /**
	     * Hashtags are drawn underlined in the fixed blue set in the constructor, whatever the
	     * TextView's link color.
	     */
	    @Override
	    public void updateDrawState(TextPaint ds) {// override updateDrawState
	        ds.setUnderlineText(true); // set to false to remove underline
	        ds.setColor(mColor);
	    }
	}

}
