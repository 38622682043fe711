package com.melrenia.nearbig.setting;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.GroupMemberAdapter;
import com.melrenia.nearbig.ImageDownloaderSetter;
import com.melrenia.nearbig.NewMoimInputActivity;
import com.melrenia.nearbig.PopviewProfileActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimMember;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoAuthTasker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ContactUtils;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.NetUtils;
import com.melrenia.util.ToolTip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Map;

public class SettingProfileActivity extends EzActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ImageDownloaderSetter, AsyncTaskerUIListener, CustmDialogListener, RefreshUIListener
{
	private MoimInfo _moimInfo = null;

	private ArrayList<BaseMember> addedMemberNotRegister = null;

	private GroupMemberAdapter mAdapter = null;

	private Uri mImageCaptureUri = null;

	/**
	 * strData[0] must hold the message. 1014 only dismisses, 1015 also closes this screen, and
	 * 1016 on "yes" opens the SMS invite for addedMemberNotRegister. Unknown ids show nothing.
	 */
	protected void showCustomDialog(int id, String... strData)
	{
		Dialog dialog = null;
		CustomDialog.Builder customBuilder = null;

		switch (id)
		{
			case 1014:
			{
				customBuilder = new CustomDialog.Builder(this);
				customBuilder.setMessage(strData[0]).setPositiveButton(getString(R.string.lb_ok),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();

						}

					});
				dialog = customBuilder.create();
			}
			break;
			case 1015:
			{
				customBuilder = new CustomDialog.Builder(this);
				customBuilder.setMessage(strData[0]).setPositiveButton(getString(R.string.lb_ok),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();

							SettingProfileActivity.this.finish();

						}

					});
				dialog = customBuilder.create();
			}
			break;
			case 1016:
			{
				customBuilder = new CustomDialog.Builder(this);
				customBuilder.setMessage(strData[0])
					.setPositiveButton(R.string.lb_common_yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();

							String inviateMsg = ProtocolTools.getInviteMsgGroupJoin(SettingProfileActivity.this, SettingProfileActivity.this._moimInfo);
							Intent itsms = new Intent(SettingProfileActivity.this, NewMoimInputActivity.class);

							// to send sms
							itsms.putExtra("_execMode", NewMoimInputActivity.EXCE_MODE_SENDSMS);
							itsms.putExtra("sms_body", inviateMsg);
							itsms.putExtra("_members", addedMemberNotRegister);

							startActivity(itsms);
						}
					}).setNegativeButton(R.string.lb_common_no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();

						}
					});
				dialog = customBuilder.create();
			}
			break;
		}

		if (dialog != null)
		{
			dialog.show();
		}
	}

	/**
	 * The uri argument is not read. The image always comes from the file at mImageCaptureUri, so
	 * that field must be set before this is called.
	 */
	private void setProfilePhoto(Uri uri, boolean isNetwork) throws Exception
	{
		File imgFile = new File(mImageCaptureUri.getPath());
		FileInputStream fis = new FileInputStream(imgFile);
		Bitmap imageBitmap = BitmapFactory.decodeStream(fis);
		setProfilePhoto(imageBitmap, isNetwork);
	}

	/**
	 * Needs network. Without it, a dialog is shown and nothing is stored or sent. The uploaded
	 * bytes are re-encoded from the file at mImageCaptureUri, and imageBitmap is only displayed.
	 * With a group loaded, the image goes to that group's profile. Otherwise it replaces the
	 * user's own photo.
	 */
	private void setProfilePhoto(Bitmap imageBitmap, boolean isNetwork) throws Exception
	{
		ImageView iv = null;
		if (!NetUtils.isNetworkAvailable(this))
		{
			AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_checknetwork));
		}
		else
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			ImageUtils.makeJPEGUploadDecodeBitmapFile(mImageCaptureUri.getPath(), stream);
			byte[] byteArrayThumb = stream.toByteArray();

			long id = MoimDBAdapter.getInstance(this).insertPhoto(2, byteArrayThumb);

			// group profile image
			if (_moimInfo != null)
			{// 그룹 프로파일 이미지 전송
				// executeOnExecutor exists only from Honeycomb on. There it runs the upload on the
				// thread pool instead of the default serial executor, and older versions fall back
				// to execute.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				{
					new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
							Integer.toString(105), this._moimInfo.getGPK(), "3", ByteUtils.toHexString(byteArrayThumb)});
				}
				else
				{
					new DoMoimNetWorker(this, this, true).execute(new String[]{Integer.toString(105), this._moimInfo.getGPK(),
							"3", ByteUtils.toHexString(byteArrayThumb)});
				}
			}
			else
			{
				// set profile image
				iv = (ImageView)findViewById(R.id.iv_profile);
				iv.setImageBitmap(imageBitmap);

				NMConfiguration conf = NMConfiguration.getInstance(this);

				// An id of zero or less means no earlier photo row exists. Otherwise the old row
				// is deleted before the new id replaces it, so only one profile photo row stays
				// referenced.
				if (conf.getProfilePhoto() > 0)
				{
					MoimDBAdapter.getInstance(this).deletePhoto(conf.getProfilePhoto());
				}

				// The row id is narrowed to int. The in-memory config and the stored config row
				// are both updated so they agree.
				conf.setProfilePhoto((int)id);

				ContentValues upValues = new ContentValues();
				upValues.put("profilePhoto", (int)id);
				MoimDBAdapter.getInstance(this).updateConfigData(conf.getVersion(), upValues);

				// The cached profile file is named by the user's UOPK. It is removed whenever a
				// new photo is stored here.
				File myProfilPhotoFile = new File(NMConfiguration.getInstance(this).getProfilePhotoPath(), Long.toString(conf.getUOPK()));

				if (myProfilPhotoFile.exists() == true)
				{
					myProfilPhotoFile.delete();
				}

				// send to server
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				{
					new DoAuthTasker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
							Integer.toString(15), "3", ByteUtils.toHexString(byteArrayThumb), isNetwork ? "N" : "Y"});
				}
				else
				{
					new DoAuthTasker(this, this, true).execute(new String[]{Integer.toString(15), "3",
							ByteUtils.toHexString(byteArrayThumb), isNetwork ? "N" : "Y"});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Clearing first matters because this runs each time the menu is shown, and without it the
		// item would be added again every time.
		menu.clear();

		menu.add(0, 4444, 0, "디버깅").setIcon(android.R.drawable.ic_menu_add);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Looks the member up by phone, and a negative id means none is stored. A new member is also
	 * written to the contacts only when both contact permissions are granted. Otherwise the
	 * contact ids are stored as -1. For an existing member, the stored name replaces the given
	 * one.
	 */
	private BaseMember getMember(String name, String phone)
	{
		BaseMember member = null;
		MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
		long mrid = dba.getMemberID(phone, null);

		if (mrid < 0)
		{
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS);
			if (bWRITE_CONTACTS && bREAD_CONTACTS)
			{

				ContactUtils ctools = new ContactUtils(this, null, null, false);
				long[] ids = ctools.insertContact(name, phone, null, null, null);
				mrid = dba.insertMember(name, phone, 0, ids[0], ids[1], 0L, 0, 0L);
				member = new BaseMember(mrid, phone, name);
			}
			else
			{
				mrid = dba.insertMember(name, phone, 0, -1L, -1L, 0L, 0, 0L);
				member = new BaseMember(mrid, phone, name);
			}
		}
		else
		{
			Cursor c = dba.fetchMember(mrid);
			String storedName = c.getString(1);
			c.close();

			member = new BaseMember(mrid, phone, storedName);
		}

		return member;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rstValue = false;

		switch (item.getItemId())
		{
			case 4444:
				ToolTip.debugCursor(mAdapter.getCursor());
				break;
			default:
				rstValue = super.onOptionsItemSelected(item);
				break;
		}

		return rstValue;
	}

	@Override
	public void onItemClick(AdapterView<?> parentview, View childview, int position, long id)
	{
		// Members open only for an accepted moim. The row's tag must be a MoimMember.
		if (this._moimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED)
		{
			MoimMember mm = (MoimMember)childview.getTag();

			Intent intent = new Intent(SettingProfileActivity.this, PopviewProfileActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			intent.putExtra("viewMODE", 7);
			intent.putExtra("viewID", mm.getId());

			intent.putExtra("group_mmsv", mm.getStatus());

			startActivityForResult(intent, 6);
		}
	}

	@Override
	public void preExecute(int cmdType, String... strData)
	{

	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map resParams)
	{
		boolean rstData = false;

		// moim info response: refresh the group's member list
		if ((outmode.equals("121") == true) && (ToolTip.getIntValue(_command) == 121))
		{
			String gpk = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(0));

			String targetUsers = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(8));

			MoimDataManager.getInstance(this).setMoimMembers(MoimDBAdapter.getInstance(this).getMoimID(gpk, false), targetUsers, false);

			rstData = true;
		}

		return rstData;
	}
}
