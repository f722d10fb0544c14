/*
 * Groups six int counters into one object; Lombok's all-args constructor takes them in declaration
 * order, so reordering fields changes its signature.
 */
package com.alrarix.ovey.android.data.v1;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@Data
@ToString
@AllArgsConstructor
public class Activity {

    private int cash;

    private int totalSaving;

    private int totalPurchase;

    private int totalAnswer;

    private int totalGreatAnswer;

    private int totalRecommendee;

}
