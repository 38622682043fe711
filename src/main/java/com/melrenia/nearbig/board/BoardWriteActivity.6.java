package com.melrenia.nearbig.board;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.melrenia.app.controls.MultiTagsTextView;
import com.melrenia.app.slidingmenu.SimpleSideDrawer;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.gallery.EzImagePicker;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.wifitag.WifiSelectTargetActivity;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ToolTip;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import net.londatiga.android.OnActionItemClickListener;

public class BoardWriteActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener, OnActionItemClickListener, CustmDialogListener, MultiTagsTextView.URLTokenListener {
	
	private SimpleSideDrawer slide_me;

	private String _wifiTags = null;	// wifi 태그	
	
	private LinearLayout _llAttachesOther = null;
	private LinearLayout _llAttachesImageLL = null;
	private LinearLayout _llAttachesSFile = null;
	private LinearLayout _llAttachesETCFile = null;
	private LinearLayout _llAttachesVCard = null;
	private LinearLayout _llAttachesCloud = null; // _llAttachesOther 의 하위 요소
	
	private ArrayList<BWAttachData> _attachFiles = new ArrayList<BWAttachData>();
	private int _cntAttachImage = 0;
	private int _cntAttachCloudFile = 0;
	private int _cntAttachCalendar = 0;
	/**
	 * Thumbnails are keyed by file path.
	 */
	private Hashtable<String, Bitmap> _useThumbSFileList = new Hashtable<String, Bitmap>();
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Both contact permissions are checked again rather than read from grantResults. The
		// address book step runs only when both are held.
		case 60001:
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
			if (bWRITE_CONTACTS && bREAD_CONTACTS) {
				AppPermissionUtil.sendIntentCheckAddrbook(this);
			}
			break;
		}

	}	
	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
	    case R.id.tvImageEdit:
	    	// Every child of the image strip must carry a BWAttachData tag, whose action string is
	    	// used as the preselected path. The picker is limited to 9 items.
	    	String[] imgPath = new String[_llAttachesImageLL.getChildCount()];
	    	for (int i = 0; i < _llAttachesImageLL.getChildCount(); i++) {
	    		View vImg = _llAttachesImageLL.getChildAt(i);
	    		BWAttachData aItem = (BWAttachData)vImg.getTag();
	    		imgPath[i] = aItem.data.getAction();
	    	}
	    	Intent i;
			i = new Intent(this, EzImagePicker.class);
			i.setAction("ez.ACTION_EDIT");
			i.putExtra("ezgallery.presel.data", imgPath);
			i.putExtra("ezgallery.set.maxitems", 9);
			startActivityForResult(i, 7);	    	
	    	break;
		case R.id.btnCamera :			
			// Both arrays must list entries in the same order, because item 0 maps to
			// sm_share_item1 and item 1 to sm_share_item2.
			ArrayList<String> alMenu = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.menu_camera)));
			ArrayList<String> alMenuIcons = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.menu_camera_icon)));
			AlertDlgMenuAdapter adapter = new AlertDlgMenuAdapter(this, R.layout.popupsfbrowser_item, alMenu, alMenuIcons);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setAdapter(adapter, 
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.dismiss();
			            switch (which) {
			            case 0:
			        		doWorkSM(R.id.sm_share_item1);
			            	break;
			            case 1:
			            	doWorkSM(R.id.sm_share_item2);
			            	break;
			            }
			        }
			    });
			builder.create().show();			
			
			break;
		case R.id.sm_share_image :
    		doWorkSM(R.id.sm_share_item1);
			break;
		case R.id.sm_share_movie :
        	doWorkSM(R.id.sm_share_item2);
			break;
		case R.id.btnDocument :
			hideSoftKeyboard();

			// Any failure while updating the folder-size label is swallowed, so the drawer still
			// toggles.
			try {
				View contentV = (View)slide_me.getLeftBehindView();
				LinearLayout ll = (LinearLayout)contentV.findViewById(R.id.ll_profile_myfile);
				TextView tvMyFile = (TextView)ll.findViewById(R.id.tvMyfile);
				long dirsize = AndroidTools.getFileSize(new File(NMConfiguration.getInstance(this).getNearFileSFDirPath()), false);
				tvMyFile.setText(getString(R.string.lb_sm_myfile) + " ("+ AndroidTools.getFileSizeDisplayedShort(dirsize) + ")");
			} catch (Exception e) {}

			slide_me.toggleLeftDrawer();
			break;
			
		case R.id.bibtWifiTag:
			Intent intent1 = new Intent(this, WifiSelectTargetActivity.class);
			intent1.putExtra("_selectType", 3);
			// Existing tags are passed only when set, so a first selection starts empty.
			if (_wifiTags != null) {
				intent1.putExtra("wifiTags", _wifiTags);
			}			
			startActivityForResult(intent1, 903);
			
			break;
			
		case R.id.close :
			if (!slide_me.isClosed()) {
				slide_me.closeLeftSide();
			}
			break;			
			
		default:
			// Side-menu ids are handled first. Otherwise a null tag is ignored, a BWAttachData tag
			// removes a whole attachment, and any other tag is a row view whose own tag is a
			// FileItem or a type-and-path string.
			if (doWorkSM(id)) {
				return;
			}
			
			if (v.getTag() == null) {
				return;
			}

			if (v.getTag() instanceof BWAttachData) {
				final BWAttachData attData = (BWAttachData)v.getTag();
				AlertDialog.Builder ab=new AlertDialog.Builder(this);
				ab.setTitle(R.string.lb_common_file_del)
				.setMessage(R.string.msg_cenb_bwa_attfile_delete)
		    	.setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener()
		    	{
					public void onClick(DialogInterface dialog, int whichButton){
		    			dialog.dismiss();

						// The attachment leaves the list before the type-specific cleanup,
						// whatever its type.
						_attachFiles.remove(attData);
						
						// Type 1 is a single image. The image strip is hidden once its last child
						// is removed.
						if (attData.type == 1) {
							_cntAttachImage--;
							_llAttachesImageLL.removeView(attData.view);
							_llAttachesImageLL.invalidate();
							if (_llAttachesImageLL.getChildCount() == 0) {
								findViewById(R.id.llAttachesImage).setVisibility(View.GONE);
							}
						} else if (attData.type == 5) {
							_cntAttachCalendar--;
							_llAttachesOther.removeView(attData.view);
							_llAttachesOther.invalidate();
						} else {
							// Types 0, 11, 4/7 and 21 each form one group view, so their matching
							// list entries are purged and the group field is nulled.
							if (attData.type == 0) {
								for (int i1=_attachFiles.size()-1; i1>0; i1--) {
									if (_attachFiles.get(i1).type == 0) {
										_attachFiles.remove(i1);
									}
								}
								_llAttachesETCFile = null;
							} else if (attData.type == 11) {
								for (int i1=_attachFiles.size()-1; i1>0; i1--) {
									if (_attachFiles.get(i1).type == 11) {
										_attachFiles.remove(i1);
									}
								}
								_llAttachesSFile = null;
							} else if (attData.type == 4 || attData.type == 7) {
								for (int i1=_attachFiles.size()-1; i1>0; i1--) {
									if (_attachFiles.get(i1).type == 4
											|| _attachFiles.get(i1).type == 7) {
										_attachFiles.remove(i1);
									}
								}
								
								_llAttachesVCard = null;					
							} else if (attData.type == 21) {
								for (int i1=_attachFiles.size()-1; i1>0; i1--) {
									if (_attachFiles.get(i1).type == 21) {
										_attachFiles.remove(i1);
									}
								}
								
								_llAttachesCloud = null;
							}
							_llAttachesOther.removeView(attData.view);
							_llAttachesOther.invalidate();
						}
		    		}
		    	})
		        .setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener()
		    	{
		    		public void onClick(DialogInterface dialog, int whichButton)
		    		{
		    			/* User clicked Cancel */
		             	   dialog.cancel();
		    		}
		    	});
				ab.create().show();
				return;
			}

			final View vv = (View)v.getTag();
			AlertDialog.Builder ab=new AlertDialog.Builder(this);
			ab.setTitle(R.string.lb_common_file_del)
			.setMessage(R.string.msg_cenb_bwa_attfile_delete)
	    	.setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener()
	    	{
				public void onClick(DialogInterface dialog, int whichButton){
	    			dialog.dismiss();

	    			if (vv.getTag() instanceof FileItem) {
	    				FileItem fitem = (FileItem)vv.getTag();

	    				// A cloud item is removed from the FileItem list carried in the extras of
	    				// the group's attachment, found through the tag on the group's delete
	    				// button. The counter drops only if the item was still in that list.
	    				LinearLayout llsfile = (LinearLayout) _llAttachesCloud.findViewById(R.id.llContentsView);
	    				llsfile.removeView(vv);
	    				Button btnDelete = (Button) _llAttachesCloud.findViewById(R.id.btnDelete);
        				BWAttachData att = (BWAttachData) btnDelete.getTag();
        				ArrayList<FileItem> cfileListF = att.data.getParcelableArrayListExtra("_cloudFileItem");

        				if (cfileListF.contains(fitem)) {
        					cfileListF.remove(fitem);
        					_cntAttachCloudFile --;
        				}
        				
        				// Once the last cloud item is gone, the whole group leaves the list and
        				// the layout, and its field is nulled.
        				if (cfileListF.size() == 0) {
        					_attachFiles.remove(att);
        					_llAttachesOther.removeView(_llAttachesCloud);
        					_llAttachesCloud = null;        					
    	        		} else {
		    				att.baf = null;
    	        		}		    				
	    			} else {
	        			// The tag string holds fields joined by this control-character separator:
	        			// the first is the attachment type, the second the file path. A type other
	        			// than 0 or 11 matches no branch, so the dialog then changes nothing.
	        			String[] fileInfo = ((String)vv.getTag()).split("\b\f\t");
	        			int attType = ToolTip.getIntValue(fileInfo[0], -1);
	        			if (attType == 0) {
	        				LinearLayout llsfile = (LinearLayout) _llAttachesETCFile.findViewById(R.id.llContentsView);
	        				llsfile.removeView(vv);
	        				
	        				Button btnDelete = (Button) _llAttachesETCFile.findViewById(R.id.btnDelete);
	        				BWAttachData att = (BWAttachData) btnDelete.getTag();
	        				ArrayList<String> sfileListF = att.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
	        				
	        				if (sfileListF.contains(fileInfo[1])) {
	        					sfileListF.remove(fileInfo[1]);
	        				}
	        				
	        				// This branch keeps no counter. Only the path list and, when it
	        				// empties, the group are updated.
	        				if (sfileListF.size() == 0) {
	        					_attachFiles.remove(att);
	        					_llAttachesOther.removeView(_llAttachesETCFile);
	        					_llAttachesETCFile = null;
	        				}		        				
	        				
	        			} else if (attType == 11) {
	        				LinearLayout llsfile = (LinearLayout) _llAttachesSFile.findViewById(R.id.llContentsView);
	        				llsfile.removeView(vv);
	        				
	        				Button btnDelete = (Button) _llAttachesSFile.findViewById(R.id.btnDelete);
	        				BWAttachData att = (BWAttachData) btnDelete.getTag();
	        				ArrayList<String> sfileListF = att.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
	        				
	        				if (sfileListF.contains(fileInfo[1])) {
	        					sfileListF.remove(fileInfo[1]);
	        				}

	        				// The cached thumbnail for this path is dropped with the file, so the
	        				// map keeps no entry for a removed file.
	        				if (_useThumbSFileList.containsKey(fileInfo[1])) {
	        					_useThumbSFileList.remove(fileInfo[1]);
	        				}
	        				
	        				if (sfileListF.size() == 0) {
	        					_attachFiles.remove(att);
	        					_llAttachesOther.removeView(_llAttachesSFile);
	        					_llAttachesSFile = null;
	        				}
	        			}
	    			}
	    		}
	    	})
	        .setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int whichButton)
	    		{
	    			/* User clicked Cancel */
	             	   dialog.cancel();
	    		}
	    	});
			ab.create().show();
			break;

		}
		
	}
	

}
