/*
 * Click handler for two settings buttons, where the constructor's argument order fixes kind:
 * (button, activity) is 0 and (activity, button) is 1. Kind 0 disables the button and starts an
 * app update check; kind 1 requests the default-assistant role, or says it is already held.
 */
package vn.ixlavel.myassistant

import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class ButtonClickAction : View.OnClickListener {
    val kind: Int
    val button: Button
    val activity: SettingsActivity
    override fun onClick(view: View?){
        val button: Button = this.button
        val activity: SettingsActivity = this.activity
        when (this.kind){
            0 -> {
                button.setEnabled(false)
                Toast.makeText(
                    activity,
                    R.string.app_update_checking,
                    Toast.LENGTH_SHORT
                ).show()
                // Runs in the activity's lifecycle scope, so the check is cancelled if the
                // activity is destroyed; the button is passed along to it.
                activity.lifecycleScope.launch {
                    activity.checkForAppUpdate(button)
                }
            }
            else -> {
                if (AssistantRoleHelper.isDefaultAssistant(activity)) {
                    Toast.makeText(
                        activity,
                        R.string.toast_default_assistant_already,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    AssistantRoleHelper.requestAssistantRole(activity)
                }
                // Posted 400 ms later whether or not the role was requested, running
                // UiTaskRunnable kind 6 with the button and activity.
                button.postDelayed(UiTaskRunnable(6, button, activity), 400L)
            }
        }
    }

    constructor(button: Button, settingsActivity: SettingsActivity){
        this.kind = 0
        this.button = button
        this.activity = settingsActivity
    }

    constructor(settingsActivity: SettingsActivity, button: Button) {
        this.kind = 1
        this.activity = settingsActivity
        this.button = button
    }
}
