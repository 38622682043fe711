package com.melrenia.nearbig.chat;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrenia.app.CheckImageView;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.ChatMessage;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.ImageUtils;

import java.util.Date;

/**
 * Row binding reads columns through indexes cached here from the first cursor. A cursor swapped in
 * later with changeCursor is read with these same indexes, so it must have the same columns.
 */
public class ChatRoomDBAdapter extends CursorAdapter {
	private int mResource;
	@SuppressWarnings("unused")
	private int iIDCol, iNameCol, iCreateAtCol, iUnreadMsg, iPhotoId,
			iRoomType, iRoomNotiset, iIsSecure;
	/**
	 * Creates the adapter for the chat room rows.
	 * 
	 * @param context
	 *            The context where the ListView associated with this
	 *            adapter is running
	 * @param layoutResource
	 *            The layout inflated for each row.
	 * @param cursor
	 *            The cursor from which to get the data.
	 */
	public ChatRoomDBAdapter(final Context context,
			final int layoutResource, final Cursor cursor) {
		super(context, cursor);
		mResource = layoutResource;
		// getColumnIndex gives -1 for a missing column, and that -1 is used as it stands in
		// bindView.
		iIDCol = cursor.getColumnIndex("_id");
		iNameCol = cursor.getColumnIndex("title");
		iCreateAtCol = cursor.getColumnIndex("createTime");
		iUnreadMsg = cursor.getColumnIndex("unreadCnt");
		iPhotoId = cursor.getColumnIndex("photoID");
		iRoomType = cursor.getColumnIndex("roomType");
		iRoomNotiset = cursor.getColumnIndex("notiset");
		iIsSecure = cursor.getColumnIndex("isSecure");
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		LinearLayout llSecure = (LinearLayout) convertView.findViewById(R.id.ll_secure);
		CheckImageView ivThumbnail = (CheckImageView) convertView
				.findViewById(R.id.list_view_row_profile_thumbnail);
		TextView tvScreenName = (TextView) convertView
				.findViewById(R.id.cr_listview_row_roomname);
		TextView tvCreatedAt = (TextView) convertView
				.findViewById(R.id.cr_listview_row_createat);
		TextView tvNewMsg = (TextView) convertView.findViewById(R.id.msgInfo);
		TextView tvLastMsg = (TextView) convertView
				.findViewById(R.id.cr_listview_row_lastmsg);
		ImageView ivAlrimset = (ImageView) convertView
				.findViewById(R.id.ivAlrimset);

		String roomType = cursor.getString(iRoomType);
		long roomId = cursor.getLong(iIDCol);
		int isSecure = cursor.getInt(iIsSecure);
		
		if (isSecure == 1) {
			llSecure.setVisibility(View.VISIBLE);
		} else {
			llSecure.setVisibility(View.GONE);
		}

		// A null photoID builds a thumbnail from the room info. A stored id of 0 or less leaves
		// blob null, so the row falls through to the default drawables.
		byte[] blob = null;
		if (!cursor.isNull(iPhotoId)) {
			long photoId = cursor.getLong(iPhotoId);
			if (photoId > 0) {
				blob = MoimDBAdapter.getInstance(context).getPhoto(photoId,
						roomType);
			}
		} else {
			blob = ChatTools.makeChatRoomThumb(context, ChatDataManager
					.getInstance(context).getRoomInfo(roomId, true));
		}

		if (blob != null) {
			Bitmap image = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
			ivThumbnail.setImageBitmap(image);
		} else {
			// Only roomType "0" gets chatone. Any other value, including null, gets chatmulti.
			if (roomType != null && roomType.equals("0")) {
				ivThumbnail.setImageResource(R.drawable.chatone);
			} else {
				ivThumbnail.setImageResource(R.drawable.chatmulti);
			}
		}
		ivThumbnail.setSelectable(false);

		tvScreenName.setText(cursor.getString(iNameCol));

		// Times from today show as "a h:mm" (marker, hour, minutes). Older ones show as
		// "yy.MM.dd", e.g. 24.03.05.
		long at = cursor.getLong(iCreateAtCol);
		Date dtAt = new Date(at);
		if (DateTimeUtil.isInToday(dtAt)) {
			tvCreatedAt.setText(DateTimeUtil.getFormatString("a h:mm", dtAt));
		} else {
			tvCreatedAt.setText(DateTimeUtil.getFormatString("yy.MM.dd", dtAt));
		}
		int un = cursor.getInt(iUnreadMsg);
		if (un > 0) {
			tvNewMsg.setVisibility(View.VISIBLE);
			tvNewMsg.setText(Integer.toString(un));
		} else {
			tvNewMsg.setVisibility(View.GONE);
		}

		ChatMessage cmsg = ChatDataManager.getInstance(context)
				.getLastMessage(roomId, false, true);
		if (cmsg != null) {
			tvLastMsg.setText(ChatTools.makeSummaryText(context, cmsg));
			tvLastMsg.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the text's space, so rows without a last message keep the same
			// height.
			tvLastMsg.setVisibility(View.INVISIBLE);
		}
		// Alarm setting indicator
		int noti = cursor.getInt(iRoomNotiset);
		// notiset 0 shows the alarm indicator. Any other value hides it but keeps its space.
		if (noti == 0)
			ivAlrimset.setVisibility(View.VISIBLE);
		else
			ivAlrimset.setVisibility(View.INVISIBLE);

		// The fragment's item click listener reads this Long tag to open the room.
		convertView.setTag(Long.valueOf(roomId));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View convertView = inflater.inflate(mResource, parent, false);
		// CursorAdapter.getView also calls bindView after newView, so a freshly inflated row is
		// bound twice.
		bindView(convertView, context, cursor);
		return convertView;
	}

	@Override
	protected void onContentChanged() {
		System.out.println("############################# changed");
	}
}
