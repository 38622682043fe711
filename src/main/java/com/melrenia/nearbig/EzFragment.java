/*
 * Fragment version of EzActivity's background-action bookkeeping, with onStop in place of
 * onUserLeaveHint. onStop only acts while the fragment is visible: it either uses up one pending
 * user request or, when the whole app has left the foreground, resets the lock-check state.
 * onResume asks for the lock check only when the host is NeMoimActivity. setUserVisibleHint(true)
 * calls onResume directly, so a fragment that becomes visible without a lifecycle resume still
 * runs the lock and counter checks.
 */
package com.melrenia.nearbig;

import android.app.Fragment;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.util.AndroidTools;

abstract public class EzFragment extends Fragment implements NearbigDef, RefreshUIListener {
	
	// 실행모드 ExecMode
	protected int _execMode=0;
	public int getExecMode() { return _execMode; }
	
	// 사용자 동작 : 백그라운드 동작이 실행되는 것을 인정.
	protected boolean _bUserRequestedAction = false;
	private   int _bUserRequestActionLock = 0;
	public void setUserRequestAction() {
		_bUserRequestedAction=true;
		_bUserRequestActionLock ++;
		((NearBigApplication)getActivity().getApplication()).checkBackgroundLock(true);
	}
	
	// Fragment가 동작을 멈출 때 호출되는 콜백
	@Override public void onStop() {
        super.onStop();
        
        // Hidden fragments skip this, so only the visible one consumes a pending request or resets
        // the lock check.
        if (isVisible()) {
			if (_bUserRequestedAction) {
				_bUserRequestedAction = false;
				_bUserRequestActionLock --;
				((NearBigApplication)getActivity().getApplication()).checkBackgroundLock(true);
			} else {
				// 전체가 백그라운드인 경우 처리되어야 함.
				 if (!AndroidTools.isForegrdound(this.getActivity())) {
					 NMConfiguration.getInstance(this.getActivity()).setLockCheckReset();
				 }
			}
		}
    }
	
	@Override
	public void onResume() {
		super.onResume();
        
		// The lock check runs only when the host activity is NeMoimActivity and a positive lock
		// status has not yet been checked.
		if (getActivity() instanceof NeMoimActivity &&NMConfiguration.getInstance(getActivity()).getLockStatus() > 0 && !NMConfiguration.getInstance(getActivity()).isLockChecked()) {
			NMConfiguration.getInstance(getActivity()).checkLock(getActivity(), null, null, -99, false);
		}
		
		if (_bUserRequestActionLock <= 0) {
			_bUserRequestedAction = false;
			_bUserRequestActionLock = 0;
			// onResume can also run from setUserVisibleHint, when no activity may be attached, so
			// the application is only reached through a non-null activity.
			if (getActivity() != null) {
				((NearBigApplication)getActivity().getApplication()).checkBackgroundLock(false);
			}
			
		}
		
	}
	
	@Override
	abstract public boolean refreshUI(int nUIID, String... args);
	
	@Override 
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// 보여지는 경우
		if(isVisibleToUser) {
			// Re-runs the resume logic each time the fragment becomes visible to the user.
			onResume();
		}
	}
}
