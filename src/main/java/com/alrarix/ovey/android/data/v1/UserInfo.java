/*
 * Groups a panel, profile and activity under Lombok-generated accessors.
 */
package com.alrarix.ovey.android.data.v1;

import lombok.Data;

@Data
public class UserInfo {
    Panel panel;
    Profile profile;
    Activity activity;
}
