package com.melrenia.nearbig.setting;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import com.melrenia.app.CustomBirthdayPicker;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.ImageDownloaderSetter;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.worker.DoAuthTasker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;

public class SettingProfileActivity extends EzActivity
								implements View.OnClickListener,
											AdapterView.OnItemClickListener,
											ImageDownloaderSetter,
											AsyncTaskerUIListener,
											CustmDialogListener,
											RefreshUIListener {
	
	/**
	 * Last birthday shown, sent and stored. The picker and delete handlers both update it, and a
	 * delete sets it to "".
	 */
	private String _prevBirth;
	
	// Shows the birthday on the button; the delete button is only visible when a birthday is set
	private void setBirth(String ezBirthFrom) {
		Button btnBirth = (Button) findViewById(R.id.btnBirth);
		Button btnBirthDel = (Button) findViewById(R.id.btnBirthDel);
		
		// Values shorter than 6 characters, including null and "", count as no birthday. This
		// branch only hides the delete button and leaves the button text unchanged.
		if(ezBirthFrom != null && ezBirthFrom.length() >= 6) {
			btnBirth.setText(AndroidTools.getBirthdayDisplay(this, ezBirthFrom));
			btnBirthDel.setVisibility(View.VISIBLE);
		
		} else {
			btnBirthDel.setVisibility(View.INVISIBLE);
		}
	}
	 
	// Sets up the birthday picker and delete buttons
	private void initBirth() {
		
		Button btnBirth = (Button) findViewById(R.id.btnBirth);
		Button btnBirthDel = (Button) findViewById(R.id.btnBirthDel);
		_prevBirth = NMConfiguration.getInstance(this).getBirthday();
		setBirth(_prevBirth);
		
		btnBirth.setOnClickListener(new View.OnClickListener()
		         {
		           public void onClick(View v)
		           {
		        	 final CustomBirthdayPicker.Builder customBuilder = new CustomBirthdayPicker.Builder(SettingProfileActivity.this);
		        	 customBuilder.setMessage(getString(R.string.msg_birthday_set))
		                  .setPositiveButton(getString(R.string.lb_ok),
		                        new DialogInterface.OnClickListener() {
		                           public void onClick(DialogInterface dialog, int which) { 
		                        	   	dialog.dismiss();
		                        	   	// Read the picked value into the field first, so the
		                        	   	// display, the task and the stored setting all get the
		                        	   	// same string.
		                        	   	_prevBirth = ((CustomBirthdayPicker) dialog).getBirthday();
		                        	   	setBirth(_prevBirth);
		                        	   	DoAuthTasker ezTasker = new DoAuthTasker(SettingProfileActivity.this, SettingProfileActivity.this, true);
		                       			// Sends the hex of the string's default-charset bytes. For
		                       			// example, "900101" becomes "393030313031".
		                       			ezTasker.execute(Integer.toString(15), "5", ByteUtils.toHexString(_prevBirth.getBytes()));
		                       			NMConfiguration.getInstance(SettingProfileActivity.this).setBirthday(_prevBirth, true);
		                           }
		                       })
		                       .setNegativeButton(getString(R.string.lb_cancel),
		                               new DialogInterface.OnClickListener() {
		                                  public void onClick(DialogInterface dialog, int which) {
		                                     dialog.cancel();
		                                  }
		                       });
		             
		             		CustomBirthdayPicker dialog = customBuilder.create();
		             		// Preset the picker only with a value that setBirth would also accept
		             		// as a birthday.
		             		if(_prevBirth != null && _prevBirth.length() >= 6) {
			             		dialog.setBirthday(_prevBirth);
		             		}
		             dialog.show();
		         }
		     });
		     btnBirthDel.setOnClickListener(new View.OnClickListener()
		     {
			   public void onClick(View v)
			   {
			  	  Button btnSetJob = (Button) findViewById(R.id.btnBirth);
			  	  // setBirth's else branch does not clear the text, so it is cleared here.
			  	  btnSetJob.setText("");
			  	  v.setVisibility(View.INVISIBLE);
			  	  
			  	  // Empty rather than null, so the getBytes() call below does not throw.
			  	  _prevBirth = "";
			  	  setBirth(_prevBirth);
			  	  DoAuthTasker ezTasker = new DoAuthTasker(SettingProfileActivity.this, SettingProfileActivity.this, true);
     			  ezTasker.execute(Integer.toString(15), "5", ByteUtils.toHexString(_prevBirth.getBytes()));
     			  NMConfiguration.getInstance(SettingProfileActivity.this).setBirthday(_prevBirth, true);
			   }
		     });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
