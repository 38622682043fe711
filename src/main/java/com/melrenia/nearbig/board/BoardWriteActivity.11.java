package com.melrenia.nearbig.board;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.melrenia.app.controls.MultiTagsTextView;
import com.melrenia.app.slidingmenu.SimpleSideDrawer;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BIAttachFile;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.protocol.ProtocolTools;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import net.londatiga.android.OnActionItemClickListener;

/**
 * Screen for writing a board post. Attachments are grouped into one section per kind under
 * _llAttachesOther, and each section's delete button carries its BWAttachData as its tag.
 */
public class BoardWriteActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener, OnActionItemClickListener, CustmDialogListener, MultiTagsTextView.URLTokenListener {

	private int _viewWidth;

	private SimpleSideDrawer slide_me;

	/**
	 * Slot 2 must be non-empty, together with _useGPS == 1, for the location line to be shown as a
	 * link.
	 */
	private String[] _gpsLocation = {"", "", ""};
	private int _useGPS = 0;

	private LinearLayout _llAttachesOther = null;
	private LinearLayout _llAttachesImageLL = null;

	private LinearLayout _llAttachesSFile = null;
	private LinearLayout _llAttachesETCFile = null;
	private LinearLayout _llAttachesVCard = null;
	private LinearLayout _llAttachesCloud = null;

	/**
	 * One entry per attachment section. Shared, other, contact and cloud files each have a single
	 * entry that later picks are merged into, while every calendar adds its own entry.
	 */
	private ArrayList<BWAttachData> _attachFiles = new ArrayList<BWAttachData>();

	private int _cntAttachImage = 0;
	private int _cntAttachCloudFile = 0;
	private int _cntAttachCalendar = 0;
	
	/**
	 * Thumbnails of shared files, keyed by the file path used in the row tag.
	 */
	private Hashtable<String, Bitmap> _useThumbSFileList = new Hashtable<String, Bitmap>();

	/**
	 * Only the first path of the picker result is used, so each call adds at most one file.
	 */
	private void addEtcFiles(Intent data, BIAttachFile baf) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ArrayList<String> sfileList = data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
		String filePath = sfileList.get(0);

		if(_llAttachesETCFile == null) {
			_llAttachesETCFile = (LinearLayout) layoutInflater.inflate(R.layout.board_item_attach, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			_llAttachesETCFile.setLayoutParams(params);
			
			TextView tvLabel = (TextView) _llAttachesETCFile.findViewById(R.id.tvLabel);
			tvLabel.setText(R.string.lb_bitem_etc);

			_llAttachesOther.addView(_llAttachesETCFile);

			// The result extra is replaced with a one-element list, so the intent stored with the
			// section starts out holding just this path.
			data.removeExtra("com.syravio.androidfilebrowser.filePathRet");
			ArrayList<String> sfileListF = new ArrayList<String>();
			sfileListF.add(filePath);
			data.putExtra("com.syravio.androidfilebrowser.filePathRet", sfileListF);
			
			BWAttachData att = new BWAttachData(0, data, _llAttachesETCFile, baf); 
			_attachFiles.add(att);
			
			Button btnDelete = (Button) _llAttachesETCFile.findViewById(R.id.btnDelete);
			btnDelete.setTag(att);
		} else {
			Button btnDelete = (Button) _llAttachesETCFile.findViewById(R.id.btnDelete);
			// Later picks find the section's entry through the delete button tag set when the
			// section was created.
			BWAttachData att = (BWAttachData) btnDelete.getTag();
			ArrayList<String> sfileListF = att.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
			
			// A path already in the list is ignored, so no second row is added for it.
			if(sfileListF.contains(filePath)) return;	// 이미 포한되어 있음 추가하지 않는다
			
			// 추가!
			sfileListF.add(filePath);
		}
		
		LinearLayout llsfile = (LinearLayout) _llAttachesETCFile.findViewById(R.id.llContentsView);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(getResources().getDimensionPixelSize(R.dimen.board_item_margin_left), 
						getResources().getDimensionPixelSize(R.dimen.board_item_margin_row),
						getResources().getDimensionPixelSize(R.dimen.board_item_margin_right), 0);
		
		MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
		long myUopk = NMConfiguration.getInstance(this).getUOPK();
		long myUdpk = NMConfiguration.getInstance(this).getUDPK();

		FileItem fitem = FileItem.fromFile(filePath, myUopk, myUdpk, 0);
		View vv = BoardTools.makeSFileUI(this, layoutInflater, dba, myUopk, 
				1, fitem, null, null, this, false, 0);
		
		// 태그: 첨부유형 + 구분자 + 파일경로
		vv.setTag("0\b\f\t" + filePath);
		llsfile.addView(vv, params);
	}

