/*
 * Wraps a single int accrual rate, with Lombok-generated accessors, equality and toString.
 */
package com.alrarix.ovey.android.data.v1;

import lombok.Data;

@Data
public class AccrualRate {

    int accrualRate;

}
