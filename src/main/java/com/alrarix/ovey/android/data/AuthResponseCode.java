package com.alrarix.ovey.android.data;

/**
 * 계정 관련 응답 코드값
 */
public enum AuthResponseCode {
	/**
	 * 잘못된 파라미터 값이 입력된 경우
	 */
	INVALID_PARAMETER,
	/**
	 * 이메일 중복이 발생할 경우
	 */
	DUPLICATE_EMAIL,
	/**
	 * 아이디/패스워드가 일치하지 않은 경우
	 */
	BAD_CREDENTIAL,
	/**
	 * 사용자가 존재하지 않는 경우
	 */
	NO_USER,
	/**
	 * 서비스 회원가입이 필요한 경우
	 */
	NEED_REGISTRATION_SERVICE,
	/**
	 * 인증 방식 등록이 필요한 경우
	 */
	NEED_REGISTRATION_AUTH_METHOD,
	/**
	 * 티켓 검증 실패시 응답값
	 */
	TICKET_VALIDATION_FAIL,
	/**
	 * 중복된 이메일 또는 휴대전화가 존재합니다. 아이디 로그인을 이용해 주세요
	 */
	NEED_LOGIN_LEGACY,
	/**
	 * 회원가입 성공
	 */
	SIGNUP_COMPLETE,
	/**
	 * 로그인 성공
	 */
	LOGIN_COMPLETE,
	/**
	 * 이관 성공
	 */
	MIGRATION_COMPLETE,
	/**
	 * 인증하지 않은 상태의 계정입니다.
	 */
	UNVERIFIED,
	/**
	 * 이관 대상 고객인 경우 응답값
	 */
	NEED_MIGRATION,
	/**
	 * 패스워드 초기화됨
	 */
	PASSWORD_INITIALIZED,
	/**
	 * 티켓 검증 성공
	 */
	TICKET_VALIDATION_SUCCESS,
	/**
	 * 한 달 이내에 이미 인증된 번호
	 */
	VERIFICATION_EXIST_IN_A_MONTH,
	/**
	 * 인증 가능 횟수 초과
	 */
	VERIFICATION_EXCEED_LIMIT,
	/**
	 * 입력한 코드값이 일치하지 않음
	 */
	VERIFICATION_NOT_MATCH_CODE;
	
	/**
	 * toString gives user-facing Korean text, not the constant name; use name() when the
	 * identifier itself is needed.
	 */
	@Override
	public String toString(){
		switch(this){
		case INVALID_PARAMETER:
			return "잘못된 파라미터 값이 입력되었습니다.";
		case DUPLICATE_EMAIL:
			return "중복된 이메일 주소입니다.";
		case BAD_CREDENTIAL:
			return "이메일/휴대전화번호 또는 비밀번호가 일치하지 않습니다.";
		// Same text as BAD_CREDENTIAL, so the message does not reveal whether the account exists.
		case NO_USER:
			return "이메일/휴대전화번호 또는 비밀번호가 일치하지 않습니다.";
		case NEED_LOGIN_LEGACY:
			return "중복된 이메일 또는 휴대전화번호가 존재합니다. 기존 회원을 위한 아이디 로그인을 이용해주세요.";
		case SIGNUP_COMPLETE:
			return "회원가입 성공";
		case LOGIN_COMPLETE:
			return "로그인 성공";
		case VERIFICATION_EXIST_IN_A_MONTH:
			return "이미 인증된 번호입니다.";
		case VERIFICATION_EXCEED_LIMIT:
			return "인증 가능 횟수를 초과했습니다. 자세한 사항은 고객센터에 문의해주세요.";
		case VERIFICATION_NOT_MATCH_CODE:
			return "인증번호가 일치하지 않습니다.";
		// Every code without its own case, success codes included, gets this generic error text.
		default:
			return "오류가 발생하였습니다";
		}
	}
}
