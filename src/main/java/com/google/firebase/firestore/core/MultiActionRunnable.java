/*
 * Bundles up to four arguments for one of three deferred jobs picked by kind. Kind 0 calls
 * FirestoreClient.k with a client, query, list and completion source. Kind 1 flushes and releases
 * an AudioTrack, then reports to a listener. Kind 2 notifies a list of work schedulers and then
 * schedules through Schedulers.b. The second constructor fixes kind 2 and puts its typed arguments
 * in the slots that run reads.
 */
package com.google.firebase.firestore.core;

import android.media.AudioTrack;
import android.os.Handler;

import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;

import app.dispatch.DispatchRunnable;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;

public final class MultiActionRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public MultiActionRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public MultiActionRunnable(List third, WorkGenerationalId first, Configuration second, WorkDatabase fourth) {
        kind = 2;
    	this.third = third;
        this.first = first;
        this.second = second;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (kind) {
        	case 0:
        		TaskCompletionSource fourth = (TaskCompletionSource) this.fourth;
                FirestoreClient.k((FirestoreClient) this.first, (Query) this.second, (List) this.third, fourth);
                break;
        	case 1:
        		AudioTrack track = (AudioTrack) this.first;
        		AudioSink.Listener listener = (AudioSink.Listener) this.second;
        		Handler handler = (Handler) this.third;
        		AudioSink.AudioTrackConfig config = (AudioSink.AudioTrackConfig) this.fourth;
        		// The finally block runs even if flush or release throws, so neither the listener
        		// post nor the counter update is skipped.
        		try {
                    track.flush();
                    track.release();
                } finally {
                	// The callback is posted only when a listener exists and the handler's looper
                	// thread is still alive. A post to a dead looper thread would not be
                	// delivered.
                	if (listener != null && handler.getLooper().getThread().isAlive()) {
                        handler.post(new DispatchRunnable(14, (AudioSink.Listener)listener, (AudioSink.AudioTrackConfig)config));
                	}
                    // Shut down the shared release executor once no release is pending
                    synchronized (DefaultAudioSink.i0) {
                        // k0 is changed only under the i0 lock. With two pending releases, this
                        // run drops it to 1 and keeps the executor; the last run drops it to 0 and
                        // clears j0.
                        if (--DefaultAudioSink.k0 == 0) {
                            DefaultAudioSink.j0.shutdown();
                            DefaultAudioSink.j0 = null;
                        }
                    }
                }
        		break;
        	default:
        		String tag = Schedulers.a;
        		List third = (List) this.third;
                // Each scheduler's b gets the id's a_3 before Schedulers.b runs over the same
                // list.
                for (Scheduler scheduler : (List<Scheduler>) third) {
                    scheduler.b(((WorkGenerationalId) this.first).a_3);
                }
                Schedulers.b((Configuration) this.second, (WorkDatabase) this.fourth, third);
        }
    }
}
