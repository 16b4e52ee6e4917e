// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which is not served by
// Maven Central and needs Google Play services and a Firebase project. Written from the app's
// calls (getInstance().getToken()). The token is the one held by the FirebaseInstanceId
// stand-in; the Task is a real one from play-services-tasks, already complete.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

/** Gives the push token as a Task. */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** A task that has already succeeded with the push token. */
    public Task<String> getToken() {
        return Tasks.forResult(FirebaseInstanceId.getInstance().getToken());
    }
}
