/*
 * Shows a grid of images fetched over the network and hands back the URL of the single image the
 * user picks. onCreate sets the orientation and the custom title bar, where the left button
 * cancels and the right button returns the current selection. init() then starts a DoMoimNetWorker
 * for command 965 with this activity as its listener. preExecute must run before processResponse,
 * because it creates dataT, and processResponse appends one item to dataT for each "966" response.
 * updateUI for 965 moves the collected items into the adapter. _selectedItem is shared between
 * onItemClick and the OK button.
 */
package com.melrenia.nearbig.gallery;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.melrenia.app.EzButton;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoMoimNetWorker;

import java.util.ArrayList;
import java.util.Map;

import org.askerov.dynamicgrid.DynamicGridView;

public class EzImagePickerNet extends EzActivity
        implements EzGalleryDefines, AdapterView.OnItemClickListener, AsyncTaskerUIListener {

    Handler handler;
    DynamicGridView gridGallery;

    Button btnGalleryPick;
    Button btnGalleryPickMul;

    String action;

    CustomGalleryNet _selectedItem = null;

    EzImageAdapterNet adapter;

    ImageView imgSinglePick;
    ViewSwitcher viewSwitcher;

    private int imageType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Screen mode 1 forces portrait and 2 forces landscape; any other value lets the sensor
        // decide.
        NMConfiguration conf = NMConfiguration.getInstance(this);
        if (conf.getScreenMode() == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (conf.getScreenMode() == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        setTheme(R.style.custom_titlebar);

        // Window features have to be requested before content is set, so this comes ahead of
        // setContentView.
        boolean _customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_image_picker);

        Intent intent = getIntent();
        _execMode = intent.getIntExtra("_execMode", 0);
        action = intent.getAction();

        // An imageType of 1 switches the grid to two columns in init(); every other value keeps
        // three.
        imageType = intent.getIntExtra("ezgallery.set.target", 0);

        // If the custom title is not supported, no cancel or OK buttons get wired, so the user can
        // only leave with back and no result is set.
        if (_customTitleSupported) {

            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                    R.layout.titlebar_left);

            findViewById(R.id.tvLabel).setVisibility(View.GONE);
            findViewById(R.id.btnAdd).setVisibility(View.GONE);

            EzButton btnLeft = (EzButton)findViewById(R.id.ctbar_btnleft);
            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult( RESULT_CANCELED );
                    finish();
                }
            });

            btnLeft.setText( R.string.lb_clp_ip_image_select );

            EzButton btnRight = (EzButton)findViewById(R.id.ctbar_btnright);
            btnRight.setText( R.string.lb_ok );

            btnRight.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // nothing picked yet
                    if( _selectedItem == null ) return;

                    // Only one item can be selected, so the result carries a single imgUrl string
                    // even though the key reads as plural.
                    Intent _tResult = new Intent();
                    _tResult.putExtra( "ezgallery.return.paths", _selectedItem.imgUrl );
                    setResult( RESULT_OK, _tResult);
                    finish();

                }
            });
        }

        init();

        // gridGallery is only assigned inside init(), so this call has to come after it or it
        // would receive null.
        registerForContextMenu(gridGallery);
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back first leaves edit mode; only a second press closes the activity.
        if (gridGallery.isEditMode()) {
            gridGallery.stopEditMode();
        } else {
            super.onBackPressed();
        }
    }

    public static final int QUICK_MENU_ALLMEMBS = 50;
    public static final int QUICK_MENU_JUSTFRNDS = 51;
    public static final int QUICK_MENU_ONEMOIM = 52;
    public static final int QUICK_MENU_CHECKDIRECT = 55;
    public static final int QUICK_MENU_CHECKPRIVATE = 56;

    private void init() {

        handler = new Handler();

        gridGallery = (DynamicGridView) findViewById(R.id.gridGallery);

        // The same column count goes to the adapter, which presumably sizes its cells with it.
        int columCount = 3;
        if( imageType == 1 ) columCount = 2;

        gridGallery.setNumColumns( columCount );
        gridGallery.setFastScrollEnabled(true);
        adapter = new EzImageAdapterNet(getApplicationContext(), new ArrayList(), columCount );
        gridGallery.setAdapter(adapter);
        gridGallery.setOnItemClickListener(EzImagePickerNet.this);

        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        // Child 1 stays on screen until updateUI finds at least one item; an empty result leaves
        // it showing.
        viewSwitcher.setDisplayedChild(1);

        imgSinglePick = (ImageView) findViewById(R.id.imgSinglePick);

        // request the gallery list (command 965)
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool is
            // used to avoid queuing behind other tasks. The arguments are the command "965" and
            // "-1".
            new DoMoimNetWorker(EzImagePickerNet.this, EzImagePickerNet.this, true)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + 965, "-1");
        } else {
            new DoMoimNetWorker(EzImagePickerNet.this, EzImagePickerNet.this, true).execute("" + 965, "-1");
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Clearing the previous flag before setting the new one keeps at most one item marked;
        // notifyDataSetChanged then redraws both cells.
        if( _selectedItem != null ) _selectedItem.isSeleted = false;

        _selectedItem = adapter.getItem( position );

        _selectedItem.isSeleted = true;

        adapter.notifyDataSetChanged();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Buffer for one 965 request: preExecute replaces it and updateUI copies it into the adapter.
     */
    ArrayList<CustomGalleryNet> dataT = null;

    @Override
    public boolean processResponse(int cmdType, String cmd, String outMode, Map resParam ) {

        if( cmdType == CMDTYPE_MOIM ) {

            if( outMode.equals( "966" ) ) {

                // Missing numeric keys fall back to 0.
                long gno = ProtocolTools.getLongValue(resParam, "PL1", 0L );
                long itemno = ProtocolTools.getLongValue(resParam, "PL2", 0L );
                String name = ProtocolTools.getStringValue(resParam, "PSX1");
                String imgeurl = ProtocolTools.getStringValue(resParam, "PSX2");
                String refer = ProtocolTools.getStringValue(resParam, "PSX3");
                String thumburl = ProtocolTools.getStringValue(resParam, "PSX4");

                CustomGalleryNet item = new CustomGalleryNet( itemno, gno, imgeurl, name, refer, thumburl );

                dataT.add( item );
            }

        }

        // Returns false for every response, handled or not.
        return false;
    }

    @Override
    public void preExecute(int cmdType, String... strData) {

        dataT = new ArrayList<CustomGalleryNet>();
    }

    @Override
    public boolean updateUI(int cmdType, String... strData) {

        if( strData != null ) {

            int _cmd = -1;

            try {
                // A first argument that is not a number leaves _cmd at -1, so nothing is added.
                _cmd = Integer.parseInt(strData[0]);
            } catch( Exception _e ) {}

            if( _cmd == 965 ) {

                if( dataT != null && dataT.size() > 0 ) {

                    viewSwitcher.setDisplayedChild(0);
                    adapter.addAll( dataT );
                }

            }

        }

        return true;
    }
}
