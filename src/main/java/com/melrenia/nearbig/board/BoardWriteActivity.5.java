package com.melrenia.nearbig.board;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.melrenia.app.badge.BadgeImageButton;
import com.melrenia.app.controls.MultiTagsTextView;
import com.melrenia.app.controls.QuickSearchTextView;
import com.melrenia.app.cropimage.CropImage;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.cloud.youtube.YouTubeUploadTask;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimMember;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.PropertyUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import net.londatiga.android.OnActionItemClickListener;

/**
 * Post editor screen. It collects attachments, share targets, SNS choice, Wi-Fi tags and location
 * from the results of the screens it launches.
 */
public class BoardWriteActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener, OnActionItemClickListener, CustmDialogListener, MultiTagsTextView.URLTokenListener {
	
    private int _viewWidth = 0;
    private QuickSearchTextView _edMemo;
    
    private Uri mImageCaptureUri;
    
    /**
     * Holds latitude, longitude and place name, in that order, all as strings.
     */
    private String[] _gpsLocation = new String[] {"", "", ""};	//위치공유 장소에 대한 정보 
    

    private String _targetPks = null;
    private String _wifiTags = null;
	private String _targetUopks4Reply2 = null;
    private int _subMenuSns = 0;
    private ArrayList<BaseMember> _targetNotRegUser = new ArrayList<BaseMember>();
    private ArrayList<BaseMember> _targetAllUserFromOEMAddr = new ArrayList<BaseMember>();
        
    private LinearLayout _llAttachesOther = null;
    private LinearLayout _llAttachesImageLL = null;
    
    /**
     * Every attachment added here is also the tag of its delete button.
     */
    private ArrayList<BWAttachData> _attachFiles = new ArrayList<BWAttachData>();
    
    private BWAttachData _adVideo2SFile = null;

    /**
     * Cloud result format: 3 reads the YouTube error extra, 2 reads "retcode"/"message", and other
     * values yield no error.
     */
    int extraCloudTarget = -2;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("boardW", "onActivityResult:request:" + requestCode + " result:" + resultCode);

