/*
 * Watches a view's layout and, whenever its bounds change, queues a task for a carousel layout
 * manager on the view's message queue instead of running it during the layout pass.
 */
package ui.carousel;

import app.dispatch.TaskRunnable;

import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselLayoutChangeListener implements View.OnLayoutChangeListener {
    public final CarouselLayoutManager layoutManager;

    public CarouselLayoutChangeListener(CarouselLayoutManager carouselLayoutManager) {
        this.layoutManager = carouselLayoutManager;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        CarouselLayoutManager carouselLayoutManager = this.layoutManager;
        // Compares the new left, top, right and bottom with the old ones, so a pass with unchanged
        // bounds, for example 0,0,100,50 both times, posts nothing.
        if (i != i5 || i2 != i6 || i3 != i7 || i4 != i8) {
            view.post(new TaskRunnable(carouselLayoutManager, 17));
        }
    }
}
