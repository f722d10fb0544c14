package com.alrarix.ovey.android.data;

/**
 * 인증 방식 구분
 */
public enum AuthMethod {
	/**
	 * 자체 계정 인증
	 */
	ALRARIX,
	/**
	 * 페이스북 인증
	 */
	FACEBOOK,
	/**
	 * 구글 인증
	 */
	GOOGLE_PLUS
}
