// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): a document as read, with
// dotted field paths.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    @SuppressWarnings("unchecked")
    DocumentSnapshot(Map<String, Object> data) {
        this.data = data == null ? null : (Map<String, Object>) Write.copy(data);
    }

    public boolean exists() {
        return data != null;
    }

    /**
     * A malformed path such as "a..b" just reads as absent here, while Firestore throws
     * IllegalArgumentException for it.
     */
    public boolean contains(String field) {
        return Write.lookup(data, field) != Write.ABSENT;
    }

    public Object get(String field) {
        Object value = Write.lookup(data, field);
        return value == Write.ABSENT ? null : value;
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }
}
