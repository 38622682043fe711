/*
 * Shows one contact's address-book entries in a list and, when a contact token arrives, lets the
 * user pick a contact group and save that contact. onCreate reads the launching intent. With a
 * non-empty "contactToken" it fills the list through a ContactUtils tied to the intent's account
 * and shows the menu bar. Otherwise it fills the list from "contactID" and "display_name". Each
 * path first needs both READ_CONTACTS and WRITE_CONTACTS; if either is missing, only the missing
 * ones are requested, and onRequestPermissionsResult resumes the matching step by request code.
 * menuSelected stores the chosen group and account, which the save button later passes on.
 */
package com.melrenia.nearbig;

import android.Manifest;
import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.listener.GroupSelectMenuListener;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ContactUtils;

import java.util.ArrayList;

public class AddrbookViewActivity extends EzActivity implements GroupSelectMenuListener{

	/**
	 * Request codes for the permission requests made while building the list: 1 for the token path
	 * and 2 for the contact-ID path. The button retries use 60003 and 60004, so each result can be
	 * routed back to the step that asked for it.
	 */
	private final int APP_PERMISSIONS_REQUEST_TYPE1 = 1;
	private final int APP_PERMISSIONS_REQUEST_TYPE2 = 2;

	private AddrViewAdapter mAdapter;
	private ListView			mLvAddrbook;

	/**
	 * Holds the string returned by makeAddrViewInChat on the contact-ID path.
	 */
	private String sendContact = null;
	private String _contactToken = null;
	ContactUtils _contactUtils = null;

	/**
	 * Stays -1 when the intent has no "groupID" extra and menuSelected is never called; it is
	 * handed to saveContactToken as is.
	 */
	long _groupID = -1;
	/**
	 * Stays null until a group is picked; the save handler then passes null for both account name
	 * and type.
	 */
	private Account _selAccount = null;
	boolean _customTitleSupported = false;

	BaseMember _contactMember=null;

