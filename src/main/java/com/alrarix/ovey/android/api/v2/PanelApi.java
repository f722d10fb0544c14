/*
 * Declares the Retrofit endpoints for a panel account: login by email, cellphone or legacy user
 * id, sign-up, session validation and renewal, logout, migration, password and cellphone changes,
 * and reads of badge, accrual rate, activity factor, my-page info and notices. Each method returns
 * void and hands its parsed result, or the failure, to the trailing Callback asynchronously.
 * Login, sign-up, validation and migration answer with an AuthResponse, the input that
 * AuthManager.start turns into a UI state. Calls about an existing account carry its id in the
 * panelId path segment.
 */
package com.alrarix.ovey.android.api.v2;

import com.alrarix.ovey.android.data.AuthMethod;
import com.alrarix.ovey.android.data.v1.AccrualRate;
import com.alrarix.ovey.android.data.v1.ActivityFactor;
import com.alrarix.ovey.android.data.v1.AuthResponse;
import com.alrarix.ovey.android.data.v1.Badge;
import com.alrarix.ovey.android.data.v1.Cellphone;
import com.alrarix.ovey.android.data.v1.Email;
import com.alrarix.ovey.android.data.v1.MyPageInfo;
import com.alrarix.ovey.android.data.v1.Notice;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Retrofit builds the implementation from these annotations, so a method name is free but its
 * path, HTTP verb and field names must match the server.
 */
public interface PanelApi {

	@FormUrlEncoded
	@POST("/v2/panels/login")
	public void login( // 인증 로그인 하기
			@Field("email") String email,
			@Field("password") String password,
			@Field("authToken") String authToken,
			@Field("authenticationMethod") AuthMethod authenticationMethod,
			@Field("deviceToken") String deviceToken,
			@Field("deviceString") String deviceString,
			@Field("appVersion") String appVersion,
			@Field("osVersion") String osVersion,
			@Field("vendor") String vendor,
			Callback<AuthResponse> cb);

	
	/**
	 * Takes the same device fields as login but is keyed by cellphone and password, with no
	 * authToken or method.
	 */
	@FormUrlEncoded
	@POST("/v2/panels/login-cellphone")
	public void loginCellPhone( // 인증 로그인 하기
			@Field("cellphone") String cellphone,
			@Field("password") String password,
			@Field("deviceToken") String deviceToken,
			@Field("deviceString") String deviceString,
			@Field("appVersion") String appVersion,
			@Field("osVersion") String osVersion,
			@Field("vendor") String vendor,
			Callback<AuthResponse> cb);

	@POST("/v2/panels/{panelId}/logout")
	public void logout( // 로그아웃
			@Path("panelId") String panelId,
			@Body Object object, Callback<Void> cb);
	
	/**
	 * The per-panel GET reads here carry nothing but the panelId in their path.
	 */
	@GET("/v2/panels/{panelId}/badge-info")
	public void getBadgeInfo( // 뱃지 정보 받아오기
			@Path("panelId") String panelId,
			Callback<Badge> cb);

	@GET("/v2/panels/{panelId}/accrual-rate")
	public void getAccrualRate( // 적립률 받아오기
			@Path("panelId") String panelId,
			Callback<AccrualRate> cb);

	@GET("/v2/panels/{panelId}/activity-factor")
	public void getActivityFactor( // 참여도 가져오기
			@Path("panelId") String panelId,
			Callback<ActivityFactor> cb);
	
	@GET("/v2/panels/{panelId}/mypage-info")
	public void getMyPageInfo( // 마이페이지 정보 가져오기
			@Path("panelId") String panelId,
			Callback<MyPageInfo> cb);

	/**
	 * A null lastTime leaves the lastTime query parameter out entirely.
	 */
	@GET("/v2/panels/{panelId}/notices")
	public void getNotices( // 리스트 요청
			@Path("panelId") String panelId,
			@Query("lastTime") Long lastTime,
			Callback<List<Notice>> cb);
	
	/**
	 * The two agreement versions and linkageSignUpAgreed are primitives, so they are always
	 * present in the form.
	 */
	@FormUrlEncoded
	@POST("/v2/panels")
	public void signUp( // 회원 가입하기
			@Field("email") String email,
			@Field("password") String password,
			@Field("authToken") String authToken,
			@Field("authenticationMethod") AuthMethod authenticationMethod,
			@Field("privacyAgreeVersion") int privacyAgreeVersion,
			@Field("serviceAgreeVersion") int serviceAgreeVersion,
			@Field("linkageSignUpAgreed") boolean linkageSignUpAgreed,
			@Field("deviceToken") String deviceToken,
			@Field("deviceString") String deviceString,
			@Field("appVersion") String appVersion,
			@Field("osVersion") String osVersion,
			@Field("vendor") String vendor,
			Callback<AuthResponse> cb);

