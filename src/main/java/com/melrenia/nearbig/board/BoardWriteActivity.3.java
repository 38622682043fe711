package com.melrenia.nearbig.board;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.melrenia.app.badge.BadgeImageButton;
import com.melrenia.app.controls.MultiTagsTextView;
import com.melrenia.app.controls.QuickSearchTextView;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BIAttachFile;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.ContactItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.VCardInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.BoardAttachFileDownloader;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.StringUtil;
import com.melrenia.util.ToolTip;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;

import net.londatiga.android.ActionItem;
import net.londatiga.android.OnActionItemClickListener;
import net.londatiga.android.QuickAction;

public class BoardWriteActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener, OnActionItemClickListener, CustmDialogListener, MultiTagsTextView.URLTokenListener {

    private MoimInfo _moimInfo = null;
    private BoardItem _boardItemParent = null;
    private BoardItem _boardItemMody = null;
    private int _parentTargetMenu = 0;
    private HashMap<String, String> _parentTargetParms = null;
    
    private QuickAction _quickMenuTargets = null;
    private int _quickMenuTargetsSelectedIndex = 0;
    private int _quickMenuTargetsSelectedIndexPrev = 0;
    private String _targetPks = null;
    
    private String _wifiTags = null;
    
    private int _subMenuSns = 0;
    private boolean _writeSnsShare = false;

    private QuickSearchTextView _edMemo;
    private LinearLayout _llAttachesOther = null;
    private LinearLayout _llAttachesImageLL = null;
    
    VCardInfo _vcardInfo4Download = null;
    BIAttachFile _batf4Download = null;
    
    private Hashtable<String, FileItem> _sfileMody = new Hashtable<String, FileItem>();
        
