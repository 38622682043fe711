/*
 * Adapts two parallel string lists into dialog menu rows, each showing the item text at a position
 * beside a drawable looked up by the icon name at that same position. getView inflates the given
 * row layout only when no recycled view is offered, and keeps the row's image and text views in a
 * holder stored as the view's tag.
 */
package com.melrenia.nearbig.board;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrenia.nearbig.R;
import com.syravio.androidfilebrowser.FileBrowserActivity;

import java.util.List;

public class AlertDlgMenuAdapter extends ArrayAdapter<String> {
	private final String TAG = "AlertDlgMenuAdapter";

    private Context mContext;
    private List<String> mMenuList;
    private List<String> mIcons;
    private final int resId;
    
    public AlertDlgMenuAdapter(Context context, int textViewResourceId, List<String> items, List<String> iconList) { 
        super(context, textViewResourceId, items);
        mContext = context;
        mMenuList = items;
        resId = textViewResourceId;
        mIcons = iconList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        FileBrowserActivity.ITViewHolder holder;

        // Only a freshly inflated row needs its child views found; a recycled row already carries
        // its holder in the tag.
        if(row == null) {
            LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		row = inflator.inflate(resId, null);
    		holder = new FileBrowserActivity.ITViewHolder();

    		holder.ivPhoto = (ImageView)row.findViewById(R.id.iv_image);
    		holder.tvItem = (TextView)row.findViewById(R.id.tv_item);
    		row.setTag(holder);
        }
        else {
        	holder = (FileBrowserActivity.ITViewHolder) row.getTag();
        }
        
        String menuText = mMenuList.get(position);
        // A null entry skips all updates, so a recycled row keeps showing whatever it last held.
        if(menuText != null) {
        	// The icon name is resolved at run time against this app's drawable resources, so
        	// mIcons needs an entry at every position the menu list has.
        	int drawableId = mContext.getResources().getIdentifier(mIcons.get(position), "drawable", mContext.getApplicationContext().getPackageName());
        	holder.ivPhoto.setImageResource(drawableId);
        	holder.ivPhoto.setVisibility(View.VISIBLE);
        	holder.tvItem.setText(menuText);
        }        
        return row;
    }
}
