// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): one set, merge or update
// of a document, and the value rules of the store (integers are kept as Long, floats as Double).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Write {
    enum Kind { SET, MERGE, UPDATE }

    static final Object ABSENT = new Object();

    final String path;
    private final Kind kind;
    private final Map<?, ?> data;

    Write(String path, Object data, Kind kind) {
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("Only maps can be written, not " + data);
        }
        this.path = path;
        this.kind = kind;
        this.data = (Map<?, ?>) copy(data);
    }

    /** The document after this write; old is null for a missing document. */
    @SuppressWarnings("unchecked")
    Map<String, Object> apply(Map<String, Object> old) throws FirebaseFirestoreException {
        if (kind == Kind.UPDATE && old == null) {
            throw new FirebaseFirestoreException("No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND);
        }
        Map<String, Object> doc = kind == Kind.SET || old == null ? new LinkedHashMap<>() : (Map<String, Object>) copy(old);
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            String key = (String) entry.getKey();
            if (kind != Kind.UPDATE) {
                put(doc, key, entry.getValue(), true);
                continue;
            }
            // update() keys are field paths: "a.b.c" sets c inside the maps a and a.b.
            String[] fields = key.split("\\.");
            Map<String, Object> parent = doc;
            for (int i = 0; i < fields.length - 1; i++) {
                Object child = parent.get(fields[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    parent.put(fields[i], child);
                }
                parent = (Map<String, Object>) child;
            }
            put(parent, fields[fields.length - 1], entry.getValue(), false);
        }
        return doc;
    }

    /** With merge, a map value merges into a stored map; otherwise it replaces the field. */
    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> target, String key, Object value, boolean merge) {
        Object current = target.get(key);
        if (value instanceof FieldValue) {
            target.put(key, ((FieldValue) value).apply(current));
        } else if (value instanceof Map) {
            Map<String, Object> map = merge && current instanceof Map ? (Map<String, Object>) current : new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                put(map, (String) entry.getKey(), entry.getValue(), merge);
            }
            target.put(key, map);
        } else {
            target.put(key, value);
        }
    }

    /** A deep copy with the store's number types. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }

    /** The value at a dotted field path, or ABSENT. */
    static Object lookup(Map<String, Object> data, String fieldPath) {
        Object value = data;
        for (String field : fieldPath.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(field)) {
                return ABSENT;
            }
            value = ((Map<?, ?>) value).get(field);
        }
        return value;
    }

    /** Equality as queries compare: 1 and 1.0 are equal. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }
}
