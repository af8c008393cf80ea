/*
 * A five-slot Runnable whose kind picks one of two jobs. Kind 1 runs a block inside an optional
 * trace section and reports its outcome both to live data and to a future completer. Every other
 * kind reads an address, coordinates, the share activity and a place id from the slots. It then
 * shows either an error dialog or a dialog asking for a name for that place.
 */
package com.google.firebase.firestore.core

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.MutableLiveData
import androidx.tracing.Trace
import androidx.work.Operation
import com.google.android.gms.tasks.TaskCompletionSource
import kotlin.jvm.functions.Function0
import vn.ixlavel.myassistant.CancelFinishListener
import vn.ixlavel.myassistant.CallbackDispatcher
import vn.ixlavel.myassistant.DialogShowListener
import vn.ixlavel.myassistant.DismissFinishListener
import vn.ixlavel.myassistant.R
import vn.ixlavel.myassistant.ShareReceiverActivity

class OperationOrAddressDialog : Runnable {
    /**
     * Slots are cast by position in run; kind 1 ignores f0.
     */
    val kind: Int
    val f4: Any?
    val f3: Any?
    val f2: Any?
    val f1: Any?
    val f0: Any?

    constructor(f0: Any?, f1: Any?, f2: Any?, f3: Any?, f4: Any?, kind: Int) {
        this.kind = kind
        this.f0 = f0
        this.f1 = f1
        this.f2 = f2
        this.f3 = f3
        this.f4 = f4
    }

    override fun run() {
        when (kind) {
            1 -> {
                val name = f1 as String
                val block = f2 as Function0<*>
                val state = f3 as MutableLiveData<Operation.State>
                val completer = f4 as CallbackToFutureAdapter.Completer<Operation.State>
                // Traces the block when tracing is enabled.
                val enabled = Trace.isEnabled()
                try {
                    if (enabled) {
                        Trace.beginSection(name)
                    }
                    try {
                        block.invoke()
                        val success = Operation.SUCCESS
                        // postValue lets this run on any thread; observers see the state once it
                        // is delivered on the main thread.
                        state.postValue(success)
                        completer.set(success)
                    } catch (e: Throwable) {
                        val failure = Operation.State.FAILURE(e)
                        state.postValue(failure)
                        completer.setException(e)
                    }
                } finally {
                    if (enabled) android.os.Trace.endSection()
                }
            }

            else -> showLocationUpdateDialog(f0 as String?, f1 as Double?, f2 as Double?, f3 as ShareReceiverActivity, f4 as String?)
        }
    }

    private fun showLocationUpdateDialog(
        addr: String?,
        lat: Double?,
        lon: Double?,
        activity: ShareReceiverActivity,
        placeId: String?,
    ) {
        // Without a non-blank address and without both coordinates there is nothing to name, so a
        // non-cancelable error dialog offers only the exit button.
        if (addr.isNullOrBlank() && (lat == null || lon == null)) {
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.error))
                .setMessage(activity.getString(R.string.error_message_wrong_shared_url))
                .setPositiveButton(R.string.exit, DismissFinishListener(activity, 0))
                .setCancelable(false)
                .show()
            return
        }

        val message = if (!addr.isNullOrBlank()) {
            addr
        } else {
            activity.getString(R.string.message_cannot_recognize_address, lat, lon)
        }
        // The target id prefers the place id, then the address, then "lat,lon". With no place id,
        // a blank address, lat 10.5 and lon 106.7, it is "10.5,106.7".
        val targetPlaceId = if (!placeId.isNullOrBlank()) {
            placeId
        } else if (!addr.isNullOrBlank()) {
            addr
        } else if (lat != null && lon != null) {
            "$lat,$lon"
        } else {
            ""
        }

        val callbackDispatcher = CallbackDispatcher(activity, 7)

        val input = EditText(activity).apply {
            hint = activity.getString(R.string.name_address_hint)
            inputType = InputType.TYPE_CLASS_TEXT
        }

        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes pixels, so these margins do not scale with screen density.
            setPadding(50, 40, 50, 10)
            addView(TextView(activity).apply {
                text = message
                textSize = 16f
            })
            addView(input)
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.name_address_dialog_title))
            .setView(container)
            .setPositiveButton(activity.getString(R.string.save), null)
            .setNegativeButton(activity.getString(R.string.exit), DismissFinishListener(activity, 2))
            .setOnCancelListener(CancelFinishListener(activity))
            .create()

        // Save is built with a null listener. The show listener receives the input field, the
        // dialog, the target id and the dispatcher, so it is set before show is called.
        dialog.setOnShowListener(DialogShowListener(activity, input, dialog, targetPlaceId, callbackDispatcher, activity))

        dialog.show()
    }
}
