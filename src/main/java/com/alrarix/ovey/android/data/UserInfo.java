/*
 * Lombok @Data user record; the uppercase field names carry into its generated accessors, such as
 * getLOGINID.
 */
package com.alrarix.ovey.android.data;

import lombok.Data;

@Data
public class UserInfo {
	private String LOGINID;
	private Long CUSTNO;
	private String EMAIL;
	private String NAME;
	private Integer maxNoticeNo;
	private Integer LAST_NOTICENO;
	private String location;
}
