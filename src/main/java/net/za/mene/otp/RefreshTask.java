package net.za.mene.otp;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
    private CodeForm form;

    public RefreshTask(CodeForm original, CodeForm f) {
        form = f;
    }

    /**
     * Runs on the Timer thread, not the UI thread.
     */
    public final void run() {
        CodeForm.tick(form);
    }
}