	/**
	 * Revalidates the session of panelId with the current device details and answers with the same
	 * AuthResponse type as login.
	 */
	@FormUrlEncoded
	@POST("/v2/panels/{panelId}/validation")
	public void validation( // 로그인 유효성 검사
			@Path("panelId") String panelId,
			@Field("deviceToken") String deviceToken,
			@Field("deviceString") String deviceString,
			@Field("appVersion") String appVersion,
			@Field("osVersion") String osVersion,
			@Field("vendor") String vendor,
			Callback<AuthResponse> cb);
	
	/**
	 * Carries no panelId, so only the device fields identify the caller in this request.
	 */
	@FormUrlEncoded
	@POST("/v2/panels/validation-legacy")
	public void validationLegacy( // 로그인 유효성 검사
			@Field("deviceToken") String deviceToken,
			@Field("deviceString") String deviceString,
			@Field("appVersion") String appVersion,
			@Field("osVersion") String osVersion,
			@Field("vendor") String vendor,
			Callback<AuthResponse> cb);
	
	@FormUrlEncoded
	@POST("/v2/panels/find-email")
	public void findEmail( // 이메일 찾기 하기
			@Field("cellphone") String cellphone,
			@Field("userId") String userId,
			@Field("name") String name,
			Callback<Email> cb);
	
	/**
	 * Nothing comes back but success or failure.
	 */
	@FormUrlEncoded
	@POST("/v2/panels/temp-code-for-password")
	public void findPassword( // 임시 비밀번호 코드 요청하기
			@Field("email") String email,
			@Field("userId") String userId,
			@Field("cellphone") String cellphone,
			Callback<Void> cb);

	@FormUrlEncoded
	@POST("/v2/panels/login-legacy")
	public void loginLegacy( // Legacy 로그인
			@Field("userId") String userId,
			@Field("password") String password,
			@Field("deviceToken") String deviceToken,
			@Field("deviceString") String deviceString,
			@Field("appVersion") String appVersion,
			@Field("osVersion") String osVersion,
			@Field("vendor") String vendor,
			Callback<AuthResponse> cb);
	
	/**
	 * Sends the current device details for panelId, and Callback<Void> reports only whether that
	 * worked.
	 */
	@FormUrlEncoded
	@POST("/v2/panels/{panelId}/renew")
	public void renew( // 사용자 정보 갱신
			@Path("panelId") String panelId,
			@Field("deviceToken") String deviceToken,
			@Field("deviceString") String deviceString,
			@Field("appVersion") String appVersion,
			@Field("osVersion") String osVersion,
			@Field("vendor") String vendor,
			Callback<Void> cb);
	
	/**
	 * AuthManager maps a MIGRATION_COMPLETE code in the answer to STATE_MIGRATON_COMPLETE.
	 */
	@FormUrlEncoded
	@POST("/v2/panels/{panelId}/migration")
	public void migration( // 사용자 정보 이관 진행하기
			@Path("panelId") String panelId,
			@Field("email") String email,
			@Field("authenticationMethod") AuthMethod authenticationMethod,
			@Field("authToken") String authToken,
			Callback<AuthResponse> cb);
	
	@FormUrlEncoded
	@POST("/v2/panels/{panelId}/testpush")
	public void requestTestPush( // 푸시 알림 테스트
			@Path("panelId") String panelId,
			@Field("deviceToken") String deviceToken,
			@Field("message") String message,
			Callback<Void> cb);

	/**
	 * Uses PUT rather than POST, with the new password as the only form field.
	 */
	@FormUrlEncoded
	@PUT("/v2/panels/{panelId}/password")
	public void modifyPassword( // 패널 Password 수정
			@Path("panelId") String panelId,
			@Field("password") String password,
			Callback<Void> cb);
	
	/**
	 * First of two steps for changing the cellphone: it requests a code for the new number, which
	 * verification below then submits.
	 */
	@FormUrlEncoded
	@POST("/v2/panels/{panelId}/request-verification-code")
	public void requestVerificationCode( // 패널 휴대번호 변경시 인증번호 요청
			@Path("panelId") String panelId,
			@Field("cellphone") String cellphone,
			Callback<Void> cb);
			
	/**
	 * Second step: sends the cellphone with the received code and answers with a Cellphone object.
	 */
	@FormUrlEncoded
	@POST("/v2/panels/{panelId}/verification")
	public void verification( // 패널 휴대번호 변경시 변경하기
			@Path("panelId") String panelId,
			@Field("cellphone") String cellphone,
			@Field("verificationCode") String verificationCode,
			Callback<Cellphone> cb);
			
	/**
	 * The Void callback's success or failure is the whole answer.
	 */
	@FormUrlEncoded
	@POST("/v2/panels/{panelId}/verify-password")
	public void verifyPassword( // 패널 Password가 현재 사용자의 password가 맞는지 아닌지 판별
			@Path("panelId") String panelId,
			@Field("password") String password,
			Callback<Void> cb);
	
	/**
	 * Takes only the email and no panelId.
	 */
	@FormUrlEncoded
	@POST("/v2/panels/email-for-resetting-password")
	public void resetPassword( // 비밀번호 재설정 이메일 요청
			@Field("email") String email,
			Callback<Void> cb);
}
