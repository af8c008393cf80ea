/*
 * Implements the session's async command by returning, on every run, the future that Futures.e()
 * yields, without doing any work of its own.
 */
package mediasession.async;

import androidx.media3.session.ConnectedControllersManager;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ImmediateAsyncCommand implements ConnectedControllersManager.AsyncCommand {
    @Override // androidx.media3.session.ConnectedControllersManager.AsyncCommand
    public final ListenableFuture run() {
        return Futures.e();
    }
}
