/*
 * Wraps a later call to BciIntroActivity.proceed() as a Runnable; the which value selects a
 * branch, but every branch makes that same call.
 */
package com.brilara.sleeptuning;

public final class BciIntroTask implements Runnable {
    public final int which;
    public final BciIntroActivity activity;

    public BciIntroTask(BciIntroActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void run() {
        BciIntroActivity activity = this.activity;
        switch (which) {
            case 0:
                activity.proceed();
                return;
            default:
                activity.proceed();
                return;
        }
    }
}
