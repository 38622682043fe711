/*
 * Runs one board-related server request on a background thread and passes the parsed reply to a UI
 * listener or to BoardDataManager. The first string parameter picks the request; the rest are
 * positional arguments for the matching BoardProtocolHelper call. Each constructor records the new
 * worker in a static slot, which canWork reads so callers can avoid starting another request while
 * the latest one is running. onPreExecute may show a blocking spinner and notify the listener.
 * doInBackground checks configuration gates, sends the request and routes the reply. onPostExecute
 * closes the spinner, reports the result code through updateUI and, when the reply asks for it,
 * forwards a P2P login command to MoimService.
 */
package com.melrenia.nearbig.worker;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.AysncTaskerDef;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.protocol.BoardParams;
import com.melrenia.nearbig.protocol.BoardProtocolHelper;
import com.melrenia.nearbig.protocol.BoardRequest;
import com.melrenia.nearbig.protocol.BoardResponse;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.util.PropertyUtil;

import java.util.Hashtable;
import java.util.Map;

/**
 * Takes String parameters, publishes Integer progress and returns a Long, which is 0 when a gate
 * stops the request before dispatch and 1 otherwise.
 */
public class DoBoardNetWorker extends AsyncTask<String, Integer, Long> {
    /**
     * Both constructors set this to the worker they build, and no code shown here clears it, so it
     * always refers to the most recently constructed worker.
     */
    private static DoBoardNetWorker	_instance = null;
    public static DoBoardNetWorker getInstance() { return _instance; }
    /**
     * Returns true when no worker has been built yet, or when the latest one is PENDING or
     * FINISHED. Only the most recently constructed worker is checked.
     */
    public static boolean canWork() { return (_instance == null || _instance.getStatus() != AsyncTask.Status.RUNNING); }
    
    private ProgressDialog _progressDlg;
    private Context _context;
    /**
     * When true and a context is available, a non-cancelable spinner covers the UI for the whole
     * request.
     */
    private boolean _bProgress = false;
    private byte[] _byteImage;
    
    private AsyncTaskerUIListener _listener;
    /**
     * Written on the background thread and read in onPostExecute. It stays null when a gate
     * returns early, when _jobID is positive, or when no case matches the command.
     */
    private BoardResponse _res = null;
    /**
     * The parsed command from params[0]. Its decimal form is also sent as the input mode, both to
     * response handlers and to updateUI.
     */
    private int _command;
    private String _mReturnKey;
    /**
     * Set when any reply map processed by BoardDataManager reports that a login refresh is needed.
     * It becomes the trailing "1"/"0" argument of updateUI.
     */
    private boolean bLoginRefreshNeed = false;
    /**
     * Only a value of zero or less lets doInBackground dispatch a request. A positive id skips the
     * whole switch.
     */
    private long _jobID = -1;

    /**
     * Construction alone registers this worker as the static instance, even if execute is never
     * called.
     */
    public DoBoardNetWorker(Context ctx, AsyncTaskerUIListener l, boolean bProgress, long jobid) {
        _context = ctx;
        _listener = l;
        _bProgress = bProgress;
        _progressDlg = null;
        _jobID = jobid;

        _instance = this;
    }

    /**
     * Same as the other constructor, but also keeps the caller's image bytes.
     */
    public DoBoardNetWorker(Context ctx, AsyncTaskerUIListener l, boolean bProgress, long jobid, byte[] byteImage) {
        _context = ctx;
        _listener = l;
        _bProgress = bProgress;
        _progressDlg = null;
        _jobID = jobid;
        _byteImage = byteImage;

        _instance = this;
    }
    /**
     * Runs on the UI thread before doInBackground.
     */
    @Override
    protected void onPreExecute() {
        // The dialog is cancelable=false, so the user cannot dismiss it. onPostExecute or
        // onCancelled removes it.
        if (_bProgress && _context != null) {
            _progressDlg = new ProgressDialog(_context);
            _progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDlg.setMessage(_context.getString(R.string.msg_common_server_checking));
            _progressDlg.setIndeterminate(false);
            _progressDlg.setCancelable(false);
            _progressDlg.show();
        }
        super.onPreExecute();
        // Lets the listener prepare its UI before the background work starts.
        if (_listener != null)
            _listener.preExecute(4);
    }
    
