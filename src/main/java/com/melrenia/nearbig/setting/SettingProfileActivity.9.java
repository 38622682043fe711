package com.melrenia.nearbig.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import com.melrenia.nearbig.AddrbookAdapter;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.FriendsListFragment;
import com.melrenia.nearbig.GroupMemberAdapter;
import com.melrenia.nearbig.ImageDownloaderSetter;
import com.melrenia.nearbig.MoimListFragment;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.BoardListViewLmFragment;
import com.melrenia.nearbig.chat.ChatViewActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ContactItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimMember;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ToolTip;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Screen for a moim's or the user's profile settings. Results of its network requests come back
 * through updateUI, where strData[0] is the request type, strData[1] the result code and
 * strData[2] the message shown on failure.
 */
public class SettingProfileActivity extends EzActivity  implements View.OnClickListener, AdapterView.OnItemClickListener, ImageDownloaderSetter,
AsyncTaskerUIListener, CustmDialogListener, RefreshUIListener { 

	private Uri mImageCaptureUri;
	
	private MoimInfo _moimInfo = null;

    private GroupMemberAdapter mAdapter;
	private ListView mlist = null;
	private MoimMember[] _checkedItems = null;
	private ContactItem[] _checkedItemsCop = null;
	
	private ArrayList<BaseMember> addedMemberNotRegister;
	
	private boolean _moimInfoChangeAfterClose = false;
	
	private ProgressDialog _progressDlg = null;
	private int _pendMoimStatus;
	
	@Override
	public boolean updateUI(int cmdType, String... strData) {
		// With no data there is no type to act on, so the result is reported as not handled.
		if (strData == null) return false;
		
		int type = ToolTip.getIntValue(strData[0], 0);
		
		// Types 15 and 105 are handled before the _moimInfo null check below, so they also work
		// when no moim is loaded.
		if (type == 15 || type == 105) {
			findViewById(R.id.ctbar_btnright).setEnabled(true);
			if (ChatViewActivity.getInstance() != null) {
				ChatViewActivity.getInstance().refreshList(false);
			}
			if (MoimListFragment.getInstance() != null) {
				MoimListFragment.getInstance().refreshUI(2, "refreshData");
			}
			
			if (FriendsListFragment.getInstance() != null) {
				FriendsListFragment.getInstance().reloadData(false);
			}
			
			if (type == 15) {
				MoimDBAdapter.getInstance(this).resetNameCache(NMConfiguration.getInstance(this).getUOPK());
			}			
			
			if (BoardListViewLmFragment.getInstance() != null) {
				BoardListViewLmFragment.getInstance().refreshUI(4, "500");
			}
			
			if (type == 105) {
				if (strData[1].equals("0")) {
					// When the flag is set, a successful change closes the screen instead of
					// reloading it, and the method returns before the flag is reset.
					if (_moimInfoChangeAfterClose) {
						onBackPressed();
						return true;
					}
					refreshMoimInfo(true);
				} else {
					AndroidTools.showCustomDialog(this, 9001, strData[2]);
				}
			}
			// Resetting here means a later change result reloads the screen instead of closing it.
			_moimInfoChangeAfterClose = false;
			return true;
		}
		
		// Every type handled below reads _moimInfo.
		if (_moimInfo == null) return true;
		
		if (type == 106) {
			if (strData[1].equals("0")) {
				AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_moim_requestowner_ok));
				finish();				
			} else {
				AndroidTools.showCustomDialog(this, 9001, strData[2]);			
			}
		} else if (type == 323) {
			if (strData[1].equals("0")) {
				_moimInfo.setPendingMembers(MoimDataManager.getInstance(this).getPendingMoimMembersInfo(_moimInfo.getGPKLong()));
				initPendingGroupMemberData();
			} else {
				// With these three codes the local moim record is deleted as well, and the screen
				// closes either way.
				if (strData[1].equals("11103") || strData[1].equals("11203") || strData[1].equals("11301")) {
					MoimDBAdapter.getInstance(this).deleteMoim(_moimInfo.getId());
				}
				AndroidTools.showCustomDialog(this, 9001, 1101, strData[2], this);
				finish();				
			}
	    } else if (type == 201) {
	    	// 1: rejecting the invitation
	    	if (_pendMoimStatus == 1) {
		    	if (strData[1].equals("0")) {
		    		AndroidTools.showCustomDialog(this, 9001, 1101, _moimInfo.getTitle() + getString(R.string.msg_group_reject_ok), this);
		    		MoimDBAdapter.getInstance(this).updateMoimStatus(_moimInfo.getId(), MoimDBAdapter.MoimColumns.STATUS_REJECT);
		    		if (NeMoimActivity.getInstance() != null) {
						NeMoimActivity.getInstance().updateBadgeInfo(4);	
		    		} else {
		    			AndroidTools.badgeCountUpdate(this);
		    		}
		    		if (MoimListFragment.getInstance() != null) {
						MoimListFragment.getInstance().refreshUI(1);
					}
		    	} else {
		    		// Code "11251" produces no dialog and no local change.
		    		if (!"11251".equals(strData[1])) {			    		
		    			if (strData[1].equals("11103") || strData[1].equals("11203") || strData[1].equals("11301")) {
		    				AndroidTools.showCustomDialog(this, 9001, 1101, strData[2], this);
							MoimDBAdapter.getInstance(this).deleteMoim(_moimInfo.getId());
							if (NeMoimActivity.getInstance() != null) {
								NeMoimActivity.getInstance().updateBadgeInfo(4);	
				    		} else {
				    			AndroidTools.badgeCountUpdate(this);
				    		}
							if (MoimListFragment.getInstance() != null) {
								MoimListFragment.getInstance().refreshUI(1);
							}
		    			} else {
		    				MoimDBAdapter.getInstance(this).deleteMoim(_moimInfo.getId());
		    				AndroidTools.showCustomDialog(this, 9001, 1101, _moimInfo.getTitle() + getString(R.string.msg_group_reject_fail) + "(" + strData[2] + ")", this);	  				
		    			}
		    		}	    		
		    	}
	    	// 0: joining the group
	    	} else if (_pendMoimStatus == 0) {
	    		if (strData[1].equals("0")) {
	    			AndroidTools.showCustomDialog(this, 9001, 1101, _moimInfo.getTitle() + getString(R.string.msg_group_join_ok), this);
	    			if (NeMoimActivity.getInstance() != null) {
						NeMoimActivity.getInstance().updateBadgeInfo(4);
		    		} else {
		    			AndroidTools.badgeCountUpdate(this);
		    		}
	    			if (MoimListFragment.getInstance() != null) {
						MoimListFragment.getInstance().refreshUI(1);
					}
	    		} else {
	    			if (!"11251".equals(strData[1])) {
	    				if (strData[1].equals("11103") || strData[1].equals("11203") || strData[1].equals("11301")) {
		    				AndroidTools.showCustomDialog(this, 9001, 1101, strData[2], this);
							MoimDBAdapter.getInstance(this).deleteMoim(_moimInfo.getId());
							if (NeMoimActivity.getInstance() != null) {
								NeMoimActivity.getInstance().updateBadgeInfo(4);	
				    		} else {
				    			AndroidTools.badgeCountUpdate(this);
				    		}
		    			} else {
			    			AndroidTools.showCustomDialog(this, 9001, _moimInfo.getTitle() + getString(R.string.msg_group_join_fail) + "(" + strData[2] + ")");	    			
		    			}
	    			}
	    		}
	    	}
	    	// Setting -1 means a later type 201 result that arrives with no request pending
	    	// matches neither branch.
	    	_pendMoimStatus = -1;
		} else if (type == 202) {
			if (strData[1].equals("0")) {
				MoimDBAdapter.getInstance(this).deleteMoimMemberMap(_moimInfo.getId());
				MoimDBAdapter.getInstance(this).updateMoimStatus(_moimInfo.getId(), MoimDBAdapter.MoimColumns.STATUS_REJECT);
				if (MoimListFragment.getInstance() != null) {
					MoimListFragment.getInstance().refreshUI(2, "refreshData");
				}
				showCustomDialog(1015, getString(R.string.msg_cens_spa_group_out));
			} else {
				showCustomDialog(1014, getString(R.string.msg_group_out_fail) + "(" + strData[2] + ")");
			}
		} else if (type == 121 || type == 1121) {
			// "11103" is handled like success for this type.
			if(strData[1].equals("0") || strData[1].equals("11103")) {
				// The retry variant only reports success and skips the reload below.
				if (type == 1121) {
					showCustomDialog(1014, getString(R.string.msg_cens_spa_group_add_retry_success));
					return true;
				}
				
				if (_progressDlg != null) _progressDlg.dismiss();
				if (addedMemberNotRegister != null && addedMemberNotRegister.size() > 0) {
					showCustomDialog(1016, getString(R.string.msg_add_success) + "\n" + getString(R.string.msg_cens_spa_sms_invite));
				} else {
					showCustomDialog(1014, getString(R.string.msg_add_success));
				}
				refreshMoimInfo(true);
				if (MoimListFragment.getInstance() != null) {
					MoimListFragment.getInstance().refreshUI(1);
				}
				                  
            } else {
            	if (_progressDlg != null) _progressDlg.dismiss();
            	showCustomDialog(1014, getString(R.string.msg_cens_spa_newmember_add_fail) + "(" + strData[2] + ")");
            }
			return true;
        } else if (type == 122) {
			if(strData[1].equals("0")) {
				// _checkedItems must still hold the members that were sent for removal; it is
				// cleared once they are deleted.
				for(int i=0; i<_checkedItems.length; i++) {
					MoimDBAdapter.getInstance(this).deleteMoimMember(_moimInfo.getId(), _checkedItems[i].getId());
				}
				_checkedItems = null;
				// The member count is recomputed only after all deletions, so it matches the rows
				// that remain.
				MoimDBAdapter.getInstance(this).updateMoimMemCount(_moimInfo.getId());
				if (MoimListFragment.getInstance() != null) {
					MoimListFragment.getInstance().refreshUI(2, "refreshData");
				}
				mAdapter.clearChoices(false);
				Cursor cur = MoimDBAdapter.getInstance(this).fetchMembersInMoim(_moimInfo.getId(), 1);
				mAdapter.changeCursor(cur);
				mAdapter.notifyDataSetChanged();  
				refreshMoimInfo(true);
				AndroidTools.setListViewHeightBasedOnChildren(mlist, true);
			} else {
				showCustomDialog(1014, getString(R.string.msg_group_coercionout_fail) + "(" + strData[2] + ")");
			}
			return true;
		} else if (type == 103) {
			if(strData[1].equals("0")) {
				AndroidTools.showCustomDialog(this, 9001, 1000, getString(R.string.msg_group_admin_change), this);
				if (mAdapter != null) mAdapter.clearChoices();
				// _checkedItemsCop[0] is the owner picked in popupGroupOwnerSetter; it must stay
				// set until this result arrives.
				_moimInfo.setOwnerUOPK(_checkedItemsCop[0].getUOPK());
				_moimInfo.setOwnerName(_checkedItemsCop[0].getName());
				_moimInfo.setOwnerPhone(_checkedItemsCop[0].getPhoneNum());
				_checkedItemsCop = null;
				if (MoimListFragment.getInstance() != null) {
					MoimListFragment.getInstance().refreshUI(2, "refreshData");
				}
			} else {
				showCustomDialog(1014, getString(R.string.msg_group_admin_change_fail) + "(" + strData[2] + ")");
			}
		} else if (type == 102) {
			if(strData[1].equals("0") || strData[1].equals("11103")) {
				showCustomDialog(1015, getString(R.string.msg_group_delete));
				MoimDBAdapter.getInstance(this).deleteMoim(_moimInfo.getId());
				if (MoimListFragment.getInstance() != null) {
					MoimListFragment.getInstance().refreshUI(2, "refreshData");
				}
			} else {
				showCustomDialog(1014, getString(R.string.msg_group_delete_fail) + "(" + strData[2] + ")");
			}
		} else if (type == 221) {
			if(strData[1].equals("0") || strData[1].equals("11103")) {
				MoimDBAdapter.getInstance(this).deleteMoim(_moimInfo.getId());
				showCustomDialog(1015, getString(R.string.msg_public_group_reqjoin_cancel));
				finish();
			} else {
				showCustomDialog(1014, getString(R.string.msg_public_group_reqjoin_cancel_fail) + "(" + strData[2] + ")");
			}
		} else if (type == 226) {
			if(strData[1].equals("0")) {
				refreshMoimInfo(true);
			} else {
				showCustomDialog(1014, strData[2]);
			}
		}
		return true;
	}
		
	/**
	 * Runs on the thread that created mHandler. bWork is cleared only after the reload, so
	 * requests made before then are dropped.
	 */
	private Runnable refreshRun = new Runnable() {
		@Override
		public void run() {
			refreshMoimInfo(true);
			bWork = false;
		}
	};
	private Handler mHandler = new Handler();
	private boolean bWork = false;
	/**
	 * Only cmdType 1 or 2 schedules a reload, and only one can be queued at a time. Returns false
	 * when the request is ignored or merged into the reload already queued.
	 */
	@Override
	public boolean refreshUI(int cmdType, String... strData) {
		if (cmdType == 2 || cmdType == 1) {
			if (!bWork) {
				bWork = true;
				mHandler.post(refreshRun);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onDialogButtonClick(int dialogID, int which) {
		// The screen is finished and opened again with _execMode 500 and the current _moimInfo,
		// which by now holds the new owner.
		if (dialogID == 1000) {
			finish();			
			Intent it = new Intent(this, SettingProfileActivity.class);
			it.putExtra("_execMode", 500);
			it.putExtra("moimInfo", _moimInfo);
			startActivity(it);
		} else if (dialogID == 1101) {
				setResult(RESULT_OK);
		         finish();
		}
	}
	
	@Override
	public void onDialogCancel() {
	}
	
	/**
	 * Saves the downloaded bitmap as JPEG at quality 90 and then uses it as the profile photo.
	 * With a moim loaded the file is the temporary "grpprof"; otherwise it is named after the
	 * user's UOPK.
	 */
	@Override
	public void setImage(ImageView iv, Bitmap bmp) {
		iv.setImageBitmap(bmp);
		NMConfiguration conf = NMConfiguration.getInstance(this);
		File profilPhotoFile;
		if (_moimInfo != null) {
			profilPhotoFile = new File(conf.getDnTempDirPath(), "grpprof");
		} else {
			profilPhotoFile = new File(conf.getProfilePhotoPath(), Long.toString(conf.getUOPK()));	
		}
		try {
			FileOutputStream fout = new FileOutputStream(profilPhotoFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			fout.flush();
			fout.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		mImageCaptureUri = Uri.fromFile(profilPhotoFile);
		try {
			setProfilePhoto (mImageCaptureUri, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lets the user pick the new owner from the moim's accepted members. The cursor is closed here
	 * when it is empty; otherwise it is handed to the adapter.
	 */
	private void popupGroupOwnerSetter() {
		Cursor cursor = MoimDBAdapter.getInstance(this).fetchAcceptedMembersInMoim(_moimInfo.getId(), true);
		if (cursor.getCount() == 0) {
			cursor.close();
			AlertDialog.Builder ab = new AlertDialog.Builder(this); 
			ab.setMessage(R.string.msg_cenb_spa_group_noselectable_user).setPositiveButton(getString(R.string.lb_ok), 
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();   
						}
					});
			AlertDialog alert = ab.create();
			alert.show();
		} else {
			final AddrbookAdapter mAdapterCOP = new AddrbookAdapter(this, R.layout.addrbook_listview_row, cursor, 20, false, false, null, null);		
			mAdapterCOP.setMode(21, false);
			Dialog _dlgPopup 
			= new AlertDialog.Builder(this) 
	        .setTitle(R.string.lb_moim_chgowner)
			.setAdapter(mAdapterCOP, null)
	        .setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() { 
	        	@Override
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		int cnt = mAdapterCOP.getCheckedItemCount();
					// Exactly one member must be checked; zero or several shows an error dialog
					// and sends nothing.
					if (cnt == 1) {
						_checkedItemsCop = mAdapterCOP.getCheckedItem();
						// From API 11, execute() runs tasks one at a time, so the thread pool lets
						// this request run alongside other tasks.
						if (Build.VERSION.SDK_INT >= 11) {
							// The arguments are the request type 103, the moim's GPK and the new
							// owner's UOPK; updateUI reads the result under type 103.
							new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(103), _moimInfo.getGPK(), Long.toString(_checkedItemsCop[0].getUOPK()));
						} else {
							new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true)
							.execute(Integer.toString(103), _moimInfo.getGPK(), Long.toString(_checkedItemsCop[0].getUOPK()));
						}
						// The picker is cleared and set back to mode 20 as soon as the request is
						// sent, not when the result arrives.
						mAdapterCOP.clearChoices();
						mAdapterCOP.setMode(20, false);
					} else {
			            AndroidTools.showCustomDialog(SettingProfileActivity.this, 9001, 1001, getString(R.string.msg_cens_spa_group_admin_change_fail1), SettingProfileActivity.this);
					} 
	            } 
	        })
	        .setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() { 
	        	@Override
	        	public void onClick(DialogInterface dialog, int whichButton) {
    				dialog.cancel();
    				// Cancelling also clears the checked items in the member list.
    				if (mAdapter != null) mAdapter.clearChoices();
	        	} 
	        })
	        .create();
			_dlgPopup.show();
		}
	}
	
}
