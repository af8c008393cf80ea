// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): a top-level collection.
package com.google.firebase.firestore;

import java.util.Collections;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String collection) {
        super(firestore, collection, Collections.emptyList(), Long.MAX_VALUE);
    }

    public DocumentReference document(String documentPath) {
        // A path containing a slash throws here, while Firestore accepts nested document paths.
        return new DocumentReference(firestore, collection + "/" + FirebaseFirestore.segment(documentPath));
    }
}
