package com.alrarix.ovey.android.data.v1;

import lombok.Data;

/**
 * Counts are package-visible fields; primitives default to zero when unset.
 */
@Data
public class Badge {

    int newSurveysCount; // 새로운 설문 수

    int availableCouponsCount; // 사용 가능한 쿠폰 수

}
