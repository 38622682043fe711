/*
 * Binds member rows from a Cursor into list items. For each row it builds a MoimMember, reading
 * columns by a layout that the constructor's exec mode picks, then sets the name colour and label,
 * thumbnail, phone number, checkbox and friend-request button. Checked members live in
 * hashDataInfos, keyed by member id. bindView reads that map to restore each checkbox, onClick
 * updates it and refreshes, and clearChoices empties it and can requery. Values passed to
 * setMoimInfo and setShowCheckBox take effect on the next bind.
 */
package com.melrenia.nearbig;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.melrenia.app.CheckImageView;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimMember;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ContactUtils;
import com.melrenia.util.ImageUtils;

import java.util.HashMap;

public class GroupMemberAdapter extends CursorAdapter implements View.OnClickListener
{
	private Context mContext;
	private int mResource;
	private LayoutInflater mInflater;
	private int _execMode = 0;
	private MoimInfo _moimInfo = null;
	
	/**
	 * Holds the currently checked members by id; public, so callers can read or seed the selection
	 * directly.
	 */
	public HashMap<Long, MoimMember> hashDataInfos = new HashMap<Long, MoimMember>();
	private View.OnClickListener _listener = null;
	private View.OnClickListener _chkListener = null;
	private boolean _bShowCheckBox = false;
	
