package vn.ixlavel.myassistant;

/**
 * Runs when a volume-test utterance ends. Every action value, 0 or otherwise, makes the same
 * VolumeTestSpeech.restoreVolume call.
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
                VolumeTestSpeech.restoreVolume(this.speech);
                break;
            }
            default: {
                VolumeTestSpeech.restoreVolume(this.speech);
                break;
            }
        }
    }
}
