/*
 * Wraps a single email string, with Lombok-generated accessors, equality and toString.
 */
package com.alrarix.ovey.android.data.v1;

import lombok.Data;

@Data
public class Email {

    private String email;

}
