/*
 * Captures every argument of a Speech.speakNow call so the call can run later as a Function0.
 * invoke forwards the text, the three flags and both callbacks unchanged and in the same order,
 * then returns Unit.
 */
package vn.ixlavel.myassistant;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class SpeechDeferredCall implements Function0 {

    public final Speech speech;
    public final String text;
    public final boolean clearQueue;
    public final boolean stopFirst;
    public final boolean addToQueue;
    public final Function1 onResult;
    public final Function0 onDone;

    public SpeechDeferredCall(Speech speech, String text, boolean clearQueue, boolean stopFirst, boolean addToQueue, Function1 onResult, Function0 onDone) {
        this.speech = speech;
        this.text = text;
        this.clearQueue = clearQueue;
        this.stopFirst = stopFirst;
        this.addToQueue = addToQueue;
        this.onResult = onResult;
        this.onDone = onDone;
    }

    @Override
    public final Object invoke() {
        // The speech call runs on whichever thread invokes this, not on the thread that created
        // it.
        speech.speakNow(text, clearQueue, stopFirst, addToQueue, onResult, onDone);

        return Unit.INSTANCE;
    }
}
