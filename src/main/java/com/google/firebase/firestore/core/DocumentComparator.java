/*
 * Adapts two comparison routines to Comparator. Kind 0 orders DocumentViewChange pairs through
 * View.a, with the stored view as context. Any other kind orders Document pairs through
 * DocumentSet.g, using the stored comparator. The sign of the result comes from those routines,
 * and context must be the type the kind expects or the cast fails.
 */
package com.google.firebase.firestore.core;

import com.google.firebase.firestore.model.Document;
import com.google.firebase.firestore.model.DocumentSet;

import java.util.Comparator;

public final class DocumentComparator implements Comparator {
    public final int kind;
    public final Object context;

    public DocumentComparator(Object context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (kind) {
            case 0:
                DocumentViewChange change = (DocumentViewChange) first;
                DocumentViewChange otherChange = (DocumentViewChange) second;
                return View.a((View) context, change, otherChange);
            default:
                Document document = (Document) first;
                Document other = (Document) second;
                
                return DocumentSet.g((Comparator) context, document, other);
        }
    }
}
