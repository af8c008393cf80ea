/*
 * Drives corner-drag resizing of a CropOverlayView's cropRect, keeping the drag state in the
 * overlay's activeHandle and active fields. On down it picks the corner, if any, near the touch.
 * On move it drags that corner, clamped so the rectangle stays inside the view and is at least
 * minSize wide and tall. On up it clears the selection. The rectangle is edited in place and the
 * overlay is invalidated to redraw.
 */
package vn.ixlavel.myassistant;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import kotlin.ranges.RangesKt;

public final class CropTouchListener implements View.OnTouchListener {

    public final CropOverlayView overlay;

    public CropTouchListener(CropOverlayView overlay) {
        this.overlay = overlay;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // performClick runs on ACTION_UP before the state reset below, so accessibility click
        // handling still fires for this custom touch handling.
        if (action == MotionEvent.ACTION_UP) {
            overlay.performClick();
        }

        float touchX = event.getX();
        float touchY = event.getY();
        RectF cropRect = overlay.cropRect;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Corners are tested in order top-left 0, top-right 1, bottom-right 2, bottom-left
                // 3, and the first near match wins; -1 means no corner, which makes later moves do
                // nothing.
                int handle = -1;
                if (overlay.isNearPoint(touchX, touchY, cropRect.left, cropRect.top))
                    handle = 0;
                else if (overlay.isNearPoint(touchX, touchY, cropRect.right, cropRect.top))
                    handle = 1;
                else if (overlay.isNearPoint(touchX, touchY, cropRect.right, cropRect.bottom))
                    handle = 2;
                else if (overlay.isNearPoint(touchX, touchY, cropRect.left, cropRect.bottom))
                    handle = 3;

                overlay.activeHandle = handle;
                overlay.active = handle != -1;
                break;

            case MotionEvent.ACTION_MOVE:
                if (!overlay.active)
                    break;
                float minSize = overlay.minSize;
                switch (overlay.activeHandle) {
                    case 0:
                        // Left stays between 0 and right - minSize, e.g. right 300, minSize 50 and
                        // touchX 280 gives left 250; top is bounded the same way by bottom.
                        cropRect.left = RangesKt.coerceIn(touchX, 0f, cropRect.right - minSize);
                        cropRect.top = RangesKt.coerceIn(touchY, 0f, cropRect.bottom - minSize);
                        break;
                    case 1:
                        // Right edges stay between left + minSize and the view width, and bottom
                        // edges between top + minSize and the view height.
                        cropRect.right = RangesKt.coerceIn(touchX, cropRect.left + minSize, overlay.getWidth());
                        cropRect.top = RangesKt.coerceIn(touchY, 0f, cropRect.bottom - minSize);
                        break;
                    case 2:
                        cropRect.right = RangesKt.coerceIn(touchX, cropRect.left + minSize, overlay.getWidth());
                        cropRect.bottom = RangesKt.coerceIn(touchY, cropRect.top + minSize, overlay.getHeight());
                        break;
                    case 3:
                        cropRect.left = RangesKt.coerceIn(touchX, 0f, cropRect.right - minSize);
                        cropRect.bottom = RangesKt.coerceIn(touchY, cropRect.top + minSize, overlay.getHeight());
                        break;
                }
                overlay.invalidate();
                break;

            case MotionEvent.ACTION_UP:
                overlay.active = false;
                overlay.activeHandle = -1;
                break;
        }

        // Returning true consumes every event, even a down that hit no corner, so the view keeps
        // receiving the rest of the gesture.
        return true;
    }
}
