/*
 * Holds a panel's contact, sign-up, accrual and profile fields with Lombok accessors.
 */
package com.alrarix.ovey.android.data.v1;

import lombok.Data;

@Data
public class Panel {
    String email;
    String panelId;
    Long signUpAt;
    String cellphone;
    int accrualRate;
    String monitoringTicket;
    Profile profileInfo;
}
