/*
 * Lombok data class whose constructor takes name, birth, area and gender in order.
 */
package com.alrarix.ovey.android.data.v1;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@Data
@ToString
@AllArgsConstructor
public class Profile {
    String name;
    long birth;
    String area;
    int gender;
}
