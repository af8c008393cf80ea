// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): equality queries with a
// limit over one collection, answered in document-id order.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseFirestore firestore;
    final String collection;
    private final List<Object[]> filters;
    private final long limit;

    Query(FirebaseFirestore firestore, String collection, List<Object[]> filters, long limit) {
        this.firestore = firestore;
        this.collection = collection;
        this.filters = filters;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        // A FieldValue such as increment() is kept here as a plain filter value, while Firestore
        // rejects it in a query with IllegalArgumentException.
        more.add(new Object[] {field, Write.copy(value)});
        return new Query(firestore, collection, more, limit);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(firestore, collection, filters, limit);
    }

    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.onMain(() -> {
            List<DocumentSnapshot> found = new ArrayList<>();
            String prefix = collection + "/";
            synchronized (firestore) {
                for (Map.Entry<String, Map<String, Object>> doc : firestore.documents.tailMap(prefix).entrySet()) {
                    if (!doc.getKey().startsWith(prefix) || found.size() >= limit) {
                        break;
                    }
                    if (matches(doc.getValue())) {
                        found.add(new DocumentSnapshot(doc.getValue()));
                    }
                }
            }
            return new QuerySnapshot(found);
        });
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] filter : filters) {
            Object value = Write.lookup(data, (String) filter[0]);
            if (value == Write.ABSENT || !Write.same(value, filter[1])) {
                return false;
            }
        }
        return true;
    }
}