	/**
	 * execMode is fixed for the adapter's life and picks both the cursor column layout and the
	 * display rules; listener goes to the friend-request button, checkLsr is told of every
	 * checkbox click.
	 */
	public GroupMemberAdapter(Context context, int layout, Cursor c, int execMode,
			View.OnClickListener listener, View.OnClickListener checkLsr) 
	{
		super(context, c);
		mContext = context;
		mResource = layout;
		_execMode = execMode;
		_listener = listener;
		_chkListener = checkLsr;
		 
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setMoimInfo(MoimInfo moiminfo)
	{
		_moimInfo = moiminfo;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(mResource, parent, false);
		bindView(view, context, cursor);
		
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) 
	{
		View v = view;
		
		if ( v == null )
		{
			v = mInflater.inflate(mResource, null);
		}
		
		MoimMember entry;
		String phoneNum;
		long photoid;
		
		// Pending and join-request views read five columns: id, name, phone, uopk, photo id.
		// Status and join status are derived from uopk, for example uopk 0 gives 0 and 0, while
		// uopk 7 gives 1 and 1.
		if ( _execMode == NearbigDef.EXEC_GROUP_PENDINGVIEW || _execMode == NearbigDef.EXEC_GROUP_REQJOINVIEW )
		{
			long id = cursor.getLong(0);
			String name = cursor.getString(1);
			phoneNum = cursor.getString(2);
			long uopk = cursor.getLong(3);
			photoid = cursor.getLong(4);
			entry = new MoimMember(id, phoneNum, name, null, uopk > 0L?1:0, uopk > 0L?1:0, uopk, photoid);
		}
		else if ( _execMode == NearbigDef.EXEC_GROUP_MGMT_WAITJOINMEMBER )
		{
			// The wait-join layout differs from the default after column 10: column 11 is the
			// request message and column 13 the device phone id; a null photo column is read as 0.
			long id = cursor.getLong(0);
			int status = cursor.getInt(1);
			int joinstatus = cursor.getInt(2);

			String name = cursor.getString(3);
			phoneNum = cursor.getString(4);
			
			long uopk = cursor.getLong(5);
			photoid = 0L;
			if ( !cursor.isNull(6) )
			{
				photoid = cursor.getLong(6);
			}
			String oemAddrName = cursor.getString(7);
			
			String birth = cursor.getString(8);
			String reqMsg = cursor.getString(11);
			long oemPhoneID = cursor.getLong(13);
			
			entry = new MoimMember(id, phoneNum, name, oemAddrName, status, joinstatus, uopk, photoid);
			entry.setBirthday(birth);
			entry._secureKey = cursor.getString(9);
			entry._keyExpire = cursor.getLong(10);
			entry.setOemPhoneID(oemPhoneID);
			entry.setReqMsg(reqMsg);
		}
		else
		{
			// The default layout has the same first eleven columns, with the device phone id at 14
			// and the label shown after the name at 15.
			long id = cursor.getLong(0);
			int status = cursor.getInt(1);
			int joinstatus = cursor.getInt(2);

			String name = cursor.getString(3);
			phoneNum = cursor.getString(4);
			
			long uopk = cursor.getLong(5);
			photoid = 0L;
			if ( !cursor.isNull(6) )
			{
				photoid = cursor.getLong(6);
			}
			String oemAddrName = cursor.getString(7);
			
			String birth = cursor.getString(8);
			int mMyMsg = cursor.getInt(11);
			int drvMode = cursor.getInt(12);
			long oemPhoneID = cursor.getLong(14);
			String cdName = cursor.getString(15);
			
			entry = new MoimMember(id, phoneNum, name, oemAddrName, status, joinstatus, uopk, photoid);
			entry.setBirthday(birth);
			entry._secureKey = cursor.getString(9);
			entry._keyExpire = cursor.getLong(10);
			entry.setOemPhoneID(oemPhoneID);
			entry.setCdName(cdName);
		}
		
		// The row view carries its member so click handlers can recover it.
		v.setTag(entry);
		// Light gray acts as a marker; later branches compare joinInfo against it to choose
		// between the photo display and the phone display, and to decide the friend button. In
		// wait-join mode status 0 gives black text with the request label, and any other status
		// keeps gray with the reject label.
		int joinInfo = 0xffd3d3d3;
		TextView tv = (TextView)v.findViewById(R.id.tvMemberName);
		if ( _execMode == NearbigDef.EXEC_GROUP_MGMT_WAITJOINMEMBER )
		{
			if ( entry.getStatus() == 0 )
			{
				joinInfo = 0xff000000;
				
				tv.setTextColor(joinInfo);
				tv.setText(entry.getName() + "(" + context.getString(R.string.lb_request)+")");
			}
			else
			{
				tv.setTextColor(joinInfo);
				tv.setText(entry.getName() + "(" + context.getString(R.string.lb_moim_reject)+")");
			}
		}
		else
		{
			joinInfo = MoimMember.getMemberTextColor(entry);
			tv.setTextColor(joinInfo);
			if ( entry.getCdName() != null && entry.getCdName().trim().length() > 0 )
			{
				tv.setText(entry.getName() + "(" + entry.getCdName() + ")");
			}
			else
			{
				tv.setText(entry.getName());
			}
		}
		CheckBox cb = (CheckBox)v.findViewById(R.id.cbAddrbook);
		CheckImageView imgView = (CheckImageView)v.findViewById(R.id.memb_thumbnail);
		TextView tvTel = (TextView)v.findViewById(R.id.tvMemberPhone);
		
		imgView.setSelectable(false);
		// The checkbox state is taken from hashDataInfos on every bind rather than from the reused
		// view, so a recycled row never shows another member's check.
		if ( _execMode != NearbigDef.EXEC_GROUP_PENDINGVIEW && _execMode != NearbigDef.EXEC_GROUP_REQJOINVIEW &&
			_bShowCheckBox )
		{
			cb.setVisibility(View.VISIBLE);
			if ( this.hashDataInfos.containsKey(entry.getId()) == true )
				cb.setChecked(true);
			else
				cb.setChecked(false);
			cb.setTag(entry);
			cb.setOnClickListener(this);
		}
		else
			cb.setVisibility(View.GONE);
		
		// A non-gray name outside wait-join mode hides the phone. A stored photo is loaded from
		// the database and decoded with 100, 100 passed to ImageUtils, falling back to the default
		// image; without a photo, join status 1 picks the normal image and anything else picks the
		// disabled one.
		if ( joinInfo != 0xffd3d3d3  && _execMode != NearbigDef.EXEC_GROUP_MGMT_WAITJOINMEMBER )
		{
			// 전화번호 Showing 생략
			tvTel.setVisibility(View.GONE);
			// Thumbnail Showing
			
			if ( entry.getPhotoid() > 0L )
			{
				// Pick up photoid
				byte[] data = MoimDBAdapter.getInstance(context).getPhoto(entry.getPhotoid(), "9");
				if ( data != null )
				{
					Bitmap bmPhoto = ImageUtils.SafeDecodeBitmapArray(data, 100, 100);
					imgView.setImageBitmap(bmPhoto);
				}
				else
					imgView.setImageResource(R.drawable.photo);
			}
			else if ( entry.getJoinStatus() == 1 )
			{
				// 기본이미지
				imgView.setImageResource(R.drawable.photo);
			}
			else
			{
				// 기본이미지 Disable
				imgView.setImageResource(R.drawable.photo_off);
			}
		}
		else
		{
			// Gray names and wait-join rows load a photo only in the three request or pending
			// modes; the phone number is shown only when uopk is positive.
			if ( ( _execMode == NearbigDef.EXEC_GROUP_PENDINGVIEW || _execMode == NearbigDef.EXEC_GROUP_REQJOINVIEW ||
				_execMode == NearbigDef.EXEC_GROUP_MGMT_WAITJOINMEMBER) && photoid > 0L )
			{
				// Pick up photoid
				byte[] data = MoimDBAdapter.getInstance(context).getPhoto(entry.getPhotoid(), "9");
				if ( data != null )
				{
					Bitmap bmPhoto = ImageUtils.SafeDecodeBitmapArray(data, 100, 100);
					imgView.setImageBitmap(bmPhoto);
				}
				else
				{
					// 기본이미지 Disable
					imgView.setImageResource(R.drawable.photo_off);
				}
			}
			else
				imgView.setImageResource(R.drawable.photo_off);
			// Enable 전화번호 Showing
			if ( entry.getUOPK() > 0L  )
			{
				tvTel.setText(entry.getPhoneNum());
				tvTel.setVisibility(View.VISIBLE);
			}
			else
				tvTel.setVisibility(View.GONE);
				
		}

		// FriendsRequest
		Button btnFrnds = (Button)v.findViewById(R.id.btnFRNDS);
		// True only when both contact permissions are granted and the phone number is found in the
		// device contacts.
		boolean isoemaddr = false;
		TextView tvReqMsg = (TextView)v.findViewById(R.id.tvMemberReqMsg);
		// Channel-type groups never show the friend button.
		if ( _moimInfo != null && ( _moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL ||
				_moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL_PLUS) )
			btnFrnds.setVisibility(View.GONE);
		else
		{
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(context, "android.permission.READ_CONTACTS");
			boolean bWRITE_CONTACTS =  AppPermissionUtil.checkSelfPermission(context, "android.permission.WRITE_CONTACTS");
			if ( bREAD_CONTACTS && bWRITE_CONTACTS )
				isoemaddr = ContactUtils.checkOEMAddrContainsPhone(context.getContentResolver(), -1L, phoneNum);		
			if ( _execMode ==  NearbigDef.EXEC_GROUP_MGMT_WAITJOINMEMBER )
			{
				btnFrnds.setVisibility(View.GONE);
				if ( entry.getReqMsg() != null && entry.getReqMsg().length() > 0 )
				{
					tvReqMsg.setText(entry.getReqMsg());
					tvReqMsg.setVisibility(View.VISIBLE);
				}
				else
					tvReqMsg.setVisibility(View.GONE);
			}
			else if ( ( _execMode == NearbigDef.EXEC_GROUP_PENDINGVIEW && _execMode != NearbigDef.EXEC_GROUP_REQJOINVIEW ) || 
					joinInfo != 0xffd3d3d3 ||
					MoimMember.isMemberJoinsInGroup(entry.getJoinStatus(), entry.getStatus()) == true || 
					( entry.getUOPK() <= 0 && isoemaddr == false ) )
				btnFrnds.setVisibility(View.GONE);
			else
			{
				btnFrnds.setTag(entry);
				btnFrnds.setOnClickListener(_listener);
				btnFrnds.setVisibility(View.VISIBLE);
			}		
		}
	}

	public void setShowCheckBox(boolean bset)
	{
		_bShowCheckBox = bset;
	}
	
	public int getCheckedItemCount()
	{
		return (hashDataInfos == null)?0:hashDataInfos.size();
	}
	
	/**
	 * Returns null rather than an empty array when nothing is checked; array order follows the
	 * map's iteration order.
	 */
	public MoimMember[] getCheckedItem()
	{
		if ( hashDataInfos == null || hashDataInfos.size() == 0 )
			return null;
		
		return hashDataInfos.values().toArray(new MoimMember[hashDataInfos.size()]);
	}
	
	public void clearChoices()
	{
		clearChoices(true);
	}

	/**
	 * The requery reruns the cursor so visible rows rebind with empty checkboxes; it is skipped
	 * when there is no cursor or it is closed.
	 */
	public void clearChoices(boolean bRequery)
	{
		hashDataInfos.clear();
		if ( bRequery )
		{
			if ( getCursor() != null && !getCursor().isClosed() )
				getCursor().requery();
		}
	}
	
	/**
	 * The clicked view must be a CheckBox or a CheckImageView whose tag is a MoimMember. Checking
	 * an id already stored changes nothing and skips the refresh. Unchecking always refreshes.
	 * The check listener given to the constructor is told of every click after that.
	 */
	@Override
	public void onClick(View v) 
	{
		MoimMember c = (MoimMember)v.getTag();
		boolean bChecked = false;
		if ( v instanceof CheckBox )
			bChecked = ((CheckBox) v).isChecked();
		else
			bChecked = ((CheckImageView) v).isChecked();
		if ( bChecked )
		{
			if ( hashDataInfos.containsKey(c.getId()) == false)
			{
				hashDataInfos.put(c.getId(), c);
				notifyDataSetChanged();
			}
		}
		else 
		{
			if ( hashDataInfos.containsKey(c.getId()) == true )
			{
				hashDataInfos.remove(c.getId());
			}
	    	notifyDataSetChanged();
		}
		// Runs after the map update, so the listener already sees the new getCheckedItemCount.
		if ( _chkListener != null )
			_chkListener.onClick(v);
	}
}