	LinearLayout _menu_layout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Screen mode 1 locks portrait, 2 locks landscape, and any other value lets the sensor
		// decide.
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if(conf.getScreenMode() == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(conf.getScreenMode() == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// Window features must be requested before content is set, so the theme and the custom
		// title request come before super.onCreate and setContentView.
		setTheme(R.style.custom_titlebar);
		_customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_type2_activity);

		findViewById(R.id.indexbar).setVisibility(View.GONE);

		// The custom title layout is installed only after setContentView, which is why the title
		// buttons are looked up after this call.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
		btnLeft.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) { finish(); }
		});
		btnLeft.setText(R.string.lb_attach_addrbook);

		Button btnRight = (Button) findViewById(R.id.ctbar_btnright);
		btnRight.setVisibility(View.GONE);

		TextView tvTitle = (TextView) findViewById(R.id.ctbar_info);
		tvTitle.setVisibility(View.VISIBLE);
		// The title reads "group not set" until menuSelected replaces it with the chosen group's
		// name.
		tvTitle.setText(getString(R.string.lb_group_notset));

		_menu_layout = (LinearLayout)findViewById(R.id.menu_layout);
		// F1 opens the group picker and F2 saves; both are wired only when the menu layout exists.
		if( _menu_layout != null )
		{
			Button btnF1 = (Button) _menu_layout.findViewById(R.id.btnF1);
			btnF1.setText(R.string.lb_group_set);
			btnF1.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) { 

					// Both permissions are required. If either is missing, just the missing ones
					// are requested under code 60004, and the result handler clicks this button
					// again once both are granted.
					boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookViewActivity.this, Manifest.permission.READ_CONTACTS);
					boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookViewActivity.this, Manifest.permission.WRITE_CONTACTS);
					if(bREAD_CONTACTS && bWRITE_CONTACTS) 
					{
						_contactUtils.showGroupSelectMenuList(AddrbookViewActivity.this, 0, "", AddrbookViewActivity.this);
					}
					else
					{
						ArrayList<String> arrReqPermission = new ArrayList<String>();
						if(!bWRITE_CONTACTS) {
							arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
						}
						if(!bREAD_CONTACTS) {
							arrReqPermission.add(Manifest.permission.READ_CONTACTS);
						}
						//	group select retry request code
						AppPermissionUtil.requestPermission(AddrbookViewActivity.this,
								null,
								arrReqPermission.toArray(new String[0]),
								60004);
					}
				}
			});

			Button btnF2 = (Button) _menu_layout.findViewById(R.id.btnF2);
			btnF2.setText(R.string.lb_save);
			btnF2.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) { 
					boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookViewActivity.this, Manifest.permission.READ_CONTACTS);
					boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookViewActivity.this, Manifest.permission.WRITE_CONTACTS);
					if(bREAD_CONTACTS && bWRITE_CONTACTS) 
					{
						String accounName = null;
						String accountType = null;
						if( _selAccount != null ){
							accounName = _selAccount.name;
							accountType = _selAccount.type;
						}
						// The return value picks the toast: positive means duplicate, negative
						// means failure, and zero means saved. In every case the activity then
						// returns RESULT_OK and finishes.
						int retV = ProtocolTools.saveContactToken(getContentResolver(), _contactToken, _groupID, accounName, accountType);

						if( retV > 0 )
							Toast.makeText(AddrbookViewActivity.this, getString(R.string.msg_cen_ava_duplicate_address_error), Toast.LENGTH_SHORT).show();
						else if( retV < 0 )
							Toast.makeText(AddrbookViewActivity.this, getString(R.string.msg_cen_ava_addr_error_fail), Toast.LENGTH_SHORT).show();
						else		Toast.makeText(AddrbookViewActivity.this, getString(R.string.msg_cen_ava_addr_saved), Toast.LENGTH_SHORT).show();

						setResult(RESULT_OK);
						finish();
					}
					else 
					{
						// Same permission fallback as the group button, but with code 60003, so a
						// grant re-runs the save click.
						ArrayList<String> arrReqPermission = new ArrayList<String>();
						if(!bWRITE_CONTACTS) {
							arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
						}
						if(!bREAD_CONTACTS) {
							arrReqPermission.add(Manifest.permission.READ_CONTACTS);
						}
						//	save retry request code
						AppPermissionUtil.requestPermission(AddrbookViewActivity.this,
								null,
								arrReqPermission.toArray(new String[0]),
								60003);
					}
				}
			});
		}

		mLvAddrbook = (ListView) findViewById(R.id.lv_addrbook);
		mLvAddrbook.setCacheColorHint(getResources().getColor(R.color.transparent));
		mLvAddrbook.setClickable(false);

		Intent i = getIntent();
		_contactMember = (BaseMember)i.getParcelableExtra("contactMember");

		_contactToken	= i.getStringExtra("contactToken");
		// -1 is the default when the extra is absent.
		_groupID = i.getLongExtra("groupID", -1);

		String	contactID	= i.getStringExtra("contactID"); //	연락처	ID
		String	displayName	= i.getStringExtra("display_name"); //	연락처	이름

		mAdapter = new AddrViewAdapter();
		// The token path runs only for a non-null, non-empty token. It is the only path that makes
		// the save/group menu visible and keeps its ContactUtils in _contactUtils for the group
		// picker.
		if( _contactToken != null && _contactToken.length() > 0 ){
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookViewActivity.this, Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookViewActivity.this, Manifest.permission.READ_CONTACTS);
			if(bWRITE_CONTACTS && bREAD_CONTACTS)
			{
				_menu_layout.setVisibility(View.VISIBLE);
				//	공유	주소록이	온	경우이다.
				String accountName = i.getStringExtra("accountName");
				String accountType = i.getStringExtra("accountType");
				_contactUtils	= new	ContactUtils(this,accountName, accountType, true);
				_contactUtils.makeAddrViewInChat(_contactToken, mAdapter);
			}
			else 
			{
				ArrayList<String> arrReqPermission = new ArrayList<String>();
				if(!bWRITE_CONTACTS) {
					arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
				}
				if(!bREAD_CONTACTS) {
					arrReqPermission.add(Manifest.permission.READ_CONTACTS);
				}
				// If the request is granted, the TYPE1 branch of onRequestPermissionsResult
				// repeats the steps above; if it is denied, the activity finishes with
				// RESULT_CANCELED.
				AppPermissionUtil.requestPermission(AddrbookViewActivity.this,
						null,
						arrReqPermission.toArray(new String[0]),
						APP_PERMISSIONS_REQUEST_TYPE1);
			}
		}
		else {
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookViewActivity.this, Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookViewActivity.this, Manifest.permission.READ_CONTACTS);
			if(bWRITE_CONTACTS && bREAD_CONTACTS)
			{
				// The contact-ID path uses a ContactUtils with no account, and the menu bar is not
				// made visible here.
				ContactUtils	cu	= new ContactUtils(this,null, null, false);
				sendContact = cu.makeAddrViewInChat(contactID, displayName, mAdapter);
			}
			else 
			{
				ArrayList<String> arrReqPermission = new ArrayList<String>();
				if(!bWRITE_CONTACTS) {
					arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
				}
				if(!bREAD_CONTACTS) {
					arrReqPermission.add(Manifest.permission.READ_CONTACTS);
				}
				AppPermissionUtil.requestPermission(AddrbookViewActivity.this,
						null,
						arrReqPermission.toArray(new String[0]),
						APP_PERMISSIONS_REQUEST_TYPE2);
			}			
		}

		// The adapter is attached even while a permission request is pending. Rows added later
		// through addItem still appear, because addItem calls notifyDataSetChanged.
		mLvAddrbook.setAdapter(mAdapter);
	}

	/**
	 * Holds SVItem rows, and each row's type doubles as its view type. A ListView requires view
	 * types in the range 0 to getViewTypeCount()-1, so every item type must be one of the three
	 * constants below.
	 */
	public class AddrViewAdapter extends BaseAdapter {
		private static final int TYPE_LABEL 			= 0;
		private static final int TYPE_ITEM_SINGLE 	= 1;
		private static final int TYPE_ITEM_2LINE 		= 2;
		/**
		 * Equals 3, so valid view types run from 0 to 2.
		 */
		private static final int TYPE_MAX_COUNT 		= TYPE_ITEM_2LINE + 1;

		private ArrayList<SVItem> mData = new ArrayList<SVItem>();
		private LayoutInflater mInflater;

		public AddrViewAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * For label and single-line rows the sub text is stored but never shown, because those
		 * rows leave the holder's subTextView unset.
		 */
		public void addItem(int type, String main, String sub) {
			mData.add(new SVItem(type, main, sub));
			notifyDataSetChanged();
		}

		@Override public int getItemViewType(int position) {
			return mData.get(position).type;
		}
		@Override public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}
		@Override public int getCount() {
			return mData.size();
		}
		@Override public SVItem getItem(int position) {
			return mData.get(position);
		}
		@Override public long getItemId(int position) {
			return position;
		}

		/**
		 * A layout is inflated per type only when convertView is null. The ListView recycles a
		 * view only into a row of the same type, so a reused holder always matches the row's
		 * layout.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			System.out.println("getView " + position + " " + convertView + " type = " + type);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				switch(type) {
					case TYPE_LABEL:
						convertView = mInflater.inflate(R.layout.item_label, null);
						holder.mainTextView = (TextView)convertView.findViewById(R.id.labelTitle);
						break;
					case TYPE_ITEM_SINGLE:
						convertView = mInflater.inflate(R.layout.item_2line, null);
						// Single-line rows reuse the two-line layout with the second line hidden.
						convertView.findViewById(R.id.subText).setVisibility(View.GONE);
						holder.mainTextView = (TextView)convertView.findViewById(R.id.mainText);
						break;
					case TYPE_ITEM_2LINE:
						convertView = mInflater.inflate(R.layout.item_2line, null);
						holder.mainTextView = (TextView)convertView.findViewById(R.id.mainText);
						holder.subTextView = (TextView)convertView.findViewById(R.id.subText);
						break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			holder.mainTextView.setText(mData.get(position).mainText);
			if (holder.subTextView != null)
				holder.subTextView.setText(mData.get(position).subText);

			return convertView;
		}
	}

	/**
	 * Caches a row's text views in the view's tag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public TextView mainTextView;
		public TextView subTextView;
	}

	class SVItem {
		public int type;
		public String mainText;
		public String subText;
		public SVItem(int type, String main, String sub) {
			this.type = type;
			mainText = main;
			subText = sub;
		}
	}

	/**
	 * Called back by the group picker. It stores the group ID and account for the next save and
	 * shows the group name in the title.
	 */
	@Override
	public void menuSelected(long groupID, String groupName,Account account) 
	{
		_groupID	= groupID;
		_selAccount = account;

		TextView tvTitle = (TextView) findViewById(R.id.ctbar_info);
		tvTitle.setText(groupName);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		if( requestCode == 60003 )
		{
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookViewActivity.this, Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookViewActivity.this, Manifest.permission.READ_CONTACTS);
			if(bWRITE_CONTACTS && bREAD_CONTACTS)
			{
				AppPermissionUtil.sendIntentCheckAddrbook(this);
				{
					Button btnF2 = (Button) _menu_layout.findViewById(R.id.btnF2);
					// callOnClick re-runs the save handler, which now passes its permission check.
					if( btnF2 != null ) btnF2.callOnClick();
				}
			}
			else
			{
				Toast.makeText(this, getString(R.string.msg_cen_ava_addr_error_fail), Toast.LENGTH_SHORT).show();
			}
		}
		else if( requestCode == 60004 )
		{
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookViewActivity.this, Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookViewActivity.this, Manifest.permission.READ_CONTACTS);
			if(bWRITE_CONTACTS && bREAD_CONTACTS)
			{
				AppPermissionUtil.sendIntentCheckAddrbook(this);
				{
					Button btnF1 = (Button) _menu_layout.findViewById(R.id.btnF1);
					if( btnF1 != null ) btnF1.callOnClick();
				}
			}
			else
			{
				Toast.makeText(this, getString(R.string.msg_cen_ava_addr_error_fail), Toast.LENGTH_SHORT).show();
			}

		}
		else if( requestCode == APP_PERMISSIONS_REQUEST_TYPE1 )
		{
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookViewActivity.this, Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookViewActivity.this, Manifest.permission.READ_CONTACTS);
			if(bWRITE_CONTACTS && bREAD_CONTACTS)
			{
				AppPermissionUtil.sendIntentCheckAddrbook(this);

				// Repeats the token-path setup from onCreate using the same intent extras.
				Intent i = getIntent();
				_menu_layout.setVisibility(View.VISIBLE);
				//	공유	주소록이	온	경우이다.
				String accountName = i.getStringExtra("accountName");
				String accountType = i.getStringExtra("accountType");
				_contactUtils	= new	ContactUtils(this,accountName, accountType, true);
				_contactUtils.makeAddrViewInChat(_contactToken, mAdapter);
			}
			else
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		else if( requestCode == APP_PERMISSIONS_REQUEST_TYPE2 )
		{
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookViewActivity.this, Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookViewActivity.this, Manifest.permission.READ_CONTACTS);
			if(bWRITE_CONTACTS && bREAD_CONTACTS)
			{
				AppPermissionUtil.sendIntentCheckAddrbook(this);

				Intent i = getIntent();
				// Re-reads the same extras onCreate read before building the contact-ID view.
				_contactMember = (BaseMember)i.getParcelableExtra("contactMember");
				_contactToken	= i.getStringExtra("contactToken");
				_groupID = i.getLongExtra("groupID", -1);

				String	contactID	= i.getStringExtra("contactID"); //	연락처	ID
				String	displayName	= i.getStringExtra("display_name"); //	연락처	이름

				ContactUtils	cu	= new ContactUtils(this,null, null, false);
				sendContact = cu.makeAddrViewInChat(contactID, displayName, mAdapter);
			}
			else
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

}