    private void initTargetMenu() {
        TextView tvTargetsMenu = (TextView) findViewById(R.id.tvTargetsMenu);
        TextView tvTargetsInfo = (TextView) findViewById(R.id.tvTargetsInfo);
    	if(_execMode != 80 && _execMode != 81) {            		
        	ActionItem[] menuTargetsItems = new ActionItem[2];
        	_quickMenuTargets = new QuickAction(this, 2, false);
        	String[] shareMenu = getResources().getStringArray(R.array.menu_reply_share_type);
        	menuTargetsItems[0] = new ActionItem(60L, shareMenu[0], null);
        	if(this._boardItemParent.ownerUopk == NMConfiguration.getInstance(this).getUOPK()) {
        		_parentTargetParms = BoardTools.parseTargetPks(_boardItemParent.targetPks);
        		_parentTargetMenu = ToolTip.getIntValue(_parentTargetParms.get("TPP_0"));
        		if(_parentTargetMenu != 4) menuTargetsItems[1] = new ActionItem(62L, shareMenu[2], null);
        	}
        	else menuTargetsItems[1] = new ActionItem(61L, shareMenu[1], null);        		
        	if(_execMode == 86) { //수정인경우 기본값
        		if(_boardItemMody.isShare == 0) tvTargetsMenu.setText(shareMenu[0]);
        		else if(_boardItemMody.isShare == 1) tvTargetsMenu.setText(shareMenu[1]);
        		else {
        			tvTargetsMenu.setText(shareMenu[2]);
                    tvTargetsInfo.setVisibility(View.VISIBLE);
                    tvTargetsInfo.setText(BoardTools.getTargetsLinkedDisplay(this, true, MoimDBAdapter.getInstance(this), _boardItemMody.targetPks, null, false, false, false, true, null));        			
        		}
        	}
        	else tvTargetsMenu.setText(shareMenu[0]);
        	
        	_quickMenuTargets.addActionItem(menuTargetsItems[0]);
        	if(menuTargetsItems[1] != null) _quickMenuTargets.addActionItem(menuTargetsItems[1]);
    	}
        else {
            String[] shareMenu, tempShareMenu;
        	ActionItem[] menuTargetsItems;
        	if(_writeSnsShare && _execMode == 80){
                tempShareMenu = getResources().getStringArray(R.array.menu_sns_share_type);
                shareMenu = new String[tempShareMenu.length-1];
                shareMenu[0] = tempShareMenu[0];
                shareMenu[1] = tempShareMenu[2];
                shareMenu[2] = tempShareMenu[3];
                shareMenu[3] = tempShareMenu[4];
                shareMenu[4] = tempShareMenu[5];
            	menuTargetsItems = new ActionItem[shareMenu.length];
                _quickMenuTargets = new QuickAction(this, 2, false);
                int index = 0;
                menuTargetsItems[index++] = new ActionItem(70L, shareMenu[0], null);
                menuTargetsItems[index++] = new ActionItem(72L, shareMenu[1], null);
                menuTargetsItems[index++] = new ActionItem(73L, shareMenu[2], null);
                menuTargetsItems[index++] = new ActionItem(74L, shareMenu[3], null);
                menuTargetsItems[index++] = new ActionItem(75L, shareMenu[4], null);
                menuTargetsItems[index++] = new ActionItem(76L, shareMenu[5], null);
                menuTargetsItems[index++] = new ActionItem(77L, shareMenu[6], null);
                for(int i = 0; i < menuTargetsItems.length; i++) {
                	_quickMenuTargets.addActionItem(menuTargetsItems[i]);
                }
        	}
        	else{
            	int cntShowMenu = 6;
            	shareMenu = getResources().getStringArray(R.array.menu_share_type);
            	menuTargetsItems = new ActionItem[cntShowMenu];
            	_quickMenuTargets = new QuickAction(this, 2, false);
            	int index = 0;
            	menuTargetsItems[index++] = new ActionItem(50L, shareMenu[0], null);
            	menuTargetsItems[index++] = new ActionItem(52L, shareMenu[1], null);
            	menuTargetsItems[index++] = new ActionItem(54L, shareMenu[2], null);
            	menuTargetsItems[index++] = new ActionItem(53L, shareMenu[3], null);
            	menuTargetsItems[index++] = new ActionItem(57L, shareMenu[4], null);

                menuTargetsItems[index++] = new ActionItem(51L, shareMenu[5], null);

                for(int i = 0; i < cntShowMenu; i++) {
                	_quickMenuTargets.addActionItem(menuTargetsItems[i]);
                }
        	}
        	if(_moimInfo != null && _moimInfo.getStatus() != 50) {
        		_targetPks = ProtocolTools.getShareFileTargets(1, _moimInfo.getGPK(), null);
        		tvTargetsInfo.setVisibility(View.VISIBLE);
        		tvTargetsInfo.setText(_moimInfo.getTitle() + "(" + _moimInfo.getMemberCount() + ")");
        		_quickMenuTargetsSelectedIndex = 3;
        		tvTargetsMenu.setText(shareMenu[_quickMenuTargetsSelectedIndex]);        		
        	}
        	else {
        		if(_targetPks != null) {
        			HashMap<String, String> targets = BoardTools.parseTargetPks(_targetPks);
            		if(_writeSnsShare) _quickMenuTargetsSelectedIndexPrev = _quickMenuTargetsSelectedIndex;
            		else _quickMenuTargetsSelectedIndexPrev = _quickMenuTargetsSelectedIndex = ToolTip.getIntValue(targets.get("TPP_0"));
            		if(!_writeSnsShare && _quickMenuTargetsSelectedIndex == 5 && _subMenuSns == 0) tvTargetsInfo.setVisibility(View.GONE);
            		else if(_quickMenuTargetsSelectedIndex == 1 || _quickMenuTargetsSelectedIndex == 0
            				|| _quickMenuTargetsSelectedIndex == 4 || _writeSnsShare) {
            			tvTargetsInfo.setVisibility(View.GONE);
            		}
            		else if(_quickMenuTargetsSelectedIndex == 6) {
            			if(targets.get("TPP_2") == null || targets.get("TPP_2").length() < 1) tvTargetsInfo.setVisibility(View.GONE);
                		else {
                			tvTargetsInfo.setVisibility(View.VISIBLE);
                			if(_quickMenuTargetsSelectedIndex != 5) tvTargetsInfo.setText(BoardTools.getTargetsLinkedDisplay(this, true, MoimDBAdapter.getInstance(this), _targetPks, null, false, false, false, false, null));            			            			
                		}
            		}
            		else {
                		tvTargetsInfo.setVisibility(View.VISIBLE);                		
                		if(_quickMenuTargetsSelectedIndex != 5){
                            tvTargetsInfo.setText(BoardTools.getTargetsLinkedDisplay(this, true, MoimDBAdapter.getInstance(this), _targetPks, null, false, false, false, false, null));
                		}
            		}
        			tvTargetsMenu.setText(shareMenu[_quickMenuTargetsSelectedIndex]);
        		}
        		else {
        			tvTargetsInfo.setVisibility(View.GONE);
        			_quickMenuTargetsSelectedIndex = -2; //기존과 값 날리기 위해서 -2을 넣는다.
        			tvTargetsMenu.setText(R.string.lb_targetshare_choose_target);
        		}
        	}

        	int cntWifiTag = 0;
        	try {
        		if(_wifiTags != null && _wifiTags.length() > 0) cntWifiTag = _wifiTags.split("%").length;
        	}
        	catch(Exception e){}
            BadgeImageButton bibtWifiTag = (BadgeImageButton)findViewById(R.id.bibtWifiTag);
        	bibtWifiTag.setCount(cntWifiTag);
    	}
        _quickMenuTargets.setOnActionItemClickListener(this);
    }
    
