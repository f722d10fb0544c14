/*
 * Wraps a single int score, with Lombok-generated accessors, equality and toString.
 */
package com.alrarix.ovey.android.data.v1;

import lombok.Data;

@Data
public class ActivityFactor {

    private int score;

}
