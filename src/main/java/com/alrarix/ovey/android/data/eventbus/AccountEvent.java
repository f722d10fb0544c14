/*
 * Holds one email string, with accessors, equality and toString generated by Lombok.
 */
package com.alrarix.ovey.android.data.eventbus;

import lombok.Data;

@Data
public class AccountEvent {

    String email;

}
