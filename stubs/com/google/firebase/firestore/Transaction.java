// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): reads first, then writes
// that FirebaseFirestore.runTransaction commits together.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    final List<Write> writes = new ArrayList<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public DocumentSnapshot get(DocumentReference documentRef) {
        if (!writes.isEmpty()) {
            throw new IllegalStateException("Firestore transactions require all reads to be executed before all writes.");
        }
        // Reads are not checked again at commit, unlike Firestore, which retries the transaction
        // when a document it read has changed in the meantime.
        return firestore.read(documentRef.path);
    }

    public Transaction set(DocumentReference documentRef, Object data) {
        writes.add(new Write(documentRef.path, data, Write.Kind.SET));
        return this;
    }

    public Transaction update(DocumentReference documentRef, Map<String, Object> data) {
        writes.add(new Write(documentRef.path, data, Write.Kind.UPDATE));
        return this;
    }
}
