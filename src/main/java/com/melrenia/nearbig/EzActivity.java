/*
 * Base activity that counts user-requested actions allowed to put the app in the background and
 * reports them through NearBigApplication.checkBackgroundLock. Call setUserRequestAction before
 * the user leaves; onUserLeaveHint then uses up one request. Otherwise, once the app is no longer
 * in the foreground, it resets the lock-check state. On resume, a top-level activity asks for the
 * lock check when a lock is set and not yet checked, and a count at or below zero clears the
 * request state.
 */
package com.melrenia.nearbig;

import android.support.v4.app.FragmentActivity;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.util.AndroidTools;

public class EzActivity extends FragmentActivity implements NearbigDef {
	
	// 실행모드 ExecMode
	protected int _execMode=0;
	public int getExecMode() { return _execMode; }
	
	// 사용자 동작 : 백그라운드 동작이 실행되는 것을 인정.
	protected boolean _bUserRequestedAction = false;
	/**
	 * Number of pending user-requested actions; raised by setUserRequestAction and lowered in
	 * onUserLeaveHint.
	 */
	private   int _bUserRequestActionLock = 0;
	public void setUserRequestAction() {
		_bUserRequestedAction=true;
		_bUserRequestActionLock ++;		
		((NearBigApplication)getApplication()).checkBackgroundLock(true);
	}
	
	@Override
	protected void onUserLeaveHint() {
		if (_bUserRequestedAction) {
			_bUserRequestedAction = false;
			_bUserRequestActionLock --;
			((NearBigApplication)getApplication()).checkBackgroundLock(true);
		} else {
			// 전체가 백그라운드인 경우 처리되어야 함.
			 if (!AndroidTools.isForegrdound(this)) {
				 NMConfiguration.getInstance(this).setLockCheckReset();
			 }
		}
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		
		// 최상위 액티비티일 때만 잠금 확인
		if (this.getParent() == null) {
			// Runs only when the lock status is positive and this session has not passed the check
			// yet.
			if (NMConfiguration.getInstance(this).getLockStatus() > 0 && !NMConfiguration.getInstance(this).isLockChecked()) {
				NMConfiguration.getInstance(this).checkLock(this, null, null, -99, false);
			}
		}
		
		// Clamps a negative count back to zero so later requests start from a clean state.
		if (_bUserRequestActionLock <= 0) {
			_bUserRequestActionLock = 0;
			_bUserRequestedAction = false;
			((NearBigApplication)getApplication()).checkBackgroundLock(false);
		}
	}
}
