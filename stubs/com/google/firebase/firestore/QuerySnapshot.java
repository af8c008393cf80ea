// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): the documents a query
// found.
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.List;

/**
 * Firestore's QuerySnapshot is Iterable over its documents; this stub is not.
 */
public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = Collections.unmodifiableList(documents);
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }
}
