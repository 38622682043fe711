package com.melrenia.nearbig.board;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import com.melrenia.app.EzButton;
import com.melrenia.app.badge.BadgeButton;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.NewMoimInputActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;
import net.londatiga.android.OnActionItemClickListener;
import net.londatiga.android.QuickActionBase;

/**
 * Board list fragment whose filter popups set the board type and category PK, then reload the list
 * from scratch.
 */
public class BoardListViewLmFragment extends EzFragment implements AsyncTaskerUIListener,
                RefreshUIListener, View.OnClickListener, CustmDialogListener,
                AbsListView.OnScrollListener, FileDownloadRequestListener 
{

	public ArrayList<BoardItem>		mItems;

	private PullToRefreshListView 	mLvBoardView = null;

	private int 					_sType = -1;

	private long                    _targetPk = -1;                                                    

	private Activity				activityPopup_ = null;

	private LinearLayout			_headerLayout = null;

	private LinearLayout			_headerLayoutList = null;

	private long					_prevFilterActionId = -1;


    /**
     * 게시물 필터 클릭 리스너
     */
    private OnActionItemClickListener _filterItemClick = new OnActionItemClickListener() {

        @Override
        public void onItemClick(QuickActionBase source, int pos, final long actionId) {
        	
        	// Picking the filter already in effect does nothing, so the list is not reloaded.
        	if(_prevFilterActionId == actionId){
          		return;
        	}
            // Only some branches reset _targetPk; -1 and -11 keep the PK from an earlier category
            // choice.
            if (actionId == -1) {
                    //전체
                    _sType = -1;
            } else if (actionId == -2) {
                    //주변모임
                    _sType = 0;
                    _targetPk = -1;
            } else if (actionId == -5) {
            		//최신등록모임
            		_sType = 10;
                    _targetPk = -1;
            } else if (actionId == -10) {
                    //이야기팟
                    _sType = 2;
                    _targetPk = -1;
            } else if (actionId == -11) {
                    //모임 
                    _sType = 3;
            } else {
                    // Any id not matched above is taken as a category PK.
                    _sType = 1;
                    //카테고리, 히든 정보로 일반 카테고리 PK 담음
                    _targetPk = actionId;
            }

            // The old items are cleared before the pull-down refresh so results from the previous
            // filter are not kept.
            mItems.clear();
            _refreshListner4Board.onPullDownToRefresh(mLvBoardView);

            EzButton btnRight = (EzButton)getActivity().findViewById(R.id.ctbar_btnright);
            if( btnRight != null ) {
            	
						if(source.getActionItem(pos).getIcon() != null){
					    	// The cast requires the action icon to be a BitmapDrawable; any other
					    	// Drawable throws ClassCastException.
					    	Bitmap bitmapLock = ((BitmapDrawable)source.getActionItem(pos).getIcon()).getBitmap();
					    	Rect tempRect = new Rect();
					    	Paint tempPaint = btnRight.getPaint();
					    	tempPaint.getTextBounds(source.getActionItem(pos).getTitle(), 0, source.getActionItem(pos).getTitle().length(), tempRect);
					    	int pointPixelHeight = tempRect.height();
					    	float ff =1.0f*pointPixelHeight/bitmapLock.getHeight();

					    	int imgW = bitmapLock.getWidth();
					    	int imgH = bitmapLock.getHeight();
					    	// The icon is scaled to the measured text height, e.g. a 48x96 icon
					    	// with 24px text gives a factor of 0.25 and a 12x24 image; the
					    	// compound int assignments truncate fractional pixels.
					    	float newff = 1.0f*pointPixelHeight/imgH;
					    	imgW *=newff;
					    	imgH *=newff;

					    	Bitmap tempBit = Bitmap.createScaledBitmap(bitmapLock, imgW, imgH, true);
					    	Drawable tempDrawable = new BitmapDrawable(getResources(), tempBit);
					    	tempDrawable.setBounds(0, 0, imgW, imgH);
					    	// The leading space is a placeholder that the ImageSpan on range 0..1
					    	// draws over.
					    	Spannable buttonLabel = new SpannableString(" " + source.getActionItem(pos).getTitle());
					    	buttonLabel.setSpan(new ImageSpan(tempDrawable, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	
					    	btnRight.setText(buttonLabel);
						}else{
					    	btnRight.setText( source.getActionItem(pos).getTitle());
						}
				

            }

            // This is recorded only after the reload, so the early return above matches the filter
            // now shown.
            _prevFilterActionId = actionId;
        }
    };

    /**
     * 헤더뷰 게시물 필터 클릭 리스너
     */
    private OnActionItemClickListener _filterItemClick4HeaderView = new OnActionItemClickListener() {

        @Override
        public void onItemClick(QuickActionBase source, int pos, final long actionId) {

        	if(_prevFilterActionId == actionId){
        		return;
        	}
        	
        	// -901 opens the new moim screen without changing the filter or the last id, so
        	// choosing it again opens the screen again.
        	if (actionId == -901) {
            		//새 모임 등록 화면 열기
        		Intent it = new Intent(activityPopup_, NewMoimInputActivity.class);
        		// SINGLE_TOP reuses the screen if it is already on top instead of stacking
        		// another.
        		it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		startActivity(it);

        	}else{
	            if (actionId == -1) {
	                    //전체
	                    _sType = -1;
	                    _targetPk = -1;
	            } else if (actionId == -2) {
	                    //주변모임
	                    _sType = 0;
	                    _targetPk = -1;
	            } else if (actionId == -3) {
            		//오늘발행
            		_sType = -3;
	            } else if (actionId == -10) {
	                    //이야기팟
	                    _sType = 2;
	                    _targetPk = -1;
	            } else if (actionId == -11) {
	                    //모임 
	                    _sType = 3;
	            } else {
	                    _sType = 1;
	                    //카테고리, 히든 정보로 일반 카테고리 PK 담음
	                    _targetPk = actionId;
	            }
	
	            mItems.clear();
	            _refreshListner4Board.onPullDownToRefresh(mLvBoardView);
	
	
	            // Both header layouts carry a btnSTFZ0 and are updated the same way so they show
	            // the same filter.
	            BadgeButton btnSTFZ0 = (BadgeButton)_headerLayout.findViewById(R.id.btnSTFZ0);
	            if(btnSTFZ0 != null ){
	            	if(source.getActionItem(pos).getIcon() != null){
	            		btnSTFZ0.setLeftDrawble(source.getActionItem(pos).getIcon());
					}else{
	            		btnSTFZ0.setLeftDrawble(null);
					}
	            	btnSTFZ0.setText(source.getActionItem(pos).getTitle());
	            	btnSTFZ0.invalidate();
	            }
	            btnSTFZ0 = (BadgeButton)_headerLayoutList.findViewById(R.id.btnSTFZ0);
	            if(btnSTFZ0 != null ){
	            	if(source.getActionItem(pos).getIcon() != null){
	            		btnSTFZ0.setLeftDrawble(source.getActionItem(pos).getIcon());
					}else{
	            		btnSTFZ0.setLeftDrawble(null);
					}
	            	btnSTFZ0.setText(source.getActionItem(pos).getTitle());
	            	btnSTFZ0.invalidate();
	
	            }
	            _prevFilterActionId = actionId;
        	}
       }
    };

}
