/*
 * Holds a nullable Integer status exposed through getStatus; nested MonitorType declares no
 * constants.
 */
package com.alrarix.ovey.android.data;

public class MonitoringResponse {

    Integer status;

    public Integer getStatus() {
        return status;
    }

    public enum MonitorType {
    }
}