	// SharedFile 전용이다!
	private void addSharedFiles(Intent data, BIAttachFile baf) {
		
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ArrayList<String> sfileList = data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
		// A null or empty result leaves the screen unchanged and creates no section.
		if(sfileList == null || sfileList.size() == 0) return;
		
		// Defaults to 0 when the picker did not send the thumbnail flag.
		int usePreviewImage = data.getIntExtra("ezgallery.return.usethumb", 0);

		ArrayList<String> sfileListFiltered;
		if(_llAttachesSFile == null) {
			_llAttachesSFile = (LinearLayout) layoutInflater.inflate(R.layout.board_item_attach, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(getResources().getDimensionPixelSize(R.dimen.board_witem_margin_left), 0, 
					getResources().getDimensionPixelSize(R.dimen.board_witem_margin_right), 0);
			_llAttachesSFile.setLayoutParams(params);
			
			TextView tvLabel = (TextView) _llAttachesSFile.findViewById(R.id.tvLabel);
			tvLabel.setText(R.string.lb_bitem_sfl);

			_llAttachesOther.addView(_llAttachesSFile);

			// Removes entries from the end until 100 remain. For example, 130 picked paths lose
			// indices 129 down to 100, and the first 100 are kept.
			if(sfileList.size() > 100) {
				for(int i = sfileList.size() -1; i >= 100; i--) {
					sfileList.remove(i);
				}
				
				// 한정개수를 넘어 첨부가 진행됬다는 메세지를 표시해 줌
				ShowMessage(getString(R.string.msg_error_board_maxattach, 
						getString(R.string.lb_common_sharedfile), 100));
			}
						
			BWAttachData att = new BWAttachData(11, data, _llAttachesSFile, baf); 
			_attachFiles.add(att);
			
			Button btnDelete = (Button) _llAttachesSFile.findViewById(R.id.btnDelete);
			btnDelete.setTag(att);
			
			// On first creation every path is rendered, but there is no duplicate check within the
			// picked list itself.
			sfileListFiltered = sfileList;
		} else {
			Button btnDelete = (Button) _llAttachesSFile.findViewById(R.id.btnDelete);
			BWAttachData att = (BWAttachData) btnDelete.getTag();
			ArrayList<String> sfileListF = att.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
			
			// 중복제거
			sfileListFiltered = new ArrayList<String>();
			// The existing files count toward the limit. With 95 already attached and 10 new
			// unique paths, 5 are added before the message appears and the loop stops.
			int cntExistFile = sfileListF.size();
			int cntShareFile = cntExistFile;
			if (cntExistFile < 100) {
				for (int i = 0; i < sfileList.size(); i++) {
					if(cntShareFile >= 100) {
						ShowMessage(getString(R.string.msg_error_board_maxattach, getString(R.string.lb_common_sharedfile), 100));
						break;
					}
						
					if(!sfileListF.contains(sfileList.get(i))) {
						sfileListF.add(sfileList.get(i));
						// Only newly accepted paths are collected, so rows are built just for
						// these.
						sfileListFiltered.add(sfileList.get(i));
						cntShareFile ++;
					}
				}
			} else {
				ShowMessage(getString(R.string.msg_error_board_maxattach, getString(R.string.lb_common_sharedfile), 100));
			}
		}
		
		LinearLayout llsfile = (LinearLayout) _llAttachesSFile.findViewById(R.id.llContentsView);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(getResources().getDimensionPixelSize(R.dimen.board_item_margin_left), 
						getResources().getDimensionPixelSize(R.dimen.board_item_margin_row),
						getResources().getDimensionPixelSize(R.dimen.board_item_margin_right), 0);
		
		MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
		long myUopk = NMConfiguration.getInstance(this).getUOPK();
		long myUdpk = NMConfiguration.getInstance(this).getUDPK();
		for(String sfile : sfileListFiltered) {
			FileItem fitem = FileItem.fromFile(sfile, myUopk, myUdpk, usePreviewImage);
			// Files of size zero or less get a message and no row, and the loop moves on to the
			// next path.
			if(fitem.fileSize <= 0) {
				String msg = String.format(getString(R.string.msg_error_invalidfile), fitem.fileName);
				ShowMessage(msg);
				continue;
			}
			
			View vv = BoardTools.makeSFileUI(this, layoutInflater, dba, myUopk, 
					1, fitem, null, null, this, false, 0);
			// Type code 11 matches the BWAttachData created for this section.
			vv.setTag("11\b\f\t" + sfile);
			if(fitem.bitmapThumb != null) {
				_useThumbSFileList.put(sfile, fitem.bitmapThumb);
			}
			
			llsfile.addView(vv, params);
		}
	}

	private void addImages(Intent data) {
		// 첫 이미지일 때 이미지 영역과 편집 링크를 표시
		if(_llAttachesImageLL.getChildCount() == 0) {
			findViewById(R.id.llAttachesImage).setVisibility(View.VISIBLE);
			TextView tvEditImage = (TextView) findViewById(R.id.tvImageEdit);
			tvEditImage.setText(Html.fromHtml("<a href=\"#\">" + getString(R.string.lb_common_editing) + "</a>"));
			tvEditImage.setOnClickListener(this);
		}
		
		String[] all_path = data.getStringArrayExtra("ezgallery.return.paths");
		for(String imgpath : all_path) {
			File fileAtt = new File(imgpath);
			
			if(fileAtt.exists() && fileAtt.length() > 0) {
				// At 9 images the method returns, so every remaining path is skipped after a
				// single message.
				if(_cntAttachImage >= 9) {
					ShowMessage(getString(R.string.msg_error_maxattachfile));
					return;
				}
				// The image path is passed as the Intent's action string.
				addImage(new Intent(imgpath), null);
			} else {
				String msg = String.format(getString(R.string.msg_error_invalidfile), fileAtt.getName());
				ShowMessage(msg);
			}
		}
	}

	/**
	 * Each calendar gets its own view and entry, with no merging. The delete button is wired here
	 * rather than through a shared section.
	 */
	private void addCalendar(Intent data, BIAttachFile baf) {

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		String ical = data.getStringExtra("iCalendar");
		LinearLayout llcal = (LinearLayout) layoutInflater.inflate(R.layout.board_item_calendar, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 5, 10, 2);
		params.gravity = Gravity.CENTER;
		llcal.setLayoutParams(params);
		llcal.setVisibility(View.VISIBLE);
						
		BWAttachData att = new BWAttachData(5, data, llcal, baf);
		Button btnDelAtt = (Button) llcal.findViewById(R.id.btnDelete);
		btnDelAtt.setTag(att);
		btnDelAtt.setOnClickListener(this);
		btnDelAtt.setVisibility(View.VISIBLE);
		
		BoardTools.setVCalendarInfo(ical, (TextView) llcal.findViewById(R.id.tvYear),
				(TextView) llcal.findViewById(R.id.tvDate), (TextView) llcal.findViewById(R.id.tvCalInfo));
		
		_llAttachesOther.addView(llcal);
		_attachFiles.add(att);

		// Counts calendars added through this method.
		_cntAttachCalendar ++;
	}
	
	
	/**
	 * The first call creates the contact section and stores an empty member map in the intent.
	 * Later calls read that map back and pass it on together with the new picks.
	 */
	private void addContacts(Intent data, BIAttachFile baf) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Parcelable[] addMembs = data.getParcelableArrayExtra("_selItems");
		// The picked members are removed from the intent, so the intent kept in the attachment
		// entry does not carry them.
		data.removeExtra("_selItems");

		LinearLayout llcard;
		HashMap<Long, BaseMember> _contactItems;
		
		if(_llAttachesVCard == null) {
			// add
			_llAttachesVCard = (LinearLayout) layoutInflater.inflate(R.layout.board_item_attach, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			_llAttachesVCard.setLayoutParams(params);
			
			TextView tvLabel = (TextView) _llAttachesVCard.findViewById(R.id.tvLabel);
			tvLabel.setText(R.string.lb_bitem_vcd);

			_llAttachesOther.addView(_llAttachesVCard);
			
			_contactItems = new HashMap<Long, BaseMember>();
			data.putExtra("_contactItems", _contactItems);
			
			BWAttachData att = new BWAttachData(4, data, _llAttachesVCard, baf);
			_attachFiles.add(att);

			Button btnDelAtt = (Button) _llAttachesVCard.findViewById(R.id.btnDelete);
			btnDelAtt.setVisibility(View.VISIBLE);
			btnDelAtt.setTag(att);
			btnDelAtt.setOnClickListener(this);
			
			llcard = (LinearLayout) _llAttachesVCard.findViewById(R.id.llContentsView);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params2.setMargins(10, 5, 10, 2);
			llcard.setLayoutParams(params2);
		} else {
			Button btnDelete = (Button) _llAttachesVCard.findViewById(R.id.btnDelete);
			BWAttachData att = (BWAttachData) btnDelete.getTag();

			if(addMembs != null && addMembs.length > 0) {
				att.baf = null;
			}
			
			llcard = (LinearLayout) _llAttachesVCard.findViewById(R.id.llContentsView);

			_contactItems = (HashMap<Long, BaseMember>) att.data.getSerializableExtra("_contactItems");

			// The entry always ends up with the latest baf, including null.
			att.baf = baf;
		}
		
		String retMsg = data.getStringExtra("_retMsg");

		ProtocolTools.makeVCardUI4Write(this, layoutInflater, _viewWidth, addMembs, retMsg, _contactItems, llcard);
	}
	
	/**
	 * Cloud items are wrapped in a new Intent under "_cloudFileItem". Existing sections append to
	 * that list, and the counter rises by one per item.
	 */
	private void addCloudItem(FileItem fitem, BIAttachFile baf) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(_llAttachesCloud == null) {
			_llAttachesCloud = (LinearLayout) layoutInflater.inflate(R.layout.board_item_attach, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(getResources().getDimensionPixelSize(R.dimen.board_witem_margin_left), 0, 
					getResources().getDimensionPixelSize(R.dimen.board_witem_margin_right), 0);
			_llAttachesCloud.setLayoutParams(params);
			
			TextView tvLabel = (TextView) _llAttachesCloud.findViewById(R.id.tvLabel);
			tvLabel.setText(R.string.lb_bitem_cdf);

			_llAttachesOther.addView(_llAttachesCloud);

			ArrayList<FileItem> clditems = new ArrayList<FileItem>();
			clditems.add(fitem);

			Intent cloud_datai = new Intent();
			cloud_datai.putExtra("_cloudFileItem", clditems);

			BWAttachData att = new BWAttachData(21, cloud_datai, _llAttachesCloud, baf); 
			_attachFiles.add(att);
			
			_cntAttachCloudFile ++;
			
			Button btnDelete = (Button) _llAttachesCloud.findViewById(R.id.btnDelete);
			btnDelete.setTag(att);
		} else {
			Button btnDelete = (Button) _llAttachesCloud.findViewById(R.id.btnDelete);
			BWAttachData att = (BWAttachData) btnDelete.getTag();
			ArrayList<FileItem> clditems = att.data.getParcelableArrayListExtra("_cloudFileItem");
			clditems.add(fitem);
			
			_cntAttachCloudFile ++;
			
			att.baf = baf;
		}
		
		LinearLayout llsfile = (LinearLayout) _llAttachesCloud.findViewById(R.id.llContentsView);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(getResources().getDimensionPixelSize(R.dimen.board_item_margin_left), 
						getResources().getDimensionPixelSize(R.dimen.board_item_margin_row),
						getResources().getDimensionPixelSize(R.dimen.board_item_margin_right), 0);
		

		View vv = BoardTools.makeCloudUI(this, layoutInflater, fitem, null, null, this);
		
		llsfile.addView(vv, params);
	}
	

	/**
	 * The text is shown as a clickable link only when _useGPS is 1 and _gpsLocation[2] is
	 * non-empty. Otherwise it is plain text. An empty gpsInfo hides the view in both modes.
	 */
	private void setLocationInfo(boolean bSetWifi, String gpsInfo) {
		boolean isLink = false;
		if(_useGPS == 1 && _gpsLocation[2] != null
				&& _gpsLocation[2].length() > 0) {
			isLink = true;
		}
		
		TextView tvLoc = (TextView) findViewById(R.id.textviewLocation);

		if(isLink) {
			if(gpsInfo != null && gpsInfo.length() != 0) {
				if(bSetWifi) {
					// WIFI정보 추가
					String[] wifiinfo = null;
					if(wifiinfo != null && wifiinfo[1] != null && wifiinfo[1].length() > 0) {
						tvLoc.setText(BoardTools.getLinkedDisplay4BoardwriteLocation(this, _gpsInfoClickListener, wifiinfo[1], gpsInfo));
					} else {
						tvLoc.setText(BoardTools.getLinkedDisplay4BoardwriteLocation(this, _gpsInfoClickListener, null, gpsInfo));
					}
				} else {
					tvLoc.setText(BoardTools.getLinkedDisplay4BoardwriteLocation(this, _gpsInfoClickListener, null, gpsInfo));
				}

				// Without LinkMovementMethod, the link spans would not respond to taps.
				tvLoc.setMovementMethod(LinkMovementMethod.getInstance());
				tvLoc.setVisibility(View.VISIBLE);
			} else {
				tvLoc.setVisibility(View.GONE);
			}
		} else {
			// 위치정보가 없는경우에는 안보이게 한다.
			if(gpsInfo == null || gpsInfo.length() == 0) {
				tvLoc.setVisibility(View.GONE);
			} else {
				if(bSetWifi) {
					// WIFI정보 추가
					String[] wifiinfo = null;
					if(wifiinfo != null && wifiinfo[1] != null && wifiinfo[1].length() > 0) {
						String tempWifi = "\"wifi " + wifiinfo[1].replaceAll("\"", "") + "\"";
						tvLoc.setText(tempWifi + ", " + gpsInfo);
					} else {
						tvLoc.setText(gpsInfo);
					}
				} else {
					tvLoc.setText(gpsInfo);
				}

				// Cleared so that a line which was a link before is no longer clickable as plain
				// text.
				tvLoc.setMovementMethod(null); 
				tvLoc.setVisibility(View.VISIBLE);
			}
		}
	}

	
	/**
	 * Builds a new drawer on every call. The close button and share items listed here are all
	 * routed to this activity's onClick.
	 */
	public void resetSlidingMenuButton() {
		slide_me = new SimpleSideDrawer(this);
		View contentV = slide_me.setLeftBehindContentView(R.layout.sliding_menu4bw);
		
		contentV.findViewById(R.id.close).setOnClickListener(this);
		
			contentV.findViewById(R.id.sm_share_item1).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_item2).setOnClickListener(this);

			contentV.findViewById(R.id.sm_share_item4).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_item5).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_item6).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_item7).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_item8).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_item9).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_item10).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_item11).setOnClickListener(this);

			contentV.findViewById(R.id.sm_share_citem1).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_citem2).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_citem3).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_citem4).setOnClickListener(this);
	}
}
