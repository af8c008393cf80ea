package text

/** Builds "<prefix><number><suffix>" into a builder the caller can go on appending to. */
object TextBuilder {
    @JvmStatic
    fun build(prefix: String, value: Long, suffix: String): StringBuilder =
        StringBuilder(prefix).append(value).append(suffix)
}
