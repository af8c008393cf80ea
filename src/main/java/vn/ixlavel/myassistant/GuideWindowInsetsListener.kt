/*
 * Applies system bar insets as padding across the guide screen: the toolbar takes the top inset,
 * the bottom bar takes the bottom inset plus an extra margin, and the root view takes the side
 * insets.
 */
package vn.ixlavel.myassistant

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.MaterialToolbar

class GuideWindowInsetsListener(
    private val activity: UserGuideActivity,
    private val toolbar: MaterialToolbar,
    private val bottomBar: View
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        val dimensionPixelSize = activity.resources.getDimensionPixelSize(R.dimen.guide_bottom_bar_extra)
        toolbar.setPadding(toolbar.paddingLeft, systemBars.top, toolbar.paddingRight, toolbar.paddingBottom)
        // Example: a 48 px navigation bar and a 16 px guide_bottom_bar_extra give 64 px of bottom
        // padding. Each call sets these sides outright, so repeated inset passes do not add up.
        bottomBar.setPadding(bottomBar.paddingLeft, bottomBar.paddingTop, bottomBar.paddingRight, systemBars.bottom + dimensionPixelSize)
        view.setPadding(systemBars.left, view.paddingTop, systemBars.right, view.paddingBottom)
        return windowInsets
    }
}