    /**
     * Steps: check the gates, parse the command, call the one BoardProtocolHelper method for that
     * command with params read by position, then route any reply. Every case that checks the count
     * returns 0 before indexing past the end of params.
     */
    protected Long doInBackground(String... params) {
    	Long lnRecvMsg = 0L;
    	// Takes its configuration from the activity's static context rather than from _context.
    	NMConfiguration conf = NMConfiguration.getInstance(NeMoimActivity.getContext());
        // A negative UOPK skips all network work and returns 0, which also leaves _res null so
        // updateUI is never called.
        if (conf.getUOPK() < 0) return lnRecvMsg;
        // The "firstWorkJob" property must be at least 3. A stored value of 2, or a missing
        // property that defaults to 0, returns 0 here.
        if (PropertyUtil.getInstance(_context).getPropertyInt("firstWorkJob", 0) < 3) return lnRecvMsg;

        //check parameters.
        int numberOfParams = params.length;
        // At least the command entry is required.
        if (numberOfParams < 1) return lnRecvMsg;

        //check command
        _command = 0;
        // A non-numeric command is swallowed and leaves _command at 0.
        try {
            _command = Integer.parseInt(params[0]);
        } catch (Exception ignore) {}

        //request
        String existsBNOs4List = null;
        // The whole switch is guarded by the job id. With a positive _jobID no request is made,
        // yet the method still ends by returning 1.
        if(_jobID <= 0) switch (_command) {
            // >>>>>> 09X - AutoBoard Manage
            case BoardRequest.IMODE_GETLISTRECENT:   // 09001 : RequestList -  
            	   // Needs the command plus four entries. The existing board list is kept for the
            	   // 80001/80009 handling below.
            	   if(numberOfParams < 5) return lnRecvMsg;
            	   existsBNOs4List = params[4];
                    _res = BoardProtocolHelper.getListRecent(params[1]/*inMode*/, 
                    		                         params[2]/*Map ID*/, 
                    		                         params[3]/*Time period*/, 
                    		                         params[4]/*existsBNOs*/, false);
                    break;
             case BoardRequest.IMODE_GETLIST_SEARCH:   // 09102 : Search RequestList -  
            	  // Needs the command plus seven search arguments, so eight entries in all.
            	  if(numberOfParams < 8) return lnRecvMsg;
                  _res = BoardProtocolHelper.getListSearch(params[1]/*inMode*/, 
                  		                         params[2]/*Map ID*/, 
                  		                         params[3]/*Category num*/, 
                  		                         params[4]/*Where*/, 
                  		                         params[5]/*Query*/, 
                  		                         params[6]/*Sort*/, 
                  		                         params[7]/*Request Count*/, false);
                  break;
            case BoardRequest.IMODE_GETLIST_SEARCH_WIFI:   // 09301 : WifiList -  
            	   // Needs seven entries: the command plus six Wi-Fi search arguments.
            	   if(numberOfParams < 7) return lnRecvMsg;
            	   _res = BoardProtocolHelper.getListSearchWifi(params[1]/*inMode*/, 
                        		                         params[2]/*Map ID*/, 
                        		                         params[3]/*ProvierID*/, 
                        		                         params[4]/*WifiName*/, 
                        		                         params[5]/*Sort*/, 
                        		                         params[6]/*Request Count*/, false);
                    break;
            case BoardRequest.IMODE_GETLISTMY:   // 10101 : List My  
         	   // The existing board list is the seventh entry here, kept for the same result-code
         	   // handling as the recent list.
         	   if(numberOfParams < 7) return lnRecvMsg;
         	   existsBNOs4List = params[6];
         	  _res = BoardProtocolHelper.getListMy(params[1]/*inMode*/, 
             		  	params[2]/*startPage*/,
             		  	params[3]/*setView*/,
             		  	params[4]/*mapID*/,
             		  	params[5]/*requestCount*/,
                         params[6]/*existsBNOs*/, false);
                 break;
            case BoardRequest.IMODE_GETLISTLM:   // 10301 : List LastMap
         	   // Same layout as the "my" list: seven entries, with the existing board list last.
         	   if(numberOfParams < 7) return lnRecvMsg;
         	   existsBNOs4List = params[6];
         	   _res = BoardProtocolHelper.getListLM(params[1]/*inMode*/, 
            		  	params[2]/*startPage*/,
            		  	params[3]/*setView*/,
            		  	params[4]/*mapID*/,
            		  	params[5]/*requestCount*/,
                        params[6]/*existsBNOs*/, false);
                 break;
         // >>>>>> 11X - Board CRUD
            case BoardRequest.IMODE_ADD:   // 11101 : AddBoard -  
         	   // Needs nineteen entries: the command followed by eighteen post fields, from inMode
         	   // through Options.
         	   if(numberOfParams < 19) return lnRecvMsg;
         	   _res = BoardProtocolHelper.add(params[1]/*inMode*/, 
         		                         params[2]/*BNO*/,
                		                 params[3]/*MapID*/,
                		                 params[4]/*CategoryNo*/,
                		                 params[5]/*LAT*/,
                		                 params[6]/*LON*/,
                		                 params[7]/*WifiAps*/,
                		                 params[8]/*SUBJECT*/,
                		                 params[9]/*CONTENT*/,
                		                 params[10]/*CONSTARTTIME*/,
                		                 params[11]/*CONENDTIME*/,
                		                 params[12]/*ATREAL*/,
                		                 params[13]/*NOMINALPRICE*/,
                		                 params[14]/*REALPRICE*/,
                		                 params[15]/*Tags*/,
                		                 params[16]/*SpecialPriceDetail*/,
                		                 params[17]/*Media*/,
                		                 params[18]/*Options*/, false);
                 break;
             case BoardRequest.IMODE_MODIFY:   // 11501 : ModifyBoard -  
          	   // Modify takes the same eighteen fields as add, plus BParam, so it needs twenty
          	   // entries.
          	   if(numberOfParams < 20) return lnRecvMsg;
          	   _res = BoardProtocolHelper.modify(params[1]/*inMode*/, 
          		                             params[2]/*BNO*/,
                      		                 params[3]/*MapID*/,
                      		                 params[4]/*CategoryNo*/,
                      		                 params[5]/*LAT*/,
                      		                 params[6]/*LON*/,
                      		                 params[7]/*WifiAps*/,
                      		                 params[8]/*SUBJECT*/,
                      		                 params[9]/*CONTENT*/,
                      		                 params[10]/*CONSTARTTIME*/,
                      		                 params[11]/*CONENDTIME*/,
                      		                 params[12]/*ATREAL*/,
                      		                 params[13]/*NOMINALPRICE*/,
                      		                 params[14]/*REALPRICE*/,
                      		                 params[15]/*Tags*/,
                      		                 params[16]/*SpecialPriceDetail*/,
                 		                     params[17]/*Media*/,
                 		                     params[18]/*Options*/,
                 		                     params[19]/*BParam*/, false);
                  break;
             case BoardRequest.IMODE_SETTARGETS:   // 11601 : BoardShareTargets - CRUD
            	 // Needs five entries: inMode, board number, email and use flag after the command.
            	 if(numberOfParams < 5) return lnRecvMsg;
            	 _res = BoardProtocolHelper.setTargets(params[1]/*inMode*/, 
                         params[2]/*BNO*/, 
                         params[3]/*Email*/, 
                         params[4]/*useFlag*/, false);
            	 break;
             case BoardRequest.IMODE_DELETE:   // 11701 : DeleteBoard -     
            	   if(numberOfParams < 2) return lnRecvMsg;
            	   // With a third entry the board number is sent. With exactly two entries, null
            	   // is passed in its place.
            	   if(numberOfParams > 2 ) {
            		   _res = BoardProtocolHelper.delete(params[1]/*inMode*/,
            				                             params[2]/*BNO*/, false);
            	   } else {
            		   _res = BoardProtocolHelper.delete(params[1]/*inMode*/, null, false);
            	   }
                 break;
             case BoardRequest.IMODE_DELETE_GPSINFO:   // 11801 : DeleteGPSInfo -     
                 // Uses no entry besides the command.
                 _res = BoardProtocolHelper.deleteGPSInfo(false);
                 break;
           case BoardRequest.IMODE_GETITEM:   //11901 : GetBoard -     
               // Reads only params[1].
               _res = BoardProtocolHelper.getItem(params[1]/*inMode*/, false);
               break;
          // >>>>>> 12X - Image
           case BoardRequest.IMODE_GETLIST_IMAGE:   // 12101 : Board List Image -  
       	      // Needs seven entries: map, places, a start and end time, and a request count after
       	      // inMode.
       	      if(numberOfParams < 7) return lnRecvMsg;
       	      _res = BoardProtocolHelper.getListImage(params[1]/*inMode*/,
            		  	params[2]/*mapID*/,
            		  	params[3]/*places*/,  
            		  	params[4]/*START_TIME*/, 
            		  	params[5]/*END_TIME*/, 
            		  	params[6]/*REQCOUNT*/, false);
               break;
            case BoardRequest.IMODE_GETLIST_IMAGEMONTH:   // 12301 : Board Image Month -  
         	  // Needs four entries: inMode, map ID and places.
         	  if(numberOfParams < 4) return lnRecvMsg;
         	  _res = BoardProtocolHelper.getListImageMonth(params[1]/*inMode*/,
            		  	params[2]/*mapID*/,
            		  	params[3]/*places*/, false);
               break;
            case BoardRequest.IMODE_GETINFO_IMAGEGEO:   // 12501 : Info Image GEO -  
           	  // Needs four entries: inMode, latitude and longitude.
           	  if(numberOfParams < 4) return lnRecvMsg;
           	  _res = BoardProtocolHelper.getInfoImageGEO(params[1]/*inMode*/,
                		  	params[2]/*LAT*/,
                		  	params[3]/*LON*/, false);
                 break;
             case BoardRequest.IMODE_GETLIST_IMAGEGEO:   // 12701 : Board List Image GEO -  
            	  // Needs seven entries: coordinates, date, map ID and request count after inMode.
            	  if(numberOfParams < 7) return lnRecvMsg;
            	  _res = BoardProtocolHelper.getListImageGEO(params[1]/*inMode*/,
                		  	params[2]/*LAT*/,
                		  	params[3]/*LON*/,  
                		  	params[4]/*Date*/, 
                		  	params[5]/*Map ID*/, 
                		  	params[6]/*REQCOUNT*/, false);
                  break;
       // >>>>>> 17X - Board Sympathy
          case BoardRequest.IMODE_GETSYMPATHYLIST:   // 17001 : List -  
                // Five entries is the minimum; the START_TIME slot is optional.
                if(numberOfParams < 5) return lnRecvMsg;
                // START_TIME is read only when there are exactly six entries. With five, or with
                // seven or more, "0" is sent in its place.
                if(numberOfParams == 6) {
                	_res = BoardProtocolHelper.getSympList(params[1]/*inMode*/,
                    		  	params[2]/*mapID*/,
                    		  	params[3]/*places*/,  
                    		  	params[4]/*BNO*/, 
                    		  	params[5]/*START_TIME*/, false);
                } else {
                	_res = BoardProtocolHelper.getSympList(params[1]/*inMode*/,
                		  	params[2]/*mapID*/,
                		  	params[3]/*places*/,  
                		  	params[4]/*BNO*/, 
                		  	"0", false);
                }
                break;
              case BoardRequest.IMODE_SYMPATHY_ADD:   // 17101 : Add -  
            	    // Needs two entries; params[1] is the board number itself, not an inMode.
            	    if(numberOfParams < 2) return lnRecvMsg;
            	    _res = BoardProtocolHelper.addSympathy(params[1]/*BNO*/, false);
                    break;
               case BoardRequest.IMODE_SYMPATHY_DELETE:   // 17701 : Delete -  
              	   // Needs two entries; params[1] is the board number, as for adding a sympathy.
              	   if(numberOfParams < 2) return lnRecvMsg;
              	   _res = BoardProtocolHelper.deleteSympathy(params[1]/*BNO*/, false);
              	   break;
       // >>>>>> 19X - Board BigData
               case BoardRequest.IMODE_REQUESTED_CFILE_DOWNLOAD:   // 19001 : Cloud File Download -  
            	   // Needs exactly four entries. More or fewer returns 0.
            	   if(numberOfParams != 4) return lnRecvMsg;
            	   _res = BoardProtocolHelper.requestedCloudFileDownload(params[1]/*inMode*/,
                		  	params[2]/*FILE URL*/,
                		  	params[3]/*FILE NAME*/, false);
                    break;
       // >>>>>> 20X - Board Reply CRUD
            case BoardRequest.IMODE_GETREPLYLIST_EXT:   // 20301 : List -  
              	   // Needs seven entries. This call has no inMode, so params[1] is the map ID.
              	   if(numberOfParams < 7) return lnRecvMsg;
              	   _res = BoardProtocolHelper.getReplyListExt(params[1]/*mapID*/,
              	           params[2]/*bno*/,
              	           params[3]/*EXBNO*/,
               		  	   params[4]/*sort*/, 
               		  	   params[5]/*START_TIME*/, 
               		  	   params[6]/*REQCOUNT*/, false);
                 break;
           case BoardRequest.IMODE_REPLY_ADD_EXT:   // 21101 : Add -  
             	   // Needs fifteen entries: the command plus fourteen reply fields ending with
             	   // Options.
             	   if(numberOfParams < 15) return lnRecvMsg;
        	       _res = BoardProtocolHelper.addReplyExt(params[1]/*inMode*/, 
              		                         params[2]/*RNO*/,
              		                         params[3]/*mapID*/,
              		                         params[4]/*bno*/,
              		                         params[5]/*EXBNO*/,
              		                         params[6]/*Media*/,
              		                         params[7]/*Subject*/,
              		                         params[8]/*Content*/,
              		                         params[9]/*ATREAL*/,
              		                         params[10]/*NOMIMALPRICE*/,
              		                         params[11]/*REALPRICE*/,
              		                         params[12]/*SpecialPriceDetail*/,
              		                         params[13]/*BParam*/,
              		                         params[14]/*Options*/, false);
              	  break;
		 case BoardRequest.IMODE_REPLY_MODIFY_EXT:   // 21501 : Modify -  
			 	   // Needs sixteen entries. Compared with add, there is an extra AdMedia field,
			 	   // and BParam moves to the end.
			 	   if(numberOfParams < 16) return lnRecvMsg;
		    	   _res = BoardProtocolHelper.modifyReplyExt(params[1]/*inMode*/, 
             		                         params[2]/*RNO*/,
             		                         params[3]/*mapID*/,
             		                         params[4]/*bno*/,
             		                         params[5]/*EXBNO*/,
             		                         params[6]/*Media*/,
             		                         params[7]/*Subject*/,
             		                         params[8]/*Content*/,
             		                         params[9]/*ATREAL*/,
             		                         params[10]/*NOMIMALPRICE*/,
             		                         params[11]/*REALPRICE*/,
             		                         params[12]/*SpecialPriceDetail*/,
             		                         params[13]/*AdMedia*/,
             		                         params[14]/*Options*/,
             		                         params[15]/*BParam*/, false);
             	  break;
		 case BoardRequest.IMODE_REPLY_SETTARGETS_EXT:   // 21601 : ReplyShareTargets - CRUD
         	 // Needs five entries: inMode, reply number, email and use flag.
         	 if(numberOfParams < 5) return lnRecvMsg;
         	 _res = BoardProtocolHelper.setReplyShareTargetsExt(
         			 params[1]/*inMode*/,
         			 params[2]/*RNO*/, 
                     params[3]/*Email*/, 
                     params[4]/*useFlag*/, false);
         	 break;
          case BoardRequest.IMODE_REPLY_DELETE_EXT:   // 21701 : Delete -     
         	   // Needs three entries: inMode and reply number.
         	   if(numberOfParams < 3) return lnRecvMsg;
         	   _res = BoardProtocolHelper.deleteReplyExt(params[1]/*inMode*/,
         			   params[2]/*RNO*/, false);
             break;
       // >>>>>> 3XX - Album
          case BoardRequest.IMODE_ALBUM_EDIT:   // 31101 : Add -     
        	    // Needs five entries: inMode, PNO, PNM and Options.
        	    if(numberOfParams < 5) return lnRecvMsg;
        	    _res = BoardProtocolHelper.editAlbum(params[1]/*inMode*/,
        			   params[2]/*PNO*/, 
        			   params[3]/*PNM*/, 
        			   params[4]/*Options*/, false);
           break;
          case BoardRequest.IMODE_ALBUM_DELETE:   // 31601 : Del -     
      	    // Needs two entries; params[1] is the PNO.
      	    if(numberOfParams < 2) return lnRecvMsg;
      	    _res = BoardProtocolHelper.deleteAlbum(params[1]/*PNO*/, false);
         break;
          case BoardRequest.IMODE_ALBUM_ADD_IMAGE:   // 33101 : Add -     
        	    // Only params[1] and params[2] are used. The other positions get fixed "0" or
        	    // empty strings.
        	    _res = BoardProtocolHelper.addAlbumImage(params[1]/*bno*/, 
        	    		 "0",
        	    		 "", 
          			   	 "",
          			   	 "", 
          			   	 params[2]/*ImgUrl*/, 
          			   	 "", false);
           break;
          case BoardRequest.IMODE_ALBUM_DEL_IMAGE:   // 33601 : Del -     
        	  // Needs exactly three entries: the command, the PNO and the image URL.
        	  if(numberOfParams != 3) return lnRecvMsg;
        	  _res = BoardProtocolHelper.delAlbumImage(params[1]/*PNO*/, params[2]/*Img URL*/,
        			  										             false);
           break;
          case BoardRequest.IMODE_ALBUM_LIST:   // 36101 : List -     
        	 // Needs six entries: inMode, FileNum, areaA, latitude and longitude.
        	 if(numberOfParams < 6) return lnRecvMsg;
        	 _res = BoardProtocolHelper.getAlbumList(params[1]/*inMode*/,
        			 		params[2]/*FileNum*/, 
        			 		params[3]/*areaA*/, 
        			 		params[4]/*LAT*/, 
        			 		params[5]/*LON*/, false);
           break;
          case BoardRequest.IMODE_ALBUM_GETLIST_IMAGE:   // 36601 : List -     
        	 // Needs seven entries, ending with a start id and a count.
        	 if(numberOfParams < 7) return lnRecvMsg;
        	 _res = BoardProtocolHelper.getAlbumImageList(params[1]/*inMode*/,
	        			 	params[2]/*PNO*/, 
	        			 	params[3]/*FileNum*/, 
	        			 	params[4]/*areaA*/, 
	        			 	params[5]/*START_ID*/, 
	        			 	params[6]/*COUNT*/, false);
           break;
          case BoardRequest.IMODE_ALBUM_GETLIST_IMAGE4MOVE:   // 36801 : List -     
        	 // Same five arguments as the album list, so six entries.
        	 if(numberOfParams < 6) return lnRecvMsg;
        	 _res = BoardProtocolHelper.getAlbumImageList4Move(params[1]/*inMode*/,
	        			 	params[2]/*FileNum*/, 
	        			 	params[3]/*areaA*/, 
	        			 	params[4]/*LAT*/, 
	        			 	params[5]/*LON*/, false);
          break;
       // >>>>>> 4XX - Book Mark
       case 403:   // 40301 : List -     
     	 if(numberOfParams != 7) return lnRecvMsg;
     	 _res = BoardProtocolHelper.getBookmarkList(params[1]/*mapID*/,
	        			  params[2]/*bno*/, 
	        			  params[3]/*Sort*/, 
	        			  params[4]/*LAT*/, 
	        			  params[5]/*LON*/,
	        			  params[6]/*limit*/,
        			   false);
       break;
          case BoardRequest.IMODE_BOOKMARK_ADD:   // 41101 : Add -     
        	    // Needs two entries; params[1] is the board number.
        	    if(numberOfParams < 2) return lnRecvMsg;
        	    _res = BoardProtocolHelper.addBookmark(params[1]/*bno*/, false);
           break;
          case BoardRequest.IMODE_BOOKMARK_DELETE:   // 41701 : del -     
       	    // Needs two entries; params[1] is the board number.
       	    if(numberOfParams < 2) return lnRecvMsg;
       	    _res = BoardProtocolHelper.deleteBookmark(params[1]/*bno*/, false);
        break;
        }
        
        // Any non-null reply, whatever its code, first marks the punch logout as done in the
        // configuration.
        if (_res != null) {
        	NMConfiguration.getInstance(NeMoimActivity.getContext()).setPunchLogoutOK();
			// For result codes 80001 or 80009, a list request that supplied existing board numbers
			// does not parse the reply. Instead it reports every listed board to the listener with
			// output mode "1105". If existsBNOs4List is null or there is no listener, control
			// falls to the else-if below.
			if ((_res.getResCode().equals("80001") || _res.getResCode().equals("80009"))
           	 && _listener != null && existsBNOs4List != null) {
                // report each already listed board number back to the listener
                String inmode = String.valueOf(_command);
                String key_bno = BoardResponse.getKey(BoardParams.KEY_BNO);
                // Entries are separated by "%" and fields by ";", and only the first field is
                // used. For example, "12;a%34;b" reports board "12", then board "34".
                String[] bnos = existsBNOs4List.split("%");
                // One map instance is refilled before each listener call. A listener that keeps
                // the reference will see only the last board number.
                Map<String, String> pm = new Hashtable<String, String>(); 
                int i, n;
                for (i = 0, n = bnos.length; i < n; i++) {
                	pm.put(key_bno, bnos[i].split(";")[0]);
                	_listener.processResponse(AysncTaskerDef.CMDTYPE_BOARD, inmode, "1105", pm);
                }
            } else if (_res.getSizeOfParams() > 0) {
               processResponse(_res);
            }
        }
        
        // Reaching this point always returns 1, even when _res is null or no case matched.
        lnRecvMsg = 1L;
        // Posts one progress value. onProgressUpdate does nothing with it.
        publishProgress(new Integer[] { 0 /* show Rcv */ });

        return lnRecvMsg;
    }

