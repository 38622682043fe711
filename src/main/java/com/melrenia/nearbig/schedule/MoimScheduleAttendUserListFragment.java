/*
 * Shows, inside a popup activity, the members whose attendance answer for one schedule day matches
 * the requested view type. onCreateView reads the moim, the schedule and the view type from the
 * host activity's intent and binds the list view. onActivityCreated then sets up the title bar,
 * attaches an adapter over itemList and calls initData. initData refills itemList from a joined
 * database query, puts the current user first when their own answer matches, and tells the adapter
 * to redraw. The remaining listener callbacks are empty.
 */
package com.melrenia.nearbig.schedule;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimScheduleDayItem;
import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Map;

public class MoimScheduleAttendUserListFragment extends EzFragment implements
		AsyncTaskerUIListener, AdapterView.OnItemClickListener, View.OnClickListener {
	private MoimScheduleAttendUserListAdapter mAdapter = null;
	private PullToRefreshListView mListview;
	private Cursor mDBCursor = null;

	private Activity activityPopup_ = null;

	private MoimInfo _moimInfo;
	private MoimScheduleItem _moimScheduleItem;
	private MoimScheduleDayItem _msDayItem;
	private int _viewType = 0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.activityPopup_ = getActivity();
		Intent intentThis = this.activityPopup_.getIntent();

		this._viewType = intentThis.getIntExtra("_viewType", 0);
		this._moimScheduleItem = intentThis.getParcelableExtra("_moimScheduleItem");
		this._moimInfo = intentThis.getParcelableExtra("_moimInfo");
		// Only the first day item of the schedule is used, so the schedule must carry at least one
		// day item; an empty array throws here.
		_msDayItem = _moimScheduleItem.getMoimScheduleDayItemList()[0];

		View view = inflater.inflate(R.layout.listview_simple, container, false);
		mListview = (PullToRefreshListView) view.findViewById(R.id.mylist);
		mListview.setClickable(true);
		mListview.setOnItemClickListener(this);

		return view;
	}

	/**
	 * Runs after onCreateView, which must already have set activityPopup_ and mListview.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Window window = activityPopup_.getWindow();
		Button btnLeft = (Button) window.findViewById(R.id.ctbar_btnleft);
		btnLeft.setVisibility(View.VISIBLE);
		// The left title-bar button closes the popup with RESULT_CANCELED, the same way
		// onBackPressed does.
		btnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activityPopup_.setResult(Activity.RESULT_CANCELED);
                activityPopup_.finish();
            }
        });
		Button btnRight = (Button) window.findViewById(R.id.ctbar_btnright);
		btnRight.setVisibility(View.GONE);
		// A zero-line TextView is added as a selectable footer, with footer dividers turned on
		// below the last row.
		TextView labelAndroidFooter = new TextView(this.activityPopup_);
		labelAndroidFooter.setLines(0);
		mListview.getRefreshableView().addFooterView(labelAndroidFooter, null, true);
		mListview.getRefreshableView().setFooterDividersEnabled(true);

		// itemList and mAdapter must exist before initData runs, because initData clears and fills
		// this list and then notifies this adapter.
		itemList = new ArrayList<BaseMember>();
		mAdapter = new MoimScheduleAttendUserListAdapter(activityPopup_,
				R.layout.item_row_member, this, itemList);
		mListview.setAdapter(mAdapter);

		initData();
	}

	/**
	 * Row taps reach this listener, which onCreateView registers, but nothing happens.
	 */
	@Override
	public void onItemClick(AdapterView<?> parentview, View childview, int position,
			long id) {
	}


	@Override
	public void onClick(View v) {
	}

	/*
	 * 화면 리스트에 보여지는 데이터.
	 */
	ArrayList<BaseMember> itemList;
	/**
	 * Rebuilds itemList in place. The adapter holds this same list object, so the list is cleared
	 * rather than replaced.
	 */
	public void initData() {
		NMConfiguration conf = NMConfiguration.getInstance(activityPopup_);
		itemList.clear();

		StringBuilder sbQuery = new StringBuilder();
		// Joins Members to MoimMembers and MoimScheduleAttend for this moim. It keeps members with
		// a positive uopk, member status 1 and moim-member status 1 or 2, whose attendance row
		// matches the day's msSeq and _id. The answer matched is 'N' for VIEW_TYPE_ATTEND_N and
		// 'Y' for any other view type. Values are appended into the text rather than bound, so
		// queryAnyTable gets an empty argument array.
		sbQuery.append(" SELECT m.").append("_id").append(", m.").append("name").append(", m.").append("photoID").append(", m.").append("phone").append(", m.").append("uopk").append(", m.").append("status").append(", m.").append("fstatus").append(", m.").append("recordID").append(", m.").append("recordPID").append(",abs( m.").append("status").append("-1) astatus, m.").append("nameset").append(" FROM ").append("Members").append(" m ").append(", ").append("MoimMembers").append(" mm ").append(", ").append("MoimScheduleAttend").append(" msa ").append(" WHERE  mm.").append("moimID").append("=").append(_moimInfo.getId()).append(" AND m.").append("_id").append("=mm.").append("memberID").append(" AND m.").append("uopk").append(">0 ").append(" AND m.").append("status").append("=").append(1).append(" AND mm.").append("status").append(" in (").append(1).append(",").append(2).append(") ").append(" AND m.").append("uopk").append("=msa.").append("uopk").append(" AND msa.").append("msSeq").append("=").append(_msDayItem.getMsSeq()).append(" AND msa.").append("msdSeq").append("=").append(_msDayItem.get_id()).append(" AND msa.").append("attendYn").append("= ").append("'").append(_viewType == MoimScheduleAttendUserListActivity.VIEW_TYPE_ATTEND_N ? "N" : "Y").append("' ");

		/** 내 참석여부 표시 */
		String attendMy = MoimScheduleUtil.getAttendYn4Uopk(activityPopup_, _moimScheduleItem.getMsSeq(), _msDayItem.get_id(), NMConfiguration.getInstance(activityPopup_).getUOPK());
		// The current user is added first, with id -1 and status 1, built from the configuration
		// rather than the database. This happens only when the view type is exactly ATTEND_N or
		// ATTEND_Y and the user's own answer matches it; for example, view ATTEND_Y with answer
		// "N" adds nothing here.
		if( _viewType == MoimScheduleAttendUserListActivity.VIEW_TYPE_ATTEND_N && "N".equals(attendMy) ) {
			BaseMember me = new BaseMember(-1L, conf.getPhoneNum(), conf.getUserName(), conf.getSmallTalk(), conf.getUOPK(), 1, conf.getProfilePhoto());
			itemList.add(me);
		} else if( _viewType == MoimScheduleAttendUserListActivity.VIEW_TYPE_ATTEND_Y && "Y".equals(attendMy) ) {
			BaseMember me = new BaseMember(-1L, conf.getPhoneNum(), conf.getUserName(), conf.getSmallTalk(), conf.getUOPK(), 1, conf.getProfilePhoto());
			itemList.add(me);
		}

		mDBCursor = MoimDBAdapter.getInstance(activityPopup_).queryAnyTable(sbQuery.toString(), new String[]{});
		if (mDBCursor != null) // Cursor is returned.
		{
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
			// runs and the list holds at most the self entry.
			mDBCursor.moveToFirst();
			while (!mDBCursor.isAfterLast()) {
				BaseMember bm = new BaseMember("","");
				// Indexes follow the SELECT order: 1 name, 2 photoID, 3 phone, 4 uopk, 5 status, 6
				// fstatus, 7 recordID, 8 recordPID. A NULL photoID becomes -1.
				bm.setName(mDBCursor.getString(1));
				bm.setPhotoid(mDBCursor.isNull(2) ? -1 : mDBCursor.getLong(2));
				bm.setPhoneNum(mDBCursor.getString(3));
				bm.setUOPK(mDBCursor.getLong(4));
				bm.setStatus(mDBCursor.getInt(5));
				bm.setFrndStatus(mDBCursor.getInt(6));
				bm.setOemRawID(mDBCursor.getLong(7));
				bm.setOemPhoneID(mDBCursor.getLong(8));

				// nameset is looked up by its column name rather than by position.
				bm.nameset = mDBCursor.getInt(mDBCursor.getColumnIndex("nameset"));

				// A row is skipped when itemList.contains, which uses BaseMember.equals, finds an
				// existing entry; that entry may be the self entry.
				if( !itemList.contains(bm) ) {
					itemList.add(bm);
				}

				mDBCursor.moveToNext();
			}

			mDBCursor.close();
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The AsyncTaskerUIListener callbacks do nothing here, and the three boolean ones return
	 * false.
	 */
	@Override
	public void preExecute(int cmdType, String... strData) {

	}

	@Override
	public boolean updateUI(int cmdType, String... strData) {
		return false;
	}

	@Override
	public boolean refreshUI(int cmdType, String... strData) {
		return false;
	}

	@Override
	public boolean processResponse(int httpReponse, String _command, String reXml, Map params) {
		return false;
	}

	 /**
	  * Ends the host activity with RESULT_CANCELED, as the left title button does, and returns
	  * true.
	  */
	 public boolean onBackPressed() {
		 activityPopup_.setResult(Activity.RESULT_CANCELED);
		 activityPopup_.finish();
        return true;
    }
}
