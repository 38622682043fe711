/*
 * Lets the user pick members on the same Wi-Fi access point, merged with targets passed in by the
 * calling activity, and returns the choice as an activity result. onActivityCreated builds the
 * adapter, turns the incoming "targetPks" string into members in initPrevTargets, then calls
 * initData. initData either starts a same-AP search or, without Wi-Fi, shows only those previous
 * targets. Search rows arrive one at a time in processResponse, and updateUI completes the list.
 * getSelectedTargets encodes the checked members back into the same "11;uopk%" format.
 */
package com.melrenia.nearbig.wifitag;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.melrenia.app.badge.BadgeButton;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.listener.SelectedTargetsListener;
import com.melrenia.nearbig.manager.JiinDataManager;
import com.melrenia.nearbig.protocol.JiinProtocolHelper;
import com.melrenia.nearbig.protocol.JiinRequest;
import com.melrenia.nearbig.protocol.JiinResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoJiinNetWorker;
import com.melrenia.util.NetUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class WifiSelectTargetConnectMemberFragment extends EzFragment implements
        AsyncTaskerUIListener, AdapterView.OnItemClickListener, View.OnClickListener,
        RefreshUIListener, SelectedTargetsListener {

    /**
     * Selection mode from the "_selectType" extra, default 0. When nothing is checked,
     * getSelectedTargets compares it with the two invite modes to decide whether to clear
     * "_selItems".
     */
    private int _selectType = 0;
    private long _moimID = -1;
    /**
     * Title for the btnSTF0 badge. initData sets it to a string resource, and replaces it with the
     * second entry of the Wi-Fi info array when Wi-Fi is connected.
     */
    private String _tabTitle = null;

    /**
     * Rows backing mAdapter. The list is changed in place by initData, processResponse and
     * updateUI, so notifyDataSetChanged picks up the changes.
     */
    ArrayList<BaseMember> itemList;
    private PullToRefreshListView mListview = null;
    private WifiSelectTargetMemberAdapter mAdapter = null;

    private Cursor mDBCursor = null;

    private Activity activityPopup_ = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Extras come from the host activity's intent, not from fragment arguments. Missing values
        // fall back to 200, 0 and -1.
        activityPopup_ = getActivity();
        Intent intentThis = activityPopup_.getIntent();
        _execMode = intentThis.getIntExtra("_execMode", 200);
        _selectType = intentThis.getIntExtra("_selectType", 0);
        _moimID = intentThis.getLongExtra("_moimID", -1);

        View view = inflater.inflate(R.layout.listview_simple, container, false);
        mListview = (PullToRefreshListView) view.findViewById(R.id.mylist);
        mListview.setClickable(true);
        mListview.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title bar buttons belong to the activity window rather than this fragment's view, so
        // they are looked up through the window.
        Window window = activityPopup_.getWindow();
        Button btnLeft = (Button) window.findViewById(R.id.ctbar_btnleft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button btnRight = (Button) window.findViewById(R.id.ctbar_btnright);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_OK with the selection. getSelectedTargets runs before "_selItems"
                // is read back because it replaces or removes that extra on the activity intent,
                // so the result carries the updated list.
                Intent resultIt = new Intent();
                resultIt.putExtra("_wifiTags", activityPopup_.getIntent().getStringExtra("wifiTags"));
                resultIt.putExtra("_targetPks", getSelectedTargets());
                resultIt.putParcelableArrayListExtra("_selItems", activityPopup_.getIntent()
                        .getParcelableArrayListExtra("_selItems"));
                activityPopup_.setResult(Activity.RESULT_OK, resultIt);
                activityPopup_.finish();
            }
        });

        // An empty TextView with zero lines is added as a selectable footer, so a divider is drawn
        // after the last real row.
        TextView view = new TextView(activityPopup_);
        view.setLines(0);

        mListview.getRefreshableView().addFooterView(view, null, true);
        mListview.getRefreshableView().setFooterDividersEnabled(true);

        itemList = new ArrayList<BaseMember>();
        mAdapter = new WifiSelectTargetMemberAdapter(activityPopup_, R.layout.item_2line, itemList,
                this, true);
        mListview.setAdapter(mAdapter);

        // Order matters here. mAdapter must already exist because initPrevTargets hands it the
        // previous targets. initPrevTargets must run before initData, because the offline branch
        // and later updateUI read _prevTargets and _cntPrevTarget. initData also sets _tabTitle,
        // which is applied to the badge right after.
        initPrevTargets();

        initData();

        // 타이틀 설정..
        ((BadgeButton) activityPopup_.findViewById(R.id.btnSTF0)).setText(_tabTitle);
    }

    /**
     * Previous targets parsed from "targetPks", kept in parallel arrays. _existPrevTarget[i]
     * becomes true when the search returns the same UOPK as _prevTargets[i], so updateUI only
     * appends targets that are not already listed.
     */
    BaseMember[] _prevTargets = null;
    boolean[] _existPrevTarget = null;
    int _cntPrevTarget = 0;

    @SuppressWarnings("unchecked")
    public void initPrevTargets() {

        String prevTargetPks;
        ArrayList<BaseMember> tempTargetArr = new ArrayList<BaseMember>();
        prevTargetPks = activityPopup_.getIntent().getStringExtra("targetPks");
        if (prevTargetPks != null && prevTargetPks.trim().length() > 0) {
            // Worked example: for "11;42%11;77%", splitting on % gives "11;42" and "11;77".
            // Splitting each on ; gives UOPK 42 and 77 from the second field. Entries without a ;
            // are skipped.
            String[] arrTemp1 = prevTargetPks.split("%");
            if (arrTemp1 != null && arrTemp1.length > 0) {
                long tempUopk;
                for (int i = 0; i < arrTemp1.length; i++) {
                    try {
                        String[] arrTemp2 = arrTemp1[i].split(";");
                        if (arrTemp2 != null && arrTemp2.length > 1) {
                            tempUopk = Long.parseLong(arrTemp2[1]);
                            BaseMember bm = new BaseMember("", "");
                            bm.setUOPK(tempUopk);
                            bm.setId(MoimDBAdapter.getInstance(activityPopup_).getMemberID(tempUopk,
                                    bm));
                            if (bm.getId() <= 0) {// DB에 저장되지 않은상태인 경우 친구추가부터 수행
                                // The UOPK is sent with a trailing % as a one-entry list. On
                                // success the response is parsed into the local DB and the member
                                // ID is looked up again. On failure the member is left out of the
                                // previous targets entirely.
                                JiinResponse res = JiinProtocolHelper.addJiinNInfo(tempUopk + "%", true, false);
                                long photoid = -1;
                                if (res.isSuccess()) {
                                    String outm = (String) res.getParamMap(0).get(JiinResponse.KEY_OUTPUTMODE);
                                    JiinDataManager.getInstance(activityPopup_).parseResponse("_frndsRequest",
                                            outm, res.getParamMap(0), -1, res);

                                    bm.setId(MoimDBAdapter.getInstance(activityPopup_).getMemberID(tempUopk, bm));
                                    // A photo is downloaded and saved only when none is cached
                                    // locally. If no new photo ID above zero results, the photoID
                                    // column of the member's DB row supplies the thumbnail
                                    // instead.
                                    if (!JiinDataManager.getInstance(activityPopup_).isExistsLocalCachedPhoto(tempUopk, true)) {
                                        res = JiinProtocolHelper.getProfilePhoto(tempUopk, true, false);
                                        photoid = JiinDataManager.getInstance(activityPopup_).saveProfilePhotoLocalChache(res);
                                    }
                                    if (photoid > 0) {
                                        bm.thumbData = MoimDBAdapter.getInstance(activityPopup_).getPhoto(photoid, "9");
                                    } else {
                                        Cursor c = MoimDBAdapter.getInstance(activityPopup_).getMemberInfo(tempUopk);
                                        int fiPhoto = c.getColumnIndex("photoID");
                                        long memberPhotoId;
                                        if (c.isNull(fiPhoto)) {
                                            memberPhotoId = 0;
                                        } else {
                                            memberPhotoId = c.getLong(fiPhoto);
                                        }
                                        c.close();
                                        if (memberPhotoId > 0) {
                                            bm.thumbData = MoimDBAdapter.getInstance(activityPopup_).getPhoto(memberPhotoId, "9");
                                        }
                                    }
                                    tempTargetArr.add(bm);
                                }

                            } else {

                                // Members already in the DB take their thumbnail only from the
                                // photo stored in their row; a null or zero photoID leaves
                                // thumbData unset.
                                Cursor c = MoimDBAdapter.getInstance(activityPopup_).getMemberInfo(tempUopk);
                                int photoIdx = c.getColumnIndex("photoID");
                                long photoId;
                                if (c.isNull(photoIdx)) {
                                    photoId = 0;
                                } else {
                                    photoId = c.getLong(photoIdx);
                                }
                                c.close();
                                if (photoId > 0) {
                                    bm.thumbData = MoimDBAdapter.getInstance(activityPopup_).getPhoto(photoId, "9");
                                }
                                tempTargetArr.add(bm);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while parsing or loading one entry drops only that entry;
                        // the loop goes on with the next one.
                        continue;
                    }
                }
            }
        }

        // _existPrevTarget starts all false, with one slot per target that was kept.
        _prevTargets = tempTargetArr.toArray(new BaseMember[0]);
        _cntPrevTarget = tempTargetArr.size();
        _existPrevTarget = new boolean[_cntPrevTarget];

        mAdapter.prevTargets(_prevTargets);
    }

    /**
     * With Wi-Fi connected, the list is cleared and an asynchronous same-AP search starts, using
     * the BSSID from the first array entry. Rows come back through processResponse and completion
     * through updateUI.
     */
    public void initData() {
        _tabTitle = getString(R.string.lb_common_peoples);

        if (NetUtils.isWifiConnected(activityPopup_)) {
            String[] wifiInfo4Prs = NetUtils.Get_WIFIInfo4PRS(activityPopup_);
            String curWifiBSsid = wifiInfo4Prs[0];
            _tabTitle = wifiInfo4Prs[1];
            itemList.clear();

            // From Honeycomb on, AsyncTask.execute runs tasks one after another, so the
            // thread-pool executor is used to let this search run alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new DoJiinNetWorker(activityPopup_, this, true)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
                                Integer.toString(JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP), curWifiBSsid, "0"});
            } else {
                new DoJiinNetWorker(activityPopup_, this, true).execute(new String[]{
                        Integer.toString(JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP), curWifiBSsid, "0"});
            }

        } else {
            // Without Wi-Fi no search runs. The list becomes just the previous targets, with a
            // placeholder member of ID -1 at position 0. If there are no previous targets, nothing
            // is touched and the list stays empty.
            if (_prevTargets != null && _prevTargets.length > 0) {
                itemList.clear();
                for (int i = 0; i < _prevTargets.length; i++)
                    itemList.add(_prevTargets[i]);
                if (itemList.size() > 0)
                    itemList.add(0, new BaseMember(-1, "", "", "-1", -1));
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parentview, View childview, int position, long id) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean refreshUI(int type, String... strData) {
        return false;
    }

    /**
     * Called for rows of the same-AP search; outmode "100" marks a member row. Each row becomes a
     * BaseMember with a name, profile text and type, and gets a thumbnail. It is appended to
     * itemList without notifying the adapter; updateUI does that once at the end. It also marks
     * the matching previous target as seen.
     */
    @Override
    public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) {
        // Once the fragment is detached, every step is skipped and true is returned.
        if (!isAdded()) {
            return true;
        }

        if (cmdType == CMDTYPE_JIIN) {
            if (_command.equals(String.valueOf(JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP)) && outmode.equals("100")) {
                long uopk = ProtocolTools.getLongValue(resParams, "PL1", 0);
                String name = ProtocolTools.getStringValue(resParams, "PSX1");
                String smalltalk = ProtocolTools.getStringValue(resParams, "PSX2");

                ProtocolTools.getStringValue(resParams, "PSX3");
                ProtocolTools.getStringValue(resParams, "PS1");

                int existPhoto = ProtocolTools.getIntValue(resParams, "PI1", 0);
                int type = ProtocolTools.getIntValue(resParams, "PI2", 0);
                BaseMember bm = new BaseMember("", name);
                bm.setUOPK(uopk);
                bm.setId(MoimDBAdapter.getInstance(activityPopup_).getMemberID(uopk, bm));
                bm.setProfileInfo(smalltalk);
                bm.setType(type);
                // For members not yet in the local DB, a photo is loaded only when the server
                // reports one (PI1 equal to 1). The DB row's photoID is the fallback when no new
                // photo ID above zero was saved.
                if (bm.getId() <= 0) {
                    if (existPhoto == 1) {
                        long photoid = -1;
                        if (!JiinDataManager.getInstance(activityPopup_).isExistsLocalCachedPhoto(uopk, true)) {
                            JiinResponse res = JiinProtocolHelper.getProfilePhoto(uopk, true, false);
                            photoid = JiinDataManager.getInstance(activityPopup_).saveProfilePhotoLocalChache(res);
                        }
                        if (photoid <= 0) {
                            Cursor c = MoimDBAdapter.getInstance(activityPopup_).getMemberInfo(uopk);
                            int photoIdx = c.getColumnIndex("photoID");
                            if (!c.moveToFirst() || c.isNull(photoIdx)) {
                                photoid = 0;
                            } else {
                                photoid = c.getLong(photoIdx);
                            }
                            c.close();
                        }
                        if (photoid > 0) {
                            bm.thumbData = MoimDBAdapter.getInstance(activityPopup_).getPhoto(photoid, "9");
                        }
                    }
                } else {
                    Cursor c = MoimDBAdapter.getInstance(activityPopup_).getMemberInfo(uopk);
                    int photoIdx = c.getColumnIndex("photoID");
                    long photoId;
                    if (c.isNull(photoIdx)) {
                        photoId = 0;
                    } else {
                        photoId = c.getLong(photoIdx);
                    }
                    c.close();
                    if (photoId > 0) {
                        bm.thumbData = MoimDBAdapter.getInstance(activityPopup_).getPhoto(photoId, "9");
                    }
                }
                itemList.add(bm);

                // The search stops at the first matching UOPK. The flag keeps updateUI from
                // appending that previous target a second time.
                for (int i = 0; i < _cntPrevTarget; i++) {
                    if (_prevTargets[i].getUOPK() == bm.getUOPK()) {
                        _existPrevTarget[i] = true;
                        break;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void preExecute(int cmdType, String... strData) {
    }

    /**
     * Completes the search list. It appends each previous target that no search row matched, then
     * inserts the ID -1 placeholder at position 0 only if the list is non-empty. Finally it
     * notifies the adapter once for all rows gathered in processResponse.
     */
    @Override
    public boolean updateUI(int cmdType, String... strData) {
        if (!isAdded()) {
            return true;
        }

        if (cmdType == CMDTYPE_JIIN) {
            if (strData[0].equals(String.valueOf(JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP)) && strData[1].equals("0")) {
                for (int i = 0; i < _cntPrevTarget; i++) {
                    if (!_existPrevTarget[i]) {
                        itemList.add(_prevTargets[i]);
                    }
                }

                if (itemList.size() > 0) {
                    itemList.add(0, new BaseMember(-1, "", "", "-1", -1));
                }
                mAdapter.notifyDataSetChanged();

                return true;
            }
        }
        return false;
    }

    /**
     * Worked example: with checked members of UOPK 42 and 77 this returns "11;42%11;77%", the
     * format initPrevTargets parses. It also replaces "_selItems" on the activity intent with the
     * checked members. With no adapter or nothing checked it returns "11;-1%". In that case only
     * the two invite select types drop "_selItems"; other types keep what the caller passed.
     */
    @Override
    public String getSelectedTargets() {
        int checkedCnt = (mAdapter != null) ? mAdapter.getCheckedItemCount() : 0;
        if (mAdapter != null && checkedCnt > 0) {
            BaseMember[] checkedItems = mAdapter.getCheckedItem();
            StringBuffer targetPks = new StringBuffer();
            for (int i = 0; i < checkedCnt; i++) {
                targetPks.append(11).append(";");
                targetPks.append(checkedItems[i].getUOPK()).append("%");
            }

            activityPopup_.getIntent().removeExtra("_selItems");
            activityPopup_.getIntent().putParcelableArrayListExtra("_selItems",
                    new ArrayList<BaseMember>(Arrays.asList(checkedItems)));

            return targetPks.toString();
        } else {
            if (_selectType == WifiSelectTargetActivity.SELECT_TYPE_FRIENDS_INVITE_ACTIVITY_GROUP || _selectType == WifiSelectTargetActivity.SELECT_TYPE_FRIENDS_INVITE_ACTIVITY_FRIEND) {
                activityPopup_.getIntent().removeExtra("_selItems");
            }
            return "11;-1%";
        }
    }

    /**
     * Cancels with no result data; the title bar's left button routes here. Always returns true.
     */
    public boolean onBackPressed() {
        activityPopup_.setResult(Activity.RESULT_CANCELED);
        activityPopup_.finish();
        return true;
    }
}
