/*
 * Draws Wi-Fi tag entries for one of three view modes (share, history, bookmark), chosen at
 * construction. In every mode it sets the name, and each mode fills the sub-text in its own way.
 * Each mode also hands the row's bookmark button to the host listener, with the item as the
 * button's tag. Selected items are kept in a map keyed by item id, through count, get, clear and
 * checkAll helpers, and onClick updates that map from a CheckBox or CheckImageView. The user's own
 * id is read once from configuration, and in bookmark mode it decides which rows belong to that
 * user.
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
import android.widget.TextView;

import com.melrenia.app.CheckImageView;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.NetUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * <WIFI 목록 어댑터>
 */
public class WifiTagAdapter extends ArrayAdapter<WifiTagBookmarkItem> implements View.OnClickListener {

    /**
     * Values for view_mode. With any other value, only the name is set, and the sub-text and
     * button keep whatever the recycled view held.
     */
    public static final int VIEW_MODE_SHARE = 0;
    public static final int VIEW_MODE_HISTORY = 1;
    public static final int VIEW_MODE_BOOKMARK = 2;

    /**
     * Current user's id, read at construction and compared with each item's owner in bookmark
     * mode.
     */
    private long _myUopk;
    private Context mContext;
    private int mResource;
    private LayoutInflater mInflater;
    /**
     * Selected items keyed by item id, so a repeated id counts once.
     */
    public HashMap<Long, WifiTagBookmarkItem> hashDataInfos = new HashMap<Long, WifiTagBookmarkItem>();
    private boolean _bCheckAll = false;
    private int _view_mode = 0;

    private View.OnClickListener _listener = null;

    public WifiTagAdapter(Context context, int resource, int view_mode, ArrayList<WifiTagBookmarkItem> objects, View.OnClickListener listener) {
        super(context, resource, objects);
        mContext = context;
        mResource = resource;
        _view_mode = view_mode;
        _listener = listener;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _myUopk = NMConfiguration.getInstance(context).getUOPK();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(mResource, null);
        }

        WifiTagBookmarkItem item = getItem(position);

        ImageView ivWifiIcon = (ImageView) view.findViewById(R.id.ivWifiIcon);

        TextView mainText = (TextView) view.findViewById(R.id.mainText);
        TextView subText = (TextView) view.findViewById(R.id.subText);
        ImageButton btnBookmark = (ImageButton) view.findViewById(R.id.btnBookmark);
        // Keeps the button from taking focus, so taps on the row can still reach the list while
        // the button handles its own clicks.
        btnBookmark.setFocusable(false);

        mainText.setText(NetUtils.clearDoubleQuotesSsid(item.getName()));

        if (_view_mode == VIEW_MODE_SHARE) {
            // The icon drawable is found by name, "wi_" followed by the icon type, e.g. type 3
            // looks up "wi_3". getIdentifier returns 0 when no drawable has that name.
            ivWifiIcon.setImageResource(mContext.getResources().getIdentifier("wi_" + item.getIconType(), "drawable", mContext.getPackageName()));
            ivWifiIcon.setVisibility(View.VISIBLE);

            if (item.isCurrentWifi()) {
                String strSubText = mContext.getString(R.string.lb_connecting);
                // A GPS flag of 1 appends " - " and the location name after the connecting label.
                if (item.getHasGPS() == 1) {
                    strSubText += (" - " + item.getLocName());
                }
                subText.setText(strSubText);
            } else {
                if (item.getHasGPS() == 1) {
                    subText.setText(item.getLocName());
                } else {
                    subText.setText("");
                }
            }

            btnBookmark.setImageResource(R.drawable.setting_s);
            btnBookmark.setOnClickListener(_listener);
            btnBookmark.setTag(item);
        } else if (_view_mode == VIEW_MODE_HISTORY) {
            // Shows the connecting label for the current network and otherwise the registration
            // time. The time is in seconds and is multiplied by 1000 for Date. A location is then
            // appended when the GPS flag is 1.
            String strSubText;
            if (item.isCurrentWifi()) {
                strSubText = mContext.getString(R.string.lb_connecting);
            } else {
                Date dtAt = new Date(item.getRegTime() * 1000);
                strSubText = DateTimeUtil.getFormatString("yyyy.MM.dd HH:mm", dtAt);
            }
            if (item.getHasGPS() == 1) {
                strSubText += (" - " + item.getLocName());
            }

            subText.setText(strSubText);

            btnBookmark.setImageResource(R.drawable.setting_s);
            btnBookmark.setOnClickListener(_listener);
            btnBookmark.setTag(item);
        } else if (_view_mode == VIEW_MODE_BOOKMARK) {
            // own bookmarks get the settings button, others the bookmark toggle
            if (_myUopk == item.getOwnerUopk()) {
                btnBookmark.setImageResource(R.drawable.setting_s);
                btnBookmark.setOnClickListener(_listener);
                btnBookmark.setTag(item);
            } else {
                btnBookmark.setImageResource(R.drawable.btn_bookmark_selector);
                // Set to selected so that the selector drawable shows its selected state.
                btnBookmark.setSelected(true);
                btnBookmark.setOnClickListener(_listener);
                btnBookmark.setTag(item);
            }

            if (item.isCurrentWifi()) {
                String strSubText = mContext.getString(R.string.lb_connecting);
                if (item.getHasGPS() == 1) {
                    strSubText += (" - " + item.getLocName());
                }
                subText.setText(strSubText);

            } else {
                if (item.getHasGPS() == 1) {
                    subText.setText(item.getLocName());
                } else {
                    subText.setText("");
                }
            }
        }

        return view;
    }

    public int getCheckedItemCount() {
        return hashDataInfos==null? 0: hashDataInfos.size();
    }

    public WifiTagBookmarkItem[] getCheckedItem() {
        return (hashDataInfos==null || hashDataInfos.size()==0)? null: hashDataInfos.values().toArray(new WifiTagBookmarkItem[hashDataInfos.size()]);
    }

    public void clearChoices() {
        hashDataInfos.clear();
    }

    /**
     * Flips the stored flag, so calls alternate between selecting every item and clearing the
     * selection.
     */
    public void checkAll() {
        checkAll(!_bCheckAll);
    }

    /**
     * When true, every item in the adapter is stored under its id. When false, the map is emptied.
     * Either way the list is redrawn.
     */
    public void checkAll(boolean bCheck) {
        _bCheckAll = bCheck;

        if (!_bCheckAll) {
            hashDataInfos.clear();
        } else {
            int iCount = getCount();
            for (int i=0; i < iCount; i++) {
                if (!hashDataInfos.containsKey(i)) {
                    hashDataInfos.put(getItem(i).getId(), getItem(i));
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        WifiTagBookmarkItem item = (WifiTagBookmarkItem) v.getTag();

        // The tagged sender must be a CheckBox or a CheckImageView; another view type would fail
        // the cast.
        boolean isChecked = v instanceof CheckBox? ((CheckBox) v).isChecked(): ((CheckImageView) v).isChecked();

        if (isChecked) {
            // A redraw happens only when a new id is added, while an uncheck always triggers a
            // redraw.
            if (!hashDataInfos.containsKey(item.getId())) {
                hashDataInfos.put(item.getId(), item);
                notifyDataSetChanged();
            }
        } else {
            if (hashDataInfos.containsKey(item.getId())) {
                hashDataInfos.remove(item.getId());
            }
            notifyDataSetChanged();
        }
    }

}
