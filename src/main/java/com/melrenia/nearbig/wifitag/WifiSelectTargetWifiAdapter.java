/*
 * Renders Wi-Fi bookmark entries as a selectable list and records the picked entries in a map
 * keyed by BSSID. Each row gets a radio button or a checkbox, depending on the select type given
 * at construction. getView reads the map to set each row's checked state, so the map, not the
 * recycled widgets, holds the selection. onClick updates the map and calls notifyDataSetChanged to
 * redraw the rows. prevTargets, checkAll and clearChoices seed or reset the map from outside, and
 * getCheckedItem and getCheckedItemCount read it back.
 */
package com.melrenia.nearbig.wifitag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melrenia.app.CheckImageView;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.NetUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * <WIFI 목록 어댑터>
 */
public class WifiSelectTargetWifiAdapter extends ArrayAdapter<WifiTagBookmarkItem> implements View.OnClickListener {

    private Context mContext;
    private int mResource;
    private LayoutInflater mInflater;
    /**
     * Selected items keyed by BSSID, so two items sharing a BSSID count as one pick. The map is
     * public, so callers can also read or change it directly.
     */
    public HashMap<String, WifiTagBookmarkItem> hashDataInfos = new HashMap<String, WifiTagBookmarkItem>();
    /**
     * Last value given to checkAll(boolean). The no-argument checkAll inverts it, so repeated
     * calls alternate between selecting every row and clearing the selection.
     */
    private boolean _bCheckAll = false;

    /**
     * Host listener. Here it is only tested for its type, to choose which timestamp the sub-text
     * shows.
     */
    private View.OnClickListener _listener = null;

    /**
     * Compared with the two radio select types of WifiSelectTargetActivity. Any other value gives
     * checkbox rows.
     */
    private int _selectType = 0;

    public WifiSelectTargetWifiAdapter(Context context, int selectType, int resource, ArrayList<WifiTagBookmarkItem> objects, View.OnClickListener listener) {
        super(context, resource, objects);
        mContext = context;

        _selectType = selectType;
        mResource = resource;
        _listener = listener;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Radio button of the most recent pick, kept so that onClick can uncheck it when another row
     * is picked.
     */
    private RadioButton preRb = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses the recycled row view and inflates a new one only when none is given.
        if (view == null) {
            view = mInflater.inflate(mResource, null);
        }

        WifiTagBookmarkItem item = getItem(position);

        // The icon and the bookmark button are hidden in every row of this list.
        ImageView ivWifiIcon = (ImageView) view.findViewById(R.id.ivWifiIcon);
        ivWifiIcon.setVisibility(View.GONE);

        TextView mainText = (TextView) view.findViewById(R.id.mainText);
        TextView subText = (TextView) view.findViewById(R.id.subText);
        ImageButton btnBookmark = (ImageButton) view.findViewById(R.id.btnBookmark);
        btnBookmark.setVisibility(View.GONE);

        CheckBox cbSelect = (CheckBox) view.findViewById(R.id.cbSelect);
        RadioButton rbSelect = (RadioButton) view.findViewById(R.id.rbSelect);

        // select types 10 and 11 allow only a single choice
        if (_selectType == WifiSelectTargetActivity.SELECT_TYPE_HISTORY_BOOKMARK_RADIO || _selectType == WifiSelectTargetActivity.SELECT_TYPE_HISTORY_ONLY_RADIO) {
            rbSelect.setVisibility(View.VISIBLE);
            // The item is stored in the button's tag so onClick can tell which entry was tapped.
            // Checked state is set again from the map on every bind, because a recycled view may
            // still show an earlier row's state.
            rbSelect.setTag(item);

            if (hashDataInfos.containsKey(item.getWifiBSSID())) {
                rbSelect.setChecked(true);
            } else {
                rbSelect.setChecked(false);
            }
            rbSelect.setOnClickListener(this);
        } else {
            cbSelect.setVisibility(View.VISIBLE);
            cbSelect.setTag(item);

            if (hashDataInfos.containsKey(item.getWifiBSSID())) {
                cbSelect.setChecked(true);
            } else {
                cbSelect.setChecked(false);
            }
            cbSelect.setOnClickListener(this);
        }

        mainText.setText(NetUtils.clearDoubleQuotesSsid(item.getName()));

        // For the current network the text is the connecting label, plus " - " and the location
        // name when the GPS flag is 1 and the name is non-empty.
        if (item.isCurrentWifi()) {
            String strSubText = mContext.getString(R.string.lb_connecting);
            if (item.getHasGPS() == 1 && item.getLocName() != null && item.getLocName().length() > 0) {
                strSubText += (" - " + item.getLocName());
            }
            subText.setText(strSubText);
        } else {
            String strSubText = "";

            // With the bookmark fragment as listener and a positive bookmark time, the bookmark
            // time is shown. Otherwise the registration time is used, falling back to the bookmark
            // time, and the text stays empty if neither is positive. Times are in seconds and are
            // multiplied by 1000 for Date, e.g. 90 becomes 90000 ms.
            if (_listener instanceof WifiSelectTargetBookmarkFragment && item.getBookmarkTime() > 0) {
                Date dtAt = new Date(item.getBookmarkTime() * 1000);
                strSubText = DateTimeUtil.getFormatString("yyyy.MM.dd HH:mm", dtAt);
            } else {
                if (item.getRegTime() > 0) {
                    Date dtAt = new Date(item.getRegTime() * 1000);
                    strSubText = DateTimeUtil.getFormatString("yyyy.MM.dd HH:mm", dtAt);
                } else if (item.getBookmarkTime() > 0) {
                    Date dtAt = new Date(item.getBookmarkTime() * 1000);
                    strSubText = DateTimeUtil.getFormatString("yyyy.MM.dd HH:mm", dtAt);
                }
            }

            // The location name gets a " - " separator only when a time is already present, so a
            // row with no time shows the name alone.
            if (item.getHasGPS() == 1) {
                if (item.getHasGPS() == 1 && item.getLocName() != null && item.getLocName().length() > 0) {
                    if (strSubText.length() > 0) {
                        strSubText += (" - " + item.getLocName());
                    } else {
                        strSubText += item.getLocName();
                    }
                }
            }
            subText.setText(strSubText);
        }

        return view;
    }

