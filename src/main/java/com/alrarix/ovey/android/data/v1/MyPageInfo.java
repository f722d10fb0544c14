/*
 * Bundles a Profile with an Activity; Lombok adds accessors and a two-argument constructor.
 */
package com.alrarix.ovey.android.data.v1;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@Data
@ToString
@AllArgsConstructor
public class MyPageInfo {

    Profile profileInfo;

    Activity activityInfo;

}
