/*
 * Lists an account's supported authentication methods and service names, with Lombok accessors.
 */
package com.alrarix.ovey.android.data.v1;

import com.alrarix.ovey.android.data.AuthMethod;

import java.util.List;

import lombok.Data;

@Data
public class UserAccount {
    List<AuthMethod> supportedAuthentications;
    List<String> services;
}
