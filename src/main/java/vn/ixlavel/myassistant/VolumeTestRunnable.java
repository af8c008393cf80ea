package vn.ixlavel.myassistant;

/**
 * Runs the volume-test utterance. Every action value, 0 or otherwise, makes the same
 * VolumeTestSpeech.speak call.
 */
public final class VolumeTestRunnable implements Runnable {
    public final int action;
    public final VolumeTestSpeech speech;

    public VolumeTestRunnable(VolumeTestSpeech speech, int action) {
        this.action = action;
        this.speech = speech;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0: {
                VolumeTestSpeech.speak(this.speech);
                break;
            }
            default: {
                VolumeTestSpeech.speak(this.speech);
                break;
            }
        }
    }
}
