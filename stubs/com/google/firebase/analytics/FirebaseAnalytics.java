// Stand-in for Firebase Analytics (an analytics service, not rebuilt): keeps the collection switch
// and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private boolean collectionEnabled;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        // Only stored here; in Firebase this switch also stops or resumes collection.
        collectionEnabled = enabled;
    }
}
