package com.melrenia.nearbig.wifitag;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.ShareWifiRepItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Reply rows of a shared Wi-Fi: writer, time and text. The writer's name carries the reply as its
 * tag, so the listener can open the writer's profile.
 */
public class ShareWifiRepListAdapter extends ArrayAdapter<ShareWifiRepItem> {
	private int mResource;
	private View.OnClickListener _listener;

	public ShareWifiRepListAdapter(Context context, int resource, View.OnClickListener listener, ArrayList<ShareWifiRepItem> objects) {
		super(context, resource, objects);
		mResource = resource;
		_listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(mResource, null);
		}
		ShareWifiRepItem item = getItem(position);

		// A locally known writer shows under the stored name, anyone else under the name sent.
		SpannableString owner = new SpannableString(MoimDBAdapter.getInstance(getContext())
				.getMemberName(item.getWriterUopk(), item.getWriterPhone(), item.getWriterName()));
		owner.setSpan(new UnderlineSpan(), 0, owner.length(), 0);
		TextView tvReplyOwner = (TextView) view.findViewById(R.id.tvReplyOwner);
		tvReplyOwner.setText(owner);
		tvReplyOwner.setTag(item);
		tvReplyOwner.setOnClickListener(_listener);

		// writeTime is in seconds
		((TextView) view.findViewById(R.id.tvReplyTime)).setText(item.getWriteTime() > 0
				? DateTimeUtil.getFormatString("yyyy.MM.dd HH:mm", new Date(item.getWriteTime() * 1000)) : "");
		((TextView) view.findViewById(R.id.tvReplyContents)).setText(item.getContents());
		return view;
	}
}
