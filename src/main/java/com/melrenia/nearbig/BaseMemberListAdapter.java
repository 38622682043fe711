/*
 * Lists BaseMember items and uses their phone numbers to keep entries unique. hashMember serves as
 * a set of phone numbers: add and insert skip an item whose number is already present, and clear
 * and removeItem keep the set in step with the list. getView shows or hides the thumbnail, the
 * second line and the right button according to _viewType, and tags the button for the shared
 * click listener. getMoimMembers turns every row into one delimited string.
 */
package com.melrenia.nearbig;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.melrenia.app.CheckImageView;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ImageUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class BaseMemberListAdapter extends ArrayAdapter<BaseMember> {
	public static final int VT_NEWMEMBERADD	= 0;
	public static final int VT_CHATMEMBERDEL	= 1;
	public static final int VT_CHATMEMBER		= 2;	
	public static final int VT_SFMEMBER			= 3;
	public static final int VT_PENDINGMEMB		= 4;
	public static final int VT_REQFRNDS4POPUP	= 5;	//	팝업으로 보이는 친구 요청 목록
	/**
	 * Keys are phone numbers and values are always 0, so only key presence matters.
	 */
	public Hashtable<String, Integer> hashMember = new Hashtable<String, Integer>();

	private int _viewType=0;
	private Context mContext;
	private LayoutInflater mInflater;
	private int mResource = R.layout.item_2rowbutton;
	private View.OnClickListener mBTNListener;	

	public BaseMemberListAdapter(Context context, ArrayList<BaseMember> objects, View.OnClickListener btnListener, int viewType) {
		super(context, R.layout.item_2rowbutton, objects);
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_viewType = viewType;
		mBTNListener = btnListener;
		// The set is seeded from the initial list, skipping null phone numbers; any duplicates
		// already in that list stay in the adapter.
		for( int i=0; i<objects.size(); i++){
			if( objects.get(i).getPhoneNum() != null )
				hashMember.put(objects.get(i).getPhoneNum(), 0);
		}
	}

	@Override public void add(BaseMember item){
		// A member is added only if its phone number is not yet a key; a null phone number makes
		// Hashtable throw NullPointerException.
		if( !hashMember.containsKey(item.getPhoneNum()) ){
			super.add(item);
			hashMember.put(item.getPhoneNum(), 0);
		}
	}
	@Override public void insert(BaseMember item, int index){
		if( !hashMember.containsKey(item.getPhoneNum()) ){
			super.insert(item, index);
			hashMember.put(item.getPhoneNum(), 0);
		}		
	}
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		BaseMember item = getItem(position);
		View view;
		if (convertView == null) {
			view = mInflater.inflate(mResource, null);
		} else {
			view = convertView;
		}

		if ( _viewType == VT_REQFRNDS4POPUP ){
			// In the popup type, an item with id -9 is a section label: only its name is shown,
			// and the rest of the row is skipped.
			if( item.getId() == -9 ){
				view.findViewById(R.id.layout_Label).setVisibility(View.VISIBLE);
				view.findViewById(R.id.layout_content).setVisibility(View.GONE);
				TextView tvLabelTitle = (TextView)view.findViewById(R.id.tvLabelTitle);
				tvLabelTitle.setText( item.getName() );
				return view;
			}else{
				view.findViewById(R.id.layout_Label).setVisibility(View.GONE);
				view.findViewById(R.id.layout_content).setVisibility(View.VISIBLE);
			}
		}

		CheckImageView ivThumb = (CheckImageView)view.findViewById(R.id.ivThumb);
		// Only chat-member rows set a thumbnail. The order is the in-memory photo, then the stored
		// blob for a positive photo id (decoded at 100x100), then the default drawable.
		if( _viewType == VT_CHATMEMBER){
			ivThumb.setVisibility(View.VISIBLE);
			if( item.getPhoto() != null ){
				ivThumb.setImageBitmap(item.getPhoto());
			}else{
				if( item.getPhotoid() > 0 ){
					byte[] blob = MoimDBAdapter.getInstance(mContext).getPhoto(item.getPhotoid(), "9");
					if( blob != null ){
						Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
						ivThumb.setImageBitmap(bmp);
					}else{
						ivThumb.setImageResource(R.drawable.photo);						
					}
				}else{
					ivThumb.setImageResource(R.drawable.photo);
				}
			}
		}

		TextView tvName = (TextView)view.findViewById(R.id.tvFirst);
		TextView tvPhone = (TextView)view.findViewById(R.id.tvSecond);
		Button	btnR = (Button)view.findViewById(R.id.btnLast);

		tvName.setText(item.getName());
		// The second line is hidden for types 1 through 3, that is, chat member delete, chat
		// member and SF member.
		if( _viewType >= VT_CHATMEMBERDEL && _viewType < VT_PENDINGMEMB){
			tvPhone.setVisibility(View.GONE);
		}
		
		if( _viewType == VT_CHATMEMBER ){
			// In chat-member rows, a positive id hides the button; otherwise it shows the
			// leave-chatroom label.
			if( item.getId() > 0 )	btnR.setVisibility(View.GONE);
			else{
				btnR.setText(R.string.lb_common_chatroom_out);
				btnR.setVisibility(View.VISIBLE);				
			}
		}else if( _viewType == VT_PENDINGMEMB || _viewType == VT_REQFRNDS4POPUP ){
			btnR.setVisibility(View.GONE);
		}
		
		tvPhone.setText(item.getPhoneNum());
		if( mBTNListener != null ){
			// The listener is attached only to a visible button. The tag is -9 for chat-member
			// rows and the row position for all other types, so the listener can tell which case
			// it got.
			if( btnR.getVisibility() == View.VISIBLE ){
				if( _viewType == VT_CHATMEMBER ){
					btnR.setTag(-9);	//	moimMemberList	아니고	chatMembersList	이다
					btnR.setOnClickListener(mBTNListener);
					btnR.setClickable(true);
				}else{
					btnR.setTag(position);
					btnR.setOnClickListener(mBTNListener);
					btnR.setClickable(true);
				}
			}			
		}
		return view;
	}

	public boolean containsKey(String key){
		return key == null ? false : hashMember.containsKey(key);
	}

	/**
	 * Each member becomes phone;hex-of-name-bytes, with entries joined by "%". Two members give
	 * p1;h1%p2;h2, with no leading or trailing separator.
	 */
	public String getMoimMembers(){
		StringBuilder sb = new StringBuilder();
		for( int i=0; i<getCount(); i++){
			BaseMember m = getItem(i);
			if( i > 0 )	sb.append("%");
			sb.append(m.getPhoneNum()).append(";").append(ByteUtils.toHexString(m.getName().getBytes()));
		}
			
		return sb.toString();
	}
	/**
	 * The phone-number set is emptied along with the list, so previously seen numbers can be added
	 * again.
	 */
	@Override public void clear(){
		hashMember.clear();
		super.clear();
	}
	/**
	 * Removes a member only if its phone number is in the set.
	 */
	public void removeItem(BaseMember member){
		if( hashMember.containsKey(member.getPhoneNum())){
			hashMember.remove(member.getPhoneNum());
			super.remove(member);
		}
	}
	/**
	 * Copies the current rows into a new array in list order.
	 */
	public BaseMember[] getAllItems(){
		BaseMember[] retV = new BaseMember[getCount()];
		for( int i=0; i<getCount(); i++ ){
			retV[i] = getItem(i);
		}
		return retV;
	}
	
	
}
