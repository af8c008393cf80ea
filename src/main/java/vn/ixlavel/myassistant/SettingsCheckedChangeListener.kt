package vn.ixlavel.myassistant

import android.widget.CompoundButton

/**
 * Saves one Settings switch. Kind 0 auto-open map, 1 overlay icon (also shows or hides it),
 * 2 greeting, 3 wait for audio before the greeting, 4 log file, any other video warning.
 */
class SettingsCheckedChangeListener(
    private val activity: SettingsActivity,
    private val kind: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val viewModel = activity.viewModel
        when (kind) {
            0 -> viewModel.setAutoOpenMapOnStart(isChecked)
            1 -> {
                viewModel.setOverlayEnabled(isChecked)
                activity.startOverlayService(isChecked)
            }
            2 -> viewModel.setGreetingEnabled(isChecked)
            3 -> viewModel.setWelcomeWaitAudioReady(isChecked)
            4 -> {
                viewModel.setCreateLogFileEnabled(isChecked)
                // Logger reads the setting only at start; this applies it at once.
                Logger.fileLoggingEnabled = isChecked
            }
            else -> viewModel.setVideoWarning(isChecked)
        }
    }
}
