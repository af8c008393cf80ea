/*
 * Runs one overlay-service reaction chosen by the action code. Some codes post an
 * OverlayTimeoutTask to delayHandler at once. Others replace a pending confirm or choice timeout
 * and schedule it again 600 ms later. The rest mark the player as playing, clear simulated state
 * if idle and close the speech overlay. Several codes share identical bodies, so a change to one
 * path may need the same change in its twins.
 */
package vn.ixlavel.myassistant;

import android.os.Handler;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class OverlayServiceAction implements Function0 {
    public final int action;
    public final OverlayService service;

    public OverlayServiceAction(OverlayService overlayService, int action) {
        this.action = action;
        this.service = overlayService;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        OverlayService overlayService = this.service;
        switch (this.action) {
            case 0:
                // Codes 0, 5, 6, 7, 8 and 9 only post to delayHandler, so the work runs later on
                // that handler's looper. Their task codes are 0→2, 5→11, 6→12, 7→10, 8→13 and 9→9.
                overlayService.delayHandler.post(new OverlayTimeoutTask(overlayService, 2));
                break;
            case 1: {
                // Codes 1, 3, 13, 14 and any unlisted value run this same three-step sequence in
                // this order.
                overlayService.getPlayer().notifyPlaying(true);
                overlayService.clearSimulatedIfIdle();
                overlayService.stopSpeechOverlay();
                break;
            }
            case 2: {
                // Codes 2 and 15 debounce the confirm timeout. The old pending task is removed
                // before the new one is stored and posted, so only the latest runs, 600 ms after
                // the last call. For example, calls at 0 ms and 400 ms give one run at 1000 ms.
                OverlayTimeoutTask pending = overlayService.pendingConfirmTimeout;
                if (pending != null) {
                    overlayService.delayHandler.removeCallbacks(pending);
                }
                Handler handler = overlayService.delayHandler;
                OverlayTimeoutTask task = new OverlayTimeoutTask(overlayService, 5);
                overlayService.pendingConfirmTimeout = task;
                handler.postDelayed(task, 600L);
                break;
            }
            case 3: {
                overlayService.getPlayer().notifyPlaying(true);
                overlayService.clearSimulatedIfIdle();
                overlayService.stopSpeechOverlay();
                break;
            }
            case 4: {
                // Codes 4 and 10 do the same for pendingChoiceTimeout with task code 3. The
                // confirm and choice timeouts are tracked apart, so neither cancels the other.
                OverlayTimeoutTask pending = overlayService.pendingChoiceTimeout;
                if (pending != null) {
                    overlayService.delayHandler.removeCallbacks(pending);
                }
                Handler handler = overlayService.delayHandler;
                OverlayTimeoutTask task = new OverlayTimeoutTask(overlayService, 3);
                overlayService.pendingChoiceTimeout = task;
                handler.postDelayed(task, 600L);
                break;
            }
            case 5:
                overlayService.delayHandler.post(new OverlayTimeoutTask(overlayService, 11));
                break;
            case 6:
                overlayService.delayHandler.post(new OverlayTimeoutTask(overlayService, 12));
                break;
            case 7:
                overlayService.delayHandler.post(new OverlayTimeoutTask(overlayService, 10));
                break;
            case 8:
                overlayService.delayHandler.post(new OverlayTimeoutTask(overlayService, 13));
                break;
            case 9:
                overlayService.delayHandler.post(new OverlayTimeoutTask(overlayService, 9));
                break;
            case 10: {
                OverlayTimeoutTask pending = overlayService.pendingChoiceTimeout;
                if (pending != null) {
                    overlayService.delayHandler.removeCallbacks(pending);
                }
                Handler handler = overlayService.delayHandler;
                OverlayTimeoutTask task = new OverlayTimeoutTask(overlayService, 3);
                overlayService.pendingChoiceTimeout = task;
                handler.postDelayed(task, 600L);
                break;
            }
            case 11: {
                // Codes 11 and 12 skip notifyPlaying and only clear simulated state and close the
                // overlay.
                overlayService.clearSimulatedIfIdle();
                overlayService.stopSpeechOverlay();
                break;
            }
            case 12: {
                overlayService.clearSimulatedIfIdle();
                overlayService.stopSpeechOverlay();
                break;
            }
            case 13: {
                overlayService.getPlayer().notifyPlaying(true);
                overlayService.clearSimulatedIfIdle();
                overlayService.stopSpeechOverlay();
                break;
            }
            case 14: {
                overlayService.getPlayer().notifyPlaying(true);
                overlayService.clearSimulatedIfIdle();
                overlayService.stopSpeechOverlay();
                break;
            }
            case 15: {
                OverlayTimeoutTask pending = overlayService.pendingConfirmTimeout;
                if (pending != null) {
                    overlayService.delayHandler.removeCallbacks(pending);
                }
                Handler handler = overlayService.delayHandler;
                OverlayTimeoutTask task = new OverlayTimeoutTask(overlayService, 5);
                overlayService.pendingConfirmTimeout = task;
                handler.postDelayed(task, 600L);
                break;
            }
            default:
                overlayService.getPlayer().notifyPlaying(true);
                overlayService.clearSimulatedIfIdle();
                overlayService.stopSpeechOverlay();
                break;
        }
        return unit;
    }
}
