/*
 * Serves three unrelated click actions and casts first and second according to action. Action 0
 * shares a file from SettingsActivity by email through a chooser. Action 1 dismisses a dialog and
 * then finishes UpdatePromptActivity. Any other value passes a VideoInfo to the VideoListAdapter's
 * listener.
 */
package vn.ixlavel.myassistant;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;

public final class PairClickListener implements View.OnClickListener {
    public final int action;
    public final Object first;
    public final Object second;

    public PairClickListener(int action, Object first, Object second) {
        this.action = action;
        this.first = first;
        this.second = second;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The casts below assume the constructor received objects of the right types for its
        // action. A mismatch throws ClassCastException only when the view is clicked.
        Object second = this.second;
        Object first = this.first;
        switch (this.action) {
            case 0:
                SettingsActivity settingsActivity = (SettingsActivity) first;
                File file = (File) second;
                StringBuilder sb = new StringBuilder();
                sb.append(settingsActivity.getPackageName());
                sb.append(".fileprovider");
                // The authority is the package name followed by ".fileprovider". It must match a
                // FileProvider declared for the app whose paths cover the file, or getUriForFile
                // throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(settingsActivity, sb.toString(), file);
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.EMAIL", new String[]{"support@contact.example"});
                intent.putExtra("android.intent.extra.SUBJECT", settingsActivity.getString(R.string.crash_log_email_subject, "1.46"));
                intent.putExtra("android.intent.extra.STREAM", uri);
                // The flag grants the chosen app read access to the log's content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                settingsActivity.startActivity(Intent.createChooser(intent, settingsActivity.getString(R.string.crash_log_share_chooser)));
                return;
            // The dialog is dismissed before the activity finishes.
            case 1:
                ((AlertDialog) first).dismiss();
                ((UpdatePromptActivity) second).finish();
                return;
            default:
                ((VideoListAdapter) first).listener.invoke((VideoInfo) second);
                return;
        }
    }
}
