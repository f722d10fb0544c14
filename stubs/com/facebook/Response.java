/*
 * Stand-in for the Facebook SDK graph response (com.facebook.Response); the served SDK cannot
 * reach Facebook here. The app only names the type.
 */
package com.facebook;

public class Response {
    Response() {
    }
}
