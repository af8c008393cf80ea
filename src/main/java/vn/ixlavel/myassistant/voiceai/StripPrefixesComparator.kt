package vn.ixlavel.myassistant.voiceai

/** Orders strings by descending length. */
class StripPrefixesComparator : Comparator<String> {
    /**
     * Arguments are swapped so longer strings sort first, e.g. "end chat" before "end".
     */
    override fun compare(o1: String, o2: String): Int =
        compareValues(o2.length, o1.length)
}
