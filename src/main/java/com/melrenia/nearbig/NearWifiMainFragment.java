/*
 * A fragment that hosts three sub-tabs (tag, connect, free) and swaps the matching child fragment
 * into R.id.fragment_place whenever a tab button is clicked. Before each child is created, onClick
 * rewrites the EXEC_MODE and "_isPopup" extras on the host activity's intent, so the intent
 * carries the mode of the selected tab. onCreateView must run first, because it captures the
 * activity and the buttons that onClick uses. onActivityCreated then creates the Bundle handed to
 * every child. onResume selects the tag tab by default while no child has been chosen yet.
 */
package com.melrenia.nearbig;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrenia.app.badge.BadgeButton;
import com.melrenia.nearbig.board.BoardListViewLmFragment;
import com.melrenia.nearbig.wifitag.WifiFreeListFragment;

/**
 * <PRE>
 * 1. Comment : NEARBIG WIFI TAG 처리 페이지
 * </PRE>
 *
 */
public class NearWifiMainFragment extends EzFragment implements View.OnClickListener {
    /**
     * Set in each onCreateView, so getInstance returns the fragment whose view was created most
     * recently, or null if none has been created yet.
     */
    private static NearWifiMainFragment _instance = null;

    public static NearWifiMainFragment getInstance() {
        return _instance;
    }

    /**
     * The child fragment currently placed in R.id.fragment_place. It stays null until the first
     * tab click, and onResume relies on that null to pick the default tab.
     */
    private Fragment fr;
    /**
     * The host activity, captured in onCreateView; every branch of onClick writes its intent
     * extras, so onClick needs onCreateView to have run.
     */
    private Activity activityPopup_ = null;
    /**
     * Created in onActivityCreated and passed to setArguments for each child fragment that onClick
     * creates.
     */
    private Bundle _bundle = null;

    /**
     * The three tab buttons; onClick marks exactly one as selected with the "on" text color and
     * the other two as "off".
     */
    BadgeButton btnSF0, btnSF1, btnSF2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _instance = this;

        activityPopup_ = getActivity();
        // The intent starts in WIFI mode and not as a popup, matching the tag tab that onResume
        // selects by default.
        activityPopup_.getIntent().putExtra(NearbigDef.EXEC_MODE, NearbigDef.EXEC_NFTYPE_WIFI);
        activityPopup_.getIntent().putExtra("_isPopup", false);

        View view = inflater.inflate(R.layout.near_wifi_main_fragment, container, false);

        // The tab row is hidden in the layout until it is made visible here.
        view.findViewById(R.id.button_layout_wifitab).setVisibility(View.VISIBLE);

        btnSF0 = (BadgeButton) view.findViewById(R.id.btnSTF0);
        btnSF0.setText(getString(R.string.lb_common_tag));
        btnSF0.setOnClickListener(this);

        btnSF1 = (BadgeButton) view.findViewById(R.id.btnSTF1);
        btnSF1.setText(getString(R.string.lb_common_connect));
        btnSF1.setOnClickListener(this);

        btnSF2 = (BadgeButton) view.findViewById(R.id.btnSTF2);
        btnSF2.setText(getString(R.string.lb_common_free));
        btnSF2.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView and before onResume, so the bundle exists by the time onResume's
        // default click uses it.
        _bundle = new Bundle();
        activityPopup_.getWindow();
    }

    @Override
    public void onClick(View v) {
        FragmentManager fm = getFragmentManager();

        // Each branch sets the intent's mode (WIFI, CONNECT or FREE) before creating its child,
        // then updates the selected state and colors of all three buttons.
        if (v.getId() == R.id.btnSTF0) {
            //Board List
            activityPopup_.getIntent().removeExtra(NearbigDef.EXEC_MODE);
            activityPopup_.getIntent().removeExtra("_isPopup");
            activityPopup_.getIntent().putExtra(NearbigDef.EXEC_MODE, NearbigDef.EXEC_NFTYPE_WIFI);
            activityPopup_.getIntent().putExtra("_isPopup", false);

            // Calls onDestroy on the old child directly and drops the reference, then a new child
            // of the tab's type is built.
            if (fr != null){
                fr.onDestroy();
                fr = null;
            }
            fr = new BoardListViewLmFragment();
            fr.setArguments(_bundle);

            btnSF0.setSelected(true);
            btnSF1.setSelected(false);
            btnSF2.setSelected(false);
            btnSF0.setTextColor(getResources().getColor(R.color.subtab_button_font_on));
            btnSF1.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
            btnSF2.setTextColor(getResources().getColor(R.color.subtab_button_font_off));

        } else if (v.getId() == R.id.btnSTF1) {
            // Connect
            activityPopup_.getIntent().removeExtra(NearbigDef.EXEC_MODE);
            activityPopup_.getIntent().removeExtra("_isPopup");
            activityPopup_.getIntent().putExtra(NearbigDef.EXEC_MODE, NearbigDef.EXEC_NFTYPE_CONNECT);
            activityPopup_.getIntent().putExtra("_isPopup", false);

            if (fr != null){
                fr.onDestroy();
                fr = null;
            }
            fr = new NearWifiSearchConnectFragment();
            fr.setArguments(_bundle);

            btnSF0.setSelected(false);
            btnSF1.setSelected(true);
            btnSF2.setSelected(false);

            btnSF0.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
            btnSF1.setTextColor(getResources().getColor(R.color.subtab_button_font_on));
            btnSF2.setTextColor(getResources().getColor(R.color.subtab_button_font_off));

        } else  if(v.getId() == R.id.btnSTF2){
            // free network wifi list
            activityPopup_.getIntent().removeExtra(NearbigDef.EXEC_MODE);
            activityPopup_.getIntent().removeExtra("_isPopup");
            activityPopup_.getIntent().putExtra(NearbigDef.EXEC_MODE, NearbigDef.EXEC_NFTYPE_FREE);
            activityPopup_.getIntent().putExtra("_isPopup", false);

            if (fr != null){
                fr.onDestroy();
                fr = null;
            }
            fr = new WifiFreeListFragment();

            fr.setArguments(_bundle);

            btnSF0.setSelected(false);
            btnSF1.setSelected(false);
            btnSF2.setSelected(true);

            btnSF0.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
            btnSF1.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
            btnSF2.setTextColor(getResources().getColor(R.color.subtab_button_font_on));

        }

        // If the clicked id matches none of the three buttons, fr is not reassigned, so this
        // places the previous child again.
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_place, fr);


        fragmentTransaction.commit();
    }

    @Override
    public boolean refreshUI(int type, String... strData) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The default tab is chosen only while the fragment is visible and no child exists yet;
        // later resumes keep the tab the user picked.
        if(isVisible() && fr == null)
            onClick(btnSF0); // default is Board List
    }
}
