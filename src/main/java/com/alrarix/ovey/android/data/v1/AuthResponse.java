/*
 * Pairs a response code with a nested block holding panel, user account and ticket data.
 */
package com.alrarix.ovey.android.data.v1;

import com.alrarix.ovey.android.data.AuthResponseCode;

import lombok.Data;

@Data
public class AuthResponse {

    private AuthResponseCode message;

    private AuthResponseData moreInfo;

    /**
     * Non-static, so creating one needs an enclosing AuthResponse instance.
     */
    @Data
    public class AuthResponseData {

        Panel panelInfo;

        UserAccount userInfo;

        Ticket ticketInfo;

    }

}
