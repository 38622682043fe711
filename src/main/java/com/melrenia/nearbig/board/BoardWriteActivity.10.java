package com.melrenia.nearbig.board;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.melrenia.app.CustomDialog;
import com.melrenia.app.controls.MultiTagsTextView;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.NewMoimInputActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.cloud.dropbox.DropBoxLinkActivity4Direct;
import com.melrenia.nearbig.cloud.googledrive.GoogleDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.onedrive.OneDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.youtube.YouTubeLinkActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BIAttachFile;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.ContactItem;
import com.melrenia.nearbig.data.VCardInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.ToolTip;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import javax.crypto.Cipher;
import net.londatiga.android.OnActionItemClickListener;
import net.londatiga.android.QuickAction;

public class BoardWriteActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener, OnActionItemClickListener, CustmDialogListener, MultiTagsTextView.URLTokenListener
{
    private BoardItem _boardItemParent = null;
    private BoardItem _boardItemMody = null;
    private long _addedItemNo = 0;
    private String[] _firstImgInfo = null;
    private QuickAction _quickMenuTargets = null;
    private int _quickMenuTargetsSelectedIndex = 0;
    private long _timerSet = 0;
    private String[] _gpsLocation = new String[]{"", "", ""};// 0 : lat, 1: lon, 2: adr
    private String _sg_seq = "";
    private int _subMenuSns = 0;
    private ArrayList<BaseMember> _targetNotRegUser = new ArrayList<BaseMember>();
    private ArrayList<BaseMember> _targetAllUserFromOEMAddr = new ArrayList<BaseMember>();
    private HashMap<Integer, String> _contentsInfo = new HashMap<Integer, String>();
    private boolean _quickMode = false;
    private boolean _writeSnsShare = false;

    //attach area
    private LinearLayout _llAttachesImageLL = null;
    private ArrayList<BWAttachData> _attachFiles = new ArrayList<BWAttachData>();
    private int _cntAttachImage = 0;
    
    private BWAttachData _adVideo2SFile = null;

    VCardInfo _vcardInfo4Download = null;
    BIAttachFile _batf4Download = null;

    private Hashtable<String, BIAttachFile> _imgMody = new Hashtable<String, BIAttachFile>();
    ArrayList<String> arrExtraFilePath = new ArrayList<String>();
    int extraCloudTarget = -2;   //ETC cloud -2, drop box : 1, google : 0, Onedrive: 2, Youtube : 3

