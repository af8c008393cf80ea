/*
 * Atomically replaces an object field of an AbstractFuture at a raw Unsafe offset, retrying the
 * swap for as long as the field still holds the expected value.
 */
package concurrent;

import com.google.common.util.concurrent.AbstractFuture;

import sun.misc.Unsafe;

public abstract class FutureUnsafeHelper {
    public static boolean compareAndSetValue(Unsafe unsafe, AbstractFuture abstractFuture, long offset, Object expect, Object update) {
        do {
            if (unsafe.compareAndSwapObject(abstractFuture, offset, expect, update)) {
                return true;
            }
        } while (unsafe.getObject(abstractFuture, offset) == expect);
        return false;
    }
}
