package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp, whose served AAR needs Gradle's resource merging to set up:
 * it only keeps the application context it is given. No Firebase service is reached.
 */
public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            // Never null here, unlike Firebase, which gives null without default options.
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }
}
