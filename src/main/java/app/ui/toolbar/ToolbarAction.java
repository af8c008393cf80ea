/*
 * Runnable that calls one of two Toolbar methods when run, chosen by kind: d for kind 0, r for any
 * other value.
 */
package app.ui.toolbar;

import androidx.appcompat.widget.Toolbar;

public final class ToolbarAction implements Runnable {

    public final int kind;

    public final Toolbar toolbar;

    public ToolbarAction(Toolbar toolbar, int i) {
        this.kind = i;
        this.toolbar = toolbar;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.toolbar.d();
                return;
            default:
                this.toolbar.r();
                return;
        }
    }
}
