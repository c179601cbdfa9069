// Stand-in for Firebase Cloud Messaging: keeps the set of subscribed topics; no push is delivered.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    public final Set<String> topics = Collections.synchronizedSet(new HashSet<String>());

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void subscribeToTopic(String topic) {
        // Stored unchecked; the library rejects topic names outside its allowed pattern.
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }
}
