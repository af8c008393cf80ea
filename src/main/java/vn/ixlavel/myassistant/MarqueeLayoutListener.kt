package vn.ixlavel.myassistant

import android.view.ViewTreeObserver
import android.widget.TextView

/**
 *  Chữ ngắn hơn chiều ngang view thì thêm space phía sau
 *  để hiệu ứng marquee có thể chạy.
 */
class MarqueeLayoutListener(
    private val textView: TextView,
    private val text: String
) : ViewTreeObserver.OnGlobalLayoutListener { // bắt sự kiện kích thước

    /**
     * The listener removes itself first, because setting the text below triggers another layout
     * pass.
     */
    override fun onGlobalLayout() {

        // 1) remove ngay (chỉ run 1 lần)
        textView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        // 2) đo chiều ngang màn hình (view)
        val paint = textView.paint
        val textViewWidth = textView.width.toFloat()

        // 3) đo chiều ngang text
        val textWidth = paint.measureText(text)

        // 4) Kiểm tra text
        if (textWidth < textViewWidth * 1.01f) {
            // Counts the spaces needed to reach 105% of the view width. For example, a 500px view,
            // 300px of text and 10px per space give (525-300)/10 = 22 spaces.
            val gap =
                ((textViewWidth * 1.05f - textWidth) / paint.measureText(" "))
                    .toInt()

            val safeGap =
                if (gap < 3) 3 else gap // ít nhất 3 spaces

            // =========================
            // 5) thêm space phía sau
            // =========================

            // gán text cũ + gap
            textView.text =
                text + " ".repeat(safeGap)

        }
    }
}
