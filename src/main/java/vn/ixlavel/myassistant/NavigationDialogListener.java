/*
 * Dialog button listener that passes the activity and a package name to
 * NavigationLauncher.openPlayStore: mode 0 uses the Google Maps package and any other mode uses
 * Waze. The clicked position is not used.
 */
package vn.ixlavel.myassistant;

import android.content.DialogInterface;

public final class NavigationDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MusicActivity activity;

    public NavigationDialogListener(MusicActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int pos) {
        switch (mode) {
            case 0 -> NavigationLauncher.openPlayStore(activity, "com.google.android.apps.maps");
            default -> NavigationLauncher.openPlayStore(activity, "com.waze");
        }
    }
}
