package app

/** Joins a label and a number: build(2, "attempt=") gives "attempt=2". */
object TextBuilder {
    @JvmStatic
    fun build(value: Int, prefix: String): String = prefix + value
}