    	if( requestCode == 100  ) {
			if ( NeMoimActivity.getInstance() == null ) {
				Intent it = new Intent( this , NeMoimActivity.class );
				startActivity( it );
			}
			else 
				setResult( RESULT_OK );
			// This screen closes in both cases. If no NeMoimActivity instance is live, one is
			// started first so the user is not left with nothing.
			finish();
		}
		else if ( requestCode == 909  ) {
			//멀티파일 전송에 필요한 액션을 실행하라 
			onDialogButtonClick(909, 2);
		}
		else if ( requestCode == 900 ) {
			
			//정상적으로 수신됨 
			if( resultCode == RESULT_OK ) { 
				String err_msg = null;
				if ( extraCloudTarget == 3 ) err_msg = data.getStringExtra( YouTubeUploadTask.YOUTUBE_ERROR_MSG ); 
				else if( extraCloudTarget == 2 ) {
					//녹음->유튜브의 경우에 오류는 되었다면 서버에서 처리한 메시지를 포함한다.  
					int retcode = data.getIntExtra( "retcode" , 0 );
					if( retcode == 1 ) //오류일경우 
						err_msg = data.getStringExtra( "message" );
				}
				
				if( err_msg != null && err_msg.length() > 0 ) {
					// 유튜브 가입여부에 대한 에러는 가입에 연결하게끔 한다. 
					if ( data.getIntExtra( YouTubeUploadTask.YOUTUBE_ERROR_TYPE , -1 ) == 401 )
						AndroidTools.showCustomDialog(BoardWriteActivity.this, 9002, 401, getResources().getString( R.string.msg_error_youtube_signup_required ), BoardWriteActivity.this);
					else 
						//아니면 단순한 메시지로 대체한다. 
						AndroidTools.showCustomDialog( BoardWriteActivity.this , 9001 , err_msg);
				} 
				else onActivityResult(6, RESULT_OK, data);
			}
		}
		else if ( requestCode == 901  ) {
			//선택된 SNS 유형 정보를 표시해준다. 
			if( resultCode == RESULT_OK ) { 
				// The default 77 means "other", and its name is always replaced by the local
				// label.
				_subMenuSns 	= data.getIntExtra("_selectSns", 77);
				String selSnsName = data.getStringExtra("_selectSnsName");
				if( _subMenuSns == 77 ) selSnsName = getString( R.string.lb_sns_other ); 
				
				TextView tvTargetsInfo = (TextView) findViewById( R.id.tvTargetsInfo ); 
				tvTargetsInfo.setVisibility( View.VISIBLE );
				tvTargetsInfo.setText( selSnsName );
			}
		}
    	else if ( requestCode == 902  ) {
			//작성이후 복귀하여 결과를 전송한다 
			if( resultCode == RESULT_OK ) {
				// _execMode 80 posts a new board and 81 modifies one. Any other mode sends
				// nothing.
				if( _execMode == 80 ) writeNewBoard();
				else if( _execMode == 81 ) modifyBoard();
			}
		}
    	else if ( requestCode ==  903 ) {
			if( resultCode == RESULT_OK ) {
				_wifiTags = data.getStringExtra( "_wifiTags" );
				// Tags are '%'-separated. "a%b" counts 2, and trailing empty pieces are dropped by
				// split, so "a%b%" also counts 2.
				int cntWifiTag = 0;
				try {
					if( _wifiTags != null && _wifiTags.length() > 0 )
						cntWifiTag = _wifiTags.split("%").length;
				} catch( Exception e ) {}
				
				BadgeImageButton bibtWifiTag = (BadgeImageButton) findViewById( R.id.bibtWifiTag );
				//카운트를 표시한다. 
				bibtWifiTag.setCount( cntWifiTag );
			}
		}
		else {
			// The remaining requests are ignored unless the result is RESULT_OK.
			if (resultCode == RESULT_OK) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				switch (requestCode) {
				case 6: {
					//카메라 앨범뷰를 통해서 촬영하여 신규파일이 추가되는경우이다. 
					_edMemo.setMinHeight(60);
					//먼저 구글유튜브를 대상으로 하는 녹음파일인지 여부를 제일 먼저 판단해본다. 
					if ( data.hasExtra( "_cloudActionTo" ) ) {
						//구글유튜브 처리가 요구되는 케이스들을 처리한다. 
						addCloudItem( data );
					}
					else {
						int shareType = data.getIntExtra( "ezgallery.return.sharetype" , -1 );
						// A share type of -2 marks a multi-file selection. A missing extra gives
						// -1 and is treated as a single shared file.
						if ( shareType == -2 ) {
							//멀티파일 선택 전송에 대한 경우는 선택된 작업을 재랑한다 
							addImages(data);
						}
						else addSharedFiles(data, null);
					}
				}
					break;
					
				case 33: {
					_edMemo.setMinHeight(60);
					// The image strip is shown only when the first image is added.
					if( _llAttachesImageLL.getChildCount() == 0 ) {
						findViewById(R.id.llAttachesImage).setVisibility( View.VISIBLE );
					}

					LinearLayout llimg = (LinearLayout) layoutInflater.inflate( R.layout.board_write_image, null );
					BWAttachData att = new BWAttachData( 1, data, llimg, null );
					
					ImageView ivso = (ImageView) llimg.findViewById( R.id.ivMemoThumb );
					//bmp 파일의 크기를 조절하라 
					ivso.setImageBitmap( ImageUtils.SafeDecodeBitmapFile( Uri.parse( data.getAction() ).getPath(), 200 ) );
										
					Button btnDelAtt = (Button)llimg.findViewById( R.id.btnDelete );
					// The delete button keeps its attachment as a tag so the click handler can
					// find the entry to remove.
					btnDelAtt.setTag( att );
					btnDelAtt.setOnClickListener( this );
					
					_llAttachesImageLL.addView( llimg );
					_attachFiles.add( att );
				}
					break;

				case 45:
				{
					//위치에 대한 정보가 수신이 됨 
					double _tempLatitude = (double)data.getDoubleExtra( "_selectLatitude", 999 );
					double _tempLongitude = (double)data.getDoubleExtra( "_selectLongitude", 999 );
					String _tempLocName = data.getStringExtra( "_selectLocName" );

					//근데 이게 200 이 넘어가는 경우가 있네 
					if( Math.abs(_tempLatitude) <= 200 && Math.abs(_tempLongitude) <= 200 ) { 
						_gpsLocation = new String[]{ String.valueOf( _tempLatitude ), String.valueOf( _tempLongitude ), _tempLocName };
						setLocationInfo( true, _gpsLocation[2] );
					}
					else {
						setLocationInfo( true, getString( R.string.msg_gps_hasnoinfo ) );
					}
				}
					break;
			
					
				case 3:
					_edMemo.setMinHeight(60);
					addContacts(data, null);
					break;
					
				case 4:
					_edMemo.setMinHeight(60);
					addCalendar(data, null);
					break;
					
				case 5:
					_edMemo.setMinHeight(60);
					addEtcFiles(data, null);
					break;
					
					//전체삭제 요구시에 전송한다 
				case 7:
					// Replaces the whole image set. Entries are dropped from _attachFiles by the
					// tag on each child view and the views are cleared, before case 1 adds the
					// returned images.
					for ( int ii = 0; ii < _llAttachesImageLL.getChildCount(); ii++) {
						BWAttachData aItem = (BWAttachData)_llAttachesImageLL.getChildAt(ii).getTag();
						_attachFiles.remove( aItem );
					}
					_llAttachesImageLL.removeAllViews();
					// falls through: the returned images are added afterwards
					
				case 1: {
					_edMemo.setMinHeight(60);
					addImages( data );
				}
					break;
					
				case 2: {
					Uri movieUri = (Uri)data.getData();
					try {
						AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor( movieUri, "r");
						long filesize = afd.getLength();
						// 3145728 is 3 × 1024 × 1024 bytes, so a video over 3 MiB is not attached
						// inline. Instead it is parked in _adVideo2SFile and the user is asked
						// through dialog 9002 with id 2, and the method returns before any view is
						// built.
						if ( filesize > 3145728L ) {
							afd.close();
							_adVideo2SFile =  new BWAttachData( 2, data, null, null );
							AndroidTools.showCustomDialog( this , 9002, 2 , getString( R.string.msg_cenb_bwa_bigfile_sharefile ), this );
							return;
						}
						else if( afd.getLength() == 0 ) {
							afd.close();
							AndroidTools.showCustomDialog( this , 9001 , getString( R.string.msg_error_file_select4send ) );
							return;
						}
						afd.close();
					
						// The media id is the last path segment, so ".../media/42" gives 42. A URI
						// with no slash or a non-numeric tail leaves 0.
						String strUri = movieUri.toString();
						int idx = strUri.lastIndexOf( "/" );
						int gID = 0;
						if ( idx > 0 ) {
							try { gID = Integer.parseInt( strUri.substring(idx+1)); } catch ( Exception e ) {}
						}
						
						//썸네일을 바로 생성하도록 한다. 
						data.putExtra( "_mediaID", gID );
						data.putExtra( "_mediaSize", filesize );
						
						_edMemo.setMinHeight(60);
						LinearLayout llvideo = (LinearLayout) layoutInflater.inflate( R.layout.board_item_video, null );
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				        params.setMargins( 10, 5, 10, 2);
				        params.gravity = Gravity.CENTER;
						llvideo.setLayoutParams( params ); 
						llvideo.setVisibility( View.VISIBLE );
						
						BWAttachData att = new BWAttachData( 2, data, llvideo, null );
						
						//bmp 파일의 크기를 조절하라 
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						Bitmap bmpThumb = MediaStore.Video.Thumbnails.getThumbnail( getContentResolver(), gID, MediaStore.Video.Thumbnails.MINI_KIND, options );

						// The thumbnail is fitted into a square three quarters of the view width.
						// For example, a width of 480 gives a 360 × 360 box.
						int vW = (int)(_viewWidth*3/4);						
						Point imgP = ImageUtils.calculateFitImage( bmpThumb.getWidth(), bmpThumb.getHeight(), vW, vW, null );
						ImageView ivImage = (ImageView) llvideo.findViewById( R.id.ivImagePhoto );
						ivImage.getLayoutParams().width = imgP.x;
						ivImage.getLayoutParams().height = imgP.y;
						ivImage.setImageBitmap( bmpThumb );
						
						Button btnDelAtt = (Button)llvideo.findViewById( R.id.btnDelete );
						btnDelAtt.setVisibility( View.VISIBLE );
						btnDelAtt.setTag( att );
						btnDelAtt.setOnClickListener( this );
						
						_llAttachesOther.addView( llvideo );
						_attachFiles.add( att );
						
					} catch( Exception e ) { e.printStackTrace(); };
					
					
				}
					break;
					
				case 0: {
					
					boolean bExistImage = false;
					//보더라이트에서 어떻게 넘어오냐에 따라 달라지는부분이다. 
					if( mImageCaptureUri != null ) {
						bExistImage = (new File( mImageCaptureUri.getPath() )).exists();
					}
					else {
						//보더가 넘어오지 않았다면 
						File captureF = new File( PropertyUtil.getInstance( this ).getProperty( "boardCaptureUri" ) );
						bExistImage = captureF.exists() && captureF.length() > 0 ;
						if( bExistImage ) mImageCaptureUri = Uri.fromFile( captureF );
					}
					
					if( !bExistImage ) {
						mImageCaptureUri = AndroidTools.getLastCapturedUri( BoardWriteActivity.this );
						bExistImage = ( new File( mImageCaptureUri.getPath() )).exists();
					}
					
					
					// Nothing happens here when no captured file exists. Otherwise the image goes
					// to CropImage, whose result comes back as request 33.
					if ( bExistImage ) {
						setUserRequestAction();
						Intent intent = new Intent( BoardWriteActivity.this, CropImage.class);
						intent.putExtra("image-path", mImageCaptureUri.getPath());
						
						try {
							// The crop output gets its own temp file named "board_" plus the
							// current millis, and mImageCaptureUri is moved to it before
							// "save-path" is read.
							String url = "board_" + System.currentTimeMillis();
							File saveFile = new File(NMConfiguration.getInstance( BoardWriteActivity.this ).getNearFileTmpPath(), url);
							saveFile.createNewFile();
							mImageCaptureUri = Uri.fromFile( saveFile );
						} catch (Exception e) { e.printStackTrace(); }

						intent.putExtra("save-path", mImageCaptureUri.getPath());
						intent.putExtra("scale", false);
						startActivityForResult( intent, 33 );

					}
				}
				break;

				case 20:
					_edMemo.setMinHeight(60);
					addCloudItem( data );
					break;

				case 49: {
					resetQuickMenu(6);
					ArrayList<BaseMember> members = data.getParcelableArrayListExtra( "_selItems" );
					_wifiTags = data.getStringExtra( "_wifiTags" );
					_targetNotRegUser.clear();
					_targetAllUserFromOEMAddr.clear();
					if ( members != null ) {
						BaseMember membs[] = members.toArray( new BaseMember[ members.size() ] );
						HashMap targetInfo = ProtocolTools.getShareFileTargetsInfos( 11, "-1", membs );
						_targetPks = (String)targetInfo.get( "_targetPks" );
						TextView tvTargetsInfo = (TextView) findViewById( R.id.tvTargetsInfo ); 
						tvTargetsInfo.setVisibility( View.VISIBLE );
						tvTargetsInfo.setText( (String)targetInfo.get( "_targetNames" ) );
						TextView tvTargetsMenu = (TextView) findViewById( R.id.tvTargetsMenu );
						tvTargetsMenu.setText( getResources().getString( R.string.lb_targetshare_wifi ) );
					}
					else {
						HashMap targetInfo = ProtocolTools.getShareFileTargetsInfos( 11, "-1", null );
						_targetPks = (String)targetInfo.get( "_targetPks" );
						TextView tvTargetsInfo = (TextView) findViewById( R.id.tvTargetsInfo ); 
						tvTargetsInfo.setVisibility( View.GONE );
						TextView tvTargetsMenu = (TextView) findViewById( R.id.tvTargetsMenu );
						tvTargetsMenu.setText( getResources().getString( R.string.lb_targetshare_wifi ) );
					}
					
					// Same '%' count as request 903. A null or empty tag string shows 0.
					int cntWifiTag = 0;
					try {
						if( _wifiTags != null && _wifiTags.length() > 0 )
							cntWifiTag = _wifiTags.split("%").length;
					} catch( Exception e ) {}
					
					BadgeImageButton bibtWifiTag = (BadgeImageButton) findViewById( R.id.bibtWifiTag );
					//카운트를 표시한다. 
					bibtWifiTag.setCount( cntWifiTag );
				}
					break;

				case 53: {
					resetQuickMenu(3);
					ArrayList<MoimInfo> moims = data.getParcelableArrayListExtra( "_retVal" );
					if ( moims != null ) {
						StringBuilder sbTargetPks = new StringBuilder();
						StringBuilder sbTargetNames = new StringBuilder();
						// members of address-book groups, kept once per phone number
						Hashtable<String, MoimMember> oemMemList = new Hashtable<String, MoimMember>();
						for ( int ii = 0; ii < moims.size(); ii++ ) {
							MoimInfo mi = moims.get( ii );
							// Address-book groups are expanded into their members and merged by
							// phone number, with the first member seen winning. Other groups add
							// their own target keys and a "title(count)" name, comma-joined.
							if ( mi.getStatus() == MoimDBAdapter.MoimColumns.STATUS_OEMGROUP ) {
								for ( MoimMember mm : MoimDataManager.getInstance( this ).getMembersInOEMGroup( mi.getGPK() ) ) {
									if ( !oemMemList.containsKey( mm.getPhoneNum() ) )
										oemMemList.put( mm.getPhoneNum(), mm );
								}
							}
							else {
								sbTargetPks.append( ProtocolTools.getShareFileTargets( 1, mi.getGPK(), null ) );
								if ( sbTargetNames.length() > 0 ) sbTargetNames.append( "," );
								sbTargetNames.append( mi.getTitle() ).append( "(" ).append( mi.getMemberCount() ).append( ")" );
							}
						}
						
						// Earlier targets are discarded, so each selection replaces the previous
						// one rather than adding to it.
						_targetNotRegUser.clear();
						_targetAllUserFromOEMAddr.clear();
						if ( oemMemList.size() > 0 ) {
							ArrayList<MoimMember> arry = new ArrayList<MoimMember>( oemMemList.values() );
							BaseMember members[] = arry.toArray( new BaseMember[0] );
							HashMap targetInfo = ProtocolTools.getShareFileTargetsInfos( 2, null, members );
							if ( sbTargetPks.length() > 0 ) sbTargetNames.append( "," );
							sbTargetNames.append( targetInfo.get( "_targetNames" ) );
							sbTargetPks.append( targetInfo.get( "_targetPks" ) );
							if ( targetInfo.containsKey( "_notreguser" ) )
								_targetNotRegUser.addAll( (ArrayList)targetInfo.get( "_notreguser" ) );
						}
						
						_targetPks = sbTargetPks.toString();
						String targetNames = sbTargetNames.toString();
						TextView tvTargetsInfo = (TextView) findViewById( R.id.tvTargetsInfo ); 
						tvTargetsInfo.setVisibility( View.VISIBLE );
						tvTargetsInfo.setText( targetNames );
						TextView tvTargetsMenu = (TextView) findViewById( R.id.tvTargetsMenu );
						tvTargetsMenu.setText( getResources().getString( R.string.lb_targetshare_group ) );
					}
				}
					break;

				case 54: {
					// The all-friends choice is handed to onItemClick with 52, and the break
					// leaves the switch without touching the current targets.
					if ( data.getBooleanExtra( "_isAllFriends", false ) ) {
						onItemClick( null, 0, 52L );
						break;
					}
					resetQuickMenu(2);
					ArrayList<BaseMember> members = data.getParcelableArrayListExtra( "_selItems" );
					_targetNotRegUser.clear();
					_targetAllUserFromOEMAddr.clear();
					if ( members != null ) {
						BaseMember membs[] = members.toArray( new BaseMember[ members.size() ] );
						HashMap targetInfo = ProtocolTools.getShareFileTargetsInfos( 2, null, membs );
						_targetPks = (String)targetInfo.get( "_targetPks" );
						TextView tvTargetsInfo = (TextView) findViewById( R.id.tvTargetsInfo ); 
						tvTargetsInfo.setVisibility( View.VISIBLE );
						tvTargetsInfo.setText( (String)targetInfo.get( "_targetNames" ) );
						TextView tvTargetsMenu = (TextView) findViewById( R.id.tvTargetsMenu );
						tvTargetsMenu.setText( getResources().getString( R.string.lb_targetshare_friends ) );
						_targetNotRegUser.clear();
						if ( targetInfo.containsKey( "_notreguser" ) )
							_targetNotRegUser.addAll( (ArrayList)targetInfo.get( "_notreguser" ) );
					}
				}
					break;

				case 55: {
					resetQuickMenu(7);
					ArrayList<BaseMember> members = data.getParcelableArrayListExtra( "_selItems" );
					_targetNotRegUser.clear();
					_targetAllUserFromOEMAddr.clear();
					if ( members != null ) {
						BaseMember membs[] = members.toArray( new BaseMember[ members.size() ] );
						HashMap targetInfo = ProtocolTools.getShareFileTargetsInfos( 2, null, membs );
						_targetPks = (String)targetInfo.get( "_targetPks" );
						TextView tvTargetsInfo = (TextView) findViewById( R.id.tvTargetsInfo ); 
						tvTargetsInfo.setVisibility( View.VISIBLE );
						tvTargetsInfo.setText( (String)targetInfo.get( "_targetNames" ) );
						TextView tvTargetsMenu = (TextView) findViewById( R.id.tvTargetsMenu );
						tvTargetsMenu.setText( getResources().getString( R.string.lb_targetshare_oemaddr ) );
						// Within this method, only this request fills _targetAllUserFromOEMAddr;
						// every other target request clears it.
						_targetAllUserFromOEMAddr.addAll( members );
						_targetNotRegUser.clear();
						if ( targetInfo.containsKey( "_notreguser" ) )
							_targetNotRegUser.addAll( (ArrayList)targetInfo.get( "_notreguser" ) );
					}
				}
					break;

				case 62: {
					// _targetPks is fixed to "2" here, and the chosen members' keys go to
					// _targetUopks4Reply2 instead.
					_targetPks = "2";
					ArrayList<BaseMember> members = data.getParcelableArrayListExtra( "_selItems" );
					_targetNotRegUser.clear();
					_targetAllUserFromOEMAddr.clear();
					if ( members != null ) {
						BaseMember membs[] = members.toArray( new BaseMember[ members.size() ] );
						HashMap targetInfo = ProtocolTools.getShareFileTargetsInfos( -1, null, membs );
						_targetUopks4Reply2 = (String)targetInfo.get( "_targetPks" );
						TextView tvTargetsInfo = (TextView) findViewById( R.id.tvTargetsInfo ); 
						tvTargetsInfo.setVisibility( View.VISIBLE );
						tvTargetsInfo.setText( (String)targetInfo.get( "_targetNames" ) );
						TextView tvTargetsMenu = (TextView) findViewById( R.id.tvTargetsMenu );
						tvTargetsMenu.setText( getResources().getString( R.string.lb_targetshare_friends ) );
					}
				}
					break;

				}
			}
		}
	}
}
