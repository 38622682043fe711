/*
 * Lets the user edit one text value handed in by the caller and returns it as the activity result.
 * onCreate reads the "tag" and "value" extras. From the tag it picks a prompt, a byte limit and
 * single- or multi-line input, then fills the field with the value and wires both title-bar
 * buttons. The right button returns RESULT_OK with the same tag and the edited text. The left
 * button goes back without setting a result.
 */
package com.melrenia.nearbig.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrenia.app.EzButton;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.util.ByteLengthFilter;

public class SettingProfileSetActivity extends EzActivity
{
	
	/**
	 * Selects the edit mode in onCreate and is sent back unchanged in the result, so the caller
	 * can tell which field was edited; null falls to the default branch.
	 */
	private String tag = null;
	private MoimInfo _moimInfo = null;
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState)
	{
			Window win = getWindow();
	        // A custom title has to be requested before setContentView, or Android throws, so this
	        // runs first.
	        win.requestFeature(Window.FEATURE_CUSTOM_TITLE);

	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.setting_profileset);

	        // Fills the custom title bar with the layout that holds the ctbar_btnleft and
	        // ctbar_btnright buttons looked up below.
	        win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
	        NMConfiguration conf = NMConfiguration.getInstance(SettingProfileSetActivity.this);
	        // Screen mode 1 forces portrait and 2 forces landscape; any other value lets the
	        // sensor decide.
	        if (conf.getScreenMode() == 1)
			{
	        	setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else if (conf.getScreenMode() == 2)
			{
				setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else
			{
				setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}

	        EzButton btnLeft = (EzButton) findViewById(R.id.ctbar_btnleft);
	        _moimInfo = getIntent().getParcelableExtra("moimInfo");

	        // When the caller passed a MoimInfo parcel, the back button shows its title; otherwise
	        // it shows a generic settings label.
	        if (_moimInfo != null)
	        	btnLeft.setText(_moimInfo.getTitle());
	        else
	        	btnLeft.setText(R.string.lb_setting_pitem1);

	        tag = getIntent().getStringExtra("tag");

	        String value = getIntent().getStringExtra("value");
			// A missing value becomes empty, so the field starts blank rather than failing on
			// null.
			if (value == null)
				value = "";


			TextView tvInfo = (TextView) findViewById(R.id.tv_info);
			EditText edItem = (EditText) findViewById(R.id.et_item);
			// Counted in bytes by ByteLengthFilter, not in characters, so 24 bytes can hold fewer
			// characters when they take more than one byte each.
			int maxLength = 0;
			if ((tag != null) && (tag.equals("group_title"))) {
				tvInfo.setText(R.string.msg_cens_spsa_change_groupname_input);

				maxLength = 24;
				edItem.setSingleLine(true);
			}
			else if ((tag != null) && (tag.equals("group_memo")))
			{
				tvInfo.setText(R.string.msg_cens_spsa_change_groupmemo_input);

				maxLength = 80;
				edItem.setSingleLine(false);
			}
			else if ((tag != null) && (tag.equals("smalltalk"))) {
				tvInfo.setText(R.string.msg_cens_spsa_change_linemessage_input);
				//that has maximum value 40 string... so 80 bytes
				maxLength = 80;
				edItem.setSingleLine(true);
			}
			else
			{
				tvInfo.setText(R.string.msg_cens_spsa_change_username_input);

				maxLength = 24;
				edItem.setSingleLine(true);
			}

			InputFilter[] FilterArray = new InputFilter[1];
			// setFilters replaces any filters the layout set on the EditText, so this byte limit
			// is the only one applied.
			FilterArray[0] = new ByteLengthFilter(maxLength, "KSC5601");
			edItem.setFilters(FilterArray);

			// The text is set after the filter is installed, so the initial value is held to the
			// same byte limit.
			edItem.setText(value);


			Button button = (Button) findViewById(R.id.ctbar_btnright);
	        button.setText(R.string.lb_ok);
	        button.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v) {

					EditText edItem = (EditText) findViewById(R.id.et_item);
					String value = edItem.getText().toString();

					Intent it = new Intent();
					// The tag is echoed as received, so it may be null when the default mode was
					// used.
					it.putExtra("tag", tag);
					it.putExtra("value", value);

					setResult(RESULT_OK, it);
					finish();
				}
			});


	        btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v) {
					// Leaving without setResult gives the caller RESULT_CANCELED, so nothing is
					// saved.
					onBackPressed();
				}
			});

			edItem.requestFocus();
			// Focus plus an always-visible keyboard lets typing start at once.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}


}
