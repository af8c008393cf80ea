/*
 * Handles a dialog button in SettingsActivity in one of two ways, chosen by action. Action 0
 * treats data as a list of Files and sends them as email attachments through a chooser. Any other
 * action reads an EditText's text and starts OverlayService in the foreground with it as a
 * simulated voice command. The which argument is ignored, so every button this listener is
 * attached to behaves the same.
 */
package vn.ixlavel.myassistant;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object data;
    public final SettingsActivity activity;

    public SettingsDialogClickListener(Object data, SettingsActivity settingsActivity, int action) {
        this.action = action;
        this.data = data;
        this.activity = settingsActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        SettingsActivity settingsActivity = this.activity;
        Object data = this.data;
        switch (this.action) {
            case 0: {
                ArrayList files = (ArrayList) data;
                // Only file names are kept here. The URIs are rebuilt against the public Downloads
                // directory, so each attachment is the file of that name in Downloads, whatever
                // directory the original File was in.
                ArrayList fileNames = new ArrayList(files.size());
                Iterator it = files.iterator();
                while (it.hasNext()) {
                    fileNames.add(((File) it.next()).getName());
                }
                ArrayList names = new ArrayList(fileNames);
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                ArrayList uris = new ArrayList();
                Iterator nameIterator = names.iterator();
                while (nameIterator.hasNext()) {
                    File file = new File(downloadsDir, (String) nameIterator.next());
                    StringBuilder sb = new StringBuilder();
                    sb.append(settingsActivity.getPackageName());
                    sb.append(".fileprovider");
                    // Each URI needs a FileProvider with this authority whose paths cover
                    // Downloads. Otherwise getUriForFile throws and no chooser opens.
                    uris.add(FileProvider.getUriForFile(settingsActivity, sb.toString(), file));
                }
                // SEND_MULTIPLE with a generic binary type lets any number of attachments travel
                // in one intent. An empty list still opens the chooser, with no streams.
                Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
                intent.setType("application/octet-stream");
                intent.putExtra("android.intent.extra.SUBJECT", settingsActivity.getString(R.string.report_email_subject_legacy));
                intent.putExtra("android.intent.extra.TEXT", settingsActivity.getString(R.string.report_email_body));
                intent.putExtra("android.intent.extra.EMAIL", new String[]{"support@contact.example"});
                intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                // Grants the app that receives the intent read access to the content URIs.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                settingsActivity.startActivity(Intent.createChooser(intent, settingsActivity.getString(R.string.report_email_chooser)));
                return;
            }
            default: {
                // Surrounding whitespace is removed, so "  play music " becomes "play music".
                String command = StringsKt.trim((CharSequence) ((EditText) data).getText().toString()).toString();
                // If trimming leaves an empty string, a short toast is shown and the service is
                // not started.
                if (command.length() == 0) {
                    Toast.makeText(settingsActivity, R.string.test_voice_command_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                Logger.logMessage("SettingsActivity", "Test voice command: ".concat(command));
                Intent intent = new Intent(settingsActivity, OverlayService.class);
                intent.putExtra("vn.ixlavel.myassistant.EXTRA_SIMULATE_VOICE_COMMAND", command);
                intent.putExtra("KEEP_ALIVE", true);
                // startForegroundService requires API 26 or higher and obliges the service to call
                // startForeground soon after it starts.
                settingsActivity.startForegroundService(intent);
                // This toast confirms only that the start was requested, not that the command ran.
                Toast.makeText(settingsActivity, R.string.test_voice_command_sent, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
