/*
 * Function0 over a Room InvalidationTracker, with the behaviour chosen by kind. Kinds 0 and 1 only
 * call getClass on the tracker, which throws if it is null, and return Unit. Any other kind
 * returns true when a.o() is false or a.s() is true.
 */
package app.room.support;

import androidx.room.InvalidationTracker;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class InvalidationTrackerTask implements Function0 {

    public final int kind;

    public final InvalidationTracker tracker;

    public InvalidationTrackerTask(InvalidationTracker invalidationTracker, int i) {
        this.kind = i;
        this.tracker = invalidationTracker;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.tracker.getClass();
                return Unit.INSTANCE;
            case 1:
                this.tracker.getClass();
                return Unit.INSTANCE;
            default:
                InvalidationTracker invalidationTracker = this.tracker;
                return Boolean.valueOf(!invalidationTracker.a.o() || invalidationTracker.a.s());
        }
    }
}
