package vn.ixlavel.myassistant;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Switches MyPlayer between normal playback (action 0) and a muted, paused state (1, 2 and
 * default). The wasPlaying flag stays true until action 0 or PlayerResetAction clears it.
 */
public final class PlayerAction implements Function0 {
    public final int action;
    public final MyPlayer myPlayer;

    public PlayerAction(MyPlayer myPlayer, int action) {
        this.action = action;
        this.myPlayer = myPlayer;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.action) {
            case 0: {
                MyPlayer myPlayer = this.myPlayer;
                // Restores the player: both flags are cleared and audio focus handling goes back
                // to the player.
                myPlayer.isMuted = false;
                myPlayer.wasPlaying = false;
                myPlayer.setHandleAudioFocus(true);
                myPlayer.player.setVolume(1.0f);
                break;
            }
            case 1: {
                MyPlayer myPlayer = this.myPlayer;
                boolean wasPlaying = myPlayer.player.isPlaying() || myPlayer.player.getPlayWhenReady();
                // Only the first call after a reset records state and pauses. Later calls just OR
                // the current state into wasPlaying, so an earlier true is never lost.
                if (!myPlayer.isMuted) {
                    myPlayer.isMuted = true;
                    myPlayer.wasPlaying = wasPlaying;
                    myPlayer.player.setVolume(0.0f);
                    if (wasPlaying) {
                        myPlayer.player.setPlayWhenReady(false);
                        break;
                    }
                } else {
                    myPlayer.wasPlaying = myPlayer.wasPlaying || wasPlaying;
                    break;
                }
                break;
            }
            case 2: {
                MyPlayer myPlayer = this.myPlayer;
                myPlayer.isMuted = true;
                // Marks isMuted even when action 1 never ran, and drops player-side audio
                // focus handling before muting.
                myPlayer.wasPlaying = myPlayer.wasPlaying || myPlayer.player.isPlaying() || myPlayer.player.getPlayWhenReady();
                myPlayer.setHandleAudioFocus(false);
                myPlayer.player.setVolume(0.0f);
                if (myPlayer.player.isPlaying() || myPlayer.player.getPlayWhenReady()) {
                    myPlayer.player.setPlayWhenReady(false);
                    break;
                }
                break;
            }
            default: {
                MyPlayer myPlayer = this.myPlayer;
                myPlayer.wasPlaying = myPlayer.wasPlaying || myPlayer.player.isPlaying() || myPlayer.player.getPlayWhenReady();
                myPlayer.setHandleAudioFocus(false);
                myPlayer.player.setVolume(0.0f);
                // Unlike action 2, this path pauses only when isPlaying() is true, not when
                // playWhenReady alone is.
                if (myPlayer.player.isPlaying()) {
                    myPlayer.player.setPlayWhenReady(false);
                    break;
                }
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
