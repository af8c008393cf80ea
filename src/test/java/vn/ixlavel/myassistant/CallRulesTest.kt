/*
 * Checks two call rules under Robolectric with the "vi" qualifier.
 * PhoneNumberNormalizer.extractPhoneNumber turns spoken Vietnamese digits or an international form
 * into a local number that starts with 0. PhoneCallParser.parse splits an utterance into either a
 * number or a contact name, using the prefixes that PhoneCallPrefixes builds from PhoneHost.app.
 */
package vn.ixlavel.myassistant

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vn.ixlavel.myassistant.phone.ParsedPhoneCall
import vn.ixlavel.myassistant.phone.PhoneCallParser
import vn.ixlavel.myassistant.phone.PhoneCallPrefixes
import vn.ixlavel.myassistant.phone.PhoneNumberNormalizer

/** Issue 10, the rules under the call jobs: spoken numbers and the order of the call prefixes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "vi")
class CallRulesTest {
    @Test
    fun spokenDigitsAndPlus84BecomeALocalNumber() {
        assertEquals("0912345678", PhoneNumberNormalizer.extractPhoneNumber("không chín một hai ba bốn năm sáu bảy tám"))
        // The +84 country code becomes a leading 0, so "+84 912 345 678" gives 0912345678. The
        // spoken "cộng tám tư" form on the next line gives the same result.
        assertEquals("0912345678", PhoneNumberNormalizer.extractPhoneNumber("+84 912 345 678"))
        assertEquals("0912345678", PhoneNumberNormalizer.extractPhoneNumber("cộng tám tư chín một hai ba bốn năm sáu bảy tám"))
        // Input of the wrong length yields null: three digits here, and on the next line ten
        // digits that do not start with zero.
        assertNull(PhoneNumberNormalizer.extractPhoneNumber("một hai ba"))
        assertNull(PhoneNumberNormalizer.extractPhoneNumber("chín một hai ba bốn năm sáu bảy tám chín"))
    }

    @Test
    fun numberPrefixesComeBeforeContactOnesAndBareOnesLast() {
        val prefixes = PhoneCallPrefixes.from(PhoneHost.app)
        fun parse(text: String) = PhoneCallParser.parse(text, prefixes)
        assertEquals(ParsedPhoneCall("0912345678", null), parse("Gọi cho số 0912345678"))
        // The longer prefix "gọi điện thoại cho" wins, so the contact is "anh ba" and not "cho anh
        // ba".
        assertEquals(ParsedPhoneCall(null, "anh ba"), parse("gọi điện thoại cho anh ba"))
        assertEquals(ParsedPhoneCall("không chín một hai ba bốn năm sáu bảy tám", null), parse("gọi không chín một hai ba bốn năm sáu bảy tám"))
        // A leading "dạ" before the bare "gọi" still matches, and what follows is taken as a
        // contact.
        assertEquals(ParsedPhoneCall(null, "bác sĩ"), parse("dạ gọi bác sĩ"))
        assertNull(parse("gọi"))
        // A prefix alone names no one: its last word is not taken for a contact.
        assertNull(parse("gọi cho"))
        assertNull(parse("gọi điện thoại số"))
        // Speech with no call prefix gives null.
        assertNull(parse("mở nhạc"))
    }
}
