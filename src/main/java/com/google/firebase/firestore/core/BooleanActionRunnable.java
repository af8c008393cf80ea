/*
 * Defers a call that takes a single boolean. Kind 0 passes it to FirestoreClient.l with the target
 * as the client. Any other kind passes it to the b member of an audio event dispatcher. Kind and
 * target must agree, because target is cast according to kind.
 */
package com.google.firebase.firestore.core;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;

public final class BooleanActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public BooleanActionRunnable(boolean flag, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
    	boolean flag = this.flag;
        switch (kind) {
        	case 0:
        		FirestoreClient.l((FirestoreClient) target, flag);
        		break;
        	default:
        		AudioRendererEventListener.EventDispatcher dispatcher = (AudioRendererEventListener.EventDispatcher) target;
                dispatcher.getClass();
                int sdkVersion = Util.a_3;
                dispatcher.b.a(flag);
        	}
    }
}
