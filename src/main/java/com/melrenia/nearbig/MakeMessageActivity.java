/*
 * Lets the user write a titled text message. Saving it creates a .txt file and either returns that
 * file's path to the caller or uploads it to a cloud service. With the shareCloud extra set to 1,
 * Save opens a cloud selector (id 999), and its answer sets _cloudTarget before workDone runs.
 * workDone starts the matching upload activity with request 900, and onActivityResult forwards
 * that activity's OK result and closes.
 */
package com.melrenia.nearbig;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.melrenia.app.EzButton;
import com.melrenia.nearbig.cloud.dropbox.DropBoxLinkActivity4Direct;
import com.melrenia.nearbig.cloud.googledrive.GoogleDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.onedrive.OneDriveLinkActivity4Direct;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.util.AndroidTools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class MakeMessageActivity extends EzActivity implements View.OnClickListener, CustmDialogListener
{
	/**
	 * -9 means no cloud chosen yet; in workDone 0 is Google Drive, 1 Dropbox and 2 OneDrive, and a
	 * negative value returns the file locally.
	 */
	private int _cloudTarget = -9;
	private int shareCloud = 0;
	
	ArrayList<String> _sfileList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Screen mode 1 locks portrait, 2 locks landscape, and anything else follows the sensor.
		if ( conf.getScreenMode() == 1 )
			 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if ( conf.getScreenMode() == 2 )
			 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		Window win = getWindow();
		// A window feature must be requested before any content is set, so this precedes
		// super.onCreate and setContentView.
		win.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.make_message);
		
		// Title Bar 설정
		win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		
    	EzButton btnLeft = (EzButton)findViewById(R.id.ctbar_btnleft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(
		new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
		
    	EzButton btn = (EzButton)findViewById(R.id.ctbar_btnright);
		btn.setVisibility(View.VISIBLE);
		btn.setText(R.string.lb_save);
		btn.setOnClickListener(
		new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				EditText edTitle = (EditText)findViewById(R.id.edTitle);
				EditText edContents = (EditText)findViewById(R.id.edContents);
				
				// The trimmed title becomes the file name, so "Note" saves to the configured
				// directory as Note.txt, replacing any file of that name; content is not trimmed,
				// so whitespace alone passes the empty check.
				String parenttxt = edTitle.getText().toString().trim();
				String content = edContents.getText().toString();
				if ( parenttxt.length() == 0 )
				{
					AndroidTools.showCustomDialog(MakeMessageActivity.this, 9001, getString(R.string.lb_mm_msg_title));
					return;					
				}
				if ( content.length() == 0 )
				{
					AndroidTools.showCustomDialog(MakeMessageActivity.this, 9001, getString(R.string.lb_mm_msg_content));
					return;					
				}
				
				String strFile = NMConfiguration.getInstance(MakeMessageActivity.this).getNearFileSFDirPath() + File.separator + parenttxt + ".txt";
				File f = new File(strFile);
				FileOutputStream fo = null;
				try
				{
					fo = new FileOutputStream(f);
					// Encoded with the platform default charset.
					fo.write( content.getBytes() );
					fo.flush();
				}
				catch (Exception e ) { return; }
				finally
				{
					if ( fo != null )
					{
						try { fo.close(); } catch (Exception e ) {}
					}
				}
				
				// A write error above, or a missing or empty file here, means the screen
				// silently stays open.
				if ( f.exists() == true && f.length() > 0L )
				{
					// The result list always holds just this one absolute path.
					_sfileList = new ArrayList<String>();
					_sfileList.add(f.getAbsolutePath());
					
					// clound가 있으면 Share대상 클라우드 선택
					if ( shareCloud == 1 && _cloudTarget == -9 )
						AndroidTools.showShareTypeSelector(MakeMessageActivity.this, 999, false, false, MakeMessageActivity.this);
					else
						workDone();
				}
			}
		});
		btnLeft.setText(R.string.sm_share_secretmsg);

    	// Without cloud sharing the header layout is hidden; with it, the thumbnail option layout
    	// is hidden.
    	shareCloud = getIntent().getIntExtra("shareCloud", 0);
    	if ( shareCloud == 0 )
    		(findViewById(R.id.layoutHeader)).setVisibility(View.GONE);
    	else
    		findViewById(R.id.llThumbuse).setVisibility(View.GONE);
	}

	@Override
	public void onDialogButtonClick(int appid, int postEvt ) 
	{
		// Only the cloud selector's answer is handled; its button value becomes the cloud target.
		if ( appid == 999 )
		{
			_cloudTarget = postEvt;
			workDone();
		}
	}

	@Override
	public void onDialogCancel() 
	{
		
	}
	
	private void workDone()
	{
		// Each upload activity gets the path list under "_cloudDirectUploadItem" and is started
		// 250 ms later through a Handler on the calling thread.
		if ( _cloudTarget >= 0 )
		{
			if ( _cloudTarget == 0 )
			{
				final Intent i = new Intent(this, GoogleDriveLinkActivity4Direct.class);
				i.putExtra("_cloudDirectUploadItem", _sfileList);
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startActivityForResult(i, 900);
				    }
				}, 250);
			}
			else if ( _cloudTarget == 1 )
			{
				final Intent i = new Intent(this, DropBoxLinkActivity4Direct.class);
				i.putExtra("_cloudDirectUploadItem", _sfileList);

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startActivityForResult(i, 900);
				    }
				}, 250);
			}
			else if ( _cloudTarget == 2 )
			{
				final Intent i = new Intent(this, OneDriveLinkActivity4Direct.class);
				i.putExtra("_cloudDirectUploadItem", _sfileList);
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startActivityForResult(i, 900);
				    }
				}, 250);
			}
		}
		else
		{
			// The local result carries the path list under the file-browser key and closes the
			// screen.
			Intent retData = new Intent();
			retData.putExtra("com.syravio.androidfilebrowser.filePathRet", _sfileList);
			setResult(RESULT_OK, retData);
			finish();
		}
	}

	@Override
	public void onClick(View v)
	{
		if ( v.getId() == R.id.cbCloud )
		{
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from an upload is passed back; a cancelled upload leaves this screen
		// open.
		if ( resultCode == RESULT_OK && requestCode == 900 )
		{
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