    private View linkpv_mainView = null;
    private void parseAttacheItems() {
    	if(_boardItemMody == null) return;
    	_edMemo.setMinHeight(60);	
    	if(_boardItemMody.longTextFileId > 0) {
			String morefile = NMConfiguration.getInstance(this).getNearFileTmpPath() + File.separator + 
					     BoardItem.getCacheFileName(_boardItemMody.getRealBNO(), _boardItemMody.parentbno, _boardItemMody.longTextFileId, null);
			if(new File(morefile).exists()) {
				_boardItemMody.contents = BoardTools.makeMoreText(this, -1, _boardItemMody.contents, _boardItemMody.getRealBNO(), morefile, null).toString();
			}
			else new BoardAttachFileDownloader(this, _execMode, this).execute("dn_longtext", String.valueOf(_boardItemMody.getRealBNO()), String.valueOf(_boardItemMody.longTextFileId), String.valueOf(_boardItemMody.targetMoimID));			
    	}
    	MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
    	if(_boardItemMody.hasAttachItem()) {
        	for(int ia = 0; ia < _boardItemMody.biAttachFiles.length; ia++) {
        		BIAttachFile batf = _boardItemMody.biAttachFiles[ia];
        		if(batf.fileType == 31 && batf.thumbData != null) {
        			String[] pvdata = StringUtil.split7(batf.thumbData, "\b\f\t");
        			if(pvdata != null && pvdata.length >= 5) {
        				this.linkpv_mainView = getLayoutInflater().inflate(R.layout.link_preview_main, null);
            			LinearLayout ll = (LinearLayout) linkpv_mainView.findViewById(R.id.external);
            			
                        _llAttachesOther.addView(this.linkpv_mainView, 0);
                        
            			List<String> images = new ArrayList<String>();
            			if(pvdata[2] != null && pvdata[2].length() > 0) images.add(pvdata[2]);            			            			
            			addLinkPreview(ll, pvdata[1], images, pvdata[3], pvdata[4]);
        			}
        		}        		
        		else if(batf.fileType == 11 && batf.thumbData != null) { //공유문서 
        			ArrayList<String> sfileList = new ArrayList<String>();
    				String[] line = batf.thumbData.split("\n");
    		        for(int i = 0; i < line.length; i++) {
    		        	FileItem fitem = BoardItem.getFileItem(_boardItemMody, line[i]);
    		        	fitem.filePath = dba.getSFilePathByUID(fitem.fileuid);
    		        	if(fitem.filePath == null) fitem.filePath = "unknown" + i;
    		        	_sfileMody.put(fitem.filePath, fitem);
        		        sfileList.add(fitem.filePath);
    		        }    		        
		        	if(sfileList.size() > 0) {
		        		Intent resultData = new Intent(); 
		    	        resultData.putExtra("com.syravio.androidfilebrowser.filePathRet", sfileList);
		    	        addSharedFiles(resultData, batf);		        		
		        	}
        		}
        		else if(batf.fileType == 21 && batf.thumbData != null) { //클라우드서버의 파일
        			String[] line = batf.thumbData.split("\n");
    		        for(int i = 0; i < line.length; i++) {
    		        	FileItem fitem = BoardItem.getCloudFileItem(_boardItemMody, line[i]);
    		        	if(fitem.cFileKey != null) fitem.cFileKey = new String(ByteUtils.toBytesFromHexString(fitem.cFileKey.trim()));    		        	
    		        	addCloudItem(fitem, batf);
    		        }
        		}
        		else if(batf.fileType == 5){
	        		Intent data = new Intent();
	        		data.putExtra("iCalendar", batf.thumbData);
	        		addCalendar(data, batf);
        		}
        		else if(batf.fileType == 4){
        			VCardInfo vcardInfo = ProtocolTools.getVCardInfo_ConatctToken(5, batf.thumbData);
        			vcardInfo.vardFile = NMConfiguration.getInstance(this).getNearFileTmpPath() + File.separator + BoardItem.getCacheFileName(_boardItemMody.getRealBNO(), (_execMode == 86 ? 1L : 0L), batf.fileId, null);
        			ArrayList<ContactItem> arrItem = new ArrayList<ContactItem>();
        			if(vcardInfo.cnt > 10) {
        				if(new File(vcardInfo.vardFile).exists()) parseVCardFile(vcardInfo.vardFile, arrItem);
        				else {
        					_vcardInfo4Download = vcardInfo;
        					_batf4Download = batf;
        					new BoardAttachFileDownloader(this, _execMode, this).execute("dn_vcard", String.valueOf(_boardItemMody.getRealBNO()), String.valueOf(batf.fileId), String.valueOf(_boardItemMody.targetMoimID));
        				}
        			}
        			else {
        				long itemid = -1;
        	        	for(String ctoken : vcardInfo.displayItems) {
        	        		arrItem.add(ContactItem.fromContackTocken(ctoken, itemid--));
        	        	}
        			}
        			
                	ContactItem[] citems = arrItem.toArray(new ContactItem[0]);
                    Intent data = new Intent();
                    data.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    data.putExtra("_execMode", 40);
                    data.putExtra("roomID", -1);
                    data.putExtra("_selItems", citems);
                    data.putExtra("_retMsg", vcardInfo.title);
                    data.putExtra("_groupType", vcardInfo.grouptype);                    
                    addContacts(data, batf);
        		}
        		else if(batf.fileType == 1){
        			if(_llAttachesImageLL.getChildCount() == 0) {
        				findViewById(R.id.llAttachesImage).setVisibility(View.VISIBLE);
                        TextView tvEditImage = (TextView)findViewById(R.id.tvImageEdit);
                        tvEditImage.setText(Html.fromHtml("<a href=\"#\">" + getString(R.string.lb_common_editing) + "</a>"));
                        tvEditImage.setOnClickListener(this);
        			}
        			String imgPath = NMConfiguration.getInstance(this).getNearFileTmpPath() + File.separator + 
        					BoardItem.getCacheFileName(_boardItemMody.getRealBNO(), (_execMode == 86 ? 1L : 0L), batf.fileId, null);        			
	        		Intent data = new Intent(imgPath);
					addImage(data, batf);
        		}        		
        	}
    	}
    }
    