    /**
     * For each parameter map in order, reads its output mode and offers the map to the listener
     * first. A true return means the listener handled it, so BoardDataManager is skipped for that
     * map. Otherwise the manager parses it, and its boolean result is ORed into bLoginRefreshNeed,
     * so a single true leaves the flag set. All of this runs on the background thread.
     */
    private void processResponse(BoardResponse res) {
        String inmode = String.valueOf(_command);
        for (int i=0, n=res.getSizeOfParams(); i < n; i++) {
            Map<String, String> pMap = res.getParamMap(i); 
            String outmode = pMap.get(MoimResponse.KEY_OUTPUTMODE);
            if (_listener != null && _listener.processResponse(AysncTaskerDef.CMDTYPE_BOARD, inmode, outmode, pMap)) continue;
            bLoginRefreshNeed |= BoardDataManager.getInstance(_context).parseResponse(inmode, outmode, pMap);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }
    
    @Override
    protected void onPostExecute(Long result) {
        // Dismisses only a dialog that is still showing. Any exception from dismiss is ignored.
        if (_progressDlg != null && _progressDlg.isShowing()) {
            try {
                _progressDlg.dismiss();
                _progressDlg = null;
            } catch (Exception e) { }
        }
        
        super.onPostExecute(result);
        
        // Nothing is reported when _res is null, which covers every early-return gate, positive
        // job ids and unmatched commands. The final argument is "1" when a login refresh was
        // flagged and "0" otherwise.
        if (_listener != null && _res != null) {
            if (bLoginRefreshNeed) {
                _listener.updateUI(AysncTaskerDef.CMDTYPE_BOARD, Integer.toString(_command), _res.getResCode(), _res.getResMsg(), "1");
            } else {
                _listener.updateUI(AysncTaskerDef.CMDTYPE_BOARD, Integer.toString(_command), _res.getResCode(), _res.getResMsg(), "0");
            }
        }
        
        // A reply with ESU equal to 1 makes the worker send the P2P login command through
        // MoimService's binder, with "4" and the reply's HPL1 value as arguments. This happens
        // after the listener's updateUI call.
        if (_res != null && _res.getESU() == 1) {
     	   //switch P2P Login Ticket 
     	   MoimService.getInstance()._ncbinder.handleCommand(_context.getString(R.string.BCMSG_P2PLOGIN), 
     			                                             "4", 
     			                                             String.valueOf(_res.getHPL1()));
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled worker
        // closes its spinner but never calls updateUI or the P2P login command.
        if (_progressDlg != null) {
            try {
                _progressDlg.cancel();
                _progressDlg = null;
            } catch (Exception e) { }
        }
        super.onCancelled();
    }

}
