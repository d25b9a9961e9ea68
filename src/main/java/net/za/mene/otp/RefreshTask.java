/*
 * Timer task that makes its code form recompute the code on each run.
 */
package net.za.mene.otp;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
    private CodeForm form;

    public RefreshTask(CodeForm form) {
        this.form = form;
    }

    public final void run() {
        CodeForm.tick(form);
    }
}