    ArrayList<String> arrExtraFilePath = new ArrayList<String>();
    boolean isExtraOnlyImage = true;
    boolean isExtraOnlyMovie = true; 
    private void parseAttacheItemsFromChatroom(int itemType, String itemData) {
    	if(itemData == null) return;
    	_edMemo.setMinHeight(60);
    	int isSecureChat = getIntent().getIntExtra("isSecureChat", 0);
    	byte[] secureKeyChat = getIntent().getByteArrayExtra("secureKeyChat");
    	
    	if(itemType == 1) {
    		isExtraOnlyMovie = false;
    		isExtraOnlyImage = true;
    		arrExtraFilePath.add(itemData);

    		AndroidTools.showShareTypeSelector(this, 9498, isExtraOnlyMovie, isExtraOnlyImage, this);
    	}
    	else if(itemType == 5 || itemType == 7){
			VCardInfo vcardInfo = ProtocolTools.getVCardInfo_ConatctToken(5, itemData);
			ArrayList<ContactItem> arrItem = new ArrayList<ContactItem>();
			long itemid = -1;
        	for(String ctoken : vcardInfo.displayItems) {
        		arrItem.add(ContactItem.fromContackTocken(ctoken, itemid--));
        	}			
        	ContactItem[] citems = arrItem.toArray(new ContactItem[0]);
            Intent data = new Intent();
            data.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            data.putExtra("_execMode", 40);
            data.putExtra("roomID", -1);
            data.putExtra("_selItems", citems);
            data.putExtra("_retMsg", vcardInfo.title);
            data.putExtra("_groupType", vcardInfo.grouptype);            
            addContacts(data, null);
    	}
    	else if(itemType == 6){
			Intent data = new Intent();
    		data.putExtra("iCalendar", itemData);
    		addCalendar(data, null);
    	}
    	else if(itemType == 10){
    		int si = itemData.indexOf("[");
    		String s = si > 0 ? itemData.substring(0, si) : itemData;

    		ArrayList<String> sfileList = new ArrayList<String>();
    		String[] sfileItem = s.split("%");
    		for(int i = 0; sfileItem != null && i < sfileItem.length; i++) { //fileuid;sname;ssize;fk
    			String[] sfileInfo = sfileItem[i].split(";");
    			if(sfileInfo != null && sfileInfo.length > 0) {
    				try {
    					String filePath = MoimDBAdapter.getInstance(this).getSFilePathByUID(Long.parseLong(sfileInfo[0]));
    					if(filePath != null && filePath.length() > 0) sfileList.add(filePath.trim());
    				}
    				catch(Exception ex){}
    			}
    		}
    		
    		if(sfileList.size() > 0) {
    			Intent sfileIntent = new Intent();
    	        sfileIntent.putExtra("com.syravio.androidfilebrowser.filePathRet", sfileList);
    	        addSharedFiles(sfileIntent, null);
    		}     				
    	}
    	else if(itemType == 20){
    		int si = itemData.indexOf("[");
    		String s = si > 0 ? itemData.substring(0, si) : itemData;
    		String[] cludeItem = s.split("%");
    		ArrayList<FileItem> cfileList = new ArrayList<FileItem>();
    		for(int i = 0; cludeItem != null && i < cludeItem.length; i++) {
    			String[] cludeInfo = cludeItem[i].split(";");
    			if(cludeInfo != null && cludeInfo.length > 5) {
    				try {
        				if(isSecureChat == 1) { //보안채팅인 경우
        					AESCryptS aes = new AESCryptS(secureKeyChat);
        					aes.init("AES/ECB/PKCS7Padding", Cipher.DECRYPT_MODE);                			
    						FileItem fitem = new FileItem(new String(aes.decodeByte(ByteUtils.toBytesFromHexString(cludeInfo[3].trim()))), Long.parseLong(cludeInfo[2]), 0L);
    						fitem.cType = ToolTip.getIntValue(cludeInfo[0]);
                			fitem.fType = ToolTip.getIntValue(cludeInfo[1]);
                			fitem.downUrl = new String(aes.decodeByte(ByteUtils.toBytesFromHexString(cludeInfo[4].trim())));
                			if(cludeInfo.length > 5) fitem.cFileKey =  new String(aes.decodeByte(ByteUtils.toBytesFromHexString(cludeInfo[5].trim())));    		
                			addCloudItem(fitem, null);
                			
        				} else {    						
            				FileItem fitem = new FileItem(new String(ByteUtils.toBytesFromHexString(cludeInfo[3].trim())), Long.parseLong(cludeInfo[2]), 0L);
            				fitem.cType = ToolTip.getIntValue(cludeInfo[0]);
                			fitem.fType = ToolTip.getIntValue(cludeInfo[1]);
                			fitem.downUrl = new String(ByteUtils.toBytesFromHexString(cludeInfo[4].trim()));
                			if(cludeInfo.length > 5) fitem.cFileKey =  new String(ByteUtils.toBytesFromHexString(cludeInfo[5].trim()));    		
                			addCloudItem(fitem, null);
        				}
    				}
    				catch(Exception ex){}
    			}
    		}
    	}
    }  
}
