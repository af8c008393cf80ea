/*
 * Turns a spoken call command into a call target and then places the call. prepare() checks that
 * the device can make calls, parses the command with the prefixes loaded once per handler, and
 * returns Error, Ready or Choose. For a spoken number it normalizes the digits; otherwise it looks
 * up contacts. The caller words its question with choosePrompt() or confirmPrompt(), and passes
 * the target the user accepts to placeCall(). placeCall() checks CALL_PHONE itself, while
 * READ_CONTACTS is checked only when a contact is looked up.
 */
package vn.ixlavel.myassistant.phone

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import vn.ixlavel.myassistant.Logger
import vn.ixlavel.myassistant.R
import vn.ixlavel.myassistant.data.local.TextNormalizer

/**
 * Runs a spoken call command: prepare() finds the number to dial (spoken digits or a contact) or
 * the contacts to choose from, confirmPrompt() and choosePrompt() word the question to the user,
 * placeCall() dials once confirmed.
 */
class PhoneCallHandler(private val context: Context) {
    /**
     * Built once per handler from the context and handed to every PhoneCallParser.parse call.
     */
    private val prefixes = PhoneCallPrefixes.from(context)

    /**
     * The checks run in order: no telephony, unparsed command, unreadable number, missing
     * READ_CONTACTS, then no matching contact. Each one ends in an Error with its own message. A
     * spoken number never needs the contacts permission.
     */
    internal fun prepare(command: String): PhoneCallPrepareResult {
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return PhoneCallPrepareResult.Error(context.getString(R.string.phone_error_no_telephony))
        }
        val parsed = PhoneCallParser.parse(command, prefixes)
            ?: return PhoneCallPrepareResult.Error(context.getString(R.string.phone_error_unrecognized_command))
        if (parsed.phoneNumber != null) {
            // A null here means the spoken text gave no dialable number, so it becomes an error
            // rather than a call.
            val number = PhoneNumberNormalizer.extractPhoneNumber(parsed.phoneNumber)
                ?: return PhoneCallPrepareResult.Error(context.getString(R.string.phone_error_unrecognized_number))
            // The contact name is null, so confirmPrompt words the question with the number.
            return PhoneCallPrepareResult.Ready(ResolvedCallTarget(number, null))
        }
        // Reached only when parse set neither field; that case gets the same error as an unparsed
        // command.
        val query = parsed.contactQuery
            ?: return PhoneCallPrepareResult.Error(context.getString(R.string.phone_error_unrecognized_command))
        if (!granted(Manifest.permission.READ_CONTACTS)) {
            return PhoneCallPrepareResult.Error(context.getString(R.string.phone_error_no_contacts_permission))
        }
        val matches = findContacts(query)
        // One match goes straight to confirmation. Two or more are offered to choose from, for
        // example two phone rows under the same name.
        return when (matches.size) {
            0 -> PhoneCallPrepareResult.Error(context.getString(R.string.phone_error_contact_not_found))
            1 -> PhoneCallPrepareResult.Ready(matches[0])
            else -> PhoneCallPrepareResult.Choose(matches)
        }
    }

    /** Asks which of several matching contacts to call. */
    fun choosePrompt(targets: List<ResolvedCallTarget>): String =
        context.getString(R.string.call_choose_contact, targets.joinToString(", ") { it.contactName.orEmpty() })

    /**
     * A contact target is named by its contact name, and a spoken number by its digits.
     */
    fun confirmPrompt(target: ResolvedCallTarget): String =
        if (target.contactName != null) {
            context.getString(R.string.call_confirm_for_contact, target.contactName)
        } else {
            context.getString(R.string.call_confirm_for_number, target.phoneNumber)
        }

    /** Starts the call; null when the dialer took it, else the message to tell the user. */
    fun placeCall(target: ResolvedCallTarget): String? {
        // The permission is checked at call time, so a missing grant gives the user a message
        // instead of an attempted call.
        if (!granted(Manifest.permission.CALL_PHONE)) {
            return context.getString(R.string.phone_error_no_call_permission)
        }
        return try {
            // The "tel" scheme carries the number as its scheme-specific part. NEW_TASK lets the
            // call start from a context that is not an activity.
            val intent = Intent(Intent.ACTION_CALL, Uri.fromParts("tel", target.phoneNumber, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            null
        } catch (e: Exception) {
            // Any failure from startActivity, such as no app handling ACTION_CALL, is logged and
            // turned into the call_failed text.
            Logger.logMessage("PhoneCallHandler", "call failed: ${e.message}")
            context.getString(R.string.call_failed)
        }
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** The contacts named exactly as asked (case and accents ignored), else all whose name contains it. */
    private fun findContacts(query: String): List<ResolvedCallTarget> {
        // The query and each contact name go through the same plain() form, so they compare alike.
        val wanted = plain(query)
        // contains("") would match every name, so a blank query matches nothing instead.
        if (wanted.isEmpty()) return emptyList()
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        val exact = ArrayList<ResolvedCallTarget>()
        val partial = ArrayList<ResolvedCallTarget>()
        // All phone rows are read with no selection and filtered here. A contact with several
        // numbers gives several rows, and so several targets. A null cursor gives an empty list.
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows missing a name or a number are skipped.
                val name = cursor.getString(0) ?: continue
                val raw = cursor.getString(1) ?: continue
                // If normalization fails, the number is kept as the raw stored text.
                val number = PhoneNumberNormalizer.normalizeNumber(raw) ?: raw
                val key = plain(name)
                // A single pass fills both lists. An exact name never also lands in the partial
                // list.
                if (key == wanted) exact += ResolvedCallTarget(number, name)
                else if (key.contains(wanted)) partial += ResolvedCallTarget(number, name)
            }
        }
        // Any exact match hides all partial ones; for example, "an" picks "An" over "An Binh".
        // distinct() then drops targets that are equal.
        return exact.ifEmpty { partial }.distinct()
    }

    /**
     * Lowercasing comes first, so 'Đ' becomes 'đ' before the replace. Trimming then collapsing
     * whitespace turns "  Anh   Ba " into "anh ba".
     */
    private fun plain(text: String) =
        TextNormalizer.removeAccents(text.lowercase().replace('đ', 'd')).trim().replace(Regex("\\s+"), " ")
}
