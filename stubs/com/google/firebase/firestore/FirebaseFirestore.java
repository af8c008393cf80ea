// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): an in-memory document
// store. Every task completes on the main thread, as the real client answers.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** "collection/id" -> fields. A write stores a new map; a stored map is never changed. */
    final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, segment(collectionPath));
    }

    /** Runs the function once, then commits its writes all together, or none if one fails. */
    public <T> Task<T> runTransaction(Transaction.Function<T> function) {
        return onMain(() -> {
            Transaction transaction = new Transaction(this);
            T result = function.apply(transaction);
            commit(transaction.writes);
            return result;
        });
    }

    synchronized DocumentSnapshot read(String path) {
        return new DocumentSnapshot(documents.get(path));
    }

    synchronized void commit(List<Write> writes) throws FirebaseFirestoreException {
        Map<String, Map<String, Object>> written = new HashMap<>();
        for (Write write : writes) {
            Map<String, Object> old = written.containsKey(write.path) ? written.get(write.path) : documents.get(write.path);
            written.put(write.path, write.apply(old));
        }
        documents.putAll(written);
    }

    /** Runs work on the main thread later, as the real client answers. */
    static <T> Task<T> onMain(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        TaskExecutors.MAIN_THREAD.execute(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    static String segment(String id) {
        if (id == null || id.isEmpty() || id.contains("/")) {
            throw new IllegalArgumentException("Invalid path segment: " + id);
        }
        return id;
    }
}
