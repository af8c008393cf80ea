/*
 * Turns spoken or typed phone text into a domestic number made only of digits, starting with 0 and
 * 9 to 11 long. extractPhoneNumber tries three passes in order: the whole text with spaces
 * removed, then only its digits and plus signs, then a word-by-word reading of digit words. Each
 * candidate must pass normalizeNumber. The accent-free digit words are also exposed so
 * PhoneCallParser can count them.
 */
package vn.ixlavel.myassistant.phone

import vn.ixlavel.myassistant.VoiceCommandParser
import vn.ixlavel.myassistant.data.local.TextNormalizer

object PhoneNumberNormalizer {

    /** Từng chữ số nói ra (TTS / STT phổ biến). */
    private val numberWords =
        mapOf(
            "khong" to '0',
            "mot" to '1',
            "mots" to '1',
            "hai" to '2',
            "ba" to '3',
            "bon" to '4',
            "tu" to '4',
            "nam" to '5',
            "sau" to '6',
            "bay" to '7',
            "tam" to '8',
            "chin" to '9',
            "linh" to '0',
            "le" to '0'
        )

    private val plusSigns =
        setOf("plus", "cong", "+")

    /** Từ đã bỏ dấu dùng để nhận diện phần còn lại là dãy số nói. */
    val numberWordKeys: Set<String> = numberWords.keys

    /**
     * Chuẩn hóa về dạng số trong nước bắt đầu bằng 0 (ví dụ: +84... thành 0...).
     * Trả về null nếu chuỗi không khớp định dạng mong đợi.
     */
    fun normalizeNumber(raw: String): String? {
        // E.g. "+84901234567" and "84901234567" both become "0901234567"; the length guard leaves
        // a shorter string starting with 84 as is, which then fails the leading-zero check.
        var digits = raw
        if (digits.startsWith("+84")) {
            digits = "0${digits.removePrefix("+84")}"
        } else if (digits.startsWith("84") && digits.length >= 11) {
            digits = "0${digits.removePrefix("84")}"
        }
        val onlyDigits = digits.filter { it.isDigit() }
        if (!onlyDigits.startsWith("0")) return null
        if (onlyDigits.length !in 9..11) return null
        return onlyDigits
    }

    fun extractPhoneNumber(text: String): String? {
        val normalized =
            TextNormalizer.removeAccents(VoiceCommandParser.normalizeCommandText(text))
        if (normalized.isBlank()) return null

        // E.g. "090 123 4567" collapses to "0901234567".
        val collapsedPhoneLike = normalized.replace(Regex("\\s+"), "")
        if (collapsedPhoneLike.matches(Regex("""\+?\d{8,15}"""))) {
            normalizeNumber(collapsedPhoneLike)?.let { return it }
        }

        val digitsAndPlus = normalized.filter { it.isDigit() || it == '+' }
        if (digitsAndPlus.length >= 9 && digitsAndPlus.count { it.isDigit() } >= 9) {
            normalizeNumber(digitsAndPlus)?.let { return it }
        }

        // Word pass: "khong chin mot hai ba bon nam sau bay tam" gives "0912345678"; any word that
        // is not a plus word, a digit chunk or a digit word ends the pass with null.
        val words = normalized.split(Regex("\\s+")).filter { it.isNotBlank() }
        val digits = StringBuilder()
        var i = 0
        while (i < words.size) {
            val word = words[i]
            when {
                plusSigns.contains(word) -> digits.append('+')
                // With "cong 84 ..." the text becomes "+84...", which normalizeNumber turns into a
                // leading 0.
                word == "84" && (digits.isEmpty() || digits.toString() == "+") ->
                    digits.append("84")
                word.all { it.isDigit() } -> digits.append(word)
                numberWords.containsKey(word) -> digits.append(numberWords.getValue(word))
                else -> return null
            }
            i++
        }

        return if (digits.isNotEmpty()) normalizeNumber(digits.toString()) else null
    }
}
