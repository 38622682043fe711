/*
 * Shows a month calendar with a list underneath that holds group schedules and member birthdays,
 * either for every group or for one group. onCreate reads the view type and group from the intent,
 * builds the birthday data, and wires the list adapter and the calendar fragment. The calendar
 * callbacks compute the month range in searchCalSt and searchCalEnd, then call initData. initData
 * queries each day and rebuilds itemList, which the adapter shares, and hasDataDates, which goes
 * to the fragment so those days are marked. Picking a date scrolls the list to that day's label,
 * and the filter menu in the all view swaps _moimInfo and the birthday data before reloading.
 */
package com.melrenia.nearbig.schedule;

import android.support.v4.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.melrenia.app.caldroid.EzCaldroidFragment;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.LabelItem;
import com.melrenia.nearbig.data.ListDataObject;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimMember;
import com.melrenia.nearbig.data.MoimMemberBirthInfo;
import com.melrenia.nearbig.data.MoimScheduleDayItem;
import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.util.AndroidViewTools;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.ToolTip;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.roomorama.caldroid.CaldroidListener;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.OnActionItemClickListener;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickActionBase;

/**
 * The AsyncTaskerUIListener callbacks are implemented as no-ops returning false, so the screen
 * reacts only to view clicks, calendar callbacks and activity results.
 */
