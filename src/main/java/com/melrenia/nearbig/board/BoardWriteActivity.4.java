package com.melrenia.nearbig.board;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.melrenia.app.controls.MultiTagsTextView;
import com.melrenia.app.controls.QuickSearchTextView;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.ContactItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.gallery.CustomGallery;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.CalendarUtil;
import com.melrenia.util.DateTimeUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import net.londatiga.android.OnActionItemClickListener;

public class BoardWriteActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener, OnActionItemClickListener, CustmDialogListener, MultiTagsTextView.URLTokenListener {
	private static BoardWriteActivity _instance = null;

	private QuickSearchTextView _edMemo;

    private LinearLayout _llAttachesImageLL = null;

    private ArrayList<BWAttachData> _attachFiles = new ArrayList<BWAttachData>();

    private int _cntAttachImage = 0;
    private int _cntAttachCloudFile = 0;

    private int _cntAttachCalendar = 0;

    private void parseVCardFile(String vcardfile, ArrayList<ContactItem> arrItem) {
        try {
            BufferedReader bufferedReader  = new BufferedReader(new FileReader(vcardfile));
            String line;
            // Contacts read from the file get ids -1, -2, -3 and so on, in file order.
            long i = -1;
            int iline = 0;
            while ((line=bufferedReader.readLine()) != null) {
                // a leading "CNT" line is a header, not a contact
                if (iline == 0 && line.indexOf("CNT") == 0) {
                    iline++;
                    continue;
                }
                ContactItem t_contact = ContactItem.fromContackTocken(line, i--);
                arrItem.add(t_contact);
                iline++;
            }
            bufferedReader.close();
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    public String getRealPathFromURI(Uri contentUri) {
        String result = null;

        ContentResolver cr = getContentResolver();
        String mimeType = cr.getType(contentUri);
        // vCard and vCalendar content, and any scheme other than content or file, return null.
        if ("text/x-vcard".equals(mimeType) || "text/x-vcalendar".equals(mimeType)) {
            // vCard and vCalendar content has no file path
        } else if ("content".equalsIgnoreCase(contentUri.getScheme())) {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = cr.query(contentUri, proj, null, null, null);
            int column_index
                    = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
            cursor.close();
        } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            result = contentUri.getPath();
        }
        return result;
    }

    public void addExtraImage(String[] all_path) {
        // The memo's minimum height is set to 60 pixels before any attachment row is added.
        _edMemo.setMinHeight(60);

        // The edit link and the image row are set up only when the first image arrives.
        if (_llAttachesImageLL.getChildCount() == 0) {
            findViewById(R.id.llAttachesImage).setVisibility(View.VISIBLE);
            TextView image_edit = (TextView) findViewById(R.id.tvImageEdit);
            image_edit.setText(Html.fromHtml("<a href=\"#\">" + getString(R.string.lb_common_editing) + "</a>"));
            image_edit.setOnClickListener(this);
        }

        for (String imgpath : all_path) {
            // At most 9 images; the count is checked before each path, so the first one over the
            // limit shows one message and the rest are dropped.
            if ( _cntAttachImage >= 9 ) {
                ShowMessage(getString(R.string.msg_error_maxattachfile) );
                break;
            }
            // The path is carried as the Intent action for addImage.
            Intent pickedData = new Intent(imgpath);

            addImage(pickedData, null);
        }
    }

    public void addExtraVideo(Uri[] contentUri) {

        ArrayList<CustomGallery> selected = new ArrayList<CustomGallery>();
        ArrayList<String> arrPath = new ArrayList<String>();

        String[] columns = new String[]{MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Media._ID,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED};

        ContentResolver cr = getContentResolver();
        Cursor videocursor;
        for(int i = 0; i < contentUri.length; i++) {
            videocursor = cr.query(contentUri[i], columns, null, null, null);
            if(videocursor != null && videocursor.getCount() > 0) {
                int dataColumnIndex = videocursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                int idColumnIndex = videocursor.getColumnIndex(MediaStore.Video.Media._ID);
                int dateColumnIndex = videocursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);

                // Only the first row of each URI is used; URIs that return no rows add nothing.
                if (videocursor.moveToNext()) {
                    long _id = videocursor.getLong(idColumnIndex);

                    String sdcardPath = videocursor.getString(dataColumnIndex);
                    videocursor.getLong(dateColumnIndex);

                    AndroidTools.getVideoThumailPath(this, _id);

                    CustomGallery galitem = new CustomGallery(sdcardPath, _id, 1);
                    selected.add(galitem);

                    arrPath.add(sdcardPath);
                }
            }
            if (videocursor != null)
                videocursor.close();
        }

        if (selected.size() > 0) {
            _edMemo.setMinHeight(60);

            // The extras use the same keys as a gallery or file browser result, so addSharedFiles
            // treats these videos like picked files.
            Intent pickedData = (new Intent()).putParcelableArrayListExtra("ezgallery.return.items", selected);
            pickedData.putStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet", arrPath);

            addSharedFiles(pickedData, null);
        }
    }

