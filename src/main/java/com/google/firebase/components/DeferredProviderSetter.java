/*
 * Runs one deferred write of a provider into a target chosen by the type code. Type 0 hands the
 * source to an OptionalProvider and its waiting handler; any other type adds it to a LazySet. All
 * three fields are set once in the constructor and only read in run, so the object can be queued
 * and run later.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

public final class DeferredProviderSetter implements Runnable {
    public final int type;
    public final Provider target;
    public final Provider source;

    public DeferredProviderSetter(Provider target, Provider source, int type) {
        this.type = type;
        this.target = target;
        this.source = source;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                OptionalProvider optionalProvider = (OptionalProvider) this.target;
                Provider source = this.source;
                // A provider can be stored only while b still holds the shared marker d. A second
                // call finds b already replaced and throws.
                if (optionalProvider.b != OptionalProvider.d) {
                    throw new IllegalStateException("provide() can be called only once.");
                } else {
                    Deferred.DeferredHandler handler;
                    // The handler is swapped out and the source stored under the target's lock.
                    // The handler itself is called only after the lock is released.
                    synchronized (optionalProvider) {
                        handler = optionalProvider.a;
                        optionalProvider.a = null;
                        optionalProvider.b = source;
                    }
                    handler.handle(source);
                    return;
                }
            }
            default: {
                LazySet lazySet = (LazySet) this.target;
                Provider source = this.source;
                synchronized (lazySet) {
                    // While b is null, the provider is queued unresolved in a. Once b exists, the
                    // provider is resolved right away with get and its value added instead.
                    if (lazySet.b == null) {
                        lazySet.a.add(source);
                    } else {
                        lazySet.b.add(source.get());
                    }
                }
            }
        }
    }
}
