package com.melrenia.nearbig.setting;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.melrenia.app.EzButton;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.GroupMemberAdapter;
import com.melrenia.nearbig.ImageDownloaderSetter;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ImageUtils;
import java.util.ArrayList;

public class SettingProfileActivity extends EzActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ImageDownloaderSetter,
        AsyncTaskerUIListener, CustmDialogListener, RefreshUIListener {
    private ListView mlist = null;
    private int _groupViewType;
    private GroupMemberAdapter mAdapter;
    private MoimInfo _moimInfo = null;

    /**
     * Builds the profile header for a group the user has not joined yet, offering join and reject.
     * _moimInfo must already be set, since it is read with no null check.
     */
    private void initPNDGroupProfile() {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout profileVG = (LinearLayout) findViewById(R.id.list_header);
        profileVG.addView(inflater.inflate(R.layout.setting_profile, null),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button btnPositive = (Button) findViewById(R.id.btnPositive);
        Button btnNegative = (Button) findViewById(R.id.btnNegative);
        _groupViewType = 9;
        EzButton btnLeft = (EzButton) findViewById(R.id.ctbar_btnleft);
        btnLeft.setText(R.string.lb_common_group_reqest);

        btnPositive.setVisibility(View.VISIBLE);
        btnPositive.setText(R.string.lb_common_join);
        btnPositive.setOnClickListener(this);
        btnPositive.setTag("_joinGroup");

        btnNegative.setVisibility(View.VISIBLE);
        btnNegative.setText(R.string.lb_moim_reject);
        btnNegative.setOnClickListener(this);
        btnNegative.setTag("_rejectGroup");
        // For a pending join request the join button is hidden. The negative button is relabelled
        // and retagged so it no longer carries _rejectGroup.
        if (_moimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_REQJOIN) {
            btnPositive.setVisibility(View.GONE);
            btnNegative.setText(R.string.lb_cancel);
            btnNegative.setTag("_cancelReqJoinGroup");
        }

        TextView tvP = (TextView) profileVG.findViewById(R.id.tv_phonenum);
        EditText edP = (EditText) profileVG.findViewById(R.id.ed_phonenum);
        EditText etM = (EditText) profileVG.findViewById(R.id.et_message);
        ImageView iv = (ImageView) profileVG.findViewById(R.id.iv_profile);

        TextView tvL = (TextView) findViewById(R.id.tv_label1);
        tvL.setText(R.string.lb_common_groupname);// 그룹명
        tvP.setVisibility(View.GONE);
        edP.setText(_moimInfo.getTitle());
        edP.setTag("group_title");
        edP.setOnClickListener(this);
        edP.setVisibility(View.VISIBLE);
        edP.requestFocus();
        findViewById(R.id.ll_nameinfo).setVisibility(View.GONE);
        findViewById(R.id.tv_nameinfo_div).setVisibility(View.GONE);
        TextView tvL2 = (TextView) findViewById(R.id.tv_label2);
        tvL2.setText(R.string.lb_common_notify);// 공지사항
        etM.setText(_moimInfo.getMemo());
        etM.setTag("group_memo");
        etM.setOnClickListener(this);
        findViewById(R.id.ll_extinfo).setVisibility(View.VISIBLE);
        TextView tvGOwner = (TextView) profileVG.findViewById(R.id.tv_groupowner);
        TextView tvGInfo = (TextView) profileVG.findViewById(R.id.tv_groupinfo);
        tvGOwner.setText(_moimInfo.getOwnerInfo(this));
        tvGInfo.setText(_moimInfo.getMemberInfo(this));

        profileVG.findViewById(R.id.btnPositive1).setVisibility(View.GONE);
        profileVG.findViewById(R.id.btnNegative1).setVisibility(View.GONE);
        // A photo id of 0 or less means no stored photo, so the default group icon is shown. If
        // the stored blob is missing, the image view is left as it was.
        if (_moimInfo.getPhotoid() > 0) {
            byte[] blob = MoimDBAdapter.getInstance(this).getPhoto(_moimInfo.getPhotoid(), "9");
            if (blob != null) {
                Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
                iv.setImageBitmap(bmp);
            }
        } else {
            iv.setImageResource(R.drawable.icon_moim2);
        }

        findViewById(R.id.ll_birth).setVisibility(View.GONE);

        mlist = (ListView) findViewById(R.id.mylist);
        // With a join request outstanding, no pending-member list is shown or fetched.
        if (_moimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_REQJOIN) {
            mlist.setVisibility(View.GONE);
        } else {
            String membs = _moimInfo.getPendingMembers();
            if (membs == null) {
                // pending members not cached yet: request them from the server (action 323)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // From Honeycomb on, plain execute() runs tasks one at a time. The thread pool
                    // lets this fetch run alongside other tasks; older versions only have
                    // execute().
                    new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
                            Integer.toString(323), _moimInfo.getGPK()
                    });
                } else {
                    new DoMoimNetWorker(this, this, true).execute(new String[] {
                            Integer.toString(323), _moimInfo.getGPK()
                    });

                }
            } else {
                initPendingGroupMemberData();
            }
            // The click and context-menu hooks are attached even while the member fetch is still
            // running.
            mlist.setOnItemClickListener(this);
            registerForContextMenu(mlist);
        }
        // The header is read-only here: the name and notice are disabled, but the image still
        // takes clicks.
        profileVG.findViewById(R.id.tv_profileModifiy).setVisibility(View.INVISIBLE);
        edP.setBackgroundResource(R.color.transparent_background);
        edP.setEnabled(false);
        etM.setFocusable(false);
        etM.setEnabled(false);
        iv.setOnClickListener(this);
    }

    /**
     * Turns the cached pending-member string into rows for the list. mlist must already be set.
     */
    private void initPendingGroupMemberData() {
        ArrayList<BaseMember> members = new ArrayList<BaseMember>();
        MoimDataManager.getInstance(this).setPendingMembers(members, _moimInfo.getPendingMembers());
        String[] columns = new String[] {
                "_id", "name", "phone", "uopk", "photoid"
        };
        MatrixCursor mDBCursor = new MatrixCursor(columns);
        BaseMember bm = null;
        for (int i = 0; i < members.size(); i++) {
            bm = members.get(i);

            // Row ids are the position plus one, so the third member gets _id 3.
            mDBCursor.addRow(new Object[] {
                    Long.valueOf(i + 1), bm.getName(), bm.getPhoneNum(), Long.valueOf(bm.getUOPK()), Long.valueOf(bm.getPhotoid())
            });
        }
        mAdapter = new GroupMemberAdapter(this, R.layout.groupmember_item, mDBCursor, _execMode, this, null);
        mAdapter.setMoimInfo(_moimInfo);
        mlist.setAdapter(mAdapter);
        // An empty list is made INVISIBLE, so it still keeps its space. A non-empty list is sized
        // to fit all its rows.
        if (mAdapter.getCount() == 0) {
            mlist.setVisibility(View.INVISIBLE);
        } else {
            AndroidTools.setListViewHeightBasedOnChildren(mlist, true);
        }
    }
}
