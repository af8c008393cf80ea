/*
 * Lets the user move or resize the YouTube overlay window by touch. ACTION_DOWN chooses between
 * move and resize and records the starting window state and raw touch point in Ref holders, so
 * later events still see them. ACTION_MOVE applies the finger's offset to params and pushes it
 * through updateViewLayout. ACTION_UP saves position and size to overlay_prefs and forwards a
 * click to the web view.
 */
package app.overlay

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import kotlin.jvm.internal.Ref

import vn.ixlavel.myassistant.OverlayService
import vn.ixlavel.myassistant.overlay.YoutubeOverlayController

class YoutubeDragListener(
    private val controller: YoutubeOverlayController,
    private val wasResizing: Ref.BooleanRef,
    private val startWidth: Ref.IntRef,
    private val params: WindowManager.LayoutParams,
    private val startHeight: Ref.IntRef,
    private val startTouchX: Ref.FloatRef,
    private val startTouchY: Ref.FloatRef,
    private val startX: Ref.IntRef,
    private val startY: Ref.IntRef,
    private val minWidth: Int,
    private val minHeight: Int
) : View.OnTouchListener {

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // x and y are view-relative and only pick the corner; all offsets use raw screen
        // coordinates, which stay steady while the window moves under the finger.
        val x = motionEvent.x
        val y = motionEvent.y
        val action = motionEvent.action
        if (action == MotionEvent.ACTION_DOWN) {
            // A touch in the bottom-right 40 px corner starts a resize, elsewhere a move
            if (x > controller.overlayViewYoutube.width - 40 && y > controller.overlayViewYoutube.height - 40) {
                wasResizing.element = true
                startWidth.element = params.width
                startHeight.element = params.height
                startTouchX.element = motionEvent.rawX
                startTouchY.element = motionEvent.rawY
            } else {
                wasResizing.element = false
                startX.element = params.x
                startY.element = params.y
                startTouchX.element = motionEvent.rawX
                startTouchY.element = motionEvent.rawY
            }
        } else {
            if (action == MotionEvent.ACTION_UP) {
                val sharedPreferences = (controller.host as OverlayService).getAppContext().getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                // Saved on every release, whether or not the window changed, under pos_x, pos_y,
                // width and height.
                editor.putInt("pos_x", params.x).putInt("pos_y", params.y).putInt("width", params.width).putInt("height", params.height)
                editor.apply()
                controller.webView.performClick()
            }
            if (action == MotionEvent.ACTION_MOVE) {
                if (wasResizing.element) {
                    // Size grows by the finger's travel but never drops below the minimum: width
                    // 400 with touch at 500 moving to 450 gives 350, raised to minWidth if that is
                    // larger.
                    val newWidth = Math.max(minWidth, (motionEvent.rawX - startTouchX.element + startWidth.element).toInt())
                    val newHeight = Math.max(minHeight, (motionEvent.rawY - startTouchY.element + startHeight.element).toInt())
                    params.width = newWidth
                    params.height = newHeight
                    (controller.host as OverlayService).getWindowManager().updateViewLayout(controller.overlayViewYoutube, params)
                } else {
                    // Move example: params.x 100 with the touch at 300 and the finger now at 350
                    // gives x 150.
                    params.x = startX.element + (motionEvent.rawX - startTouchX.element).toInt()
                    params.y = startY.element + (motionEvent.rawY - startTouchY.element).toInt()
                    (controller.host as OverlayService).getWindowManager().updateViewLayout(controller.overlayViewYoutube, params)
                }
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false
    }
}
