/*
 * Hands a billing outcome to one of two targets chosen by kind. Kind 0 passes the outcome and a
 * new empty list to a CompletionCallback. Any other kind casts the target to BillingStateHolder
 * instead. Every kind first casts the argument to BillingOutcome.
 */
package app.billing;

import callback.CompletionCallback;

import scheduling.BillingStateHolder;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class DispatchConsumer implements Consumer {
    public final int kind;
    public final Object target;

    public DispatchConsumer(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void accept(Object obj) {
        int i = this.kind;
        BillingOutcome billingResult = (BillingOutcome) obj;
        switch (i) {
            case 0:
                ArrayList arrayList = new ArrayList<>();
                ((CompletionCallback) this.target).onResult(billingResult, arrayList);
                break;
            default:
                ((BillingStateHolder) this.target).getClass();
                int responseCode = billingResult.responseCode;
                break;
        }
    }
}