public class MoimCalendarActivity extends EzActivity implements AsyncTaskerUIListener, OnClickListener,
		OnItemClickListener {

	/**
	 * Read from the "_view_type" intent extra. The all view gets the filter menu; the single-group
	 * view needs a non-null "_moimInfo" extra because onCreate dereferences it.
	 */
	public static final int VIEW_TYPE_ALL = 0;
	public static final int VIEW_TYPE_MOIM = 1;

	/**
	 * Null means every group. initData takes its id and GPK to narrow the queries, and the filter
	 * menu replaces or clears it.
	 */
	private MoimInfo _moimInfo;

	private int _view_type;

	/**
	 * Both request codes make onActivityResult reload the data when the child screen returns
	 * RESULT_OK.
	 */
	private int REQUEST_WRITE_MS = 11;
	private int REQUEST_VIEW_MS = 10;
	private MoimScheduleAdapter m_Adapter;
	private PullToRefreshListView mListview;
	/**
	 * Reused for every per-day query in initData and closed after each day's rows are read.
	 */
	private Cursor mDBCursor = null;
	/**
	 * Days that get a calendar mark. initData clears and rebuilds it, then hands it to the
	 * fragment under the "_HAS_DATA_DATES" extra key.
	 */
	ArrayList<DateTime> hasDataDates = new ArrayList<DateTime>();

	/**
	 * searchCalSt is the first day of the shown month at 00:00:00 and searchCalEnd its last day at
	 * 23:59:59. Both are set only by the calendar callbacks, and initData dereferences
	 * searchCalSt, so a reload before the first callback would fail.
	 */
	private Calendar searchCalSt = null;
	private Calendar searchCalEnd = null;
	/**
	 * Highlighted in blue on the calendar and compared only by its yyyyMMdd form, so the time of
	 * day never matters.
	 */
	private Date selectDate = DateTimeUtil.getNow().getTime();
	private int searchYear;
	private int searchMonth;
	private EzCaldroidFragment caldroidFragment;

	/**
	 * The same list object is handed to the adapter, so initData fills it in place and then
	 * notifies the adapter. Each day contributes a label row whose title is yyyy-MM-dd, followed
	 * by that day's schedule and birthday rows.
	 */
	ArrayList<ListDataObject> itemList;

	// 전체 회원의 생일정보
	private MoimMemberBirthInfo[] _moimMembersBirth;

	// 일정 항목을 누르면 일정 보기 화면을 연다.
	OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Label rows carry no MoimScheduleItem tag, so clicks on them are ignored.
			if (view.getTag() instanceof MoimScheduleItem) {
				MoimScheduleItem item = (MoimScheduleItem) view.getTag();
				Intent intent = new Intent(MoimCalendarActivity.this, MoimScheduleViewActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// In the all view no group is fixed, so the group is looked up from the clicked
				// item's own group id instead.
				if (_moimInfo != null) {
					intent.putExtra("_moimInfo", _moimInfo);
				} else {
					intent.putExtra("_moimInfo", MoimDataManager.getInstance(MoimCalendarActivity.this).getMoimInfo(item.getMoimId()));
				}
				intent.putExtra("_moimScheduleItem", item);
				startActivityForResult(intent, REQUEST_VIEW_MS);
			}
		}
	};

	/**
	 * Marks the day 7 days before and the day 7 days after the current date, blue and green with
	 * white text. It does nothing if the fragment has not been created yet.
	 */
	private void setCustomResourceForDates() {
		Calendar cal = Calendar.getInstance();

		// 7 days ago
		cal.add(Calendar.DATE, -7);
		Date blueDate = cal.getTime();

		// 7 days later
		cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 7);
		Date greenDate = cal.getTime();

		if (caldroidFragment != null) {
			caldroidFragment.setBackgroundResourceForDate(R.color.blue, blueDate);
			caldroidFragment.setBackgroundResourceForDate(R.color.green, greenDate);
			caldroidFragment.setTextColorForDate(R.color.white, blueDate);
			caldroidFragment.setTextColorForDate(R.color.white, greenDate);
		}
	}

	/**
	 * Orientation follows the configured screen mode: 1 is portrait, 2 is landscape, anything else
	 * follows the sensor.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		NMConfiguration conf = NMConfiguration.getInstance(this);

		if (conf.getScreenMode() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		setTheme(R.style.custom_titlebar);
		// Android only accepts requestWindowFeature before content is set, so the theme and custom
		// title are requested before super.onCreate and setContentView. setFeatureInt then fills
		// the title after the layout exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing extra falls back to the all view.
		_view_type = intent.getIntExtra("_view_type", VIEW_TYPE_ALL);
		_moimInfo = intent.getParcelableExtra("_moimInfo");

		setContentView(R.layout.moim_calendar_activity);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

		Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
		Button btnRight = (Button) findViewById(R.id.ctbar_btnright);

		btnLeft.setOnClickListener(this);
		MoimMember[] moimMember = null;

		// Only the all view builds the filter menu. The single-group view labels the left button
		// with the group title and turns the right button into an add button handled in onClick.
		if (_view_type == VIEW_TYPE_ALL) {
			moimMember = MoimScheduleUtil.getAllMembersBirth(this, -1L);
			btnLeft.setText(R.string.lb_sm_schedule);
			initFilterMenu();
		} else {
			moimMember = MoimScheduleUtil.getMoimMembersBirth(this, _moimInfo.getId(), -1L);

			btnLeft.setText(_moimInfo.getTitle());
			btnRight.setText(R.string.lb_common_add);
			btnRight.setOnClickListener(this);
		}

		// Wraps each member in a birth-info object; an empty or null result leaves a zero-length
		// array.
		if (moimMember != null && moimMember.length > 0) {
			_moimMembersBirth = new MoimMemberBirthInfo[moimMember.length];

			for (int i = 0; i < moimMember.length; i++) {
				_moimMembersBirth[i] = new MoimMemberBirthInfo(moimMember[i]);
			}
		} else {
			_moimMembersBirth = new MoimMemberBirthInfo[0];
		}

		getLayoutInflater();

		mListview = (PullToRefreshListView) findViewById(R.id.mylist);
		mListview.setShowDividers(0);
		mListview.onRefreshComplete();

		itemList = new ArrayList<ListDataObject>();

		// The adapter receives itemList itself, so later clear and add calls on the list show up
		// after notifyDataSetChanged.
		m_Adapter = new MoimScheduleAdapter(getApplicationContext(), R.layout.item_row_moim_schedule_simple, itemList, this);

		mListview.setAdapter(m_Adapter);
		// Group titles are shown on rows only in the all view, where rows from different groups
		// mix.
		m_Adapter.setIsViewMoimTitle(this._view_type == VIEW_TYPE_ALL);

		mListview.setOnItemClickListener(onItemClickListener);

		@SuppressWarnings("unused")
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");

		// Setup caldroid fragment
		caldroidFragment = new EzCaldroidFragment();

		Bundle args = new Bundle();
		Calendar cal = Calendar.getInstance();

		// Calendar.MONTH counts from 0, so adding 1 gives the 1–12 month the fragment argument
		// takes; for example, March is 2 in Calendar and 3 here.
		args.putInt("month", cal.get(Calendar.MONTH) + 1);
		args.putInt("year", cal.get(Calendar.YEAR));
		args.putBoolean("enableSwipe", true);
		args.putBoolean("sixWeeksInCalendar", false);

		caldroidFragment.setArguments(args);

		// No data is loaded here. The list fills only when the fragment calls
		// onCaldroidViewCreated or onChangeMonth on the listener set below.
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.moim_calendar_activity_calendar, caldroidFragment);
		t.commit();

		// Setup listener
		final CaldroidListener listener = new CaldroidListener() {

			@Override
			public void onSelectDate(Date date, View view) {
				// Dates are compared by their yyyyMMdd strings. The blue highlight moves from the
				// old date to the new one only when the day actually changes, and refreshView
				// redraws the grid.
				if (!DateTimeUtil.getFormatedDate(date, "yyyyMMdd").equals(DateTimeUtil.getFormatedDate(selectDate, "yyyyMMdd"))) {
					caldroidFragment.clearBackgroundResourceForDate(selectDate);
					caldroidFragment.setBackgroundResourceForDate(R.color.blue, date);
					caldroidFragment.refreshView();
					selectDate = date;
				}

				String tempTitleDate = DateTimeUtil.getFormatedDate(date, "yyyy-MM-dd");

				// Labels are added in ascending date order and formatted yyyy-MM-dd, so a string
				// comparison orders them like dates. The list jumps to the first label on or after
				// the picked day; picking the 7th when labels exist for the 3rd and 10th lands on
				// the 10th. If no label qualifies, the list stays where it is.
				for (int i = 0; i < itemList.size(); i++) {
					ListDataObject tempData = itemList.get(i);

					if (tempData.itemType == 0) {
						LabelItem tempLabel = (LabelItem) tempData.itemObj;

						if (tempTitleDate.compareTo(tempLabel.title) <= 0) {
							// List position i + 1 is used for adapter index i, so one position
							// comes before the first adapter row.
							mListview.getRefreshableView().setSelectionFromTop(i + 1, 0);
							break;
						}
					}
				}
			}

			@Override
			public void onChangeMonth(int month, int year) {
				// Month is passed to getNow as a 1–12 string with day "1". getActualMaximum
				// supplies the month's last day for the end bound, for example 30 for April.
				int searchYear = year;
				int searchMonth = month;

				searchCalSt = DateTimeUtil.getNow(String.valueOf(searchYear), String.valueOf(searchMonth), "1");

				searchCalSt.set(Calendar.HOUR_OF_DAY, 0);
				searchCalSt.set(Calendar.MINUTE, 0);
				searchCalSt.set(Calendar.SECOND, 0);

				searchCalEnd = Calendar.getInstance();
				searchCalEnd.setTime(searchCalSt.getTime());
				searchCalEnd.set(Calendar.DATE, searchCalSt.getActualMaximum(Calendar.DATE));
				searchCalEnd.set(Calendar.HOUR_OF_DAY, 23);
				searchCalEnd.set(Calendar.MINUTE, 59);
				searchCalEnd.set(Calendar.SECOND, 59);

				// initData reloads the new month, and position 1 (the first adapter row under the
				// i + 1 offset) brings the list back to the top.
				initData();
				mListview.getRefreshableView().setSelectionFromTop(1, 0);
			}

			@Override
			public void onLongClickDate(Date date, View view) {
			}

			@Override
			public void onCaldroidViewCreated() {
				// Runs only once the fragment's arrow button exists. It takes the year and month
				// the fragment is currently showing and computes the same range as onChangeMonth.
				if (caldroidFragment.getLeftArrowButton() != null) {
					int searchYear = caldroidFragment.getYear();
					int searchMonth = caldroidFragment.getMonth();

					searchCalSt = DateTimeUtil.getNow(String.valueOf(searchYear), String.valueOf(searchMonth), "1");

					searchCalSt.set(Calendar.HOUR_OF_DAY, 0);
					searchCalSt.set(Calendar.MINUTE, 0);
					searchCalSt.set(Calendar.SECOND, 0);

					searchCalEnd = Calendar.getInstance();
					searchCalEnd.setTime(searchCalSt.getTime());
					searchCalEnd.set(Calendar.DATE, searchCalSt.getActualMaximum(Calendar.DATE));
					searchCalEnd.set(Calendar.HOUR_OF_DAY, 23);
					searchCalEnd.set(Calendar.MINUTE, 59);
					searchCalEnd.set(Calendar.SECOND, 59);

					// Reapplies the blue highlight to selectDate on the freshly built grid.
					caldroidFragment.setBackgroundResourceForDate(R.color.blue, selectDate);

					initData();

					// Scrolls to the first label on or after the date string from getFormatString,
					// using the same i + 1 offset as onSelectDate.
					String tempTitleDate = DateTimeUtil.getFormatString("yyyy-MM-dd");

					for (int i = 0; i < itemList.size(); i++) {
						ListDataObject tempData = itemList.get(i);

						if (tempData.itemType == 0) {
							LabelItem tempLabel = (LabelItem) tempData.itemObj;

							if (tempTitleDate.compareTo(tempLabel.title) <= 0) {
								m_Adapter.notifyDataSetChanged();
								mListview.getRefreshableView().setSelectionFromTop(i + 1, 0);
								break;
							}
						}
					}

				}
			}

		};

		// Setup Caldroid
		caldroidFragment.setCaldroidListener(listener);

		ImageButton bt_slide = (ImageButton) findViewById(R.id.bt_slide);
		bt_slide.setOnClickListener(this);
	}

	/**
	 * Both the view and write screens trigger a full reload on RESULT_OK. Other request codes and
	 * cancelled results change nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if ((requestCode == REQUEST_VIEW_MS || requestCode == REQUEST_WRITE_MS) && resultCode == RESULT_OK) {
			initData();
		}
	}

	@Override
	public boolean updateUI(int cmdType, String... strData) {
		return false;
	}

	/**
	 * Tracks whether the calendar is collapsed. The slide button's icon is swapped to show the
	 * action the next tap will perform.
	 */
	boolean _isCalendarCollapse = false;

	@Override
	public void onClick(final View v) {
		// The right button reaches this handler only in the single-group view. In the all view,
		// initFilterMenu gives it its own listener that opens the filter popup.
		if (v.getId() == R.id.bt_slide && v instanceof ImageButton) {
			View calendarView = findViewById(R.id.moim_calendar_activity_calendar);
			if (_isCalendarCollapse) {
				_isCalendarCollapse = !_isCalendarCollapse;
				AndroidViewTools.expand(calendarView);
				((ImageButton) v).setImageResource(R.drawable.slide_collapse);
			} else {
				_isCalendarCollapse = !_isCalendarCollapse;
				AndroidViewTools.collapse(calendarView);
				((ImageButton) v).setImageResource(R.drawable.slide_expand);
			}
		}
		else if(v.getId() == R.id.ctbar_btnright)
		{
			if(_view_type == VIEW_TYPE_MOIM)
			{
				Intent intent = new Intent(this, EditMoimScheduleActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("_moimInfo",_moimInfo);
				// Hands the selected day to the edit screen as a yyyyMMdd string, and the result
				// comes back under REQUEST_WRITE_MS.
				intent.putExtra("_selectDate", DateTimeUtil.getFormatedDate(selectDate, "yyyyMMdd"));
				startActivityForResult(intent, REQUEST_WRITE_MS);
			}
		
		} else if (v.getId() == R.id.ctbar_btnleft) {
			finish();
		}
	}

	/**
	 * List clicks go to the onItemClickListener field that onCreate installs, so this override has
	 * no body.
	 */
	@Override
	public void onItemClick(AdapterView<?> parentview, View childview, int position, long id) {

	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map _resParam) {
		return false;
	}

	@Override
	public void preExecute(int cmdType, String... strData) {

	}

	/**
	 * Rebuilds the list and the calendar marks in three passes over days. The 7 days before the
	 * month and the 7 days after it only add marks, while each day of the month adds list rows and
	 * marks. It needs searchCalSt to be set and reuses one SQL string for every day, binding that
	 * day's start and end in epoch seconds.
	 */
	private void initData() {
		MoimDBAdapter dbAdapter = MoimDBAdapter.getInstance(MoimCalendarActivity.this);
		long targetMoimId = -1;
		// Used when no group is selected; it is passed to the birthday lookup and parsed with a -1
		// fallback.
		String targetGpk = "-1;";

		if (_moimInfo != null) {
			targetMoimId = _moimInfo.getId();
			targetGpk = _moimInfo.getGPK();
		}

		// Both collections are cleared first, so a reload replaces rather than appends.
		itemList.clear();
		hasDataDates.clear();

		ListDataObject listDataObject = null;
		MoimScheduleItem moimScheduleItem = null;
		MoimScheduleDayItem moimScheduleDayItem = null;

		// schedule
		StringBuilder sbQuery = new StringBuilder();
		// The column order fixes the indexes read below: 0 day id, 1 schedule seq, 2 attendDh, 3
		// stTime, 4 endTime, 5 count of Y, 6 count of N, 7 ezcal, 8 owner uopk, 9 schedule
		// attendYn, 10 the current user's own answer, 11 group id, 12 gpk, 13 group title, 14
		// isSecret, 15 encoded, 16 secretKeyVer.
		sbQuery.append("select MSD.").append("_id").append(" msdSeq ");
		sbQuery.append(" ,MSD.").append("msSeq");
		sbQuery.append(" ,MSD.").append("attendDh");
		sbQuery.append(" ,MSD.").append("stTime");
		sbQuery.append(" ,MSD.").append("endTime");
		// Each count covers attendance rows for this schedule day whose members belong to the
		// day's group, have member status 1, have group-member status 1 or 2, and have a positive
		// uopk.
		sbQuery.append(" , (SELECT count(m.").append("_id").append(") ");
		sbQuery.append(" FROM ").append("Members").append(" m ").append(", ").append("MoimMembers")
				.append(" mm ").append(", ").append("MoimScheduleAttend").append(" msa ");
		sbQuery.append(" WHERE  mm.").append("moimID").append("=MSD.").append("moimID");
		sbQuery.append(" AND m.").append("_id").append("=mm.").append("memberID");
		sbQuery.append(" AND m.").append("uopk").append(">0 ");
		sbQuery.append(" AND m.").append("status").append("=").append(1);
		sbQuery.append(" AND mm.").append("status").append(" in (").append(1).append(",")
				.append(2).append(") ");
		sbQuery.append(" AND m.").append("uopk");
		sbQuery.append("=msa.").append("uopk");
		sbQuery.append(" AND msa.").append("msSeq");
		sbQuery.append("=MSD.").append("msSeq");
		sbQuery.append(" AND msa.").append("msdSeq");
		sbQuery.append("=MSD.").append("_id");
		sbQuery.append(" AND msa.").append("attendYn");
		sbQuery.append("='Y') cntAY ");
		sbQuery.append(" , (SELECT count(m.").append("_id").append(") ");
		sbQuery.append(" FROM ").append("Members").append(" m ").append(", ").append("MoimMembers")
				.append(" mm ").append(", ").append("MoimScheduleAttend").append(" msa ");
		sbQuery.append(" WHERE  mm.").append("moimID").append("=MSD.").append("moimID");
		sbQuery.append(" AND m.").append("_id").append("=mm.").append("memberID");
		sbQuery.append(" AND m.").append("uopk").append(">0 ");
		sbQuery.append(" AND m.").append("status").append("=").append(1);
		sbQuery.append(" AND mm.").append("status").append(" in (").append(1).append(",")
				.append(2).append(") ");
		sbQuery.append(" AND m.").append("uopk");
		sbQuery.append("=msa.").append("uopk");
		sbQuery.append(" AND msa.").append("msSeq");
		sbQuery.append("=MSD.").append("msSeq");
		sbQuery.append(" AND msa.").append("msdSeq");
		sbQuery.append("=MSD.").append("_id");
		sbQuery.append(" AND msa.").append("attendYn");
		sbQuery.append("='N') cntAN ");
		sbQuery.append(" , MS.").append("ezCal").append(" ezcal ");
		sbQuery.append(" , MS.").append("uopk").append(" ownerUopk ");
		sbQuery.append(" , MS.").append("attendYn").append(" attendYn ");
		sbQuery.append(" , (SELECT msa.").append("attendYn").append(" ");
		sbQuery.append(" FROM ").append("MoimScheduleAttend").append(" msa ");
		sbQuery.append(" WHERE  msa.").append("msSeq").append("=MSD.").append("msSeq");
		sbQuery.append(" AND msa.").append("msdSeq").append("=MSD.").append("_id");
		// The current user's uopk is written into the SQL text rather than bound. attendMy comes
		// back null when that user has no attendance row for the day.
		sbQuery.append(" AND msa.").append("uopk").append("=").append(NMConfiguration.getInstance(this).getUOPK()).append(" ) attendMy ");

		sbQuery.append(" , MSD.").append("moimID").append(" ");
		sbQuery.append(" , (SELECT moim.").append("gpk");
		sbQuery.append(" from ").append("Moim").append(" moim ");
		sbQuery.append(" where moim.").append("_id").append("=MSD.").append("moimID").append(") gpk");

		sbQuery.append(" , (SELECT moim.").append("title");
		sbQuery.append(" from ").append("Moim").append(" moim ");
		sbQuery.append(" where moim.").append("_id").append("=MSD.").append("moimID").append(") moimTitle");
		sbQuery.append(" , MS.").append("isSecret").append(" ");
		sbQuery.append(" , MS.").append("encoded").append(" ");
		sbQuery.append(" , MS.").append("secretKeyVer").append(" ");

		sbQuery.append(" from ").append("MoimScheduleDay").append(" MSD ");
		// The left outer join keeps a day row even without a matching schedule row; its schedule
		// columns are then null.
		sbQuery.append(" left outer join ").append("MoimSchedule").append(" MS on MS.").append("msSeq").append(" = MSD.")
				.append("msSeq");
		// Selects days overlapping the queried day in three ways: the day's start falls inside the
		// schedule, the day's end falls inside it, or the schedule lies wholly inside the day.
		// Together these cover any overlap, so a multi-day schedule appears under every day it
		// touches.
		sbQuery.append(" where MSD.").append("_id").append(" in ( ");
		sbQuery.append(" select ").append("_id");
		sbQuery.append(" from ").append("MoimScheduleDay");
		sbQuery.append(" where ").append(" ? between ").append("stTime").append(" and ").append("endTime");

		// The group filter adds a placeholder to each of the three parts. The bound arrays below
		// therefore hold 7 values in the order start, group, end, group, start, end, group with a
		// group, and 4 values without one.
		if (targetMoimId > 0) {
			sbQuery.append(" and ").append("moimID").append(" = ? ");
		}

		sbQuery.append(" union ");
		sbQuery.append(" select ").append("_id");
		sbQuery.append(" from ").append("MoimScheduleDay");
		sbQuery.append(" where ").append(" ? between ").append("stTime").append(" and ").append("endTime");

		if (targetMoimId > 0) {
			sbQuery.append(" and ").append("moimID").append(" = ? ");
		}

		sbQuery.append(" union ");
		sbQuery.append(" select ").append("_id");
		sbQuery.append(" from ").append("MoimScheduleDay");
		sbQuery.append(" where ").append(" ? < ").append("stTime").append(" and ").append("endTime").append(" < ? ");

		if (targetMoimId > 0) {
			sbQuery.append(" and ").append("moimID").append(" = ? ");
		}

		sbQuery.append(" ) ");

		sbQuery.append(" order by MSD.").append("stTime").append(" asc ");

		// 이전 달 마지막 7일간의 데이터 유무를 확인한다.
		Calendar tempCal = Calendar.getInstance();
		tempCal.setTime(searchCalSt.getTime());
		// The first of the month minus 7 days always lands in the previous month, and the loop
		// runs until the month changes, so it covers exactly those 7 days.
		tempCal.add(Calendar.DATE, -7);

		int tempMonth = tempCal.get(Calendar.MONTH);

		long tempStSec;
		long tempEndSec;

		do {
			// Each day's bounds are its 00:00:00 start and 23:59:59 end in seconds, normally 86399
			// seconds apart. The time is reset to midnight before stepping to the next day.
			tempStSec = tempCal.getTimeInMillis() / 1000;
			tempCal.set(Calendar.HOUR_OF_DAY, 23);
			tempCal.set(Calendar.MINUTE, 59);
			tempCal.set(Calendar.SECOND, 59);
			tempEndSec = tempCal.getTimeInMillis() / 1000;

			// A birthday alone marks the day without a database query; otherwise the day is marked
			// only if the query returns rows.
			if (this.existMemberBirth(DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyyMMdd"))) {
				hasDataDates.add(new DateTime(DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyy-MM-dd")));
			} else {
				if (targetMoimId > 0) {
					mDBCursor = dbAdapter.queryAnyTable(
							sbQuery.toString(),
							new String[] { String.valueOf(tempStSec), String.valueOf(targetMoimId), String.valueOf(tempEndSec), String.valueOf(targetMoimId),
									String.valueOf(tempStSec), String.valueOf(tempEndSec), String.valueOf(targetMoimId) });
				} else {
					mDBCursor = dbAdapter.queryAnyTable(sbQuery.toString(), new String[] { String.valueOf(tempStSec), String.valueOf(tempEndSec),
							String.valueOf(tempStSec), String.valueOf(tempEndSec) });
				}

				if (mDBCursor != null) {
					if (mDBCursor.getCount() > 0) {
						hasDataDates.add(new DateTime(DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyy-MM-dd")));
					}

					mDBCursor.close();
				}
			}

			tempCal.set(Calendar.HOUR_OF_DAY, 0);
			tempCal.set(Calendar.MINUTE, 0);
			tempCal.set(Calendar.SECOND, 0);
			tempCal.add(Calendar.DATE, 1);
		} while (tempCal.get(Calendar.MONTH) == tempMonth);

		// 조회 월의 일정과 생일을 목록에 추가한다.
		tempCal.setTime(searchCalSt.getTime());
		tempMonth = tempCal.get(Calendar.MONTH);

		do {
			tempStSec = tempCal.getTimeInMillis() / 1000;
			tempCal.set(Calendar.HOUR_OF_DAY, 23);
			tempCal.set(Calendar.MINUTE, 59);
			tempCal.set(Calendar.SECOND, 59);
			tempEndSec = tempCal.getTimeInMillis() / 1000;

			if (targetMoimId > 0) {
				mDBCursor = dbAdapter.queryAnyTable(
						sbQuery.toString(),
						new String[] { String.valueOf(tempStSec), String.valueOf(targetMoimId), String.valueOf(tempEndSec), String.valueOf(targetMoimId),
								String.valueOf(tempStSec), String.valueOf(tempEndSec), String.valueOf(targetMoimId) });
			} else {
				mDBCursor = dbAdapter.queryAnyTable(sbQuery.toString(), new String[] { String.valueOf(tempStSec), String.valueOf(tempEndSec),
						String.valueOf(tempStSec), String.valueOf(tempEndSec) });
			}

			// A day with schedules gets its label, then one row per schedule, then its birthday
			// rows. A day with only birthdays takes the else branch below; a day with neither adds
			// nothing.
			if (mDBCursor != null && mDBCursor.getCount() > 0) {
				listDataObject = new ListDataObject();
				listDataObject.itemType = MoimScheduleAdapter.LIST_ITEM_TYPE_LABEL;
				listDataObject.itemObj = new LabelItem(DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyy-MM-dd"));
				itemList.add(listDataObject);
				hasDataDates.add(new DateTime(DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyy-MM-dd")));

				mDBCursor.moveToFirst();

				while (!mDBCursor.isAfterLast()) {
					String attendMy = mDBCursor.getString(10);
					long tempMoimId = mDBCursor.getLong(11);
					String tempGpk = mDBCursor.getString(12);
					String tempMoimTitle = mDBCursor.getString(13);
					listDataObject = new ListDataObject();
					moimScheduleItem = new MoimScheduleItem();
					moimScheduleDayItem = new MoimScheduleDayItem();

					moimScheduleDayItem.set_id(mDBCursor.getLong(0));
					moimScheduleDayItem.setMsSeq(mDBCursor.getLong(1));
					moimScheduleDayItem.setAttendDH(mDBCursor.getInt(2));
					moimScheduleDayItem.setStTime(mDBCursor.getLong(3));
					moimScheduleDayItem.setEndTime(mDBCursor.getLong(4));
					// The user's own answer is added on top of the member counts: a Y count of 3
					// with attendMy "Y" becomes 4, and a null attendMy adds nothing.
					moimScheduleDayItem.setCntAttendY(mDBCursor.getInt(5) + ("Y".equals(attendMy) ? 1 : 0));
					moimScheduleDayItem.setCntAttendN(mDBCursor.getInt(6) + ("N".equals(attendMy) ? 1 : 0));
					moimScheduleDayItem.setMoimId(tempMoimId);
					moimScheduleDayItem.setGpk(ToolTip.getLongValue(tempGpk, -1L));
					// Records which day the row was listed under, since a schedule spanning
					// several days is built once per day.
					moimScheduleDayItem.setSearchDay(DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyyMMdd"));

					moimScheduleItem.setStrCal(mDBCursor.getString(7));
					moimScheduleItem.setMsSeq(moimScheduleDayItem.getMsSeq());
					moimScheduleItem.setMoimId(tempMoimId);
					moimScheduleItem.setGpk(ToolTip.getLongValue(tempGpk, -1L));
					moimScheduleItem.setMoimTitle(tempMoimTitle);
					moimScheduleItem.setOwnerUopk(mDBCursor.getInt(8));
					moimScheduleItem.setAttendYn(mDBCursor.getString(9));
					moimScheduleItem.setIsSecret(mDBCursor.getString(14));
					moimScheduleItem.setEncoded(mDBCursor.getInt(15));
					moimScheduleItem.setSecKeyVer(mDBCursor.getLong(16));

					// Each row gets its own schedule object holding exactly one day item, the one
					// for this day.
					moimScheduleItem.addMoimScheduleDayItem(moimScheduleDayItem);

					listDataObject.itemType = MoimScheduleAdapter.LIST_ITEM_TYPE_MOIM_SCHEDULE;
					listDataObject.itemObj = moimScheduleItem;

					itemList.add(listDataObject);

					mDBCursor.moveToNext();
				}

				if (this.existMemberBirth(DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyyMMdd"))) {
					for (int i = 0; i < _moimMembersBirth.length; i++) {
						// Only members whose lookup returns non-null text for this day produce a
						// row, so a day can list several birthdays.
						String ezCalBirth = _moimMembersBirth[i].getEzCalBirth(MoimCalendarActivity.this, DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyyMMdd"),targetGpk);

						if (ezCalBirth != null) {
							listDataObject = new ListDataObject();
							moimScheduleItem = new MoimScheduleItem();
							moimScheduleDayItem = new MoimScheduleDayItem();

							// Birthday rows have no database schedule, so ids and seq are -1,
							// counts are zero and the time spans the whole day. They use msType
							// 52, the member's uopk as owner and attendYn "N".
							moimScheduleDayItem.set_id(-1);
							moimScheduleDayItem.setMsSeq(-1);
							moimScheduleDayItem.setAttendDH(-1);
							moimScheduleDayItem.setStTime(tempStSec);
							moimScheduleDayItem.setEndTime(tempEndSec);
							moimScheduleDayItem.setCntAttendY(0);
							moimScheduleDayItem.setCntAttendN(0);
							moimScheduleDayItem.setMoimId(targetMoimId);
							moimScheduleDayItem.setGpk(ToolTip.getLongValue(targetGpk, -1L));
							moimScheduleDayItem.setSearchDay(DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyyMMdd"));

							moimScheduleItem.setMsType(52);
							moimScheduleItem.setStrCal(ezCalBirth);
							moimScheduleItem.setMsSeq(-1);
							moimScheduleItem.setMoimId(targetMoimId);
							moimScheduleItem.setGpk(ToolTip.getLongValue(targetGpk, -1L));
							moimScheduleItem.setOwnerUopk(_moimMembersBirth[i].getUopk());
							moimScheduleItem.setAttendYn("N");

							moimScheduleItem.addMoimScheduleDayItem(moimScheduleDayItem);

							listDataObject.itemType = MoimScheduleAdapter.LIST_ITEM_TYPE_EVENT;
							listDataObject.itemObj = moimScheduleItem;

							itemList.add(listDataObject);
						}
					}
				}
			} else if (this.existMemberBirth(DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyyMMdd"))) {
				listDataObject = new ListDataObject();
				listDataObject.itemType = MoimScheduleAdapter.LIST_ITEM_TYPE_LABEL;
				listDataObject.itemObj = new LabelItem(DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyy-MM-dd"));
				itemList.add(listDataObject);
				hasDataDates.add(new DateTime(DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyy-MM-dd")));

				for (int i = 0; i < _moimMembersBirth.length; i++) {
					String ezCalBirth = _moimMembersBirth[i].getEzCalBirth(MoimCalendarActivity.this, DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyyMMdd"),targetGpk);

					if (ezCalBirth != null) {
						listDataObject = new ListDataObject();
						moimScheduleItem = new MoimScheduleItem();
						moimScheduleDayItem = new MoimScheduleDayItem();

						moimScheduleDayItem.set_id(-1);
						moimScheduleDayItem.setMsSeq(-1);
						moimScheduleDayItem.setAttendDH(-1);
						moimScheduleDayItem.setStTime(tempStSec);
						moimScheduleDayItem.setEndTime(tempEndSec);
						moimScheduleDayItem.setCntAttendY(0);
						moimScheduleDayItem.setCntAttendN(0);
						moimScheduleDayItem.setMoimId(targetMoimId);
						moimScheduleDayItem.setGpk(ToolTip.getLongValue(targetGpk, -1L));
						moimScheduleDayItem.setSearchDay(DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyyMMdd"));

						moimScheduleItem.setMsType(52);
						moimScheduleItem.setStrCal(ezCalBirth);
						moimScheduleItem.setMsSeq(-1);
						moimScheduleItem.setMoimId(targetMoimId);
						moimScheduleItem.setGpk(ToolTip.getLongValue(targetGpk, -1L));
						moimScheduleItem.setOwnerUopk(_moimMembersBirth[i].getUopk());
						moimScheduleItem.setAttendYn("N");

						moimScheduleItem.addMoimScheduleDayItem(moimScheduleDayItem);

						listDataObject.itemType = MoimScheduleAdapter.LIST_ITEM_TYPE_EVENT;
						listDataObject.itemObj = moimScheduleItem;

						itemList.add(listDataObject);
					}
				}
			}

			// Also closes the cursor of a day whose query returned no rows.
			if (mDBCursor != null) {
				mDBCursor.close();
			}

			tempCal.set(Calendar.HOUR_OF_DAY, 0);
			tempCal.set(Calendar.MINUTE, 0);
			tempCal.set(Calendar.SECOND, 0);
			tempCal.add(Calendar.DATE, 1);
		} while (tempCal.get(Calendar.MONTH) == tempMonth);

		tempMonth = tempCal.get(Calendar.WEEK_OF_YEAR);

		// 다음 달 처음 7일간의 데이터 유무를 확인한다.
		for (int i = 0; i < 7; i++) {

			// After the month pass, tempCal sits on the first day of the next month, and this loop
			// marks a fixed 7 days from there.
			tempStSec = tempCal.getTimeInMillis() / 1000;
			tempCal.set(Calendar.HOUR_OF_DAY, 23);
			tempCal.set(Calendar.MINUTE, 59);
			tempCal.set(Calendar.SECOND, 59);
			tempEndSec = tempCal.getTimeInMillis() / 1000;

			if (this.existMemberBirth(DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyyMMdd"))) {
				hasDataDates.add(new DateTime(DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyy-MM-dd")));
			} else {
				if (targetMoimId > 0) {
					mDBCursor = dbAdapter.queryAnyTable(
							sbQuery.toString(),
							new String[] { String.valueOf(tempStSec), String.valueOf(targetMoimId), String.valueOf(tempEndSec), String.valueOf(targetMoimId),
									String.valueOf(tempStSec), String.valueOf(tempEndSec), String.valueOf(targetMoimId) });
				} else {
					mDBCursor = dbAdapter.queryAnyTable(sbQuery.toString(), new String[] { String.valueOf(tempStSec), String.valueOf(tempEndSec),
							String.valueOf(tempStSec), String.valueOf(tempEndSec) });
				}

				if (mDBCursor != null) {
					if (mDBCursor.getCount() > 0) {
						hasDataDates.add(new DateTime(DateTimeUtil.getFormatedDate(tempCal.getTime(), "yyyy-MM-dd")));
					}

					mDBCursor.close();
				}
			}

			tempCal.set(Calendar.HOUR_OF_DAY, 0);
			tempCal.set(Calendar.MINUTE, 0);
			tempCal.set(Calendar.SECOND, 0);
			tempCal.add(Calendar.DATE, 1);
		}

		// The fragment reads the marks from its extra data, so refreshView must follow the put.
		// The adapter is notified last for the rebuilt list.
		caldroidFragment.getExtraData().put("_HAS_DATA_DATES", hasDataDates);
		caldroidFragment.refreshView();
		m_Adapter.notifyDataSetChanged();
	}

	/**
	 * Returns true as soon as any member's birthday matches the yyyyMMdd string, and false for an
	 * empty array. The string must have at least 4 characters or substring throws.
	 */
	private boolean existMemberBirth(String ymd) {
		ToolTip.getIntValue(ymd.substring(0, 4));

		boolean ret = false;
		if (_moimMembersBirth != null) {
			for (int i = 0; i < _moimMembersBirth.length; i++) {
				if (_moimMembersBirth[i].isBirthDay(ymd)) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * _prevFilterActionId starts at -1, the same id as the "all" item, so picking "all" before any
	 * other choice does not reload. _sType is -1 for all groups and 1 for one group, with
	 * _targetPk holding that group's id.
	 */
	private QuickAction _quickMenuFilter4My = null;
	private long _prevFilterActionId = -1;

	private float _menuTextWidth = 0;
	private int _sType = -1;
	private long _targetPk = -1;

	// 조회 필터의 함수와 변수들.
	private void initFilterMenu() {

		// Resets the filter target to all groups, then styles the right button as a dropdown with
		// a down arrow.
		Drawable drawLock = getResources().getDrawable(R.drawable.lock);
		_targetPk = -1L;
		_sType = -1;

		Button btnRight = (Button) findViewById(R.id.ctbar_btnright);
		if (btnRight != null) {
			btnRight.setBackgroundResource(R.drawable.btn_selector_flat_blue);

			if (Build.VERSION.SDK_INT >= 17) {
				btnRight.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.arrow_down_w24, 0);
			} else {
				btnRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_w24, 0);
			}
			// 버튼 최대 너비의 2배와 화면 높이의 2/5 중 작은 값을 쓴다.
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int tempMaxWidth = getResources().getDimensionPixelSize(R.dimen.btn_max_width);
			// For example, a maximum button width of 100 px on a 1920 px tall screen gives
			// min(200, 768) = 200 px.
			tempMaxWidth = Math.min(tempMaxWidth * 2, metrics.heightPixels * 2 / 5);
			btnRight.getLayoutParams().width = tempMaxWidth;
		}

		_quickMenuFilter4My = new QuickAction(MoimCalendarActivity.this, 2, false);
		// The first item is "all view" with id -1, which the click handler treats as clearing the
		// group filter.
		_quickMenuFilter4My.addActionItem(new ActionItem(-1L, getString(R.string.lb_common_allview), null));

		Cursor cursor = MoimDBAdapter.getInstance(MoimCalendarActivity.this).fetchMoims(2);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int idIndex = cursor.getColumnIndex("_id");
			int titieIndex = cursor.getColumnIndex("title");
			int secIndex = cursor.getColumnIndex("isSecret");

			while (!cursor.isAfterLast()) {
				// Groups whose isSecret is "Y" get the lock icon; the click handler later uses
				// that icon to decorate the button label.
				_quickMenuFilter4My.addActionItem(new ActionItem(cursor.getLong(idIndex), cursor.getString(titieIndex), "Y".equals(cursor.getString(secIndex)) ? drawLock
						: null));
				cursor.moveToNext();
			}
		}

		cursor.close();

		_quickMenuFilter4My.setOnActionItemClickListener(_filterItemClick);

		// The button starts out labelled with the "all view" item's title.
		btnRight.setText(_quickMenuFilter4My.getActionItem(0).getTitle());
		if (btnRight != null) {
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_quickMenuFilter4My.show(v, -1, -1);
				}
			});

			// Runs after the first layout only: it removes itself after recording the label width
			// minus the width of the "▼" glyph and pinning the button to its measured width.
			btnRight.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					Paint paint = btnRight.getPaint();
					float tempwidth = paint.measureText(btnRight.getText().toString());
					float markw = paint.measureText("▼");
					_menuTextWidth = tempwidth - markw;

					btnRight.getLayoutParams().width = btnRight.getWidth();
					btnRight.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
	}

	// 필터 항목을 고르면 대상 모임을 바꾸고 데이터를 다시 읽는다.
	private OnActionItemClickListener _filterItemClick = new OnActionItemClickListener() {
		@Override
		public void onItemClick(QuickActionBase source, final int pos, final long actionId) {
			// Choosing the current item again does nothing. Choosing "all" clears _moimInfo so
			// initData queries every group and reloads birthdays for all members.
			if (_prevFilterActionId != actionId) {
				if (actionId == -1L) {
					_sType = -1;
					_moimInfo = null;
					MoimMember[] moimMember = MoimScheduleUtil.getAllMembersBirth(MoimCalendarActivity.this, -1L);
					if (moimMember != null && moimMember.length > 0) {
						_moimMembersBirth = new MoimMemberBirthInfo[moimMember.length];

						for (int i = 0; i < moimMember.length; i++) {
							_moimMembersBirth[i] = new MoimMemberBirthInfo(moimMember[i]);
						}
					} else {
						_moimMembersBirth = new MoimMemberBirthInfo[0];
					}

				} else {
					_sType = 1;
					_targetPk = actionId;
					// For a single group, the group's info and its members' birthdays replace the
					// current ones before the reload.
					_moimInfo = MoimDataManager.getInstance(MoimCalendarActivity.this).getMoimInfo(actionId);

					MoimMember[] moimMember = MoimScheduleUtil.getMoimMembersBirth(MoimCalendarActivity.this, _moimInfo.getId(), -1L);

					if (moimMember != null && moimMember.length > 0) {
						_moimMembersBirth = new MoimMemberBirthInfo[moimMember.length];

						for (int i = 0; i < moimMember.length; i++) {
							_moimMembersBirth[i] = new MoimMemberBirthInfo(moimMember[i]);
						}
					} else {
						_moimMembersBirth = new MoimMemberBirthInfo[0];
					}
				}

				// Reloads the month already on screen, relying on searchCalSt having been set by
				// the calendar callbacks.
				initData();
				Button btnRight = (Button) findViewById(R.id.ctbar_btnright);

				if (btnRight != null) {
					// The lock icon is scaled to the label's text height: with text bounds 30 px
					// tall and a 60×60 bitmap, the ratio is 0.5 and the icon becomes 30×30. It
					// then replaces a leading space as a baseline-aligned image span.
					if (source.getActionItem(pos).getIcon() != null) {
						Bitmap _bitLock = ((BitmapDrawable) source.getActionItem(pos).getIcon()).getBitmap();
						Rect tempRect = new Rect();
						Paint tempPaint = btnRight.getPaint();
						tempPaint.getTextBounds(source.getActionItem(pos).getTitle(), 0, source.getActionItem(pos).getTitle().length(), tempRect);
						int pointPixelHeight = tempRect.height();
						int imgW = _bitLock.getWidth();
						int imgH = _bitLock.getHeight();
						float ratio = 1.0f * pointPixelHeight / imgH;
						float newRatio = ratio;
						imgW *= newRatio;
						imgH *= newRatio;
						Bitmap tempBit = Bitmap.createScaledBitmap(_bitLock, imgW, imgH, true);
						Drawable tempDrawable = new BitmapDrawable(getResources(), tempBit);
						tempDrawable.setBounds(0, 0, imgW, imgH);

						Spannable buttonLabel = new SpannableString(" " + source.getActionItem(pos).getTitle());
						buttonLabel.setSpan(new ImageSpan(tempDrawable, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						btnRight.setText(buttonLabel);
					} else {
						btnRight.setText(source.getActionItem(pos).getTitle());
					}
				}

				// Stored only after the reload, so picking the same item next time is skipped.
				_prevFilterActionId = actionId;
			}
		}
	};
}
