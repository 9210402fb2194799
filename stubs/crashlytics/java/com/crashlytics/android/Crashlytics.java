/*
 * Stand-in for the crash-report service's SDK, which no registry here serves: it keeps the
 * user that the app names for its reports and sends nothing anywhere. Only what the app calls.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    private static String userIdentifier;
    private static String userEmail;
    private static String userName;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.d(TAG, "User identifier: " + userIdentifier);
    }

    public static void setUserEmail(String email) {
        userEmail = email;
        Log.d(TAG, "User email: " + userEmail);
    }

    public static void setUserName(String name) {
        userName = name;
        Log.d(TAG, "User name: " + userName);
    }
}
