package com.melrenia.punch;

/**
 * TFTPPacket 개체의 RequestPacket을 처리할 Worker에 대한 인터페이스.
 * 
 */
public interface PunchWorker {
	

    /**
     * UDP로 요청되었을 때 작업의 protocol을 처리하는 우선순위
     */
    public static final int PRIORITY_UDP = 9;
    /**
     * TCP 접속 작업의 두 번째 우선순위
     */
    public static final int PRIORITY_TCP_2 = 3;
    /**
     * TCP 접속 작업의 첫 번째 우선순위
     */
    public static final int PRIORITY_TCP_1 = 1;
    /**
     * TCP 릴레이 작업이 처리되었을 때 protocol을 처리하는 우선순위
     */
    public static final int PRIORITY_TCP_RELAY = 5;
	
	/**
	 * Worker를 종료하고자할 때 호출하는 함수
	 * @param finstatus 종료 파라미터
	 */
	public void shutdown(int finstatus) ;
	
	/**
	 * 작업이 진행 중이면 true, 작업이 대기 상황이면 false를 넘겨준다.
	 * @return true이면 작업 진행 중, false이면 작업 대기
	 */
	public boolean isWorking();
	
	/**
	 * Worker의 우선 순위를 반환한다.  
	 * @see PunchWorker
	 * @return 우선 순위.
	 */
	public int getPWPriority();
	
	/**
	 * 작업하는 Worker 개체를 지정해준다. 
	 * @param worker
	 */
	public void setWorker(PunchWorker worker); 	

}
