package com.alrarix.ovey.android.data;

/**
 * 모니터링 서비스 타입 구분
 */
public enum MonitoringType {
	/**
	 * App 설치 모니터링
	 */
	TypeAppInstall(0),
	/**
	 * App 사용 모니터링
	 */
	TypeAppUsage(1),
	/**
	 * 브라우저 방문 기록 모니터링
	 */
	TypeBrowserHistory(2);
	
	/**
	 * A fixed code, not the ordinal, so reordering the constants keeps 0, 1 and 2.
	 */
	private int mType;
	
	/**
	 * 생성자: 파라미터 값으로 모니터링 서비스 타입 설정
	 * @param mType 모니터링 서비스 타입
	 */
	MonitoringType(int mType){
		this.mType = mType;
	}
	
	/**
	 * 모니터링 서비스 타입 반환
	 * @return 모니터링 서비스 타입
	 */
	public int getType(){
		return mType;
	}
}
