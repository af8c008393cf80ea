/*
 * Holds the three ordered prefix lists that PhoneCallParser checks in turn (number, contact, then
 * bare), and from() fills them from string-array resources.
 */
package vn.ixlavel.myassistant.phone

import android.content.Context

import vn.ixlavel.myassistant.R

data class PhoneCallPrefixes(
    val numberPrefixes: List<String>,
    val contactPrefixes: List<String>,
    val barePrefixes: List<String>
) {
    companion object {
        /**
         * Within each list a longer phrase comes before a shorter one it starts with, as "gọi điện
         * thoại" before "gọi", since the parser stops at the first match.
         */
        private val defaultNumberPrefixes =
            listOf("gọi điện thoại số", "gọi điện số", "gọi đến số", "gọi cho số", "gọi số", "quay số")

        private val defaultContactPrefixes =
            listOf("gọi điện thoại cho", "gọi điện cho", "gọi cho", "gọi đến")

        private val defaultBarePrefixes =
            listOf("gọi điện thoại", "gọi điện", "gọi")

        /**
         * Resource prefixes are compared as given against the normalized command text, so their
         * order and form matter in the same way.
         */
        fun from(context: Context): PhoneCallPrefixes {
            val resources = context.applicationContext.resources
            return PhoneCallPrefixes(
                numberPrefixes = resources
                    .getStringArray(R.array.voice_call_number_prefixes)
                    .toList(),
                contactPrefixes = resources
                    .getStringArray(R.array.voice_call_contact_prefixes)
                    .toList(),
                barePrefixes = resources
                    .getStringArray(R.array.voice_call_bare_prefixes)
                    .toList()
            )
        }
    }
}
