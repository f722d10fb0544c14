package com.alrarix.ovey.android.data;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 인증 정보
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuthInfo implements Serializable{

	/**
	 * 계정
	 */
	String account;
	
	/**
	 * 인증키
	 */
	String credential;
	
	/**
	 * 접근토큰
	 */
	String accessToken;
	
	/**
	 * 인증 방식
	 */
	AuthMethod authMethod;
}
