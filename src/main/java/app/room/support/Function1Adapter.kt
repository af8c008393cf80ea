/*
 * Wraps a no-argument function as a one-argument one: invoke ignores p1 and returns the function's
 * result for every kind.
 */
package app.room.support

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

class Function1Adapter(private val kind: Int, private val function: Function0<*>) : Function1<Any, Any?> {

    override fun invoke(p1: Any): Any? {
        return when (this.kind) {
            0 -> {
                this.function.invoke()
            }
            else -> {
                this.function.invoke()
            }
        }
    }
}
