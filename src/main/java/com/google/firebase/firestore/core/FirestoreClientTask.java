/*
 * Lets one of four static FirestoreClient operations run later as a Runnable, with the client
 * fixed at construction. Kinds 0, 1 and 2 call x, y and p, and every other kind calls j.
 */
package com.google.firebase.firestore.core;

public final class FirestoreClientTask implements Runnable {
    public final int kind;
    public final FirestoreClient client;

    public FirestoreClientTask(FirestoreClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        FirestoreClient client = this.client;
        switch (kind) {
            case 0:
                FirestoreClient.x(client);
                return;
            case 1:
                FirestoreClient.y(client);
                return;
            case 2:
                FirestoreClient.p(client);
                return;
            default:
                FirestoreClient.j(client);
        }
    }
}
