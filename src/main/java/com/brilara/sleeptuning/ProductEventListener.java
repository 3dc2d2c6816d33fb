/*
 * Passes product events to the main activity's tuning controller when one exists: a start ends the
 * active session, and a finish opens the start dialog for that product.
 */
package com.brilara.sleeptuning;

/**
 * 把产品事件转发给当前的调谐控制器。
 */
public final class ProductEventListener implements ResultCallback {

    public ProductEventListener(ModalController modal, int idx) { this.owner = modal; this.variant = idx; }
    public final int variant;
    public final ModalController owner;

    @Override public final void onStarted(ProductItem p) {
        if (((MainActivity) owner.context).tuningController != null) ((MainActivity) owner.context).tuningController.endActive();
    }

    @Override public final void onFinished(ProductItem p) {
        if (((MainActivity) owner.context).tuningController != null) ((MainActivity) owner.context).tuningController.showStartDialog(p);
    }
}
