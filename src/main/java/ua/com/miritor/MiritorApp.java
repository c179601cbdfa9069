/*
 * Application object that holds the app's single Google Analytics tracker, created on first
 * request.
 */
package ua.com.miritor;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MiritorApp extends Application {

    private static final String TRACKING_ID = "UA-000000-0";
    private Tracker mTracker;

    // One tracker is shared by every screen.
    synchronized public Tracker getDefaultTracker() {
        // synchronized keeps two first callers from creating two trackers.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
