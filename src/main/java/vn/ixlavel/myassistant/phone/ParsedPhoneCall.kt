package vn.ixlavel.myassistant.phone

/** A call command: exactly one of phoneNumber (spoken number text) or contactQuery is set. */
data class ParsedPhoneCall(
    val phoneNumber: String?,
    val contactQuery: String?
)
