package com.melrenia.punch;

/**
 * 홀펀칭 상태 값을 열거한 것.
 */
public enum PunchStatus {
	/**
	 * 상태 없음.
	 */
	None,	
	/**
	 * 홀펀칭 준비 상태.
	 */
	Ready,
	/**
	 * 홀펀칭 실행 상태
	 */
	Working, 
	/**
	 * 릴레이 준비 상태.
	 */
	RelayReady,	 
	/**
	 * 릴레이 작업 상태.
	 */	
	RelayWorking
}
