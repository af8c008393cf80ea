/*
 * Forwards an intent to the prompt activity's install-permission launcher. Both mode values take
 * the same path, so mode does not change the result.
 */
package vn.ixlavel.myassistant

import android.content.Intent

class InstallPermissionHandler(
    private val activity: UpdatePromptActivity,
    private val mode: Int
) : Function1<Intent, Unit> {
    override fun invoke(intent: Intent) {
        when (mode) {
            0 -> {
                activity.installPermissionLauncher.launch(intent)
            }

            else -> {
                activity.installPermissionLauncher.launch(intent)
            }
        }
    }
}
