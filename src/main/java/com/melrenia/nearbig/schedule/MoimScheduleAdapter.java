/*
 * Binds a list of ListDataObject rows to three row layouts (label, group schedule and anniversary
 * event), chosen by each row's itemType. It also keeps a set of selected schedules keyed by
 * schedule sequence number. getItemViewType and getViewTypeCount let the list recycle only views
 * of the same layout. Each bind first clears the row tag and sets it to the bound item only when
 * the row is valid. Selection changes come from checkAll and from onClick on check views whose tag
 * holds a MoimScheduleItem; both refresh the list so rows redraw.
 */
package com.melrenia.nearbig.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrenia.app.CheckImageView;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.LabelItem;
import com.melrenia.nearbig.data.ListDataObject;
import com.melrenia.nearbig.data.MoimScheduleDayItem;
import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MoimScheduleAdapter extends ArrayAdapter<ListDataObject> implements View.OnClickListener
{
    /**
     * Values of ListDataObject.itemType; getItemViewType maps them to the dense view types 0, 1
     * and 2 that the list framework requires.
     */
    public static final int LIST_ITEM_TYPE_LABEL = 0;

    public static final int LIST_ITEM_TYPE_MOIM_SCHEDULE = 1;

    public static final int LIST_ITEM_TYPE_EVENT = 51;   
    
    /**
     * Selected schedules keyed by getMsSeq, so selecting the same schedule twice keeps one entry.
     */
    public HashMap<Long, MoimScheduleItem> hashDataInfos = new HashMap<Long, MoimScheduleItem>(); // 선택된 item

    private LayoutInflater mInflater;
    private Context mContext;
    private int mResource;   
    
    /**
     * Last state set by checkAll, so the no-argument checkAll flips between select-all and clear.
     */
    private boolean _bCheckAll = false;
    private boolean _isViewMoimTitle = false;
    private View.OnClickListener _listener = null;
    
    /**
     * Read once in the constructor; used to show the user's own name without a database lookup.
     */
    private long _myUopk;
    private String _myName;
    
    
    public MoimScheduleAdapter(Context context, int layoutResource, ArrayList<ListDataObject> objects, View.OnClickListener listener)
    {
    	super(context, layoutResource, objects);
        mContext = context;
        mResource = layoutResource;
        _listener = listener;
        
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _myUopk = NMConfiguration.getInstance(context).getUOPK();
        _myName= NMConfiguration.getInstance(context).getUserName();
    }
    
    public void setIsViewMoimTitle(boolean isViewMoimTitle) {
    	_isViewMoimTitle = isViewMoimTitle;
    }
    
    @Override
    public int getViewTypeCount() {
        return 3; // Label, Schedule and Event        
    }
    
    @Override
    public int getItemViewType(int position)
    {
        // View types must lie in 0..getViewTypeCount()-1: schedule is 1, event is 2, and labels
        // and any other itemType fall to 0.
        return getItem(position).itemType == LIST_ITEM_TYPE_MOIM_SCHEDULE ? 1 : (getItem(position).itemType == LIST_ITEM_TYPE_EVENT ? 2 : 0);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	ListDataObject listDataObject = getItem(position);    	
    	if (listDataObject.itemType == LIST_ITEM_TYPE_LABEL) {
    		return getLabelView(position, convertView, parent);
    	} else if (listDataObject.itemType == LIST_ITEM_TYPE_MOIM_SCHEDULE) {
    		return getMoimScheduleView(position, convertView, parent);    		
    	} else if (listDataObject.itemType == LIST_ITEM_TYPE_EVENT) {
    		return getMoimEventView(position, convertView, parent); 
    	}
    	return null;
    }
    
    private View getLabelView(int position, View convertView, ViewGroup parent)
    {    	
    	View v = convertView;
    	if (v == null) {
		    v = mInflater.inflate(R.layout.item_row_label, null);
		}
    	// Clears the tag of a recycled view so it never carries a previous row's item when this
    	// row is not bound.
    	v.setTag(null);
    	ListDataObject tempItem = getItem(position);
    	if(tempItem!=null && tempItem.itemType == LIST_ITEM_TYPE_LABEL && tempItem.itemObj != null) {    		

	        LabelItem item = (LabelItem)tempItem.itemObj;
	        TextView tvLabelTitle = (TextView)v.findViewById(R.id.tvLabelTitle);
	        TextView tvLabelFunc  = (TextView)v.findViewById(R.id.tvLabelFunc);
	        
	        tvLabelFunc.setVisibility(View.GONE);
	        tvLabelTitle.setText(item.title);
	        
	        v.setTag(tempItem);
	    }
    	return v;
    }
    
    private View getMoimScheduleView(int position, View convertView, ViewGroup parent)
    {    	    		    
    	View v = convertView;
    	if (v == null) {
		    v = mInflater.inflate(mResource, null);
		}
    	
    	v.setTag(null);
    
    	ListDataObject tempItem = getItem(position);
    	if(tempItem!=null && tempItem.itemType == LIST_ITEM_TYPE_MOIM_SCHEDULE && tempItem.itemObj != null)
	    {
    		TextView tvStTime = (TextView)v.findViewById(R.id.tvStTime);
    		TextView tvEndTime = (TextView)v.findViewById(R.id.tvEndTime);
    		TextView tvTitle = (TextView)v.findViewById(R.id.tvTitle);
    		TextView tvAttendInfo = (TextView)v.findViewById(R.id.tvAttendInfo);
    		ImageView ivLocation = (ImageView)v.findViewById(R.id.ivLocation);
    		TextView tvOwner = (TextView)v.findViewById(R.id.tvOwner);
    		TextView tvMoimTitle = (TextView)v.findViewById(R.id.tvMoimTitle);
    		
            MoimScheduleItem item = (MoimScheduleItem)tempItem.itemObj;
            
            /* 시간 표시용 */
            MoimScheduleDayItem dayItem = item.getMoimScheduleDayItemList()[0];
            
            // The calendar string yields key J for all-day ("1" means all day), T for the title
            // and L for the location.
            Map<String, String> params = ProtocolTools.parseCalendar(item.getStrCal());
            String allDay = params.get("J");
            boolean isAllDay = "1".equals(allDay);
            Calendar calSt = Calendar.getInstance();
            // Stored times are in seconds, so they are scaled to milliseconds.
            calSt.setTimeInMillis(dayItem.getStTime()*1000L);
            Calendar calEnd = Calendar.getInstance();
            calEnd.setTimeInMillis(dayItem.getEndTime()*1000L);
            if(isAllDay) {
            	//종일
            	tvStTime.setText(R.string.lb_common_day_all);
            	tvEndTime.setVisibility(View.GONE);
            } else {
            	// On the selected day, a schedule that starts that day shows its start time, one
            	// that ends that day shows the end label and end time, and a day in between shows
            	// the all-day label. For example, 22:00 one day to 02:00 the next, viewed on the
            	// second day, shows the end label and a "AM 2:00"-style time.
            	Calendar searchCal = DateTimeUtil.toCalendar(dayItem.getSearchDay(), "yyyyMMdd"); //검색일, 즉 선택되어 있는 날짜를 가져온다.
            	// When start and end fall on the same day, this branch wins and only the start
            	// time shows.
            	if(searchCal.get(Calendar.DAY_OF_YEAR) == calSt.get(Calendar.DAY_OF_YEAR)) {
            		tvStTime.setText(DateTimeUtil.getFormatString("a h:mm", calSt.getTime()));
            		tvEndTime.setVisibility(View.GONE);
            	}
            	else if(searchCal.get(Calendar.DAY_OF_YEAR) == calEnd.get(Calendar.DAY_OF_YEAR)) {
            		tvStTime.setText(R.string.lb_schedule_end);
            		tvEndTime.setText(DateTimeUtil.getFormatString("a h:mm", calEnd.getTime()));
            		tvEndTime.setVisibility(View.VISIBLE);
            	} else {
            		tvStTime.setText(R.string.lb_common_day_all);
            		tvEndTime.setVisibility(View.GONE);
            	}
            }
            
            String title = params.get("T");
            tvTitle.setText(title);
            
            /* 참석 정보 */
            if("Y".equals(item.getAttendYn())) {
            	// Shown only when attendance is on ("Y"), with the yes and no counts of the first
            	// day.
            	tvAttendInfo.setText(mContext.getString(R.string.lb_schedule_attend_yes) + ":" + dayItem.getCntAttendY()+ 
            			" " + mContext.getString(R.string.lb_schedule_attend_no) + ":" +  dayItem.getCntAttendN());
            	tvAttendInfo.setVisibility(View.VISIBLE);
            } else {
            	tvAttendInfo.setVisibility(View.GONE);
            }
            
            /* 위치 정보가 있다면 아이콘만 표시되면 된다. */
            String location = params.get("L");
            // A location of one character or less counts as none and hides the icon.
            if(location != null && location.length() > 1) {
            	ivLocation.setVisibility(View.VISIBLE);
            } else {
            	ivLocation.setVisibility(View.GONE);
            }
            
            // Shown only when enabled by setIsViewMoimTitle and the schedule has a group title.
            if(_isViewMoimTitle && item.getMoimTitle() != null) { //모임이름 처리
            	tvMoimTitle.setVisibility(View.VISIBLE);
            	tvMoimTitle.setText(mContext.getString(R.string.lb_common_group)+":"+item.getMoimTitle());
            } else {
            	tvMoimTitle.setVisibility(View.GONE);
            }
            // The current user's own schedules use the cached name; other owners are looked up in
            // the local database, with the owner key as a string.
            if(item.getOwnerUopk() == _myUopk) {
            	 tvOwner.setText(_myName);
            } else {
            	tvOwner.setText(MoimDBAdapter.getInstance(mContext).getMemberName(String.valueOf(item.getOwnerUopk())));
            }
            
            // The tag lets later code get the bound schedule back from the row.
            v.setTag(item);
	    }

        return v;
    }
    
    private View getMoimEventView(int position, View convertView, ViewGroup parent)
    {
    	View v = convertView;
    	if (v == null) {
		    v = mInflater.inflate(R.layout.item_row_moim_schedule_event, null);
		}
    	v.setTag(null);
    	 
    	ListDataObject tempItem = getItem(position);
    	if(tempItem != null && tempItem.itemType == LIST_ITEM_TYPE_EVENT && tempItem.itemObj != null) {
    		ImageView ivEventIcon = (ImageView)v.findViewById(R.id.ivEventIcon);
    		TextView tvTitle = (TextView)v.findViewById(R.id.tvTitle);
    		MoimScheduleItem item = (MoimScheduleItem)tempItem.itemObj;
    		
    		// Only type 52 rows are shown, with a cake icon; any other type hides the whole row
    		// but keeps it in the list, with a null tag.
    		if(item.getMsType() == 52) {
                Map<String, String> params = ProtocolTools.parseCalendar(item.getStrCal());
                String title = params.get("T");
                tvTitle.setText(title);
                
            	ivEventIcon.setImageResource(R.drawable.cake_circle_512);
            	
            	// Needed because a recycled view may have been hidden by an earlier non-52 row.
            	v.setVisibility(View.VISIBLE);
            	v.setTag(item);
    		} else { //기념일만 보여준다.
    			v.setVisibility(View.GONE);
    		}
    	}    	
    	return v;
    }
    
    public int getCheckedItemCount()
    {
        return hashDataInfos == null ? 0 : hashDataInfos.size();
    }

    public MoimScheduleItem[] getCheckedItem()
    {
        // Returns null, not an empty array, when nothing is selected, so callers must check for
        // null.
        return hashDataInfos == null || hashDataInfos.size() == 0 ? null : hashDataInfos.values().toArray(
                new MoimScheduleItem[hashDataInfos.size()]);
    }

    public void clearChoices()
    {
        hashDataInfos.clear();
    }
    
    public void checkAll()
    {
        checkAll(!_bCheckAll);
    }
    public void checkAll(boolean bCheck)
    {
        _bCheckAll = bCheck;
        // Clearing removes every selection, including ones made by single clicks.
        if (!_bCheckAll) {
            hashDataInfos.clear();
        }
        else {
            final int count = getCount();
            for (int i = 0; i < count; i++) {
                // 중복 금지
                if (getItem(i).itemObj instanceof MoimScheduleItem && hashDataInfos.containsKey(i) == false) {
                    // Only rows holding a MoimScheduleItem are added, so labels are skipped;
                    // putting an already selected schedule replaces it under the same key.
                    hashDataInfos.put(((MoimScheduleItem)getItem(i).itemObj).getMsSeq(), (MoimScheduleItem)getItem(i).itemObj);
                }
            }
        }

        // Redraws rows so their check states reflect the new selection.
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v)
    {
        // The clicked view must be a CheckBox or CheckImageView whose tag is a MoimScheduleItem;
        // anything else fails the casts.
        MoimScheduleItem item = (MoimScheduleItem)v.getTag();
        boolean isChecked = v instanceof CheckBox ? ((CheckBox)v).isChecked() : ((CheckImageView)v).isChecked();
        if (isChecked) {
            if (hashDataInfos.containsKey(item.getMsSeq()) == false) {
                hashDataInfos.put(item.getMsSeq(), item);
                notifyDataSetChanged();
            }
        }
        else {
            if (hashDataInfos.containsKey(item.getMsSeq())) {
                hashDataInfos.remove(item.getMsSeq());
            }
            // Unchecking always refreshes, even if the item was not selected, while checking
            // refreshes only on a new selection.
            notifyDataSetChanged();
        }
    }
}
