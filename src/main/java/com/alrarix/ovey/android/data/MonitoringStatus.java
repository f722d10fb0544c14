/*
 * Three monitoring flags, each false by default; Lombok @Data adds accessors, equals and hashCode.
 */
package com.alrarix.ovey.android.data;

import lombok.Data;

@Data
public class MonitoringStatus {
    public boolean appInstall;
    public boolean appUsage;
    public boolean webHistory;
}
