// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): field values computed
// from the stored value when the write is applied.
package com.google.firebase.firestore;

public abstract class FieldValue {
    abstract Object apply(Object current);

    /** Adds to a stored number; a missing or non-numeric field becomes the increment itself. */
    public static FieldValue increment(long l) {
        return new FieldValue() {
            @Override
            Object apply(Object current) {
                if (current instanceof Long) {
                    return (Long) current + l;
                }
                if (current instanceof Double) {
                    return (Double) current + l;
                }
                return l;
            }
        };
    }
}