    /**
     * Adds earlier targets to the selection so they appear checked. A null array counts as empty,
     * and a BSSID that is already present keeps its stored item.
     */
    public void prevTargets(WifiTagBookmarkItem[] prevTargets) {
        int iCount = prevTargets != null? prevTargets.length : 0;
        for (int i=0; i < iCount; i++) {
            if (!hashDataInfos.containsKey(prevTargets[i].getWifiBSSID())) {
                hashDataInfos.put(prevTargets[i].getWifiBSSID(), prevTargets[i]);
            }
        }
    }

    public int getCheckedItemCount() {
        return hashDataInfos==null? 0: hashDataInfos.size();
    }

    /**
     * Returns null, not an empty array, when nothing is selected. Element order follows the
     * HashMap, not the list.
     */
    public WifiTagBookmarkItem[] getCheckedItem() {
        return (hashDataInfos==null || hashDataInfos.size()==0)? null: hashDataInfos.values().toArray(new WifiTagBookmarkItem[hashDataInfos.size()]);
    }

    public void clearChoices() {
        hashDataInfos.clear();
    }

    public void checkAll() {
        checkAll(!_bCheckAll);
    }

    public void checkAll(boolean bCheck) {
        _bCheckAll = bCheck;

        if (!_bCheckAll) {
            hashDataInfos.clear();
        } else {
            // Adds every item currently in the adapter. BSSIDs that are already chosen keep the
            // item stored earlier.
            int iCount = getCount();
            for (int i=0; i < iCount; i++) {
                if (!hashDataInfos.containsKey(getItem(i).getWifiBSSID())) {
                    hashDataInfos.put(getItem(i).getWifiBSSID(), getItem(i));
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        WifiTagBookmarkItem item = (WifiTagBookmarkItem) v.getTag();

        if (v instanceof RadioButton) {
            // Single choice: the new pick replaces every earlier entry, so clicks leave at most
            // one entry.
            if (((RadioButton) v).isChecked()) {
                if (!hashDataInfos.containsKey(item.getWifiBSSID())) {
                    hashDataInfos.put(item.getWifiBSSID(), item);
                }

                // uncheck the previously selected radio button
                if (!v.equals(preRb) && preRb != null) {
                    WifiTagBookmarkItem preItem = (WifiTagBookmarkItem) preRb.getTag();
                    if (hashDataInfos.containsKey(preItem.getWifiBSSID())) {
                        hashDataInfos.remove(preItem.getWifiBSSID());
                    }
                    preRb.setChecked(false);
                }
                hashDataInfos.clear();
                hashDataInfos.put(item.getWifiBSSID(), item);
                preRb = (RadioButton) v;
                notifyDataSetChanged();
            } else {
                if (hashDataInfos.containsKey(item.getWifiBSSID())) {
                    hashDataInfos.remove(item.getWifiBSSID());
                }
                notifyDataSetChanged();
            }

            return;
        }

        // Any non-radio sender must be a CheckBox or a CheckImageView; another view type would
        // fail the cast.
        boolean isChecked = v instanceof CheckBox? ((CheckBox) v).isChecked(): ((CheckImageView) v).isChecked();

        if (isChecked) {
            // A redraw happens only when a new BSSID is added, while an uncheck always triggers a
            // redraw.
            if (!hashDataInfos.containsKey(item.getWifiBSSID())) {
                hashDataInfos.put(item.getWifiBSSID(), item);
                notifyDataSetChanged();
            }
        } else {
            if (hashDataInfos.containsKey(item.getWifiBSSID())) {
                hashDataInfos.remove(item.getWifiBSSID());
            }
            notifyDataSetChanged();
        }
    }

}
