// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): one document's reads and
// writes.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.Collections;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.onMain(() -> firestore.read(path));
    }

    /** Replaces the document with the map's fields. */
    public Task<Void> set(Object data) {
        return write(new Write(path, data, Write.Kind.SET));
    }

    /** With SetOptions.merge(), keeps the fields the map does not name. */
    public Task<Void> set(Object data, SetOptions options) {
        return write(new Write(path, data, options.merge ? Write.Kind.MERGE : Write.Kind.SET));
    }

    /** Sets the dotted field paths of an existing document; fails with NOT_FOUND otherwise. */
    public Task<Void> update(Map<String, Object> data) {
        return write(new Write(path, data, Write.Kind.UPDATE));
    }

    private Task<Void> write(Write write) {
        return FirebaseFirestore.onMain(() -> {
            firestore.commit(Collections.singletonList(write));
            return null;
        });
    }
}
