package vn.ixlavel.myassistant

import kotlin.jvm.internal.Ref

class FlagAccessor(
    private val flagRef: Ref.BooleanRef,
    private val mode: Int
) : Function0<Any> {
    // Modes 0, 2 and 3 read the flag; every other mode sets it.
    override fun invoke(): Any = when (mode) {
        0, 2, 3 -> flagRef.element
        else -> {
            // Setting only ever raises the flag to true; nothing here clears it.
            flagRef.element = true
            Unit
        }
    }
}
