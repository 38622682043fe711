/*
 * A share-target screen with one clickable row per channel: KakaoTalk, several messengers,
 * Facebook, SMS, e-mail and "other". The intent extras pick one of two modes. With
 * _targetSelectOnly set, a tap only returns the channel's numeric code and label through
 * setResult. Otherwise onCreate builds a share link from the AES-encrypted board item number. Each
 * tap then hands the message, the link and the channel code to AndroidTools.sendSnsUrlMessage. A
 * Facebook session callback is wired through UiLifecycleHelper; once a session opens, it launches
 * a text-share chooser.
 */
package com.melrenia.nearbig.board;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melrenia.app.EzButton;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.AndroidTools;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.kakao.KakaoLink;
import com.kakao.KakaoTalkLinkMessageBuilder;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public class SnsPostActivity extends EzActivity implements View.OnClickListener, AsyncTaskerUIListener {

	private final int REQ_KAKAO = 2;

	private KakaoLink kakaoLink;
	private KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder;

	private IWXAPI api;

	private UiLifecycleHelper lifecycleHelper;
	private boolean pickFriendsWhenSessionOpened;

	private int _reqCode = -1;
	/**
	 * Read from "_board_itemno" with a default of 0. In share mode, a value that is not positive
	 * closes the activity at once.
	 */
	private long _bordItemNO = -1;
	private String _postMsg = null;
	private String _postURL = null;
	/**
	 * Holds only the encrypted key, not the full link; the Facebook row sends this instead of
	 * _postURL.
	 */
	private String _postURL_FACEBOOK = null;
	/**
	 * When true, a share that sendSnsUrlMessage reports as successful also finishes the activity.
	 */
	private boolean _postAfterClose = false;
	private boolean _targetSelectOnly = false;
	private String[] _boardImgInfo = null;
	private View _viewInput;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation is applied before super.onCreate: screen mode 1 forces portrait, 2 forces
		// landscape, and anything else follows the sensor.
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if (conf.getScreenMode() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		setTheme(R.style.custom_titlebar);

		// Window features must be requested before setContentView; the custom title layout can
		// only be installed after it, at the setFeatureInt call.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.board_snspost);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

		Intent it = getIntent();
		_bordItemNO = it.getLongExtra("_board_itemno", 0);
		_postMsg = it.getStringExtra("_board_msg");
		_postAfterClose = it.getBooleanExtra("_postAfterClose", false);
		_targetSelectOnly = it.getBooleanExtra("_targetSelectOnly", false);
		_boardImgInfo = it.getStringArrayExtra("_board_imgInfo");

		// Share mode needs a positive item number. Without one, the method returns before any
		// views are wired.
		if (_targetSelectOnly == false) {
			if (_bordItemNO <= 0) {
				finish();
				return;
			}

			String enKey = null;
			try {
				// Encrypts the decimal text of the item number. If any step throws, enKey stays
				// null and is still used to build both link fields.
				AESCryptS aes = new AESCryptS("YOUR_AES_KEY_16B");
				aes.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);

				enKey = aes.encodeString(String.valueOf(_bordItemNO));

			} catch (Exception e) {
				e.printStackTrace();
			}

			// The link is made of the host, the language code and the encrypted key, followed by a
			// newline.
			_postURL = "http://share-host.example/share/" + conf.getSlanguageCode() + "/" + enKey + "\n";
			_postURL_FACEBOOK = enKey;

			// The Facebook lifecycle helper exists only in share mode; select-only mode never
			// creates it.
			lifecycleHelper = new UiLifecycleHelper(this, _facebookCallback);
			lifecycleHelper.onCreate(savedInstanceState);

		}
		// set titlebar
		Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		EzButton btnRight = (EzButton) findViewById(R.id.ctbar_btnright);
		btnRight.setText(R.string.lb_close);
		// INVISIBLE keeps the right button's space in the title bar while hiding it.
		btnRight.setVisibility(View.INVISIBLE);
		btnLeft.setText(R.string.lb_common_shared);

		LinearLayout ll = null;

		ll = (LinearLayout) findViewById(R.id.ll_sns_kakao);
		ll.setOnClickListener(this);

		ll = (LinearLayout) findViewById(R.id.ll_sns_band);
		ll.setOnClickListener(this);

		ll = (LinearLayout) findViewById(R.id.ll_sns_line);
		ll.setOnClickListener(this);

		ll = (LinearLayout) findViewById(R.id.ll_sns_whatsapp);
		ll.setOnClickListener(this);

		ll = (LinearLayout) findViewById(R.id.ll_sns_facebook);
		// The Facebook row is GONE, so its listener receives no taps unless the row is shown
		// again.
		findViewById(R.id.ll_sns_facebook).setVisibility(View.GONE);
		ll.setOnClickListener(this);

		ll = (LinearLayout) findViewById(R.id.ll_sns_sms);
		ll.setOnClickListener(this);

		ll = (LinearLayout) findViewById(R.id.ll_sns_email);
		ll.setOnClickListener(this);

		ll = (LinearLayout) findViewById(R.id.ll_sns_other);
		ll.setOnClickListener(this);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No request code is handled here; everything is passed to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void ShowMessage(String msg) {
		Toast.makeText(SnsPostActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(final View v) {

		final int id = v.getId();

		// Each row returns "_selectSns" with the same code that share mode passes to
		// sendSnsUrlMessage for that row. For example, the LINE row returns 74 here and sends with
		// 74 below.
		if (_targetSelectOnly) {
			// only report the chosen target back to the caller
			if (id == R.id.ll_sns_kakao) {
				// The four messenger rows first check that the target package is installed and
				// show an alert instead of returning a result. Facebook, SMS, e-mail and "other"
				// skip this check.
				if (AndroidTools.isPackageInstalled(this.getApplicationContext(), "com.kakao.talk") == false) {
					AndroidTools.showSimpleAlertMessage(this, getString(R.string.applink_errmsg, getString(R.string.lb_sns_kakao)));
				} else {
					Intent intent = new Intent();
					intent.putExtra("_selectSns", 70);
					intent.putExtra("_selectSnsName", getString(R.string.lb_sns_kakao));
					setResult(RESULT_OK, intent);
					finish();
				}
			} else if (id == R.id.ll_sns_band) {
				if (AndroidTools.isPackageInstalled(this.getApplicationContext(), "com.nhn.android.band") == false) {
					AndroidTools.showSimpleAlertMessage(this, getString(R.string.bandlink_errmsg));
				} else {
					Intent intent = new Intent();
					intent.putExtra("_selectSns", 72);
					intent.putExtra("_selectSnsName", getString(R.string.lb_sns_band));
					setResult(RESULT_OK, intent);
					finish();
				}
			} else if (id == R.id.ll_sns_line) {
				if (AndroidTools.isPackageInstalled(this.getApplicationContext(), "jp.naver.line.android") == false) {
					AndroidTools.showSimpleAlertMessage(this, getString(R.string.applink_errmsg, getString(R.string.lb_sns_line)));
				} else {
					Intent intent = new Intent();
					intent.putExtra("_selectSns", 74);
					intent.putExtra("_selectSnsName", getString(R.string.lb_sns_line));
					setResult(RESULT_OK, intent);
					finish();
				}
			} else if (id == R.id.ll_sns_whatsapp) {
				if (AndroidTools.isPackageInstalled(this.getApplicationContext(), "com.whatsapp") == false) {
					AndroidTools.showSimpleAlertMessage(this, getString(R.string.applink_errmsg, getString(R.string.lb_sns_whatsapp)));
				} else {
					Intent intent = new Intent();
					intent.putExtra("_selectSns", 73);
					intent.putExtra("_selectSnsName", getString(R.string.lb_sns_whatsapp));
					setResult(RESULT_OK, intent);
					finish();
				}
			} else if (id == R.id.ll_sns_facebook) {
				Intent intent = new Intent();
				intent.putExtra("_selectSns", 71);
				intent.putExtra("_selectSnsName", getString(R.string.lb_sns_facebook));
				setResult(RESULT_OK, intent);
				finish();
			} else if (id == R.id.ll_sns_sms) {
				Intent intent = new Intent();
				intent.putExtra("_selectSns", 75);
				intent.putExtra("_selectSnsName", getString(R.string.lb_sns_sms));
				setResult(RESULT_OK, intent);
				finish();
			} else if (id == R.id.ll_sns_email) {
				Intent intent = new Intent();
				intent.putExtra("_selectSns", 76);
				intent.putExtra("_selectSnsName", getString(R.string.lb_sns_email));
				setResult(RESULT_OK, intent);
				finish();
			} else if (id == R.id.ll_sns_other) {
				Intent intent = new Intent();
				intent.putExtra("_selectSns", 77);
				intent.putExtra("_selectSnsName", getString(R.string.lb_sns_other));
				setResult(RESULT_OK, intent);
				finish();
			}
			return;
		}

		if (id == R.id.ll_sns_kakao) {
			try {
				// Only the Kakao row also passes the board image info.
				if (AndroidTools.sendSnsUrlMessage(this, 70, _postMsg, _postURL, _boardImgInfo))
					if (_postAfterClose)
						finish();

			} catch (Exception e) {
				e.printStackTrace();

			}
		} else if (id == R.id.ll_sns_band) {
			try {
				if (AndroidTools.sendSnsUrlMessage(this, 72, _postMsg, _postURL))
					if (_postAfterClose)
						finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == R.id.ll_sns_line) {
			try {
				if (AndroidTools.sendSnsUrlMessage(this, 74, _postMsg, _postURL))
					if (_postAfterClose)
						finish();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (id == R.id.ll_sns_whatsapp) {

			try {
				if (AndroidTools.sendSnsUrlMessage(this, 73, _postMsg, _postURL))
					if (_postAfterClose)
						finish();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (id == R.id.ll_sns_facebook) {

			try {
				// This row passes the bare encrypted key rather than the full link.
				if (AndroidTools.sendSnsUrlMessage(this, 71, _postMsg, _postURL_FACEBOOK))
					if (_postAfterClose)
						finish();

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == R.id.ll_sns_sms) {
			try {
				if (AndroidTools.sendSnsUrlMessage(this, 75, _postMsg, _postURL))
					if (_postAfterClose)
						finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == R.id.ll_sns_email) {
			try {
				if (AndroidTools.sendSnsUrlMessage(this, 76, _postMsg, _postURL))
					if (_postAfterClose)
						finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == R.id.ll_sns_other) {
			try {
				if (AndroidTools.sendSnsUrlMessage(this, 77, _postMsg, _postURL))
					if (_postAfterClose)
						finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void preExecute(int cmdType, String... strData) {

	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) {
		// Server responses are not handled here; the method always returns false.
		return false;
	}

	@Override
	public boolean updateUI(int cmdType, String... strData) {
		// The first string is parsed as a count, which stays 0 if parsing fails. Only CMDTYPE_SMS
		// shows the "sent" dialog, and the method returns true in every case.
		int dataTotCount = 0;
		if (strData != null) {
			try {
				dataTotCount = Integer.parseInt(strData[0]);
			} catch (Exception e) {
			}

			if (cmdType == CMDTYPE_SMS) {
				AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_frnds_asksendms_done));
			}
		}

		return true;
	}

	public void sendUrlLink4FaceBook() {
		// Builds one ACTION_SEND text/plain intent per app that can receive shared text. The
		// Facebook app package gets the link, and every other app gets the message.
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);

		for (final ResolveInfo app : activityList) {
			String packageName = app.activityInfo.packageName;
			Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
			targetedShareIntent.setType("text/plain");
			targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "share");
			if (TextUtils.equals(packageName, "com.facebook.katana"))
				targetedShareIntent.putExtra(Intent.EXTRA_TEXT, _postURL);
			else
				targetedShareIntent.putExtra(Intent.EXTRA_TEXT, _postMsg);
			targetedShareIntent.setPackage(packageName);
			targetedShareIntents.add(targetedShareIntent);

		}
		// The first targeted intent becomes the chooser's main intent and is removed from the
		// list, so it is not offered twice through EXTRA_INITIAL_INTENTS.
		Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share Idea");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
		startActivity(chooserIntent);

	}

	// Facebook
	private boolean ensureOpenSession() {
		// Returns true only when an active session is already open. Otherwise it starts opening
		// one and returns false, and the outcome arrives later through _facebookCallback.
		if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
			Session.openActiveSession(this, true, _facebookCallback);
			return false;
		}
		return true;
	}

	Session.StatusCallback _facebookCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChanged(session, state, exception);
		}
	};

	private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
		// Only opened states act. They send an asynchronous "me" request whose callback is empty,
		// then show the share chooser.
		if (state.isOpened()) {
			pickFriendsWhenSessionOpened = false;
			Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
						}
					});
			sendUrlLink4FaceBook();
		}
	}

	/**
	 * Hashes each signing certificate with SHA, Base64-encodes and logs it, then returns the value
	 * from the last signature. It returns null if the package lookup or digest creation fails.
	 */
	public String getAppHashKey() {
		String hashKey = null;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				// Flag 0 is Base64.DEFAULT, which appends a line break to the encoded text.
				hashKey = Base64.encodeToString(md.digest(), 0);
				Log.d("facebook hash key", hashKey);
			}

		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
		}
		return hashKey;
	}
}
