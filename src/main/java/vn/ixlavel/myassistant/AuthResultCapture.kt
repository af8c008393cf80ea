/*
 * Captures a callback's code and URL into shared Ref holders that the caller reads afterward.
 */
package vn.ixlavel.myassistant

import kotlin.jvm.internal.Ref

class AuthResultCapture(
    private val codeRef: Ref.ObjectRef<String>,
    private val urlRef: Ref.ObjectRef<String>
) : Function2<String, String, Unit> {
    override fun invoke(code: String, url: String) {
        codeRef.element = code
        urlRef.element = url
    }
}
