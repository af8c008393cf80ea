/*
 * Forwards each text update, with its online flag and token count, to the overlay handler as a
 * ChatResponseTask tagged with tag.
 */
package vn.ixlavel.myassistant


class PartialTextCallback(val service: OverlayService, val tag: String) :
    Function3<String, Boolean, Int?, Unit> {
    override fun invoke(text: String, online: Boolean, tokenCount: Int?) {
        service.delayHandler.post(
            ChatResponseTask(
                service,
                tag,
                text,
                online,
                tokenCount
            )
        )
    }
}