    @Override
    public boolean updateUI(int cmdType , String... strData)
    {
        if (strData != null)
        {
            if (cmdType == 9)
            {
                if (strData[1].equals("0"))                            //success
                {
                    _gpsLocation = new String[]{ strData[2], strData[3], strData[4] };

                    if (_gpsLocation[2] != null && _gpsLocation[2].length() > 0)
                        setLocationInfo(true, _gpsLocation[2]);
                    else
                        setLocationInfo(true, getString(R.string.msg_gps_hasnoinfo));
                }
                else
                    setLocationInfo(true, getString(R.string.msg_gps_hasnoinfo));
            }
            else if (strData[0].equals("dn_vcard"))
            {
                ArrayList<ContactItem> arrItem = new ArrayList<ContactItem>();
                parseVCardFile(_vcardInfo4Download.vardFile, arrItem);

                ContactItem[] citems = arrItem.toArray(new ContactItem[0]);

                Intent data = new Intent();
                data.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                data.putExtra("_execMode", 40);
                data.putExtra("roomID", -1);
                data.putExtra("_selItems", citems);
                data.putExtra("_retMsg", _vcardInfo4Download.title);
                data.putExtra("_groupType", _vcardInfo4Download.grouptype);

                addContacts(data, _batf4Download);
            }
            else
            {
                int _cmd = -1;
                try
                {
                    _cmd = Integer.parseInt(strData[0]);
                }
                catch(Exception  ex) { }

	            switch(_cmd)
                {
                    // reply results
                    case 211:
	                case 215:
                        if (strData[1].equals("0"))                            //success
                        {
                            NMConfiguration.getInstance(this).setLastBoardTimerSet(_timerSet);
                            NMConfiguration.getInstance(this).save();

                            if (_sg_seq.equals("-2") && _cmd == 115)
                                MoimDBAdapter.getInstance(this).deleteSGroup(_boardItemMody.sgroup_id);

                            Intent it = new Intent();
                            it.putExtra("retBoardItem", _boardItemParent);
                            if (_cmd == 215)
                                it.putExtra("retBoardItemReply", _boardItemMody);
                            else
                                it.putExtra("addedItemNo", _addedItemNo);
                            setResult(Activity.RESULT_OK, it);

                            finish();
                        }
                        else
                        {
                            CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
                            customBuilder.setTitle(R.string.lb_reply_write).setMessage(strData[2]).setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            customBuilder.create().show();
                            Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
                            btnRight.setEnabled(true);
                        }
                        break;
                    // contents write results
                    case 111:
                    case 115:
                        if (strData[1].equals("0"))                            //success
                        {
                            NMConfiguration.getInstance(this).setLastBoardTimerSet(_timerSet);
                            NMConfiguration.getInstance(this).save();

                            if (_sg_seq.equals("-2") && _cmd == 115)
                                MoimDBAdapter.getInstance(this).deleteSGroup(_boardItemMody.sgroup_id);

                            if (_writeSnsShare || (_quickMenuTargetsSelectedIndex == 5 && _subMenuSns > 0))
                            {
                                int checkSnsId = 0;

                                if (_writeSnsShare)
                                {
                                    checkSnsId = (int)_quickMenuTargets.getActionItem(_quickMenuTargetsSelectedIndex).getActionId();
                                }
                                else if (_execMode == 80 || _execMode == 81)
                                    checkSnsId = _subMenuSns;

                                NMConfiguration.getInstance(this).setLastSnsShareType( checkSnsId );
                                NMConfiguration.getInstance(this).save();

                                String enKey = null;
                                try {
                                    AESCryptS aes = new AESCryptS("SHARE_KEY_PLACEH");
                                    aes.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
                                    if (_boardItemMody != null)
                                        enKey = aes.encodeString(String.valueOf(_boardItemMody.bno));
                                    else
                                        enKey = aes.encodeString(String.valueOf(_addedItemNo));
                                } catch (Exception e1) { e1.printStackTrace(); }
                                String postURL = "http://app-server.example/share/" + NMConfiguration.getInstance(this).getSlanguageCode() + "/" + enKey + "\n";
                                String content = "";

                                if (_boardItemMody != null)
                                    content = makeInviteMessage(_boardItemMody.bno, false, false);
                                else
                                    content = makeInviteMessage(_addedItemNo, false, false);

                                String[] imgInfo = null;
                                if (_firstImgInfo != null && _firstImgInfo.length > 2)
                                {
                                    try {
                                        AESCryptS aes = new AESCryptS("IMAGE_KEY_PLACEH");
                                        aes.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
                                        String encodeFileSeq = aes.encodeString("0000000000" + _firstImgInfo[0]);
                                        String BIT4SNS_URL = "http://app-server.example/moim_admin/BIT4SNS?I=" + encodeFileSeq;
                                        int nImgw = Integer.parseInt(_firstImgInfo[1]);
                                        int nImgh = Integer.parseInt(_firstImgInfo[2]);
                                        if (nImgw >= nImgh && nImgw > 300)
                                        {
                                            nImgh = nImgh * 300 / nImgw;
                                            nImgw = 300;
                                        }
                                        else if (nImgw < nImgh && nImgh > 300)
                                        {
                                            nImgw = nImgw * 300 / nImgh;
                                            nImgh = 300;
                                        }

                                        imgInfo = new String[3];
                                        imgInfo[0] =  BIT4SNS_URL;
                                        imgInfo[1] =  String.valueOf(nImgw);
                                        imgInfo[2] =  String.valueOf(nImgh);
                                    }
                                    catch (Exception ex) { }
                                }

                                if (checkSnsId == 71)
                                    AndroidTools.sendSnsUrlMessage(this, checkSnsId, content, enKey, imgInfo);
                                else
                                    AndroidTools.sendSnsUrlMessage(this, checkSnsId, content, postURL, imgInfo);

                                onActivityResult(100, Activity.RESULT_OK, null);
                                return true;
                            }
                            else if(_cmd == 111 && _quickMenuTargetsSelectedIndex == 7 && _targetAllUserFromOEMAddr.size() > 0
                                    ||  _cmd == 111 && _targetNotRegUser.size() > 0)
                            {
                                AndroidTools.showCustomDialog(this, 9002, 909, getString(R.string.msg_sharenotify_notreguser), this);
                            }
                            else
                            {
                                if (NeMoimActivity.getInstance() == null)
                                {
                                    Intent it = new Intent(this, com.melrenia.nearbig.NeMoimActivity.class);
                                    startActivity(it);
                                }
                                else
                                    setResult(Activity.RESULT_OK);

                                finish();
                            }
                        }
                        else
                        {
                            showMessage(strData[2]);
                            Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
                            btnRight.setEnabled(true);
                        }
                        break;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // If the back button is pressed
        if (_quickMode && keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }
    private void showMessage(String msg){
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        customBuilder.setMessage(msg).setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        customBuilder.create().show();
    }

    private String makeInviteMessage(long key, boolean isSMS, boolean bIncludeURL)
    {
        String inviteMsg = null;
        String url = "";

        if (bIncludeURL) {
            String enKey = null;
            try {
                AESCryptS aes = new AESCryptS("SHARE_KEY_PLACEH");
                aes.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
                enKey = aes.encodeString(String.valueOf(key));
            } catch (Exception e) {

                e.printStackTrace();
            }
            url = "http://app-server.example/share/" + NMConfiguration.getInstance(this).getSlanguageCode() + "/" + enKey + "\n";
        }

        if (_contentsInfo.containsKey(11))
            inviteMsg = getString(R.string.msg_shareinvite_msgext, _contentsInfo.get(9000), _contentsInfo.get(9001), _contentsInfo.get(11));
        else if (_contentsInfo.containsKey(21))
            inviteMsg = getString(R.string.msg_shareinvite_msgext, _contentsInfo.get(9002), _contentsInfo.get(9003), _contentsInfo.get(21));
        else if (_contentsInfo.containsKey(4))
            inviteMsg = getString(R.string.msg_shareinvite_sms, _contentsInfo.get(4));
        else if (_contentsInfo.containsKey(5))
            inviteMsg = getString(R.string.msg_shareinvite_sms, _contentsInfo.get(5));
        else if (_contentsInfo.containsKey(2))
            inviteMsg = getString(R.string.msg_shareinvite_sms, _contentsInfo.get(2));
        else if (_contentsInfo.containsKey(1))
            inviteMsg = getString(R.string.msg_shareinvite_sms, _contentsInfo.get(1));
        else if (_contentsInfo.containsKey(31))
            inviteMsg = getString(R.string.msg_shareinvite_sms, _contentsInfo.get(31));


        if(_contentsInfo.containsKey(0)) {
            if(inviteMsg == null) {
                if(isSMS) {
                    inviteMsg = getString(R.string.msg_shareinvite_sms, ToolTip.cut1(_contentsInfo.get(0), 8, true));
                }else {
                    inviteMsg = getString(R.string.msg_shareinvite_sms, _contentsInfo.get(0));

                }

            }  else if (!isSMS && _contentsInfo.get(0).trim().length() > 0) {
                inviteMsg += "\n[" + ToolTip.cut1(_contentsInfo.get(0), 100, true) + "]";
            }
        }

        if (bIncludeURL)
            inviteMsg += "\n" + url;

        return inviteMsg;
    }

    @Override
    public void onDialogButtonClick(int id, int btnType)
    {
        if (id == 9498){
            switch (btnType) {
                case -2:
                    extraCloudTarget = -2;
                    addExtraImage(arrExtraFilePath.toArray(new String[0]));
                    break;
                case 0:
                    final Intent iG = new Intent(this, GoogleDriveLinkActivity4Direct.class);
                    iG.putExtra("_cloudDirectUploadItem", arrExtraFilePath);
                    Handler handlerG = new Handler();
                    handlerG.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(iG, 900);
                        }
                    }, 250);
                    break;
                case 1:
                    final Intent iD = new Intent(this, DropBoxLinkActivity4Direct.class);
                    iD.putExtra("_cloudDirectUploadItem", arrExtraFilePath);
                    Handler handlerD = new Handler();
                    handlerD.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(iD, 900);
                        }
                    }, 250);
                    break;
                case 2:
                    final Intent iO = new Intent(this, OneDriveLinkActivity4Direct.class);
                    iO.putExtra("_cloudDirectUploadItem", arrExtraFilePath);
                    Handler handlerO = new Handler();
                    handlerO.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(iO, 900);
                        }
                    }, 250);
                    break;
                case 3:
                    final Intent iY = new Intent(this, YouTubeLinkActivity.class);
                    iY.putExtra("_cloudDirectUploadItem", arrExtraFilePath);
                    Handler handlerY = new Handler();
                    handlerY.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(iY, 900);
                        }
                    }, 250);
                    break;
                default:
                    addExtraEtc(arrExtraFilePath);
                    break;
            }
        }else if (btnType == 1) {
            if (2 == id && _adVideo2SFile != null) {
                String filepath = AndroidTools.getFilePathFromContentUri(_adVideo2SFile.data.getData(), getContentResolver());
                ArrayList<String> fileList = new ArrayList<String>();
                fileList.add(filepath);
                Intent sdata = new Intent();
                sdata.putExtra("com.syravio.androidfilebrowser.filePathRet", fileList);
                addSharedFiles(sdata, null);
            }
            else if (id == 909) {
                Intent itsms = new Intent(this, NewMoimInputActivity.class);
                itsms.putExtra("_execMode", NewMoimInputActivity.EXCE_MODE_SENDSMS);
                if (_quickMenuTargetsSelectedIndex == 7)
                    itsms.putParcelableArrayListExtra("_members", _targetAllUserFromOEMAddr);
                else
                    itsms.putParcelableArrayListExtra("_members", _targetNotRegUser);
                itsms.putExtra("sms_body", makeInviteMessage(_addedItemNo, true, true));
                itsms.putExtra("_addExtra", false);
                startActivityForResult(itsms, 909);
            }
        }
        else {
            if (id == 909) {
                if (NeMoimActivity.getInstance() == null) {
                    Intent it = new Intent(this, com.melrenia.nearbig.NeMoimActivity.class);
                    startActivity(it);
                } else
                    setResult(Activity.RESULT_OK);

                finish();
            }
        }
    }

    @Override
    public void onDialogCancel() {

    }

    private void addImage(Intent data, BIAttachFile baf) {
        String imgPath = data.getAction();
        if (baf != null && !_imgMody.containsKey(imgPath))
            _imgMody.put(data.getAction(), baf);
        else if (baf == null && _imgMody.containsKey(imgPath))
            baf = _imgMody.get(imgPath);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (_llAttachesImageLL.getChildCount() == 0)
            findViewById(R.id.llAttachesImage).setVisibility(View.VISIBLE);

        LinearLayout llimg = (LinearLayout) layoutInflater.inflate(R.layout.board_write_image, null);
        BWAttachData att = new BWAttachData(1, data, llimg, baf);
        ImageView ivimg = (ImageView) llimg.findViewById(R.id.ivMemoThumb);

        ivimg.setImageBitmap(ImageUtils.SafeDecodeBitmapFile(Uri.parse(data.getAction()).getPath(), 200));
        Button btnDelAtt = (Button) llimg.findViewById(R.id.btnDelete);
        btnDelAtt.setTag(att);
        btnDelAtt.setOnClickListener(this);
        llimg.setTag(att);

        _llAttachesImageLL.addView(llimg);
        _attachFiles.add(att);
        _cntAttachImage++;
    }
}
