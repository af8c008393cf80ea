/*
 * Turns a spoken call command into a ParsedPhoneCall holding either number text or a contact
 * query, or null when it is not a call command. The command is normalized first. The number,
 * contact and bare prefix lists of PhoneCallPrefixes are then tried in that order, and the first
 * prefix the text starts with settles the result. Number prefixes always give a number. Contact
 * and bare prefixes pass the rest of the text to parseTarget, which uses PhoneNumberNormalizer to
 * tell numbers from names.
 */
package vn.ixlavel.myassistant.phone

import vn.ixlavel.myassistant.VoiceCommandParser
import vn.ixlavel.myassistant.data.local.TextNormalizer

object PhoneCallParser {

    fun parse(command: String, prefixes: PhoneCallPrefixes): ParsedPhoneCall? {
        val normalized = VoiceCommandParser.normalizeCommandText(command)
        if (normalized.isBlank()) return null

        for (prefix in prefixes.numberPrefixes) {
            if (!normalized.startsWith(prefix)) continue
            val number =
                normalized.removePrefix(prefix).trim()
            // The number is kept as spoken text, not normalized digits. A number prefix with
            // nothing after it leaves no target: a shorter prefix would take its last word as one.
            return if (number.isNotBlank()) ParsedPhoneCall(phoneNumber = number, contactQuery = null) else null
        }

        for (prefix in prefixes.contactPrefixes) {
            if (!normalized.startsWith(prefix)) continue
            val target = normalized.removePrefix(prefix).trim()
            // A contact prefix with nothing after it returns null rather than falling through to
            // the bare prefixes.
            return if (target.isNotBlank()) parseTarget(target) else null
        }

        for (prefix in prefixes.barePrefixes) {
            // A bare prefix on its own, such as "gọi", is a call with no target.
            if (normalized == prefix) return null
            if (!normalized.startsWith(prefix)) continue
            val target = normalized.removePrefix(prefix).trim()
            if (target.isBlank()) continue
            return parseTarget(target)
        }

        return null
    }

    private fun parseTarget(target: String): ParsedPhoneCall {
        // The target is returned as spoken, not as the extracted digits.
        if (PhoneNumberNormalizer.extractPhoneNumber(target) != null) {
            return ParsedPhoneCall(phoneNumber = target, contactQuery = null)
        }
        // Catches number-like targets that extraction rejects; e.g. "không chín một hai ba bốn
        // năm" becomes "khong chin mot hai ba bon nam" after accent removal, which is 7 digit
        // words and counts as a number.
        return if (looksLikeSpokenPhoneNumber(target)) {
            ParsedPhoneCall(phoneNumber = target, contactQuery = null)
        } else {
            ParsedPhoneCall(phoneNumber = null, contactQuery = target)
        }
    }

    private fun looksLikeSpokenPhoneNumber(target: String): Boolean {
        val digitCount = target.count { it.isDigit() }
        if (digitCount >= 7) return true

        val words =
            TextNormalizer.removeAccents(target)
                .lowercase()
                .split(Regex("\\s+"))
        if (words.isEmpty()) return false

        val numberWordCount =
            words.count { PhoneNumberNormalizer.numberWordKeys.contains(it) }
        return numberWordCount >= 7
    }
}
