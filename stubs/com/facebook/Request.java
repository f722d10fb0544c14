/*
 * Stand-in for the Facebook SDK graph request (com.facebook.Request); the served SDK cannot reach
 * Facebook here. The "me" request answers, on the main looper, with the signed-in account of the
 * session: its "email" property is the AccountManager account name when the session was opened
 * with the "email" permission. A session that is not open gets a null user.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = null;
                if (mSession != null && mSession.isOpened()) {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    if (mSession.hasPermission("email")) {
                        properties.put("email", mSession.getAccountName());
                    }
                    user = new GraphUser(properties);
                }
                mCallback.onCompleted(user, new Response());
            }
        });
    }
}
