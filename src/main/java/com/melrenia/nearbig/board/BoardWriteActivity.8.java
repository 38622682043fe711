package com.melrenia.nearbig.board;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.melrenia.app.controls.MultiTagsTextView;
import com.melrenia.app.controls.QuickSearchTextView;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.calendar.CalendarListActivity;
import com.melrenia.nearbig.cloud.dropbox.DropBoxLinkActivity4Direct;
import com.melrenia.nearbig.cloud.googledrive.GoogleDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.onedrive.OneDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.youtube.YouTubeLinkActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.gallery.EzImagePicker;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.wifitag.WifiSelectTargetActivity;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.PropertyUtil;
import com.syravio.androidfilebrowser.FileBrowserActivity;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import net.londatiga.android.OnActionItemClickListener;
import net.londatiga.android.QuickActionBase;

/**
 * Compose screen for a board post. Quick-action menu ids choose who receives the post, and
 * numbered buttons add attachments. Most pickers use their action or button number as the request
 * code.
 */
public class BoardWriteActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener, OnActionItemClickListener
																  , CustmDialogListener
																  , MultiTagsTextView.URLTokenListener {

	private QuickSearchTextView _edMemo = null;

	private int _parentTargetMenu = 0;
	private HashMap<String, String> _parentTargetParms = null;

	private String _targetPks = null;
	private String _wifiTags = null;
	private ArrayList<BaseMember> _targetNotRegUser = new ArrayList<BaseMember>();
	private ArrayList<BaseMember> _targetAllUserFromOEMAddr = new ArrayList<BaseMember>();

    private boolean _writeSnsShare = false;

	// 이미지 첨부
	private LinearLayout _llAttachesImageLL = null;

	private LinearLayout _llAttachesSFile = null;

	// 첨부 리스트
	private ArrayList<BWAttachData> _attachFiles = new ArrayList<BWAttachData>();

	// 카메라 촬영 이미지 Uri
	private Uri mImageCaptureUri;

	/**
	 * Text held for the paste action (id 90). It is cleared after one paste, so pasting again does
	 * nothing until it is set again.
	 */
	private CharSequence _pasteText = null;


	@Override
	public void preExecute(int cmdType, String... strData) {
	}

	@Override
	public void onItemClick(QuickActionBase source, int pos, long actionId) {

		TextView tvTargetsMenu = (TextView) findViewById(R.id.tvTargetsMenu);
		TextView tvTargetsInfo = (TextView) findViewById(R.id.tvTargetsInfo);

		// TextUtils.concat keeps any spans in the memo and the pasted text. The text is appended
		// at the end, not at the cursor.
		if (actionId == 90) { //붙어넣기
			if ( _pasteText != null ) {
				CharSequence memo = _edMemo.getText();
				_edMemo.setText(TextUtils.concat(memo,_pasteText));
				_pasteText = null;
			}
		} else if ( actionId == 60 ) {
			// Unlike the other choices, "0" and "1" are stored directly rather than built through
			// ProtocolTools.
			_targetPks = "0";
			tvTargetsInfo.setVisibility(View.GONE);
			tvTargetsMenu.setText(getString(R.string.lb_targetshare_all));
		} else if ( actionId == 61 ) {
			_targetPks = "1";
			tvTargetsInfo.setVisibility(View.GONE);
			tvTargetsMenu.setText(getString(R.string.lb_targetshare_owneronly));
		} else if ( actionId == 62 ) {
			Intent it = new Intent(this, AddrbookSelectActivity.class);
	   		it.putExtra("_execMode", 51);
	   		it.putExtra("_title", getString(R.string.lb_targetshare_oemaddr));
	   		it.putExtra("targetMenuType", _parentTargetMenu);

	   		// Parent parameters are forwarded only when present. Menu type 3 sends TPP_1 as "gpk".
	   		// Every other type sends TPP_2 and TPP_3, each only if it is non-null.
	   		if (_parentTargetParms != null) {
	   			if (_parentTargetMenu == 3) {
					it.putExtra("gpk", _parentTargetParms.get("TPP_1"));
	   			} else {
	   				String v = _parentTargetParms.get("TPP_2");
	   				if (v != null) {
	   					it.putExtra("targetPks", v);
	   				}
	   				v = _parentTargetParms.get("TPP_3");
	   				if (v != null) {
	   					it.putExtra("targetPhones", v);
	   				}
	   			}
	   		}
			// Request code 62 matches the action id, so the result is handled under the same
			// number.
			startActivityForResult(it, 62);
		} else if ( actionId == 50 ) {
			resetQuickMenu(0);
			// Both member lists are cleared whenever the target type changes, so people picked for
			// an earlier target are not sent with the new one.
			_targetNotRegUser.clear();
			_targetAllUserFromOEMAddr.clear();
			_targetPks = ProtocolTools.getShareFileTargets(0, null, null);
			tvTargetsInfo.setVisibility(View.GONE);
			tvTargetsMenu.setText(getString(R.string.lb_targetshare_all));
		} else if ( actionId == 51 ) { //SNS
			resetQuickMenu(5);
			_targetNotRegUser.clear();
			_targetAllUserFromOEMAddr.clear();
			_targetPks = ProtocolTools.getShareFileTargets(10, null, null);
			tvTargetsInfo.setVisibility(View.GONE);
			tvTargetsMenu.setText(getString(R.string.lb_targetshare_sns));

			// The SNS picker is opened only to choose targets, and it reports back under request
			// code 901.
			Intent intent = new Intent(this, SnsPostActivity.class);
			intent.putExtra("_targetSelectOnly", true);
			startActivityForResult(intent, 901);

		} else if ( actionId == 49 ) { //WiFi
			resetQuickMenu(6);
			_targetNotRegUser.clear();
			_targetAllUserFromOEMAddr.clear();
			// _targetPks is assigned before the intent is built, so the check below passes unless
			// getShareFileTargets returned null.
			_targetPks = ProtocolTools.getShareFileTargets(11, "-1", null);
			tvTargetsInfo.setVisibility(View.GONE);
			tvTargetsMenu.setText(getString(R.string.lb_targetshare_wifi));

			// Any WiFi tags already chosen are passed back so the picker can start from the
			// previous choice.
			Intent intent = new Intent(this, WifiSelectTargetActivity.class);
			intent.putExtra("_selectType", 0);
			if (_targetPks != null) {
				intent.putExtra("targetPks", _targetPks);
			}
			if (_wifiTags != null) {
				intent.putExtra("wifiTags", _wifiTags);
			}
			startActivityForResult(intent, 49);

		} else if ( actionId == 52 ) {
			resetQuickMenu(1);
			_targetNotRegUser.clear();
			_targetAllUserFromOEMAddr.clear();
			_targetPks = ProtocolTools.getShareFileTargets(2, "-1", null);
			tvTargetsInfo.setVisibility(View.GONE);
			tvTargetsMenu.setText(getString(R.string.lb_targetshare_allfriends));
		} else if ( actionId == 54 ) {
	   		Intent it = new Intent(this, AddrbookSelectActivity.class);
	   		it.putExtra("_execMode", 50);
			if (_targetPks != null) {
				it.putExtra("targetPks", _targetPks);
			}
	   		startActivityForResult(it, 54);
		} else if ( actionId == 57 ) {
			resetQuickMenu(4);
			_targetNotRegUser.clear();
			_targetAllUserFromOEMAddr.clear();
			_targetPks = ProtocolTools.getShareFileTargets(3, null, null);
			tvTargetsInfo.setVisibility(View.GONE);
			tvTargetsMenu.setText(getString(R.string.lb_targetshare_private));
		} else if ( actionId == 53 ) {
			Intent it = new Intent(this, MoimSelectActivity.class);
			if (_targetPks != null) {
				it.putExtra("targetPks", _targetPks);
			}
			// Only mode 81 asks the group picker for secret groups.
			if (_execMode == 81) {
		   		it.putExtra("expectSecretMoim", true);
			}
			startActivityForResult(it, 53);
		} else if ( actionId == 55 ) {
			Intent it = new Intent(this, AddrbookSelectActivity.class);
	   		it.putExtra("_execMode", 10);
	   		it.putExtra("_title", getString(R.string.lb_targetshare_settarget));
	   		it.putExtra("_isGroupViewFirst", false);
			startActivityForResult(it, 55);
		} else if ( _writeSnsShare && _execMode == 80 ) { //SNS
			if ( actionId == 70) {
				resetQuickMenu(0);
				_targetNotRegUser.clear();
				_targetAllUserFromOEMAddr.clear();
				_targetPks = ProtocolTools.getShareFileTargets(10, "-1", null);
				tvTargetsInfo.setVisibility(View.GONE);
				tvTargetsMenu.setText(getString(R.string.lb_sns_kakao));
			}  else if ( actionId == 71 ) {
				resetQuickMenu(7);
				_targetNotRegUser.clear();
				_targetAllUserFromOEMAddr.clear();
				_targetPks = ProtocolTools.getShareFileTargets(10, "-1", null);
				tvTargetsInfo.setVisibility(View.GONE);
				tvTargetsMenu.setText(getString(R.string.lb_sns_facebook));
			} else if ( actionId == 72 ) {
				resetQuickMenu(1);
				_targetNotRegUser.clear();
				_targetAllUserFromOEMAddr.clear();
				_targetPks = ProtocolTools.getShareFileTargets(10, "-1", null);
				tvTargetsInfo.setVisibility(View.GONE);
				tvTargetsMenu.setText(getString(R.string.lb_sns_band));
			} else if ( actionId == 73 ) {
				resetQuickMenu(2);
				_targetNotRegUser.clear();
				_targetAllUserFromOEMAddr.clear();
				_targetPks = ProtocolTools.getShareFileTargets(10, "-1", null);
				tvTargetsInfo.setVisibility(View.GONE);
				tvTargetsMenu.setText(getString(R.string.lb_sns_whatsapp));
			} else if ( actionId == 74 ) {
				resetQuickMenu(3);
				_targetNotRegUser.clear();
				_targetAllUserFromOEMAddr.clear();
				_targetPks = ProtocolTools.getShareFileTargets(10, "-1", null);
				tvTargetsInfo.setVisibility(View.GONE);
				tvTargetsMenu.setText(getString(R.string.lb_sns_line));
			} else if ( actionId == 75 ) {
				resetQuickMenu(4);
				_targetNotRegUser.clear();
				_targetAllUserFromOEMAddr.clear();
				_targetPks = ProtocolTools.getShareFileTargets(10, "-1", null);
				tvTargetsInfo.setVisibility(View.GONE);
				tvTargetsMenu.setText(getString(R.string.lb_sns_sms));
			} else if ( actionId == 76 ) {
				resetQuickMenu(5);
				_targetNotRegUser.clear();
				_targetAllUserFromOEMAddr.clear();
				_targetPks = ProtocolTools.getShareFileTargets(10, "-1", null);
				tvTargetsInfo.setVisibility(View.GONE);
				tvTargetsMenu.setText(getString(R.string.lb_sns_email));
			} else if ( actionId == 77 ) {
				resetQuickMenu(6);
				_targetNotRegUser.clear();
				_targetAllUserFromOEMAddr.clear();
				_targetPks = ProtocolTools.getShareFileTargets(10, "-1", null);
				tvTargetsInfo.setVisibility(View.GONE);
				tvTargetsMenu.setText(getString(R.string.lb_sns_other));
			}
		}
	}

	/**
	 * This limit counts every attachment in _attachFiles. The separate limit of 9 below counts
	 * only the image views.
	 */
	protected void checkAttach(int whichButton) {
		if (_attachFiles.size() <= 10 ) {
			getAttachFile(whichButton);
		} else {
			String tempStrMaxAtt =String.format(getString(R.string.msg_cenb_bwa_attfile_maxcnt), 10);
			AlertDialog.Builder ab=new AlertDialog.Builder(this);
			ab.setTitle(R.string.lb_common_file_attach)
					.setMessage(tempStrMaxAtt)
					.setPositiveButton(R.string.lb_ok, null);
			Dialog dlg=ab.create();
			dlg.show();
		}
	}

	public void captureCameraImage() {
		// The name has one-second resolution, so two captures within the same second use the same
		// file name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String url = "boardimg_" + timeStamp + ".jpg";
		// The capture file goes into the app's temporary folder rather than the gallery.
		mImageCaptureUri = Uri.fromFile(new File(NMConfiguration.getInstance(BoardWriteActivity.this).getNearFileTmpPath(), url));

		PropertyUtil pm = PropertyUtil.getInstance(BoardWriteActivity.this);
		// The path is stored in PropertyUtil as well as in the field, so a copy outlives this
		// activity instance while the camera app is open.
		pm.setProperty("boardCaptureUri", mImageCaptureUri.getPath());

		setUserRequestAction();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        // Because EXTRA_OUTPUT is set, the full image is written to the file and no thumbnail is
        // returned in the result.
        intent.putExtra("return-data", false);
        startActivityForResult(intent, 0);
	}

	protected void getAttachFile(int whichButton){
		switch(whichButton) {
		case 0:	//사진 촬영

			// The limit is checked before the camera opens, so no file is created once 9 images
			// are shown.
			if (_llAttachesImageLL.getChildCount() >= 9) {
				String tempStrMaxAtt = String.format(getString(R.string.msg_cenb_bwa_attimage_maxcnt), 9);
				AndroidTools.showCustomDialog(this, 9001, tempStrMaxAtt);
				return;
			}

	    	captureCameraImage();
			break;

		case 1://사진 선택

			if (_llAttachesImageLL.getChildCount() >= 9) {
				String tempStrMaxAtt =String.format(getString(R.string.msg_cenb_bwa_attimage_maxcnt), 9);
				AndroidTools.showCustomDialog(this, 9001, tempStrMaxAtt);
			} else {
				Intent i = new Intent(this, EzImagePicker.class);
		        i.setAction("ez.ACTION_MULTIPLE_PICK");
				// Caps a single pick at 9 items.
				i.putExtra("ezgallery.set.maxitems", 9);
			    startActivityForResult(i, 1);
			}

			break;

		case 2://동영상 선택
			// The flag is set before the external video picker is launched.
			_bUserRequestedAction = true;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("video/*");
			startActivityForResult(i, 2);
			break;

		case 3:
	   		Intent it1 = new Intent(this, AddrbookSelectActivity.class);
       		it1.putExtra("_execMode", 40);
       		it1.putExtra("_title", getString(R.string.lb_targetshare_oemaddr));
			startActivityForResult(it1, 3);
			break;

		case 4://일정 선택

			Intent intentCal = new Intent(this, CalendarListActivity.class);
			intentCal.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intentCal, 4);
			break;

		case 6://파일 선택(sd card)

			Intent i2 = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION", null, this, FileBrowserActivity.class);
			i2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    i2.putExtra("com.syravio.androidfilebrowser.selectType", 1);
			// When a file row already exists, its earlier selection is sent back so the browser
			// opens with those files chosen. This expects the row's delete button to carry a
			// BWAttachData tag whose data intent holds the path list.
			if (_llAttachesSFile != null) {
				Button btnDelete = (Button) _llAttachesSFile.findViewById(R.id.btnDelete);
				BWAttachData att = (BWAttachData) btnDelete.getTag();
				ArrayList<String> sfileListF = att.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
				i2.putExtra("com.syravio.androidfilebrowser.filePathRet", sfileListF);
			}
		    i2.putExtra("shareCloud", 1);
			FileBrowserActivity.launchPopup(this, i2, null, -1, 6, 3, 4);
		    break;

		case 20:
			ArrayList<String> alMenu = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.menu_cloudlink)));
			ArrayList<String> alMenuIcons = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.menu_cloudlink_icon)));
			FileBrowserActivity.popupMenuAdapter adapter = new FileBrowserActivity.popupMenuAdapter(this, R.layout.popupsfbrowser_item, alMenu, alMenuIcons);

			String title = getString(R.string.lb_common_cloud);
			LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View vtitle = inflator.inflate(R.layout.popupsfbrowser_title, null);
			TextView tvTitle = (TextView) vtitle.findViewById(R.id.tv_title);
			TextView tvSub = (TextView) vtitle.findViewById(R.id.tv_sub);
			// The title is split at the first colon, so "Cloud:Links" shows "Cloud" with the
			// subtitle "Links". When the colon is missing or comes first, the whole string is
			// shown.
			int isep = title.indexOf(":");
			if ( isep > 0 ) {
				tvTitle.setText(title.substring(0, isep));
				tvSub.setText(title.substring(isep+1));
			} else {
				tvTitle.setText(title);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The positions in "which" follow the order of R.array.menu_cloudlink, so reordering
			// that array changes which service opens.
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   // The list dialog is dismissed before the service screen starts.
							   dialog.dismiss();
							   switch(which)
							   {
									case 0 :
										Intent it0 = new Intent(BoardWriteActivity.this, GoogleDriveLinkActivity4Direct.class);
										it0.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										it0.putExtra("_cloudActionTo", GoogleDriveLinkActivity4Direct.GOOGLEDRIVE_SELECT4DIRECT);
										// Every cloud service returns under request code 20, so
										// the code alone does not say which service produced the
										// result.
										startActivityForResult(it0, 20);
										break;
									case 1 :
										Intent it1 = new Intent(BoardWriteActivity.this, YouTubeLinkActivity.class);
										it1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										it1.putExtra("_cloudActionTo", YouTubeLinkActivity.YOUTUBE_SELECT);
										startActivityForResult(it1, 20);
										break;
									case 2 :
										Intent it2 = new Intent(BoardWriteActivity.this, DropBoxLinkActivity4Direct.class);
										it2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										it2.putExtra("_cloudActionTo", DropBoxLinkActivity4Direct.DROPBOX_SELECT4DIRECT);
										startActivityForResult(it2, 20);
										break;
									case 3 :
										Intent it3 = new Intent(BoardWriteActivity.this, OneDriveLinkActivity4Direct.class);
										it3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										it3.putExtra("_cloudActionTo", GoogleDriveLinkActivity4Direct.GOOGLEDRIVE_SELECT4DIRECT);
										startActivityForResult(it3, 20);
										break;
							   }
						 }
					    });

			builder.setCustomTitle(vtitle);
			Dialog dlgPopup = builder.create();
			dlgPopup.show();
		    break;
		}
	}

	/**
	 * Short toast used for brief status messages.
	 */
	public void ShowMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


}
