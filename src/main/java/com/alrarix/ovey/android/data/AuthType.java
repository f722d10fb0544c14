package com.alrarix.ovey.android.data;

/**
 * 인증 타입 (회원가입/로그인)
 */
public enum AuthType {

	/**
	 * 회원가입
	 */
	SIGN_UP,

	/**
	 * 로그인
	 */
	LOGIN
}
