/*
 * Stand-in for the Facebook SDK graph user (com.facebook.model.GraphUser); the served SDK cannot
 * reach Facebook here. It holds the properties Request made for the signed-in account.
 */
package com.facebook.model;

import java.util.Map;

public class GraphUser {
    private final Map<String, Object> mProperties;

    public GraphUser(Map<String, Object> properties) {
        mProperties = properties;
    }

    public Object getProperty(String name) {
        return mProperties.get(name);
    }
}