    public void addExtraAddr(Uri[] contentUri) {
        ArrayList<ContactItem> arrItem = new ArrayList<ContactItem>();
        String strCol[] = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        for(int i = 0; i < contentUri.length; i++) {
            // For a contacts lookup URI, path segment 2 is the lookup key; several keys joined by
            // ':' are resolved one by one.
            String key = contentUri[i].getPathSegments().get(2);

            if (key != null && key.length() > 0) {
                String[] keys = key.split(":");
                for(int j = 0; j < keys.length; j++) {
                    Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                            keys[j]);
                    if (lookupUri != null) {
                        Uri res = ContactsContract.Contacts.lookupContact(getContentResolver(), lookupUri);
                        if (res != null) {
                            Cursor t_cursor = getContentResolver().query(res, strCol, null, null, null);
                            if (t_cursor.moveToFirst()) {
                                String t_contactId = t_cursor.getString(0);
                                String name = t_cursor.getString(1);

                                ContactItem c = new ContactItem(Long.parseLong(t_contactId), name, null, -1, -1, null);
                                arrItem.add(c);
                            }
                            if (t_cursor != null) t_cursor.close();
                        }
                    }
                }
            }
        }

        if (arrItem.size() > 0) {
            _edMemo.setMinHeight(60);

            ContactItem[] citems = arrItem.toArray(new ContactItem[0]);

            String sendMsg = "";
            if (citems.length > 1) {
                // A group name is built only for two or more contacts, from the first name and the
                // count of the others; with three contacts that is the first name and 2. For one
                // contact it stays empty.
                sendMsg = getString(R.string.lb_roomname_multi,
                        citems[0].getName(),citems.length-1 );
            }

            Intent pickedData = new Intent();

            pickedData.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pickedData.putExtra("_execMode", 40);
            pickedData.putExtra("roomID", -1);
            pickedData.putExtra("_selItems", citems);
            pickedData.putExtra("_retMsg", sendMsg);
            pickedData.putExtra("_groupType", "N");

            addContacts(pickedData, null);
        }
    }

    public void addExtraCalendar(String[] calendarIds) {
        if (calendarIds == null || calendarIds.length <= 0)
            return;

        String[] ss = {
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.DURATION,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.RRULE,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_TIMEZONE,
                CalendarContract.Events.HAS_ALARM
        };

        StringBuilder sbCal = new StringBuilder();

        Uri searchUri = AndroidTools.getCalendarUri("/events");
        searchUri = searchUri.buildUpon().build();

        ContentResolver cr = getContentResolver();

        for(int i = 0; i < calendarIds.length; i++) {

            // Only one calendar event may be attached; the check runs before each id, so a second
            // id shows the message once and ends the loop.
            if (_cntAttachCalendar >= 1) {
                ShowMessage(getString(R.string.msg_error_board_maxattach, getString(R.string.lb_common_schedule), 1));
                break;
            }

            // The query asks for all columns, which is what lets the optional lunar column appear.
            Cursor instanceCursor = cr.query(searchUri, null, CalendarContract.Events._ID + "=?", new String[] { calendarIds[i] }, null);
            if(instanceCursor != null){
                if (!instanceCursor.moveToFirst()) {
                    instanceCursor.close();
                    continue;
                }

                int col_id = instanceCursor.getColumnIndex(CalendarContract.Events._ID);
                int colTitle = instanceCursor.getColumnIndex(CalendarContract.Events.TITLE);
                int colDtstart = instanceCursor.getColumnIndex(CalendarContract.Events.DTSTART);
                int colDtend = instanceCursor.getColumnIndex(CalendarContract.Events.DTEND);
                int colDuration = instanceCursor.getColumnIndex(CalendarContract.Events.DURATION);
                int colAllDay = instanceCursor.getColumnIndex(CalendarContract.Events.ALL_DAY);
                int colRrule = instanceCursor.getColumnIndex(CalendarContract.Events.RRULE);
                int colEventLocation = instanceCursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION);
                int colDescription = instanceCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION);
                int colEventTimezone = instanceCursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE);
                int colHasAlarm = instanceCursor.getColumnIndex(CalendarContract.Events.HAS_ALARM);
                int colLunar = instanceCursor.getColumnIndex("lunar");

                sbCal.setLength(0);

                long _id = instanceCursor.getLong(col_id);
                String t = instanceCursor.getString(colTitle);
                // Text fields are sent as hex of the platform default charset bytes, so the
                // receiver must decode with the same charset.
                sbCal.append("T:").append(ByteUtils.toHexString(t.getBytes())).append(";");

                Date dtstart = new Date(instanceCursor.getLong(colDtstart));
                long lend = instanceCursor.getLong(colDtend);
                String sduration = instanceCursor.getString(colDuration);
                boolean allday;
                t = instanceCursor.getString(colAllDay);
                if (!t.equals("0"))
                    allday = true;
                else
                    allday = false;
                if (allday) {
                    // Start and end are both written in GMT as yyyyMMddHHmmss, whether or not the
                    // event is all-day; the all-day flag travels separately as J.
                    sbCal.append("S:").append(DateTimeUtil.getFormatedDateGMTZero(dtstart, "yyyyMMddHHmmss")).append(";");
                } else {
                    sbCal.append("S:").append(DateTimeUtil.getFormatedDateGMTZero(dtstart, "yyyyMMddHHmmss")).append(";");
                }
                Date dtend;
                // without an end time the end is derived from the RFC 2445 duration
                if (lend == 0) {
                    // Without a stored end time, the end is start plus the parsed duration in
                    // milliseconds; for "PT1H" a start of 10:00 gives an end of 11:00.
                    dtend = new Date(dtstart.getTime()+ ProtocolTools.parseRFC2445Duration(sduration));
                } else {
                    dtend = new Date(lend);
                }
                if (allday) {
                    sbCal.append("E:").append(DateTimeUtil.getFormatedDateGMTZero(dtend, "yyyyMMddHHmmss")).append(";");
                } else {
                    sbCal.append("E:").append(DateTimeUtil.getFormatedDateGMTZero(dtend, "yyyyMMddHHmmss")).append(";");
                }
                if (allday)
                    sbCal.append("J:1").append(";");
                else
                    sbCal.append("J:0").append(";");

                t = instanceCursor.getString(colRrule);
                // An empty recurrence rule still yields an empty "R:;" field, while an empty
                // location or description is left out.
                if (t != null)
                    sbCal.append("R:").append(ByteUtils.toHexString(t.getBytes())).append(";");
                t = instanceCursor.getString(colEventLocation);
                if (t != null && t.length() > 0)
                    sbCal.append("L:").append(ByteUtils.toHexString(t.getBytes())).append(";");
                t = instanceCursor.getString(colDescription);
                if (t != null && t.length() > 0)
                    sbCal.append("M:").append(ByteUtils.toHexString(t.getBytes())).append(";");

                instanceCursor.getString(colEventTimezone);
                t = instanceCursor.getString(colHasAlarm);
                if (!t.equals("0")) {
                    Cursor remindersCursor = cr.query(AndroidTools.getCalendarUri("/reminders").buildUpon().build(),
                            new String[] { CalendarContract.Reminders.EVENT_ID, CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD },
                            CalendarContract.Reminders.EVENT_ID + "=" + _id, null, null);

                    if(remindersCursor!=null) {
                        String alrimList = null;
                        remindersCursor.moveToFirst();
                        while( !remindersCursor.isAfterLast() ) {
                            int alrimTime = remindersCursor.getInt(1);

                            if (alrimTime >= 0) {
                                String alrimStr = CalendarUtil.parseAlrimStrFromAlrimMinutes(alrimTime);
                                if (alrimStr != null) {
                                    if (alrimList != null)
                                        alrimList += ("," + alrimStr);
                                    else
                                        alrimList = alrimStr;
                                }
                            }
                            remindersCursor.moveToNext();
                        }

                        if (alrimList != null) {
                            sbCal.append("I:").append(alrimList).append(";");
                        }

                        remindersCursor.close();
                    }
                }

                // The lunar column is optional: getColumnIndex returns -1 when the provider lacks
                // it, and then IL is omitted.
                if (colLunar >= 0 && !instanceCursor.isNull(colLunar)) {
                    int lunar = instanceCursor.getInt(colLunar);
                    sbCal.append("IL:").append(lunar).append(";");
                }

                String ical = sbCal.toString();

                Intent calIntent = new Intent();
                calIntent.putExtra("iCalendar", ical);

                _edMemo.setMinHeight(60);

                addCalendar(calIntent, null);
            }
            if (instanceCursor != null)
                instanceCursor.close();
        }

    }

    public void addExtraEtc(Uri[] contentUri) {
        ArrayList<String> arrPath = new ArrayList<String>();

        for(int i = 0; i < contentUri.length; i++) {
            // An entry is null where no path could be resolved, and it is still passed on, so the
            // list length always equals the URI count.
            String ext_file = getRealPathFromURI(contentUri[i]);
            arrPath.add(ext_file);
        }

        if (arrPath.size() > 0) {
            _edMemo.setMinHeight(60);
            Intent _pickedData = (new Intent()).putExtra("ezgallery.return.paths", arrPath.toArray(new String[0]) );
            _pickedData.putExtra("updated", false);
            _pickedData.putStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet", arrPath);

            addSharedFiles(_pickedData, null);
        }
    }

    public void addExtraEtc(ArrayList<String> arrPath) {
        if (arrPath.size() > 0) {
            _edMemo.setMinHeight(60);
            Intent _pickedData = (new Intent()).putExtra("ezgallery.return.paths", arrPath.toArray(new String[0]) );
            _pickedData.putExtra("updated", false);
            _pickedData.putStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet", arrPath);

            addSharedFiles(_pickedData, null);
        }
    }

    public void addYoutubeLink(String title, String url) {
    }

    @Override
	protected void onResume() {
		super.onResume();

        // The memo field may still be null here, so focus is requested only once it exists.
        if (_edMemo != null)
		    _edMemo.requestFocus();
	}

	@Override
	protected void onDestroy() {
		// Clearing the static reference stops it from pointing at a destroyed activity.
		_instance = null;
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.boardwrite_imagelayout_menu, menu);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);

		switch (item.getItemId()) {
		case R.id.bwimgmenu_delall:
			_llAttachesImageLL.removeAllViews();
			findViewById(R.id.llAttachesImage).setVisibility(View.GONE);
			// drop the photo (1) and video (2) attachments
			for (int idx=_attachFiles.size() - 1; idx >= 0; idx--) {
				if (_attachFiles.get(idx).type == 1 || _attachFiles.get(idx).type == 2)
					_attachFiles.remove(idx);
			}
			break;
		}
		// The selection is always reported as handled, even for ids not in the switch.
		return true;
	}
	
	private void addCloudItem(Intent data) {
		
		// A missing action extra defaults to 22, which is not accepted, so such a result adds
		// nothing.
		int actionTo = data.getIntExtra("_cloudActionTo", 22);
		if ( actionTo != 21
				&& actionTo != 24
				&& actionTo != 23
				&& actionTo != 26 )
			return;

		ArrayList<FileItem> upfiles;
		upfiles = data.getParcelableArrayListExtra("_cloudFileItem");
		if (upfiles != null) {
			for (FileItem fitem : upfiles) {

                // At most 50 cloud files; the first item over the limit shows one message and the
                // rest of the list is dropped.
                if ( _cntAttachCloudFile < 50) {
                    addCloudItem(fitem, null);
                } else {
                    ShowMessage(getString(R.string.msg_error_board_maxattach, getString(R.string.lb_common_cloud), 50));
                    break;
                }
			}
		}
	}
}
