/*
 * Renders FileItem rows for a list view, where each row is either a section label or a file entry.
 * getView picks the row kind: a label row gets its title and an optional action link whose tag
 * names the action, and a file row goes to the static drawFileItem. drawFileItem takes all the
 * adapter's state as parameters, so it can fill any view inflated from the same layout. The
 * adapter registers itself as every checkbox's click listener, so onClick keeps _checkItems in
 * step with the boxes, and showCheckBox(false) empties that selection. Row clicks, long clicks and
 * the accept button go to listeners the caller supplies.
 */
package com.melrenia.nearbig.board;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.glide.SFileThumbModelLoader;
import com.melrenia.nearbig.manager.JiinDataManager;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.punch.PunchClient;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.DateTimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class FileListViewAdapter extends ArrayAdapter<FileItem> implements OnClickListener {

	private int mResource;
	private LayoutInflater mInflater;
	private OnClickListener mListener;
	
	/**
	 * Display mode handed to drawFileItem; the values 1, 2, 3, 4, 5 and 20 each change which parts
	 * of a file row are shown.
	 */
	private int _flvMode;
	OnLongClickListener _longClickListener = null;
	/**
	 * File id whose row is drawn with the highlight background; 0 or below highlights no row.
	 */
	private long _notiSID = 0;
	private boolean _bShowCB = false;
	/**
	 * Items whose checkboxes are ticked; drawFileItem reads it to restore the tick when a row view
	 * is reused, and getCheckedItems returns this same list rather than a copy.
	 */
	ArrayList<FileItem> _checkItems = new ArrayList<FileItem>();

	private MoimDBAdapter dba;
	private NMConfiguration conf;
	private JiinDataManager jmanager;
	private  View.OnClickListener _btnListener;
	
	public FileListViewAdapter(Context context, int resource, int flvMode, 
			long notiSID, ArrayList<FileItem> fileItem, 
			OnClickListener listener, OnLongClickListener longListener
			, OnClickListener btnListener) {
		
		super(context, resource, fileItem);
		mResource = resource;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		_flvMode = flvMode;
		_notiSID = notiSID;
		mListener = listener;
		conf = NMConfiguration.getInstance(context);
		dba = MoimDBAdapter.getInstance(context);
		jmanager = JiinDataManager.getInstance(context);
		_longClickListener = longListener;
		_btnListener = btnListener;
	}
	public void setMode(int flvMode) { _flvMode = flvMode; }
	
	/**
	 * Hiding the checkboxes drops the selection, so showing them again starts with nothing ticked;
	 * nothing here redraws the list, so the caller must refresh it for the change to appear.
	 */
	public void showCheckBox(boolean bSet) { 
		_bShowCB = bSet;
		if(!bSet) _checkItems.clear();
	}
	public boolean isShowCheckBox() { return _bShowCB; }

	@Override
	public void onClick(View v) {
		
		// Each checkbox carries its FileItem as tag, set in drawFileItem; the contains checks keep
		// the list free of duplicates and make unticking an item that was never added a no-op.
		if(v instanceof CheckBox) {
			CheckBox cb = (CheckBox) v;
			
			FileItem item = (FileItem) v.getTag();
			if(cb.isChecked()) {
				if( !_checkItems.contains(item) )
					_checkItems.add(item);
			}else {
				if( _checkItems.contains(item) )
					_checkItems.remove(item);
			}
		}
	}
	
	public ArrayList<FileItem> getCheckedItems() { return _checkItems; }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FileItem ai = null;
		
		ai = getItem(position);
		// A null item yields a null view rather than an empty row.
		if (ai != null) {
			// A non-null convertView is a recycled row that may still show an earlier label or
			// file, which is why both branches set the visibility of every section they use.
			if (convertView == null) {
				convertView = mInflater.inflate(mResource, null);
			}
			convertView.setFocusable(true);
			convertView.setClickable(true);

			// label row instead of a file entry
			if(ai.ownerUopk == -9) {
				convertView.findViewById(R.id.layout_Label).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.layout_data).setVisibility(View.GONE);
				convertView.findViewById(R.id.layoutStatus).setVisibility(View.GONE);
				convertView.findViewById(R.id.btnF).setVisibility(View.GONE);
				TextView tvTitle = (TextView) convertView.findViewById(R.id.tvLabelTitle);
				tvTitle.setVisibility(View.VISIBLE);
				tvTitle.setText(ai.fileName);
				TextView tvFunc = (TextView) convertView.findViewById(R.id.tvLabelFunc);
				// With dstatus other than 'S' and shstatus up to 20 the link is shown: shstatus 7
				// tags it _DELDNDONE, 6 _DELUPDONE and 8 to 20 _DELFAILNOMORE, all with the
				// delete-list text; 0 to 5 tags it _CANCELALL and any negative value
				// _CANCELALLREQ, both with the cancel-all text. Otherwise the link is hidden.
				// Because every link shares mListener, the tag is what distinguishes the actions.
				if(ai.dstatus != 'S' && ai.shstatus <= 20) {
					if(ai.shstatus > 5) {
						tvFunc.setVisibility(View.VISIBLE);
						tvFunc.setText(Html.fromHtml("<a href=\"#\">"+getContext().getString(R.string.lb_dellist)+"</a>"));
						if(mListener != null) tvFunc.setOnClickListener(mListener);
						if(ai.shstatus == 7 ) {
							tvFunc.setTag("_DELDNDONE");
						}else if(ai.shstatus == 6 ) {
							tvFunc.setTag("_DELUPDONE");
						}else tvFunc.setTag("_DELFAILNOMORE");
					}else if(ai.shstatus >= 0) {
						tvFunc.setVisibility(View.VISIBLE);
						tvFunc.setText(Html.fromHtml("<a href=\"#\">"+getContext().getString(R.string.lb_cancelall)+"</a>"));
						if(mListener != null) tvFunc.setOnClickListener(mListener);
						tvFunc.setTag("_CANCELALL");
					}else {
						tvFunc.setVisibility(View.VISIBLE);
						tvFunc.setText(Html.fromHtml("<a href=\"#\">"+getContext().getString(R.string.lb_cancelall)+"</a>"));
						if(mListener != null) tvFunc.setOnClickListener(mListener);
						tvFunc.setTag("_CANCELALLREQ");
					}
				}else tvFunc.setVisibility(View.GONE);
			}else {
				convertView.findViewById(R.id.layout_Label).setVisibility(View.GONE);
				drawFileItem(getContext(), _flvMode, ai, _notiSID, _bShowCB, _checkItems, this, dba, conf, jmanager, 
						mListener, _longClickListener, _btnListener, convertView);
			}
		}else {
			return null;
		}

		return convertView;
	}
	
	/**
	 * Sets every part of a file row from ai, resetting visibility each time because convertView
	 * may be recycled; a null checkItems keeps the checkbox hidden.
	 */
	public static void drawFileItem(Context context, int flvMode, FileItem ai, long notiSID, 
				boolean bSowhCheckBox, ArrayList<FileItem> checkItems
				, OnClickListener cbListener
				, MoimDBAdapter dba, NMConfiguration conf
				, JiinDataManager jmanager
				, OnClickListener listener, OnLongClickListener longListener
				, View.OnClickListener btnListener
				, View convertView
			) {
		convertView.findViewById(R.id.btnF).setVisibility(View.GONE);
		View ldata = convertView.findViewById(R.id.layout_data);
		
		// Only the row whose fileid matches a positive notiSID gets the highlight colour; every
		// other row is set to 0, which also clears a highlight left on a recycled view.
		if((notiSID > 0) && (notiSID == ai.fileid)) ldata.setBackgroundColor(0xFFFEF7BB);
		else ldata.setBackgroundColor(0);
		ldata.setVisibility(View.VISIBLE);
		
		CheckBox cbItem = (CheckBox) convertView.findViewById(R.id.cbItem);
		cbItem.setOnClickListener(cbListener);
		cbItem.setTag(ai);
		if(bSowhCheckBox && checkItems != null) {
			if(checkItems.contains(ai))	cbItem.setChecked(true);
			else cbItem.setChecked(false);
			cbItem.setVisibility(View.VISIBLE);
		}else cbItem.setVisibility(View.GONE);

		ImageView ivFIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
		ImageView ivStatus = (ImageView) convertView.findViewById(R.id.ivStatus);
		TextView tvFName = (TextView) convertView.findViewById(R.id.tvName);
		tvFName.setText(ai.fileName);
		TextView tvFTime = (TextView) convertView.findViewById(R.id.tvTime);
		tvFTime.setVisibility(View.VISIBLE);
		// fType 9 rows skip size, owner lookup and status, and instead show the board-target label
		// followed by ownerPhone in the else branch below.
		if(ai.fType != 9) {
			convertView.findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
			TextView tvFSzie = (TextView) convertView.findViewById(R.id.tvSize);
			tvFSzie.setVisibility(View.VISIBLE);
			if(ai.dstatus == 'S')
				tvFSzie.setText(AndroidTools.getFileSizeDisplayed(ai.fileSize)+" "+context.getString(R.string.lb_common_send));
			else 	tvFSzie.setText(AndroidTools.getFileSizeDisplayed(ai.fileSize));
			Button btnF = (Button) convertView.findViewById(R.id.btnF);
			if(flvMode != 4) {
				TextView tvOwner = (TextView) convertView.findViewById(R.id.tvOwner);
				// When no cached name exists, the placeholder name is shown and checkJIIN is asked
				// to look up ownerUopk.
				String sFOwner = dba.getCachedName(ai.ownerUopk, null);
				if(sFOwner == null) {
					sFOwner = context.getString(R.string.lb_noname);
					jmanager.checkJIIN(ai.ownerUopk, true);
				}
				// An alternateProfileCode other than -1 replaces the looked-up name: the user's
				// own UOPK or code 1 gives the "me" label, 5 and 55 the friend and
				// friend-of-friend labels, and any other code the anonymous label.
				if(ai.alternateProfileCode != -1) {
					if( ai.ownerUopk == NMConfiguration.getInstance(context).getUOPK() ) {
						sFOwner = context.getString(R.string.lb_common_me);
					}else {
						switch(ai.alternateProfileCode) {
						case 1:
							sFOwner = context.getString(R.string.lb_common_me);
							break;
						case 5:
							sFOwner = context.getString(R.string.lb_alternate_profile_name_friend);
							break;
						case 55:
							sFOwner = context.getString(R.string.lb_alternate_profile_name_friend_of_friend);
							break;
						default:
							sFOwner = context.getString(R.string.lb_alternate_profile_name_anonymous);
							break;
						}
					}
				}
				tvOwner.setText(sFOwner);
	
				// Modes 1 and 5 hide both the accept button and the status area. Other modes
				// choose among four cases: the accept button for shstatus -2, a hidden status for
				// dstatus 'S', a transfer status for shstatus above -9, and a presence dot
				// otherwise.
				if(flvMode == 1 || flvMode == 5) {
					btnF.setVisibility(View.GONE);
					convertView.findViewById(R.id.layoutStatus).setVisibility(View.GONE);
				}else {
					if(ai.shstatus == -2) {
						convertView.findViewById(R.id.layoutStatus).setVisibility(View.GONE);
						btnF.setText(R.string.lb_common_accept);
						btnF.setVisibility(View.VISIBLE);
						btnF.setOnClickListener(btnListener);
						btnF.setTag(ai);
					}else {
						btnF.setVisibility(View.GONE);
						if(ai.dstatus == 'S') {
							convertView.findViewById(R.id.layoutStatus).setVisibility(View.GONE);
							convertView.findViewById(R.id.tvStatus).setVisibility(View.GONE);
						}else if(ai.shstatus > -9){
							convertView.findViewById(R.id.layoutStatus).setVisibility(View.VISIBLE);
							TextView tvs = (TextView) convertView.findViewById(R.id.tvStatus);
							tvs.setVisibility(View.VISIBLE);
							// Items with cType of 0 or more use the cloud status drawing. Other
							// items go through PunchClient when its instance exists and fall back
							// to AndroidTools otherwise; both return the drawable they chose in
							// drawRID, and both get the transfer percent from dba for ownerUdpk
							// and fileid.
							if(ai.cType >= 0) {
								AndroidTools.setSHStatus4Cloud(ivStatus, tvs, ai.shstatus
										, dba.getSHTransferPercent(ai.ownerUdpk, ai.fileid));
							}else {
								int drawRID = -1;
								if(PunchClient.getInstance(null) != null) {
									drawRID = PunchClient.getInstance(null)
											.setSHStatus(ivStatus, tvs, ai.ownerUdpk, ai.fileid, ai.shstatus, dba.getSHTransferPercent(ai.ownerUdpk, ai.fileid));
								}else drawRID = AndroidTools.setSHStatus(context, ivStatus, tvs, ai.shstatus, dba.getSHTransferPercent(ai.ownerUdpk, ai.fileid));
								// INVISIBLE rather than GONE keeps the status space, so the row
								// layout does not shift. The status is hidden for mode 2 with
								// shstatus 7, for mode 3 with shstatus 6, and for mode 20 when
								// drawRID is one of the two fail drawables.
								if((flvMode == 2 && (ai.shstatus == 7)) 
										|| (flvMode == 3 && (ai.shstatus == 6))
										|| (flvMode == 20 && ((drawRID == R.drawable.shstatus_uploadfail) || (drawRID == R.drawable.shstatus_fail)) )
									){
									tvs.setVisibility(View.INVISIBLE);
									ivStatus.setVisibility(View.INVISIBLE);
								}else {
									tvs.setVisibility(View.VISIBLE);
									ivStatus.setVisibility(View.VISIBLE);
								}
							}
						}else {
							convertView.findViewById(R.id.layoutStatus).setVisibility(View.VISIBLE);
							convertView.findViewById(R.id.tvStatus).setVisibility(View.GONE);
							ivStatus.setVisibility(View.VISIBLE);
							if(ai.cType >= 0) {
								ivStatus.setImageResource(R.drawable.prs_green);
							}else {
								// Non-cloud owners show the green dot only when PresenceManager
								// reports ownerUdpk; otherwise the dot is hidden but keeps its
								// space.
								if(PresenceManager.getInstance(context).getPresenceSimpleStatus(ai.ownerUdpk))
									ivStatus.setImageResource(R.drawable.prs_green);
								else ivStatus.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			}else {
				btnF.setVisibility(View.GONE);
				convertView.findViewById(R.id.tvOwner).setVisibility(View.GONE);
				convertView.findViewById(R.id.layoutStatus).setVisibility(View.GONE);
			}
		}else {
			convertView.findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
			tvFTime.setVisibility(View.GONE);
			convertView.findViewById(R.id.tvSize).setVisibility(View.GONE);
			TextView tvOwner = (TextView) convertView.findViewById(R.id.tvOwner);
			tvOwner.setText(context.getString(R.string.lb_boardtarget)+ai.ownerPhone);
			convertView.findViewById(R.id.layoutStatus).setVisibility(View.GONE);
		}
		
		// Cancels any Glide load still pending on a recycled icon view, so an image meant for an
		// earlier row cannot land here after this row's icon is set.
		Glide.clear(ivFIcon);
		if(ai.cType >= 0) {
			ivFIcon.setImageResource(BoardTools.getCloudIcon(ai.cType));
		}else if(ai.fType == 9) {
			ivFIcon.setImageResource(R.drawable.ftype_dir);
		}else {
			int rc = AndroidTools.getFileExtentionIcon(ai.fileName, 0);
			
			// In mode 4, images and videos load straight from filePath, with the type icon as
			// placeholder.
			if(flvMode == 4) {
				if(rc == R.drawable.ftype_img) {
					Glide.with(context).load(ai.filePath)
						.centerCrop().placeholder(rc).animate(R.anim.fade_in).into(ivFIcon);
				}else if(rc == R.drawable.ftype_avi) {
					Glide.with(context).load(ai.filePath)
						.centerCrop().placeholder(rc).animate(R.anim.fade_in).into(ivFIcon);
				}else ivFIcon.setImageResource(rc);
			}else {
				ivFIcon.setImageResource(rc);
			
				// In other modes an image or video first shows its type icon. It then tries the
				// file from checkValidSavedFile, then a file of the same name in
				// conf.getNearFileSFDirPath(). Only when neither exists does it load the item's
				// thumbnail, and only if existThumb is 1, with the type icon shown on error.
				if(rc == R.drawable.ftype_img || rc == R.drawable.ftype_avi) {
					File savedFile = BoardTools.checkValidSavedFile(ai, conf.getUOPK(), dba);
				
					if(savedFile == null || savedFile.exists() == false) {
						savedFile = new File(conf.getNearFileSFDirPath(), ai.fileName);
					}
					if(savedFile != null && savedFile.exists()) {
						if(rc == R.drawable.ftype_img) {
							Glide.with(context).load(savedFile.getAbsolutePath())
								.centerCrop().placeholder(R.drawable.no_media).animate(R.anim.fade_in).into(ivFIcon);
						}else {
							Glide.with(context).load(savedFile.getAbsolutePath())
								.centerCrop().placeholder(R.drawable.no_media).animate(R.anim.fade_in).into(ivFIcon);
						}
					}else if(ai.existThumb == 1) {
						Glide.with(context)
							.using(new SFileThumbModelLoader(context))
							.load(ai)
							.centerCrop().error(rc).into(ivFIcon);						
					}

				}
			}
		}

		// Date(long) treats fileDate as milliseconds since the epoch.
		Date dtAt = new Date(ai.fileDate);
		tvFTime.setText(DateTimeUtil.getFormatStr4List(context, dtAt));
		tvFTime.setTag(ai);
		
		// The row's tag is the time view, whose own tag is the item, so a handler given the row
		// view can reach the FileItem through two getTag calls.
		convertView.setTag(tvFTime);

		if(listener != null) {
			convertView.setClickable(true);
			convertView.setOnClickListener(listener);
		}
		if(longListener != null) convertView.setOnLongClickListener(longListener);
		
	}

}
