/*
 * Wraps a single ticket string, with Lombok-generated accessors and equality.
 */
package com.alrarix.ovey.android.data.v1;

import lombok.Data;

@Data
public class Ticket {
    private String ticket;
}
