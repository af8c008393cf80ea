package vn.ixlavel.myassistant;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Undoes a PlayerAction mute: clears isMuted and wasPlaying and gives audio focus handling back
 * to the player.
 */
public final class PlayerResetAction implements Function0 {
    public final MyPlayer myPlayer;
    public final boolean resume;

    public PlayerResetAction(MyPlayer myPlayer, boolean resume) {
        this.myPlayer = myPlayer;
        this.resume = resume;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        MyPlayer myPlayer = this.myPlayer;
        myPlayer.isMuted = false;
        myPlayer.setHandleAudioFocus(true);
        myPlayer.player.setVolume(1.0f);
        boolean shouldResume = false;
        // Resumes only when asked to and only if the player was flagged wasPlaying. wasPlaying is
        // cleared either way, so a second reset will not resume again.
        if (this.resume && myPlayer.wasPlaying) {
            shouldResume = true;
        }
        myPlayer.wasPlaying = false;
        if (shouldResume && !myPlayer.player.isPlaying()) {
            myPlayer.player.setPlayWhenReady(true);
        }
        return Unit.INSTANCE;
    }
}
