/* Stand-in for Cloud Firestore's DocumentReference (not served): reads fail as on an offline client. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forException(new IllegalStateException(
                "Failed to get document " + path + " because the client is offline."));
    }
}
